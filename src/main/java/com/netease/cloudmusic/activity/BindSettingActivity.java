/*
 * Shows an account-and-binding settings screen with three parts: a header for the account the user
 * is logged in with, a list of the other login account types, and a second list holding only the
 * type-3 account. Each row is an AccountItem drawn by an AccountAdapter, and tapping a row's state
 * button starts authorization, a bind screen or an unbind for that type. Authorization results
 * come back through the QQ listener, a local broadcast carrying a WeChat auth code, the Weibo
 * helper or onActivityResult, and most of these end in a BindAccountTask. After a bind or unbind,
 * refreshAccountState rereads the stored binding from AccountBindingHelper and redraws only the
 * matching row.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.BindAccountTask;
import com.netease.cloudmusic.fragment.ExternalLoginFragment;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.xjy.android.nova.widget.NovaRecyclerView;

public class BindSettingActivity extends BaseActivity {
    /**
     * Created in onCreate and registered for the WX_LOGIN local broadcast; onDestroy unregisters
     * it.
     */
    private BroadcastReceiver loginReceiver;
    /**
     * The same listener is passed to the Tencent login call and to onActivityResult, so a
     * forwarded QQ result reaches the handler that starts the type-5 bind.
     */
    private com.tencent.tauth.IUiListener qqAuthListener;
    /**
     * Stays null until the type-2 row is tapped; onActivityResult forwards its request code only
     * while this is set.
     */
    private com.netease.cloudmusic.module.binding.AnonymousLoginHelper weiboAuthHelper;
    /**
     * Shared by the QQ, WeChat and Weibo flows: each new bind cancels the task held here before
     * replacing it, so at most one bind tracked here is running.
     */
    private BindAccountTask bindTask;
    /**
     * Same rule for unbinding: a new confirmation cancels the previous unbind task before starting
     * another.
     */
    private UnbindTask unbindTask;
    private Resources resources;
    private com.netease.cloudmusic.theme.core.ThemeResourceManager themeManager;
    /**
     * isNightMode and the two text colours are set in onCreate before either adapter is built,
     * because the adapter constructor and createHolder read them.
     */
    private boolean isNightMode;
    private int primaryTextColor;
    private int secondaryTextColor;
    private AccountAdapter loginAdapter;
    private AccountAdapter shareAdapter;
    /**
     * 50dp converted to pixels; bindHolder passes it to setDivider, so it must be set before
     * setItems triggers any binding.
     */
    private int iconSize;

    /**
     * One instance backs each list. It reads the outer activity's theme fields at construction and
     * at holder creation, so it is only valid once onCreate has filled them.
     */
    class AccountAdapter extends org.xjy.android.nova.widget.NovaRecyclerView.NovaAdapter {
        private int itemPadding;
        private int stateColor;

        public AccountAdapter() {
            super();
            this.itemPadding = NeteaseMusicUtils.dpToPx(10.0f);
            // In night mode the colour goes through the theme manager's night mapping; otherwise a
            // fixed value is used. It only feeds the row dividers in bindHolder.
            this.stateColor = BindSettingActivity.this.isNightMode ? BindSettingActivity.this.themeManager.getNightColor(234881023) : 419430400;
        }

        /**
         * Applies the styling that does not depend on the row: night tint on the icon, text
         * colours, and a pressed/normal selector as the state button's background.
         */
        public BindSettingActivity.AccountViewHolder createHolder(ViewGroup viewgroup, int viewType) {
            BindSettingActivity.AccountViewHolder accountviewholder = new BindSettingActivity.AccountViewHolder(LayoutInflater.from(BindSettingActivity.this).inflate(R.layout.bind_item, viewgroup, false));
            if (BindSettingActivity.this.isNightMode) {
                accountviewholder.iconView.setColorFilter(1291845632, android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
            accountviewholder.typeView.setTextColor(BindSettingActivity.this.primaryTextColor);
            accountviewholder.nicknameView.setTextColor(BindSettingActivity.this.secondaryTextColor);
            accountviewholder.stateView.setTextColor(BindSettingActivity.this.primaryTextColor);
            accountviewholder.stateView.setBackgroundDrawable(
                    com.netease.cloudmusic.utils.SelectorDrawables.createSelector(
                            BindSettingActivity.this.isNightMode ? R.drawable.btn_white_normal_night_prs : R.drawable.btn_white_normal_prs, 0,
                            0, BindSettingActivity.this.isNightMode ? R.drawable.btn_white_normal_night : R.drawable.btn_white_normal));
            accountviewholder.stateView.setPadding(itemPadding, 0, itemPadding, 0);
            return accountviewholder;
        }

        public void bindHolder(final AccountViewHolder accountviewholder, int position) {
            // Every row except the last gets a divider. With four rows, positions 0 to 2 get one
            // and position 3 gets the all-zero settings.
            if (position < getNormalItemCount() - 1) {
                accountviewholder.setDivider(1, stateColor, iconSize, 0, false);
            } else {
                accountviewholder.setDivider(0, 0, 0, 0, false);
            }
            final AccountItem item = (AccountItem) getItem(position);
            accountviewholder.iconView.setImageDrawable(BindSettingActivity.this.getAccountIcon(item.type));
            // The icon's selected state follows the bound flag, so the selector from
            // getAccountIcon switches image when the binding changes.
            accountviewholder.iconView.setSelected(item.bound);
            accountviewholder.typeView.setText(item.nameRes);
            // A null or empty account hides the nickname; the other branch has to make it visible
            // again because holders are recycled between rows.
            if (TextUtils.isEmpty(item.account)) {
                accountviewholder.nicknameView.setVisibility(8);
            } else {
                String nickname = item.account;
                // Type 1 keeps the first three and the characters from index 7 on, e.g.
                // "13812345678" becomes "138****5678"; the text needs at least seven characters
                // for substring to succeed.
                if (item.type == 1) {
                    // mask the middle digits of the phone number
                    nickname = (new StringBuilder()).append(nickname.substring(0, 3)).append("****").append(nickname.substring(7)).toString();
                }
                accountviewholder.nicknameView.setText(nickname);
                accountviewholder.nicknameView.setVisibility(0);
            }
            Drawable drawable;
            // Bound rows show a check icon and the bound label; unbound rows show an add icon,
            // tinted in night mode.
            if (item.bound) {
                accountviewholder.stateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_check, 0, 0, 0);
                accountviewholder.stateView.setText(R.string.bound);
            } else {
                drawable = resources.getDrawable(R.drawable.btn_icn_add);
                if (isNightMode) {
                    // mutate() gives this drawable its own state, so the colour filter does not
                    // spread to other users of the same resource.
                    drawable.mutate().setColorFilter(-7328981, android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
                accountviewholder.stateView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                accountviewholder.stateView.setText(R.string.bind);
            }
            // The listener captures this row's item, so it always acts on the item's current bound
            // value when tapped, not the value at bind time.
            accountviewholder.stateView.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view) {
                    // Tapping a bound row: type 1 opens the cellphone screen instead of unbinding;
                    // every other type asks for confirmation before starting UnbindTask.
                    if (item.bound) {
                        if (item.type == 1) {
                            BindCellphoneActivity.launch(BindSettingActivity.this, 1);
                            return;
                        }
                        com.netease.cloudmusic.ui.dialog.DialogHelper.showMessageDialog(BindSettingActivity.this, Integer.valueOf(R.string.unbindPrompt), Integer.valueOf(R.string.unbind), new android.view.View.OnClickListener() {

                            public void onClick(View view1) {
                                if (unbindTask != null) {
                                    unbindTask.cancel(true);
                                }
                                unbindTask = new UnbindTask(BindSettingActivity.this, item.type,
                                        new BindResultCallback() {

                                            public void onBound() {
                                                // Rereads the stored binding and redraws the row
                                                // once the unbind succeeds.
                                                refreshAccountState(item.type);
                                            }
                                        });
                                unbindTask.executeTask(new Void[0]);
                            }
                        });
                        return;
                    }
                    // Tapping an unbound row dispatches on type; a type with no branch here does
                    // nothing.
                    if (item.type == 1) {
                        LogWriter.logEvent("f11121");
                        BindCellphoneActivity.launch(BindSettingActivity.this, 1);
                    } else if (item.type == 10) {
                        LogWriter.logEvent("f11128");
                        com.tencent.mm.sdk.openapi.IWXAPI wxapi =
                                com.tencent.mm.sdk.openapi.WXAPIFactory.createWXAPI(BindSettingActivity.this,
                                        "YOUR_WECHAT_APP_ID", true);
                        // Without WeChat installed only a toast appears. Otherwise an auth request
                        // is sent; the type-10 bind is started later by loginReceiver when a
                        // broadcast with an auth code arrives.
                        if (!wxapi.isWXAppInstalled()) {
                            com.netease.cloudmusic.PlaybackDialogs.showToastRes(BindSettingActivity.this,
                                    R.string.installWeiXin);
                        } else {
                            com.tencent.mm.sdk.modelmsg.SendAuth.Req req =
                                    new com.tencent.mm.sdk.modelmsg.SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "";
                            wxapi.sendReq(req);
                        }
                    } else if (item.type == 5) {
                        LogWriter.logEvent("f11127");
                        // On the google channel with a failed signature check only a toast
                        // appears; otherwise Tencent login runs and reports to qqAuthListener.
                        if (NeteaseMusicUtils.isChannel("google") &&
                                !ExternalLoginFragment.isQqSignatureValid()) {
                            com.netease.cloudmusic.PlaybackDialogs.showToastResId(R.string.qqNotInstalled);
                        } else {
                            com.tencent.tauth.Tencent tencent = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID",
                                    BindSettingActivity.this);
                            tencent.login(BindSettingActivity.this, "all", qqAuthListener);
                        }
                    } else if (item.type == 2) {
                        LogWriter.logEvent("f11122");
                        // A new helper replaces any earlier one on each tap. If it asks for a
                        // separate bind, BindAccountActivity is opened for type 2.
                        weiboAuthHelper = new com.netease.cloudmusic.module.binding.AnonymousLoginHelper(BindSettingActivity.this, new com.netease.cloudmusic.module.binding.AnonymousLoginHelper.AuthBindRequestListener() {

                            public void onRequestBind() {
                                BindAccountActivity.launch(BindSettingActivity.this, item.type);
                            }
                        });
                        weiboAuthHelper.authorize(new com.netease.cloudmusic.module.binding.AnonymousLoginHelper.AuthResultListener() {

                            public void onCancel() {
                            }

                            public void onFailure(String paramString2) {
                                com.netease.cloudmusic.PlaybackDialogs.showToastRes(BindSettingActivity.this,
                                        R.string.authFail);
                            }

                            // Converts the returned bundle to a JSON string and starts a type-2
                            // bind; when it finishes, the row is refreshed and the success dialog
                            // offers sharing.
                            public void onSuccess(Bundle bundle) {
                                if (bindTask != null) {
                                    bindTask.cancel(true);
                                }
                                bindTask = new BindAccountTask(BindSettingActivity.this, 2, new BindAccountTask.BindCallback() {

                                    public void onBound() {
                                        refreshAccountState(item.type);
                                        showBindSuccessDialog();
                                    }
                                });
                                bindTask.setSilent(true);
                                bindTask.executeTask(new String[]{com.netease.cloudmusic.module.binding.
                                        AccountBindingHelper.bundleToJsonString(bundle)});
                            }

                        });
                    } else if (item.type == 0) {
                        LogWriter.logEvent("f11126");
                        // Type 0 opens the password binding screen; its result arrives in
                        // onActivityResult.
                        BindPassActivity.start(BindSettingActivity.this);
                    } else if (item.type == 3) {
                        LogWriter.logEvent("f11125");
                        // Type 3 binding is done in BindAccountActivity; its result arrives in
                        // onActivityResult with the type in an extra.
                        BindAccountActivity.launch(BindSettingActivity.this, item.type);
                    }

                }
            });

        }

        /**
         * NovaAdapter's hooks call createHolder and bindHolder, keeping the row logic in two
         * methods.
         */
        @Override
        public BindSettingActivity.AccountViewHolder onCreateNormalViewHolder(ViewGroup viewgroup, int viewType) {
            return createHolder(viewgroup, viewType);
        }

        @Override
        public void onBindNormalViewHolder(org.xjy.android.nova.widget.NovaRecyclerView.NovaViewHolder holder, int position) {
            bindHolder((BindSettingActivity.AccountViewHolder) holder, position);
        }

    }

    /**
     * Caches the four views of a bind_item row so bindHolder does not look them up each time.
     */
    class AccountViewHolder extends org.xjy.android.nova.widget.NovaRecyclerView.NovaViewHolder {
        ImageView iconView;
        TextView nicknameView;
        TextView stateView;
        TextView typeView;

        public AccountViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.image);
            typeView = (TextView) view.findViewById(R.id.type);
            nicknameView = (TextView) view.findViewById(R.id.nickname);
            stateView = (TextView) view.findViewById(R.id.state);
        }
    }


    /**
     * Mutable row model: refreshItem updates bound and account in place, and the adapter is told
     * to redraw that position.
     */
    class AccountItem {

        int type;

        int nameRes;

        boolean bound;

        String account;

        public AccountItem(int accountType, int nameResId, boolean isBound, String accountText) {
            super();
            type = accountType;
            nameRes = nameResId;
            bound = isBound;
            account = accountText;
        }

        /**
         * Equality uses only type, so two items of the same type with different bound or account
         * values are equal; hashCode returns type to match.
         */
        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj == null || getClass() != obj.getClass())
                    return false;
                else if (type != ((AccountItem) obj).type)
                    return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return type;
        }
    }


    /**
     * Called by UnbindTask after a successful unbind, despite the method name, and by the row
     * handler to refresh its state.
     */
    public static interface BindResultCallback {

        public abstract void onBound();
    }


    /**
     * Runs the unbind request for one account type off the main thread and reports the outcome on
     * the result side.
     */
    public static class UnbindTask extends NeteaseAsyncTask {

        private int accountType;
        private BindResultCallback callback;

        /**
         * Looks up the stored binding for the type and asks the API client to unbind that uid; the
         * API's boolean becomes the task result.
         */
        protected Boolean doUnbind(Void[] avoid) {
            com.netease.cloudmusic.module.binding.OAuthToken oauthtoken =
                    com.netease.cloudmusic.module.binding.AccountBindingHelper.getBinding(accountType);
            return Boolean.valueOf(com.netease.cloudmusic.data.api.ApiClient.getInstance().unbindAccount(
                    oauthtoken.getUid(), accountType));
        }

        protected void onUnbindResult(final Boolean result) {
            if (result.booleanValue()) {
                // Unbinding type 1 also submits a background job that refreshes the data-package
                // status when on a carrier network or when a package is active or pending; any
                // throwable is printed and swallowed so it cannot change the outcome.
                if (accountType == 1) {
                    NeteaseAsyncTask.submit(new Runnable() {
                        public void run() {
                            try {
                                if (com.netease.cloudmusic.module.datapackage.DataPackageManager.isCarrierNetwork()
                                        || com.netease.cloudmusic.module.datapackage.DataPackageManager.isActiveOrPending()) {
                                    com.netease.cloudmusic.module.datapackage.DataPackageManager.fetchStatus();
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                }
                // The callback runs before the success toast, so the row already shows its unbound
                // state.
                callback.onBound();
                com.netease.cloudmusic.PlaybackDialogs.showToastResId(R.string.unbindSuccess);
            } else {
                com.netease.cloudmusic.PlaybackDialogs.showToastResId(R.string.unbindFailed);
            }
        }

        public UnbindTask(Context context, int type, BindResultCallback resultCallback) {
            super(context, "");
            accountType = type;
            callback = resultCallback;
        }



        /**
         * NeteaseAsyncTask's generic hooks delegate to the typed doUnbind and onUnbindResult.
         */
        @Override
        protected void onResult(Object result) {
            onUnbindResult((Boolean) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return doUnbind((Void[]) params);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_setting);
        setTitle(R.string.accountAndBindSetting);

        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.login);
        TextView loginTitleView = (TextView) findViewById(R.id.loginTitle);
        ImageView iconView = (ImageView) findViewById(R.id.image);
        TextView typeView = (TextView) findViewById(R.id.type);
        TextView nicknameView = (TextView) findViewById(R.id.nickname);
        TextView stateView = (TextView) findViewById(R.id.state);
        LinearLayout otherLoginLayout = (LinearLayout) findViewById(R.id.otherLogin);
        TextView otherLoginTitleView = (TextView) findViewById(R.id.otherLoginTitle);
        NovaRecyclerView loginRecyclerView = (NovaRecyclerView) findViewById(R.id.loginList);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.share);
        TextView shareTitleView = (TextView) findViewById(R.id.shareTitle);
        NovaRecyclerView shareRecyclerView = (NovaRecyclerView) findViewById(R.id.shareList);
        // Theme data is read first because every colour below and both adapters depend on it.
        themeManager = com.netease.cloudmusic.theme.core.ThemeResourceManager.getInstance();
        resources = getResources();
        isNightMode = themeManager.isNightTheme();
        // Each colour uses the theme's night mapping in night mode and the plain value otherwise.
        int backgroundColor = isNightMode ? themeManager.getNightColor(-1) : -1;
        int titleColor = isNightMode ? themeManager.getNightColor(-10066330) : -10066330;
        primaryTextColor = isNightMode ? themeManager.getNightColor(-13421773) : -13421773;
        secondaryTextColor = isNightMode ? themeManager.getNightColor(-6710887) : -6710887;
        loginLayout.setBackgroundColor(backgroundColor);
        loginTitleView.setTextColor(titleColor);
        typeView.setTextColor(primaryTextColor);
        nicknameView.setTextColor(secondaryTextColor);
        otherLoginLayout.setBackgroundColor(backgroundColor);
        otherLoginTitleView.setTextColor(titleColor);
        shareLayout.setBackgroundColor(backgroundColor);
        shareTitleView.setTextColor(titleColor);

        // The current login type picks the header's icon and text and is the one type left out of
        // the login list.
        int accountType = SessionManager.getInstance().getAccount().getType();
        HashMap<Integer, com.netease.cloudmusic.module.binding.OAuthToken> tokenMap =
                com.netease.cloudmusic.module.binding.AccountBindingHelper.getBindingMap();
        iconView.setImageDrawable(getAccountIcon(accountType));
        iconView.setSelected(true);
        if (isNightMode) {
            iconView.setColorFilter(1291845632, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        Pair<Integer, String> typeInfo = getAccountDisplay(accountType,
                tokenMap.get(accountType));
        typeView.setText(typeInfo.first.intValue());
        if (TextUtils.isEmpty(typeInfo.second)) {
            nicknameView.setVisibility(8);
        } else {
            nicknameView.setText(typeInfo.second);
        }
        // For a type-1 login, the whole header row becomes clickable and opens the cellphone
        // screen, with a tinted arrow and a logged label; for other types the state view is
        // hidden.
        if (accountType == 1) {
            View container = findViewById(R.id.loginContent);
            container.setBackgroundResource(isNightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
            stateView.setBackgroundDrawable(null);
            stateView.setPadding(0, 0, 0, 0);
            Drawable drawable = resources.getDrawable(R.drawable.list_icn_arr);
            com.netease.cloudmusic.theme.core.ThemeUtils.tintDrawable(drawable, secondaryTextColor);
            stateView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            stateView.setText(R.string.logged);
            stateView.setTextColor(secondaryTextColor);
            container.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view) {
                    BindCellphoneActivity.launch(BindSettingActivity.this, 1);
                }

            });
        } else {
            stateView.setVisibility(8);
        }

        // Rows are added in a fixed order 1, 10, 5, 2, 0, skipping the current login type. Logged
        // in with QQ (5), the list is 1, 10, 2, 0; if the current type is none of these five, all
        // five rows are added and the list grows past its initial capacity of four.
        ArrayList<AccountItem> loginAccounts = new ArrayList<AccountItem>(4);
        OAuthToken token;
        if (accountType != 1) {
            token = tokenMap.get(1);
            loginAccounts.add(new AccountItem(1, R.string.cellphoneNumber, token != null,
                    token == null ? null : token.getDisplayName()));
        }
        if (accountType != 10) {
            token = tokenMap.get(10);
            loginAccounts.add(new AccountItem(10, R.string.weixin, token != null,
                    token == null ? null : token.getDisplayName()));
        }
        if (accountType != 5) {
            token = tokenMap.get(5);
            loginAccounts.add(new AccountItem(5, R.string.qq, token != null,
                    token == null ? null : token.getDisplayName()));
        }
        if (accountType != 2) {
            token = tokenMap.get(2);
            loginAccounts.add(new AccountItem(2, R.string.sinaWeibo, token != null,
                    token == null ? null : token.getDisplayName()));
        }
        if (accountType != 0) {
            token = tokenMap.get(0);
            loginAccounts.add(new AccountItem(0, R.string.neteaseMailAccount, token != null,
                    token == null ? null : token.getDisplayName()));
        }
        // Auto-measure lets the list size itself inside the page layout.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        loginRecyclerView.setLayoutManager(layoutManager);
        loginRecyclerView.addItemDecoration(new org.xjy.android.nova.widget.NovaRecyclerView.NovaItemDecoration());
        // Set before the adapters receive items, since bindHolder reads it.
        iconSize = NeteaseMusicUtils.dpToPx(50.0f);
        loginAdapter = new AccountAdapter();
        loginRecyclerView.setAdapter(loginAdapter);
        loginAdapter.setItems(loginAccounts);

        // The second list always holds exactly one row, type 3, whatever the login type.
        ArrayList<AccountItem> otherAccounts = new ArrayList<AccountItem>(1);
        token = tokenMap.get(3);
        otherAccounts.add(new AccountItem(3, R.string.douban, token != null,
                token == null ? null : token.getDisplayName()));
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        shareRecyclerView.setLayoutManager(layoutManager);
        shareRecyclerView.addItemDecoration(new org.xjy.android.nova.widget.NovaRecyclerView.NovaItemDecoration());
        shareAdapter = new AccountAdapter();
        shareRecyclerView.setAdapter(shareAdapter);
        shareAdapter.setItems(otherAccounts);
        loginReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                // The auth code from the broadcast is passed unchanged to a type-10 bind, which
                // cancels any bind already running.
                String authCode = intent.getStringExtra("auth_code");
                if (bindTask != null) {
                    bindTask.cancel(true);
                }
                bindTask = new BindAccountTask(BindSettingActivity.this, 10, new BindAccountTask.BindCallback() {

                    public void onBound() {
                        refreshAccountState(10);
                    }
                });
                bindTask.executeTask(new String[]{authCode});
            }

        };
        qqAuthListener = new com.tencent.tauth.IUiListener() {

            @Override
            public void onComplete(Object response) {
                JSONObject jsonobject = (JSONObject) response;
                // An empty or missing response counts as failed authorization and no bind is
                // started.
                if (jsonobject == null || jsonobject.length() == 0) {
                    com.netease.cloudmusic.PlaybackDialogs.showToastRes(BindSettingActivity.this, R.string.authFail);
                    return;
                }
                // drop fields not needed for binding
                jsonobject.remove("ret");
                jsonobject.remove("pay_token");
                jsonobject.remove("pf");
                jsonobject.remove("pfkey");
                jsonobject.remove("msg");
                if (bindTask != null) {
                    bindTask.cancel(true);
                }
                bindTask = new BindAccountTask(BindSettingActivity.this, 5, new BindAccountTask.BindCallback() {

                    public void onBound() {
                        refreshAccountState(5);
                    }
                });
                // The rest of the response is sent as a JSON string to the type-5 bind.
                bindTask.executeTask(new String[]{jsonobject.toString()});
            }

            // A cancelled QQ login is ignored without a message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(com.tencent.tauth.UiError uierror) {
                com.netease.cloudmusic.PlaybackDialogs.showToastRes(BindSettingActivity.this, R.string.authFail);
            }
        };
        // Registered last, after bindTask handling is ready, and removed in onDestroy so the
        // receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
                new IntentFilter("com.netease.cloudmusic.action.WX_LOGIN"));
    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results with these request codes are acted on only for the matched resultCode, and each
        // refreshes the row of the type that was bound.
        if (requestCode == 10004 && resultCode == -1) {
            refreshAccountState(1);
        } else if (requestCode == 10011 && resultCode == -1) {
            // If the extra is missing, accountType is -1. No row has that type, so refreshAccountState does
            // nothing.
            int accountType = intent.getIntExtra("account_type", -1);
            refreshAccountState(accountType);
            // Type 2 binds finished in another screen show the same success dialog as the in-page
            // Weibo flow.
            if (accountType == 2) {
                showBindSuccessDialog();
            }
        } else if (requestCode == 10007 && resultCode == -1) {
            refreshAccountState(0);
        } else if (requestCode == 11101) {
            // Forwarded without checking resultCode; the Tencent SDK decides which qqAuthListener
            // callback runs.
            com.tencent.tauth.Tencent.onActivityResultData(requestCode, resultCode, intent, qqAuthListener);
        } else if (requestCode == com.netease.cloudmusic.module.binding.AnonymousLoginHelper.REQUEST_CODE && weiboAuthHelper != null) {
            weiboAuthHelper.handleActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Shown after a type-2 bind; if the checkbox is ticked when closed, an event is logged and
     * bound tokens are synced.
     */
    private void showBindSuccessDialog() {
        com.netease.cloudmusic.ui.dialog.DialogHelper.showCheckboxDialog(this, Integer.valueOf(R.string.bindSuccess), Integer.valueOf(R.string.shareToWeiboFriend), new com.netease.cloudmusic.ui.dialog.DialogHelper.CheckCallback() {

            public void onChecked(boolean checked) {
                if (checked) {
                    LogWriter.logEvent("f111221");
                    com.netease.cloudmusic.module.binding.
                            AccountBindingHelper.syncBoundTokens();
                }
            }

        }, R.string.iKnown, 0, true).show();
    }

    @Override
    protected void onTitleChanged(int titleRes) {
        // Title changes go to the toolbar, not the default window title.
        updateTitleBar(titleRes);
    }

    private void updateTitleBar(int titleRes) {
        // A null toolbar means the title change is ignored.
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }


    @Override
    protected boolean hasTitleBar() {
        return true;
    }

    /**
     * Builds a two-state selector for each known type; any other type returns null, leaving the
     * icon empty.
     */
    private StateListDrawable getAccountIcon(int type) {
        StateListDrawable statelistdrawable = null;
        switch (type) {
            default:
                break;
            case 0:
                statelistdrawable = SelectorDrawables.createSelector(0, R.drawable.logo_pro_logo_netease,
                        0, R.drawable.logo_pro_logo_netease_dis);
                break;
            case 1:
                statelistdrawable = SelectorDrawables.createSelector(0, R.drawable.logo_pro_logo_mobile, 0,
                        R.drawable.logo_pro_logo_mobile_dis);
                break;
            case 2:
                statelistdrawable = SelectorDrawables.createSelector(0, R.drawable.logo_pro_logo_sina, 0, R.drawable.logo_pro_logo_sina_dis);
                break;
            case 3:
                statelistdrawable = SelectorDrawables.createSelector(0, R.drawable.logo_pro_logo_douban, 0, R.drawable.logo_pro_logo_douban_dis);
                break;
            case 5:
                statelistdrawable = SelectorDrawables.createSelector(0, R.drawable.logo_pro_logo_qq, 0, R.drawable.logo_pro_logo_qq_dis);
                break;
            case 10:
                statelistdrawable = SelectorDrawables.createSelector(0, R.drawable.logo_pro_logo_weixin, 0, R.drawable.logo_pro_logo_weixin_dis);
                break;
        }
        return statelistdrawable;
    }

    /**
     * Returns the label resource and display text for the header. An unknown type gets the
     * unknown-account label, and a missing token gives null text.
     */
    private Pair<Integer, String> getAccountDisplay(int type, OAuthToken oauthtoken) {
        Pair pair;
        switch (type) {
            default:
                pair = new Pair<Integer, String>(R.string.unknownAccountType, oauthtoken != null ? oauthtoken.getDisplayName() : null);
                break;
            case 0:

                pair = new Pair<Integer, String>(R.string.neteaseMailAccount, oauthtoken != null ? oauthtoken.getDisplayName() : null);
                break;
            case 1:
                // Same masking as the list rows, e.g. "13812345678" to "138****5678"; with no
                // token the text stays null and the nickname is hidden.
                String maskedNumber = null;
                if (oauthtoken != null) {
                    String phoneNumber = oauthtoken.getDisplayName();
                    // mask the middle digits of the phone number
                    maskedNumber = (new StringBuilder()).append(phoneNumber.substring(0, 3)).append("****").append(phoneNumber.substring(7)).toString();
                }
                pair = new Pair<Integer, String>(R.string.cellphoneNumber, maskedNumber);
                break;
            case 5:
                pair = new Pair<Integer, String>(R.string.qq, oauthtoken != null ? oauthtoken.getDisplayName() : null);
                break;
            case 2:
                pair = new Pair<Integer, String>(R.string.sinaWeibo, oauthtoken != null ? oauthtoken.getDisplayName() : null);
                break;
            case 3:
                pair = new Pair<Integer, String>(R.string.douban, oauthtoken != null ? oauthtoken.getDisplayName() : null);
                break;
            case 10:
                pair = new Pair<Integer, String>(R.string.weixin, oauthtoken != null ? oauthtoken.getDisplayName() : null);
                break;
        }
        return pair;
    }

    /**
     * Only type 3 is looked up in the share list; every other type is looked up in the login list.
     * A type with no row, such as the current login type or -1, changes nothing.
     */
    private void refreshAccountState(int type) {
        if (type == 3) {
            List<AccountItem> shareItems = shareAdapter.getItems();
            int shareCount = shareItems.size();
            int position = 0;
            // Stops at the first row whose type matches; rows are unique by type, so at most one
            // row is redrawn.
            do {
                if (position >= shareCount) {
                    break;
                }
                AccountItem accountitem1 = shareItems.get(position);
                if (accountitem1.type == type) {
                    refreshItem(accountitem1);
                    shareAdapter.notifyItemChanged(position);
                    break;
                }
                position++;
            } while (true);
        } else {
            List<AccountItem> loginItems = loginAdapter.getItems();
            int loginCount = loginItems.size();
            for (int k = 0; k < loginCount; k++) {
                AccountItem accountitem = loginItems.get(k);
                if (accountitem.type == type) {
                    refreshItem(accountitem);
                    loginAdapter.notifyItemChanged(k);
                    break;
                }
            }
        }
    }

    /**
     * The binding store is the source of truth: a stored token sets bound and the display name;
     * otherwise both are cleared.
     */
    private void refreshItem(AccountItem accountitem) {
        OAuthToken oauthtoken = AccountBindingHelper.getBinding(accountitem.type);
        if (oauthtoken != null) {
            accountitem.bound = true;
            accountitem.account = oauthtoken.getDisplayName();
        } else {
            accountitem.bound = false;
            accountitem.account = null;
        }
    }

    /**
     * Entry point for other screens; the activity is started with an extra intent flag.
     */
    public static void start(Context context) {
        android.content.Intent intent = new Intent(context, BindSettingActivity.class);
        intent.addFlags(0x20000);
        context.startActivity(intent);
    }


}
