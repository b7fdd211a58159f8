/*
 * Runs a captcha entry screen whose flow is chosen by the integer "type" argument, together with
 * the phone number, password and external user info passed in the fragment arguments. On creation
 * it themes the views, wires the menu and buttons, and starts a 60-second countdown that keeps the
 * fetch button disabled until it ends. The "next" button sends types 3, 4 and 5 to
 * VerifyCaptchaTask, sends type 6 to the set-password task, and sends every other type to
 * CaptchaLoginTask. CaptchaLoginTask verifies the captcha and then registers, or resets the
 * password and logs in. Each result handler checks that the fragment is still attached before it
 * touches views or replaces R.id.container with the next fragment. The countdown timer is shared
 * by the fetch callback, which restarts it, and by onDestroyView, which cancels it.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ActionMenuActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.module.binding.ExternalUserInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

public class CaptchaFragment extends TrackedFragment {

    /**
     * Selects the flow; the code reacts to values 1 to 6, and any other value falls through to the
     * CaptchaLoginTask branch of the next button.
     */
    private int type;
    private String phoneNumber;
    private String password;
    private ExternalUserInfo externalUserInfo;
    private EditText captchaInput;
    private TextView fetchButton;
    /**
     * At most one task of each kind is kept; the click handlers cancel the previous instance
     * before creating a new one.
     */
    private CaptchaLoginTask captchaTask;
    private VerifyCaptchaTask verifyTask;
    /**
     * Assigned near the end of onCreateView, after the fetch listener that calls start() on it;
     * the fetch button stays unclickable until the first countdown finishes, so that listener
     * cannot run first.
     */
    private CountDownTimer countDownTimer;
    private PhoneNumberFragment.SendCaptchaTask sendCaptchaTask;
    private FragmentManager fragmentManager;
    /**
     * Both colours are set in onCreateView and mapped to the night palette when night mode is on,
     * so the countdown callbacks reuse the themed values.
     */
    private int enabledTextColor;
    private int disabledTextColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_captcha, container, false);
        TextView desc = (TextView) view.findViewById(R.id.desc);
        captchaInput = (EditText) view.findViewById(R.id.captcha);
        fetchButton = (TextView) view.findViewById(R.id.fetchCaptcha);
        TextView next = (TextView) view.findViewById(R.id.next);

        Bundle fragmentArgs = getArguments();
        type = fragmentArgs.getInt("type");
        phoneNumber = fragmentArgs.getString("phone_number");
        password = fragmentArgs.getString("password");
        externalUserInfo = (ExternalUserInfo) fragmentArgs.getSerializable("external_user_info");
        final ActionMenuActivity activity = (ActionMenuActivity) getActivity();
        fragmentManager = getFragmentManager();

        Resources resources = activity.getResources();
        ThemeResourceManager manager = ThemeResourceManager.getInstance();
        boolean isNightMode = manager.isNightMode();

        // Day-mode default colours; in night mode each one is converted through getNightColor
        // below before use.
        int description = 0xFF666666;
        int input = 0xFF333333;
        int hint = 0xFFB2B2B2;
        disabledTextColor = 0xFF999999;
        enabledTextColor = 0xFF477AAC;
        Drawable drawable = resources.getDrawable(R.drawable.login_icn_identify);
        // Picks the night or day pair of input backgrounds for the captcha field's selector.
        StateListDrawable viewBackground = isNightMode
                ? SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus_night, R.drawable.login_ipt_night)
                : SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus, R.drawable.login_ipt);

        if(isNightMode) {
            description = manager.getNightColor(description);
            input = manager.getNightColor(input);
            hint = manager.getNightColor(hint);
            disabledTextColor = manager.getNightColor(disabledTextColor);
            enabledTextColor = manager.getNightColor(enabledTextColor);
            ThemeUtils.tintDrawable(drawable, hint);
            ThemeUtils.tintDrawable(next.getBackground(), 0xFF902B2B);
        } else if (!manager.isDefaultTheme() && !manager.isCustomBackgroundTheme()) {
            ThemeUtils.tintDrawable(next.getBackground(), manager.getThemeColor());
        }

        desc.setTextColor(description);
        captchaInput.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        captchaInput.setTextColor(input);
        captchaInput.setHintTextColor(hint);
        captchaInput.setBackgroundDrawable(viewBackground);
        int bottomPadding = NeteaseMusicUtils.dpToPx(7.0F);
        int rightPadding = NeteaseMusicUtils.dpToPx(75.0F);
        captchaInput.setPadding(0, 0, rightPadding, bottomPadding);
        // The fetch button starts grey because the countdown is started immediately at the end of
        // onCreateView.
        fetchButton.setTextColor(disabledTextColor);

        activity.setTitle(R.string.cellphoneNumberVerify);
        activity.setMenuHandler(new ActionMenuActivity.MenuHandler() {

            @Override
            public void onCreateMenu(Menu menu) {
                // Only type 3 offers a skip action; its item id 0 is the id matched in
                // onMenuItemSelected.
                if (type == 3) {
                    MenuItem item = menu.add(0, 0, 0, R.string.skip);
                    MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }
            }

            @Override
            public void onMenuItemSelected(MenuItem item) {
                if (item.getItemId() == 0) {
                    LogWriter.logEvent("a154");

                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    bundle.putSerializable("external_user_info", externalUserInfo);
                    // Skipping goes to nickname editing as type 1, carrying the external user
                    // info, and adds a back stack entry so back returns here.
                    fragmentManager.beginTransaction().replace(R.id.container,
                            Fragment.instantiate(activity, NicknameEditFragment.class.getName(), bundle)).addToBackStack(null).commit();
                }
            }

            @Override
            public void onBack() {
                // Hides the keyboard attached to the captcha field's window before the synchronous
                // pop removes this fragment.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(captchaInput.getWindowToken(), 0);
                fragmentManager.popBackStackImmediate();
            }
        });

        fetchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling the earlier send task keeps overlapping requests from each restarting
                // the countdown.
                if (sendCaptchaTask != null) {
                    sendCaptchaTask.cancel(true);
                }
                sendCaptchaTask = new PhoneNumberFragment.SendCaptchaTask(activity, new PhoneNumberFragment.LoginCallback() {

                    @Override
                    public void onVerified() {
                        // Runs only when a send succeeds: the button is greyed and disabled again
                        // and the countdown restarts from 60 seconds, unless the fragment has been
                        // detached meanwhile.
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing() && isAdded()) {
                            fetchButton.setTextColor(disabledTextColor);
                            fetchButton.setClickable(false);
                            countDownTimer.start();

                            PlaybackDialogs.showToastResId(R.string.sendCaptchaSuccess);
                        }
                    }
                });
                sendCaptchaTask.doExecute(new String[]{phoneNumber});
            }
        });
        // Must follow setOnClickListener, because setting a click listener makes the view
        // clickable again.
        fetchButton.setClickable(false);

        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs one analytics event per type; type 5 and unknown types log nothing.
                if (type == 2) {
                    LogWriter.logEvent("a135");
                } else if (type == 1) {
                    LogWriter.logEvent("a212");
                } else if (type == 3) {
                    LogWriter.logEvent("a153");
                } else if (type == 4) {
                    LogWriter.logEvent("f213");
                } else if (type == 6) {
                    LogWriter.logEvent("f224");
                }

                String captcha = captchaInput.getText().toString().trim();
                // The input is trimmed first, so whitespace-only input counts as empty and only
                // shows a prompt.
                if (TextUtils.isEmpty(captcha)) {
                    PlaybackDialogs.showToastRes(activity, R.string.inputCaptcha);
                } else if (type == 3 || type == 4 || type == 5) {
                    if (verifyTask != null) {
                        verifyTask.cancel(true);
                    }
                    verifyTask = new VerifyCaptchaTask(activity, captcha);
                    verifyTask.doExecute(new String[0]);
                } else if (type == 6) {
                    // Type 6 sends phone number, password and captcha in that order; on
                    // confirmation it pops every back stack entry, using the count read once
                    // before the loop.
                    new SetPasswordFragment.SetPasswordTask(activity, new SetPasswordFragment.PasswordCallback() {

                        @Override
                        public void onConfirmed() {
                            int backStackCount = fragmentManager.getBackStackEntryCount();
                            for (int i = 0; i < backStackCount; i++) {
                                fragmentManager.popBackStackImmediate();
                            }
                        }
                    }).doExecute(new String[]{phoneNumber, password, captcha});
                } else {
                    // This branch covers types 1, 2 and any value not handled above.
                    if (captchaTask != null) {
                        captchaTask.cancel(true);
                    }
                    captchaTask = new CaptchaLoginTask(activity);
                    captchaTask.doExecute(new String[]{captcha});
                }
            }
        });

        // Sixty seconds with one-second ticks; onTick shows whole seconds with two digits, so
        // 42500 ms remaining displays "42s" and 5000 ms displays "05s".
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                fetchButton.setText(String.format("%02ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                Activity activity = getActivity();
                // After the countdown the button turns to the enabled colour and "refetch" text
                // and becomes clickable, but only while the fragment is still attached.
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    fetchButton.setTextColor(enabledTextColor);
                    fetchButton.setText(getString(R.string.refetch));
                    fetchButton.setClickable(true);
                }
            }
        };
        countDownTimer.start();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops ticks from writing to the button after its view is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The keyboard is shown 300 ms later, after requestFocus below has run; the delayed
        // runnable rechecks attachment because the fragment may be gone by then.
        captchaInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(captchaInput, 0);
                }
            }
        }, 300);
        captchaInput.requestFocus();
    }

    /**
     * Performs the captcha check and the follow-up register or password-reset-and-login in the
     * background, and returns one Integer code to showLoginResult.
     */
    class CaptchaLoginTask extends NeteaseAsyncTask {

        /**
         * Both are filled in the background by queryCellphoneStatus and read later on the result
         * side to choose the dialog and the next page.
         */
        private String boundPhone;
        private int bindStatus;

        CaptchaLoginTask(Context context) {
            super(context, "");
        }

        /**
         * Verification code 200 leads to a status query. A status of -1 means register, with 503,
         * 504 and 505 mapped to -3, -4 and -5. Any other status means password reset, with 503
         * mapped to -3, 305 mapped to -6, and any other code followed by a login whose code is
         * returned. For example, verify 200, status 0, then reset 200 returns whatever
         * loginByCellphone returns.
         */
        protected Integer checkCaptcha(String... params) {
            MusicRepository apiClient = ApiClient.getInstance();
            int result = apiClient.verifyCaptcha(phoneNumber, params[0]);
            if (result == 200) {
                Object[] bindResult = apiClient.queryCellphoneStatus(phoneNumber);
                // The status result is read as status at index 0 and bound phone at index 1.
                bindStatus = (Integer) bindResult[0];
                boundPhone = (String) bindResult[1];
                if (bindStatus == -1) {
                    result = apiClient.registerByCellphone(phoneNumber, password, params[0], null);
                    if (result == 503) {
                        result = -3; // captcha error
                    } else if (result == 504) {
                        result = -4; // registered
                    } else if (result == 505) {
                        result = -5; // nickname duplicated
                    }
                } else {
                    result = apiClient.resetPassword(phoneNumber, password, params[0]);
                    if (result == 503) {
                        result = -3;
                    } else if (result == 305) {
                        result = -6;
                    } else {
                        result = apiClient.loginByCellphone(phoneNumber, password);
                    }
                }
            } else {
                // Any non-200 verification code is reported as a captcha error.
                result = -3;
            }
            return result;
        }

        /**
         * Code 200 finishes the login and saves the phone number. Code -1 opens nickname editing.
         * Codes -3 to -6 show a matching toast, and any other code is ignored. All of this happens
         * only while the fragment is attached.
         */
        protected void showLoginResult(Integer result) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && isAdded()) {
                if (result == 200) {
                    if (type == 1) {
                        // For type 1 with a bound phone, login finishes only after the user
                        // confirms the dialog naming that number; this and the casts below require
                        // the host context to be a LoginActivity.
                        if (!TextUtils.isEmpty(boundPhone)) {
                            String message = context.getString(R.string.cellphoneNumberBoundAndCanLogin, boundPhone);
                            DialogHelper.showPositiveOnlyDialog(context, null, message, R.string.iKnown, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    LogWriter.logEvent("a2121");
                                    ((LoginActivity) context).finishLogin();
                                }
                            });
                        } else {
                            ((LoginActivity) context).finishLogin();
                        }
                    } else {
                        PlaybackDialogs.showToastRes(context, R.string.setPasswordSuccess);
                        ((LoginActivity) context).finishLogin();
                    }
                    // Stores the phone number under "login_record" after every 200 code, whichever
                    // branch above ran.
                    SharedPreferences.Editor editor = context.getSharedPreferences("login_record", Context.MODE_PRIVATE).edit();
                    editor.putString("phone_num", phoneNumber).commit();
                } else if (result == -1) {
                    Bundle bundle = new Bundle();
                    // The nickname page gets type 2 only when the number was unregistered (status
                    // -1) and this flow is type 2; for example status 0 with type 2 gives 1.
                    int nextPage = (bindStatus == -1 && type == 2) ? 2 : 1;
                    bundle.putInt("type", nextPage);
                    fragmentManager.beginTransaction().replace(R.id.container,
                            Fragment.instantiate(context, NicknameEditFragment.class.getName(), bundle)).addToBackStack(null).commitAllowingStateLoss();
                } else if (result == -3) { // captcha error
                    PlaybackDialogs.showToastRes(context, R.string.captchaError);
                } else if (result == -4) { // registered
                    PlaybackDialogs.showToastRes(context, R.string.cellphoneNumberRegistered);
                } else if (result == -5) { // nickname duplicated
                    PlaybackDialogs.showToastRes(context, R.string.nicknameDuplicated);
                } else if (result == -6) { // phone not exist
                    PlaybackDialogs.showToastRes(context, R.string.cellphoneNumberNotExist);
                }
            }
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return checkCaptcha((String[]) params);
        }

        @Override
        protected void onResult(Object result) {
            showLoginResult((Integer) result);
        }
    }

    /**
     * Binds the phone number with the entered captcha; the result array holds the code at index 0,
     * a server message at index 1 and points at index 2.
     */
    class VerifyCaptchaTask extends NeteaseAsyncTask<String, Void, Object[]> {

        private String captcha;

        VerifyCaptchaTask(Context context, String captcha) {
            super(context, "");
            this.captcha = captcha;
        }

        /**
         * The params are ignored; the phone number and the captcha captured in the constructor are
         * sent instead.
         */
        protected Object[] requestVerify(String... params) {
            MusicRepository repository = ApiClient.getInstance();
            return repository.bindCellphone(phoneNumber, captcha);
        }

        /**
         * On code 200, type 3 moves on to nickname editing and types 4 and 5 move on to setting a
         * password. A points toast follows in every 200 case. Codes 503, 506 and 507 show the
         * server message, and other codes are ignored.
         */
        protected void handleVerifyResult(Object[] result) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && isAdded()) {
                int code = (Integer) result[0];
                if (code == 200) {
                    if (type == 3) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 1);
                        bundle.putSerializable("external_user_info", externalUserInfo);
                        fragmentManager.beginTransaction().replace(R.id.container,
                                Fragment.instantiate(context, NicknameEditFragment.class.getName(), bundle)).addToBackStack(null).commitAllowingStateLoss();

                    } else if (type == 4 || type == 5) {
                        // The data-package status is refreshed on a background runnable, only on a
                        // carrier network or when a package is active or pending; any throwable is
                        // printed, not rethrown.
                        NeteaseAsyncTask.submit(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    if (DataPackageManager.isCarrierNetwork() || DataPackageManager.isActiveOrPending()) {
                                        DataPackageManager.fetchStatus();
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Type 5 returns the bound number to the caller in the result intent,
                        // while type 4 returns only RESULT_OK.
                        if (type == 5) {
                            Intent intent = new Intent();
                            intent.putExtra("cellphone_number", phoneNumber);
                            ((Activity) context).setResult(Activity.RESULT_OK, intent);
                        } else {
                            ((Activity) context).setResult(Activity.RESULT_OK);
                        }

                        Bundle bundle = new Bundle();
                        // The set-password page receives type 1 for flow 4 and type 3 for flow 5,
                        // plus the phone number and the already-used captcha.
                        bundle.putInt("type", type == 4 ? 1 : 3);
                        bundle.putString("phone_number", phoneNumber);
                        bundle.putString("captcha", captcha);
                        fragmentManager.beginTransaction().replace(R.id.container,
                                Fragment.instantiate(context, SetPasswordFragment.class.getName(), bundle)).addToBackStack(null).commitAllowingStateLoss();
                    }
                    // When points is 0 the plain success text is shown; otherwise, for example
                    // with 5, the text formatted with 5 is shown.
                    int points = (Integer) result[2];
                    String message = points == 0 ? context.getString(R.string.bindSuccess) : context.getString(R.string.bindSuccessAndIncreasePoint, points);
                    PlaybackDialogs.showToastMessage(message);
                } else if (code == 503 || code == 506 || code == 507) {
                    PlaybackDialogs.showToastMessage((String) result[1]);
                }
            }
        }

        /**
         * Delegates so the bind request runs off the main thread while handleVerifyResult runs in
         * onResult.
         */
        @Override
        protected Object[] runInBackground(String... params) {
            return requestVerify(params);
        }

        @Override
        protected void onResult(Object[] result) {
            handleVerifyResult(result);
        }
    }

}
