/*
 * Runs the full-screen player for a radio program. It shows the program's cover on a spinning disc
 * that can be swiped to neighbouring items, and an overlay with radio and program details. It also
 * offers praise, comment, download, subscribe, share and more actions. Data comes in through the
 * base class's message hooks: handleMessageFlag fills every view when a Program with a new id
 * arrives, and handleBaseMessage applies later praise, comment, subscription and download updates
 * plus the three-slot neighbour data the disc flipper needs. One RotateAnimation and one
 * interpolator are shared by the lifecycle, buffering, overlay and disc-switch callbacks that
 * start and steer the disc's rotation.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.callback.LoginRequiredClickListener;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.ResourceInfo;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.RadioSubscribeTask;
import com.netease.cloudmusic.task.ResourceStatusTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuItem;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PlayerDiscViewFlipper;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.RewardDotBadge;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity of player programs
 */
public class PlayerProgramActivity extends PlayerActivityBase {

    /**
     * 显示封面、歌名的cover switcher
     */
    private PlayerDiscViewFlipper discFlipper;
    /**
     * Opens the program's bottom-sheet menu and hosts the reward badge that onCreate creates.
     */
    private ImageView moreButton;
    /**
     * 当前正在播放的{@link com.netease.cloudmusic.meta.Program}
     */
    protected Program program = null;

    /**
     * Built once in initViews as a full turn about the view's centre lasting 25000 ms and
     * repeating without end. It is restarted on the current disc view after resume, disc switches
     * and closing the overlay.
     */
    private RotateAnimation rotateAnimation;

    /**
     * Badge on moreButton. handleMessageFlag shows it when the program's isReward() is true, and
     * it is dismissed when the more menu opens.
     */
    private RewardDotBadge rewardBadge;
    /**
     * Set to true in onSwitchStart, but only while the disc area is not GONE, and cleared in
     * onSwitchEnd. While it is true, updateCover and handleCustomMessage postpone cover loading by
     * 100 ms.
     */
    private boolean discSwitching;

    /**
     * Shared by rotateAnimation and passed to startRotation. Playback, buffering and switch
     * callbacks call setBackward, reset or clearOffsets on it to steer the spin.
     */
    private PlayerAnimations.OffsetInterpolator rotateInterpolator = new PlayerAnimations.OffsetInterpolator();

    /* 唱片切换中三个位置对应的封面数据 */
    protected String[] coverUrls = new String[] {"", "", ""};
    /**
     * Index 0, 1 and 2 match the disc positions. The flipper callbacks map a true flag to 0, null
     * to 1 and false to 2, and onSwitchEnd reads index 1 after a forward switch. Message 10 in
     * handleBaseMessage replaces all seven arrays at once.
     */
    protected String[] titles = new String[] {"", "", ""};
    protected String[] subtitles = new String[] {"", "", ""};
    protected String[] descriptions = new String[] {"", "", ""};
    protected Boolean[] flags = new Boolean[] {false, false, false};
    protected Long[] numericIds = new Long[] {0L, 0L, 0L};
    /**
     * Passed with coverUrls[index] to loadCoverImage as its second argument when the flipper's
     * next view changes.
     */
    protected String[] docIds = new String[] {"", "", ""};

    private View programViewContainer; // 节目信息容器
    private TextView radioNameSecondView; // 电台名
    private TextView radioNameView; // 电台名
    private TextView subscribeButton, programNameView; // 订阅按钮、节目名
    private ImageView sourceButton;
    private View programMusicsLine; // 节目包含的歌曲分隔线
    private View radioInfoContainer; // 电台信息容器
    private TextView programMusicsView; // 节目包含歌曲数目

    private TextView programDescView; // 节目描述
    private TextView programInfoView; // 节目创建时间和播放数
    /**
     * Shows the radio's subscriber count through formatCount and is written only by
     * updateSubscribeState.
     */
    private TextView subscribeCountView;

    private ImageView praiseButton; // 赞

    private TextView praiseCountView;
    private ImageView commentButton; // 评论

    private TextView commentCountView;
    private ImageView downloadButton; // 下载

    private ImageView prevButton; // 上一首

    private ImageView playModeButton; // 播放模式

    private NeteaseMusicSimpleDraweeView radioCoverView;

    /**
     * The flipper's currently shown child, which carries rotateAnimation. It is re-read after
     * every switch, resume or overlay close because the flipper alternates between its children.
     */
    private RelativeLayout currentDiscView;
    /**
     * Disc area. toggleDlnaPopup keeps its visibility opposite to programViewContainer, and a
     * swipe counts as a switch in onSwitchStart only while this is not GONE.
     */
    private RelativeLayout artistImageContainer;
    private View musicOpContainer;

    /**
     * Does nothing without a program. Otherwise it logs the click and opens the comment page with
     * the program's thread id, its DJ's user id and the program id, passing 1, the same value
     * getResourceType returns.
     */
    private void openComments() {
        if (program != null) {
            EventLogger.logEvent("");
            EventLogger.logWithType(null, "click", new Object[]{
                    "resourceid", String.valueOf(program.getId()),
                    "type", "comment",
                    "name", ""
            });
            ResourceCommentActivity.start(this, program.getThreadId(), program.getDj().getUserId(),
                    program.getId(), 1);
        }
    }

    /**
     * Clearing program after the base handling makes the next delivered Program take the
     * full-refresh branch of handleMessageFlag, even if its id is unchanged.
     */
    @Override
    protected void handleDlnaIntent(Intent intent) {
        super.handleDlnaIntent(intent);
        program = null;
    }

    /**
     * The next, previous, source and more buttons are used right after the base setContentView
     * returns, so they must already be assigned by then. In night mode each of them receives the
     * same tint colour used throughout this class.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();

        setNavigationVisible(true);
        if (getThemeManager().isNightMode()) {
            ThemeUtils.tintDrawable(nextButton.getDrawable(), -5394765);
            ThemeUtils.tintDrawable(prevButton.getDrawable(), -5394765);
            ThemeUtils.tintDrawable(sourceButton.getDrawable(), -5394765);
            ThemeUtils.tintDrawable(moreButton.getDrawable(), -5394765);
        }
    }

    /**
     * The disc stops spinning while the activity is not visible; onResume starts it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        currentDiscView.clearAnimation();
    }

    /**
     * playModeButton's tag holds the mode last drawn. The icon is redrawn only when no mode has
     * been drawn yet or the stored mode for this player type differs from that tag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        int playMode = NeteaseMusicUtils.getPlayMode(getPlayerType());
        if (playModeButton.getTag() == null || !playModeButton.getTag().equals(playMode)) {
            updatePlayModeIcon(playMode);
        }
    }

    /**
     * Redraws the icon, then sends handler message 9 carrying the new mode in arg1, and toasts the
     * mode's label if asked. For logging, the mode is mapped to a word: PLAY_MODE_RANDOM logs
     * "random", and 4 logs "order". A mode missing from the map logs a null value.
     */
    private void changePlayMode(int playMode, boolean updateToast) {
        int resId = updatePlayModeIcon(playMode);
        this.sendHandlerMessage(9, playMode, 0, null);
        if (updateToast) {
            PlaybackDialogs.showToastRes(this, resId);
        }
        if (program != null) {
            HashMap<Integer, String> typeMaps = new HashMap<Integer, String>();
            typeMaps.put(NeteaseMusicUtils.PLAY_MODE_SINGLE, "single");
            typeMaps.put(4, "order");
            typeMaps.put(NeteaseMusicUtils.PLAY_MODE_RANDOM, "random");
            EventLogger.logWithType(null, "click", new Object[]{
                    "type", "playmodes",
                    "name", "",
                    "value", typeMaps.get(playMode),
                    "resourceid", String.valueOf(program.getId())
            });
        }
    }

    /**
     * Any mode other than single or random falls into the last branch, so it is drawn and tagged
     * as 4, the order mode. The returned string id feeds the toast in changePlayMode. The tag
     * written here is what onStart and the mode button's click listener read back.
     */
    private int updatePlayModeIcon(int playMode) {
        int resId = R.string.playModeLoopOne;
        if (playMode == NeteaseMusicUtils.PLAY_MODE_SINGLE) {
            playModeButton.setTag(NeteaseMusicUtils.PLAY_MODE_SINGLE);
            playModeButton.setImageDrawable(
                    NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_icn_one, R.drawable.play_icn_one_prs, -1, -1));
        } else if (playMode == NeteaseMusicUtils.PLAY_MODE_RANDOM) {
            playModeButton.setTag(NeteaseMusicUtils.PLAY_MODE_RANDOM);
            playModeButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_icn_shuffle, R.drawable.play_icn_shuffle_prs,
                    -1, -1));
            resId = R.string.playModeRandom;
        } else {
            playModeButton.setTag(4);
            playModeButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_icn_order, R.drawable.play_icn_order_prs, -1,
                    -1));
            resId = R.string.playModeOrderLoopAll;
        }
        if (getThemeManager().isNightMode()) {
            ThemeUtils.tintDrawable(playModeButton.getDrawable(), -5394765);
        }
        return resId;
    }

    /**
     * The disc view is captured now, but the animation starts only after the platform's medium
     * animation time. The runnable then reads currentDiscView at run time, clears the
     * interpolator's offsets, starts rotateAnimation, and calls setBackward if the seek bar
     * reports playback.
     */
    @Override
    protected void onResume() {
        currentDiscView = (RelativeLayout) discFlipper.getCurrentView();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateInterpolator.clearOffsets();
                currentDiscView.startAnimation(rotateAnimation);
                if (playSeekBar.isPlaying()) {
                    rotateInterpolator.setBackward();
                }
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
        super.onResume();
    }

    /**
     * Applies the night theme as soon as a toolbar is attached, so it never shows untinted.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if (getThemeManager().isNightMode()) {
            applyNightTheme();
        }
    }

    /**
     * Menu items are re-tinted each time the menu is prepared in night mode; the base result is
     * returned unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        if (getThemeManager().isNightMode()) {
            themeMenuItems(menu, toolbar);
        }
        return prepared;
    }

    /**
     * Registers this instance in the shared programActivity reference. It finishes and clears any
     * radio, main or sport-radio player held in the matching shared references, so none of those
     * three stays open alongside it. The reward badge needs moreButton, so it is created after
     * setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_program);
        programActivity = this;
        if (radioActivity != null) {
            radioActivity.finish();
            radioActivity = null;
        }
        if (mainActivity != null) {
            mainActivity.finish();
            mainActivity = null;
        }
        if (sportRadioActivity != null) {
            sportRadioActivity.finish();
            sportRadioActivity = null;
        }
        rewardBadge = new RewardDotBadge(1, moreButton);
    }

    /**
     * Releases the shared reference so nothing holds a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        programActivity = null;
    }

    /**
     * The interpolator's setBackward runs before the base class resets playback.
     */
    @Override
    protected void resetPlayback(boolean autoStart) {
        rotateInterpolator.setBackward();
        super.resetPlayback(autoStart);
    }

    /**
     * Without a program nothing happens. Otherwise DownloadHelper handles the download, and its
     * action callback runs onDownloadConfirmed, which may offer to subscribe to the radio.
     */
    private void downloadProgram() {
        if (program != null) {
            EventLogger.logEvent("");
            DownloadHelper.downloadProgram(this, program, new DownloadHelper.DownloadAction() {
                @Override
                public void run() {
                    onDownloadConfirmed();
                }
            });
        }
    }

    private void onDownloadConfirmed() {
        promptSubscribeRadio();
    }

    /**
     * The Boolean tag on playButton records the icon last drawn. The drawable is rebuilt only when
     * the state changes, or when the tag is still null on first use. The night tint is reapplied
     * on every call.
     */
    @Override
    public void setPlayButtonState(boolean isPlaying) {
        if (isPlaying) {
            if (playButton.getTag() == null || !(Boolean) playButton.getTag()) {
                playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_pause,
                        R.drawable.play_btn_pause_prs, -1, -1));
                playButton.setTag(true);
            }
        } else {
            if (playButton.getTag() == null || (Boolean) playButton.getTag()) {
                playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_play,
                        R.drawable.play_btn_play_prs, -1, -1));
                playButton.setTag(false);
            }

        }
        if (getThemeManager().isNightMode()) {
            ThemeUtils.tintDrawable(playButton.getDrawable(), -5394765);
        }
    }

    /**
     * Enables or disables the praise, comment and download controls and their counts together.
     * handleMessageFlag passes the current network availability; the subscribe button is not
     * affected.
     */
    @Override
    protected void setLoadingState(boolean isEnable) {
        praiseButton.setEnabled(isEnable);
        praiseCountView.setEnabled(isEnable);
        commentButton.setEnabled(isEnable);
        commentCountView.setEnabled(isEnable);
        downloadButton.setEnabled(isEnable);
    }

    /**
     * When secondary progress exceeds 10000 while primary progress is still 0, the bar shows
     * buffering and the disc starts turning unless the flipper is mid-switch. For example,
     * secondary 12000 with progress 0 means buffering, while secondary 12000 with progress 500
     * sets the bar to 500. A progress of 0 outside buffering leaves the bar where it was.
     */
    @Override
    protected void setPlayerProgress(int progress) {
        if (playSeekBar.getSecondaryProgress() > 10000 && playSeekBar.getProgress() == 0) {
            playSeekBar.showBuffering();
            if (!discFlipper.isSwitching()) {
                startRotation(rotateInterpolator);
            }
        } else {
            playSeekBar.hideBuffering();
            if (progress > 0) {
                playSeekBar.setProgress(progress);
            }
            rotateInterpolator.setBackward();
        }
    }

    /**
     * Besides the base handling, the disc area and action row are shown again and the program
     * overlay is hidden.
     */
    @Override
    protected void hidePlayerPanel() {
        super.hidePlayerPanel();
        artistImageContainer.setVisibility(View.VISIBLE);
        musicOpContainer.setVisibility(View.VISIBLE);
        programViewContainer.setVisibility(View.GONE);
    }

    /**
     * Hands the playing state straight to the flipper.
     */
    @Override
    protected void setPlayingState(boolean isPlaying) {
        discFlipper.setDiscRunning(isPlaying);
    }

    /**
     * Buffering starts the rotation; the end of buffering calls setBackward on the interpolator.
     */
    @Override
    protected void setBufferingState(boolean isBuffering) {
        if (isBuffering) {
            startRotation(rotateInterpolator);
        } else {
            rotateInterpolator.setBackward();
        }
    }

    /**
     * Restarts the rotation unless a disc switch is running, so a switch animation is not
     * disturbed.
     */
    @Override
    protected void refreshPlayerState() {
        if (!discFlipper.isSwitching()) {
            startRotation(rotateInterpolator);
        }
    }

    /**
     * This player supplies no status callback for comment counts.
     */
    @Override
    public ResourceStatusTask.StatusCallback createCommentCountParams() {
        return null;
    }

    /**
     * The shown count is the program's stored comment count plus commentCount; for example, a
     * stored 12 and an argument of 1 display 13. Nothing is shown without a program.
     */
    @Override
    public void onCommentCountChanged(int type, long id, int commentCount) {
        if (program != null) {
            updateCommentCount(program.getCommentCount() + commentCount);
        }
    }

    @Override
    public int getResourceType() {
        return 1;
    }

    /**
     * Falls back to 0 when no program is loaded.
     */
    @Override
    public long getResourceId() {
        return program != null ? program.getId() : 0;
    }

    /**
     * Objects that are not a Program are rejected with false. A program with a new id, or any
     * program when none is loaded, refreshes every view and returns true. A program with the same
     * id replaces the stored object, refreshes only the cover and praise count, and returns false.
     */
    @Override
    protected boolean handleMessageFlag(Object obj, boolean updateList) {
        if (!(obj instanceof Program)) {
            return false;
        }
        Program p = (Program) obj;


        if (program == null || p == null || program.getId() != p.getId()) {

            program = p;
            // The program's main song becomes the shared musicInfo used by the more menu and
            // source button. setSubtitleReason ignores its argument and shows the program's reason
            // instead.
            musicInfo = program.getMainSong();
            setTitle(musicInfo.getMusicName());
            setSubtitleReason(musicInfo.getSingerName());

            updateCover(program.getCoverUrl(), null);

            // 电台名
            radioNameView.setText(program.getRadio() == null ? getString(R.string.unknown) : program.getRadio().getName());
            // The second radio label copies the text just set, including the unknown fallback when
            // the program has no radio.
            radioNameSecondView.setText(radioNameView.getText());

            // Name and serial are joined with nothing between them; for example, name "Talk" and
            // serial 3 give "Talk3". When a radio exists, its category is drawn as an image span
            // in front of the name.
            String programName = program.getName() + "" + program.getSerial();
            if (program.getRadio() != null) {
                programNameView.setText(PlaybackDialogs.buildImageTextSpan(this, program.getRadio().getCategory(), programName, 10, programNameView));
            } else {
                programNameView.setText(programName);
            }

            // 节目包含歌曲数
            programMusicsView.setText(getResources().getString(R.string.djProgramMusicJustTitle)
                    + (program.getTrackCount() == 0 ? "" : "(" + program.getTrackCount() + ")"));
            // A track count of 0 hides both the count view and its separator line. Otherwise the
            // label gets the count in parentheses; for example, 5 tracks show the title followed
            // by "(5)".
            programMusicsView.setVisibility(program.getTrackCount() == 0 ? View.GONE : View.VISIBLE);
            programMusicsLine.setVisibility(program.getTrackCount() == 0 ? View.GONE : View.VISIBLE);

            // 节目描述
            programDescView.setText(program.getIntroduction());

            // Shows the creation date and the play count on one line; this needs program to be
            // set, which it is here.
            updateListenCount(program.getListenerCount());

            // 赞，评论，订阅
            // 赞数目
            updatePraiseCount(program.getLikedCount());
            // 评论数目
            updateCommentCount(program.getCommentCount());
            // 下载
            setDownloadIcon(downloadButton, updateList);

            // subscribe
            int subCount = program.getRadio() == null ? 0 : program.getRadio().getSubCount();
            // A program without a radio shows the not-subscribed state with a count of 0.
            updateSubscribeState(program.getRadio() == null ? false : program.getRadio().isSubscribed(), subCount);

            setLoadingState(NeteaseMusicUtils.isNetworkAvailable());

            // 获取赞、评论、订阅等状态
            sendHandlerMessage(16, 0, 0, null);

            // The status request above is answered through handleBaseMessage. That method applies
            // a ResourceInfo under code 16 only when its resource id matches the current program.
            rewardBadge.setBadgeVisible(program.isReward());

            return true;
        } else {
            program = p;
            updateCover(program.getCoverUrl(), null);
            updatePraiseCount(program.getLikedCount());
            return false;
        }
    }

    /**
     * Looks up and wires every view this class uses; most other methods dereference these fields
     * without null checks. The base views are set up first by the super call.
     */
    @Override
    protected void initViews() {
        super.initViews();

        nextButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_next, R.drawable.play_btn_next_prs, -1, -1));
        prevButton = (ImageView) findViewById(R.id.preBtn);

        playModeButton = (ImageView) findViewById(R.id.modeBtn);
        // A null tag is treated as 4, the order mode, before reading it. The next mode comes from
        // getNextPlayMode for this player type and is applied with a toast.
        playModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");
                if (v.getTag() == null) {
                    v.setTag(4);
                }
                int playModeOld = (Integer) v.getTag();
                int playModeNew = NeteaseMusicUtils.getNextPlayMode(getPlayerType(),playModeOld);
                changePlayMode(playModeNew, true);
            }
        });

        prevButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_prev, R.drawable.play_btn_prev_prs, -1, -1));
        // The previous button sends handler message 5, the same code onSwitchEnd sends for a
        // non-touch backward switch.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("");
                PlayerProgramActivity.this.sendHandlerMessage(5, 0, 0, null);

            }
        });

        subscribeCountView = (TextView) findViewById(R.id.radioSubscribeCount);

        musicOpContainer = findViewById(R.id.musicOpContainer);

        // 电台
        radioInfoContainer = findViewById(R.id.radioInfoContainer);
        // The container gets a background for its pressed state.
        radioInfoContainer.setBackgroundDrawable(NeteaseMusicUtils.createBackgroundDrawable(this, null, new ColorDrawable(0x19ffffff), null, null));
        radioInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("");
                // Opens the radio's detail page only when the program has a radio and the network
                // check does not block.
                if (program != null && program.getRadio() != null && !PlaybackDialogs.checkNetworkBlocked(PlayerProgramActivity.this)) {
                    RadioDetailActivity.start(PlayerProgramActivity.this, program.getRadio().getRadioId());
                }
            }
        });

        programMusicsLine = findViewById(R.id.programContainMusicsLine);
        programMusicsView = (TextView) findViewById(R.id.programContainMusics);
        programMusicsView.setBackgroundDrawable(NeteaseMusicUtils.createBackgroundDrawable(this, null, new ColorDrawable(0x19ffffff), null, null));
        programMusicsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");
                if (PlayerProgramActivity.this.program != null && !PlaybackDialogs.checkNetworkBlocked(PlayerProgramActivity.this)) {
                    ProgramMusicActivity.start(PlayerProgramActivity.this, 9, program.getId(),
                            getString(R.string.djProgramMusicJustTitle));
                }
            }
        });

        programNameView = (TextView) findViewById(R.id.programName);
        programInfoView = (TextView) findViewById(R.id.programOtherInfo);
        programDescView = (TextView) findViewById(R.id.programDesc);

        programViewContainer = findViewById(R.id.programViewContainer);
        View inner = findViewById(R.id.programViewContainerInner);

        // 为状态栏、音量条和导航栏留出顶部空间
        View container = programViewContainer;
        // The overlay keeps its side and bottom padding, but its top padding becomes status bar
        // plus volume bar height, plus the navigation bar height on KitKat or later. For example,
        // 24 px, 40 px and 48 px give a top padding of 112 px.
        int left = container.getPaddingLeft();
        int right = container.getPaddingRight();
        int bottom = container.getPaddingBottom();
        int top = NeteaseMusicUtils.getStatusBarHeight(this)
                + getResources().getDimensionPixelSize(R.dimen.volumeHeight);

        int navHeight = isKitKatOrLater() ? NeteaseMusicUtils.getNavigationBarHeight(this) : 0;
        container.setPadding(left, top + navHeight, right, bottom);

        // Tapping the inner overlay closes it again through toggleDlnaPopup.
        inner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDlnaPopup();
            }
        });

        // 电台名
        radioNameSecondView = (TextView) findViewById(R.id.radioName2);
        radioNameSecondView.setBackgroundDrawable(NeteaseMusicUtils.createBackgroundDrawable(this, null, new ColorDrawable(0x19ffffff), null, null));
        // The second radio label forwards clicks to the radio container, so both open the same
        // detail page.
        radioNameSecondView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioInfoContainer.performClick();
            }
        });

        radioNameView = (TextView) findViewById(R.id.radioName);
        programMusicsLine = findViewById(R.id.programContainMusicsLine);
        programMusicsView = (TextView) findViewById(R.id.programContainMusics);
        programMusicsView.setBackgroundDrawable(NeteaseMusicUtils.createBackgroundDrawable(this, null, new ColorDrawable(0x19ffffff), null, null));
        programMusicsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");
                if (program != null && !PlaybackDialogs.checkNetworkBlocked(PlayerProgramActivity.this)) {
                    ProgramMusicActivity.start(PlayerProgramActivity.this, 9, program.getId(),
                            getString(R.string.djProgramMusicJustTitle));
                }
            }
        });

        subscribeButton = (TextView) findViewById(R.id.radioSubscribeBtn);
        subscribeButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_subscribe, R.drawable.play_btn_subscribe_prs
        , -1, -1));
        subscribeButton.setPadding(NeteaseMusicUtils.toDp(10), NeteaseMusicUtils.toDp(6), NeteaseMusicUtils.toDp(10), NeteaseMusicUtils.toDp(6));
        subscribeButton.setCompoundDrawablePadding(NeteaseMusicUtils.toDp(4));
        // Requires a program with a radio, passes the network check, and sends users who are not
        // logged in to login. A user cannot subscribe to a radio whose DJ id equals the session
        // user id, and sees a toast instead. Otherwise RadioSubscribeTask gets 2 when the radio is
        // already subscribed and 1 when it is not.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (program != null && program.getRadio() != null) {
                    EventLogger.logEvent(program.getRadio().isSubscribed() ? "" : "");
                    if (!PlaybackDialogs.checkNetworkBlocked(PlayerProgramActivity.this)) {
                        if (NeteaseMusicUtils.shouldLogin()) {
                            LoginActivity.start(PlayerProgramActivity.this);
                        } else {
                            if (program.getRadio().getDJId() == SessionManager.getInstance().getUserId()) {
                                PlaybackDialogs.showToastResId(R.string.canNotSubSelf);
                            } else {
                                RadioSubscribeTask.subscribe(PlayerProgramActivity.this, null, program.getRadio().isSubscribed() ?
                                                2 : 1, program.getRadio(),
                                        null);
                            }

                        }
                    }
                }
            }
        });
        subscribeButton.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0x99ffffff, 0xffffffff, 0x33ffffff));

        downloadButton = (ImageView) findViewById(R.id.downloadBtn);
        // LoginRequiredClickListener calls onValidClick only for valid clicks, and then the
        // download starts.
        downloadButton.setOnClickListener(new LoginRequiredClickListener() {
            @Override
            protected void onValidClick(View v) {
                downloadProgram();
            }
        });

        moreButton = (ImageView) findViewById(R.id.moreBtn);
        moreButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_icn_more, R.drawable.play_icn_more_prs, -1, -1));
        // Does nothing until both the song and the program are known. It then dismisses the reward
        // badge, builds the program menu items and shows them under a title made from the program
        // name.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (musicInfo == null || program == null) {
                    return;
                }
                EventLogger.logWithType(null, "click",
                        new Object[] {
                                "resourceid", String.valueOf(program.getId()),
                                "type", "more",
                                "name", ""
                        });

                PlayerProgramActivity.this.rewardBadge.dismissBadge(program.isReward());
                ArrayList<BottomSheetMenuItem> items = BottomSheetMenuFactory.getProgramMusicMenuItems(PlayerProgramActivity.this,
                        musicInfo, program);
                MusicActionDialog.show(PlayerProgramActivity.this, NeteaseMusicApplication.getInstance().getString(R.string.programTitle,
                        program.getName()), items);
            }
        });

        commentCountView = (TextView) findViewById(R.id.commentCount);
        commentCountView.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0x99ffffff, 0xffffffff, 0x33ffffff));
        commentButton = (ImageView) findViewById(R.id.commentBtn);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments();
            }
        });

        praiseCountView = (TextView) findViewById(R.id.praiseCount);
        praiseCountView.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0x99ffffff, 0xffffffff, 0x33ffffff));
        praiseButton = (ImageView) findViewById(R.id.praiseBtn);
        praiseButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(R.drawable.play_icn_praise, R.drawable.play_icn_praise_prs));
        // After the same program, radio and network checks plus login, a like is sent to
        // PlayService as an intent. The intent carries action_source 5 and the program id under
        // the music_id key.
        praiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (program != null && program.getRadio() != null
                        && !PlaybackDialogs.checkNetworkBlocked(PlayerProgramActivity.this)) {
                    if (NeteaseMusicUtils.shouldLogin()) {
                        LoginActivity.start(PlayerProgramActivity.this);
                    } else {
                        Intent intent = new Intent("com.netease.cloudmusic.LIKE_PROGRAM");
                        intent.setComponent(new ComponentName(PlayerProgramActivity.this, PlayService.class));
                        intent.putExtra("action_source", 5);
                        intent.putExtra("music_id", program.getId());
                        startService(intent);
                    }
                }
            }
        });

        sourceButton = (ImageView) findViewById(R.id.sourceName);
        sourceButton.setImageDrawable(
                NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_icn_src, R.drawable.play_icn_src_prs, -1, R.drawable.play_icn_src_dis));
        // Logs the click and asks the base class to show where the current program and song are
        // playing from.
        sourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");
                if (PlayerProgramActivity.this.program != null) {
                    EventLogger.logWithType(null, "click",
                            new Object[] { "resourceid", String.valueOf(program.getId()),
                            "type", "playlist",
                            "name", "" });
                    PlayerProgramActivity.this.getPlaySourceInfo(PlayerProgramActivity.this.program, musicInfo);
                }
            }
        });

        radioCoverView = (NeteaseMusicSimpleDraweeView) findViewById(R.id.radioCover);
        artistImageContainer = (RelativeLayout) findViewById(R.id.artistImageContainer);

        discFlipper = (PlayerDiscViewFlipper) findViewById(R.id.discSwitcher);
        // A tap on the disc switches the cover shown by the base class's albumCoverSwitcher.
        discFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                albumCoverSwitcher.switchCover();
            }
        });

        // A long press offers to save the program's cover. It is written to the image cache path
        // built from the program name, "_" and the cover document id.
        discFlipper.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                DialogHelper.buildListDialog(PlayerProgramActivity.this, null, new String[] {
                        }, null, null, -1, true, new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (program != null) {
                                    FrescoImageHelper.saveImage(PlayerProgramActivity.this, program.getCoverUrl(), new File(
                                            ImageUrlUtils.getImageCachePath(program.getName() + "_" + program.getCoverDocId(), false)));
                                }
                            }
                        }, true);
                return true;
            }
        });

        discFlipper.setOnPlayerDiscListener(new PlayerDiscViewFlipper.OnPlayerDiscListener() {
            @Override
            public void onSwitchStart(boolean isForward) {
                if (artistImageContainer.getVisibility() != View.GONE) {
                    discSwitching = true;
                    rotateInterpolator.setBackward();
                }
            }

            @Override
            public void onSwitchEnd(boolean forward, boolean isNext, boolean isByTouch) {
                discSwitching = false;
                if (forward) {
                    setTitle(titles[1]);
                    setSubtitleReason(subtitles[1]);
                } else if (!forward && !isNext) {
                    EventLogger.logEvent("");
                        EventLogger.logEvent("");
                        discFlipper.setGestureEnable(false);
                        PlayerProgramActivity.this.sendHandlerMessage(isByTouch ? 4 : 5, 1,
                                0, null);
                        currentDiscView = (RelativeLayout) discFlipper.getCurrentView();
                        discFlipper.getNextView().clearAnimation();
                        rotateInterpolator.reset();
                        rotateInterpolator.setBackward();
                        currentDiscView.startAnimation(rotateAnimation);
                } else if (isNext) {
                    currentDiscView = (RelativeLayout) discFlipper.getCurrentView();
                    discFlipper.getNextView().clearAnimation();
                    rotateInterpolator.reset();
                    rotateInterpolator.setBackward();
                    currentDiscView.startAnimation(rotateAnimation);
                }
            }

            @Override
            public void onCurrentDiscChanged(Boolean flag) {
                int index = 1;
                if (flag == null) {
                    index = 1;
                } else if (flag) {
                    index = 0;
                } else {
                    index = 2;
                }
                setTitle(titles[index]);
                setSubtitleReason(subtitles[index]);
            }

            @Override
            public void onNextDiscChanged(Boolean flag) {
                int index = 1;
                if (flag == null) {
                    index = 1;
                } else if (flag) {
                    index = 0;
                } else {
                    index = 2;
                }
                loadCoverImage((ImageView) ((ViewGroup) discFlipper.getNextView()).getChildAt(1), coverUrls[index], docIds[index]);
            }
        });

        currentDiscView = (RelativeLayout) discFlipper.getCurrentView();

        // The animation is bound to the shared interpolator, so changes made to rotateInterpolator
        // elsewhere affect the running spin. Fill-after keeps the disc at its last angle when the
        // animation is cleared.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(25000);
        rotateAnimation.setInterpolator(rotateInterpolator);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);

        // The disc area and the volume bar are both pushed down by the same player top offset.
        artistImageContainer.setPadding(artistImageContainer.getPaddingLeft(), getPlayerTopOffset(), artistImageContainer.getPaddingRight(), artistImageContainer.getPaddingBottom());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) volumeContainer.getLayoutParams();
        lp.topMargin = getPlayerTopOffset();

    }

    @Override
    public int getPlayerType() {
        return 1;
    }

    /**
     * Despite its name, this opens the share dialog for the current program and logs it; without a
     * program it does nothing.
     */
    @Override
    protected void onPlayClicked() {
        // go to share
        if (program != null) {
            EventLogger.logEvent("");
            EventLogger.logWithType(null, "click",
                    new Object[] {
                        "resourceid", String.valueOf(program.getId()),
                        "type", "share",
                        "name", ""
                    });
            new ShareDialog(this, program, 1, null).show();
        }
    }

    /**
     * Swaps the disc area and action row with the program overlay, fading each over 200 ms. When
     * the overlay is being closed, both flipper children lose their animations and rotation
     * restarts on the current disc. Logging runs after the toggle, so a now-visible overlay is
     * logged as a background click.
     */
    @Override
    protected void toggleDlnaPopup() {
        Animation animation = null;
        if (artistImageContainer.getVisibility() == View.VISIBLE) {
            animation = new AlphaAnimation(1.0f, 0.0f);
        } else {
            animation = new AlphaAnimation(0.0f, 1.0f);
        }
        animation.setDuration(200);
        artistImageContainer.setVisibility(artistImageContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        artistImageContainer.startAnimation(animation);
        musicOpContainer.setVisibility(musicOpContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        View container = programViewContainer;
        if (container.getVisibility() == View.VISIBLE) {
            animation = new AlphaAnimation(1.0f, 0.0f);

            discFlipper.getChildAt(0).clearAnimation();
            discFlipper.getChildAt(1).clearAnimation();
            rotateInterpolator.setBackward();
            currentDiscView = (RelativeLayout) discFlipper.getCurrentView();
            currentDiscView.startAnimation(rotateAnimation);
        } else {
            animation = new AlphaAnimation(0.0f, 1.0f);
        }
        animation.setDuration(200);
        animateOverlay(container, animation);
        if (container.getVisibility() == View.GONE) {
            EventLogger.logEvent("");
        } else {
            if (program != null) {
                EventLogger.logWithType(null, "click",
                        new Object[] {
                            "resourceid", String.valueOf(program.getId()),
                            "type", "background",
                            "name", ""
                        });
            }
        }
    }

    /**
     * Flips the overlay's visibility and makes the volume bar match it, then starts the same
     * animation object on both views.
     */
    private void animateOverlay(View container, Animation animation) {
        container.setVisibility(container.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        volumeContainer.setVisibility(container.getVisibility());
        container.startAnimation(animation);
        volumeContainer.startAnimation(animation);
    }

    /**
     * The subscribed icon is always tinted with the theme colour. The unsubscribed icon gets the
     * night tint only in night mode.
     */
    private void updateSubscribeState(boolean isSubscribe, int subscribeCount) {
        subscribeCountView.setText(getResources().getString(R.string.subscribedCount, NeteaseMusicUtils.formatCount(subscribeCount)));
        if (isSubscribe) {
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rdi_icn_subscribe_ok, 0, 0, 0);
            subscribeButton.setText(R.string.subedRadioDetail);
            ThemeUtils.tintDrawable(subscribeButton.getCompoundDrawables()[0], getThemeManager().getThemeColor());
        } else {
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rdi_icn_subscribe, 0, 0, 0);
            subscribeButton.setText(R.string.subscribe);
            if (getThemeManager().isNightMode()) {
                ThemeUtils.tintDrawable(subscribeButton.getCompoundDrawables()[0], -5394765);
            }
        }
    }

    /**
     * Counts above 999 show "999+". The right margin shrinks as the number gets wider: under 10
     * uses 20 dp, up to 99 uses 16, up to 999 uses 11, and larger uses 6. Screens with density 1.5
     * or less add 2 dp; for example, 42 comments give 16 dp, or 18 dp on such a screen. A count of
     * 0 hides the number and switches to the icon without a number.
     */
    private void updateCommentCount(int commentNum) {
        commentCountView.setText(commentNum > 999 ? "999+" : String.valueOf(commentNum));
        RelativeLayout.LayoutParams commentNumLayout = (RelativeLayout.LayoutParams) commentCountView.getLayoutParams();
        int num = commentNum < 10 ? 20 : (commentNum <= 99 ? 16 : (commentNum <= 999 ? 11 : 6));
        commentNumLayout.rightMargin = NeteaseMusicUtils.toDp(num);
        if (getResources().getDisplayMetrics().density <= 1.5f) {
            commentNumLayout.rightMargin += NeteaseMusicUtils.toDp(2);
        }
        commentCountView.setVisibility(commentNum == 0 ? View.GONE : View.VISIBLE);
        // 有无评论图标更换
        if (commentNum == 0) {
            commentButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(R.drawable.play_icn_cmt, R.drawable.play_icn_cmt_prs));
        } else {
            commentButton.setImageDrawable(
                    NeteaseMusicUtils.createStateDrawable(R.drawable.play_icn_cmt_number, R.drawable.play_icn_cmt_number_prs));
        }
        if (getThemeManager().isNightMode()) {
            ThemeUtils.tintDrawable(commentButton.getDrawable(), -5394765);
        }
    }

    /**
     * Reads the creation time from program, so callers must have a program loaded.
     */
    private void updateListenCount(int listenCount) {
        programInfoView.setText(getString(R.string.programCreateTimeFormat, DateUtils.formatYearMonthDayDash(program.getCreateTime())) + " "
                + getString(R.string.playCount, NeteaseMusicUtils.formatCount(listenCount)));
    }

    /**
     * Follows the same layout scheme as comments with margins of 22, 18, 13 and 8 dp, and writes
     * the count back to the program. A count of 0 shows the plain icon. A non-zero count shows the
     * praised icon when the program is liked, and the unpraised numbered icon otherwise.
     */
    private void updatePraiseCount(int praiseCount) {
        praiseCountView.setText(praiseCount > 999 ? "999+" : String.valueOf(praiseCount));
        RelativeLayout.LayoutParams praiseCountLayout = (RelativeLayout.LayoutParams) praiseCountView.getLayoutParams();
        int num = praiseCount < 10 ? 22 : (praiseCount <= 99 ? 18 : (praiseCount <= 999 ? 13 : 8));
        praiseCountLayout.rightMargin = NeteaseMusicUtils.toDp(num);
        if (getResources().getDisplayMetrics().density <= 1.5f) {
            praiseCountLayout.rightMargin += NeteaseMusicUtils.toDp(2);
        }
        praiseCountView.setVisibility(praiseCount == 0 ? View.GONE : View.VISIBLE);
        program.setLikedCount(praiseCount);
        // 有无赞图标更换
        if (praiseCount == 0) {
            praiseButton.setImageDrawable(
                NeteaseMusicUtils.createStateDrawable(R.drawable.play_icn_praise, R.drawable.play_icn_praise_prs));
        } else if (program != null && program.isLiked()) {
            praiseButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(R.drawable.play_icn_praised_number,
                    R.drawable.play_icn_praised_number_prs));
        } else {
            praiseButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(R.drawable.play_icn_praise_number,
                    R.drawable.play_icn_praise_number_prs));
        }
        if (getThemeManager().isNightMode()) {
            ThemeUtils.tintDrawable(praiseButton.getDrawable(), -5394765);
        }
    }

    /**
     * Offers subscription only when there is a radio whose DJ id differs from the user id from the
     * session's getPlayerProgram(), the radio is not yet subscribed, and the
     * needDisplaySubscribeRadioToast preference is still true, which is its default. Choosing
     * subscribe now or never remind stores false, so the prompt stops appearing. Subscribe now
     * also clicks subscribeButton, so its login and own-radio checks still apply.
     */
    private void promptSubscribeRadio() {
        if (program != null && program.getRadio() != null
                && program.getRadio().getDJId() != SessionManager.getInstance().getPlayerProgram().getUserId()
                && !program.getRadio().isSubscribed()
                && AppPreferences.getPreferences().getBoolean("needDisplaySubscribeRadioToast", true)) {

            DialogHelper.showEndActionDialog(this, R.string.prompt, getString(R.string.subscribeRadioToast, program.getRadio().getName()),
                    R.string.subscribeNow, R.string.subscribeLater, R.string.neverRemind, new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // 立即订阅
                            EventLogger.logEvent("");
                            DeviceUtils.commitPreferences(
                                    AppPreferences.getPreferences().edit().putBoolean("needDisplaySubscribeRadioToast", false));
                            subscribeButton.performClick();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // 稍后订阅
                            EventLogger.logEvent("");
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            // 不再提示
                            EventLogger.logEvent("");
                            DeviceUtils.commitPreferences(
                                    AppPreferences.getPreferences().edit().putBoolean("needDisplaySubscribeRadioToast", false));
                        }
                    }, true);
        }
    }

    /**
     * Any pending message 15 is removed before a new one with the album and artist URLs is sent.
     * This leaves one cover load queued, delayed 100 ms during a disc switch. If the radio has no
     * picture URL, the radio cover falls back to an API address built from the radio id.
     */
    @Override
    protected void updateCover(String albumUrl, String artistUrl) {

        super.updateCover(albumUrl, artistUrl);
        handler.removeMessages(15);
        Message msg = handler.obtainMessage(15, new String[] {albumUrl, artistUrl});
        handler.sendMessageDelayed(msg, discSwitching ? 100 : 0);

        // 电台封面
        if (program != null && program.getRadio() != null) {
            String astPicUrl = program.getRadio().getPicUrl();
            if (StringUtils.isBlank(astPicUrl)) {
                astPicUrl = ApiRequest.API_BASE + "djradio/pic?id=" + program.getRadio().getRadioId();
            }
            FrescoImageHelper.setImage(radioCoverView, astPicUrl);
        }
    }

    /**
     * Null URLs become empty strings, and their concatenation is the view's tag; for example,
     * album "a.jpg" with a null artist gives "a.jpg". A matching tag skips the load. The tag is
     * written only once a bitmap is ready and reset to empty on failure, so a failed image is
     * retried next time.
     */
    @Override
    protected void loadCoverImage(final ImageView iv, String albumUrl, String artistUrl) {
        if (albumUrl == null) {
            albumUrl = "";
        }
        if (artistUrl == null) {
            artistUrl = "";
        }

        final String tag = albumUrl + artistUrl;
        if (tag.equals(iv.getTag())) {
            return;
        }
        FrescoImageHelper
                .setLowResImage((DraweeView) iv, artistUrl, PlayService.getLowResUrl(albumUrl), new FrescoImageHelper.LifecycleImageListener(this) {
                    @Override
                    public void onBitmapReady(Bitmap source, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                        iv.setTag(tag);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        iv.setTag("");
                    }
                });
    }

    /**
     * While a switch is running, the message is reposted with the same what and obj every 100 ms
     * until it ends. After that, obj is read as the album and artist URL pair and loaded into the
     * current disc's cover view.
     */
    @Override
    protected void handleCustomMessage(Message msg) {
        if (discSwitching) {
            handler.sendMessageDelayed(handler.obtainMessage(msg.what, msg.obj), 100);
        } else {
            loadCoverImage((ImageView) ((ViewGroup) discFlipper.getCurrentView()).getChildAt(1), ((String[]) msg.obj)[0], ((String[]) msg.obj)[1]);
        }
    }

    /**
     * Custom messages are handled at once, with the same switch-aware delay.
     */
    @Override
    protected void dispatchCustomMessage(Message msg) {
        handleCustomMessage(msg);
    }

    /**
     * After the base class adds the song, rotation starts if playback is active and otherwise
     * setBackward is called. The song's album cover and local cover are then loaded into the
     * current disc.
     */
    @Override
    protected void addMusicToPlayerQuietly(MusicInfo musicInfo) {
        super.addMusicToPlayerQuietly(musicInfo);
        if (PlayService.isPlaybackActive()) {
            startRotation(rotateInterpolator);
        } else {
            rotateInterpolator.setBackward();
        }
        if (musicInfo != null) {
            loadCoverImage((ImageView) ((ViewGroup) discFlipper.getCurrentView()).getChildAt(1), musicInfo.getAlbumCoverUrl(),
                    musicInfo.getLocalAlbumCoverUrl());
        }
    }

    /**
     * Dispatches on the message code; codes not listed here are ignored.
     */
    @Override
    protected void handleBaseMessage(Message msg) {
        if (msg.what == 29) {
            if (msg.obj instanceof ResourceInfo) {
                ResourceInfo data = (ResourceInfo) msg.obj;
                // Code 29 carries the praise result. The program's liked state and count are
                // updated before the view, so updatePraiseCount picks the right icon, and a like
                // may lead to the subscribe prompt.
                program.setLikedCount(data.getPraiseCount());
                program.setLiked(data.isPraised());
                updatePraiseCount(data.getPraiseCount());
                if (program.isLiked()) {
                    promptSubscribeRadio();
                }
            }
        }  else if (msg.what == 16) {
            // Code 16 status is dropped unless it belongs to the program now shown, so a late
            // reply for a previous program cannot overwrite the views.
            ResourceInfo resourceInfo = (ResourceInfo) msg.obj;
            if (program != null && resourceInfo.getResourceId() == program.getId()) {
                updateCommentCount(resourceInfo.getCommentCount());
                updatePraiseCount(resourceInfo.getPraiseCount());
                updateSubscribeState(resourceInfo.isSubscribed(), resourceInfo.getSubscribedCount());
                updateListenCount(resourceInfo.getListenCount());
            }
        } else if (msg.what == 30) {
            // Code 30 subscription changes are copied onto the program's radio only when the radio
            // ids match, which keeps later prompts and button clicks in step with the view.
            Radio radio = (Radio) msg.obj;
            if (getPlayerType() == 1 && program != null && program.getRadio() != null
                    && program.getRadio().getRadioId() == radio.getRadioId()) {
                program.getRadio().setSubCount(radio.getSubCount());
                program.getRadio().setSubscribed(radio.isSubscribed());
                updateSubscribeState(radio.isSubscribed(), radio.getSubCount());
            }
        } else if (msg.what == 10) {
            // Code 10 carries, in this order, cover URLs, titles, subtitles, descriptions, flags,
            // numeric ids and document ids. It also re-enables the gestures that a backward switch
            // disabled.
            Object[][] objs = (Object[][]) msg.obj;
            coverUrls = (String[]) objs[0];
            titles = (String[]) objs[1];
            subtitles = (String[]) objs[2];
            descriptions = (String[]) objs[3];
            flags = (Boolean[]) objs[4];
            numericIds = (Long[]) objs[5];
            docIds = (String[]) objs[6];
            discFlipper.setGestureEnable(true);
        } else if (msg.what == 34) {
            // Code 34 only applies when arg1 is 2 and the id in obj is the current program's; arg2
            // equal to 1 selects the downloaded icon.
            if (program != null && msg.arg1 == 2 && program.getId() == (Long) msg.obj) {
                setDownloadIcon(downloadButton, msg.arg2 == 1);
            }
        } else if (msg.what == 310) {
            finish();
        } else if (msg.what == 130) {
            // Code 130 shows the play network prompt only when the wifi-only check does not block.
            if (!PlaybackDialogs.checkWifiOnly(this)) {
                PlaybackDialogs.showPlayNetworkPrompt(this, null);
            }
        }
    }

    /**
     * The argument is ignored: the subtitle comes from the program's reason and stays unchanged
     * when that reason is blank.
     */
    @Override
    protected void setSubtitleReason(String reason) {
        if (program != null && StringUtils.isNotBlank(program.getReason())) {
            getSupportActionBar().setSubtitle(program.getReason());
        }
    }

    /**
     * Start the program player, bringing an existing instance to the front.
     * 
     * @param context the calling activity
     */
    public static void launch(Context context) {
        // REORDER_TO_FRONT brings an existing player instance forward instead of stacking a new
        // one. The context is cast to Activity for the slide transition, so it must be an
        // Activity.
        Intent intent = new Intent();
        intent.setClassName(context, PlayerProgramActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.player_slide_in_right, R.anim.player_slide_out_left);
    }

    /**
     * The back exit is logged after the base handling; onClose logs the same event.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        trackBackExit();
    }

    private void trackBackExit() {
        EventLogger.logEvent("");
    }


    @Override
    public void onClose() {
        super.onClose();
        trackBackExit();
    }

}
