/*
 * Plays one audio source through NeteaseAudioPlayer and ties playback to audio focus, incoming
 * calls and headphone unplugging. The play* methods build an asset, file or HTTP data source and
 * pass it to startPlayback, which resets the player, sets the source, wraps the caller's listeners
 * and starts asynchronous preparation; sound starts only when play() is called, for example from
 * the prepared callback. play() registers the phone listener, focus request, noisy receiver and a
 * once-a-second progress task, and releaseAll removes them on completion, error, stop or release.
 * resumeOnFocus, autoNext and ducking are state shared by the focus handler, the completion
 * callback and play().
 */
package com.netease.cloudmusic.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.module.player.datasource.AssetDataSource;
import com.netease.cloudmusic.module.player.datasource.FileDataSource;
import com.netease.cloudmusic.module.player.datasource.HttpDataSource;
import com.netease.cloudmusic.module.player.datasource.IDataSource;

public class PlaybackController {

    private NeteaseAudioPlayer player;
    private Context context;
    private AudioManager audioManager;
    private PhoneCallListener phoneListener;
    private PlaybackListener listener;
    /**
     * Set when a transient focus loss or a ringing call paused audio that was playing, so the next
     * AUDIOFOCUS_GAIN restarts it; cleared by every other focus change and by startPlayback.
     */
    private boolean resumeOnFocus;
    /**
     * When true, completion prepares the same source again instead of reporting completion and
     * releasing.
     */
    private boolean autoNext;
    /**
     * Created without a Looper argument, so it is bound to the constructing thread and progress
     * callbacks run there.
     */
    private Handler handler;
    /**
     * Selects the focus request in play(): STREAM_ALARM with AUDIOFOCUS_GAIN_TRANSIENT when true,
     * STREAM_MUSIC with AUDIOFOCUS_GAIN otherwise. Only setMode changes it, and only to true.
     */
    private boolean ducking;

    /**
     * ACTION_AUDIO_BECOMING_NOISY is sent when output is about to switch to the speaker, as when a
     * headset is unplugged; registered in play() and unregistered in releaseAll.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pause();
            }
        }
    };

    /**
     * Requested in play() and abandoned in releaseAll.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            handleFocusChange(focusChange, false);
        }
    };

    /**
     * The player is built from the application instance; the given context serves system services,
     * receiver registration and PlaybackDialogs.
     */
    public PlaybackController(Context context, PlaybackListener listener) {
        player = new NeteaseAudioPlayer(NeteaseMusicApplication.getInstance());
        phoneListener = new PhoneCallListener();
        resumeOnFocus = false;
        autoNext = false;
        handler = new Handler();
        ducking = false;
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * A player in a state where isPlaying throws counts as not playing, so focus handling never
     * fails on it.
     */
    private boolean isPlayingSafely() {

        boolean ret;

        try {
            ret = player.isPlaying();

        } catch (IllegalStateException e) {

            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Any focusChange not listed, such as AUDIOFOCUS_GAIN_TRANSIENT, is ignored.
     */
    private void handleFocusChange(int focusChange, boolean byPhone) {

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:

                try {
                    // Restarts only audio a transient loss paused; volume returns to full in every
                    // case, which also undoes a duck to 0.1.
                    if (resumeOnFocus && !isPlayingSafely()) {
                        play();
                    }
                    player.setVolume(1, 1);
                } catch (IllegalStateException e) {

                }

                resumeOnFocus = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS:

                pause();
                resumeOnFocus = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                // If resumeOnFocus is already set, an earlier transient loss paused the audio and
                // isPlaying would now be false, so true is kept. Example: a transient loss while
                // playing sets the flag, a call then rings, and the flag stays true so the later
                // GAIN still resumes.
                boolean playing = resumeOnFocus ? true : isPlayingSafely();
                pause();
                resumeOnFocus = playing;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                // Ducking lowers volume rather than pausing, so there is nothing to resume.
                resumeOnFocus = false;

                try {
                    player.setVolume(0.1f, 0.1f);
                } catch (IllegalStateException e) {

                }
                break;
        }
    }

    public boolean playUri(String uri, NeteaseAudioPlayer.OnCompletionListener completionListener, NeteaseAudioPlayer
            .OnErrorListener errorListener, NeteaseAudioPlayer.OnPreparedListener preparedListener) {

        // The string goes to playPath, so it is opened as a local file through FileDataSource.
        return playPath(uri, completionListener, errorListener, preparedListener);
    }

    public boolean playCachedFile(String name, NeteaseAudioPlayer.OnCompletionListener completionListener,
                                  NeteaseAudioPlayer.OnErrorListener errorListener, NeteaseAudioPlayer
                                          .OnPreparedListener preparedListener) {

        IDataSource ds = AssetDataSource.create(NeteaseMusicApplication.getInstance(), name);
        return startPlayback(ds, completionListener, errorListener, preparedListener);
    }

    public boolean playPath(String filePath, NeteaseAudioPlayer.OnCompletionListener completionListener,
                            NeteaseAudioPlayer.OnErrorListener errorListener, NeteaseAudioPlayer.OnPreparedListener
                                    preparedListener) {

        IDataSource ds = FileDataSource.create(filePath, null);
        return startPlayback(ds, completionListener, errorListener, preparedListener);
    }

    public boolean playTrack(boolean isCache, long musicId, String uri, int type,
                             NeteaseAudioPlayer.OnCompletionListener completionListener,
                             NeteaseAudioPlayer.OnErrorListener errorListener, NeteaseAudioPlayer.OnPreparedListener
                                     preparedListener) {

        if (StringUtils.isBlank(uri)) {
            return false;
        }

        if ((!isCache && uri.toLowerCase().startsWith("http")) || uri.toLowerCase().startsWith("https")) {

            // When checkWifiPlayPrompt returns true, nothing is played and false is returned.
            if (PlaybackDialogs.checkWifiPlayPrompt(context)) {
                return false;
            }

            IDataSource ds = HttpDataSource.fromMusicId(musicId, uri, type);
            return startPlayback(ds, completionListener, errorListener, preparedListener);

        } else if (isCache) {
            return playPath(uri, completionListener, errorListener, preparedListener);
        } else {
            return false;
        }
    }

    public boolean playMusicInfo(String uri, MusicInfo info, NeteaseAudioPlayer.OnCompletionListener
            completionListener, NeteaseAudioPlayer.OnErrorListener errorListener, NeteaseAudioPlayer
                                         .OnPreparedListener preparedListener) {

        if (PlaybackDialogs.checkWifiPlayPrompt(context)) {
            return false;
        }

        HttpDataSource ds = HttpDataSource.fromMusicInfo(info);
        ds.setUri(uri);
        return startPlayback(ds, completionListener, errorListener, preparedListener);
    }

    /**
     * Returns true once preparation has started, not when sound plays; false only when
     * setDataSource throws.
     */
    private boolean startPlayback(IDataSource ds, final NeteaseAudioPlayer.OnCompletionListener completionListener,
                                  final NeteaseAudioPlayer.OnErrorListener errorListener, final
                                  NeteaseAudioPlayer.OnPreparedListener preparedListener) {

        // Clearing the resume flag and pending progress posts stops a focus gain or progress tick
        // meant for the previous source from acting on the new one.
        resumeOnFocus = false;
        handler.removeCallbacksAndMessages(null);

        // Reset player
        try {
            // A failing reset is ignored so that setDataSource is still attempted.
            player.reset();

        } catch (IllegalStateException e) {

        }

        try {

            // Set data source
            player.setDataSource(ds);

        } catch (Exception e) {

            e.printStackTrace();

            // Dispatch error
            if (errorListener != null && !errorListener.onError(player, 0, 0)) {
                // Reached only when the caller's error listener exists and returned false for type
                // 0, extra 0; without an error listener, onCompletion is not called either.
                if (completionListener != null) {
                    completionListener.onCompletion(player);
                }
            }

            releaseAll();
            return false;
        }

        // Attach listeners and prepare player async
        attachListeners(completionListener, errorListener, preparedListener);

        return true;
    }

    private void attachListeners(final NeteaseAudioPlayer.OnCompletionListener completionListener, final
    NeteaseAudioPlayer.OnErrorListener errorListener,
                                 final NeteaseAudioPlayer.OnPreparedListener preparedListener) {

        player.setOnCompletionListener(new NeteaseAudioPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(NeteaseAudioPlayer mp) {

                // The clone goes through startPlayback with the same listeners, so this only
                // prepares again; releaseAll is skipped, so the phone listener, focus and receiver
                // stay registered until play() runs again.
                if (autoNext) {
                    // Clone current data source
                    IDataSource ds = mp.getDataSource().clone();

                    // Start again with the cloned source
                    startPlayback(ds, completionListener, errorListener, preparedListener);

                } else {
                    // Dispatch completion
                    if (completionListener != null) {
                        completionListener.onCompletion(mp);
                    }

                    releaseAll();
                }
            }
        });

        player.setOnErrorListener(new NeteaseAudioPlayer.OnErrorListener() {

            @Override
            public boolean onError(NeteaseAudioPlayer mp, int type, int extra) {

                // Without a caller error listener this returns false and releases nothing;
                // otherwise a false result from the caller also dispatches onCompletion, and
                // registrations are released either way.
                boolean retval = false;
                if (errorListener != null) {
                    retval = errorListener.onError(mp, type, extra);
                    if (!retval && completionListener != null) {
                        completionListener.onCompletion(mp);
                    }
                    releaseAll();
                }

                return retval;
            }
        });

        player.setOnPreparedListener(new NeteaseAudioPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(NeteaseAudioPlayer mp) {

                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });

        // Preparation finishes later through the wrapped OnPreparedListener.
        player.prepareAsync();
    }

    /**
     * May run before play() or more than once: unregisterReceiver throws IllegalArgumentException
     * for a receiver that isn't registered, and that is caught.
     */
    private void releaseAll() {

        // Unregister phone call listener
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        // Abandon audio focus
        audioManager.abandonAudioFocus(focusListener);

        // Unregister noise receiver
        try {
            context.unregisterReceiver(noisyReceiver);
        } catch (IllegalArgumentException e) {
        }

        // Cancel progress dispatch task
        handler.removeCallbacksAndMessages(null);

        // Destroy listeners
        player.setOnPreparedListener(null);
        // With the callbacks cleared, later events from this player no longer reach the caller's
        // listeners.
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
    }

    /**
     * start() runs first; if it throws IllegalStateException, for example before preparation
     * finished, false is returned and nothing is registered. onPlayStart fires before the
     * registrations.
     */
    public boolean play() {
        try {
            // Start player
            player.start();

            if (listener != null) {
                listener.onPlayStart();
            }

            // Register phone call listener
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

            // Request audio focus
            audioManager.requestAudioFocus(focusListener, ducking ? AudioManager.STREAM_ALARM :
                            AudioManager.STREAM_MUSIC,
                    ducking ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN);

            // Hook audio becoming noisy receiver
            context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

            // Shot off progress dispatch task
            handler.removeCallbacksAndMessages(null);
            // The runnable reposts itself every 1000 ms until pause, releaseAll or startPlayback
            // removes the handler's callbacks.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dispatch progress
                    if (listener != null) {
                        listener.onProgress(player.getCurrentPosition(), player.getDuration());
                    }

                    // Post next progress dispatch
                    handler.postDelayed(this, 1000);
                }
            });

            return true;

        } catch (IllegalStateException e) {

            return false;
        }
    }

    public void stop() {
        try {
            // Stop player
            player.stop();
        } catch (IllegalStateException e) {
            // Just catch
        }
        // Registrations are released but the player is kept, so a later play* call can reuse it
        // through startPlayback's reset.
        releaseAll();
    }

    public void pause() {

        // onPlayPause fires only when player.pause succeeded, but progress ticks stop either way.
        try {
            // Pause player
            player.pause();

            if (listener != null) {
                listener.onPlayPause();
            }

        } catch (IllegalStateException e) {

        }

        // Cancel progress dispatch task
        handler.removeCallbacksAndMessages(null);
    }

    public void setAutoNext(boolean autoNext) {
        this.autoNext = autoNext;
    }

    /** Plays again from the start once it ends */
    public void setLooping(boolean looping) {
        setAutoNext(looping);
    }

    public void setStreamType(int streamType) {
        setMode(streamType);
    }

    public boolean start() {
        return play();
    }

    public boolean resume() {
        return play();
    }

    /** The local ring: the asset packed with the app (AlarmManagerHelper.LOCAL_RING_PATH) */
    public boolean playLocal(String assetName, NeteaseAudioPlayer.OnCompletionListener completionListener,
                             NeteaseAudioPlayer.OnErrorListener errorListener, NeteaseAudioPlayer.OnPreparedListener preparedListener) {
        return playCachedFile(assetName, completionListener, errorListener, preparedListener);
    }

    public boolean playUrl(String url, NeteaseAudioPlayer.OnCompletionListener completionListener,
                           NeteaseAudioPlayer.OnErrorListener errorListener, NeteaseAudioPlayer.OnPreparedListener preparedListener) {
        return playUri(url, completionListener, errorListener, preparedListener);
    }

    /** Previews an alarm ring: a downloaded one from its file, else online */
    public boolean playPreview(boolean isCache, long musicId, String uri, int type,
                               NeteaseAudioPlayer.OnCompletionListener completionListener,
                               NeteaseAudioPlayer.OnErrorListener errorListener, NeteaseAudioPlayer.OnPreparedListener preparedListener) {
        return playTrack(isCache, musicId, uri, type, completionListener, errorListener, preparedListener);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    public void setMode(int mode) {

        // Any other mode leaves ducking unchanged, so after an alarm stream the controller keeps
        // requesting transient focus on the alarm stream.
        if (mode == AudioManager.STREAM_ALARM) {
            this.ducking = true;
        }

        player.setAudioStreamType(mode);
    }

    public void seekTo(int msec) {
        try {
            player.seekTo(msec);
        } catch (IllegalStateException e) {
            // just catch
        }
    }

    public void releasePlayer() {
        releaseAll();
        player.release();
        // The HTTP data cache is cleared only when the last source was HTTP and this is the play
        // process.
        if (player.getDataSource() instanceof HttpDataSource && NeteaseMusicApplication.getInstance().isPlayProcess()) {
            HttpDataSource.clearDataCacheList();
        }
    }

    /**
     * Registered with LISTEN_CALL_STATE in play() and LISTEN_NONE in releaseAll.
     */
    private class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                // Only a ringing call acts, as a transient focus loss that pauses and marks
                // playing audio for resume; no call state resumes it, which is left to a later
                // AUDIOFOCUS_GAIN.
                case TelephonyManager.CALL_STATE_RINGING:
                    handleFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, true);
                    break;
            }
        }
    }

    /**
     * onPlayStart comes from play(), onProgress from the per-second task with the player's current
     * position and duration, and onPlayPause from a successful pause.
     */
    public interface PlaybackListener {

        void onPlayStart();

        void onProgress(int progress, int duration);

        void onPlayPause();
    }
}
