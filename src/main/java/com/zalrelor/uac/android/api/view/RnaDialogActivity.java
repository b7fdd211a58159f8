/*
 * Shows a real-name dialog that takes a name and an ID card number, checks both locally, then
 * sends them with the intent's uid and ticket and the device id to the web service's bindIdCard
 * call. setupDialog fills rootView, so onCreate must call it before initViews and initListeners,
 * which find every widget by tag. A successful bind, or a cancel when the "idcard" extra is 1 or
 * absent, ends with a result bundle of appId plus the intent's code and authCode. Failures appear
 * in the error text view. The back key is swallowed, leaving cancel and a successful bind as the
 * ways this code closes the dialog.
 */
package com.zalrelor.uac.android.api.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelor.uac.android.api.view.base.BaseDialogActivity;
import com.zalrelor.uac.android.api.view.base.UacStrings;
import com.zalrelor.uac.android.common.util.DeviceInfo;
import com.zalrelor.uac.android.common.util.ExtraUtils;
import com.zalrelor.uac.android.common.util.InputValidator;
import com.zalrelor.uac.android.common.util.StringUtils;
import com.zalrelor.uac.android.common.util.UacLog;
import com.zalrelor.uac.android.common.util.ViewUtils;
import com.zalrelor.uac.android.common.wsapi.BasicWsApi;

/**
 * 实名认证对话框。
 */
public class RnaDialogActivity extends BaseDialogActivity implements View.OnClickListener {

    private LinearLayout dialogWrapper;

    /**
     * Name field with its wrapper and clear button; the identity trio below follows the same
     * pattern.
     */
    private EditText etRealName;
    private RelativeLayout layoutName;
    private Button btnClearName;

    private EditText etIdCard;
    private RelativeLayout layoutIdentity;
    private Button btnClearIdentity;

    /**
     * Starts disabled in initViews and is passed to setupInputField with the ID card field only,
     * never with the name field.
     */
    private Button btnConfirm;
    private Button btnCancel;

    private TextView tvError;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        setupDialog(savedInstanceState, "uac_rna_dialog", "", "");

        initViews();
        initListeners();

        // These extras are read here only for the log line; submitIdentity reads them again from
        // the intent when the user confirms.
        String uid = ExtraUtils.getStringExtra(getIntent(), "uid");
        String tkt = ExtraUtils.getStringExtra(getIntent(), "tkt");
        String inputAccount = ExtraUtils.getStringExtra(getIntent(), "inputaccount");
        String loginSource = ExtraUtils.getStringExtra(getIntent(), "loginsource");
        // the ticket is a credential, so only whether it is present is logged
        UacLog.debug("RnaDialogActivity", "[uid:" + uid + "]"
                + "[tkt:" + (TextUtils.isEmpty(tkt) ? "" : "***") + "]"
                + "[appId:" + appId + "]"
                + "[inputaccount:" + inputAccount + "]"
                + "[loginsource:" + loginSource + "]"
                + " on create done ...");
    }

    /**
     * Tags here must match the layout exactly, and onClick dispatches on the same strings. A
     * missing tag makes findViewWithTag return null, so a missing confirm button throws at
     * setEnabled.
     */
    private void initViews() {
        btnConfirm = (Button) rootView.findViewWithTag("uac_identity_ok_btn");
        btnCancel = (Button) rootView.findViewWithTag("uac_identity_cancel_btn");
        etIdCard = (EditText) rootView.findViewWithTag("uac_identity_card_et");
        etRealName = (EditText) rootView.findViewWithTag("uac_real_name_et");

        layoutIdentity = (RelativeLayout) rootView.findViewWithTag("uac_rna_layout_input_identity");
        btnClearIdentity = (Button) rootView.findViewWithTag("uac_rna_clear_input_identity");

        layoutName = (RelativeLayout) rootView.findViewWithTag("uac_rna_layout_input_name");
        btnClearName = (Button) rootView.findViewWithTag("uac_rna_clear_input_name");

        tvError = (TextView) rootView.findViewWithTag("uac_identity_error_tv");

        dialogWrapper = (LinearLayout) rootView.findViewWithTag("uac_dialog_wraper");
        ViewUtils.setBackground(dialogWrapper, resourceLoader.getDrawable("uac_rna_background", true));

        btnConfirm.setEnabled(false);
    }

    private void initListeners() {

        // Both input fields get the same hint colour; each clear button is wired to this
        // activity's onClick.
        setupInputField(etRealName, UacStrings.get("uac_real_name_hint"), "#d0d0d0", btnClearName);
        setClickListener(btnClearName, this);

        setupInputField(etIdCard, UacStrings.get("uac_identity_card_hint"), "#d0d0d0", btnClearIdentity, btnConfirm);
        setClickListener(btnClearIdentity, this);

        setButtonStyle(btnConfirm, UacStrings.get("uac_identity_confirm"), "#ffffff", this);
        setPlainButtonStyle(btnCancel, UacStrings.get("uac_identity_cancel"), "#808080", this);
    }

    @Override
    public void onClick(View v) {
        // Clears the error on every click, so a stale message never outlives the next action.
        setErrorText(tvError, "");
        // An untagged view yields the string "null", which matches no branch, so its click only
        // clears the error.
        String tag = String.valueOf(v.getTag());
        if(StringUtils.isEqual(tag, "uac_identity_cancel_btn")) {
            // The extra defaults to 1: with no "idcard" extra, cancel returns appId, code and
            // authCode just like a success; with idcard=0 it finishes without a result bundle.
            if(ExtraUtils.getIntExtra(getIntent(), "idcard", 1) == 1) {
                Bundle result = new Bundle();
                ExtraUtils.putString(result, "appId", appId);
                ExtraUtils.putString(result, "code", ExtraUtils.getStringExtra(getIntent(), "code"));
                ExtraUtils.putString(result, "authCode", ExtraUtils.getStringExtra(getIntent(), "authCode"));
                finishWithResult(result);
            } else {
                finish();
            }
        } else if(TextUtils.equals(tag, "uac_rna_clear_input_name")) {
            etRealName.setText("");
        } else if(TextUtils.equals(tag, "uac_rna_clear_input_identity")) {
            etIdCard.setText("");
        } else if(StringUtils.isEqual(tag, "uac_identity_ok_btn")) {
            submitIdentity();
        }
    }

    @Override
    public void onBackPressed() {
        // 禁止返回键
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // Returning true consumes the back key so super never sees it; every other key falls
        // through to super.
        switch (paramInt) {
        case KeyEvent.KEYCODE_BACK:
            // 禁止返回键
            return true;
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    private void submitIdentity() {
        String realName = etRealName.getText().toString();
        String idCard = etIdCard.getText().toString();
        // The name is checked before the ID card, so when both are bad only the name error is
        // shown and nothing is sent.
        if(!InputValidator.isValidName(realName)) {
            setErrorText(tvError, 1069);
            return;
        }

        if(!InputValidator.isValidIdCard(idCard)) {
            setErrorText(tvError, 1068);
            return;
        }

        // Loading starts only after both checks pass; the callback turns it off on success and on
        // failure.
        setLoading(true);
        String uid = ExtraUtils.getStringExtra(getIntent(), "uid");
        String tkt = ExtraUtils.getStringExtra(getIntent(), "tkt");
        String inputAccount = ExtraUtils.getStringExtra(getIntent(), "inputaccount");
        String loginSource = ExtraUtils.getStringExtra(getIntent(), "loginsource");
        String deviceId = DeviceInfo.getDeviceId(this);
        // the ticket is a credential, so only whether it is present is logged
        UacLog.warn("RnaDialogActivity", "[uid:" + uid + "]"
                + "[tkt:" + (TextUtils.isEmpty(tkt) ? "" : "***") + "]"
                + "[appId:" + appId + "]"
                + "[inputaccount:" + inputAccount + "]"
                + "[loginsource:" + loginSource + "]"
                + " on create done ...");
        // The callback sees 0 as success; any other value goes to setErrorText as the error code,
        // and the dialog stays open for another try.
        getWsApi().bindIdCard(uid, tkt, deviceId, idCard, realName, new BasicWsApi.ResultCallback() {
            @Override
            public void onResult(int result) {
                RnaDialogActivity.this.setLoading(false);
                if(result == 0) {
                    // Builds the same result bundle as the cancel path, so the caller cannot tell
                    // a successful bind from a cancel by its keys.
                    Bundle data = new Bundle();
                    ExtraUtils.putString(data, "appId", RnaDialogActivity.this.appId);
                    ExtraUtils.putString(data, "code", ExtraUtils.getStringExtra(RnaDialogActivity.this.getIntent(), "code"));
                    ExtraUtils.putString(data, "authCode", ExtraUtils.getStringExtra(RnaDialogActivity.this.getIntent(), "authCode"));
                    RnaDialogActivity.this.finishWithResult(data);
                } else {
                    RnaDialogActivity.this.setErrorText(RnaDialogActivity.this.tvError, result);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        InputMethodManager inputManager;

        try {
            // When a view has focus, a touch hides the soft keyboard and returns
            // hideSoftInputFromWindow's result without calling super; with no focus, or after a
            // caught exception, the touch goes to super.
            if (getCurrentFocus() != null) {
                inputManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                return inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onTouchEvent(arg0);
    }
}
