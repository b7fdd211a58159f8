package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.FlowLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Discover's taste tags, as a new user sets them from the recommendation page's first tile: the tags come from the
 * server by group, a single-choice group keeps one tag, a new group starts a new line, and the choice is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTasteTagsTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void tasteTagsKeepOneOfASingleChoiceGroupAndAreSaved() throws Exception {
        session.signIn("13800000000", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SELECT_PAGE_INDEX", 0)).setup().get();
        ShadowLooper.idleMainLooper();
        View decor = main.getWindow().getDecorView();
        // with no recommendations yet, the daily tile opens the taste tags
        AppSession.waitFor(() -> decor.findViewById(R.id.mainPageHeaderDayRcmd) != null);
        decor.findViewById(R.id.mainPageHeaderDayRcmd).performClick();
        AppSession.waitFor(() -> decor.findViewById(R.id.mainPageRcmdTagContainer) != null
                && ((ViewGroup) decor.findViewById(R.id.mainPageRcmdTagContainer)).getChildCount() == 5);
        ViewGroup tags = (ViewGroup) decor.findViewById(R.id.mainPageRcmdTagContainer);

        // nothing chosen: the user is asked to choose
        decor.findViewById(R.id.mainPageRcmdTagFinishBtn).performClick();
        assertEquals(main.getString(R.string.pleaseChooseOneMusicTag), ShadowToast.getTextOfLatestToast());

        tag(tags, "华语").performClick();
        tag(tags, "欧美").performClick();
        tag(tags, "流行").performClick();
        tag(tags, "摇滚").performClick();
        assertFalse("one of a single-choice group", tag(tags, "华语").isSelected());
        assertTrue(tag(tags, "欧美").isSelected());
        assertTrue("many of a multiple-choice group", tag(tags, "流行").isSelected() && tag(tags, "摇滚").isSelected());
        assertTrue("a new group starts a line", ((FlowLayout.LayoutParams) tag(tags, "流行").getLayoutParams()).newLine);
        assertFalse(((FlowLayout.LayoutParams) tag(tags, "摇滚").getLayoutParams()).newLine);

        decor.findViewById(R.id.mainPageRcmdTagFinishBtn).performClick();
        // saved: the overlay goes and the page refreshes
        AppSession.waitFor(() -> decor.findViewById(R.id.mainPageRcmdTagContainer) == null);
    }

    private static View tag(ViewGroup tags, String name) {
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (name.contentEquals(((TextView) tags.getChildAt(i)).getText())) {
                return tags.getChildAt(i);
            }
        }
        throw new AssertionError("no tag " + name);
    }
}
