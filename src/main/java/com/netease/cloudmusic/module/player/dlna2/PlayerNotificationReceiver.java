/*
 * Keeps the player's system-facing surfaces in step with playback: the foreground notification,
 * the home-screen widgets, a media session for lock-screen and remote controls, the floating lyric
 * overlay, and a log of Bluetooth connections. Player events enter through sendPlayerAction, and
 * lyric and screen events through onIntent and onReceive; each action code is then passed on to
 * the widget handler, the notification handler, the media session and the float lyric manager.
 * NotificationHandler builds and patches the notification, and it shares the notification field,
 * lastNotifyTime and the theme state with the album-art loaders. Updates that come within 200 ms
 * of the last startForeground are re-posted after the time that remains. The constructor creates
 * the handlers, activates the session and registers this receiver, and onRelease undoes all of
 * that.
 */
package com.netease.cloudmusic.module.player.dlna2;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.facebook.common.executors.HandlerExecutorServiceImpl;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.LockScreenActivity;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.ResourceInfo;
import com.netease.cloudmusic.module.appwidget.AppWidgetHandler;
import com.netease.cloudmusic.module.appwidget.PlayerWidget;
import com.netease.cloudmusic.module.appwidget.PlayerWidgetFourFour;
import com.netease.cloudmusic.module.appwidget.PlayerWidgetFourTwo;
import com.netease.cloudmusic.module.floatlyric.FloatLyricManager;
import com.netease.cloudmusic.receiver.MediaButtonEventReceiver;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.ImageUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ReflectUtils;

import org.xjy.android.image.listener.CommentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Created with the PlayService it serves and registered by its own constructor. It holds the
 * notification, media session and Bluetooth tracking state that the handlers and callbacks below
 * read and write.
 */
public class PlayerNotificationReceiver extends BroadcastReceiver implements ServiceCallback {
    private PlayService playService;
    /**
     * Runs notification builds and patches as messages 1 to 5. It is created on the service's
     * local looper, as are appWidgetHandler and mainHandler, so messages on all three run one at a
     * time on that looper.
     */
    private NotificationHandler notificationHandler;
    private Handler mainHandler;
    private AppWidgetHandler appWidgetHandler;
    private Resources resources;
    /**
     * Null until the first full build (message 1) and again after message 2. notifyExtraEvent and
     * sendPlayerAction read it outside the handler, and volatile makes the handler's writes
     * visible to those reads.
     */
    private volatile Notification notification;
    /**
     * Set when turning on the media-button flag threw a NullPointerException. In that case media
     * buttons are registered through AudioManager, and onRelease must unregister them.
     */
    private boolean legacyMediaButton;
    private ComponentName mediaButtonComponent;
    private MediaSessionCompat mediaSession;
    private MediaButtonEventReceiver mediaButtonReceiver;
    /**
     * True from ACTION_SCREEN_OFF until the next SCREEN_ON or USER_PRESENT. While it is set,
     * widget messages, notification updates and float-lyric state changes are dropped, not queued.
     */
    private volatile boolean screenOff;
    /**
     * Fixed at construction. It decides whether the media session metadata also receives album
     * art, or only title, artist and duration.
     */
    private boolean albumArtEnabled;
    /**
     * Pending art loads for the notification and for the media session. Each new load closes the
     * previous source of its kind, and onRelease closes both.
     */
    private DataSource albumArtSource;
    private DataSource remoteAlbumArtSource;
    /**
     * Edge in pixels of the notification art. It is read once in initNotificationStyle and stays 0
     * until the first notification message is handled.
     */
    private int artSize;
    // 0 until resolved, then 1 for a light status bar and -1 otherwise.
    private int themeMode = 0;
    /**
     * uptimeMillis of the last startForeground call. Handler messages 3 and 4 that arrive within
     * 200 ms of it are sent again after the rest of that time; for example, a message 50 ms after
     * waits another 150 ms.
     */
    private long lastNotifyTime;
    /**
     * Both maps are keyed by device address. They are filled on ACL connect and emptied on
     * disconnect or when the adapter turns off, so the log can report how long each device stayed
     * connected.
     */
    private HashMap<String, Long> bluetoothConnectTimes = new HashMap<>();
    private HashMap<String, String> bluetoothDeviceNames = new HashMap<>();

    /**
     * Builds the three handlers on the service's local looper and sets up a media session that
     * forwards button events to MediaButtonEventReceiver. It then looks for an already connected
     * Bluetooth device and registers this object for the broadcasts listed in the filter.
     */
    public PlayerNotificationReceiver(final PlayService service) {
        this.playService = service;
        this.resources = service.getResources();

        Looper looper = playService.getLocalHandler().getLooper();
        appWidgetHandler = new AppWidgetHandler(looper);
        notificationHandler = new NotificationHandler(looper);
        mainHandler = new Handler(looper);

        mediaButtonComponent = new ComponentName(playService.getPackageName(),
                MediaButtonEventReceiver.class.getName());
        // The session is tied to the MediaButtonEventReceiver component. The legacy AudioManager
        // registration below uses the same component.
        mediaSession = new MediaSessionCompat(service, "MediaSession", mediaButtonComponent, null);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Created on the first button event and reused afterwards. Returning true tells
                // the session that this event was consumed.
                if (mediaButtonReceiver == null) {
                    mediaButtonReceiver = new MediaButtonEventReceiver();
                }
                mediaButtonReceiver.onReceive(playService, mediaButtonEvent);
                return true;
            }
        }, mainHandler);
        // If setting both flags throws a NullPointerException, the session falls back to transport
        // controls only and media buttons go through AudioManager instead. legacyMediaButton
        // records this for onRelease.
        try {
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            legacyMediaButton = true;
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            AudioManager audioManager = (AudioManager) playService
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        }
        albumArtEnabled = DeviceUtils.isAllowedManufacturer();

        // Deferred through postToPlayer. It reports an A2DP device that was already connected when
        // this receiver was created.
        service.postToPlayer(new Runnable() {
            @Override
            public void run() {
                sendBluetoothDeviceInfo();
            }
        });

        // Bluetooth, screen, widget-refresh and three lyric actions arrive here as broadcasts. The
        // two show and hide lyric actions are also handled in onIntent.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.netease.cloudmusic.action.UPDATE_APPWIDGET");
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // ACTION_CONNECTION_STATE_CHANGED needs API 11, so it is only registered there; onReceive
        // checks the version again before reading its extras.
        if (Build.VERSION.SDK_INT >= 11) {
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        }
        filter.addAction("com.netease.cloudmusic.GONEKLOATLYRIC");
        filter.addAction("com.netease.cloudmusic.VISUALKLOATLYRIC");
        filter.addAction("com.netease.cloudmusic.SHOWCHANGEFLOATLYRIC");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("android.intent.action.SCREEN_ON");
        service.registerReceiver(this, filter);
    }

    /**
     * Handles service start intents for lyric and notification controls. A null intent or an empty
     * action is ignored, and an unmatched action does nothing. The nine actions here are exactly
     * the ones isLyricAction accepts.
     */
    @Override
    public void onIntent(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "com.netease.cloudmusic.LYRIC":
                    // Toggles the overlay and updates its visibility with needInit true. It then
                    // sends 320 when the overlay turned on and 330 when it turned off, so the
                    // notification's lyric icon follows the new state.
                    boolean enabled = FloatLyricManager.toggleFloatLyric();
                    setFloatLyricVisible(enabled, true);
                    notifyExtraEvent(enabled ? 320 : 330, null);
                    // Turning the overlay on without overlay permission opens the lyricpermission
                    // page through RedirectActivity. The toggle has already taken effect by this
                    // point.
                    if (enabled && !FloatLyricManager.canDrawOverlays(playService)) {
                        RedirectActivity.launch(NeteaseMusicApplication.getInstance(),
                                NeteaseMusicUtils.buildNativeUrl("lyricpermission"));
                    }
                    break;
                case "com.netease.cloudmusic.LOCKLOATLYRIC":
                    FloatLyricManager.getInstance().lockLyric();
                    break;
                case "com.netease.cloudmusic.OPENFLOATLYRIC":
                    FloatLyricManager.initIfEnabled();
                    break;
                case "com.netease.cloudmusic.CLOSEFLOATLYRIC":
                    FloatLyricManager.destroy(false);
                    break;
                case "com.netease.cloudmusic.UNLOCKLOATLYRIC":
                    FloatLyricManager.getInstance().unlockLyric();
                    break;
                case "com.netease.cloudmusic.GONEKLOATLYRIC":
                    setFloatLyricVisible(false, false);
                    break;
                case "com.netease.cloudmusic.VISUALKLOATLYRIC":
                    setFloatLyricVisible(true, false);
                    break;
                case "com.netease.cloudmusic.TOGGLE_REMOTE_CONTROL":
                    // With a lock-screen pattern above 1, dispatchAction(-1001) marks the session
                    // as playing and reloads its metadata.
                    if (AppPreferences.getLockScreenPattern() > 1) {
                        dispatchAction(-1001);
                    } else {
                        dispatchAction(3);
                    }
                    break;
                case "com.netease.cloudmusic.NOTIFICATION_BG_CONTROL":
                    // -1002 makes the notification handler rebuild the whole notification, which
                    // reads the notificationBackground preference again.
                    notifyExtraEvent(-1002, null);
                    break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Receives every action registered in the constructor.
        switch (intent.getAction()) {
            case "com.netease.cloudmusic.action.UPDATE_APPWIDGET":
                // The customExtras int (default 1) becomes arg1 of a -1003 player action.
                // sendPlayerAction forwards it to the widget handler only while the screen is on.
                int cmd = intent.getIntExtra("customExtras", 1);
                sendPlayerAction(-1003, cmd, 0, null);
                break;
            // Records the device's name and connect time by address, so the matching disconnect
            // can log how long the device was connected.
            case BluetoothDevice.ACTION_ACL_CONNECTED: {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    LogWriter.logWithArgs("bluetooth", "device", device.getName());
                    bluetoothDeviceNames.put(device.getAddress(), device.getName());
                    bluetoothConnectTimes.put(device.getAddress(), System.currentTimeMillis());
                    LogWriter.logWithArgs("bluetooth", "device", device.getName(), "switch", "on");
                }
                break;
            }
            case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices seen connecting are logged. The duration is in whole seconds: a
                // connect at 10,000 ms and a disconnect at 75,500 ms logs 65.
                if (device != null && !bluetoothConnectTimes.isEmpty() && !bluetoothDeviceNames.isEmpty() && bluetoothDeviceNames.containsKey(device.getAddress()) && bluetoothConnectTimes.containsKey(device.getAddress())) {
                    LogWriter.logWithArgs("bluetooth", "device", bluetoothDeviceNames.get(device.getAddress()), "switch", "off", "time", (System.currentTimeMillis() - bluetoothConnectTimes.get(device.getAddress())) / 1000L);
                    bluetoothDeviceNames.remove(device.getAddress());
                    bluetoothConnectTimes.remove(device.getAddress());
                }
                break;
            }
            // On disconnect the service gets message 400 with no data; on connect
            // sendBluetoothDeviceInfo runs again. For devices with a vehicle name, message 410
            // follows, carrying false or true.
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                if (Build.VERSION.SDK_INT >= 11) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                            BluetoothAdapter.STATE_DISCONNECTED);
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        // Holds whether the name matches a vehicle name, whatever the state is. It
                        // is captured here so the posted runnables can use it.
                        final boolean connected = BluetoothVehicleLink.isVehicleName(device.getName());
                        if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                            playService.postToPlayer(new Runnable() {
                                @Override
                                public void run() {
                                    playService.sendHandlerMessage(400, 0, 0, null);
                                    if (connected) {
                                        playService.sendHandlerMessage(410, 0, 0, false);
                                    }
                                }
                            });
                        } else if (state == BluetoothAdapter.STATE_CONNECTED) {
                            playService.postToPlayer(new Runnable() {
                                @Override
                                public void run() {
                                    sendBluetoothDeviceInfo();
                                    if (connected) {
                                        playService.sendHandlerMessage(410, 0, 0, true);
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // When the adapter turns off, every tracked device is logged as disconnected with
                // its duration, and both maps are emptied.
                if (state == BluetoothAdapter.STATE_OFF && !bluetoothConnectTimes.isEmpty() && !bluetoothDeviceNames.isEmpty()) {
                    for (String deviceAddress : bluetoothDeviceNames.keySet()) {
                        // Both maps are written, removed and cleared together, so they always hold
                        // the same keys and this lookup finds every address from the name map.
                        LogWriter.logWithArgs("bluetooth", "device", bluetoothDeviceNames.get(deviceAddress), "switch", "off", "time", (System.currentTimeMillis() - bluetoothConnectTimes.get(deviceAddress)) / 1000L);
                    }
                    bluetoothConnectTimes.clear();
                    bluetoothDeviceNames.clear();
                }
                break;
            case "com.netease.cloudmusic.GONEKLOATLYRIC":
                setFloatLyricVisible(false, false);
                break;
            case "com.netease.cloudmusic.VISUALKLOATLYRIC":
                setFloatLyricVisible(true, false);
                break;
            case "com.netease.cloudmusic.SHOWCHANGEFLOATLYRIC":
                // Reports the current overlay state to the notification as 320 or 330 without
                // toggling it.
                notifyExtraEvent(FloatLyricManager.isFloatLyricEnabled() ? 320 : 330, null);
                break;
            case Intent.ACTION_SCREEN_OFF:
                // With pattern lock enabled and the player not idle, the lock-screen activity is
                // launched for the current player type. After that the flag is set and the overlay
                // is hidden.
                if (AppPreferences.isPatternLockEnabled() && !PlayService.isPlayerIdle()) {
                    LockScreenActivity.launch(context, PlayService.getPlayerType());
                }
                screenOff = true;
                setFloatLyricVisible(false, false);
                break;
            case Intent.ACTION_USER_PRESENT:
                // The user has unlocked, so updates resume. The overlay is shown again only if it
                // is enabled and no pattern lock is set.
                screenOff = false;
                resumeFloatLyric();
                break;
            case "android.intent.action.SCREEN_ON":
                // The flag is cleared first so the calls that follow are not dropped. Updates sent
                // while the screen was off were discarded, and the -1002 brings the widgets and
                // the notification up to date. 51 goes straight to the lyric manager, which
                // sendPlayerAction would have discarded.
                screenOff = false;
                sendIfActive(-1002, 0, 0, null);
                notifyExtraEvent(-1002, null);
                notifyFloatLyric(51);
                resumeFloatLyric();
                break;
        }
    }

    /**
     * Left empty: this receiver reacts to player actions, intents and broadcasts, not to progress
     * ticks.
     */
    @Override
    public void onProgress(int currentPosition) {

    }

    /**
     * Left empty: raw service messages are not handled by this callback.
     */
    @Override
    public void onMessage(Message msg) {

    }

    /**
     * Undoes the constructor: unregisters the receiver and, in legacy mode, the AudioManager
     * button receiver; closes both art loads; and cancels notification 3. It then drops pending
     * handler messages, releases the session, leaves the foreground state and destroys the
     * overlay.
     */
    @Override
    public void onRelease() {
        playService.unregisterReceiver(this);
        if (legacyMediaButton) {
            AudioManager am = (AudioManager) playService
                    .getSystemService(Context.AUDIO_SERVICE);
            am.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }
        if (albumArtSource != null) {
            albumArtSource.close();
        }
        if (remoteAlbumArtSource != null) {
            remoteAlbumArtSource.close();
        }
        NeteaseMusicUtils.cancelNotification(3);
        // Queued builds and patches are removed here so they do not run after the release.
        appWidgetHandler.removeCallbacksAndMessages(null);
        notificationHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        mediaSession.release();
        // stopForeground(true) also removes the foreground notification with id 1, which every
        // build in this class posts.
        playService.stopForeground(true);
        FloatLyricManager.destroy(false);
    }

    /**
     * Returns true for exactly the nine actions that onIntent handles. Any other value, including
     * null, gives false.
     */
    public boolean isLyricAction(String action) {
        return "com.netease.cloudmusic.LYRIC".equals(action) ||
                "com.netease.cloudmusic.LOCKLOATLYRIC".equals(action) ||
                "com.netease.cloudmusic.OPENFLOATLYRIC".equals(action) ||
                "com.netease.cloudmusic.CLOSEFLOATLYRIC".equals(action) ||
                "com.netease.cloudmusic.UNLOCKLOATLYRIC".equals(action) ||
                "com.netease.cloudmusic.GONEKLOATLYRIC".equals(action) ||
                "com.netease.cloudmusic.VISUALKLOATLYRIC".equals(action) ||
                "com.netease.cloudmusic.TOGGLE_REMOTE_CONTROL".equals(action) ||
                "com.netease.cloudmusic.NOTIFICATION_BG_CONTROL".equals(action);
    }

    /**
     * Checks the three widget providers in turn and returns true as soon as one has a placed
     * instance. A RuntimeException from AppWidgetManager is printed and treated as no widget,
     * unless an earlier provider already returned true.
     */
    public static boolean hasPlayerWidget() {
        Context context = NeteaseMusicApplication.getInstance();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        try {
            for (Class widgetClass : new Class[]{PlayerWidget.class, PlayerWidgetFourTwo.class,
                    PlayerWidgetFourFour.class}) {
                ComponentName componentName = new ComponentName(
                        context,
                        widgetClass);
                if (appWidgetManager.getAppWidgetIds(componentName).length > 0) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Entry point for player action codes. After the code is adjusted, it goes in this order to
     * the widget handler (screen on only), the notification handler, the media session and the
     * float lyric manager.
     */
    public void sendPlayerAction(int action, int arg1, int arg2, Object extra) {
        // Code 51 is dropped here. The SCREEN_ON branch passes 51 to the lyric manager directly
        // instead.
        if (action == 51) {
            return;
        }

        // An 8 while no notification exists becomes -1001, so the handler builds a notification
        // from scratch. Without this, notifyExtraEvent would drop the plain 8 because notification
        // is null.
        if (action == 8 && notification == null) {
            action = -1001;
        }

        Bundle bundle = null;
        // For 16 and 29 the extra must be a ResourceInfo. Its id and like state are packed into a
        // Bundle, which the handler later compares with the current program id.
        if ((16 == action || 29 == action) && extra != null) {
            bundle = new Bundle();
            ResourceInfo resourceInfo = (ResourceInfo) extra;
            bundle.putLong("id", resourceInfo.getResourceId());
            bundle.putBoolean("isLiked", resourceInfo.isPraised());
        }

        // The same Bundle goes to both the widget and the notification handler; every other code
        // sends null.
        sendIfActive(action, arg1, arg2, bundle);
        notifyExtraEvent(action, bundle);
        dispatchAction(action);
        notifyFloatLyric(action);
    }

    /**
     * While the screen is off the widget message is dropped, not deferred.
     */
    private void sendIfActive(int action, int arg1, int arg2, Bundle bundle) {
        if (!screenOff) {
            postMessage(action, arg1, arg2, bundle);
        }
    }

    /**
     * Queues the action on the widget handler with the service as obj. A -1001 first clears every
     * pending widget message, and a 6 clears pending 50 messages, so neither kind runs after it.
     */
    public void postMessage(int action, int arg1, int arg2, Bundle bundle) {
        Message message = appWidgetHandler.obtainMessage(action, arg1, arg2, playService);
        message.setData(bundle);
        if (action == -1001) {
            appWidgetHandler.removeCallbacksAndMessages(null);
        } else if (action == 6) {
            appWidgetHandler.removeMessages(50);
        }
        appWidgetHandler.sendMessage(message);
    }

    /**
     * Turns an action into notification messages: -1001 and -1002 become a full rebuild (what 1,
     * with the action in arg1), 3 removes the notification (what 2), and the listed codes become
     * an icon patch (what 3). 12 reloads the art (what 5). Nothing is sent while the screen is
     * off, or while no notification exists unless the action is -1001.
     */
    private void notifyExtraEvent(int action, Bundle bundle) {
        if (!screenOff && (notification != null || action == -1001)) {
            if (action == -1001 || action == -1002) {
                // A rebuild or removal replaces anything queued, so the queue is cleared first.
                // Patches and art reloads are appended without clearing.
                notificationHandler.removeCallbacksAndMessages(null);
                notificationHandler.sendMessage(notificationHandler.obtainMessage(1, action, 0));
            } else if (action == 3) {
                notificationHandler.removeCallbacksAndMessages(null);
                notificationHandler.sendMessage(notificationHandler.obtainMessage(2));
            } else if (action == 6
                    || action == 8
                    || action == 25
                    || action == 26
                    || action == 320
                    || action == 330
                    || action == 29
                    || action == 16) {
                // Using 'obj' as bundle
                notificationHandler.sendMessage(notificationHandler.obtainMessage(3, action, 0, bundle));
            } else if (action == 12) {
                notificationHandler.sendMessage(notificationHandler.obtainMessage(5));
            }
        }
    }

    /**
     * Fills one layout with colors, title and subtitle, and on API 11 and later with button
     * intents and icons. The big view also gets the like or star state and the previous or trash
     * button.
     */
    private void fillNotificationViews(RemoteViews remoteViews, MusicInfo music,
            boolean isBigView) {
        int playerType = PlayService.getPlayerType();
        // notificationBackground 1 forces the app's own background and text colors. Any other
        // value leaves the background transparent and takes the text colors from a theme style.
        int customBackground = AppPreferences.getPreferences().getInt("notificationBackground", 0);
        if (customBackground == 1) {
            remoteViews.setInt(R.id.content, "setBackgroundColor", resources.getColor(R.color.notification_bg));
            remoteViews.setTextColor(R.id.notifyTitle, resources.getColor(R.color.notification_title));
            remoteViews.setTextColor(R.id.notifyText, resources.getColor(R.color.notification_content));
        } else {
            remoteViews.setInt(R.id.content, "setBackgroundColor", 0);
            int[] attrs = new int[]{android.R.attr.textColor};
            boolean isHuaweiTheme = DeviceUtils.isHuaweiThemeInstalled();
            // On API 21 and later, the platform status-bar text styles are used when one of the
            // device checks matches. On API 24 and later the first check alone no longer turns
            // them on.
            boolean needNotifyWhite =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (isHuaweiTheme || DeviceUtils.isFlyme() || DeviceUtils.isMiui() || DeviceUtils.isOppo());
            if (isHuaweiTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                needNotifyWhite = false;
            }
            // When the style does not define textColor, the color falls back to the app's
            // notification colors. Each TypedArray is recycled right after it is read.
            TypedArray a = playService.obtainStyledAttributes(needNotifyWhite ? android.R.style.TextAppearance_StatusBar_EventContent_Title : R.style.NotificationTitle, attrs);
            int titleColor = a.getColor(0, resources.getColor(R.color.notification_title));
            a.recycle();
            a = playService.obtainStyledAttributes(needNotifyWhite ? android.R.style.TextAppearance_StatusBar_EventContent : R.style.NotificationText, attrs);
            int contentColor = a.getColor(0, resources.getColor(R.color.notification_content));
            a.recycle();
            remoteViews.setTextColor(R.id.notifyTitle, titleColor);
            remoteViews.setTextColor(R.id.notifyText, contentColor);
        }
        remoteViews.setTextViewText(
                R.id.notifyTitle,
                music.getMusicNameAndTransNames(null, false));
        // The subtitle is the singer, then " - ", then the program's brand for player types 1 and
        // 8 when a program is current, or the album name otherwise. For example, type 8 with no
        // current program still shows the album.
        remoteViews.setTextViewText(
                R.id.notifyText,
                music.getSingerNameAliasIfExist(playerType)
                        + " - "
                        + ((playerType == 1
                        || playerType == 8)
                        && playService.getCurrentProgram() != null
                        ? playService.getCurrentProgram().getBrand()
                        : music.getAlbumName()));

        // Buttons and icons need API 11; on older versions only colors and text are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteViews.setOnClickPendingIntent(R.id.playNotificationToggle, buildActionIntent("com.netease.cloudmusic.TOGGLEPAUSE", 0L, 0L));
            remoteViews.setOnClickPendingIntent(R.id.playNotificationNext, buildActionIntent("com.netease.cloudmusic.PLAYNEXT", 0L, 0L));

            // Unlike the flag above, this one depends on the resolved themeMode or on the custom
            // background, and it selects the _white icons. The handler runs initNotificationStyle
            // before calling this method, so themeMode is no longer 0 here.
            boolean needNotifyWhite = themeMode == 1 || customBackground == 1;

            // The toggle shows play while the player is idle and pause otherwise, the same icons
            // that the handler's 6 and 8 patches set.
            if (PlayService.isPlayerIdle()) {
                remoteViews.setImageViewResource(R.id.playNotificationToggle, needNotifyWhite ? R.drawable.note_btn_play_white : R.drawable.note_btn_play);
            } else {
                remoteViews.setImageViewResource(R.id.playNotificationToggle, needNotifyWhite ? R.drawable.note_btn_pause_white : R.drawable.note_btn_pause);
            }

            remoteViews.setOnClickPendingIntent(R.id.playNotificationStop, buildActionIntent("com.netease.cloudmusic.STOPPLAY", 0L, 0L));
            remoteViews.setOnClickPendingIntent(R.id.playNotificationLyric, buildActionIntent("com.netease.cloudmusic.LYRIC", 0L, 0L));
            // The lyric button shows note_btn_lyced whenever the overlay is enabled, whatever the
            // white flag says.
            remoteViews.setImageViewResource(R.id.playNotificationLyric, FloatLyricManager.isFloatLyricEnabled() ?
                    R.drawable.note_btn_lyced : needNotifyWhite ? R.drawable.note_btn_lyc_white : R.drawable.note_btn_lyc);

            if (isBigView) {
                // An id of 0 or less shows the disabled _dis star, and that id is still passed to
                // the STAR intent below.
                long currentMusicId = music.getFilterMusicId();
                if (playerType == 1 || playerType == 8) {
                    Program currentProgram = playService.getCurrentProgram();
                    if (currentProgram != null && currentProgram.isLiked()) {
                        remoteViews.setImageViewResource(R.id.playNotificationLike, R.drawable.note_btn_praised);
                    } else {
                        remoteViews.setImageViewResource(R.id.playNotificationLike, needNotifyWhite ? R.drawable.note_btn_praise_white : R.drawable.note_btn_praise);
                    }

                } else {
                    if (currentMusicId > 0) {
                        if (Profile.isMyStarMusic(currentMusicId)) {
                            remoteViews.setImageViewResource(R.id.playNotificationStar, R.drawable.note_btn_loved);
                        } else {
                            remoteViews.setImageViewResource(R.id.playNotificationStar, needNotifyWhite ? R.drawable.note_btn_love_white : R.drawable.note_btn_love);
                        }
                    } else {
                        remoteViews.setImageViewResource(R.id.playNotificationStar, needNotifyWhite ? R.drawable.note_btn_love_white_dis : R.drawable.note_btn_love_dis);
                    }
                }

                // Player types 6 and 7 use the radio layouts, where the trash button takes the place of
                // previous.
                if (playerType == 6 || playerType == 7) {
                    remoteViews.setOnClickPendingIntent(R.id.playNotificationTrash,
                            buildActionIntent("com.netease.cloudmusic.TRASH", 0, 0));
                } else {
                    remoteViews.setOnClickPendingIntent(R.id.playNotificationPre,
                            buildActionIntent("com.netease.cloudmusic.PLAYPREV", 0, 0));
                }

                // Player types 1 and 8 wire the like button to the program id; every other type
                // wires the star button with the music and cloud-song user ids.
                if (playerType == 1 || playerType == 8) {
                    Program currentProgram = playService.getCurrentProgram();
                    remoteViews.setOnClickPendingIntent(R.id.playNotificationLike,
                            buildActionIntent("com.netease.cloudmusic.LIKE_PROGRAM", currentProgram != null ? currentProgram.getId() : 0, 0));
                } else {
                    remoteViews.setOnClickPendingIntent(R.id.playNotificationStar,
                            buildActionIntent("com.netease.cloudmusic.STAR", currentMusicId, music.getCloudSongUserId()));
                }
            }
        }
    }

    private void initNotificationStyle() {
        if (themeMode == 0) {
            themeMode = DeviceUtils.isStatusBarLight() ? 1 : -1;
            artSize = resources.getDimensionPixelSize(R.dimen.notificationArtSize);
        }
    }

    private void notifyFloatLyric(int action) {
        if (!screenOff) {
            if (action == 13) {
                setFloatLyricVisible(!PlayService.isPlayerIdle(), false);
            }
            if (FloatLyricManager.isInitialized()) {
                FloatLyricManager lyricManager = FloatLyricManager.getInstance();
                if (lyricManager != null) {
                    lyricManager.onPlayStateChanged(action);
                }
            }
        }
    }

    public void resumeFloatLyric() {
        if (FloatLyricManager.isFloatLyricEnabled()) {
            if (!AppPreferences.isPatternLockEnabled()) {
                setFloatLyricVisible(true, false);
            }
        }
    }

    private void setFloatLyricVisible(final boolean visible, final boolean needInit) {
        playService.postToUi(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    // The lyric is shown only while the app is in the background and the overlay
                    // is not blocked; hiding it always destroys it, passing needInit through.
                    if (NeteaseMusicApplication.isAppInBackground() && !NeteaseMusicUtils.isLyricOverlayBlocked()) {
                        NeteaseMusicUtils.log(">>>>>float lyric", (Object) "VISUAL_FLOAT_LYRIC");
                        FloatLyricManager.showFloatLyric();
                    } else {
                        NeteaseMusicUtils.log(">>>>>float lyric", (Object) "not backgournd");
                    }
                } else {
                    NeteaseMusicUtils.log(">>>>float lyric", (Object) "GONE_FLOAT_LYRIC");
                    FloatLyricManager.destroy(needInit);
                }
            }
        });
    }


    /**
     * Does nothing unless an adapter exists, is enabled and has an A2DP connection. It then walks
     * the bonded devices, skipping unbonded or ignored addresses. For the first device that has a
     * vehicle name or a remembered address, it sends message 400 with a two-item list: display
     * name, then address.
     */
    private void sendBluetoothDeviceInfo() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            if (device.getBondState() == BluetoothDevice.BOND_NONE || AppPreferences.isBluetoothDeviceIgnored(device.getAddress())) continue;
            boolean isVehicle = BluetoothVehicleLink.isVehicleName(device.getName());
            String address = device.getAddress();
            boolean qualifies = isVehicle || AppPreferences.isBluetoothDeviceRemembered(address);
            if (qualifies) {
                // Vehicle devices get a fixed label; other devices get the bluetoothDevice string
                // formatted with the device name.
                String name = isVehicle ? playService.getResources().getString(R.string.neteaseVehicleFMPlayer) : playService.getResources().getString(R.string.bluetoothDevice, device.getName());
                ArrayList<String> data = new ArrayList<>(2);
                data.add(0, name);
                data.add(1, address);
                playService.sendHandlerMessage(400, 0, 0, data);
                // Returns after the first match, so each call sends at most one message.
                return;
            }
        }
    }

    /**
     * Every notification button targets PlayService directly, with action_source 1 and
     * fromNotification true. All of them share request code 10002, but their actions differ, so
     * each action gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an
     * earlier one with the same action, so STAR always carries the latest music id.
     */
    private PendingIntent buildActionIntent(String action, long id, long cloudSongUserId) {
        Intent intent = new Intent(action);
        intent.putExtra("action_source", 1);
        intent.putExtra("music_id", id);
        intent.putExtra("user_id", cloudSongUserId);
        intent.putExtra("fromNotification", true);
        intent.setClass(playService, PlayService.class);
        return PendingIntent.getService(playService, 10002, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Handles messages from notifyExtraEvent and from the art loaders: 1 builds, 2 removes, 3
     * patches icons, 4 applies loaded art and 5 reloads art.
     */
    class NotificationHandler extends Handler {
        NotificationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Clearing notification before stopForeground means later 3 and 5 messages find null
            // and do nothing. The next 8 in sendPlayerAction then becomes a full rebuild.
            if (msg.what == 2) {
                notification = null;
                playService.stopForeground(true);
            } else {
                // Theme and art size must be resolved before any layout or icon choice below.
                initNotificationStyle();
                boolean hugeUi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
                int customBackground = AppPreferences.getPreferences().getInt("notificationBackground", 0);
                boolean needNotifyWhite = themeMode == 1 || customBackground == 1;
                String packageName = playService.getPackageName();
                switch (msg.what) {
                    case 1:
                        int playerType = PlayService.getPlayerType();
                        MusicInfo music = playService.getCurrentMusic();
                        // Without a current track nothing is built and the notification stays as
                        // it was.
                        if (music != null) {
                            // A full rebuild while a program plays (player types 1 and 8) also sends 16
                            // to the service.
                            if (msg.arg1 == -1001 && (playerType == 1
                                    || playerType == 8)) {
                                // Sends 16 to the service only on a -1001 rebuild, not on a -1002
                                // one.
                                playService.sendHandlerMessage(16, 0, 0, null);
                            }
                            // The Notification object is reused across rebuilds; its fields are
                            // reassigned, and flags are combined with |=.
                            if (notification == null) {
                                notification = new Notification();
                            }
                            if (hugeUi) {
                                notification.priority = Notification.PRIORITY_MAX;
                            }
                            if (Build.VERSION.SDK_INT >= 21) {
                                notification.visibility = Notification.VISIBILITY_PUBLIC;
                            }
                            notification.flags |= Notification.FLAG_ONGOING_EVENT;
                            notification.icon = DeviceUtils.getNotifyIconRes();
                            notification.tickerText = playService
                                    .getString(R.string.neteaseCloudMusicIsPlaying);

                            // Tapping the notification body opens RedirectActivity with the player
                            // native URI. It uses the same request code as the buttons, but this
                            // one is an activity PendingIntent.
                            Intent appIntent = new Intent(playService, RedirectActivity.class);
                            appIntent.setData(NeteaseMusicUtils.buildNativeUri("player"));
                            notification.contentIntent = PendingIntent
                                    .getActivity(playService,
                                            10002,
                                            appIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);

                            // Layout is chosen from the white flag and player type: 6 and 7 use radio
                            // layouts, 1 and 8 program layouts in the expanded view, and
                            // everything else the music layouts.
                            RemoteViews contentView = new RemoteViews(packageName, needNotifyWhite ? ((playerType == 6 || playerType == 7) ? R.layout.radio_notification_white : R.layout.notification_white)
                                    : (playerType == 6 || playerType == 7 ? R.layout.radio_notification : R.layout.notification));
                            // The small view is filled as not big, so it gets no like, star,
                            // previous or trash wiring.
                            fillNotificationViews(contentView, music, false);
                            notification.contentView = contentView;
                            RemoteViews bigContentView = null;
                            // The expanded view needs API 16. With the white flag off and a player
                            // type other than 1, 6, 7 or 8, notification_expanded is kept.
                            if (hugeUi) {
                                int layout = R.layout.notification_expanded;
                                if (needNotifyWhite) {
                                    layout = (playerType == 6
                                            || playerType == 7) ? R.layout.radio_notification_expanded_white
                                            : (playerType == 1
                                            || playerType == 8) ? R.layout.program_notification_expanded_white
                                            : R.layout.notification_expanded_white;
                                } else {
                                    layout = (playerType == 6
                                            || playerType == 7) ? R.layout.radio_notification_expanded
                                            : (playerType == 1
                                            || playerType == 8) ? R.layout.program_notification_expanded
                                            : layout;
                                }
                                bigContentView = new RemoteViews(packageName, layout);
                                fillNotificationViews(bigContentView, music, true);
                                notification.bigContentView = bigContentView;
                            }
                            // Art loads asynchronously: the views are posted first without it, and
                            // message 4 swaps them in when the bitmap or the failure arrives. For
                            // example, art that arrives 30 ms later waits until 200 ms after this
                            // post.
                            loadNotificationArt(contentView, bigContentView, music.getAlbumCoverUrl(), music.getLocalAlbumCoverUrl());
                            // Id 1 is the foreground notification id used by every post in this
                            // class.
                            playService.startForeground(1, notification);
                            lastNotifyTime = SystemClock.uptimeMillis();
                        }
                        break;
                    case 4: {
                        // Throttles art updates to 200 ms after the last post. A message 80 ms
                        // after is sent again with a 120 ms delay and the same payload.
                        long elapsed = SystemClock.uptimeMillis() - lastNotifyTime;
                        if (elapsed >= 200) {
                            Object[] result = (Object[]) msg.obj;
                            updateNotificationImages((RemoteViews) result[0], (RemoteViews) result[1], (Bitmap) result[2]);
                        } else {
                            sendMessageDelayed(obtainMessage(msg.what, msg.obj), 200L - elapsed);
                        }
                        break;
                    }
                    case 5:
                        if (notification != null) {
                            // New views are made from the current layout ids and handed to the art
                            // loader, which installs them in the notification once the art
                            // arrives.
                            music = playService.getCurrentMusic();
                            if (music != null) {
                                RemoteViews contentView = new RemoteViews(packageName, notification.contentView.getLayoutId());
                                RemoteViews bigContentView = null;
                                if (hugeUi) {
                                    bigContentView = new RemoteViews(packageName, notification.bigContentView.getLayoutId());
                                }
                                loadNotificationArt(contentView, bigContentView, music.getAlbumCoverUrl(), music.getLocalAlbumCoverUrl());
                            }
                        }
                        break;
                    case 3:
                        if (notification != null) {
                            // Patches need an existing notification. Within 200 ms of the last
                            // post, the message is sent again with its args and bundle after the
                            // remaining time.
                            long elapsed = SystemClock.uptimeMillis() - lastNotifyTime;
                            if (elapsed >= 200) {
                                int action = msg.arg1;
                                // Star and like codes only change the expanded view, so they do
                                // nothing below API 16. Both views are recreated from their layout
                                // ids before the single icon is set.
                                if (action == 25 || action == 26 || action == 29 || action == 16) {
                                    if (hugeUi) {
                                        notification.contentView = new RemoteViews(packageName, notification.contentView.getLayoutId());
                                        notification.bigContentView = new RemoteViews(packageName, notification.bigContentView.getLayoutId());
                                        boolean updated = false;
                                        if (action == 25) {
                                            notification.bigContentView.setImageViewResource(R.id.playNotificationStar, R.drawable.note_btn_loved);
                                            updated = true;
                                        } else if (action == 26) {
                                            notification.bigContentView.setImageViewResource(R.id.playNotificationStar, needNotifyWhite ? R.drawable.note_btn_love_white : R.drawable.note_btn_love);
                                            updated = true;
                                        } else if (action == 29 || action == 16) {
                                            Bundle bundle = (Bundle) msg.obj;
                                            // A like bundle applies only when the service's play
                                            // type is 1 and the bundle id equals the current
                                            // program id; otherwise nothing is posted again.
                                            if (bundle != null && playService.getPlayType() == 1 && bundle.getLong("id", -1) == playService.getCurrentProgramId()) {
                                                boolean liked = bundle.getBoolean("isLiked");
                                                notification.bigContentView.setImageViewResource(R.id.playNotificationLike, liked ? R.drawable.note_btn_praised : needNotifyWhite ? R.drawable.note_btn_praise_white : R.drawable.note_btn_praise);
                                                updated = true;
                                            }
                                        }
                                        // When nothing changed, startForeground is skipped and
                                        // lastNotifyTime stays as it was.
                                        if (updated) {
                                            playService.startForeground(1, notification);
                                            lastNotifyTime = SystemClock.uptimeMillis();
                                        }
                                    }
                                } else {
                                    // Play/pause and lyric patches recreate both views and set the
                                    // same icon in each. 6 shows the play icon and 8 the pause
                                    // icon, and 320 shows note_btn_lyced.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        notification.contentView = new RemoteViews(packageName, notification.contentView.getLayoutId());
                                        if (hugeUi) {
                                            notification.bigContentView = new RemoteViews(packageName, notification.bigContentView.getLayoutId());
                                        }
                                        if (action == 6 || action == 8) {
                                            int iconId = action == 6 ? (needNotifyWhite ? R.drawable.note_btn_play_white : R.drawable.note_btn_play)
                                                    : (needNotifyWhite ? R.drawable.note_btn_pause_white : R.drawable.note_btn_pause);
                                            notification.contentView.setImageViewResource(R.id.playNotificationToggle, iconId);
                                            if (hugeUi) {
                                                notification.bigContentView.setImageViewResource(R.id.playNotificationToggle, iconId);
                                            }
                                        } else if (action == 320 || action == 330) {
                                            int iconId = action == 320 ? R.drawable.note_btn_lyced : needNotifyWhite ? R.drawable.note_btn_lyc_white : R.drawable.note_btn_lyc;
                                            notification.contentView.setImageViewResource(R.id.playNotificationLyric, iconId);
                                            if (hugeUi) {
                                                notification.bigContentView.setImageViewResource(R.id.playNotificationLyric, iconId);
                                            }
                                        }
                                        playService.startForeground(1, notification);
                                        lastNotifyTime = SystemClock.uptimeMillis();
                                    }
                                }
                            } else {
                                sendMessageDelayed(obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj), 200L - elapsed);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Loads the album art for the notification views.
     */
    private void loadNotificationArt(final RemoteViews contentView, final RemoteViews bigContentView, String remotePath, String localPath) {
        // Closing the previous source and dropping queued 4 messages keeps art from an earlier
        // request off the new views.
        if (albumArtSource != null) {
            albumArtSource.close();
        }
        notificationHandler.removeMessages(4);
        // The local path is tried before the remote one, both as thumbnails of
        // NOTIFICATION_COVER_SIZE. Success and failure both post message 4, with null art on
        // failure, and the callbacks run through an executor on notificationHandler.
        albumArtSource =
                FrescoImageHelper.fetchFirstAvailableDataSource(
                        ImageUrlUtils.getThumbnailUrlNoQuality(localPath, AppConstants.NOTIFICATION_COVER_SIZE, AppConstants.NOTIFICATION_COVER_SIZE),
                        ImageUrlUtils.getThumbnailUrlNoQuality(remotePath, AppConstants.NOTIFICATION_COVER_SIZE, AppConstants.NOTIFICATION_COVER_SIZE),
                        new CommentListener() {
                            @Override
                            public void onBitmapLoaded(Bitmap result, PlatformBitmapFactory factory, ExecutorSupplier supplier) {
                                notificationHandler.sendMessage(notificationHandler.obtainMessage(
                                        4, new Object[]{contentView, bigContentView, result}));
                            }

                            @Override
                            public void onFailure(String url, Throwable throwable) {
                                notificationHandler.sendMessage(notificationHandler.obtainMessage(
                                        4, new Object[]{contentView, bigContentView, null}));
                            }
                        }, new HandlerExecutorServiceImpl(notificationHandler));
    }

    /**
     * Applies art to the given views, then installs them and posts again if a notification still
     * exists. Art that arrives after message 2 is therefore set on views that are never shown.
     */
    private void updateNotificationImages(RemoteViews contentView, RemoteViews bigContentView, Bitmap result) {
        // Bitmaps already cached in these views are dropped before the new art is set.
        clearBitmapCache(contentView);
        if (bigContentView != null) {
            clearBitmapCache(bigContentView);
        }
        // A bitmap with real size is fitted to artSize and capped at ARTWORK_BYTE_LIMIT. Null or
        // zero-sized art uses the 180 placeholder in the small view and the 380 placeholder in the
        // big one.
        if (result != null && result.getHeight() != 0 && result.getWidth() != 0) {
            Bitmap art = ImageUtils.scaleToFit(result, artSize, artSize, false);
            art = ImageUtils.scaleToByteSize(art, AppConstants.ARTWORK_BYTE_LIMIT);
            contentView.setImageViewBitmap(R.id.notifyAlbumCover, art);
            if (bigContentView != null) {
                bigContentView.setImageViewBitmap(R.id.notifyAlbumCover, art);
            }
        } else {
            contentView.setImageViewResource(R.id.notifyAlbumCover, R.drawable.placeholder_disk_180);
            if (bigContentView != null) {
                bigContentView.setImageViewResource(R.id.notifyAlbumCover, R.drawable.placeholder_disk_380);
            }
        }

        if (notification != null) {
            // Setup new notification view.
            notification.contentView = contentView;
            if (bigContentView != null) {
                notification.bigContentView = bigContentView;
            }

            // Update notification.
            playService.startForeground(1, notification);
            lastNotifyTime = SystemClock.uptimeMillis();
        }
    }

    // Empties the bitmap cache that RemoteViews keeps internally.
    private void clearBitmapCache(RemoteViews views) {
        // Reads the mBitmapCache field and its mBitmaps list by reflection. If either field is
        // absent or has another shape, the exception is printed and the views are left unchanged.
        try {
            Object cache = ReflectUtils.getField(RemoteViews.class, views, "mBitmapCache");
            Class bitmapCacheClass = cache.getClass();
            ArrayList<Bitmap> bitmaps = (ArrayList<Bitmap>) ReflectUtils.getField(bitmapCacheClass, cache, "mBitmaps");
            bitmaps.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors player actions into the media session, but only while the lock-screen pattern is
     * above 1; other codes or settings do nothing. -1001 sets playing and loads metadata, 3 and 6
     * set paused, 8 sets playing, 12 loads metadata and 100 sets error.
     */
    private void dispatchAction(final int action) {
        if ((action == -1001
                || action == 12
                || action == 8
                || action == 6
                || action == 3
                || action == 100)
                && AppPreferences.getLockScreenPattern() > 1) {
            // Posted to mainHandler, the same handler that receives the session's button
            // callbacks.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case -1001:
                            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            updateMediaMetadata();
                            break;
                        case 3:
                        case 6:
                            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                            break;
                        case 8:
                            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            break;
                        case 12:
                            updateMediaMetadata();
                            break;
                        case 100:
                            setPlaybackState(PlaybackStateCompat.STATE_ERROR);
                            break;
                    }
                }
            });
        }
    }

    /**
     * The position is always PLAYBACK_POSITION_UNKNOWN at speed 1.0, and every state offers the
     * same three actions: play/pause, next and previous.
     */
    private void setPlaybackState(int state) {
        PlaybackStateCompat.Builder builder =
                new PlaybackStateCompat.Builder()
                        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                1.0f);
        builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Publishes title, artist and duration at once, without art. When art is enabled, a second
     * load publishes the same fields again with the scaled cover or the default artwork. With no
     * current track nothing is updated.
     */
    private void updateMediaMetadata() {
        final MusicInfo music = playService.getCurrentMusic();
        if (music != null) {
            setMediaMetadata(music.getMusicNameAndTransNames(null, false).toString(),
                    music.getSingerNameAliasIfExist(PlayService.getPlayerType()), music.getDuration(), null);
            if (albumArtEnabled) {
                // Closing the previous load means an earlier track's art load is not left open
                // beside the new one.
                if (remoteAlbumArtSource != null) {
                    remoteAlbumArtSource.close();
                }
                // The local cover is tried first, then the remote one, both at the remote artwork
                // size. The callbacks run through an executor on mainHandler.
                remoteAlbumArtSource = FrescoImageHelper.fetchFirstAvailableDataSource(
                        resolveArtUrl(music.getLocalAlbumCoverUrl()), resolveArtUrl(music.getAlbumCoverUrl()),
                        new CommentListener() {
                            @Override
                            public void onBitmapLoaded(Bitmap result, PlatformBitmapFactory factory, ExecutorSupplier supplier) {
                                Bitmap bitmap = null;
                                // A null or zero-sized result falls back to
                                // default_remote_client_artwork, the same as a failure does.
                                if (result != null && result.getHeight() > 0
                                        && result.getWidth() > 0) {
                                    bitmap = ImageUtils.scaleToByteSize(result,
                                            AppConstants.ARTWORK_BYTE_LIMIT);
                                } else {
                                    BitmapDrawable bd = (BitmapDrawable) resources
                                            .getDrawable(R.drawable.default_remote_client_artwork);
                                    bitmap = bd.getBitmap();
                                }
                                setMediaMetadata(music.getMusicNameAndTransNames(null, false).toString(),
                                        music.getSingerNameAliasIfExist(
                                                PlayService.getPlayerType()),
                                        music.getDuration(), bitmap);
                            }

                            @Override
                            public void onFailure(String url, Throwable throwable) {
                                BitmapDrawable bd = (BitmapDrawable) resources
                                        .getDrawable(R.drawable.default_remote_client_artwork);
                                Bitmap bitmap = bd.getBitmap();
                                setMediaMetadata(music.getMusicNameAndTransNames(null, false).toString(),
                                        music.getSingerNameAliasIfExist(
                                                PlayService.getPlayerType()),
                                        music.getDuration(), bitmap);
                            }
                        }, new HandlerExecutorServiceImpl(mainHandler));
            }
        }
    }

    /**
     * Builds a fresh metadata set on each call and hands it to the session. A call with null
     * artwork is how the first, text-only update is published.
     */
    private void setMediaMetadata(String title, String artistName, long musicDuration, Bitmap artwork) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, musicDuration);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
        mediaSession.setMetadata(builder.build());
    }

    /**
     * Both cover paths are turned into thumbnail URLs at REMOTE_ARTWORK_WIDTH by
     * REMOTE_ARTWORK_HEIGHT before loading.
     */
    private String resolveArtUrl(String imageUrl) {
        return ImageUrlUtils.getThumbnailUrlNoQuality(imageUrl,
                AppConstants.REMOTE_ARTWORK_WIDTH, AppConstants.REMOTE_ARTWORK_HEIGHT);
    }
}
