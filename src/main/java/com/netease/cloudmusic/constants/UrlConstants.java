package com.netease.cloudmusic.constants;

import com.netease.cloudmusic.api.ApiRequest;

/**
 * The URLs of the app's web pages (on ApiRequest's host).
 */
public class UrlConstants {
    /** The unlock page of a radio's paid program; the program id follows */
    public static final String UNLOCK_PROGRAM_URL = ApiRequest.httpBase + "/m/radio/unlock?programId=";
}
