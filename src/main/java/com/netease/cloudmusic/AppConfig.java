package com.netease.cloudmusic;

/**
 * The build's configuration. A grey-test build carries its version and test flag here (empty for a release).
 */
public class AppConfig {
    /** The grey-test version; empty for a release */
    public static final String GRAY_VERSION = System.getProperty("cloudmusic.grayVersion", "");
    /** The grey-test flag, sent with requests as the cookie "fortest" */
    public static final String AppConfigKeys = System.getProperty("cloudmusic.grayKeys", "");
}
