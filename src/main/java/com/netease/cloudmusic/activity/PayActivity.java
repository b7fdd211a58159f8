/*
 * Passes a payment request to one of two payment paths and then closes. The type extra, which
 * defaults to 0, selects PayManager, whose callback broadcasts the order id and result code before
 * finishing. Any other type hands the order info to PaymentLauncher and finishes at once. Trace
 * and state-monitor calls bracket onCreate, onStart and onStop.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.module.pay.PaymentLauncher;
import com.netease.cloudmusic.module.pay.PayManager;
import com.netease.mam.agent.android.background.ApplicationStateMonitor;
import com.netease.mam.agent.android.instrumentation.Instrumented;
import com.netease.mam.agent.android.tracing.TraceMachine;

@Instrumented
public class PayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TraceMachine.enterMethod(this.getClass().getName(), "onCreate#(Landroid/os/Bundle;)V", null );
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", 0);
        String orderInfo = getIntent().getStringExtra("order_info");
        if (type == 0) {
            PayManager.getInstance(1L).pay2(orderInfo, this, new PayManager.PayCallback() {
                @Override
                public void onPayResult(int resultCode, String message, String str, String orderId) {
                    sendPayFinishedBroadcast(PayActivity.this, orderId, resultCode);
                    PayActivity.this.finish();
                }
            });
        } else {
            PaymentLauncher.launch(this, orderInfo);
            finish();
        }
        TraceMachine.exitMethod();
    }

    /**
     * Receivers of this action read the order id under order_id and the result code under
     * pay_result.
     */
    public static void sendPayFinishedBroadcast(Context context, String orderId, int resultCode) {
        Intent localIntent = new Intent("com.netease.cloudmusic.action.PAY_FINISHED");
        localIntent.putExtra("order_id", orderId);
        localIntent.putExtra("pay_result", resultCode);
        context.sendBroadcast(localIntent);
    }

    /**
     * A payType of 0 selects the PayManager path in onCreate; any other value uses
     * PaymentLauncher.
     */
    public static void start(Context context, int payType, String orderInfo) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("type", payType);
        intent.putExtra("order_info", orderInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName(), "onStart#()V", null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName(), "onStop#()V", null, this);
    }
}
