/*
 * Shows the play queue as a bottom sheet list. It marks the playing track and greys out rows whose
 * play state does not allow playback. From each row the user can play, remove or trace a song's
 * source, and the header can clear the queue or save it to a playlist. refreshList loads the rows
 * from PlayService.getPlayingList(), while a PlayStateLoadTask fills the shared playStates map
 * that bindSong reads to decide which rows are enabled. Taps are not applied here; they are posted
 * as what-codes to the host PlayControlActivity. handleMessage takes what-codes in and updates
 * currentMusic, currentIndex and currentProgram before redrawing. setupContent must run first,
 * since it creates adapter and listView; onSheetShown starts the state load and onSheetDismissed
 * cancels it.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.support.v4.graphics.ColorUtils;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.DailyRcmdMusicActivity;
import com.netease.cloudmusic.activity.ListenMusicRankActivity;
import com.netease.cloudmusic.activity.MyDownloadMusicActivity;
import com.netease.cloudmusic.activity.MyPrivateCloudActivity;
import com.netease.cloudmusic.activity.NewMusicAndAlbumActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioAndProgramBillboardActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.SimilarRecommendActivity;
import com.netease.cloudmusic.activity.TrackDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SimpleMusicInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.theme.ui.ThemePlayingMarkView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bottom sheet built on BaseBottomSheetDialog; only the two static show methods and same-package
 * code can construct it.
 */
public class BottomSheetPlaylistDialog extends BaseBottomSheetDialog {

    private BottomSheetListView listView;
    private PlaylistAdapter adapter;
    /**
     * When true, bindSong treats every row as enabled whatever its play state; it starts from
     * NeteaseMusicUtils.isSingleLoopMode() and afterwards changes only through setRandomMode.
     */
    private boolean randomMode = NeteaseMusicUtils.isSingleLoopMode();
    /**
     * Song id to play state, filled by PlayStateLoadTask and read by bindSong; this class only
     * adds entries, so states of songs that left the queue stay until the dialog is gone.
     */
    protected ConcurrentHashMap<Long, Integer> playStates = new ConcurrentHashMap<Long, Integer>();
    /**
     * The row whose id equals this one gets the playing mark, the source button and no row click
     * listener.
     */
    private MusicInfo currentMusic;
    /**
     * Used only when opening source types 2 and 22, to pass the program id along.
     */
    private Program currentProgram;
    /**
     * Row that scrollToCurrent brings into view; set from the application's play index or from
     * arg1 of message 290.
     */
    private int currentIndex;
    private CustomThemeTextView titleView;
    private CustomThemeTextView subButton;
    private CustomThemeTextView clearButton;
    /**
     * Kept so a newer load or a dismissal can cancel the running one.
     */
    PlayStateLoadTask loadTask;

    /**
     * Fetches play states for every song in the queue, then redraws the rows with them.
     */
    class PlayStateLoadTask extends NeteaseAsyncTask<Void, Void, Void> {

        public PlayStateLoadTask(Context context) {
            super(context);
        }

        @Override
        protected Void loadPlayStatesInBackground(Void... objects) {
            // Builds a MusicInfo holding only the id for each queued song, because
            // getMusicPlayStates takes a map of id to MusicInfo; null entries are skipped and
            // duplicate ids collapse into one key.
            Map<Long, MusicInfo> songInfoMap = new HashMap<Long, MusicInfo>();
            for (SimpleMusicInfo id : PlayService.getPlayingList()) {
                if (id != null) {
                    songInfoMap.put(id.getId(), new MusicInfo(id.getId()));
                }
            }
            // A null result leaves playStates as it was, so rows without a state stay disabled
            // unless randomMode is on.
            Map<Long, Integer> playStateList = MusicInfo.getMusicPlayStates(songInfoMap, false);
            if (playStateList != null) {
                for (Map.Entry<Long, Integer> entry : playStateList.entrySet()) {
                    // States are merged into the existing map rather than replacing it, so earlier
                    // results for other ids remain.
                    BottomSheetPlaylistDialog.this.playStates.put(entry.getKey(), entry.getValue());
                }
            }
            return null;
        }

        @Override
        protected void refreshAfterLoad(Void aVoid) {
            // The sheet may have closed or its activity may be finishing by the time loading ends;
            // touching views then would be pointless or unsafe, so the refresh is skipped.
            if (isShowing() == false || getHostActivity() == null || getHostActivity().isFinishing()) {
                return;
            }
            // false keeps the current items and only rebinds rows, so the new states change their
            // colours.
            refreshList(false);
        }
    }

    /**
     * Adapter over the queue's SimpleMusicInfo items; theme colours are read once when the adapter
     * is built, so a theme change needs a new adapter.
     */
    public class PlaylistAdapter extends BaseListAdapter<SimpleMusicInfo> {

        private final boolean nightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme();
        private final int normalC3Color = NeteaseMusicApplication.getInstance().getThemeManager().getColorByRes(R.color.normalC3);
        private final int normalC5Color = NeteaseMusicApplication.getInstance().getThemeManager().getColorByRes(R.color.normalC5);
        private final int normalC10Color = NeteaseMusicApplication.getInstance().getThemeManager().getColorByRes(R.color.normalC10);

        public PlaylistAdapter(Context context) {
            super(context);
        }

        @Override
        public void setItems(ArrayList<SimpleMusicInfo> items) {
            // Stores the list reference as given, with no copy; refreshList follows it with
            // notifyDataSetChanged.
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            PlaylistItemHolder itemHolder;
            // A recycled view without a holder tag is treated like a fresh one and inflated again.
            if (view == null || view.getTag() == null) {
                view = LayoutInflater.from(context).inflate(R.layout.bs_playlist_list_entry, null);
                itemHolder = new PlaylistItemHolder(view);
                view.setTag(itemHolder);
            } else {
                itemHolder = (PlaylistItemHolder) view.getTag();
            }
            final SimpleMusicInfo info = getItem(position);
            // bindSong must reset every listener and visibility, because the same holder is reused
            // for other positions.
            itemHolder.bindSong(position, info);
            return view;
        }

        /**
         * Caches one row's views and styles the source button once, when the row is inflated.
         */
        class PlaylistItemHolder {

            private View itemView;
            private ThemePlayingMarkView playingMark;
            private ImageView deleteButton;
            private CustomThemeTextView nameView;
            private CustomThemeTextView sourceView;

            private PlaylistItemHolder(View itemView) {
                this.itemView = itemView.findViewById(R.id.bs_playlist_list_item);
                this.playingMark = (ThemePlayingMarkView) itemView.findViewById(R.id.playListPlayingMark);
                this.sourceView = (CustomThemeTextView) itemView.findViewById(R.id.playingMusicSource);
                // With source text shown, the button is a rounded pill with a small link icon; p
                // is 3dp, so the text sits 6dp from the sides and 3dp from top and bottom.
                if (AppPreferences.isShowPlaySourceText()) {
                    sourceView.setText(NeteaseMusicApplication.getInstance().getString(R.string.playExtraInfoSource));
                    sourceView.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicApplication.getInstance().getResources().getDrawable(R.drawable.play_playlist_icn_link_sml), null, null, null);
                    sourceView.setBackgroundDrawable(NeteaseMusicUtils.createBackgroundDrawable(getHostActivity(), NeteaseMusicUtils.dpToPx(36f), 0, nightMode ? 0x26303134 : 0x26B2B2B2, 0,
                            nightMode ? 0x10303134 : 0x10B2B2B2));
                    int p = NeteaseMusicUtils.dpToPx(3.0f);
                    sourceView.setCompoundDrawablePadding(p);
                    sourceView.setPadding(2 * p, p, 2 * p, p);
                } else {
                    // Without text, only the alpha-adjusted link icon is shown, with 10dp padding
                    // except 5dp on the left.
                    sourceView.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createAlphaDrawable(R.drawable.play_playlist_icn_link, 127, 76), null, null, null);
                    sourceView.setText(null);
                    int padding = NeteaseMusicUtils.dpToPx(10.0f);
                    sourceView.setPadding(padding / 2, padding, padding, padding);
                }
                if (nightMode) {
                    ThemeUtils.tintDrawables(sourceView,
                            NeteaseMusicApplication.getInstance().getResources().getColor(R.color.nightY7));
                }
                this.sourceView.setText(AppPreferences.isShowPlaySourceText() ? NeteaseMusicApplication.getInstance().getString(R.string.playExtraInfoSource) : null);
                this.deleteButton = (ImageView) itemView.findViewById(R.id.playListMusicDelete);
                this.deleteButton.setImageDrawable(NeteaseMusicUtils.createAlphaDrawable(R.drawable.play_playlist_icn_delete, 127, 76));
                this.nameView = (CustomThemeTextView) itemView.findViewById(R.id.playListSongName);
            }

            protected void bindSong(int i, final SimpleMusicInfo info) {
                if (info != null) {
                    // && binds tighter than ||, so a row is enabled when randomMode is on, or when
                    // its state is known and MusicInfo.canPlayState accepts it; a song whose state
                    // has not loaded yet counts as disabled.
                    boolean enabled = randomMode || playStates.get(info.getId()) != null && MusicInfo.canPlayState(playStates.get(info.getId()));
                    // Title and subtitle colours: C3 and C5 for enabled rows, C10 for both when
                    // disabled.
                    int textColor1 = enabled ? normalC3Color : normalC10Color;
                    int textColor2 = enabled ? normalC5Color : normalC10Color;
                    // Ids are compared, not objects, so the current row is found even after the
                    // queue was reloaded.
                    if (currentMusic != null && currentMusic.getId() == info.getId()) {
                        NeteaseMusicUtils.log("IPlayerList", (Object) ("render cur music:" + currentMusic.getMusicName()));
                        playingMark.setVisibility(View.VISIBLE);
                        sourceView.setVisibility(View.VISIBLE);
                        if (AppPreferences.isShowPlaySourceText()) {
                            EventLogger.logEvent("g11d1");
                        }
                        // Current row colour: nightY1 at night, otherwise the theme colour; a
                        // disabled current row uses the same colour with alpha set to 76 of 255.
                        int textColor3;
                        if (nightMode) {
                            textColor3 = enabled ? NeteaseMusicApplication.getInstance().getThemeManager().getColorByRes(R.color.nightY1)
                                    : ColorUtils.setAlphaComponent(NeteaseMusicApplication.getInstance().getThemeManager().getColorByRes(R.color.nightY1), 76);
                        } else {
                            textColor3 = enabled ? NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor() :
                                    ColorUtils.setAlphaComponent(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(), 76);
                        }
                        // Both parts of the current row's text take this colour, since textColor1
                        // is copied from textColor2 further down.
                        textColor2 = textColor3;
                        final PlayExtraInfo playExtraInfo = info.getPlayExtraInfo();
                        PlayExtraInfo extraInfo = playExtraInfo;
                        // A type 19 source wraps another PlayExtraInfo in its obj, and the inner
                        // one is what the button opens.
                        if (playExtraInfo != null && playExtraInfo.getSourceType() == 19
                                && playExtraInfo.getObj() instanceof PlayExtraInfo) {
                            extraInfo = (PlayExtraInfo) playExtraInfo.getObj();
                        }
                        // Disables the button for sources that isSourceSupported rejects.
                        sourceView.setEnabled(isSourceSupported(extraInfo));
                        final PlayExtraInfo finalExtraInfo = extraInfo;
                        sourceView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (finalExtraInfo != null) {
                                    if (StringUtils.isBlank(finalExtraInfo.getSourceName()) == false) {
                                        PlaybackDialogs.showToastMessage(finalExtraInfo.getSourceName());
                                    }
                                }
                                // Returning false leaves the long press unconsumed, so the view's
                                // own long-click handling still runs after the toast.
                                return false;
                            }
                        });
                        sourceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The first tap while the text label is shown logs the event and
                                // turns the label preference off; later rows are built icon-only.
                                if (AppPreferences.isShowPlaySourceText()) {
                                    EventLogger.logEvent("g11d2");
                                    AppPreferences.hidePlaySourceText();
                                }
                                openSource(info, finalExtraInfo);
                            }
                        });
                        // The playing row gets no click action; a recycled view would otherwise
                        // keep a listener from its last position.
                        itemView.setOnClickListener(null);
                        textColor1 = textColor2;
                    } else {
                        playingMark.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE, so non-playing rows keep the same layout
                        // width as the current one.
                        sourceView.setVisibility(View.INVISIBLE);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Event id depends on isPlaylistMode, which is true when the
                                // player type is 1.
                                EventLogger.logEvent(("g" + (isPlaylistMode() ? "333" : "185")));
                                // The song is not started here; its id goes to the host activity
                                // as message 300.
                                sendPlayMessage(info.getId());
                            }
                        });
                    }
                    String mainTitle = info.getMusicName();
                    String subTitle = " - " + info.getSingerName();
                    // Example: name "Song" and singer "Band" give "Song - Band"; chars 0 to 4 are
                    // drawn at 15dp, and " - Band" at 11dp in textColor2.
                    SpannableString title = new SpannableString(mainTitle + subTitle);
                    title.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(15.0f)), 0, mainTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(11.0f)), mainTitle.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setSpan(new ForegroundColorSpan(textColor2), mainTitle.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(title);
                    // The base colour covers the main title; the subtitle's ForegroundColorSpan
                    // takes precedence over it.
                    nameView.setTextColor(textColor1);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventLogger.logEvent(("g" + (isPlaylistMode() ? "331" : "183")));
                            // Removal is likewise posted to the host, as message 290 carrying the
                            // song id.
                            sendRemoveMessage(info.getId());
                        }
                    });

                }
            }

            /**
             * Returns false for a null extra info or for source types 19, 13, 101, 8 and 20, and
             * true for any other type, such as 1.
             */
            private boolean isSourceSupported(PlayExtraInfo extraInfo) {
                boolean support = false;
                if (extraInfo != null) {
                    int sourceType = extraInfo.getSourceType();
                    if (sourceType != 19 && sourceType != 13 && sourceType != 101
                            && sourceType != 8 && sourceType != 20) {
                        support = true;
                    }
                }
                return support;
            }

            /**
             * Logs a click event, then opens the screen matching the source type with the song
             * marked when the target takes one; does nothing when either argument is null.
             */
            private void openSource(SimpleMusicInfo musicInfo, PlayExtraInfo extraInfo) {
                EventLogger.logEvent(("g" + (isPlaylistMode() ? "3162" : "133")));
                if (extraInfo != null && musicInfo != null) {
                    if (extraInfo.getSourceType() == 1) { //歌单
                        PlayListActivity.startWithTargetMusic(context, extraInfo.getSourceId(), musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 5) { //私信
                        // Prefers a Profile object in obj; otherwise it needs a non-zero source
                        // id, and with neither it only shows a toast.
                        if (extraInfo.getObj() instanceof Profile) {
                            PrivateMsgDetailActivity.start(context, (Profile) extraInfo.getObj());
                        } else if (extraInfo.getSourceId() != 0L) {
                            PrivateMsgDetailActivity.startChatWithUserId(context, extraInfo.getSourceId());
                        } else {
                            PlaybackDialogs.showToastResId(R.string.noPlayExtraSource);
                        }
                    } else if (extraInfo.getSourceType() == 10) { //artist
                        ArtistActivity.startWithTargetMusic(context, extraInfo.getSourceId(), musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 9) { //album
                        AlbumActivity.startWithTargetMusic(context, extraInfo.getSourceId(), musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 4) { //friend
                        ProfileActivity.startWithUserId(context, extraInfo.getSourceId());
                    } else if (extraInfo.getSourceType() == 3) { //排行榜
                        // The list id is read from obj's text, which must parse as a long; a null
                        // obj opens nothing.
                        if (extraInfo.getObj() != null) {
                            long sourceId = Long.parseLong(extraInfo.getObj().toString());
                            TrackDetailActivity.startByIds(context, sourceId, extraInfo.getSourceId());
                        }
                    } else if (extraInfo.getSourceType() == 14) { //每日推荐
                        DailyRcmdMusicActivity.startWithTargetMusic(context, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 15) { //推荐新音乐
                        // Types 15, 17, 16 and 18 open NewMusicAndAlbumActivity on tabs 0, 1, 2
                        // and 3.
                        NewMusicAndAlbumActivity.startWithTab(context, 0, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 17) {
                        NewMusicAndAlbumActivity.startWithTab(context, 1, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 16) {
                        NewMusicAndAlbumActivity.startWithTab(context, 2, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 18) {
                        NewMusicAndAlbumActivity.startWithTab(context, 3, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 12) {
                        ScanMusicActivity.launch(context, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 11) {
                        MyDownloadMusicActivity.startWithTargetMusic(context, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 50) {
                        MyPrivateCloudActivity.startWithTargetMusic(context, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 2) { //电台
                        // Passes the current program id, or -1 when there is no program.
                        RadioDetailActivity.startWithProgram(context, extraInfo.getSourceId(),
                                currentProgram != null ? currentProgram.getId() : -1L);
                    } else if (extraInfo.getSourceType() == 23) {
                        RadioAndProgramBillboardActivity.startWithTab(context, 0);
                    } else if (extraInfo.getSourceType() == 22) {
                        // Opens MyDownloadMusicActivity on tab 1 with the current program id, or 0
                        // when there is none.
                        MyDownloadMusicActivity.startWithTab(context, 1,
                                currentProgram != null ? currentProgram.getId() : 0L);
                    } else if (extraInfo.getSourceType() == 60) {
                        // Types 60 and 61 differ only in the 0 or 1 passed to
                        // ListenMusicRankActivity.
                        ListenMusicRankActivity.startWithTarget(context, extraInfo.getSourceId(), null, true,
                                0, musicInfo.getId());
                    } else if (extraInfo.getSourceType() == 61) {
                        ListenMusicRankActivity.startWithTarget(context, extraInfo.getSourceId(), null, true,
                                1, musicInfo.getId());
                    } else if (extraInfo.getSourceType() != 10 && extraInfo.getSourceType() != 100) {
                        // Most types here only explain the source in a toast; 103 and 104 open
                        // screens, and any type not listed does nothing.
                        if (extraInfo.getSourceType() == 6) {
                            PlaybackDialogs.showToastResId(R.string.sourceFromSearch);
                        } else if (extraInfo.getSourceType() == 102) {
                            PlaybackDialogs.showToastResId(R.string.sourceFromNearby);
                        } else if (extraInfo.getSourceType() == 7) {
                            PlaybackDialogs.showToastResId(R.string.sourceFromIdentifyMusic);
                        } else if (extraInfo.getSourceType() == 103) {
                            SimilarRecommendActivity.start(context, extraInfo.getSourceId());
                        } else if (extraInfo.getSourceType() == 104) {
                            RadioDetailActivity.start(context, extraInfo.getSourceId());
                        } else if (extraInfo.getSourceType() == 105) {
                            PlaybackDialogs.showToastResId(R.string.sourceFromRadioFM);
                        } else if (extraInfo.getSourceType() == 106) {
                            PlaybackDialogs.showToastResId(R.string.sourceFromSportFM);
                        } else if (extraInfo.getSourceType() == 107) {
                            PlaybackDialogs.showToastResId(R.string.sourceFromMessageAtMe);
                        } else if (extraInfo.getSourceType() == 24) {
                            PlaybackDialogs.showToastResId(R.string.sourceAwardTopList);
                        } else if (extraInfo.getSourceType() == 108) {
                            PlaybackDialogs.showToastResId(R.string.sourceProgramMusics);
                        }
                    } else {
                        ArtistActivity.startWithTargetMusic(context, extraInfo.getSourceId(), musicInfo.getId());
                    }
                    // Closes the sheet for every non-null pair, including types that opened
                    // nothing.
                    dismiss();
                }
            }
        }
    }

    BottomSheetPlaylistDialog(Context context, int themeResId, MusicInfo currentMusic) {
        super(context, themeResId);
        this.currentMusic = currentMusic;
    }

    /**
     * Program variant; program is dereferenced only when currentMusic is null, and its main song
     * then becomes the current music.
     */
    BottomSheetPlaylistDialog(Context context, int themeResId, Program program, MusicInfo currentMusic) {
        super(context, themeResId);
        this.currentProgram = program;
        this.currentMusic = currentMusic == null ? program.getMainSong() : currentMusic;
    }

    @Override
    protected void setupContent() {
        // Builds the sheet: background colour by theme, list at 0.521 of screen height, header
        // buttons, then wires them into slidingLayout from the base class.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.playlist_bottom_sheet_dialog_content_view, null);
        contentView.setBackgroundColor(
                getContext().getResources().getColor(NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ?
                        R.color.bottomSheetNormalBackgroundNight : R.color.bottomSheetNormalBackground));
        listView = (BottomSheetListView) contentView.findViewById(R.id.bottomSheetListview);
        listView.setScreenHeigtRate(0.521f);
        clearButton = (CustomThemeTextView) contentView.findViewById(R.id.plBottomSheetListviewHeaderClearBtn);
        subButton = (CustomThemeTextView) contentView.findViewById(R.id.plBottomSheetListviewHeaderSubBtn);
        clearButton.setTextColorOriginal(NeteaseMusicUtils.createTextColors(getContext(), R.color.normalC5, 50));
        subButton.setTextColorOriginal(NeteaseMusicUtils.createTextColors(getContext(), R.color.normalC5, 50));
        titleView = (CustomThemeTextView) contentView.findViewById(R.id.plBottomSheetListviewHeaderTitle);
        slidingLayout.addView(contentView);
        // slidingLayout is told which view scrolls and which one is the header; it must be set up
        // before setContentView.
        slidingLayout.scrollableView = listView;
        slidingLayout.setHeaderView(contentView.findViewById(R.id.plBottomSheetListviewHeader));
        setContentView(slidingLayout);
        // The adapter is created here, so refreshList and loadPlayStates do nothing before this
        // point.
        listView.setAdapter(adapter = new PlaylistAdapter(getContext()));
        currentIndex = NeteaseMusicApplication.getInstance().getPlayIndex();
        // The save-to-playlist button exists only outside playlist mode.
        if (!isPlaylistMode()) {
            subButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent("g181");
                    // An empty queue only gives a toast; otherwise every queued id is passed in
                    // list order.
                    if (adapter == null || adapter.getCount() == 0) {
                        PlaybackDialogs.showToastResId(R.string.noMusicToAddPlayList);
                    } else {
                        ArrayList<Long> musicIds = new ArrayList<>();
                        for (SimpleMusicInfo info : adapter.getItems()) {
                            musicIds.add(info.getId());
                        }
                        if (getHostActivity() != null) {
                            // The host activity's intent is forwarded only when
                            // NeteaseMusicUtils.shouldForwardIntent() allows it.
                            AddToPlayListActivity.startAddToPlayList(getHostActivity(), musicIds, null, false, NeteaseMusicUtils.shouldForwardIntent() ? getHostActivity().getIntent() : null);
                        }
                    }
                }
            });
        } else {
            subButton.setVisibility(View.GONE);
        }
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("g182");
                // Clearing needs confirmation; only the confirm button posts message 310 to the
                // host.
                DialogHelper.showMessageDialog(getContext(), R.string.cleanUpPlayingListPrompt, R.string.clear,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                postToActivity(310, 0, 0, null);
                            }
                        });
            }
        });
        // First load of the rows; it also dismisses the sheet at once when the queue is empty.
        refreshList(true);
    }

    @Override
    protected void onSheetDismissed() {
        EventLogger.logEvent("g" + (isPlaylistMode() ? "332" : "184"));
        // Stops an unfinished state load so it does not redraw a closed sheet.
        cancelLoad();
    }

    @Override
    protected void onSheetShown() {
        // Scroll happens without animation before play states load, so the current row is in view
        // at first paint.
        scrollToCurrent(false);
        loadPlayStates();
    }

    /**
     * Takes player messages by what-code; a null message or an unknown code changes nothing.
     */
    public void handleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 290:
                    MusicInfo newMusicInfo = (MusicInfo) msg.obj;
                    int musicIndex = msg.arg1;
                    boolean animateScroll = false;
                    // Example: currentIndex 3 and a different song at 10 gives a distance of 7,
                    // which is above 4, so the scroll animates; for 3 to 6 it would not.
                    if (currentMusic != null && newMusicInfo != null && currentMusic.getId() != newMusicInfo.getId()) {
                        if (Math.abs(musicIndex - currentIndex) > 4) {
                            animateScroll = true;
                        }
                    }
                    // currentIndex must be updated before any scroll, because scrollToCurrent
                    // reads it.
                    currentMusic = newMusicInfo;
                    currentIndex = musicIndex; //reload currentMusic and current index
                    refreshList(true);
                    // The sheet scrolls only when arg2 is 2 and the jump was far; otherwise the
                    // list keeps its position.
                    if (animateScroll && msg.arg2 == 2) {
                        scrollToCurrent(true);
                    }
                    NeteaseMusicUtils.log("IPlayerList", (Object) ("REMOVE_INDEX,  cur music :"
                            + (currentMusic != null ? currentMusic.getMusicName() : " null")));
                    break;
                case 270:
                    // Only the current song changes; currentIndex keeps its old value.
                    currentMusic = (MusicInfo) msg.obj;
                    refreshList(true);
                    break;
                case 51:
                    // Reads current song, program and index straight from the application, then
                    // redraws without reloading the items.
                    currentMusic = NeteaseMusicApplication.getInstance().getCurrentMusic();
                    currentProgram = NeteaseMusicApplication.getInstance().getCurrentProgram();
                    currentIndex = NeteaseMusicApplication.getInstance().getPlayIndex();
                    NeteaseMusicUtils.log("IPlayerList", (Object) ("MUSIC_INFO,  cur music :"
                            + (currentMusic != null ? currentMusic.getMusicName() : " null") + " cur program:" +
                            (currentProgram != null ? currentProgram.getName() : "")));
                    refreshList(false);
                    break;
                case 310:
                    refreshList(true);
                    break;
            }
        }
    }

    /**
     * reload true replaces the items with the service's playing list; false only rebinds rows.
     * Either way the title count is updated, and an empty list closes the sheet.
     */
    private void refreshList(boolean reload) {
        if (adapter != null) {
            if (reload) {
                adapter.setItems(PlayService.getPlayingList());
            }
            titleView.setText(NeteaseMusicApplication.getInstance().getString(R.string.playListCount, adapter.getCount()));
            adapter.notifyDataSetChanged();
            if (adapter.getCount() == 0) {
                dismiss();
            }
        }
    }

    private void scrollToCurrent(boolean animate) {
        // Offset puts the row near the middle of the sheet, which is 0.521 of the screen: on a
        // 1920px screen at 3x density, 1920 × 0.521 / 2 = 500.16, minus 75px for 25dp, truncates
        // to 425px from the top.
        if (currentIndex != 0) { //第一首，不用滚动
            if (animate) {
                listView.smoothScrollToPositionFromTop(currentIndex,
                        (int) (NeteaseMusicUtils.getScreenHeight(NeteaseMusicApplication.getInstance()) * 0.521f / 2f - NeteaseMusicUtils.dpToPx(25.0f)));
            } else {
                listView.setSelectionFromTop(currentIndex,
                        (int) (NeteaseMusicUtils.getScreenHeight(NeteaseMusicApplication.getInstance()) * 0.521f / 2f - NeteaseMusicUtils.dpToPx(25.0f)));
            }
        }
    }

    public boolean isPlaylistMode() {
        // Player type 1 means playlist mode; it hides the save button and chooses the logged event
        // ids.
        return NeteaseMusicApplication.getInstance().getPlayerType() == 1;
    }

    private void sendPlayMessage(long id) {
        postToActivity(300, 0, 0, id);
    }

    private void sendRemoveMessage(long id) {
        postToActivity(290, 0, 0, id);
    }

    /**
     * Delivers only when the host is a PlayControlActivity that is not finishing; otherwise the
     * action is dropped with no error.
     */
    private void postToActivity(int what, int arg1, int arg2, Object obj) {
        Activity playControl = getHostActivity();
        if (playControl != null && playControl instanceof PlayControlActivity && !playControl.isFinishing()) {
            ((PlayControlActivity) playControl).postPlayerAction(what, arg1, arg2, obj);
        }
    }

    /**
     * Creates and shows the sheet, returning it so the caller can later feed it messages.
     */
    public static BottomSheetPlaylistDialog showSheet(Context context, MusicInfo currentMusic) {
        BottomSheetPlaylistDialog dialog = new BottomSheetPlaylistDialog(context, R.style.BottomSheet_Dialog, currentMusic);
        dialog.show();
        return dialog;
    }

    /**
     * Same as showSheet, but with the program whose main song stands in when currentMusic is null.
     */
    public static BottomSheetPlaylistDialog showProgramSheet(Context context, Program program, MusicInfo currentMusic) {
        BottomSheetPlaylistDialog dialog = new BottomSheetPlaylistDialog(context, R.style.BottomSheet_Dialog, program, currentMusic);
        dialog.show();
        return dialog;
    }

    private void loadPlayStates() {
        // Skipped in single-loop mode, since every row is enabled there regardless of state.
        if (NeteaseMusicUtils.isSingleLoopMode() || adapter == null || adapter.getItems() == null) {
            return;
        }
        // Cancels any earlier load first, so at most one task is kept in loadTask.
        cancelLoad();
        loadTask = new PlayStateLoadTask(getContext());
        loadTask.doExecute();
    }

    private void cancelLoad() {
        if (loadTask != null) {
            // cancel(true) asks for the running load to be interrupted; loadTask still holds the
            // cancelled task afterwards.
            loadTask.cancel(true);
        }
    }

    /**
     * Only a real change does work. true to false loads play states, since rows now depend on
     * them; false to true rebinds the rows, since every row becomes enabled. Setting the same
     * value again does nothing.
     */
    public void setRandomMode(boolean random) {
        if (randomMode) {
            randomMode = random;
            if (!random) {
                loadPlayStates();
            }
        } else {
            randomMode = random;
            if (random) {
                refreshList(false);
            }
        }
    }
}
