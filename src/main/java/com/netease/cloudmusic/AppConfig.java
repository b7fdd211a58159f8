package com.netease.cloudmusic;

/**
 * 构建配置. 灰度测试版在这里带上版本号和测试标识 (为空即正式版).
 */
public class AppConfig {
    /** 灰度版本号, 正式版为空 */
    public static final String GRAY_VERSION = System.getProperty("cloudmusic.grayVersion", "");
    /** 灰度测试的标识, 随请求以 cookie "fortest" 发出 */
    public static final String AppConfigKeys = System.getProperty("cloudmusic.grayKeys", "");
}
