/*
 * Collects a free-text report reason of at most 140 characters and submits it through ReportTask,
 * along with identifiers passed in as intent extras. A text watcher shows a live count of
 * remaining characters, which turns to a warning color once it goes negative. The same
 * trimmed-length limit is checked again on submit. The keyboard is shown shortly after start, and
 * the screen closes only when the submit callback reports status 200 or -1.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.report.ReportTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;

public class ReportActivity extends BaseActivity {
    private EditText reasonInput;
    private int reportType;
    private TextView remainCountView;
    private String threadId;
    private long userId;
    private String combinedId;
    private int resType;
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.writeReportReason);
        setContentView(R.layout.activity_report);
        Intent intent = getIntent();
        // Missing extras default to 0, except resType, which defaults to Integer.MIN_VALUE.
        this.id = intent.getLongExtra("id", 0);
        this.reportType = intent.getIntExtra("report_type", 0);
        this.threadId = intent.getStringExtra("thread_id");
        this.combinedId = intent.getStringExtra("combined_id");
        this.userId = intent.getLongExtra("user_id", 0);
        this.resType = intent.getIntExtra("res_type", Integer.MIN_VALUE);
        // When night mode is on, each fixed color is swapped for its night counterpart from
        // ThemeResourceManager; otherwise it is used as is.
        ThemeResourceManager resourceManager = ThemeResourceManager.getInstance();
        boolean night = resourceManager.isNightMode();
        int colorDark = -13421773;
        if (night) {
            colorDark = resourceManager.getNightColor(-13421773);
        }
        int colorGray = -7829368;
        if (night) {
            colorGray = resourceManager.getNightColor(-7829368);
        }
        int colorWarn = -3261122;
        if (night) {
            colorWarn = resourceManager.getNightColor(-3261122);
        }
        int colorWhite = -1;
        if (night) {
            colorWhite = resourceManager.getNightColor(-1);
        }
        this.reasonInput = (EditText) findViewById(R.id.reportReason);
        this.remainCountView = (TextView) findViewById(R.id.remainCount);
        this.reasonInput.setTextColor(colorDark);
        this.reasonInput.setHintTextColor(colorGray);
        this.remainCountView.setTextColor(colorGray);
        this.remainCountView.setBackgroundColor(colorWhite);
        // Final copies for the anonymous watcher. The normal count color is the same gray as the
        // hint.
        final int countColor = colorGray;
        final int overflowColor = colorWarn;
        this.reasonInput.addTextChangedListener(new TextWatcher() {
            // Caret position to restore after an edit; it is recorded in beforeTextChanged and
            // reapplied in afterTextChanged.
            private int cursorPosition;

            @Override
            public void afterTextChanged(Editable text) {
                String report = text.toString().trim();
                ReportActivity.this.reasonInput.setSelection(this.cursorPosition);
                // Counted on trimmed text, so leading and trailing spaces don't use up the limit.
                // For example, 150 characters after trimming give -10, shown in the warning color,
                // while exactly 140 give 0 in the normal color.
                int remainCount = 140 - report.length();
                ReportActivity.this.remainCountView.setText("" + remainCount);
                if (remainCount >= 0) {
                    ReportActivity.this.remainCountView.setTextColor(countColor);
                } else {
                    ReportActivity.this.remainCountView.setTextColor(overflowColor);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The end of the inserted text: typing 3 characters at offset 5 gives 8.
                this.cursorPosition = start + after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The keyboard request waits 300 ms and is dropped if the activity is finishing by then.
        // Focus is requested at once, before the delayed call runs.
        this.reasonInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ReportActivity.this.isFinishing()) {
                    ((InputMethodManager) NeteaseMusicApplication.getInstance().getSystemService("input_method")).showSoftInput(ReportActivity.this.reasonInput, 0);
                }
            }
        }, 300);
        this.reasonInput.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single commit item with id 1, the id checked in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 1, getText(R.string.commit)), 2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            String reason = this.reasonInput.getText().toString().trim();
            // A reason that is empty or over 140 characters after trimming shows a toast and
            // consumes the click without submitting.
            if (reason.length() == 0) {
                PlaybackDialogs.showToastRes(this, R.string.pleaseWriteReportReason);
                return true;
            } else if (reason.length() > 140) {
                PlaybackDialogs.showToastRes(this, R.string.inputLengthOverLimit);
                return true;
            } else {
                ReportTask.submitReport(this, this.reportType, this.id, this.threadId, this.combinedId, this.userId, this.resType, reason, new ReportTask.ReportCallback() {
                    @Override
                    public void onResult(int status) {
                        // Only status 200 or -1 closes the screen; any other status keeps it open
                        // with the typed reason.
                        if (status == 200 || status == -1) {
                            ReportActivity.this.finish();
                        }
                    }
                });
            }
        }
        // Reached after a submit and for every other item, which the base class handles.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard for the reason field's window.
     */
    public void hideKeyboard() {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(this.reasonInput.getWindowToken(), 0);
    }

    /**
     * These extra keys must match the ones read in onCreate.
     */
    public static void startReport(Context context, int type, long id, String threadId, String combinedId, long userId, int resType) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra("report_type", type);
        intent.putExtra("id", id);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("combined_id", combinedId);
        intent.putExtra("user_id", userId);
        intent.putExtra("res_type", resType);
        context.startActivity(intent);
    }
}
