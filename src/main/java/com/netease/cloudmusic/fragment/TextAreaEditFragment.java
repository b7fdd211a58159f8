/*
 * Hosts a multi-line text editor that takes its content, hint, title, character limit and newline
 * policy from the fragment arguments. A text watcher removes newlines when they are not allowed
 * and keeps a remaining-count label up to date. On attach the host activity's title is replaced,
 * and on detach it is restored. The keyboard is raised on start and hidden on detach. The host
 * reads the result through getInputText, which rejects over-limit text with a toast.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class TextAreaEditFragment extends BaseFragment{
    private EditText textArea;
    private TextView leftCountView;
    /**
     * Title the activity had before attach, restored in onDetach.
     */
    private String originalTitle;
    /**
     * Limit in display-length units, from the maxCount argument with a default of 140; both the
     * counter and getInputText measure against it.
     */
    private int maxCount;
    /**
     * From the allowCL argument, default true; when false, newlines are removed as they are typed
     * and getInputText skips multiline formatting.
     */
    private boolean allowLineBreak;

    private ThemeResourceManager themeProvider=NeteaseMusicApplication.getInstance().getThemeManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_textarea_edit, null);
        applyBackground(v);
        leftCountView = (TextView)v.findViewById(R.id.leftCount);
        textArea = (EditText)v.findViewById(R.id.textarea);
        // Runs after every edit, including the programmatic setText calls below, so the counter
        // follows the field.
        textArea.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Edits can still arrive after the activity is gone; the views are left alone
                // then.
                if(isActivityGone()) return;
                String ds = s.toString();
                if(!allowLineBreak) {
                    boolean shouldModifyText = false;
                    if(ds.contains("\n")) {
                        shouldModifyText = true;
                        ds = ds.replaceAll("\\n", "");
                    }
                    if(shouldModifyText) {
                        // Replacing the text fires this watcher again, but the new text has no
                        // newline, so the second pass only updates the counter. The cursor is put
                        // at the end: pasting "a\nb" leaves "ab" with the cursor after b.
                        textArea.setText(ds);
                        textArea.setSelection(ds.length());
                    }
                }
                
                // The remaining count uses the trimmed text and can go negative: with maxCount 140
                // and a trimmed display length of 150 it shows -10.
                leftCountView.setText(String.valueOf(maxCount - StringUtils.getDisplayLength(ds.trim())));
            }
        });
        
        Bundle args = getArguments();
        String content = args.getString("content");
        // Read before setText below, because the watcher added above already fires on that call
        // and uses these values.
        maxCount = args.getInt("maxCount", 140);
        allowLineBreak = args.getBoolean("allowCL", true);
        textArea.setText(content);
        // Puts the cursor after the initial content; an index error from setSelection is logged,
        // not thrown.
        try {
            textArea.setSelection(content.length());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        textArea.setHint(args.getString("hint"));
        leftCountView.setText(String.valueOf(maxCount - StringUtils.getDisplayLength(textArea.getText().toString().trim())));
        // In night mode the field gets a faint translucent white background with its padding kept,
        // and its text and hint colours go through the theme's night adjustment.
        if (getThemeManager().isNightMode()) {
            DeviceUtils.setBackgroundDrawableKeepPadding(this.textArea, new ColorDrawable(0x08ffffff));
            textArea.setTextColor(themeProvider.getNightAdjustedColor(textArea.getTextColors().getDefaultColor()));
            textArea.setHintTextColor(themeProvider.getNightAdjustedColor(textArea.getHintTextColors().getDefaultColor()));
        }
        return v;
    }

    @Override
    public void loadData(Bundle bundle) {
        //do nothing
    }

    @Override
    public void onStart() {
        super.onStart();
        // Toggles the soft keyboard and focuses the field so typing can start at once.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.toggleSoftInput(0,   InputMethodManager.HIDE_NOT_ALWAYS);
        textArea.requestFocus();
    }
    
    @Override
    public void onAttach(Activity activity) {    
        super.onAttach(activity);
        // Saves the current activity title before replacing it with the title argument; the
        // options menu is then rebuilt to match.
        originalTitle = getActivity().getTitle().toString();
        getActivity().setTitle(getArguments().getString("title"));
        ((BaseActivity)getActivity()).invalidateOptionsMenu();
    }
    
    @Override
    public void onDetach() {
        // Hides the keyboard using the field's window token, then restores the saved title and
        // rebuilds the options menu.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(textArea.getWindowToken(), 0);
        getActivity().setTitle(originalTitle);
        super.onDetach();
        ((BaseActivity)getActivity()).invalidateOptionsMenu();
    }
    
    /**
     * When the untrimmed text is over maxCount, shows a toast and returns null, so callers must
     * treat null as rejected input. Otherwise, with line breaks allowed, the text is formatted and
     * trimmed; without them it is returned as typed.
     */
    public String getInputText(){
        String text= textArea.getText().toString();
        if (StringUtils.getDisplayLength(text) > maxCount) {
            PlaybackDialogs.showToastResId(R.string.textNumExceedLimit);
            text = null;
        } else if(allowLineBreak) {
            text = NeteaseMusicUtils.formatMultilineInput(text).trim();
        }
        return text;
    }
}
