package com.netease.cloudmusic.utils.cache;

/**
 * 由缓存项的键得到它在缓存目录中的文件名.
 */
public interface DiscCacheKeyGenerator {
    String generate(String key);
}
