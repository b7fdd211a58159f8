/*
 * Asks the signed-in user to confirm or decline a login request identified by a QR code id, for
 * the platform named in the extras. The confirm and cancel buttons each build one AbstractDataTask
 * on first click, carrying the code id, an action code (2 for authorize, 3 for cancel) and the
 * current user id. A button starts its task only when that task is not already running. A
 * successful authorize shows a toast and closes the page; a successful cancel just closes it.
 * Night mode and the theme decide the text colors and the tint of the confirm button.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.AbstractDataTask;
import com.netease.cloudmusic.theme.core.ThemeHelper;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.LogWriter;

public class LoginPermissionActivity extends BaseActivity {

    /**
     * Each task is built on the first click of its button and kept for later clicks, so taps while
     * a request is running are ignored rather than starting a second request.
     */
    private AbstractDataTask cancelTask, authTask;
    private String qrCodeId;

    /**
     * launch is an alias of start. Both put the platform name and QR code id into the extras that
     * onCreate reads.
     */
    public static void launch(Context context, String platform, String qrCodeId) {
        start(context, platform, qrCodeId);
    }

    public static void start(Context context, String platform, String qrCodeId) {
        Intent intent = new Intent(context, LoginPermissionActivity.class);
        intent.putExtra("platform_name", platform);
        intent.putExtra("qr_code_id", qrCodeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_permission);
        setTitle(getResources().getString(R.string.authAndLogin));

        ThemeResourceManager resourceManager = getThemeManager();
        final boolean isNight = resourceManager.isNightMode();

        Intent intent = getIntent();
        final String platformStr = intent.getStringExtra("platform_name");
        qrCodeId = intent.getStringExtra("qr_code_id");

        TextView loginHint = (TextView) findViewById(R.id.loginHint);
        // The platform name fills a placeholder in the hint string.
        loginHint.setText(getResources().getString(R.string.loginHint, platformStr));
        if (isNight) {
            loginHint.setTextColor(0xFF75777E);
        }

        final TextView loginView = (TextView) findViewById(R.id.login);
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (authTask == null) {
                    authTask = new AbstractDataTask(LoginPermissionActivity.this, qrCodeId, 2,
                            SessionManager.getInstance().getUserId()) {
                        @Override
                        protected void onResult(final String authResult) {
                            loginView.setText(R.string.authAndLogin);
                            PlaybackDialogs.showToastRes(LoginPermissionActivity.this, R.string.authSucced);
                            finish();
                        }

                        @Override
                        protected void onCleanup() {
                            super.onCleanup();
                            finish();
                            ScanBarcodeActivity.launch(LoginPermissionActivity.this);
                        }
                    };
                }
                // Starts only a task that is not running. The button shows the in-progress text
                // until onResult restores it.
                if (authTask.getStatus() != AsyncTask.Status.RUNNING) {
                    LogWriter.logEvent("");
                    LogWriter.logWithArgs("click", new Object[] {
                            "type", "authorize",
                            "name", "authloginpage"
                    });
                    loginView.setText(getResources().getString(R.string.authing));
                    authTask.start(new Void[0]);
                }
            }
        });
        // The button background is tinted only for themes other than the two official ones, with a
        // night color in night mode and the theme color otherwise.
        if (!resourceManager.isOfficialRed() && !resourceManager.isOfficialWhite()) {
            ThemeHelper.tintDrawable(loginView.getBackground(), isNight ? getResources().getColor(R.color.nightY1) : resourceManager.getThemeColor());
        }
        if (isNight) {
            loginView.setTextColor(0xFFADAEB3);
        }

        final TextView cancelView = (TextView) findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelTask == null) {
                    cancelTask = new AbstractDataTask(LoginPermissionActivity.this, qrCodeId,
                            3, SessionManager.getInstance().getUserId()) {
                        @Override
                        protected void onResult(String cancelResult) {
                            finish();
                        }
                    };
                }
                // Same running check as the authorize button, so repeated cancel taps while the
                // request is in flight do nothing.
                if (cancelTask.getStatus() != AsyncTask.Status.RUNNING) {
                    LogWriter.logEvent("");
                    LogWriter.logWithArgs("click", new Object[] {
                            "type", "cancel",
                            "name", "authloginpage"
                    });
                    cancelTask.start(new Void[0]);
                }
            }
        });
        if (isNight) {
            // Grey is passed through getNightColor so the cancel text fits the night palette.
            cancelView.setTextColor(resourceManager.getNightColor(Color.GRAY));
        }
    }
}
