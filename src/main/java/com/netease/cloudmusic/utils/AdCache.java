/*
 * Keeps an in-memory map of ads keyed by area type and resource id, fills it through the API
 * client, and hands results to callers on the main thread. loadAds splits a request into entries
 * answered from the cache and entries fetched on a background task. Fetched ads are stored, and
 * areas the server returned nothing for are stored as empty ads; before storing, the cache drops
 * expired ads and trims itself. getAd does the same lookup for one ad synchronously on the calling
 * thread, while AdCallback drops results once its owner is gone.
 */
package com.netease.cloudmusic.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdCache {
    /**
     * Written by the caller's thread, background fetch tasks and the main thread alike, hence a
     * concurrent map; values include empty ads that mark an area as already answered.
     */
    private ConcurrentHashMap<String, Ad> adCache;
    /**
     * Bound to the main looper, so every result posted through it runs on the UI thread.
     */
    private Handler handler;

    private static AdCache instance;

    /**
     * When more than this many live entries remain after expiry removal, evictExpired trims the
     * cache down to TO_CACHE_SIZE.
     */
    private static final int MAX_CACHE_SIZE = 15;
    private static final int TO_CACHE_SIZE = 10;

    private AdCache() {
        adCache = new ConcurrentHashMap<>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that two threads racing on first use cannot create two caches.
     */
    public synchronized static AdCache getInstance() {
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    /**
     * Example: type 20 and id 7 give "20_7"; this form is what loadAds requests and what its
     * result maps are keyed by.
     */
    public static String buildKey(int type, long id) {
        return new StringBuilder().append(type).append("_").append(id).toString();
    }

    /**
     * Examples: buildKey(51, 999, 3) gives "51_1" and buildKey(51, 999, 0) gives "51_0", while
     * buildKey(20, 7, 3) gives "20_7".
     */
    public static String buildKey(int type, long resourceId, int position) {
        // type 51 is keyed by whether the position is positive instead of by the resource id
        return buildKey(type, type == 51 ? (position > 0 ? 1L : 0L) : resourceId);
    }

    /**
     * The underscore is part of the prefix, so position 10 matches "10_5" but not "100_5".
     */
    private boolean matchesPosition(String adKey, int adPosition) {
        return adKey.startsWith(new StringBuilder().append(adPosition).append("_").toString());
    }

    /**
     * Synchronized so concurrent fetch tasks trim one at a time. If more than 15 ads survive
     * expiry, the earliest-ending ones are removed until ten remain; for example, 18 live ads lose
     * the 8 that expire soonest.
     */
    private synchronized void evictExpired() {
        Iterator<String> iterator = adCache.keySet().iterator();
        List<String> keyList = new ArrayList<>();
        while (iterator.hasNext()) {
            String adKey = iterator.next();
            // Removing from a ConcurrentHashMap while iterating its key set does not throw; the
            // iterator simply continues.
            if (adCache.get(adKey).isExpire()) {
                adCache.remove(adKey);
            } else {
                keyList.add(adKey);
            }
        }

        if (adCache.size() > MAX_CACHE_SIZE) {
            // 按照失效时间排序
            Collections.sort(keyList, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return compareByEndTime(lhs, rhs);
                }

                int compareByEndTime(String lhs, String rhs) {
                    return adCache.get(lhs).getEndTime() > adCache.get(rhs).getEndTime() ? 1 : -1;
                }
            });

            int keySize = keyList.size();
            for (int i = 0; i < keySize - TO_CACHE_SIZE; i++) {
                adCache.remove(keyList.get(i));
            }
        }
    }

    public void handleAdClick(Context context, final Ad ad) {
        NeteaseMusicUtils.openUrl(context, ad.getRedirectUrl());
        reportClick(context, ad);
    }

    /**
     * Reports a click without opening the ad, e.g. the sign-in ad that rides on the sign-in button.
     */
    public void reportClick(Context context, final Ad ad) {
        // The key sent is type and id joined by an underscore; any failure is printed and
        // swallowed, so it never reaches the caller.
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiClient.getInstance().reportAdClick(ad.getType() + "_" + ad.getId());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Picks the impression log by the leading number of the ad's position string. A position with
     * no branch, or a position 70 ad whose id is 0, logs nothing.
     */
    public void reportImpression(Ad ad) {
        if (matchesPosition(ad.getPosition(), 10)) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "list", "position", "creator", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        } else if (matchesPosition(ad.getPosition(), 20)) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "search", "position", "hot10", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        } else if (matchesPosition(ad.getPosition(), 30)) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "dailyrecommend", "position", "background", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        } else if (matchesPosition(ad.getPosition(), 40)) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "user", "position", "sign", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        } else if (matchesPosition(ad.getPosition(), 51)) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "MV", "position", "bottom", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        } else if (matchesPosition(ad.getPosition(), 70) && ad.getId() != 0) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "toplist", "position", "background", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        } else if (matchesPosition(ad.getPosition(), 82)) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "runfmaccount", "position", "background", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        } else if (matchesPosition(ad.getPosition(), 91)) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "clockset", "position", "background", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        } else if (matchesPosition(ad.getPosition(), 90)) {
            EventLogger.logWithArgs(
                    "adimpress", new Object[]{"page", "clockalarm", "position", "background", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId())});
        }
    }


    /**
     * Receives the ads keyed by buildKey(type, resourceId), or null when loadAds rejected the
     * request up front.
     */
    public interface AdLoadCallback {
        void onAdsLoaded(ArrayMap<String, Ad> adMap);
    }

    /**
     * Holds its owner only weakly, so a pending request does not keep an Activity or Fragment
     * alive.
     */
    public static class AdCallback {
        private WeakReference<Object> ownerRef;

        public AdCallback(Object owner) {
            ownerRef = new WeakReference<>(owner);
        }

        /**
         * An Activity owner is alive until it is finishing. A Fragment owner needs an attached,
         * unfinished activity and must be added. Any other owner is alive while it is still
         * referenced.
         */
        private boolean isOwnerAlive() {
            Object owner = ownerRef.get();
            if (owner == null) {
                return false;
            }
            if (owner instanceof Activity) {
                Activity activity = (Activity) owner;
                return !activity.isFinishing();
            } else if (owner instanceof Fragment) {
                Fragment frag = (Fragment) owner;
                Activity activity = frag.getActivity();
                if (activity == null || activity.isFinishing() || !frag.isAdded()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Final so the liveness check cannot be bypassed; subclasses override onAd and onEmpty
         * instead.
         */
        public final void deliverAd(Ad ad) {
            if (isOwnerAlive()) {
                onAd(ad);
            }
        }

        public final void deliverEmpty() {
            if (isOwnerAlive()) {
                onEmpty();
            }
        }

        public void onAd(Ad ad) {
        }

        public void onEmpty() {
        }
    }

    public void requestAd(int adAreaType, long resourceId, int position, AdCallback callback) {
        loadAd(adAreaType, resourceId, position, callback);
    }

    /**
     * Sends one area as a one-element loadAds call and delivers the first ad, or onEmpty for a
     * null or empty result. A null callback still fills the cache.
     */
    public void loadAd(final int adAreaType, final long resourceId, final int position, final AdCallback callback) {
        loadAds(new int[]{adAreaType}, new long[]{resourceId}, new int[]{position}, new AdLoadCallback() {
            @Override
            public void onAdsLoaded(ArrayMap<String, Ad> adMap) {
                if (callback != null) {
                    if (adMap != null && adMap.size() > 0) {
                        callback.deliverAd(adMap.valueAt(0));
                    } else {
                        callback.deliverEmpty();
                    }
                }
            }
        });
    }

    public void loadAds(int[] adAreaTypes, long[] resourceIds, int[] positions, final AdLoadCallback listener) {
        // All three arrays must be non-empty and of one length; otherwise the listener gets null
        // at once, on the calling thread.
        if (adAreaTypes.length == 0 || resourceIds.length == 0 || positions.length == 0
                || adAreaTypes.length != resourceIds.length || positions.length != adAreaTypes.length) {
            notifyEmpty(listener);
            return;
        }

        // Only the first area type is checked, so a request that starts with type 40 is served
        // even when ads are hidden.
        if (adAreaTypes[0] != 40 && SessionManager.getInstance().isAdHidden()) {
            notifyEmpty(listener);
            return;
        }

        // adRqs maps each request key (type_resourceId) to the cache key its result is stored
        // under; the two differ only for type 51.
        final ArrayMap<String, Ad> localAdMap = new ArrayMap<>();
        final ArrayMap<String, String> adRqs = new ArrayMap<>();
        for (int i = 0; i < adAreaTypes.length; i++) {
            String adKey = buildKey(adAreaTypes[i], resourceIds[i]);
            String adCacheKey = buildKey(adAreaTypes[i], resourceIds[i], positions[i]);
            Ad ad = adCache.get(adCacheKey);
            if (ad != null) {
                // An entry inside its start/end window answers the area without a request, and an
                // empty one adds nothing to the result. An entry outside its window is requested
                // again.
                if (ad.getStartTime() <= System.currentTimeMillis() && ad.getEndTime() > System.currentTimeMillis()) {
                    if (!ad.isEmptyAd()) {
                        localAdMap.put(adKey, ad);
                    }
                } else {
                    adRqs.put(adKey, adCacheKey);
                }
            } else {
                adRqs.put(adKey, adCacheKey);
            }
        }

        if (adRqs.size() == 0) {
            if (listener != null) {
                // Either way the listener runs on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onAdsLoaded(localAdMap);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdsLoaded(localAdMap);
                        }
                    });
                }
            }
            return;
        }

        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, Ad> rqAdMap = fetchAds(new ArrayList<>(adRqs.keySet()));
                if (rqAdMap != null && rqAdMap.size() > 0) {
                    // Trimming happens before the new ads go in, so fresh results are never the
                    // ones evicted.
                    evictExpired();
                    for (Map.Entry<String, Ad> ent : rqAdMap.entrySet()) {
                        Ad ad = ent.getValue();
                        // Removing the answered key yields its cache key and leaves adRqs holding
                        // only the areas that got no ad.
                        String adCacheKey = adRqs.remove(ent.getKey());
                        adCache.put(adCacheKey, ad);
                        localAdMap.put(ent.getKey(), ad);
                    }
                }

                // Every area without an ad, which is all of them when the fetch returned null, is
                // cached as an empty ad. Later lookups treat it as answered while its window
                // covers the current time.
                for (String adKey : adRqs.values()) {
                    adCache.put(adKey, Ad.createEmptyAd());
                }

                // Posted even when nothing was found; the listener then gets only the cached ads,
                // possibly an empty map.
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdsLoaded(localAdMap);
                        }
                    });
                }
            }
        });

    }

    private void notifyEmpty(AdLoadCallback listener) {
        if (listener != null) {
            listener.onAdsLoaded(null);
        }
    }

    /**
     * Blocks the calling thread while fetching on a miss. Returns null when ads are hidden (except
     * type 40), when the cached entry is empty, or when nothing came back; that last case caches
     * an empty ad.
     */
    public Ad getAd(int adAreaType, int resourceId, int position) {
        if (adAreaType != 40 && SessionManager.getInstance().isAdHidden()) {
            return null;
        }
        Ad ad = null;
        String adKey = buildKey(adAreaType, resourceId, position);
        Ad cached = adCache.get(adKey);
        if (cached != null && cached.getStartTime() <= System.currentTimeMillis()
                && cached.getEndTime() > System.currentTimeMillis()) {
            if (!cached.isEmptyAd()) {
                ad = cached;
            }
        } else {
            ArrayMap<String, Ad> arrayMap = fetchAds(Arrays.asList(buildKey(adAreaType, resourceId)));
            if (arrayMap != null && arrayMap.size() > 0) {
                ad = arrayMap.valueAt(0);
            }

            if (ad != null) {
                evictExpired();
                adCache.put(adKey, ad);
            } else {
                adCache.put(adKey, Ad.createEmptyAd());
            }
        }
        return ad;
    }

    private ArrayMap<String, Ad> fetchAds(List<String> adRequests) {
        return ApiClient.getInstance().getAds(adRequests);
    }

}
