/*
 * Runs Robolectric smoke tests on screens. Each test first runs a screen's static starter against
 * one plain caller activity and takes the Intent that the starter queued on the caller's shadow.
 * It then builds the target activity from that Intent and checks what the activity hosts, shows or
 * hands back. Because startedBy pops the next queued Intent, each starter must run before its
 * Intent is read. start() rebinds the Intent to the target class and drives the full lifecycle
 * before any assertion. JUnit applies the AppSession rule around each test method.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.DownloadDao;
import com.netease.cloudmusic.fragment.MoreHotCommentFragment;
import com.netease.cloudmusic.fragment.ProgramMusicFragment;
import com.netease.cloudmusic.fragment.TopicFragment;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The M-Z screens are created with the extras their callers pass, and host what those extras ask
 * for.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensMZTest {
    /**
     * JUnit applies this rule around each test method, and it builds a fresh rule with each new
     * test instance.
     */
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Sets the Intent's component to the target class inside the Robolectric application, changing
     * the passed Intent in place. setup() then runs create, start, post-create, resume and
     * visible, so assertions see a resumed activity.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen that callers start from: every caller passes an activity. */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs a starter that calls startActivity on the caller, then pops the next Intent the
     * caller's shadow recorded. If the starter started nothing the result is null, and later use
     * of it throws rather than fails an assertion.
     */
    private Intent startedBy(Runnable starter) {
        starter.run();
        return shadowOf(caller).getNextStartedActivity();
    }

    /**
     * Returns whatever the support fragment manager holds in the fragmentContainer view. When
     * nothing is attached there it returns null, which makes the instanceof checks below fail.
     */
    private static Fragment hosted(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Fragment hosts: the starter's extras reach the hosted fragment. */
    @Test
    public void fragmentHostsGetTheirCallersExtras() {
        // TopicActivity puts its fragment in the topicFragment view rather than fragmentContainer,
        // so it is looked up directly. The title check expects the "songs" argument to become the
        // screen title.
        Intent topic = startedBy(() -> TopicActivity.startWithThread(caller, "R_AL_17_5", "songs", 2));
        TopicActivity topicActivity = start(TopicActivity.class, topic);
        assertTrue(topicActivity.getSupportFragmentManager().findFragmentById(R.id.topicFragment) instanceof TopicFragment);
        assertEquals("songs", topicActivity.getTitle().toString());

        // The 77L argument must arrive as the source-id long extra. A default of 0 in getLongExtra
        // would expose an extra that never arrived.
        Intent program = startedBy(() -> ProgramMusicActivity.start(caller, 9, 77L, "program songs"));
        assertEquals(77L, program.getLongExtra(ProgramMusicActivity.ProgramMusicExtras.extraSourceId, 0));
        assertTrue(hosted(start(ProgramMusicActivity.class, program)) instanceof ProgramMusicFragment);

        // The extras must travel through the activity into the fragment's arguments bundle. The
        // boolean true is expected as the int can_comment_share = 1, and "4_1" as the threadId
        // string.
        Intent hot = startedBy(() -> MoreHotCommentActivity.start(caller, "4_1", 3L, 1L, 4, 0L, true, null));
        Fragment comments = hosted(start(MoreHotCommentActivity.class, hot));
        assertTrue(comments instanceof MoreHotCommentFragment);
        assertEquals(1, comments.getArguments().getInt("can_comment_share"));
        assertEquals("4_1", comments.getArguments().getString("threadId"));
    }

    /** Tabbed screens open on the tab their caller names. */
    @Test
    public void tabbedScreensOpenOnTheRequestedTab() {
        // Passing tab 1 must leave the current tab at 1, while the pager still holds all four
        // pages.
        Intent downloads = startedBy(() -> MyDownloadMusicActivity.startWithTab(caller, 1, 42L));
        MyDownloadMusicActivity download = start(MyDownloadMusicActivity.class, downloads);
        assertEquals(1, download.getCurrentTab());
        assertEquals(4, download.getViewPager().getAdapter().getCount());

        // The billboard screen reports its selection through getCurrentTabIndex, which must equal
        // the 2 passed to startWithTab.
        Intent billboard = startedBy(() -> RadioAndProgramBillboardActivity.startWithTab(caller, 2));
        assertEquals(2, start(RadioAndProgramBillboardActivity.class, billboard).getCurrentTabIndex());

        // launch names no tab, so only the message pager's page count of four is checked.
        MessageActivity messages = start(MessageActivity.class, startedBy(() -> MessageActivity.launch(caller)));
        assertEquals(4, messages.getViewPager().getAdapter().getCount());
    }

    /** A finished download whose file is gone is counted on the download pages, whose entry opens the list of them. */
    @Test
    public void downloadPagesCountTheDownloadsWhoseFileIsGone() throws InterruptedException {
        // A finished record, state 2, whose file name is never written to disk by the test. The
        // download page is expected to count it as one missing file.
        LocalMusicInfo gone = new LocalMusicInfo();
        gone.setId(31L);
        gone.setMusicName("gone");
        gone.setFileName("gone.mp3");
        gone.setState(2);
        // The record is persisted before the screen starts, so the page's load can find it. The
        // singleton list is copied into an ArrayList first.
        DownloadDao.getInstance().saveTracks(new ArrayList<>(Collections.singletonList(gone)), false, null);

        MyDownloadMusicActivity download = start(MyDownloadMusicActivity.class, startedBy(() -> MyDownloadMusicActivity.launch(caller, 0)));
        // The expected text is the missingSomeFiles format filled with a count of 1, for the
        // single record saved above.
        String expected = download.getString(R.string.missingSomeFiles, 1);
        TextView missing = null;
        // Polls up to 100 rounds, each sleeping 20 ms and then draining the main looper, which
        // gives a background load about two seconds to post its result. The first tab's view is
        // looked up again each round because it may not exist yet. The loop ends early once
        // missingFile shows the expected text.
        for (int i = 0; i < 100 && (missing == null || !expected.equals(missing.getText().toString())); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            View page = download.getTabFragment(0).getView();
            missing = page == null ? null : (TextView) page.findViewById(R.id.missingFile);
        }
        // If every round passed without finding the view, missing is still null here and this line
        // throws instead of reporting a text mismatch.
        assertEquals(expected, missing.getText().toString());
    }

    /** The picture chooser hands back the pictures its caller had already checked. */
    @Test
    public void pictureChooserReturnsCheckedPictures() {
        // The already-checked paths go in under checked_pictures, along with from_priv_msg set to
        // true.
        ArrayList<String> checked = new ArrayList<>();
        checked.add("/sdcard/a.jpg");
        Intent intent = new Intent().putStringArrayListExtra("checked_pictures", checked).putExtra("from_priv_msg", true);
        PictureChooserActivity chooser = start(PictureChooserActivity.class, intent);
        ShadowActivity shadow = shadowOf(chooser);
        // The done menu item must finish the chooser with RESULT_OK. It must also return an equal
        // path list under the pictures extra.
        shadow.clickMenuItem(R.id.menu_picture_done);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(checked, shadow.getResultIntent().getStringArrayListExtra("pictures"));
    }

    /** A screen opened for a user it cannot identify closes, as the callers expect. */
    @Test
    public void setAliasWithoutProfileCloses() {
        // An empty Intent carries no profile, so SetAliasActivity is expected to be finishing by
        // the time setup() returns.
        SetAliasActivity activity = start(SetAliasActivity.class, new Intent());
        assertTrue(activity.isFinishing());
        // A chat started through startChatWithUserId with user id 9 must stay open, in contrast to
        // the screen above.
        assertFalse(start(PrivateMsgDetailActivity.class,
                startedBy(() -> PrivateMsgDetailActivity.startChatWithUserId(caller, 9L))).isFinishing());
    }

    /** The launcher's goal: MainActivity comes up with its three tabs. */
    @Test
    public void mainActivityShowsItsTabs() {
        // Started with an empty Intent, MainActivity must inflate its tab view and give its pager
        // three pages.
        MainActivity main = start(MainActivity.class, new Intent());
        assertNotNull(main.findViewById(R.id.mainActivityTab));
        assertEquals(3, main.getViewPager().getAdapter().getCount());
    }
}
