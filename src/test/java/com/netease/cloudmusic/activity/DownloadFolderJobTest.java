package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.dialog.ChoiceItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Moving the download folder to another storage from the settings, on the manifest's Application: the task that the
 * storage chooser runs (package-private in SettingActivity, hence this package).
 */
@RunWith(RobolectricTestRunner.class)
// Native graphics gives these tests a Robolectric sandbox of their own (with AppStartTest's), so the songs,
// downloads and files they store in the app's static databases don't reach the tests in the default one.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadFolderJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void theDownloadFolderMovesWithItsLyricsAndCache() throws Exception {
        File rawLyric = new File(AppConstants.RAW_LYRIC_DIR, "101_晴天.lrc");
        Files.write(rawLyric.toPath(), "[00:01.00]晴天".getBytes("UTF-8"));
        File cached = new File(AppConstants.CACHE_DIR, "ImageCache/v2/1.cnt");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        // the storage that holds the app's own external folder, which the platform reports besides the primary one
        String appFiles = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0].getPath();
        File sdcard = new File(appFiles.substring(0, appFiles.indexOf("/Android/data/")));

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // the storage chooser: the second storage, then the move is confirmed
        ShadowToast.reset();
        settings.get().findViewById(R.id.pfSetMusicDownloadDirectoryArea).performClick();
        ListView storages = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        int card = 0;
        while (!((ChoiceItem) storages.getAdapter().getItem(card)).getTitle().toString().contains("(" + sdcard.getPath())) {
            card++;
        }
        storages.performItemClick(storages.getAdapter().getView(card, null, storages), card, card);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setMusicDownloadSuc, "存储卡" + (card + 1)), ShadowToast.getTextOfLatestToast());
        String moved = new File(sdcard, AppConstants.SAVE_DIR_NAME).getPath();
        assertEquals(new File(moved, "Music").getPath(), AppConstants.MUSIC_DIR);
        assertTrue(new File(AppConstants.RAW_LYRIC_DIR, "101_晴天.lrc").isFile());
        assertTrue(new File(AppConstants.CACHE_DIR, "ImageCache/v2/1.cnt").isFile());
        assertFalse(rawLyric.getPath().startsWith(moved));
    }

}
