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
import com.netease.cloudmusic.fragment.PlayListFragment;
import com.netease.cloudmusic.fragment.PlayListMusicFragment;
import com.netease.cloudmusic.fragment.PlaylistSearchFragment;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.Set;

/**
 * 歌单(及排行榜)详情。根页是 PlayListFragment；"管理"叠上 PlayListMusicFragment，搜索叠上
 * PlaylistSearchFragment。歌单类型(PL_SPECIAL_TYPE: -1 未知, 1 歌单, 2 排行榜)和隐私状态在歌单
 * 加载前由 intent 给出，加载后以歌单为准。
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
    private final EditController editController = new EditController();

    public static void start(Context context, long id) {
        context.startActivity(buildIntent(context, id));
    }

    public static void launch(Context context, long id) {
        start(context, id);
    }

    /**
     * @param specialType 2 为排行榜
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
        intent.putExtra("PL_SPECIAL_TYPE", playList.getSpecialType());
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
     * 从列表封面点进来：先用列表里已有的名字、封面和播放数画头部，歌单加载后再刷新。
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
     * 按控件尺寸取封面缩略图并显示，返回所用的地址(带给下一页做过渡)。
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
     * 根页的菜单：歌单内搜索、排序。管理页或搜索页在上面时不出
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
     * 编辑页改了歌单信息(EditPlayListFragment 发出)后刷新根页；别的歌单由根页自己略过
     */
    @Override
    public void onPlayListAction(PlayList playlist, int action, Set<Long> modifiedTracks) {
        super.onPlayListAction(playlist, action, modifiedTracks);
        if (playListFragment != null) {
            playListFragment.updatePlayList(playlist);
        }
    }

    /**
     * 创建者改了资料后根页换上新名字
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
     * 已加载的歌单，加载前为 null
     */
    public PlayList isReady() {
        return getPlayList();
    }

    /**
     * 未知类型的歌单加载后由 setPlayList 交来；其余类型取根页自己的歌单
     */
    public PlayList getPlayList() {
        return playList != null || playListFragment == null ? playList : playListFragment.getPlayList();
    }

    public void setPlayList(PlayList playList) {
        this.playList = playList;
        if (playList != null) {
            if (specialType == -1) {
                specialType = playList.getSpecialType();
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
     * 只有自己创建的歌单能管理
     */
    public boolean isPlayListEditable() {
        return getPlayList() != null && getPlayList().isMyCreatePl();
    }

    /**
     * 管理页或搜索页叠在上面时，根页不改菜单
     */
    public boolean isOptionsLocked() {
        return listAttached || searchMode;
    }

    public void setListAttached(boolean attached) {
        listAttached = attached;
    }

    /**
     * 打开歌曲管理页(全部歌曲已加载之后)
     */
    public void showRootPage() {
        if (getSupportFragmentManager().findFragmentByTag(MANAGE_TAG) != null) {
            return;
        }
        listAttached = true;
        Fragment fragment = Fragment.instantiate(this, PlayListMusicFragment.class.getName());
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
     * 管理页的"全选"状态随列表勾选变化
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
