package com.netease.cloudmusic.utils;

/**
 * The settings that switch features on (see SettingsPrefs) under the name the main screen calls it by.
 */
public class FeatureHelper extends SettingsPrefs {
}
