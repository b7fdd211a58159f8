/*
 * Drives the app's screens under Robolectric at a fixed 360×1280 dp size and checks the texts they
 * show once their own server calls have answered. Each test opens a screen from the plain caller
 * activity through AppSession.open. It then polls with shown(), which runs pending main-thread
 * work and collects the visible texts again until the wanted text appears or 15 seconds pass.
 * Tests that need a signed-in user call signIn on the session rule first, then write data through
 * ApiClient so that the screen reads it back.
 */
package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.NewMusicAndAlbumActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.NewAlbumsFragment;
import com.netease.cloudmusic.ui.BadgeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The screens that read a server call of their own (new songs and albums, an album's and an artist's counts, an artist's
 * albums by year, a user's radios and playlists), as a user sees them against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AnsweredCallsJobsTest {
    /**
     * The tests call signIn on this rule before any ApiClient call that acts as a user.
     */
    @Rule
    public final AppSession session = new AppSession();

    /**
     * JUnit builds a new instance for each test, so each test gets its own set-up Activity, and
     * every screen it opens starts from it.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Walks the tree depth first, adding a view's text before its children's texts, so the list
     * follows layout order rather than screen position. Tests that compare indexOf results depend
     * on this order.
     */
    private static void texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // Because isShown is part of the loop condition, the children of a hidden ViewGroup are
        // never visited.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The texts the screen shows, once it shows wanted (or after 15 s). */
    private static List<String> shown(Activity activity, String wanted) throws Exception {
        return shown(activity.getWindow().getDecorView(), wanted);
    }

    /**
     * The list is rebuilt from scratch on each round, so texts that have since disappeared do not
     * linger. The list returned is from the first round that contained wanted, and callers check
     * it for other texts at that same moment. If wanted never shows, the assert fails and its
     * message lists the last texts seen.
     */
    private static List<String> shown(View root, String wanted) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !texts.contains(wanted); ) {
            // The sleep gives background work time to finish. Idling the looper then runs whatever
            // that work posted to the main thread, so an answered call reaches the views.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            texts.clear();
            texts(root, texts);
        }
        assertTrue(wanted + " not in " + texts, texts.contains(wanted));
        return texts;
    }

    @Test
    public void eachNewSongsTabListsItsAreasSongsNewestFirst() throws Exception {
        // Each start call opens a new screen on the given tab index. Only the shown fragment's
        // view is scanned, not the whole window.
        NewMusicAndAlbumActivity japan = AppSession.open(caller, NewMusicAndAlbumActivity.class, () -> NewMusicAndAlbumActivity.start(caller, 3));
        // the pages beside the one shown are in the pager too: the shown page's own list
        assertFalse(shown(japan.getNewMusicFragment().getView(), "樱花").contains("晴天"));
        NewMusicAndAlbumActivity chinese = AppSession.open(caller, NewMusicAndAlbumActivity.class, () -> NewMusicAndAlbumActivity.start(caller, 0));
        List<String> texts = shown(chinese.getNewMusicFragment().getView(), "晴天");
        assertFalse(texts.contains("樱花"));
        // 夏天's songs came out after 第一张's
        assertTrue(texts.indexOf("海边") < texts.indexOf("晴天"));
    }

    @Test
    public void newAlbumsShowEachMonthWithItsAlbums() throws Exception {
        NewMusicAndAlbumActivity page = AppSession.open(caller, NewMusicAndAlbumActivity.class, () -> NewMusicAndAlbumActivity.start(caller, 0));
        // The fragment on tab 1 has no view until its page is created, so the test waits for that
        // view before searching it for the list.
        page.selectTab(1);
        NewAlbumsFragment fragment = AppSession.find(page.getSupportFragmentManager(), NewAlbumsFragment.class);
        AppSession.waitFor(() -> fragment.getView() != null);
        ListView list = AppSession.findView(fragment.getView(), ListView.class);
        // the rows the user sees: a month's title, then its albums two to a row, each its cover, name and artist
        assertEquals(Arrays.asList("11月  /2017", "夏天", "周二", "秋天", "周二", "7月  /2017", "第一张", "林一"), shown(list, "第一张"));
        // 夏天 and 秋天 stand side by side in the list, each its cover over its name
        View row = list.getChildAt(1);
        // Both covers sit in list row 1, which is the first album row under the month title.
        View first = row.findViewById(R.id.newAlbumItem1).findViewById(R.id.newAlbumCover);
        View second = row.findViewById(R.id.newAlbumItem2).findViewById(R.id.newAlbumCover);
        int[] left = new int[2], right = new int[2];
        first.getLocationInWindow(left);
        second.getLocationInWindow(right);
        // The right cover's x is at least the left cover's x plus its width, so they do not
        // overlap. Equal y values put them on one line, and the row's bottom within the list's
        // height means the row is fully on screen.
        assertTrue(first.getHeight() > 0 && right[0] >= left[0] + first.getWidth() && right[1] == left[1] && row.getBottom() <= list.getHeight());
        assertEquals("秋天", ((TextView) row.findViewById(R.id.newAlbumItem2).findViewById(R.id.newAlbumName)).getText().toString());
    }

    @Test
    public void anAlbumShowsItsCommentAndShareCounts() throws Exception {
        session.signIn("13800000000", "123456");
        // One comment and one share are made for album 21 before the screen opens, so both counts
        // should read 1.
        ApiClient.getInstance().getCommentsMapByKey("3_21", 21L, 0, "好专辑", null);
        ApiClient.getInstance().shareResource("album", 21L, "分享专辑", "", "", "", 0L, false);
        AlbumActivity page = AppSession.open(caller, AlbumActivity.class, () -> AlbumActivity.start(caller, 21));
        // The comment count changes only when the album's call answers. The share count is read
        // once that has happened.
        AppSession.waitFor(() -> "1".equals(((TextView) page.findViewById(R.id.commentNum)).getText().toString()));
        assertEquals("1", ((TextView) page.findViewById(R.id.shareNum)).getText().toString());
    }

    @Test
    public void anArtistsConcertBadgeGoesOnceTheUserHasSeenTheConcert() throws Exception {
        session.signIn("13800000000", "123456");
        ApiClient.getInstance().addAll(Collections.singletonList(12L));
        ArtistActivity page = AppSession.open(caller, ArtistActivity.class, () -> ArtistActivity.start(caller, 12));
        // The badge view may not exist until the artist's call answers, so the test waits for it
        // before checking that it is shown.
        AppSession.waitFor(() -> AppSession.findView(page.getWindow().getDecorView(), BadgeView.class) != null);
        assertTrue(AppSession.findView(page.getWindow().getDecorView(), BadgeView.class).isShown());
        assertTrue(shown(page, page.getString(R.string.collected)).contains("周二"));
        // the info tab shows the concert and marks it seen
        page.selectTab(3);
        // Polls the server's answer until it reports the concert as read, so the second screen
        // opens on that state.
        AppSession.waitFor(() -> ApiClient.getInstance().getArtistSubscribeAndConcert(12).second.isHasRead());
        ArtistActivity again = AppSession.open(caller, ArtistActivity.class, () -> ArtistActivity.start(caller, 12));
        // the collect shows with the concert's answer: by then its badge would be there
        shown(again, again.getString(R.string.collected));
        BadgeView badge = AppSession.findView(again.getWindow().getDecorView(), BadgeView.class);
        // Passes whether the badge is absent or present but hidden.
        assertTrue(badge == null || !badge.isShown());
    }

    @Test
    public void anArtistsAlbumsGoUnderTheirYears() throws Exception {
        ArtistActivity page = AppSession.open(caller, ArtistActivity.class, () -> ArtistActivity.start(caller, 11));
        page.selectTabAnimated(1, false);
        String[] sorts = page.getResources().getStringArray(R.array.albumSortType);
        shown(page, "第一张");
        AppSession.assertBeside(page.findViewById(R.id.albumImage), page.findViewById(R.id.albumName));
        List<TextView> found = new ArrayList<TextView>();
        // Only touchable views are searched for the text of the first sort option. found.get(0)
        // throws if no such view was found.
        for (View view : page.getWindow().getDecorView().getTouchables()) {
            if (view instanceof TextView && sorts[0].equals(((TextView) view).getText().toString())) {
                found.add((TextView) view);
            }
        }
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
        // The sort options open in a popup window, and its list is the content of the latest
        // popup. The call picks position 2, the third option.
        ListView sortList = AppSession.findView(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        sortList.performItemClick(null, 2, 2);
        // After that choice, the year heading is expected to come before the album under it.
        List<String> texts = shown(page, "2017(1)");
        assertTrue(texts.indexOf("2017(1)") < texts.indexOf("第一张"));
    }

    @Test
    public void aProfileListsTheUsersOwnRadiosAndCollectedPlaylists() throws Exception {
        // the musician (user 3) hosts no radio and collected 夏日歌单
        ProfileActivity musician = AppSession.open(caller, ProfileActivity.class, () -> ProfileActivity.startWithUserId(caller, 3L));
        List<String> texts = shown(musician, "夏日歌单");
        // The playlist heading is formatted with the string "1", the number of playlists this user
        // collected.
        assertTrue(texts.toString(), texts.contains(musician.getString(R.string.playListBookedTitle, "1")));
        // user 1 hosts no radio either (午夜电台 is user 2's)
        String radios = musician.getString(R.string.profileRadioTitle, 1);
        ProfileActivity listener = AppSession.open(caller, ProfileActivity.class, () -> ProfileActivity.startWithUserId(caller, 1L));
        // The test waits for the user's name so that the page has loaded before it checks that the
        // radio heading is absent.
        assertFalse(shown(listener, "测试用户").contains(radios));
        ProfileActivity host = AppSession.open(caller, ProfileActivity.class, () -> ProfileActivity.startWithUserId(caller, 2L));
        // This call fails the test unless user 2's page shows the radio heading.
        shown(host, radios);
    }
}
