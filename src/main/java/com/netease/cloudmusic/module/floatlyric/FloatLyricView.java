/*
 * Draws one line of floating lyrics in each registered view, in one of three forms: plain centered
 * text, a karaoke line whose sung part is colored by a hard-edged gradient, or centered status
 * text. Sizes, colors and the view list are static and shared by all views, so initialize must run
 * before register, and each static setter fans out to every registered view. The line setters
 * store the text and its measured width. A 50 ms timer advances karaoke progress from the player
 * position, and a second timer scrolls lines that are wider than the view. Both timers post
 * invalidations, and onDraw picks the drawing routine from the current draw type.
 */
package com.netease.cloudmusic.module.floatlyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.CommonLyricLine;
import com.netease.cloudmusic.meta.KaraokLine;
import com.netease.cloudmusic.meta.KaraokWord;
import com.netease.cloudmusic.meta.LyricLine;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PrefsUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FloatLyricView extends View {
    /**
     * Index into textSizes. It is loaded from and saved to preferences, and changeSize keeps it
     * within 0 to textSizes.length - 1.
     */
    private static int sizeIndex = 2;

    public enum LyricDrawType {

        /**
         * onDraw draws these types centered from lyricText; the resource id is only stored here
         * and is read back through getTextResId.
         */
        Normal_Unscoll_Lyric(R.string.lyricUncrollable), DJ(R.string.djNoLyric), Lyric_Loading(R.string.loadingFloatLrc), Lyric_Unknow(R.string.lyricUnknow), Lyric_Error(R.string.loadLrcFail), No_Lyrics(R.string.pureMusicNoLyric), Not_Collected(
                R.string.noLrc2), Local_Miss(R.string.noLrc2),

        /**
         * These types and Gone_Lyric have no case in onDraw and fall to its default branch, so
         * this view draws no text for them.
         */
        Lyric_Pause, Lyric_Stop, Lyric_Resume,

        Karaok_Lyric, Normal_Lyric, Normal_Lyric_With_Translation, Gone_Lyric;

        private int mTextResId;

        LyricDrawType() {
        }

        LyricDrawType(int textResId) {
            this.mTextResId = textResId;
        }

        public int getTextResId() {
            return mTextResId;
        }

        public void setTextResId(int textResId) {
            this.mTextResId = textResId;
        }

    }

    private static float[] textSizes;
    /**
     * Gradient stops for karaoke: the sung part uses lyricColor and the rest uses -1, which as an
     * ARGB int is opaque white.
     */
    private static int[] colors;
    /**
     * Registered views in registration order. setDrawerType and setLyricsForAll depend on this
     * order, because they treat position 0 specially or pair it with list indexes.
     */
    private static ArrayList<FloatLyricView> instances;
    private Paint textPaint;
    private Paint strokePaint;

    private static int lyricColor;
    private LyricDrawType curDrawType;

    private String lyricText;
    private float textWidth;
    private ArrayList<ParsedWord> parsedWords;

    private ScheduledExecutorService progressExecutor;
    private int blankCount = 0;
    /**
     * Fraction of the current karaoke line already sung. It can grow past 1, and getShaderDistance
     * clamps it when drawing.
     */
    private float progress = 0.0f;
    private ParsedWord currentWord;
    /**
     * Amount added to progress on each 50 ms tick while currentWord is being sung.
     */
    private float progressStep;
    private LyricLine currentLine;

    /**
     * Written by finishLine on the timer thread and read in drawKaraok on the UI thread. True
     * means the end callback has not yet fired for this line.
     */
    private volatile boolean drawEndPending = true;

    private FloatLyricManager.LyricStateListener drawEndListener;

    public void setOnKaraokLineDrawEndListener(FloatLyricManager.LyricStateListener l) {
        this.drawEndListener = l;
    }

    /**
     * Pixels the canvas shifts per scroll step; scrollIndex counts the steps taken so far for the
     * current line.
     */
    private float scrollUnit;
    public ScheduledExecutorService scrollExecutor = null;
    int scrollIndex = 0;

    public FloatLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before register or any static setter. It fills the size table, reads the saved size
     * index and color, and creates the empty view list.
     */
    public static void initStatics() {
        textSizes = new float[]{NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.floatLrcSmallestSize),
                NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.floatLrcSmallSize),
                NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.floatLrcMiddeSize),
                NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.floatLrcBigerSize),
                NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.floatLrcBigestSize)};
        sizeIndex = AppPreferences.getPreferences().getInt("floatLyricIndex", sizeIndex);
        lyricColor = AppPreferences.getPreferences().getInt("newFloatLyricColor", 0xFF3EC6F1);
        colors = new int[]{lyricColor, -1};
        instances = new ArrayList<FloatLyricView>();

    }

    public static void initialize() {
        initStatics();
    }

    /**
     * Paints are created before the view joins the list, so later fan-out calls find them
     * non-null.
     */
    public static void register(FloatLyricView view) {
        view.initPaints();
        instances.add(view);
    }

    private void initPaints() {
        textPaint = new Paint();
        strokePaint = new Paint();

        applyDrawType(null);
    }

    public static void setDrawerType(LyricDrawType currentDrawType) {
        if (instances != null) {
            for (int i = 0; i < instances.size(); i++) {
                FloatLyricView view = instances.get(i);
                if (view != null) {
                    // In translation mode the first view shows the original line at normal size,
                    // and every other view uses the translation type, which has a smaller font.
                    if (currentDrawType == LyricDrawType.Normal_Lyric_With_Translation && i == 0) {
                        view.setCurDrawType(LyricDrawType.Normal_Lyric);
                        view.applyDrawType(LyricDrawType.Normal_Lyric);
                    } else {
                        view.setCurDrawType(currentDrawType);
                        view.applyDrawType(currentDrawType);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds both paints from the static size and color. A null type gives the default styling.
     * The stroke paint draws an outline behind the filled text.
     */
    public void applyDrawType(LyricDrawType currentDrawType) {
        if (textPaint == null || strokePaint == null) {
            initPaints();
        }
        float textSize = textSizes[sizeIndex];
        int lyricColor = FloatLyricView.lyricColor;

        strokePaint.setStrokeWidth(2.0f);// 2.0
        strokePaint.setColor(0x99000000);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setFakeBoldText(true);

        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(FloatLyricView.lyricColor);

        if (currentDrawType == LyricDrawType.Normal_Lyric_With_Translation) {
            lyricColor = FloatLyricView.lyricColor;
            // The translation type drops one size step, floored at 0. For example, sizeIndex 2
            // uses textSizes[1], and sizeIndex 0 stays at textSizes[0].
            textSize = sizeIndex == 0 ? textSizes[0] : textSizes[sizeIndex - 1];
            textPaint.setShader(null);
        }

        strokePaint.setTextSize(textSize);
        textPaint.setTextSize(textSize);
        textPaint.setColor(lyricColor);
    }

    public static void setPlaying(boolean playing) {
        if (playing) {
            resumeAll();
        } else {
            pauseAll();
        }
    }

    public static void resetAll() {
        for (FloatLyricView lyric : instances) {
            lyric.reset();
        }
    }

    public static void resetLines() {
        resetAll();
    }

    public static void resetAllViews() {
        for (FloatLyricView lyric : instances) {
            lyric.reset();
        }
    }

    public static void destroyAll() {
        NeteaseMusicUtils.log("**********歌词显示*********>>>:", "destroy 6");
        for (FloatLyricView lyric : instances) {
            lyric.destroy();
        }

        instances = null;
        textSizes = null;
        colors = null;
    }

    public static void release() {
        destroyAll();
    }

    private void destroy() {
        NeteaseMusicUtils.log("**********歌词显示*********>>>:", "destroy 7");
        reset();
    }

    /**
     * Stops both timers and clears all line state. The null draw type makes onDraw draw nothing
     * until a new type is set. Requires initPaints to have run.
     */
    private void reset() {
        stopKaraokProgress();
        stopScroll();

        currentLine = null;
        parsedWords = null;
        currentWord = null;

        curDrawType = null;

        lyricText = null;
        textWidth = 0;
        blankCount = 0;
        progress = 0.0f;

        textPaint.setColor(lyricColor);
        textPaint.setShader(null);
    }

    /**
     * A non-null lyrics list needs at least as many entries as there are views, because entry i
     * goes to view i.
     */
    public static void setLyricsForAll(LyricDrawType loadingFloatLrc, List<String> lyrics, OnClickListener listener) {
        for (int i = 0; i < instances.size(); i++) {
            instances.get(i).applyLyric(loadingFloatLrc, lyrics == null ? null : lyrics.get(i), listener);
        }
    }

    /** Every view takes the Gone type, which draws nothing; the text is kept. */
    public static void hideLyric() {
        setLyricsForAll(LyricDrawType.Gone_Lyric, null, null);
    }

    public static void showMessage(LyricDrawType drawType, List<String> lyrics, OnClickListener listener) {
        setLyricsForAll(drawType, lyrics, listener);
    }

    private void applyLyric(LyricDrawType currentType, String text, OnClickListener listener) {
        // A blank or null text keeps the text shown before.
        this.lyricText = StringUtils.isBlank(text) ? lyricText : text;
        setCurDrawType(currentType);

        if (listener != null) {
            setOnClickListener(listener);
        } else {
            setClickable(false);
        }

        // Line types are redrawn by their line setters and timers, so only the other types force a
        // redraw here.
        if (curDrawType != LyricDrawType.Karaok_Lyric && curDrawType != LyricDrawType.Normal_Lyric && curDrawType != LyricDrawType.Normal_Lyric_With_Translation) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Skips drawing until the paints exist and the statics are set; destroyAll nulls colors.
        if (curDrawType == null || textPaint == null || strokePaint == null || colors == null) {
            NeteaseMusicUtils.log("**********歌词显示*********>>>:", "curDrawType == null");
            super.onDraw(c);
            return;
        }

        switch (curDrawType) {
            case Karaok_Lyric:
                drawKaraok(c);
                break;
            case Normal_Lyric:
                drawNormal(c);
                break;
            case Normal_Lyric_With_Translation:
                drawTranslated(c);
                break;
            case Normal_Unscoll_Lyric:
            case DJ:
            case Lyric_Loading:
            case Lyric_Unknow:
            case Lyric_Error:
            case No_Lyrics:
            case Not_Collected:
            case Local_Miss:
                NeteaseMusicUtils.log("**********歌词显示*********>>>:", curDrawType.toString());
                drawCentered(c, lyricText);
                break;
            default:
                super.onDraw(c);
                break;
        }
    }

    private void drawKaraok(Canvas c) {
        // Centers text that fits. For example, width 400 and textWidth 300 start at 50; wider text
        // starts at 0.
        float startPos = textWidth <= getWidth() ? (getWidth() - textWidth) / 2 : 0;
        float shaderDistance = getShaderDistance();
        textPaint.setShader(createGradient(startPos, startPos + textWidth, shaderDistance));
        if (lyricText != null) {
            // For text wider than the view, the canvas shifts so the sung edge stays at 85% of the
            // width. For example, width 400, textWidth 800 and distance 0.5 give 400 > 340, so the
            // shift is 340 - 400 = -60 px.
            if (textWidth * shaderDistance > getWidth() * 0.85 && textWidth > getWidth()) {
                int offset = (int) (getWidth() * 0.85 - textWidth * shaderDistance);
                c.translate(offset, 0);
            }
            drawTextWithStroke(c, lyricText, startPos, textPaint.getTextSize(), strokePaint, textPaint);
        }

        // Fires the end callback once per line, when the color edge reaches the end. finishLine
        // sets the flag again.
        if (drawEndPending) {
            if (shaderDistance >= 1.0f && drawEndListener != null) {
                drawEndPending = false;
                drawEndListener.onLyricUpdate();
            }
        }
    }

    private static LinearGradient createGradient(float startPos, float endPos, float distance) {
        // Both stops sit at the same fraction, so the color changes sharply at distance. CLAMP
        // fills the space before startPos and after endPos with the end colors.
        return new LinearGradient(startPos, 0, endPos, 0, colors, new float[]{distance, distance}, Shader.TileMode.CLAMP);
    }

    private void drawTranslated(Canvas c) {
        if (currentLine != null && !StringUtils.isBlank(lyricText)) {
            float startPos = textWidth <= getWidth() ? (getWidth() - textWidth) / 2 : 0;
            // Unlike drawNormal, this leaves the paint color as applyDrawType set it.
            boolean lineIsInTime = currentLine.isInTime(FloatLyricManager.getAdjustedPosition());

            if (lyricText != null) {
                if (textWidth > getWidth() && lineIsInTime) {
                    scrollCanvas(c);
                } else {
                    // A zero translate leaves the canvas unshifted.
                    c.translate(0, 0);
                }
                drawTextWithStroke(c, lyricText, startPos, textPaint.getTextSize(), strokePaint, textPaint);
            }
        }
    }

    private void drawNormal(Canvas c) {
        if (currentLine != null && !StringUtils.isBlank(lyricText)) {
            float startPos = textWidth <= getWidth() ? (getWidth() - textWidth) / 2 : 0;
            boolean lineIsInTime = currentLine.isInTime(FloatLyricManager.getAdjustedPosition());
            // Uses the lyric color while playback is inside the line, and white otherwise.
            textPaint.setColor(lineIsInTime ? lyricColor : -1);

            if (lyricText != null) {
                if (textWidth > getWidth() && currentLine.isInTime(FloatLyricManager.getAdjustedPosition())) {
                    scrollCanvas(c);
                } else {
                    c.translate(0, 0);
                }
                drawTextWithStroke(c, lyricText, startPos, textPaint.getTextSize(), strokePaint, textPaint);
            }
        }
    }

    /**
     * The first call starts a timer that repaints once every scroll period, after a delay. Each
     * draw then shifts by scrollIndex steps and advances the index while the shift is within the
     * overflow. For example, an 8000 ms line gives a 2000 ms delay and an 80 ms period. With
     * textWidth 800 the step is 10 px, and with width 400 the shift stops growing once it passes
     * 400 px.
     */
    private void scrollCanvas(Canvas c) {
        if (scrollExecutor == null) {
            scrollUnit = computeProgressRatio(textWidth, currentLine);
            scrollExecutor = new ScheduledThreadPoolExecutor(1);
            scrollExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    postInvalidate();
                }
            }, getScrollDelay(currentLine), getScrollPeriod(currentLine), TimeUnit.MILLISECONDS);
        }

        if (scrollOffset(scrollIndex) <= textWidth - getWidth()) {
            c.translate(-scrollOffset(scrollIndex++), 0);
        } else {
            c.translate(-scrollOffset(scrollIndex), 0);
        }
    }

    private float scrollOffset(int step) {
        return scrollUnit * step;
    }

    /**
     * Width divided by the period in ms, used as the pixels per step.
     */
    public float computeProgressRatio(float textWidth, LyricLine currentLine) {
        return textWidth / getScrollPeriod(currentLine);
    }

    /**
     * A quarter of the line duration, clamped to 1000–4000 ms. For example, 2000 ms gives 1000 and
     * 20000 ms gives 4000.
     */
    private long getScrollDelay(LyricLine currentLine) {
        if (currentLine == null) {
            return 0;
        }
        long delay = currentLine.getDuration() / 4;
        if (delay > 4000) {
            return 4000;
        }else if (delay < 1000) {
            return 1000;
        }
        return delay;
    }

    private long getScrollPeriod(LyricLine currentLine) {
        // One hundredth of the line duration, with a floor of 20 ms. For example, 1500 ms gives
        // 15, which is raised to 20.
        return currentLine == null ? 20 : currentLine.getDuration() / 100 < 20 ? 20 : currentLine.getDuration() / 100;
    }

    private void drawCentered(Canvas c, String text) {
        // Measures the text as it is drawn, because status text can change without textWidth being
        // updated.
        float startPos = measureTextWidth(textPaint, text) <= getWidth() ? (getWidth() - measureTextWidth(textPaint, text)) / 2 : 0;
        textPaint.setShader(null);
        drawTextWithStroke(c, text, startPos, textPaint.getTextSize(), strokePaint, textPaint);
    }

    /**
     * Callers pass textSize as y, so the baseline sits one text size down from the top.
     */
    private void drawTextWithStroke(Canvas c, String text, float x, float y, Paint strokePaint, Paint textPaint) {
        if (text == null || strokePaint == null || textPaint == null || c == null) {
            return;
        }
        // 先描边，再填充文字
        c.drawText(text, x, y, strokePaint);
        c.drawText(text, x, y, textPaint);
    }

    private static void pauseAll() {
        for (FloatLyricView lyric : instances) {
            lyric.stopKaraokProgress();
        }
    }

    private static void resumeAll() {
        for (FloatLyricView lyric : instances) {
            lyric.startKaraokProgress();
        }
    }

    public static void enlargeText() {
        changeSize(true);
    }

    public static void shrinkText() {
        changeSize(false);
    }

    public static void increaseTextSize() {
        enlargeText();
    }

    public static void decreaseTextSize() {
        shrinkText();
    }

    /**
     * Moves one step, clamps to the table, and does nothing when clamping leaves the index
     * unchanged. For example, enlarging at the last index stays there. Each view then rescales,
     * remeasures and lays out again before the index is saved.
     */
    private static void changeSize(boolean larger) {
        int tempSize = larger ? sizeIndex + 1 : sizeIndex - 1;
        if (tempSize < 0) {
            tempSize = 0;
        } else if (tempSize > textSizes.length - 1) {
            tempSize = textSizes.length - 1;
        }

        if (tempSize != sizeIndex) {
            sizeIndex = tempSize;

            for (FloatLyricView lyric : instances) {
                lyric.updateTextSize();
                lyric.updateWidth();
                lyric.requestLayout();
                lyric.invalidate();
            }

            saveSizeIndex(sizeIndex);
        }
    }

    private static void saveSizeIndex(int newIndex) {
        PrefsUtils.commitPreferences(AppPreferences.getPreferences().edit().putInt("floatLyricIndex", newIndex));
    }

    private static void saveLyricColor(int color) {
        PrefsUtils.commitPreferences(AppPreferences.getPreferences().edit().putInt("newFloatLyricColor", color));
    }

    public static void setLyricColor(int color) {
        lyricColor = color;
        // colors is rebuilt so the next karaoke gradient picks up the new color.
        colors = new int[]{lyricColor, -1};

        for (FloatLyricView lyric : instances) {
            lyric.applyColor();
            lyric.invalidate();
        }

        saveLyricColor(lyricColor);
    }

    private static float measureTextWidth(Paint paint, String text) {
        return paint == null || text == null ? 0 : paint.measureText(text);
    }

    private void updateWidth() {
        // Keeps the old width when there is no text.
        textWidth = lyricText == null ? textWidth : measureTextWidth(textPaint, lyricText);
    }

    private void updateTextSize() {
        float textSize = textSizes[sizeIndex];
        // Same one-step-smaller rule as applyDrawType for the translation type.
        if (curDrawType == LyricDrawType.Normal_Lyric_With_Translation) {
            textSize = textSizes[sizeIndex - 1 >= 0 ? sizeIndex - 1 : sizeIndex];
        }
        textPaint.setTextSize(textSize);
        strokePaint.setTextSize(textSize);
    }

    private void applyColor() {
        textPaint.setColor(lyricColor);
    }

    /**
     * Skips a null line or the line already shown. A new line resets scrolling so it starts
     * unshifted.
     */
    public void setNormalLine(CommonLyricLine line) {
        if (line == null || line.equals(currentLine))
            return;
        applyTranslatedLine(line);
        resetAndRedraw();
    }

    /**
     * Same checks as setNormalLine; both apply methods store the line the same way.
     */
    public void setTranslatedLine(CommonLyricLine line) {
        if (line == null || line.equals(currentLine))
            return;
        applyNormalLine(line);
        resetAndRedraw();
    }

    private void resetAndRedraw() {
        stopScroll();
        invalidate();
    }

    private void stopScroll() {
        scrollUnit = 0;
        scrollIndex = 0;
        if (scrollExecutor != null) {
            scrollExecutor.shutdownNow();
            scrollExecutor = null;
        }
    }

    private void applyNormalLine(CommonLyricLine line) {
        currentLine = line;
        // A blank line shows a dotted placeholder instead.
        lyricText = StringUtils.isBlank(line.getContent()) ? "......" : line.getContent();
        textWidth = measureTextWidth(textPaint, lyricText);

        NeteaseMusicUtils.log("**********歌词显示*********>>>:", ">>>>歌词长度: " + textWidth + ", 歌词:" + lyricText);
    }

    private void applyTranslatedLine(CommonLyricLine line) {
        currentLine = line;
        lyricText = StringUtils.isBlank(line.getContent()) ? "......" : line.getContent();
        textWidth = measureTextWidth(textPaint, lyricText);

        NeteaseMusicUtils.log("**********歌词显示*********>>>:", ">>>>歌词长度: " + textWidth + ", 歌词:" + lyricText);
    }

    /**
     * The value from getPlayPosition is compared against word start and end times as the
     * playback position.
     */
    public void setKaraokLine(KaraokLine line) {
        if (line == null || line.getWords() == null || line.equals(currentLine))
            return;
        // The position is read before the timer stops. The parse uses it to seed progress when a
        // line is joined part-way through.
        long position = PlayService.getPlayPosition();
        stopKaraokProgress();
        parseKaraokLine(line, position);
        startKaraokProgress();
    }

    /**
     * Builds each word's time window from the line start and sets progress to the part already
     * sung. For example, line "abcd" starting at 0 has words "ab" and "cd", each lasting 1000 ms
     * with no suspend. At position 1500 the first word is over and adds 0.5. The second runs
     * 1001–2001 and adds (499/1000)·0.5, so progress is about 0.75.
     */
    private void parseKaraokLine(KaraokLine line, long position) {
        currentLine = line;
        blankCount = 0;
        progress = 0.0f;
        ArrayList<ParsedWord> words = new ArrayList<ParsedWord>();

        long start = line.getStartTime();
        float lineLength = line.getContent().length();

        for (KaraokWord word : line.getWords()) {
            if (word == null) {
                continue;
            }
            if (KaraokWord.isBlankWord(word)) {
                ++blankCount;
            }

            long realStart = start + word.getSuspend();
            long end = realStart + word.getDuration();
            float wordLength = word.getWords().length();

            ParsedWord parsedWord = new ParsedWord(word, start, realStart, end);
            words.add(parsedWord);

            // The next word's window starts right after this one ends, so windows never overlap,
            // and any gap before a word falls inside its suspend time.
            start = end + 1;

            if (position > end) {
                progress += wordLength / lineLength;
            } else if (position >= realStart && position <= end) {
                if (parsedWord.getDuration() != 0) {
                    progress += ((float) (position - realStart) / word.getDuration()) * (wordLength / lineLength);
                }
            }
        }
        parsedWords = words;

        lyricText = StringUtils.isBlank(line.getContent()) ? "......" : line.getContent();
        textWidth = measureTextWidth(textPaint, lyricText);

        NeteaseMusicUtils.log("**********歌词显示*********>>>:", ">>>>歌词长度: " + textWidth + ", >>>>>空格数:" + blankCount + ", >>>>>起始长度:" + progress);

    }

    /**
     * Restarts the 50 ms progress tick for the current line. It returns without starting a timer
     * when the player is idle, so setPlaying(true) must be called again to start it.
     */
    private synchronized void startKaraokProgress() {
        invalidate();
        stopKaraokProgress();

        if (PlayService.isPlayerIdle()) {
            return;
        }

        // Always null here, because stopKaraokProgress has just cleared it, so each start builds a
        // new single-thread executor.
        if (progressExecutor == null) {
            progressExecutor = new ScheduledThreadPoolExecutor(1, new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    startKaraokProgress(); // 线程池拒绝时重新启动
                }
            });
        }

        final ScheduledExecutorService executor = progressExecutor;
        if (!executor.isShutdown()) {
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    long curTime = PlayService.getPlayPosition();

                    if (currentLine == null) {
                        stopKaraokProgress(executor);
                    } else if (curTime >= currentLine.getStartTime()) {
                        // Within the line, progress advances on the current word, or on a newly
                        // found word with a recomputed step. Past the line end, progress is set to
                        // full and this timer stops. Before the line start, nothing happens.
                        if (curTime >= currentLine.getStartTime() && curTime <= currentLine.getEndTime()) {
                            if (currentWord != null && curTime >= currentWord.getStart() && curTime <= currentWord.getEnd()) {
                                advanceProgress(currentWord, curTime);
                            } else {
                                ParsedWord tempWord = findCurrentWord(curTime, parsedWords);
                                if (tempWord != null) {
                                    currentWord = tempWord;
                                    progressStep = computeWordStep(currentWord, currentLine, blankCount);
                                    advanceProgress(currentWord, curTime);
                                }
                            }
                        } else {
                            finishLine();
                            stopKaraokProgress(executor);
                        }
                    }
                }
            }, 0, 50, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void stopKaraokProgress() {
        if (progressExecutor != null) {
            progressExecutor.shutdownNow();
        }
        progressExecutor = null;
    }

    /**
     * Clears the field only if it still holds this executor, so a newer timer started meanwhile is
     * kept.
     */
    private synchronized void stopKaraokProgress(ScheduledExecutorService executor) {
        executor.shutdownNow();
        if (progressExecutor == executor) {
            progressExecutor = null;
        }
    }

    /**
     * Returns the word whose window contains curTime. It returns null when the line is not active,
     * when currentWord already covers the time, or when the matching word is blank, so blank words
     * never become current.
     */
    private ParsedWord findCurrentWord(long curTime, ArrayList<ParsedWord> parsedWords) {
        ParsedWord result = null;

        if (currentLine != null && curTime <= currentLine.getEndTime() && curTime >= currentLine.getStartTime()) {
            if (currentWord == null || curTime < currentWord.getStart() || curTime > currentWord.getEnd()) {
                for (ParsedWord ps : parsedWords) {
                    if (ps.getStart() <= curTime && ps.getEnd() >= curTime) {
                        result = KaraokWord.isBlankWord(ps) ? null : ps;
                        break;
                    }
                }
            }
        }

        return result;
    }

    private void finishLine() {
        NeteaseMusicUtils.log("**********歌词显示*********>>>:", ">>>: " + "-----本句结束, 计算出的长度：" + progress + "---------");
        // Raises progress to at least 1 so the whole line shows as sung.
        progress = progress < 1.0f ? 1.0f : progress;
        drawEndPending = true;
        postInvalidate();
    }

    private void advanceProgress(ParsedWord word, long curTime) {
        // Waits through the word's suspend part of its window, adding progress only after its sung
        // part begins.
        if (curTime <= word.getRealStart()) {
            NeteaseMusicUtils.log("**********歌词显示*********>>>:", "curTime:" + curTime + " < realStart:" + word.getRealStart());
        } else {
            progress += progressStep;
            postInvalidate();
        }
    }

    private float computeWordStep(ParsedWord word, LyricLine currentLine, int blankCount) {
        // The word's share of the non-blank characters, spread over its duration in 50 ms ticks.
        // For example, a 2-character word in a 4-character line lasting 1000 ms gives 0.5·50/1000
        // = 0.025 per tick, or 0.5 after 20 ticks.
        return word == null || word.getDuration() <= 0 ? 0.f : ((safeDivide(word.getWords().length(), currentLine.getContent().length() - blankCount) * 50) / word.getDuration());
    }

    private float safeDivide(float up, float down) {
        return down <= 0.f ? 0.f : up / down;
    }

    public float getShaderDistance() {
        return progress < 1.0f ? progress : 1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * An exact spec is used as given. Otherwise the width is the text width plus padding, capped
     * by AT_MOST.
     */
    private int measureWidth(int widthMeasureSpec) {
        int result = 0;
        if (textPaint != null) {
            int specMode = MeasureSpec.getMode(widthMeasureSpec);
            int specSize = MeasureSpec.getSize(widthMeasureSpec);

            if (specMode == MeasureSpec.EXACTLY) {
                result = specSize;
            } else {
                result = (int) (measureTextWidth(textPaint, lyricText)) + getPaddingLeft() + getPaddingRight();
                if (specMode == MeasureSpec.AT_MOST) {
                    result = Math.min(result, specSize);
                }
            }
        }
        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int result = 0;
        if (textPaint != null) {
            int specMode = MeasureSpec.getMode(heightMeasureSpec);
            int specSize = MeasureSpec.getSize(heightMeasureSpec);
            int top = (int) (textPaint.ascent());
            if (specMode == MeasureSpec.EXACTLY) {
                result = specSize;
            } else {
                // Ascent is negative, so -top plus descent is the text's height, with 5 dp added
                // as margin.
                result = (int) (-top + textPaint.descent() + NeteaseMusicUtils.dp2px(5f)) + getPaddingTop() + getPaddingBottom();
                if (specMode == MeasureSpec.AT_MOST) {
                    result = Math.min(result, specSize);
                }
            }
        }

        return result;
    }

    public LyricDrawType getCurDrawType() {
        return curDrawType;
    }

    public void setCurDrawType(LyricDrawType curDrawType) {
        this.curDrawType = curDrawType;
    }

    /**
     * A karaoke word with its time window. start includes the suspend gap and is used for
     * matching, realStart is when singing begins, and end is when it stops, all in the player's
     * position units.
     */
    private static class ParsedWord extends KaraokWord {
        private static final long serialVersionUID = 856554465282657702L;

        private long start, realStart, end;

        public ParsedWord(KaraokWord word, long start, long realStart, long end) {
            super(word);
            this.start = start;
            this.realStart = realStart;
            this.end = end;
        }

        @Override
        public String toString() {
            return "ParsedWord [start=" + start + ", realStart=" + realStart + ", end=" + end + ", getSuspend()=" + getSuspend() + ", getDuration()=" + getDuration() + ", getWords()=" + getWords()
                    + ", toString()=" + super.toString() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + "]";
        }

        public long getStart() {
            return start;
        }

        public long getRealStart() {
            return realStart;
        }

        public long getEnd() {
            return end;
        }
    }

}
