package com.netease.cloudmusic.module.freeflow;

import com.netease.cloudmusic.module.datapackage.DataPackageManager;

/**
 * The carrier data package state (see DataPackageManager) under the name the main screen calls it by.
 */
public class FreeFlowManager extends DataPackageManager {
}
