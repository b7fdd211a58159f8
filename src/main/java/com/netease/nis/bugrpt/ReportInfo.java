/*
 * Holds the fields of one report: app id and info, log name, detail and ANR text, plus optional
 * log and thread arrays. Its setters ignore null and keep the previous value.
 */
package com.netease.nis.bugrpt;

import android.content.Context;

import org.json.JSONArray;

public final class ReportInfo {
    String appId = "";
    String appInfo = "";
    String logName = "";
    String reportDetail = "";
    String anrMessage = "";
    JSONArray logs = null;
    JSONArray threads = null;

    /**
     * A null appInfo is stored as an empty string so later reads need no null check.
     */
    public ReportInfo(String appid, String appInfo) {
        appId = appid;
        if(appInfo != null){
            this.appInfo = appInfo;
        }else{
            this.appInfo = "";
        }
    }

    private void setLogs(JSONArray logs){
        if(logs != null){
            this.logs = logs;
        }
    }

    private void setThreads(JSONArray threads){
       if(threads != null){
           this.threads = threads;
       }
    }



    private String getAppId() {
        return appId;
    }

    private String getAppInfo(){
        return appInfo;
    }

    private String getLogName() {
        return logName;
    }

    private String getReportDetail() {
        return reportDetail;
    }


    private static String getDeviceInfo(Context context) {
        return LogCollector.getLogcat(context);
    }

    private JSONArray getLogsArray(){
        return logs;
    }

    /**
     * Without a stored array this collects the current stacks from LogCollector on each call.
     */
    private JSONArray getThreadsArray(){
        if(threads != null){
            return threads;
        }else{
            return LogCollector.getAllThreadStacks();
        }
    }

    public final void setLogName(String name) {
        if (name != null) {
            logName = name;
        }
    }

    private void setReportDetail(String reportDetail) {
        if (reportDetail != null) {
            this.reportDetail = reportDetail;
        }

    }

    /**
     * True only for a non-empty logName containing userlog or catched, so userlog_3 gives true and
     * crash_3 gives false.
     */
    private boolean isUserLogOrCatched(){
        if(!logName.equals("")){
            if(logName.contains("userlog") || logName.contains("catched")){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }

    }

}
