/*
 * Shows a phone number and password form whose mode (login, register or forgot password) comes
 * from the "action_type" argument and defaults to login. In login mode a valid form starts
 * LoginTask. LoginTask saves the number to the "login_record" preferences on success, opens
 * NicknameEditFragment on -1, and otherwise clears the password and reports the error. The other
 * two modes check the form, then SendCaptchaTask sends a captcha to the number. A 200 reply makes
 * NextStepCallback push CaptchaFragment with the phone, password and type. The views, actionType
 * and fragmentManager are set in onCreateView and read later by listeners, tasks and callbacks.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.module.binding.AnonymousLoginHelper;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EditTextWithClear;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.util.List;

/**
 *
 * 手机号 登录/注册/忘记密码 Fragment
 *
 */
public class CellphoneLoginFragment extends TrackedFragment {
    /**
     * Mode codes stored in the "action_type" argument; the forgot-password link handler creates a
     * new instance of this fragment with ACTION_FORGOT_PASSWORD.
     */
    private static final int ACTION_LOGIN = 1;
    private static final int ACTION_REGISTER = 2;
    private static final int ACTION_FORGOT_PASSWORD = 3;
    /**
     * Set once in onCreateView; read later by key and click handlers, validateInput, onStart and
     * NextStepCallback.
     */
    private int actionType;

    private TextView loginButton;
    private EditTextWithClear nextStepInput;
    private EditTextWithClear passwordInput;

    /**
     * Kept so that a new login attempt cancels the one still running before starting another.
     */
    private LoginTask loginTask;

    /**
     * Kept so that pressing next again cancels the pending captcha request before sending a new
     * one.
     */
    private SendCaptchaTask captchaTask;

    /**
     * Kept as fields because the phone field's watcher keeps switching the area code colour
     * between them after onCreateView returns.
     */
    private int textColor;
    private int hintColor;

    /**
     * Captured here so the back handler, the tasks and the captcha callback can replace or pop
     * fragments later.
     */
    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cellphone_login, container, false);

        nextStepInput = (EditTextWithClear) rootView.findViewById(R.id.phoneNumber);
        final TextView areaCodeView = (TextView) rootView.findViewById(R.id.areaCode);
        passwordInput = (EditTextWithClear) rootView.findViewById(R.id.password);
        TextView forgotPasswordView = (TextView) rootView.findViewById(R.id.forgotPassword);
        loginButton = (TextView) rootView.findViewById(R.id.login);

        Bundle arguments = getArguments();
        // With no arguments, or no "action_type" key, the form opens in login mode.
        actionType = arguments != null ? arguments.getInt("action_type", ACTION_LOGIN) : ACTION_LOGIN;

        // The cast makes LoginActivity the only host that works; any other activity throws
        // ClassCastException here.
        final LoginActivity loginActivity = (LoginActivity) getActivity();

        fragmentManager = getFragmentManager();

        ThemeResourceManager resMan = ThemeResourceManager.getInstance();
        StateListDrawable stateListDrawable;
        // Day colours as ARGB ints; in night mode each one is mapped through getNightColor before
        // use.
        textColor = 0xff333333;
        hintColor = 0xffb2b2b2;
        int forgotPasswordColor = 0xff477aac;
        if (resMan.isNightMode()) {
            stateListDrawable = SelectorDrawables.create(0, 0, R.drawable.login_ipt_focus_night,
                    R.drawable.login_ipt_night);
        } else {
            stateListDrawable = SelectorDrawables.create(0, 0, R.drawable.login_ipt_focus, R.drawable.login_ipt);
        }

        if (resMan.isNightMode()) {
            textColor = resMan.getNightColor(textColor);
            hintColor = resMan.getNightColor(hintColor);
            forgotPasswordColor = resMan.getNightColor(forgotPasswordColor);

            // Index 0 of getCompoundDrawables is the left drawable, so the field icons get the
            // hint colour in night mode.
            Drawable phoneIcon = nextStepInput.getCompoundDrawables()[0];
            ThemeUtils.tintDrawable(phoneIcon, hintColor);
            Drawable passwordIcon = passwordInput.getCompoundDrawables()[0];
            ThemeUtils.tintDrawable(passwordIcon, hintColor);

            // Night mode gives the button a fixed tint; otherwise it takes the theme colour, and
            // the official red and white themes leave it untinted.
            ThemeUtils.tintDrawable(loginButton.getBackground(), 0xff902b2b);
        } else if (!resMan.isOfficialRed() && !resMan.isOfficialWhite()) {
            ThemeUtils.tintDrawable(loginButton.getBackground(), resMan.getThemeColor());
        }

        nextStepInput.setTextColor(textColor);
        nextStepInput.setHintTextColor(hintColor);
        nextStepInput.setBackgroundDrawable(stateListDrawable);
        int smallPadding = NeteaseMusicUtils.dpToPx(7f);
        nextStepInput.setPadding(0, 0, smallPadding, smallPadding);
        areaCodeView.setTextColor(hintColor);
        passwordInput.setTextColor(textColor);
        passwordInput.setHintTextColor(hintColor);
        // newDrawable gives the password field its own drawable instance, because a drawable's
        // focus state is kept per instance and sharing one would show the phone field's focus on
        // both.
        passwordInput.setBackgroundDrawable(stateListDrawable.getConstantState().newDrawable());
        int largePadding = NeteaseMusicUtils.dpToPx(75f);
        // The 75dp right padding holds only in login mode; the other modes hide the
        // forgot-password link and reduce it to 7dp.
        passwordInput.setPadding(0, 0, largePadding, smallPadding);
        forgotPasswordView.setTextColor(forgotPasswordColor);

        // ACTION_REGISTER gets the register title, and any value other than login or register gets
        // the forgot-password title.
        loginActivity.setTitle(actionType == ACTION_LOGIN ? R.string.cellphoneNumberLogin
                : (actionType == ACTION_REGISTER ? R.string.cellphoneRegister : R.string.forgotPassword2));
        loginActivity.setMenuHandler(new ActionMenuActivity.MenuHandler() {

            @Override
            public void onMenuItemSelected(MenuItem item) {

            }

            @Override
            public void onCreateMenu(Menu menu) {

            }

            @Override
            public void onBack() {
                // The keyboard is hidden through both fields' window tokens before popping, so it
                // does not stay open over the previous screen.
                InputMethodManager imm = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nextStepInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

                if (!loginActivity.isFinishing()) {
                    // popBackStackImmediate throws IllegalStateException once state is saved; the
                    // exception is printed, not rethrown.
                    try {
                        fragmentManager.popBackStackImmediate();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Called after setTitle and setMenuHandler so the toolbar shows the new title and handler.
        loginActivity.refreshToolbar();

        nextStepInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The area code takes the text colour once the number has at least one character,
                // and falls back to the hint colour when it is emptied.
                if (s.length() > 0) {
                    areaCodeView.setTextColor(textColor);
                } else {
                    areaCodeView.setTextColor(hintColor);
                }
            }
        });

        // The prefill source depends on the mode. Forgot-password mode uses the number passed by
        // the login screen, login mode uses the number saved by the last successful login, and
        // register starts empty.
        String phoneNumber = null;
        if (actionType == ACTION_FORGOT_PASSWORD) {
            phoneNumber = arguments.getString("phone_number");
        } else if (actionType == ACTION_LOGIN) {
            SharedPreferences preferences = loginActivity.getSharedPreferences("login_record", Context.MODE_PRIVATE);
            phoneNumber = preferences.getString("phone_num", null);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            // setText fires the watcher above, so a prefilled number also colours the area code.
            nextStepInput.setText(phoneNumber);
        }

        if (actionType == ACTION_LOGIN) {
            passwordInput.setClearable(false);
            passwordInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Only ACTION_UP of Enter starts a login, so one key press runs performLogin
                    // once; returning true consumes that event.
                    if (actionType == ACTION_LOGIN && keyCode == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        performLogin(loginActivity);
                        result = true;
                    }
                    return result;
                }
            });
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("a133");
                    Bundle newBundle = new Bundle();
                    newBundle.putInt("action_type", ACTION_FORGOT_PASSWORD);
                    String phoneNumberInput = nextStepInput.getText().toString().trim();
                    // An invalid or partial number is not passed on, so the forgot-password screen
                    // then starts with an empty field.
                    if (NeteaseMusicUtils.isValidCellphoneNumber(phoneNumberInput)) {
                        newBundle.putString("phone_number", phoneNumberInput);
                    }
                    // addToBackStack lets the back handler pop the forgot-password screen and
                    // return to this login form.
                    fragmentManager.beginTransaction().replace(R.id.container,
                            Fragment.instantiate(loginActivity, CellphoneLoginFragment.class.getName(), newBundle))
                            .addToBackStack(null).commit();
                }
            });
        } else {
            forgotPasswordView.setVisibility(View.GONE);
            passwordInput.setHint(R.string.setPasswordHint);
            // The bottom padding is read back from the field so only the right padding changes.
            passwordInput.setPadding(0, 0, NeteaseMusicUtils.dpToPx(7f), passwordInput.getPaddingBottom());
            loginButton.setText(R.string.nextStep);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionType == ACTION_LOGIN) {
                    performLogin(loginActivity);
                } else {
                    if (actionType == ACTION_FORGOT_PASSWORD) {
                        LogWriter.logEvent("a134");
                    } else if (actionType == ACTION_REGISTER) {
                        LogWriter.logEvent("a211");
                    }
                    final String phoneStr = nextStepInput.getText().toString().trim();
                    String passwordStr = passwordInput.getText().toString();
                    // On failure validateInput has already shown a dialog, so nothing more happens
                    // here.
                    if (validateInput(loginActivity, phoneStr, passwordStr)) {
                        if (captchaTask != null) {
                            captchaTask.cancel(true);
                        }
                        // NextStepCallback takes the phone and password so the captcha screen can
                        // use them after the code is sent.
                        captchaTask = new SendCaptchaTask(loginActivity, new NextStepCallback(phoneStr, passwordStr));
                        captchaTask.doExecute(phoneStr);
                    }
                }
            }
        });

        // Only register mode hosts ExternalLoginFragment, in a child fragment manager;
        // onActivityResult therefore forwards results to child fragments.
        if (actionType == ACTION_REGISTER) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", actionType == ACTION_LOGIN ? 1 : 2);
            getChildFragmentManager().beginTransaction().replace(R.id.externalLogin,
                    Fragment.instantiate(loginActivity, ExternalLoginFragment.class.getName(), bundle)).commit();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // In login and forgot-password modes the phone field takes focus at once. The keyboard is
        // shown after a 300 ms delay, and the runnable checks that the activity and fragment are
        // still attached.
        if (actionType != ACTION_REGISTER) {
            nextStepInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && isAdded()) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(nextStepInput, 0);
                    }
                }
            }, 300L);
            nextStepInput.requestFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // forwards the external login results to the child fragments
        switch (requestCode) {
            case 11101:
            case AnonymousLoginHelper.REQUEST_CODE:
                // getFragments can return null, and the list can contain null entries, so both are
                // skipped.
                List<Fragment> fragments = getChildFragmentManager().getFragments();
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        if (fragment != null) {
                            fragment.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Logs the attempt, then reads the trimmed phone and the untrimmed password. After validation
     * it cancels any running login and shows the "logining" label until the task restores it.
     */
    private void performLogin(Activity activity) {
        LogWriter.logEvent("a132");
        String phoneStr = nextStepInput.getText().toString().trim();
        String passwordStr = passwordInput.getText().toString();

        if (validateInput(activity, phoneStr, passwordStr)) {
            if (loginTask != null) {
                loginTask.cancel(true);
            }
            loginButton.setText(R.string.logining);
            loginTask = new LoginTask(activity, phoneStr, passwordStr);
            loginTask.doExecute();
        }
    }

    /**
     * The first failing check shows its dialog and returns false. Example: a valid number with the
     * 5-character password "abc12" fails in register mode with inputValidPassword, but passes in
     * login mode, where length is not checked.
     */
    private boolean validateInput(Activity activity, String phoneStr, String passwordStr) {
        boolean isValid = false;
        if (TextUtils.isEmpty(phoneStr)) {
            PlaybackDialogs.show(activity, R.string.inputCellphoneNumber);
        } else if (TextUtils.isEmpty(passwordStr)) {
            PlaybackDialogs.show(activity, R.string.inputPassword);
        } else if (!NeteaseMusicUtils.isValidCellphoneNumber(phoneStr)) {
            PlaybackDialogs.show(activity, R.string.inputValidCellphoneNumber);
        } else if (actionType != ACTION_LOGIN && passwordStr.length() < 6) {
            PlaybackDialogs.show(activity, R.string.inputValidPassword);
        } else {
            isValid = true;
        }
        return isValid;
    }


    /**
     * 验证码发送任务
     */
    public static class SendCaptchaTask extends NeteaseAsyncTask<String, Void, Integer> {
        /**
         * Called only when the send request returns 200.
         */
        private LoginCallback callback;

        SendCaptchaTask(final Context context, final LoginCallback callback) {
            super(context, "");
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // params[0] is the trimmed phone number passed to doExecute.
            return ApiClient.getInstance().sendCaptcha(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // the base closes the loading box it opened
            super.onPostExecute(result);
            // 200 moves on through the callback, and 400 shows the over-limit dialog; any other
            // code shows nothing from this method.
            if (result == 200) {
                callback.onVerified();
            } else if (result == 400) {
                PlaybackDialogs.show(context, R.string.sendCaptchaOverLimit);
            }
        }

    }

    /**
     * 登录任务
     */
    class LoginTask extends NeteaseAsyncTask<Void, Void, Integer> {

        /**
         * The inner, non-static task reaches the fragment's views and fragmentManager directly.
         */
        private String phone;
        private String password;

        LoginTask(final Context context, String phone, String password) {
            super(context, "");
            this.phone = phone;
            this.password = password;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return ApiClient.getInstance().cellphoneLogin(phone, password);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // the base closes the loading box it opened
            super.onPostExecute(result);
            Activity activity = CellphoneLoginFragment.this.getActivity();
            // Skips all UI work when the fragment has left its activity while the request ran.
            if (activity == null || activity.isFinishing() || !CellphoneLoginFragment.this.isAdded()) {
                return;
            }
            if (result == 200) {
                // Saves the number under "phone_num", which onCreateView reads to prefill the next
                // login form.
                SharedPreferences preferences = context.getSharedPreferences("login_record", Context.MODE_PRIVATE);
                preferences.edit().putString("phone_num", phone).commit();
                ((LoginActivity) context).onLoginSuccess();
            } else if (result == -1) {
                Bundle newBundle = new Bundle();
                // Type 1 is passed to NicknameEditFragment, which is added to the back stack.
                newBundle.putInt("type", 1);
                fragmentManager.beginTransaction().replace(R.id.container,
                        Fragment.instantiate(context, NicknameEditFragment.class.getName(), newBundle))
                        .addToBackStack(null).commit();
            } else {
                // The password is cleared but the number is kept, so the user only has to retype
                // the password.
                passwordInput.setText("");
                loginButton.setText(R.string.login);
                LoginActivity.showLoginError(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Restores the label that performLogin changed, both here on cancellation and in
            // onError.
            loginButton.setText(R.string.login);
        }

        @Override
        protected void onError(Throwable e) {
            super.onError(e);
            loginButton.setText(R.string.login);
        }
    }

    /**
     * Implemented by NextStepCallback and called by SendCaptchaTask after a 200 reply.
     */
    public interface LoginCallback {
        void onVerified();
    }

    /**
     * 验证码发送完成
     */
    class NextStepCallback implements LoginCallback {

        private String phone;
        private String password;

        NextStepCallback(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }

        @Override
        public void onVerified() {
            Activity activity = getActivity();
            // The captcha reply is asynchronous, so nothing is pushed if the fragment has been
            // detached in the meantime.
            if (activity == null || activity.isFinishing() || !isAdded()) {
                return;
            }

            Bundle newBundle = new Bundle();
            newBundle.putString("phone_number", phone);
            newBundle.putString("password", password);
            // Only the register and forgot-password modes reach this callback: register sends 1
            // and forgot password sends 2.
            newBundle.putInt("type", actionType == ACTION_REGISTER ? 1 : 2);

            // commitAllowingStateLoss avoids the IllegalStateException that commit throws when the
            // reply arrives after the activity saved its state.
            fragmentManager.beginTransaction().replace(R.id.container,
                    Fragment.instantiate(activity, CaptchaFragment.class.getName(), newBundle))
                    .addToBackStack(null).commitAllowingStateLoss();
        }

    }
}
