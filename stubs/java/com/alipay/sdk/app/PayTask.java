package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's payment task. No Alipay app or server is here, so no order is ever paid: every
 * payment answers with Alipay's "payment failed" status (4000), in the result format the SDK uses.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={4000};memo={Alipay is not available};result={}";
    }
}
