package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.netease.cloudmusic.fragment.AlbumPlayListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Test
    public void opensTheAlbumCallersAskForAndManageModeIsLeftByBack() {
        // an album that the stand-in server has: a missing one (404) closes the screen as soon as its answer comes
        AlbumActivity.startWithTargetMusic(RuntimeEnvironment.getApplication(), 21L, 7L);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(21L, intent.getLongExtra("PL_AL_ID", 0));
        assertEquals(7L, intent.getLongExtra("TARGET_MUSIC_ID", 0));

        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        assertNotNull(activity.getAlbumFragment());

        activity.enterManageMode();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AlbumManageFragment") instanceof AlbumPlayListFragment);

        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
