/*
 * Downloads a theme's zip package and unpacks it under THEME_DIR/id, then applies it through
 * ThemeDetailActivity.ThemeApplyTask. The downloading map is shared between the caller's thread,
 * the download thread and ProgressStream, so every access to it locks this instance.
 * downloadOrApply marks the theme as downloading and broadcasts state 1. It then downloads on its
 * own thread and removes the entry before broadcasting 2 on success or 3 on failure. A theme
 * counts as downloaded only once its theme_info file exists.
 */
package com.netease.cloudmusic.theme.core;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ThemeDetailActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads and applies theme packages. A package is a zip, unpacked under THEME_DIR/id/, whose theme_info marks the download done.
 * The download's state and progress go to the theme detail page as local broadcasts.
 */
public class ThemeManager {
    /**
     * State broadcasts carry theme_id and download_state; progress broadcasts carry theme_id,
     * download_max and download_progress.
     */
    public static final String ACTION_STATE = "com.netease.cloudmusic.action.DOWNLOAD_THEME_STATE_CHANGE";
    public static final String ACTION_PROGRESS = "com.netease.cloudmusic.action.DOWNLOAD_THEME_PROGRESS_CHANGE";
    private static ThemeManager instance;
    /** Themes being downloaded: id -> bytes downloaded */
    private final SparseIntArray downloading = new SparseIntArray();

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public boolean isNightTheme() {
        return ThemeResourceManager.getInstance().isNightMode();
    }

    public int getThemeColor(int colorRes) {
        return ThemeResourceManager.getInstance().getColor(colorRes);
    }

    public boolean isThemeDownloaded(int themeId) {
        // Built-in themes, with ids of 0 or less, count as downloaded without any files.
        return themeId <= 0 || new File(getThemeDir(themeId), "theme_info").exists();
    }

    public synchronized boolean isDownloading(int themeId) {
        return downloading.indexOfKey(themeId) >= 0;
    }

    /** The bytes downloaded while downloading, else -1 */
    public synchronized int getDownloadProgress(int themeId) {
        // Returns 0 right after a download starts, before any bytes arrive.
        return downloading.get(themeId, -1);
    }

    /** Applies a downloaded theme at once, else downloads it first (and applies it then) */
    public void downloadOrApply(final Activity activity, final ThemeInfo theme, boolean downloaded) {
        if (downloaded) {
            new ThemeDetailActivity.ThemeApplyTask(activity).start(theme.getId());
            return;
        }
        // The check and the put happen under one lock, so two taps on the same theme start only
        // one download.
        synchronized (this) {
            if (isDownloading(theme.getId())) {
                return;
            }
            downloading.put(theme.getId(), 0);
        }
        // States: 1 started, 2 done, 3 failed.
        sendState(theme.getId(), 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = download(theme);
                synchronized (ThemeManager.this) {
                    // Removed before the final state goes out, so a receiver that calls
                    // isDownloading sees false.
                    downloading.delete(theme.getId());
                }
                sendState(theme.getId(), ok ? 2 : 3);
                // The theme is applied on the UI thread, and only while the starting activity is
                // still alive.
                if (ok && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ThemeDetailActivity.ThemeApplyTask(activity).start(theme.getId());
                        }
                    });
                }
            }
        }, "ThemeDownload").start();
    }

    private File getThemeDir(int themeId) {
        return new File(ThemeConstants.THEME_DIR, String.valueOf(themeId));
    }

    private boolean download(ThemeInfo theme) {
        int id = theme.getId();
        File dir = getThemeDir(id);
        HttpURLConnection connection = null;
        ZipInputStream zip = null;
        try {
            URL url = new URL(ApiRequest.apiBase + "theme/download?id=" + id);
            connection = (HttpURLConnection) url.openConnection();
            // the session cookie: the server gives a theme only to a user who has it
            connection.setRequestProperty("Cookie", ApiRequest.removeHeader(url.getHost()));
            if (connection.getResponseCode() != 200) {
                return false;
            }
            // This can be -1 when the server sends no length; ProgressStream then reports
            // Integer.MAX_VALUE as the maximum.
            int total = connection.getContentLength();
            // Old files go first, so nothing from an earlier package is left beside the new one.
            NeteaseMusicUtils.deleteFile(dir, false);
            dir.mkdirs();
            zip = new ZipInputStream(new ProgressStream(connection.getInputStream(), id, total));
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // Skips entries whose resolved path leaves dir, such as "../x"; the separator
                // suffix also rejects a sibling folder like "12b" for dir "12".
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Entries can come without their directory entries, so parent folders are made
                // here.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    // Reads stop at the end of the current entry; the loop then moves on to the
                    // next one.
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            // The name is saved even if the package later proves to have no theme_info.
            if (theme.getName() != null) {
                CustomThemeManager.getInstance().setThemeName(id, theme.getName());
            }
            if (new File(dir, "theme_info").exists()) {
                return true;
            }
            // the reply held no theme
            NeteaseMusicUtils.deleteFile(dir, false);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            NeteaseMusicUtils.deleteFile(dir, false);
            return false;
        } finally {
            // Runs on every exit path, including the early return for a non-200 reply.
            StreamUtils.closeQuietly(zip);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendState(int themeId, int state) {
        Intent intent = new Intent(ACTION_STATE);
        intent.putExtra("theme_id", themeId);
        intent.putExtra("download_state", state);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }

    /** Records the progress as it reads, and broadcasts it */
    private class ProgressStream extends BufferedInputStream {
        private final int themeId;
        private final int total;
        private int read;

        ProgressStream(InputStream in, int themeId, int total) {
            super(in);
            this.themeId = themeId;
            this.total = total;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                read += n;
                // Uses the manager's lock, the same one getDownloadProgress and isDownloading use.
                synchronized (ThemeManager.this) {
                    downloading.put(themeId, read);
                }
                Intent intent = new Intent(ACTION_PROGRESS);
                intent.putExtra("theme_id", themeId);
                intent.putExtra("download_max", total > 0 ? total : Integer.MAX_VALUE);
                intent.putExtra("download_progress", read);
                LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
            }
            return n;
        }
    }
}
