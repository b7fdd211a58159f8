package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.netease.cloudmusic.activity.LiveActivity;
import com.netease.cloudmusic.activity.SharePanelActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.LiveContributeFragment;
import com.netease.cloudmusic.meta.UserLive;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * A live show as user 2 (13900000000, who supports 林一) watches it: the poll's online count, a comment sent to the
 * barrage (and an empty one refused), votes sent in a batch and the contribution ranking they change.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private static int votesOf(long userId) {
        for (UserLive user : ApiClient.getInstance().getLiveToplist(131L).getUsers()) {
            if (user.getUserId() == userId) {
                return user.getVotedCount();
            }
        }
        return 0;
    }

    @Test
    public void liveShowPollsTakesCommentsAndVotes() throws Exception {
        session.signIn("13900000000", "654321");
        int before = votesOf(2L);
        // the show's pages are laid out in the frame after it is bound, as on a device, before the first poll's answer
        // (frames without delay only while it opens: the animations that follow would otherwise never let time pass)
        Duration frameDelay = ShadowChoreographer.getFrameDelay();
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("id", 131L)).setup();
        LiveActivity live = screen.get();
        ShadowChoreographer.setFrameDelay(frameDelay);

        // the poll counts the watchers: this user alone
        TextView online = (TextView) live.findViewById(R.id.videoSubTitle);
        AppSession.waitFor(() -> live.getString(R.string.onlinePeopleWatching, "1").equals(online.getText().toString()));
        // the discussion page takes the room under the tabs, above the comment bar
        AppSession.assertOnScreen(live.findViewById(R.id.live_discusslist));
        AppSession.assertOnScreen(live.findViewById(R.id.commentEditView));

        // an empty comment is refused; a comment goes to the barrage
        EditText box = (EditText) live.findViewById(R.id.commentEditView);
        live.findViewById(R.id.commentSendBtn).performClick();
        assertEquals(live.getString(R.string.pleaseInputContent), ShadowToast.getTextOfLatestToast());
        box.setText("好听");
        live.findViewById(R.id.commentSendBtn).performClick();
        AppSession.waitFor(() -> live.getString(R.string.postSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", box.getText().toString());

        // two votes for 林一 go out together once the taps stop (5 s), and count in the ranking
        live.findViewById(R.id.voteBtn).performClick();
        live.findViewById(R.id.voteBtn).performClick();
        assertEquals("18", ((TextView) live.findViewById(R.id.voteLeftCount)).getText().toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AppSession.waitFor(() -> votesOf(2L) == before + 2);
        live.getViewPager().setCurrentItem(1);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        LiveContributeFragment ranking = (LiveContributeFragment) live.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.videoDetailViewPager + ":1");
        PagerListView<?> users = (PagerListView<?>) ranking.getView().findViewById(R.id.livelistview);
        AppSession.waitFor(() -> !users.getRealAdapter().isEmpty());
        UserLive top = (UserLive) users.getRealAdapter().getItem(0);
        assertEquals(2L, top.getUserId());
        assertEquals(before + 2, top.getVotedCount());
        // the show's poll runs until the page is left (an answer on its way is dropped by the finishing page): it
        // ends with the test, not under the tests after it
        live.finish();
        screen.pause().stop().destroy();
    }

    /** A show that is over shows its poster where the video plays, and no playback-failure notice. */
    @Test
    public void anOverShowShowsItsPoster() throws Exception {
        session.signIn("13900000000", "654321");
        ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("id", 131L)).setup();
        LiveActivity live = screen.get();
        ViewFlipper states = (ViewFlipper) live.findViewById(R.id.infoFlipper);
        View poster = live.findViewById(R.id.liveOverPic);
        AppSession.waitFor(() -> states.getCurrentView() == poster && poster.isShown());
        assertFalse(live.findViewById(R.id.loadFailView).isShown());
        // left as a user leaves it, so that a poll's answer on its way is dropped (as in the poll test)
        live.finish();
        screen.pause().stop().destroy();
    }

    /** The show's introduction page: its 分享 shows and opens the share panel. */
    @Test
    public void theShowsIntroductionSharesIt() throws Exception {
        session.signIn("13900000000", "654321");
        ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("id", 131L)).setup();
        LiveActivity live = screen.get();
        AppSession.waitFor(() -> live.getViewPager().getAdapter() != null && live.getViewPager().getAdapter().getCount() == 3);
        live.getViewPager().setCurrentItem(2, false);
        AppSession.waitFor(() -> live.findViewById(R.id.liveShare) != null && live.findViewById(R.id.liveShare).isShown());
        TextView share = (TextView) live.findViewById(R.id.liveShare);
        assertEquals(live.getString(R.string.share), share.getText().toString());
        AppSession.assertOnScreen(share);
        share.performClick();
        assertEquals(SharePanelActivity.class.getName(), Shadows.shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        live.finish();
        screen.pause().stop().destroy();
    }
}
