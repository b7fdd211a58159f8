/*
 * Shows an ad image in a centred dialog with a close button and reports how it was closed.
 * closedByUser starts true, and the close button keeps it true. A tap on the image with a
 * non-blank redirect URL sets it false before dismissing. dismiss() reads that flag to decide
 * whether to run the dismiss callback, and isClicked() returns its inverse.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class FloatAdDialog extends com.afollestad.materialdialogs.BaseDialog {
    private DismissCallback dismissCallback;
    private boolean closedByUser = true;

    public FloatAdDialog(final Context context, final Ad ad) {
        super(context, R.style.floatAdDialogStyle);
        this.setContentView(R.layout.float_ad_dialog);
        // The window is 0.8333333 of the screen wide and 1.25 times that tall: a 1080 px screen
        // gives 899 by 1123 px.
        final int width = (int) (NeteaseMusicUtils.getScreenWidth(context) * 0.8333333f);
        final int height = (int) (width * 1.25f);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.gravity = Gravity.CENTER;
        params.width = width;
        params.height = height;
        getWindow().setAttributes(params);
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closedByUser = true;
                dismiss();
            }
        });
        adImage = (NeteaseMusicSimpleDraweeView) findViewById(R.id.adImg);
        // The image is requested at the window's size. Once the bitmap arrives, the view is
        // resized to the window width while keeping the bitmap's aspect ratio.
        FrescoImageHelper.setImage(adImage, ImageUrlUtils.getDefaultThumbnailUrl(ad.getImageUrl(), width, height),
                new FrescoImageHelper.LifecycleImageListener(getContext()) {
                    @Override
                    public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
                        layoutParams.width = width;
                        // Integer math, multiplying before dividing: a 600 x 800 bitmap at width
                        // 899 gives 800 * 899 / 600 = 1198 px.
                        layoutParams.height = bitmap.getHeight() * width / bitmap.getWidth();
                        adImage.setLayoutParams(layoutParams);
                        adImage.requestLayout();
                    }
                });
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps with a blank redirect URL do nothing and leave the dialog open.
                if (!StringUtils.isBlank(ad.getRedirectUrl())) {
                    LogWriter.logEvent("c3675");
                    AdCache.getInstance().handleAdClick(context, ad);
                    // Set before dismiss() so the callback is skipped after an ad click.
                    closedByUser = false;
                    dismiss();
                }
            }
        });
    }

    private NeteaseMusicSimpleDraweeView adImage;

    /** Whether the ad itself was tapped (which also closed the dialog). */
    public boolean isClicked() {
        return !closedByUser;
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The callback runs after the window closes, and only while closedByUser is true. A
        // dismissal that comes from neither the close button nor the image keeps whatever value
        // the flag last had.
        if (dismissCallback != null && closedByUser) {
            dismissCallback.onDismiss();
        }
    }

    public interface DismissCallback {
        void onDismiss();
    }
}
