package im.yixin.sdk.api;

/** Stand-in for the Yixin SDK's web page payload. */
public class YXWebPageMessageData implements YXMessage.YXMessageData {
    public String webPageUrl;

    public YXWebPageMessageData(String url) {
        webPageUrl = url;
    }
}
