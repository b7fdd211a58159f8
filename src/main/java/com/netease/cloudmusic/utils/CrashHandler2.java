/*
 * Builds a crash report for an uncaught exception, then passes the exception on to the handler
 * that was the default when this object was constructed. The report has a tab-separated first line
 * (version name and code, SDK level, local time) followed by the stack trace. It is written to a
 * file when a log directory is given and sent as an HTTP GET when a report URL is set. The
 * exception then goes to Analytics, and finally to the chained handler.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.os.Build;

import com.netease.analytics.Analytics;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Date;

public class CrashHandler2 implements Thread.UncaughtExceptionHandler {

    /**
     * The default handler in place when the constructor ran, or null if there was none.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private String reportUrl = null;
    private String logDir;

    /**
     * Build this before making it the default handler, because the constructor captures the
     * current default to chain to. A null logDir turns off file output.
     */
    public CrashHandler2(Context context, String logDir) {
        this.context = context;
        this.logDir = logDir;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);

        String log = String.format("%s\t%s\t%s\n%s",
                        NeteaseMusicUtils.getVersionName(context) + "_" + NeteaseMusicUtils.getVersionCode(context),
                        Build.VERSION.SDK_INT,
                        new Date().toLocaleString(),
                        sw.toString());

        pw.close();

        if (logDir != null) {
            // Files are named by the current epoch milliseconds, so each crash gets its own file
            // unless two happen in the same millisecond.
            writeLogFile(log, System.currentTimeMillis() + ".stacktrace");
        }

        if (reportUrl != null) {
            uploadLog(log);
        }

        // Report crash to Analytics
        try {
            // Wrapping keeps ex as the cause. Only a NullPointerException is swallowed here, so in
            // that case the chaining below still runs.
            Analytics.getInstance().reportException(new Exception(ex));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Called last, so the log file and report are done before control passes on.
        // With no handler installed before this one, there is none to pass on to.
        if (defaultHandler != null)
        defaultHandler.uncaughtException(thread, ex);
    }

    private void writeLogFile(String log, String name) {
        try {
            FileOutputStream fos = new FileOutputStream(logDir + "/" + name);
            fos.write(log.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole log is URL-encoded with the platform default charset and appended to reportUrl, so
     * reportUrl must end where a query value begins. Any failure is printed and ignored.
     */
    private void uploadLog(String log) {
        try {
            new HttpRequest(reportUrl + URLEncoder.encode(log)).getResponseString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
