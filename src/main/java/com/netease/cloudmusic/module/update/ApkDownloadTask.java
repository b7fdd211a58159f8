/*
 * Downloads an update APK to a partial file, resuming with an HTTP Range request when part of it
 * is already on disk. It then renames the file to the final APK location and accepts it only if
 * the MD5 and the ApkFiles validity check pass. The task's hooks feed the DownloadCallback:
 * onPreExecute calls onStart, download publishes whole percentages that onProgressUpdate passes to
 * onProgress, and download's Integer result reaches onFinished through onResult. download and
 * finalizeApk share apkFile and downloadedBytes.
 */
package com.netease.cloudmusic.module.update;

import android.content.Context;
import android.text.TextUtils;

import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.module.download.stream.FileHasher;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.HttpStatus;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ApkDownloadTask extends NeteaseAsyncTask {
    public static int RESULT_OK = 1;
    public static int RESULT_FAILED = 0;
    private static final String TAG = ApkDownloadTask.class.getName();
    private boolean paused = false;
    /**
     * Bytes the local file holds so far: set to the file's length before each request, cleared
     * when the server sends the whole file, and raised by every chunk written.
     */
    private long downloadedBytes;

    /**
     * onProgress receives a percentage from 0 to 100, and onFinished receives RESULT_OK or
     * RESULT_FAILED.
     */
    public interface DownloadCallback {
        void onStart();

        void onProgress(int percent);

        void onFinished(int result);
    }

    private Context context;
    private String url;
    private String expectedMd5;
    private File apkFile;
    private DownloadCallback callback;

    @Override
    protected void onResult(Object result) {
        reportResult((Integer) result);
    }

    @Override
    protected Object runInBackground(Object[] params) {
        return download((Void[]) params);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Integer[]) values);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * No context, or the activity that started the download is finishing.
     */
    public boolean isContextGone() {
        return context == null || context instanceof android.app.Activity && ((android.app.Activity) context).isFinishing();
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public ApkDownloadTask(boolean paused, Context context,
            String url, String expectedMd5, File apkFile, DownloadCallback callback) {
        super(context);
        this.paused = paused;
        this.context = context;
        this.url = url;
        this.callback = callback;
        this.apkFile = apkFile;
        this.expectedMd5 = expectedMd5;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * Deletes whatever sits at the final path, then renames the partial file onto it; a failed
     * rename returns false and leaves apkFile unchanged.
     */
    private boolean finalizeApk() {
        boolean finalized = false;
        File finalApkFile = ApkFiles.getApkFile(context);
        finalApkFile.delete();
        if (apkFile.renameTo(finalApkFile)) {
            apkFile = finalApkFile;
            // From here apkFile is the final file, so the hash, the validity check and any later
            // call use that path.
            finalized = matchesExpectedMd5(apkFile) && ApkFiles.isApkValid(context, apkFile);
        } else {
            NeteaseMusicUtils.log(TAG, "rename apk file failed");
        }
        return finalized;
    }

    private boolean matchesExpectedMd5(File file) {
        // With no expected hash the file is accepted without being read; a hashing error counts as
        // a mismatch, and the comparison ignores letter case.
        if (TextUtils.isEmpty(expectedMd5)) {
            return true;
        }
        try {
            if (expectedMd5.equalsIgnoreCase(FileHasher.computeMd5(file, null))) {
                return true;
            }
            NeteaseMusicUtils.log(TAG, "apk md5 mismatch");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void reportProgress(Integer... values) {
        if (callback != null) {
            callback.onProgress(values[0]);
        }
    }

    /**
     * Makes at most three attempts while not cancelled. An IOException, including an incomplete
     * body, moves on to the next attempt, which resumes from the current file length. Any other
     * exception, or any status other than 200, 206 or 416, ends with RESULT_FAILED at once.
     */
    protected Integer download(Void... voids) {
        InputStream is = null;
        int retry = 0;
        int MAX_RETRY_COUNT = 3;
        long totalBytes = 0;
        String range = null;
        while (!isCancelled() && retry < MAX_RETRY_COUNT) {
            try {
                HttpGet req = new HttpGet(url);
                DefaultHttpClient client = HttpClientFactory.getHttpClient();
                if (apkFile != null && apkFile.exists()) {
                    downloadedBytes = apkFile.length();
                    // Asks only for what is missing: a 4000000-byte partial file sends
                    // bytes=4000000-.
                    req.addHeader("Range", "bytes=" + apkFile.length() + "-");
                }

                HttpResponse resp = client.execute(req);
                is = resp.getEntity().getContent();
                int statusCode = resp.getStatusLine().getStatusCode();

                // A 416 reply means the server has no bytes from that offset on, as when the file
                // already holds the whole APK, so the file is verified as it is.
                if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    //check the apk file completed
                    if (finalizeApk()) {
                        return RESULT_OK;
                    } else {
                        return RESULT_FAILED;
                    }
                }

                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                    return RESULT_FAILED;
                }

                // The number after the last slash of Content-Range is the full file size: bytes
                // 4000000-9999999/10000000 gives 10000000, which matches downloadedBytes because
                // that counts from the file's start. Without that header Content-Length is used.
                // totalBytes lives outside the loop, so a value found on an earlier attempt is
                // kept. A total that is not a number throws and ends the task with RESULT_FAILED.
                Header headerContentRange = resp.getFirstHeader("Content-Range");
                range = headerContentRange != null ? headerContentRange.getValue() : null;
                Header headerContentLength = resp.getFirstHeader("Content-Length");
                String lengthString = headerContentLength != null ? headerContentLength.getValue() : null;
                if (range != null) {
                    int lastSlash = range.lastIndexOf("/");
                    if (lastSlash != -1) {
                        totalBytes = Long.parseLong(range.substring(lastSlash + 1));
                    }
                }
                if (totalBytes == 0 && lengthString != null) {
                    totalBytes = Long.parseLong(lengthString);
                }

                byte data[] = new byte[8192];
                int count;

                BufferedInputStream bis = new BufferedInputStream(is, 8192);
                RandomAccessFile raf = new RandomAccessFile(apkFile, "rw");
                try {
                    // A 200 reply carries the whole file even when a range was asked for, so the
                    // file is emptied and the count restarted; otherwise bytes are appended at the
                    // end.
                    if (statusCode == HttpStatus.SC_OK) {
                        raf.setLength(0);
                        downloadedBytes = 0;
                    }
                    long localLength = raf.length();
                    raf.seek(localLength);
                    int progress = 0;
                    while (!isCancelled()) {
                        count = bis.read(data, 0, 8192);
                        if (count == -1) {
                            break;
                        } else {
                            raf.write(data, 0, count);
                            downloadedBytes += count;
                            // without a known total length no percentage can be reported
                            if (totalBytes > 0) {
                                // Example: 2500000 of 10000000 bytes gives 25, and a value is
                                // published only when the percentage changes.
                                int newProgress = (int) (100 * downloadedBytes / totalBytes);

                                if (newProgress != progress) {
                                    progress = newProgress;
                                    publishProgress(new Integer[]{progress});
                                }
                            }
                        }
                    }
                } finally {
                    ApkFiles.closeQuietly(raf);
                    ApkFiles.closeQuietly(bis);
                }
                // A body shorter than the known total throws, so the catch below starts another
                // attempt; with no known total the size goes unchecked.
                if (downloadedBytes != totalBytes && totalBytes != 0 && !isCancelled()) {
                    throw new IOException("download not complete: " + downloadedBytes + " != " + totalBytes);
                }
                if (isCancelled()) {
                    // The partial file stays on disk, and a later task resumes from its length.
                    return RESULT_FAILED;
                }
                //check the apk file completed & finalize
                if (finalizeApk()) {
                    return RESULT_OK;
                } else {
                    return RESULT_FAILED;
                }
            } catch (IOException e) {
                // The exception is only logged, so the loop counts a retry instead of returning.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_FAILED;
            } finally {
                if (is != null) {
                    ApkFiles.closeQuietly(is);
                }
            }

            retry++;
        }

        return RESULT_FAILED;
    }

    protected void reportResult(Integer result) {
        if (callback != null) {
            callback.onFinished(result);
        }
    }

}
