/*
 * Drives a song's comment screen and the message inbox under Robolectric; most tests sign in as
 * user 1 first. Each comment test opens ResourceCommentActivity from the intent a caller activity
 * recorded, waits for the fragment's dataLoaded flag, then acts on the list: posting through the
 * header's input bar, deleting through DeleteCommentTask, replying through the row menu, or
 * tapping a concert or subject row. find reads comments from the list's real adapter, and
 * collectShownBars walks the view tree for visible input bars. The inbox test deletes a comment
 * another account posted, then checks the server too, and the album test checks the thread id
 * passed on.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.MessageActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.ui.LoadingDialog;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A song's comments as the signed-in user 1 writes them in the input bar of the song's header (first-commit
 * bindExtraView(headerView)): an empty one refused, a new one listed with its author, and the user's own comment
 * deleted (the comment menu's delete), a reply (its 回复) quoting the comment replied to.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Scans the list's real adapter, without header rows, for the first comment whose content
     * equals the given text, skipping entries that hold no comment. It returns null when none
     * matches, which the waits use to see a comment arrive or leave.
     */
    private static Comment find(PagerListView<?> list, String content) {
        for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
            Comment comment = ((CommentListEntry) list.getRealAdapter().getItem(i)).getComment();
            if (comment != null && content.equals(comment.getContent())) {
                return comment;
            }
        }
        return null;
    }

    @Test
    public void writeAndDeleteOwnComment() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // as the player's comment button opens a song's comments
        ResourceCommentActivity.start(caller, "", -1L, 101L, 4);
        // 101 is the song id, in the place where tapConcertOrSubjectRow passes its songId. start
        // only records the intent on the caller's shadow, so the screen is built from that intent
        // and carries its extras.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ResourceCommentActivity screen = Robolectric.buildActivity(ResourceCommentActivity.class, intent).setup().get();
        AbstractCommentFragment comments = (AbstractCommentFragment) screen.getSupportFragmentManager().findFragmentById(R.id.commentFragment);
        PagerListView<?> list = (PagerListView<?>) comments.getView().findViewById(R.id.list);
        AppSession.waitFor(() -> comments.dataLoaded);
        // the song's header (first header of the list) carries the input bar
        View header = list.getAdapter().getView(0, null, list);
        assertNotNull(header.findViewById(R.id.commentResName));
        EditText edit = (EditText) header.findViewById(R.id.edit);

        // With the field empty, the post is refused with the inputComment toast, which is checked
        // right away without a wait.
        header.findViewById(R.id.post).performClick();
        assertEquals(screen.getString(R.string.inputComment), ShadowToast.getTextOfLatestToast());

        // The nanoTime suffix makes the text unique, so find cannot match a comment left by
        // another test.
        String content = "好歌" + System.nanoTime();
        edit.setText(content);
        header.findViewById(R.id.post).performClick();
        AppSession.waitFor(() -> find(list, content) != null);
        assertEquals(screen.getString(R.string.commentPublishSuc), ShadowToast.getTextOfLatestToast());
        Comment mine = find(list, content);
        assertNotNull(mine.getUser());
        // The new comment carries the signed-in user, id 1, as its author.
        assertEquals(1L, mine.getUser().getUserId());
        assertEquals("测试用户", mine.getUser().getNickname());

        // Runs the fragment's inner delete task directly with the comment id instead of going
        // through the comment menu; the wait below holds until the list drops the comment.
        comments.new DeleteCommentTask(screen).doExecute(new Long[]{mine.getCommentId()});
        AppSession.waitFor(() -> find(list, content) == null);
        assertNull(find(list, content));
    }

    /** The comment page shows one input bar (the header's), and typing there and 发送 lists the comment. */
    @Test
    public void aSongsCommentsShowOneBarThatSends() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceCommentActivity.start(caller, "", -1L, 101L, 4);
        ResourceCommentActivity screen = Robolectric.buildActivity(ResourceCommentActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        AbstractCommentFragment comments = (AbstractCommentFragment) screen.getSupportFragmentManager().findFragmentById(R.id.commentFragment);
        PagerListView<?> list = (PagerListView<?>) comments.getView().findViewById(R.id.list);
        AppSession.waitFor(() -> comments.dataLoaded);
        List<View> bars = new ArrayList<>();
        // Exactly one visible input bar may be found on the page.
        collectShownBars(screen.getWindow().getDecorView(), bars);
        assertEquals(1, bars.size());
        String content = "副歌很好听" + System.nanoTime();
        ((EditText) bars.get(0).findViewById(R.id.edit)).setText(content);
        bars.get(0).findViewById(R.id.post).performClick();
        AppSession.waitFor(() -> find(list, content) != null);
        // the sending's loading box closes with it
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }

    /** 回复 in the menu of 歌单达人's 好听, the words and 发送: the reply quotes the words replied to, @歌单达人：好听. */
    @Test
    public void aReplyQuotesTheCommentRepliedTo() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceCommentActivity.start(caller, "", -1L, 101L, 4);
        ResourceCommentActivity screen = Robolectric.buildActivity(ResourceCommentActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        AbstractCommentFragment comments = (AbstractCommentFragment) screen.getSupportFragmentManager().findFragmentById(R.id.commentFragment);
        AppSession.waitFor(() -> comments.dataLoaded);
        View row = AppSession.withText(comments.listView, "好听");
        // withText returns the view holding the text; this loop climbs to the list's direct child,
        // the row that performItemClick is given.
        while (row.getParent() != comments.listView) {
            row = (View) row.getParent();
        }
        int position = comments.listView.getPositionForView(row);
        comments.listView.performItemClick(row, position, comments.listView.getItemIdAtPosition(position));
        ListView menu = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // Menu item 0 is taken as the reply entry; the bar it opens is then looked up among the
        // shown editBlock views.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        List<View> bars = new ArrayList<>();
        collectShownBars(screen.getWindow().getDecorView(), bars);
        ((EditText) bars.get(0).findViewById(R.id.edit)).setText("同感");
        bars.get(0).findViewById(R.id.post).performClick();
        AppSession.waitFor(() -> AppSession.withText(comments.listView, "回复歌单达人：同感") != null);
        // Besides the reply text, the list must show the quote of the comment replied to.
        assertNotNull(AppSession.withText(comments.listView, "@歌单达人：好听"));
    }

    /** 删除 in the menu of a comment received on one's playlist, and its confirm: the comment is gone from the list and the server. */
    @Test
    public void aReceivedCommentIsDeleted() throws Exception {
        // The other account posts the comment on thread 0_31 with a unique text, then user 1 signs
        // back in to find it among received comments.
        session.signIn("13900000000", "654321");
        String content = "收藏了" + System.nanoTime();
        ApiClient.getInstance().getCommentsMapByKey("0_31", 0, 0, content, null);
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MessageActivity inbox = AppSession.open(caller, MessageActivity.class, () -> MessageActivity.launch(caller));
        // Tab 1 is the received-comments page.
        inbox.selectTab(1);
        CommentFragment page = (CommentFragment) inbox.getPageFragment(1);
        AppSession.waitFor(() -> page.isLoaded() && AppSession.withText(page.listView, content) != null);
        View row = AppSession.withText(page.listView, content);
        while (row.getParent() != page.listView) {
            row = (View) row.getParent();
        }
        int position = page.listView.getPositionForView(row);
        page.listView.performItemClick(row, position, page.listView.getItemIdAtPosition(position));
        ListView menu = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // Finds the menu row whose view holds the deleteComment text, counting up from 0, rather
        // than assuming its place.
        int delete = 0;
        while (AppSession.withText(menu.getAdapter().getView(delete, null, menu), inbox.getString(R.string.deleteComment)) == null) {
            delete++;
        }
        // Taps the delete row; the confirmation dialog that follows is accepted with its positive
        // button.
        menu.performItemClick(menu.getAdapter().getView(delete, null, menu), delete, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> AppSession.withText(page.listView, content) == null);
        assertNull(AppSession.withText(page.listView, content));
        // Checks the server side too: none of the comments getComments returns for 1L, 20, 0
        // carries the text.
        assertTrue(ApiClient.getInstance().getComments(1L, 20, 0, new PageValue()).stream().noneMatch(c -> content.equals(c.getContent())));
    }

    /**
     * Depth-first walk of the view tree that collects editBlock views and descends only into
     * ViewGroups. isShown needs the view and all its ancestors visible, and a height above zero
     * leaves out bars that are attached but laid out empty.
     */
    private static void collectShownBars(View view, List<View> bars) {
        if (view.getId() == R.id.editBlock && view.isShown() && view.getHeight() > 0) {
            bars.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectShownBars(((ViewGroup) view).getChildAt(i), bars);
        }
    }

    /** A song's comments show the concert of its artist (海边, 周二's) or the subject about it (晴天), and the row opens it. */
    @Test
    public void aSongsCommentsShowItsConcertOrSubject() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Song 103's row opens the browser on a concert page, and song 101's row opens the subject
        // with id 1.
        Intent concert = tapConcertOrSubjectRow(caller, 103L);
        assertEquals(EmbedBrowserActivity.class.getName(), concert.getComponent().getClassName());
        assertTrue(concert.getStringExtra("url").endsWith("/m/concert/151"));
        Intent subject = tapConcertOrSubjectRow(caller, 101L);
        assertEquals(SubjectActivity.class.getName(), subject.getComponent().getClassName());
        assertEquals(1L, subject.getLongExtra("id", 0));
    }

    /** Opens the song's comments as the player does and taps the concert or subject row; what that starts. */
    private static Intent tapConcertOrSubjectRow(Activity caller, long songId) throws Exception {
        ResourceCommentActivity.start(caller, "", -1L, songId, 4);
        ResourceCommentActivity screen = Robolectric.buildActivity(ResourceCommentActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        AbstractCommentFragment comments = (AbstractCommentFragment) screen.getSupportFragmentManager().findFragmentById(R.id.commentFragment);
        AppSession.waitFor(() -> comments.dataLoaded);
        // Adapter positions exclude header views, so a row found at i is clicked at i plus the
        // list's header count; view types 5 and 6 are the concert and subject rows.
        for (int i = 0; i < comments.adapter.getCount(); i++) {
            int type = comments.adapter.getItemViewType(i);
            if (type == 5 || type == 6) {
                int position = i + comments.listView.getHeaderViewsCount();
                comments.listView.performItemClick(null, position, comments.listView.getItemIdAtPosition(position));
                // The started intent is read from the comment screen's shadow, not the caller's.
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        // Fails the test when the song's comments have no such row.
        throw new AssertionError("no concert or subject row for song " + songId);
    }

    /** The album page's comment button opens the comment screen on the album's own thread (3_21, as buildThreadId writes an album's). */
    @Test
    public void albumPageOpensItsThread() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumActivity.start(caller, 21L);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        Intent[] opened = new Intent[1];
        // The comment block is tapped on every poll until a tap starts an activity; the
        // one-element array lets the lambda hand the intent out.
        AppSession.waitFor(() -> {
            album.findViewById(R.id.commentBlock).performClick();
            return (opened[0] = shadowOf(album).getNextStartedActivity()) != null;
        });
        assertEquals(ResourceCommentActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("3_21", opened[0].getStringExtra("threadId"));
    }
}
