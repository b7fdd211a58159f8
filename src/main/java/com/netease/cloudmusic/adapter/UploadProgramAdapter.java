/*
 * Lists locally recorded programs waiting to upload, letting each row be previewed through a
 * PlaybackController and showing its upload progress or status. playingPosition and
 * pendingPosition track the playing or paused row, and the controller's callbacks move the index
 * between them. Those callbacks also push progress into the live row's bar and into the
 * LocalProgram, and trigger redraws. Upload states are kept per file name in uploadStates, set by
 * callers through putUploadState. Each bind reads them to choose the info text and icons, then
 * copies the state onto the program for the action menu.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.callback.ProgramCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlaybackController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class UploadProgramAdapter extends BaseListAdapter<LocalProgram> {
    /**
     * -1 means no row is playing; pendingPosition holds a paused row that onPlayStart can restore.
     */
    private int playingPosition = -1;
    private int pendingPosition = -1;
    /**
     * Play progress bar of the row now playing, updated directly from onProgress without redrawing
     * the list.
     */
    private ProgressBar currentProgressBar;
    /**
     * Upload state by file name; a name with no entry reads as 0.
     */
    private ConcurrentHashMap<String, Integer> uploadStates = new ConcurrentHashMap<String, Integer>();
    private ThemeResourceManager themeManager;
    private ProgramCallback actionListener;
    private PlaybackController playbackController;

    public UploadProgramAdapter(Context context) {
        super(context);

        themeManager = ThemeResourceManager.getInstance();
        playbackController = new PlaybackController(context, new PlaybackController.PlaybackListener() {
            @Override
            public void onPlayStart() {
                // Restores the paused row as the playing one when playback starts again; a start
                // with nothing pending, as right after playFile clears pendingPosition, changes
                // nothing here.
                if (pendingPosition != -1) {
                    playingPosition = pendingPosition;
                    pendingPosition = -1;
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(int progress, int duration) {
                // The live bar takes raw progress and duration as progress and max, while the
                // values stored on the program let bind rebuild a percentage after redraws.
                if (currentProgressBar != null) {
                    currentProgressBar.setMax(duration);
                    currentProgressBar.setProgress(progress);
                }
                if (playingPosition >= 0) {
                    LocalProgram program = getItem(playingPosition);
                    if (program != null) {
                        program.setPlayProgress(progress);
                        program.setDuration(duration);
                    }
                }
            }

            @Override
            public void onPlayPause() {
                // Pausing keeps the row index in pendingPosition so onPlayStart can restore it.
                if (playingPosition != -1) {
                    pendingPosition = playingPosition;
                    playingPosition = -1;
                    notifyDataSetChanged();
                }
            }
        });
    }

    public void setActionListener(ProgramCallback listener) {
        actionListener = listener;
    }

    /**
     * Marks the row as playing before asking the controller to play, and returns the controller's
     * result; actual playback starts from the prepared callback. Completion clears the playing row
     * and redraws, and an error shows a toast.
     */
    private boolean playFile(final String path, final int position) {
        playingPosition = position;
        pendingPosition = -1;
        return playbackController.playUri(path, new NeteaseAudioPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NeteaseAudioPlayer player) {
                playingPosition = -1;
                notifyDataSetChanged();
            }
        }, new NeteaseAudioPlayer.OnErrorListener() {
            @Override
            public boolean onError(NeteaseAudioPlayer player, int what, int extra) {
                PlaybackDialogs.showToastResId(R.string.playFailed);
                return false;
            }
        }, new NeteaseAudioPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(NeteaseAudioPlayer player) {
                playbackController.play();
            }
        });
    }

    /**
     * Stops the controller and clears the playing row, leaving pendingPosition and
     * currentProgressBar to the caller.
     */
    private void stopPlayback() {
        playbackController.stop();
        playingPosition = -1;
    }

    public void release() {
        playbackController.releasePlayer();
    }

    public void putUploadState(String onRecordFileName, int state) {
        uploadStates.put(onRecordFileName, state);
    }

    public void removeUploadState(String id) {
        uploadStates.remove(id);
    }

    private int getUploadState(String id) {
        Integer i = uploadStates.get(id);
        return i == null ? 0 : i;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UploadViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.program_upload_item, parent, false);
            holder = new UploadViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UploadViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    class UploadViewHolder {
        View itemView;
        ImageView playButton;
        TextView nameView;
        TextView infoView;
        ImageView stateIcon;
        ProgressBar progressBar;
        ImageView actionButton;
        ProgressBar playProgressBar;

        public UploadViewHolder(View itemView) {
            // itemView holds the inner programUploadItem view, not the inflated root passed in.
            this.itemView = itemView.findViewById(R.id.programUploadItem);
            playButton = (ImageView) itemView.findViewById(R.id.programUploadPlayBtn);
            nameView = (TextView) itemView.findViewById(R.id.programUploadName);
            infoView = (TextView) itemView.findViewById(R.id.programUploadInfo);
            stateIcon = (ImageView) itemView.findViewById(R.id.programUploadState);
            progressBar = (ProgressBar) itemView.findViewById(R.id.programUploadProgress);
            playProgressBar = (ProgressBar) itemView.findViewById(R.id.programUploadPlayProgress);
            if (themeManager.isNightMode()) {
                // In night mode the progress drawable is mutated before the color filter is set,
                // so the filter stays on this row's copy.
                playProgressBar.getProgressDrawable().mutate().setColorFilter(0x08ffffff, PorterDuff.Mode.SRC);
            }
            actionButton = (ImageView) itemView.findViewById(R.id.actionBtn);
        }

        public void bind(final int position) {
            // playing is captured here, so the click listener below acts on the state as of this
            // bind.
            final boolean playing = playingPosition == position;
            final LocalProgram program = getItem(position);

            if (NeteaseMusicApplication.getInstance().getThemeManager().isNightMode()) {
                ThemeUtils.tintDrawable(stateIcon.getDrawable(), context.getResources().getColor(R.color.nightY1));
            }
            if (playing) {
                playButton.setImageResource(R.drawable.recording_search_pause);
                int max = 100;
                playProgressBar.setMax(max);
                // Percent from the stored values, e.g. progress 30000 of duration 120000 gives
                // 0.25 × 100 = 25; this bar then becomes the live one for onProgress.
                playProgressBar.setProgress((int) (program.getPlayProgress() * 1.0 / program.getDuration() * max));
                playProgressBar.setVisibility(View.VISIBLE);
                currentProgressBar = playProgressBar;
            } else {
                playButton.setImageResource(R.drawable.recording_search_play);
                playProgressBar.setVisibility(View.GONE);
                // The live bar is dropped only if it is this holder's, as happens when a recycled
                // view now shows a row that is not playing.
                if (currentProgressBar == playProgressBar) {
                    currentProgressBar = null;
                }
            }

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogWriter.logEvent("d1593");//开始试听
                    // Playback is always stopped first, so tapping the playing row stops it and
                    // tapping another row switches to it.
                    stopPlayback();
                    if (!playing) {
                        String filePath = program.getFilePath();
                        if (!new File(filePath).exists()) {
                            PlaybackDialogs.showToastResId(R.string.fileNotExist);
                        } else if (!playFile(filePath, position)) {
                            // playFile had already set playingPosition, so a failed start resets
                            // it.
                            playingPosition = -1;
                            PlaybackDialogs.showToastResId(R.string.playFailed);
                        } else {
                            currentProgressBar = playProgressBar;
                        }
                    } else {
                        currentProgressBar = null;
                    }
                    // Redraw so the play and pause icons and the progress bar follow the new
                    // state.
                    notifyDataSetChanged();
                }
            });

            nameView.setText(program.getName());
            String fileName = program.getFileName();
            int state = getUploadState(fileName);
            long fileSize = program.getMainSong().getCurrentfilesize();
            String totalSize = NeteaseMusicUtils.formatFileSize(fileSize, false);
            // State 2 shows a byte progress bar, e.g. 5 MB processed of 20 MB gives 25, with
            // "processed/total" as the info text.
            if (state == 2) {
                progressBar.setVisibility(View.VISIBLE);
                stateIcon.setVisibility(View.GONE);
                long processedBytes = program.getProgress();
                String processedSize = NeteaseMusicUtils.formatFileSize(processedBytes, false);
                progressBar.setMax(100);
                progressBar.setProgress((int) (processedBytes * 1.0 / fileSize * 100));
                infoView.setText(processedSize + "/" + totalSize);
            } else if (state == 4) {
                progressBar.setVisibility(View.GONE);
                stateIcon.setVisibility(View.VISIBLE);
                infoView.setText(R.string.uploadFailed);
            } else {
                progressBar.setVisibility(View.GONE);
                stateIcon.setVisibility(View.GONE);
                // States 0 and 1 show the waiting text followed by the total size.
                if (state == 0 || state == 1) {
                    infoView.setText(context.getString(R.string.waitForUpload) + " "
                            + totalSize);
                } else if (state == 3) {
                    long createTime = program.getCreateTime();
                    String infoText;
                    // For state 3, a creation time in the future is shown as a publish time using
                    // the pattern from resources; otherwise the radio's name is shown.
                    if (createTime > System.currentTimeMillis()) {
                        SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.publishTimeFormat));
                        infoText = context.getString(R.string.uploadProgramPublishTime, format.format(new Date(createTime)));
                    } else {
                        infoText = program.getRadio().getName();
                    }
                    infoView.setText(infoText);
                }
            }
            // The state is copied onto the program so the action menu, opened later, can read it.
            program.setState(state);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // States 2 and 3 ask getProgramMenuItems for menu variant 4, all other states
                    // for 3; chosen actions go to actionListener.
                    MusicActionDialog.show(context,
                            getFormattedString(R.string.programName, program.getName()),
                            BottomSheetMenuFactory.getProgramMenuItems(context, program,
                                    program.getState() == 2 || program.getState() == 3 ? 4 : 3,
                                    actionListener));

                }
            });
        }
    }
}
