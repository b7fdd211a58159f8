/*
 * Drives an ImageSwitcher that fades between images fetched from a main and a backup URL, and
 * falls back to a placeholder drawable when both URLs are blank or a fetch fails. The constructor
 * installs a view factory and fade animations, and a listener on the in-animation tracks whether a
 * fade is running. loadImage builds a key from both URLs and records it as the latest request. It
 * returns early when the switcher's tag already holds that key. Async callbacks drop results whose
 * key is no longer the latest, and a successful load stores its key in the tag.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.ImageUrlUtils;

public class ImageSwitcherHelper {
    private ImageSwitcher switcher;
    private Context context;
    private int placeholderRes;
    /**
     * Starts true, so the first bitmap is switched in rather than written into the current view;
     * the in-animation listener flips it.
     */
    private boolean animationFinished = true;
    /**
     * Key of the most recent loadImage call; callbacks compare against it so a slower earlier
     * fetch cannot replace a newer image.
     */
    private String latestKey;

    public ImageSwitcherHelper(final Context context, ImageSwitcher switcher, int placeholderRes) {
        this.switcher = switcher;
        this.context = context;
        this.placeholderRes = placeholderRes;

        this.switcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // Each of the switcher's children comes from here, and CENTER_CROP with
                // MATCH_PARENT makes every image fill the frame.
                NeteaseMusicSimpleDraweeView imageView = new NeteaseMusicSimpleDraweeView(ImageSwitcherHelper.this.context, null);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams
                                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params);
                return imageView;
            }
        });

        this.switcher.setInAnimation(HeightAnimations.loadAnimation(context, android.R.anim.fade_in));
        this.switcher.setOutAnimation(HeightAnimations.loadAnimation(context, android.R.anim.fade_out));
        // Only the in-animation is observed, so animationFinished follows the incoming view's
        // fade.
        this.switcher.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationFinished = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationFinished = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public ImageSwitcherHelper(Context context, ImageSwitcher switcher) {
        this(context, switcher, R.drawable.playpage_background);
    }

    public void setTag(String tag) {
        // The tag holds the shown key: presetting it to a key makes a load with the same URLs
        // return early, and changing it forces a reload.
        switcher.setTag(tag);
    }

    public void setImageResource(int resId) {
        switcher.setImageResource(resId);
    }

    public void loadPlayPageImage(String picUrl, String alternateUrl) {
        // alternateUrl goes in as the backup and picUrl as the main URL, with br 50.
        loadImage(alternateUrl, picUrl, 50);
    }

    public void loadCoverImage(String picUrl, String alternateUrl) {
        loadImage(alternateUrl, picUrl, 0);
    }

    public void setClickListener(View.OnClickListener listener) {
        switcher.setOnClickListener(listener);
    }

    public void performClick() {
        switcher.performClick();
    }

    public void switchView() {
        performClick();
    }

    public void switchCover() {
        performClick();
    }

    private void loadImage(final String backupUrl, final String mainUrl, final int br) {
        final String nullHandledBackupUrl = null == backupUrl ? "" : backupUrl;
        final String nullHandledMainUrl = null == mainUrl ? "" : mainUrl;
        // E.g. a null backup and main "m" give key "m".
        final String key = nullHandledBackupUrl + nullHandledMainUrl;
        // Set before the tag check, so pending callbacks for older keys are ignored even when this
        // call hits the early return.
        latestKey = key;
        if (key.equals(switcher.getTag())) {
            return;
        }

        if (StringUtils.isBlank(nullHandledBackupUrl) && StringUtils.isBlank(nullHandledMainUrl)) {
            switcher.setImageResource(placeholderRes);
            // Empty tag marks the placeholder; a later call with both URLs null gives key "" and
            // returns at the tag check.
            switcher.setTag("");
        } else {
            // With br 0 the backup URL becomes a fixed-size thumbnail. Any other br gives it
            // the album thumbnail size (getAlbumThumbnail).
            String finalUrl = (br == 0 ? ImageUrlUtils.getThumbnailUrlNoQuality(nullHandledBackupUrl,
                    AppConstants.THUMBNAIL_WIDTH, AppConstants.THUMBNAIL_HEIGHT) : PlayService.getAlbumThumbnail(nullHandledBackupUrl));

            // Callbacks can arrive after later calls, so both of them check latestKey first.
            FrescoImageHelper.fetchBlurredDataSource(nullHandledMainUrl, finalUrl, br, new FrescoImageHelper.LifecycleImageListener(this) {
                @Override
                public void onBitmapReady(final Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                    if (!key.equals(latestKey)) {
                        return;
                    }
                    // Saved so the fade can be put back after a first image skips it.
                    Animation animation = switcher.getInAnimation();
                    // No fade-in when nothing has been shown yet
                    if (switcher.getTag() == null) {
                        switcher.setInAnimation(null);
                    }
                    // While the fade-in runs, replace the current view's bitmap instead of switching again
                    if (!animationFinished) {
                        ((ImageView) switcher.getCurrentView()).setImageBitmap(bitmap);
                    } else {
                        // setImageDrawable switches to the other child, so both fades run.
                        switcher.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    }
                    // Puts back the fade removed for the first image, so later switches animate.
                    if (switcher.getInAnimation() == null) {
                        switcher.setInAnimation(animation);
                    }
                    // The tag is written only on success, so after a failure it stays "" and the
                    // same URLs can be loaded again.
                    switcher.setTag(key);
                }

                @Override
                public void onFailureUnchecked(String id, Throwable throwable) {
                    if (!key.equals(latestKey)) {
                        return;
                    }
                    // Only the latest request shows the placeholder on failure; stale failures
                    // leave the current image in place.
                    switcher.setImageResource(placeholderRes);
                    switcher.setTag("");
                }
            });
        }
    }
}
