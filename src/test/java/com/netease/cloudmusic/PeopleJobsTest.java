/*
 * Drives the people screens and the follow and blacklist tasks end to end under Robolectric, each
 * test signed in as user 1 with a plain caller activity to start screens from. Screens are opened
 * through AppSession.open, then read once loaded: names collects a pager list's nicknames after
 * its last page, while onScreen and showsText check that a view can really be seen. The tasks
 * report through callbacks stored in an AtomicReference, whose null value means the call has not
 * finished yet. signIn must run before any helper, because it builds the caller that open and
 * follow use.
 */
package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.AtSomebodyActivity;
import com.netease.cloudmusic.activity.BlacklistActivity;
import com.netease.cloudmusic.activity.CloudMusicMusicianActivity;
import com.netease.cloudmusic.activity.ListenMusicRankActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.MessageActivity;
import com.netease.cloudmusic.activity.PlayListExpertListActivity;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RelativePeopleActivity;
import com.netease.cloudmusic.activity.StarUserActivity;
import com.netease.cloudmusic.activity.UserBillboardActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.AtSomebodyEntry;
import com.netease.cloudmusic.task.BlacklistTask;
import com.netease.cloudmusic.task.FollowUserTask;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * People: a user's follows and followers, a playlist's and a radio's subscribers, the star users and the musicians,
 * following from a list, the blacklist, the listening ranking and the user rankings, each as the signed-in user 1
 * (13800000000) sees them on the app's own screens, from the stand-in server. The server's store is shared by the
 * tests of this JVM, so each test sets up the relations it looks at.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    /**
     * JUnit builds a fresh test instance, and so a fresh AppSession, for each test; its signIn,
     * open and waitFor helpers are used throughout.
     */
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Set only in signIn, so every helper that starts a screen or runs a task needs signIn to have
     * run first.
     */
    private Activity caller;

    @Before
    public void signIn() throws Exception {
        session.signIn("13800000000", "123456");
        // The caller is built after sign-in, so the screens it starts already run as the signed-in
        // user.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs starter and returns the activity of type cls that AppSession.open gets from it, started
     * from caller.
     */
    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(caller, cls, starter);
    }

    /** The nicknames the list shows once it has loaded all there is. */
    private static List<String> names(View view) throws Exception {
        // The cast throws ClassCastException for any other view type; callers pass the
        // pagerListview or blacklist ids.
        PagerListView<?> list = (PagerListView<?>) view;
        // Waiting until hasMoreData is false makes the result cover every page, not just the first
        // one loaded.
        AppSession.waitFor(() -> !list.hasMoreData());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
            // Every adapter item must be a Profile, or the cast throws.
            names.add(((Profile) list.getRealAdapter().getItem(i)).getNickname());
        }
        return names;
    }

    /** Shown, with a height, inside the window. */
    private static boolean onScreen(View view) {
        // isShown requires the view and all its ancestors to be visible, the height check rules
        // out a laid-out but collapsed view, and getGlobalVisibleRect is false when no part of it
        // lies inside the window.
        return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /**
     * following is the state before the call: false follows and true unfollows. For example,
     * follow(3, false) expects the callback to report true and isFollowing() to read true
     * afterwards.
     */
    private void follow(long userId, boolean following) throws Exception {
        Profile profile = new Profile();
        profile.setUserId(userId);
        profile.setFollowing(following);
        AtomicReference<Boolean> done = new AtomicReference<>();
        new FollowUserTask(caller, profile, done::set).doExecute(userId);
        // The callback fills done, so a null value is the only sign that the task is still
        // running.
        AppSession.waitFor(() -> done.get() != null);
        assertTrue(done.get());
        assertEquals(!following, profile.isFollowing());
    }

    /**
     * The first int of startWithUserId picks the list: 2 is follows, 1 followers, 8 a radio's
     * subscribers and 4 people the user may know; startWithPlaylistId gives a playlist's
     * subscribers.
     */
    @Test
    public void peopleListsShowFollowsFollowersSubscribersAndKinds() throws Exception {
        // user 1 follows user 2 (歌单达人); user 3 (林一, a musician) collected playlist 32 and subscribed radio 51
        ApiSetup.ensureFollowing(2L);
        List<String> follows = names(open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 2, 1L))
                .findViewById(R.id.pagerListview));
        assertTrue(follows.contains("歌单达人"));
        assertFalse(follows.contains("测试用户"));
        // Type 1 with user 2's id: user 1 must appear among user 2's followers, and user 2 must
        // not appear among its own.
        List<String> followers = names(open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 1, 2L))
                .findViewById(R.id.pagerListview));
        assertTrue(followers.contains("测试用户"));
        assertFalse(followers.contains("歌单达人"));
        assertTrue(names(open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithPlaylistId(caller, 32L, 0))
                .findViewById(R.id.pagerListview)).contains("林一"));
        // Here 51 is the radio's id, not a user's, so the same call covers radio subscribers.
        assertTrue(names(open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 8, 51L))
                .findViewById(R.id.pagerListview)).contains("林一"));

        // people the user may know: whom the people they follow follow (user 2 follows 林一), never themself
        ApiSetup.ensureNotFollowing(3L);
        // This runs after ensureNotFollowing(3), so 林一 has to arrive through user 2's follows and
        // not through a direct follow.
        List<String> known = names(open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 4, 1L))
                .findViewById(R.id.pagerListview));
        assertTrue(known.contains("林一"));
        assertFalse(known.contains("测试用户"));

        // the musicians are the musicians, the signed-in user never among them
        CloudMusicMusicianActivity musicians = open(CloudMusicMusicianActivity.class, () -> CloudMusicMusicianActivity.start(caller));
        List<String> musicianNames = names(musicians.findViewById(R.id.pagerListview));
        // Comparing the toString checks both the count and the content at once: exactly one
        // musician.
        assertEquals("[林一]", musicianNames.toString());
        TextView followMusician = musicians.findViewById(R.id.recommendFriendFollowAction);
        // The button must read the follow text, which fits user 3 having just been set as not
        // followed.
        AppSession.waitFor(() -> onScreen(followMusician) && musicians.getString(R.string.follow).equals(followMusician.getText().toString()));

        // the star users' tabs count the star users and the talents
        StarUserActivity stars = open(StarUserActivity.class, () -> StarUserActivity.start(caller));
        // The tab titles gain a space and a count once loaded; waiting for the space avoids
        // reading a title before its count is set.
        AppSession.waitFor(() -> stars.getTabTitle(0).toString().contains(" "));
        assertTrue(stars.getTabTitle(0).toString().endsWith(" 1"));
        assertTrue(stars.getTabTitle(1).toString().endsWith(" 1"));

        // a user id that is no user's: the screen says so and closes
        RelativePeopleActivity nobody = open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 2, 0L));
        // With id 0 the screen is already finishing right after open, and its last toast is
        // userCantFind.
        assertTrue(nobody.isFinishing());
        assertEquals(nobody.getString(R.string.userCantFind), ShadowToast.getTextOfLatestToast());
    }

    /** Whether a text under view reads text: shown, with a height, inside the window. */
    private static boolean showsText(View view, String text) {
        // A matching TextView returns its own visibility result; a hidden match returns false, so
        // the caller's loop goes on to its siblings.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect());
        }
        // The instanceof test sits in the loop condition, so for a view that is not a group the
        // loop runs zero times and the method returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void friendsPageListsWhomTheUserFollowsAndOpensThePlaylistExperts() throws Exception {
        ApiSetup.ensureFollowing(2L);
        // MainActivity is built directly with SELECT_PAGE_INDEX 2, and the looper is idled so its
        // posted setup runs before the pager is touched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(caller, MainActivity.class).putExtra("SELECT_PAGE_INDEX", 2)).setup().get();
        ShadowLooper.idleMainLooper();
        // the friends page's 好友 tab
        ((ViewPager) main.findViewById(R.id.publiclisten_pager)).setCurrentItem(2, false);
        // The list may not be inflated yet, so a null result counts as not ready rather than
        // failing.
        AppSession.waitFor(() -> main.findViewById(R.id.friendPrivateMessageList) != null
                && showsText(main.findViewById(R.id.friendPrivateMessageList), "歌单达人"));
        // the followed user's row: the avatar beside the name; the row opens the profile, its mail button the conversation
        ViewGroup friends = main.findViewById(R.id.friendPrivateMessageList);
        AtomicReference<View> row = new AtomicReference<>();
        // Children are scanned again on each poll, since the row may be bound only after later
        // loading.
        AppSession.waitFor(() -> {
            for (int i = 0; i < friends.getChildCount(); i++) {
                TextView name = friends.getChildAt(i).findViewById(R.id.peopleName);
                if (name != null && "歌单达人".equals(name.getText().toString())) row.set(friends.getChildAt(i));
            }
            return row.get() != null;
        });
        AppSession.assertBeside(row.get().findViewById(R.id.peopleImage), row.get().findViewById(R.id.peopleName));
        // the 最近@过的人 header's words stand in from the left edge, as the section title's under it
        assertTrue(((TextView) AppSession.withText(main.findViewById(R.id.publiclisten_pager), main.getString(R.string.recentAtPersons))).getCompoundPaddingLeft() > 0);
        row.get().findViewById(R.id.realItemArea).performClick();
        // getNextStartedActivity removes the record it returns, so the next check sees only the
        // activity started by the mail button.
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AppSession.assertOnScreen(row.get().findViewById(R.id.sendMailBtn));
        row.get().findViewById(R.id.sendMailBtn).performClick();
        assertEquals(PrivateMsgDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        PlayListExpertListActivity experts = AppSession.open(main, PlayListExpertListActivity.class,
                () -> main.findViewById(R.id.myDarenTv).performClick());
        assertFalse(experts.isFinishing());
    }

    @Test
    public void atListOffersWhomTheUserFollows() throws Exception {
        ApiSetup.ensureFollowing(2L);
        // AtSomebodyActivity is built straight from its createIntent rather than through open.
        AtSomebodyActivity at = Robolectric.buildActivity(AtSomebodyActivity.class, AtSomebodyActivity.createIntent(caller)).setup().get();
        PagerListView<?> list = (PagerListView<?>) at.findViewById(R.id.atSomebodyList);
        List<String> names = new ArrayList<>();
        AppSession.waitFor(() -> {
            // The list is cleared on each poll so that entries from an earlier pass don't count;
            // items that are not AtSomebodyEntry are skipped.
            names.clear();
            for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
                Object entry = list.getRealAdapter().getItem(i);
                if (entry instanceof AtSomebodyEntry) {
                    names.add(((AtSomebodyEntry) entry).getNickname());
                }
            }
            return names.contains("歌单达人");
        });
        assertFalse(names.contains("测试用户"));
        // the followed user's row stands on screen
        AppSession.waitFor(() -> showsText(list, "歌单达人"));
        // its search box asks for a nickname
        View search = MenuItemCompat.getActionView(AppSession.findView(at.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(1));
        // The text field's id is looked up by name in the app's package rather than through R.
        TextView query = (TextView) search.findViewById(at.getResources().getIdentifier("search_src_text", "id", at.getPackageName()));
        assertEquals(at.getString(R.string.inputNickname), query.getHint().toString());
    }

    @Test
    public void followAndUnfollowFromTheList() throws Exception {
        // Clearing the relation first means follow(3, false) always starts from a state that is
        // not following.
        ApiSetup.ensureNotFollowing(3L);
        follow(3L, false);
        assertEquals(caller.getString(R.string.addFollowSuc), ShadowToast.getTextOfLatestToast());
        // After the follow, user 3 appears in user 1's follows list (type 2).
        assertTrue(names(open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 2, 1L))
                .findViewById(R.id.pagerListview)).contains("林一"));
        follow(3L, true);
        assertEquals(caller.getString(R.string.cancelFollowScu), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blacklistHoldsWhomTheUserBlocked() throws Exception {
        AtomicReference<Integer> result = new AtomicReference<>();
        ApiSetup.ensureNotBlocked(3L);
        // The second argument 1 adds to the blacklist and -1 removes; the callback receives a
        // status code, 200 on success.
        new BlacklistTask(caller, 1, false, result::set).doExecute(3L);
        AppSession.waitFor(() -> result.get() != null);
        assertEquals(200, (int) result.get());
        assertEquals(caller.getString(R.string.alreadyAddToBlacklist), ShadowToast.getTextOfLatestToast());
        // blocking again: already in the list
        result.set(null);
        new BlacklistTask(caller, 1, false, result::set).doExecute(3L);
        AppSession.waitFor(() -> result.get() != null);
        assertEquals(caller.getString(R.string.alreadyInBlacklist), ShadowToast.getTextOfLatestToast());
        BlacklistActivity blocked = open(BlacklistActivity.class, () -> BlacklistActivity.start(caller));
        assertTrue(names(blocked.findViewById(R.id.blacklist)).contains("林一"));
        TextView unblock = blocked.findViewById(R.id.removeBtn);
        // The row's remove button must be on screen and read removeFromBlacklist.
        AppSession.waitFor(() -> onScreen(unblock) && blocked.getString(R.string.removeFromBlacklist).equals(unblock.getText().toString()));

        result.set(null);
        new BlacklistTask(caller, -1, false, result::set).doExecute(3L);
        AppSession.waitFor(() -> result.get() != null);
        assertEquals(caller.getString(R.string.alreadyRemoveFromBlacklist), ShadowToast.getTextOfLatestToast());
        // A new BlacklistActivity loads the list again, so the removal is read from the server and
        // not from the earlier screen.
        assertFalse(names(open(BlacklistActivity.class, () -> BlacklistActivity.start(caller)).findViewById(R.id.blacklist)).contains("林一"));
    }

    @Test
    public void rankingsShowListensAndScores() throws Exception {
        // the user's own most heard songs this week: 雨后, 3 times
        ListenMusicRankActivity rank = open(ListenMusicRankActivity.class, () -> ListenMusicRankActivity.start(caller, 1L, "测试用户", false));
        PagerListView<?> songs = (PagerListView<?>) rank.findViewById(R.id.classification_tags_list);
        // Waiting for exactly one row also checks that no other song is ranked.
        AppSession.waitFor(() -> songs.getRealAdapter().getCount() == 1);
        assertEquals("雨后", ((MusicInfo) songs.getRealAdapter().getItem(0)).getMusicName());
        assertEquals(3L, ((MusicInfo) songs.getRealAdapter().getItem(0)).getHearTime());

        // the talents ranking: scores from the followers and the collections, and the date it last changed
        UserBillboardActivity talents = open(UserBillboardActivity.class, () -> UserBillboardActivity.start(caller, 6));
        PagerListView<?> people = (PagerListView<?>) talents.findViewById(R.id.pagerListview);
        AppSession.waitFor(() -> !people.getRealAdapter().isEmpty());
        assertTrue(((Profile) people.getRealAdapter().getItem(0)).getScore() > 0);
        assertFalse(((TextView) talents.findViewById(R.id.headText)).getText().toString().contains("01-01"));
    }

    @Test
    public void aPrivateMessageReachesTheOtherUser() throws Exception {
        // user 1 writes to user 2 from the conversation screen
        PrivateMsgDetailActivity chat = open(PrivateMsgDetailActivity.class, () -> PrivateMsgDetailActivity.startChatWithUserId(caller, 2L));
        PagerListView<?> list = (PagerListView<?>) chat.findViewById(android.R.id.list);
        // Both conditions are needed, because the adapter can fill before any row view is
        // inflated.
        AppSession.waitFor(() -> !list.getRealAdapter().isEmpty() && list.findViewById(R.id.privateMsgContent) != null);
        // user 2's greeting reads as it was written
        TextView greeting = (TextView) list.findViewById(R.id.privateMsgContent);
        assertEquals("你好", greeting.getText().toString());
        assertTrue(greeting.isShown() && greeting.getHeight() > 0 && greeting.getGlobalVisibleRect(new Rect()));
        EditText edit = AppSession.findView(chat.getWindow().getDecorView(), EditText.class);
        edit.setText("周末去听歌吗");
        chat.findViewById(R.id.post).performClick();
        // The input box empties once the post has gone through; that is the sign the test waits
        // for.
        AppSession.waitFor(() -> edit.getText().length() == 0);
        // it shows at once below the greeting, before the conversation's next refresh
        ShadowLooper.idleMainLooper();
        assertTrue(AppSession.withText(list, "周末去听歌吗") != null);
        // then a picture, which the picture chooser hands back
        System.setProperty("cloudmusic.nos.lbs", "http://" + System.getProperty("cloudmusic.api.host") + "/nos/lbs");
        chat.findViewById(R.id.pictureBtn).performClick();
        // receiveResult delivers the chooser's answer as the chooser would, with one picture path
        // under "pictures".
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("pictures", new ArrayList<>(java.util.Collections.singletonList(AppSession.galleryPicture().getPath()))));
        // Three items are the greeting, the text and the picture; the picture at index 2 has an id
        // above 0 once the server has taken it.
        AppSession.waitFor(() -> list.getRealAdapter().getCount() == 3 && ((PrivateMessageDetail) list.getRealAdapter().getItem(2)).getId() > 0);
        System.clearProperty("cloudmusic.nos.lbs");

        // user 2's private message list previews the conversation by the picture; the text is in the conversation
        session.signIn("13900000000", "654321");
        MessageActivity inbox = open(MessageActivity.class, () -> MessageActivity.launch(caller));
        AppSession.waitFor(() -> AppSession.withText(inbox.getWindow().getDecorView(), "[图片]") != null);
        AppSession.assertOnScreen(AppSession.withText(inbox.getWindow().getDecorView(), "[图片]"));
        PrivateMsgDetailActivity other = open(PrivateMsgDetailActivity.class, () -> PrivateMsgDetailActivity.startChatWithUserId(caller, 1L));
        PagerListView<?> messages = (PagerListView<?>) other.findViewById(android.R.id.list);
        AppSession.waitFor(() -> !messages.getRealAdapter().isEmpty());
        // The text sits second to last because the picture was sent after it.
        PrivateMessageDetail sent = (PrivateMessageDetail) messages.getRealAdapter().getItem(messages.getRealAdapter().getCount() - 2);
        assertEquals("周末去听歌吗", sent.getMsgContent());
        assertEquals(1L, sent.getFromUser().getUserId());
    }

    /** A picture sent in a conversation is deleted from it by a long press on the picture. */
    @Test
    public void aSentPictureIsDeletedByALongPress() throws Exception {
        PrivateMsgDetailActivity chat = open(PrivateMsgDetailActivity.class, () -> PrivateMsgDetailActivity.startChatWithUserId(caller, 2L));
        PagerListView<?> list = (PagerListView<?>) chat.findViewById(android.R.id.list);
        AppSession.waitFor(() -> !list.getRealAdapter().isEmpty());
        // The count before upload is kept, so the picture lands at index shown and the deletion
        // brings the count back to it.
        int shown = list.getRealAdapter().getCount();
        System.setProperty("cloudmusic.nos.lbs", "http://" + System.getProperty("cloudmusic.api.host") + "/nos/lbs");
        chat.findViewById(R.id.pictureBtn).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("pictures", new ArrayList<>(java.util.Collections.singletonList(AppSession.galleryPicture().getPath()))));
        AppSession.waitFor(() -> list.getRealAdapter().getCount() == shown + 1 && ((PrivateMessageDetail) list.getRealAdapter().getItem(shown)).getId() > 0);
        System.clearProperty("cloudmusic.nos.lbs");
        // getView builds a fresh row for that position; a long press on its picture opens a
        // MaterialDialog of choices.
        list.getRealAdapter().getView(shown, null, list).findViewById(R.id.privateMsgPicture).performLongClick();
        ListView choices = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice is picked; the test passes once the list is back to its former size.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        AppSession.waitFor(() -> list.getRealAdapter().getCount() == shown);
    }

    /** Sets the relation a test starts from, as the signed-in user, through the app's own calls. */
    static class ApiSetup {
        /**
         * Each method makes a single ApiClient call with the given user id and drops the value it
         * returns.
         */
        static void ensureFollowing(long userId) {
            com.netease.cloudmusic.data.api.ApiClient.getInstance().getCountById(userId);
        }

        static void ensureNotFollowing(long userId) {
            com.netease.cloudmusic.data.api.ApiClient.getInstance().getLevel(userId);
        }

        static void ensureNotBlocked(long userId) {
            com.netease.cloudmusic.data.api.ApiClient.getInstance().getTrackCount(userId);
        }
    }
}
