/*
 * Drives the private cloud drive screen through its search under Robolectric: sign in, build the
 * activity, wait for the drive's list to fill, open the search, type a keyword and check the
 * filtered list. Results arrive after setup returns, so each check first polls the list's adapter
 * while flushing the main looper. The second test rebuilds the activity while a search is open and
 * checks that both the drive fragment and the search list are present in the new instance.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.MyPrivateCloudActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * MyPrivateCloudActivity opens PrivateCloudSearchFragment from its search menu; the fragment filters the cloud's
 * songs (loaded from the stand-in API server) as the user types.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateCloudSearchFragmentTest {
    @Rule
    public final AppSession session = new AppSession();


    /**
     * Polls every 50 ms, idling the main looper each time so that posted results reach the
     * adapter, until the adapter holds exactly count items or 15 seconds pass. It returns quietly
     * on timeout, so callers assert the count afterwards and get a clear failure.
     */
    private static void waitFor(PagerListView<?> list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (list.getRealAdapter().getCount() != count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void searchKeepsOnlyTheCloudSongsMatchingTheKeyword() throws Exception {
        // the cloud drive is the signed-in user's own: user 1 has three songs there
        session.signIn("13800000000", "123456");
        // Built only after signIn, so the drive loads the signed-in user's songs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateCloudActivity.class);
        MyPrivateCloudActivity activity = Robolectric.buildActivity(MyPrivateCloudActivity.class, intent).setup().get();
        @SuppressWarnings("unchecked")
        PagerListView<MusicInfo> cloudList = (PagerListView<MusicInfo>) activity.getPrivateCloudFragment().getView().findViewById(R.id.classification_tags_list);
        // Searching before the drive's three songs are loaded would give the filter nothing to
        // match.
        waitFor(cloudList, 3);
        assertEquals(3, cloudList.getRealAdapter().getCount());

        // The idle lets the search view be inflated before appcompat's search_src_text is looked
        // up; without it the lookup can return null.
        activity.startSearch();
        ShadowLooper.idleMainLooper();
        TextView searchText = (TextView) activity.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        assertNotNull(searchText);
        // Setting the text feeds the query listener directly. Of the three songs, only one, 海边,
        // should match 海, which gives one result row.
        searchText.setText("海");
        @SuppressWarnings("unchecked")
        PagerListView<MusicInfo> results = (PagerListView<MusicInfo>) activity.findViewById(R.id.plSearchPagerList);
        waitFor(results, 1);
        assertEquals(1, results.getRealAdapter().getCount());
        assertEquals("海边", results.getRealAdapter().getItem(0).getMusicName());
    }

    @Test
    public void theDriveRebuiltDuringASearchKeepsItsSearch() throws Exception {
        session.signIn("13800000000", "123456");
        ActivityController<MyPrivateCloudActivity> screen = Robolectric.buildActivity(MyPrivateCloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyPrivateCloudActivity.class)).setup();
        // The search must already be open when recreate runs, or the test would only check a plain
        // rebuild.
        screen.get().startSearch();
        ShadowLooper.idleMainLooper();
        // rebuilt as on a rotation: the search stays above the drive's own list
        screen.recreate();
        // After recreate, screen.get() returns the new activity instance, so these checks look at
        // the rebuilt screen and not the old one.
        assertNotNull(screen.get().getPrivateCloudFragment());
        assertNotNull(screen.get().findViewById(R.id.plSearchPagerList));
    }
}
