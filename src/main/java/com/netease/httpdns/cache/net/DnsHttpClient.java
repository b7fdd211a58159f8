/*
 * Sends a query to the HTTP-DNS server and returns its reply text. The server URL comes from
 * manifest meta-data, and the uid and failure count from DnsStatistics are added as URL
 * parameters. In EncryptMode.AES, the body is encrypted with DnsCache's AES key and iv, signed
 * with a SHA-256 of its secret followed by the ciphertext, and the reply is decrypted the same
 * way. A 200 reply resets the failure count. Any other status, or a reply that will not decrypt,
 * becomes a ServerException. PreferenceStore must be initialised first because the context is
 * reached through it.
 */
package com.netease.httpdns.cache.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.httpdns.cache.DnsCache;
import com.netease.httpdns.cache.model.EncryptMode;
import com.netease.httpdns.cache.util.CipherUtil;
import com.netease.httpdns.cache.util.DnsStatistics;
import com.netease.httpdns.cache.util.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Sends a query to the HTTP-DNS server named by the manifest's meta-data
 * {@value #SERVER_META_DATA} and returns its reply, {"dns":[{"host","ips","ttl"}, ...]}.
 */
public class DnsHttpClient {
    public static final String SERVER_META_DATA = "com.netease.httpdns.SERVER";
    /**
     * Milliseconds, applied separately to the connect and to each read.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Throws IOException when no server is set or the connection fails, and ServerException for a
     * non-200 status or an undecryptable reply. It returns the plain reply, which may be empty.
     */
    public static String query(String payload) throws IOException, ServerException {
        String server = getServerUrl();
        if (TextUtils.isEmpty(server)) {
            throw new IOException("no HTTP-DNS server set in " + SERVER_META_DATA);
        }
        Uri.Builder builder = Uri.parse(server).buildUpon();
        // The uid parameter is left out while no user id is set.
        if (!TextUtils.isEmpty(DnsStatistics.getUserId())) {
            builder.appendQueryParameter("uid", DnsStatistics.getUserId());
        }
        // Reports the failures counted since the last successful query, "0" after a success.
        builder.appendQueryParameter("errors", String.valueOf(DnsStatistics.getErrorCount()));

        boolean aes = DnsCache.getEncryptMode() == EncryptMode.AES;
        DnsCache cache = DnsCache.getInstance();
        // Stays the plain payload unless AES mode replaces it with Base64 ciphertext.
        String body = payload;
        HttpURLConnection conn = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            if (aes) {
                body = CipherUtil.aesEncrypt(payload, cache.getAesKey(), cache.getAesIv());
                conn.setRequestProperty("Content-Type", "text/plain");
                // The signature covers the encrypted body, not the plain payload, as lower-case
                // hex.
                conn.setRequestProperty("X-Sign", sha256(cache.getAesSecret() + body));
            } else {
                conn.setRequestProperty("Content-Type", "application/json");
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ServerException(code, conn.getResponseMessage());
            }
            String reply = read(conn.getInputStream());
            // Runs only after a 200 status and a fully read body, so only a successful exchange
            // resets the count.
            DnsStatistics.clearErrors();
            // An empty reply is returned as is, because decrypting it would fail.
            return aes && !TextUtils.isEmpty(reply) ? CipherUtil.aesDecrypt(reply, cache.getAesKey(), cache.getAesIv()) : reply;
        } catch (CipherUtil.CipherException e) {
            // The server did answer 200 here, so this status tells a bad encrypted reply apart
            // from an HTTP error.
            throw new ServerException(HttpURLConnection.HTTP_OK, "bad encrypted reply");
        } finally {
            // Runs on every path, including the thrown ones.
            conn.disconnect();
        }
    }

    /**
     * Null when the meta-data key is absent or the package lookup fails, which query turns into an
     * IOException.
     */
    private static String getServerUrl() {
        Context context = PreferenceStore.getInstance().getContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getString(SERVER_META_DATA) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks, then decodes the whole body as UTF-8 so
     * multi-byte characters split across chunks stay intact.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte gives two digits even for negative values, so -1 becomes "ff" and
                // the result is always 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is reported as an unchecked error.
            throw new IllegalStateException(e);
        }
    }
}
