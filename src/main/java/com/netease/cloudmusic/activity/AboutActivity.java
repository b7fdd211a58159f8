/*
 * Builds the About screen: a version line, a tappable link to the community rules, a survey entry
 * and a hidden delayed toast on the app icon. Each handler that leaves the screen opens an
 * embedded browser page only when both network-check calls return false. One Handler schedules the
 * hidden toast; every icon touch and onDestroy clear it, so at most one toast is pending and none
 * outlives the screen.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.AppConfig;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.Random;

public class AboutActivity extends BaseActivity {
    /**
     * Holds at most one pending toast runnable, because every touch and onDestroy clear all its
     * callbacks first.
     */
    private Handler eggHandler = new Handler();

    @Override
    public void handleBackPressed() {
        // Fragments pushed on the back stack are popped one at a time before Back reaches the base
        // handling.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.handleBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, a toast scheduled within the last ten seconds could still fire after the
        // screen is gone.
        eggHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setTitle(R.string.headerTitleAbout);
        // Hidden message: holding the app icon may show a toast after a delay; any other touch cancels it
        findViewById(R.id.appIcon).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing on every event, not just on release, is what lets any later event
                // cancel a toast scheduled by the press.
                eggHandler.removeCallbacksAndMessages(null);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // nextInt(4) yields 0 to 3 and only 0 or 1 pass, so about half of the presses
                    // schedule the toast.
                    if (new Random().nextInt(4) < 2) {
                        eggHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogWriter.logEvent("colorEgg");
                                PlaybackDialogs.showToastResId(R.string.forPeopleWhoLeftButAlwaysWithUs);
                            }
                        }, 10*1000);
                    }
                }
                // Returning false leaves the event unconsumed, so the icon's normal touch handling
                // still runs.
                return false;
            }
        });

        final TextView appVersion = ((TextView) findViewById(R.id.appVersion));
        // Appends to the layout's existing text. For example, version 1.2 with blank AppConfigKeys
        // appends " V1.2"; otherwise the gray-test label and the keys follow it.
        appVersion.append(" V" + NeteaseMusicUtils.getVersionName(this) + (StringUtils.isNotBlank(AppConfig.AppConfigKeys)?getResources().getString(R.string.grayTestVersion) + AppConfig.AppConfigKeys : ""));

        TextView managementRulesView = (TextView) findViewById(R.id.managementDetailRulesLink);
        String rules = getString(R.string.NeteaseCommunityManagementRuleLink);
        SpannableString textSpanRules = new SpannableString(rules);
        // The clickable span covers the whole string, so a tap anywhere on the text opens the
        // rules page.
        textSpanRules.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (!PlaybackDialogs.checkNetworkAvailable(AboutActivity.this) &&
                        !PlaybackDialogs.checkWifiOnly(AboutActivity.this)) {
                    EmbedBrowserActivity.startWithShareTarget(AboutActivity.this, ApiRequest.guidelineUrl);
                }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(android.R.color.black));
            }
        }, 0, rules.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A second span over the same full range also sets a text color, chosen by night mode.
        textSpanRules.setSpan(new ForegroundColorSpan(getResources().getColor(NeteaseMusicUtils.isNightMode() ? R.color.nightY4 : R.color.normalC3)),0, rules.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        managementRulesView.setText(textSpanRules);
        // Without LinkMovementMethod, the TextView does not deliver taps to the ClickableSpan.
        managementRulesView.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.pfUserSatisfaction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logType("f1117");
                if (!PlaybackDialogs.checkNetworkAvailable(AboutActivity.this) &&
                        !PlaybackDialogs.checkWifiOnly(AboutActivity.this)) {
                    EmbedBrowserActivity.startWithTitle(AboutActivity.this, ApiRequest.surveyUrl, getString(R.string.userSatisfaction));
                }
            }
        });
    }
    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }
}
