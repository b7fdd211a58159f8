/*
 * Shows a thank-you for a reward in one of three modes chosen by the "gratitude_type" extra: 1
 * opens a letter dialog over a translucent window, 3 hosts a photo fragment, and any other value
 * hosts a video fragment. The static starters pack the extras, and onCreate reads them. Without an
 * opening animation the fragment is shown at once. With one, a cover scales in and then sways
 * until it is tapped, and UnfoldableView then opens it onto the fragment container. The folding
 * callbacks switch the toolbar, mask, swipe-back and window background at each stage, and
 * showVideoInFragment hands the MV to the video fragment once. Back folds the view back, then
 * scales the cover out, and the activity finishes when that animation ends.
 */
package com.netease.cloudmusic.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.GratitudeByPhotoFragment;
import com.netease.cloudmusic.fragment.GratitudeByVideoFragment;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.RewardGiftInfo;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.ui.unfoldableLayout.BitmapFoldShading;
import com.netease.cloudmusic.ui.unfoldableLayout.UnfoldableView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.swipebacklayout.SwipeBackUtils;

public class ThanksForRewardActivity extends BaseActivity {
    private View coverContainer;
    private UnfoldableView unfoldableView;
    private View coverView;
    private View detailLayout;
    /**
     * The endless sway of the cover. It is built in animateCoverIn and started only when the
     * scale-in animation ends, and it is cancelled once the cover has unfolded.
     */
    private ObjectAnimator coverAnimator;

    private View fragmentContainer;
    private View maskContainer;

    private Fragment currentFragment;

    /**
     * Guards showVideoInFragment so that the MV is set and the background turned black at most
     * once, even though both the no-animation path and onUnfolded call it.
     */
    private boolean videoShown = false;
    private int giftId;

    /**
     * Stays true unless the photo or video path reads the extra. The letter path (type 1) never
     * changes it.
     */
    private boolean needOpenAnimation = true;

    /**
     * rewardGiftInfo must be non-null, because its gift id is read here and stored alongside the
     * whole object.
     */
    public static void startGiftWithAnimation(Context context, int resource, RewardGiftInfo rewardGiftInfo, boolean needAnimation) {
        Intent intent = new Intent(context, ThanksForRewardActivity.class);
        intent.putExtra("gratitude_type", resource);
        intent.putExtra("need_open_animation", needAnimation);
        intent.putExtra("thank_resource", rewardGiftInfo);
        intent.putExtra("video_gift_id", rewardGiftInfo.getGiftId());
        context.startActivity(intent);
    }

    public static void startForGift(Context context, int resource, RewardGiftInfo rewardGiftInfo) {
        startGiftWithAnimation(context, resource, rewardGiftInfo, true);
    }

    /**
     * Passes no RewardGiftInfo. onCreate therefore continues only when resource is 2 and takes the
     * MV from the "thank_video" extra.
     */
    public static void startForVideo(Context context, MV mv, int giftId, int resource, boolean needOpenAnimation){
        Intent intent = new Intent(context, ThanksForRewardActivity.class);
        intent.putExtra("thank_video", mv);
        intent.putExtra("video_gift_id", giftId);
        intent.putExtra("gratitude_type", resource);
        intent.putExtra("need_open_animation", needOpenAnimation);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Suppresses the window transition so the cover animations are the only motion on entry.
        // finish() does the same on exit.
        overridePendingTransition(0, 0);
        setEnabledState(true);

        // A translucent window lets the previous screen show behind the cover or letter dialog
        // until the video stage turns it black.
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent)));

        final Intent startIntent = getIntent();
        int resource = startIntent.getIntExtra("gratitude_type", 1);
        giftId = startIntent.getIntExtra("video_gift_id", 0);
        final RewardGiftInfo rewardGiftInfo = (RewardGiftInfo) startIntent.getSerializableExtra("thank_resource");
        // With no gift info, only type 2 goes on. Any other case sets no content view.
        if (rewardGiftInfo != null || resource == 2) {
            if (resource == 1) {
                // The letter path sets no layout, because the dialog carries all the content.
                PlaybackDialogs.showRewardLetterDialog(this, rewardGiftInfo);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                LogWriter.logEvent("n2712");
            } else {
                // Only 3 means photo. Every other value except 1 goes down the video branch of
                // showGratitudeFragment.
                final boolean isPhotoType = resource == 3;
                needOpenAnimation = startIntent.getBooleanExtra("need_open_animation", true);
                if (isPhotoType) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    LogWriter.logEvent("n272");
                } else if (needOpenAnimation) {
                    LogWriter.logEvent("n273");
                }
                setContentView(R.layout.activity_thanks_for_reword);

                initTitleBar();
                maskContainer = findViewById(R.id.maskContainer);

                coverView = findViewById(R.id.coverView);
                coverContainer = findViewById(R.id.coverContainer);
                unfoldableView = (UnfoldableView) findViewById(R.id.unfoldable_view);

                // Without the opening animation, the mask, cover and fold view are hidden and the
                // fragment is shown directly, with the toolbar and swipe-back already on.
                if(!needOpenAnimation){
                    SwipeBackUtils.enableSwipeBack(this);
                    toolbar.setVisibility(View.VISIBLE);

                    maskContainer.setVisibility(View.GONE);
                    coverContainer.setVisibility(View.GONE);
                    unfoldableView.setVisibility(View.GONE);

                    showGratitudeFragment(rewardGiftInfo, isPhotoType);
                    // This works right after showGratitudeFragment because that call sets
                    // currentFragment synchronously, before the transaction commits.
                    showVideoInFragment(rewardGiftInfo, startIntent);
                } else {
                    // Looked up only on the animated path. The container stays invisible until
                    // unfolding begins.
                    fragmentContainer = findViewById(R.id.fragmentContainer);
                    fragmentContainer.setVisibility(View.INVISIBLE);

                    detailLayout = findViewById(R.id.detailLayout);

                    maskContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unfoldCover();
                        }
                    });

                    setupCoverShadow();

                    Bitmap foldShadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unfold_glance);
                    unfoldableView.setFoldShading(new BitmapFoldShading(foldShadingBitmap));
                    // Gestures are off, so only the mask tap (unfold) and the back actions (fold
                    // back) move the view.
                    unfoldableView.setGesturesEnabled(false);
                    unfoldableView.setOnFoldingListener(new UnfoldableView.FoldingListener() {
                        @Override
                        public void onUnfolding(UnfoldableView unfoldableView) {
                            fragmentContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onUnfolded(UnfoldableView unfoldableView) {
                            maskContainer.setVisibility(View.GONE);
                            if (coverAnimator != null) {
                                coverAnimator.cancel();
                            }

                            toolbar.setVisibility(View.VISIBLE);
                            SwipeBackUtils.enableSwipeBack(ThanksForRewardActivity.this);

                            // Video playback is handed over only after the unfold completes, so it
                            // does not run behind the cover.
                            showVideoInFragment(rewardGiftInfo, startIntent);
                        }

                        @Override
                        public void onFoldingBack(UnfoldableView unfoldableView) {
                            // Restores the translucent background that showVideoInFragment
                            // replaced with black, so the cover folds back over the previous
                            // screen.
                            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent)));
                            SwipeBackUtils.disableSwipeBack(ThanksForRewardActivity.this);
                            toolbar.setVisibility(View.GONE);
                            maskContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFoldedBack(UnfoldableView unfoldableView) {
                            fragmentContainer.setVisibility(View.GONE);
                            // Once fully folded, the cover scales out, and its listener finishes
                            // the activity.
                            animateCoverOut(coverContainer);
                        }
                    });

                    showGratitudeFragment(rewardGiftInfo, isPhotoType);
                }
            }
        }
    }

    /**
     * Gives the shadow a grey fill whose bottom two corners are rounded by 9 px. In the radii
     * array the first four zeros square off the top-left and top-right corners. It then waits for
     * the first layout, because animateCoverIn reads coverView.getWidth(), which is 0 before
     * layout.
     */
    private void setupCoverShadow() {
        View coverShadow = findViewById(R.id.coverShadow);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(R.color.disableColor));
        float radius = 9;
        drawable.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        coverShadow.setBackgroundDrawable(drawable);

        ViewTreeObserver vto = coverView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    animateCoverIn(coverContainer);
                    // The listener removes itself so the cover animates in only once, even if
                    // layout passes repeat. The method was renamed at API 16.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        coverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        coverView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Acts only for the video fragment, and only once. The MV comes from the gift info when there
     * is one, otherwise from the "thank_video" extra.
     */
    private void showVideoInFragment(RewardGiftInfo rewardGiftInfo, Intent startIntent) {
        if(currentFragment instanceof GratitudeByVideoFragment &&!videoShown){
            videoShown = true;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            toolbar.setVisibility(View.GONE);
            MV mv = (rewardGiftInfo != null) ? rewardGiftInfo.getMv() : (MV) startIntent.getSerializableExtra("thank_video");
            ((GratitudeByVideoFragment) currentFragment).setMv(mv);
        }
    }

    /**
     * Reuses a fragment already registered under the tag, for example after recreation, so
     * duplicates are not added. The photo branch needs a non-null rewardGiftInfo.
     */
    private void showGratitudeFragment(RewardGiftInfo rewardGiftInfo, boolean isPhotoType) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        currentFragment = fragmentManager.findFragmentByTag(isPhotoType ? "GratitudeByPhotoFragment" : "GratitudeByVideoFragment");
        if(currentFragment == null) {
            if(isPhotoType) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("pic_url", rewardGiftInfo.getSignaturePicUrl());
                bundle.putSerializable("artist_name", rewardGiftInfo.getArtistName());
                bundle.putSerializable("item_name", rewardGiftInfo.getItemName());
                currentFragment = Fragment.instantiate(this, GratitudeByPhotoFragment.class.getName(), bundle);
            } else {
                // Only the video mode calls setEnabledState(false), reversing the true set at the
                // start of onCreate.
                setEnabledState(false);
                Bundle bundle = new Bundle();
                bundle.putSerializable("video_gift_id", giftId);
                bundle.putSerializable("need_animation", needOpenAnimation);
                currentFragment = Fragment.instantiate(this, GratitudeByVideoFragment.class.getName(), bundle);
            }
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, currentFragment,
                            isPhotoType ? "GratitudeByPhotoFragment" : "GratitudeByVideoFragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Shrinks the target from full size to half and fades it out over 300 ms. The listener built
     * with true finishes the activity when the animation ends.
     */
    private void animateCoverOut(View target) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.5f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        anim.setDuration(300);
        anim.setInterpolator(new FastOutLinearInInterpolator());
        anim.addListener(new RewardAnimatorListener(true));
        anim.start();
    }

    /**
     * Grows the target from 0.7 to full size while fading it in over 500 ms. Its end starts
     * coverAnimator, through the listener built with false.
     */
    private void animateCoverIn(View target) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("scaleX", 0.7f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.7f, 1f),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
        anim.setDuration(500);
        anim.setInterpolator(new FastOutLinearInInterpolator());

        // The pivot is held at the top-right corner for the sway. For example, a 300 px wide cover
        // pivots at (300, 0) while it tilts 0 to 3 degrees about X and squashes scaleY to 0.95.
        // Each way takes 900 ms, reversing forever.
        float pivotX = coverView.getWidth();
        PropertyValuesHolder halfRotation = PropertyValuesHolder.ofFloat("pivotX", pivotX, pivotX);
        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("pivotY", 0, 0);
        PropertyValuesHolder rotationAnimation = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.95f);
        PropertyValuesHolder rotationXAnimation = PropertyValuesHolder.ofFloat("rotationX", 0f, 3f);

        coverAnimator = ObjectAnimator.ofPropertyValuesHolder(coverView, halfRotation,
                rotation, rotationXAnimation, rotationAnimation);
        coverAnimator.setInterpolator(new FastOutLinearInInterpolator());
        coverAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        coverAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        coverAnimator.setDuration(900);

        anim.addListener(new RewardAnimatorListener(false));

        anim.start();
    }

    /**
     * On the first back press from the video fragment after an animated opening, a one-button hint
     * dialog is shown, whose button finishes the activity. The preference is then cleared so later
     * presses skip the hint. Otherwise the video is stopped before the normal fold-back or
     * scale-out.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof GratitudeByVideoFragment) {
            SharedPreferences preferences = AppPreferences.getPreferences();
            if (preferences.getBoolean("rewardShareDialogHint", true) && needOpenAnimation) {
                DialogHelper.showPositiveOnlyDialog(this, null, R.string.rewardGiftVideoReviewInPrivateMsg,
                        R.string.iKnown, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        }).show();
                DeviceUtils.commitPreferences(preferences.edit().putBoolean("rewardShareDialogHint", false));
                return;
            }
            ((GratitudeByVideoFragment) currentFragment).stopVideo();
        }
        handleBackAction();
    }

    /**
     * Back requested through the base class skips the video hint and the stop, and goes straight
     * to the fold and scale-out logic.
     */
    @Override
    public void onBackRequested() {
        handleBackAction();
    }

    private void handleBackAction() {
        // Ignored while a fold or unfold is running, so a scale-out never overlaps a fold
        // animation.
        if(!unfoldableView.isUnfolding() && !unfoldableView.isFoldingBack()){
            if (unfoldableView.isUnfolded()) {
                unfoldableView.foldBack();
            } else {
                animateCoverOut(coverContainer);
            }
        }
    }

    private void unfoldCover() {
        unfoldableView.unfold(coverView, detailLayout);
    }

    /**
     * Calling overridePendingTransition after super.finish() suppresses the exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Swipe-back is off here and is switched on through SwipeBackUtils only once the content is
     * visible.
     */
    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean useDefaultTitleBar() {
        return false;
    }

    /**
     * With a translucent status bar, the toolbar is padded down by the status bar height and made
     * taller by the same amount. For example, a 56 px action bar plus a 24 px status bar gives an
     * 80 px toolbar. The toolbar starts hidden and is shown only when the content appears.
     */
    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        if (DeviceUtils.hasTranslucentStatusBar()) {
            toolbar.setPadding(0, NeteaseMusicUtils.getStatusBarHeight(this), 0, 0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            params.height = NeteaseMusicUtils.getActionBarHeight(this) +
                    ((DeviceUtils.hasTranslucentStatusBar()) ? NeteaseMusicUtils.getStatusBarHeight(this) : 0);
        }
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setVisibility(View.GONE);
        setTitle("");
    }

    /**
     * One listener class serves both cover animations. With true, the end finishes the activity
     * (scale-out). With false, the end starts the sway loop (scale-in).
     */
    private class RewardAnimatorListener implements Animator.AnimatorListener {
        private boolean finishOnEnd;
        public RewardAnimatorListener(boolean finish) {
            finishOnEnd = finish;
        }
        @Override
        public void onAnimationStart(Animator animator) {

        }
        @Override
        public void onAnimationEnd(Animator animator) {
            if (finishOnEnd) {
                finish();
            } else {
                coverAnimator.start();
            }
        }
        @Override
        public void onAnimationCancel(Animator animator) {

        }
        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

}
