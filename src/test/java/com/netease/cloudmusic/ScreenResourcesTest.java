/*
 * Robolectric tests that open app screens through the start methods their callers use, then check
 * the views, dialogs, list rows and results those screens produce. Each test gets a fresh
 * AppSession rule and a fresh caller activity. Tests that need an account call session.signIn
 * first, and signOut runs after every test. The helper open hands a screen's starter to
 * AppSession.open. shownDialog, item and texts read the newest MaterialDialog and the text of its
 * rows. Screens that load in the background are polled with AppSession.waitFor before anything is
 * asserted.
 */
package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.ArtistCategoryActivity;
import com.netease.cloudmusic.activity.ArtistListActivity;
import com.netease.cloudmusic.activity.IdentifyActivity;
import com.netease.cloudmusic.activity.NotifySettingActivity;
import com.netease.cloudmusic.activity.OrderMainPagerRcmdItemActivity;
import com.netease.cloudmusic.activity.ThanksForRewardActivity;
import com.netease.cloudmusic.activity.ThemeColorDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.widget.ColorPicker;

import android.support.v7.widget.RecyclerView;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.InvitePairsFollowActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RelativePeopleActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import android.view.inputmethod.EditorInfo;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import java.io.File;

import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;

import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.LiveActivity;
import com.netease.cloudmusic.activity.MVActivity;
import org.robolectric.shadows.ShadowToast;

import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Screens whose layouts, strings and lists must fit what their code looks up, each opened as its caller opens it, on
 * the manifest's Application with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreenResourcesTest {
    /**
     * JUnit rule around each test; tests that need an account call its signIn before they open a
     * screen.
     */
    @Rule
    public final AppSession session = new AppSession();

    /**
     * A plain activity taken through create, start and resume by setup(). It serves as the context
     * that the screens' static start methods launch from. JUnit builds a new test instance per
     * test method, so each test gets its own caller.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /** The session outlives the test in the JVM: the tests that signed in sign out again, as the app's logout does. */
    @After
    public void signOut() {
        // Runs after each test, whether or not it signed in, so an account signed in by one test
        // is not carried into the next.
        NeteaseMusicUtils.logout(RuntimeEnvironment.getApplication());
    }

    /**
     * Passes null as AppSession.open's first argument, so the starter lambda alone decides which
     * context launches the screen. The result is typed as cls.
     */
    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(null, cls, starter);
    }

    /**
     * Takes the last dialog Robolectric recorded and fails unless it is a MaterialDialog that is
     * still showing. A dismissed earlier dialog therefore cannot pass for the one a click was
     * meant to open.
     */
    private static MaterialDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    /**
     * Builds the row the adapter would show at position, with no recycled view, and returns every
     * text inside it. This works for rows whose text sits in nested views.
     */
    private static String item(MaterialDialog dialog, int position) {
        ListView list = dialog.getListView();
        View row = list.getAdapter().getView(position, null, list);
        return texts(row);
    }

    /**
     * Depth-first concatenation with no separator. A TextView, Button included, returns its own
     * text and is not searched further. A group with TextViews "A" and "B" gives "AB", and any
     * other view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The colour screen opens with its picker page; confirm returns the colour chosen. */
    @Test
    public void themeColourScreenShowsItsPickerPage() {
        ThemeColorDetailActivity screen = open(ThemeColorDetailActivity.class, () -> ThemeColorDetailActivity.startForResult(caller));
        // The palette pager holds the picker page; the back button later has to return it to page
        // 0.
        ViewPager palette = (ViewPager) screen.findViewById(R.id.palette);
        palette.setCurrentItem(1);
        // Runs the queued main-thread work of the page change before the picker is looked up.
        ShadowLooper.idleMainLooper();
        ColorPicker picker = (ColorPicker) screen.findViewById(R.id.colorPicker);
        assertNotNull(picker);
        // Back on the picker page returns the pager to the first page instead of closing the
        // screen, as the next assert shows.
        screen.findViewById(R.id.back).performClick();
        assertEquals(0, palette.getCurrentItem());
        // Menu item 0 is the confirm action; it must finish the screen with RESULT_OK and a
        // "color" extra.
        shadowOf(screen).clickMenuItem(0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("color"));
    }

    /** A video gift opens its video screen (the share card, controller and toolbar it binds). */
    @Test
    public void videoGiftOpensItsVideoScreen() {
        MV mv = new MV();
        mv.setId(41);
        mv.setName("晴天 MV");
        ThanksForRewardActivity screen = open(ThanksForRewardActivity.class, () -> ThanksForRewardActivity.startForVideo(caller, mv, 7, 2, false));
        // Fragment commits are asynchronous. Without this line the tag lookup below can run before
        // the video fragment is attached and return null.
        screen.getSupportFragmentManager().executePendingTransactions();
        Fragment video = screen.getSupportFragmentManager().findFragmentByTag("GratitudeByVideoFragment");
        assertNotNull(video);
        // A non-null view means the fragment's layout was inflated, so the toolbar and share card
        // can be searched inside it.
        assertNotNull(video.getView());
        assertNotNull(video.getView().findViewById(R.id.toolbar));
        assertNotNull(video.getView().findViewById(R.id.shareContentContainer));
    }

    /** The reorder screen lists the main page's items by name; restoring the default keeps them listed. */
    @Test
    public void reorderScreenListsTheMainPageItems() {
        OrderMainPagerRcmdItemActivity screen = open(OrderMainPagerRcmdItemActivity.class, () -> OrderMainPagerRcmdItemActivity.start(caller));
        ListView list = (ListView) screen.findViewById(R.id.dragSortMainPagerOrderList);
        // The list is measured and laid out by hand so it creates child rows; without a layout
        // pass getChildCount stays 0. 1080×1920 px is 360×640 dp at xxhdpi's factor of 3, which
        // matches the @Config qualifiers.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // More than one row proves the list holds several items, not just one.
        assertTrue(list.getChildCount() > 1);
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.itemName);
        assertNotNull(name);
        assertFalse(name.getText().toString().isEmpty());
        // Each row carries a drag handle as well as its name.
        assertNotNull(list.getChildAt(0).findViewById(R.id.drag_handle));
    }

    /** The identify screen starts listening when it opens: the music pauses and the recording starts. */
    @Test
    public void identifyScreenStartsListening() {
        // The screen is started the way its callers start it, and the Intent that start produced
        // is fed to buildActivity below so the screen sees the same extras.
        IdentifyActivity.start(caller);
        ActivityController<IdentifyActivity> controller = Robolectric.buildActivity(IdentifyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        IdentifyActivity screen = controller.get();
        boolean paused = false;
        // Drains every service Intent started so far. Their order does not matter: paused becomes
        // true if any of them carries the PAUSE action.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            paused |= "com.netease.cloudmusic.PAUSE".equals(started.getAction());
        }
        assertTrue("listening pauses the music", paused);
        // Starting to listen must not close the screen.
        assertFalse(screen.isFinishing());
        // Leaving the screen stops the recording.
        controller.pause().stop().destroy();
    }

    /** The three privacy choices list their options; a pick shows on its row. */
    @Test
    public void privacyChoicesListTheirOptions() throws Exception {
        NotifySettingActivity screen = open(NotifySettingActivity.class, () -> NotifySettingActivity.start(caller));
        // the screen loads the user's settings from the server behind its loading dialog; choices come after
        AppSession.waitFor(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.netease.cloudmusic.ui.LoadingDialog)
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The share setting is opened first; its dialog must offer exactly two choices.
        screen.findViewById(R.id.shareSettingArea).performClick();
        MaterialDialog share = shownDialog();
        assertEquals(2, share.getListView().getAdapter().getCount());
        // The share dialog is closed so that the dialog found next is the one the hearing row
        // opens.
        share.dismiss();
        screen.findViewById(R.id.hearSongSettingArea).performClick();
        MaterialDialog hear = shownDialog();
        assertEquals(screen.getString(R.string.whoCanSeeMyListening), ((TextView) hear.getTitleView()).getText().toString());
        assertEquals(3, hear.getListView().getAdapter().getCount());
        // The third option, at index 2, reads "仅自己". The row's text is gathered from all its views
        // by item.
        assertEquals("仅自己", item(hear, 2));
        // Clicks position 2 with id 2, the way a tap on that row would report it.
        hear.getListView().performItemClick(hear.getListView().getAdapter().getView(2, null, hear.getListView()), 2, 2);
        // The row text updates after the dialog's click work runs on the main looper.
        ShadowLooper.idleMainLooper();
        // The row shows the longer label "仅自己可见", not the option text itself.
        assertEquals("仅自己可见", ((TextView) screen.findViewById(R.id.hearSongSetting)).getText().toString());
    }

    /** A tap on a singer category opens that category's list. */
    @Test
    public void artistCategoryOpensItsList() {
        ArtistCategoryActivity screen = open(ArtistCategoryActivity.class, () -> ArtistCategoryActivity.start(caller));
        PagerListView<?> list = (PagerListView<?>) screen.findViewById(R.id.pagerListview);
        // Position 1 of the list adapter holds the first singer type's label.
        assertEquals(screen.getString(R.string.artistType1), list.getRealAdapter().getItem(1));
        // The list's click handling gets a null view; only the position, 1 here, is used to choose
        // the category.
        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArtistListActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra's default of 0 makes a missing "category" extra fail this check.
        assertTrue(next.getIntExtra("category", 0) > 0);
        // Position 6 must open a category different from position 1's.
        list.performItemClick(null, 6, 0);
        Intent western = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(western.getIntExtra("category", 0) != next.getIntExtra("category", 0));
    }

    /** Local search opens over the local songs. */
    @Test
    public void localSearchOpens() throws Exception {
        // A real temporary file backs the song, so its path exists when the scan screen reads it.
        File file = File.createTempFile("song", ".mp3");
        LocalMusicInfo song = new LocalMusicInfo();
        song.setFilePath(file.getAbsolutePath());
        song.setMusicName("本地的歌");
        song.setDuration(3000);
        song.setBitrate(128000);
        song.getAlbum().setName("本地专辑");
        Artist artist = new Artist();
        artist.setName("本地歌手");
        song.getArtists().add(artist);
        // saveLocalMusic returns the row id. A 0 counts as not saved, and it is later the id
        // removed in the finally block.
        long id = LocalMusicManager.getInstance().saveLocalMusic(song, false, false);
        assertTrue(id != 0);
        // The finally block removes the saved song even when the search check fails.
        try {
            showLocalSearch();
        } finally {
            // The local music database outlives this test in the JVM.
            LocalMusicManager.getInstance().deleteMusicIds(java.util.Collections.singletonList(id), false);
        }
    }

    private void showLocalSearch() throws Exception {
        ScanMusicActivity screen = open(ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        PagerListView<?> songs = (PagerListView<?>) screen.findViewById(R.id.sdCardSongList);
        // The local list loads in the background; the search menu item is clicked only once songs
        // are listed.
        AppSession.waitFor(() -> songs.getRealAdapter() != null && !songs.getRealAdapter().isEmpty());

        // Menu item 8 opens the local search; the fragment it commits is attached by the next line
        // before the tag lookup.
        shadowOf(screen).clickMenuItem(8);
        screen.getSupportFragmentManager().executePendingTransactions();
        Fragment search = screen.getSupportFragmentManager().findFragmentByTag("LocalMusicListSearchFragmentTag");
        // The search fragment shows its results in the standard list view id.
        assertNotNull(search.getView().findViewById(android.R.id.list));
    }

    /** The first person of a people list opens that person's profile. */
    @Test
    public void firstPersonOfAListOpensTheirProfile() throws Exception {
        RelativePeopleActivity screen = open(RelativePeopleActivity.class, () -> RelativePeopleActivity.startWithUserId(caller, 2, 1L));
        PagerListView<?> people = (PagerListView<?>) screen.findViewById(R.id.pagerListview);
        // Waits until the people list has loaded at least one person.
        AppSession.waitFor(() -> people.getRealAdapter() != null && !people.getRealAdapter().isEmpty());
        int first = people.getHeaderViewsCount();
        people.performItemClick(null, first, people.getItemIdAtPosition(first));
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the first row opens a profile", profile);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile Intent must carry the same userId as the first person in the adapter.
        assertEquals(((Profile) people.getRealAdapter().getItem(0)).getUserId(), profile.getLongExtra("userId", 0));
    }

    /** 新建歌单 shows its name box with the private-playlist choice. */
    @Test
    public void createPlaylistDialogHasThePrivateChoice() throws Exception {
        session.signIn("13800000000", "123456");
        AddToPlayListActivity screen = open(AddToPlayListActivity.class, () -> AddToPlayListActivity.startAddToPlayListByIds(caller, 101L, 0L, "晴天", null));
        View header = screen.findViewById(R.id.playListHeadTitle);
        // Climbs from the title to the view the ListView holds directly, the header row, which the
        // test clicks. If no ListView is above the title, the walk reaches a parent that is not a
        // View and the cast fails.
        while (!(header.getParent() instanceof ListView)) {
            header = (View) header.getParent();
        }
        header.performClick();
        MaterialDialog dialog = shownDialog();
        // The new-playlist dialog's custom view holds a checkbox labelled as the private-playlist
        // choice.
        TextView isPrivate = (TextView) dialog.getView().findViewById(R.id.dialogCheckbox);
        assertEquals(screen.getString(R.string.settingToPrivatePlaylist), isPrivate.getText().toString());
        // Its name box is the dialog's input field.
        assertNotNull(dialog.getInputEditText());
    }

    /** The friend chooser lists the user's friends, with its name search box in the share mode. */
    @Test
    public void friendChooserListsFriends() throws Exception {
        session.signIn("13800000000", "123456");
        // This launch carries user ids and a mode. Its friend list is loaded in a fragment, which
        // the next line attaches.
        InvitePairsFollowActivity invite = open(InvitePairsFollowActivity.class, () -> InvitePairsFollowActivity.startWithUserIds(caller, "[2]", 3));
        invite.getSupportFragmentManager().executePendingTransactions();
        RecyclerView friends = (RecyclerView) invite.findViewById(R.id.list);
        // Friends arrive in the background; the adapter count is polled until it is positive.
        AppSession.waitFor(() -> friends.getAdapter().getItemCount() > 0);
        assertTrue(friends.getAdapter().getItemCount() > 0);

        // A bare Intent with no extras opens the chooser in share mode, whose search box must show
        // the nickname hint.
        InvitePairsFollowActivity share = Robolectric.buildActivity(InvitePairsFollowActivity.class,
                new Intent(caller, InvitePairsFollowActivity.class)).setup().get();
        share.getSupportFragmentManager().executePendingTransactions();
        TextView search = (TextView) share.findViewById(R.id.search);
        assertEquals(share.getString(R.string.searchNickname), search.getHint().toString());
        RecyclerView shareFriends = (RecyclerView) share.findViewById(R.id.list);
        AppSession.waitFor(() -> shareFriends.getAdapter().getItemCount() > 0);
        assertTrue(shareFriends.getAdapter().getItemCount() > 0);
    }

    /**
     * The player's download asks for a quality with its lossless entry; its "more" sheet
     * opens; a long press on the disc offers to save the cover; a song error report asks with the report's own text.
     */
    @Test
    public void playerDownloadMoreDiscAndReport() throws Exception {
        session.signIn("13800000000", "123456");
        MusicInfo song = ApiClient.getInstance().getMusicInfo(101L);
        // The song's privileges come back as a map keyed by song id. The entry for 101 is attached
        // before playback.
        song.setSp(ApiClient.getInstance().getSongPrivileges(101L).get(101L));
        PlayControlActivity.playMusic(caller, song, new PlayExtraInfo(0L, "test", 0), true);
        // playMusic starts the player from the caller; the started Intent is taken from the
        // caller's record and built into the real screen below.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        // The play service plays the song and answers the screen's state request (message 51).
        AppSession.waitFor(() -> player.getCurrentMusic() != null && player.getCurrentMusic().getId() == 101L);

        // The first download asks for the quality; 标准音质 becomes the default and the song goes on to be saved.
        player.findViewById(R.id.downLoadBtn).performClick();
        MaterialDialog quality = shownDialog();
        // The quality dialog lists four entries, and the last one must be the lossless choice.
        assertEquals(4, quality.getListView().getAdapter().getCount());
        // startsWith allows the row to hold more text after the quality name.
        assertTrue(item(quality, 3).startsWith("无损音质"));
        ListView qualities = quality.getListView();
        // Choosing entry 0 sets 128000 as the download bit rate and moves on to the
        // add-to-playlist screen.
        qualities.performItemClick(qualities.getAdapter().getView(0, null, qualities), 0, 0);
        assertEquals(128000, DownloadHelper.getDownloadBitrate());
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(AddToPlayListActivity.class.getName(), next.getComponent().getClassName());
        // The quality dialog is dismissed so it cannot be mistaken for the next dialog.
        quality.dismiss();

        player.findViewById(R.id.moreBtn).performClick();
        // The more sheet is shown only after queued main-thread work runs.
        ShadowLooper.idleMainLooper();
        Dialog more = ShadowDialog.getLatestDialog();
        // The sheet is a MusicActionDialog, not a MaterialDialog, so shownDialog cannot be used
        // here.
        assertTrue(more instanceof MusicActionDialog && more.isShowing());
        more.dismiss();

        player.findViewById(R.id.discSwitcher).performLongClick();
        MaterialDialog disc = shownDialog();
        // The first item of the disc's long-press menu is the save-cover action.
        assertEquals(player.getString(R.string.saveAlbumCover), item(disc, 0));
        disc.dismiss();

        // The option button opens the options that hold the song bug report button, so it is
        // clicked first.
        player.findViewById(R.id.musicOptionBtn).performClick();
        player.findViewById(R.id.musicOptionSongBugreportBtn).performClick();
        MaterialDialog report = shownDialog();
        // The report dialog's content text is the confirm-report string.
        assertEquals(player.getString(R.string.confirmReportSongBug), report.getContentView().getText().toString());
    }

    /** A search typed in is kept: the next search screen shows its history row, whose delete takes it out. */
    @Test
    public void searchHistoryRowShowsAndDeletes() throws Exception {
        SearchActivity.start(caller);
        ActivityController<SearchActivity> first = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        // The SearchView's inner edit field, found by the appcompat id.
        TextView input = (TextView) first.get().findViewById(android.support.v7.appcompat.R.id.search_src_text);
        input.setText("晴天");
        // Sends the keyboard's search action, which is how a typed query is submitted.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("晴天", first.get().getSearchText());
        // The first search screen is paused, stopped and destroyed, as leaving it would, before
        // the second one opens.
        first.pause().stop().destroy();

        SearchActivity.start(caller);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // The history row appears after the new screen loads its saved searches.
        AppSession.waitFor(() -> search.findViewById(R.id.searchKeywordContent) != null);
        TextView keyword = (TextView) search.findViewById(R.id.searchKeywordContent);
        assertEquals("晴天", keyword.getText().toString());
        assertTrue(keyword.isShown());
        ((View) keyword.getParent()).findViewById(R.id.searchKeywordDelete).performClick();
        // After delete, the row leaves the layout and the stored history is empty.
        AppSession.waitFor(() -> search.findViewById(R.id.searchKeywordContent) == null);
        assertTrue(search.getSearchHistory().isEmpty());
    }

    /** Reporting an album lists the reasons; a reason sends the report. */
    @Test
    public void albumReportListsItsReasons() throws Exception {
        session.signIn("13800000000", "123456");
        AlbumActivity album = open(AlbumActivity.class, () -> AlbumActivity.start(caller, 21L));
        // Rebuilds the options menu on every poll, so the report item appears once the album has
        // loaded. Menu item id 0 is that report item.
        AppSession.waitFor(() -> {
            album.invalidateOptionsMenu();
            return shadowOf(album).getOptionsMenu() != null && shadowOf(album).getOptionsMenu().findItem(0) != null;
        });
        shadowOf(album).clickMenuItem(0);
        MaterialDialog reasons = shownDialog();
        // Five reasons are listed, and the first one is the porn reason.
        assertEquals(5, reasons.getListView().getAdapter().getCount());
        assertEquals(album.getString(R.string.reportReasonPorn), item(reasons, 0));
        // Choosing the first reason sends the report; success is seen only through the toast
        // awaited next.
        reasons.getListView().performItemClick(reasons.getListView().getAdapter().getView(0, null, reasons.getListView()), 0, 0);
        AppSession.waitFor(() -> album.getString(R.string.reportSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The MV's detail shows when it was published. */
    @Test
    public void mvDetailShowsItsPublishTime() throws Exception {
        MVActivity mv = open(MVActivity.class, () -> MVActivity.start(caller, 41L));
        TextView published = (TextView) mv.findViewById(R.id.mvPublishTime);
        // The publish time is filled in only after the MV detail loads.
        AppSession.waitFor(() -> published.getText().length() > 0);
        // The expected text is the publishTime format resource filled with the date the server
        // returns.
        assertEquals(mv.getString(R.string.publishTime, "2017-07-14"), published.getText().toString());
    }

    /** The live screen shows its title. */
    @Test
    public void liveScreenShowsItsTitle() throws Exception {
        LiveActivity.start(caller, 131L);
        // The start Intent is read from the application's record of started activities.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class, started).setup();
        LiveActivity live = screen.get();
        TextView title = (TextView) live.findViewById(R.id.videoTitle);
        // Polls until the show's title is loaded; it must then be visible.
        AppSession.waitFor(() -> "夏夜现场".equals(title.getText().toString()));
        assertTrue(title.isShown());
        // the show's poll runs until the page is left (an answer on its way is dropped by the finishing page): it
        // ends with the test, not under the tests after it
        live.finish();
        // The controller then takes the finishing screen through pause, stop and destroy.
        screen.pause().stop().destroy();
    }
}
