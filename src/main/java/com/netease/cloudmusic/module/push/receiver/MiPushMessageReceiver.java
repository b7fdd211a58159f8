/*
 * Handles Xiaomi push callbacks for the notifications the Xiaomi SDK shows. Arrived and
 * pass-through messages are parsed by PushMessageHelper with their notify id. Arrivals also report
 * an impression, flagged true only for notify id 4. Clicks re-read the message to choose a
 * redirect URL and open RedirectActivity with notification extras. A successful register command
 * stores the token as the push account and sets the user id as the alias.
 */
package com.netease.cloudmusic.module.push.receiver;

import android.content.Context;

import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.module.push.account.XiaomiPushClient;
import com.netease.cloudmusic.module.push.PushManager2;
import com.netease.cloudmusic.module.push.PushMessageHelper;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "MiPushMessageReceiver";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        // The parsed payload is not used here, and no impression is reported for pass-through
        // messages.
        PushMessageHelper.parsePayload(context, miPushMessage.getContent(), miPushMessage.getNotifyId());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        String url = null;
        long pushId = 0;
        try {
            // For id 4, the content JSON must hold an "ad" object. If it is missing, a
            // JSONException is caught, url stays null and nothing opens. A missing "pushid" gives
            // 0 through optLong.
            if (miPushMessage.getNotifyId() ==  4) {
                JSONObject msgObj = new JSONObject(miPushMessage.getContent());
                JSONObject adObj = msgObj.getJSONObject("ad");
                url = adObj.isNull("resUrl") ? null : adObj.getString("resUrl");
                pushId = adObj.optLong("pushid");
            } else if (miPushMessage.getNotifyId() == 2 ) {
                url = NeteaseMusicUtils.getRedirectUrl("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any notify id other than 2 or 4, or a blank resUrl, launches nothing.
        if (StringUtils.isNotBlank(url)) {
            // The key and value arrays pair by index: fromNotification is true, pushNotification
            // or systemNotification is true, and pushId holds the value read above (0 for id 2).
            RedirectActivity.launchWithExtras(context, url,
                    new String[] {"fromNotification", miPushMessage.getNotifyId() ==  4 ? "pushNotification" : "systemNotification", "pushId"},
                    new Serializable[] {true, true, pushId});
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        PushMessageHelper.PushPayload payload = PushMessageHelper.parsePayload(context, miPushMessage.getContent(), miPushMessage.getNotifyId());
        if (payload != null) {
            PushMessageHelper.reportImpression(miPushMessage.getNotifyId() ==  4, payload.pushId);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        List arguments = miPushCommandMessage.getCommandArguments();

        if ("register".equals(command)) {
            // The token is the first command argument, or null when there are none.
            String token = arguments != null && arguments.size() > 0 ? (String) arguments.get(0) : null;
            // A result code of 0 counts as success; any other code is only logged, with its
            // reason.
            if (miPushCommandMessage.getResultCode() == 0) {
                PushManager2.getInstance().setAccount(token);
                XiaomiPushClient.setAccountAlias(SessionManager.getInstance().getUserId());
                DebugLogger.log(TAG, ">>>regist success:" + token);
            } else {
                DebugLogger.log(TAG, ">>>regist fail due to:" + miPushCommandMessage.getReason() + "," + miPushCommandMessage.getResultCode());
            }
        }
    }
}
