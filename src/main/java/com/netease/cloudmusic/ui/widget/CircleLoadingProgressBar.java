/*
 * Draws a pie-style progress indicator: a filled disc in the outer color with a filled wedge in
 * the inner color that starts at the top and grows clockwise. setProgress turns progress and max
 * into the wedge's sweep angle, and setMax does not recompute it, so the max has to be set before
 * progress. onMeasure forces a square size and sets the radius and the inset arc bounds that
 * onDraw reads.
 */
package com.netease.cloudmusic.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.netease.cloudmusic.coolpad.R;

public class CircleLoadingProgressBar extends ImageView {

	private RectF arcRect;
	private float sweepAngle;
	private int radius;
	private int width;
	private int height;
	private int max;
	private int progress;
	private int inset;

	private Paint paint;
	private Context context;

	public CircleLoadingProgressBar(Context context) {
		super(context, null);
		this.context = context;
		init();
	}
	public CircleLoadingProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		// A 2dp inset, converted to pixels, keeps the wedge inside the disc so a ring of the outer
		// color stays visible.
		inset=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
		arcRect = new RectF();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Equal values skip both the recalculation and the redraw; for example, 25 of a max of 100
		// gives 0.25 * 360 = 90 degrees.
		if (progress != this.progress) {
			this.progress = progress;
			// A max of zero draws no wedge instead of dividing by zero.
			if (max == 0) {
				sweepAngle = 0;
			} else {
				// Multiplying by 1.0f first makes the division float; in int, 1 / 3 would give 0.
				sweepAngle = 1.0f * this.progress / max *360;
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = measureSize(widthMeasureSpec);
		//noinspection SuspiciousNameCombination
		height = measureSize(heightMeasureSpec);
		//取最小值
		width = height = Math.min(width, height);
		radius=width/2;
		// The arc box is the square shrunk by the inset on every side, while the disc uses the
		// full radius.
		arcRect.set(inset, inset, width - inset, height - inset);
		setMeasuredDimension(width, height);
	}

	private int measureSize(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int resultSize = MeasureSpec.getSize(measureSpec);
		// EXACTLY keeps the spec size, AT_MOST caps it at 60 pixels (AT_MOST 200 gives 60, AT_MOST
		// 40 gives 40), and UNSPECIFIED gives 60.
		if (mode != MeasureSpec.EXACTLY) {
			if (mode == MeasureSpec.AT_MOST) {
				resultSize = Math.min(60, resultSize);
			} else {
				resultSize = 60;
			}
		}
		return resultSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw the outer circle
		paint.setColor(context.getResources().getColor(R.color.circleLoadingProgressBarOuterColor));
		canvas.drawCircle(width / 2, height / 2, radius, paint);

		// draw the inner arc
		paint.setColor(context.getResources().getColor(R.color.circleLoadingProgressBarInnerColor));
		// The arc starts at -90 degrees, which is 12 o'clock, and useCenter true closes it to the
		// center so it fills as a pie wedge.
		canvas.drawArc(arcRect, -90, sweepAngle, true, paint);
	}
}
