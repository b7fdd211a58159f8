/*
 * Builds the screen where the user types a cellphone number to bind, themes its input and button
 * for night mode or custom themes, and routes the action bar through the hosting
 * ActionMenuActivity's menu handler. The integer "type" argument is read once in onCreateView and
 * captured by every listener. It decides whether a skip item and an illustration appear, which
 * event is logged, and which type the captcha screen receives. Tapping next checks the number and
 * runs CellphoneLoginFragment.SendCaptchaTask; its onVerified callback replaces this fragment in
 * R.id.container with CaptchaFragment on the back stack. onStart focuses the input and shows the
 * keyboard after a delay.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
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
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.binding.ExternalUserInfo;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EditTextWithClear;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

public class BindCellphoneFragment extends TrackedFragment {
    /**
     * Kept as a field because onStart and the onBack handler use it after onCreateView returns.
     */
    private EditTextWithClear phoneInput;
    /**
     * Both colors start as fixed light-theme values, are replaced by night variants in night mode,
     * and are read again later by the text watcher.
     */
    private int normalTextColor;
    private int hintTextColor;
    /**
     * Captured at creation and reused by the skip and captcha transactions and by onBack.
     */
    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bind_cellphone, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
        phoneInput = (EditTextWithClear) rootView.findViewById(R.id.phoneNumber);
        final TextView areaCode = (TextView) rootView.findViewById(R.id.areaCode);
        final TextView next = (TextView) rootView.findViewById(R.id.next);

        // The arguments bundle must be present. A missing "type" reads as 0, which skips every
        // type-1 and type-2 branch, hides the image and makes the captcha type 5.
        Bundle args = getArguments();
        final int type = args.getInt("type");
        final ExternalUserInfo externalUserInfo = (ExternalUserInfo) args.getSerializable("external_user_info");

        // The hosting activity must be an ActionMenuActivity, or this cast throws
        // ClassCastException.
        final ActionMenuActivity activity = (ActionMenuActivity) getActivity();
        fragmentManager = getFragmentManager();

        ThemeResourceManager themeResourceManager = ThemeResourceManager.getInstance();

        boolean nightTheme = themeResourceManager.isNightMode();
        StateListDrawable inputBackground;
        normalTextColor = 0xFF333333;
        hintTextColor = 0xFFB2B2B2;
        if (nightTheme) {
            inputBackground = SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus_night, R.drawable.login_ipt_night);

            normalTextColor = themeResourceManager.getNightColor(normalTextColor);
            hintTextColor = themeResourceManager.getNightColor(hintTextColor);
            // Index 0 of getCompoundDrawables is the left drawable, tinted to match the hint
            // color.
            ThemeUtils.tintDrawable(phoneInput.getCompoundDrawables()[0], hintTextColor);
            ThemeUtils.tintDrawable(next.getBackground(), 0xFF902B2B);
        } else {
            inputBackground = SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus, R.drawable.login_ipt);
            // The official red and white themes keep the button's own background. Every other
            // theme tints it to the theme color.
            if (!themeResourceManager.isOfficialRed() && !themeResourceManager.isOfficialWhite()) {
                ThemeUtils.tintDrawable(next.getBackground(), themeResourceManager.getThemeColor());
            }
        }

        phoneInput.setTextColor(normalTextColor);
        phoneInput.setHintTextColor(hintTextColor);
        phoneInput.setBackgroundDrawable(inputBackground);
        // Padding is applied after setBackgroundDrawable, because setting a background replaces
        // the view's padding with the drawable's. That leaves 7dp on the right and bottom only.
        int padding = NeteaseMusicUtils.dpToPx(7.0F);
        phoneInput.setPadding(0, 0, padding, padding);
        areaCode.setTextColor(hintTextColor);

        activity.setTitle(R.string.cellphoneNumberBind);
        activity.setMenuHandler(new ActionMenuActivity.MenuHandler() {
            @Override
            public void onCreateMenu(Menu menu) {
                // Only type 1 gets a skip item, with id 0, and it is always shown in the bar.
                if (type == 1) {
                    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 0, Menu.NONE, R.string.skip), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }
            }

            @Override
            public void onMenuItemSelected(MenuItem item) {
                // Skip opens NicknameEditFragment with type 1 and the same external user info,
                // added to the back stack so back returns here.
                if (type == 1) {
                    switch (item.getItemId()) {
                        case 0:
                            LogWriter.logEvent("a152");

                            Bundle args = new Bundle();
                            args.putInt("type", 1);
                            args.putSerializable("external_user_info", externalUserInfo);
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, Fragment.instantiate(activity, NicknameEditFragment.class.getName(), args))
                                    .addToBackStack(null).commit();
                            break;
                    }
                }
            }

            @Override
            public void onBack() {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                fragmentManager.popBackStackImmediate();
            }
        });

        // Type 1 shows the binding illustration and switches the activity into
        // applyBindAfterLoginMode. Other types hide the image.
        if (type == 1) {
            imageView.setImageResource(nightTheme ? R.drawable.login_pic_band_night : R.drawable.login_pic_band);
            activity.applyBindAfterLoginMode();
        } else {
            imageView.setVisibility(View.GONE);
        }

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The area code label takes the normal text color while the input has text and
                // returns to the hint color when it is emptied.
                if (s.length() > 0) {
                    areaCode.setTextColor(normalTextColor);
                } else {
                    areaCode.setTextColor(hintTextColor);
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping next logs one event per type. Any type other than 1 or 2 logs nothing.
                if (type == 1) {
                    LogWriter.logEvent("a151");
                } else if (type == 2) {
                    LogWriter.logEvent("f212");
                }

                final String phoneNumber = phoneInput.getText().toString();
                // Only a non-empty number that passes isValidCellphoneNumber reaches the captcha
                // request. Otherwise a toast explains which check failed.
                if (TextUtils.isEmpty(phoneNumber)) {
                    PlaybackDialogs.showToastResId(R.string.inputCellphoneNumber);
                } else if (!NeteaseMusicUtils.isValidCellphoneNumber(phoneNumber)) {
                    PlaybackDialogs.showToastResId(R.string.inputValidCellphoneNumber);
                } else {
                    new CellphoneLoginFragment.SendCaptchaTask(activity, new CellphoneLoginFragment.LoginCallback() {
                        @Override
                        public void onVerified() {
                            // The callback arrives asynchronously and may come after the fragment
                            // is detached or its activity is finishing, so it returns early then.
                            Activity currentActivity = getActivity();
                            if (currentActivity == null || currentActivity.isFinishing() || !isAdded()) {
                                return;
                            }

                            Bundle args = new Bundle();
                            // The type is mapped for the captcha screen. For example,
                            // BindCellphoneStateFragment opens this screen with type 2, so
                            // CaptchaFragment receives 4. Type 1 gives 3, and anything else gives
                            // 5.
                            args.putInt("type", type == 1 ? 3 : (type == 2 ? 4 : 5));
                            args.putString("phone_number", phoneNumber);
                            args.putSerializable("external_user_info", externalUserInfo);
                            // commitAllowingStateLoss is used because this async callback may run
                            // after state is saved, where commit would throw
                            // IllegalStateException.
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, Fragment.instantiate(activity, CaptchaFragment.class.getName(), args))
                                    .addToBackStack(null).commitAllowingStateLoss();
                        }
                    }).executeTask(new String[]{phoneNumber});
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Show the soft keyboard shortly after the fragment starts
        phoneInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(phoneInput, 0);
                }
            }
        }, 300);

        // Focus is requested at once, so the input already has focus when the delayed
        // showSoftInput runs.
        phoneInput.requestFocus();
    }
}
