/*
 * Drives the home-screen widget providers and the play service together under Robolectric, then
 * reads the results from the widget views and from the service's foreground notification. A test
 * creates a widget through the shadow widget manager, hands the bound service a queue with
 * playOneSong, and polls the main looper until the service's events show in the views. It then
 * clicks a button and checks the service intent that Robolectric records. The widget must be
 * created before playOneSong, because the widget's first update is what asks the service for
 * state. The messages list collects every callback code so that a timeout can report what the
 * service did send.
 */
package com.netease.cloudmusic.module.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.aidl.PlayControlCallback;
import com.netease.cloudmusic.aidl.PlayControllCallbackObject;
import com.netease.cloudmusic.aidl.PlayController;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlayHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The home-screen widgets as the launcher and the play service drive them, and the play service's notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerWidgetTest.PartialUpdates.class)
public class PlayerWidgetTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Robolectric's widget manager with partial updates applied to the widget's views, as the launcher does.
     */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        /**
         * Reapplies each partial update onto the view that Robolectric already inflated for that
         * widget id, so the View objects returned by getViewFor change in place. A test can
         * therefore hold a view or a ProgressBar and watch later updates arrive. An empty id array
         * changes nothing.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Because of the class's Config, this shadow is a PartialUpdates, so createWidget and
     * getViewFor run against a manager whose partial updates reach the views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Scans every broadcast the app has sent so far and keeps the last one whose action matches,
     * so a later request wins over an earlier one. It fails with the action in the message when
     * none matches. Intents without an action never match, because the comparison is
     * action.equals.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull("no broadcast " + action, found);
        return found;
    }

    @Test
    public void addedWidgetShowsTheAppAndAsksThePlayServiceForState() {
        // createWidget runs the provider's update right away, so the view shows the app name
        // before any song is playing.
        int id = widgets.createWidget(PlayerWidget.class, R.layout.player_widget_4x1);

        View view = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.appName), ((TextView) view.findViewById(R.id.widgetText)).getText().toString());
        Intent ask = lastBroadcast("com.netease.cloudmusic.action.UPDATE_APPWIDGET");
        // The default of 0 makes a missing extra fail the check, since the request must carry 1.
        assertEquals(1, ask.getIntExtra("customExtras", 0));
    }

    /**
     * Filled by the service callback and read only to build failure messages; it is a concurrent
     * list so that the callback can add while the test thread reads.
     */
    private final List<Integer> messages = new CopyOnWriteArrayList<Integer>();
    /**
     * Set by playOneSong; it stays null until that method runs.
     */
    private PlayController controller;

    /**
     * Hands the play service that the app binds, as the app does, a queue of one local song (id 7, one minute).
     */
    private PlayService playOneSong() throws Exception {
        // Every media source reports 60000 ms and a 10 ms preparation delay, so the one-second
        // file plays as a one-minute song, which matches the song's 60000 and the progress bar's
        // max.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        PlayService running = session.service(PlayService.class);
        // Binds by calling onBind directly, then wraps the returned binder in the AIDL interface
        // the app uses.
        controller = PlayController.Stub.asInterface(running.onBind(new Intent()));
        // Records the code of each callback; the listener answers false when asked whether the app
        // is in the foreground.
        controller.registerListener(new PlayControlCallback.Stub() {
            @Override
            public void onPlayMessage(int what, int arg1, int arg2, PlayControllCallbackObject obj) {
                messages.add(what);
            }

            @Override
            public boolean isAppInForeground() {
                return false;
            }
        });

        // one second of 8 kHz 8-bit mono silence
        File dir = Files.createTempDirectory("widget").toFile();
        byte[] wav = new byte[44 + 8000];
        byte[] head = {'R', 'I', 'F', 'F', 0x64, 0x1f, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a', 0x40, 0x1f, 0, 0};
        System.arraycopy(head, 0, wav, 0, head.length);
        File song = new File(dir, "song.wav");
        Files.write(song.toPath(), wav);
        ArrayList<MusicInfo> songs = new ArrayList<MusicInfo>();
        songs.add(new LocalMusicInfo(new MusicInfo(60000, "song1", "singer", "album", 7), song.getPath()));
        // The queue goes to the service as serialized bytes in a file; the file's path and its
        // byte count travel with the intent.
        byte[] content = NeteaseMusicUtils.objectToBytes(songs);
        File contentFile = new File(dir, "content");
        try (FileOutputStream out = new FileOutputStream(contentFile)) {
            out.write(content);
        }
        Intent queue = new Intent();
        queue.putExtra("playType", 2);
        queue.putExtra("position", 0);
        // In PlayListModesTest's list of modes, playMode 1 is in order, and position 0 picks the
        // only song.
        queue.putExtra("playMode", 1);
        PlayHelper.getInstance(controller).sendDescriptorWithIntent(null, content.length, queue, contentFile.getPath());
        return running;
    }

    @Test
    public void showsThePlayServiceStateAndSendsItsButtonsToThePlayService() throws Exception {
        // the first widget asks the play service, through the app, for progress ticks
        int id = widgets.createWidget(PlayerWidgetFourTwo.class, R.layout.player_widget_4x2);
        playOneSong();

        // the service's first play event rebuilds the widget on the service's thread
        long end = System.currentTimeMillis() + 15000;
        // getViewFor is called again on each pass, and each pass idles the main looper for 50 ms
        // so that the service's posted updates can run.
        while (!"song1".equals(((TextView) widgets.getViewFor(id).findViewById(R.id.widgetText)).getText().toString())) {
            if (System.currentTimeMillis() > end) {
                fail("widget shows no song, callbacks " + messages);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Fetched once; the later checks rely on PartialUpdates reapplying updates into this same
        // view.
        View view = widgets.getViewFor(id);
        assertEquals("singer", ((TextView) view.findViewById(R.id.widgetTextSub)).getText().toString());

        ProgressBar progress = view.findViewById(R.id.widgetProgress);
        // Progress counts milliseconds, because its max equals the 60000 ms duration, so 500 means
        // half a second has played.
        while (progress.getProgress() < 500) {
            if (System.currentTimeMillis() > end) {
                fail("no progress, callbacks " + messages);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(60000, progress.getMax());
        String time = ((TextView) view.findViewById(R.id.widgetCurrentTime)).getText().toString();
        // 60000 ms shows as 01:00; the played time is only checked for its mm:ss shape, because it
        // depends on how far playback has got.
        assertTrue(time, time.matches("\\d\\d:\\d\\d / 01:00"));

        // the song is liked elsewhere in the app
        ImageView star = view.findViewById(R.id.widgetStar);
        Profile.addStarMusicIds(Arrays.asList(7L), false);
        ShadowLooper.idleMainLooper();
        // A drawable can't be compared directly, so the check uses the resource id it was created
        // from.
        assertEquals(R.drawable.widget_unstar_selector, shadowOf(star.getDrawable()).getCreatedFromResId());

        // Clearing the started services first makes getNextStartedService return the click's
        // intent, not an earlier service start.
        shadowOf(app).clearStartedServices();
        view.findViewById(R.id.widgetNext).performClick();
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull(next);
        assertEquals("com.netease.cloudmusic.PLAYNEXT", next.getAction());
        // Widget buttons carry action_source 2; ReceiversTest expects 3 from media keys.
        assertEquals(2, next.getIntExtra("action_source", 0));
    }

    /** Liking the program that plays marks the widget's like button. */
    @Test
    public void likingThePlayingProgramMarksTheWidgetsLike() throws Exception {
        // The widget is created before playback so that the playing program's state reaches it.
        int id = widgets.createWidget(PlayerWidgetFourTwo.class, R.layout.player_widget_4x2);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        AppSession.waitFor(NeteaseMusicApplication.getInstance()::isPlayServiceConnected);
        ArrayList<Program> programs = new ArrayList<Program>();
        programs.add(ApiClient.getInstance().getProgram(61));
        PlayerActivityBase.playProgramList(Robolectric.buildActivity(Activity.class).setup().get(), programs, 0, null, false);
        // Waits until program 61 is playing and the widget shows its like button, so the like
        // below applies to a widget that is already showing the program.
        AppSession.waitFor(() -> PlayService.getPlayingProgram() != null && PlayService.getPlayingProgram().getId() == 61
                && widgets.getViewFor(id).findViewById(R.id.widgetLike).getVisibility() == View.VISIBLE);
        // the program's counts, which the service asks the server for on its start, have come
        AppSession.finishTasks();

        // the like that the program's like button sends once the server has it
        app.sendBroadcast(new Intent("com.netease.cloudmusic.action.PRAISE_PROGRAM").putExtra("programId", 61L)
                .putExtra("programIsLiked", true).putExtra("praiseCount", 1));
        // Polls until the like button's drawable comes from the liked resource. The null check
        // covers a button that has no drawable yet.
        AppSession.waitFor(() -> {
            ImageView like = widgets.getViewFor(id).findViewById(R.id.widgetLike);
            return like.getDrawable() != null && shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.widget2_liked_selector;
        });
    }

    @Test
    public void playEventPostsTheNotificationWithItsControls() throws Exception {
        PlayService running = playOneSong();
        long end = System.currentTimeMillis() + 15000;
        // Idles the main looper in 50 ms steps until the service has called startForeground; after
        // 15 seconds it fails and lists the callbacks it received.
        while (shadowOf(running).getLastForegroundNotification() == null) {
            if (System.currentTimeMillis() > end) {
                fail("no notification, callbacks " + messages);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, shadowOf(running).getLastForegroundNotificationId());
        // apply inflates a new view hierarchy from the notification's RemoteViews, so clicking a
        // button fires the PendingIntent the service set, which Robolectric records as a started
        // service.
        View view = shadowOf(running).getLastForegroundNotification().contentView.apply(app, null);
        assertEquals("song1", ((TextView) view.findViewById(R.id.notifyTitle)).getText().toString());

        // Cleared so that the toggle click's intent is the next one returned.
        shadowOf(app).clearStartedServices();
        view.findViewById(R.id.playNotificationToggle).performClick();
        Intent toggle = shadowOf(app).getNextStartedService();
        assertNotNull(toggle);
        assertEquals("com.netease.cloudmusic.TOGGLEPAUSE", toggle.getAction());
    }
}
