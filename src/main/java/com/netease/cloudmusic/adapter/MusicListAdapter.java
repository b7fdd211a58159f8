/*
 * Base adapter for song lists: it maps each song id to an integer state, and that state drives the
 * status icon, whether a song can be played and its text color. A subclass's getView calls
 * getItemView, which reuses or builds a row holder through createViewHolder. The holder's bind
 * then fills the name, singer and album, MV and SQ icons, status icon, menu button, colors and the
 * tap-to-play listener. A row tap goes through playFromPosition, which builds the list handed to
 * PlayerActivity. listId, listIndex and selectedId let updateSelection decide when the highlighted
 * song needs a redraw, and the static refreshStates loads states from the download manager.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.theme.ui.CustomThemeIconImageView;
import com.netease.cloudmusic.theme.ui.CustomThemeLinearLayout;
import com.netease.cloudmusic.theme.ui.CustomThemeProgressBar;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetItem;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicMenuItems;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 音乐列表Adapter的父类<br>
 * 包含列表项的视图管理<br>
 * 子类需提供列表项所用的视图
 */

public abstract class MusicListAdapter<T extends MusicInfo> extends BaseListAdapter<T> {
    protected static final int countWidth = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.musicListCountWidth);
    protected static final int playAllPadding = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.playAllPaddingLeft);
    /**
     * Resolved once when the class loads, so both colors hold the theme values from that moment.
     */
    public static final int unavailableColor = NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.nightY7);
    public static final int availableColor = NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.nightY9);

    public ConcurrentHashMap<Long, Integer> getMusicStates() {
        return musicStates;
    }

    /**
     * Replaces the map outright; after this, the adapter reads and writes the caller's map
     * directly.
     */
    public void setMusicStates(ConcurrentHashMap<Long, Integer> musicStates) {
        this.musicStates = musicStates;
    }

    /**
     * 当前列表中音乐的<tt>MusicId</tt>,及其对应的<tt>MusicState</tt>
     */
    protected ConcurrentHashMap<Long, Integer> musicStates = new ConcurrentHashMap<Long, Integer>();
    /**
     * Set when updateSelection picks a new song in this list, so that moving to another list later
     * returns one refresh to clear the highlight.
     */
    private boolean changed = false;

    public MusicListAdapter(Context context) {
        super(context);
    }

    public MusicListAdapter(Context context, int type) {
        super(context);
        this.adapterType = type;
    }

    /**
     * 是否过滤掉不能播放的音乐<br>
     * 如果为<tt>true</tt>的话，则在播放点击<tt>item</tt>的时候，将<tt>List</tt>中所有可以播放的<tt>item</tt>重新组合成一个新的<tt>List</tt>，并相应调整点击的音乐在新的<tt>List</tt>中的位置<br>
     * 如果为<tt>false</tt>的话，将原<tt>List</tt>全部输入
     */
    public boolean filterPlayable = true;
    /**
     * Chooses the log events of the menu button, the menu items, whether cloud icons appear and
     * the special icons of type 14.
     */
    public int adapterType;
    protected long listId;
    protected int listIndex;
    /**
     * 0 means no song is selected; updateSelection resets it to 0 when the list no longer matches.
     */
    public long selectedId = 0;

    /**
     * The tag of a reused row is its holder; a view without a tag is replaced by a fresh inflate.
     * A null item leaves a reused row showing its previous song.
     */
    public View getItemView(int position, View convertView, ViewGroup parent, int layoutResId) {

        MusicItemHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            holder = (MusicItemHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(layoutResId, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        }

        MusicInfo item = getItem(position);
        if (item != null) {
            holder.bind(item, position);
        }

        return convertView;
    }

    public void clearStates() {
        musicStates.clear();
    }

    /**
     * 设置某个音乐的 state
     */
    public void setState(Long musicId, int state, boolean force) {
        putState(musicId, state, force);
    }

    /**
     * 当force为true时，为强制放入state
     * 否则只有包含当前musicId的情况下才放入
     */
    public void setStatesFromMap(Map<Long, Integer> musicStates, boolean force) {

        if (musicStates == null || musicStates.size() == 0) {
            return;
        }

        for (Map.Entry<Long, Integer> entry : musicStates.entrySet()) {
            putState(entry.getKey(), entry.getValue(), force);
        }

    }

    /**
     * Without force, only ids already in the map are updated: given {1:2}, putState(3, 8, false)
     * does nothing, while putState(1, 8, false) gives {1:8}.
     */
    private void putState(Long musicId, int state, boolean force) {
        if (!force && !musicStates.containsKey(musicId)) {
            return;
        }

        musicStates.put(musicId, state);
    }

    /**
     * A null collection throws here because of the for-each loop.
     */
    public void setStatesForIds(Collection<Long> list, int state, boolean force) {
        for (Long musicId : list) {
            putState(musicId, state, force);
        }
    }

    public void updateStates(Collection<Long> list, int state, boolean force) {
        setStatesForIds(list, state, force);
    }

    /**
     * 获取 state 有的话返回，没有的话返回-1
     *
     * @param musicId
     * @return state
     */
    public int getState(Long musicId) {
        if (!musicStates.containsKey(musicId)) {
            return -1;
        }

        return musicStates.get(musicId);
    }

    public void removeStates(Collection<Long> musicIds) {
        // Removing through the key-set view also removes the matching entries from the map.
        musicStates.keySet().removeAll(musicIds);
    }

    /**
     * 获取state为2或8的<tt>musicId</tt>合集
     *
     * @return
     */
    public HashSet<Long> getAvailableIds() {
        // States 2 and 8 are the ones bindStatIcon draws as downloaded.
        HashSet<Long> ids = new HashSet<Long>();
        for (Long item : musicStates.keySet()) {
            if (musicStates.get(item) == 2
                    || musicStates.get(item) == 8) {
                ids.add(item);
            }
        }

        return ids;
    }

    public abstract class BaseItemHolder {
        public abstract void bind(final MusicInfo musicInfo, int position);

    }

    /**
     * 绑定事件回调
     */
    protected ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        public void onItemClick(int position, MusicInfo musicInfo);
    }

    /**
     * 将源头页面的数据提供者回调
     */
    protected MusicInfoCallback sourceProvider;

    /**
     * This callback reaches MusicMenuItems.build through buildMenuItems; setMusicInfoCallback and
     * setDeleteCallback write the same field, so the last call wins.
     */
    public void setSourceProvider(MusicInfoCallback callback) {
        sourceProvider = callback;
    }

    public void setMusicInfoCallback(MusicInfoCallback callback) {
        setSourceProvider(callback);
    }

    public void setDeleteCallback(MusicInfoCallback callback) {
        setSourceProvider(callback);
    }

    protected PlayExtraInfo extraInfo;

    public void setExtraInfo(PlayExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Goes through getExtraInfo, so a subclass override of that method decides the source set
     * here.
     */
    public void applyMusicSource(MusicInfo musicInfo) {
        musicInfo.setMusicSource(getExtraInfo());
    }

    public PlayExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public PlayExtraInfo getPlayExtraInfo() {
        return getExtraInfo();
    }

    /**
     * A missing item gives id 0.
     */
    @Override
    public long getItemId(int position) {
        MusicInfo musicInfo = getItem(position);
        return musicInfo == null ? 0 : musicInfo.getId();
    }

    // setPlaySource, setPlayExtraInfo and setPlayStates: the names AlbumFragment calls these by.
    public void setPlaySource(long listId, int listIndex) {
        setListPosition(listId, listIndex);
    }

    public void setPlayExtraInfo(PlayExtraInfo extraInfo) {
        setExtraInfo(extraInfo);
    }

    public void setPlayStates(Map<Long, Integer> musicStates, boolean force) {
        setStatesFromMap(musicStates, force);
    }

    /**
     * updateSelection compares this pair to decide whether a selection belongs to this list.
     */
    public void setListId(long listId, int listIndex) {
        this.listId = listId;
        this.listIndex = listIndex;
    }

    public void setListPosition(long listId, int listIndex) {
        setListId(listId, listIndex);
    }

    public long getListId() {
        return listId;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    /**
     * Stores its argument as listIndex, the same field setListIndex writes.
     */
    public void setPlayType(int listIndex) {
        setListIndex(listIndex);
    }

    public void setFilterPlayable(boolean filterPlayable) {
        this.filterPlayable = filterPlayable;
    }

    /**
     * Caches the row's views by id; an id absent from the inflated layout leaves its field null.
     */
    public class MusicItemHolder extends BaseItemHolder {
        public View nameAndInfoArea;
        public CustomThemeLinearLayout container;
        public CustomThemeIconImageView statIcon;
        public CustomThemeHighlightTextView songInfoText;
        public ImageView actionButton;
        public CustomThemeHighlightTextView songNameText;
        public ImageView mvIcon;
        public ImageView songIcon;
        public View songNameContainer;
        public View songInfoContainer;

        public MusicItemHolder(View view) {
            container = (CustomThemeLinearLayout) view.findViewById(R.id.musicListItemContainer);
            nameAndInfoArea = view.findViewById(R.id.songNameAndInfoArea);
            statIcon = (CustomThemeIconImageView) view.findViewById(R.id.songStat);
            songInfoText = (CustomThemeHighlightTextView) view.findViewById(R.id.songInfo);
            actionButton = (ImageView) view.findViewById(R.id.actionBtn);
            songNameText = (CustomThemeHighlightTextView) view.findViewById(R.id.songName);
            mvIcon = (ImageView) view.findViewById(R.id.mvIcon);
            songIcon = (ImageView) view.findViewById(R.id.songIcon);
            songNameContainer = view.findViewById(R.id.songNameContainer);
            songInfoContainer = view.findViewById(R.id.songInfoContainer);
        }

        /**
         * Empty hook, run before any other binding step.
         */
        public void onItemBound(final MusicInfo musicInfo, int position) {
        }

        /**
         * Empty hook, run last, after the click listener is set.
         */
        public void onItemPositionBound(MusicInfo data, int position) {
        }

        /**
         * 绑定数据和监听事件
         */
        @Override
        public void bind(final MusicInfo data, int position) {
            //{{为当前viewholder绑定一个数据
            //onItemBound 里面可以自行决定做什么
        	onItemBound(data, position);

        	bindSingerInfo(data);

        	bindSongName(data);

        	bindMvIcon(data);

        	bindStatIcon(data);
            //}}为当前viewholder绑定一个数据

            bindActionButton(data);

            bindTextColors(data);

            bindClickListener(data, position);
            onItemPositionBound(data, position);
        }

        /**
         * 调整容器的左边距: showCount为true时使用序号宽度作为背景左边距
         */
        public void setContainerPadding(boolean showCount, boolean noPaddingLeft) {
            if (showCount) {
                if (container.getPaddingLeft() != 0) {
                    container.setPadding(0, 0, 0, 0);
                }
                if (container.getBgPaddingLeft() != countWidth) {
                    container.setBgPaddingLeft(countWidth, false);
                }
            } else {
                int paddingLeft = noPaddingLeft ? 0 : playAllPadding;
                if (container.getPaddingLeft() != paddingLeft) {
                    container.setPadding(paddingLeft, 0, 0, 0);
                }
                if (container.getBgPaddingLeft() != playAllPadding) {
                    container.setBgPaddingLeft(playAllPadding, false);
                }
            }
        }

        /**
         * canHighLightMusic gets this adapter and filterPlayable; rows that fail it get the minor
         * text color and disabled icons.
         */
        public void bindTextColors(MusicInfo data) {
            //如果不可播放则改变文字的颜色
            if (!data.canHighLightMusic(MusicListAdapter.this,filterPlayable)) {
                songNameText.setTextColorOriginal(context.getResources().getColor(R.color.minorTextColor));
                songInfoText.setTextColorOriginal(context.getResources().getColor(R.color.minorTextColor));
                songIcon.setEnabled(false);
                mvIcon.setEnabled(false);
            } else {
            	songNameText.setTextColorOriginal(context.getResources().getColor(R.color.mainTextColor));
                songInfoText.setTextColorOriginal(context.getResources().getColor(R.color.mainTextSongInfoColor));
                songIcon.setEnabled(true);
                mvIcon.setEnabled(true);
            }
        }

        /**
         * The position is converted once when the row is bound and captured by the listener. In
         * filtering mode, the full list goes to playFromPosition, which drops songs that can't be
         * played. Otherwise the tapped song must be playable, and only the playable subset is
         * passed. itemClickListener is told only when playback was attempted.
         */
        public void bindClickListener(final MusicInfo data, int dataPosition_) {
            // 检查下播放位置
            final int dataPosition = toDataPosition(dataPosition_);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logImpression(data, dataPosition);
                    if (filterPlayable) {//播放所有
                        // When this returns true, the tap is handled there: nothing plays and
                        // itemClickListener is not called.
                        if (PlaybackDialogs.tryDownloadMusic(MusicListAdapter.this, data, context)) {
                            return;
                        }
                        playFromPosition(getMusicList(), dataPosition, getExtraInfo());
                    } else {
                        if (isPlayable(data)) {
                            playFromPosition(getPlayableMusic(), dataPosition, getExtraInfo());
                        } else {
                            PlaybackDialogs.showToastResId(R.string.noNetwork);
                            return;
                        }
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(dataPosition, data);
                    }
                }
            });
        }

        /**
         * The song and position are ignored here; a subclass override receives them.
         */
        public void logImpression(MusicInfo data, int dataPosition_) {
            LogWriter.logEvent("n111");
        }

        public void bindSongName(MusicInfo data) {
            songNameText.setText(
                    data.getMusicNameAndTransNames(null,filterPlayable));
        }

        /**
         * Dashes inside the album name become spaces, so the " - " separator appears only once;
         * for example, singer X with album A-B gives "X - A B".
         */
        public void bindSingerInfo(final MusicInfo data) {
            String singerInfo = data.getSingerName();
            if (StringHelper.isNotBlank(data.getAlbumName())) {
                singerInfo += " - " + StringHelper.replace(data.getAlbumName(), "-", " ");
            }
            songInfoText.setText(singerInfo);
        }

        /**
         * The click listener is only set when the song has an MV, and it does nothing if the
         * network check blocks.
         */
        public void bindMvIcon(final MusicInfo data) {
            if (data.isHasMV()) {
                mvIcon.setVisibility(View.VISIBLE);
                mvIcon.setClickable(true);
                mvIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("n118");
                        
                        if(PlaybackDialogs.checkNetworkBlocked(context)){
                        	return;
                        }
                        
                        PlayExtraInfo info = new PlayExtraInfo(data.getId(), null, 0, null, "icon");
                        MVActivity.launch(context, data.getMvId(), info);
                    }
                });
            } else {
                mvIcon.setVisibility(View.GONE);
                mvIcon.setClickable(false);
            }

            updateSqIcon(context, data, songIcon);

        }

        /**
         * The menu button logs an extra event for adapter types 5, 19 and 9, then sets the music
         * source before the dialog opens, so the menu actions see it.
         */
        public void bindActionButton(final MusicInfo data) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterType == 5 || adapterType == 19) {
                        LogWriter.logEvent("c249");
                    } else if (adapterType == 9) {
                        LogWriter.logEvent("k152");
                    }
                    LogWriter.logEvent("n112");
                    // 计算出来MusicSource
                    applyMusicSource(data);

                    MusicActionDialog.show(context, NeteaseMusicApplication.getInstance().getString(R.string.musicTitle, data.getMusicNameAndTransNames
                            	(null,filterPlayable,true)), data.getThirdTitle(isLocalAvailable(data)),buildMenuItems(data), true);
                }
            });
        }

        public ArrayList<? extends BottomSheetItem> buildMenuItems(MusicInfo data) {
            return MusicMenuItems.build(context, data, adapterType, sourceProvider);
        }

        /**
         * Looks up the state by the filter id, not the plain id, and stops any spinner left by a
         * recycled row first. States -1, 3 and 9 share one branch: cloud icon, third-party icon or
         * hidden. State 4 shows an animated spinner, states 2 and 8 show downloaded, and state 7
         * shows mobile. Any other value leaves the previous drawable.
         */
        public void bindStatIcon(MusicInfo data) {
            boolean showCloudQuality = shouldShowCloudIcon(data);
            statIcon.setVisibility(View.VISIBLE);
            if (statIcon.getDrawable() instanceof Animatable) {
                ((Animatable) statIcon.getDrawable()).stop();
            }
            switch (getState(data.getFilterMusicId())) {
                case -1:
                    if (showCloudQuality) {
                        statIcon.setNightSpecialForegroundColor(unavailableColor);
                        statIcon.setImageResource(R.drawable.list_icn_cloud);
                    } else if (data.showOtherPlatformMusicIcon()) {
                        statIcon.setNightSpecialForegroundColor(unavailableColor);
                        statIcon.setImageResource(R.drawable.list_icn_third_party);
                    } else {
                        statIcon.setVisibility(View.GONE);
                    }
                    break;
                case 0:
                case 1:
                case 6:
                    statIcon.setImageResource(showCloudQuality ? R.drawable.list_icn_cloud_ready
                            : R.drawable.list_icn_dld_gray);
                    break;
                case 4:
                    statIcon.setImageDrawable(CustomThemeProgressBar.getCustomThemeProgressBarSmallDrawable());
                    if (statIcon.getDrawable() instanceof Animatable) {
                        ((Animatable) statIcon.getDrawable()).start();
                    }
                    break;
                case 2:
                case 8:
                    // For adapter type 14, negative ids show the mobile icon in the unavailable
                    // color instead of the downloaded one.
                    if (adapterType == 14){
                        statIcon.setImageResource(data.getId()<0?R.drawable.list_icn_mobile:R.drawable.list_icn_dld_ok);
                        statIcon.setNightSpecialForegroundColor(data.getId()<0?unavailableColor:availableColor);
                    } else {
                        statIcon.setNightSpecialForegroundColor(availableColor);
                        statIcon.setImageResource(showCloudQuality ? R.drawable.list_icn_cloud_ok
                                : R.drawable.list_icn_dld_ok);
                    }
                    break;
                case 7:
                	statIcon.setNightSpecialForegroundColor(unavailableColor);
                    statIcon.setImageResource(R.drawable.list_icn_mobile);
                    break;
                case 3:
                case 9:
                    if (showCloudQuality) {
                        statIcon.setNightSpecialForegroundColor(unavailableColor);
                        statIcon.setImageResource(R.drawable.list_icn_cloud);
                    } else if (data.showOtherPlatformMusicIcon()) {
                        statIcon.setNightSpecialForegroundColor(unavailableColor);
                        statIcon.setImageResource(R.drawable.list_icn_third_party);
                    } else {
                        statIcon.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Keeps list order; null songs are dropped because isPlayable rejects them.
     */
    public ArrayList<MusicInfo> getPlayableMusic() {
        List<T> list = getMusicList();
        ArrayList<MusicInfo> resultList = new ArrayList<MusicInfo>();
        for (MusicInfo info : list) {
            if (isPlayable(info)) {
                resultList.add(info);
            }
        }
        return resultList;
    }

    public List<T> getMusicList() {
        return this.getItems();
    }

    /**
     * Identity here; the result is what bindClickListener and playFromPosition use as the item
     * index.
     */
    public int toDataPosition(int position) {
        return position;
    }

    /**
     * A song with audio in the play cache counts as playable whatever its stored state. A null song
     * never counts.
     */
    public boolean isPlayable(MusicInfo musicInfo) {
        return musicInfo != null && (MusicInfo.canPlayState(getState(musicInfo.getFilterMusicId())) //可以播放的状态
                || PlayService.hasCachedMusic(musicInfo.getFilterMusicId())); //或者是已缓存的
    }

    public boolean canPlayLocally(MusicInfo musicInfo) {
        return isPlayable(musicInfo);
    }

    /**
     * A song with no stored state passes -1 to musicFileExistState.
     */
    public boolean isLocalAvailable(MusicInfo musicInfo) {
        int state = getState(musicInfo.getFilterMusicId());
        return MusicInfo.musicFileExistState(state);
    }

    /**
     * 列表id和序号与当前相同时更新选中的音乐
     *
     * @param listId
     * @param listIndex
     * @param musicId
     * @return 是否需要刷新
     */
    public boolean updateSelection(long listId, int listIndex, long musicId) {
        boolean refresh;//副作用操作,false不刷新
        if (this.listId == listId && this.listIndex == listIndex) {//当前列表id
            if (selectedId != musicId) {//当前列表选中id
                selectedId = musicId;
                changed = true;
                refresh = true;
            } else {
                refresh = false;
            }
        } else {
            selectedId = 0;
            refresh = changed;
            changed = false;
        }
        return refresh;
    }

    @Override
    public void clear2() {
        super.clear2();
    }

    public long getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    public abstract MusicItemHolder createViewHolder(View view);

    /**
     * 从选中的位置开始, 将传入的音乐播放
     */
    public void playFromPosition(List<? extends MusicInfo> musics, int po, PlayExtraInfo extraInfo) {
        if (musics == null || musics.size() == 0) {
            PlaybackDialogs.showToastRes(context, R.string.noMusicToPlay);
            return;
        }
        ArrayList<MusicInfo> playableMusicList = new ArrayList<MusicInfo>();
        int pos = po;
        // Finds the tapped song in musics by filter id, which handles the shorter playable-only
        // list passed by bindClickListener; if the song is absent, the start stays at po.
        if (!filterPlayable) {
            boolean isExist = false;
            for (int i = 0; i < musics.size(); i++) {
                MusicInfo music = musics.get(i);
                if (music == null) {
                    continue;
                }
                if (music.getFilterMusicId() == this.getItem(po).getFilterMusicId()) {
                    pos = i;
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                pos = po;
            }
            playableMusicList.addAll(musics);
        } else {
            for (int i = 0; i < musics.size(); i++) {
                // 判断是否可以播放
                MusicInfo music = musics.get(i);
                // Every skipped song before `po` moves the start back by one. Example:
                // `po`=3, songs 1 and 3 unplayable, so `pos`=2. If the tapped song itself is
                // skipped, playback starts at the next playable one.
                if (music != null && (isPlayable(music) || music.canPlayMusicOnline())) {
                    playableMusicList.add(music);
                } else if (po > i) {
                    pos--;
                }
            }
        }
        // The list is never null here; it is empty when every song was skipped.
        if (playableMusicList == null || playableMusicList.size() == 0) {
            PlaybackDialogs.showToastRes(context, R.string.noMusicToPlay);
            return;
        }
        // Covers a tapped song that is skipped with nothing playable after it. Example: 4 songs,
        // po=3, only song 3 skipped, so pos stays 3 while the list has 3 entries, and playback
        // starts at 0.
        if (pos > playableMusicList.size() - 1 || pos < 0) {
            pos = 0;
        }
        PlayerActivity.launch(context, playableMusicList, pos, 2, extraInfo);
    }

    /**
     * Cloud icons appear only for adapter types 1, 2, 3 and 7, and only for songs that ask for
     * one.
     */
    private boolean shouldShowCloudIcon(MusicInfo data) {
        return data.needShowCloudIcon() && (this.adapterType == 1
                || this.adapterType == 7
                || this.adapterType == 2
                || this.adapterType == 3);
    }

    /**
     * Collects the ids of the non-null songs and queries the download manager for them. Ids
     * reported as -1 whose file LocalMusicManager finds are raised to state 2. Every result is
     * written with force, so songs the adapter has not tracked yet are added.
     */
    public static void refreshStates(Collection<MusicInfo> data, MusicListAdapter adapter) {
        if(data==null||data.size()==0||adapter==null){
            return;
        }
        
        ArrayList<Long> ids = new ArrayList<Long>();
        
        ArrayList<Long> ids_loca = new ArrayList<Long>();
        
        ArrayList<Long> ids_cloud = new ArrayList<Long>();
        
        for(MusicInfo info:data){
            if(info==null){
                continue;
            }
            
            ids.add(Long.valueOf(info.getId()));
            
        }

        HashMap<Long, Integer> statesFromDownloader = null;

        HashMap<Long, Integer> statesFromCloud = null;
        
        statesFromDownloader = NeteaseMusicApplication.getInstance()
                .getDownloadManager().queryMusicStates(ids);

        // Calling put on a key that already exists changes only its value, which a HashMap allows
        // during iteration over its entries.
        for(Map.Entry<Long, Integer> entry:statesFromDownloader.entrySet()){
            if(entry.getValue()==-1){
                if(LocalMusicManager.getInstance().isMusicExists(entry.getKey())){
                    statesFromDownloader.put(entry.getKey(), 2);
                }
            }
                    
        }

        statesFromCloud = NeteaseMusicApplication.getInstance()
                .getDownloadManager().queryMusicStates(ids_loca);

        // Keys are collected first and removed afterwards, because removing them from the map
        // while iterating its key set would throw ConcurrentModificationException.
        List<Long> removeList = new ArrayList<Long>();
        for(Iterator<Long> iterator = statesFromCloud.keySet().iterator();iterator.hasNext();){
            long key = iterator.next();
            if(statesFromCloud.get(key) == -1){
                removeList.add(key);
            }
        }
        for(long key:removeList){
            statesFromCloud.remove(key);
        }
        
        adapter.setStatesFromMap(statesFromDownloader, true);
        adapter.setStatesFromMap(statesFromCloud, true);

        // The keys dropped above for state -1 are forced to state 8.
        adapter.setStatesForIds(removeList, 8, true);
        adapter.setStatesForIds(ids_cloud, 7, true);
        
    }
	/**
	 * Sizes shrink as the number gets more digits: 0-9 at 16dp, 10-99 at 15dp, 100-999 at 14dp,
	 * anything larger at 13dp; for example, 120 gives 14dp. A negative index or null view changes
	 * nothing.
	 */
	public static void setIndexTextSize(TextView textView, int index) {
    	if(index<0||textView==null){
    		return;
    	}
        
        if (index < 10) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(16));
        } else if (index >= 10 && index < 100) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(15));
        } else if (index >= 100 && index < 1000) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(14));
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(13));
        }
        
    }
	/**
	 * The state drawable pairs the SQ icon with list_icn_sq_sml_dis, and bindTextColors later
	 * toggles songIcon's enabled flag. Songs that are not SQ get the icon cleared and hidden.
	 */
	public static void updateSqIcon(Context ctx,MusicInfo data,ImageView sqIcon_){
		if (data == null || sqIcon_ == null || ctx==null) {
        	return;
        }
		if (data.isSQ()) {
            sqIcon_.setImageDrawable(NeteaseMusicUtils.createStateDrawable(ctx,
                    R.drawable.list_icn_sq_sml, -1, -1,
                    R.drawable.list_icn_sq_sml_dis));
            sqIcon_.setVisibility(View.VISIBLE);
        } else {
            sqIcon_.setImageDrawable(null);
            sqIcon_.setVisibility(View.GONE);
            
        }
	}
}
