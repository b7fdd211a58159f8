package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.SportFmRankInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.TaskHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The personal FM, running FM, running summary and program recorder screens, opened the way their
 * callers open them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RadioScreensTest.App.class)
public class RadioScreensTest {
    /** The screens' Application (theme, images, log thread); its link to the play service keeps what is sent. */
    public static class App extends NeteaseMusicApplication {
        final List<Integer> sent = new ArrayList<Integer>();
        private TaskHandler globalHandler;

        @Override
        public void onCreate() {
            HandlerThread thread = new HandlerThread("GlobalHandlerThread");
            thread.start();
            globalHandler = new TaskHandler(thread.getLooper());
            FrescoImageHelper.initialize(this);
        }

        @Override
        public TaskHandler getGlobalHandler() {
            return globalHandler;
        }

        @Override
        public ThemeResourceManager getThemeManager() {
            return ThemeResourceManager.getInstance();
        }

        @Override
        public ThemeResourceManager getThemeResourceManager() {
            return getThemeManager();
        }

        @Override
        public void sendMessageToService(int what, int arg1, int arg2, Object obj) {
            sent.add(what);
        }
    }

    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        starter.run();
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fmPlayersShowWhatTheServiceReports() {
        PlayerRadioActivity radio = open(PlayerRadioActivity.class, () -> PlayerRadioActivity.launch(caller));
        assertEquals(6, radio.getIntent().getIntExtra("playType", 0));
        assertTrue(((App) radio.getApplication()).sent.contains(51));
        MusicInfo song = new MusicInfo(200000, "Morning Run", "The Band", "An Album", 31L);
        radio.dispatchMessage(Message.obtain(null, 51, new Object[]{song, 0, 200000, false, true}));
        assertEquals("Morning Run", text(radio, R.id.musicName));
        assertEquals("The Band", text(radio, R.id.artistName));

        PlayerSportRadioActivity sport = open(PlayerSportRadioActivity.class, () -> PlayerSportRadioActivity.launch(caller));
        assertEquals(7, sport.getIntent().getIntExtra("playType", 0));
        assertEquals(View.VISIBLE, sport.findViewById(R.id.fmSlogan).getVisibility());
        sport.dispatchMessage(Message.obtain(null, 380, 172, 0));
        assertTrue(text(sport, R.id.startBtnDescription).startsWith("172"));
    }

    @Test
    public void runSummaryShowsTheSessionsStepsAndRanking() {
        Profile me = new Profile();
        me.setUserId(5);
        me.setNickname("runner");
        SessionManager.getInstance().setProfile(me);
        ArrayList<SportFmRankInfo> ranks = new ArrayList<>(Arrays.asList(new SportFmRankInfo("Run", "A", 172),
                new SportFmRankInfo("Walk", "B", 150)));
        SportRadioFinishActivity summary = open(SportRadioFinishActivity.class, () -> SportRadioFinishActivity.start(caller,
                System.currentTimeMillis() - 600000, 1200, new ArrayList<>(Arrays.asList(11L, 12L)), ranks, false));
        assertTrue(text(summary, R.id.stepNum).startsWith("1200"));
        assertTrue(text(summary, R.id.duration).startsWith("10:0"));
        assertTrue(text(summary, R.id.titleView).contains("172"));
        assertEquals(2, ((LinearLayout) summary.findViewById(R.id.rankMusicsContainer)).getChildCount());
    }

    @Test
    public void recorderPublishesToTheRadioItWasOpenedFor() {
        RecordProgramActivty recorder = open(RecordProgramActivty.class, () -> RecordProgramActivty.startForRadio(caller, "Morning", 42L));
        recorder.publishProgram(Arrays.asList(7L));
        Intent publish = shadowOf(recorder).getNextStartedActivity();
        assertEquals(PublishProgramActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("Morning", publish.getStringExtra("radioName"));
        assertEquals(42L, publish.getLongExtra("radioId", 0));
    }
}
