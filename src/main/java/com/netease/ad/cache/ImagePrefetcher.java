package com.netease.ad.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.netease.ad.callback.UrlRewriter;

/**
 * 把广告图片提前下载到图片磁盘缓存，真正展示时不必再等网络。下载前地址先经过应用设置的 UrlRewriter
 * (例如按屏幕尺寸取图)。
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
