/*
 * Opens the M-Z screens in families, one test per family, and checks what each shows, hosts or
 * starts from the extras its starter put in. It keeps its own caller and helpers rather than
 * ScreensALSupport. hosted flushes pending fragment transactions before reading the fragment
 * container. waitFor polls the main looper for up to 15 seconds but never fails, so its callers
 * assert afterwards or use listShows, which returns the final check. A nested shadow turns the
 * native blur into no-ops for the one test that configures it.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.facebook.imagepipeline.nativecode.NativeBlurFilter;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.coolpad.wxapi.WXEntryActivity;
import com.netease.cloudmusic.coolpad.wxapi.WXPayEntryActivity;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.data.api.ApiClientTest;
import com.netease.cloudmusic.fragment.GratitudeByPhotoFragment;
import com.netease.cloudmusic.fragment.MyArtistFragment;
import com.netease.cloudmusic.fragment.MyRecentMusicFragment;
import com.netease.cloudmusic.fragment.PrivateCloudUploadFragment;
import com.netease.cloudmusic.fragment.ProfileModifyFragment;
import com.netease.cloudmusic.fragment.PublishProgramFragment;
import com.netease.cloudmusic.fragment.RecommendArtistFragment;
import com.netease.cloudmusic.fragment.RelativePeopleFragment;
import com.netease.cloudmusic.fragment.ShareFragment;
import com.netease.cloudmusic.fragment.ShareImageLrcFragment;
import com.netease.cloudmusic.fragment.UserTrackFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.RewardGiftInfo;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * The remaining M-Z screens, a family a test, opened the way their callers open them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensMZFamiliesTest {
    /**
     * JUnit applies the rule around every test, and its signIn is called before any screen that
     * needs a user.
     */
    @Rule
    public final AppSession session = new AppSession();


    /**
     * As a field initializer it is built when the test instance is created, ahead of the rule's
     * setup, so each test gets a fresh caller that is already set up.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Unlike ScreensALSupport.open, this hands AppSession.open a null caller, while each starter
     * lambda names caller itself.
     */
    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(null, cls, starter);
    }

    /**
     * Commits queued while the activity was created run now, so findFragmentById sees the fragment
     * at once instead of after a later looper pass. The result is null when nothing sits in
     * fragmentContainer.
     */
    private static Fragment hosted(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Polls every 50 ms and idles the main looper on each pass, until done is true or 15 seconds
     * have gone. A timeout only shows in the caller's next assertion.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for the list (the first one with this id) to hold an item with the given name, and tells whether it does. */
    private static boolean listShows(Activity activity, Function<Object, String> name, String wanted) throws InterruptedException {
        // Only the first view with the pagerListview id is searched, so a screen with several such
        // lists is checked on that one alone.
        PagerListView<?> list = (PagerListView<?>) activity.findViewById(R.id.pagerListview);
        BooleanSupplier found = () -> {
            // Each call scans the real adapter afresh. Null items never match, and neither do
            // items whose name function returns null, because wanted.equals(null) is false.
            for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
                Object item = list.getRealAdapter().getItem(i);
                if (item != null && wanted.equals(name.apply(item))) {
                    return true;
                }
            }
            return false;
        };
        // The wait is followed by one more check, so the result is true as soon as the item
        // appears and false after the 15-second limit.
        waitFor(found);
        return found.getAsBoolean();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void myMusicScreensHostTheirLists() throws Exception {
        // These two screens are checked only for the fragment type they host in fragmentContainer.
        assertTrue(hosted(open(MyRecentMusicActivity.class, () -> MyRecentMusicActivity.launch(caller, 3))) instanceof MyRecentMusicFragment);
        assertTrue(hosted(open(MyPrivateCloudUploadActivity.class, () -> MyPrivateCloudUploadActivity.start(caller))) instanceof PrivateCloudUploadFragment);

        MissingFileActivity missing = open(MissingFileActivity.class, () -> MissingFileActivity.start(caller));
        // The wait is followed by the same check as an assertion, because waitFor alone cannot
        // fail.
        waitFor(() -> missing.findViewById(R.id.missingFileEmpty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, missing.findViewById(R.id.missingFileEmpty).getVisibility());

        // Started with 0 the screen hosts RecommendArtistFragment with its empty argument set;
        // started with 2 it hosts MyArtistFragment. Both sit in container rather than
        // fragmentContainer, so transactions are flushed by hand instead of through hosted.
        MyArtistActivity empty = open(MyArtistActivity.class, () -> MyArtistActivity.start(caller, 0, true));
        empty.getSupportFragmentManager().executePendingTransactions();
        Fragment recommend = empty.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(recommend instanceof RecommendArtistFragment);
        assertTrue(recommend.getArguments().getBoolean("empty"));
        MyArtistActivity collected = open(MyArtistActivity.class, () -> MyArtistActivity.start(caller, 2, true));
        collected.getSupportFragmentManager().executePendingTransactions();
        assertTrue(collected.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyArtistFragment);

        UploadMusicActivity upload = open(UploadMusicActivity.class, () -> UploadMusicActivity.start(caller));
        // The upload screen is only required to stay open after setup.
        assertFalse(upload.isFinishing());
    }

    @Test
    public void profileAndPeopleScreensShowTheirUser() throws Exception {
        session.signIn("13800000000", "123456");
        ProfileModifyActivity modify = open(ProfileModifyActivity.class, () -> ProfileModifyActivity.start(caller));
        // The profile form must be hosted in fragmentContainer and the title must be the
        // modify-profile string.
        assertTrue(hosted(modify) instanceof ProfileModifyFragment);
        assertEquals(modify.getString(R.string.modifyProfile), modify.getTitle().toString());

        ScanBarcodeActivity scan = open(ScanBarcodeActivity.class, () -> ScanBarcodeActivity.launch(caller));
        // The click has already started the barcode screen, which is why the starter given to open
        // below does nothing.
        scan.findViewById(R.id.myBarcode).performClick();
        MyBarcodeActivity barcode = open(MyBarcodeActivity.class, () -> { });
        assertEquals("测试用户", text(barcode, R.id.name));

        RelativePeopleActivity followers = open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 1, 2L));
        assertTrue(followers.getSupportFragmentManager().findFragmentById(R.id.relativePeopleFragment) instanceof RelativePeopleFragment);
        assertFalse(followers.isFinishing());

        Fragment experts = hosted(open(PlayListExpertListActivity.class, () -> PlayListExpertListActivity.start(caller)));
        // The expert list must pass type 7 in its hosted fragment's arguments.
        assertEquals(7, experts.getArguments().getInt("type"));
        assertFalse(experts.getActivity().isFinishing());

        StarUserActivity stars = open(StarUserActivity.class, () -> StarUserActivity.start(caller));
        assertTrue(stars.getViewPager().getAdapter().getCount() > 1);

        UserBillboardActivity talents = open(UserBillboardActivity.class, () -> UserBillboardActivity.start(caller, 6));
        assertEquals(talents.getString(R.string.musicTelentUserTopList), talents.getSupportActionBar().getTitle().toString());
        // The billboard rows are Profile items and are matched by nickname.
        assertTrue(listShows(talents, item -> ((Profile) item).getNickname(), "歌单达人"));

        UserTrackActivity tracks = open(UserTrackActivity.class, () -> UserTrackActivity.start(caller, 2L, UserTrackFragment.TYPE_NORMAL));
        @SuppressWarnings("unchecked")
        PagerListView<UserTrack> events = (PagerListView<UserTrack>) tracks.findViewById(R.id.pagerListview);
        // The first event is read only after the adapter fills from the server; an empty adapter
        // would fail at getItem.
        waitFor(() -> !events.getRealAdapter().isEmpty());
        assertEquals("分享单曲", ((UserTrack) events.getRealAdapter().getItem(0)).getMsg());

        SchoolChooseActivity school = Robolectric.buildActivity(SchoolChooseActivity.class).setup().get();
        // The screen starts itself with a location. The recorded intent carries the latitude,
        // compared within 0.001, and a second instance built from that intent must stay open.
        SchoolChooseActivity.startWithLocation(school, 30.2, 120.1);
        Intent located = shadowOf(school).getNextStartedActivity();
        assertEquals(30.2, located.getDoubleExtra("intent_extra_key_latitude", 0), 0.001);
        assertFalse(Robolectric.buildActivity(SchoolChooseActivity.class, located).setup().get().isFinishing());
    }

    @Test
    public void musicChannelsOpenOnTheirCallersPage() {
        NewMusicAndAlbumActivity newMusic = open(NewMusicAndAlbumActivity.class, () -> NewMusicAndAlbumActivity.start(caller, 2));
        // The type passed to the starter, 2, must be readable back from the screen, which pages
        // between two tabs.
        assertEquals(2, newMusic.getNewMusicType());
        assertEquals(2, newMusic.getViewPager().getAdapter().getCount());

        MVSelectedActivity mvs = open(MVSelectedActivity.class, () -> MVSelectedActivity.startWithTab(caller, true));
        // Started with true, the MV screen must open on tab index 2.
        assertEquals(2, mvs.getCurrentTab());

        // These two screens are only required to survive setup without finishing.
        UniqueResourceActivity unique = open(UniqueResourceActivity.class, () -> UniqueResourceActivity.start(caller));
        assertFalse(unique.isFinishing());

        OrderMainPagerRcmdItemActivity order = open(OrderMainPagerRcmdItemActivity.class, () -> OrderMainPagerRcmdItemActivity.start(caller));
        assertFalse(order.isFinishing());
    }

    @Test
    public void rewardScreensShowTheRewardTheyWereOpenedFor() throws Exception {
        session.signIn("13800000000", "123456");
        // The top-list screen must have its title and two pages as soon as it opens.
        RewardSongTopListActivity rewards = open(RewardSongTopListActivity.class, () -> RewardSongTopListActivity.start(caller, 1));
        assertEquals(rewards.getString(R.string.rewardSongTopList), rewards.getTitle().toString());
        assertEquals(2, rewards.getViewPager().getAdapter().getCount());

        MusicRewardInfo reward = new MusicRewardInfo(101L, 11L, 1);
        reward.setRewardSongName("晴天");
        // The reward info is put straight into an intent built here, because the screen is created
        // with Robolectric rather than through a starter.
        RewardedPeopleListActivity people = Robolectric.buildActivity(RewardedPeopleListActivity.class,
                new Intent(caller, RewardedPeopleListActivity.class).putExtra("extra_reward_info", reward)).setup().get();
        assertEquals(people.getString(R.string.rewardedPerson), people.getTitle().toString());

        RewardGiftInfo gift = new RewardGiftInfo();
        gift.setGiftId(5);
        gift.setArtistName("林一");
        gift.setItemName("晴天");
        ThanksForRewardActivity thanks = open(ThanksForRewardActivity.class,
                () -> ThanksForRewardActivity.startGiftWithAnimation(caller, 3, gift, false));
        // After the flush, the tag lookup finds the photo fragment. Its artist_name argument must
        // carry the gift's artist name unchanged.
        thanks.getSupportFragmentManager().executePendingTransactions();
        Fragment photo = thanks.getSupportFragmentManager().findFragmentByTag("GratitudeByPhotoFragment");
        assertTrue(photo instanceof GratitudeByPhotoFragment);
        assertEquals("林一", photo.getArguments().getSerializable("artist_name"));
    }

    @Test
    public void programScreensCarryTheRadioTheyWereOpenedFor() throws Exception {
        PublishProgramActivity publish = open(PublishProgramActivity.class,
                () -> PublishProgramActivity.launch(caller, 1L, Arrays.asList(101L), "午夜电台", 51L));
        assertEquals(publish.getString(R.string.publishProgram), publish.getTitle().toString());
        Fragment form = hosted(publish);
        assertTrue(form instanceof PublishProgramFragment);
        assertEquals(51L, form.getArguments().getLong("radioId"));

        Program program = new Program(61, "第一期", "", null);
        // Passing an existing program instead of ids switches the title from publish to edit.
        PublishProgramActivity edit = open(PublishProgramActivity.class, () -> PublishProgramActivity.start(caller, program));
        assertEquals(edit.getString(R.string.editProgram), edit.getTitle().toString());

        RadioCategoryListActivity category = open(RadioCategoryListActivity.class, () -> RadioCategoryListActivity.launch(caller, "情感", 1L));
        assertEquals("情感", category.getTitle().toString());
        assertEquals(2, category.getViewPager().getAdapter().getCount());
        // The category list is read by radio name; for any item that is not a Radio the name
        // function returns null, so that row never matches.
        assertTrue(listShows(category, item -> item instanceof Radio ? ((Radio) item).getName() : null, "午夜电台"));

        // This starter takes no context, only the program and a null second argument.
        ProgramUploadActivity uploading = open(ProgramUploadActivity.class, () -> ProgramUploadActivity.start(program, null));
        assertFalse(uploading.isFinishing());
    }

    @Test
    public void searchScreensSearchWhatTheCallerAsks() throws Exception {
        SearchActivity search = open(SearchActivity.class, () -> SearchActivity.startWithKeyword(caller, "晴天"));
        // The keyword passed to the starter must become the search text, and the MV starter must
        // select tab index 4.
        assertEquals("晴天", search.getSearchText());
        SearchActivity mv = open(SearchActivity.class, () -> SearchActivity.startMvTab(caller));
        assertEquals(4, mv.getCurrentTab());

        TrackActivitySearchActivity topics = open(TrackActivitySearchActivity.class, () -> TrackActivitySearchActivity.start(caller, true));
        @SuppressWarnings("unchecked")
        PagerListView<TrackActivity> recommended = (PagerListView<TrackActivity>) topics.findViewById(R.id.pagerListview);
        // The first recommended topic is read only once the adapter has items.
        waitFor(() -> !recommended.getRealAdapter().isEmpty());
        assertEquals("夏天的歌", ((TrackActivity) recommended.getRealAdapter().getItem(0)).getTitle());
    }

    @Test
    public void settingScreensSaveWhatIsPicked() throws Exception {
        SettingActivity settings = open(SettingActivity.class, () -> SettingActivity.start(caller));
        // The quality values come from the resource array, so the checks below compare the stored
        // ints with its entries at index 2 and 1 rather than with literals.
        int[] qualities = settings.getResources().getIntArray(R.array.playQualityValue);

        // Each quality screen is opened by clicking its row on the real settings screen, so the
        // starter handed to open is that click.
        MusicOnlineQualityActivity online = open(MusicOnlineQualityActivity.class, () -> settings.findViewById(R.id.pfPlayOnLineTone).performClick());
        ((View) online.findViewById(R.id.onlineHigh).getParent()).performClick();
        assertEquals(qualities[2], NeteaseMusicUtils.getPlayQuality());
        assertEquals(View.VISIBLE, online.findViewById(R.id.onlineHigh).getVisibility());
        assertEquals(View.INVISIBLE, online.findViewById(R.id.onlineAuto).getVisibility());

        MusicDownloadQualityActivity download = open(MusicDownloadQualityActivity.class, () -> settings.findViewById(R.id.pfDownloadTone).performClick());
        assertEquals(download.getString(R.string.settingDownloadQuality), download.getTitle().toString());
        ((View) download.findViewById(R.id.downloadNormal).getParent()).performClick();
        // Download quality is read from the named preferences file in private mode with a default
        // of 0.
        assertEquals(qualities[1], download.getSharedPreferences("com.netease.cloudmusic.preferences", 0).getInt("downloadQuality", 0));
        assertEquals(View.VISIBLE, download.findViewById(R.id.downloadNormal).getVisibility());

        NotifySettingActivity notify = open(NotifySettingActivity.class, () -> NotifySettingActivity.start(caller));
        CompoundButton liked = (CompoundButton) notify.findViewById(R.id.allowLikedNotify);
        // the server holds liked notices off: the switch follows it once the settings are fetched
        waitFor(() -> !liked.isChecked());
        // The assertion repeats the wait's condition because waitFor does not fail on its own.
        assertFalse(liked.isChecked());
        // Clicking the area, not the switch itself, must turn the switch back on at once.
        notify.findViewById(R.id.allowLikedArea).performClick();
        assertTrue(liked.isChecked());
    }

    /** Fresco's blur is a device library (libimagepipeline.so) that the JVM can't load: here the picture stays sharp. */
    @Implements(NativeBlurFilter.class)
    public static class ShadowNativeBlurFilter {
        /**
         * An empty static initializer lets the class load without its native library.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        /**
         * The bitmap is left untouched, so callers get the original pixels back.
         */
        @Implementation
        protected static void iterativeBoxBlur(Bitmap bitmap, int iterations, int blurRadius) {
        }
    }

    /**
     * The blur shadow applies to this test only, through its Config.
     */
    @Test
    @Config(shadows = ShadowNativeBlurFilter.class)
    public void driveModeScreensFollowTheirStarter() {
        // no car transmitter is paired here: the screen offers to connect one, or tunes when the web page opened it
        VehicleFMConnectStateActivity state = open(VehicleFMConnectStateActivity.class, () -> VehicleFMConnectStateActivity.start(caller));
        state.getSupportFragmentManager().executePendingTransactions();
        // Each state is identified by its fragment's tag after a flush. The plain starter must
        // show the disconnect fragment, and the web-view starter with true must show the frequency
        // fragment.
        assertNotNull(state.getSupportFragmentManager().findFragmentByTag("VehicleFMBlueToothDisconnectFragment"));
        VehicleFMConnectStateActivity tune = open(VehicleFMConnectStateActivity.class, () -> VehicleFMConnectStateActivity.startFromWebview(caller, true));
        tune.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(tune.getSupportFragmentManager().findFragmentByTag("VehicleSetFrequencyFragment"));
        assertFalse(open(VehicleFMSetStereoActivity.class, () -> VehicleFMSetStereoActivity.start(caller)).isFinishing());

        // the first drive-mode visit asks first
        PlayerVehicleActivity drive = open(PlayerVehicleActivity.class, () -> PlayerVehicleActivity.start(caller));
        // Advances the main looper's clock by 400 ms so work posted with a delay up to then runs,
        // including the first-visit dialog.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(drive.isFinishing());
    }

    /** A picture chosen for a post shows whole, as large as the add button's picture and in a row with it. */
    @Test
    public void aChosenPictureShowsBesideTheAddButton() throws Exception {
        session.signIn("13800000000", "123456");
        MusicInfo song = new MusicInfo(3000, "晴天", "林一", "第一张", 101L);
        ShareActivity page = open(ShareActivity.class, () -> ShareActivity.launch(caller, song, 4, "", false));
        // External storage is marked mounted before the picture button is clicked, so the click
        // finds storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page.findViewById(R.id.pictureBtn).performClick();
        // The picker started for a result is answered here: its recorded intent is returned with
        // RESULT_OK and a pictures list holding one gallery picture path.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pictures",
                new ArrayList<>(Arrays.asList(AppSession.galleryPicture().getPath()))));
        // The first HorizontalScrollView in the content holds one row. Child 0 is the chosen
        // picture's item and child 1 is the add button.
        ViewGroup row = (ViewGroup) AppSession.findView(page.findViewById(R.id.content), HorizontalScrollView.class).getChildAt(0);
        View chosen = row.getChildAt(0).findViewById(R.id.picture), add = row.getChildAt(1);
        AppSession.assertBeside(chosen, add);
        // Height must be the button's height less its top padding, and width its width less its
        // right padding. For example, a 100-pixel button with 10 px top padding gives a 90-pixel
        // picture.
        assertEquals(add.getHeight() - add.getPaddingTop(), chosen.getHeight());
        assertEquals(add.getWidth() - add.getPaddingRight(), chosen.getWidth());
    }

    @Test
    public void shareScreensShowTheResource() throws Exception {
        session.signIn("13800000000", "123456");
        MusicInfo song = new MusicInfo(3000, "晴天", "林一", "第一张", 101L);
        ShareActivity shareActivity = open(ShareActivity.class, () -> ShareActivity.launch(caller, song, 4, "好歌", false));
        Fragment share = hosted(shareActivity);
        assertTrue(share instanceof ShareFragment);
        // The status text given to the starter and the song's name must both appear on the share
        // screen.
        assertEquals("好歌", text(shareActivity, R.id.status));
        assertEquals("晴天", text(shareActivity, R.id.name));

        Share2FriendActivity toFriend = open(Share2FriendActivity.class, () -> Share2FriendActivity.launch(caller, song, 4, "", false));
        // Opening the share-to-friend screen must start AtSomebodyActivity straight away.
        assertEquals(AtSomebodyActivity.class.getName(), shadowOf(toFriend).getNextStartedActivity().getComponent().getClassName());

        Fragment lrc = hosted(open(ShareImageLrcActivity.class, () -> ShareImageLrcActivity.launch(caller, "第一句", "晴天", null, 101L)));
        assertTrue(lrc instanceof ShareImageLrcFragment);
        // The lyric line given to the starter must reach the hosted fragment as its lrc argument.
        assertEquals("第一句", lrc.getArguments().getString("lrc"));

        SharePanelActivity panel = open(SharePanelActivity.class,
                () -> SharePanelActivity.launch(caller, "分享", null, null, "http://127.0.0.1/s", "晴天", "林一", 4));
        assertFalse(panel.isFinishing());

        // The playlist and its creator are built by hand, so both share screens have a name to
        // show without a server call.
        PlayList playList = new PlayList();
        playList.setId(32);
        playList.setName("夏日歌单");
        Profile creator = new Profile();
        creator.setNickname("歌单达人");
        playList.setCreateUser(creator);
        TencentShareActivity wx = open(TencentShareActivity.class, () -> TencentShareActivity.launch(caller, 0, playList, false));
        assertEquals("夏日歌单", text(wx, R.id.name));
        YXShareActivity yx = open(YXShareActivity.class, () -> YXShareActivity.startShare(caller, 0, playList, null, false));
        assertEquals("夏日歌单", text(yx, R.id.name));
    }

    @Test
    public void webAndTrackScreensLoadWhatTheyWereOpenedFor() throws Exception {
        SubjectActivity subject = open(SubjectActivity.class, () -> SubjectActivity.start(caller, 1L, null));
        WebView page = (WebView) subject.findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The loaded URL doubles as the failure message, so a mismatch prints what was actually
        // loaded.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/m/subject/1?type=ac"));

        // reports are the signed-in user's
        assertEquals(200, ApiClient.getInstance().cellphoneLogin("13800000000", "123456"));
        ReportActivity report = open(ReportActivity.class, () -> ReportActivity.startReport(caller, 1, 71L, "4_101", null, 2L, 0));
        ((TextView) report.findViewById(R.id.reportReason)).setText(" 广告刷屏 ");
        assertEquals("136", text(report, R.id.remainCount));
        // The menu item with id 1 submits the report. The test waits for the screen to finish,
        // then asserts, because waitFor cannot fail.
        shadowOf(report).clickMenuItem(1);
        waitFor(report::isFinishing);
        assertTrue(report.isFinishing());

        TrackDetailActivity track = open(TrackDetailActivity.class, () -> TrackDetailActivity.startByIds(caller, 2L, 91L));
        assertFalse(track.isFinishing());

        RedirectActivity redirect = open(RedirectActivity.class, () -> RedirectActivity.launch(caller, AppConstants.URL_SCHEME + "://song/101"));
        // The redirect screen finishes during setup. The start it makes is recorded on the
        // application and is read only after the looper idles, and it must carry the same URI on
        // to LoadingActivity.
        assertTrue(redirect.isFinishing());
        ShadowLooper.idleMainLooper();
        Intent loading = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(AppConstants.URL_SCHEME + "://song/101", loading.getDataString());
    }

    @Test
    public void paymentCallbacksPassOnTheResult() throws Exception {
        // Set up with an empty intent, the WeChat entry screen must finish at once.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());

        // WeChat is installed, and starts the pay callback with its answer: the user cancelled order-7
        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // The extras use the SDK's response keys for command type, error code and transaction. The
        // screen must turn them into one broadcast and then finish.
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()
                .putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", -2)
                .putExtra("_wxapi_baseresp_transaction", "order-7")).setup().get();
        assertTrue(pay.isFinishing());
        // The first broadcast is the pay result. The order id passes through unchanged, while the
        // error code -2 is reported as pay_result -6.
        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.netease.cloudmusic.action.PAY_FINISHED", result.getAction());
        assertEquals("order-7", result.getStringExtra("order_id"));
        assertEquals(-6, result.getIntExtra("pay_result", 0));

        // Alipay is not on this machine: its stand-in answers 4000 (unpaid)
        PayActivity alipay = open(PayActivity.class, () -> PayActivity.start(caller, 0, "out_trade_no=\"8\"&total_fee=\"1\""));
        waitFor(alipay::isFinishing);
        assertTrue(alipay.isFinishing());
        // Index 1, because broadcasts build up across the test and the WeChat result is still at
        // index 0.
        Intent unpaid = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals("8", unpaid.getStringExtra("order_id"));
        assertEquals(-7, unpaid.getIntExtra("pay_result", 0));
    }
}
