/*
 * Builds MainActivity from intents and drives its pager and drawer, idling the main looper after
 * each step that posts work. The first test opens on the page given by SELECT_PAGE_INDEX, then
 * switches it with newIntent. The second opens the drawer without animation, taps the theme row,
 * closes the drawer and follows the started ThemeListActivity intent. drawerRow finds a drawer row
 * by its title, and waitFor polls a condition while idling the looper.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeConstants;
import com.netease.cloudmusic.theme.core.ThemeInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen: its pager holds the Discover, My Music and Friends pages under the tab strip,
 * opens on the page its caller asks for, and a later intent switches the page in place. The
 * drawer's theme item opens the theme list, which applies a built-in theme and sends the custom
 * colour to the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void showsItsThreePagesAndOpensTheRequestedOne() {
        // Index 2 is expected to select the Friends page, which isFriendsPage checks below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SELECT_PAGE_INDEX", 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();

        // The pager's page count must equal the length of the mainPageTitle array, so a title
        // without a page fails here.
        assertEquals(main.getResources().getStringArray(R.array.mainPageTitle).length, main.getViewPager().getAdapter().getCount());
        assertTrue("the main tab strip is shown", main.findViewById(R.id.mainActivityTab).isShown());
        assertTrue(main.isFriendsPage());
        assertNotNull("the Discover page is created", main.getDiscoverFragment());
        // The Discover fragment and its tab layout are both present while Friends is the selected
        // page.
        assertTrue("the Discover page shows its own tabs", main.findViewById(R.id.tabLayout).isShown());

        // newIntent delivers the intent to the running activity. Once the looper idles, the same
        // instance shows Discover at index 0.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SELECT_PAGE_INDEX", 0));
        ShadowLooper.idleMainLooper();
        assertTrue(main.isDiscoverPage());
    }

    @Test
    public void drawerThemeListAppliesABuiltInThemeAndSendsCustomColourToThePicker() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // Robolectric draws no frames, so the drawer's slides are ended at once here.
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.mainActivityContainer);
        // Passing false opens the drawer without its slide.
        drawerLayout.openDrawer(GravityCompat.START, false);
        ListView drawer = (ListView) main.findViewById(R.id.mainActivityDrawerListView);
        // The row is polled for because the drawer list may not have laid out its children yet.
        waitFor(() -> drawerRow(drawer, main.getString(R.string.menuTheme)) != null);
        drawerRow(drawer, main.getString(R.string.menuTheme)).findViewById(R.id.drawerActionMenuContainer).performClick();
        // the tapped item is acted on once the drawer has closed
        drawerLayout.closeDrawer(GravityCompat.START, false);
        // The start happens only after the close has been processed, so it is polled for.
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ThemeListActivity.class.getName(), started.getComponent().getClassName());

        ThemeListActivity list = Robolectric.buildActivity(ThemeListActivity.class, started).setup().get();
        ListView themes = (ListView) list.findViewById(R.id.themeList);
        // At least three themes must load before items 1 and 2 are tapped. Item 1 is the
        // officialWhite built-in theme.
        waitFor(() -> themes.getAdapter().getCount() >= 3);
        assertEquals(list.getString(R.string.officialWhite), ((ThemeInfo) themes.getAdapter().getItem(1)).getName());

        Shadows.shadowOf(themes).performItemClick(1);
        // Applying the white theme is expected to set the current theme id to -1 and mark the row
        // as in use.
        waitFor(() -> ThemeConstants.getCurrentThemeId() == -1);
        assertTrue(((ThemeInfo) themes.getAdapter().getItem(1)).isUsing());

        // Item 2 opens ThemeColorDetailActivity for a result instead of applying a theme, with
        // request code 10014.
        Shadows.shadowOf(themes).performItemClick(2);
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ThemeColorDetailActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(10014, picker.requestCode);
    }

    /**
     * Scans only the drawer's current child views, so a row scrolled out of view is not found.
     * Returns null when no drawerActionMenuTitle matches.
     */
    private static android.view.View drawerRow(ListView drawer, String title) {
        for (int i = 0; i < drawer.getChildCount(); i++) {
            android.widget.TextView text = (android.widget.TextView) drawer.getChildAt(i).findViewById(R.id.drawerActionMenuTitle);
            if (text != null && title.contentEquals(text.getText())) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    /** Background tasks and the drawer's animation post to the main looper. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of a 25 ms sleep plus 50 ms of looper time. That gives a
        // condition about 5 s of real sleep and 10 s of looper time before the final assertion
        // fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
