/*
 * Wraps an audio engine behind a MediaPlayer-like API. Each control call goes to native methods,
 * or to a MediaPlayerEngine when the static block could not load the libraries. Native code
 * reports events through the static onAudioPlayerNativeEvent, which resolves the player from a
 * weak reference and posts a Message to the player's EventHandler. That handler then runs the
 * matching listener on its looper thread. A partial wake lock is held while playing: start
 * acquires it, and pause, stop, reset, release, completion and error drop it.
 */
package com.netease.cloudmusic.module.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.module.player.datasource.IDataSource;

import java.lang.ref.WeakReference;

public class NeteaseAudioPlayer {
    /**
     * Set by native code, or to 1 while the MediaPlayer stand-in is live. While it is zero,
     * processMessage drops every queued event.
     */
    private long mNativeContext = 0;
    /**
     * Bound to the constructing thread's looper or else the main looper; null only if neither
     * exists, in which case native events are ignored.
     */
    private EventHandler eventHandler;
    private IDataSource dataSource;
    private PowerManager.WakeLock wakeLock = null;
    private OnInfoListener infoListener = null;
    private OnPreparedListener preparedListener = null;
    private OnCompletionListener completionListener = null;
    private OnSeekCompleteListener seekCompleteListener = null;
    private OnBufferingUpdateListener bufferingUpdateListener = null;
    private OnErrorListener errorListener = null;
    /**
     * Last clamped left-channel volume; the right channel is not kept.
     */
    private float volume;
    /**
     * Where the native libraries can't be loaded, Android's MediaPlayer plays in their place.
     */
    private static boolean nativeLoaded;
    /**
     * Non-null only when the native libraries failed to load; every public control call checks it
     * to choose between this engine and the native methods.
     */
    private MediaPlayerEngine engine;

    static {
        try {
            System.loadLibrary("ijkffmpeg");
            System.loadLibrary("audio_player");
            // Reached only when both libraries loaded; if either load or this call throws
            // UnsatisfiedLinkError, nativeLoaded stays false.
            _native_init();
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("NeteaseAudioPlayer", "no native player, MediaPlayer plays instead: " + e);
        }
    }

    public NeteaseAudioPlayer(Context ctx) {
        Looper looper;
        // Events are delivered on the thread that built the player if it has a looper, otherwise
        // on the main thread.
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }
        if (nativeLoaded) {
            // The weak reference lets native code call back without keeping this player from being
            // collected.
            _native_setup(new WeakReference<NeteaseAudioPlayer>(this));
        } else {
            engine = new MediaPlayerEngine(new WeakReference<NeteaseAudioPlayer>(this));
            mNativeContext = 1;
        }
        // Every player starts with a partial wake lock that is not held until start.
        setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * Replaces the wake lock with one of the given mode and carries over whether the old one was
     * held, so changing mode mid-playback keeps the device awake.
     */
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                washeld = true;
                wakeLock.release();
            }
            wakeLock = null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, NeteaseAudioPlayer.class.getName());
        // Not reference-counted, so one release undoes any number of acquires; together with the
        // isHeld checks in updateWakeLock this makes the lock a plain on/off flag.
        wakeLock.setReferenceCounted(false);
        if (washeld) {
            wakeLock.acquire();
        }
    }

    /**
     * Acquires or releases only when the held state must change, so repeated start or pause calls
     * have no further effect on the lock.
     */
    private void updateWakeLock(boolean acquired) {
        if (acquired && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!acquired && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Clamps each channel into [0, 1] before passing it on; for example setVolume(1.5f, -0.2f)
     * sends (1, 0) and getVolume then returns 1.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (leftVolume < 0) {
            leftVolume = 0;
        } else if (leftVolume > 1) {
            leftVolume = 1;
        }
        if (rightVolume < 0) {
            rightVolume = 0;
        } else if (rightVolume > 1) {
            rightVolume = 1;
        }
        if (engine != null) engine.setVolume(leftVolume, rightVolume); else _setVolume(leftVolume, rightVolume);
        volume = leftVolume;
    }

    public float getVolume() {
        return volume;
    }

    public void setFullVolume() {
        setVolume(1,1);
    }

    public void setDuckedVolume() {
        // Ducks both channels to a tenth of full; getVolume then reports 0.1.
        setVolume(0.1f,0.1f);
    }

    public void setAudioStreamType(int streamtype) {
        if (engine != null) engine.setAudioStreamType(streamtype); else _setAudioStreamType(streamtype);
    }

    public void setDataSource(IDataSource source) throws java.io.IOException {
        // Stored before forwarding, so getDataSource returns it even if the engine or native call
        // throws IOException.
        dataSource = source;
        if (engine != null) engine.setDataSource(source); else _setDataSource(source);
    }

    public IDataSource getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        if (engine != null) engine.prepareAsync(); else _prepareAsync();
    }

    public void start() {
        updateWakeLock(true);
        if (engine != null) engine.start(); else _start();
    }

    public void pause() {
        pauseInternal(true);
    }

    /**
     * notify reaches only the native pause; the engine path ignores it.
     */
    public void pauseInternal(boolean notify) {
        updateWakeLock(false);
        if (engine != null) engine.pause(); else _pause(notify);
    }

    public void stop() {
        updateWakeLock(false);
        if (engine != null) engine.stop(); else _stop();
    }

    public void reset() {
        updateWakeLock(false);
        if (engine != null) engine.reset(); else _reset();
    }

    public void seekTo(int msec) {
        if (engine != null) engine.seekTo(msec); else _seekTo(msec);
    }

    public boolean isPlaying() {
        return engine != null ? engine.isPlaying() : _isPlaying();
    }

    public boolean isPrepared() {
        // True only when the backend's play state equals 3.
        return (engine != null ? engine.getPlayState() : _getPlayState()) == 3;
    }

    public int getAudioSessionId() {
        return engine != null ? engine.getAudioSessionId() : _getAudioSessionId();
    }

    public int getDuration() {
        return engine != null ? engine.getDuration() : _getDuration();
    }

    public int getCurrentPosition() {
        return engine != null ? engine.getCurrentPosition() : _getCurrentPosition();
    }

    public void release() {
        updateWakeLock(false);
        if (engine != null) {
            engine.release();
            // Zeroing the context makes processMessage drop any events the engine had already
            // queued.
            mNativeContext = 0;
        } else {
            _release();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Engine-backed players have no native context to free, so only the native path is
        // finalized.
        if (nativeLoaded) {
            _native_finalize();
        }
    }

    // Called from native code; forwards the event to the player's handler thread.
    static void onAudioPlayerNativeEvent(Object player_ref, int what, int arg1, int arg2,
                                                 Object obj) {
        DebugLogger.log("NeteaseAudioPlayer", "onAudioPlayerNativeEvent:" + what + "," + arg1 + "," + arg2 + "," + obj);
        // player_ref is the weak reference given to _native_setup; if the player has been
        // collected, the event is dropped.
        NeteaseAudioPlayer player = (NeteaseAudioPlayer) ((WeakReference) player_ref).get();
        if (player != null) {
            DebugLogger.log("NeteaseAudioPlayer", "onAudioPlayerNativeEvent2:" + what + "," + arg1 + "," + arg2 + "," + obj + "," + player + "," + player.eventHandler);
            if (player.eventHandler != null) {
                DebugLogger.log("NeteaseAudioPlayer", "onAudioPlayerNativeEvent3:" + what + "," + arg1 + "," + arg2 + "," + obj + "," + player + "," + player.eventHandler);
                // Posting instead of calling listeners directly moves listener calls off the
                // caller's thread onto the handler's looper thread.
                Message m = player.eventHandler.obtainMessage(what, arg1, arg2, obj);
                player.eventHandler.sendMessage(m);
            }
        }
    }

    private class EventHandler extends Handler {
        private NeteaseAudioPlayer player;

        public EventHandler(NeteaseAudioPlayer player, Looper looper) {
            super(looper);
            this.player = player;
        }

        @Override
        public void handleMessage(Message msg) {
            // A listener exception is printed and swallowed, not thrown out of handleMessage.
            try {
                processMessage(msg);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private void processMessage(Message msg) {
            DebugLogger.log("NeteaseAudioPlayer", "handleMessage1:" + player.mNativeContext);
            if (player.mNativeContext == 0) {
                Log.w("NeteaseAudioPlayer", "mediaplayer went away with unhandled events");
                return;
            }
            DebugLogger.log("NeteaseAudioPlayer", "handleMessage2:" + player.mNativeContext + "," + msg.what + "," + msg.arg1 + "," + msg.arg2 + "," + msg.obj);
            switch (msg.what) {
                case 200:
                    if (infoListener != null) {
                        // onInfo's boolean result is ignored.
                        infoListener.onInfo(player, msg.arg1, msg.arg2);
                    }
                    return;

                case 1:// MEDIA_PREPARED
                    DebugLogger.log("NeteaseAudioPlayer", ">>>>handleMessage3:" + preparedListener);
                    if (preparedListener != null) {
                        preparedListener.onPrepared(player);
                    }
                    return;

                case 2:// MEDIA_PLAYBACK_COMPLETE
                    // The lock is dropped before the listener runs, so a listener that calls
                    // start() ends with the lock held again.
                    player.updateWakeLock(false);
                    DebugLogger.log("NeteaseAudioPlayer", "handleMessage4:" + player.mNativeContext + "," + msg.what + "," + msg.arg1 + "," + msg.arg2 + "," + msg.obj + "," + completionListener);
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }
                    return;

                case 3:// MEDIA_BUFFERING_UPDATE
                    if (bufferingUpdateListener != null) {
                        bufferingUpdateListener.onBufferingUpdate(player, msg.arg1);
                    }
                    return;

                case 4:// MEDIA_SEEK_COMPLETE
                    if (seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete(player);
                    }
                    return;

                case 100:
                    // As with completion, the lock is released before the listener runs.
                    player.updateWakeLock(false);
                    if (errorListener != null) {
                        // map the native error code to an error type
                        int errortype = 1;
                        // arg1 1 becomes -1004, 9 becomes -1006, 2 to 7 and 10 become -1005, and
                        // any other code, such as 8, stays 1; for example arg1 = 5 is reported as
                        // onError(player, -1005, 5).
                        if (msg.arg1 == 1) {
                            errortype = -1004;
                        } else if (msg.arg1 == 9) {
                            errortype = -1006;
                        } else if (msg.arg1 == 2 || msg.arg1 == 3 || msg.arg1 == 4 || msg.arg1 == 5 || msg.arg1 == 6 || msg.arg1 == 7 || msg.arg1 == 10) {
                            errortype = -1005;
                        }
                        // The raw native code goes along as extra, and onError's return value is
                        // ignored.
                        errorListener.onError(player, errortype, msg.arg1);
                    }
                    return;

                default:
                    // Unknown event codes are ignored.
                    return;
            }
        }
    }

    public interface OnInfoListener {
        /**
         * Called for event 200 with its two arguments; this class does not use the return value.
         */
        boolean onInfo(NeteaseAudioPlayer player, int infoCode, int arg2);
    }

    public interface OnPreparedListener {
        void onPrepared(NeteaseAudioPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(NeteaseAudioPlayer player);
    }

    public interface OnErrorListener {
        /**
         * what is the mapped error type and extra is the native error code.
         */
        boolean onError(NeteaseAudioPlayer player, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        /**
         * percent is the event's arg1, passed through unchanged.
         */
        void onBufferingUpdate(NeteaseAudioPlayer player, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(NeteaseAudioPlayer player);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Called once from the static initializer, before any instance exists.
     */
    private static final native void _native_init();

    private final native void _native_setup(Object aplayerweak_this);

    private final native void _native_finalize();

    private native void _setVolume(float leftVolume, float rightVolume);

    private native void _setAudioStreamType(int streamtype);

    private native void _setDataSource(IDataSource datasource);

    private native void _setDataSource(String url);

    private native int _getPlayState();

    private native void _prepareAsync();

    private native void _start();

    private native void _pause(boolean notify);

    private native void _stop();

    private native void _reset();

    private native void _release();

    private native void _seekTo(int msec);

    private native boolean _isPlaying();

    private native int _getCurrentPosition();

    private native int _getDuration();

    private native int _getAudioSessionId();

}
