/*
 * Background task that uploads saved crash log files from one directory and deletes each after a
 * successful upload, reading them through the owning LogFileManager so reads take its lock.
 */
package com.netease.nis.bugrpt;

import java.io.File;

/**
 * 日志处理进程，同时也负责清理日志
 *
 */

public final class LogCleanupThread extends Thread implements Runnable {

    final LogFileManager owner;

    private String dirPath = "";
    private final static int MAX_FILE_SIZE = 200 * 1024;
    private final static int MAX_DELETE_COUNT = 10;

    public LogCleanupThread(LogFileManager logFileManager, String crashLogPath) {
        super();
        owner = logFileManager;
        dirPath = crashLogPath;
    }

    @Override
    public final void run() {
        try {
            int cnt = 0;
            File dir = new File(dirPath);
            File[] files = dir.listFiles();
            if (files == null || files.length <= 0)
                return;
            File file;
            int len = files.length;
            for (int i = 0; i < len; i++) {
                file = files[i];
                if (file.isFile()) {
                    String file_path = file.getAbsolutePath();
                    String data = owner.readFile(file_path);
                    // Files of 200*1024 characters or more are deleted without being uploaded.
                    if(data.length() >= MAX_FILE_SIZE){
                        file.delete();
                        continue;
                    }
                    // A failed upload ends the run, leaving this and later files for a later pass.
                    if (!CrashUploader.upload(data, UploadType.TYPE_CRASH, true)) {
                        return;
                    }
                    file.delete();
                    cnt++;
                    // cnt counts successful uploads, so the run stops after the eleventh.
                    if (cnt > MAX_DELETE_COUNT) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
