/*
 * Shows an email and password login form inside LoginActivity, styled for the current theme, and
 * runs the login request in a background task. The email field is prefilled from the
 * "login_record" preferences and offers past accounts as suggestions. Tapping login or pressing
 * Enter in the password field goes through attemptLogin, which validates the input and replaces
 * any running LoginTask. The task's result code chooses the outcome: 200 finishes login, -1 opens
 * the nickname editor, and anything else restores the button and shows an error. The host activity
 * must be a LoginActivity, since it is cast to one for the title, the menu handler and login
 * callbacks.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ActionMenuActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.adapter.AccountHistoryAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.AutoCompleteTextViewWithClear;
import com.netease.cloudmusic.ui.EditTextWithClear;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

public class LoginFragment2 extends TrackedFragment {

    private AutoCompleteTextViewWithClear emailInput;
    private EditTextWithClear passwordInput;
    private LoginTask loginTask;
    private TextView loginButton;
    /**
     * Kept from onCreateView so the back handler and LoginTask can change fragments after the view
     * is built.
     */
    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pass_login, container, false);
        emailInput = (AutoCompleteTextViewWithClear) view.findViewById(R.id.email);
        passwordInput = (EditTextWithClear) view.findViewById(R.id.password);
        TextView forgetButton = (TextView) view.findViewById(R.id.forgotPassword);
        loginButton = (TextView) view.findViewById(R.id.login);
        final LoginActivity activity = (LoginActivity) getActivity();
        fragmentManager = getFragmentManager();

        ThemeResourceManager trm = ThemeResourceManager.getInstance();
        boolean nightTheme = trm.isNightTheme();

        // Fixed base colors are passed through the theme manager so they follow the active theme.
        int textColor = trm.resolveColor(0xff333333);
        int hintColor = trm.resolveColor(0xffb2b2b2);
        int linkColor = trm.resolveColor(0xff477aac);
        StateListDrawable backgroundDrawable;
        // The input background is a state list with separate focused and normal images, chosen by
        // night theme.
        if (nightTheme) {
            backgroundDrawable = SelectorDrawables.createStateDrawable(0, 0, R.drawable.login_ipt_focus_night, R.drawable.login_ipt_night);
        } else {
            backgroundDrawable = SelectorDrawables.createStateDrawable(0, 0, R.drawable.login_ipt_focus, R.drawable.login_ipt);
        }

        if (nightTheme) {
            // Index 0 of getCompoundDrawables is the left icon, tinted with the hint color only at
            // night.
            ThemeUtils.tintDrawable(emailInput.getCompoundDrawables()[0], hintColor);
            ThemeUtils.tintDrawable(passwordInput.getCompoundDrawables()[0], hintColor);
        }

        // Custom background or custom color themes keep the login button's own background. Other
        // themes tint it with the night color or the theme color.
        if (!trm.isCustomBgTheme() && !trm.isCustomColorTheme()) {
            Drawable drawable = loginButton.getBackground();
            ThemeUtils.tintDrawable(drawable, nightTheme ? activity.getResources().getColor(R.color.nightY1) : trm.getThemeColor());
        }

        emailInput.setTextColor(textColor);
        emailInput.setHintTextColor(hintColor);
        emailInput.setBackgroundDrawable(backgroundDrawable);
        int padding = NeteaseMusicUtils.dipToPx(7.0F);
        emailInput.setPadding(0, 0, padding, padding);

        passwordInput.setTextColor(textColor);
        passwordInput.setHintTextColor(hintColor);
        // The password field gets its own copy from the constant state, so its focus state does
        // not change the email field's background.
        passwordInput.setBackgroundDrawable(backgroundDrawable.getConstantState().newDrawable());
        int passwordRightPadding = NeteaseMusicUtils.dipToPx(75.0F);
        passwordInput.setPadding(0, 0, passwordRightPadding, padding);

        forgetButton.setTextColor(linkColor);

        activity.setTitle(R.string.neteaseMailLogin);
        activity.setMenuHandler(new ActionMenuActivity.MenuHandler() {

            @Override
            public void onCreateMenu(Menu menu) {
            }

            @Override
            public void onMenuItemSelected(MenuItem item) {

            }

            @Override
            public void onBack() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                fragmentManager.popBackStackImmediate();
            }
        });
        activity.refreshToolbar();
        // Prefills the last email saved by a successful or nickname-pending login, or an empty
        // string if none was saved.
        emailInput.setText(activity.getSharedPreferences("login_record", 0).getString("email", ""));
        emailInput.setAdapter(new AccountHistoryAdapter(activity));
        // The clear button is disabled on the password field.
        passwordInput.setClearable(false);
        passwordInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on the key release only and consumes it. The key press and other keys
                // return false so the field still handles them.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    attemptLogin(activity);
                    return true;
                }
                return false;
            }
        });
        forgetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Password recovery is handled by a web page opened in the browser, not inside the
                // app.
                PlaybackDialogs.openUrlInBrowser(activity, "http://reg.mail.example/getpasswd/RetakePassword.jsp");
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin(activity);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is shown 300 ms later, after focus is requested below. The check skips it
        // if the fragment was detached or the activity is finishing in the meantime.
        emailInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(emailInput, 0);
                }
            }
        }, 300);
        emailInput.requestFocus();
    }

    private void attemptLogin(Activity activity) {
        LogWriter.logEvent("a131");
        // The email is trimmed but the password is used exactly as typed. Email is validated
        // first, so only one toast is shown.
        String emailText = emailInput.getText().toString().trim();
        String passwordText = passwordInput.getText().toString();
        if (TextUtils.isEmpty(emailText)) {
            PlaybackDialogs.showToastRes(activity, R.string.inputEmail);
        } else if (TextUtils.isEmpty(passwordText)) {
            PlaybackDialogs.showToastRes(activity, R.string.inputPassword);
        } else {
            if (loginTask != null) {
                // Only one login may run: the older task is cancelled before loginTask points at
                // the new one.
                loginTask.cancel(true);
            }
            loginButton.setText(R.string.logining);
            loginTask = new LoginTask(activity, emailText, passwordText);
            loginTask.execute(new String[0]);
        }
    }

    /**
     * Runs the login call off the main thread and turns its integer result into navigation or an
     * error message.
     */
    class LoginTask extends NeteaseAsyncTask {

        private String email;
        private String password;

        LoginTask(Context context, String email, String password) {
            super(context, "");
            this.email = email;
            this.password = password;
        }

        @Override
        protected Integer runInBackground(Object... params) {
            return ApiClient.getInstance().login(email, password);
        }

        @Override
        protected void onResult(Object result) {
            handleLoginResult((Integer) result);
        }

        /**
         * Both 200 and -1 save the email to "login_record", so the next visit prefills it.
         */
        protected void handleLoginResult(Integer resultCode) {
            if (resultCode.intValue() == 200) {
                context.getSharedPreferences("login_record", 0).edit().putString("email", email).commit();
                ((LoginActivity) context).onLoginSuccess();
            } else if (resultCode.intValue() == -1) {
                context.getSharedPreferences("login_record", 0).edit().putString("email", email).commit();
                Bundle data = new Bundle();
                data.putInt("type", 1);
                // Type 1 in the arguments tells the nickname editor how it was opened. It replaces
                // this form and can be left with back.
                Fragment editFragment = Fragment.instantiate(context, NicknameEditFragment.class.getName(), data);
                // commitAllowingStateLoss lets the switch go ahead even if the result arrives
                // after the activity saved its state.
                fragmentManager.beginTransaction().replace(R.id.container, editFragment).addToBackStack(null).commitAllowingStateLoss();
            } else {
                loginButton.setText(R.string.login);
                LoginActivity.showLoginError(resultCode);
            }
        }

        @Override
        protected void onTaskCancelled() {
            super.onTaskCancelled();
            // A cancelled task resets the button only if it is still the current one. That way a
            // newer attempt's "logging in" text is not overwritten by the task it replaced.
            if (loginTask == this) {
                loginButton.setText(R.string.login);
            }
        }

        @Override
        protected void onError2(Throwable throwable) {
            super.onError2(throwable);
            loginButton.setText(R.string.login);
        }
    }
}
