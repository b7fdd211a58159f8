/*
 * Shows either a loading state or an empty-content message inside a flipper inflated from a
 * layout, and hides itself completely otherwise. The constructor inflates the layout, takes the
 * flipper as the first child and finds the empty text, then calls hide(), so the view starts gone
 * until showLoading() or showEmptyContent() runs. Both of those go through showChild, which flips
 * to child 0 for loading or child 1 for the empty text. It then restores the stored vertical
 * padding, minimum height and background that hide() cleared.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class EmptyToastView extends LinearLayout {

    private NeteaseMusicViewFlipper viewFlipper;
    private TextView textView;
    private int paddingTop;
    private int paddingBottom;
    private boolean transparentBackground;


    public EmptyToastView(Context context) {
        this(context, R.string.noResult);
    }

    public EmptyToastView(Context context, int textId) {
        this(context, null);
        setText(textId);
    }

    public EmptyToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stored top and bottom padding are applied only by showChild or by setMargins while
        // visible. setVerticalPadding changes them without touching the current padding.
        paddingTop = NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.emptyToastPadding);
        paddingBottom = NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.emptyToastPadding);
        transparentBackground = true;
        setGravity(Gravity.CENTER);
        // Inflating with this as root attaches the layout's views directly to this LinearLayout,
        // so child 0 is the flipper.
        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.empty_content_toast, this);
        viewFlipper = (NeteaseMusicViewFlipper) container.getChildAt(0);
        textView = (TextView) findViewById(R.id.emptyText);
        setFocusable(true);
        setOrientation(LinearLayout.VERTICAL);
        hide();
    }

    public void setVerticalPadding(int top, int bottom) {
        paddingTop = top;
        paddingBottom = bottom;
    }

    /**
     * Colours both the loading label inside the flipper and the empty text, so the two states
     * match.
     */
    public void setTextColor(int color) {
        ((TextView) viewFlipper.findViewById(R.id.loading_view_text)).setTextColor(color);
        textView.setTextColor(color);
    }

    public void setTextColor(ColorStateList color) {
        ((TextView) viewFlipper.findViewById(R.id.loading_view_text)).setTextColor(color);
        textView.setTextColor(color);
    }

    public void setEmptyClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    /**
     * Retry and empty clicks share one listener on the whole view. It fires only while the view is
     * clickable, which showLoading turns off and showEmptyContent turns back on.
     */
    public void setRetryClickListener(OnClickListener listener) {
        setEmptyClickListener(listener);
    }

    /** The empty text without its picture above. */
    public void hideIcon() {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /** The padding above and below the content, applied at once if the toast shows. */
    public void setMargins(int top, int bottom) {
        setVerticalPadding(top, bottom);
        // While hidden the values are only stored, and showChild applies them on the next show.
        if (getVisibility() == View.VISIBLE) {
            setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
        }
    }

    /** The look of a list's empty toast: grey text on a transparent background. */
    public void setupDefaultStyle() {
        enableTransparentBackground();
        setTextColor(0xFF999999);
    }

    public void show() {
        showEmptyContent();
    }

    /**
     * showEmptyContent sets clickable back to true, so this must be called after it for taps to
     * stay ignored.
     */
    public void disableClick() {
        setClickable(false);
    }

    public void setText(int res) {
        setText(getResources().getString(res));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setText(Spannable text) {
        textView.setText(text);
    }

    public void setDrawable(int drawableId) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
    }

    public void showLoading() {
        setClickable(false);
        showChild(0);
    }

    public void showEmptyContent() {
        setClickable(true);
        showChild(1);
    }

    public void enableTransparentBackground() {
        transparentBackground = true;
    }

    public void showClickableEmpty() {
        showEmptyContent();
    }

    private void showChild(int index) {
        viewFlipper.setDisplayedChild(index);
        try {
            // Any IndexOutOfBoundsException raised while changing visibility is printed and not
            // rethrown, so the height, background and padding below are still applied.
            setVisibility(View.VISIBLE);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // The shown toast is at least 30 dp tall, even if its content is smaller.
        setMinimumHeight(NeteaseMusicUtils.dpToPx(30.0F));
        if (transparentBackground) setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        else setBackgroundResource(R.drawable.list_bg);
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), paddingBottom);
    }


    public void hide() {
        setVisibility(View.GONE);
        setMinimumHeight(0);
        setBackgroundDrawable(null);
        // A -2000 px top padding replaces the stored one while hidden, and the bottom padding is
        // kept as it is. showChild puts paddingTop and paddingBottom back.
        setPadding(getPaddingLeft(), -2000, getPaddingRight(), getPaddingBottom());
    }

    public NeteaseMusicViewFlipper getViewFlipper(){
        return viewFlipper;
    }
    public TextView getTextView(){
        return textView;
    }
}
