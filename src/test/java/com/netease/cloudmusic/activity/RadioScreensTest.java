/*
 * Opens each screen through AppSession.open from one shared caller activity, then checks what the
 * screen shows against the play service, a posted message, the summary's arguments or the
 * recorder's output file. The FM players are checked for their play type and text, and the summary
 * for steps, duration and ranking rows. The recorder is fed fake microphone bytes and followed on
 * to the publish screen. Only the summary test signs in.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.SportFmRankInfo;
import com.netease.cloudmusic.service.PlayService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The personal FM, running FM, running summary and program recorder screens, opened the way their
 * callers open them.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh caller
     * whose recorded started intents are its own.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(caller, cls, starter);
    }

    /**
     * The view is cast to TextView, so any id passed here must name a TextView in the screen's
     * layout. An id the layout lacks fails with a NullPointerException on getText.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fmPlayersShowWhatTheServiceReports() throws Exception {
        PlayerRadioActivity radio = open(PlayerRadioActivity.class, () -> PlayerRadioActivity.launch(caller));
        assertEquals(6, radio.getIntent().getIntExtra("playType", 0));
        // The play service fills the personal FM from the server, plays it and tells the screen.
        AppSession.waitFor(() -> !text(radio, R.id.musicName).isEmpty());
        // The expected title comes from whatever the service reports as playing rather than a
        // fixed song, since the personal FM's song comes from the server.
        MusicInfo playing = PlayService.getPlayingMusic();
        assertEquals(playing.getMusicName(), text(radio, R.id.musicName));
        assertEquals(playing.getSingerName(), text(radio, R.id.artistName));

        PlayerSportRadioActivity sport = open(PlayerSportRadioActivity.class, () -> PlayerSportRadioActivity.launch(caller));
        assertEquals(7, sport.getIntent().getIntExtra("playType", 0));
        assertEquals(View.VISIBLE, sport.findViewById(R.id.fmSlogan).getVisibility());
        // The message carries 172 in arg1, and the start button's description is expected to begin
        // with that number.
        sport.dispatchMessage(Message.obtain(null, 380, 172, 0));
        assertTrue(text(sport, R.id.startBtnDescription).startsWith("172"));
    }

    @Test
    public void runSummaryShowsTheSessionsStepsAndRanking() throws Exception {
        session.signIn("13800000000", "123456");
        ArrayList<SportFmRankInfo> ranks = new ArrayList<>(Arrays.asList(new SportFmRankInfo("Run", "A", 172),
                new SportFmRankInfo("Walk", "B", 150)));
        // The run began 600000 ms (ten minutes) before now, so the duration text starts with
        // "10:0" as long as the screen opens within ten seconds. The step count 1200 and the two
        // music ids are passed in beside the ranks.
        SportRadioFinishActivity summary = open(SportRadioFinishActivity.class, () -> SportRadioFinishActivity.start(caller,
                System.currentTimeMillis() - 600000, 1200, new ArrayList<>(Arrays.asList(11L, 12L)), ranks, false));
        assertTrue(text(summary, R.id.stepNum).startsWith("1200"));
        assertTrue(text(summary, R.id.duration).startsWith("10:0"));
        // 172 is the first rank's value, and it is expected somewhere in the summary's title.
        assertTrue(text(summary, R.id.titleView).contains("172"));
        // The container holds one row per rank entry, so the two ranks give two children.
        assertEquals(2, ((LinearLayout) summary.findViewById(R.id.rankMusicsContainer)).getChildCount());
    }

    @Test
    public void aFinishedRecordingGoesOnToBePublishedOnItsRadio() throws Exception {
        // the microphone hears a tenth of a second of voice
        final int[] unheard = {8820};
        // Each read fills up to sizeInBytes bytes with the value 7 until the 8820-byte budget is
        // spent, then returns 0. With 4096-byte reads that gives 4096, 4096, 628, then 0 from then
        // on.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                int read = Math.min(sizeInBytes, unheard[0]);
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + read, (byte) 7);
                unheard[0] -= read;
                return read;
            }
        });
        RecordProgramActivty recorder = open(RecordProgramActivty.class, () -> RecordProgramActivty.startForRadio(caller, "Morning", 42L));
        recorder.findViewById(R.id.recordVoice).performClick();
        // The first click starts recording. Waiting for the budget to reach 0 makes sure all 8820
        // bytes were read before the second click stops it.
        AppSession.waitFor(() -> unheard[0] == 0);
        recorder.findViewById(R.id.recordVoice).performClick();
        // 完成, then 完成 again in the dialog that asks
        recorder.findViewById(R.id.finishRecord).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The publish screen does not start at once after the confirm, so the test polls with
        // peek, which leaves the intent queued for the next line to take.
        AppSession.waitFor(() -> shadowOf(recorder).peekNextStartedActivity() != null);
        Intent publish = shadowOf(recorder).getNextStartedActivity();
        assertEquals(PublishProgramActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("Morning", publish.getStringExtra("radioName"));
        assertEquals(42L, publish.getLongExtra("radioId", 0));
        // the program's file holds the voice
        assertEquals(44 + 8820, new File(publish.getStringExtra("filepath")).length());
    }
}
