/*
 * Opens each settings sub-screen through its own starter, clicks one of its rows, and checks that
 * the matching AppPreferences value or shown text changed. A second test follows the help screen's
 * feedback button into the feedback form and submits it. Values written before a screen opens,
 * such as the lock pattern and the cache limit, are the ones that screen is expected to show, so
 * those setters must run before open.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings sub-screens, the about screen and the help and feedback screens, opened the way
 * SettingActivity opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensALSettingsTest extends ScreensALSupport {

    @Test
    public void settingScreensShowAndStoreTheirPrefs() {
        // The version name is read with NeteaseMusicUtils and must be non-empty. The label must
        // end with a space, a V and that name, so a name x.y gives a label ending " Vx.y".
        AboutActivity about = open(AboutActivity.class, () -> AboutActivity.start(caller));
        String version = NeteaseMusicUtils.getVersionName(about);
        assertTrue(version != null && !version.isEmpty());
        assertTrue(((TextView) about.findViewById(R.id.appVersion)).getText().toString().endsWith(" V" + version));
        AppSession.assertOnScreen(about.findViewById(R.id.appVersion));

        LineCtrlActivity lineCtrl = open(LineCtrlActivity.class, () -> LineCtrlActivity.start(caller));
        SwitchCompat lineSwitch = (SwitchCompat) lineCtrl.findViewById(R.id.linectrlSwitch);
        // Line control must start switched on. The click turns it off, and reading lineControl
        // with a default of true shows the key was written as false.
        assertTrue(lineSwitch.isChecked());
        lineCtrl.findViewById(R.id.lineCtrlItem).performClick();
        assertFalse(AppPreferences.getPreferences().getBoolean("lineControl", true));

        DlnaSettingActivity dlna = open(DlnaSettingActivity.class, () -> DlnaSettingActivity.start(caller));
        // The state is read before the click, so the check holds whichever way the switch starts:
        // one click flips it, and the show-devices switch is enabled exactly when DLNA is on.
        boolean wasOn = AppPreferences.isDlnaSwitchOn();
        dlna.findViewById(R.id.dlnaSwitchArea).performClick();
        assertEquals(!wasOn, AppPreferences.isDlnaSwitchOn());
        assertEquals(!wasOn, dlna.findViewById(R.id.dlnaShowDevicesSwitch).isEnabled());

        // A non-zero pattern is stored before the screen opens so that its switch starts checked.
        AppPreferences.setLockScreenPattern(3);
        LockScreenCtrlActivity lock = open(LockScreenCtrlActivity.class, () -> LockScreenCtrlActivity.start(caller));
        assertTrue(((SwitchCompat) lock.findViewById(R.id.linectrlSwitch)).isChecked());
        lock.findViewById(R.id.lockCtrlItem).performClick();
        // switching the lock-screen controls off keeps which of the two was chosen
        assertEquals(1, AppPreferences.getLockScreenPattern());

        // Stored before open, the limit of 300 must show as "300M" and be on screen.
        AppPreferences.setCacheLimit(300);
        ClearCacheActivity cache = open(ClearCacheActivity.class, () -> ClearCacheActivity.start(caller));
        assertEquals("300M", ((TextView) cache.findViewById(R.id.cacheCeilNum)).getText().toString());
        AppSession.assertOnScreen(cache.findViewById(R.id.cacheCeilNum));
        AppSession.assertOnScreen(cache.findViewById(R.id.autoClearCache));
        cache.findViewById(R.id.autoClearCache).performClick();
        // The default of false makes this pass only if the click wrote true.
        assertTrue(AppPreferences.getPreferences().getBoolean("autoClearCache", false));

        Intent profit = new Intent().putExtra("extra_key_profit_num", 3.456d);
        // Built straight from an intent carrying 3.456. The screen must show it to two decimals
        // rounded, 3.46 rather than a cut 3.45.
        FansProfitActivity fans = Robolectric.buildActivity(FansProfitActivity.class,
                profit.setClass(caller, FansProfitActivity.class)).setup().get();
        assertEquals("3.46", ((TextView) fans.findViewById(R.id.profitNum)).getText().toString());
    }

    @Test
    public void helpScreenLeadsToFeedbackThatReachesTheServer() throws Exception {
        // The help and feedback screens run with a signed-in session, and the feedback is expected
        // to come back as a sent toast.
        session.signIn("13800000000", "123456");
        FeedAndCommonProblemActivity help = open(FeedAndCommonProblemActivity.class, () -> FeedAndCommonProblemActivity.start(caller));
        assertEquals(help.getString(R.string.feedback), ((TextView) help.findViewById(R.id.feedAction)).getText().toString());
        AppSession.assertOnScreen(help.findViewById(R.id.feedAction));
        help.findViewById(R.id.feedAction).performClick();
        // The click only records the started intent. FeedbackActivity is then built from that same
        // intent, so any extras the help screen set reach the form.
        Intent feedbackIntent = shadowOf(help).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedbackIntent.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, feedbackIntent).setup().get();
        ((EditText) feedback.findViewById(R.id.feedbackContent)).setText("歌词不同步");
        // The menu item with id 1 is fired. The wait then polls until the latest toast reads the
        // sent text, and only after that must the form be finishing.
        shadowOf(feedback).clickMenuItem(1);
        waitFor(() -> feedback.getString(R.string.feedbackSent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(feedback.isFinishing());
    }
}
