/*
 * Receives WeChat payment results and relays them to the payment screen as a broadcast. Unlike the
 * login entry, this activity is itself the event handler: onCreate passes the intent to
 * handleIntent with this, and onResp finishes the activity. For a pay response (type 5), the SDK
 * error code is translated to the app's own result code. That code is sent with the transaction
 * through PayActivity.sendPayFinishedBroadcast.
 */
package com.netease.cloudmusic.coolpad.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.netease.cloudmusic.activity.PayActivity;
import com.netease.mam.agent.android.background.ApplicationStateMonitor;
import com.netease.mam.agent.android.instrumentation.Instrumented;
import com.netease.mam.agent.android.tracing.TraceMachine;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

@Instrumented
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TraceMachine.enterMethod(this.getClass().getName(), "onCreate#(Landroid/os/Bundle;)V", null);
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
        TraceMachine.exitMethod();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // pay response
        if (baseResp.getType() == 5) {
            int resultCode;
            // Mapping: 0 becomes 1, -2 becomes -6, and -1 or any other code becomes -7. For
            // example, errCode -5 yields -7.
            switch (baseResp.errCode) {
                case 0:
                    //成功
                    resultCode = 1;
                    break;
                case -2:
                    //用户取消
                    resultCode = -6;
                    break;
                case -1:
                default:
                    resultCode = -7;
                    break;
            }
            PayActivity.sendPayFinishedBroadcast(this, baseResp.transaction, resultCode);
        }
        finish();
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
