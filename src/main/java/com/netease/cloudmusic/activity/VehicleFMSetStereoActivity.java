/*
 * Shows a stereo switch for the car FM link. onCreate disables the switch, reads the current state
 * on a background task and posts message 0, 1 or 3 to stateHandler, which updates the switch on
 * the main thread. Every checked change, programmatic ones included, writes the state back through
 * checkPowerState on a background task; isUserToggle only decides whether an analytics event is
 * logged. Both tasks close the link connection when they finish.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CompoundButton;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.ui.CustomThemeSwitch;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.LogWriter;

public class VehicleFMSetStereoActivity extends BaseActivity {
    private BluetoothVehicleLink fmManager = BluetoothVehicleLink.getInstance();
    private CustomThemeSwitch stereoSwitch;
    /**
     * Cleared before the initial load so that the switch change caused by the loaded state isn't
     * logged as a user action; the listener and message 1 set it back to true.
     */
    private boolean isUserToggle = true;
    // 0: stereo on, 1: stereo off, 3: reading the state failed
    private Handler stateHandler = new Handler() {
        public void handleMessage(Message message) {
            // setChecked calls the listener only when the value changes, so from the initial
            // unchecked state message 0 reaches the listener, which resets isUserToggle.
            if (message.what == 0) {
                stereoSwitch.setEnabled(true);
                stereoSwitch.setChecked(true);
            } else if (message.what == 1) {
                stereoSwitch.setEnabled(true);
                stereoSwitch.setChecked(false);
                // Set here because setChecked(false) on a switch that is already unchecked doesn't
                // call the listener.
                isUserToggle = true;
            } else if (message.what == 3) {
                PlaybackDialogs.showToastResId(R.string.vehicleFMStereoInitializeFailed);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_fmset_stereo);
        setTitle(getResources().getString(R.string.vehicleFMIntoStereoSetting));
        stereoSwitch = (CustomThemeSwitch) findViewById(R.id.playStereoSwitch);
        stereoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isUserToggle){
                    if (isChecked) {
                        LogWriter.logEvent("f11n21");
                    } else {
                        LogWriter.logEvent("f11n22");
                    }
                }
                isUserToggle = true;
                // Runs for programmatic changes too, so the state loaded at start is also written
                // back.
                setStereoEnabled(isChecked);
            }
        });
        isUserToggle = false;
        loadStereoState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stateHandler.removeCallbacksAndMessages(null);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, VehicleFMSetStereoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public void setStereoEnabled(final boolean isStereoEnable) {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isSuccess = fmManager.checkPowerState(isStereoEnable);
                    // Only a successful write posts a message; a failure or an exception leaves
                    // the switch as it was set.
                    if (isStereoEnable && isSuccess) {
                        stateHandler.sendEmptyMessage(0);
                    } else if (!isStereoEnable && isSuccess) {
                        stateHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fmManager.closeConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void loadStereoState() {
        // Stays disabled until a read result of 0 or 1 arrives.
        stereoSwitch.setEnabled(false);
        PlaybackDialogs.showToastResId(R.string.vehicleFMStereoInitialize);
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    byte status = fmManager.readStatus();
                    // Status 0 maps to off (message 1) and 2 to on (message 0); any other value or
                    // an exception posts message 3, and the switch stays disabled.
                    if (status == 0) {
                        stateHandler.sendEmptyMessage(1);
                    } else if (status == 2) {
                        stateHandler.sendEmptyMessage(0);
                    } else {
                        stateHandler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stateHandler.sendEmptyMessage(3);
                } finally {
                    try {
                        fmManager.closeConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
