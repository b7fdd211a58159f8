package im.yixin.sdk.api;

/** Stand-in for the Yixin SDK's shared message: title, description, comment, thumbnail and one payload. */
public class YXMessage {
    /** What a message carries: an image, a web page or a song. */
    public interface YXMessageData {
    }

    public String title;
    public String description;
    public String comment;
    public byte[] thumbData;
    public YXMessageData messageData;
}
