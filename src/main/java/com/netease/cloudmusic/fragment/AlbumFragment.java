/*
 * Shows one album's detail page: a header with cover, sale info, comment and share counts and
 * publish date, then a track list grouped by disc. loadData takes the album id from the host
 * activity's intent; the pager list then calls fetchList, which starts two background requests
 * (dynamic info and song privileges), fetches the album, and waits briefly for both results before
 * attaching them. onDataLoaded then binds the header through onRefresh. The fields album,
 * dynamicInfo and songPrivileges are written from background tasks and read on the main thread; a
 * result that arrives after the first load is applied through mainHandler instead.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.MenuItemCompat;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PromptHelper;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.NewTrackAdapter;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.dialog.ChoiceItem;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Most click handlers need album to be non-null, so they go through checkDataReady or test album
 * themselves before acting.
 */
public class AlbumFragment extends PlaylistDetailFragment {
    /**
     * Replaced by each fetchList run and stays null until the first successful fetch.
     */
    private Album album;
    private TextView saleCountView;
    /**
     * Holds a privilege result that arrived before fetchList finished waiting; onDataLoaded sets
     * it back to null after the list is bound.
     */
    private LongSparseArray<SongPrivilege> songPrivileges = null;
    /**
     * Holds a dynamic-info result that arrived before fetchList finished waiting; onDataLoaded
     * sets it back to null after the list is bound.
     */
    private int[] dynamicInfo = null;

    @Override
    public MusicListAdapter getAdapter() {
        // Both getters end at getDownloadAdapter, so getAdapter, getSongListAdapter and
        // getMusicList all read the same adapter.
        return getSongListAdapter();
    }

    private AlbumActivity getAlbumActivity() {
        return (AlbumActivity) getActivity();
    }

    private View saleArea;
    private TextView saleStateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header layout must be set before super.onCreateView inflates the views, and
        // setHasOptionsMenu makes onCreateOptionsMenu run.
        setHeaderLayoutId(R.layout.album_header);
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The report item is added only for a loaded, unlocked album; onDataLoaded invalidates the
        // menu, so the item appears once the album arrives. Its id 0 is the one
        // onOptionsItemSelected checks.
        if (album != null && !album.isLocked()) {
            MenuItemCompat.setShowAsAction(
                    menu.add(Menu.NONE, 0, 0, R.string.report).setIcon(R.drawable.actionbar_menu_icn_report),
                    MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0 && isAdded() && album != null) {
            // Passes the fixed report code 5001 and the album id.
            ReportDialog.show(getActivity(), 5001, album.getId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResourceShared(long id, int resourceType) {
        // Type 3 is the same resource type that onShareClick gives ShareDialog, so only shares of
        // this album raise the counter, one at a time.
        if (album != null && resourceType == 3
                && id == album.getId()) {
            album.setShareCount(album.getShareCount() + 1);
            setShareCount(album.getShareCount());
        }

    }

    @Override
    public void onCommentCountChanged(String threadId, int likeInc) {
        // Ignores count changes for other comment threads; an album with no thread id never
        // matches.
        if (album == null || album.getThreadId() == null || !album.getThreadId().equals(threadId)) {
            return;
        }
        int commentCount = album.getCommentCount() + likeInc;
        album.setCommentCount(commentCount);
        // likeInc may be negative, so the count is clamped: a count of 0 with likeInc -1 gives -1,
        // which is stored as 0.
        if (album.getCommentCount() < 0) {
            album.setCommentCount(0);
        }
        setCommentCount(album.getCommentCount());
    }

    @Override
    public boolean shouldReload(Bundle args) {
        // When the view exists and the id is unchanged, the list is kept and only scrolled to the
        // target track. Any other id resets the load state.
        disableActivityMenu();
        long id = args.getLong("PL_AL_ID");
        long musicId = args.getLong("TARGET_MUSIC_ID", 0);
        if (getView() != null && id == resourceId) {
            // A musicId of 0 means no target track was requested.
            if (musicId != 0l) {
                scrollToMusic(musicId, musicList);
            }
            return false;
        }
        return resetLoadState(args);
    }

    @Override
    protected boolean resetLoadState(Bundle args) {
        setActionsClickable(true);
        // The creator and update-time texts are cleared first so the previous album's text is not
        // shown while the new one loads.
        creatorNameText.setText("");
        updateTimeText.setText("");

        return super.resetLoadState(args);
    }

    @Override
    public void loadData(Bundle args) {
        // The id comes from the activity intent, not from args. The blurred background is hidden
        // only when the id changes, so an old album's blur never shows behind a new one.
        long newIdFromIntent = getActivity().getIntent().getLongExtra("PL_AL_ID", 0);
        if (newIdFromIntent != resourceId) {
            blurBg.setVisibility(View.GONE);
        }

        resourceId = newIdFromIntent;

        super.loadData(args);

        // The sale area and cover click stay disabled until onRefresh and updateSaleInfo rebind
        // them for the loaded album.
        saleArea.setVisibility(View.GONE);
        coverImage.setClickable(false);

        // Play source type 9 matches the type built in getPlayExtraInfo.
        adapter.setPlaySource(resourceId, 9);
        adapter.setPlayExtraInfo(getPlayExtraInfo());

        // A missing or non-positive id closes the activity with a toast instead of starting a
        // load.
        if (resourceId <= 0) {
            PromptHelper.showToast(getActivity(), R.string.albumCantFind);
            getActivity().finish();
        } else {
            reloadListIfEmpty();
        }
    }

    @Override
    protected void initPlayAllViews() {
        super.initPlayAllViews();
        // Runs after super so headerView exists. The fragment itself is the click listener, and
        // onClick handles albumSaleArea.
        saleArea = headerView.findViewById(R.id.albumSaleArea);
        saleStateView = (TextView) saleArea.findViewById(R.id.albumSaleState);
        saleCountView = (TextView) saleArea.findViewById(R.id.albumSaleCount);
        saleArea.setOnClickListener(this);
    }

    @Override
    protected void initContent(LayoutInflater inflater, View container) {
        updateTimeText.setVisibility(View.VISIBLE);
        musicList.addEmptyToast();
        setEmptyToast(musicList.getEmptyToast());
        musicList.addLoadingFooter();
        // listAdapter is the DataLoader built in initDataLoader; initWithFragment connects it to
        // musicList.
        adapter = new NewTrackAdapter(getActivity(), 2);

        musicList.setAdapter(adapter);
        musicList.initWithFragment(this, listAdapter);
    }

    /**
     * Callers reach this only with a non-null album. The sale area is shown only when the album
     * asks for sale info, and the track count falls back to 0 when the music list is null.
     */
    private void updateSaleInfo() {
        boolean isNightMode = isNightMode();
        if (album.needShowAlbumSaleInfo()) {
            saleArea.setVisibility(View.VISIBLE);
            saleCountView.setText(album.getSaleStr());
            if (isNightMode) {
                // Index 0 of getCompoundDrawables is the left drawable, which is tinted only in
                // night mode.
                ThemeUtils.setDrawableColor(saleStateView.getCompoundDrawables()[0],
                        getThemeManager().getThemeColor(R.color.nightY1));
            }
        } else {
            saleArea.setVisibility(View.GONE);
        }
        managePlayListImg.setImageDrawable(
                NeteaseMusicUtils.getStateDrawable(getActivity(), R.drawable.list_icn_mng, -1, -1, R.drawable.list_icn_mng_dis));
        managePlayListImg.setOnClickListener(this);
        musicsCountText.setText(getString(R.string.playListInfoPlayNum, album.getMusics() == null ? 0 : album.getMusics().size()));
        if (isNightMode) {
            ThemeUtils.setDrawableColor(playAllText.getCompoundDrawables()[0],
                    getThemeManager().getThemeColor(R.color.nightY4));
        }
    }

    /**
     * Checks run in order: activity alive, album and music list loaded, optionally a non-empty
     * list, then optionally the network. Each failure shows its own toast and returns false. For
     * example, a loaded album with zero tracks and checkSongCount true shows noMusicInResouce.
     */
    private boolean checkDataReady(boolean checkSongCount, boolean checkNetwork) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        } else if (album == null || album.getMusics() == null) {
            PromptHelper.showToast(getActivity(), R.string.loading);
            return false;
        } else if (checkSongCount && album.getMusics().size() == 0) {
            PromptHelper.showToast(getActivity(), R.string.noMusicInResouce);
            return false;
        } else if (checkNetwork) {
            // checkOfflineAndPrompt reports being offline, so the result is negated.
            return !PromptHelper.checkOfflineAndPrompt(getActivity());
        } else {
            return true;
        }
    }

    @Override
    protected void onSubscribeClick() {
        if (checkDataReady(true, false)) {
            LogWriter.logEvent("j112");
            LogWriter.logWithArgs("download", "type", "album", "id", album.getId());
            // The album id is put in the session before the tracks are added to a playlist named
            // after the album.
            SessionManager.getInstance().put(AppConstants.ConstantKeys.ALBUM_SUBSCRIBE, album.getId());
            addToPlaylist(PlayList.getDefaultName(album), getMusicList());
        }
    }

    @Override
    protected void onDownloadClick() {
        if (checkDataReady(true, false)) {
            LogWriter.logTypeValue("album", "j117", "download", null, album != null ? album.getId() + "" : null);
            // Downloads the album's own track list, not the adapter's list.
            DownloadHelper.downloadMusicList(getActivity(), album.getMusics(), -1);
        }
    }

    @Override
    protected void onPlayAllClick() {
        // prepareForPlay runs before the readiness check, so it runs even when playback is then
        // refused.
        prepareForPlay();
        if (checkDataReady(true, false)) {
            LogWriter.logEvent("j114");
            // The extra play-click log is written only for the baidu channel.
            if (NeteaseMusicUtils.isChannel("baidu")) {
                LogWriter.logWithArgs("playClick",
                        "resourceId", album.getId(),
                        "position", -1,
                        "count", album.getMusics().size(),
                        "type", "album");
            }
            playAll(getPlayExtraInfo());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.albumSaleArea:
                // The pay page opens only when the album still asks for sale info. The activity's
                // intent is passed along with the pay URL.
                if (album.needShowAlbumSaleInfo()) {
                    LogWriter.logWithArgs("click",
                            "type", "digitalAlbumSelling",
                            "name", getExpandedTitle(),
                            "id", resourceId + "");
                    EmbedBrowserActivity.startWithRedirect(getActivity(), buildPayUrl(resourceId), getAlbumActivity().getIntent());
                }
                break;
        }
    }

    @Override
    protected List<MusicInfo> getMusicList() {
        // Never returns null; with no adapter the caller gets a new empty list.
        return getDownloadAdapter() != null ? getDownloadAdapter().getMusicList() : new ArrayList<MusicInfo>();
    }

    public PlayExtraInfo getPlayExtraInfo() {
        // Play source type 9 with this album's id, matching what loadData gives the adapter.
        return new PlayExtraInfo(resourceId, getString(R.string.playSourceAlbum), 9);
    }

    @Override
    protected void onShareClick() {
        if (checkDataReady(false, false)) {
            LogWriter.logEvent("j113");
            LinkedHashMap<Long, MusicInfo> map = new LinkedHashMap<Long, MusicInfo>();
            // The share dialog opens only when checkUnavailableMusics returns false for the
            // album's tracks. Type 3 matches the type onResourceShared accepts.
            if (!PromptHelper.checkUnavailableMusics(getActivity(), album.getMusics(), map)) {
                new ShareDialog(getActivity(), album, 3, null).show();
            }
        }
    }

    @Override
    protected void onCommentClick() {
        if (checkDataReady(false, false)) {
            LogWriter.logEvent("j115");
            ResourceCommentActivity.start(getActivity(), album.getThreadId(), -1L,
                    -1L, -1);
        }
    }

    @Override
    protected void onCreatorClick() {
        // The null check is on getArtist, while the branch below reads the size of getArtists.
        if (album == null || album.getArtist() == null)
            return;
        final Context context = getContext();
        LogWriter.logEvent("j111");
        // With zero or one artist the artist page opens directly. With several, a dialog lists
        // them in getArtists order, and the chosen position indexes that same list.
        if (album.getArtists().size() <= 1) {
            ArtistActivity.start(getActivity(), album.getArtist().getId());
        } else {
            // 显示对话框
            MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(context);

            ChoiceListAdapter adapter = new ChoiceListAdapter(context);
            for (Artist artist : album.getArtists()) {
                adapter.addItem(new ChoiceItem.ArtistItemBuilder(context)
                                .setName(artist.getName())
                                .setImageUrl(ImageUrlUtils.getArtistPicUrl(artist.getId()))
                                .build()
                );
            }
            builder
                    .adapter(adapter, new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                            ArtistActivity.start(context, album.getArtists().get(position).getId());
                        }
                    });
            builder.title(R.string.chooseTargetArtist).show();
        }
    }

    @Override
    protected void onRefresh() {
        // Binds the whole header from album: sale info, a cover thumbnail sized albumImgCoverWidth
        // in both directions, name, artists, counts as strings, and publish time.
        if (getActivity() != null && isAdded() && album != null) {
            updateSaleInfo();
            loadCover(ImageUrlUtils.getThumbnailUrlNoQuality(
                    album.getImage(), NeteaseMusicUtils.getPixelWidth(R.dimen.albumImgCoverWidth),
                    NeteaseMusicUtils.getPixelHeight(R.dimen.albumImgCoverWidth)));
            super.bindPlaylistInfo(album.getNameWithTransName(null, false).toString(), album.getArtistsName(),
                    null, album.getCommentCount() + "", album.getShareCount() + "", null,
                    getPublishTimeText());
            onViewReady();
        }
    }

    @Override
    public void onManageClick() {
        // Switching to manage mode is handled by the host AlbumActivity.
        getAlbumActivity().enterManageMode();
    }

    /**
     * The base hook is overridden to do nothing here, though onRefresh still calls it.
     */
    @Override
    protected void onViewReady() {
    }

    private String getPublishTimeText() {
        // Needs a non-null album; the release time is formatted as a dotted date.
        return getString(R.string.albumPublishTime, DateUtils.formatDotDate(album.getTime()));
    }

    @Override
    protected void initDataLoader() {
        // fetchList runs the network requests and blocks the thread it is called on, and
        // onDataLoaded binds the result.
        listAdapter = new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> allItems) {
                // Runs only after a successful fetch. Subscribe and share are disabled when the
                // album reports no songs and carries none. markNoMoreData is set because the whole
                // album comes in one fetch and loadMore does nothing.
                if (album != null) {
                    onRefresh();
                    setActionsEnabled(NeteaseMusicUtils.isNetworkAvailable());
                    if (album.getSongSize() == 0
                            && (album.getMusics() == null || album.getMusics().size() == 0)) {
                        subscribeBlock.setClickable(false);
                        shareBlock.setClickable(false);
                    }
                    musicList.markNoMoreData();
                    if (listView.getRealAdapter().isEmpty()) {
                        musicList.showEmptyToast();
                    } else {
                        musicList.resetEmptyToast();
                    }
                    scrollToTargetMusic(musicList);
                    // The buffered results were already applied in fetchList, so they are cleared
                    // to keep them out of the next load.
                    dynamicInfo = null;
                    songPrivileges = null;
                    if (isAdded()) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }

            @Override
            public List<MusicInfo> fetchList() {
                // The id is captured before the request so a result for an album the user has
                // since left is dropped. After the first load the result goes to the main thread
                // with a header refresh; otherwise it is left in the field for fetchList's wait
                // loop.
                NeteaseAsyncTask.submit(new Runnable() {
                    @Override
                    public void run() {
                        final long currentResourceId = resourceId;
                        final int[] dynamicInfo = ApiClient.getInstance().fetchAlbumDynamicInfo(currentResourceId);
                        if (dynamicInfo == null || isActivityGone() || currentResourceId != resourceId) {
                            return;
                        }
                        if (album != null && !musicList.isFirstLoad()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateDynamicInfo(dynamicInfo, true);
                                    AlbumFragment.this.dynamicInfo = null;
                                }
                            });
                        } else {
                            AlbumFragment.this.dynamicInfo = dynamicInfo;
                        }
                    }
                });
                // Same pattern for song privileges. A late result is applied to the adapter's
                // current list through updatePrivileges.
                NeteaseAsyncTask.submit(new Runnable() {
                    @Override
                    public void run() {
                        final long currentResourceId = resourceId;
                        final LongSparseArray<SongPrivilege> songPrivileges =
                                ApiClient.getInstance().fetchAlbumPrivileges(currentResourceId);
                        if (songPrivileges == null || isActivityGone() || currentResourceId != resourceId) {
                            return;
                        }
                        if (album != null && !musicList.isFirstLoad()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updatePrivileges(getMusicList(), songPrivileges);
                                    AlbumFragment.this.songPrivileges = null;
                                }
                            });
                        } else {
                            AlbumFragment.this.songPrivileges = songPrivileges;
                        }
                    }
                });

                // A null album makes fetchList return null.
                album = ApiClient.getInstance().fetchAlbum(resourceId);

                if (album != null) {
                    // Wait up to two seconds for the dynamic info and privilege requests.
                    long startMillis = System.currentTimeMillis();
                    // Polls every 500 ms. If privileges arrive at 700 ms and dynamic info never
                    // does, the loop sleeps four times and exits at about 2000 ms, so
                    // updateDynamicInfo receives null.
                    while ((songPrivileges == null || dynamicInfo == null) &&
                            System.currentTimeMillis() - startMillis < 2000) {
                        SystemClock.sleep(500);
                    }
                    // With refresh false this only stores the values on album; the header is drawn
                    // later by onRefresh in onDataLoaded.
                    updateDynamicInfo(dynamicInfo, false);
                    List<MusicInfo> musicList = attachPrivileges(album.getMusics(), songPrivileges);

                    if (!shouldLoadCover()) {
                        SystemClock.sleep(500);
                    }

                    return musicList;
                }
                return null;
            }

            @Override
            public void onLoadError(Throwable error) {
                showLoadError(error, R.string.albumCantFind);
            }
        };
    }

    @Override
    protected List<MusicInfo> attachPrivileges(List<MusicInfo> sourceMusics,
                                               LongSparseArray<SongPrivilege> songPrivileges) {
        // Returns the input unchanged when it is empty or there is no adapter. Otherwise it
        // attaches privileges, sets play states, and groups tracks by disc (trackCd) in order of
        // first appearance.
        if (sourceMusics == null || sourceMusics.size() == 0 || adapter == null) {
            return sourceMusics;
        }

        Map<Long, MusicInfo> musicMap = new HashMap<Long, MusicInfo>();

        Map<String, List<MusicInfo>> musicSectionMap = new LinkedHashMap<String, List<MusicInfo>>();
        List<MusicInfo> parsedMusicList = null;
        for (MusicInfo music : sourceMusics) {
            if (music == null) {
                continue;
            }
            long musicId = music.getFilterMusicId();
            // Privileges are looked up only for a non-empty map and a positive id. An id missing
            // from the map sets the privilege to null.
            if (songPrivileges != null && songPrivileges.size() > 0 && musicId > 0) {
                music.setSp(songPrivileges.get(musicId));
            }
            // Keyed by the filter id, so a later track with the same id replaces the earlier one
            // in the play-state map.
            musicMap.put(musicId, music);
            String trackCd;

            // Tracks with a blank disc value share the single-space group.
            if (StringUtils.isBlank(music.getTrackCd())) {
                trackCd = " ";
            } else {
                trackCd = music.getTrackCd();
            }
            if (!musicSectionMap.containsKey(trackCd)) {
                musicSectionMap.put(trackCd, new ArrayList<MusicInfo>());
            }
            musicSectionMap.get(trackCd).add(music);
        }
        adapter.setPlayStates(MusicInfo.getMusicPlayStates(musicMap, true), true);

        // With one group, section filtering is turned off and the source list is returned as is,
        // including any null entries skipped above.
        if (musicSectionMap.size() <= 1) {
            getDownloadAdapter().setFilterSections(false);
        } else {
            getDownloadAdapter().setFilterSections(true);
            parsedMusicList = new ArrayList<MusicInfo>();
            // add pseudo music to present a section header.
            for (Map.Entry<String, List<MusicInfo>> entry : musicSectionMap.entrySet()) {
                // Each group starts with a placeholder track with id -1024 that carries the disc
                // value. For discs "1","1","2" the result is [head 1, track 1, track 2, head 2,
                // track 1].
                MusicInfo head = new MusicInfo();
                head.setId(-1024L);
                head.setTrackCd(entry.getKey());
                parsedMusicList.add(head);
                List<MusicInfo> list = entry.getValue();
                for (int i = 0; i < list.size(); i++) {
                    // Track numbers are rewritten on the original MusicInfo objects, counting from
                    // 1 within each disc.
                    list.get(i).setTrackNo(i + 1);
                }
                parsedMusicList.addAll(list);
            }
        }
        if (parsedMusicList != null) {
            return parsedMusicList;
        } else {
            return sourceMusics;
        }
    }

    private void updateDynamicInfo(int[] dynamicInfo, boolean refresh) {
        // Does nothing before the album is fetched; dynamicInfo may be null when the wait timed
        // out.
        if (album != null) {
            album.setAlbumDynamicInfo(dynamicInfo);
            if (refresh) {
                // A refresh redraws only the sale area and the comment and share counts.
                updateSaleInfo();
                super.bindPlaylistInfo(null, null, null, album.getCommentCount() + "",
                        album.getShareCount() + "", null, null);
            }
        }
    }

    @Override
    protected LongSparseArray<SongPrivilege> loadPrivileges(List<MusicInfo> sourceMusics) {
        // The passed list is not used; privileges are fetched for the whole album by resourceId.
        return ApiClient.getInstance().fetchAlbumPrivileges(resourceId);
    }

    @Override
    protected void onCoverClick() {
        // The event is logged before the readiness check, so it is recorded even when the overlay
        // does not open.
        LogWriter.logEvent("j116");
        if (checkDataReady(false, false)) {
            super.toggleOverlay();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.album_detail;
    }

    @Override
    protected void onSaveCoverClick() {
        LogWriter.logEvent("n162");
        if (album == null) {
        	PromptHelper.showToast(R.string.loadingAlbum);
        } else if (album.getImageDocId() == 0) {
        	PromptHelper.showToast(R.string.downloadFail);
        } else {
            // The image is saved to a file path derived from the album.
            FrescoImageHelper.saveImage(getActivity(), album.getImage(),
                    new File(ImageUrlUtils.getAlbumCoverPath(album)));
        }
    }

    @Override
    protected String getCoverSuffix() {
        // default cover thumbnail size
        String url = album != null && album.getImage() != null ? album.getImage() : coverUrl;
        return ImageUrlUtils.getThumbnailUrlNoQuality(url,
                NeteaseMusicUtils.getPixelWidth(R.dimen.albumDetailCoverWidth),
                NeteaseMusicUtils.getPixelHeight(R.dimen.albumDetailCoverHeight));
    }

    @Override
    protected void initOverlayData() {
        if (album == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A blank description is replaced by the no-intro placeholder text.
        String intro = StringUtils.isBlank(album.getDescription()) ?
                getString(R.string.hasNoAlbumIntro) : album.getDescription();
        setTitleInfo(album.getName(), intro);
        showOverlay();
    }

    private void setTitleInfo(String title, String desc) {
        super.setOverlayInfo(title, desc);
        // Translated or alias name
        TextView translateName = (TextView) overlayView.findViewById(R.id.alTranslateName);
        // Needs a non-null album, which initOverlayData checks before calling this. Each optional
        // line is hidden when its value is blank.
        if (StringUtils.isNotBlank(album.getFirstTransOrAliasName(null))) {
            translateName.setVisibility(View.VISIBLE);
            translateName.setText(album.getFirstTransOrAliasName(null));
        } else {
            translateName.setVisibility(View.GONE);
        }
        // Album sub type
        TextView subType = (TextView) overlayView.findViewById(R.id.albumSubTypeName);
        if (StringUtils.isNotBlank(album.getSubType())) {
            subType.setVisibility(View.VISIBLE);
            subType.setText(NeteaseMusicApplication.getInstance().getString(R.string.albumType, album.getSubType()));
        } else {
            subType.setVisibility(View.GONE);
        }
    }

    public NewTrackAdapter getSongListAdapter() {
        return getDownloadAdapter();
    }


    @Override
    public CharSequence getCollapsedTitle() {
        return NeteaseMusicApplication.getInstance().getString(R.string.albumDeailTitle);
    }

    @Override
    public CharSequence getExpandedTitle() {
        // Uses the album name with its translation once loaded, and the fixed collapsed title
        // before that.
        return album != null ? album.getNameWithTransName(null, false) :
                getCollapsedTitle();
    }

    /**
     * Left empty because fetchList returns the whole album at once.
     */
    @Override
    protected void loadMore() {

    }

    private static String buildPayUrl(long resourceId) {
        // For id 123 this gives httpBase followed by "/payfee?albumId=123".
        return ApiRequest.httpBase + "/payfee?albumId=" + resourceId;
    }

    @Override
    protected void setCreatorName(String name) {
        // Blank names and a missing view are ignored; otherwise the artist-info prefix is placed
        // in front of the name.
        if (StringUtils.isNotBlank(name) && creatorNameText != null) {
            String info = NeteaseMusicApplication.getInstance().getString(R.string.albumArtistInfo) + name;
            SpannableString text = new SpannableString(info);
            creatorNameText.setText(text);
        }
    }

    @Override
    public String getTypeName() {
        return "album";
    }
}
