package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.UserTrackActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.FriendTrackFragment;
import com.netease.cloudmusic.fragment.PlayListFragment;
import com.netease.cloudmusic.fragment.UserTrackFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.module.poststatus.ShareStatusTask;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The jobs whose server calls a generic answer used to stand in for, in a shape that their callers could not read: the
 * app-data load's reward check, a post's pictures, removing songs from a playlist, a playlist's later songs, the
 * friends page's later posts, one's own posts and a profile opened by an @nickname.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CallerAnswersJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The home screen's app-data load checks the rewards of a musician whose songs were rewarded: the profile it takes
     * carries the income (none paid here; -1 for a user with no rewards), which the drawer's income entry opens.
     */
    @Test
    public void homeTakesTheRewardedMusiciansIncome() throws Exception {
        session.signIn("13300000003", "111111");
        assertEquals(-1, SessionManager.getInstance().getProfile().getFansProfit(), 0);
        Robolectric.buildActivity(MainActivity.class, new Intent(caller, MainActivity.class)).setup();
        AppSession.waitFor(() -> SessionManager.getInstance().getProfile().getFansProfit() == 0);
    }

    /**
     * The musician's next start lists the income (我的收入) that the first start took (an income of 0, new to the user, as
     * homeTakesTheRewardedMusiciansIncome shows it taken), with its new-income bubble.
     */
    @Test
    public void theMusiciansNextStartListsTheIncomeInTheDrawer() throws Exception {
        session.signIn("13300000003", "111111");
        com.netease.cloudmusic.meta.Profile profile = SessionManager.getInstance().getProfile();
        profile.setFansProfit(0);
        SessionManager.getInstance().setProfile(profile);
        AppPreferences.setHasNewProfit(true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(caller, MainActivity.class)).setup().get();
        AbsListView drawer = (AbsListView) home.findViewById(R.id.mainActivityDrawerListView);
        View income = AppSession.withText(drawer, home.getString(R.string.myProfit));
        assertNotNull(income);
        // the row's first bind put the new-income bubble beside its text (right, centred); the start's own profile load
        // may bind the row again later
        View bubble = ((View) income.getParent()).findViewById(R.id.drawerActionMenuBubbleView);
        assertEquals(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL,
                ((android.widget.FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity);
    }

    /** Posts the song 101 with the message and pictures as the share screen's send does; the post's closing state (3: posted). */
    private static int post(String message, ArrayList<String> pictures) throws Exception {
        AtomicReference<Integer> state = new AtomicReference<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("post_status_state", 0) > 2) {
                    state.set(intent.getIntExtra("post_status_state", 0));
                }
            }
        }, new IntentFilter("com.netease.cloudmusic.action.POST_STATUS_STATE_CHANGE"));
        new ShareStatusTask("", message, 4, ApiClient.getInstance().getMusicInfo(101L), pictures, 0L, null, new ArrayList<Integer>(), 0L).execute();
        AppSession.waitFor(() -> state.get() != null);
        return state.get();
    }

    /** A post with a photo uploads the photo and is posted; the server keeps the photo and serves it back as the JPEG it is. */
    @Test
    public void aPostWithAPictureIsPosted() throws Exception {
        session.signIn("13800000000", "123456");
        File picture = File.createTempFile("photo", ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(3, post("今天的照片", new ArrayList<>(Arrays.asList(picture.getPath()))));
        // the friends page shows the post with its picture
        UserTrack post = ApiClient.getInstance().getUserTracks(1L, -1L, 10, new com.netease.cloudmusic.meta.PageValue()).get(0);
        assertTrue(post.getPics().get(0).getRectangleUrl().endsWith(".jpg"));
        assertEquals("image/jpeg", new java.net.URL(post.getPics().get(0).getRectangleUrl()).openConnection().getContentType());
    }

    /**
     * The song manager of a new playlist of one's own: its title alone over the list, the buttons with their words;
     * delete with nothing ticked asks for a choice, and with two ticked takes their rows out of the list.
     */
    @Test
    public void theSongManagerOfOnesOwnPlaylistDeletes() throws Exception {
        session.signIn("13800000000", "123456");
        long id = ApiClient.getInstance().createPlaylist("我的三首", "", new ArrayList<Long>(), 1L, 0L, 0L, 0L, new ArrayList<Integer>());
        ApiClient.getInstance().addMusicToPlayList(false, Arrays.asList(101L, 102L, 103L), null, id, new HashSet<Long>(), true, false);
        Activity page = openPlaylist(id, 3).getActivity();
        // the header takes its manage button's click once it has bound the loaded playlist
        AppSession.waitFor(() -> page.findViewById(R.id.managePlayListImg).hasOnClickListeners());
        page.findViewById(R.id.managePlayListImg).performClick();
        AppSession.waitFor(() -> page.findViewById(R.id.dragSortPlayListList) != null);
        View screen = page.getWindow().getDecorView();
        AbsListView rows = (AbsListView) page.findViewById(R.id.dragSortPlayListList);
        AppSession.waitFor(() -> AppSession.withText(rows, "海边") != null);
        assertFalse(AppSession.withText(screen, page.getString(R.string.playlistDeailTitle)).isShown());
        TextView delete = (TextView) page.findViewById(R.id.delPlaylistTextBtn);
        assertEquals(page.getString(R.string.delete), delete.getText().toString());
        AppSession.assertOnScreen(delete);

        delete.performClick();
        assertEquals(page.getString(R.string.chooseMusicsToDel), ShadowToast.getTextOfLatestToast());
        for (String song : new String[]{"晴天", "雨后"}) {
            int position = rows.getPositionForView(AppSession.withText(rows, song));
            rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, 0);
        }
        AppSession.assertOnScreen(AppSession.withText(screen, page.getString(R.string.alreadySelectedCount, 2)));
        delete.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> AppSession.withText(rows, "晴天") == null);
        assertNull(AppSession.withText(rows, "雨后"));
        AppSession.assertOnScreen(AppSession.withText(rows, "海边"));
    }

    private PlayListFragment openPlaylist(long id, int songs) throws Exception {
        PlayListActivity page = AppSession.open(caller, PlayListActivity.class, () -> PlayListActivity.launch(caller, id));
        PlayListFragment fragment = page.getPlayListFragment();
        AppSession.waitFor(() -> fragment.getPlayList() != null && fragment.getPlayList().getMusics() != null
                && fragment.getPlayList().getMusics().size() == songs);
        return fragment;
    }

    /** Removing a song from one's own playlist takes it out; another user's playlist keeps its songs. */
    @Test
    public void removingASongTakesItOutOfOnesOwnPlaylistOnly() throws Exception {
        session.signIn("13800000000", "123456");
        PlayListFragment mine = openPlaylist(31, 2);
        AtomicReference<Boolean> done = new AtomicReference<>();
        mine.executeOperation(Arrays.asList(101L), PlayListFragment.OperationType.OP_DEL_ITEM_ONLY, (ids, ok) -> done.set(ok));
        AppSession.waitFor(() -> done.get() != null);
        assertTrue(done.get());
        assertEquals(caller.getString(R.string.removeMusicFromPlayListSuc), ShadowToast.getTextOfLatestToast());
        assertEquals(1, openPlaylist(31, 1).getPlayList().getMusics().size());

        PlayListFragment others = openPlaylist(32, 3);
        done.set(null);
        others.executeOperation(Arrays.asList(103L), PlayListFragment.OperationType.OP_DEL_ITEM_ONLY, (ids, ok) -> done.set(ok));
        AppSession.waitFor(() -> done.get() != null);
        assertFalse(done.get());
        openPlaylist(32, 3);
    }

    /** A playlist whose detail held fewer songs than its count loads the rest, each with what the user may do with it. */
    @Test
    public void aPlaylistLoadsItsLaterSongsWithTheirPrivileges() throws Exception {
        session.signIn("13800000000", "123456");
        PlayListFragment page = openPlaylist(32, 3);
        // the detail held the first song only
        page.getPlayList().getMusics().subList(1, 3).clear();
        List<MusicInfo> rest = page.loadMoreMusics();
        assertEquals(2, rest.size());
        assertEquals("海边", rest.get(0).getMusicName());
        assertEquals("夜路", rest.get(1).getMusicName());
        assertNotNull(rest.get(1).getSp());
    }

    /** The friends page lists the posts of those followed and one's own; its second page goes on before the first's last post. */
    @Test
    public void friendsPageListsFollowedPostsPageByPage() throws Exception {
        // user 2 follows user 1 and the musician 林一, who posted ten times before user 2's share
        session.signIn("13900000000", "654321");
        AppPreferences.getPreferences().edit().putBoolean("contactPermit", true).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(caller, MainActivity.class).putExtra("SELECT_PAGE_INDEX", 2)).setup();
        // the shown window gets the focus
        home.windowFocusChanged(true);
        MainActivity main = home.get();
        AppSession.waitFor(() -> AppSession.find(main.getSupportFragmentManager(), FriendTrackFragment.class) != null);
        FriendTrackFragment feed = AppSession.find(main.getSupportFragmentManager(), FriendTrackFragment.class);
        @SuppressWarnings("unchecked")
        PagerListView<UserTrack> list = (PagerListView<UserTrack>) feed.getView().findViewById(R.id.refreshListview);
        List<String> posts = new ArrayList<>();
        AppSession.waitFor(() -> posts(list, posts).size() == 10);
        assertEquals("分享单曲", posts.get(0));
        assertEquals("练歌第2天", posts.get(9));
        // scrolled to its end, the list asks for the next page
        list.setSelection(list.getCount() - 1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppSession.waitFor(() -> posts(list, posts).size() == 11);
        assertEquals("练歌第1天", posts.get(10));
    }

    /** One's own events list shows one's posts newest first; its second page goes on before the first's last post. */
    @Test
    public void ownEventsListShowsTheNewestPostFirst() throws Exception {
        // the musician 林一 posted ten times; two shares now make twelve
        session.signIn("13300000003", "111111");
        for (String message : Arrays.asList("第一条", "第二条")) {
            assertEquals(3, post(message, new ArrayList<String>()));
        }
        UserTrackActivity tracks = AppSession.open(caller, UserTrackActivity.class, () -> UserTrackActivity.start(caller, 3L, UserTrackFragment.TYPE_NORMAL));
        @SuppressWarnings("unchecked")
        PagerListView<UserTrack> list = (PagerListView<UserTrack>) tracks.findViewById(R.id.pagerListview);
        List<String> posts = new ArrayList<>();
        AppSession.waitFor(() -> posts(list, posts).size() == 10);
        assertEquals(Arrays.asList("第二条", "第一条", "练歌第10天"), posts.subList(0, 3));
        list.setSelection(list.getCount() - 1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppSession.waitFor(() -> posts(list, posts).size() == 12);
        assertEquals(Arrays.asList("练歌第2天", "练歌第1天"), posts.subList(10, 12));
    }

    private static List<String> posts(PagerListView<UserTrack> list, List<String> out) {
        out.clear();
        for (int i = 0; list.getRealAdapter() != null && i < list.getRealAdapter().getCount(); i++) {
            // the timeline keeps empty slots for its own rows; the service's recommended entries are no followed posts (topics
            // and artists have no poster, recommended posts and comments their reason)
            if (list.getRealAdapter().getItem(i) != null && list.getRealAdapter().getItem(i).getUserId() > 0
                    && list.getRealAdapter().getItem(i).isNotRcmdTrack()) {
                out.add(list.getRealAdapter().getItem(i).getMsg());
            }
        }
        return out;
    }

    /** A profile opened by an @nickname shows that user; a nickname that nobody has closes it as not found. */
    @Test
    public void profileOpenedByNicknameShowsThatUser() throws Exception {
        session.signIn("13800000000", "123456");
        ProfileActivity profile = AppSession.open(caller, ProfileActivity.class, () -> ProfileActivity.startWithNickname(caller, "林一"));
        AppSession.waitFor(() -> profile.findViewById(R.id.nickname) != null
                && "林一".equals(((TextView) profile.findViewById(R.id.nickname)).getText().toString()));
        assertFalse(profile.isFinishing());

        ProfileActivity nobody = AppSession.open(caller, ProfileActivity.class, () -> ProfileActivity.startWithNickname(caller, "没这个人"));
        AppSession.waitFor(nobody::isFinishing);
        assertEquals(caller.getString(R.string.notFoundProfile), ShadowToast.getTextOfLatestToast());
    }
}
