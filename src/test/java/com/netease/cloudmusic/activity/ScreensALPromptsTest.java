/*
 * Drives the introduction pager and three prompt screens through their click handlers, then checks
 * what each hands back: a result intent and a stored preference, a finish, a settings intent, or a
 * hosted form. Each screen is opened through the inherited open helper from the shared caller
 * activity, so it is created with the intent its own starter built. The two introduction tests
 * share openWithBundleTicked. It commits the preferences, writes a one-byte package file limited
 * to its owner and ticks the bundle box, so the permission and installer checks start from a known
 * state.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ApplyForRadioFragment;
import com.netease.cloudmusic.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The first-run introduction and the small prompt screens: paused downloads, the floating-lyric
 * permission and the radio application form.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensALPromptsTest extends ScreensALSupport {

    /**
     * The screens run in one sequence on one caller. Only the radio form needs a session, so
     * sign-in comes after the three screens that are checked without one.
     */
    @Test
    public void introductionAndPromptsAnswerTheirCallers() throws Exception {
        IntroduceActivity intro = open(IntroduceActivity.class, () -> IntroduceActivity.start(caller, 1, false));
        // The introduction pager must hold exactly four pages; adding or removing a page means
        // changing this count.
        assertEquals(4, ((ViewPager) intro.findViewById(R.id.introduceViewPager)).getAdapter().getCount());
        // performClick runs the handler at once on the main thread, so the result code, the result
        // extra and the preference are read straight after without idling the looper.
        intro.findViewById(R.id.loginOrRegister).performClick();
        ShadowActivity introShadow = shadowOf(intro);
        assertEquals(Activity.RESULT_OK, introShadow.getResultCode());
        assertTrue(introShadow.getResultIntent().getBooleanExtra("coolpad_login", false));
        // Reading with a default of true makes this fail if the key was never written, so the
        // click must both store firstOpenApp and store it as false.
        assertFalse(AppPreferences.getPreferences().getBoolean("firstOpenApp", true));

        DownloadPromptActivity download = open(DownloadPromptActivity.class, () -> DownloadPromptActivity.launch(caller));
        assertEquals(download.getString(R.string.downloadPausedTitle), ((TextView) download.findViewById(R.id.promptTitle)).getText().toString());
        // The negative button closes the prompt; isFinishing reports the finish() call even though
        // the activity is not destroyed here.
        download.findViewById(R.id.promptNegative).performClick();
        assertTrue(download.isFinishing());

        FloatLyricPermissionDialogActivity lyric = open(FloatLyricPermissionDialogActivity.class, () -> FloatLyricPermissionDialogActivity.start(caller));
        lyric.findViewById(R.id.promptPositive).performClick();
        // getNextStartedActivity pops the intent fired by the positive button, and the same click
        // must also finish the dialog activity.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(lyric).getNextStartedActivity().getAction());
        assertTrue(lyric.isFinishing());

        // applying for a radio of one's own needs a signed-in user
        session.signIn("13800000000", "123456");
        ApplyForRadioActivity apply = open(ApplyForRadioActivity.class, () -> ApplyForRadioActivity.start(caller));
        // Title and hosted fragment are checked right after open, so the form has to be attached
        // during setup with no wait on the looper.
        assertEquals(apply.getString(R.string.applyForRadio), apply.getTitle().toString());
        assertTrue(apply.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ApplyForRadioFragment);
    }

    /** Leaving the introduction with the partner app ticked hands its package to the installer, unwritable by other apps. */
    @Test
    public void bundledAppPackageIsNotWritableByOtherApps() throws Exception {
        // The package file sits in the caller's cache directory, so the test can create it and
        // read its POSIX permissions itself.
        File apk = new File(caller.getCacheDir(), "kaola.apk");
        IntroduceActivity intro = openWithBundleTicked(apk);
        intro.findViewById(R.id.useNow).performClick();
        // The wait ends once others can read the file, which shows the click's handling has
        // reached the permission change. Only then does the missing others-write bit mean
        // anything, because the file started as rw-------.
        waitFor(() -> Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    /** Swiping left on the last introduction page leaves it once, opening the partner app's installer once. */
    @Test
    public void swipeOnLastPageOpensInstallerOnce() throws Exception {
        IntroduceActivity intro = openWithBundleTicked(new File(caller.getCacheDir(), "kaola.apk"));
        // Idling lets the pager lay out its pages first, so getChildAt(0) returns a page that can
        // receive the touch.
        ShadowLooper.idleMainLooper();
        View page = ((ViewPager) intro.findViewById(R.id.introduceViewPager)).getChildAt(0);
        // A down at x 100, then moves to 90 and 80 on the same row, make a 20-pixel leftward drag
        // at event times 0, 10 and 20 ms. No UP follows, so the screen must react to the moves
        // themselves.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 80, 100, 0));
        // Every started intent is drained and only ACTION_VIEW ones are counted. Other launches
        // are ignored, but if both moves each opened the installer the total would be 2 and the
        // check would fail.
        int installers = 0;
        for (Intent started; (started = shadowOf(intro).getNextStartedActivity()) != null; ) {
            installers += Intent.ACTION_VIEW.equals(started.getAction()) ? 1 : 0;
        }
        assertEquals(1, installers);
    }

    /**
     * Both preferences are committed before the screen opens, so it reads them as it is created.
     * The one-byte file is narrowed to owner read and write, so any others-read bit seen later was
     * set by the screen.
     */
    private IntroduceActivity openWithBundleTicked(File apk) throws Exception {
        AppPreferences.getPreferences().edit().putBoolean("kaolaBundle", true).putBoolean("firstOpenApp", false).commit();
        Files.write(apk.toPath(), new byte[]{1});
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        IntroduceActivity intro = open(IntroduceActivity.class, () -> IntroduceActivity.start(caller, 1, false));
        ((CheckBox) intro.findViewById(R.id.bundleInstall)).setChecked(true);
        return intro;
    }
}
