package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.MyPrivateCloudActivity;
import com.netease.cloudmusic.activity.NotifySettingActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.activity.SettingActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.PrivateCloudSongsFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs whose server calls a generic info or list answer used to stand in for, run as the app runs them against
 * the stand-in server: each user's notify settings, the hot search words, the new-features subject, the cloud
 * drive's songs and the player's comment count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GenericCallsJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Runnable starter) {
        starter.run();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The notify settings screen, opened as the settings screen opens it; it waits until the server's settings show. */
    private ActivityController<NotifySettingActivity> openNotifySettings(boolean likedOnServer) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<NotifySettingActivity> screen = open(NotifySettingActivity.class, () -> NotifySettingActivity.start(caller));
        CompoundButton liked = (CompoundButton) screen.get().findViewById(R.id.allowLikedNotify);
        // the screen's fetch shows its loading dialog until the server's settings are in
        Dialog loading = ShadowDialog.getLatestDialog();
        AppSession.waitFor(() -> (loading == null || !loading.isShowing()) && liked.isChecked() == likedOnServer);
        return screen;
    }

    /** The notify settings are each user's own: what one user turns on stays off for another. */
    @Test
    public void notifySettingsAreEachUsersOwn() throws Exception {
        session.signIn("13800000000", "123456");
        ActivityController<NotifySettingActivity> screen = openNotifySettings(false);
        screen.get().findViewById(R.id.allowLikedArea).performClick();
        assertTrue(((CompoundButton) screen.get().findViewById(R.id.allowLikedNotify)).isChecked());
        // leaving the screen saves the change
        screen.pause().stop().destroy();
        AppSession.waitFor(() -> ApiClient.getInstance().getNotifySettings() && AppPreferences.getPreferences().getBoolean("allowLikedNotify", false));

        NeteaseMusicUtils.logout(RuntimeEnvironment.getApplication());
        session.signIn("13900000000", "654321");
        ActivityController<NotifySettingActivity> other = openNotifySettings(false);
        other.pause().stop().destroy();

        NeteaseMusicUtils.logout(RuntimeEnvironment.getApplication());
        session.signIn("13800000000", "123456");
        openNotifySettings(true).pause().stop().destroy();
    }

    /** The hot words are what is played most; a tap searches the word on the tab of its kind. */
    @Test
    public void hotWordsSearchOnTheirKindsTab() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SearchActivity search = open(SearchActivity.class, () -> SearchActivity.start(caller)).get();
        AppSession.waitFor(() -> search.findViewById(R.id.hotKeywordsContainer) != null
                && ((ViewGroup) search.findViewById(R.id.hotKeywordsContainer)).getChildCount() > 0);
        ViewGroup words = (ViewGroup) search.findViewById(R.id.hotKeywordsContainer);
        View first = words.getChildAt(0);
        // the most played of all: the summer playlist (100 plays), then the song 晴天 (55 listens)
        assertEquals("夏日歌单", ((TextView) first).getText().toString());
        assertEquals("晴天", ((TextView) words.getChildAt(1)).getText().toString());
        assertFalse(search.getCurrentTab() == search.tabFourth);
        first.performClick();
        assertEquals("夏日歌单", search.getSearchText());
        assertEquals(search.tabFourth, search.getCurrentTab());
    }

    /**
     * "new features" opens the latest subject that tells the app's new features; once the subject has loaded, its
     * page shows the subject's title and its menu offers to report it (its writer is another user).
     */
    @Test
    public void newFeaturesOpenTheLatestFeaturesSubject() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SettingActivity settings = open(SettingActivity.class, () -> SettingActivity.start(caller)).get();
        assertEquals("新功能", ((TextView) settings.findViewById(R.id.pfNewAttr)).getText().toString());
        settings.findViewById(R.id.pfNewAttr).performClick();
        AppSession.waitFor(() -> Shadows.shadowOf(settings).peekNextStartedActivity() != null);
        Intent subject = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), subject.getComponent().getClassName());
        // subject 2 told the features of an earlier version
        assertEquals(3L, subject.getLongExtra("id", 0));
        SubjectActivity page = Robolectric.buildActivity(SubjectActivity.class, subject).setup().get();
        AppSession.waitFor(() -> "新功能：听歌识曲".equals(String.valueOf(page.getTitle())));
        assertTrue(page.getToolbar().getMenu().findItem(100) != null);
    }

    /** The cloud drive lists the user's own songs; deleting them takes them out of the user's cloud. */
    @Test
    public void cloudSongsAreTheUsersOwnAndGoWhenDeleted() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MyPrivateCloudActivity cloud = open(MyPrivateCloudActivity.class, () -> MyPrivateCloudActivity.launch(caller)).get();
        @SuppressWarnings("unchecked")
        PagerListView<MusicInfo> songs = (PagerListView<MusicInfo>) cloud.getPrivateCloudFragment().getView().findViewById(R.id.classification_tags_list);
        AppSession.waitFor(() -> songs.getRealAdapter().getCount() == 3);
        assertEquals("雨后", songs.getRealAdapter().getItem(0).getMusicName());
        // the play-all line counts them
        TextView count = (TextView) cloud.getPrivateCloudFragment().getView().findViewById(R.id.musicsCount);
        assertEquals(cloud.getString(R.string.playListInfoPlayNum, 3), count.getText().toString());
        assertTrue(count.isShown() && count.getHeight() > 0 && count.getGlobalVisibleRect(new Rect()));

        // batch management: select all, delete, confirm
        cloud.startEditMode();
        cloud.getSupportFragmentManager().executePendingTransactions();
        Fragment edit = null;
        for (Fragment fragment : cloud.getSupportFragmentManager().getFragments()) {
            edit = fragment instanceof PrivateCloudSongsFragment ? fragment : edit;
        }
        ListView editList = (ListView) edit.getView().findViewById(R.id.dragSortPlayListList);
        AppSession.waitFor(() -> editList.getAdapter() != null && editList.getAdapter().getCount() >= 3);
        Shadows.shadowOf(cloud).clickMenuItem(R.id.menu_select_all);
        assertEquals(cloud.getString(R.string.selectedCount, 3), cloud.getTitle().toString());
        edit.getView().findViewById(R.id.delPlaylistTextBtn).performClick();
        MaterialDialog confirm = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            confirm = dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : confirm;
        }
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> songs.getRealAdapter().getCount() == 0);
        assertEquals(cloud.getString(R.string.delSuc), ShadowToast.getTextOfLatestToast());
        assertTrue(ApiClient.getInstance().getPrivateCloudMusic(100, 0, null).isEmpty());
    }

    /** The song player shows how many comments the song has. */
    @Test
    public void songPlayerShowsTheSongsCommentCount() throws Exception {
        MusicInfo song = ApiClient.getInstance().getMusicInfo(101);
        song.setSp(ApiClient.getInstance().getSongPrivileges(101).get(101L));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivity player = open(PlayerActivity.class, () -> PlayerActivityBase.playMusicNow(caller, song, 2,
                new PlayExtraInfo(32L, "list", 1), false, false)).get();
        TextView count = (TextView) player.findViewById(R.id.commentCount);
        // the song's thread holds one comment
        AppSession.waitFor(() -> "1".equals(count.getText().toString()));
        // the player's cover reaches under its transparent toolbar, from the window's top, not below it on a bare band
        View content = player.findViewById(R.id.contentContainer);
        AppSession.waitFor(() -> content.isShown() && content.getTop() == 0 && content.getBottom() == player.getWindow().getDecorView().getHeight());
    }

    /** The profile editor saves the new nickname; one that another user has is refused. */
    @Test
    public void profileEditSavesTheNicknameAndRefusesATakenOne() throws Exception {
        session.signIn("13800000000", "123456");
        com.netease.cloudmusic.activity.ProfileModifyActivity screen = Robolectric.buildActivity(
                com.netease.cloudmusic.activity.ProfileModifyActivity.class).setup().get();
        com.netease.cloudmusic.fragment.ProfileModifyFragment editor = (com.netease.cloudmusic.fragment.ProfileModifyFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // the nickname editor hands back a name that user 2 has; the signature's save sends it
        editor.updateNickname("歌单达人");
        editor.updateSignature("夜里听歌");
        AppSession.waitFor(() -> screen.getString(R.string.nicknameDuplicated).equals(ShadowToast.getTextOfLatestToast()));
        editor.updateNickname("夜猫子");
        editor.updateSignature("夜里听歌");
        AppSession.waitFor(() -> "夜猫子".equals(com.netease.cloudmusic.session.SessionManager.getInstance().getProfile().getNickname()));
        assertEquals("夜猫子", ApiClient.getInstance().getProfile(1L).getNickname());
        assertEquals("夜里听歌", ApiClient.getInstance().getProfile(1L).getSignature());
    }
}
