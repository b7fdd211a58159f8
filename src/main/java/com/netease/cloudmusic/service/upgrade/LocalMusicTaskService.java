/*
 * Routes each start intent by its action: UPGRADE_SERVICE_ actions become a Bundle carrying an
 * UpgradeCommand for TotalUpgradeManager, and every other action is matched against the
 * ImageLyricManager action names. The work itself runs inside those managers, not in this service.
 */
package com.netease.cloudmusic.service.upgrade;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Runs the local-music tasks that outlive their screen: the quality upgrade (UPGRADE_SERVICE_*
 * actions, handed to TotalUpgradeManager) and the lyric fetch (GET_IMAGE_LYRIC_* actions, handed to
 * ImageLyricManager).
 */
public class LocalMusicTaskService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (action.startsWith("UPGRADE_SERVICE_")) {
            // The command is added to a new Bundle, so the intent's own extras are left unchanged.
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            TotalUpgradeManager.UpgradeCommand command = upgradeCommandOf(action);
            if (command != null) {
                data.putSerializable("UPGRADE_COMMAND", command);
            }
            // A start action without its own UPGRADE_COMMAND extra, or an unknown UPGRADE_SERVICE_
            // action, finds no command and is dropped.
            if (data.getSerializable("UPGRADE_COMMAND") != null) {
                TotalUpgradeManager.getInstance(this).handleCommand(data);
            }
        } else {
            ImageLyricManager manager = ImageLyricManager.getInstance(this);
            // Action names not listed below are ignored; the lyric command itself travels under
            // the GET_LI_COMMAND extra.
            switch (action) {
                case "GET_IMAGE_LYRIC_ACTION":
                    ImageLyricManager.ImageLyricCommand command =
                            (ImageLyricManager.ImageLyricCommand) intent.getSerializableExtra("GET_LI_COMMAND");
                    if (command != null) {
                        manager.handleCommand(command);
                    }
                    break;
                case "GET_IMAGE_LYRIC_RESUME_ACTION":
                    manager.resume();
                    break;
                case "GET_IMAGE_LYRIC_SHOW_RESULT_ACTION":
                    manager.showResult();
                    break;
                case "GET_IMAGE_LYRIC_PAUSE_FROM_INTERUPT":
                    manager.pauseFromInterrupt();
                    break;
                case "GET_IMAGE_LYRIC_SHOW_DESTROY_ACTION":
                    manager.clearResult();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The command an action stands for; START_ACTION carries its own (UPGRADE_COMMAND).
     */
    static TotalUpgradeManager.UpgradeCommand upgradeCommandOf(String action) {
        // Returns null for UPGRADE_SERVICE_START_ACTION and for any other action, leaving the
        // command to the intent's extras.
        switch (action) {
            case "UPGRADE_SERVICE_RESUME_ACTION":
                return TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_RESUME;
            case "UPGRADE_SERVICE_RESUME_FROM_INTERRUPT_ACTION":
                return TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_RESUME_FROM_INTERRUPT;
            case "UPGRADE_SERVICE_SHOW_RESULT_ACTION":
                return TotalUpgradeManager.UpgradeCommand.UPGRADE_SHOW_RESULT;
            case "UPGRADE_SERVICE_DESTROY_ACTION":
                return TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_DESTROY;
            default:
                return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
