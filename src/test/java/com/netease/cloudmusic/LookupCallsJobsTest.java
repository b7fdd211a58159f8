package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.ProfileModifyActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.SharePanelActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.fragment.PlayListFragment;
import com.netease.cloudmusic.fragment.ProfileModifyFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.MainPagerRcmdGridEntry;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.module.push.PushManager2;
import com.netease.cloudmusic.service.upgrade.TotalUpgradeManager;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.RequestTask;
import com.netease.cloudmusic.task.ResourceCountTask;
import com.netease.cloudmusic.ui.PagerListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The jobs whose server calls a canned info record or a generic misc answer used to stand in for, run as the app
 * runs them against the stand-in server: My Music's artists row, the profile's school, the author label in comments,
 * a program's counters, a song's copyright notice, a high-quality playlist, the push token, the upgrade's share
 * picture and "not interested" on recommendations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LookupCallsJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private Activity caller() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** My Music's "my artists" row knows how many artists there are to recommend: those the user has not collected. */
    @Test
    @SuppressWarnings("unchecked")
    public void myArtistsRowCountsTheArtistsToRecommend() throws Exception {
        session.signIn("13800000000", "123456");
        ApiClient.getInstance().subscribeArtists(new HashSet<>(Arrays.asList(11L)));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SELECT_PAGE_INDEX", 1)).setup();
        MainActivity main = screen.get();
        AtomicReference<MyMusicEntry> artists = new AtomicReference<>();
        AppSession.waitFor(() -> {
            MyMusicFragment myMusic = AppSession.find(main.getSupportFragmentManager(), MyMusicFragment.class);
            PagerListView<MyMusicEntry> list = myMusic == null || myMusic.getView() == null ? null
                    : (PagerListView<MyMusicEntry>) myMusic.getView().findViewById(R.id.myMusicList);
            for (int i = 0; list != null && i < list.getRealAdapter().getCount(); i++) {
                Object entry = list.getRealAdapter().getItem(i);
                if (entry instanceof MyMusicEntry && ((MyMusicEntry) entry).getType() == 8) {
                    artists.set((MyMusicEntry) entry);
                }
            }
            return artists.get() != null && artists.get().getProgress() != 0;
        });
        // 周二 and 森田 are left to recommend
        assertEquals(2, artists.get().getProgress());
        assertEquals(1, artists.get().getMusicCount());
        // leaving the main screen ends My Music, whose list other screens read while it lives
        screen.pause().stop().destroy();
    }

    /** The school the user chose is the user's own on the server; the profile fetches it after a new sign-in. */
    @Test
    public void theChosenSchoolComesBackToTheProfile() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = caller();
        ProfileModifyActivity modify = AppSession.open(caller, ProfileModifyActivity.class, () -> ProfileModifyActivity.start(caller));
        ProfileModifyFragment fragment = AppSession.find(modify.getSupportFragmentManager(), ProfileModifyFragment.class);
        // what the school chooser hands back: 钱塘学院, found near where the user is
        fragment.onActivityResult(10018, Activity.RESULT_OK, new Intent().putExtra("choosedSchool", "钱塘学院").putExtra("choosedSchoolId", 2L)
                .putExtra("locationLatitude", 30.30).putExtra("locationLongtitude", 120.35));
        // the session's profile takes the school once the server has saved it
        AppSession.waitFor(() -> "钱塘学院".equals(SessionManager.getInstance().getProfile().getSchoolName()));
        modify.finish();

        // a new sign-in brings the profile without its school, which the user's own profile page fetches
        NeteaseMusicUtils.logout(RuntimeEnvironment.getApplication());
        session.signIn("13800000000", "123456");
        assertTrue(SessionManager.getInstance().getProfile().getSchoolName() == null
                || SessionManager.getInstance().getProfile().getSchoolName().isEmpty());
        AppSession.open(caller, ProfileActivity.class, () -> ProfileActivity.start(caller, SessionManager.getInstance().getProfile()));
        AppSession.waitFor(() -> "钱塘学院".equals(SessionManager.getInstance().getProfile().getSchoolName()));
        assertEquals(2L, SessionManager.getInstance().getProfile().getSchoolId());
    }

    /** In a song's comments, the comment of the musician who sings it carries the author label; a listener's does not. */
    @Test
    public void theSingersCommentCarriesTheAuthorLabel() throws Exception {
        // the musician 林一 (user 3, the artist of 晴天) comments on the song
        session.signIn("13300000003", "111111");
        ApiClient.getInstance().getCommentsMapByKey("4_101", 101L, 0, "谢谢收听", null);
        NeteaseMusicUtils.logout(RuntimeEnvironment.getApplication());

        Activity caller = caller();
        ResourceCommentActivity screen = AppSession.open(caller, ResourceCommentActivity.class,
                // as the player's comment button opens them: no thread id, the song's id and type
                () -> ResourceCommentActivity.start(caller, "", -1L, 101L, 4));
        String author = screen.getString(R.string.authorAndCommentTime, "");
        PagerListView<?> list = (PagerListView<?>) screen.findViewById(R.id.list);
        AppSession.waitFor(() -> timeOf(list, "林一") != null && timeOf(list, "歌单达人") != null);
        assertTrue(timeOf(list, "林一").startsWith(author));
        assertFalse(timeOf(list, "歌单达人").startsWith(author));
        // the comment stands in view under the song's header and the input bar
        AppSession.waitFor(() -> inView(list, "林一"));
    }

    /** Whether a row of the list on screen shows that nickname, with a height and inside the window. */
    private static boolean inView(PagerListView<?> list, String nickname) {
        Rect shown = new Rect();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.commentNickname);
            if (name != null && nickname.contentEquals(name.getText()) && name.isShown()
                    && name.getGlobalVisibleRect(shown) && shown.height() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The time line of the comment row whose nickname is the given one, as the list's adapter makes the rows; null while no such row is listed. */
    private static String timeOf(PagerListView<?> list, String nickname) {
        for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
            View row = list.getRealAdapter().getView(i, null, list);
            TextView name = row == null ? null : (TextView) row.findViewById(R.id.commentNickname);
            TextView time = row == null ? null : (TextView) row.findViewById(R.id.commentTime);
            if (name != null && time != null && nickname.equals(name.getText().toString())) {
                return time.getText().toString();
            }
        }
        return null;
    }

    /** A program's counters come from the server: its comments, likes, listeners and its radio's subscribers. */
    @Test
    public void aProgramsCountersComeFromTheServer() throws Exception {
        session.signIn("13800000000", "123456");
        ApiClient.getInstance().getCommentsMapByKey("1_61", 61L, 0, "好节目", null);
        Program program = ApiClient.getInstance().getProgram(61L);
        ResourceCountTask task = new ResourceCountTask(RuntimeEnvironment.getApplication(), 61L);
        task.setProgram(program);
        task.doExecute();
        AppSession.waitFor(() -> program.getCommentCount() == 1);
        assertEquals(2, program.getRadioSubCount());
        assertEquals(12, program.getListenerCount());
        assertFalse(program.isLiked());
    }

    /** A song taken off for its copyright shows the server's notice instead of playing. */
    @Test
    public void aSongOffForItsCopyrightShowsTheNotice() throws Exception {
        Activity caller = caller();
        MusicInfo song = ApiClient.getInstance().getMusicInfo(107L);
        song.setSp(ApiClient.getInstance().fetchSongPrivileges(new ArrayList<>(Arrays.asList(song))).get(107L));
        // trigger 4: to play it
        assertTrue(PlaybackDialogs.tryPlayMusic(song, caller, 4));
        AppSession.waitFor(() -> "因版权方要求，该歌曲暂时下架".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A song kept from the user's area whose notice comes back blank shows the area's dialog instead. */
    @Test
    public void aBlankNoticeShowsTheAreasDialog() throws Exception {
        Activity caller = caller();
        MusicInfo song = ApiClient.getInstance().getMusicInfo(101L);
        song.setSp(ApiClient.getInstance().fetchSongPrivileges(new ArrayList<>(Arrays.asList(song))).get(101L));
        // its privilege says it is kept from this area and that the server has a notice, which is blank
        song.getSp().setOfflinestatus(-100);
        song.getSp().setPlayMaxLevel(0);
        song.getSp().setToast(true);
        assertTrue(PlaybackDialogs.tryPlayMusic(song, caller, 4));
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(caller.getString(R.string.resourceOffShelfAreaChinaToast),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    /** A download check that keeps no list of the allowed songs lets a playable song through. */
    @Test
    public void aDownloadCheckWithoutAListLetsAPlayableSongThrough() throws Exception {
        Activity caller = caller();
        MusicInfo song = ApiClient.getInstance().getMusicInfo(101L);
        song.setSp(ApiClient.getInstance().fetchSongPrivileges(new ArrayList<>(Arrays.asList(song))).get(101L));
        assertFalse(PlaybackDialogs.tryDownloadMusics(caller, new ArrayList<>(Arrays.asList(song)), null, Boolean.FALSE, true));
    }

    /** Changing one's own high-quality playlist is refused, and the server takes the playlist's high-quality mark off. */
    @Test
    public void aHighQualityPlaylistIsLockedAndLosesItsMark() throws Exception {
        session.signIn("13900000000", "654321");
        Activity caller = caller();
        assertTrue(ApiClient.getInstance().getPlaylistDetail(32L).isMyHighQualityPlaylist());
        assertTrue(PlayListFragment.checkHighQualityLocked(caller, true, 32L));
        assertEquals(caller.getString(R.string.highQualityPlaylistCanNotModify), ShadowToast.getTextOfLatestToast());
        AppSession.waitFor(() -> !ApiClient.getInstance().getPlaylistDetail(32L).isHighQuality());
    }

    /** The push token is bound to the signed-in user: the session key of that user (the one unbinding sends) unbinds it, once. */
    @Test
    public void thePushTokenIsBoundToTheSignedInUser() throws Exception {
        session.signIn("13800000000", "123456");
        PushManager2 push = PushManager2.getInstance();
        push.setAccount("push-token-1");
        push.setUserId(SessionManager.getInstance().getUserId());
        String sessionKey = NeteaseMusicUtils.getSessionKey();
        AtomicBoolean unbound = new AtomicBoolean();
        // the binding is asked for off the main thread: once the server has it, this user's key unbinds it
        AppSession.waitFor(() -> {
            if (!unbound.get()) {
                unbound.set(unbinds("push-token-1", sessionKey));
            }
            return unbound.get();
        });
        assertFalse(unbinds("push-token-1", sessionKey));
    }

    /** Whether the server unbinds the token for the session key, as PushManager2.unbindAccount asks it. */
    private static boolean unbinds(String token, String sessionKey) {
        try {
            ApiClient.getInstance().updatePushToken(false, token, "xiaomi", sessionKey);
            return true;
        } catch (ApiException e) {
            return false;
        }
    }

    /** Sharing an upgrade's result shares the server's picture for its count and improvement. */
    @Test
    public void anUpgradesResultSharesItsPicture() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = caller();
        ScanMusicActivity scan = AppSession.open(caller, ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        // the upgrade service's end: 3 songs upgraded, the new files three times the old size
        LocalBroadcastManager.getInstance(scan).sendBroadcast(new Intent("UPGRADE_BROADCAST_TASK_ACTION")
                .putExtra("UPGRADE_BROADCAST_COMMAND_TYPE", TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_COMPLETE)
                .putExtra("UPGRADE_TOTAL_RAW_BYTE_SIZE", 1000L).putExtra("UPGRADE_TOTAL_NEW_BYTE_SIZE", 3000L)
                .putExtra("UPGRADE_TOTAL_SUCCESS_AMOUNT", 3).putExtra("UPGRADE_TOTAL_AMOUNT", 3));
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> Shadows.shadowOf(scan).peekNextStartedActivity() != null);
        Intent share = Shadows.shadowOf(scan).getNextStartedActivity();
        assertEquals(SharePanelActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra("img_url"), share.getStringExtra("img_url").endsWith("/img/upgrade_3_300.png"));
    }

    /** An upgrade's end that gives no file sizes shows its result with no improvement. */
    @Test
    public void anUpgradeWithoutItsSizesShowsItsResult() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = caller();
        ScanMusicActivity scan = AppSession.open(caller, ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        LocalBroadcastManager.getInstance(scan).sendBroadcast(new Intent("UPGRADE_BROADCAST_TASK_ACTION")
                .putExtra("UPGRADE_BROADCAST_COMMAND_TYPE", TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_COMPLETE)
                .putExtra("UPGRADE_TOTAL_SUCCESS_AMOUNT", 1).putExtra("UPGRADE_TOTAL_AMOUNT", 1));
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView range = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.upgradePromotoRange);
        assertEquals("100%", range.getText().toString());
    }

    /** "not interested" takes a daily song out of the recommendations, and puts another MV in a disliked MV's place. */
    @Test
    @SuppressWarnings("unchecked")
    public void notInterestedBringsOtherRecommendations() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = caller();
        AtomicReference<Object> songs = new AtomicReference<>();
        new RequestTask(caller, songs::set, 4, 101L, "alg-daily").doExecute();
        AppSession.waitFor(() -> songs.get() != null);
        List<Long> ids = new ArrayList<>();
        for (MusicInfo song : (List<MusicInfo>) songs.get()) {
            ids.add(song.getId());
        }
        assertFalse(ids.contains(101L));
        assertTrue(ids.contains(102L));

        AtomicReference<Object> entry = new AtomicReference<>();
        new RequestTask(caller, entry::set, 6, 41L, "alg-mv", new ArrayList<>(Arrays.asList(41L, 43L)), null).doExecute();
        AppSession.waitFor(() -> entry.get() != null);
        assertTrue(entry.get() instanceof MainPagerRcmdGridEntry);
        assertEquals(42L, ((MainPagerRcmdGridEntry) entry.get()).getId());
        assertEquals(5, ((MainPagerRcmdGridEntry) entry.get()).getType());
        assertNotNull(((MainPagerRcmdGridEntry) entry.get()).getPicUrl());
    }
}
