/*
 * Keeps a capped set of songs (at most MAX_OFFLINE_COUNT) downloaded for offline play, each stored
 * as a ".m" audio file plus a ".i" cover in the offline directory and recorded as a JSON entry in
 * the "sportfm_offline" preferences. Public calls run on the caller's thread and only queue
 * messages to one private HandlerThread, which does every download, removal, clear and size scan
 * in order. Ids reported through addListenedIds are later deleted by a remove pass, which then
 * refills the set from the API. The worker thread is created lazily, polls every two minutes, and
 * is torn down on the main thread once the set is full and nothing is left to remove.
 */
package com.netease.cloudmusic.module.offline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.download.DownloadJob;
import com.netease.cloudmusic.service.download.MusicDownloadTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DomainSelector;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.JsonFileUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.TextFileUtils;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OfflineMusicManager {

    /**
     * Lazily created singleton; getInstance is synchronized so only one manager and one worker
     * thread exist.
     */
    private static OfflineMusicManager instance;

    /**
     * Set by the worker thread for the whole of downloadPendingMusic and read on the UI thread by
     * startDownload, so a load is not queued while one is already running.
     */
    private volatile boolean running = false;
    /**
     * Last overall state, one of the STATUS_ constants, which is also broadcast to listeners.
     */
    private int status = STATUS_DOWNLOAD_PAUSE;
	/**
	 * Outcome of the most recent downloadMusic call in the current batch. Once it becomes
	 * STATUS_STORAGE_FULL, the rest of the batch is skipped.
	 */
	private int failStatus = STATUS_DOWNLOAD_PAUSE;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Used by releaseHandlerThread so the worker thread is quit from the main thread and not from
     * inside its own handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Running total of offline audio plus cover bytes. It is decremented as files are deleted and
     * rebuilt by HANDLER_CHECK_CACHE, so it can dip below zero; getCacheSize clamps it.
     */
    private long cacheSize;

    /**
     * Registered when the worker thread starts and removed when it is released. When playStatus is
     * 2 and offline mode is on, it either tops up the set or first purges listened songs,
     * depending on PlayService.isSportFmPlayer().
     */
    private NeteaseMusicApplication.NetworkChangeListener playStateListener = new NeteaseMusicApplication.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(int networkType, int playStatus) {
            if (playStatus == 2 && AppPreferences.isSportFMOfflineEnabled()) {
                if (PlayService.isSportFmPlayer()) {
                    startDownload();
                } else {
                    removeListenedMusic();
                }
            }
        }
    };

    private OfflineMusicManager() {
    }

    public static synchronized OfflineMusicManager getInstance() {
        if (instance == null) {
            instance = new OfflineMusicManager();
        }
        return instance;
    }

    /**
     * Only the keys of "sportfm_listened_ids" are used, so adding an id twice leaves a single
     * entry. The ids are consumed later by removeListenedMusic.
     */
    public void addListenedIds(List<Long> ids) {
        SharedPreferences sp = AppPreferences.openPreferences("sportfm_listened_ids", true);
        SharedPreferences.Editor editor = sp.edit();
        for (Long id : ids) {
            editor.putString(String.valueOf(id), "");
        }
        editor.apply();
    }

    public void removeListenedMusic() {
        // Acts only in process type 1 with offline mode enabled. It parses each stored key back
        // into a long and hands the whole list to the worker as one HANDLER_REMOVE message.
        if (NeteaseMusicApplication.getInstance().getProcessType() == 1 && AppPreferences.isSportFMOfflineEnabled()) {
            SharedPreferences sp = AppPreferences.openPreferences("sportfm_listened_ids", true);
            Map<String, ?> map = sp.getAll();
            if (map.size() != 0) {
                List<Long> ids = new ArrayList<>();
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    ids.add(Long.parseLong(key));
                }
                initHandlerThread();
                Message msg = handler.obtainMessage(HANDLER_REMOVE, 0, 0, ids);
                handler.sendMessage(msg);
            }
        }
    }

    public long getCacheSize() {
        // Clamps the transient negative totals that can occur while deletions are subtracted, e.g.
        // -2048 is reported as 0.
        return cacheSize >= 0 ? cacheSize : 0;
    }

    public int getStatus() {
        return status;
    }

    public void openOffline() {
        enableAndStart();
    }

    public void prepareDownload() {
        removeListenedMusic();
    }

    public Pair<Integer, Integer> getProgress() {
        return getOfflineCount();
    }

    public List<LocalMusicInfo> getOfflineMusics() {
        return getOfflineMusicList();
    }

    public List<LocalMusicInfo> getOfflineMusicList() {
        SharedPreferences sp = AppPreferences.getPreferencesByName("sportfm_offline");
        Map<String, ?> map = sp.getAll();
        List<LocalMusicInfo> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            long id = Long.parseLong(entry.getKey());
            String musicPath = getMusicPath(id);
            File file = new File(musicPath);
            if (file.length() > 0) {
                MusicInfo musicInfo = JsonFileUtils.parseObjectFromJson(MusicInfo.class, entry.getValue().toString());
                LocalMusicInfo local = new LocalMusicInfo(musicInfo, musicPath);
                local.getAlbum().setImage("file://" + getCoverPath(id));
                list.add(local);
            }
        }
        return list;
    }

    /**
     * Returns the entry count and a percent of MAX_OFFLINE_COUNT using integer math capped at 100.
     * For example, 15 entries give 15*100/30 = 50, and 45 entries would give 150, which is capped
     * to 100.
     */
    public Pair<Integer, Integer> getOfflineCount() {
        SharedPreferences sp = AppPreferences.getPreferencesByName("sportfm_offline");
        int count = sp.getAll().size();
        return Pair.create(count, Math.min(count * 100 / MAX_OFFLINE_COUNT, 100));
    }

    public void clearOfflineMusic() {
        // The enabled flag is cleared before the clear is queued, so startDownload and the network
        // listener stop queuing new loads while the wipe runs.
        if (NeteaseMusicApplication.getInstance().getProcessType() == 1 && AppPreferences.isSportFMOfflineEnabled()) {
            AppPreferences.setSportFMOfflineEnabled(false);
            initHandlerThread();
            handler.sendEmptyMessage(HANDLER_DOWNLOAD_CLEAR);
        }
    }

    @UiThread
    public void enableAndStart() {
        // Only the disabled-to-enabled transition starts a download; calling this while already
        // enabled does nothing.
        if (!AppPreferences.isSportFMOfflineEnabled()) {
            AppPreferences.setSportFMOfflineEnabled(true);
            startDownload();
        }
    }

    @UiThread
    public void startDownload() {
        // Queues at most one load. It is skipped when a HANDLER_DOWNLOAD_LOAD message is already
        // pending or downloadPendingMusic is in progress.
        if (NeteaseMusicApplication.getInstance().getProcessType() == 1 && AppPreferences.isSportFMOfflineEnabled()) {
            initHandlerThread();
            if (!handler.hasMessages(HANDLER_DOWNLOAD_LOAD) && !running) {
                handler.sendEmptyMessage(HANDLER_DOWNLOAD_LOAD);
            }
        }
    }

    /**
     * Creates the worker thread and its handler once. It queues an initial cache-size scan and the
     * first release check, and registers the network listener. Every message below runs serially
     * on this thread.
     */
    private void initHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("OfflineMusicManager");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == HANDLER_DOWNLOAD_LOAD) {
                        downloadPendingMusic();
                    } else if (msg.what == HANDLER_DOWNLOAD_CLEAR) {
                        // Wipes every entry and every file in the offline directory, resets the
                        // total to 0 and tears the thread down. A later request creates a fresh
                        // thread through initHandlerThread.
                        AppPreferences.getPreferencesByName("sportfm_offline").edit().clear().apply();
                        File cacheFile = new File(AppConstants.OFFLINE_MUSIC_DIR);
                        File[] children = cacheFile.listFiles();
                        if (children != null) {
                            for (File file : children) {
                                cacheSize = cacheSize - file.length();
                                file.delete();
                            }
                        }
                        cacheSize = 0;
                        releaseHandlerThread();
                    } else if (msg.what == HANDLER_REMOVE) {
                        List<Long> musicIds = (List<Long>) msg.obj;
                        SharedPreferences sp = AppPreferences.getPreferencesByName("sportfm_offline");
                        SharedPreferences.Editor editor = sp.edit();
                        for (long id : musicIds) {
                            // A pending clear wins over removal. The edits made so far are
                            // committed and the pass stops, leaving the listened ids in place and
                            // skipping the refill.
                            if (handler.hasMessages(HANDLER_DOWNLOAD_CLEAR)) {
                                editor.commit();
                                return;
                            }
                            editor.remove(String.valueOf(id));
                            File musicFile = new File(getMusicPath(id));
                            // Subtracts each file's size before deleting it; deleting first would
                            // make length() return 0 and the total would not drop.
                            cacheSize = cacheSize - musicFile.length();
                            musicFile.delete();
                            File coverFile = new File(getCoverPath(id));
                            cacheSize = cacheSize - coverFile.length();
                            coverFile.delete();
                        }
                        editor.commit();
                        sp = AppPreferences.openPreferences("sportfm_listened_ids", true);
                        // The listened ids are cleared only after a complete pass, and then the
                        // freed slots are refilled by downloadPendingMusic.
                        sp.edit().clear().commit();
                        downloadPendingMusic();
                    } else if (msg.what == HANDLER_CHECK_CACHE) {
                        // Rebuilds cacheSize from scratch. An entry whose audio file is empty or
                        // missing is dropped from the preferences, and its cover is not counted.
                        cacheSize = 0;
                        Map<String, ?> map = AppPreferences.getPreferencesByName("sportfm_offline").getAll();
                        for (String k : map.keySet()) {
                            String musicPath = getMusicPath(k);
                            long length = new File(musicPath).length();
                            if (length == 0) {
                                AppPreferences.getPreferencesByName("sportfm_offline").edit().remove(k).commit();
                            } else {
                                cacheSize = cacheSize + new File(getCoverPath(k)).length();
                                cacheSize = cacheSize + length;
                            }
                        }
                    } else if (msg.what == HANDLER_RELEASE) {
                        // The thread stays alive while the set has room or listened ids are
                        // waiting. Otherwise it re-checks every HANDLER_RELEASE_DELAY.
                        if (isOfflineFull() && AppPreferences.openPreferences("sportfm_listened_ids", true).getAll().size() == 0) {
                            releaseHandlerThread();
                        } else {
                            sendEmptyMessageDelayed(HANDLER_RELEASE, HANDLER_RELEASE_DELAY);
                        }
                    }
                }
            };
            handler.sendEmptyMessage(HANDLER_CHECK_CACHE);
            handler.sendEmptyMessageDelayed(HANDLER_RELEASE, HANDLER_RELEASE_DELAY);
            NeteaseMusicApplication.getInstance().addNetworkListener(playStateListener);
        }
    }

    /**
     * Posted to the main thread. It records whether a load was queued before quitting the looper,
     * since quitting discards the queued messages, and re-requests that load afterwards so a fresh
     * thread is created for it.
     */
    private void releaseHandlerThread() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean pendingLoad = handler != null && handler.hasMessages(HANDLER_DOWNLOAD_LOAD);
                if (handlerThread != null) {
                    handlerThread.quit();
                    handlerThread = null;
                }
                handler = null;
                NeteaseMusicApplication.getInstance().removeNetworkListener(playStateListener);
                if (pendingLoad) {
                    startDownload();
                }
            }
        });
    }

    private boolean isOfflineFull() {
        SharedPreferences sp = AppPreferences.getPreferencesByName("sportfm_offline");
        return sp.getAll().size() >= MAX_OFFLINE_COUNT;
    }

    /**
     * The running flag is raised first and lowered in finally, so startDownload cannot queue a
     * second load while this runs. Every exit, including early returns and exceptions, broadcasts
     * the final status.
     */
    private void downloadPendingMusic() {
        running = true;
        status = STATUS_DOWNLOAD_PAUSE;
        try {
            final int pendingSize = MAX_OFFLINE_COUNT;
            SharedPreferences sp = AppPreferences.getPreferencesByName("sportfm_offline");
            final Map<String, ?> map = sp.getAll();
            // Already at the cap: nothing is fetched and the status becomes STATUS_DOWNLOAD_FULL.
            if (map.size() >= pendingSize) {
                status = STATUS_DOWNLOAD_FULL;
                return;
            }
            if (!NeteaseMusicUtils.isNetworkAvailable()) {
            	status = STATUS_DOWNLOAD_PAUSE;
                return;
            }
            status = STATUS_DOWNLOADING;
            failStatus = STATUS_DOWNLOAD_PAUSE;
            broadcastStatus(status);
            List<Long> finishedList = new ArrayList<>();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                finishedList.add(Long.parseLong(entry.getKey()));
            }
            // Sends the ids already stored so the server can return other songs, with the cap as
            // the requested count.
            List<MusicInfo> list = ApiClient.getInstance().getSportFmOfflineMusic(finishedList, pendingSize);
            for (int i = 0; i < list.size(); i++) {
                // A queued clear aborts the batch between songs.
                if (handler.hasMessages(HANDLER_DOWNLOAD_CLEAR)) {
                	status = STATUS_DOWNLOAD_PAUSE;
                    return;
                }
                // After a storage failure the remaining songs are skipped, but the loop still runs
                // so the clear check keeps working.
                if (failStatus != STATUS_STORAGE_FULL)
                    downloadMusic(list.get(i));
            }
            // A full set overrides any per-song failure. Otherwise the last failStatus becomes the
            // batch result, and it is STATUS_DOWNLOAD_PAUSE when nothing failed.
            if (isOfflineFull()) {
                status = STATUS_DOWNLOAD_FULL;
            } else {
                status = failStatus;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = STATUS_DOWNLOAD_FAIL;
        } finally {
        	broadcastStatus(status);
            running = false;
        }
    }

    /**
     * With copy set, the source is kept, as for a library track or the play cache. Without it, the
     * source is always deleted afterwards whether or not the move worked. A plain move tries
     * renameTo first and falls back to a byte copy, because renaming can fail across file systems.
     */
    private boolean moveToOffline(String fromFile, String toFile, MusicInfo musicInfo, boolean copy, boolean transform) {
        boolean success = false;
        if (copy) {
            if (transform) {
                success = TextFileUtils.copyFileTransformed(fromFile, toFile, false);
            } else {
                success = TextFileUtils.copyFile(fromFile, toFile, false);
            }
        } else {
            if (transform) {
                success = TextFileUtils.copyFileTransformed(fromFile, toFile, false);
            } else {
                success = new File(fromFile).renameTo(new File(toFile));
                if (!success) {
                    success = TextFileUtils.copyFile(fromFile, toFile, false);
                }
            }
            new File(fromFile).delete();
        }
        // The metadata entry and the sizes are recorded only when the move succeeded. The entry
        // count is what isOfflineFull and getOfflineCount read.
        if (!success) {
            return false;
        }
        SharedPreferences sp = AppPreferences.getPreferencesByName("sportfm_offline");
        // Committed synchronously, so the count read by broadcastOfflineUpdate and isOfflineFull
        // already includes this song.
        sp.edit().putString(String.valueOf(musicInfo.getId()), JsonFileUtils.toJsonString(musicInfo)).commit();
        cacheSize += new File(toFile).length();
        cacheSize += new File(getCoverPath(musicInfo.getId())).length();
        broadcastOfflineUpdate();
        return success;
    }
    
    /**
     * The extra "status" carries one of the STATUS_ constants.
     */
    private void broadcastStatus(int status) {
    	Intent intent = new Intent("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC_PROGRESS");
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }

    private void broadcastOfflineUpdate() {
        // Sends the entry count, the capped percent and the running byte total.
        Intent intent = new Intent("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC");
        Pair<Integer, Integer> pair = getOfflineCount();
        intent.putExtra("count", pair.first);
        intent.putExtra("percent", pair.second);
        intent.putExtra("filesize", cacheSize);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }

    private void downloadMusic(MusicInfo musicInfo) {
    	// A track already in the download manager is reused: its cover is copied from the image
    	// cache and its file copied into the offline directory, with no network use. The copy's
    	// result is not checked.
    	LocalMusicInfo localMusicInfo = NeteaseMusicApplication.getInstance().getDownloadManager().findTrackById(musicInfo.getId());
    	if (localMusicInfo != null) {
    		TextFileUtils.copyFile(ImageUrlUtils.getCachePathByUrl(ImageUrlUtils.getEncodedCachePath(String.valueOf(localMusicInfo.getAlbum().getImageDocId()))), getCoverPath(musicInfo.getId()), false);
            moveToOffline(localMusicInfo.getFilePath(), getMusicPath(musicInfo.getId()), musicInfo, true, false);
            return;
    	}
        int retry = 0;
        DefaultHttpClient httpClient = HttpClientFactory.createHttpClient();
        long fileLength = 0;
        long downloadSize = 0;
        String md5 = null;
        File file = null;
        SongUrlInfo songUrlResult = null;
        // Up to three attempts. Only IOExceptions retry; every other outcome breaks out with
        // failStatus set, or unchanged on success.
        while (retry < 3) {
        	// Checked on every attempt, so losing Wi-Fi mid-retry stops with STATUS_WAITING_WIFI.
        	if (!NetworkUtils.isWifiConnected()) {
        		failStatus = STATUS_WAITING_WIFI;
        		break;
        	}
            FrescoImageHelper.downloadImage(ImageUrlUtils.getThumbnailUrlNoQuality(musicInfo.getAlbumCoverUrl(), AppConstants.ALBUM_COVER_WIDTH, AppConstants.ALBUM_COVER_HEIGHT), new File(getCoverPath(musicInfo.getId())));
            HttpGet get = null;
            FileOutputStream output = null;
            try {
                if (songUrlResult == null) {
                    // The URL, expected size and MD5 are fetched once at 128000 and reused by the
                    // retries. A missing URL fails the song immediately.
                    songUrlResult = ApiClient.getInstance().getSongUrlInfo(musicInfo.getId(), 128000, musicInfo.getCloudSongUserId(), false);
                    if (songUrlResult == null || StringUtils.isBlank(songUrlResult.getUrl())) {
                        failStatus = STATUS_DOWNLOAD_FAIL;
                        break;
                    }
                    downloadSize = songUrlResult.getSize();
                    md5 = songUrlResult.getMd5();
                    file = new File(MusicDownloadTask.getDownloadTempFilePath(md5, musicInfo.isPrivateCloudSong(), musicInfo.getId()));
                    // A temp file that already reaches the expected size is discarded, so the
                    // resume range never starts at or past the end.
                    if (file.exists() && file.length() >= downloadSize) {
                        file.delete();
                    }
                    // Reuse the play cache when it already holds this song
                    if (!musicInfo.isPrivateCloudSong() && NeteaseMusicUtils.hasPlayCache(musicInfo.getId(), 128000, md5)) {
                        // The play cache, keyed by the same id, bitrate and MD5, is copied through
                        // the transformed copy and kept in place. If that fails, the song is
                        // marked failed and not downloaded.
                        if (!moveToOffline(AppConstants.getPlayCachePath(musicInfo.getId(), 128000, md5), getMusicPath(musicInfo.getId()), musicInfo, true, true)) {
                            throw new DownloadJob.DownloadException("Move playcache file failed");
                        }
                        break;
                    }
                }
                if (file == null)
                    break;
                get = new HttpGet(songUrlResult.getUrl());
                // Set Timeout
                int timeout = DomainSelector.timeoutStepsMs[retry];
                get.setParams(HttpClientFactory.createHttpParams(timeout, timeout));
                // Add referer
                get.addHeader("Referer", ApiRequest.apiBase);
                // Add cookie
                get.addHeader("Cookie", ApiRequest.getCookieHeader());
                // Add file fetch range
                boolean hasHeader = false;
                String rangeValue = null;
                // Resumes a partial temp file. For example, 234 bytes on disk sends "bytes=234-",
                // and the stream is appended because the output is opened in append mode.
                if (file.exists()) {
                    rangeValue = "bytes=" + file.length() + "-"; // bytes=234-
                    get.addHeader("Range", rangeValue);
                    hasHeader = true;
                }
                try {
                    output = new FileOutputStream(file, true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new DownloadJob.DownloadException(5, "Download cache file not found!");
                }
                HttpResponse response = httpClient.execute(get);
                InputStream inputStream = response.getEntity().getContent();
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    // 416 means the range start is not satisfiable, so the partial file is dropped
                    // and a later download starts from zero. The DownloadException still ends this
                    // song.
                    if (responseCode == 416) {
                        file.delete();
                    }
                    throw new DownloadJob.DownloadException(6, "Status code error: " + responseCode + "," + rangeValue + "," + songUrlResult.getUrl());
                }
                // A resumed request must get 206 and a fresh one 200. Otherwise appending would
                // mix a full body onto a partial file.
                int expectedCode = hasHeader ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK;
                if (expectedCode != responseCode) {
                    throw new DownloadJob.DownloadException(6, "Status code is not expected");
                }
                Header contentHeader = response.getFirstHeader("Content-Type");
                String contentType = null;
                if (contentHeader == null || ((contentType = contentHeader.getValue()) == null)) {
                    throw new DownloadJob.DownloadException(1, "Get Content-Type failed: " + (contentHeader != null ? contentHeader.getValue() : null));
                }
                contentType = contentType.toLowerCase(Locale.US);
                long contentLength = 0;
                try {
                    Header fileLengthHeader = response.getFirstHeader("Content-Length");
                    contentLength = Long.parseLong(fileLengthHeader.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new DownloadJob.DownloadException(1, "Get Content-Length failed: " + contentLength);
                }
                if (contentLength <= 0) {
                    throw new DownloadJob.DownloadException(1, "Content-Length <= 0: " + contentLength);
                }
                // Get total file length.
                if (hasHeader) {
                    try {
                        Header fileLengthRangHeader = response.getFirstHeader("Content-Range");
                        String[] parts = fileLengthRangHeader.getValue().split("/");
                        fileLength = Long.parseLong(parts[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new DownloadJob.DownloadException(1, "Get Content-Range failed: " + fileLength);
                    }
                } else {
                    fileLength = contentLength;
                }
                // Check if content is valid.
                if (!contentType.startsWith("audio")) {
                    if (contentType.startsWith("text")) {
                        throw new DownloadJob.DownloadException(1, "Content-Type error: " + contentType);
                    } else if (fileLength != downloadSize) {
                        throw new DownloadJob.DownloadException(6, "File size is not expected: " + fileLength + "," + downloadSize);
                    }
                }
                int len = 0;
                byte[] buffer = new byte[1024 * 8];
                while ((len = inputStream.read(buffer)) != -1) {
                    try {
                        output.write(buffer, 0, len);
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        // A write error mentioning "space" maps to code 4 and any other to code 5.
                        // Both become STATUS_STORAGE_FULL below, which stops the rest of the
                        // batch.
                        if (msg != null && msg.contains("space")) {
                            throw new DownloadJob.DownloadException(4, "write to cache error");
                        } else {
                            throw new DownloadJob.DownloadException(5, "write to cache error");
                        }
                    }
                }
                long filelen = file.length();
                // The finished file must equal the expected total. For example, if 1000 is
                // expected and 998 is on disk, the file is deleted. Non-private songs must also
                // match the server MD5.
                if (fileLength <= 0 || filelen != fileLength) {
                    file.delete();
                    throw new DownloadJob.DownloadException("Download file length error: " + filelen + "," + fileLength);
                } else if (!musicInfo.isPrivateCloudSong()) {
                    String storeMD5 = NeteaseMusicUtils.getFileMd5(file.getAbsolutePath());
                    if (!md5.equals(storeMD5)) {
                        file.delete();
                        throw new DownloadJob.DownloadException("Download file md5 error: " + md5 + "," + storeMD5);
                    }
                }
                // Moves the verified temp file and deletes the temp copy; a failed move is treated
                // as a storage error.
                if (!moveToOffline(file.getAbsolutePath(), getMusicPath(musicInfo.getId()), musicInfo, false, false)) {
                    throw new DownloadJob.DownloadException(4, "Move cache file failed");
                }
                break;
            } catch (IOException ae) {
                ae.printStackTrace();
                retry++;
                if (retry >= 3) {
                    failStatus = STATUS_DOWNLOAD_FAIL;
                } else {
                    try {
                        // Waits three seconds between network retries. An interrupt abandons the
                        // song.
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (DownloadJob.DownloadException e) {
                e.printStackTrace();
                // Codes 4 and 5 are storage or cache-file problems; every other code, such as 1 or
                // 6, marks the song as a plain failure.
                if (e.getCode() == 4 || e.getCode() == 5) {
                    failStatus = STATUS_STORAGE_FULL;
                } else {
                	failStatus = STATUS_DOWNLOAD_FAIL;
                }
                break;
            } catch (Throwable ae) {
                ae.printStackTrace();
                failStatus = STATUS_DOWNLOAD_FAIL;
                break;
            } finally {
                // Runs after every attempt: it aborts the request, then flushes and closes the
                // append stream so the partial bytes remain for the next range request.
                if (get != null)
                    get.abort();
                try {
                    if (output != null) {
                        output.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    StreamUtils.closeQuietly(output);
                }
            }
        }
    }

    /**
     * Takes Object so both long ids and preference key strings can be passed; for example, id 42
     * gives "42.m".
     */
    private String getMusicPath(Object musicId) {
        return AppConstants.OFFLINE_MUSIC_DIR + File.separator + musicId + ".m";
    }

    private String getCoverPath(Object musicId) {
        return AppConstants.OFFLINE_MUSIC_DIR + File.separator + musicId + ".i";
    }

    /**
     * 120000 ms, the two-minute interval between release checks.
     */
    private static final int HANDLER_RELEASE_DELAY = 1000 * 60 * 2;


    private static final int HANDLER_CHECK_CACHE = 4;

    private static final int HANDLER_DOWNLOAD_CLEAR = 2;

    private static final int HANDLER_DOWNLOAD_LOAD = 1;

    private static final int HANDLER_RELEASE = 5;

    private static final int HANDLER_REMOVE = 3;

    /**
     * Also set when the temp file cannot be opened, not only when space runs out.
     */
    public static final int STATUS_STORAGE_FULL = 3;

    public static final int STATUS_DOWNLOADING = 1;

    public static final int STATUS_DOWNLOAD_FAIL = 4;

    public static final int STATUS_DOWNLOAD_FULL = 5;

    /**
     * Initial state, and the result when the network is unavailable, a clear interrupts the batch,
     * or the batch finished without failures or filling the set.
     */
    public static final int STATUS_DOWNLOAD_PAUSE = 6;

    public static final int STATUS_WAITING_WIFI = 2;

    /**
     * Cap on stored entries, used for isOfflineFull, the request count and the percent.
     */
    public static final int MAX_OFFLINE_COUNT = 30;


}
