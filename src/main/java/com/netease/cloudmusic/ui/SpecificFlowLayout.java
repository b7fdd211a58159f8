/*
 * Places children in successive lines along one axis, horizontal by default or vertical from the
 * orientation attribute, starting a new line when the next child would reach the available length
 * or its params ask for one. onMeasure does all placement: it measures each visible child,
 * computes its offset and stores it in the child's FlowLayoutParams. onLayout then only copies
 * those stored positions, so it relies on a measure pass over the same children. Spacing comes
 * from the child's params when set and otherwise from the layout's attributes; in horizontal mode
 * an EditText is stretched to fill the rest of its line, and an optional debug mode draws spacing
 * and breaks.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.netease.cloudmusic.coolpad.R;

public class SpecificFlowLayout extends ViewGroup {

    /**
     * Together with checkLayoutParams, these make ViewGroup convert any other params to
     * FlowLayoutParams when a child is added, which lets onMeasure and onLayout cast without
     * checks.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        // Conversion keeps width and height but leaves both spacings unset and newLine false.
        return toLayoutParams(params);
    }

    public SpecificFlowLayout(Context context) {
        super(context);
        parseAttributes(context, null);
    }

    public SpecificFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public SpecificFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    /**
     * Tracks one line at a time in axis-neutral terms: length runs along a line, thickness across
     * lines. Example, horizontal, 300 px available, 10 px horizontal spacing, 100x40 children with
     * 8 px vertical spacing: the first two end at 100 and 210, the third would end at 320 >= 300
     * and wraps, so prevLinePosition becomes 48 and it sits at the left padding, 48 px below the
     * top padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes exclude padding because each stored position adds the padding back.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int sizeDimension = (orientation == LinearLayout.HORIZONTAL ? widthSize : heightSize);
        int modeDimension = (orientation == LinearLayout.HORIZONTAL ? widthMode : heightMode);

        // lineLengthWithSpacing is where the next child would start; lineThicknessWithSpacing is
        // the current line's thickest child plus cross spacing, added to prevLinePosition when the
        // line ends; the controlMax values become the content size.
        int lineThicknessWithSpacing = 0;
        int lineThickness = 0;
        int lineLengthWithSpacing = 0;
        int prevLinePosition = 0;
        int controlMaxLength = 0;
        int controlMaxThickness = 0;

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // An EXACTLY parent is offered as AT_MOST so children wrap their content within the
            // available size; other modes pass through unchanged.
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, (widthMode == MeasureSpec.EXACTLY) ? MeasureSpec.AT_MOST : widthMode);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, (heightMode == MeasureSpec.EXACTLY) ? MeasureSpec.AT_MOST : heightMode);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            FlowLayoutParams layoutParams = (FlowLayoutParams) child.getLayoutParams();
            // getVerticalMargin returns the horizontal spacing and getHorizontalMargin the
            // vertical one, so spacing is horizontal and dimensionSpacing vertical; the branches
            // below map them onto line length and thickness.
            int spacing = getVerticalMargin(layoutParams);
            int dimensionSpacing = getHorizontalMargin(layoutParams);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int childLength;
            int childThickness;
            int spacingLength;
            int spacingThickness;

            if (orientation == LinearLayout.HORIZONTAL) {
                if (child instanceof EditText) {
                    // editTextWidth keeps the first nonzero width an EditText measured to, across
                    // passes, so the EditText counts as at least that wide when deciding wraps
                    // even if it now measures narrower.
                    if (editTextWidth == 0) {
                        editTextWidth = childWidth;
                    }
                    childWidth = Math.max(editTextWidth, childWidth);
                }
                childLength = childWidth;
                childThickness = childHeight;
                spacingLength = spacing;
                spacingThickness = dimensionSpacing;
            } else {
                childLength = childHeight;
                childThickness = childWidth;
                spacingLength = dimensionSpacing;
                spacingThickness = spacing;
            }

            // lineLength is where this child would end on the current line; spacing is added only
            // after a child, so a line's length never includes trailing spacing.
            int lineLength = lineLengthWithSpacing + childLength;
            lineLengthWithSpacing = lineLength + spacingLength;

            // never wrap when the main axis is unspecified
            boolean newLine = layoutParams.newLine || (modeDimension != MeasureSpec.UNSPECIFIED && lineLength >= sizeDimension);
            // A wrap starts the line with this child alone. On the first child
            // lineThicknessWithSpacing is still 0, so a newLine flag or an oversized first child
            // leaves prevLinePosition at 0 rather than an empty line. Because the test is >=, a
            // child ending exactly at the limit also wraps.
            if (newLine) {
                prevLinePosition = prevLinePosition + lineThicknessWithSpacing;
                lineThickness = childThickness;
                lineLength = childLength;
                lineThicknessWithSpacing = childThickness + spacingThickness;
                lineLengthWithSpacing = lineLength + spacingLength;
            }

            // Without a wrap the line grows to its thickest child; after a wrap these just repeat
            // the values set above.
            lineThicknessWithSpacing = Math.max(lineThicknessWithSpacing, childThickness + spacingThickness);
            lineThickness = Math.max(lineThickness, childThickness);

            int posX;
            int posY;

            if (orientation == LinearLayout.HORIZONTAL) {
                // lineLength - childLength is the child's start along the line; positions include
                // padding and are relative to this view.
                posX = getPaddingLeft() + lineLength - childLength;
                posY = getPaddingTop() + prevLinePosition;
            } else {
                posX = getPaddingLeft() + prevLinePosition;
                posY = getPaddingTop() + lineLength - childHeight;
            }

            layoutParams.setPosition(posX, posY);
            // An EditText in horizontal mode is measured again at an exact width equal to what is
            // left of the line, e.g. 90 px when it starts 210 px into a 300 px line; the line
            // lengths above keep its earlier width.
            if (orientation == LinearLayout.HORIZONTAL && child instanceof EditText) {
                int wms = MeasureSpec.makeMeasureSpec(sizeDimension - (posX - getPaddingLeft()), MeasureSpec.EXACTLY);
                int hms = MeasureSpec.makeMeasureSpec(heightSize, (heightMode == MeasureSpec.EXACTLY) ? MeasureSpec.AT_MOST : heightMode);
                child.measure(wms, hms);
            }

            // Content length is the longest line end; content thickness is the last line's offset
            // plus its thickness, without its cross spacing.
            controlMaxLength = Math.max(controlMaxLength, lineLength);
            controlMaxThickness = prevLinePosition + lineThickness;
        }

        // Content size is mapped back to width and height by orientation and reconciled with the
        // parent's specs through resolveSize.
        if (orientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(resolveSize(controlMaxLength, widthMeasureSpec), resolveSize(controlMaxThickness, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(controlMaxThickness, widthMeasureSpec), resolveSize(controlMaxLength, heightMeasureSpec));
        }
    }

    private int getHorizontalMargin(FlowLayoutParams layoutParams) {
        return layoutParams.hasVerticalSpacing() ? layoutParams.verticalSpacing : verticalSpacing;
    }

    private int getVerticalMargin(FlowLayoutParams layoutParams) {
        if (layoutParams.hasHorizontalSpacing()) {
            return layoutParams.horizontalSpacing;
        } else {
            return horizontalSpacing;
        }
    }

    /**
     * Uses the positions onMeasure stored; l, t, r and b aren't needed because those positions are
     * already relative to this view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            FlowLayoutParams layoutParams = (FlowLayoutParams) child.getLayoutParams();
            child.layout(layoutParams.posX, layoutParams.posY,
                    layoutParams.posX + child.getMeasuredWidth(),
                    layoutParams.posY + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The debug overlay is drawn after each child, so it lands on top of it.
        boolean result = super.drawChild(canvas, child, drawingTime);
        drawDebugLines(canvas, child);
        return result;
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof FlowLayoutParams;
    }

    //----------------------------------------------------------------------------------------------
    // Layout Params
    //----------------------------------------------------------------------------------------------

    public static class FlowLayoutParams extends MarginLayoutParams {

        /**
         * -1 marks a spacing as unset, so an explicit -1 px spacing also falls back to the layout
         * default.
         */
        private static int UNSET_SPACING = -1;
        private int horizontalSpacing = UNSET_SPACING;
        private int verticalSpacing = UNSET_SPACING;
        //位置
        private int posX;
        /**
         * Written by onMeasure through setPosition and read by onLayout.
         */
        private int posY;
        /**
         * Forces this child to start a new line even if it would fit.
         */
        public boolean newLine = false;

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            parseAttributes(context, attrs);
        }

        public FlowLayoutParams(LayoutParams source) {
            super(source);
        }

        public boolean hasHorizontalSpacing() {
            return horizontalSpacing != UNSET_SPACING;
        }

        public boolean hasVerticalSpacing() {
            return verticalSpacing != UNSET_SPACING;
        }

        public void setPosition(int posX, int posY) {
            this.posX = posX;
            this.posY = posY;
        }

        /**
         * Reads by index into R.styleable.FlowLayout_LayoutParams, so the indices must follow that
         * array's order; absent spacings default to -1, meaning unset. The TypedArray is recycled
         * even if a read throws.
         */
        private void parseAttributes(Context context, AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try {
                horizontalSpacing = a.getDimensionPixelSize(3, -1);
                verticalSpacing = a.getDimensionPixelSize(4, -1);
                newLine = a.getBoolean(1, false);
            } finally {
                a.recycle();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Helper methods
    //----------------------------------------------------------------------------------------------

    protected FlowLayoutParams createDefaultLayoutParams() {
        return new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT, FlowLayoutParams.WRAP_CONTENT);
    }

    public FlowLayoutParams createLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    protected FlowLayoutParams toLayoutParams(LayoutParams layoutParams) {
        return new FlowLayoutParams(layoutParams);
    }

    /**
     * Layout-wide defaults when attributes are absent: spacing 0, horizontal orientation, debug
     * drawing off. Field initializers below run before the constructor body, so they don't
     * overwrite these values.
     */
    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        try {
            horizontalSpacing = a.getDimensionPixelSize(2, 0);
            verticalSpacing = a.getDimensionPixelSize(3, 0);
            orientation = a.getInteger(4, LinearLayout.HORIZONTAL);

            debugDraw = a.getBoolean(6, false);
        } finally {
            a.recycle();
        }
    }

    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private int orientation = LinearLayout.HORIZONTAL;
    private boolean debugDraw = false;
    /**
     * Set from the first nonzero EditText width, never cleared here, and shared by every EditText
     * child.
     */
    private int editTextWidth = 0;

    //----------------------------------------------------------------------------------------------
    // Debug Draw
    //----------------------------------------------------------------------------------------------

    private void drawDebugLines(Canvas canvas, View child) {
        // Draws a rightward arrow of the horizontal spacing from the child's right edge and a
        // downward arrow of the vertical spacing from its bottom, with one paint when the child
        // sets its own spacing and another for the layout default.
        if (!debugDraw) {
            return;
        }

        Paint horizontalSpacingPaint = createPaint(0xffffff00);
        Paint verticalSpacingPaint = createPaint(0xff00ff00);
        Paint newLinePaint = createPaint(0xffff0000);

        FlowLayoutParams layoutParams = (FlowLayoutParams) child.getLayoutParams();
        if (layoutParams.horizontalSpacing > 0) {

            float x = child.getRight();
            float y = child.getTop() + (child.getHeight() / 2.0f);

            canvas.drawLine(x, y, x + layoutParams.horizontalSpacing, y, horizontalSpacingPaint);
            // The two 4 px diagonal strokes form the arrowhead at the far end.
            canvas.drawLine(x + layoutParams.horizontalSpacing - 4.0f, y - 4.0f,
                    x + layoutParams.horizontalSpacing, y, horizontalSpacingPaint);
            canvas.drawLine(x + layoutParams.horizontalSpacing - 4.0f, y + 4.0f,
                    x + layoutParams.horizontalSpacing, y, horizontalSpacingPaint);
        } else if (horizontalSpacing > 0) {

            float x = child.getRight();
            float y = child.getTop() + (child.getHeight() / 2.0f);

            canvas.drawLine(x, y, x + horizontalSpacing, y, verticalSpacingPaint);
            canvas.drawLine(x + horizontalSpacing - 4.0f, y - 4.0f,
                    x + horizontalSpacing, y, verticalSpacingPaint);
            canvas.drawLine(x + horizontalSpacing - 4.0f, y + 4.0f,
                    x + horizontalSpacing, y, verticalSpacingPaint);
        }

        if (layoutParams.verticalSpacing > 0) {

            float x = child.getLeft() + (child.getWidth() / 2.0f);
            float y = child.getBottom();

            canvas.drawLine(x, y, x, y + layoutParams.verticalSpacing, horizontalSpacingPaint);
            canvas.drawLine(x - 4.0f, y + layoutParams.verticalSpacing - 4.0f,
                    x, y + layoutParams.verticalSpacing, horizontalSpacingPaint);
            canvas.drawLine(x + 4.0f, y + layoutParams.verticalSpacing - 4.0f,
                    x, y + layoutParams.verticalSpacing, horizontalSpacingPaint);
        } else if (verticalSpacing > 0) {

            float x = child.getLeft() + (child.getWidth() / 2.0f);
            float y = child.getBottom();

            canvas.drawLine(x, y, x, y + verticalSpacing, verticalSpacingPaint);
            canvas.drawLine(x - 4.0f, y + verticalSpacing - 4.0f,
                    x, y + verticalSpacing, verticalSpacingPaint);
            canvas.drawLine(x + 4.0f, y + verticalSpacing - 4.0f,
                    x, y + verticalSpacing, verticalSpacingPaint);
        }

        // Marks a forced break with a 12 px bar across the child's leading edge: its left side in
        // horizontal mode, its top otherwise.
        if (layoutParams.newLine) {
            if (orientation == LinearLayout.HORIZONTAL) {

                float x = child.getLeft();
                float y = child.getTop() + (child.getHeight() / 2.0f);

                canvas.drawLine(x, y - 6.0f, x, y + 6.0f, newLinePaint);
            } else {

                float x = child.getLeft() + (child.getWidth() / 2.0f);
                float y = child.getTop();

                canvas.drawLine(x - 6.0f, y, x + 6.0f, y, newLinePaint);
            }
        }
    }

    /**
     * Anti-aliased with a 2 px stroke; callers supply only the color.
     */
    private Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(2.0f);
        return paint;
    }
}
