/*
 * Streams one song over HTTP to a player that calls read, seek and close, combining byte ranges
 * already saved on disk with ranges fetched from the server. A background NetworkThread walks the
 * song's saved FilePart ranges, replays cached ranges from a RandomAccessFile and downloads the
 * gaps through downloadFromServer. Every byte goes into a shared ByteRingBuffer, and downloaded
 * bytes are also written back to the cache file and its metadata. The reader pulls bytes out of
 * the ring in readFromCache and waits on fillLock when data is missing, while the writer waits on
 * notifyLock when the ring holds only unread data, and stopLock parks the thread between seeks.
 * read must come first because it resolves the URL, opens the cache file and starts the thread;
 * close tears this down and returns the ring to a small static pool.
 */
package com.netease.cloudmusic.module.player.datasource;

import android.app.ActivityManager;
import android.os.Environment;
import android.support.v4.util.Pair;
import android.util.Log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.api.HttpClientProvider;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.FilePart;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.module.player.cache.ByteRingBuffer;
import com.netease.cloudmusic.module.player.cache.MusicCacheStore;
import com.netease.cloudmusic.module.player.dlna2.SongUrlInfoCache;
import com.netease.cloudmusic.module.player.error.PlayerException;
import com.netease.cloudmusic.module.player.error.PlayerMessageException;
import com.netease.cloudmusic.module.player.playback.BasePlayer;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DomainSelector;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpUriRequest;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves one song at one bitrate. All positions are absolute byte offsets in the song
 * file, and the ring holds the window [cacheStartPosition, cacheStartPosition +
 * dataCache.getSize()).
 */
public class HttpDataSource implements IDataSource {
    /**
     * Capacity of every ring buffer, fixed once in the static initializer from the device memory
     * class.
     */
    private static int maxCacheSize = 0;
    /**
     * Refill trigger: when fewer unread bytes than this remain ahead of the reader,
     * notifyFillIfNeeded wakes the writer. The static initializer replaces this starting value
     * with a fifth of maxCacheSize.
     */
    private static int fillThreshold = 1048576;
    /**
     * Pool of released rings shared by all instances. close adds to it only while it holds fewer
     * than two, and soft references let the collector reclaim idle buffers.
     */
    private static List<SoftReference<ByteRingBuffer>> dataCacheList;
    /**
     * Last measured rate in bytes per second from any instance. It stays at Integer.MAX_VALUE
     * until updateDownloadSpeed first runs with a nonzero elapsed time.
     */
    private static int downloadSpeed = Integer.MAX_VALUE;
    private String uri;
    private NetworkThread networkThread;
    private boolean abortRequested;
    private long fileSize;
    /**
     * -1 means no pending seek. seek stores the target here, and the next readFromCache moves
     * currentPosition to it and resets this to -1.
     */
    private long pendingSeekPosition = -1;
    private ByteRingBuffer dataCache;
    /**
     * Absolute offset of the oldest byte still held in the ring. The writer advances it when it
     * overwrites consumed bytes, and each network pass resets it to networkSeekPosition.
     */
    private long cacheStartPosition = 0;
    /**
     * Absolute offset of the next byte the reader returns. The writer compares it with
     * cacheStartPosition to decide whether the oldest ring bytes may be overwritten.
     */
    private long currentPosition = 0;
    private boolean opened;
    private boolean closed;
    /**
     * Offset where the network thread starts its next pass. seek writes it under stopLock, and run
     * reads it at the start of each pass.
     */
    private long networkSeekPosition = 0;
    private RandomAccessFile cacheFile;
    /**
     * Written by the network thread and by close, read by the reader. READ_FAIL makes
     * readFromCache return a failure at once.
     */
    private int readStatus = READ_NONE;
    /**
     * Number of bytes a blocked reader is waiting for. It is nonzero only around the fillLock wait
     * in readFromCache, and notifyIfEnoughRead wakes the reader once more than this many unread
     * bytes are buffered.
     */
    private int wantReadSize = 0;
    /**
     * The reader waits here. Notifies come from the writer when enough data has arrived, at end of
     * stream or on failure, and from abortRead.
     */
    private final Object fillLock = new Object();
    /**
     * The writer waits here when the ring is full of unread bytes. The reader notifies it when
     * running low, and seek and close notify it to unblock the thread.
     */
    private final Object notifyLock = new Object();
    /**
     * Parks the network thread after a pass until seek moves networkSeekPosition or close stops
     * the thread.
     */
    private final Object stopLock = new Object();
    /**
     * The active request and its stream are kept so closeHttpRequest, called from seek or close on
     * another thread, can abort a download blocked in I/O.
     */
    private HttpGet httpGet;
    private InputStream responseStream;
    private DomainSelector.PriorityDomain priorityDomain;
    /**
     * Wraps the caller's listener. It also records the HTTP request of a URL lookup so close can
     * cancel it.
     */
    private SongUrlRequestHolder songUrlListener;
    /**
     * Working copy that URL resolution updates. originalInfo receives the same md5, size and
     * bitrate and is what clone starts from; preloadInfo names the song whose beginning is fetched
     * once this one is fully cached.
     */
    private MusicInfo musicInfo;
    private MusicInfo originalInfo;
    private MusicInfo preloadInfo;
    /**
     * Ranges of this song already in the cache file. Each network pass reloads it from
     * MusicCacheStore.
     */
    private FilePart filePart;

    /**
     * Lets writeBuffer tell the download loop that it blocked on a full ring. The loop then
     * restarts its speed measurement, so time spent waiting for the reader is not counted as slow
     * download.
     */
    private static class WaitFlag {
        private boolean flag;

        public void set() {
            this.flag = true;
        }

        public void reset() {
            this.flag = false;
        }

        public boolean isSet() {
            return this.flag;
        }
    }

    /**
     * Callbacks for cache progress (onPartAdded), refusals or errors with a reason code
     * (onProgress), and the updated MusicInfo after URL resolution (onMusicInfo).
     */
    public interface DataSourceListener {
        void onProgress(long musicId, int errorReason);

        void onPartAdded(long lastValue, long musicId, int bitrate, long fileLength);

        void onMusicInfo(MusicInfo musicInfo);
    }

    /** A DataSourceListener under the name the play service implements it by. */
    public interface Listener extends DataSourceListener {}

    /**
     * Producer thread. Each pass of run fills the ring from networkSeekPosition to the end of the
     * file, then parks on stopLock until a seek or close.
     */
    class NetworkThread extends Thread {
        /**
         * Start offset of the current pass. After a pass ends, run compares it with
         * networkSeekPosition to decide whether to park or start again at once.
         */
        private long position = 0;
        /**
         * Ends the thread for good; it is set only through interrupt. aborted only ends the
         * current pass, with a PlayerException.
         */
        private boolean stopRequested;
        /**
         * Shared with downloadFromServer in foreground mode, so chunks are read into this array
         * instead of a new one each attempt.
         */
        byte[] buffer = new byte[8192];
        /**
         * Set by seek to drop the current pass; run clears it when the next pass begins.
         */
        private boolean aborted;
        /**
         * Limits URL refreshing to one per 403: a second 403 right after a refresh is treated as
         * an ordinary error.
         */
        private boolean urlRefreshing;

        NetworkThread() {
        }

        public void setAborted(boolean aborted) {
            this.aborted = aborted;
        }

        public long getPosition() {
            return this.position;
        }

        /**
         * Both flags are set before the platform interrupt, so loops that only check the flags
         * also stop. The interrupt makes a wait on notifyLock or stopLock throw
         * InterruptedException.
         */
        @Override
        public void interrupt() {
            HttpDataSource.logDebug(HttpDataSource.this, "HttpDataSource", ">>>NetworkThread interrupt");
            this.stopRequested = true;
            setAborted(true);
            super.interrupt();
        }

        /**
         * Puts one chunk into the ring and returns true only at end of stream (length -1). A chunk
         * that fits in the free space is written in one block. Otherwise, if the ring is full, the
         * write does not wrap and the oldest length bytes are already consumed, it is written in
         * one block over them. In every other case it is written byte by byte, waiting on
         * notifyLock whenever the oldest byte is still unread.
         */
        private boolean writeBuffer(byte[] buffer, int length, WaitFlag waitFlag, long start, int total) throws InterruptedException {
            if (length == -1) {
                HttpDataSource.this.readStatus = READ_COMPLETE;
                synchronized (HttpDataSource.this.fillLock) {
                    HttpDataSource.this.fillLock.notify();
                }
                HttpDataSource.this.logEvent("HttpDataSource", ">>>>read complete, notify:mDataCacheStartPosition:" + HttpDataSource.this.cacheStartPosition + ",mDataCache.size:" + HttpDataSource.this.dataCache.getSize() + ",mDataCurrentPosition:" + HttpDataSource.this.currentPosition);
                return true;
            }
            // Example: capacity 100, full, writeIndex 40, cacheStartPosition 1000, currentPosition
            // 1050, length 30. Then 60 > 30 and 1030 < 1050, so force is true and the start moves
            // to 1030. With currentPosition 1020 the byte path runs: it writes 20 bytes, advancing
            // the start to 1020, then waits.
            boolean force = false;
            if (HttpDataSource.this.dataCache.isFull() || HttpDataSource.this.dataCache.getCapacity() - HttpDataSource.this.dataCache.getSize() <= length) {
                // overwrite already consumed data in one block when possible
                force = HttpDataSource.this.dataCache.isFull() && HttpDataSource.this.dataCache.getCapacity() - HttpDataSource.this.dataCache.getWriteIndex() > length && length + HttpDataSource.this.cacheStartPosition < HttpDataSource.this.currentPosition;
                if (!force) {
                    for (int i = 0; i < length; i++) {
                        if (this.aborted) {
                            throw new PlayerException();
                        }
                        if (this.stopRequested) {
                            throw new InterruptedException();
                        }
                        // Called before each byte, so a reader blocked on fillLock is woken before
                        // this thread can itself block on notifyLock; otherwise both threads could
                        // be left waiting.
                        notifyIfEnoughRead();
                        if (HttpDataSource.this.dataCache.isFull()) {
                            // The ring is full and its oldest byte has not been read, so this
                            // thread waits for the reader. The wait is on notifyLock and not on
                            // the dataCache monitor, so the reader can still copy bytes meanwhile.
                            if (HttpDataSource.this.cacheStartPosition >= HttpDataSource.this.currentPosition) {
                                synchronized (HttpDataSource.this.notifyLock) {
                                    if (this.stopRequested) {
                                        throw new InterruptedException();
                                    }
                                    HttpDataSource.this.logEvent("HttpDataSource", ">>>>>>>>>>>>read wait:mDataCacheSize:" + HttpDataSource.this.dataCache.getSize() + ",mDataCacheStartPosition:" + HttpDataSource.this.cacheStartPosition + ",mDataCurrentPosition:" + HttpDataSource.this.currentPosition);
                                    long waitStart = System.currentTimeMillis();
                                    // The speed is recorded before waiting, so the measurement
                                    // covers only the time the network actually delivered data.
                                    if (waitFlag != null) {
                                        waitFlag.set();
                                        HttpDataSource.updateDownloadSpeed(start, total);
                                    }
                                    HttpDataSource.this.notifyLock.wait();
                                    HttpDataSource.this.logEvent("HttpDataSource", ">>>>>>>>>>>>read resume:mDataCacheSize:" + HttpDataSource.this.dataCache.getSize() + ",mDataCacheStartPosition:" + HttpDataSource.this.cacheStartPosition + ",mDataCurrentPosition:" + HttpDataSource.this.currentPosition + ",countleft:" + (length - i) + "," + (System.currentTimeMillis() - waitStart));
                                }
                            }
                            // Overwrites the oldest byte, so the window start moves up by one and
                            // the window keeps its size.
                            synchronized (HttpDataSource.this.dataCache) {
                                if (this.aborted) {
                                    throw new PlayerException();
                                }
                                HttpDataSource.this.dataCache.writeByte(buffer[i]);
                                HttpDataSource.this.cacheStartPosition++;
                            }
                        } else {
                            synchronized (HttpDataSource.this.dataCache) {
                                if (this.aborted) {
                                    throw new PlayerException();
                                }
                                HttpDataSource.this.dataCache.writeByte(buffer[i]);
                            }
                        }
                    }
                    return false;
                }
            }
            // Block path: aborted is checked again under the ring's lock, because seek may have
            // cleared the ring since the last check.
            synchronized (HttpDataSource.this.dataCache) {
                if (this.aborted) {
                    throw new PlayerException();
                }
                HttpDataSource.this.dataCache.write(buffer, length, !force);
                if (force) {
                    HttpDataSource.this.cacheStartPosition += (long) length;
                }
            }
            // Wakes a waiting reader once the block write has pushed the buffered data past its
            // request.
            notifyIfEnoughRead();
            return false;
        }

        /**
         * Unread bytes are getSize() + cacheStartPosition - currentPosition. Example: start 0,
         * size 5000, current 1000 and wantReadSize 4096 give 4000, which is not enough; after 97
         * more bytes, 4097 > 4096 and the reader is notified.
         */
        private void notifyIfEnoughRead() {
            if (HttpDataSource.this.wantReadSize > 0 && (HttpDataSource.this.dataCache.getSize() + HttpDataSource.this.cacheStartPosition) - HttpDataSource.this.currentPosition > ((long) HttpDataSource.this.wantReadSize)) {
                HttpDataSource.this.logEvent("HttpDataSource", ">>>>read enough, notify:" + HttpDataSource.this.cacheStartPosition + "," + HttpDataSource.this.dataCache.getSize() + "," + HttpDataSource.this.currentPosition + ",mWantToReadSize:" + HttpDataSource.this.wantReadSize);
                synchronized (HttpDataSource.this.fillLock) {
                    HttpDataSource.this.fillLock.notify();
                }
            }
        }

        /**
         * Replays [start, end) of the cache file through writeBuffer. A missing file throws
         * IOException, which run turns into readStatus -1 and wakes the reader.
         */
        private void readFromFile(long start, long end, RandomAccessFile raf) throws IOException, InterruptedException {
            // A null raf means the cache file could not be opened in read.
            if (raf != null) {
                HttpDataSource.this.logEvent("HttpDataSource", ">>>>>>>>>>>>>>>>>>getDataFromFile:" + start + "," + end);
                raf.seek(start);
                while (raf.getFilePointer() < end) {
                    if (this.aborted) {
                        throw new PlayerException();
                    }
                    int read = raf.read(this.buffer);
                    // Clips the last read so no byte at or past end is replayed. Example: the
                    // pointer is at 8000, end is 10000, and 8192 bytes are read; the pointer is
                    // then 16192, so only 8192 - 6192 = 2000 bytes count. -1 is passed on and
                    // makes writeBuffer report completion.
                    int countBeforeEnd = read == -1 ? -1 : raf.getFilePointer() > end ? (int) (((long) read) - (raf.getFilePointer() - end)) : read;
                    if (writeBuffer(NeteaseMusicUtils.trimBytes(this.buffer, read), countBeforeEnd, null, 0, 0)) {
                        return;
                    }
                }
                return;
            }
            throw new IOException("cache file unavailable");
        }

        /**
         * Passing this thread selects foreground mode in downloadFromServer: bytes go to the ring,
         * abort and stop flags are checked, and a 403 may refresh the URL.
         */
        private void downloadRange(String md5, String url, FilePart part, long from, long to, long musicId, long cloudSongUserId, int playBitrate, long fileSize, int duration, RandomAccessFile raf) throws IOException, InterruptedException {
            HttpDataSource.downloadFromServer(md5, url, part, from, to, musicId, cloudSongUserId, playBitrate, fileSize, duration, raf, HttpDataSource.this, this, HttpDataSource.this.priorityDomain);
        }

        /**
         * Loops over passes until stopRequested. A pass replays cached ranges and downloads the
         * gaps, in the order of the saved part list, from the seek position to the file size.
         * Afterwards the thread parks, unless a seek has already moved networkSeekPosition away
         * from where this pass began.
         */
        @Override
        public void run() {
            Thread.currentThread().setName("HttpDataSource NetworkThread");
            while (true) {
                if (this.stopRequested) {
                    return;
                }
                try {
                    // Clears the flags left by a previous seek or refresh so the new pass is not
                    // aborted at once.
                    this.aborted = false;
                    this.urlRefreshing = false;
                    HttpDataSource.this.readStatus = READ_ING;
                    // The ring was emptied by seek (or is fresh), so the window restarts at the
                    // seek offset.
                    long start = HttpDataSource.this.cacheStartPosition = HttpDataSource.this.networkSeekPosition;
                    this.position = start;
                    long fileSize = HttpDataSource.this.musicInfo.getCurrentfilesize();
                    // Reloading on every pass picks up ranges that earlier passes or background
                    // preloads wrote to disk.
                    HttpDataSource.this.filePart = MusicCacheStore.loadFilePart(HttpDataSource.this.musicInfo.getMatchedMusicId(), HttpDataSource.this.musicInfo.getCurrentBitRate(), HttpDataSource.this.musicInfo.getCurrentMd5());
                    // Downloads add new ranges to this clone and not to filePart, whose parts list
                    // the loop below iterates.
                    FilePart cloneFilePart = HttpDataSource.this.filePart.clone();
                    HttpDataSource.this.logEvent("HttpDataSource", ">>>>filepart:" + cloneFilePart.toString() + "," + String.valueOf(HttpDataSource.this.cacheFile) + "," + start + "," + fileSize);
                    // putInDiscCache false: only the listener is told about current progress, and
                    // none of the full-file handling in saveParts runs.
                    HttpDataSource.this.saveParts(HttpDataSource.this.filePart, HttpDataSource.this.musicInfo.getMatchedMusicId(), HttpDataSource.this.musicInfo.getCurrentBitRate(), false);
                    List<android.util.Pair<Long, Long>> parts = HttpDataSource.this.filePart.getParts();
                    if (parts.size() > 0) {
                        Iterator<android.util.Pair<Long, Long>> partIterator = parts.iterator();
                        while (partIterator.hasNext()) {
                            if (this.stopRequested) {
                                HttpDataSource.logDebug(HttpDataSource.this, "HttpDataSource", ">>>run instop");
                                return;
                            }
                            android.util.Pair<Long, Long> part = partIterator.next();
                            long partStart = part.first;
                            long partEnd = part.second;
                            // Worked example: parts (0,100) and (300,500), start 50, file size
                            // 1000. The first part replays 50–100, so start becomes 100. The
                            // second downloads 100–300, then replays 300–500, so start becomes
                            // 500. The tail download after the loop covers 500–1000. Parts that
                            // end at or before start are skipped.
                            if (partStart > start) {
                                downloadRange(HttpDataSource.this.musicInfo.getCurrentMd5(), HttpDataSource.this.uri, cloneFilePart, start, partStart, HttpDataSource.this.musicInfo.getMatchedMusicId(), HttpDataSource.this.musicInfo.getCloudSongUserId(), HttpDataSource.this.musicInfo.getCurrentBitRate(), HttpDataSource.this.musicInfo.getCurrentfilesize(), HttpDataSource.this.musicInfo.getDuration(), HttpDataSource.this.cacheFile);
                                readFromFile(partStart, partEnd, HttpDataSource.this.cacheFile);
                                start = partEnd;
                            } else if (partEnd > start) {
                                readFromFile(start, partEnd, HttpDataSource.this.cacheFile);
                                start = partEnd;
                            }
                            if (start >= fileSize) {
                                break;
                            }
                        }
                    }
                    // Downloads whatever lies after the last cached range, or the whole remainder
                    // when nothing is cached.
                    if (start < fileSize) {
                        downloadRange(HttpDataSource.this.musicInfo.getCurrentMd5(), HttpDataSource.this.uri, cloneFilePart, start, fileSize, HttpDataSource.this.musicInfo.getMatchedMusicId(), HttpDataSource.this.musicInfo.getCloudSongUserId(), HttpDataSource.this.musicInfo.getCurrentBitRate(), HttpDataSource.this.musicInfo.getCurrentfilesize(), HttpDataSource.this.musicInfo.getDuration(), HttpDataSource.this.cacheFile);
                    }
                } catch (InterruptedException ie) {
                    HttpDataSource.this.logEvent("HttpDataSource", ">>>InterruptedException:" + ie + "," + HttpDataSource.this);
                    // An interrupt comes from close, so the thread exits for good. The finally
                    // block still closes the request.
                    HttpDataSource.this.readStatus = READ_FAIL;
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                    // A PlayerException means seek aborted this pass. The status returns to
                    // READ_NONE without waking the reader, because the reader will read again at
                    // the new position.
                    if (e instanceof PlayerException) {
                        HttpDataSource.this.logEvent("HttpDataSource", ">>>ReadInterruptedException");
                        HttpDataSource.this.readStatus = READ_NONE;
                    } else {
                        HttpDataSource.this.logEvent("HttpDataSource", ">>>Throwable:" + e + "," + HttpDataSource.this);
                        HttpDataSource.this.readStatus = READ_FAIL;
                        // Any other error, including a cache file that is missing or a download
                        // that was refused or failed, is a hard failure, so the blocked reader is
                        // woken to see READ_FAIL.
                        synchronized (HttpDataSource.this.fillLock) {
                            HttpDataSource.this.fillLock.notify();
                        }
                    }
                } finally {
                    HttpDataSource.logDebug(HttpDataSource.this, "HttpDataSource", ">>>run finally");
                    // Runs on every exit from the pass, so no response stream outlives it.
                    HttpDataSource.this.closeHttpRequest();
                }
                synchronized (HttpDataSource.this.stopLock) {
                    // seek updates networkSeekPosition under this same lock and notifies only when
                    // it differs from position, so no wakeup is lost. If a seek landed during the
                    // pass, the positions already differ and the next pass starts at once.
                    if (this.position == HttpDataSource.this.networkSeekPosition) {
                        try {
                            HttpDataSource.this.logEvent("HttpDataSource", ">>>networkThreadStopLock wait:" + this.position);
                            if (this.stopRequested) {
                                return;
                            }
                            HttpDataSource.this.stopLock.wait();
                            if (this.stopRequested) {
                                return;
                            }
                            HttpDataSource.this.logEvent("HttpDataSource", ">>>networkThreadStopLock resume:" + this.position);
                        } catch (InterruptedException ie2) {
                            ie2.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards every listener call to the wrapped listener. It also remembers the HTTP request
     * that MusicRepository reports for a URL lookup, so the lookup can be aborted from close.
     */
    public class SongUrlRequestHolder implements MusicRepository.RequestCallback, DataSourceListener {
        private HttpUriRequest request;
        private DataSourceListener listener;

        public SongUrlRequestHolder(DataSourceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPartAdded(long lastValue, long musicId, int bitrate, long fileLength) {
            this.listener.onPartAdded(lastValue, musicId, bitrate, fileLength);
        }

        @Override
        public void onProgress(long musicId, int errorReason) {
            this.listener.onProgress(musicId, errorReason);
        }

        @Override
        public void onMusicInfo(MusicInfo musicInfo) {
            this.listener.onMusicInfo(musicInfo);
        }

        /**
         * Synchronized with onRequest, so a request is either registered before cancellation and
         * aborted, or refused afterwards because close has already set closed.
         */
        public synchronized void cancelRequest() {
            HttpDataSource.logDebug(HttpDataSource.this, "HttpDataSource", ">>>closeSongUrlInfoRequest:" + this.request + "," + (this.request != null ? this.request.isAborted() : false));
            if (this.request != null && !this.request.isAborted()) {
                this.request.abort();
            }
        }

        /**
         * Throwing ApiException here stops MusicRepository from running a lookup for a source that
         * has already been closed.
         */
        @Override
        public synchronized void onRequest(HttpUriRequest request) {
            HttpDataSource.logDebug(HttpDataSource.this, "HttpDataSource", ">>>onSongUrlInfoRequest:" + request);
            if (HttpDataSource.this.closed) {
                throw new ApiException(2);
            }
            this.request = request;
        }
    }

    static {
        dataCacheList = new ArrayList<>();
        // The memory class is in megabytes, so each ring gets a twentieth of the app's heap limit,
        // capped at 6500000 bytes. Example: 64 gives 67108864 / 20 = 3355443 bytes and a fill
        // threshold of 671088; 256 would give 13421772, which is capped to 6500000 with threshold
        // 1300000.
        maxCacheSize = Math.min(((ActivityManager) NeteaseMusicApplication.getInstance().getSystemService("activity")).getMemoryClass() * 1048576 / 20, 6500000);
        fillThreshold = maxCacheSize / 5;
        logDebug(null, "HttpDataSource", ">>>use mem for REQUEST_LIMIT_CACHE_SIZE:" + maxCacheSize);
    }

    /**
     * Used by fromMusicInfo. fileSize stays 0 until setUri copies it from musicInfo.
     */
    private HttpDataSource() {
    }

    /**
     * Used by fromMusicId, where the caller already knows the URL and the length.
     */
    private HttpDataSource(String uri, long fileSize) {
        this.uri = uri;
        this.fileSize = fileSize;
    }

    public static HttpDataSource fromMusicInfo(MusicInfo musicInfo) {
        HttpDataSource ds = new HttpDataSource();
        ds.originalInfo = musicInfo;
        // The working copy absorbs URL-resolution updates. The caller's object is kept as
        // originalInfo, which read also updates and clone reuses.
        ds.musicInfo = musicInfo.clone();
        return ds;
    }

    public static HttpDataSource fromMusicId(long musicId, String uri, int fileLength) {
        HttpDataSource ds = new HttpDataSource(uri, (long) fileLength);
        // Builds a minimal MusicInfo whose matched id equals its id, so cache paths and metadata
        // are keyed by the given musicId. Duration and bitrate are set to fixed values.
        MusicInfo info = new MusicInfo(musicId);
        info.setMatchedMusicId(info.getId());
        info.setCurrentfilesize(fileLength);
        info.setDuration(20000);
        info.setCurrentBitRate(1024);
        ds.originalInfo = info;
        ds.musicInfo = info.clone();
        return ds;
    }

    /**
     * Takes at most one pooled ring. If the collector has already cleared that entry's referent,
     * the entry is simply dropped and a new ring of maxCacheSize is allocated; no further entries
     * are tried.
     */
    private ByteRingBuffer obtainDataCache() {
        synchronized (dataCacheList) {
            ByteRingBuffer byteRingBuffer;
            if (dataCacheList.size() > 0) {
                logDebug(this, "HttpDataSource", ">>>> sDataCacheList obtainDataCache use old:" + dataCacheList.size());
                byteRingBuffer = dataCacheList.remove(0).get();
                if (byteRingBuffer != null) {
                    return byteRingBuffer;
                }
            }
            logDebug(this, "HttpDataSource", ">>>> sDataCacheList obtainDataCache new");
            byteRingBuffer = new ByteRingBuffer(maxCacheSize);
            return byteRingBuffer;
        }
    }

    /**
     * Drops only pooled rings; rings held by open sources are unaffected.
     */
    public static void clearDataCacheList() {
        dataCacheList.clear();
    }

    @Override
    public IDataSource clone() {
        // Starts from originalInfo, which read has updated with the resolved md5, size and
        // bitrate, so the clone reuses them with a fresh ring, thread and state.
        HttpDataSource cloned = fromMusicInfo(this.originalInfo);
        cloned.setUri(getUri());
        // The existing holder is passed as the listener, so the clone's new holder forwards
        // through this one to the original listener.
        cloned.setListener(this.songUrlListener);
        return cloned;
    }

    /**
     * Static: reports the most recent measurement from any instance.
     */
    public static int getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     * The domain's updateFromSpeed and recordResult calls are fed by downloads of this source.
     */
    public void setPriorityDomain(DomainSelector.PriorityDomain domain) {
        this.priorityDomain = domain;
    }

    public void setPreloadInfo(MusicInfo preloadInfo) {
        this.preloadInfo = preloadInfo;
    }

    /**
     * Foreground downloads report network refusals through this holder, and the URL lookup
     * registers its request with it, so it should be set before the first read.
     */
    public void setListener(DataSourceListener listener) {
        this.songUrlListener = new SongUrlRequestHolder(listener);
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public int hashCode() {
        // The id and bitrate are added as numbers before the string is built; for example, id 100
        // and bitrate 320 give "420" followed by the class name. logDebug tags each log line with
        // this value.
        return (this.musicInfo.getId() + this.musicInfo.getCurrentBitRate() + HttpDataSource.class.getName()).hashCode();
    }

    /**
     * Copies fileSize from musicInfo, so the size must be updated there before the URL changes, as
     * read does.
     */
    @Override
    public synchronized void setUri(String uri) {
        this.fileSize = this.musicInfo.getCurrentfilesize();
        this.uri = uri;
    }

    @Override
    public MusicInfo getMusicInfo() {
        return this.musicInfo;
    }

    /**
     * Returns 0 when musicInfo is null.
     */
    @Override
    public long getMusicInfoId() {
        return this.musicInfo != null ? this.musicInfo.getId() : 0;
    }

    /**
     * The first successful call opens the source: it takes a ring, resolves the URL if none is
     * set, opens the cache file and starts the network thread. Every call then copies bytes with
     * readFromCache and turns a pending abort into READ_ABORT. A failed URL lookup returns
     * READ_FAIL without setting opened, so the next call tries again.
     */
    @Override
    public long read(byte[] buffer, long targetPos) {
        if (!this.opened) {
            this.dataCache = obtainDataCache();
            if (StringUtils.isBlank(this.uri)) {
                // Looks up the play URL for the current bitrate, passing the preload song's ids as
                // well (0 when there is none) and the holder, so the request can be cancelled by
                // close.
                SongUrlInfo songUrlInfo = SongUrlInfoCache.getInstance().getPlayUrlInfo(this.musicInfo.getCloudSongUserId(), this.musicInfo.getMatchedMusicId(), this.musicInfo.getCurrentBitRate(), this.preloadInfo != null ? this.preloadInfo.getCloudSongUserId() : 0, this.preloadInfo != null ? this.preloadInfo.getMatchedMusicId() : 0, this.songUrlListener);
                if (songUrlInfo != null) {
                    logDebug(this, "HttpDataSource", ">>>get songUrlInfo:" + songUrlInfo.getSize() + "," + songUrlInfo.getBr() + "," + this.musicInfo.getCurrentBitRate());
                    setPriorityDomain(songUrlInfo.getPriorityDomain());
                    // The server's md5, size and bitrate replace the requested ones in both infos
                    // before setUri runs, so fileSize takes the new size and the cache file path
                    // uses the new md5 and bitrate.
                    this.musicInfo.setCurrentMd5(songUrlInfo.getMd5());
                    this.musicInfo.setCurrentfilesize(songUrlInfo.getSize());
                    this.musicInfo.setCurrentBitRate(songUrlInfo.getBr());
                    this.originalInfo.setCurrentMd5(this.musicInfo.getCurrentMd5());
                    this.originalInfo.setCurrentfilesize(this.musicInfo.getCurrentfilesize());
                    this.originalInfo.setCurrentBitRate(this.musicInfo.getCurrentBitRate());
                    setUri(songUrlInfo.getUrl());
                    if (this.songUrlListener != null) {
                        this.songUrlListener.onMusicInfo(this.musicInfo);
                    }
                }
                if (songUrlInfo == null) {
                    this.readStatus = READ_FAIL;
                    return (long) this.readStatus;
                }
            }
            try {
                // A failed open is only printed. cacheFile then stays null, and the first cached
                // range to replay makes readFromFile throw, which fails the pass.
                this.cacheFile = new RandomAccessFile(AppConstants.getCacheFilePath(this.musicInfo.getMatchedMusicId(), this.musicInfo.getCurrentBitRate(), this.musicInfo.getCurrentMd5()), "rw");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Holds the same monitor close uses when it interrupts the thread, so a thread is
            // never started after close has run.
            synchronized (this) {
                if (this.closed) {
                    this.readStatus = READ_NONE;
                    return (long) READ_NONE;
                }
                if (this.networkThread == null) {
                    this.networkThread = new NetworkThread();
                    this.networkThread.start();
                }
            }
            this.opened = true;
        }
        try {
            long ret = readFromCache(buffer);
            // An abort that arrives after the copy succeeded still wins, and the flag is consumed
            // so only one read reports it.
            if (this.abortRequested) {
                ret = READ_ABORT;
                this.abortRequested = false;
            }
            return ret;
        } catch (Throwable e2) {
            e2.printStackTrace();
            logEvent("HttpDataSource", ">>>>>>error:" + e2);
            return READ_FAIL;
        }
    }

    /**
     * Copies up to buffer.length bytes from currentPosition or from a pending seek target. It
     * waits once on fillLock if the ring does not yet cover what is asked. Returns the byte count,
     * READ_FAIL, READ_ABORT, or READ_COMPLETE when nothing was left to copy.
     */
    private long readFromCache(byte[] buffer) {
        if (this.readStatus == READ_FAIL) {
            logEvent("HttpDataSource", ">>>>>333");
            return READ_FAIL;
        }
        long targetPosition;
        // Applying the seek here, on the reader thread, keeps currentPosition changes from seek
        // and from reading in one place for the copy below.
        if (this.pendingSeekPosition >= 0) {
            targetPosition = this.pendingSeekPosition;
            this.currentPosition = targetPosition;
            this.pendingSeekPosition = -1;
        } else {
            targetPosition = this.currentPosition;
        }
        logEvent("HttpDataSource", ">>>begin read:targetPosition:" + targetPosition + ",mDataCacheStartPosition:" + this.cacheStartPosition + ",mDataCurrentPosition:" + this.currentPosition + ",mDataCacheSize:" + this.dataCache.getSize() + "," + this.opened + "," + this.musicInfo.getCurrentfilesize());
        long cacheStartPosition = 0;
        int cacheSize = 0;
        // Start and size are read together under the ring's lock, because the writer changes both
        // while overwriting.
        synchronized (this.dataCache) {
            cacheStartPosition = this.cacheStartPosition;
            cacheSize = this.dataCache.getSize();
        }
        // Waits when the target is before the window, past its end, or when less than a full
        // buffer is buffered ahead and the window does not reach the end of the file. Example:
        // buffer 4096, start 0, size 3000, target 1000 and file size 10000 give a window ending at
        // 3000 < 5096, so it waits; with a file size of 3000 it copies the 2000 bytes without
        // waiting.
        boolean needWaitWhenPraceSmallThanCache = cacheStartPosition > targetPosition;
        boolean needWaitWhenPraceBiggerThanCache = targetPosition > cacheStartPosition + ((long) cacheSize);
        boolean needWaitWhenLeftSmallThanReadSize = ((long) buffer.length) + targetPosition > cacheStartPosition + ((long) cacheSize);
        if (needWaitWhenPraceSmallThanCache || needWaitWhenPraceBiggerThanCache || (needWaitWhenLeftSmallThanReadSize && cacheStartPosition + ((long) cacheSize) < this.fileSize && (cacheStartPosition + ((long) cacheSize)) - targetPosition < ((long) buffer.length))) {
            // Clipped to the bytes left in the file: 4096 requested at offset 9000 of a 10000-byte
            // file asks for only 1000.
            this.wantReadSize = (int) Math.min((long) buffer.length, this.fileSize - targetPosition);
            // abortRequested is checked under fillLock, which abortRead also holds, so an abort
            // just before the wait is seen and not slept through.
            synchronized (this.fillLock) {
                if (this.abortRequested) {
                    this.abortRequested = false;
                    return READ_ABORT;
                }
                try {
                    logEvent("HttpDataSource", ">>>>wait for network load data:" + needWaitWhenPraceSmallThanCache + "," + needWaitWhenPraceBiggerThanCache + "," + needWaitWhenLeftSmallThanReadSize + ",mDataCacheStartPosition:" + this.cacheStartPosition + ",mDataCurrentPosition:" + this.currentPosition + ",mWantToReadSize:" + this.wantReadSize + ",mDataCache.size:" + this.dataCache.getSize());
                    // A single wait: after any notify, whether enough data, end of stream, failure
                    // or abort, the copy below takes whatever the ring holds by then.
                    this.fillLock.wait();
                    if (this.abortRequested) {
                        this.abortRequested = false;
                        return READ_ABORT;
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    logEvent("HttpDataSource", ">>>>>2");
                    return READ_FAIL;
                }
            }
            // Clearing it stops the writer from sending more fill notifications once this reader
            // no longer waits.
            this.wantReadSize = 0;
        }
        int length = 0;
        cacheStartPosition = 0;
        int readIndex = 0;
        int cacheLeft = 0;
        // A fresh snapshot after the wait. Capacity is taken too, because the loop index wraps
        // modulo capacity.
        synchronized (this.dataCache) {
            cacheStartPosition = this.cacheStartPosition;
            readIndex = this.dataCache.getReadIndex();
            cacheLeft = this.dataCache.getSize();
            length = this.dataCache.getCapacity();
        }
        // Offset of the target inside the window. Example: target 5000 with window start 4000
        // gives ring offset 1000.
        long seekPos = targetPosition - cacheStartPosition;
        logEvent("HttpDataSource", ">>>>>read begin:" + seekPos + "," + this.currentPosition + "," + this.fileSize + "," + cacheLeft + "," + (cacheLeft < length ? 0 : seekPos) + "," + length + "," + 0 + "," + this.abortRequested);
        boolean triedFillData = false;
        long i = seekPos;
        int j = 0;
        // Stops at end of file, at the snapshot bound or when the buffer is full. Each copied byte
        // advances currentPosition, so the next call continues from here.
        while (this.currentPosition < this.fileSize && i < ((long) cacheLeft) + (cacheLeft < length ? 0 : seekPos) && j < buffer.length) {
            buffer[j] = this.dataCache.peekAt((int) (i % ((long) length)), cacheLeft, readIndex);
            this.currentPosition++;
            // Called once per byte until it first returns true, so the writer is woken at most
            // once per call once the reader runs low.
            if (!triedFillData && notifyFillIfNeeded()) {
                triedFillData = true;
            }
            if (this.abortRequested) {
                this.abortRequested = false;
                logEvent("HttpDataSource", ">>>>abort read");
                return READ_ABORT;
            }
            i++;
            j++;
        }
        // A partial copy is returned as data; zero bytes without failure means the end of the
        // stream has been reached.
        if (j == buffer.length) {
            logEvent("HttpDataSource", ">>>>read from cache enough:" + j + "," + buffer.length);
            return (long) j;
        } else if (this.readStatus == READ_FAIL) {
            logEvent("HttpDataSource", ">>>>>3");
            return READ_FAIL;
        } else {
            logEvent("HttpDataSource", ">>>>>5:resultBytesPos:" + j);
            return j > 0 ? (long) j : READ_COMPLETE;
        }
    }

    /**
     * Unread bytes are getSize() + cacheStartPosition - currentPosition. Below fillThreshold it
     * wakes the writer and returns true; example: threshold 1300000 and 1200000 unread. With
     * enough unread bytes it returns false, unless the window already reaches fileSize, when
     * refilling is never needed and it returns true.
     */
    private boolean notifyFillIfNeeded() {
        boolean readComplete = true;
        if ((this.dataCache.getSize() + this.cacheStartPosition) - this.currentPosition < ((long) fillThreshold)) {
            synchronized (this.notifyLock) {
                logEvent("HttpDataSource", ">>>checkIfNotifyFillingBuffer");
                this.notifyLock.notify();
            }
        } else if (this.dataCache.getSize() + this.cacheStartPosition != this.fileSize) {
            readComplete = false;
        }
        return readComplete;
    }

    /**
     * Positions inside the current window, end included, are only recorded and later served from
     * the ring. Others reset the pipeline. Example: with window 4000–10000, seeking to 9000 needs
     * no network, while seeking to 20000 restarts the download there. The reset path uses
     * dataCache and networkThread, so read must already have opened the source.
     */
    @Override
    public long seek(long position, int whence) {
        logEvent("HttpDataSource", ">>>seek:" + position);
        // A fileSize of 0 means unknown, so only negative positions are rejected then.
        if (position < 0 || (this.fileSize > 0 && position > this.fileSize)) {
            return SEEK_FAIL;
        }
        if (position == this.currentPosition) {
            return position;
        }
        // Recorded even when the window covers the target, because readFromCache moves
        // currentPosition only when it applies this.
        this.pendingSeekPosition = position;
        if (position < this.cacheStartPosition || position > this.cacheStartPosition + ((long) this.dataCache.getSize())) {
            logEvent("HttpDataSource", ">>>seek, abort request:" + this.cacheStartPosition + "," + this.dataCache.getSize());
            // The writer throws PlayerException at its next check, ending the pass with READ_NONE.
            this.networkThread.setAborted(true);
            this.currentPosition = position;
            synchronized (this.dataCache) {
                this.dataCache.clear();
            }
            // Aborting the request unblocks a network read waiting on the socket, so the aborted
            // flag is seen promptly.
            closeHttpRequest();
            // Wakes a writer that waits for space, so it reaches its aborted check instead of
            // sleeping on.
            synchronized (this.notifyLock) {
                this.notifyLock.notify();
            }
            synchronized (this.stopLock) {
                this.networkSeekPosition = position;
                // The thread is woken only if it is not already about to start a pass at this
                // offset. A running pass notices the new offset after it aborts, when it compares
                // position with networkSeekPosition.
                if (this.networkSeekPosition != this.networkThread.getPosition()) {
                    this.stopLock.notify();
                }
            }
        }
        return position;
    }

    @Override
    public boolean canFastSeek() {
        return false;
    }

    /**
     * Called from both threads. Aborting httpGet is what makes a blocked execute or read return
     * inside downloadFromServer.
     */
    private void closeHttpRequest() {
        logEvent("HttpDataSource", ">>>>>closeHttpRequest");
        // httpGet keeps the most recent request, which may already have finished; its abort is
        // then called again.
        if (this.httpGet != null) {
            this.httpGet.abort();
        }
        StreamUtils.closeQuietly(this.responseStream);
        this.responseStream = null;
    }

    /**
     * An instance that was never closed is torn down when it is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Runs once, guarded by closed. It cancels the URL lookup and HTTP request, stops the thread,
     * wakes a writer blocked on notifyLock or a thread parked on stopLock, closes the cache file
     * and may return the ring to the pool.
     */
    @Override
    public void close() {
        if (!this.closed) {
            logEvent("HttpDataSource", ">>>>>close:" + this);
            this.closed = true;
            if (this.songUrlListener != null) {
                // Aborts a URL lookup still in flight. After closed is set, onRequest also refuses
                // new ones.
                this.songUrlListener.cancelRequest();
            }
            closeHttpRequest();
            this.opened = false;
            this.uri = null;
            this.readStatus = READ_NONE;
            // Same monitor as the start in read. The thread is interrupted only if alive, and the
            // field is cleared so it is not reused.
            synchronized (this) {
                if (this.networkThread != null && this.networkThread.isAlive()) {
                    this.networkThread.interrupt();
                    this.networkThread = null;
                }
            }
            // A writer waiting for space, or a thread parked between passes, must wake to see
            // stopRequested and exit.
            synchronized (this.notifyLock) {
                this.notifyLock.notify();
            }
            synchronized (this.stopLock) {
                this.stopLock.notify();
            }
            if (this.cacheFile != null) {
                StreamUtils.closeQuietly(this.cacheFile);
                // Called with the same song, bitrate and md5 key the cache file was opened with.
                BasePlayer.removeCachedFiles(this.musicInfo.getMatchedMusicId(), this.musicInfo.getCurrentBitRate(), this.musicInfo.getCurrentMd5());
            }
            if (this.dataCache != null) {
                synchronized (this.dataCache) {
                    synchronized (dataCacheList) {
                        // The pool keeps at most two rings; a ring from a third close is left to
                        // the collector.
                        if (dataCacheList.size() < 2) {
                            logDebug(this, "HttpDataSource", ">>> sDataCacheList finalize, add datacache to list:" + dataCacheList.size());
                            this.dataCache.clear();
                            dataCacheList.add(new SoftReference<>(this.dataCache));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the flag under fillLock and notifies, so a reader blocked in readFromCache returns
     * READ_ABORT. If no read is waiting, the next read returns READ_ABORT once and clears the
     * flag.
     */
    @Override
    public void abortRead() {
        logEvent("HttpDataSource", ">>>>>>abortRead:" + this);
        synchronized (this.fillLock) {
            this.abortRequested = true;
            this.fillLock.notify();
        }
    }

    /**
     * 0 until setUri has copied the size from musicInfo.
     */
    @Override
    public long getSize() {
        logEvent("HttpDataSource", ">>>>getSize:" + this.fileSize);
        return this.fileSize;
    }

    private void logEvent(String tag, String msg) {
        logDebug(this, tag, msg);
    }

    /**
     * Progress form used by downloads: unlike the form called at the start of each pass, it may
     * also handle a fully cached file.
     */
    private void saveParts(FilePart part, long musicId, int bitrate) {
        saveParts(part, musicId, bitrate, true);
    }

    /**
     * Reports progress only when a listener holder exists. fileLength is nonzero only when the
     * parts form one range starting at 0: parts (0,5000000) give 5000000, while (0,100),(200,300)
     * give 0. The full-file handling below runs only when that length equals the song's size and
     * putInDiscCache is true.
     */
    private void saveParts(FilePart part, long musicId, int bitrate, boolean putInDiscCache) {
        if (this.songUrlListener != null) {
            List<android.util.Pair<Long, Long>> parts = part.getParts();
            long fileLength = parts.size() == 1 && parts.get(0).first.longValue() == 0 ? parts.get(0).second.longValue() : 0;
            this.songUrlListener.onPartAdded(part.getLastValue(), musicId, bitrate, fileLength);
            // The song is fully on disk: removeCachedFiles is called for its key, and the next
            // song's beginning may then be prefetched.
            if (!(fileLength == 0 || this.musicInfo.getCurrentfilesize() != fileLength || !putInDiscCache)) {
                logEvent("HttpDataSource", ">>>putInDiscCache:" + this.musicInfo.getMatchedMusicId() + "," + this.musicInfo.getCurrentBitRate() + "," + this.musicInfo.getCurrentMd5() + "," + fileLength + "," + this.musicInfo.getCurrentfilesize());
                BasePlayer.removeCachedFiles(this.musicInfo.getMatchedMusicId(), this.musicInfo.getCurrentBitRate(), this.musicInfo.getCurrentMd5());
                if (this.preloadInfo != null) {
                    // The preload asks for the same bitrate as the current song.
                    // start fetching the beginning of the next song in the background
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The preload lookup passes no preload ids and no listener, so it
                                // registers no cancellable request with this source.
                                SongUrlInfo preloadSongUrlInfo = SongUrlInfoCache.getInstance().getPlayUrlInfo(HttpDataSource.this.preloadInfo.getCloudSongUserId(), HttpDataSource.this.preloadInfo.getMatchedMusicId(), bitrate, 0, 0, null);
                                if (preloadSongUrlInfo != null) {
                                    FilePart preloadPart = MusicCacheStore.loadFilePart(HttpDataSource.this.preloadInfo.getMatchedMusicId(), preloadSongUrlInfo.getBr(), preloadSongUrlInfo.getMd5());
                                    // Skipped when external storage is not mounted or the
                                    // preload's parts are already complete for its bitrate and
                                    // size.
                                    if (Environment.getExternalStorageState().equals("mounted") && !NeteaseMusicUtils.isPartComplete(preloadPart, preloadSongUrlInfo.getBr(), preloadSongUrlInfo.getSize())) {
                                        RandomAccessFile preloadFile = new RandomAccessFile(AppConstants.getCacheFilePath(HttpDataSource.this.preloadInfo.getMatchedMusicId(), preloadSongUrlInfo.getBr(), preloadSongUrlInfo.getMd5()), "rw");
                                        try {
                                            // Background mode: no data source and no thread, so
                                            // bytes go only to the preload's cache file and
                                            // metadata. The range runs from 0 to the chunk size
                                            // computed for its bitrate and size.
                                            HttpDataSource.downloadFromServer(preloadSongUrlInfo.getMd5(), preloadSongUrlInfo.getUrl(), preloadPart, 0, NeteaseMusicUtils.computeChunkSize(preloadSongUrlInfo.getBr(), preloadSongUrlInfo.getSize(), 0), HttpDataSource.this.preloadInfo.getMatchedMusicId(), HttpDataSource.this.preloadInfo.getCloudSongUserId(), preloadSongUrlInfo.getBr(), preloadSongUrlInfo.getSize(), HttpDataSource.this.preloadInfo.getDuration(), preloadFile, null, null, preloadSongUrlInfo.getPriorityDomain());
                                        } finally {
                                            StreamUtils.closeQuietly(preloadFile);
                                        }
                                    }
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Downloads [offset, endOffset), with -1 meaning open-ended, in up to four attempts with
     * growing timeouts. A null networkThread means background mode: no ring, progress, abort
     * checks or URL refresh.
     */
    public static void downloadFromServer(String md5, String url, FilePart part, long offset, long endOffset, long musicId, long cloudSongUserId, int playBitrate, long fileSize, int musicDuration, RandomAccessFile raf, HttpDataSource dataSource, NetworkThread networkThread, DomainSelector.PriorityDomain priorityDomain) throws IOException, InterruptedException {
        // Foreground mode requires a thread; background mode, from the preload task, runs without
        // ring, abort checks, progress reports or URL refresh.
        boolean calculateprogress = networkThread != null;
        // The end is exclusive on input but HTTP ranges are inclusive: [0, 1000) becomes
        // "bytes=0-999", while -1 becomes the open form "bytes=0-".
        if (endOffset != -1) {
            endOffset--;
        }
        logDebug(dataSource, "HttpDataSource", ">>>>>>>>>>>>>>>>>>getDataFromServer:" + offset + "," + endOffset);
        DefaultHttpClient httpClient = HttpClientProvider.getClient();
        int index = 0;
        String processUrl = url;
        DomainSelector.PriorityDomain domain = priorityDomain;
        // index counts used attempts, 0 to 3. A URL refresh, a short read or a connection reset
        // repeats the loop without advancing it.
        while (index < 4) {
            int attempt = index + 1;
            // Network policy is checked on every attempt. The Wi-Fi-only preference defaults to
            // true. A refusal is reported through onProgress in foreground mode, and the
            // RuntimeException fails the pass in run.
            if (!NetworkUtils.isWifiConnected() && AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true)) {
                if (calculateprogress) {
                    dataSource.songUrlListener.onProgress(musicId, 60);
                }
                throw new RuntimeException("network not allowed");
            }
            if (NeteaseMusicUtils.isDataRestricted() || !NeteaseMusicUtils.isNetworkAvailable()) {
                if (calculateprogress) {
                    dataSource.songUrlListener.onProgress(musicId, 60);
                }
                throw new RuntimeException("network not allowed2");
            }
            // A seek during a retry ends the download before another request is sent.
            if (calculateprogress && networkThread.aborted) {
                throw new PlayerException();
            }
            HttpGet request = new HttpGet(processUrl);
            // Published so closeHttpRequest on another thread can abort this request.
            if (dataSource != null) {
                dataSource.httpGet = request;
            }
            // Timeouts grow with the attempt number: attempt index picks
            // DomainSelector.timeoutStepsMs[index] for both timeouts.
            int connectionTTL = DomainSelector.timeoutStepsMs[index];
            String rangeValue = String.format(Locale.US, "bytes=%d-%s", new Object[]{Long.valueOf(offset), endOffset == -1 ? "" : Long.valueOf(endOffset)});
            request.setParams(HttpClientProvider.createParams(connectionTTL, connectionTTL));
            request.addHeader("Range", rangeValue);
            request.addHeader("User-Agent", "android");
            request.addHeader("Cookie", ApiRequest.getCookieHeader());
            request.addHeader("Referer", ApiRequest.apiBase);
            request.addHeader("Connection", "Keep-Alive");
            HttpResponse response = null;
            boolean urlRefreshed = false;
            try {
                // Expected body length. Example: offset 600 and inclusive end 999 give 400; a
                // stream that ends before that many bytes triggers the short-read retry.
                long requestRangeLength = (endOffset - offset) + 1;
                long start = System.currentTimeMillis();
                response = httpClient.execute(request);
                logDebug(dataSource, "HttpDataSource", ">>>getDataFromServer, start request server:" + processUrl + "," + offset + "," + endOffset + "," + playBitrate + "," + rangeValue + "," + response.getStatusLine() + "," + response.getFirstHeader("Content-Range") + "," + response.getFirstHeader("Content-Length"));
                InputStream inputStream = response.getEntity().getContent();
                if (dataSource != null) {
                    dataSource.responseStream = inputStream;
                }
                double responseTime = ((double) (System.currentTimeMillis() - start)) / 1000.0d;
                int responseCode = response.getStatusLine().getStatusCode();
                // Only a 206 that NeteaseMusicUtils.isResponseValid accepts for fileSize is used.
                // Anything else becomes an IOException counted as an attempt, except the one 403
                // refresh below.
                if (responseCode != 206 || !NeteaseMusicUtils.isResponseValid(response, fileSize)) {
                    if (responseCode != 403 || !calculateprogress || networkThread.urlRefreshing) {
                        throw new IOException("code error");
                    }
                    // Set before refreshing, so a second 403 on the new URL is treated as an
                    // ordinary error; urlRefreshed keeps finally from clearing it for this pass.
                    networkThread.urlRefreshing = true;
                    // The cached URL entry is dropped so the lookup fetches a new one from the
                    // server.
                    SongUrlInfoCache.getInstance().remove(musicId);
                    SongUrlInfo playUrlInfo = SongUrlInfoCache.getInstance().getPlayUrlInfo(cloudSongUserId, musicId, playBitrate, 0, 0, dataSource != null ? dataSource.songUrlListener : null);
                    // A refreshed URL is accepted only for the same bitrate and md5, because the
                    // bytes must match the ranges already in the cache file.
                    if (playUrlInfo == null || playUrlInfo.getBr() != playBitrate || !md5.equals(playUrlInfo.getMd5())) {
                        String errorMsg = "reget songurlinfo fail:" + cloudSongUserId + "," + musicId + "," + playBitrate + "," + playUrlInfo + "," + (playUrlInfo != null ? playUrlInfo.getBr() + "," + playUrlInfo.getMd5() : "");
                        LogWriter.logFailure(true, processUrl, -2, errorMsg);
                        throw new RuntimeException(errorMsg);
                    }
                    // retry with the refreshed url without using up an attempt
                    processUrl = playUrlInfo.getUrl();
                    domain = playUrlInfo.getPriorityDomain();
                    urlRefreshed = true;
                    continue;
                }
                boolean writePositionInit = false;
                // The file position is set once per response; raf.write advances it for each
                // chunk. If seek fails, this response is not written to disk.
                if (raf != null) {
                    try {
                        raf.seek(offset);
                        writePositionInit = true;
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
                long startTime = System.currentTimeMillis();
                int totalBytesRead = 0;
                WaitFlag flag = null;
                // The flag exists only in foreground mode, where writeBuffer may block on a full
                // ring.
                if (calculateprogress) {
                    flag = new WaitFlag();
                }
                byte[] buffer = calculateprogress ? networkThread.buffer : new byte[8192];
                int lastWriteIndex = 0;
                int bytesRead = 0;
                while (true) {
                    if (calculateprogress && networkThread.aborted) {
                        throw new PlayerException();
                    }
                    if (calculateprogress && networkThread.stopRequested) {
                        throw new InterruptedException();
                    }
                    int readCount = inputStream.read(buffer);
                    // A stream that ends early raises PlayerMessageException. The catch below
                    // repeats the loop at the same index, and since offset has moved past the
                    // received bytes, the retry asks only for the rest: 600 of 1000 bytes received
                    // means the next range starts at 600.
                    if (readCount == -1 && requestRangeLength != ((long) bytesRead)) {
                        throw new PlayerMessageException("expect:" + requestRangeLength + ", but read:" + bytesRead);
                    }
                    if (readCount == -1) {
                        logDebug(dataSource, "HttpDataSource", ">>>read compelete first:" + requestRangeLength + "," + bytesRead + "," + (dataSource != null ? dataSource.cacheStartPosition + "," + dataSource.dataCache.getSize() + "," + dataSource.currentPosition : ""));
                    }
                    boolean readFinished;
                    if (calculateprogress) {
                        flag.reset();
                        readFinished = networkThread.writeBuffer(buffer, readCount, flag, startTime, totalBytesRead + readCount);
                        // The writer waited for the reader, so the speed window restarts: time
                        // spent waiting should not lower the measured rate.
                        if (flag.isSet()) {
                            startTime = System.currentTimeMillis();
                            totalBytesRead = 0;
                        }
                    } else {
                        // Background mode has no ring, so end of stream alone finishes the
                        // download.
                        readFinished = readCount == -1;
                    }
                    if (readFinished) {
                        updateDownloadSpeed(startTime, totalBytesRead);
                        if (domain != null) {
                            // responseTime is truncated to whole seconds by the int cast.
                            domain.updateFromSpeed((int) responseTime, downloadSpeed);
                        }
                        LogWriter.logWithArgs("cdn", new Object[]{"url", processUrl, "playDownloadSpeed", Integer.valueOf(downloadSpeed), "responseTime", Double.valueOf(responseTime), "Content-Type", response.getFirstHeader("Content-Type").getValue(), "length", response.getFirstHeader("Content-Length").getValue() + "," + (response.getFirstHeader("Content-Range") != null ? response.getFirstHeader("Content-Range").getValue() : null) + "," + fileSize, "wifi", Integer.valueOf(NetworkUtils.isWifiConnected() ? 1 : 0)});
                        break;
                    }
                    // Writes to disk when at least 300000 bytes remain after this offset (offset +
                    // 300000 <= fileSize), when part.getSize() is nonzero and part.getLastValue()
                    // + 512000 >= offset, or when the size is negative. Example: fileSize 5000000,
                    // offset 4800000 and a part size of 0 fail every test, so the chunk goes only
                    // to the ring.
                    if ((part.getSize() <= 0 || part.getLastValue() + 512000L >= offset) && part.getSize() != 0 || 300000L + offset <= fileSize) {
                        if (raf != null && writePositionInit) {
                            try {
                                raf.write(NeteaseMusicUtils.copyBytes(buffer, readCount), 0, readCount);
                                // The range and metadata are recorded right after the bytes, so
                                // later passes can replay them from disk.
                                part.addPart(offset, readCount + offset);
                                MusicCacheStore.writeMeta(musicId, playBitrate, fileSize, musicDuration, part, true, md5);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // offset advances in every mode, so a short-read retry resumes after the last
                    // byte received.
                    offset += (long) readCount;
                    bytesRead += readCount;
                    totalBytesRead += readCount;
                    // Listeners hear about progress about every 80000 bytes, not on each 8192-byte
                    // chunk.
                    if (dataSource != null && bytesRead - lastWriteIndex > 80000 && calculateprogress && !networkThread.stopRequested) {
                        dataSource.saveParts(part, musicId, playBitrate);
                        lastWriteIndex = bytesRead;
                    }
                }
                break;
            } catch (PlayerMessageException pme) {
                // short read: resume from the current offset without using up an attempt
                logDebug(dataSource, "HttpDataSource", ">>>SocketReadInterruptedException:" + pme);
            } catch (IOException e2) {
                logDebug(dataSource, "HttpDataSource", ">>>IOException in getDatafroserver:" + e2 + "," + attempt);
                // Tells the domain whether the failure was a timeout, but only while a network is
                // available, so offline errors are not recorded against it.
                if (NeteaseMusicUtils.isNetworkAvailable() && domain != null) {
                    domain.recordResult(e2 instanceof SocketTimeoutException);
                }
                // The fourth failed attempt logs the status and headers, if a response came back,
                // and rethrows, which fails the pass in run.
                if (attempt == 4) {
                    String failPrefix;
                    if (response != null) {
                        Header[] headers = response.getAllHeaders();
                        StringBuilder headerText = new StringBuilder();
                        for (Header header : headers) {
                            headerText.append(header.getName() + ":" + header.getValue() + ",");
                        }
                        failPrefix = ">>>server return fail:" + response.getStatusLine() + "," + headerText.toString() + ",";
                    } else {
                        failPrefix = ">>>server return fail:";
                    }
                    String message = failPrefix + fileSize + "," + musicId + "," + connectionTTL + ",Range:" + rangeValue + "," + e2.toString();
                    logDebug(dataSource, "HttpDataSource", message);
                    LogWriter.logFailure(true, processUrl, -1, message);
                    throw e2;
                }
                // A reset connection is retried on the same URL without using up an attempt.
                if (e2 instanceof SocketException && ((SocketException) e2).getMessage().contains("Connection reset by peer")) {
                    attempt--;
                } else {
                    // Other errors switch to another domain for the same resource and take the
                    // domain's priority record with it.
                    Pair<String, DomainSelector.PriorityDomain> resolveInfo = SongUrlInfoCache.getInstance().resolveDomain(processUrl);
                    processUrl = resolveInfo.first;
                    domain = resolveInfo.second;
                }
                e2.printStackTrace();
                // Advances to the next attempt, or stays the same after a reset, since attempt was
                // decremented.
                index = attempt;
            } finally {
                // Runs on every exit from an attempt, including the refresh continue, so the
                // request is always aborted and the metadata written.
                if (calculateprogress && !urlRefreshed) {
                    networkThread.urlRefreshing = false;
                }
                request.abort();
                logDebug(dataSource, "HttpDataSource", ">>>finally in getDatafroserver");
                MusicCacheStore.writeMeta(musicId, playBitrate, fileSize, musicDuration, part, false, md5);
            }
        }
        // A final report in foreground mode after the loop ends normally, unless the thread is
        // stopping.
        if (dataSource != null && calculateprogress && !networkThread.stopRequested) {
            dataSource.saveParts(part, musicId, playBitrate);
        }
    }

    /**
     * Bytes per second from bytes and elapsed milliseconds: 500000 bytes in 2000 ms gives 250000.
     * A zero elapsed time keeps the previous value.
     */
    private static void updateDownloadSpeed(long startTime, int totalBytesRead) {
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed != 0) {
            downloadSpeed = (int) ((((long) totalBytesRead) * 1000) / elapsed);
        }
    }

    /**
     * Static callers pass null and are tagged with 0; instances append their hashCode, so lines
     * from concurrent sources can be told apart.
     */
    private static void logDebug(HttpDataSource dataSource, String tag, String msg) {
        Log.d(tag, msg + ":" + (dataSource != null ? dataSource.hashCode() : 0));
    }
}
