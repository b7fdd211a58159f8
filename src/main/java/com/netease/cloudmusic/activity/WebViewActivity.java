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
 * 带进度条的网页页面的基类(SubjectActivity)。子类在 onHasMusic 里放自己的布局并找出 webView 和
 * progressBar；reloadWithIntent 打开 intent 的 "url"，换页时清掉上一页的历史。
 */
public abstract class WebViewActivity extends BaseActivity {
    protected WebView webView;
    protected ProgressBar progressBar;
    /**
     * 为 true 时网页自己的标题不替换页面标题
     */
    protected boolean titleLocked;
    /**
     * 换了地址后，等新页加载完再清掉历史，免得返回到上一个资源的页面
     */
    protected boolean clearHistoryPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onHasMusic();
        setupWebView();
    }

    /**
     * 放布局，子类可换成自己的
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
     * 设置网页需要的 cookie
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
     * 返回键先交给网页：页面里还能后退就后退
     *
     * @return 网页是否处理了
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
