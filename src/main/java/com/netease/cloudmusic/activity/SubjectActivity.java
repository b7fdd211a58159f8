/*
 * Shows a web page for either a subject (resType 6) or an activity detail (resType -3) and adds a
 * bottom bar of like, comment and share counts. The static start overloads put id, title, resType
 * and paramType into an Intent, and reloadWithIntent reads them back to start SubjectTask or
 * ActivityDetailTask. Each task fetches its model from ApiClient in the background, stores it in
 * the subject or activityDetail field, fills the counters and loads the model's URL into the
 * inherited webView. The click listeners and the options menu read those same fields, so they do
 * nothing until a fetch has succeeded.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.ActivityDetail;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.module.datapackage.ProxyUtils;
import com.netease.cloudmusic.module.report.AntiSpam;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.SelectorDrawables;

import org.xjy.android.nova.text.CountFormatter;

import java.util.ArrayList;

/**
 * For resType 6 both subject and activityDetail stay null until the first fetch returns, so every
 * handler checks for null first.
 */
public class SubjectActivity extends WebViewActivity {

    private Subject subject;
    private LinearLayout likeContainer;
    private ImageView likeIcon;
    private TextView likeCountView;
    private TextView commentCountView;
    private TextView shareCountView;
    private int resType;
    private String paramType;
    private ActivityDetail activityDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the launch intent only after super.onCreate, because reloadWithIntent uses views
        // such as likeContainer that must already be found.
        reloadWithIntent(getIntent());
        LogWriter.logEvent("o121");
    }

    @Override
    protected void onHasMusic() {
        // Binds the views that the tasks and listeners later write to; the comment and share
        // listeners branch on resType each time they are clicked, so they keep working after a
        // reload changes the type.
        setContentView(R.layout.activity_subject);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        likeContainer = (LinearLayout) findViewById(R.id.like);
        likeIcon = (ImageView) findViewById(R.id.likeLabel);
        likeCountView = (TextView) findViewById(R.id.likeCount);

        LinearLayout commentContainer = (LinearLayout) findViewById(R.id.comment);
        commentCountView = (TextView) findViewById(R.id.commentCount);
        LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share);
        shareCountView = (TextView) findViewById(R.id.shareCount);

        // The selector mixes a translucent black (alpha 0x19) with a fully transparent drawable,
        // giving the row a light press highlight.
        commentContainer.setBackgroundDrawable(SelectorDrawables.createSelector(new ColorDrawable(0x19000000), null, null, new ColorDrawable(0)));
        commentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("o1212");
                if(resType == 6){
                    if (subject != null) {
                        Profile creator = subject.getCreator();
                        // Passes the creator's user id, or 0 when the subject has no creator, with
                        // 6 as the last argument to match the subject type.
                        ResourceCommentActivity.start(SubjectActivity.this, subject.getThreadId(), creator == null ? 0: creator.getUserId(), 0, 6);
                    }
                }else if(resType == -3){
                    if(activityDetail!=null&&activityDetail.getMainResource()!=null){
                        // Activity details open comments by their own thread id with zero for the
                        // other ids, and only once a main resource exists.
                        ResourceCommentActivity.start(SubjectActivity.this, activityDetail.getThreadId(),0, 0, 0);
                    }
                }
            }
        });

        shareContainer.setBackgroundDrawable(SelectorDrawables.createSelector(new ColorDrawable(0x19000000), null, null, new ColorDrawable(0)));
        shareContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("o1211");
                if(resType == 6){
                    if (subject != null) {
                        new ShareDialog(SubjectActivity.this, subject,6, null).show();
                    }
                }else if(resType == -3){
                    if(activityDetail!=null&&activityDetail.getMainResource()!=null){
                        // Shares the activity's main resource together with its own resource type
                        // rather than a fixed type.
                        new ShareDialog(SubjectActivity.this, activityDetail.getMainResource(),activityDetail.getMainResourceType(), null).show();
                    }
                }
            }
        });
    }

    @Override
    protected void reloadWithIntent(Intent intent) {
        super.reloadWithIntent(intent);

        long id = intent.getLongExtra("id", 0);
        String title = intent.getStringExtra("title");
        // A missing res_type defaults to -1, which matches neither branch below, so no data is
        // fetched and the comment and share rows do nothing.
        resType = intent.getIntExtra("res_type", -1);
        paramType = intent.getStringExtra("param_type");
        // The title extra is filled from the threadId argument of start, so the bar shows it until
        // a fetched title replaces it, or the app name when it is empty.
        if (TextUtils.isEmpty(title)) {
            setTitle(R.string.appName);
        } else {
            setTitle(title);
        }

        titleLocked = true;

        // Only subjects can be liked; for any other type the like row and its divider are removed.
        if(resType == 6){
            likeContainer.setBackgroundDrawable(SelectorDrawables.createSelector(new ColorDrawable(0x19000000), null, null, new ColorDrawable(0)));
            likeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (subject != null) {
                        // The like state is read when the click happens, so the callback knows
                        // whether this was a like or an unlike even if the subject changes before
                        // the request returns.
                        LikeTask.LikeType initialType = subject.isLiked() ?  LikeTask.LikeType.UnlikeSubject : LikeTask.LikeType.LikeSubject;
                        LikeTask.LikeType type = subject.isLiked() ?  LikeTask.LikeType.UnlikeSubject : LikeTask.LikeType.LikeSubject;
                        type.setId(subject.getThreadId());
                        LikeTask.like(SubjectActivity.this, type, new LikeTask.LikeCallback() {
                            @Override
                            public void onLike(int code) {
                                // Only code 1 updates the screen; any other result leaves the icon
                                // and count as they were. Example: a count of 41 that is not yet
                                // liked becomes 42 with the praised icon.
                                if (code == 1) {
                                    if (initialType == LikeTask.LikeType.LikeSubject) {
                                        long likeCount = subject.getLikedCount() + 1;
                                        subject.setLikedCount(likeCount);
                                        subject.setLiked(true);
                                        likeIcon.setImageResource(R.drawable.btmlay_icn_praised);
                                        likeCountView.setText(CountFormatter.format(likeCount,3));
                                    } else {
                                        // An unlike lowers the local count by one and restores the
                                        // outline icon without refetching the subject.
                                        long likeCount = subject.getLikedCount() - 1;
                                        subject.setLikedCount(likeCount);
                                        subject.setLiked(false);
                                        likeIcon.setImageResource(R.drawable.btmlay_icn_praise);
                                        likeCountView.setText(CountFormatter.format(likeCount,3));
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }else{
            likeContainer.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }

        ProxyUtils.switchProxy(true);

        if(resType == 6){
            // The id is wrapped in a Long array because the task's doInBackground casts its params
            // to Long[] and reads only the first element.
            new SubjectTask(this).doExecute(new Long[]{id});
        }else if(resType == -3){
            new ActivityDetailTask(this).doExecute(new Long[]{id});
        }
    }

    @Override
    protected void configureCookies(CookieManager cookieManager) {
        // Sends the screen density to the API host as a cookie; a density of 3.0, for example,
        // produces the cookie density=3.0.
        cookieManager.setCookie(ApiRequest.host, "density=" + getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The report item is added only for a loaded subject whose creator is neither the
        // signed-in user nor whitelisted by AntiSpam; showSubject calls invalidateOptionsMenu so
        // this check runs again once the data arrives.
        if (subject != null && subject.getCreator() != null) {
            long creatorId = subject.getCreator().getUserId();
            if (creatorId != SessionManager.getInstance().getUserId() && !AntiSpam.isWhitelisted(creatorId)) {
                MenuItem reportItem = menu.add(0, 100, 100, R.string.report);
                MenuItemCompat.setShowAsAction(reportItem.setIcon(R.drawable.actionbar_menu_icn_report), MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Item id 100 is the report entry added above; it files a report using the fixed type code
        // 4001 and the subject id.
        if (item.getItemId() == 100 && subject != null) {
            ReportDialog.reportByType(this, 4001, subject.getId());
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // handleWebBackPress runs first, then the page history is used unless a history clear is
        // pending, and only then does the activity close.
        if (!handleWebBackPress()) {
            if (webView.canGoBack() && !clearHistoryPending) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected boolean fitsStatusBar() {
        return true;
    }

    public static void launch(Context context, long subjectId, String threadId) {
        start(context, subjectId, threadId);
    }

    public static void launch(Context context, long id, String threadId, int resType, ArrayList<String> params) {
        start(context, id, threadId, resType, params);
    }

    /**
     * Every overload ends in the six-argument start, with resType 6 and null params and paramType
     * as defaults.
     */
    public static void start(Context context, long subjectId, String threadId) {
        start(context, subjectId, threadId, null);
    }

    public static void start(Context context, long subjectId, String threadId, ArrayList<String> params) {
        start(context, subjectId,threadId, 6, params);
    }

    public static void start(Context context, long id, String threadId, int resType, ArrayList<String> params) {
        start(context, id,threadId, resType,params,null);
    }

    public static void start(Context context, long id, String threadId, int resType, ArrayList<String> params,
                             String paramType) {
        Intent intent = new Intent(context, SubjectActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", threadId);
        intent.putExtra("res_type", resType);
        intent.putExtra("param_type",paramType);
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    class SubjectTask extends NeteaseAsyncTask {
        SubjectTask(Context context) {
            super(context,"");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSubject((Long[]) params);
        }

        @Override
        protected void onTaskResult(Object result) {
            showSubject((Subject) result);
        }

        protected Subject fetchSubject(Long... ids) {
            return ApiClient.getInstance().getSubject(ids[0]);
        }

        protected void showSubject(Subject subject) {
            // Results that arrive after the activity starts finishing, or a failed fetch that
            // returns null, are dropped, so the field and views stay as they were.
            if (isFinishing() || subject == null) {
                return;
            }

            SubjectActivity.this.subject = subject;

            String title = SubjectActivity.this.subject.getMainTitle();
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }

            // The subject is now set, so rebuilding the menu lets onCreateOptionsMenu decide
            // whether to offer the report item.
            invalidateOptionsMenu();

            likeIcon.setImageResource(SubjectActivity.this.subject.isLiked() ? R.drawable.btmlay_icn_praised : R.drawable.btmlay_icn_praise);
            likeCountView.setText(CountFormatter.format(SubjectActivity.this.subject.getLikedCount(),3));

            commentCountView.setText(CountFormatter.format(SubjectActivity.this.subject.getCommentCount(),3));
            shareCountView.setText(CountFormatter.format(SubjectActivity.this.subject.getShareCount(),3));

            if (webView != null) {
                String url = SubjectActivity.this.subject.getUrl();
                // Append the client type, followed by the extra parameter when one was passed
                if(paramType==null){
                    url = url.contains("?") ? url + "&type=ac" : url + "?type=ac";
                }else{
                    url = url.contains("?") ? url + "&type=android" : url + "?type=android";
                    url = url + paramType;
                }
                webView.loadUrl(url);
            }
        }
    }

    class ActivityDetailTask extends NeteaseAsyncTask {
        ActivityDetailTask(Context context) {
            super(context,"");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDetail((Long[]) params);
        }

        @Override
        protected void onTaskResult(Object result) {
            // The cast relies on doInBackground returning the object from fetchDetail.
            showDetail((ActivityDetail) result);
        }


        protected ActivityDetail fetchDetail(Long... ids) {
            return ApiClient.getInstance().getActivityDetail(ids[0]);
        }

        protected void showDetail(ActivityDetail detail) {
            if (isFinishing() || detail == null) {
                return;
            }

            // Unlike the subject path, no like state is shown here, because the like row was
            // hidden for this type in reloadWithIntent.
            SubjectActivity.this.activityDetail = detail;

            String title = SubjectActivity.this.activityDetail.getTitle();
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }

            commentCountView.setText(CountFormatter.format(SubjectActivity.this.activityDetail.getCommentCount(),3));
            shareCountView.setText(CountFormatter.format(SubjectActivity.this.activityDetail.getShareCount(),3));

            if (webView != null) {
                String url = SubjectActivity.this.activityDetail.getUrl();
                // The detail URL is loaded unchanged, with no type parameter added.
                webView.loadUrl(url);
            }
        }

        @Override
        protected void onError2(Throwable error) {
            super.onError2(error);
            // A failed detail fetch closes the screen after the base error handling, since nothing
            // else is loaded for this type; SubjectTask does not do this.
            finish();
        }
    }
}
