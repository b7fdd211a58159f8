/*
 * Shows an image loaded from the pic_url argument, scaled to the screen, and uses a blurred crop
 * of it as the background of the share area, with share and save buttons below. The image listener
 * is the only writer of photoBitmap and imageReady. Both button handlers refuse to act until
 * imageReady is true and a bitmap is held. On load failure, a fallback background and a styled
 * hint inflated from a stub replace the image. loadData does nothing, so all the work happens in
 * onCreateView.
 */
package com.netease.cloudmusic.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.SharePanelActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.SaveImageTask;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class GratitudeByPhotoFragment extends BaseFragment {
    private View shareContainer;
    private Bitmap photoBitmap;
    /**
     * Starts false, so taps before loading finishes show the failure toast; set true on a loaded
     * bitmap and back to false on failure.
     */
    private boolean imageReady = false;

    @Override
    protected void loadData(Bundle savedState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View root = inflater.inflate(R.layout.layout_gratitude_by_photo, container, false);

        shareContainer = root.findViewById(R.id.shareContentContainer);
        TextView shareButton = (TextView) root.findViewById(R.id.shareBtn);
        TextView saveButton = (TextView) root.findViewById(R.id.saveBtn);

        final String picUrl;
        final String itemName;
        final String artistName;

        DeviceUtils.setBackgroundDrawableKeepPadding(shareButton, getResources().getDrawable(R.drawable.common_white_selector));
        DeviceUtils.setBackgroundDrawableKeepPadding(saveButton, getResources().getDrawable(R.drawable.common_white_selector));
        shareButton.setTextColor(NeteaseMusicUtils.createColorStateList(getActivity(),
                getActivity().getResources().getColor(R.color.lrcShareSaveAndShareNormalColor),
                getActivity().getResources().getColor(R.color.lrcShareSaveAndSharePressedColor),
                getActivity().getResources().getColor(R.color.lrcShareSaveAndSharePressedColor)));
        saveButton.setTextColor(NeteaseMusicUtils.createColorStateList(getActivity(),
                getActivity().getResources().getColor(R.color.lrcShareSaveAndShareNormalColor),
                getActivity().getResources().getColor(R.color.lrcShareSaveAndSharePressedColor),
                getActivity().getResources().getColor(R.color.lrcShareSaveAndSharePressedColor)));


        final NeteaseMusicSimpleDraweeView artistPhoto = (NeteaseMusicSimpleDraweeView) root.findViewById(R.id.artistPhoto);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) artistPhoto.getLayoutParams();
        //此处根据屏幕尺寸变化
        int screenWidth = NeteaseMusicUtils.screenWidth(getContext());
        int screenHeight = NeteaseMusicUtils.screenHeight(getContext());
        // The photo box is 1537/1920 of the screen height with a 978:1537 width-to-height ratio.
        // deltaX compares the screen's width-to-height ratio with 1082:1920 and shrinks the box
        // when the screen is narrower. Example: on 1080×1920, height 1537 and width 978 with
        // deltaX ≈ 0.998 give a 976×1534 box.
        final float contentHeight = screenHeight * 1537.0f / 1920.0f;
        final float contentWidth = contentHeight * 978 / 1537;
        final float deltaX = screenWidth * 1.0f * 1920 / screenHeight / 1082;
        // A deltaX of 1 or more means the screen is wide enough, so the box is never enlarged.
        if (deltaX < 1) {
            layoutParams.width = (int) (contentWidth * deltaX);
            layoutParams.height = (int) (contentHeight * deltaX);
        } else {
            layoutParams.width = (int) contentWidth;
            layoutParams.height = (int) contentHeight;
        }
        artistPhoto.setLayoutParams(layoutParams);


        // Fragment arguments must be set, or getString throws on a null bundle; a missing key just
        // yields null.
        Bundle arguments = getArguments();
        picUrl = arguments.getString("pic_url");
        itemName = arguments.getString("item_name");
        artistName = arguments.getString("artist_name");
        FrescoImageHelper.setImage(artistPhoto, picUrl, new FrescoImageHelper.LifecycleImageListener(this) {
            @Override
            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory factory, ExecutorSupplier supplier) {
                // Crops an inner region of the bitmap, blurs it with a box blur of radius 50, and
                // sets it as the share area's background with a fade-in. The full bitmap is kept
                // for sharing and saving.
                imageReady = true;
                photoBitmap = bitmap;
                // The offset is 30/980 of the width and 30/1536 of the height, and the size
                // 920/980 by 1400/1536. Multiplying before dividing keeps integer precision: a
                // 490×768 bitmap gives offset 15,15 and size 460×700.
                Bitmap blurBitmap = Bitmap.createBitmap(bitmap, 30 * bitmap.getWidth() / 980, 30 * bitmap.getHeight() / 1536, 920 * bitmap.getWidth() / 980, 1400 * bitmap.getHeight() / 1536);
                IterativeBoxBlurPostProcessor blurPostProcessor = new IterativeBoxBlurPostProcessor(50);
                blurPostProcessor.process(blurBitmap);
                shareContainer.setBackgroundDrawable(new BitmapDrawable(blurBitmap));
                shareContainer.setAnimation(HeightAnimations.loadAnimation(getContext(), android.R.anim.fade_in));
            }


            @Override
            public void onFailureUnchecked(String id, Throwable throwable) {
                // The span ranges 0–4 and 5 to the end assume the rewardLoadFail string has at
                // least five characters; a shorter one makes setSpan throw.
                artistPhoto.setBackgroundDrawable(getResources().getDrawable(R.drawable.shang_video_bg));
                View view = ((ViewStub) root.findViewById(R.id.failHintContainer)).inflate();
                String hint = getString(R.string.rewardLoadFail);
                SpannableString spannableString = new SpannableString(hint);
                spannableString.setSpan(new AbsoluteSizeSpan(16,true), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(0xff030303), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(13,true), 5, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(0xff060606), 5, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView rewardHint = (TextView) view.findViewById(R.id.rewardHintText);
                rewardHint.setText(spannableString);
                imageReady = false;
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops when either network check returns true, before the image is even checked.
                if (PlaybackDialogs.checkWifiOnly(getActivity())
                        || PlaybackDialogs.checkNetworkAvailable(getActivity())) {
                    return;
                }
                if (!imageReady) {
                    PlaybackDialogs.showToastText(getActivity(), getString(R.string.saveShareGratitudeImageFail));
                    return;
                }
                if (photoBitmap == null) {
                    return;
                }
                String title = getActivity().getResources().getString(R.string.shareImageRewardTitle);
                String text =  getActivity().getResources().getString(R.string.shareImageRewardContent, artistName, itemName);

                // Opens the share panel with the loaded bitmap and its source URL, using the same
                // composed string for both text arguments.
                SharePanelActivity.launch(GratitudeByPhotoFragment.this.getActivity(), text, null,
                        photoBitmap, picUrl, title, text, -8);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!imageReady) {
                    PlaybackDialogs.showToastText(getActivity(), getString(R.string.saveShareGratitudeImageFail));
                    return;
                }
                if (photoBitmap == null) {
                    return;
                }
                LogWriter.logEvent("n2721");
                // Saves the bitmap through SaveImageTask, named with the shareRewardImage string
                // and given a one-element array.
                new SaveImageTask(getActivity(), GratitudeByPhotoFragment.this.getContext().getResources().getString(R.string.shareRewardImage)).execute(new Bitmap[]{photoBitmap});

            }
        });

        return root;
    }

}
