/*
 * Plays one music video at the top of the screen, with detail, comment and similar-video pages in
 * tabs below it, and switches between a portrait layout and a full-screen landscape layout. The
 * launching intent names the MV by id or carries it serialized. The public setMvData receives the
 * loaded MV and calls playMv, which fetches a stream URL with MVVideoInfoTask and passes it to
 * onVideoUrlReady, then to startPlayback or startVideo. The integer quiet argument picks the path:
 * 0 and 1 are first plays, 2 switches quality at the current position, and 3 replays the stored
 * URL. Overlays (preloading, buffering spinner, failure text, replay panel, menu bar and mask) are
 * driven by setViewStates and the player callbacks. A sensor listener hands rotation back to the
 * device once it is physically turned to match a forced orientation.
 */
package com.netease.cloudmusic.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.MvDetailFragment;
import com.netease.cloudmusic.fragment.ResourceCommentFragment;
import com.netease.cloudmusic.fragment.ShareCommentFragment;
import com.netease.cloudmusic.fragment.SimilarMvFragment;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.LocalMV;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.VideoInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.MvMediaController;
import com.netease.cloudmusic.ui.MyVideoView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ReflectUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

import org.xjy.android.image.listener.CommentListener;

import java.util.Collections;
import java.util.List;

/**
 * Implements ShareDialog.ShareCallback through prepareCommentImage and getShareBitmap, which share
 * a single ShareCommentFragment.
 */
public class MVActivity extends TabPagerActivity implements ShareDialog.ShareCallback {
    /**
     * The pager adapter's page count is this array's length, so it must keep three entries
     * matching the three fragments built in getItem.
     */
    private String[] pageTitles;
    /**
     * Null until the intent or setMvData supplies an MV, and reset to null by onNewIntent. While
     * it is null the comment page skips loading and the failure link reloads the detail page
     * instead of replaying.
     */
    private MV mv = null;
    /**
     * Position saved in onPause and reapplied in onResume; -1 means no saved position, as at start
     * and after onNewIntent.
     */
    private int seekPosition = -1;
    private TextView loadFailView;
    private String playUrl;
    private PlayExtraInfo playExtraInfo;
    /**
     * Runs the delayed tab switches; all of its callbacks are dropped in onDestroy.
     */
    private Handler handler2 = new Handler();
    /**
     * Drives the buffering poll in showLoadingView. It is cleared when buffering ends, when a new
     * poll starts and when the activity is destroyed.
     */
    private Handler loadingHandler;
    /**
     * Position seen by the last poll tick; playback counts as moving again once the position
     * differs from it.
     */
    private int lastLoadingPosition = -1;
    private MVOrientationListener orientationListener;
    /**
     * Whether the orientation listener was running when the activity paused, so onResume restarts
     * it only in that case.
     */
    private boolean orientationEnabled = false;
    /**
     * Set when a new intent arrives in landscape while another page is open; the next change to
     * portrait consumes it and selects the first page.
     */
    private boolean scrollToCommentPending = false;
    private MVNoisyReceiver noisyReceiver;
    /**
     * True from onPrepared until completion or the next startVideo; onResume resumes or seeks only
     * a prepared video.
     */
    private boolean videoPrepared = false;
    private long mvId;
    private long currentCommentId;
    /**
     * Optional text from the intent; when not blank it is shown as the subtitle and the menu bar
     * grows to 49 dp.
     */
    private String reason;
    /**
     * Reported as 1 or 0 in both the play and the play-end log entries.
     */
    private boolean downloadFlag = false;
    private boolean wasPlayingBeforePause = false;
    /**
     * Set on completion and cleared by onNewIntent; it selects the end value written by
     * reportPlayEnd.
     */
    private boolean playEnded = false;
    /**
     * Wall-clock time of the last pause, compared in onResume against a 900000 ms (15 minute)
     * limit.
     */
    private long pauseTime;
    private View videoBlock;
    private View maskView;
    private TextView titleView;
    private TextView subTitleView;

    /**
     * On every focus change, a streamed MV on mobile data with the Wi-Fi-only preference on is
     * paused and the network prompt is shown.
     */
    @Override
    protected void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);

        if (shouldPauseOnMobile()) {
            videoView.pause();
            showMemberDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Logged before the player is stopped, because the entry reads the player's current
        // position.
        reportPlayEnd();

        // Dropping pending runnables keeps the loading poll and delayed tab switches from touching
        // views after destruction.
        loadingHandler.removeCallbacksAndMessages(null);
        handler2.removeCallbacksAndMessages(null);
        // Both receivers are registered in onCreate, so each is unregistered here once.
        unregisterReceiver(noisyReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(commentCountReceiver);
        videoView.stopPlayback();
        videoView.stopProxy();
        // point the AudioManager's context at the application instead of this activity
        ReflectUtils.setField(AudioManager.class, "mContext",
                (AudioManager) getSystemService(Context.AUDIO_SERVICE), getApplication());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the listener's running state before turning it off, so sensor events stop while
        // the activity is paused.
        orientationEnabled = orientationListener.isEnabled();
        orientationListener.disable();
        // Playing state and position are read before pause(), because after pausing isPlaying
        // reports false.
        wasPlayingBeforePause = videoView.isPlaying();
        seekPosition = videoView.getCurrentPosition();
        videoView.pause();

        NeteaseMusicUtils.sendCommand(-1002);

        pauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (orientationEnabled) {
            orientationListener.enable();
        }

        if (videoPrepared) {
            // Resuming playback needs all three: the video was playing at pause time, the pause
            // lasted under 900000 ms (15 minutes), and mobile data does not block it. For example,
            // a 20 minute pause leaves the video paused, but it still seeks back to the saved
            // position.
            if (wasPlayingBeforePause && System.currentTimeMillis() - pauseTime < 900000 && !shouldPauseOnMobile()) {
                videoView.start();
            }

            if (seekPosition != -1) {
                videoView.seekTo(seekPosition);
            }
        }
    }

    /**
     * True only for a streamed MV (not a LocalMV) while the device is on mobile data and the
     * "playPlayListOnlyInWiFI" preference is set; that preference defaults to true.
     */
    private boolean shouldPauseOnMobile() {
        return (!(mv instanceof LocalMV) && NetworkUtils.isMobileConnected()
                && AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true));
    }

    @TargetApi(19)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplies the system UI flags each time focus returns, because other windows such as
        // dialogs can bring the bars back.
        if (hasFocus) {
            updateSystemUi();
        }
    }

    @TargetApi(19)
    private void updateSystemUi() {
        // On API 19 and above, landscape gets sticky immersive flags that hide the status and
        // navigation bars, and portrait keeps only the stable-layout flag. Older versions only
        // toggle the window's full-screen flag.
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            final int uiFlags;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }

            final View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(uiFlags);
            // Each call replaces the listener, so it restores the flags for the current
            // orientation. Whenever the reported visibility has the full-screen bit clear, the
            // flags are set again.
            decor.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decor.setSystemUiVisibility(uiFlags);
                    }
                }
            });
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Sizes the controls for the two layouts. Full screen uses 10 and 14 dp back-button padding,
     * scale 1.0 and a 56 dp controller bar; portrait uses 7 and 10 dp, scale 0.8 and 40 dp.
     */
    private void applyFullScreenPadding(boolean fullScreen) {
        backBtn.setPadding(NeteaseMusicUtils.dpToPx(fullScreen ? 10 : 7), 0,
                NeteaseMusicUtils.dpToPx(fullScreen ? 14 : 10), 0);

        setViewScale(backBtn, fullScreen ? 1.0f : 0.8f);
        setViewScale(shareBtn, fullScreen ? 1.0f : 0.8f);

        // Same menu-bar height rule as updateTitleBar: the dimension resource without a reason, 49
        // dp with one.
        if (!StringUtils.isNotBlank(reason)) {
            menuBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.mvMenuBarHeight);
        } else {
            menuBar.getLayoutParams().height = NeteaseMusicUtils.dpToPx(49);
        }
        mediaController.getControllerView().getLayoutParams().height = NeteaseMusicUtils.dpToPx(fullScreen ? 56 : 40);
        mediaController.setForOrientation(fullScreen);
    }

    /**
     * Rebuilds the layout from the current configuration; called from onCreate and on every
     * configuration change.
     */
    private void updateLayoutForOrientation() {
        boolean fullScreen;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen = true;
            mediaController.getControllerView().setBackgroundColor(getResources().getColor(R.color.mvBarBg));
            // Local files get no quality selector, matching playMv, which also hides it for a
            // LocalMV.
            mediaController.setQualityVisible(!(mv instanceof LocalMV));

            videoBlock.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            subTitleView.setVisibility(View.VISIBLE);
            menuBar.setBackgroundColor(getResources().getColor(R.color.mvBarBg));

            subscribeBtn.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.VISIBLE);
            shareBtn.setVisibility(View.VISIBLE);
        } else {
            fullScreen = false;
            mediaController.getControllerView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mediaController.setQualityVisible(false);

            // The portrait video area is 16:9 of the screen width, and the division is done first
            // in integers. A width of 1080 gives 1080 / 16 = 67, then 67 * 9 = 603 px.
            videoBlock.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / 16 * 9;

            // The quality popup is shown only in the landscape controller, so it is closed on the
            // way to portrait.
            qualityWindow.setVisibility(View.GONE);

            subTitleView.setVisibility(View.GONE);
            updateTitleBar();
            menuBar.setBackgroundColor(Color.TRANSPARENT);

            subscribeBtn.setVisibility(View.GONE);
            downloadBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.GONE);
        }

        applyFullScreenPadding(fullScreen);

        volumeToast.setVisibility(View.GONE);
        fastForwardToast.setVisibility(View.GONE);
        // Portrait shrinks the volume and seek toasts to 9/14, about 0.64. The first child of the
        // info overlay gets 0.2 more: 1.2 in landscape and about 0.84 in portrait.
        float scale = fullScreen ? 1 : 9 / 14f;
        setViewScale(volumeToast, scale);
        setViewScale(fastForwardToast, scale);
        setViewScale(((ViewGroup) videoInfoView).getChildAt(0), 0.2f + scale);

        // The replay panel is rebuilt so that its icon moves between the top position (landscape)
        // and the left position (portrait).
        if (isReplayShowing()) {
            showReplayRecommend();
        }
        updateSystemUi();

        mediaController.setFullScreen(fullScreen);
    }

    private void setViewScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Matches readings within 15 degrees of 90 or 270, the two sideways positions, so a requested
     * landscape counts as reached.
     */
    private boolean isLeftLandscapeAngle(int angle) {
        return (angle >= 75 && angle <= 105) || (angle >= 255 && angle <= 285);
    }

    /**
     * Matches readings within 15 degrees of 0 (wrapping at 360) or of 180.
     */
    private boolean isPortraitAngle(int angle) {
        return angle >= 345 || angle <= 15 || (angle >= 165 && angle <= 195);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLayoutForOrientation();
        // A new intent that arrived in landscape deferred its tab reset; the reset runs 500 ms
        // after the return to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && scrollToCommentPending) {
            scrollToCommentPending = false;
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectTab(0);
                }
            }, 500);
        }
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    /**
     * A long press of Back can go straight to the home screen
     */
    private void showBackMenu() {
        // Pops a one-entry menu anchored on the back button. Choosing the entry opens MainActivity
        // with CLEAR_TOP and SINGLE_TOP, which removes the activities above an existing instance,
        // and then finishes this activity.
        PopupMenu menu = new PopupMenu(this, backBtn);
        menu.getMenu().add(R.string.backToHome);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(MVActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        });
        menu.show();
    }

    @Override
    public void onBackPressed() {
        // In landscape, Back only forces portrait; a second Back, in portrait, leaves the
        // activity.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Forcing landscape or portrait starts the orientation listener, which later hands
        // rotation back to the sensor. Other values, such as the SENSOR value the listener itself
        // sets, leave the listener as it is.
        super.setRequestedOrientation(requestedOrientation);

        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // re-enable orientation listener
            orientationListener.enable();
        }
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    /**
     * These base-class hooks are left empty, so the activity takes no action on player reset or
     * stop.
     */
    @Override
    public void onPlayerReset() {

    }

    @Override
    protected void onPlayerStopped() {

    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys skip the superclass handler and return false, reporting the key as
        // unhandled; every other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mv);

        setMiniBarVisible(false);

        noisyReceiver = new MVNoisyReceiver();
        // Pauses the video when audio output is about to become noisy, for example when headphones
        // are unplugged; unregistered in onDestroy.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // Locally broadcast comment-count changes update the comment tab title; see
        // commentCountReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(commentCountReceiver,
                new IntentFilter("com.netease.cloudmusic.action.COMMENT_COUNT_CHANGE"));

        // Created here, but enabled only when an orientation is forced through
        // setRequestedOrientation.
        orientationListener = new MVOrientationListener(this, SensorManager.SENSOR_DELAY_UI);

        backBtn = (ImageView) findViewById(R.id.mvBackBtn);
        DeviceUtils.setBackgroundDrawableKeepPadding(backBtn, getResources().getDrawable(R.drawable.common_white_selector));
        volumeToast = findViewById(R.id.volumeToast);
        fastForwardToast = findViewById(R.id.fastForwardToast);
        maskView = findViewById(R.id.mvMask);

        titleView = (TextView) findViewById(R.id.mvTitle);
        subTitleView = (TextView) findViewById(R.id.mvSubTitile);
        videoBlock = findViewById(R.id.videoBlock);

        loadingView = findViewById(R.id.loadingView);
        loadFailView = (TextView) findViewById(R.id.loadFailView);

        String retryText = getString(R.string.mvPlayFailRetry);
        SpannableString spannableString = new SpannableString(retryText);

        // Underlines and whitens the text after the first full-width comma. If there is no such
        // comma, indexOf gives -1, so the span starts at 0 and covers the whole text.
        spannableString.setSpan(new MyUnderlineSpan(), retryText.indexOf("，") + 1, retryText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loadFailView.setText(spannableString);
        loadFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an MV, the page-0 fragment (tag "android:switcher:<pager id>:0", the tag
                // FragmentPagerAdapter gives that page) is marked unloaded and reloaded by id.
                // With an MV, the stream is fetched again in mode 1, which first shows the
                // preloading overlay.
                if (mv == null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("mvId", mvId);
                    BaseFragment basePagerListView = (BaseFragment) getSupportFragmentManager().findFragmentByTag(
                            "android:switcher:"
                                    + R.id.mvDetailViewPager + ":"
                                    + 0);
                    basePagerListView.setLoaded(false);
                    basePagerListView.reload(bundle);
                } else {
                    playMv(0, 0, 1);
                }
            }
        });
        menuBar = findViewById(R.id.menuBar);
        downloadBtn = (ImageView) findViewById(R.id.mvDownloadBtn);
        DeviceUtils.setBackgroundDrawableKeepPadding(downloadBtn, getResources().getDrawable(R.drawable.common_white_selector));
        // The download and subscribe icons start in their not-downloaded and not-subscribed
        // images.
        notifyPagerListViews(false);
        // Download, subscribe and share forward to the detail fragment at page 0. That fragment
        // must already exist, because the cast result is used without a null check.
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MvDetailFragment) getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:"
                                + R.id.mvDetailViewPager + ":"
                                + 0))

                        .onDownloadClick();
            }
        });
        subscribeBtn = (ImageView) findViewById(R.id.mvSubscribeBtn);
        setPlayingState(false);
        DeviceUtils.setBackgroundDrawableKeepPadding(subscribeBtn, getResources().getDrawable(R.drawable.common_white_selector));
        subscribeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g214");
                ((MvDetailFragment) getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:"
                                + R.id.mvDetailViewPager + ":"
                                + 0))

                        .onSubscribeClick();
            }
        });
        shareBtn = (ImageView) findViewById(R.id.mvShareBtn);
        DeviceUtils.setBackgroundDrawableKeepPadding(shareBtn, getResources().getDrawable(R.drawable.common_white_selector));
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MvDetailFragment) getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:"
                                + R.id.mvDetailViewPager + ":"
                                + 0))

                        .onShareClick();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackRequested();
            }
        });
        // The back-to-home menu is offered only in portrait; returning false in landscape leaves
        // the long press unconsumed.
        backBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return false;
                } else {
                    showBackMenu();
                    return true;
                }
            }
        });

        videoView = (MyVideoView) findViewById(R.id.videoView);
        // On completion the video is marked unprepared, the overlays are cleared, the replay panel
        // with similar MVs is shown and the player is stopped. playEnded makes the next play-end
        // entry read as completed.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playEnded = true;
                videoPrepared = false;

                setViewStates(false, false, false);
                showReplayRecommend();
                videoView.stopPlayback();
            }
        });
        // Returning true marks the error as handled. MediaPlayer calls the completion listener
        // only when the error listener returns false, so the replay panel is not shown after a
        // failure.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                PlaybackDialogs.showToastRes(MVActivity.this, R.string.mvPlayFail);
                bindViews();
                return true;
            }
        });
        // Hides the menu bar, and in portrait the mask, if the menu bar was showing. Then it
        // clears every overlay and installs the buffering listener on the prepared player.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoPrepared = true;
                if (menuBar.getVisibility() == View.VISIBLE) {
                    menuBar.setVisibility(View.GONE);
                    menuBar.startAnimation(HeightAnimations.loadAnimation(MVActivity.this, R.anim.slide_up_2));
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        maskView.setVisibility(View.GONE);
                        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setDuration(200);
                        maskView.startAnimation(fadeOut);
                    }
                }
                setViewStates(false, false, false);
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Buffering start shows the spinner, whose poll hides it once the position
                        // moves; buffering end hides it and stops the poll directly.
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            setViewStates(false, true, false);
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            setViewStates(false, false, false);
                            loadingHandler.removeCallbacksAndMessages(null);
                        }
                        return false;
                    }
                });
            }
        });

        mediaController = new MvMediaController(this, findViewById(R.id.mediaController), videoView);
        mediaController.setOnFullScreenListener(new MvMediaController.FullScreenListener() {
            @Override
            public void onFullScreenClicked() {
                // Toggles between forced portrait and forced landscape; the
                // setRequestedOrientation override then arms the orientation listener.
                setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
        mediaController.setOnShowupListener(new MvMediaController.ControllerVisibilityListener() {
            @Override
            public void onShown() {
                // When the controller appears, the menu bar comes back, and in portrait the mask
                // behind it too. Each is animated only if it was not already visible.
                if (menuBar.getVisibility() != View.VISIBLE) {
                    menuBar.setVisibility(View.VISIBLE);
                    Animation animation = HeightAnimations.loadAnimation(MVActivity.this, R.anim.slide_down);
                    menuBar.startAnimation(animation);
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        && maskView.getVisibility() != View.VISIBLE) {
                    maskView.setVisibility(View.VISIBLE);
                    AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setDuration(200);
                    maskView.startAnimation(fadeIn);
                }
            }

            @Override
            public void onHidden() {
                // Hiding the controller also closes the quality popup and fades out the mask if it
                // is shown.
                menuBar.setVisibility(View.GONE);
                menuBar.startAnimation(HeightAnimations.loadAnimation(MVActivity.this, R.anim.slide_up_2));
                if (qualityWindow != null) {
                    qualityWindow.setVisibility(View.GONE);
                }
                if (maskView.getVisibility() != View.GONE) {
                    maskView.setVisibility(View.GONE);
                    AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                    fadeOut.setDuration(200);
                    maskView.startAnimation(fadeOut);
                }
            }
        });
        rePlayArea = (ViewGroup) findViewById(R.id.rePlayArea);
        qualityWindow = (ViewGroup) findViewById(R.id.mv_quality_window);
        mediaController.setChangeQualityListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaController.show();
                // Toggles the quality popup. On opening, a row whose tag equals the controller's
                // quality gets the check mark and the selected color; every other row is
                // unchecked. The plain separator views added by buildQualityMenu are not
                // LinearLayouts, so the instanceof check skips them.
                if (qualityWindow.getVisibility() == View.VISIBLE) {
                    qualityWindow.setVisibility(View.GONE);
                } else {
                    qualityWindow.setVisibility(View.VISIBLE);
                    int quality = mediaController.getQuality();
                    for (int i = 0; i < qualityWindow.getChildCount(); ++i) {
                        if (qualityWindow.getChildAt(i) instanceof LinearLayout) {
                            TextView qualityText = ((TextView) qualityWindow.getChildAt(i)
                                    .findViewById(R.id.mvQuality));
                            // Row tags hold the bitrate integers set in buildQualityMenu.
                            if (Integer.parseInt(qualityWindow.getChildAt(i).getTag().toString()) == quality) {
                                qualityWindow.getChildAt(i)
                                        .findViewById(R.id.mvQualityChecked)
                                        .setVisibility(View.VISIBLE);
                                qualityText.setTextColor(getResources()
                                        .getColor(R.color.mvQualitySelected));
                            } else {
                                qualityWindow.getChildAt(i)
                                        .findViewById(R.id.mvQualityChecked)
                                        .setVisibility(View.INVISIBLE);
                                qualityText.setTextColor(getResources()
                                        .getColor(R.color.mvQualityNormal));
                            }
                        }
                    }

                }
            }
        });

        mediaController.setOnPausePlayClickListener(new MvMediaController.PausePlayInterceptor() {
            @Override
            public boolean onPausePlayClicked(boolean play) {
                hideReplayArea();
                // When play is false, the music service is paused; if mobile data blocks
                // streaming, the prompt is shown and true is returned, the only path that does.
                // When play is true, the overlays are cleared.
                if (!play) {
                    pauseMusicService();

                    if (shouldPauseOnMobile()) {
                        showMemberDialog();
                        return true;
                    }
                } else {
                    setViewStates(false, false, false);
                }
                return false;
            }
        });
        videoView.setMediaController(mediaController);
        videoInfoView = findViewById(R.id.videoInfo);

        loadingHandler = new Handler();
        // Three titles, one for each page built by MVPagerAdapter.getItem.
        pageTitles = new String[]{
                getString(R.string.mvDetail), getString(R.string.mvComment), getString(R.string.mvSimilar)
        };

        detailViewPager = (NeteaseMusicViewPager) findViewById(R.id.mvDetailViewPager);
        setTabTitles(pageTitles);
        setViewPager(detailViewPager);

        setTabStrip((PagerSlidingTabStrip) findViewById(R.id.mvTab));
        setPagerAdapter(new MVPagerAdapter(getSupportFragmentManager()));

        setupDefaultTabs();

        // Runs after the pager and its adapter exist, because loadMvData checks the pager's
        // current item. It runs before updateLayoutForOrientation, which reads mv.
        readIntentExtras();
        updateLayoutForOrientation();
    }

    /**
     * Writes one play-end entry: wifi and download as 1 or 0, "playend" if completion was reached
     * or "interrupt" otherwise, and the player's position when the method is called.
     */
    private void reportPlayEnd() {
        int wifi = NetworkUtils.isWifiConnected() ? 1 : 0;
        int download = downloadFlag ? 1 : 0;
        LogWriter.logWithArgs("playend", "type", "mv",
                "id", mvId,
                "wifi", wifi,
                "download", download,
                "end", playEnded ? "playend" : "interrupt",
                "time", videoView.getCurrentPosition()
        );
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // The new intent replaces the stored one, so readIntentExtras below reads its extras.
        setIntent(newIntent);

        // The previous MV's session is logged before its state is cleared.
        reportPlayEnd();
        playEnded = false;
        videoPrepared = false;

        seekPosition = -1;
        // Stays null until setMvData supplies the new MV, so tab actions that need mv wait until
        // then.
        mv = null;
        setViewStates(true, false, false);
        hideReplayArea();
        mediaController.hide();

        pageTitles = new String[]{
                getString(R.string.mvDetail), getString(R.string.menuComment), getString(R.string.mvSimilar)
        };

        readIntentExtras();
        Bundle bundle = new Bundle();
        bundle.putLong(MvDetailFragment.Constants.mvIdKey, mvId);
        bundle.putLong(SimilarMvFragment.Args.mvIdKey, mvId);
        // Every existing page, including the comment page, is marked unloaded, and pages 0 and 2
        // reload at once with the new id. The comment page reloads the next time it is selected
        // with mv set.
        for (int i = 0; i < detailViewPager.getAdapter().getCount(); ++i) {
            BaseFragment basePagerListView = (BaseFragment) getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:"
                            + R.id.mvDetailViewPager + ":"
                            + i);
            if (basePagerListView != null) {
                basePagerListView.setLoaded(false);
                if (i == 0 || i == 2) {
                    basePagerListView.reload(bundle);
                }
            }
        }

        // Leaves any page other than the first. In portrait, page 0 is selected now; in landscape,
        // a flag is set that onConfigurationChanged consumes on the way back to portrait.
        if (detailViewPager.getCurrentItem() != 0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                selectTab(0);
            } else {
                scrollToCommentPending = true;
            }
        }
    }

    /**
     * A positive "mvId" extra wins and triggers loadMvData. Otherwise the serialized "mv" extra is
     * used and its id copied. With neither, the activity shows a failure toast and finishes.
     */
    private void readIntentExtras() {
        mvId = getIntent().getLongExtra("mvId", 0);
        reason = getIntent().getStringExtra("reason");
        currentCommentId = getIntent().getLongExtra("currentComment", 0);

        // Overwritten only when the extra is present, so an intent without it keeps the earlier
        // value.
        if (getIntent().hasExtra("playExtraInfo")) {
            playExtraInfo = (PlayExtraInfo) getIntent().getSerializableExtra("playExtraInfo");
        }

        updateTitleBar();
        if (mvId > 0) {
            loadMvData();
        } else {
            mv = (MV) getIntent().getSerializableExtra("mv");
            if (mv == null) {
                PlaybackDialogs.showToastRes(MVActivity.this, R.string.mvPlayFail);
                finish();
            } else {
                mvId = mv.getId();
                loadMvData();
            }
        }
    }

    /**
     * Shows the reason as the subtitle and uses the 49 dp bar when a reason is set; otherwise it
     * hides the subtitle and uses the dimension resource.
     */
    private void updateTitleBar() {
        if (StringUtils.isNotBlank(reason)) {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(reason);
            menuBar.getLayoutParams().height = NeteaseMusicUtils.dpToPx(49);
        } else {
            subTitleView.setVisibility(View.GONE);
            menuBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.mvMenuBarHeight);
        }
    }

    /**
     * Pauses the music service. When the intent asks for the comment tab and another page is
     * showing, it selects page 1 after 500 ms. The MV itself arrives later through setMvData.
     */
    private void loadMvData() {
        pauseMusicService();
        if (getIntent().getBooleanExtra("selectCommentTab", false) && detailViewPager.getCurrentItem() != 1) {
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectTab(1);
                }
            }, 500);
        }
    }

    /**
     * Sets all three overlays together, so only the requested ones show; for example, (false,
     * true, false) shows only the buffering spinner.
     */
    private void setViewStates(boolean preLoading, boolean loading, boolean loadFail) {
        setPreLoadingState(preLoading);
        showLoadingView(loading);
        loadFailView.setVisibility(loadFail ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns the info overlay into a payment hint. Clicking its text runs PlaybackDialogs.tryPlayMv
     * again with the same arguments playMv uses; clicking elsewhere on the overlay toggles the
     * menu bar.
     */
    private void showPayHint() {
        videoInfoView.setVisibility(View.VISIBLE);
        videoInfoView.findViewById(R.id.videoInfoProgressBar).setVisibility(View.GONE);
        ((TextView) videoInfoView.findViewById(R.id.videoInfoTextView)).setText(R.string.mvPayHint);
        videoInfoView.findViewById(R.id.videoInfoTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlaybackDialogs.tryPlayMv(mv, MVActivity.this, 6)) {
                }
            }
        });
        videoInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuBar != null) {
                    menuBar.setVisibility(menuBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void showLoadingView(boolean loading) {
        if (!loading) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            loadingHandler.removeCallbacksAndMessages(null);
            lastLoadingPosition = videoView.getCurrentPosition();
            // hide the loading view once playback position starts moving again
            loadingHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Polls once at once, then every 1000 ms while the position stays still. For
                    // example, a reading of 5000 after a start at 5000 reschedules, and 5400 hides
                    // the view. If the player is not playing, the poll stops without rescheduling
                    // and the view stays up.
                    if (videoView.isPlaying()) {
                        int pos = videoView.getCurrentPosition();
                        if (pos != lastLoadingPosition) {
                            loadingView.setVisibility(View.GONE);
                        } else {
                            loadingHandler.postDelayed(this, 1000);
                        }
                        lastLoadingPosition = pos;
                    }
                }
            });
        }
    }

    /**
     * Preloading shows the progress bar and the preloading text and clears any click handlers
     * showPayHint set; alpha follows visibility, 1 or 0.
     */
    private void setPreLoadingState(boolean preLoading) {
        videoInfoView.setVisibility(preLoading ? View.VISIBLE : View.GONE);
        if (preLoading) {
            videoInfoView.findViewById(R.id.videoInfoProgressBar).setVisibility(View.VISIBLE);
            ((TextView) videoInfoView.findViewById(R.id.videoInfoTextView)).setText(R.string.mvPreLoading);
            videoInfoView.findViewById(R.id.videoInfoTextView).setOnClickListener(null);
            videoInfoView.setOnClickListener(null);
        }
        videoInfoView.setAlpha(preLoading ? 1 : 0);
    }

    /**
     * Underline span that also paints the underlined text white; used for the tail of the failure
     * text.
     */
    public static class MyUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            tp.setColor(Color.WHITE);
        }
    }

    /**
     * Rebuilds the replay panel each time. The icon sits above the text in landscape and left of
     * it in portrait. Clicking it runs playMv in mode 3, which replays the stored URL without a
     * new fetch.
     */
    private void showReplayRecommend() {
        menuBar.setVisibility(View.VISIBLE);
        mediaController.hide();
        rePlayArea.removeAllViews();
        // Inflating with a root attaches the layout and returns that root, so replayView is
        // rePlayArea itself, emptied just above.
        View replayView = LayoutInflater.from(this).inflate(R.layout.mv_replay_recommend, rePlayArea);
        replayIcon = (TextView) replayView.findViewById(R.id.rePlayIcon);
        replayIcon.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0xCCFFFFFF, 0x51FFFFFF, null));
        StateListDrawable stateListDrawable = NeteaseMusicUtils.createStateDrawable(this,
                R.drawable.mv_btn_replay, R.drawable.mv_btn_replay_prs, -1, -1);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            replayIcon.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
        } else {
            replayIcon.setCompoundDrawablesWithIntrinsicBounds(stateListDrawable, null, null, null);

        }
        replayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMv(0, 0, 3);
            }
        });

        rePlayArea.setVisibility(View.VISIBLE);

        // Similar MVs come from the page-2 fragment if it exists; with no fragment or an empty
        // list, the similar section and its separator are hidden.
        List<MV> mvs = Collections.emptyList();
        SimilarMvFragment fragment = (SimilarMvFragment) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:"
                        + R.id.mvDetailViewPager + ":"
                        + 2);
        if (fragment != null) {
            mvs = fragment.getMvList();
        }

        View similarMVContainer = replayView.findViewById(R.id.similarMVContainer);
        View similarMVSep = replayView.findViewById(R.id.similarMVSep);
        if (mvs.size() == 0) {
            similarMVContainer.setVisibility(View.GONE);
            similarMVSep.setVisibility(View.GONE);
        } else {
            // Fills up to four slots whose ids are looked up by name ("similarMV" plus 0 to 3) in
            // the app's resource package. A missing slot is skipped and slots past the list size
            // are hidden: with two MVs, slots 0 and 1 show and slots 2 and 3 are gone.
            for (int i = 0; i < 4; ++i) {
                View similarMV = replayView.findViewById(getResources().getIdentifier("similarMV" + i, "id",
                        getResources().getResourcePackageName(R.id.actionBtn)));
                if (similarMV == null) {
                    continue;
                }
                similarMV.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(this,
                        null, new ColorDrawable(0x1effffff), null, null));
                similarMV.setVisibility(i < mvs.size() ? View.VISIBLE : View.GONE);

                if (similarMV.getVisibility() == View.VISIBLE) {
                    // The id is copied to a final local, shadowing the field, for the click
                    // handler. The handler calls start, whose REORDER_TO_FRONT flag brings this
                    // instance forward, so the new MV arrives through onNewIntent.
                    final long mvId = mvs.get(i).getId();
                    ((TextView) similarMV.findViewById(R.id.mvTitle)).setText(mvs.get(i).getName());
                    TextView mvArtistName = (TextView) similarMV.findViewById(R.id.mvArtistName);
                    if (mvArtistName != null) {
                        mvArtistName.setText(mvs.get(i).getArtistName());
                    }
                    FrescoImageHelper.setImage((NeteaseMusicSimpleDraweeView) similarMV.findViewById(R.id.mvImage),
                            mvs.get(i).getCover());
                    similarMV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MVActivity.start(MVActivity.this, mvId);
                        }
                    });
                }
            }
        }
    }

    private void hideReplayArea() {
        rePlayArea.setVisibility(View.GONE);
    }

    private boolean isReplayShowing() {
        return rePlayArea.getVisibility() == View.VISIBLE;
    }

    /**
     * Starts PlayService with the PAUSE action string; called before loading, on pause clicks and
     * after a quality switch.
     */
    private void pauseMusicService() {
        Intent intent = new Intent(this, PlayService.class);
        intent.setAction("com.netease.cloudmusic.PAUSE");
        startService(intent);
    }

    /**
     * Shows the network prompt without a callback.
     */
    private void showMemberDialog() {
        PlaybackDialogs.showPlayNetworkPrompt(this, null);
    }

    /**
     * The launch overloads only forward to the matching start.
     */
    public static void launch(Context context, long mvId) {
        start(context, mvId);
    }

    public static void launch(Context context, long mvId, PlayExtraInfo playExtraInfo) {
        start(context, mvId, playExtraInfo);
    }

    public static void launch(Context context, long mvId, boolean selectCommentTab, PlayExtraInfo playExtraInfo) {
        start(context, mvId, selectCommentTab, playExtraInfo);
    }

    /**
     * Delegates with selectCommentTab false and a comment id of 0. The int literal 0 selects the
     * overload that takes a long comment id, and onPageSelected treats 0 as no current comment.
     */
    public static void start(Context context, long mvId) {
        start(context, mvId, false, 0);
    }

    /**
     * The only launcher that passes a reason; a blank reason is not put, so readIntentExtras reads
     * null.
     */
    public static void start(Context context, long mvId, String reason, PlayExtraInfo playExtraInfo) {
        Intent intent = new Intent(context, MVActivity.class);
        intent.putExtra("mvId", mvId);
        intent.putExtra("selectCommentTab", false);
        intent.putExtra("playExtraInfo", playExtraInfo);
        if (StringUtils.isNotBlank(reason)) {
            intent.putExtra("reason", reason);
        }
        // Each launcher sets REORDER_TO_FRONT: an existing instance is moved to the front and
        // receives the intent through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void start(Context context, long mvId, boolean selectCommentTab, long currentComment) {
        Intent intent = new Intent(context, MVActivity.class);
        intent.putExtra("mvId", mvId);
        intent.putExtra("selectCommentTab", selectCommentTab);
        intent.putExtra("currentComment", currentComment);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void start(Context context, long mvId, PlayExtraInfo playExtraInfo) {
        start(context, mvId, false, playExtraInfo);
    }

    public static void start(Context context, long mvId, boolean selectCommentTab, PlayExtraInfo playExtraInfo) {
        Intent intent = new Intent(context, MVActivity.class);
        intent.putExtra("mvId", mvId);
        intent.putExtra("selectCommentTab", selectCommentTab);
        intent.putExtra("playExtraInfo", playExtraInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Sends the MV without an id extra, so readIntentExtras sees mvId 0 and falls back to the "mv"
     * extra.
     */
    public static void start(Context context, MV mv) {
        start(context, mv, null);
    }

    public static void start(Context context, MV mv, PlayExtraInfo playExtraInfo) {
        Intent intent = new Intent(context, MVActivity.class);
        intent.putExtra("mv", mv);
        intent.putExtra("playExtraInfo", playExtraInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (position == 1) {
            // The page-1 title carries a count after a space when it is longer than the plain
            // comment label, and from that space on the text is drawn at 10 dp in grey. For
            // example, the label followed by " 25" styles " 25".
            SpannableString spannableString = new SpannableString(getTabTitle(position));
            if (spannableString.length() > getResources().getString(R.string.mvComment).length()) {
                spannableString.setSpan(new AbsoluteSizeSpan(10, true),
                        spannableString.toString().indexOf(" "),
                        spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources()
                                .getColor(R.color.theme_color_c5_888)),
                        spannableString.toString().indexOf(" "), spannableString.length(),
                        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                setTabTitle(position, spannableString);
            }
        }
        // Hides any open soft keyboard on each page change.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        BaseFragment basePagerListView = (BaseFragment) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:"
                        + R.id.mvDetailViewPager + ":"
                        + position);
        // A page loads only when its fragment exists and reports itself unloaded. The comment page
        // also needs mv; without it the method returns early and the page stays unloaded for a
        // later selection.
        if (basePagerListView != null && !basePagerListView.isLoaded()) {

            Bundle bundle = new Bundle();
            if (position == 1) {
                if (mv == null) {
                    return;
                }
                bundle.putLong("resourceId", mv.getId());
                bundle.putInt("resourceType", 5);
                bundle.putBoolean("resourceHead", false);
                if (currentCommentId != 0) {
                    bundle.putLong("currentComment", currentCommentId);
                }

            } else if (position == 2) {
                bundle.putLong(SimilarMvFragment.Args.mvIdKey, mvId);
            } else if (position == 0) {
                bundle.putLong(MvDetailFragment.Constants.mvIdKey, mvId);
            }
            basePagerListView.reload(bundle);
            // One analytics event for each first load, chosen by position.
            LogWriter.logEvent(position == 0 ? "g231" : (position == 1 ? "g232" : "g233"));
        }
    }

    /**
     * Builds the three pages by position. Page 1 gets no arguments and receives its resource id
     * only through reload in onPageSelected.
     */
    class MVPagerAdapter extends FragmentPagerAdapter {

        public MVPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    Bundle bundle = new Bundle();
                    bundle.putLong(MvDetailFragment.Constants.mvIdKey, mvId);
                    fragment = Fragment.instantiate(MVActivity.this, MvDetailFragment.class.getName(), bundle);
                    break;
                case 1:
                    fragment = Fragment.instantiate(MVActivity.this, ResourceCommentFragment.class.getName(), null);
                    break;
                case 2:
                    bundle = new Bundle();
                    bundle.putLong(MvDetailFragment.Constants.mvIdKey, mvId);
                    // the similar tab reads the id under its own key
                    bundle.putLong(SimilarMvFragment.Args.mvIdKey, mvId);
                    fragment = Fragment.instantiate(MVActivity.this, SimilarMvFragment.class.getName(), bundle);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }

    /**
     * Hides the replay panel and shows only the failure text, whose tail acts as the retry link.
     */
    public void bindViews() {
        hideReplayArea();
        setViewStates(false, false, true);
    }

    /**
     * Switches the subscribe icon between its faved and unfaved images.
     */
    public void setPlayingState(boolean faved) {
        subscribeBtn.setImageResource(faved ? R.drawable.actionbar_mv_faved : R.drawable.actionbar_mv_fav);
    }


    /**
     * Switches the download icon between its downloaded and not-downloaded images.
     */
    public void notifyPagerListViews(boolean downloaded) {
        downloadBtn.setImageResource(downloaded ? R.drawable.actionbar_mv_dlded : R.drawable.actionbar_mv_dld);
    }

    /**
     * Shows the preloading overlay only while no MV is loaded; otherwise it does nothing.
     */
    public void applyTheme() {
        if (mv == null) {
            setViewStates(true, false, false);

        }
    }

    public MV getMv() {
        return mv;
    }

    /**
     * A null MV shows a failure toast and finishes. Otherwise the MV is stored, icons and titles
     * are updated, and mode-0 playback starts from position 0 at the saved "mvQuality" preference,
     * whose default comes from NeteaseMusicUtils.getDefaultQuality.
     */
    public void setMvData(MV mv, boolean downloaded) {
        if (mv == null) {
            PlaybackDialogs.showToastRes(MVActivity.this, R.string.mvPlayFail);
            finish();
        } else {
            this.mv = mv;
            setPlayingState(this.mv.isSubscribed());
            notifyPagerListViews(downloaded);
            // A comment count of 0 keeps the plain label and adds no span. A count of 12 gives the
            // label plus " 12", shrunk and greyed from the space as in onPageSelected.
            SpannableString spannableString = new SpannableString(this.mv.getCommentCount() == 0 ?
                    getResources().getString(R.string.mvComment) : getResources()
                    .getString(R.string.mvComment) + " " + this.mv.getCommentCount());

            if (spannableString.length() > getResources().getString(R.string.mvComment).length()) {
                spannableString.setSpan(new AbsoluteSizeSpan(10, true),
                        spannableString.toString().indexOf(" "), spannableString.length(),
                        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources()
                                .getColor(R.color.theme_color_c5_888)),
                        spannableString.toString().indexOf(" "), spannableString.length(),
                        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                setTabTitle(1, spannableString);
            }
            titleView.setText(this.mv.getName());
            subTitleView.setText(this.mv.getArtistName());
            // When a reason is set, it replaces the artist name just written; without one, the
            // subtitle is hidden.
            updateTitleBar();
            playMv(AppPreferences.getPreferences().getInt("mvQuality", NeteaseMusicUtils.getDefaultQuality(this)),
                    0,
                    0);
        }
    }

    public void playMv(int quality, int seekToPos, int quiet) {
        boolean mustPlayLocal = mv instanceof LocalMV;

        switch (quiet) {
            case 0:
            case 1:
                // Local files skip the payment check and the network fetch; the file path plays at
                // once in mode 0.
                if (mustPlayLocal) {
                    onVideoUrlReady(((LocalMV) mv).getFilePath(), 0, 0, 0);
                    mediaController.setQualityVisible(false);
                    return;
                }
                // When tryPlayMv returns true, the pay hint replaces playback and nothing is
                // fetched.
                if (PlaybackDialogs.tryPlayMv(mv, this, 6)) {
                    showPayHint();
                    return;
                }
                buildQualityMenu(mv);
                // When MV.getPlayViedoInfoFromMvs returns a VideoInfo for this quality, its
                // bitrate is used from here on, by both the controller and the fetch.
                VideoInfo br = MV.getPlayViedoInfoFromMvs(mv.getDownloadVideos(), quality);
                if (br != null) {
                    quality = br.getBr();
                }
                mediaController.setQuality(quality);
                mediaController.setQualityVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                // Mode 1, used by the failure link, shows the preloading overlay; mode 0 leaves
                // the overlays as they are.
                if (quiet == 1) {
                    setViewStates(true, false, false);
                }
                break;
            case 2:
                // Mode 2 switches quality in place: the replay panel and controller are hidden,
                // the spinner shows and the video pauses until the new URL arrives.
                hideReplayArea();
                mediaController.hide();
                setViewStates(false, true, false);
                videoView.pause();
                break;
            case 3:
                // Mode 3 replays playUrl from the previous fetch without a new request.
                setViewStates(true, false, false);
                hideReplayArea();
                startPlayback(true);
                return;
            default:
                break;
        }
        // Only the newest request stays running: an unfinished earlier task is cancelled first.
        if (videoInfoTask != null) {
            videoInfoTask.cancel(true);
        }
        videoInfoTask = new MVVideoInfoTask(this, quality, seekToPos, quiet);
        videoInfoTask.doExecute();
    }

    /**
     * A null URL only shows a toast. Modes 0 and 3 play with logging and mode 1 without, each
     * through startPlayback's network checks. Mode 2 saves the chosen quality as the preference,
     * calls startVideo directly without those checks, seeks to the position taken before the
     * switch and pauses the music service.
     */
    private void onVideoUrlReady(String url, int quality, int seekToPos, int quiet) {
        if (url == null) {
            PlaybackDialogs.showToastRes(MVActivity.this, R.string.mvPlayFail);
        } else {
            playUrl = url;
            switch (quiet) {
                case 0:
                    startPlayback(true);
                    break;
                case 1:
                    startPlayback(false);
                    break;
                case 2:
                    DeviceUtils.commitPreferences(AppPreferences.getPreferences()
                            .edit().putInt("mvQuality", quality));
                    startVideo(true);
                    videoView.seekTo(seekToPos);
                    pauseMusicService();
                    break;
                case 3:
                    startPlayback(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the popup from the MV's video list. Each non-null entry becomes a 130 by 48 dp row
     * tagged with its bitrate and labelled with the controller's text for it; member-fee MVs get a
     * VIP icon. A thin separator follows each index but the last, so three entries give row,
     * separator, row, separator, row.
     */
    private void buildQualityMenu(MV mv) {
        // Returns early, leaving the popup as it was, when the list is missing or empty or there
        // is no popup.
        if (mv.getDownloadVideos() == null || mv.getDownloadVideos().size() == 0 || qualityWindow == null) {
            return;
        }
        qualityWindow.removeAllViews();
        for (int i = 0; i < mv.getDownloadVideos().size(); i++) {
            VideoInfo br = mv.getDownloadVideos().get(i);
            if (br == null) {
                continue;
            }
            int currentQuality = br.getBr();
            View view = LayoutInflater.from(this).inflate(R.layout.mv_quality_item, null);
            qualityWindow.addView(view, new LinearLayout.LayoutParams(
                    NeteaseMusicUtils.dpToPx(130), NeteaseMusicUtils.dpToPx(48)));
            TextView textView = (TextView) view.findViewById(R.id.mvQuality);
            if (mv.isMemberFeeMv()) {
                VipIconHelper.applyVipTextIcon(10, textView, 1,
                        VipIconHelper.iconMarginDp, false);
            }
            view.setTag(currentQuality);
            textView.setText(mediaController.getQualityText(currentQuality));
            textView.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0xFFCCCCCC, 0xFFFFFFFF, null));
            ((ViewGroup) textView.getParent()).setBackgroundDrawable(
                    NeteaseMusicUtils.createStateDrawable(this, new ColorDrawable(0xff1e2123),
                            new ColorDrawable(0xe5000000), null, null));
            view.setOnClickListener(qualityClickListener);
            if (i != mv.getDownloadVideos().size() - 1) {
                View separator = new View(this);
                separator.setBackgroundColor(0xff33302e);
                qualityWindow.addView(separator, new LinearLayout.LayoutParams(-1, NeteaseMusicUtils.dpToPx(0.67f)));
            }
        }
    }

    /**
     * The menu bar shows while the controller is not ready, and the mask only in portrait while
     * that bar is visible. On mobile data, a streamed MV is blocked with the failure text and
     * prompt when the Wi-Fi-only preference is on (its default). With the preference off, it plays
     * at once if DataPackageManager.isCarrierSupported returns true, otherwise after the user
     * confirms a dialog.
     */
    private void startPlayback(final boolean quiet) {
        if (!mediaController.isPlaybackReady()) {
            menuBar.setVisibility(View.VISIBLE);
        }
        maskView.setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                menuBar.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        if (NetworkUtils.isMobileConnected() && !(mv instanceof LocalMV)) {
            if (AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true)) {
                setViewStates(false, false, true);
                showMemberDialog();
            } else {
                if (DataPackageManager.isCarrierSupported()) {
                    startVideo(quiet);
                } else {
                    DialogHelper.showMessageDialog(
                            this, R.string.mvPlayInNotWifi,
                            R.string.goOnPlay, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startVideo(quiet);
                                }
                            });
                }
            }
        } else {
            // Local files on mobile data, and any MV on another network, play without a check.
            startVideo(quiet);
        }
    }

    private void startVideo(boolean quiet) {
        // Reset so onResume leaves the video alone until onPrepared fires for the new path.
        videoPrepared = false;
        videoView.setVideoPath(playUrl);
        videoView.start();

        if (quiet && mv != null) {
            int wifi = NetworkUtils.isWifiConnected() ? 1 : 0;
            int download = downloadFlag ? 1 : 0;

            // When the log name equals the checked string, it is replaced by one chosen from mv
            // type (1, 4 or any other). The new name stays on playExtraInfo, so later plays log
            // the replaced name.
            if (playExtraInfo != null && "dujia".equals(playExtraInfo.getLogName())) {
                if (mv.getType() == 1) {
                    playExtraInfo.setLogName("facetoface");
                } else if (mv.getType() == 4) {
                    playExtraInfo.setLogName("backline");
                } else {
                    playExtraInfo.setLogName("otherdujia");
                }

            }

            // Logs sourceId 0 and an empty source when no extra info is present.
            LogWriter.logWithArgs("play", "type", "mv",
                    "id", mvId,
                    "wifi", wifi,
                    "download", download,
                    "sourceId", playExtraInfo != null ? playExtraInfo.getSourceId() : 0L,
                    "source", playExtraInfo != null && StringUtils.isNotBlank(playExtraInfo.getLogName())
                            ? playExtraInfo.getLogName() : ""
            );
        }
    }

    /**
     * Set from outside this activity; it affects only the download field of the log entries.
     */
    public void setDownloadFlag(boolean downloadFlag) {
        this.downloadFlag = downloadFlag;
    }

    class MVNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses the video, then has the controller refresh its state.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                videoView.pause();
                mediaController.onVisibilityChanged();
            }
        }
    }

    /**
     * Applies comment-count deltas broadcast for this MV's thread: the delta is added to the
     * stored count, so 2 on 10 gives 12 and a negative delta lowers it. The title is rebuilt as
     * label, space and total, with both spans from index 3 to the end.
     */
    private BroadcastReceiver commentCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String threadId = intent.getStringExtra("commentThreadId");
            if (mv != null && mv.getCommentThreadId() != null && mv.getCommentThreadId().equals(threadId)) {
                int count = intent.getIntExtra("commentCountChangeNum", 0);
                mv.setCommentCount(count + mv.getCommentCount());
                SpannableString spannableString = new SpannableString(
                        getResources().getString(R.string.mvComment) + " " + mv.getCommentCount());
                spannableString.setSpan(new AbsoluteSizeSpan(10, true), 3,
                        spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().
                                getColor(R.color.theme_color_c5_888)), 3,
                        spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                setTabTitle(1, spannableString);
            }
        }
    };

    /**
     * While landscape is requested and the device reads within 15 degrees of sideways, or portrait
     * is requested and it reads near upright or upside down, rotation is handed back to the
     * sensor. The listener then disables itself until the next forced request.
     */
    class MVOrientationListener extends OrientationEventListener {
        /**
         * Mirrors the enable and disable calls so onPause can read the listener state and onResume
         * can restore it.
         */
        private boolean enabled = false;

        public MVOrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if ((getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && isLeftLandscapeAngle(orientation))
                    || (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && isPortraitAngle(orientation))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                disable();
            }
        }

        @Override
        public void disable() {
            super.disable();
            enabled = false;
        }

        @Override
        public void enable() {
            super.enable();
            enabled = true;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The row tag holds the bitrate: 240, 480 and 720 each log their own event, and any other
     * value logs a shared one. The popup closes, and the stream is fetched again in mode 2 at the
     * current position only when the controller reports a changed quality.
     */
    private View.OnClickListener qualityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = Integer.parseInt(v.getTag().toString());
            LogWriter.logEvent(index == 240 ? "g222" :
                    (index == 480 ? "g223" : (
                            index == 720 ? "g221" : "g224")));
            boolean qualityChanged = mediaController.setQuality(index);
            qualityWindow.setVisibility(View.GONE);
            if (qualityChanged) {
                playMv(index, videoView.getCurrentPosition(), 2);
            }
        }
    };

    /**
     * The first call creates ShareCommentFragment with the comment and places it in the container.
     * Later calls reuse it, replacing the callback and reloading it with the new comment.
     */
    @Override
    public void prepareCommentImage(Comment comment, CommentListener commentListener) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("comment", comment);
        if (commentFragment == null) {
            commentFragment = (ShareCommentFragment) Fragment.instantiate(this, ShareCommentFragment.class.getName(), bundle);
            commentFragment.setCallback(commentListener);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, commentFragment).commit();
        } else {
            commentFragment.setCallback(commentListener);
            commentFragment.reload(bundle);
        }
    }

    /**
     * Requires prepareCommentImage to have run first, because commentFragment is created only
     * there.
     */
    @Override
    public Bitmap getShareBitmap() {
        return commentFragment.captureBitmap();
    }

    private ShareCommentFragment commentFragment;

    /**
     * Latest video-info fetch; playMv cancels it before starting another.
     */
    private MVVideoInfoTask videoInfoTask;

    private MvMediaController mediaController;
    private MyVideoView videoView;
    private View videoInfoView;
    private View menuBar;
    private View volumeToast, fastForwardToast;
    private NeteaseMusicViewPager detailViewPager;
    private ImageView shareBtn, subscribeBtn, downloadBtn, backBtn;
    private View loadingView;

    /**
     * Quality popup rows and the replay panel with similar MVs; both are found in onCreate.
     */
    private ViewGroup qualityWindow, rePlayArea;
    private TextView replayIcon;

    /**
     * Fetches stream info for the current MV at the chosen quality off the main thread, then hands
     * a usable URL to onVideoUrlReady with the stored seek position and mode.
     */
    private class MVVideoInfoTask extends NeteaseAsyncTask<Void, Void, VideoInfo> {
        private int quality;
        private int seekTo;
        private int quiet;

        public MVVideoInfoTask(Context context, int quality, int seekTo, int quiet) {
            super(context);
            this.seekTo = seekTo;
            // A quality of 0, as the failure link passes, is replaced by the saved "mvQuality"
            // preference or the default quality.
            this.quality = quality == 0 ?
                    AppPreferences.getPreferences()
                            .getInt("mvQuality", NeteaseMusicUtils.getDefaultQuality(context))
                    : quality;
            this.quiet = quiet;
        }

        @Override
        protected VideoInfo realDoInBackground(Void... params) {
            // Reads mv when the background work runs, so the request is for the MV current at that
            // moment; a null mv gives no request and a null result.
            return mv != null ? ApiClient.getInstance().getMvVideoInfo(mv.getId(), this.quality, true) : null;
        }

        @Override
        protected void realOnPostExecute(VideoInfo videoInfo) {
            // An answer is used only when its id matches the current MV and its URL is not blank;
            // it is merged into the MV before playback starts.
            if (videoInfo != null && mv != null && videoInfo.getId() == mv.getId()
                    && !StringUtils.isBlank(videoInfo.getUrl())) {
                mv.updateVideoInfo(videoInfo);
                onVideoUrlReady(videoInfo.getUrl(), this.quality, this.seekTo, quiet);
            } else {
                PlaybackDialogs.showToastRes(MVActivity.this, R.string.mvPlayFail);
                // An answer for the MV left through onNewIntent keeps the new one's preloading
                // overlay.
                if (mv != null) {
                    bindViews();
                }
            }
        }
    }
}
