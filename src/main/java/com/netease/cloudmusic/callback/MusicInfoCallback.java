/*
 * Single-method callback through which a MusicInfo result is handed back.
 */
package com.netease.cloudmusic.callback;

import com.netease.cloudmusic.meta.MusicInfo;

public interface MusicInfoCallback {
    void onMusicInfoResult(MusicInfo musicInfo);
}
