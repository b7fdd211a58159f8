/*
 * Draws a live recording display on a SurfaceView: a time ruler with one second per cell, a peak
 * waveform, an elapsed-time readout and a clip button that animates the view into a mode where the
 * user drags to select the newest part of the recording. PCM bytes from pushAudio are reduced on a
 * background HandlerThread to one peak per column, stored in a ring buffer. While data keeps
 * arriving, a loop on that thread reposts itself and redraws about every 40 ms. A tap on the
 * button runs startClip, which pans the waveform with a Scroller. Dragging then sets clipOffset,
 * which getClipByteCount and trimRecord turn into bytes and dropped columns. Touch handling draws
 * from the UI thread, while audio, progress and animation frames draw on the background thread,
 * and both read the same fields.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class RecordView extends SurfaceView {

	public interface ClipListener {//片段的事件监听接口

		void onRecordStart();		//开始剪切时执行

		void onRecordStop();		//结束剪切时执行

		void onClipPress();			//按下片段时执行

		/**
		 * Receives getClipByteCount when the finger lifts after a drag while the clip is shown.
		 */
		void onClipEnd(int bytes);      //片段对应的字节数
	}

	// 片段按钮的状态，对应StateListDrawable中添加状态的顺序
	private static final int STATE_PRESSED = 0;
	private static final int STATE_DISABLED = 1;
	private static final int STATE_NORMAL = 2;

	private StateListDrawable clipNormal;    //正常情况下的片段按钮
	private StateListDrawable clipCurrent;   //当前显示的片段按钮
	private StateListDrawable clipDone;      //完成录音后显示的片段按钮

	private Paint wavePaint;                 //绘制录音的画笔
	private Paint waveOutlinePaint;          //游标之后波形的画笔
	private Paint cursorPaint;               //进度指示器
	private Paint tickTextPaint;             //绘制时间标示
	private Paint tickPaint;                 //绘制刻度
	private Paint centerLinePaint;           //绘制波形区域中线的画笔
	private Paint clipFillPaint;             //绘制片段中部背景的画笔
	private Paint playedPaint;               //绘制播放进度的画笔
	private Paint timePaint;                 //绘制时间的画笔

	private int rulerHeight;                 //标尺的高度
	private int waveHeight;                  //波形高度
	private int timeHeight;                  //时间显示高度

	private ClipListener clipListener;

	private float cursorX;                   //播放进度所在的横坐标
	/**
	 * Starts as a whole-pixel dp conversion; the constructor replaces it with widthPixels divided
	 * by the column count, so it is usually fractional.
	 */
	private float columnWidth = NeteaseMusicUtils.dpToPx(4.0f / 3);

	private static int labelInterval = 4; //每隔4秒时间显示

	/**
	 * Its length equals the column count, so a full buffer spans exactly the screen width, about
	 * 24 seconds of audio.
	 */
	private int[] samples;                   //音频数据缓存

	/**
	 * The newest column sits at bufferStart + sampleCount - 1, wrapped, and sampleCount never
	 * exceeds samples.length.
	 */
	private int bufferStart;                 //环形缓存的起始位置
	private int sampleCount;                 //sample的个数

	private Scroller scroller;               //滚动模式
	private int animDuration = 200;          //滚动动画时间
	private boolean clipActive = false;      //片段处于显示的状态
	private boolean refreshing = false;      //正在刷新波形
	private boolean playing = false;         //是否正在试听片段

	/**
	 * Width in pixels of the selection, measured leftward from the right end of the waveform; 0
	 * means nothing is selected.
	 */
	private int clipOffset;                  //片段偏移量
	private int clipStartLeft;               //片段动画前的位置
	private float downX, lastX;              //点击事件的坐标

	private int backgroundColor = 0xffffffff;    //背景色

	private boolean nightMode = false;
	private ThemeResourceManager themeConfig = NeteaseMusicApplication.getInstance().getThemeResourceManager();

	/**
	 * Index passed to selectDrawable, one of the STATE_ constants.
	 */
	private int clipState = 0;    // 剪切
	private SurfaceHolder surfaceHolder;

	/**
	 * Computed once, on the first process call, from bytesPerSecond, so setBytesCountPerSecond
	 * must be called before audio arrives; a later call does not change it.
	 */
	private int bytesPerColumn;                // 每列展示音频数据的字节数，用于计算剪切音频的大小
	private int bytesPerSecond;                // 1秒的音频字节数，用于计算列数对应的时间
	/**
	 * These four values carry over between pushAudio calls: time of the last data, recorded
	 * duration, bytes counted toward the current column, and that column's running peak.
	 */
	private long lastDataTime = 0;
	private float elapsedMs = 0f;
	private int pendingBytes = 0;
	private int peakSample = 0;

	/**
	 * Posted on the UI thread after audio stops; it in turn posts cancelDrawing to the draw
	 * thread.
	 */
	private Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			stopDrawing();
		}
	};

	private int timeLabelWidth;                 //时间的宽度，用于居中显示
	/**
	 * How far right of center the waveform end was panned when a long recording entered clip mode;
	 * drawing and the reverse animation reuse it.
	 */
	private int scrollDistance;                 //滚动的距离
	/**
	 * Byte position within the clip, set by setPlayProgress; drawClip turns it into whole columns.
	 */
	private int playProgress;                   //试听进度
	private Handler uiHandler;
	private HandlerThread drawThread;
	private Handler drawHandler;                     //绘制时使用的Handler，用于录音时线程切换

	/**
	 * True from a press on the button until the finger moves more than 10 dp, so only then does
	 * lifting count as a tap.
	 */
	private boolean touchingClip;
	private float downY;
	private float touchY;

	public RecordView(Context context, AttributeSet attrs) {

		super(context, attrs);
		// Audio processing, the redraw loop and both clip animations run on this thread's looper;
		// onDetachedFromWindow quits it.
		drawThread = new HandlerThread("drawRecordThread");
		drawThread.start();

		drawHandler = new Handler(drawThread.getLooper());
		uiHandler = new Handler();

		scroller = new Scroller(context, new DecelerateInterpolator());

		// The column count is rounded up to a multiple of 24, so each one-second ruler cell holds
		// whole columns, and columnWidth then shrinks to fill the screen. With a 1080 px screen
		// and 4 px columns, 270 rounds up to 288, giving a columnWidth of 3.75.
		int waveColumn = (int) (getResources().getDisplayMetrics().widthPixels / columnWidth);
		if (waveColumn % 24 != 0) {
			waveColumn = (int) (Math.ceil((double) waveColumn * 1 / 24) * 24);
			columnWidth = (float) getResources().getDisplayMetrics().widthPixels * 1 / waveColumn;
		}

		samples = new int[waveColumn];

		// MeasureSpec.getSize strips the mode bits, leaving the pixel height that the ruler,
		// waveform and time areas share.
		int height = MeasureSpec.getSize(
				getResources().getDimensionPixelSize(R.dimen.recordProgramViewHeight));
		// Fixed ratios of 60, 380 and 105 out of 545; at 545 px these are exact, and the time area
		// absorbs any rounding remainder.
		rulerHeight = (int) (60.0 / 545 * height);
		waveHeight = (int) (380.0 / 545 * height);
		timeHeight = height - rulerHeight - waveHeight;

		nightMode = themeConfig.isNightMode();
		Drawable normal;
		Drawable pressed;
		Drawable disabled;
		StateListDrawable drawable = new StateListDrawable();
		normal = getResources().getDrawable(R.drawable.recording_clip);
		pressed = getResources().getDrawable(R.drawable.recording_clip_prs);
		disabled = getResources().getDrawable(R.drawable.recording_clip_dis);
		drawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		drawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
		drawable.addState(new int[]{}, normal);
		// The button starts disabled until setClipEnabled(true).
		clipState = STATE_DISABLED;
		drawable.selectDrawable(clipState);
		clipNormal = drawable;
		clipCurrent = clipNormal;

		StateListDrawable doneDrawable = new StateListDrawable();
		Drawable doneNormal = getResources().getDrawable(R.drawable.recording_clip2);
		Drawable donePressed = getResources().getDrawable(R.drawable.recording_clip2_prs);
		doneDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, donePressed);
		doneDrawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable());
		doneDrawable.addState(new int[]{}, doneNormal);
		doneDrawable.selectDrawable(STATE_NORMAL);
		clipDone = doneDrawable;

		//音频数据的画笔
		wavePaint = new Paint();
		wavePaint.setStyle(Paint.Style.STROKE);
		wavePaint.setColor(nightMode ? themeConfig.getNightColor(0xffeb4b4b) : 0xffeb4b4b);
		wavePaint.setStrokeWidth(columnWidth - NeteaseMusicUtils.dpToPx(0.67f));
		//游标之后音频数据的画笔
		waveOutlinePaint = new Paint();
		waveOutlinePaint.setStyle(Paint.Style.STROKE);
		waveOutlinePaint.setColor(nightMode ? themeConfig.getNightColor(0xffadadad) : 0xffadadad);
		waveOutlinePaint.setStrokeWidth(wavePaint.getStrokeWidth());
		//进度指示器的画笔
		cursorPaint = new Paint();
		cursorPaint.setAntiAlias(true);
		cursorPaint.setColor(nightMode ? themeConfig.getNightColor(0xffeb4b4b) : 0xffeb4b4b);
		cursorPaint.setStrokeWidth((float) dpToPx(1));
		//绘制时间刻度的画笔
		tickTextPaint = new Paint();
		tickTextPaint.setAntiAlias(true);
		tickTextPaint.setColor(nightMode ? themeConfig.getNightColor(0xffbbbdbf) : 0xffbbbdbf);
		tickTextPaint.setTextSize((float) dpToPx(9));
		//绘制刻度的画笔
		tickPaint = new Paint();
		tickPaint.setColor(nightMode ? themeConfig.getNightColor(0xffdddee0) : 0xffdddee0);
		tickPaint.setStrokeWidth((float) dpToPx(0.67f));
		//波形区域中线的画笔
		centerLinePaint = new Paint();
		centerLinePaint.setColor(nightMode ? themeConfig.getNightColor(0xffe6e6e6) : 0xffe6e6e6);
		centerLinePaint.setStrokeWidth((float) dpToPx(0.67f));
		//片段背景的画笔
		clipFillPaint = new Paint();
		clipFillPaint.setColor(nightMode ? themeConfig.getNightColor(0x0c000000) : 0x0c000000);
		//播放进度的背景画笔
		playedPaint = new Paint();
		playedPaint.setColor(nightMode ? themeConfig.getNightColor(0x0c000000) : 0x0c000000);
		//时间显示的画笔
		timePaint = new Paint();
		timePaint.setAntiAlias(true);
		timePaint.setColor(nightMode ? themeConfig.getNightColor(0xff333333) : 0xff333333);
		timePaint.setTextSize((float) dpToPx(21));

		surfaceHolder = getHolder();
		// surfaceCreated draws the current state once; surfaceDestroyed ends the redraw loop on
		// the draw thread.
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				stopDrawing();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				drawFrame();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

		});
	}

	public int getAnimDuration() {
		return animDuration;
	}

	public void setOnClipListener(ClipListener listener) {
		this.clipListener = listener;
	}

	/**
	 * Redraws only on a real change; the state is applied to whichever drawable is current.
	 */
	public void setClipEnabled(boolean enabled) {
		int state = enabled ? STATE_NORMAL : STATE_DISABLED;
		if (state != clipState) {
			clipState = state;
			clipCurrent.selectDrawable(clipState);
			redrawClip();
		}
	}

	/**
	 * 最大值32767
	 */
	private void addSample(int sample) {
		// Peaks scaled by a volume above 1, and the 32768 that Math.abs gives for -32768, are cut
		// to the 16-bit maximum.
		if (sample > 32767) {
			sample = 32767;
		}
		// Slot just after the newest column; both terms are below the length, so one subtraction
		// wraps it.
		int index = bufferStart + sampleCount;
		if (index >= samples.length) {
			index -= samples.length;
		}
		samples[index] = sample;
		// When the buffer is full, the write has replaced the oldest column, so the start advances
		// one and wraps to 0.
		if (index == bufferStart && sampleCount == samples.length) {
			bufferStart++;
			if (bufferStart == samples.length) {
				bufferStart = 0;
			}
		}
		if (sampleCount < samples.length) {
			sampleCount++;
		}

	}

	public int dpToPx(float dp) {
		return NeteaseMusicUtils.dpToPx(dp);
	}

	/**
	 * Runs on the draw thread, redrawing and reposting itself. Once no audio has arrived for over
	 * 3 seconds it stops and posts stopRunnable for 2 seconds later; process removes that runnable
	 * if data resumes.
	 */
	private void scheduleRedraw() {
		refreshing = true;
		long start = System.currentTimeMillis();

		if (start - lastDataTime > 3000) {
			refreshing = false;
			uiHandler.removeCallbacks(stopRunnable);
			uiHandler.postDelayed(stopRunnable, 2000);
		} else {
			drawFrame();

			// The delay subtracts the drawing time to keep a 40 ms period: a 15 ms frame waits 25
			// ms, and a frame over 40 ms reposts at once.
			long time = System.currentTimeMillis() - start;

			drawHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleRedraw();
				}
			}, time > 40 ? 0 : 40 - time);
		}

	}

	private void stopDrawing() {
		drawHandler.post(new Runnable() {
			@Override
			public void run() {
				cancelDrawing();
			}
		});
	}

	/**
	 * Called on the draw thread. Clearing all messages also drops queued pushAudio and
	 * setPlayProgress posts, not only the redraw loop.
	 */
	private void cancelDrawing() {
		refreshing = false;
		drawHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * playing stays true until resetClip clears it.
	 */
	public void setPlayProgress(final int position) {
		drawHandler.post(new Runnable() {
			@Override
			public void run() {
				playing = true;
				playProgress = position;
				drawFrame();
			}
		});
	}

	/**
	 * Only the array reference is captured, so its contents are read when the draw thread runs the
	 * post, not at the call.
	 */
	public void pushAudio(final byte data[], final float volume) {

		drawHandler.post(new Runnable() {
			@Override
			public void run() {
				process(data, volume);
			}
		});
	}

	/**
	 * 收到音频数据
	 */
	private void process(final byte data[], float volume) {
		// Marks fresh data so scheduleRedraw keeps looping.
		lastDataTime = System.currentTimeMillis();
		// There are samples.length / 24 columns per second; 288 columns at 88200 bytes per second
		// gives 12 columns of 7350 bytes each.
		if (bytesPerColumn == 0) {
			int column = samples.length / 24;
			bytesPerColumn = bytesPerSecond / column;
		}

		//PCM转short，取最大值的绝对值展示
		for (int i = 0; i < data.length; i++) {
			// Only indices below data.length / 2 pass; each reads bytes 2i and 2i+1, and an odd
			// trailing byte is skipped.
			if (i * 2 + 1 < data.length) {
				short sample = toSample(data[i * 2], data[i * 2 + 1]);
				int absSample = Math.abs(sample);
				if (absSample > peakSample) peakSample = absSample;
				pendingBytes += 2;
				// Because pairs add 2, pendingBytes can overshoot by one when bytesPerColumn is
				// odd, so the elapsed time uses the actual count.
				if (pendingBytes >= bytesPerColumn) {
					addSample((int) (peakSample * volume));
					elapsedMs += pendingBytes * 1.0f / bytesPerSecond * 1000;
					pendingBytes = 0;
					peakSample = 0;
				}
			}
		}
		// New data cancels a pending stop, and the loop starts only if it is not already running.
		uiHandler.removeCallbacks(stopRunnable);
		if (!refreshing) {
			scheduleRedraw();
		}

	}

	/**
	 * Drops the selected tail: shrinking sampleCount by the clip's whole columns removes the
	 * newest ones from the ring buffer, and elapsedMs falls by their duration. Clip mode stays on,
	 * with clipOffset reset to 0.
	 */
	public void trimRecord() {
		if (clipActive) {
			drawHandler.post(new Runnable() {
				@Override
				public void run() {

					int offset = (int) (clipOffset / columnWidth);
					// If what remains no longer reaches half the view width, the short layout
					// applies and scrollDistance is left alone; otherwise the panned end moves
					// left by the removed width.
					if (sampleCount * columnWidth - clipOffset < getMeasuredWidth() / 2) {
						clipOffset = 0;
					} else {
						scrollDistance = scrollDistance - clipOffset;
						clipOffset = 0;
					}
					sampleCount = sampleCount - offset;
					// At 12 columns per second, removing 36 columns subtracts 36 * 7350 / 88200 *
					// 1000 = 3000 ms.
					elapsedMs = elapsedMs - 1f * offset * bytesPerColumn / bytesPerSecond * 1000;

					drawFrame();
				}
			});
		}
	}

	/**
	 * 获取片段对应的音频字节数
	 */
	public int getClipByteCount() {
		// Zero unless clip mode is on. Pixels become columns, then bytes: 300 px at 3.75 px per
		// column is 80 columns, times 7350 gives 588000.
		int length = 0;
		if (clipActive) {
			length = (int) (clipOffset / columnWidth * bytesPerColumn);
		}
		return length;
	}

	public void setBytesCountPerSecond(int countPerSecond) {
		bytesPerSecond = countPerSecond;
	}


	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * Clears pending UI posts and quits the draw thread; the looper does not run posts made to
	 * drawHandler after the quit.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopDrawing();
		uiHandler.removeCallbacksAndMessages(null);
		drawThread.quit();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// A gesture is accepted only if it starts on the enabled button; returning false on the
		// down event stops later events of that gesture from reaching this view, so a drag always
		// begins at the button.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = lastX = event.getX();
			downY = touchY = event.getY();
			touchingClip = false;

			// The hit area is the button's horizontal span, from the bottom of the ruler down to
			// the button's bottom edge.
			Rect rect = new Rect(clipCurrent.getBounds());
			rect.top = rulerHeight;
			if (rect.contains((int) downX, (int) downY) && this.clipState != STATE_DISABLED) {
				touchingClip = true;
				this.clipState = STATE_PRESSED;
				this.clipCurrent.selectDrawable(this.clipState);
				redrawClip();
				if (this.clipListener != null) {
					this.clipListener.onClipPress();
				}
			} else {
				result = false;
			}
		} else {
			if (event.getAction() == MotionEvent.ACTION_UP) {

				// Lifting always restores the normal look; a tap then enters clip mode, while a
				// drag in clip mode reports the selected bytes.
				this.clipState = STATE_NORMAL;
				this.clipCurrent.selectDrawable(this.clipState);
				redrawClip();
				if (this.touchingClip) {
					LogWriter.logEvent("g514");
					this.startClip();
				} else if (this.clipActive && this.clipListener != null) {
					this.clipListener.onClipEnd(this.getClipByteCount());
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Moving more than 10 dp on either axis turns the tap into a drag.
				if (Math.abs(event.getX() - downX) > dpToPx(10)
						|| Math.abs(event.getY() - downY) > dpToPx(10)) {
					touchingClip = false;
				}
				if (clipActive) {
					LogWriter.logEvent("g5141");
					// Moving left grows the selection: a finger 20 px further left adds 20 px to
					// clipOffset.
					clipOffset = (int) (clipOffset + lastX - event.getX());

					// At most one bound applies per event: the selection may not exceed the
					// recorded width minus half a button, the button must fit in the view, and the
					// offset may not go negative.
					if (clipOffset + clipCurrent.getIntrinsicWidth() / 2 > sampleCount * columnWidth) {
						clipOffset = (int) (sampleCount * columnWidth - clipCurrent.getIntrinsicWidth() / 2);
					} else if (clipOffset + clipCurrent.getIntrinsicWidth() > getMeasuredWidth()) {
						clipOffset = getMeasuredWidth() - clipCurrent.getIntrinsicWidth();
					} else if (clipOffset < 0) {
						clipOffset = 0;
					}

					lastX = event.getX();

					drawFrame();

				}

			}
			result = super.onTouchEvent(event);
		}
		return result;
	}

	/**
	 * byte[]转short，先转前8位(需要移位)然后再转后8位
	 */
	private short toSample(byte one, byte two) {
		// Little-endian: the second byte is the signed high half and the first is masked to
		// unsigned, so 0x34, 0x12 gives 0x1234 = 4660, and 0xFF, 0xFF gives -1.
		int sample = two << 8 | (one & 0xff);
		return (short) sample;
	}

	/**
	 * 终止片段的显示，有动画
	 */
	public void stopClip() {
		// Ignored while an animation runs; otherwise the listener hears the stop at once, and the
		// reverse animation runs on the draw thread.
		if (scroller.isFinished()) {
			if (this.clipListener != null) {
				this.clipListener.onRecordStop();
			}
			drawHandler.post(new Runnable() {
				@Override
				public void run() {
					resetClip();
				}
			});
		}

	}

	public boolean isClipped() {
		return clipActive;
	}

	/**
	 * 重置剪切状态
	 */
	private void resetClip() {
		playing = false;
		clipActive = false;
		// Marks the reverse animation; every draw method checks it to interpolate back toward the
		// idle layout.
		scrolling = true;
		clipStartLeft = clipCurrent.getBounds().left;
		// For a short recording with nothing selected, Integer.MAX_VALUE is passed as the
		// distance, and the draw methods treat that final value as a marker rather than a real
		// distance.
		if (isShortRecording()) {
			if (clipOffset == 0) {
				scroller.startScroll(0, 0, Integer.MAX_VALUE, 0, animDuration);
			} else {
				scroller.startScroll(0, 0, clipOffset, 0, animDuration);
			}
		} else {
			this.scroller = new Scroller(getContext(), new DecelerateInterpolator());
			scroller.startScroll(0, 0, scrollDistance, 0, animDuration);
		}
		// The whole animation runs here synchronously, one frame per loop pass, so other
		// draw-thread work waits until it ends.
		while (scroller.computeScrollOffset()) {
			drawFrame();
		}
		scrolling = false;
	}

	private boolean scrolling;//滚动模式


	/**
	 * 启动剪切，有动画
	 */
	public void startClip() {
		// Nothing happens if the waveform is narrower than the button, or while an animation runs.
		if (!clipActive) {
			// 如果还没有绘制足够显示片段画面时，不剪切
			if (sampleCount * columnWidth < clipCurrent.getIntrinsicWidth()) {
				return;
			}
			if (scroller.isFinished()) {

				if (clipListener != null) {
					clipListener.onRecordStart();
				}
				drawHandler.post(new Runnable() {
					@Override
					public void run() {
						animateClipIn();
					}
				});
			}
		}
	}

	private void animateClipIn() {
		scrolling = false;
		// Stops the live redraw loop and clears queued draw-thread work before animating.
		cancelDrawing();
		// The default selection is three one-second cells; samples.length * columnWidth is the
		// screen width, so on a 1080 px screen this is 135 px.
		clipOffset = (int) (samples.length * columnWidth / 24 * 3);
		int scrollX;
		// A short recording is not panned: the selection is capped so the button center stays on
		// the waveform, and the scroll distance equals the selection width.
		if (isShortRecording()) {
			if (clipOffset + clipCurrent.getIntrinsicWidth() / 2 > sampleCount * columnWidth) {
				clipOffset = (int) (sampleCount * columnWidth - clipCurrent.getIntrinsicWidth() / 2);
			}
			scroller.startScroll(0, 0, clipOffset, 0, animDuration);
		} else {

			// The waveform end moves right of center by the recorded width beyond half the view
			// while that width is under one view, otherwise by half the view. It is then reduced
			// so half a button still fits at the right edge: a 1080 px view, 1070 px of waveform
			// and a 120 px button turn 530 into 480.
			scrollX = (int) ((sampleCount * columnWidth) < getMeasuredWidth() ? (sampleCount * columnWidth - (getMeasuredWidth() / 2)) : (getMeasuredWidth() / 2));
			if ((getMeasuredWidth() / 2) - scrollX < clipCurrent.getIntrinsicWidth() / 2) {
				scrollX -= (clipCurrent.getIntrinsicWidth() / 2) - ((getMeasuredWidth() / 2) - scrollX);
			}
			// A zero distance would make the progress ratio in drawClip and drawWaveform divide by
			// zero.
			if (scrollX == 0) scrollX = 1;
			scrollDistance = scrollX;
			scroller.startScroll(0, 0, scrollX, 0, animDuration);
		}

		// Set before the frames so that drawing treats them as the forward animation.
		this.clipActive = true;
		while (scroller.computeScrollOffset()) {
			drawFrame();
		}
	}

	/**
	 * Below half the view, the waveform is drawn unpanned from the left edge; otherwise its newest
	 * column is placed at the center.
	 */
	private boolean isShortRecording() {
		return sampleCount * columnWidth < getMeasuredWidth() / 2;
	}


	/**
	 * lockCanvas gives null while no surface exists, so such frames are skipped; the caught
	 * exceptions are printed and the frame is dropped.
	 */
	private void drawFrame() {
		try {
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				drawContent(canvas);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order matters: drawWaveform computes cursorX, which drawClip's fill and drawPlayhead
	 * then use. With no columns, cursorX keeps its old value and the playhead is not drawn.
	 */
	private void drawContent(Canvas canvas) {
		if (nightMode) {
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			canvas.drawColor(getResources().getColor(R.color.nightYa));
		} else {
			canvas.drawColor(backgroundColor);
		}
		drawRuler(canvas);
		drawWaveform(canvas);
		drawClip(canvas);
		if (sampleCount > 0) {
			drawPlayhead(canvas);
		}
	}

	/**
	 * 绘制音频进度
	 */
	private void drawPlayhead(Canvas canvas) {
		canvas.save();
		canvas.translate(0, rulerHeight);
		canvas.drawLine(cursorX, 0, cursorX, waveHeight, cursorPaint);
		canvas.drawCircle(cursorX, 0, dpToPx(3), cursorPaint);
		canvas.drawCircle(cursorX, waveHeight, dpToPx(3), cursorPaint);
		canvas.restore();
	}

	/**
	 * 绘制标尺
	 */
	private void drawRuler(Canvas canvas) {
		canvas.drawLine(0, rulerHeight, getMeasuredWidth(), rulerHeight, tickPaint);
		canvas.drawLine(0, rulerHeight + waveHeight, getMeasuredWidth(), rulerHeight + waveHeight, tickPaint);
		canvas.drawLine(0, rulerHeight + waveHeight / 2, getMeasuredWidth(), rulerHeight + waveHeight / 2, centerLinePaint);
		// Each of the 24 cells is one second, so a pixel shift becomes milliseconds as distance /
		// cellWidth * 1000.
		float cellWidth = 1f * getMeasuredWidth() / 24;
		// ms is the time shown at the view's center. For the first 12 seconds it is pinned at
		// 12000, so the left edge reads 0, plus any time not covered by drawn columns.
		float ms = elapsedMs;
		if (ms <= 12 * 1000) {
			ms = 12 * 1000;
			if (elapsedMs > sampleCount * columnWidth / cellWidth * 1000) {
				ms += (elapsedMs - sampleCount * columnWidth / cellWidth * 1000);
			}
		} else {
			// Past 12 seconds, the center time moves back by the pan in clip mode or during an
			// animation, and forward by the gap when the waveform is shorter than half the view.
			if (!scroller.isFinished()) {
				if (scrolling) {
					if (scroller.getFinalX() != Integer.MAX_VALUE) {
						if (isShortRecording()) {
							ms = (ms + ((getMeasuredWidth() / 2.0f - (sampleCount * columnWidth)) / cellWidth * 1000));
						} else {
							ms = (ms - ((scroller.getFinalX() - scroller.getStartX() - scroller.getCurrX()) * 1.0f / cellWidth * 1000));
						}
					} else {
						ms = (ms + ((getMeasuredWidth() / 2.0f - (sampleCount * columnWidth)) / cellWidth * 1000));
					}
				} else {
					if (isShortRecording()) {
						ms = (ms + ((getMeasuredWidth() / 2.0f - (sampleCount * columnWidth)) / cellWidth * 1000));
					} else {
						ms = (ms - 1.0f * scroller.getCurrX() / cellWidth * 1000);
					}
				}
			} else {
				if (clipActive) {
					if (isShortRecording()) {
						ms = (ms + ((getMeasuredWidth() / 2.0f - (sampleCount * columnWidth)) / cellWidth * 1000));
					} else {
						ms = (ms - 1.0f * scrollDistance / cellWidth * 1000);
					}
				} else {
					if (isShortRecording()) {
						ms = (ms + ((getMeasuredWidth() / 2.0f - (sampleCount * columnWidth)) / cellWidth * 1000));
					}
				}
			}
		}
		// sec is the offset inside the current 4-second label group, and x is the screen position
		// where that group starts. For example, ms 13500 gives sec 1 and labelTime 14500, shown as
		// 00:14 two cells right of x. The extra half second is dropped by formatTime.
		int sec = (int) ((ms / 1000) % labelInterval);
		float labelTime = (ms - sec * 1000 + ((labelInterval / 2) * 1000));
		float x = getMeasuredWidth() / 2 - sec * cellWidth - ((1.0f * (ms % 1000)) * cellWidth / 1000);
		int i = 0;
		// Ticks start half a view, twelve cells, left of x, so every fourth tick falls on a label
		// group start and is drawn full height; the others fill the bottom tenth of the ruler.
		for (float pos = x - getMeasuredWidth() / 2; pos < getMeasuredWidth(); pos += cellWidth) {
			canvas.drawLine(pos, i % labelInterval == 0 ? 0 : (9 * (rulerHeight * 1.0f / 10)), pos, rulerHeight, tickPaint);
			i += 1;
		}
		Rect bounds = new Rect();
		// Labels are centered in each four-cell group and vertically in the ruler; this loop goes
		// right from x, and the next goes left, skipping the group already drawn.
		for (float pos = x; pos < getMeasuredWidth() + labelInterval * cellWidth; pos += labelInterval * cellWidth) {
			String text = formatTime((int) labelTime);
			tickTextPaint.getTextBounds(text, 0, text.length(), bounds);
			canvas.drawText(text, labelInterval * cellWidth / 2 + pos - (bounds.right - bounds.left) / 2,
					rulerHeight - ((rulerHeight - (bounds.bottom - bounds.top)) / 2), tickTextPaint);
			labelTime += labelInterval * 1000;
		}
		labelTime = (ms - sec * 1000 + ((labelInterval / 2) * 1000));
		for (float pos = x; pos >= -cellWidth * labelInterval; pos -= labelInterval * cellWidth) {
			if (pos != x) {
				labelTime -= labelInterval * 1000;
				String text = formatTime((int) labelTime);
				tickTextPaint.getTextBounds(text, 0, text.length(), bounds);
				canvas.drawText(text, labelInterval * cellWidth / 2 + pos - (bounds.right - bounds.left) / 2,
						rulerHeight - ((rulerHeight - (bounds.bottom - bounds.top)) / 2), tickTextPaint);
			}
		}
		// The mm:ss:cc readout, in hundredths, appears only when idle outside clip mode.
		// timeLabelWidth only grows, so centering on it keeps the text from shifting as digit
		// widths change.
		if (scroller.isFinished() && !clipActive) {
			int minute = (int) (elapsedMs / 1000 / 60);
			int second = (int) ((elapsedMs / 1000) % 60);
			int s = (int) ((elapsedMs % 1000) / 10);
			String time = String.format("%02d:%02d:%02d", minute, second, s);
			timePaint.getTextBounds(time, 0, time.length(), bounds);
			timeLabelWidth = Math.max(bounds.right - bounds.left, timeLabelWidth);
			canvas.drawText(time, getMeasuredWidth() / 2 - timeLabelWidth / 2, getMeasuredHeight() - (timeHeight - (bounds.bottom - bounds.top)) / 2, timePaint);
		}
	}

	/**
	 * Minutes are not wrapped; 125000 ms gives 02:05.
	 */
	private String formatTime(int time) {
		int minute = time / 1000 / 60;
		int second = (time / 1000) % 60;
		return String.format("%02d:%02d", minute, second);
	}

	/**
	 * 绘制剪切
	 */
	private void drawClip(Canvas canvas) {
		canvas.save();
		// The button sits at the bottom of the view and rests right-aligned outside clip mode.
		int top = getMeasuredHeight() - clipCurrent.getIntrinsicHeight();
		int left = getMeasuredWidth() - clipCurrent.getIntrinsicWidth();
		float offset = 0;
		// During an animation the left edge is interpolated by the scroll ratio, which runs from 0
		// at the start to 1 at the end.
		if (!scroller.isFinished()) {

			if (isShortRecording()) {
				// offset is the target button center, at the clip start; a distance beyond the
				// waveform, such as the Integer.MAX_VALUE marker, gives half a button width.
				int distance = scroller.getFinalX() - scroller.getStartX();
				if (distance > sampleCount * columnWidth) {
					offset = clipCurrent.getIntrinsicWidth() / 2;

				} else if (sampleCount * columnWidth - distance < clipCurrent.getIntrinsicWidth() / 2) {
					offset = sampleCount * columnWidth - clipCurrent.getIntrinsicWidth() / 2;
				} else {
					offset = sampleCount * columnWidth - distance;
				}
			} else {

				if (!scrolling) {
					// In the forward animation of a long recording, the target is the panned end
					// minus the three-cell default selection.
					offset = getMeasuredWidth() / 2 + scrollDistance - samples.length * 1.0f * columnWidth / 24 * 3;
				}
			}
			double ratio = scroller.getCurrX() * 1.0 / (scroller.getFinalX() - scroller.getStartX());
			if (scrolling) {
				// The reverse animation slides from clipStartLeft at ratio 0 to the right-aligned
				// rest position at ratio 1.
				left = (int) (getMeasuredWidth() - clipCurrent.getIntrinsicWidth() - (getMeasuredWidth() - clipCurrent.getIntrinsicWidth() - clipStartLeft) * (1 - ratio));
			} else {
				// The forward animation moves the button center from half a button left of the
				// right edge to offset.
				left = (int) (offset + (getMeasuredWidth() - clipCurrent.getIntrinsicWidth() / 2 - offset) * (1 - ratio) - clipCurrent.getIntrinsicWidth() / 2);
			}
		} else {
			if (clipActive) {
				// Once settled, the button is centered on the clip start, which is the waveform
				// end minus clipOffset.
				left = (int) ((isShortRecording() ? sampleCount * columnWidth : getMeasuredWidth() / 2 + scrollDistance) - clipOffset - clipCurrent.getIntrinsicWidth() / 2);
			}
		}
		int bottom = top + clipCurrent.getIntrinsicHeight();
		int right = left + clipCurrent.getIntrinsicWidth();
		// The done drawable shows only when settled in clip mode; a state set earlier was applied
		// to the drawable that was current then.
		if (scroller.isFinished() && clipActive) {
			clipCurrent = clipDone;
		} else {
			clipCurrent = clipNormal;
		}
		clipCurrent.setBounds(left, top, right, bottom);
		clipCurrent.draw(canvas);
		// The shaded fill runs from cursorX to the moving waveform end; it is skipped in the
		// reverse animation of a short recording with nothing selected.
		if (!scroller.isFinished()) {
			if (!isShortRecording() || scroller.getFinalX() != Integer.MAX_VALUE) {
				canvas.drawRect(cursorX, rulerHeight, isShortRecording() ? (sampleCount * columnWidth) : scrolling ? (getMeasuredWidth() / 2 + scrollDistance - scroller.getCurrX()) : getMeasuredWidth() / 2 + scroller.getCurrX(), rulerHeight + waveHeight, clipFillPaint);
			}
		} else if (clipActive) {
			int startX = (int) (isShortRecording() ? (sampleCount * columnWidth) : getMeasuredWidth() / 2 + scrollDistance);
			canvas.drawRect(startX - clipOffset, rulerHeight, startX, rulerHeight + waveHeight, clipFillPaint);
			if (playing) {
				// Integer division makes the played shading advance in whole columns: 20000 bytes
				// at 7350 per column shades 2 columns.
				canvas.drawRect(startX - clipOffset, rulerHeight, startX - clipOffset + playProgress / bytesPerColumn * columnWidth, rulerHeight + waveHeight, playedPaint);
			}
		}
	}

	/**
	 *重绘编辑框
	 */
	private void redrawClip() {

		// lockCanvas may widen the passed rect to the area it actually locked, and getBounds can
		// return the drawable's own rect. A changed bounds therefore means more than the button
		// was locked, so the bounds are restored and the full frame is drawn; otherwise only the
		// button region is repainted.
		try {
			Rect beforeBounds = new Rect(clipCurrent.getBounds());
			Canvas canvas = surfaceHolder.lockCanvas(clipCurrent.getBounds());
			if (canvas != null) {
				if (clipCurrent.getBounds().equals(beforeBounds)) {
					if (nightMode) {
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						canvas.drawColor(getResources().getColor(R.color.nightYa));
					} else {
						canvas.drawColor(backgroundColor);
					}
					clipCurrent.draw(canvas);
				} else {
					clipCurrent.setBounds(beforeBounds);
					drawContent(canvas);
				}
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制波形
	 */
	private void drawWaveform(Canvas canvas) {

		int startY;
		int stopY;

		if (sampleCount == 0) {
			return;
		} else {
			canvas.save();
			canvas.translate(0, rulerHeight);

			Path path = new Path();
			// 每次刷新后绘制的列数
			float halfWidth = getMeasuredWidth() / 2 / columnWidth;
			float flag = 0;
			int index;

			// index is the ring slot of the leftmost drawn column. For a short recording it is the
			// oldest column; otherwise it is halfWidth columns before the newest, so the newest
			// lands at the center, minus any pan in columns.
			if (isShortRecording()) {
				index = this.bufferStart;
			} else {
				index = (int) (sampleCount - halfWidth) + bufferStart;
				if (!scroller.isFinished()) {
					if (scrolling) {
						index = (int) (index - scrollDistance / columnWidth + scroller.getCurrX() / columnWidth);
					} else {
						index = (int) (index - scroller.getCurrX() / columnWidth);
					}
				} else {
					if (clipActive) {
						index = (int) (index - scrollDistance / columnWidth);
					}
				}
				// Wrapped into the buffer; sampleToY accepts index + i up to twice the length.
				if (index < 0) {
					index = index + samples.length;
				}

				index = index % samples.length;
			}

			int i = 0;

			// Columns are drawn left to right until the data runs out or the x position passes the
			// waveform end for the current layout and animation state.
			while (i < sampleCount && (isShortRecording() ? flag <= sampleCount * columnWidth : !scroller.isFinished() ? scrolling ? flag <= getMeasuredWidth() / 2 + scroller.getFinalX() - scroller.getCurrX() : flag <= getMeasuredWidth() / 2 + scroller.getCurrX() : clipActive ? flag <= getMeasuredWidth() / 2 + scrollDistance : i < halfWidth)) {
				startY = sampleToY(index + i, flag);
				stopY = waveHeight - startY;
				path.moveTo(flag, startY);
				path.lineTo(flag, stopY);
				i++;
				flag += columnWidth;
			}


			canvas.drawPath(path, wavePaint);

			// After the bars, flag becomes the playhead x: the drawn end when idle, or the clip
			// start in clip mode or while animating, clamped to the left edge.
			if (!scroller.isFinished()) {
				if (isShortRecording()) {

					if (scrolling) {
						if (scroller.getFinalX() != Integer.MAX_VALUE) {
							flag -= (scroller.getFinalX() - scroller.getCurrX());
						}
					} else {
						flag -= scroller.getCurrX();
					}
				} else {
					double ratio = scroller.getCurrX() * 1.0 / (scroller.getFinalX() - scroller.getStartX());
					if (scrolling) {
						// In the reverse animation of a long recording, the clip start glides to
						// the view center.
						float position = getMeasuredWidth() / 2 + scrollDistance - clipOffset;
						if (position < getMeasuredWidth() / 2) {
							flag = (float) (position + (getMeasuredWidth() / 2 - position) * ratio);
						} else {
							flag = (float) (position - (position - getMeasuredWidth() / 2) * ratio);
						}
					} else {

						// In the forward animation, the playhead moves from the center to the
						// panned end minus three cells.
						flag = (float) ((getMeasuredWidth() / 2 + scroller.getCurrX()) - ratio * (samples.length * 3 * 1.0 * columnWidth / 24));
					}
				}
				if (flag < 0) {
					flag = 0;
				}
			} else {
				if (clipActive) {
					flag = (isShortRecording() ? (sampleCount * columnWidth) : getMeasuredWidth() / 2 + scrollDistance) - clipOffset;
				}
			}
			cursorX = flag;

			// When a selection is shown or an animation runs, the columns right of the playhead
			// are redrawn grey over the red bars, stopping at the same end as the first pass.
			if (!scroller.isFinished() || clipActive && clipOffset > 0) {
				Path outlinePath = new Path();
				i = 0;
				flag = 0;
				while (i < sampleCount) {
					float next = columnWidth + flag;
					if (flag > cursorX) {
						startY = sampleToY(index + i, flag);
						stopY = waveHeight - startY;
						outlinePath.moveTo(flag, startY);
						outlinePath.lineTo(flag, stopY);
						if (isShortRecording() ? next > sampleCount * columnWidth : !scroller.isFinished() ? scrolling ? next > getMeasuredWidth() / 2 + scroller.getFinalX() - scroller.getCurrX() : next > getMeasuredWidth() / 2 + scroller.getCurrX() : clipActive ? next > getMeasuredWidth() / 2 + scrollDistance : next > getMeasuredWidth() / 2) {
							break;
						}
					}
					i++;
					flag = next;
				}
				canvas.drawPath(outlinePath, waveOutlinePaint);
			}
			canvas.restore();
		}
	}


	/**
	 * 音频的数据转化为音频波形图的绘制数据
	 */
	private int sampleToY(int position, float x) {
		int result;
		int tempY = waveHeight / 2;
		// Gives the bar's top y. Dividing by 40767 keeps the tallest bar short of the edges: with
		// a waveHeight of 380, a 32767 peak gives 190 - 152 = 38.
		result = tempY - (position < samples.length ? samples[position] : samples[position - samples.length]) * (tempY) / 40767;
		// A zero peak would give a zero-length bar, so it moves up one pixel and stays visible as
		// a 2 px line.
		if (result == tempY) {
			result--;
		}
		return result;
	}

}
