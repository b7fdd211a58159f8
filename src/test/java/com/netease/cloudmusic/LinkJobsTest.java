package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LoadingActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.activity.ScanBarcodeActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Links opened as another app opens them (a VIEW intent that the system resolves through the manifest), while the
 * app's main screen is running: RedirectActivity hands them to the page they name, or plays the audio file.
 */
@RunWith(RobolectricTestRunner.class)
// Native graphics gives these tests a Robolectric sandbox of their own (with AppStartTest's), so the songs,
// downloads and files they store in the app's static databases don't reach the tests in the default one.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private final Context app = RuntimeEnvironment.getApplication();

    /** What the system starts for the intent, as the manifest declares; then that screen, started with it. */
    private Intent open(Intent intent) {
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(RedirectActivity.class.getName(), target == null ? null : target.activityInfo.name);
        intent.setComponent(new ComponentName(app, target.activityInfo.name));
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, intent).setup().get();
        assertTrue(redirect.isFinishing());
        return shadowOf(redirect).getNextStartedActivity();
    }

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
    public void linksOpenTheirPageAndAnAudioFilePlays() throws Exception {
        PlayServiceJobsTest.connectPlayService((NeteaseMusicApplication) app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // the platform reports the app's own task, whose base is the main screen
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // the link that the app's own QR codes and shares write
        Intent started = open(new Intent(Intent.ACTION_VIEW, Uri.parse("orpheus://playlist/32"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(PlayListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(32L, started.getLongExtra("PL_AL_ID", 0));

        // a page the app doesn't have: the main screen comes forward, without the link that would bring it back
        started = open(new Intent(Intent.ACTION_VIEW, Uri.parse("orpheus://nosuchpage/1")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra("url"));

        // a file manager opens a song; a text file is refused
        File dir = Files.createTempDirectory("shared").toFile();
        File song = new File(dir, "晴天.wav");
        Files.write(song.toPath(), new byte[]{'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E'});
        started = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/wav"));
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        AppSession.waitFor(() -> PlayService.getPlayingMusic() instanceof LocalMusicInfo);
        MusicInfo playing = PlayService.getPlayingMusic();
        assertEquals(song.getPath(), ((LocalMusicInfo) playing).getFilePath());
        assertEquals("晴天", playing.getMusicName());

        ShadowToast.reset();
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), new byte[]{'x'});
        assertNull(open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "audio/wav")));
        assertEquals(app.getString(com.netease.cloudmusic.coolpad.R.string.playMusicFail), ShadowToast.getTextOfLatestToast());
        assertFalse(PlayService.getPlayingMusic().getMusicName().equals("notes"));

        // a sharing app's song, copied to the app's own file, takes the first one's place in the player that plays it
        // (the player opens again only while the app knows of nothing playing, so the test waits until it knows)
        AppSession.waitFor(() -> ((NeteaseMusicApplication) app).hasPlayingItem());
        Uri shared = Uri.parse("content://com.example.share/audio/7");
        shadowOf(app.getContentResolver()).registerInputStream(shared,
                new ByteArrayInputStream(new byte[]{'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E'}));
        assertNull(open(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "audio/wav")));
        String copy = app.getFilesDir() + File.separator + app.getString(com.netease.cloudmusic.coolpad.R.string.tmpFile);
        AppSession.waitFor(() -> copy.equals(((LocalMusicInfo) PlayService.getPlayingMusic()).getFilePath()));
    }

    @Test
    public void theAppsOwnQrCodeOpensTheProfileInTheApp() throws Exception {
        ScanBarcodeActivity scan = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        // what MyBarcodeActivity encodes for user 2
        scan.onBarcodeDecoded(new Result("https://music.example/m/user/home?id=2&nativeurl=orpheus://user/2", null, null,
                BarcodeFormat.QR_CODE), null, 1f);
        Intent started = shadowOf(scan).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2L, started.getLongExtra("userId", 0));
        assertTrue(scan.isFinishing());

        // a page of another site opens in the browser
        scan = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        scan.onBarcodeDecoded(new Result("https://example.org/page?nativeurl=https://example.org/x", null, null,
                BarcodeFormat.QR_CODE), null, 1f);
        assertEquals(EmbedBrowserActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNoticeLinkToTheServicesOwnPageOpensInTheApp() throws Exception {
        android.app.Activity messages = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // a notice's link (MessageAdapter): its url1 on the service's own host
        String page = "http://" + System.getProperty("cloudmusic.api.host") + "/guideline";
        com.netease.cloudmusic.module.link.UrlHandler.openLink(messages, "http://example.org/notice?url1=" + Uri.encode(page));
        Intent started = shadowOf(messages).getNextStartedActivity();
        assertEquals(EmbedBrowserActivity.class.getName(), started.getComponent().getClassName());
        EmbedBrowserActivity browser = Robolectric.buildActivity(EmbedBrowserActivity.class, started).setup().get();
        android.webkit.WebView web = AppSession.findView(browser.getWindow().getDecorView(), android.webkit.WebView.class);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * A link opened from another app while the app isn't running: it starts the app, whose main screen then opens the
     * link's page.
     */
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
