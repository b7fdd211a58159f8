/*
 * Runs the live-broadcast screen. It plays one of the live streams in a video view, draws
 * scrolling barrage text over it in landscape, and hosts a tabbed pager with a discussion tab, an
 * introduction tab and, when voting is enabled, a contribution ranking. Startup goes from onCreate
 * or onNewIntent into loadLiveFromIntent, which starts a poll thread and a LoadLiveTask;
 * bindLiveInfo then builds the quality, artist and tab UI and starts playback through
 * handleLiveStatus. The poll loop merges online count, status and vote totals into the shared
 * liveInfo and hands new barrages to the overlay and the discussion tab, posting its UI work back
 * through uiHandler. Votes are counted locally at once and sent in batches by uiHandler message 2,
 * and every orientation change rebuilds most of the layout through updateLayoutForOrientation.
 */
package com.netease.cloudmusic.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.LiveContributeFragment;
import com.netease.cloudmusic.fragment.LiveDetailFragment;
import com.netease.cloudmusic.fragment.LiveDiscussFragment;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.ArtistLive;
import com.netease.cloudmusic.meta.Barrage;
import com.netease.cloudmusic.meta.LiveInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.poststatus.ShareStatusTask;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.LiveVoteView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.NeteaseMusicViewFlipper;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.ui.dialog.ChoiceItem;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.VideoView;

/**
 * Most controls share the single onClick below, which dispatches on view id. Quality rows, artist
 * rows and a few forwarding buttons have their own listeners and reuse that dispatch through
 * performClick.
 */
public class LiveActivity extends TabPagerActivity implements View.OnClickListener {

    /**
     * Half the vote flag's width in pixels. updateVoteBar uses it to keep the red label clear of
     * the flag and to shift the flag left when red leads.
     */
    private static final int voteFlagHalfWidth = NeteaseMusicUtils.dpToPx(33);

    /**
     * Static, so it outlives any one activity: it maps a live id to the artist this user supports
     * there. bindLiveInfo seeds it from the server only when there is no entry yet,
     * switchSupportArtist overwrites it, and onCreate refills it from saved state. Whether an
     * entry exists is also passed to getLiveInfo in LoadLiveTask.
     */
    private static final LongSparseArray<Long> artistSupportMap = new LongSparseArray<>();

    private VideoView videoView;
    private View bufferingIndicator;
    private DanmakuSurfaceView barrageView;

    private CheckBox barrageToggleBtn;
    private View barrageEditBtn;
    private EditText barrageEdit;
    private View backBtn;
    private View postButton;
    private RelativeLayout barrageEditBlock;
    private ImageView colorWhiteBtn;
    private ImageView colorBlueBtn;
    private ImageView colorPinkBtn;
    private ImageView colorYellowBtn;
    private ImageView colorGreenBtn;
    private ImageView colorPurpleBtn;
    private ImageView colorRedBtn;
    /**
     * Full-alpha ARGB value, always one of the seven palette colors unless the stored preference
     * is outside 1–7, in which case it stays 0. sendComment clears the alpha byte before sending.
     */
    private int barrageColor;
    /**
     * Ids of barrages this client sent and drew locally. The poll loop checks them so the same
     * barrage is not drawn a second time when the server returns it.
     */
    private RecentBarrageCache recentBarrages = new RecentBarrageCache();
    /**
     * Raw text of the last barrage sent. SendBarrageTask compares white text against it to drop an
     * immediate repeat, and resets it to "" on error.
     */
    private String lastBarrageContent = "";
    private HandlerThread pollThread;
    /**
     * Bound to pollThread's looper and replaced each time loadLiveFromIntent runs, so poll
     * requests never run on the main thread.
     */
    private Handler pollHandler;

    private TextView infoTitle;
    private TextView infoSubTitle;
    private TextView loadFailView;
    private com.afollestad.materialdialogs.MaterialDialog barrageDialog;
    private com.afollestad.materialdialogs.MaterialDialog artistDialog;

    private View menuBar;
    private TextView videoTitle;
    private TextView videoSubTitle;
    private View titleContainer;
    private ImageView fullScreenBtn;
    private ImageView fullScreenBtn2;
    private TextView switchScreenBtn, switchScreenFullBtn, videoQualityBtn;
    private ImageView videoShareBtn;
    private View controlBar;
    private LiveVoteView voteBtn;
    private LinearLayout artistContainer;
    private ViewGroup mvQualityWindow;
    private View videoQualityWindowContainer;
    private NeteaseMusicSimpleDraweeView supportIcon;
    private NeteaseMusicSimpleDraweeView supportFullIcon;
    private TextView voteLeftCount;
    private View supportArtistContainer;
    private ViewGroup rightBar;
    /**
     * qualityIndex picks an entry in liveInfo.getStreams()[screenIndex], and screenIndex picks
     * both the screen name and the stream list. Both start at 0. Changing either is followed by
     * uiHandler message 3, which replays with the new pair.
     */
    private int qualityIndex, screenIndex;
    private View liveMask;
    private EditText commentEditView;
    private CustomThemeTextView commentSendBtn;
    private ViewGroup liveCommentAction;
    private ViewGroup liveContentContainer;
    private ImageView voteFlag;
    private NeteaseMusicViewFlipper contentFlipper;
    private NeteaseMusicViewFlipper innerFlipper;
    private NeteaseMusicViewFlipper infoFlipper;
    private TextView emptyText;

    private ViewGroup videoBlock;
    private View videoBackBtn;

    private TextView voteRed;
    private TextView voteWhite;
    private ProgressBar voteBar;
    private View voteContainer;
    private LiveOrientationListener orientationListener;
    private boolean orientationWasEnabled;
    private ViewGroup loadingView;

    private NeteaseMusicViewPager videoDetailViewPager;
    private ViewGroup viewPagerContainer;
    private long liveId;
    private LiveInfo liveInfo;
    /**
     * Written on the main thread in onStop and onResume and read on the poll thread. volatile
     * makes the poll loop see the change on its next tick.
     */
    private volatile boolean wasStopped;

    /**
     * 0 means no artist is chosen. The vote button then opens an artist chooser instead of voting.
     */
    private long supportArtistId;
    private String supportArtistName;
    /**
     * Votes tapped but not yet sent. Only the main thread changes it, through showVoteBubble and
     * message 2.
     */
    private int pendingVotes = 0;

    /**
     * Created on the main thread during construction, so it runs there. Message 1 hides the
     * overlay controls, message 2 sends the batched votes, and message 3 restarts playback with
     * the current screen and quality.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideControlsRunnable.run();
                    break;
                case 2:
                    // Copies and zeroes the counter before submitting. Taps made while the request
                    // is in flight start a new batch instead of being sent again.
                    if (pendingVotes != 0) {
                        final int votes = pendingVotes;
                        pendingVotes = 0;
                        NeteaseAsyncTask.submit(new Runnable() {
                            @Override
                            public void run() {
                                final PageValue pageValue = new PageValue();
                                // Runs on a background task. pageValue receives a number that the
                                // reply handler treats as the server's count of votes left.
                                final boolean success = ApiClient.getInstance().vote(liveInfo.getId(), supportArtistId, votes, pageValue);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            // The server count is applied only when it is not -1
                                            // and is below the local count. Example: local 7 and
                                            // server 5 gives 5, and local 7 with server 8 is
                                            // ignored. With local 3 and server 0, the count is set
                                            // to 1, not 0.
                                            if (pageValue.getIntValue() != -1 && liveInfo.getVoteLeftCount() > pageValue.getIntValue()) {
                                                if (liveInfo.getVoteLeftCount() > 1 && pageValue.getIntValue() == 0) {
                                                    liveInfo.setVoteLeftCount(1);
                                                } else {
                                                    liveInfo.setVoteLeftCount(pageValue.getIntValue());
                                                }
                                                updateVoteCount(liveInfo.getVoteLeftCount());
                                            }
                                        } else {
                                            // On failure the batch is refunded. Local 4 after
                                            // sending 6 votes becomes 10.
                                            liveInfo.setVoteLeftCount(liveInfo.getVoteLeftCount() + votes);
                                            updateVoteCount(liveInfo.getVoteLeftCount());
                                        }
                                    }
                                });
                            }
                        });
                    }
                    break;
                case 3:
                    // Rereads liveInfo at run time, so a quality or screen change made within the
                    // 100 ms delay is still honored.
                    playLive(liveInfo);
                    break;
            }
        }
    };

    /**
     * Sends one barrage or comment in the background and, on success, shows it in the overlay and
     * the discussion tab. color arrives with its alpha byte cleared, and isWhiteBarrageColor puts
     * full alpha back before comparing, so 0xffffff still counts as white.
     */
    class SendBarrageTask extends NeteaseAsyncTask {

        private long liveId;
        private long artistId;
        private int color;
        private String content;
        private boolean whiteText;

        public SendBarrageTask(Context context, long liveId, int color, String content, long artistId) {
            super(context);
            this.liveId = liveId;
            this.color = color;
            this.content = content;
            this.artistId = artistId;
            whiteText = isWhiteBarrageColor(color);
        }

        @Override
        protected void onError2(Throwable throwable) {
            super.onError2(throwable);
            // Clearing the remembered text lets the user resend the same white text after a
            // failure instead of having it dropped as a repeat.
            lastBarrageContent = "";
        }

        /**
         * Accepts the null char, tab, line feed, carriage return and the listed ranges. Other
         * control units such as 0x01 to 0x08 and lone surrogate units between 0xD800 and 0xDFFF
         * fall outside them and are dropped by sendBarrage.
         */
        private boolean isValidXmlChar(char c) {
            return c == 0x0 ||
                    c == 0x9 ||
                    c == 0xA ||
                    c == 0xD ||
                    c >= 0x20 && c <= 0xD7FF ||
                    c >= 0xE000 && c <= 0xFFFD ||
                    c >= 0x10000 && c <= 0x10FFFF;
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return sendBarrage((Void[]) params);
        }

        /**
         * Records the text as last sent before any check, so a second tap with the same text is
         * caught even while the first request is pending.
         */
        protected Pair<Integer, String> sendBarrage(Void... params) {
            String lastBarrage = lastBarrageContent;
            String currentContent = content;
            lastBarrageContent = currentContent;
            // Only white text is filtered. The loop walks UTF-16 units: a valid surrogate pair
            // yields a supplementary code point, which is copied whole, and its second unit is
            // skipped by i++. Any other unit is kept only if isValidXmlChar accepts it.
            if (whiteText) {
                StringBuffer contentBuffer = new StringBuffer();
                for (int i = 0; i < content.length(); i++) {
                    char c = content.charAt(i);
                    int codePoint = content.codePointAt(i);
                    if (Character.isSupplementaryCodePoint(codePoint)) {
                        contentBuffer.appendCodePoint(codePoint);
                        i++;
                    } else if (isValidXmlChar(c)) {
                        contentBuffer.append(c);
                    }
                }
                currentContent = contentBuffer.toString();
                // White text that is blank after filtering, equal to the previous text, or matched
                // by the URL pattern never reaches the server. A 200 result with a random UUID is
                // returned instead, so handleResult treats it as sent and shows it locally.
                if (StringUtils.isBlank(currentContent) || currentContent.equals(lastBarrage) || currentContent.matches(".*[http|https|ftp]\\://[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{1,3}(/\\S*)?.*")) {
                    return Pair.create(200, UUID.randomUUID().toString());
                }
            }
            // Colored text and filtered white text that passes the checks are sent here. The
            // filtered text is what goes out, while handleResult later displays the unfiltered
            // content.
            return ApiClient.getInstance().sendBarrage(liveId, color, currentContent, artistId);
        }

        @Override
        protected void onResult(Object result) {
            handleResult((Pair<Integer, String>) result);
        }

        protected void handleResult(Pair<Integer, String> result) {
            final int statusCode = result.first;
            final String barrageId = result.second;
            // A null id counts as failure even with status 200.
            if (statusCode == 200 && barrageId != null) {
                // Drawn in the overlay only when it is showing. The id is recorded only then, so
                // the poll loop skips the echo only when a local copy was actually drawn.
                if (barrageView != null && barrageView.isShown()) {
                    barrageView.a(createBarrageItem(content, color, System.currentTimeMillis(), (byte) 1));
                    recentBarrages.add(barrageId);
                }
                // Clears both draft fields, because updateLayoutForOrientation copies the draft
                // between them on rotation.
                hideSoftInput();
                barrageEdit.setText("");
                commentEditView.setText("");
                barrageEditBlock.setVisibility(View.GONE);
                // Brings the vote bar back in the states where it normally shows: landscape, or
                // portrait on the first tab.
                if (liveInfo != null && liveInfo.isVoteEnabled() && (isLandscape() || videoDetailViewPager.getCurrentItem() == 0)) {
                    rightBar.setVisibility(View.VISIBLE);
                }
                // Colored barrages cost liveInfo.getBarragePoint() points, and the toast states
                // that deduction. White ones get a plain success toast.
                if (!whiteText) {
                    PlaybackDialogs.showToastText(context, getString(R.string.postSuccessAndDeductPoint, liveInfo.getBarragePoint()));
                } else {
                    PlaybackDialogs.showToastRes(context, R.string.postSuccess);
                }
                // FragmentPagerAdapter tags its fragments "android:switcher:<pager
                // id>:<position>", so this finds the discussion fragment at position 0 and appends
                // a Barrage built from the sent values and the session profile.
                LiveDiscussFragment fragment = (LiveDiscussFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + videoDetailViewPager.getId() + ":0");
                Barrage barrage = new Barrage();
                barrage.setLiveId(liveId);
                barrage.setNickname(SessionManager.getInstance().getProfile().getNickname());
                barrage.setArtistId(artistId);
                barrage.setArtistName(supportArtistName);
                barrage.setContent(content);
                barrage.setColor(color);
                barrage.setUuid(barrageId);
                barrage.setUserId(SessionManager.getInstance().getProfile().getUserId());
                barrage.setAvatarUrl(SessionManager.getInstance().getProfile().getAvatarUrl());
                fragment.addBarrage(barrage);
            } else {
                // Status 467 shows the not-enough-points dialog. Other failure codes end silently.
                if (statusCode == 467) {
                    DialogHelper.showPositiveOnlyDialog(
                            context,
                            null,
                            R.string.lackOfPointForSend,
                            R.string.iKnown,
                            null
                    );
                }
            }
        }
    }

    /**
     * Each message 1 polls once and then queues the next message 1, forming a loop on pollThread.
     * The loop ends when wasStopped is seen or when onDestroy removes the queued messages.
     * lastBarrageTime is the cursor sent with each poll and advances only when a batch is not
     * empty.
     */
    class PollHandler extends Handler {
        private long lastBarrageTime;

        public PollHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Returns without rescheduling, which ends the loop. onResume sends a new
                    // message 1 if none is queued.
                    if (wasStopped) {
                        return;
                    }
                    // Stays -1 when the result is null or the call throws. The clamp below turns
                    // that into a 500 ms retry.
                    long waitTime = -1;
                    try {
                        final Object[] result = ApiClient.getInstance().pollLive(liveId, lastBarrageTime, true, false);
                        if (result != null) {
                            final LiveInfo info = (LiveInfo) result[0];
                            // Online count and status are taken as sent. Vote totals below only
                            // ever rise, so a reply taken before a pending vote batch reached the
                            // server cannot undo the local tally from showVoteBubble.
                            liveInfo.setOnlineUsers(info.getOnlineUsers());
                            liveInfo.setLiveStatus(info.getLiveStatus());
                            liveInfo.setVoteStatus(info.getVoteStatus());
                            if (liveInfo.getWhiteVotes() < info.getWhiteVotes()) {
                                liveInfo.setWhiteVotes(info.getWhiteVotes());
                            }
                            if (liveInfo.getRedVotes() < info.getRedVotes()) {
                                liveInfo.setRedVotes(info.getRedVotes());
                            }
                            // Assigns team codes on the polled artist list: ids in result[3] get
                            // 2, ids in result[4] get 1, and the rest get 0. formatArtistName and
                            // getArtistTeam read 1 as red and 2 as white.
                            if (info.getArtists() != null) {
                                List<Long> whiteArtistId = (List<Long>) result[3];
                                List<Long> redArtistId = (List<Long>) result[4];
                                for (ArtistLive live : info.getArtists()) {
                                    if (whiteArtistId.contains(live.getId())) {
                                        live.setTeam(2);
                                    } else {
                                        if (redArtistId.contains(live.getId())) {
                                            live.setTeam(1);
                                        } else {
                                            live.setTeam(0);
                                        }
                                    }
                                }
                            }
                            // The server's suggested delay before the next poll.
                            waitTime = (Long) result[1];
                            final ArrayList<Barrage> barrages = (ArrayList) result[2];
                            int size = barrages == null ? 0 : barrages.size();
                            if (size > 0) {
                                // Barrages are rebased onto the local clock, using the last
                                // element's creation time as the reference. Example: creation
                                // times 1300, 1200 and 1000 at local time 50000 are drawn at
                                // 50300, 50200 and 50000, so their spacing is kept.
                                if (barrageView != null && barrageView.isShown()) {
                                    long takeTime = System.currentTimeMillis();
                                    long createTime = barrages.get(size - 1).getCreateTime();
                                    for (int i = size - 1; i >= 0; i--) {
                                        Barrage barrage = barrages.get(i);
                                        // remove returns true for a barrage this client already
                                        // drew after sending it, so it is skipped. The id is
                                        // removed at the same time, so a later repeat of that id
                                        // is drawn.
                                        if (!recentBarrages.remove(barrage.getUuid())) {
                                            barrageView.a(createBarrageItem(barrage.getContent(), barrage.getColor(),
                                                    barrage.getCreateTime() + takeTime - createTime, (byte) 0));
                                        }
                                    }
                                }
                                // The first element's creation time becomes the cursor for the
                                // next poll.
                                lastBarrageTime = barrages.get(0).getCreateTime();
                            }
                            // UI work is posted to the main thread and skipped once the activity
                            // is finishing. handleLiveStatus(false) reacts to the live ending or
                            // switching to MV mode, but does not restart playback.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    updateVoteBar(liveInfo.getRedVotes(), liveInfo.getWhiteVotes());
                                    setOnlineCount(info.getOnlineUsers());
                                    handleLiveStatus(false);
                                    LiveDiscussFragment fragment = (LiveDiscussFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + videoDetailViewPager.getId() + ":0");
                                    fragment.appendBarrages(barrages, isLandscape());
                                }
                            });
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Never polls faster than every 500 ms. A suggested 200 waits 500, and a
                    // suggested 3000 waits 3000.
                    sendEmptyMessageDelayed(1, waitTime < 500 ? 500 : waitTime);
                    break;
            }
        }
    }

    /**
     * Each quality row's tag is its index in the current screen's stream list. The label is
     * updated even when the same row is tapped again, but only a different index triggers a
     * replay, after 100 ms through message 3.
     */
    private View.OnClickListener qualityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (liveInfo.getLiveStatus() == 2) {
                PlaybackDialogs.showToastResId(R.string.liveOver);
                return;
            }
            videoQualityWindowContainer.setVisibility(View.GONE);
            TextView mvQualityText = (TextView) v.findViewById(R.id.mvQuality);
            String mvQuality = mvQualityText.getText().toString();
            videoQualityBtn.setText(mvQuality);
            int selectedIndex = (int) v.getTag();
            if (selectedIndex != qualityIndex) {
                qualityIndex = (int) v.getTag();
                PlaybackDialogs.showToastText(LiveActivity.this, getString(R.string.switchingResolution, mvQuality));
                uiHandler.sendEmptyMessageDelayed(3, 100);
            }
        }
    };

    /**
     * Does nothing when the menu bar is already hidden. Landscape hides the control bar and the
     * quality popup. Portrait hides the full-screen button, the screen-switch button and the dark
     * mask, but animates the switch button only when there are several screens.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            boolean landscape = isLandscape();
            if (menuBar.getVisibility() != View.GONE) {
                menuBar.setVisibility(View.GONE);
                if (landscape) {
                    controlBar.setVisibility(View.GONE);
                    videoQualityWindowContainer.setVisibility(View.GONE);
                } else {
                    fullScreenBtn.setVisibility(View.GONE);
                    switchScreenBtn.setVisibility(View.GONE);
                    liveMask.setVisibility(View.GONE);
                }
                menuBar.startAnimation(HeightAnimations.loadAnimation(LiveActivity.this, R.anim.slide_up_2));
                Animation controlsAnim = HeightAnimations.loadAnimation(LiveActivity.this, R.anim.slide_down_2);
                if (landscape) {
                    controlBar.startAnimation(controlsAnim);
                } else {
                    fullScreenBtn.startAnimation(controlsAnim);
                    if (hasMultipleScreens()) {
                        switchScreenBtn.startAnimation(controlsAnim);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the video toggles the overlay controls. With no data yet it does nothing,
            // and if the artist panel is open the tap only closes that panel.
            case R.id.videoBlock:
                if (liveInfo == null || hideSupportPanel()) {
                    return;
                }
                Animation menuBarAnim;
                Animation controlsAnim;
                boolean landscape = isLandscape();
                if (menuBar.getVisibility() != View.VISIBLE) {
                    menuBar.setVisibility(View.VISIBLE);
                    if (landscape) {
                        controlBar.setVisibility(View.VISIBLE);
                    } else {
                        fullScreenBtn.setVisibility(View.VISIBLE);
                        if (hasMultipleScreens()) {
                            switchScreenBtn.setVisibility(View.VISIBLE);
                        }
                        liveMask.setVisibility(View.VISIBLE);
                    }
                    menuBarAnim = HeightAnimations.loadAnimation(LiveActivity.this, R.anim.slide_down);
                    controlsAnim = HeightAnimations.loadAnimation(LiveActivity.this, R.anim.slide_up);
                    // Schedules a new 5 s auto-hide only if none was pending. Together with
                    // restartHideTimer, every show ends with exactly one hide queued.
                    if (!restartHideTimer()) {
                        uiHandler.sendEmptyMessageDelayed(1, 5000);
                    }
                } else {
                    menuBar.setVisibility(View.GONE);
                    if (landscape) {
                        controlBar.setVisibility(View.GONE);
                    } else {
                        fullScreenBtn.setVisibility(View.GONE);
                        if (hasMultipleScreens()) {
                            switchScreenBtn.setVisibility(View.GONE);
                        }
                        liveMask.setVisibility(View.GONE);
                    }
                    menuBarAnim = HeightAnimations.loadAnimation(LiveActivity.this, R.anim.slide_up_2);
                    controlsAnim = HeightAnimations.loadAnimation(LiveActivity.this, R.anim.slide_down_2);
                }
                menuBar.startAnimation(menuBarAnim);
                if (landscape) {
                    controlBar.startAnimation(controlsAnim);
                } else {
                    fullScreenBtn.startAnimation(controlsAnim);
                    if (hasMultipleScreens()) {
                        switchScreenBtn.startAnimation(controlsAnim);
                    }
                }
                break;
            // The subtitle in the info area starts playback when checkNetworkAvailable returns
            // false. Before the data has loaded, it only shows a loading toast.
            case R.id.infoSubTitle:
                if (!PlaybackDialogs.checkNetworkAvailable(this)) {
                    if (liveInfo == null) {
                        PlaybackDialogs.showToastResId(R.string.loading);
                        return;
                    }
                    playLive(liveInfo);
                }
                break;
            // Without data, the whole load is retried. Otherwise playback is retried once
            // checkNetworkForPlayback allows it.
            case R.id.loadFailView:
                if (liveInfo == null) {
                    new LoadLiveTask(this).doExecute(new Long[]{liveId});
                    return;
                }
                if (!checkNetworkForPlayback()) {
                    playLive(liveInfo);
                }
                break;
            case R.id.videoBackBtn:
                onBackRequested();
                break;
            case R.id.videoShareBtn:
                if (liveInfo == null) {
                    return;
                }
                shareLive();
                break;
            // Closes the barrage editor and puts the vote bar back. This is also the path
            // setBarrageVisible takes through performClick.
            case R.id.backBtn:
                hideSoftInput();
                barrageEditBlock.setVisibility(View.GONE);
                rightBar.setVisibility(View.VISIBLE);
                if (!restartHideTimer()) {
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                }
                break;
            case R.id.postBtn:
                sendComment(barrageEdit.getText().toString().trim(), 1);
                break;
            // applyBarrageColor clears every button's selection only when the color actually
            // changes, so each case selects its own button afterwards. Ids 1 to 7 match the switch
            // in onCreate that restores the stored color.
            case R.id.colorWhiteBtn:
                applyBarrageColor(0xffffffff, 1);
                colorWhiteBtn.setSelected(true);
                break;
            case R.id.colorBlueBtn:
                applyBarrageColor(0xff3bbce6, 2);
                colorBlueBtn.setSelected(true);
                break;
            case R.id.colorPinkBtn:
                applyBarrageColor(0xffd24491, 3);
                colorPinkBtn.setSelected(true);
                break;
            case R.id.colorYellowBtn:
                applyBarrageColor(0xffdfa026, 4);
                colorYellowBtn.setSelected(true);
                break;
            case R.id.colorGreenBtn:
                applyBarrageColor(0xff5cb571, 5);
                colorGreenBtn.setSelected(true);
                break;
            case R.id.colorPurpleBtn:
                applyBarrageColor(0xff974ed4, 6);
                colorPurpleBtn.setSelected(true);
                break;
            case R.id.colorRedBtn:
                applyBarrageColor(0xffbd3737, 7);
                colorRedBtn.setSelected(true);
                break;
            // Opening the editor is blocked when checkNetworkOrLogin returns true. Otherwise the
            // bars hide and the keyboard is shown for the barrage field.
            case R.id.barrageEditBtn:
                if (PlaybackDialogs.checkNetworkOrLogin(this)) {
                    return;
                }
                menuBar.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                rightBar.setVisibility(View.GONE);
                barrageEditBlock.setVisibility(View.VISIBLE);
                barrageEdit.requestFocus();
                ((InputMethodManager) NeteaseMusicApplication.getInstance().getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(barrageEdit, 0);
                break;
            // The checkbox state is stored under barrage_state, which onCreate and
            // updateLayoutForOrientation read back. Enabling it also restarts the poll loop if no
            // poll is queued, and disabling it closes any open editor through setBarrageVisible.
            case R.id.barrageToggleBtn:
                int msgRes = R.string.closedBarrage;
                boolean checked = barrageToggleBtn.isChecked();
                if (checked) {
                    if (!barrageView.g()) {
                        barrageView.a(new master.flame.danmaku.b.b.a_2() {
                            @Override
                            protected master.flame.danmaku.b.a.k a() {
                                return new master.flame.danmaku.b.a.a.c_2();
                            }
                        });
                    }
                    barrageView.h();
                    if (!pollHandler.hasMessages(1)) {
                        pollHandler.sendEmptyMessage(1);
                    }
                    msgRes = R.string.openedBarrage;
                    getSharedPreferences("barrage", 0).edit().putBoolean("barrage_state", true).apply();
                    setBarrageVisible(true);
                } else {
                    barrageView.i();
                    getSharedPreferences("barrage", 0).edit().putBoolean("barrage_state", false).apply();
                    setBarrageVisible(false);
                }
                PlaybackDialogs.showToastResId(msgRes);
                break;
            // The popup is not offered once the live is over (status 2). Opening it re-marks the
            // row whose tag equals qualityIndex.
            case R.id.videoQualityBtn:
                if (liveInfo.getLiveStatus() == 2) {
                    PlaybackDialogs.showToastResId(R.string.liveOver);
                    return;
                }
                if (videoQualityWindowContainer.getVisibility() == View.VISIBLE) {
                    videoQualityWindowContainer.setVisibility(View.GONE);
                } else {
                    videoQualityWindowContainer.setVisibility(View.VISIBLE);
                    // Only LinearLayout children are quality rows carrying an index tag. The plain
                    // divider views added in bindLiveInfo are skipped.
                    for (int i = 0; i < mvQualityWindow.getChildCount(); i++) {
                        View child = mvQualityWindow.getChildAt(i);
                        if (child instanceof LinearLayout) {
                            TextView text = (TextView) child.findViewById(R.id.mvQuality);
                            if (qualityIndex == (int) child.getTag()) {
                                child.findViewById(R.id.mvQualityChecked).setVisibility(View.VISIBLE);
                                text.setTextColor(getResources().getColor(R.color.mvQualitySelected));
                            } else {
                                child.findViewById(R.id.mvQualityChecked).setVisibility(View.INVISIBLE);
                                text.setTextColor(getResources().getColor(R.color.mvQualityNormal));
                            }
                        }
                    }
                }
                break;
            // Requests the opposite fixed orientation. The override of setRequestedOrientation
            // then enables the orientation listener, which hands control back to the sensor once
            // the device is physically turned to match.
            case R.id.fullScreenBtn:
                setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            // Lists the screen names in a dialog. Choosing a different one updates screenIndex and
            // the button icon, then replays through message 3 after 100 ms. qualityIndex is kept
            // as it is.
            case R.id.switchScreenBtn:
                if (!hasMultipleScreens()) {
                    return;
                }
                if (liveInfo.getLiveStatus() == 2) {
                    PlaybackDialogs.showToastResId(R.string.liveOver);
                    return;
                }
                final ArrayList<String> screens = liveInfo.getScreens();
                com.afollestad.materialdialogs.MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(this);
                final ChoiceListAdapter listAdapter = new ChoiceListAdapter(this, screenIndex);
                for (int i = 0; i < screens.size(); i++) {
                    String screen = screens.get(i);
                    listAdapter.addItem(new ChoiceItem.ArtistItemBuilder(this).text(screen).build());
                }

                builder
                        .adapter(listAdapter, new ChoiceListAdapter.ItemSelectListener() {
                            @Override
                            public void onItemSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int item, CharSequence text) {
                                super.onItemSelected(dialog, itemView, item, text);
                                if (item != screenIndex) {
                                    screenIndex = item;
                                    setScreenSwitchButtons(item == 0, item);
                                    PlaybackDialogs.showToastText(LiveActivity.this, getString(R.string.enterScreen, screens.get(item)));
                                    uiHandler.sendEmptyMessageDelayed(3, 100);
                                }
                            }
                        })
                        .title(R.string.pleaseSelectLiveScreen)
                        .show();
                break;
            // Picks a supported artist without voting, with the anonymous entry included.
            case R.id.supportIcon:
                showArtistPicker(true, false);
                break;
            // The portrait comment box sends type 2, which sendComment always sends as white text.
            case R.id.commentSendBtn:
                if (!PlaybackDialogs.checkNetworkOrLogin(this)) {
                    sendComment(commentEditView.getText().toString().trim(), 2);
                    hideSoftInput();
                }
                break;
            // Makes child 0, the anonymous row, visible again, since the vote path may have hidden
            // it, and opens the panel without voting.
            case R.id.supportFullIcon:
                artistContainer.getChildAt(0).setVisibility(View.VISIBLE);
                showSupportPanel(false);
                break;
            // Does nothing without data or with no votes left, and shows a toast when voting has
            // finished (status 1). With no artist chosen, it asks for one with vote=true, so the
            // choice votes at once. Otherwise one vote is added through showVoteBubble after the
            // network and login check.
            case R.id.voteBtn:
                if (liveInfo == null) {
                    return;
                }
                if (liveInfo.getVoteStatus() == 1) {
                    PlaybackDialogs.showToastResId(R.string.voteFinished);
                    return;
                }
                if (liveInfo.getVoteLeftCount() == 0) {
                    return;
                }
                if (supportArtistId == 0L) {
                    // In landscape the side panel is used with the anonymous row hidden. In
                    // portrait, or with no rows, a dialog lists only the real artists.
                    if (isLandscape() && artistContainer.getChildCount() > 0) {
                        artistContainer.getChildAt(0).setVisibility(View.GONE);
                        showSupportPanel(true);
                    } else {
                        showArtistPicker(false, true);
                    }
                } else {
                    if (!PlaybackDialogs.checkNetworkOrLogin(this)) {
                        showVoteBubble();
                    }
                }
                break;
            case R.id.videoQualityWindowContainer:
                videoQualityWindowContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns true when playback must not start. Type 0 shows a no-network toast, and type 1 shows
     * flipper state 3. Any other type returns false, which lets the caller play.
     */
    private boolean checkNetworkForPlayback() {
        int networkType = NetworkUtils.getNetworkType();
        if (networkType == 0) {
            PlaybackDialogs.showToastRes(this, R.string.noNetwork);
        } else {
            if (networkType == 1) {
                showFlipperState(3);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing for statuses 2 and 3. Otherwise it hides the info overlay and opens the
     * selected stream.
     */
    private void playLive(LiveInfo liveInfo) {
        if (liveInfo == null || liveInfo.getLiveStatus() == 2 || liveInfo.getLiveStatus() == 3) {
            return;
        }
        hideInfoFlipper();
        // Each entry in a screen's stream list is a String[]: [0] is the label shown in the
        // quality popup, and [1] is passed here as the video path.
        videoView.setVideoPath(liveInfo.getStreams()[screenIndex].get(qualityIndex)[1]);
    }

    /**
     * A no-op when the color is unchanged. Otherwise it recolors the editor text and hint, clears
     * every color button, and stores id 1 to 7 under barrage_color.
     */
    private void applyBarrageColor(int color, int id) {
        if (barrageColor != color) {
            barrageColor = color;
            barrageEdit.setTextColor(color);
            barrageEdit.setHintTextColor(color);
            colorWhiteBtn.setSelected(false);
            colorBlueBtn.setSelected(false);
            colorPinkBtn.setSelected(false);
            colorYellowBtn.setSelected(false);
            colorGreenBtn.setSelected(false);
            colorPurpleBtn.setSelected(false);
            colorRedBtn.setSelected(false);
            getSharedPreferences("barrage", 0).edit().putInt("barrage_color", id).apply();
        }
    }

    /**
     * Closes an open editor by clicking backBtn, so its keyboard, vote-bar and hide-timer handling
     * all run. The edit button becomes INVISIBLE rather than GONE, so it keeps its space in the
     * layout.
     */
    private void setBarrageVisible(boolean visible) {
        if (!visible && barrageEditBlock.getVisibility() == View.VISIBLE) {
            findViewById(R.id.backBtn).performClick();
        }
        barrageEditBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) LiveActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(barrageEdit.getWindowToken(), 0);
        }
    }

    /**
     * Checks run in this order: empty text, weighted length over 50, anonymous session. Each one
     * stops the send with a toast or a login screen.
     */
    private void sendComment(String content, int type) {
        if (TextUtils.isEmpty(content)) {
            PlaybackDialogs.showToastRes(this, R.string.pleaseInputContent);
            return;
        }
        if (ShareStatusTask.getWeightedLength(content) > 50) {
            PlaybackDialogs.showToastRes(this, R.string.inputLengthOverLimit);
            return;
        }
        if (NeteaseMusicUtils.isAnonymous()) {
            LoginActivity.launch(this);
            return;
        }
        // Type 1 uses the chosen barrage color, and any other type uses white. Non-white text
        // needs a confirmation that states the point cost. In both paths the alpha byte is
        // cleared, so 0xff3bbce6 goes out as 0x3bbce6.
        int color = type == 1 ? barrageColor : 0xffffffff;
        if (!isWhiteBarrageColor(color)) {
            barrageDialog = DialogHelper.createThemedBuilder(this)
                    .content(getString(R.string.writeBarrageToast, liveInfo.getBarragePoint()))
                    .callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                            new SendBarrageTask(LiveActivity.this, liveId, 0xffffff & color, content, supportArtistId).doExecute(new Void[0]);
                        }
                    })
                    .positiveText(R.string.send)
                    .negativeText(R.string.no)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Cleared so onConfigurationChanged only dismisses a dialog that is
                            // still showing.
                            barrageDialog = null;
                        }
                    }).show();
        } else {
            new SendBarrageTask(LiveActivity.this, liveId, color & 0xffffff, content, supportArtistId).doExecute(new Void[0]);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // While dragging off the first page, the vote bar fades and the comment bar slides down in
        // step. At offset 0.5 with a 120 px bar, alpha is 0.5 and the bar sits 60 px lower.
        if (position == 0) {
            if (liveInfo != null && liveInfo.isVoteEnabled()) {
                if (rightBar.getVisibility() == View.GONE && !isLandscape()) {
                    rightBar.setVisibility(View.VISIBLE);
                }
                rightBar.setAlpha(1 - positionOffset);
            }
            if (liveCommentAction.getVisibility() == View.GONE && !isLandscape()) {
                liveCommentAction.setVisibility(View.VISIBLE);
            }
            liveCommentAction.setTranslationY(liveCommentAction.getHeight() * positionOffset);
        }
    }

    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);
        // Visibility is settled 200 ms later. With three pages, arriving at position 1 reloads the
        // contribution fragment with the current liveId.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rightBar.setVisibility(liveInfo != null && liveInfo.isVoteEnabled() && position == 0 ? View.VISIBLE : View.GONE);
                liveCommentAction.setVisibility(position == 0 && !isLandscape() ? View.VISIBLE : View.GONE);
                if (position == 1 && videoDetailViewPager.getAdapter().getCount() == 3) {
                    BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + videoDetailViewPager.getId() + ":" + position);
                    if (fragment != null) {
                        Bundle args = new Bundle();
                        args.putLong(LiveContributeFragment.LiveArgs.liveIdKey, liveId);
                        fragment.reload(args);
                    }
                }
            }
        }, 200);
        // Hides the keyboard of whatever field had focus when the page changes.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order matters: the poll queue is emptied first, pending votes are flushed, the
        // UI queue is cleared, and then the poll thread's looper is quit.
        if (barrageView != null) {
            barrageView.e();
        }
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        // Calls message 2 directly instead of through the queue. Votes still waiting in their 5 s
        // window are submitted before the next line removes the queued message; with none pending
        // it does nothing.
        uiHandler.handleMessage(uiHandler.obtainMessage(2));
        uiHandler.removeCallbacksAndMessages(null);
        if (pollThread != null) {
            pollThread.quit();
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back returns to portrait instead of leaving the screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
        // Only the two fixed orientations enable the listener. The SENSOR request that the
        // listener itself makes leaves it disabled.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers whether the listener was running, so onResume re-enables it only in that case.
        orientationWasEnabled = orientationListener.isListening();
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientationWasEnabled) {
            orientationListener.enable();
        }
        // Set by onStop. Coming back restarts playback, subject to the network check, and restarts
        // the poll loop, which stopped itself on seeing the flag.
        if (wasStopped) {
            wasStopped = false;
            if (!checkNetworkForPlayback()) {
                playLive(liveInfo);
            }
            if (!pollHandler.hasMessages(1)) {
                pollHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Keeps its own enabled flag, which onPause reads through isListening. The overridden enable
     * and disable keep that flag in step with the base listener.
     */
    class LiveOrientationListener extends OrientationEventListener {
        private boolean enabled = false;

        public LiveOrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Once the device is physically turned to the requested orientation, control goes back
            // to the sensor and the listener disables itself. Example: after a switch to
            // LANDSCAPE, a reading of 90 falls in 75 to 105 and releases the lock.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    && isLeftLandscapeAngle(orientation) ||
                    getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            && isPortraitAngle(orientation)) {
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

        public boolean isListening() {
            return enabled;
        }
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle using strict bounds, so
     * a touch exactly on an edge counts as outside.
     */
    private boolean isTouchInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        return //check if the x and y is inside the video view range
                (viewX + view.getWidth()) > x
                        && (viewY + view.getHeight()) > y
                        && viewX < x
                        && viewY < y;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A press on the video only extends an auto-hide that is already pending. It never
                // schedules one.
                if (isTouchInsideView(ev.getRawX(), ev.getRawY(), videoView)) {
                    restartHideTimer();
                }
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onForegroundChanged(boolean foreground) {
        super.onForegroundChanged(foreground);
        // Only when the app goes to the background, shouldPauseInBackground is true and data has
        // loaded: playback pauses and flipper state 3 is shown.
        if (foreground == false && NeteaseMusicUtils.shouldPauseInBackground() && liveInfo != null) {
            videoView.pause();
            showFlipperState(3);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the loaded info, so a recreated activity reuses it instead of fetching again,
        // along with the screen index and the chosen artist.
        outState.putSerializable("liveInfo", liveInfo);
        outState.putSerializable("currentScreenId", screenIndex);
        outState.putSerializable("currentSupportArtistId", supportArtistId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        setToolbarVisible(false);

        if (savedInstanceState != null) {
            liveInfo = (LiveInfo) savedInstanceState.getSerializable("liveInfo");
            supportArtistId = savedInstanceState.getLong("currentSupportArtistId");
            screenIndex = savedInstanceState.getInt("currentScreenId", 0);
            // Copies the restored artist into the static map, so bindLiveInfo's seeding from the
            // server does not overwrite it.
            if (liveInfo != null) {
                artistSupportMap.put(liveInfo.getId(), supportArtistId);
            }
        }
        orientationListener = new LiveOrientationListener(this, 2);
        loadingView = (ViewGroup) findViewById(R.id.loadingView);
        liveContentContainer = (ViewGroup) findViewById(R.id.liveContentContainer);
        supportIcon = (NeteaseMusicSimpleDraweeView) findViewById(R.id.supportIcon);
        supportIcon.setOnClickListener(this);
        commentEditView = (EditText) findViewById(R.id.commentEditView);
        commentEditView.setTextColor(getResources().getColor(NeteaseMusicUtils.isNightTheme() ? R.color.nightY4 : R.color.normalC3));
        commentEditView.setHintTextColor(getResources().getColor(NeteaseMusicUtils.isNightTheme() ? R.color.nightY10 : R.color.normalC10));
        // On press, returns what checkLoginRequired returns. A true result consumes the touch, so
        // the field does not take focus.
        commentEditView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return PlaybackDialogs.checkLoginRequired(LiveActivity.this);
                }
                return false;
            }
        });
        // Strips line breaks as they are typed. Example: typing "\n" after "ab" gives editEnd 3,
        // the caret is set there, and setText("ab") runs the watcher again with start 0 and count
        // 2. That pass finds no newline and leaves the caret at 2.
        commentEditView.addTextChangedListener(new TextWatcher() {
            private int editEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
                editEnd = start + count;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String temp = editable.toString().trim();
                commentEditView.setSelection(editEnd);
                if (temp.contains("\n")) {
                    String content = temp.replaceAll("\\n", "");
                    commentEditView.setText(content);
                }
            }
        });
        commentSendBtn = (CustomThemeTextView) findViewById(R.id.commentSendBtn);
        commentSendBtn.setBackgroundResource(NeteaseMusicUtils.isNightTheme() ? R.drawable.btn_white_night_selector : R.drawable.btn_white_oval_selector);
        commentSendBtn.setOnClickListener(this);
        liveCommentAction = (ViewGroup) findViewById(R.id.liveCommentAction);
        infoTitle = (TextView) findViewById(R.id.infoTitle);
        infoSubTitle = (TextView) findViewById(R.id.infoSubTitle);
        infoSubTitle.setOnClickListener(this);
        loadFailView = (TextView) findViewById(R.id.loadFailView);
        // The underline starts just after the full-width comma. If the text has no such comma,
        // indexOf returns -1, the span starts at 0, and the whole text is underlined.
        String text = getString(R.string.livePlayFailRetry);
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new MVActivity.MyUnderlineSpan(), text.indexOf("，") + 1, text.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        loadFailView.setText(spannableString);
        loadFailView.setOnClickListener(this);
        infoFlipper = (NeteaseMusicViewFlipper) findViewById(R.id.infoFlipper);
        titleContainer = findViewById(R.id.titleContainer);
        voteBtn = (LiveVoteView) findViewById(R.id.voteBtn);
        voteBtn.setOnClickListener(this);
        voteLeftCount = (TextView) findViewById(R.id.voteLeftCount);
        viewPagerContainer = (ViewGroup) findViewById(R.id.viewPagerContainer);
        artistContainer = (LinearLayout) findViewById(R.id.artistContainer);
        supportArtistContainer = findViewById(R.id.supportArtistContainer);
        supportFullIcon = (NeteaseMusicSimpleDraweeView) findViewById(R.id.supportFullIcon);
        supportFullIcon.setOnClickListener(this);
        supportFullIcon.setVisibility(View.GONE);
        supportFullIcon.setImageResource(R.drawable.live_head_passerby);
        supportIcon.setImageResource(R.drawable.live_head_passerby);
        rightBar = (ViewGroup) findViewById(R.id.rightBar);
        videoQualityWindowContainer = findViewById(R.id.videoQualityWindowContainer);
        videoQualityWindowContainer.setOnClickListener(this);
        mvQualityWindow = (ViewGroup) findViewById(R.id.mv_quality_window);
        videoQualityBtn = (TextView) findViewById(R.id.videoQualityBtn);
        videoQualityBtn.setTextColor(NeteaseMusicUtils.createColorStateList(this, -1, 0x66ffffff, null));
        videoQualityBtn.setOnClickListener(this);
        // The full-screen switch button's parent is the click target, and it forwards to
        // switchScreenBtn, so both orientations use the same screen dialog in onClick.
        switchScreenFullBtn = (TextView) findViewById(R.id.switchScreenFullBtn);
        ((View) switchScreenFullBtn.getParent()).setBackgroundResource(R.drawable.common_white_selector);
        ((View) switchScreenFullBtn.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchScreenBtn.performClick();
            }
        });
        videoShareBtn = (ImageView) findViewById(R.id.videoShareBtn);
        videoShareBtn.setBackgroundResource(R.drawable.common_white_selector);
        videoShareBtn.setOnClickListener(this);
        videoShareBtn.setVisibility(View.GONE);
        voteContainer = findViewById(R.id.voteContainer);
        contentFlipper = (NeteaseMusicViewFlipper) findViewById(R.id.contentFlipper);
        // Child 0 of contentFlipper is this inner flipper, which shows loading (child 0) or the
        // retry text (child 1). bindLiveInfo then moves contentFlipper to child 1.
        innerFlipper = (NeteaseMusicViewFlipper) contentFlipper.getChildAt(0);
        emptyText = (TextView) findViewById(R.id.emptyText);
        voteFlag = (ImageView) findViewById(R.id.voteFlag);
        voteRed = (TextView) findViewById(R.id.voteRed);
        voteWhite = (TextView) findViewById(R.id.voteWhite);
        liveMask = findViewById(R.id.liveMask);
        voteBar = (ProgressBar) findViewById(R.id.voteBar);
        videoBlock = (ViewGroup) findViewById(R.id.videoBlock);
        videoBlock.setOnClickListener(this);
        videoDetailViewPager = (NeteaseMusicViewPager) findViewById(R.id.videoDetailViewPager);

        videoBackBtn = findViewById(R.id.videoBackBtn);
        videoBackBtn.setBackgroundResource(R.drawable.common_white_selector);
        videoBackBtn.setOnClickListener(this);
        videoTitle = (TextView) findViewById(R.id.videoTitle);
        videoTitle.setText(R.string.headerLive);
        videoSubTitle = (TextView) findViewById(R.id.videoSubTitle);
        menuBar = findViewById(R.id.menuBar);
        controlBar = findViewById(R.id.controlBar);
        controlBar.setVisibility(View.GONE);
        fullScreenBtn = (ImageView) findViewById(R.id.fullScreenBtn);
        fullScreenBtn.setOnClickListener(this);
        fullScreenBtn.setImageDrawable(NeteaseMusicUtils.createSelectorFromRes(this, R.drawable.mv_btn_max, R.drawable.mv_btn_max_prs, -1, -1));
        fullScreenBtn2 = (ImageView) findViewById(R.id.fullScreenBtn2);
        fullScreenBtn2.setImageDrawable(NeteaseMusicUtils.createSelectorFromRes(this, R.drawable.mv_btn_min, R.drawable.mv_btn_min_prs, -1, -1));
        fullScreenBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullScreenBtn.performClick();
            }
        });
        switchScreenBtn = (TextView) findViewById(R.id.switchScreenBtn);
        switchScreenBtn.setOnClickListener(this);
        // liveInfo is set here only after a restore from saved state, so only then does the button
        // get its icon this early.
        if (hasMultipleScreens()) {
            setScreenSwitchButtons(screenIndex == 0, screenIndex);
        }
        videoView = (VideoView) findViewById(R.id.videoView);
        bufferingIndicator = findViewById(R.id.bufferingIndicator);
        videoView.setMediaBufferingIndicator(bufferingIndicator);
        videoView.setOpenMediaCodec(1);
        // Starts as soon as the stream is ready and makes sure an auto-hide of the controls is
        // queued.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                videoView.start();
                if (!restartHideTimer()) {
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                }
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
            }
        });
        // Shows the failure view (flipper state 1) and returns false.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                showFlipperState(1);
                return false;
            }
        });
        barrageView = (DanmakuSurfaceView) findViewById(R.id.barrageView);
        barrageView.setCallback(new master.flame.danmaku.a.c_2.a_2() {

            @Override
            public void a() {
                barrageView.a(System.currentTimeMillis());
            }

            @Override
            public void a(master.flame.danmaku.b.a.e_2 danmakus) {

            }
        });
        barrageView.a(true);
        master.flame.danmaku.b.a.a.b_2.a.a(1.4f);
        master.flame.danmaku.b.a.a.b_2.a.a(true);
        master.flame.danmaku.a.b_2.c().a("1012_Filter");
        barrageToggleBtn = (CheckBox) findViewById(R.id.barrageToggleBtn);
        barrageToggleBtn.setOnClickListener(this);
        barrageEditBtn = findViewById(R.id.barrageEditBtn);
        barrageEditBtn.setOnClickListener(this);
        barrageEditBlock = (RelativeLayout) findViewById(R.id.barrageEditBlock);
        barrageEditBlock.setOnClickListener(this);
        barrageEdit = (EditText) findViewById(R.id.barrageEdit);
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        postButton = findViewById(R.id.postBtn);
        postButton.setOnClickListener(this);
        colorWhiteBtn = (ImageView) findViewById(R.id.colorWhiteBtn);
        colorWhiteBtn.setImageDrawable(
                SelectorDrawables.createStateDrawable(0, R.drawable.live_color_1_prs, 0, R.drawable.live_color_1)
        );
        colorWhiteBtn.setOnClickListener(this);
        colorBlueBtn = (ImageView) findViewById(R.id.colorBlueBtn);
        colorBlueBtn.setImageDrawable(
                SelectorDrawables.createStateDrawable(0, R.drawable.live_color_2_prs, 0, R.drawable.live_color_2)
        );
        colorBlueBtn.setOnClickListener(this);
        colorPinkBtn = (ImageView) findViewById(R.id.colorPinkBtn);
        colorPinkBtn.setImageDrawable(
                SelectorDrawables.createStateDrawable(0, R.drawable.live_color_3_prs, 0, R.drawable.live_color_3)
        );
        colorPinkBtn.setOnClickListener(this);
        colorYellowBtn = (ImageView) findViewById(R.id.colorYellowBtn);
        colorYellowBtn.setImageDrawable(
                SelectorDrawables.createStateDrawable(0, R.drawable.live_color_4_prs, 0, R.drawable.live_color_4)
        );
        colorYellowBtn.setOnClickListener(this);
        colorGreenBtn = (ImageView) findViewById(R.id.colorGreenBtn);
        colorGreenBtn.setImageDrawable(
                SelectorDrawables.createStateDrawable(0, R.drawable.live_color_5_prs, 0, R.drawable.live_color_5)
        );
        colorGreenBtn.setOnClickListener(this);
        colorPurpleBtn = (ImageView) findViewById(R.id.colorPurpleBtn);
        colorPurpleBtn.setImageDrawable(
                SelectorDrawables.createStateDrawable(0, R.drawable.live_color_6_prs, 0, R.drawable.live_color_6)
        );
        colorPurpleBtn.setOnClickListener(this);
        colorRedBtn = (ImageView) findViewById(R.id.colorRedBtn);
        colorRedBtn.setImageDrawable(
                SelectorDrawables.createStateDrawable(0, R.drawable.live_color_7_prs, 0, R.drawable.live_color_7)
        );
        colorRedBtn.setOnClickListener(this);

        // barrage_state defaults to true and barrage_color to 1, white. A stored id outside 1 to 7
        // selects no button and leaves barrageColor at 0.
        SharedPreferences prefs = getSharedPreferences("barrage", 0);
        if (prefs.getBoolean("barrage_state", true)) {
            barrageToggleBtn.setChecked(true);
        }
        switch (prefs.getInt("barrage_color", 1)) {
            case 1:
                barrageColor = 0xffffffff;
                colorWhiteBtn.setSelected(true);
                break;
            case 2:
                barrageColor = 0xff3bbce6;
                colorBlueBtn.setSelected(true);
                break;
            case 3:
                barrageColor = 0xffd24491;
                colorPinkBtn.setSelected(true);
                break;
            case 4:
                barrageColor = 0xffdfa026;
                colorYellowBtn.setSelected(true);
                break;
            case 5:
                barrageColor = 0xff5cb571;
                colorGreenBtn.setSelected(true);
                break;
            case 6:
                barrageColor = 0xff974ed4;
                colorPurpleBtn.setSelected(true);
                break;
            case 7:
                barrageColor = 0xffbd3737;
                colorRedBtn.setSelected(true);
                break;
        }
        barrageEdit.setTextColor(barrageColor);
        barrageEdit.setHintTextColor(barrageColor);

        // Lays out for the current orientation and centers the vote bar (the 0/0 case) before any
        // data exists, then starts loading.
        updateLayoutForOrientation();
        updateVoteBar(0, 0);
        loadLiveFromIntent(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because loadLiveFromIntent reads the id from getIntent.
        setIntent(intent);
        loadLiveFromIntent(true);
    }

    /**
     * Loads the live info off the main thread and binds it. bindLiveInfo is the single point where
     * the loaded data turns into UI and playback.
     */
    class LoadLiveTask extends NeteaseAsyncTask {

        private long liveId;

        public LoadLiveTask(Context context) {
            super(context);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return loadLiveInfo((Long[]) params);
        }

        protected LiveInfo loadLiveInfo(Long... params) {
            liveId = params[0];
            // Reuses an already loaded or restored liveInfo and fetches only when the field is
            // null. The field is written from this background thread.
            liveInfo = liveInfo == null ? ApiClient.getInstance().getLiveInfo(liveId, artistSupportMap.get(liveId) == null) : liveInfo;
            return liveInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading state in both flippers and removes any retry listener left over
            // from an earlier failure.
            contentFlipper.setDisplayedChild(0);
            innerFlipper.setDisplayedChild(0);
            showFlipperState(2);
            emptyText.setOnClickListener(null);
        }

        @Override
        protected void onResult(Object result) {
            LiveInfo info = (LiveInfo) result;
            bindLiveInfo(info);
        }

        protected void bindLiveInfo(final LiveInfo info) {
            boolean landscape = isLandscape();
            if (!landscape) {
                liveCommentAction.setVisibility(View.VISIBLE);
            } else {
                videoSubTitle.setVisibility(View.VISIBLE);
            }
            // Starts the poll loop on the handler that loadLiveFromIntent just created.
            pollHandler.sendEmptyMessage(1);
            // The server's supported artist is used only when none is remembered for this live. An
            // anonymous user always starts with 0.
            if (artistSupportMap.get(info.getId()) == null) {
                artistSupportMap.put(info.getId(), info.getSupArtistId());
            }
            supportArtistId = NeteaseMusicUtils.isAnonymous() ? 0 : artistSupportMap.get(info.getId());
            // Each time the vote view reports an added vote, the local count of votes left grows
            // by one and is redisplayed.
            voteBtn.setVoteCycle(info.getMobileCycle(), new LiveVoteView.OnVoteAddedListener() {
                @Override
                public void onVoteAdded() {
                    info.setVoteLeftCount(info.getVoteLeftCount() + 1);
                    updateVoteCount(info.getVoteLeftCount());
                }
            });
            contentFlipper.setDisplayedChild(1);
            videoTitle.setText(info.getTitle());
            videoTitle.requestFocus();
            voteContainer.setVisibility(info.isVoteEnabled() && !(landscape) && hasMultipleTeams(info) ? View.VISIBLE : View.GONE);
            setupTabs();
            if (hasMultipleScreens()) {
                setScreenSwitchButtons(screenIndex == 0, screenIndex);
            }
            // The popup is built bottom-up. With 3 qualities, the rows are tagged 2, 1, 0, and a
            // divider follows each row except the one tagged 0. The button label comes from
            // qualityIndex.
            if (hasMultipleQualities()) {
                mvQualityWindow.removeAllViews();
                ArrayList qualities = info.getStreams()[screenIndex];
                for (int i = qualities.size() - 1; i >= 0; i--) {
                    String[] quality = (String[]) qualities.get(i);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(R.layout.mv_quality_item, null);
                    mvQualityWindow.addView(view, new LinearLayout.LayoutParams(NeteaseMusicUtils.dpToPx(130), NeteaseMusicUtils.dpToPx(48)));
                    TextView text = (TextView) view.findViewById(R.id.mvQuality);
                    text.setText(quality[0]);
                    text.setTextColor(NeteaseMusicUtils.createColorStateList(context, getResources().getColor(R.color.mvQualityNormal), getResources().getColor(R.color.mvQualitySelected), null));
                    ((ViewGroup) text.getParent()).setBackgroundDrawable(NeteaseMusicUtils.createSelectorFromDrawables(context, new ColorDrawable(getResources().getColor(R.color.videoWindowBg)), new ColorDrawable(getResources().getColor(R.color.videoWindowBgPrs)), null, null));
                    view.setOnClickListener(qualityClickListener);
                    view.setTag(i);
                    if (i != 0) {
                        View divider = new View(context);
                        divider.setBackgroundColor(0xff33302e);
                        mvQualityWindow.addView(divider, new LinearLayout.LayoutParams(-1, NeteaseMusicUtils.dpToPx(0.67f)));
                    }
                }
                videoQualityBtn.setText(((String[]) qualities.get(qualityIndex))[0]);
            }
            // One row per entry of getArtistsWithAnonymous, so child 0 is always the anonymous
            // entry, which onClick relies on. Each row's tag is its ArtistLive.
            if (info.isVoteEnabled()) {
                artistContainer.removeAllViews();
                List<ArtistLive> artists = getArtistsWithAnonymous();
                for (ArtistLive artist : artists) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(R.layout.live_artist_item, null);
                    artistContainer.addView(view, new LinearLayout.LayoutParams(-1, NeteaseMusicUtils.dpToPx(55)));
                    view.setTag(artist);
                    view.setBackgroundDrawable(NeteaseMusicUtils.createSelectorFromDrawables(context, new ColorDrawable(0x00000000), new ColorDrawable(0x19ffffff), null, null));
                    TextView text = (TextView) view.findViewById(R.id.artistName);
                    text.setText(formatArtistName(artist));
                    text.setTextColor(NeteaseMusicUtils.createColorStateList(context, getResources().getColor(R.color.mvQualityNormal), getResources().getColor(R.color.mvQualitySelected), null));
                    NeteaseMusicSimpleDraweeView artistImage = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.artistImage);
                    FrescoImageHelper.setImage(artistImage, artist.getImageUrl());
                    view.findViewById(R.id.artistSelected).setVisibility(supportArtistId == artist.getId() ? View.VISIBLE : View.INVISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArtistLive artist = (ArtistLive) v.getTag();
                            supportArtistContainer.setVisibility(View.GONE);
                            supportArtistContainer.startAnimation(HeightAnimations.loadAnimation(LiveActivity.this, R.anim.player_slide_out_right));
                            rightBar.setVisibility(View.VISIBLE);
                            rightBar.startAnimation(HeightAnimations.loadAnimation(LiveActivity.this, R.anim.player_slide_in_right));
                            // A row tap always closes the panel. It switches artists only when the
                            // choice differs, and votes only if showSupportPanel tagged the panel
                            // with true.
                            if (artist.getId() != supportArtistId) {
                                switchSupportArtist(artist, Boolean.parseBoolean(supportArtistContainer.getTag().toString()));
                            }
                        }
                    });
                    // Restores the icons for a remembered artist. 0 is excluded because it means
                    // no choice.
                    if (supportArtistId == artist.getId() && supportArtistId != 0) {
                        selectArtist(artist);
                    }
                }
            }
            // After building, the layout is refreshed for the current orientation, the counters
            // and bar are drawn, and handleLiveStatus(true) may start playback.
            videoQualityBtn.setVisibility(hasMultipleQualities() ? View.VISIBLE : View.GONE);
            updateLayoutForOrientation();
            updateVoteCount(info.getVoteLeftCount());
            updateVoteBar(info.getRedVotes(), info.getWhiteVotes());
            handleLiveStatus(true);
        }

        @Override
        protected void onError2(Throwable throwable) {
            super.onError2(throwable);
            // A not-found error closes the screen. Any other error shows a tap-to-retry text that
            // reruns the load with the same id.
            if (ApiException.isResourceNotFound(throwable)) {
                PlaybackDialogs.showToastResId(R.string.resourceNotFound);
                finish();
            } else {
                innerFlipper.setDisplayedChild(1);
                emptyText.setText(R.string.loadFailClick);
                emptyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new LoadLiveTask(context).doExecute(new Long[]{liveId});
                    }
                });
                showFlipperState(1);
            }
        }
    }

    /**
     * Remembers at most 10 ids and drops the oldest when an 11th is added. Its methods are
     * synchronized because add runs on the main thread and remove runs on the poll thread.
     */
    static class RecentBarrageCache {
        private LinkedList<String> uuids = new LinkedList<>();

        public synchronized void add(String uuid) {
            uuids.add(uuid);
            if (uuids.size() > 10) {
                uuids.remove(0);
            }
        }

        public synchronized boolean remove(String uuid) {
            return uuids.remove(uuid);
        }
    }

    private void setupTabs() {
        // Rebuilt on every bind, so the tab count follows getCount of the new adapter: 3 tabs with
        // voting, 2 without.
        tabTitles = new String[]{getString(R.string.discuss), getString(R.string.liveIntroduce), getString(R.string.contributeRank)};
        setTabTitles(tabTitles);
        setViewPager(videoDetailViewPager);
        setTabStrip((PagerSlidingTabStrip) findViewById(R.id.videoTab));
        setPagerAdapter(new LivePagerAdapter(getSupportFragmentManager()));
        setupDefaultTabs();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Going to landscape dismisses the artist dialog, and going to portrait dismisses the
        // barrage cost dialog, before the layout is rebuilt.
        if (landscape) {
            if (artistDialog != null && artistDialog.isShowing()) {
                artistDialog.dismiss();
            }
        } else {
            if (barrageDialog != null && barrageDialog.isShowing()) {
                barrageDialog.dismiss();
            }
        }
        updateLayoutForOrientation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
        // Set after pausing. The poll loop reads it on its next tick and stops, and onResume uses
        // it to restart playback and polling.
        wasStopped = true;
    }

    public void shareLive() {
        SharePanelActivity.launch(this, liveInfo.getShareText(), liveInfo.getSharePicUrl(), null, ApiRequest.LIVE_SHARE_URL + liveInfo.getId(),
                liveInfo.getTitle(),
                liveInfo.getShareText(),
                20
        );
    }

    /**
     * Adds one optimistic vote for the supported artist. A bubble with the artist's image rises
     * and fades above the vote bar, the local counts change at once, and sending is deferred to
     * the message 2 batch.
     */
    private void showVoteBubble() {
        String artistImage = "";
        for (ArtistLive artistLive : liveInfo.getArtists()) {
            if (artistLive.getId() == supportArtistId) {
                artistImage = artistLive.getImageUrl();
                break;
            }
        }
        final View voteBubble = LayoutInflater.from(this).inflate(R.layout.live_vote_bubble, null);
        FrescoImageHelper.setImage(((NeteaseMusicSimpleDraweeView) voteBubble.findViewById(R.id.artistImage)), artistImage);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.rightBar);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = NeteaseMusicUtils.dpToPx(4);
        liveContentContainer.addView(voteBubble, params);
        AnimationSet animationSet = new AnimationSet(this, null);
        Animation alphaAnim = HeightAnimations.loadAnimation(this, android.R.anim.fade_out);
        alphaAnim.setDuration(1400);
        animationSet.addAnimation(alphaAnim);
        // Moves up 1.5 times the bubble's own height over the same 1400 ms as the fade.
        TranslateAnimation moveUpAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.5f);
        moveUpAnim.setDuration(alphaAnim.getDuration());
        moveUpAnim.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(moveUpAnim);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                voteBubble.setVisibility(View.GONE);
                // The bubble is hidden at the end of the animation and removed from its parent 200
                // ms later through the handler, not inside the callback.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) voteBubble.getParent()).removeView(voteBubble);
                    }
                }, 200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        voteBubble.startAnimation(animationSet);
        // Local bookkeeping: one more pending vote, one fewer left. For an artist with team 1 or
        // 2, the red or white total rises too. Team 0 leaves the bar unchanged.
        pendingVotes++;
        liveInfo.setVoteLeftCount(liveInfo.getVoteLeftCount() - 1);
        updateVoteCount(liveInfo.getVoteLeftCount());

        int team = getArtistTeam(supportArtistId);
        if (team != 0) {
            if (team == 1) {
                liveInfo.setRedVotes(liveInfo.getRedVotes() + 1);
            } else {
                liveInfo.setWhiteVotes(liveInfo.getWhiteVotes() + 1);
            }
            updateVoteBar(liveInfo.getRedVotes(), liveInfo.getWhiteVotes());
        }
        // Each tap restarts a 5 s window, so three taps within it produce one request for 3 votes.
        // When no votes remain, the batch is sent at once.
        if (uiHandler.hasMessages(2)) {
            uiHandler.removeMessages(2);
        }
        uiHandler.sendEmptyMessageDelayed(2, liveInfo.getVoteLeftCount() == 0 ? 0 : 5000);
    }

    private List<ArtistLive> getArtistsWithAnonymous() {
        // Copies the list, so liveInfo's own artist list never gets the anonymous entry. The entry
        // goes first, which makes it child 0 of the panel.
        List<ArtistLive> allArtists = new ArrayList<ArtistLive>(liveInfo.getArtists());
        ArtistLive anonymous = new ArtistLive(new Artist(), 0);
        anonymous.setImageUrl("res:///2130838451");
        anonymous.setName(NeteaseMusicApplication.getInstance().getString(R.string.iAmAnonymous));
        allArtists.add(0, anonymous);
        return allArtists;
    }

    /**
     * Pushes a pending auto-hide back to a full 5 s. Returns false and schedules nothing when no
     * hide was pending.
     */
    private boolean restartHideTimer() {
        boolean result = false;
        if (uiHandler.hasMessages(1)) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, 5000);
            result = true;
        }
        return result;
    }

    /**
     * Index 0 uses the single-screen icons and no number. Any other index shows its number on both
     * buttons.
     */
    private void setScreenSwitchButtons(boolean isOneScreen, int index) {
        switchScreenBtn.setBackgroundDrawable(NeteaseMusicUtils.createSelectorFromRes(this, isOneScreen ? R.drawable.live_btn_switch : R.drawable.live_btn_switch_split,
                isOneScreen ? R.drawable.live_btn_switch_prs : R.drawable.live_btn_switch_split_prs, -1, -1));
        switchScreenFullBtn.setBackgroundResource(isOneScreen ? R.drawable.live_btn_switch_full : R.drawable.live_btn_switch_split_full);
        if (index != 0) {
            switchScreenBtn.setText(String.valueOf(index));
            switchScreenFullBtn.setText(String.valueOf(index));
        } else {
            switchScreenBtn.setText("");
            switchScreenFullBtn.setText("");
        }
    }

    /**
     * Returns early without loading when the id is missing or not positive. If a new intent
     * carries a different id, this instance finishes and a fresh one is started. Otherwise the old
     * poll thread is quit and replaced before loading, so only one poll loop runs.
     */
    private void loadLiveFromIntent(boolean checkLiveChange) {
        long oldId = liveId;
        liveId = getIntent().getLongExtra("id", 0);
        if (liveId <= 0) {
            PlaybackDialogs.showToastResId(R.string.resourceNotFound);
            finish();
            return;
        }
        if (checkLiveChange && liveId != oldId) {
            finish();
            LiveActivity.start(this, liveId);
            return;
        }
        PlayService.pauseStatic();
        if (pollThread != null) {
            pollThread.quit();
        }
        pollThread = new HandlerThread("live poll thread");
        pollThread.start();
        pollHandler = new PollHandler(pollThread.getLooper());
        new LoadLiveTask(this).doExecute(new Long[]{liveId});
    }

    private boolean hasMultipleScreens() {
        // Both checks return false until data is loaded.
        return liveInfo != null ? liveInfo.getScreens().size() > 1 : false;
    }

    private boolean hasMultipleQualities() {
        return liveInfo != null ? liveInfo.getStreams()[screenIndex].size() > 1 : false;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isLeftLandscapeAngle(int orientation) {
        // Accepts about 15 degrees either side of 90 and of 270.
        return (orientation >= 75 && orientation <= 105 || orientation >= 255 && orientation <= 285);
    }

    private boolean isPortraitAngle(int orientation) {
        // Accepts about 15 degrees either side of 0 (wrapping through 360) and of 180.
        return orientation >= 345 || orientation <= 15 || orientation >= 165 && orientation <= 195;
    }

    private boolean isWhiteBarrageColor(int color) {
        // Forces the alpha byte on before comparing, so both 0xffffffff and the masked 0xffffff
        // count as white. Any color whose low 24 bits are not all ones does not.
        return (0xff000000 | color) == (0xffffff | 0xff000000);
    }

    private int getArtistTeam(long id) {
        // Returns 0 when data or artists are missing, or when the id matches no artist.
        if (liveInfo == null || liveInfo.getArtists() == null || liveInfo.getArtists().size() == 0) {
            return 0;
        }
        for (ArtistLive live : liveInfo.getArtists()) {
            if (live.getId() == id) {
                return live.getTeam();
            }
        }
        return 0;
    }

    private void setOnlineCount(int count) {
        // A count of 0 is shown as 1. The discussion tab title is styled from its first space to
        // the end, covering the online-count part.
        if (count == 0) {
            count = 1;
        }
        videoSubTitle.setText(getString(R.string.onlinePeopleWatching, NeteaseMusicUtils.formatCount(count)));
        SpannableString tabTitle = new SpannableString(getString(R.string.discuss) + " "
                        + getString(R.string.onlinePeople, NeteaseMusicUtils.formatCount(count))
        );
        tabTitle.setSpan(new TextAppearanceSpan(this, R.style.liveOnlinePeopleTitleSpan), tabTitle.toString().indexOf(" "), tabTitle.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTabTitle(0, tabTitle);
    }

    private void updateVoteBar(int red, int white) {
        int vg;
        // vg is the display extent the bar is measured against: the height in landscape, the width
        // in portrait.
        if (isLandscape()) {
            vg = getResources().getDisplayMetrics().heightPixels;
        } else {
            vg = getResources().getDisplayMetrics().widthPixels;
        }
        // The old label lengths are kept so the clamps below can allow 5 dp for each character a
        // label gains.
        int oldTextLengthRed = voteRed.getText().length();
        int oldTextLengthWhite = voteWhite.getText().length();
        voteRed.setText(getString(R.string.voteRedCount, NumberFormat.getNumberInstance(Locale.CHINESE).format(red)));
        voteWhite.setText(getString(R.string.voteWhiteCount, NumberFormat.getNumberInstance(Locale.CHINESE).format(white)));
        // Gives the red share in percent. With no votes at all, 0/0 in float is NaN and casts to
        // 0, but the check further down replaces that value anyway.
        int redPercent = (int) (red * 100.0f / (red + white));
        // redMax keeps the fill past the red label plus half the flag and 5 dp, and whiteMin keeps
        // it before the white label. Both are percentages of vg, and red is clamped between them.
        // Example: with 10 red and 90 white, 10 rises to redMax if that is higher.
        int redMax = (int) ((((voteRed.getText().length() - oldTextLengthRed) * NeteaseMusicUtils.dpToPx(5) + voteRed.getRight() + voteFlagHalfWidth + NeteaseMusicUtils.dpToPx(5)) * 100.0f) / vg);
        int whiteMin = (int) ((voteWhite.getLeft() - (voteWhite.getText().length() - oldTextLengthWhite) * NeteaseMusicUtils.dpToPx(5)) * 100.0f / vg);
        int newVote = redPercent;
        if (redPercent < redMax) {
            newVote = redMax;
        }
        if (newVote > whiteMin) {
            newVote = whiteMin;
        }
        if (red == 0 && white == 0) {
            // With no votes, the bar sits at half of its maximum.
            newVote = voteBar.getMax() / 2;
        }
        voteBar.setProgress(newVote);
        // The flag is hidden on a tie. Otherwise it is placed at the fill position, vg * newVote /
        // max: with vg 1080, newVote 40 and max 100 that is 432 px, minus the half width when red
        // leads.
        voteFlag.setVisibility(red == white ? View.GONE : View.VISIBLE);
        if (voteFlag.getVisibility() == View.VISIBLE) {
            boolean redLeads = red > white;
            voteFlag.setImageResource(redLeads ? R.drawable.live_flag_support_white : R.drawable.live_flag_support_red);
            if (redLeads) {
                ((RelativeLayout.LayoutParams) voteFlag.getLayoutParams()).leftMargin = (int) (vg * (newVote * 1.0f / voteBar.getMax())) - voteFlagHalfWidth;
            } else {
                ((RelativeLayout.LayoutParams) voteFlag.getLayoutParams()).leftMargin = (int) (vg * (newVote * 1.0f / voteBar.getMax()));
            }
        }
    }

    private boolean hasMultipleTeams(LiveInfo info) {
        // True only when at least one artist's team differs from the first artist's. Null info or
        // a null list gives false.
        if (info == null || info.getArtists() == null) {
            return false;
        }
        boolean hasSameTeam = true;
        int start = info.getArtists().get(0).getTeam();
        for (int i = 1; i < info.getArtists().size(); i++) {
            ArtistLive artist = info.getArtists().get(i);
            if (artist.getTeam() != start) {
                hasSameTeam = false;
                break;
            }
        }
        return !hasSameTeam;
    }

    /**
     * Builds an overlay item. White text gets the 18 dp and 0xcc values, and colored text the 19
     * dp and 0xe6 values. Callers pass type 1 for the user's own barrage and 0 for polled ones.
     */
    private master.flame.danmaku.b.a.c_2 createBarrageItem(String content, int color, long time, byte type) {
        boolean isWhiteColor = isWhiteBarrageColor(color);
        master.flame.danmaku.b.a.c_2 barrage = master.flame.danmaku.b.b.b_2.a(1);
        barrage.b = content;
        barrage.k = NeteaseMusicUtils.dpToPx(3);
        barrage.l = type;
        barrage.s = true;
        barrage.a = time;
        barrage.i_2 = isWhiteColor ? (float) NeteaseMusicUtils.dpToPx(18) : NeteaseMusicUtils.dpToPx(19);
        barrage.d = color;
        barrage.g = 0xff000000;
        barrage.x = isWhiteColor ? (0xcc) : (0xe6);
        return barrage;
    }

    /**
     * Moves the layout between orientations. Each switch copies the draft text into the other
     * orientation's edit field, resizes the video, shows the barrage overlay only in landscape,
     * then sets the visibility of every bar and button from orientation, data and menu state.
     */
    private void updateLayoutForOrientation() {
        restartHideTimer();
        boolean land = isLandscape();
        rightBar.setAlpha(1.0f);
        if (land) {
            hideSoftInput();
            barrageEdit.setText(commentEditView.getText());
            videoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            bufferingIndicator.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            menuBar.setBackgroundColor(getResources().getColor(R.color.mvBarBg));
            videoSubTitle.setVisibility(liveInfo != null ? View.VISIBLE : View.GONE);
            barrageView.setVisibility(View.VISIBLE);
            // When barrages are enabled, the overlay is set up again after each switch to
            // landscape, since portrait hides it.
            if (barrageToggleBtn.isChecked()) {
                if (!barrageView.g()) {
                    barrageView.a(new master.flame.danmaku.b.b.a_2() {
                        @Override
                        protected master.flame.danmaku.b.a.k a() {
                            return new master.flame.danmaku.b.a.a.c_2();
                        }
                    });
                }
                barrageView.h();
            }
            mvQualityWindow.setVisibility(View.VISIBLE);
        } else {
            hideSoftInput();
            commentEditView.setText(barrageEdit.getText());
            supportArtistContainer.setVisibility(View.GONE);
            // Portrait video is 16:9 of the screen width using integer math. A width of 1080 gives
            // 1080 / 16 = 67, and 67 * 9 = 603 px.
            int height = getResources().getDisplayMetrics().widthPixels / 16 * 9;
            videoView.getLayoutParams().height = height;
            bufferingIndicator.getLayoutParams().height = height;
            menuBar.setBackgroundColor(Color.TRANSPARENT);
            videoSubTitle.setVisibility(View.GONE);
            barrageView.i();
            barrageView.setVisibility(View.GONE);
            barrageEditBlock.setVisibility(View.GONE);
            mvQualityWindow.setVisibility(View.GONE);
        }
        // The vote bar is re-anchored to the right: centered vertically in landscape, and 62 dp
        // above the bottom in portrait, where it shows only on the first tab.
        if (liveInfo != null && liveInfo.isVoteEnabled()) {
            supportIcon.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rightBar.setLayoutParams(params);
            params.rightMargin = NeteaseMusicUtils.dpToPx(4);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (land) {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                supportFullIcon.setVisibility(View.VISIBLE);
                rightBar.setVisibility(View.VISIBLE);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin = NeteaseMusicUtils.dpToPx(62);
                supportFullIcon.setVisibility(View.GONE);
                rightBar.setVisibility(videoDetailViewPager.getCurrentItem() == 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            supportIcon.setVisibility(View.GONE);
        }
        // The info overlay and the dark mask copy the video's new height, so they cover it
        // exactly.
        infoFlipper.getLayoutParams().height = videoView.getLayoutParams().height;
        controlBar.setVisibility(land && menuBar.getVisibility() == View.VISIBLE && liveInfo != null ? View.VISIBLE : View.GONE);
        liveCommentAction.setVisibility(!land && liveInfo != null && videoDetailViewPager.getCurrentItem() == 0 ? View.VISIBLE : View.GONE);
        fullScreenBtn.setVisibility(!land && menuBar.getVisibility() != View.GONE && liveInfo != null ? View.VISIBLE : View.GONE);
        switchScreenBtn.setVisibility(!land && menuBar.getVisibility() != View.GONE && hasMultipleScreens() ? View.VISIBLE : View.GONE);
        ((View) switchScreenFullBtn.getParent()).setVisibility(land && hasMultipleScreens() ? View.VISIBLE : View.GONE);
        videoShareBtn.setVisibility(land && liveInfo != null ? View.VISIBLE : View.GONE);
        voteContainer.setVisibility(!land && liveInfo != null && liveInfo.isVoteEnabled() && hasMultipleTeams(liveInfo) ? View.VISIBLE : View.GONE);
        liveMask.getLayoutParams().height = videoView.getLayoutParams().height;
        liveMask.setVisibility(!land && menuBar.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
        SharedPreferences prefs = getSharedPreferences("barrage", 0);
        barrageEditBtn.setVisibility(prefs.getBoolean("barrage_state", true) ? View.VISIBLE : View.INVISIBLE);
        updateBackButtonLayout(land);
        View indicator = loadingView.getChildAt(0);
        indicator.setScaleX(land ? 1 : 0.8f);
        indicator.setScaleY(land ? 1 : 0.8f);
        updateSystemUi();
        voteBtn.setImageResource(land ? R.drawable.live_icn_vote : R.drawable.live_list_btn_vote);
        rightBar.setPadding(NeteaseMusicUtils.dpToPx(land ? 3 : 9), rightBar.getPaddingTop(), NeteaseMusicUtils.dpToPx(land ? 3 : 9), rightBar.getPaddingBottom());
        voteBtn.refreshDrawable();
        voteBtn.setExcludeEdge(land ? false : true);
    }

    /**
     * Landscape gets full-screen window flags and, on API 19 and above, immersive sticky mode. The
     * listener reapplies the flags whenever the system clears the full-screen bit.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void updateSystemUi() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            int flags = isLandscape() ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(flags);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the system UI flags each time the window regains focus.
        if (hasFocus) {
            updateSystemUi();
        }
    }

    private void hideInfoFlipper() {
        infoFlipper.setVisibility(View.GONE);
    }

    /**
     * States: 1 shows the failure view, 2 loading, 4 the live-over picture. Any other value, such
     * as 3, shows the data-cost prompt only when Wi-Fi is not connected; on Wi-Fi it makes the
     * overlay visible without changing its page.
     */
    private void showFlipperState(int state) {
        infoFlipper.setVisibility(View.VISIBLE);
        if (state == 2) {
            infoFlipper.setDisplayedChild(2);
        } else {
            if (state == 1) {
                infoFlipper.setDisplayedChild(1);
            } else {
                if (state == 4) {
                    FrescoImageHelper.setImage((NeteaseMusicSimpleDraweeView) findViewById(R.id.liveOverPic), liveInfo.getLiveOverPic());
                    infoFlipper.setDisplayedChild(3);
                } else {
                    if (!NetworkUtils.isWifiConnected()) {
                        infoFlipper.setDisplayedChild(0);
                        infoTitle.setText(DataPackageManager.isCarrierSupported() ? R.string.flowCostNotFree : R.string.flowCostNotFreeUnlessWiFi);
                    }
                }
            }
        }
    }

    private void updateBackButtonLayout(boolean landscape) {
        // Landscape uses wider padding and full scale for the back button. Portrait uses narrower
        // padding and 0.8 scale.
        videoBackBtn.setPadding(NeteaseMusicUtils.dpToPx(landscape ? 10 : 7), 0, NeteaseMusicUtils.dpToPx(landscape ? 14 : 10), 0);
        setViewScale(videoBackBtn, landscape ? 1.0f : 0.8f);
        menuBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.mvMenuBarHeight);
    }

    private void setViewScale(View v, float scale) {
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    private void updateVoteCount(int count) {
        // Above 999, the count shows as "999+" and the visibility and used-up handling below are
        // skipped. At 0, the label is hidden and the vote view is told that all votes are used.
        if (count > 999) {
            voteLeftCount.setText("999+");
        } else {
            voteLeftCount.setText(String.valueOf(count));
            voteLeftCount.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
            if (count == 0) {
                voteBtn.onVotesUsedUp();
            }
        }
    }

    /**
     * Sends a waiting vote batch at once. It runs before choosing another artist, so the pending
     * votes go to the artist they were cast for.
     */
    private void flushPendingVotes() {
        if (uiHandler.hasMessages(2)) {
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Returns true only if it closed the panel, which lets a tap on the video end there.
     */
    private boolean hideSupportPanel() {
        if (supportArtistContainer.getVisibility() == View.VISIBLE) {
            supportArtistContainer.setVisibility(View.GONE);
            supportArtistContainer.startAnimation(HeightAnimations.loadAnimation(this, R.anim.player_slide_out_right));
            rightBar.setVisibility(View.VISIBLE);
            rightBar.startAnimation(HeightAnimations.loadAnimation(this, R.anim.player_slide_in_right));
            return true;
        }
        return false;
    }

    /**
     * Sends pending votes first. The boolean tag tells the row listeners whether a choice should
     * also vote. The controls hide, the current artist's row is marked, the list scrolls to the
     * top, and the vote bar slides out.
     */
    private void showSupportPanel(boolean vote) {
        flushPendingVotes();
        supportArtistContainer.setVisibility(View.VISIBLE);
        supportArtistContainer.startAnimation(HeightAnimations.loadAnimation(this, R.anim.player_slide_in_right));
        supportArtistContainer.setTag(vote);
        hideControlsRunnable.run();
        for (int i = 0; i < artistContainer.getChildCount(); i++) {
            View view = artistContainer.getChildAt(i).findViewById(R.id.artistSelected);
            TextView artistName = (TextView) artistContainer.getChildAt(i).findViewById(R.id.artistName);
            Artist artist = (Artist) artistContainer.getChildAt(i).getTag();
            if (artist.getId() == supportArtistId) {
                view.setVisibility(View.VISIBLE);
                artistName.setTextColor(getResources().getColor(R.color.mvQualitySelected));
            } else {
                view.setVisibility(View.INVISIBLE);
                artistName.setTextColor(getResources().getColor(R.color.mvQualityNormal));
            }
        }
        ((ScrollView) artistContainer.getParent()).scrollTo(0, 0);
        rightBar.setVisibility(View.GONE);
        rightBar.startAnimation(HeightAnimations.loadAnimation(this, R.anim.player_slide_out_right));
    }

    /**
     * The dialog version of the artist choice, with the anonymous entry optional. The current
     * artist is pre-checked, a selection of -1 is ignored, and the dialog is kept so rotating to
     * landscape can dismiss it.
     */
    private void showArtistPicker(boolean appendAnonymous, final boolean vote) {
        flushPendingVotes();
        final List<ArtistLive> artists;
        if (appendAnonymous) {
            artists = getArtistsWithAnonymous();
        } else {
            artists = liveInfo.getArtists();
        }
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(this);
        ChoiceListAdapter listAdapter = new ChoiceListAdapter(this);
        for (int i = 0; i < artists.size(); i++) {
            ArtistLive artist = artists.get(i);
            listAdapter.addItem(new ChoiceItem.ArtistItemBuilder(this).text(formatArtistName(artist)).imageUrl(artist.getImageUrl()).build());
            if (supportArtistId == artist.getId()) {
                listAdapter.setCheckedIndex(Integer.valueOf(i));
            }
        }
        builder
                .adapter(listAdapter, new ChoiceListAdapter.ItemSelectListener() {
                    @Override
                    public void onItemSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int item, CharSequence text) {
                        super.onItemSelected(dialog, itemView, item, text);
                        if (item != -1) {
                            switchSupportArtist(artists.get(item), vote);
                        }
                    }
                })
                .title(R.string.selectYourSupportArtist);
        artistDialog = builder.show();
    }

    private String formatArtistName(ArtistLive live) {
        // Team 1 names get the red-team prefix, team 2 names the white-team prefix, and team 0
        // names have no prefix.
        String name;
        if (live.getTeam() == 1) {
            name = getString(R.string.redTeam) + live.getName();
        } else {
            name = live.getTeam() == 2
                    ? getString(R.string.whiteTeam) + live.getName() : live.getName();
        }
        return name;
    }

    private void selectArtist(ArtistLive artist) {
        switchSupportArtist(artist, false);
    }

    private void switchSupportArtist(ArtistLive artist, boolean vote) {
        // Applies the choice only when checkLoginRequired returns false. It updates the name, the
        // id, the static map and both icons. With vote set, it clicks the vote button again, which
        // now takes the showVoteBubble path.
        if (!PlaybackDialogs.checkLoginRequired(LiveActivity.this)) {
            supportArtistName = artist.getName();
            supportArtistId = artist.getId();
            artistSupportMap.put(liveInfo.getId(), artist.getId());
            FrescoImageHelper.setImage(supportFullIcon, artist.getImageUrl());
            FrescoImageHelper.setImage(supportIcon, artist.getImageUrl());
            if (vote) {
                voteBtn.performClick();
            }
        }
    }

    private void handleLiveStatus(boolean play) {
        // Statuses 0 and 1 can play, but only when play is true and the network check allows it.
        // Status 2 shows the live-over picture and stops playback. Status 3 opens the MV screen
        // for getMvId and closes this one.
        if (liveInfo.getLiveStatus() != 0 && liveInfo.getLiveStatus() != 1) {
            if (liveInfo.getLiveStatus() == 2) {
                showFlipperState(4);
                videoView.stopPlayback();
            } else if (liveInfo.getLiveStatus() == 3) {
                MVActivity.launch(this, liveInfo.getMvId());
                finish();
            }
        } else if (play && !checkNetworkForPlayback()) {
            playLive(liveInfo);
        }
    }

    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    /**
     * Page 0 is always the discussion fragment. With voting there are 3 pages and page 1 is the
     * contribution ranking; otherwise the last page is the introduction.
     */
    class LivePagerAdapter extends FragmentPagerAdapter {

        public LivePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                fragment = Fragment.instantiate(LiveActivity.this, LiveDiscussFragment.class.getName(), null);
            } else if (position == 1 && getCount() == 3) {
                Bundle args = new Bundle();
                args.putLong(LiveContributeFragment.LiveArgs.liveIdKey, LiveActivity.this.getIntent().getLongExtra("id", 0));
                fragment = Fragment.instantiate(LiveActivity.this, LiveContributeFragment.class.getName(), args);
            } else {
                fragment = Fragment.instantiate(LiveActivity.this, LiveDetailFragment.class.getName(), null);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return liveInfo != null && liveInfo.isVoteEnabled() ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return LiveActivity.this.getString(R.string.discuss);
            } else if (position == 1 && getCount() == 3) {
                return LiveActivity.this.getString(R.string.contributeRank);
            } else {
                return LiveActivity.this.getString(R.string.liveIntroduce);
            }
        }
    }

    @Override
    protected void onPlayerStopped() {

    }

    @Override
    public void onPlayerReset() {

    }

    public static void launch(Context context, long id) {
        start(context, id);
    }

    public static void start(Context context, long id) {
        Intent intent = new Intent(context, LiveActivity.class);
        intent.putExtra("id", id);
        // REORDER_TO_FRONT brings an existing instance forward, which then receives the intent in
        // onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
