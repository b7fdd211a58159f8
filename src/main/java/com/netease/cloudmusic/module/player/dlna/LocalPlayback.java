/*
 * Drives one NeteaseAudioPlayer for local playback, keeping an integer playback state and an
 * audio-focus level and reporting state changes through a Playback.Callback. play creates or
 * resets the player, requests focus, registers call-state and becoming-noisy listeners and
 * prepares asynchronously; onPrepared then goes through applyPlayerState, which starts, seeks or
 * pauses according to focus, playWhenReady and any pending seekPosition. Focus changes, call-state
 * changes, headphone unplugs and volume fades are all run on one Handler, so they happen in order
 * on the given looper. pause and resume fade the volume in 0.05 steps every 30 ms, and stop resets
 * the player, drops focus and listeners and releases the Wi-Fi lock.
 */
package com.netease.cloudmusic.module.player.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;

import java.io.IOException;

/**
 * Implements the player's listener interfaces itself; createPlayer registers this object for
 * prepared, completion, error, seek and info events, so all player events come back to the methods
 * below.
 */
public class LocalPlayback implements AudioManager.OnAudioFocusChangeListener,
        NeteaseAudioPlayer.OnCompletionListener,
        NeteaseAudioPlayer.OnErrorListener,
        NeteaseAudioPlayer.OnInfoListener,
        NeteaseAudioPlayer.OnPreparedListener,
        NeteaseAudioPlayer.OnSeekCompleteListener,
        Playback {

    // 1 stopped, 2 paused, 3 playing, 6 seeking/buffering, Integer.MIN_VALUE preparing
    private int state = 0;

    /**
     * Source of the current track; it is read for the music id in error reports.
     */
    private IDataSource dataSource;

    /**
     * Starts at -1 so the first prepared player's session id normally differs and triggers the
     * effect-session broadcasts in updateAudioEffectSession.
     */
    private int audioSessionId = -1;

    private final PlayService service;
    private final AudioManager audioManager;
    /**
     * Created lazily by createPlayer and reused across tracks through reset; only
     * releasePlayer(true) nulls it, and every call in this class passes false.
     */
    private NeteaseAudioPlayer mediaPlayer;

    // do we have audio focus: 0 no focus, 1 no focus but may duck, 2 focused
    private int audioFocusState = 0;
    private Playback.Callback callback;

    /**
     * Set when playback should begin once the player is ready or focus returns; applyPlayerState
     * acts on it and then clears it.
     */
    private boolean playWhenReady;
    /**
     * Pending position kept while no seek can be applied; getCurrentPosition reports it while
     * positive, and applyPlayerState seeks to it on the next start.
     */
    private int seekPosition;

    /**
     * Acquired by play and resumeInternal, released by releasePlayer, which pauseInternal and stop
     * both call.
     */
    private final WifiManager.WifiLock wifiLock;

    private PhoneListener phoneListener = new PhoneListener();
    /**
     * Both flags make registerListeners and unregisterListeners idempotent, since play and
     * resumeInternal register on every call.
     */
    private boolean phoneListenerRegistered;
    private boolean receiverRegistered;

    /**
     * Reacts to headphones being unplugged.
     */
    private final BroadcastReceiver noisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        // Posted to the handler so the pause runs on the same looper as fades and
                        // focus changes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isPlaying()) {
                                    // Pauses at once without a fade, and clears playWhenReady so
                                    // nothing restarts on its own.
                                    pauseInternal(true);
                                    if (callback != null) {
                                        callback.onPauseRequested();
                                    }
                                } else {
                                    // When nothing is playing, clearing playWhenReady keeps a
                                    // later focus gain from starting playback.
                                    playWhenReady = false;
                                }
                            }
                        });
                    }
                }
            };
    private Handler handler;

    public LocalPlayback(PlayService playService) {
        // Uses the calling thread's looper, so this constructor must run on a thread that has one.
        this(playService, Looper.myLooper());
    }

    public LocalPlayback(PlayService service, Looper looper) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Create the Wifi lock (this does not acquire the lock, this just
        // creates it)
        wifiLock = ((WifiManager) service.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "NeteaseMusicWifiLock");
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // 500: audio focus change, 32: fade volume down, 33: fade volume up
                if (msg.what == 500 && mediaPlayer != null) {
                    handleFocusChange(msg.arg1);
                } else if (msg.what == 32) {
                    // Fade-out step: from 1.0 it takes about 20 steps of 0.05, each 30 ms apart,
                    // roughly 600 ms before the pause.
                    if (mediaPlayer.getVolume() > 0) {
                        float volume = mediaPlayer.getVolume() - 0.05f;
                        mediaPlayer.setVolume(volume, volume);
                        // A queued fade-in (33) ends this loop, so resume can cancel a pause still
                        // fading out.
                        if (!hasMessages(33)) {
                            sendMessageDelayed(obtainMessage(32, msg.obj), 30);
                        }
                    } else {
                        // volume faded out, now pause
                        pauseInternal((boolean) msg.obj);
                    }
                } else if (msg.what == 33) {
                    // Fade-in step: raises by 0.05 every 30 ms and stops once the volume reaches
                    // 1.0, or as soon as a fade-out (32) is queued.
                    if (mediaPlayer.getVolume() < 1.0f) {
                        float volume = mediaPlayer.getVolume() + 0.05f;
                        mediaPlayer.setVolume(volume, volume);
                        if (!hasMessages(32)) {
                            sendEmptyMessageDelayed(33, 30);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void stop(boolean releasePlayer) {
        // Clears any pending seek so the next track does not start at the old offset.
        seekPosition = 0;
        if (dataSource != null) {
            // Replaces the reference with dataSource.clone(), so getDataSource still returns a
            // source after the player is reset.
            dataSource = dataSource.clone();
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        playWhenReady = false;
        int oldState = state;
        state = 1;
        // The callback hears about the stop only when releasePlayer is true and the state actually
        // changed.
        if (releasePlayer && callback != null) {
            if (oldState != state) {
                callback.onStateChanged2(state);
            }
        }
        // Give up Audio focus
        abandonAudioFocus();
        // Relax all resources
        unregisterListeners();
        // Passing false keeps the player object for reuse; only the Wi-Fi lock is released.
        releasePlayer(false);
    }

    @Override
    public void setState(int state) {
        // Sets the field only; the player is not touched and the callback is not told.
        this.state = state;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        // Preparing and buffering count as playing, so the noisy receiver and pauseInternal treat
        // a track still loading as active.
        return state == 3
                || state == 6
                || state == Integer.MIN_VALUE;
    }

    @Override
    public boolean isPaused() {
        return state == 2;
    }

    @Override
    public boolean isBuffering() {
        return state == 6
                || state == Integer.MIN_VALUE;
    }

    @Override
    public int getCurrentPosition() {
        // A pending seek wins over the player's position; after seekTo(30000) during preparing
        // this returns 30000 until applyPlayerState applies and clears it.
        if (seekPosition > 0) {
            return seekPosition;
        }
        if (mediaPlayer != null) {
            try {
                // A player in an invalid state throws IllegalStateException, which falls through
                // to 0.
                return mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
            }
        }
        return 0;
    }

    @Override
    public void play(IDataSource data) {
        // data must be non-null, since its music info is read for the log.
        Log.d("LocalPlayback", ">>>>bein play:" + data + "," + data.getMusicInfo().getMusicName() + "," + data.getMusicInfo().getId() + "," + data.getMusicInfo().getCurrentBitRate());
        try {
            // Reusing the player means reset must come first so setDataSource is accepted again.
            createPlayer();
            int oldState = state;
            dataSource = data;
            // A refused focus request is reported as error -1007 through the callback, but
            // preparation still continues.
            tryToGetAudioFocus();
            registerListeners();
            // Marks preparing before the source is set, so isPlaying and isBuffering are already
            // true while loading.
            state = Integer.MIN_VALUE;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(data);
            if (callback != null) {
                callback.onMusicStart(data.getMusicInfo());
            }
            // Returns at once; onPrepared continues the start on the player's callback.
            mediaPlayer.prepareAsync();

            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            if (callback != null && oldState != state) {
                callback.onStateChanged2(state);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException becomes error -1004 via onError, which clears playWhenReady and
            // informs the callback; the state stays preparing.
            onError(mediaPlayer, -1004, 0);
        }
    }

    @Override
    public void resume() {
        // Ignored while a fade-in is already queued, so repeated calls do not stack fade loops.
        if (!handler.hasMessages(33)) {
            // The fade-in loop then raises the player's volume from this level toward 1.0.
            mediaPlayer.setDuckedVolume();
            // Cancels a fade-out still in progress so it cannot pause after the resume.
            handler.removeMessages(32);
            handler.sendEmptyMessage(33);
            // Playback starts right away while the fade raises the volume.
            resumeInternal();
        }
    }

    private void resumeInternal() {
        Log.d("LocalPlayback", ">>>resume:" + mediaPlayer + "," + audioFocusState);
        if (mediaPlayer != null) {
            playWhenReady = true;
            tryToGetAudioFocus();
            registerListeners();
            // restoreVolume is false so a focused player does not jump to 1.0 and cut the fade
            // short; with ducking focus the volume is still set to 0.2.
            applyPlayerState(true, false);

            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    @Override
    public void pause() {
        // Ignored without a player or while a fade-out is already queued.
        if (mediaPlayer != null && !handler.hasMessages(32)) {
            mediaPlayer.setFullVolume();
            handler.removeMessages(33);
            // The true payload makes pauseInternal clear playWhenReady once the volume reaches 0.
            handler.sendMessage(handler.obtainMessage(32, true));
        }
    }

    private void pauseInternal(boolean resetPlayWhenReady) {
        // Focus-loss pauses pass false, keeping a playWhenReady armed by a transient loss so
        // playback comes back when focus returns.
        if (resetPlayWhenReady) {
            playWhenReady = false;
        }
        int oldState = state;
        // Only active states touch the player, Wi-Fi lock and focus; the state becomes 2 in every
        // case, even from stopped.
        if (state == 3 || state == 6
                || state == Integer.MIN_VALUE) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            releasePlayer(false);
            abandonAudioFocus();
        }
        state = 2;
        if (callback != null && oldState != state) {
            callback.onStateChanged2(state);
        }
    }

    @Override
    public void seekTo(int position) {
        int oldState = state;
        // Before the player exists or while it prepares, the position is only stored and applied
        // by applyPlayerState after preparing.
        if (mediaPlayer == null || state == Integer.MIN_VALUE) {
            // If there is no player yet or it is still preparing, simply remember the position
            seekPosition = position;
        } else {
            // Only a running player moves to 6; onSeekComplete then restarts it and sets 3, while
            // a paused player stays paused at the new position.
            if (mediaPlayer.isPlaying()) {
                state = 6;
            }
            Log.d("LocalPlayback", ">>>>LocalPlayback seekTo:" + position + "," + seekPosition + "," + mediaPlayer.getCurrentPosition());
            // A real seek supersedes any stored position.
            seekPosition = 0;
            mediaPlayer.seekTo(position);

            if (callback != null && oldState != state) {
                callback.onStateChanged2(state);
            }
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Callback getCallback() {
        return callback;
    }

    @Override
    public void setSeekPosition(int seekPosition) {
        // Stores the position without seeking; it is used on the next start through
        // applyPlayerState.
        this.seekPosition = seekPosition;
    }

    @Override
    public IDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        // Skipped when already fully focused; from the ducking state a new request is made.
        if (audioFocusState != 2) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = 2;
            } else if (callback != null) {
                // Failure is reported with the current source's id, so a source must already be
                // set.
                callback.onError(-1007, dataSource.getMusicInfoId());
            }
        }
        Log.d("LocalPlayback", ">>>tryToGetAudioFocus:" + audioFocusState);
    }

    /**
     * Called when we are done playing music. At this point, we should release
     * our claim on the audio focus.
     */
    private void abandonAudioFocus() {
        // Only full focus is abandoned; in the ducking state no abandon call is made and the state
        // stays 1.
        if (audioFocusState == 2
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = 0;
        }
        Log.d("LocalPlayback", ">>>giveUpAudioFocus:" + audioFocusState);
    }

    /**
     * Reconfigures the player according to audio focus settings and
     * calls appropriate play() Or pause() methods accordingly.
     */
    private void refreshPlayerState() {
        // Used by onPrepared: a pause caused by lost focus clears playWhenReady, and full focus
        // restores volume to 1.0.
        refreshPlayerStateWithVolume(true);
    }

    private void refreshPlayerStateWithVolume(boolean resetPlayWhenReady) {
        applyPlayerState(resetPlayWhenReady, true);
    }

    /**
     * Central decision: from focus, playWhenReady and seekPosition it pauses, adjusts volume,
     * starts or seeks, and reports any resulting state change.
     */
    private void applyPlayerState(boolean resetPlayWhenReady, boolean restoreVolume) {
        Log.d("LocalPlayback", ">>>>configMediaPlayerState00:" + state + "," + audioFocusState + "," + resetPlayWhenReady + "," + playWhenReady);
        // With no focus only a playing player is paused; preparing or buffering states are left as
        // they are.
        if (audioFocusState == 0) {
            // If we don't have audio focus and can't duck, we have to pause,
            if (state == 3) {
                pauseInternal(resetPlayWhenReady);
            }
        } else {  // we have audio focus or may duck:
            int oldState = state;
            if (audioFocusState == 1) {
                mediaPlayer.setVolume(0.2f, 0.2f); // we'll be relatively quiet
            } else {
                if (restoreVolume) {
                    mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
                }
            }

            // If we were playing when we lost focus, we need to resume playing.
            if (playWhenReady) {
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        if (mediaPlayer.isPrepared()) {
                            Log.d("LocalPlayback", ">>>>configMediaPlayerState0:not prepared:" + state);
                            state = Integer.MIN_VALUE;
                        } else {
                            // With no pending seek the player starts and the state becomes 3;
                            // otherwise the state becomes 6 and the stored position is used and
                            // cleared, e.g. seekPosition 30000 gives seekTo(30000), after which
                            // onSeekComplete starts playback.
                            if (seekPosition == 0) {
                                Log.d("LocalPlayback", ">>>>configMediaPlayerState:" + seekPosition + "," + mediaPlayer.getCurrentPosition() + "," + state);
                                mediaPlayer.start();
                                state = 3;
                            } else {
                                Log.d("LocalPlayback", ">>>>configMediaPlayerState2:" + seekPosition + "," + mediaPlayer.getCurrentPosition() + "," + state);
                                state = 6;
                                int pos = seekPosition;
                                seekPosition = 0;
                                // seek to the position;
                                mediaPlayer.seekTo(pos);
                            }
                        }
                    }
                }
                // Cleared even if nothing started, so a later focus gain restarts playback only if
                // something arms the flag again.
                playWhenReady = false;
            }

            if (callback != null && oldState != state) {
                callback.onStateChanged2(state);
            }
        }
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // The system may call this on another thread; message 500 carries focusChange in arg1 to
        // the handler, which handles it only while a player exists.
        handler.sendMessage(handler.obtainMessage(500, focusChange, 0));
    }

    private void handleFocusChange(int focusChange) {
        Log.d("LocalPlayback", ">>>onAudioFocusChange: focusChange: " + focusChange + "," + playWhenReady + "," + mediaPlayer);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocusState = 2;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Any loss drops full focus: the ducking loss gives 1, the others give 0.
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            audioFocusState = canDuck ? 1 : 0;
            // Only a full transient loss while playing arms a resume; e.g. ringing at state 3 sets
            // playWhenReady, pauses to 2, and the later gain restarts playback.
            if (state == 3 && !canDuck && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // resume playing once the transient loss is over
                playWhenReady = true;
            }
        } else {
            Log.e("LocalPlayback", "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }
        // false keeps playWhenReady through the pause triggered by the loss.
        refreshPlayerStateWithVolume(false);
    }

    /**
     * Seek command done on current seek position.
     */
    @Override
    public void onSeekComplete(NeteaseAudioPlayer mp) {
        Log.d("LocalPlayback", ">>>>>onSeekComplete");
        int oldState = state;
        // Only the seeking state restarts the player, so seeks made while paused do not start
        // playback.
        if (state == 6) {
            mediaPlayer.start();
            state = 3;
        }
        if (callback != null && oldState != state) {
            callback.onStateChanged2(state);
        }
    }

    @Override
    public void onCompletion(NeteaseAudioPlayer player) {
        // The media player finished playing the current song.
        Log.d("LocalPlayback", ">>>>onCompletion");
        // The state is not changed here; the callback decides what plays next.
        seekPosition = 0;
        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public void onPrepared(NeteaseAudioPlayer player) {
        Log.d("LocalPlayback", ">>>>onPrepared:" + mediaPlayer + "," + state);
        if (mediaPlayer != null) {
            // Always arms playback; without focus applyPlayerState does nothing and the start
            // waits for a focus gain.
            playWhenReady = true;
            refreshPlayerState();
            // Runs after the start decision, once the prepared player has its audio session.
            updateAudioEffectSession();
        }
    }


    @Override
    public boolean onError(NeteaseAudioPlayer player, int what, int extra) {
        Log.d("LocalPlayback", ">>>onError:" + what + "," + extra);
        // The state is left unchanged; the callback receives the error code with the current
        // source's id.
        playWhenReady = false;
        if (callback != null) {
            callback.onError(what, dataSource.getMusicInfoId());
        }
        return true; // true indicates we handled the error
    }

    private void createPlayer() {
        // First call builds and wires the player; later calls reset the existing one.
        if (mediaPlayer == null) {
            // Initialize media player specific logic
            mediaPlayer = new NeteaseAudioPlayer(service.getApplicationContext());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
        } else {
            mediaPlayer.reset();
        }
    }

    /**
     * The player itself is dropped only when release is true; the Wi-Fi lock is released in every
     * case.
     */
    private void releasePlayer(boolean release) {
        if (release && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public boolean onInfo(NeteaseAudioPlayer mp, int what, int extra) {
        int oldState = state;
        if (callback != null) {
            // State changes from buffering info happen only while a callback is set; 701 moves
            // playing to 6 and 702 moves 6 back to 3.
            if (what == 701) {
                Log.d("LocalPlayback", ">>>>onInfo MEDIA_INFO_BUFFERING_START:" + oldState);
                if (oldState == 3) {
                    state = 6;
                    callback.onStateChanged2(state);
                }
            } else if (what == 702) {
                Log.d("LocalPlayback", ">>>>onInfo MEDIA_INFO_BUFFERING_END:" + oldState);
                if (oldState == 6) {
                    state = 3;
                    callback.onStateChanged2(state);
                }
            }
        }
        // Returning true marks every info event as handled.
        return true;
    }

    /**
     * Acts only when the session id changes; e.g. with 17 saved and a new id of 25, it closes 17,
     * opens 25 and saves 25.
     */
    private void updateAudioEffectSession() {
        //Send a broadcast to enable the equalizer and set the audio session if possible
        int newSessionId = mediaPlayer.getAudioSessionId();
        if (audioSessionId != newSessionId) {
            audioSessionId = newSessionId;
            try {
                int oldSessionId = AppPreferences.getLastAudioSessionId();
                // A saved id of 0 or less means no session to close.
                if (oldSessionId > 0) {
                    Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, oldSessionId);
                    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, service.getPackageName());
                    intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                    service.sendBroadcast(intent);
                }
                Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, newSessionId);
                intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, service.getPackageName());
                intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                service.sendBroadcast(intent);
                //保存最后一次
                AppPreferences.setLastAudioSessionId(newSessionId);
            } catch (Throwable e) {
                // Any failure is swallowed; audioSessionId was already updated, so the same
                // session is not retried.
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps call states onto the focus path: ringing acts as a transient focus loss, and the return
     * to idle acts as a gain one second later.
     */
    private class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:   //来电
                    Log.d("LocalPlayback", "onCallStateChanged:" + state);
                    // Goes through onAudioFocusChange, so a ringing phone pauses playback and arms
                    // a resume if it was playing.
                    onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:   // 通话结束
                    Log.d("LocalPlayback", "onCallStateChanged2:" + state);
                    // The 1000 ms delay runs on the handler before the gain is fed into the focus
                    // handling.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    private void registerListeners() {
        if (!phoneListenerRegistered) {
            // Any failure is caught and the flag stays false, so the next registerListeners call
            // tries again.
            try {
                // get the telephony manager
                TelephonyManager mgr = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
                // start listening for PhoneState changes
                mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                phoneListenerRegistered = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Registered once until unregisterListeners clears the flag.
        if (!receiverRegistered) {
            // register a receiver for headphone unplugged
            service.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            receiverRegistered = true;
        }
    }

    private void unregisterListeners() {
        // remove the listener for the call state
        if (phoneListenerRegistered) {
            try {
                // get the telephony manager
                TelephonyManager mgr = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
                // stop listening for phone state changes
                mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                phoneListenerRegistered = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // if we're receiving headphone notifications, stop receiving them
        if (receiverRegistered) {
            // remove the headphone receiver
            try {
                // An IllegalArgumentException is caught, and the flag is cleared either way so
                // registration can happen again.
                service.unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
    }

    /**
     * Returns 0 without a player or when the player throws IllegalStateException.
     */
    public int getAudioSessionId() {
        int sessionId = 0;
        try {
            if (mediaPlayer != null) {
                sessionId = mediaPlayer.getAudioSessionId();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return sessionId;
    }
}
