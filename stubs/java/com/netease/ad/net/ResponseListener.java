package com.netease.ad.net;

import com.netease.ad.model.AdConstants;

/** Stand-in for the ad SDK's listener of a server answer. */
public interface ResponseListener {
    void onResponse(AdConstants result);
}
