/*
 * Shows a ruler for choosing an FM frequency, kept as an integer in tenths (944 displays as 94.4),
 * and applies the choice when the confirm button is tapped. On first use the choice goes to a
 * send-command fragment, after asking the system to turn Bluetooth on if it is off. Otherwise the
 * tune runs on a background task through the shared BluetoothVehicleLink, and the result comes
 * back to the UI through the handler field as a success or failure message. Success shows a
 * confirmation dialog and passes the value to the connected-state fragment. Failure swaps this
 * fragment for the disconnect-state fragment and carries the frequency along.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.VehicleFMConnectStateActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.ReflectTextView;
import com.netease.cloudmusic.ui.RulerView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

/**
 * Lets the user pick an FM frequency on a ruler and send it to the vehicle FM transmitter.
 */
public class VehicleFMSetFrequencyFragment extends BaseFragment {

    private ReflectTextView frequencyValues;
    private CustomThemeTextView confirmButton;

    private ImageView scaleLine;
    private RulerView rulerView;

    /**
     * Message codes that verifyFrequency sends to the handler, one for each tune result.
     */
    private final int messageSetSuccess = 1000;
    private final int messageSetFailed = 1001;
    /**
     * Request code for the Bluetooth enable prompt, matched again in onActivityResult.
     */
    private final int requestEnableBluetooth = 10;

    /**
     * Shared link used both for the connection check on click and for tuning in verifyFrequency.
     */
    private BluetoothVehicleLink bluetoothHelper = BluetoothVehicleLink.getInstance();

    /**
     * Frequency in tenths taken from the 'frequencykey' argument, and 0 when there are no
     * arguments. verifyFrequency skips tuning only when the ruler value equals it.
     */
    private int selectedFrequency = 0;

    /**
     * Display value of the last successful set. verifyFrequency writes it before posting the
     * success message, so the dialog and the connected fragment read the confirmed value.
     */
    private float pendingFrequency = 0;

    @Override
    protected void loadData(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vehiclefm_set_frequency, null);

        frequencyValues = (ReflectTextView) rootView.findViewById(R.id.vehicleFMSetFrequencyValues);
        confirmButton = (CustomThemeTextView) rootView.findViewById(R.id.vehicleFMSetFrequencyCommandConfirm);
        // Scales the confirm background to the width and height given in the button's layout
        // params.
        confirmButton.setBackgroundDrawableOriginal(NeteaseMusicUtils.getScaledDrawable(R.drawable.fm_vehicle_btn_confirm,
                confirmButton.getLayoutParams().width,
                confirmButton.getLayoutParams().height));

        scaleLine = (ImageView) rootView.findViewById(R.id.scaleLine);

        rulerView = (RulerView) rootView.findViewById(R.id.rulerView);
        rulerView.setGravity(80);
        rulerView.setWithText(false);
        rulerView.setAutoAlign(true);

        // This value holds until the posted runnable runs after the view is attached. That
        // runnable then sets the argument value, or 944 again.
        rulerView.setCurrentValue(944);
        rulerView.post(new Runnable() {
            @Override
            public void run() {
                if (getArguments() != null) {
                    // Bundle.getInt returns 0 for an absent key, so arguments without
                    // 'frequencykey' move the ruler to 0.
                    selectedFrequency = getArguments().getInt("frequencykey");
                    rulerView.setCurrentValue(selectedFrequency);
                }else {
                    rulerView.setCurrentValue(944);
                }
            }
        });

        rulerView.setOnScaleListener(new RulerView.OnScaleListener() {
            @Override
            public void onScaleChanged(int currentValue) {
                // Converts tenths to a decimal string. For example, 944 gives 944/10 = 94 plus
                // 4*0.1, shown as 94.4. verifyFrequency, the fail dialog and
                // showResetFmSendFragment all parse this text back into tenths.
                frequencyValues.setText((currentValue / 10 + (currentValue % 10) * 0.1) + "");
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First use hands the frequency to the send-command fragment instead of tuning.
                // Bluetooth must be on first, so when it is off the system enable prompt starts
                // and onActivityResult continues the flow.
                if (AppPreferences.isVehicleFMFirstUse()) {
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBluetoothIntent, requestEnableBluetooth);
                    } else {
                        showResetFmSendFragment();
                    }
                } else {
                    LogWriter.logEvent("f11n11");
                    // Tuning waits on the Bluetooth link, so it runs on a background task. Without
                    // a connected vehicle the fail dialog shows at once.
                    if (bluetoothHelper.isVehicleConnected()) {
                        NeteaseAsyncTask.submit(new Runnable() {
                            @Override
                            public void run() {
                                verifyFrequency();
                            }
                        });
                    } else {
                        showSetFrequencyFailDialog();
                    }
                }
            }
        });

        // Night mode swaps the scale, mask and needle backgrounds and the text colours for night
        // resources. Day mode only tints the needle with the theme colour.
        if (getThemeManager().isNightMode()) {
            scaleLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.fm_vehicle_scale_bg_night));
            rootView.findViewById(R.id.fmVehicleScaleMask).setBackgroundDrawable(getResources().getDrawable(R.drawable.fm_vehicle_scale_mask_night));
            rootView.findViewById(R.id.fmVehicleNeedleBg).setBackgroundDrawable(getResources().getDrawable(R.drawable.fm_vehicle_needle_bg_night));
            ThemeUtils.setDrawableColor(rootView.findViewById(R.id.fmVehicleeedle).getBackground(),getResources().getColor(R.color.nightY1));
            frequencyValues.setTextColor(getResources().getColor(R.color.nightY1));
            confirmButton.setTextColor(getResources().getColor(R.color.nightY3));
            rootView.findViewById(R.id.VehicleFMSetContainer).setBackgroundColor(getResources().getColor(R.color.nightNormalBackground));
        }else {
            ThemeUtils.setDrawableColor(rootView.findViewById(R.id.fmVehicleeedle).getBackground(),getThemeManager().getThemeColor());
        }

        return rootView;
    }

    private void showSetFrequencyFailDialog() {
        // The dialog needs an activity, so nothing is shown while the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        DialogHelper.createThemedBuilder(getActivity())
                .title(R.string.vehicleFMSendFrequencySetFail)
                .content(getActivity().getResources().getString(R.string.vehicleFMSendFrequencySetFailForBluetoothRePairs))
                .positiveText(getActivity().getResources().getString(R.string.iKnown))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The host must be VehicleFMConnectStateActivity, or the cast throws. This
                        // fragment is removed by tag and replaced by the disconnect-state
                        // fragment, which is flagged as a failed set and given the ruler value in
                        // tenths; for example, text 94.4 is sent as 944.
                        if(getActivity() != null){
                            ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleSetFrequencyFragment");
                            VehicleFMDisconnectStateFragment fragment = (VehicleFMDisconnectStateFragment) Fragment.instantiate(
                                    getActivity(), VehicleFMDisconnectStateFragment.class.getName());
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(VehicleFMDisconnectStateFragment.SET_FREQUENCY_FAIL_KEY, true);
                            bundle.putInt(VehicleFMDisconnectStateFragment.SET_FREQUENCY_KEY,(int) (Float.parseFloat(frequencyValues.getText().toString())*10));
                            fragment.setArguments(bundle);
                            // commitAllowingStateLoss lets the swap happen even after the activity
                            // saved its state, though the change is then not part of that saved
                            // state.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.vehicleFMConnectContainer, fragment, "VehicleFMBlueToothDisconnectFragment")
                                    .commitAllowingStateLoss();
                        }
                    }
                })
                .show();
    }

    private void verifyFrequency() {
        // Runs on a background task. It reads the displayed text, converts it back to tenths and
        // compares it with selectedFrequency. An unchanged value counts as set without a Bluetooth
        // call; otherwise tuneAndCheck decides.
        float frequencyValue = Float.parseFloat(frequencyValues.getText().toString());
        boolean set = false;
        if (selectedFrequency == (int) (frequencyValue * 10)) {
            set = true;
        } else {
            set = bluetoothHelper.tuneAndCheck((int) (frequencyValue * 10));
        }
        if (set) {
            // Stored before the message is sent, so the handler reads this value.
            pendingFrequency = frequencyValue;
            handler.sendEmptyMessage(messageSetSuccess);
        } else {
            handler.sendEmptyMessage(messageSetFailed);
        }

    }

    /**
     * Built without an explicit looper, so it delivers on the looper of the thread that constructs
     * the fragment. This is how the background result reaches the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == messageSetSuccess) {

                // When the activity is gone or finishing, all pending messages are dropped and no
                // dialog is shown.
                if (getActivity() == null || getActivity().isFinishing()) {
                    handler.removeCallbacksAndMessages(null);
                } else {
                    // The success dialog appears only when the connected-state fragment is found
                    // by its tag. Without it, a success passes silently.
                    final VehicleFMConnectedFragment connectedFragment = (VehicleFMConnectedFragment) ((VehicleFMConnectStateActivity) getActivity()).findFragment("VehicleFMBluetoothConnectStateFragment");

                    if (connectedFragment != null) {
                        DialogHelper.createThemedBuilder(getActivity())
                                .title(R.string.vehicleFMSendFrequencySetSuccess)
                                .content(getActivity().getResources().getString(R.string.vehicleFMResettingFrequencyNumber,
                                        String.valueOf(pendingFrequency)))
                                .positiveText(getActivity().getResources().getString(R.string.iKnown))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        if(getActivity() != null){
                                            ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleSetFrequencyFragment");

                                            // connectedFragment gets the new value only when the
                                            // activity still reports this fragment's tag after
                                            // removeFragment.
                                            if (((VehicleFMConnectStateActivity) getActivity()).hasFragment("VehicleSetFrequencyFragment")) {
                                                connectedFragment.setFrequency(pendingFrequency);
                                            }
                                        }

                                    }
                                })
                                .cancelable(false)
                                .show();
                    }
                }
            } else if (msg.what == messageSetFailed) {
                showSetFrequencyFailDialog();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted enable request goes on to the send-command fragment. A refusal leaves
        // this screen as it is.
        if (requestCode == requestEnableBluetooth && resultCode == Activity.RESULT_OK) {
            showResetFmSendFragment();
        }
    }

    public void showResetFmSendFragment() {
        // Adds the send-command fragment over the container, without replacing, and passes the
        // ruler value in tenths under 'VEHICLE_FM_FREQUENCY'. It calls getActivity() without a
        // null check, so it needs the fragment to be attached.
        VehicleFMSendSetCommandFragment sendSetCommandFragment = (VehicleFMSendSetCommandFragment) Fragment.instantiate(getActivity(), VehicleFMSendSetCommandFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putInt("VEHICLE_FM_FREQUENCY", (int) ((Float.parseFloat(frequencyValues.getText().toString())) * 10));
        sendSetCommandFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.vehicleFMConnectContainer, sendSetCommandFragment, "VehicleResetFmSendFragment")
                .commitAllowingStateLoss();
    }
}
