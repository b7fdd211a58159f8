package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.TextView;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClientTest;
import com.netease.cloudmusic.fragment.TopicFragmentTest;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The full-screen players open from a play request with its extras, ask the play service for its state and show
 * the song or program that the service answers with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerScreensTest.App.class)
public class PlayerScreensTest {
    /** The screens' application whose link to the play service keeps the messages sent to it. */
    public static class App extends TopicFragmentTest.App {
        final List<Integer> sent = new ArrayList<Integer>();

        @Override
        public void sendMessageToService(int what, int arg1, int arg2, Object obj) {
            sent.add(what);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ApiClientTest.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ApiClientTest.stopServer();
    }

    private static <T extends Activity> T openFrom(Consumer<Activity> request, Class<T> player) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        request.accept(caller);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(player.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(player, started).setup().get();
    }

    /** Message 51 as the service answers it: [playing item, position, duration, downloaded, playing]. */
    private static void answerState(PlayerActivityBase player, Object item, int duration) {
        App app = (App) player.getApplication();
        assertTrue(app.sent.contains(51));
        app.sent.clear();
        player.dispatchMessage(Message.obtain(null, 51, new Object[]{item, 0, duration, false, true}));
    }

    @Test
    public void playersShowWhatThePlayServicePlays() {
        ApiRequest.initUrls();
        MusicInfo song = new MusicInfo(210000, "Blue Song", "The Singer", "An Album", 17L);
        PlayExtraInfo source = new PlayExtraInfo(3L, "list", 1);
        PlayerActivity player = openFrom(caller -> PlayerActivityBase.playMusicNow(caller, song, 2, source, false, false),
                PlayerActivity.class);
        assertEquals(2, player.getIntent().getIntExtra("playType", 0));
        answerState(player, song, 210000);
        assertEquals("Blue Song", player.getToolbar().getTitle().toString());
        assertEquals("The Singer", player.getSupportActionBar().getSubtitle().toString());
        assertEquals("03:30", ((TextView) player.findViewById(R.id.totalTime)).getText().toString());

        Radio radio = new Radio();
        radio.setRadioId(5L);
        radio.setName("Night Radio");
        Program program = new Program();
        program.setId(9L);
        program.setName("Episode");
        program.setSerial(4);
        program.setRadio(radio);
        program.setMainSong(new MusicInfo(60000, "Talk", "The DJ", "", 18L));
        PlayerProgramActivity programPlayer = openFrom(caller -> PlayerActivityBase.playProgramNow(caller, program, null, false),
                PlayerProgramActivity.class);
        answerState(programPlayer, program, 60000);
        assertEquals("Talk", programPlayer.getToolbar().getTitle().toString());
        assertEquals("Night Radio", ((TextView) programPlayer.findViewById(R.id.radioName)).getText().toString());
        assertTrue(((TextView) programPlayer.findViewById(R.id.programName)).getText().toString().contains("Episode4"));
    }
}
