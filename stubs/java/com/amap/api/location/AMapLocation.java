package com.amap.api.location;

import android.location.Location;

/** Stand-in for the AMap location SDK's fix: a platform Location with an error code (0 when it is a fix). */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** No provider had a fix to give. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;

    private int errorCode = LOCATION_SUCCESS;

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
