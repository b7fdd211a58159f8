package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.CheckBox;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.ApplyForRadioActivity;
import com.netease.cloudmusic.coolpad.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Applying for a radio of one's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyForRadioJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void applyingForARadioSucceeds() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ApplyForRadioActivity apply = AppSession.open(caller, ApplyForRadioActivity.class, () -> ApplyForRadioActivity.start(caller));
        ApplyForRadioFragment fragment = (ApplyForRadioFragment) apply.getSupportFragmentManager().findFragmentById(R.id.container);
        AppSession.assertOnScreen(apply.findViewById(R.id.radioName));
        fragment.onBitmapLoaded(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        fragment.setRadioName("Night notes");
        fragment.setCategory("Music", 2);
        fragment.setRadioDesc("Songs for late hours");
        ((CheckBox) apply.findViewById(R.id.agreePrivacy)).setChecked(true);
        int shown = ShadowToast.shownToastCount();
        apply.findViewById(R.id.submitBtn).performClick();
        AppSession.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(apply.getString(R.string.applyForRadioSuc), ShadowToast.getTextOfLatestToast());
        assertTrue(apply.isFinishing());
    }
}
