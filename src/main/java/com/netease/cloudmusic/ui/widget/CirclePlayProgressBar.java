/*
 * Draws a stroked arc from the top, clockwise, in proportion to progress over max, on top of
 * whatever the ImageView shows. onSizeChanged fixes the arc box, either inset by half a custom
 * stroke width or placed at fixed fractions of the width. setProgress and resetProgress recompute
 * the sweep through updateSweepAngle and then redraw.
 */
package com.netease.cloudmusic.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.cloudmusic.coolpad.R;

public class CirclePlayProgressBar extends ImageView{

	private RectF arcRect;
	private float sweepAngle;
	private Paint paint;
	private int max;
	private int progress;	
	private boolean customStroke;
	private int strokeWidth;

	public CirclePlayProgressBar(Context context) {
		super(context);
		init(context);
	}
	public CirclePlayProgressBar(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	/**
	 * The arc box is only rebuilt in onSizeChanged, so a call after layout changes the color and
	 * width at once but keeps the old box until the next size change.
	 */
	public void setStroke(int width,int color){
		paint.setColor(color);
		paint.setStrokeWidth(width);
		customStroke=true;
		strokeWidth=width;
		invalidate();
	}
	private void init(Context context) {
		arcRect = new RectF();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.CircleSeekBarWidth));
	}	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(customStroke){
			// A stroke is centered on its path, so insetting by half its width keeps the whole
			// stroke inside the view.
			arcRect.set(strokeWidth/2.0f, strokeWidth/2.0f, w-strokeWidth/2.0f, h-strokeWidth/2.0f);
		}else{
			// offset and diameter of the arc as fixed fractions of the view width
			float CircleProgressBarStrokeWidtha=w * 0.11347517f;
			// Both values use the width only, so the box is square; for w = 141, the offset is 16
			// and the diameter is 109, leaving 16 pixels on each side.
			float CircleProgressBarCircleWidtha=w * 0.77304965f;
			arcRect.set(CircleProgressBarStrokeWidtha, CircleProgressBarStrokeWidtha, CircleProgressBarStrokeWidtha + CircleProgressBarCircleWidtha, CircleProgressBarStrokeWidtha + CircleProgressBarCircleWidtha);
		}
	}
	public void setMax(int max) {
		this.max = max;
	}
	public int getMax() {
		return max;
	}
	public void setProgress(int progress) {
		if (progress != this.progress) {
			this.progress = progress;
			//set sweepAngle
			updateSweepAngle();
			invalidate();
		}
	}
	/**
	 * Unlike setProgress, this always recomputes and redraws, even when progress is already 0.
	 */
	public void resetProgress(){
		progress = 0;			
		updateSweepAngle();
		invalidate();
	}
	public int getProgress() {
		return progress;
	}
	/**
	 * setMax does not call this, so call it after changing max to refresh the sweep for the
	 * current progress.
	 */
	public void updateSweepAngle(){
		if (max == 0) {
			sweepAngle = 0;
		} else {
			sweepAngle = 1.0f * this.progress / max *360;				
		}
	}
	/**
	 * useCenter false leaves an open ring segment drawn with the stroke paint.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
		//draw the arc
		canvas.drawArc(arcRect, -90, sweepAngle, false, paint);
	}
}
