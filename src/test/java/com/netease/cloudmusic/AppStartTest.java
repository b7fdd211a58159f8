package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.generic.HierarchyDrawables;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.ui.PlaylistDraweeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its users do: the launcher intent, in the application that the manifest names, then each
 * activity that the last one starts, up to -Dscreen.hops (4). For each screen it writes the visible texts and a
 * PNG to -Dscreen.out (target/screens). -Dscreen.activity (a class name) and -Dscreen.extras (key=value,...;
 * numbers and true/false are typed) open that screen first instead of the launcher. Without -Dcloudmusic.api.host it
 * starts its own stand-in API server (stubs/api-server) on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest {
    /** The stand-in server (unless -Dcloudmusic.api.host names one), Wi-Fi, the play service and its nanny bound. */
    @Rule
    public final AppSession session = new AppSession(false);

    @Test
    public void launcherReachesMainActivityWithItsTabs() throws Exception {
        String start = System.getProperty("screen.activity", "");
        File out = new File(System.getProperty("screen.out", "target/screens"));
        out.mkdirs();
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        Intent intent;
        if (start.isEmpty()) {
            android.content.Context context = RuntimeEnvironment.getApplication();
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            assertNotNull("the manifest has a launcher activity", intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), start);
            putExtras(intent, System.getProperty("screen.extras", ""));
        }
        List<String> reached = new ArrayList<>();
        int hops = Integer.getInteger("screen.hops", 4);
        // What a first-time user taps, screen by screen (SimpleName=view id name,...): -Dscreen.taps.
        String taps = "," + System.getProperty("screen.taps", "IntroduceActivity=useNow") + ",";
        Activity previous = null;
        for (int i = 0; i < hops && intent != null; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            runUntilNext(activity);
            String name = (i + 1) + "-" + cls.getSimpleName();
            reached.add(cls.getSimpleName());
            if (cls.getSimpleName().equals("MainActivity")) {
                // the recommended playlists' covers and the banner's picture come from the server: the screen is taken
                // once they have come
                AppSession.waitFor(() -> views(activity.getWindow().getDecorView(), PlaylistDraweeView.class).stream()
                        .allMatch(cover -> HierarchyDrawables.getActualImageDrawable(cover.getHierarchy()) != null));
                AppSession.waitFor(() -> activity.findViewById(com.netease.cloudmusic.coolpad.R.id.bannerImage) != null
                        && HierarchyDrawables.getActualImageDrawable(((com.facebook.drawee.view.SimpleDraweeView) activity
                        .findViewById(com.netease.cloudmusic.coolpad.R.id.bannerImage)).getHierarchy()) != null);
            }
            Bitmap screen = writeScreen(activity, new File(out, name));
            if (cls.getSimpleName().equals("MainActivity")) {
                assertTabs(activity);
                assertReadable(activity, screen);
                assertCoversSideBySide(activity, screen);
                assertRowsSideBySide(activity);
            }
            int tap = taps.indexOf("," + cls.getSimpleName() + "=");
            if (tap >= 0) {
                String id = taps.substring(tap + cls.getSimpleName().length() + 2, taps.indexOf(',', tap + 1));
                activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
                runUntilNext(activity);
            }
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // A screen started for a result hands it back to the one that started it, which goes on.
            if (next == null && activity.isFinishing() && previous != null) {
                Shadows.shadowOf(previous).receiveResult(intent, Shadows.shadowOf(activity).getResultCode(),
                        Shadows.shadowOf(activity).getResultIntent());
                runUntilNext(previous);
                next = Shadows.shadowOf(previous).getNextStartedActivity();
            }
            previous = activity;
            intent = next != null && next.getComponent() != null ? next : null;
        }
        if (start.isEmpty()) {
            assertTrue("reached " + reached, reached.contains("MainActivity"));
        }
        assertTrue("the play service is connected", app.isPlayServiceConnected());
    }

    /** The screens go on after delays and background tasks: runs the clock until one starts the next. */
    private static void runUntilNext(Activity activity) throws InterruptedException {
        for (int step = 0; step < 100 && Shadows.shadowOf(activity).peekNextStartedActivity() == null
                && !activity.isFinishing(); step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** MainActivity's pager holds one page per title of R.array.mainPageTitle, under its shown tab strip. */
    private static void assertTabs(Activity main) {
        String[] titles = main.getResources().getStringArray(com.netease.cloudmusic.coolpad.R.array.mainPageTitle);
        android.support.v4.view.ViewPager pager = findPager(main.getWindow().getDecorView());
        assertNotNull("MainActivity shows its tab pager", pager);
        assertEquals(titles.length, pager.getAdapter().getCount());
        assertTrue("the tab strip is shown", main.findViewById(com.netease.cloudmusic.coolpad.R.id.tabLayout).isShown());
    }

    /**
     * The texts that the start screen draws keep a readable contrast (4.5:1, as WCAG asks of small text): the tabs on
     * their strip, and the play counts that the recommended playlists' covers write at their top right (white, in the
     * 4 dp right of the count: what lies behind it), with the earphone drawn left of each (its middle, on what lies left
     * of it).
     */
    private static void assertReadable(Activity main, Bitmap screen) {
        assertNotNull("the screen was drawn", screen);
        int[] at = new int[2];
        for (PagerSlidingTabStrip strip : views(main.getWindow().getDecorView(), PagerSlidingTabStrip.class)) {
            strip.getLocationInWindow(at);
            if (at[0] < 0 || at[0] >= screen.getWidth()) {
                continue; // on a page of the pager that is not shown
            }
            int bar = screen.getPixel(at[0] + 1, at[1] + 1);
            for (TextView tab : views(strip, TextView.class)) {
                assertTrue(tab.getText() + " on its tab strip", contrast(tab.getCurrentTextColor(), bar) >= 4.5);
            }
        }
        int count = main.getResources().getColor(com.netease.cloudmusic.coolpad.R.color.theme_color_fff);
        int dp = Math.round(main.getResources().getDisplayMetrics().density);
        int covers = 0;
        for (PlaylistDraweeView cover : views(main.getWindow().getDecorView(), PlaylistDraweeView.class)) {
            cover.getLocationInWindow(at);
            if (!cover.hasPlayCount() || at[0] < 0 || at[0] >= screen.getWidth() || at[1] + 12 * dp > screen.getHeight()) {
                continue;
            }
            covers++;
            for (int y = at[1] + 4 * dp; y < at[1] + 12 * dp; y++) {
                int behind = screen.getPixel(at[0] + cover.getWidth() - 2 * dp, y);
                assertTrue("a play count on its cover", contrast(count, behind) >= 4.5);
            }
            android.graphics.drawable.Drawable earphone = main.getResources().getDrawable(cover.getPlayNumDrawableRes());
            int left = at[0] + cover.getNumMarginRight() - dp - earphone.getIntrinsicWidth(), y = at[1] + cover.getPlayNumDrawableTopMargin();
            assertTrue("the earphone beside a play count", contrast(screen.getPixel(left + earphone.getIntrinsicWidth() / 2,
                    y + earphone.getIntrinsicHeight() / 2), screen.getPixel(left - dp, y + earphone.getIntrinsicHeight() / 2)) >= 4.5);
        }
        assertTrue("the recommended playlists show their play counts", covers > 0);
    }

    /**
     * The recommended playlists' row holds its three columns side by side on the screen, as MainPagerRcmdAdapter sizes
     * them (a third of the row each), and the screen shows each shown cover's picture (below the play count's shade).
     */
    private static void assertCoversSideBySide(Activity main, Bitmap screen) {
        List<PlaylistDraweeView> shown = views(main.getWindow().getDecorView(), PlaylistDraweeView.class);
        assertTrue("the recommended playlists show their covers", shown.size() > 0);
        ViewGroup row = (ViewGroup) shown.get(0).getParent().getParent();
        int[] first = new int[2], at = new int[2];
        int right = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View cover = row.getChildAt(i).findViewById(com.netease.cloudmusic.coolpad.R.id.mainPagerGridImg);
            cover.getLocationInWindow(at);
            if (i == 0) {
                cover.getLocationInWindow(first);
            }
            assertEquals("cover " + i + " on the first cover's row", first[1], at[1]);
            assertTrue("cover " + i + " right of the last, on the screen", at[0] >= right && at[0] + cover.getWidth() <= screen.getWidth());
            right = at[0] + cover.getWidth();
        }
        assertEquals(3, row.getChildCount());
        for (PlaylistDraweeView cover : shown) {
            Bitmap picture = ((BitmapDrawable) HierarchyDrawables.getActualImageDrawable(cover.getHierarchy())).getBitmap();
            cover.getLocationInWindow(at);
            assertEquals("the screen shows the cover's picture", Integer.toHexString(picture.getPixel(0, picture.getHeight() - 1)),
                    Integer.toHexString(screen.getPixel(at[0] + cover.getWidth() / 2, at[1] + cover.getHeight() - 2)));
        }
    }

    /**
     * Each row of the Discover list, scrolled to in turn, holds its columns (mainPagerGridLeft, -Middle, -Right) side
     * by side on the screen as MainPagerRcmdAdapter sizes them: the new songs' and MVs' rows as the playlists'; a
     * section's title line shows its icon, its title and "more" side by side. The list goes back to its top.
     */
    private static void assertRowsSideBySide(Activity main) {
        View view = views(main.getWindow().getDecorView(), PlaylistDraweeView.class).get(0);
        while (!(view instanceof ListView)) {
            view = (View) view.getParent();
        }
        ListView list = (ListView) view;
        int[] columns = {com.netease.cloudmusic.coolpad.R.id.mainPagerGridLeft, com.netease.cloudmusic.coolpad.R.id.mainPagerGridMiddle,
                com.netease.cloudmusic.coolpad.R.id.mainPagerGridRight};
        int[] first = new int[2], at = new int[2];
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            int right = 0;
            View[] line = {row == null ? null : row.findViewById(com.netease.cloudmusic.coolpad.R.id.mainPagerRcmdIcon),
                    row == null ? null : row.findViewById(com.netease.cloudmusic.coolpad.R.id.mainPagerRcmdTitle),
                    row == null ? null : row.findViewById(com.netease.cloudmusic.coolpad.R.id.mainPagerRcmdMore)};
            for (int i = 0; line[0] != null && i < line.length; i++) {
                line[i].getLocationInWindow(at);
                if (i == 0) {
                    line[i].getLocationInWindow(first);
                }
                int middle = at[1] + line[i].getHeight() / 2;
                assertTrue("row " + position + ": title view " + i + " on the icon's line, right of the last",
                        at[0] >= right && middle >= first[1] && middle <= first[1] + line[0].getHeight());
                right = at[0] + line[i].getWidth();
            }
            for (int i = 0, shown = 0; row != null && i < columns.length; i++) {
                View column = row.findViewById(columns[i]);
                if (column == null) {
                    continue;
                }
                View cover = column.findViewById(com.netease.cloudmusic.coolpad.R.id.mainPagerGridImg);
                cover.getLocationInWindow(at);
                if (shown++ == 0) {
                    cover.getLocationInWindow(first);
                }
                assertEquals("row " + position + ": cover " + i + " on the first cover's row", first[1], at[1]);
                assertTrue("row " + position + ": cover " + i + " right of the last, on the screen",
                        at[0] >= right && at[0] + cover.getWidth() <= list.getWidth());
                right = at[0] + cover.getWidth();
            }
        }
        list.setSelection(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The WCAG contrast ratio of two colours. */
    public static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        for (int i = 0; i < 3; i++) {
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /** The shown views of that type in the tree under view. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (!view.isShown()) {
            return found;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static android.support.v4.view.ViewPager findPager(View view) {
        if (view instanceof android.support.v4.view.ViewPager) {
            return (android.support.v4.view.ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.support.v4.view.ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Long.parseLong(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    /** The screen as drawn, or null when it has no size. */
    private static Bitmap writeScreen(Activity activity, File base) throws Exception {
        View root = activity.getWindow().getDecorView();
        try (PrintWriter texts = new PrintWriter(base.getPath() + ".txt", "UTF-8")) {
            collectTexts(root, texts);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                texts.println("[dialog]");
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
            String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            if (toast != null) {
                texts.println("[toast] " + toast);
            }
        }
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames between: a first one starts what fades in (a picture that has come, 300 ms), and
        // the screen is taken as it shows after that.
        root.draw(new Canvas(bitmap));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        final int[] result = {-1};
        PixelCopy.request(activity.getWindow(), bitmap, code -> result[0] = code, new Handler(Looper.getMainLooper()));
        ShadowLooper.idleMainLooper();
        if (result[0] == PixelCopy.SUCCESS) {
            try (FileOutputStream png = new FileOutputStream(base.getPath() + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            return bitmap;
        }
        return null;
    }

    private static void collectTexts(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
