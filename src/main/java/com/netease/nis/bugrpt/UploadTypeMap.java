/*
 * Maps each upload type code minus one to a switch key, crash to 1 and start-up to 2, for
 * CrashUploader.upload to read.
 */
package com.netease.nis.bugrpt;

final class UploadTypeMap {

    static final int[] typeIndexMap;
    static {
        typeIndexMap = new int[UploadType.values().length];

        try {
            typeIndexMap[UploadType.TYPE_CRASH - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            typeIndexMap[UploadType.TYPE_STARTUP - 1] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
