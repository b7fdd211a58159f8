/*
 * Turns push payload JSON into PushPayload values for display, and keeps the session's cached
 * PushMessage under "pushNewAll" current. Each change to that cache is announced by a local
 * PUSH_MSG_ARRIVED broadcast. handleMessage and updateFromCounts are both synchronized on the
 * class, so their read-modify-write of the cached message never interleaves. reportImpression logs
 * impression events and the notification switch state.
 */
package com.netease.cloudmusic.module.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHelper {
    /**
     * Ad payloads fill title, content, url, picUrl and pushId. Other payloads carry only pushMsg,
     * with pushId 0. The constructor takes url before content.
     */
    public static class PushPayload {
        public String title;
        public String content;
        public String url;
        public String picUrl;
        public String pushMsg;
        public long pushId;

        public PushPayload(String title, String url, String content, String picUrl, String pushMsg, long pushId) {
            this.title = title;
            this.content = content;
            this.url = url;
            this.picUrl = picUrl;
            this.pushMsg = pushMsg;
            this.pushId = pushId;
        }
    }

    /**
     * Type 0 means unknown: a missing or null "ad" key gives 2, anything else gives 4, so
     * {"ad":{...}} is parsed as an ad. Types other than 2 and 4, malformed JSON, an "ad" value
     * that is not an object, or a null parse result all return null.
     */
    public static PushPayload parsePayload(Context context, String payloadJson, int msgType) {
        try {
            if (msgType == 0) {
                JSONObject payload = new JSONObject(payloadJson);
                msgType = payload.isNull("ad") ? 2 : 4;
            }
            if (msgType == 4) {
                JSONObject payload = new JSONObject(payloadJson);
                JSONObject ad = payload.getJSONObject("ad");
                // Each string is null when its key is absent or JSON null; a missing pushid
                // becomes 0 through optLong.
                return new PushPayload(ad.isNull("androidTitle") ? null : ad.getString("androidTitle"),
                        ad.isNull("resUrl") ? null : ad.getString("resUrl"),
                        ad.isNull("newContent") ? null : ad.getString("newContent"),
                        ad.isNull("androidPic") ? null : ad.getString("androidPic"),
                        null, ad.optLong("pushid"));
            } else if (msgType == 2) {
                PushMessage pushMessage = ApiClient.parsePushMessage(new JSONObject(payloadJson));
                if (pushMessage != null) {
                    // Parsing a type 2 payload also stores the message and posts its notification
                    // before the payload is returned.
                    PushMessageHelper.handleMessage(context, pushMessage);
                    return new PushPayload(null, null, null, null, pushMessage.getPushMsg(), 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ad impressions log the push id with fromsystem 0; other impressions log fromsystem 1 without
     * an id. Both then log whether notifications are enabled.
     */
    public static void reportImpression(boolean isAd, long pushId) {
        if (isAd) {
            LogWriter.logWithArgs("sysaction", "type", "pushimpress", "pushid", pushId, "fromsystem", 0);
        } else {
            LogWriter.logWithArgs("sysaction", "type", "pushimpress", "fromsystem", 1);
        }
        NeteaseMusicApplication application = NeteaseMusicApplication.getInstance();
        boolean enable = NeteaseMusicUtils.isNotificationEnabled(application);
        LogWriter.logWithArgs("pushswitch", "type", enable ? "on" : "off");
    }


    public static synchronized void handleMessage(Context context, final PushMessage message) {
        Log.i("PushParseHelper", "new message : " + message.toString());
        PushMessage oldMessage = SessionManager.getInstance().getPushMessage();
        // The friend count, theme flag and event count come from the cached message, which
        // updateFromCounts maintains, rather than from the incoming message.
        if (oldMessage != null) {
            message.setNewFiendCount(oldMessage.getNewFiendCount());
            message.setHasNewTheme(oldMessage.isHasNewTheme());
            message.setEvent(oldMessage.getEvent());
        }
        SessionManager.getInstance().put("pushNewAll", message);
        sendArrivedBroadcast();
        DeviceUtils.notifyPush(context, message);
    }

    /**
     * Expects at least three entries: [0] theme flag, where only 1 means true, [1] event count,
     * [2] new friend count. For example, {1,5,2} sets theme true, event 5 and friends 2. Unlike
     * handleMessage, it posts no notification.
     */
    public static synchronized void updateFromCounts(int[] event) {
        PushMessage message = SessionManager.getInstance().getPushMessage();
        if (message == null) {
            message = new PushMessage();
        }
        message.setHasNewTheme(event[0] == 1);
        message.setEvent(event[1]);
        message.setNewFiendCount(event[2]);

        SessionManager.getInstance().put("pushNewAll", message);

        sendArrivedBroadcast();
    }

    /**
     * LocalBroadcastManager delivers only to receivers in this process.
     */
    private static void sendArrivedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.netease.cloudmusic.action.PUSH_MSG_ARRIVED");
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }

}
