/*
 * Shows the fan income total in a full-bleed coloured header under a transparent toolbar. The
 * header colour comes from the theme, or from the text colour in night mode. The same colour,
 * without its alpha byte, is appended to the income detail URL. A tap on the detail link, or the
 * redirect extra, opens that URL in EmbedBrowserActivity.
 */
package com.netease.cloudmusic.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.math.BigDecimal;

public class FansProfitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucentStatusBar(true);
        setContentView(R.layout.activity_fans_profit);
        initToolbar();
        ThemeResourceManager tm = ThemeResourceManager.getInstance();
        boolean isNight = tm.isNightMode();
        // This colour is used both for the header and as the colour parameter of the detail URL.
        int headerColor = isNight ? tm.getTextColor() :tm.getThemeColor();
        findViewById(R.id.headerBackground).setBackgroundColor(headerColor);

        ((TextView)findViewById(R.id.profitHint)).setTextColor(isNight ? 0xcdadaeb3 : 0xcdffffff);
        TextView textView = (TextView) findViewById(R.id.profitNum);
        textView.setTextColor(isNight? 0xffadaeb3 : 0xffffffff);
        // Formats the amount to two decimals, rounding half up. For example, 12.345 becomes
        // "12.35", and a missing extra gives "0.00".
        final String profitNum = BigDecimal.valueOf(getIntent().getDoubleExtra("extra_key_profit_num",0.0d)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        textView.setText(profitNum);


        textView = (TextView) findViewById(R.id.profitDetail);
        Drawable likeDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.shang_btn_detail));
        int selectedColor = isNight ? 0xa6adaeb3 : 0xa6ffffff;
        int pressedColor = isNight ? 0x59adaeb3 : 0x59ffffff;
        DrawableCompat.setTintList(likeDrawable, SelectorDrawables.createColorStateList(pressedColor, selectedColor, selectedColor));
        DeviceUtils.setRightDrawable(textView,likeDrawable);
        textView.setTextColor(NeteaseMusicUtils.createPressedColorStateList(this, isNight ? 0xa6adaeb3 : 0xa6ffffff, 50));



        // toHexString gives eight hex digits for an opaque colour, and substring(2,8) drops the
        // alpha pair. For example, 0xffd33a31 gives "ffd33a31", which becomes "d33a31".
        final String url = ApiRequest.rewardIncomeUrl + Integer.toHexString(headerColor).substring(2,8);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11o1");
                EmbedBrowserActivity.start(FansProfitActivity.this, url, getString(R.string.profitDetailForWebTitle,profitNum));
            }
        });
        // With the redirect extra, the detail page opens at once on top of this screen, using the
        // same URL and title as the link.
        if (getIntent().getBooleanExtra("extra_key_need_redirect",false)){
            EmbedBrowserActivity.start(this, url, getString(R.string.profitDetailForWebTitle,profitNum));
        }
    }


    @Override
    protected void initToolbar() {
        super.initToolbar();
        // On a translucent status bar the toolbar is pushed down by the status bar height and made
        // that much taller, so its content sits below the status bar.
        if (DeviceUtils.isTranslucentStatusSupported()) {
            toolbar.setPadding(0, NeteaseMusicUtils.getStatusBarHeight(this), 0, 0);
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            int height = NeteaseMusicUtils.getActionBarHeight(this);
            if (DeviceUtils.isTranslucentStatusSupported()) {
                height += NeteaseMusicUtils.getStatusBarHeight(this);
            }
            params.height = height;
        }
        // A transparent toolbar lets the coloured header behind it show through.
        toolbar.setBackgroundColor(0);
        setTitle(getString(R.string.fansProfitTitle));
        if (getThemeManager().isNightMode()) {
            toolbar.setTitleTextColor(0xffadaeb3);
            ThemeUtils.tintDrawable(toolbar.getNavigationIcon(),
                    getThemeManager().getIconColor());
        }

    }

    /**
     * Returns false so the base class draws no toolbar shadow over the header.
     */
    @Override
    protected boolean needToolbarShadow() {
        return false;
    }

    /**
     * Returns false so the base class adds no status bar tint over the translucent status bar set
     * in onCreate.
     */
    @Override
    protected boolean needStatusBarTint() {
        return false;
    }
}
