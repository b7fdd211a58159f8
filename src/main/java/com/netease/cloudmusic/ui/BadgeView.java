package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * TextView badge. Given a target, it replaces the target in its parent with a new FrameLayout
 * holding both the target and the badge. Without a target it is shown at once and positioned only
 * by its own layout params.
 */
public class BadgeView extends TextView{

    // positioning anchors
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM_LEFT = 3;
    private static final int BOTTOM_RIGHT = 4;
    private static final int CENTER_VERTICAL = 5;
    private static final int CENTER_VERTICAL_RIGHT = 6;
    private static final int CENTER_HORIZONTAL = 7;
    private static final int CENTER_NONE_OF = 8;

    private static final int DEFAULT_MARGIN_DIP = 5;
    private static final int DEFAULT_LR_PADDING_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    private static final int DEFAULT_POSITION = CENTER_VERTICAL_RIGHT;
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#ffc62f2f");
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#ffffffff");
    private Context context;

    private Animation showAnimation;
    private Animation hideAnimation;
    private View target;
    private ShapeDrawable defaultBackground;
    private int targetIndex = 0;
    private boolean visible = false;

    // positioning and margin attributes
    private int badgeMarginH;
    private int badgeMarginV;
    private int badgeWidth;
    public void setBadgeHeight(int badgeHeight) {
        this.badgeHeight = badgeHeight;
    }

    public void setBadgeWidth(int badgeWidth) {
        this.badgeWidth = badgeWidth;
    }

    private int badgeHeight;
    private int position;

    private int badgeBackgroundColor;

    public BadgeView(Context context) {
        this(context, (AttributeSet) null, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, View target) {
        this(context, null, android.R.attr.textViewStyle, target, 0);
    }

    /**
     * These run after init, so they replace its defaults: the third argument becomes the position
     * and the fourth the horizontal margin. Both take effect at the next show, where the layout
     * params are built.
     */
    public BadgeView(Context context, View target, int sLR_MARGIN_DIP, int sTB_MARGIN_DIP) {
        this(context, null, android.R.attr.textViewStyle, target, 0);
        this.position = sLR_MARGIN_DIP;
        this.badgeMarginH = sTB_MARGIN_DIP;
    }

    public BadgeView(Context context, TabWidget target, int index) {
        this(context, null, android.R.attr.textViewStyle, target, index);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, null, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle, View target, int tabIndex) {
        super(context, attrs, defStyle);
        init(context, target, tabIndex);
    }

    /**
     * Initialize the badge with the given context, target and index
     */
    private void init(Context context, View target, int index) {

        // targetIndex must be stored before attachToTarget, which reads it for a TabWidget target.
        this.context = context;
        this.target = target;
        this.targetIndex = index;

        // apply defaults
        position = DEFAULT_POSITION;
        // Pixel value from 5dp, e.g. 10px at density 2.0. The vertical margin starts equal to the
        // horizontal one.
        badgeMarginH = this.dpToPx(DEFAULT_MARGIN_DIP);
        badgeMarginV = badgeMarginH;
        badgeBackgroundColor = DEFAULT_BADGE_COLOR;

        setTypeface(null, Typeface.NORMAL);
        final int paddingPixels = this.dpToPx(DEFAULT_LR_PADDING_DIP);
        setPadding(paddingPixels, 0, paddingPixels, 0);
        setTextColor(DEFAULT_TEXT_COLOR);
        this.setTextSize(11);
        setGravity(Gravity.CENTER);

        // set up animations
        showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setInterpolator(new DecelerateInterpolator());
        showAnimation.setDuration(200);
        hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setInterpolator(new AccelerateInterpolator());
        hideAnimation.setDuration(200);

        // set initial state
        visible = false;
        // With a target the badge starts GONE inside the container until show is called. Without
        // one, show runs now and sets background, layout params and visibility.
        if (this.target != null) {
            this.attachToTarget(this.target);
        } else {
            this.show();
        }

    }

    /**
     * Attach the badge to the given target view
     */
    private void attachToTarget(View target) {
        // Read before the target is detached, so the container takes over the target's exact
        // params.
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        ViewParent root = target.getParent();

        FrameLayout container = new FrameLayout(context);
        // For a TabWidget the container is added inside the chosen tab child rather than replacing
        // it, and that child becomes the target.
        if (target instanceof TabWidget) {
            // set target to the relevant tab child container
            target = ((TabWidget) target).getChildTabViewAt(targetIndex);
            this.target = target;

            ((ViewGroup) target).addView(container,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            this.setVisibility(View.GONE);
            container.addView(this);

        } else {
            // TODO verify that parent is indeed a ViewGroup
            // TODO what if root is null?
            ViewGroup group = (ViewGroup) root;
            // The index is read before removal so the container lands in the target's old slot.
            int index = group.indexOfChild(target);
            group.removeView(target);
            group.addView(container, index, lp);
            container.addView(target);

            this.setVisibility(View.GONE);
            container.addView(this);

            group.invalidate();
        }
    }

    /**
     * Make the badge visible in the UI
     */
    public void show() {
        show(false, null);
    }

    /**
     * Make the badge visible in the UI
     *
     * @param animate flag to apply the default fade-in animation
     */
    public void showBadge(boolean animate) {
        show(animate, this.showAnimation);
    }

    /**
     * Make the badge non-visible in the UI
     */
    public void hide() {
        hide(false, null);
    }

    /** showBadge under the name the friends page calls. */
    public void show(boolean animate) {
        showBadge(animate);
    }

    /** hideBadge under the name the friends page calls. */
    public void hide(boolean animate) {
        hideBadge(animate);
    }

    /**
     * Make the badge non-visible in the UI
     *
     * @param animate flag to apply the default fade-out animation
     */
    public void hideBadge(boolean animate) {
        hide(animate, this.hideAnimation);
    }

    /**
     * Make the badge visible in the UI
     * @param animate flag to apply any animations
     * @param anim animation to apply if animate == true
     */
    private void show(boolean animate, Animation anim) {
        // The default shape is used only when no background was set, so a background set earlier
        // is kept. The shape is built once and reused.
        if (getBackground() == null) {
            if (defaultBackground == null) {
                defaultBackground = getDefaultBackground();
            }
            setBackgroundDrawable(defaultBackground);
        }
        // Layout params are rebuilt on every show, so position, margin and size changes apply from
        // the next show.
        applyLayoutParams();

        if (animate) {
            this.startAnimation(anim);
        }
        this.setVisibility(View.VISIBLE);
        visible = true;
    }

    /**
     * Make the badge non-visible in the UI
     * @param animate flag to apply any animations
     * @param anim animation to apply if animate == true
     */
    private void hide(boolean animate, Animation anim) {
        this.setVisibility(View.GONE);
        if (animate) {
            this.startAnimation(anim);
        }
        // This flag is what isShown checks in addition to the view's own state.
        visible = false;
    }

    public void setNum(int num){
        // Values above 9 show "9+". Zero and negatives are shown as they are, e.g. -1 shows "-1".
        if (num <= 9){
            this.setText(String.valueOf(num));
        } else {
            this.setText("9+");
        }
    }

    /**
     * Returns a default badge background shape
     */
    private ShapeDrawable getDefaultBackground() {
        int r = dpToPx(DEFAULT_CORNER_RADIUS_DIP);
        // Eight radii, an x/y pair for each corner, all the same for evenly rounded corners.
        float[] outerR = new float[] { r, r, r, r, r, r, r, r };

        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(badgeBackgroundColor);

        return drawable;
    }

    /**
     * Apply the stored LayoutParams to the view
     */
    private void applyLayoutParams(){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Any value outside 1–8 leaves gravity unset, so FrameLayout puts the badge at its default
        // top-left with no margins.
        switch (position) {
            case LEFT:
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.setMargins(badgeMarginH, badgeMarginV, 0, 0);
                break;
            case RIGHT:
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                lp.setMargins(0, badgeMarginV, badgeMarginH, 0);
                break;
            case BOTTOM_LEFT:
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                lp.setMargins(badgeMarginH, 0, 0, badgeMarginV);
                break;
            case BOTTOM_RIGHT:
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                lp.setMargins(0, 0, badgeMarginH, badgeMarginV);
                break;
            case CENTER_VERTICAL:
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                lp.setMargins(0, 0, 0, 0);
                break;
            case CENTER_VERTICAL_RIGHT:
                // The default position sets no margins, so the stored margins have no effect here.
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case CENTER_HORIZONTAL:
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                lp.setMargins(badgeMarginH, 0, 0, 0);
                break;
            case CENTER_NONE_OF:
                lp.gravity = Gravity.CENTER_VERTICAL;
                lp.setMargins(badgeMarginH, 0, 0, 0);
                break;
            default:
                break;
        }

        // Zero means not set and keeps WRAP_CONTENT. Any other value, including negative layout
        // constants, replaces it.
        if(badgeWidth != 0){
            lp.width = badgeWidth;
        }
        if(badgeHeight != 0){
            lp.height = badgeHeight;
        }
        this.setLayoutParams(lp);
    }

    /**
     * Returns the target view that this badge has been attached to
     */
    public View getTarget() {
        return this.target;
    }

    /**
     * True only if the view is shown and show was the last call, not hide.
     */
    @Override
    public boolean isShown() {
        return super.isShown() && visible;
    }

    /**
     * Returns the positioning anchor
     */
    public int getBadgePosition() {
        return position;
    }

    /**
     * Sets the positioning anchor
     *
     * @param layoutPosition the positioning anchor, from 1 to 8
     */
    public void setBadgePosition(int layoutPosition) {
        this.position = layoutPosition;
    }

    /**
     * Get the badge horizontal margin
     */
    public int getHorizontalBadgeMargin() {
        return badgeMarginH;
    }

    /**
     * Get the badge vertical margin
     */
    public int getVerticalBadgeMargin() {
        return badgeMarginV;
    }

    /**
     * Sets the given value to either the vertical and horizontal margin (in pixels)
     *
     * @param offset the margin offset size in pixels to be applied on all sides
     */
    public void setBadgeMargin(int offset) {
        this.badgeMarginH = offset;
        this.badgeMarginV = offset;
    }

    /**
     * Sets the badge horizontal and vertical margin offsets (in pixels)
     *
     * @param sLR_MARGIN_DIP the horizontal margin
     * @param sTB_MARGIN_DIP the vertical margin
     */
    public void setBadgeMargins(int sLR_MARGIN_DIP, int sTB_MARGIN_DIP) {
        this.badgeMarginH = sLR_MARGIN_DIP;
        this.badgeMarginV = sTB_MARGIN_DIP;
    }

    public int getBadgeBackgroundColor() {
        return badgeBackgroundColor;
    }

    /**
     * The new shape is applied by show only while the view has no background. One already set
     * keeps its old color.
     */
    public void setBadgeBackgroundColor(int badgeBackgroundColor) {
        this.badgeBackgroundColor = badgeBackgroundColor;
        this.defaultBackground = getDefaultBackground();
    }

    /**
     * Padding and centering are set again after the resource is applied, so the badge keeps its
     * 5dp side padding.
     */
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // set defaults
        final int paddingPixels = this.dpToPx(DEFAULT_LR_PADDING_DIP);
        setPadding(paddingPixels, 0, paddingPixels, 0);
        setGravity(Gravity.CENTER);
    }
    private int dpToPx(int dp) {
        // The cast truncates, e.g. 5dp at density 1.5 is 7.5, giving 7px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
