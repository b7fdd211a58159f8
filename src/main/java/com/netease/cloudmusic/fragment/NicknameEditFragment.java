/*
 * Lets the user set or change a nickname through one of two flows, chosen by the "type" argument.
 * Types 1, 2 and 4 form the setup flow inside LoginActivity: a picture and a button are shown, and
 * the text is prefilled from external account info. The button validates the entry and sends it
 * with NicknameUploadTask, whose result finishes setup or edit in LoginActivity. Any other type is
 * the edit flow in ProfileModifyActivity: the current nickname is prefilled, and the host calls
 * saveNickname, which validates and submits a profile through ProfileUpdateTask before calling
 * back and popping the back stack. Both flows share the 30-unit typing cap and validateNickname.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ActionMenuActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.ProfileModifyActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.ExternalUserInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.ProfileUpdateTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeCheckBox;
import com.netease.cloudmusic.ui.EditTextWithClear;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

public class NicknameEditFragment extends TrackedFragment {
    private EditTextWithClear nicknameInput;
    private CustomThemeCheckBox shareToWeiboBox;
    /**
     * Flow selector read from the arguments. Values 1, 2 and 4 build the setup flow; only 3
     * restores the title and keyboard state in onDetach.
     */
    private int type;
    private ExternalUserInfo externalUserInfo;
    /**
     * Nickname passed in the arguments. validateNickname treats an entry equal to it as no change.
     */
    private String nickname;
    private FragmentManager fragmentManager;
    /**
     * At most one upload is tracked; starting a new one cancels the previous task.
     */
    private NicknameUploadTask nicknameTask;
    /**
     * Like nicknameTask, a new save cancels the previous update task.
     */
    private ProfileUpdateTask profileUpdateTask;
    /**
     * Host title captured at attach time, before onCreateView changes it, and put back in onDetach
     * for type 3.
     */
    private String originalTitle;

    /**
     * Implemented by the caller of saveNickname. It receives the trimmed name after the profile
     * update completes while the fragment is still attached.
     */
    public interface NicknameSaveCallback {
        public void onNicknameSaved(String nickname);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        originalTitle = activity.getTitle().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nickname, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        nicknameInput = (EditTextWithClear) view.findViewById(R.id.nickname);
        shareToWeiboBox = (CustomThemeCheckBox) view.findViewById(R.id.shareToWeibo);
        TextView open = (TextView) view.findViewById(R.id.open);
        Bundle args = getArguments();
        // getArguments() must be non-null; these three keys decide which flow is built and what
        // text is prefilled.
        type = args.getInt("type");
        externalUserInfo = (ExternalUserInfo) args.getSerializable("external_user_info");
        nickname = args.getString("nickname");
        final Activity activity = getActivity();
        fragmentManager = getFragmentManager();
        StateListDrawable drawable;
        int textColor = 0xFF333333;
        int hintColor = 0xFFB2B2B2;
        // In night mode the input gets night backgrounds and colors, and the icon and button are
        // tinted. In day mode only non-official themes tint the button, using the theme color.
        if (ThemeResourceManager.getInstance().isNightMode()) {
            drawable = SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus_night, R.drawable.login_ipt_night);
            textColor = ThemeResourceManager.getInstance().getNightColor(textColor);
            hintColor = ThemeResourceManager.getInstance().getNightColor(hintColor);
            ThemeUtils.tintDrawable(nicknameInput.getCompoundDrawables()[0], hintColor);
            ThemeUtils.tintDrawable(open.getBackground(), 0xFF902B2B);
        } else {
            drawable = SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus, R.drawable.login_ipt);
            if (!ThemeResourceManager.getInstance().isOfficialRed() && !ThemeResourceManager.getInstance().isOfficialWhite()) {
                int themeColor = ThemeResourceManager.getInstance().getThemeColor();
                ThemeUtils.tintDrawable(open.getBackground(), themeColor);
            }
        }
        nicknameInput.setTextColor(textColor);
        nicknameInput.setHintTextColor(hintColor);
        nicknameInput.setBackgroundDrawable(drawable);
        // 7 dp is applied to the right and bottom only; left and top padding are 0.
        int v = NeteaseMusicUtils.dpToPx(7f);
        nicknameInput.setPadding(0, 0, v, v);
        // The edit flow has a plain background and no picture or button, and it shows the current
        // nickname.
        if (type != 1 && type != 2 && type != 4) {
            activity.setTitle(R.string.modifyNickname);
            view.setBackgroundColor(ThemeResourceManager.getInstance().getColor(R.color.normalC2));
            imageView.setVisibility(View.GONE);
            open.setVisibility(View.GONE);
            nicknameInput.setText(nickname);
        } else {
            // Types 1 and 4 use the nickname picture and type 2 uses the start picture, each with
            // its own night variant.
            int id = R.drawable.login_pic_start;
            if (type == 1 || type == 4) {
                id = R.drawable.login_pic_nickname;
            }
            if (ThemeResourceManager.getInstance().isNightMode()) {
                if (type == 1 || type == 4) {
                    id = R.drawable.login_pic_nickname_night;
                } else {
                    id = R.drawable.login_pic_start_night;
                }
            }


            imageView.setImageResource(id);

            activity.setTitle(R.string.setNickname);

            ((LoginActivity) activity).setMenuHandler(new ActionMenuActivity.MenuHandler() {
                @Override
                public void onCreateMenu(Menu menu) {
                }

                @Override
                public void onMenuItemSelected(MenuItem item) {
                }

                @Override
                public void onBack() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
                    fragmentManager.popBackStackImmediate();
                    logReturnClick();
                }
            });
            ((LoginActivity) activity).refreshActionMenu();
            // External info from the arguments takes priority; otherwise it is taken from the
            // LoginActivity.
            if (externalUserInfo == null) {
                externalUserInfo = ((LoginActivity) activity).getExternalUserInfo();
            }
            if (externalUserInfo != null) {
                nicknameInput.setText(externalUserInfo.getNickname());
            }


            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is trimmed before validation, so surrounding spaces neither count
                    // toward the length nor get uploaded.
                    String nickname = nicknameInput.getText().toString().trim();

                    if (validateNickname(activity, nickname)) {
                        // Any earlier upload is cancelled so only the latest submission is
                        // handled.
                        if (nicknameTask != null) {
                            nicknameTask.cancel(true);
                        }
                        nicknameTask = new NicknameUploadTask(activity);
                        nicknameTask.doExecute(new String[]{nickname});
                    }
                }
            });
            // For account type 2 the share box is shown and pre-checked. handleSaveResult syncs
            // bound tokens only when it is checked.
            if (SessionManager.getInstance().getAccount().getType() == 2) {
                shareToWeiboBox.setVisibility(View.VISIBLE);
                shareToWeiboBox.setChecked(true);
            }
        }
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enforces a 30-unit cap as the user types. Chinese characters in U+4E00–U+9FA5
                // count 2 and every other char counts 1. When the total first passes 30, the text
                // is cut before the char that crossed the limit, for example 15 Chinese characters
                // (30) followed by "a" (31) are cut back to the 15 characters. setText fires this
                // watcher again, and the shorter text then passes without change.
                if (s.length() == 0) {
                    return;
                } else {
                    String mCurrentInfo = s.toString();
                    // 限制其最大长度
                    int curCharacters = 0;
                    final int MAXLEN = 30;
                    for (int i = 0; i < mCurrentInfo.length(); i++) {
                        if (Character.toString(mCurrentInfo.charAt(i)).matches(
                                "[\\u4E00-\\u9FA5]")) {
                            curCharacters += 2;
                        } else {
                            curCharacters++;
                        }
                        if (curCharacters > MAXLEN) {
                            PlaybackDialogs.showToastResId(R.string.textNumExceedLimit);
                            String newString = s.subSequence(0, i).toString();
                            nicknameInput.setText(newString);
                            nicknameInput.setSelection(newString.length());
                            break;
                        }
                    }
                }
            }
        });


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is shown after 300 ms, and the runnable checks that the fragment is still
        // attached because it can run after a detach. Focus is requested right away, before the
        // delayed show.
        nicknameInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded()) {
                    return;
                }
                InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(nicknameInput, 0);
            }
        }, 300);
        nicknameInput.requestFocus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only type 3 hides the keyboard, refreshes the menu and restores the saved title on
        // detach. The host must be an AppCompatActivity for this cast.
        if (type == 3) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
                activity.invalidateOptionsMenu();
                activity.setTitle(originalTitle);
            }
        }
    }

    public void logReturnClick(){
        LogWriter.logWithArgs("click", new Object[]{"type","return","page","nickname"});
    }

    /**
     * Returns true only for a non-empty name that differs from the original, has a getCharLength
     * between 4 and 30 and contains no special characters. Each failure shows its own toast. An
     * unchanged name is not an error: it sets ProfileModifyActivity edit mode 1, pops this
     * fragment and returns false.
     */
    private boolean validateNickname(Activity activity, String nickname) {
        boolean ret = false;
        // An empty name enters this branch so it gets the "input nickname" toast instead of being
        // taken as unchanged. With an original of "abcd", entering "abcd" goes to the else branch.
        if (TextUtils.isEmpty(nickname) || !nickname.equals(this.nickname)) {
            if (TextUtils.isEmpty(nickname)) {
                PlaybackDialogs.showToastRes(activity, R.string.inputNickname);
            } else if (NeteaseMusicUtils.getCharLength(nickname) < 4) {
                PlaybackDialogs.showToastRes(activity, R.string.nicknameLenUnreachFour);
            } else if (NeteaseMusicUtils.getCharLength(nickname) > 30) {
                PlaybackDialogs.showToastRes(activity, R.string.nicknameLenOverCeiling);
            } else if (NeteaseMusicUtils.containsSpecialChar(nickname)) {
                PlaybackDialogs.showToastRes(activity, R.string.nicknameContainsSpecialChar);
            } else {
                ret = true;
            }

        } else {
            ((ProfileModifyActivity) activity).setEditMode(1);
            fragmentManager.popBackStackImmediate();
        }
        return ret;
    }


    /**
     * Save entry for the edit flow. It reads and trims the input, and nothing is sent unless
     * validateNickname returns true.
     */
    public void saveNickname(final NicknameSaveCallback callback) {
        final Activity activity = getActivity();
        final String nickname = nicknameInput.getText().toString().trim();
        if (validateNickname(activity, nickname)) {
            if (profileUpdateTask != null) {
                profileUpdateTask.cancel(true);
            }
            profileUpdateTask = new ProfileUpdateTask(activity,
                    new ProfileUpdateTask.ProfileUpdateCallback() {
                        @Override
                        public void onComplete() {
                            // A fresh getActivity() check makes a late completion after detach do
                            // nothing. setEditMode still uses the activity captured when saving
                            // began.
                            Activity currentActivity = getActivity();
                            if (currentActivity == null || currentActivity.isFinishing() || !isAdded()) {
                                return;
                            }
                            callback.onNicknameSaved(nickname);
                            ((ProfileModifyActivity) activity).setEditMode(1);
                            try {
                                // popBackStackImmediate can throw IllegalStateException, for
                                // example after the host saved its state. The exception is caught
                                // so the completion callback does not crash.
                                fragmentManager.popBackStackImmediate();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            // The session profile is cloned and only the nickname is replaced before the update is
            // submitted.
            Profile profile = SessionManager.getInstance().getProfile().clone();
            profile.setNickname(nickname);
            profileUpdateTask.doExecute(new Profile[]{profile});
        }
    }

    /**
     * Background upload for the setup flow: runInBackground calls requestSave with the nickname,
     * and onResult passes the returned status code to handleSaveResult.
     */
    class NicknameUploadTask extends NeteaseAsyncTask {
        NicknameUploadTask(Context context) {
            super(context, "");
        }

        protected Integer requestSave(String... params) {
            String description = null;
            String location = null;
            int gender = Profile.GENDER.UNKNOWN;
            // Gender, location and description come from the external account when present, with
            // the description cut to 140 chars. Without it, gender is unknown and the other two
            // are null.
            if (externalUserInfo != null) {
                gender = externalUserInfo.getGender();
                location = externalUserInfo.getLocation();
                description = externalUserInfo.getDescription();
                if (!TextUtils.isEmpty(description)) {
                    if (description.length() > 140)
                        description = description.substring(0, 140);
                }
            }
            // Extra device info is sent only when enabled; otherwise null is passed.
            return ApiClient.getInstance().submitNickname(null, params[0], location, description, gender, NeteaseMusicUtils.isExtraInfoEnabled() ? NeteaseMusicUtils.getExtraInfo() : null);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return requestSave((String[]) params);
        }

        @Override
        protected void onResult(Object result) {
            handleSaveResult((Integer) result);
        }

        protected void handleSaveResult(Integer result) {
            Activity activity = NicknameEditFragment.this.getActivity();
            // Results that arrive after the fragment is detached or the activity is finishing are
            // dropped.
            if (activity == null || activity.isFinishing() || !NicknameEditFragment.this.isAdded()) {
                return;
            }
            // 200 means success: tokens are synced if sharing is checked, then LoginActivity
            // finishes the edit for type 4 or the setup otherwise. 505 shows the
            // duplicate-nickname toast, and other codes get no handling here.
            if (result == 200) {
                if (shareToWeiboBox.isChecked()) {
                    LogWriter.logEvent("a1551");
                    AccountBindingHelper.syncBoundTokens();
                }
                if (type == 4) {
                    ((LoginActivity) context).finishNicknameEdit();
                } else {
                    ((LoginActivity) context).finishNicknameSetup();
                }

            } else if (result == 505) {
                PlaybackDialogs.showToastRes(context, R.string.nicknameDuplicated);
            }
        }
    }
}
