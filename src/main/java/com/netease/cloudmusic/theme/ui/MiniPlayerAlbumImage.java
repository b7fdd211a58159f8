package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * The mini player's round cover. A cover already on disk (its key is the file path) is shown
 * before the network one.
 */
public class MiniPlayerAlbumImage extends SimpleDraweeView {
    /** Draws an image only where the disc under it is, for round covers. */
    public static final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    public static final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private String currentUri;

    public MiniPlayerAlbumImage(Context context) {
        super(context);
        getHierarchy().setRoundingParams(RoundingParams.asCircle());
    }

    public MiniPlayerAlbumImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHierarchy().setRoundingParams(RoundingParams.asCircle());
    }

    public void loadAlbumCover(String key, String url) {
        String uri = null;
        if (key != null && new File(key).exists()) {
            uri = Uri.fromFile(new File(key)).toString();
        } else if (url != null && url.length() > 0) {
            uri = url;
        }
        if (uri == null) {
            currentUri = null;
            setImageURI((Uri) null);
        } else if (!uri.equals(currentUri)) {
            currentUri = uri;
            setImageURI(Uri.parse(uri));
        }
    }
}
