package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.DlnaSettingActivity;
import com.netease.cloudmusic.activity.LockScreenActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.activity.PlayerSportRadioActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.SportRadioFinishActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.offline.OfflineMusicManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.MusicProxyServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * The play service's commands as the app and the system send them, on the running app: "play now", the Bluetooth
 * car link, a restart after a program that failed to start, and casting to a DLNA renderer.
 */
@RunWith(RobolectricTestRunner.class)
// Native graphics gives these tests a Robolectric sandbox of their own (with AppStartTest's), so the songs,
// downloads and files they store in the app's static databases don't reach the tests in the default one.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayServiceJobsTest {
    private List<ServiceController<?>> services;

    @Rule
    public final AppSession session = new AppSession() {
        @Override
        public List<ServiceController<?>> bindServices(NeteaseMusicApplication app) {
            return services = super.bindServices(app);
        }
    };

    private final NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
    private Process renderer;
    /** The screen the user starts playback from. */
    private android.app.Activity screen;

    @After
    public void stopRenderer() throws Exception {
        if (renderer != null) {
            renderer.destroy();
            renderer.waitFor();
            System.clearProperty("cybergarage.upnp.renderers");
        }
    }

    private static LocalMusicInfo song(File dir, long id, String name) throws Exception {
        File file = new File(dir, name + ".wav");
        Files.write(file.toPath(), new byte[]{'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E'});
        LocalMusicInfo music = new LocalMusicInfo(new MusicInfo(60000, name, "林一", "专辑", id), file.getPath());
        return music;
    }

    /**
     * The app binds the play service at start; with no answer at first, its connector binds again after 15 s, which
     * the clock is run through here.
     */
    static void connectPlayService(NeteaseMusicApplication app) {
        for (int second = 0; second < 40 && !app.isPlayServiceConnected(); second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue("the play service is connected", app.isPlayServiceConnected());
    }

    /** Two local songs queued as the local music list queues them; the first plays. */
    private ArrayList<MusicInfo> playTwoSongs() throws Exception {
        connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        File dir = Files.createTempDirectory("songs").toFile();
        ArrayList<MusicInfo> songs = new ArrayList<MusicInfo>();
        songs.add(song(dir, 101, "晴天"));
        songs.add(song(dir, 102, "雨后"));
        screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PlayerActivity.playMusicListAt(screen, songs, 0, 2, new PlayExtraInfo(-1, "local", 12));
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() == 101);
        return songs;
    }

    /** The intents that the app sent to the play service with startService, delivered as the system delivers them. */
    private void deliverServiceCommands() {
        ServiceController<?> playService = services.get(0);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (PlayService.class.getName().equals(intent.getComponent().getClassName())) {
                playService.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    @Test
    public void playNowPlaysTheInsertedSong() throws Exception {
        playTwoSongs();
        LocalMusicInfo now = song(Files.createTempDirectory("more").toFile(), 103, "夜路");
        PlayControlActivity.playMusicNow(screen, now, new PlayExtraInfo(-1, "local", 12), false, true);
        AppSession.waitFor(() -> PlayService.getPlayingMusic().getId() == 103);
        assertEquals(3, PlayService.getPlayList().size());
    }

    @Test
    public void theQueueFromTheMiniBarListsTheSongsInRowsAndPlaysTheTappedOne() throws Exception {
        playTwoSongs();
        // the local music screen's mini bar shows the playing song; its list button opens the queue
        ScanMusicActivity local = Robolectric.buildActivity(ScanMusicActivity.class).setup().get();
        View queueButton = local.findViewById(R.id.minPlaylistBtn);
        AppSession.waitFor(queueButton::isShown);
        queueButton.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView rows = AppSession.findView(sheet.getWindow().getDecorView(), ListView.class);
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue("a queue row " + rows.getChildAt(i).getHeight() + "px high",
                    rows.getChildAt(i).getHeight() >= 44 * local.getResources().getDisplayMetrics().density);
        }
        // the playing song's row shows its mark
        assertNotNull(((android.widget.ImageView) rows.getChildAt(0).findViewById(R.id.playListPlayingMark)).getDrawable());
        assertEquals("雨后 - 林一", ((TextView) rows.getChildAt(1).findViewById(R.id.playListSongName)).getText().toString());
        rows.getChildAt(1).performClick();
        AppSession.waitFor(() -> PlayService.getPlayingMusic().getId() == 102);
    }

    @Test
    public void aCarLinkThatConnectsReachesTheApp() throws Exception {
        playTwoSongs();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName(BluetoothVehicleLink.deviceName + " 01");
        shadowOf(car).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        AppSession.waitFor(() -> app.getSongPair() != null);
        assertEquals(app.getString(R.string.neteaseVehicleFMPlayer), app.getSongPair().first);
        assertEquals("00:11:22:33:44:55", app.getSongPair().second);
    }

    @Test
    public void aRestartAfterAProgramThatFailedToStartRestoresTheSongs() throws Exception {
        playTwoSongs();
        // a program without its sound can't be played
        Program program = new Program();
        program.setId(61);
        ArrayList<Program> programs = new ArrayList<Program>();
        programs.add(program);
        final boolean[] started = {false};
        SharedPreferences.OnSharedPreferenceChangeListener typeSaved = (prefs, key) -> started[0] |= "playType".equals(key);
        app.getSharedPreferences("player_playlist_cache", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(typeSaved);
        PlayerActivityBase.playProgramList(screen, programs, 0, null, false);
        AppSession.waitFor(() -> started[0]);
        // the service has done with the program once what comes after it on its player thread has run
        final boolean[] done = {false};
        ((PlayService) services.get(0).get()).postToPlayer(() -> done[0] = true);
        AppSession.waitFor(() -> done[0]);

        // the system restarts the play service
        services.get(0).destroy();
        ServiceController<PlayService> restarted = Robolectric.buildService(PlayService.class).create();
        services.set(0, restarted);
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null);
        assertEquals(101, PlayService.getPlayingMusic().getId());
        assertEquals(2, PlayService.getPlayList().size());
    }

    @Test
    public void dlnaFindsTheRendererAndPlaysOnIt() throws Exception {
        renderer = new ProcessBuilder("python3", new File("stubs/dlna-renderer/renderer.py").getAbsolutePath(),
                "--port", "0", "--name", "客厅音箱").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(renderer.getInputStream(), "UTF-8")).readLine();
        assertTrue("renderer started: " + line, line != null && line.contains("http://127.0.0.1:"));
        String description = line.substring(line.indexOf("http://"));
        System.setProperty("cybergarage.upnp.renderers", description);
        playTwoSongs();

        // DLNA is switched on in the settings, which tells the play service to look for renderers
        ActivityController<DlnaSettingActivity> settings = Robolectric.buildActivity(DlnaSettingActivity.class).setup();
        settings.get().findViewById(R.id.dlnaSwitchArea).performClick();
        deliverServiceCommands();

        // the player shows the renderer once found; the user picks it
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
        View dlnaIcon = player.get().findViewById(R.id.dlna);
        AppSession.waitFor(() -> {
            // the service switches the search on after half a second
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            app.sendMessageToService(170, 0, 0, null);
            return dlnaIcon.getVisibility() == View.VISIBLE;
        });
        dlnaIcon.performClick();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("客厅音箱", ((TextView) row.findViewById(R.id.menuTitle)).getText().toString());
        list.performItemClick(row, 1, 1);

        // the renderer is playing the song
        String base = description.substring(0, description.lastIndexOf('/'));
        AppSession.waitFor(() -> soap(base, "AVTransport", "GetTransportInfo").contains("<CurrentTransportState>PLAYING<"));
        assertTrue(soap(base, "AVTransport", "GetPositionInfo").contains("晴天"));
    }

    @Test
    public void theProxySendsARendererJustTheBytesOfItsRange() throws Exception {
        // a local song on the phone's storage cast to a renderer is served by the app's proxy, which the renderer asks
        // for a part of it
        File file = File.createTempFile("song", ".mp3", android.os.Environment.getExternalStorageDirectory());
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(file.toPath(), bytes);
        String url = MusicProxyServer.getInstance().getProxyUrl(file.getPath());
        // the proxy outlives the settings that hold its port, which Robolectric clears from test to test
        ServerSocket proxy = ReflectionHelpers.getField(MusicProxyServer.getInstance(), "serverSocket");
        try (Socket socket = new Socket("127.0.0.1", proxy.getLocalPort())) {
            socket.setSoTimeout(15000);
            socket.getOutputStream().write(("GET " + url.substring(url.indexOf("/mp3?")) + " HTTP/1.1\r\n"
                    + "Range: bytes=10-19\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(reply, reply.contains("Content-Length: 10\r\n"));
            assertEquals(new String(bytes, 10, 10, StandardCharsets.ISO_8859_1), reply.substring(reply.indexOf("\r\n\r\n") + 4));
        }
    }

    /** A local song whose file name holds the word Range is cast whole to a renderer that asks for all of it. */
    @Test
    public void theProxySendsARendererASongNamedWithRange() throws Exception {
        File file = File.createTempFile("Home on the Range", ".mp3", android.os.Environment.getExternalStorageDirectory());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        String url = MusicProxyServer.getInstance().getProxyUrl(file.getPath());
        ServerSocket proxy = ReflectionHelpers.getField(MusicProxyServer.getInstance(), "serverSocket");
        try (Socket socket = new Socket("127.0.0.1", proxy.getLocalPort())) {
            socket.setSoTimeout(15000);
            socket.getOutputStream().write(("GET " + url.substring(url.indexOf("/mp3?")) + " HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith("\r\n\r\n\u0001\u0002\u0003"));
        }
    }

    @Test
    public void theLockScreenShowsTheNextSong() throws Exception {
        playTwoSongs();
        // the screen goes off while a song plays: the lock screen comes up over the keyguard
        ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class).setup();
        TextView name = (TextView) lock.get().findViewById(R.id.musicName);
        AppSession.waitFor(() -> "晴天".equals(name.getText().toString()));
        lock.get().findViewById(R.id.lockScreenNext).performClick();
        AppSession.waitFor(() -> "雨后".equals(name.getText().toString()));
    }

    private static String soap(String base, String service, String action) throws Exception {
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/control/" + service).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                    + action + " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID></u:" + action
                    + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    // The play service's players on the running app: switching from a program to the running FM, and a run in the
    // running FM ended.

    @Test
    public void theRunningFmOpensWhileAProgramPlays() throws Exception {
        PlayServiceJobsTest.connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ArrayList<Program> programs = new ArrayList<Program>();
        programs.add(ApiClient.getInstance().getProgram(61));
        PlayerActivityBase.playProgramList(screen, programs, 0, null, false);
        AppSession.waitFor(() -> PlayService.getPlayingProgram() != null && PlayService.getPlayingProgram().getId() == 61);

        // the service tells the app about the switch while it builds the running FM's player
        PlayerSportRadioActivity sport = AppSession.open(screen, PlayerSportRadioActivity.class,
                () -> PlayerSportRadioActivity.launch(screen));
        AppSession.waitFor(() -> PlayService.getPlayerType() == 7);
        // the app takes in what the service sent it, and the running FM waits for the first steps
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, sport.findViewById(R.id.fmSlogan).getVisibility());
    }

    @Test
    public void aRunEndsWithItsSummaryWithoutAStepCounter() throws Exception {
        session.signIn("13800000000", "123456");
        PlayServiceJobsTest.connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // a runner who has seen the page's guide and its ad (slot 81) before; this machine has no step sensor
        AppPreferences.markSportRadioPageEntered();
        AppPreferences.setSportRadioAdStartTime(ApiClient.getInstance().getAds(Arrays.asList("81_0")).valueAt(0).getStartTime());
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PlayerSportRadioActivity sport = AppSession.open(screen, PlayerSportRadioActivity.class,
                () -> PlayerSportRadioActivity.launch(screen));
        // with no step rate found the page says so, and has the service track the run from now
        TextView rate = sport.findViewById(R.id.startBtnDescription);
        AppSession.waitFor(() -> rate.getText().toString().startsWith(app.getString(R.string.stepRateOfNoResult)));

        // the notification's next button starts the songs
        services.get(0).withIntent(new Intent(app, PlayService.class).setAction("com.netease.cloudmusic.PLAYNEXT")).startCommand(0, 2);
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() > 0
                && PlayService.getCurrentPosition() > 0);
        // the player thread has taken in that the song plays (and set its 10 s mark on the clock)
        final boolean[] taken = {false};
        session.service(PlayService.class).postToPlayer(() -> taken[0] = true);
        AppSession.waitFor(() -> taken[0]);
        // the song plays for more than 10 s, so it counts as listened to
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);

        String song = PlayService.getPlayingMusic().getMusicName();

        // the runner leaves and confirms: the run's summary opens
        sport.onBackPressed();
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> {
            Intent next = shadowOf(sport).peekNextStartedActivity();
            return next != null && SportRadioFinishActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // its rank rows show the song that was run to
        SportRadioFinishActivity summary = Robolectric.buildActivity(SportRadioFinishActivity.class,
                shadowOf(sport).getNextStartedActivity()).setup().get();
        LinearLayout rows = summary.findViewById(R.id.rankMusicsContainer);
        assertEquals(1, rows.getChildCount());
        assertEquals(song, ((TextView) rows.getChildAt(0).findViewById(R.id.musicName)).getText().toString());
    }

    @Test
    public void aRunThatLosesWiFiGoesOnWithTheCachedSongs() throws Exception {
        session.signIn("13800000000", "123456");
        PlayServiceJobsTest.connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        AppPreferences.markSportRadioPageEntered();
        // the app knows it is on Wi-Fi, and the runner turns on offline mode, which caches songs
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        OfflineMusicManager.getInstance().enableAndStart();
        AppSession.waitFor(() -> OfflineMusicManager.getInstance().getOfflineMusics().size() > 0);
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AppSession.open(screen, PlayerSportRadioActivity.class, () -> PlayerSportRadioActivity.launch(screen));
        services.get(0).withIntent(new Intent(app, PlayService.class).setAction("com.netease.cloudmusic.PLAYNEXT")).startCommand(0, 2);
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() > 0
                && !PlayService.isPlayerIdle());

        // the network goes: the page hands the cached songs to the player thread, and the next song is a cached one
        network(null);
        final boolean[] handed = {false};
        session.service(PlayService.class).postToPlayer(() -> handed[0] = true);
        AppSession.waitFor(() -> handed[0]);
        services.get(0).withIntent(new Intent(app, PlayService.class).setAction("com.netease.cloudmusic.PLAYNEXT")).startCommand(0, 2);
        AppSession.waitFor(() -> PlayService.getPlayingMusic() instanceof LocalMusicInfo);
        assertEquals(new File(OfflineMusicManager.getInstance().getOfflineMusics().get(0).getFilePath()).getParent(),
                new File(((LocalMusicInfo) PlayService.getPlayingMusic()).getFilePath()).getParent());
    }

    /** On a carrier's mobile data with no data package, the second online song has the player show the free-flow guide, once. */
    @Test
    public void theSecondOnlineSongOnACarrierNetworkShowsTheFreeFlowGuide() throws Exception {
        // a carrier's SIM; the data plan status is kept in a static: this user's (none) is fetched
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        session.signIn("13900000000", "654321");
        DataPackageManager.fetchStatus();
        // the user lets songs play on mobile data (Settings)
        AppPreferences.getPreferences().edit().putBoolean("playPlayListOnlyInWiFI", false).commit();
        PlayServiceJobsTest.connectPlayService(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ArrayList<MusicInfo> songs = new ArrayList<MusicInfo>(ApiClient.getInstance().getPlaylist(32).getMusics());
        PlayerActivity player = AppSession.open(screen, PlayerActivity.class,
                () -> PlayerActivityBase.playMusicList(screen, songs, new PlayExtraInfo(32, "playlist", 1), 2));
        // on Wi-Fi, two online songs count nothing
        songStarts(songs.get(0));
        player.findViewById(R.id.nextBtn).performClick();
        songStarts(songs.get(1));
        assertEquals(0, AppPreferences.getPreferences().getInt("playMusicFlowFreeGuide", 0));

        // on mobile data the first counts; the second brings the guide
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        player.findViewById(R.id.nextBtn).performClick();
        songStarts(songs.get(2));
        assertEquals(1, AppPreferences.getPreferences().getInt("playMusicFlowFreeGuide", 0));
        assertFalse(guideShown());
        player.findViewById(R.id.nextBtn).performClick();
        songStarts(songs.get(0));
        AppSession.waitFor(this::guideShown);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // never again
        player.findViewById(R.id.nextBtn).performClick();
        songStarts(songs.get(1));
        assertEquals(-1, AppPreferences.getPreferences().getInt("playMusicFlowFreeGuide", 0));
        assertFalse(guideShown());
    }

    private boolean guideShown() {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.flowFreeGuide).equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    /** Waits until the play service has started that song on its player thread. */
    private void songStarts(MusicInfo song) throws Exception {
        AppSession.waitFor(() -> PlayService.getPlayingMusic() != null && PlayService.getPlayingMusic().getId() == song.getId());
        final boolean[] taken = {false};
        session.service(PlayService.class).postToPlayer(() -> taken[0] = true);
        AppSession.waitFor(() -> taken[0]);
    }

    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
