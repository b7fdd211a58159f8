package com.netease.cloudmusic;

import static com.netease.cloudmusic.AppSession.open;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.netease.cloudmusic.activity.MVSelectedActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.FilterMvFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The hooks that pages override, reached by the jobs of their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class OverrideHooksTest {
    @Rule
    public final AppSession session = new AppSession();

    /** On the MV channel's filter tab, back closes the open tag panel first, then the screen. */
    @Test
    public void mvChannelBackClosesTheTagPanelFirst() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MVSelectedActivity channel = open(caller, MVSelectedActivity.class, () -> MVSelectedActivity.startWithTab(caller, true));
        FilterMvFragment filter = (FilterMvFragment) channel.setPlaylistButtonVisibility(2);
        // the summary of the chosen tags, shown once the first page is in, opens and shuts the panel
        View summary = filter.getView().findViewById(R.id.curFilterTagsContent);
        AppSession.waitFor(summary::isShown);
        if (!filter.isTagPanelVisible()) {
            summary.performClick();
        }
        assertTrue(filter.isTagPanelVisible());

        channel.onBackPressed();
        assertFalse(filter.isTagPanelVisible());
        assertFalse(channel.isFinishing());
        channel.onBackPressed();
        assertTrue(channel.isFinishing());
    }
}
