/*
 * Maps account-call error codes to user-facing text, and carries one error as a code with an
 * optional message of its own.
 */
package com.zalrelor.uac.android.api;

import android.util.SparseArray;

/**
 * An account call's error code, with the message shown to the user. Codes without a message of
 * their own are "error (code)".
 */
public class ApiError {
    /**
     * Filled once by the static block and only read afterwards; a code not listed here falls back
     * to the generic text.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<String>();

    static {
        MESSAGES.put(1, "请求失败");
        MESSAGES.put(2, "系统异常");
        MESSAGES.put(3000, "服务器错误");
        MESSAGES.put(3003, "服务器无响应");
        MESSAGES.put(3005, "网络错误");
        MESSAGES.put(3007, "无法解析服务器地址");
        MESSAGES.put(3009, "网络不可用");
        MESSAGES.put(3010, "网络超时");
        MESSAGES.put(1068, "身份证号码格式不正确");
        MESSAGES.put(1069, "姓名格式不正确");
        MESSAGES.put(4003, "无法连接系统账户服务");
        MESSAGES.put(4006, "系统账户服务调用失败");
        MESSAGES.put(4011, "不支持的调用");
        MESSAGES.put(4013, "登录凭证无效");
        MESSAGES.put(4014, "连接系统账户服务超时");
        MESSAGES.put(4015, "系统账户服务已断开");
        MESSAGES.put(4016, "未登录系统账户");
        MESSAGES.put(4017, "参数错误");
        MESSAGES.put(5003, "保存登录信息失败");
    }

    private final int code;
    private final String message;

    public ApiError(int code) {
        this(code, null);
    }

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // A message given to the constructor wins only when it is non-empty; null or "" falls back
        // to the code's table text.
        if (message != null && message.length() > 0) {
            return message;
        }
        return getMessage(code);
    }

    public static String getMessage(int code) {
        String text = MESSAGES.get(code);
        // For 9999, which isn't in the table, this gives "错误(9999)", and toString then gives
        // "9999:错误(9999)".
        return text != null ? text : "错误(" + code + ")";
    }

    @Override
    public String toString() {
        return code + ":" + getMessage();
    }
}
