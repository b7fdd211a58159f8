/*
 * Shares the current resource to Yixin, either to a chat session or to the timeline, or sends an
 * invitation when not in share mode. The share row and the invite row both come from
 * createShareViews, which wires their two clickable views to shareToYixin with share type 5 or 6.
 * shareToYixin chooses image, music or web-page message data by resType and passes it to
 * sendYXMessage. sendYXMessage wraps that data with a compressed thumbnail and a transaction
 * string into a send request.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXImageMessageData;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXMusicMessageData;
import im.yixin.sdk.api.YXWebPageMessageData;

import java.io.Serializable;

public class YXShareActivity extends TencentShareAbstractActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(share ? R.string.share2Yx : R.string.findYxFriend);
    }

    @Override
    protected View createContentView(ViewGroup container) {
        // createInviteButtons returns the row root at index 0, the clickable views at 1 and 3, and
        // their text views at 2 and 4.
        View[] items = createShareViews(container);
        ((TextView) items[2]).setText(R.string.share2YxSession);
        ((TextView) items[4]).setText(R.string.share2YxTimeline);
        return items[0];
    }

    @Override
    protected View createFooterView(ViewGroup container) {
        View[] items = createShareViews(container);
        ((TextView) items[2]).setText(R.string.inviteYxSession);
        ((TextView) items[4]).setText(R.string.inviteYxTimeline);
        return items[0];
    }

    private View[] createShareViews(ViewGroup container) {
        View[] items = createInviteButtons(container, R.drawable.share_btn_logo_yixin, R.drawable.share_btn_logo_yixinq);
        items[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToYixin(5);
            }
        });
        items[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToYixin(6);
            }
        });
        return items;
    }

    private void shareToYixin(int shareType) {
        IYXAPI api = YXAPIFactory.createYXAPI(YXShareActivity.this, "YIXIN_APP_ID_PLACEHOLDER");
        // The installed check is enforced only on the google channel; other channels always go on
        // to build the message.
        if(!NeteaseMusicUtils.isChannel("google") || api.isYXAppInstalled()){
            Bitmap bitmap = getBitmap();
            // Without a bitmap nothing is sent or logged.
            if(bitmap!=null){
                // share type 5 goes to a Yixin session, anything else to the timeline
                final int scene = shareType == 5 ? 0 : 1;
                // For example, a session share with resType 4, resId 42 and threadId "t" at time m
                // gives "0#sep#4#sep#42#sep#t#sep#m".
                final String transation = TextUtils.join("#sep#", new String[]{scene + "", resType + "", resId + "", threadId, System.currentTimeMillis() + ""});

                if (share) {
                    // resType 13 is sent as an image: an async task saves the image file first,
                    // and its callback sends the message using ShareDialog.imagePath.
                    if (resType == 13) {
                        new SharePanelActivity.SaveImageTask(this, bitmap, new SharePanelActivity.ImageReadyCallback() {
                            @Override
                            public void onReady() {
                                YXImageMessageData obj = new YXImageMessageData();
                                obj.imagePath = ShareDialog.imagePath;
                                sendYXMessage(api, title, "", "", bitmap, obj, transation, scene);
                            }
                        }).execute(new Void[0]);
                    } else if (resType == 4 || resType == 1) {
                        YXMusicMessageData obj = new YXMusicMessageData();
                        obj.musicUrl = shareUrl;
                        // For resType 4 the resource id itself is used; for 1 the resource is a
                        // Program, and its main song's id is used.
                        obj.musicDataUrl = AccountBindingHelper.buildOuterSongUrl(resType == 4 ? resId : ((Program)resObj).getMainSong().getId());
                        sendYXMessage(api, label + title, authorLabel + author, yxComment, bitmap, obj, transation, scene);
                    } else {
                        String messageTitle =  label + title;
                        String messageDescription = authorLabel + author;
                        // Timeline web-page shares append the author to the title, so "Foo" by
                        // "Bar" becomes "Foo - Bar".
                        if (shareType == 6) {
                            messageTitle = messageTitle + " - " + author;
                        }
                        YXWebPageMessageData obj = new YXWebPageMessageData(shareUrl);
                        sendYXMessage(api, messageTitle, messageDescription, "", bitmap, obj, transation, scene);
                    }
                    // A motive share turns off the share incentive for the rest of this month.
                    if (motive) {
                        AppPreferences.disableShareExciteThisMonth();
                    }
                }else{
                    YXWebPageMessageData obj = new YXWebPageMessageData("http://music.example");
                    sendYXMessage(api, getString(R.string.wxInviteTitle), getString(R.string.wxInviteDesc), "", bitmap, obj, transation, scene);
                }
                // Runs for every path once a bitmap exists, invites included, and for resType 13
                // it runs before the async image save has finished.
                logShareClick(shareType);
            }
        }else{
            PlaybackDialogs.showToastResId(R.string.yxNotInstalled);
        }
    }

    public static void sendYXMessage(IYXAPI api, String title, String description, String comment, Bitmap bitmap, YXMessage.YXMessageData obj, String transation, int scene) {
        YXMessage msg = new YXMessage();
        msg.title = title;
        msg.description = description;
        msg.thumbData = compressThumbnail(bitmap);
        msg.messageData = obj;
        msg.comment = comment;

        SendMessageToYX.Req req = new SendMessageToYX.Req();
        req.transaction = transation;
        req.message = msg;
        req.scene = scene;
        api.sendRequest(req);
    }

    public static void startShare(Context context, int resType, Serializable resource, String threadId, boolean motive) {
        startShareActivity(context, YXShareActivity.class, false, resType, resource, threadId, motive);
    }

    public static void start(Context context) {
        // Opens with no resource: resType Integer.MIN_VALUE, a null resource and thread id, and
        // motive false.
        startShareActivity(context, YXShareActivity.class, true, Integer.MIN_VALUE, null, null, false);
    }
}
