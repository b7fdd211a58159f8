/*
 * Builds a square lyric card from the intent's lyric, song name and background image URL, and lets
 * the user share or save a picture of it. The background starts as a placeholder, then a
 * screen-width thumbnail is fetched. The camera button lets the user pick a replacement through
 * the inherited image-source dialog, and the result arrives in onImageObtained. The
 * imageLoadFailed flag links these paths: it starts true, is cleared when a bitmap is shown, and
 * is checked by both share and save before createSnapshot draws the card into a bitmap. Share also
 * stops early on the network checks, and save has no such check.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.SharePanelActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.SaveImageTask;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoView;

/**
 * 单句歌词分享界面
 */
public class ShareImageLrcFragment extends ImagePickerFragment {

    private RelativeLayout imagesContainer;
    private View container;
    private PhotoView image;
    private TextView shareButton;
    private TextView saveButton;
    private ImageView cameraButton;

    /**
     * Screen width in pixels; used for both sides of the square image area, for the thumbnail
     * request and as a width target when decoding picked images.
     */
    private int imageSize;

    /**
     * Starts true so share and save are refused while only the placeholder is showing.
     */
    private boolean imageLoadFailed = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity act = getActivity();
        Intent intent = act.getIntent();

        imageSize = getResources().getDisplayMetrics().widthPixels;

        View root = inflater.inflate(R.layout.fragment_shareimagelrc, null);
        this.container = root.findViewById(R.id.shareImageLrcContainer);
        TextView lrc = (TextView) root.findViewById(R.id.shareImageLrcLrc);
        TextView musicName = (TextView) root.findViewById(R.id.shareImageLrcMusicName);
        lrc.setText(intent.getStringExtra("lrc"));
        musicName.setText(getString(R.string.shareImageLrcMusicName, intent.getStringExtra("music_name")));

        imagesContainer = (RelativeLayout) root.findViewById(R.id.shareImageLrcImgsContainer);
        // Width and height are both the screen width, which makes the image area square.
        imagesContainer.getLayoutParams().width = imageSize;
        imagesContainer.getLayoutParams().height = imageSize;
        image = (PhotoView) root.findViewById(R.id.shareImageLrcImg);

        // Keeps PhotoView from handing drags at the image edge to the parent view.
        image.setAllowParentInterceptOnEdge(false);

        shareButton = (TextView) root.findViewById(R.id.shareBtn);
        saveButton = (TextView) root.findViewById(R.id.saveBtn);
        shareButton.setBackgroundDrawable(NeteaseMusicUtils.createStateListDrawable(act, R.drawable.alb_btmtab_tab, R.drawable.alb_btmtab_tab_prs, -1, -1));
        saveButton.setBackgroundDrawable(NeteaseMusicUtils.createStateListDrawable(act, R.drawable.alb_btmtab_tab, R.drawable.alb_btmtab_tab_prs, -1, -1));
        Resources res = act.getResources();
        shareButton.setTextColor(NeteaseMusicUtils.createColorStateList(act, Integer.valueOf(res.getColor(R.color.lrcShareSaveAndShareNormalColor)), Integer.valueOf(res.getColor(R.color.lrcShareSaveAndSharePressedColor)),  Integer.valueOf(res.getColor(R.color.lrcShareSaveAndSharePressedColor))));
        saveButton.setTextColor(NeteaseMusicUtils.createColorStateList(act, Integer.valueOf(res.getColor(R.color.lrcShareSaveAndShareNormalColor)), Integer.valueOf(res.getColor(R.color.lrcShareSaveAndSharePressedColor)),  Integer.valueOf(res.getColor(R.color.lrcShareSaveAndSharePressedColor))));

        image.setImageResource(R.drawable.placeholder_nact_pic);
        // Requests a thumbnail of imageSize × imageSize at quality 90. The flag is cleared only
        // when a bitmap arrives, so a failed fetch keeps share and save blocked.
        FrescoImageHelper.fetchThumbnailDataSource(ImageUrlUtils.getThumbnailUrlWithQuality(intent.getStringExtra("image_url"), imageSize, imageSize, 90), new FrescoImageHelper.LifecycleImageListener(this) {
            @Override
            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                image.setImageBitmap(bitmap);
                imageLoadFailed = false;
            }
        });
        // Missing extra defaults to 0; the id goes into the share link.
        final long id = intent.getLongExtra("id", 0);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g12634");
                // Returns without sharing when either check returns true.
                if (PlaybackDialogs.checkWifiOnly(getActivity()) || PlaybackDialogs.checkNetworkAvailable(getActivity())) {
                    return;
                }
                if (imageLoadFailed) {
                    PlaybackDialogs.showToastText(getActivity(), getString(R.string.saveShareLrcImageFail));
                    return;
                }

                // false selects RGB_565, half the memory of the ARGB_8888 used for saving.
                Bitmap bitmap = createSnapshot(false);
                if (bitmap != null) {
                    // The link is built from the API host, the track id and the current user id,
                    // and is passed along with the snapshot.
                    SharePanelActivity.launch(getActivity(), null,
                            null,
                            bitmap, getString(R.string.trackUrl, ApiRequest.host, id, SessionManager.getInstance().getUserId()),
                            null, null, -4);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g12635");
                if (imageLoadFailed) {
                    PlaybackDialogs.showToastText(getActivity(), getString(R.string.saveShareLrcImageFail));
                    return;
                }

                Bitmap bitmap = createSnapshot(true);
                if (bitmap != null) {
                    // Writing the bitmap is handed to SaveImageTask.
                    new SaveImageTask(getActivity()).execute(bitmap);
                }
            }
        });
        cameraButton = (ImageView) root.findViewById(R.id.shareImageLrcCamera);
        cameraButton.setImageDrawable(NeteaseMusicUtils.createStateListDrawable(act, R.drawable.lrc_icn_camera, R.drawable.lrc_icn_camera_prs, -1, -1));
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g12633");
                // The chosen image comes back through onImageObtained.
                showImageSourceDialog(R.string.pleaseChangeImage);
            }
        });
        return root;
    }


    /**
     * Sizes the bitmap from the container's laid-out bounds and draws the container into it. The
     * camera button is hidden during the draw so it stays out of the picture, and the finally
     * block restores it on every path. On OutOfMemoryError or RuntimeException it shows a toast
     * and returns null, so callers must null-check. Example: 1080 × 1300 px is 1,404,000 pixels,
     * about 5.6 MB as ARGB_8888 (save) and 2.8 MB as RGB_565 (share).
     */
    private Bitmap createSnapshot(boolean isGettingFile) {
        Bitmap bitmap = null;
        try {
            cameraButton.setVisibility(View.GONE);
            bitmap = Bitmap.createBitmap(container.getRight() - container.getLeft(), container.getBottom() - container.getTop(), isGettingFile ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            container.draw(canvas);
        } catch (OutOfMemoryError e) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.shareImageLrcImageTooLarge);
            e.printStackTrace();
            bitmap = null;
        } catch (RuntimeException e) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.operatFail);
            e.printStackTrace();
            bitmap = null;
        } finally {
            cameraButton.setVisibility(View.VISIBLE);
        }

        return bitmap;
    }

    @Override
    public int getMaxPreviewHeight() {
        // Height cap for decoding picked images: three times the lyric image dimension, in pixels.
        return getResources().getDimensionPixelSize(R.dimen.shareImageLrcImageHeight) * 3;
    }

    @Override
    protected void onImageObtained(Uri imageUri, int orientation) {
        if (imageUri != null) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Reads only the dimensions, with no pixel memory, so a sample size can be chosen
                // before the real decode.
                opts.inJustDecodeBounds = true;
                InputStream boundsStream = getActivity().getContentResolver().openInputStream(imageUri);
                try {
                    BitmapFactory.decodeStream(boundsStream, null, opts);
                } finally {
                    // The bounds pass consumes the stream, so a fresh stream is opened below.
                    StreamUtils.closeQuietly(boundsStream);
                }

                int maxPreviewHeight = getMaxPreviewHeight();
                int h = opts.outHeight;
                int w = opts.outWidth;

                // For 90° and 270° the stored width and height are swapped, so the ratios compare
                // the size as it will appear after rotation.
                if (orientation == 90 || orientation == 270) {
                    int t = h;
                    h = w;
                    w = t;
                }
                //根据window大小，确定要加载的图片大小
                int heightRatio = (int) Math.floor((float) h / maxPreviewHeight);
                // The width target is the screen width, but at least 640. Example: a 3000 × 4000
                // image, a 1200 px height cap and imageSize 1080 give heightRatio
                // floor(4000/1200)=3 and widthRatio floor(3000/1080)=2.
                int widhhRatio = (int) Math.floor((float) w / (imageSize >= 640 ? imageSize : 640));
                if (heightRatio > 1 || widhhRatio > 1) {
                    // The smaller ratio wins; in the example inSampleSize is 2, giving 1500 ×
                    // 2000, which keeps both sides at or above their targets. If the smaller ratio
                    // is 0, inSampleSize is 0, which BitmapFactory treats as 1.
                    if (heightRatio > widhhRatio) {
                        opts.inSampleSize = widhhRatio;
                    } else {
                        opts.inSampleSize = heightRatio;
                    }
                }

                opts.inJustDecodeBounds = false;
                Bitmap bmp;
                InputStream bitmapStream = getActivity().getContentResolver().openInputStream(imageUri);
                try {
                    bmp = BitmapFactory.decodeStream(bitmapStream, null, opts);
                } finally {
                    StreamUtils.closeQuietly(bitmapStream);
                }
                // Rotates about the centre with filtering. createBitmap can return the same
                // instance, so bmp is replaced only by a different one.
                if (orientation > 0 && bmp != null) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientation, (bmp.getWidth()) / 2f, (bmp.getHeight()) / 2f);
                    Bitmap rotateBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    if (rotateBmp != null && rotateBmp != bmp) {
                        bmp = rotateBmp;
                    }
                }
                // A null decode marks failure, so share and save stay blocked.
                imageLoadFailed = bmp == null;
                image.setImageBitmap(bmp);

            } catch (FileNotFoundException e) {
                // Raised when either openInputStream call cannot open the URI.
                e.printStackTrace();
                imageLoadFailed = true;
                PlaybackDialogs.showToastRes(getActivity(), R.string.operatFail);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                imageLoadFailed = true;
                PlaybackDialogs.showToastRes(getActivity(), R.string.operatFail);
            }
        }
    }
}
