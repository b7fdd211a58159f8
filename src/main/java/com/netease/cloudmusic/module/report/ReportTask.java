/*
 * Sends one report in the background and handles the outcome on completion: runInBackground picks
 * a MusicRepository call by type, and onResult shows a toast for success or an earlier report and
 * passes the raw code to an optional callback. The static helpers build the task without the
 * anonymous flag and start it.
 */
package com.netease.cloudmusic.module.report;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

public class ReportTask extends NeteaseAsyncTask<Void, Void, Integer> {
    /**
     * Receives the raw result code, including 0 for unknown types, whether or not a toast was
     * shown.
     */
    public interface ReportCallback {
        void onResult(int result);
    }

    private int type;
    private long commentId;
    private String content;
    private long id;
    private String origin;
    private boolean useAnonymous;
    private String reason;
    private int resourceCategoryId;
    private ReportCallback callback;

    ReportTask(Context context, int type, long commentId, String content, String origin,
               boolean useAnonymous, long id, int resourceCategoryId, String reason,ReportCallback callback) {
        super(context, "");
        this.type=type;
        this.commentId=commentId;
        this.content=content;
        this.origin=origin;
        this.useAnonymous=useAnonymous;
        this.id=id;
        this.resourceCategoryId=resourceCategoryId;
        this.reason=reason;
        this.callback=callback;
    }

    // The report request depends on the type; unknown types yield 0.
    @Override
    protected Integer runInBackground(Void... params) {
        MusicRepository repository = ApiClient.getRepository();
        int rs=0;
        // Each type reads a different set of fields: all send commentId and reason, type 1 adds
        // content, origin and useAnonymous, type 4 adds id, type 5 adds resourceCategoryId.
        if(type==1){
            rs=repository.addUserAction(content,commentId,origin,useAnonymous,reason);
        }else if(type==2){
            rs=repository.updateStatus(commentId,reason);
        }else if(type==3){
            rs=repository.getCountForName(commentId,reason);
        }else if(type==4){
            rs=repository.saveComment(commentId,id,reason);
        }else if(type==5){
            rs=repository.updateValue(resourceCategoryId,commentId,reason);
        }
        return rs;
    }

    @Override
    protected void onResult(Integer result) {
        // 200 means success; -1 means already reported, showing alreadyReportedUser for types 2
        // and 3 and alreadyReportedComment otherwise; any other code shows no toast.
        if (result == 200) {
            PlaybackDialogs.showToastResId(R.string.reportSuccess);
        } else if (result == -1) {
            if (type != 2 && type != 3) {
                PlaybackDialogs.showToastResId(R.string.alreadyReportedComment);
            } else {
                PlaybackDialogs.showToastResId(R.string.alreadyReportedUser);
            }
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public static void report(Context context, int type, long commentId, String content, String origin, long id,int resourceCategoryId ,String reason, ReportCallback callback) {
        // useAnonymous is always false on this path.
        new ReportTask(context, type, commentId, content, origin, false,id,resourceCategoryId,reason,callback).execute();
    }

    /**
     * Same as report, under another name.
     */
    public static void submitReport(Context context, int type, long commentId, String content, String origin, long id, int resourceCategoryId, String reason, ReportCallback callback) {
        report(context, type, commentId, content, origin, id, resourceCategoryId, reason, callback);
    }
}
