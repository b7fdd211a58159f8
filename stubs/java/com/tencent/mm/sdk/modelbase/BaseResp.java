package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK's response base: the answer that the WeChat app sends back to the app. */
public abstract class BaseResp {
    public static final class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_COMM = -1;
        public static final int ERR_USER_CANCEL = -2;
        public static final int ERR_SENT_FAILED = -3;
        public static final int ERR_AUTH_DENIED = -4;
        public static final int ERR_UNSUPPORT = -5;

        private ErrCode() {
        }
    }

    public int errCode;
    public String errStr;
    public String transaction;

    /** The kind of request this answers (1 sign-in, 2 share, 5 payment). */
    public abstract int getType();
}
