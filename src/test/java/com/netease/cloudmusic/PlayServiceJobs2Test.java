package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.activity.PlayerSportRadioActivity;
import com.netease.cloudmusic.activity.SportRadioFinishActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.offline.OfflineMusicManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The play service's players on the running app: switching from a program to the running FM, and a run in the
 * running FM ended.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own, as PlayServiceJobsTest's, so what the player stores doesn't reach the tests in the default one
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayServiceJobs2Test {
    private List<ServiceController<?>> services;

    @Rule
    public final AppSession session = new AppSession() {
        @Override
        public List<ServiceController<?>> bindServices(NeteaseMusicApplication app) {
            return services = super.bindServices(app);
        }
    };

    private final NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();

    @Test
    public void theRunningFmOpensWhileAProgramPlays() throws Exception {
        PlayServiceJobsTest.connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ArrayList<Program> programs = new ArrayList<Program>();
        programs.add(ApiClient.getInstance().getProgram(61));
        PlayerActivityBase.playProgramList(screen, programs, 0, null, false);
        AppSession.waitFor(() -> PlayService.getPlayingProgram() != null && PlayService.getPlayingProgram().getId() == 61);

        // the service tells the app about the switch while it builds the running FM's player
        PlayerSportRadioActivity sport = AppSession.open(screen, PlayerSportRadioActivity.class,
                () -> PlayerSportRadioActivity.launch(screen));
        AppSession.waitFor(() -> PlayService.getPlayerState() == 7);
        // the app takes in what the service sent it, and the running FM waits for the first steps
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, sport.findViewById(R.id.fmSlogan).getVisibility());
    }

    @Test
    public void aRunEndsWithItsSummaryWithoutAStepCounter() throws Exception {
        session.signIn("13800000000", "123456");
        PlayServiceJobsTest.connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // a runner who has seen the page's guide and its ad (slot 81) before; this machine has no step sensor
        AppPreferences.markSportRadioPageEntered();
        AppPreferences.setSportRadioAdStartTime(ApiClient.getInstance().getAds(Arrays.asList("81_0")).valueAt(0).getStartTime());
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PlayerSportRadioActivity sport = AppSession.open(screen, PlayerSportRadioActivity.class,
                () -> PlayerSportRadioActivity.launch(screen));
        // with no step rate found the page says so, and has the service track the run from now
        TextView rate = sport.findViewById(R.id.startBtnDescription);
        AppSession.waitFor(() -> rate.getText().toString().startsWith(app.getString(R.string.stepRateOfNoResult)));

        // the notification's next button starts the songs
        services.get(0).withIntent(new Intent(app, PlayService.class).setAction("com.netease.cloudmusic.PLAYNEXT")).startCommand(0, 2);
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() > 0
                && PlayService.getCurrentPosition() > 0);
        // the player thread has taken in that the song plays (and set its 10 s mark on the clock)
        final boolean[] taken = {false};
        session.service(PlayService.class).postToPlayer(() -> taken[0] = true);
        AppSession.waitFor(() -> taken[0]);
        // the song plays for more than 10 s, so it counts as listened to
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);

        String song = PlayService.getPlayingMusic().getMusicName();

        // the runner leaves and confirms: the run's summary opens
        sport.onBackPressed();
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> {
            Intent next = shadowOf(sport).peekNextStartedActivity();
            return next != null && SportRadioFinishActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // its rank rows show the song that was run to
        SportRadioFinishActivity summary = Robolectric.buildActivity(SportRadioFinishActivity.class,
                shadowOf(sport).getNextStartedActivity()).setup().get();
        LinearLayout rows = summary.findViewById(R.id.rankMusicsContainer);
        assertEquals(1, rows.getChildCount());
        assertEquals(song, ((TextView) rows.getChildAt(0).findViewById(R.id.musicName)).getText().toString());
    }

    @Test
    public void aRunThatLosesWiFiGoesOnWithTheCachedSongs() throws Exception {
        session.signIn("13800000000", "123456");
        PlayServiceJobsTest.connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        AppPreferences.markSportRadioPageEntered();
        // the app knows it is on Wi-Fi, and the runner turns on offline mode, which caches songs
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        OfflineMusicManager.getInstance().enableAndStart();
        AppSession.waitFor(() -> OfflineMusicManager.getInstance().getOfflineMusics().size() > 0);
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AppSession.open(screen, PlayerSportRadioActivity.class, () -> PlayerSportRadioActivity.launch(screen));
        services.get(0).withIntent(new Intent(app, PlayService.class).setAction("com.netease.cloudmusic.PLAYNEXT")).startCommand(0, 2);
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() > 0
                && !PlayService.isPlayerIdle());

        // the network goes: the page hands the cached songs to the player thread, and the next song is a cached one
        network(null);
        final boolean[] handed = {false};
        session.service(PlayService.class).postToPlayer(() -> handed[0] = true);
        AppSession.waitFor(() -> handed[0]);
        services.get(0).withIntent(new Intent(app, PlayService.class).setAction("com.netease.cloudmusic.PLAYNEXT")).startCommand(0, 2);
        AppSession.waitFor(() -> PlayService.getPlayingMusic() instanceof LocalMusicInfo);
        assertEquals(new File(OfflineMusicManager.getInstance().getOfflineMusics().get(0).getFilePath()).getParent(),
                new File(((LocalMusicInfo) PlayService.getPlayingMusic()).getFilePath()).getParent());
    }

    /** On a carrier's mobile data with no data package, the second online song has the player show the free-flow guide, once. */
    @Test
    public void theSecondOnlineSongOnACarrierNetworkShowsTheFreeFlowGuide() throws Exception {
        // a carrier's SIM; the data plan status is kept in a static: this user's (none) is fetched
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        session.signIn("13900000000", "654321");
        DataPackageManager.fetchStatus();
        // the user lets songs play on mobile data (Settings)
        AppPreferences.getPreferences().edit().putBoolean("playPlayListOnlyInWiFI", false).commit();
        PlayServiceJobsTest.connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ArrayList<MusicInfo> songs = new ArrayList<MusicInfo>(ApiClient.getInstance().getPlaylist(32).getMusics());
        PlayerActivity player = AppSession.open(screen, PlayerActivity.class,
                () -> PlayerActivityBase.playMusicList(screen, songs, new PlayExtraInfo(32, "playlist", 1), 2));
        // on Wi-Fi, two online songs count nothing
        songStarts(songs.get(0));
        player.findViewById(R.id.nextBtn).performClick();
        songStarts(songs.get(1));
        assertEquals(0, AppPreferences.getPreferences().getInt("playMusicFlowFreeGuide", 0));

        // on mobile data the first counts; the second brings the guide
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        player.findViewById(R.id.nextBtn).performClick();
        songStarts(songs.get(2));
        assertEquals(1, AppPreferences.getPreferences().getInt("playMusicFlowFreeGuide", 0));
        assertFalse(guideShown());
        player.findViewById(R.id.nextBtn).performClick();
        songStarts(songs.get(0));
        AppSession.waitFor(this::guideShown);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // never again
        player.findViewById(R.id.nextBtn).performClick();
        songStarts(songs.get(1));
        assertEquals(-1, AppPreferences.getPreferences().getInt("playMusicFlowFreeGuide", 0));
        assertFalse(guideShown());
    }

    private boolean guideShown() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.flowFreeGuide).equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    /** Waits until the play service has started that song on its player thread. */
    private void songStarts(MusicInfo song) throws Exception {
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() == song.getId());
        final boolean[] taken = {false};
        session.service(PlayService.class).postToPlayer(() -> taken[0] = true);
        AppSession.waitFor(() -> taken[0]);
    }

    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
