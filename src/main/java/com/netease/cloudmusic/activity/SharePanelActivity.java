/*
 * Shows a bottom-anchored grid of share targets and sends a title, description, link and optional
 * bitmap to the chosen target. Callers go through launch, which puts the text fields in the intent
 * and hands the bitmap over through the static pendingImage. onCreate reads both, starts a
 * thumbnail load from the image URL, and builds the panel and the qq result listener. Each cell's
 * click handler logs the choice through reportShare. It then either saves the caller's bitmap with
 * SaveImageTask and shares the saved file, shares a link with the thumbnail, or passes the content
 * to ExternalShareActivity once an account token exists. Results from login, binding and the
 * Tencent SDK come back through onActivityResult, which routes them by request code.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ExternalLoginFragment;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.AnonymousLoginHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.task.BindAccountTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXImageMessageData;
import im.yixin.sdk.api.YXWebPageMessageData;

import java.util.ArrayList;

import org.xjy.android.nova.widget.NovaRecyclerView;

public class SharePanelActivity extends BaseActivity {
    /**
     * Handoff slot written by launch and read once by the next onCreate, which clears it. Being
     * static, it is shared by every instance of this activity.
     */
    private static Bitmap pendingImage;
    private Bitmap image;
    /**
     * True only when a caller bitmap arrived. It decides whether targets share an image file or a
     * link, and whether the copy-link item is offered at all.
     */
    private boolean hasImage;
    private String content;
    private String imageUrl;
    private String url;
    private String title;
    private String description;
    /**
     * Holds the "res_type" extra, or -1 when the extra is absent. It picks the default title, the
     * reportShare labels and whether the qq listener fires the web share callback.
     */
    private int resType;

    @Override
    protected boolean isSwipeBackEnabled() {
        // Swipe-back is turned off for this panel.
        return false;
    }

    /**
     * Writes a bitmap through ShareDialog.saveBitmap off the main thread, then runs the callback
     * on the main thread. Callers read ShareDialog.imagePath inside the callback to get the saved
     * file.
     */
    public static class SaveImageTask extends NeteaseAsyncTask<Void, Void, Integer> {
        private Bitmap bitmap;
        private ImageReadyCallback callback;

        public SaveImageTask(Context context, Bitmap bitmap, ImageReadyCallback callback) {
            super(context, "");
            this.bitmap = bitmap;
            this.callback = callback;
        }

        @Override
        protected Integer realDoInBackground(Void... voids) {
            // A positive return counts as success in realOnPostExecute. Zero or a negative value
            // is treated as a failed save.
            return ShareDialog.saveBitmap(bitmap);
        }

        @Override
        protected void realOnPostExecute(Integer result) {
            // A context that is not an Activity, or an Activity that is finishing, gets no
            // callback and no toast. In that case the result is dropped silently.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                // Only a positive result calls onReady. Anything else shows the shareFailed toast,
                // so the share flow stops there and the panel stays open.
                if (result > 0) {
                    callback.onReady();
                } else {
                    PlaybackDialogs.showToastResId(R.string.shareFailed);
                }
            }
        }
    }

    /** SaveBitmapTask: the name TencentShareActivity uses for SaveImageTask. */
    public static class SaveBitmapTask extends SaveImageTask {
        public SaveBitmapTask(Context context, Bitmap bitmap, ImageReadyCallback callback) {
            super(context, bitmap, callback);
        }
    }

    /**
     * Runs on the main thread after SaveImageTask has saved the bitmap with a positive result, and
     * only while the owning activity is still alive.
     */
    public interface ImageReadyCallback {
        void onReady();
    }

    /**
     * Shared by the qq and qzone click path and by onActivityResult. Only its onComplete does
     * anything.
     */
    private IUiListener qqListener;
    /**
     * Set to 3 for the qq item or 4 for the qzone item before a qq share starts. qqListener reads
     * it later to choose the callback name.
     */
    private int shareTarget;
    /**
     * Created lazily on the first sina click that needs authorization, then reused.
     * onActivityResult forwards its request code to it.
     */
    private AnonymousLoginHelper authHelper;
    /**
     * Kept so that a new authorization result can cancel a bind task still running from an earlier
     * one.
     */
    private BindAccountTask authTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        content = intent.getStringExtra("content");
        imageUrl = intent.getStringExtra("img_url");
        // The caller's bitmap arrives through the static pendingImage set by launch(), not through
        // the intent. Only this bitmap sets hasImage. A thumbnail loaded from imageUrl fills image
        // only when no caller bitmap was given, and leaves hasImage false.
        image = pendingImage;
        // A null pendingImage leaves hasImage false, so every target falls back to link sharing
        // with the thumbnail.
        if (image != null) {
            hasImage = true;
        }
        // Cleared at once so a later launch without a bitmap cannot pick up this one.
        pendingImage = null;
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        description = intent.getStringExtra("des");
        // Defaults to -1 when the extra is missing. That value matches no case in reportShare, so
        // such shares are not logged.
        resType = intent.getIntExtra("res_type", -1);

        if (!TextUtils.isEmpty(imageUrl)) {
            // Requests a 150 by 150 thumbnail. On failure image stays null, and link-based targets
            // then show the imageLoadFailedAndRetry toast instead of sharing.
            FrescoImageHelper.loadImage(ImageUrlUtils.getThumbnailUrlNoQuality(imageUrl, 150, 150),
                new FrescoImageHelper.LifecycleImageListener(this) {
                    @Override
                    public void onFailureUnchecked(String url, Throwable cause) {

                    }

                    @Override
                    public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                        // A caller bitmap takes precedence. The thumbnail only fills image when
                        // nothing was handed over through launch.
                        if (!hasImage) {
                            image = bitmap;
                        }
                    }
                });
        }

        // Anchors the window to the bottom of the screen so the panel rises from the bottom edge.
        getWindow().setGravity(Gravity.BOTTOM);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(0, 0, 0, NeteaseMusicUtils.dpToPx(15f));
        TextView title = new TextView(this);
        title.setPadding(NeteaseMusicUtils.dpToPx(13f), NeteaseMusicUtils.dpToPx(18f), 0, NeteaseMusicUtils.dpToPx(6f));
        title.setTextSize(13);
        title.setText(R.string.shareTo);
        container.addView(title);
        NovaRecyclerView sharePanel = new NovaRecyclerView(this);
        container.addView(sharePanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must run before the adapter is created further down, because ShareAdapter reads theme
        // and nightMode when it builds each cell.
        theme = ThemeResourceManager.getInstance();
        nightMode = theme.isNightMode();
        title.setTextColor(nightMode ? theme.getNightColor(Color.GRAY) : Color.GRAY);
        ArrayList<ShareItem> shareItems = new ArrayList<>();
        shareItems.add(new ShareItem(R.string.wxFriend, R.drawable.lay_logo_weixin_big));
        shareItems.add(new ShareItem(R.string.wxFriendCircle, R.drawable.lay_logo_pyq_big));
        shareItems.add(new ShareItem(R.string.qqFriend, R.drawable.lay_logo_qq_big));
        shareItems.add(new ShareItem(R.string.qZone, R.drawable.lay_logo_qzone_big));
        // When sharing is restricted, the sina and douban items are left out. The grid then has 7
        // or 8 items instead of 9 or 10.
        boolean domestic = NeteaseMusicUtils.isSnsShareRestricted();
        if (!domestic) {
            shareItems.add(new ShareItem(R.string.sinaWeibo, R.drawable.lay_logo_sina_big));
        }
        shareItems.add(new ShareItem(R.string.yxFriend, R.drawable.lay_logo_yixin_big));
        shareItems.add(new ShareItem(R.string.yxFriendCircle, R.drawable.lay_logo_yxq_big));
        if (!domestic) {
            shareItems.add(new ShareItem(R.string.douban, R.drawable.lay_logo_douban_big));
        }
        // The copy-link item is offered only when no caller bitmap was given, since image shares
        // have no link to copy.
        if (!hasImage) {
            shareItems.add(new ShareItem(R.string.copyLink, R.drawable.lay_logo_link_big));
        }
        shareItems.add(new ShareItem(R.string.more, R.drawable.lay_logo_more_big));
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The panel always spans the full screen width. Its height wraps the grid unless the
        // landscape cap below applies.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        //横屏时，若屏幕高度的0.618小于面板所需高度，则用它限制面板高度
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: heightPixels 1080 gives 666. With 10 items (more than 8) the panel needs
            // dpToPx(350); if that returns 1050, then 666 < 1050 and the height is capped at 666.
            // The recycler view then scrolls inside it.
            int height = (int) (0.618 * metrics.heightPixels);
            if (height < NeteaseMusicUtils.dpToPx(shareItems.size() > 8 ? 350 : 255)) {
                params.height = height;
            }
        }
        setContentView(container, params);

        // Four columns, so 10 items fill three rows. Auto-measure lets the recycler size itself to
        // its rows inside the wrap-content container.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setAutoMeasureEnabled(true);
        sharePanel.setLayoutManager(layoutManager);
        ShareAdapter adapter = new ShareAdapter();
        sharePanel.setAdapter(adapter);
        adapter.setItems(shareItems);

        // Built last in onCreate. The qq click path passes it to sendQqMessage, and
        // onActivityResult passes it to Tencent.onActivityResultData for request codes 10103 and
        // 10104.
        qqListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // Acts only while the panel is alive. For resType 19 it reports the result to
                // EmbedBrowserActivity, then closes the panel.
                if (!isFinishing()) {
                    if (resType == 19) {
                        // shareTarget is 3 after a qq-item click and 4 after a qzone click, which
                        // gives "qqfriend" or "qqtimeline".
                        EmbedBrowserActivity.startShareCallback(SharePanelActivity.this, shareTarget == 3 ? "qqfriend" : "qqtimeline");
                    }
                    finish();
                }
            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations suppresses the transition when the panel pauses.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the panel stays open and the user can pick
        // again.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AnonymousLoginHelper.REQUEST_CODE) {
                // authHelper is set by the sina click path before authorize runs, which is the
                // path that produces this request code.
                authHelper.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 10103 ||
                requestCode == 10104) {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            } else if (requestCode == 10011) {
                // The bitmap and the url are mutually exclusive here: the bitmap goes over when
                // hasImage is true, otherwise the url.
                ExternalShareActivity.start(this,
                    data.getIntExtra("account_type", -1),
                    resType, content, imageUrl, hasImage ? image : null, hasImage ? null : url);
                finish();
            }
        }
    }

    /**
     * Both are set in onCreate and read by ShareAdapter whenever it creates a cell.
     */
    private ThemeResourceManager theme;
    private boolean nightMode;

    /**
     * Holds the icon and label views of one grid cell, so binding does not have to look them up
     * again.
     */
    class ShareViewHolder extends NovaRecyclerView.NovaViewHolder {
        ImageView icon;
        TextView label;

        public ShareViewHolder(View itemView, ImageView icon, TextView label) {
            super(itemView);
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Binds ShareItem entries to grid cells. Each cell's click listener dispatches to a target by
     * the item's icon resource.
     */
    class ShareAdapter extends NovaRecyclerView.NovaAdapter<ShareItem, ShareViewHolder> {

        @Override
        public ShareViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            LinearLayout layout = new LinearLayout(SharePanelActivity.this);
            // Asks the parent's layout manager to generate the params, so the cell gets the params
            // type GridLayoutManager expects.
            layout.setLayoutParams(((RecyclerView) parent).getLayoutManager().generateLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = NeteaseMusicUtils.dpToPx(12f);
            layout.setPadding(0, padding, 0, padding);
            ImageView iconView = new ImageView(SharePanelActivity.this);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (nightMode) {
                // The 0x4d000000 filter lays semi-transparent black over the icon in night mode.
                iconView.setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
            }
            layout.addView(iconView);
            TextView tv = new TextView(SharePanelActivity.this);
            tv.setPadding(0, NeteaseMusicUtils.dpToPx(7f), 0, 0);
            tv.setTextSize(13);
            tv.setGravity(Gravity.CENTER);
            layout.addView(tv);
            layout.setBackgroundResource(nightMode ? R.drawable.list_selector_night : R.drawable.list_selector);
            tv.setTextColor(nightMode ? theme.getNightColor(0xff333333) : 0xff333333);
            if (nightMode) {
                iconView.setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
            }
            return new ShareViewHolder(layout, iconView, tv);
        }

        @Override
        public void onBindNormalViewHolder(ShareViewHolder holder, int position) {
            // The item is captured as final so the click listener acts on the item bound at this
            // position.
            final ShareItem item = getItem(position);
            holder.icon.setImageResource(item.iconRes);
            holder.label.setText(item.labelRes);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logging happens before any share attempt, so a click is reported even if the
                    // share later fails or is cancelled.
                    reportShare(item.iconRes);
                    // Fills in a default title only when the caller gave none and resType is -4,
                    // -6, -7 or -8. For any other resType the title stays empty.
                    if (TextUtils.isEmpty(title)) {
                        if (resType == -4) {
                            title = getString(R.string.shareLrc);
                        } else if (resType == -6) {
                            title = getString(R.string.shareSportFm);
                        } else if (resType == -7 ||
                            resType == -8) {
                            title = getString(R.string.shareRewardImage);
                        }
                    }

                    if (item.iconRes == R.drawable.lay_logo_weixin_big || item.iconRes == R.drawable.lay_logo_pyq_big) {
                        // Scene 0 is used for the weixin item and 1 for the pyq item. The same
                        // value goes both into the transaction string and into sendWxMessage.
                        final int scene = item.iconRes == R.drawable.lay_logo_weixin_big ? 0 : 1;
                        // With a caller bitmap, the bitmap is saved first and the saved file is
                        // shared. The panel closes only after the save succeeds.
                        if (hasImage) {
                            new SaveImageTask(SharePanelActivity.this, image, new ImageReadyCallback() {
                                @Override
                                public void onReady() {
                                    WXImageObject wxImageObject = new WXImageObject();
                                    wxImageObject.imagePath = ShareDialog.imagePath;
                                    IWXAPI weixinAPI = WXAPIFactory.createWXAPI(SharePanelActivity.this, "YOUR_WECHAT_APP_ID", true);
                                    TencentShareActivity.sendWxMessage(weixinAPI, title,
                                        description, image, wxImageObject, TextUtils.join("#sep#", new Object[]{scene, resType,
                                            0, "", System.currentTimeMillis()}), scene);
                                    finish();
                                }
                            }).doExecute(new Void[0]);
                        } else if (image != null) {
                            // Without a caller bitmap, the url is shared as a web page and the
                            // loaded thumbnail becomes its preview image.
                            WXWebpageObject weChatLink = new WXWebpageObject(url);
                            IWXAPI weixinAPI = WXAPIFactory.createWXAPI(SharePanelActivity.this, "YOUR_WECHAT_APP_ID", true);
                            TencentShareActivity.sendWxMessage(weixinAPI, title,
                                description, image, weChatLink, TextUtils.join("#sep#", new Object[]{scene, resType,
                                    0, "", System.currentTimeMillis()}), scene);
                            finish();
                        } else {
                            // Reached when the thumbnail has not loaded or failed to load. The
                            // panel stays open so the user can try again.
                            PlaybackDialogs.showToastResId(R.string.imageLoadFailedAndRetry);
                        }
                    } else if (item.iconRes == R.drawable.lay_logo_qq_big || item.iconRes == R.drawable.lay_logo_qzone_big) {
                        // On the google channel, sharing to qq or qzone needs the official qq app
                        // to be installed. Otherwise a toast is shown and the click ends there.
                        if (NeteaseMusicUtils.isChannel("google") && !ExternalLoginFragment.isOfficialQqInstalled()) {
                            PlaybackDialogs.showToastResId(R.string.qqNotInstalled);
                            return;
                        }
                        // Stored in the field rather than a local because qqListener reads it when
                        // the result arrives later.
                        shareTarget = (item.iconRes == R.drawable.lay_logo_qq_big ?
                            3 : 4);
                        if (hasImage) {
                            new SaveImageTask(SharePanelActivity.this, image, new ImageReadyCallback() {
                                @Override
                                public void onReady() {
                                    Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", SharePanelActivity.this);
                                    // Unlike the other image paths, this one does not finish. The
                                    // panel closes when qqListener.onComplete runs.
                                    TencentShareActivity.sendQqMessage(tencent, SharePanelActivity.this,
                                        title, description, ShareDialog.imagePath, hasImage, url, "", qqListener, shareTarget);
                                }
                            }).doExecute(new Void[0]);
                        } else if (image != null) {
                            Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", SharePanelActivity.this);
                            TencentShareActivity.sendQqMessage(tencent, SharePanelActivity.this,
                                title, description, imageUrl, hasImage, url, "", qqListener, shareTarget);
                        } else {
                            PlaybackDialogs.showToastResId(R.string.imageLoadFailedAndRetry);
                        }
                    } else if (item.iconRes == R.drawable.lay_logo_sina_big) {
                        OAuthToken token = AccountBindingHelper.getToken(2);
                        // A missing token, or one whose expire time is not in the future, triggers
                        // authorization. A valid token goes straight to ExternalShareActivity.
                        if (token == null || token.getExpireTime() <= System.currentTimeMillis()) {
                            if (authHelper == null) {
                                authHelper = new AnonymousLoginHelper(SharePanelActivity.this, new AnonymousLoginHelper.AuthBindRequestListener() {
                                    @Override
                                    public void onBindRequest() {
                                        BindAccountActivity.startForResult(SharePanelActivity.this, 2);
                                    }
                                });
                            }
                            authHelper.authorize(new AnonymousLoginHelper.AuthResultListener() {
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onComplete(Bundle result) {
                                    // A second authorization result cancels the bind task left
                                    // from the first one, so only the latest result gets bound.
                                    if (authTask != null) {
                                        authTask.cancel(true);
                                    }
                                    authTask = new BindAccountTask(SharePanelActivity.this, 2, new BindAccountTask.BindCallback() {
                                        @Override
                                        public void onBound() {
                                            ExternalShareActivity.start(SharePanelActivity.this,
                                                2, resType, content, imageUrl,
                                                hasImage ? image : null, hasImage ? null : url);
                                            finish();
                                        }
                                    });
                                    // The authorization result bundle is converted to a JSON
                                    // string and becomes the bind task's single argument.
                                    authTask.doExecute(new String[]{AccountBindingHelper.bundleToJsonString(result)});
                                }

                                @Override
                                public void onError(String s) {
                                    // A failed authorization closes the whole panel, whereas
                                    // onCancel leaves it open.
                                    PlaybackDialogs.showToastRes(SharePanelActivity.this, R.string.authFail);
                                    finish();
                                }
                            });
                        } else {
                            ExternalShareActivity.start(SharePanelActivity.this,
                                2, resType, content, imageUrl,
                                hasImage ? image : null, hasImage ? null : url);
                            finish();
                        }
                    } else if (item.iconRes == R.drawable.lay_logo_yixin_big || item.iconRes == R.drawable.lay_logo_yxq_big) {
                        // The API object is final so the save callback below can use it after the
                        // bitmap is saved.
                        final IYXAPI iyxapi = YXAPIFactory.createYXAPI(SharePanelActivity.this, "YOUR_YIXIN_APP_ID");
                        // Same rule as qq: on the google channel, a missing yixin app ends the
                        // click with a toast.
                        if (NeteaseMusicUtils.isChannel("google") && !iyxapi.isYXAppInstalled()) {
                            PlaybackDialogs.showToastResId(R.string.yxNotInstalled);
                            return;
                        }
                        // Scene 0 is used for the yixin item and 1 for the yxq item, mirroring the
                        // weixin branch.
                        final int scene = item.iconRes == R.drawable.lay_logo_yixin_big ? 0 : 1;
                        if (hasImage) {
                            new SaveImageTask(SharePanelActivity.this, image, new ImageReadyCallback() {
                                @Override
                                public void onReady() {
                                    YXImageMessageData imageObject = new YXImageMessageData();
                                    imageObject.imagePath = ShareDialog.imagePath;
                                    YXShareActivity.sendYXMessage(iyxapi, title, description, "", image,
                                        imageObject, TextUtils.join("#sep#", new Object[]{scene, resType,
                                            0, "", System.currentTimeMillis()}), scene);
                                    finish();
                                }
                            }).doExecute(new Void[0]);
                        } else if (image != null) {
                            YXWebPageMessageData msgData = new YXWebPageMessageData(url);
                            YXShareActivity.sendYXMessage(iyxapi, title, description, "", image,
                                msgData, TextUtils.join("#sep#", new Object[]{scene, resType,
                                    0, "", System.currentTimeMillis()}), scene);
                            finish();
                        } else {
                            PlaybackDialogs.showToastResId(R.string.imageLoadFailedAndRetry);
                        }
                    } else if (item.iconRes == R.drawable.lay_logo_douban_big) {
                        OAuthToken token = AccountBindingHelper.getToken(3);
                        // Only a missing token sends the user to bind an account; for douban the
                        // expire time is not checked. The panel stays open while binding runs.
                        if (token == null) {
                            BindAccountActivity.startForResult(SharePanelActivity.this, 3);
                        } else {
                            ExternalShareActivity.start(SharePanelActivity.this,
                                3, resType, content, imageUrl,
                                hasImage ? image : null, hasImage ? null : url);
                            finish();
                        }
                    } else if (item.iconRes == R.drawable.lay_logo_link_big) {
                        // Builds "title description url", leaving out the description when it is
                        // empty and using a fixed link when url is empty. Example: title "A", no
                        // description, url "u" gives "A u".
                        NeteaseMusicUtils.copyToClipboard(SharePanelActivity.this, title + " " +
                            (TextUtils.isEmpty(description) ? "" : description + " ") +
                            (TextUtils.isEmpty(url) ? "http://music.example" : url), true);
                        finish();
                    } else if (item.iconRes == R.drawable.lay_logo_more_big) {
                        // With a caller bitmap, shareContent receives only the title plus true
                        // after the save. Otherwise it gets the composed text plus false.
                        if (hasImage) {
                            new SaveImageTask(SharePanelActivity.this, image, new ImageReadyCallback() {
                                @Override
                                public void onReady() {
                                    ShareDialog.shareContent(SharePanelActivity.this, title, true);
                                    finish();
                                }
                            }).doExecute(new Void[0]);
                        } else {
                            // This path does not finish, so the panel stays open behind the system
                            // share flow.
                            ShareDialog.shareContent(SharePanelActivity.this, title + " " +
                                (TextUtils.isEmpty(description) ? "" : description + " ") +
                                (url == null ? "http://music.example" : url), false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs a share event only when both the target and the content type are recognised. The "more"
     * item has no case here, so it is never logged, and neither is any resType not listed.
     */
    private void reportShare(int iconRes) {
        // Local name that shadows the shareTarget field; it holds the event name, not the 3 or 4
        // code used by qq.
        String shareTarget = null;
        switch (iconRes) {
            case R.drawable.lay_logo_weixin_big: {
                shareTarget = "towxsession";
            }
            break;
            case R.drawable.lay_logo_pyq_big: {
                shareTarget = "towxtimeline";
            }
            break;
            case R.drawable.lay_logo_qq_big: {
                shareTarget = "toqq";
            }
            break;
            case R.drawable.lay_logo_qzone_big: {
                shareTarget = "toqzone";
            }
            break;
            case R.drawable.lay_logo_sina_big: {
                shareTarget = "tosina";
            }
            break;
            case R.drawable.lay_logo_yixin_big: {
                shareTarget = "toyxsession";
            }
            break;
            case R.drawable.lay_logo_yxq_big: {
                shareTarget = "toyxtimeline";
            }
            break;
            case R.drawable.lay_logo_douban_big: {
                shareTarget = "todouban";
            }
            break;
            case R.drawable.lay_logo_link_big: {
                shareTarget = "tolink";
            }
            break;
        }
        String resTarget = null;
        long resId = 0;
        switch (resType) {
            case 22: {
                resTarget = "concert";
            }
            break;
            case 19: {
                resTarget = "webview";
            }
            break;
            case -5: {
                // For resType -5, the url's last path segment must be a decimal number, or
                // Long.parseLong throws. Example: a url ending in "/12345" logs id "12345".
                Uri uri = Uri.parse(url);
                resId = Long.parseLong(uri.getLastPathSegment());
                resTarget = "eventactivity";
            }
            break;
            case -7: {
                resTarget = "rewardvideo";
            }
            break;
            case -2: {
                resTarget = "upgrade";
            }
            break;
            case -1: {
                resTarget = "taste";
            }
            break;
            case -6: {
                resTarget = "runfm";
            }
            break;
            case -4: {
                resTarget = "lyricimg";
            }
            break;
            case -8: {
                resTarget = "signature";
            }
            break;
            case 20: {
                resTarget = "live";
            }
            break;
        }
        // The log carries the url for resType 19. Every other type logs resId, which stays 0
        // unless resType is -5.
        if (!TextUtils.isEmpty(shareTarget) && !TextUtils.isEmpty(resTarget)) {
            if (resType == 19) {
                EventLogger.logWithArgs(shareTarget, new Object[]{"type", resTarget, "url", url});
            } else {
                EventLogger.logWithArgs(shareTarget, new Object[]{"type", resTarget, "id", resId + ""});
            }
        }
    }

    /**
     * One grid entry. iconRes also acts as its identity, since both the click dispatch and
     * reportShare switch on it.
     */
    class ShareItem {
        private int labelRes;
        private int iconRes;

        ShareItem(int labelRes, int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Entry point for callers. The text fields travel as intent extras, while the bitmap goes
     * through pendingImage because it is not put in the intent.
     */
    public static void launch(Context context, String content, String imgUrl, Bitmap image, String url, String title, String description, int type) {
        Intent intent = new Intent(context, SharePanelActivity.class);
        // Brings an instance of the panel that is already in the task to the front instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("content", content);
        intent.putExtra("img_url", imgUrl);
        // Set before startActivity so the new instance's onCreate finds it there.
        pendingImage = image;
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("des", description);
        intent.putExtra("res_type", type);
        context.startActivity(intent);
    }
}
