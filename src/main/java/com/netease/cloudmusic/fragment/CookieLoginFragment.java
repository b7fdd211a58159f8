/*
 * Lets the user sign in to a music site inside a WebView, then copies that site's WebView cookies
 * into the app's PersistentCookieStore so ImportMusicFragment can import with them. onCreateView
 * clears the WebView's cookies and expires the stored cookies for the chosen site. It then loads
 * the login URL after a 500 ms delay. Each time a page starts, an injected script calls
 * CookieJsBridge.handle, which scans the cookies of the configured domains. Once a cookie named by
 * the "cookieKey" argument appears, handle starts the import and pops this fragment. The bridge
 * reads type, cookieKey and domains, which onCreateView must have set first.
 */
package com.netease.cloudmusic.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.LoadingDialog;
import com.netease.cloudmusic.utils.PersistentCookieStore;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.mam.org.apache.http.cookie.Cookie;
import com.netease.mam.org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Date;
import java.util.List;

public class CookieLoginFragment extends BaseFragment {
    private WebView webView;
    private LoadingDialog progressDialog;
    private int type;
    /**
     * Created with the fragment, so it posts to the thread that built the fragment; it runs only
     * the delayed page load, which onDestroy cancels.
     */
    private Handler handler = new Handler();
    private String cookieKey;
    private String domains;

    @Override
    public void loadData(Bundle args) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the pending delayed loadUrl so it cannot run once the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Pairs with the startSync call in onCreateView.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progressDialog = new LoadingDialog(getActivity());
        // The CookieSyncManager instance must exist before getInstance is called on it, here and
        // in onDestroy.
        CookieSyncManager.createInstance(NeteaseMusicApplication.getInstance());
        CookieSyncManager.getInstance().startSync();
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Stores the WebView's default user-agent string in SessionManager under the USER_AGENT
        // key.
        SessionManager.getInstance().put(AppConstants.ConstantKeys.USER_AGENT, webView.getSettings().getUserAgentString());
        webView.requestFocus();
        // Exposes CookieJsBridge to page script as window.handler, the name the script in
        // onPageStarted calls.
        webView.addJavascriptInterface(new CookieJsBridge(), "handler");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.show();
                // Runs on every page start, including the redirects that follow a login, so
                // cookies are checked again at each step; the bridge method runs on a WebView
                // JavaScript thread, not the UI thread.
                view.loadUrl("javascript:window.handler.handle();");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
            }
        });

        // Starting with no WebView cookies means any cookie that handle finds later came from this
        // login.
        CookieManager.getInstance().removeAllCookie();

        type = getArguments().getInt("type");
        String domain;
        // type 2 selects "xiami" and type 1 selects "douban"; any other type gives "", and because
        // every domain contains "", every stored cookie is then expired.
        if (type == 2) {
            domain = "xiami";
        } else if (type == 1) {
            domain = "douban";
        } else {
            domain = "";
        }
        List<Cookie> cookies = PersistentCookieStore.getInstance().getCookies();
        // Each matching cookie gets an expiry date of time 0 and is passed back to the store
        // through addCookie; the cast assumes the store holds BasicClientCookie objects and throws
        // ClassCastException otherwise.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            Cookie cookie = cookies.get(i);
            if (cookie.getDomain().contains(domain)) {
                ((BasicClientCookie) cookie).setExpiryDate(new Date(0));
                PersistentCookieStore.getInstance().addCookie(cookie);
            }
        }
        cookieKey = getArguments().getString("cookieKey");
        domains = getArguments().getString("domains");
        // Final so the delayed Runnable can capture it.
        final String url = getArguments().getString("loginUrl");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        }, 500);
        return webView;
    }

    /**
     * Its methods are called from page JavaScript, not from Java code in this class.
     */
    class CookieJsBridge {
        @JavascriptInterface
        public void handle() {
            PersistentCookieStore store = PersistentCookieStore.getInstance();
            String[] domainArray;
            // type 2 always reads xiami.com. Any other type splits the "domains" argument on ';',
            // so "a.com;b.com" gives two lookups, or uses douban.com when the argument is absent.
            if (type == 2) {
                domainArray = new String[]{"xiami.com"};
            } else {
                if (domains == null) {
                    domainArray = new String[]{"douban.com"};
                } else {
                    domainArray = domains.split(";");
                }
            }
            boolean hasCookie = false;
            for (String domain : domainArray) {
                String cookie = CookieManager.getInstance().getCookie(domain);
                if (!StringUtils.isBlank(cookie)) {
                    // getCookie returns a header-style string such as "k1=v1; k2=v2", which is
                    // split into pairs here.
                    String[] keyValue = cookie.split(";");
                    for (String entry : keyValue) {
                        // split only at the first '=' so values containing '=' stay whole
                        String[] item = entry.trim().split("=", 2);
                        // Entries without '=' are skipped, so a bare "flag" entry is not stored.
                        if (item.length < 2) {
                            continue;
                        }
                        // Only the pair whose name equals cookieKey sets hasCookie, but every pair
                        // is stored; a null cookieKey never matches.
                        if (item[0].trim().equals(cookieKey)) {
                            hasCookie = true;
                        }
                        BasicClientCookie httpCookie = new BasicClientCookie(item[0], item[1]);
                        httpCookie.setPath("/");
                        httpCookie.setDomain(domain);
                        httpCookie.setVersion(0);
                        // Each copied cookie expires at the current time plus 1471228928 ms and is
                        // non-secure, version 0, path "/", and scoped to the domain it was read
                        // from.
                        httpCookie.setExpiryDate(new Date(System.currentTimeMillis() + 1471228928L));
                        httpCookie.setSecure(false);
                        store.addCookie(httpCookie);
                    }
                }
            }
            if (hasCookie) {
                // The bridge can fire after the fragment has left its activity, so nothing runs
                // without a live activity.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Assumes an ImportMusicFragment is attached under R.id.importMusicFragment;
                    // if none is found, the call below throws NullPointerException.
                    ImportMusicFragment fragment = (ImportMusicFragment) CookieLoginFragment.this.getActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.importMusicFragment);
                    // Username and password are null because the login session now lives in the
                    // copied cookies.
                    fragment.startImport(type, null, null, domains);
                    CookieLoginFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
    }
}
