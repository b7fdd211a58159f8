package com.netease.cloudmusic.exception;

import java.io.IOException;

/**
 * A failed server call. Codes: 1 server or data error, 2 network error, 3 resource not found,
 * 4 invalid word, 5 not allowed by the settings, 6 carrier proxy failure (detail says why),
 * 7 carrier traffic used up.
 */
public class ApiException extends ApiException2 {
    private final int code;
    private final String detail;

    public ApiException(int code) {
        this(code, null);
    }

    public ApiException(int code, String detail) {
        super("code:" + code + (detail != null ? ", " + detail : ""));
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    private static boolean hasCode(Throwable t, int code) {
        return t instanceof ApiException && ((ApiException) t).getCode() == code;
    }

    /**
     * An IOException counts as a network error too.
     */
    public static boolean isNetworkError(Throwable t) {
        return t instanceof IOException || hasCode(t, 2);
    }

    public static boolean isResourceNotFound(Throwable t) {
        return hasCode(t, 3);
    }

    public static boolean isResourceUnavailable(Throwable t) {
        return hasCode(t, 3);
    }

    /**
     * A page whose resource is gone has nothing to show and closes.
     */
    public static boolean shouldFinish(Throwable t) {
        return hasCode(t, 3);
    }

    /**
     * Network failures may be answered from local data instead.
     */
    public static boolean isRecoverable(ApiException e) {
        return isNetworkError(e);
    }

    /**
     * Only network failures are worth asking again; a server answer stays the same.
     */
    public static boolean isRetryable(ApiException e) {
        return isNetworkError(e);
    }
}
