package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's image payload, given as bytes or as a file path. */
public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;
    public String imagePath;
}
