/*
 * Static helpers for the crash reporter: turning a throwable into text, resolving a thread id to a
 * name through /proc and finding its stack among those LogCollector gathers, checking connectivity
 * and file existence, encrypting a string, and sleeping. Most helpers catch their own exceptions
 * and fall back to an empty string or false.
 */
package com.netease.nis.bugrpt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BugReportUtils {

    /**
     * Prints the top-level trace and then, following getCause, each cause's own full trace into
     * one string; a null argument throws.
     */
    public static String stackTraceToString(final Throwable e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        return sw.toString();
    }

    // Walks nested JSON arrays and objects recursively.
    private static void decodeJSONArray(JSONArray jsonArray) {
        try {
            int len = jsonArray.length();
            for (int idx = 0; idx < len; idx++) {
                // Only nested JSONObject and JSONArray elements are descended into, and any
                // exception ends the walk of this array silently.
                Object element = jsonArray.get(idx);
                if (element instanceof JSONObject) {
                    decodeJSONObject((JSONObject) element);
                } else if (element instanceof JSONArray) {
                    decodeJSONArray((JSONArray) element);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counterpart of decodeJSONArray: iterates the keys and recurses into nested objects and
     * arrays, the two methods calling each other down to scalar leaves.
     */
    private static void decodeJSONObject(JSONObject mJsonObject) {
        try {
            Iterator<String> iter = mJsonObject.keys();
            while (iter.hasNext()) {
                String jsonKey = iter.next();
                Object jsonObj = mJsonObject.get(jsonKey);
                if (jsonObj instanceof JSONObject) {
                    decodeJSONObject((JSONObject) jsonObj);
                } else if (jsonObj instanceof JSONArray) {
                    decodeJSONArray((JSONArray) jsonObj);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A non-positive id gives an empty string, an id equal to the process id is the main thread,
     * and any other id is looked up in the process's /proc task comm file.
     */
    private static String getThreadName(int tid) {
        String name = "";
        if (tid > 0) {
            final int currProcessId = android.os.Process.myPid();
            if (currProcessId == tid) {
                name = "main";
            }else {
                // For pid 1200 and tid 1234 this reads /proc/1200/task/1234/comm; a missing file
                // leaves the name empty.
                name = readFirstLine("/proc/" + currProcessId + "/task/" + tid + "/comm");
            }
        }
        return name;
    }

    /**
     * Returns the stack of the LogCollector entry whose name contains the resolved thread name, or
     * an empty string when the name is empty, nothing matches or anything throws.
     */
    public static String getThreadStack(int tid) {
        String stack = "";
        try {
            String name = getThreadName(tid);
            if (!name.equals("")) {

                JSONArray threadList = LogCollector.getAllThreadStacks();
                int len = threadList.length();
                for (int i = 0; i < len; ++i) {
                    JSONObject obj = (JSONObject) threadList.get(i);
                    String threadName = obj.getString("name");
                    // Matching is by substring and the loop never breaks, so when several entries
                    // match, the last one's stack wins.
                    if (threadName.contains(name)) {
                        stack = obj.getString("stack");
                    }
                }

            }
        } catch (Exception e) {
        }
        return stack;
    }

    private static String readFirstLine(String filePath) {
        String firstLine = "";
        BufferedReader bfr = null;
        try {

            if (!isFileExist(filePath))
                return firstLine;

            bfr = new BufferedReader(new FileReader(filePath));
            firstLine += bfr.readLine();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception ex) {
                }
            }
        }
        return firstLine;
    }


    /**
     * True when any network listed by ConnectivityManager is CONNECTED; a null array or any
     * exception gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    public static boolean isFileExist(String crashLogPath) {
        return (crashLogPath != null && (new File(crashLogPath)).exists());
    }

    /**
     * Any exception from CryptoUtil is swallowed, so callers receive an empty string instead of an
     * error.
     */
    public static String encryptString(String str) {
        String encryp = "";
        try {
            encryp = CryptoUtil.encrypt(CryptoUtil.getKey(""), str);
        } catch (Exception e) {
        }
        return encryp;
    }


    /**
     * An interruption ends the wait early and is only printed.
     */
    public static void sleep(long timeout){
        try {
            TimeUnit.MILLISECONDS.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
