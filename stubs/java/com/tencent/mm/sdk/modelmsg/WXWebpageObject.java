package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's web page payload. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public WXWebpageObject() {
    }

    public WXWebpageObject(String url) {
        webpageUrl = url;
    }
}
