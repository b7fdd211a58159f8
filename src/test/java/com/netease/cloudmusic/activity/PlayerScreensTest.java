package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.Consumer;

/**
 * The full-screen players open from a play request with its extras; the song player shows the song that the play
 * service plays, the program player the counts that the server gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    @Rule
    public final AppSession session = new AppSession();

    private static <T extends Activity> T openFrom(Consumer<Activity> request, Class<T> player) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        request.accept(caller);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(player.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(player, started).setup().get();
    }

    @Test
    public void songPlayerShowsTheSongThePlayServicePlays() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        MusicInfo song = ApiClient.getInstance().getMusicInfo(102);
        song.setSp(ApiClient.getInstance().getSongPrivileges(102).get(102));
        PlayExtraInfo source = new PlayExtraInfo(32L, "list", 1);
        PlayerActivity player = openFrom(caller -> PlayerActivityBase.playMusicNow(caller, song, 2, source, false, false),
                PlayerActivity.class);
        assertEquals(2, player.getIntent().getIntExtra("playType", 0));
        // The play service plays the song and answers the screen's state request (message 51).
        AppSession.waitFor(() -> "雨后".equals(String.valueOf(player.getToolbar().getTitle())));
        assertEquals("00:03", ((TextView) player.findViewById(R.id.totalTime)).getText().toString());
        assertEquals("林一", player.getSupportActionBar().getSubtitle().toString());
    }

    /** The free-flow guide that the play service asks for before any song is loaded shows on the song player. */
    @Test
    public void songPlayerWithoutASongShowsTheFreeFlowGuide() throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        player.dispatchMessage(Message.obtain(null, 56));
        ShadowLooper.idleMainLooper();
        assertEquals(player.getString(R.string.flowFreeGuide),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void programPlayerOpensForTheProgram() throws Exception {
        // a program as its radio's page hands it on: with the radio it belongs to
        Program program = ApiClient.getInstance().getProgram(61);
        program.setRadio(ApiClient.getInstance().getRadioDetail(51L, 0, 0, new PageValue()));
        PlayerProgramActivity programPlayer = openFrom(caller -> PlayerActivityBase.playProgramNow(caller, program, null, false),
                PlayerProgramActivity.class);
        assertEquals(1, programPlayer.getIntent().getIntExtra("playType", 0));
    }

    @Test
    public void programPlayerShowsTheServersCounts() throws Exception {
        session.signIn("13800000000", "123456");
        Program program = ApiClient.getInstance().getProgram(62);
        PlayerProgramActivity programPlayer = openFrom(caller -> PlayerActivityBase.playProgramNow(caller, program, null, false),
                PlayerProgramActivity.class);
        TextView comments = programPlayer.findViewById(R.id.commentCount);
        // the counts that the screen asked for on opening have come; then the user comments on the program
        AppSession.finishTasks();
        ApiClient.getInstance().getCommentsMapByKey("A_DJ_1_62", 62, 0, "夜路真好", null);
        // the screen asks for its counts again, as on opening
        programPlayer.sendHandlerMessage(16, 0, 0, null);
        AppSession.waitFor(() -> comments.isShown() && "1".equals(comments.getText().toString()));
    }
}
