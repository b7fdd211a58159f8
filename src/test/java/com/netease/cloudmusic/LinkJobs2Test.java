package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.netease.cloudmusic.activity.LoadingActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * A link opened from another app while the app isn't running: it starts the app, whose main screen then opens the
 * link's page.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own, as LinkJobsTest's
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkJobs2Test {
    @Rule
    public final AppSession session = new AppSession();

    private final Context app = RuntimeEnvironment.getApplication();

    /** The screen that the activity started, opened as the system opens it. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        AppSession.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent.getComponent() == null) {
            // an implicit intent, resolved through the manifest
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void aLinkStartsTheAppAndOpensItsPage() throws Exception {
        // a user who has used the app before: signed in, the introduction seen
        session.signIn("13800000000", "123456");
        AppPreferences.getPreferences().edit().putInt("introduceVersion", AppConstants.INTRODUCE_VERSION).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("orpheus://playlist/32")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        link.setComponent(new ComponentName(app, target.activityInfo.name));
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, link).setup().get();

        // no task of the app runs: the app starts from its loading screen, and goes on to the main screen
        LoadingActivity loading = next(redirect, LoadingActivity.class);
        MainActivity main = next(loading, MainActivity.class);
        // now the platform reports the app's task, whose base is the main screen
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        RedirectActivity again = next(main, RedirectActivity.class);
        PlayListActivity page = next(again, PlayListActivity.class);
        assertEquals(32L, page.getIntent().getLongExtra("PL_AL_ID", 0));
        // the link names no type: the page takes it from the playlist and builds its header
        AppSession.waitFor(() -> page.getPlayListFragment().getView().findViewById(R.id.musicCover) != null);
        TextView title = (TextView) page.getPlayListFragment().getView().findViewById(R.id.musicTitle);
        assertEquals("夏日歌单", title.getText().toString());
    }
}
