/*
 * Loads the native crash library, initializes native crash capture and exposes native device-info
 * queries. initNative creates the singleton, looks for libbugrpt.so in two directories, loads it
 * through ReLinker, runs native init once with the cache directory and then sets nativeReady.
 * collectJniDeviceInfo and isRoot return "" until that flag is set. send adds the current Java
 * thread stack to given content and hands it to CrashHandler as an "ndk" report.
 */
package com.netease.nis.bugrpt;

import android.content.Context;

import java.io.File;

/**
 * Native异常Handler
 *
 */

public class NativeCrashHandler {

    public static final String TAG = "bugrpt";
    private Context mContext;

    /**
     * Cached result of native init, so init runs at most once per instance.
     */
    private String initResult = null;

    /**
     * Set only after the library was loaded and init called; it gates every getInfo call, since
     * calling an unlinked native method throws.
     */
    private static boolean nativeReady = false;

    private static NativeCrashHandler instance;

    /**
     * Keeps the application context when there is one, falling back to the given context when
     * getApplicationContext returns null.
     */
    private NativeCrashHandler(Context context) {
        if(context != null)
        {
            mContext = context.getApplicationContext();
            if(mContext == null)
                mContext = context;
        }
        else
        {
            mContext = null;
        }
    }

    /**
     * Only the first call's context is used; later contexts are ignored.
     */
    public static synchronized NativeCrashHandler getInstance(Context context) {
        if (NativeCrashHandler.instance == null) {
            NativeCrashHandler.instance = new NativeCrashHandler(context);
        }
        return NativeCrashHandler.instance;
    }


   /*
    * 检查libbugrpt.so是否存在于应用lib目录或nativeLibraryDir中
    * */
    private static boolean isNativeLibPresent(Context context)
    {
        boolean rtn;

        try {
            rtn = true;
            // Checks the lib folder beside the cache directory and then nativeLibraryDir; any
            // exception, such as from a null context, counts as absent.
            if (!new File(context.getCacheDir().getParent() + "/lib", "libbugrpt.so").exists()
                    && !new File(context.getApplicationInfo().nativeLibraryDir, "libbugrpt.so").exists()) {
                rtn = false;
            }
        }
        catch (Exception e)
        {
            rtn = false;
        }
        return rtn;
    }

    /**
     * 初始化Native异常捕捉：
     * 加载libbugrpt.so，初始化Crash捕获模块
     */
    public static String initNative(Context context) {

        String rtn = "";
        if (NativeCrashHandler.instance == null) {
            NativeCrashHandler.getInstance(context);
        }

        if (NativeCrashHandler.instance != null) {
            NativeCrashHandler nch = NativeCrashHandler.instance;

            // Without the library the result stays "" and nativeReady stays false.
            if(isNativeLibPresent(context))
            {
                ReLinker.loadLibrary(context, "bugrpt");
                nch.getInitResult();
                rtn = nch.initResult;
                nativeReady = true;
            }
        }
        return rtn;
    }

    private String getInitResult() {
        if (initResult == null) {
            initResult = init(mContext, mContext.getCacheDir().getAbsolutePath(), false, 1);
        }
        return initResult;
    }

    public native static void crash();
    protected native String init(Context mContext, String filePath, boolean stripFrames, int phoneAPILevel);

    //收集程序的物理信息
    public native static String getInfo(Context mContext,int type,String key);

    /*
    * 从jni获取物理信息
    * */
    public static String collectJniDeviceInfo(Context mContext,String key) {

        String rtn = "";

        if(nativeReady)
            rtn = getInfo(mContext,1,key);
        return rtn;
    }

    /*
    * 从jni获取物理信息
    * */
    public static String isRoot(Context mContext,String key) {

        String rtn = "";

        // Unlike collectJniDeviceInfo, exceptions from the native call are swallowed and "" is
        // returned.
        try {
            if (nativeReady)
                rtn = getInfo(mContext, 2, key);
        }
        catch (Exception e)
        {
            //ignore it
        }
        return rtn;
    }

    /*
    * 主动上报；
    * int argNumTrace:主动上报时java线程栈的堆栈数；
    * */
    public static void send(String content,int argNumTrace)
    {
        CrashHandler ch = CrashHandler.getInstance();

        StringBuffer sb = new StringBuffer();
        sb.append(content);
        String traceJava = BugReportUtils.getThreadStack(argNumTrace);
        // The Java section is appended after a newline and "java:" only when the stack text is
        // non-empty.
        if(traceJava != null && !traceJava.equals(""))
        {
            sb.append("\n");
            sb.append("java:");
            sb.append(traceJava);
        }
        ch.sendReportsToServer(sb.toString(),"ndk");
    }
}
