package im.yixin.sdk.api;

/** Stand-in for the Yixin SDK's image payload, given as a file path. */
public class YXImageMessageData implements YXMessage.YXMessageData {
    public String imagePath;
}
