/*
 * Shows the local songs supplied by a scan-music host activity grouped into entries by first
 * artist, album or parent folder, and lets the user open, play, delete or import each group.
 * Loading runs through a PagerListView DataLoader: fetchList turns the cached musics list into
 * sorted LocalMusicOtherEntry rows, and onDataLoaded enables the side IndexBar or shows the empty
 * view. loadData reads the category, the stored sort type and an optional song list from a Bundle
 * before starting the load, and applySort stores a new sort type and reloads. The inner adapter
 * binds rows, keeps per-position checkbox selection in edit mode, marks the group holding the
 * playing song and answers IndexBar lookups by category char. Every callback casts the host to
 * ScanMusicActivity, BaseActivity or MiniPlayerBaseActivity, so it must be all three.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.MiniPlayerBaseActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.LocalMusicDao;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicOtherEntry;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.service.LocalMusicMatchService;
import com.netease.cloudmusic.service.upgrade.TotalUpgradeManager;
import com.netease.cloudmusic.service.upgrade.ImageLyricManager;
import com.netease.cloudmusic.task.DeleteLocalMusicTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeLinearLayout;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.LocalMusicOtherSheet;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicAction;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.IndexBar;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PinyinUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.TextFileUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements ScanMusicActivity.Sortable so the host can call applySort. The fields category and
 * sortType are written by loadData and applySort and read by the loader, the comparator and the
 * adapter's view holders.
 */
public class LocalMusicOtherFragment extends BaseFragment implements ScanMusicActivity.Sortable {

    /**
     * Title put back on the activity in onDetach. loadData sets it from the keyExtra argument, or
     * from the activity's current title when that argument is absent.
     */
    private String title = null;
    private LocalMusicOtherAdapter adapter;
    private PagerListView<LocalMusicOtherEntry> list;
    /**
     * 1 groups by first artist and 2 by album. Any other value groups by parent folder in
     * fetchList, but the folder-only branches elsewhere test for exactly 3. loadData defaults it
     * to 1 when the bundle lacks the key.
     */
    private int category;
    /**
     * sortReserved sorts rows by song count and disables the index bar; any other value sorts by
     * category char. The value is stored per category through mapCategoryToSortType.
     */
    private int sortType;
    /**
     * Source songs for grouping. Null means fetchList must load them from the host activity.
     * setLoaded clears it, and loadData replaces it with the bundle's list, which may itself be
     * null.
     */
    private List<LocalMusicInfo> musics;
    private IndexBar indexBar;
    private ViewGroup emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is shared with another screen, so its manage-playlist button container is
        // hidden here.
        View root = inflater.inflate(R.layout.fragment_localmusic_identify_choose, container, false);
        root.findViewById(R.id.managePlaylistBtnContainer).setVisibility(View.GONE);
        indexBar = (IndexBar) root.findViewById(R.id.sideBar);
        // The bar starts disabled. onDataLoaded enables it only when rows exist and the sort is
        // not by count, and applySort disables it again while reloading.
        indexBar.setEnabled(false);
        indexBar.setTextView((TextView) root.findViewById(R.id.indexText));
        indexBar.setVisibility(View.GONE);
        // Only logs an event on ACTION_DOWN. Returning false leaves the touch unconsumed so the
        // IndexBar still handles it.
        indexBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogWriter.logEvent("d1310");
                }
                return false;
            }
        });
        emptyView = (ViewGroup) root.findViewById(android.R.id.empty);
        emptyView.findViewById(R.id.localmusicScanBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("d1390");
                FragmentStatusBar.openScan((BaseActivity) getActivity());
            }
        });
        list = (PagerListView) root.findViewById(R.id.sdCardSongList);
        list.addEmptyToast();
        adapter = new LocalMusicOtherAdapter(getActivity());
        list.setAdapter(adapter);
        // fetchList builds the whole result in one call, and onDataLoaded marks the list as having
        // no more data, so the list never pages.
        list.initWithFragment(this, new PagerListView.DataLoader<LocalMusicOtherEntry>() {
            @Override
            public List<LocalMusicOtherEntry> fetchList() {
                // Pauses 200 ms before every build, including each reload triggered by applySort.
                SystemClock.sleep(200);
                // Runs when no list came through the bundle, or after setLoaded cleared the cache.
                // The unsorted result is kept in musics, so a later applySort regroups the same
                // songs without fetching them again.
                if (musics == null) {
                    musics = ((ScanMusicActivity) getActivity()).loadMusicList(LocalMusicDao.SortType.sortNone, null);
                }
                List<LocalMusicOtherEntry> ret = new ArrayList<LocalMusicOtherEntry>();

                // map goes from group name to id to songs; singerMap and pathMap are keyed by
                // name, tab, id; categoryCharMap maps a name's first character to its index
                // letter.
                Map<String, LongSparseArray<List<LocalMusicInfo>>> map = new HashMap<String, LongSparseArray<List<LocalMusicInfo>>>();
                HashMap<String, String> singerMap = new HashMap<String, String>();
                Map<String, String> pathMap = new HashMap<String, String>();
                ArrayMap<String, String> categoryCharMap = new ArrayMap<String, String>();
                String key, cacheName, pinyinKey, categoryChar;
                for (int i = 0; i < musics.size(); i++) {
                    LocalMusicInfo music = musics.get(i);
                    String path = music.getFilePath();
                    cacheName = null;
                    // Chooses the group name. Artist mode uses the first artist's name ("" when
                    // there are no artists), album mode uses the album name, and folder mode uses
                    // the path before the last slash.
                    if (category == 1) {
                        if (music.getArtists().size() > 0) {
                            cacheName = music.getArtists().get(0).getName();
                        } else {
                            cacheName = "";
                        }
                    } else if (category == 2) {
                        cacheName = music.getAlbumName();
                    } else {
                        // For example "/sdcard/Music/a.mp3" gives "/sdcard/Music". A file directly
                        // under the root, "/a.mp3", gives "", which the blank check below turns
                        // into "/".
                        cacheName = path.subSequence(0, path.lastIndexOf("/")).toString();
                    }
                    if (cacheName != null) {
                        cacheName = cacheName.trim();
                    }
                    // After this fallback the name is never blank: folders fall back to "/" and
                    // artists or albums to the localized unknown string. That is why substring(0,
                    // 1) below always has a first character.
                    if (StringUtils.isBlank(cacheName)) {
                        if (category == 3) {
                            cacheName = "/";
                        } else {
                            cacheName = getResources().getString(R.string.unknown);
                        }
                    }
                    // Artist and album modes take the index letter from the first artist's or the
                    // album's metadata when it is present. Folder mode always derives it from the
                    // pinyin of the first character.
                    categoryChar = null;
                    if (category == 1) {
                        if (music.getArtists().size() > 0) {
                            categoryChar = music.getArtists().get(0).getCategoryChar();
                        }
                    } else if (category == 2) {
                        categoryChar = music.getAlbum().getCategoryChar();
                    }
                    // Folders are indexed by the directory's name as returned by
                    // TextFileUtils.getFileName, not by its full path, so the letter matches the
                    // name shown on the row.
                    pinyinKey = category == 3 ? TextFileUtils.getFileName(cacheName) : cacheName;
                    String key1 = pinyinKey.substring(0, 1);
                    // Only the first song whose name starts with a given character fixes that
                    // character's letter. Later songs starting with the same character reuse it
                    // even if their own metadata carries another letter. If no letter can be
                    // found, nothing is stored, and the row later falls back to "W".
                    if (!categoryCharMap.containsKey(key1)) {
                        if (categoryChar == null) {
                            categoryChar = PinyinUtils.getPinyinFirstLetter(key1).toUpperCase();
                        }
                        if (categoryChar != null) {
                            categoryCharMap.put(key1, categoryChar);
                        }
                    }

                    // The id stays 0 in folder mode and for songs without an artist, so within one
                    // name those songs share a single bucket.
                    long id = 0;
                    if (category == 2) {
                        id = music.getAlbum().getId();
                    } else if (category == 1) {
                        id = music.getArtists().size() > 0 ? music.getArtists().get(0).getId() : 0;
                    }
                    // Buckets are created lazily. The same name with different ids, such as two
                    // albums with one title, gets separate buckets and becomes separate rows.
                    if (!map.containsKey(cacheName)) {
                        map.put(cacheName, new LongSparseArray<List<LocalMusicInfo>>());
                    }
                    if (map.get(cacheName).get(id) == null) {
                        map.get(cacheName).put(id, new ArrayList<LocalMusicInfo>());
                    }
                    map.get(cacheName).get(id).add(music);

                    key = cacheName + "\t" + id;
                    // Each song overwrites the singer for its key, so the last song of an album
                    // group decides the singer shown.
                    if (category == 2 && cacheName != null) {
                        singerMap.put(key, StringUtils.isBlank(music.getSingerName()) ? "" : music.getSingerName());
                    }
                    // Only the first image found for a key is kept. Artist images are stored only
                    // for artist ids above 0, as a cache path derived from that id, and album
                    // images as the album's image URL.
                    if (!pathMap.containsKey(key)) {
                        if (category == 2) {
                            if (StringUtils.isNotBlank(music.getAlbum().getImage())) {
                                pathMap.put(key, music.getAlbum().getImage());
                            }
                        } else if (category == 1) {
                            if (music.getArtists().size() > 0 && music.getArtists().get(0).getId() > 0) {
                                pathMap.put(key, ImageUrlUtils.getCachePathById(music.getArtists().get(0).getId()));
                            }
                        }
                    }
                }
                // Songs without an id are merged into the first group of the same name that has one
                for (Map.Entry<String, LongSparseArray<List<LocalMusicInfo>>> entry : map.entrySet()) {
                    // Merges only when the name has both an id-0 bucket and another bucket. The
                    // target is the first non-zero key in ascending key order: with keys {0, 5,
                    // 9}, the id-0 songs join bucket 5 and bucket 0 is removed.
                    if (entry.getValue().size() > 1 && entry.getValue().get(0L) != null) {
                        long key1 = 0L;
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            if (entry.getValue().keyAt(i) != 0L) {
                                key1 = entry.getValue().keyAt(i);
                                break;
                            }
                        }
                        entry.getValue().get(key1).addAll(entry.getValue().get(0L));
                        entry.getValue().remove(0L);
                    }
                }

                // Sequential ids are unique within one load only. The delete callback uses them to
                // find the row to remove.
                int id = 0;
                for (Map.Entry<String, LongSparseArray<List<LocalMusicInfo>>> entry : map.entrySet()) {
                    for (int i = 0; i < entry.getValue().size(); i++) {
                        // Rebuilds the name, tab, id key for the singerMap and pathMap lookups.
                        // Merged id-0 songs therefore take the singer and image of the bucket they
                        // joined.
                        cacheName = entry.getKey() + "\t" + entry.getValue().keyAt(i);
                        String singer = "";
                        if (category == 2) {
                            singer = singerMap.get(cacheName);
                            if (singer == null) {
                                singer = "";
                            }
                        } else if (category == 3) {
                            // For folders the second name is the parent path with its trailing
                            // slash, e.g. "/sdcard/Music" gives "/sdcard/"; the root "/" gives "".
                            // bindItem joins name2, name1 and a separator to get the full folder
                            // path back.
                            singer = !entry.getKey().equals("/") ? entry.getKey().substring(0, entry.getKey().lastIndexOf("/") + 1) : "";
                        }
                        // Arguments are the display name (the directory name for folders), the
                        // singer or parent path, the song count, the category as the row type, and
                        // the generated id.
                        LocalMusicOtherEntry item = new LocalMusicOtherEntry(
                                category == 3 ? TextFileUtils.getFileName(entry.getKey()) : entry.getKey(),
                                singer, entry.getValue().valueAt(i).size(), category, id++);

                        item.setMusics(entry.getValue().valueAt(i));
                        if (pathMap.containsKey(cacheName)) {
                            item.setImageUri(pathMap.get(cacheName));
                        }
                        // Looks up the letter by the first character of the displayed name, the
                        // same character that keyed categoryCharMap, with "W" as the fallback.
                        categoryChar = categoryCharMap.get(item.getName1().substring(0, 1));
                        if (categoryChar == null) {
                            categoryChar = "W";
                        }
                        item.setCategoryChar(categoryChar);
                        ret.add(item);
                    }
                }

                Collections.sort(ret, new Comparator<LocalMusicOtherEntry>() {

                    @Override
                    public int compare(LocalMusicOtherEntry o1, LocalMusicOtherEntry o2) {
                        if (sortType == LocalMusicDao.SortType.sortReserved) {
                            // Count mode orders rows by song count, largest first: a group of 12
                            // songs comes before one of 3.
                            return o2.getCount() - o1.getCount();
                        } else {
                            return compareEntries(o1, o2);
                        }
                    }

                    // Entries whose category char is a letter A-Z come before all others
                    public int compareEntries(LocalMusicOtherEntry o1, LocalMusicOtherEntry o2) {
                        // A null name is treated as the letter W; otherwise the first code point
                        // of the category char is used.
                        int cc1 = o1.getName1() == null ? 'W' : o1.getCategoryChar().codePointAt(0);
                        int cc2 = o2.getName1() == null ? 'W' : o2.getCategoryChar().codePointAt(0);
                        int ren = 0;
                        // When one letter is within A–Z and the other is not, the A–Z letter wins:
                        // 'B' sorts before '#'. Otherwise the code points are subtracted, so 'A'
                        // comes before 'C'.
                        if ((cc1 < 'A' || cc1 > 'Z') && cc2 >= 'A' && cc2 <= 'Z') {
                            ren = 1;
                        } else if ((cc2 < 'A' || cc2 > 'Z') && cc1 >= 'A' && cc1 <= 'Z') {
                            ren = -1;
                        } else {
                            ren = cc1 - cc2;
                        }
                        // Ties on the letter are decided by the first code point of the name,
                        // larger first, and a row with a null name goes after one with a name.
                        if (ren == 0) {
                            if (o1.getName1() != null && o2.getName1() != null) {
                                ren = o2.getName1().codePointAt(0) - o1.getName1().codePointAt(0);
                            } else if (o1.getName1() == null) {
                                ren = 1;
                            } else if (o2.getName1() == null) {
                                ren = -1;
                            }
                        }
                        return ren;
                    }
                });
                return ret;
            }

            @Override
            public void onLoadError(Throwable e) {
                // Keeps the empty view hidden after a failed load; onDataLoaded, which shows it,
                // does not run on this path.
                emptyView.setVisibility(View.GONE);

            }

            @Override
            public void onDataLoaded(PagerListView<LocalMusicOtherEntry> lv, List<LocalMusicOtherEntry> data) {
                // The index bar works only when rows exist and the sort is by letter, because its
                // lookups scan for category chars.
                indexBar.setEnabled(!adapter.isEmpty() && sortType != LocalMusicDao.SortType.sortReserved);
                lv.markNoMoreData();
                indexBar.setListView(lv);
                // Lifts the index bar by the mini-player bar height when the host shows that bar,
                // so the bar does not cover the bottom letters. An empty result shows the empty
                // view instead, with its scan button.
                if (adapter.getCount() > 0) {
                    RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) indexBar
                            .getLayoutParams();
                    params.setMargins(0, 0, 0, ((ScanMusicActivity) getActivity()).isMiniBarVisible() ? list
                            .getMiniPlayerBarStubHeight() : 0);
                    indexBar.setLayoutParams(params);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Keeps the same index bar margin updated whenever the mini-player bar appears or hides
        // later.
        list.setOnMiniBarChangeListener(list.miniBarListenerFor((RelativeLayout.LayoutParams) indexBar
                .getLayoutParams(), indexBar));
        // Loads at once when the fragment was created with arguments. Otherwise loading waits for
        // a bundle through the base fragment's reload path.
        if (getArguments() != null) {
            reload(getArguments());
        }

        return root;
    }

    @Override
    public void onDetach() {
        // Puts back the title saved in loadData and rebuilds the host's options menu, because
        // loadData may have replaced the activity title.
        super.onDetach();
        ((BaseActivity) getActivity()).setTitle(title);
        ((MiniPlayerBaseActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean isTabPage() {
        return false;
    }

    @Override
    public boolean shouldReload(Bundle bundle) {
        // Resets the list's paging state and always asks for a reload.
        list.resetState();
        return true;
    }

    @Override
    public void setLoaded(boolean loaded) {
        // Clears musics on every call, so the next fetchList loads songs from the activity again
        // unless loadData supplies a list. The list state is reset only when loaded is false.
        super.setLoaded(loaded);
        if (!loaded) {
            list.resetState();
        }
        musics = null;
    }

    @Override public void loadData(Bundle bundle) {
        // Must run after onCreateView, since it uses the adapter, emptyView and list created
        // there.
        category = bundle.getInt(ScanMusicActivity.IntentKeys.keyType, 1);
        sortType = AppPreferences.getLocalMusicSortType(mapCategoryToSortType(category));
        // May be null when the caller passes no list; fetchList then loads from the activity.
        musics = (List<LocalMusicInfo>) bundle.getSerializable(ScanMusicActivity.IntentKeys.keyMusicList);
        adapter.setCheckBoxVisible(((ScanMusicActivity) getActivity()).isInEditMode());
        title = bundle.getString(ScanMusicActivity.IntentKeys.keyExtra);
        if (title == null) {
            title = getActivity().getTitle().toString();
        }
        String activityTitle = bundle.getString(ScanMusicActivity.IntentKeys.keyTitle);
        if (activityTitle != null) {
            ((BaseActivity) getActivity()).setTitle(activityTitle);
        }
        // Hides the empty view before loading. onDataLoaded shows it again only when no rows come
        // back.
        emptyView.setVisibility(View.GONE);
        list.loadData();
    }

    /**
     * Reports the new count to the host along with whether every row is now selected.
     */
    public void selectAll(boolean isSelectAll) {
        if (adapter != null) {
            adapter.selectAll(isSelectAll);
            int selectedCount = adapter.getSelectedCount();
            ((ScanMusicActivity) getActivity()).updateSelectionCount(selectedCount, selectedCount == adapter.getCount());
        }
    }

    public void setCheckBoxVisible(boolean visible) {
        if (adapter != null)
            adapter.setCheckBoxVisible(visible);
    }

    public void setPlayingId(long playingId) {
        if (adapter != null)
            adapter.setPlayingId(playingId);

    }

    // Category 1 = artist, 2 = album, anything else = folder
    private int mapCategoryToSortType(int separator) {
        // The result is only the AppPreferences key under which a sort choice is stored per
        // category. Category 3 and unknown values share one key.
        switch (separator) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
            default:
                return 4;
        }
    }

    /**
     * Also serves as the IndexBar's SectionIndexer, but only getPositionForSection does real work.
     */
    public class LocalMusicOtherAdapter extends BaseListAdapter<LocalMusicOtherEntry> implements SectionIndexer {

        /**
         * selectMode and checkBoxVisible are always set together in setCheckBoxVisible. View
         * holders read selectMode when they are built and on every bind.
         */
        private boolean selectMode = false;
        private boolean checkBoxVisible = false;
        /**
         * Selection is keyed by row position, not by entry id. A position never written reads as
         * false.
         */
        private SparseBooleanArray selectedPositions = new SparseBooleanArray();
        private long playingId;

        public LocalMusicOtherAdapter(Context context) {
            super(context);
        }

        public void setPlayingId(long id) {
            // Redraws only when the id actually changes, because every bound row checks whether it
            // holds this song.
            long old = playingId;
            playingId = id;
            if (old != id)
                notifyDataSetChanged();
        }

        public void setCheckBoxVisible(boolean visible) {
            // Redraws only on a real change. The redraw lets getView rebuild rows that were
            // created without a checkbox.
            boolean old = checkBoxVisible;
            this.checkBoxVisible = visible;
            this.selectMode = visible;
            if (old != visible)
                notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void selectAll(boolean isSelectAll) {
            // Writes every current position, so deselecting stores explicit false values rather
            // than removing keys.
            for (int i = 0; i < getCount(); i++) {
                selectedPositions.put(i, isSelectAll);
            }
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            int ret = 0;
            for (int i = 0; i < getCount(); i++) {
                if (selectedPositions.get(i))
                    ret++;
            }
            return ret;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;
            // A recycled row is rebuilt when select mode is on but its holder has no checkbox,
            // because the holder inflates the checkbox stub only if select mode was on when it was
            // created.
            if (convertView == null || convertView.getTag() == null
                    || (selectMode && ((ItemViewHolder) convertView.getTag()).checkBox == null)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.localmusic_item, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.bindItem(position);
            return convertView;
        }

        class ItemViewHolder {
            CheckBox checkBox;
            TextView nameText;
            TextView infoText;
            View actionButton;
            NeteaseMusicSimpleDraweeView coverImage;
            View itemView;
            CustomThemeLinearLayout itemArea;
            View infoArea;
            View playingMark;

            /**
             * Shapes the row for the category: 50 dp tall for folders, 78 dp for albums and 70 dp
             * for artists, with a cover sized and decorated per category.
             */
            public ItemViewHolder(View v) {
                this.itemView = v;
                itemView.findViewById(R.id.songIcon).setVisibility(View.GONE);
                this.itemArea = (CustomThemeLinearLayout) v.findViewById(R.id.realItemArea);
                this.itemArea.setPadding(NeteaseMusicUtils.dpToPx(10), itemArea.getPaddingTop(),
                        itemArea.getPaddingRight(), itemArea.getPaddingBottom());
                this.itemArea.setItemHeight(NeteaseMusicUtils.dpToPx(category == 3 ? 50 :
                        (category == 2 ? 78 : 70)), false);
                this.infoArea = itemArea.findViewById(R.id.songNameAndInfoArea);
                this.nameText = (TextView) v.findViewById(R.id.songName);
                this.infoText = (TextView) v.findViewById(R.id.songInfo);
                // The checkbox stub is inflated only in select mode. Holders built outside it keep
                // checkBox null, and bindItem skips all checkbox work for them.
                if (selectMode) {
                    this.checkBox = (CheckBox) ((ViewStub) v.findViewById(R.id.localMusicCB)).inflate();
                }
                this.actionButton = v.findViewById(R.id.actionBtn);
                this.coverImage = (NeteaseMusicSimpleDraweeView) ((ViewStub) v.findViewById(android.support.design.R.id.image)).inflate();
                if (category == 1 || category == 3)
                    ((LinearLayout.LayoutParams) coverImage.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(R.dimen.listLinePaddingRight);
                if (category == 2 || category == 1)
                    infoArea.getLayoutParams().height = NeteaseMusicUtils.dpToPx(60);
                playingMark = ((ViewStub) v.findViewById(R.id.playingMarkViewStub2)).inflate();
                coverImage.setPadding(0, 0, 0, 0);
                coverImage.setVisibility(View.VISIBLE);
                // Artist and album rows get a placeholder for an image loaded later, and album
                // covers get an extra background with wider right padding. Folder rows get a fixed
                // 30 dp folder icon that is tinted when the white theme is active.
                if (category != 3) {
                    if (category == 1) {
                        coverImage.getHierarchy().setPlaceholderImage(getResources().getDrawable(R.drawable.placeholder_avatar_150));
                        coverImage.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.localMusicOtherIconSize);
                    } else {
                        coverImage.getHierarchy().setPlaceholderImage(getResources().getDrawable(R.drawable.placeholder_disk_180));
                        coverImage.setBackgroundResource(R.drawable.list_cover_alb);
                        coverImage.setPadding(NeteaseMusicUtils.dpToPx(0.33f), NeteaseMusicUtils.dpToPx(0.33f),
                                NeteaseMusicUtils.dpToPx(11.33f), NeteaseMusicUtils.dpToPx(0.33f));
                        coverImage.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.localMusicOtherIconSize2);
                        infoArea.setPadding(NeteaseMusicUtils.dpToPx(7), infoArea.getPaddingTop(),
                                infoArea.getPaddingRight(), infoArea.getPaddingBottom());
                    }
                    coverImage.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.localMusicOtherIconSize);
                } else {
                    coverImage.setImageResource(R.drawable.list_icn_folder);
                    coverImage.getLayoutParams().width = coverImage.getLayoutParams().height = NeteaseMusicUtils.dpToPx(30);
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (NeteaseMusicApplication.getInstance().getThemeManager().isWhiteTheme()) {
                        ThemeUtils.tintDrawable(coverImage.getDrawable(), 0xFF3E3F43);
                    }
                }
            }

            void bindItem(final int position) {
                final LocalMusicOtherEntry item = getItem(position);
                // A null name shows the localized unknown string. The image lookup below still
                // tests the raw name.
                String name1 = item.getName1() == null ? getResources().getString(R.string.unknown) : item.getName1();
                // For folders, the rejoined full path, e.g. "/sdcard/" + "Music" + "/", is checked
                // against each key of the host's path-name map. The first key it contains, in map
                // iteration order, adds that key's label in brackets.
                if (item.getType() == 3) {
                    for (Map.Entry<String, String> entry : ((ScanMusicActivity) getActivity()).getPathNameMap().entrySet()) {
                        String joinedPath = item.getName2() + item.getName1() + File.separator;
                        if (joinedPath.contains(entry.getKey())) {
                            name1 = name1 + " (" + entry.getValue() + ")";
                            break;
                        }
                    }
                }
                nameText.setText(name1);
                // The info line is formatted from the song count and the second name, which is the
                // singer for albums and the parent path for folders.
                infoText.setText(NeteaseMusicApplication.getInstance().getString(
                        R.string.localMusicOtherDesc,
                        item.getCount(), item.getName2()));
                infoText.setVisibility(View.VISIBLE);
                // By default the cover comes from a remote search URL built from the name and
                // sized to the cover view, with the artist name added for albums. That URL is
                // replaced by a file URL when imageUri leads to an existing local file: for
                // artists imageUri is already a path, and for albums it is a URL mapped to its
                // cache path. With a null name and no file, the URL stays null.
                if (item.getType() != 3) {
                    String url = null;
                    if (item.getName1() != null) {
                        url = ImageUrlUtils.getThumbnailUrlNoQuality(ApiRequest.apiBase + "search/" + (item.getType() == 2 ? "album" : "artist") + "/pic?name=" + URLEncoder.encode(item.getName1()), coverImage.getLayoutParams().width, coverImage.getLayoutParams().height);
                        if (item.getType() == 2) {
                            url = url + "&artistname=" + URLEncoder.encode(item.getName2());
                        }
                    }
                    if (StringUtils.isNotBlank(item.getImageUri())) {
                        File imgFile;
                        if (item.getType() == 1) {
                            imgFile = new File(item.getImageUri());
                        } else {
                            imgFile = new File(ImageUrlUtils.getCachePathByUrl(item.getImageUri()));
                        }
                        if (imgFile.exists()) {
                            url = "file://" + imgFile.getAbsolutePath();
                        }
                    }
                    FrescoImageHelper.setImage(coverImage, url);
                }

                boolean isPlaying = false;
                // The playing mark is shown only outside select mode, for any group containing the
                // current playing id.
                if (!selectMode && item.ifContainMusicId(playingId)) {
                    isPlaying = true;
                }
                playingMark.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
                if (checkBox != null) {
                    // The old listener is removed before setChecked, so restoring a recycled row's
                    // state does not fire the previous position's callback and write stale values.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(selectedPositions.get(position));
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Stores the change, tells the host the new count and whether all rows
                            // are selected, then redraws.
                            selectedPositions.put(position, isChecked);
                            int selectedCount = getSelectedCount();
                            ((ScanMusicActivity) context).updateSelectionCount(selectedCount, selectedCount == getCount());
                            notifyDataSetChanged();
                        }
                    });
                }
                // In select mode a tap anywhere on the row toggles the checkbox. Outside it, the
                // item area opens the group and the action button opens the menu.
                if (selectMode) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkBox.performClick();
                        }
                    });
                } else {
                    itemArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the group's songs in LocalMusicFragment, passing the category
                            // under keyAllowSelect. The fragment is added over this list in
                            // localMusicContainer and put on the back stack, so Back returns here.
                            Bundle args = new Bundle();
                            args.putSerializable(ScanMusicActivity.IntentKeys.keyMusicList, (Serializable) item.getMusics());
                            args.putString(ScanMusicActivity.IntentKeys.keyTitle, item.getName1());
                            args.putInt(ScanMusicActivity.IntentKeys.keyAllowSelect, category);
                            Fragment fragment = Fragment.instantiate(context, LocalMusicFragment.class.getName(), args);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.localMusicContainer, fragment, "LocalMusicListOtherChooseFragmentTag")
                                    .addToBackStack(null).commitAllowingStateLoss();
                            if (category == 1) {
                                LogWriter.logEvent("d162");
                            } else if (category == 2) {
                                LogWriter.logEvent("d163");
                            }
                        }
                    });
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The sheet title is the artist, album or folder info string built
                            // from the row's name.
                            MusicActionDialog.show(context,
                                    context.getString(category == 1 ? R.string.menuViewArtistInfo : (category == 2 ? R.string.menuViewAlbumInfo : R.string.menuViewFolderInfo), item.getName1()),
                                    BottomSheetMenuFactory.getLocalOtherMenuItems(context, item, new LocalMusicOtherSheet.OnEntryClickListener() {
                                        @Override
                                        public void onEntryClick(final LocalMusicOtherEntry clickedEntry, MusicAction action) {
                                            if (action == MusicAction.LocalPlay) {
                                                LogWriter.logEvent("d1313");
                                                // Plays the row's songs from index 0, as a local
                                                // playback source.
                                                List<LocalMusicInfo> l = item.getMusics();
                                                ArrayList<MusicInfo> list = new ArrayList<MusicInfo>(l);
                                                PlayerActivity.playMusicListAt(getActivity(), list, 0, 2, new PlayExtraInfo(-1, getString2(R.string.playSourceLocal), 12));
                                            } else if (action == MusicAction.LocalAddToPlayList) {
                                                LogWriter.logEvent("d1321");
                                                // Asks for confirmation first when the device is on
                                                // mobile data.
                                                if (NetworkUtils.isMobileConnected()) {
                                                    DialogHelper.showMessageDialog(getActivity(), R.string.localMusicNoWifi, R.string.goon, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            addEntryToPlaylist(clickedEntry);
                                                        }
                                                    });
                                                } else {
                                                    addEntryToPlaylist(clickedEntry);
                                                }
                                            } else if (action == MusicAction.LocalDelete) {
                                                LogWriter.logEvent("d1332");
                                                List<LocalMusicInfo> musicInfos = clickedEntry.getMusics();
                                                final ScanMusicActivity activity = (ScanMusicActivity) getActivity();
                                                // Asks for confirmation and then deletes the group's
                                                // songs. On success the row with the same generated
                                                // id is removed, the list is redrawn and the host
                                                // refreshes its fragments. The toast reports a
                                                // permission failure when some files failed for lack
                                                // of permission, otherwise success or failure.
                                                ScanMusicActivity.confirmDelete(
                                                        getActivity(),
                                                        new DeleteLocalMusicTask(getActivity(), new DeleteLocalMusicTask.DeleteCallback() {
                                                            @Override
                                                            public void onResult(boolean success, Set<Long> foo, int failCountDueToPermission) {
                                                                if (success) {
                                                                    for (Iterator<LocalMusicOtherEntry> iter = getItems().iterator(); iter.hasNext(); ) {
                                                                        LocalMusicOtherEntry item = iter.next();
                                                                        if (item.getId() == clickedEntry.getId()) {
                                                                            iter.remove();
                                                                            break;
                                                                        }
                                                                    }
                                                                    notifyDataSetChanged();
                                                                    ((ScanMusicActivity) getActivity()).refreshFragments();
                                                                }
                                                                PlaybackDialogs.showToastResId(success ? (failCountDueToPermission > 0 ? R.string.delFailDueToPermission : R.string.delSuc) : R.string.delFail);
                                                            }
                                                        }),
                                                        musicInfos);
                                            }
                                        }
                                    }));
                        }
                    });
                }

                // INVISIBLE keeps the button's space while the playing mark is shown, so the row
                // layout does not shift.
                actionButton.setVisibility(selectMode ? View.GONE : (isPlaying ? View.INVISIBLE : View.VISIBLE));
                if (checkBox != null)
                    checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
                // Artist and album rows hide the info line in select mode. Folder rows always show
                // it.
                if (item != null && (item.getType() == 1 || item.getType() == 2)) {
                    infoText.setVisibility(!selectMode ? View.VISIBLE : View.GONE);
                }
            }
        }

        @Override
        public Object[] getSections() {
            // getSections returns null, and getSectionForPosition always answers 0; only position
            // lookup by letter is supported.
            return null;
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns the first row whose category char starts with the section's character,
            // shifted by the header count, or -1 when none match. For example section 'C' maps to
            // the first row filed under C.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = getItem(i).getCategoryChar();
                char firstChar = sortStr.charAt(0);
                if (firstChar == section) {
                    return i + list.getHeaderViewsCount();
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }
    }

    /**
     * In edit mode this only shows a toast, chosen by whether an upgrade or an image and lyric job
     * is running, and returns. Otherwise it starts LocalMusicMatchService with the group's song
     * ids.
     */
    private void addEntryToPlaylist(LocalMusicOtherEntry item) {
        if (((ScanMusicActivity) getActivity()).isInEditMode()) {
            if (TotalUpgradeManager.isUpgrading()) {
                PlaybackDialogs.showToastResId(R.string.localMusicUpgradingAndWait);
            } else if (ImageLyricManager.isRunning()) {
                PlaybackDialogs.showToastResId(R.string.getLIGettingHintForScanActivity);
            } else {
                PlaybackDialogs.showToastResId(R.string.localMusicAddToPlaylistAndWait);
            }
            return;
        }
        Intent intent = new Intent(getActivity(), LocalMusicMatchService.class);
        intent.setAction("start");
        List<Long> ids = new ArrayList<Long>();
        Map<String, List<Long>> idMap = new HashMap<String, List<Long>>();
        for (MusicInfo info : item.getMusics()) {
            ids.add(info.getId());
        }
        // The ids are keyed by the group name, with the unknown string standing in for a null
        // name. The same id list is also sent as musicPaths, and the row type as importType.
        idMap.put(item.getName1() == null ? getResources().getString(R.string.unknown) : item.getName1(), ids);
        intent.putExtra("musicIdPlayListMap", (Serializable) idMap);
        intent.putExtra("musicPaths", (Serializable) ids);
        intent.putExtra("importType", item.getType());
        getActivity().startService(intent);
    }

    @Override
    public boolean applySort(int sortType) {
        // Refuses while a load is running and returns false so the host knows the sort was not
        // applied.
        if (list.isLoading()) {
            PlaybackDialogs.showToastResId(R.string.plLoadDataManage);
            return false;
        }
        // The index bar stays disabled until onDataLoaded decides again. The reload regroups the
        // cached musics list unless setLoaded has cleared it.
        indexBar.setEnabled(false);
        this.sortType = sortType;
        AppPreferences.setLocalMusicSortType(mapCategoryToSortType(category), sortType);
        list.clearData();
        list.loadData();
        return true;
    }
}
