package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.AlarmMusicFragment;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.module.alarm.AlarmManagerHelper;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.AppPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.xjy.android.nova.widget.NovaRecyclerView;

/**
 * The alarm clock: the settings screen and the bell picker it opens for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensALAlarmTest extends ScreensALSupport {

    @Test
    public void alarmClockPicksABellAndPreviewsIt() throws Exception {
        AlarmClockMusicActivity clock = open(AlarmClockMusicActivity.class, () -> AlarmClockMusicActivity.start(caller, false));
        // the time and ring rows are on screen, to be tapped
        waitFor(() -> onScreen(clock.findViewById(R.id.alarmClockTimeContainer)) && onScreen(clock.findViewById(R.id.alarmClockSetBellContainer)));
        assertEquals(AlarmManagerHelper.getTimeText(), ((TextView) clock.findViewById(R.id.alarmClockTime)).getText().toString());
        TextView songName = (TextView) clock.findViewById(R.id.alarmClockSongName);
        assertEquals(clock.getString(R.string.alarmClockOfficalBellMusicName), songName.getText().toString());

        clock.findViewById(R.id.alarmClockSetBellContainer).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(clock).getNextStartedActivityForResult();
        assertEquals(AlarmMusicCategoryActivity.ALARM_MUSICIAN_REQUEST, pick.requestCode);
        AlarmMusicCategoryActivity category = Robolectric.buildActivity(AlarmMusicCategoryActivity.class, pick.intent).setup().get();
        assertEquals(2, category.getViewPager().getAdapter().getCount());
        category.returnResult(AlarmMusicCategoryActivity.ALARM_TYPE_RANDOM, null, null);
        ShadowActivity picked = shadowOf(category);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        shadowOf(clock).receiveResult(pick.intent, picked.getResultCode(), picked.getResultIntent());
        assertEquals(clock.getString(R.string.alarmMusicPlayRandomPlay), songName.getText().toString());
        assertTrue(AlarmManagerHelper.isRandomBell());

        // the switch sets the alarm on the system's alarm clock, and takes it off again
        AlarmManager alarms = clock.getSystemService(AlarmManager.class);
        SwitchCompat on = (SwitchCompat) clock.findViewById(R.id.alarmClockTimeSettingSwitch);
        for (int i = 0; i < 2; i++) {
            on.performClick();
            assertEquals(on.isChecked(), shadowOf(alarms).getNextScheduledAlarm() != null);
        }
    }

    /**
     * Previewing the official ring plays the packaged ring on the alarm stream until the two-minute
     * trial ends: the pause it makes reports back as "leave" and ends the trial once more, the
     * next pause has nothing to pause, and the screen closes.
     */
    @Test
    public void officialRingPreviewEndsItsTrialAndCloses() {
        // the player engine reads every song through a MediaDataSource, one key for the shadow
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((MediaDataSource) null),
                new ShadowMediaPlayer.MediaInfo(10 * 60 * 1000, 10));
        int toasts = ShadowToast.shownToastCount();
        // the screen's endless wave animations run the clock on frame by frame while it opens
        AlarmAlertScreenActivity alert = open(AlarmAlertScreenActivity.class,
                () -> AlarmAlertScreenActivity.startPreview(caller, "", null, new AlarmInfo(-10000), 1));
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(alert.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_ALARM, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);
        assertTrue(SystemClock.uptimeMillis() >= 2 * 60 * 1000);
        assertEquals(alert.getString(R.string.alarmClockTrialFinish), ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertTrue(alert.isFinishing());
    }

    /**
     * On mobile data with "Wi-Fi only" set, a member's tap on a ring's download is stopped by the
     * Wi-Fi-only dialog; once the user lets the app use mobile data there, the next tap asks first
     * whether to spend data on the ring, and nothing downloads before the answer.
     */
    @Test
    public void aRingDownloadOnMobileDataAsksFirstAfterTheWifiOnlyStop() throws Exception {
        // a pro member (ring downloads are theirs) without a data plan
        session.signIn("13900000000", "654321");
        SessionManager.getInstance().getProfile().setVipType(11);
        AlarmMusicCategoryActivity category = open(AlarmMusicCategoryActivity.class, () -> AlarmMusicCategoryActivity.launch(caller));
        AlarmMusicFragment rings = (AlarmMusicFragment) category.getSupportFragmentManager().getFragments().get(0);
        final NovaRecyclerView list = (NovaRecyclerView) rings.getView().findViewById(R.id.rcmdList);
        // the second card, the first of the server's rings, once the list holds it (not a loading row)
        waitFor(() -> list.getLayoutManager().findViewByPosition(1) != null
                && list.getLayoutManager().findViewByPosition(1).findViewById(R.id.downloadTv) != null);
        TextView download = (TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.downloadTv);
        // the phone leaves Wi-Fi for mobile data, with the app set to Wi-Fi only
        shadowOf(category.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AppPreferences.getPreferences().edit().putBoolean("connectOnlyInWiFI", true).commit();
        download.performClick();
        MaterialDialog wifiOnly = (MaterialDialog) ShadowDialog.getLatestDialog();
        wifiOnly.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        download.performClick();
        MaterialDialog asked = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(asked != wifiOnly && asked.isShowing());
        assertEquals(category.getString(R.string.downloadAlarmInMobilePrompt), asked.getContentView().getText().toString());
        assertTrue(!category.getString(R.string.downloadingRing).equals(download.getText().toString()));
    }

    /**
     * A local song chosen as the bell, then random play: the alarm rings one of the local songs, the
     * only one here, not the official ring.
     */
    @Test
    public void aRandomBellRingsALocalSong() throws Exception {
        // a song the local scan saved
        LocalMusicInfo song = new LocalMusicInfo();
        song.setFilePath(File.createTempFile("bell", ".mp3").getAbsolutePath());
        song.setMusicName("本地的歌");
        song.setDuration(3000);
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(song, false, false) != 0);
        AlarmClockMusicActivity clock = open(AlarmClockMusicActivity.class, () -> AlarmClockMusicActivity.start(caller, false));
        for (int type : new int[]{AlarmMusicCategoryActivity.ALARM_TYPE_LOCAL, AlarmMusicCategoryActivity.ALARM_TYPE_RANDOM}) {
            clock.findViewById(R.id.alarmClockSetBellContainer).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(clock).getNextStartedActivityForResult();
            AlarmMusicCategoryActivity category = Robolectric.buildActivity(AlarmMusicCategoryActivity.class, pick.intent).setup().get();
            category.returnResult(type, null, song);
            shadowOf(clock).receiveResult(pick.intent, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
        }
        // the alarm goes off
        Robolectric.buildActivity(AlarmAlertScreenActivity.class, new Intent().setClassName(clock, AlarmAlertScreenActivity.class.getName())).setup();
        assertFalse(AlarmManagerHelper.isUseLocalRing());
        assertEquals(song.getFilePath(), AlarmManagerHelper.getRingUrl());
    }

    /** Shown, with a height, inside the window. */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(new android.graphics.Rect());
    }
}
