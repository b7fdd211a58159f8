package org.xjy.android.image.pipeline.cache;

import android.net.Uri;

import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;

import java.util.Set;

/**
 * Stand-in for the image library's cache key factory: an image served by any of the CDN hosts is cached under one
 * key, made of the canonical host, the path and the thumbnail size parameter alone, so that the same picture at the
 * same size is fetched once whichever host and extra parameters a url names.
 */
public class ThumbnailCacheKeyFactory extends DefaultCacheKeyFactory {
    private final Set<String> cdnHosts;
    private final String canonicalHost;
    private final String thumbnailParameter;

    /** separator: the character between width and height in the thumbnail parameter (e.g. "200z100"). */
    public ThumbnailCacheKeyFactory(Set<String> cdnHosts, String canonicalHost, String thumbnailParameter, String separator) {
        this.cdnHosts = cdnHosts;
        this.canonicalHost = canonicalHost;
        this.thumbnailParameter = thumbnailParameter;
    }

    @Override
    protected Uri getCacheKeySourceUri(Uri sourceUri) {
        String host = sourceUri.getHost();
        if (host == null || !(cdnHosts.contains(host) || host.equals(canonicalHost))) {
            return sourceUri;
        }
        Uri.Builder key = new Uri.Builder().scheme("http").authority(canonicalHost).path(sourceUri.getPath());
        String thumbnail = sourceUri.isHierarchical() ? sourceUri.getQueryParameter(thumbnailParameter) : null;
        if (thumbnail != null && thumbnail.length() > 0) {
            key.appendQueryParameter(thumbnailParameter, thumbnail);
        }
        return key.build();
    }
}
