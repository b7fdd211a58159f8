/*
 * Draws time-synced lyrics for the playing track, or a centred status message when no lyric is
 * shown, and handles the touch, share and timing-offset features built on them. requestLyric asks
 * LyricLoaderManager for the lyric, and its listener either builds a CommonLyric through loadLyric
 * or maps the outcome to an LrcState through setLrcState, which sets the message, the option
 * button and the reset work. While a lyric exists, a 50 ms Timer pushes the playback position into
 * it and posts redraws. Touches go to a GestureDetector that scrolls or flings the lyric, shows
 * the current-line panel and, on long press, opens a dialog for picking lines to share as text or
 * as an image. The context must be a LyricPlayerActivity, because getActivity casts it with no
 * check.
 */
package com.netease.cloudmusic.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.BaseDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.activity.LyricPlayerActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.ShareImageLrcActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.CommonLyric;
import com.netease.cloudmusic.meta.CommonLyricLine;
import com.netease.cloudmusic.meta.LyricInfo;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.shimmer.Shimmer;
import com.shimmer.ShimmerTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LyricView extends View {

    /**
     * Finger-down position, recorded only while a message is drawn instead of a lyric; on lift it
     * is compared with the up position to tell a tap (within 3 dp on each axis) from a drag.
     */
    float touchDownX;
    float touchDownY;
    /**
     * Makes the scroll and fling event be logged once per lyric; the Lrc_Reset state clears it.
     */
    private boolean scrollLogged;
    /**
     * Set on each ACTION_DOWN while a lyric is shown. A later single tap reaches clickListener
     * only if that touch stopped a scroll or the lyric was not already moving.
     */
    private boolean tapClickable;

    /**
     * Music id and lyric version recorded by adjustUserOffset and consumed by saveOffsetChange; an
     * id of 0 means no offset change waits to be saved.
     */
    private long pendingMusicId = 0;
    private int pendingVersion = 0;

    /**
     * hintHandler runs the delayed collapse of the share hint. scrollHandler is only ever cleared,
     * on touch-down and on detach.
     */
    private Handler scrollHandler = new Handler();
    private Handler hintHandler = new Handler();

    /**
     * Source of the playback position, read on the Timer thread by updateLyricTime; loadLyric
     * rejects null.
     */
    private CurrentTimeProvider timeProvider;

    /**
     * normalPaint draws the status message and is also handed to each CommonLyric; highlightPaint
     * is created and styled in the constructor.
     */
    private Paint normalPaint = new Paint();
    private Paint highlightPaint;

    /**
     * While non-null, onDraw draws this text instead of the lyric; loadLyric sets it back to null.
     * hintClickListener receives taps that land inside hintBounds.
     */
    private CharSequence message;
    private OnClickListener hintClickListener;
    /**
     * Copy of the listener given to setOnClickListener, so the gesture and touch paths can call it
     * directly.
     */
    private OnClickListener clickListener;
    boolean tapOnHint = false;
    /**
     * Recomputed on each onDraw of a message; onTouchEvent checks the down point against it,
     * widened by a few dp.
     */
    Rect hintBounds = new Rect();

    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener;

    /**
     * True only for the three "no lyric" states set in setLrcState; loadLyric clears it.
     */
    private boolean noLrc = false;
    private LrcState lrcState = LrcState.Lrc_Reset;

    private LyricLoaderManager.LyricLoadListener lyricLoadListener;

    /**
     * Lyric being drawn and scrolled; null before loading and after Lrc_Reset, which is why nearly
     * every method checks it first.
     */
    private CommonLyric lyric;

    /**
     * Replaced by startTimer and cancelled by cancelTimer. attached decides whether a timer tick
     * may post a redraw.
     */
    private Timer lyricTimer;
    private boolean attached;

    /**
     * True from the moment showHint displays the hint until the delayed collapse starts.
     */
    private boolean hintShowing = false;

    /**
     * Recomputed on every setLrcState call and passed to setMusicOptionButtonVisible.
     */
    private boolean bugReportable = true;

    private Shimmer shimmer;

    private void setBugReportable(boolean bugReportable) {
        this.bugReportable = bugReportable;
    }

    public enum UserOffsetAction {
        INCREASE_USER_OFFSET_TIME, DECREASE_USER_OFFSET_TIME, RECOVERY_USER_OFFSET_TIME;
    }

    public boolean isHintShowing() {
        return hintShowing;
    }

    /**
     * Matched id of the track the latest request was made for; onLoaded drops any result whose
     * music id differs, so a late reply for an earlier track is ignored.
     */
    private long curMusicId = 0;

    /**
     * Runs scrollResumer; clearPendingCallbacks empties it.
     */
    Handler handler = new Handler();

    /**
     * Posted 5 s after the finger lifts. If the lyric is still flinging or scrolling, it posts
     * itself again for another 5 s. Otherwise it hides the panel with resetPost true, so the lyric
     * snaps back to the playing line when the player is not idle.
     */
    private Runnable scrollResumer = new Runnable() {
        @Override
        public void run() {
            if (lyric == null || !lyric.isFlingOrScrolling()) {
                hidePanel(true);

            } else {
                handler.postDelayed(this, 5000);
            }
        }

    };

    /**
     * Shrinks the target's height linearly from startHeight to 0 over the given duration, then
     * hides it. For example, with startHeight 80 and interpolated time 0.25 the height becomes 80
     * - 20 = 60. ended makes GONE be set only once, even if the final frame is applied more than
     * once.
     */
    public class HintShrinkAnimation extends Animation {
        private int startHeight;
        private View target;
        private boolean ended = false;

        public HintShrinkAnimation(View target, int duration, int startHeight) {
            setDuration(duration);
            this.target = target;
            this.startHeight = startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if (interpolatedTime < 1.0f) {
                target.getLayoutParams().height = startHeight - (int) (startHeight * interpolatedTime);
                target.requestLayout();

            } else if (!ended) {
                target.setVisibility(GONE);
                ended = true;
            }
        }
    }

    public void setMsg(CharSequence msg) {
        setMessage(msg, null);
    }

    public void setMessage(CharSequence msg, OnClickListener listener) {
        if (getActivity().getCurrentMusic() != null) {
            if (StringUtils.isNotBlank(getActivity().getAppendCopyRight())) {
                SpannableString ss = new SpannableString(getActivity().getAppendCopyRight() + "\n\n" + msg);
                if (msg instanceof SpannableString) {
                    if (getStringById(R.string.noLrc).equals(msg.toString())) {
                        ss.setSpan(new UnderlineSpan(), ss.length() - 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                msg = ss;
            }
        }
        this.message = msg;
        hintClickListener = listener;
        invalidate();
    }

    /**
     * Turns gestures on a loaded lyric into scroll, fling, tap and long-press actions. Every
     * callback here depends on fields of the enclosing view.
     */
    class LyricGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {

            boolean handled = false;

            if (lyric != null) {
                if (!scrollLogged) {
                    LogWriter.logEvent("g121");
                    scrollLogged = true;
                }

                showLyricPanel();

                handled = lyric.fling((int) velocityX, (int) (velocityY / 1.7), 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }

            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
            boolean handled = false;
            if (lyric != null) {
                if (!scrollLogged) {
                    LogWriter.logEvent("g121");
                    scrollLogged = true;
                }

                showLyricPanel();

                // Passes the distance moved since the previous event; showLyricPanel has already
                // revealed the current-line panel.
                handled = lyric.startScroll((int) distanceX, (int) distanceY, 0);
            }
            return handled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap counts only when tapClickable was set on the down event, so a touch that just
            // stopped a moving lyric does not click.
            if (clickListener != null && tapClickable) {
                clickListener.onClick(LyricView.this);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Needs a lyric that is loaded and shown, and an activity that reports a resource id.
            if (isNoLrc() || lyric == null || !getActivity().hasResourceId()) {
                return;
            }
            lyric.setMoving(false);
            // Picks the sentence under the finger and switches the lyric into selection drawing
            // before the dialog opens.
            final CommonLyric.SentenceInfo currSentence = lyric.getSelectSentenceInfo(e);
            lyric.setDrawType(CommonLyric.DRAW_TYPE_SELECT_LYRIC);

            MusicInfo curInfo = getCurrentMusic();
            // A local track without a positive id is shared as a clone carrying its matched id.
            if (curInfo instanceof LocalMusicInfo && curInfo.getId() <= 0) {
                curInfo = curInfo.clone();
                curInfo.setId(((LocalMusicInfo) curInfo).getMatchId());
            }
            final MusicInfo shareTarget = curInfo;

            // With a non-blank sentence, the dialog opens after 200 ms, if the activity is still
            // alive by then. Otherwise it opens at once with an empty line, so no row starts
            // selected and the list opens at the top.
            if (currSentence != null && currSentence.getSentence() != null && StringUtils.isNotBlank(currSentence.getSentence().getContent())) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            LogWriter.logEvent("g126");
                            showShareDialog(shareTarget, currSentence.getSentence(), (int) e.getY());
                        }
                    }

                }, 200);

            } else {
                showShareDialog(shareTarget, new CommonLyricLine("", 0, 0), (int) e.getY());
            }
        }

    }

    public boolean isNoLrc() {
        return noLrc;
    }

    public boolean isNoLocalLyric() {
        return lrcState == LrcState.Lrc_No_Local;
    }

    public boolean isNotCollected() {
        return lrcState == LrcState.Lrc_Not_Collected;
    }

    public void setNoLrc(boolean noLrc) {
        this.noLrc = noLrc;
    }

    public LrcState getLrcState() {
        return lrcState;
    }

    public void setCurMusicId(long curMusicId) {
        this.curMusicId = curMusicId;
    }

    public long getCurMusicId() {
        return curMusicId;
    }

    public interface CurrentTimeProvider {
        int getCurrentTime();
    }

    public enum LrcState {
        Lrc_Reset, Lrc_Not_Collected, Lrc_No_Local, Lrc_No_Lyrics, Lrc_Loading, Lrc_Showing, Lrc_Loading_Error;
    }

    /**
     * Only delegates to requestLyric.
     */
    public boolean loadLyric(int source, MusicInfo info) {
        return requestLyric(source, info);
    }

    /**
     * Acts only for source values 2, 6 or 7 with a non-null info, and returns false otherwise. It
     * returns true without loading when a lyric is already shown, when the state is not-collected
     * or no-lyrics, or when the state is no-local and no matched id exists. Otherwise it records
     * curMusicId, warns if Wi-Fi-only mode blocks a download, moves to the Loading state and asks
     * LyricLoaderManager. The listener is built only once, so it keeps passing the source from the
     * call that created it.
     */
    public boolean requestLyric(final int source, MusicInfo info) {
        if ((source == 2 || source == 6 || source == 7) && info != null) {

            if (getLyric() != null) {
                return true;
            } else if (isNotCollected()) {
                return true;
            } else if (isNoLyrics()) {
                return true;
            }
            NeteaseMusicUtils.logDebug("LrcLoader1", info.getMusicName());
            // Matched id of the track, or 0; this id is what results are checked against.
            final long musicId = getActivity().getMatchedMusicIdOrZero(info);

            if (isNoLocalLyric() && musicId <= 0) {
                return true;
            }
            setCurMusicId(musicId);
            if (!LyricLoaderManager.getInstance().hasLocalLyric(musicId) && NeteaseMusicUtils.isWifiOnlyBlocked()) {
                PlaybackDialogs.showWifiOnlyToast(getActivity());
            }

            setLrcState(LrcState.Lrc_Loading, source);

            if (lyricLoadListener == null) {
                lyricLoadListener = new LyricLoaderManager.LyricLoadListener() {
                    @Override
                    public void onLoaded(LyricInfo lyricInfo) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        // Results for any other id are dropped, which keeps a slow reply from
                        // replacing the current track's lyric.
                        if (lyricInfo != null && lyricInfo.getMusicId() == getCurMusicId()) {
                            LyricInfo.LyricInfoType type = lyricInfo.getLyricInfoType();
                            long userLyricOffsetTime = lyricInfo.getLyricUserOffset();
                            switch (type) {
                                case Lyric_Loaded_Or_Update:
                                case Lyric_In_Local:
                                    // A positive version with blank text is shown as not
                                    // collected; any other loaded or local lyric becomes a
                                    // CommonLyric driven by PlayService's play position.
                                    if (lyricInfo.getLyricVersion() > 0 &&
                                            StringUtils.isBlank(lyricInfo.getLyric())) {

                                        setLrcState(LrcState.Lrc_Not_Collected, source);
                                    } else {
                                        loadLyric(lyricInfo, new CurrentTimeProvider() {
                                            @Override
                                            public int getCurrentTime() {
                                                return PlayService.getPlayPosition();
                                            }
                                        });
                                    }
                                    break;
                                // Leaves the current lyric in place but still reaches the offset
                                // update below the switch.
                                case Lyric_Version_Not_Update:
                                    break;
                                case Lyric_Not_Collected:
                                    // The outcomes from here on change the state only when no
                                    // local lyric is displayed, so a local lyric stays on screen.
                                    // They return before the offset step.
                                    if (lyric == null || !lyric.isLocalLyric()) {
                                        setLrcState(LrcState.Lrc_Not_Collected, source);
                                    }
                                    return;
                                case Lyric_No_Lyrics:
                                    if (lyric == null || !lyric.isLocalLyric()) {
                                        setLrcState(LrcState.Lrc_No_Lyrics, source);
                                    }
                                    return;
                                case Lyric_Local_Miss:
                                    if (lyric == null || !lyric.isLocalLyric()) {
                                        setLrcState(LrcState.Lrc_No_Local, source);
                                    }
                                    return;
                                case Lyric_Error:
                                    if (lyric == null || !lyric.isLocalLyric()) {
                                        onLoadFailed();
                                    }
                                    return;
                                default:
                                    return;
                            }
                            // A stored offset of -1 is applied as 0.
                            if (lyric != null) {
                                lyric.setUserLyricOffsetTime(userLyricOffsetTime == -1 ? 0 : userLyricOffsetTime);
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (getLyric() == null) {
                            setLrcState(LrcState.Lrc_Loading_Error, source);
                        }
                    }
                };
            }
            NeteaseMusicUtils.logDebug("LrcLoader3", musicId + "");
            LyricLoaderManager.getInstance().loadLyric(musicId, info.isPrivateCloudNotMatchMusic(), info.getCloudSongUserId(), lyricLoadListener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing once the activity is finishing. noLrc becomes true for the not-collected,
     * no-lyrics and no-local states. bugReportable becomes true only outside Loading and Reset,
     * and only when the current track has a matched id above 0.
     */
    public void setLrcState(LrcState state, int source) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        lrcState = state;
        setNoLrc(state == LrcState.Lrc_Not_Collected || state == LrcState.Lrc_No_Lyrics || state == LrcState.Lrc_No_Local);
        setBugReportable(state != LrcState.Lrc_Loading && state != LrcState.Lrc_Reset && getActivity().getMatchedMusicIdOrZero(getActivity().getCurrentMusic()) > 0);
        switch (state) {
            // The pending offset must be saved before lyric is set to null, because
            // saveOffsetChange reads the lyric; then the panel, the timer and the scroll logging
            // are reset.
            case Lrc_Reset:
                ((LyricPlayerActivity) getContext()).getLrcShareHint().setVisibility(GONE);
                saveOffsetChange();
                hideLyricPanel();
                cancelTimer();
                lyric = null;
                scrollLogged = false;
                if (getVisibility() == View.VISIBLE) {
                    getActivity().hideSubPanels(true, true, true);
                }
                break;
            case Lrc_Not_Collected:
                // The last three characters are underlined and made tappable; a tap reports with
                // the lyric's version, or 0 when there is none.
                if (source == 2
                        || source == 6
                        || source == 7
                        || (getCurrentMusic() != null && getCurrentMusic().getMatchedMusicId() > 0)) {
                    SpannableString ss = new SpannableString(getStringById(R.string.noLrc));
                    ss.setSpan(new UnderlineSpan(), ss.length() - 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setMessage(ss, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int _version;

                            if (lyric != null) {
                                _version = lyric.getVersion();
                            } else {
                                _version = 0;
                            }
                            getActivity().confirmConsumeAndReport(LyricPlayerActivity.LyricReportType.LYRIC_QGC, _version);
                        }
                    });
                } else {
                    setMsg(getStringById(R.string.noLrc2));
                }
                getActivity().setMusicOptionButtonVisible(bugReportable);
                break;
            case Lrc_No_Lyrics:
                // An unmatched private-cloud track gets noLrc2; any other track gets the
                // pure-music text.
                setMsg(getStringById(getCurrentMusic() != null && getCurrentMusic().isPrivateCloudNotMatchMusic() ? R.string.noLrc2 : R.string.pureMusicNoLyric));
                getActivity().setMusicOptionButtonVisible(bugReportable);
                break;
            case Lrc_No_Local:
                setMsg(getStringById(R.string.noLrc2));
                getActivity().setMusicOptionButtonVisible(bugReportable);
                break;
            case Lrc_Loading:
                setMsg(NeteaseMusicApplication.getInstance().getString(R.string.loadingLrc));
                getActivity().setMusicOptionButtonVisible(bugReportable);
                break;
            case Lrc_Showing:
                getActivity().setMusicOptionButtonVisible(bugReportable);
                break;
            case Lrc_Loading_Error:
                // Acts only when no lyric is shown. The last four characters are underlined, and
                // tapping them retries requestLyric with the same source after the Wi-Fi-only and
                // network checks pass.
                if (getLyric() == null) {
                    SpannableString ss = new SpannableString(NeteaseMusicApplication.getInstance().getString(R.string.loadLrcFail));
                    ss.setSpan(new UnderlineSpan(), ss.length() - 4, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setMessage(ss, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!PlaybackDialogs.checkWifiOnly(getActivity())) {
                                if (!NeteaseMusicUtils.isNetworkAvailable()) {
                                    PlaybackDialogs.checkNetworkAvailable(getActivity());
                                } else {
                                    requestLyric(source, getCurrentMusic());
                                }
                            }
                        }
                    });
                    getActivity().setMusicOptionButtonVisible(bugReportable);
                }
                break;
        }
    }

    /**
     * The three availability checks share one rule: a lyric is present, the state is Lrc_Showing
     * and noLrc is false. Each adds its own lyric capability.
     */
    public boolean isScrollable() {
        return getLyric() != null && !getLyric().isUnScrolling() && !isNoLrc() && lrcState == LrcState.Lrc_Showing;
    }

    public boolean isQfyAvailable() {
        return getLyric() != null && getLyric().isCanQfy() && !isNoLrc() && lrcState == LrcState.Lrc_Showing;
    }

    public boolean isTranslateAvailable() {
        return getLyric() != null && getLyric().isHasTranslateLyric() && !isNoLrc() && lrcState == LrcState.Lrc_Showing;
    }

    public boolean isNoLyrics() {
        return lrcState == LrcState.Lrc_No_Lyrics;
    }

    /**
     * Compares the share-hint counter that incrementShareHintCount raises with the configured
     * maximum.
     */
    private boolean isShareHintExhausted() {
        return AppPreferences.getPreferences().getInt("alreadyShownShareLrcHintCount", 0) >= AppConstants.MAX_SHARE_LRC_HINT_COUNT;
    }

    private String getStringById(int id) {
        return getResources().getString(id);
    }

    // Ends a line with a comma, or the last line with a full stop, unless it already ends with punctuation.
    private String appendPunctuation(String share, boolean lastLine) {
        // A blank string comes back unchanged. A non-last line also accepts comma and semicolon
        // endings, but the last line accepts only sentence-ending marks. For example, a last line
        // "ok," still gets a full stop added.
        if (!StringUtils.isBlank(share)) {
            if (!lastLine) {
                if (!share.endsWith(",") &&
                        !share.endsWith("\uff0c") &&
                        !share.endsWith(".") &&
                        !share.endsWith("\u3002") &&
                        !share.endsWith("\uff01") &&
                        !share.endsWith("!") &&
                        !share.endsWith(";") &&
                        !share.endsWith("\uff1b") &&
                        !share.endsWith("?") &&
                        !share.endsWith("\uff1f")) {
                    share += "\uff0c";
                }
            } else {
                if (!share.endsWith(".") &&
                        !share.endsWith("\u3002") &&
                        !share.endsWith("\uff01") &&
                        !share.endsWith("!") &&
                        !share.endsWith("?") &&
                        !share.endsWith("\uff1f")) {
                    share += "\u3002";
                }
            }
        }
        return share;
    }


    /**
     * Builds the list of rows from the lyric's sorted lines, skipping null and blank lines. It
     * marks only the line equal to the selected one as shared, leaves out lines that start with
     * the copyFromBegin text, and adds a translation row after a line when translations are
     * switched on. The dialog is built only when a lyric with sorted lines exists.
     */
    private void showShareDialog(final MusicInfo shareTarget, CommonLyricLine selectedLyricLine, int touchLocationY) {
        hideLyricPanel();
        if (lyric != null) {
            lyric.setDrawType(CommonLyric.DRAW_TYPE_NORMAL);
            lyric.setSelectedSentenceInfo(null);
        }

        final BaseDialog shareDialog = new BaseDialog(getContext(), R.style.myShareDialogStyle);

        List<CommonLyricLine> shareLines = new ArrayList<CommonLyricLine>();
        if (getLyric() != null) {
            List<CommonLyricLine> sortLines = getLyric().getSortlines();
            if (sortLines != null) {
                int scrollItemIndex = 0;
                boolean hit = false;
                for (int i = 0; i < sortLines.size(); i++) {
                    CommonLyricLine commonLyricLine = sortLines.get(i);
                    if (commonLyricLine != null && !StringUtils.isBlank(commonLyricLine.getContent())) {
                        // hit is set before the counters below, so the matched row is not counted.
                        // For example, if the third line is selected and every line has a
                        // translation, the index ends at 4, which is the matched row's position.
                        boolean match = commonLyricLine.equals(selectedLyricLine);
                        if (!hit) {
                            hit = match;
                        }
                        commonLyricLine.setShare(match);

                        if (!commonLyricLine.getContent().startsWith(NeteaseMusicApplication.getInstance().getString(R.string.copyFromBegin))) {
                            shareLines.add(commonLyricLine);
                            if (!hit) {
                                scrollItemIndex++;
                            }
                        }

                        if (AppPreferences.isShowLyricTranslate()) {
                            if (!StringUtils.isBlank(commonLyricLine.getTranslateContent())) {
                                shareLines.add(new CommonLyricLine(commonLyricLine.getTranslateContent()));
                                if (!hit) {
                                    scrollItemIndex++;
                                }
                            }
                        }
                    }
                }

                // With no selected text the list opens at its first row.
                final int _scrollItemIndex = StringUtils.isBlank(selectedLyricLine.getContent()) ? 0 : scrollItemIndex;

                View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_lyrics_share, null);
                final PagerListView listView = (PagerListView) contentView.findViewById(android.R.id.list);
                ImageView lyricsBack = (ImageView) contentView.findViewById(R.id.lyricsBackBtn);
                View shareLyrics = contentView.findViewById(R.id.shareLyricsButton);
                shareLyrics.setBackgroundDrawable(NeteaseMusicUtils.createResSelector(getContext(), R.drawable.lrc_btn_share, R.drawable.lrc_btn_share_prs, -1, -1));
                // Joins the content of every row marked for sharing, each closed by
                // appendPunctuation as a non-last line.
                shareLyrics.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogWriter.logEvent("g1262");
                        StringBuilder shareLyric = new StringBuilder();
                        List<CommonLyricLine> dataList = listView.getRealAdapter().getItems();
                        for (CommonLyricLine item : dataList) {
                            shareLyric.append(item.isShare() ? appendPunctuation(item.getContent().trim(), false) : "");
                        }
                        if (shareLyric.length() == 0) {
                            PlaybackDialogs.showToastText(getContext(), getContext().getString(R.string.checkLrcFirst));
                        } else {
                            // Drop a trailing separator and close the text with a full stop.
                            String text = shareLyric.toString();
                            // For example, rows "a" and "b" give "a，b，"; the final mark is cut to
                            // "a，b" and the last-line rule makes "a，b。". A text already ending in
                            // a mark such as "!" is passed on whole.
                            boolean keepLast = text.endsWith(".") || text.endsWith("\u3002") || text.endsWith("\uff01") || text.endsWith("!") || text.endsWith("?") || text.endsWith("\uff1f");
                            shareLyric(shareTarget, appendPunctuation(keepLast ? text : text.substring(0, text.length() - 1), true), shareDialog);
                        }
                    }
                });

                View shareImageLyrics = contentView.findViewById(R.id.shareImageLyricsButton);
                shareImageLyrics.setBackgroundDrawable(NeteaseMusicUtils.createResSelector(getContext(), R.drawable.lrc_btn_share_pic, R.drawable.lrc_btn_share_pic_prs, -1, -1));
                shareImageLyrics.setOnClickListener(new OnClickListener() {
                    // Runs only when the network is not blocked and tryPlayMusic returns false. It
                    // joins the shared rows with newlines, raises the hint counter, starts the
                    // image-share activity and closes the dialog.
                    @Override
                    public void onClick(View view) {
                        LogWriter.logEvent("g1263");
                        if (!PlaybackDialogs.checkNetworkBlocked(getActivity())) {
                            if (!PlaybackDialogs.tryPlayMusic(shareTarget, getActivity(), 1)) {
                                List<String> shareLines = new ArrayList<String>();
                                List<CommonLyricLine> dataList = (List<CommonLyricLine>) listView.getRealAdapter().getItems();
                                for (CommonLyricLine item : dataList) {
                                    if (item.isShare() && StringUtils.isNotBlank(item.getContent())) {
                                        shareLines.add(item.getContent());
                                    }
                                }
                                if (shareLines.size() == 0) {
                                    PlaybackDialogs.showToastText(getContext(), getContext().getString(R.string.checkLrcFirst));
                                } else {
                                    incrementShareHintCount();
                                    ShareImageLrcActivity.launch(getContext(), StringUtils.join(shareLines, "\n"), shareTarget.getMusicName(), shareTarget.getAlbum().getImage(), shareTarget.getId());
                                    if (shareDialog != null) {
                                        shareDialog.dismiss();
                                    }
                                }
                            }
                        }
                    }
                });

                // A transparent 70 dp footer, added as not selectable, gives room at the bottom of
                // the list.
                listView.setDivider(null);
                View footer = new View(getContext());
                footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.dpToPx(70.0F)));
                footer.setBackgroundColor(Color.TRANSPARENT);
                listView.addFooterView(footer, null, false);
                listView.setAdapter(new ShareLyricAdapter(getContext(), scrollItemIndex, touchLocationY));
                listView.setBackgroundColor(getContext().getResources().getColor(R.color.lrcShareListBg));
                listView.disableAutoLoad();
                // fetchList returns the list built above. After loading, paging stops and the list
                // scrolls so the chosen row sits at the height where the finger pressed.
                listView.setDataLoader(new PagerListView.DataLoader<CommonLyricLine>() {
                    @Override
                    public void onDataLoaded(PagerListView<CommonLyricLine> pagerListView, List<CommonLyricLine> dataList) {
                        listView.markNoMoreData();
                        listView.setSelectionFromTop(_scrollItemIndex, touchLocationY);
                    }

                    @Override
                    public void onLoadError(Throwable e) {
                        listView.showEmptyResource(R.string.loadFail);
                    }

                    @Override
                    public List<CommonLyricLine> fetchList() {
                        return shareLines;
                    }
                });

                lyricsBack.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareDialog.dismiss();
                    }
                });
                // setContentView is called after show on this dialog; loadData then starts the
                // fetch that fills and positions the list.
                shareDialog.show();
                shareDialog.setContentView(contentView);
                listView.loadData();
            }
        }
    }

    /**
     * Stops when Wi-Fi-only mode blocks it or no network is connected. Otherwise, with a target
     * and tryPlayMusic returning false, it raises the hint counter and opens a ShareDialog with
     * type 4 and the text.
     */
    public void shareLyric(final MusicInfo shareTarget, String lyric, final Dialog dialog) {
        if (PlaybackDialogs.checkWifiOnly(getActivity())) {
            return;
        }
        if (!getActivity().isNetworkConnected()) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.noNetwork);
            return;
        }
        if (shareTarget != null) {
            LogWriter.logEvent("g114");
            if (!PlaybackDialogs.tryPlayMusic(shareTarget, getActivity(), 1)) {
                incrementShareHintCount();
                new ShareDialog(getActivity(), shareTarget, 4, lyric).show();
            }
        }
    }

    /**
     * Rows reuse their views through a ShareItemHolder stored in the view tag; every item id is 0.
     */
    public class ShareLyricAdapter extends BaseListAdapter<CommonLyricLine> {
        public ShareLyricAdapter(Context context, int selectedIndex, int touchLocationY) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareItemHolder itemHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lyrcis_share_item, null);
                itemHolder = new ShareItemHolder(convertView);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ShareItemHolder) convertView.getTag();
            }
            itemHolder.bind(convertView, position, getItem(position));
            return convertView;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        private class ShareItemHolder {
            private ImageView flagView;
            private TextView sentenceView;

            public ShareItemHolder(View convertView) {
                sentenceView = (TextView) convertView.findViewById(R.id.lyricsSentense);
                flagView = (ImageView) convertView.findViewById(R.id.lyricsFlag);
                sentenceView.setTextColor(NeteaseMusicApplication.getInstance().getResources().getColorStateList(R.color.share_lyrcis_textcolor));
            }

            /**
             * Shows a checked row with the share colour when the line is marked, and a dot with a
             * pressed-colour selector when it is not. A tap flips the line's share flag and
             * redraws the row to match, so the share buttons read the flags straight from the
             * adapter items.
             */
            private void bind(final View itemView, int position, final CommonLyricLine lycLine) {
                if (lycLine != null) {
                    sentenceView.setText(lycLine.getContent());
                    if (lycLine.isShare()) {
                        flagView.setImageResource(R.drawable.lrc_icn_check);
                        itemView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.lrcShareColor)));
                        sentenceView.setSelected(true);
                    } else {
                        flagView.setImageResource(R.drawable.lrc_icn_dot);
                        itemView.setBackgroundDrawable(NeteaseMusicUtils.createDrawableSelector(context, new ColorDrawable(context.getResources().getColor(R.color.lrcShareListBg)), new ColorDrawable(context.getResources().getColor(R.color.lrcShareColor)), null, null));
                        sentenceView.setSelected(false);
                    }
                    itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            lycLine.setShare(!lycLine.isShare());
                            if (lycLine.isShare()) {
                                LogWriter.logEvent("g1261");
                                flagView.setImageResource(R.drawable.lrc_icn_check);
                                itemView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.lrcShareColor)));
                                sentenceView.setSelected(true);
                            } else {
                                flagView.setImageResource(R.drawable.lrc_icn_dot);
                                itemView.setBackgroundDrawable(NeteaseMusicUtils.createDrawableSelector(context, null, new ColorDrawable(context.getResources().getColor(R.color.lrcShareColor)), null, null));
                                sentenceView.setSelected(false);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Raises the stored counter by one until it reaches the maximum. Both share paths call it, and
     * once the maximum is reached, isHintAllowed returns false.
     */
    private void incrementShareHintCount() {
        int hintUsageCount = AppPreferences.getPreferences().getInt("alreadyShownShareLrcHintCount", 0);
        if (hintUsageCount < AppConstants.MAX_SHARE_LRC_HINT_COUNT) {
            SharedPreferences.Editor prefEdit = AppPreferences.getPreferences().edit();
            hintUsageCount++;
            DeviceUtils.commitPreferences(prefEdit.putInt("alreadyShownShareLrcHintCount", hintUsageCount));
        }
    }

    private View getPlayCurLyricContainer() {
        return getActivity().getPlayCurLyricContainer();
    }

    /**
     * When the player is idle it is started first and the play button updated. Then the progress
     * bar and time are moved and a seek message carrying pos is sent.
     */
    private void seekTo(int pos) {
        if (PlayService.isPlayerIdle()) {
            getActivity().sendPlayMessage(1, 0, 0, null);
            getActivity().setPlayButtonState(true);
        }
        getActivity().scrollProgressTo(pos);
        getActivity().setCurrentTime(pos);
        getActivity().sendPlayMessage(2, pos, 0, null);
    }

    /**
     * Seeks to the start time of the selected sentence, then hides the panel; without a selected
     * sentence it does nothing.
     */
    public void seekToSelectedSentence() {
        if (lyric == null || lyric.getSelectedSentenceInfo() == null || lyric.getSelectedSentenceInfo().getSentence() == null) {
            return;
        }
        LogWriter.logEvent("g1211");
        seekTo(lyric.getSelectedSentenceInfo().getSentence().getStartTime());
        hideLyricPanel();
    }

    public void hideLyricPanel() {
        hidePanel(false);
    }

    /**
     * Clears the selection only when the panel was visible, but always stops the moving state.
     * With resetPost, and only while the player is not idle, the lyric returns to the playing
     * position.
     */
    public void hidePanel(boolean resetPost) {
        if (getPlayCurLyricContainer() != null && getPlayCurLyricContainer().getVisibility() != GONE) {
            getPlayCurLyricContainer().setVisibility(GONE);
            if (lyric != null) {
                lyric.setDrawType(CommonLyric.DRAW_TYPE_NORMAL);
                lyric.setSelectedSentenceInfo(null);
            }
        }
        if (lyric != null) {
            lyric.setMoving(false);
        }
        if (resetPost && !PlayService.isPlayerIdle() && lyric != null) {
            lyric.resetLyricSPosition();
        }
    }

    /**
     * Music options are hidden even when the panel is not shown. The panel is then skipped for a
     * missing or non-scrolling lyric, a missing or already visible container, or an open
     * lyric-adjust view. Opening it cancels the pending scrollResumer.
     */
    private void showLyricPanel() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        getActivity().hideMusicOptions();

        if (lyric == null || lyric.isUnScrolling() || getPlayCurLyricContainer() == null || getPlayCurLyricContainer().getVisibility() == VISIBLE || getActivity().isLyricAdjustShown()) {
            return;
        }

        getPlayCurLyricContainer().setVisibility(VISIBLE);
        handler.removeCallbacks(scrollResumer);
        lyric.setDrawType(CommonLyric.DRAW_TYPE_PLAY_LYRIC);
    }

    public CommonLyric getLyric() {
        return lyric;
    }

    private LyricPlayerActivity getActivity() {
        return ((LyricPlayerActivity) getContext());
    }

    /**
     * The new lyric starts in panel drawing mode if the panel is already visible. The state moves
     * to Lrc_Showing only after lyric is assigned, so the availability checks see it; then the
     * hint is shown and the timer starts. A null provider throws a RuntimeException.
     */
    public void loadLyric(LyricInfo lyricInfo, CurrentTimeProvider provider) {
        message = null;
        lyric = new CommonLyric(getActivity(), lyricInfo, getPlayCurLyricContainer().getVisibility() == VISIBLE ? CommonLyric.DRAW_TYPE_PLAY_LYRIC : CommonLyric.DRAW_TYPE_NORMAL);
        lyric.setVSPACE(getContext().getResources().getDimensionPixelSize(R.dimen.lrcLineSpace));
        timeProvider = provider;
        setNoLrc(false);
        if (timeProvider == null) {
            throw new RuntimeException("getCurrentTimeListener can't be null");
        }
        lyric.setpNormal(normalPaint);
        lyric.setpHighLight(highlightPaint);
        lyric.setLocalLyric(lyricInfo.getLyricInfoType() == LyricInfo.LyricInfoType.Lyric_In_Local);
        setLrcState(LrcState.Lrc_Showing, getActivity().getLrcSource());
        showHint();
        if (getVisibility() == View.VISIBLE) {
            if (getActivity() instanceof PlayerActivity) {
                ((PlayerActivity) getActivity()).refreshDlnaState().setVisibility(GONE);
            }
        }
        startTimer();
    }

    /**
     * Needs the view visible, a resource id, lyric state other than no-lyric, share hints left
     * under the limit and a current track.
     */
    public boolean isHintAllowed() {
        return this.getVisibility() == VISIBLE && getActivity().hasResourceId() && !isNoLrc() && !isShareHintExhausted() && getActivity().getCurrentMusic() != null;
    }

    /**
     * Cancels any earlier pending collapse and restores the hint height, because an earlier
     * collapse left it at 0 and GONE. It restarts the shimmer, then after HINT_DELAY_MS it stops
     * the shimmer and collapses the hint over 200 ms.
     */
    private void showHint() {
        if (isHintAllowed()) {
            final ShimmerTextView hintTextView = ((LyricPlayerActivity) getContext()).getLrcShareHint();
            hintHandler.removeCallbacksAndMessages(null);
            hintShowing = true;
            hintTextView.getLayoutParams().height = (int) NeteaseMusicApplication.getInstance().getResources().getDimension(R.dimen.lyricViewHintHeight);
            hintTextView.setVisibility(VISIBLE);
            hintTextView.setReflectionColor(0xFFFF8080);
            if (shimmer != null) {
                shimmer.cancel();
            }
            shimmer = new Shimmer();
            shimmer.setDuration(2500);
            shimmer.start(hintTextView);
            hintHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (((LyricPlayerActivity) getContext()) == null || ((LyricPlayerActivity) getContext()).isFinishing()) {
                        return;
                    }
                    if (shimmer != null && shimmer.isAnimating()) {
                        shimmer.cancel();
                    }
                    hintTextView.startAnimation(new HintShrinkAnimation(hintTextView, 200, hintTextView.getLayoutParams().height));
                    hintShowing = false;
                }
            }, HINT_DELAY_MS);
        } else {
            hintShowing = false;
        }
    }

    /**
     * Delay in milliseconds, 6000 here, before the share hint collapses.
     */
    private static int HINT_DELAY_MS = 6000;

    /**
     * Hiding stops the timer, releases the screen and saves any pending offset; showing restarts
     * the timer, keeps the screen on and refreshes the option button.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            cancelTimer();
            stopDisplay();
        } else {
            startTimer();
            keepScreenOn();
            getActivity().setMusicOptionButtonVisible(bugReportable);
        }
    }

    public LyricView(Context context) {
        this(context, null);
    }

    public void clearLyric() {
        resetLyric();
    }

    public void resetLyric() {
        setLrcState(LrcState.Lrc_Reset, getActivity().getLrcSource());
    }

    /**
     * Safe to call repeatedly; after it, lyricTimer is null until startTimer runs again.
     */
    public void cancelTimer() {
        if (lyricTimer != null) {
            lyricTimer.cancel();
            lyricTimer = null;
        }
    }

    /**
     * The first tick runs at once, then one every 50 ms, which is 20 updates per second. The ticks
     * run on the Timer thread, which is why updateLyricTime uses postInvalidate.
     */
    public void startTimer() {
        cancelTimer();
        lyricTimer = new Timer();
        lyricTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateLyricTime();
            }
        }, 0, 50);
    }

    /**
     * Saves only when adjustUserOffset left a pending id and the offset differs from the last
     * saved one. It then clears the pending id and records the value as saved, so later calls do
     * not save it again.
     */
    public void saveOffsetChange() {
        if (pendingMusicId == 0) {
            return;
        }
        if (lyric == null) {
            return;
        }

        if (lyric.getPreUserLyricOffsetTime() != lyric.getUserLyricOffsetTime()) {
            LyricLoaderManager.getInstance().saveLyricAdjustment(pendingMusicId, pendingVersion, lyric.getUserLyricOffsetTime());
            pendingMusicId = 0;
            lyric.setPreUserLyricOffsetTime(lyric.getUserLyricOffsetTime());
        }
    }

    private MusicInfo getCurrentMusic() {
        return getActivity().getCurrentMusic();
    }

    /**
     * Removes scrollResumer along with anything else posted to handler.
     */
    public void clearPendingCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Changes the offset through CommonLyric, repositions and redraws at once, and shows a toast.
     * For example, an offset of -1500 ms becomes "1.5" in the decrease text, and 0 gives the
     * recovery text. The music id and version are recorded for saveOffsetChange.
     */
    public void adjustUserOffset(UserOffsetAction action) {
        if (lyric != null) {
            switch (action) {
                case INCREASE_USER_OFFSET_TIME:
                    getLyric().increaseUserOffsetTime();
                    break;
                case DECREASE_USER_OFFSET_TIME:
                    getLyric().decreaseUserOffsetTime();
                    break;
                case RECOVERY_USER_OFFSET_TIME:
                    getLyric().recoveryUserOffsetTime();
                    break;
            }
            lyric.resetLyricSPosition();
            updateLyricTime();
            long offsetTime = lyric.getUserLyricOffsetTime();
            String desc = Math.abs(offsetTime) / 1000f + ((offsetTime % 1000 > 0) ? "" : "") + "";
            desc = offsetTime < 0 ? NeteaseMusicApplication.getInstance().getString(R.string.decreaseUserOffsetTimeHint, desc) :
                    (offsetTime > 0 ? NeteaseMusicApplication.getInstance().getString(R.string.increaseUserOffsetTimeHint, desc) : NeteaseMusicApplication.getInstance().getString(R.string.recoveryUserOffsetTime));
            pendingMusicId = getLyric().getMusicId();
            pendingVersion = getLyric().getVersion();
            PlaybackDialogs.showToastText(getContext(), desc);
        }
    }

    /**
     * Called from the Timer thread and from adjustUserOffset. The lock on this view is shared with
     * attach and detach, so no redraw is posted once attached has gone false. A
     * NullPointerException here is caught and printed instead of reaching the timer thread.
     */
    private void updateLyricTime() {
        try {
            if (lyric != null && timeProvider != null && this != null) {
                lyric.setTime(timeProvider.getCurrentTime());
                synchronized (this) {
                    if (attached) {
                        postInvalidate();
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paints get the same size and shadow offset; they differ in colour and in shadow alpha.
     */
    public LyricView(Context context, AttributeSet attr) {
        super(context, attr);
        normalPaint.setAntiAlias(true);
        normalPaint.setColor(NeteaseMusicApplication.getInstance().getResources().getColor(R.color.lrcNormal));

        normalPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.lrcNormalSize));
        normalPaint.setShadowLayer(0.5f, 0, 1, 0x80000000);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(NeteaseMusicApplication.getInstance().getResources().getColor(R.color.lrcHighLight));

        highlightPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.lrcNormalSize));
        highlightPaint.setShadowLayer(0.5f, 0, 1, 0x99000000);

        gestureListener = new LyricGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * Keeps its own reference, because the gesture path calls the listener directly.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }

    /**
     * attached is set to true even if the superclass call throws.
     */
    @Override
    protected void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
            synchronized (this) {
                attached = true;
            }
        } catch (Exception e) {
            attached = true;
        }
    }

    /**
     * attached is cleared before the timer is cancelled, so a tick already running posts no
     * redraw. Callbacks, the loader listener and the shimmer are then released.
     */
    @Override
    public void onDetachedFromWindow() {
        synchronized (this) {
            attached = false;
        }
        cancelTimer();
        super.onDetachedFromWindow();
        scrollHandler.removeCallbacksAndMessages(null);
        hintHandler.removeCallbacksAndMessages(null);
        if (lyricLoadListener != null) {
            LyricLoaderManager.getInstance().removeListener(lyricLoadListener);
        }
        if (shimmer != null) {
            shimmer.cancel();
        }
    }

    public void keepScreenOn() {
        this.setKeepScreenOn(true);
    }

    public void releaseScreenOn() {
        this.setKeepScreenOn(false);
    }

    public void stopDisplay() {
        releaseScreenOn();
        saveOffsetChange();
    }

    /**
     * With no lyric and a tappable message, taps are found by hand. A down point inside
     * hintBounds, widened by 10 dp to the right and top and 15 dp below, plus a lift within 3 dp,
     * calls the hint listener; any other tap goes to the click listener. With a lyric, every event
     * goes to the gesture detector. Only the no-listener case returns the superclass result; the
     * others return true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        if (lyric == null) {
            if (message != null && hintClickListener != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    if (event.getX() >= hintBounds.left && event.getX() <= (hintBounds.right + NeteaseMusicUtils.dpToPx(10.0F))
                            && event.getY() >= (hintBounds.top - NeteaseMusicUtils.dpToPx(10.0F)) && event.getY() <= (hintBounds.bottom + NeteaseMusicUtils.dpToPx(15.0F))) {
                        tapOnHint = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (Math.abs(touchDownX - event.getX()) <= NeteaseMusicUtils.dpToPx(3.0F) && Math.abs(touchDownY - event.getY()) <= NeteaseMusicUtils.dpToPx(3.0F)) {
                        if (tapOnHint) {
                            LogWriter.logEvent("g124");
                            hintClickListener.onClick(this);
                        } else if (clickListener != null) {
                            clickListener.onClick(LyricView.this);
                        }
                    }
                    tapOnHint = false;
                }
            } else {
                handled = super.onTouchEvent(event);
            }
        } else {
            int eventAction = event.getAction();
            if (eventAction == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(scrollResumer);
                scrollHandler.removeCallbacksAndMessages(null);

                // A down event that stops a scroll, or lands on a lyric that was not moving,
                // allows the following single tap.
                tapClickable = lyric.stopScroll() || !lyric.isMoving();

                lyric.setMoving(true);

            } else if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
                // After the finger lifts, a scrollable lyric returns to playback mode 5 s later
                // through scrollResumer.
                if (lyric != null && !lyric.isUnScrolling()) {
                    handler.postDelayed(scrollResumer, 5000);
                }
            }
            gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * For the noLrc message only its last four characters are measured, which is the clickable
     * tail; other messages are measured whole. The text is laid out centred across the full width
     * and moved down about half the view height. hintBounds then takes the layout's height around
     * the vertical centre.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (message != null) {
            canvas.save();
            Rect rect = new Rect();
            boolean noLrcMsg = getStringById(R.string.noLrc).equals(message.toString());
            if (noLrcMsg) {
                normalPaint.getTextBounds(message.toString(), message.length() - 4 < 0 ? 0 : message.length() - 4, message.length(), rect);
            } else {
                normalPaint.getTextBounds(message.toString(), 0, message.length(), rect);
            }

            canvas.translate(0, getHeight() / 2 - (rect.bottom - rect.top) / 2);
            StaticLayout staticLayout = new StaticLayout(message, new TextPaint(normalPaint), getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0f, false);
            staticLayout.draw(canvas);

            rect.top = 0;
            rect.bottom = staticLayout.getHeight();
            // The clickable area is the underlined part of the message.
            if (noLrcMsg) {
                // The tail box is placed right of centre. For example, with a width of 1080 and a
                // tail width of 100, left is 590 and right is 690.
                hintBounds.left = getWidth() / 2 + (rect.right - rect.left) / 2;
                hintBounds.right = getWidth() / 2 + (int) ((rect.right - rect.left) * 1.5);
                hintBounds.top = getHeight() / 2 - (rect.bottom) / 2;
                hintBounds.bottom = getHeight() / 2 + (rect.bottom) / 2;
            } else {
                hintBounds.left = getWidth() / 2 - (rect.right - rect.left) / 2;
                hintBounds.right = getWidth() / 2 + (rect.right - rect.left) / 2;
                hintBounds.top = getHeight() / 2 - (rect.bottom - rect.top) / 2;
                hintBounds.bottom = getHeight() / 2 + (rect.bottom - rect.top) / 2;
            }
            canvas.restore();
        } else if (lyric != null) {
            lyric.drawLyric(canvas, getWidth(), getHeight());
        }
    }

    /**
     * While the lyric's scroller reports more movement, each frame asks for another draw, which
     * animates flings; without a lyric the default is used.
     */
    @Override
    public void computeScroll() {
        if (lyric != null) {
            if (lyric.computeScrollOffset()) {
                invalidate();
            }
        } else {
            super.computeScroll();
        }
    }

}
