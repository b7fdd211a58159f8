/*
 * Fresco image view for an event's picture, loaded from a URL string.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A picture of an event; a GIF plays as soon as it is loaded.
 */
public class GIFImage extends SimpleDraweeView {

    public GIFImage(Context context) {
        super(context);
    }

    public GIFImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(String url, boolean isGif) {
        // Passing the old controller lets Fresco reuse it rather than build a fresh one; a null
        // URL gives a null Uri, and animation autoplays only when isGif is true.
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(url == null ? null : Uri.parse(url))
                .setAutoPlayAnimations(isGif)
                .setOldController(getController())
                .build());
    }
}
