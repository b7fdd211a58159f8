/*
 * Base activity for the SDK's dialogs. Subclasses call setupDialog from their own onCreate, and it
 * builds the screen from a layout found by name. The helpers that touch views or finish the
 * activity go through runOnMain, which runs the work at once on the main thread and posts it from
 * any other thread. One loading dialog and one web-service client are made on first use and reused
 * for the activity's life.
 */
package com.zalrelor.uac.android.api.view.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrelor.uac.android.api.ApiError;
import com.zalrelor.uac.android.common.util.ExtraUtils;
import com.zalrelor.uac.android.common.wsapi.BasicWsApi;

/**
 * Base of the SDK's dialog screens: inflates the named layout, whose views are found by tag, and
 * gives the helpers that the dialogs share. The helpers that change views may be called from the
 * web-service callbacks' worker threads; they run on the main thread.
 */
public class BaseDialogActivity extends Activity {
    protected String appId;
    protected View rootView;
    protected ResourceLoader resourceLoader;

    private BasicWsApi wsApi;
    private ProgressDialog loadingDialog;
    /**
     * Bound to the main looper, so posts from any thread run on the UI thread; the same handler is
     * given to the web-service client.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Shows the layout; title and message, when not empty, go to the views tagged for them. */
    protected void setupDialog(Bundle savedInstanceState, String layoutName, String title, String message) {
        // This call stands in for super.onCreate, so a subclass calls setupDialog from onCreate
        // and doesn't also call super.onCreate. The no-title feature is requested before
        // setContentView, because Android accepts window features only before content is added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        resourceLoader = new ResourceLoader(this);
        // The app id comes from the launching intent's "appId" extra.
        appId = ExtraUtils.getStringExtra(getIntent(), "appId");
        rootView = getLayoutInflater().inflate(resourceLoader.getLayoutId(layoutName), null);
        setContentView(rootView);
        setTextByTag("uac_dialog_title", title);
        setTextByTag("uac_dialog_message", message);
    }

    private void setTextByTag(String tag, String text) {
        View view = rootView.findViewWithTag(tag);
        // Nothing is set when the text is null or empty, when no view has the tag, or when the
        // tagged view isn't a TextView; in those cases the layout's own text stays.
        if (!TextUtils.isEmpty(text) && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    protected BasicWsApi getWsApi() {
        // Created on first use, then the same client is returned for the rest of the activity's
        // life.
        if (wsApi == null) {
            wsApi = new BasicWsApi(this, mainHandler);
        }
        return wsApi;
    }

    protected void setClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * The clear button shows while the field has text; each given button is enabled only then.
     */
    protected void setupInputField(EditText field, String hint, String hintColor, final Button clearButton, final Button... enabledWithText) {
        field.setHint(hint);
        // Color.parseColor throws IllegalArgumentException on a malformed color; accepted forms
        // include "#RRGGBB" and "#AARRGGBB".
        field.setHintTextColor(Color.parseColor(hintColor));
        // Only the clear button is set for the empty start; the given buttons keep their current
        // enabled state until the text first changes.
        clearButton.setVisibility(View.INVISIBLE);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field to "" hides the clear button and
                // disables each given button again.
                boolean hasText = s.length() > 0;
                clearButton.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
                for (Button button : enabledWithText) {
                    button.setEnabled(hasText);
                }
            }
        });
    }

    protected void setButtonStyle(Button button, String text, String textColor, View.OnClickListener listener) {
        button.setText(text);
        button.setTextColor(Color.parseColor(textColor));
        button.setOnClickListener(listener);
    }

    /** A button drawn as text only. */
    protected void setPlainButtonStyle(Button button, String text, String textColor, View.OnClickListener listener) {
        setButtonStyle(button, text, textColor, listener);
        button.setBackgroundColor(Color.TRANSPARENT);
    }

    protected void setErrorText(final TextView view, final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
                // Null or empty text hides the view as INVISIBLE rather than GONE, so it keeps its
                // space and the layout doesn't shift.
                view.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    protected void setErrorText(TextView view, int code) {
        // The code goes through ApiError's table, so an unlisted code shows the generic text with
        // the code in it.
        setErrorText(view, ApiError.getMessage(code));
    }

    protected void setLoading(final boolean loading) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    // The dialog is built once and reused. It isn't cancelable, so only
                    // setLoading(false) or onDestroy closes it.
                    if (loadingDialog == null) {
                        loadingDialog = new ProgressDialog(BaseDialogActivity.this);
                        loadingDialog.setMessage(UacStrings.get("uac_loading"));
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.show();
                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    protected void finishWithResult(final Bundle result) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The result bundle's entries become the extras of the returned intent, which goes
                // back with RESULT_OK to the activity that started this one for a result.
                setResult(RESULT_OK, new Intent().putExtras(result));
                finish();
            }
        });
    }

    private void runOnMain(Runnable task) {
        // On the main thread the task runs synchronously, before this method returns; from any
        // other thread it is queued and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would stay attached to the
        // activity's dead window, so it is dismissed first.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
