/*
 * Shows the third-party sign-in buttons (WeChat, QQ, Sina Weibo) and a button to the account login
 * screen, themed for day or night. It turns each provider's auth result into a
 * ThirdPartyLoginTask. WeChat results arrive as a local broadcast carrying "auth_code". QQ results
 * arrive through qqLoginListener, which onActivityResult feeds. Weibo results come from
 * AnonymousLoginHelper, which may ask for a web login instead. Only the newest task is kept,
 * because each new result cancels the one held in loginTask. The task calls
 * ApiClient.externalLogin in the background and then finishes login, opens a nickname or
 * cellphone-binding screen, or reports an error; all screens are swapped through the parent
 * fragment's FragmentManager.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.ToastHelper;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.AnonymousLoginHelper;
import com.netease.cloudmusic.module.binding.ExternalUserInfo;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.module.binding.ShareApi;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.LoadingAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeHelper;
import com.netease.cloudmusic.theme.core.ThemeManager;
import com.netease.cloudmusic.utils.DrawableUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StatisticsUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xjy.android.nova.utils.Md5Utils;

public class ExternalLoginFragment extends BaseFragment {
    /**
     * The parent fragment's manager, so every replacement targets the container that holds the
     * parent rather than a child container.
     */
    private FragmentManager fragmentManager;
    private AnonymousLoginHelper anonymousLoginHelper;
    /**
     * Set only when the QQ button is clicked; qqLoginListener ignores callbacks while it is null.
     */
    private Tencent tencent;
    private IUiListener qqLoginListener;
    /**
     * The most recent login task; whoever starts a new one cancels this one first.
     */
    private ThirdPartyLoginTask loginTask;
    private BroadcastReceiver wxLoginReceiver;

    @Override
    protected void loadData(Bundle args) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_external_login, container, false);
        final TextView titleView = (TextView) layout.findViewById(android.support.design.R.id.title);
        ImageView weixin = (ImageView) layout.findViewById(R.id.weixin);
        TextView weixin_label = (TextView) layout.findViewById(R.id.weixinLabel);
        ImageView qq = (ImageView) layout.findViewById(R.id.qq);
        final TextView qq_label = (TextView) layout.findViewById(R.id.qqLabel);
        ImageView sina = (ImageView) layout.findViewById(R.id.sina);
        TextView sina_label = (TextView) layout.findViewById(R.id.sinaLabel);
        ImageView signup = (ImageView) layout.findViewById(R.id.mail);
        TextView signup_label = (TextView) layout.findViewById(R.id.mailLabel);

        // Defaults to 1; type 2 only swaps the title to the registration wording.
        int type = getArguments().getInt("type", 1);

        // The cast requires the host activity to be a LoginActivity.
        final LoginActivity loginActivity = (LoginActivity) getActivity();
        fragmentManager = getParentFragment().getFragmentManager();

        ThemeManager themeManager = ThemeManager.getInstance();
        boolean isDarkMode = themeManager.isNightTheme();
        int textColorC4 = themeManager.getThemeColor(R.color.normalC4);
        int textColorC6 = themeManager.getThemeColor(R.color.normalC6);

        StateListDrawable weixinDrawable = DrawableUtils.getStateListDrawable(R.drawable.login_logo_weixin_prs, 0, 0,R.drawable.login_logo_weixin);
        StateListDrawable qqDrawable = DrawableUtils.getStateListDrawable(R.drawable.login_logo_qq_prs,0,0, R.drawable.login_logo_qq);
        StateListDrawable sinaDrawable = DrawableUtils.getStateListDrawable(R.drawable.login_logo_sina_prs, 0, 0, R.drawable.login_logo_sina);
        StateListDrawable signupDrawable = DrawableUtils.getStateListDrawable(R.drawable.login_logo_netease_prs,0,0, R.drawable.login_logo_netease);

        // In night theme, each icon gets a 0x4d black SRC_ATOP filter; mutate gives the drawable
        // its own state so the filter does not reach other drawables loaded from the same
        // resource.
        if (isDarkMode) {
            ThemeHelper.setDrawableColor(titleView.getBackground(), 0xff999999);
            weixinDrawable.mutate().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
            qqDrawable.mutate().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
            sinaDrawable.mutate().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
            signupDrawable.mutate().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
        }
        titleView.setTextColor(textColorC4);
        weixin.setImageDrawable(weixinDrawable);
        weixin_label.setTextColor(textColorC6);
        qq.setImageDrawable(qqDrawable);
        qq_label.setTextColor(textColorC6);
        sina.setImageDrawable(sinaDrawable);
        sina_label.setTextColor(textColorC6);
        signup.setImageDrawable(signupDrawable);
        signup_label.setTextColor(textColorC6);
        if (type == 2) {
            titleView.setText(R.string.otherRegisterManner);
        }

        // Registered at the end of onCreateView and unregistered in onDestroyView, so WeChat codes
        // are handled only while the view exists.
        wxLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String authCode = intent.getStringExtra("auth_code");
                if (loginTask != null) {
                    loginTask.cancel(true);
                }
                // Login type 10 sends the WeChat auth code to the task, which exchanges it for a
                // token.
                loginTask = new ThirdPartyLoginTask(loginActivity, 10);
                loginTask.doExecute(authCode);
            }
        };

        weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtils.logEvent("a116");
                IWXAPI api = WXAPIFactory.createWXAPI(loginActivity, "YOUR_WEIXIN_APP_ID", true);
                // Checks run in order: the WeChat app must be installed, then the network must be
                // up; only then is the SendAuth request sent, and its code returns later through
                // wxLoginReceiver.
                if (!api.isWXAppInstalled()) {
                    ToastHelper.showToast(loginActivity, R.string.installWeiXin);
                } else if (!NeteaseMusicUtils.isNetworkAvailable()) {
                    ToastHelper.showToast(loginActivity, R.string.noNetwork);
                } else {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "";
                    api.sendReq(req);
                }
            }
        });

        qqLoginListener = new IUiListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onComplete(Object response) {
                // A null tencent means no QQ login was started from this fragment, so the response
                // is dropped.
                if (tencent != null) {
                    JSONObject jsonObject = (JSONObject)response;
                    if (jsonObject == null || jsonObject.length() == 0) {
                        ToastHelper.showToast(loginActivity, R.string.authFail);
                    } else {
                        try {
                            // These keys are dropped before the object is sent as the task
                            // parameter; the JSON still carries access_token, expires_in and
                            // openid.
                            jsonObject.remove("ret");
                            jsonObject.remove("pay_token");
                            jsonObject.remove("pf");
                            jsonObject.remove("pfkey");
                            jsonObject.remove("msg");
                            String access_token = jsonObject.getString("access_token");
                            String expires_in = jsonObject.getString("expires_in");
                            String openid = jsonObject.getString("openid");
                            // The token is set on the Tencent instance because ThirdPartyLoginTask
                            // later reads it back through tencent.getQQToken.
                            tencent.setAccessToken(access_token, expires_in);
                            tencent.setOpenId(openid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastHelper.showToast(loginActivity, R.string.authFail);
                            // A missing access_token, expires_in or openid stops here before any
                            // task is created.
                            return;
                        }
                        if (loginTask != null) {
                            loginTask.cancel(true);
                        }
                        loginTask = new ThirdPartyLoginTask(loginActivity, 5);
                        loginTask.doExecute(jsonObject.toString());
                    }
                }
            }

            @Override
            public void onError(UiError error) {
                ToastHelper.showToast(R.string.authFail);
            }
        };
        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtils.logEvent("a117");
                if (!NeteaseMusicUtils.isNetworkAvailable()) {
                    ToastHelper.showToast(R.string.noNetwork);
                } else {
                    // The official-signature check applies only on the "google" channel; other
                    // channels go straight to login.
                    if (NeteaseMusicUtils.isChannel("google") && !isOfficialQqInstalled()) {
                        ToastHelper.showToast(R.string.qqNotInstalled);
                    } else {
                        // A new Tencent instance is created on every click; its result comes back
                        // through onActivityResult.
                        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", loginActivity);
                        tencent.login(loginActivity, "all", qqLoginListener);
                    }
                }
            }
        });
        sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtils.logEvent("a112");
                if (!NeteaseMusicUtils.isNetworkAvailable()) {
                    ToastHelper.showToast(R.string.noNetwork);
                } else {
                    // The helper is built once and reused, so its web-auth listener keeps the
                    // loginActivity from the first click.
                    if (anonymousLoginHelper == null) {
                        anonymousLoginHelper = new AnonymousLoginHelper(loginActivity, new AnonymousLoginHelper.AuthBindRequestListener() {
                            @Override
                            public void onWebAuthRequired() {
                                Activity activity = getActivity();
                                // The web-auth screen opens only while this fragment is still
                                // added to a live activity.
                                if (activity != null && !activity.isFinishing() && isAdded()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("action_type", 1);
                                    bundle.putInt("account_type", 2);
                                    fragmentManager.beginTransaction().replace(R.id.container,
                                            Fragment.instantiate(loginActivity, WebLoginFragment2.class.getName(), bundle))
                                            .addToBackStack(null).commitAllowingStateLoss();
                                }
                            }
                        });
                    }
                    anonymousLoginHelper.authorize(new AnonymousLoginHelper.AuthResultListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            if (loginTask != null) {
                                loginTask.cancel(true);
                            }
                            loginTask = new ThirdPartyLoginTask(loginActivity, 2);
                            // The Weibo bundle is converted to a login parameter string and sent
                            // as login type 2.
                            loginTask.doExecute(AccountBindingHelper.toLoginParams(bundle));
                        }

                        @Override
                        public void onFailure(String message) {
                            ToastHelper.showToast(loginActivity, R.string.authFail);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                    // The click is logged only for anonymous sessions.
                    if (NeteaseMusicUtils.isAnonymousLogin()) {
                        StatisticsUtils.log("click", "type", "anonymoussina");
                    }
                }
            }
        });
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtils.logEvent("a114");
                if (!NeteaseMusicUtils.isNetworkAvailable()) {
                    ToastHelper.showToast(loginActivity, R.string.noNetwork);
                } else {
                    // commitAllowingStateLoss lets the transaction go through even after the
                    // activity has saved its state.
                    fragmentManager.beginTransaction().replace(R.id.container,
                            Fragment.instantiate(loginActivity, LoginFragment2.class.getName()))
                            .addToBackStack(null).commitAllowingStateLoss();
                    if (NeteaseMusicUtils.isAnonymousLogin()) {
                        StatisticsUtils.log("click","type", "anonymouspassport");
                    }
                }
            }
        });

        // Only broadcasts with this action string reach wxLoginReceiver.
        LocalBroadcastManager.getInstance(loginActivity).registerReceiver(wxLoginReceiver, new IntentFilter("com.netease.cloudmusic.action.WX_LOGIN"));

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(wxLoginReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The QQ request code goes to Tencent, AnonymousLoginHelper.REQUEST_CODE goes to the
        // helper, and any other code is ignored.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        }  else if (requestCode == AnonymousLoginHelper.REQUEST_CODE) {
            if (anonymousLoginHelper != null) {
                anonymousLoginHelper.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * Runs one provider login off the main thread; loginType selects the provider and the single
     * string parameter carries its credentials.
     */
    class ThirdPartyLoginTask extends LoadingAsyncTask<String, Void, Integer> {
        private int loginType;
        private ExternalUserInfo externalUserInfo;

        ThirdPartyLoginTask(Context context, int type) {
            super(context, "");
            this.loginType = type;
        }

        @Override
        protected Integer realDoInBackground(String... params) {
            // Stays 0 if loginType is not 2, 5 or 10.
            int result = 0;
            // login types: 2 Sina Weibo, 5 QQ, 10 WeChat
            if (loginType == 2 || loginType == 5) {
                result = ApiClient.getInstance().externalLogin(loginType, params[0]);
            } else if (loginType == 10) {
                try {
                    String token = AccountBindingHelper.requestWeixinToken(params[0]);
                    // A token response without "access_token" gives -2, which realOnPostExecute
                    // shows as an auth failure.
                    if (token.contains("access_token")) {
                        result = ApiClient.getInstance().externalLogin(10, token);
                    } else {
                        result = -2;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network error during the WeChat exchange is rethrown as ApiException(2).
                    throw new ApiException(2);
                }
            }
            // A result of -1 leads realOnPostExecute to a follow-up screen, so the provider's
            // profile is fetched here to pass along; with no stored token, externalUserInfo stays
            // null.
            if (result == -1) {
                OAuthToken oAuthToken = AccountBindingHelper.getToken(loginType);
                if (oAuthToken != null) {
                    if (loginType == 2) {
                        externalUserInfo = ShareApi.getSinaUserInfo(oAuthToken.getAccessToken(), oAuthToken.getUserId());
                    } else if (loginType == 10) {
                        externalUserInfo = ShareApi.getWeixinUserInfo(oAuthToken.getAccessToken(), oAuthToken.getUserId());
                    } else if (loginType == 5) {
                        try {
                            // Any failure, including the null JSON that getSimpleUserInfo returns
                            // on error or a missing key, is caught and leaves externalUserInfo
                            // null; a gender equal to the fixed string maps to 1, any other value
                            // to 2.
                            final QqUserInfoApi qqInfo = new QqUserInfoApi(context, tencent.getQQToken());
                            JSONObject json = qqInfo.getSimpleUserInfo();
                            externalUserInfo = new ExternalUserInfo(json.getString("nickname"),
                                    json.getString("figureurl_qq_2"), json.getString("msg"),
                                    json.getString("gender").equals("男") ? 1 : 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void realOnPostExecute(Integer result) {
            Activity activity = getActivity();
            // The result is dropped if the fragment is no longer attached to a live activity.
            if (activity != null && !activity.isFinishing() && isAdded()) {
                // 200 completes the login through LoginActivity.
                if (result == 200) {
                    ((LoginActivity)context).onLoginSuccess();
                } else if (result == -1) {
                    // Both the token lookup and the bundle use type 1, whatever the provider; a
                    // stored token opens NicknameEditFragment, otherwise BindCellphoneFragment.
                    int type = 1;
                    if (AccountBindingHelper.getToken(type) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", type);
                        bundle.putSerializable("external_user_info", externalUserInfo);
                        fragmentManager.beginTransaction().replace(R.id.container,
                                Fragment.instantiate(context, NicknameEditFragment.class.getName(), bundle))
                                .addToBackStack(null).commitAllowingStateLoss();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("type", type);
                        bundle.putSerializable("external_user_info", externalUserInfo);
                        fragmentManager.beginTransaction().replace(R.id.container,
                                Fragment.instantiate(context, BindCellphoneFragment.class.getName(), bundle))
                                .addToBackStack(null).commitAllowingStateLoss();
                    }
                } else if (result == -2) {
                    ToastHelper.showToast(context, R.string.authFail);
                } else {
                    // Any other code, including 0, goes to LoginActivity.handleLoginError.
                    LoginActivity.handleLoginError(result);
                }
            }
        }
    }

    /**
     * Wraps the QQ SDK request so the task can fetch the signed-in user's profile with the token
     * from the Tencent instance.
     */
    public static class QqUserInfoApi extends com.tencent.connect.a_2 {

        QqUserInfoApi(Context context, com.tencent.connect.b.e_2 token) {
            super(context, token);
        }

        /**
         * Sends a GET request to "user/get_simple_userinfo" and returns null on any exception.
         */
        JSONObject getSimpleUserInfo() {
            try {
                return com.tencent.open.d.e_2.a(d, com.tencent.open.d.d_2.a(), "user/get_simple_userinfo", b(), "GET");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Gives the same answer as isOfficialQqInstalled.
     */
    public static boolean isQqSignatureValid() {
        return isOfficialQqInstalled();
    }

    // Checks the installed QQ app's signing certificate against the official one.
    public static boolean isOfficialQqInstalled() {
        try {
            // Only the first signing certificate is hashed; a missing QQ package and a hash
            // mismatch both end in false.
            PackageInfo info = NeteaseMusicApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mobileqq", PackageManager.GET_SIGNATURES);
            if (Md5Utils.md5Hex(info.signatures[0].toByteArray()).equals("a6b745bf24a2c277527716f6f36eb68d"))
                return true;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
