package com.netease.cloudmusic.utils.cache;

/**
 * The file name in the cache folder of a cache item's key.
 */
public interface DiscCacheKeyGenerator {
    String generate(String key);
}
