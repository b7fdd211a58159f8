package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.netease.cloudmusic.activity.AlarmAlertScreenActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.alarm.AlarmManagerHelper;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.HttpDnsManager;
import com.netease.httpdns.cache.DnsCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * What the app does by itself, on the manifest's Application: the start-up's upgrade steps, the HTTP-DNS part and
 * the global worker thread, the alarm's snoozes, a downloaded song in the local music, and an activity page that
 * doesn't exist.
 */
@RunWith(RobolectricTestRunner.class)
// Native graphics gives these tests a Robolectric sandbox of their own (with AppStartTest's), so the songs,
// downloads and files they store in the app's static databases don't reach the tests in the default one.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private final NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();

    private static void runClock(int seconds) {
        for (int second = 0; second < seconds; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void theNextStartRunsTheUpgradeStepsFromTheInstalledVersion() {
        // the first start records the version the manifest gives
        assertEquals(68, AppPreferences.getPreferences().getInt("preVersion", 0));

        // an older version's data, then the app starts again after the update
        AppPreferences.getPreferences().edit().putInt("preVersion", 67).putBoolean("showFreeflowInactiveFlag", false).commit();
        try {
            app.onCreate();
        } catch (UnsatisfiedLinkError e) {
            // the wake-up library, loaded after the upgrade steps, isn't on this machine
        }
        assertEquals(68, AppPreferences.getPreferences().getInt("preVersion", 0));
        // the upgrade step for version 68 carried the data-plan prompt setting over
        assertFalse(app.getSharedPreferences("operator_free2", Context.MODE_PRIVATE).getBoolean("show_status_change_prompt", true));
    }

    @Test
    public void httpDnsLooksUpWithoutAnAesKeyAndTheWorkerThreadOutlivesItsLog() throws Exception {
        // as the play process's start-up sets it up (isPlayProcess() is false there)
        HttpDnsManager.init(app, false);
        // no HTTP-DNS server answers here: the lookup gives nothing, and doesn't throw
        DnsCache.getInstance().getIpList("music.example");

        // the push service's loop opens the HTTP-DNS log
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        File dnsLog = new File((String) ReflectionHelpers.callInstanceMethod(HttpDnsManager.getInstance(), "getLogDir"));
        AppSession.waitFor(dnsLog::isDirectory);
        // signing in; the log rotates and the old logs are uploaded on the global worker thread
        session.signIn("13800000000", "123456");
        runClock(40);
        final boolean[] ran = {false};
        app.getGlobalHandler().post(() -> ran[0] = true);
        AppSession.waitFor(() -> ran[0]);
        push.destroy();
    }

    @Test
    public void anAlarmLeftRingingSnoozesUntilItsLimit() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the alarm goes off
        Intent ring = new Intent().setClassName(app, AlarmAlertScreenActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (int snoozes = 1; snoozes <= AlarmManagerHelper.MAX_SNOOZE_COUNT - 1; snoozes++) {
            ActivityController<AlarmAlertScreenActivity> screen = Robolectric.buildActivity(AlarmAlertScreenActivity.class, ring).setup();
            ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
            ShadowLooper.idleMainLooper();
            assertTrue(screen.get().isFinishing());
            assertEquals(snoozes, AlarmManagerHelper.getSnoozeCount());
            screen.pause().stop().destroy();
            // it rings again 5 minutes later
            ShadowAlarmManager.ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
            assertNotNull(snooze);
            ring = shadowOf(snooze.operation).getSavedIntent();
        }
        // the last ring ends it
        ActivityController<AlarmAlertScreenActivity> screen = Robolectric.buildActivity(AlarmAlertScreenActivity.class, ring).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(app.getString(R.string.alarmClockHasFinishNoTipMore),
                ((TextView) screen.get().findViewById(R.id.normalCenter)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void aSnoozedAlarmRingsNoMoreOnceItsScreenCloses() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        Intent ring = new Intent().setClassName(app, AlarmAlertScreenActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<AlarmAlertScreenActivity> screen = Robolectric.buildActivity(AlarmAlertScreenActivity.class, ring).setup();
        // left ringing, it snoozes and closes
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(screen.get().isFinishing());
        ShadowAudioManager.AudioFocusRequest ringing = audio.getLastAudioFocusRequest();
        assertNotNull(ringing);
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // the ring doesn't start again: nothing asks for the sound once the screen is gone
        assertSame(ringing, audio.getLastAudioFocusRequest());
    }

    @Test
    public void aDownloadedSongIsAmongTheLocalSongsMatchedToItself() throws Exception {
        MusicInfo music = ApiClient.getInstance().getMusicInfo(101);
        music.setSp(ApiClient.getInstance().getSongPrivileges(101).get(101));
        DownloadService.enqueueMusic(app, music);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName()) && intent.getExtras() != null) {
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            }
        }
        AppSession.waitFor(() -> {
            for (LocalMusicInfo local : LocalMusicManager.getInstance().queryLocalMusics(false, null)) {
                if (local.getRealMatchId() == 101) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anActivityPageThatDoesNotExistCloses() throws Exception {
        ActivityController<SubjectActivity> page = Robolectric.buildActivity(SubjectActivity.class,
                new Intent(app, SubjectActivity.class).putExtra("id", 95L).putExtra("res_type", -3)).setup();
        AppSession.waitFor(() -> "夏天的歌".equals(String.valueOf(page.get().getTitle())));
        assertFalse(page.get().isFinishing());

        ActivityController<SubjectActivity> missing = Robolectric.buildActivity(SubjectActivity.class,
                new Intent(app, SubjectActivity.class).putExtra("id", 999L).putExtra("res_type", -3)).setup();
        AppSession.waitFor(() -> missing.get().isFinishing());
    }
}
