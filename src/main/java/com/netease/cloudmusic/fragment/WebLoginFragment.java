/*
 * Hosts a login page on the app's API host where the user enters credentials for the music site
 * chosen by "type", then hands the username and password to ImportMusicFragment. Page script calls
 * ImportJsBridge, exposed as "login", and the bridge posts to the UI handler. The handler starts
 * the import and pops this fragment at once. The same handler delays the first page load by 500
 * ms. onDestroy clears pending posts, destroys the WebView and sets it to null, so any late load
 * finds no view.
 */
package com.netease.cloudmusic.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.datapackage.ProxyUtils;
import com.netease.cloudmusic.ui.LoadingDialog;

public class WebLoginFragment extends BaseFragment {
    private WebView webView;
    private Handler handler;
    private LoadingDialog progressDialog;
    private int type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the delayed Runnable uses it to choose the page.
        type = getArguments().getInt("type");
        handler = new Handler();
        progressDialog = new LoadingDialog(getActivity());
        webView = new WebView(getActivity());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Passwords are not saved by the WebView, but form data is.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a wide viewport and overview mode, the page opens scaled to the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // An HTTP auth challenge from the host of ApiRequest.httpsBase is answered with a
                // fixed user and ProxySettings.secret; any other host gets the default
                // WebViewClient handling.
                if (host != null && host.equalsIgnoreCase(Uri.parse(ApiRequest.httpsBase).getHost())) {
                    handler.proceed("YOUR_HTTP_AUTH_USER", ProxyUtils.ProxySettings.secret);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on touch down and up so page fields can take keyboard input; returning
        // false leaves the touch to the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        webView.addJavascriptInterface(new ImportJsBridge(), "login");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(new StringBuilder().append("https://").append(ApiRequest.host)
                            .append("/").append(type == 2 ? "mixia" : "miduo").append(".html?android").toString());
                }
            }
        }, 500);
        return webView;
    }

    /**
     * Returns null after onDestroy.
     */
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void loadData(Bundle args) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialog when the fragment stops, since onPageFinished may never arrive.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending posts are cleared before the WebView is destroyed so the delayed load cannot
        // touch it.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeJavascriptInterface("login");
            webView.destroy();
            webView = null;
        }
    }

    class ImportJsBridge {
        @JavascriptInterface
        public void handleClick(final String username, final String password) {
            // The bridge is called on a WebView JavaScript thread, so the fragment work is posted
            // to the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ImportMusicFragment fragment = (ImportMusicFragment) WebLoginFragment.this.getActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.importMusicFragment);
                        // Passes the typed credentials with null domains; this path uses no
                        // cookies.
                        fragment.startImport(type, username, password, null);
                        // Pops at once so the import screen shows before the next message runs.
                        WebLoginFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                }
            });
        }
    }
}
