package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.ThemeDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.theme.core.ThemeManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** Buying a theme for money from its screen, as the app does it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ThemeBuyJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    /** The theme's screen: tap its button, confirm the price, choose a way to pay (1 a payment app, 2 the web page). */
    private static ThemeDetailActivity buy(ThemeInfo theme, int payMethod) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeDetailActivity.class).putExtra("theme_info", theme);
        ThemeDetailActivity screen = Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
        screen.findViewById(R.id.button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ListView methods = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(methods).performItemClick(payMethod);
        return screen;
    }

    /** An order is made and left unpaid, whichever way the user pays; the theme is not given. */
    @Test
    public void boughtThemeStaysUnpaid() throws Exception {
        session.signIn("13800000000", "123456");
        ThemeInfo autumn = null;
        for (ThemeInfo theme : ApiClient.getInstance().getThemes()) {
            if (theme.getId() == 12) {
                autumn = theme;
            }
        }
        // the web pay page of the new order, which answers unpaid
        ThemeDetailActivity screen = buy(autumn, 2);
        AppSession.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        Intent page = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(EmbedBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("/payfee?orderId="));
        try (InputStream in = new URL(page.getStringExtra("url")).openStream()) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(body, body.contains("3.00 元") && body.contains("未支付"));
        }
        // a payment app: none is here, so the payment ends unpaid and the screen still offers to buy
        ThemeDetailActivity again = buy(autumn, 1);
        AppSession.waitFor(() -> {
            for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("com.netease.cloudmusic.action.PAY_FINISHED".equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(again.getString(R.string.buy), ((TextView) again.findViewById(R.id.buttonText)).getText().toString());
        assertFalse(ThemeManager.getInstance().isDownloading(12));
        assertFalse(ThemeManager.getInstance().isThemeDownloaded(12));
    }
}
