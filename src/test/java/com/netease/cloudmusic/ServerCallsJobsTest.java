package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.AboutActivity;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.BindPassActivity;
import com.netease.cloudmusic.activity.BindSettingActivity;
import com.netease.cloudmusic.activity.DailyRcmdMusicActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.PlayerSportRadioActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.activity.ThanksForRewardActivity;
import com.netease.cloudmusic.activity.ThemeDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.coolpad.wxapi.WXEntryActivity;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.UpgradeException;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.fragment.SearchResultFragment2;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.RewardGiftInfo;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.module.transfer.upload.nos.NosUploader;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.upgrade.LocalMusicUpgradeTask;
import com.netease.cloudmusic.service.upgrade.UpgradeListener2;
import com.netease.cloudmusic.task.AddToPlaylistTask;
import com.netease.cloudmusic.task.GuestLoginTask;
import com.netease.cloudmusic.task.RewardGiftTask;
import com.netease.cloudmusic.theme.core.ThemeConstants;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The jobs whose server calls went to a generic action or got an answer that their request didn't decide, run as the
 * app runs them against the stand-in server: share and like points, a program's bitrates, matching a local file, the
 * personal FM and daily songs, unbinding, a star topic's reminder, the identify upload, a reward gift, a song upgrade,
 * a theme bought with points, a guest's playlists and the search's correction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ServerCallsJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    /** The day's first share to WeChat earns points, shown as a toast; the day's first like earns them too. */
    @Test
    public void sharesAndLikesEarnPointsOnTheUsersBalance() throws Exception {
        session.signIn("13800000000", "123456");
        // WeChat hands the app its share answer
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("_wxapi_command_type", 2)
                .putExtra("_wxapi_baseresp_errcode", 0).putExtra("_wxapi_baseresp_transaction", "0#sep#4#sep#101#sep#null#sep#x");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        AppSession.waitFor(() -> "积分+2".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // liking a song from the player: the first like of the day earns a point, the next none
        List<Integer> points = new ArrayList<>();
        for (long id : new long[]{103, 104}) {
            MusicInfo song = ApiClient.getInstance().getMusicDetail(id);
            new AddToPlaylistTask(RuntimeEnvironment.getApplication(), false, (success, code, point) -> points.add(point)).doExecute(song);
            final int done = points.size() + 1;
            AppSession.waitFor(() -> points.size() == done);
        }
        assertEquals(1, (int) points.get(0));
        assertEquals(0, (int) points.get(1));
        // the balance the profile shows: 2 + 1
        assertEquals(3, ApiClient.getInstance().getProfile(1).getUserPoint().getBalance());
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static boolean toastIs(String text) {
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** The latest dialog, once it is a list dialog with rows. */
    private static ListView listDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getListView() != null
                && ((MaterialDialog) dialog).getListView().getAdapter() != null ? ((MaterialDialog) dialog).getListView() : null;
    }

    /** A local file that the local scan saved with these tags. */
    private static LocalMusicInfo localFile(String title, String artist) throws Exception {
        LocalMusicInfo file = new LocalMusicInfo();
        File path = File.createTempFile("local", ".wav");
        Files.write(path.toPath(), new byte[]{'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E'});
        file.setFilePath(path.getAbsolutePath());
        file.setMusicName(title);
        file.setDuration(60000);
        Artist singer = new Artist();
        singer.setName(artist);
        file.getArtists().add(singer);
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(file, false, false) != 0);
        return file;
    }

    /** A program is offered at the bit rates its sound is kept at; the one chosen is queued. */
    @Test
    public void aProgramOffersTheBitratesOfItsSound() throws Exception {
        session.signIn("13800000000", "123456");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadHelper.downloadProgram(screen, ApiClient.getInstance().getProgram(61), () -> { });
        AppSession.waitFor(() -> listDialog() != null);
        ListView qualities = listDialog();
        assertEquals(1, qualities.getAdapter().getCount());
        Shadows.shadowOf(qualities).performItemClick(0);
        AppSession.waitFor(() -> toastIs(text(R.string.enqueueFinished)));
    }

    /** A collected playlist of My Music is downloaded from its row: its songs are offered at a bit rate. */
    @Test
    public void aMyMusicPlaylistRowDownloadsItsSongs() throws Exception {
        session.signIn("13800000000", "123456");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadHelper.downloadMyMusicEntry(screen, new MyMusicEntry(ApiClient.getInstance().getPlaylist(32), false, 4));
        AppSession.waitFor(() -> listDialog() != null);
        Shadows.shadowOf(listDialog()).performItemClick(0);
        AppSession.waitFor(() -> toastIs(text(R.string.enqueueFinished)));
    }

    /** A local file playing unmatched (its match undone by the user) is matched by its tags: 海边 becomes the server's 海边 by 周二. */
    @Test
    public void aLocalFileIsMatchedByItsTags() throws Exception {
        LocalMusicInfo file = localFile("海边", "<unknown>");
        file.setIsRestoredByUser(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivity.playMusicListAt(screen, new ArrayList<MusicInfo>(Collections.singletonList(file)), 0, 2, new PlayExtraInfo(-1, "local", 12));
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() == file.getId());
        // the player's 获取词图 asks the play service to match the file
        ((NeteaseMusicApplication) RuntimeEnvironment.getApplication()).sendMessageToService(17, (int) file.getId(), 0, file.getFilePath());
        AppSession.waitFor(() -> "周二".equals(PlayService.getPlayingMusic().getSingerName()));
        assertEquals("海边", PlayService.getPlayingMusic().getMusicName());
        LocalMusicManager.getInstance().deleteMusicIds(Collections.singletonList(file.getId()), false);
    }

    /** The daily songs are those the user may play and has not put in the trash. */
    @Test
    public void dailySongsLeaveOutUnplayableAndTrashedOnes() throws Exception {
        session.signIn("13800000000", "123456");
        // the personal FM's "not this one"
        ApiClient.getInstance().trashSportFmSong(102, 0, "", 0, 0);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DailyRcmdMusicActivity daily = AppSession.open(caller, DailyRcmdMusicActivity.class, () -> DailyRcmdMusicActivity.startWithTargetMusic(caller, 103L));
        AppSession.waitFor(() -> daily.getDailyRcmdMusicFragment().getAdapter().getCount() > 0);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < daily.getDailyRcmdMusicFragment().getAdapter().getCount(); i++) {
            ids.add(((MusicInfo) daily.getDailyRcmdMusicFragment().getAdapter().getItem(i)).getId());
        }
        assertEquals(Arrays.asList(101L, 103L, 104L, 108L), ids);
    }

    /** The mail account unbinds once; binding it again takes the mail account's own password. */
    @Test
    public void aMailAccountUnbindsAndBindsWithItsPassword() throws Exception {
        session.signIn("13800000000", "123456");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> unbound = new ArrayList<>();
        new BindSettingActivity.UnbindTask(screen, 0, () -> unbound.add(true)).doExecute(new Void[0]);
        AppSession.waitFor(() -> toastIs(text(R.string.unbindSuccess)));
        assertEquals(1, unbound.size());
        // the app keeps it unbound, so its row offers no second unbind
        assertNull(AccountBindingHelper.getBinding(0));

        BindPassActivity bind = Robolectric.buildActivity(BindPassActivity.class).setup().get();
        ((TextView) bind.findViewById(R.id.email)).setText("test@example.com");
        ((TextView) bind.findViewById(R.id.password)).setText("654321");
        bind.onOptionsItemSelected(new RoboMenuItem(0));
        AppSession.waitFor(() -> toastIs(text(R.string.userNameOrPasswordError)));
        ((TextView) bind.findViewById(R.id.password)).setText("123456");
        bind.onOptionsItemSelected(new RoboMenuItem(0));
        AppSession.waitFor(bind::isFinishing);
        assertTrue(toastIs(text(R.string.bindSuccess)));
    }

    /** The star topic's page for the signed-in user, once its reminder button shows. */
    private static TextView starTopicReminder() throws Exception {
        Bundle extras = new Bundle();
        extras.putSerializable(ActivityTrackActivity.TRACK_ACTIVITY_KEY, new TrackActivity(96L));
        extras.putSerializable(ActivityTrackActivity.TRACK_ACTIVITY_CREATE_KEY, false);
        ActivityTrackActivity page = Robolectric.buildActivity(ActivityTrackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityTrackActivity.class).putExtras(extras)).setup().get();
        AppSession.waitFor(() -> page.findViewById(R.id.activityTrackDetailStarHintBtn) != null
                && ((TextView) page.findViewById(R.id.activityTrackDetailStarHintBtn)).getText().length() > 0);
        return (TextView) page.findViewById(R.id.activityTrackDetailStarHintBtn);
    }

    /** A star topic's reminder is each user's own. */
    @Test
    public void aStarTopicsReminderIsEachUsersOwn() throws Exception {
        session.signIn("13800000000", "123456");
        TextView reminder = starTopicReminder();
        assertEquals(text(R.string.activitySettingHint), reminder.getText().toString());
        reminder.performClick();
        AppSession.waitFor(() -> toastIs(text(R.string.activityWillSendPriMsg)));
        assertEquals(text(R.string.activitySettedlHint), reminder.getText().toString());
        assertEquals(text(R.string.activitySettedlHint), starTopicReminder().getText().toString());

        NeteaseMusicUtils.logout(RuntimeEnvironment.getApplication());
        session.signIn("13900000000", "654321");
        assertEquals(text(R.string.activitySettingHint), starTopicReminder().getText().toString());
    }

    /** A recording that identification matched is kept with its songs; one that never reached the store is refused. */
    @Test
    public void anIdentifiedRecordingIsKeptWithItsSongs() throws Exception {
        session.signIn("13800000000", "123456");
        System.setProperty("cloudmusic.nos.lbs", "http://" + System.getProperty("cloudmusic.api.host") + "/nos/lbs");
        try {
            File recording = File.createTempFile("record", ".mp3");
            Files.write(recording.toPath(), new byte[4096]);
            long fileId = NosUploader.upload(recording, "audio", "audio/mpeg", false);
            assertTrue(fileId > 0);
            assertTrue(ApiClient.getInstance().uploadRecognizeAudio(fileId, Collections.singletonList(103L)));
            assertFalse(ApiClient.getInstance().uploadRecognizeAudio(fileId + 1000, Collections.singletonList(103L)));
        } finally {
            System.clearProperty("cloudmusic.nos.lbs");
        }
    }

    /** The artist's gift opens for the user who rewarded the song; for a song the user did not reward it fails. */
    @Test
    public void aRewardGiftOpensForTheUserWhoRewarded() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AboutActivity screen = AppSession.open(caller, AboutActivity.class, () -> AboutActivity.start(caller));
        new RewardGiftTask(screen).doExecute("103", "1", "");
        AppSession.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        Intent gift = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ThanksForRewardActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals(1, gift.getIntExtra("gratitude_type", 0));
        assertEquals("谢谢你的打赏，夏天见", ((RewardGiftInfo) gift.getSerializableExtra("thank_resource")).getThanksWord());

        AboutActivity other = AppSession.open(caller, AboutActivity.class, () -> AboutActivity.start(caller));
        new RewardGiftTask(other).doExecute("101", "1", "");
        AppSession.waitFor(() -> toastIs(text(R.string.rewardGiftLoadFail)));
        assertNull(Shadows.shadowOf(other).peekNextStartedActivity());
    }

    /** The artist's letter, shown over a themed wrapper of its screen, closes that screen when it is closed. */
    @Test
    public void theLetterOverAThemedScreenClosesTheScreen() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RewardGiftInfo gift = new RewardGiftInfo();
        gift.setThanksWord("谢谢你的打赏，夏天见");
        PlaybackDialogs.showRewardLetterDialog(new android.view.ContextThemeWrapper(screen, R.style.AppTheme), gift);
        Dialog letter = ShadowDialog.getLatestDialog();
        assertTrue(letter.isShowing());
        letter.findViewById(R.id.close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    /** A file of 晴天 upgrades to its 320k copy; 海边 is kept at 128k only, so there is nothing to upgrade to. */
    @Test
    public void anUpgradeGetsThe320kCopyOrNone() throws Exception {
        session.signIn("13800000000", "123456");
        List<Object> outcomes = new ArrayList<>();
        for (long songId : new long[]{101, 103}) {
            LocalMusicInfo file = localFile(songId == 101 ? "晴天" : "海边", "<unknown>");
            file.setRealMatchId(songId);
            LocalMusicUpgradeTask.create(RuntimeEnvironment.getApplication(), file, new UpgradeListener2() {
                public void onProgress(LocalMusicUpgradeTask task) { }
                public void onError(LocalMusicUpgradeTask task, Throwable error) {
                    outcomes.add(error);
                }
                public void onDownloadStart(LocalMusicUpgradeTask task) { }
                public void onPrepare(LocalMusicUpgradeTask task) { }
                public void onComplete(LocalMusicUpgradeTask task) {
                    outcomes.add(task);
                }
            }).start(new Void[0]);
            int done = outcomes.size() + 1;
            AppSession.waitFor(() -> outcomes.size() == done);
            LocalMusicManager.getInstance().deleteMusicIds(Collections.singletonList(file.getId()), false);
        }
        LocalMusicUpgradeTask upgraded = (LocalMusicUpgradeTask) outcomes.get(0);
        assertEquals(320000, upgraded.getSongUrlInfo().getBr());
        assertEquals(upgraded.getSongUrlInfo().getSize(), upgraded.getTargetFile().length());
        assertTrue(String.valueOf(outcomes.get(1)), outcomes.get(1) instanceof UpgradeException);
    }

    /** A theme bought with points is the user's, the balance paying for it; a user with too few is told so. */
    @Test
    public void aThemeBoughtWithPointsIsTheUsers() throws Exception {
        session.signIn("13900000000", "654321");
        ThemeInfo stars = null;
        for (ThemeInfo theme : ApiClient.getInstance().getThemes()) {
            stars = theme.getId() == 8 ? theme : stars;
        }
        ThemeDetailActivity screen = Robolectric.buildActivity(ThemeDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ThemeDetailActivity.class).putExtra("theme_info", stars)).setup().get();
        screen.findViewById(R.id.button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // paid, the theme is downloaded and applied
        AppSession.waitFor(() -> ThemeConstants.getCurrentThemeId() == 8);
        assertEquals(20, ApiClient.getInstance().getProfile(2).getUserPoint().getBalance());
        for (ThemeInfo theme : ApiClient.getInstance().getThemes()) {
            assertEquals(theme.getId() == 8, theme.isPaid());
        }
        // the official theme again, and theme 8 not on this device, for the tests that follow in this JVM
        new ThemeDetailActivity.ThemeApplyTask(screen).start(0);
        AppSession.waitFor(() -> ThemeConstants.getCurrentThemeId() == 0);
        assertTrue(new File(new File(ThemeConstants.THEME_DIR, "8"), "theme_info").delete());
    }

    /**
     * A guest's My Music lists the guest's liked-songs playlist and the artists to recommend; the guest's third new
     * playlist (a name it already has makes none) is its fourth, and "log in now" opens the login screen.
     */
    @Test
    public void aGuestIsAskedToLogInAtItsFourthPlaylist() throws Exception {
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // the loading screen's "use it now" goes on as a guest, to the My Music tab
        List<Boolean> guest = new ArrayList<>();
        new GuestLoginTask(app, guest::add).doExecute();
        AppSession.waitFor(() -> !guest.isEmpty());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("SELECT_PAGE_INDEX", 1)).setup();
        MainActivity main = screen.get();
        PagerListView<?> rows = AppSession.find(main.getSupportFragmentManager(), MyMusicFragment.class).getView().findViewById(R.id.myMusicList);
        AppSession.waitFor(() -> AddToPlayListActivity.getPlayListTotal() == 1 && ((MyMusicEntry) rows.getRealAdapter().getItem(3)).getProgress() > 0);
        // the ⋮ of the created playlists' section, and its menu's new playlist
        for (String name : new String[]{"访客一", "访客二", "访客一", "访客三"}) {
            int before = AddToPlayListActivity.getPlayListTotal();
            ShadowToast.reset();
            View more = rows.findViewById(R.id.myMusicSectionOverflowBtn);
            AppSession.assertOnScreen(more);
            more.performClick();
            ShadowLooper.idleMainLooper();
            ((View) AppSession.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    text(R.string.menu_my_music_created_playlist_new)).getParent()).performClick();
            MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
            input.getInputEditText().setText(name);
            input.getActionButton(DialogAction.POSITIVE).performClick();
            AppSession.waitFor(() -> AddToPlayListActivity.getPlayListTotal() > before || toastIs(text(R.string.playlistCountOverRestriction)));
        }
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && main.getString(R.string.anonimousCreatePlayListOverCountTitle, 4)
                .equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        Shadows.shadowOf(main).clearNextStartedActivities();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // leaving the main screen ends My Music, whose list other screens read while it lives
        screen.pause().stop().destroy();
    }

    /**
     * A guest likes the playing song and opens the daily songs: the server answers both for the guest, who stays a
     * guest (no 登录已过期 and a sign-out, which a "login needed" answer brings).
     */
    @Test
    public void aGuestLikesASongAndOpensTheDailySongsAndStaysAGuest() throws Exception {
        startAsGuest();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        MusicInfo song = ApiClient.getInstance().getMusicInfo(102);
        song.setSp(ApiClient.getInstance().getSongPrivileges(102).get(102));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivity player = AppSession.open(caller, PlayerActivity.class,
                () -> PlayerActivity.playMusicNow(caller, song, 2, new PlayExtraInfo(31L, "list", 1), false, false));
        AppSession.waitFor(() -> "雨后".equals(String.valueOf(player.getToolbar().getTitle())));
        ShadowToast.reset();
        player.findViewById(R.id.likeBtn).performClick();
        AppSession.waitFor(() -> MusicInfo.isStarred(102) || ShadowToast.getLatestToast() != null);
        DailyRcmdMusicActivity daily = AppSession.open(caller, DailyRcmdMusicActivity.class, () -> DailyRcmdMusicActivity.launch(caller));
        AppSession.waitFor(() -> daily.getDailyRcmdMusicFragment().getAdapter().getCount() > 0 || ShadowToast.getLatestToast() != null);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0L, com.netease.cloudmusic.session.SessionManager.getInstance().getProfile().getUserId());
        assertTrue(MusicInfo.isStarred(102));
    }

    /** The loading screen's "use it now": the app goes on as a guest. */
    private static void startAsGuest() throws Exception {
        List<Boolean> guest = new ArrayList<>();
        new GuestLoginTask(RuntimeEnvironment.getApplication(), guest::add).doExecute();
        AppSession.waitFor(() -> !guest.isEmpty());
    }

    /** A guest likes the song that the sport FM plays: the like is kept for the guest. */
    @Test
    public void aGuestLikesTheSportFmSong() throws Exception {
        startAsGuest();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        AppPreferences.markSportRadioPageEntered();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerSportRadioActivity sport = AppSession.open(caller, PlayerSportRadioActivity.class, () -> PlayerSportRadioActivity.launch(caller));
        // the notification's next button starts the songs
        session.service(PlayService.class).onStartCommand(new Intent(caller, PlayService.class).setAction("com.netease.cloudmusic.PLAYNEXT"), 0, 2);
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() > 0);
        long playing = PlayService.getPlayingMusic().getId();
        // the page shows the song it likes
        TextView name = sport.findViewById(R.id.musicName);
        AppSession.waitFor(() -> name.getText().toString().equals(PlayService.getPlayingMusic().getMusicName()));
        sport.findViewById(R.id.likeBtn).performClick();
        AppSession.waitFor(() -> MusicInfo.isStarred(playing));
    }

    /** The search page's result tab of playlists, after searching the keyword there. */
    private static SearchResultFragment2 searchPlaylists(SearchActivity search, String keyword) throws Exception {
        search.searchWithTab(keyword, search.tabFourth);
        SearchResultFragment2 tab = (SearchResultFragment2) search.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.searchActivityViewPager + ":" + search.tabFourth);
        @SuppressWarnings("unchecked")
        PagerListView<Object> list = (PagerListView<Object>) tab.getView().findViewById(R.id.pagerListview);
        AppSession.waitFor(() -> list.getEmptyToast() != null && list.getEmptyToast().getVisibility() == View.VISIBLE
                && list.getEmptyToast().getTextView().getText().toString().contains(keyword));
        return tab;
    }

    /** A slip in a name is corrected (夏日哥单 → 夏日歌单); a word that only shares a character is not. */
    @Test
    public void theSearchCorrectsOnlyASlip() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SearchActivity search = AppSession.open(caller, SearchActivity.class, () -> SearchActivity.start(caller));
        View tab = searchPlaylists(search, "夏日哥单").getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.queryCorrectContainer).getVisibility());
        assertEquals("已为您纠正为：夏日歌单", ((TextView) tab.findViewById(R.id.queryCorrectText)).getText().toString());
        assertEquals(View.GONE, searchPlaylists(search, "夏季").getView().findViewById(R.id.queryCorrectContainer).getVisibility());
    }
}
