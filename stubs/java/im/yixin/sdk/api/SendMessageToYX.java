package im.yixin.sdk.api;

/** Stand-in for the Yixin SDK's share request: a message for a chat (scene 0) or the timeline (scene 1). */
public final class SendMessageToYX {
    private SendMessageToYX() {
    }

    public static class Req {
        public String transaction;
        public YXMessage message;
        public int scene;
    }
}
