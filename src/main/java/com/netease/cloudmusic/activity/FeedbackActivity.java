/*
 * Collects a problem description and an optional contact, builds a plain-text report with the app
 * version and device details, and uploads it on a background task. The send menu item calls send,
 * which rejects blank content and ignores taps while the sending flag is set. The flag is cleared
 * on the UI thread when the upload returns, and the screen closes only when the upload reported
 * success.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * Feedback: the problem and a contact, uploaded with the version and the device model.
 */
public class FeedbackActivity extends BaseActivity {
    /**
     * Item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_SEND = 1;

    private EditText contentInput;
    private EditText contactInput;
    /**
     * Set before the upload is submitted and cleared on the UI thread after it returns, so
     * repeated taps on send don't start a second upload.
     */
    private boolean sending;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.feedback);
        setContentView(R.layout.activity_feedback);
        contentInput = (EditText) findViewById(R.id.feedbackContent);
        contactInput = (EditText) findViewById(R.id.feedbackContact);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SEND, Menu.NONE, R.string.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SEND) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads only its arguments and the Build fields. Content is trimmed and must not be null; a
     * null contact becomes empty. For example, content " no sound ", contact null and version
     * "2.0" give "feedback: no sound", "contact: ", "version: 2.0", then the device line, each on
     * its own line.
     */
    static String buildReport(String content, String contact, String version) {
        return "feedback: " + content.trim() + "\ncontact: " + (contact == null ? "" : contact.trim())
                + "\nversion: " + version + "\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    private void send() {
        String content = contentInput.getText().toString();
        // Checked before the sending flag, so a blank send only shows the toast and never sets the
        // flag.
        if (StringUtils.isBlank(content)) {
            PlaybackDialogs.showToastResId(R.string.pleaseInputContent);
            return;
        }
        if (sending) {
            return;
        }
        sending = true;
        final String report = buildReport(content, contactInput.getText().toString(), NeteaseMusicUtils.getVersionName(this));
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // UTF-8 is always supported in Java, so the first catch is not expected to
                    // run. The Throwable catch turns any upload failure into success staying
                    // false, which shows the failure toast.
                    success = ApiClient.getInstance().uploadBugReport(report.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the UI-thread runnable can read it.
                final boolean sent = success;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the isFinishing check, so the flag is reset even when the
                        // activity is closing.
                        sending = false;
                        if (isFinishing()) {
                            return;
                        }
                        PlaybackDialogs.showToastResId(sent ? R.string.feedbackSent : R.string.feedbackFailed);
                        // On failure the screen stays open with the typed text, so the user can
                        // send again.
                        if (sent) {
                            finish();
                        }
                    }
                });
            }
        });
    }
}
