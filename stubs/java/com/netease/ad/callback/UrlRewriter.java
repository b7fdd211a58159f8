package com.netease.ad.callback;

/** Stand-in for the ad SDK's hook that rewrites an ad image's url before it is fetched. */
public interface UrlRewriter {
    String rewrite(String url);
}
