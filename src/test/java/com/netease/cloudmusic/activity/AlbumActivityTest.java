/*
 * Checks that startWithTargetMusic puts the album id and target song id into its intent. It then
 * builds AlbumActivity from that very intent and checks that manage mode adds an
 * AlbumPlayListFragment tagged AlbumManageFragment. The first back must leave the activity open
 * and only the second back finishes it.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.fragment.AlbumPlayListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void opensTheAlbumCallersAskForAndManageModeIsLeftByBack() {
        // Robolectric only records this start on the application's shadow, where
        // getNextStartedActivity reads it back.
        AlbumActivity.startWithTargetMusic(RuntimeEnvironment.getApplication(), 21L, 101L);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The default of 0 makes a missing extra fail rather than match.
        assertEquals(21L, intent.getLongExtra("PL_AL_ID", 0));
        assertEquals(101L, intent.getLongExtra("TARGET_MUSIC_ID", 0));

        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        assertNotNull(activity.getAlbumFragment());

        activity.enterManageMode();
        // Fragment transactions run later, so without this findFragmentByTag may not see the
        // manage fragment yet.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AlbumManageFragment") instanceof AlbumPlayListFragment);

        // Manage mode takes this first back, so the activity is not finishing.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
