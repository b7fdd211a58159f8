/*
 * Uploads one crash report, either as a started thread or as a task on the owning handler's
 * executor. run checks the daily limit, has the handler build the form body, uploads it, and saves
 * the body to the crash log folder if the upload fails. needFlush is shared by run and flush, so a
 * body already uploaded or saved is not written again.
 */
package com.netease.nis.bugrpt;

public class CrashHandler$CrashHandleThread extends Thread implements Runnable {
    /**
     * Owning handler: builds the request body, holds the crash log folder and keeps the daily
     * crash counter.
     */
    final CrashHandler handler;
    private boolean needFlush = true;
    private ReportInfo report;
    private String reportBody = "";
    private boolean async = true;

    public CrashHandler$CrashHandleThread(CrashHandler handler, ReportInfo report) {
        this.handler = handler;
        this.report = report;
    }

    /**
     * Saves only a body that has been built and is neither uploaded nor saved yet; needFlush stays
     * true when saveLog reports failure, so a later call tries again.
     */
    public synchronized void flush() {
        if (this.needFlush && !this.reportBody.equals("")) {
            this.needFlush = !LogFileManager.getInstance().saveLog(this.reportBody, this.handler.crashLogPath);
        }

    }

    @Override
    public void run() {
        try {
            String logName = this.report.logName;
            boolean isUserLog = false;
            if (!logName.equals("") && (logName.contains("userlog") || logName.contains("catched"))) {
                isUserLog = true;
            }

            // User logs and caught exceptions bypass the daily crash limit
            if (isUserLog || !this.handler.isOverDailyLimit()) {
                StringBuilder runing = new StringBuilder();
                runing.append(Thread.currentThread().getName()).append(" is runing");
                this.reportBody = this.handler.buildRequestBody(this.report);
                boolean success = CrashUploader.upload(this.reportBody, UploadType.TYPE_CRASH, this.async);
                if (!success) {
                    this.flush();
                } else {
                    // Marks the body as sent, so the flush that sendReportsToServer makes after
                    // join does not save it a second time.
                    this.needFlush = false;
                    if (!isUserLog) {
                        this.handler.incrementCrashTimes();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public CrashHandler$CrashHandleThread setAsyn(boolean async) {
        this.async = async;
        return this;
    }
}
