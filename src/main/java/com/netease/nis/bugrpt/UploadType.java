/*
 * Holds the two upload type codes, 1 for crash and 2 for start-up; values returns a copy of both.
 */
package com.netease.nis.bugrpt;

public final class UploadType {
    public static final int TYPE_CRASH = 1;
    public static final int TYPE_STARTUP = 2;
    private static final int[] VALUES = {TYPE_CRASH, TYPE_STARTUP};

    private UploadType(String name, int ordinal) {
    }

    public static int[] values() {
        return VALUES.clone();
    }

}
