/*
 * Caches resolved song URL info by music id in a process-wide singleton, fetching from ApiClient
 * on a miss and rewriting each URL's host through DomainSelector. getPlayUrlInfo serves an
 * unexpired entry at the requested bitrate; otherwise it requests the song and an optional preload
 * song in one call. Successful results are stored with their fetch time, and failures are reported
 * to the holder as numeric reason codes through onProgress. infoById and timeById are kept in
 * step, and evictOldest trims them by fetch time once ten entries are held. The public methods
 * that change the maps are synchronized on the instance.
 */
package com.netease.cloudmusic.module.player.dlna2;

import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;
import android.util.Log;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.module.player.datasource.HttpDataSource;
import com.netease.cloudmusic.utils.DomainSelector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SongUrlInfoCache {
    private static SongUrlInfoCache instance;
    private final LongSparseArray<SongUrlInfo> infoById = new LongSparseArray<>();
    private final LongSparseArray<Long> timeById = new LongSparseArray<>();

    public static synchronized SongUrlInfoCache getInstance() {
        if (instance == null) {
            instance = new SongUrlInfoCache();
        }
        return instance;
    }

    public synchronized void remove(long musicId) {
        infoById.remove(musicId);
        timeById.remove(musicId);
    }

    public synchronized SongUrlInfo getPlayUrlInfo(long snapshotId, long musicId, int bitrate, long refMusicId, long preloadId, HttpDataSource.SongUrlRequestHolder holder) {
        try {
            Log.d("SongUrlInfoCacheManager", "getPlaySongUrlInfo:" + musicId + "," + snapshotId + "," + infoById.size());
            SongUrlInfo info = infoById.get(musicId);
            if (info != null) {
                // An expired entry is removed. An unexpired entry at another bitrate is kept but
                // fetched again below, and it is overwritten if that fetch succeeds.
                if (info.getExpi() > System.currentTimeMillis()) {
                    if (info.getBr() == bitrate) {
                        // The priority domain is picked again on every hit, not only when the
                        // entry is first stored.
                        applyPriorityDomain(info);
                        infoById.put(musicId, info);
                        return info;
                    }
                } else {
                    remove(musicId);
                }
            }

            long requestedPreloadId = preloadId;
            // Preload id 0 goes to the API when the preload is the song itself or already has
            // unexpired info, so only ids that are needed get requested.
            if (preloadId == musicId) {
                requestedPreloadId = 0;
            } else if (infoById.get(preloadId) != null && infoById.get(preloadId).getExpi() > System.currentTimeMillis()) {
                requestedPreloadId = 0;
            }
            LongSparseArray<SongUrlInfo> result = ApiClient.getInstance().requestSongUrls(Arrays.asList(musicId, requestedPreloadId), bitrate, Arrays.asList(snapshotId, refMusicId), true, holder);
            info = result.get(musicId);
            SongUrlInfo preloadInfo = result.get(preloadId);
            // The preload's info is cached only on code 200, whether or not the main song
            // succeeds.
            if (preloadInfo != null && preloadInfo.getCode() == 200) {
                infoById.put(preloadId, preloadInfo);
                timeById.put(preloadId, System.currentTimeMillis());
            }
            if (info == null) {
                reportError(holder, musicId, 40);
                return null;
            } else {
                // Reason codes: 30 for a 404 with a snapshot id, 20 or 10 for code -110 depending
                // on getPayed, and 40 for a missing entry or any other code. Exceptions below map
                // to 60, 70 or 80.
                if (info.getCode() != 200) {
                    if (info.getCode() == 404 && snapshotId > 0) {
                        reportError(holder, musicId, 30);
                    } else if (info.getCode() == -110) {
                        if (info.getPayed() > 0) {
                            reportError(holder, musicId, 20);
                        } else {
                            reportError(holder, musicId, 10);
                        }
                    } else {
                        reportError(holder, musicId, 40);
                    }
                    return null;
                } else {
                    // Eviction runs before the insert, so its size check does not yet count the
                    // new song.
                    evictOldest();
                    applyPriorityDomain(info);
                    infoById.put(musicId, info);
                    timeById.put(musicId, System.currentTimeMillis());
                    return info;
                }
            }
        } catch (LogException logException) {
            reportError(holder, musicId, 60);
            logException.printStackTrace();
        } catch (ApiException apiException) {
            // Retryable API errors report 70, the same code as unexpected throwables; other API
            // errors report 80.
            reportError(holder, musicId, ApiException.isRetryable(apiException) ? 70 : 80);
            apiException.printStackTrace();
        } catch (Throwable t) {
            reportError(holder, musicId, 70);
            t.printStackTrace();
        }
        return null;
    }

    private void reportError(HttpDataSource.DataSourceListener listener, long musicId, int errorReason) {
        if (listener != null) {
            listener.onProgress(musicId, errorReason);
        }
    }

    public void applyPriorityDomain(SongUrlInfo info) {
        Pair<String, DomainSelector.PriorityDomain> pair = resolveDomain(info.getUrl());
        if (pair != null) {
            info.setUrl(pair.first);
            info.setPriorityDomain(pair.second);
        }
    }

    /**
     * Rebuilds the url around the picked host while keeping the scheme, user info and port. The
     * raw path, query and fragment are appended as text so their existing escapes survive instead
     * of being quoted again by the multi-argument URI constructor. Returns null when no domain is
     * picked or the url fails to parse, and applyPriorityDomain then leaves the info unchanged.
     */
    public Pair<String, DomainSelector.PriorityDomain> resolveDomain(String origin) {
        try {
            URI originUri = new URI(origin);
            DomainSelector.PriorityDomain domain = DomainSelector.pickDomain(originUri.getHost());
            if (domain != null) {
                URI repUrl = new URI(originUri.getScheme(), originUri.getUserInfo(), domain.getDomain(), originUri.getPort(), null, null, null);
                String rebuilt = repUrl.toString() + (originUri.getRawPath() == null ? "" : originUri.getRawPath())
                        + (originUri.getRawQuery() == null ? "" : "?" + originUri.getRawQuery())
                        + (originUri.getRawFragment() == null ? "" : "#" + originUri.getRawFragment());
                return Pair.create(rebuilt, domain);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Acts only when ten or more infos are held; starting from ten, the seven oldest are removed.
     */
    private void evictOldest() {
        int size = infoById.size();
        if (size < 10) {
            return;
        }

        List<Long> musicIds = new ArrayList<>();
        for (int i = 0; i < timeById.size(); i++) {
            musicIds.add(timeById.keyAt(i));
        }
        Collections.sort(musicIds, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                // Orders ids by fetch time, oldest first; every id listed came from timeById, so
                // each lookup finds a value.
                return timeById.get(lhs).compareTo(timeById.get(rhs));
            }
        });
        // 从最早缓存的开始移除，直到只剩3个
        for (Long musicId : musicIds) {
            infoById.remove(musicId);
            timeById.remove(musicId);
            size--;
            if (size <= 3) {
                break;
            }
        }
    }

    public synchronized void clear() {
        this.infoById.clear();
        this.timeById.clear();
    }
}
