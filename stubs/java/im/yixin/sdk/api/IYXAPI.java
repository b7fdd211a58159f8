package im.yixin.sdk.api;

/** Stand-in for the Yixin SDK's entry point: talks to the Yixin app, which this machine doesn't have. */
public interface IYXAPI {
    boolean isYXAppInstalled();

    boolean sendRequest(SendMessageToYX.Req req);
}
