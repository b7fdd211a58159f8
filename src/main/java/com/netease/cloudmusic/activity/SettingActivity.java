/*
 * Builds the settings screen. onCreate inflates the layout and wires each row through the bind
 * helpers, then createCheckedListeners builds the four switch listeners; onStart attaches those
 * listeners while restoring switch states from AppPreferences and FloatLyricManager. The Wi-Fi and
 * lyric-translation switches write to the shared preferences, and the play and download Wi-Fi
 * switches store the inverse of what they show, so switches changed from code go through
 * setSwitchSilently or flipSwitch to keep their listeners quiet. Choosing another storage for
 * downloads runs the inner MusicDownloadTask, which copies the music, lyric, image and cache
 * files, switches the configured directory and then deletes one side of the copies. Two broadcast
 * receivers keep the floating lyric switch and the offline size hint in step with other
 * components.
 */
package com.netease.cloudmusic.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.callback.ClickStateFlags;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.module.abtest.AbTestManager;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.module.floatlyric.FloatLyricManager;
import com.netease.cloudmusic.module.offline.OfflineMusicManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.dialog.ChoiceItem;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ConfigFile;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SettingsPrefs;
import com.netease.cloudmusic.utils.TextFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings screen activity; each row either toggles a stored value in place or opens another
 * screen, and most rows log an event id before acting.
 */
public class SettingActivity extends BaseActivity {

    /**
     * Mirrors the connectOnlyInWiFI preference. Its listener commits the preference and calls
     * updateWifiOptionsState, and that method sets this switch in turn, so a call to
     * updateWifiOptionsState also reaches the preference whenever the checked state actually
     * changes.
     */
    private SwitchCompat switchConnectWifi;
    /**
     * Checked means the stored playPlayListOnlyInWiFI value is false: onStart sets it to the
     * negation of that preference, which defaults to true, so with no stored value the switch
     * shows off.
     */
    private SwitchCompat switchPlayWifi;
    /**
     * Same inverted relationship as the play switch, against the donwloadPlayListOnlyInWiFI
     * preference with the same default of true.
     */
    private SwitchCompat switchDownloadWifi;
    private SwitchCompat switchLyricTranslate;
    /**
     * Checked state comes from FloatLyricManager.isLyricLocked, and only while the floating lyric
     * is enabled; otherwise onStart shows it unchecked.
     */
    private SwitchCompat switchFloatLyricUnlock;
    private SwitchCompat switchFloatLyric;
    /**
     * Row holding the unlock switch; it is visible only while the floating lyric is enabled, and
     * both onStart and floatLyricListener switch its visibility.
     */
    private View floatLyricUnlockContainer;
    private TextView notificationBackgroundText;
    /**
     * Summary texts for the DLNA and lock-screen rows; both are refreshed in onStart rather than
     * once in onCreate.
     */
    private TextView dlnaSwitcherText;
    private TextView remoteControlSwitchText;
    private View remoteControlContainer;
    /**
     * Assigned in onCreate after the bind helpers; scrollToSavedDistance uses it only inside a
     * delayed runnable, so it is set by the time the scroll runs.
     */
    private ScrollView preferenceScrollView;
    private SwitchCompat switchSportFmOffline;
    private TextView sportFmOfflineSubTitleText;
    /**
     * Shown only for one SIM operator type; its click opens the ringtone product page in the
     * embedded browser.
     */
    private TextView colorRingPaymentText;

    /**
     * These four listener fields stay null until createCheckedListeners runs later in onCreate;
     * the switches receive them through setSwitchSilently in onStart.
     */
    private OnCheckedChangeListener playWifiListener = null;
    private OnCheckedChangeListener downloadWifiListener = null;
    private OnCheckedChangeListener floatLyricUnlockListener = null;
    private OnCheckedChangeListener floatLyricListener = null;

    /**
     * Obtained once when the activity object is constructed and shared by the listeners that
     * commit the Wi-Fi and lyric-translation settings.
     */
    final SharedPreferences preferences = AppPreferences.getPreferences();

    /**
     * Created in onCreate; onStop removes every callback and message queued on it.
     */
    private Handler handler;
    private TextView apkDownloadHintText;

    /**
     * Reads scrollDistance from the current intent and scrolls only for positive values. The
     * scroll is posted 300 ms later on a new Handler, not the handler field, so onStop's
     * removeCallbacksAndMessages does not cancel it. A launch with needClear never carries the
     * extra, so the scroll position is left as it is.
     */
    private void scrollToSavedDistance(){
        final int scrollDistance = getIntent().getIntExtra("scrollDistance", 0);
        if(scrollDistance > 0){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    preferenceScrollView.smoothScrollTo(0, scrollDistance);
                }
            }, 300);
        }
    }

    @Override
    protected boolean isSwipeEnabled() {
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come first, otherwise scrollToSavedDistance would read the extra from the
        // intent the activity was created with instead of the new one.
        setIntent(intent);
        scrollToSavedDistance();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        setTitle(R.string.headerTitleSetting);
        handler = new Handler();

        // The bind helpers look up the views and install the fixed click handlers; the checked
        // listeners for the play, download, floating lyric and unlock switches are attached later,
        // in onStart.
        bindWifiSwitches();
        bindFloatLyricAndPanels();
        bindDlnaAndSwitches();
        bindDownloadDirectory();
        bindAccountItems();
        bindNewAttrAndAbout();

        createCheckedListeners();

        // Registered here and unregistered in onDestroy, so the floating lyric switch follows
        // these broadcasts for the whole lifetime of the activity, including while it is stopped.
        registerReceiver(floatLyricStateReceiver, new IntentFilter("com.netease.cloudmusic.SHOWCHANGEFLOATLYRIC"));
        preferenceScrollView = (ScrollView) findViewById(R.id.preferenceScrollView);
        // The scroll view takes the background matching the current theme color from the
        // application's theme config.
        ThemeUtils.applyBackground(preferenceScrollView, NeteaseMusicApplication.getInstance().getThemeConfig().getThemeColor());
        findViewById(R.id.pfFeedback).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f1118");
                // The feedback screen opens only when both checks return false. The
                // ClickStateFlags passed in answers isEnabled by calling
                // updateWifiOptionsState(false), which unchecks the Wi-Fi-only switch; if it was
                // on, its listener then stores connectOnlyInWiFI as false.
                if (!PlaybackDialogs.checkNetworkAvailable(SettingActivity.this)
                    && !PlaybackDialogs.checkWifiOnlyConnect(SettingActivity.this, new ClickStateFlags() {
                    @Override
                    public boolean isEnabled() {
                        updateWifiOptionsState(false);
                        return false;
                    }

                    @Override
                    public boolean isSelected() {
                        return false;
                    }

                    @Override
                    public boolean isChecked() {
                        return false;
                    }
                }, null))
                {

                        FeedAndCommonProblemActivity.start(SettingActivity.this);
                }
            }

        });
        // Visibility of the vehicle FM row is decided once from SettingsPrefs and is not refreshed
        // on resume.
        findViewById(R.id.pfVehicleFM).setVisibility(SettingsPrefs.isVehicleFmVisible() ? View.VISIBLE : View.GONE);
        findViewById(R.id.pfVehicleFM).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11m");
                // Devices older than Ice Cream Sandwich only get an explanatory dialog whose
                // positive callback is empty; newer devices see the web introduction at
                // vehicleFmUrl on first use and the connection-state screen after that.
                if (!DeviceUtils.isIceCreamSandwichOrLater()) {
                    DialogHelper.createThemedBuilder(SettingActivity.this).title(R.string.vehicleFMUselessTitle)
                        .content(R.string.vehicleFMUselessContent)
                        .positiveText(SettingActivity.this.getResources().getString(R.string.iKnown))
                        .callback(new MaterialDialog.ButtonCallback(){

                            @Override
                            public void onPositive(MaterialDialog dialog) {

                            }
                        })
                        .show();
                } else {
                    if (AppPreferences.isVehicleFMFirstUse()) {
                        EmbedBrowserActivity.startWithShareTarget(SettingActivity.this, ApiRequest.vehicleFmUrl);
                    } else {
                        VehicleFMConnectStateActivity.start(SettingActivity.this);
                    }
                }
            }
            
        });
        View mLogoutBtn = findViewById(R.id.pfLogout);
        // Restricted builds hide the logout row and never attach its click handler.
        if (NeteaseMusicUtils.isRestrictedBuild()) {
            mLogoutBtn.setVisibility(View.GONE);
        } else {
            mLogoutBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogWriter.logEvent("f1111");
                    DialogHelper.showMessageDialog(SettingActivity.this, R.string.confirmLogout, R.string.quit, new View.OnClickListener() {

                        @SuppressWarnings("unchecked")
						@Override
                        public void onClick(View v) {
                            // Import threads kept in the session under importThreadsKey are
                            // interrupted, and A/B test data cleared, before
                            // NeteaseMusicUtils.logout runs. The cast is unchecked, so that key
                            // must hold a List of Thread or nothing; a null entry simply skips the
                            // loop.
                            List<Thread> threads = (List<Thread>)SessionManager.getInstance().get("importThreadsKey");
                            if(threads != null){
                                for(Thread thread : threads){
                                    thread.interrupt();
                                }
                            }
                            AbTestManager.getInstance().clearAbTests();
                            DeviceUtils.showNotification(SettingActivity.this);
                            SessionManager.getInstance().remove("importState");
                            NeteaseMusicUtils.logout(SettingActivity.this);
                            // The settings screen closes once logout has been started, after the
                            // importState entry was removed from the session.
                            SettingActivity.this.finish();
                        }
                    });
                }
            });
        }

        // INVISIBLE rather than GONE keeps the row's space in the layout when the about entry is
        // disabled.
        findViewById(R.id.pfAboutApp).setVisibility(NeteaseMusicUtils.isAboutEnabled() ? View.VISIBLE : View.INVISIBLE);
        scrollToSavedDistance();
        // Matches the conditional unregister in onDestroy; the sport FM row's click handler also
        // registers and unregisters the receiver while the screen is open, keeping the two in step
        // with the stored setting.
        if(AppPreferences.isSportFMOfflineEnabled()){
        	registerOfflineReceiver();
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume rather than once in onCreate, so the summaries show the stored
        // values whenever the screen returns to the foreground. Passing the stored Wi-Fi-only
        // value changes the connect switch only if it differs from what is shown, so its listener
        // usually does not run.
        updateWifiOptionsState(NeteaseMusicUtils.isConnectOnlyInWifi());
        refreshQualityTexts();
        refreshLineControlText();
        if(AppPreferences.isSportFMOfflineEnabled()){
        	// The size is read directly from OfflineMusicManager here; later changes arrive
        	// through offlineMusicReceiver.
        	showSportFmOfflineFileSize(OfflineMusicManager.getInstance().getCacheSize());
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Drops anything still queued on the handler field so nothing posted to it runs while the
        // screen is stopped.
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the offline receiver is removed only under the
        // same setting check used when registering it.
        unregisterReceiver(floatLyricStateReceiver);
        if(AppPreferences.isSportFMOfflineEnabled()){
        	unregisterOfflineReceiver();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each switch is restored with setSwitchSilently, so putting back the stored state does
        // not fire a listener that would rewrite preferences, open a dialog or send a lock action;
        // this call is also what attaches those listeners.
        setSwitchSilently(floatLyricListener, switchFloatLyric, FloatLyricManager.isFloatLyricEnabled());
        setSwitchSilently(downloadWifiListener, switchDownloadWifi, !AppPreferences.getPreferences()
            .getBoolean("donwloadPlayListOnlyInWiFI", true));
        setSwitchSilently(playWifiListener, switchPlayWifi,
            !AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true));
        // The unlock row and its switch depend on the floating lyric being enabled: when it is
        // disabled the row is hidden and the switch is forced unchecked.
        floatLyricUnlockContainer.setVisibility(FloatLyricManager.isFloatLyricEnabled() ? View.VISIBLE : View.GONE);
        setSwitchSilently(floatLyricUnlockListener, switchFloatLyricUnlock, FloatLyricManager.isFloatLyricEnabled()
            && FloatLyricManager.isLyricLocked());
        dlnaSwitcherText.setText(AppPreferences.isDlnaSwitchOn() ? R.string.switchOn : R.string.switchOff);
        // A value of 1 or lower shows the off label, exactly 2 shows the cloud lock label and any
        // higher value the system lock label; for example 3 gives systemLock.
        int lockscreenPattern = AppPreferences.getLockScreenPattern();
        remoteControlSwitchText.setText(lockscreenPattern > 1 ? (lockscreenPattern == 2 ? R.string.cloudLock
            : R.string.systemLock) : R.string.switchOff);
    }
    
    /**
     * Restores the generic description shown while offline caching is off.
     */
    private void resetSportFmOfflineHint(){
    	sportFmOfflineSubTitleText.setText(R.string.sportFmOfflineHint);
    }
    
    private void showSportFmOfflineFileSize(long size){
    	// Converts bytes to megabytes with one decimal, truncating. The first division is on
    	// longs: 12,345,678 bytes gives 12345678 / 1000 = 12345, then / 100 = 123, stored as
    	// 123.0; dividing by 10 gives 12.3, which is inserted into the string. Anything under
    	// 100,000 bytes shows 0.0.
    	float mbSize = size / 1000 / 100;
    	mbSize = mbSize * 1.0f / 10;
    	sportFmOfflineSubTitleText.setText(getString(R.string.sportFmOfflineFileSize, String.valueOf(mbSize)));
    }
    
    /**
     * Uses the local broadcast manager, so only broadcasts sent inside this app reach
     * offlineMusicReceiver; the current cache size is shown at once instead of waiting for the
     * first broadcast.
     */
    private void registerOfflineReceiver(){
    	IntentFilter filter = new IntentFilter("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC");
    	LocalBroadcastManager.getInstance(this).registerReceiver(offlineMusicReceiver, filter);
    	showSportFmOfflineFileSize(OfflineMusicManager.getInstance().getCacheSize());
    }
    
    /**
     * Besides removing the receiver, puts the generic hint back in place of the size shown while
     * caching was on.
     */
    private void unregisterOfflineReceiver(){
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineMusicReceiver);
    	resetSportFmOfflineHint();
    }

    private BroadcastReceiver offlineMusicReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the filesize extra shows a size of 0.0.
			if (intent.getAction().equals("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC")) {
				long size = intent.getLongExtra("filesize", 0);
				showSportFmOfflineFileSize(size);
			}
		}
    };
    private BroadcastReceiver floatLyricStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setChecked runs with floatLyricListener attached once onStart has set it, so an
            // actual change of state also goes through that listener, which updates
            // FloatLyricManager and the unlock row.
            switchFloatLyric.setChecked(FloatLyricManager.isFloatLyricEnabled());
        }
    };
	
    /**
     * Disables both the rows and the switches for play and download while Wi-Fi-only is on.
     * Setting switchConnectWifi fires its listener only when the value changes; that listener
     * commits the preference and calls this method again with the same value, and the second call
     * changes nothing further.
     */
    public void updateWifiOptionsState(boolean isWifiOnly) {
        switchConnectWifi.setChecked(isWifiOnly);
        findViewById(R.id.pfPlayOnlyInWIFIContainer).setEnabled(!isWifiOnly);
        findViewById(R.id.pfPlayOnlyInWIFI).setEnabled(!isWifiOnly);
        findViewById(R.id.pfDownloadOnlyInWIFI).setEnabled(!isWifiOnly);
        findViewById(R.id.pfDownloadOnlyInWIFIContainer).setEnabled(!isWifiOnly);
        // In night mode only the download container swaps its background, between a selector when
        // enabled and a flat color when disabled; the play container's background is not touched
        // in either mode.
        if(getThemeManager().isNightMode()){
            if(findViewById(R.id.pfDownloadOnlyInWIFIContainer).isEnabled()){
                findViewById(R.id.pfDownloadOnlyInWIFIContainer).setBackgroundResource(R.drawable.list_selector_white_night);
            }else{
                findViewById(R.id.pfDownloadOnlyInWIFIContainer).setBackgroundColor(getResources().getColor(R.color.nightY0));
            }
            ((TextView) findViewById(R.id.pfPlayOnlyInWIFIText)).setTextColor(isWifiOnly ? getResources().getColor(R.color.nightY7) : getResources().getColor(R.color.nightY4));
            ((TextView) findViewById(R.id.pfDownloadOnlyInWIFIText)).setTextColor(isWifiOnly ? getResources().getColor(R.color.nightY7) : getResources().getColor(R.color.nightY4));
        }else{
            ((TextView) findViewById(R.id.pfPlayOnlyInWIFIText)).setTextColor(isWifiOnly ? getResources().getColor(R.color.disableColor) : getResources()
                .getColor(R.color.normalColor));
            ((TextView) findViewById(R.id.pfDownloadOnlyInWIFIText)).setTextColor(isWifiOnly ? getResources().getColor(R.color.disableColor) : getResources()
                .getColor(R.color.normalColor));
        }
    }

    private void refreshQualityTexts() {
    	// Maps the stored quality onto the five entries of playQualityValue by index: 0 auto, 1
    	// normal, 2 high, 3 higher, 4 lossless. A value matching none of them leaves the previous
    	// text in place.
    	int[] qualities = getResources().getIntArray(R.array.playQualityValue);
    	int quality = NeteaseMusicUtils.getOnlinePlayQuality();
    	if(quality == qualities[0]){
        	((TextView)findViewById(R.id.pfOnLineToneContent)).setText(R.string.QualityAutoNodesc);
    	}else if(quality == qualities[1]){
        	((TextView)findViewById(R.id.pfOnLineToneContent)).setText(R.string.QualityNormalNodesc);
    	}else if(quality == qualities[2]){
        	((TextView)findViewById(R.id.pfOnLineToneContent)).setText(R.string.QualityHighNodesc);
    	}else if(quality == qualities[3]){
        	((TextView)findViewById(R.id.pfOnLineToneContent)).setText(R.string.QualityHigherNodesc);
    	}else if(quality == qualities[4]){
        	((TextView)findViewById(R.id.pfOnLineToneContent)).setText(R.string.QualityLosslessNodesc);
    	}
    	
    	// The same value array is reused for the download quality, which has no auto label, so its
    	// comparisons start at index 1.
    	quality = DownloadHelper.getDownloadQuality();
    	if(quality == qualities[1]){
        	((TextView)findViewById(R.id.pfDnToneContent)).setText(R.string.QualityNormalNodesc);
    	}else if(quality == qualities[2]){
        	((TextView)findViewById(R.id.pfDnToneContent)).setText(R.string.QualityHighNodesc);
    	}else if(quality == qualities[3]){
        	((TextView)findViewById(R.id.pfDnToneContent)).setText(R.string.QualityHigherNodesc);
    	}else if(quality == qualities[4]){
        	((TextView)findViewById(R.id.pfDnToneContent)).setText(R.string.QualityLosslessNodesc);
    	}
    }
    
    /**
     * Line control counts as on when the lineControl preference was never written.
     */
    private void refreshLineControlText() {
        ((TextView)findViewById(R.id.pfCtrlSwitchContent)).setText(AppPreferences.getPreferences()
            .getBoolean("lineControl", true) ? R.string.switchOn : R.string.switchOff);
    }
    
    /**
     * start, launch and startWithScroll all end in startWithOptions with needClear false; start
     * passes a distance of 0, so no scroll extra is added.
     */
    public static void start(Context context) {
    	startWithScroll(context, 0);
    }
    
    public static void launch(Context context, int scrollDistance) {
        startWithScroll(context, scrollDistance);
    }

    public static void startWithScroll(Context context, int scrollDistance){
    	startWithOptions(context, scrollDistance, false);
    }
    
    /**
     * With needClear the activity is brought back with CLEAR_TOP and SINGLE_TOP and any scroll
     * distance is ignored. Otherwise REORDER_TO_FRONT is used and a positive distance rides along
     * as scrollDistance; for example launch(context, 800) scrolls an existing or new instance to
     * 800 pixels, read in onCreate or onNewIntent.
     */
    public static void startWithOptions(Context context, int scrollDistance, boolean needClear) {
        Intent intent = new Intent(context, SettingActivity.class);
        if(needClear){
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }else{
        	if(scrollDistance > 0){
        		intent.putExtra("scrollDistance", scrollDistance);
        	}
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        context.startActivity(intent);
    }

    private void createCheckedListeners() {
        playWifiListener = new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogWriter.logEvent("f119");
                // Turning the switch on does not take effect straight away: it is flipped back off
                // silently and a dialog is shown. Only when the dialog calls isEnabled is the
                // preference written, using the switch's current off state, so
                // playPlayListOnlyInWiFI becomes false; the switch is then flipped on again
                // without firing this listener. isSelected opens the data plan page instead.
                if (switchPlayWifi.isChecked()) {
                    flipSwitch(playWifiListener, switchPlayWifi);
                    PlaybackDialogs.showPlayNetworkSwitchDialog(SettingActivity.this, new ClickStateFlags() {
                        @Override
                        public boolean isEnabled() {
                            preferences.edit().putBoolean("playPlayListOnlyInWiFI", switchPlayWifi.isChecked()).commit();
                            flipSwitch(playWifiListener, switchPlayWifi);
                            return true;
                        }

                        @Override
                        public boolean isSelected() {
                            LogWriter.logEvent("n256");
                            EmbedBrowserActivity.startWithTitle(SettingActivity.this, DataPackageManager.getFlowUrl(), getString(R.string.menuFree));
                            return true;
                        }

                        @Override
                        public boolean isChecked() {
                            return true;
                        }
                    }, true);
                } else {
                    // Turning the switch off needs no confirmation and stores true, the inverse of
                    // the now unchecked switch.
                    preferences.edit().putBoolean("playPlayListOnlyInWiFI", !switchPlayWifi.isChecked()).commit();
                }
            }
        };
        downloadWifiListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                LogWriter.logEvent("f1110");
                // Same confirm-first pattern as the play switch, but through DownloadHelper's
                // network dialog: the positive button stores false for donwloadPlayListOnlyInWiFI
                // while the switch is off and then flips it on silently; the negative button opens
                // the data plan page and leaves the switch off.
                if (switchDownloadWifi.isChecked()) {
                    flipSwitch(downloadWifiListener, switchDownloadWifi);
                    DownloadHelper.showNetworkSwitcherDialog(SettingActivity.this, 3, null,
                            new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    preferences.edit().putBoolean("donwloadPlayListOnlyInWiFI", switchDownloadWifi.isChecked()).commit();
                                    flipSwitch(downloadWifiListener, switchDownloadWifi);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    LogWriter.logEvent("n257");
                                    EmbedBrowserActivity.startWithTitle(SettingActivity.this, DataPackageManager.getFlowUrl(), getString(R.string.menuFree));
                                }
                            });
                } else {
                    // Unchecking stores true directly, with no dialog.
                    preferences.edit().putBoolean("donwloadPlayListOnlyInWiFI", !switchDownloadWifi.isChecked()).commit();
                }
            }
        };
        floatLyricUnlockListener = new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The lock state is not written here; PlayService receives a lock or unlock
                // action, and onStart later reads the result back through
                // FloatLyricManager.isLyricLocked.
                Intent intent = new Intent(SettingActivity.this, PlayService.class);
                intent.setAction(isChecked ? "com.netease.cloudmusic.LOCKLOATLYRIC" : "com.netease.cloudmusic.UNLOCKLOATLYRIC");
                startService(intent);
            }
        };
        floatLyricListener = new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogWriter.logTypeValue("desklrc", "f11c2", "setting",
                    isChecked ? "on" : "off", null);
                // Enabling also opens the overlay permission screen when
                // FloatLyricManager.canDrawOverlays is false. The unlock switch is set with its
                // listener attached, so if its state changes a lock or unlock action is sent to
                // PlayService too.
                FloatLyricManager.setFloatLyricEnabled(isChecked);
                floatLyricUnlockContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                switchFloatLyricUnlock.setChecked(FloatLyricManager.isLyricLocked());
                if(isChecked && !FloatLyricManager.canDrawOverlays(SettingActivity.this)){
                    FloatLyricPermissionDialogActivity.start(SettingActivity.this);
                }
            }
        };
    }

    private void bindWifiSwitches() {
        switchConnectWifi = (SwitchCompat) findViewById(R.id.pfConnectOnlyInWIFI);
        // The connect switch is the only one of the three Wi-Fi switches whose listener is
        // installed here; it commits connectOnlyInWiFI, clears the data package restriction state
        // and then updates the dependent rows.
        switchConnectWifi.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogWriter.logEvent("f1121");
                SettingActivity.this.preferences.edit().putBoolean("connectOnlyInWiFI", switchConnectWifi.isChecked()).commit();
                DataPackageManager.clearPreDataRestrict();
                updateWifiOptionsState(switchConnectWifi.isChecked());
            }
        });

        switchPlayWifi = (SwitchCompat) findViewById(R.id.pfPlayOnlyInWIFI);
        // Each row forwards taps to performClick, so a tap anywhere on the row goes through the
        // same listener path as a tap on the switch, confirmation dialogs included.
        findViewById(R.id.pfPlayOnlyInWIFIContainer).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchPlayWifi.performClick();
            }
        });
        switchDownloadWifi = (SwitchCompat) findViewById(R.id.pfDownloadOnlyInWIFI);
        findViewById(R.id.pfDownloadOnlyInWIFIContainer).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchDownloadWifi.performClick();
            }
        });
        // Both listener fields are still null at this point, since createCheckedListeners runs
        // after this method; onStart replaces these with the real listeners.
        switchPlayWifi.setOnCheckedChangeListener(playWifiListener);
        switchDownloadWifi.setOnCheckedChangeListener(downloadWifiListener);

        findViewById(R.id.pfConnectOnlyInWIFIContainer).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchConnectWifi.performClick();

            }
        });
    }

    /**
     * Inverts the switch without running the listener, then reattaches the given listener; the
     * Wi-Fi listeners use it to undo a user toggle until a dialog confirms it.
     */
    private void flipSwitch(OnCheckedChangeListener listener, SwitchCompat checkBox) {
        setSwitchSilently(listener, checkBox, !checkBox.isChecked());
    }

    /**
     * The listener passed in is installed afterwards even if the switch previously had none, which
     * is how onStart attaches listeners; callers must pass the listener that belongs to this
     * switch or it will be replaced.
     */
    private void setSwitchSilently(OnCheckedChangeListener listener, SwitchCompat checkBox, boolean isChecked) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(listener);
    }
    
    private void bindFloatLyricAndPanels() {
        findViewById(R.id.pfFloatLyric).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switchFloatLyric.performClick();
            }
        });
        floatLyricUnlockContainer = findViewById(R.id.pfFloatLyricUnlock);
        floatLyricUnlockContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchFloatLyricUnlock.performClick();
            }
        });
        switchFloatLyricUnlock = (SwitchCompat) findViewById(R.id.pfFloatLyricUnlockCb);
        // floatLyricUnlockListener is still null here; the switch gets it in onStart.
        // switchFloatLyric likewise receives its listener only there.
        switchFloatLyricUnlock.setOnCheckedChangeListener(floatLyricUnlockListener);
        switchFloatLyric = (SwitchCompat) findViewById(R.id.pfFloatLyricCb);

        findViewById(R.id.pfLineControl).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f155");
                LineCtrlActivity.start(SettingActivity.this);
            }
        });

        remoteControlContainer = findViewById(R.id.pfRemoteControlContainer);
        remoteControlSwitchText = (TextView) findViewById(R.id.pfRemoteControlSwitch);
        remoteControlContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f153");
                LockScreenCtrlActivity.start(SettingActivity.this);
            }
        });

        notificationBackgroundText = (TextView) findViewById(R.id.pfNotificationBackgroundName);
        final SharedPreferences prefs = AppPreferences.getPreferences();
        // A stored value of 0 means the system color and any other value white. The dialog lists
        // the system entry first and white second, and the tapped position is stored as is, so
        // that order must match these indices.
        notificationBackgroundText.setText(prefs.getInt("notificationBackground", 0) == 0 ? R.string.systemColor
            : R.string.whiteColor);
        findViewById(R.id.pfNotificationBackgroundBlock).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(SettingActivity.this);
                ChoiceListAdapter adapter = new ChoiceListAdapter(SettingActivity.this);
                adapter.add2(new ChoiceItem.ArtistItemBuilder(SettingActivity.this).setTitleRes(R.string.useSystemColor).build());
                adapter.add2(new ChoiceItem.ArtistItemBuilder(SettingActivity.this).setTitleRes(R.string.useWhiteColor).build());

                adapter.select(prefs.getInt("notificationBackground", 0));
                builder.adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        prefs.edit().putInt("notificationBackground", which).apply();
                        notificationBackgroundText.setText(which == 0 ? R.string.systemColor : R.string.whiteColor);
                        // After the choice is stored the play service is told to reapply the
                        // notification background.
                        PlayService.notificationBgControlStatic();
                    }
                });
                builder.title(R.string.selectNotificationColor).theme(ThemeResourceManager.getInstance().isNightMode() ? Theme.DARK : Theme.LIGHT).show();
            }
        });

        apkDownloadHintText = (TextView) findViewById(R.id.mDownloadApkSettingHint);
        // Same scheme as the notification color: 0 is auto download on Wi-Fi only and anything
        // else is never, with the dialog items in that order.
        apkDownloadHintText.setText(prefs.getInt("autoDownloadApkSetting", 0) == 0 ? R.string.autoDownloadNewApkOnlyWifi : R.string.autoDownloadNewApkNever);
        findViewById(R.id.pfApkBackgroundBlock).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(SettingActivity.this);
                ChoiceListAdapter adapter = new ChoiceListAdapter(SettingActivity.this);
                adapter.add2(new ChoiceItem.ArtistItemBuilder(SettingActivity.this).setTitleRes(R.string.autoDownloadNewApkOnlyWifi).build());
                adapter.add2(new ChoiceItem.ArtistItemBuilder(SettingActivity.this).setTitleRes(R.string.autoDownloadNewApkNever).build());

                adapter.select(prefs.getInt("autoDownloadApkSetting", 0));
                builder.adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        prefs.edit().putInt("autoDownloadApkSetting", which).apply();
                        apkDownloadHintText.setText(which == 0 ? R.string.autoDownloadNewApkOnlyWifi : R.string.autoDownloadNewApkNever);
                    }
                });
                builder.title(R.string.autoDownloadNewApk).show();
            }
        });

        colorRingPaymentText = (TextView) findViewById(R.id.colorRingMonthlyPayment);
        // Visible only when NetworkUtils reports SIM operator type 1; the page URL is built from
        // ApiRequest.httpBase.
        colorRingPaymentText.setVisibility(NetworkUtils.getSimOperatorType() == 1 ? View.VISIBLE : View.GONE);
        colorRingPaymentText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ApiRequest.httpBase + "/m/ringtone/product";
                EmbedBrowserActivity.startWithTitle(SettingActivity.this, url, getString(R.string.colorRingMonthlyPayment));
            }
        });

        ((TextView) findViewById(R.id.pfNewAttr)).setText(preferences.getString("functionIntroductionAlias",
                getResources().getString(R.string.pfNewAttr)));
        sportFmOfflineSubTitleText = (TextView)findViewById(R.id.sportFMOfflineSubTitle);
    }
    
    private void bindDlnaAndSwitches() {
        findViewById(R.id.pfDlnaArea).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f154");
                DlnaSettingActivity.start(SettingActivity.this);
            }
        });
        dlnaSwitcherText = (TextView) findViewById(R.id.pfDlnaSwitcher);
        
        findViewById(R.id.pfPlayOnLineTone).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f151");
                MusicOnlineQualityActivity.start(SettingActivity.this);
            }
        });

        findViewById(R.id.pfDownloadTone).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f152");
                MusicDownloadQualityActivity.start(SettingActivity.this);
            }
        });
        // On Froyo and older this block is skipped and the audio effect row keeps its layout
        // visibility.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            final Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            boolean outAudioEqualer = list.size() > 0;
            // The row is shown only if some installed activity handles the audio effect panel
            // intent and the device model is not the one excluded here.
            if (outAudioEqualer && !AppConstants.DEVICE_MODEL.equals("kong100012")) {
                findViewById(R.id.pfAudioEffect).setVisibility(View.VISIBLE);
                findViewById(R.id.pfAudioEffect).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        LogWriter.logEvent("f11151");
                        try {
                            // Extras are filled on each click, so the current PlayService audio
                            // session id is sent; the same Intent object is reused and putExtra
                            // overwrites the earlier values. A SecurityException or missing
                            // activity ends in a toast instead of a crash.
                            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, PlayService.getAudioSessionId());
                            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                            startActivityForResult(intent, 1);
                        } catch ( SecurityException | ActivityNotFoundException e ) {
                            PlaybackDialogs.showToastRes(SettingActivity.this, R.string.cantOpenAudioEffect);
                        }
                    }
                });
            } else {
                findViewById(R.id.pfAudioEffect).setVisibility(View.GONE);
            }
        }
        
        findViewById(R.id.pfLyricTranslate).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switchLyricTranslate.performClick();
            }
        });
        switchLyricTranslate = (SwitchCompat) findViewById(R.id.pfLyricTranslateCb);
        // Translation is shown by default when the preference was never written; the listener is
        // attached after this setChecked, so restoring the value writes nothing.
        switchLyricTranslate.setChecked(AppPreferences.getPreferences().getBoolean("isShowLyricTranslate", true));
        switchLyricTranslate.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogWriter.logEvent("f1122");
                SettingActivity.this.preferences.edit().putBoolean("isShowLyricTranslate", switchLyricTranslate.isChecked())
                .commit();
            }
        });
        
        findViewById(R.id.sportFmOfflineContainer).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row decides from the switch's current state. Turning off asks for
				// confirmation first and then clears the offline music and removes the receiver;
				// turning on starts offline caching and registers the receiver without asking.
				if(switchSportFmOffline.isChecked()){
					LogWriter.logEvent("f159");
					DialogHelper.showConfirmDialog(SettingActivity.this, R.string.closeOfflineConfirm, R.string.closeOfflineHint, R.string.closeOffline, new OnClickListener() {
						@Override
						public void onClick(View v) {
							LogWriter.logEvent("f1591");
							// performClick only toggles the switch here, since it has no change
							// listener; the calls that follow do the actual work.
							switchSportFmOffline.performClick();
							OfflineMusicManager.getInstance().clearOfflineMusic();
							unregisterOfflineReceiver();
							// The used flag is set only when offline caching is turned off, and
							// only if it was not set already.
							if(!AppPreferences.hasUsedSportFMOffline()){
								AppPreferences.markSportFMOfflineUsed();
							}
						}
					});
				}else{
					LogWriter.logEvent("f158");
					switchSportFmOffline.performClick();
					OfflineMusicManager.getInstance().enableAndStart();
					registerOfflineReceiver();
				}
			}
        });
        // Assigned after the row's click handler is created, which is fine because that handler
        // only reads it when clicked.
        switchSportFmOffline = (SwitchCompat)findViewById(R.id.sportFmOfflineCb);
        switchSportFmOffline.setChecked(AppPreferences.isSportFMOfflineEnabled());
    }
    
    private void bindDownloadDirectory() {
        final List<String> dirs = NeteaseMusicUtils.getExternalMusicDirs();
        // The directory row is hidden when no external music directories exist or on the excluded
        // device model.
        boolean dlFunction = dirs.size() > 0 && !AppConstants.DEVICE_MODEL.equals("acer");
        findViewById(R.id.pfSetMusicDownloadDirectoryArea).setVisibility(dlFunction ? View.VISIBLE : View.GONE);
        if (dlFunction) {
            // The summary shows the storage name with a 1-based index for the directory whose
            // music sub-folder equals the current MUSIC_DIR, for example index 1 in dirs gives the
            // name followed by 2; if none matches, the summary is empty.
            String storageName = "";
            for (int i = 0; i < dirs.size(); i++) {
                String dir = dirs.get(i);
                String storagePath = AppConstants.toStoragePath(dir);
                String musicDir = AppConstants.getMusicSubDir(storagePath);
                if (AppConstants.MUSIC_DIR.equals(musicDir)) {
                    storageName = getString(R.string.sdcardName) + (i + 1);
                    break;
                }
            }
            ((TextView)findViewById(R.id.pfSetMusicDownloadContent)).setText(storageName);
            findViewById(R.id.pfSetMusicDownloadDirectoryArea).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("f1120");
                    // With a download running, switching is refused only when there is more than
                    // one directory to choose from.
                    if (DownloadService.isDownloading() && dirs.size() > 1) {
                        PlaybackDialogs.showToastRes(SettingActivity.this, R.string.setMusicDownloadDownloadingWait);
                        return;
                    }

                    final List<SpannableStringBuilder> labels = new ArrayList<SpannableStringBuilder>();
                    final List<String> dirPaths = new ArrayList<String>();
                    // imageIndex always advances with i, so checkedImages, labels and dirPaths
                    // share the same positions as dirs, and checkedItem stays -1 if no directory
                    // is current.
                    int[] checkedImages = new int[dirs.size()];
                    int checkedItem = -1;
                    int imageIndex = 0;
                    for (int i = 0; i < dirs.size(); i++) {
                        String dir = dirs.get(i);
                        String storagePath = AppConstants.toStoragePath(dir);
                        String musicDir = AppConstants.getMusicSubDir(storagePath);
                        if (AppConstants.MUSIC_DIR.equals(musicDir)) {
                            checkedItem = imageIndex;
                        }

                        // When storage info is available, entries 1 and 0 go into a second line in
                        // a minor text color; when it is null the label has just the name and
                        // path.
                        String[] sizeInfo = NeteaseMusicUtils.getStorageInfo(dir);

                        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.sdcardName) + (i + 1) + " (" + dir + ")");
                        if (sizeInfo != null) {
                            int start = text.length();
                            text.append("\n" + getString(R.string.setMusicDownloadSizeDesc, sizeInfo[1], sizeInfo[0]));
                            text.setSpan(
                                    new ForegroundColorSpan(SettingActivity.this.getResources().getColor(R.color.minorTextColor2)),
                                    start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        labels.add(text);
                        checkedImages[imageIndex++] = R.drawable.lay_icn_sdcard;
                        dirPaths.add(dir);
                    }
                    DialogHelper.showListDialog(SettingActivity.this,
                            R.string.setMusicDownloadPrompt, labels.toArray(new SpannableStringBuilder[0]), checkedImages,
                            checkedItem, new ChoiceListAdapter.ItemSelectListener() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, final int position, CharSequence text) {
                                    // The selection is handled by the adapter's default first;
                                    // choosing the directory that is already current then does
                                    // nothing more.
                                    super.onSelection(dialog, itemView, position, text);

                                    String dir = dirPaths.get(position);
                                    // Directories ending in the app's own Android/data
                                    // files/Documents folder get an extra warning text; every
                                    // other choice passes 0 as the hint.
                                    int hint = dir.endsWith("/Android/data/" + SettingActivity.this.getPackageName() + "/files/Documents") ? R.string.setMusicDownloadDescDeleteBySystem : 0;

                                    String musicDir = AppConstants.getMusicSubDir(AppConstants.toStoragePath(dirPaths.get(position)));

                                    if (!AppConstants.MUSIC_DIR.equals(musicDir)) {
                                        DialogHelper.showCancelableActionDialog(SettingActivity.this, R.string.setMusicDownloadDesc1,
                                            hint, R.string.setMusicDownloadDesc1Btn, R.string.cancel,
                                            new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    // hint chooses between two event ids depending on
                                                    // whether the hint was shown; negative and cancel
                                                    // log the same id.
                                                    LogWriter.logEvent(hint == 0 ? "f11204" : "f11202");
                                                    // The display name is the label up to its first
                                                    // space, so a label such as the storage name plus 2
                                                    // followed by the path in parentheses yields just
                                                    // the storage name and number, as long as that name
                                                    // contains no space.
                                                    new MusicDownloadTask(SettingActivity.this, dirPaths.get(position), labels.get(position)
                                                            .toString().split(" ")[0]).doExecute();
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    LogWriter.logEvent(hint == 0 ? "f11203" : "f11201");
                                                }
                                            },
                                            true,
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    LogWriter.logEvent(hint == 0 ? "f11203" : "f11201");
                                                }
                                            }
                                        );
                                    }
                                }
                            });
                }
            });
        }

        findViewById(R.id.pfClearCache).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f1116");
                // Cache clearing happens on its own screen; nothing is computed here.
                ClearCacheActivity.start(SettingActivity.this);
            }
        });
    }

    private void bindAccountItems() {
        // Restricted builds hide the account section header and both account rows, and attach no
        // click handlers to them.
        if (NeteaseMusicUtils.isRestrictedBuild()) {
            findViewById(R.id.pfSnsSetting).setVisibility(View.GONE);
            findViewById(R.id.accountTitle).setVisibility(View.GONE);
            findViewById(R.id.pfNotifySetting).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pfSnsSetting).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("f1112");
                    // Same network gate as the feedback row: the bind settings screen opens only
                    // when both checks return false.
                    if (!PlaybackDialogs.checkNetworkAvailable(SettingActivity.this)
                        && !PlaybackDialogs.checkWifiOnlyConnect(SettingActivity.this, new ClickStateFlags() {
                        @Override
                        public boolean isEnabled() {
                            updateWifiOptionsState(false);
                            return false;
                        }

                        @Override
                        public boolean isSelected() {
                            return false;
                        }

                        @Override
                        public boolean isChecked() {
                            return false;
                        }
                    }, null)){
                        BindSettingActivity.start(SettingActivity.this);
                    }
                }
            });

            findViewById(R.id.pfNotifySetting).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("f1113");
                    // Same network gate again, guarding the notification settings screen.
                    if (!PlaybackDialogs.checkNetworkAvailable(SettingActivity.this)
                        && !PlaybackDialogs.checkWifiOnlyConnect(SettingActivity.this, new ClickStateFlags() {
                        @Override
                        public boolean isEnabled() {
                            updateWifiOptionsState(false);
                            return false;
                        }

                        @Override
                        public boolean isSelected() {
                            return false;
                        }

                        @Override
                        public boolean isChecked() {
                            return false;
                        }
                    }, null)) {
                        NotifySettingActivity.start(SettingActivity.this);
                    }
                }
            });
        }
    }

    private void bindNewAttrAndAbout() {
        findViewById(R.id.pfNewAttr).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f156");
                if (!PlaybackDialogs.checkNetworkAvailable(SettingActivity.this)
                    && !PlaybackDialogs.checkWifiOnlyConnect(SettingActivity.this, new ClickStateFlags() {
                    @Override
                    public boolean isEnabled() {
                        updateWifiOptionsState(false);
                        return false;
                    }

                    @Override
                    public boolean isSelected() {
                        return false;
                    }

                    @Override
                    public boolean isChecked() {
                        return false;
                    }
                }, null)) {
                    // The latest subject id is fetched off the main thread; the subject screen
                    // opens only for a positive id, and any Throwable from the request is printed
                    // and otherwise ignored.
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                long id = ApiClient.getInstance().getLatestSubjectId();
                                if (id > 0) {
                                    SubjectActivity.start(SettingActivity.this, id, "");
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        findViewById(R.id.pfAboutAppContainer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11a");
                // The about screen opens without a network check, unlike the rows above.
                AboutActivity.start(SettingActivity.this);
            }
        });
    }

    /**
     * Moves the stored music, lyric, image and cache files to the storage chosen in the directory
     * dialog, showing a progress dialog with one step per file. onPreExecute fixes the file lists,
     * the background step copies them, and onResult, onError2 or onTaskCancelled close the dialog.
     */
    class MusicDownloadTask extends NeteaseAsyncTask<Void, Integer, Boolean> {

        /**
         * Target storage root as chosen in the dialog, and the name shown in the toast and the row
         * summary after a successful move.
         */
        String targetDirectory;
        String displayName;
        /**
         * Created in onPreExecute and dismissed by whichever of the result, error or cancel
         * callbacks runs.
         */
        MaterialDialog progressDialog2;

        protected Boolean runInBackground(Void... params) {
            // The result passed to onResult is the copy result; cleanup runs in the background
            // before it.
            boolean success = isContextGone();

            // On success the originals are removed, otherwise the partial copies
            deleteCopiedFiles(!success);

            return success;
        }

        @Override
        protected void onResult(Boolean result) {
            // A false result shows the failure toast; a true one shows the success toast and puts
            // the new display name into the directory row.
            if (!result) {
                PlaybackDialogs.showToastRes(context, R.string.setMusicDownloadFail);
            } else {
                PlaybackDialogs.showToastText(context, SettingActivity.this.getString(R.string.setMusicDownloadSuc, displayName));
                ((TextView) SettingActivity.this.findViewById(R.id.pfSetMusicDownloadContent)).setText(displayName);
            }
            // The dialog is dismissed only while the activity is not finishing.
            if(SettingActivity.this != null && !SettingActivity.this.isFinishing()){
                progressDialog2.dismiss();
            }
        }

        public MusicDownloadTask(Context ctx, String targetDirectory, String displayName) {
            super(ctx);
            this.targetDirectory = targetDirectory;
            this.displayName = displayName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // File lists are taken on the main thread before the background step starts, so files
            // added afterwards are neither copied nor counted. A directory that cannot be listed
            // becomes an empty list.
            musicFileNames = new File(AppConstants.MUSIC_DIR).list();

            // Music names are narrowed by the download manager to its existing track files, so
            // other files in the music directory are not moved.
            musicFileNameSet = musicFileNames == null ? new HashSet<String>() : NeteaseMusicApplication.getInstance().getDownloadManager().getExistingTrackFileNames(Arrays.asList(musicFileNames));

            lyricFileNames = new File(AppConstants.LYRIC_DIR).list();
            if (lyricFileNames == null) {
                lyricFileNames = new String[0];
            }
            imageFileNames = new File(AppConstants.IMAGE_DIR).list();
            if (imageFileNames == null) {
                imageFileNames = new String[0];
            }
            cacheFileNames = new File(AppConstants.CACHE_DIR).list();
            if (cacheFileNames == null) {
                cacheFileNames = new String[0];
            }

            // One progress step per file: 10 music tracks, 3 lyrics, 5 images and 2 cache files
            // give a maximum of 20.
            int total = musicFileNameSet.size() + lyricFileNames.length + imageFileNames.length + cacheFileNames.length;

            // The dialog is built not cancelable, with a cancel listener that would cancel the
            // task with interruption if it were cancelled.
            progressDialog2 = DialogHelper.createThemedBuilder(context).cancelable(false)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    }).title(R.string.setMusicDownloadDesc2).progress(false, total, true)
                    .show();
        }

        @Override
        protected void onTaskCancelled() {
            super.onTaskCancelled();

            progressDialog2.dismiss();
        }

        @Override
        protected void onError2(Throwable t) {
            super.onError2(t);

            progressDialog2.dismiss();

            PlaybackDialogs.showToastRes(context, R.string.setMusicDownloadFail);
        }

        @Override
        protected void onProgress(Integer... values) {
            super.onProgress(values);
            // Each publishProgress call in the copy loops passes 1, so the bar advances one file
            // at a time.
            progressDialog2.incrementProgress(values[0]);
        }

        /**
         * Maps each source path to its copy, filled only after a copy succeeds, so a file whose
         * copy failed is never deleted by the cleanup.
         */
        Map<String, String> copiedFilePairs = new HashMap<String, String>();
        String[] musicFileNames;
        private Set<String> musicFileNameSet;

        private String[] lyricFileNames;
        private String[] imageFileNames;
        private String[] cacheFileNames;

        // Copies all cached files to the chosen storage and switches the download directory to it
        private boolean isContextGone() {
            // Target sub-directories are derived from the chosen storage root in the same way as
            // the current ones.
            String musicDirectory = AppConstants.getMusicSubDir(AppConstants.toStoragePath(targetDirectory));
            String lyricDirectory = AppConstants.getLyricSubDir(AppConstants.toStoragePath(targetDirectory));
            String imageDirectory = AppConstants.getImageSubDir(AppConstants.toStoragePath(targetDirectory));
            String cacheDirectory = AppConstants.getCacheSubDir(AppConstants.toStoragePath(targetDirectory));
            // The current directories are read before applyStorageChange runs, so these keep
            // pointing at the source even after the switch.
            String oldMusicDirectory = AppConstants.MUSIC_DIR;
            String oldLyricDirectory = AppConstants.LYRIC_DIR;
            String oldImageDirectory = AppConstants.IMAGE_DIR;
            String oldCacheDirectory = AppConstants.CACHE_DIR;

            // Each target sub-directory must exist or be created, and be readable and writable,
            // before any file is copied; a failure here returns false with copiedFilePairs still
            // empty, so the cleanup deletes nothing.
            if (!new File(musicDirectory).exists() && !new File(musicDirectory).mkdirs()) {
                return false;
            } else if (!new File(musicDirectory).canRead() || !TextFileUtils.isDirectoryWritable(musicDirectory)) {
                return false;
            } else if (!new File(lyricDirectory).exists() && !new File(lyricDirectory).mkdirs()) {
                return false;
            } else if (!new File(lyricDirectory).canRead() || !TextFileUtils.isDirectoryWritable(lyricDirectory)) {
                return false;
            } else if (!new File(imageDirectory).exists() && !new File(imageDirectory).mkdirs()) {
                return false;
            } else if (!new File(imageDirectory).canRead() || !TextFileUtils.isDirectoryWritable(imageDirectory)) {
                return false;
            } else if (!new File(cacheDirectory).exists() && !new File(cacheDirectory).mkdirs()) {
                return false;
            } else if (!new File(cacheDirectory).canRead() || !TextFileUtils.isDirectoryWritable(cacheDirectory)) {
                return false;
            }

            // Cancellation is checked before each file; returning false at any point leaves the
            // files copied so far in copiedFilePairs for the cleanup.
            for (String name : musicFileNameSet) {
                if (isCancelled()) {
                    return false;
                } else if (!TextFileUtils.copyFile(oldMusicDirectory + File.separator + name,
                        musicDirectory + File.separator + name, true)) {
                    return false;
                } else {
                    copiedFilePairs.put(oldMusicDirectory + File.separator + name,
                            musicDirectory + File.separator + name);
                }

                publishProgress(1);
            }

            for (String name : lyricFileNames) {
                if (isCancelled()) {
                    return false;
                } else if (!TextFileUtils.copyFile(oldLyricDirectory + File.separator + name,
                        lyricDirectory + File.separator + name, true)) {
                    return false;
                } else {
                    copiedFilePairs.put(oldLyricDirectory + File.separator + name,
                            lyricDirectory + File.separator + name);
                }

                publishProgress(1);
            }

            for (String name : imageFileNames) {
                if (isCancelled()) {
                    return false;
                } else if (!TextFileUtils.copyFile(oldImageDirectory + File.separator + name,
                        imageDirectory + File.separator + name, true)) {
                    return false;
                } else {
                    copiedFilePairs.put(oldImageDirectory + File.separator + name,
                            imageDirectory + File.separator + name);
                }

                publishProgress(1);
            }

            for (String name : cacheFileNames) {
                if (isCancelled()) {
                    return false;
                } else if (!TextFileUtils.copyFile(oldCacheDirectory + File.separator + name,
                        cacheDirectory + File.separator + name, true)) {
                    return false;
                } else {
                    copiedFilePairs.put(oldCacheDirectory + File.separator + name,
                            cacheDirectory + File.separator + name);
                }

                publishProgress(1);
            }

            // Reached only after every file was copied: the new directory is committed to
            // preferences, applied to the storage settings, written to the config file, and a
            // local broadcast asks for the music cache to be refreshed.
            AppPreferences.getPreferences().edit().putString("musicDownloadDirectory", targetDirectory)
                    .commit();
            AppConstants.applyStorageChange(SettingActivity.this);
            ConfigFile.getInstance().setValue("musicDownloadDirectory", targetDirectory).flush();
            LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(new Intent("com.netease.cloudmusic.action.NEED_REFRESH_MUSIC_CACHE"));

            return true;
        }

        private void deleteCopiedFiles(boolean deleteTarget) {
            // With deleteTarget true the values, the new copies, are deleted; with false the keys,
            // the original files. For a pair from the old music folder to the new one, success
            // removes the old file and failure removes the new copy.
            for (String p : deleteTarget ? copiedFilePairs.values() : copiedFilePairs.keySet()) {
                new File(p).delete();
            }
        }
    }
}
