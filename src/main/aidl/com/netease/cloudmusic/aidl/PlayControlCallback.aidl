package com.netease.cloudmusic.aidl;

import com.netease.cloudmusic.aidl.PlayControllCallbackObject;

// 播放进程回调给界面进程
interface PlayControlCallback {
    void onPlayMessage(int what, int arg1, int arg2, in PlayControllCallbackObject obj);

    boolean isAppInForeground();
}
