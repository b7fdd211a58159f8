package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.activity.ShareActivity;
import com.netease.cloudmusic.activity.SharePanelActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.TrackActivitySearchActivity;
import com.netease.cloudmusic.activity.TrackDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.FriendTrackFragment;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.module.poststatus.ShareStatusTask;
import com.netease.cloudmusic.module.report.ReportTask;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Events and topics as the signed-in user 1 has them: a topic opened by its title, a status posted into it and the
 * topic's new posts counted, a post's date, likes and reports (a second one refused), the topics to pick from
 * when posting, a post from the friends' feed with the song picked for it and four pictures, shown two by two, and the
 * feed's boxes: a forward's, an article's, a deleted post's and a shared comment's, and the topics that it recommends.
 */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private Activity caller;

    @Before
    public void signIn() throws Exception {
        session.signIn("13800000000", "123456");
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(caller, cls, starter);
    }

    private static boolean onScreen(View view) {
        return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private int like(LikeTask.LikeType type) throws Exception {
        AtomicReference<Integer> result = new AtomicReference<>();
        LikeTask.like(caller, type, result::set);
        AppSession.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aTopicsShareCopiesTheLinkOfItsPage() throws Exception {
        ActivityTrackActivity topic = open(ActivityTrackActivity.class, () -> ActivityTrackActivity.startByKey(caller, "夏天的歌", false));
        PagerListView<?> feed = (PagerListView<?>) topic.findViewById(R.id.pagerListview);
        AppSession.waitFor(() -> !feed.getRealAdapter().isEmpty());
        // the toolbar's 分享, then the panel's 复制链接
        java.util.ArrayList<View> share = new java.util.ArrayList<>();
        topic.getToolbar().findViewsWithText(share, topic.getString(R.string.share), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        SharePanelActivity panel = Robolectric.buildActivity(SharePanelActivity.class, shadowOf(topic).getNextStartedActivity()).setup().get();
        ((View) AppSession.withText(panel.getWindow().getDecorView(), panel.getString(R.string.copyLink)).getParent()).performClick();
        assertTrue(panel.isFinishing());
        String copied = ((android.content.ClipboardManager) panel.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.matches("分享专栏：夏天的歌 http://.*/m/activity/95\\?uid=1"));
    }

    @Test
    public void topicByTitleTakesAPostedStatusAndCountsNewPosts() throws Exception {
        ActivityTrackActivity topic = open(ActivityTrackActivity.class, () -> ActivityTrackActivity.startByKey(caller, "夏天的歌", false));
        PagerListView<?> feed = (PagerListView<?>) topic.findViewById(R.id.pagerListview);
        AppSession.waitFor(() -> !feed.getRealAdapter().isEmpty());
        assertEquals("分享单曲", ((UserTrack) feed.getRealAdapter().getItem(feed.getRealAdapter().getCount() - 1)).getMsg());
        // the posts and 立即参加 are on screen: shown, with a height, inside the window
        View attend = topic.findViewById(R.id.bottomAttendRightNow);
        AppSession.waitFor(() -> onScreen(feed) && onScreen(attend));
        // a post's row starts with its poster's name on screen, and a shared song's row names the song (the seeded
        // share is the last post: earlier tests may have posted into the topic, so the list shows its end)
        feed.setSelection(feed.getCount() - 1);
        AppSession.waitFor(() -> {
            boolean named = false, song = false;
            for (int i = 0; i < feed.getChildCount(); i++) {
                View name = feed.getChildAt(i).findViewById(R.id.trackUserName);
                TextView res = (TextView) feed.getChildAt(i).findViewById(R.id.trackResName);
                named |= name != null && onScreen(name);
                song |= res != null && "晴天".equals(res.getText().toString());
            }
            return named && song;
        });

        // a status sharing a song into the topic: the task ends posted, with the new event
        AtomicReference<UserTrack> posted = new AtomicReference<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("post_status_state", 0) == 3) {
                    posted.set((UserTrack) intent.getSerializableExtra("new_status"));
                }
            }
        }, new IntentFilter("com.netease.cloudmusic.action.POST_STATUS_STATE_CHANGE"));
        MusicInfo song = ApiClient.getInstance().getMusicInfo(101L);
        String message = "听晴天 #夏天的歌# " + System.nanoTime();
        new ShareStatusTask("", message, 4, song, new ArrayList<String>(), 0L, "夏天的歌", new ArrayList<Integer>(), 0L).execute();
        AppSession.waitFor(() -> posted.get() != null);
        assertEquals(message, posted.get().getMsg());
        assertEquals("2_" + posted.get().getId() + "_1", posted.get().getCommentThreadId());

        // the page's own poll (every 30 s, on its own thread) finds the post newer than what it shows: the bar comes up
        TextView newPosts = (TextView) topic.findViewById(R.id.trackToast);
        assertEquals(View.GONE, newPosts.getVisibility());
        for (int waited = 0; newPosts.getVisibility() != View.VISIBLE && waited < 45000; waited += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(newPosts.isShown());
        // a tap on it hides it and reloads the topic, the post among its posts
        newPosts.performClick();
        assertEquals(View.GONE, newPosts.getVisibility());
        AppSession.waitFor(() -> {
            for (int i = 0; i < feed.getRealAdapter().getCount(); i++) {
                if (message.equals(((UserTrack) feed.getRealAdapter().getItem(i)).getMsg())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void postShowsItsDateAndTakesALikeOnce() throws Exception {
        TrackDetailActivity detail = open(TrackDetailActivity.class, () -> TrackDetailActivity.startByIds(caller, 2L, 91L));
        AppSession.waitFor(() -> detail.findViewById(R.id.trackTimeInfo) != null
                && ((TextView) detail.findViewById(R.id.trackTimeInfo)).getText().length() > 0);
        String date = ((TextView) detail.findViewById(R.id.trackTimeInfo)).getText().toString();
        assertFalse(date, date.contains("1970"));
        // the post and its comments are on screen above the comment bar
        Rect shown = new Rect();
        assertTrue(detail.findViewById(R.id.list).getGlobalVisibleRect(shown) && shown.height() > 0);

        // the like names the post by its comment thread: liked once, then already liked
        LikeTask.LikeType unlike = LikeTask.LikeType.UnLikeTrack;
        unlike.setLabel("2_91_2");
        like(unlike);
        LikeTask.LikeType likeTrack = LikeTask.LikeType.LikeTrack;
        likeTrack.setLabel("2_91_2");
        assertEquals(1, like(likeTrack));
        assertEquals(2, like(likeTrack));
        assertEquals(caller.getString(R.string.alreadyLiked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentOnAPostGoesToItsThread() throws Exception {
        int before = ApiClient.getInstance().getUserTrack(2L, 91L).getCommentCount();
        TrackDetailActivity detail = open(TrackDetailActivity.class, () -> TrackDetailActivity.startByIds(caller, 2L, 91L));
        AppSession.waitFor(() -> detail.findViewById(R.id.trackTimeInfo) != null
                && ((TextView) detail.findViewById(R.id.trackTimeInfo)).getText().length() > 0);
        // an empty comment is refused; a comment is posted in the post's thread and counted on the post
        detail.findViewById(R.id.post).performClick();
        assertEquals(caller.getString(R.string.inputComment), ShadowToast.getTextOfLatestToast());
        ((TextView) detail.findViewById(R.id.edit)).setText("一起听");
        detail.findViewById(R.id.post).performClick();
        AppSession.waitFor(() -> caller.getString(R.string.commentPublishSuc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, ApiClient.getInstance().getUserTrack(2L, 91L).getCommentCount());
    }

    @Test
    public void subjectLikeAndReportsCountOnce() throws Exception {
        // the subject screen likes a subject by its comment thread id (6_1)
        LikeTask.LikeType unlike = LikeTask.LikeType.UnlikeSubject;
        unlike.setId("6_1");
        like(unlike);
        LikeTask.LikeType likeSubject = LikeTask.LikeType.LikeSubject;
        likeSubject.setId("6_1");
        assertEquals(1, like(likeSubject));
        assertEquals(2, like(likeSubject));

        // reporting a post: reported, then already reported
        String reason = "广告" + System.nanoTime();
        AtomicReference<Integer> result = new AtomicReference<>();
        ReportTask.report(caller, 4, 91L, null, null, 2L, 0, reason, result::set);
        AppSession.waitFor(() -> result.get() != null);
        if (result.get() == 200) {
            assertEquals(caller.getString(R.string.reportSuccess), ShadowToast.getTextOfLatestToast());
            result.set(null);
            ReportTask.report(caller, 4, 91L, null, null, 2L, 0, reason, result::set);
            AppSession.waitFor(() -> result.get() != null);
        }
        assertEquals(-1, (int) result.get());
        assertEquals(caller.getString(R.string.alreadyReportedComment), ShadowToast.getTextOfLatestToast());
    }

    /** A subject's page and topic 95's page (once its page and main resource have loaded) open their comment threads. */
    @Test
    public void subjectAndTopicPagesOpenTheirCommentThreads() throws Exception {
        SubjectActivity subject = open(SubjectActivity.class, () -> SubjectActivity.start(caller, 1L, "常见问题", 6, null));
        WebView subjectPage = (WebView) subject.findViewById(R.id.webView);
        AppSession.waitFor(() -> shadowOf(subjectPage).getLastLoadedUrl() != null);
        // the page gets the height that the comment bar leaves it, and the bar is on screen
        Rect shown = new Rect();
        assertTrue(subjectPage.isShown() && subjectPage.getMeasuredHeight() > 0);
        assertTrue(subject.findViewById(R.id.comment).getGlobalVisibleRect(shown) && shown.height() > 0);
        subject.findViewById(R.id.comment).performClick();
        Intent comments = shadowOf(subject).getNextStartedActivity();
        assertEquals("6_1", comments.getStringExtra("threadId"));
        assertEquals(6, comments.getIntExtra("resourceType", 0));

        SubjectActivity topic = open(SubjectActivity.class, () -> SubjectActivity.start(caller, 95L, "夏天的歌", -3, null));
        WebView topicPage = (WebView) topic.findViewById(R.id.webView);
        AppSession.waitFor(() -> shadowOf(topicPage).getLastLoadedUrl() != null);
        assertTrue(shadowOf(topicPage).getLastLoadedUrl().endsWith("/m/activity/95"));
        topic.findViewById(R.id.comment).performClick();
        assertEquals("11_95", shadowOf(topic).getNextStartedActivity().getStringExtra("threadId"));
    }

    /** The friends' feed's post page: 给动态配上音乐 opens the search, the song picked there goes with the words. */
    @Test
    public void aPostFromTheFeedTakesTheSongPickedInTheSearch() throws Exception {
        ShareActivity share = open(ShareActivity.class, () -> ShareActivity.launch(caller, null, -1, -2147483648L, "", 3, true));
        share.findViewById(R.id.resBlock).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, pick.intent).setup().get();
        // what a tap on the search's song row does
        search.returnResult(ApiClient.getInstance().getMusicInfo(101L));
        shadowOf(share).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("单曲：晴天", ((TextView) share.findViewById(R.id.name)).getText().toString());
        // and four pictures from the chooser that the picture button opens (from the phone's storage)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        share.findViewById(R.id.pictureBtn).performClick();
        ArrayList<String> pictures = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            pictures.add(AppSession.galleryPicture().getPath());
        }
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("pictures", pictures));
        String words = "晚上听晴天 " + System.nanoTime();
        AppSession.findView(share.getWindow().getDecorView(), android.widget.EditText.class).setText(words);
        share.getToolbar().getMenu().performIdentifierAction(1, 0);
        assertTrue(share.isFinishing());
        AppSession.waitFor(() -> ApiClient.getInstance().getUserTracks(1L, -1L, 5, new PageValue()).stream()
                .anyMatch(post -> words.equals(post.getMsg()) && ((MusicInfo) post.getResource()).getId() == 101L));
        View row = feedRow(friendsFeed(), R.id.trackDesc, words);
        // the song's row shows its play icon on the cover
        android.widget.ImageView play = (android.widget.ImageView) row.findViewById(R.id.trackResCoverImg);
        assertTrue(play.isShown() && play.getWidth() > 0 && play.getDrawable() != null);
        // the post's row lays its four pictures out two by two, none over another
        android.view.ViewGroup grid = (android.view.ViewGroup) row.findViewById(R.id.trackPicContainer);
        Rect[] cells = new Rect[4];
        for (int i = 0; i < 4; i++) {
            int[] at = new int[2];
            grid.getChildAt(i).getLocationInWindow(at);
            cells[i] = new Rect(at[0], at[1], at[0] + grid.getChildAt(i).getWidth(), at[1] + grid.getChildAt(i).getHeight());
            for (int j = 0; j < i; j++) {
                assertFalse(cells[j] + " under " + cells[i], Rect.intersects(cells[i], cells[j]));
            }
        }
    }

    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** The shown row of the friends' feed that holds that view with that text (once loaded: the feed kept from before shows first). */
    private static View feedRow(android.widget.ListView feed, int id, String text) throws Exception {
        View[] found = new View[1];
        AppSession.waitFor(() -> {
            for (int position = 0; feed.getAdapter() != null && position < feed.getCount() && found[0] == null; position++) {
                feed.setSelection(position);
                ShadowLooper.idleMainLooper();
                View row = feed.getChildAt(position - feed.getFirstVisiblePosition());
                if (row != null && row.findViewById(id) instanceof TextView && ((TextView) row.findViewById(id)).getText().toString().contains(text)) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The friends' feed, as the main screen's 动态 tab opens it. */
    private android.widget.ListView friendsFeed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(caller, MainActivity.class)
                .putExtra("SELECT_PAGE_INDEX", 2)).setup().windowFocusChanged(true).get();
        AppSession.waitFor(() -> AppSession.find(main.getSupportFragmentManager(), FriendTrackFragment.class) != null);
        return (android.widget.ListView) AppSession.find(main.getSupportFragmentManager(), FriendTrackFragment.class)
                .getView().findViewById(R.id.refreshListview);
    }

    /** Picks the item with that text in the menu of the row's ⋮ button. */
    private static void pickFromMenu(View row, String item) {
        row.findViewById(R.id.trackMoreBtn).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView menu = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        View picked = AppSession.withText(menu, item);
        while (picked.getParent() != menu) picked = (View) picked.getParent();
        menu.performItemClick(picked, menu.getPositionForView(picked), 0);
    }

    private static boolean feedHolds(android.widget.ListView feed, String words) {
        for (int i = 0; i < feed.getCount(); i++) {
            if (feed.getItemAtPosition(i) instanceof UserTrack && words.equals(((UserTrack) feed.getItemAtPosition(i)).getMsg())) {
                return true;
            }
        }
        return false;
    }

    private static java.util.List<UserTrack> myPosts() {
        return ApiClient.getInstance().getUserTracks(1L, -1L, 5, new PageValue());
    }

    /**
     * The friends' feed: a forward's quote box frames the forwarded post's words, and a touch on them opens that post; a
     * shared article's box holds its title, and a touch on the title opens the article.
     */
    @Test
    public void feedBoxesOpenTheForwardedPostAndTheSharedArticle() throws Exception {
        assertEquals(200, ApiClient.getInstance().forwardTrack("好歌一起听", 91L, 2L));
        new ShareStatusTask("", "这篇有用", 6, ApiClient.getInstance().getSubject(1L), new ArrayList<String>(), 0L, null, new ArrayList<Integer>(), 0L).execute();
        AppSession.waitFor(() -> myPosts().size() == 2);
        android.widget.ListView feed = friendsFeed();
        Activity main = (Activity) feed.getContext();

        View forward = feedRow(feed, R.id.trackRepostDesc, "@歌单达人");
        Rect box = new Rect(), words = new Rect();
        forward.findViewById(R.id.trackMainContainer).getGlobalVisibleRect(box);
        forward.findViewById(R.id.trackRepostDesc).getGlobalVisibleRect(words);
        assertTrue(box.contains(words));
        touch(forward.findViewById(R.id.trackRepostDesc));
        assertEquals("2_91_2", shadowOf(main).getNextStartedActivity().getStringExtra("threadId"));

        touch(feedRow(feed, R.id.trackSubjectName, "常见问题").findViewById(R.id.trackSubjectName));
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1L, article.getLongExtra("id", 0));
    }

    /** 删除 in the menu of one's own post: it leaves the feed and the profile's posts, and a forward of it shows it deleted. */
    @Test
    public void aPostDeletedFromItsMenuLeavesTheFeedAndItsForwardShowsItDeleted() throws Exception {
        new ShareStatusTask("", "早上好", 4, ApiClient.getInstance().getMusicInfo(102L), new ArrayList<String>(), 0L, null, new ArrayList<Integer>(), 0L).execute();
        AppSession.waitFor(() -> myPosts().size() == 1);
        assertEquals(200, ApiClient.getInstance().forwardTrack("转给大家", myPosts().get(0).getId(), 1L));
        pickFromMenu(feedRow(friendsFeed(), R.id.trackDesc, "早上好"), "删除");
        AppSession.waitFor(() -> myPosts().size() == 1 && myPosts().get(0).getType() == 22);
        feedRow(friendsFeed(), R.id.trackDeleteHint, "该动态已删除");
    }

    /** A playlist's comment shared to the feed from the share page: its box shows the comment, a touch opens its thread. */
    @Test
    public void aSharedCommentShowsInItsBoxAndOpensItsThread() throws Exception {
        Comment comment = ApiClient.getInstance().getComments("0_31", 31L, 0, 20, 0L, new PageValue(), 0L).get("latest").get(0);
        // as the comment list's 分享评论 hands it on
        comment.setResObj(ApiClient.getInstance().getPlaylistDetail(31L));
        ShareActivity share = open(ShareActivity.class, () -> ShareActivity.launch(caller, comment, 13, null, false));
        AppSession.findView(share.getWindow().getDecorView(), android.widget.EditText.class).setText("歌单下面的评论");
        share.getToolbar().getMenu().performIdentifierAction(1, 0);
        AppSession.waitFor(() -> myPosts().size() == 1);
        View row = feedRow(friendsFeed(), R.id.trackCommentContent, "歌单不错");
        assertEquals("我喜欢的音乐", ((TextView) row.findViewById(R.id.trackCommentResInfo)).getText().toString());
        touch(row.findViewById(R.id.trackCommentContent));
        Intent thread = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("0_31", thread.getStringExtra("threadId"));
        assertEquals(72L, thread.getLongExtra("currentComment", 0));
    }

    /** The artists that the friends' feed's 推荐歌手 row shows, by name. */
    private static java.util.List<String> rcmdArtists(View row) {
        android.widget.LinearLayout artists = (android.widget.LinearLayout) row.findViewById(R.id.trackArtistViewContainer);
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < artists.getChildCount(); i++) {
            names.add(((TextView) artists.getChildAt(i).findViewById(R.id.artistName)).getText().toString());
        }
        return names;
    }

    /**
     * The friends' feed's 推荐歌手: 关注 on an artist of the row follows it, the close button takes another off the row;
     * reloaded, the row shows neither.
     */
    @Test
    public void anArtistFollowedOrRemovedFromTheFeedsRecommendedArtistsLeavesTheRow() throws Exception {
        View row = feedRow(friendsFeed(), R.id.trackSimpleHeaderName, "推荐歌手");
        assertEquals(java.util.Arrays.asList("林一", "周二", "森田"), rcmdArtists(row));
        android.widget.LinearLayout artists = (android.widget.LinearLayout) row.findViewById(R.id.trackArtistViewContainer);
        TextView follow = (TextView) artists.getChildAt(0).findViewById(R.id.trackFollowArtistBtn);
        follow.performClick();
        AppSession.waitFor(() -> follow.getText().toString().equals("已关注"));
        artists.getChildAt(2).findViewById(R.id.closeBtn).performClick();
        assertEquals(java.util.Arrays.asList("林一", "周二"), rcmdArtists(row));
        // the close's call has reached the service once the feed's first page no longer holds 森田
        AppSession.waitFor(() -> ApiClient.getInstance().getFriendTracks(-1L, true, 10, new PageValue()).stream()
                .filter(track -> track.getType() == 34).mapToInt(track -> track.getArtists().size()).sum() == 1);
        android.widget.ListView feed = friendsFeed();
        AppSession.waitFor(() -> rcmdArtists(feedRow(feed, R.id.trackSimpleHeaderName, "推荐歌手")).equals(java.util.Collections.singletonList("周二")));
    }

    /** The friends' feed's row of recommended topics (type 37): a topic in it opens its page, 更多 the topics' list. */
    @Test
    public void aTopicInTheFeedsRecommendedRowOpensItsPage() throws Exception {
        android.widget.ListView feed = friendsFeed();
        // the row's topics, the most joined first; the second one tapped
        View row = feedRow(feed, R.id.activityName, "#夏天的歌#");
        View cover = ((View) AppSession.withText(row, "#林一见面会#").getParent()).findViewById(R.id.activityImage);
        ActivityTrackActivity topic = AppSession.open((Activity) feed.getContext(), ActivityTrackActivity.class, cover::performClick);
        AppSession.waitFor(() -> "#林一见面会#".contentEquals(((TextView) topic.findViewById(R.id.trackActivityFirstLineInfo)).getText()));
        row.findViewById(R.id.trackRcmdActivityMore).performClick();
        assertEquals(TrackActivitySearchActivity.class.getName(), shadowOf((Activity) feed.getContext()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The friends' feed's recommended topic (type 33): closed, it is gone from the user's feed at the next load. */
    @Test
    public void aRecommendedTopicClosedInTheFeedIsGoneAtTheNextLoad() throws Exception {
        feedRow(friendsFeed(), R.id.trackActivityFirstLineInfo, "#夏天的歌#").findViewById(R.id.trackActivityCloseBtn).performClick();
        AppSession.waitFor(() -> caller.getString(R.string.operatSuccess).equals(ShadowToast.getTextOfLatestToast()));
        // the next load recommends the other topic alone, in both rows
        android.widget.ListView feed = friendsFeed();
        feedRow(feed, R.id.trackActivityFirstLineInfo, "#林一见面会#");
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            Object item = feed.getAdapter().getItem(i);
            if (item instanceof UserTrack && ((UserTrack) item).getType() == 37) {
                assertEquals(1, ((UserTrack) item).getActivities().size());
                assertEquals(96L, ((UserTrack) item).getActivities().get(0).getActId());
            }
        }
    }

    /**
     * The friends' feed recommends the newest post of 林一, whom the user doesn't follow, for the user likes his 晴天: 不感兴趣
     * in its menu takes it out, and the next load recommends his post before it instead; followed from that row, he has
     * all his posts in the feed, the one disliked among them.
     */
    @Test
    public void aRecommendedPostShowsItsReasonAndTakesADislikeAndAFollow() throws Exception {
        android.widget.ListView feed = friendsFeed();
        View row = feedRow(feed, R.id.trackRmcdReason, "你喜欢TA的《晴天》");
        assertEquals("练歌第10天", ((TextView) row.findViewById(R.id.trackDesc)).getText().toString());
        pickFromMenu(row, caller.getString(R.string.disLikeTrack));
        AppSession.waitFor(() -> caller.getString(R.string.operatSuccess).equals(ShadowToast.getTextOfLatestToast()) && !feedHolds(feed, "练歌第10天"));
        android.widget.ListView again = friendsFeed();
        TextView follow = (TextView) feedRow(again, R.id.trackDesc, "练歌第9天").findViewById(R.id.trackFollowBtn);
        assertFalse(feedHolds(again, "练歌第10天"));
        assertEquals(caller.getString(R.string.follow), follow.getText().toString());
        follow.performClick();
        AppSession.waitFor(() -> caller.getString(R.string.followed).equals(
                ((TextView) feedRow(again, R.id.trackDesc, "练歌第9天").findViewById(R.id.trackFollowBtn)).getText().toString()));
        android.widget.ListView followed = friendsFeed();
        feedRow(followed, R.id.trackDesc, "练歌第8天");
        assertFalse(feedRow(followed, R.id.trackDesc, "练歌第10天").findViewById(R.id.trackRmcdReason).isShown());
    }

    /**
     * Once the user no longer follows 歌单达人, the feed recommends that user's comment on 晴天, a song the user likes: the
     * row's header names a recommended comment, its box the comment and the song, and a touch on it opens the song's
     * comments at it.
     */
    @Test
    public void aRecommendedCommentShowsItsHeaderAndOpensItsThread() throws Exception {
        // what FollowUserTask sends to unfollow
        assertEquals(1, ApiClient.getInstance().getLevel(2L));
        View row = feedRow(friendsFeed(), R.id.trackCommentContent, "好听");
        TextView header = (TextView) row.findViewById(R.id.trackSimpleHeaderName);
        assertTrue(header.isShown());
        assertEquals(caller.getString(R.string.rcmdCommentTitile), header.getText().toString());
        // the header is the title alone, without the writer's name
        assertFalse(row.findViewById(R.id.trackUserName).isShown());
        assertEquals("晴天", ((TextView) row.findViewById(R.id.trackCommentResInfo)).getText().toString());
        touch(row.findViewById(R.id.trackCommentContent));
        Intent thread = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("4_101", thread.getStringExtra("threadId"));
        assertEquals(71L, thread.getLongExtra("currentComment", 0));
    }

    @Test
    public void topicsToPickWhenPosting() throws Exception {
        Intent select = TrackActivitySearchActivity.createSelectIntent(caller, false);
        TrackActivitySearchActivity search = Robolectric.buildActivity(TrackActivitySearchActivity.class, select).setup().get();
        PagerListView<?> topics = (PagerListView<?>) search.findViewById(R.id.pagerListview);
        AppSession.waitFor(() -> topics.getRealAdapter().getCount() > 1);
        // under the section title row, the topics
        assertEquals(null, topics.getRealAdapter().getItem(0));
        assertNotNull(topics.getRealAdapter().getItem(1));
        assertEquals("夏天的歌", ((TrackActivity) topics.getRealAdapter().getItem(1)).getTitle());
    }
}
