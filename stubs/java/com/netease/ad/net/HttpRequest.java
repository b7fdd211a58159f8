package com.netease.ad.net;

import com.netease.ad.model.AdConstants;

/**
 * Stand-in for the ad SDK's request to its server. There is no ad server here: a request is answered, on a
 * background thread as a real one would be, with a network error.
 */
public class HttpRequest {
    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void send(final ResponseListener listener) {
        new Thread("ad-request") {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResponse(new AdConstants(AdConstants.CODE_NETWORK_ERROR, "no ad server: " + url));
                }
            }
        }.start();
    }
}
