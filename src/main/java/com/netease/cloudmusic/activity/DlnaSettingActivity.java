/*
 * Binds two switches to AppPreferences: the DLNA switch and the show-devices switch. Each starts
 * from its stored value and writes every change straight back; the DLNA switch also passes its
 * state to PlayService and enables the device switch only while DLNA is on. Tapping the
 * surrounding area toggles the DLNA switch through the same listener.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;

/**
 * DLNA settings: when on, the player can send songs to DLNA devices on the local network; the other switch decides whether the player lists the devices found.
 */
public class DlnaSettingActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DlnaSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dlnaSetting);
        setContentView(R.layout.activity_dlna_setting);
        final SwitchCompat dlnaSwitch = (SwitchCompat) findViewById(R.id.dlnaSwitch);
        final SwitchCompat showDevicesSwitch = (SwitchCompat) findViewById(R.id.dlnaShowDevicesSwitch);
        dlnaSwitch.setChecked(AppPreferences.isDlnaSwitchOn());
        showDevicesSwitch.setChecked(AppPreferences.isNeedDisplayDlnaDevices());
        // Grayed out while DLNA is off; its stored value is kept, not cleared.
        showDevicesSwitch.setEnabled(dlnaSwitch.isChecked());
        // Listeners are attached after the initial setChecked calls, so loading the stored values
        // neither writes them back nor notifies PlayService.
        dlnaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference and the running service get the same value, so the setting and
                // playback agree.
                AppPreferences.setDlnaSwitch(isChecked);
                PlayService.setDlnaSwitch(isChecked);
                showDevicesSwitch.setEnabled(isChecked);
            }
        });
        showDevicesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setNeedDisplayDlnaDevices(isChecked);
            }
        });
        findViewById(R.id.dlnaSwitchArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle flips the checked state, so the listener above still saves it, tells the
                // service and updates the device switch.
                dlnaSwitch.toggle();
            }
        });
    }
}
