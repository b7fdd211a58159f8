package com.netease.cloudmusic.meta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.LyricPlayerActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.floatlyric.FloatLyricManager;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonLyric extends Lyric<CommonLyricLine> implements Serializable {

    private static final long serialVersionUID = 8194053150849127923L;

    /**
     * Gap in pixels between sentences; it is static, so setting it on one instance changes it for
     * every instance, and setVSPACE keeps LINE_VSPACE at one sixth of it.
     */
    private static int VSPACE = 0;

    /**
     * Gap between wrapped lines inside one sentence; it also pads the selection background above
     * and below.
     */
    private static int LINE_VSPACE = 0;

    /**
     * Upper bound in ms for the line-change scroll; a sentence lasting 1000 ms scrolls in 500 ms
     * (half its duration), one lasting 3000 ms is capped at 800 ms.
     */
    private static final long lineChangeTime = 800;

    /**
     * PLAY_LYRIC enables highlighting of the sentence under the play icon in drawSentence;
     * SELECT_LYRIC draws the press background behind the selected sentence.
     */
    public static final int DRAW_TYPE_NORMAL = 0;
    public static final int DRAW_TYPE_PLAY_LYRIC = 1;
    public static final int DRAW_TYPE_SELECT_LYRIC = 2;

    /**
     * Step in ms applied by increaseUserOffsetTime and decreaseUserOffsetTime; public, static and
     * writable, so a change affects every instance.
     */
    public static long LYRIC_OFFSET_INTERVAL = 500;

    /**
     * Wrapped-layout cache keyed by line index, filled lazily by computeSentenceInfoWithCache and
     * read back by getSelectSentenceInfo.
     */
    private SparseArray<SentenceInfo> sentenceInfoMap;

    private Scroller scroller;
    /**
     * Last centred sentence; drawLyric compares it with the current one to detect a line change
     * and start the shift animation.
     */
    private CommonLyricLine preSentence = null;
    /**
     * Paint for a sentence that reaches the play icon while not already drawn with pHighLight.
     */
    private Paint lyricOverPaint;

    private Context context;

    /**
     * Filled only by the null-canvas draw pass: maps a sentence index to {top, bottom} in view
     * coordinates for hit testing.
     */
    private SparseArray<int[]> locationArray = new SparseArray<int[]>(10);

    /**
     * Offset read from the parsed lyric ("offset" entry of the parse result), added to every time
     * passed to setTime.
     */
    private long offsetTime;

    private boolean isLocalLyric = false;

    public boolean isLocalLyric() {
        return isLocalLyric;
    }

    public void setLocalLyric(boolean isLocalLyric) {
        this.isLocalLyric = isLocalLyric;
    }

    /**
     * userLyricOffsetTime is the user-adjusted shift; preUserLyricOffsetTime only changes through
     * its own setter and setUserLyricOffsetTime, so the increase, decrease and recovery calls
     * leave it at the earlier value.
     */
    private long userLyricOffsetTime = 0L;
    private long preUserLyricOffsetTime = 0L;

    public long getPreUserLyricOffsetTime() {
        return preUserLyricOffsetTime;
    }

    public void setPreUserLyricOffsetTime(long preUserLyricOffsetTime) {
        this.preUserLyricOffsetTime = preUserLyricOffsetTime;
    }

    public long getUserLyricOffsetTime() {
        return userLyricOffsetTime;
    }

    /**
     * Sets both fields so the current and previous user offsets match after an explicit set.
     */
    public void setUserLyricOffsetTime(long userLyricOffsetTime) {
        this.userLyricOffsetTime = userLyricOffsetTime;
        this.preUserLyricOffsetTime = userLyricOffsetTime;
    }

    /**
     * Resets the user shift to 0 and pushes it to FloatLyricManager; the new value only affects
     * time at the next setTime call.
     */
    public void recoveryUserOffsetTime() {
        userLyricOffsetTime = 0L;
        FloatLyricManager.applyLyricOffset(userLyricOffsetTime);
    }

    /**
     * Two calls starting from 0 give 1000 ms with the default step; the value is pushed to
     * FloatLyricManager each time.
     */
    public void increaseUserOffsetTime() {
        userLyricOffsetTime += LYRIC_OFFSET_INTERVAL;
        FloatLyricManager.applyLyricOffset(userLyricOffsetTime);
    }

    public void decreaseUserOffsetTime() {
        userLyricOffsetTime -= LYRIC_OFFSET_INTERVAL;
        FloatLyricManager.applyLyricOffset(userLyricOffsetTime);
    }

    private long musicId;

    public long getMusicId() {
        return musicId;
    }

    public void setMusicId(long musicId) {
        this.musicId = musicId;
    }

    public Scroller getScroller() {
        return scroller;
    }

    private boolean isUnScrolling;

    public boolean isUnScrolling() {
        return isUnScrolling;
    }

    public void setUnScrolling(boolean isUnScrolling) {
        this.isUnScrolling = isUnScrolling;
    }

    private boolean isCanQfy;

    public boolean isCanQfy() {
        return isCanQfy;
    }

    public void setCanQfy(boolean isCanQfy) {
        this.isCanQfy = isCanQfy;
    }

    public int getVSPACE() {
        return VSPACE;
    }

    /**
     * LINE_VSPACE is integer division: 60 gives 10, 5 gives 0.
     */
    public void setVSPACE(int vSPACE) {
        VSPACE = vSPACE;
        LINE_VSPACE = VSPACE / 6;
    }

    /**
     * Horizontal padding from resources; text wraps at width - 2 * paddingLR and the press
     * background is inset by it.
     */
    private int paddingLR;

    /**
     * Transient shift during a line change: set to the layout difference between the old and new
     * centred sentence, then driven back to 0 by the scroller through computeScrollOffset.
     */
    private int distance = 0;

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Persistent vertical shift from user scrolling, flinging and resets; moveV clamps it so the
     * list stays within its ends.
     */
    private int offsetY = 0;

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * True while the user drags; drawing then centres on recordTime instead of time.
     */
    private boolean isMoving = false;

    public boolean isMoving() {
        return isMoving;
    }

    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private Paint pNormal;

    public Paint getpNormal() {
        return pNormal;
    }

    public void setpNormal(Paint pNormal) {
        this.pNormal = pNormal;
    }

    private Paint pHighLight;

    public Paint getpHighLight() {
        return pHighLight;
    }

    public void setpHighLight(Paint pHighLight) {
        this.pHighLight = pHighLight;
    }

    /**
     * Playback position in ms after both offsets, floored at 0.
     */
    private long time;

    public long getTime() {
        return time;
    }

    // 这里要设置需要+上用户补偿的offsettime
    public void setTime(long time) {
        // With time 1000, offsetTime -1500 and no user offset the sum is -500, so 0 is stored.
        long selectTime = time + offsetTime + userLyricOffsetTime;
        this.time = selectTime >= 0 ? selectTime : 0;
    }

    /**
     * The context is later cast to LyricPlayerActivity, so any other Context type makes
     * construction throw ClassCastException; initDown stays false until the end so the layout
     * methods return empty results meanwhile.
     */
    public CommonLyric(Context context, LyricInfo info, int drawType) {
        this.context = context;
        this.drawType = drawType;
        this.setVersion(info.getLyricVersion());
        this.musicId = info.getMusicId();
        this.drawType = drawType;
        lyricOverPaint = new Paint();
        lyricOverPaint.setAntiAlias(true);
        lyricOverPaint.setColor(NeteaseMusicApplication.getInstance().getResources()
                .getColor(R.color.lrcOverLight));
        // A stored user offset of -1 is treated as no offset.
        userLyricOffsetTime = info.getLyricUserOffset() == -1 ? 0 : info.getLyricUserOffset();
        lrcPressDrawable = context.getResources()
                .getDrawable(R.drawable.round_corner_lrc_select_bg);

        initDown = false;
        sortlines = new ArrayList<CommonLyricLine>();
        sentenceInfoMap = new SparseArray<CommonLyric.SentenceInfo>();

        paddingLR = context.getResources().getDimensionPixelSize(R.dimen.lrcViewPaddingLR);
        // The parse result is a map read by key: "offset", "sentences" and "isUnscroll"; the main
        // lyric is parsed with true, the translation below with false.
        HashMap<String, Object> retMap = parseLrc(info.getLyric(), musicId, true);

        this.offsetTime = (Long) retMap.get("offset");
        this.sortlines = (ArrayList<CommonLyricLine>) retMap.get("sentences");
        this.isUnScrolling = (Boolean) retMap.get("isUnscroll");
        this.isCanQfy = info.isQfy();

        setHasTranslateLyric(info.hasTranslation());

        this.lyricContributor = StringUtils.isNotBlank(info.getLyricUserName()) ? context
                .getString(R.string.lyricContributor) + info.getLyricUserName() : "";

        // Translation text is copied into the matching lines of sortlines in place, and only when
        // the preference is on and the info reports a translation.
        if (AppPreferences.isShowLyricTranslate() && isHasTranslateLyric()) {
            List<CommonLyricLine> translateLyricLines = (List<CommonLyricLine>) parseLrc(
                    info.getTranslateLyric(), musicId, false).get("sentences");
            mergeLyricAndTransLyric(sortlines, translateLyricLines);
            this.transContributor = StringUtils.isNotBlank(info.getTransUserName()) ? context
                    .getString(R.string.lyricTransContributor) + info.getTransUserName() : "";
        }

        String copyrightLyricLine = ((LyricPlayerActivity) context).getAppendCopyRight();

        if (!StringUtils.isBlank(copyrightLyricLine)) {
            sortlines.add(0, new CommonLyricLine(copyrightLyricLine, 0, -1));
        }
        // Indices key sentenceInfoMap and locationArray, so they must equal positions in
        // sortlines.
        for (int i = 0; i < sortlines.size(); ++i) {
            sortlines.get(i).setIndex(i);
        }

        // One scroller animates line changes, resets, flings and user scrolls; the flags below
        // choose how its position is read.
        this.scroller = new Scroller(context, new DecelerateInterpolator(0.618f));

        initDown = true;
    }

    /**
     * computeScrollOffset acts on the first set flag in the order isReseting, isFling,
     * isScrolling, isLineChanging.
     */
    private boolean isFling = false;
    private boolean isScrolling = false;
    private boolean isReseting = false;
    private boolean needReset = false;
    private boolean isLineChanging = false;
    private int increaseY = 0;
    /**
     * Time frozen when a drag starts; drawLyric centres on it while moving and computeResetOffsetY
     * measures from it.
     */
    private long recordTime;

    /**
     * Runs only after setMoving(false) has set needReset; it folds distance into offsetY and
     * animates from y = -offsetY to 0 over 300 ms, and computeScrollOffset passes -currY to moveV,
     * so an offsetY of 120 eases through moveV(120) down to moveV(0).
     */
    public void resetLyricSPosition() {
        if (needReset) {
            isFling = false;
            isScrolling = false;
            isReseting = true;
            offsetY += distance;
            increaseY = 0;
            distance = 0;
            scroller.startScroll(scroller.getCurrX(), -offsetY, 0, offsetY, 300);
            needReset = false;
        }
    }

    /**
     * Returns whether the scroller had already finished before this call stopped it.
     */
    public boolean stopScroll() {
        boolean ret = scroller.isFinished();
        scroller.forceFinished(true);
        return ret;
    }

    /**
     * Only the transitions matter: false to true freezes the time, true to false settles the view;
     * repeating the same state changes nothing.
     */
    public void setMoving(boolean bMoving) {
        long time = this.time;
        if (bMoving && this.isMoving) {
            // skip
        } else if (bMoving && !this.isMoving) {
            recordTime = time;
            increaseY = 0;
            isLineChanging = false;
        } else if (!bMoving && this.isMoving) {
            // Ending a drag: stop any animation, take the sentence at the real time as preSentence
            // so drawLyric does not start a line-change animation, and adjust offsetY so the view
            // stays where the user left it while centring switches from recordTime to time.
            scroller.forceFinished(true);

            isFling = false;
            isScrolling = false;

            int nowCentSentenceIndex = getNowSentenceIndex(time, sortlines);
            if (nowCentSentenceIndex != -1) {
                preSentence = sortlines.get(nowCentSentenceIndex);
            }

            computeResetOffsetY(time);
            distance = 0;
            increaseY = 0;
            // needReset makes the next resetLyricSPosition call, or the next line change in
            // drawLyric, animate offsetY back to 0.
            needReset = true;
            recordTime = time;
        }
        this.isMoving = bMoving;
    }

    /**
     * Keeps the first sentence's top at the same screen y when the centred sentence changes from
     * recordTime to newTime: with firstY0 = -400, firstY1 = -700 and offsetY 50 (distance 0),
     * offsetY becomes -400 + 50 + 700 = 350.
     */
    private void computeResetOffsetY(long newTime) {
        if (initDown && pNormal != null && pHighLight != null && width != 0 && height != 0) {

            int firstY0 = getFirstSentenceY(width, height, recordTime);
            int firstY1 = getFirstSentenceY(width, height, newTime);
            offsetY += distance;
            offsetY = firstY0 + offsetY - firstY1;
        }
    }

    private boolean isHasTranslateLyric = false;

    public boolean isHasTranslateLyric() {
        return isHasTranslateLyric;
    }

    public void setHasTranslateLyric(boolean isHasTranslateLyric) {
        this.isHasTranslateLyric = isHasTranslateLyric;
    }

    public static void mergeLyricAndTransLyric(List<CommonLyricLine> lyricLines,
            List<CommonLyricLine> translateLyricLines) {
        if (translateLyricLines == null || translateLyricLines.size() == 0)
            return;
        int j = 0;
        for (CommonLyricLine lyricLine : lyricLines) {
            for (int i = j; i < translateLyricLines.size(); i++) {
                CommonLyricLine translateLyricLine = translateLyricLines.get(i);
                if (lyricLine.getStartTime() == translateLyricLine.getStartTime()) {
                    lyricLine.setTranslateContent(translateLyricLine.getContent());
                    j = i + 1;
                    break;
                } else if (translateLyricLine.getStartTime() > lyricLine.getStartTime()) {
                    j = i;
                    break;
                } else
                    j = i;
            }
        }
    }

    /**
     * Linear scan returning the first line whose isInTime accepts the time; -1 for a null or empty
     * list or when no line matches.
     */
    public static int getNowSentenceIndex(long time, List<CommonLyricLine> lyricLines) {
        if (lyricLines == null || lyricLines.size() == 0)
            return -1;

        for (int i = 0; i < lyricLines.size(); i++) {
            if (lyricLines.get(i).isInTime(time)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Layout of one sentence: contentLines, contentsWidth and contentsHeight are parallel lists by
     * position, translation lines follow the original ones from translateIndex, and index and
     * sentence are filled when the sentence is hit-tested.
     */
    public class SentenceInfo {

        public int index;

        CommonLyricLine sentence;

        /**
         * 译词从第几行开始, 为0则代表没有译词
         */
        public int translateIndex = 0;

        /**
         * Sum of line heights plus LINE_VSPACE for each line that was broken off.
         */
        public int totalHeight = 0;
        public List<String> contentLines = new ArrayList<String>();
        public List<Integer> contentsWidth = new ArrayList<Integer>();
        public List<Integer> contentsHeight = new ArrayList<Integer>();

        public CommonLyricLine getSentence() {
            return sentence;
        }

        public void setSentence(CommonLyricLine sentence) {
            this.sentence = sentence;
        }

        /**
         * Translation lines are appended to contentLines, so the result includes them.
         */
        public String getTotalContent() {
            String totalContent = "";

            if (contentLines == null || contentLines.size() == 0) {
                return totalContent;
            }

            for (String line : contentLines) {
                totalContent += line;
            }

            return totalContent;
        }

        public String toString() {
            return "contentLineNum = " + contentLines.size() + "\n contents = "
                    + contentLines.toString() + "\n widths = " + contentsWidth + "\n heights = "
                    + contentsHeight + "\n totalHeight = " + totalHeight;
        }
    }

    /**
     * Splits a sentence into lines to fit width, measuring with paint. A blank sentence gives an empty
     * info with totalHeight 0. Every part broken off adds LINE_VSPACE to totalHeight; the final
     * part does not.
     */
    private SentenceInfo computeSentenceInfo(String sentence, Paint paint, int width) {
        SentenceInfo info = new SentenceInfo();
        if (!StringUtils.isBlank(sentence)) {
            Rect r = new Rect();
            // The whole sentence is measured first; if it fits, it becomes a single line with no
            // added spacing.
            paint.getTextBounds(sentence, 0, sentence.length(), r);
            int totalWidth = r.right - r.left;
            int totalHeight = r.bottom - r.top;
            if (totalWidth <= width) {// 这一行不需要断行
                info.contentLines.add(sentence);
                info.contentsWidth.add(Integer.valueOf(totalWidth));
                info.contentsHeight.add(Integer.valueOf(totalHeight));
                info.totalHeight += totalHeight;
            } else {
                // the remainder is only split again while it is longer than the last split part
                int needBeakIndex = 0;
                // A 30-character sentence breaking at 12 leaves 18, longer than 12, so it is split
                // again; if that break is also at 12, the remaining 6 is not longer and goes to
                // the final append without extra spacing.
                while (sentence.length() > needBeakIndex) {
                    paint.getTextBounds(sentence, 0, sentence.length(), r);
                    needBeakIndex = sentence.length();
                    // The prefix grows one character at a time until its measured width exceeds
                    // the limit; the break is the last length that fit, and if the whole remainder
                    // fits, needBeakIndex stays at its length.
                    for (int i = 1; i <= sentence.length(); i++) {
                        String newSub = sentence.substring(0, i);
                        paint.getTextBounds(newSub, 0, newSub.length(), r);
                        int newW = r.right - r.left;
                        if (newW > width) {
                            needBeakIndex = i - 1;
                            // search for postfix
                            if (needBeakIndex != 0 && needBeakIndex > 0
                                    && needBeakIndex < sentence.length()) {
                                // Moves the break back while the characters on both sides are
                                // letters, so "hello wo|rld" becomes "hello |world"; isLetter is
                                // also true for CJK ideographs, and if the walk reaches 0 the
                                // width-based break is kept.
                                int tmpI = needBeakIndex;
                                while (tmpI > 0) {
                                    if (Character.isLetter(sentence.charAt(tmpI - 1))
                                            && Character.isLetter(sentence.charAt(tmpI))) {
                                        tmpI--;
                                    } else {
                                        break;
                                    }
                                }
                                if (tmpI != 0) {
                                    needBeakIndex = tmpI;
                                }
                            }
                            break;
                        }
                    }
                    // Every piece cut off here is appended with extra line spacing.
                    String insertStr = sentence.substring(0, needBeakIndex);
                    sentence = sentence.substring(needBeakIndex, sentence.length());
                    appendSentenceInfo(info, paint, insertStr, r, true);
                }
                appendSentenceInfo(info, paint, sentence, r, false);
            }
        }
        return info;
    }

    /**
     * 添加相应句子信息
     * 
     * @param info
     * @param p
     * @param content
     * @param r
     * @param appendSpace 是否往窄了一行多加点间隙(一般是断行时)
     */
    private void appendSentenceInfo(SentenceInfo info, Paint p, String content, Rect r,
            boolean appendSpace) {
        // Blank content adds no line and no height; r is reused as scratch for the measurement.
        if (!StringUtils.isBlank(content)) {
            p.getTextBounds(content, 0, content.length(), r);
            int totalWidth = r.right - r.left;
            int totalHeight = r.bottom - r.top;
            info.contentLines.add(content);
            info.contentsWidth.add(Integer.valueOf(totalWidth));
            info.contentsHeight.add(Integer.valueOf(totalHeight));
            info.totalHeight += totalHeight;
            if (appendSpace) {
                info.totalHeight += LINE_VSPACE;
            }
        }
    }

    private boolean isExtraLyricUserInfo(String content) {
        if (content == null) {
            return false;
        }
        return content.startsWith(NeteaseMusicApplication.getInstance().getString(
                R.string.lyricContributor))
                || content.startsWith(NeteaseMusicApplication.getInstance().getString(
                        R.string.lyricTransContributor));
    }

    /**
     * 有则直接取,无则计算,先拿歌词的
     * 
     * @param cl
     * @param p
     * @param width
     * @param height
     * @return
     */
    private SentenceInfo computeSentenceInfoWithCache(CommonLyricLine cl, Paint p, int width,
            int height) {
        // The text size is set to the normal size before the guard, and the miss path resets it at
        // the end, so the paint leaves this method at the normal size on every path.
        p.setTextSize(NeteaseMusicApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.lrcNormalSize));

        // Before layout is possible, a fresh empty info (totalHeight 0) is returned and nothing is
        // cached.
        if (!initDown || pHighLight == null || pNormal == null || width == 0 || height == 0) {
            return new SentenceInfo();
        } else {
            String tmpLine = cl.getContent();
            String translateTmpLIne = cl.getTranslateContent();
            // The key is only the line index, not the paint, so whichever paint first measures a
            // line (pHighLight for the centred one, pNormal elsewhere) defines its cached layout.
            SentenceInfo info = sentenceInfoMap.get(cl.getIndex());
            if (info == null) {
                p.setTextSize(NeteaseMusicApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.lrcNormalSize));
                info = computeSentenceInfo(tmpLine, p, width - 2 * paddingLR);
                if (AppPreferences.isShowLyricTranslate()) {
                    // translateIndex is the number of original lines, e.g. 2 when the original
                    // wrapped to two lines; with the preference off it stays 0 and every line is
                    // drawn at the normal size.
                    info.translateIndex = info.contentLines.size();
                    if (!StringUtils.isBlank(translateTmpLIne)) {
                        p.setTextSize(NeteaseMusicApplication.getInstance().getResources()
                                .getDimensionPixelSize(R.dimen.lrcTranslateNormalSize));
                        SentenceInfo translateInfo = computeSentenceInfo(translateTmpLIne, p, width
                                - 2 * paddingLR);
                        info.contentLines.addAll(translateInfo.contentLines);
                        info.contentsWidth.addAll(translateInfo.contentsWidth);
                        info.contentsHeight.addAll(translateInfo.contentsHeight);
                        info.totalHeight += translateInfo.totalHeight;
                    } else p.setTextSize(NeteaseMusicApplication.getInstance().getResources()
                            .getDimensionPixelSize(R.dimen.lrcNormalSize));
                }
                p.setTextSize(NeteaseMusicApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.lrcNormalSize));
                sentenceInfoMap.put(cl.getIndex(), info);
            }
            return info;
        }

    }

    private boolean initDown = false;

    private int drawType = DRAW_TYPE_NORMAL;

    /**
     * width and height keep the last nonzero size passed to drawLyric; moveV and
     * getSelectSentenceInfo reuse them.
     */
    private int width;

    private int height;

    /**
     * Credit strings built in the constructor; drawSentence draws them under the last sentence.
     */
    private String lyricContributor;

    private String transContributor;

    private Drawable lrcPressDrawable;

    /**
     * Start time of the sentence last found under the play icon, also reported to the activity.
     */
    private int playTime = -1;

    public void setDrawType(int type) {
        this.drawType = type;
    }

    private float getFitPaintSize(boolean isNormalSize) {
        return NeteaseMusicApplication.getInstance().getResources()
                .getDimensionPixelSize(isNormalSize ? R.dimen.lrcNormalSize : R.dimen.lrcTranslateNormalSize);
    }

    /**
     * With a canvas it draws the sentence's lines centred horizontally; with a null canvas it only
     * records the sentence's top and bottom in locationArray.
     */
    private void drawSentence(Canvas c, Paint p, SentenceInfo info, int index, int width,
            int topLineY) {

        List<String> contents = info.contentLines;
        List<Integer> cWidths = info.contentsWidth;
        List<Integer> cHeights = info.contentsHeight;
        int translateIndex = info.translateIndex;

        // 计算当前句子中心到强制刷新中心的偏移量，用于滚动效果
        int distanceSentenceCenterToDefCenter = 0;
        // The sum is topLineY plus the block height, so adding topLineY again gives twice the
        // block's centre, compared with twice the icon y: topLineY 400, two 40 px lines and
        // LINE_VSPACE 10 give 900, a centre of 450, and an icon at 460 passes when VSPACE exceeds
        // 10.
        if (drawType == DRAW_TYPE_PLAY_LYRIC) {
            distanceSentenceCenterToDefCenter = topLineY;
            for (int i = 0; i < contents.size(); i++) {
                int contentHeight = cHeights.get(i);
                distanceSentenceCenterToDefCenter += contentHeight + LINE_VSPACE;
            }
        }

        int top = topLineY;
        for (int i = 0; i < contents.size(); i++) {
            int contentW = cWidths.get(i);
            int contentH = cHeights.get(i);
            String contentMsg = contents.get(i);
            int left = (width - contentW) / 2;
            if (c != null) {

                if (drawType == DRAW_TYPE_PLAY_LYRIC
                        && Math.abs(distanceSentenceCenterToDefCenter + topLineY - getPlayIconPosition()
                                * 2) < VSPACE * 2) {

                    // This reruns the layout with a null canvas, which skips this branch, and it
                    // replaces selectedSentenceInfo and locationArray.
                    selectedSentenceInfo = getSelectSentenceInfo(getPlayIconPosition());
                    if (selectedSentenceInfo != null && selectedSentenceInfo.getSentence() != null
                            && index == selectedSentenceInfo.index
                            && info.equals(selectedSentenceInfo)) {
                        // 首先标注播放时间，再修改画笔颜色
                        playTime = selectedSentenceInfo.getSentence().getStartTime();
                        ((LyricPlayerActivity) context).setPlayCurLyricTime(playTime);
                        // A sentence already drawn with pHighLight keeps it; otherwise the
                        // remaining lines of this sentence use lyricOverPaint.
                        p = (p == pHighLight ? pHighLight : lyricOverPaint);
                    }
                }
                // Original lines (or all lines when translateIndex is 0) use the normal size and
                // translation lines the translation size; the size is set on the shared paint
                // object.
                p.setTextSize(getFitPaintSize(translateIndex == 0 || i < translateIndex));
                c.drawText(contentMsg, left, top + contentH, p);
            }
            // top advances even without a canvas, so the recorded bottom is topLineY plus each
            // line's height and LINE_VSPACE.
            top += contentH + LINE_VSPACE;
        }

        // The press background is drawn after the text, from LINE_VSPACE above the sentence to
        // LINE_VSPACE below its recorded bottom.
        if (c != null && drawType == DRAW_TYPE_SELECT_LYRIC && selectedSentenceInfo != null
                && index == selectedSentenceInfo.index && info.equals(selectedSentenceInfo)) {
            lrcPressDrawable.setBounds(paddingLR, topLineY - LINE_VSPACE, width - paddingLR, top
                    + LINE_VSPACE);
            lrcPressDrawable.draw(c);
        }

        // Credits are drawn only below the last sentence, with pNormal switched to the translation
        // size and left there.
        if (c != null && index == sortlines.size() - 1) {
            Paint vTmp = this.pNormal;
            boolean isLyricContributorEmpty = StringUtils.isNotBlank(lyricContributor);

            if (isLyricContributorEmpty) {
                Rect r = new Rect();
                vTmp.setTextSize(NeteaseMusicApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.lrcTranslateNormalSize));
                vTmp.getTextBounds(lyricContributor, 0, lyricContributor.length(), r);
                int w = (width - (r.right - r.left)) / 2;
                int h = r.bottom - r.top;
                // The first credit's baseline is 3 line heights below the sentence; top then
                // advances by 5, so the translation credit's baseline lands 2 heights below the
                // first one.
                c.drawText(lyricContributor, w, top + h * 3, vTmp);
                top += h * 5;
            }

            boolean isTransContributorEmpty = StringUtils.isNotBlank(transContributor);

            if (isTransContributorEmpty) {
                Rect r = new Rect();
                vTmp.setTextSize(NeteaseMusicApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.lrcTranslateNormalSize));
                vTmp.getTextBounds(transContributor, 0, transContributor.length(), r);
                int w = (width - (r.right - r.left)) / 2;
                int h = r.bottom - r.top;
                if (isLyricContributorEmpty) {
                    c.drawText(transContributor, w, top, vTmp);
                } else {
                    c.drawText(transContributor, w, top + h * 3, vTmp);
                }
            }
        }

        // The recorded bottom includes the trailing LINE_VSPACE of the last line.
        if (c == null) {
            locationArray.put(index, new int[] {
                    topLineY, top
            });
        }
    }

    /**
     * Does nothing until ready; a null canvas runs the same layout only to fill locationArray.
     */
    public void drawLyric(Canvas canvas, int width, int height) {
        if (initDown && width != 0 && height != 0 && pHighLight != null && pNormal != null) {
            this.width = width;
            this.height = height;

            // While dragging, the centred sentence stays frozen at recordTime, but the highlight
            // still follows the real time.
            long nowTime = isMoving ? recordTime : this.time;
            int nowCentSentenceIndex = this.getNowSentenceIndex(nowTime, sortlines);
            int nowPlaySentenceIndex = this.getNowSentenceIndex(time, sortlines);
            if (nowCentSentenceIndex != -1) {
                CommonLyricLine cl = sortlines.get(nowCentSentenceIndex);
                SentenceInfo info = computeSentenceInfoWithCache(cl, pHighLight, width, height);
                int sentenceHeight = info.totalHeight;

                // 默认的第一行的top位置是要居中
                int top = (height - sentenceHeight) / 2;
                // 如果是正在滚动，不用处理
                if (!isMoving && !isReseting) {
                    // The first centred sentence is recorded without animation.
                    if (preSentence == null) {
                        preSentence = cl;
                        distance = 0;
                        increaseY = 0;
                    } else if (!preSentence.equals(cl)) {
                        // 如果跟上一个句子不同，直接计算要偏移的量，默认是居中偏移量

                        long preTime = preSentence.getStartTime();
                        long currentTime = cl.getStartTime();

                        // Both positions use the current offsetY, so their difference is the
                        // layout change alone: preY -300 and curY -360 give distance 60, and the
                        // list is drawn 60 px lower and eased up to 0.
                        int preY = getFirstSentenceY(width, height, preTime);
                        int curY = getFirstSentenceY(width, height, currentTime);
                        increaseY = preY - curY;
                        distance = increaseY;

                        preSentence = cl;
                        // Right after a drag the shift is folded into offsetY and both are
                        // animated back to 0 over 500 ms instead of the line-change animation.
                        if (needReset) {
                            isFling = false;
                            isScrolling = false;
                            isReseting = true;
                            offsetY += distance;
                            increaseY = 0;
                            distance = 0;
                            scroller.startScroll(scroller.getCurrX(), -offsetY, 0, offsetY, 500);
                            needReset = false;
                        } else {
                            isLineChanging = true;
                            long scrollTime = cl.getDuration() / 2 > lineChangeTime ? lineChangeTime
                                    : (cl.getDuration() / 2);
                            // The scroller runs from y = distance to 0, and computeScrollOffset
                            // copies its current y back into distance.
                            scroller.startScroll(scroller.getCurrX(), distance, 0, -distance,
                                    (int) scrollTime);
                        }
                    }
                }

                // 如果此时不处于fling的状态，可以对所有的偏移进行一次校正
                if (!isFling && !isReseting && !isMoving && !isScrolling) {
                    moveV(offsetY, nowTime);
                }

                // 此时n代表的是当前线的top位置
                int n = top + distance + offsetY - VSPACE
                        - NeteaseMusicApplication.getInstance().getResources().
                                getDimensionPixelSize(R.dimen.lrcNormalSize);
                // The centred sentence uses pHighLight only when it is also the sentence playing
                // at the real time.
                drawSentence(canvas, nowCentSentenceIndex == nowPlaySentenceIndex ? pHighLight
                        : pNormal, info, nowCentSentenceIndex, width, n);

                int ybelow = n + sentenceHeight;

                // Draws upward, each sentence VSPACE above the previous one, and stops at the
                // first sentence whose bottom is at or above the view top.
                for (int i = nowCentSentenceIndex - 1; i >= 0; i--) {
                    cl = sortlines.get(i);
                    info = computeSentenceInfoWithCache(cl, pNormal, width, height);
                    sentenceHeight = info.totalHeight;
                    n = n - VSPACE - sentenceHeight;
                    if (n + sentenceHeight > 0)
                        drawSentence(canvas,
                                i == nowPlaySentenceIndex ? pHighLight : pNormal, info, i, width, n);
                    else
                        break;
                }

                // Draws downward from the bottom of the centred sentence and stops at the first
                // sentence whose top reaches the view height.
                for (int i = nowCentSentenceIndex + 1; i < sortlines.size(); i++) {
                    cl = sortlines.get(i);
                    info = computeSentenceInfoWithCache(cl, pNormal, width, height);
                    sentenceHeight = info.totalHeight;
                    ybelow += VSPACE;
                    if (ybelow < height)
                        drawSentence(
                                canvas,
                                i == nowPlaySentenceIndex ? pHighLight : pNormal,
                                info, i, width, ybelow);
                    else
                        break;
                    ybelow += sentenceHeight;
                }
            }
        }
    }

    /**
     * offsetY is assigned first because getFirstSentenceY and getLastSentenceY read it; the first
     * sentence may not sit below its centred position nor the last above its centred position:
     * with height 1000 and a 100 px first sentence the limit is 450, so firstY 500 lowers offsetY
     * by 50.
     */
    public void moveV(int dy, long time) {
        if (initDown && pNormal != null && pHighLight != null && width != 0 && height != 0) {
            offsetY = dy;
            int firstY = getFirstSentenceY(width, height, time);
            if (firstY != Integer.MIN_VALUE) {
                int lastY = getLastSentenceY(width, height, time);
                if (lastY != Integer.MIN_VALUE) {
                    int nowCentSentenceIndex = getNowSentenceIndex(time, sortlines);

                    int totalHeight = computeSentenceInfoWithCache(
                            sortlines.get(0),
                            (nowCentSentenceIndex == 0 ? pHighLight : pNormal), width, height).totalHeight;

                    int normalY = (height - totalHeight) / 2;

                    if (firstY > normalY) {
                        offsetY -= (firstY - normalY);
                    }

                    int lastSentenceIndex = sortlines.size() - 1;
                    totalHeight = computeSentenceInfoWithCache(
                            sortlines.get(sortlines.size() - 1),
                            (nowCentSentenceIndex == lastSentenceIndex ? pHighLight : pNormal),
                            width,
                            height).totalHeight;

                    int botY = (height - totalHeight) / 2;

                    if (lastY < botY) {
                        offsetY += (botY - lastY);
                    }
                }
            }
        }
    }

    /**
     * Set by getSelectSentenceInfo, either from a touch or from the play-icon check in
     * drawSentence.
     */
    private SentenceInfo selectedSentenceInfo;

    public SentenceInfo getSelectedSentenceInfo() {
        return selectedSentenceInfo;
    }

    public void setSelectedSentenceInfo(SentenceInfo selectedSentenceInfo) {
        this.selectedSentenceInfo = selectedSentenceInfo;
    }

    public SentenceInfo getSelectSentenceInfo(MotionEvent event) {
        int y = (int) event.getY();
        return getSelectSentenceInfo(y);
    }

    /**
     * Play icon y from the activity, or 0 without a context.
     */
    private int getPlayIconPosition() {
        return context == null ? 0 : ((LyricPlayerActivity) context).getPlayCurLyricCenterY();
    }

    /**
     * Rebuilds locationArray with a null-canvas draw and accepts y from 2/3 VSPACE above a
     * sentence's top to 1/3 VSPACE below its bottom: with VSPACE 60, [400, 500] accepts 360..520.
     * SparseArray iterates keys in ascending order, so the lower index wins where margins overlap;
     * without a hit the previous selection is returned, and a filtered line gives null.
     */
    public SentenceInfo getSelectSentenceInfo(int y) {
        locationArray.clear();
        drawLyric(null, width, height);
        for (int i = 0; i < locationArray.size(); i++) {
            if (y >= locationArray.valueAt(i)[0] - 2 * VSPACE / 3
                    && y <= locationArray.valueAt(i)[1] + VSPACE / 3) {
                CommonLyricLine sentence = sortlines.get(locationArray.keyAt(i));
                if (lyricFilter(sentence)) {
                    return null;
                }
                // The null-canvas draw just passed this line through computeSentenceInfoWithCache,
                // which is where this cache entry comes from.
                selectedSentenceInfo = sentenceInfoMap.get(sentence.getIndex());
                selectedSentenceInfo.setSentence(sentence);
                selectedSentenceInfo.index = locationArray.keyAt(i);
                sentenceInfoMap.put(sentence.getIndex(), selectedSentenceInfo);
                break;
            }
        }
        return selectedSentenceInfo;
    }

    /**
     * 判断歌词是否被屏蔽（不能截图、播放、滚动等）
     * 
     * @param sentence
     * @return
     */
    private boolean lyricFilter(CommonLyricLine sentence) {
        // Blocks the line equal to the "unsupported scroll" string, or a non-blank line starting
        // with the copyFromBegin prefix; && binds tighter than ||.
        boolean isBlockByLrcUnsupportScroll = NeteaseMusicApplication.getInstance().getString(
                R.string.lrcUnsupportScroll).equals(sentence.getContent());
        boolean isContentBlank = StringUtils.isBlank(sentence.getContent());
        boolean isStartWithCopyFromBegin = sentence.getContent().startsWith(
                NeteaseMusicApplication.getInstance().getString(R.string.copyFromBegin));
        return isBlockByLrcUnsupportScroll || !isContentBlank && isStartWithCopyFromBegin;
    }

    /**
     * Top of sentence 0: the centred sentence is centred and shifted by offsetY, then VSPACE plus
     * each earlier sentence's height is subtracted; Integer.MIN_VALUE when no sentence covers the
     * time.
     */
    public int getFirstSentenceY(int width, int height, long time) {
        int nowCentSentenceIndex = getNowSentenceIndex(time, sortlines);

        if (nowCentSentenceIndex == -1) {
            return Integer.MIN_VALUE;
        }

        SentenceInfo info = computeSentenceInfoWithCache(sortlines.get(nowCentSentenceIndex),
                pHighLight, width, height);
        int sentenceHeight = info.totalHeight;

        int normalY = (height - sentenceHeight) / 2;
        int sentenceY = normalY + offsetY;

        for (int i = nowCentSentenceIndex - 1; i >= 0; i--) {
            sentenceHeight = computeSentenceInfoWithCache(sortlines.get(i), pNormal, width, height).totalHeight;
            sentenceY -= (VSPACE + sentenceHeight);
        }
        return sentenceY;
    }

    /**
     * Top of the last sentence: starts at the centred sentence's bottom, adds VSPACE and height
     * for each later sentence, then subtracts the last height; if the centred sentence is last,
     * the result is its own top. Integer.MAX_VALUE when no sentence covers the time.
     */
    public int getLastSentenceY(int width, int height, long time) {
        int nowCentSentenceIndex = getNowSentenceIndex(time, sortlines);

        if (nowCentSentenceIndex == -1) {
            return Integer.MAX_VALUE;
        }

        SentenceInfo info = computeSentenceInfoWithCache(sortlines.get(nowCentSentenceIndex),
                pHighLight, width, height);
        int sentenceHeight = info.totalHeight;

        int normalY = (height - sentenceHeight) / 2;
        int ySentenceY = normalY + offsetY + sentenceHeight;

        for (int i = nowCentSentenceIndex + 1; i < sortlines.size(); i++) {
            sentenceHeight = computeSentenceInfoWithCache(sortlines.get(i), pNormal, width, height).totalHeight;
            ySentenceY += (VSPACE + sentenceHeight);
        }
        return ySentenceY - sentenceHeight;
    }

    /**
     * Called each frame: while the scroller runs, its position is applied according to the first
     * set flag; when it has finished, only that first set flag is cleared.
     */
    public boolean computeScrollOffset() {
        if (!initDown || pHighLight == null || pNormal == null || width == 0 || height == 0)
            return false;
        boolean ret = scroller.computeScrollOffset();
        if (ret) {
            long nowTime = this.time;
            if (isMoving) {
                nowTime = recordTime;
            }
            if (isReseting) {
                moveV(-scroller.getCurrY(), nowTime);
            } else if (isFling) {
                moveV(scroller.getCurrY() - scroller.getStartY() - scroller.getStartY(),
                        nowTime);
            } else if (isScrolling) {
                moveV(-scroller.getCurrY(), nowTime);
            } else if (isLineChanging) {
                distance = scroller.getCurrY();
            }
        } else {
            if (isReseting) {
                isReseting = false;
            } else if (isFling) {
                isFling = false;
            } else if (isScrolling) {
                isScrolling = false;
            } else if (isLineChanging) {
                isLineChanging = false;
            }
        }

        return ret;
    }

    public boolean isFlingOrScrolling() {
        return isFling || isScrolling;
    }

    /**
     * Refused during a reset; the fling starts at y = -offsetY and computeScrollOffset turns the
     * moving position into offsetY through moveV.
     */
    public boolean fling(int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        if (isReseting) {
            return false;
        }
        isFling = true;
        isScrolling = false;
        scroller
                .fling(scroller.getCurrY(), -offsetY, velocityX, velocityY, minX, maxX, minY, maxY);
        return true;
    }

    /**
     * Refused during a reset; it scrolls from y = -offsetY by dy, and moveV(-currY) leaves offsetY
     * at offsetY - dy before clamping, e.g. 0 with dy 200 ends at -200.
     */
    public boolean startScroll(int dx, int dy, int duration) {
        if (isReseting) {
            return false;
        }
        isFling = false;
        isScrolling = true;
        scroller.startScroll(scroller.getCurrY(), -offsetY, dx, dy, duration);
        return true;
    }
}
