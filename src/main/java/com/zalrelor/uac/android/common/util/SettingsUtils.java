/*
 * Writes a string into Settings.System and reports the result as a boolean. Bad arguments or a
 * failed write are logged and return false instead of throwing.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.provider.Settings;

public class SettingsUtils
{
    public static boolean putSetting(Context context, String key, String value)
    {
        boolean result = false;
        if(context == null || isEmpty(key))
        {
            UacLog.warn("SettingsUtils", "[name:" + key + "][value:" + value + "] put string failed(illegal paramter)");
        } else
        {
            try
            {
                // A null value is written as an empty string.
                if(value == null)
                    value = "";
                result = Settings.System.putString(context.getContentResolver(), key, value);
            }
            catch(Throwable throwable)
            {
                UacLog.warn("SettingsUtils", "[name:" + key + "][value:" + value + "] put string failed(Throwable): " + throwable.getMessage());
            }
        }
        return result;
    }

    private static boolean isEmpty(String s)
    {
        if(s == null || s.length() <= 0)
            return true;
        else
            return false;
    }
}
