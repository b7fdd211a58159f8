package com.netease.cloudmusic.service.download;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.meta.virtual.VideoInfo;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.DomainSelector;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadJob{
    protected long jobId;
    private int jobType;
    private String path = "";
    private long progress;
    private boolean finished;
    /**
     * Volatile so that a cancel() from another thread is seen by the running download loop.
     */
    private volatile boolean cancelled;
    private Context context;

    public DownloadJob(long jobId, int jobType, Context context) {
        this.jobId = jobId;
        this.jobType = jobType;
        this.context = context;
    }

    public int getJobType() {
        return jobType;
    }

    public void setJobType(int jobType) {
        this.jobType = jobType;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    // getType/setType, getId/setId, isCompleted and execute: the names DownloadManager calls these by.
    public int getType() {
        return getJobType();
    }

    public void setType(int type) {
        setJobType(type);
    }

    public long getId() {
        return getJobId();
    }

    public void setId(long id) {
        setJobId(id);
    }

    public boolean isCompleted() {
        return isFinished();
    }

    public void execute() {
        download();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public boolean isFinished() {
        return finished;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns an empty path here. download() uses getFilePath(urlType) as the destination and
     * getTempPath() as the resumable temp file.
     */
    protected String getFilePath(String fileType) {
        return "";
    }

    protected String getTempPath() {
        return "";
    }

    public String getCacheKey() {
        return "";
    }

    /**
     * Shown while the job runs (START_DOWNLOAD_JOB).
     */
    public String getJobName() {
        return String.valueOf(jobId);
    }

    /**
     * Runs the whole job on the calling thread, blocking on network calls and retry sleeps. State
     * and progress go out as local broadcasts keyed by job_id and job_type. jobType 3 is cast to
     * MvDownloadTask, 1 to MusicDownloadTask, and any other value to ProgramDownloadTask, so the
     * instance must match its type.
     */
    public void download() {
        int bitrate;
        String uri = null;
        DefaultHttpClient client = null;
        PowerManager.WakeLock wakeLock = null;

        DownloadManager downloadManager = NeteaseMusicApplication.getInstance().getDownloadManager();
        try {
            if (NetworkUtils.getNetworkType() == 0) {
                downloadManager.checkStorage();
            }

            // Cancellation is checked between each slow step. Returning early still releases the
            // wake lock in the outer finally.
            if (cancelled) return;

            sendState(4, 0);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The partial wake lock keeps the CPU running while the screen is off. The outer
                // finally releases it on every exit path.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService");
                wakeLock.acquire();
            }

            MusicInfo music = null;
            MV mv = null;
            String picUrl = null;
            long artistId = 0;
            // 获取文件最终大小和下载地址
            if (jobType == 3) {
                mv = ((MvDownloadTask) this).getMv();
                picUrl = mv.getCover();
                bitrate = mv.getCurrentBitrate();
            } else {
                // 如果是音乐
                if (jobType == 1) {
                    music = ((MusicDownloadTask) this).getMusic();
                    picUrl = music.getAlbum().getImage();
                    artistId = music.getArtists().get(0).getId();
                } else {
                    // 主播电台任务，数据格式不同
                    Program program = ((ProgramDownloadTask) this).getProgram();
                    music = program.getMainSong();
                    picUrl = program.getCoverUrl();
                }

                // A negative target bitrate wins and is used as its absolute value. For example,
                // target -320000 gives 320000, while target 0 falls back to the current bitrate.
                bitrate = Math.abs(music.getTargetBitrate() < 0 ? music.getTargetBitrate() :
                                                                          music.getCurrentBitRate());
            }

            // This is the expected size from the stored record. It is replaced by the server's
            // value once the URL is fetched.
            long size = jobType == 3 ? mv.getCurrentFileSize() : music.getCurrentfilesize();

            if (cancelled) return;

            String urlType;
            SongUrlInfo songUrlInfo = null;
            VideoInfo videoInfo = null;
            int targetBitrate = 0;
            if (jobType != 3) {
                // Music jobs request targetBitrate. Program jobs request the bitrate derived
                // above.
                targetBitrate = music.getTargetBitrate() < 0 ? Math.abs(music.getTargetBitrate()) : DownloadHelper.getDownloadBitrate();
                try {
                    songUrlInfo = ApiClient.getInstance().getSongUrl(music.getId(), jobType == 1 ? targetBitrate : bitrate, music.getCloudSongUserId(), false);
                } catch (Throwable e){
                    e.printStackTrace();
                    // I/O failures and ApiException code 2 map to code 1. Any other throwable,
                    // including runtime errors, maps to code 6.
                    if(e instanceof IOException || (e instanceof ApiException && ((ApiException)e).getCode() == 2)) {
                        throw new DownloadException(1, "Get music download url failed");
                    }else{
                        throw new DownloadException(6, "Get music download url failed");
                    }
                }
            } else {

                try{
                    videoInfo = ApiClient.getInstance().getMvUrl(jobId, bitrate, false);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (e instanceof IOException || (e instanceof ApiException && ((ApiException) e).getCode() == 2)) {
                        throw new DownloadException(1, "Get mv download url failed");
                    } else {
                        throw new DownloadException(6, "Get mv download url failed");
                    }
                }

            }
            String md5 = null;
            DomainSelector.PriorityDomain domain = null;
            if (jobType != 3) {
                if(null == songUrlInfo) {
                    throw new DownloadException(12, "Get music download url failed");
                }

                int originCode = songUrlInfo.getCode();
                if (originCode == -103) {
                    throw new DownloadException(3, "Get music download url failed");
                } else if(originCode == -105) {
                    // Code 14 is used only when 999000 was requested and the song's max bitrate is
                    // at least 400000; otherwise the code is 2.
                    int code = targetBitrate == 999000 && music.getSp().getMaxbr() >= 400000 ? 14 : 2;
                    throw new DownloadException(code, "Get music download url failed");
                }else if (originCode == 404) {
                    throw new DownloadException(12, "Get music download url failed, code:" + songUrlInfo.getCode());
                } else if (originCode != 200 ) {
                    throw new DownloadException("Get music download url failed, code:" + songUrlInfo.getCode());
                }

                urlType = songUrlInfo.getType();
                int newBitrate = songUrlInfo.getBr();
                long newSize = songUrlInfo.getSize();
                md5 = songUrlInfo.getMd5();

                music.setCurrentBitRate(newBitrate);
                music.setCurrentfilesize(newSize);
                music.setCurrentMd5(md5);

                if (bitrate != newBitrate || size != newSize) {
                    if(jobType == 1){
                        // A negative target bitrate is passed on as a sign on the broadcast value.
                        // For example, target -320000 with a server bitrate of 192000 broadcasts
                        // -192000.
                        sendBitrate(music.getTargetBitrate() < 0 ? -newBitrate : newBitrate);
                    }
                    // If the server's bitrate or size differs from the stored one, the job record
                    // is updated before downloading. A failed update aborts with code 11.
                    if (downloadManager.updateFileInfo(jobType, jobId, newBitrate, newSize) < 0) {
                        throw new DownloadException(11, "Operate database failed");
                    }
                }
                size = newSize;
                uri = songUrlInfo.getUrl();
                URI m_uri = new URI(uri);
                // When a preferred host is available, only the host is swapped. Scheme, user info,
                // port, path, query and fragment are kept.
                domain = DomainSelector.pickDomain(m_uri.getHost());
                if(domain != null){
                    uri = new URI(m_uri.getScheme(), m_uri.getUserInfo(), domain.getDomain(),m_uri.getPort(), m_uri.getPath(),m_uri.getQuery(),m_uri.getFragment()).toString();
                }
                bitrate = newBitrate;
            }else{
                if(null == videoInfo) {
                    throw new DownloadException(6, "Get mv download url failed");
                }
                uri = videoInfo.getUrl();
                if(size != videoInfo.getSize()){
                    size = videoInfo.getSize();
                    if (downloadManager.updateFileInfo(jobType, jobId, bitrate, size) < 0) {
                        throw new DownloadException(11, "Operate database failed");
                    }
                }
                if (TextUtils.isEmpty(uri)) {
                    // An empty MV URL is reported with code 2 for pay-download resources and with
                    // code 0 otherwise.
                    if(((MvDownloadTask) this).getMv() != null && videoInfo != null && videoInfo.isPayDownloadResource()){
                        throw new DownloadException(2, "Get mv download url failed");
                    }
                    throw new DownloadException("Get mv download url failed");
                }
                urlType = "mp4";
            }

            String filePath = getFilePath(urlType);
            File dest = new File(filePath);
            if (FileUtils.isFileNonEmpty(dest)) {
                // A non-empty destination file counts as already downloaded. The job is marked
                // complete without any network transfer.
                completeFile(dest.getName());
                if (jobType == 1) {
                    LogWriter.logWithArgs("download", new Object[] { "type", "song",
                                                                     "id", jobId,
                                                                     "bitrate", bitrate,
                                                                     "wifi", NetworkUtils.isWifiConnected() ? 1 : 0 });
                }
                return;
            }

            String tempPath = getTempPath();
            File tempFile = new File(tempPath);
            // 临时缓存文件不小于目标大小时视为无效缓存
            if (tempFile.exists() && tempFile.length() >= size) {
                // Resuming from a temp file at or past the expected size would ask for a range
                // starting at or beyond the end. For example, with size 5,000,000 and a
                // 5,000,000-byte temp file the request would be "bytes=5000000-". Deleting the
                // file forces a full request instead.
                tempFile.delete();
            }
            long preLoadLength = tempFile.length();
            if (jobType != 3 && preLoadLength > 0) {
                sendProgress(preLoadLength, size);
            }

            // 先检查是否有播放缓存文件
            if (jobType == 1 && !music.isPrivateCloudSong() && NeteaseMusicUtils.hasPlayCache(music.getId(), bitrate, md5)) {
                // The play cache is copied with transformation and left in place, because doTrans
                // is true and moveFile deletes the source only when doTrans is false.
                boolean success = moveFile(AppConstants.getPlayCachePath(music.getId(), bitrate, md5), filePath, true, true);
                if (success) {
                    LogWriter.logWithArgs("download", new Object[]{"type", "song",
                                                                   "id", jobId,
                                                                   "bitrate", bitrate,
                                                                   "wifi", NetworkUtils.isWifiConnected() ? 1 : 0});
                } else {
                    throw new DownloadException("Move playcache file failed");
                }
                return;
            }

            client = HttpClientFactory.createClient();
            int retry = 0;
            int timeOutMs = 0;
            long downloadLength = 0;
            long fileTotalSize = 0;
            // 上次发送进度时的下载长度和时间
            long lastProgressLength = 0;
            long lastSendProgress = 0;
            while (retry < 3) {
                if (cancelled) return;

                //图片下载
                FrescoImageHelper.downloadImage(ImageUrlUtils.getParamUrl(picUrl, AppConstants.IMAGE_WIDTH, AppConstants.IMAGE_HEIGHT, 0, "z"),new File(ImageUrlUtils.getCachePathByUrl(picUrl)));
                if (cancelled) return;
                if (jobType == 1) {
                    FrescoImageHelper.downloadImage(ImageUrlUtils.getArtistIconUrl(artistId), new File(ImageUrlUtils.getCachePathById(artistId)));
                    if (cancelled) return;
                    LyricLoaderManager.ensureLyric(jobId, retry == 0, music.isPrivateCloudNotMatchMusic(),music.getCloudSongUserId());
                    if (cancelled) return;
                }

                HttpGet httpGet = null;
                FileOutputStream out = null;
                FileDescriptor fd = null;
                String rangeValue = null;

                try {
                    httpGet = new HttpGet(uri);
                    // The timeout is picked by attempt index 0 to 2, so timeoutStepsMs needs at
                    // least three entries.
                    timeOutMs = DomainSelector.timeoutStepsMs[retry];
                    httpGet.setParams(HttpClientFactory.createParams(timeOutMs, timeOutMs));
                    httpGet.addHeader("Referer", ApiRequest.apiBase);
                    httpGet.addHeader("Cookie", ApiRequest.getCookieHeader());

                    // Every retry sends a Range header, even "bytes=0-", and then requires a 206,
                    // because the previous attempt's append stream has already created the temp
                    // file.
                    boolean rangeEnable = tempFile.exists();
                    if (rangeEnable) {
                        downloadLength = tempFile.length();
                        rangeValue = "bytes=" + downloadLength + "-";
                        //Range 值是 tempFile的大小
                        httpGet.addHeader("Range", rangeValue);
                    }
                    try {
                        out = new FileOutputStream(tempFile, true);
                        fd = out.getFD();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        throw new DownloadException(5, "Download cache file not found!");
                    }

                    long startTime = System.currentTimeMillis();
                    HttpResponse httpResponse = client.execute(httpGet);
                    InputStream in = httpResponse.getEntity().getContent();
                    double endTimeS = (System.currentTimeMillis() - startTime) / 1000.0;
                    int status = httpResponse.getStatusLine().getStatusCode();
                    if (status != 200 && status != 206) {
                        if (domain != null) {
                            domain.recordResult(false);
                        }
                        //如果请求的Range值超过了服务器的值范围RequestRange,则会返回并删除这个错误的缓存文件
                        if (status == 416) {
                            tempFile.delete();
                        }
                        throw new DownloadException(6, "Status code error: " + status);
                    }

                    // A ranged request must come back 206 and a plain one 200. A 200 reply to a
                    // ranged request would append the whole file after the bytes already held.
                    int requestStatus = rangeEnable ? 206 : 200;
                    if (requestStatus != status) {
                        throw new DownloadException(6, "Status code is not expected");
                    }

                    Header contentType = httpResponse.getFirstHeader("Content-Type");
                    String contentValue;
                    if (contentType == null || (contentValue = contentType.getValue()) == null) {
                        if (domain != null) {
                            domain.recordResult(false);
                        }
                        throw new DownloadException(1, "Get Content-Type failed: " + status + "," + describeHeaders(httpResponse) + "," + size + "," + this.jobId);
                    } else {
                        contentValue = contentValue.toLowerCase(Locale.US);
                    }

                    long contentLength;
                    try {
                       Header contentLegnthHeader = httpResponse.getFirstHeader("Content-Length");
                       contentLength = Long.parseLong(contentLegnthHeader.getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (domain != null) {
                            domain.recordResult(false);
                        }
                        throw new DownloadException(1, "Get Content-Length failed: " + status + "," + describeHeaders(httpResponse) + "," + size + "," + this.jobId);
                    }

                    if (contentLength <= 0) {
                        if (domain != null) {
                            domain.recordResult(false);
                        }
                        throw new DownloadException(1, "Content-Length <= 0: " + contentLength);
                    }

                    if (rangeEnable) {
                        try {
                            // Content-Range looks like "bytes 1000-4999/5000". The part after "/"
                            // is the full file size, 5000, which the final length check compares
                            // against.
                            String contentRanges[] = httpResponse.getFirstHeader("Content-Range").getValue().split("/");
                            fileTotalSize = Long.parseLong(contentRanges[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (domain != null) {
                                domain.recordResult(false);
                            }
                            throw new DownloadException(1, "Get Content-Range failed: " + status + "," + describeHeaders(httpResponse) + "," + size + "," + this.jobId);
                        }
                    } else {
                        // Without a range the body is the whole file, so its length is the total
                        // size.
                        fileTotalSize = contentLength;
                    }

                    // These checks run only when the type is neither audio nor video. A text body
                    // is treated as an error page. Any other type is accepted only when the
                    // reported total equals the expected size.
                    boolean typeOK = contentValue.startsWith(jobType == 3 ? "video" : "audio");
                    if (!typeOK) {
                        if (contentValue.startsWith("text")) {
                            if (domain != null) {
                                domain.recordResult(false);
                            }
                            throw new DownloadException(1, "Content-Type error: " + status + "," + describeHeaders(httpResponse) + "," + size + "," + this.jobId);
                        }
                        if (fileTotalSize != size) {
                            if (domain != null) {
                                domain.recordResult(false);
                            }
                            throw new DownloadException(6, "File size is not expected: " + status + "," + describeHeaders(httpResponse) + "," + size + "," + this.jobId);
                        }
                    }

                    byte[] buf = new byte[8192];
                    int readAmount;
                    long lastAdded = 0;
                    while ((readAmount = in.read(buf)) != -1) {
                        if (cancelled) {
                            // Returning here still runs the finally block, which syncs and closes
                            // the stream. The partial temp file stays for a later resume.
                            return;
                        }
                        try {
                            out.write(buf, 0, readAmount);
                        } catch (IOException e) {
                            String message = e.getMessage();
                            if (message != null && message.contains("space")) {
                                throw new DownloadException(4, "write to cache error");
                            } else {
                                throw new DownloadException(5, "write to cache error");
                            }
                        }
                        downloadLength += readAmount;
                        long now = SystemClock.elapsedRealtime();
                        // 限制进度广播频率
                        if ((downloadLength - lastProgressLength) > 8192 && now - lastSendProgress > 1500) {
                            sendProgress(downloadLength, size);
                            lastProgressLength = downloadLength;
                            lastSendProgress = now;
                        }
                        lastAdded = lastAdded + readAmount;
                    }

                    // lastAdded counts only this attempt's bytes, not the resumed prefix. For
                    // example, 2,000,000 bytes in 4000 ms gives 500,000 bytes per second. endTimeS
                    // measures only the wait for the response, not the transfer.
                    int speed = (int) (lastAdded * 1000.0 / (System.currentTimeMillis() - startTime));
                    if (domain != null) {
                        domain.updateFromSpeed((int) endTimeS, speed);
                    }

                    // 上报CDN数据
                    LogWriter.logWithArgs("cdn", new Object[]{"type", "download",
                                                               "url", uri,
                                                               "downloadSpeed", speed + "",
                                                               "responseTime", endTimeS + "",
                                                               "Content-Type", httpResponse.getFirstHeader("Content-Type").getValue(),
                                                               "length", httpResponse.getFirstHeader("Content-Length").getValue() + "," + (httpResponse.getFirstHeader("Content-Range") != null ? httpResponse.getFirstHeader("Content-Range").getValue() : null) + "," + size,
                                                               "wifi", NetworkUtils.isWifiConnected() ? "1" : "0"
                    });
                    break;
                } catch (IOException e) {
                    // Failures while no network is available are not recorded against the domain.
                    // The flag passed says whether the failure was a socket timeout.
                    if (NeteaseMusicUtils.isNetworkAvailable() && domain != null) {
                        domain.recordResult(e instanceof SocketTimeoutException);
                    }
                    e.printStackTrace();
                    // Only IOException reaches this handler and is retried. A DownloadException is
                    // a RuntimeException, so it skips this catch and ends the job through the
                    // outer handler.
                    retry++;
                    LogWriter.logDownloadFailure(uri, -1, e.toString() + "," + this.jobId + "," + timeOutMs + (rangeValue != null ? ",Range:" + rangeValue : ""));
                    if (cancelled)
                        return;
                    // After the third I/O failure the job is marked failed here, and the method
                    // returns without going through the outer catch.
                    if (retry >= 3) {
                        downloadManager.updateState(this.jobId, this.jobType, 3, 1);
                        sendState(3, 1);
                        return;
                    }
                    Log.d("DownloadJob", "dowload fail, retry:" + retry + ",url:" + uri);
                    // Waits 3 seconds before the next attempt. An interruption during the sleep
                    // lands in the outer catch as a failure with code 0.
                    TimeUnit.SECONDS.sleep(3);
                } finally {
                    // The abort releases the connection even after a full read, so the shared
                    // client can serve the next attempt.
                    httpGet.abort();
                    try {
                        if (out != null) {
                            out.flush();
                        }
                        if (fd != null) {
                            // The flush and sync push the written bytes to disk before the next
                            // attempt reads the temp file length as its Range start.
                            fd.sync();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        StreamUtils.closeQuietly(out);
                    }
                }
            } /* while */

            long tempLength = new File(tempPath).length();
            //判定文件下载大小是否一致
            if (fileTotalSize <= 0 || tempLength != fileTotalSize) {
                tempFile.delete();
                throw new DownloadException("Download file length error: " + tempLength + "," + fileTotalSize);
            }

            // MVs and private cloud songs skip the MD5 check. For other jobs md5 comes from the
            // song URL response.
            if (jobType != 3 && !music.isPrivateCloudSong()) {
                String md5soFar = NeteaseMusicUtils.getFileMd5(tempPath);
                if (!md5.equals(md5soFar)) {
                    tempFile.delete();
                    throw new DownloadException("Download file md5 error: " + md5 + "," + md5soFar);
                }
            }

            // This renames rather than copies: the temp file becomes the final file, and moveFile
            // also records completion in the database.
            boolean moveSuccess = moveFile(tempPath, filePath, false, false);
            if (moveSuccess) {
                if (jobType == 1) {
                    LogWriter.logWithArgs("download", new Object[] { "type", "song",
                            "id", jobId,
                            "bitrate", bitrate,
                            "wifi", NetworkUtils.isWifiConnected() ? 1 : 0 });
                }
            } else {
                throw new DownloadException(4, "Move cache file failed");
            }
        } catch (Throwable e) {
            // Every failure ends in state 3. The reason is the DownloadException code, or 0 for
            // other throwables and for exceptions built without a code. Only exceptions with a
            // non-empty message are logged.
            int code = 0;
            if (e instanceof DownloadException) {
                code = ((DownloadException) e).code;
                if(!TextUtils.isEmpty(e.getMessage())) {
                    LogWriter.logDownloadFailure(uri, -2, e.toString() + "," + this.jobId);
                }
            }
            downloadManager.updateState(this.jobId, this.jobType, 3, code);
            sendState(3, code);
            e.printStackTrace();
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    protected void onMusicCached(String musicPath) {

    }

    protected void onFileMoved(String musicPath) {

    }

    /**
     * With copy true, the file is copied with transformation and the source is deleted only when
     * doTrans is false. With copy false, the file is copied plainly when doTrans is true and
     * renamed otherwise. On success the file is recorded as complete and handed to the media
     * scanner.
     */
    private boolean moveFile(String src, String dest, boolean copy, boolean doTrans) {
        boolean result;
        if (copy) {
            result = FileUtils.copyFileTransformed(src, dest, false);
            if (!doTrans) {
                new File(src).delete();
            }
        } else {
            result = doTrans ? FileUtils.copyFile(src, dest, false) : new File(src).renameTo(new File(dest));
        }

        if (result) {
            onFileMoved(dest);
            String fileName = new File(dest).getName();
            completeFile(fileName);

            if (jobType == 1) {
                onMusicCached(dest);
            } else if (jobType == 3) {
                // For MVs the bitrate is reported on a background task. It is read into a final
                // local so the runnable can capture it.
                final int bitrate = ((MvDownloadTask) this).getMv().getCurrentBitrate();
                NeteaseAsyncTask.submit(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient.getInstance().updateSongBitrate(jobId, bitrate);
                    }
                });
            }
            MediaScannerConnection.scanFile(NeteaseMusicApplication.getInstance(), new String[] {dest}, null, null);
        }

        return result;
    }

    private void completeFile(String fileName) {
        NeteaseMusicApplication application = NeteaseMusicApplication.getInstance();
        DownloadManager downloadManager = application.getDownloadManager();
        // Completion requires the database update to touch at least one row. Otherwise the job
        // fails with code 11 and finished stays false.
        if (downloadManager.updateStateAndFileName(jobId, jobType, 2, fileName) > 0) {
            sendState(2, 0);
            finished = true;
        } else {
            throw new DownloadException(11, "Update db failed!");
        }
    }

    private void sendState(int state, int reason) {
        Intent t = new Intent("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE");
        t.putExtra("job_state", DownloadJobState.of(state, reason));
        t.putExtra("job_id", jobId);
        t.putExtra("job_type", jobType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(t);
        // Completion is also sent as a system-wide broadcast under its own action, on a copy of
        // the intent that keeps the same extras.
        if (state == 2) {
            t = new Intent(t);
            t.setAction("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE_COMPLETE");
            context.sendBroadcast(t);
        }
    }

    private void sendProgress(long current, long total) {
        Intent intent = new Intent("com.netease.cloudmusic.action.DOWNLOAD_PROGRESS_CHANGE");
        intent.putExtra("job_id", jobId);
        intent.putExtra("job_type", jobType);
        intent.putExtra("progress", current);
        intent.putExtra("max", total);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendBitrate(int bitrate) {
        Intent intent = new Intent("com.netease.cloudmusic.action.DOWNLOAD_INFO_UPDATE");
        intent.putExtra("job_id", jobId);
        intent.putExtra("job_type", jobType);
        intent.putExtra("bitrate", bitrate);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private String describeHeaders(HttpResponse response) {
        StringBuilder sb = new StringBuilder();
        for (Header header : response.getAllHeaders()) {
            sb.append(header.getName() + ":" + header.getValue() + ",");
        }
        return sb.toString();
    }

    /**
     * The code stays 0 when the exception is built with a message only.
     */
    public static class DownloadException extends RuntimeException{
        private int code;

        public DownloadException(String msg) {
            super(msg);
        }

        public DownloadException(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (jobId ^ (jobId >>> 32));
        result = prime * result + jobType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DownloadJob))
            return false;
        DownloadJob other = (DownloadJob) obj;
        if (jobId != other.jobId)
            return false;
        if (jobType != other.jobType)
            return false;
        return true;
    }

    /**
     * Artists are stored as [name, id] pairs, skipping id 0. An unmatched cloud song uses its
     * uploaded artist name with id 0. Returns null if building the JSON fails.
     */
    protected static JSONObject buildStatParams(MusicInfo music) {
        try {
            JSONObject playMusic = new JSONObject();
            playMusic.put("musicId", music.getId());
            JSONArray artistArray= new JSONArray();
            if (music.isPrivateCloudNotMatchMusic()) {
                //云盘没匹配上，歌手都是显示自己上传的
                if (StringUtils.isNotBlank(music.getCloudSong().getArtist())) {
                    JSONArray cloudArtist = new JSONArray();
                    cloudArtist.put(music.getCloudSong().getArtist());
                    cloudArtist.put(0);
                    artistArray.put(cloudArtist);
                }
            } else {
                for (Artist ar : music.getArtists()) {
                    if(ar.getId() != 0){
                        JSONArray jarray = new JSONArray();
                        jarray.put(ar.getName());
                        jarray.put(ar.getId());
                        artistArray.put(jarray);
                    }
                }
            }
            playMusic.put("artist", artistArray);
            playMusic.put("album", music.getAlbumName());
            playMusic.put("musicName", music.getMusicName());
            playMusic.put("albumId", music.getAlbum().getId());
            playMusic.put("mvId", music.getMvId());
            playMusic.put("albumPicDocId", music.isPrivateCloudNotMatchMusic() ? music.getCloudSong().getCover() : music.getAlbum().getImageDocId());
            playMusic.put("albumPic", music.getAlbum().getImage());
            playMusic.put("bitrate", music.getCurrentBitRate());
            playMusic.put("duration", music.getDuration());
            JSONArray alias = new JSONArray();
            if (music.getAlias() != null)
                for (String a : music.getAlias()) {
                    alias.put(a);
                }
            playMusic.put("alias", alias);
            JSONArray transName = new JSONArray();
            if (music.getTransNames() != null)
                for (String t : music.getTransNames()) {
                    transName.put(t);
                }
            playMusic.put("transNames", transName);
            return playMusic;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
