/*
 * Receives Huawei push callbacks and turns pushed payloads into system notifications that open
 * RedirectActivity. The registration token becomes the push account in PushManager2. Each payload
 * is decoded as UTF-8 and parsed by PushMessageHelper. A payload with pushId 0 becomes the message
 * reminder, posted under notification id 2. Any other payload is posted under id 4 by
 * showPushNotification, after an optional picture fetch supplies the large icon. Every post is
 * followed by an impression report, flagged false for reminders and true, with the pushId, for
 * pushes.
 */
package com.netease.cloudmusic.module.push.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.module.push.PushManager2;
import com.netease.cloudmusic.module.push.PushMessageHelper;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.nio.charset.Charset;

public class HuaweiPushReceiver extends PushEventReceiver{

    @Override
    public void onToken(Context context, String s, Bundle bundle) {
        super.onToken(context, s, bundle);
        // The token delivered by the Huawei agent is stored as this device's push account, after
        // the superclass has handled it.
        PushManager2.getInstance().setAccount(s);
    }

    @Override
    public void onPushState(Context context, boolean connected) {
        super.onPushState(context, connected);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {
        // The superclass result is kept and returned unchanged at the end, whatever happens to the
        // payload below.
        boolean retCode = super.onPushMsg(context, bytes, bundle);
        String sMsg = new String(bytes,Charset.forName("utf-8"));
        // 0 is passed where the Xiaomi receiver passes the message's notify id.
        final PushMessageHelper.PushPayload payload = PushMessageHelper.parsePayload(context, sMsg, 0);
        // When parsing yields null, nothing is posted or reported, and only the superclass result
        // is returned.
        if (payload != null){
            // A pushId of 0 marks a message reminder. It is shown only when the app is in the
            // background, a session push message exists, its comment plus msg count is above zero,
            // and the text is not blank. Otherwise nothing is posted or reported.
            if(payload.pushId == 0){
                PushMessage pushMessage = SessionManager.getInstance().getPushMessage();
                if (NeteaseMusicApplication.isAppInBackground() && pushMessage != null){
                    int pushMsgCount = pushMessage.getComment() + pushMessage.getMsg();
                    if (pushMsgCount > 0){
                        String text= payload.pushMsg;
                        if(!StringUtils.isBlank(text)) {
                            Intent targetIntent = new Intent(context, RedirectActivity.class);
                            targetIntent.putExtra("fromNotification", true);
                            targetIntent.putExtra("systemNotification", true);
                            targetIntent.setData(NeteaseMusicUtils.getRedirectUri("message"));
                            // Request code 0 is used in both branches, so an earlier PendingIntent
                            // for the same component and data is reused, and FLAG_UPDATE_CURRENT
                            // replaces its extras with these.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                            builder.setContentIntent(pendingIntent).
                                    setSmallIcon(DeviceUtils.getNotifyIconRes()).
                                    setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.logo)).getBitmap()).
                                    setTicker(text).
                                    setContentTitle(context.getResources().getString(R.string.appName)).
                                    setContentText(text).setDefaults(~0).
                                    setStyle(new NotificationCompat.BigTextStyle().bigText(text)).
                                    setAutoCancel(true);
                            Notification notification = builder.build();
                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Id 2 replaces any earlier reminder still shown; the Xiaomi receiver
                            // also treats notify id 2 as the message reminder when it is clicked.
                            nm.notify(2, notification);
                            // Reminders are reported with false and a pushId of 0.
                            PushMessageHelper.reportImpression(false, 0L);
                        }
                    }
                }
            }else {
                String title = payload.title;
                String content = payload.content;
                final String advertiseUrl = payload.url;
                final String resUrl = payload.picUrl;
                Intent targetIntent = new Intent(context, RedirectActivity.class);
                targetIntent.putExtra("fromNotification", true);
                targetIntent.putExtra("pushNotification", true);
                // The pushId travels in the intent so the opened screen receives it alongside the
                // push flags.
                targetIntent.putExtra("pushId", payload.pushId);
                // Without a url the intent carries no data, and RedirectActivity receives only the
                // extras.
                if (advertiseUrl != null) {
                    targetIntent.setData(Uri.parse(advertiseUrl));
                }
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentIntent(pendingIntent).
                        setSmallIcon(DeviceUtils.getNotifyIconRes()).
                        setTicker(content).
                        setContentTitle(StringUtils.isBlank(title) ? context.getResources().getString(R.string.appName) : title).
                        setContentText(content).setDefaults(~0).
                        setAutoCancel(true).
                        setStyle(new NotificationCompat.BigTextStyle().bigText(content));
                // With a picture url, posting is deferred to the image callbacks: success uses the
                // fetched bitmap as the large icon, failure falls back to the logo, and both then
                // call showPushNotification. The builder and payload are final because the
                // anonymous listener captures them.
                if (StringUtils.isNotBlank(resUrl)) {
                    FrescoImageHelper.fetchBlurredDataSource(ImageUrlUtils.getImageUrl(resUrl, context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), 0, null), null, 10, new FrescoImageHelper.LifecycleImageListener(context) {
                        @Override
                        public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                            builder.setLargeIcon(bitmap);
                            showPushNotification(builder, payload.pushId, context);
                        }

                        @Override
                        public void onFailureUnchecked(String s, Throwable throwable) {
                            builder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.logo)).getBitmap());
                            showPushNotification(builder, payload.pushId, context);
                        }
                    });
                } else {
                    // Without a picture url the logo becomes the large icon and the notification
                    // is posted at once.
                    builder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.logo)).getBitmap());
                    showPushNotification(builder, payload.pushId, context);
                }

            }
        }
        return retCode;
    }

    /**
     * Builds and posts a push notification under id 4, so a newer push replaces the one still
     * shown, then reports the impression as a push with its pushId.
     */
    private void showPushNotification(NotificationCompat.Builder builder, long pushId, Context context) {
        Notification notification = builder.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(4, notification);
        PushMessageHelper.reportImpression(true, pushId);
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle bundle) {
        super.onEvent(context, event, bundle);
    }
}
