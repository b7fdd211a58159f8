/*
 * Shows text cut to a set number of lines, with an icon that expands it to full height or
 * collapses it again through a height animation. setText and appendText mark the view for
 * re-measure. The next onMeasure lays the text out at full length, records its height, clamps it
 * back when collapsed, shows the icon only if there are more lines than the limit, and records the
 * collapsed height. onClick flips the state and animates between those heights, and touches to
 * children are intercepted while the animation runs. The layout must supply a TextView with id
 * expandable_text and an ImageView with id expand_collapse, found after inflation.
 */
package com.netease.cloudmusic.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.resources.ExpandableTextViewStyleable;
import com.netease.cloudmusic.utils.LogWriter;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = ExpandableTextView.class.getSimpleName();

    public interface OnExpandStateChangeListener {
        /**
         * Called when the expand/collapse animation has been finished
         *
         * @param textView   - TextView being expanded/collapsed
         * @param isExpanded - true if the TextView has been expanded
         */
        public void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    protected TextView textView;
    protected ImageView expandCollapseView;

    /**
     * Optional per-position record of the toggle state; written under position on each click when
     * the array is present.
     */
    private SparseBooleanArray expandStates;
    private OnExpandStateChangeListener expandStateListener;
    private Drawable expandIcon, collapseIcon;
    private int position;
    // expanded is true while the text is shown collapsed
    private boolean expanded = true, needsMeasure;
    // expandedHeight holds the measured height of the collapsed view
    private int animDuration, maxCollapsedLines, expandedHeight, fullTextHeight, textBottomOffset;
    private float textAlpha;

    private boolean isAnimating;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);

    }

    @Override
    public void setOrientation(int orientation) {
        if (orientation == LinearLayout.HORIZONTAL) {
            // Only horizontal is rejected; initAttributes itself calls this with VERTICAL.
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    @Override
    public void onClick(View view) {
        // A hidden icon means the text fits within maxCollapsedLines, so clicks on the text do
        // nothing.
        if (expandCollapseView.getVisibility() != View.VISIBLE) {
            return;
        }

        expanded = !expanded;
        expandCollapseView.setImageDrawable(expanded ? expandIcon : collapseIcon);
        if (expandStates != null) {
            expandStates.put(position, expanded);
        }

        isAnimating = true;

        Animation expandAnimation;
        if (expanded) {
            // Collapsing goes back to the height recorded by the last measure in the collapsed
            // state.
            expandAnimation = new ExpandAnimation(this, getHeight(), expandedHeight);
        } else {
            LogWriter.logEvent("k117");
            // Expanding adds the hidden part of the text to the current height: a 200px view
            // holding a 160px text view, with 400px of full text, grows to 200 + 400 - 160 =
            // 440px.
            expandAnimation = new ExpandAnimation(this, getHeight(), getHeight() + fullTextHeight - textView.getHeight());
        }

        expandAnimation.setFillAfter(true);
        expandAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        setViewAlpha(textView, textAlpha);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        clearAnimation();
                        isAnimating = false;
                        if (expandStateListener != null) {
                            // The listener gets the new display state: true when the text is now
                            // shown in full.
                            expandStateListener.onExpandStateChanged(textView, !expanded);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

        clearAnimation();
        startAnimation(expandAnimation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isAnimating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text has not changed since the last measure; measure normally.
        if (!needsMeasure || getVisibility() == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        needsMeasure = false;
        expandCollapseView.setVisibility(View.GONE);
        // Lines are unlimited before the first pass so that getLineCount reflects the whole text.
        textView.setMaxLines(Integer.MAX_VALUE);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (textView.getLineCount() <= maxCollapsedLines) {
            // Text that fits leaves the icon GONE and keeps the unlimited height from the first
            // pass.
            return;
        }

        fullTextHeight = getTextHeight(textView);

        if (expanded) {
            textView.setMaxLines(maxCollapsedLines);
        }
        expandCollapseView.setVisibility(View.VISIBLE);

        // Re-measure with new setup
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (expanded) {
            // Posted because the final heights are known only after layout; the gap under the text
            // is kept so that ExpandAnimation can turn a view height into a text max height.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textBottomOffset = getHeight() - textView.getHeight();
                }
            });
            expandedHeight = getMeasuredHeight();
        }
    }

    public void setOnExpandStateChangeListener(@Nullable OnExpandStateChangeListener listener) {
        expandStateListener = listener;
    }

    public void setText(@Nullable CharSequence text) {
        needsMeasure = true;
        textView.setText(text);
        // Empty or null text hides the whole view; it starts GONE from initAttributes until
        // non-empty text arrives.
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Nullable
    public CharSequence getText() {
        return textView == null ? "" : textView.getText();
    }

    private void initAttributes(AttributeSet attrs) {
        // Styleable indices: 0 is max collapsed lines (default 8), 1 is animation duration in ms
        // (default 300), 2 and 3 are the expand and collapse icons, and 4 is the starting text
        // alpha during animation (default 1).
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ExpandableTextViewStyleable.ExpandableTextView);
        maxCollapsedLines = typedArray.getInt(0, 8);
        animDuration = typedArray.getInt(1, 300);
        textAlpha = typedArray.getFloat(4, 1f);
        expandIcon = typedArray.getDrawable(2);
        collapseIcon = typedArray.getDrawable(3);

        if (expandIcon == null) {
            expandIcon = getIconDrawable(getContext(), R.drawable.radio_detail_icn_open);
        }
        if (collapseIcon == null) {
            collapseIcon = getIconDrawable(getContext(), R.drawable.radio_detail_icn_fold);
        }

        typedArray.recycle();

        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    private void initViews() {
        textView = (TextView) findViewById(R.id.expandable_text);
        textView.setOnClickListener(this);
        expandCollapseView = (ImageView) findViewById(R.id.expand_collapse);
        expandCollapseView.setImageDrawable(expanded ? expandIcon : collapseIcon);
        expandCollapseView.setOnClickListener(this);
    }

    private static boolean supportsAlpha() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setViewAlpha(View v, float alpha) {
        if (supportsAlpha()) {
            v.setAlpha(alpha);
        } else {
            // Before Honeycomb there is no View.setAlpha, so a zero-length AlphaAnimation that
            // fills after holds the alpha instead.
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            // make it instant
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            v.startAnimation(alphaAnimation);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getIconDrawable(@NonNull Context context, @DrawableRes int id) {
        Resources resources = context.getResources();
        // On Lollipop and later the drawable is resolved against the context's theme.
        return !isLollipopOrLater() ? resources.getDrawable(id) : resources.getDrawable(id, context.getTheme());
    }

    private static int getTextHeight(@NonNull TextView textView) {
        // The top of the line just past the last one equals the total height of all lines, and the
        // compound paddings are added on top. This needs the text view's layout, so it may run
        // only after a measure.
        return textView.getLayout().getLineTop(textView.getLineCount()) + (textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom());
    }

    class ExpandAnimation extends Animation {
        private final View targetView;
        private final int startHeight;
        private final int endHeight;

        public ExpandAnimation(View targetView, int startHeight, int endHeight) {
            this.targetView = targetView;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            setDuration(animDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Interpolates the height linearly: from 200 to 440 at time 0.5 gives 320, and the
            // text then gets max height 320 minus textBottomOffset.
            int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
            textView.setMaxHeight(newHeight - textBottomOffset);
            // When the starting alpha is below 1, it fades up to fully opaque over the animation.
            if (Float.compare(textAlpha, 1f) != 0) {
                setViewAlpha(textView, textAlpha + ((1f - textAlpha) * interpolatedTime));
            }
            // Sets the layout height each frame and asks for layout, which is why willChangeBounds
            // returns true.
            targetView.getLayoutParams().height = newHeight;
            targetView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Takes effect only at the next measure that follows a text change, since it does not set
     * needsMeasure itself.
     */
    public void setmMaxCollapsedLines(int maxCollapsedLines) {
        this.maxCollapsedLines = maxCollapsedLines;
    }

    public void clearText() {
        if (textView != null) {
            // Leaves visibility and the measured heights unchanged, unlike setText.
            textView.setText(null);
        }
    }

    public void appendText(CharSequence text) {
        needsMeasure = true;
        if (textView == null) {
            // Looks up the child views when appending before inflation has finished. Visibility is
            // left unchanged, so a view still GONE from initAttributes stays hidden and is not
            // re-measured.
            initViews();
        }
        textView.append(text);

    }
}
