/*
 * Runs a third-party account authorization in a WebView and turns the JSON the server returns into
 * a login, an account-setup step or a stored binding token. onCreateView first expires the
 * WebView's cookies for the API host, then copies the app's stored cookies for that host into it,
 * and loads the authorize URL after a short delay. When a page on the API host finishes, the
 * WebViewClient hides the view and has the page pass its body text to LoginJsBridge. The bridge
 * parses that text off the UI thread and posts screen changes back to the main thread. actionType
 * 1 logs in through LoginActivity; any other value saves an OAuthToken and finishes the activity.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ActionMenuActivity;
import com.netease.cloudmusic.activity.FindAndInviteFriendActivity;
import com.netease.cloudmusic.activity.InviteFriendActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Account;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.ExternalUserInfo;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.module.binding.ShareApi;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.JsonUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PersistentCookieStore;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.mam.org.apache.http.cookie.Cookie;
import com.netease.mam.org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebLoginFragment2 extends TrackedFragment {

    /**
     * Set to null in onDetach; the delayed URL load checks for this.
     */
    private WebView webView;
    /**
     * From the 'action_type' argument. 1 is login, with a LoginActivity host and back-stack
     * navigation. Any other value saves a token and finishes the activity, and 2 and 4 each add an
     * extra step.
     */
    private int actionType;
    /**
     * The external account being authorized. It is passed to the authorize URL, the token lookups
     * and the points query; 2 is the type that uses fetchWeiboUser and the invite target.
     */
    private int accountType;
    /**
     * Captured once here, so the menu handler and every posted runnable navigate with the same
     * manager.
     */
    private FragmentManager fragmentManager;
    /**
     * True only while the last finished page was on the API host. It is written on the UI thread
     * and read on the JavaScript bridge thread, and it is reset at every page start, so bridge
     * calls from any other page are ignored.
     */
    private volatile boolean apiHostPageLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_login, container, false);

        final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        webView = (WebView) rootView.findViewById(R.id.webview);

        Bundle args = getArguments();
        // Arguments are required, because a fragment created without them throws here.
        actionType = args.getInt("action_type");
        accountType = args.getInt("account_type");

        Activity activity = getActivity();

        fragmentManager = getFragmentManager();

        //通用-主題 :進度條顏色
        ThemeResourceManager themeResourceManager = ThemeResourceManager.getInstance();
        int color = themeResourceManager.getThemeColor();

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Scales the HSV value (brightness) of the theme colour: up in night mode, down otherwise.
        // For example, a value of 0.5 becomes 0.6 at night and 0.3 by day.
        hsv[2] *= themeResourceManager.isNightMode() ? 1.2f : 0.6f;

        color = Color.HSVToColor(hsv);
        ThemeUtils.setDrawableColor(progress.getProgressDrawable(), color);

        activity.setTitle(R.string.appName);

        // In login mode the activity's back action pops this fragment. popBackStackImmediate
        // throws IllegalStateException once state is saved, and that is caught and logged.
        if (actionType == 1) {
            ActionMenuActivity.MenuHandler handler = new ActionMenuActivity.MenuHandler() {
                @Override
                public void onCreateMenu(Menu menu) {

                }

                @Override
                public void onMenuItemSelected(MenuItem item) {

                }

                @Override
                public void onBack() {
                    try {
                        fragmentManager.popBackStackImmediate();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            };
            LoginActivity loginActivity = (LoginActivity) activity;
            loginActivity.setMenuHandler(handler);
            loginActivity.refreshMenu();
        }

        WebSettings settings = webView.getSettings();
        // Form data and passwords are not saved. JavaScript is needed both by the authorization
        // pages and by the call injected in onPageFinished.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true); //是否可以加載JavaScript腳本

        //focus touch mode : 按鍵模式下,將焦點轉向WebView組件
        webView.requestFocus();
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Exposes the bridge to page script as window.handler, the name the injected JavaScript
        // calls.
        webView.addJavascriptInterface(new LoginJsBridge(), "handler");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                apiHostPageLoaded = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only a page whose authority equals ApiRequest.host is treated as the server's
                // final JSON response; other pages display normally.
                if (ApiRequest.host.equals(Uri.parse(url).getAuthority())) {

                    apiHostPageLoaded = true;
                    // Syncs cookies so the bridge can read the new session cookie back from
                    // CookieManager.
                    CookieSyncManager.getInstance().sync();//同步Cookie
                    webView.setVisibility(View.GONE);
                    // The raw JSON page stays hidden, and its body text goes to
                    // LoginJsBridge.handle.
                    view.loadUrl("javascript:window.handler.handle(document.body.innerHTML);");
                }
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progress.setMax(100);
                progress.setProgress(newProgress);
                // Hides the bar at 100 and shows it again for the next page load.
                progress.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });

        // CookieSyncManager must be created before getInstance is used. startSync here pairs with
        // stopSync in onDetach.
        CookieSyncManager.createInstance(NeteaseMusicApplication.getInstance());
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String webViewCookie = cookieManager.getCookie(ApiRequest.host);

        if (!TextUtils.isEmpty(webViewCookie)) {
            // getCookie returns pairs joined by '; ', so splitting on runs of semicolons and
            // spaces yields entries such as 'a=1' and 'b=2'. Each is set again with an expiry in
            // the past, which deletes it, so the flow starts without the host's earlier WebView
            // cookies.
            String[] split = webViewCookie.split("[; ]+");
            for (String each : split) {
                // 设置为已过期，清除 WebView 中该域名下的 cookie
                each += "; Expires=Thu, 01 Jan 1970 00:00:01 GMT";
                cookieManager.setCookie(ApiRequest.host, each);
            }
        }

        // Copies the app's persistent cookies whose domain contains the API host into the WebView,
        // by name and value only. Null entries and other domains are skipped.
        List<Cookie> cookies = PersistentCookieStore.getInstance().getCookies();
        int cookieCount = cookies.size();
        for (int i = 0; i < cookieCount; ++i) {
            Cookie cookie = cookies.get(i);
            if (cookie == null) {
                continue;
            }
            String domain = cookie.getDomain();
            if (domain == null || !domain.contains(ApiRequest.host)) {
                continue;
            }
            String name = cookie.getName();
            // 登录时不把 MUSIC_U 带进 WebView
            if (actionType == 1 && "MUSIC_U".equals(name)) {
                continue;
            }
            String value = cookie.getValue();

            String cookieStr = name + "=" + value;
            cookieManager.setCookie(domain, cookieStr);
        }

        // Loads the authorize URL after 300 ms. The null check covers a detach within that delay,
        // since onDetach clears webView.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    boolean isAmbiguousLogin = actionType == 1;
                    webView.loadUrl(AccountBindingHelper.buildSnsAuthorizeUrl(accountType, isAmbiguousLogin));
                }
            }
        }, 300);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Loading about:blank after stopLoading and before destroy ends any page activity. Nulling
        // the field also makes the delayed load skip.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");//load blank to stop the html, video or music
            webView.destroy();
            webView = null;
        }
        CookieSyncManager.getInstance().stopSync();
    }

    class LoginJsBridge {
        @JavascriptInterface
        public void handle(String content) {
            if (!apiHostPageLoaded) {
                return;
            }
            try {
                // The body text must be a JSON object. Anything else throws JSONException and ends
                // in the final catch with an unknown-error toast.
                final JSONObject jsonObject = new JSONObject(content);
                // optInt gives 0 when 'code' is missing, which falls into the error branch.
                final int code = jsonObject.optInt("code");
                if (code == 200) {//操作成功
                    if (actionType == 1) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        // With no cookie manager or no cookie for the host, the call returns
                        // silently, with no toast or navigation.
                        if (cookieManager == null) {
                            return;
                        }
                        String rawCookie = cookieManager.getCookie(ApiRequest.host);

                        if (rawCookie == null) {
                            return;
                        }

                        String field = "", value = "";

                        // Takes the first entry starting with 'MUSIC_U' and splits it on the first
                        // '=' only, so a value containing '=' stays whole. An entry with no '='
                        // throws here and lands in the final catch.
                        for (String each : rawCookie.split("[; ]+")) {
                            if (each.startsWith("MUSIC_U")) {
                                field = each.split("=", 2)[0];
                                value = each.split("=", 2)[1];
                                break;
                            }
                        }

                        // A missing session cookie becomes an exception, so the final catch shows
                        // the unknown-error toast and pops this fragment.
                        if (TextUtils.isEmpty(field) || TextUtils.isEmpty(value)) {
                            throw new IllegalStateException("no MUSIC_U cookie");
                        }

                        // Stores the session cookie in the app's persistent store for the API
                        // host, with path '/', valid one year. 365*24*60*60 = 31,536,000 still
                        // fits an int, and the long 1000l makes the product 31,536,000,000 ms
                        // without overflow.
                        BasicClientCookie cookie = new BasicClientCookie(field, value);
                        cookie.setPath("/");
                        cookie.setDomain(ApiRequest.host);
                        cookie.setVersion(0);
                        cookie.setExpiryDate(new Date(System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000l));
                        cookie.setSecure(false);
                        PersistentCookieStore.getInstance().addCookie(cookie);

                        // Account and binding tokens are cached when present; their absence is not
                        // an error.
                        JSONObject accountJson = jsonObject.optJSONObject("account");
                        if (accountJson != null) {
                            Account account = JsonUtils.fromJsonObject(Account.class, accountJson);
                            SessionManager.getInstance().setAccount(account);//更新缓存
                        }

                        JSONArray bindingJson = jsonObject.optJSONArray("bindings");
                        if (bindingJson != null) {
                            AccountBindingHelper.saveTokensFromJson(bindingJson);
                        }

                        JSONObject profileJson = jsonObject.optJSONObject("profile");
                        // Without a profile, login is not completed here. Instead this branch
                        // routes to nickname editing or phone binding.
                        if (profileJson == null) {
                            final OAuthToken token = AccountBindingHelper.getToken(accountType);
                            // fetchWeiboUser runs on the bridge thread and only for accountType 2;
                            // other types pass a null user info.
                            final ExternalUserInfo externalUserInfo = accountType == 2 ? ShareApi.fetchWeiboUser(token.getUid(), token.getAccessToken()) : null;

                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    final Activity activity = getActivity();
                                    if (activity == null || activity.isFinishing() || !isAdded()) {
                                        return;
                                    }
                                    // Pops this fragment before pushing the next step, so going
                                    // back from that step does not return to the used web page.
                                    fragmentManager.popBackStackImmediate();

                                    // A stored token of type 1 decides between the nickname editor
                                    // and phone binding. Both receive type 1 and the external user
                                    // info.
                                    boolean isBindCellPhone = AccountBindingHelper.getToken(1) != null;//已经绑定手机号
                                    if (isBindCellPhone) {
                                        Bundle args = new Bundle();
                                        args.putInt("type", 1);
                                        args.putSerializable("external_user_info", externalUserInfo);
                                        fragmentManager.beginTransaction()
                                                .replace(R.id.container, Fragment.instantiate(activity, NicknameEditFragment.class.getName(), args))
                                                .addToBackStack(null)
                                                .commit();
                                    } else {
                                        Bundle args = new Bundle();
                                        args.putSerializable("type", 1);
                                        args.putSerializable("external_user_info", externalUserInfo);

                                        fragmentManager.beginTransaction()
                                                .replace(R.id.container, Fragment.instantiate(activity, BindCellphoneFragment.class.getName(), args))
                                                .addToBackStack(null)
                                                .commit();
                                    }
                                }
                            });

                            // Returns so the profile branch below does not run.
                            return;
                        }

                        // With a profile, the session is updated on this thread, and LoginActivity
                        // hears of the success on the UI thread.
                        final Profile profile = ApiClient.parseProfile(profileJson);
                        SessionManager.getInstance().setProfile(profile);//更新缓存

                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if (activity == null || activity.isFinishing() || !isAdded()) {
                                    return;
                                }
                                LoginActivity loginActivity = (LoginActivity) activity;
                                loginActivity.onLoginSuccess();
                            }
                        });
                    } else {

                        // Binding flows store the response as an OAuthToken that expires at now
                        // plus expires_in seconds; for example, 7200 gives now + 7,200,000 ms. A
                        // missing expires_in throws JSONException into the final catch.
                        final OAuthToken token = new OAuthToken();
                        token.setType(accountType);
                        token.setExpireTime(System.currentTimeMillis() + jsonObject.getLong("expires_in") * 1000);
                        // Drops the status fields, so the stored JSON keeps the rest of the
                        // response.
                        jsonObject.remove("code");
                        jsonObject.remove("message");
                        token.setJsonStr(jsonObject.toString());
                        AccountBindingHelper.saveToken(token);

                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                final Activity activity = getActivity();
                                if (activity == null || activity.isFinishing() || !isAdded()) {
                                    return;
                                }

                                // actionType 4 opens the invite screen only for accountType 2.
                                // actionType 2 returns RESULT_OK with the account type to the
                                // caller and shows the bind-success toast.
                                if (actionType == 4) {
                                    if (accountType == 2) {
                                        InviteFriendActivity.startWithTarget(activity, FindAndInviteFriendActivity.TARGET_WEIBO);
                                    }
                                } else if (actionType == 2) {
                                    Intent intent = new Intent();
                                    intent.putExtra("account_type", accountType);
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    PlaybackDialogs.showToast(activity, R.string.bindSuccess);
                                }
                                // Asks the server for points earned by the binding on a background
                                // task. The activity finishes without waiting, so the points toast
                                // is built from the application instance and posted to the main
                                // looper, and any failure is only logged.
                                NeteaseAsyncTask.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final int points = ApiClient.getInstance().getIncreasedPoints(accountType);
                                            if (points > 0) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String rawMessage = NeteaseMusicApplication.getInstance().getString(R.string.bindSuccessAndIncreasePoint, points);
                                                        PlaybackDialogs.showToast(rawMessage);
                                                    }
                                                });
                                            }
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                });
                                activity.finish();
                            }
                        });
                    }

                } else  //code != 200: error code handle
                {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity == null || activity.isFinishing() || !isAdded()) {
                                return;
                            }

                            // 401 shows nothing. In login mode, LoginActivity.showLoginError
                            // handles the code. Otherwise 506 and 507 show the server's message,
                            // 301 and 308 log the user out with their own toast, and any other
                            // code shows an unknown error.
                            if (code == 401) {
                                // 401 不提示
                            } else if (actionType == 1) {//error code handle
                                LoginActivity loginActivity = (LoginActivity) activity;
                                LoginActivity.showLoginError(code);
                            } else {
                                if (code == 506 || code == 507) {
                                    try {
                                        PlaybackDialogs.showToast(jsonObject.getString("message"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (code == 301) {
                                    NeteaseMusicUtils.logout(activity);
                                    PlaybackDialogs.showToast(R.string.loginTimeout);
                                } else if (code == 308) {
                                    NeteaseMusicUtils.logout(activity);
                                    PlaybackDialogs.showToast(R.string.foreignIp);
                                } else {
                                    PlaybackDialogs.showToast(R.string.unknownErr);
                                }
                            }

                            // Every error ends the flow: login mode pops this fragment, and other
                            // modes finish the activity.
                            if (actionType == 1) {
                                fragmentManager.popBackStackImmediate();
                            } else {
                                activity.finish();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception in parsing or processing, including those thrown above on purpose,
                // shows an unknown-error toast on the main looper. It then ends the flow the same
                // way a server error does.
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing() || !isAdded()) {
                            return;
                        }
                        PlaybackDialogs.showToast(R.string.unknownErr);
                        if (actionType == 1) {
                            fragmentManager.popBackStackImmediate();
                        } else {
                            activity.finish();
                        }
                    }
                });
            }
        }
    }

}
