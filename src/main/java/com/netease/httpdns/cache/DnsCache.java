/*
 * Keeps resolved addresses for each host, grouped by the current network type, serves them to
 * callers, and stores them encrypted under the "dns_cache" preference. getIpList reads the map for
 * the current network. When nothing usable is cached, it queries synchronously through
 * queryPendingHosts. When the record is expiring, or expired while useExpiredCache is set, it
 * serves what is cached and queues a background RefreshTask. A reply goes through parseAndStore,
 * which merges it into the network's map, rebuilds that network's ip index and persists the whole
 * map. init must run before getInstance, and all maps and pendingHosts are changed under the
 * instance lock.
 */
package com.netease.httpdns.cache;

import android.content.Context;
import android.text.TextUtils;

import com.netease.httpdns.cache.net.DnsHttpClient;
import com.netease.httpdns.cache.net.ServerException;
import com.netease.httpdns.cache.model.CacheStatus;
import com.netease.httpdns.cache.model.DnsRecord;
import com.netease.httpdns.cache.model.EncryptMode;
import com.netease.httpdns.cache.model.QueryError;
import com.netease.httpdns.cache.util.CipherUtil;
import com.netease.httpdns.cache.util.DnsLogger;
import com.netease.httpdns.cache.util.DnsStatistics;
import com.netease.httpdns.cache.util.DomainValidator;
import com.netease.httpdns.cache.util.ErrorListener;
import com.netease.httpdns.cache.util.JsonSerializer;
import com.netease.httpdns.cache.util.NetworkMonitor;
import com.netease.httpdns.cache.util.NetworkType;
import com.netease.httpdns.cache.util.PreferenceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; persistCache is always called after the lock is released, so preference writes never
 * run while holding it.
 */
public class DnsCache {
    private static final String TAG = DnsCache.class.getSimpleName();

    private static volatile DnsCache instance = null;
    /**
     * Set only by init; getInstance throws while it is still null, and the constructor hands it to
     * PreferenceStore.
     */
    private static Context appContext = null;
    /**
     * Global mode; in AES mode validateAesConfig refuses to query unless aesKey, aesIv and
     * aesSecret are all non-empty.
     */
    private static EncryptMode encryptMode = EncryptMode.NONE;
    private DnsLogger logger;
    private ErrorListener errorListener;
    private String aesKey;
    private String aesIv;
    private String aesSecret;

    /**
     * Network type string from NetworkType.getCurrent() mapped to host mapped to record; keys
     * starting with "wifi_" and the key "mobile_cellphone" get special handling in
     * onNetworkChanged.
     */
    private Map<String, Map<String, DnsRecord>> recordsByNetwork = new HashMap<>();
    /**
     * Network mapped to ip mapped to the records listing that ip; rebuilt from recordsByNetwork by
     * parseAndStore and loadCache.
     */
    private Map<String, Map<String, List<DnsRecord>>> hostIndex = new HashMap<>();
    /**
     * Hosts are only ever added here, never removed, so each query asks for every host requested
     * so far.
     */
    private Set<String> pendingHosts = new HashSet<>();
    private NetworkMonitor networkMonitor;
    /**
     * Three threads, but the refreshing flag lets at most one RefreshTask be queued or running at
     * a time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * When true, expired addresses are returned at once and refreshed in the background instead of
     * blocking the caller on a query.
     */
    private boolean useExpiredCache = false;
    private String lastNetworkType;
    /**
     * Together with lastNetworkType this throttles queries; both are written only after an empty
     * reply or a failed request.
     */
    private long lastQueryTime = 0;
    /**
     * Set under the lock in scheduleRefresh and cleared by RefreshTask when its run ends.
     */
    private boolean refreshing = false;


    /**
     * PreferenceStore has to be initialised before loadCache reads the stored cache, which is why
     * getInstance checks appContext first.
     */
    private DnsCache() {
        PreferenceStore.init(appContext);
        loadCache();
    }

    /**
     * A null context keeps any earlier appContext, but the mode is always replaced; only the
     * application context is stored in the static field.
     */
    public static void init(Context context, EncryptMode mode) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        encryptMode = mode;
    }

    /**
     * Double-checked locking on the volatile field; initNetworkMonitor runs inside the lock, so
     * the monitor is registered once, right after construction.
     */
    public static DnsCache getInstance() {

        if (appContext == null) {
            throw new RuntimeException("must init the HTHttpDNS before use...");
        }

        if (instance == null) {
            synchronized (DnsCache.class) {
                if (instance == null) {
                    instance = new DnsCache();
                    instance.initNetworkMonitor();
                }
            }
        }
        return instance;
    }

    public void setUserId(String userId) {
        DnsStatistics.setUserId(userId);
    }

    public void setLogger(DnsLogger log) {
        logger = log;
    }

    /**
     * EXPIRING counts as CACHED because its addresses are still served; a missing record gives
     * NOCACHE.
     */
    public CacheStatus getCacheStatus(String host) {
        CacheStatus status = CacheStatus.NOCACHE;
        DnsRecord record = getRecord(host);
        if (record != null) {
            switch (record.getStatus()) {
                case CACHED:
                case EXPIRING:
                    status = CacheStatus.CACHED;
                    break;
                case EXPIRED:
                    status = CacheStatus.EXPIRED;
                    break;
            }
        }
        return status;
    }

    /**
     * Prefetch DNS
     */
    public void prefetch(List<String> hosts) {
        List<String> validHosts = new ArrayList<>();
        if (hosts != null && !hosts.isEmpty()) {
            for (String host : hosts) {
                if (isValidHost(host)) {
                    validHosts.add(host);
                }
            }
        }
        if (validHosts.size() > 0) {
            // addPendingHost validates each host itself, so passing the whole list still adds only
            // the valid ones.
            addPendingHosts(hosts);
            scheduleRefresh();
        }
    }

    /**
     * Returns the cached ips of the host, querying synchronously when no usable record is cached.
     */
    public List<String> getIpList(String host) {
        // Stays null for an invalid host, or when a blocking query is skipped or returns nothing
        // for this host.
        List<String> ips = null;
        if (isValidHost(host)) {
            // Added before any query so that a query triggered here includes this host.
            addPendingHost(host);
            DnsRecord record = getRecord(host);
            CacheStatus status = CacheStatus.NOCACHE;
            if (record != null) {
                status = record.getStatus();
            }
            switch (status) {
                case CACHED:
                    ips = record.getAddresses();
                    break;
                // Addresses are still served, and a background refresh is requested;
                // scheduleRefresh ignores the call if one is already pending.
                case EXPIRING:
                    ips = record.getAddresses();
                    scheduleRefresh();
                    break;
                case EXPIRED:
                    if (useExpiredCache) {
                        ips = record.getAddresses();
                        scheduleRefresh();
                    } else {
                        // Runs the HTTP query on the caller's thread and then re-reads the record;
                        // if the throttle skips the query, the expired record is returned again.
                        queryPendingHosts();
                        record = getRecord(host);
                        if (record != null) {
                            ips = record.getAddresses();
                        }
                    }
                    break;
                case NOCACHE:
                    // Blocking query; the result may still be null if the network string is empty,
                    // the query is throttled, or the reply lacks this host.
                    queryPendingHosts();
                    record = getRecord(host);
                    if (record != null) {
                        ips = record.getAddresses();
                    }
                    break;
                default:
                    ips = null;
                    break;
            }
        }
        return ips;
    }

    private boolean isValidHost(String host) {
        return host != null ? DomainValidator.getInstance().isValid(host) : false;
    }

    private void addPendingHost(String host) {
        if (isValidHost(host)) {
            synchronized (this) {
                pendingHosts.add(host);
            }
        }
    }

    private void addPendingHosts(List<String> hosts) {
        if (hosts != null && !hosts.isEmpty()) {
            for (String host : hosts) {
                addPendingHost(host);
            }
        }
    }

    /**
     * Drops the record from the list for that ip in the network's index; does nothing if the index
     * has no entry for the network.
     */
    private void removeRecord(String network, DnsRecord record, String ip) {
        if (hostIndex != null) {
            Map<String, List<DnsRecord>> recordsByIP = hostIndex.get(network);
            if (recordsByIP != null) {
                List<DnsRecord> records = recordsByIP.get(ip);
                if (records != null) {
                    records.remove(record);
                }
                recordsByIP.put(ip, records);
            }
        }
    }

    /**
     * Affects only the current network's record; the map is serialised under the lock, and the
     * encrypted write happens after the lock is released.
     */
    public void removeIp(String host, String ip) {

        String network = NetworkType.getCurrent();
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(ip)) {
            String jsonString = null;
            synchronized (this) {
                if (recordsByNetwork.containsKey(network)) {
                    Map<String, DnsRecord> records = recordsByNetwork.get(network);
                    DnsRecord dnsRecord = records.get(host);
                    List<String> ips = dnsRecord != null ? dnsRecord.getIps() : null;
                    // A record without ips, or a host not cached on this network, leaves the cache
                    // unchanged and nothing is persisted.
                    if (ips != null && !ips.isEmpty()) {
                        ips.remove(ip);
                        jsonString = JsonSerializer.toJson(recordsByNetwork);
                        this.removeRecord(network, dnsRecord, ip);
                    }
                }
            }
            if (jsonString != null) {
                persistCache(jsonString);
            }
        }
    }

    public void setUseExpiredCache(boolean use) {
        useExpiredCache = use;
    }

    public void refresh() {
        scheduleRefresh();
    }

    /**
     * Every host already cached for the current network joins the pending set, so each query also
     * refreshes them.
     */
    private void queryPendingHosts() {
        String network = NetworkType.getCurrent();

        synchronized (this) {
            if (recordsByNetwork.containsKey(network)) {
                Map<String, DnsRecord> recordMap = recordsByNetwork.get(network);
                addPendingHosts(new ArrayList<>(recordMap.keySet()));
            }
            if (pendingHosts.isEmpty()) {
                return;
            }
        }
        // An empty network string skips the query; getRecord returns null for it as well.
        if (!"".equals(network)) {
            // Queries on the first attempt, after a network change, or 300000 ms after the last
            // empty or failed attempt. Example: a failure at 1,000,000 on the same network blocks
            // queries until 1,300,000.
            if (lastNetworkType == null || !lastNetworkType.equals(network) || System.currentTimeMillis() >= lastQueryTime + (5 * 60 * 1000)) {
                Set<String> hosts;
                synchronized (this) {
                   // A snapshot is taken so that requestIps works on a fixed set while other
                   // threads keep adding hosts.
                   hosts = new HashSet<String>(pendingHosts);
                }

                requestIps(hosts);
            }
        }
    }

    private void requestIps(Set<String> hosts) {
        // This check throws outside the try block, so its RuntimeException reaches the caller,
        // getIpList or RefreshTask, rather than errorListener.
        validateAesConfig();
        String payload = JsonSerializer.toJson(hosts);
        if (!TextUtils.isEmpty(payload)) {
            try {
                String result = DnsHttpClient.query(payload);

                if (!TextUtils.isEmpty(result)) {
                    // A JSONException from parsing is caught below and reported as a server error,
                    // like a ServerException.
                    parseAndStore(result);
                } else {
                    // An empty reply is not an error, but it starts the throttle window just as a
                    // failure does.
                    lastQueryTime = System.currentTimeMillis();
                    lastNetworkType = NetworkType.getCurrent();
                }

            } catch (Exception e) {
                if (errorListener != null) {
                    if (e instanceof IOException) {
                        errorListener.onError(hosts, QueryError.NDQueryIPErrorNetwork, e);
                    } else if (e instanceof ServerException) {
                        errorListener.onError(hosts, QueryError.NDQueryIPErrorServerError, e);
                    } else if (e instanceof JSONException) {
                        errorListener.onError(hosts, QueryError.NDQueryIPErrorServerError, e);
                    } else {
                        errorListener.onError(hosts, QueryError.NDQueryIPErrorUnknown, e);
                    }
                }
                // The throttle is set and the error is reported whether or not an errorListener is
                // registered.
                lastQueryTime = System.currentTimeMillis();
                lastNetworkType = NetworkType.getCurrent();
                DnsStatistics.reportError();
            }
        }
    }

    private void validateAesConfig() {
        if (encryptMode.equals(EncryptMode.AES)) {
            if (TextUtils.isEmpty(aesKey) || TextUtils.isEmpty(aesIv) || TextUtils.isEmpty(aesSecret)) {

                throw new RuntimeException("must init the AES before use...");
            }
        }
    }


    /**
     * Throws JSONException when "dns" is missing or an entry is not an object. An empty array
     * returns without changing anything. Within one reply a repeated host keeps its last entry.
     * Hosts not in the reply keep their old records.
     */
    public void parseAndStore(String result) throws JSONException {
        // Read before parsing, so the reply is stored under the network that was current when this
        // method started.
        String network = NetworkType.getCurrent();
        if (!TextUtils.isEmpty(result)) {
            JSONObject resultJson = new JSONObject(result);
            JSONArray dnsArray = resultJson.getJSONArray("dns");
            if (dnsArray.length() == 0) {
                return;
            }

            Map<String, DnsRecord> cacheMap = new HashMap<>();
            for (int i = 0; i < dnsArray.length(); i++) {
                JSONObject object = dnsArray.getJSONObject(i);
                DnsRecord record = DnsRecord.fromJson(object);
                if (record != null) {
                    cacheMap.put(record.getHost(), record);
                }
            }

            String jsonString;
            synchronized (this) {
                Map<String, DnsRecord> recordMap;
                if (recordsByNetwork.containsKey(network)) {
                    recordMap = recordsByNetwork.get(network);
                    for (String host : cacheMap.keySet()) {
                        recordMap.put(host, cacheMap.get(host));
                    }
                } else {
                    recordMap = cacheMap;
                }
                recordsByNetwork.put(network, recordMap);
                // The index is rebuilt from the whole merged map, not only from the hosts in the
                // reply.
                Map<String, List<DnsRecord>> recordsByIP = buildHostIndex(recordMap);

                if (hostIndex == null) {
                    hostIndex = new HashMap<>();
                }
                hostIndex.put(network, recordsByIP);
                jsonString = JsonSerializer.toJson(recordsByNetwork);
            }
            if (jsonString != null) {
                persistCache(jsonString);
            }
        }
    }

    private Map<String, List<DnsRecord>> buildHostIndex(Map<String, DnsRecord> recordMap) {
        Map<String, List<DnsRecord>> recordsByIP = new HashMap<>();
        for (String key : recordMap.keySet()) {
            DnsRecord dnsRecord = recordMap.get(key);
            for (String ip : dnsRecord.getIps()) {
                List<DnsRecord> list = recordsByIP.get(ip);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(dnsRecord);
                recordsByIP.put(ip, list);
            }
        }
        return recordsByIP;
    }

    /**
     * Runs once from the constructor. The outer JSON object is keyed by network, and each value is
     * parsed again as an object keyed by host whose values are record strings.
     */
    private void loadCache() {
        String raw = PreferenceStore.getInstance().getString("dns_cache");
        if (!TextUtils.isEmpty(raw)) {
            String jsonString;
            try {
                jsonString = CipherUtil.getInstance().decrypt(raw);
            } catch (CipherUtil.CipherException e) {
                String jsonString1;
                synchronized (this) {
                    jsonString1 = JsonSerializer.toJson(recordsByNetwork);
                }
                persistCache(jsonString1);
                return;
            }

            try {
                JSONObject wrapper = new JSONObject(jsonString);

                //load per network
                Iterator<String> iterator;
                iterator = wrapper.keys();
                Iterator<String> iterator2;
                Map<String, Map<String, DnsRecord>> loaded = new HashMap<>();
                while (iterator.hasNext()) {
                    String network = iterator.next();
                    JSONObject jsonObject = new JSONObject(wrapper.getString(network));

                    //load per host
                    iterator2 = jsonObject.keys();
                    Map<String, DnsRecord> recordMap = new HashMap<>();
                    while (iterator2.hasNext()) {
                        String host = iterator2.next();

                        // Host keys that fail DomainValidator are skipped, so they are dropped
                        // from the cache.
                        if (DomainValidator.getInstance().isValid(host)) {
                            String recordJson = jsonObject.getString(host);
                            DnsRecord record = DnsRecord.fromJson(recordJson);
                            if (record != null) {
                                recordMap.put(host, record);
                            }
                        }
                    }
                    loaded.put(network, recordMap);
                }
                // Nothing loaded is applied until every network has parsed; a JSONException at any
                // point leaves the in-memory cache empty.
                if (!loaded.isEmpty()) {
                    Map<String, Map<String, List<DnsRecord>>> map = new HashMap<>();
                    synchronized (this) {
                        for (String key : loaded.keySet()) {
                            Map<String, DnsRecord> recordMap = loaded.get(key);
                            recordsByNetwork.put(key, recordMap);
                            map.put(key, buildHostIndex(recordMap));
                        }
                        // The index map is replaced whole, not merged.
                        this.hostIndex = map;
                    }
                }

            } catch (JSONException e) {
                return;
            }
        }
    }

    /**
     * An empty string or an encryption failure stores null under "dns_cache" rather than keeping
     * the previous value.
     */
    private void persistCache(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                PreferenceStore.getInstance().putString("dns_cache", CipherUtil.getInstance().encrypt(jsonString));
            } catch (CipherUtil.CipherException e) {
                PreferenceStore.getInstance().putString("dns_cache", null);
            }
        } else {
            PreferenceStore.getInstance().putString("dns_cache", null);
        }
    }

    /**
     * Requests a refresh when the current network is a "wifi_" network not yet cached, is
     * "mobile_cellphone", or has no cached map at all.
     */
    public void onNetworkChanged() {
        String network = NetworkType.getCurrent();
        boolean networkChanged = network.equals("mobile_cellphone");

        String jsonString = null;
        synchronized (this) {
            //wifi
            if (network.startsWith("wifi_") &&
                    !recordsByNetwork.keySet().contains(network)) {
                // Only the first other "wifi_" entry in the map's iteration order is dropped, from
                // both maps, before the new wifi network is cached.
                Iterator<String> iterator = recordsByNetwork.keySet().iterator();
                String wifi = null;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.startsWith("wifi_")) {
                        wifi = key;
                        break;
                    }
                }
                if (wifi != null) {
                    recordsByNetwork.remove(wifi);
                    hostIndex.remove(wifi);
                    jsonString = JsonSerializer.toJson(recordsByNetwork);
                }
                networkChanged = true;
            } else if (network.equals("mobile_cellphone")) {
                //mobile cellphone
                networkChanged = true;
            } else if (!recordsByNetwork.containsKey(network)) {
                // nothing cached for this network yet
                networkChanged = true;
            }
        }

        // Called after the synchronized block; scheduleRefresh takes the lock on its own.
        if (networkChanged) {
            scheduleRefresh();
        }

        if (jsonString != null) {
            persistCache(jsonString);
        }
    }

    private void initNetworkMonitor() {
        networkMonitor = new NetworkMonitor();
        networkMonitor.register(appContext);
    }

    /**
     * Looks only at the current network's map, so a host cached under another network reads as
     * missing; an empty host or network returns null.
     */
    public DnsRecord getRecord(String host) {

        DnsRecord record = null;
        String network = NetworkType.getCurrent();

        if (TextUtils.isEmpty(host)) {
            return null;
        }

        if (TextUtils.equals(network, "")) {
            return null;
        }

        synchronized (this) {
            if (recordsByNetwork.containsKey(network)) {
                Map<String, DnsRecord> map = recordsByNetwork.get(network);
                if (map != null && map.containsKey(host)) {
                    record = map.get(host);
                }
            }
        }

        return record;
    }

    /**
     * The flag is checked and set under the lock, so concurrent callers submit one task; calls
     * made while it is pending are dropped rather than queued.
     */
    private void scheduleRefresh() {
        synchronized (this) {
            if (!refreshing) {
                refreshing = true;
                RefreshTask refreshTask = new RefreshTask();
                executor.execute(refreshTask);
            }
        }
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getAesIv() {
        return aesIv;
    }

    public String getAesSecret() {
        return aesSecret;
    }

    public DnsLogger getLogger() {
        return logger;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public static EncryptMode getEncryptMode() {
        return encryptMode;
    }

    /**
     * Clearing the flag in finally lets later refreshes be scheduled even when queryPendingHosts
     * throws, for example from validateAesConfig.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                queryPendingHosts();
            } finally {
                refreshing = false;
            }
        }
    }
}
