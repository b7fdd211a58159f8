package com.netease.cloudmusic;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.HttpDnsManager;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app as a user has it, for tests on the manifest's Application: the stand-in API server (stubs/api-server, a
 * fresh one for each test), the machine on Wi-Fi, the play service and its nanny bound as the platform binds them,
 * the app started from its launcher screen and linked to the play service, signed out, and {@link #signIn} on the
 * phone login screen. Use it as a rule:
 * {@code @Rule public final AppSession session = new AppSession();}
 */
public class AppSession extends ExternalResource {
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final boolean launch;

    public AppSession() {
        this(true);
    }

    /** launch false: the test starts the launcher screen itself, and with it the app's link to the play service. */
    public AppSession(boolean launch) {
        this.launch = launch;
    }

    @Override
    protected void before() throws Exception {
        startServer();
        // An earlier test in this JVM may have set the API URLs for another server.
        ApiRequest.initUrls();
        // This machine is on Wi-Fi (Robolectric's default is mobile data, which makes the app ask first).
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // Robolectric keeps the app's statics from test to test: each test starts signed out, as the settings
        // screen's log-out leaves the app.
        NeteaseMusicUtils.logout(app);
        // A process starts with its own event log. Robolectric keeps the log made for an earlier test, whose rotation
        // runs on that test's worker thread and would close the file under this test's writes.
        ReflectionHelpers.setStaticField(LogWriter.class, "instance", new LogWriter());
        ReflectionHelpers.setStaticField(HttpDnsManager.class, "instance", null);
        // The host's player plays whatever the app hands it as a 3-s track; unprepared, it fails the player's thread
        // on each source, and that thread's crash handling ran on into the next test.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 10));
        bindServices(app);
        if (!launch) {
            return;
        }
        // The app starts from its launcher screen, as a user starts it; the screen it goes on to is left unopened.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends android.app.Activity> launcher = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(android.app.Activity.class), start).setup();
        connectPlayService(app);
        // Its scan of the phone's songs ends by handing the unmatched ones to the server's matching, once: the test
        // starts after that, not while the scan still writes the app's local music.
        waitFor(() -> !AppPreferences.getPreferences().getBoolean("firstOpenLocalMusic2", true));
        launcher.pause().stop().destroy();
        // What the start-up started is not the test's.
        Shadows.shadowOf(app).clearNextStartedActivities();
        Shadows.shadowOf(app).clearStartedServices();
        Shadows.shadowOf(app).clearBroadcastIntents();
    }

    @Override
    protected void after() {
        finishTasks();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // what the services' ends started (saving the play state, the last logs) runs out too
        finishTasks();
    }

    /**
     * The tasks that the test's screens started in the app's pools run out within the test, and their answers reach
     * those screens: a load still on its way would otherwise answer at the next test's start, from a server that
     * is gone by then (its error toast, dialog or screen there). 15 s at most.
     */
    public static void finishTasks() {
        ThreadPoolExecutor tasks = ReflectionHelpers.getStaticField(NeteaseAsyncTask.class, "threadPool");
        ThreadPoolExecutor plain = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        // idle twice in a row: an answer handed to the main looper may start the next task (a list's next page)
        for (int idle = 0; idle < 2; ) {
            ShadowLooper.idleMainLooper();
            if (tasks.getActiveCount() + tasks.getQueue().size() + plain.getActiveCount() + plain.getQueue().size() == 0
                    && loopersIdle() && imagesIdle()) {
                idle++;
                continue;
            }
            idle = 0;
            assertTrue("the test's tasks still run after 15 s", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The app's own worker threads (the log writer's global handler, the player's, the saved settings' writer) have
     * nothing left to run: their work would otherwise go on under the next test's start.
     */
    private static boolean loopersIdle() {
        for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != android.os.Looper.getMainLooper() && looper.getThread().isAlive()
                    && !((ShadowPausedLooper) Shadows.shadowOf(looper)).isIdle()) {
                return false;
            }
        }
        return true;
    }

    /** The image pipeline (the app's fetcher, Fresco's reads, writes and decodes) has no picture on its way to a screen. */
    private static boolean imagesIdle() {
        com.facebook.imagepipeline.core.ImagePipelineConfig config = ReflectionHelpers.getField(
                com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance(), "mConfig");
        com.facebook.imagepipeline.core.ExecutorSupplier pools = config.getExecutorSupplier();
        // the app's own fetcher, where a test hasn't set up the library's default
        Object fetches = config.getNetworkFetcher() instanceof org.xjy.android.image.pipeline.network.HttpClientNetworkFetcher
                ? ReflectionHelpers.getField(config.getNetworkFetcher(), "executor") : null;
        for (Object pool : new Object[]{fetches, pools.forLocalStorageRead(),
                pools.forLocalStorageWrite(), pools.forDecode(), pools.forBackgroundTasks(), pools.forLightweightBackgroundTasks()}) {
            if (pool instanceof ThreadPoolExecutor
                    && ((ThreadPoolExecutor) pool).getActiveCount() + ((ThreadPoolExecutor) pool).getQueue().size() > 0) {
                return false;
            }
        }
        return true;
    }

    private static Process server;

    /**
     * Starts the stand-in API server afresh, on a free port and with its seeded store, and points cloudmusic.api.host
     * at it: each test finds the server as a new user does, whatever the tests before it changed. A host given on the
     * command line (-Dcloudmusic.api.host) that answers is used instead.
     */
    public static synchronized void startServer() throws Exception {
        String given = System.getProperty("appsession.given");
        if (given == null) {
            given = "";
            String host = System.getProperty("cloudmusic.api.host", "");
            if (host.contains(":")) {
                try (java.net.Socket socket = new java.net.Socket()) {
                    socket.connect(new java.net.InetSocketAddress(host.substring(0, host.lastIndexOf(':')),
                            Integer.parseInt(host.substring(host.lastIndexOf(':') + 1))), 1000);
                    given = host;
                } catch (java.io.IOException e) {
                    // not answering: start our own
                }
            }
            System.setProperty("appsession.given", given);
        }
        if (!given.isEmpty()) {
            System.setProperty("cloudmusic.api.host", given);
            return;
        }
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        File data = Files.createTempDirectory("api-server").toFile();
        server = new ProcessBuilder("python3", new File("stubs/api-server/server.py").getAbsolutePath(),
                "--port", "0", "--data", data.getPath()).redirectErrorStream(true).start();
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line = log.readLine();
        assertTrue("server started: " + line, line != null && line.contains("http://127.0.0.1:"));
        System.setProperty("cloudmusic.api.host", line.substring(line.indexOf("127.0.0.1:")).trim());
        Thread drain = new Thread(() -> {
            try {
                while (log.readLine() != null) {
                    // the request log is not needed
                }
            } catch (Exception e) {
                // the server has stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /**
     * Robolectric creates no service for startService/bindService: the services that the application starts and
     * binds in onCreate (the play service and its nanny) are created and started here as the platform would, and
     * their own binders handed to the app's later bind calls (the rebind when it comes to the foreground with no play
     * process running, the connectors' retries). As on the platform, unbinding calls no onServiceDisconnected.
     * The services are destroyed after the test.
     */
    public List<ServiceController<?>> bindServices(NeteaseMusicApplication app) {
        Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (Class<? extends android.app.Service> cls : java.util.Arrays.asList(
                com.netease.cloudmusic.service.PlayService.class, com.netease.cloudmusic.service.PlayNannyService.class)) {
            Intent bind = new Intent(app, cls);
            services.add(Robolectric.buildService(cls, bind).create().startCommand(0, 1));
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    services.get(services.size() - 1).get().onBind(bind));
        }
        return services;
    }

    /** The running service of that class (the play service or its nanny) that the app binds. */
    public <T extends android.app.Service> T service(Class<T> cls) {
        for (ServiceController<?> service : services) {
            if (cls.isInstance(service.get())) {
                return cls.cast(service.get());
            }
        }
        throw new IllegalStateException(cls + " is not bound");
    }

    /**
     * Lets the app's own link to the play service come up. Its bind in onCreate came before the binder was handed
     * over, so it is its connector's retry, 15 s later on the main looper's clock, that connects, as when the
     * service does not answer in time on a device.
     */
    private static void connectPlayService(NeteaseMusicApplication app) throws InterruptedException {
        // The connector gives up after its retry; the app then binds again as it does when it comes to the front.
        for (int attempt = 0; attempt < 3 && !app.isPlayServiceConnected(); attempt++) {
            if (attempt > 0) {
                app.rebindPlayService();
            }
            for (int second = 0; second < 40 && !app.isPlayServiceConnected(); second++) {
                // what the service does off the main thread gets real time too
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            }
        }
        assertTrue("the app is connected to the play service", app.isPlayServiceConnected());
    }

    /**
     * Signs in as a user does: the login screen that the loading screen opens (LoginActivity.startForCoolpadLogin),
     * its phone login button, the number and password typed in, login; it waits until the screen has signed in and
     * finished. The seeded users: 13800000000 / 123456 (user 1), 13900000000 / 654321 (user 2).
     */
    public void signIn(String phone, String password) throws Exception {
        ActivityController<android.app.Activity> caller = Robolectric.buildActivity(android.app.Activity.class).setup();
        Shadows.shadowOf(caller.get()).clearNextStartedActivities();
        LoginActivity.startForCoolpadLogin(caller.get());
        Intent intent = Shadows.shadowOf(caller.get()).getNextStartedActivity();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        LoginActivity login = controller.get();
        login.findViewById(R.id.login).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) login.findViewById(R.id.phoneNumber)).setText(phone);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        controller.pause().stop().destroy();
        caller.pause().stop().destroy();
        // The main screen that the login screen goes on to is not opened here.
        Shadows.shadowOf(caller.get()).clearNextStartedActivities();
    }

    /**
     * Runs what starts a screen from caller (null: from the application), checks that it starts cls, and opens that
     * screen as started.
     */
    public static <T extends android.app.Activity> T open(android.app.Activity caller, Class<T> cls, Runnable starter) {
        starter.run();
        Intent intent = caller != null ? Shadows.shadowOf(caller).getNextStartedActivity()
                : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The first fragment of that type among the manager's fragments and theirs. */
    public static <T extends android.support.v4.app.Fragment> T find(android.support.v4.app.FragmentManager manager, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The first view of that type in the tree under view. */
    public static <T extends android.view.View> T findView(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = findView(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text view under view that shows that text. */
    public static android.view.View withText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper, its clock going on with the time waited, until the condition holds (what the app loads
     * off the main thread or posts for later), 15 s at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int waited = 0; !condition.call() && waited < 15000; waited += 20) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting", condition.call());
    }

    /** Checks, once the screen is laid out, that the view shows: shown, with a height, whole inside the window. */
    public static void assertOnScreen(android.view.View view) {
        ShadowLooper.idleMainLooper();
        android.graphics.Rect seen = new android.graphics.Rect();
        assertTrue(view + " not on screen", view.isShown() && view.getHeight() > 0
                && view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight());
    }

    /** Checks that a row stands as a row: the text to the right of the picture, starting above its bottom, both on screen. */
    public static void assertBeside(android.view.View picture, android.view.View text) {
        assertOnScreen(picture);
        assertOnScreen(text);
        int[] left = new int[2], right = new int[2];
        picture.getLocationInWindow(left);
        text.getLocationInWindow(right);
        assertTrue(text + " not beside " + picture, right[0] >= left[0] + picture.getWidth()
                && right[1] < left[1] + picture.getHeight());
    }

    /** Taps the opener of a page's picture chooser, picks 从相册选择 and lets the gallery hand back the picture. */
    public static void pickFromGallery(android.app.Activity page, android.view.View opener, File picture) {
        opener.performClick();
        android.widget.ListView sources = ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1);
        Intent pick = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(page).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
    }

    /** A picture on the device and the gallery that hands it back to a screen that asks for an image (ACTION_GET_CONTENT). */
    public static File galleryPicture() throws Exception {
        File picture = File.createTempFile("cover", ".jpg");
        try (java.io.OutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        return picture;
    }
}
