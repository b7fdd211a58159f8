/*
 * Shows whether a cellphone number is bound to the current account, judged by whether
 * AccountBindingHelper.getToken(1) returns a token. One action button either resets the password
 * or starts a binding. When a number is bound, the screen masks it and offers an unbind link
 * unless the account type is 1. A confirmed unbind runs BindSettingActivity.UnbindTask, sets
 * RESULT_OK and redraws through showUnboundState. The bound flag is set in onCreateView and
 * cleared by the unbind callback. The button's listener reads it at click time, so one listener
 * serves both states.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.ActionMenuActivity;
import com.netease.cloudmusic.activity.BindCellphoneActivity;
import com.netease.cloudmusic.activity.BindSettingActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;

public class BindCellphoneStateFragment extends TrackedFragment {
    private boolean bound;
    private TextView infoView;
    private TextView buttonView;
    private TextView unbindView;
    private boolean nightMode;
    private ThemeResourceManager themeResourceManager;
    /**
     * Computed once and reused by the unbind link and by showUnboundState.
     */
    private int secondaryTextColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bind_cellphone_state, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
        infoView = (TextView) rootView.findViewById(R.id.info);
        buttonView = (TextView) rootView.findViewById(R.id.button);
        unbindView = (TextView) rootView.findViewById(R.id.unbind);

        // The hosting activity must be a BindCellphoneActivity, or this cast throws
        // ClassCastException.
        final BindCellphoneActivity activity = (BindCellphoneActivity) getActivity();

        themeResourceManager = ThemeResourceManager.getInstance();
        nightMode = themeResourceManager.isNightMode();
        secondaryTextColor = nightMode ? themeResourceManager.getNightColor(0xFF888888) : 0xFF888888;

        imageView.setImageResource(nightMode ? R.drawable.band_pic_phonebill_night : R.drawable.band_pic_phonebill);

        activity.setTitle(R.string.cellphoneNumberBind);
        // Clears any menu handler an earlier fragment installed, such as the one
        // BindCellphoneFragment sets, so no skip item or back handling carries over.
        activity.setMenuHandler((ActionMenuActivity.MenuHandler) null);

        final OAuthToken token = AccountBindingHelper.getToken(1);
        bound = token != null;
        if (bound) {
            String phoneNumber = token.getUid();
            // The uid must have at least seven characters. For the uid "12345678901" this keeps
            // characters 0–2 and 7 onward, giving "123****8901".
            phoneNumber = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
            infoView.setText(getString(R.string.cellphoneNumberFormat, phoneNumber));
            infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            infoView.setTextColor(nightMode ? themeResourceManager.getNightColor(0xFF000000) : 0xFF000000);

            buttonView.setText(R.string.resetPassword);
            buttonView.setTextColor(nightMode ? themeResourceManager.getNightColor(0xFF333333) : 0xFF333333);
            buttonView.setBackgroundResource(nightMode ? R.drawable.btn_white_night_selector : R.drawable.btn_white_oval_selector);

            SpannableString spannableString = new SpannableString(getString(R.string.unbind));
            // Underlines the first four characters of the unbind string, so that string needs at
            // least four characters.
            spannableString.setSpan(new UnderlineSpan(), 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            unbindView.setText(spannableString);

            // For account type 1 the link is dimmed to alpha 77 of 255 (about 30%) and disabled,
            // and no click listener is attached.
            if (SessionManager.getInstance().getAccount().getType() == 1) {
                unbindView.setTextColor(ColorUtils.setAlphaComponent(secondaryTextColor, 77));
                unbindView.setEnabled(false);
            } else {
                unbindView.setTextColor(secondaryTextColor);
                unbindView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("f222");
                        // The unbind task runs only from the dialog's confirming click, not from
                        // the link tap itself.
                        DialogHelper.showMessageDialog(activity, Integer.valueOf(R.string.unbindPrompt), Integer.valueOf(R.string.unbind), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new BindSettingActivity.UnbindTask(activity, 1, new BindSettingActivity.BindResultCallback() {
                                    @Override
                                    public void onBound() {
                                        // Clearing bound makes the next button tap start a
                                        // binding. RESULT_OK tells the caller the binding state
                                        // changed.
                                        bound = false;
                                        activity.setResult(Activity.RESULT_OK);
                                        showUnboundState();
                                    }
                                }).executeTask(new Void[0]);
                            }
                        });
                    }
                });
            }
        } else {
            showUnboundState();
        }

        // The listener checks bound when clicked, not when created, so after an unbind it takes
        // the binding branch.
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bound) {
                    LogWriter.logEvent("f216");

                    Bundle args = new Bundle();
                    args.putInt("type", 2);
                    // The final token captured above is read only while bound is still true.
                    args.putString("phone_number", token.getUid());
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(activity, SetPasswordFragment.class.getName(), args))
                            .addToBackStack(null).commit();
                } else {
                    LogWriter.logEvent("f221");

                    Bundle args = new Bundle();
                    // Type 2 makes BindCellphoneFragment log its type-2 event and pass type 4 to
                    // CaptchaFragment.
                    args.putInt("type", 2);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(activity, BindCellphoneFragment.class.getName(), args))
                            .addToBackStack(null).commit();
                }
            }
        });

        return rootView;
    }

    /**
     * Serves both the first display without a token and the redraw after a successful unbind. It
     * resets the text, size and color of the info and button views, and it hides the unbind link.
     */
    private void showUnboundState() {
        infoView.setText(R.string.bindCellphoneDesc);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        infoView.setTextColor(secondaryTextColor);

        buttonView.setText(R.string.bind);
        buttonView.setTextColor(0xFFFFFFFF);
        buttonView.setBackgroundResource(R.drawable.login_btn_red_bg);
        // Tinted the same way as the next button in BindCellphoneFragment: a fixed color in night
        // mode, and the theme color for themes other than official red and white.
        if (nightMode) {
            ThemeUtils.tintDrawable(buttonView.getBackground(), 0xFF902B2B);
        } else if (!themeResourceManager.isOfficialRed() && !themeResourceManager.isOfficialWhite()) {
            ThemeUtils.tintDrawable(buttonView.getBackground(), themeResourceManager.getThemeColor());
        }

        unbindView.setVisibility(View.GONE);
    }
}
