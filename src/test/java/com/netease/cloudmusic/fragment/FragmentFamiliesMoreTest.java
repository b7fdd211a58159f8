package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.AlarmMusicCategoryActivity;
import com.netease.cloudmusic.activity.LiveActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.MessageActivity;
import com.netease.cloudmusic.activity.UniqueResourceActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.MainPagerRcmdEntryGroup;
import com.netease.cloudmusic.meta.Message;
import com.netease.cloudmusic.meta.NewForwardData;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.MainPagerRcmdGridEntry;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.xjy.android.nova.widget.NovaRecyclerView;

/**
 * More fragment families in their host activities, each showing what it loads (from the stand-in API server unless
 * said): the Discover recommendations, the message tabs (comments received, mentions, notices), the alarm bells (the
 * server's rings, and the phone's songs), a live show, the friends page when home opens on it.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentFamiliesMoreTest {
    @Rule
    public final AppSession session = new AppSession();


    private static void waitFor(Callable<Boolean> loaded) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!loaded.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static Intent intent(Class<? extends Activity> host) {
        return new Intent(RuntimeEnvironment.getApplication(), host);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        return AppSession.find(manager, type);
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        return AppSession.findView(view, type);
    }

    /**
     * The rows of a message tab once the tab is selected and has loaded.
     */
    private static <T> List<T> tab(MessageActivity activity, int index) throws Exception {
        activity.getViewPager().setCurrentItem(index);
        ShadowLooper.idleMainLooper();
        @SuppressWarnings("unchecked")
        final PagerListFragment<T> page = (PagerListFragment<T>) activity.getTabFragment(index);
        waitFor(() -> !page.getDataList().isEmpty());
        return page.getDataList();
    }

    @Test
    public void discoverPageShowsTheRecommendationsBySection() throws Exception {
        // the home screen asked for its Discover page, as its callers ask
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                intent(MainActivity.class).putExtra("SELECT_PAGE_INDEX", 0)).setup();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        MainPagerRcmdFragment rcmd = find(controller.get().getSupportFragmentManager(), MainPagerRcmdFragment.class);
        @SuppressWarnings("unchecked")
        final PagerListView<MainPagerRcmdEntryGroup> list = findView(rcmd.getView(), PagerListView.class);
        final List<String> rows = new ArrayList<String>();
        waitFor(() -> {
            rows.clear();
            for (int i = 0; list.getRealAdapter() != null && i < list.getRealAdapter().getCount(); i++) {
                MainPagerRcmdEntryGroup group = (MainPagerRcmdEntryGroup) list.getRealAdapter().getItem(i);
                StringBuilder row = new StringBuilder(group.getViewType() + ":" + group.getTitleType().name());
                for (MainPagerRcmdGridEntry entry : group.getMainPagerRcmdEntryList()) {
                    // an MV's tile counts the MV's plays
                    row.append(entry == null ? ",-" : "," + entry.getName() + (group.getViewType() == 3 ? "×" + entry.getPlayCount() : ""));
                }
                rows.add(row.toString());
            }
            return !rows.isEmpty();
        });
        // each section the server holds, in the default order, under its title row
        assertEquals("[5:TYPE_RCMD_PLAYLIST, 0:TYPE_RCMD_PLAYLIST,夏日歌单,我喜欢的音乐,-, 5:TYPE_RCMD_UNIQUE, 1:TYPE_RCMD_UNIQUE,独家：夏日歌单,独家：晴天 MV,"
                + "独家：午夜电台, 5:TYPE_RCMD_NEW_MUSIC, 2:TYPE_RCMD_NEW_MUSIC,夏天,第一张,-, 5:TYPE_RCMD_SELECTED_MV, 3:TYPE_RCMD_SELECTED_MV,晴天 MV×7,-, "
                + "5:TYPE_RCMD_RADIO, 4:TYPE_RCMD_RADIO,第一期,第二期,-]", rows.toString());
    }

    @Test
    public void discoversExclusiveSectionOpensAReleaseAndTheirList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class).putExtra("SELECT_PAGE_INDEX", 0)).setup().get();
        final PagerListView<?> list = findView(find(main.getSupportFragmentManager(), MainPagerRcmdFragment.class).getView(), PagerListView.class);
        waitFor(() -> list.getRealAdapter() != null && !list.getRealAdapter().isEmpty());
        // the list scrolled down to the 独家放送 title, and the tiles below it
        View title = null;
        for (int position = 0; title == null && position < list.getCount(); position++) {
            list.setSelection(position);
            ShadowLooper.idleMainLooper();
            TextView text = (TextView) list.getChildAt(0).findViewById(R.id.mainPagerRcmdTitle);
            title = text != null && main.getString(R.string.mainPagerRcmdUnique).equals(text.getText().toString()) ? list.getChildAt(0) : null;
        }
        assertTrue("no 独家放送 section", title != null);
        title.findViewById(R.id.mainPagerRcmdMore).performClick();
        assertEquals(UniqueResourceActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        View tile = list.getChildAt(1).findViewById(R.id.mainPagerGridRight);
        assertEquals("独家：晴天 MV", ((TextView) tile.findViewById(R.id.mainPagerGridTextViewPrimary)).getText().toString());
        tile.findViewById(R.id.mainPagerGridImg).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MVActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(41L, open.getLongExtra("mvId", 0));
    }

    @Test
    public void messageTabsListWhatTheUserReceived() throws Exception {
        session.signIn("13800000000", "123456");
        // as MessageActivity.launch(context) opens it
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
                intent(MessageActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)).setup().get();
        ShadowLooper.idleMainLooper();

        List<Comment> comments = tab(activity, 1);
        // the comment on the user's playlist, not the one on a song
        assertEquals(1, comments.size());
        assertEquals("歌单不错", comments.get(0).getContent());
        assertEquals("歌单达人", comments.get(0).getUser().getNickname());
        // all that came are new
        assertTrue(comments.get(0).isNew());

        List<NewForwardData> mentions = tab(activity, 2);
        assertEquals(1, mentions.size());
        assertEquals("@测试用户 一起听", mentions.get(0).getEventOrCommentEvent().getMsg());
        assertTrue(mentions.get(0).isNew());

        List<Message> notices = tab(activity, 3);
        assertEquals(1, notices.size());
        assertEquals(10, notices.get(0).getType());
        assertEquals("我喜欢的音乐", notices.get(0).getPlayList().getName());
        assertEquals("歌单达人", notices.get(0).getFrom().getNickname());
    }

    @Test
    public void alarmBellPickerListsTheServersRingsAndTheLocalSongs() throws Exception {
        // a song the local scan saved
        LocalMusicInfo song = new LocalMusicInfo();
        song.setFilePath(File.createTempFile("bell", ".mp3").getAbsolutePath());
        song.setMusicName("本地的歌");
        song.setDuration(3000);
        song.getAlbum().setName("本地专辑");
        Artist artist = new Artist();
        artist.setName("本地歌手");
        song.getArtists().add(artist);
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(song, false, false) != 0);
        // as AlarmMusicCategoryActivity.launch(activity) opens it from the alarm clock
        AlarmMusicCategoryActivity activity = Robolectric.buildActivity(AlarmMusicCategoryActivity.class,
                intent(AlarmMusicCategoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)).setup().get();
        ShadowLooper.idleMainLooper();
        AlarmMusicFragment rings = find(activity.getSupportFragmentManager(), AlarmMusicFragment.class);
        NovaRecyclerView view = (NovaRecyclerView) rings.getView().findViewById(R.id.rcmdList);
        @SuppressWarnings("unchecked")
        final NovaRecyclerView.NovaAdapter<AlarmInfo, ?> adapter = (NovaRecyclerView.NovaAdapter<AlarmInfo, ?>) view.getAdapter();
        waitFor(() -> adapter.getItems().size() > 1);
        List<AlarmInfo> rows = adapter.getItems();
        assertEquals(2, rows.size());
        assertEquals(AlarmInfo.OFFICIAL_ID, rows.get(0).getId());
        assertEquals("清晨", rows.get(1).getTitle());
        assertEquals(16044, rows.get(1).getFileSize());
        assertTrue(rows.get(1).getAudioUrl().endsWith("/song/1.wav"));

        // the second tab: the phone's songs as bells
        activity.getViewPager().setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        AlarmBellMusicFragment bells = find(activity.getSupportFragmentManager(), AlarmBellMusicFragment.class);
        @SuppressWarnings("unchecked")
        final PagerListView<LocalMusicInfo> list = (PagerListView<LocalMusicInfo>) bells.getView().findViewById(R.id.classification_tags_list);
        // the song saved above, among any that earlier tests left in the app's local music (its database outlives a test)
        waitFor(() -> {
            for (int i = 0; list.getRealAdapter() != null && i < list.getRealAdapter().getCount(); i++) {
                if ("本地的歌".equals(((LocalMusicInfo) list.getRealAdapter().getItem(i)).getMusicName())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void liveShowOpensWithWhatTheServerHolds() throws Exception {
        // as LiveActivity.start(context, id) opens it; its pages are laid out in the frame after the show is bound, as
        // on a device, before the first poll's answer comes back (frames without delay only while it opens)
        Duration frameDelay = ShadowChoreographer.getFrameDelay();
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class,
                intent(LiveActivity.class).putExtra("id", 131L).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)).setup();
        LiveActivity activity = screen.get();
        ShadowChoreographer.setFrameDelay(frameDelay);
        final TextView title = (TextView) activity.findViewById(R.id.videoTitle);
        waitFor(() -> "夏夜现场".equals(title.getText().toString()));
        assertEquals("夏夜现场", title.getText().toString());
        // voting is on: discuss, ranking, introduction
        assertEquals(3, activity.getViewPager().getAdapter().getCount());
        // the show's poll runs until the page is left (an answer on its way is dropped by the finishing page): it
        // ends with the test, not under the tests after it
        activity.finish();
        screen.pause().stop().destroy();
    }

    @Test
    public void homeOpenedOnTheFriendsPageLoadsTheTimeline() throws Exception {
        session.signIn("13800000000", "123456");
        AppPreferences.getPreferences().edit().putBoolean("contactPermit", true).commit();
        // as MainActivity's callers ask for the friends page
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                intent(MainActivity.class).putExtra("SELECT_PAGE_INDEX", 2)).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // the shown window gets the focus
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFriendsPage());
        FriendTrackFragment timeline = find(activity.getSupportFragmentManager(), FriendTrackFragment.class);
        @SuppressWarnings("unchecked")
        final PagerListView<UserTrack> list = (PagerListView<UserTrack>) timeline.getView().findViewById(R.id.refreshListview);
        final List<UserTrack> tracks = new ArrayList<UserTrack>();
        waitFor(() -> {
            tracks.clear();
            for (int i = 0; list.getRealAdapter() != null && i < list.getRealAdapter().getCount(); i++) {
                if (list.getRealAdapter().getItem(i) != null) {
                    tracks.add((UserTrack) list.getRealAdapter().getItem(i));
                }
            }
            return !tracks.isEmpty();
        });
        // the posts of the user followed (歌单达人), among which the page sets the service's recommended entries of others
        tracks.removeIf(track -> track.getUserId() != 2L);
        assertEquals(1, tracks.size());
        assertEquals("分享单曲", tracks.get(0).getMsg());
    }
}
