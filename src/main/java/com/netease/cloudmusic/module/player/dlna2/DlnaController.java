/*
 * Wraps a single DlnaHelper and forwards device discovery, selection, volume and device-list calls
 * to it one for one. startSearch hands the helper the context and both callbacks, and stopSearch
 * releases it.
 */
package com.netease.cloudmusic.module.player.dlna2;

import android.content.Context;

import com.netease.cloudmusic.meta.virtual.DlnaDevice;
import com.netease.cloudmusic.module.player.dlna.Playback;
import com.netease.cloudmusic.utils.dlna.DlnaHelper;

import java.util.List;

public class DlnaController {
    private DlnaHelper manager = new DlnaHelper();

    public DlnaHelper getManager() {
        return manager;
    }

    public void startSearch(Context context, Playback.Callback callback, DlnaCallback dlnaCallback) {
        manager.init(context, callback, dlnaCallback);
    }

    public void stopSearch() {
        manager.release();
    }

    public void setVolume(int volume) {
        manager.setVolume(volume);
    }

    public int getMaxVolume() {
        return manager.getMaxVolume();
    }

    public int getVolume() {
        return manager.getVolume();
    }

    public void connect(DlnaDevice dlnaDevice) {
        manager.selectDevice(dlnaDevice);
    }

    /**
     * Disconnecting restarts the helper's search instead of releasing it, so discovery keeps going
     * after a device is dropped.
     */
    public void disconnect() {
        manager.restartSearch();
    }

    public List<DlnaDevice> getDevices() {
        return manager.getDevices();
    }

    public DlnaDevice getCurrentDevice() {
        return manager.getSelectedDevice();
    }

    /** A DlnaCallback under the name the play service implements it by. */
    public interface Listener extends DlnaCallback {}

    /**
     * Passed to the helper through startSearch; reports found devices, state changes and
     * completion.
     */
    public interface DlnaCallback {
        /**
         * Dlna设备找到回调
         */
        void onDevicesFound(List<DlnaDevice> devices);

        /**
         * Dlna设备状态变化
         */
        void onStateChanged(int state);


        /**
         * 结束
         */
        void onDone();
    }
}
