/*
 * Holds two tests of the collected-radio list. The first calls buildRows directly and checks its
 * header and placeholder slots. The second runs the new-program flow against the server with two
 * accounts, one subscribing and one publishing. It reads the subscriber's count through
 * fetchMyPlaylists and the list screen's bubble, then polls getRadioMap until the server's count
 * drops to zero.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.module.transfer.upload.nos.NosUploader;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectedRadioListActivityTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void rowsLeaveRoomForBothHeadersAndTheApplyRowWhenNothingIsCreated() {
        Radio mine = new Radio();
        Radio subscribed = new Radio();
        // One created radio and two subscribed ones give five rows: a null header at 0, the
        // created radio at 1, a null header at 2, then the subscriptions at 3 and 4. The same
        // Radio can be passed twice because only identity at index 3 is checked.
        List<Radio> rows = CollectedRadioListActivity.buildRows(Collections.singletonList(mine), Arrays.asList(subscribed, subscribed));
        assertEquals(5, rows.size());
        assertNull(rows.get(0));
        assertSame(mine, rows.get(1));
        assertNull(rows.get(2));
        assertSame(subscribed, rows.get(3));

        // With nothing created, the created section still keeps a null slot at index 1. One
        // subscription therefore yields four rows: header, null, header, subscription.
        List<Radio> none = CollectedRadioListActivity.buildRows(Collections.<Radio>emptyList(), Collections.singletonList(subscribed));
        assertEquals(4, none.size());
        assertNull(none.get(1));
        assertNull(none.get(2));
        assertSame(subscribed, none.get(3));
    }

    /** A program out on a subscribed radio: My Music's 我的电台 row counts it until 我的电台 is opened, the radio's bubble until it is tapped. */
    @Test
    public void newProgramsOfASubscribedRadioShowUntilLookedAt() throws Exception {
        session.signIn("13800000000", "123456");
        Radio radio = new Radio();
        radio.setRadioId(51);
        // The subscription must return 1 before the program published below can count as new for
        // this account.
        assertEquals(1, ApiClient.getInstance().addRadio(radio, 1));
        // the radio's DJ publishes a program
        NeteaseMusicUtils.logout(RuntimeEnvironment.getApplication());
        session.signIn("13900000000", "654321");
        // The property points the upload's location lookup at the test API host's /nos/lbs path.
        // It is cleared right after createProgram, so it covers only this upload.
        System.setProperty("cloudmusic.nos.lbs", "http://" + System.getProperty("cloudmusic.api.host") + "/nos/lbs");
        File sound = File.createTempFile("program", ".mp3");
        // The upload gets a 4096-byte file of zeros, and only the file id it returns is used
        // afterwards.
        Files.write(sound.toPath(), new byte[4096]);
        long fileId = NosUploader.upload(sound, "audio", "audio/mpeg", false);
        assertTrue(ApiClient.getInstance().createProgram(51, "第三期", "新的一期", 0, fileId, Collections.<Long>emptyList(), 0) > 0);
        System.clearProperty("cloudmusic.nos.lbs");

        NeteaseMusicUtils.logout(RuntimeEnvironment.getApplication());
        session.signIn("13800000000", "123456");
        // Back as the subscriber, the single program published above shows as one new program.
        assertEquals(1, newProgramCount());
        // what opening 我的电台 from My Music sends
        ApiClient.getInstance().clearRadioNewCount();
        // Clearing resets only the My Music count. The radio's own bubble below still shows 1, so
        // the two counts are tracked apart.
        assertEquals(0, newProgramCount());
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        CollectedRadioListActivity mine = AppSession.open(caller, CollectedRadioListActivity.class, () -> CollectedRadioListActivity.launch(caller));
        AppSession.waitFor(() -> mine.findViewById(R.id.radioNewProgramCount) != null && mine.findViewById(R.id.radioNewProgramCount).isShown());
        assertEquals("1", ((TextView) mine.findViewById(R.id.radioNewProgramCount)).getText().toString());
        mine.findViewById(R.id.collectedRadioItem).performClick();
        // Tapping the radio row hides its bubble on screen, and the poll below checks that the
        // server has reset the count as well.
        AppSession.waitFor(() -> !mine.findViewById(R.id.radioNewProgramCount).isShown());
        // the server forgets it too: 我的电台 opened again shows no bubble
        AppSession.waitFor(() -> ApiClient.getInstance().getRadioMap(1000, 0, null).get("subscribed").get(0).getNewProgramCount() == 0);
    }

    @SuppressWarnings("unchecked")
    private static int newProgramCount() {
        // Reads newProgramCount from the map stored under the subscibeCount key of
        // fetchMyPlaylists(1000, 0). The cast to Map<String, Integer> is unchecked, hence the
        // suppression, and unboxing throws if the key is absent.
        return ((java.util.Map<String, Integer>) ApiClient.getInstance().fetchMyPlaylists(1000, 0).get("subscibeCount")).get("newProgramCount");
    }
}
