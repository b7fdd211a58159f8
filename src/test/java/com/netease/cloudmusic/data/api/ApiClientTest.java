/*
 * Calls the ApiClient singleton against the API server that the AppSession rule starts, and checks
 * the models it returns. It covers a user's playlists with paging, a playlist's songs and album, a
 * subscription seen and then undone through the repository, and a missing playlist's ApiException,
 * which the task error path turns into a toast.
 */
package com.netease.cloudmusic.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * ApiClient against the stand-in API server (stubs/api-server) that AppSession starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public final AppSession session = new AppSession();


    @Test
    public void userPlaylistsComeBackAsModelsWithPaging() {
        PageValue page = new PageValue();
        // The PageValue passed in is filled as a side result: here it reports no more pages and an
        // int value of 1.
        List<PlayList> playlists = ApiClient.getInstance().getUserPlayLists(2L, 1000, 0, page);
        assertEquals(1, playlists.size());
        assertEquals("夏日歌单", playlists.get(0).getName());
        assertEquals("歌单达人", playlists.get(0).getCreateUser().getNickname());
        assertFalse(page.isHasMore());
        assertEquals(1, page.getIntValue());
    }

    @Test
    public void playlistDetailHoldsItsSongs() {
        PlayList playList = ApiClient.getInstance().getPlaylistDetail(32L);
        assertEquals(32L, playList.getId());
        assertEquals(3, playList.getMusics().size());
        assertEquals("雨后", playList.getMusics().get(0).getMusicName());
        assertEquals("第一张", playList.getMusics().get(0).getAlbum().getName());
    }

    @Test
    public void subscribingIsSeenByTheNextDetail() {
        // a subscription is the signed-in user's own
        assertEquals(200, ApiClient.getInstance().cellphoneLogin("13900000000", "654321"));
        // Read after the sign-in above, so isSubscribed and the booked count form this user's
        // baseline.
        PlayList before = ApiClient.getInstance().getPlaylistDetail(31L);
        assertFalse(before.isSubscribed());
        // PlaylistSubscribeTask subscribes through the repository and cancels with getRank
        assertEquals(200, ApiClient.getRepository().savePage(31L, new PageValue()));
        PlayList after = ApiClient.getInstance().getPlaylistDetail(31L);
        assertTrue(after.isSubscribed());
        // The booked count rises by exactly one with the subscription.
        assertEquals(before.getBookedCount() + 1, after.getBookedCount());
        // After getRank also returns 200, the following detail reads unsubscribed again, as
        // playlist 31 was before the test.
        assertEquals(200, ApiClient.getRepository().getRank(31L));
        assertFalse(ApiClient.getInstance().getPlaylistDetail(31L).isSubscribed());
    }

    @Test
    public void missingPlaylistShowsNotFoundThroughTheTaskErrorPath() {
        try {
            // Playlist 999 does not exist, so the call must throw before fail is reached.
            ApiClient.getInstance().getPlaylistDetail(999L);
            fail("a missing playlist must fail");
        } catch (ApiException e) {
            // NeteaseAsyncTask.showError turns code 3 into the notFound404 message, which
            // ShadowToast reads back as the latest toast.
            assertEquals(3, e.getCode());
            NeteaseAsyncTask.showError(e, RuntimeEnvironment.getApplication());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notFound404), ShadowToast.getTextOfLatestToast());
        }
    }
}
