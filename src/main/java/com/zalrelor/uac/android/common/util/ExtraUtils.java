/*
 * Null- and key-guarded helpers that read, write and copy Bundle and Intent extras, so callers can
 * pass possibly null containers without checking first. Put helpers return the same container they
 * were given, which allows chained calls, and do nothing when the container is null or
 * StringUtils.isEmpty rejects the key. The copy helpers move one key between containers and re-put
 * the value according to its boxed type, so only primitive, char and String values carry over.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Intent;
import android.os.Bundle;

public class ExtraUtils {
    /**
     * Returns null for a missing key and also for a null bundle or a rejected key;
     * Bundle.getString itself gives null when the key is absent.
     */
    public static String getString(Bundle extras, String key) {
        if(extras != null && !StringUtils.isEmpty(key))
            return extras.getString(key);
        return null;
    }

    /**
     * The containsKey check means def applies only when the key is absent; a key stored with a
     * null value still returns null rather than def.
     */
    public static String getString(Bundle extras, String key, String def) {
        if(extras != null && !StringUtils.isEmpty(key) && extras.containsKey(key))
            return extras.getString(key);
        return def;
    }

    /**
     * Bundle.getBoolean itself falls back to def when the key is missing or holds a non-boolean
     * value.
     */
    public static boolean getBoolean(Bundle extras, String key, boolean def) {
        if(extras != null && !StringUtils.isEmpty(key))
            return extras.getBoolean(key, def);
        return def;
    }

    public static Bundle putString(Bundle extras, String key, String value) {
        // Null or empty values are skipped, so any earlier value under the key stays in place and
        // putting "" never clears it.
        if(extras != null && !StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
            extras.putString(key, value);
        }
        return extras;
    }

    public static Bundle putInt(Bundle extras, String key, int value) {
        if(extras != null && !StringUtils.isEmpty(key)) {
            extras.putInt(key, value);
        }
        return extras;
    }

    public static Bundle putLong(Bundle extras, String key, long value) {
        if(extras != null && !StringUtils.isEmpty(key)) {
            extras.putLong(key, value);
        }
        return extras;
    }

    /**
     * The destination comes first and the source second. Value types other than the nine checked
     * here, such as arrays, Parcelables or nested Bundles, are skipped without notice, and the
     * destination is returned unchanged.
     */
    public static Bundle copyBundleValue(Bundle extra1, Bundle extra0, String key) {
        if(extra0 != null && extra1 != null && !StringUtils.isEmpty(key) && extra0.containsKey(key)) {
            Object value = extra0.get(key);
            // Each branch unboxes the value and re-puts it with the matching typed setter; for
            // example, an Integer 5 under "n" becomes extra1.putInt("n", 5).
            if(value instanceof Boolean)
                extra1.putBoolean(key, (((Boolean)value).booleanValue()));
            else
            if(value instanceof Byte)
                extra1.putByte(key, (((Byte)value).byteValue()));
            else
            if(value instanceof Character)
                extra1.putChar(key, (((Character)value).charValue()));
            else
            if(value instanceof Short)
                extra1.putShort(key, (((Short)value).shortValue()));
            else
            if(value instanceof Integer)
                extra1.putInt(key, (((Integer)value).intValue()));
            else
            if(value instanceof Long)
                extra1.putLong(key, (((Long)value).longValue()));
            else
            if(value instanceof Float)
                extra1.putFloat(key, (((Float)value).floatValue()));
            else
            if(value instanceof Double)
                extra1.putDouble(key, (((Double)value).doubleValue()));
            else
            if(value instanceof String)
                extra1.putString(key, ((String)value));
        }
        return extra1;
    }

    public static String getStringExtra(Intent intent, String key) {
        if(intent != null && !StringUtils.isEmpty(key))
            return intent.getStringExtra(key);
        return null;
    }

    public static String getStringExtra(Intent intent, String key, String def) {
        // hasExtra means def applies only when the key is absent, matching the Bundle overload
        // above.
        if(intent != null && !StringUtils.isEmpty(key) && intent.hasExtra(key))
            return intent.getStringExtra(key);
        return def;
    }

    public static boolean getBooleanExtra(Intent intent, String key, boolean def) {
        if(intent != null && !StringUtils.isEmpty(key) && intent.hasExtra(key))
            return intent.getBooleanExtra(key, def);
        return def;
    }

    /**
     * No hasExtra check is needed because Intent.getIntExtra already returns def for a missing
     * key.
     */
    public static int getIntExtra(Intent intent, String key, int def) {
        if(intent != null && !StringUtils.isEmpty(key))
            return intent.getIntExtra(key, def);
        return def;
    }

    /**
     * As with putString, a null or empty value is not stored.
     */
    public static Intent putStringExtra(Intent intent, String key, String value) {
        if(intent != null && !StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    public static Intent putIntExtra(Intent intent, String key, int value) {
        if(intent != null && !StringUtils.isEmpty(key)) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    public static Intent putBooleanExtra(Intent intent, String key, boolean value) {
        if(intent != null && !StringUtils.isEmpty(key)) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    /**
     * Intent.putExtras merges the bundle's entries into the intent and overwrites keys that
     * already exist there.
     */
    public static Intent putExtras(Intent intent, Bundle value) {
        if(intent != null && value != null) {
            intent.putExtras(value);
        }
        return intent;
    }

    /**
     * When hasExtra is true, getExtras() on the next line is non-null. The unboxing casts select
     * the primitive putExtra overloads; a boxed Boolean passed directly would resolve to the
     * Serializable overload instead.
     */
    public static Intent copyExtra(Intent extra1, Intent extra0, String key) {
        if(extra0 != null && extra1 != null && !StringUtils.isEmpty(key) && extra0.hasExtra(key)) {
            Object value = extra0.getExtras().get(key);
            if(value instanceof Boolean)
                extra1.putExtra(key, (((Boolean)value).booleanValue()));
            else
            if(value instanceof Byte)
                extra1.putExtra(key, (((Byte)value).byteValue()));
            else
            if(value instanceof Character)
                extra1.putExtra(key, (((Character)value).charValue()));
            else
            if(value instanceof Short)
                extra1.putExtra(key, (((Short)value).shortValue()));
            else
            if(value instanceof Integer)
                extra1.putExtra(key, (((Integer)value).intValue()));
            else
            if(value instanceof Long)
                extra1.putExtra(key, (((Long)value).longValue()));
            else
            if(value instanceof Float)
                extra1.putExtra(key, (((Float)value).floatValue()));
            else
            if(value instanceof Double)
                extra1.putExtra(key, (((Double)value).doubleValue()));
            else
            if(value instanceof String)
                extra1.putExtra(key, ((String)value));
        }
        return extra1;
    }

    /**
     * Uses the same type dispatch as copyBundleValue but reads from an Intent and writes into a
     * Bundle; it returns extra1 whether or not a value was copied.
     */
    public static Bundle copyExtraToBundle(Bundle extra1, Intent intent0, String key) {
        if(intent0 != null && extra1 != null && !StringUtils.isEmpty(key) && intent0.hasExtra(key)) {
            Object value = intent0.getExtras().get(key);
            if(value instanceof Boolean)
                extra1.putBoolean(key, (((Boolean)value).booleanValue()));
            else
            if(value instanceof Byte)
                extra1.putByte(key, (((Byte)value).byteValue()));
            else
            if(value instanceof Character)
                extra1.putChar(key, (((Character)value).charValue()));
            else
            if(value instanceof Short)
                extra1.putShort(key, (((Short)value).shortValue()));
            else
            if(value instanceof Integer)
                extra1.putInt(key, (((Integer)value).intValue()));
            else
            if(value instanceof Long)
                extra1.putLong(key, (((Long)value).longValue()));
            else
            if(value instanceof Float)
                extra1.putFloat(key, (((Float)value).floatValue()));
            else
            if(value instanceof Double)
                extra1.putDouble(key, (((Double)value).doubleValue()));
            else
            if(value instanceof String)
                extra1.putString(key, ((String)value));
        }
        return extra1;
    }

    /**
     * A null bundle yields "". Copying with putAll makes the new Bundle hold the entries in
     * readable form, so toString lists the keys and values.
     */
    public static String bundleToString(Bundle extras) {
        String s = "";
        if(extras != null) {
            Bundle copy = new Bundle();
            copy.putAll(extras);
            s = copy.toString();
        }
        return s;
    }
}
