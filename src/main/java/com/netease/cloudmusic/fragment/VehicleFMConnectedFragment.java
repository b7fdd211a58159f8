/*
 * Shows the FM frequency read over the Bluetooth vehicle link, with buttons to change it and to
 * open stereo settings. About 100 ms after the view is built, a worker thread checks the link
 * through BluetoothVehicleLink. The worker reports back only by posting messages to a Handler, so
 * view changes run on that handler's thread. The shared frequency field holds tenths (975 shows as
 * 97.5). It is written by setFrequency, by the arguments and by the worker check, and each write
 * restarts a short count-up animation driven by message 11. The setting button stays disabled
 * until a check reports a connection.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.activity.VehicleFMConnectStateActivity;
import com.netease.cloudmusic.activity.VehicleFMSetStereoActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class VehicleFMConnectedFragment extends BaseFragment {
    private TextView frequencyText;
    private TextView successTipText;
    private TextView setTipsText;
    private CustomThemeTextView settingButton;
    private CustomThemeTextView enterStereoButton;
    private final int minFrequency = 30;
    private final int maxFrequency = 100;
    private final int retryCount = 5;
    private final int frequencyMessageWhat = 11;
    private BluetoothVehicleLink bluetoothHelper = BluetoothVehicleLink.getInstance();
    /**
     * Current frequency in tenths, 975 meaning 97.5, and 0 until something sets it. The worker in
     * startBluetoothCheck writes it, and the handler and the setting button read it.
     */
    private int frequency = 0;

    public VehicleFMConnectedFragment() {
    }

    /**
     * Shows the given value at once, then stores it as tenths and restarts the count-up, which
     * soon overwrites the text in one-decimal form. The cast truncates, so 97.5 becomes 975. Must
     * only be called after onCreateView has set frequencyText.
     */
    public void setFrequency(float newFrequency) {
        frequencyText.setText(newFrequency + "");
        frequency = (int) (newFrequency * 10);
        scheduleFrequencyUpdate();
    }

    // 12: check the connection, 11: step the frequency display, 13/14: enable/disable the settings
    private Handler handler = new Handler() {
        // The handler is built without a Looper argument, so it runs on the thread that constructs
        // the fragment. Workers only post to it and never touch views themselves.
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, every pending message is dropped, so no animation
            // step or delayed check keeps running.
            if (getActivity() != null && getActivity().isFinishing()) {
                handler.removeCallbacksAndMessages(null);
                return;
            }
            if (msg.what == 12) {
                startBluetoothCheck(true, true);
            } else if (msg.what == frequencyMessageWhat) {
                // Message 11 carries the target in arg1 and the shown value in arg2. If frequency
                // changed since this chain began, the chain restarts 55 tenths below the new
                // target.
                if (msg.arg1 != frequency) {
                    msg.arg1 = frequency;
                    msg.arg2 = frequency - 55;
                }
                // Prints arg2 with one decimal, so 920 gives 92.0.
                frequencyText.setText(msg.arg2 / 10 + "." + msg.arg2 % 10);
                // Steps by 11 every 30 ms until arg2 equals arg1. The start is 55 below, so it
                // lands exactly after five steps: 920, 931, 942, 953, 964, 975.
                if (msg.arg2 != msg.arg1) {
                    msg.arg2 += 11;
                    handler.sendMessageDelayed(handler.obtainMessage(frequencyMessageWhat, msg.arg1, msg.arg2), 30);
                }
            } else if (msg.what == 14) {
                // Disconnected state disables the setting button and hides both tips; message 13
                // below reverses all three.
                settingButton.setEnabled(false);
                successTipText.setVisibility(View.INVISIBLE);
                setTipsText.setVisibility(View.INVISIBLE);
            } else if (msg.what == 13) {
                settingButton.setEnabled(true);
                successTipText.setVisibility(View.VISIBLE);
                setTipsText.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogWriter.logWithArgs("page", new Object[]{"type", "carbluetoothplayer"});
        View root = inflater.inflate(R.layout.fragment_vehiclefm_connected, null);

        frequencyText = (TextView) root.findViewById(R.id.currentVehicleFMFrequency);
        settingButton = (CustomThemeTextView) root.findViewById(R.id.vehiclefmFrequencySetting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the set-frequency screen over this one, passing the current tenths value
                // under the same key this fragment reads its own arguments from.
                LogWriter.logEvent("f11n1");
                VehicleFMSetFrequencyFragment fragment =
                        (VehicleFMSetFrequencyFragment) Fragment.instantiate(getActivity(),
                                VehicleFMSetFrequencyFragment.class.getName());
                Bundle bundle = new Bundle();
                bundle.putInt("frequencykey", frequency);
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.vehicleFMConnectContainer,
                        fragment, "VehicleSetFrequencyFragment").commitAllowingStateLoss();
            }
        });

        successTipText = (TextView) root.findViewById(R.id.sendVehicleFMResetCommandStateSuccess);
        setTipsText = (TextView) root.findViewById(R.id.sendVehicleFMResetCommandStateSetTips);

        settingButton.setBackgroundDrawableOriginal(
                NeteaseMusicUtils.createStateDrawable(getActivity(),
                        R.drawable.fm_vehicle_btn_set,
                        R.drawable.fm_vehicle_btn_set_prs,
                        R.drawable.fm_vehicle_btn_set_prs,
                        -1
                )
        );

        // Stays disabled until message 13 reports a working connection.
        settingButton.setEnabled(false);

        if (getThemeManager().isNightTheme()) {
            ThemeUtils.tintDrawable(root.findViewById(R.id.vehicleFMConnectedContainer).getBackground(), getResources().getColor
                    (R.color.nightNormalBackground));
        }

        if (getArguments() != null) {
            frequency = getArguments().getInt("frequencykey", 0);
            // A passed frequency starts the animation right away. Zero or a missing key skips it,
            // leaving the later check to supply the value.
            if (frequency > 0) {
                scheduleFrequencyUpdate();
            }
        }

        // Message 12 runs startBluetoothCheck with both flags true, so the bonded vehicle is
        // searched again and any frequency read is animated.
        handler.sendEmptyMessageDelayed(12, 100);

        //设置立体声入口
        enterStereoButton = (CustomThemeTextView) root.findViewById(R.id.enterStereoSetting);
        // The background is built at screen width minus 20 dp and at the button's layout height.
        enterStereoButton.setBackgroundDrawable(
                NeteaseMusicUtils.createSizedDrawable(R.drawable.login_btn_red, getResources().getDisplayMetrics().widthPixels - NeteaseMusicUtils.dpToPx(20), enterStereoButton.getLayoutParams().height));
        if (getThemeManager().isNightTheme()) {
            enterStereoButton.setTextColor(getResources().getColor(R.color.nightY3));
            ThemeUtils.tintDrawable(enterStereoButton.getBackground(), getResources().getColor(R.color.nightY1));
        } else {
            ThemeUtils.tintDrawable(enterStereoButton.getBackground(), getThemeManager().getThemeColor());
        }
        enterStereoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWriter.logEvent("f11n2");
                VehicleFMSetStereoActivity.start(getActivity());
            }
        });


        return root;
    }

    /**
     * On a NeteaseAsyncTask worker, forceScan first looks up the bonded vehicle, then a socket is
     * opened and a value read from it. A positive value becomes the frequency and is reported as
     * connected, and the animation restarts if sendFrequency is set. Otherwise the disconnected
     * state is shown and a disconnect screen is added under the tag that the success path removes.
     */
    public void startBluetoothCheck(final boolean sendFrequency, final boolean forceScan) {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper. The Looper.loop() call at the end does not
                // return until that looper quits, which is posted just before it.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                try {
                    if (forceScan) {
                        bluetoothHelper.findBondedVehicle();
                    }
                    boolean isSocketConnected = bluetoothHelper.connectSocket();
                    if (isSocketConnected) {
                        // The positive result of readVersion is taken as the frequency in tenths;
                        // zero or less is shown as disconnected.
                        frequency = bluetoothHelper.readVersion();
                        if (frequency > 0) {
                            showConnectedState();
                            if (sendFrequency) {
                                scheduleFrequencyUpdate();
                            }
                            ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleFMBlueToothDisconnectFragment");
                        } else {
                            showDisconnectedState();
                        }
                    } else {
                        showDisconnectedState();
                        boolean isConnected = bluetoothHelper.isVehicleConnected();
                        // If the socket failed but the vehicle still reports connected, the
                        // disconnect screen is added here with READ_FREQUENCY_KEY set. Otherwise
                        // it is added through the activity's addFragment.
                        if (isConnected) {
                            VehicleFMDisconnectStateFragment fragment = (VehicleFMDisconnectStateFragment) Fragment.instantiate(getActivity(), VehicleFMDisconnectStateFragment.class.getName());
                            Bundle args = new Bundle();
                            args.putBoolean(VehicleFMDisconnectStateFragment.READ_FREQUENCY_KEY, true);
                            fragment.setArguments(args);
                            getActivity().getSupportFragmentManager().beginTransaction().add
                                (R.id.vehicleFMConnectContainer, fragment, "VehicleFMBlueToothDisconnectFragment").commitAllowingStateLoss();
                        } else {
                            ((VehicleFMConnectStateActivity) getActivity()).addFragment(VehicleFMDisconnectStateFragment.class.getName(), "VehicleFMBlueToothDisconnectFragment");
                        }
                    }
                } catch (Exception e) {
                    // Failures are only printed; the looper is still quit below, so the worker
                    // does not stay in loop.
                    e.printStackTrace();
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Looper.myLooper().quit();
                    }
                });
                Looper.loop();
            }
        });
    }

    @Override
    protected void loadData(Bundle arguments) {
    }

    /**
     * Cancels any running count-up so only one chain of message 11 exists. It then starts a new
     * chain 55 tenths below the target after 30 ms.
     */
    public void scheduleFrequencyUpdate() {
        if (handler.hasMessages(frequencyMessageWhat)) {
            handler.removeMessages(frequencyMessageWhat);
        }
        Message msg = handler.obtainMessage(frequencyMessageWhat, frequency, frequency - 55);
        handler.sendMessageDelayed(msg, 30);
    }

    /**
     * The worker calls this and showDisconnectedState, so the button and tip changes happen on the
     * handler's thread rather than the worker's.
     */
    public void showConnectedState() {
        if (handler.hasMessages(13)) {
            handler.removeMessages(13);
        }
        handler.sendEmptyMessage(13);
    }

    public void showDisconnectedState() {
        if (handler.hasMessages(14)) {
            handler.removeMessages(14);
        }
        handler.sendEmptyMessage(14);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Clears pending messages so no animation step or check fires after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
