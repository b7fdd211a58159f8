/*
 * Builds GradientDrawable shapes in code: a circle, a stroked fill, a rounded rectangle, and an
 * oval that draws a short text at its center. Each call returns a new drawable. The text oval
 * takes its text size from the app's display metrics and its text color from the theme's night
 * mode at the moment it is created.
 */
package com.netease.cloudmusic.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;

public class DrawableUtils {

	/**
	 * No shape is set, so the drawable keeps GradientDrawable's default rectangle shape. It also
	 * has no bounds until the caller sets them.
	 */
	public static GradientDrawable createStrokedCircle(int strokeWidth,
			int strokeColor, int solidColor) {
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke(strokeWidth, strokeColor);
		gd.setColor(solidColor);
		return gd;
	}
	
	public static GradientDrawable createCircle(int solidColor, int radius) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(solidColor);
		// Bounds span the full diameter, so it can be drawn without a View sizing it; e.g. radius
		// 12 gives a 24x24 oval.
		gd.setBounds(0, 0, radius * 2, radius * 2);
		return gd;
	}
	
	public static GradientDrawable createRoundRect(int solidColor, int cornerRadius) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadius(cornerRadius);
		gd.setColor(solidColor);
		return gd;
	}
	
	public static GradientDrawable createTextCircle(int solidColor, int radius, final String text) {
		int defaultTextColor = 0xFFF2F4F5;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 10sp is converted to pixels with the app's display metrics, so the text scales with
		// screen density and font scale.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics());
		paint.setTextSize(textSize);
		ThemeResourceManager rm = ThemeResourceManager.getInstance();
		if (rm.isNightMode()) {
			rm.getNightColor(defaultTextColor);
		}
		int y = (ThemeResourceManager.getInstance().isNightMode()) ? 0xFF111214 : defaultTextColor; 
		paint.setColor(y);
		paint.setTextAlign(Paint.Align.CENTER);
		
		GradientDrawable gd = new GradientDrawable() {
			private int centerX;
			private int centerY;
			
			@Override
			protected void onBoundsChange(Rect bounds) {
				super.onBoundsChange(bounds);
				centerX = (bounds.left + bounds.right) / 2;
				// drawText places the baseline at centerY, so the baseline is pushed below the
				// middle by 0.4 of the text size to center the glyphs; e.g. bounds 0..40 and
				// textSize 30 give (40 + 0 + 30 - 6) / 2 = 32.
				centerY = (int) ((bounds.bottom + bounds.top + textSize - (textSize / 5))/ 2);
			}
			
	        @Override
		    public void draw(Canvas canvas) {
	        	super.draw(canvas);
	            canvas.drawText(text, centerX, centerY, paint);
	    	}
		};
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(solidColor);
		gd.setBounds(0, 0, radius, radius);
		return gd;
	}
	

	/** SelectorDrawables.createSelector under the name the login page calls. */
	public static StateListDrawable getStateListDrawable(int pressed, int selected, int focused, int normal) {
		return SelectorDrawables.createSelector(pressed, selected, focused, normal);
	}
}
