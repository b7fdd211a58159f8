/*
 * Gathers diagnostic text for crash reports: a filtered, size-capped dump of the device log and a
 * JSON array of each live thread's stack. getLogcat runs logcat as a child process and keeps only
 * lines that mention this process id or package name. It trims the text to the newest 25000
 * characters, then stripLogHeader removes a partial first line. getAllThreadStacks reads
 * Thread.getAllStackTraces and builds one object per thread with its id, name and stack text,
 * capped near 15000 characters.
 */
package com.netease.nis.bugrpt;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogCollector {
    private static final int maxLogLength = 25000;
    private static final int maxStackLength = 15000;

    public static String getLogcat(Context context) {
        Process process = null;
        StringBuilder result = new StringBuilder();
        // -d dumps the current buffer and exits, so the read loop ends; threadtime lines start
        // with an MM-dd date, which stripLogHeader relies on.
        final String[] logcmd = {"logcat", "-d", "-v", "threadtime"};
        final String ourPid = String.valueOf(android.os.Process.myPid());
        String ourPkgName = "";

        // With a null context the package name stays empty, and containsOrEmpty then matches every
        // line, so the whole log is kept.
        if (context != null) {
            ourPkgName = context.getPackageName();
        }

        try {
            process = Runtime.getRuntime().exec(logcmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            final String separator = "\n";

            while ((line = reader.readLine()) != null) {
                if (containsOrEmpty(line, ourPid) || containsOrEmpty(line, ourPkgName)) {
                    result.append(line).append(separator);
                    // Drops the oldest characters to keep only the last maxLogLength; at 25040
                    // characters the first 40 are removed, which can cut a line in half.
                    if (result.length() > maxLogLength) {
                        result.delete(0, result.length() - maxLogLength);
                    }
                }
            }
            reader.close();

            String ret = result.toString();
            ret = stripLogHeader(ret);
            return ret;
        } catch (Throwable ex) {
            result.append("\n[error:" + ex.toString() + "]");
            return result.toString();
        } finally {
            // Closes all three streams of the child process; each close is tried separately, so
            // one failure does not skip the others.
            if (process != null) {
                try {
                    process.getOutputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    process.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    process.getErrorStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An empty compareWith matches any input.
     */
    private static boolean containsOrEmpty(String input, String compareWith) {
        return (compareWith.equals("") || input.contains(compareWith));
    }

    public static JSONArray getAllThreadStacks() {
        JSONArray stacks = new JSONArray();
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        if (traces == null) {
            return stacks;
        }
        new StringBuilder("totoal thread number:").append(traces.size());
        try {
            Iterator<Map.Entry<Thread, StackTraceElement[]>> it = traces.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Thread, StackTraceElement[]> entry = it.next();
                StackTraceElement[] stack = entry.getValue();
                // Threads with no stack frames are left out of the array.
                if (stack != null && stack.length != 0) {
                    JSONObject threadInfo = new JSONObject();
                    StringBuffer stackBuilder = new StringBuffer("");
                    for (StackTraceElement ste : stack) {
                        // The limit is checked before each frame, so the text can pass it by one
                        // frame line before the truncation note is added.
                        if (stackBuilder.length() >= maxStackLength) {
                            stackBuilder.append("\n[Stack is too long,has been truncated!]");
                            break;
                        }
                        stackBuilder.append(ste.toString());
                        stackBuilder.append("\n");
                    }

                    threadInfo.put("id", entry.getKey().getId());
                    threadInfo.put("name", entry.getKey().getName());
                    threadInfo.put("stack", stackBuilder.toString());
                    stacks.put(threadInfo);
                }
            }

        } catch (Exception e) {
            // On error the threads collected so far are still returned.
            CrashHandler.leaveBreadcrumb("getAllThreadStack:" + e.toString());
        }

        return stacks;
    }

    private static String stripLogHeader(String ret) {
        // drop a leading partial line when the output does not start with a threadtime date ("MM-dd ")
        if (ret.length() < 6)
            return "";
        if ((ret.charAt(2) == '-') && (ret.charAt(5) == ' '))
            return ret;

        // Without a newline, the single partial line is returned as it is.
        int seperatorIdx = ret.indexOf('\n');
        if (seperatorIdx != -1)
            return ret.substring(seperatorIdx + 1);
        else
            return ret;

    }
}
