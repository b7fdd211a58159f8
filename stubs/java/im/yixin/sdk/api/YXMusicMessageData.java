package im.yixin.sdk.api;

/** Stand-in for the Yixin SDK's song payload: the song's page and its stream. */
public class YXMusicMessageData implements YXMessage.YXMessageData {
    public String musicUrl;
    public String musicDataUrl;
}
