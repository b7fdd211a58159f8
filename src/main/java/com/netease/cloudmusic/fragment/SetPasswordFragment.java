/*
 * Password entry screen hosted by BindCellphoneActivity, with its mode taken from the "type"
 * argument: 1 sets a new password and offers a skip action, while 2 resets the password of a given
 * phone number. After checking that the input has at least six characters, type 2 sends a captcha
 * through CellphoneLoginFragment.SendCaptchaTask and, once verified, replaces the container with
 * CaptchaFragment carrying type 6, the phone number and the password. Other types run
 * SetPasswordTask, which passes phone, password and captcha to ApiClient and reports success
 * through PasswordCallback. The menu handler, the back action and a successful save all leave by
 * hiding the keyboard and popping the back stack, or by finishing the activity.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ActionMenuActivity;
import com.netease.cloudmusic.activity.BindCellphoneActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EditTextWithClear;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

public class SetPasswordFragment extends TrackedFragment {

    /**
     * Kept from onCreateView so callbacks that fire after async tasks can still pop or replace
     * fragments.
     */
    private FragmentManager fragmentManager;
    private EditTextWithClear passwordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_set_password, container, false);

        TextView desc = (TextView) view.findViewById(R.id.desc);
        passwordInput = (EditTextWithClear) view.findViewById(R.id.password);
        TextView button = (TextView) view.findViewById(R.id.button);
        Bundle args = getArguments();
        // Reads type, phone_number and captcha from the fragment arguments; captcha is only
        // forwarded to SetPasswordTask.
        final int type = args.getInt("type");
        final String phoneNumber = args.getString("phone_number");
        final String captcha = args.getString("captcha");
        // The host must be BindCellphoneActivity, since its title and menu handler are set below.
        final BindCellphoneActivity activity = (BindCellphoneActivity) getActivity();
        fragmentManager = getFragmentManager();
        ThemeResourceManager themeResManager = ThemeResourceManager.getInstance();
        boolean isNight = themeResManager.isNightMode();
        // Day-mode defaults; night mode swaps them for the theme manager's night equivalents.
        int primaryTextColor = 0xff333333;
        int hintTextColor = 0xffb2b2b2;
        StateListDrawable answerBg = isNight ? SelectorDrawables
                .createSelector(0, 0, R.drawable.login_ipt_focus_night,
                        R.drawable.login_ipt_night) :
                SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus,
                        R.drawable.login_ipt);
        // Night mode tints the input icon and button; a custom theme, meaning neither official red
        // nor official white, tints the button with the theme color; the two official themes keep
        // the button drawable as it is.
        if (isNight) {
            primaryTextColor = themeResManager.getNightColor(primaryTextColor);
            hintTextColor = themeResManager.getNightColor(hintTextColor);
            ThemeUtils.tintDrawable(passwordInput.getCompoundDrawables()[0], hintTextColor);
            ThemeUtils.tintDrawable(button.getBackground(), 0xff902b2b);
        } else if (!themeResManager.isOfficialRed() && !themeResManager.isOfficialWhite()) {
            ThemeUtils.tintDrawable(button.getBackground(), themeResManager.getThemeColor());
        }

        int dpFive = NeteaseMusicUtils.dpToPx(7.0f);
        passwordInput.setTextColor(primaryTextColor);
        passwordInput.setHintTextColor(hintTextColor);
        passwordInput.setBackgroundDrawable(answerBg);
        passwordInput.setPadding(0, 0, dpFive, dpFive);
        activity.setTitle(type == 1 ? R.string.setPassword : R.string.resetPassword);

        activity.setMenuHandler(new ActionMenuActivity.MenuHandler() {
            @Override
            public void onCreateMenu(Menu menu) {
                // The skip item, id 0, exists only when setting a new password.
                if (type == 1) {
                    MenuItemCompat.setShowAsAction(
                            menu.add(Menu.NONE, 0, Menu.NONE, R.string.skip),
                            MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }
            }

            @Override
            public void onMenuItemSelected(MenuItem item) {
                // Skipping in type 1 pops as many entries as the back stack holds, e.g. a count of
                // 2 gives two pops; other types close the activity.
                if (item.getItemId() == 0) {
                    if (type == 1) {
                        LogWriter.logEvent("f215");
                        hideKeyboardAndPopBack(fragmentManager.getBackStackEntryCount());
                    } else {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onBack() {
                // Back pops only this screen.
                hideKeyboardAndPopBack(1);
            }

        });

        if (type == 2) {
            // Masks the middle of the number: "12345678901" keeps its first three characters, adds
            // "****", then keeps the rest from index 7, giving "123****8901".
            desc.setText(getString(R.string.yourCellphoneNumber, phoneNumber.substring(0, 3)
                    + "****" + phoneNumber.substring(7)));
            desc.setTextColor(primaryTextColor);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setText(R.string.nextStep);
        } else {
            desc.setText(R.string.setPasswordDesc);
            desc.setTextColor(isNight ? themeResManager.getNightColor(0xff666666) : 0xff666666);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            button.setText(R.string.complete);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 1) {
                    LogWriter.logEvent("f214");
                } else if (type == 2) {
                    LogWriter.logEvent("f223");
                }
                final String password = passwordInput.getText().toString();
                // The empty check runs first so an empty field gets its own message; any length
                // from 1 to 5 gets the invalid-password message.
                if (TextUtils.isEmpty(password)) {
                    PlaybackDialogs.showToastRes(activity, R.string.inputPassword);
                } else if (password.length() < 6) {
                    PlaybackDialogs.showToastRes(activity, R.string.inputValidPassword);
                } else if (type == 2) {
                    // Reset first sends a captcha for the phone number and moves on only after the
                    // task's verified callback; the password travels in the arguments to
                    // CaptchaFragment.
                    new CellphoneLoginFragment.SendCaptchaTask(activity,
                            new CellphoneLoginFragment.LoginCallback() {
                                @Override
                                public void onVerified() {
                                    Bundle args = new Bundle();
                                    args.putInt("type", 6);
                                    args.putString("phone_number", phoneNumber);
                                    args.putString("password", password);
                                    // The callback can come after the activity has saved its
                                    // state, which is why the commit allows state loss.
                                    fragmentManager.beginTransaction().replace(
                                            R.id.container,
                                            Fragment.instantiate(activity,
                                                    CaptchaFragment.class.getName(), args))
                                            .addToBackStack(null)
                                            .commitAllowingStateLoss();
                                }
                            }).doExecute(new String[]{phoneNumber});
                } else {
                    // Every type except 2 goes straight to the API with phone number, password and
                    // captcha.
                    new SetPasswordTask(activity, new PasswordCallback() {
                        @Override
                        public void onConfirmed() {
                            // Same exit as the skip action: type 1 clears the back stack, other
                            // types finish the activity.
                            if (type == 1) {
                                hideKeyboardAndPopBack(fragmentManager.getBackStackEntryCount());
                            } else {
                                activity.finish();
                            }
                        }
                    }).doExecute(new String[]{phoneNumber, password, captcha});
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is shown 300 ms after start; the guard drops the call if the fragment was
        // detached or the activity is finishing by then.
        passwordInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded()) {
                    return;
                }
                InputMethodManager imm = ((InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.showSoftInput(passwordInput, 0);
            }
        }, 300);
        passwordInput.requestFocus();
    }

    /**
     * Hides the keyboard for the password field, then pops n entries synchronously, one by one.
     */
    private void hideKeyboardAndPopBack(int n) {
        InputMethodManager imm = ((InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        for (int i = 0; i < n; i++) {
            fragmentManager.popBackStackImmediate();
        }
    }

    public interface PasswordCallback {
        public void onConfirmed();
    }

    public static class SetPasswordTask extends
            NeteaseAsyncTask<String, Void, Integer> {

        private PasswordCallback callback;

        SetPasswordTask(Context context, PasswordCallback callback) {
            super(context, "");
            this.callback = callback;
        }

        @Override
        protected Integer runInBackground(String... params) {
            // cellphone, password, captcha
            return ApiClient.getInstance().setPassword(params[0], params[1], params[2]);
        }

        @Override
        protected void onResult(Integer code) {
            // Only 200 calls the callback, before the success toast; 503 and 305 show their own
            // toasts, and any other code ends silently without a callback.
            if (code == 200) {
                callback.onConfirmed();
                PlaybackDialogs.showToastResId(R.string.setPasswordSuccess);
            } else if (code == 503) {
                PlaybackDialogs.showToastResId(R.string.captchaError);
            } else if (code == 305) {
                PlaybackDialogs.showToastResId(R.string.cellphoneNumberNotExist);
            }
        }
    }

}
