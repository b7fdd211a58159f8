/*
 * Runs the DNS cache against an HTTP server on the loopback address that answers every requested
 * host with the same two IPs and counts each request, so a test can tell a cache hit from a
 * network query. setUp starts that server, points the cache at it through manifest meta-data,
 * clears the singletons left by earlier tests and initialises the cache without encryption.
 * storeRecord plants a backdated record in the preference store before the cache is first created,
 * which is how the expired and expiring cases are set up. The reply status can be switched to 500
 * to make queries fail.
 */
package com.netease.httpdns.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.netease.httpdns.cache.model.CacheStatus;
import com.netease.httpdns.cache.model.DnsRecord;
import com.netease.httpdns.cache.model.EncryptMode;
import com.netease.httpdns.cache.model.QueryError;
import com.netease.httpdns.cache.net.DnsHttpClient;
import com.netease.httpdns.cache.util.CipherUtil;
import com.netease.httpdns.cache.util.JsonSerializer;
import com.netease.httpdns.cache.util.NetworkType;
import com.netease.httpdns.cache.util.PreferenceStore;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The cache in front of a local HTTP-DNS server: misses and expired records query it, fresh and
 * expiring records are served from the cache, and a failed query leaves a pause before the next.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsCacheTest {
    /**
     * The list every reply carries, compared with what getIpList returns.
     */
    private static final List<String> IPS = Arrays.asList("10.0.0.1", "10.0.0.2");
    private HttpServer server;
    /**
     * Counts requests that reached the handler; a count that stays the same proves the answer came
     * from the cache.
     */
    private final AtomicInteger queries = new AtomicInteger();
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/d", exchange -> {
            queries.incrementAndGet();
            // every asked host gets the same two ips
            JSONArray dns = new JSONArray();
            try {
                // The request is read as JSON with a "domains" array; a body without it ends in
                // JSONException, which the handler turns into an IllegalStateException.
                JSONArray domains = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("domains");
                for (int i = 0; i < domains.length(); i++) {
                    // A ttl of 600 seconds keeps fresh answers valid for the length of any test.
                    dns.put(new JSONObject().put("host", domains.getString(i)).put("ips", new JSONArray(IPS)).put("ttl", 600));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = new JSONObject(Collections.singletonMap("dns", dns)).toString().getBytes(StandardCharsets.UTF_8);
            // The chosen status is sent and the body is still written with it, even for a 500
            // reply.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(DnsHttpClient.SERVER_META_DATA, "http://localhost:" + server.getAddress().getPort() + "/d");
        // Writes the meta-data into the shadowed package info, so the client finds the server URL
        // as if it came from the manifest.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        // The cache, the store and the cipher are singletons that would otherwise keep state from
        // an earlier test; nulling them makes init build them again from this context.
        for (Class<?> c : new Class<?>[]{DnsCache.class, PreferenceStore.class, CipherUtil.class}) {
            setStatic(c, "instance", null);
        }
        // Must run after the meta-data and the reset, or the cache would not see this test's
        // server.
        DnsCache.init(context, EncryptMode.NONE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Works only on a static field with exactly this name, since getDeclaredField throws when
     * there is none.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Stores a record of the current network received ageSeconds ago, as an earlier run would. */
    private void storeRecord(String host, String ip, long ttl, long ageSeconds) throws Exception {
        PreferenceStore.init(RuntimeEnvironment.getApplication());
        Map<String, DnsRecord> records = new HashMap<>();
        records.put(host, new DnsRecord(host, new ArrayList<>(Collections.singletonList(ip)), ttl,
                System.currentTimeMillis() - ageSeconds * 1000));
        Map<String, Map<String, DnsRecord>> byNetwork = new HashMap<>();
        // Records are grouped by network type, so the record is filed under the network that is
        // current when the cache loads.
        byNetwork.put(NetworkType.getCurrent(), records);
        // Written in the same serialised and ciphered form the cache reads, under the "dns_cache"
        // key.
        PreferenceStore.getInstance().putString("dns_cache", CipherUtil.getInstance().encrypt(JsonSerializer.toJson(byNetwork)));
    }

    @Test
    public void missQueriesServerThenServesFromCacheAndSurvivesRestart() throws Exception {
        DnsCache cache = DnsCache.getInstance();
        assertEquals(IPS, cache.getIpList("api.example.com"));
        assertEquals(IPS, cache.getIpList("api.example.com"));
        // The first call missed and queried; the second was served from the cache, so the server
        // saw a single request.
        assertEquals(1, queries.get());
        assertEquals(CacheStatus.CACHED, cache.getCacheStatus("api.example.com"));

        cache.removeIp("api.example.com", "10.0.0.1");
        // An IP literal is returned as null without any query.
        assertNull("ip literals are not looked up", cache.getIpList("10.0.0.9"));

        // Nulling the singleton stands for an app restart: the new cache loads from the preference
        // store, which still reflects the removal, and asks the server nothing.
        setStatic(DnsCache.class, "instance", null);
        List<String> reloaded = DnsCache.getInstance().getIpList("api.example.com");
        assertEquals(Collections.singletonList("10.0.0.2"), reloaded);
        assertEquals(1, queries.get());
    }

    @Test
    public void expiredRecordBlocksOnQuery() throws Exception {
        // ttl 60 s and age 120 s: the record ran out 60 s ago.
        storeRecord("api.example.com", "10.9.9.9", 60, 120);
        DnsCache cache = DnsCache.getInstance();
        assertEquals(CacheStatus.EXPIRED, cache.getCacheStatus("api.example.com"));
        // Without permission to use expired records, the call waits for a fresh query and returns
        // its answer.
        assertEquals(IPS, cache.getIpList("api.example.com"));
        assertEquals(1, queries.get());
        assertEquals(CacheStatus.CACHED, cache.getCacheStatus("api.example.com"));
    }

    @Test
    public void expiredRecordIsServedWhenAllowedAndRefreshed() throws Exception {
        storeRecord("api.example.com", "10.9.9.9", 60, 120);
        DnsCache cache = DnsCache.getInstance();
        // With expired records allowed, the stale IP comes back at once and the refresh runs
        // elsewhere, so the test polls until the status turns CACHED.
        cache.setUseExpiredCache(true);
        assertEquals(Collections.singletonList("10.9.9.9"), cache.getIpList("api.example.com"));
        waitFor(() -> cache.getCacheStatus("api.example.com") == CacheStatus.CACHED);
        assertEquals(IPS, cache.getIpList("api.example.com"));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s; the final assert checks the condition again, so a
        // timeout fails the test instead of passing silently.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void expiringRecordIsServedWhileRefreshing() throws Exception {
        // ttl 100 s and age 80 s: 20 s are left, so the record is still valid but close to its
        // end.
        storeRecord("api.example.com", "10.9.9.9", 100, 80);
        DnsCache cache = DnsCache.getInstance();
        assertEquals("EXPIRING reads as cached", CacheStatus.CACHED, cache.getCacheStatus("api.example.com"));
        assertEquals(Collections.singletonList("10.9.9.9"), cache.getIpList("api.example.com"));
        // The stale answer triggers a background refresh, seen here as the one query.
        waitFor(() -> queries.get() == 1);
    }

    @Test
    public void joiningANewWifiLooksTheHostsUpAgain() throws Exception {
        DnsCache cache = DnsCache.getInstance();
        assertEquals(IPS, cache.getIpList("api.example.com"));
        // the phone joins a Wi-Fi network that nothing is cached for yet
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The broadcast is delivered only when the main looper is idled; the second query shows
        // the cache keeps a separate record set for the new network.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        waitFor(() -> queries.get() == 2);
    }

    @Test
    public void serverErrorIsReportedAndNotRetriedAtOnce() throws Exception {
        // The server now fails every query.
        status = 500;
        DnsCache cache = DnsCache.getInstance();
        AtomicReference<QueryError> error = new AtomicReference<>();
        cache.setErrorListener((hosts, queryError, e) -> {
            assertTrue(hosts.contains("api.example.com"));
            error.set(queryError);
        });

        // The listener is called with the hosts and the error type, and the lookup itself returns
        // null.
        assertNull(cache.getIpList("api.example.com"));
        assertEquals(QueryError.NDQueryIPErrorServerError, error.get());
        // A second miss inside the pause after a failure does not reach the server, so the count
        // stays at 1.
        assertNull(cache.getIpList("api.example.com"));
        assertEquals("the second miss waits out the pause", 1, queries.get());
    }
}
