/*
 * Base for the app's background tasks: runs work on one shared cached thread pool, shows an
 * optional loading dialog meanwhile, and routes the outcome back on the main thread.
 * doInBackground calls the subclass's background step and stores any Throwable in error instead of
 * throwing. onPostExecute then either shows the error with showError and calls onError2, or calls
 * onResult, and does neither once the owning activity or fragment is gone. Cancelling the dialog
 * cancels the task, and callers start a task with start or one of its aliases.
 */
package com.netease.cloudmusic.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.ErrorCodeException;
import com.netease.cloudmusic.exception.ErrorMessageException;
import com.netease.cloudmusic.exception.ForbiddenException;
import com.netease.cloudmusic.exception.FrequencyLimitException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.exception.NoSongsException;
import com.netease.cloudmusic.exception.RegionBlockedException;
import com.netease.cloudmusic.exception.ServiceUnavailableException;
import com.netease.cloudmusic.exception.UnauthorizedException;
import com.netease.cloudmusic.exception.UserNotFoundException;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.ui.LoadingDialog;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class NeteaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * One cached pool serves every task and every submit call. It creates threads as work arrives
     * and reuses idle ones, so tasks run side by side rather than one after another.
     */
    private static final ExecutorService threadPool=Executors.newCachedThreadPool();
    protected BaseFragment fragment;
    /**
     * Set by doInBackground or by guardedPool and read in onPostExecute. While it is non-null it
     * takes the place of the result, which is then null.
     */
    protected Throwable error = null;
    /**
     * Created exactly when loadingText is set, so every use below checks loadingText first and
     * never touches a dialog that does not exist.
     */
    private LoadingDialog progressDialog;
    private String loadingText = null;
    protected Context context;

    /**
     * With isLocalMusic set, no dialog is made whatever the text. An empty string still counts as
     * text and gets a dialog, as ProfileTask shows.
     */
    public NeteaseAsyncTask(Context context, String loadingText, boolean isLocalMusic) {
        this.context = context;
        if (!isLocalMusic && loadingText != null) {
            this.loadingText = loadingText;
            progressDialog = new LoadingDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    public final AsyncTask<Params, Progress, Result> loadData(Params... params) {
        return start(params);
    }

    public final AsyncTask<Params, Progress, Result> start(Params... params) {
        // A running task returns null and starts nothing. A finished task passes this check, but
        // AsyncTask rejects a second execution with IllegalStateException.
        if (getStatus() != Status.RUNNING) {
            // Before API 11 the framework's own execute is used, so guardedPool and the shared
            // pool are bypassed there.
            if (android.os.Build.VERSION.SDK_INT < 11)
            {
              return execute(params);
            }
            // Once the pool has been shut down, start returns null without running the task.
            if(!threadPool.isShutdown()){
                return executeOnExecutor(guardedPool, params);
            }
        }
        return null;
    }

    /**
     * The pool for this task. A subclass that overrides doInBackground itself bypasses its guard: what
     * it throws ends its run here and goes to the main thread the way a caught error goes.
     */
    private final Executor guardedPool = new Executor() {
        @Override
        public void execute(final Runnable command) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } catch (RuntimeException e) {
                        // An exception that carries a cause is unwrapped to it, so the error
                        // stored and shown is the inner one.
                        final Throwable cause = e.getCause() != null ? e.getCause() : e;
                        cause.printStackTrace();
                        // Posting to the main looper makes the error assignment and onPostExecute
                        // run on the UI thread, as in a normal finish, with a null result.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                error = cause;
                                onPostExecute(null);
                            }
                        });
                    }
                }
            });
        }
    };

    public static void submit(final Runnable run) {
        // Runs plain work on the shared pool outside any task: there is no dialog and no context
        // check, and a failure is only logged.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    run.run();
                } catch (Throwable t) {
                    Log.e("NeteaseMusicAsyncTask", "submitted task failed", t);
                }
            }
        });
    }

    public NeteaseAsyncTask(Context context) {
        // The cast selects the String constructor; a null text means no loading dialog.
        this(context, (String) null);
    }

    public NeteaseAsyncTask(Context context, BaseFragment fragment) {
        this(context);
        this.fragment = fragment;
    }

    public NeteaseAsyncTask(Context context, String loadingText) {
        this(context, loadingText, false);
    }

    public NeteaseAsyncTask(Context context, int resId) {
        // Resolves the text with context.getString, so this constructor needs a non-null context.
        this(context, context.getString(resId));
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A subclass implements either runInBackground or realDoInBackground, and either onResult or
     * realOnPostExecute; the base of each pair hands on to the other.
     */
    protected Result runInBackground(Params... params) {
        // Each default link calls the next, ending in loadPlayStatesInBackground, which throws. A
        // subclass overrides any one link, and the links after it are then never reached.
        return doInBackgroundBind(params);
    }

    protected Result doInBackgroundBind(Params... params) {
        return publishInBackground(params);
    }

    protected Result publishInBackground(Params... params) {
        return realDoInBackground(params);
    }

    protected Result realDoInBackground(Params... params) {
        return doInBackgroundInner(params);
    }

    /** The background step under the names the partner login and friends' tracks pages implement. */
    protected Result doInBackgroundInner(Params... params) {
        return loadTracksInBackground(params);
    }

    protected Result loadTracksInBackground(Params... params) {
        return loadPlayStatesInBackground(params);
    }

    /** The background step under the name the playlist sheet implements. */
    protected Result loadPlayStatesInBackground(Params... params) {
        // doInBackground catches this like any other failure. A task with no background step
        // therefore ends in showError's unknown-error toast.
        throw new UnsupportedOperationException(getClass().getName() + " implements neither runInBackground nor realDoInBackground");
    }

    protected void onResult(Result result) {
        // The result chain mirrors the background one and ends in refreshAfterLoad, which does
        // nothing, so a subclass that overrides no link silently drops its result.
        onTaskResult(result);
    }

    protected void onTaskResult(Result result) {
        onPublishFinished(result);
    }

    protected void onPublishFinished(Result result) {
        realOnPostExecute(result);
    }

    protected void realOnPostExecute(Result result) {
        onPostExecuteInner(result);
    }

    /** The result step under the names the partner login, friends' tracks and message pages implement. */
    protected void onPostExecuteInner(Result result) {
        addTracksToList(result);
    }

    protected void addTracksToList(Result result) {
        onPostResult(result);
    }

    protected void onPostResult(Result result) {
        onResultReceived(result);
    }

    /** The result step under the names the share page and the playlist sheet implement. */
    protected void onResultReceived(Result result) {
        refreshAfterLoad(result);
    }

    protected void refreshAfterLoad(Result result) {
    }

    protected void realOnProgressUpdate(Progress... values) {
    }

    protected void onError(Throwable e) {
        // onError2 calls onError, which calls onTaskError. A subclass that overrides onError2
        // without calling super cuts off the other two.
        onTaskError(e);
    }

    /** onError under the name the friends' tracks page implements. */
    protected void onTaskError(Throwable e) {
    }

    public final AsyncTask<Params, Progress, Result> doExecute(Params... params) {
        return start(params);
    }

    public final AsyncTask<Params, Progress, Result> executeTask(Params... params) {
        return start(params);
    }

    protected void onTaskCancelled() {
    }

    protected void onProgress(Progress... values) {
    }

    protected void onError2(Throwable e) {
        onError(e);
    }

    private boolean isContextGone() {
        // Only a BaseActivity context is checked for finishing; any other Activity counts as
        // alive. The fragment counts only when one was set.
        return context == null
                || (context instanceof BaseActivity && ((BaseActivity) context).isFinishing())
                || (fragment != null && !fragment.isAdded());
    }

    @Override
    protected Result doInBackground(Params... params) {
        if(context!=null){
            // Pool threads are reused, so this name stays on the thread until a later task with a
            // context renames it.
            Thread.currentThread().setName(this.getClass().getName()+"#"+context.getClass().getName());
        }
        try {
            return runInBackground(params);
        } catch (Throwable e) {
            e.printStackTrace();
            this.error = e;
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (loadingText != null) {
            // Dismissing the dialog with back cancels a task that is still running; AsyncTask then
            // calls onCancelled instead of onPostExecute.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (getStatus() != Status.FINISHED) {
                        cancel(true);
                    }
                }
            });
            // A context that is already gone at start cancels the task before any dialog is shown.
            if (isContextGone()) {
                cancel(true);
            } else {
                progressDialog.show();
            }
        }
    }

    @Override
    @Deprecated
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Once the context is gone, no error display and no callback run; the dialog is dismissed
        // only while its window is still attached (a destroyed activity has taken it down already).
        if (isContextGone()) {
            if (loadingText != null && progressDialog.isShowing()
                    && progressDialog.getWindow().getDecorView().getWindowToken() != null) {
                progressDialog.dismiss();
            }
            return;
        }
        if (loadingText != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // showError runs before onError2, so a subclass's own error handling comes after the
        // toast.
        if (error != null) {
            showError(error,context);
            onError2(error);
        } else {
            onResult(result);
        }
    }

    public static void showError(Throwable error, Context context) {
        // For a non-Activity theme wrapper the base context is used, so a wrapped Activity still
        // passes the Activity checks below.
        if(!(context instanceof Activity)
                && context instanceof ContextThemeWrapper){
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        // The first matching branch wins, so an error that is an instance of several listed types
        // gets the earliest branch.
        if (error instanceof RegionBlockedException) {
            // Region errors show nothing outside an Activity. Inside one, code 2 also runs the
            // login-timeout handling and code 4 shows the foreign-IP toast; other codes show
            // nothing.
            if (context instanceof Activity) {
                if (((RegionBlockedException) error).getCode() == 2) {
                    NeteaseMusicUtils.handleLoginTimeout(context);
                    PlaybackDialogs.showToastRes(context, R.string.loginTimeout);
                } else if (((RegionBlockedException) error).getCode() == 4) {
                    PlaybackDialogs.showToastRes(context, R.string.foreignIp);
                }
            } else {
                Log.d("NeteaseMusicAsyncTask", "context not activity");
            }
        } else if (error instanceof ApiException) {
            int code = ((ApiException) error).getCode();
            // Code 2 picks its message by connectivity: a network error with a network, no network
            // without one. RewardInfoTask maps IOException to code 2 and JSONException to code 1,
            // which is the server-error toast.
            if (code == 2) {
                PlaybackDialogs.showToastRes(context, NeteaseMusicUtils.isNetworkAvailable() ? R.string.netError : R.string.noNetwork);
            } else if (code == 1) {
                PlaybackDialogs.showToastRes(context, R.string.serverError);
            } else if (code == 3) {
                PlaybackDialogs.showToastRes(context, R.string.notFound404);
            } else if (code == 4) {
                PlaybackDialogs.showToastRes(context, R.string.invalidWord);
            } else if (code == 5) {
                PlaybackDialogs.showToastRes(context, R.string.noRightAccorddingToSetting);
            } else if (code == 6) {
                PlaybackDialogs.showToastMessage(context.getResources().getString(R.string.telecomProxyFail) + "["
                        + ((ApiException) error).getDetail() + "]");
            } else if (code == 7) {
                PlaybackDialogs.showToastResId(R.string.telecomOverFLow);
            } else {
                error.printStackTrace();
                PlaybackDialogs.showToastRes(context, R.string.unknownErr);
            }
        } else if (error instanceof FrequencyLimitException) {
            PlaybackDialogs.showToastRes(context, R.string.highFrequencyErr);
        } else if (error instanceof ErrorMessageException) {
            error.printStackTrace();
            // A blank message falls back to the unknown-error text.
            PlaybackDialogs.showToastText(
                    context,
                    StringUtils.isBlank(((ErrorMessageException) error).getErrorMessage()) ? context
                            .getString(R.string.unknownErr) : ((ErrorMessageException) error).getErrorMessage());
        } else if (error instanceof UnauthorizedException) {
        } else if (error instanceof UserNotFoundException) {
        } else if (error instanceof NullPointerException) {
        } else if (error instanceof LogException) {
            PlaybackDialogs.showToastResId(R.string.wifiOnlyToast2);
        } else if (error instanceof ForbiddenException) {
        } else if (error instanceof ServiceUnavailableException) {
        } else if (error instanceof NoSongsException) {
            PlaybackDialogs.showToastRes(context, R.string.sqliteOperationFailed);
        } else if (error instanceof ErrorCodeException) {
            PlaybackDialogs.showToastText(context, ((ErrorCodeException) error).getErrorMessage());
        } else {
            // Any unlisted type, such as the UnsupportedOperationException of a task with no
            // background step, is printed and shown as an unknown error. The unauthorized,
            // user-not-found, null-pointer, forbidden and service-unavailable branches above show
            // nothing at all.
            error.printStackTrace();
            PlaybackDialogs.showToastRes(context, R.string.unknownErr);
        }
    }

    @Override
    @Deprecated
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        // Progress is dropped once the context is gone. Otherwise both progress hooks run,
        // onProgress first.
        if (isContextGone()) {
            return;
        }
        onProgress(values);
        realOnProgressUpdate(values);
    }

    @Override
    @Deprecated
    protected void onCancelled() {
        super.onCancelled();
        // With the context gone this returns before the dialog is dismissed and before
        // onTaskCancelled, so subclasses hear of a cancel only while their screen lives.
        if (isContextGone()) {
            return;
        }
        if (loadingText != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        onTaskCancelled();
    }
}
