/*
 * Tests EmbedBrowserActivity's URL handling and its menu. The first test builds the activity from
 * an intent with a URL and calls its web view's client directly through ShadowWebView. There, an
 * http URL loads in place, while an orpheus-scheme URL finishes the activity and starts the
 * redirect intent. The second builds activities from the intents of startWithShareTarget and
 * startWithTitle and compares their options menus and titles.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import org.robolectric.RuntimeEnvironment;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EmbedBrowserActivityTest {
    @Rule
    public final AppSession session = new AppSession();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pageFinishingOnAppSchemeClosesAndOpensTheRedirect() {
        Intent redirect = new Intent(context, AlbumActivity.class).putExtra("PL_AL_ID", 7L);
        Intent intent = new Intent(context, EmbedBrowserActivity.class)
                .putExtra(EmbedBrowserActivity.EXTRA_URL, "http://127.0.0.1/m/pay?id=7")
                .putExtra(EmbedBrowserActivity.EXTRA_REDIRECT_INTENT, redirect);
        EmbedBrowserActivity activity = Robolectric.buildActivity(EmbedBrowserActivity.class, intent).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        // Building the activity loads EXTRA_URL into the web view straight away.
        assertEquals("http://127.0.0.1/m/pay?id=7", webView.getLastLoadedUrl());

        // Returning false leaves an ordinary http URL to the web view itself, and the activity
        // stays open.
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1/m/pay/next"));
        assertFalse(activity.isFinishing());
        // The orpheus URL is consumed (true) and finishes the activity in the same call, so
        // isFinishing is already true without idling the looper.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "orpheus://pay/finished"));
        assertTrue(activity.isFinishing());
        // The started intent is the redirect taken from the extra, with its PL_AL_ID long of 7
        // intact.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7L, started.getLongExtra("PL_AL_ID", 0));
    }

    @Test
    public void onlyShareTargetPagesOfferShareAndTheTitleComesFromTheCaller() {
        EmbedBrowserActivity.startWithShareTarget(context, "http://127.0.0.1/m/event");
        // startWithShareTarget starts from the application context, so the intent is read from the
        // application's shadow, not an activity's.
        Intent shareIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<EmbedBrowserActivity> shareable = Robolectric.buildActivity(EmbedBrowserActivity.class, shareIntent).setup();
        Menu menu = shadowOf(shareable.get()).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menuShare));

        EmbedBrowserActivity.startWithTitle(context, "http://127.0.0.1/m/survey", "survey");
        Intent titled = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EmbedBrowserActivity plain = Robolectric.buildActivity(EmbedBrowserActivity.class, titled).setup().get();
        // A page opened through startWithTitle has no share item and uses the title it was given.
        assertNull(shadowOf(plain).getOptionsMenu().findItem(R.id.menuShare));
        assertEquals("survey", plain.getTitle().toString());
    }
}
