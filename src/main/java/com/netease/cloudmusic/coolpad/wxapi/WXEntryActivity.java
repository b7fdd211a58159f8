/*
 * Receives WeChat SDK callbacks for login and share results, turns them into in-app actions, then
 * closes at once. onCreate builds an IWXAPI, hands the launching intent to an anonymous handler
 * and then calls finish, so the activity never stays on screen. A login result is passed on as a
 * local broadcast that carries the authorization code. A share result is decoded from its
 * transaction string to notify share listeners, award points or call back an embedded browser, and
 * a failure shows a toast. TraceMachine brackets onCreate, and onStart and onStop report to the
 * ApplicationStateMonitor.
 */
package com.netease.cloudmusic.coolpad.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ShareFragment;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.mam.agent.android.background.ApplicationStateMonitor;
import com.netease.mam.agent.android.instrumentation.Instrumented;
import com.netease.mam.agent.android.tracing.TraceMachine;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

@Instrumented
public class WXEntryActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      TraceMachine.enterMethod(this.getClass().getName(), "onCreate#(Landroid/os/Bundle;)V", null);
      super.onCreate(savedInstanceState);
      final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
      api.handleIntent(getIntent(), new IWXAPIEventHandler() {
          @Override
          public void onReq(BaseReq baseReq) {
          }

          @Override
          public void onResp(BaseResp baseResp) {
              // A cancelled login or share ends handling here, so the user gets neither a
              // broadcast nor a toast.
              if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) return;
              int type = baseResp.getType();
              switch (type) {
                  case 1: // auth response
                      // Type 1 responses are cast to SendAuth.Resp. Only a successful one sends
                      // the WX_LOGIN broadcast, with the code under "auth_code".
                      SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                      if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
                          Intent intent = new Intent("com.netease.cloudmusic.action.WX_LOGIN");
                          intent.putExtra("auth_code", authResp.code);
                          LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);
                      }
                      break;
                  case 2: // share message response
                      // The transaction must hold at least five parts joined by "#sep#": share
                      // type, share source, resource id and third-party id come first, in that
                      // order. With fewer parts the response is dropped silently. For
                      // "0#sep#19#sep#0#sep#null#sep#x" the fields become 0, 19, 0 and null.
                      String[] shareParam = baseResp.transaction.split("#sep#");
                      if (shareParam.length < 5) break;
                      int shareType;
                      // A malformed share type is logged with the whole transaction under "cm_15"
                      // and the exception is then rethrown. The later numeric parses throw without
                      // this logging.
                      try {
                          shareType = Integer.parseInt(shareParam[0]);
                      } catch (NumberFormatException e) {
                          HashMap<String, Object> params = new HashMap<>();
                          params.put("transaction", baseResp.transaction);
                          LogWriter.logWithParams("cm_15", params);
                          throw e;
                      }

                      int shareFrom = Integer.parseInt(shareParam[1]);
                      long rsId = Long.parseLong(shareParam[2]);
                      // The literal text "null" means no id and becomes a Java null.
                      String thirdId = "null".equals(shareParam[3]) ? null : shareParam[3];

                      // Error codes that have no case here get no feedback.
                      switch (baseResp.errCode) {
                          case BaseResp.ErrCode.ERR_OK:
                              // A positive resource id broadcasts share success and calls
                              // shareAndShowPoints. Without one, only source 19 calls back the
                              // browser, passing "wxfriend" for share type 0 and "wxtimeline" for
                              // any other type. The example transaction above gives rsId 0,
                              // shareFrom 19 and shareType 0, so the browser gets "wxfriend".
                              if (rsId > 0) {
                                  ShareFragment.sendShareSuccessBroadcast(shareFrom, rsId);
                                  AccountBindingHelper.shareAndShowPoints(3, 0L, thirdId);
                              } else if (shareFrom == 19) {
                                  EmbedBrowserActivity.startShareCallback(WXEntryActivity.this, shareType == 0 ? "wxfriend" : "wxtimeline");

                              }
                              break;
                          case BaseResp.ErrCode.ERR_AUTH_DENIED:
                              PlaybackDialogs.showToastResId(R.string.authDenied);
                              break;
                          case BaseResp.ErrCode.ERR_SENT_FAILED:
                              PlaybackDialogs.showToastResId(R.string.sendFailed);
                              break;
                          case BaseResp.ErrCode.ERR_UNSUPPORT:
                              PlaybackDialogs.showToastResId(R.string.unsupported);
                              break;
                          case BaseResp.ErrCode.ERR_COMM:
                              PlaybackDialogs.showToastResId(R.string.commError);
                              break;
                      }
                      break;
                  default:
                      break;
              }
          }
      });
      // finish runs after handleIntent returns, whatever the response type or outcome.
      finish();
      TraceMachine.exitMethod();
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
