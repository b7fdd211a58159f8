/*
 * Runs an Alipay order through PayTask on a worker thread and reports the outcome on the main
 * thread. startPayment takes out_trade_no from the order string, calls PayTask.pay, splits the
 * result into its resultStatus, result and memo fields and maps the status to a code. It then
 * posts a Message to the singleton's main-looper handler, with the PayCallback as obj and the
 * details in a Bundle. The handler unpacks the Bundle and calls onPayResult with the code, turning
 * -4 into 1 and unknown codes into -9.
 */
package com.netease.cloudmusic.module.pay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

public class PayManager {
    private static PayManager instance;

    private long TIME_OUT;
    
    private Handler handler;
    
    private PayManager(long timeout) {
        TIME_OUT = timeout;
        // Bound to the main looper, so onPayResult runs on the UI thread whichever worker posted
        // the message.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                PayCallback callback = (PayCallback) msg.obj;
                // The defaults are overwritten whenever a Bundle is present, and Bundle.getString
                // gives null for absent keys; the -1 message carries only trade_no, so its detail
                // and memo arrive as null.
                String detail = "", memo = "", tradeNo = "";
                Bundle data = msg.getData();
                if (data != null) {
                    detail = data.getString("result_detail");
                    memo = data.getString("result_memo");
                    tradeNo = data.getString("trade_no");
                }
                // Codes -8 to -5, -3 to -1 and 1 pass through unchanged, -4 is reported as 1, and
                // any other code becomes -9.
                switch (msg.what) {
                    case -8:
                    case -7:
                    case -6:
                    case -5:
                    case -3:
                    case -2:
                    case -1:
                    case 1:
                        callback.onPayResult(msg.what, detail, memo, tradeNo);
                        break;
                    case -4:
                        callback.onPayResult(1, detail, memo, tradeNo);
                        break;
                    default:
                        callback.onPayResult(-9, detail, memo, tradeNo);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Once an instance exists, the timeout given on later calls has no effect.
     */
    public static PayManager getInstance(long timeout) {
        if (instance == null) {
            instance = new PayManager(timeout);
        }

        return instance;
    }
    
    public void pay2(String orderString, Activity activity, PayCallback payCallback) {
        // A ready-made order string with a null trade number, so the trade number is recovered
        // from out_trade_no in the order itself.
        startPayment(orderString, null, 0, 0, null, null, null, activity, payCallback);
    }
    
    private void startPayment(final String orderString, final String tradeNo, final int count, final double total, final String title, final String message, final String source, final Activity activity, final PayCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String order = orderString;
                // An empty order falls back to fetchOrderString, which returns an empty string, so
                // an empty order ends in code -1.
                if (TextUtils.isEmpty(order)) {
                    order = fetchOrderString(tradeNo, count, total, title, message, source);
                }

                if (TextUtils.isEmpty(order)) {
                    Message msg = handler.obtainMessage(-1, callback);
                    Bundle bundle = new Bundle();
                    bundle.putString("trade_no", tradeNo);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    return;
                }

                String tradeNoFromServer = "";
                if (TextUtils.isEmpty(tradeNo)) {
                    // 解析order字符串的参数列表，看是否有out_trade_no
                    String[] params = orderString.split("&");
                    for (String param : params) {
                        if (param.startsWith("out_trade_no")) {
                            tradeNoFromServer = param.split("=")[1].replaceAll("\"", "");
                        }
                    }
                }

                PayTask alipay = new PayTask(activity);
                // pay is a blocking call, which is why this runs on its own thread rather than on
                // the handler's looper.
                String result = alipay.pay(order);

                if (TextUtils.isEmpty(result)) {
                    Message msg = handler.obtainMessage(-2, callback);
                    Bundle bundle = new Bundle();
                    bundle.putString("trade_no", tradeNoFromServer);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    return;
                }

                // Each ;-separated field's value is taken between its first { and its last }:
                // resultStatus={9000};result={x};memo={} gives status 9000. resultStatus must be
                // tested before result because result is a prefix of it.
                String[] params = result.split(";");
                String value;
                String resultStatus = null, resultDetail = null, resultMemo = null;
                for (String param : params) {
                    value = param.substring(param.indexOf("{") + 1, param.lastIndexOf("}"));
                    if (param.startsWith("resultStatus")) {
                        resultStatus = value;
                    } else if (param.startsWith("result")) {
                        resultDetail = value;
                    } else if (param.startsWith("memo")) {
                        resultMemo = value;
                    }
                }

                if (TextUtils.isEmpty(resultStatus)) {
                    Message msg = handler.obtainMessage(-2, callback);
                    Bundle bundle = new Bundle();
                    bundle.putString("trade_no", tradeNoFromServer);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    return;
                }

                int payWhat;
                if (resultStatus.equals("6002")) {
                    payWhat = -5;
                } else if (resultStatus.equals("6001")) {
                    payWhat = -6;
                } else if (resultStatus.equals("4000")) {
                    payWhat = -7;
                } else if (resultStatus.equals("8000")) {
                    payWhat = -8;
                } else if (resultStatus.equals("9000")) {
                    payWhat = 1;
                } else {
                    payWhat = -2;
                }
                // Only this path puts result_detail and result_memo in the Bundle; the earlier
                // error paths carry just trade_no.
                Message msg = handler.obtainMessage(payWhat, callback);
                Bundle bundle = new Bundle();
                bundle.putString("result_detail", resultDetail);
                bundle.putString("result_memo", resultMemo);
                bundle.putString("trade_no", tradeNoFromServer);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }
    
    private String fetchOrderString(String tradeNo, int count, double total, String title, String message, String source) {
        return "";
    }
    
    /**
     * resultCode is 1 for status 9000 (or code -4) and negative otherwise; tradeNo is null or
     * empty when no trade number was known.
     */
    abstract public static class PayCallback {
        public abstract void onPayResult(int resultCode, String resultDetail, String resultMemo, String tradeNo);
    }
}
