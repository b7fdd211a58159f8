/*
 * Plays one video on a screen that lets the user share a reward gift, and builds a shareable
 * picture card for that gift. setMv hands in the video. loadVideo then either picks a stream URL
 * from the video's own quality map or fetches one through VideoInfoTask, and playVideo,
 * updatePlayerView and startPlayback check the network policy before the video view starts. Player
 * callbacks, broadcast receivers, the orientation listener and one shared Handler switch between
 * the info, loading, error and replay views. Separately, the toolbar share item runs
 * ShareInfoTask, fills an off-screen card, draws it into a bitmap and opens the share panel.
 */
package com.netease.cloudmusic.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.SharePanelActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.callback.ClickStateFlags;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.RewardGiftShareInfo;
import com.netease.cloudmusic.meta.virtual.RewardMV;
import com.netease.cloudmusic.meta.virtual.VideoInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.LoadingDialog;
import com.netease.cloudmusic.ui.MvMediaController;
import com.netease.cloudmusic.ui.MyVideoView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper.LifecycleImageListener;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ReflectUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GratitudeByVideoFragment extends BaseFragment {
    /**
     * Fetches stream details for the current video off the UI thread, then hands a valid URL to
     * playVideo together with the start position and action code it was created with.
     */
    private class VideoInfoTask extends NeteaseAsyncTask {
        private int action;
        private int quality;
        private int startPosition;

        /**
         * A requested quality of 0 falls back to the stored "mvQuality" preference, or to the app
         * default when that preference is missing; any other value is used as given.
         */
        public VideoInfoTask(Context context, int requestedQuality, int startPosition, int action) {
            super(context);
            int defaultQuality;
            this.startPosition = startPosition;
            if (requestedQuality == 0) {
                defaultQuality = AppPreferences.getPreferences().getInt("mvQuality", AppConstants.DEFAULT_MV_QUALITY);
            } else {
                defaultQuality = requestedQuality;
            }
            this.quality = defaultQuality;
            this.action = action;
        }

        /**
         * Returns null without a request when no video is set, which onVideoInfoLoaded then
         * reports as a playback failure.
         */
        protected VideoInfo loadVideoInfo(Void... params) {
            if (GratitudeByVideoFragment.this.mv != null) {
                return ApiClient.getInstance().getVideoInfo(GratitudeByVideoFragment.this.mv.getId(), this.quality, true);
            }
            return null;
        }

        /**
         * Rejects a null result, a cleared video, a result whose id no longer matches the current
         * video (for example because setMv replaced it while the request ran), and a blank URL;
         * only a matching result is merged into the video and played.
         */
        protected void onVideoInfoLoaded(VideoInfo info) {
            if (info == null || GratitudeByVideoFragment.this.mv == null || info.getId() != GratitudeByVideoFragment.this.mv.getId() || StringUtils.isBlank(info.getUrl())) {
                PlaybackDialogs.showToastRes(GratitudeByVideoFragment.this.getActivity(), R.string.mvPlayFail);
                return;
            }
            GratitudeByVideoFragment.this.mv.updateVideoInfo(info);
            GratitudeByVideoFragment.this.playVideo(info.getUrl(), this.startPosition, this.action);
        }

        @Override // com.netease.cloudmusic.task.NeteaseAsyncTask
        protected Object runInBackground(Object[] params) {
            return loadVideoInfo((Void[]) params);
        }

        @Override // com.netease.cloudmusic.task.NeteaseAsyncTask
        protected void onResult(Object result) {
            onVideoInfoLoaded((VideoInfo) result);
        }
    }

    /**
     * Keeps a fullscreen toggle from fighting the sensor. setOrientation locks landscape or
     * portrait and enables this listener; once the device is physically turned to match the lock,
     * the activity goes back to sensor-driven rotation and the listener turns itself off.
     */
    class OrientationListener extends OrientationEventListener {
        private boolean enabled = false;

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override // android.view.OrientationEventListener
        public void onOrientationChanged(int degrees) {
            // Requested orientation 0 is landscape and 1 is portrait. The lock is released only
            // when the reported angle falls in the matching window, so a device still held the
            // other way keeps the forced orientation.
            if ((GratitudeByVideoFragment.this.getActivity().getRequestedOrientation() == 0 && GratitudeByVideoFragment.this.isLandscapeAngle(degrees)) || (GratitudeByVideoFragment.this.getActivity().getRequestedOrientation() == 1 && GratitudeByVideoFragment.this.isPortraitAngle(degrees))) {
                GratitudeByVideoFragment.this.setOrientation(4);
                disable();
            }
        }

        @Override // android.view.OrientationEventListener
        public void enable() {
            super.enable();
            this.enabled = true;
        }

        @Override // android.view.OrientationEventListener
        public void disable() {
            super.disable();
            this.enabled = false;
        }

        /**
         * Mirrors enable and disable in a flag, because onPause needs to know whether the listener
         * was running so onResume can restore it.
         */
        public boolean isListening() {
            return this.enabled;
        }
    }

    /**
     * Pauses the video when the system reports audio becoming noisy, such as headphones being
     * unplugged, and refreshes the controller's play/pause button to match.
     */
    private class AudioNoisyReceiver extends BroadcastReceiver {
        private AudioNoisyReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                GratitudeByVideoFragment.this.videoView.pause();
                GratitudeByVideoFragment.this.mediaController.updatePlayPauseButton();
            }
        }
    }

    /**
     * An underline span that also forces the text color to white, so the underlined retry words
     * keep that color whatever the view's text color is.
     */
    public static class MyUnderlineSpan extends UnderlineSpan {
        @Override // android.text.style.UnderlineSpan, android.text.style.CharacterStyle
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            tp.setColor(-1);
        }
    }
    /**
     * Cached picture of the share card; once it is set, later share clicks reuse it together with
     * shareInfo and shareUrl instead of fetching again.
     */
    private Bitmap shareBitmap = null;
    private TextView shareName;
    private TextView shareText;
    private VFaceImage shareAvatar;
    private ImageView shareImage;
    private MV mv = null;
    private View videoContainer;
    private RelativeLayout shareContentContainer;
    /**
     * Gift id read from the arguments (0 when absent) and passed to ShareInfoTask.
     */
    private int giftId;
    private MvMediaController mediaController;
    private View mvMask;
    private View loadingView;
    private TextView loadFailView;
    private View videoInfoView;
    private Bundle arguments;
    private String videoUrl;
    /**
     * Playback position saved in onPause and sought to in onResume; -1 means nothing is saved.
     */
    private int savedPosition = -1;
    private VideoInfoTask videoInfoTask;
    private Toolbar toolbar;
    /**
     * Last position seen by the loading poller in setLoading. A change between two polls means
     * playback has advanced.
     */
    private int lastPosition = -1;
    private ViewGroup replayArea;
    /**
     * Set from the "need_animation" argument; together with the "rewardShareDialogHint" preference
     * it decides whether back navigation first shows a one-time hint dialog.
     */
    private boolean needAnimation = false;
    /**
     * Main-thread handler shared by the setMv retry, the delayed retry after a load failure, the
     * delayed loading dialog and the loading poller. removeCallbacksAndMessages(null) on it drops
     * all of these at once.
     */
    private Handler handler = new Handler();
    private OrientationListener orientationListener;
    private ShareInfoTask shareInfoTask = null;
    /**
     * True only between onPrepared and completion or a new startPlayback; onResume seeks and shows
     * the controller only when it is set.
     */
    private boolean videoPrepared;
    private AudioNoisyReceiver audioNoisyReceiver;
    private RewardGiftShareInfo shareInfo;
    /**
     * Whether the orientation listener was running when the fragment paused, so onResume can
     * re-enable it.
     */
    private boolean orientationWasEnabled = false;
    private final String shareBaseUrl = ApiRequest.httpBase;
    private String shareUrl;
    private TextView replayIcon;
    private MyVideoView videoView;
    private LoadingDialog loadingDialog;
    /**
     * On any connectivity change, pauses playback and shows the network prompt when the active
     * connection is mobile data and the Wi‑Fi-only preference is on (it defaults to true).
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            NetworkInfo activeNetwork = NetworkUtils.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() && NetworkUtils.isMobileConnected() && AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true)) {
                GratitudeByVideoFragment.this.videoView.pause();
                GratitudeByVideoFragment.this.showNetworkWarning();
            }
        }
    };
    private View fastForwardToast;
    private View volumeToast;
    private View rootView;
    /**
     * Set by onShareFinished. The delayed loading-dialog runnable checks it so that no dialog
     * appears for a share that has already completed or failed.
     */
    private boolean shareEnded;

    @Override // com.netease.cloudmusic.fragment.BaseFragment
    protected void loadData(Bundle savedInstanceState) {
    }

    @Override // android.support.v4.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the launch arguments; the video itself comes later through setMv, so mv starts
        // null and no position is saved yet.
        this.giftId = getArguments().getInt("video_gift_id", 0);
        this.needAnimation = getArguments().getBoolean("need_animation", false);
        this.savedPosition = -1;
        this.mv = null;
        this.arguments = getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.video_block_layout, container, false);
        audioNoisyReceiver = new AudioNoisyReceiver();
        // Both receivers are registered on the activity here and unregistered in onDestroy, so
        // each view creation must be matched by a destroy.
        getActivity().registerReceiver(audioNoisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // The listener starts disabled; only setOrientation enables it.
        orientationListener = new OrientationListener(getActivity(), 2);
        volumeToast = rootView.findViewById(R.id.volumeToast);
        fastForwardToast = rootView.findViewById(R.id.fastForwardToast);
        mvMask = rootView.findViewById(R.id.mvMask);
        loadingView = rootView.findViewById(R.id.loadingView);
        loadFailView = (TextView) rootView.findViewById(R.id.loadFailView);
        String loadFailMsg = getString(R.string.mvPlayFailRetryOrCheckPrivateMsg);
        SpannableString spannableString = new SpannableString(loadFailMsg);
        // Underlines the five characters right after the first full-width comma of the message.
        // Flag 33 marks the span as exclusive at both ends.
        spannableString.setSpan(new MyUnderlineSpan(), loadFailMsg.indexOf("，") + 1, loadFailMsg.indexOf("，") + 6, 33);
        // Unit 2 is scale-independent pixels, so the text from the first newline to the end is
        // drawn at 12sp whatever the screen density.
        int textSize = (int) TypedValue.applyDimension(2, 12.0f, getActivity().getResources().getDisplayMetrics());
        spannableString.setSpan(new AbsoluteSizeSpan(textSize), loadFailMsg.indexOf("\n"), loadFailMsg.length(), 33);
        loadFailView.setText(spannableString);
        // Tapping the failure text shows the preloading view at once and retries 500 ms later with
        // action 1, which plays without first hiding a replay view.
        loadFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GratitudeByVideoFragment.this.updateViewState(true, false, false);
                GratitudeByVideoFragment.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GratitudeByVideoFragment.this.loadVideo(0, 1);
                    }
                }, 500L);
            }
        });
        setupToolbar((BaseActivity) getActivity(), rootView);
        videoView = (MyVideoView) rootView.findViewById(R.id.videoView);
        // Opaque black until playback is prepared; onPrepared or setMv later swap in a translucent
        // background, depending on the platform version.
        videoView.setBackgroundDrawable(new ColorDrawable(-16777216));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override // android.media.MediaPlayer.OnCompletionListener
            public void onCompletion(MediaPlayer mp) {
                // On completion the prepared flag is cleared, all state views are hidden, the
                // replay view is shown and playback is stopped, so replay must go through
                // loadVideo again.
                GratitudeByVideoFragment.this.videoPrepared = false;
                GratitudeByVideoFragment.this.updateViewState(false, false, false);
                GratitudeByVideoFragment.this.showReplayView();
                GratitudeByVideoFragment.this.videoView.stopPlayback();
            }
        });
        // Returning true marks the error as handled, and the fragment switches to its own
        // load-failure view.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override // android.media.MediaPlayer.OnErrorListener
            public boolean onError(MediaPlayer mp, int what, int extra) {
                PlaybackDialogs.showToastRes(GratitudeByVideoFragment.this.getActivity(), R.string.mvPlayFail);
                GratitudeByVideoFragment.this.showLoadError();
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override // android.media.MediaPlayer.OnPreparedListener
            public void onPrepared(MediaPlayer mp) {
                // Below KitKat the translucent background is applied only once the video is
                // prepared; on KitKat and later setMv applies it before loading starts.
                if (!DeviceUtils.isKitKatOrLater()) {
                    GratitudeByVideoFragment.this.videoView.setBackgroundDrawable(new ColorDrawable(GratitudeByVideoFragment.this.getResources().getColor(R.color.translucent)));
                }
                GratitudeByVideoFragment.this.videoPrepared = true;
                // In portrait with the toolbar showing, fades the dark mask out over 200 ms as
                // playback begins; the toolbar is then hidden as well.
                if (GratitudeByVideoFragment.this.toolbar.getVisibility() == 0 && GratitudeByVideoFragment.this.getResources().getConfiguration().orientation == 1) {
                    GratitudeByVideoFragment.this.mvMask.setVisibility(8);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(200L);
                    GratitudeByVideoFragment.this.mvMask.startAnimation(alphaAnimation);
                }
                GratitudeByVideoFragment.this.setToolbarVisible(false);
                GratitudeByVideoFragment.this.updateViewState(false, false, false);
                // The info listener is attached to this prepared player, so each new preparation
                // installs a fresh one.
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override // android.media.MediaPlayer.OnInfoListener
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // 701 and 702 are the player's buffering-start and buffering-end codes.
                        // Start shows the loading view; end hides it and stops the loading poller
                        // by clearing the handler.
                        if (what == 701) {
                            GratitudeByVideoFragment.this.updateViewState(false, true, false);
                        } else if (what == 702) {
                            GratitudeByVideoFragment.this.updateViewState(false, false, false);
                            GratitudeByVideoFragment.this.handler.removeCallbacksAndMessages(null);
                        }
                        return false;
                    }
                });
            }
        });
        this.mediaController = new MvMediaController(getActivity(), rootView.findViewById(R.id.mediaController), rootView, this.videoView);
        this.mediaController.setQualityVisible(false);
        // Flips the requested orientation against the current configuration: portrait (1) asks for
        // landscape (0), anything else asks for portrait. setOrientation also arms the orientation
        // listener.
        this.mediaController.setOnFullScreenListener(new MvMediaController.FullScreenListener() {
            @Override // com.netease.cloudmusic.ui.MvMediaController.FullScreenListener
            public void onFullScreenClicked() {
                GratitudeByVideoFragment.this.setOrientation(GratitudeByVideoFragment.this.getResources().getConfiguration().orientation == 1 ? 0 : 1);
            }
        });
        this.mediaController.setOnShowupListener(new MvMediaController.ControllerVisibilityListener() {
            @Override // com.netease.cloudmusic.ui.MvMediaController.ControllerVisibilityListener
            public void onShown() {
                GratitudeByVideoFragment.this.setToolbarVisible(true);
                // The mask is faded in only in portrait and only when it is not already visible,
                // which keeps repeated show calls from restarting the animation.
                if (GratitudeByVideoFragment.this.getResources().getConfiguration().orientation == 1 && GratitudeByVideoFragment.this.mvMask.getVisibility() != 0) {
                    GratitudeByVideoFragment.this.mvMask.setVisibility(0);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(200L);
                    GratitudeByVideoFragment.this.mvMask.startAnimation(alphaAnimation);
                }
            }

            @Override // com.netease.cloudmusic.ui.MvMediaController.ControllerVisibilityListener
            public void onHidden() {
                GratitudeByVideoFragment.this.setToolbarVisible(false);
                // Hiding fades the mask out in either orientation, but only when it is not already
                // gone.
                if (GratitudeByVideoFragment.this.mvMask.getVisibility() != 8) {
                    GratitudeByVideoFragment.this.mvMask.setVisibility(8);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(200L);
                    GratitudeByVideoFragment.this.mvMask.startAnimation(alphaAnimation);
                }
            }
        });
        this.replayArea = (ViewGroup) rootView.findViewById(R.id.rePlayArea);
        // Each tap hides the replay view. When the current state is false, the background music
        // service is paused; on mobile data with the Wi‑Fi-only preference on, the prompt is shown
        // and true is returned, otherwise false. When the state is true, the state views are
        // cleared.
        this.mediaController.setOnPausePlayClickListener(new MvMediaController.PausePlayInterceptor() {
            @Override // com.netease.cloudmusic.ui.MvMediaController.PausePlayInterceptor
            public boolean onPausePlayClicked(boolean currentPlaystate) {
                GratitudeByVideoFragment.this.hideReplayView();
                if (!currentPlaystate) {
                    GratitudeByVideoFragment.this.pausePlayService();
                    if (NetworkUtils.isMobileConnected() && AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true)) {
                        GratitudeByVideoFragment.this.showNetworkWarning();
                        return true;
                    }
                    return false;
                }
                GratitudeByVideoFragment.this.updateViewState(false, false, false);
                return false;
            }
        });
        this.videoView.setMediaController(this.mediaController);
        this.videoInfoView = rootView.findViewById(R.id.videoInfo);
        this.videoContainer = rootView.findViewById(R.id.videoContainer);
        // Tapping the video area toggles the controller, which through its visibility listener
        // also toggles the toolbar and mask.
        this.videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                boolean show = GratitudeByVideoFragment.this.mediaController.isShowing();
                GratitudeByVideoFragment.this.setControllerVisible(!show);
            }
        });
        this.shareContentContainer = (RelativeLayout) rootView.findViewById(R.id.shareContentContainer);
        this.shareImage = (ImageView) rootView.findViewById(R.id.shangVideoShareImage);
        this.shareAvatar = (VFaceImage) rootView.findViewById(R.id.shangVideoShareAvatar);
        this.shareName = (TextView) rootView.findViewById(R.id.shangVideoShareName);
        this.shareText = (TextView) rootView.findViewById(R.id.shangVideoShareText);
        // Sizes the share image to the screen width less 33.33dp, at a 4:3 ratio. For example, a
        // 1080px-wide screen at density 3 gives 99px off, so 981 by 735 pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.shareImage.getLayoutParams();
        int marginLeft = (int) TypedValue.applyDimension(1, 33.33f, getResources().getDisplayMetrics());
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - marginLeft;
        layoutParams.height = (layoutParams.width * 3) / 4;
        this.shareImage.setLayoutParams(layoutParams);
        // Runs after the toolbar, controller and toast views are all bound, because refreshLayout
        // styles each of them for the current orientation.
        refreshLayout();
        // Asks the music playback service to pause so its audio does not mix with the video.
        pausePlayService();
        return rootView;
    }

    /**
     * Prefers the toolbar from the layout's stub and inflates a standalone one only when the stub
     * is missing or yields nothing. The result is applied to the activity and given navigation and
     * menu handling.
     */
    private Toolbar setupToolbar(BaseActivity activity, View rootView) {
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.toolbarStub);
        if (stub != null) {
            this.toolbar = (Toolbar) stub.inflate();
        }
        if (this.toolbar == null) {
            this.toolbar = (Toolbar) activity.getLayoutInflater().inflate(R.layout.toolbar, null);
        }
        activity.applyToolbar(this.toolbar);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Back in landscape returns to portrait instead of leaving. In portrait, the first
                // exit with needAnimation set shows a hint dialog whose button finishes the
                // activity; every other exit stops the video and navigates back.
                if (GratitudeByVideoFragment.this.getResources().getConfiguration().orientation == 2) {
                    GratitudeByVideoFragment.this.setOrientation(1);
                } else if (AppPreferences.getPreferences().getBoolean("rewardShareDialogHint", true) && GratitudeByVideoFragment.this.needAnimation) {
                    DialogHelper.showPositiveOnlyDialog(GratitudeByVideoFragment.this.getActivity(), (String) null, Integer.valueOf(R.string.rewardGiftVideoReviewInPrivateMsg), Integer.valueOf(R.string.iKnown), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GratitudeByVideoFragment.this.getActivity().finish();
                        }
                    }).show();
                    // The preference is cleared as soon as the dialog is shown, so the hint
                    // appears at most once even if the dialog is dismissed another way.
                    DeviceUtils.commitPreferences(AppPreferences.getPreferences().edit().putBoolean("rewardShareDialogHint", false));
                } else {
                    GratitudeByVideoFragment.this.stopVideo();
                    ((BaseActivity) GratitudeByVideoFragment.this.getActivity()).navigateBack();
                }
            }
        });
        setupMenu(R.menu.reward_mv_share);
        return this.toolbar;
    }

    /**
     * Inflates the share menu and routes its item through the share flow; the activity then gets a
     * chance to style the menu.
     */
    protected void setupMenu(int menu) {
        this.toolbar.inflateMenu(menu);
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.rewarMvShare) {
                    // All three cached pieces must be present for a share to skip the network; a
                    // partial earlier attempt falls through and fetches again.
                    if (GratitudeByVideoFragment.this.shareBitmap != null && GratitudeByVideoFragment.this.shareInfo != null && GratitudeByVideoFragment.this.shareUrl != null) {
                        GratitudeByVideoFragment.this.shareReward();
                        return true;
                    }
                    // Clearing the flag before anything else lets the delayed loading dialog below
                    // tell whether this attempt has finished.
                    GratitudeByVideoFragment.this.shareEnded = false;
                    if (GratitudeByVideoFragment.this.mv == null) {
                        GratitudeByVideoFragment.this.onShareFinished(true);
                        return false;
                    }
                    if (!(GratitudeByVideoFragment.this.mv instanceof RewardMV)) {
                        LogWriter.logEvent("f121c");
                    }
                    if (PlaybackDialogs.checkNetworkBlocked(GratitudeByVideoFragment.this.getActivity())) {
                        return false;
                    }
                    // The loading dialog appears only if the share is still running 500 ms later,
                    // so fast results never flash a dialog.
                    GratitudeByVideoFragment.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!GratitudeByVideoFragment.this.shareEnded) {
                                GratitudeByVideoFragment.this.showLoadingDialog(GratitudeByVideoFragment.this.getActivity().getResources().getString(R.string.loading));
                            }
                        }
                    }, 500L);
                    // Puts the signed-in user's avatar badge and nickname on the card before the
                    // task runs, so they are already there when the card is captured; with no
                    // profile these views stay unchanged.
                    Profile profile = SessionManager.getInstance().getProfile();
                    if (profile != null) {
                        GratitudeByVideoFragment.this.shareAvatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
                        GratitudeByVideoFragment.this.shareName.setText(profile.getNickname());
                    }
                    // Only the task started last is kept in the field, and the loading dialog's
                    // cancel action targets that one.
                    GratitudeByVideoFragment.this.shareInfoTask = new ShareInfoTask(GratitudeByVideoFragment.this.getActivity(), GratitudeByVideoFragment.this.giftId);
                    GratitudeByVideoFragment.this.shareInfoTask.execute(new String[0]);
                }
                // After the share branch starts its task, control still falls through to the
                // fragment's standard menu handling, whose result is returned.
                return GratitudeByVideoFragment.this.onOptionsItemSelected(item);
            }
        });
        ((BaseActivity) getActivity()).applyToolbarMenu(this.toolbar.getMenu(), this.toolbar);
    }

    /**
     * Restores what onPause tore down: the orientation listener if it was running, the saved
     * position if the video was prepared, and the controller and toolbar.
     */
    @Override // android.support.v4.app.Fragment
    public void onResume() {
        super.onResume();
        if (this.orientationWasEnabled) {
            this.orientationListener.enable();
        }
        if (this.videoPrepared) {
            if (this.savedPosition != -1) {
                this.videoView.seekTo(this.savedPosition);
            }
            setControllerVisible(true);
        }
        setToolbarVisible(true);
    }

    /**
     * Records the listener and playback state before pausing, hides the bars, and clears the
     * notification with id -1002.
     */
    @Override // android.support.v4.app.Fragment
    public void onPause() {
        super.onPause();
        this.orientationWasEnabled = this.orientationListener.isListening();
        this.orientationListener.disable();
        this.savedPosition = this.videoView.getCurrentPosition();
        this.videoView.pause();
        setToolbarVisible(false);
        setControllerVisible(false);
        NeteaseMusicUtils.cancelNotification(-1002);
    }

    /**
     * Clears every pending runnable, unregisters both receivers and releases the player and its
     * proxy. The view and the activity are used here, so this relies on both still being
     * reachable.
     */
    @Override // android.support.v4.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        this.handler.removeCallbacksAndMessages(null);
        getActivity().unregisterReceiver(this.audioNoisyReceiver);
        getActivity().unregisterReceiver(this.connectivityReceiver);
        this.videoView.stopPlayback();
        this.videoView.stopProxy();
        // Uses reflection to set the activity's audio service's context field to the application
        // context instead of the activity.
        ReflectUtils.setField(AudioManager.class, "mContext", (AudioManager) getActivity().getSystemService("audio"), getActivity().getApplication());
    }

    /**
     * Changes visibility and plays the slide animation only on an actual change, so repeated calls
     * do not replay it.
     */
    private void setToolbarVisible(boolean visible) {
        if (visible) {
            if (this.toolbar.getVisibility() != 0) {
                this.toolbar.setVisibility(View.VISIBLE);
                this.toolbar.startAnimation(HeightAnimations.loadAnimation(getActivity(), R.anim.slide_down));
                return;
            }
            return;
        }
        if (this.toolbar.getVisibility() != 8) {
            this.toolbar.setVisibility(View.GONE);
            this.toolbar.startAnimation(HeightAnimations.loadAnimation(getActivity(), R.anim.slide_up_2));
        }
    }

    /**
     * Shows or hides the controller only when its current state differs from the one requested.
     */
    private void setControllerVisible(boolean visible) {
        if (visible && !this.mediaController.isShowing()) {
            this.mediaController.show();
        } else if (!visible && this.mediaController.isShowing()) {
            this.mediaController.hide();
        }
    }

    /**
     * On API 19 and later, landscape sets the combined immersive system-UI flags and portrait
     * keeps only the layout-stable flag. The listener re-applies the chosen flags whenever the
     * fullscreen bit (4) is cleared, for example when the system bars come back.
     */
    @TargetApi(19)
    private void setFullScreenFlags() {
        if (Build.VERSION.SDK_INT >= 19) {
            int subSystemUiFlags = 256;
            if (getResources().getConfiguration().orientation == 2) {
                subSystemUiFlags = 5894;
            }
            final View decorView = getActivity().getWindow().getDecorView();
            decorView.setSystemUiVisibility(subSystemUiFlags);
            final int finalSubSystemUiFlags = subSystemUiFlags;
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & 4) == 0) {
                        decorView.setSystemUiVisibility(finalSubSystemUiFlags);
                        return;
                    }
                }
            });
        } else if (getResources().getConfiguration().orientation == 2) {
            // Older versions use the window's fullscreen flag (1024), set in landscape and cleared
            // in portrait.
            getActivity().getWindow().addFlags(1024);
        } else {
            getActivity().getWindow().clearFlags(1024);
        }
    }

    /**
     * The controller bar is 56dp tall in landscape and 40dp in portrait.
     */
    private void setControllerOrientation(boolean isLandscape) {
        this.mediaController.getControllerView().getLayoutParams().height = NeteaseMusicUtils.dpToPx(isLandscape ? 56.0f : 40.0f);
        this.mediaController.setForOrientation(isLandscape);
    }

    /**
     * Re-styles the screen for the current configuration; it runs at view creation and on every
     * configuration change. Landscape gets solid bar colors, portrait gets transparent bars.
     */
    private void refreshLayout() {
        float componentScale;
        boolean isLandscape = false;
        if (getResources().getConfiguration().orientation == 2) {
            this.mediaController.getControllerView().setBackgroundColor(getResources().getColor(R.color.mvBarBg));
            this.toolbar.setBackgroundColor(getResources().getColor(R.color.mvBarBg));
            isLandscape = true;
        } else {
            this.mediaController.getControllerView().setBackgroundColor(getResources().getColor(17170445));
            this.toolbar.setBackgroundColor(0);
        }
        setControllerOrientation(isLandscape);
        this.volumeToast.setVisibility(8);
        this.fastForwardToast.setVisibility(8);
        if (isLandscape) {
            componentScale = 1.0f;
        } else {
            // Portrait shrinks the volume and seek toasts to about 0.643 of their size. The info
            // panel's first child is scaled 0.2 larger than that, about 0.843 in portrait and 1.2
            // in landscape.
            componentScale = 0.64285713f;
        }
        setViewScale(this.volumeToast, componentScale);
        setViewScale(this.fastForwardToast, componentScale);
        setViewScale(((ViewGroup) this.videoInfoView).getChildAt(0), componentScale + 0.2f);
        // A visible replay view is rebuilt so its icon placement matches the new orientation.
        if (isReplayVisible()) {
            showReplayView();
        }
        setFullScreenFlags();
        this.mediaController.setFullScreen(isLandscape);
    }

    private void setViewScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Landscape counts as within 15 degrees of 90 or 270; for example 80 matches and 70 does not.
     */
    private boolean isLandscapeAngle(int degrees) {
        return (degrees >= 75 && degrees <= 105) || (degrees >= 255 && degrees <= 285);
    }

    /**
     * Portrait counts as within 15 degrees of 0 (wrapping past 360) or of 180; for example 350 and
     * 190 match, while 200 does not.
     */
    private boolean isPortraitAngle(int degrees) {
        return degrees >= 345 || degrees <= 15 || (degrees >= 165 && degrees <= 195);
    }

    @Override // android.support.v4.app.Fragment
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    /**
     * Any explicit landscape or portrait request arms the orientation listener, so the lock is
     * released later once the device is turned to match; other values only set the request.
     */
    public void setOrientation(int orientation) {
        getActivity().setRequestedOrientation(orientation);
        if (orientation == 0 || orientation == 1) {
            this.orientationListener.enable();
        }
    }

    /**
     * Sets the info, loading and failure views together, so callers pass exactly the ones that
     * should be visible and the rest are hidden.
     */
    private void updateViewState(boolean showVideoInfo, boolean showLoading, boolean showLoadError) {
        setVideoInfoVisible(showVideoInfo);
        setLoading(showLoading);
        this.loadFailView.setVisibility(showLoadError ? 0 : 8);
    }

    /**
     * Showing the loading view also starts a poller. It checks once a second while the video is
     * playing and hides the view as soon as the position changes between two polls; if playback is
     * not running, it stops without reposting.
     */
    private void setLoading(boolean loading) {
        if (!loading) {
            this.loadingView.setVisibility(8);
            return;
        }
        this.loadingView.setVisibility(0);
        // Removes any earlier poller so only one runs; this also drops every other runnable
        // pending on the shared handler.
        this.handler.removeCallbacksAndMessages(null);
        this.lastPosition = this.videoView.getCurrentPosition();
        // Hide the loading view once playback actually advances
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (GratitudeByVideoFragment.this.videoView.isPlaying()) {
                    int currentPosition = GratitudeByVideoFragment.this.videoView.getCurrentPosition();
                    if (currentPosition != GratitudeByVideoFragment.this.lastPosition) {
                        GratitudeByVideoFragment.this.loadingView.setVisibility(8);
                    } else {
                        // With no progress yet, the same runnable reposts itself one second later.
                        GratitudeByVideoFragment.this.handler.postDelayed(this, 1000L);
                    }
                    GratitudeByVideoFragment.this.lastPosition = currentPosition;
                }
            }
        });
    }

    /**
     * Draws the share card container into a white ARGB bitmap of its current laid-out size. It
     * returns null after a toast when memory runs out or when drawing throws, such as on a
     * zero-sized container.
     */
    private Bitmap captureShareBitmap() {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(this.shareContentContainer.getRight() - this.shareContentContainer.getLeft(), this.shareContentContainer.getBottom() - this.shareContentContainer.getTop(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(-1);
            this.shareContentContainer.draw(canvas);
        } catch (OutOfMemoryError e) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.shareImageTooLarge);
            e.printStackTrace();
            bitmap = null;
        } catch (RuntimeException e) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.operatFail);
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Showing the info view resets it to the preloading text with a spinning progress bar and
     * removes any click handlers. Alpha follows visibility, so a hidden view is also fully
     * transparent.
     */
    private void setVideoInfoVisible(boolean visible) {
        this.videoInfoView.setVisibility(visible ? 0 : 8);
        if (visible) {
            this.videoInfoView.findViewById(R.id.videoInfoProgressBar).setVisibility(0);
            ((TextView) this.videoInfoView.findViewById(R.id.videoInfoTextView)).setText(R.string.mvPreLoading);
            this.videoInfoView.findViewById(R.id.videoInfoTextView).setOnClickListener(null);
            this.videoInfoView.setOnClickListener(null);
        }
        this.videoInfoView.setAlpha(visible ? 1.0f : 0.0f);
    }

    /**
     * Rebuilds the replay panel from scratch each time: it forces the toolbar visible, hides the
     * controller and inflates a fresh layout into the replay area.
     */
    private void showReplayView() {
        this.toolbar.setVisibility(View.VISIBLE);
        this.mediaController.hide();
        // Clearing first keeps repeated calls, such as those from refreshLayout, from stacking
        // several copies of the replay layout.
        this.replayArea.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View replayArea = layoutInflater.inflate(R.layout.mv_replay_recommend, this.replayArea);
        this.replayIcon = (TextView) replayArea.findViewById(R.id.rePlayIcon);
        this.replayIcon.setTextColor(NeteaseMusicUtils.createColorStateList(getActivity(), Integer.valueOf(-855638017), Integer.valueOf(1375731711), null));
        StateListDrawable stateDrawable = NeteaseMusicUtils.createStateListDrawable(getActivity(), R.drawable.mv_btn_replay, R.drawable.mv_btn_replay_prs, -1, -1);
        LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) this.replayIcon.getLayoutParams();
        // In landscape the replay icon sits above its text with wrap-content height (-2); in
        // portrait it sits to the left with match-parent height (-1).
        if (getResources().getConfiguration().orientation == 2) {
            this.replayIcon.setCompoundDrawablesWithIntrinsicBounds(null, stateDrawable, null, null);
            iconLayoutParams.height = -2;
        } else {
            this.replayIcon.setCompoundDrawablesWithIntrinsicBounds(stateDrawable, null, null, null);
            iconLayoutParams.height = -1;
        }
        this.replayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GratitudeByVideoFragment.this.loadVideo(0, 2);
            }
        });
        this.replayArea.setVisibility(0);
        // The inflated layout contains a similar-videos section and its separator; both are hidden
        // here.
        View mvSimilarContainer = replayArea.findViewById(R.id.similarMVContainer);
        View similarMvSep = replayArea.findViewById(R.id.similarMVSep);
        mvSimilarContainer.setVisibility(8);
        similarMvSep.setVisibility(8);
    }

    private void hideReplayView() {
        this.replayArea.setVisibility(8);
    }

    private boolean isReplayVisible() {
        return this.replayArea.getVisibility() == 0;
    }

    /**
     * Sends the pause action to the music playback service as a service start.
     */
    private void pausePlayService() {
        Intent intent = new Intent(getActivity(), PlayService.class);
        intent.setAction("com.netease.cloudmusic.PAUSE");
        getActivity().startService(intent);
    }

    private void showNetworkWarning() {
        PlaybackDialogs.showPlayNetworkPrompt(getActivity(), (ClickStateFlags) null);
    }

    public void showLoadError() {
        hideReplayView();
        updateViewState(false, false, true);
    }

    public void showVideoInfo() {
        updateViewState(true, false, false);
    }

    /**
     * Creates a new dialog only when none is showing, so repeated calls keep a single dialog.
     * Cancelling it cancels the share task if that task has not finished.
     */
    public void showLoadingDialog(String text) {
        if (this.loadingDialog == null || !this.loadingDialog.isShowing()) {
            this.loadingDialog = new LoadingDialog(getActivity());
            this.loadingDialog.setCanceledOnTouchOutside(false);
            this.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (GratitudeByVideoFragment.this.shareInfoTask != null && GratitudeByVideoFragment.this.shareInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
                        GratitudeByVideoFragment.this.shareInfoTask.cancel(true);
                    }
                }
            });
            this.loadingDialog.show();
        }
    }

    /**
     * Safe to call when no dialog was ever created; it is a no-op then.
     */
    private void dismissLoadingDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * Stores the video and starts loading with action 0 once the fragment is attached; a null
     * video shows a failure toast and finishes the activity.
     */
    public void setMv(final MV mv) {
        // Retry until the fragment is attached
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GratitudeByVideoFragment.this.isAdded()) {
                    if (DeviceUtils.isKitKatOrLater()) {
                        GratitudeByVideoFragment.this.videoView.setBackgroundDrawable(new ColorDrawable(GratitudeByVideoFragment.this.getResources().getColor(R.color.translucent)));
                    }
                    // On KitKat and later the translucent background is set before the null check,
                    // so it is applied even when the activity is about to finish.
                    if (mv == null) {
                        PlaybackDialogs.showToastRes(GratitudeByVideoFragment.this.getActivity(), R.string.mvPlayFail);
                        GratitudeByVideoFragment.this.getActivity().finish();
                        return;
                    }
                    GratitudeByVideoFragment.this.mv = mv;
                    GratitudeByVideoFragment.this.showVideoInfo();
                    GratitudeByVideoFragment.this.loadVideo(0, 0);
                    return;
                }
                GratitudeByVideoFragment.this.handler.postDelayed(this, 50L);
            }
        }, 50L);
    }

    /**
     * Action codes come from the callers: 0 for the first load, 1 for a retry after failure, 2 for
     * replay. Only replay first resets the screen: preloading view, no replay panel and a
     * player-view refresh.
     */
    public void loadVideo(int startPosition, int action) {
        switch (action) {
            case 0:
            case 1:
            default:
                break;
            case 2:
                updateViewState(true, false, false);
                hideReplayView();
                updatePlayerView();
                break;
        }
        // Videos carrying their own quality map pick a URL locally and play at once; any other
        // video needs a stream request.
        if (this.mv instanceof RewardMV) {
            playVideo(selectVideoUrl(), startPosition, action);
            return;
        }
        // Any request still in flight is cancelled before a new one starts, and the new one asks
        // for the quality picked from the screen size.
        if (this.videoInfoTask != null) {
            this.videoInfoTask.cancel(true);
        }
        this.videoInfoTask = new VideoInfoTask(getActivity(), getPreferredQuality(), startPosition, action);
        this.videoInfoTask.executeTask(new Void[0]);
    }

    /**
     * A null URL, for example when no quality is available, shows the failure view and a toast.
     * Otherwise the URL is stored for startPlayback.
     */
    private void playVideo(String url, int startPosition, int action) {
        if (url == null) {
            updateViewState(false, false, true);
            PlaybackDialogs.showToastRes(getActivity(), R.string.mvPlayFail);
            return;
        }
        this.videoUrl = url;
        // Actions 0 to 2 go on to start playback; any other code only stores the URL.
        switch (action) {
            case 0:
            case 1:
            case 2:
                updatePlayerView();
                return;
            default:
                return;
        }
    }

    /**
     * Applies the network policy before starting. Wi‑Fi or no mobile connection plays at once.
     * Mobile data with the Wi‑Fi-only preference on shows the failure view and the prompt. With
     * the preference off, a supported carrier plays at once, and any other carrier asks for
     * confirmation first.
     */
    private void updatePlayerView() {
        if (!this.mediaController.isPlaybackReady()) {
            this.toolbar.setVisibility(View.VISIBLE);
        }
        // The mask is shown only in portrait while the toolbar is visible, matching the rule used
        // when the controller shows and hides.
        this.mvMask.setVisibility(getResources().getConfiguration().orientation == 1 && this.toolbar.getVisibility() == 0 ? 0 : 8);
        if (NetworkUtils.isMobileConnected()) {
            if (AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true)) {
                updateViewState(false, false, true);
                showNetworkWarning();
                return;
            } else if (DataPackageManager.isCarrierSupported()) {
                startPlayback();
                return;
            } else {
                DialogHelper.showMessageDialog(getActivity(), Integer.valueOf(R.string.mvPlayInNotWifi), Integer.valueOf(R.string.goOnPlay), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GratitudeByVideoFragment.this.startPlayback();
                    }
                });
                return;
            }
        }
        startPlayback();
    }

    /**
     * Clears the prepared flag before opening the path, so onResume ignores a half-loaded video
     * until onPrepared sets it again.
     */
    private void startPlayback() {
        this.videoPrepared = false;
        this.videoView.setVideoPath(this.videoUrl);
        this.videoView.start();
        // Logs 1 for Wi‑Fi and 0 otherwise in the play event.
        int networkType = NetworkUtils.isWifiConnected() ? 1 : 0;
        LogWriter.logWithArgs("play", "type", "mv", "id", Long.valueOf(this.mv.getId()), "wifi", Integer.valueOf(networkType), "download", "0", "source", "reward", "sourceId", "0");
    }

    /**
     * Fully stops and hides the player and clears the state views; playing again needs a new
     * setVideoPath through startPlayback.
     */
    public void stopVideo() {
        this.videoView.stopPlayback();
        this.videoView.stopProxy();
        this.videoView.setVisibility(8);
        updateViewState(false, false, false);
    }

    /**
     * Maps the shorter screen side to a stream height: 1080 or more gives 720, 720 to 1079 gives
     * 480, anything smaller gives 240. For example, a 720x1280 screen gives 480.
     */
    private int getPreferredQuality() {
        int videoSizeQuality;
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int minScreenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (minScreenSize < 1080) {
            if (minScreenSize >= 720) {
                videoSizeQuality = 480;
            } else {
                videoSizeQuality = 240;
            }
        } else {
            videoSizeQuality = 720;
        }
        return videoSizeQuality;
    }

    /**
     * Picks a URL from the video's quality-to-URL map, starting at the preferred quality. It
     * returns null when there is no video, or when the map is null, empty or has none of the
     * listed qualities.
     */
    private String selectVideoUrl() {
        String url;
        if (this.mv == null) {
            return null;
        }
        Map<Integer, String> brs = ((RewardMV) this.mv).getBrs();
        if (brs == null || brs.size() == 0) {
            return null;
        }
        // A map with a single entry is used as it is, whatever quality it holds.
        if (brs.size() == 1) {
            return (String) brs.values().toArray()[0];
        }
        Integer[] definitionList = {240, 480, 720, 1080};
        List<Integer> definitionIdList = Arrays.asList(definitionList);
        int preferredQuality = getPreferredQuality();
        // getPreferredQuality only returns 240, 480 or 720, so the starting index is always found
        // in the list.
        int index = definitionIdList.indexOf(preferredQuality);
        int definitionListIndex = index;
        // Step down through the qualities (wrapping around) until one is available
        while (true) {
            url = brs.get(Integer.valueOf(preferredQuality));
            if (url == null) {
                int definitionListIndex2 = definitionListIndex - 1;
                if (definitionListIndex2 >= 0) {
                    definitionListIndex = definitionListIndex2;
                } else {
                    definitionListIndex = definitionList.length - 1;
                }
                // The search stops with null after one full loop. For example, preferring 240 with
                // only 720 and 1080 in the map tries 240, wraps to 1080 and returns that.
                if (definitionListIndex == index) {
                    return null;
                }
                preferredQuality = definitionList[definitionListIndex].intValue();
            } else {
                return url;
            }
        }
    }

    /**
     * Ends a share attempt either way: the dialog is dismissed and the delayed dialog is blocked;
     * the failure toast appears only when asked for.
     */
    public void onShareFinished(boolean showError) {
        dismissLoadingDialog();
        this.shareEnded = true;
        if (showError) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.shareFailed);
        }
    }

    /**
     * Finishes the loading state and opens the share panel with the cached card bitmap, link and a
     * text built from the artist and item names. It needs shareInfo and shareUrl to be set.
     */
    public void shareReward() {
        onShareFinished(false);
        String shareTitle = getActivity().getResources().getString(R.string.shareImageRewardTitle);
        String shareText = getActivity().getResources().getString(R.string.shareImageRewardContent, this.shareInfo.getArtistName(), this.shareInfo.getItemName());
        SharePanelActivity.launch(getActivity(), shareText, (String) null, this.shareBitmap, this.shareUrl, shareTitle, shareText, -7);
    }

    /**
     * Fetches the gift's share details, fills the card's text, link and picture, and once the
     * picture is ready captures the card and shares it.
     */
    public class ShareInfoTask extends NeteaseAsyncTask {
        private int giftId;

        public ShareInfoTask(Context context, int giftId) {
            super(context);
            this.giftId = giftId;
        }

        protected RewardGiftShareInfo fetchShareInfo(String... params) {
            return ApiClient.getInstance().getRewardGiftShareInfo(this.giftId);
        }

        /**
         * A null result ends the share with an error toast.
         */
        protected void onShareInfoLoaded(RewardGiftShareInfo info) {
            if (info == null) {
                GratitudeByVideoFragment.this.onShareFinished(true);
                return;
            }
            String text = info.getText();
            long num = info.getNum();
            // The index is taken before the placeholder is replaced and the colored span covers
            // the digits of the number. For example, "gave *num* gifts" with 12 colors the two
            // characters at index 5.
            int startIndex = text.indexOf("*num*");
            String shareText = text.replace("*num*", String.valueOf(num));
            SpannableString spannableShareText = new SpannableString(shareText);
            if (startIndex >= 0) {
                spannableShareText.setSpan(new ForegroundColorSpan(GratitudeByVideoFragment.this.getActivity().getResources().getColor(R.color.themeColor)), startIndex, String.valueOf(num).length() + startIndex, 33);
            }
            GratitudeByVideoFragment.this.shareText.setText(spannableShareText);
            // The link is the API base followed by a path chosen by resource type: song, program,
            // otherwise topic, then the resource id. For example, song id 42 gives the base plus
            // "/song?id=42".
            GratitudeByVideoFragment.this.shareUrl = GratitudeByVideoFragment.this.shareBaseUrl + (info.isSongType() ? "/song?id=" : info.isDjType() ? "/program?id=" : "/topic?id=") + String.valueOf(info.getResourceId());
            String shareImageUrl = info.getPic();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) GratitudeByVideoFragment.this.shareImage.getLayoutParams();
            // The target width is the screen width less the image's left margin.
            int width = GratitudeByVideoFragment.this.getResources().getDisplayMetrics().widthPixels - layoutParams.leftMargin;
            int originWidth = info.getPicWidth();
            int originHeight = info.getPicHeight();
            if (originWidth > 0 && originHeight > 0) {
                // With valid original dimensions, a thumbnail is requested at the target width
                // with the original aspect ratio. For example, an 800x600 picture at width 1000
                // gives height 750; otherwise the raw picture URL is used.
                shareImageUrl = ImageUrlUtils.getThumbnailUrlNoQuality(info.getPic(), width, (int) (((((float) originHeight) * 1.0f) / ((float) originWidth)) * ((float) width)));
            }
            GratitudeByVideoFragment.this.shareInfo = info;
            // The picture is loaded with a listener tied to this task; a null bitmap or a load
            // failure ends the share with an error toast.
            FrescoImageHelper.checkImageCached(shareImageUrl, new LifecycleImageListener(this) {
                @Override // com.netease.cloudmusic.utils.FrescoImageHelper.LifecycleImageListener
                public void onBitmapReady(Bitmap imageBitmap, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                    if (imageBitmap == null) {
                        GratitudeByVideoFragment.this.onShareFinished(true);
                        return;
                    }
                    GratitudeByVideoFragment.this.shareImage.setImageBitmap(imageBitmap);
                    // The first time, the loading state ends, the card with the new picture is
                    // captured and cached, and the panel opens only if capture succeeded. Once a
                    // bitmap is cached, it shares it as it is without redrawing.
                    if (GratitudeByVideoFragment.this.shareBitmap == null) {
                        GratitudeByVideoFragment.this.onShareFinished(false);
                        GratitudeByVideoFragment.this.shareBitmap = GratitudeByVideoFragment.this.captureShareBitmap();
                        if (GratitudeByVideoFragment.this.shareBitmap != null) {
                            GratitudeByVideoFragment.this.shareReward();
                        }
                        return;
                    }
                    GratitudeByVideoFragment.this.shareReward();
                }

                @Override // com.netease.cloudmusic.utils.FrescoImageHelper.LifecycleImageListener
                public void onFailureUnchecked(String imageUrl, Throwable throwable) {
                    GratitudeByVideoFragment.this.onShareFinished(true);
                }
            });
        }

        @Override // com.netease.cloudmusic.task.NeteaseAsyncTask
        protected Object runInBackground(Object[] params) {
            return fetchShareInfo((String[]) params);
        }

        @Override // com.netease.cloudmusic.task.NeteaseAsyncTask
        protected void onResult(Object result) {
            onShareInfoLoaded((RewardGiftShareInfo) result);
        }

        /**
         * A failed request ends the share without an error toast.
         */
        @Override // com.netease.cloudmusic.task.NeteaseAsyncTask
        protected void onError(Throwable e) {
            GratitudeByVideoFragment.this.onShareFinished(false);
        }
    }
}
