/*
 * Sends crash reports to a local crash server and checks what arrives. setUp starts a server on
 * the loopback address whose upload path records each body only when it answers 200, while a
 * second path answers 200 to the client's other calls. It points the handler at that server
 * through manifest meta-data and resets the handler singleton. Before init it installs a counting
 * default exception handler, so the test can see whether crashes are passed on to the previous
 * handler. Reports are read back by parsing the form body and decrypting its data field.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crash reports against a local crash server: what a report collects, the daily cap, and the
 * queue of reports saved when the upload fails.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private HttpServer server;
    /**
     * Uploads arrive on the server's thread, so tests wait on this queue with a timeout.
     */
    private final BlockingQueue<String> crashUploads = new LinkedBlockingQueue<>();
    private volatile int status = 200;
    /**
     * Kept so tearDown can restore the JVM's handler for later tests.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    /**
     * Counts crashes passed on to the handler that was installed before CrashHandler.
     */
    private final AtomicInteger chained = new AtomicInteger();
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bugrpt/uploadCrashLogInfo.do", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Bodies sent while the status is an error are dropped, so the queue holds only
            // accepted reports.
            if (status == 200) {
                crashUploads.add(body);
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.createContext("/bugrpt/client/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The base URL; the client adds the paths handled above.
        metaData.putString(AppInfo.META_SERVER, "http://localhost:" + server.getAddress().getPort() + "/bugrpt");
        metaData.putString(AppInfo.META_APP_ID, "app-1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        Field instance = CrashHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The counting handler must be installed before init, so that CrashHandler takes it as the
        // previous handler and chains to it.
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.incrementAndGet());
        UserStrategy strategy = new UserStrategy(app);
        strategy.setAnrMonitorStatus(false);
        strategy.setUserId("42");
        // Runs last, after the meta-data, the reset and the handler swap it depends on.
        CrashHandler.init(app, strategy);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        server.stop(0);
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Splits on "&" and then on the first "=" of each pair; values are URL-decoded and keys
        // are not, and every pair must contain "=".
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** The report's data, decrypted as the crash server does. */
    private static JSONObject decode(String data) throws Exception {
        // The decoded bytes hold a 16-byte IV followed by the AES/CBC ciphertext.
        byte[] in = Base64.decode(data, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(new byte[0]), "AES"),
                new IvParameterSpec(Arrays.copyOf(in, 16)));
        return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(in, 16, in.length)), StandardCharsets.UTF_8));
    }

    @Test
    public void caughtExceptionIsCollectedAndUploaded() throws Exception {
        CrashHandler.addUserParam("screen", "player");
        CrashHandler.uploadCatchedException(new IllegalStateException("boom"));

        // The upload runs in the background, so the test waits up to 10 s for it.
        String body = crashUploads.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        Map<String, String> params = form(body);
        // The head travels as plain JSON carrying the app id from the meta-data, while the report
        // itself is in the encrypted data field.
        assertEquals("app-1", new JSONObject(params.get("head")).getString("appid"));
        JSONObject report = decode(params.get("data"));
        assertTrue(report.getString("crashinfo").contains("IllegalStateException: boom"));
        assertEquals("catchedexception", report.getString("exceptiontype"));
        assertEquals("player", report.getJSONObject("userParam").getString("screen"));
        // The user id comes from the strategy given in setUp.
        assertEquals("42", report.getJSONObject("extraInfo").getString("UserId"));
        assertTrue(report.getJSONObject("crashinfoExtends").getJSONArray("ThreadInfo").length() > 0);
        assertTrue(report.getJSONObject("machineInfo").has("CRASHTIME"));
    }

    @Test
    public void uncaughtCrashesStopAtTheDailyCapAndChainToThePreviousHandler() throws Exception {
        // The stored date must match today in the format the handler keeps, or the stored count
        // would not be taken as today's.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        SharedPreferences prefs = app.getSharedPreferences("CrashTimes", 0);
        // 999 crashes already recorded today puts the count one below 1000.
        prefs.edit().putString("date", today).putInt("crashTimes", 999).commit();
        CrashHandler handler = CrashHandler.getInstance();

        handler.uncaughtException(Thread.currentThread(), new RuntimeException("first"));
        assertNotNull(crashUploads.poll(10, TimeUnit.SECONDS));
        // The first crash is still uploaded and raises the count to 1000.
        assertEquals(1000, prefs.getInt("crashTimes", 0));

        handler.uncaughtException(Thread.currentThread(), new RuntimeException("second"));
        // The second crash finds the cap reached and uploads nothing, though both crashes are
        // passed to the previous handler, making 2.
        assertNull(crashUploads.poll(1, TimeUnit.SECONDS));
        assertEquals(2, chained.get());
    }

    @Test
    public void failedUploadIsSavedAndSentByTheCleanupQueue() throws Exception {
        status = 500;
        // The report that sendReportsToServer hands its report thread, without the dump of every thread: those
        // that earlier test classes leave in this JVM would make the saved file bigger than the cleanup queue's
        // 200 KB limit, and the queue deletes such files unsent.
        ReportInfo report = new ReportInfo("java.lang.RuntimeException: offline", "java");
        report.setLogName("exception");
        report.threads = new JSONArray();
        // setAsyn(false) with a direct run() does the upload on the test thread, so the failed
        // report is saved before the next line looks for it.
        new CrashHandler$CrashHandleThread(CrashHandler.getInstance(), report).setAsyn(false).run();
        // A failed upload leaves exactly one file in files/crashlog.
        File folder = new File(app.getFilesDir(), "crashlog");
        File[] saved = folder.listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);

        status = 200;
        // Run directly on the test thread with the server answering 200 again; the saved report is
        // sent.
        new LogCleanupThread(LogFileManager.getInstance(), folder.getAbsolutePath()).run();
        String body = crashUploads.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertTrue(decode(form(body.trim()).get("data")).getString("crashinfo").contains("offline"));
        // A report that was sent is deleted from the folder.
        assertFalse(saved[0].exists());
    }
}
