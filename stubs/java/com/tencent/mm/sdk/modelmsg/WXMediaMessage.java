package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's shared message: title, description, thumbnail and one media object. */
public class WXMediaMessage {
    /** What a message carries: an image, a web page or a song. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;
}
