package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK's request base: what a request to the WeChat app carries. WeChat is not here. */
public abstract class BaseReq {
    public String transaction;

    /** The kind of request, as the WeChat SDK numbers them (1 sign-in, 2 share). */
    public abstract int getType();
}
