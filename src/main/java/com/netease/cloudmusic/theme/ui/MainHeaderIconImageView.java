/*
 * Chooses the header icon in refreshIcon, first found: a remote URL loaded through Fresco's
 * setImageURI, else the local drawable, else a pressed/normal StateListDrawable built from the
 * default resource ids. For a remote icon with a pressed URL, touch events swap between the two
 * URLs.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Icon of the recommend page's header. It shows, first found: the icon the server named (the
 * pressed one while touched), a local icon set by code (the sport FM one), or the default pair.
 */
public class MainHeaderIconImageView extends SimpleDraweeView {
    private String iconUrl;
    private String pressedIconUrl;
    private Drawable localIcon;
    private int defaultIcon;
    private int defaultPressedIcon;

    public MainHeaderIconImageView(Context context) {
        super(context);
    }

    public MainHeaderIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultIcon(int normal, int pressed) {
        defaultIcon = normal;
        defaultPressedIcon = pressed;
        refreshIcon();
    }

    public void setLocalIcon(Drawable drawable) {
        localIcon = drawable;
        refreshIcon();
    }

    /**
     * Only stores the URLs; refreshIcon must follow for them to show.
     */
    public void setIconUrls(String url, String pressedUrl) {
        iconUrl = url;
        pressedIconUrl = pressedUrl;
    }

    public boolean hasRemoteIcon() {
        return iconUrl != null && iconUrl.length() > 0;
    }

    /**
     * True exactly when refreshIcon would pick the local icon.
     */
    public boolean isSportFm() {
        return !hasRemoteIcon() && localIcon != null;
    }

    public void refreshIcon() {
        if (hasRemoteIcon()) {
            setImageURI(Uri.parse(iconUrl));
        } else if (localIcon != null) {
            // Fresco sets the drawable with progress 1, fully loaded, and immediately, without a
            // fade.
            getHierarchy().setImage(localIcon, 1f, true);
        } else if (defaultIcon != 0) {
            StateListDrawable states = new StateListDrawable();
            // The pressed entry is added first because StateListDrawable takes the first matching
            // set, and the empty set matches every state.
            states.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(defaultPressedIcon));
            states.addState(new int[0], getResources().getDrawable(defaultIcon));
            getHierarchy().setImage(states, 1f, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (hasRemoteIcon() && pressedIconUrl != null && pressedIconUrl.length() > 0) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                setImageURI(Uri.parse(pressedIconUrl));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Release or cancel both restore the normal URL, so an interrupted press does not
                // leave the pressed icon showing.
                setImageURI(Uri.parse(iconUrl));
            }
        }
        // The event still goes to the superclass, so the URL swap does not consume clicks.
        return super.onTouchEvent(event);
    }
}
