/*
 * Binds a server socket on the first free port from a fixed list, records that port through
 * DebugModeUtils and starts one ListenerThread, which accepts connections and submits a
 * ClientHandler per socket to NeteaseAsyncTask. Each handler reads the request head up to the
 * blank line, parses the query string and any Range header, then takes one of three branches:
 * relaying a remote url= target, serving a local filepath= file with its own headers, or answering
 * a liveness path. getProxyUrl builds URLs for the file branch. Every branch ends in release,
 * which closes the handler's input and socket.
 */
package com.netease.cloudmusic.utils;

import android.net.Uri;
import android.util.Log;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpRequestBase;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

// Local HTTP proxy serving audio to the media player and DLNA renderers

public class MusicProxyServer {
    /**
     * Sent as the Server header in both responses this class builds itself.
     */
    private static String SERVER_NAME = "SampleAudioServer";

    /**
     * Shared with ListenerThread; if every port in the list fails to bind, this and proxyThread
     * stay null.
     */
    private ServerSocket serverSocket = null;
    private ListenerThread proxyThread = null;

    private static MusicProxyServer instance = null;

    private MusicProxyServer() {
        // try the preferred ports in order, 0 falls back to any free port
        int serverPort = 0;
        int[] ports = {61323, 50123, 49387, 39783, 25023, 16384, 9489, 8732, 6467, 5390, 4678, 3557, 2878, 0};
        for (int port : ports) {
            serverPort = port;
            try {
                serverSocket = new ServerSocket(serverPort);
                // For the 0 entry this reads back the port the system picked, which is the value
                // stored and advertised.
                serverPort = serverSocket.getLocalPort();
                if (serverPort <= 0) {
                    continue;
                }
                DebugLogger.log("MusicProxy", "listen on localPort:" + serverPort);
                // Stored so the static getPort can answer without holding the instance.
                DebugModeUtils.setProxyPort(serverPort);
                proxyThread = new ListenerThread();
                proxyThread.start();
                // Stops at the first successful bind, so at most one listener thread is started.
                break;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public static int getPort() {
        return DebugModeUtils.getProxyPort();
    }

    /**
     * Synchronized so concurrent first calls cannot bind two sockets and start two listeners.
     */
    public static synchronized MusicProxyServer getInstance() {
        if (instance == null) {
            instance = new MusicProxyServer();
        }
        return instance;
    }

    public String getHost(boolean normal) {
        return NeteaseMusicUtils.getHostAddress(normal);
    }

    /**
     * Example: "/sdcard/a b.mp3" becomes "...:port/mp3?filepath=%2Fsdcard%2Fa+b.mp3"; the handler
     * only looks at the query, and URLDecoder.decode turns it back into the path.
     */
    public String getProxyUrl(String fileName) {
        return "http://" + getHost(true) + ":" + getPort() + "/mp3?filepath=" + URLEncoder.encode(fileName);
    }

    private class ClientHandler implements Runnable {
        /**
         * Used both for reading the request head and for copying the body in 8 KiB chunks.
         */
        private byte[] buffer = new byte[8192];

        /**
         * Set by release and checked inside the copy loops so they stop once the handler is torn
         * down.
         */
        private boolean stopped = false;

        private boolean ranged = false;
        private long rangeStart;
        /**
         * -1 means an open-ended range such as "bytes=100-".
         */
        private long rangeEnd = -1;

        private Socket socket = null;
        private InputStream input = null;

        public ClientHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("ProxyThread#" + this);
            Log.d("MusicProxy", "proxyThread:" + Thread.currentThread().getName());
            try {
                boolean first = true;
                StringBuffer sb = new StringBuffer();
                String shouldReadUntilAppear = "\r\n\r\n";
                String request = null;
                // Only the first chunk is checked for a GET or HEAD prefix (case-insensitive);
                // anything else returns at once and the finally block closes the socket. End of
                // stream before the blank line leaves a partial head in sb.
                while (true) {
                    int count = socket.getInputStream().read(buffer);
                    if (count == -1) {
                        break;
                    }
                    String chunk = new String(buffer, 0, count);
                    Log.d("MusicProxy", "read from mediaplayer:" + chunk);
                    if (first) {
                        if (!(chunk.toUpperCase().startsWith("GET ") || chunk.toUpperCase().startsWith("HEAD "))) {
                            return;
                        }
                    }
                    sb.append(chunk);
                    if (sb.toString().contains(shouldReadUntilAppear)) {
                        break;
                    }
                    if (stopped) return;
                    first = false;
                }
                request = sb.toString();
                if (StringUtils.isBlank(request)) return;
                // "GET /mp3?filepath=x HTTP/1.1" gives "/mp3?filepath=x"; with no '?', indexOf is
                // -1, so substring(0) takes the whole URL as params.
                String requestUrl = request.split(" ")[1];
                String params = requestUrl.substring(requestUrl.indexOf("?") + 1);
                String[] paramArray = params.split("&");

                // The match is case-sensitive. "Range: bytes=100-199" yields start 100, end 199;
                // "bytes=100-" splits to ["100"] because trailing empty strings are dropped, so
                // end is -1.
                int rangeIndex = request.indexOf("Range:");
                ranged = rangeIndex != -1;
                if (ranged) {
                    String rangeStr = request.substring(rangeIndex + "Range".length() + 1, request.indexOf("\r\n", rangeIndex)).trim();
                    String[] range = rangeStr.split("=")[1].split("-");
                    this.rangeStart = Long.parseLong(range[0]);
                    this.rangeEnd = range.length == 1 ? -1 : Long.parseLong(range[1]);
                }

                // for listening test
                if (params.contains("url=")) {
                    // The target URL arrives percent-encoded in the query and is decoded only when
                    // the request is built.
                    Log.d("MusicProxy", "begin request listeningTest");
                    String url = null;
                    try {
                        for (String param : paramArray) {
                            if (param.startsWith("url=")) {
                                url = param.split("=")[1];
                                break;
                            }
                        }
                        DefaultHttpClient client = HttpClientFactory.createHttpClient();
                        HttpRequestBase httpGet = new HttpGet(URLDecoder.decode(url));
                        if (ranged) {
                            // Forwards the client's range in the same form it arrived, open-ended
                            // or closed.
                            httpGet.addHeader("Range", rangeEnd == -1 ? String.format(Locale.US, "bytes=%d-", rangeStart) : String.format(Locale.US, "bytes=%d-%d", rangeStart, rangeEnd));
                        }
                        httpGet.addHeader("User-Agent", "stagefright/1.2(proxy)forwebview");
                        String apiHost = Uri.parse(ApiRequest.apiBase).getHost();
                        // The cookie header is attached only when the target host equals the API
                        // base host, compared ignoring case.
                        if (apiHost != null && apiHost.equalsIgnoreCase(Uri.parse(URLDecoder.decode(url)).getHost())) {
                            httpGet.addHeader("Cookie", ApiRequest.getCookieHeader());
                        }
                        httpGet.addHeader("Referer", ApiRequest.apiBase);
                        httpGet.addHeader("Connection", "close");
                        HttpResponse response = client.execute(httpGet);
                        input = response.getEntity().getContent();
                        Header first1 = response.getFirstHeader("Content-Type");
                        // Any status other than 200 or 206 ends the exchange without writing
                        // anything back to the client.
                        if (!(response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 206)) return;
                        // Only media-like content types are relayed; any other type falls through
                        // to the return below with no response sent.
                        if (first1 != null && (first1.getValue().startsWith("audio/") || first1.getValue().startsWith("video/") || first1.getValue().equalsIgnoreCase("application/octet-stream") || first1.getValue().equalsIgnoreCase("application/ogg"))) {

                            // The upstream status line and all headers are copied verbatim, so
                            // length and range headers reach the player unchanged.
                            socket.getOutputStream().write((response.getStatusLine().toString() + "\r\n").getBytes());
                            final Header[] headers = response.getAllHeaders();
                            for (Header header : headers) {
                                socket.getOutputStream().write((header.getName() + ": " + header.getValue() + "\r\n").getBytes());
                            }
                            socket.getOutputStream().write("\r\n".getBytes());

                            // Copies until the upstream stream ends or release has set stopped.
                            while (true) {
                                int count = input.read(buffer);
                                if (count == -1) {
                                    return;
                                }
                                if (stopped) {
                                    return;
                                }
                                socket.getOutputStream().write(buffer, 0, count);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        release();
                    }
                    return;
                }

                // Reached only when the query has no "url=", because the branch above always
                // returns.
                if (params.contains("filepath=")) {
                    Log.d("MusicProxy", "begin request dlna");
                    try {
                        String filePath = null;
                        for (String param : paramArray) {
                            if (param.startsWith("filepath=")) {
                                filePath = param.split("=")[1];
                                break;
                            }
                        }

                        if (filePath == null) return;
                        filePath = URLDecoder.decode(filePath);
                        File file = new File(filePath);
                        // only songs on the storages (local music, downloads, cache) are served
                        boolean inStorage = false;
                        for (String mount : NeteaseMusicUtils.getStorageMounts()) {
                            // The separator is appended so that a mount such as "/sdcard" does not
                            // match "/sdcardX/a.mp3".
                            inStorage |= file.getCanonicalPath().startsWith(new File(mount).getCanonicalPath() + File.separator);
                        }
                        if (!inStorage) return;

                        // Example with a 1000-byte file: "100-199" gives 100 bytes, "100-" gives
                        // 900, and no range gives 1000.
                        long contentLength = file.length();
                        if (ranged) {
                            contentLength = rangeEnd != -1 ? (rangeEnd - rangeStart + 1) : (file.length() - rangeStart);
                        }

                        // Gives Content-Range a concrete last byte: for 1000 bytes this is 999.
                        if (rangeEnd == -1) {
                            rangeEnd = (int)(file.length() - 1);
                        }

                        final BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
                        input = fis;
                        // The reason phrase is "OK" even for 206.
                        socket.getOutputStream().write(new StringBuilder().append("HTTP/1.1 ").append(ranged ? 206 : 200).append(" OK").append("\r\n").toString().getBytes());
                        socket.getOutputStream().write(("Content-Length: " + contentLength + "\r\n").getBytes());
                        // Sent as audio/mpeg whatever the file actually contains.
                        socket.getOutputStream().write(("Content-Type: audio/mpeg\r\n").getBytes());
                        socket.getOutputStream().write(("Accept-Ranges: bytes\r\n").getBytes());
                        socket.getOutputStream().write(("Server: " + SERVER_NAME + "\r\n").getBytes());
                        if (ranged) {
                            socket.getOutputStream().write(String.format(Locale.US, "Content-Range: bytes %d-%d/%d\r\n", rangeStart, rangeEnd, file.length()).getBytes());
                            // Skips to rangeStart only after the headers are written, so the first
                            // body byte is at the requested offset.
                            fis.skip(rangeStart);
                        }
                        socket.getOutputStream().write(("\r\n").getBytes());

                        long remaining = contentLength;
                        while (true) {
                            // Reads are capped by remaining, so a closed range stops at rangeEnd;
                            // once remaining reaches 0 the count is forced to -1 and the loop
                            // ends.
                            int count = remaining > 0 ? fis.read(buffer, 0, (int) Math.min(buffer.length, remaining)) : -1;
                            if (count == -1) {
                                fis.close();
                                return;
                            }
                            if (stopped) {
                                return;
                            }
                            socket.getOutputStream().write(buffer, 0, count);
                            remaining -= count;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        release();
                    }
                }

                // for check if service is ok
                Uri uri = Uri.parse(requestUrl);
                // Liveness check: a first path segment of "something", ignoring case, gets a fixed
                // body.
                if (uri.getPathSegments().get(0).equalsIgnoreCase("something")) {
                    byte[] data = NeteaseMusicUtils.encodeString("i am alive").getBytes();
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n").getBytes());
                    // The length is taken from the encoded bytes, not from the original string.
                    socket.getOutputStream().write(("Content-Length: " + data.length + "\r\n").getBytes());
                    socket.getOutputStream().write(("Server: " + SERVER_NAME + "\r\n\r\n").getBytes());
                    socket.getOutputStream().write(data);
                    return;
                }
                // Any other request gets no reply; the finally block closes the socket.
                return;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                release();
            }
        }

        /**
         * Sets stopped and closes the input and the socket, nulling each field so the repeated
         * calls from the nested and outer finally blocks do nothing.
         */
        private void release() {
            Log.d("MusicProxy", "clean#" + this);
            stopped = true;
            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private class ListenerThread extends Thread {
        private boolean stopped = false;

        @Override
        public void run() {
            Thread.currentThread().setName("MainProxyThread");
            // An accept failure is logged and the loop continues; after interrupt closes the
            // socket, accept throws and the stopped flag ends the loop.
            while (!stopped) {
                Socket socket;
                try {
                    socket = serverSocket.accept();
                    // Each connection runs on its own task, so a long stream does not block
                    // further accepts.
                    NeteaseAsyncTask.submit(new ClientHandler(socket));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void interrupt() {
            // Closing the server socket unblocks the pending accept, which a thread interrupt
            // alone does not do.
            super.interrupt();
            try {
                serverSocket.close();
            } catch (Exception e) {
            }
            stopped = true;
        }
    }
}
