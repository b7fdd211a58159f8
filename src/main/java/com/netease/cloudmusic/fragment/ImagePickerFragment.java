/*
 * Lets a subclass get an image from the camera or a gallery app, optionally crop it to a square,
 * and receive a bitmap no wider than 1024 pixels. showImageSourceDialog starts each pick by
 * resetting state and choosing fresh temp files. The chosen app's result comes back to
 * onActivityResult under request code 1 (camera) or 2 (gallery), which passes the URI and its EXIF
 * rotation to onImageObtained. A subclass may then call startCrop, and its result (code 3) or
 * fallback ends in decodeBitmap and onBitmapLoaded. The temp files are static and so shared by
 * every instance, while imageUri is per instance and carries the picked image into the crop step.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.File;

public abstract class ImagePickerFragment extends BaseFragment {

    /**
     * Default names only; showImageSourceDialog swaps both files for timestamped ones before any
     * camera or crop intent is built.
     */
    private static File cameraTmpFile = new File(AppConstants.TEMP_DIR, "CameraTmpFile.jpg");
    private static File cropTmpFile = new File(AppConstants.TEMP_DIR, "CropTmpFile.jpg");
    /**
     * The image picked by the camera or gallery step, kept so that a crop which writes no output
     * can still decode the original.
     */
    private Uri imageUri;

    /**
     * Caps preview height at the smaller of three profile-background heights and three quarters of
     * the screen. For example, a 1920 px screen gives 3*1920/4 = 1440, and a 200 px dimension
     * gives 600, so the result is 600.
     */
    protected int getMaxPreviewHeight() {
        return (int) Math.min(3 * this.getResources().getDimension(R.dimen.profileBgHeight), 3 * getActivity().getResources().getDisplayMetrics().heightPixels / 4);
    }

    protected void showImageSourceDialog(int titleResId) {
        // Clears the previous pick and deletes the last temp files so a stale photo or crop cannot
        // be mistaken for this one.
        imageUri = null;
        cameraTmpFile.delete();
        cropTmpFile.delete();

        // One timestamp suffix per dialog, so the camera and crop files of the same pick share a
        // name stem and never reuse an older file.
        String suffix = String.valueOf(System.currentTimeMillis());
        cameraTmpFile = new File(AppConstants.TEMP_DIR, String.format("CameraTmpFile-%s.jpg", suffix));
        cropTmpFile = new File(AppConstants.TEMP_DIR, String.format("CropTmpFile-%s.jpg", suffix));

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light);
        String[] items = {getString(R.string.takePictureFromCamera), getString(R.string.takePictureFromGallery)};
        DialogHelper.showListDialog(contextThemeWrapper, titleResId, items, null, -1, new ChoiceListAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(MaterialDialog dialog, View itemView, int index, CharSequence text) {
                super.onItemSelected(dialog, itemView, index, text);
                // Index follows the items array: 0 is the camera entry, 1 the gallery entry.
                switch (index) {
                    case 0:
                        launchCamera();
                        break;
                    case 1:
                        launchGallery();
                        break;
                }
            }
        });
    }

    private void launchCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            // The camera app writes the full-size photo into cameraTmpFile rather than returning
            // it in the result intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraTmpFile));
            // Request code 1 is matched by the camera branch of onActivityResult.
            startIntentOrFallback(cameraIntent, 1, R.string.cameraAppNotAvailable, null);
        } catch (ActivityNotFoundException e) {
            // Caught in case the start still fails after startIntentOrFallback found a matching
            // activity.
            PlaybackDialogs.showToastRes(getActivity(), R.string.noCameraApp);
        }
    }

    private void launchGallery() {
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
            galleryIntent.setType("image/*");
            // Request code 2 is matched by the gallery branch of onActivityResult.
            startIntentOrFallback(galleryIntent, 2, R.string.galleryAppNotAvailable, null);
        } catch (ActivityNotFoundException e) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.noGalleryApp);
        }
    }

    /**
     * Starts the intent only if some activity can handle it. Otherwise it runs fallbackAction, or
     * shows errorMessage as a toast when no fallback is given, so errorMessage is used only with a
     * null fallback.
     */
    private void startIntentOrFallback(Intent intent, int requestCode, int errorMessage, FallbackAction fallbackAction) {
        if (intent.resolveActivity(NeteaseMusicApplication.getInstance().getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            if (fallbackAction != null) {
                fallbackAction.onFallback();
            } else {
                PlaybackDialogs.showToastRes(getActivity(), errorMessage);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedData) {
        super.onActivityResult(requestCode, resultCode, returnedData);
        Uri capturedImageUri;
        // Request codes 1, 2 and 3 come from launchCamera, launchGallery and startCrop. Any other
        // code is ignored.
        switch (requestCode) {
            case 1:
                // A cancelled or failed pick is still reported, as a null URI with rotation 0, so
                // the subclass always gets a callback.
                if (resultCode != Activity.RESULT_OK) {
                    onImageObtained(null, 0);
                    break;
                }
                capturedImageUri = null;
                // If the camera app wrote no file, imageUri stays null and the subclass receives
                // null.
                if (cameraTmpFile.exists()) {
                    // The file is exposed through the app's FileProvider authority as a content
                    // URI.
                    capturedImageUri = FileProvider.getUriForFile(getActivity(), getString(R.string.fileProviderAuthority), cameraTmpFile);
                }
                imageUri = capturedImageUri;
                onImageObtained(imageUri, NeteaseMusicUtils.readExifRotation(imageUri));
                break;

            case 2:
                if (resultCode != Activity.RESULT_OK) {
                    onImageObtained(null, 0);
                    break;
                }
                capturedImageUri = null;
                // The gallery returns the chosen image as the intent's data URI. A null intent
                // leaves the URI null.
                if (returnedData != null) {
                    capturedImageUri = returnedData.getData();
                }
                imageUri = capturedImageUri;
                onImageObtained(imageUri, NeteaseMusicUtils.readExifRotation(imageUri));
                break;

            case 3:
                // A cancelled crop reports a null bitmap rather than decoding the uncropped image.
                if (resultCode != Activity.RESULT_OK) {
                    onBitmapLoaded((Bitmap) null);
                    break;
                }
                capturedImageUri = null;
                // If the crop app wrote no output file, the image picked earlier is decoded
                // uncropped instead.
                if (cropTmpFile.exists()) {
                    capturedImageUri = Uri.fromFile(cropTmpFile);
                    decodeBitmap(capturedImageUri);
                } else {
                    decodeBitmap(imageUri);
                }
                break;
        }
    }

    protected abstract void onImageObtained(Uri imageUri, int rotation);

    /**
     * Asks a crop activity for a 1:1 crop written as JPEG into cropTmpFile. With return-data false
     * the bitmap is not expected in the result intent, so onActivityResult reads the file instead.
     */
    protected void startCrop(final Uri sourceImageUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // Lets the crop activity read sourceImageUri, which may be a content URI from the
            // FileProvider or the gallery.
            cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.setDataAndType(sourceImageUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropTmpFile));
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("noFaceDetection", true);
            // The error message 0 is never shown because a fallback is always given. Without a
            // crop app, the uncropped source is decoded directly.
            startIntentOrFallback(cropIntent, 3, 0, new FallbackAction() {
                @Override
                public void onFallback() {
                    decodeBitmap(sourceImageUri);
                }
            });
        } catch (ActivityNotFoundException e) {
            decodeBitmap(sourceImageUri);
        }
    }

    protected void onBitmapLoaded(Bitmap bitmap) {
    }

    /**
     * Always ends in onBitmapLoaded. The bitmap is null when imageUri is null, when decoding
     * returns null, or when it runs out of memory.
     */
    private void decodeBitmap(Uri imageUri) {
        Bitmap bitmap = null;
        if (imageUri != null) {
            try {
                bitmap = NeteaseMusicUtils.decodeSampledBitmap(1024, 1024, imageUri);
                // A bitmap wider than 1024 px is scaled to exactly 1024 by 1024, which matches the
                // square crop.
                if (bitmap != null && bitmap.getWidth() > 1024) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 1024, 1024, false);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        onBitmapLoaded(bitmap);
    }

    private interface FallbackAction {
        void onFallback();
    }

    @Override
    public void loadData(Bundle savedInstanceState) {
    }
}
