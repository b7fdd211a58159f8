/*
 * Colors are chosen once in the constructor from the theme, with fixed values in night mode.
 * onDraw needs a camera manager and caches the first non-null framing rectangle. It draws the
 * mask, the hint text and the corner marks, then, unless paused, moves the laser and schedules a
 * redraw of just the frame area. pause and resume switch the animation and request one redraw of
 * that area.
 */
package com.netease.cloudmusic.module.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.barcode.camera.CameraManager;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the laser scanner
 * animation.
 */
public final class ViewfinderView extends View {

    private Paint paint;
    private int maskColor;
    private @ColorInt int frameColor;
    private int gradientStartColor;
    private int laserColor;
    private int textColor;
    /**
     * A position or limit of 0 means not yet placed, and onDraw then sets both 5 px inside the
     * frame's top and bottom.
     */
    private int laserPosition = 0;
    private int laserLimit = 0;
    private boolean laserPaused;
    /**
     * Created on the first laser draw and reused afterward; it runs from the faded color at the
     * left edge to the full color at the center, then mirrors toward the right.
     */
    private LinearGradient laserGradient;


    private static final int cornerThickness = NeteaseMusicUtils.dpToPx(3);
    private static final int cornerLength = NeteaseMusicUtils.dpToPx(20);
    private static final int laserThickness = NeteaseMusicUtils.dpToPx(1);
    private static final int hintOffset = NeteaseMusicUtils.dpToPx(39);


    private CameraManager cameraManager;
    private Rect framingRect;
    private float textSize;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ThemeResourceManager theme = NeteaseMusicApplication.getInstance().getThemeManager();
        boolean isNightMode = theme.isNightMode();
        // Initialize these once for performance rather than calling them every
        // time in onDraw().
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskColor = 0x99000000;
        frameColor = isNightMode ? 0xff902b2b : theme.getThemeColor();
        // Alpha 0x3c of 0xff, about 24 percent opacity, for the start of the laser gradient.
        gradientStartColor = ColorUtils.setAlphaComponent(frameColor, 0x3c);
        laserColor = frameColor;
        textColor = isNightMode ? 0xffadaeb3 : 0x99ffffff;
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, context.getResources().getDisplayMetrics());
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        // Fetched once and kept, so later changes to the camera manager's rectangle are not picked
        // up.
        if (framingRect == null) {
            framingRect = cameraManager.getFramingRect();
        }
        if (framingRect == null) {
            return;
        }

        // For example, a frame from top 200 to bottom 600 gives a laser start of 205 and a limit
        // of 595.
        if (laserPosition == 0 || laserLimit == 0) {
            laserPosition = framingRect.top + 5;
            laserLimit = framingRect.bottom - 5;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        // Four rectangles cover the full width above and below the frame and the two sides between
        // its top and bottom, so the mask never covers the frame.
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, paint);
        canvas.drawRect(framingRect.right, framingRect.top, width, framingRect.bottom, paint);
        canvas.drawRect(0, framingRect.bottom, width, height, paint);

        //draw tip
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getResources().getString(R.string.scanBarcodeHint), framingRect.left + framingRect.width() / 2, framingRect.bottom + hintOffset, paint);

        //draw corners
        paint.setColor(laserColor);
        // Each corner is a vertical and a horizontal bar, cornerLength long and cornerThickness
        // thick, drawn inside the frame edges.
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.left + cornerThickness, framingRect.top + cornerLength, paint);
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.left + cornerLength, framingRect.top + cornerThickness, paint);
        canvas.drawRect(framingRect.right - cornerThickness, framingRect.top, framingRect.right, framingRect.top + cornerLength, paint);
        canvas.drawRect(framingRect.right - cornerLength, framingRect.top, framingRect.right, framingRect.top + cornerThickness, paint);
        canvas.drawRect(framingRect.left, framingRect.bottom - cornerThickness, framingRect.left + cornerLength, framingRect.bottom, paint);
        canvas.drawRect(framingRect.left, framingRect.bottom - cornerLength, framingRect.left + cornerThickness, framingRect.bottom, paint);
        canvas.drawRect(framingRect.right - cornerThickness, framingRect.bottom - cornerLength, framingRect.right, framingRect.bottom, paint);
        canvas.drawRect(framingRect.right - cornerLength, framingRect.bottom - cornerThickness, framingRect.right, framingRect.bottom, paint);

        if (!laserPaused){
            drawLaser(canvas, framingRect);
            // Request another update at the animation interval, but only repaint the laser line,
            // not the entire viewfinder mask.
            int gap = 6;
            // Redraws every 30 ms over the frame plus 6 px on each side. At 5 px per draw, a sweep
            // from 205 to 595 takes 79 draws plus one reset, about 2.4 s before drawing time.
            postInvalidateDelayed(10 * 3, framingRect.left - gap, framingRect.top - gap, framingRect.right + gap, framingRect.bottom + gap);
        }
    }

    /**
     * Zeroing the position and limit makes the next onDraw start the laser at the top again, and
     * this redraw shows the frame without the laser.
     */
    public void pause(){
        laserPaused = true;
        if (framingRect != null){
            laserPosition = 0;
            laserLimit = 0;
            int gap = 6;
            postInvalidate(framingRect.left - gap, framingRect.top - gap, framingRect.right + gap, framingRect.bottom + gap);
        }
    }

    /**
     * The redraw restarts the onDraw loop, which keeps rescheduling itself while not paused.
     */
    public void resume(){
        laserPaused = false;
        if (framingRect != null) {
            int gap = 6;
            postInvalidate(framingRect.left - gap, framingRect.top - gap, framingRect.right + gap, framingRect.bottom + gap);
        }
    }

    private void drawLaser(Canvas canvas, Rect r){
        paint.setColor(frameColor);
        if (laserGradient == null) {
            laserGradient = new LinearGradient(r.left, laserPosition + laserThickness / 2, r.left + r.width() / 2, laserPosition + laserThickness / 2, gradientStartColor, frameColor, Shader.TileMode.MIRROR);
        }
        paint.setShader(laserGradient);
        // Once the laser is past the limit, this draw paints nothing and moves it back to 5 px
        // below the top, so the sweep starts again on the next draw.
        if (laserPosition <= laserLimit)
        {
            canvas.drawRect(r.left, laserPosition, r.right, laserPosition + laserThickness, paint);
            laserPosition += 10 / 2;
        } else {
            laserPosition = r.top + 5;
        }
        // Clearing the shader keeps the gradient off later drawing that uses the same paint.
        paint.setShader(null);
    }
}
