/*
 * Lets the user turn lock-screen playback controls on or off and choose one of two styles, cloud
 * or system, and stores the whole choice as one int preference. Values 2 and 3 mean controls are
 * on with the cloud or system style. Values 0 and 1 remember the same styles while controls are
 * off. restoreState maps the stored value back to the two selection flags, the switch and the
 * enabled state of the options. Each change, from an option click or from the switch, rewrites the
 * preference, repaints both options through onHasMusic, selectSystem or selectNone, and then calls
 * PlayService.toggleRemoteControlStatic.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;

public class LockScreenCtrlActivity extends BaseActivity {
    private View cloudOption, systemOption;
    private TextView cloudText, systemText;
    /**
     * Remember which style is chosen even while the switch is off, so turning the switch back on
     * restores that style. At most one is true, and both stay false if the stored pattern is
     * outside 0 to 3.
     */
    private boolean cloudSelected, systemSelected;
    private SwitchCompat lineCtrlSwitch;

    public static void start(Context context) {
        context.startActivity(new Intent(context, LockScreenCtrlActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lockScreenNeedShow);
        setContentView(R.layout.activity_lockscreen_ctrl);
        lineCtrlSwitch = (SwitchCompat) findViewById(R.id.linectrlSwitch);
        cloudOption = findViewById(R.id.lockScreenCloud);
        systemOption = findViewById(R.id.lockScreenSystem);
        cloudText = (TextView) findViewById(R.id.cloudText);
        systemText = (TextView) findViewById(R.id.systemText);
        // Runs before the listeners below are attached, so its setChecked call paints the saved
        // state without firing the switch listener or rewriting the preference.
        restoreState();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == cloudOption) {
                    // Option clicks only take effect while controls are on; otherwise the flags
                    // and the preference stay as they are.
                    if (lineCtrlSwitch.isChecked()) {
                        LogWriter.logEvent("");
                        cloudSelected = true;
                        systemSelected = false;
                        onHasMusic();
                    }
                } else if (v == systemOption) {
                    // isSystemUnsupported is tested first, so on an old SDK its toast shows even
                    // when the switch is off, and the system style can never be chosen there.
                    if (!isSystemUnsupported() && lineCtrlSwitch.isChecked()) {
                        LogWriter.logEvent("");
                        systemSelected = true;
                        cloudSelected = false;
                        selectSystem();
                    }
                }
                // Called after every option click, including clicks that changed nothing.
                PlayService.toggleRemoteControlStatic();
            }
        };
        cloudOption.setOnClickListener(listener);
        systemOption.setOnClickListener(listener);
        lineCtrlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                systemOption.setEnabled(lineCtrlSwitch.isChecked());
                cloudOption.setEnabled(lineCtrlSwitch.isChecked());
                // Turning on reapplies the remembered style, which writes 2 or 3; turning off
                // stores 0 or 1 for that style before clearing the highlight. For example, with
                // the system style on (3), switching off stores 1, and switching on again calls
                // selectSystem and stores 3. If neither flag is set, turning on writes nothing and
                // leaves both options unhighlighted.
                if (lineCtrlSwitch.isChecked()) {
                    if (cloudSelected) {
                        onHasMusic();
                    } else if (systemSelected) {
                        selectSystem();
                    }
                } else {
                    if (cloudSelected) {
                        AppPreferences.setLockScreenPattern(0);
                    } else if (systemSelected) {
                        AppPreferences.setLockScreenPattern(1);
                    }
                    selectNone();
                }
                PlayService.toggleRemoteControlStatic();
            }
        });
        findViewById(R.id.lockCtrlItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the whole row toggles the switch through performClick, which fires
                // the listener above just as a direct tap would.
                lineCtrlSwitch.performClick();
            }
        });
    }

    /**
     * Stores pattern 2 (controls on, cloud style), gives the cloud option its pressed background,
     * icon and text color, and resets the system option to the defaults.
     */
    private void onHasMusic() {
        AppPreferences.setLockScreenPattern(2);
        DeviceUtils.setBackgroundDrawableKeepPadding(cloudOption, getResources().getDrawable(R.drawable.set_lock_cloud_prs));
        DeviceUtils.setBackgroundDrawableKeepPadding(systemOption, getResources().getDrawable(R.drawable.set_lock_default));
        cloudText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.set_lock_icn_cloud_prs, 0, 0);
        systemText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.set_lock_icn_system, 0, 0);
        cloudText.setTextColor(0xFFCE3D3A);
        systemText.setTextColor(0xFF999999);
    }

    /**
     * Mirror of onHasMusic for the system style: stores pattern 3 and highlights the system
     * option.
     */
    private void selectSystem() {
        AppPreferences.setLockScreenPattern(3);
        DeviceUtils.setBackgroundDrawableKeepPadding(systemOption, getResources().getDrawable(R.drawable.set_lock_system_prs));
        DeviceUtils.setBackgroundDrawableKeepPadding(cloudOption, getResources().getDrawable(R.drawable.set_lock_default));
        cloudText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.set_lock_icn_cloud, 0, 0);
        systemText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.set_lock_icn_system_prs, 0, 0);
        systemText.setTextColor(0xFF9BBE2A);
        cloudText.setTextColor(0xFF999999);
    }

    /**
     * Only repaints and writes no preference, so callers store 0 or 1 themselves when needed.
     */
    private void selectNone() {
        DeviceUtils.setBackgroundDrawableKeepPadding(cloudOption, getResources().getDrawable(R.drawable.set_lock_default));
        DeviceUtils.setBackgroundDrawableKeepPadding(systemOption, getResources().getDrawable(R.drawable.set_lock_default));
        cloudText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.set_lock_icn_cloud, 0, 0);
        systemText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.set_lock_icn_system, 0, 0);
        cloudText.setTextColor(0xFF999999);
        systemText.setTextColor(0xFF999999);
    }

    /**
     * Returns true below API level 14 and, as a side effect, shows a toast saying the system style
     * is unavailable.
     */
    private boolean isSystemUnsupported() {
        if (Build.VERSION.SDK_INT < 14) {
            PlaybackDialogs.showToastRes(this, R.string.unsupportSystrmlock);
            return true;
        }
        return false;
    }


    private void restoreState() {
        int isLockScreenHasControls = AppPreferences.getLockScreenPattern();
        if (isLockScreenHasControls == 2) {
            cloudSelected = true;
            systemSelected = false;
            onHasMusic();
        } else if (isLockScreenHasControls == 3) {
            cloudSelected = false;
            systemSelected = true;
            selectSystem();
        } else {
            // Values 0 and 1 keep the remembered style but leave it unhighlighted, because
            // controls are off.
            if (isLockScreenHasControls == 0) {
                cloudSelected = true;
                systemSelected = false;
            } else if (isLockScreenHasControls == 1) {
                cloudSelected = false;
                systemSelected = true;
            }
            selectNone();
        }
        // Any value above 1 means controls are on, so 2 and 3 check the switch and enable both
        // options; 0, 1 and unknown values leave them off and disabled.
        lineCtrlSwitch.setChecked(isLockScreenHasControls > 1);
        systemOption.setEnabled(isLockScreenHasControls > 1);
        cloudOption.setEnabled(isLockScreenHasControls > 1);
    }

}
