/*
 * A two-bar color picker: the top bar is a hue rainbow, and the bottom bar runs from black to the
 * fully saturated chosen hue. Dragging the top thumb sets the hue, and dragging the bottom thumb
 * sets the value, while saturation stays at 1; every touch down or move reports the resulting
 * color to the listener. onSizeChanged builds the bar rectangles, bar width, thumb bounds and
 * gradients, and setColor only repositions the thumbs once that has run. baseHsv holds the hue at
 * full saturation and value as the end color of the bottom gradient, and currentHsv is the color
 * that gets reported.
 */
package com.netease.cloudmusic.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class ColorPicker extends View {

	/**
	 * The first and last stops are both red, so the rainbow covers the full 0 to 360 hue circle.
	 */
	private static final int[] HUE_COLORS = new int[] { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };

	private Paint huePaint;
	private Paint satPaint;

	private OnColorChangedListener listener;

	private Drawable hueThumb;
	private Drawable satThumb;

	private int height;
	private int barWidth;
	private int strokeWidth;
	private float[] baseHsv = new float[3];
	/**
	 * Hue 0, saturation 1, value 0 means the picker reports black until setColor or a touch
	 * changes it.
	 */
	private float[] currentHsv = new float[] { 0, 1, 0 };

	private Shader hueShader;
	private Shader satShader;

	private RectF hueRect;
	private RectF satRect;

	private Rect hueThumbBounds;
	private Rect satThumbBounds;
	private int thumbHalf;

	public ColorPicker(Context context) {
		super(context);
		init(context);
		baseHsv[0] = 0;
		baseHsv[1] = 1;
		baseHsv[2] = 1;
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		baseHsv[0] = 0;
		baseHsv[1] = 1;
		baseHsv[2] = 1;
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		baseHsv[0] = 0;
		baseHsv[1] = 1;
		baseHsv[2] = 1;
	}

	private void init(Context context) {
		hueThumb = context.getResources().getDrawable(R.drawable.skin_slide_btn);
		// A second drawable from the same constant state, so the two thumbs are separate
		// instances.
		satThumb = hueThumb.getConstantState().newDrawable();
		thumbHalf = hueThumb.getIntrinsicWidth() / 2;
		// Fixed view height: two thumb rows of 2 * thumbHalf each, with a 17dp gap between them.
		height = 4 * thumbHalf + NeteaseMusicUtils.dpToPx(17.0F);
		strokeWidth = NeteaseMusicUtils.dpToPx(4.0F);
		huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		huePaint.setStyle(Paint.Style.STROKE);
		huePaint.setStrokeWidth(strokeWidth);
		satPaint = new Paint(huePaint);
	}

	public void setColor(int color) {
		Color.colorToHSV(color, currentHsv);
		// Saturation is forced to 1 because neither bar controls it.
		currentHsv[1] = 1;
		baseHsv[0] = currentHsv[0];

		// barWidth stays 0 until onSizeChanged; before then only the HSV values are stored, and
		// onSizeChanged later places the thumbs from them.
		if (barWidth > 0) {
			// Thumb centers are offset by thumbHalf because the bars start there; with barWidth
			// 300, hue 120 maps to 100 + thumbHalf, and value 0.5 maps to 150 + thumbHalf.
			int tmpHueX = Math.round(barWidth * (currentHsv[0] / 360.0f)) + thumbHalf;
			int tmpSatX = Math.round(barWidth * currentHsv[2]) + thumbHalf;
			hueThumbBounds = new Rect(tmpHueX - thumbHalf, 0, tmpHueX + thumbHalf, 2 * thumbHalf);
			// The bottom thumb fills the last 2 * thumbHalf pixels of the measured height.
			satThumbBounds = new Rect(tmpSatX - thumbHalf, height - +2 * thumbHalf, tmpSatX + thumbHalf, height);
			satShader = new LinearGradient(satRect.left, satRect.top, satRect.right, satRect.bottom, new int[] { 0xFF000000, Color.HSVToColor(baseHsv) }, null, Shader.TileMode.CLAMP);
			satPaint.setShader(satShader);
			invalidate();
		}
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		if (mode == MeasureSpec.UNSPECIFIED) {
			width = widthMeasureSpec;
		} else if (mode == MeasureSpec.AT_MOST) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else if (mode == MeasureSpec.EXACTLY) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		// The height is always the fixed value from init, whatever the height spec asks for.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int top = strokeWidth / 2;
		// Each bar is strokeWidth tall and centered on its thumb row's middle, and it is inset by
		// thumbHalf horizontally so a thumb centered on either end stays inside the view.
		hueRect = new RectF(thumbHalf, thumbHalf - top, w - thumbHalf, thumbHalf + top);
		satRect = new RectF(thumbHalf, h - thumbHalf - top, w - thumbHalf, h - thumbHalf + top);
		// Equals w - 2 * thumbHalf, the pixel span that maps to hue 0 to 360 and to value 0 to 1.
		barWidth = (int) (hueRect.right - hueRect.left);

		int tmpHueX = Math.round(barWidth * (currentHsv[0] / 360.0f)) + thumbHalf;
		int tmpSatX = Math.round(barWidth * currentHsv[2]) + thumbHalf;
		hueThumbBounds = new Rect(tmpHueX - thumbHalf, 0, tmpHueX + thumbHalf, 2 * thumbHalf);
		satThumbBounds = new Rect(tmpSatX - thumbHalf, h - +2 * thumbHalf, tmpSatX + thumbHalf, h);

		// The gradient runs from the bar's top-left to its bottom-right, but the bar is only
		// strokeWidth tall, so the color change is effectively horizontal.
		hueShader = new LinearGradient(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, HUE_COLORS, null, Shader.TileMode.CLAMP);
		satShader = new LinearGradient(satRect.left, satRect.top, satRect.right, satRect.bottom, new int[] { 0xFF000000, Color.HSVToColor(baseHsv) }, null, Shader.TileMode.CLAMP);
		huePaint.setShader(hueShader);
		satPaint.setShader(satShader);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With stroke style and a stroke as thick as the rect is tall, each rounded outline shows
		// as a solid bar.
		canvas.drawRoundRect(hueRect, strokeWidth / 2, strokeWidth / 2, huePaint);
		canvas.drawRoundRect(satRect, strokeWidth / 2, strokeWidth / 2, satPaint);
		hueThumb.setBounds(hueThumbBounds);
		hueThumb.draw(canvas);
		satThumb.setBounds(satThumbBounds);
		satThumb.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN:
			// This is a hue drag only inside the top bar's horizontal span and the top thumb row;
			// for example, with thumbHalf 20 and barWidth 300, x = 170 gives hue 360 * 150 / 300 =
			// 180.
			if (x >= hueRect.left && x <= hueRect.right && y <= 2 * thumbHalf) {
				hueThumbBounds.left = (int) x - thumbHalf;
				hueThumbBounds.right = (int) x + thumbHalf;
				float h = 360 * ((x - thumbHalf) / barWidth);
				baseHsv[0] = h;
				// The bottom gradient is rebuilt so its bright end follows the new hue.
				satShader = new LinearGradient(satRect.left, satRect.top, satRect.right, satRect.bottom, new int[] { 0xFF000000, Color.HSVToColor(baseHsv) }, null, Shader.TileMode.CLAMP);
				satPaint.setShader(satShader);
				currentHsv[0] = baseHsv[0];
			} else if (x >= satRect.left && x < satRect.right && y >= height - 2 * thumbHalf) {
				satThumbBounds.left = (int) (x - thumbHalf);
				satThumbBounds.right = (int) (thumbHalf + x);
				currentHsv[2] = (x - thumbHalf) / barWidth;
			}
			// The listener fires on every down or move, including touches outside both zones,
			// which report the unchanged color.
			if (listener != null) {
				listener.onColorChanged(Color.HSVToColor(currentHsv));
			}
			invalidate();
			break;
		}
		// Returning true for every event keeps the move events of the gesture coming to this view.
		return true;
	}

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}
}
