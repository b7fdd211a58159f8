/*
 * Builds the MV control bar's child views in code, adds them to the given bar when it is a
 * ViewGroup, and drives them from the VideoView. show() makes the bar visible, starts a progress
 * loop that refreshes the times and seek bar every 500 ms while showing, and restarts a
 * four-second hide timer; hide() ends both. The seek bar works in thousandths of the video's
 * duration. Gesture seeking is two steps: showFastForward records a clamped target and shows it in
 * a toast view, and finishSeek performs the seek and hides the toasts.
 */
package com.netease.cloudmusic.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

/**
 * The MV player's control bar, filled into the given bar view: play/pause, elapsed time, seek bar,
 * length, quality and full screen. It shows on request and hides itself after a few seconds of
 * playing; the video view's drags seek (shown as a fast-forward time) and change the volume.
 */
public class MvMediaController extends MediaController {

    public interface FullScreenListener {
        void onFullScreenClicked();
    }

    /** Returns true to take over the play/pause click. */
    public interface PausePlayInterceptor {
        /**
         * currentPlaystate is whether the video was playing at the click; the button icon is
         * refreshed and the bar re-shown either way.
         */
        boolean onPausePlayClicked(boolean currentPlaystate);
    }

    public interface ControllerVisibilityListener {
        void onShown();

        void onHidden();
    }

    /**
     * Milliseconds the bar stays up after the last show() before hideRunnable fires.
     */
    private static final int HIDE_DELAY = 4000;
    private final View controllerView;
    private final View rootView;
    private final VideoView videoView;
    private final AudioManager audioManager;
    private final ImageView playPause;
    private final ImageView fullScreenButton;
    private final TextView currentTime;
    private final TextView totalTime;
    private final TextView qualityText;
    private final SeekBar seekBar;
    private FullScreenListener fullScreenListener;
    private PausePlayInterceptor pausePlayInterceptor;
    private ControllerVisibilityListener visibilityListener;
    private boolean showing;
    private boolean fullScreen;
    private int quality;
    /**
     * Pending gesture seek position in ms; -1 means none, so finishSeek does not seek.
     */
    private int seekTarget = -1;
    /**
     * True while the user holds the seek bar, so updateProgress does not overwrite the thumb or
     * elapsed time being dragged.
     */
    private boolean dragging;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // A paused video keeps its bar up; the timer only hides it during playback.
            if (videoView.isPlaying()) {
                hide();
            }
        }
    };
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself only while showing, so after hide() the loop stops at its next run.
            if (showing) {
                controllerView.postDelayed(this, 500);
            }
        }
    };

    public MvMediaController(Activity activity, View controllerView, VideoView videoView) {
        // Without an explicit root, the activity's decor view is where the toast views are looked
        // up by id.
        this(activity, controllerView, activity.getWindow().getDecorView(), videoView);
    }

    public MvMediaController(Activity activity, View controllerView, View rootView, VideoView videoView) {
        super(activity);
        this.controllerView = controllerView;
        this.rootView = rootView;
        this.videoView = videoView;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        playPause = new ImageView(activity);
        currentTime = timeText(activity);
        seekBar = new SeekBar(activity);
        totalTime = timeText(activity);
        qualityText = timeText(activity);
        fullScreenButton = new ImageView(activity);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        // When the bar is not a ViewGroup the controls are still built and wired but never added,
        // so nothing of them is visible.
        if (controllerView instanceof ViewGroup) {
            ViewGroup bar = (ViewGroup) controllerView;
            if (bar instanceof LinearLayout) {
                ((LinearLayout) bar).setGravity(Gravity.CENTER_VERTICAL);
            }
            int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
            bar.addView(playPause, new LinearLayout.LayoutParams(size, size));
            bar.addView(currentTime);
            // Zero width with weight 1 makes the seek bar take all width the fixed-size controls
            // leave.
            bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bar.addView(totalTime);
            bar.addView(qualityText);
            bar.addView(fullScreenButton, new LinearLayout.LayoutParams(size, size));
        }
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean playing = MvMediaController.this.videoView.isPlaying();
                if (pausePlayInterceptor == null || !pausePlayInterceptor.onPausePlayClicked(playing)) {
                    if (playing) {
                        MvMediaController.this.videoView.pause();
                    } else {
                        MvMediaController.this.videoView.start();
                    }
                }
                // Runs after any start or pause so the icon matches the new state, and show()
                // restarts the hide timer.
                updatePlayPauseButton();
                show();
            }
        });
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
        // Progress is in thousandths of the duration: with a 200000 ms video, progress 250 maps to
        // 50000 ms, shown as 00:50.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && isPlaybackReady()) {
                    // The long cast keeps duration times progress from overflowing int for videos
                    // longer than about 35 minutes; during a drag only the time text changes, the
                    // video seeks on release.
                    int position = (int) ((long) MvMediaController.this.videoView.getDuration() * progress / 1000);
                    currentTime.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // Stops the bar hiding mid-drag; show() on release starts the timer again.
                controllerView.removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (isPlaybackReady()) {
                    MvMediaController.this.videoView.seekTo((int) ((long) MvMediaController.this.videoView.getDuration() * bar.getProgress() / 1000));
                }
                show();
            }
        });
    }

    private static TextView timeText(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(12);
        int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, 0, padding, 0);
        return text;
    }

    static String formatTime(int millis) {
        // Negative input shows as 00:00, and minutes are not wrapped into hours: 3725000 ms gives
        // 62:05.
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public View getControllerView() {
        return controllerView;
    }

    public void setOnFullScreenListener(FullScreenListener listener) {
        fullScreenListener = listener;
    }

    public void setOnPausePlayClickListener(PausePlayInterceptor interceptor) {
        pausePlayInterceptor = interceptor;
    }

    public void setOnShowupListener(ControllerVisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setChangeQualityListener(View.OnClickListener listener) {
        qualityText.setOnClickListener(listener);
    }

    public boolean isPlaybackReady() {
        // A duration of zero or less counts as not ready, which also keeps the progress maths from
        // dividing by zero.
        return videoView.getDuration() > 0;
    }

    @Override
    public void show() {
        controllerView.setVisibility(View.VISIBLE);
        updatePlayPauseButton();
        // The guard starts the progress loop and notifies the listener once per hidden-to-shown
        // change, even when show() is called repeatedly.
        if (!showing) {
            showing = true;
            controllerView.post(progressRunnable);
            onVisibilityChanged();
        }
        // Each show() pushes the hide back to a full HIDE_DELAY from now.
        controllerView.removeCallbacks(hideRunnable);
        controllerView.postDelayed(hideRunnable, HIDE_DELAY);
    }

    @Override
    public void show(int timeout) {
        // The timeout is ignored; the bar always uses HIDE_DELAY.
        show();
    }

    @Override
    public void hide() {
        // Cancels a pending hide so a later timer does not act on a bar hidden already.
        controllerView.removeCallbacks(hideRunnable);
        controllerView.setVisibility(View.GONE);
        if (showing) {
            showing = false;
            onVisibilityChanged();
        }
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    /** Tells the listener whether the bar is now shown or hidden. */
    public void onVisibilityChanged() {
        if (visibilityListener != null) {
            if (showing) {
                visibilityListener.onShown();
            } else {
                visibilityListener.onHidden();
            }
        }
    }

    public void updatePlayPauseButton() {
        playPause.setImageResource(videoView.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        // Skips when the video is not ready or while the user drags the thumb.
        if (!isPlaybackReady() || dragging) {
            return;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        currentTime.setText(formatTime(position));
        totalTime.setText(formatTime(duration));
        // Position 50000 of 200000 ms gives 250 of 1000.
        seekBar.setProgress((int) ((long) position * 1000 / duration));
        // Buffer percentage times ten matches the seek bar's 0..1000 scale.
        seekBar.setSecondaryProgress(videoView.getBufferPercentage() * 10);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        // Only this changes the flag and icon; toggleFullScreen just tells the listener.
        fullScreenButton.setImageResource(fullScreen ? android.R.drawable.ic_menu_revert : android.R.drawable.ic_menu_crop);
    }

    public void toggleFullScreen() {
        if (fullScreenListener != null) {
            fullScreenListener.onFullScreenClicked();
        }
    }

    /** Landscape uses larger time texts. */
    public void setForOrientation(boolean landscape) {
        float size = landscape ? 14 : 12;
        currentTime.setTextSize(size);
        totalTime.setTextSize(size);
        qualityText.setTextSize(size);
    }

    public int getQuality() {
        return quality;
    }

    /** Returns true when the quality changed. */
    public boolean setQuality(int quality) {
        // Compared before storing so the caller learns whether anything changed.
        boolean changed = this.quality != quality;
        this.quality = quality;
        qualityText.setText(getQualityText(quality));
        return changed;
    }

    /** The quality's label by its height in lines: 240, 480, 720 or 1080. */
    public String getQualityText(int quality) {
        // Any value in between takes the lower label: 600 gives 480P, and anything under 480,
        // including 0, gives 240P.
        return quality >= 1080 ? "1080P" : quality >= 720 ? "720P" : quality >= 480 ? "480P" : "240P";
    }

    public void setQualityVisible(boolean visible) {
        qualityText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getCurrentVolumePercent() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume 6 of a maximum of 15 gives 40; a device reporting no maximum gives 0.
        return max <= 0 ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
    }

    /** Sets the music volume to startPercent + stepPercent (0..100) and shows it. */
    public void adjustVolume(int startPercent, int stepPercent) {
        // The sum is clamped, so 90 plus 20 gives 100; at 40 percent of a maximum of 15 the stream
        // is set to round(6.0), that is 6.
        int percent = Math.max(0, Math.min(100, startPercent + stepPercent));
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * percent / 100f), 0);
        // The volume toast is found by id in rootView; if it is absent nothing is shown.
        showToast(rootView.findViewById(com.netease.cloudmusic.coolpad.R.id.volumeToast), percent + "%");
    }

    /** Shows where a drag would seek to; finishSeek then seeks there. */
    public void showFastForward(int position, boolean forward) {
        if (!isPlaybackReady()) {
            return;
        }
        // The target is clamped to 0..duration and kept until finishSeek.
        seekTarget = Math.max(0, Math.min(position, videoView.getDuration()));
        showToast(rootView.findViewById(com.netease.cloudmusic.coolpad.R.id.fastForwardToast),
                (forward ? ">> " : "<< ") + formatTime(seekTarget) + " / " + formatTime(videoView.getDuration()));
    }

    public void finishSeek() {
        // Clearing the target after seeking stops a repeat finishSeek from seeking again; both
        // toasts are hidden whether or not a seek ran.
        if (seekTarget >= 0) {
            videoView.seekTo(seekTarget);
            seekTarget = -1;
        }
        hideToast(rootView.findViewById(com.netease.cloudmusic.coolpad.R.id.fastForwardToast));
        hideToast(rootView.findViewById(com.netease.cloudmusic.coolpad.R.id.volumeToast));
    }

    private void showToast(View toast, String text) {
        if (toast != null) {
            // Only a TextView gets the text; any other view found is just made visible.
            if (toast instanceof TextView) {
                ((TextView) toast).setText(text);
            }
            toast.setVisibility(View.VISIBLE);
        }
    }

    private void hideToast(View toast) {
        if (toast != null) {
            toast.setVisibility(View.GONE);
        }
    }
}
