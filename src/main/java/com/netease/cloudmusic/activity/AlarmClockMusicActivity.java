/*
 * Screen for editing one alarm. It reads the saved alarm from AlarmManagerHelper's static state
 * into the time text, the on/off switch, the repeat switch, the day buttons and the bell name.
 * Each user edit writes back to that helper, and most edits then call saveAlarm to cancel and
 * reschedule. Choosing a bell goes through AlarmMusicCategoryActivity for a result, which
 * onActivityResult applies through applyAlarmInfo. A top banner shows either a loaded ad or the
 * bell's cover, and the toolbar switches between overlaying that banner and sitting above the
 * content. settingsChanged records any edit, so onDestroy logs one summary event.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.AlarmBellMusicFragment;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.module.alarm.AlarmManagerHelper;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class AlarmClockMusicActivity extends BaseActivity {

    private LinearLayout timeContainer;
    private TextView timeText;
    private SwitchCompat timeSwitch;
    private LinearLayout repeatContainer;
    private LinearLayout daysContainer;
    private SwitchCompat repeatSwitch;
    private LinearLayout bellContainer;

    private TextView bellText;
    private TextView songNameText;
    private TextView repeatText;

    private NeteaseMusicSimpleDraweeView adBanner;

    /**
     * Remembers the repeat switch state when the alarm is switched off, by the user or in
     * onResume, so switching it back on can restore repeat.
     */
    private boolean repeatWasChecked = false;
    private Resources resources;

    private boolean nightMode = false;

    /**
     * Set by the edit handlers; onDestroy logs the setalarm event only when this is true.
     */
    private boolean settingsChanged = false;

    /**
     * Once an ad arrives it owns the banner: applyNoAdLayout then does nothing, and a musician
     * bell's cover is not shown over it.
     */
    private boolean adLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUpEnabled(true);
        setContentView(R.layout.activity_alarm_clock_music);
        setupToolbar();

        // Called before the getters below read the helper's alarm settings.
        AlarmManagerHelper.init();

        nightMode = getThemeManager().isNightMode();

        timeContainer = (LinearLayout) findViewById(R.id.alarmClockTimeContainer);
        timeText = (TextView) this.findViewById(R.id.alarmClockTime);
        timeText.setText(AlarmManagerHelper.getTimeText());

        timeSwitch = (SwitchCompat) this.findViewById(R.id.alarmClockTimeSettingSwitch);

        repeatText = (TextView) findViewById(R.id.alarmClockRepeat);

        bellContainer = (LinearLayout) findViewById(R.id.alarmClockSetBellContainer);

        bellText = (TextView) findViewById(R.id.alarmClockBell);
        songNameText = (TextView) findViewById(R.id.alarmClockSongName);

        // Ad
        adBanner = (NeteaseMusicSimpleDraweeView) findViewById(R.id.alarmClockAdBanner);
        resources = this.getResources();

        // The banner fills the screen width, with height width / 1.625 + 0.5 rounded. For 1080 px:
        // 1080 / 1.625 = 664.6, plus 0.5 is 665.1, which rounds to 665.
        int width = Math.round(resources.getDisplayMetrics().widthPixels);
        int height = Math.round(width / 1.625F + 0.5F);
        adBanner.getLayoutParams().height = height;
        adBanner.getLayoutParams().width = width;

        String bellUrl = AlarmManagerHelper.getBellUrl();

        // A saved bell cover URL is shown in the banner; without one, the time row is laid out
        // under the toolbar.
        if (StringUtils.isNotBlank(bellUrl)) {
            showAdBanner(bellUrl);
        } else {
            applyNoAdLayout();
        }

        // A bell that is none of official, local or random is treated as gone: its name is
        // cleared, the official bell is selected and the user gets a toast.
        if (!AlarmManagerHelper.isOfficialBell() && !AlarmManagerHelper.isLocalBell() && !AlarmManagerHelper.isRandomBell()) {
            AlarmManagerHelper.setBellName("");
            AlarmManagerHelper.setOfficialBell(true);
            PlaybackDialogs.showToastResId(R.string.alarmClockBellMusicNotExist);
        }

        if (AlarmManagerHelper.isOfficialBell()) {
            songNameText.setText(getResources().getString(R.string.alarmClockOfficalBellMusicName));
        } else {
            songNameText.setText(AlarmManagerHelper.isRandomBell() ? getResources().getString(R.string.alarmMusicPlayRandomPlay) : AlarmManagerHelper.getBellName());
        }

        repeatContainer = (LinearLayout) findViewById(R.id.alarmClockSetRepeatContainer);
        repeatSwitch = (SwitchCompat) findViewById(R.id.alarmClockSetRepeatSwitch);
        daysContainer = (LinearLayout) findViewById(R.id.alarmClockChooseDaysForRepeatContainer);

        // Tapping the whole repeat row acts as tapping its switch, so the switch listener below
        // does the work.
        repeatContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                repeatSwitch.performClick();
            }
        });

        // The switch has already toggled when onClick runs, so isChecked is the new state. Turning
        // repeat on with no day chosen selects all days inside setRepeatEnabled.
        repeatSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11k3");
                settingsChanged = true;
                setRepeatEnabled(repeatSwitch.isChecked());
                saveAlarm();
            }
        });

        initDayButtons();

        // Turning the alarm off cancels it and hides repeat, keeping its state in
        // repeatWasChecked. Turning it on restores repeat if it was on before, then reschedules.
        // In both cases the bell and repeat controls follow the switch.
        timeSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11k1");
                AlarmManagerHelper.setAlarmOn(timeSwitch.isChecked());
                settingsChanged = true;
                if (timeSwitch.isChecked()) {
                    if (repeatWasChecked) {
                        repeatSwitch.setChecked(true);
                        setRepeatEnabled(true);
                    }
                    saveAlarm();
                } else {
                    AlarmManagerHelper.cancelAlarm(AlarmClockMusicActivity.this);
                    repeatWasChecked = repeatSwitch.isChecked();
                    repeatSwitch.setChecked(false);
                    setRepeatEnabled(false);
                }
                setControlsEnabled(timeSwitch.isChecked());
            }
        });

        timeContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker starts at the saved hour and minute in 24-hour form and is wrapped in
                // a vertical LinearLayout to serve as the dialog's custom view.
                final TimePicker picker = new TimePicker(AlarmClockMusicActivity.this);
                picker.setIs24HourView(true);
                picker.setCurrentHour(AlarmManagerHelper.getHour());
                picker.setCurrentMinute(AlarmManagerHelper.getMinute());
                LinearLayout parent = new LinearLayout(AlarmClockMusicActivity.this);
                parent.setOrientation(LinearLayout.VERTICAL);
                parent.addView(picker);
                DialogHelper.createThemedBuilder(AlarmClockMusicActivity.this).customView(parent, true).positiveText(R.string.ok)
                        .negativeText(R.string.cancel).dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }).title(R.string.AlarmClockMusicRemindTitle).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        LogWriter.logEvent("f11k2");
                        settingsChanged = true;
                        // Only OK stores the picked time; Cancel and dismiss change nothing.
                        AlarmManagerHelper.setHour(picker.getCurrentHour());
                        AlarmManagerHelper.setMinute(picker.getCurrentMinute());
                        timeText.setText(AlarmManagerHelper.getTimeText());
                        // Check to make sure the alarm time switch is turned on.
                        if (!timeSwitch.isChecked()) {
                            // setChecked does not fire the switch's OnClickListener, so the helper
                            // and the controls are updated by hand here before the alarm is saved.
                            timeSwitch.setChecked(true);
                            AlarmManagerHelper.setAlarmOn(timeSwitch.isChecked());
                            setControlsEnabled(timeSwitch.isChecked());
                        }
                        saveAlarm();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                }).show();
            }
        });

        // Opens the bell picker for a result handled in onActivityResult; settingsChanged is set
        // even if the user backs out without choosing.
        bellContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11k6");
                settingsChanged = true;
                AlarmMusicCategoryActivity.launch(AlarmClockMusicActivity.this);
            }
        });

        // The initial UI comes from the saved settings. setRepeatEnabled here also selects all
        // days if repeat is on with none selected.
        timeSwitch.setChecked(AlarmManagerHelper.isAlarmOn());
        repeatSwitch.setChecked(AlarmManagerHelper.isRepeatOn());
        setRepeatEnabled(repeatSwitch.isChecked());
        setControlsEnabled(timeSwitch.isChecked());
        // Each text view gets a colour set from pickThemeColor, with the third colour taken from
        // the invalid-alarm palette; night mode swaps in the night colours.
        if (nightMode) {
            timeText.setTextColor(NeteaseMusicUtils.pickThemeColor(this, getResources().getColor(R.color.nightY4), getResources().getColor(R.color.nightY4), getResources()
                    .getColor(R.color.invalidAlarmClockTimeNight)));
            songNameText.setTextColor(NeteaseMusicUtils.pickThemeColor(this, getResources().getColor(R.color.nightY6), getResources().getColor(R.color.nightY6), getResources()
                    .getColor(R.color.invalidAlarmClockSongNameNight)));
            bellText.setTextColor(NeteaseMusicUtils.pickThemeColor(this, getResources().getColor(R.color.nightY4), getResources().getColor(R.color.nightY4), getResources()
                    .getColor(R.color.invalidAlarmClockBellAndRepeatNight)));
            repeatText.setTextColor(NeteaseMusicUtils.pickThemeColor(this, getResources().getColor(R.color.nightY4), getResources().getColor(R.color.nightY4), getResources()
                    .getColor(R.color.invalidAlarmClockBellAndRepeatNight)));
        } else {
            timeText.setTextColor(NeteaseMusicUtils.pickThemeColor(this, getResources().getColor(R.color.normalC3), getResources().getColor(R.color.normalC3), getResources()
                    .getColor(R.color.invalidAlarmClockTime)));
            songNameText.setTextColor(NeteaseMusicUtils.pickThemeColor(this, getResources().getColor(R.color.normalC4), getResources().getColor(R.color.normalC4), getResources()
                    .getColor(R.color.invalidAlarmClockSongName)));
            bellText.setTextColor(NeteaseMusicUtils.pickThemeColor(this, getResources().getColor(R.color.normalC3), getResources().getColor(R.color.normalC3), getResources()
                    .getColor(R.color.invalidAlarmClockBellAndRepeat)));
            repeatText.setTextColor(NeteaseMusicUtils.pickThemeColor(this, getResources().getColor(R.color.normalC3), getResources().getColor(R.color.normalC3), getResources()
                    .getColor(R.color.invalidAlarmClockBellAndRepeat)));
        }

        // On success the ad image replaces any cover in the banner, an impression is reported and
        // taps on the banner go to AdCache. With no ad, the current banner or no-ad layout stays
        // as it is.
        AdCache.getInstance().loadAd(91, 0L, 0, new AdCache.AdCallback(this) {
            @Override
            public void onAd(final Ad ad) {
                adLoaded = true;
                showAdBanner(ad.getImageUrl());
                AdCache.getInstance().reportImpression(ad);
                adBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdCache.getInstance().handleAdClick(AlarmClockMusicActivity.this, ad);
                    }
                });
            }

            @Override
            public void onEmpty() {

            }
        });

        // Callers can ask to jump straight to the bell picker; this flag is read only here, at
        // creation.
        if (getIntent().getBooleanExtra("start_rcmd_page", false)) {
            AlarmMusicCategoryActivity.launch(this);
        }
    }

    /**
     * Shows the banner and lets the toolbar lie transparently over it. The time row is then
     * anchored below the banner instead of the toolbar before the image loads.
     */
    private void showAdBanner(String adUrl) {
        adBanner.setVisibility(View.VISIBLE);
        applyAdBannerLayout();
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) timeContainer.getLayoutParams();
        param.addRule(RelativeLayout.BELOW, R.id.alarmClockAdBanner);
        FrescoImageHelper.setImage(adBanner, adUrl);
    }

    /**
     * Hides the banner and puts the time row under the toolbar, but only while no ad is loaded, so
     * a bell change never removes an ad that is already shown.
     */
    private void applyNoAdLayout() {
        if (!adLoaded) {
            adBanner.setVisibility(View.GONE);
            restoreToolbarLayout();
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) timeContainer.getLayoutParams();
            param.addRule(RelativeLayout.BELOW, R.id.toolbar);
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        this.setTitle(getString(R.string.pfAlarmClock));
        this.refreshToolbar();
    }

    @Override
    protected boolean isHomeButtonEnabled() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            // Home pops the bell list fragment when it is present and restores the title;
            // otherwise the base class handles the item.
            AlarmBellMusicFragment fragment = (AlarmBellMusicFragment) getSupportFragmentManager().findFragmentByTag("AlarmClockMusicListFragmentTag");
            if (fragment != null) {
                getSupportFragmentManager().popBackStack();
                this.setTitle(R.string.pfAlarmClock);
                ret = true;
            }
        }
        return ret ? ret : super.onOptionsItemSelected(item);
    }

    /**
     * Toggles one repeat day. Each button's tag holds its current Boolean selection, written by
     * styleDayButton. The tag is read twice before styleDayButton overwrites it, so both calls use
     * the old value flipped.
     */
    class DayToggleListener implements View.OnClickListener {
        /**
         * A day code from AlarmManagerHelper.getDayCode, not the button's position.
         */
        private int dayIndex;

        public DayToggleListener(int dayIndex) {
            this.dayIndex = dayIndex;
        }

        @Override
        public void onClick(View v) {
            settingsChanged = true;
            if (v.getTag() != null) {
                AlarmManagerHelper.setDayEnabled(dayIndex, !((Boolean) v.getTag()));
                styleDayButton((TextView) v, !((Boolean) v.getTag()));
            }
            // Repeat stays on only while some day is selected, so deselecting the last day turns
            // both the repeat switch and the setting off.
            repeatSwitch.setChecked(AlarmManagerHelper.isNoDaySelected() ? false : true);
            AlarmManagerHelper.setRepeat(repeatSwitch.isChecked());
            saveAlarm();
        }
    }

    /**
     * Undoes applyAdBannerLayout. It shows the status bar holder again and, on KitKat and later,
     * removes the top padding and sets the toolbar back to its plain height.
     */
    private void restoreToolbarLayout() {
        if (statusBarHolder != null) {
            statusBarHolder.setVisibility(View.VISIBLE);
        }
        if (DeviceUtils.isKitKatOrLater()) {
            toolbar.setPadding(0, 0, 0, 0);
            ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).height = NeteaseMusicUtils.getToolbarHeight(this);
        }
        this.refreshToolbar();
    }

    private void applyAdBannerLayout() {
        if (statusBarHolder != null) {
            statusBarHolder.setVisibility(View.GONE);
        }
        if (DeviceUtils.isKitKatOrLater()) {
            // The toolbar reaches under the status bar: it gets top padding equal to the status
            // bar height and grows by the same amount, so its content stays below the status bar
            // while it overlays the banner.
            toolbar.setPadding(0, NeteaseMusicUtils.getStatusBarHeight(this), 0, 0);
            ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).height = NeteaseMusicUtils.getToolbarHeight(this) + NeteaseMusicUtils.getStatusBarHeight(this);
        }
        toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Writes repeat to the helper. When repeat is on, the day row shows and the separator line
     * hides, and the reverse when it is off.
     */
    private void setRepeatEnabled(boolean enabled) {
        AlarmManagerHelper.setRepeat(enabled);
        daysContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.repeatLineUp).setVisibility(enabled ? View.GONE : View.VISIBLE);
        // Repeat with no day selected is not kept: all seven days are selected and saved.
        if (enabled && AlarmManagerHelper.isNoDaySelected()) {
            selectAllDays();
        }
    }

    /**
     * Loads the saved days, then wires each child of daysContainer, in order, to a toggle for that
     * day and styles it. daysContainer needs at least as many children as there are days.
     */
    private void initDayButtons() {
        AlarmManagerHelper.loadDays();

        for (int i = 0; i < AlarmManagerHelper.days.length; i++) {
            final View view = daysContainer.getChildAt(i);
            view.setOnClickListener(new DayToggleListener(AlarmManagerHelper.getDayCode(i)));
            styleDayButton((TextView) view, AlarmManagerHelper.days[i]);
        }
    }

    /**
     * Enables or disables the bell and repeat rows and their texts as a group; setEnabled on
     * daysContainer does not cascade to its child day buttons.
     */
    public void setControlsEnabled(boolean enabled) {
        bellContainer.setEnabled(enabled);
        repeatContainer.setEnabled(enabled);
        bellText.setEnabled(enabled);
        songNameText.setEnabled(enabled);
        daysContainer.setEnabled(enabled);
        repeatSwitch.setEnabled(enabled);
        repeatText.setEnabled(enabled);
    }

    /**
     * A selected day gets the selected background tinted with the theme colour and theme-coloured
     * text; an unselected day gets the plain background and grey text. Night mode then overrides
     * both the tint and the text with night colours. The Boolean tag records the state for
     * DayToggleListener.
     */
    private void styleDayButton(TextView view, boolean enabled) {
        view.setBackgroundResource(enabled ? R.drawable.clock_btn_date_slt : R.drawable.clock_btn_date);
        if (enabled) {
            ThemeUtils.tintDrawable(view.getBackground(), getThemeManager().getThemeColor());
        }
        view.setTextColor(enabled ? getThemeManager().getThemeColor() : getResources().getColor(R.color.theme_color_c5_888));
        view.setTag(enabled);
        if (nightMode) {
            ThemeUtils.tintDrawable(view.getBackground(), enabled ? getResources().getColor(R.color.nightY1) : getResources().getColor(R.color.nightY7));
            view.setTextColor(enabled ? getResources().getColor(R.color.nightY1) : getResources().getColor(R.color.nightY6));
        }
    }

    /**
     * Clears any scheduled alarm before scheduling from the current settings, then shows a toast
     * saying whether an alarm is now scheduled.
     */
    private void saveAlarm() {
        AlarmManagerHelper.cancelAlarm(this);
        AlarmManagerHelper.scheduleAlarm(this);
        PlaybackDialogs.showAlarmSetToast(AlarmManagerHelper.isAlarmScheduled(this));
    }

    private void selectAllDays() {
        // Assumes seven days and seven day buttons; the new flags are persisted by saveDays.
        for (int i = 0; i < 7; i++) {
            AlarmManagerHelper.days[i] = true;
            styleDayButton((TextView) daysContainer.getChildAt(i), true);
        }
        AlarmManagerHelper.saveDays();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settingsChanged) {
            // Summarises the final settings: the time text, the days summary, and "0" for the
            // official bell or "1" for any other.
            String json = getString(R.string.json_set_alarm, AlarmManagerHelper.getTimeText(), AlarmManagerHelper.getDaysSummary(), (AlarmManagerHelper.isOfficialBell() ? "0" : "1"));
            LogWriter.logWithArgs("setalarm", new Object[]{json});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the helper reports the alarm off while the switch still shows on, the UI is
        // switched off the same way the time switch does it, with repeat remembered for later.
        if (timeSwitch.isChecked() && !AlarmManagerHelper.isAlarmOn()) {
            /** alarm has been stopped **/
            timeSwitch.setChecked(false);
            repeatWasChecked = repeatSwitch.isChecked();
            repeatSwitch.setChecked(false);
            setRepeatEnabled(false);
            AlarmManagerHelper.cancelAlarm(this);
            setControlsEnabled(false);
        }
    }

    /**
     * Copies a chosen bell into the helper and displays originBellName, which can differ from the
     * stored bellName: the random choice stores an empty name but shows its play label.
     */
    private void applyAlarmInfo(boolean isOfficialBell, boolean isRandomBell, String bellUrl, String bellName, String bellSubtitle, String originBellName, int bellId, String
            bellFilePath) {
        AlarmManagerHelper.setOfficialBell(isOfficialBell);
        AlarmManagerHelper.setRandomBell(isRandomBell);
        AlarmManagerHelper.setBellUrl(bellUrl);
        AlarmManagerHelper.setBellName(bellName);
        AlarmManagerHelper.setBellFilePath(bellFilePath);
        AlarmManagerHelper.setBellId(bellId);
        AlarmManagerHelper.setBellSubtitle(bellSubtitle);
        songNameText.setText(originBellName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the bell picker is handled; a missing type (-1) is
        // ignored.
        if (requestCode == AlarmMusicCategoryActivity.ALARM_MUSICIAN_REQUEST && resultCode == Activity.RESULT_OK) {
            int type = data.getIntExtra(AlarmMusicCategoryActivity.ALARM_TYPE, -1);
            if (type == -1) {
                return;
            }
            if (!timeSwitch.isChecked()) {
                // Choosing a bell turns an off alarm on by running the time switch's click
                // listener, which logs, enables the alarm, restores repeat and schedules.
                timeSwitch.performClick();
            }
            switch (type) {
                // A type other than musician, local or random selects the official bell and drops
                // the cover banner, unless an ad holds it.
                default:
                    applyAlarmInfo(true, false, "", "res:///2130837799", getString(R.string.alarmClockOfficalBellMusicName),
                            getString(R.string.alarmClockOfficalBellMusicName), AlarmInfo.OFFICIAL_ID, "");
                    applyNoAdLayout();
                    break;
                case AlarmMusicCategoryActivity.ALARM_TYPE_MUSICIAN:
                    // A musician bell stores its cover URL as the bell URL and shows that cover in
                    // the banner when no ad is loaded.
                    AlarmInfo alarmInfo = (AlarmInfo) data.getSerializableExtra(AlarmMusicCategoryActivity.ALARM_MUSICIAN_ALARM_INFO);
                    applyAlarmInfo(false, false, alarmInfo.getCoverUrl(), alarmInfo.getBellName(), alarmInfo.getSongName(), alarmInfo.getSongName(), alarmInfo.getBellId(), alarmInfo
                            .getFilePath());
                    if (StringUtils.isNotBlank(alarmInfo.getCoverUrl()) && !adLoaded) {
                        showAdBanner(alarmInfo.getCoverUrl());
                    }
                    break;
                case AlarmMusicCategoryActivity.ALARM_TYPE_LOCAL:
                    LocalMusicInfo info = (LocalMusicInfo) data.getSerializableExtra(AlarmMusicCategoryActivity.ALARM_LOCAL_MUSIC_INFO);
                    // A local file has no cover and no id (-1); its music name serves as the name,
                    // the subtitle and the display text.
                    applyAlarmInfo(false, false, "", info.getMusicName(), info.getMusicName(), info.getMusicName(), -1, info.getFilePath());
                    applyNoAdLayout();
                    break;
                case AlarmMusicCategoryActivity.ALARM_TYPE_RANDOM:
                    applyAlarmInfo(false, true, "", "", getString(R.string.alarmMusicPlayRandomChoose), getString(R.string.alarmMusicPlayRandomPlay), -1, "");
                    applyNoAdLayout();
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    public static void launch(Context context, boolean startRcmdPage) {
        start(context, startRcmdPage);
    }

    /**
     * Brings an existing instance to the front instead of creating another. startRcmdPage opens
     * the bell picker when onCreate runs.
     */
    public static void start(Context context, boolean startRcmdPage) {
        Intent intent = new Intent(context, AlarmClockMusicActivity.class);
        intent.putExtra("start_rcmd_page", startRcmdPage);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
