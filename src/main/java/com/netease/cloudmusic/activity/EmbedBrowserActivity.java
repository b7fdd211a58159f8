/*
 * Wraps a WebView that loads the url extra and reacts to the app's own orpheus scheme. All the
 * static entry points end in launch, which drops blank urls, packs url, title, source, share flag
 * and an optional redirect intent, and adds NEW_TASK for non-activity contexts. loadIntent reads
 * those extras into fields on create and on each new intent, and the menu shows the share item
 * from shareTarget. Share results come back as a local broadcast from onShareSuccess, which the
 * receiver registered in onCreate turns into a JavaScript call on the page; onDestroy unregisters
 * it and destroys the WebView.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.StringUtils;

/**
 * The embedded browser: opens the server's web pages (events, help, membership, top-up...), can share the current page,
 * and closes when the page goes to orpheus://, opening the redirect_intent that its caller handed it.
 */
public class EmbedBrowserActivity extends BaseActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_SHARE_TARGET = "share_target";
    public static final String EXTRA_REDIRECT_INTENT = "redirect_intent";
    public static final String EXTRA_SHARE_CALLBACK = "share_callback";
    public static final String ACTION_SHARE_RESULT = "com.netease.cloudmusic.action.EMBED_BROWSER_SHARE_RESULT";
    private static final String APP_SCHEME = "orpheus";
    /**
     * SharePanelActivity's 19: the share is a web page
     */
    private static final int SHARE_RES_TYPE_WEB = 19;

    protected WebView webView;
    protected ProgressBar progressBar;
    /**
     * The status bar placeholder at the top, tinted with the toolbar
     */
    protected View topBarContainer;
    /**
     * The top bar is darkened in night mode
     */
    protected boolean dimmed;
    protected String url;
    protected int source;
    /**
     * Decides whether the share item appears; read again from each loaded intent.
     */
    private boolean shareTarget;
    /**
     * Started just before the page closes on an orpheus url; null means the page only closes.
     */
    private Intent redirectIntent;

    /**
     * Registered in onCreate and unregistered in onDestroy, so only a live browser passes share
     * results to its page.
     */
    private BroadcastReceiver shareResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyShareResult(intent.getStringExtra(EXTRA_SHARE_CALLBACK));
        }
    };

    public static void launch(Context context, Class<? extends EmbedBrowserActivity> cls, String url, String title, int source,
                              Intent redirectIntent, Boolean shareTarget) {
        // A blank url starts nothing, so every wrapper below does nothing for it as well.
        if (StringUtils.isBlank(url)) {
            return;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SOURCE, source);
        // The boxed Boolean may be null, which counts as false.
        intent.putExtra(EXTRA_SHARE_TARGET, shareTarget != null && shareTarget);
        if (redirectIntent != null) {
            intent.putExtra(EXTRA_REDIRECT_INTENT, redirectIntent);
        }
        // Starting an activity from a non-activity context needs NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void launch(Context context, String url, String title) {
        launch(context, EmbedBrowserActivity.class, url, title, 0, null, false);
    }

    public static void launchUrl(Context context, String url) {
        launch(context, EmbedBrowserActivity.class, url, null, 0, null, false);
    }

    public static void start(Context context, String url, String title) {
        launch(context, url, title);
    }

    public static void startWithTitle(Context context, String url, String title) {
        launch(context, url, title);
    }

    public static void open(Context context, String url) {
        launchUrl(context, url);
    }

    public static void openUrl(Context context, String url) {
        launchUrl(context, url);
    }

    /**
     * A web page that can be shared (events, banners...)
     */
    public static void startWithShareTarget(Context context, String url) {
        launch(context, EmbedBrowserActivity.class, url, null, 0, null, true);
    }

    public static void startWithSource(Context context, String url, int source) {
        launch(context, EmbedBrowserActivity.class, url, null, source, null, false);
    }

    /**
     * Once the page is done (it went to orpheus://), goes back to the page that redirectIntent names
     */
    public static void startWithRedirect(Context context, String url, Intent redirectIntent) {
        launch(context, EmbedBrowserActivity.class, url, null, 0, redirectIntent, false);
    }

    /**
     * Back from a third-party share: tells the page that started the share which channel was used, and returns to the browser
     */
    public static void startShareCallback(Context context, String channel) {
        // The broadcast goes out first and reaches a browser already running; the intent below
        // only brings that browser forward, and onNewIntent ignores it because it has no url.
        onShareSuccess(context, channel);
        Intent intent = new Intent(context, EmbedBrowserActivity.class);
        // REORDER_TO_FRONT reuses a running browser; if none runs, a new one starts with no url
        // and loads nothing.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_SHARE_CALLBACK, channel);
        context.startActivity(intent);
    }

    public static void onShareSuccess(Context context, String channel) {
        Intent intent = new Intent(ACTION_SHARE_RESULT);
        intent.putExtra(EXTRA_SHARE_CALLBACK, channel);
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected boolean isThemeColorEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarThemed() {
        return isThemeColorEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embed_browser);
        topBarContainer = statusBarHolder;
        // Night mode is read once at creation and not updated later.
        dimmed = getThemeManager().isNightMode();
        progressBar = (ProgressBar) findViewById(R.id.webProgress);
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // JavaScript is needed by the pages and by the onShareSuccess call that notifyShareResult
        // makes.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading an orpheus url itself; any other
                // url loads in place.
                return handleAppUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page's own title is used only when the caller gave none, so an explicit
                // title is never replaced.
                if (StringUtils.isBlank(getIntent().getStringExtra(EXTRA_TITLE)) && StringUtils.isNotBlank(title)) {
                    setTitle(title);
                }
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(shareResultReceiver, new IntentFilter(ACTION_SHARE_RESULT));
        loadIntent(getIntent());
    }

    private void loadIntent(Intent intent) {
        url = intent.getStringExtra(EXTRA_URL);
        source = intent.getIntExtra(EXTRA_SOURCE, 0);
        shareTarget = intent.getBooleanExtra(EXTRA_SHARE_TARGET, false);
        // Null when absent, which handleAppUrl treats as closing without a redirect.
        redirectIntent = intent.getParcelableExtra(EXTRA_REDIRECT_INTENT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (StringUtils.isNotBlank(title)) {
            setTitle(title);
        }
        // Runs after redirectIntent is read, so an initial url that is itself an orpheus url
        // closes the page at once, with its redirect, instead of loading.
        if (StringUtils.isNotBlank(url) && !handleAppUrl(url)) {
            webView.loadUrl(url);
        }
        // Rebuilds the menu because shareTarget may have changed with the new intent.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Back from a share: only the page is told; the page stays
        if (intent.hasExtra(EXTRA_SHARE_CALLBACK) && !intent.hasExtra(EXTRA_URL)) {
            return;
        }
        // setIntent makes getIntent return this intent, which onReceivedTitle consults for the
        // title extra.
        setIntent(intent);
        loadIntent(intent);
    }

    /**
     * orpheus:// means the page's business is done
     */
    private boolean handleAppUrl(String url) {
        // A url without a scheme gives a null scheme, and the equals check below then returns
        // false.
        Uri uri = Uri.parse(url);
        if (!APP_SCHEME.equals(uri.getScheme())) {
            return false;
        }
        if (redirectIntent != null) {
            // The redirect starts before finish, from this activity.
            startActivity(redirectIntent);
        }
        finish();
        return true;
    }

    private void notifyShareResult(String channel) {
        // Needs a WebView and a non-blank channel; for a channel c it runs
        // window.onShareSuccess('c') only if the page defines that function.
        if (webView != null && StringUtils.isNotBlank(channel)) {
            webView.loadUrl("javascript:window.onShareSuccess&&window.onShareSuccess('" + channel + "')");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shareTarget) {
            MenuItem item = menu.add(Menu.NONE, R.id.menuShare, Menu.NONE, R.string.share);
            item.setIcon(R.drawable.actionbar_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuShare) {
            // Falls back to the launch url while the WebView has none yet, and to the activity
            // title when the page has no title.
            String pageUrl = StringUtils.isNotBlank(webView.getUrl()) ? webView.getUrl() : url;
            String title = webView.getTitle() != null ? webView.getTitle() : String.valueOf(getTitle());
            // Page title and page url go to the share panel with type SHARE_RES_TYPE_WEB.
            SharePanelActivity.launch(this, title, null, null, pageUrl, title, null, SHARE_RES_TYPE_WEB);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes back in the page first while it can
     */
    @Override
    public void handleBackPressed() {
        // Each back press steps one page back in the history; the page closes only when no history
        // is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.handleBackPressed();
        }
    }

    @Override
    protected Object[] getExtraStats() {
        // Alternating keys and values: url, then source.
        return new Object[]{"url", url, "source", source};
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no share result reaches a destroyed WebView.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareResultReceiver);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
