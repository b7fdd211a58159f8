/*
 * Records microphone audio at 8000 Hz, mono, 16-bit PCM and passes it to a music detector. Results
 * are shown either as one song card with action buttons or as a ranked list. startIdentify opens
 * the recorder and starts two worker threads. RecordThread reads PCM chunks, appends them to a
 * cache file, writes them into the detector and posts peak levels to the wave view.
 * RecognizeThread runs detect(); during that run, detectorListener stores the server's answer in
 * matchedSongs. When detect() returns, RecognizeThread posts the outcome through workerHandler.
 * stopRecording, cancelIdentify and a timed detector stop end a session, and stopRequested marks a
 * user cancel. uploadRecording moves the cache file aside and sends it with the matched song ids.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.exception.RegionBlockedException;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.transfer.upload.nos.NosUploader;
import com.netease.cloudmusic.module.update.ApkFiles;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.AddToPlaylistTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.NeteaseMusicViewFlipper;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.WaveView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.DetectorHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.MusicDetector;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement IdentifyCallback, because onAttach casts it without a check.
 */
public class IdentifyFragment extends BaseMusicListFragment {

    /**
     * Cache for the raw PCM of the current session. uploadRecording renames it to the same path
     * plus ".bak" before sending it.
     */
    private static final String audioCachePath = AppConstants.ROOT_DIR + File.separator + "identify_recording_audio_cache";
    /**
     * Recreated on each startIdentify and read by RecordThread. stopRecording stops and releases
     * it but leaves the reference set, so the next start releases it again inside a try.
     */
    private AudioRecord audioRecord;
    private RecordThread recordThread;
    private RecognizeThread recognizeThread;
    /**
     * Both handlers are created during field initialisation, so they post to the looper of the
     * thread that constructs the fragment. mainHandler carries wave heights and the timed stop,
     * and stopRecording clears all of its pending posts. workerHandler carries session outcomes
     * and is only cleared in onDestroy.
     */
    private Handler mainHandler = new Handler();
    private Handler workerHandler = new Handler();
    private LinearLayout actionContainer;
    private ImageView playButton;
    private NeteaseMusicViewFlipper viewFlipper;
    private NeteaseMusicSimpleDraweeView coverView;
    private TextView musicNameView;
    private TextView albumNameView;
    private WaveView waveView;
    private TextView micView;
    private TextView tipView;
    private TextView uploadView;
    private TextView stopView;
    private PagerListView resultList;
    /**
     * Opened lazily by writeAudio and truncated at each startIdentify, so it holds only the latest
     * session.
     */
    private RandomAccessFile audioFile;
    /**
     * Set by cancelIdentify. RecognizeThread and showFailure read it to tell a user cancel from a
     * failure, and every outcome path resets it to false.
     */
    private boolean stopRequested = false;
    private boolean nightMode = false;
    private IdentifyCallback callback;
    /**
     * Created fresh in startIdentify. RecordThread writes into it, and the timed stop and
     * RecognizeThread.interrupt stop it.
     */
    private MusicDetector musicDetector;

    /**
     * Posted by RecognizeThread when the detector finishes without a usable first match.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            showFailure();
        }
    };

    /**
     * Delegates to getResultAdapter, so the base list logic works on the same adapter as the match
     * list.
     */
    @Override
    public MusicListAdapter getMusicListAdapter() {
        return getResultAdapter();
    }

    // little-endian 16-bit PCM sample from two bytes
    private short bytesToShort(byte low, byte high) {
        // low is masked so its sign bit does not spread over the high byte, while high keeps its
        // sign, so the sample is signed. Example: low=0x34, high=0x12 gives 0x1234 = 4660; low=0xFF,
        // high=0xFF gives -1.
        return (short) (high << 8 | (low & 0xFF));
    }

    /**
     * Writes at the file's current pointer. That pointer moves back to 0 after setLength(0) in
     * startIdentify, so each session overwrites the file from the start. An IOException drops only
     * this chunk, and recording goes on.
     */
    private void writeAudio(byte[] buffer, int length) {
        try {
            if (audioFile == null) {
                audioFile = new RandomAccessFile(audioCachePath, "rw");
            }
            audioFile.write(buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the detector. onFingerprint sends the data to recognizeAudio and stores the
     * reply in matchedSongs. It returns true, asking to keep listening, only when the reply is
     * null. A non-null list, even an empty one, returns false. If one of the three API exceptions
     * is thrown, the assignment never happens and false is returned.
     */
    private DetectorHelper.DetectorListener detectorListener = new DetectorHelper.DetectorListener() {

        @Override
        public boolean onFingerprint(byte[] data) {
            boolean shouldRetry = false;
            try {
                matchedSongs = ApiClient.getInstance().recognizeAudio(false, data);
                if (matchedSongs != null) {
                    if (matchedSongs.size() == 0) {
                        //result comes, stop listening
                    }
                } else {
                    //data error, should keep listening
                    shouldRetry = true;
                }
            } catch (ApiException e) {
            } catch (RegionBlockedException e) {
            } catch (LogException e) {
            }
            return shouldRetry;
        }

        @Override
        public boolean onFingerprints(List<byte[]> cache, int capacity) {
            return false;
        }
    };

    /**
     * The rename comes first, so the backup holds exactly what was recorded so far. If the rename
     * fails, a toast is shown and nothing else happens.
     */
    public void uploadRecording() {
        final File backup = new File(audioCachePath + ".bak");
        final boolean canGo = new File(audioCachePath).renameTo(backup);
        if (!canGo) {
            PlaybackDialogs.showToast(R.string.unknownErr);
            return;
        }
        // Closes the old handle and opens "rw" on the original path, which creates an empty file.
        // Later writeAudio calls then go to a new file and not to the renamed backup.
        try {
            if (audioFile != null) {
                audioFile.close();
            }
            audioFile = new RandomAccessFile(audioCachePath, "rw");
        } catch (IOException e) {
            e.printStackTrace();
        }
        uploadView.setVisibility(View.INVISIBLE);
        // Runs off the calling thread. It uploads only when at least one match exists and the
        // backup is not empty, and it sends the non-null song ids. Example: matches [A, null, B]
        // send [idA, idB]. The finally block deletes the backup whether or not the upload ran or
        // failed.
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (matchedSongs != null && matchedSongs.size() > 0 && backup.length() > 0) {
                        long id = NosUploader.upload(backup, "audio", "audio/mpeg", false);
                        List<Long> songIds = new ArrayList<Long>(matchedSongs.size());
                        for (MusicInfo song : matchedSongs) {
                            if (song != null) {
                                songIds.add(song.getId());
                            }
                        }
                        ApiClient.getInstance().uploadRecognizeAudio(id, songIds);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    backup.delete();
                }
            }
        });
        // The thanks toast appears right away and does not wait for the background upload.
        PlaybackDialogs.showToast(R.string.thanksForYourUpLoading);
    }

    /**
     * Stops the recorder and threads first, then drops queued outcome posts so no UI update runs
     * after destruction. It also detaches the listener from the detector.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording();
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (musicDetector != null) {
            musicDetector.setListener((DetectorHelper.DetectorListener) null);
        }
        if (audioFile != null) {
            try {
                // Empties the cache before closing, so recorded audio does not stay on disk after
                // the fragment is gone.
                audioFile.setLength(0);
                audioFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the idle look: the wave and stop label are hidden and the microphone prompt is
     * shown again.
     */
    private void showReadyState() {
        waveView.setVisibility(View.GONE);
        stopView.setVisibility(View.GONE);
        micView.setVisibility(View.VISIBLE);
        micView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rcd_icn_mike, 0, 0);
        micView.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(11.0F));
        micView.setText(R.string.identifyBegin);
        tipView.setText(R.string.beginIdentify);
    }

    /**
     * Returns early once the activity is gone, because posted results can arrive after the user
     * leaves.
     */
    private void showFailure() {
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        waveView.setVisibility(View.GONE);
        stopView.setVisibility(View.GONE);
        micView.setVisibility(View.VISIBLE);
        micView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rcd_icn_fail, 0, 0);
        micView.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(9.0F));
        // Picks the message from the result. Null or empty means nothing was recognised. A
        // non-empty list, for example one whose first song has id 0, gets the server-timeout text.
        if (matchedSongs == null || matchedSongs.size() == 0) {
            micView.setText(R.string.failRetryIdentify);
        } else {
            micView.setText(R.string.failServerTimeout);
        }
        tipView.setText(Html.fromHtml(getString(R.string.identifyFailedHint)));
        stopRecording();
        // On a user cancel the failure view is replaced at once by the ready state. Example:
        // stopRequested=true gives the ready prompt, and the flag returns to false.
        if (stopRequested) {
            showReadyState();
            stopRequested = false;
        }
    }

    /**
     * Runs on workerHandler's looper with the list RecognizeThread checked. One song opens the
     * single card (flipper child 1), and two or more open the ranked list (child 2). The upload
     * link is shown only here.
     */
    private void handleMatchResult(List<MusicInfo> matchedSongs) {
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        showReadyState();
        stopRecording();
        uploadView.setVisibility(View.VISIBLE);
        if (matchedSongs.size() == 1) {
            showSingleResult(matchedSongs.get(0));
        } else {
            showResults(matchedSongs);
        }
        stopRequested = false;
    }

    public void cancelIdentify() {
        // Proceeds only when a worker thread is alive and no cancel is already pending. Example:
        // record thread alive and stopRequested=false proceeds. Both threads dead, or
        // stopRequested=true, returns.
        if (!((recognizeThread != null && recognizeThread.isAlive() || recordThread != null && recordThread.isAlive()) && !stopRequested)) {
            return;
        }
        stopRequested = true;
        stopRecording();
    }

    /**
     * Clearing mainHandler first drops the pending timed stop and any queued wave heights. Both
     * interrupts are overridden: RecordThread sets its stop flag, and RecognizeThread stops the
     * detector. An IllegalStateException from a recorder that never started is printed, and the
     * threads are still interrupted.
     */
    public void stopRecording() {
        mainHandler.removeCallbacksAndMessages(null);
        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (recordThread != null) {
            recordThread.interrupt();
        }
        if (recognizeThread != null) {
            recognizeThread.interrupt();
        }
    }

    /**
     * The love button's tag is the MusicInfo shown on the single card. Rereading isStarred() here
     * updates the icon after the user returns from another screen. startIdentify clears the tag,
     * so nothing changes while no card is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        TextView firstBtn = (TextView) actionContainer.getChildAt(0);
        if (firstBtn.getTag() != null) {
            firstBtn.setCompoundDrawablesWithIntrinsicBounds(0, ((MusicInfo) firstBtn.getTag()).isStarred() ? R.drawable.rcd_icn_loved : R.drawable.rcd_icn_love, 0, 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.callback = (IdentifyCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_identify, container, false);
        onViewInflated(view);
        // nightMode only chooses between the day and night background and mask drawables.
        nightMode = getThemeInfo().isNightTheme();
        view.findViewById(R.id.identifyBg).setBackgroundResource(nightMode ? R.drawable.rcd_circle_bg_night : R.drawable.rcd_circle_bg);
        ((ImageView) view.findViewById(R.id.circleMask)).setImageResource(nightMode ? R.drawable.rcd_circle_mask_night : R.drawable.rcd_circle_mask);
        stopView = (TextView) view.findViewById(R.id.stopRecTV);
        waveView = (WaveView) view.findViewById(R.id.waveView);
        // A visible wave means a session is running, so the same button cancels. Otherwise it
        // starts a new session.
        view.findViewById(R.id.identifyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (waveView.getVisibility() == View.VISIBLE) {
                    cancelIdentify();
                    LogWriter.logEvent("c242");
                } else {
                    startIdentify();
                }
            }
        });
        playButton = (ImageView) view.findViewById(R.id.identifyPlay);
        playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.rcd_btn_play, R.drawable.rcd_btn_play_prs, -1, -1));
        actionContainer = (LinearLayout) view.findViewById(R.id.actionContainer);
        // Even-indexed action children get an 11 dp top padding. Every child gets the
        // pressed-state background.
        for (int i = 0; i < actionContainer.getChildCount(); i += 2) {
            actionContainer.getChildAt(i).setPadding(0, NeteaseMusicUtils.dpToPx(11.0F), 0, 0);
        }
        for (int i = 0; i < actionContainer.getChildCount(); i++) {
            actionContainer.getChildAt(i).setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), -1, R.drawable.list_detail_icn_prs, -1, -1));
        }
        micView = (TextView) view.findViewById(R.id.mic);
        tipView = (TextView) view.findViewById(R.id.identifyTextTip);
        uploadView = (TextView) view.findViewById(R.id.thanksForYourUpLoading);
        SpannableString uploadEntry = new SpannableString(getString(R.string.uploadAudioToImprove));
        // The spans use fixed character offsets in the translated text: the underline covers 6 to
        // 10 and the colour covers 0 to 4, with exclusive ends.
        uploadEntry.setSpan(new UnderlineSpan(), 6, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        uploadEntry.setSpan(new ForegroundColorSpan(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.theme_color_c6_999)), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        uploadView.setText(uploadEntry);
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c24a");
                uploadRecording();
            }
        });
        viewFlipper = (NeteaseMusicViewFlipper) view.findViewById(R.id.identifyMusicViewFlipper);
        resultList = (PagerListView) view.findViewById(R.id.matchMultiList);
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.identifyagain, null);
        // The footer flips back to the idle page before starting, so the wave view is visible
        // during the new session.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c247");
                showIdentifyAgain();
                startIdentify();
            }
        });
        resultList.addFooterView(footer);
        adapter = new MusicRankAdapter(getActivity(), 5);
        resultList.setAdapter(adapter);
        resultList.markNoMoreData();
        coverView = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.identifyMusicCover);
        musicNameView = (TextView) view.findViewById(R.id.identifyMusicName);
        albumNameView = (TextView) view.findViewById(R.id.identifyMusicAlbumName);
        // Identification starts as soon as the view is built, with no tap needed.
        startIdentify();
        return view;
    }

    @Override
    public void loadData(Bundle savedInstanceState) {

    }

    /**
     * Reset to null by RecognizeThread and assigned from detector callbacks, then read on
     * workerHandler's looper and by uploadRecording.
     */
    private List<MusicInfo> matchedSongs;

    /**
     * synchronized serialises start calls on this fragment. Clearing the love button's tag first
     * stops onResume from restyling a card from an earlier match. A visible wave means a session
     * is already running, so the method returns.
     */
    private synchronized void startIdentify() {
        actionContainer.getChildAt(0).setTag(null);
        LogWriter.logEvent("c241");
        if (waveView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!((BaseActivity) getActivity()).isNetworkConnected()) {
            PlaybackDialogs.showToast(getActivity(), R.string.noNetwork);
        } else {
            // When the session flag's text parses as "true", an update dialog is shown and no
            // recording starts.
            Object messageLine = SessionManager.getInstance().get(AppConstants.Keys.IDENTIFY_NEED_UPDATE);
            if (messageLine != null && Boolean.parseBoolean(messageLine.toString())) {
                DialogHelper.showSimpleActionDialog(getActivity(), R.string.versionUpdateTitle, R.string.identifyNeedUpdateToast, R.string.updateNow2,
                        R.string.remindMeLater, new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                ApkFiles.startUpgrade(getActivity());
                            }
                        });
                return;
            }
            // 3840 bytes is 1920 samples, or 0.24 s at 8000 Hz. The platform minimum wins when it
            // is larger. Example: a minimum of 4096 gives chunkSize=4096.
            int chunkSize = 3840;
            int minBuf;
            if (chunkSize < (minBuf = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))) {
                chunkSize = minBuf;
                int quarterSize = chunkSize / 4;
            }
            // Asks PlayService to pause playback before the microphone opens.
            Intent i = new Intent(getActivity(), PlayService.class);
            i.setAction("com.netease.cloudmusic.PAUSE");
            getActivity().startService(i);

            // Stops threads from a previous session before new ones are created and assigned over
            // them.
            if (recognizeThread != null) {
                recognizeThread.interrupt();
            }
            if (recordThread != null) {
                recordThread.interrupt();
            }

            LogWriter.logAction("recognize", null);
            LogWriter.logEvent("c241");

            // Only IllegalStateException is retried, with a 500 ms sleep on the calling thread
            // between attempts. Example: two failures and a success block for 1 s. A third failure
            // shows cantIdentify. The other exceptions toast and return on the first attempt.
            int tries = 3;
            for (int attempt = 0; attempt < tries; attempt++) {
                try {
                    try {
                        if (audioRecord != null) {
                            audioRecord.release();
                        }
                    } catch (IllegalStateException e) {
                    }
                    // prefer the voice recognition source, fall back to the plain microphone
                    audioRecord = new AudioRecord(6, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, chunkSize);
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = new AudioRecord(1, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, chunkSize);
                    }
                    audioRecord.startRecording();
                    break;
                } catch (ExceptionInInitializerError e1) {
                    e1.printStackTrace();
                    PlaybackDialogs.showToast(getActivity(), R.string.cantIdentify);
                    return;
                } catch (IllegalArgumentException e2) {
                    e2.printStackTrace();
                    PlaybackDialogs.showToast(getActivity(), R.string.cantIdentify);
                    return;
                } catch (IllegalStateException e3) {
                    e3.printStackTrace();
                    if (attempt == tries - 1) {
                        PlaybackDialogs.showToast(getActivity(), R.string.cantIdentify);
                        return;
                    } else {
                        SystemClock.sleep(500);
                    }
                } catch (SecurityException e4) {
                    e4.printStackTrace();
                    PlaybackDialogs.showToast(getActivity(), R.string.cantIdentifyDueToPermission);
                    return;
                }
            }
            // The detector is created after the recorder. A null detector aborts with the
            // library-load message.
            musicDetector = MusicDetector.create();
            if (musicDetector == null) {
                PlaybackDialogs.showToast(getActivity(), R.string.cantInitSo);
                return;
            }
            musicDetector.setListener(detectorListener);
            micView.setVisibility(View.GONE);
            micView.invalidate();
            waveView.flatten();
            waveView.setVisibility(View.VISIBLE);
            stopView.setVisibility(View.VISIBLE);
            tipView.setText(Html.fromHtml(getString(R.string.identifyTips)));
            // Cleared before the threads start, so a cancel from an earlier session cannot mark
            // this one as cancelled.
            stopRequested = false;
            if (audioFile != null) {
                try {
                    audioFile.setLength(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            recognizeThread = new RecognizeThread();
            recognizeThread.start();
            recordThread = new RecordThread();
            recordThread.start();
            // Limits the session to 20 s, or 30 s below API 11, by stopping the detector.
            // stopRecording removes this post if the session ends earlier.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (musicDetector != null) {
                        musicDetector.stop();
                    }
                }
            }, Build.VERSION.SDK_INT < 11 ? 30000L : 20000L);
        }

    }


    /**
     * Reads until stopFlag is set. The flag is volatile so the write from interrupt() is seen by
     * this thread.
     */
    class RecordThread extends Thread {

        private volatile boolean stopFlag = false;

        @Override
        public void run() {
            boolean isFirstRead = true;
            while (!stopFlag) {
                byte[] buffer = new byte[20480];
                // Reads at most 20480 bytes, which is 10240 samples or 1.28 s of audio at 8000 Hz
                // mono 16-bit. Only the first readCount bytes reach the cache file and the detector.
                int readCount = audioRecord.read(buffer, 0, buffer.length);
                // Only positive counts are stored. A later zero or negative read is skipped, and
                // the loop goes on.
                if (readCount > 0) {
                    writeAudio(buffer, readCount);
                    musicDetector.write(buffer, readCount);
                } else {
                    // a failing first read means the recorder is held by someone else
                    if (isFirstRead) {
                        workerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cancelIdentify();
                                PlaybackDialogs.showToast(R.string.recorderAlreadyRunning);
                            }
                        });
                        return;
                    }
                }
                short peak = 0;
                // The scan covers the whole buffer, not just the readCount bytes read. The buffer is
                // freshly allocated each pass, so the unread tail is zero and cannot raise the
                // peak. The peak starts at 0, so a buffer of only negative samples reports 0.
                for (int j = 0; j < buffer.length / 2; j++) {
                    short curr = bytesToShort(buffer[j * 2], buffer[j * 2 + 1]);
                    if (curr > peak) {
                        peak = curr;
                    }
                }
                // Example: samples [-300, 120, 4660] post 4660. The post goes through mainHandler,
                // so stopRecording can discard heights still queued.
                final short peakHeight = peak;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waveView.setCurrentHeight(peakHeight);
                    }
                });
                //sleep a moment
                SystemClock.sleep(100);
                // From the second pass on, a failed read no longer cancels the session.
                isFirstRead = false;
            }
        }

        /**
         * Sets stopFlag because the loop tests the flag and not the interrupt status.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            stopFlag = true;
        }
    }

    /**
     * Runs one detection pass and turns its result into a single posted UI outcome.
     */
    class RecognizeThread extends Thread {

        public RecognizeThread() {
            // The thread is named after the class's binary name.
            setName(RecognizeThread.class.getName());
        }

        @Override
        public void run() {
            // Cleared first, so a match left from an earlier session cannot count as this
            // session's result.
            matchedSongs = null;
            musicDetector.detect(); //get feature and try match
            // A cancel is checked first and wins over any result. Otherwise only the first entry
            // is tested: null, empty, or a first song with id 0 all count as failure. Example: [id
            // 0, id 5] goes to timeoutTask, and [id 5] goes to handleMatchResult.
            if (stopRequested) { //user cancels
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showReadyState();
                        stopRequested = false;
                    }
                });
            } else if (matchedSongs == null || matchedSongs.size() <= 0 || matchedSongs.get(0).getId() == 0) { //no match or timeout
                workerHandler.post(timeoutTask);
            } else { //matched
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleMatchResult(matchedSongs);
                    }
                });
            }
        }

        @Override
        public void interrupt() {
            super.interrupt();
            if (musicDetector != null) {
                musicDetector.stop();
            }
        }
    }

    /**
     * Notifies the host, feeds both the base list and the rank adapter, then slides in flipper
     * child 2 from the right.
     */
    private void showResults(List<MusicInfo> matchedSongs) {
        if (callback != null) {
            callback.onSongsMatched(matchedSongs);
        }
        setMusicList(matchedSongs);
        ((MusicRankAdapter) resultList.getRealAdapter()).setData(matchedSongs);
        viewFlipper.setInAnimation(HeightAnimations.loadAnimation(getActivity(), R.anim.slide_in_right));
        viewFlipper.setOutAnimation(HeightAnimations.loadAnimation(getActivity(), R.anim.slide_out_left));
        viewFlipper.setDisplayedChild(2);
    }

    /**
     * The host gets a one-element list, so it sees the same type as for several matches.
     */
    private void showSingleResult(final MusicInfo musicInfo) {
        if (callback != null) {
            ArrayList<MusicInfo> callbackContent = new ArrayList<MusicInfo>();
            callbackContent.add(musicInfo);
            callback.onSongsMatched(callbackContent);
        }

        List<MusicInfo> theOnlyOne = new ArrayList<MusicInfo>();
        theOnlyOne.add(musicInfo);

        // With no album, null is passed, so no album image is set for the cover.
        FrescoImageHelper.setImage(coverView, musicInfo.getAlbum() != null ? musicInfo.getAlbum().getImage() : null);
        musicNameView.setText(musicInfo.getMusicName());
        albumNameView.setText(musicInfo.getSingerName());

        // Child 0 is the love button. Its tag lets onResume refresh the icon later.
        final CustomThemeTextView firstBtn = (CustomThemeTextView) actionContainer.getChildAt(0);
        firstBtn.setTag(musicInfo);
        if (musicInfo.isStarred()) {
            firstBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rcd_icn_loved, 0, 0);
        } else {
            firstBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rcd_icn_love, 0, 0);
            // Index 1 of the compound drawables is the top one. Only the unstarred icon is tinted,
            // and it must already be set when the tint is applied.
            ThemeUtils.tintDrawable(firstBtn.getCompoundDrawables()[1], NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.theme_color_c4_666));
        }
        actionContainer.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c245");
                if (PlaybackDialogs.checkRestricted(musicInfo, getActivity(), 3)) {
                    return;
                }
                // The result callback ignores failures, and any result that arrives after the
                // activity is gone.
                AddToPlaylistTask task = new AddToPlaylistTask(getActivity(), true, new AddToPlaylistTask.OperationCallback() {
                    @Override
                    public void onResult(boolean succeed, int playListId, int awardSum) {
                        if (IdentifyFragment.this.getActivity() == null || IdentifyFragment.this.getActivity().isFinishing()) {
                            return;
                        }
                        if (!succeed) {
                            return;
                        }
                        CustomThemeTextView firstBtn = (CustomThemeTextView) actionContainer.getChildAt(0);
                        // After a successful task the icon follows musicInfo.isStarred(). Points are shown
                        // only when awardSum is positive.
                        if (musicInfo.isStarred()) {
                            firstBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rcd_icn_loved, 0, 0);
                            if (awardSum > 0) {
                                PlaybackDialogs.showMessage(getString(R.string.pointIncrease, awardSum));
                            }
                        } else {
                            firstBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rcd_icn_love, 0, 0);
                            ThemeUtils.tintDrawable(firstBtn.getCompoundDrawables()[1], NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.theme_color_c4_666));
                        }
                    }
                });
                task.setFragment(IdentifyFragment.this);
                task.addToPlaylist(new MusicInfo[]{musicInfo});
            }
        });
        // Opens the playlist picker by song id and passes the current activity's intent along.
        actionContainer.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c245");
                if (PlaybackDialogs.checkRestricted(musicInfo, getActivity(), 3)) {
                    return;
                }
                AddToPlayListActivity.startAddToPlayListByIds(getActivity(), musicInfo.getId(), 0, "", getActivity().getIntent());
            }
        });
        actionContainer.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c245");
                // Only the first artist is opened. An empty artist list shows a toast.
                if (musicInfo.getArtists().size() == 0) {
                    PlaybackDialogs.showToast(getActivity(), R.string.artistCantFind);
                    return;
                }
                ArtistActivity.start(getActivity(), musicInfo.getArtists().get(0).getId());
            }
        });
        actionContainer.getChildAt(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c245");
                // A missing album, or an album id of 0 or less, shows a toast instead of opening
                // the album.
                if (musicInfo.getAlbum() == null || musicInfo.getAlbum().getId() <= 0) {
                    PlaybackDialogs.showToast(getActivity(), R.string.albumCantFind);
                } else {
                    AlbumActivity.start(getActivity(), musicInfo.getAlbum().getId());
                }
            }
        });
        actionContainer.getChildAt(4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c245");
                (new ShareDialog(getActivity(), musicInfo, 4, null)).show();
            }
        });
        // Playback starts from this song alone, tagged with the identify play source.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c245");
                PlayControlActivity.startPlay(getActivity(), musicInfo, new PlayExtraInfo(0, getActivity().getString(R.string.playSourceIdentify), 7));
            }
        });

        viewFlipper.setInAnimation(HeightAnimations.loadAnimation(getActivity(), R.anim.slide_in_right));
        viewFlipper.setOutAnimation(HeightAnimations.loadAnimation(getActivity(), R.anim.slide_out_left));
        viewFlipper.setDisplayedChild(1);
    }

    /**
     * True while the single card (1) or the list (2) is shown. False before the view exists.
     */
    public boolean isShowingResult() {
        return viewFlipper != null && (viewFlipper.getDisplayedChild() == 1 || viewFlipper.getDisplayedChild() == 2);
    }

    /**
     * Slides the opposite way from the result pages and returns to the idle page, child 0.
     */
    public void showIdentifyAgain() {
        viewFlipper.setInAnimation(HeightAnimations.loadAnimation(getActivity(), android.R.anim.slide_in_left));
        viewFlipper.setOutAnimation(HeightAnimations.loadAnimation(getActivity(), android.R.anim.slide_out_right));
        viewFlipper.setDisplayedChild(0);
    }

    public MusicRankAdapter getResultAdapter() {
        return getLocalAdapter();
    }

    /**
     * onSongsMatched is called from both showResults and showSingleResult. This class makes no
     * call to onIdentifyFinished.
     */
    public interface IdentifyCallback {
        void onSongsMatched(List<MusicInfo> songs);

        void onIdentifyFinished();
    }
}
