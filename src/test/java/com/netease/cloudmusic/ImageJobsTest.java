/*
 * Robolectric tests, run with native graphics so that pictures really decode, that open the app's
 * screens and services through their own launch methods and then wait for what the image pipeline
 * produces: a decoded bitmap in a drawee view, a bitmap background, a saved file, a toast or a
 * share request. Most tests build a plain caller activity, run the launch method, and build the
 * started screen from the shadowed next intent or through AppSession.open. AppSession.waitFor
 * polls until the asynchronous picture work shows up. Private helpers search view trees for a
 * bitmap or a text, follow the launcher's chain of screens, and wrap the WeChat API to record its
 * requests.
 */
package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.HierarchyDrawables;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PlayerVehicleActivity;
import com.netease.cloudmusic.activity.ShareImageLrcActivity;
import com.netease.cloudmusic.activity.TencentShareActivity;
import com.netease.cloudmusic.activity.ThanksForRewardActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.RewardGiftInfo;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Pictures through the app's image pipeline (Fresco) on this host: the served pictures that the screens show, a
 * playlist page's and an album page's cover, a new playlist's cover saved, the cover that a WeChat share sends, the photo of an artist's gift, drive mode's blurred background and the artist
 * picture that a download keeps. The stand-in server serves each picture as a 16-pixel square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ImageJobsTest {
    /**
     * Each test gets its own AppSession; tests that read a user's data call its signIn before
     * opening any screen.
     */
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void theMainScreenFromTheLauncherShowsServedPictures() throws Exception {
        Activity main = startFromLauncher();
        assertEquals("com.netease.cloudmusic.activity.MainActivity", main.getClass().getName());
        // Fresco decodes off the main thread, so this polls until any drawee in the window holds a
        // bitmap.
        AppSession.waitFor(() -> servedPicture(main.getWindow().getDecorView()) != null);
        // A width of 16 ties the found bitmap to the served picture.
        assertEquals(16, servedPicture(main.getWindow().getDecorView()).getWidth());
    }

    @Test
    public void aPlaylistPageDrawsItsCover() throws Exception {
        // the page reads the user's local copy of the playlist, so a user is signed in first
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayListActivity page = AppSession.open(caller, PlayListActivity.class, () -> PlayListActivity.launch(caller, 32, 1));
        // The cover counts as drawn only once the hierarchy's actual-image layer holds a drawable;
        // until then only placeholder layers are filled.
        AppSession.waitFor(() -> HierarchyDrawables.getActualImageDrawable(page.getPlayListFragment().coverImage.getHierarchy()) != null);
    }

    @Test
    public void anAlbumPageDrawsItsCover() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumActivity page = AppSession.open(caller, AlbumActivity.class, () -> AlbumActivity.start(caller, 21));
        AppSession.waitFor(() -> HierarchyDrawables.getActualImageDrawable(page.getAlbumFragment().coverImage.getHierarchy()) != null);
    }

    @Test
    public void aNewPlaylistSavesTheCoverOfItsFirstSong() throws Exception {
        session.signIn("13800000000", "123456");
        // The entry under key 1 of the returned map is taken as the created playlist; its id is
        // used both to add the song and to open the page.
        PlayList created = ApiClient.getInstance().getPlaylistMap("跑步时听", 0).get(1);
        // Song 103 becomes the playlist's only song, so its cover is the one the page shows and
        // the save writes.
        ApiClient.getInstance().addMusicToPlayList(true, new ArrayList<>(Collections.singletonList(103L)), new ArrayList<>(), created.getId(),
                new HashSet<>(), true, false);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayListActivity page = AppSession.open(caller, PlayListActivity.class, () -> PlayListActivity.launch(caller, created.getId(), 1));
        // The cover must have loaded before the taps, so that the big cover has a picture to save.
        AppSession.waitFor(() -> HierarchyDrawables.getActualImageDrawable(page.getPlayListFragment().coverImage.getHierarchy()) != null);
        // the big cover, and its save button
        page.findViewById(R.id.musicCover).performClick();
        page.findViewById(R.id.saveCoverBtn).performClick();
        AppSession.waitFor(() -> "图片已保存到netease/cloudmusic".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A lyric picture whose new photo can't be read is refused, not saved without its photo. */
    @Test
    public void aLyricPictureIsNotSavedAfterAPhotoThatCannotBeRead() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ShareImageLrcActivity lrc = AppSession.open(caller, ShareImageLrcActivity.class,
                () -> ShareImageLrcActivity.launch(caller, "第一句", "晴天", null, 101L));
        View camera = lrc.findViewById(R.id.shareImageLrcCamera);
        // A readable gallery picture is picked first, so the later failed pick replaces a photo
        // that was already in place.
        AppSession.pickFromGallery(lrc, camera, AppSession.galleryPicture());
        // The file has a .jpg name but holds plain text, so decoding it as a picture fails.
        File unreadable = File.createTempFile("photo", ".jpg");
        java.nio.file.Files.write(unreadable.toPath(), "not a picture".getBytes());
        AppSession.pickFromGallery(lrc, camera, unreadable);
        lrc.findViewById(R.id.saveBtn).performClick();
        // Runs the main-thread work that the save posted, so the toast is shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(lrc.getString(R.string.saveShareLrcImageFail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWeChatShareSendsTheCoverWithTheMessage() throws Exception {
        // a WeChat that takes shares to a chat and to the timeline is installed
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 553779201);
        // Installing this package makes the package manager report WeChat as present, with the
        // given SDK version entry in its metadata.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        MusicInfo song = ApiClient.getInstance().getMusicInfo(101);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TencentShareActivity.launch(caller, 4, song, false);
        TencentShareActivity share = Robolectric.buildActivity(TencentShareActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        // The recorder replaces the API before any tap, so the request sent by the chat tap is
        // captured.
        List<BaseReq> sent = sentRequests(share);
        View coverView = share.findViewById(android.support.design.R.id.image);
        AppSession.waitFor(() -> servedPicture(coverView) != null);
        // The middle pixel of the 16-pixel cover is the reference colour for the thumbnail check.
        int cover = servedPicture(coverView).getPixel(8, 8);

        share.findViewById(R.id.session).performClick();
        // Exactly one request: a single tap on the chat target sends once.
        assertEquals(1, sent.size());
        SendMessageToWX.Req request = (SendMessageToWX.Req) sent.get(0);
        // Scene 0 is the SDK's session scene, a chat rather than the timeline.
        assertEquals(0, request.scene);
        // the thumbnail is the cover, scaled and compressed
        byte[] thumbData = request.message.thumbData;
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
        int middle = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
        // Each channel may differ by at most 7, as scaling and lossy compression shift colours;
        // for example a cover red of 200 passes with a thumbnail red of 194 and fails with 192.
        assertTrue(Math.abs(Color.red(middle) - Color.red(cover)) < 8
                && Math.abs(Color.green(middle) - Color.green(cover)) < 8
                && Math.abs(Color.blue(middle) - Color.blue(cover)) < 8);
    }

    @Test
    public void aPhotoGiftShowsAndSaves() throws Exception {
        RewardGiftInfo gift = new RewardGiftInfo();
        gift.setGiftId(5);
        gift.setGiftType(3);
        gift.setArtistName("林一");
        gift.setItemName("晴天");
        // The photo's URL points at the same host as the app's API, so the picture is served like
        // the others.
        gift.setSignaturePicUrl(served("/img/gift5.png"));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ThanksForRewardActivity.startForGift(caller, 3, gift);
        ThanksForRewardActivity thanks = Robolectric.buildActivity(ThanksForRewardActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        thanks.findViewById(R.id.maskContainer).performClick();
        // the photo arrives, and its blurred crop becomes the background of the share area
        View shareArea = thanks.findViewById(R.id.shareContentContainer);
        // Polls until the share area's background has been replaced by a bitmap drawable, which
        // happens only after the photo has arrived.
        AppSession.waitFor(() -> shareArea.getBackground() instanceof BitmapDrawable);

        thanks.findViewById(R.id.saveBtn).performClick();
        // The expected toast is built from the same string resource and image directory that the
        // screen uses.
        String saved = thanks.getString(R.string.imageSaveSucToast, AppConstants.IMAGE_DIR);
        AppSession.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        String name = thanks.getString(R.string.shareRewardImage);
        // Only files named with the reward image name plus an underscore count, and exactly one
        // must exist, so a second save would fail the count.
        File[] files = new File(AppConstants.IMAGE_DIR).listFiles((dir, file) -> file.startsWith(name + "_"));
        assertEquals(1, files.length);
        assertEquals(16, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
    }

    @Test
    public void driveModeAsksOverTheBlurredPlayerAndOpens() throws Exception {
        // The test depends on a first visit: the flag reads true before the screen opens, and
        // confirming must clear it.
        assertTrue(AppPreferences.isFirstEnterPlayerVehiclePage());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerVehicleActivity.start(caller);
        PlayerVehicleActivity drive = Robolectric.buildActivity(PlayerVehicleActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        // the first visit asks first, over a blurred picture of the player, once the player is laid out
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // getLatestDialog gives null when no dialog was shown, hence the null check before
        // isShowing.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        assertTrue(ask.isShowing());
        // The first child of the dialog's content view is its own layout root, whose background
        // must be the blurred bitmap.
        View question = ((ViewGroup) ask.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(question.getBackground() instanceof BitmapDrawable);

        // The confirm button is found by its text in the dialog's window.
        findText(ask.getWindow().getDecorView(), drive.getString(R.string.confirm)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ask.isShowing());
        assertFalse(AppPreferences.isFirstEnterPlayerVehiclePage());
        // Confirming keeps drive mode open instead of finishing it.
        assertFalse(drive.isFinishing());
    }

    @Test
    public void aDownloadKeepsTheArtistPicture() throws Exception {
        MusicInfo song = ApiClient.getInstance().getMusicInfo(101);
        song.setSp(ApiClient.getInstance().getSongPrivileges(101).get(101));
        // The picture's path is derived from the first artist's id, the place the download is
        // expected to keep it.
        File artistPicture = new File(ImageUrlUtils.getCachePathById(song.getArtists().get(0).getId()));
        // The file must be absent first, so its later existence proves that this download wrote
        // it.
        assertFalse(artistPicture.exists());
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the started services makes the next started service the one that enqueueMusic
        // starts.
        Shadows.shadowOf(app).clearStartedServices();
        DownloadService.enqueueMusic(app, song);
        // startCommand is called with flags 0 and start id 1 on the freshly created service.
        Robolectric.buildService(DownloadService.class, Shadows.shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // the picture is written to a temporary file first and then renamed
        AppSession.waitFor(artistPicture::exists);
        assertEquals(16, BitmapFactory.decodeFile(artistPicture.getPath()).getWidth());
        // the job goes on with the lyric and the song: it ends here, not under the next test (whose server is another)
        AppSession.waitFor(() -> !NeteaseMusicApplication.getInstance().getDownloadManager().isCurrentJobRunning());
    }

    /** Each request that reaches the share screen's WeChat API (the SDK's stand-in, which it still calls). */
    private static List<BaseReq> sentRequests(TencentShareActivity share) throws Exception {
        // wxApi is private, so reflection reads the screen's API and then replaces it.
        Field field = TencentShareActivity.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        IWXAPI api = (IWXAPI) field.get(share);
        List<BaseReq> sent = new ArrayList<>();
        // The proxy records each sendReq argument and forwards every call, sendReq included, to
        // the original API, so the screen behaves as before.
        field.set(share, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.invoke(api, args);
                }));
        // The returned list is live: requests sent after this call are added to it.
        return sent;
    }

    private static String served(String path) {
        // The host comes from the cloudmusic.api.host system property; if it is unset the URL
        // contains "null" as its host.
        return "http://" + System.getProperty("cloudmusic.api.host") + path;
    }

    /** The launcher intent, then each screen that the last one starts (the introduction's "use now" tapped). */
    private static Activity startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        Activity previous = null;
        // The walk ends when no screen is started next or once MainActivity has been built.
        while (intent != null && (activity == null || !activity.getClass().getSimpleName().equals("MainActivity"))) {
            // Each screen's class comes from the component named in the intent that started it.
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            runUntilNext(activity);
            // The introduction moves on only after its "use now" button is tapped.
            if (activity.getClass().getSimpleName().equals("IntroduceActivity")) {
                activity.findViewById(R.id.useNow).performClick();
                runUntilNext(activity);
            }
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // the introduction is started for a result, which the loading screen goes on from
            if (next == null && activity.isFinishing() && previous != null) {
                // The finished screen's result code and data are delivered to the screen before
                // it, with the intent that started the finished screen as the request.
                Shadows.shadowOf(previous).receiveResult(intent, Shadows.shadowOf(activity).getResultCode(),
                        Shadows.shadowOf(activity).getResultIntent());
                runUntilNext(previous);
                next = Shadows.shadowOf(previous).getNextStartedActivity();
            }
            previous = activity;
            intent = next;
        }
        // The last built activity is returned even if the chain ended before MainActivity; the
        // caller checks its class.
        return activity;
    }

    private static void runUntilNext(Activity activity) throws InterruptedException {
        // At most 100 rounds, each advancing the main looper clock by 100 ms and sleeping 20 ms so
        // that background threads progress; it stops as soon as a start is pending or the activity
        // is finishing, so at most 10 s of looper time.
        for (int step = 0; step < 100 && Shadows.shadowOf(activity).peekNextStartedActivity() == null
                && !activity.isFinishing(); step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The decoded bitmap that a drawee view under root shows as its image, if any. */
    private static Bitmap servedPicture(View root) {
        // The search is depth first and returns the first bitmap found; drawables that are not
        // BitmapDrawable are passed over.
        if (root instanceof SimpleDraweeView) {
            Drawable image = HierarchyDrawables.getActualImageDrawable(((SimpleDraweeView) root).getHierarchy());
            if (image instanceof BitmapDrawable) {
                return ((BitmapDrawable) image).getBitmap();
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Bitmap bitmap = servedPicture(((ViewGroup) root).getChildAt(i));
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    private static View findText(View root, String text) {
        // contentEquals compares against any CharSequence, so styled text with the same characters
        // also matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
