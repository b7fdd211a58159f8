package com.netease.cloudmusic.module.player;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.media.MediaPlayer;

import com.netease.cloudmusic.module.player.datasource.IDataSource;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Stand-in for the native engine behind NeteaseAudioPlayer (libaudio_player), which this machine
 * lacks. Android's MediaPlayer decodes and plays, reading the song from the IDataSource as the
 * native engine does, and its events go back as the engine's events: 1 prepared, 2 completed,
 * 3 buffering, 4 seek complete, 100 error, 200 info.
 */
@TargetApi(23)
class MediaPlayerEngine implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    // play states; isPrepared() of NeteaseAudioPlayer asks for 3, the engine's "preparing"
    private static final int IDLE = 0, INITIALIZED = 1, PREPARING = 3, PREPARED = 4, STARTED = 5,
            PAUSED = 6, STOPPED = 7, COMPLETED = 8;

    private final WeakReference<NeteaseAudioPlayer> playerRef;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private int state = IDLE;

    MediaPlayerEngine(WeakReference<NeteaseAudioPlayer> playerRef) {
        this.playerRef = playerRef;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    private void post(int what, int arg1, int arg2) {
        NeteaseAudioPlayer.onAudioPlayerNativeEvent(playerRef, what, arg1, arg2, null);
    }

    private boolean isPlayable() {
        return state == PREPARED || state == STARTED || state == PAUSED || state == COMPLETED;
    }

    void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    void setDataSource(IDataSource source) throws IOException {
        mediaPlayer.setDataSource(new SourceReader(source));
        state = INITIALIZED;
    }

    int getPlayState() {
        return state;
    }

    void prepareAsync() {
        if (state == INITIALIZED || state == STOPPED) {
            state = PREPARING;
            mediaPlayer.prepareAsync();
        }
    }

    void start() {
        if (isPlayable()) {
            mediaPlayer.start();
            state = STARTED;
        }
    }

    /**
     * Pauses what plays; a song still preparing is let be, since LocalPlayback pauses in that
     * state too. With nothing playing (idle, stopped, after an error, already paused) it throws
     * IllegalStateException, as MediaPlayer does in its idle, stopped and error states:
     * PlaybackController reports a pause only when none is thrown, and the alarm screen's
     * "pause -> leave -> pause" round ends on the second pause.
     */
    void pause() {
        if (state == STARTED) {
            mediaPlayer.pause();
            state = PAUSED;
        } else if (state != PREPARING && state != PREPARED && state != COMPLETED) {
            throw new IllegalStateException("pause called in state " + state);
        }
    }

    void stop() {
        if (isPlayable()) {
            mediaPlayer.stop();
            state = STOPPED;
        }
    }

    void reset() {
        mediaPlayer.reset();
        state = IDLE;
    }

    void release() {
        mediaPlayer.release();
        state = IDLE;
    }

    void seekTo(int msec) {
        if (isPlayable()) {
            mediaPlayer.seekTo(msec);
        }
    }

    boolean isPlaying() {
        return state == STARTED;
    }

    int getCurrentPosition() {
        return isPlayable() ? mediaPlayer.getCurrentPosition() : 0;
    }

    int getDuration() {
        return isPlayable() ? mediaPlayer.getDuration() : 0;
    }

    int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (state == PREPARING) {
            state = PREPARED;
            post(1, 0, 0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (state == STARTED) {
            state = COMPLETED;
            post(2, 0, 0);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        post(3, percent, 0);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        post(4, 0, 0);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        post(200, what, extra);
        return true;
    }

    /**
     * The engine's error codes: 1 the source can't be read, 2 it can't be decoded, 0 anything
     * else.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = IDLE;
        int code = 0;
        if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            code = 1;
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            code = 2;
        }
        post(100, code, extra);
        return true;
    }

    /**
     * MediaPlayer reads at any offset; an IDataSource reads on from where it stands, so a read
     * elsewhere seeks first. Sources open on their first read, which starts at 0.
     */
    private static class SourceReader extends MediaDataSource {
        private final IDataSource source;
        private long position;

        SourceReader(IDataSource source) {
            this.source = source;
        }

        @Override
        public synchronized int readAt(long pos, byte[] buffer, int offset, int size) throws IOException {
            if (size <= 0) {
                return 0;
            }
            if (pos != position) {
                if (source.seek(pos, 0) < 0) {
                    return -1;
                }
                position = pos;
            }
            byte[] buff = new byte[size];
            long read = source.read(buff, pos);
            if (read == IDataSource.READ_FAIL) {
                throw new IOException("read failed at " + pos + ": " + source.getUri());
            }
            if (read <= 0) {
                return -1;
            }
            System.arraycopy(buff, 0, buffer, offset, (int) read);
            position += read;
            return (int) read;
        }

        @Override
        public long getSize() {
            long size = source.getSize();
            return size > 0 ? size : -1;
        }

        @Override
        public void close() {
            source.close();
        }
    }
}
