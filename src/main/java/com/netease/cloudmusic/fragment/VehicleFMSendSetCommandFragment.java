/*
 * Tunes the vehicle FM device over Bluetooth to the frequency given in the arguments, showing
 * progress and then the result. On resume it schedules a scan. The scan connects to an already
 * bonded device with a vehicle name, or else starts discovery, and a BroadcastReceiver bonds and
 * connects what discovery finds. The socket connection and tuneFrequency call run on a worker that
 * reports back through the handler: 301 after tuning, while a 15 second 101 timeout swaps in the
 * disconnect screen if nothing succeeds. The finish button hands the tuned frequency to
 * VehicleFMConnectedFragment.
 */
package com.netease.cloudmusic.fragment;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.activity.VehicleFMConnectStateActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.Set;

public class VehicleFMSendSetCommandFragment extends BaseFragment {
    private BluetoothVehicleLink bluetoothHelper;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothStateReceiver receiver;
    private AnimationDrawable linkAnimation;

    private RelativeLayout contentContainer;
    private ImageView animationImage;
    private ImageView linkImage;
    private TextView stateText;
    private TextView frequencyValueText;
    private CustomThemeTextView finishButton;
    private int frequency = 0;
    /**
     * Set by the finish button after it has unregistered the receiver, so onDestroy does not
     * unregister it a second time, which Android rejects with IllegalArgumentException.
     */
    private boolean isSwitching = false;

    /**
     * True from the scan request in onResume until a timeout, a disabled adapter or a failed
     * socket clears it. A successful tuning leaves it true, so later resumes do not scan again.
     */
    private boolean waiting = false;

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    @Override public void onResume() {
        super.onResume();
        // Queues one scan 500 ms after resume, only when no scan cycle is pending or running.
        if (!waiting) {
            handler.sendEmptyMessageDelayed(201, 500);
            waiting = true;
        }
    }

    /**
     * Restarts the 15 second timeout. Only a successful tuning or a socket failure on a still
     * connected vehicle removes it before it fires.
     */
    private void scheduleTimeout() {
        if (handler.hasMessages(101)) {
            handler.removeMessages(101);
        }
        handler.sendEmptyMessageDelayed(101, 15000);
    }

    // 201: scan for the device, 101: timeout, 301: frequency was set
    private Handler handler = new Handler() {
        // Runs on the thread that built the fragment; the worker in connectDevice only posts here.
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, all pending scan, timeout and success messages are
            // dropped.
            if (getActivity() != null && getActivity().isFinishing()) {
                handler.removeCallbacksAndMessages(null);
                return;
            }
            if (msg.what == 201) {
                scanDevices();
            } else if (msg.what == 101) {
                // On timeout, the flag is cleared so the next resume can scan again, and the
                // disconnect screen is shown.
                waiting = false;
                ((VehicleFMConnectStateActivity) getActivity()).addFragment(VehicleFMDisconnectStateFragment.class
                        .getName(), "VehicleFMBlueToothDisconnectFragment");
            } else if (msg.what == 301) {
                // After tuning, the link animation stops and the content moves up from 95 dp to 50
                // dp top padding. The value is shown with one decimal, so 975 reads 97.5.
                linkAnimation.stop();
                contentContainer.setPadding(contentContainer.getPaddingLeft(), NeteaseMusicUtils.dpToPx(50),
                        contentContainer.getPaddingRight(), contentContainer.getPaddingBottom());
                linkImage.setVisibility(View.INVISIBLE);
                stateText.setText(getResources().getString(R.string.vehicleFMFrequencySetSuccess));
                frequencyValueText.setVisibility(View.VISIBLE);
                frequencyValueText.setText(getResources().getString(R.string.vehicleFMResettingFrequencyNumber, frequency / 10 + "." + frequency % 10));
                finishButton.setVisibility(View.VISIBLE);
                animationImage.setImageResource(R.drawable.fm_vehicle_success);
                // Tinted with the theme icon color; the night theme then tints it again over that.
                ThemeUtils.tintDrawable(animationImage.getDrawable(), getThemeManager().getIconColor());
                if (getThemeManager().isNightTheme()) {
                    ThemeUtils.tintDrawable(animationImage.getDrawable(), getResources().getColor(R.color.nightY1));
                }
                // A disconnect screen left by an earlier timeout or failure is removed now that
                // tuning worked.
                if (((VehicleFMConnectStateActivity) getActivity()).hasFragment("VehicleFMBlueToothDisconnectFragment")) {
                    ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleFMBlueToothDisconnectFragment");
                }
            }
        }
    };

    public VehicleFMSendSetCommandFragment() {
        bluetoothHelper = BluetoothVehicleLink.getInstance();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here only if the finish button has not already done so.
        if (!isSwitching) {
            getActivity().unregisterReceiver(receiver);
        }
        // Discovery is stopped and the link closed whether or not tuning finished.
        bluetoothAdapter.cancelDiscovery();
        bluetoothHelper.closeConnection();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void loadData(Bundle arguments) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vehiclefm_send_set_command, null);
        getActivity().setTitle(R.string.vehicleFMResetFrequencyTitle);
        animationImage = (ImageView) root.findViewById(R.id.sendVehicleFMResetCommandDynamicFigure);
        linkImage = (ImageView) root.findViewById(R.id.sendVehicleFmLink);
        stateText = (TextView) root.findViewById(R.id.sendVehicleFMResetCommandState);
        frequencyValueText = (TextView) root.findViewById(R.id.sendVehicleFMResetFrequencyValues);
        finishButton = (CustomThemeTextView) root.findViewById(R.id.sendVehicleFMResetCommandFinish);

        if (getArguments() != null) {
            // Target frequency in tenths; getInt yields 0 when the key is missing.
            frequency = getArguments().getInt("VEHICLE_FM_FREQUENCY");
        }

        contentContainer = (RelativeLayout) root.findViewById(R.id.sendVehicleFMResetContainer);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unregisters the receiver and sets isSwitching before this fragment is cleared.
                // It then adds VehicleFMConnectedFragment with the frequency under frequencykey,
                // which that fragment animates on creation.
                getActivity().unregisterReceiver(receiver);
                isSwitching = true;
                bluetoothHelper.closeConnection();
                ((VehicleFMConnectStateActivity) getActivity()).clearAllFragments();
                VehicleFMConnectedFragment fragment = (VehicleFMConnectedFragment) Fragment
                        .instantiate(getActivity(),
                                VehicleFMConnectedFragment.class.getName());
                Bundle bundle = new Bundle();
                bundle.putInt("frequencykey", frequency);
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.vehicleFMConnectContainer,
                        fragment, "VehicleFMBluetoothConnectStateFragment").commitAllowingStateLoss();
            }
        });
        // The link image's background in the layout must be an AnimationDrawable, or this cast
        // throws.
        linkAnimation = (AnimationDrawable) linkImage.getBackground();
        linkAnimation.start();
        contentContainer.setPadding(contentContainer.getPaddingLeft(), NeteaseMusicUtils.dpToPx(95),
                contentContainer.getPaddingRight(), contentContainer.getPaddingBottom());

        if (getThemeManager().isNightTheme()) {
            ThemeUtils.tintDrawable(linkImage.getBackground(), getResources().getColor(R.color.nightY1));
            ThemeUtils.tintDrawable(finishButton.getBackground(), getResources().getColor(R.color.nightY1));
            contentContainer.setBackgroundColor(getResources().getColor(R.color.nightNormalBackground));
            finishButton.setTextColor(getResources().getColor(R.color.nightY3));
        } else {
            ThemeUtils.tintDrawable(finishButton.getBackground(), getThemeManager().getThemeColor());
            ThemeUtils.tintDrawable(linkImage.getBackground(), getThemeManager().getThemeColor());
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        receiver = new BluetoothStateReceiver();
        // From here until onDestroy or the finish button, the receiver gets discovered devices and
        // bond changes.
        registerReceiver2();

        return root;
    }

    private void registerReceiver2() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        getActivity().registerReceiver(receiver, filter);
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @TargetApi(11)
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A found device's name can be null, so it is checked before isVehicleName.
                // Discovery stops at the first match, so no later result starts a second bond.
                if (device.getName() != null && BluetoothVehicleLink.isVehicleName(device.getName())) {
                    bluetoothAdapter.cancelDiscovery();
                    Class c = device.getClass();
                    try {
                        BluetoothVehicleLink.createBondByReflection(c, device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only a change to BONDED continues; other bond states are ignored. As in
                // scanDevices, the profile proxy is set up only when the vehicle is not already
                // connected.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bluetoothHelper.setDeviceAddress(device.getAddress());
                    if (!bluetoothHelper.isVehicleConnected()) {
                        bluetoothHelper.initProfileProxy(getActivity());
                    }
                    connectDevice();
                }
            }
        }
    }

    /**
     * If the adapter is off, the disconnect screen is shown at once. Otherwise the timeout is
     * started and a bonded vehicle is connected directly, or discovery is started and the receiver
     * takes over.
     */
    public void scanDevices() {
        if (!bluetoothAdapter.isEnabled()) {
            waiting = false;
            ((VehicleFMConnectStateActivity) getActivity()).addFragment(VehicleFMDisconnectStateFragment.class
                    .getName(), "VehicleFMBlueToothDisconnectFragment");
        } else {
            boolean createBond;
            // Started before any attempt, so if neither the bonded path nor discovery reaches 301,
            // the disconnect screen appears after 15 seconds.
            scheduleTimeout();
            bluetoothHelper.closeConnection();   //disconnect socket first
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // The loop stops at the first bonded device whose name matches, and createBond then
            // stays true so discovery is skipped. No match, or no bonded devices, leaves it false.
            if (pairedDevices.size() > 0) {
                createBond = false;
                for (BluetoothDevice device : pairedDevices) {
                    if (BluetoothVehicleLink.isVehicleName(device.getName())) {
                        bluetoothHelper.setDeviceAddress(device.getAddress());
                        createBond = true;
                        boolean isConnected = bluetoothHelper.isVehicleConnected();
                        if (isConnected) {
                            connectDevice();
                            break;
                        } else {
                            bluetoothHelper.initProfileProxy(getActivity());
                            connectDevice();
                            break;
                        }
                    }
                }
            } else {
                createBond = false;
            }
            if (!createBond) {
                bluetoothAdapter.startDiscovery();
            }
        }
    }

    /**
     * On a worker, finds the bonded vehicle, opens the socket and asks it to tune to frequency. A
     * positive result marks first use done, cancels the timeout and shows success 500 ms later. A
     * failed socket on a vehicle that still reports connected clears all messages and swaps in a
     * fresh disconnect screen. A failed socket otherwise leaves the pending timeout to show it.
     */
    private void connectDevice() {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override public void run() {
                // Gives this worker thread a Looper. The Looper.loop() call at the end does not
                // return until that looper quits, which it does just before.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                bluetoothHelper.findBondedVehicle();
                boolean isSocketConnected = bluetoothHelper.connectSocket();
                if (isSocketConnected) {
                    try {
                        // Exceptions from tuning are only printed, and the pending timeout then
                        // still fires.
                        int version = bluetoothHelper.tuneFrequency(frequency);
                        if (version > 0) {
                            AppPreferences.setVehicleFMFirstUse(false);
                            handler.removeMessages(101);
                            handler.sendEmptyMessageDelayed(301, 500);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (bluetoothHelper.isVehicleConnected()) {
                    handler.removeCallbacksAndMessages(null); //remove timeout message when socket connect failed
                    // Clearing the flag lets a later resume scan again.
                    waiting = false;
                    // The fragment change is posted to the handler's thread, and the null check
                    // skips it if the fragment has been detached by then.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            // Any existing disconnect screen is removed first, so only one carries
                            // the tag.
                            if (((VehicleFMConnectStateActivity) getActivity()).hasFragment("VehicleFMBlueToothDisconnectFragment")) {
                                ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleFMBlueToothDisconnectFragment");
                            }
                            ((VehicleFMConnectStateActivity) getActivity()).addFragment(VehicleFMDisconnectStateFragment.class.getName(), "VehicleFMBlueToothDisconnectFragment");
                        }
                    });
                }

                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }
}
