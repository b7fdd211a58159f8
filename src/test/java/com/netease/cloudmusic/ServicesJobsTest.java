package com.netease.cloudmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.AlarmMusicCategoryActivity;
import com.netease.cloudmusic.activity.FeedAndCommonProblemActivity;
import com.netease.cloudmusic.activity.PublishProgramActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.ThemeDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.ProgramStore;
import com.netease.cloudmusic.fragment.AlarmBellMusicFragment;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.alarm.HintTask;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.download.model.LocalUploadQueue;
import com.netease.cloudmusic.module.download.model.UploadHelper;
import com.netease.cloudmusic.module.download.util.LongPacker;
import com.netease.cloudmusic.module.update.ApkDownloadTask;
import com.netease.cloudmusic.module.update.ApkFiles;
import com.netease.cloudmusic.module.update.UpdateManager;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.service.upload.UploadService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.UploadImageTask;
import com.netease.cloudmusic.theme.core.ThemeConstants;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.theme.core.ThemeManager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LocationHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

/**
 * The jobs that rest on the server's own services, run as the app runs them against the stand-in server: themes
 * and their purchase, uploads to the cloud drive, the update check, online alarm rings, the data plan, the FAQ,
 * playlist import, location upload and the web pages the app opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ServicesJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    /** The object store's host lookup, pointed at this test's stand-in by some tests. */
    @After
    public void forgetObjectStore() {
        System.clearProperty("cloudmusic.nos.lbs");
    }

    private ThemeDetailActivity openTheme(ThemeInfo theme) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeDetailActivity.class).putExtra("theme_info", theme);
        return Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
    }

    private static boolean showsText(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return dialog.isShowing() && !found.isEmpty();
    }

    /** A theme comes only to a user who has it; buying leaves the user unpaid. */
    @Test
    public void themesComeOnlyToWhoHasThem() throws Exception {
        session.signIn("13800000000", "123456");
        Map<Integer, ThemeInfo> themes = new HashMap<>();
        for (ThemeInfo theme : ApiClient.getInstance().getThemes()) {
            themes.put(theme.getId(), theme);
        }
        ThemeManager manager = ThemeManager.getInstance();
        // a theme for money that nobody bought: the download brings no theme, nothing is applied
        ThemeDetailActivity priced = openTheme(themes.get(9));
        Rect shown = new Rect();
        assertTrue(priced.findViewById(R.id.buttonText).getGlobalVisibleRect(shown) && shown.height() > 0);
        priced.findViewById(R.id.button).performClick();
        AppSession.waitFor(() -> !manager.isDownloading(9));
        assertFalse(manager.isThemeDownloaded(9));
        assertFalse(new File(ThemeConstants.THEME_DIR, "9").exists());
        // a theme for points: the user's points fall short
        ThemeDetailActivity points = openTheme(themes.get(8));
        points.findViewById(R.id.button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        String lacking = points.getString(R.string.lackOfPointForDownload);
        AppSession.waitFor(() -> showsText(ShadowDialog.getLatestDialog(), lacking));
        assertFalse(manager.isThemeDownloaded(8));
        // a free theme: downloaded and applied
        ThemeDetailActivity free = openTheme(themes.get(7));
        free.findViewById(R.id.button).performClick();
        AppSession.waitFor(() -> ThemeConstants.getCurrentThemeId() == 7);
        assertTrue(new File(themes.get(7).getResourceDir(), "values/colors.xml").exists());
        // back to the official theme for the tests that follow in this JVM
        new ThemeDetailActivity.ThemeApplyTask(free).start(0);
        AppSession.waitFor(() -> ThemeConstants.getCurrentThemeId() == 0);
    }

    /** A song goes into the cloud drive; its bytes are kept there, so the same file needs no upload again. */
    @Test
    public void songsGoIntoTheCloudDrive() throws Exception {
        session.signIn("13800000000", "123456");
        // the object store's host lookup is this machine's stand-in
        System.setProperty("cloudmusic.nos.lbs", "http://" + System.getProperty("cloudmusic.api.host") + "/nos/lbs");
        Context app = RuntimeEnvironment.getApplication();
        File song = new File(app.getFilesDir(), "海边 live.mp3");
        byte[] bytes = new byte[300 * 1024];
        new Random().nextBytes(bytes);
        try (OutputStream out = new FileOutputStream(song)) {
            out.write(bytes);
        }
        File gone = new File(app.getFilesDir(), "deleted.mp3");
        Map<String, Integer> states = new HashMap<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.put(intent.getStringExtra("path"), LongPacker.unpack(intent.getLongExtra("state", 0)).first);
            }
        }, new IntentFilter("com.netease.cloudmusic.action.UPLOAD_MUSIC_STATE_CHANGE"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (File file : new File[]{song, gone}) {
            LocalMusicInfo info = new LocalMusicInfo();
            info.setFilePath(file.getPath());
            info.setMusicName(file.getName());
            info.setBitrate(320000);
            UploadHelper.addToQueue(activity, info);
        }
        try {
            // 5: uploaded, the server transcodes; 4: failed (the deleted file)
            AppSession.waitFor(() -> Integer.valueOf(5).equals(states.get(song.getPath())) && Integer.valueOf(4).equals(states.get(gone.getPath())));
            Object[] again = ApiClient.getRepository().fetchArray(NeteaseMusicUtils.getFileMd5(song.getPath()), song.length(), 320, "mp3");
            assertEquals(200, again[0]);
            assertEquals(false, again[2]);
        } finally {
            // the upload table outlives this test in this JVM: the rows go as the user removes them
            LocalUploadQueue.getInstance().cancelUpload(song.getPath());
            LocalUploadQueue.getInstance().cancelUpload(gone.getPath());
        }
    }

    /** A recorded program's copy is uploaded to the object store and published on its radio; one whose copy is gone waits to retry. */
    @Test
    public void recordedProgramIsUploaded() throws Exception {
        // the DJ of radio 51
        session.signIn("13900000000", "654321");
        System.setProperty("cloudmusic.nos.lbs", "http://" + System.getProperty("cloudmusic.api.host") + "/nos/lbs");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        byte[] bytes = new byte[64 * 1024];
        new Random().nextBytes(bytes);
        File recording = new File(PublishProgramActivity.getRecordFilePath());
        recording.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(recording)) {
            out.write(bytes);
        }
        // the gallery that hands the cover back
        File picture = AppSession.galleryPicture();

        // the recorder's 完成 opens the page for the radio
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PublishProgramActivity page = AppSession.open(caller, PublishProgramActivity.class,
                () -> PublishProgramActivity.launch(caller, 2L, new ArrayList<Long>(Arrays.asList(103L, 104L)), "午夜电台", 51L));
        AppSession.pickFromGallery(page, page.findViewById(R.id.publishProgramCoverContainer), picture);
        // no name yet: refused
        tapAction(page, R.string.publish);
        assertEquals(page.getString(R.string.programNameEmpty), ShadowToast.getTextOfLatestToast());
        typeInEditor(page, R.id.publishProgramNameContainer, "我的第一期");
        typeInEditor(page, R.id.publishProgramDescContainer, "录给夜里的你");
        Shadows.shadowOf(app).clearStartedServices();
        tapAction(page, R.string.publish);
        AppSession.waitFor(page::isFinishing);

        // the platform hands the upload to the upload service
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        Intent command = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), command.getComponent().getClassName());
        service.get().onStartCommand(command, 0, 1);
        String fileName = new File(AppConstants.getProgramFilePath("午夜电台", "我的第一期")).getName();
        ProgramStore store = ProgramStore.getInstance();
        try {
            // 3: uploaded
            AppSession.waitFor(() -> store.getUploadState(fileName) == 3);
            // the radio has the program, with what was given on the page
            Program published = null;
            for (Program p : ApiClient.getInstance().getRadioPrograms(51, 10, 0, false, false, null)) {
                published = "我的第一期".equals(p.getName()) ? p : published;
            }
            assertEquals("录给夜里的你", published.getIntroduction());
            assertEquals(published.getId(), store.findProgram(fileName).getId());
            assertTrue(published.getCoverUrl(), published.getCoverUrl().endsWith(".jpg"));
        } finally {
            service.destroy();
            // the program table outlives this test in this JVM: its row goes with it
            store.getFileStatus(fileName);
            new File(AppConstants.getProgramFilePath("午夜电台", "我的第一期")).delete();
            picture.delete();
        }
    }

    /** Taps the toolbar action of the page that reads text, shown in the window. */
    private static void tapAction(Activity page, int text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        AppSession.waitFor(() -> {
            found.clear();
            page.getWindow().getDecorView().findViewsWithText(found, page.getString(text), View.FIND_VIEWS_WITH_TEXT);
            found.removeIf(view -> !(view instanceof ActionMenuItemView) || !view.isShown());
            return !found.isEmpty();
        });
        View action = found.get(0);
        int[] at = new int[2];
        action.getLocationInWindow(at);
        assertTrue(action.getHeight() > 0 && at[0] >= 0 && at[0] + action.getWidth() <= page.getWindow().getDecorView().getWidth());
        action.performClick();
    }

    /** Taps a field's row of the publish page, types the text in the editor that opens and saves it. */
    private static void typeInEditor(PublishProgramActivity page, int row, String text) throws Exception {
        page.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        List<Fragment> shown = page.getSupportFragmentManager().getFragments();
        AppSession.findView(shown.get(shown.size() - 1).getView(), EditText.class).setText(text);
        tapAction(page, R.string.save);
        ShadowLooper.idleMainLooper();
    }

    /** An avatar is kept as sent: the address it gets serves the same picture back. */
    @Test
    public void avatarIsServedBackAsSent() throws Exception {
        session.signIn("13800000000", "123456");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(0xFF336699);
        String[] url = new String[1];
        new UploadImageTask(activity, 1, (address, response) -> url[0] = address).execute(avatar);
        AppSession.waitFor(() -> url[0] != null);
        assertEquals(url[0], SessionManager.getInstance().getProfile().getAvatarUrl());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, sent);
        try (InputStream in = new URL(url[0]).openStream()) {
            ByteArrayOutputStream served = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                served.write(buffer, 0, n);
            }
            assertArrayEquals(sent.toByteArray(), served.toByteArray());
        }
    }

    /** The update check reads the latest release and prompts for it. */
    @Test
    public void updateCheckFindsTheLatestRelease() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager.checkForUpdate(activity);
        AppSession.waitFor(() -> "1.1.0".equals(ApkFiles.getUpdatePrefs(activity).getString("versionName", "")));
        assertEquals(200, ApkFiles.getUpdatePrefs(activity).getInt("versionCode", 0));
        // the prompt names the release (not the check's own loading dialog)
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && showsText(ShadowDialog.getLatestDialog(), activity.getString(R.string.updateTitle, "1.1.0")));
    }

    /** The update's download: a package cut off midway comes whole when the server answers the resumed request with all of it (200). */
    @Test
    public void cutOffUpdateDownloadComesWhole() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = com.netease.cloudmusic.api.ApiRequest.httpBase + "/apk/1.1.0.apk";
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        File part = ApkFiles.getTempApkFile(activity);
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(served, 0, served.length / 2);
        }
        int[] result = {-1};
        new ApkDownloadTask(true, activity, url, "", part, new ApkDownloadTask.DownloadCallback() {
            public void onStart() {
            }

            public void onProgress(int percent) {
            }

            public void onFinished(int finished) {
                result[0] = finished;
            }
        }).doExecute(new Void[0]);
        AppSession.waitFor(() -> result[0] != -1);
        // (no release is saved here, so the package isn't checked against the installed app and stays)
        assertArrayEquals(served, java.nio.file.Files.readAllBytes(ApkFiles.getApkFile(activity).toPath()));
    }

    /** An online ring's preview plays the ring's own audio. */
    @Test
    public void ringPreviewGetsTheRingsAudio() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] url = new String[1];
        new HintTask(activity, result -> url[0] = result).execute(new Integer[]{1});
        AppSession.waitFor(() -> url[0] != null);
        assertTrue(url[0], url[0].endsWith("/song/1.wav"));
    }

    /** With no local songs the ring picker's local page says so and offers no search (it loads beside the shown page, before its menu exists). */
    @Test
    public void ringPickerWithNoLocalSongsSaysSo() throws Exception {
        // no local songs, whatever an earlier test of this JVM left
        List<Long> songs = new ArrayList<>();
        for (LocalMusicInfo song : LocalMusicManager.getInstance().queryLocalMusics(false, null)) {
            songs.add(song.getId());
        }
        LocalMusicManager.getInstance().deleteMusicIds(songs, false);
        AlarmMusicCategoryActivity picker = Robolectric.buildActivity(AlarmMusicCategoryActivity.class).setup().get();
        PagerListView<?> local = AppSession.findView(AppSession.find(picker.getSupportFragmentManager(),
                AlarmBellMusicFragment.class).getView(), PagerListView.class);
        String none = picker.getString(R.string.noLocalMusicNoMusicAlarmChoose);
        AppSession.waitFor(() -> {
            TextView empty = AppSession.findView(local.getEmptyToast(), TextView.class);
            return empty != null && empty.isShown() && none.equals(empty.getText().toString());
        });
        picker.getViewPager().setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(picker.getToolbar().getMenu().findItem(1) == null);
    }

    /** The data plan of the signed-in user's number: active for one user, none for another. */
    @Test
    public void dataPlanStatusFollowsTheUsersNumber() throws Exception {
        session.signIn("13800000000", "123456");
        DataPackageManager.fetchStatus();
        assertTrue(DataPackageManager.isActive());
        assertFalse(AppPreferences.getPreferences().getBoolean("connectOnlyInWiFI", true));
        session.signIn("13900000000", "654321");
        DataPackageManager.fetchStatus();
        assertFalse(DataPackageManager.isActive());
    }

    /** The FAQ lists its questions; a question opens its answer on the FAQ page. */
    @Test
    @SuppressWarnings("unchecked")
    public void faqListsItsQuestions() throws Exception {
        ActivityController<FeedAndCommonProblemActivity> controller = Robolectric.buildActivity(FeedAndCommonProblemActivity.class).setup();
        FeedAndCommonProblemActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.pagerListview);
        AppSession.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
        Pair<String, String> first = (Pair<String, String>) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("如何把本地歌曲上传到云盘", first.first);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("#faq1", next.getStringExtra("param_type"));
    }

    /**
     * The import page. Douban's login page is asked of the server under the source's key, which the app hides
     * (an empty key): the server names no service by it, and the app says the import failed. Xiami opens the sign-in
     * form of the app's server, and Back returns to the list.
     */
    @Test
    public void importOpensTheLoginOfEachSource() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        com.netease.cloudmusic.activity.ImportMusicActivity page = AppSession.open(caller,
                com.netease.cloudmusic.activity.ImportMusicActivity.class,
                () -> com.netease.cloudmusic.activity.ImportMusicActivity.start(caller));
        page.findViewById(R.id.importDouban).performClick();
        String failed = page.getString(R.string.DXImportPlayListNetworkFailed);
        AppSession.waitFor(() -> failed.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(0, page.getSupportFragmentManager().getBackStackEntryCount());

        page.findViewById(R.id.importXiami).performClick();
        ShadowLooper.idleMainLooper();
        android.webkit.WebView web = ((com.netease.cloudmusic.fragment.WebLoginFragment) page.getSupportFragmentManager()
                .findFragmentByTag(com.netease.cloudmusic.fragment.ImportMusicFragment.LOGIN_FRAGMENT_TAG)).getWebView();
        AppSession.waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String form = Shadows.shadowOf(web).getLastLoadedUrl();
        assertEquals("https://" + System.getProperty("cloudmusic.api.host") + "/mixia.html?android", form);
        // the server's form hands the name and password to the page's bridge
        try (InputStream in = new URL(form.replace("https:", "http:")).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("window.login.handleClick("));
        }
        page.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, page.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(page.isFinishing());
    }

    /** The phone's GPS knows it is at that point now. */
    private static LocationManager phoneAt(double lat, double lng) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return locations;
    }

    /** The users the stand-in lists near a point, seen by no one in particular: userId -> distance (km). */
    private static Map<Long, Double> nearby(double lat, double lng) throws Exception {
        URL url = new URL("http://" + System.getProperty("cloudmusic.api.host") + "/eapi/event/list");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("params=" + URLEncoder.encode(new JSONObject().put("lat", lat).put("lng", lng).toString(), "UTF-8")).getBytes("UTF-8"));
        }
        Map<Long, Double> result = new HashMap<>();
        try (InputStream in = connection.getInputStream()) {
            JSONArray items = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                result.put(item.getJSONObject("nearbyPeople").getLong("userId"), item.getDouble("distance"));
            }
        }
        return result;
    }

    /** The location is uploaded with its coordinates; a lost fix is not uploaded, so a 15 m move is not either. */
    @Test
    public void locationUploadKeepsThePointAndSkipsNoFix() throws Exception {
        session.signIn("13800000000", "123456");
        LocationManager locations = phoneAt(31.2304, 121.4737);
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        try {
            AppSession.waitFor(() -> Double.valueOf(0).equals(nearby(31.2304, 121.4737).get(1L)));
            // no fix for the next ten hours, within which the service asks for one at least once (every 2 h while the
            // app is in the background, else at every fifth time): nothing kept, nothing uploaded
            Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            ShadowLooper.idleMainLooper(601, java.util.concurrent.TimeUnit.MINUTES);
            assertArrayEquals(new double[]{31.2304, 121.4737}, LocationHelper.getInstance().loadLocation(), 0);
            // a move of 15 m stays within 500 m of the point uploaded last
            service.get().onStartCommand(new Intent("refresh_location").putExtra("latitude", 31.23053).putExtra("longitude", 121.4737), 0, 2);
            ShadowLooper.idleMainLooper();
            assertEquals(Double.valueOf(0), nearby(31.2304, 121.4737).get(1L));
        } finally {
            service.destroy();
        }
    }

    /** A location request answered with its fix may be stopped afterwards, as a caller leaving the screen does. */
    @Test
    public void stoppingLocationAfterItsFixDoesNothingMore() throws Exception {
        phoneAt(31.2304, 121.4737);
        double[] fix = {0, 0};
        LocationHelper.LocationCallback callback = (latitude, longitude) -> {
            fix[0] = latitude;
            fix[1] = longitude;
        };
        LocationHelper.getInstance().requestLocation(callback);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new double[]{31.2304, 121.4737}, fix, 0);
        LocationHelper.getInstance().stopLocating();
        LocationHelper.getInstance().removeCallback(callback);
    }

    /** A caller that asks for the location again when its answer comes gets the next answer too. */
    @Test
    public void aLocationRequestMadeOnAnAnswerIsAnsweredToo() throws Exception {
        phoneAt(31.2304, 121.4737);
        List<Double> answers = new ArrayList<>();
        LocationHelper.LocationCallback again = (latitude, longitude) -> answers.add(latitude);
        LocationHelper.LocationCallback first = (latitude, longitude) -> {
            answers.add(latitude);
            LocationHelper.getInstance().requestLocation(again);
        };
        LocationHelper.getInstance().requestLocation(first);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(31.2304, 31.2304), answers);
        LocationHelper.getInstance().removeCallback(first);
        LocationHelper.getInstance().removeCallback(again);
    }

    /** The web pages the app opens on its server; the pay pages stay unpaid. */
    @Test
    public void webPagesAnswerAndPayPagesStayUnpaid() throws Exception {
        com.netease.cloudmusic.api.ApiRequest.initUrls();
        for (String page : new String[]{com.netease.cloudmusic.api.ApiRequest.guidelineUrl, com.netease.cloudmusic.api.ApiRequest.surveyUrl,
                com.netease.cloudmusic.api.ApiRequest.rewardIncomeUrl + "ce3d3e"}) {
            assertEquals(page, 200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        }
        for (String page : new String[]{com.netease.cloudmusic.api.ApiRequest.rewardPayUrl + "101&artistid=11&type=1&rgb=ce3d3e",
                com.netease.cloudmusic.api.ApiRequest.httpBase + "/payfee?albumId=21"}) {
            try (InputStream in = new URL(page).openStream()) {
                assertTrue(page, new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("未支付"));
            }
        }
    }
}
