/*
 * Shows a share-sync panel with two toggle image buttons, one for account type 2 and one for type
 * 3, colored for day or night mode. On creation it preselects each button whose bound token is
 * still valid and, when a share record exists, is listed in it; expired bindings are named
 * together in one toast. The selected state of each button is the only record of the user's
 * choice, and getSelectedSnsTypes reads it back. Tapping a button with no usable token starts
 * binding: type 2 goes through an AnonymousLoginHelper and then a BindAccountTask, type 3 through
 * BindAccountActivity, and either path ends in selectSns.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BindAccountActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.AnonymousLoginHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.task.BindAccountTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * 分享的时候，微博授权视图
 */

public class ShareSyncFragment extends BaseFragment {

    /**
     * The selected state of these two views is what getSelectedSnsTypes reports, so anything that
     * toggles them changes what the caller receives.
     */
    private ImageView sinaBtn;
    private ImageView doubanBtn;
    /**
     * Created on the first type-2 tap that needs authorization and reused after that;
     * onActivityResult forwards its request code to it.
     */
    private AnonymousLoginHelper snsAuthorizer;
    /**
     * Kept so that starting a new bind cancels one still running.
     */
    private BindAccountTask bindTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sync_share, container, false);
        View leftLine = v.findViewById(R.id.leftLine);
        View rightLine = v.findViewById(R.id.rightLine);
        TextView desc = (TextView)v.findViewById(R.id.desc);
        sinaBtn = (ImageView)v.findViewById(R.id.sinaBtn);
        TextView sinaname = (TextView)v.findViewById(R.id.sinaText);
        doubanBtn = (ImageView)v.findViewById(R.id.doubanBtn);
        TextView doubanname = (TextView)v.findViewById(R.id.doubanText);

        ThemeResourceManager manager = ThemeResourceManager.getInstance();
        boolean nightMode = manager.isNightMode();
        // Dividers get a translucent white at night and a translucent black by day; the text
        // colors go through getNightColor only in night mode.
        int darkMinor = nightMode ? 0x0DFFFFFF : 0x19000000,
                titleTextColor = !nightMode ? 0xFF666666 : manager.getNightColor(0xFF666666);
        int nameTextColor = !nightMode ? 0xFF999999 : manager.getNightColor(0xFF999999);
        leftLine.setBackgroundColor(darkMinor);
        rightLine.setBackgroundColor(darkMinor);
        desc.setTextColor(titleTextColor);
        sinaBtn.setImageDrawable(SelectorDrawables.createSelector(0, nightMode ?
                R.drawable.logo_nact_sina_night : R.drawable.logo_nact_sina, 0, nightMode ?
                R.drawable.logo_nact_sina_night_dis : R.drawable.logo_nact_sina_dis));
        sinaname.setTextColor(nameTextColor);
        doubanBtn.setImageDrawable(SelectorDrawables.createSelector(0, nightMode ?
                R.drawable.logo_nact_douban_night : R.drawable.logo_nact_douban, 0, nightMode ?
                R.drawable.logo_nact_douban_night_dis : R.drawable.logo_nact_douban_dis));
        doubanname.setTextColor(nameTextColor);
        // 2: Sina Weibo, 3: Douban
        sinaBtn.setOnClickListener(new SnsClickListener(2));
        doubanBtn.setOnClickListener(new SnsClickListener(3));

        StringBuilder promptBuffer = new StringBuilder();
        // A null record means every valid type-2 or type-3 binding is preselected; otherwise only
        // the types in the set are.
        HashSet<Integer> recorded = AccountBindingHelper.getShareRecord();
        for (Map.Entry<Integer, OAuthToken> token : AccountBindingHelper.getBindingMap().entrySet()) {
            int sns = token.getKey();
            if (sns == 2 || sns == 3) {
                // 新浪与豆瓣都是会过期的
                long tokenExpireTime = token.getValue().getExpireTime();
                // Type 2 counts as expired when its time is past or not positive, type 3 only when
                // its time is zero or less; a type-3 token whose time is long past still counts as
                // valid here.
                if (((sns == 2 && tokenExpireTime < System.currentTimeMillis())
                        || tokenExpireTime <= 0)) {
                    // Names are joined with "、", so if both types expired the toast reads prefix,
                    // name 2, "、", name 3, suffix.
                    if (promptBuffer.length() != 0) {
                        promptBuffer.append("、");
                    }
                    switch (sns) {
                        case 2:
                            promptBuffer.append(getString(R.string.sinaWeibo));
                            break;
                        case 3:
                            promptBuffer.append(getString(R.string.douban));
                            break;
                        default:
                            break;
                    }
                } else if (recorded == null || recorded.contains(sns)) {
                    // Reached only for tokens that passed the expiry test above.
                    selectSns(sns);
                }
            }
        }
        if (promptBuffer.length() > 0) {
            String prompt = getString(R.string.snsExpiredPromptPrefix) + promptBuffer.toString()
                    + getString(R.string.snsExpiredPromptSuffix);
            PlaybackDialogs.showToastMessage(prompt);
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // snsAuthorizer is only set after a Sina tap, so a result that arrives after the fragment
        // was recreated is dropped.
        if (requestCode == AnonymousLoginHelper.REQUEST_CODE) {
            if (snsAuthorizer != null) {
                snsAuthorizer.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 10011 && resultCode == Activity.RESULT_OK) {
            // The default of -1 matches no case in selectSns, so a result without account_type
            // selects nothing.
            int accountType = data.getIntExtra("account_type", -1);
            selectSns(accountType);
        }
    }

    /**
     * The list always comes in the order 2 then 3; the null checks make a call before onCreateView
     * return an empty list.
     */
    public ArrayList<Integer> getSelectedSnsTypes() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (sinaBtn != null && sinaBtn.isSelected()) {
            result.add(2);
        }
        if (doubanBtn != null && doubanBtn.isSelected()) {
            result.add(3);
        }
        return result;
    }

    /**
     * Only ever selects, never deselects; the views must already exist, and unknown types are
     * ignored.
     */
    private void selectSns(int type) {
        switch (type) {
            case 2:
                sinaBtn.setSelected(true);
                break;
            case 3:
                doubanBtn.setSelected(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
    }

    class SnsClickListener implements View.OnClickListener {

        private int type;

        public SnsClickListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(final View v) {
            // Tapping a selected button only deselects it; no binding is removed.
            if (v.isSelected()) {
                v.setSelected(false);
            } else {
                OAuthToken token = AccountBindingHelper.getToken(type);
                long expireTime;
                // The validity test is the reverse of the expiry test in onCreateView, and it also
                // requires a token to exist.
                if (token != null && (expireTime = token.getExpireTime()) > 0 &&
                        (expireTime >= System.currentTimeMillis() || type != 2)) {
                    v.setSelected(true);
                } else {
                    if (type == 2) {
                        final Activity activity = getActivity();
                        // The helper is built once, and its bind-request listener keeps this
                        // listener's type, which is always 2 on this branch.
                        if (snsAuthorizer == null) {
                            snsAuthorizer = new AnonymousLoginHelper(activity, new AnonymousLoginHelper.AuthBindRequestListener() {
                                @Override
                                public void onBindRequest() {
                                    BindAccountActivity.startForResult(ShareSyncFragment.this, type);
                                }
                            });
                        }
                        snsAuthorizer.authorize(new AnonymousLoginHelper.AuthResultListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onComplete(Bundle bundle) {
                                // Cancels the previous bind so that only the latest authorization
                                // can select the button.
                                if (bindTask != null) {
                                    bindTask.cancel(true);
                                }
                                // The account type is fixed at 2 because only the type-2 branch
                                // reaches this code; onBound selects the button once binding
                                // succeeds.
                                bindTask = new BindAccountTask(activity, 2,
                                        new BindAccountTask.BindCallback() {
                                            @Override
                                            public void onBound() {
                                                selectSns(type);
                                            }
                                        });
                                // The auth bundle goes to the task as one JSON string parameter.
                                bindTask.doExecute(new String[]{AccountBindingHelper.bundleToJsonString(bundle)});
                            }

                            @Override
                            public void onError(String s) {
                                // On error or cancel the button stays unselected.
                                PlaybackDialogs.showToastResId(R.string.authFail);
                            }
                        });
                    } else {
                        // Type 3 always binds through the activity; its result comes back through
                        // onActivityResult.
                        BindAccountActivity.startForResult(ShareSyncFragment.this, type);
                    }
                }
            }
        }
    }

}
