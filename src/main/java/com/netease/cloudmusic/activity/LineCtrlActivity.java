/*
 * Shows one switch that stores the boolean preference "lineControl" in AppPreferences. onCreate
 * sets the switch from the stored value, each change is saved at once by the listener, and a tap
 * on the surrounding row is passed to the switch so both paths save through the same listener.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.AppPreferences;

public class LineCtrlActivity extends BaseActivity {
    private SwitchCompat lineSwitch;

    public static void start(Context context){
        Intent intent = new Intent(context, LineCtrlActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linectrl);
        setTitle(R.string.LineControl);
        lineSwitch = (SwitchCompat)findViewById(R.id.linectrlSwitch);
        // An unset preference reads as true, so the switch starts on until the user turns it off.
        lineSwitch.setChecked(AppPreferences.getPreferences().getBoolean("lineControl", true));
        lineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // commit writes synchronously; it reads lineSwitch.isChecked(), which holds the
                // same value as b.
                AppPreferences.getPreferences().edit().putBoolean("lineControl", lineSwitch.isChecked()).commit();
            }
        });
        findViewById(R.id.lineCtrlItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick toggles the switch and fires the change listener, so a row tap also
                // saves the preference.
                lineSwitch.performClick();
            }
        });
    }
}
