/*
 * Routes app traffic through a carrier data-package proxy. buildProxyUrl wraps a source URL into a
 * signed request against the ProxyDefaults endpoint. applyProxy copies the primary or the backup
 * entry of ProxySettings into the shared static host and port fields, and autoChangeProxy counts
 * failures against the current host and rotates PrimaryProxy through ProxyList before reapplying.
 * switchProxy points WebView traffic at the local proxy server or takes it away again. Below API
 * 19 this posts a ProxyProperties message to the WebView core by reflection; otherwise it sets or
 * clears the JVM http/https proxy system properties and then calls each registered receiver whose
 * class name contains ProxyChangeListener with a PROXY_CHANGE intent.
 */
package com.netease.cloudmusic.module.datapackage;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import localproxy.server.core.api.LocalProxyServer;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.utils.JsonUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringCodec;
import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

/**
 * 流量包代理辅助类，包含获取代理地址，代理地址生成签名等
 */
public class ProxyUtils {
    /**
     * The active proxy endpoint, assigned in this class only by applyProxy. autoChangeProxy calls
     * host.equals, and host starts out null, so applyProxy has to run before autoChangeProxy is
     * first called.
     */
    public static String host;
    public static int port;
    public static String sslHost;
    public static int sslPort;
    
    /**
     * Endpoint and signing inputs read only by buildProxyUrl; 80 is the port value for which the
     * port is left out of the generated URL.
     */
    public static final class ProxyDefaults {
        /** 代理地址 */
        public static String host = "";
        /** 代理端口 */
        public static int port = 80;
        /** SPID */
        public static String spid = "1439";
        /** 签名KEY */
        public static final String signKey = new String(StringCodec.decrypt(StringCodec.decode(""), ""));
    }
    
    /**
     * Two fixed plain/SSL endpoint pairs that applyProxy chooses between by network type;
     * PrimaryProxy stays mutable because autoChangeProxy overwrites it from ProxyList.
     */
    public static final class ProxySettings {
        public static String secret = new String(StringCodec.decrypt(StringCodec.decode(""), ""));
        
        public static final class PrimaryProxy {
            public static String host = "";
            public static int port = 8080;
            public static String sslHost = "";
            public static int sslPort = 8143;
        }
        
        public static final class BackupProxy {
            public static String host = "";
            public static int port = 8080;
            public static String sslHost = "";
            public static int sslPort = 8143;
        }

        /**
         * 可自动切换的代理列表，以及每个代理连续出错的次数
         */
        public static final class ProxyList {
            /**
             * Parallel arrays indexed together, filled from PrimaryProxy when the class is
             * initialized. autoChangeProxy reads hosts[i], ports[i], spids[i] as the SSL host and
             * signKeys[i] as the SSL port of entry i, so all five arrays must keep the same
             * length.
             */
            public static String[] hosts = new String[]{
                    PrimaryProxy.host
            };
            public static int[] ports = new int[]{
                    PrimaryProxy.port
            };
            public static String[] spids = new String[]{
                    PrimaryProxy.sslHost
            };
            public static int[] signKeys = new int[]{
                    PrimaryProxy.sslPort
            };
            /**
             * Consecutive-failure counter for the entry with the same index, set back to 0 when
             * rotation moves away from that entry.
             */
            public static int[] failCounts = new int[]{
                    0
            };
        }
    }
    
    /**
     * 自动换代理：当前代理连续出错3次后切换到列表中的下一个代理
     */
    public static synchronized void autoChangeProxy() {
        // Acts only when the carrier check passes and the network type is 1, the same type for
        // which applyProxy uses PrimaryProxy; on other networks the backup pair is active and the
        // list is not consulted.
        boolean validProxy = DataPackageManager.isUnicomCarrier() 
                && DataPackageManager.getNetworkType() == 1;
        if (!validProxy) {
            return;
        }

        // position is the index of host2 in hosts and advances after every element, matched or
        // not.
        int position = 0;
        String[] hosts = ProxySettings.ProxyList.hosts;
        for (String host2 : hosts) {
            if (host.equals(host2)) {
                int failCount = ProxySettings.ProxyList.failCounts[position];
                // Each call raises the counter until it reaches 3, and the call after that resets
                // it and rotates. With two entries and the current host at index 0, calls one to
                // three leave failCounts[0] at 1, 2 and 3, and call four sets it to 0 and moves
                // PrimaryProxy to entry (0+1)%2 = 1.
                if (failCount == 3) {
                    ProxySettings.ProxyList.failCounts[position] = 0;
                    // The modulo wraps the last entry back to index 0; with a single entry the
                    // proxy rotates onto itself.
                    int nextPosition = (position + 1) % ProxySettings.ProxyList.hosts.length;
                    ProxySettings.PrimaryProxy.host = ProxySettings.ProxyList.hosts[nextPosition];
                    ProxySettings.PrimaryProxy.port = ProxySettings.ProxyList.ports[nextPosition];
                    ProxySettings.PrimaryProxy.sslHost = ProxySettings.ProxyList.spids[nextPosition];
                    ProxySettings.PrimaryProxy.sslPort = ProxySettings.ProxyList.signKeys[nextPosition];
                    // Reapplying copies the new PrimaryProxy into the static host and port fields,
                    // which is what later requests read.
                    applyProxy(DataPackageManager.getNetworkType());
                    Log.d("ProxyUtils", "autoChange proxy");
                } else {
                    ProxySettings.ProxyList.failCounts[position] = failCount + 1;
                }
            }
            position++;
        }
    }

    /**
     * 生成流量包代理的URL地址：拼接源地址、代理地址和签名后的URL
     *
     * @param url 源地址
     * @return 最终生成的请求地址
     */
    public static String buildProxyUrl(String url) {
        long timestamp = System.currentTimeMillis();
        String uid = DataPackageManager.getCellphone();
        // The token is the MD5 of the literal spid, the sign key, the unencoded url, the timestamp
        // and the uid in that order; the same timestamp and uid are sent in the query, while src
        // carries the URL-encoded form.
        String token = NeteaseMusicUtils.md5("1439" + ProxyDefaults.signKey + url + timestamp + uid);
        String portPart = (ProxyDefaults.port == 80 ? "" : ":" + ProxyDefaults.port);
        StringBuilder builder = new StringBuilder()
                .append("http://").append(ProxyDefaults.host).append(portPart).append("/")
                .append(ProxyDefaults.spid).append("?uid=")
                .append(uid).append("&timestamp=")
                .append(timestamp).append("&src=")
                .append(URLEncoder.encode(url)).append("&token=")
                .append(token).append("&spid=")
                .append("1439");
        return builder.toString();
    }

    /**
     * 根据网络类型选择主代理或备用代理
     */
    public static void applyProxy(int networkType) {
        // Type 1 selects the primary pair and any other value the backup pair; the choice is
        // logged as host:port|sslHost:sslPort.
        if (networkType == 1) {
            host = ProxySettings.PrimaryProxy.host;
            port = ProxySettings.PrimaryProxy.port;
            sslHost = ProxySettings.PrimaryProxy.sslHost;
            sslPort = ProxySettings.PrimaryProxy.sslPort;
        } else {
            host = ProxySettings.BackupProxy.host;
            port = ProxySettings.BackupProxy.port;
            sslHost = ProxySettings.BackupProxy.sslHost;
            sslPort = ProxySettings.BackupProxy.sslPort;
        }
        String msg = "unicomProxy:" + host + ":" + port + "|" + sslHost + ":" + sslPort;
        LogWriter.logJson("proxyAnalysis", JsonUtils.buildJsonString(new String[]{"msg", msg}));
    }

    /**
     * 根据当前流量包状态切换代理
     */
    public static void switchProxy(boolean open) {
        // The local proxy is installed only when open is true and the carrier is supported; every
        // other combination resets the proxy.
        if (open && DataPackageManager.isCarrierSupported()) {
            initWebViewProxy(NeteaseMusicApplication.getInstance());
        } else {
            resetProxy(NeteaseMusicApplication.getInstance());
        }
    }

    /**
     * Reflection failures are only printed, so the caller gets no signal that the reset did not
     * happen.
     */
    public static void resetProxy(Context appContext) {
        try {
            // Below API 19 the WebView proxy is cleared by sending a null ProxyProperties message;
            // from 19 on, the system properties are removed and the listeners are told of the
            // change.
            if (Build.VERSION.SDK_INT < 19) {
                sendWebViewMessage(null);
            } else {
                clearSystemProxy();
                notifyProxyChangeListeners(appContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and logs the exception text if any step throws, true otherwise.
     */
    public static boolean initWebViewProxy(Context appContext) {
        boolean result = true;
        try {
            // HTTP and HTTPS both go to the same local proxy, so the SSL pair passed down equals
            // the plain pair.
            String ip = LocalProxyServer.getInstance().getHost();
            int port = LocalProxyServer.getInstance().getPort();
            if (Build.VERSION.SDK_INT < 19) {
                sendProxyProperties(ip, port, ip, port);
            } else {
                setupProxy(appContext, ip, port, ip, port);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = "init webview Proxy fail:" + ex.toString();
            LogWriter.logWithArgs("proxyAnalysis", new Object[]{"msg", msg});
            result = false;
        }
        return result;
    }

    /**
     * Invokes the static sendStaticMessage(int, Object) of android.webkit.WebViewCore by
     * reflection with message code 193; resetProxy passes null properties through here.
     */
    private static void sendWebViewMessage(Object proxyProperties) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> webViewCoreClass = HttpInstrumentation.forName("android.webkit.WebViewCore");
        Method method = webViewCoreClass.getDeclaredMethod("sendStaticMessage", Integer.TYPE, Object.class);
        method.setAccessible(true);
        method.invoke(null, 193, proxyProperties);
    }

    /**
     * When an SSL host and a non-zero SSL port are given, the host argument becomes a combined
     * string and the port argument the SSL port. With ip a, port 1, sslHost a and sslPort 1, this
     * yields host "http=a:1;https=a" and port 1; the third constructor argument is null.
     */
    private static void sendProxyProperties(String ip, int port, String sslHost, int sslPort) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> proxyPropertiesClass = HttpInstrumentation.forName("android.net.ProxyProperties");
        Constructor<?> constructor = proxyPropertiesClass.getConstructor(String.class, Integer.TYPE, String.class);
        constructor.setAccessible(true);
        String host = ip;
        int proxyPort = port;
        if (!TextUtils.isEmpty(sslHost) && sslPort != 0) {
            host = "http=" + ip + ":" + port + ";https=" + sslHost;
            proxyPort = sslPort;
        }
        Object properties = constructor.newInstance(host, proxyPort, null);
        sendWebViewMessage(properties);
    }

    /**
     * The system properties are set before the listeners are notified, so anything the
     * PROXY_CHANGE notification triggers finds them already in place.
     */
    private static void setupProxy(Context context, String ip, int port, String sslHost, int sslPort) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        setSystemProxy(ip, port, sslHost, sslPort);
        notifyProxyChangeListeners(context);
    }

    @SuppressWarnings("all")
    private static void notifyProxyChangeListeners(Context appContext) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Walks Application.mLoadedApk.mReceivers by reflection, an ArrayMap whose values are
        // ArrayMaps keyed by receiver instances. Each matching receiver has onReceive invoked
        // directly rather than through a broadcast. getDeclaredMethod finds only an onReceive
        // declared on the receiver's own class, and a NoSuchMethodException stops the walk and
        // propagates to the caller.
        Context receiverContext = appContext.getApplicationContext();
        Class<?> applicationClass = HttpInstrumentation.forName("android.app.Application");
        Field applicationLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
        applicationLoadedApkField.setAccessible(true);
        Object loadedApk = applicationLoadedApkField.get(receiverContext);
        Class<?> loadedApkClass = HttpInstrumentation.forName("android.app.LoadedApk");
        Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
        receiversField.setAccessible(true);
        ArrayMap arrayMap = (ArrayMap) receiversField.get(loadedApk);
        Iterator it = arrayMap.values().iterator();
        while (it.hasNext()) {
            ArrayMap innerMap = ((ArrayMap) it.next());
            for (Object receiver : innerMap.keySet()) {
                Class<?> receiverClass = receiver.getClass();
                if (receiverClass.getName().contains("ProxyChangeListener")) {
                    Method method = receiverClass.getDeclaredMethod("onReceive", new Class[]{Context.class, Intent.class});
                    method.invoke(receiver, receiverContext, new Intent("android.intent.action.PROXY_CHANGE"));
                }
            }
        }
    }

    private static void setSystemProxy(String ip, int port, String sslHost, int sslPort) {
        System.setProperty("http.proxyHost", ip);
        System.setProperty("http.proxyPort", port + "");
        // The https keys are written only when an SSL host and a non-zero port are given;
        // otherwise any earlier https values stay in place.
        if (!TextUtils.isEmpty(sslHost) && sslPort != 0) {
            System.setProperty("https.proxyHost", sslHost);
            System.setProperty("https.proxyPort", sslPort + "");
        }
    }

    private static void clearSystemProxy() {
        // All four keys are removed whether or not they were set.
        Properties properties = System.getProperties();
        properties.remove("http.proxyHost");
        properties.remove("http.proxyPort");
        properties.remove("https.proxyHost");
        properties.remove("https.proxyPort");
    }
    
}
