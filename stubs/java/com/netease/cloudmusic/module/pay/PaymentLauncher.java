package com.netease.cloudmusic.module.pay;

import android.content.Context;

import com.netease.cloudmusic.activity.PayActivity;

/**
 * Pays an order through the partner payment app (the channels other than Alipay). No such app is
 * reachable here: the order always ends unpaid, and PAY_FINISHED says so at once.
 */
public class PaymentLauncher {

    /** PayManager's code for a payment that did not go through. */
    static final int RESULT_UNPAID = -2;

    public static void launch(Context context, String orderInfo) {
        PayActivity.sendPayFinishedBroadcast(context, orderInfo, RESULT_UNPAID);
    }
}
