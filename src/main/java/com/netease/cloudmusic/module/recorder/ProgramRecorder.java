/*
 * Records microphone audio on a worker thread, appending to program.pcm, while a MediaPlayer plays
 * the chosen background song. Pausing stops the thread, waits for it and snapshots the file's
 * length into flag 0; each background choice appends a flag holding the file length at that
 * moment. rewindTo truncates the file to a byte count, startPlayback plays its first bytes through
 * AudioTrack, and stopRecord writes it as a WAV on a save thread before posting the result to the
 * main thread. The public control methods are synchronized, while the volatile recording and
 * playbackStopped fields signal the worker threads.
 */
package com.netease.cloudmusic.module.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.netease.cloudmusic.activity.PublishProgramActivity;
import com.netease.cloudmusic.activity.RecordProgramActivty;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.PlaybackDialogs;

import com.netease.cloudmusic.activity.RecordProgramActivty.RecordItem;
import com.netease.cloudmusic.activity.RecordProgramActivty.RecordingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the voice of a radio program as 16-bit mono PCM (44.1 kHz) into files/record/program.pcm
 * while a chosen background song plays. Each pause keeps a flag (flag 0 the voice, the others the
 * background songs) so a rewound or cancelled clip can go back to the state of that moment.
 */
public class ProgramRecorder {

    /**
     * Static, so shared by every recorder; chooseBgm applies BGM_VOLUME, the constructor
     * overwrites VOICE_VOLUME and restoreFlag writes either.
     */
    public static float BGM_VOLUME = 0.5f;
    public static float VOICE_VOLUME = 1f;

    /**
     * Mono 16-bit at this rate is 88200 bytes a second, the scale for every byte count here: 10 s
     * of voice is 882000 bytes.
     */
    static final int SAMPLE_RATE = 44100;

    /**
     * setPendingAction tells only Clip apart (state 16); every other event pauses with 17.
     */
    public enum RecordEvent {
        Clip, AudioFocus, PauseRecord, AddBgm
    }

    public interface RecordListener {
        void onBgmDeleted(RecordItem item);

        void onBgmCompleted(RecordItem item);
    }

    /**
     * recordState: 1 paused with nothing recorded since, 16 recorded, 17 recorded and then paused.
     */
    public static class RecorderFlag {
        public int recordState;
        public float volume;
        public RecordItem bgm;
        /**
         * The pcm file's length when the flag was written: at a pause for flag 0, at the moment
         * the song started for a background flag.
         */
        public long bytes;
    }

    private final Context context;
    private final RecordListener listener;
    private final File pcmFile;
    /**
     * Index 0 is always the voice flag: the constructor and clearAndRelease add it first, and
     * chooseBgm only appends after it.
     */
    private final List<RecorderFlag> flags = new ArrayList<RecorderFlag>();
    /**
     * Volatile because the record thread polls it in its loop while pauseRecording and
     * clearAndRelease clear it from other threads.
     */
    private volatile boolean recording;
    private Thread recordThread;
    private Thread playbackThread;
    private volatile boolean playbackStopped;
    /**
     * Set by enableClip and cleared by rewindTo; isClipMode reports it.
     */
    private boolean clipCancelled;
    private MediaPlayer bgmPlayer;
    private RecordItem currentBgm;

    public ProgramRecorder(Context context, float volume, RecordListener listener) {
        // the recording screen, which stopRecord hands the program to
        this.context = context;
        this.listener = listener;
        // Being static, this also changes the voice volume seen by any other recorder.
        VOICE_VOLUME = volume;
        File dir = new File(this.context.getFilesDir(), "record");
        dir.mkdirs();
        pcmFile = new File(dir, "program.pcm");
        flags.add(new RecorderFlag());
    }

    public boolean isBusy() {
        // Busy while recording or while a playback thread is still running.
        return recording || playbackThread != null && playbackThread.isAlive();
    }

    public boolean hasRecorded() {
        // A missing file has length 0, so this is false before the first recording and after
        // clearAndRelease.
        return pcmFile.length() > 0;
    }

    public void setSpeakerOn(boolean on) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
    }

    public synchronized void toggleRecording(RecordingListener recordingListener) {
        if (recording) {
            // While recording, this pauses with state 17; otherwise it resumes, and the listener
            // gets the new value of recording.
            pauseRecording(17);
        } else {
            startRecording();
        }
        recordingListener.onRecordingChanged(recording);
    }

    private void startRecording() {
        // Set before the thread starts so the loop does not exit at once and the listener already
        // sees true.
        recording = true;
        recordThread = new Thread("ProgramRecorder") {
            @Override
            public void run() {
                // At least 4096 bytes even when the device's minimum is smaller.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 4096);
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                FileOutputStream out = null;
                try {
                    // Append mode: each resume continues after the audio already saved, so the
                    // file only shrinks through rewindTo or clearAndRelease.
                    out = new FileOutputStream(pcmFile, true);
                    record.startRecording();
                    byte[] buffer = new byte[bufferSize];
                    while (recording) {
                        int read = record.read(buffer, 0, buffer.length);
                        // read returns negative error codes; only positive counts are written.
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                    // A failure ends recording, so isBusy turns false even though the listener was
                    // already told it had started.
                    recording = false;
                } finally {
                    try {
                        // stop throws if recording never started; it is ignored so release still
                        // runs.
                        record.stop();
                    } catch (IllegalStateException ignored) {
                    }
                    record.release();
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        };
        recordThread.start();
    }

    private void pauseRecording(int state) {
        boolean wasRecording = recording;
        recording = false;
        if (recordThread != null) {
            try {
                // Waits up to a second so the thread has closed the file before its length is
                // taken; past that, the pause goes on without it.
                recordThread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
        RecorderFlag voice = flags.get(0);
        // A pause during recording stores the given state; otherwise the old state stays and 0
        // becomes 1. A fresh recorder paused at once gets 1, a toggle mid-recording 17, a Clip
        // mid-recording 16, and a later pause while stopped keeps 16 or 17.
        voice.recordState = wasRecording ? state : (voice.recordState == 0 ? 1 : voice.recordState);
        voice.volume = VOICE_VOLUME;
        voice.bytes = pcmFile.length();
        // The background song pauses with the voice and keeps its position.
        pauseBgm();
    }

    /**
     * Something takes the screen or the audio (a clip, another app, adding music, finishing): the
     * recording and the background song pause.
     */
    public synchronized void setPendingAction(RecordEvent event) {
        pauseRecording(event == RecordEvent.Clip ? 16 : 17);
    }

    /**
     * Finishing: the recording becomes the program's file (PublishProgramActivity.getRecordFilePath, WAV data, which
     * the player reads by its content), and the screen goes on to publish it with the background songs played in it.
     */
    public synchronized void stopRecord() {
        // Also ends any recording in progress, so the file length below is final.
        pauseRecording(17);
        releaseBgm();
        final long recorded = pcmFile.length();
        final ArrayList<Long> clippedAids = new ArrayList<Long>();
        for (RecorderFlag flag : flags) {
            // A song counts as used when it started before the recording's last byte and is listed
            // once per id. Chosen at byte 0 with 88200 bytes recorded, it is listed; chosen at the
            // end with nothing recorded after, it is left out.
            if (flag.bgm != null && flag.bytes < recorded && !clippedAids.contains(flag.bgm.musicInfo.getId())) {
                clippedAids.add(flag.bgm.musicInfo.getId());
            }
        }
        new Thread("ProgramRecorder#save") {
            @Override
            public void run() {
                // Saving runs off the main thread; its result is posted to the main looper because
                // the toast and publishProgram touch the screen.
                final boolean saved = saveProgram(new File(PublishProgramActivity.getRecordFilePath()));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The context must be a RecordProgramActivty for publishProgram, as the
                        // cast requires.
                        if (saved) {
                            ((RecordProgramActivty) context).publishProgram(clippedAids);
                        } else {
                            PlaybackDialogs.showToastRes(context, R.string.operatFail);
                        }
                    }
                });
            }
        }.start();
    }

    private boolean saveProgram(File target) {
        target.getParentFile().mkdirs();
        // The WAV size fields are 32-bit, so the length is taken as an int.
        int size = (int) pcmFile.length();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte PCM WAV header: RIFF size is 36 plus the data size, a 16-byte fmt
        // chunk, format 1, one channel, 44100 Hz, 88200 bytes a second, 2-byte blocks, 16 bits,
        // then the data size. For 88200 data bytes, the RIFF size is 88236.
        header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(size);
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(pcmFile);
            out = new FileOutputStream(target);
            out.write(header.array());
            byte[] buffer = new byte[8192];
            // Copies until read returns -1; the buffer is never empty, so a 0 cannot end it early.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Keeps the first bytes of the recording (a confirmed clip).
     */
    public synchronized void rewindTo(long bytes) {
        // Stops the record thread before truncating, so it cannot append after the cut.
        pauseRecording(16);
        try {
            RandomAccessFile file = new RandomAccessFile(pcmFile, "rw");
            try {
                // Clamped to the file: asking for 100000 bytes of an 88200-byte file keeps all of
                // it, and a negative count empties it.
                file.setLength(Math.max(0, Math.min(bytes, file.length())));
            } finally {
                file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the voice flag follows the cut; background flags keep their old byte positions.
        flags.get(0).bytes = pcmFile.length();
        clipCancelled = false;
    }

    /**
     * The clip was cancelled: the recording stays whole.
     */
    public void enableClip() {
        clipCancelled = true;
    }

    public boolean isClipMode() {
        return clipCancelled;
    }

    public List<RecorderFlag> getFlags() {
        return flags;
    }

    /**
     * noMusic picks the voice volume, else the background volume; only the static value changes,
     * not a song already playing.
     */
    public void restoreFlag(RecorderFlag flag, boolean noMusic) {
        if (noMusic) {
            VOICE_VOLUME = flag.volume;
        } else {
            BGM_VOLUME = flag.volume;
        }
    }

    public synchronized void clearAndRelease() {
        // Unlike pauseRecording this does not wait for the thread, which stops at its next loop
        // check.
        recording = false;
        cancelPlayback();
        releaseBgm();
        pcmFile.delete();
        flags.clear();
        // The voice flag is re-added so index 0 stays the voice.
        flags.add(new RecorderFlag());
    }

    /**
     * Plays the first bytes of the recording (the part a clip would keep).
     */
    public synchronized void startPlayback(final int bytes) {
        cancelPlayback();
        if (playbackThread != null) {
            try {
                // Joining without a timeout keeps one AudioTrack at a time; the old loop checks
                // playbackStopped at each buffer, so it ends after at most one more write.
                playbackThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        // Reset only after the old thread ended, or the new one would stop at once.
        playbackStopped = false;
        playbackThread = new Thread("ProgramRecorder#play") {
            @Override
            public void run() {
                int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 4096);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(pcmFile);
                    track.play();
                    byte[] buffer = new byte[bufferSize];
                    int left = bytes;
                    int read;
                    // Each read is capped by the bytes left, so playback ends exactly at bytes or
                    // at the end of the file. 10000 bytes with a 4096-byte buffer play as 4096,
                    // 4096 and 1808.
                    while (!playbackStopped && left > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, left))) > 0) {
                        track.write(buffer, 0, read);
                        left -= read;
                    }
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        track.stop();
                    } catch (IllegalStateException ignored) {
                    }
                    track.release();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        };
        playbackThread.start();
    }

    public void cancelPlayback() {
        // Only signals; the thread stops at its next loop check, and any later startPlayback waits
        // for it.
        playbackStopped = true;
    }

    /**
     * Position (ms) in the background song.
     */
    public int getDecodedProgress() {
        return bgmPlayer != null && currentBgm != null ? bgmPlayer.getCurrentPosition() : 0;
    }

    public synchronized void chooseBgm(final RecordItem item) {
        // Releasing first saves the previous song's position through pauseBgm.
        releaseBgm();
        currentBgm = item;
        bgmPlayer = new MediaPlayer();
        try {
            bgmPlayer.setDataSource(item.musicInfo.getFilePath());
            // prepare is synchronous; on failure the catch releases the player and clears
            // currentBgm.
            bgmPlayer.prepare();
            bgmPlayer.setVolume(BGM_VOLUME, BGM_VOLUME);
            // Resumes where this item was last paused.
            bgmPlayer.seekTo(item.playPosition);
            bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A song that played to its end starts again from 0 next time.
                    item.playPosition = 0;
                    listener.onBgmCompleted(item);
                }
            });
            bgmPlayer.start();
            RecorderFlag flag = new RecorderFlag();
            flag.bgm = item;
            flag.volume = BGM_VOLUME;
            // The flag is added only after the song started, with the recording's length at this
            // moment, which stopRecord compares with the final length.
            flag.bytes = pcmFile.length();
            flags.add(flag);
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            releaseBgm();
        }
    }

    public synchronized void requestDeleteBgm(RecordItem item) {
        // Only the song playing now is stopped; the listener hears of the deletion either way.
        if (item == currentBgm) {
            releaseBgm();
        }
        listener.onBgmDeleted(item);
    }

    public synchronized void requestToggleBgm(RecordItem item) {
        // Anything but the current song while it plays goes through chooseBgm, which restarts from
        // playPosition and adds another flag each time.
        if (item == currentBgm && isBgmActive()) {
            pauseBgm();
        } else {
            chooseBgm(item);
        }
    }

    public boolean isBgmActive() {
        return bgmPlayer != null && bgmPlayer.isPlaying();
    }

    private void pauseBgm() {
        if (isBgmActive()) {
            bgmPlayer.pause();
            // Kept on the item so chooseBgm resumes from here.
            currentBgm.playPosition = bgmPlayer.getCurrentPosition();
        }
    }

    private void releaseBgm() {
        if (bgmPlayer != null) {
            pauseBgm();
            bgmPlayer.release();
            bgmPlayer = null;
        }
        // Cleared even when no player existed, so getDecodedProgress returns 0 afterwards.
        currentBgm = null;
    }
}
