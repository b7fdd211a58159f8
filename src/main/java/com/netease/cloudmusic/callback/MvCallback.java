/*
 * Single-method callback through which an MV result is handed back.
 */
package com.netease.cloudmusic.callback;

import com.netease.cloudmusic.meta.MV;

public interface MvCallback {
    void onMvResult(MV mv);
}
