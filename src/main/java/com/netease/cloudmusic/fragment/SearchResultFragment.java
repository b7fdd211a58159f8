/*
 * Shows one tab of music search results, local or online according to the type argument, and lets
 * the user preview or add a song. Loading goes through a PagerListView. loadData fixes the
 * keyword, and fetchList builds the list: filtered local files sorted newest first, or one page of
 * online results at the current offset. onDataLoaded then sets empty messages, paging and a
 * one-time jump to the online tab. shouldReload clears the list and offset when the keyword
 * changes. The inner adapter tracks a playing and a paused song id, which the parent chooser
 * drives through pausePlaying, resumePlaying and stopPlaying. Each row's click handlers ask
 * RecordProgramActivty to play or add the song.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.RecordProgramActivty;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SearchResultFragment extends TabPagerFragment {

    /**
     * Page type values stored under typeKey; ChooseMusicFragment gives local to tab 0 and online
     * to every other tab.
     */
    public static int localType = 1;
    public static int onlineType = 2;

    public static class ArgKeys {
        public static String typeKey = "type";
        public static String keywordKey = "keyword";
    }

    private PagerListView<MusicInfo> resultList;
    private int pageType;

    /**
     * Online paging: offset grows by pageSize after each load and goes back to 0 when the keyword
     * changes.
     */
    private int pageSize = 10;
    private int offset = 0;
    private String keyword = "";
    /**
     * True until the first load completes, so an empty first local result switches to the online
     * tab only once.
     */
    private boolean firstLoad = true;
    /**
     * Set by fetchList when the server answers the keyword with error code 4, so the empty message
     * can say the keyword is invalid.
     */
    private boolean keywordInvalid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pageType = getArguments().getInt(ArgKeys.typeKey);
        View rootView = inflater.inflate(R.layout.fragment_pagerlistview_unclickable, null);
        applyBackground(rootView);
        resultList = (PagerListView<MusicInfo>) rootView.findViewById(R.id.classification_tags_list);
        resultList.addEmptyToast();
        resultList.showEmptyResource(R.string.recordProgramSearchMusicTips);
        bindEmptyToast(resultList.getEmptyToast());
        // Only the online list loads more pages, so only it gets a loading footer.
        if (pageType == onlineType) {
            resultList.addLoadingFooter();
        }
        resultList.setAdapter(new SearchResultAdapter(getActivity()));
        resultList.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> result) {
                // The no-result message appears only when the list is empty and this is either the
                // local page or a keyword was given. An online page with a blank keyword keeps its
                // search tip instead.
                if (listView.getRealAdapter().isEmpty() && (pageType == localType || StringUtils.isNotBlank(keyword))) {
                    listView.showEmptyResource(keywordInvalid ? R.string.searchKeywordInvalid : R.string.noResult);
                }
                if (pageType == onlineType) {
                    // With pageSize 10, a load of 10 songs moves offset from 0 to 10 and allows
                    // another page, while a load of 7 marks the end.
                    offset += pageSize;
                    if (result.size() < pageSize) {
                        listView.markNoMoreData();
                    }
                } else {
                    if (listView.getRealAdapter().isEmpty() && firstLoad) {
                        // The parent chooser is found by its fragment tag. When the local search
                        // finds nothing on the first load, the online tab is shown.
                        ChooseMusicFragment chooseMusicFragment = (ChooseMusicFragment) getActivity().getSupportFragmentManager()
                                .findFragmentByTag("RecordProgramChooseMusicFragmentTag");
                        // go to the second tab when there is no match of local music
                        if (chooseMusicFragment != null) {
                            chooseMusicFragment.showOnlineTab();
                        }
                    }
                }
                firstLoad = false;
            }

            @Override
            public List<MusicInfo> fetchList() {
                // Reset on each fetch so an earlier rejection does not carry over to a new search.
                keywordInvalid = false;
                List<MusicInfo> result;
                if (pageType == localType) {
                    List<LocalMusicInfo> localMusics = LocalMusicManager.getInstance().queryLocalMusics(false, null);
                    result = new ArrayList<>();
                    if (StringUtils.isNotBlank(keyword)) {
                        for (Iterator<LocalMusicInfo> iter = localMusics.iterator(); iter.hasNext(); ) {
                            LocalMusicInfo musicInfo = iter.next();
                            // The keyword is split on single spaces and each local song is tested
                            // against the pieces; a blank keyword keeps every song.
                            if (musicInfo.isSearchMatched(keyword.split(" "))) {
                                result.add(musicInfo);
                            }
                        }

                    } else {
                        for (Iterator<LocalMusicInfo> iter = localMusics.iterator(); iter.hasNext(); ) {
                            LocalMusicInfo musicInfo = iter.next();
                            result.add(musicInfo);
                        }
                    }
                    // newest first
                    Collections.sort(result, new Comparator<MusicInfo>() {

                        @Override
                        public int compare(MusicInfo music1, MusicInfo music2) {
                            return compareByTime(music1, music2);
                        }

                        // Sorts by getTime in descending order, so times 300, 100, 200 come out as
                        // 300, 200, 100. Every item here comes from the local query, so the
                        // LocalMusicInfo casts hold.
                        public int compareByTime(MusicInfo musicInfo1, MusicInfo musicInfo2) {
                            long musicTime1 = ((LocalMusicInfo) musicInfo1).getTime();
                            long musicTime2 = ((LocalMusicInfo) musicInfo2).getTime();
                            return musicTime1 > musicTime2 ? -1 : (musicTime1 == musicTime2 ? 0 : 1);
                        }
                    });

                } else {
                    result = new ArrayList<>();
                    try {
                        // Asks the API for pageSize songs starting at offset for the current
                        // keyword.
                        List<MusicInfo> onlineMusics = (List<MusicInfo>) ApiClient.getInstance().searchSongs(keyword,
                                false, 10000, pageSize, offset, null, null);
                        for (MusicInfo onlineMusic : onlineMusics) {
                            result.add(onlineMusic);
                        }
                    } catch (ApiException e) {
                        // Code 4 counts as a rejected keyword and yields an empty page; any other
                        // ApiException is thrown back to the list loader as a failure.
                        if (e.getCode() == 4) {
                            keywordInvalid = true;
                        } else {
                            throw e;
                        }
                    }
                }
                return result;
            }

            @Override
            public void onLoadError(Throwable e) {
                // The tap-to-retry failure state replaces only an empty list, so results already
                // shown stay visible.
                if (resultList.getRealAdapter().isEmpty()) {
                    resultList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }

        });

        // The local page loads as soon as its view exists, while the online page waits for a
        // search keyword.
        if (pageType == localType) {
            reload(getArguments());
        }
        return rootView;

    }

    @Override
    protected void loadData(Bundle args) {
        // A missing bundle or keyword becomes the empty string, so the checks below never see
        // null.
        if (args != null) {
            keyword = args.getString(ArgKeys.keywordKey);
            if (keyword == null) {
                keyword = "";
            }
        } else {
            keyword = "";
        }
        // An online page with a blank keyword skips the request and leaves its tip on screen.
        if (StringUtils.isBlank(keyword) && pageType == onlineType) {
            return;
        }
        resultList.loadData();
    }

    @Override
    protected boolean shouldReload(Bundle args) {
        boolean reload = false;
        // Only a keyword that differs from the current one clears the list, resets offset and
        // triggers a load; repeating the same keyword keeps the loaded results.
        String newKeyword = args.getString(ArgKeys.keywordKey);
        if (!newKeyword.equals(keyword)) {
            resultList.clearData();
            offset = 0;
            keyword = newKeyword;
            reload = true;
        }
        return reload;
    }

    /**
     * These three methods pass the chooser's player events to the adapter, which redraws the play
     * icons.
     */
    public void pausePlaying() {
        ((SearchResultAdapter) resultList.getRealAdapter()).pausePlaying();
    }

    public void resumePlaying() {
        ((SearchResultAdapter) resultList.getRealAdapter()).resumePlaying();
    }

    public void stopPlaying() {
        ((SearchResultAdapter) resultList.getRealAdapter()).stopPlaying();
    }

    class SearchResultAdapter extends BaseListAdapter<MusicInfo> {

        /**
         * Ids of the song shown as playing and of the paused song; 0 means none, so at most one of
         * each is tracked.
         */
        private long playingId = 0;
        private long pausedId = 0;

        public SearchResultAdapter(Context context) {
            super(context);
        }

        /**
         * Pausing moves the playing id to paused, resuming moves it back, and stopping clears
         * both. Each one redraws the list only when something actually changed.
         */
        public void pausePlaying() {
            if (playingId != 0) {
                pausedId = playingId;
                playingId = 0;
                notifyDataSetChanged();
            }
        }

        public void stopPlaying() {
            if (playingId != 0 || pausedId != 0) {
                pausedId = 0;
                playingId = 0;
                notifyDataSetChanged();
            }
        }

        public void resumePlaying() {
            if (pausedId != 0) {
                playingId = pausedId;
                pausedId = 0;
                notifyDataSetChanged();
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultViewHolder holder;
            // Rows without a holder tag are inflated fresh; recycled rows reuse their existing
            // holder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.music_item_recordprogram, null);
                holder = new ResultViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }
            holder.bind(position);
            return convertView;
        }

        class ResultViewHolder {
            private View rootView;
            private ImageView playIcon;
            private ImageView addIcon;

            private TextView songName;
            private TextView songInfo;

            public ResultViewHolder(View rootView) {
                this.rootView = rootView;
                playIcon = (ImageView) rootView.findViewById(R.id.playIcon);
                addIcon = (ImageView) rootView.findViewById(R.id.addIcon);
                // The add icon uses a pressed-state drawable built from the normal and pressed
                // images.
                addIcon.setImageDrawable(NeteaseMusicUtils.createStateDrawable(context, R.drawable.recording_search_add,
                        R.drawable.recording_search_add_prs, -1, -1));
                songName = (TextView) rootView.findViewById(R.id.songName);
                songInfo = (TextView) rootView.findViewById(R.id.songInfo);
            }

            public void bind(int position) {
                final MusicInfo musicInfo = getItem(position);

                songName.setText(musicInfo.getMusicName());
                rootView.setBackgroundDrawable(ThemeUtils.createItemBackground(context, NeteaseMusicUtils.dpToPx(40), false));
                String songInfoStr = musicInfo.getSingerName();
                // The subtitle is the singer followed by the album, with hyphens in the album name
                // replaced by spaces. Singer A with album B-C shows as "A - B C".
                if (StringUtils.isNotBlank(musicInfo.getAlbumName())) {
                    songInfoStr += " - " + StringUtils.replace(musicInfo.getAlbumName(), "-", " ");
                }
                songInfo.setText(songInfoStr);
                playIcon.setPadding(NeteaseMusicUtils.dpToPx(10), playIcon.getPaddingTop(),
                        playIcon.getPaddingRight(), playIcon.getPaddingBottom());
                addIcon.setPadding(playIcon.getPaddingLeft(), playIcon.getPaddingTop(),
                        NeteaseMusicUtils.dpToPx(10), playIcon.getPaddingBottom());
                // The pause icon marks the row whose id equals playingId; every other row shows
                // the play icon.
                playIcon.setImageResource(playingId == musicInfo.getId() ? R.drawable.recording_search_pause
                        : R.drawable.recording_search_play);
                playIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!isActivityGone()) {

                            // Clicking the row that is playing stops the preview through the
                            // activity and clears the play state without an error toast.
                            if (playingId == musicInfo.getId()) {
                                // pause
                                ((RecordProgramActivty) getActivity()).refreshMusicChooser();
                                resetPlayState(false);
                            } else {

                                boolean origin = true;
                                String path = null;
                                List<LocalMusicInfo> downloadedMusics = null;
                                // For an online item, the download manager is checked for this id.
                                // A downloaded copy gives its file path with origin true;
                                // otherwise origin is false and path stays null. A local item uses
                                // its own file path.
                                if (!(musicInfo instanceof LocalMusicInfo)) {
                                    downloadedMusics = NeteaseMusicApplication.getInstance().getDownloadManager()
                                            .getTracksByIds(Arrays.asList(new Long[]{musicInfo.getId()}));
                                    if (downloadedMusics.size() > 0) {

                                        origin = true;

                                        path = musicInfo instanceof LocalMusicInfo ? ((LocalMusicInfo) musicInfo)
                                                .getFilePath() : downloadedMusics.get(0).getFilePath();
                                    } else {
                                        origin = false;
                                    }
                                } else {
                                    origin = true;
                                    path = musicInfo instanceof LocalMusicInfo ? ((LocalMusicInfo) musicInfo).getFilePath()
                                            : downloadedMusics.get(0).getFilePath();
                                }
                                // With no path, or a file that is missing or empty, tryPlayMusic
                                // with code 4 may handle the song itself and end the click.
                                // Otherwise the song goes on with origin false and an empty path.
                                if (path == null || !FileUtils.isFileNonEmpty(new File(path))) {
                                    if (PlaybackDialogs.tryPlayMusic(musicInfo, context, 4)) {
                                        return;
                                    }
                                    origin = false;
                                    path = "";
                                }
                                if (path == null) {
                                    resetPlayState(true);
                                    return;
                                }

                                // The row is marked playing before the activity starts playback,
                                // so its icon turns to pause at once. Completion clears that
                                // state; an error or a false return clears it and shows a failure
                                // toast.
                                playingId = musicInfo.getId();
                                pausedId = 0;
                                SearchResultAdapter.this.notifyDataSetChanged();

                                boolean play = ((RecordProgramActivty) getActivity()).onChooserPlay(path, origin, musicInfo,
                                        new NeteaseAudioPlayer.OnCompletionListener() {

                                            @Override
                                            public void onCompletion(NeteaseAudioPlayer player) {
                                                resetPlayState(false);
                                            }
                                        }, new NeteaseAudioPlayer.OnErrorListener() {

                                            @Override
                                            public boolean onError(NeteaseAudioPlayer player, int what, int extra) {
                                                resetPlayState(true);
                                                return false;
                                            }
                                        });
                                if (!play) {
                                    resetPlayState(true);
                                }
                            }
                        }
                    }

                });

                // One listener serves both the add icon and the whole row.
                View.OnClickListener addClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!isActivityGone()) {
                            LogWriter.logEvent("g5152");
                            // On the online page, a blocked network ends the click, and so does
                            // tryPlayMusic with code 5 when it handles the song. Otherwise the
                            // song is queued for download before it is added.
                            if (pageType == onlineType) {
                                if (PlaybackDialogs.checkNetworkBlocked(getActivity())) {
                                    return;
                                }

                                if (!(musicInfo instanceof LocalMusicInfo)) {
                                    if (PlaybackDialogs.tryPlayMusic(musicInfo, context, 5)) {
                                        return;
                                    }
                                }
                                DownloadService.startDownload(getActivity(), musicInfo);
                            }
                            ((RecordProgramActivty) getActivity()).addMusic(musicInfo);
                            // After the song is handed to the activity, the chooser is closed by
                            // popping the back stack.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }

                };
                addIcon.setOnClickListener(addClickListener);
                rootView.setOnClickListener(addClickListener);
            }

            /**
             * Clears both ids and redraws the list; showError adds the play-failure toast.
             */
            private void resetPlayState(boolean showError) {
                playingId = 0;
                pausedId = 0;
                SearchResultAdapter.this.notifyDataSetChanged();
                if (showError) {
                    PlaybackDialogs.showToastResId(R.string.playMusicFail);
                }
            }
        }
    }
}
