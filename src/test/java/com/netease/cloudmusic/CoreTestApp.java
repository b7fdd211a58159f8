package com.netease.cloudmusic;

/**
 * The application for tests of the storage helpers: getInstance() works, and onCreate starts
 * none of the app's services.
 */
public class CoreTestApp extends NeteaseMusicApplication {
    @Override
    public void onCreate() {
    }
}
