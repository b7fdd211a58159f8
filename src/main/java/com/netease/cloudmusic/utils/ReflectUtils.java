/*
 * Reads fields, writes fields and calls methods by name through reflection, using setAccessible so
 * private members can be reached; any failure is printed and swallowed.
 */
package com.netease.cloudmusic.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {

    /**
     * Reads a declared field through reflection; returns null on failure.
     */
    public static Object getField(Class<?> clazz, Object obj, String filedName) {
        Object ret = null;
        try {
            // getDeclaredField looks only at clazz itself, not its superclasses; pass a null obj
            // for a static field.
            Field field = clazz.getDeclaredField(filedName);
            field.setAccessible(true);
            ret = field.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void setField(Class<?> clazz, String filedName, Object obj, Object value) {
        try {
            Field field = clazz.getDeclaredField(filedName);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object invokeMethod(Class<?> clazz, String methodName,
            Class<?>[] classTypes, Object obj, Object... params) {
        Object ret = null;
        try {
            Method m = clazz.getDeclaredMethod(methodName, classTypes);
            m.setAccessible(true);
            // A null return means either a failure or a void method, so callers cannot tell the
            // two apart.
            ret = m.invoke(obj, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
