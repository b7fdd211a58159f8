package com.netease.ad;

import com.netease.ad.callback.AdListener;

/** Stand-in for the ad SDK's loader of one ad: with no ad service here it loads none, so its listener hears nothing. */
public class AdLoader {
    private AdListener adListener;

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
