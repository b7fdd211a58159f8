package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.coolpad.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls of the first commit that set up a page's own views: the profile page's base views and the radio page's list
 * header take the page background of the current (day) theme.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoredCallsTest {
    @Rule
    public final AppSession session = new AppSession();

    private Activity caller;

    @Before
    public void setUp() {
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void assertPageBackground(View view) {
        Drawable background = view.getBackground();
        assertTrue("the view has a colour background", background instanceof ColorDrawable);
        assertEquals(view.getResources().getColor(R.color.normalBackground), ((ColorDrawable) background).getColor());
    }

    /** ProfileFragment.onCreateView: initBaseViews(view) on the page it inflated. */
    @Test
    public void profilePageHasThePageBackground() throws Exception {
        ProfileActivity screen = AppSession.open(caller, ProfileActivity.class, () -> ProfileActivity.startWithUserId(caller, 2L));
        View list = screen.findViewById(R.id.profileList);
        assertPageBackground((View) list.getParent());
    }

    /** RadioDetailFragment.createHeaderView: initHeaderView(headerView) on the radio's list header. */
    @Test
    public void radioHeaderHasThePageBackground() throws Exception {
        RadioDetailActivity screen = AppSession.open(caller, RadioDetailActivity.class, () -> RadioDetailActivity.start(caller, 51L));
        View cover = screen.findViewById(R.id.radioProgramBgContainer);
        assertPageBackground((View) cover.getParent());
    }
}
