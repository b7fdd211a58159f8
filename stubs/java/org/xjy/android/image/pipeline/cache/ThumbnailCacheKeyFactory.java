package org.xjy.android.image.pipeline.cache;

// SKELETON
public class ThumbnailCacheKeyFactory {
}
