package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.ClassSelectActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.coolpad.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Discover page's playlist tab, as a new user browses it: every playlist under the "all" tag, then a tag chosen on
 * the class screen (tall enough to show every category) with none, and one with a single playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlaylistTagJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void thePlaylistTabListsTheChosenTagsPlaylists() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SELECT_PAGE_INDEX", 0)).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        main.getDiscoverFragment().switchTab(1);
        View page = AppSession.find(main.getSupportFragmentManager(), PlaylistTagFragment.class).getView();
        AppSession.waitFor(() -> shown(page, "我喜欢的音乐") != null && shown(page, "夏日歌单") != null);

        // a tag no playlist carries, then one that a single playlist carries
        chooseTag(controller, page, "摇滚");
        AppSession.waitFor(() -> shown(page, main.getString(R.string.noResult)) != null);
        chooseTag(controller, page, "夏天");
        AppSession.waitFor(() -> shown(page, "歌单达人") != null);
        assertEquals("夏天", ((TextView) page.findViewById(R.id.selectedClass)).getText().toString());
        assertNull(shown(page, "我喜欢的音乐"));
    }

    /** Opens the class screen from the tab's header, taps the tag there, and comes back to the tab. */
    private static void chooseTag(ActivityController<MainActivity> main, View page, String tag) throws Exception {
        page.findViewById(R.id.chooseClass).performClick();
        Intent intent = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ClassSelectActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<ClassSelectActivity> select = Robolectric.buildActivity(ClassSelectActivity.class, intent).setup();
        View screen = select.get().getWindow().getDecorView();
        AppSession.waitFor(() -> shown(screen, tag) != null);
        View item = shown(screen, tag);
        while (item.getId() != R.id.tagItemContainer) {
            item = (View) item.getParent();
        }
        item.performClick();
        AppSession.waitFor(select.get()::isFinishing);
        select.pause().stop().destroy();
        main.resume();
    }

    /** The shown text view with that text under view, or null. */
    private static View shown(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
