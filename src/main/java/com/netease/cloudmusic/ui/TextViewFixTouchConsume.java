/*
 * A themed text view whose clickable user and track spans react to touches without swallowing taps
 * on plain text. The shared SpanTouchMovement maps each touch to a text offset, highlights the
 * span under a press, fires that span's click on release and sets the view's consumed flag. The
 * view's onTouchEvent resets that flag before delegating and then returns it, so only touches that
 * hit a span are reported as handled. Both span types keep a pressed flag, which their draw-state
 * callback turns into a background color.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;

public class TextViewFixTouchConsume extends CustomThemeTextView {

    /**
     * SpanTouchMovement writes this during super.onTouchEvent, and it is true only when the touch
     * landed on a clickable span.
     */
    boolean consumed = false;

    public TextViewFixTouchConsume(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is reset first so that a value left over from an earlier event never leaks into
        // this one; the result of super is ignored.
        consumed = false;
        super.onTouchEvent(event);
        return consumed;
    }

    public static class SpanTouchMovement extends LinkMovementMethod {
        static SpanTouchMovement instance;

        /**
         * The instance is created lazily and shared by every caller of getInstance.
         */
        public static SpanTouchMovement getInstance() {
            if (instance == null)
                instance = new SpanTouchMovement();
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            boolean ret = false;
            int action = event.getAction();
            // Every action other than down clears the pressed state of all link spans in the text,
            // except move, which keeps the highlight while the finger drags. The view is redrawn
            // whenever the text has any clickable span.
            if (action != MotionEvent.ACTION_DOWN) {
                ClickableSpan[] spans = buffer.getSpans(0, widget.getText().length(), ClickableSpan.class);
                for (ClickableSpan span : spans) {
                    if (span instanceof ProfileLinkSpan) {
                        ProfileLinkSpan profileLinkSpan = (ProfileLinkSpan) span;
                        if (action != MotionEvent.ACTION_MOVE) {
                            profileLinkSpan.setPressed(false);
                        }
                    } else if (span instanceof TrackLinkSpan) {
                        TrackLinkSpan trackLinkSpan = (TrackLinkSpan) span;
                        if (action != MotionEvent.ACTION_MOVE) {
                            trackLinkSpan.setPressed(false);
                        }
                    }
                    ret = true;
                }
                if (ret) {
                    widget.invalidate();
                }
                // The clearing pass never decides the return value.
                ret = false;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // These steps convert view coordinates to layout coordinates: drop the padding,
                // add the scroll offset, then find the line and the character offset under the
                // finger.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] spans = buffer.getSpans(off, off,
                        ClickableSpan.class);
                // Only the first span found at that offset is used: up clicks it, and down marks
                // it pressed and redraws.
                if (spans.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        spans[0].onClick(widget);
                    }
                    else if (action == MotionEvent.ACTION_DOWN) {
                        if (spans[0] instanceof ProfileLinkSpan) {
                            ProfileLinkSpan profileLinkSpan = (ProfileLinkSpan) spans[0];
                            profileLinkSpan.setPressed(true);
                            widget.invalidate();
                        } else if (spans[0] instanceof TrackLinkSpan) {
                            TrackLinkSpan trackLinkSpan = (TrackLinkSpan) spans[0];
                            trackLinkSpan.setPressed(true);
                            widget.invalidate();
                        }
                    }
                    // This tells the hosting view to report the touch as consumed.
                    if (widget instanceof TextViewFixTouchConsume) {
                        ((TextViewFixTouchConsume)widget).consumed = true;
                    }
                    ret = true;
                } else {
                    // Touches that miss every span still get scroll handling, but the method
                    // returns false so the parent can take them.
                    android.text.method.Touch.onTouchEvent(widget, buffer,
                            event);
                }

            } else {
                // Move, cancel and other actions get plain scroll handling and return its result.
                return android.text.method.Touch.onTouchEvent(widget, buffer, event);
            }

            return ret;
        }

    }

    public static class TrackLinkSpan extends ClickableSpan {
        private String url;

        public String getUrl() {
            return url;
        }

        private OnClickListener clickListener;

        public TrackLinkSpan(String url) {
            this.url = url;
        }

        public TrackLinkSpan(String url, OnClickListener onClickListener) {
            this.url = url;
            this.clickListener = onClickListener;
        }

        private boolean pressed = false;

        public void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        /**
         * The optional listener runs first, then the track screen opens for the url.
         */
        @Override
        public void onClick(View widget) {
            if (clickListener != null) {
                clickListener.onClick(widget);
            }
            ActivityTrackActivity.startByKeyDefault(widget.getContext(), url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Links draw with no underline and a fixed color. The pressed flag set by
            // SpanTouchMovement adds a theme background, and a bgColor of 0 leaves the background
            // transparent.
            ds.setUnderlineText(false);
            ds.setColor(NeteaseMusicApplication.getInstance().getResources()
                    .getColor(R.color.normalC9));
            if (pressed) {
                ds.bgColor = NeteaseMusicApplication.getInstance().getThemeManager()
                        .getColorByRes(R.color.theme_color_c8_ccc);
            } else {
                ds.bgColor = 0;
            }
        }
    }

    public static class ProfileLinkSpan extends ClickableSpan {
        private String userId;

        public ProfileLinkSpan() {
        }

        public ProfileLinkSpan(String userId) {
            this.userId = userId;
        }

        private boolean pressed = false;

        public void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        @Override
        public void onClick(View widget) {
            // userId is null when the no-argument constructor was used.
            ProfileActivity.startWithNickname(widget.getContext(), userId);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(NeteaseMusicApplication.getInstance().getResources()
                    .getColor(R.color.normalC9));
            if (pressed) {
                ds.bgColor = NeteaseMusicApplication.getInstance().getThemeManager()
                        .getColorByRes(R.color.theme_color_c8_ccc);
            } else {
                ds.bgColor = 0;
            }
        }
    }

}
