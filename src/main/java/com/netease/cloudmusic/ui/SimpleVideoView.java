/*
 * Plays one video onto this SurfaceView's surface through a single MediaPlayer, which exists only
 * while both a URI and a surface holder are present. setVideoURI and surfaceCreated both call
 * openVideo, which rebuilds the player and starts asynchronous preparation. The private listeners
 * then advance currentState and pass each event on to any listener the client registered. start,
 * pause and seekTo record what the caller wants in targetState and seekWhenPrepared, so calls made
 * early are replayed once preparedListener or surfaceChanged finds the player prepared and the
 * surface sized to the video. Optional center-crop resizes the view with negative margins, and
 * audio focus is requested and abandoned alongside the player.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.IOException;

public class SimpleVideoView extends SurfaceView {
    private static final String TAG = SimpleVideoView.class.getName();


    /**
     * Cached result of getDuration; -1 means unknown and forces a fresh query, and openVideo
     * resets it for each new source.
     */
    private long duration;
    private String userAgent;
    private Uri videoUri;

    /**
     * Size the prepared player reports; preparedListener passes it to setFixedSize, and both
     * preparedListener and surfaceChanged compare it with surfaceWidth/surfaceHeight before
     * starting.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Latest surface size from surfaceChanged, also used as the host box for center-crop ratios.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Optional view shown from openVideo or at a buffering start, and hidden on start, pause,
     * buffering end and error.
     */
    private View mediaBufferingIndicator;

    /**
     * Client listeners; the private listeners below call them after updating this view's own
     * state, so a client already sees the new state.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    /**
     * Last percent from bufferingUpdateListener, reset to 0 whenever a new player is opened.
     */
    private int bufferPercentage;
    private long seekWhenPrepared;  // recording the seek position while preparing
    /**
     * currentState is what the player has reached and targetState what callers asked for; as set
     * in this class, -1 follows an error, 0 means no player, 1 follows prepareAsync, 2 onPrepared,
     * 3 start, 4 pause and 5 completion.
     */
    private int currentState = 0;
    private int targetState = 0;
    private SurfaceHolder surfaceHolder = null;
    private MediaPlayer mediaPlayer = null;
    private boolean canPause = true;
    private boolean canSeekBack = true;
    private boolean canSeekForward = true;

    /**
     * Read only in openVideo: when true the player is muted and no audio focus is requested, so it
     * must be set before the video is opened.
     */
    private boolean silent = false;

    /**
     * Read only in videoSizeChangedListener, so it affects the next size report.
     */
    private boolean centerCrop = false;

    /**
     * In center-crop mode, scales a portrait video to cover the whole surface by giving this view
     * negative margins, so the overflow falls outside the parent.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (centerCrop) {
                NeteaseMusicUtils.log(TAG, (Object) ("onVideoSizeChanged: " + width + "," + height));
                // Zero sizes and landscape videos (wider than tall) keep the current layout.
                if (width == 0 || height == 0 || width > height) {
                    return;
                }

                // Both ratios are height over width; a difference under 0.001 counts as a match
                // and leaves the layout alone.
                float videoRatio = height * 1.0f / width;
                float hostRatio = surfaceHeight * 1.0f / surfaceWidth;
                if(Math.abs(videoRatio - hostRatio) < 0.001f){
                    return;
                }

                // Example: a 720x1280 video (ratio 1.778) on a 1080x1800 surface (ratio 1.667)
                // lands here; videoH = 1280*1080/720 = 1920 and margin = (1800-1920)/2 = -60, so
                // the view reaches 60 px past the top and bottom.
                if (videoRatio > hostRatio) {
                    //全屏
                    int videoH = (int) (height * 1.0f * surfaceWidth / width);
                    int margin = (surfaceHeight - videoH) / 2;

                    // Replaces any existing layout params with RelativeLayout params that fill the
                    // parent; only the margins carry the crop.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(0, margin, 0, margin);
                    SimpleVideoView.this.setLayoutParams(layoutParams);

                } else if (videoRatio < hostRatio) {
                    // Relatively wider video: match the surface height and crop left and right.
                    // Example: 720x1000 (1.389) on 1080x1800 gives videoW = 720*1800/1000 = 1296
                    // and margin = (1080-1296)/2 = -108 per side.
                    int videoW = (int) (width * 1.0f * surfaceHeight / height);
                    int margin = (surfaceWidth - videoW) / 2;

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(margin, 0, margin, 0);
                    SimpleVideoView.this.setLayoutParams(layoutParams);
                }
            }

        }
    };

    public SimpleVideoView(Context context) {
        super(context);
        initVideoView();
    }

    public SimpleVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }

    public SimpleVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only registers the surface callback; no player is created until surfaceCreated supplies a
     * holder, because openVideo needs both a URI and a surface.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = 0;
        targetState = 0;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    /**
     * Clears any pending seek from the previous source. If the surface doesn't exist yet,
     * openVideo returns at once and surfaceCreated opens this URI later.
     */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Unlike resetPlayer, stops the player first and always clears targetState, so nothing
     * restarts by itself; does nothing when no player exists.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            targetState = 0;
            abandonAudioFocus();
        }
    }

    /**
     * Passes null to match the null listener in openVideo's request; runs on every release or
     * reset, even when silent mode skipped the request.
     */
    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) NeteaseMusicApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    /**
     * Returns until both the URI and the surface holder exist; then discards any old player and
     * builds a fresh one.
     */
    private void openVideo() {
        if (videoUri == null || surfaceHolder == null) {
            return;
        }

        // Keeps targetState, so a start() requested before this reopen still takes effect once the
        // new player is prepared.
        resetPlayer(false);

        try {
            duration = -1;
            bufferPercentage = 0;
            mediaPlayer = new MediaPlayer();
            // All listeners are attached before prepareAsync, so no callback raised during
            // preparation is missed.
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            if (videoUri != null) {
                mediaPlayer.setDataSource(videoUri.toString());
            }
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; preparedListener continues the sequence when the player is ready.
            mediaPlayer.prepareAsync();
            if (silent) {
                mediaPlayer.setVolume(0, 0);
            } else {
                AudioManager audioManager = (AudioManager) NeteaseMusicApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            // State 1 keeps isInPlaybackState false, so start, seekTo and getDuration only record
            // or defer until onPrepared moves it to 2.
            currentState = 1;
            if (mediaBufferingIndicator != null) {
                mediaBufferingIndicator.setVisibility(VISIBLE);
            }

        } catch (IOException ex) {
            // setDataSource failures end here: both states go to -1 and errorListener is called
            // directly, which hides the indicator and notifies the client listener.
            NeteaseMusicUtils.log(TAG, (Object) ("Unable to open content: " + videoUri + ex));
            currentState = -1;
            targetState = -1;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            NeteaseMusicUtils.log(TAG, (Object) ("Unable to open content: " + videoUri + ex));
            currentState = -1;
            targetState = -1;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    /**
     * Hides the previous indicator before replacing it, so it isn't left visible once this view
     * stops managing it.
     */
    public void setMediaBufferingIndicator(View mediaBufferingIndicator) {
        if (this.mediaBufferingIndicator != null)
            this.mediaBufferingIndicator.setVisibility(GONE);

        this.mediaBufferingIndicator = mediaBufferingIndicator;
    }

    /**
     * The setters only store a listener; the private listeners read the field at each event, so a
     * change applies to later events without reopening.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        onBufferingUpdateListener = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        onSeekCompleteListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    /**
     * Runs when prepareAsync finishes. The client listener is called after state 2 is set, so it
     * may call start() or seekTo() and have them act at once.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            NeteaseMusicUtils.log(TAG, (Object) "onPrepared");
            currentState = 2;

            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mediaPlayer);
            }

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // Applies a seek requested before preparation; seekTo now reaches the player and
            // clears seekWhenPrepared.
            long seekToPosition = seekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }

            // With a real video size the surface is fixed to it and playback waits until the
            // surface matches. Example: a 640x360 video on a 1080x1920 surface doesn't start here;
            // setFixedSize(640, 360) resizes the surface and surfaceChanged(640, 360) calls
            // start().
            if ((videoWidth != 0) && (videoHeight != 0)) {
                getHolder().setFixedSize(videoWidth, videoHeight);
                boolean isValidState = (targetState == 3);
                boolean hasValidSize = (surfaceWidth == videoWidth && surfaceHeight == videoHeight);
                if (isValidState && hasValidSize) {
                    start();
                }
            } else if (targetState == 3) {
                start();
            }
        }
    };

    /**
     * State 5 still passes isInPlaybackState, so a later start() reaches the player, which replays
     * from the beginning.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            NeteaseMusicUtils.log(TAG, (Object) "onCompletion");
            currentState = 5;
            targetState = 5;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mediaPlayer);
            }
        }
    };

    /**
     * Returning true tells MediaPlayer the error was handled, which stops it from also calling the
     * completion listener. With both states at -1, isInPlaybackState stays false until a new
     * source or surface reopens the player.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            currentState = -1;
            targetState = -1;

            if (mediaBufferingIndicator != null) mediaBufferingIndicator.setVisibility(GONE);

            if ((onErrorListener == null || !onErrorListener.onError(mediaPlayer, framework_err, impl_err))) {
            }

            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Cached for getBufferPercentage before the client is told.
            bufferPercentage = percent;
            if (onBufferingUpdateListener != null) {
                onBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    /**
     * A registered client info listener replaces the built-in indicator handling entirely; without
     * one, buffering start shows the indicator only once the player is prepared, and buffering end
     * hides it.
     */
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
            if (onInfoListener != null) {
                onInfoListener.onInfo(mp, arg1, arg2);
            } else if (mediaPlayer != null) {
                if (arg1 == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    NeteaseMusicUtils.log(TAG, (Object) "onInfo: (MEDIA_INFO_BUFFERING_START)");
                    if (mediaBufferingIndicator != null && isInPlaybackState()) {
                        mediaBufferingIndicator.setVisibility(VISIBLE);
                    }
                } else if (arg1 == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    NeteaseMusicUtils.log(TAG, (Object) "onInfo: (MEDIA_INFO_BUFFERING_END)");
                    if (mediaBufferingIndicator != null) {
                        mediaBufferingIndicator.setVisibility(GONE);
                    }
                }
            }

            return true;
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            NeteaseMusicUtils.log(TAG, (Object) "onSeekComplete");
            if (onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(mp);
            }

        }
    };

    /**
     * Unlike release, doesn't stop first and keeps targetState unless asked: openVideo passes
     * false to preserve a pending start, surfaceDestroyed passes true. Does nothing when there is
     * no player.
     */
    public void resetPlayer(boolean resetTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            abandonAudioFocus();

            mediaPlayer = null;
            currentState = 0;
            if (resetTargetState) {
                targetState = 0;
            }
        }
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        // Records the surface size and starts a pending play once it equals the video size;
        // start() itself still checks that the player is prepared.
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            surfaceWidth = w;
            surfaceHeight = h;

            boolean isValidState = (targetState == 3);
            boolean hasValidSize = (videoWidth == w && videoHeight == h);
            if (mediaPlayer != null && isValidState && hasValidSize) {
                // Re-applies a seek that is still pending before starting.
                if (seekWhenPrepared != 0) seekTo(seekWhenPrepared);
                start();
            }
        }

        // A holder is one of openVideo's two preconditions, so this opens any URI set earlier.
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            openVideo();
        }

        // The player can't outlive its display surface, so it is released and targetState cleared;
        // a later surfaceCreated reopens the URI without autoplay.
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            resetPlayer(true);
        }
    };

    /**
     * Records the intent even before the player is prepared; preparedListener or surfaceChanged
     * acts on it later.
     */
    // The names the splash screen calls the player by.

    public void startVideo() {
        start();
    }

    public void pauseVideo() {
        pause();
    }

    public boolean isVideoPlaying() {
        return isPlaying();
    }

    public void seekVideoTo(int msec) {
        seekTo(msec);
    }

    public void releasePlayer() {
        release();
    }

    /**
     * Calls the player only in states 2 to 5; the indicator is hidden in every case, including
     * while still preparing.
     */
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;
        }
        targetState = 3;
        if (mediaBufferingIndicator != null) {
            mediaBufferingIndicator.setVisibility(GONE);
        }
    }

    /**
     * Only a player that is actually playing is paused and moved to state 4; targetState 4 is set
     * regardless, which stops preparedListener and surfaceChanged from auto-starting.
     */
    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = 4;
            }
        }
        targetState = 4;
        if (mediaBufferingIndicator != null) {
            mediaBufferingIndicator.setVisibility(GONE);
        }
    }

    /**
     * Caches only positive lengths, so a player reporting -1 or 0 is queried again on the next
     * call; before preparation it returns -1 and clears the cache.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            if (duration > 0) {
                return (int) duration;
            }
            duration = mediaPlayer.getDuration();
            return (int) duration;
        }

        duration = -1;
        return (int) duration;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * msec is narrowed to int for MediaPlayer; before preparation it is kept in seekWhenPrepared
     * and replayed by preparedListener or surfaceChanged.
     */
    public void seekTo(long msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo((int) msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        // Returns 0 with no player, even if bufferPercentage still holds a value from the released
        // one.
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * True only in states 2 to 5 with a player present; gates start, pause, seekTo, isPlaying,
     * getDuration and getCurrentPosition.
     */
    protected boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != -1 &&
                currentState != 0 &&
                currentState != 1);
    }

    public void setVideoSilent(boolean silent) {
        this.silent = silent;
    }

    public void setVideoCenterCrop(boolean centerCrop) {
        this.centerCrop = centerCrop;
    }

}
