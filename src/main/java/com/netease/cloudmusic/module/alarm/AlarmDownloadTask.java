/*
 * Downloads an alarm ring's audio on a background thread into a temporary file next to its local
 * path, and renames it into place once complete. Each progress step and the final outcome are
 * broadcast locally with the ring attached. The url comes from the ring itself or, when that is
 * empty, from ApiClient by the ring's id.
 */
package com.netease.cloudmusic.module.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.data.api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an online ring to its local file. Reports on DOWNLOAD_ALARM_PROGRESS_CHANGE:
 * download_state 3 with download_progress (bytes) while running, 2 when done, 4 on failure or
 * cancel; download_alarminfo is the ring.
 */
public class AlarmDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    public static final String ACTION_PROGRESS = "com.netease.cloudmusic.action.DOWNLOAD_ALARM_PROGRESS_CHANGE";

    private final Context context;
    private final AlarmInfo info;

    public AlarmDownloadTask(Context context, AlarmInfo info) {
        // Keeps the application context when there is one, so a task that outlives its screen does
        // not hold on to that screen.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.info = info;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File target = new File(info.getLocalPath());
        // Bytes go to "<path>.tmp" first, so the target path holds a file only after a full
        // download.
        File temp = new File(target.getPath() + ".tmp");
        try {
            String url = info.getAudioUrl();
            if (url == null || url.length() == 0) {
                url = ApiClient.getInstance().getHint(info.getId());
            }
            if (url == null || url.length() == 0) {
                return false;
            }
            // The alarm directory may not exist yet on the first download.
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(temp);
                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                while ((read = in.read(buffer)) != -1) {
                    // Returning here still runs both finally blocks, which close the streams and
                    // delete the partial file; AsyncTask then calls onCancelled instead of
                    // onPostExecute.
                    if (isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    total += read;
                    // The count is cumulative: after two full reads of 8192 bytes it reports
                    // 16384.
                    publishProgress(total);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                connection.disconnect();
            }
            // A failed rename returns false, which reaches onPostExecute as state 4.
            return temp.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // After a successful rename the temp file no longer exists, so this only removes what
            // is left of a failed or cancelled download.
            temp.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        send(3, values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        send(success ? 2 : 4, 0);
    }

    @Override
    protected void onCancelled(Boolean result) {
        send(4, 0);
    }

    private void send(int state, int progress) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra("download_state", state);
        intent.putExtra("download_progress", progress);
        intent.putExtra("download_alarminfo", info);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
