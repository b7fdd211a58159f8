/*
 * Lazily created single instance that writes crash logs as timestamped files in a directory and
 * reads them back, with one ReentrantLock shared by saveLog and readFile so a reader never sees a
 * file mid-write. scheduleCheck hands the directory to a LogCleanupThread that runs once after
 * delayTime milliseconds.
 */
package com.netease.nis.bugrpt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class LogFileManager {

    private static LogFileManager instance = null;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Delay before the cleanup pass, in milliseconds; 20000 by default.
     */
    long delayTime = 20 * 1000;


    private LogFileManager() {

    }

    /**
     * Reads the whole file under the lock, appending a newline to every line; on an I/O error the
     * text read so far is returned.
     */
    final String readFile(String fileName) {
        String tmp = "";
        StringBuffer sb = new StringBuffer();
        BufferedReader bfr = null;
        try {
            lock.lock();
            bfr = new BufferedReader(new FileReader(fileName));
            while ((tmp = bfr.readLine()) != null) {
                sb.append(tmp + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public static LogFileManager getInstance() {
        if (instance == null) {
            instance = new LogFileManager();
        }
        return instance;
    }

    /**
     * Does nothing if the directory is missing; otherwise a new single-thread scheduler runs one
     * cleanup pass after delayTime.
     */
    private void scheduleCheck(String crashLogPath) {
        if (BugReportUtils.isFileExist(crashLogPath)) {
            ScheduledExecutorService scheduler = Executors
                    .newScheduledThreadPool(1);
            scheduler.schedule(new LogCleanupThread(this, crashLogPath), delayTime,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Takes seconds: 30 becomes 30000 milliseconds.
     */
    private void setDelayTime(long delaySeconds) {
        delayTime = delaySeconds * 1000;
    }

    public final boolean saveLog(String logInfo, String crashLogPath) {
        // A null or empty path, or empty log text, returns false without writing.
        if (crashLogPath == null || crashLogPath.equals(""))
            return false;
        if (logInfo.equals("")) {
            return false;
        }
        File dir = new File(crashLogPath);
        if (!dir.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist.
            dir.mkdir();
        }
        boolean ret = false;
        long timestamp = System.currentTimeMillis();

        final StringBuffer sb = new StringBuffer();
        sb.append(crashLogPath);
        sb.append(File.separator);
        sb.append("log");
        // With path /sdcard/crash and time 12345 the file is /sdcard/crash/log12345; an existing
        // file of that name is overwritten, not appended to.
        sb.append(((Long) timestamp).toString());
        BufferedWriter fos = null;
        try {
            lock.lock();
            File file = new File(sb.toString());
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new BufferedWriter(new FileWriter(file, false));

            fos.write(logInfo);
            fos.newLine();
            fos.flush();
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();

            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // True only when the text and its trailing newline were written and flushed.
        return ret;
    }
}
