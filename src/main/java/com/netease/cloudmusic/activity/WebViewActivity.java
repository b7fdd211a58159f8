package com.netease.cloudmusic.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.netease.cloudmusic.coolpad.R;

/**
 * The base of web pages with a progress bar (SubjectActivity). Subclasses put their layout in onHasMusic and find webView and
 * progressBar; reloadWithIntent opens the intent's "url" and clears the previous page's history on a change of page.
 */
public abstract class WebViewActivity extends BaseActivity {
    protected WebView webView;
    protected ProgressBar progressBar;
    /**
     * true: the page's own title doesn't replace the screen's title
     */
    protected boolean titleLocked;
    /**
     * After the URL changed, the history is cleared once the new page has loaded, so that Back doesn't return to the previous resource's page
     */
    protected boolean clearHistoryPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onHasMusic();
        setupWebView();
    }

    /**
     * Puts the layout; subclasses may use their own
     */
    protected void onHasMusic() {
        setContentView(R.layout.activity_embed_browser);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.webProgress);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        configureCookies(cookieManager);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    view.clearHistory();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!titleLocked && !TextUtils.isEmpty(title)) {
                    setTitle(title);
                }
            }
        });
    }

    /**
     * Sets the cookies that the page needs
     */
    protected void configureCookies(CookieManager cookieManager) {
    }

    protected void reloadWithIntent(Intent intent) {
        titleLocked = false;
        String url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            clearHistoryPending = true;
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        reloadWithIntent(intent);
    }

    /**
     * Back goes to the page first: it goes back while it can
     *
     * @return whether the page handled it
     */
    protected boolean handleWebBackPress() {
        if (webView != null && webView.canGoBack() && !clearHistoryPending) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
