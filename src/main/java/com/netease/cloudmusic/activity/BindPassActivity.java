/*
 * Shows a screen that takes an email and a password and sends them to the server to bind the
 * account. onCreate styles both fields for night or day theme, and onStart focuses the email field
 * and raises the keyboard a moment later. Tapping the single menu action checks that neither field
 * is empty, then runs BindTask in the background. The result code from the server decides the
 * outcome: success returns RESULT_OK and closes the screen, and the known error codes show a
 * toast.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.AccountHistoryAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.AutoCompleteTextViewWithClear;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.util.Timer;
import java.util.TimerTask;

public class BindPassActivity extends BaseActivity {
    private AutoCompleteTextViewWithClear emailField;
    private TextView passwordField;
    /**
     * Holds the latest bind request, so that a second tap cancels the earlier one before starting
     * a new one.
     */
    private BindTask bindTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_pass);
        setTitle(R.string.bindNeteaseMailAccount);
        emailField = (AutoCompleteTextViewWithClear) findViewById(R.id.email);
        passwordField = (TextView) findViewById(R.id.password);
        ThemeResourceManager manager = ThemeResourceManager.getInstance();
        boolean isDark = manager.isNightMode();
        int c3 = manager.getColor(R.color.normalC3);
        int c7 = manager.getColor(R.color.normalC7);
        StateListDrawable focus;
        if (isDark) {
            focus = SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus_night, R.drawable.login_ipt_night);
        } else {
            focus = SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus, R.drawable.login_ipt);
        }
        if (isDark) {
            ThemeUtils.tintDrawable(emailField.getCompoundDrawables()[0], c7);
            ThemeUtils.tintDrawable(passwordField.getCompoundDrawables()[0], c7);
        }
        emailField.setTextColor(c3);
        emailField.setHintTextColor(c7);
        emailField.setBackgroundDrawable(focus);
        // The 7 dp padding goes on the right and bottom only, for both fields.
        int padding = NeteaseMusicUtils.dipToPx(7.0F);
        emailField.setPadding(0, 0, padding, padding);
        passwordField.setTextColor(c3);
        passwordField.setHintTextColor(c7);
        // Each view needs its own drawable instance, because a shared drawable would share focus
        // state and bounds between the two fields.
        passwordField.setBackgroundDrawable(focus.getConstantState().newDrawable());
        passwordField.setPadding(0, 0, padding, padding);
        emailField.setAdapter(new AccountHistoryAdapter(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timer fires once after 300 ms and cancels itself inside run, so its thread does not
        // linger. The isFinishing check skips the keyboard if the screen is already closing.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (!isFinishing()) {
                    InputMethodManager imm = (InputMethodManager) NeteaseMusicApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(emailField, 0);
                }
            }
        }, 300);
        // Focus is requested right away, so the email field already holds focus when the delayed
        // showSoftInput runs.
        emailField.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the id that onOptionsItemSelected checks for.
        MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, R.string.bind), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            // Only the email is trimmed, so any leading or trailing spaces in the password are
            // sent unchanged.
            String email = emailField.getText().toString().trim();
            String pass = passwordField.getText().toString();
            if (TextUtils.isEmpty(email)) {
                PlaybackDialogs.showToast(this, R.string.inputEmail);
            } else if (TextUtils.isEmpty(pass)) {
                PlaybackDialogs.showToast(this, R.string.inputPassword);
            } else {
                // Passing true lets the running request be interrupted. The task it replaces then
                // never reaches onPostExecute.
                if (bindTask != null) {
                    bindTask.cancel(true);
                }
                bindTask = new BindTask(this);
                bindTask.execute(email, pass);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class BindTask extends NeteaseAsyncTask<String, Void, Object[]> {

        public BindTask(Context context) {
            super(context, "");
        }

        @Override
        protected Object[] doInBackground(String... params) {
            // The returned array holds the status code at index 0, a server message at index 1 and
            // points at index 2, which is how onPostExecute reads it.
            return ApiClient.getInstance().bindEmail(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // the base closes the loading box it opened
            super.onPostExecute(result);
            int code = (Integer) result[0];
            if (code == 200) {
                // For example, with code 200 and point 5 the toast uses
                // bindSuccessAndIncreasePoint formatted with 5, while point 0 shows plain
                // bindSuccess.
                int point = (Integer) result[2];
                PlaybackDialogs.showTextToast(point == 0 ? context.getString(
                        R.string.bindSuccess) : context.getString(
                        R.string.bindSuccessAndIncreasePoint, point));
                BindPassActivity.this.setResult(RESULT_OK);
                BindPassActivity.this.finish();
            } else if (code == 501 || code == 502) {
                PlaybackDialogs.showResToast(R.string.userNameOrPasswordError);
            } else if (code == 507 || code == 506) {
                // The server sends the message to show for these codes
                PlaybackDialogs.showTextToast((String) result[1]);
            }
        }
    }

    public static void start(Activity context) {
        Intent intent = new Intent(context, BindPassActivity.class);
        // The caller gets the RESULT_OK set on success under request code 10007.
        context.startActivityForResult(intent, 10007);
    }
}
