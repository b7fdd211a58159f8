/*
 * Drives a full-screen car-mode player page. It shows the current song or radio program, its cover
 * and a circular progress control, and its buttons send numbered commands to the playback service
 * through sendMessageToService. Playback state comes back in dispatchMessage: message 51 binds a
 * new item through bindPlayable, and the progress messages move the bar. Messages 4 and 5 leave a
 * pending direction that the next bind turns into a title slide animation. Views are inflated in
 * setupContentView and rebuilt on every configuration change, so each view field is reassigned
 * there and refreshUi repaints from the inherited current program and music. When nothing is
 * current, a background task queues local songs; horizontal flings step tracks, and two dialogs
 * drawn over a blurred snapshot of the player gate first entry and the wifi-only settings.
 */
package com.netease.cloudmusic.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.RadioSubscribeTask;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.ImageSwitcherHelper;
import com.netease.cloudmusic.ui.VehicleNetworkDialog;
import com.netease.cloudmusic.ui.VehicleNoLawDialog;
import com.netease.cloudmusic.ui.widget.CirclePlayProgressBar;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.BluetoothVehicleLink;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlayerVehicleActivity extends PlayControlActivity implements GestureDetector.OnGestureListener {

    /**
     * Minimum horizontal travel, in pixels, for a fling to change track in portrait. It is
     * computed once at class load from AppConstants: with a 1080 px screen width it is 108 px.
     */
    private static final float portraitSwipeThreshold = AppConstants.SCREEN_WIDTH / 10f;
    /**
     * Landscape counterpart, a twentieth of SCREEN_HEIGHT: with a value of 1920 it is 96 px.
     */
    private static final float landscapeSwipeThreshold = (float) AppConstants.SCREEN_HEIGHT / 20f;
    /**
     * Set only from onConfigurationChanged; onFling reads it to choose between the two thresholds.
     */
    private boolean isLandscape = false;

    private TextView musicNameView;
    private TextView artistNameView;
    private View optionContainer;
    /**
     * Title waiting to be shown; bindPlayable writes it together with subtitleText. The slide
     * animations' end listeners read both, so the text changes while the title row is faded out.
     */
    private String titleText;
    private ImageView likeOrSubscribeButton;
    private View togglePlayButton;
    private CirclePlayProgressBar progressBar;
    private ImageSwitcherHelper coverSwitcher;
    private ImageView preButton;
    private VehicleNoLawDialog resumeDialog;
    private VehicleNetworkDialog wifiDialog;
    private String subtitleText;
    private TextView modeTextView;

    /**
     * Direction of a pending title slide: true after message 4, false after message 5, null when
     * none is pending. bindPlayable consumes it and resets it to null, so one track change gives
     * at most one animation.
     */
    private Boolean pendingSlideForward = null;
    /**
     * Slide animation sets are built lazily on first use and then reused. The left and right sets
     * end by starting the forward and back sets respectively.
     */
    private AnimationSet slideLeftAnimation;
    private AnimationSet slideRightAnimation;
    private AnimationSet slideForwardAnimation;
    private AnimationSet slideBackAnimation;
    private View playerContainer;
    private ImageView openProgramButton;

    /**
     * True from the moment the local playlist task starts playback until the next message 51,
     * which then switches car mode on once.
     */
    private boolean playlistStarted;
    private View titleContainer;
    private GestureDetectorCompat gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // System UI flags are applied before super.onCreate and before any content view is set;
        // onWindowFocusChanged applies them again later.
        setupSystemUi();
        super.onCreate(savedInstanceState);
        // The stored preference decides the starting orientation; the orientation button in
        // initViews flips both the request and the preference.
        setRequestedOrientation(AppPreferences.isScreenOrientationPortrait()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        gestureDetector = new GestureDetectorCompat(this, this);
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupContentView();
        // There are three entry paths. On first entry the resume dialog asks first. Otherwise, if
        // a program or song is current, car mode is turned on right away. With nothing current,
        // local music is loaded and car mode waits for the first message 51.
        if (AppPreferences.isFirstEnterPlayerVehiclePage()) {
            // The capture is posted with a 300 ms delay, so it runs once the player container has
            // had time to be laid out. captureBlurredBitmap sizes its bitmap from the container,
            // and a zero width or height would make createBitmap throw, leaving the dialog with a
            // null background.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeDialog = createResumeDialog(captureBlurredBitmap());
                    resumeDialog.show();
                }
            }, 300);
        } else if (getCurrentProgram() != null || getCurrentMusic() != null) {
            // isCarMode keeps message 138 and the Bluetooth scan from being repeated when car mode
            // is already on.
            if (!PlayService.isCarMode()) {
                connectBluetoothHeadset();
                sendMessageToService(138, 0, 0, null);
                NeteaseMusicApplication.getInstance().setCarMode(true);
            }
        } else {
            loadLocalPlaylist();
        }
    }

    /**
     * Returns at once unless Bluetooth is on and an A2DP device is connected. It then walks the
     * bonded devices. At the first bonded one whose address is not in state two and whose name
     * BluetoothVehicleLink does not take for a vehicle, it records that address with setStateOne
     * and stops. Vehicle-named devices are passed over. The method itself opens no connection.
     */
    private void connectBluetoothHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        if (adapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            // Devices that report BOND_NONE are skipped.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                continue;
            }
            if (AppPreferences.isStateTwo(device.getAddress())) {
                continue;
            }
            boolean vehicle = BluetoothVehicleLink.isVehicleName(device.getName());
            String address = device.getAddress();
            // isStateTwo was already checked for this address above, so here only the vehicle-name
            // test can send the loop on.
            if (!vehicle && !AppPreferences.isStateTwo(address)) {
                AppPreferences.setStateOne(address);
                return;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The layout is inflated anew for the new orientation, which replaces every view field
        // through initViews. refreshUi then repaints from the current program or song, since the
        // new views start blank.
        setupContentView();
        refreshUi();
        // Open dialogs are dismissed and rebuilt so they fit the new layout. The earlier blurred
        // bitmap is reused instead of capturing the player again.
        if (resumeDialog != null) {
            Bitmap bitmap = resumeDialog.getBackgroundBitmap();
            resumeDialog.dismiss();
            resumeDialog = createResumeDialog(bitmap);
            resumeDialog.show();
        }
        if (wifiDialog != null) {
            Bitmap bitmap = wifiDialog.getBackgroundBitmap();
            Boolean vehicleMode = wifiDialog.isVehicleMode();
            wifiDialog.dismiss();
            wifiDialog = createWifiDialog(bitmap, vehicleMode);
            wifiDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshUi reads the current items again, so the page matches playback on each return.
        // The mode label follows NeteaseMusicUtils.isPlayerMode here, and message 410 switches it
        // while the page is showing.
        refreshUi();
        if (NeteaseMusicUtils.isPlayerMode()) {
            showPlayerModeLabel();
        } else {
            showDriveModeLabel();
        }
        // A stored song pair is cleared on every resume, as message 400 does while the page runs.
        if (NeteaseMusicApplication.getInstance().getSongPair() != null) {
            NeteaseMusicApplication.getInstance().clearSongPair();
        }
    }

    /**
     * With the resume dialog open, back does the same as its decline button: it sends message 137,
     * clears the car mode flag and finishes. The network dialog is only closed.
     */
    @Override
    public void onBackPressed() {
        if (resumeDialog != null && resumeDialog.isShowing()) {
            resumeDialog.dismiss();
            sendMessageToService(137, 0, 0, null);
            NeteaseMusicApplication.getInstance().setCarMode(false);
            finish();
        } else if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
            wifiDialog = null;
        } else {
            super.onBackPressed();
        }
    }

    private void setupContentView() {
        setContentView(R.layout.activity_player_vehicle);
        // the toolbar is not themed (isToolbarThemed); its title stands on the page's dark background
        toolbar.setTitleTextColor(Color.WHITE);
        initViews();
        // Runs after initViews and gives the new program button a Boolean tag. Its click listener
        // and createWifiDialog's confirm listener cast that tag without a null check.
        updateProgramButtonState();
    }

    /**
     * Hides the option row, like button and both title views while the task runs.
     * playLocalMusicList shows the titles again and then either starts playback or shows the
     * no-resource text.
     */
    private void loadLocalPlaylist() {
        optionContainer.setVisibility(View.GONE);
        likeOrSubscribeButton.setVisibility(View.GONE);
        musicNameView.setVisibility(View.GONE);
        artistNameView.setVisibility(View.GONE);
        new LocalMusicPlaylistTask(this).execute(new Void[0]);
    }


    /**
     * Builds the dialog over the given blurred bitmap but does not show it; callers assign it to
     * wifiDialog and call show. Any dialog still held is dismissed first, so only one exists.
     * vehicleMode true comes only from the like button, whose check looks at connectOnlyInWiFI
     * alone. false is used by the program and next buttons and by message 130.
     */
    private VehicleNetworkDialog createWifiDialog(Bitmap bitmap, final boolean vehicleMode) {
        if (wifiDialog != null) {
            wifiDialog.dismiss();
            wifiDialog = null;
        }
        VehicleNetworkDialog dialog = new VehicleNetworkDialog(this, vehicleMode, bitmap, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm with vehicleMode false, the program button is flipped exactly as its
                // own tap would flip it, sending 135 to open or 136 to close. The wifi-only
                // settings that raised the dialog are then turned off.
                EventLogger.logAction("f11l8");
                wifiDialog = null;
                if (!vehicleMode) {
                    boolean openProgram = openProgramButton == null || !((Boolean) openProgramButton.getTag());
                    if (openProgram) {
                        sendMessageToService(135, 0, 0, null);
                    } else {
                        sendMessageToService(136, 0, 0, null);
                    }
                    updateProgramButton(openProgram);
                }
                if (NeteaseMusicUtils.isConnectOnlyInWifi()) {
                    // commit writes synchronously, so the preference is already false when this
                    // listener returns. In vehicle mode the playlist setting is left untouched,
                    // matching the like button's check.
                    AppPreferences.getPreferences().edit().putBoolean("connectOnlyInWiFI", false).commit();
                    DataPackageManager.clearPreDataRestrict();
                }
                if (!vehicleMode && NeteaseMusicUtils.isPlayListOnlyInWifi()) {
                    AppPreferences.getPreferences().edit().putBoolean("playPlayListOnlyInWiFI", false).commit();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only forgets the dialog; no setting or playback state changes.
                EventLogger.logAction("f11l10");
                wifiDialog = null;
            }
        });
        return dialog;
    }

    /**
     * Confirm marks the page as entered and then takes the same path onCreate takes for a
     * returning user. Decline does what back does in onBackPressed: it sends 137, clears the car
     * mode flag and finishes without marking the page. markPlayerVehiclePageEntered is therefore
     * reached only through confirm.
     */
    private VehicleNoLawDialog createResumeDialog(Bitmap bitmap) {
        VehicleNoLawDialog dialog = new VehicleNoLawDialog(this, bitmap, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logAction("f11l1");
                AppPreferences.markPlayerVehiclePageEntered();
                resumeDialog = null;
                if (getCurrentProgram() != null || getCurrentMusic() != null) {
                    if (!PlayService.isCarMode()) {
                        connectBluetoothHeadset();
                        sendMessageToService(138, 0, 0, null);
                        NeteaseMusicApplication.getInstance().setCarMode(true);
                    }
                } else {
                    loadLocalPlaylist();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logAction("f11l2");
                resumeDialog = null;
                sendMessageToService(137, 0, 0, null);
                NeteaseMusicApplication.getInstance().setCarMode(false);
                finish();
            }
        });
        return dialog;
    }

    /**
     * Repaints from the inherited current program and music rather than from messages; it runs on
     * resume and after a configuration change. With neither present it shows the no-resource texts
     * and hides the options.
     */
    private void refreshUi() {
        MusicInfo musicInfo = getCurrentMusic();
        Program program = getCurrentProgram();
        if (musicInfo != null || program != null) {
            if (optionContainer.getVisibility() == View.GONE) {
                optionContainer.setVisibility(View.VISIBLE);
                likeOrSubscribeButton.setVisibility(View.VISIBLE);
            }

            int playerType = getPlayerType();
            updateLikeButton(playerType, program, musicInfo);
            // Player types 1 and 8, or any state without a song, use the program. The title is the
            // radio name in the vehicleRadioName format and the subtitle is the program name. If
            // such a type has no program, the titles are left as they were.
            if (playerType == 1 || playerType == 8 || musicInfo == null) {
                if (program != null) {
                    setTitleTexts(String.format(getString(R.string.vehicleRadioName), program.getRadio().getName()), program.getName());
                }
            } else {
                setTitleTexts(musicInfo.getMusicName(), musicInfo.getSingerName());
            }


            updateNextEnabled(playerType);
            // isPlayerIdle returning false is treated as playing for the toggle icon.
            updatePlayToggle(!PlayService.isPlayerIdle());
            String coverTag = getCoverUrl();
            coverSwitcher.loadPlayPageImage(getCoverImageUrl(), coverTag);
            // The program button is lit only for player type 8 and unlit for every other type,
            // overriding whatever tag it had.
            updateProgramButton(playerType == 8);
        } else {
            optionContainer.setVisibility(View.GONE);
            likeOrSubscribeButton.setVisibility(View.GONE);
            musicNameView.setText(getString(R.string.vehicleNoResource));
            artistNameView.setText(getString(R.string.vehicleNoResourceDetail));
        }
    }

    /**
     * Called for message 51 with the item the service reports. A Program or a MusicInfo sets
     * titles, like button and cover; any other object updates only the shared buttons. The texts
     * go to titleText and subtitleText first, so a pending slide can show them at the midpoint of
     * its animation.
     */
    private void bindPlayable(Object playable, int playerType) {
        if (optionContainer.getVisibility() == View.GONE) {
            optionContainer.setVisibility(View.VISIBLE);
            likeOrSubscribeButton.setVisibility(View.VISIBLE);
        }
        if (playable instanceof Program) {
            Program program = (Program) playable;
            titleText = String.format(getString(R.string.vehicleRadioName), program.getRadio().getName());
            subtitleText = program.getName();
            updateLikeButton(playerType, program, null);
            queueTitleUpdate(null, program.getCoverUrl());
        } else if (playable instanceof MusicInfo) {
            // Assigns the inherited musicInfo field, not a local.
            musicInfo = (MusicInfo) playable;
            titleText = musicInfo.getMusicNameAndTransNames(null, false).toString();
            subtitleText = musicInfo.getSingerName();
            updateLikeButton(playerType, null, musicInfo);
            // The cover change goes through queueTitleUpdate, which delays it 500 ms and drops
            // older pending requests. A local song also passes its getInnerAlbumImage value, which
            // the 140 case hands to loadPlayPageImage as the first argument.
            queueTitleUpdate(musicInfo.getAlbum().getImage(),
                    musicInfo instanceof LocalMusicInfo ? ((LocalMusicInfo) musicInfo).getInnerAlbumImage() : null);
        }
        // After message 4 the old title slides out to the left; after message 5 it slides out to
        // the right. In both cases the new text is set in the animation's end listener, not here.
        if (pendingSlideForward != null) {
            if (pendingSlideForward) {
                animateSlideOutLeft();
            } else {
                animateSlideOutRight();
            }
            pendingSlideForward = null;
        } else {
            setTitleTexts(titleText, subtitleText);
        }
        updateNextEnabled(playerType);
        updatePlayToggle(!PlayService.isPlayerIdle());
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Base handling runs first; the cases below only add this page's view updates.
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 8:
                updatePlayToggle(true);
                break;
            case 6:
                updatePlayToggle(false);
                break;
            case 3:
                // Message 3 shows the play icon and zeroes the progress through resetProgress.
                resetProgress();
                break;
            case 4:
                // Messages 4 and 5 arrive before the new item. They only record the slide
                // direction that bindPlayable uses on the following 51.
                updatePlayToggle(true);
                pendingSlideForward = true;
                break;
            case 5:
                updatePlayToggle(true);
                pendingSlideForward = false;
                break;
            case 30:
                // Message 30 carries an updated Radio. It is applied only while the like button is
                // in subscribe mode (tag 1 or 8) and the current program belongs to the same radio
                // id, so an update for another radio is ignored.
                Radio radio = (Radio) msg.obj;
                int type = (int) likeOrSubscribeButton.getTag();
                final Program currentProgram = getCurrentProgram();
                if ((type == 1 || type == 8)
                        && currentProgram != null && currentProgram.getRadio() != null
                        && currentProgram.getRadio().getRadioId() == radio.getRadioId()) {
                    currentProgram.getRadio().setSubCount(radio.getSubCount());
                    currentProgram.getRadio().setSubscribed(radio.isSubscribed());
                    updateLikeButton(type, currentProgram, null);
                }
                break;
            case 25:
            case 26:
                // Message 25 shows the loved icon, 26 the plain one.
                updateLoveIcon(msg.what == 25);
                break;
            case 140:
                // Message 140 is posted by queueTitleUpdate. images[0] is the inner cover and
                // images[1] the cover, the order in which queueTitleUpdate builds the array.
                String[] images = (String[]) msg.obj;
                coverSwitcher.loadPlayPageImage(images[0], images[1]);
                break;
            case 139:
                PlaybackDialogs.showToastResId(R.string.programWaitingToast);
                break;
            case 130:
                // Message 130 opens the wifi dialog only when checkNetworkAvailable returns false
                // while on mobile data with either wifi-only setting on. This is the same test the
                // program and next buttons use.
                if (!PlaybackDialogs.checkNetworkAvailable(this)
                        && NetworkUtils.isMobileConnected() && (NeteaseMusicUtils.isConnectOnlyInWifi()
                        || NeteaseMusicUtils.isPlayListOnlyInWifi())) {
                    wifiDialog = createWifiDialog(captureBlurredBitmap(), false);
                    wifiDialog.show();
                }
                break;
            case 51:
                // Only the first message 51 after the local playlist starts turns car mode on; the
                // flag is then cleared.
                if (playlistStarted) {
                    if (!PlayService.isCarMode()) {
                        connectBluetoothHeadset();
                        sendMessageToService(138, 0, 0, null);
                        NeteaseMusicApplication.getInstance().setCarMode(true);
                    }
                    playlistStarted = false;
                }
                // In message 51, arg1 is the maximum for the bar and arg2 the player type. obj is
                // an array holding the playable at index 0 and the current position at index 1.
                int playerType = msg.arg2;
                Object[] traces = (Object[]) msg.obj;
                int position = (int) traces[1];
                bindPlayable(traces[0], playerType);
                progressBar.setMax(msg.arg1);
                progressBar.setProgress(position);
                break;
            case 50:
                // In message 50, arg1 is the position and arg2 the bar maximum. Negative positions
                // are ignored, and a position past the maximum is clamped to it: 250 with a max of
                // 240 shows 240. The maximum is reset only when it changed.
                if (msg.arg1 >= 0) {
                    if (msg.arg1 > msg.arg2) {
                        msg.arg1 = msg.arg2;
                    }

                    if (progressBar.getMax() != msg.arg2) {
                        progressBar.setMax(msg.arg2);
                    }
                    progressBar.setProgress(msg.arg1);
                }
                break;
            case 52:
                // Message 52 sets the position without touching the maximum or clamping.
                progressBar.setProgress(msg.arg1);
                break;
            case 400:
                NeteaseMusicApplication.getInstance().clearSongPair();
                break;
            case 410:
                // Message 410 carries a Boolean: true shows the player-mode label, false the
                // drive-mode label.
                boolean isPlayerMode = (boolean) msg.obj;
                if (isPlayerMode) {
                    showPlayerModeLabel();
                } else {
                    showDriveModeLabel();
                }
                break;
        }
    }

    /**
     * Same as start.
     */
    public static void launch(Context context) {
        start(context);
    }

    public static void start(Context context) {
        EventLogger.logWithArgs("page", new Object[]{"type", "carmode"});
        Intent intent = new Intent(context, PlayerVehicleActivity.class);
        // REORDER_TO_FRONT brings an existing instance of this page forward instead of stacking a
        // new one. PlayerActivityBase.finishAllPlayersAndClear is called after the start is
        // requested.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
        PlayerActivityBase.finishAllPlayersAndClear();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes through the gesture detector first. The listener methods here all
        // return false, so the detector consumes nothing and the views below still receive each
        // event; onFling acts only as a side effect.
        return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // When either motion event is missing, nothing happens.
        if (e1 != null && e2 != null) {
            float eventPreX = e1.getX();
            float eventNextX = e2.getX();
            boolean isPlayNext;
            // A fling whose x travel is shorter than the threshold is ignored. Leftward travel of
            // at least the threshold plays next. Rightward travel plays previous only if preButton
            // is enabled. With the 108 px portrait threshold, 600 → 450 travels 150 px left and
            // plays next, 450 → 600 plays previous, and 600 → 520 does nothing.
            if (isLandscape) {
                if (Math.abs(eventNextX - eventPreX) < landscapeSwipeThreshold) {
                    return false;
                }
                isPlayNext = eventPreX - eventNextX >= landscapeSwipeThreshold;
            } else {
                if (Math.abs(eventNextX - eventPreX) < portraitSwipeThreshold) {
                    return false;
                }
                isPlayNext = eventPreX - eventNextX >= portraitSwipeThreshold;
            }
            // Next sends message 4 with arg2 1, as the next button does, but this path runs no
            // network or wifi-only checks.
            if (isPlayNext) {
                EventLogger.logAction("f11l13");
                sendMessageToService(4, 0, 1, null);
            } else if (preButton.isEnabled()) {
                sendMessageToService(5, 0, 1, null);
                EventLogger.logAction("f11l14");
            }
        }
        return false;
    }

    /**
     * Changes the title in two stages for a forward step. The title row moves left by half its
     * width while fading out over 300 ms. The end listener then sets titleText and subtitleText
     * and slides the row in from half a width on the right while fading in, 600 ms in all. Both
     * sets are built once and reused.
     */
    private void animateSlideOutLeft() {
        if (slideLeftAnimation == null) {
            Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
            translateAnimation.setDuration(300);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The texts are read when the animation ends, so a bindPlayable that arrives
                    // during the slide-out supplies the text that is shown.
                    musicNameView.setText(titleText);
                    artistNameView.setText(subtitleText);
                    if (slideForwardAnimation == null) {
                        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, 0);
                        translateAnimation.setDuration(300);
                        translateAnimation.setInterpolator(new DecelerateInterpolator(1f));
                        Animation alphaAnimation = new AlphaAnimation(0, 1);
                        alphaAnimation.setDuration(300);
                        alphaAnimation.setInterpolator(new DecelerateInterpolator(1f));
                        slideForwardAnimation = new AnimationSet(true);
                        slideForwardAnimation.addAnimation(translateAnimation);
                        slideForwardAnimation.addAnimation(alphaAnimation);

                    }
                    titleContainer.startAnimation(slideForwardAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            translateAnimation.setInterpolator(new AccelerateInterpolator(1f));
            Animation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(300);
            alphaAnimation.setInterpolator(new AccelerateInterpolator(1f));
            slideLeftAnimation = new AnimationSet(true);
            slideLeftAnimation.addAnimation(translateAnimation);
            slideLeftAnimation.addAnimation(alphaAnimation);
        }
        titleContainer.startAnimation(slideLeftAnimation);
    }

    /**
     * Mirror of animateSlideOutLeft for a backward step: out to the right, then back in from the
     * left.
     */
    private void animateSlideOutRight() {
        if (slideRightAnimation == null) {
            Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
            translateAnimation.setDuration(300);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    musicNameView.setText(titleText);
                    artistNameView.setText(subtitleText);
                    if (slideBackAnimation == null) {
                        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f,
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, 0);
                        translateAnimation.setDuration(300);
                        translateAnimation.setInterpolator(new DecelerateInterpolator(1f));
                        Animation alphaAnimation = new AlphaAnimation(0, 1);
                        alphaAnimation.setDuration(300);
                        alphaAnimation.setInterpolator(new DecelerateInterpolator(1f));
                        slideBackAnimation = new AnimationSet(true);
                        slideBackAnimation.addAnimation(translateAnimation);
                        slideBackAnimation.addAnimation(alphaAnimation);

                    }
                    titleContainer.startAnimation(slideBackAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            translateAnimation.setInterpolator(new AccelerateInterpolator(1f));
            Animation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(300);
            alphaAnimation.setInterpolator(new AccelerateInterpolator(1f));
            slideRightAnimation = new AnimationSet(true);
            slideRightAnimation.addAnimation(translateAnimation);
            slideRightAnimation.addAnimation(alphaAnimation);
        }
        titleContainer.startAnimation(slideRightAnimation);
    }

    /**
     * Loads local songs in realDoInBackground and hands them to playLocalMusicList in
     * realOnPostExecute.
     */
    private class LocalMusicPlaylistTask extends NeteaseAsyncTask {

        public LocalMusicPlaylistTask(Context context) {
            super(context, "", false);
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return loadLocalMusic((Void[]) params);
        }

        @Override
        protected void realOnPostExecute(Object localMusicInfos) {
            // The result is the raw List returned by loadLocalMusic, cast back unchecked.
            playLocalMusicList((List) localMusicInfos);
        }

        protected List<LocalMusicInfo> loadLocalMusic(Void... params) {
            return LocalMusicManager.getInstance().queryLocalMusics(false, null, AppPreferences.getLocalMusicSortType(1), null, 100);
        }

        protected void playLocalMusicList(List<LocalMusicInfo> musicList) {
            musicNameView.setVisibility(View.VISIBLE);
            artistNameView.setVisibility(View.VISIBLE);
            // A null or empty result leaves nothing to play, so the page shows the no-resource
            // texts and keeps the options hidden.
            if (musicList != null && musicList.size() > 0) {
                // Each song is copied into a list of Object, the element type playMusicList
                // receives here.
                ArrayList<Object> playList = new ArrayList<Object>();
                for (int i = 0; i < musicList.size(); i++) {
                    playList.add(musicList.get(i));
                }

                // Lists longer than MAX_PLAY_LIST_SIZE are cut down by limitList before playing.
                if (playList.size() > NeteaseMusicUtils.MAX_PLAY_LIST_SIZE) {
                    playList = NeteaseMusicUtils.limitList(playList);
                }

                // Playback starts at index 0 with a local-source PlayExtraInfo. playlistStarted
                // then makes the next message 51 turn car mode on.
                PlayerActivity.playMusicList(context, playList,
                        0, 1, 2, new PlayExtraInfo(-1L, context.getResources().getString(R.string.playSourceLocal),
                                12, false), false, 0, false, false, true);
                playlistStarted = true;
            } else {
                optionContainer.setVisibility(View.GONE);
                likeOrSubscribeButton.setVisibility(View.GONE);
                musicNameView.setText(getString(R.string.vehicleNoResource));
                artistNameView.setText(getString(R.string.vehicleNoResourceDetail));
            }
        }
    }

    /**
     * Draws the player container at its current size into an ARGB_8888 bitmap and blurs it in
     * place, for use as a dialog background. At 1080 × 1920 that is 1080 × 1920 × 4 = 8,294,400
     * bytes, so allocation can fail. An OutOfMemoryError or a RuntimeException (createBitmap
     * rejects a zero width or height) shows the operatFail toast and returns null, and callers
     * pass that null on to the dialog.
     */
    private Bitmap captureBlurredBitmap() {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(playerContainer.getRight() - playerContainer.getLeft(),
                    playerContainer.getBottom() - playerContainer.getTop(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            playerContainer.draw(canvas);
            bitmap.setHasAlpha(true);
            new IterativeBoxBlurPostProcessor(50).process(bitmap);
        } catch (OutOfMemoryError e) {
            PlaybackDialogs.showToastRes(this, R.string.operatFail);
            e.printStackTrace();
            bitmap = null;
        } catch (RuntimeException e) {
            PlaybackDialogs.showToastRes(this, R.string.operatFail);
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Shows the play icon and moves the progress to 0 without changing the bar's maximum.
     */
    private void resetProgress() {
        updatePlayToggle(false);
        progressBar.setProgress(0);
    }

    private void showPlayerModeLabel() {
        modeTextView.setText(getString(R.string.vehicleRadioModePlayer));
        modeTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.vehicle_icn_player),
                null, null,null);
    }

    private void showDriveModeLabel() {
        modeTextView.setText(getString(R.string.vehicleRadioModeDrive));
        modeTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.vehicle_icn_drive),
                null, null,null);
    }

    protected void queueTitleUpdate(final String cover, final String innerCover) {
        // Removing pending 140 messages before posting keeps only the latest cover request: three
        // track changes within 500 ms load only the third item's images.
        handler.removeMessages(140);
        handler.sendMessageDelayed(handler.obtainMessage(140, new String[]{innerCover, cover}), 500);
    }

    /**
     * The Boolean tag on togglePlayButton records the icon state, so the drawable on progressBar
     * is rebuilt only when that state changes. A null tag, as on freshly inflated views, always
     * sets the icon.
     */
    private void updatePlayToggle(boolean isPlaying) {
        if (isPlaying) {
            if (togglePlayButton.getTag() == null || !((Boolean) togglePlayButton.getTag())) {
                progressBar.setImageDrawable(
                        NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_btn_pause, R.drawable.vehicle_btn_pause_prs, -1, -1));
                togglePlayButton.setTag(true);
            }
        } else {
            if (togglePlayButton.getTag() == null || (Boolean) togglePlayButton.getTag()) {
                progressBar.setImageDrawable(
                        NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_btn_play, R.drawable.vehicle_btn_play_prs, -1, -1));
                togglePlayButton.setTag(false);
            }
        }
    }

    private void updateProgramButtonState() {
        // A null or false tag counts as closed.
        if (openProgramButton.getTag() != null && ((Boolean) openProgramButton.getTag())) {
            updateProgramButton(true);
        } else {
            updateProgramButton(false);
        }
    }

    /**
     * The tag mirrors the icon, true for the active one. Click handlers read it to choose between
     * opening (135) and closing (136).
     */
    private void updateProgramButton(boolean openProgram) {
        if (openProgram) {
            openProgramButton.setImageDrawable(
                    NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_icn_mhz_active, R.drawable.vehicle_icn_mhz_active_prs, -1,
                            -1));
            openProgramButton.setTag(true);
        } else {
            openProgramButton.setImageDrawable(
                    NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_icn_mhz, R.drawable.vehicle_icn_mhz_prs, -1, -1));
            openProgramButton.setTag(false);
        }
    }

    /**
     * Enables preButton for every player type except 6, 7 and 8. onFling checks the same enabled
     * flag, so for those types a rightward fling does nothing either.
     */
    private void updateNextEnabled(int playerType) {
        if (playerType != 7 && playerType != 6
                && playerType != 8) {
            preButton.setEnabled(true);
        } else {
            preButton.setEnabled(false);
        }
    }

    private void updateLikeButton(int playerType, Program program, MusicInfo musicInfo) {
        // The player type is stored as the button's tag first. The click listener and message 30
        // read it to tell subscribe mode (1 or 8) from like mode. For other types with no song,
        // only the tag changes and the icon stays.
        likeOrSubscribeButton.setTag(playerType);
        if (playerType == 1 || playerType == 8) {
            boolean subscribed = false;
            if (program != null && program.getRadio() != null) {
                subscribed = program.getRadio().isSubscribed();
            }
            likeOrSubscribeButton.setEnabled(true);
            updateSubscribeIcon(subscribed);
        } else if (musicInfo != null) {
            long musicId = musicInfo.getFilterMusicId();

            // A song with a filter id of 0 or less gets a disabled button and the plain icon;
            // otherwise MusicInfo.isStarred picks the icon.
            if (musicId <= 0) {
                likeOrSubscribeButton.setEnabled(false);
                updateLoveIcon(false);
            } else {
                likeOrSubscribeButton.setEnabled(true);
                updateLoveIcon(MusicInfo.isStarred(musicId));
            }
        }
    }

    private void updateSubscribeIcon(boolean isSubscribed) {
        Drawable drawable = isSubscribed ? NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_icn_subscribed,
                R.drawable.vehicle_icn_subscribed_prs, -1, -1)
                : NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_icn_subscribe, R.drawable.vehicle_icn_subscribe_prs, -1, -1);
        likeOrSubscribeButton.setImageDrawable(drawable);
    }

    private void updateLoveIcon(boolean starMusic) {
        // Called from updateLikeButton and for messages 25 and 26.
        likeOrSubscribeButton.setImageDrawable(
                NeteaseMusicUtils.createStateDrawable(this,
                        starMusic ? R.drawable.vehicle_icn_loved : R.drawable.vehicle_icn_love,
                        starMusic ? R.drawable.vehicle_icn_loved_prs : R.drawable.vehicle_icn_love_prs,
                        -1, R.drawable.vehicle_icn_love_dis)
        );
    }

    private void setTitleTexts(String musicName, String artistName) {
        // Null or empty values are skipped and the view keeps its previous text, so a program with
        // an empty name keeps the last subtitle.
        if (!TextUtils.isEmpty(musicName)) {
            musicNameView.setText(musicName);
        }
        if (!TextUtils.isEmpty(artistName)) {
            artistNameView.setText(artistName);
        }
    }

    /**
     * Looks up and wires every view of the freshly inflated layout. It runs after each
     * setContentView, so listeners and field references are replaced together.
     */
    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.vehicleOrientationButton);
        backButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_icn_switch,
                R.drawable.vehicle_icn_switch_prs, -1, -1));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between portrait and landscape and saves the choice: 2 after switching to
                // landscape, 1 after switching to portrait.
                boolean isPortraitOrientation = AppPreferences.isScreenOrientationPortrait();
                setRequestedOrientation(isPortraitOrientation
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                AppPreferences.setScreenOrientation(isPortraitOrientation ? 2 : 1);
            }
        });
        titleContainer = findViewById(R.id.musicNameArtistNameContainer);
        modeTextView = (TextView) findViewById(R.id.vehicleMode);
        ImageSwitcher imageSwitcher = (ImageSwitcher) findViewById(R.id.bigAlbumCover);
        coverSwitcher = new ImageSwitcherHelper(this, imageSwitcher);
        optionContainer = findViewById(R.id.musicOptionContainer);
        playerContainer = findViewById(R.id.vehiclePlayerContainer);
        ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logAction("f11l3");
                // Sends 136 and then 137 before finishing, and clears the car mode flag.
                sendMessageToService(136, 0, 0, null);
                sendMessageToService(137, 0, 0, null);
                NeteaseMusicApplication.getInstance().setCarMode(false);
                finish();
            }
        });
        closeButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_icn_close,
                R.drawable.vehicle_icn_close_prs, -1, -1));

        openProgramButton = (ImageView) findViewById(R.id.openVehicleProgramButton);
        openProgramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set by updateProgramButton decides the action: false means open. When
                // checkNetworkAvailable returns true, nothing happens. On mobile data with a
                // wifi-only setting on, the wifi dialog is shown instead, and its confirm performs
                // the open. Closing sends 136 with no checks.
                boolean openProgram = openProgramButton == null || !((Boolean) openProgramButton.getTag());
                if (openProgram) {
                    if (PlaybackDialogs.checkNetworkAvailable(PlayerVehicleActivity.this)) {
                        return;
                    }
                    if (NetworkUtils.isMobileConnected() && (NeteaseMusicUtils.isConnectOnlyInWifi()
                            || NeteaseMusicUtils.isPlayListOnlyInWifi())) {
                        Bitmap bitmap = captureBlurredBitmap();
                        wifiDialog = createWifiDialog(bitmap, false);
                        wifiDialog.show();
                        return;
                    }
                    EventLogger.logAction("f11l6");
                    sendMessageToService(135, 0, 0, null);
                } else {
                    EventLogger.logAction("f11l7");
                    sendMessageToService(136, 0, 0, null);
                }
                // Reached only after 135 or 136 has been sent; the early returns leave the button
                // unchanged.
                updateProgramButton(openProgram);

            }
        });

        likeOrSubscribeButton = (ImageView) findViewById(R.id.likeOrSubscribeButton);
        likeOrSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means updateLikeButton has not yet run on this view, so the tap is
                // ignored.
                if (v.getTag() == null) {
                    return;
                }
                if (PlaybackDialogs.checkNetworkAvailable(PlayerVehicleActivity.this)) {
                    return;
                }
                // On mobile data only connectOnlyInWiFI blocks this button. The else branch opens
                // the dialog in vehicle mode, whose confirm clears that one setting.
                if (!NetworkUtils.isMobileConnected() || !NeteaseMusicUtils.isConnectOnlyInWifi()) {
                    int type = (int) v.getTag();
                    // In subscribe mode, anonymous users get a hint and users cannot subscribe to
                    // their own radio. Otherwise RadioSubscribeTask asks for confirmation.
                    if (type == 1 || type == 8) {
                        EventLogger.logAction("f11l5");
                        final Program program = getCurrentProgram();
                        if (program != null && program.getRadio() != null) {
                            if (NeteaseMusicUtils.isAnonymousLogin()) {
                                PlaybackDialogs.showToastMessage(getString(R.string.vehicleAnonymousLoginDjHint));
                            } else if (program.getRadio().getDJId() == SessionManager.getInstance().getUserId()) {
                                PlaybackDialogs.showToastResId(R.string.canNotSubSelf);
                            } else {
                                // originalType is 2 when already subscribed and 1 when not. On
                                // error 1 the icon is set to subscribed exactly when originalType
                                // was 1, so it flips from the state before the tap.
                                final int originalType = program.getRadio().isSubscribed() ? 2 : 1;
                                RadioSubscribeTask.subscribeWithConfirm(PlayerVehicleActivity.this, null, originalType, program.getRadio(),
                                        new RadioSubscribeTask.RadioSubscribeCallback() {
                                            @Override
                                            public void onResult(int error, Radio resRadio) {
                                                if (error == 1) {
                                                    updateSubscribeIcon(originalType == 1);
                                                }
                                            }
                                        }, false);

                            }
                        }
                    } else {
                        EventLogger.logAction("f11l4");
                        MusicInfo playingMusic = getCurrentMusic();
                        // For player types 6 and 7 the like goes to the service as message 21.
                        // Otherwise a STAR intent carries the song id and the cloud user id to
                        // PlayService, and the button plays the like animation at once. The icon
                        // itself is not changed here; messages 25 and 26 set it.
                        if (NeteaseMusicApplication.getInstance().getPlayerType() == 6
                                || NeteaseMusicApplication.getInstance().getPlayerType() == 7) {
                            sendMessageToService(21, 0, 0, null);
                        } else {
                            Intent ievent = new Intent("com.netease.cloudmusic.STAR");
                            ievent.setComponent(new ComponentName(PlayerVehicleActivity.this, PlayService.class));
                            ievent.putExtra("action_source", 4);
                            ievent.putExtra("music_id", playingMusic.getFilterMusicId());
                            ievent.putExtra("user_id", playingMusic.getCloudSongUserId());
                            startService(ievent);
                            Animation animation = HeightAnimations.loadAnimation(PlayerVehicleActivity.this, R.anim.like_music);
                            likeOrSubscribeButton.startAnimation(animation);
                        }
                    }
                } else {
                    Bitmap bitmap = captureBlurredBitmap();
                    wifiDialog = createWifiDialog(bitmap, true);
                    wifiDialog.show();
                }
            }
        });


        preButton = (ImageView) findViewById(R.id.preButton);
        preButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_btn_prev,
                R.drawable.vehicle_btn_prev_prs, -1, R.drawable.vehicle_btn_prev_dis));
        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous track, with the same message and arguments a rightward fling sends.
                sendMessageToService(5, 0, 1, null);
            }
        });

        progressBar = (CirclePlayProgressBar) findViewById(R.id.progressBar);
        togglePlayButton = findViewById(R.id.togglePlayButton);
        togglePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logAction("f11l9");
                // The icon changes before the service answers. Messages 8 and 6 later set the same
                // state, and the tag check in updatePlayToggle keeps repeats from rebuilding the
                // drawable.
                if (PlayService.isPlayerIdle()) {
                    sendMessageToService(1, 0,
                            0, null);
                    updatePlayToggle(true);
                } else {
                    sendMessageToService(6, 0, 0,
                            null);
                    updatePlayToggle(false);
                }
            }
        });

        ImageView nextButton = (ImageView) findViewById(R.id.nextButton);
        nextButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.vehicle_btn_next,
                R.drawable.vehicle_btn_next_prs, -1, -1));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logAction("f11l11");
                // Same network and wifi-only test as opening the program button; passing it sends
                // message 4 with arg2 1.
                if (PlaybackDialogs.checkNetworkAvailable(PlayerVehicleActivity.this)) {
                    return;
                }
                if (NetworkUtils.isMobileConnected() && (NeteaseMusicUtils.isConnectOnlyInWifi()
                        || NeteaseMusicUtils.isPlayListOnlyInWifi())) {
                    Bitmap bitmap = captureBlurredBitmap();
                    wifiDialog = createWifiDialog(bitmap, false);
                    wifiDialog.show();
                    return;
                }
                sendMessageToService(4, 0, 1, null);
            }
        });
        musicNameView = (TextView) findViewById(R.id.musicName);
        artistNameView = (TextView) findViewById(R.id.artistName);
    }

    @Override
    protected boolean isToolbarThemed() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * Requests a full-screen window by API level: below 16 with the window flag, and on KitKat and
     * on 21 and later with immersive-sticky system UI flags. Levels 16 to 18 and 20 get none of
     * these here. On 19 and on 21 and later, a listener re-applies the flags whenever the
     * fullscreen bit is cleared.
     */
    private void setupSystemUi() {
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                }
            });
        }
        // On 21 and later the layout also extends under the status bar.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets onWindowFocusChanged make the status bar
        // transparent.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    }
                }
            });

        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

    }
}
