/*
 * Shows the failure screen for the vehicle FM Bluetooth link: a state image and text, a button
 * that opens the system Bluetooth settings, and a retry button. The failure shown comes from the
 * fragment arguments (a failed frequency read, or a failed frequency set with the frequency to
 * retry) and from the first-use preference. On first use, retry rescans through the send-command
 * fragment. Otherwise it re-tunes the frequency on a background thread or restarts the connected
 * fragment's Bluetooth check. A successful re-tune is posted to the handler as message 200, which
 * shows a dialog and, once accepted, removes the disconnect fragment and hands the frequency to
 * the connected fragment.
 */
package com.netease.cloudmusic.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.VehicleFMConnectStateActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class VehicleFMDisconnectStateFragment extends BaseFragment {

    private ImageView stateImage;
    private TextView bluetoothSettingsButton;
    private RelativeLayout containerLayout;
    private CustomThemeTextView stateText;
    /**
     * Argument keys: a boolean for a failed set, an int frequency to retry, and a boolean for a
     * failed read.
     */
    public static String SET_FREQUENCY_FAIL_KEY = "setfrequencyfailkey";
    public static String SET_FREQUENCY_KEY = "setfrequencykey";
    public static String READ_FREQUENCY_KEY = "readfraquencykey";
    private BluetoothVehicleLink vehicleFMHelper = BluetoothVehicleLink.getInstance();
    private CustomThemeTextView retryButton;
    /**
     * Read from SET_FREQUENCY_KEY only when the set-failed flag is present, otherwise it stays 0;
     * its last digit is shown after the decimal point.
     */
    private int frequency = 0;//频率
    private boolean setFrequencyFailed = false;//设置频率是否有问题
    private boolean readFrequencyFailed = false;//读取频率是否有问题
    /**
     * True when either failure flag arrived in the arguments; outside first use it stops the
     * settings button from removing the disconnect fragment while the vehicle is connected.
     */
    private boolean needsRetry = false;//是否需要重新执行上一步

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_disconnect_state, null);
        bluetoothSettingsButton = (TextView) view.findViewById(R.id.enterBluetoothSettingConnectBtn);
        stateImage = (ImageView) view.findViewById(R.id.vehicleFMConnectStateImage);
        // Scales the red button drawable to the screen width minus 20dp and to the button's own
        // layout height.
        bluetoothSettingsButton.setBackgroundDrawable(
                NeteaseMusicUtils.getScaledDrawable(R.drawable.login_btn_red, getResources().getDisplayMetrics().widthPixels - NeteaseMusicUtils.dpToPx(20.0F), bluetoothSettingsButton.getLayoutParams().height));

        bluetoothSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the send-command fragment is already present, the fragment tagged
                // VehicleFMBlueToothDisconnectFragment is removed first.
                if(((VehicleFMConnectStateActivity)getActivity()).hasFragment("VehicleResetFmSendFragment")) {
                    ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleFMBlueToothDisconnectFragment");
                }
                if(AppPreferences.isVehicleFMFirstUse()) {
                    // On first use, the send-command fragment is added only if the vehicle is
                    // connected and the fragment is not already there, so repeated taps do not
                    // stack copies.
                    if (vehicleFMHelper.isVehicleConnected() && !((VehicleFMConnectStateActivity) getActivity()).
                            hasFragment("VehicleResetFmSendFragment")) {
                        ((VehicleFMConnectStateActivity) getActivity()).addFragment(VehicleFMSendSetCommandFragment.class.getName(),
                                "VehicleResetFmSendFragment");
                    }
                }else {
                    // Outside first use, a connected vehicle with no pending retry removes the
                    // disconnect fragment.
                    if(vehicleFMHelper.isVehicleConnected() && !needsRetry) {
                        ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleFMBlueToothDisconnectFragment");
                    }
                }
                // Whichever branch ran, the system Bluetooth settings screen is opened through its
                // standard intent action.
                Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                startActivity(intent);
            }
        });

        retryButton = (CustomThemeTextView) view.findViewById(R.id.retryConnect);
        retryButton.setBackgroundDrawableOriginal(NeteaseMusicUtils.createStateListDrawable(getActivity(), R.drawable.btn_red_line,
                R.drawable.btn_red_line_prs, R.drawable.btn_red_line_prs, -1));

        if(AppPreferences.isVehicleFMFirstUse()) {
            retryButton.setVisibility(View.VISIBLE);
        }else {
            retryButton.setVisibility(View.GONE);
        }
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Bluetooth off, nothing is retried and only a toast is shown.
                if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.vehicleFMTipsBlueToothDisconnect);
                    return;
                }
                if(AppPreferences.isVehicleFMFirstUse()) {
                    ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleFMBlueToothDisconnectFragment");
                    // An existing send-command fragment is reused by rescanning; otherwise a new
                    // one is added under the same tag.
                    VehicleFMSendSetCommandFragment fragment = (VehicleFMSendSetCommandFragment) getActivity().getSupportFragmentManager().findFragmentByTag("VehicleResetFmSendFragment");
                    if (fragment != null) {
                        fragment.scanDevices();
                    } else {
                        ((VehicleFMConnectStateActivity) getActivity()).addFragment(VehicleFMSendSetCommandFragment.class.getName(),
                                "VehicleResetFmSendFragment");
                    }
                } else {
                    // A failed set takes precedence over a failed read when both flags arrived.
                    if(setFrequencyFailed) {
                        // tuneAndCheck runs off the main thread, and only success is posted to the
                        // handler, so a failed retry leaves the screen unchanged.
                        NeteaseAsyncTask.submit(new Runnable() {
                            @Override
                            public void run() {
                                if(vehicleFMHelper.tuneAndCheck(frequency)){
                                    handler.sendEmptyMessage(200);
                                }
                            }
                        });
                    } else if(readFrequencyFailed) {
                        ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleFMBlueToothDisconnectFragment");
                        // After the disconnect fragment is removed, the connected fragment's
                        // Bluetooth check is restarted; if that fragment is not found, only the
                        // removal happens.
                        VehicleFMConnectedFragment vehicleFMConnectedFragment = (VehicleFMConnectedFragment) ((VehicleFMConnectStateActivity) getActivity()).findFragment("VehicleFMBluetoothConnectStateFragment");
                        if(vehicleFMConnectedFragment != null) {
                            vehicleFMConnectedFragment.startBluetoothCheck(true, true);
                        }
                    }
                }
            }
        });

        stateText = (CustomThemeTextView) view.findViewById(R.id.sendVehicleFMResetCommandState);

        // These three checks run in order, and later ones overwrite the text. With both failure
        // flags, the set-failed text wins, and first use shows that text too, but only a failed
        // read changes the image.
        if(getArguments() != null && getArguments().getBoolean(READ_FREQUENCY_KEY, false)) {
            readFrequencyFailed = true;
            stateImage.setImageResource(R.drawable.fm_vehicle_send_failed);
            stateText.setText(R.string.vehicleFMFrequencyReadFail);
            retryButton.setVisibility(View.VISIBLE);
            needsRetry = true;
        }

        if(getArguments() != null && getArguments().getBoolean(SET_FREQUENCY_FAIL_KEY, false)) {
            setFrequencyFailed = true;
            frequency = getArguments().getInt(SET_FREQUENCY_KEY, 0);
            needsRetry = true;
            stateText.setText(R.string.vehicleFMFrequencySetFail);
            retryButton.setVisibility(View.VISIBLE);
        }
        if(AppPreferences.isVehicleFMFirstUse()) {
            stateText.setText(R.string.vehicleFMFrequencySetFail);
            retryButton.setVisibility(View.VISIBLE);
        }
        containerLayout = (RelativeLayout) view.findViewById(R.id.vehiclefmDisconnectContainer);

        // The night theme uses fixed night colours for the background, button text and button
        // tint; other themes tint the button with the theme colour.
        if (getThemeManager().isNightTheme()) {
            containerLayout.setBackgroundColor(getResources().getColor(R.color.nightNormalBackground));
            bluetoothSettingsButton.setTextColor(getResources().getColor(R.color.nightY3));
            ThemeUtils.tintDrawable(bluetoothSettingsButton.getBackground(), getResources().getColor(R.color.nightY1));
        } else {
            ThemeUtils.tintDrawable(bluetoothSettingsButton.getBackground(), getThemeManager().getThemeColor());
        }

        return view;
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {

    }

    /**
     * Built without a looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and messages sent from the background retry are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is gone or finishing, queued messages are dropped and nothing is shown.
            if(getActivity() == null || getActivity().isFinishing()){
                handler.removeCallbacksAndMessages(null);
                return;
            }
            if(msg.what==200){
                // The dialog appears only if the connected fragment exists, because accepting it
                // pushes the frequency into that fragment.
                final VehicleFMConnectedFragment connectedFragment = (VehicleFMConnectedFragment) ((VehicleFMConnectStateActivity) getActivity()).findFragment("VehicleFMBluetoothConnectStateFragment");
                if(connectedFragment!=null) {
                    // The frequency is shown as its integer part plus its last digit over ten, so
                    // 1017 gives 101 + 7 × 0.1 = 101.7. The dialog cannot be cancelled, so it
                    // closes only through its positive button.
                    DialogHelper.createThemedBuilder(getActivity())
                            .title(R.string.vehicleFMSendFrequencySetSuccess)
                            .content(getActivity().getResources().getString(R.string.vehicleFMResettingFrequencyNumber,
                                    String.valueOf((float) (frequency / 10 + frequency % 10 * 0.1))))
                            .positiveText(getActivity().getResources().getString(R.string.iKnown))
                            .callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                    // Checked again because the fragment may be detached by the
                                    // time the button is pressed.
                                    if(getActivity() != null) {
                                        ((VehicleFMConnectStateActivity) getActivity()).removeFragment("VehicleFMBlueToothDisconnectFragment");
                                        connectedFragment.setFrequency((float) (frequency / 10 + frequency % 10 * 0.1));
                                    }
                                }
                            })
                            .cancelable(false).show();
                }
            }
        }
    };

}
