/*
 * Shows a list dialog of report reasons for one target and sends the chosen reason on: the static
 * entry points fix a report type from 1 to 5, and the constructor builds and shows the dialog at
 * once, so creating an instance is the whole call. Picking the last reason opens ReportActivity
 * with every field; the others start a ReportTask directly.
 */
package com.netease.cloudmusic.module.report;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.ReportActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;

public class ReportDialog {

    private int reportType;
    private long targetId;  // the id of the thing to be reported
    private String title;
    private String subtitle;
    /**
     * Second id, set only by reportWithExtraId; passed on as the task's id.
     */
    private long extraId;
    /**
     * Set only by reportByType, to the caller's type code; reaches ReportTask as
     * resourceCategoryId.
     */
    private int subType;

    private ReportDialog(final Context context, final int reportType, final long targetId, String title, String subtitle, long extraId, int subType) {
        this.reportType = reportType;
        this.targetId = targetId;
        this.title = title;
        this.subtitle = subtitle;
        this.extraId = extraId;
        this.subType = subType;

        LogWriter.logEvent("");
        final int[] reasons;
        // Comment reports (type 1) get the advertising reason as an extra first entry, so their
        // list holds six reasons and the others five.
        if (this.reportType == 1) {
            reasons = new int[]{R.string.reportReasonAd, R.string.reportReasonPorn, R.string.reportReasonAbuse, R.string.reportReasonIllegal, R.string.reportReasonInfringe, R.string.reportReasonOther};
        } else {
            reasons = new int[]{R.string.reportReasonPorn, R.string.reportReasonAbuse, R.string.reportReasonIllegal, R.string.reportReasonInfringe, R.string.reportReasonOther};
        }
        // The last reason opens the full report screen; the others report right away.
        DialogHelper.createListDialog(context, Integer.valueOf(R.string.reportReason), reasons, null,-1, new ChoiceListAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(MaterialDialog which, View itemView, int position, CharSequence text) {
                super.onItemSelected(which, itemView, position, text);
                if (position == reasons.length - 1) {
                    LogWriter.logEvent("");
                    ReportActivity.startReport(context, ReportDialog.this.reportType, ReportDialog.this.targetId,
                        ReportDialog.this.title, ReportDialog.this.subtitle, ReportDialog.this.extraId,ReportDialog.this.subType);
                } else {
                    // Only the advertising reason on a comment builds the task itself, with
                    // useAnonymous true, while ReportTask.report always passes false; title and
                    // subtitle travel as the task's content and origin, and the reason as its
                    // displayed text.
                    if (ReportDialog.this.reportType == 1 && position == 0) {
                        LogWriter.logEvent("");
                        new ReportTask(context, ReportDialog.this.reportType, ReportDialog.this.targetId,
                            ReportDialog.this.title, ReportDialog.this.subtitle, true, ReportDialog.this.extraId,ReportDialog.this.subType,
                                context.getString(reasons[position]),null).execute();
                    } else {
                        ReportTask.report(context, ReportDialog.this.reportType, ReportDialog.this.targetId,
                            ReportDialog.this.title, ReportDialog.this.subtitle,ReportDialog.this.extraId,ReportDialog.this.subType,
                                context.getString(reasons[position]),null);
                    }

                    // Shifting non-comment positions by one gives each shared reason the same
                    // case: the porn reason is position 1 for comments and 0 otherwise, both case
                    // 1; advertising lands on 0 and matches no case.
                    switch (position + (ReportDialog.this.reportType == 1 ? 0 : 1)) {
                        case 1:
                            LogWriter.logEvent("");
                            break;
                        case 2:
                            LogWriter.logEvent("");
                            break;
                        case 3:
                            LogWriter.logEvent("");
                            break;
                        case 4:
                            LogWriter.logEvent("");
                            break;
                    }
                }
            }
        }).getBuilder().show();
    }

    /**
     * Entry points for types 1 to 4; only comment reports carry a title and subtitle, and only
     * reportWithExtraId a second id.
     */
    public static void reportComment(Context context, long commentId, String title, String subtitle) {
        new ReportDialog(context, 1, commentId, title, subtitle,0,0);
    }

    public static void reportUser(Context context, long userId) {
        new ReportDialog(context, 2, userId, null, null,0,0);
    }

    public static void reportCollection(Context context, long collectionId) {
        new ReportDialog(context, 3, collectionId, null, null,0,0);
    }

    public static void reportWithExtraId(Context context, long mainId, long extraId) {
        new ReportDialog(context, 4, mainId, null, null, extraId,0);
    }

    /** show: the name AlbumFragment calls reportByType by. */
    public static void show(Context context, int type, long id) {
        reportByType(context, type, id);
    }

    /**
     * Always reports with type 5, keeping the caller's code as subType; only 1001, 2001, 4001 and
     * 5001 log an event first, and other codes still open the dialog.
     */
    public static void reportByType(Context context, int type, long id) {
        switch (type){
            case 1001:
                LogWriter.logEvent("");
                break;
            case 2001:
                LogWriter.logEvent("");
                break;
            case 4001:
                LogWriter.logEvent("");
                break;
            case 5001:
                LogWriter.logEvent("");
                break;
        }
        new ReportDialog(context,5, id,null, null, 0,type);
    }
}
