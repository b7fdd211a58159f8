/*
 * Opens the radio detail screen for radio 51, always through RadioDetailActivity.start, so the
 * intent carries only the radio's id. The tests check the radio, DJ and program names, and the
 * subscribe button's label and count through subscribe, confirm and unsubscribe. They also check
 * the counter of likes a lockable program still needs, which drops after a like sent through
 * ApiClient. Results come asynchronously, so each assertion is preceded by polling or
 * AppSession.waitFor.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.ui.LoadingDialog;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * RadioDetailActivity hosts RadioDetailFragment, which loads the radio, its DJ and its programs from the stand-in API
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioDetailFragmentTest {
    @Rule
    public final AppSession session = new AppSession();


    @Test
    public void radioPageShowsTheRadioItsDjAndItsPrograms() throws Exception {
        // as a link, the program player or a list row opens it: with the radio's id alone
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records the intent rather than launching it, and getNextStartedActivity
        // takes it back to build the real screen.
        RadioDetailActivity.start(caller, 51L);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        RadioDetailActivity activity = Robolectric.buildActivity(RadioDetailActivity.class, intent).setup().get();
        @SuppressWarnings("unchecked")
        PagerListView<Program> list = (PagerListView<Program>) activity.findViewById(R.id.pagerListview);
        // Polls for up to 15 seconds until programs arrive.
        long end = System.currentTimeMillis() + 15000;
        while (list.getRealAdapter().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(list.getRealAdapter().getCount() > 0);
        assertEquals("第一期", list.getRealAdapter().getItem(0).getName());
        assertEquals("午夜电台", ((TextView) activity.findViewById(R.id.radioName)).getText().toString());
        assertEquals("歌单达人", ((TextView) activity.findViewById(R.id.djNickname)).getText().toString());
    }

    /** 订阅 shows 已订阅 and one more subscriber; tapped again, it asks whether to stop, and stopping shows 订 阅 again. */
    @Test
    public void subscribeButtonFollowsTheSubscription() throws Exception {
        // Signing in is needed because subscribing acts as the current user.
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        RadioDetailActivity activity = AppSession.open(caller, RadioDetailActivity.class, () -> RadioDetailActivity.start(caller, 51L));
        TextView button = (TextView) activity.findViewById(R.id.radioProgramSubscibeBtn);
        // Spaces are stripped before comparing, so 订 阅(2) and 订阅(2) both match. The count goes
        // from 2 to 3 after subscribing.
        AppSession.waitFor(() -> button.getText().toString().replace(" ", "").equals("订阅(2)"));
        button.performClick();
        AppSession.waitFor(() -> button.getText().toString().replace(" ", "").equals("已订阅(3)"));
        // the subscription's loading box closes when it ends
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        button.performClick();
        // A second click on a subscribed button does not unsubscribe at once. It shows this
        // confirm dialog, the latest one shown.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定不再订阅该电台？", confirm.getContentView().getText().toString());
        assertEquals("不再订阅", confirm.getActionButton(DialogAction.POSITIVE).getText().toString());
        // Only the positive action unsubscribes, and the count returns to 2.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> button.getText().toString().replace(" ", "").equals("订阅(2)"));
    }

    @Test
    public void theLockableProgramsCounterCountsDownTheLikesItStillNeeds() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        RadioDetailActivity.start(caller, 51L);
        // The controller is kept so that the screen can be torn down at the end.
        ActivityController<RadioDetailActivity> screen = Robolectric.buildActivity(RadioDetailActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        // The lockable program's view exists only after the radio data is loaded.
        AppSession.waitFor(() -> screen.get().findViewById(R.id.lockableProgramName) != null);
        assertEquals("第二期", ((TextView) screen.get().findViewById(R.id.lockableProgramName)).getText().toString());
        View counter = screen.get().findViewById(R.id.likeCountDown);
        // the ticker stands before "个赞后解锁": the program needs 3 likes, so 3 to go
        assertEquals("3", ReflectionHelpers.getField(counter, "text"));
        // a listener likes the program, as the program player does; the radio page's next poll counts down
        LikeTask.LikeType like = LikeTask.LikeType.LikeProgram;
        // LikeProgram is an enum constant, so this label stays on it for the rest of the JVM.
        // doLike is expected to return 1.
        like.setLabel("A_DJ_1_62");
        assertEquals(1, ApiClient.getInstance().doLike(like));
        // The screen's next poll should take the counter from 3 to 2.
        AppSession.waitFor(() -> "2".equals(ReflectionHelpers.getField(counter, "text")));
        screen.pause().stop().destroy();
    }
}
