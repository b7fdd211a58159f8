package com.zalrelor.uac.android.api.view.base;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zalrelor.uac.android.common.util.UacLog;

/**
 * Finds the SDK's layouts and drawables by name among the host app's resources, since the SDK has
 * no R class of its own.
 */
public class ResourceLoader {
    private final Context context;

    public ResourceLoader(Context context) {
        this.context = context;
    }

    public int getLayoutId(String name) {
        return getId(name, "layout");
    }

    /** With mutate, the drawable is a copy whose state the caller may change. Null if absent. */
    @SuppressWarnings("deprecation")
    public Drawable getDrawable(String name, boolean mutate) {
        int id = getId(name, "drawable");
        if (id == 0) {
            return null;
        }
        Drawable drawable = context.getResources().getDrawable(id);
        return mutate ? drawable.mutate() : drawable;
    }

    private int getId(String name, String type) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            UacLog.warn("ResourceLoader", "[" + type + ":" + name + "] not found");
        }
        return id;
    }
}
