/*
 * Builds a dialog around a caller-supplied view and sizes its window width: a fixed dimension on
 * tablets, otherwise a share of the screen width.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class FeatureDialog extends com.afollestad.materialdialogs.BaseDialog {
    public FeatureDialog(Context context,View view) {
        super(context, R.style.featureDialogStyle);
        this.setContentView(view);
        if(context.getResources().getBoolean(R.bool.md_is_tablet)){
            WindowManager.LayoutParams paramsDefault = new WindowManager.LayoutParams();
            // Copying the current attributes first keeps gravity, height and flags, so only the
            // width changes.
            paramsDefault.copyFrom(getWindow().getAttributes());
            paramsDefault.width = context.getResources().getDimensionPixelSize(R.dimen.custom_dialog_width);
            this.getWindow().setAttributes(paramsDefault);
        }else{
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            int screenwidth = NeteaseMusicUtils.getScreenWidth(context);
            // 83% of the screen, truncated: a 1080 px screen gives 896 px.
            params.width = (int) (screenwidth*0.83f);
            this.getWindow().setAttributes(params);
        }
    }
}
