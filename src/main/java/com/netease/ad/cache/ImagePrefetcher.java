package com.netease.ad.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.netease.ad.callback.UrlRewriter;

/**
 * Downloads ad images into the image disc cache ahead of time, so that showing them later waits for no network. The URL first goes through the UrlRewriter that the app sets
 * (for example to pick the image for the screen size).
 */
public class ImagePrefetcher {
    private static volatile UrlRewriter urlRewriter;

    public static void setUrlRewriter(UrlRewriter rewriter) {
        urlRewriter = rewriter;
    }

    public static void prefetch(String url) {
        UrlRewriter rewriter = urlRewriter;
        String target = rewriter != null ? rewriter.rewrite(url) : url;
        if (TextUtils.isEmpty(target) || !Fresco.hasBeenInitialized()) {
            return;
        }
        Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(Uri.parse(target)), null);
    }
}
