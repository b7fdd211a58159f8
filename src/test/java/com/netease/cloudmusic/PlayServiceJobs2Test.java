package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.activity.PlayerSportRadioActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.service.PlayService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

/**
 * The play service switching between its players, on the running app: from a program to the running FM.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own, as PlayServiceJobsTest's, so what the player stores doesn't reach the tests in the default one
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayServiceJobs2Test {
    @Rule
    public final AppSession session = new AppSession();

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
}
