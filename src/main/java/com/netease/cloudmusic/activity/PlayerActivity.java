/*
 * Runs the song player screen: a spinning disc with a needle arm that swings onto and off the
 * disc, a swipeable disc flipper for neighbouring tracks, a lyrics view that replaces the disc,
 * and a row of song actions. Track data arrives through handleMessageFlag and handleBaseMessage,
 * which update musicInfo and the controls. Play, buffering and switching events drive the needle
 * through requestMiGuInfo and bindShareViews. These post runnables that poll every 50 ms while a
 * swing is in progress, so needleState is shared between them and the animation listeners. The
 * tinting in setContentView reads buttons that initViews assigns, so those fields must be set once
 * super.setContentView returns.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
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
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.task.ResourceStatusTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicInfoBottomSheet;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.PlayerDiscViewFlipper;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.RewardDotBadge;

import java.io.File;
import java.util.HashMap;

public class PlayerActivity extends LyricPlayerActivity {
    /**
     * Preference key that defaults to true. The delayed guide runnable in onCreate writes false
     * only after the lyrics guide is actually added.
     */
    private static final String PRE_KEY_FIRST_OPEN_PLAYER = "firstOpenPlayer2";
    private ImageView commentBtn;
    private ImageView downloadBtn;
    private ImageView sourceNameBtn;
    private ImageView preBtn;
    private ImageView modeBtn;
    private ImageView moreBtn;
    /**
     * Needle image. needleInAnimation and needleOutAnimation rotate it about the rotateAnchor
     * pivot set up in initViews.
     */
    private ImageView discHeadView;
    private TextView commentCountView;
    private TextView matchLyricView;
    private RelativeLayout currentDiscView;
    /**
     * Flipper that holds the disc views. currentDiscView caches its current child and is re-read
     * before each rotation restart, because a switch changes which child is current.
     */
    private PlayerDiscViewFlipper discSwitcher;
    private View musicOpContainer, guideView;
    /**
     * Badge drawn on moreBtn. It is created in onCreate after the layout exists, then shown or
     * hidden per track from canReward.
     */
    private RewardDotBadge rewardHelper;

    /**
     * True from onSwitchStart, which sets it only while the disc view is showing, until
     * onSwitchEnd. While it is set, cover loads are delayed and re-posted after 100 ms.
     */
    private boolean discSwitching;
    /**
     * One infinite spin shared by whichever disc view is current. Its pace is steered through
     * discAnimator, which is its interpolator.
     */
    private RotateAnimation discRotateAnimation;
    private FixedRotateAnimation needleOutAnimation, needleInAnimation;
    /**
     * Source info of the current track, taken from getMusicSource in handleMessageFlag and read by
     * showFreeFlowGuide.
     */
    protected PlayExtraInfo playExtraInfo;
    // 1: needle moving onto the disc, 2: needle on the disc, 3: needle moving off, 4: needle lifted
    private int needleState = 2;
    /**
     * Swing angle in degrees. needleInAnimation turns from -25 to 0 and needleOutAnimation from 0
     * to -25.
     */
    private int needleSwingDistance = 25;

    /**
     * Interpolator of discRotateAnimation. Calls to setBackward, reset and clearOffsets, and
     * passing it to startRotation, change how the running spin advances, because the animation
     * reads its time through it.
     */
    private OffsetInterpolator discAnimator = new OffsetInterpolator();

    /**
     * Lifts the needle. While a swing is in progress (state 1 or 3) it re-posts itself every 50 ms
     * until the swing ends. For example, a lift requested mid-drop waits for state 2 and then
     * starts the out animation. Nothing happens if the needle is already lifted (state 4).
     */
    private Runnable needleOutRunnable = new Runnable() {
        @Override public void run() {
            if (needleState == 3 || needleState == 1) {
                handler.postDelayed(this, 50L);
            } else if (needleState != 4) {
                discHeadView.clearAnimation();
                discHeadView.startAnimation(needleOutAnimation);
            }
        }
    };

    /**
     * Mirror of needleOutRunnable. It waits out any swing in progress, then lowers the needle
     * unless the needle already rests on the disc (state 2).
     */
    private Runnable needleInRunnable = new Runnable() {
        @Override
        public void run() {
            if(needleState == 3 || needleState == 1) {
                handler.postDelayed(this, 50L);
            } else if (needleState != 2) {
                discHeadView.clearAnimation();
                discHeadView.startAnimation(needleInAnimation);
            }
        }
    };

    /**
     * Cancels any pending lift or drop before posting a lift, so only the latest needle request
     * runs. Used on disc switch start, playback reset, end of buffering and play state 1.
     */
    private void requestMiGuInfo() {
        handler.removeCallbacks(needleOutRunnable);
        handler.removeCallbacks(needleInRunnable);
        handler.post(needleOutRunnable);
    }

    /**
     * Same as requestMiGuInfo but posts a drop. Runs when playback is not paused on a new track,
     * on a completed switch, on buffering, and on play state 3.
     */
    private void bindShareViews() {
        handler.removeCallbacks(needleOutRunnable);
        handler.removeCallbacks(needleInRunnable);
        handler.post(needleInRunnable);
    }

    /**
     * Runs after super so the three buttons are assigned. It applies the same tint used for the
     * other player icons only when the theme asks for it.
     */
    @Override public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (getThemeConfig().needsIconTint()) {
            ThemeUtils.setDrawableColor(preBtn.getDrawable(), -5394765);
            ThemeUtils.setDrawableColor(sourceNameBtn.getDrawable(), -5394765);
            ThemeUtils.setDrawableColor(moreBtn.getDrawable(), -5394765);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        // Registers this as the running player and finishes any program, radio or sport radio
        // player that is still recorded. Each field is cleared so it is not finished twice.
        mainActivity = this;
        if (programActivity != null) {
            programActivity.finish();
            programActivity = null;
        }
        if (radioActivity != null) {
            radioActivity.finish();
            radioActivity = null;
        }

        if (sportRadioActivity != null) {
            sportRadioActivity.finish();
            sportRadioActivity = null;
        }


        // First-time guide that shows how to open the lyrics
        if(AppPreferences.getPreferences().getBoolean(PRE_KEY_FIRST_OPEN_PLAYER, true)) {
            // Delayed by 1000 ms and guarded by hasValidTrack and hidden lyrics. The flag is
            // cleared only when the guide is actually added, so an open without a valid track, or
            // with lyrics showing, tries again on the next open.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(hasValidTrack() && lyricView.getVisibility() == View.GONE) {
                        guideView = new View(PlayerActivity.this);
                        guideView.setBackgroundResource(R.drawable.guide_play_show_lrc);
                        // Guide is 120 by 80 dp, centred horizontally 8 dp above the action row
                        // inside the artist image container.
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(NeteaseMusicUtils.dpToPx(120.0F), NeteaseMusicUtils.dpToPx(80.0F));
                        rlp.addRule(RelativeLayout.ABOVE, R.id.musicOpContainer);
                        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        rlp.bottomMargin = NeteaseMusicUtils.dpToPx(8.0F);
                        ((ViewGroup)findViewById(R.id.artistImageContainer)).addView(guideView, rlp);
                        guideView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                guideView.setVisibility(View.GONE);
                                // Tapping the guide fades it out and switches straight to the
                                // lyrics through toggleDlnaPopup.
                                guideView.startAnimation(HeightAnimations.loadAnimation(PlayerActivity.this, android.R.anim.fade_out));
                                toggleDlnaPopup();
                            }
                        });
                        AppPreferences.getPreferences().edit().putBoolean(PRE_KEY_FIRST_OPEN_PLAYER, false).commit();
                    }
                }
            }, 1000);
        }

        rewardHelper = new RewardDotBadge(2, moreBtn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the running-player registration and sends message 18 to the service through
        // clearLyricMatch.
        mainActivity = null;
        clearLyricMatch();
    }

    @Override
    protected void handleDlnaIntent(Intent intent) {
        super.handleDlnaIntent(intent);
    }

    /**
     * Restores the disc-side layout: the action row and artist image are shown and the lyric match
     * button is hidden.
     */
    @Override protected void hidePlayerPanel() {
        super.hidePlayerPanel();
        musicOpContainer.setVisibility(View.VISIBLE);
        matchLyricView.setVisibility(View.GONE);
        artistImageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sets modeBtn's icon and tag for the mode and returns the toast string for it. Any mode other
     * than single, random or 4 falls into the list loop branch. The initial playModeLoopOne string
     * survives only for single. For example, PLAY_MODE_RANDOM gives the shuffle icon, tag RANDOM
     * and playModeRandom. The tag is what the click handler and onStart later read.
     */
    private int applyPlayModeIcon(int playMode) {
        int resId = R.string.playModeLoopOne;
        if (playMode == NeteaseMusicUtils.PLAY_MODE_SINGLE) {
            modeBtn.setTag(NeteaseMusicUtils.PLAY_MODE_SINGLE);
            modeBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this,
                    R.drawable.play_icn_one, R.drawable.play_icn_one_prs, -1, -1));
        } else if (playMode == NeteaseMusicUtils.PLAY_MODE_RANDOM) {
            modeBtn.setTag(NeteaseMusicUtils.PLAY_MODE_RANDOM);
            modeBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this,
                    R.drawable.play_icn_shuffle, R.drawable.play_icn_shuffle_prs, -1, -1));
            resId = R.string.playModeRandom;
        } else if (playMode == 4) {
            modeBtn.setTag(4);
            modeBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this,R.drawable.play_icn_order, R.drawable.play_icn_order_prs,-1,-1));
            resId=R.string.playModeOrderLoopAll;
        } else {
            modeBtn.setTag(NeteaseMusicUtils.PLAY_MODE_LIST);
            modeBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this,
                    R.drawable.play_icn_loop, R.drawable.play_icn_loop_prs, -1, -1));
            resId = R.string.playModeLoopAll;
        }
        if (getThemeConfig().needsIconTint()) {
            ThemeUtils.setDrawableColor(modeBtn.getDrawable(), -5394765);
        }
        return resId;
    }

    /**
     * Updates the icon, sends message 9 to the service with the mode as the first argument,
     * optionally toasts, and logs. A mode outside the four mapped ones is logged with a null
     * value.
     */
    private void changePlayMode(int mode, boolean showToast) {
        final int resId = applyPlayModeIcon(mode);
        sendMessageToService(9, mode, 0, null);
        if (showToast) {
            PlaybackDialogs.showToast(this, resId);
        }

        Log.d("PlayerActivity", "playMode:" + mode);
        if (musicInfo != null) {
            HashMap<Integer, String> modeNames = new HashMap<Integer, String>();
            modeNames.put(NeteaseMusicUtils.PLAY_MODE_SINGLE, "single");
            modeNames.put(NeteaseMusicUtils.PLAY_MODE_LIST, "circulation");
            modeNames.put(NeteaseMusicUtils.PLAY_MODE_RANDOM, "random");
            modeNames.put(4, "order");
            EventLogger.logWithType(null, "click", "type", "playmodes", "name", "song", "value", modeNames.get(mode), "resourceid", "" + musicInfo.getId());
        }
    }

    @Override protected void scheduleCoverLoad(String albumCoverUrl, String albumLocalCoverUrl) {
        super.scheduleCoverLoad(albumCoverUrl, albumLocalCoverUrl);
        // Only the latest pending cover pair survives. The pair is sent as {remote, local}, the
        // order handleCustomMessage reads from msg.obj. During a disc switch the send waits 100
        // ms.
        handler.removeMessages(15);
        Message msg = handler.obtainMessage(15,
                new String[] {albumCoverUrl, albumLocalCoverUrl});
        handler.sendMessageDelayed(msg, discSwitching ? 100 : 0);
    }

    @Override
    public int getPlayerType() {
        // Player type 2. The same value is passed to getPlayMode in initViews and onStart.
        return 2;
    }

    @Override
    protected void toggleDlnaPopup() {
        // Proceeds only when lyrics are already visible or loadLyric succeeds in loading them.
        // Otherwise the disc view stays and nothing toggles.
        if (lyricView.getVisibility() != View.GONE || lyricView.loadLyric(getPlayerType(), musicInfo)) {
            Animation artistImageContainerAnim;
            if (artistImageContainer.getVisibility() == View.VISIBLE) {
                artistImageContainerAnim = new AlphaAnimation(1.0F, 0F);
            } else {
                artistImageContainerAnim = new AlphaAnimation(0F, 1.0F);
            }
            artistImageContainerAnim.setDuration(200L);
            artistImageContainer.setVisibility(artistImageContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            artistImageContainer.startAnimation(artistImageContainerAnim);
            // For unmatched local music the action row is left as it is, since that case shows the
            // match button instead.
            if (!isUnmatchedLocalMusic()) {
                musicOpContainer.setVisibility(musicOpContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
            RelativeLayout theTarget = lrcViewContainer;
            Animation theAnimation;
            // Leaving the lyrics returns to the disc. The needle is forced to state 2 and its
            // animation cleared, then toggleLyricAdjust re-syncs needle and spin with the
            // service's play state. Both disc children are cleared before the spin restarts on the
            // current one.
            if (theTarget.getVisibility() == View.VISIBLE) {
                theAnimation = new AlphaAnimation(1.0F, 0F);
                discHeadView.clearAnimation();
                needleState = 2;
                toggleLyricAdjust();
                discSwitcher.getChildAt(0).clearAnimation();
                discSwitcher.getChildAt(1).clearAnimation();
                discAnimator.setBackward();
                currentDiscView = (RelativeLayout) discSwitcher.getCurrentView();
                currentDiscView.startAnimation(discRotateAnimation);
            } else {
                theAnimation = new AlphaAnimation(0F, 1.0F);
                // Opening the lyrics hides the first-run guide if it was created.
                if(guideView != null) guideView.setVisibility(View.GONE);
            }
            theAnimation.setDuration(200L);
            toggleViewWithAnimation(theTarget, theAnimation);
            if (lyricView.getVisibility() != View.GONE) {
                EventLogger.logEvent("");

                if (musicInfo != null) {
                    EventLogger.logWithType(null, "click", "resourceid", "" + musicInfo.getId(), "type", "background", "name", "song");
                }
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        matchLyricView = (TextView) findViewById(R.id.musicMatchBtn);
        matchLyricView.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(this,
                R.drawable.play_btn_getlrc, R.drawable.play_btn_getlrc_prs, -1, -1));
        matchLyricView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");

                // Continues only when both checks return false. The first match over a mobile
                // connection asks for confirmation before startLyricMatch runs.
                if (!PlaybackDialogs.checkNetworkAvailable(PlayerActivity.this) &&
                        !PlaybackDialogs.checkWifiOnly(PlayerActivity.this)) {
                    if (AppPreferences.getPreferences().getBoolean("firstMatchMusicInMobile", true) &&
                            NetworkUtils.isMobileConnected()) {
                        DialogHelper.showMessageDialog(PlayerActivity.this, R.string.matchMusicCostFLowPrompt, R.string.goon,
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startLyricMatch();
                            }
                        });
                    } else {
                        startLyricMatch();
                    }
                }
            }
        });
        commentCountView = (TextView) findViewById(R.id.commentCount);
        commentCountView.setTextColor(NeteaseMusicUtils.createColorStateList(this, -1711276033, -1, 872415231));
        commentBtn = (ImageView) findViewById(R.id.commentBtn);
        commentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");

                if (musicInfo != null) {
                    EventLogger.logWithType(null, "click", "resourceid", "" + musicInfo.getId(), "type", "comment", "name", "song");
                }
                openComments();
            }
        });
        // Starts in the no-comment look: plain icon and hidden count until a count arrives.
        updateCommentIcon(true);
        downloadBtn = (ImageView) findViewById(R.id.downLoadBtn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadMusic();
            }
        });
        sourceNameBtn = (ImageView) findViewById(R.id.sourceName);
        sourceNameBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_icn_src,
                R.drawable.play_icn_src_prs, -1, R.drawable.play_icn_src_dis));
        sourceNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");


                if (musicInfo != null) {
                    EventLogger.logWithType(null, "click", "resourceid", "" + musicInfo.getId(), "type", "playlist", "name", "song");
                }
                createPlayDialog(musicInfo);
            }
        });


        preBtn = (ImageView) findViewById(R.id.preBtn);
        preBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this,
                R.drawable.play_btn_prev, R.drawable.play_btn_prev_prs, -1, -1));
        preBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");

                EventLogger.logEvent("");
                // Message 5 with no arguments goes to the service. The disc swipe sends the same
                // code with first argument 1.
                sendMessageToService(5, 0, 0, null);
            }
        });
        modeBtn = (ImageView) findViewById(R.id.modeBtn);
        modeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");

                // A null tag means applyPlayModeIcon has not run yet, so the list mode is assumed.
                // The next mode comes from getNextPlayMode for this player type.
                if(v.getTag() == null) {
                    v.setTag(NeteaseMusicUtils.PLAY_MODE_LIST);
                }

                int mode = (Integer)v.getTag();

                PlayerActivity.this.changePlayMode(NeteaseMusicUtils.getNextPlayMode(getPlayerType(), mode), true);
            }
        });

        // Shows the stored mode for player type 2 without a toast. The returned string id is not
        // needed here.
        applyPlayModeIcon(NeteaseMusicUtils.getPlayMode(2));

        moreBtn = (ImageView) findViewById(R.id.moreBtn);
        moreBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_icn_more,
                R.drawable.play_icn_more_prs, -1, -1));
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");

                // The more menu needs a track. Without one the click only logs the empty event.
                if (musicInfo == null) {
                    return;
                }

                EventLogger.logWithType(null, "click", "resourceid", "" + musicInfo.getId(), "type", "more", "name", "song");

                rewardHelper.dismissBadge(musicInfo.canReward());

                boolean isDownload;

                // The download state is read from downloadBtn's tag. A null or non-Boolean tag
                // counts as not downloaded.
                if (downloadBtn.getTag() instanceof Boolean) {
                    isDownload = (Boolean) downloadBtn.getTag();
                } else {
                    isDownload = false;
                }


                String title = NeteaseMusicApplication.getInstance().getString(R.string.musicTitle, musicInfo.getMusicNameAndTransNames(null, true, true));
                CharSequence subtitle = musicInfo.getThirdTitle(isDownload);

                // The quality entry of the menu calls back into showQualityDialog.
                MusicActionDialog.show(PlayerActivity.this, title, subtitle, BottomSheetMenuFactory.getMusicMenuItems(PlayerActivity.this, musicInfo, new MusicInfoBottomSheet.OnActionListener() {
                    @Override
                    public void onAction() {
                        showQualityDialog();
                    }
                }), true);
            }
        });
        discHeadView = (ImageView) findViewById(R.id.discHead);
        discSwitcher = (PlayerDiscViewFlipper) findViewById(R.id.discSwitcher);
        discSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the disc switches the album cover switcher's view.
                albumCoverSwitcher.switchView();
            }
        });
        discSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press offers one item that saves the current track's cover to the path
                // built from its album. With no track the selection does nothing.
                String[] items = new String[]{getString(R.string.saveAlbumCover)};
                DialogHelper.buildListDialog(PlayerActivity.this, null, items, null, null, -1, true,
                        new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (musicInfo != null) {
                            // Save the album cover to the phone
                            FrescoImageHelper.saveImage(PlayerActivity.this,
                                    musicInfo.getAlbumCoverUrl(), new File(ImageUrlUtils.getAlbumCoverPath(
                                            musicInfo.getAlbum())));
                        }
                    }
                }, true);
                return true;
            }
        });
        discSwitcher.setOnPlayerDiscListener(new PlayerDiscViewFlipper.OnPlayerDiscListener() {
            @Override
            public void onSwitchStart(boolean isLeft) {
                if (artistImageContainer.getVisibility() != View.GONE) {
                    requestMiGuInfo();
                    discSwitching = true;
                    discAnimator.setBackward();
                }
            }

            @Override
            public void onSwitchEnd(boolean result, boolean dragging, boolean isLeft) {
                discSwitching = false;
                if (result) {
                    setTitle(subtitleTexts[1]);
                    setSingerName(tagTexts[1]);
                    refreshStarState(MusicInfo.isStarred(ids[1]));
                } else if (!result && !dragging) {
                    EventLogger.logEvent("");

                    EventLogger.logEvent("");
                    discSwitcher.setGestureEnable(false);
                    sendMessageToService(isLeft ? 4 : 5, 1, 0, null);
                    currentDiscView = (RelativeLayout) discSwitcher.getCurrentView();
                    discSwitcher.getNextView().clearAnimation();
                    discAnimator.reset();
                    discAnimator.setBackward();
                    currentDiscView.startAnimation(discRotateAnimation);
                } else if (dragging) {
                    currentDiscView = (RelativeLayout) discSwitcher.getCurrentView();
                    discSwitcher.getNextView().clearAnimation();
                    discAnimator.reset();
                    discAnimator.setBackward();
                    currentDiscView.startAnimation(discRotateAnimation);
                }
                // After a completed switch the needle drops again, unless playback is paused.
                if (!PlayService.isPaused() && result) {
                    bindShareViews();
                }
            }

            @Override
            public void onDiscSelected(Boolean isLeft) {
                // Slot mapping shared with onDiscPreload: null gives 1, a left disc gives 0 and a
                // right disc gives 2. For example, isLeft true shows subtitleTexts[0].
                int index = isLeft == null ? 1 : (isLeft ? 0 : 2);
                setTitle(subtitleTexts[index]);
                setSingerName(tagTexts[index]);
                refreshStarState(MusicInfo.isStarred(ids[index]));
            }

            @Override
            public void onDiscPreload(Boolean isLeft) {
                int index = isLeft == null ? 1 : (isLeft ? 0 : 2);
                // Preloads the neighbouring cover into the first child of the disc view that is
                // not showing, using the same slot mapping.
                loadCoverImage((ImageView) ((ViewGroup) discSwitcher.getNextView()).getChildAt(0),
                        coverUrls[index], urls[index]);
            }
        });
        currentDiscView = (RelativeLayout) discSwitcher.getCurrentView();

        // Pivot in pixels for the needle swing, read from a dimension so it matches the layout.
        int rotateAnchor = getResources().getDimensionPixelSize(R.dimen.playerDiscNeedleOffset);
        // Spins the disc about its centre, one turn per 25 seconds, forever. fillAfter keeps the
        // last angle when the animation stops.
        discRotateAnimation = new RotateAnimation(0F, 360F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        discRotateAnimation.setDuration(25000L);
        discRotateAnimation.setInterpolator(discAnimator);
        discRotateAnimation.setRepeatCount(Animation.INFINITE);
        discRotateAnimation.setRepeatMode(-1);
        discRotateAnimation.setFillAfter(true);
        discRotateAnimation.setFillEnabled(true);

        // Drops the needle over 300 ms from -25 to 0 degrees, and fillAfter holds it on the disc.
        needleInAnimation = new FixedRotateAnimation(-needleSwingDistance, 0F, rotateAnchor, rotateAnchor);
        needleInAnimation.setDuration(300L);
        needleInAnimation.setRepeatCount(0);
        needleInAnimation.setFillAfter(true);
        needleInAnimation.setFillEnabled(true);
        needleInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                needleState = 1;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Once the needle rests on the disc, the disc starts spinning and the out
                // animation's fixed angle is set to Integer.MIN_VALUE.
                needleState = 2;
                startRotation(discAnimator);
                needleOutAnimation.setFixedAngle(Integer.MIN_VALUE);
            }
        });

        needleOutAnimation = new FixedRotateAnimation(0F, -needleSwingDistance, rotateAnchor, rotateAnchor);
        needleOutAnimation.setDuration(300L);
        needleOutAnimation.setRepeatCount(0);
        needleOutAnimation.setFillAfter(true);
        needleOutAnimation.setFillEnabled(true);
        needleOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                needleState = 3;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The lifted state is recorded only when getLastTime reports 1.0 or more. Below
                // that needleState stays at 3, and the disc and the in animation are left
                // untouched.
                if (needleOutAnimation.getLastTime() < 1.0F) {
                    return;
                }

                needleState = 4;
                discAnimator.setBackward();
                needleInAnimation.setFixedAngle(Integer.MIN_VALUE);
            }
        });

        // Looked up last. hidePlayerPanel, toggleDlnaPopup and handleMessageFlag all depend on it.
        musicOpContainer = findViewById(R.id.musicOpContainer);
    }

    @Override public void toggleViewWithAnimation(View target, Animation animation) {
        super.toggleViewWithAnimation(target, animation);
        // For unmatched local music the match button appears when the lyrics are hidden, or when
        // they are shown but no lyric is loaded.
        if (isUnmatchedLocalMusic()) {
            if (lyricView.getVisibility() == View.VISIBLE) {
                matchLyricView.setVisibility(lyricView.getLyric() == null ? View.VISIBLE
                        : View.GONE);
            } else {
                matchLyricView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void addMusicToPlayerQuietly(MusicInfo musicInfo) {
        super.addMusicToPlayerQuietly(musicInfo);
        // Makes the needle visible and re-syncs needle and spin with the play state through
        // toggleLyricAdjust. A non-null track's cover then goes onto the current disc.
        discAnimator.setBackward();
        discHeadView.setVisibility(View.VISIBLE);
        toggleLyricAdjust();
        if (musicInfo != null) {
            loadCoverImage((ImageView) ((ViewGroup) discSwitcher.getCurrentView()).getChildAt(0),
                    musicInfo.getAlbumCoverUrl(), musicInfo.getLocalAlbumCoverUrl());
        }
    }

    private void toggleLyricAdjust() {
        // Play state 3 starts the spin and drops the needle if it is not already down. State 1
        // lifts it. Any other state leaves the needle and disc alone.
        int state = PlayService.getPlayState();
        if (state == 3) {
            startRotation(discAnimator);
            if (needleState != 2) {
                needleInAnimation.setFixedAngle(0);
                bindShareViews();
            }
        } else if (state == 1) {
            needleOutAnimation.setFixedAngle(-needleSwingDistance);
            requestMiGuInfo();
        }
    }

    @Override
    protected void showFreeFlowGuide() {
        // && binds tighter than ||, so this holds when either the source is type 1 and its id is
        // in MyMusicFragment, or the track is starred or a private cloud song. In the first case
        // musicInfo can still be null, which leads to the failure toast.
        if (playExtraInfo != null && playExtraInfo.getSourceType() == 1
                && MyMusicFragment.containsEntry(playExtraInfo.getSourceId()) || musicInfo != null && (musicInfo
                .isStarred() || musicInfo.isPrivateCloudSong())) {
            int msgResId = R.string.alreadyAddToDownloadQueue;

            if (NetworkUtils.isMobileConnected()) {
                msgResId = R.string.downloadInMobileNetwork;
            }
            if (musicInfo == null) {
                PlaybackDialogs.showToast(PlayerActivity.this, R.string.downloadFailPrompt);
            } else {
                DownloadService.startDownload(this, musicInfo);
                PlaybackDialogs.showToast(PlayerActivity.this, msgResId);
            }
        } else {
            // Tracks that fit neither case keep the base class behaviour.
            super.showFreeFlowGuide();
        }
    }

    @Override
    protected void loadCoverImage(final ImageView imageView, String albumCoverUrl,
                                  String albumLocalCoverUrl) {
        // Nulls become empty strings so the concatenated tag is always a string. For example,
        // remote "a" with a null local path gives tag "a".
        albumCoverUrl = albumCoverUrl == null ? "" : albumCoverUrl;
        albumLocalCoverUrl = albumLocalCoverUrl == null ? "" : albumLocalCoverUrl;
        final String tag = albumCoverUrl + albumLocalCoverUrl;
        // Skips the load when the view already shows this exact pair. A successful load stores the
        // tag. A failure stores "" so the same pair is tried again next time.
        if (!tag.equals(imageView.getTag())) {
            FrescoImageHelper.setLowResImage((DraweeView) imageView, albumLocalCoverUrl,
                    PlayService.getCoverImageUrl(albumCoverUrl), new FrescoImageHelper.LifecycleImageListener(
                            this) {

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            imageView.setTag("");
                        }

                        @Override
                        public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bf,
                                                  ExecutorSupplier su) {
                            imageView.setTag(tag);
                        }
                    });
        }
    }

    @Override protected void handleCustomMessage(Message msg) {
        if (discSwitching) {
            // During a disc switch a fresh message with the same what and obj is posted 100 ms
            // later, because a handled Message must not be re-sent. This repeats until the switch
            // ends.
            handler.sendMessageDelayed(handler.obtainMessage(msg.what, msg.obj), 100);
        } else {
            loadCoverImage((ImageView) ((ViewGroup) discSwitcher.getCurrentView()).getChildAt(0),
                    ((String[])msg.obj)[0], ((String[])msg.obj)[1]);
        }
    }

    @Override
    protected void resetPlayback(boolean animated) {
        // Lifts the needle and steers the spin through setBackward before the base class resets
        // playback.
        requestMiGuInfo();
        discAnimator.setBackward();
        super.resetPlayback(animated);
    }

    @Override protected void setPlayerProgress(int position) {
        // When the secondary progress is above 10000 while progress is still 0, the bar shows
        // loading and the disc spins unless a switch is running. Otherwise loading stops, only
        // positive positions are applied, and the spin is steered through setBackward.
        if (playSeekBar.getSecondaryProgress() > 10000 && playSeekBar.getProgress() == 0) {
            playSeekBar.startLoading();
            if (!discSwitcher.isSwitching()) {
                startRotation(discAnimator);
            }
        } else {
            playSeekBar.stopLoading();
            if (position > 0) {
                playSeekBar.setProgress(position);
            }
            discAnimator.setBackward();
        }
    }

    @Override
    protected void setPlayingState(boolean isPlaying) {
        // Only forwards the state to the disc flipper. Needle and spin changes come from the other
        // callbacks.
        discSwitcher.setPlaying(isPlaying);
    }

    @Override
    protected void handleBaseMessage(Message msg) {
        super.handleBaseMessage(msg);
        // Runs after the base class. 12 merges fresh track data, 20 and 19 report the lyric match
        // result, 34 updates the download icon, and 10 re-enables the disc swipe that onSwitchEnd
        // disabled.
        if (msg.what == 12) {
            updateMusicInfo((MusicInfo) msg.obj);
        } else if (msg.what == 20) {
            PlaybackDialogs.showToastGlobal(R.string.getLISucHint);
        } else if (msg.what == 19) {
            getLIFailed();
        } else if (msg.what == 34) {
            // Message 34 applies only when its first argument is 1 and the Long in obj is the
            // current track's id. The second argument equal to 1 is what is passed on to
            // setDownloadIcon.
            if (musicInfo != null && msg.arg1 == 1 && musicInfo.getId() ==
                    (Long) msg.obj) {
                setDownloadIcon(downloadBtn, msg.arg2 == 1);
            }
        } else if (msg.what == 10) {
            discSwitcher.setGestureEnable(true);
        }
    }

    @Override
    public ResourceStatusTask.StatusCallback createCommentCountParams() {
        ResourceStatusTask.StatusCallback statusCallback = new ResourceStatusTask.StatusCallback() {
            @Override
            public void onStatusUpdate(int resourceType, long resourceId, int status) {
                // Updates for any other resource type or id are ignored. The reported status is
                // stored as the comment count.
                if (getResourceType() == resourceType && getResourceId() == resourceId) {
                    if (musicInfo != null) {
                        musicInfo.setCommentCount(status);
                        updateCommentCount(musicInfo.getCommentCount());
                    }
                }
            }
        };
        return statusCallback;
    }

    @Override
    public void onCommentCountChanged(int resourceType, long resourceId, int diff) {
        if (musicInfo != null) {
            // Adds the signed change to the stored count, for example 5 plus 1 gives 6, then
            // redraws. The resource arguments are not checked.
            musicInfo.setCommentCount(musicInfo.getCommentCount() + diff);
            updateCommentCount(musicInfo.getCommentCount());
        }
    }

    @Override
    protected boolean handleMessageFlag(Object message, boolean checkDownload) {
        // Only MusicInfo payloads are handled here. Anything else returns false.
        if (!(message instanceof MusicInfo)) {
            return false;
        }
        if(!PlayService.isPaused()) {
            bindShareViews();
        }

        MusicInfo messageMusicInfo = (MusicInfo) message;
        onReceiveMusicInfo(messageMusicInfo);

        playExtraInfo=messageMusicInfo.getMusicSource();
        // A new track, meaning no previous track or a different id, gets a full reset of lyrics,
        // comment count and action controls, and the base result is returned. The same id only
        // refreshes the views and returns false.
        if (musicInfo == null || messageMusicInfo == null
                || musicInfo.getId() != messageMusicInfo.getId()) {
            musicInfo = messageMusicInfo;
            lyricView.clearLyric();
            resetCommentCount();
            if (lyricView.getVisibility() == View.VISIBLE) {
                lyricView.loadLyric(getPlayerType(), musicInfo);
            }
            if (artistImageContainer.getVisibility() == View.VISIBLE) {
                musicOpContainer.setVisibility(View.VISIBLE);
            }
            matchLyricView.setVisibility(View.GONE);
            if (isUnmatchedLocalMusic()) {
                musicOpContainer.setVisibility(View.GONE);
                matchLyricView.setVisibility(View.VISIBLE);
            } else {

                // Comment, download and like controls follow isMusicOperable. The action row stays
                // hidden while the lyrics are showing.
                commentCountView.setEnabled(isMusicOperable());
                downloadBtn.setEnabled(isMusicOperable());
                commentBtn.setEnabled(isMusicOperable());

                likeButton.setEnabled(isMusicOperable());
                if (lyricView.getVisibility() == View.VISIBLE) {
                    musicOpContainer.setVisibility(View.GONE);
                }
            }
            setDownloadIcon(downloadBtn, checkDownload);
            likeButton.setVisibility(View.VISIBLE);
            // A match started for an earlier track is abandoned: the button text and tag are reset
            // and the service is sent message 18.
            if (matchLyricView.getTag() != null
                    && ((Long) matchLyricView.getTag()).longValue() != musicInfo.getId()) {
                matchLyricView.setText(R.string.getLI);
                matchLyricView.setTag(null);
                sendMessageToService(18, 0, 0, null);
                clearLyricMatch();
            }
            modeBtn.setVisibility(View.VISIBLE);
            rewardHelper.setBadgeVisible(musicInfo.canReward());
            return super.handleMessageFlag(message, checkDownload);
        }
        musicInfo = messageMusicInfo;
        refreshMusicViews(musicInfo);
        refreshStarState(MusicInfo.isStarred(getMatchedMusicIdOrZero(musicInfo)));
        return false;
    }

    @Override
    protected void setBufferingState(boolean isBuffering) {
        // Buffering drops the needle and the end of buffering lifts it, through the shared
        // cancel-then-post helpers.
        if (isBuffering) {
            bindShareViews();
        } else {
            requestMiGuInfo();
        }
    }

    @Override
    protected void setLoadingState() {
        // Spins the disc while loading, except during a disc switch, whose own end handler
        // restarts the spin.
        if (!discSwitcher.isSwitching()) {
            startRotation(discAnimator);
        }
    }

    private void getLIFailed() {
        matchLyricView.setText(R.string.getLI);
        // Clearing the tag lets startLyricMatch run again for the same track.
        matchLyricView.setTag(null);
        PlaybackDialogs.showToast(PlayerActivity.this, R.string.getLIFailHint);
    }

    protected void updateMusicInfo(MusicInfo newMusicInfo) {
        if (musicInfo != null) {
            // Fresh data is merged into the current object rather than replacing it. Local tracks
            // also take the matched id, so the star state below is looked up by that id.
            musicInfo.updateCurMusicInfo(newMusicInfo);
            if (musicInfo instanceof LocalMusicInfo) {
                ((LocalMusicInfo)musicInfo).setMatchId(newMusicInfo.getMatchedMusicId());
            }
            setTitle(musicInfo.getMusicNameAndTransNames(null, false));
            setSingerName(musicInfo.getSingerName());
            refreshStarState(MusicInfo.isStarred(getMatchedMusicIdOrZero(musicInfo)));
            matchLyricView.setVisibility(View.GONE);
            // The action row is the opposite of the lyrics view. The cover goes through
            // scheduleCoverLoad, so it is also delayed during a disc switch.
            musicOpContainer.setVisibility(lyricView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            invalidateOptionsMenu();
            scheduleCoverLoad(musicInfo.getAlbumCoverUrl(), musicInfo.getLocalAlbumCoverUrl());
            if (lyricView.getVisibility() == View.VISIBLE) {
                lyricView.loadLyric(getPlayerType(), musicInfo);
            }
        }
    }

    @Override
    protected void setLoadingStateUnused(boolean isLoading) {
        // All four song controls follow the flag together.
        commentBtn.setEnabled(isLoading);
        downloadBtn.setEnabled(isLoading);
        commentCountView.setEnabled(isLoading);
        likeButton.setEnabled(isLoading);
    }

    @Override
    protected void onResume() {
        currentDiscView = (RelativeLayout) discSwitcher.getCurrentView();

        // Waits config_mediumAnimTime ms, then clears the interpolator offsets and restarts the
        // spin on the disc current at resume time. If the bar is still loading it calls
        // setBackward.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                discAnimator.clearOffsets();
                currentDiscView.startAnimation(discRotateAnimation);
                if (playSeekBar.isLoading()) {
                    discAnimator.setBackward();
                }
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Only after the screen has been stopped. The icon is re-applied when the stored mode
        // differs from the Integer tag, which equals compares by value.
        if (stopped) {
            int mode = NeteaseMusicUtils.getPlayMode(2);
            if (modeBtn.getTag() == null || !modeBtn.getTag().equals(mode)) {
                applyPlayModeIcon(mode);
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The spin is cleared while the screen is hidden. onResume starts it again.
        currentDiscView.clearAnimation();
    }

    public TextView refreshDlnaState() {
        return matchLyricView;
    }

    private boolean hasValidTrack() {
        // Only a track with a positive id counts, which is what the first-run guide requires.
        return musicInfo != null && musicInfo.getId() > 0L;
    }

    private void clearLyricMatch() {
        sendMessageToService(18, 0, 0, null);
    }

    private void startLyricMatch() {
        // No new request is made while the tag already holds this track's id. Only local tracks
        // send message 17, with the id narrowed to int, so only its low 32 bits travel, and the
        // file path. For other tracks only the button text and tag change.
        if (musicInfo != null && (matchLyricView.getTag() == null
                || ((Long) matchLyricView.getTag()).longValue() != musicInfo.getId())) {
            matchLyricView.setText(R.string.getLIGettingHint);
            matchLyricView.setTag(musicInfo.getId());
            if (musicInfo instanceof LocalMusicInfo) {
                sendMessageToService(17, (int)musicInfo.getId(), 0,
                        ((LocalMusicInfo)musicInfo).getFilePath());
            }
        }
    }

    private void resetCommentCount() {
        updateCommentCount(0);
    }

    private void updateCommentCount(int count) {
        // A count of 0 or less shows the plain icon and hides the count, leaving the tag and
        // margin as they were.
        updateCommentIcon(count <= 0);

        if (count > 0) {
            commentCountView.setTag(Integer.valueOf(count));
            commentCountView.setText(count > 999 ? "999+" : String.valueOf(count));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    commentCountView.getLayoutParams();

            // Right margin by digit count: 7 gives 20 dp, 50 gives 16 dp, 500 gives 11 dp, and
            // 1500, shown as "999+", gives 6 dp. Screens with density at or below 1.5 get 2 dp
            // more.
            params.rightMargin = NeteaseMusicUtils.dpToPx(count < 10 ? 20.0F
                    : count <= 99 ? 16 : count <= 999 ? 11 : 6);

            float scaleDensity = getResources().getDisplayMetrics().density;
            if (scaleDensity <= 1.5F) {
                params.rightMargin += NeteaseMusicUtils.dpToPx(2.0F);
            }
        }
    }

    private void updateCommentIcon(boolean isNoComment) {
        if (isNoComment) {
            commentBtn.setImageDrawable(NeteaseMusicUtils.createPressedDrawable(
                    R.drawable.play_icn_cmt, R.drawable.play_icn_cmt_prs));
        } else {
            commentBtn.setImageDrawable(NeteaseMusicUtils.createPressedDrawable(
                    R.drawable.play_icn_cmt_number, R.drawable.play_icn_cmt_number_prs));
        }
        commentCountView.setVisibility(isNoComment ? View.GONE : View.VISIBLE);
        if (getThemeConfig().needsIconTint()) {
            ThemeUtils.setDrawableColor(commentBtn.getDrawable(), -5394765);
        }
    }

    @Override
    protected void refreshStarState(boolean isStar) {
        likeButton.setImageDrawable(NeteaseMusicUtils.createPressedDrawable(
                isStar ? R.drawable.play_icn_loved : R.drawable.play_icn_love,
                isStar ? R.drawable.play_icn_loved_prs : R.drawable.play_icn_love_prs));
        if (getThemeConfig().needsIconTint()) {
            int colorFilter = isStar ? -7328981 : -5394765;
            ThemeUtils.setDrawableColor(likeButton.getDrawable(), colorFilter);
        }
    }

    @Override
    public void setPlayButtonState(boolean isPlay) {
        if (isPlay) {
            // The Boolean tag records the icon shown, so the drawable is rebuilt only when the
            // state flips. A null tag always builds it. The tint is still applied on every call.
            if (playButton.getTag() == null || !(Boolean)playButton.getTag()) {
                playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_pause,
                        R.drawable.play_btn_pause_prs, -1, -1));
                playButton.setTag(true);
            }
        } else {
            if (playButton.getTag() == null || (Boolean)playButton.getTag()) {
                playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_btn_play,
                        R.drawable.play_btn_play_prs, -1, -1));
                playButton.setTag(false);
            }
        }
        if (getThemeConfig().needsIconTint()) {
            ThemeUtils.setDrawableColor(playButton.getDrawable(), -5394765);
        }
    }

    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, PlayerActivity.class.getName());
        // REORDER_TO_FRONT brings an existing player to the front instead of stacking another. The
        // context must be an Activity, because the slide transition is applied through that cast.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.player_slide_in_right, R.anim.player_slide_out_left);
    }
}
