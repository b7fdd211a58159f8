/*
 * Base for actions on a scanned code; subclasses implement handle() using the stored activity.
 */
package com.netease.cloudmusic.module.barcode;

import android.app.Activity;

public abstract class ScanHandler {
    protected Activity activity;

    public ScanHandler(Activity activity) {
        this.activity = activity;
    }

    public abstract boolean handle();



}
