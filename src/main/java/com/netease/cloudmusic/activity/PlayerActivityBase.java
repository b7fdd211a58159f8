/*
 * Base activity for the player screens. It binds the seek bar, play and next buttons, time labels,
 * volume bar and device picker, then turns handler messages from the play service into UI changes
 * in dispatchMessage, which hands each message it does not return early on to the subclass through
 * handleBaseMessage. The static start methods build an Intent that describes the play request and
 * pick which player subclass to bring to the front. They then finish the other player screens held
 * in the static fields and pass the serialized play source to the service on a background task,
 * through a memory file or a temp file. Subclasses render state, supply resource ids and build the
 * comment-count request. setContentView has to run before the lifecycle callbacks, because it
 * binds the views and the AudioManager that onStart and onResume use.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.MemoryFile;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.DlnaDevice;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.PlayResourceTask;
import com.netease.cloudmusic.task.ResourceStatusTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.ImageSwitcherHelper;
import com.netease.cloudmusic.ui.ProgressSeekBar;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.PlayHelper;
import com.netease.cloudmusic.utils.StreamUtils;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * The static fields point at live player screens of each kind. startPlayerInternal finishes those
 * that do not match the type being started, and finishAllPlayers and finishAllPlayersAndClear
 * finish them and set them to null.
 */
public abstract class PlayerActivityBase extends PlayControlActivity {
    protected static PlayerActivityBase mainActivity;
    protected static PlayerActivityBase radioActivity;
    protected static PlayerActivityBase programActivity;
    protected static PlayerSportRadioActivity sportRadioActivity;

    protected ImageSwitcherHelper ivBigAlbumPic;
    protected ImageView ivPlay;
    protected ImageView ivNext;

    protected TextView tvCurrentTime;
    protected TextView tvTotalTime;
    protected ProgressSeekBar seekBar;
    protected ImageView ivDlna;
    /**
     * The fields below point at the same view objects as the fields above. initViews and
     * setSupportActionBar assign both names, so a change through either name affects the same
     * view.
     */
    protected View llVolume;
    /**
     * The same views as seekBar, ivPlay, ivNext, llVolume and the toolbar, under the names the
     * players use.
     */
    protected ProgressSeekBar playSeekBar;
    protected ImageView playButton, nextButton;
    protected View volumeContainer;
    protected Toolbar toolbarContainer;
    protected ImageSwitcherHelper albumCoverSwitcher;
    protected TextView currentTimeView, totalTimeView;

    /**
     * Set when the user pauses. Message 50 ignores a playing report for 1000 ms after that, so a
     * progress message already in flight does not flip the button back to playing.
     */
    protected long lastPlayClickTime;

    /**
     * True while the user drags the play seek bar. Message 50 skips progress updates during the
     * drag so the thumb stays under the finger.
     */
    private boolean scrollThumb;

    /**
     * Time of the last seek release. Message 50 skips updates for 1000 ms after it, so progress
     * reported before the seek cannot pull the thumb back to the old position.
     */
    private long lastUpdateSeek = 0L;


    /**
     * Holds the most recent task from startCommentCountLoader. Each call replaces it, and this
     * class never cancels the earlier task.
     */
    protected ResourceStatusTask commentCountLoader;

    @Override
    protected void onFocusChanged(boolean hasFocus) {
        setLoadingState(hasFocus);
    }

    /**
     * Zeroes the current time and progress and shows the button as not playing. The total time is
     * cleared only when reset is true, and dispatchMessage always passes false, so the duration
     * label stays in place.
     */
    protected void resetPlayback(boolean reset) {
        seekBar.onTrackingStart();
        setPlayButtonState(false);
        setCurrentTime(0);
        seekBar.setProgress(0);
        if (reset) {
            setTotalTime(0);
        }
    }

    protected void setPlayProgress(int progress) {
        seekBar.setProgress(progress);
    }

    /**
     * Converts milliseconds to mm:ss. For example 125000 gives 2 minutes and 5 seconds, so
     * "02:05". Minutes do not wrap at 60, so 3700000 gives "61:40".
     */
    public String formatTime(int time) {
        int m = time / 1000 / 60;
        int s = time / 1000 % 60;
        return String.format("%02d:%02d", m, s);
    }

    public void setCurrentTime(int time) {
        tvCurrentTime.setText(formatTime(time));
    }

    protected void setDownloadIcon(ImageView view, boolean downloaded) {
        setDownloadState(view, downloaded);
    }

    protected void setDownloadState(ImageView view, boolean downloaded) {
        // The Boolean tag keeps the shown state on the view, so callers can read it back without
        // tracking it separately.
        view.setTag(Boolean.valueOf(downloaded));
        view.setImageDrawable(NeteaseMusicUtils.createStateDrawable(downloaded ? R.drawable.play_icn_dlded : R.drawable.play_icn_dld,
                downloaded ? R.drawable.play_icn_dlded_prs : R.drawable.play_icn_dld_prs));
        if (getThemeState().isNightTheme()) {
            ThemeUtils.setDrawableColor(view.getDrawable(), -5394765);
        }
    }

    /**
     * Uses the same minute and second arithmetic as formatTime but writes to the total-time label.
     */
    protected void setTotalTime(int time) {
        int m = time / 1000 / 60;
        int s = time / 1000 % 60;
        tvTotalTime.setText(String.format("%02d:%02d", m, s));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PlayerActivityBase", "onResume()");

        // Message code 51 is sent on every resume. Codes 170 and 250 go out only when the device
        // switch is on and Wi-Fi is connected. Otherwise the device button is hidden, and message
        // 160 shows it again only when devices are reported.
        sendPlayerMessage(51, 0, 0, null);
        if (AppPreferences.isDlnaSwitchOn() && NetworkUtils.isWifiConnected()) {
            sendPlayerMessage(170, 0, 0, null);
            sendPlayerMessage(250, 0, 0, null);
        } else {
            ivDlna.setVisibility(View.GONE);
        }
        // Fills title, subtitle, cover and seek bar from the current song at once, before any
        // service message arrives.
        addMusicToPlayerQuietly(getCurrentMusicInfo());

        Pair<String, String> songPair = NeteaseMusicApplication.getInstance().getSongPair();
        // A pending song pair is shown once and then cleared, so returning to the screen does not
        // show the confirmation again.
        if (songPair != null) {
            PlaybackDialogs.showVehicleModeConfirm(this, songPair.first, songPair.second);
            NeteaseMusicApplication.getInstance().clearSongPair();
        }
    }

    @Override
    protected void onStop() {
        Log.d("PlayerActivityBase", "onStop()");
        super.onStop();

        seekBar.onTrackingStart();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-syncs the volume bar on each return to the screen, because the volume may have
        // changed while the screen was hidden.
        refreshDlnaState();
    }

    protected abstract void refreshPlayerState();

    protected void startRotation(LyricPlayerActivity.OffsetInterpolator interpolator) {
        ensureForward(interpolator);
    }

    /**
     * Switches the interpolator to forward only when the user is not dragging the seek bar and it
     * is not already forward.
     */
    protected void ensureForward(LyricPlayerActivity.OffsetInterpolator interpolator) {
        if (!seekBar.isTracking() && !interpolator.isForward()) {
            interpolator.setForward();
        }
    }

    protected void setSubtitle(String subtitle) {
        getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * The subtitle under the title: the reason given, where a page has no reason of its own
     */
    protected void setSubtitleReason(String reason) {
        setSubtitle(reason);
    }

    protected abstract void toggleDlnaPopup();

    protected void updateCover(String albumUrl, String artistUrl) {
        scheduleCoverLoad(albumUrl, artistUrl);
    }

    protected void scheduleCoverLoad(String file, String category) {
        // Removing the pending message 140 means that when several requests arrive within 500 ms,
        // only the last one loads. The array puts category first and file second, and message 140
        // passes them in that order to loadPlayPageImage.
        handler.removeMessages(140);
        handler.sendMessageDelayed(handler.obtainMessage(140, new String[]{ category, file }), 500L);
    }

    protected abstract void loadCoverImage(ImageView view, String file, String category);

    /**
     * The device list from the latest message 160. The picker indexes into it with an offset of
     * one, because entry 0 is the local phone.
     */
    private List<DlnaDevice> dlnaDevices = new ArrayList<DlnaDevice>();
    /**
     * The selected remote device, or null when audio plays locally. The volume bar, the key
     * handling and the device icon all branch on it.
     */
    private DlnaDevice dlnaDevice = null;
    private SeekBar sbV;
    private MaterialDialog dialogDlna;

    /**
     * True while the user drags the volume bar. Messages 190 and 210 then skip updates so that
     * service reports do not fight the drag.
     */
    private boolean scrollVolume;

    protected void showFreeFlowGuide() {
        // The preference is reset before the dialog shows. Each button logs its own event, and the
        // positive button opens the flow page in the embedded browser.
        AppPreferences.resetPlayMusicFlowFreeGuide();
        DialogHelper.showSimpleActionDialog(PlayerActivityBase.this, null, R.string.flowFreeGuide, R.string.seesee, R.string.cancel,
                new MaterialDialog.ButtonCallback() {
                    @Override public void onPositive(MaterialDialog dialog) {
                        EventLogger.logEvent("n174");

                        EmbedBrowserActivity.startWithTitle(PlayerActivityBase.this,
                                DataPackageManager.getFlowUrl(), getString(R.string.menuFree));
                    }

                    @Override public void onNegative(MaterialDialog dialog) {
                        EventLogger.logEvent("n175");
                    }
                });
    }

    @SuppressWarnings({"unchecked", "WrongConstant"})
    @Override
    public void dispatchMessage(Message msg) {
        // A finishing screen ignores all messages, including the subclass hook at the end.
        if(isFinishing()) return;

        // The superclass sees each message first. The switch below then updates the shared views,
        // and handleBaseMessage gives the subclass a last pass.
        super.dispatchMessage(msg);

        switch (msg.what) {
            case 3:
                resetPlayback(false);
                break;
            case 4:
                setPlayingState(true);
                break;
            case 5:
                setPlayingState(false);
                break;
            case 6:
                setBufferingState(false);
                setPlayButtonState(false);
                seekBar.onTrackingStart();
                break;
            case 8:
                seekBar.onTrackingStart();
                setBufferingState(true);
                setPlayButtonState(true);
                break;
            case 11:
                int currentPlay = msg.arg1;
                setPlayerProgress(currentPlay);
                break;
            case 15:
                dispatchCustomMessage(msg);
                break;
            case 50:
                // arg1 is the position and arg2 the duration, both in ms, and obj is a Boolean for
                // playing. A negative position skips the whole update.
                if (msg.arg1 >= 0) {
                    refreshPlayerState();

                    // Clamps the position to the duration. For example, position 185000 with
                    // duration 180000 shows 03:00 and a full bar.
                    if (msg.arg1 > msg.arg2) {
                        msg.arg1 = msg.arg2;
                    }
                    if (System.currentTimeMillis() - lastUpdateSeek >= 1000L && !scrollThumb) {
                        // The max and total time are reset only when the duration changes. For a
                        // local file the secondary progress is filled to the full length.
                        if (seekBar.getMax() != msg.arg2) {
                            seekBar.setMax(msg.arg2);
                            setTotalTime(msg.arg2);
                            if (musicInfo instanceof LocalMusicInfo) {
                                seekBar.setSecondaryProgress(msg.arg2);
                            }
                        }
                        setPlayProgress(msg.arg1);
                        setCurrentTime(msg.arg1);

                        boolean playing = (Boolean) msg.obj;
                        if (playing && System.currentTimeMillis() - lastPlayClickTime > 1000L) {
                            setPlayButtonState(true);
                        }
                    }
                }
                break;
            case 51: {
                // obj is an array of the message, progress, max, flag and playing state. The max
                // is set before the progress because a SeekBar clamps progress to its current max.
                // The labels are then read back from the bar so they show the clamped values.
                Object[] msgS =  (Object[])msg.obj;
                int progress = (Integer) msgS[1];
                int max = (Integer) msgS[2];
                boolean messageFlag = (Boolean) msgS[3];
                boolean playing = (Boolean) msgS[4];
                Object message = msgS[0];
                seekBar.setMax(max);
                seekBar.setProgress(progress);
                setCurrentTime(seekBar.getProgress());
                setTotalTime(seekBar.getMax());

                // When the subclass accepts the message flag, the buffer progress is cleared, the
                // play button follows the reported state and the comment count is reloaded.
                if (handleMessageFlag(message, messageFlag)) {
                    seekBar.setSecondaryProgress(0);
                    setTotalTime(max);
                    setPlayButtonState(playing);
                    startCommentCountLoader();
                }
                // Rebuilds the menu so the share item reflects the current song's matched id.
                invalidateOptionsMenu();
                break;
            }
            case 52:
                seekBar.setProgress(msg.arg1);
                setCurrentTime(msg.arg1);
                break;
            case 53: {
                // obj carries the song id as text. A parse failure leaves 0, which only matches a
                // song whose id is 0. arg1 becomes the buffered (secondary) progress of the
                // current song.
                long downloadedMusicId = 0L;
                try {
                    downloadedMusicId = Long.parseLong(msg.obj.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (musicInfo != null && musicInfo.getId() == downloadedMusicId) {
                    seekBar.setSecondaryProgress(msg.arg1);
                }
                break;
            }
            case 56:
                showFreeFlowGuide();
                break;
            case 100:
                resetPlayback(false);
                break;
            case 110:
                // Both error cases show a toast and then close the player screen.
                PlaybackDialogs.showToastRes(PlayerActivityBase.this, R.string.netError);
                finish();
                break;
            case 120:
                PlaybackDialogs.showToastRes(PlayerActivityBase.this, R.string.authNeedAgain);
                finish();
                break;
            case 140: {
                // Receives the pair queued by scheduleCoverLoad after its 500 ms delay.
                String[] coverInfo = (String[]) msg.obj;
                ivBigAlbumPic.loadPlayPageImage(coverInfo[0], coverInfo[1]);
                break;
            }
            case 160: {
                // obj is an array of the device list, the selected device or null, the volume and
                // the max volume. The volume entries are read only when a device is selected.
                Object[] dlnaInfo =  (Object[])msg.obj;
                dlnaDevices = (List<DlnaDevice>)dlnaInfo[0];
                dlnaDevice = (DlnaDevice)dlnaInfo[1];
                updateDlnaIcon(dlnaDevice == null);
                if (dlnaDevice != null) {
                    int volume = (Integer) dlnaInfo[2];
                    int maxVolume = (Integer) dlnaInfo[3];
                    setVolumeRange(maxVolume, volume);
                }

                ivDlna.setVisibility(dlnaDevices.size() == 0 ? View.GONE : View.VISIBLE);
                // An open picker is closed and reopened through performClick so that it lists the
                // fresh devices. With no picker open, a pending forDlna extra is removed so it
                // triggers only once, and then the picker is posted.
                if (dialogDlna != null && dialogDlna.isShowing()) {
                    dialogDlna.dismiss();
                    if (dlnaDevices.size() > 0) {
                        ivDlna.performClick();
                    }
                } else if (dlnaDevices.size() > 0 && getIntent().getBooleanExtra("forDlna", false)) {
                    getIntent().removeExtra("forDlna");
                    handler.post(dlnaSearchRunnable);
                }
                break;
            }
            case 190:
            case 210:
                // arg1 is the volume and arg2 the max. Both codes share this update, which is
                // skipped while the user drags the volume bar.
                if (!scrollVolume) {
                    setVolumeRange(msg.arg2, msg.arg1);
                }
                break;
            case 220:
                // The message depends on whether the lost device is still in the list. Playback
                // then falls back to local, with the icon and progress reset and any open picker
                // closed.
                DialogHelper.showSimpleDialog(this, (dlnaDevices.contains(dlnaDevice) ? R.string.dlnaDeviceBusy : R.string.dlnaDeviceOffline));
                dlnaDevice = null;
                updateDlnaIcon(true);

                resetPlayback(false);
                if (dialogDlna != null && dialogDlna.isShowing()) {
                    dialogDlna.dismiss();
                }
                break;
            case 400:
                // obj is a list holding a first and a second string. The stored song pair is
                // cleared, and the confirmation shows only when the preference check on the second
                // string passes. A null obj returns before handleBaseMessage runs.
                if (msg.obj != null) {
                    NeteaseMusicApplication.getInstance().clearSongPair();
                    ArrayList<String> list = (ArrayList<String>) msg.obj;
                    if (AppPreferences.isStateOne(list.get(1))) {
                        PlaybackDialogs.showVehicleModeConfirm(PlayerActivityBase.this, list.get(0), list.get(1));
                    }
                } else {
                    return;
                }
                break;
            default:
                break;
        }

        handleBaseMessage(msg);
    }

    protected abstract void handleBaseMessage(Message msg);
    protected abstract void dispatchCustomMessage(Message msg);
    protected abstract void handleCustomMessage(Message msg);

    protected abstract void setPlayerProgress(int progress);
    protected abstract void setPlayingState(boolean status);
    protected abstract void setBufferingState(boolean status);
    public abstract void setPlayButtonState(boolean status);
    protected abstract boolean handleMessageFlag(Object message, boolean messageFlag);
    protected abstract void setLoadingState(boolean status);
    protected abstract void onPlayClicked();

    @Override
    public abstract int getPlayerType();

    @Override
    public void setContentView(int layoutResID) {
        // Views are bound right after the layout is set, and then the toolbar is configured. The
        // AudioManager is fetched next; the volume listener uses it only on user changes. The
        // intent is checked last, once everything it touches exists.
        super.setContentView(layoutResID);
        initViews();

        setupToolbar();
        setHomeAsUpEnabled(true);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        handleDlnaIntent(getIntent());
    }

    protected int getPlayerTopOffset() {
        // Action bar height, plus the status bar height when the status bar is translucent.
        // setupToolbar uses this as the toolbar height.
        return NeteaseMusicUtils.getActionBarHeight(this) +
                (DeviceUtils.supportsTranslucentStatus() ? NeteaseMusicUtils.getStatusBarHeight(this) : 0);
    }

    protected boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    protected boolean shouldShowSubtitle() {
        return false;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        if (DeviceUtils.supportsTranslucentStatus()) {
            toolbarContainer.setPadding(0, NeteaseMusicUtils.getStatusBarHeight(this), 0, 0);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbarContainer.getLayoutParams();
            params.height = getPlayerTopOffset();
        }
        toolbarContainer.setBackgroundColor(Color.TRANSPARENT);
        setTitle(R.string.headerTitlePlaying);
    }

    @Override
    protected int getToolbarColor() {
        return getThemeState().isNightTheme() ?
                ColorUtils.setAlphaComponent(-5394765, 127) : Integer.MAX_VALUE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Only local playback is synced here. A remote device reports its volume through
                // messages 190 and 210 instead.
                if (dlnaDevice == null) {
                    // sync the volume bar after the system volume has changed
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setVolumeRange(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                        }
                    }, 100L);
                }
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver registered here is unregistered in onDestroy, so each screen instance
        // listens only while it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(commentCountReceiver,
                new IntentFilter("com.netease.cloudmusic.action.COMMENT_COUNT_CHANGE"));
        // The flow guide is checked 1500 ms after creation and shown only if the preference asks
        // for it.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (AppPreferences.shouldShowFlowFreeGuide()) {
                    showFreeFlowGuide();
                }
            }
        }, 1500L);
    }

    protected void setNavigationVisible(boolean visible) {
        setHomeAsUpEnabled(visible);
    }

    protected void sendHandlerMessage(int what, int arg1, int arg2, Object obj) {
        sendMessageToService(what, arg1, arg2, obj);
    }

    protected void getPlaySourceInfo(Program program, MusicInfo musicInfo) {
        createProgramPlayDialog(program, musicInfo);
    }

    protected void tintToolbar() {
        applyToolbarTheme();
    }

    protected void applyNightTheme() {
        applyToolbarTheme();
    }

    protected MusicInfo getCurrentMusicInfo() {
        return getCurrentMusic();
    }

    public long getMatchedMusicIdOrZero(MusicInfo musicInfo) {
        // A null song gives 0. The share menu item appears only for values above 0.
        return musicInfo == null ? 0L : musicInfo.getMatchedMusicId();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The incoming screen slides in from the right, matching the animation used when a player
        // is started.
        overridePendingTransition(R.anim.player_slide_in_right, R.anim.player_slide_out_left);

        // setIntent comes first so that getIntent, which handleDlnaIntent and message 160 read and
        // edit, sees the new extras.
        setIntent(intent);
        hidePlayerPanel();
        handleDlnaIntent(intent);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        toolbarContainer = toolbar;
        toolbar.setTitleTextAppearance(this, R.style.Player_Toolbar_Title);
        toolbar.setSubtitleTextAppearance(this, R.style.Player_Toolbar_SubTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share item, id 1, only when the current song has a matched id above 0. Message
        // 51 rebuilds the menu so the item can appear or disappear.
        if (getMatchedMusicIdOrZero(musicInfo) > 0) {
            MenuItemCompat.setShowAsAction(menu
                    .add(0, 1, 1, R.string.menuShare)
                    .setIcon(R.drawable.actionbar_share),
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the network blocked the item is consumed here. Otherwise onPlayClicked runs and the
        // event still falls through to the superclass.
        if (item.getItemId() == 1) {
            if (!PlaybackDialogs.checkNetworkBlocked(this)) {
                onPlayClicked();
            } else {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the device picker only when no picker is showing and devices are known. performClick
     * builds the dialog, and toggleDlnaPopup follows.
     */
    private Runnable dlnaSearchRunnable = new Runnable() {
        @Override
        public void run() {
            boolean noDialog = dialogDlna == null || !dialogDlna.isShowing();
            if (noDialog && dlnaDevices.size() != 0) {
                ivDlna.performClick();
                toggleDlnaPopup();
            }
        }
    };

    /**
     * Runs when the stored preference or the intent asks for devices, and only with the switch on
     * and Wi-Fi connected. The preference is cleared once used. With no devices yet, a searching
     * toast shows and the forDlna extra stays, so message 160 can open the picker once devices
     * arrive.
     */
    protected void handleDlnaIntent(Intent intent) {
        boolean needScan = AppPreferences.isNeedDisplayDlnaDevices();
        if ((needScan || intent.getBooleanExtra("forDlna", false)) &&
                AppPreferences.isDlnaSwitchOn() && NetworkUtils.isWifiConnected()) {
            if (needScan) {
                AppPreferences.setNeedDisplayDlnaDevices(false);
            }
            if (dlnaDevices.size() == 0) {
                PlaybackDialogs.showToastResId(R.string.dlnaDeviceSearching);
            } else {
                getIntent().removeExtra("forDlna");
                if (dialogDlna == null || !dialogDlna.isShowing()) {
                    // Removing an earlier post before posting again means repeated intents open
                    // the picker once, 500 ms later.
                    handler.removeCallbacks(dlnaSearchRunnable);
                    handler.postDelayed(dlnaSearchRunnable, 500L);
                }
            }
        }
    }

    protected void updateDlnaIcon(boolean local) {
        // local true shows the disabled icon and false the active one, with a shared pressed
        // state.
        ivDlna.setImageDrawable(NeteaseMusicUtils.createStateListDrawable(this,
                local ? R.drawable.play_icn_dlna_dis : R.drawable.play_icn_dlna, R.drawable.play_icn_dlna_prs, -1, -1));
    }

    private AudioManager audioManager;

    protected void hidePlayerPanel() {
        llVolume.setVisibility(View.GONE);
    }

    /**
     * A null source with sort 0 makes startPlayerInternal send no data, so it only brings the
     * current player forward.
     */
    public static void startPlayerSimple(Context context) {
        startPlayer(context, null, 0, 0, 0, null, false, 0, false, false);
    }

    public static void startPlayerWithFlags(Context context) {
        // The same as startPlayerSimple, but it sets forDlna and containLossMusic.
        startPlayer(context, null, 0, 0, 0, null, false, 0, true, true);
    }

    public static void playMusic(Context context, MusicInfo musicInfo, int type, PlayExtraInfo extra, boolean checkCanPlay) {
        PlayerActivityBase.playMusicNow(context, musicInfo, type, extra, checkCanPlay, false);
    }

    public static void playMusicNow(Context context, MusicInfo musicInfo,
                                int type, PlayExtraInfo extra, boolean checkCanPlay, boolean back2List) {
        // When checkCanPlay is set and tryPlayMusic returns true, nothing is started. Otherwise
        // the single song starts at position 0 with sort 1.
        if (checkCanPlay && PlaybackDialogs.tryPlayMusic(musicInfo, context, 4)) {
            return;
        }
        startPlayerInternal(context, musicInfo, 0, 1, type, extra, false, 0, false, false, back2List);
    }

    public static void playProgramNow(Context context, Program program, PlayExtraInfo extra, boolean fromDjList) {
        // Null programs and ids of 0 or less are ignored. A program that has both a radio and a
        // main song plays as a one-element list. Otherwise PlayResourceTask looks it up by id.
        if (program != null && program.getId() > 0) {
            if (program.getRadio() != null && program.getMainSong() != null) {
                ArrayList<Program> programList = new ArrayList<Program>();
                programList.add(program);
                playProgramListInternal(context, programList, 0, extra, 0, fromDjList);
            } else {
                PlayResourceTask.playProgram(context, program.getId(), null, extra, fromDjList);
            }
        }
    }

    public static void playProgramList(Context context, ArrayList<Program> programList,
            int initialPosition, PlayExtraInfo extra, boolean reverseList) {
        playProgramListAt(context, programList, initialPosition, extra, reverseList, 0);
    }

    public static void launch(Context context, ArrayList<Program> programList, int initialPosition,
            PlayExtraInfo extra, boolean reverseList, int targetToSeek) {
        playProgramListAt(context, programList, initialPosition, extra, reverseList, targetToSeek);
    }

    public static void playProgramListAt(Context context, ArrayList<Program> programList,
                                       int initialPosition, PlayExtraInfo extra, boolean reverseList, int targetToSeek) {
        // A null list is ignored. Reversing mirrors the start index so it still points at the same
        // program. For example, with size 5 and initial 1, the reversed index is 3.
        if (programList != null) {
            if (reverseList) {
                ArrayList<Program> fixList = new ArrayList<Program>();
                for (int i = programList.size() - 1; i >= 0; i--) {
                    fixList.add(programList.get(i));
                }
                playProgramListInternal(context, fixList, programList.size() - 1 - initialPosition, extra, targetToSeek,false);
            } else {
                playProgramListInternal(context, programList, initialPosition, extra, targetToSeek, false);
            }
        }
    }

    private static void playProgramListInternal(Context context, ArrayList<Program> programList,
                int initialPosition, PlayExtraInfo extra, int targetToSeek, boolean back2List) {
        // Empty lists are ignored. An out-of-range position passes id -1 to the same-source check.
        // If the source is already playing, the player is just brought forward. Otherwise type 1
        // starts with the play mode stored for type 1.
        if (programList != null && programList.size() != 0) {
            Program current = programList.size()> initialPosition ? programList.get(initialPosition) : null;
            if (PlayService.isSamePlayingSource(current != null ? current.getId() : -1L, extra)) {
                startPlayerSimple(context);
            } else {
                startPlayerInternal(context, programList, initialPosition,
                        NeteaseMusicUtils.getPlayMode(1), 1, extra, false, targetToSeek, false, false, back2List);
            }
        }
    }

    /**
     * Starts at position 0 with the shuffle flag set, so in random mode startPlayerInternal picks
     * a random start.
     */
    public static void playMusicList(Context context, ArrayList<MusicInfo> playMusics, PlayExtraInfo extra, int type) {
        startPlayer(context, playMusics, 0, 1, type, extra, true, 0, false, false);
    }

    public static void startPlay(Context context, ArrayList<MusicInfo> playMusics, PlayExtraInfo extra, int type) {
        playMusicList(context, playMusics, extra, type);
    }

    public static void playMusicListAt(Context context, ArrayList<MusicInfo> playMusics, int position, int type, PlayExtraInfo extra) {
        // An out-of-range position gives no song to compare, so the list is started. Lists above
        // MAX_PLAY_LIST_SIZE are packed by packPlayList, and the list and position it returns in
        // the Bundle replace the originals.
        MusicInfo m = playMusics != null && playMusics.size() > position ? playMusics.get(position) : null;
        if (m != null && PlayService.isSamePlayingSource(m.getId(), extra)) {
            startPlayerSimple(context);
        } else {
            if (playMusics.size() <= NeteaseMusicUtils.MAX_PLAY_LIST_SIZE) {
                startPlayer(context, playMusics, position, 1, type, extra, false, 0, false, false);
            } else {
                Bundle bundle = NeteaseMusicUtils.packPlayList(playMusics, position);
                startPlayer(context, bundle.getSerializable("playMusics"), bundle.getInt("position"),
                        1, type, extra, false, 0, false, false);
            }
        }
    }

    public static void playMusicList(Context context, ArrayList<MusicInfo> playMusics, int position, int type, PlayExtraInfo extra) {
        playMusicListAt(context, playMusics, position, type, extra);
    }

    public static void launch(Context context, ArrayList<MusicInfo> playMusics, int position, int type, PlayExtraInfo extra) {
        playMusicListAt(context, playMusics, position, type, extra);
    }

    public static void startPlayerActivity(Context context, Serializable playSource,
            int position, int sort, int type, PlayExtraInfo extra, boolean suffleOrSerial, int targetToSeek, boolean forDlna, boolean containLossMusic) {
        startPlayer(context, playSource, position, sort, type, extra, suffleOrSerial, targetToSeek, forDlna, containLossMusic);
    }

    public static void startPlayer(Context context, Serializable playSource,
            int position, int sort, int type, PlayExtraInfo extra, boolean suffleOrSerial , int targetToSeek, boolean forDlna, boolean containLossMusic) {
        startPlayerInternal(context, playSource, position, sort, type, extra, suffleOrSerial, targetToSeek, forDlna, containLossMusic, false);
    }

    public static void playMusicList(Context context, Serializable playSource, int position, int sort, int type,
            PlayExtraInfo extra, boolean suffleOrSerial, int targetToSeek, boolean forDlna, boolean containLossMusic, boolean back2List) {
        startPlayerInternal(context, playSource, position, sort, type, extra, suffleOrSerial, targetToSeek, forDlna, containLossMusic, back2List);
    }

    public static void startPlayerInternal(Context context, Serializable playSource,
                    int position, int sort, int type, PlayExtraInfo extra, boolean suffleOrSerial , int targetToSeek, boolean forDlna, boolean containLossMusic, boolean back2List) {
        // Car mode is switched off on every start request.
        NeteaseMusicApplication.getInstance().setCarMode(false);
        if (type == 2) {
            // For type 2 with containLossMusic, unplayable songs are dropped. tmp drops by one for
            // each removed song at or before the position. For example, [a, b(unplayable), c, d]
            // with position 2 gives tmp 1, which is c in [a, c, d]. An empty result shows a toast
            // and starts nothing.
            if (containLossMusic && playSource instanceof List<?>) {
                List<?> beforeFilter = (List<?>) playSource;
                List<MusicInfo> filteredList = new ArrayList<MusicInfo>();
                int tmp = position;
                for (int i = 0; i < beforeFilter.size(); i++) {
                    MusicInfo info = (MusicInfo) beforeFilter.get(i);
                    if (info.canPlayMusic()) {
                        filteredList.add(info);
                    } else {
                        if (position >= i) {
                            tmp--;
                        }
                    }
                }

                if (filteredList.size() == 0) {
                    PlaybackDialogs.showToastRes(context,
                                    beforeFilter.size() == 0 ? R.string.noMusicToPlay : R.string.resourceOffShelfAllToast);
                    return;
                }

                if (filteredList.size() != beforeFilter.size()) {
                    playSource = (Serializable) filteredList;
                    // When the song at the position is itself removed, tmp can fall to -1 or run
                    // past the end, and is reset to 0.
                    if (tmp > filteredList.size() -1 || tmp < 0) {
                        tmp = 0;
                    }
                }
                position = tmp;
            } else {
                if (playSource instanceof MusicInfo) {
                }
            }
        }

        int oldPlayerType = NeteaseMusicApplication.getInstance().getPlayerType();
        int playMode = NeteaseMusicUtils.getPlayMode(type);
        // In shuffle with random mode, the start index is replaced by a random one within the list
        // size.
        if (suffleOrSerial && playMode == NeteaseMusicUtils.PLAY_MODE_RANDOM && playSource instanceof List<?>) {
            Random rend = new Random();
            position = rend.nextInt(((List<?>) playSource).size());
        }
        // Starting radio while something plays: if the old player was also radio, playback resumes
        // when idle and the screen is brought forward. If the old player was type 7, this
        // re-enters startPlayer with type 7 and an anonymous empty Serializable as source.
        if (type == 6 && playSource != null && NeteaseMusicApplication.getInstance().hasPlayingItem()) {
            if (oldPlayerType == 6) {
                if (PlayService.isPlayerIdle()) {
                    PlayService.togglePauseStatic();
                }
                startPlayerSimple(context);
                return;
            } else if (oldPlayerType == 7) {
                startPlayer(context, new Serializable() { }, 0, 0, 7, null, false, 0, false, false);
                return;
            }
        }

        final Intent intent = new Intent();
        intent.putExtra("forDlna", forDlna);
        intent.putExtra("position", position);
        intent.putExtra("playType", type);
        intent.putExtra("extra", extra);
        // targetToSeek is added only when nonzero, so the receiver can tell it is absent.
        if (targetToSeek != 0) {
            intent.putExtra("targetToSeek", targetToSeek);
        }
        // True only for a plain start of the same type as the current player: not for a device,
        // not sort 2, not shuffle, and not type 6 or 7. In the last branch this skips starting an
        // activity.
        boolean isSameType = !forDlna && sort != 2 && !suffleOrSerial && type != 6
                && oldPlayerType == type && type != 7;
        // Shuffle turns single-song mode into list mode; every other mode passes through
        // unchanged.
        intent.putExtra("playMode", suffleOrSerial ?
                playMode == NeteaseMusicUtils.PLAY_MODE_SINGLE ? NeteaseMusicUtils.PLAY_MODE_LIST : playMode :
                playMode);

        // Type 7, or resuming a type 7 player with no source, opens the sport-radio screen. The
        // slide animation is dropped when radioActivity is set.
        if (type == 7 || (oldPlayerType == 7 && playSource == null)) {
            intent.setClassName(context, PlayerSportRadioActivity.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);

            if (radioActivity != null) {
                ((Activity) context).overridePendingTransition(0, 0);
            } else {
                ((Activity) context).overridePendingTransition(R.anim.player_slide_in_right, R.anim.player_slide_out_left);
            }
        } else if (type == 6 || (oldPlayerType == 6 && playSource == null)) {
            // The same for radio type 6. Here the animation depends on sportRadioActivity.
            intent.setClassName(context, PlayerRadioActivity.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);

            if (sportRadioActivity != null) {
                ((Activity) context).overridePendingTransition(0, 0);
            } else {
                ((Activity) context).overridePendingTransition(R.anim.player_slide_in_right, R.anim.player_slide_out_left);
            }
        } else {
            // The other types start an activity only when back2List is false and at least one
            // holds: a different type, a radio source, a source with nothing playing, or no source
            // while something plays. Type 0 takes the current player's type and returns at once
            // when nothing plays, before any screen is finished or data sent.
            if(!back2List && (!isSameType || isRadioSource(extra)
                    || (!NeteaseMusicApplication.getInstance().hasPlayingItem() && playSource != null)
                    || (NeteaseMusicApplication.getInstance().hasPlayingItem() && playSource == null))) {
                if(type == 0) {
                    if(!NeteaseMusicApplication.getInstance().hasPlayingItem()) {
                        return;
                    }
                    type = oldPlayerType;
                }
                // Maps the resolved type to its screen: 6 to radio, 1 to program, 7 to sport
                // radio, and anything else to the main player.
                intent.setClassName(context,
                        type == 6 ? PlayerRadioActivity.class.getName() :
                                type == 1 ? PlayerProgramActivity.class.getName() :
                                        type == 7 ? PlayerSportRadioActivity.class.getName() : PlayerActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.player_slide_in_right, R.anim.player_slide_out_left);
            }
        }

        // Each handled type keeps its own screen and finishes the other three. Types not listed
        // leave the array empty, so no screen is finished.
        BaseActivity[] activities = new BaseActivity[3];
        if (type == 1) {
            activities[0] = mainActivity;
            activities[1] = radioActivity;
            activities[2] = sportRadioActivity;
        } else if (type == 6) {
            activities[0] = mainActivity;
            activities[1] = programActivity;
            activities[2] = sportRadioActivity;
        } else if (type == 2) {
            activities[0] = programActivity;
            activities[1] = radioActivity;
            activities[2] = sportRadioActivity;
        } else if (type == 7) {
            activities[0] = programActivity;
            activities[1] = radioActivity;
            activities[2] = mainActivity;
        }
        for (BaseActivity a : activities) {
            if (a != null && !a.isFinishing()) a.finish();
        }

        // Only a non-null source is serialized and sent. The Intent built above travels with it
        // through sendDescriptorWithIntent.
        if(playSource != null) {
            final Serializable filePlayParameters = playSource;
            // hand the serialized play source to the play service through a memory file, or a temp file as fallback
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    ParcelFileDescriptor fileDescriptor = null;
                    Closeable stream = null;
                    MemoryFile file = null;
                    byte[] datas = NeteaseMusicUtils.objectToBytes(filePlayParameters);
                    try {
                        String tempFile = null;
                        // After an earlier memory-file failure, recorded in preferences, the bytes
                        // go to a temp file whose name comes from a random UUID hash.
                        if (AppPreferences.isMemfileFail()) {
                            tempFile = AppConstants.getTempFilePath(UUID.randomUUID().hashCode(), 1);
                            FileOutputStream outputStream = null;
                            try {
                                outputStream = new FileOutputStream(tempFile);
                                outputStream.write(datas, 0, datas.length);
                            } catch (IOException e) {
                                throw e;
                            } finally {
                                StreamUtils.closeQuietly(outputStream);
                            }
                        } else {
                            // Writes the bytes into an anonymous MemoryFile and reaches its
                            // descriptor through reflection. Below Ice Cream Sandwich the private
                            // ParcelFileDescriptor constructor wraps it; later versions dup it.
                            file = new MemoryFile(null, datas.length);
                            file.writeBytes(datas, 0, 0, datas.length);
                            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
                            FileDescriptor descriptor = (FileDescriptor) method.invoke(file);

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                Constructor<ParcelFileDescriptor> constructor =
                                        ParcelFileDescriptor.class.getDeclaredConstructor(FileDescriptor.class);
                                constructor.setAccessible(true);
                                stream = fileDescriptor = constructor.newInstance(descriptor);
                            } else {
                                stream = fileDescriptor = ParcelFileDescriptor.dup(descriptor);
                            }
                        }
                        // On the temp-file path fileDescriptor stays null, and on the memory-file
                        // path tempFile stays null.
                        PlayHelper.getInstance().sendDescriptorWithIntent(fileDescriptor, datas.length, intent, tempFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PlaybackDialogs.showToastResId(R.string.playFailedDueToMultiProcess);
                        Log.d("PlayerActivityBase", "create memoryfile fail, e:" + e);
                    } finally {
                        // The descriptor is closed here only when the service runs in another
                        // process. The memory file is closed whenever one was created.
                        if (PlayHelper.getInstance().isServiceInOtherProcess()) {
                            StreamUtils.closeQuietly(stream);
                        }
                        if (file != null) {
                            file.close();
                        }
                    }
                }
            });
        }
    }

    public static void finishAllPlayers(Context context) {
        // Records the given context as the sport-radio screen, then finishes and clears the other
        // three.
        sportRadioActivity = (PlayerSportRadioActivity) context;
        if (radioActivity != null) {
            radioActivity.finish();
            radioActivity = null;
        }
        if (mainActivity != null) {
            mainActivity.finish();
            mainActivity = null;
        }
        if (programActivity != null) {
            programActivity.finish();
            programActivity = null;
        }
    }

    public static void finishAllPlayersAndClear() {
        // Finishes and clears all four static screens.
        if (sportRadioActivity != null) {
            sportRadioActivity.finish();
            sportRadioActivity = null;
        }
        if (radioActivity != null) {
            radioActivity.finish();
            radioActivity = null;
        }
        if (mainActivity != null) {
            mainActivity.finish();
            mainActivity = null;
        }
        if (programActivity != null) {
            programActivity.finish();
            programActivity = null;
        }
    }

    public static void clearSportRadioActivity() {
        sportRadioActivity = null;
    }

    public static boolean isRadioSource(PlayExtraInfo extra) {
        // True for seven listed source-type codes. A null extra gives false. startPlayerInternal
        // uses it to force a new screen.
        return extra != null && (extra.getSourceType() == 6 || extra.getSourceType() == 7 ||
                extra.getSourceType() == 20 || extra.getSourceType() == 13||
                extra.getSourceType() == 8 || extra.getSourceType() == 3 || extra.getSourceType() == 5);
    }

    public static boolean isProgramSource(PlayExtraInfo extra) {
        // True for two codes, both also in the radio set.
        return extra != null && (extra.getSourceType() == 7 || extra.getSourceType() == 5);
    }

    public abstract long getResourceId();
    public abstract int getResourceType();

    /**
     * The id of the song on screen, for its comments
     */
    public long getFilterMusicId() {
        return getResourceId();
    }

    public abstract void onCommentCountChanged(int resourceType, long resourceId, int commentCount);
    public abstract ResourceStatusTask.StatusCallback createCommentCountParams();

    public void startCommentCountLoader() {
        ResourceStatusTask.StatusCallback params = createCommentCountParams();
        // A null callback from the subclass skips loading, and commentCountLoader keeps its
        // previous task.
        if (params != null) {
            commentCountLoader = ResourceStatusTask.create(this, getResourceId(),
                    getResourceType(), null, params);
            commentCountLoader.execute();
        }
    }

    private BroadcastReceiver commentCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.netease.cloudmusic.action.COMMENT_COUNT_CHANGE") {
                // The defaults, Integer.MIN_VALUE and 0, make missing extras unlikely to match.
                // Only a change for the resource on screen is forwarded, and the change amount is
                // passed as the count argument.
                int resourceType = intent.getIntExtra("resourceType", Integer.MIN_VALUE);
                long resourceId = intent.getLongExtra("resourceId", 0);
                int deltaCount = intent.getIntExtra("commentCountChangeNum", 0);

                if (resourceType == getResourceType() && resourceId == getResourceId()) {
                    onCommentCountChanged(resourceType, resourceId, deltaCount);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commentCountReceiver);
        Log.d("PlayerActivityBase", "in onDestroy");
    }

    @Override
    public void finish() {
        super.finish();
        // Slides the screen out to the right, the reverse of the start animation.
        overridePendingTransition(R.anim.player_slide_in_left, R.anim.player_slide_out_right);
    }

    protected void initViews() {
        ivBigAlbumPic = new ImageSwitcherHelper(this, (ImageSwitcher) findViewById(R.id.bigAlbumCover));
        albumCoverSwitcher = ivBigAlbumPic;
        // Tapping the cover toggles the device popup.
        ivBigAlbumPic.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDlnaPopup();
            }
        });

        tvCurrentTime = (TextView) findViewById(R.id.currentTime);
        tvTotalTime = (TextView) findViewById(R.id.totalTime);
        currentTimeView = tvCurrentTime;
        totalTimeView = tvTotalTime;

        llVolume = findViewById(R.id.volumeSeekBarContainer);
        volumeContainer = llVolume;
        sbV = (SeekBar) findViewById(R.id.volumeSeekBar);
        // User moves of the volume bar go to the remote device as message 190 when one is
        // selected, and otherwise to the music stream with no flags, so no system volume UI
        // appears.
        sbV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scrollVolume = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                scrollVolume = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    try {
                        if (dlnaDevice != null) {
                            sendPlayerMessage(190, progress, 0, null);
                        } else {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ivDlna = (ImageView) findViewById(R.id.dlna);
        ivDlna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("g11c");

                List<String> names = new ArrayList<String>();
                Set<String> duplicateSet = new HashSet<String>();

                // The first pass only collects names that appear more than once. The list is then
                // cleared and rebuilt with the local phone as entry 0, so device i sits at index
                // i+1.
                for (int i = 0; i < dlnaDevices.size(); i++) {
                    String name = dlnaDevices.get(i).getFriendlyName();
                    if (names.contains(name)) {
                        duplicateSet.add(name);
                    }
                    names.add(name);
                }
                names.clear();

                int[] iconIds = new int[dlnaDevices.size() + 1];
                names.add(getString(R.string.dlnaLocalDevice));
                iconIds[0] = R.drawable.lay_icn_mobile;

                int initialIndex = 0;
                for (int i = 0; i < dlnaDevices.size(); i++) {
                    DlnaDevice device = dlnaDevices.get(i);
                    String deviceName = device.getFriendlyName();
                    // ensure name unique
                    if (duplicateSet.contains(deviceName)) {
                        // A duplicated name gets the device's serial number appended. For example,
                        // two devices named "TV" with serials A1 and B2 show as "TV(A1)" and
                        // "TV(B2)".
                        deviceName = deviceName + "(" + device.getSerialNumber() + ")";
                    }
                    names.add(deviceName);
                    iconIds[i+1] = R.drawable.lay_icn_acoustics;

                    // Preselects the current remote device, or entry 0 when playing locally.
                    if (device.equals(dlnaDevice)) {
                        initialIndex = i+1;
                    }
                }

                dialogDlna = DialogHelper.showListDialog(PlayerActivityBase.this,
                        R.string.dlnaDialogTitle, names.toArray(new String[0]), iconIds,
                        initialIndex, new ChoiceListAdapter.ItemSelectListener() {
                            @Override
                            public void onItemSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                super.onItemSelected(dialog, itemView, which, text);
                                // Entry 0 switches to local. Choosing the device already in use,
                                // or local while already local, returns without sending anything.
                                // Otherwise message 180 carries the new device or null, and then
                                // the volume, icon and toast are refreshed.
                                if (which != 0) {
                                    if (dlnaDevice == null) {
                                        dlnaDevice = dlnaDevices.get(which - 1);
                                        sendPlayerMessage(180, 0, 0, dlnaDevice);
                                    } else if (!dlnaDevice.equals(dlnaDevices.get(which - 1))) {
                                        dlnaDevice = dlnaDevices.get(which - 1);
                                        sendPlayerMessage(180, 0, 0, dlnaDevice);
                                    } else {
                                        return;
                                    }
                                } else {
                                    if (dlnaDevice == null) {
                                        return;
                                    }

                                    dlnaDevice = null;
                                    sendPlayerMessage(180, 0, 0, null);
                                }

                                refreshDlnaState();

                                updateDlnaIcon(dlnaDevice == null);

                                PlaybackDialogs.showToastResId(dlnaDevice == null ?
                                       R.string.dlnaPlayingLocal: R.string.dlnaPlayingRemote);
                            }
                        });
            }
        });

        seekBar = (ProgressSeekBar) findViewById(R.id.playSeekBar);
        playSeekBar = seekBar;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the chosen position is sent as message 2 and shown. The release time
                // starts the 1000 ms window in which message 50 leaves the bar alone.
                scrollThumb = false;
                int seek = seekBar.getProgress();
                sendPlayerMessage(2, seek, 0, null);
                setCurrentTime(seek);
                lastUpdateSeek = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                scrollThumb = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label live. Service updates set the time themselves.
                if (fromUser) setCurrentTime(progress);
            }
        });
        ivPlay = (ImageView) findViewById(R.id.playBtn);
        playButton = ivPlay;
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Idle sends message 1 and shows playing. Otherwise message 6 is sent, the click
                // time is recorded for message 50, and the button shows paused. Each player type
                // logs its own event.
                if (PlayService.isPlayerIdle()) {
                    sendPlayerMessage(1, 0, 0, null);
                    setPlayButtonState(true);
                } else {
                    sendPlayerMessage(6, 0, 0, null);
                    lastPlayClickTime = System.currentTimeMillis();
                    setPlayButtonState(false);
                }

                if (getPlayerType() == 1) {
                    EventLogger.logEvent("g313");
                } else if (getPlayerType() == 6) {
                    EventLogger.logEvent("g411");
                } else {
                    EventLogger.logEvent("g118");
                }
            }
        });
        ivNext = (ImageView) findViewById(R.id.nextBtn);
        nextButton = ivNext;
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs per player type, with an extra event for type 2, and then sends message 4.
                int type = getPlayerType();
                if (type == 6) {
                    EventLogger.logEvent("g415");
                } else {
                    EventLogger.logEvent("g115");
                    if (type == 2) {
                        EventLogger.logEvent("g11g");
                    }
                }
                sendPlayerMessage(4, 0, 0, null);
            }
        });
    }

    protected void addMusicToPlayerQuietly(MusicInfo info) {
        // The button always follows the service. A null song updates only the button.
        setPlayButtonState(!PlayService.isPlayerIdle());
        if (info != null) {
            setTitle(info.getMusicNameAndTransNames(null, false).toString());
            setSubtitle(info.getSingerName());

            ivBigAlbumPic.loadPlayPageImage(info.getLocalAlbumCoverUrl(), info.getCoverUrl());
            // The max is set before the progress so the position is not clamped by an old max.
            seekBar.setMax(info.getDuration());
            seekBar.setProgress(PlayService.getPlayPosition());
        }
    }

    private void refreshDlnaState() {
        // With a remote device, message 210 asks for its volume, which comes back through message
        // 210. Otherwise the bar reads the local music stream directly.
        if (dlnaDevice != null) {
            sendPlayerMessage(210, 0, 0, null);
        } else {
            setVolumeRange(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

    }

    private void setVolumeRange(int max, int volume) {
        // The max is set before the progress because SeekBar clamps progress to the current max.
        // For example, with an old max of 15, a new max of 100 and a volume of 40, setting
        // progress first would leave 15.
        sbV.setMax(max);
        sbV.setProgress(volume);
    }
}
