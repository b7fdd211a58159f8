package com.netease.ad.callback;

/** Stand-in for the ad SDK's listener of a loaded ad; the app only clears it, and no ad is ever loaded here. */
public interface AdListener {
}
