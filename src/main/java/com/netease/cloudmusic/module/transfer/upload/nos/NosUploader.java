/*
 * Uploads a local file to an object storage service in resumable chunks and returns the server
 * file id, or a negative status code. upload gets or reuses an upload session through prepareTask
 * and picks hosts with lookupUploadHosts. resumeUpload then asks a host for the stored offset and
 * calls uploadChunks, which posts each chunk through uploadChunk. Session state (token, context,
 * md5) is shared through UploadDao, keyed by the file's absolute path, and host lists are shared
 * per bucket through HostCache.
 */
package com.netease.cloudmusic.module.transfer.upload.nos;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.transfer.common.CancelException;
import com.netease.cloudmusic.module.transfer.common.CancelSignal;
import com.netease.cloudmusic.module.transfer.common.ProgressListener;
import com.netease.cloudmusic.module.upload.db.HostCache;
import com.netease.cloudmusic.module.download.stream.FileHasher;
import com.netease.cloudmusic.module.download.stream.ProgressInputStream;
import com.netease.cloudmusic.module.download.stream.RangeInputStream;
import com.netease.cloudmusic.module.download.stream.RepeatableHttpEntity;
import com.netease.cloudmusic.module.download.stream.ResettableFileInputStream;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.HttpClient;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpPost;
import com.netease.mam.org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONObject;

public class NosUploader {

    /**
     * Convenience overload with no md5, listener or cancel signal, so the md5 is computed whenever
     * no cached session exists.
     */
    public static long upload(File f, String bucketName, String objectName, boolean cache) {
        return upload(f, bucketName, objectName, null, cache, null, null);
    }

    /**
     * Returns the file id on success, otherwise a negative code: -1 for an empty file, -2 when
     * cancelled, -4 for a LogException, -5 or -3 for ApiException codes 1 and 2, and -50 for
     * anything else. Network and token failures further down also yield -3, -5 or -6.
     */
    public static long upload(File f, String bucketName, String objectName, String md5, boolean cache, ProgressListener l, CancelSignal sig) {
        if (f.length() == 0) {
            return -1;
        }

        try {
            UploadInfo info = prepareTask(f, bucketName, objectName, md5, cache, sig);
            if (sig != null && sig.isCancelled()) {
                return -2;
            }
            // The connection count and chunk size both come from the active network, and the count
            // selects the host-cache type in lookupUploadHosts.
            NetworkConfig config = NetworkConfig.fromActiveNetwork();

            //NosUploadHosts操作
            Pair<Integer, ArrayList<String>> pair = lookupUploadHosts(info.getBucketName(), config.getConnectionCount());
            if (sig != null && sig.isCancelled()) {

                return -2;
            }
            // A failed lookup still goes on when it returned older cached hosts; it stops here
            // with -3 or -6 only when no hosts are left at all.
            if (pair.first < 0 && pair.second.size() == 0) {
                return pair.first;
            }
            return resumeUpload(f, info
                    , config.getChunkSize()
                    , pair.second, l, sig);
        } catch (Throwable e) {

            if (e instanceof CancelException) {
                // CancelException code 1 maps to -2, and any other cancel code maps to -50.
                return (((CancelException) e).getCode() == 1) ? -2 : -50;
            }

            if (e instanceof LogException) {
                return -4;
            }

            if (e instanceof ApiException) {
                int code = ((ApiException) e).getCode();
                if (code == 2) {

                    return -3;
                }

                if (code == 1) {

                    return -5;
                }
            }
            return -50;
        }
    }

    /**
     * Reuses the session saved for this path when cache is true, and otherwise opens a new one
     * with the server, saving it if cache is true. The file is hashed, which can observe sig, only
     * when a new session is needed and no md5 was passed in.
     */
    private static UploadInfo prepareTask(File f, String bucketName, String objectName, String md5, boolean cache, CancelSignal sig) throws IOException, NoSuchAlgorithmException {
        UploadDao dao = UploadDao.getInstance();
        String path = f.getAbsolutePath();
        UploadInfo info = null;
        if (cache) {
            info = dao.queryUpload(path);
        }
        if (info == null) {
            if (TextUtils.isEmpty(md5)) {
                md5 = FileHasher.computeMd5(f, sig);
            }
            String name = f.getName();
            int pos = name.lastIndexOf(".");
            // The extension is the text after the last dot, and it is empty when there is no dot
            // or the only dot leads the name: "song.mp3" gives "mp3", while "README" and
            // ".nomedia" give "".
            String extName = pos > 0 ? name.substring(pos + 1) : "";

            //执行服务器接口1,并吧通过处理后的数据存入到缓存中
            info = ApiClient.getMusicRepository().openSession(name, bucketName, extName);
            info.setMd5(md5);
            if (cache) {
                dao.insertUpload(path, info);
            }
        }
        // This runs for cached sessions too, so the current objectName argument always replaces
        // the stored one. resumeUpload later passes this value as the chunk contentType.
        info.setFilePath(objectName);
        return info;
    }

    /**
     * Returns (1, hosts) on success. On failure it returns -3 if the last endpoint threw an
     * IOException and -6 otherwise, paired with whatever hosts were cached, which may be empty.
     */
    private static Pair<Integer, ArrayList<String>> lookupUploadHosts(String bucketName, int conCountLevel) {
        // When a data package is active on connection level 1 or 2, a single fixed host is used,
        // and HostCache is neither read nor written.
        if ((conCountLevel == 1 || conCountLevel == 2) && DataPackageManager.isActive()) {
            ArrayList<String> dataPackageNosHosts = new ArrayList();
            dataPackageNosHosts.add("http://upload-east.storage.example");
            return new Pair(1, dataPackageNosHosts);
        }

        // A change of connection level resets the cache time to 0, so the one-hour freshness test
        // below fails and a fresh lookup is forced.
        if (HostCache.getType(bucketName) != conCountLevel) {
            HostCache.setTime(bucketName, 0);
            HostCache.setType(bucketName, conCountLevel);
        }

        ArrayList<String> uploadHosts = HostCache.getUploadHosts(bucketName);
        if (uploadHosts.size() > 0) {
            // Cached hosts are reused for one hour (3600 * 1000 ms): if saved at time t, they are
            // reused until t + 3,600,000.
            if (HostCache.getTime(bucketName) + 3600 * 1000 > System.currentTimeMillis()) {
                return new Pair<Integer, ArrayList<String>>(1, uploadHosts);
            }
        }

        String lbs = HostCache.getLbs(bucketName);
        // The lbs list saved from the last successful lookup is tried first, then the built-in
        // defaults. The joined string is split on ';' below.
        lbs = TextUtils.isEmpty(lbs) ? "http://lookup.storage.example/route;http://lookup-east.storage.example/route;http://lookup-north.storage.example/route;http://lookup-global.storage.example/route"
                : lbs + ";http://lookup.storage.example/route;http://lookup-east.storage.example/route;http://lookup-north.storage.example/route;http://lookup-global.storage.example/route";        //uploadHosts取不到的情况，取默认值

        HttpClient client = HttpClientFactory.createClient();
        HttpGet httpGet = null;
        Throwable exception = null;
        try {
            // The loop stops at the first endpoint whose reply parses. A missing "lbs" or "upload"
            // key throws, and the next endpoint is tried.
            for (String endpoint : lbs.split(";")) {
                httpGet = null;
                try {
                    Uri uri = Uri.parse(endpoint);
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("version", "1.0");
                    builder.appendQueryParameter("bucketname", bucketName);

                    httpGet = new HttpGet(builder.toString());
                    HttpResponse response = client.execute(httpGet);
                    String strInfo = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(strInfo);
                    HostCache.setLbs(bucketName, json.getString("lbs"));
                    HostCache.setUploadJson(bucketName, json.getJSONArray("upload").toString());

                    HostCache.setTime(bucketName, System.currentTimeMillis());
                    // The hosts are re-read from HostCache after the new JSON and time are stored,
                    // so the next call within an hour skips the network.
                    return new Pair<Integer, ArrayList<String>>(1, HostCache.getUploadHosts(bucketName));
                } catch (Throwable e) {
                    exception = e;
                    e.printStackTrace();
                } finally {
                    // Aborting releases the connection after every endpoint, whether it succeeded
                    // or failed.
                    if (httpGet != null) {
                        httpGet.abort();
                    }
                }
            }
            // Only the last endpoint's failure decides between -3 and -6.
            return new Pair<Integer, ArrayList<String>>(exception instanceof IOException
                    ? -3 : -6, uploadHosts);
        } catch (Throwable t) {
            if (httpGet != null) {
                httpGet.abort();
            }
            throw t;
        }
    }

    // Reports progress of a chunk as progress of the whole file, kept below the file size.
    public static class OffsetProgressListener implements ProgressListener {
        /**
         * The last position reported, in whole-file bytes. It starts at the chunk's offset and
         * advances with each callback.
         */
        private long offset;
        private long totalSize;
        private ProgressListener listener;

        public OffsetProgressListener(long offset, long totalSize, ProgressListener listener) {
            this.offset = offset;
            this.totalSize = totalSize;
            this.listener = listener;
        }

        /**
         * Adds transferredBytes to the last reported position: with offset 1000, total 5000 and
         * transferred 200, it reports 1200. The result is capped at total - 1, unchanged positions
         * are not forwarded, and totalBytes is ignored.
         */
        @Override
        public void onProgress(long transferredBytes, long totalBytes) {
            long offset = this.offset + transferredBytes;
            if (offset >= totalSize) offset = totalSize - 1;
            if (offset == this.offset) return;
            this.offset = offset;
            if (listener != null) listener.onProgress(this.offset, totalSize);
        }
    }

    /**
     * Returns info's file id once every chunk is accepted. A non-empty context means an earlier
     * session may exist on the server, so its offset is fetched first.
     */
    private static long resumeUpload(File f, UploadInfo info, long chunkSize, ArrayList<String> uploadHosts
            , ProgressListener l, CancelSignal sig) {
        String bucketName = info.getBucketName();
        String objectName = info.getObjectName();
        String token = info.getToken();
        String context = info.getContext();

        String path = f.getAbsolutePath();
        long offset = 0;
        if (!TextUtils.isEmpty(context)) {
            offset = fetchUploadOffset(bucketName, objectName, token, context, uploadHosts, sig);
            // -101 means a 403. The token is then refreshed once through the API, where null gives
            // -5 and empty gives -3, saved for this path, and the offset is fetched again.
            if (offset == -101) {
                token = ApiClient.getMusicRepository().getStringByPair(bucketName, objectName);
                if (token == null) return -5;
                if ("".equals(token)) return -3;
                UploadDao.getInstance().updateToken(path, token);
                offset = fetchUploadOffset(bucketName, objectName, token, context, uploadHosts, sig);
            }
            // A second 403 gives -6, and codes other than -100 (-2, -3, -6) pass through. -100
            // means a 404, so the upload restarts at 0 with no context, and the cleared context is
            // saved.
            if (offset < 0) {
                if (offset == -101) {
                    return -6;
                }
                if (offset != -100) {
                    return offset;
                }
                offset = 0;
                context = null;
                UploadDao.getInstance().updateContext(path, context);
            }
        }

        // A server offset past the local file length cannot belong to this file, so the saved
        // session is dropped.
        if (offset > f.length()) {
            UploadDao.getInstance().deleteUpload(path);
            return -6;
        }
        if (sig != null && sig.isCancelled()) {
            return -2;
        }

        offset = uploadChunks(f, bucketName, objectName, token
                , info.getMd5(), info.getFilePath(), context, offset, chunkSize, uploadHosts, l, sig);
        // uploadChunks returns 1 on success. Only success deletes the saved session; after a
        // failure the session stays, so a later call can resume.
        if (offset > 0) {
            UploadDao.getInstance().deleteUpload(path);
            return info.getFileId();
        }
        return offset;
    }

    /**
     * Tries each host up to twice, in list order. It returns the offset on a 200, -101 on a 403,
     * -100 on a 404 and -2 on cancel; any other status or an error moves on to the next attempt.
     */
    private static long fetchUploadOffset(String bucketName, String objectName, String token, String context
            , ArrayList<String> uploadHosts, CancelSignal sig) {
        HttpClient client = HttpClientFactory.createClient();
        HttpGet httpGet = null;
        Throwable exception = null;
        try {
            for (String endpoint : uploadHosts) {
                // The context is appended to the query unencoded, after the bucket and object path
                // segments.
                endpoint = Uri.parse(endpoint).buildUpon().appendPath(bucketName).appendPath(objectName).toString() + "?uploadContext&version=1.0&context=" + context;
                for (int j = 0; j < 2; j++) {
                    if (sig != null && sig.isCancelled()) {
                        return -2;
                    }
                    // Reset on each attempt, so only the final attempt decides the result at the
                    // end. An IOException gives -3, while a non-matching status, or an empty host
                    // list, gives -6.
                    exception = null;
                    httpGet = null;
                    try {
                        httpGet = new HttpGet(endpoint);
                        httpGet.addHeader("x-nos-token", token);
                        HttpResponse resp = client.execute(httpGet);
                        int code = resp.getStatusLine().getStatusCode();
                        if (code == 200) {
                            String strInfo = EntityUtils.toString(resp.getEntity());
                            JSONObject json = new JSONObject(strInfo);
                            return json.getLong("offset");
                        } else if (code == 403) {
                            return -101;
                        } else if (code == 404) {
                            return -100;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        exception = e;
                    } finally {
                        if (httpGet != null) {
                            httpGet.abort();
                        }
                    }
                }
            }
            return exception instanceof IOException ? -3 : -6;
        } catch (Throwable t) {
            if (httpGet != null) {
                httpGet.abort();
            }
            throw t;
        }
    }

    /**
     * Posts the file from offset to its end, taking each next offset and context from the server's
     * reply. It returns 1 as soon as offset reaches the file size, which includes starting there,
     * in which case no request is sent.
     */
    private static int uploadChunks(File f, String bucketName, String objectName, String token
            , String md5, String contentType, String context, long offset, long chunkSize
            , ArrayList<String> uploadHosts, ProgressListener l, CancelSignal sig) {
        boolean complete;
        long fileSize = f.length();
        while (offset < fileSize) {
            // For example, with fileSize 2500, chunkSize 1000 and offset 2000, len is 500 and
            // complete is true, marking the last chunk.
            long len = Math.min(chunkSize, fileSize - offset);
            complete = len + offset >= fileSize;
            int n = uploadHosts.size();
            // Hosts are tried in order for each chunk. A success breaks out, and the next chunk
            // starts again from the first host.
            for (int i = 0; i < n; i++) {
                Uri uri = Uri.parse(uploadHosts.get(i));
                Uri.Builder builder = uri.buildUpon().appendPath(bucketName).appendPath(objectName);
                builder.appendQueryParameter("version", "1.0");
                builder.appendQueryParameter("offset", "" + offset);
                builder.appendQueryParameter("complete", "" + complete);
                if (!TextUtils.isEmpty(context)) {
                    builder.appendQueryParameter("context", context);
                }
                Object[] array = uploadChunk(f, builder.toString(), token, md5
                        , contentType, context, offset, len, l, sig);
                int code = (Integer) array[0];
                // On a 403 the token is refreshed and saved, and the same chunk is retried once on
                // the same host. The new token then stays in use for later hosts and chunks.
                if (code == -101) {
                    token = ApiClient.getMusicRepository().getStringByPair(bucketName, objectName);
                    if (token == null) return -5;
                    if ("".equals(token)) return -3;
                    UploadDao.getInstance().updateToken(f.getAbsolutePath(), token);
                    array = uploadChunk(f, builder.toString(), token, md5
                            , contentType, context, offset, len, l, sig);
                }

                code = (Integer) array[0];
                if (code == 200) {
                    // The loop continues from the offset the server returns rather than from
                    // offset + len.
                    offset = (Long) array[1];
                    context = (String) array[2];
                    break;
                }
                if (code == -2) {
                    return code;
                }
                // A 403 even with a fresh token ends the upload with -6 without trying other
                // hosts.
                if (code == -101) {
                    return -6;
                }
                // Any other failure (-102) moves on to the next host, and failing on the last host
                // gives -6.
                if (i != n - 1) {
                    continue;
                }
                return -6;
            }
        }
        return 1;
    }

    /**
     * Sends bytes [offset, offset + len) of f, with up to two attempts. Slot 0 holds the code: 200
     * with the new offset in slot 1 and the context in slot 2, -101 for a 403, -2 on cancel, or
     * -102 once both attempts fail.
     */
    private static Object[] uploadChunk(File f, String urlString, String token
            , String md5, String contentType, String context, long offset, long len, ProgressListener l, CancelSignal sig) {
        Object[] array = new Object[3];
        HttpClient client = HttpClientFactory.createClient();
        for (int j = 0; j < 2; j++) {
            if (sig != null && sig.isCancelled()) {
                array[0] = -2;
                return array;
            }
            HttpPost httpPost = null;
            ProgressInputStream progressInputStream = null;
            try {
                httpPost = new HttpPost(urlString);
                httpPost.addHeader("x-nos-token", token);
                // The same session md5 is sent with every chunk.
                httpPost.addHeader("Content-MD5", md5);
                if (!TextUtils.isEmpty(contentType)) {
                    httpPost.addHeader("Content-Type", contentType);
                }

                // A fresh stream is built on each attempt. It reads only len bytes starting at
                // offset, and its progress is mapped to whole-file positions.
                progressInputStream = new ProgressInputStream(new RangeInputStream(new ResettableFileInputStream(
                        f), offset, len, true), new OffsetProgressListener(offset, f.length(), l));
                httpPost.setEntity(new RepeatableHttpEntity(progressInputStream, len));

                HttpResponse response = client.execute(httpPost);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String strInfo = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(strInfo);
                    offset = json.getLong("offset");
                    String newContext = json.getString("context");
                    // updated is true when the context is unchanged. Only a new context is written
                    // to UploadDao, so that a later resume uses the newest one.
                    boolean updated = newContext.equals(context);
                    if (!updated) {
                        context = newContext;
                        UploadDao.getInstance().updateContext(f.getAbsolutePath(), newContext);
                    }
                    array[0] = 200;
                    array[1] = offset;
                    array[2] = context;
                    return array;
                } else if (code == 403) {
                    array[0] = -101;
                    return array;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The request is aborted and the stream closed after every attempt, so a retry
                // starts from scratch.
                if (httpPost != null) {
                    httpPost.abort();
                }
                StreamUtils.closeQuietly(progressInputStream);
            }
        }
        array[0] = -102;
        return array;
    }
}
