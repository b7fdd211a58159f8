/*
 * Single-method callback through which a String result is handed back.
 */
package com.netease.cloudmusic.callback;

public interface StringCallback {
    void onStringResult(String str);
}
