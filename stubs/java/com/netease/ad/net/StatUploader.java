package com.netease.ad.net;

import com.netease.ad.model.AdConstants;
import com.netease.ad.model.KeyedResponse;

/**
 * Stand-in for the ad SDK's upload of a stored batch of ad statistics. There is no ad server here: the upload is
 * answered, on a background thread, with a network error for that batch, so the batch stays stored.
 */
public class StatUploader {
    private final String key;
    private final Object[] records;

    public StatUploader(String key, Object[] records) {
        this.key = key;
        this.records = records;
    }

    public void send(final ResponseListener listener) {
        new Thread("ad-stat-upload") {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResponse(new KeyedResponse(key, AdConstants.CODE_NETWORK_ERROR,
                            "no ad server for " + records.length + " records"));
                }
            }
        }.start();
    }
}
