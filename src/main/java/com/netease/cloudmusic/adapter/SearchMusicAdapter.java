/*
 * Shows music search results in one of two modes, chosen by listenMode. In normal mode a tap opens
 * the full player, and a "more" button unfolds folded songs into the list. In listen mode a tap
 * returns the song to SearchActivity, and a play icon previews the song in place through one
 * shared PlaybackController. Preview state lives in the inherited selectedId (playing) and
 * pausedSongId (paused); the controller's callbacks swap these, and rows read them when
 * notifyDataSetChanged rebinds them.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SearchMusicInfo;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.module.player.dlna2.SongUrlInfoCache;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlaybackController;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SearchMusicAdapter extends MusicListAdapter<MusicInfo> implements StringCallback {
    /**
     * Used both as the language for translated names and as the highlight argument of the
     * highlighted text views.
     */
    private String transLanguage;
    private boolean listenMode;
    /**
     * Created on the first listen-mode bind and shared by all rows; null until then.
     */
    private PlaybackController audioPlayer;
    /**
     * Id of the song whose preview is paused, or 0 when none. It holds the value selectedId had
     * before the pause.
     */
    private long pausedSongId;

    @Override
    public void onStringResult(String translang) {
        transLanguage = translang;
    }

    /**
     * Each holder picks its stub in its constructor, so rows built before this call keep the
     * normal-mode layout.
     */
    public void enableListenMode() {
        listenMode = true;
    }

    /**
     * Does nothing until a listen-mode row has been bound, because the player is only created
     * then.
     */
    public void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.releasePlayer();
        }
    }

    public SearchMusicAdapter(Context context, int id, PlayExtraInfo extraInfo) {
        super(context, id);
        this.extraInfo = extraInfo;
    }

    @Override
    public MusicItemHolder createViewHolder(View view) {
        return new SearchMusicHolder(view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, R.layout.search_music_item);
    }

    private class SearchMusicHolder extends MusicItemHolder {
        CustomThemeHighlightTextView lrcView;
        CustomThemeHighlightTextView aliasView;

        ImageView playIcon;

        CustomThemeTextView moreButton;

        public SearchMusicHolder(View view) {
            super(view);
            lrcView = (CustomThemeHighlightTextView) view.findViewById(R.id.musicLrc);
            aliasView = (CustomThemeHighlightTextView) view.findViewById(R.id.musicAlias);

            // Listen mode inflates the play-icon stub and pulls the content flush left with a 40dp
            // content offset. Normal mode inflates the "more" button instead, so only one of
            // playIcon and moreButton is set per holder.
            if (listenMode) {
                ((ViewStub)view.findViewById(R.id.musicListen)).inflate();

                playIcon = (ImageView) view.findViewById(R.id.playIcon);

                ((LinearLayout.LayoutParams) nameAndInfoArea.getLayoutParams()).leftMargin = 0;
                container.setContentOffset(NeteaseMusicUtils.dpToPx(40.0F), false);
                container.setPadding(0, container.getPaddingTop(), container.getPaddingRight(), container.getPaddingBottom());
                view.findViewById(R.id.musicListItemContainerInner).setPadding(0, 0, 0, 0);
            } else {
                ((ViewStub)view.findViewById(R.id.searchMore)).inflate();

                moreButton = (CustomThemeTextView) view.findViewById(R.id.searchMore);

                // The context must be a BaseActivity here. The selector background follows its
                // night-theme flag.
                moreButton.setBackgroundResource(((BaseActivity)context).getThemeConfig().isNightTheme()? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
            }
        }

        @Override
        public void bind(MusicInfo info, int position) {
            super.bind(info, position);
        }

        @Override
        public void bindClickListener(final MusicInfo info, final int position) {
            // In listen mode a tap returns the song to SearchActivity unless
            // PlaybackDialogs.tryDownloadMusic returns true. The context must then be a
            // SearchActivity.
            if (listenMode) {
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PlaybackDialogs.tryDownloadMusic(SearchMusicAdapter.this, info, context)){
                            ((SearchActivity)context).returnResult(info);
                        }
                    }
                });
            } else {
                if(moreButton!=null) {
                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Inserts the folded songs right after this row; a row at 3 with two
                            // folded songs puts them at 4 and 5. Setting the fold list to null
                            // makes the next bind hide the button.
                            LogWriter.logEvent("c2312");
                            SearchMusicInfo searchMusicInfo = (SearchMusicInfo) getItem(position);
                            List foldSongs = searchMusicInfo.getFoldSongs();
                            if(foldSongs!=null){
                                getItems().addAll(position + 1, foldSongs);
                            }
                            searchMusicInfo.setFoldSongs(null);
                            notifyDataSetChanged();
                        }
                    });
                }
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A normal-mode tap logs the impression and starts playback with the
                        // player screen; only after that is any item click listener notified.
                        logImpression(info, position);
                        if (info instanceof SearchMusicInfo && ((SearchMusicInfo)info).isSelfFolded()) {
                            LogWriter.logEvent("c2313");
                        }
                        PlayControlActivity.playMusicAndOpenPlayer(context, info, getExtraInfo());
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position, info);
                        }
                    }
                });
            }
        }

        @Override
        public void bindSongName(MusicInfo info) {
            songNameText.setHighlightText(info.getMusicNameAndTransNames(transLanguage, null, adapterType != 7), transLanguage);
        }

        @Override
        public void bindSingerInfo(MusicInfo info) {
            // Appends the album after " - ", with its "-" characters passed through
            // StringUtils.replace to spaces. Singer "A" with album "X-Y" gives "A - X Y"; a blank
            // album leaves just the singer text.
            String singerInfo = info.getSingerNameWithTransNames(transLanguage);
            if(StringUtils.isNotBlank(info.getAlbumName())){
                String albumName = info.getAlbumNameWithTransNames(transLanguage);
                singerInfo += (" - "+StringUtils.replace(albumName,"-"," "));
            }
            songInfoText.setHighlightText(singerInfo, transLanguage);
        }

        @Override
        public void onItemPositionBound(MusicInfo info, int position) {
            // The lyric snippet and the "more" button are handled only for SearchMusicInfo items.
            if (info instanceof SearchMusicInfo && lrcView != null) {
                String lrc = ((SearchMusicInfo)info).getLrc();
                if (StringUtils.isNotBlank(lrc)) {
                    SpannableString highlightedLrc = new SpannableString(lrc);
                    if (((SearchMusicInfo)info).getLrcRanges() != null && ((SearchMusicInfo)info).getLrcRanges().length > 0) {
                        for (int[] range : ((SearchMusicInfo)info).getLrcRanges()) {
                            // Ranges are [start, end) offsets into the lyric, and any range with
                            // an end past the length or a start after its end is skipped. With a
                            // 10-character lyric, [3,12] and [6,4] are dropped while [2,5] colours
                            // characters 2 to 4.
                            if (range[0] > lrc.length() || range[1] > lrc.length()) {
                                continue;
                            }
                            if (range[0] > range[1]) {
                                continue;
                            }
                            highlightedLrc.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.searchHighlight)), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    lrcView.setText(highlightedLrc);
                }
                // The view is hidden when the lyric is blank, so the stale text left in it is
                // never shown.
                lrcView.setVisibility(StringUtils.isBlank(lrc)?View.GONE:View.VISIBLE);

                List foldSongs = ((SearchMusicInfo)info).getFoldSongs();
                if(moreButton!=null){
                    // The button shows only while the item still has folded songs. Expanding them
                    // sets the list to null, which hides the button here.
                    if(foldSongs!=null){
                        moreButton.setVisibility(View.VISIBLE);
                        moreButton.setText(getFormattedString(R.string.moreSearchSimilar, info.getSingerName()));
                    }else{
                        moreButton.setVisibility(View.GONE);
                    }
                }
            }
            aliasView.setVisibility(info.hasAlias()?View.VISIBLE:View.GONE);
            if (info.hasAlias()) {
                aliasView.setVisibility(View.VISIBLE);
                aliasView.setHighlightText(info.getRealAlias(transLanguage), transLanguage);
            } else {
                aliasView.setVisibility(View.GONE);
            }

            // In listen mode the preview play icon stands in for the action button and the
            // clickable MV icon.
            if(listenMode) {
                bindPlayButton(info);
                actionButton.setVisibility(View.GONE);
                mvIcon.setClickable(false);
            }
        }

        /**
         * Clears both the playing and the paused ids and redraws the rows, so every icon shows
         * play. Passing true for alert also shows the failure toast.
         */
        private void resetPlayState(boolean alert) {
            selectedId = 0;
            pausedSongId = 0;
            notifyDataSetChanged();
            if(alert) {
                PlaybackDialogs.showToastResId(R.string.playMusicFail);
            }
        }

        private boolean startPlayback(String audioPath, boolean isLocal, final MusicInfo info, final NeteaseAudioPlayer.OnCompletionListener completionListener, final NeteaseAudioPlayer.OnErrorListener errorListener) {
            // Stops any earlier preview and pauses the main playback service before starting, so
            // only one source plays.
            audioPlayer.stop();
            PlayService.pauseStatic();

            // These wrappers make the caller's listeners optional. The error wrapper returns false
            // whatever the caller returns.
            final NeteaseAudioPlayer.OnCompletionListener listener = new NeteaseAudioPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(NeteaseAudioPlayer player) {
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }
                }
            };
            final NeteaseAudioPlayer.OnErrorListener errListener = new NeteaseAudioPlayer.OnErrorListener() {
                @Override
                public boolean onError(NeteaseAudioPlayer player, int error, int extra) {
                    if (errorListener != null) {
                        errorListener.onError(player, error, extra);
                    }
                    return false;
                }
            };
            // Playback starts as soon as the source is prepared.
            final NeteaseAudioPlayer.OnPreparedListener preparedListener = new NeteaseAudioPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(NeteaseAudioPlayer player) {
                    audioPlayer.play();
                }
            };

            // Only the local path reports failure at once. The remote path returns true
            // immediately and reports problems later through errorListener.
            boolean playResult = true;
            if (isLocal) {
                playResult = audioPlayer.playPath(audioPath, listener, errListener, preparedListener);
            } else {
                NeteaseAsyncTask.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Resolves the stream URL off the main thread at a bit rate of 128000.
                            // It copies the returned bit rate, size and MD5 onto the item before
                            // handing the URL to the player.
                            SongUrlInfo songUrlInfo = SongUrlInfoCache.getInstance().getPlayUrlInfo(info.getCloudSongUserId(), info.getId(), 128000, 0L, 0L, null);
                            if (songUrlInfo == null) {
                                // A null result is turned into an exception so that it takes the
                                // same failure path as any other error.
                                throw new RuntimeException("get SongUrlInfo fail:"+info.getId());
                            }
                            info.setCurrentBitRate(songUrlInfo.getBr());
                            info.setCurrentfilesize(songUrlInfo.getSize());
                            info.setCurrentMd5(songUrlInfo.getMd5());
                            audioPlayer.playMusicInfo(songUrlInfo.getUrl(), info, listener, errListener, preparedListener);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            if (errorListener != null) {
                                // The failure is posted to the main thread with a null player and
                                // zero codes, since the listener may redraw the adapter.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        errorListener.onError(null, 0, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }
            return playResult;
        }

        private void pausePlayback() {
            // Moves the playing id into pausedSongId. It does nothing when nothing is playing, so
            // a repeated pause callback does no harm.
            if (selectedId != 0) {
                pausedSongId = selectedId;
                selectedId = 0;
                notifyDataSetChanged();
            }
        }

        private void resumePlayback() {
            // The reverse of pausePlayback: the paused id becomes the playing one again. It does
            // nothing when nothing is paused.
            if (pausedSongId != 0) {
                selectedId = pausedSongId;
                pausedSongId = 0;
                notifyDataSetChanged();
            }
        }

        private void bindPlayButton(final MusicInfo info) {
            // One controller serves the whole adapter. Its start and pause callbacks keep
            // selectedId and pausedSongId in step with real playback.
            if (audioPlayer == null) {
                audioPlayer = new PlaybackController(context, new PlaybackController.PlaybackListener() {
                    @Override
                    public void onPlayStart() {
                        resumePlayback();
                    }

                    @Override
                    public void onProgress(int current, int max) {
                    }

                    @Override
                    public void onPlayPause() {
                        pausePlayback();
                    }
                });
            }
            // The row whose id matches selectedId gets the pause icon; every other row shows play.
            playIcon.setImageResource(selectedId == info.getId() ? R.drawable.recording_search_pause : R.drawable.recording_search_play);

            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = null;
                    boolean isLocal = false;

                    // Tapping the row that is playing stops it. Tapping any other row switches the
                    // preview to that song.
                    if (selectedId == info.getId()) {
                        audioPlayer.stop();
                        resetPlayState(false);
                    } else {
                        List<LocalMusicInfo> localMusics = null;
                        // For non-local items the download manager is asked for a downloaded track
                        // with the same id. A match makes the preview play from that file.
                        if (!(info instanceof LocalMusicInfo)) {
                            localMusics = NeteaseMusicApplication.getInstance().getDownloadManager().getTracksByIds(Arrays.asList(info.getId()));
                            if (localMusics.size() > 0) {
                                isLocal = true;
                                path = info instanceof LocalMusicInfo ? ((LocalMusicInfo)info).getFilePath() : localMusics.get(0).getFilePath();
                            }
                        } else {
                            isLocal = true;
                            path = info instanceof LocalMusicInfo ? ((LocalMusicInfo)info).getFilePath() : localMusics.get(0).getFilePath();
                        }
                        // A missing or empty file falls back to streaming, unless
                        // PlaybackDialogs.tryPlayMusic returns true, in which case the tap ends
                        // here. The empty path then marks the remote case for startPlayback.
                        if (path == null || !FileUtils.isFileNonEmpty(new File(path))) {
                            isLocal = false;
                            if (PlaybackDialogs.tryPlayMusic(info, context, 4)) {
                                return;
                            }
                            path = "";
                        }
                        if (path == null) {
                            resetPlayState(true);
                        } else {
                            // The row is marked as playing before playback starts, so its icon
                            // flips to pause at once. Completion clears the state quietly, while
                            // an error or a failed start clears it with a toast.
                            selectedId = info.getId();
                            pausedSongId = 0;
                            notifyDataSetChanged();
                            if (!startPlayback(path, isLocal, info, new NeteaseAudioPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(NeteaseAudioPlayer player) {
                                    resetPlayState(false);
                                }
                            }, new NeteaseAudioPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(NeteaseAudioPlayer player, int error, int extra) {
                                    resetPlayState(true);
                                    return false;
                                }
                            })) {
                                resetPlayState(true);
                            }
                        }
                    }
                }
            });
        }
    }
}
