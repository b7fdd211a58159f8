package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's song payload: the song's page and its stream. */
public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
    public String musicDataUrl;
}
