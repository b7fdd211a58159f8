package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseManageMusicFragment;
import com.netease.cloudmusic.fragment.PlayListFragment;
import com.netease.cloudmusic.fragment.PlayListMusicFragment;
import com.netease.cloudmusic.fragment.PlaylistSearchFragment;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.StatusBarHolderView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.Set;

/**
 * A playlist's (or chart's) details. The root page is PlayListFragment; "manage" puts PlayListMusicFragment on top, and search
 * PlaylistSearchFragment. The playlist's type (PL_SPECIAL_TYPE: -1 unknown, 1 playlist, 2 chart) and privacy come from the intent
 * until the playlist has loaded; after that the playlist's own count.
 */
public class PlayListActivity extends SharedTransitionActivity {
    private static final String MANAGE_TAG = "playlistManage";
    private static final String SEARCH_TAG = "playlistSearch";
    private static final int MENU_SEARCH = 1;
    private static final int MENU_SORT = 2;

    private PlayListFragment playListFragment;
    private PlayList playList;
    private int specialType = -1;
    private int privacy;
    private boolean listAttached;
    private boolean searchMode;
    private Toolbar pageToolbar;
    private StatusBarHolderView pageStatusBar;
    private final EditController editController = new EditController();

    public static void start(Context context, long id) {
        context.startActivity(buildIntent(context, id));
    }

    public static void launch(Context context, long id) {
        start(context, id);
    }

    /**
     * @param specialType 2 for a chart
     */
    public static void launch(Context context, long id, long specialType) {
        Intent intent = buildIntent(context, id);
        intent.putExtra("PL_SPECIAL_TYPE", (int) specialType);
        context.startActivity(intent);
    }

    public static void start(Context context, PlayList playList) {
        Intent intent = buildIntent(context, playList.getId());
        intent.putExtra("PL_AL_ID_NAME", playList.getName());
        intent.putExtra("PL_AL_URL", playList.getCoverUrl());
        intent.putExtra("PL_SELECTED_PLAYLIST", playList.isHighQuality());
        intent.putExtra("PL_PLAY_COUNT", playList.getPlayCount());
        intent.putExtra("PL_PRIVACY", playList.getPrivacy());
        intent.putExtra("PL_SPECIAL_TYPE", playList.isBillboard() ? 2 : 1);
        context.startActivity(intent);
    }

    public static void launch(Context context, PlayList playList) {
        start(context, playList);
    }

    public static void startWithTargetMusic(Context context, long id, long musicId) {
        Intent intent = buildIntent(context, id);
        intent.putExtra("TARGET_MUSIC_ID", musicId);
        context.startActivity(intent);
    }

    public static void launch(Context context, long id, String name, String coverUrl, boolean highQuality, View cover) {
        start(context, id, name, "", coverUrl, false, highQuality, 0, new View[]{cover});
    }

    public static void start(Context context, long id, String name, String coverUrl, boolean highQuality, View cover) {
        start(context, id, name, "", coverUrl, false, highQuality, 0, new View[]{cover});
    }

    public static void launch(Context context, long id, String name, String source, String coverUrl, boolean isSelf,
                              boolean highQuality, int playCount, View[] sharedViews) {
        start(context, id, name, source, coverUrl, isSelf, highQuality, playCount, sharedViews);
    }

    /**
     * Opened from a cover in a list: the header is drawn first with the name, cover and play count the list had, and refreshed once the playlist has loaded.
     */
    public static void start(Context context, long id, String name, String source, String coverUrl, boolean isSelf,
                             boolean highQuality, int playCount, View[] sharedViews) {
        Intent intent = buildIntent(context, id);
        intent.putExtra("PL_AL_ID_NAME", name);
        intent.putExtra("PL_AL_SOURCE", source);
        intent.putExtra("PL_AL_URL", coverUrl);
        intent.putExtra("PL_AL_IS_SELF", isSelf);
        intent.putExtra("PL_SELECTED_PLAYLIST", highQuality);
        intent.putExtra("PL_PLAY_COUNT", playCount);
        intent.putExtra("PL_SPECIAL_TYPE", 1);
        context.startActivity(intent);
    }

    private static Intent buildIntent(Context context, long id) {
        Intent intent = new Intent(context, PlayListActivity.class);
        intent.putExtra("PL_AL_ID", id);
        return intent;
    }

    /**
     * Shows the cover's thumbnail at the view's size and returns the URL it used (handed to the next page for the transition).
     */
    public static String loadCover(SimpleDraweeView cover, String url, int widthDimen, int heightDimen) {
        String sized = ImageUrlUtils.getThumbnailUrlNoQuality(url, NeteaseMusicUtils.getDimensionPixelSize(widthDimen),
                NeteaseMusicUtils.getDimensionPixelSize(heightDimen));
        FrescoImageHelper.loadImage(cover, sized);
        return sized;
    }

    public static String setCoverImage(SimpleDraweeView cover, String url, int widthDimen, int heightDimen) {
        return loadCover(cover, url, widthDimen, heightDimen);
    }

    @Override
    public int applyTheme() {
        return R.layout.activity_playlist;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        specialType = getIntent().getIntExtra("PL_SPECIAL_TYPE", -1);
        privacy = getIntent().getIntExtra("PL_PRIVACY", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContentViews() {
        playListFragment = (PlayListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (playListFragment == null) {
            playListFragment = (PlayListFragment) Fragment.instantiate(this, PlayListFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, playListFragment).commitNow();
            playListFragment.reload(getIntent().getExtras());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        specialType = intent.getIntExtra("PL_SPECIAL_TYPE", -1);
        privacy = intent.getIntExtra("PL_PRIVACY", 0);
        playList = null;
        getSupportFragmentManager().popBackStackImmediate(null, 1);
        playListFragment.reload(intent.getExtras());
    }

    /**
     * The root page's menu: search in the playlist, sort. Not while the manage or search page is on top
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isOptionsLocked() && getPlayList() != null && getPlayList().getMusicCount() > 0) {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_SEARCH, 0, R.string.menuPlaylistSearch)
                    .setIcon(R.drawable.actionbar_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_SORT, 1, R.string.sortManner),
                    MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SEARCH:
                setSearchMode(true);
                return true;
            case MENU_SORT:
                DialogHelper.showListDialog(this, R.string.sortManner, R.array.plSortType, null,
                        playListFragment.getSortType(), new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                playListFragment.changeSortType(which);
                            }
                        });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the root page when the editor changed the playlist (EditPlayListFragment sends it); the root page skips other playlists
     */
    @Override
    public void onPlayListAction(PlayList playlist, int action, Set<Long> modifiedTracks) {
        super.onPlayListAction(playlist, action, modifiedTracks);
        if (playListFragment != null) {
            playListFragment.updatePlayList(playlist);
        }
    }

    /**
     * The root page takes the new name when the creator changed their profile
     */
    @Override
    public void onProfileAction(Profile profile, int action) {
        super.onProfileAction(profile, action);
        if (playListFragment != null) {
            playListFragment.onProfileUpdated(profile);
        }
    }

    public PlayListFragment getPlayListFragment() {
        return playListFragment;
    }

    public PlayListFragment getPlaylistFragment() {
        return playListFragment;
    }

    /**
     * The loaded playlist; null before it has loaded
     */
    public PlayList isReady() {
        return getPlayList();
    }

    /**
     * A playlist of unknown type is handed over by setPlayList once loaded; other types take the root page's own playlist
     */
    public PlayList getPlayList() {
        return playList != null || playListFragment == null ? playList : playListFragment.getPlayList();
    }

    public void setPlayList(PlayList playList) {
        this.playList = playList;
        if (playList != null) {
            if (specialType == -1) {
                // the page's type (1 playlist, 2 chart), not the list's own special type
                specialType = playList.isBillboard() ? 2 : 1;
            }
            privacy = playList.getPrivacy();
        }
    }

    public int getPlayListType() {
        return specialType;
    }

    public void setSpecialType(int specialType) {
        this.specialType = specialType;
    }

    public boolean isPrivate() {
        return privacy != 0;
    }

    public int getPrivacyLevel() {
        return privacy;
    }

    public void setPrivacyMode(int privacy) {
        this.privacy = privacy;
    }

    /**
     * Only a playlist of one's own can be managed
     */
    public boolean isPlayListEditable() {
        return getPlayList() != null && getPlayList().isMyCreatePl();
    }

    /**
     * While the manage or search page is on top, the root page leaves the menu alone
     */
    public boolean isOptionsLocked() {
        return listAttached || searchMode;
    }

    public void setListAttached(boolean attached) {
        listAttached = attached;
        if (!attached && pageToolbar != null) {
            // the manager has left: the page's own toolbar and status bar are back
            bindToolbar(pageToolbar);
            bindStatusBarHolder(pageStatusBar);
            setToolbarVisible(true);
        }
    }

    /**
     * Opens the song manager (once all songs have loaded)
     */
    public void showRootPage() {
        if (getSupportFragmentManager().findFragmentByTag(MANAGE_TAG) != null) {
            return;
        }
        listAttached = true;
        // the manager draws its own toolbar (已选择N项) and status bar: the page's hide under it
        pageToolbar = toolbar;
        pageStatusBar = statusBarHolder;
        setToolbarVisible(false);
        // the manager offers delete for one's own playlist only
        Bundle args = new Bundle();
        args.putSerializable("MANAGE_PLAYLIS_TTYPE", isPlayListEditable() ? BaseManageMusicFragment.ManageMode.CREATE_PLAYLIST_MANAGE_MUSIC
                : getPlayList() != null && getPlayList().isMySubPl() ? BaseManageMusicFragment.ManageMode.SUBCRIBE_PLAYLIST_MANAGE_MUSIC
                : BaseManageMusicFragment.ManageMode.NORMAL_PLAYLIST_MANAGE_MUSIC);
        Fragment fragment = Fragment.instantiate(this, PlayListMusicFragment.class.getName(), args);
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, MANAGE_TAG).addToBackStack(MANAGE_TAG).commit();
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        if (searchMode && getSupportFragmentManager().findFragmentByTag(SEARCH_TAG) == null) {
            Fragment fragment = Fragment.instantiate(this, PlaylistSearchFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, SEARCH_TAG).addToBackStack(SEARCH_TAG).commit();
        }
    }

    public void setSearchBarVisible(boolean visible) {
        View searchBar = findViewById(R.id.playlistSearchBar);
        if (searchBar != null) {
            searchBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isMiniPlayerShown() {
        return isMiniBarVisible();
    }

    public Toolbar getToolbarView() {
        return getToolbar();
    }

    public EditController getEditController() {
        return editController;
    }

    /**
     * The manage page's "select all" follows the checks in the list
     */
    public class EditController {
        public void updateSelectAll(boolean checkedAll) {
            PlayListMusicFragment fragment = (PlayListMusicFragment) getSupportFragmentManager().findFragmentByTag(MANAGE_TAG);
            if (fragment != null) {
                fragment.updateSelectAllItem(checkedAll);
            }
        }
    }
}
