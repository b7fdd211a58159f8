/*
 * Replaces a local song file with a 320 kbps copy from the server, running as a background task.
 * upgrade checks the file and network, and matches the file to a server song by a known match id,
 * by its tag or by decoding and identifying its audio. It then checks bitrate and download level,
 * gets the song URL and downloads into a ".upgrade" part file with resume and up to three
 * attempts. Finally it copies the result next to the original or into the music directory.
 * ProgressFile updates the counters that listeners read through the getters, and any failure is
 * stored and reported from onResult.
 */
package com.netease.cloudmusic.service.upgrade;

import android.content.Context;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.AlreadyUpgradedException;
import com.netease.cloudmusic.exception.DownloadResponseException;
import com.netease.cloudmusic.exception.FileMoveException;
import com.netease.cloudmusic.exception.LocalFileMissingException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.exception.MatchFailedException;
import com.netease.cloudmusic.exception.StorageInsufficientException;
import com.netease.cloudmusic.exception.UpgradeException;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.service.download.MusicDownloadTask;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AudioDetector;
import com.netease.cloudmusic.utils.AudioTagIO;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.MusicFileDetector;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.conn.ConnectTimeoutException;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalMusicUpgradeTask extends NeteaseAsyncTask {
    private String url;
    private SongUrlInfo songUrlInfo;
    /**
     * totalSize comes from songUrlInfo. downloadedBytes counts only bytes written in the current
     * attempt. progressPercent adds resumeOffset back in. speed is bytes per millisecond.
     */
    private long totalSize, downloadedBytes, musicId, progressPercent, speed;
    private long startTime;
    private long elapsedMillis;
    /**
     * Length of the part file already on disk when the current request was sent; 0 for a fresh
     * download or after the server answers 200.
     */
    private long resumeOffset;

    private HttpResponse response;
    private DefaultHttpClient httpClient;
    private HttpGet httpGet;

    private File localFile;
    private File partFile;
    private File targetFile;
    private MusicInfo musicInfo;

    private LocalMusicInfo localInfo;

    private String filePath;
    private long localLength;

    private boolean downloaded;
    private boolean useCacheDir;
    private String targetPath;
    private boolean inPlace;

    private UpgradeListener2 listener;
    /**
     * Holds the throwable caught in upgrade; handleResult reports it only once the task returns to
     * onResult.
     */
    private Throwable failure = null;

    public LocalMusicUpgradeTask(Context context, LocalMusicInfo localInfo, UpgradeListener2 listener) {
        super(context, null, true);
        downloaded = false;
        useCacheDir = false;
        resumeOffset = 0;
        this.localInfo = localInfo;
        musicId = localInfo.getId();
        filePath = localInfo.getFilePath();
        localFile = new File(filePath);
        // Length is captured once, before any download, so getLocalLength reports the size of the
        // old file.
        localLength = localFile.length();
        this.listener = listener;
        downloaded = localInfo.isDownloaded();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Baseline for elapsedMillis, which ProgressFile uses as the divisor for speed.
        startTime = System.currentTimeMillis();
        listener.onPrepare(LocalMusicUpgradeTask.this);
    }

    @Override
    protected void onTaskCancelled() {
        super.onTaskCancelled();
    }

    /**
     * Every check throws instead of returning, so one catch stores the failure; the result stays
     * -1 unless downloadFile returns.
     */
    protected Long upgrade(Void... params) {
        long result = -1;
        try {
            if (!localFile.exists()) {
                throw new LocalFileMissingException();
            }
            if (!NetworkUtils.isConnected()) {
                throw new LogException("");
            }
            if (!matchMusic(filePath, localInfo.getRealMatchId()) || musicInfo == null) {
                throw new MatchFailedException("");
            }
            // The local entry is rebound to the matched song before the bitrate checks, so it
            // stays rebound even if the upgrade stops at those checks.
            LocalMusicManager.getInstance().replaceLocalMusic(localInfo.getId(), musicInfo.getId(), musicInfo.getId(), musicInfo);
            // Both the song's maximum bitrate and the user's download level must reach 320000
            // before a download URL is requested.
            if (musicInfo.getSp().getMaxbr() < 320000) {
                throw new UpgradeException("no hq bitrate", "IDENTIFY_TYPE_NO_HQ");
            }
            if (musicInfo.getSp().getDownMaxLevel() < 320000) {
                throw new UpgradeException("no privilege to download hq bitrate", "IDENTIFY_TYPE_NO_HQ_PRIVILEGE");
            }

            songUrlInfo = ApiClient.getInstance().getSongUrlInfo(musicInfo.getId(), 320000, SessionManager.getInstance().getUserId(), false);
            if (songUrlInfo == null) {
                throw new UpgradeException("cant get urlInfo", "UPGRADE_GET_DOWNLOAD_URL_FAIL");
            }
            // Twice the size is required because the part file and the copy made in moveToTarget
            // exist at the same time.
            if (NeteaseMusicUtils.isStorageInsufficient(songUrlInfo.getSize() * 2)) {
                throw new StorageInsufficientException();
            }
            totalSize = songUrlInfo.getSize();
            url = songUrlInfo.getUrl();

            // A cancel here returns -1 without setting failure, so handleResult reports nothing.
            if (isCancelled()) return -1L;
            result = downloadFile();

            if (!isContextGone()) {
                String songPath = musicInfo.getAlbum().getImage();
                FrescoImageHelper.downloadImage(songPath, new File(ImageUrlUtils.getCachePathByUrl(songPath)));
                // An empty artist list throws here, and the catch below stores it as the failure.
                long artistId = musicInfo.getArtists().get(0).getId();
                String artistImage = ImageUrlUtils.getArtistIconUrl(artistId);
                FrescoImageHelper.downloadImage(artistImage, new File(ImageUrlUtils.getCachePathById(artistId)));
                LyricLoaderManager.ensureLyric(musicInfo.getId(), false, false, 0);
            }
            // Cancelling after the download skips the move, which leaves the part file in the
            // cache for a later resume.
            if (isCancelled()) return result;
            if (!moveToTarget()) {
                throw new FileMoveException("");
            }
            // onComplete fires inside upgrade, that is from runInBackground, before onResult runs.
            listener.onComplete(LocalMusicUpgradeTask.this);
        } catch (Throwable t) {
            failure = t;
        }
        return result;
    }

    @Override
    protected void onResult(Object result) {
        handleResult((Long) result);
    }

    @Override
    protected Object runInBackground(Object[] objects) {
        return upgrade((Void[]) objects);
    }

    /**
     * Sets musicInfo as a side effect and returns false when offline. A positive realMatchId (or
     * isContextGone) fetches details directly; otherwise the tag's "musicId" is used; failing
     * that, the audio is decoded and identified.
     */
    private boolean matchMusic(String filePath, long realMatchId) throws JSONException {
        boolean result = false;
        if (!NetworkUtils.isConnected()) {
            return result;
        }
        if (isContextGone() || realMatchId > 0) {
            musicInfo = ApiClient.getInstance().getMusicDetail(realMatchId);
            if (musicInfo != null) {
                result = true;
            }
            return result;
        }
        Object[] metadata = AudioTagIO.readMusicTag(filePath);
        if (metadata != null) {
            JSONObject json = (JSONObject) metadata[1];
            // getLong throws JSONException when the tag has no "musicId"; it propagates to
            // upgrade's catch.
            musicInfo = ApiClient.getInstance().getMusicDetail(json.getLong("musicId"));
            if (musicInfo != null) {
                result = true;
            }
        } else {
            MusicFileDetector detector = new MusicFileDetector(filePath);
            detector.setDetectorListener(new AudioDetector.DetectorListener() {
                @Override
                public boolean onBytesDetected(byte[] bytes) {
                    return false;
                }

                @Override
                public boolean onPcmDecoded(List<byte[]> pcms, int sampleRate) {
                    // The loop runs at most once, and not at all if the task was cancelled.
                    for (int i = 0; !isCancelled() && i < 1; i++) {
                        musicInfo = ApiClient.getInstance().identifyMusic(localInfo.getSingerName(), localInfo.getAlbumName(), localInfo.getMusicName(), sampleRate, pcms);
                        if (musicInfo != null) {
                            break;
                        }
                    }
                    return musicInfo != null;
                }
            });

            // Only detect's return value decides the result; musicInfo itself is filled in by the
            // listener above.
            if (detector.detect(filePath)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The name derives from the URL info's md5 and the cache path of filePath, so a later run for
     * the same remote file finds the same part file and can resume it.
     */
    private void preparePartFile() {
        String cachePath = NeteaseMusicUtils.getCachePath(filePath);
        String fileName = AppConstants.getUpgradeFilePath(cachePath, -songUrlInfo.getMd5().hashCode());
        partFile = new File(fileName + ".upgrade");
    }

    // 下载音乐文件
    private long downloadFile() throws IOException {
        // Each IOException uses one of three attempts, and the third is rethrown to upgrade.
        long result = 0;
        InputStream in = null;
        int n = 0;
        httpClient = HttpClientFactory.createHttpClient();
        while (!isCancelled() && n < 3) {
            try {
                // A new HttpGet is built for each attempt, because a Range header may be added to
                // it.
                httpGet = new HttpGet(url);
                httpGet.addHeader("Referer", ApiRequest.apiBase);
                httpGet.addHeader("Cookie", ApiRequest.getCookieHeader());
                if (!localFile.exists()) {
                    throw new LocalFileMissingException();
                }
                // A local file that already has the remote size counts as upgraded: it reports
                // full progress, then throws.
                if (localFile.length() == totalSize) {
                    listener.onDownloadStart(LocalMusicUpgradeTask.this);
                    downloadedBytes = totalSize;
                    listener.onProgress(LocalMusicUpgradeTask.this);
                    throw new AlreadyUpgradedException();
                }

                preparePartFile();

                // A complete part file skips the network entirely and goes straight to the move.
                if (partFile.exists()) {
                    if (partFile.length() == totalSize) {
                        listener.onDownloadStart(LocalMusicUpgradeTask.this);
                        downloadedBytes = totalSize;
                        listener.onProgress(LocalMusicUpgradeTask.this);
                        return totalSize;
                    }
                    // Example: a part file of 1,000,000 bytes out of 8,000,000 sends
                    // "bytes=1000000-" and sets resumeOffset to 1,000,000, so 7,000,000 more bytes
                    // are expected.
                    httpGet.addHeader("Range", "bytes=" + partFile.length() + "-");
                    resumeOffset = partFile.length();
                } else {
                    resumeOffset = 0;
                }
                response = httpClient.execute(httpGet);
                in = response.getEntity().getContent();
                int statusCode = response.getStatusLine().getStatusCode();
                // 416 (range not satisfiable), and every status other than 200 or 206, is rejected
                // as a failed attempt.
                if (statusCode == 416) {
                    throw new DownloadResponseException("");
                }
                if (statusCode != 200 && statusCode != 206) {
                    throw new DownloadResponseException("");
                }
                // A 200 carries the full body, so earlier partial bytes are dropped.
                if (statusCode == 200 && resumeOffset > 0) {
                    partFile.delete();
                    resumeOffset = 0;
                }
                // 文件长度有异常
                if (!NeteaseMusicUtils.isContentLengthValid(response, totalSize)) {
                    throw new DownloadResponseException("");
                }
                // 文件异常
                if (totalSize <= 0) {
                    throw new DownloadResponseException("");
                }
                // Fixed once per attempt, before transfer starts, so speed divides by time up to
                // the start of this download.
                elapsedMillis = System.currentTimeMillis() - startTime;

                listener.onDownloadStart(LocalMusicUpgradeTask.this);
                // A new ProgressFile for each attempt restarts writtenBytes at zero; transfer
                // closes it.
                RandomAccessFile partAccessFile = new ProgressFile(partFile, "rw");
                result = transfer(in, partAccessFile);
                // Example: 1,000,000 resumed plus 7,000,000 transferred equals 8,000,000 and ends
                // the loop. A short transfer throws, costs an attempt, and the next attempt
                // resumes from the longer part file.
                if (resumeOffset + result == totalSize || totalSize == -1 || isCancelled()) {
                    break;
                } else {
                    throw new IOException("download not complete: " + result + " != " + totalSize);
                }
            }  catch (IOException e) {
                e.printStackTrace();
                if (++n >= 3) {
                    throw e;
                }
            } finally {
                // The response stream is closed after every attempt, whether it succeeded or
                // failed.
                StreamUtils.closeQuietly(in);
                in = null;
            }
        }
        return result;
    }

    // 转移缓存文件到目的地
    private boolean moveToTarget() {
        // The part file is first copied next to the target, and the original is deleted only after
        // that copy succeeds. If the original still exists after the delete, the temp copy is
        // removed and false is returned. If the copy fails, the part file is deleted, so the next
        // run downloads from scratch.
        boolean result = false;
        String parentPath;
        // When the original's directory is not writable, the new file goes to MUSIC_DIR under a
        // name built from singer and title, and the original is left in place.
        useCacheDir = !FileUtils.isWritable(localFile.getParent());

        if (useCacheDir) {
            targetPath = AppConstants.getMusicFilePath(musicInfo.getSingerName(), musicInfo.getMusicName());
            parentPath = AppConstants.MUSIC_DIR;
        } else {
            targetPath = localFile.getPath();
            parentPath = localFile.getParent();
        }

        File tempFile = new File(parentPath, partFile.getName());
        if (FileUtils.copyFile(partFile.getPath(), tempFile.getPath(), false)) {
            if (!useCacheDir) {
                localFile.delete();
            }
            if (!localFile.exists() || useCacheDir) {
                targetFile = new File(targetPath);
                tempFile.renameTo(targetFile);
                partFile.delete();
                // The bitrate is recorded on musicInfo before the file is registered as downloaded
                // at targetPath.
                musicInfo.setCurrentBitRate(songUrlInfo.getBr());
                MusicDownloadTask.addDownloadedMusic(musicInfo, targetPath, true);
                result = true;
            } else {
                tempFile.delete();
            }
        } else {
            partFile.delete();
        }

        return result;
    }

    public boolean isUsingCache() {
        return useCacheDir;
    }

    /**
     * Returns -1 when either argument is null, otherwise the bytes read in this call. Seeking to
     * the end makes new bytes follow any resumed ones. ConnectTimeoutException is an IOException,
     * so a stall costs downloadFile one attempt.
     */
    public int transfer(InputStream in, RandomAccessFile file) throws IOException {
        int totalCount = -1;
        if (in != null && file != null) {
            final int bufferSize = 8 * 1024;
            byte buffer[] = new byte[bufferSize];
            BufferedInputStream bis = new BufferedInputStream(in, bufferSize);
            totalCount = 0;
            int n;
            long start = -1;

            try {
                file.seek(file.length());
                while (!isCancelled() && (n = bis.read(buffer, 0, bufferSize)) != -1) {
                    file.write(buffer, 0, n);
                    totalCount += n;
                    // give up when the speed stays zero for more than 30 seconds
                    if (speed == 0) {
                        if (start > 0) {
                            if ((System.currentTimeMillis() - start) > 30000) {
                                throw new ConnectTimeoutException("connection time out.");
                            }
                        } else {
                            start = System.currentTimeMillis();
                        }
                    } else {
                        start = -1;
                    }
                }
            } finally {
                // The file and both streams are closed even when a read, a write or the stall
                // check throws.
                StreamUtils.closeQuietly(file);
                StreamUtils.closeQuietly(bis);
                StreamUtils.closeQuietly(in);
            }
        }
        return totalCount;
    }

    /**
     * Only a stored failure reaches onError; a cancel or a -1 without a failure ends silently.
     */
    protected void handleResult(Long result) {
        if ( result == -1 || isCancelled() || failure != null) {
            // 优先处理错误信息
            if (failure != null) onError(failure);
        }
    }

    @Override
    protected void onError(Throwable error) {
        super.onError(error);
        error.printStackTrace();
        listener.onError(LocalMusicUpgradeTask.this, error);
    }

    /**
     * Every write updates the task's shared counters and calls the listener on the writing thread.
     * Example: resumeOffset 1,000,000, downloadedBytes 3,000,000 and totalSize 8,000,000 give
     * progressPercent 50. An elapsedMillis of 0 makes the speed division throw
     * ArithmeticException.
     */
    private final class ProgressFile extends RandomAccessFile {
        private int writtenBytes = 0;

        public ProgressFile(File file, String mode) throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            super.write(bytes, off, len);
            writtenBytes += len;
            downloadedBytes = writtenBytes;
            progressPercent = (100 * (downloadedBytes + resumeOffset)) / totalSize;
            speed = downloadedBytes / elapsedMillis;
            listener.onProgress(LocalMusicUpgradeTask.this);
        }
    }

    /**
     * Returns null when localInfo is null, so callers must check before executing.
     */
    public static LocalMusicUpgradeTask create(Context context, LocalMusicInfo localInfo, UpgradeListener2 listener) {
        LocalMusicUpgradeTask task = null;
        if (localInfo != null) {
            task = new LocalMusicUpgradeTask(context, localInfo, listener);
        }
        return task;
    }

    public boolean isContextGone() {
        // Returns the downloaded flag that the constructor copied from localInfo.
        return downloaded;
    }

    public long getLocalLength() {
        return localLength;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public boolean isInPlace() {
        return inPlace;
    }

    public void setInPlace(boolean inPlace) {
        this.inPlace = inPlace;
    }

    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Example: totalSize 8,000,000 with resumeOffset 1,000,000 gives 7,000,000; before the size is
     * known, it gives 0.
     */
    public long getRemainingBytes() {
        return totalSize > 0 ? totalSize - resumeOffset : 0;
    }

    public SongUrlInfo getSongUrlInfo() {
        return songUrlInfo;
    }

    /**
     * Excludes resumeOffset; add getRemainingBytes' complement for overall progress.
     */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public long getMusicId() {
        return musicId;
    }

    /**
     * Bytes per millisecond, updated only by writes in ProgressFile.
     */
    public long getSpeed() {
        return speed;
    }
}
