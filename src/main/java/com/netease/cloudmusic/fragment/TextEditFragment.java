/*
 * Hosts a single-line text editor set up from fragment arguments: content, hint, title and a
 * display-length limit that defaults to 140. A text watcher removes any newline that is typed or
 * pasted. It also updates a tips label that shows either the remaining count or an over-limit
 * message with an error icon. The activity title is swapped on attach and restored on detach, and
 * the keyboard is raised on start and hidden on detach. getInputText returns the text, or null
 * when it is over the limit.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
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
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class TextEditFragment extends BaseFragment {
    private TextView tipsView;
    private EditText inputView;
    /**
     * Activity title from before attach, put back in onDetach.
     */
    private String originalTitle;
    /**
     * Limit in display-length units; neither the tips nor getInputText trim the text before
     * measuring it.
     */
    private int maxCount;

    private ThemeResourceManager themeProvider=NeteaseMusicApplication.getInstance().getThemeManager();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text_edit, null);

        Bundle args = getArguments();
        String content = args.getString("content");
        maxCount = args.getInt("maxCount", 140);
        inputView = (EditText)v.findViewById(R.id.input);
        inputView.setText(content);
        try {
            // Puts the cursor after the initial content; an index error from setSelection is
            // logged, not thrown.
            inputView.setSelection(content.length());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        inputView.setHint(args.getString("hint"));
        tipsView = (TextView)v.findViewById(R.id.tips);
        // The watcher is attached only after the setText above, so the first tip is computed here
        // from the raw content.
        tipsView.setText(getResources().getString(R.string.inputLeftCount, maxCount - StringUtils.getDisplayLength(content)));

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(isActivityGone()) return;
                boolean shouldModifyText = false;
                String ds = s.toString();

                // Newlines are always removed here, which keeps the field to a single line.
                if(ds.contains("\n")) {
                    shouldModifyText = true;
                    ds = ds.replaceAll("\\n", "");
                }
                // Length is measured on the text with newlines removed, so the tip already matches
                // what the field will hold after the replacement below.
                int displayLength = StringUtils.getDisplayLength(ds);
                // Over the limit, the tip switches to a warning with an error icon. At or under
                // it, the tip shows the remainder and the icon is cleared: maxCount 140 and length
                // 135 give 5.
                if(maxCount < displayLength) {
                    tipsView.setText(R.string.inputLengthOverLimit);
                    tipsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_icn_err, 0, 0, 0);
                } else {
                    tipsView.setText(getResources().getString(R.string.inputLeftCount, maxCount - displayLength));
                    tipsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // setText re-enters this watcher with newline-free text, which only recomputes the
                // tip; the cursor is then put at the end.
                if(shouldModifyText) {
                    inputView.setText(ds);
                    inputView.setSelection(ds.length());
                }
            }
        });
        applyBackground(v);
//        THEME
        if (getThemeManager().isNightMode()) {
            // Night mode tints the field background and its right compound drawable with a fixed
            // grey.
            ThemeUtils.tintDrawable(inputView.getBackground(), 0xff5d5d63);
            ThemeUtils.tintDrawable(inputView.getCompoundDrawables()[2],0xff5d5d63);
        }
        // Text and hint colours go through the theme's night adjustment in every mode, outside the
        // night-mode branch.
        inputView.setTextColor(themeProvider.getNightAdjustedColor(inputView.getTextColors().getDefaultColor()));
        inputView.setHintTextColor(themeProvider.getNightAdjustedColor(inputView.getHintTextColors().getDefaultColor()));
        return v;
    }

    @Override
    public void loadData(Bundle bundle) {
        //do nothing
    }

    @Override
    public void onStart() {
        super.onStart();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard and focuses the field so typing can begin at once.
        imm.toggleSoftInput(0,   InputMethodManager.HIDE_NOT_ALWAYS);
        inputView.requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Saves the current title before showing the title argument; the options menu is rebuilt
        // to match.
        originalTitle = getActivity().getTitle().toString();
        getActivity().setTitle(getArguments().getString("title"));
        ((BaseActivity)getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onDetach() {
        // Hides the keyboard using the field's window token, then restores the saved title and
        // rebuilds the options menu.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        getActivity().setTitle(originalTitle);
        super.onDetach();
        ((BaseActivity)getActivity()).invalidateOptionsMenu();
    }

    /**
     * When the display length is over maxCount, shows a toast and returns null; otherwise returns
     * the text exactly as typed, without trimming.
     */
    public String getInputText(){
        String text = inputView.getText().toString();
        if (StringUtils.getDisplayLength(text) > maxCount) {
            PlaybackDialogs.showToastResId(R.string.textNumExceedLimit);
            text = null;
        }
        return text;
    }
}
