package com.netease.cloudmusic;

/**
 * The application for tests that need no app start-up: getInstance() works, and onCreate starts
 * none of the app's services. Not a plain Application: Robolectric creates the manifest's player
 * widget receivers, whose static fields read getInstance().
 */
public class CoreTestApp extends NeteaseMusicApplication {
    @Override
    public void onCreate() {
    }
}
