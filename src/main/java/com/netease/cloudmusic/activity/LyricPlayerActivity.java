/*
 * Runs the lyric-and-player screen. It wires the lyric view, its offset-adjust sidebar and a
 * pop-up options menu, and routes like, download, share, comment and report actions for the song
 * held in musicInfo. Most actions first need musicInfo to be non-null and getRealMusicId to give a
 * positive id. They then start an activity, open a dialog, or run a background task
 * (AddToPlaylistTask, ReportBugTask, MiGuInfoTask) whose post-execute step answers with a toast or
 * a state refresh. Player messages arrive through handleBaseMessage and handleMessageFlag, which
 * swap in new song data and reset dialogs and hints. initViews binds the views that the click and
 * panel methods later read without null checks, so it has to run before them.
 */
package com.netease.cloudmusic.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.callback.LoginRequiredClickListener;
import com.netease.cloudmusic.callback.NetworkPromptCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.task.AddToPlaylistTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.LyricView;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.ShareExciteView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ShareExciteHelper;
import com.netease.cloudmusic.utils.StringUtils;
import com.shimmer.ShimmerTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract: several hooks here have empty bodies, such as refreshStarState(boolean),
 * setPlayingState and toggleDlnaPopup, so a subclass can override them. A subclass can also
 * override getPanelType, which changes the player type that every logging, comment, like and
 * download branch tests.
 */
public abstract class LyricPlayerActivity extends PlayerActivityBase {
    /**
     * Key under which handleMiGuInfo looks up the app link in the map returned by the server.
     * These keys are public and not final, so reassigning one changes that lookup.
     */
    public static String APP_URL_KEY = "appUrl";
    public static String WEB_URL_KEY = "webUrl";
    public static String CLIENT_TYPE_KEY = "clientType";
    public static String ID_KEY = "id";
    private static long lastShareHintId = 0;
    /**
     * One of seven three-slot arrays that message 10 in handleBaseMessage replaces as a set. Each
     * starts with empty or zero entries, so a read before that message finds a value rather than
     * null.
     */
    protected String[] titleTexts = {"", "", ""};
    /**
     * The same array as titleTexts: its row holds the cover urls that the players read.
     */
    protected String[] coverUrls = titleTexts;
    protected String[] subtitleTexts = {"", "", ""};
    protected String[] tagTexts = {"", "", ""};
    protected String[] extraTexts = {"", "", ""};
    /**
     * Boxed element types match the casts in handleBaseMessage. Each array in the message must
     * really be a String[], Boolean[] or Long[] at runtime, or the cast throws ClassCastException.
     */
    protected Boolean[] flags = {false, false, false};
    protected Long[] ids = {0L, 0L, 0L};
    protected String[] urls = {"", "", ""};
    /**
     * Carries the delayed refreshShareHint runs from the like flow and is passed to
     * ShareExciteHelper. hideShareHint drops everything pending on it with
     * removeCallbacksAndMessages(null).
     */
    protected Handler handler5 = new Handler();
    private ShimmerTextView lrcShareHint;
    /**
     * True while scrollProgressTo animates the seek bar. setPlayProgress skips playback updates
     * during that time, so the two don't set the bar against each other.
     */
    private boolean scrolling;
    private TextView playCurLyricTime;
    /**
     * The last dialog opened by showQualityDialog. handleMessageFlag dismisses it when a new song
     * message arrives.
     */
    private MaterialDialog qualityDialog;
    protected TextView musicOptionLyricAdjustButton, musicOptionLyricBugReportButton, musicOptionSongBugReportButton, musicOptionLyricQfyButton;
    /**
     * Only one report is kept in flight. submitReport cancels the previous task before starting
     * another, and onDestroy cancels whatever is left.
     */
    private ReportBugTask reportTask;
    /**
     * requestMiGuInfo cancels any earlier request before it replaces this reference.
     */
    private MiGuInfoTask miguInfoTask;
    protected ImageView lyricAdjustSaveButton, likeButton, musicOptionButton;
    protected LinearLayout lyricAdjustContainer, musicOptionContainer;
    protected RelativeLayout lrcViewContainer, artistImageContainer;
    protected TextView lyricAdjustDecreaseButton, lyricAdjustRecoveryButton, lyricAdjustIncreaseButton;
    protected LyricView lyricView;
    protected ShareExciteView shareExcitementSymbol;
    protected TextView shareExcitementText;
    protected View playCurLyricContainer;
    private View musicOptionLine1, musicOptionLine2, musicOptionLine3;
    private TextView miguMusicPlayerHint;

    /**
     * The toolbar is tinted only when the theme helper asks for it, and only after the base class
     * has installed the toolbar.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if (getThemeHelper().needsTint()) {
            tintToolbar();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The base result, which decides whether the menu shows, passes through unchanged. Items
        // are themed only after super has prepared them.
        boolean showMenu = super.onPrepareOptionsMenu(menu);
        if (getThemeHelper().needsTint()) {
            themeMenuItems(menu, toolbar);
        }
        return showMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        // nextButton is tinted right after super returns. This relies on the base setContentView
        // having bound it, since there is no null check.
        super.setContentView(layoutResID);
        if (getThemeHelper().needsTint()) {
            ThemeUtils.tintDrawable(nextButton.getDrawable(), 0xffadaeb3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lyricView is read without a null check, so it must already be bound by initViews. The
        // screen is kept on only while the lyrics are visible.
        if (lyricView.getVisibility() == View.VISIBLE) {
            lyricView.keepScreenOn();
        }
        // The like state is refreshed only for songs with a positive real id. Unmatched local
        // files and a null song are skipped.
        if (getRealMusicId(musicInfo) > 0) {
            refreshStarState(musicInfo);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Lyric display is stopped only when the view is visible, which pairs with the
        // keepScreenOn call in onResume.
        if (lyricView.getVisibility() == View.VISIBLE) {
            lyricView.stopDisplay();
        }
    }

    /**
     * Binds the lyric panel, the offset sidebar and the options menu, then installs their
     * listeners and state drawables. It runs near the end of initViews. The listeners that use
     * lyricView read it only when clicked, so lyricView being bound partway through this method
     * causes no problem.
     */
    private void initLyricViews() {
        playCurLyricContainer = findViewById(R.id.playCurLyricContainer);
        playCurLyricTime = (TextView) findViewById(R.id.playCurLyricTime);
        ((ImageView) findViewById(R.id.playCurLyric)).setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.fm_lrc_time_btn_play, R.drawable.fm_lrc_time_btn_play_prs, -1, -1));
        playCurLyricTime.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0xb3ffffff, 0xffffffff, null));
        playCurLyricContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Seeks playback to the sentence the user has scrolled to in the lyric view.
                lyricView.seekToSelectedSentence();
            }
        });
        lrcViewContainer = (RelativeLayout) findViewById(R.id.lrcViewContainer);
        // Top padding places the lyrics below the player's top offset plus the volume bar height.
        // For example, an offset of 72 px and a volumeHeight of 40 px give 112 px. The left, right
        // and bottom paddings are kept.
        lrcViewContainer.setPadding(lrcViewContainer.getPaddingLeft(), getPlayerTopOffset() + getResources().getDimensionPixelSize(R.dimen.volumeHeight), lrcViewContainer.getPaddingRight(), lrcViewContainer.getPaddingBottom());
        lyricAdjustContainer = (LinearLayout) findViewById(R.id.lyricAdjustContainer);
        musicOptionContainer = (LinearLayout) findViewById(R.id.musicOptionContainer);
        lyricAdjustSaveButton = (ImageView) findViewById(R.id.lyricAdjustSaveBtn);
        lyricAdjustDecreaseButton = (TextView) findViewById(R.id.lyricAdjustDecreaseBtn);
        lyricAdjustRecoveryButton = (TextView) findViewById(R.id.lyricAdjustRecoveryBtn);
        lyricAdjustIncreaseButton = (TextView) findViewById(R.id.lyricAdjustIncreaseBtn);
        musicOptionLyricAdjustButton = (TextView) findViewById(R.id.musicOptionLyricAdjustBtn);
        musicOptionLyricBugReportButton = (TextView) findViewById(R.id.musicOptionLyricBugreportBtn);
        musicOptionSongBugReportButton = (TextView) findViewById(R.id.musicOptionSongBugreportBtn);
        musicOptionLyricQfyButton = (TextView) findViewById(R.id.musicOptionLyricQfyBtn);
        musicOptionLine1 = findViewById(R.id.musicOptionLine1);
        musicOptionLine2 = findViewById(R.id.musicOptionLine2);
        musicOptionLine3 = findViewById(R.id.musicOptionLine3);
        musicOptionButton = (ImageView) findViewById(R.id.musicOptionBtn);
        // The options button logs its event and then opens or closes the options menu.
        musicOptionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g123");
                toggleMusicOptions();
            }
        });
        lyricAdjustDecreaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each sidebar button passes one UserOffsetAction to lyricView. Nothing is saved
                // until the close button's listener calls saveOffsetChange.
                lyricView.adjustUserOffset(LyricView.UserOffsetAction.DECREASE_USER_OFFSET_TIME);
            }
        });
        lyricAdjustRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g1272");
                lyricView.adjustUserOffset(LyricView.UserOffsetAction.RECOVERY_USER_OFFSET_TIME);
            }
        });
        lyricAdjustIncreaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lyricView.adjustUserOffset(LyricView.UserOffsetAction.INCREASE_USER_OFFSET_TIME);
            }
        });
        lyricAdjustSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the sidebar first slides it out, then brings back the options button
                // that the adjust entry hid, and finally saves the offset change.
                LogWriter.logEvent("g1271");
                toggleLyricAdjust();
                setMusicOptionButtonVisible(true);
                lyricView.saveOffsetChange();
            }
        });
        lrcShareHint = (ShimmerTextView) findViewById(R.id.lrcShareHint);
        lyricView = (LyricView) findViewById(R.id.lrc);
        // A tap falls into one of three cases. While the offset sidebar is open the tap is
        // ignored. While the options menu is open, the tap closes the menu. Otherwise
        // toggleDlnaPopup runs if the view is visible, and the event is logged.
        lyricView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lyricAdjustContainer != null && lyricAdjustContainer.getVisibility() == View.VISIBLE)
                    return;
                else if (musicOptionContainer != null && musicOptionContainer.getVisibility() == View.VISIBLE)
                    toggleMusicOptions();
                else {
                    if (v.getVisibility() == View.VISIBLE)
                        toggleDlnaPopup();
                    LogWriter.logEvent("g125");
                }
            }
        });
        // Each option entry gets a left icon whose fourth drawable argument is the _dis variant.
        // This matches the fourth colour, 0xff666666, given to its text, so the icon and the text
        // change together.
        musicOptionLyricAdjustButton.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_icn_adjust, -1, -1, R.drawable.lrc_icn_adjust_dis), null, null, null);
        musicOptionLyricAdjustButton.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0xffffffff, 0xffffffff, 0xff666666));
        musicOptionLyricBugReportButton.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_icn_report_music, -1, -1, R.drawable.lrc_icn_report_music_dis), null, null, null);
        musicOptionLyricBugReportButton.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0xffffffff, 0xffffffff, 0xff666666));
        musicOptionSongBugReportButton.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_icn_report_lrc, -1, -1, R.drawable.lrc_icn_report_lrc_dis), null, null, null);
        musicOptionSongBugReportButton.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0xffffffff, 0xffffffff, 0xff666666));
        musicOptionLyricQfyButton.setTextColor(NeteaseMusicUtils.createColorStateList(this, 0xffffffff, 0xffffffff, 0xff666666));
        musicOptionLyricQfyButton.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_icn_ask, -1, -1, R.drawable.lrc_icn_ask_dis), null, null, null);
        // All four option entries share the same background: only the second slot has a drawable,
        // the lrcAdjustListPrs colour, and every other slot is null.
        musicOptionLyricAdjustButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawableFromDrawables(NeteaseMusicApplication.getInstance(), null, new ColorDrawable(getResources().getColor(R.color.lrcAdjustListPrs)), null, null));
        musicOptionLyricBugReportButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawableFromDrawables(NeteaseMusicApplication.getInstance(), null, new ColorDrawable(getResources().getColor(R.color.lrcAdjustListPrs)), null, null));
        musicOptionSongBugReportButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawableFromDrawables(NeteaseMusicApplication.getInstance(), null, new ColorDrawable(getResources().getColor(R.color.lrcAdjustListPrs)), null, null));
        musicOptionLyricQfyButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawableFromDrawables(NeteaseMusicApplication.getInstance(), null, new ColorDrawable(getResources().getColor(R.color.lrcAdjustListPrs)), null, null));
        lyricAdjustDecreaseButton.setTextColor(NeteaseMusicUtils.createColorStateList(NeteaseMusicApplication.getInstance(), 0x5cffffff, 0xffffffff, null));
        lyricAdjustDecreaseButton.setCompoundDrawablesWithIntrinsicBounds(null, NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_btn_slower, R.drawable.lrc_btn_slower_prs, -1, -1), null, null);
        lyricAdjustRecoveryButton.setTextColor(NeteaseMusicUtils.createColorStateList(NeteaseMusicApplication.getInstance(), 0x5cffffff, 0xffffffff, null));
        lyricAdjustRecoveryButton.setCompoundDrawablesWithIntrinsicBounds(null, NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_btn_restore, R.drawable.lrc_btn_restore_prs, -1, -1), null, null);
        lyricAdjustIncreaseButton.setTextColor(NeteaseMusicUtils.createColorStateList(NeteaseMusicApplication.getInstance(), 0x5cffffff, 0xffffffff, null));
        lyricAdjustIncreaseButton.setCompoundDrawablesWithIntrinsicBounds(null, NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_btn_faster, R.drawable.lrc_btn_faster_prs, -1, -1), null, null);
        lyricAdjustSaveButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_btn_close, R.drawable.lrc_btn_close_prs, -1, -1));
        lyricAdjustDecreaseButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(NeteaseMusicApplication.getInstance(), R.drawable.lrc_sidebar_top, R.drawable.lrc_sidebar_top_prs, -1, -1));
        lyricAdjustRecoveryButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(NeteaseMusicApplication.getInstance(), R.drawable.lrc_sidebar_mid, R.drawable.lrc_sidebar_mid_prs, -1, -1));
        lyricAdjustIncreaseButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(NeteaseMusicApplication.getInstance(), R.drawable.lrc_sidebar_mid, R.drawable.lrc_sidebar_mid_prs, -1, -1));
        // The decrease and increase buttons get 18 dp of top padding and the recovery button 16
        // dp. All three get 16 dp at the bottom and 1 dp on the left.
        lyricAdjustDecreaseButton.setPadding(NeteaseMusicUtils.dpToPx(1.0f), NeteaseMusicUtils.dpToPx(18.0f), 0, NeteaseMusicUtils.dpToPx(16.0f));
        lyricAdjustRecoveryButton.setPadding(NeteaseMusicUtils.dpToPx(1.0f), NeteaseMusicUtils.dpToPx(16.0f), 0, NeteaseMusicUtils.dpToPx(16.0f));
        lyricAdjustIncreaseButton.setPadding(NeteaseMusicUtils.dpToPx(1.0f), NeteaseMusicUtils.dpToPx(18.0f), 0, NeteaseMusicUtils.dpToPx(16.0f));
        lyricAdjustSaveButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(NeteaseMusicApplication.getInstance(), R.drawable.lrc_sidebar_btm, R.drawable.lrc_sidebar_btm_prs, -1, -1));
        musicOptionButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.lrc_btn_more, R.drawable.lrc_btn_more_prs, -1, -1));
    }

    private void requestMiGuInfo(){
        // Does nothing unless the current song is a MiGu song. handleMiGuInfo compares the reply
        // with musicInfo's id, so a reply that arrives after the song changed is dropped.
        if (musicInfo != null && musicInfo.isMiGuMusic()) {
            if (miguInfoTask != null) {
                miguInfoTask.cancel(true);
            }
            miguInfoTask = new MiGuInfoTask(this, musicInfo.getId());
            miguInfoTask.doExecute(new Void[0]);
        }
    }

    /**
     * The song's id for likes, comments, shares and reports, or 0 when it has none.
     */
    protected long getRealMusicId(MusicInfo musicInfo) {
        return getMatchedMusicIdOrZero(musicInfo);
    }

    /**
     * Used by isControlsEnabled and isMusicOperable. It is false for a null song and for any song
     * whose real id is 0 or below.
     */
    public boolean hasResourceId() {
        return musicInfo != null && getRealMusicId(musicInfo) > 0L;
    }

    public boolean isUnmatchedLocalMusic() {
        // True only for a LocalMusicInfo whose match id is 0 or below. Any other kind of music
        // gives false.
        return musicInfo instanceof LocalMusicInfo && ((LocalMusicInfo) musicInfo).getMatchId() <= 0L;
    }

    protected void openComments() {
        // Returns when checkNetworkOrLogin returns true. Only player types 2 and 6 open comments;
        // other types end here with no feedback.
        if (PlaybackDialogs.checkNetworkOrLogin(this))
            return;
        if (musicInfo == null) return;
        if (musicInfo.isPrivateCloudNotMatchMusic()) {
            PlaybackDialogs.showToastResId(R.string.cantCommentToPrivateCloudNotMatchMusic);
            return;
        }
        if (getPlayerType() == 2 || getPlayerType() == 6) {
            LogWriter.logEvent(getPlayerType() == 2 ? "g134" : "g426");
            if (getRealMusicId(musicInfo) <= 0L) {
                PlaybackDialogs.showToastResId(R.string.musicCantFind);
                return;
            }
            // 4 is the same resource type that getResourceType returns and that ShareDialog
            // receives.
            ResourceCommentActivity.start(this, "", -1L, getRealMusicId(musicInfo), 4);
        }
    }

    protected void downloadMusic() {
        if (musicInfo == null)
            return;
        // A negative id shows the localMusicNoNeedDownload toast. An id of 0 passes this check but
        // is still stopped by the real-id check below.
        if (musicInfo.getId() < 0) {
            PlaybackDialogs.showToastRes(this, R.string.localMusicNoNeedDownload);
            return;
        }
        if (getRealMusicId(musicInfo) <= 0L) {
            PlaybackDialogs.showToastResId(R.string.musicCantFind);
            return;
        }
        LogWriter.logEvent(getPlayerType() == 2 ? "g112" : "g423");
        // DownloadHelper is handed a callback that runs addToPlaylistOrDownload when it decides to
        // go ahead.
        DownloadHelper.downloadMusic(this, musicInfo, new DownloadHelper.DownloadAction() {

            @Override
            public void run() {
                addToPlaylistOrDownload();
            }
        });
    }

    /**
     * Has three paths. A null song shows a failure toast. Player type 6 downloads at once if the
     * song is already starred; otherwise it stars the song with AddToPlaylistTask and downloads
     * only on success. Any other type sends anonymous users whose song can't be subscribed to the
     * login screen, and everyone else to AddToPlayListActivity in download mode.
     */
    protected void addToPlaylistOrDownload() {
        if (musicInfo == null)
            PlaybackDialogs.showToastRes(this, R.string.downloadFailPrompt);
        else if (getPlayerType() == 6) {
            if (musicInfo.isStarred()) {
                DownloadService.startDownload(this, musicInfo);
                PlaybackDialogs.showToastResId(R.string.alreadyAddToDownloadQueue);
            } else if (!PlaybackDialogs.tryPlayMusic(musicInfo, this, 3))
                new AddToPlaylistTask(this, true, new AddToPlaylistTask.OperationCallback() {

                    @Override
                    public void onResult(boolean isSuccess, int code, int point) {
                        if (isSuccess) {
                            DownloadService.startDownload(LyricPlayerActivity.this, musicInfo);
                            PlaybackDialogs.showToastResId(R.string.alreadyAddToDownloadQueue);
                        }
                    }
                }).doExecute(new MusicInfo[]{musicInfo});
        } else {
            if (NeteaseMusicUtils.isAnonymousUser() && !musicInfo.canAnonimousSubscribe()) {
                PlaybackDialogs.showToastResId(R.string.anonimousSubscribePrivateCloudMusic);
                LoginActivity.launch(this);
            } else {
                AddToPlayListActivity.startDownloadById(this, musicInfo.getId(), musicInfo.getCloudSongUserId(), getIntent(), musicInfo.isShowMiGuIcon(), musicInfo.getTargetBitrate());
            }
        }

    }

    /**
     * The share in the menu
     */
    @Override
    protected void onPlayClicked() {
        shareMusic();
    }

    protected void shareMusic() {
        if (musicInfo == null)
            return;

        // A song without a real id only gets a toast. Every other song is logged before the
        // local-match check below, so a local song with no match is logged and then returns
        // without any message.
        if (getRealMusicId(musicInfo) <= 0L) {
            PlaybackDialogs.showToastResId(R.string.musicCantFind);
        } else {
            if (getPlayerType() == 2) {
                LogWriter.logWithType(null, "click", new Object[]{ "resourceid", "" + musicInfo.getId(), "type", "share", "name", "song" });
                LogWriter.logEvent("g114");
            } else
                LogWriter.logEvent("g422");
            MusicInfo m = musicInfo;
            // A local song with a negative id is shared as a clone that carries its match id. The
            // musicInfo field keeps its own negative id.
            if (musicInfo instanceof LocalMusicInfo && musicInfo.getId() < 0) {
                if (((LocalMusicInfo) musicInfo).getMatchId() <= 0)
                    return;
                m = musicInfo.clone();
                m.setId(((LocalMusicInfo) musicInfo).getMatchId());
            }
            hideShareHint();
            // With no music source, srcType is 0. The same value picks the ShareDialog
            // constructor: shareable sources get the extra true argument.
            int srcType = musicInfo.getMusicSource() == null ? 0 : musicInfo.getMusicSource().getSourceType();
            ShareExciteHelper.logExciteHint("sharehintclick", srcType, musicInfo.getId());
            if (ShareExciteHelper.isShareableSource(srcType))
                new ShareDialog(this, m, 4, null, true).show();
            else
                new ShareDialog(this, m, 4, null).show();
        }
    }

    /**
     * Flips view between GONE and VISIBLE, copies the new state onto lyricView and
     * volumeContainer, and plays one shared animation on all of them. The share hint follows only
     * while lyricView reports it showing. When the result is hidden, the sidebar, the options menu
     * and the options button are all closed. When it is shown, hideSubPanels gets three false
     * flags and changes nothing.
     */
    protected void toggleViewWithAnimation(View view, Animation animation) {
        boolean isHiddenStatus = false;

        // toggle visibility for the beginning of animation
        view.setVisibility(view.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        // The state is read back from view after the flip. Because the flip tests only for GONE, a
        // view that was INVISIBLE also ends up GONE here.
        lyricView.setVisibility(view.getVisibility());
        volumeContainer.setVisibility(view.getVisibility());
        isHiddenStatus = view.getVisibility() == View.GONE;
        if (lyricView.isHintShowing()) {
            lrcShareHint.setVisibility(view.getVisibility());
            lrcShareHint.startAnimation(animation);
        }
        lyricView.startAnimation(animation);
        view.startAnimation(animation);
        volumeContainer.startAnimation(animation);
        hideSubPanels(isHiddenStatus, isHiddenStatus, isHiddenStatus);
    }

    /**
     * Closes only the options menu. The sidebar and the options button stay as they are.
     */
    public void hideMusicOptions() {
        hideSubPanels(false, true, false);
    }

    /**
     * Each flag acts only if its panel is showing. Both containers are set GONE and then fade out
     * over 100 ms, so when the fade ends the panel stays hidden. The options button hides at once,
     * without animation, whatever its current state.
     */
    public void hideSubPanels(boolean lyricAdjust, boolean musicOptions, boolean optionsButton) {
        if (lyricAdjust && lyricAdjustContainer.getVisibility() == View.VISIBLE) {
            AlphaAnimation adjustAnimation = new AlphaAnimation(1f, 0f);
            adjustAnimation.setDuration(100L);
            lyricAdjustContainer.setVisibility(View.GONE);
            lyricAdjustContainer.startAnimation(adjustAnimation);
        }
        if (musicOptions && musicOptionContainer.getVisibility() == View.VISIBLE) {
            AlphaAnimation optionsAnimation = new AlphaAnimation(1f, 0f);
            optionsAnimation.setDuration(100L);
            musicOptionContainer.setVisibility(View.GONE);
            musicOptionContainer.startAnimation(optionsAnimation);
        }
        if (optionsButton) {
            musicOptionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Vertical centre of the play-this-line container in its parent's coordinates, raised by the
     * share hint's height when that hint is visible. For example, y 300, height 40 and a hint
     * height of 30 give 300 + 20 - 30 = 290.
     */
    public int getPlayCurLyricCenterY() {
        int nDelta = 0;
        if (lrcShareHint != null && lrcShareHint.getVisibility() == View.VISIBLE) {
            nDelta = lrcShareHint.getHeight();
        }
        return (int) playCurLyricContainer.getY() + playCurLyricContainer.getHeight() / 2 - nDelta;
    }

    /**
     * lastShareHintId is static, so the toast shows once per song id across activity instances.
     * Any call for another song that does not show it resets the id to 0, so the same song shows it again after
     * another song has played. A true second argument always suppresses the toast.
     */
    private void showCopyRightOnce(MusicInfo info, boolean isLocal) {
        // A second call for the same id neither shows the toast nor resets the id, because both
        // branches need an id different from lastShareHintId.
        if (info.showOtherPlatformMusicIcon() && !isLocal && info.getId() != lastShareHintId) {
            lastShareHintId = info.getId();
            PlaybackDialogs.showToastMessage(info.getAppendCopyRight());
        } else if (info.getId() != lastShareHintId)
            lastShareHintId = 0;
    }

    /**
     * Animates the seek bar to progress over 100 ms with a linear Scroller, stepped every 5 ms on
     * handler. The scroll distance is absolute and forward supplies the sign. For example, going
     * from 80 to 50 gives a distance of 30, each step sets 80 - currX, and the last step sets 50.
     * scrolling is cleared only when the scroller finishes.
     */
    public void scrollProgressTo(final int progress) {
        scrolling = true;
        final boolean forward = progress > playSeekBar.getProgress();
        final int startProgress = playSeekBar.getProgress();
        final Scroller scroller = new Scroller(this, new LinearInterpolator());
        scroller.startScroll(0, 0, Math.abs((playSeekBar.getProgress() - progress)), 0, 100);
        handler.post(new Runnable() {

            @Override
            public void run() {
                // computeScrollOffset must run before getCurrX, because it advances the scroller
                // to the current time.
                scroller.computeScrollOffset();
                playSeekBar.setProgress(startProgress + (forward ? 1 : -1) * scroller.getCurrX());
                if (!scroller.isFinished())
                    handler.postDelayed(this, 5);
                else
                    scrolling = false;
            }
        });
    }

    @Override
    public long getFilterMusicId() {
        // Gives 0 when no song is set, so getResourceId gives 0 too.
        return musicInfo != null ? musicInfo.getFilterMusicId() : 0L;
    }

    @Override
    public int getResourceType() {
        // Same value passed as the type to ResourceCommentActivity.start and ShareDialog in this
        // class.
        return 4;
    }

    @Override
    public long getResourceId() {
        return getFilterMusicId();
    }

    @Override
    protected void initViews() {
        // Calls super first because the code below styles playButton and nextButton and sets
        // volumeContainer's margin, all with no null checks. The views are then bound in this
        // order: the MiGu hint, the like button, the container offsets, the lyric views and the
        // share views.
        super.initViews();
        playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_play, R.drawable.play_btn_play_prs, -1, -1));
        nextButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_next, R.drawable.play_btn_next_prs, -1, -1));
        miguMusicPlayerHint = (TextView) findViewById(R.id.miguMusicPlayerHint);
        miguMusicPlayerHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMiGuInfo();
            }
        });
        likeButton = (ImageView) findViewById(R.id.likeBtn);
        // The like button changes state before the server answers. onStarStateChanged flips it,
        // and the AddToPlaylistTask result either keeps that state or, on failure, calls
        // refreshStarState(musicInfo) to restore the stored one.
        likeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored unless a song with a positive real id plays on player type 2.
                if (musicInfo == null || getPlayerType() != 2 || getRealMusicId(musicInfo) <= 0)
                    return;
                // The event is chosen from the starred state before the change, so liking and
                // unliking log different events.
                LogWriter.logEvent(MusicInfo.isStarred(getRealMusicId(musicInfo)) ? "g1191" : "g119");
                // If either check returns true, the method stops before the button or the server
                // is touched.
                if (PlaybackDialogs.checkWifiOnly(LyricPlayerActivity.this) || PlaybackDialogs.tryPlayMusic(musicInfo, LyricPlayerActivity.this, 3)) {
                    return;
                }
                onStarStateChanged(!MusicInfo.isStarred(getRealMusicId(musicInfo)));
                likeButton.startAnimation(HeightAnimations.loadAnimation(LyricPlayerActivity.this, R.anim.like_music));
                MusicInfo m = musicInfo;
                // A song with an id of 0 or below is sent as a clone carrying the LocalMusicInfo
                // match id, so the musicInfo field is not changed.
                if (musicInfo.getId() <= 0) {
                    m = musicInfo.clone();
                    // Use MatchId to process
                    m.setId(((LocalMusicInfo) musicInfo).getMatchId());
                }
                new AddToPlaylistTask(LyricPlayerActivity.this, false, new AddToPlaylistTask.OperationCallback() {

                    @Override
                    public void onResult(boolean isSuccess, int code, final int point) {
                        // Drops results that arrive after the views or the song were cleared;
                        // handleDlnaIntent, for one, sets musicInfo to null.
                        if (likeButton == null || musicInfo == null)
                            return;
                        if (isSuccess) {
                            // Code 2 shows the starMusicSucWithPrivateCloud text, with a second
                            // line for points when point > 0, and refreshes the share hint after
                            // 3000 ms. Other codes wait the same 3000 ms only when a points toast
                            // was shown, and otherwise refresh at once.
                            if (code == 2) {
                                PlaybackDialogs.showToastMessage(getString(R.string.starMusicSucWithPrivateCloud) + (point > 0 ? "\n" + getString(R.string.pointIncrease, point) : ""));
                                handler5.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshShareHint();
                                    }
                                }, 3000);
                            } else {
                                if (point > 0) {
                                    PlaybackDialogs.showToastMessage(getString(R.string.pointIncrease, point));
                                    handler5.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshShareHint();
                                        }
                                    }, 3000);
                                } else
                                    refreshShareHint();
                            }
                            // The starred state is read after the change, so type 1 is logged when
                            // the song ends up liked and type 0 when it ends up not liked.
                            if (MusicInfo.isStarred(getRealMusicId(musicInfo)))
                                LogWriter.logWithArgs("likeclient", "type", Integer.valueOf(1), "resourceid", musicInfo.getId());
                            else
                                LogWriter.logWithArgs("likeclient", "type", Integer.valueOf(0), "resourceid", musicInfo.getId());
                        } else
                            refreshStarState(musicInfo);
                    }
                }).doExecute(new MusicInfo[]{m});
            }
        });
        artistImageContainer = (RelativeLayout) findViewById(R.id.artistImageContainer);
        // The artist image area is padded down, and the volume bar pushed down, by the same top
        // offset. initLyricViews adds the volume height on top of that offset for the lyrics.
        artistImageContainer.setPadding(artistImageContainer.getPaddingLeft(), getPlayerTopOffset(), artistImageContainer.getPaddingRight(), artistImageContainer.getPaddingBottom());
        ((RelativeLayout.LayoutParams) volumeContainer.getLayoutParams()).topMargin = getPlayerTopOffset();
        initLyricViews();
        bindShareViews();
    }

    /**
     * Binds the share symbol and its text to shareMusic. Both go through
     * LoginRequiredClickListener, which calls onValidClick only for clicks it accepts.
     */
    private void bindShareViews() {
        shareExcitementSymbol = (ShareExciteView) findViewById(R.id.shareExcitementSymbol);
        shareExcitementSymbol.setOnClickListener(new LoginRequiredClickListener() {
            @Override
            protected void onValidClick(View v) {
                shareMusic();
            }
        });
        shareExcitementText = (TextView) findViewById(R.id.shareExcitementText);
        shareExcitementText.setOnClickListener(new LoginRequiredClickListener() {
            @Override
            protected void onValidClick(View v) {
                shareMusic();
            }
        });
    }

    protected void refreshShareHint() {
        // Passes handler5 so that any delayed work for the hint can be cancelled by hideShareHint.
        ShareExciteHelper.showShareExcite(musicInfo, shareExcitementSymbol, shareExcitementText, handler5);
    }

    /**
     * Hides the hint views and removes every pending runnable on handler5, including the delayed
     * refreshShareHint calls from the like flow, so a hint queued earlier can't reappear.
     */
    public void hideShareHint() {
        shareExcitementText.setVisibility(View.GONE);
        shareExcitementText.clearAnimation();
        shareExcitementSymbol.setVisibility(View.GONE);
        handler5.removeCallbacksAndMessages(null);
    }

    @Override
    protected void handleBaseMessage(Message msg) {
        // Message 10 carries an Object[][] with at least seven arrays, in the order the fields are
        // assigned below. The arrays are adopted as they are, without copying.
        switch (msg.what) {
            case 10:
                Object[][] tem = (Object[][]) msg.obj;
                titleTexts = (String[]) tem[0];
                // Points coverUrls at the new array again; otherwise it would keep the array
                // titleTexts used before.
                coverUrls = titleTexts;
                subtitleTexts = (String[]) tem[1];
                tagTexts = (String[]) tem[2];
                extraTexts = (String[]) tem[3];
                flags = (Boolean[]) tem[4];
                ids = (Long[]) tem[5];
                urls = (String[]) tem[6];
                break;

            case 310:
                finish();
                break;

            case 130:
                // The network prompt shows only when checkWifiOnly returns false.
                if (!PlaybackDialogs.checkWifiOnly(this))
                    PlaybackDialogs.showPlayNetworkPrompt(this, (NetworkPromptCallback) null);
                break;

            case 25:
            case 26:
                // 25 sets the starred state to true and 26 sets it to false; the other codes not
                // listed do nothing.
                onStarStateChanged(msg.what == 25 ? true : false);
                break;

            default:
                break;
        }
    }

    /**
     * Single path for star changes from messages, from the like button and from
     * refreshStarState(MusicInfo). It forwards to the hook that subclasses override.
     */
    protected void onStarStateChanged(boolean isStar) {
        refreshStarState(isStar);
    }

    /**
     * Refreshes the like button for whether the song is liked
     */
    protected void refreshStarState(boolean isStar) {
    }

    protected void refreshStarState(MusicInfo playingMusic) {
        // The starred state comes from MusicInfo.isStarred for the real id, not from a field on
        // the song object.
        onStarStateChanged(MusicInfo.isStarred(getRealMusicId(playingMusic)) ? true : false);
    }

    @Override
    protected void toggleDlnaPopup() {
    }

    @Override
    public void setPlayButtonState(boolean isPlaying) {
    }

    public ShimmerTextView getLrcShareHint() {
        return lrcShareHint;
    }

    public void updateMiGuHint() {
        // Visible only when the current song is a MiGu song. Nothing happens until initViews has
        // bound the hint.
        if (miguMusicPlayerHint != null) {
            miguMusicPlayerHint.setVisibility((getCurrentMusic() != null && getCurrentMusic().isMiGuMusic()) ? View.VISIBLE : View.GONE);
        }
    }

    public View getPlayCurLyricContainer() {
        return playCurLyricContainer;
    }

    public void setPlayCurLyricTime(final int nTime) {
        // formatTime turns the value into the text shown on the play-this-line button.
        playCurLyricTime.setText(formatTime(nTime));
    }

    public MusicInfo getCurrentMusic() {
        return musicInfo;
    }

    public String getAppendCopyRight() {
        // Gives an empty string rather than null when no song is set.
        return musicInfo == null ? "" : musicInfo.getAppendCopyRight();
    }

    public boolean isLyricAdjustShown() {
        return lyricAdjustContainer != null && lyricAdjustContainer.getVisibility() == View.VISIBLE;
    }

    public void confirmConsumeAndReport(final LyricReportType type, final int version) {
        // Stops when checkLoginRequired returns true. Otherwise it shows the point cost for this
        // type from AppPreferences and submits only when the goon button is pressed; version goes
        // in as the scene argument.
        if (PlaybackDialogs.checkLoginRequired(this)) {
            return;
        }
        DialogHelper.showMessageDialog(this, getString(R.string.consumePointCount, AppPreferences.getLyricPointLevelLimit(type)), R.string.goon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport(version, type);
            }
        });
    }


    private void reportLyricBug(final LyricReportType type) {
        // Checks run in this order: network or login, a null type, then a song with a positive
        // real id. After these, LYRIC_BUG_REPORT also needs a loaded lyric with a version above 0.
        if (PlaybackDialogs.checkNetworkOrLogin(this))
            return;
        if (type == null)
            return;
        if (musicInfo == null || getRealMusicId(musicInfo) <= 0)
            return;

        if (LyricReportType.LYRIC_BUG_REPORT == type && (lyricView.getLyric() == null || lyricView.getLyric().getVersion() <= 0))
            return;

        // Every other type uses version 0 when no lyric is loaded.
        final int version = lyricView.getLyric() != null ? lyricView.getLyric().getVersion() : 0;
        switch (type) {
            // The QFY, QGD and QGC types close the menu and ask the user to confirm the point
            // cost. Content and time reports submit at once, because their list dialog already
            // closed the menu. Every other type closes the menu and asks for confirmation, naming
            // the type's label.
            case LYRIC_QFY:
            case LYRIC_QGD:
            case LYRIC_QGC:
                toggleMusicOptions();
                confirmConsumeAndReport(type, version);
                break;
            case LYRIC_CONTENT_REPORT:
            case LYRIC_TIME_REPORT:
                submitReport(version, type);
                break;
            default:
                toggleMusicOptions();
                DialogHelper.showMessageDialog(this, getString(R.string.confirmReportBug, getString(type.labelResId)), R.string.send, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitReport(version, type);
                    }
                });
        }
    }

    public void submitReport(int scene, final LyricReportType reportType) {
        // Needs a song with a positive real id. The previous task is cancelled first, so only the
        // newest request reports back.
        MusicInfo mi = getCurrentMusic();
        if (mi != null && getRealMusicId(mi) > 0) {
            cancelReportTask();
            reportTask = new ReportBugTask(this, scene, reportType);
            reportTask.doExecute(new Long[]{getRealMusicId(mi)});
        }
    }

    public void cancelReportTask() {
        if (reportTask != null) {
            reportTask.cancel(true);
        }
    }

    /**
     * Sends the type's code, the scene and the song id to reportMusicBug, always with the literal
     * "{}" as the last argument. The Integer result goes to showReportResult on completion.
     */
    class ReportBugTask extends NeteaseAsyncTask {
        private int reportCode;

        private int scene;

        private LyricReportType reportType;

        public ReportBugTask(Context ctx, int scene, LyricReportType reportType) {
            super(ctx, R.string.loading);
            this.scene = scene;
            this.reportType = reportType;
            reportCode = reportType.code;
        }

        protected Integer sendReport(Long... params) {
            // params[0] must be the id. realDoInBackground casts Object[] to Long[], which works
            // because submitReport passes a Long[].
            return ApiClient.getInstance().reportMusicBug(reportCode, scene, params[0].longValue(), "{}");
        }

        protected void showReportResult(Integer result) {
            // 1 shows success, including the consumed points for the three point-costing types. 0
            // shows failure. -2 opens the insufficient-credit dialog. Any other value shows
            // nothing.
            switch (result) {
                case 1:
                    if (reportType == LyricReportType.LYRIC_QFY || reportType == LyricReportType.LYRIC_QGD || reportType == LyricReportType.LYRIC_QGC) {
                        PlaybackDialogs.showToastText(context, context.getString(R.string.reportBugSucAndCreditConsumed, AppPreferences.getLyricPointLevelLimit(reportType)));
                    } else {
                        PlaybackDialogs.showToastRes(context, R.string.reportBugSuc);
                    }
                    break;
                case 0:
                    PlaybackDialogs.showToastRes(context, R.string.reportBugFail);
                    break;
                case -2:
                    PlaybackDialogs.showCreditInsufficientDialog(LyricPlayerActivity.this);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return sendReport((Long[]) params);
        }

        @Override
        protected void realOnPostExecute(Object result) {
            showReportResult((Integer) result);
        }
    }

    /**
     * Each constant pairs the code sent to the server with the string that reportLyricBug's
     * confirmation dialog uses as its label.
     */
    public enum LyricReportType {
        SONG_BUG_REPORT(1, R.string.confirmReportSongBug),
        LYRIC_BUG_REPORT(5, R.string.confirmReportLyricBug),
        LYRIC_CONTENT_REPORT(2, R.string.confirmReportLyricContentBug),
        LYRIC_TIME_REPORT(3, R.string.confirmReportLyricTimeBug),
        LYRIC_QGC(6, R.string.confirmReportAskForLyric),
        LYRIC_QFY(7, R.string.confirmReportLyricQFYBug),
        LYRIC_QGD(8, R.string.confirmReportLyricScroolBug),
        LYRIC_TRANSLATION_ERROR(9, R.string.confirmReportLyricTranslationBug);

        private int code = 0;
        private int labelResId = 0;

        LyricReportType(int code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }
    }

    /**
     * The animation is chosen from the state before the flip. When opening, the sidebar slides in
     * from one width to the right; when closing, it slides out to the right, in both cases over
     * 200 ms. Opening also hides lyricView's lyric panel.
     */
    private void toggleLyricAdjust() {
        if (lyricAdjustContainer != null) {
            Animation lyricAdjustAnimation;
            if (lyricAdjustContainer.getVisibility() != View.VISIBLE) {
                lyricAdjustAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f);
            } else {
                lyricAdjustAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f);
            }
            lyricAdjustAnimation.setDuration(200L);
            lyricAdjustContainer.setVisibility(lyricAdjustContainer.getVisibility() != View.VISIBLE ? View.VISIBLE
                    : View.GONE);
            lyricAdjustContainer.startAnimation(lyricAdjustAnimation);
            if (lyricAdjustContainer.getVisibility() == View.VISIBLE && lyricView != null)
                lyricView.hideLyricPanel();
        }
    }

    public void setMusicOptionButtonVisible(boolean visible) {
        musicOptionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Closing scales the menu down toward its bottom-right corner. Opening scales it up from there
     * over 200 ms, recomputes which entries show from lyricView's flags, and installs every
     * entry's listener again so that each captures the flags read for this opening.
     */
    public void toggleMusicOptions() {
        if (musicOptionContainer != null && lyricView != null) {
            Animation optionsAnimation;
            if (musicOptionContainer.getVisibility() != View.VISIBLE) {
                optionsAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF,
                        1f, Animation.RELATIVE_TO_SELF, 1f);
            } else {
                optionsAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF,
                        1f, Animation.RELATIVE_TO_SELF, 1f);
            }
            optionsAnimation.setDuration(200L);
            if (musicOptionContainer.getVisibility() == View.VISIBLE) {
                musicOptionContainer.setVisibility(View.GONE);
                musicOptionContainer.startAnimation(optionsAnimation);
            } else {
                musicOptionContainer.setVisibility(View.VISIBLE);
                musicOptionContainer.startAnimation(optionsAnimation);
                final boolean scrollable = lyricView.isScrollable();
                final boolean qfy = lyricView.isQfyAvailable();
                final boolean noLyric = lyricView.isNoLyrics();
                final boolean noSong = lyricView.isNotCollected();
                // An error means there are no lyrics or the song isn't collected. In that case the
                // lyric entries are replaced by at most a request entry.
                final boolean lyricHasError = noLyric || noSong;
                final boolean translateValid = lyricView.isTranslateAvailable();
                musicOptionSongBugReportButton.setVisibility(View.VISIBLE);
                // With lyrics present, the adjust entry reads as adjust when the lyrics scroll and
                // as a scroll request otherwise. The third entry appears when either qfy or
                // translation is available, and translation decides its text.
                if (!lyricHasError) {
                    musicOptionLyricBugReportButton.setVisibility(View.VISIBLE);
                    musicOptionLyricAdjustButton.setVisibility(View.VISIBLE);
                    musicOptionLyricAdjustButton.setText(scrollable ? R.string.lyricOptionAdjustHint : R.string.begLyricScrollable);
                    musicOptionLine1.setVisibility(View.VISIBLE);
                    musicOptionLine3.setVisibility(View.VISIBLE);
                    if (qfy || translateValid) {
                        musicOptionLyricQfyButton.setVisibility(View.VISIBLE);
                        musicOptionLyricQfyButton.setText(translateValid ? R.string.lyricOptionQfyHintError : R.string.lyricOptionQfyHint);
                        musicOptionLine2.setVisibility(View.VISIBLE);
                    } else {
                        musicOptionLyricQfyButton.setVisibility(View.GONE);
                        musicOptionLine2.setVisibility(View.GONE);
                    }
                } else {
                    // When both flags are set, noLyric wins and the request entry stays hidden.
                    // Only noSong on its own shows begForLyric.
                    if (noLyric) {
                        musicOptionLyricQfyButton.setVisibility(View.GONE);
                        musicOptionLine2.setVisibility(View.GONE);
                    } else if (noSong) {
                        musicOptionLyricQfyButton.setVisibility(View.VISIBLE);
                        musicOptionLyricQfyButton.setText(R.string.begForLyric);
                        musicOptionLine2.setVisibility(View.VISIBLE);
                    }
                    musicOptionLyricAdjustButton.setVisibility(View.GONE);
                    musicOptionLyricBugReportButton.setVisibility(View.GONE);
                    musicOptionLine1.setVisibility(View.GONE);
                    musicOptionLine3.setVisibility(View.GONE);
                }

                musicOptionContainer.startAnimation(optionsAnimation);

                musicOptionLyricAdjustButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the lyrics scroll, the options button is hidden, the menu closed and
                        // the sidebar opened; the sidebar's close button later shows the options
                        // button again. Otherwise a QGD request is sent.
                        if (scrollable) {
                            LogWriter.logEvent("g127");
                            setMusicOptionButtonVisible(false);
                            toggleMusicOptions();
                            toggleLyricAdjust();
                        } else
                            reportLyricBug(LyricReportType.LYRIC_QGD);
                    }
                });
                musicOptionLyricBugReportButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggleMusicOptions();
                        // The content item is always first and the time item is added only when
                        // the lyrics scroll. So which == 0 maps to content, and 1 can only occur
                        // when the time item exists.
                        List<String> items = new ArrayList<String>();
                        items.add(getString(R.string.confirmReportLyricContentBug));
                        if (scrollable)
                            items.add(getString(R.string.confirmReportLyricTimeBug));
                        DialogHelper.showListDialog(LyricPlayerActivity.this, null, items.toArray(new String[]{}), null, -1, new MaterialDialog.ListCallback() {

                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                reportLyricBug(which == 0 ? LyricReportType.LYRIC_CONTENT_REPORT : LyricReportType.LYRIC_TIME_REPORT);
                            }
                        });
                    }
                });
                musicOptionLyricQfyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The chosen type matches the label set when the menu opened: QGC for
                        // begForLyric, translation error when translation is available, and QFY
                        // otherwise.
                        if(lyricHasError)
                            reportLyricBug(LyricReportType.LYRIC_QGC);
                        else
                            reportLyricBug(translateValid ? LyricReportType.LYRIC_TRANSLATION_ERROR : LyricReportType.LYRIC_QFY);
                    }
                });
                musicOptionSongBugReportButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The song report is available in every state, since this entry is shown
                        // whenever the menu opens.
                        reportLyricBug(LyricReportType.SONG_BUG_REPORT);
                    }
                });
            }
        }
    }

    @Override
    protected void handleDlnaIntent(Intent intent) {
        // musicInfo is cleared after the base handling. Actions guarded by a null check then do
        // nothing until a new song is set.
        super.handleDlnaIntent(intent);
        musicInfo = null;
    }

    /**
     * Interpolator that freezes its output while not moving forward and resumes from the same value.
     */
    public static class OffsetInterpolator implements Interpolator {

        /**
         * 累计时间
         */
        float offset;
        /**
         * 累加中的初始时间
         */
        float base;
        /**
         * 是否继续累加
         */
        boolean forward = true;


        /**
         * While forward, the output is input minus base and is stored in offset. While backward,
         * the output stays at offset and base moves, so that resuming continues from offset. For
         * example, forward at 0.4 gives 0.4; after setBackward, 0.7 still gives 0.4 and sets base
         * to 0.3; after setForward, 0.8 gives 0.5.
         */
        @Override
        public float getInterpolation(float input) {
            if (forward) {
                return offset = (input - base);
            } else {
                base = (input - offset);
                return offset;
            }
        }


        public boolean isForward() {
            return forward;
        }


        public void setBackward() {
            forward = false;
        }


        public void setForward() {
            forward = true;
        }


        /**
         * Returns to the starting state: no offset, and moving forward.
         */
        public void reset() {
            offset = 0;
            base = 0;
            forward = true;
        }


        /**
         * Like reset, but keeps the current direction. If called while backward, the output stays
         * at 0 until setForward.
         */
        public void clearOffsets() {
            offset = 0;
            base = 0;
        }

    }


    /**
     * Calls setLoadingState() when the player page gets the focus
     */
    @Override
    protected void setLoadingState(boolean isLoading) {
        // Only true is forwarded to the hook with no arguments; false does nothing here.
        if (isLoading) {
            setLoadingState();
        }
    }

    protected void setLoadingState() {
    }

    protected void setLoadingStateUnused(boolean isLoading) {
    }

    /**
     * The player page's type: 2 songs; the personal FM page makes it 6
     */
    public int getPanelType() {
        return 2;
    }

    /**
     * Every player-type check in this class goes through here to getPanelType.
     */
    @Override
    public int getPlayerType() {
        return getPanelType();
    }

    @Override
    protected void scheduleCoverLoad(String url, String localFile) {
        // Goes through scheduleAlbumRefresh, which calls the base version directly. A subclass can
        // override scheduleAlbumRefresh without recursion, since that path calls super and not
        // this method.
        scheduleAlbumRefresh(url, localFile);
    }

    protected void scheduleAlbumRefresh(String url, String localFile) {
        super.scheduleCoverLoad(url, localFile);
    }

    protected void setSingerName(String singerName) {
        setSubtitle2(singerName);
    }

    protected void onReceiveMusicInfo(MusicInfo musicInfo) {
        // Same as refreshLikeState: both read the starred state for the song's real id.
        refreshStarState(musicInfo);
    }

    protected void refreshMusicViews(MusicInfo musicInfo) {
        showMusicInfo(musicInfo);
    }

    public void sendPlayMessage(int what, int arg1, int arg2, Object obj) {
        // Thin public wrapper over sendPlayerMessage, with the same four arguments.
        sendPlayerMessage(what, arg1, arg2, obj);
    }

    public int getLrcSource() {
        // Returns the player type, so the lyric source follows getPanelType.
        return getPlayerType();
    }

    protected void refreshLikeState() {
        refreshStarState(musicInfo);
    }

    protected boolean isControlsEnabled() {
        // Controls are enabled only for a non-null song with a positive real id.
        return hasResourceId();
    }

    protected boolean isMusicOperable() {
        return hasResourceId();
    }

    protected void setArtistName(String artistName) {
        setSubtitle2(artistName);
    }

    protected void loadAlbumCover(String url, String localFile) {
        // The local file path is passed alongside the url; showMusicInfo supplies it only for
        // LocalMusicInfo.
        ivBigAlbumPic.loadCoverImage(url, localFile);
    }

    /**
     * The artist's name goes in the subtitle
     */
    protected void setSubtitle2(String subtitle) {
        // Both setArtistName and setSingerName end here, so the subtitle shows whichever was set
        // last.
        setSubtitle(subtitle);
    }

    @Override
    public void handleBackPressed() {
        // Back goes through exitPage. A subclass can override either one, and exitPage still
        // reaches the base back handling.
        exitPage();
    }

    public void exitPage() {
        super.handleBackPressed();
    }


    @Override
    protected void setPlayerProgress(int pro) {
    }


    @Override
    protected void setPlayProgress(int bufferSize) {
        // Ignored while scrollProgressTo runs, so the animation isn't overwritten.
        if (!scrolling) {
            this.playSeekBar.setProgress(bufferSize);
        }
    }


    @Override
    protected void hidePlayerPanel() {
        // After the base panel hides, every lyric-side view is hidden as well, and the lyric view
        // is told to hide its own panel first.
        super.hidePlayerPanel();
        lrcViewContainer.setVisibility(View.GONE);
        musicOptionButton.setVisibility(View.GONE);
        lyricAdjustContainer.setVisibility(View.GONE);
        lyricView.hideLyricPanel();
        lyricView.setVisibility(View.GONE);
        musicOptionContainer.setVisibility(View.GONE);
    }


    @Override
    protected void setPlayingState(boolean isRunning) {
    }


    @Override
    protected void setBufferingState(boolean isBuffering) {
    }


    @Override
    protected void refreshPlayerState() {
    }


    /**
     * Dismiss the quality dialog if it's showing.
     */
    protected void dismissQualityDialog() {
        // Safe to call with no dialog: both a null reference and a closed dialog are skipped.
        if (qualityDialog != null && qualityDialog.isShowing()) {
            qualityDialog.dismiss();
        }
    }


    /**
     * Show dialog to select quality.
     */
    protected void showQualityDialog() {
        // A selected bit rate of 0 is ignored. Any other value goes to the player as message 260,
        // with the rate in arg1.
        if (musicInfo != null) {
            qualityDialog = PlaybackDialogs.showQualitySelector(getCurrentBitRate(),
                    LyricPlayerActivity.this, musicInfo, new PlaybackDialogs.QualityCallback() {
                        @Override
                        public void onQualitySelected(int bitRate) {
                            if (bitRate == 0)
                                return;
                            sendPlayerMessage(260, bitRate, 0, null);
                        }
                    });
        }
    }


    /**
     * Fallback chain: the song's current rate, then a positive local file rate, then the app
     * default. It gives 0 when no song is set. For example, a local file reporting 0 current and
     * 320000 local gives 320000.
     */
    private int getCurrentBitRate() {
        int brsJson = 0;
        if (musicInfo != null) {
            brsJson = musicInfo.getCurrentBitRate();// Fetch current bit rate.
            if (brsJson == 0 && musicInfo instanceof LocalMusicInfo
                    && ((LocalMusicInfo) musicInfo).getBitrate() > 0) {
                brsJson = ((LocalMusicInfo) musicInfo).getBitrate();// Local bit rate.
            }
            if (brsJson == 0) {
                brsJson = NeteaseMusicUtils.getDefaultBitRate();// Default bit rate.
            }
        }
        return brsJson;
    }


    @Override
    protected boolean handleMessageFlag(Object obj, boolean isStar) {
        dismissQualityDialog();
        updateMiGuHint();
        MusicInfo info = (MusicInfo) obj;
        showCopyRightOnce(info, isStar);
        showMusicInfo(info);
        hideShareHint();
        return true;
    }


    protected void showMusicInfo(MusicInfo info) {
        // info.getAlbum() is dereferenced without a check. Only a LocalMusicInfo supplies an inner
        // album image; other songs pass null.
        loadAlbumCover(info.getAlbum().getImage(),
                info instanceof LocalMusicInfo ? ((LocalMusicInfo) info).getInnerAlbumImage() : null);
        setTitle(info.getMusicNameAndTransNames(null, false));
        setArtistName(info.getSingerName());
    }


    @Override
    protected void loadCoverImage(ImageView container, String imgUrl, String orgUrl) {
    }


    @Override
    protected void handleCustomMessage(Message msg) {
    }

    @Override
    protected void dispatchCustomMessage(Message msg) {
        // Custom messages go to the handleCustomMessage hook, which is empty here.
        handleCustomMessage(msg);
    }

    @Override
    public void onDestroy() {
        // After super, any report task is cancelled and lyricView's pending callbacks are cleared,
        // if the view was bound.
        super.onDestroy();
        cancelReportTask();
        if (lyricView != null) {
            lyricView.clearPendingCallbacks();
        }
    }

    /**
     * Keeps the id it was created for, so handleMiGuInfo can check the reply against the song
     * still playing.
     */
    private class MiGuInfoTask extends NeteaseAsyncTask {
        private long musicId;

        public MiGuInfoTask(Context ctx, long id) {
            super(ctx, "", false);
            musicId = id;
        }

        protected Map<String, String> fetchMiGuInfo(Void... params) {
            return ApiClient.getInstance().getMiGuMusicInfo(musicId, "android");
        }

        protected void handleMiGuInfo(Map<String, String> data) {
            // A null or empty reply shows a failure toast even if the song has since changed. A
            // reply for a different or non-MiGu song is dropped without a message.
            if (LyricPlayerActivity.this == null || LyricPlayerActivity.this.isFinishing())
                return;
            if (data == null || data.size() == 0) {
                PlaybackDialogs.showToastResId(R.string.miguMusicInfoFail);
            } else if (musicInfo == null || !musicInfo.isMiGuMusic() || musicId != musicInfo.getId()) {
                return;
            } else {
                String appUrl = data.get(APP_URL_KEY);
                String webUrl = data.get(WEB_URL_KEY);
                try {
                    if (StringUtils.isNotBlank(appUrl)) {
                        // The app url is tried first as a browsable VIEW intent. If no activity
                        // handles it, the catch falls back to the web url in the embedded browser,
                        // and a failure toast shows when there is no web url either.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE).addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    } else if (StringUtils.isNotBlank(webUrl)) {
                        EmbedBrowserActivity.startWithTitle(LyricPlayerActivity.this, webUrl, getString(R.string.miguMusic));
                    } else {
                        PlaybackDialogs.showToastResId(R.string.miguMusicInfoFail);
                    }
                } catch (ActivityNotFoundException e) {
                    if (StringUtils.isNotBlank(webUrl)) {
                        EmbedBrowserActivity.startWithTitle(LyricPlayerActivity.this, webUrl, getString(R.string.miguMusic));
                    } else {
                        PlaybackDialogs.showToastResId(R.string.miguMusicInfoFail);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    PlaybackDialogs.showToastResId(R.string.miguMusicInfoFail);
                }
            }
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return fetchMiGuInfo((Void[]) params);
        }

        @Override
        protected void realOnPostExecute(Object result) {
            handleMiGuInfo((Map<String, String>)result);
        }


    }

    /**
     * A rotation that can be pinned. Once setFixedAngle gets a value other than Integer.MIN_VALUE,
     * every frame rotates to that angle about the stored pivot, whatever the time. The pivots are
     * absolute values, as in the matching RotateAnimation constructor.
     */
    class FixedRotateAnimation extends RotateAnimation {
        /**
         * Integer.MIN_VALUE means not pinned; passing it to setFixedAngle unpins the rotation.
         */
        private int fixedAngle = Integer.MIN_VALUE;
        private float pivotX, pivotY, lastTime;

        public FixedRotateAnimation(float fromDegrees, float toDegrees, float pivotX , float pivotY) {
            super(fromDegrees, toDegrees,pivotX,pivotY);
            this.pivotX = pivotX;
            this.pivotY = pivotY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Recorded before the branch, so getLastTime reports the latest time whether or not
            // the angle is pinned.
            lastTime = interpolatedTime;
            if(fixedAngle != Integer.MIN_VALUE){
                t.getMatrix().setRotate(fixedAngle, pivotX, pivotY);
            }
            else
                super.applyTransformation(interpolatedTime, t);
        }

        public void setFixedAngle(int angle) {
            fixedAngle = angle;
        }

        public float getLastTime() {
            return lastTime;
        }

    }

}
