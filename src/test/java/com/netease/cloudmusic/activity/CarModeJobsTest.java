/*
 * Runs the car-mode flow end to end under Robolectric. A signed-in session plays a song through
 * PlayerActivity, then PlayerVehicleActivity is started from the same caller and built from the
 * intent it recorded. The test waits for both the song title and the VehicleNoLawDialog, confirms
 * the dialog through its confirm-labelled view, then taps the program button and waits for the
 * radio title. The withText helper searches a view tree depth-first for a label.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drive mode, as a user enters it from a playing song: the safety question answered, then the radio button switches
 * from the songs to the drive mode's radios, whose program plays with its radio's name as the title.
 */
@RunWith(RobolectricTestRunner.class)
public class CarModeJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void driveModeSwitchesFromTheSongToARadiosProgram() throws Exception {
        session.signIn("13800000000", "123456");
        MusicInfo song = ApiClient.getInstance().getMusicInfo(102);
        song.setSp(ApiClient.getInstance().getSongPrivileges(102).get(102));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivityBase.playMusicNow(caller, song, 2, new PlayExtraInfo(32L, "list", 1), false, false);
        // The player is built from the intent that playMusicNow recorded on the caller, so the
        // song is playing before car mode opens. getNextStartedActivity consumes that intent, so
        // the launch check below reads a fresh one.
        Robolectric.buildActivity(PlayerActivity.class, Shadows.shadowOf(caller).getNextStartedActivity()).setup();

        PlayerVehicleActivity.launch(caller);
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
        assertEquals(PlayerVehicleActivity.class.getName(), intent.getComponent().getClassName());
        PlayerVehicleActivity car = Robolectric.buildActivity(PlayerVehicleActivity.class, intent).setup().get();
        TextView title = car.findViewById(R.id.musicName);
        TextView subtitle = car.findViewById(R.id.artistName);
        // Both conditions are polled together because the title and the dialog may appear in
        // either order, and the dialog must exist before its button is searched for.
        AppSession.waitFor(() -> "雨后".contentEquals(title.getText())
                && ShadowDialog.getLatestDialog() instanceof com.netease.cloudmusic.ui.VehicleNoLawDialog);
        Dialog question = ShadowDialog.getLatestDialog();
        // If no view carries the confirm text, withText returns null and this call throws a
        // NullPointerException.
        withText(question.getWindow().getDecorView(), car.getString(R.string.confirm)).performClick();

        car.findViewById(R.id.openVehicleProgramButton).performClick();
        AppSession.waitFor(() -> "电台：午夜电台".contentEquals(title.getText()));
        // The subtitle of the playing program is expected to end with 期.
        assertEquals(true, subtitle.getText().toString().endsWith("期"));
    }

    /**
     * Returns the first TextView, in depth-first pre-order, whose text equals the given text, or
     * null. For a view that is not a ViewGroup and does not match, the loop condition fails at
     * once.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
