/*
 * Opens ScanMusicActivity, SimilarRecommendActivity, ThemeDetailActivity and
 * ThemeColorTopBarBrowserActivity through their static starters, via AppSession.open, from one
 * caller per test, then checks what each screen shows or stores. Most scan tests clear the
 * new-user scan flag first. They add fragments by hand, as the screens' buttons would, and run
 * pending transactions before looking fragments up by tag. UnavailableMediaStore is registered
 * under the MediaStore authority so the custom-scan test runs with media queries answering null.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.FragmentStatusBar;
import com.netease.cloudmusic.fragment.LocalMusicCustomScanFragment;
import com.netease.cloudmusic.fragment.LocalMusicScanSettingFragment;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The local music screen, the similar-songs screen and the theme screens, opened the way their
 * callers open them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicAndThemeScreensTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * One plain activity serves as the caller for every starter in a test. JUnit builds a new
     * instance per test, so each test gets a fresh caller and its own started-activity queue.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Hands the caller and the expected activity class to AppSession.open. The starter runs the
     * screen's own launch method from that caller.
     */
    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(caller, cls, starter);
    }

    @Test
    public void aNewUsersFirstVisitOpensTheScanOnce() {
        ScanMusicActivity first = open(ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        // The scan fragment arrives through a transaction, so pending transactions run before the
        // tag lookup.
        first.getSupportFragmentManager().executePendingTransactions();
        // On the first visit the flag is still set, so the scan fragment is shown under this tag
        // and the flag is cleared.
        assertTrue(first.getSupportFragmentManager().findFragmentByTag("LocalMusicListScanFragmentTag") instanceof FragmentStatusBar);
        assertFalse(AppPreferences.needsLocalMusicScan());

        ScanMusicActivity again = open(ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        again.getSupportFragmentManager().executePendingTransactions();
        // The second launch finds the flag already cleared, so no scan fragment is added.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("LocalMusicListScanFragmentTag"));
    }

    @Test
    public void localMusicMovesLyricAndUpgradeIntoMoreAndKeepsThemOffWithoutSongs() {
        // Clearing the flag keeps the first-visit scan fragment from being added, so the test sees
        // the plain list screen.
        AppPreferences.setNeedScanLocalMusicForNewUser(false);
        ScanMusicActivity activity = open(ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the item states reflect the current data, with
        // no local songs saved.
        activity.onPrepareOptionsMenu(menu);
        // The overflow item is looked up by the id Integer.MAX_VALUE. With no songs, submenu items
        // 11 and 14 are expected disabled while item 9 stays enabled.
        MenuItem more = menu.findItem(Integer.MAX_VALUE);
        assertNotNull(more);
        assertFalse(more.getSubMenu().findItem(11).isEnabled());
        assertFalse(more.getSubMenu().findItem(14).isEnabled());
        assertTrue(more.getSubMenu().findItem(9).isEnabled());
    }

    @Test
    public void leavingTheScanFoldersBeforeTheyLoadKeepsTheFilteredFolders() {
        AppPreferences.setNeedScanLocalMusicForNewUser(false);
        // The filter holds one path, which must survive the folder fragment being removed before
        // its list has loaded.
        AppPreferences.setLocalMusicPathFilter(java.util.Collections.singleton("/sdcard/Ringtones/"));
        ScanMusicActivity activity = open(ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        // the folder list opens and the user goes back before it has loaded
        activity.getSupportFragmentManager().beginTransaction().add(R.id.localMusicContainer, new LocalMusicScanSettingFragment())
                .addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Popping immediately removes the fragment before the looper is idled, so its folder list
        // cannot have finished loading.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(AppPreferences.getLocalMusicPathFilter().contains("/sdcard/Ringtones/"));
    }

    /** The media store when it is unavailable: its queries answer null. */
    public static class UnavailableMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as created, so the resolver sends MediaStore
            // queries to it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query answers null, the result the custom scan has to cope with.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The custom scan lists the storages' folders while the media store is unavailable. */
    @Test
    public void theCustomScanListsTheFoldersWithoutTheMediaStore() throws Exception {
        AppPreferences.setNeedScanLocalMusicForNewUser(false);
        // Registering the provider under MediaStore.AUTHORITY makes media queries answer null for
        // the rest of this test.
        Robolectric.setupContentProvider(UnavailableMediaStore.class, MediaStore.AUTHORITY);
        ScanMusicActivity activity = open(ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        // as the scan screen's custom button opens it
        activity.getSupportFragmentManager().beginTransaction().add(R.id.localMusicContainer, new LocalMusicCustomScanFragment(),
                "LocalMusicListScanCustomFragmentTag").addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        PagerListView<?> folders = activity.getSupportFragmentManager().findFragmentByTag("LocalMusicListScanCustomFragmentTag").getView()
                .findViewById(R.id.pagerListview);
        // A single folder row is enough, since the media store yields nothing. waitFor polls until
        // the adapter reports a row.
        AppSession.waitFor(() -> folders.getRealAdapter().getCount() > 0);
    }

    /** A scan of chosen folders keeps a song removed from the list in another folder removed. */
    @Test
    public void scanningChosenFoldersKeepsTheSongsRemovedElsewhere() throws Exception {
        AppPreferences.setNeedScanLocalMusicForNewUser(false);
        // a song the user removed from the list, outside the folder to scan
        LocalMusicInfo removed = new LocalMusicInfo();
        // The file is real but lies in the temp directory, outside the chosen folder created
        // below.
        removed.setFilePath(File.createTempFile("removed", ".mp3").getAbsolutePath());
        removed.setMusicName("删掉的歌");
        removed.setDuration(3000);
        // The song is stored in the local list before the scan, and a zero return fails the test.
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(removed, true, false) != 0);
        File folder = Files.createTempDirectory("chosen").toFile();
        ScanMusicActivity activity = open(ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        // as the custom scan's button opens it
        FragmentStatusBar.openScan(activity, Collections.singleton(folder.getAbsolutePath()));
        activity.getSupportFragmentManager().executePendingTransactions();
        TextView button = (TextView) activity.getSupportFragmentManager().findFragmentByTag("LocalMusicListScanFragmentTag").getView()
                .findViewById(R.id.localmusicScanBtn);
        // The scan button's text turning to localMusicBackToList marks the end of the scan.
        AppSession.waitFor(() -> activity.getString(R.string.localMusicBackToList).equals(button.getText().toString()));
        boolean kept = false;
        for (LocalMusicInfo song : LocalMusicManager.getInstance().getAllLocalMusics()) {
            // The |= keeps kept true once any stored song has the removed song's path.
            kept |= removed.getFilePath().equals(song.getFilePath());
        }
        assertTrue(kept);
    }

    @Test
    public void similarSongsNeedASong() {
        SimilarRecommendActivity none = open(SimilarRecommendActivity.class, () -> SimilarRecommendActivity.start(caller, 0));
        // An id of 0 makes the screen finish at once, while 5 below keeps it open.
        assertTrue(none.isFinishing());
        SimilarRecommendActivity similar = open(SimilarRecommendActivity.class, () -> SimilarRecommendActivity.start(caller, 5));
        assertFalse(similar.isFinishing());
    }

    @Test
    public void themeDetailShowsTheChosenTheme() {
        ThemeInfo theme = new ThemeInfo(12);
        theme.setName("Blue");
        ThemeDetailActivity detail = open(ThemeDetailActivity.class, () -> ThemeDetailActivity.start(caller, theme));
        assertEquals("Blue", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        TextView buttonText = (TextView) detail.findViewById(R.id.buttonText);
        // Before any change, a theme that is not in use offers the download label.
        assertEquals(detail.getString(R.string.download), buttonText.getText().toString());
        // Once the theme is applied the page shows it in use.
        LocalBroadcastManager.getInstance(detail).sendBroadcast(new Intent(ThemeUtils.ACTION_CHANGED_THEME));
        // The broadcast is sent through LocalBroadcastManager, and idling the main looper delivers
        // it. The button then reads using and is disabled.
        ShadowLooper.idleMainLooper();
        assertEquals(detail.getString(R.string.using), buttonText.getText().toString());
        assertFalse(detail.findViewById(R.id.button).isEnabled());

        ThemeColorTopBarBrowserActivity browser = open(ThemeColorTopBarBrowserActivity.class,
                () -> ThemeColorTopBarBrowserActivity.start(caller, "http://127.0.0.1/m/reward", "reward"));
        // The browser takes its title from the starter's last argument.
        assertEquals("reward", browser.getTitle().toString());
    }

    /** Leaving a theme's page hands the theme back to the page that opened it. */
    @Test
    public void leavingThemeDetailReturnsTheTheme() {
        ThemeDetailActivity detail = open(ThemeDetailActivity.class, () -> ThemeDetailActivity.start(caller, new ThemeInfo(12)));
        detail.finish();
        // The result is read after finish(): RESULT_OK, with the theme whose id is 12 under the
        // theme extra as a Serializable.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(12, ((ThemeInfo) shadowOf(detail).getResultIntent().getSerializableExtra("theme")).getId());
    }
}
