/*
 * Robolectric tests that open each screen through the same static starter or intent a caller uses,
 * then read the rendered view tree until the expected texts appear. The open helper hands a
 * starter to AppSession.open. The texts helper walks the visible TextViews depth-first, and shown
 * repeats that walk, idling the main looper between rounds, until a wanted text shows or 15 s
 * pass. Many tests first sign in through the session rule or write server state through ApiClient,
 * such as comments, radio applications, trashed songs or recent plays. The order matters: the
 * screen opened afterwards reads that state on its first load.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.BindCellphoneActivity;
import com.netease.cloudmusic.activity.CreamPlaylistActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.MVSelectedActivity;
import com.netease.cloudmusic.activity.MessageActivity;
import com.netease.cloudmusic.activity.NewMusicAndAlbumActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PlayerRadioActivity;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.activity.ProgramMusicActivity;
import com.netease.cloudmusic.activity.RadioCategoryListActivity;
import com.netease.cloudmusic.activity.RewardSongTopListActivity;
import com.netease.cloudmusic.activity.RewardedPeopleListActivity;
import com.netease.cloudmusic.activity.SchoolChooseActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.activity.TrackActivitySearchActivity;
import com.netease.cloudmusic.activity.TrackDetailActivity;
import com.netease.cloudmusic.activity.UniqueResourceActivity;
import com.netease.cloudmusic.activity.UserBillboardActivity;
import com.netease.cloudmusic.activity.RelativePeopleActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The N-Z fragment families in the host activities that the program opens them in, with their callers' extras,
 * showing what they load from the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class FragmentsNZTest {
    /**
     * JUnit rule, set up around each test method; tests call signIn on it before opening screens
     * that need an account, and may sign in again to switch accounts.
     */
    @Rule
    public final AppSession session = new AppSession();


    /**
     * A bare Activity taken through its whole lifecycle, used as the Context every starter is
     * given; JUnit creates a new test instance per method, so each test gets its own caller.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Passes the starter and the expected class to AppSession.open, which returns the activity of
     * type T that the starter brings up; the null first argument is passed through unchanged.
     */
    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(null, cls, starter);
    }

    /**
     * Collects texts in depth-first order, which matches top-to-bottom order within a list; the
     * ranking and order assertions rely on that order through indexOf and list equality.
     */
    private static void texts(View view, List<String> out) {
        // isShown is false if this view or any ancestor is not VISIBLE, so returning here skips
        // the whole hidden subtree, such as pages or dialogs that are not showing.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews are skipped, so placeholders that have not been filled yet add nothing
        // to the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * The texts the screen shows once one of them is the text wanted (or after 15 s).
     */
    private static List<String> shown(Activity activity, String wanted) throws InterruptedException {
        // The list is cleared and refilled on each round, so it always reflects only the latest
        // layout and never texts that have since disappeared.
        List<String> texts = new ArrayList<String>();
        // After 15000 ms the method returns the last snapshot without throwing; callers then
        // assert on it, so a timeout shows up as a failed assertion that includes what was on
        // screen.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the main-thread tasks posted by background loads, so their results are bound to
            // views before those views are read.
            ShadowLooper.idleMainLooper();
            texts.clear();
            texts(activity.getWindow().getDecorView(), texts);
            if (texts.contains(wanted)) {
                break;
            }
            // Lets the loading threads make progress between rounds instead of spinning.
            Thread.sleep(50);
        }
        return texts;
    }

    /**
     * Each wanted text gets its own wait of up to 15 s, so three missing texts can take 45 s; only
     * presence is checked, not the order on screen.
     */
    private static void assertShows(Activity activity, String... wanted) throws InterruptedException {
        for (String text : wanted) {
            List<String> texts = shown(activity, text);
            // The failure message includes the last snapshot, which shows what loaded instead.
            assertTrue(text + " not in " + texts, texts.contains(text));
        }
    }

    @Test
    public void searchShowsTheHotKeywordsThenWhatWasFound() throws Exception {
        SearchActivity hot = open(SearchActivity.class, () -> SearchActivity.start(caller));
        assertShows(hot, "晴天", "夏日歌单");
        // Started with a keyword, the screen goes straight to results instead of the hot-keyword
        // page, which is why 晴天 must not appear there.
        SearchActivity songs = open(SearchActivity.class, () -> SearchActivity.startWithKeyword(caller, "雨"));
        assertShows(songs, "雨后");
        // only what matches the keyword
        assertFalse(shown(songs, "雨后").contains("晴天"));
    }

    @Test
    public void newMusicListsTheLatestSongs() throws Exception {
        NewMusicAndAlbumActivity activity = open(NewMusicAndAlbumActivity.class, () -> NewMusicAndAlbumActivity.start(caller, 0));
        assertShows(activity, "晴天", "夜路");
    }

    @Test
    public void playlistSquareListsTheChosenPlaylists() throws Exception {
        CreamPlaylistActivity activity = open(CreamPlaylistActivity.class, () -> CreamPlaylistActivity.start(caller));
        // the adapter puts the high-quality mark before the name
        assertShows(activity, "[img] 夏日歌单");
    }

    /** Opens 选择分类 and taps the row of the tag (its word's tagItemContainer) in the chooser's list. */
    private static void chooseCreamTag(CreamPlaylistActivity activity, String tag) throws Exception {
        // Menu item id 1 is clicked through the shadow; the chooser list appears only after this,
        // so the wait below looks it up by id on every poll.
        shadowOf(activity).clickMenuItem(1);
        // A one-element array lets the lambda store the view it finds, because locals captured by
        // a lambda must be effectively final.
        View[] word = new View[1];
        AppSession.waitFor(() -> activity.findViewById(R.id.classification_tags_list) != null
                && (word[0] = AppSession.withText(activity.findViewById(R.id.classification_tags_list), tag)) != null && word[0].isShown());
        ((View) word[0].getParent()).performClick();
        // Waiting until the list has left the hierarchy makes sure the chooser has closed before
        // the caller reads the screen; otherwise the chooser's own tag words could satisfy or
        // spoil the next check.
        AppSession.waitFor(() -> activity.findViewById(R.id.classification_tags_list) == null);
    }

    @Test
    public void playlistSquareShowsTheTagChosenInItsChooser() throws Exception {
        CreamPlaylistActivity activity = open(CreamPlaylistActivity.class, () -> CreamPlaylistActivity.start(caller));
        assertShows(activity, "[img] 夏日歌单");
        chooseCreamTag(activity, "流行");
        assertShows(activity, "夏日歌单");
        // a tag that no high-quality playlist has
        chooseCreamTag(activity, "摇滚");
        assertShows(activity, activity.getString(R.string.noResult));
        // shown is used here only for a snapshot: it returns once 摇滚 is on screen, and the earlier
        // playlist must not be in that snapshot.
        assertFalse(shown(activity, "摇滚").contains("夏日歌单"));
    }

    @Test
    public void radioCategoryListsItsRadios() throws Exception {
        RadioCategoryListActivity activity = open(RadioCategoryListActivity.class, () -> RadioCategoryListActivity.launch(caller, "情感", 1L));
        // the hot tab: its sections under their titles
        assertShows(activity, activity.getString(R.string.radioCategoryNewTitle), "午夜电台", activity.getString(R.string.radioCategoryHotTitle));
    }

    @Test
    public void billboardsRankTheUsers() throws Exception {
        UserBillboardActivity activity = open(UserBillboardActivity.class, () -> UserBillboardActivity.start(caller, 6));
        assertShows(activity, "测试用户", "歌单达人");
        // findViewById returns the first match in the hierarchy, so the avatar and name of the top
        // row are the pair compared.
        AppSession.assertBeside(activity.findViewById(R.id.userImg), activity.findViewById(R.id.userName));
    }

    @Test
    public void mvRankingListsTheMvs() throws Exception {
        MVSelectedActivity activity = open(MVSelectedActivity.class, () -> MVSelectedActivity.start(caller));
        activity.selectTab(1);
        // the first chart (内地): its MVs, most played first
        View chart = AppSession.find(activity.getSupportFragmentManager(), SelectedMvFragment.class).getView();
        List<String> texts = new ArrayList<>();
        // The list is refilled on every poll and the wait ends once the last expected MV name is
        // present.
        AppSession.waitFor(() -> {
            texts.clear();
            texts(chart.findViewById(R.id.selectedMvList), texts);
            return texts.contains("夏夜现场 MV");
        });
        // retainAll drops headers, counts and other labels but keeps on-screen order, so the
        // equality checks both which MVs are listed and their order; a name listed twice would
        // also fail it.
        texts.retainAll(Arrays.asList("晴天 MV", "海边 MV", "雨后 MV", "夜路 MV", "夏夜现场 MV", "海风 MV"));
        assertEquals(Arrays.asList("晴天 MV", "雨后 MV", "夏夜现场 MV"), texts);
    }

    @Test
    public void anEmptyMvChartIsDatedAsTheOthers() throws Exception {
        MVSelectedActivity activity = open(MVSelectedActivity.class, () -> MVSelectedActivity.start(caller));
        activity.selectTab(1);
        MvBillboardFragment board = activity.getRankingFragment();
        // Indexed by page / 3, so page 0 stores into dates[0] and page 3 into dates[1].
        String[] dates = new String[2];
        for (int page : new int[]{0, 3}) {
            // 内地, then 日本 (no MV): each header tells when the charts were made
            board.getTabView(page).performClick();
            // Waits until the page fragment and its view exist and the header text is non-empty;
            // the assignment inside the condition records that text for the comparison below.
            AppSession.waitFor(() -> board.getPage(page) != null && board.getPage(page).getView() != null
                    && (dates[page / 3] = ((TextView) board.getPage(page).getView().findViewById(R.id.headText)).getText().toString()).length() > 0);
        }
        assertEquals(dates[0], dates[1]);
    }

    @Test
    public void similarMvsAreTheArtistsOtherMvs() throws Exception {
        MVActivity activity = open(MVActivity.class, () -> MVActivity.start(caller, 42L));
        activity.selectTab(2);
        // 周二's other MVs, most played first
        assertShows(activity, "夜路 MV", "海风 MV");
        // The fragment's own MV list is read as well, so the order is checked on the data and not
        // only on screen.
        List<String> names = new ArrayList<>();
        for (MV mv : AppSession.find(activity.getSupportFragmentManager(), SimilarMvFragment.class).getMvList()) {
            names.add(mv.getName());
        }
        assertEquals(Arrays.asList("夜路 MV", "海风 MV"), names);
    }

    @Test
    public void anMvsShareOpensAPanelOfRows() throws Exception {
        session.signIn("13800000000", "123456");
        MVActivity activity = open(MVActivity.class, () -> MVActivity.start(caller, 45L));
        // Waiting for the artist line makes sure the MV details have loaded before the share
        // button is tapped.
        assertShows(activity, "歌手：林一");
        activity.findViewById(R.id.mvShare).performClick();
        View[] name = new View[1];
        // The share panel is the most recently shown dialog; its decor view is polled until the
        // share-to-all row text appears.
        AppSession.waitFor(() -> (name[0] = AppSession.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.shareToALL))) != null);
        // each way to share is a row: its picture beside its name
        AppSession.assertBeside(((View) name[0].getParent()).findViewById(R.id.icon), name[0]);
    }

    @Test
    public void messageTabsShowTheUnreadCountsThatThePushServicePulls() throws Exception {
        session.signIn("13800000000", "123456");
        // The counts must be pulled before the message screen opens, because the tabs show the
        // counts that exist at that moment.
        pullCounts();
        MessageActivity activity = open(MessageActivity.class, () -> MessageActivity.launch(caller));
        assertShows(activity, "私信(1)", "评论(1)", "@我(1)", "通知(1)");
    }

    /** The unread counts, pulled as the push service pulls them at the app's start. */
    private static void pullCounts() throws Exception {
        // Only onCreate is driven; the wait then polls SessionManager until the service has stored
        // a push message, and destroying the service afterwards keeps it from running into later
        // steps.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create();
        AppSession.waitFor(() -> SessionManager.getInstance().getPushMessage() != null);
        push.destroy();
    }

    /** A comment on the user's playlist counts as received; the counts pulled at the app's start outlive the main screen's opening. */
    @Test
    public void theMainScreenAndTheMessageTabsShowTheCountsPulledAtStart() throws Exception {
        session.signIn("13800000000", "123456");
        // The comment is sent from the first account; the second account then signs in before the
        // service pulls, so the pulled counts belong to the account that received the comment.
        ApiClient.getInstance().getCommentsMapByKey("0_32", 0, 0, "收藏了", null);
        session.signIn("13900000000", "654321");
        // Unlike pullCounts, this service stays alive until the end of the test, so it is still
        // running while the main screen opens.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create();
        AppSession.waitFor(() -> SessionManager.getInstance().getPushMessage() != null);
        // The main screen is built straight from an intent and set up, rather than through open,
        // so its first layout sees the pulled counts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(caller, MainActivity.class)).setup().get();
        // the new follower (user 1) over the drawer's avatar
        View fans = main.findViewById(R.id.drawerUserNewFansCount);
        AppSession.waitFor(() -> fans.getVisibility() == View.VISIBLE && "1".contentEquals(((TextView) fans).getText()));
        MessageActivity activity = open(MessageActivity.class, () -> MessageActivity.launch(caller));
        assertShows(activity, "评论(1)");
        push.destroy();
    }

    /** What the user has read (the conversation opened, each tab's list shown) is not counted again at the next pull. */
    @Test
    public void messagesReadAreNotCountedAtTheNextPull() throws Exception {
        session.signIn("13800000000", "123456");
        pullCounts();
        MessageActivity activity = open(MessageActivity.class, () -> MessageActivity.launch(caller));
        assertShows(activity, "私信(1)", "歌单达人");
        PagerListView<?> conversations = AppSession.find(activity.getSupportFragmentManager(), PrivateMessageListFragment.class).listView;
        // Passing the header count as the position clicks the first real conversation; the view
        // argument is null and the id is 0.
        conversations.performItemClick(null, conversations.getHeaderViewsCount(), 0);
        // The row click started the chat with startActivityForResult; that recorded intent builds
        // the chat activity, so the chat gets the extras the list gave it.
        PrivateMsgDetailActivity chat = Robolectric.buildActivity(PrivateMsgDetailActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        PagerListView<?> messages = (PagerListView<?>) chat.findViewById(android.R.id.list);
        // Waits for the conversation's messages to arrive, which is what this test treats as
        // reading it.
        AppSession.waitFor(() -> !messages.getRealAdapter().isEmpty());
        // the conversation's count is taken off its tab at once
        assertShows(activity, activity.getResources().getStringArray(R.array.messageTabs)[0]);
        // Tabs 1 to 3 are each selected, and each is waited on until its page has loaded a
        // non-empty list.
        for (int tab = 1; tab < 4; tab++) {
            activity.selectTab(tab);
            BaseFragment page = activity.getPageFragment(tab);
            AppSession.waitFor(() -> page.isLoaded() && !((PagerListFragment<?>) page).listView.getRealAdapter().isEmpty());
        }
        // the next start pulls the counts afresh
        SessionManager.getInstance().removeCache("pushNewAll");
        pullCounts();
        MessageActivity again = open(MessageActivity.class, () -> MessageActivity.launch(caller));
        // Every tab shows its bare title, meaning no tab carries a count after the pull.
        assertShows(again, again.getResources().getStringArray(R.array.messageTabs));
    }

    @Test
    public void aRadioAppliedForIsListedInItsCategory() throws Exception {
        session.signIn("13300000003", "111111");
        // The application is made through the API by the signed-in account before the category
        // screen opens, so the screen's first load must already list it.
        ApiClient.getInstance().applyForRadio("林间小站", 6L, "林一唱给你听的故事", 0L, new com.netease.cloudmusic.meta.PageValue());
        RadioCategoryListActivity activity = open(RadioCategoryListActivity.class, () -> RadioCategoryListActivity.launch(caller, "读书", 6L));
        assertShows(activity, activity.getString(R.string.radioCategoryNewTitle), "林间小站", activity.getString(R.string.radioCategoryHotTitle));
    }

    @Test
    public void peopleListsShowTheUsersFollowers() throws Exception {
        // user 2's followers: user 1, who follows user 2
        RelativePeopleActivity activity = open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 1, 2L));
        assertShows(activity, "测试用户");
    }

    @Test
    public void eventDetailShowsThePost() throws Exception {
        // as a message or a link opens one user's post
        TrackDetailActivity activity = open(TrackDetailActivity.class, () -> TrackDetailActivity.startByIds(caller, 2L, 91L));
        assertShows(activity, "歌单达人", "分享单曲");
    }

    @Test
    public void privateMessagesListTheConversations() throws Exception {
        session.signIn("13800000000", "123456");
        MessageActivity activity = open(MessageActivity.class, () -> MessageActivity.launch(caller));
        assertShows(activity, "歌单达人", "你好");
    }

    @Test
    public void topicSearchListsTheTopics() throws Exception {
        // as TrackAdapter opens it from a post
        TrackActivitySearchActivity activity = open(TrackActivitySearchActivity.class, () -> TrackActivitySearchActivity.start(caller, true));
        assertShows(activity, "#夏天的歌#");
    }

    @Test
    public void passwordSetAfterBindingSignsInWithTheNewPassword() throws Exception {
        session.signIn("13900000000", "654321");
        BindCellphoneActivity activity = open(BindCellphoneActivity.class, () -> BindCellphoneActivity.start(caller, 2));
        // what the captcha step opens once the phone is verified (CaptchaFragment, type 4)
        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putString("phone_number", "13900000000");
        // the code that the stand-in sent to the phone (its inbox, /sms/<phone>)
        assertEquals(200, ApiClient.getInstance().sendCaptcha("13900000000"));
        // The host comes from the cloudmusic.api.host system property; Scanner.next reads the
        // first whitespace-separated token of the inbox reply as the code.
        args.putString("captcha", new java.util.Scanner(new java.net.URL("http://" + System.getProperty("cloudmusic.api.host")
                + "/sms/13900000000").openStream(), "UTF-8").next());
        // Added to the back stack, the password fragment replaces the current one in the
        // container.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                Fragment.instantiate(activity, SetPasswordFragment.class.getName(), args)).addToBackStack(null).commit();
        // commit is asynchronous, so the looper is idled to run the transaction before the title
        // and button are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.setPassword), activity.getTitle().toString());
        AppSession.assertOnScreen(activity.findViewById(R.id.button));
        ((TextView) activity.findViewById(R.id.password)).setText("abcdef");
        activity.findViewById(R.id.button).performClick();
        String success = activity.getString(R.string.setPasswordSuccess);
        long end = System.currentTimeMillis() + 15000;
        // The toast comes after the server call returns, so the latest toast text is polled for up
        // to 15 s.
        while (!success.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        // Signing in with the new password is the final check that the password really changed on
        // the server.
        session.signIn("13900000000", "abcdef");
    }

    @Test
    public void recentPlaysArePickedForAPost() throws Exception {
        session.signIn("13800000000", "123456");
        // what PlayService records when a song starts
        assertTrue(LocalMusicManager.getInstance().cacheMusic(ApiClient.getInstance().getMusicInfo(102L)));
        assertTrue(LocalMusicManager.getInstance().cacheMusic(ApiClient.getInstance().getMusicInfo(103L)));
        // as ShareFragment asks for something to attach
        SearchActivity activity = open(SearchActivity.class, () -> SearchActivity.startForSelect(caller, 1));
        assertShows(activity, "海边", "雨后");
        // a song row: the cover with the name beside it; a tap on the row picks its song
        View cover = activity.findViewById(R.id.albumImage);
        AppSession.assertBeside(cover, activity.findViewById(R.id.songName));
        ((View) cover.getParent()).performClick();
        // A tap on the row finishes the screen and leaves the chosen MusicInfo under "returnData"
        // in the result intent.
        assertTrue(activity.isFinishing());
        MusicInfo picked = (MusicInfo) shadowOf(activity).getResultIntent().getSerializableExtra("returnData");
        assertEquals(103L, picked.getId());
    }

    @Test
    public void nearbyListsThePeopleAroundAndWhatTheyHear() throws Exception {
        session.signIn("13800000000", "123456");
        // Both location permissions are granted first, so the app's location code can read the
        // simulated fix below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2);
        here.setLongitude(120.1);
        here.setTime(System.currentTimeMillis());
        // The simulated fix is pushed through the LocationManager shadow, so it is in place before
        // the main screen opens.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MainActivity activity = open(MainActivity.class, () -> MainActivity.startAtPage(caller, 2));
        ShadowLooper.idleMainLooper();
        // Friends page index 1 is selected after the looper has run the screen's first layout.
        activity.getFriendsFragment().setCurrentIndex(1);
        // the server keeps 歌单达人 about 9 km away
        assertShows(activity, "歌单达人", "雨后", "9.15km");
    }

    @Test
    public void fmTrashListsTheTrashedSongsAndRestoresThem() throws Exception {
        session.signIn("13800000000", "123456");
        // what the FM players send for the trash button
        ApiClient.getInstance().trashSportFmSong(104L, 0, "", 0, 0);
        ApiClient.getInstance().trashSportFmSong(103L, 0, "", 0, 0);
        PlayerRadioActivity activity = open(PlayerRadioActivity.class, () -> PlayerRadioActivity.launch(caller));
        // The trash list opens on a long press of the trash button, and the looper is idled so the
        // list fragment is attached.
        activity.findViewById(R.id.trashBtn).performLongClick();
        ShadowLooper.idleMainLooper();
        assertShows(activity, "夜路", "海边");
        Fragment trash = activity.getSupportFragmentManager().findFragmentById(R.id.radioRootView);
        // the song the FM plays (晴天) shows on the player under the list, not in it
        List<String> listed = new ArrayList<String>();
        // Only the trash fragment's own view is read, so the player's song shown under it is not
        // counted.
        texts(trash.getView(), listed);
        assertFalse(listed.contains("晴天"));
        trash.getView().findViewById(R.id.actionBtn).performClick();
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the restore label, ignoring case;
        // the first match is taken.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.menu_restore),
                View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // The text view itself may have no click listener, so the walk climbs to the nearest
        // ancestor that has one, which is the menu row.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        long end = System.currentTimeMillis() + 15000;
        // The server list is polled until it shrinks from two entries to one, which shows one song
        // has been restored.
        while (ApiClient.getInstance().getTrashMusicList(10, 0, null).size() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, ApiClient.getInstance().getTrashMusicList(10, 0, null).size());
        // restored from the trash, still in the catalogue
        assertEquals("夜路", ApiClient.getInstance().getMusicInfo(104L).getMusicName());
        assertEquals("海边", ApiClient.getInstance().getMusicInfo(103L).getMusicName());
    }

    @Test
    public void programSongsListTheSongsTheProgramPlays() throws Exception {
        // as the program player opens it (type 9, the program's id)
        ProgramMusicActivity activity = open(ProgramMusicActivity.class, () -> ProgramMusicActivity.start(caller, 9, 61L, "第一期"));
        assertShows(activity, "海边", "夜路");
        // The snapshot taken once 夜路 shows must not contain 晴天, a song the program does not play.
        assertFalse(shown(activity, "夜路").contains("晴天"));
    }

    @Test
    public void selectedMvsAreListedUnderTheirAreas() throws Exception {
        MVSelectedActivity activity = open(MVSelectedActivity.class, () -> MVSelectedActivity.start(caller));
        assertShows(activity, "内地", "晴天 MV", "韩国");
    }

    @Test
    public void uniqueResourcesListTheExclusiveReleases() throws Exception {
        UniqueResourceActivity activity = open(UniqueResourceActivity.class, () -> UniqueResourceActivity.start(caller));
        assertShows(activity, "独家：夏日歌单", "独家：晴天 MV");
        // the row whose name shows is the tap that opens its playlist
        View row = AppSession.withText(activity.getWindow().getDecorView(), "独家：夏日歌单");
        while (row != null && row.getId() != R.id.uniqeResourceContainer) {
            // At the top of the hierarchy getParent returns a non-View, so the walk ends with null
            // instead of a cast failure.
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        assertTrue("the name is not in its row's tap area", row != null);
        row.performClick();
        // getNextStartedActivity returns the intent that the tap started, whose component must be
        // the playlist screen.
        assertEquals(PlayListActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardTopListRanksThisWeeksRewardedSongs() throws Exception {
        RewardSongTopListActivity activity = open(RewardSongTopListActivity.class, () -> RewardSongTopListActivity.start(caller, 1));
        assertShows(activity, "晴天", "海边");
        // this week 海边 was rewarded more often
        List<String> texts = shown(activity, "海边");
        assertTrue(texts.toString(), texts.indexOf("海边") < texts.indexOf("晴天"));
        AppSession.assertBeside(activity.findViewById(R.id.cover), activity.findViewById(R.id.songName));
    }

    @Test
    public void rewardedPeopleListsWhoRewardedTheSong() throws Exception {
        session.signIn("13800000000", "123456");
        // as a reward page opens it, with the song rewarded
        MusicRewardInfo reward = new MusicRewardInfo(101L, 11L, 1);
        // The reward screen is built from an intent carrying the reward under "extra_reward_info",
        // in the form its callers use.
        RewardedPeopleListActivity activity = Robolectric.buildActivity(RewardedPeopleListActivity.class,
                new Intent(caller, RewardedPeopleListActivity.class).putExtra("extra_reward_info", reward)).setup().get();
        assertShows(activity, "晴天", "歌单达人");
        assertFalse(shown(activity, "歌单达人").contains("测试用户"));
        AppSession.assertBeside(activity.findViewById(R.id.peopleImage), activity.findViewById(R.id.peopleName));
    }

    @Test
    public void schoolChooserListsTheNearbySchoolsAndFindsOthers() throws Exception {
        SchoolChooseActivity activity = open(SchoolChooseActivity.class, () -> SchoolChooseActivity.startWithLocation(caller, 30.2, 120.1));
        assertShows(activity, "西湖大学", "钱塘学院");
        assertFalse(shown(activity, "西湖大学").contains("北方大学"));
        // filterSchools is called on every SchoolChooseFragment attached, so the query reaches the
        // chooser whichever instance is showing.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SchoolChooseFragment) {
                ((SchoolChooseFragment) fragment).filterSchools("北方");
            }
        }
        assertShows(activity, "北方大学");
    }
}
