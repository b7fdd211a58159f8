/*
 * Drives the car FM setup screen by swapping tagged fragments in one container, based on Bluetooth
 * connection broadcasts and the first-use preference. A receiver registered in onCreate turns a
 * connect broadcast into a delayed message 1 and a disconnect into an immediate call with message
 * 2. The handler then adds, removes or restarts fragments by tag. On first use the send-command
 * fragment leads; afterwards the connected or disconnected fragment does, with the set-frequency
 * fragment on top when the screen is opened from a web view. onDestroy closes the link, resets its
 * shared instance, drops pending messages and unregisters the receiver.
 */
package com.netease.cloudmusic.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.VehicleFMConnectedFragment;
import com.netease.cloudmusic.fragment.VehicleFMDisconnectStateFragment;
import com.netease.cloudmusic.fragment.VehicleFMSendSetCommandFragment;
import com.netease.cloudmusic.fragment.VehicleFMSetFrequencyFragment;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.LogWriter;

public class VehicleFMConnectStateActivity extends BaseActivity {
    /**
     * Milliseconds between a connect broadcast and the handling of message 1.
     */
    private final int reconnectDelay = 1000;
    private ConnectionStateReceiver connectionReceiver;
    private BluetoothVehicleLink bluetoothManager = BluetoothVehicleLink.getInstance();
    private final long qaSubjectId = 12301050L;
    // 1: device connected, 2: device disconnected
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == 1) {
                // On first use, a connect either restarts scanning in the existing send fragment,
                // unless it is already waiting, or adds that fragment.
                if (AppPreferences.isVehicleFMFirstUse()) {
                    VehicleFMSendSetCommandFragment resetSendFragment = (VehicleFMSendSetCommandFragment) findFragment("VehicleResetFmSendFragment");
                    if (resetSendFragment != null) {
                        if (!resetSendFragment.isWaiting()) {
                            resetSendFragment.setWaiting(true);
                            resetSendFragment.scanDevices();
                        }
                    } else {
                        addFragment(VehicleFMSendSetCommandFragment.class.getName(), "VehicleResetFmSendFragment");
                    }
                } else {
                    VehicleFMConnectedFragment connectStateFragment = (VehicleFMConnectedFragment) findFragment("VehicleFMBluetoothConnectStateFragment");
                    // The disconnect screen is removed whenever a device connects.
                    if (hasFragment("VehicleFMBlueToothDisconnectFragment")) {
                        removeFragment("VehicleFMBlueToothDisconnectFragment");
                    }
                    // While the send fragment exists the connected screen is left alone; otherwise
                    // the existing connected fragment rechecks Bluetooth, or a new one is added.
                    if (!hasFragment("VehicleResetFmSendFragment")) {
                        if (connectStateFragment != null) {
                            connectStateFragment.startBluetoothCheck(true, false);
                        } else {
                            addFragment(VehicleFMConnectedFragment.class.getName(), "VehicleFMBluetoothConnectStateFragment");
                        }
                    }
                }
            } else if (message.what == 2) {
                // The dialog only appears when it isn't first use and none of the send,
                // set-frequency or disconnect screens is present; confirming it adds the
                // disconnect screen.
                if (AppPreferences.isVehicleFMFirstUse()) {
                    return;
                }
                if (hasFragment("VehicleResetFmSendFragment") || hasFragment("VehicleSetFrequencyFragment") || hasFragment("VehicleFMBlueToothDisconnectFragment")) {
                    return;
                }
                DialogHelper.createThemedBuilder(VehicleFMConnectStateActivity.this).title(R.string.vehicleFMBlueToothDisconnectTitle).content(getResources().getString(R.string.vehicleFMSendFrequencySetFailContent))
                        .positiveText(getResources().getString(R.string.iKnown)).callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                        addFragment(VehicleFMDisconnectStateFragment.class.getName(), "VehicleFMBlueToothDisconnectFragment");
                    }
                }).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehiclefm_connected);
        setTitle(R.string.vehicleEntrance);
        // Registered before the saved-state check so that a recreated activity still gets
        // broadcasts; on recreation no fragments are added, because the fragment manager restores
        // the existing ones.
        registerBluetoothReceiver();
        if (savedInstanceState != null) {
            return;
        }
        // fromWebview opens straight to frequency setting; otherwise the current link state picks
        // the connected or the disconnected screen.
        if (getIntent().getBooleanExtra("fromWebview", false)) {
            addFragment(VehicleFMSetFrequencyFragment.class.getName(), "VehicleSetFrequencyFragment");
        } else {
            if (bluetoothManager.isVehicleConnected()) {
                addFragment(VehicleFMConnectedFragment.class.getName(), "VehicleFMBluetoothConnectStateFragment");
            } else {
                addFragment(VehicleFMDisconnectStateFragment.class.getName(), "VehicleFMBlueToothDisconnectFragment");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothManager.closeConnection();
        BluetoothVehicleLink.getInstance().resetInstance();
        // Removes a pending delayed connect message so that it doesn't reach the handler after
        // destruction.
        messageHandler.removeCallbacksAndMessages(null);
        unregisterBluetoothReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 is the one matched in onOptionsItemSelected.
        MenuItem itemHelpBluetooth = menu.add(Menu.NONE, 10, 1, R.string.vehicleFMHelperMenu);
        MenuItemCompat.setShowAsAction(itemHelpBluetooth, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    private void unregisterBluetoothReceiver() {
        unregisterReceiver(connectionReceiver);
    }

    @Override
    public void handleBackPressed() {
        // The toolbar back and the system back share handleBackNavigation; the default back runs
        // only when it returns false.
        if (!handleBackNavigation()) {
            super.handleBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = false;
        switch (item.getItemId()) {
            // Logs which screen the help was opened from, then opens the help subject page.
            case 10:
                if (hasFragment("VehicleSetFrequencyFragment")) {
                    LogWriter.logEvent("f11n3");
                } else if (hasFragment("VehicleFMBluetoothConnectStateFragment")) {
                    LogWriter.logEvent("f11n4");
                }
                SubjectActivity.start(this, qaSubjectId, getString(R.string.vehicleFMQAHelper));
                isSelected = true;
                break;
            default:
                isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    public void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        connectionReceiver = new ConnectionStateReceiver();
        registerReceiver(connectionReceiver, filter);
    }

    public boolean hasFragment(String fragmentTag) {
        return getSupportFragmentManager().findFragmentByTag(fragmentTag) != null;
    }

    public void addFragment(String className, String fragmentTag) {
        // commitAllowingStateLoss lets the handler add fragments even after state has been saved,
        // for example when a broadcast arrives while the activity is in the background.
        getSupportFragmentManager().beginTransaction().add(R.id.vehicleFMConnectContainer, Fragment.instantiate(this, className), fragmentTag).commitAllowingStateLoss();
    }

    /**
     * Removes every tagged screen except the connected one.
     */
    public void clearAllFragments() {
        removeFragment("VehicleFMBlueToothDisconnectFragment");
        removeFragment("VehicleResetFmSendFragment");
        removeFragment("VehicleSetFrequencyFragment");
    }

    /**
     * Removes the send and disconnect screens, keeping the set-frequency and connected ones.
     */
    public void clearSendFragments() {
        removeFragment("VehicleResetFmSendFragment");
        removeFragment("VehicleFMBlueToothDisconnectFragment");
    }

    public BaseFragment findFragment(String fragmentTag) {
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }

    public void removeFragment(String fragmentId) {
        BaseFragment fragment = findFragment(fragmentId);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        if (!handleBackNavigation()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when back is consumed here: on first use by closing the send screens,
     * later by closing the set-frequency screen and asking the connected fragment to schedule a
     * frequency update. Outside first use, the send or connected screen opens settings but still
     * returns false, so the default back runs after it.
     */
    private boolean handleBackNavigation() {
        boolean isBackPressed = false;
        if (AppPreferences.isVehicleFMFirstUse()) {
            if (hasFragment("VehicleResetFmSendFragment")) {
                clearSendFragments();
                isBackPressed = true;
            }
        } else {
            if (hasFragment("VehicleResetFmSendFragment")) {
                SettingActivity.startWithOptions(this, 0, true);
            } else if (hasFragment("VehicleSetFrequencyFragment")) {
                removeFragment("VehicleSetFrequencyFragment");
                VehicleFMConnectedFragment connectStateFragment = (VehicleFMConnectedFragment) findFragment("VehicleFMBluetoothConnectStateFragment");
                if (connectStateFragment != null) {
                    connectStateFragment.scheduleFrequencyUpdate();
                }
                isBackPressed = true;
            } else if (hasFragment("VehicleFMBluetoothConnectStateFragment")) {
                SettingActivity.startWithOptions(this, 0, true);
            }
        }
        return isBackPressed;
    }

    /**
     * Same as startFromWebview with false.
     */
    public static void start(Context context) {
        startFromWebview(context, false);
    }

    public static void startFromWebview(Context context, boolean fromWebView) {
        Intent intent = new Intent(context, VehicleFMConnectStateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("fromWebview", fromWebView);
        context.startActivity(intent);
    }

    private class ConnectionStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(intent.getAction())) {
                // A missing state extra counts as disconnected.
                int connectionState = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", BluetoothAdapter.STATE_DISCONNECTED);
                if (connectionState == BluetoothAdapter.STATE_DISCONNECTED) {
                    // A disconnect pauses playback and is handled at once on the receiver's thread
                    // rather than being queued.
                    PlayService.pauseStatic();
                    messageHandler.handleMessage(messageHandler.obtainMessage(2));
                } else if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // The connected device's address is stored on the link before message 1 is
                    // queued.
                    bluetoothManager.setDeviceAddress(device.getAddress());
                    messageHandler.sendEmptyMessageDelayed(1, reconnectDelay);
                }
            }
        }
    }
}
