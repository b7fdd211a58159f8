package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.ReflectUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpRequestBase;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MyVideoView extends VideoView {

    private float downX;
    private float downY;
    /**
     * True from DOWN until the finger moves more than 5 dp or a second DOWN arrives within
     * doubleTapInterval; it decides whether UP schedules tapRunnable.
     */
    private boolean tapPending;
    private boolean doubleTapped;
    private MvMediaController controller;
    private boolean fullScreen = false;
    private boolean seekingHorizontal;
    /**
     * Target position in ms. It starts at the current playback position on DOWN and is moved by
     * each horizontal drag step.
     */
    private int seekPosition;
    private int startVolume;
    private boolean adjustingVolume;
    private float volumeStartY;
    private float lastX;
    private float lastY;
    /**
     * Time of the last DOWN that could start a tap; a DOWN less than doubleTapInterval (200 ms)
     * later counts as a double tap.
     */
    private long lastTapTime = 0;
    private int doubleTapInterval = 200;
    private MvProxyServerThread proxyServer;
    /** The scheme setVideoURI was given for each proxied host */
    private final Map<String, String> proxiedHosts = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Replays a single tap as a synthetic ACTION_DOWN at (0,0) sent to onTouchEvent, the base
     * VideoView touch handling, which dispatchTouchEvent never calls. It is posted on UP and
     * removed if a second tap or a drag follows within 200 ms.
     */
    private Runnable tapRunnable = new Runnable() {
        @Override
        public void run() {
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 1);
            onTouchEvent(event);
            event.recycle();
        }
    };

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        // The cast requires an MvMediaController, and the first DOWN already reads its volume, so
        // it must be set before the view is touched.
        this.controller = (MvMediaController) controller;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public MyVideoView(Context context) {
        this(context, null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {// 触摸开始，产生三种结果，点击，动作或无效点击
            seekPosition = getCurrentPosition();
            tapPending = true;
            downX = lastX = ev.getX();
            downY = lastY = volumeStartY = ev.getY();
            startVolume = controller.getCurrentVolumePercent();
            // A second DOWN within 200 ms of the previous one drops the pending single tap and
            // marks a double tap, which UP then acts on. lastTapTime goes back to 0, so a third
            // quick tap starts over.
            if (System.currentTimeMillis() - lastTapTime < doubleTapInterval) {
                getHandler().removeCallbacks(tapRunnable);
                lastTapTime = 0;
                tapPending = false;
                doubleTapped = true;
            } else {
                lastTapTime = System.currentTimeMillis();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // tap
            if (tapPending) {
                // The single tap is delayed by doubleTapInterval so that a following DOWN can
                // still cancel it.
                getHandler().postDelayed(tapRunnable, doubleTapInterval);
            } else if (doubleTapped) {
                controller.toggleFullScreen();
            }
            // seek finish
            if (seekingHorizontal) {
                controller.finishSeek();
            }
            // The drag mode ends with the finger, so the next gesture chooses seek or volume
            // afresh.
            adjustingVolume = false;
            seekingHorizontal = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // moved out of the tap range, so cancel the tap
            if (Math.abs(downX - ev.getX()) > NeteaseMusicUtils.dpToPx(5) || Math.abs(downY - ev.getY()) > NeteaseMusicUtils.dpToPx(5)) {
                tapPending = false;
                doubleTapped = false;
                getHandler().removeCallbacks(tapRunnable);
                // Angle of this move step in degrees, measured from the previous event and not
                // from DOWN: 0 is horizontal and 90 vertical. Steps between 11 and 79 degrees
                // change nothing.
                int swipeFactor = computeSwipeAngle(ev.getX(), ev.getY(), lastX, lastY);
                boolean seekOrAdjust = false;
                // Once a drag has chosen seek or volume, the other mode stays locked out until UP.
                // A step must also move more than 0.2 px along its axis to count.
                if (swipeFactor <= 10) {
                    // seek
                    seekOrAdjust = !adjustingVolume && (Math.abs(ev.getX() - lastX) > 0.2);
                    if (seekOrAdjust) {
                        seekingHorizontal = true;
                        adjustingVolume = false;
                    }
                } else if (swipeFactor >= 80) {
                    // volume
                    seekOrAdjust = !seekingHorizontal && (Math.abs(ev.getY() - lastY) > 0.2);
                    if (seekOrAdjust) {
                        // On entering volume mode, the baseline moves to this point and the
                        // current volume, so the change counts from where the vertical drag began.
                        if (!adjustingVolume) {
                            volumeStartY = ev.getY();
                            startVolume = controller.getCurrentVolumePercent();
                        }
                        adjustingVolume = true;
                        seekingHorizontal = false;
                    }
                }
                if (seekOrAdjust) {
                    // between 0~10 degree
                    if (seekingHorizontal) {
                        // Each pixel of horizontal movement shifts the target by 100 ms, so a 30
                        // px step to the right adds 3000 ms. The sign of step tells the controller
                        // forward or back.
                        float step = (ev.getX() - lastX) / 10 * 1000;
                        seekPosition += step;
                        controller.showFastForward(seekPosition, step >= 0);
                    }
                    // between 80~90 degree
                    else if (adjustingVolume) {
                        // percentage of the view height swept since the volume drag started
                        float step = (volumeStartY - ev.getY()) * 100f / getMeasuredHeight();
                        // Example: with a height of 600 px, a finger 3 px above volumeStartY gives
                        // 0.5, which is raised to 1, and 60 px gives 10. Because step is measured
                        // from volumeStartY, adjustVolume receives the total change against
                        // startVolume.
                        if ((step < 1f && step > 0) || (step < 0 && step > -1)) {
                            // a small sweep still counts as one step up or down
                            step = step > 0 ? 1 : -1;
                        }
                        // The (int) cast truncates toward zero, so 9.8 becomes 9.
                        controller.adjustVolume(startVolume, (int) step);
                    }
                }
            }
            // lastX and lastY update on every MOVE, even inside the tap range, so angles and steps
            // are taken per event.
            lastX = ev.getX();
            lastY = ev.getY();
        }
        // Every event is consumed, and super.dispatchTouchEvent is never called.
        return true;
    }

    private int computeSwipeAngle(float touchX, float touchY, float lastTouchX,
                                  float lastTouchY) {
        float dx = Math.abs(touchX - lastTouchX);
        float dy = Math.abs(touchY - lastTouchY);
        // This is asin(dy / hypotenuse) in degrees. For example, dx 10 and dy 0 give 0, dx 1 and
        // dy 10 give about 84, and equal dx and dy give 45. When dx and dy are both 0 the ratio is
        // NaN and Math.round returns 0.
        float factor = (float) (Math.asin(dy / Math.sqrt(dx * dx + dy * dy)) / Math.PI * 180);
        return Math.round(factor);
    }

    /**
     * Stops only the listening thread; client threads that are already streaming run until their
     * transfer ends or fails.
     */
    public void stopProxy() {
        if (proxyServer != null) {
            proxyServer.interrupt();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
    }

    /**
     * After the base call sets up the player, reads VideoView's mMediaPlayer and that player's
     * mEventHandler by reflection. If both exist, it builds a new MediaPlayer$EventHandler on the
     * same looper and installs it in place of the old one.
     */
    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        super.setVideoURI(uri, headers);
        final MediaPlayer player = (MediaPlayer) ReflectUtils.getField(VideoView.class, this, "mMediaPlayer");
        if (player != null) {
            final Handler playerHandler = (Handler) ReflectUtils.getField(MediaPlayer.class, player, "mEventHandler");
            if (playerHandler != null) {
                // replace the player's event handler with one whose callback swallows runtime exceptions
                try {
                    Class<?> eventHandlerClass = HttpInstrumentation.forName("android.media.MediaPlayer$EventHandler");
                    Class<?>[] paramTypes = new Class[]{
                            MediaPlayer.class, MediaPlayer.class, Looper.class
                    };
                    // The constructor's two MediaPlayer arguments are passed as null; only the
                    // looper comes from the old handler.
                    Object[] args = new Object[]{
                            null, null, playerHandler.getLooper()
                    };
                    // Handler.dispatchMessage runs mCallback first and skips the handler's own
                    // handleMessage when the callback returns true. Each message is therefore
                    // handled by the old handler, with any RuntimeException printed instead of
                    // thrown on the looper thread.
                    Handler.Callback cb = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                playerHandler.handleMessage(msg);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    };
                    Constructor<?> ctor = eventHandlerClass.getConstructor(paramTypes);
                    ctor.setAccessible(true);
                    Handler handler = (Handler) ctor.newInstance(args);
                    ReflectUtils.setField(Handler.class, "mCallback", handler, cb);
                    ReflectUtils.setField(MediaPlayer.class, "mEventHandler", player, handler);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setVideoURI(Uri uri) {
        // Remote URIs go through the loopback proxy; every other scheme is played directly.
        if (uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
            // One proxy thread serves all videos, and a new one starts only when none exists or
            // the old one was stopped.
            if (proxyServer == null || !proxyServer.isRunning()) {
                try {
                    proxyServer = new MvProxyServerThread();
                    proxyServer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    PlaybackDialogs.showToast(getContext(), R.string.unlimitFlowMvProxyError);
                    super.setVideoURI(uri);
                    return;
                }
            }
            // route through the local proxy over http; the original host goes as the last query part
            String host = uri.getHost();
            if (host != null) {
                // The host must be recorded before the player connects, because client threads
                // reject hosts that are not in this map.
                proxiedHosts.put(host, uri.getScheme());
            }
            String proxyUri = uri.buildUpon().scheme("http").build().toString().replaceFirst(host, "127.0.0.1:" + proxyServer.getPort());
            if (proxyUri.lastIndexOf("?") != -1) {
                proxyUri += "&";
            } else {
                proxyUri += "?&";
            }
            // The host is URL-encoded so it stays one query part; the client thread decodes it.
            proxyUri += URLEncoder.encode(host);
            Uri proxyUriObj = Uri.parse(proxyUri);
            if (proxyUriObj != null) {
                super.setVideoURI(proxyUriObj);
            }
        } else {
            super.setVideoURI(uri);
        }
    }

    @Override
    public void setVideoPath(String path) {
        // Errors from the base call are not passed on. An IllegalStateException is logged under
        // event cm_8 with its stack trace and the path, while any other RuntimeException is only
        // printed.
        try {
            super.setVideoPath(path);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Map<String, String> params = new HashMap<String, String>();
            StringWriter strWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(strWriter);
            e.printStackTrace(writer);
            params.put("exception", strWriter.toString());
            writer.close();
            params.put("path", path);
            LogWriter.logWithParams("cm_8", params);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In full screen the view takes the whole display width. The height is the full display
        // height in landscape and the size offered by the parent otherwise; the video's own size
        // is not used.
        if (fullScreen) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = dm.heightPixels;
            } else {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Listens on a loopback port and starts one client thread per accepted connection until
     * interrupt is called.
     */
    class MvProxyServerThread extends Thread {
        private ServerSocket serverSocket;
        private boolean stopped = false;
        private int port;

        public MvProxyServerThread() throws IOException {
            serverSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
            port = serverSocket.getLocalPort();
        }

        public int getPort() {
            return port;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("MvMainProxyThread");
            // accept blocks until a connection arrives. interrupt closes the socket so that accept
            // throws, and the loop ends once stopped is set; other failed accepts are printed and
            // the loop goes on.
            while (!stopped) {
                try {
                    Socket socket = serverSocket.accept();
                    MvProxyClientThread thread = new MvProxyClientThread(socket);
                    thread.start();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (UndeclaredThrowableException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns false once interrupt has run or the thread has ended, which makes setVideoURI
         * start a new proxy.
         */
        public boolean isRunning() {
            return super.isAlive() && !stopped;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            try {
                serverSocket.close();
            } catch (Throwable t) {
            }
            stopped = true;
        }
    }

    /**
     * Serves one connection from the player. It reads the request head, maps it back to the
     * original URL, performs the GET upstream, and writes the upstream status line, headers and
     * body back to the player.
     */
    class MvProxyClientThread extends Thread {
        private byte[] buffer = new byte[8 * 1024];
        private Socket clientSocket;
        private InputStream upstream;
        private boolean stopped = false;

        public MvProxyClientThread(Socket clientSocket) {
            this.clientSocket = clientSocket;
        }

        @Override
        public void run() {
            String url = null;
            Thread.currentThread().setName("MvProxyThread#" + this);
            try {
                // On a non-Wi-Fi network with the Wi-Fi-only setting on (it defaults to on), the
                // connection is closed without any reply.
                if (!NetworkUtils.isWifiConnected() && AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true)) {
                    return;
                }
                if (!NeteaseMusicUtils.isOfflineMode() && NeteaseMusicUtils.isNetworkAvailable()) {
                    StringBuffer headerBuffer = new StringBuffer();
                    // Reads 8 KB chunks until the blank line that ends the request head, or until
                    // the end of the stream. Bytes are decoded with the platform charset, and any
                    // body bytes after the head are ignored.
                    while (true) {
                        int byteREad = clientSocket.getInputStream().read(buffer);
                        if (byteREad == -1) {
                            break;
                        }
                        headerBuffer.append(new String(buffer, 0, byteREad));
                        if (headerBuffer.toString().contains("\r\n\r\n")) {
                            break;
                        }
                        if (stopped) {
                            return;
                        }
                    }
                    String headerString = headerBuffer.toString();
                    if (StringUtils.isBlank(headerString)) {
                        return;
                    }
                    // The request line is METHOD TARGET VERSION, so the second space-separated
                    // token is the path and query sent by the player.
                    String[] httpSegments = headerString.split(" ");
                    if (httpSegments.length < 2) {
                        return;
                    }
                    String physicalUrl = httpSegments[1];
                    // The host is the text after the last &, the part setVideoURI appended.
                    // Unknown hosts get no reply, so only URIs rewritten by this view are fetched.
                    String host = physicalUrl.substring(physicalUrl.lastIndexOf("&") + 1);
                    host = URLDecoder.decode(host);
                    if (!proxiedHosts.containsKey(host)) {
                        return;
                    }
                    // Copies the value of the player's Range header, if any, for the upstream
                    // request; for example, "Range: bytes=1000-" yields "bytes=1000-".
                    int rangeHeaderIndex = headerString.indexOf("Range");
                    String rangeHeader = null;
                    if (rangeHeaderIndex != -1) {
                        rangeHeader = headerString.substring(rangeHeaderIndex + "Range".length(), headerString.indexOf("\r\n", rangeHeaderIndex));
                        rangeHeader = rangeHeader.replaceFirst(":", "").trim();
                    }
                    DefaultHttpClient httpClient = HttpClientFactory.createDefaultClient();
                    // Upstream uses the scheme given to setVideoURI.
                    url = proxiedHosts.get(host) + "://" + host + physicalUrl.replaceAll("&" + host, "");
                    // Removing &H from a URI that had no query leaves the ? of the ?& form. For
                    // example, /p.mp4?&H becomes /p.mp4? and then /p.mp4.
                    if (url.endsWith("?")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    HttpRequestBase upstreamRequest = new HttpGet(url);
                    upstreamRequest.addHeader("Cookie", ApiRequest.getCookieHeader());
                    upstreamRequest.addHeader("Referer", ApiRequest.apiBase);
                    upstreamRequest.addHeader("Connection", "close");
                    if (rangeHeader != null) {
                        upstreamRequest.addHeader("Range", rangeHeader);
                    }
                    HttpResponse upstreamResponse = httpClient.execute(upstreamRequest);
                    upstream = upstreamResponse.getEntity().getContent();
                    // Only a 200 or 206 response with a video/ Content-Type is relayed. Anything
                    // else is logged with code -4, and the player's connection is closed without a
                    // reply.
                    if (upstreamResponse.getStatusLine().getStatusCode() != 200 && upstreamResponse.getStatusLine().getStatusCode() != 206 || upstreamResponse.getFirstHeader("Content-Type") == null
                            || !upstreamResponse.getFirstHeader("Content-Type").getValue().startsWith("video/")) {
                        StringBuilder ss = new StringBuilder();
                        for (Header header : upstreamResponse.getAllHeaders()) {
                            ss.append(header.getName() + ":" + header.getValue() + ",");
                        }
                        LogWriter.logFailure(true, url, -4, "mv server return fail:" + upstreamResponse.getStatusLine() + "," + headerBuffer.toString());
                        return;
                    }
                    // The reply head is rebuilt from the upstream status line and every upstream
                    // header as received, followed by the blank line that ends it.
                    StringBuffer responseHeaderBuffer = new StringBuffer();
                    responseHeaderBuffer.append(upstreamResponse.getStatusLine().toString() + "\r\n");
                    for (Header header : upstreamResponse.getAllHeaders()) {
                        responseHeaderBuffer.append(header.getName() + ": " + header.getValue() + "\r\n");
                    }
                    responseHeaderBuffer.append("\r\n");
                    clientSocket.getOutputStream().write(responseHeaderBuffer.toString().getBytes());
                    int readByte;
                    // Copies the body in 8 KB chunks until upstream ends. If a write fails after
                    // the player closes its socket, the thread leaves through the catch.
                    while (true) {
                        readByte = upstream.read(buffer);
                        if (readByte == -1) {
                            break;
                        }
                        clientSocket.getOutputStream().write(buffer, 0, readByte);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A SocketException, as when the player drops the connection, is only printed.
                // Other I/O errors are logged with the URL, which is null if the failure came
                // before the URL was built.
                if (e instanceof IOException && !(e instanceof SocketException)) {
                    LogWriter.logFailure(true, url, -4, e.toString());
                }
            } finally {
                closeResources();
            }
        }

        /**
         * Runs in finally on every exit path and sets stopped, which the header loop checks. Each
         * stream is set to null after closing, so a second call does nothing.
         */
        private void closeResources() {
            super.interrupt();
            stopped = true;
            try {
                if (upstream != null) {
                    upstream.close();
                    upstream = null;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
