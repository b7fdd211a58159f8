/*
 * Writes a bitmap to a file in the image cache path built from a save name, then toasts whether
 * the save worked. The name comes from a string resource by default, or the caller supplies it.
 */
package com.netease.cloudmusic.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;

import java.io.File;

public class SaveImageTask extends NeteaseAsyncTask<Bitmap, Object, Boolean> {
    private String savePath;

    public SaveImageTask(Context context) {
        super(context, "");
        savePath = context.getString(R.string.shareLrc);
    }

    public SaveImageTask(Context context, String specialPath) {
        super(context, "");
        savePath = specialPath;
    }

    @Override
    protected Boolean realDoInBackground(Bitmap... bmp) {
        // Only the first bitmap passed to execute is saved.
        return FrescoImageHelper.saveBitmapToFile(context, bmp[0], new File(ImageUrlUtils.getImageCachePath(savePath, true)));
    }

    @Override
    protected void realOnPostExecute(Boolean result) {
        // The success text names AppConstants.IMAGE_DIR, not savePath.
        String message = result ? context.getString(R.string.imageSaveSucToast, AppConstants.IMAGE_DIR) : context.getString(R.string.imageSaveFailToast);
        PlaybackDialogs.showToastText(context, message);
    }
}
