/*
 * Shows WeChat session, WeChat timeline, QQ and Qzone buttons and turns a click into a share or an
 * invite on that channel, numbered 1 to 4. shareByChannel picks the route. When that platform's
 * blocked tip is empty it uses the platform SDK: shareBitmap builds a WXMediaMessage and shareToQq
 * builds a Tencent request bundle. Otherwise shareToChannel shows a dialog that opens the target
 * app, or sends an explicit ACTION_SEND intent with text and a saved JPEG. The JPEG comes from
 * captureShareImage, which draws the card added by addHackOverlay or returns the picture itself
 * for resType 13, and SaveImageTask writes it in the background.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ExternalLoginFragment;
import com.netease.cloudmusic.fragment.ShareFragment;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.ImageUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.StreamUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage.IMediaObject;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TencentShareActivity extends TencentShareAbstractActivity {

    /**
     * Application id handed to WXAPIFactory in onCreate to build wxApi.
     */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Created in onCreate; onStart, shareBitmap and shareToChannel use it to check whether WeChat
     * is installed, and sendWxMessage uses it to send requests.
     */
    private IWXAPI wxApi;
    /**
     * Receives QQ and Qzone results, which onActivityResult forwards through
     * Tencent.onActivityResultData.
     */
    private IUiListener shareListener;
    /**
     * Package-private, unlike the WeChat buttons; assigned in createContentView and enabled or
     * disabled in onStart.
     */
    TextView qqButton;
    TextView qZoneButton;
    private TextView sessionButton;
    private TextView timelineButton;
    /**
     * Card added by addHackOverlay and later drawn into a bitmap; stays null when onCreate does
     * not call that method.
     */
    private View captureView;
    /**
     * Cover load state of the card: 0 (the int default) while loading, 1 once the bitmap is ready,
     * -1 on failure; captureShareImage shows a toast and captures nothing for 0 or -1.
     */
    private int imageLoadState;
    /**
     * Latest image save; shareImageTo cancels an earlier one before starting a new one.
     */
    private SaveImageTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // share is read right after super.onCreate, so it has to be set by then.
        this.setTitle(this.share ? R.string.share2WxQQ : R.string.findWxFriend);
        this.wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        // Only onComplete acts. When the activity is not finishing and resId is positive, it
        // broadcasts the success for resType and resId and reports the share for threadId. Errors
        // and cancels are ignored.
        this.shareListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                if (!TencentShareActivity.this.isFinishing() && TencentShareActivity.this.resId > 0L) {
                    ShareFragment.sendShareSuccessBroadcast(TencentShareActivity.this.resType, TencentShareActivity.this.resId);
                    AccountBindingHelper.shareAndShowPoints(4, 0L, TencentShareActivity.this.threadId);
                }
            }

            @Override
            public void onError(UiError e) {
            }

            @Override
            public void onCancel() {
            }
        };
        // The capture card is built only when WeChat or QQ has a non-empty blocked tip, the screen
        // is sharing rather than inviting, and the resource is not a picture (resType 13), whose
        // own image is used instead.
        if ((!TextUtils.isEmpty(AccountBindingHelper.getWeixinBlockedTip())
                || !TextUtils.isEmpty(AccountBindingHelper.getQqBlockedTip())) && this.share && this.resType != 13) {
            this.addHackOverlay();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Button states are refreshed on every onStart, so installing or removing WeChat while the
        // screen is in the background is picked up on return; invite mode leaves them as they are.
        if (this.share) {
            if (this.wxApi.isWXAppInstalled()) {
                this.sessionButton.setEnabled(true);
                this.timelineButton.setEnabled(true);
            } else {
                this.sessionButton.setEnabled(false);
                this.timelineButton.setEnabled(false);
            }
            // On the google channel, QQ and Qzone follow
            // ExternalLoginFragment.isQqSignatureValid(); on any other channel they are enabled.
            if (NeteaseMusicUtils.isChannel("google")) {
                if (!ExternalLoginFragment.isQqSignatureValid()) {
                    this.qqButton.setEnabled(false);
                    this.qZoneButton.setEnabled(false);
                } else {
                    this.qqButton.setEnabled(true);
                    this.qZoneButton.setEnabled(true);
                }
            } else {
                this.qqButton.setEnabled(true);
                this.qZoneButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of the QQ and Qzone share screens
        if (requestCode == 10103 || requestCode == 10104) {
            // Without this forwarding the shareListener callbacks would not run, so no success
            // broadcast would be sent.
            Tencent.onActivityResultData(requestCode, resultCode, data, this.shareListener);
        }

    }

    @Override
    protected View createContentView(ViewGroup parent) {
        // All four share buttons get the same style: a pressed/normal background, a top logo with
        // a disabled variant, 20dp top padding and a text color that dims when disabled.
        View v = LayoutInflater.from(this).inflate(R.layout.wx_share, parent, false);
        this.sessionButton = (TextView) v.findViewById(R.id.session);
        this.timelineButton = (TextView) v.findViewById(R.id.timeline);
        this.qqButton = (TextView) v.findViewById(R.id.qq);
        this.qZoneButton = (TextView) v.findViewById(R.id.qZone);
        Drawable buttonBg = SelectorDrawables.createStateDrawable(R.drawable.share_btn_prs, 0, 0, R.drawable.share_btn);
        Drawable wxLogo = SelectorDrawables
                .createStateDrawable(R.drawable.share_btn_logo_weixin, 0, 0, 0, R.drawable.share_btn_logo_weixin_dis);
        Drawable timeLogo = SelectorDrawables
                .createStateDrawable(R.drawable.share_btn_logo_pyq, 0, 0, 0, R.drawable.share_btn_logo_pyq_dis);
        Drawable qqLogo = resources.getDrawable(R.drawable.share_btn_logo_qq);
        // The grey filter goes on a mutated copy taken from the constant state, so the enabled
        // logo keeps its full color.
        Drawable qqDisLogo = qqLogo.getConstantState().newDrawable().mutate();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 makes the copy greyscale for the disabled state.
        matrix.setSaturation(0.0F);
        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        qqDisLogo.setColorFilter(colorFilter);
        qqLogo = SelectorDrawables.createStateDrawable(qqLogo, null, null, null, qqDisLogo);
        Drawable qzoneLogo = resources.getDrawable(R.drawable.share_btn_logo_qzone);
        Drawable qzoneDisLogo = qzoneLogo.getConstantState().newDrawable().mutate();
        matrix = new ColorMatrix();
        matrix.setSaturation(0.0F);
        colorFilter = new ColorMatrixColorFilter(matrix);
        qzoneDisLogo.setColorFilter(colorFilter);
        qzoneLogo = SelectorDrawables.createStateDrawable(qzoneLogo, null, null, null, qzoneDisLogo);
        // Night mode tints every background and logo with the same color using SRC_ATOP; mutate
        // keeps the tint off other users of the same resources.
        if (this.nightMode) {
            int xferColor = 1291845632;
            buttonBg.mutate().setColorFilter(xferColor, Mode.SRC_ATOP);
            wxLogo.mutate().setColorFilter(xferColor, Mode.SRC_ATOP);
            timeLogo.mutate().setColorFilter(xferColor, Mode.SRC_ATOP);
            qqLogo.mutate().setColorFilter(xferColor, Mode.SRC_ATOP);
            qzoneLogo.mutate().setColorFilter(xferColor, Mode.SRC_ATOP);
        }

        this.sessionButton.setBackgroundDrawable(buttonBg);
        // Each button gets its own drawable from the constant state, so pressing one does not
        // change the state of the others.
        this.timelineButton.setBackgroundDrawable(buttonBg.getConstantState().newDrawable());
        this.qqButton.setBackgroundDrawable(buttonBg.getConstantState().newDrawable());
        this.qZoneButton.setBackgroundDrawable(buttonBg.getConstantState().newDrawable());
        int padding = NeteaseMusicUtils.dpToPx(20.0F);
        this.sessionButton.setPadding(0, padding, 0, 0);
        this.timelineButton.setPadding(0, padding, 0, 0);
        this.qqButton.setPadding(0, padding, 0, 0);
        this.qZoneButton.setPadding(0, padding, 0, 0);
        this.sessionButton.setCompoundDrawablesWithIntrinsicBounds(null, wxLogo, null, null);
        this.timelineButton.setCompoundDrawablesWithIntrinsicBounds(null, timeLogo, null, null);
        // Disabled text keeps the theme color at alpha 77 of 255, about 30% opacity.
        int dis = ColorUtils.setAlphaComponent(this.textColor, 77);
        this.sessionButton.setTextColor(SelectorDrawables.getTextColor(dis, this.textColor));
        this.timelineButton.setTextColor(SelectorDrawables.getTextColor(dis, this.textColor));
        this.qqButton.setCompoundDrawablesWithIntrinsicBounds(null, qqLogo, null, null);
        this.qZoneButton.setCompoundDrawablesWithIntrinsicBounds(null, qzoneLogo, null, null);
        this.qqButton.setTextColor(SelectorDrawables.getTextColor(dis, this.textColor));
        this.qZoneButton.setTextColor(SelectorDrawables.getTextColor(dis, this.textColor));
        // Each handler passes its channel number: 1 session, 2 timeline, 3 QQ, 4 Qzone.
        this.sessionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TencentShareActivity.this.shareByChannel(1);
            }
        });
        this.timelineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TencentShareActivity.this.shareByChannel(2);
            }
        });
        this.qqButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TencentShareActivity.this.shareByChannel(3);
            }
        });
        this.qZoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TencentShareActivity.this.shareByChannel(4);
            }
        });
        return v;
    }

    @Override
    protected View createFooterView(ViewGroup parent) {
        // As used here, createInviteButtons returns the footer root at index 0, the two clickable
        // buttons at 1 and 3, and their labels at 2 and 4; the footer offers only the WeChat
        // channels.
        View[] views = this.createInviteButtons(parent, R.drawable.share_btn_logo_weixin2, R.drawable.share_btn_logo_pyq2);
        ((TextView) views[2]).setText(R.string.inviteWxSession);
        ((TextView) views[4]).setText(R.string.inviteWxTimeline);
        views[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TencentShareActivity.this.shareByChannel(1);
            }
        });
        views[3].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TencentShareActivity.this.shareByChannel(2);
            }
        });
        return views[0];
    }

    private void shareBitmap(int scene) {
        // Nothing is sent when getBitmap() returns null.
        Bitmap bitmap = this.getBitmap();
        if (bitmap != null) {
            // Channel 1 maps to WeChat scene 0 and channel 2 to scene 1; sendWxMessage uses the
            // same value to pick the API level it checks.
            int wxScene = scene == 1 ? 0 : 1;
            // Transaction id: for example, the timeline with resType 4, resId 100 and threadId 7
            // gives 1#sep#4#sep#100#sep#7#sep# followed by the current millis.
            String nonceStr = TextUtils.join("#sep#", new String[] {wxScene + "",
                    "" + this.resType, "" + this.resId, "" + this.threadId, System.currentTimeMillis() + ""});
            if (this.share) {
                // A picture (resType 13) is compressed off the main thread to the limit 10485760
                // by ImageUtils.compressToLimit and sent as a WXImageObject, with the same bitmap
                // as its thumbnail.
                if (this.resType == 13) {
                    (new NeteaseAsyncTask<Void, Void, byte[]>(this, "") {
                        @Override
                        protected byte[] runInBackground(Void... params) {
                            return ImageUtils.compressToLimit(bitmap, 10485760L);
                        }

                        @Override
                        protected void onResultReceived(byte[] imagedata) {
                            WXImageObject imageObject = new WXImageObject();
                            imageObject.imageData = imagedata;
                            TencentShareActivity.sendWxMessage(TencentShareActivity.this.wxApi, TencentShareActivity.this.title, "", bitmap, imageObject,
                                    nonceStr, wxScene);
                        }
                    }).doExecute(new Void[0]);
                } else if (this.resType == 4 || this.resType == 1) {
                    // Types 4 and 1 go out as a music object. musicDataUrl is built from resId for
                    // type 4 and from the program's main song id for type 1, which needs resObj to
                    // be a Program.
                    WXMusicObject music = new WXMusicObject();
                    music.musicUrl = this.shareUrl;
                    music.musicDataUrl = AccountBindingHelper.buildOuterSongUrl(this.resType == 4 ? this.resId : ((Program) this.resObj).getMainSong().getId());
                    sendWxMessage(this.wxApi, this.label + this.title, this.authorLabel + this.author, bitmap, music, nonceStr, wxScene);
                } else {
                    String title = this.label + this.title;
                    // Only the timeline title gets the author appended: label L, title T and
                    // author B give "LT - B".
                    if (scene == 2) {
                        title = title + " - " + this.author;
                    }

                    sendWxMessage(this.wxApi, title, this.authorLabel + this.author, bitmap, new WXWebpageObject(this.shareUrl), nonceStr, wxScene);
                }
            } else {
                // Invite mode sends the fixed invite title and description with a webpage object.
                sendWxMessage(this.wxApi, this.getString(R.string.wxInviteTitle), this.getString(R.string.wxInviteDesc), bitmap,
                        new WXWebpageObject("http://music.example"), nonceStr, wxScene);
            }
        }

    }

    private void shareToQq(final int scene) {
        // A picture is first written to ShareDialog.imagePath by
        // SharePanelActivity.SaveBitmapTask. The local-image request is sent only in onReady,
        // because sendQqMessage reads that path.
        if (this.resType == 13) {
            Bitmap bitmap = this.getBitmap();
            if (bitmap != null) {
                SharePanelActivity.SaveBitmapTask task = new SharePanelActivity.SaveBitmapTask(this, bitmap, new SharePanelActivity.ImageReadyCallback() {
                    @Override
                    public void onReady() {
                        // A new Tencent instance is created for each share.
                        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", TencentShareActivity.this);
                        TencentShareActivity
                                .sendQqMessage(tencent, TencentShareActivity.this, TencentShareActivity.this.title, "", ShareDialog.imagePath, true,
                                        TencentShareActivity.this.shareUrl, "", TencentShareActivity.this.shareListener, scene);
                    }
                });
                task.doExecute(new Void[0]);
            }
        } else {
            // Other types share the remote coverUrl. audioUrl stays null except for types 4 and 1,
            // and a non-null value makes sendQqMessage choose the audio request on QQ.
            String audioUrl = null;
            if (this.resType == 4 || this.resType == 1) {
                audioUrl = AccountBindingHelper.buildOuterSongUrl(this.resType == 4 ? this.resId : ((Program) this.resObj).getMainSong().getId());
            }

            Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
            sendQqMessage(tencent, this, this.label + this.title, this.authorLabel + this.author, this.coverUrl, false, this.shareUrl, audioUrl, this.shareListener,
                    scene);
        }

    }

    /**
     * When WeChat is installed and new enough, the message carries a thumbnail made by
     * compressThumbnail and uses req as its transaction id. Scenes 0 and 1 have different minimum
     * API levels.
     */
    public static void sendWxMessage(IWXAPI wxApi, String title, String desc, Bitmap icon, IMediaObject media, String req, int wxScene) {
        if (!wxApi.isWXAppInstalled()) {
            PlaybackDialogs.showToastResId(R.string.wxAppNotInstalled);
        } else if (wxApi.getWXAppSupportAPI() < (wxScene == 0 ? 553713665 : 553779201)) {
            // The installed WeChat is too old for the requested scene
            PlaybackDialogs.showToastResId(R.string.wxAppNotSupport);
        } else {
            WXMediaMessage msg = new WXMediaMessage();
            msg.title = title;
            msg.description = desc;
            msg.thumbData = compressThumbnail(icon);
            msg.mediaObject = media;
            SendMessageToWX.Req session = new SendMessageToWX.Req();
            session.transaction = req;
            session.message = msg;
            session.scene = wxScene;
            wxApi.sendReq(session);
        }
    }

    /**
     * QQ with a local image sends only req_type 5 and imageLocalUrl. QQ otherwise sends req_type 2
     * with audio_url when audioUrl is non-empty (else 1), plus imageUrl as a string. Qzone sends
     * req_type 1 with imageUrl as a one-item list. Every path except the local-image one adds
     * title, summary and targetUrl, and every path adds appName.
     */
    public static void sendQqMessage(Tencent tencent, Activity activity, String title, String desc, String imageUrl, boolean localImage, String url, String audioUrl,
            IUiListener shareListener, int scene) {
        Bundle params = new Bundle();
        // shareToQq passes localImage true only for pictures. On Qzone such a request still goes
        // to the list branch below, carrying the local path as its one image.
        if (localImage && scene == 3) {
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", imageUrl);
        } else {
            boolean hasAudio = !TextUtils.isEmpty(audioUrl);
            if (scene == 3) {
                params.putInt("req_type", hasAudio ? 2 : 1);
                if (hasAudio) {
                    params.putString("audio_url", audioUrl);
                }

                params.putString("imageUrl", imageUrl);
            } else {
                params.putInt("req_type", 1);
                ArrayList images = new ArrayList();
                images.add(imageUrl);
                params.putStringArrayList("imageUrl", images);
            }

            params.putString("title", title);
            params.putString("summary", desc);
            params.putString("targetUrl", url);
        }

        params.putString("appName", activity.getString(R.string.appName));
        // Any scene other than 3 is sent to Qzone.
        if (scene == 3) {
            tencent.shareToQQ(activity, params, shareListener);
        } else {
            tencent.shareToQzone(activity, params, shareListener);
        }

    }

    /**
     * Channels 1 and 2 use the WeChat SDK, and 3 and 4 the QQ SDK, while that platform's blocked
     * tip is empty; a non-empty tip sends the click to shareToChannel. Whatever the route, the
     * click is logged, and a motive share in share mode also calls
     * AppPreferences.disableShareExciteThisMonth().
     */
    private void shareByChannel(int channel) {
        if (channel != 1 && channel != 2) {
            if (TextUtils.isEmpty(AccountBindingHelper.getQqBlockedTip())) {
                this.shareToQq(channel);
            } else {
                this.shareToChannel(channel);
            }
        } else if (TextUtils.isEmpty(AccountBindingHelper.getWeixinBlockedTip())) {
            this.shareBitmap(channel);
        } else {
            this.shareToChannel(channel);
        }

        if (this.motive && this.share) {
            AppPreferences.disableShareExciteThisMonth();
        }

        this.logShareClick(channel);
    }

    public static void launch(Context context, int resType, Serializable resObj, boolean motive) {
        // Opens the screen for a given resource, with false as the third argument and no extra
        // object.
        startShareActivity(context, TencentShareActivity.class, false, resType, resObj, null, motive);
    }

    public static void launchDefault(Context context) {
        // Opens the screen with no resource: resType Integer.MIN_VALUE, null resObj, no motive,
        // and true in place of launch's false.
        startShareActivity(context, TencentShareActivity.class, true, -2147483648, null, null, false);
    }

    // Inflates a share card behind the content so it can be captured as an image
    private void addHackOverlay() {
        ViewGroup root = (ViewGroup) this.findViewById(R.id.content);
        this.captureView = LayoutInflater.from(this).inflate(R.layout.wx_hack, root, false);
        // Index 0 puts the card beneath the other children of the content view, so the visible
        // buttons cover it while captureShareImage can still draw it.
        root.addView(this.captureView, 0);
        SimpleDraweeView cover = (SimpleDraweeView) this.captureView.findViewById(R.id.cover);
        TextView tag = (TextView) this.captureView.findViewById(R.id.tag);
        TextView resName = (TextView) this.captureView.findViewById(R.id.resName);
        TextView resDesc = (TextView) this.captureView.findViewById(R.id.resDesc);
        // Songs (4) and albums (3) get a wider 236dp cover with an album background, 42.3dp right
        // padding and no overlay image. Other listed types only get a tag, and any unlisted type
        // keeps the layout's tag text.
        if (this.resType != 4 && this.resType != 3) {
            if (this.resType == 0) {
                tag.setText(R.string.playlist);
            } else if (this.resType == 1) {
                tag.setText(R.string.djprogram);
            } else if (this.resType == 5) {
                tag.setText(R.string.mv);
            } else if (this.resType == 6) {
                tag.setText(R.string.subject);
            } else if (this.resType == 14) {
                tag.setText(R.string.radio);
            }
        } else {
            tag.setText(this.resType == 4 ? R.string.music : R.string.album);
            cover.getHierarchy().setOverlayImage(null);
            cover.getLayoutParams().width = NeteaseMusicUtils.dpToPx(236.0F);
            cover.setBackgroundResource(R.drawable.share_album_bg);
            cover.setPadding(1, 1, NeteaseMusicUtils.dpToPx(42.3F), 1);
        }

        // The cover is requested as a 173dp square thumbnail, and the listener sets imageLoadState
        // to 1 or -1 so captureShareImage knows whether the card is ready.
        int size = NeteaseMusicUtils.dpToPx(173.0F);
        FrescoImageHelper.setImageCached(cover, ImageUrlUtils.getThumbnailUrlNoQuality(this.coverUrl, size, size), new FrescoImageHelper.LifecycleImageListener(this) {
            @Override
            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                TencentShareActivity.this.imageLoadState = 1;
            }

            @Override
            public void onFailureUnchecked(String url, Throwable t) {
                TencentShareActivity.this.imageLoadState = -1;
            }
        });
        resName.setText(this.title);
        resDesc.setText(this.author);
    }

    private void shareToChannel(int channel) {
        // QQ and Qzone always get the dialog that opens the app with the QQ tip. For WeChat, a
        // missing app gives a toast. Otherwise canHackWeixin() decides between sharing a saved
        // image through an intent and showing the open-WeChat dialog with the WeChat tip.
        if (channel != 1 && channel != 2) {
            if (AccountBindingHelper.canHackQq()) {
                this.launchTargetApp(channel, this.buildShareText(), AccountBindingHelper.getQqBlockedTip());
            } else {
                this.launchTargetApp(channel, this.buildShareText(), AccountBindingHelper.getQqBlockedTip());
            }
        } else if (!this.wxApi.isWXAppInstalled()) {
            PlaybackDialogs.showToastResId(R.string.wxAppNotInstalled);
        } else {
            if (AccountBindingHelper.canHackWeixin()) {
                this.shareImageTo(channel, this.buildShareText());
            } else {
                this.launchTargetApp(channel, this.buildShareText(), AccountBindingHelper.getWeixinBlockedTip());
            }

        }
    }

    private String buildShareText() {
        String result;
        // Share mode takes the text from ShareDialog.buildShareText for resObj and resType. Invite
        // mode uses the invite title, followed by the use-now string and the site address only
        // when canAppendUrl() is true.
        if (this.share) {
            result = ShareDialog.buildShareText(false, this, this.resObj, this.resType, null, AccountBindingHelper.canAppendUrl());
        } else {
            result = this.getString(R.string.wxInviteTitle);
            if (AccountBindingHelper.canAppendUrl()) {
                result = result + this.getString(R.string.useNow) + " http://music.example";
            }
        }

        return result;
    }

    private void shareImageTo(int channel, String shareText) {
        // Share mode needs a captured bitmap and stops after captureShareImage's toast when there
        // is none. An invite to the session sends text alone at once, while an invite to the
        // timeline runs SaveImageTask with a null bitmap, which writes the bundled invite image.
        if (this.share) {
            Bitmap bmp = this.captureShareImage();
            if (bmp != null) {
                if (this.saveTask != null) {
                    this.saveTask.cancel(true);
                }

                this.saveTask = new SaveImageTask(this, channel, shareText, bmp);
                this.saveTask.doExecute(new Void[0]);
            }
        } else if (channel == 1) {
            this.shareViaWxIntent(channel, (String) null, shareText);
        } else {
            if (this.saveTask != null) {
                this.saveTask.cancel(true);
            }

            this.saveTask = new SaveImageTask(this, channel, shareText, null);
            this.saveTask.doExecute(new Void[0]);
        }

    }

    private Bitmap captureShareImage() {
        try {
            // A picture (resType 13) uses the base class's imageState and image. Other types use
            // imageLoadState and draw captureView at its laid-out size into an ARGB_8888 bitmap.
            boolean isPicShare = this.resType == 13;
            int loadState = isPicShare ? this.imageState : this.imageLoadState;
            if (loadState == 0) {
                PlaybackDialogs.showToastResId(R.string.loadingImage);
                return null;
            } else if (loadState == -1) {
                PlaybackDialogs.showToastResId(R.string.imageLoadFailedAndRetry);
                return null;
            } else if (isPicShare) {
                return image;
            } else {
                Bitmap bitmap = Bitmap.createBitmap(this.captureView.getRight() - this.captureView.getLeft(),
                        this.captureView.getBottom() - this.captureView.getTop(), Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                this.captureView.draw(canvas);
                return bitmap;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the share image to a JPEG file off the main thread, then on the main thread offers a
     * dialog that opens WeChat with that file. bitmap is read only in share mode; invite mode
     * passes null.
     */
    class SaveImageTask extends NeteaseAsyncTask {
        private int channel;
        private String shareText;
        private Bitmap bitmap;

        public SaveImageTask(Context context, int channel, String shareText, Bitmap bitmap) {
            super(context, "");
            this.channel = channel;
            this.shareText = shareText;
            this.bitmap = bitmap;
        }

        /**
         * Returns the written path, or null on any error; both streams are closed in every case.
         */
        protected String saveBitmapToFile(Void... params) {
            InputStream is = null;
            FileOutputStream fos = null;
            String result;
            try {
                try {
                    if (TencentShareActivity.this.share) {
                        // For the session the file name is the title, plus "_" and the current
                        // millis for pictures so repeated picture shares do not overwrite each
                        // other. For the timeline it is ShareDialog.imagePath. Either way the name
                        // goes through toFileName and is saved as JPEG at quality 100 under
                        // AppConstants.SHARE_IMAGE_DIR.
                        String name = this.channel == 1 ? (TencentShareActivity.this.resType == 13 ? TencentShareActivity.this.title + "_" + System.currentTimeMillis() : TencentShareActivity.this.title) : ShareDialog.imagePath;
                        String path = AppConstants.SHARE_IMAGE_DIR + File.separator + NeteaseMusicUtils.toFileName(name) + ".jpg";
                        fos = new FileOutputStream(path);
                        this.bitmap.compress(CompressFormat.JPEG, 100, fos);
                        return path;
                    }

                    is = TencentShareActivity.this.getAssets().open("share_wx_invite.png");
                    // Invite mode turns the bundled share_wx_invite.png asset into a JPEG at
                    // ShareDialog.imagePath.
                    Bitmap inviteImage = BitmapFactory.decodeStream(is);
                    fos = new FileOutputStream(ShareDialog.imagePath);
                    inviteImage.compress(CompressFormat.JPEG, 100, fos);
                    result = ShareDialog.imagePath;
                    return result;
                } catch (Throwable t) {
                    t.printStackTrace();
                    result = null;
                }
            } finally {
                StreamUtils.closeQuietly(is);
                StreamUtils.closeQuietly(fos);
            }

            return result;
        }

        protected void shareSavedImage(final String path) {
            // Nothing is shown when checkShareText rejects the text. A null path from a failed
            // save still reaches shareViaWxIntent, which then sends text only.
            if (NeteaseMusicUtils.checkShareText(this.context, this.shareText, true)) {
                DialogHelper
                        .showMessageDialog(TencentShareActivity.this, Integer.valueOf(R.string.preparedWxShareInfo), Integer.valueOf(R.string.openWX),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        TencentShareActivity.this.shareViaWxIntent(SaveImageTask.this.channel, path, SaveImageTask.this.shareText);
                                    }
                                });
            }
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return this.saveBitmapToFile((Void[]) params);
        }

        @Override
        protected void onResultReceived(Object result) {
            this.shareSavedImage((String) result);
        }
    }

    private void launchTargetApp(int channel, String shareText, String tip) {
        // Maps the channel to its app package and button label, then shows tip in a dialog whose
        // button launches that app.
        if (NeteaseMusicUtils.checkShareText(this, shareText, true)) {
            String temppackage = "";
            String btnTitle = "";
            switch (channel) {
                case 1:
                case 2:
                    temppackage = "com.tencent.mm";
                    btnTitle = this.getString(R.string.openWX);
                    break;
                case 3:
                    temppackage = "com.tencent.mobileqq";
                    btnTitle = this.getString(R.string.openQQ);
                    break;
                case 4:
                    temppackage = "com.qzone";
                    btnTitle = this.getString(R.string.openQQZone);
            }

            final String pkg = temppackage;
            DialogHelper.showMessageDialog(this, tip, btnTitle, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the package has no launch intent or cannot be started, the error is
                    // caught and a no-app toast is shown.
                    try {
                        Intent launchIntent = TencentShareActivity.this.getPackageManager().getLaunchIntentForPackage(pkg);
                        launchIntent.addCategory("android.intent.category.LAUNCHER");
                        TencentShareActivity.this.startActivity(launchIntent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        PlaybackDialogs.showToastResId(R.string.noAppFound);
                    }

                }
            });
        }

    }

    private void shareViaWxIntent(int finalChannel, String path, String finalShareText) {
        try {
            Intent e = new Intent();
            // Targets WeChat's share screen directly: ShareImgUI for channel 1 and
            // ShareToTimeLineUI otherwise.
            ComponentName cn = new ComponentName("com.tencent.mm", finalChannel == 1 ? "com.tencent.mm.ui.tools.ShareImgUI" : "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            e.setComponent(cn);
            e.setAction("android.intent.action.SEND");
            e.putExtra("android.intent.extra.TEXT", finalShareText);
            if (!TextUtils.isEmpty(path)) {
                e.setType("image/*");
                e.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(path)));
            }

            this.startActivity(e);
        } catch (ActivityNotFoundException ex) {
            // When that WeChat activity cannot be found, the open-WeChat dialog with the WeChat
            // tip is shown instead.
            this.launchTargetApp(finalChannel, finalShareText, AccountBindingHelper.getWeixinBlockedTip());
        }

    }
}
