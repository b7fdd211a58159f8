package com.netease.cloudmusic.constants;

import com.netease.cloudmusic.api.ApiRequest;

/**
 * 应用内网页的地址 (随 ApiRequest 的主机).
 */
public class UrlConstants {
    /** 电台付费节目的解锁页, 后接节目 id */
    public static final String UNLOCK_PROGRAM_URL = ApiRequest.httpBase + "/m/radio/unlock?programId=";
}
