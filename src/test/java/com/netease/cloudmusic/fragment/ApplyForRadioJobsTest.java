/*
 * Drives the radio form in ApplyForRadioActivity under Robolectric, with native graphics so the
 * category page's icons decode. A new application signs in, takes a cover from the gallery and
 * sets the name and description on the fragment. It then picks a category from the category page,
 * agrees to the privacy terms and submits, expecting the success toast and the activity finishing.
 * An edit opened with TYPE_UPDATE and an existing Radio checks that a newly picked category
 * replaces the one on the form.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.ApplyForRadioActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Radio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * Applying for a radio of one's own. The category page's icons are decoded as on a device (the name shows with its icon).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ApplyForRadioJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void applyingForARadioSucceeds() throws Exception {
        session.signIn("13800000000", "123456");
        // the gallery that hands the cover back
        File picture = AppSession.galleryPicture();
        // A bare Activity serves as the caller; AppSession.open runs the start call from it and
        // hands back the activity it opened.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ApplyForRadioActivity apply = AppSession.open(caller, ApplyForRadioActivity.class, () -> ApplyForRadioActivity.start(caller));
        ApplyForRadioFragment fragment = (ApplyForRadioFragment) apply.getSupportFragmentManager().findFragmentById(R.id.container);
        AppSession.assertOnScreen(apply.findViewById(R.id.radioName));
        // The cover's parent view is the part tapped to pick a picture.
        AppSession.pickFromGallery(apply, (View) apply.findViewById(R.id.radioCover).getParent(), picture);
        fragment.setRadioName("Night notes");
        fragment.setRadioDesc("Songs for late hours");

        // the category page lists the categories four to a row; one is tapped
        ((View) apply.findViewById(R.id.radioCategory).getParent().getParent()).performClick();
        ArrayList<View> found = new ArrayList<>();
        // found is cleared on each poll so only the current window's matches count; the wait also
        // needs the first match to be category1, the first cell of its row.
        AppSession.waitFor(() -> {
            found.clear();
            apply.getWindow().getDecorView().findViewsWithText(found, "音乐故事", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty() && found.get(0).getId() == R.id.category1;
        });
        View picked = found.get(0);
        // category2 must sit beside it in the same row.
        AppSession.assertBeside(picked, ((View) picked.getParent()).findViewById(R.id.category2));
        picked.performClick();
        AppSession.waitFor(() -> apply.findViewById(R.id.radioCategory) != null && apply.findViewById(R.id.radioCategory).isShown());
        assertEquals("音乐故事", ((TextView) AppSession.findView(apply.findViewById(R.id.radioCategory), TextView.class)).getText().toString());

        ((CheckBox) apply.findViewById(R.id.agreePrivacy)).setChecked(true);
        // The toast count is taken before the tap so the wait only ends on a new toast.
        int shown = ShadowToast.shownToastCount();
        apply.findViewById(R.id.submitBtn).performClick();
        AppSession.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(apply.getString(R.string.applyForRadioSuc), ShadowToast.getTextOfLatestToast());
        assertTrue(apply.isFinishing());
    }

    /** Editing one's radio, the category picked on the category page stays on the form. */
    @Test
    public void editingARadioKeepsThePickedCategory() throws Exception {
        session.signIn("13800000000", "123456");
        Radio radio = new Radio(51);
        radio.setName("午夜电台");
        radio.setDesc("晚上听");
        radio.setCategory("情感");
        radio.setCategoryId(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyForRadioActivity.class);
        intent.putExtra("type", ApplyForRadioActivity.TYPE_UPDATE);
        intent.putExtra("radio", radio);
        // The form opens in update mode with the radio's category 情感 already set, so the picked
        // category must replace it.
        ApplyForRadioActivity apply = Robolectric.buildActivity(ApplyForRadioActivity.class, intent).setup().get();
        ((View) apply.findViewById(R.id.radioCategory).getParent().getParent()).performClick();
        ArrayList<View> found = new ArrayList<>();
        AppSession.waitFor(() -> {
            found.clear();
            apply.getWindow().getDecorView().findViewsWithText(found, "音乐故事", View.FIND_VIEWS_WITH_TEXT);
            // Unlike the first test, any match suffices here; its place in the grid is not
            // checked.
            return !found.isEmpty();
        });
        found.get(0).performClick();
        AppSession.waitFor(() -> apply.findViewById(R.id.radioCategory) != null && apply.findViewById(R.id.radioCategory).isShown());
        assertEquals("音乐故事", ((TextView) AppSession.findView(apply.findViewById(R.id.radioCategory), TextView.class)).getText().toString());
    }
}
