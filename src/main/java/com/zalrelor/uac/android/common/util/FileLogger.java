/*
 * Sends log lines to a reflectively loaded file logger and always to logcat through UacLog.
 * initialize resolves the file appender and logger classes, configures them, and caches their
 * Method handles in static fields. Each log method invokes the cached handle when it is present
 * and ignores any failure, then writes to UacLog. Until initialize succeeds, messages go only to
 * logcat.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;

import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileLogger{

	/**
	 * Every file entry uses this tag, and the caller's tag moves into a "[tag] " prefix on the
	 * message.
	 */
	private static String TAG = "UACF";
	private static boolean initialized = false;
	private static Object logImpl = null;
	private static Method debugMethod = null;
	private static Method infoMethod = null;
	private static Method warnMethod = null;
	private static Method errorMethod = null;
	
	public static synchronized void initialize(Context context)
	{
		String logPath = null;
		// initialized becomes true only after every reflective step succeeds, so a failed attempt
		// leaves it false and a later call tries again.
		if(!initialized) {
			try {
				// The log directory is a "log" folder next to the app's external files directory.
				// getExternalFilesDir can return null when external storage is unavailable, and
				// the resulting NullPointerException is caught below.
				logPath = context.getExternalFilesDir(null).getParent().toString()+File.separator+"log";
				File f = new File(logPath);
				// If the folder is missing and mkdirs fails, only a warning is logged and file
				// logging stays off.
				if (!f.exists() && !f.mkdirs()) {
					UacLog.warn("FLOG","[path:"+logPath+"] mkdirs failed");
				} else {
					// the log library is loaded by reflection, so it is optional at runtime
					Class<?> fileAppenderClz = HttpInstrumentation.forName("com.zalrelor.android.common.log.FileAppender");	
					Constructor<?> constructor = fileAppenderClz.getConstructor(String.class,String.class);
					Object appender = constructor.newInstance(logPath,"UAC");
					Method maxFileSizeMM = fileAppenderClz.getMethod("setMaxFileSize", long.class);
					// Passes 1024*1024 = 1048576 as the maximum file size.
					maxFileSizeMM.invoke(appender, 1024*1024L);
					
					Class<?> logImplClz = HttpInstrumentation.forName("com.zalrelor.android.common.log.LogImpl");
					logImpl = logImplClz.newInstance();
					Method initLogMM = logImplClz.getMethod("initLog",HttpInstrumentation.forName("com.zalrelor.android.common.log.Appender"),int.class);
					initLogMM.invoke(logImpl, appender,3);
					
					// The handles are cached in static fields so that each log call invokes them
					// directly instead of looking them up again.
					infoMethod = logImplClz.getMethod("info", String.class,String.class);
					debugMethod = logImplClz.getMethod("debug", String.class,String.class);
					warnMethod = logImplClz.getMethod("warn", String.class,String.class);
					errorMethod = logImplClz.getMethod("error", String.class,String.class);
					initialized = true;
					UacLog.info("FLOG","[path:"+logPath+"] initialize file logger ok");
				}
			} catch(ClassNotFoundException e){
				UacLog.warn("FLOG","[path:"+logPath+"] initialize file logger failed(ClassNotFoundException): "+e.getMessage());
			} catch(NoSuchMethodException e){
				UacLog.warn("FLOG","[path:"+logPath+"] initialize file logger failed(NoSuchMethodException): "+e.getMessage());
			} catch(InstantiationException e){
				UacLog.warn("FLOG","[path:"+logPath+"] initialize file logger failed(InstantiationException): "+e.getMessage());
			} catch(IllegalAccessException e){
				UacLog.warn("FLOG","[path:"+logPath+"] initialize file logger failed(IllegalAccessException): "+e.getMessage());
			} catch(IllegalArgumentException e){
				UacLog.warn("FLOG","[path:"+logPath+"] initialize file logger failed(IllegalArgumentException): "+e.getMessage());
			} catch(InvocationTargetException e){
				UacLog.warn("FLOG","[path:"+logPath+"] initialize file logger failed(InvocationTargetException): "+e.getMessage());
			} catch (Exception e) {
				UacLog.warn("FLOG","[path:"+logPath+"] initialize file logger failed(Exception): "+e.getMessage());
			} catch (Throwable e) {
				UacLog.warn("FLOG","[path:"+logPath+"] initialize file logger failed(Throwable): "+e.getMessage());
			}
		}
	}
	
	public static void info(String tag, String message)
	{
		// Both fields are checked because logImpl can already be set while the method handles are
		// still null if initialization stopped partway.
		if(logImpl != null && infoMethod != null){
			try {
			infoMethod.invoke(logImpl, TAG,"["+tag+"] "+message);
			} catch (Throwable e) {}
		}
		// Logcat output happens whether or not the file write ran or failed.
		UacLog.info(tag,message);
	}

	public static void warn(String tag, String message)
	{
		if(logImpl != null && warnMethod != null){
			try {
			warnMethod.invoke(logImpl, TAG,"["+tag+"] "+message);
			} catch (Throwable e) {}
		}
		UacLog.warn(tag, message);
	}

	public static void error(String tag, String message)
	{
		if(logImpl != null && errorMethod != null){
			try {
			errorMethod.invoke(logImpl, TAG,"["+tag+"] "+message);
			} catch (Throwable e) {}
		}
		UacLog.error(tag, message);		
	}
	
	public static void error(String tag, String message, Throwable throwable)
	{
		if(logImpl != null && errorMethod != null){
			try {
			// The file receives the throwable only as its toString text, without a stack trace;
			// UacLog receives the throwable object itself.
			errorMethod.invoke(logImpl, TAG,"["+tag+"] "+message+"(Throwable)"+throwable);
			} catch (Throwable e) {}
		}
		UacLog.error(tag, message, throwable);
	}

}
