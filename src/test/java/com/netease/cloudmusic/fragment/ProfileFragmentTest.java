/*
 * Opens ProfileActivity for a user id and checks what the loaded profile shows. It checks the
 * nickname and the follow, follower and post counters, which read as "count\nlabel". It also
 * checks the playlist rows of the mixed profile list and how a playlist row lays out. A topic row
 * opens TopicActivity with its articles in order, and an unknown id finishes the screen with a
 * toast. Data arrives asynchronously, so each test polls, with manual loops or AppSession.waitFor,
 * before asserting.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.TopicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.Topic;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * ProfileActivity hosts ProfileFragment, which loads a user's profile, counts and playlists from the stand-in API
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Rule
    public final AppSession session = new AppSession();


    /**
     * The profile list mixes headers, playlists and topics. This keeps only the PlayList items'
     * names in adapter order and skips every other row, and it gives an empty list for an empty
     * adapter.
     */
    private static List<String> playlistNames(ListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof PlayList) {
                names.add(((PlayList) adapter.getItem(i)).getName());
            }
        }
        return names;
    }

    @Test
    public void profilePageShowsTheUserAndThePlaylistsTheyCreated() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", 2L);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        PinnedHeaderListView list = (PinnedHeaderListView) activity.findViewById(R.id.profileList);
        TextView nickname = (TextView) activity.findViewById(R.id.nickname);
        long end = System.currentTimeMillis() + 15000;
        // Waits for 夏日歌单 itself, not just any row, because header rows may show before the
        // playlists load.
        while (!playlistNames(list.getAdapter()).contains("夏日歌单") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The message is the list of names found, so a failure shows what did load.
        assertTrue(playlistNames(list.getAdapter()).toString(), playlistNames(list.getAdapter()).contains("夏日歌单"));
        assertEquals("歌单达人", nickname.getText().toString());
        // only user 1 follows user 2
        assertEquals("1\n粉丝", ((TextView) activity.findViewById(R.id.followedCount)).getText().toString());
        // a playlist's row shows its play count beside its cover, not over it
        int first = 0;
        // This loop ends because the assertion above proved that at least one PlayList row exists.
        while (!(list.getAdapter().getItem(first) instanceof PlayList)) {
            first++;
        }
        // getView builds a detached row. Measuring at exactly 1080 px wide with unspecified
        // height, then laying it out, gives its children real bounds. Without layout, getLeft and
        // getRight would both be 0 and the check would mean nothing.
        View row = list.getAdapter().getView(first, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        // The info block starts at or past the cover's right edge, so the two do not overlap.
        assertTrue(row.findViewById(R.id.info).getLeft() >= row.findViewById(R.id.cover).getRight());
    }

    /** One's own profile counts whom one follows and one's posts as the store holds them. */
    @Test
    public void ownProfileCountsTheFollowsAndPostsOfTheStore() throws Exception {
        // user 2 follows users 1 and 3 and posted once
        session.signIn("13900000000", "654321");
        // The signed-in user and userId 2 are the same account here, so this is the owner's view
        // of the profile.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", 2L);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The counters are read only after the nickname shows, as a sign that the profile has
        // loaded.
        AppSession.waitFor(() -> "歌单达人".equals(((TextView) activity.findViewById(R.id.nickname)).getText().toString()));
        assertEquals("2\n关注", ((TextView) activity.findViewById(R.id.followingCount)).getText().toString());
        assertEquals("1\n动态", ((TextView) activity.findViewById(R.id.trackCount)).getText().toString());
    }

    /** A profile lists the columns that the user writes; a column's row opens the column's articles, the latest first. */
    @Test
    public void aColumnOfTheProfileOpensItsArticles() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", 2L);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        PinnedHeaderListView list = (PinnedHeaderListView) activity.findViewById(R.id.profileList);
        // A one-element array, because the lambda cannot assign a local. It keeps the index of the
        // first Topic row after waitFor returns true.
        int[] column = new int[1];
        AppSession.waitFor(() -> {
            for (column[0] = 0; column[0] < list.getAdapter().getCount(); column[0]++) {
                if (list.getAdapter().getItem(column[0]) instanceof Topic) {
                    return true;
                }
            }
            return false;
        });
        assertEquals("歌单小课堂", ((Topic) list.getAdapter().getItem(column[0])).getName());
        View row = list.getAdapter().getView(column[0], null, list);
        // Clicking a detached row built by getView still runs its own click handler, which starts
        // TopicActivity.
        TopicActivity topic = AppSession.open(activity, TopicActivity.class, row::performClick);
        PagerListView<?> articles = AppSession.findView(topic.getWindow().getDecorView(), PagerListView.class);
        AppSession.waitFor(() -> articles.getRealAdapter().getCount() == 2);
        // The newest article, id 198002, comes before id 1.
        assertEquals(198002L, ((Subject) articles.getRealAdapter().getItem(0)).getId());
        assertEquals(1L, ((Subject) articles.getRealAdapter().getItem(1)).getId());
    }

    @Test
    public void unknownUserClosesThePageWithNotFound() throws Exception {
        // No user has id 999, so the load finds nothing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", 999L);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
        // The toast text must be the notFoundProfile string, not just any toast.
        assertEquals(activity.getString(R.string.notFoundProfile), ShadowToast.getTextOfLatestToast());
    }
}
