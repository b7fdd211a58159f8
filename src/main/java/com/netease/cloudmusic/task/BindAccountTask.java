/*
 * Binds an account of the given type through the API in the background and reports the outcome by
 * toast. For type 10 the incoming value is first exchanged for a token reply, and that reply
 * replaces it as the value sent to the bind call. The result array holds a status code in slot 0,
 * a message in slot 1 and, on success, a count in slot 2 that is shown as credits gained.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;

import java.io.IOException;

public class BindAccountTask extends NeteaseAsyncTask<String, Void, Object[]> {
    public interface BindCallback {
        void onBound();
    }

    private int bindType;
    private BindCallback callback;
    private boolean silent = false;	//是否显示绑定成功，true=不显示,可在绑定任务执行前执行setSilent()进行操作

    public BindAccountTask(Context context, int type, BindCallback callback) {
        super(context, "");
        this.bindType = type;
        this.callback = callback;
    }

    public void setSilent(boolean value) {
    	silent = value;
    }
    
    @Override
    protected Object[] realDoInBackground(String... info) {
        if (bindType == 10) {
            try {
                String result = AccountBindingHelper.requestWeixinToken(info[0]);
                // A reply without an access_token field ends the task with code -1, which shows
                // the auth-failure toast.
                if (!result.contains("access_token")) {
                    return new Object[]{-1};
                }
                info[0] = result;
            } catch (IOException e) {
                e.printStackTrace();
                throw new ApiException(2);
            }
        }

        MusicRepository repo = ApiClient.getInstance();
        Object[] result = repo.getArrayByName(bindType, info[0]);
        // Slot 2 is filled only for a 200 reply, and realOnPostExecute reads that slot only for
        // 200.
        if ((Integer) (result[0]) == 200) {
            int sum = repo.getCountForType(bindType);
            result[2] = sum;
        }
        return result;
    }

    @Override
    protected void realOnPostExecute(Object[] result) {
        int respCode = (Integer) result[0];
        if (respCode == 200) {
            // The callback must be non-null here. Any code other than 200, 506, 507 or -1 shows
            // nothing.
            callback.onBound();
            int increaseCredits = (Integer) result[2];
            if (increaseCredits > 0) {
                PlaybackDialogs.showToastMessage(context.getString(R.string.bindSuccessAndIncreasePoint, increaseCredits));
            } else if (!silent) {
                PlaybackDialogs.showToastResId(R.string.bindSuccess);
            }
        } else if (respCode == 506 || respCode == 507) {
            PlaybackDialogs.showToastMessage((String) result[1]);
        } else if (respCode == -1) {
            PlaybackDialogs.showToastResId(R.string.authFail);
        }
    }
}
