/*
 * Uploads a Bitmap in one of three modes fixed at construction. Types 1 and 2 fill resultValue
 * and, when the returned URL is not blank, store it as the session profile's avatar or background
 * URL and send a type 11 message with that profile. Type 3 uploads with a numeric id taken from
 * params[1]. The callback receives the URL and resultValue's int, or null and 0 when the URL is
 * blank.
 */
package com.netease.cloudmusic.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class UploadImageTask extends NeteaseAsyncTask<Object, Void, String> {
    private UploadCallback callback;
    private int type;

    private PageValue resultValue = new PageValue();

    public UploadImageTask(Context context, int type, UploadCallback callback) {
        super(context, R.string.uploading);
        this.type = type;
        this.callback = callback;
        // Any type other than 1, 2 or 3 throws here, so no instance exists with an unhandled type.
        if (type != 2
                && type != 1
                && type != 3
                ) {
            throw new RuntimeException("error Type:" + type);
        }
    }

    @Override
    protected String realDoInBackground(Object... params) {
        String uploadResult = null;
        if (type == 1) {
            // params[0] must be a Bitmap, because the cast fails on anything else.
            uploadResult = ApiClient.getInstance().uploadImagePaged((Bitmap) params[0], resultValue);
            if (StringUtils.isNotBlank(uploadResult)) {
                SessionManager.getInstance().getProfile().setAvatarUrl(uploadResult);
                NeteaseMusicUtils.sendMessage(
                        NeteaseMusicApplication.getInstance(), 1,
                        11,
                        SessionManager.getInstance().getProfile());
            }
        } else if (type == 2){
            uploadResult = ApiClient.getInstance().uploadImageToPage((Bitmap) params[0], resultValue);
            if (StringUtils.isNotBlank(uploadResult)) {
                SessionManager.getInstance().getProfile().setProfileBgUrl(uploadResult);
                NeteaseMusicUtils.sendMessage(
                        NeteaseMusicApplication.getInstance(), 1,
                        11,
                        SessionManager.getInstance().getProfile());
            }
        } else if(type == 3) {
            // params[1] is parsed through toString, so both Long 123 and "123" give 123; a
            // non-numeric value throws NumberFormatException.
            uploadResult = ApiClient.getInstance().uploadImageWithId((Bitmap)params[0], Long.parseLong(params[1].toString()));
        }
        return uploadResult;
    }

    @Override
    protected void realOnPostExecute(String result) {
        if (callback != null) {
            if (StringUtils.isNotBlank(result)) {
                // Type 3 never touches resultValue, so for it the second argument is whatever
                // PageValue held when it was created.
                callback.onUploaded(result, resultValue.getIntValue());
            } else {
                // A blank or null URL is reported as null with 0, which hides the resultValue.
                callback.onUploaded(null, 0);
            }
        }
    }

    public interface UploadCallback {
        void onUploaded(String url, int response);
    }

    /** doExecute under the name the profile edit page calls. */
    public void uploadImage(Object... params) {
        doExecute(params);
    }
}
