/*
 * Shows and edits the user's notification and privacy settings: eight switches, plus three choice
 * rows whose labels all come from one string array. onCreate wires the views, fills them from
 * shared preferences through loadSettings, then starts LoadSettingTask, which calls the server and
 * refills the views from preferences when that call reports success. Edits live only in the views
 * and the three index fields until onPause compares them with preferences and, on any difference,
 * starts SaveSettingTask with the current values. uploadSettings and SaveSettingTask are static,
 * so other code can push stored values to the server without opening this screen.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;

public class NotifySettingActivity extends BaseActivity {

    private SwitchCompat subscriptionNotifySwitch, playListSharedSwitch, likedNotifySwitch, newFollowerNotifySwitch, trackRcmdSwitch;
    private TextView shareSettingText, socialSettingText, hearSongSettingText;
    private View shareSettingArea, socialSettingArea, hearSongSettingArea;
    private SharedPreferences prefs;
    /**
     * Indices into settingOptions for the three choice rows as currently shown. Only the update
     * methods assign them, the choice dialogs preselect them, and onPause sends them.
     */
    private int shareSetting, socialSetting, hearSongSetting;
    private SwitchCompat backgroundNotifySwitch;
    private SwitchCompat radioSubNotifySwitch;
    private SwitchCompat canBeSeenSwitch;
    /**
     * Option labels shared by all three choice rows, so every index stored in preferences must lie
     * within this array's bounds; loadSettings and onPause index it with values read straight from
     * preferences.
     */
    private String[] settingOptions;
    /**
     * Kept in a field because the silent setters detach and reattach it on backgroundNotifySwitch,
     * and because its own callbacks must pass it back to them.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;

    @Override
    protected boolean isSettingPage() {
        return true;
    }

    /**
     * Fetches settings from the server off the main thread. The Object overloads cast and forward
     * to the typed overloads, so execute must receive a Void array and the typed runInBackground
     * must yield a Boolean.
     */
    private class LoadSettingTask extends NeteaseAsyncTask {

        public LoadSettingTask(Context ctx) {
            super(ctx, R.string.waitForGettingUserSetting);
        }

        @Override
        protected void onResult(Object result) {
            onResult((Boolean) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return runInBackground((Void[]) params);
        }

        protected Boolean runInBackground(Void... params) {
            return ApiClient.getInstance().getNotifySettings();
        }

        protected void onResult(Boolean result) {
            // The views are refilled from preferences only on true; on false the values loaded in
            // onCreate stay shown.
            if (result) {
                loadSettings();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_setting);
        setTitle(R.string.pfNotifySetting);
        settingOptions = getResources().getStringArray(R.array.whoCanSeeMyPrivacyDescriptionArray);
        subscriptionNotifySwitch = (SwitchCompat) findViewById(R.id.allowSubscriptionNotify);
        playListSharedSwitch = (SwitchCompat) findViewById(R.id.allowPlayListSharedNotify);
        radioSubNotifySwitch = (SwitchCompat)findViewById(R.id.allowRadioSubNotify);
        likedNotifySwitch = (SwitchCompat) findViewById(R.id.allowLikedNotify);
        newFollowerNotifySwitch = (SwitchCompat) findViewById(R.id.allowNewFollowerNotify);
        backgroundNotifySwitch = (SwitchCompat) findViewById(R.id.backgroundNotifyBtn);
        // The radio subscription row is made visible only when this status equals 10; otherwise it
        // keeps the visibility set in the layout.
        if (SessionManager.getInstance().getDjStatus2() == 10) {
            findViewById(R.id.allowRadioSub).setVisibility(View.VISIBLE);
        }
        // Switching on passes straight through with no prompt. Switching off is reverted at once
        // and is reapplied only by one of the two branches below.
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    return;
                }
                // Keep the switch on until the user confirms turning it off
                toggleSwitchSilently(checkedChangeListener, backgroundNotifySwitch);
                // When this stored flag is true, the switch is flipped back off with no dialog,
                // and the flag is reset to false so the next switch-off asks again. commit writes
                // the flag synchronously.
                if (AppPreferences.getPreferences().getBoolean("clostOfflineNotifyFromMainActivity", false)) {
                    toggleSwitchSilently(checkedChangeListener, backgroundNotifySwitch);
                    AppPreferences.getPreferences().edit().putBoolean("clostOfflineNotifyFromMainActivity", false).commit();
                } else {
                    // Cancelling the dialog leaves the switch on, because it was already restored
                    // above.
                    DialogHelper.showSimpleActionDialog(NotifySettingActivity.this, null, R.string.closeBackgroudNotifyPrompt, R.string.confirmCloseBackgroundNotify, R.string.cancelCloseBackgroundNotify, new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                            // Toggling here, rather than setting false, works because the switch
                            // was restored to on before the dialog opened.
                            toggleSwitchSilently(checkedChangeListener, backgroundNotifySwitch);
                        }
                    });
                }
            }
        };
        trackRcmdSwitch = (SwitchCompat) findViewById(R.id.trackRcmdToggleBtn);
        canBeSeenSwitch = (SwitchCompat) findViewById(R.id.peopleNearbyCanSeeMe);
        // Registered before loadSettings runs, which is why loadSettings sets this switch through
        // the silent setter.
        backgroundNotifySwitch.setOnCheckedChangeListener(checkedChangeListener);
        // Each row forwards a tap to its switch with performClick. Tapping the row therefore
        // toggles the switch and fires that switch's listener exactly as a direct tap would.
        findViewById(R.id.allowSubArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscriptionNotifySwitch.performClick();
            }
        });
        findViewById(R.id.allowListShareArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playListSharedSwitch.performClick();
            }
        });

        findViewById(R.id.allowRadioSub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioSubNotifySwitch.performClick();
            }
        });
        findViewById(R.id.allowLikedArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likedNotifySwitch.performClick();
            }
        });
        findViewById(R.id.allowNewFollowerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newFollowerNotifySwitch.performClick();
            }
        });
        findViewById(R.id.backgroundNotifyArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundNotifySwitch.performClick();
            }
        });
        findViewById(R.id.canbeSeenArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canBeSeenSwitch.performClick();
            }
        });
        // Only logs which way the switch moved; the value itself is sent later by onPause. Because
        // this listener is attached before loadSettings, a loaded value that changes the switch
        // also fires it.
        canBeSeenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                LogWriter.logEvent(isChecked ? "f1113d" : "f1113e");
            }
        });
        findViewById(R.id.trackRcmdArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackRcmdSwitch.performClick();
            }
        });
        trackRcmdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                LogWriter.logEvent(isChecked ? "f1113f" : "f1113g");
            }
        });
        findViewById(R.id.blacklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11135");
                // The blacklist screen opens only when checkWifiOnly returns false; the click
                // event is logged either way.
                if (!PlaybackDialogs.checkWifiOnly(NotifySettingActivity.this)) {
                    BlacklistActivity.start(NotifySettingActivity.this);
                }
            }
        });
        shareSettingText = (TextView) findViewById(R.id.shareSetting);
        shareSettingArea = findViewById(R.id.shareSettingArea);
        prefs = AppPreferences.getPreferences();
        socialSettingText = (TextView) findViewById(R.id.socialSetting);
        socialSettingArea = findViewById(R.id.socialSettingArea);
        hearSongSettingText = (TextView) findViewById(R.id.hearSongSetting );
        hearSongSettingArea = findViewById(R.id.hearSongSettingArea);
        // Filling from local preferences first makes the screen usable at once; the task then
        // refreshes it after the server call succeeds.
        loadSettings();
        new NotifySettingActivity.LoadSettingTask(this).execute(new Void[0]);
    }

    /**
     * Flips the current state without notifying the listener; see setSwitchCheckedSilently.
     */
    private void toggleSwitchSilently(CompoundButton.OnCheckedChangeListener listener, SwitchCompat aswitch) {
        setSwitchCheckedSilently(listener, aswitch, !aswitch.isChecked());
    }

    /**
     * Detaches the listener, sets the state, then reattaches it, so programmatic changes never
     * reach it. The caller must pass the listener that belongs on this switch, because whatever is
     * passed becomes the switch's listener afterwards.
     */
    private void setSwitchCheckedSilently(CompoundButton.OnCheckedChangeListener listener, SwitchCompat aswitch, boolean checked) {
        aswitch.setOnCheckedChangeListener(null);
        aswitch.setChecked(checked);
        aswitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Copies stored values into the views; missing keys read as on for switches and as index 0 for
     * choice rows. It also installs the three choice-row click listeners. Each call replaces the
     * previous ones, so running it again after LoadSettingTask still leaves one listener per row.
     */
    public void loadSettings() {
        int shareSetting = prefs.getInt("shareSetting", 0);
        int socialSetting = prefs.getInt("socialSetting", 0);
        int hearSongSetting = prefs.getInt("hearSongSetting", 0);
        boolean allowSubscription = prefs.getBoolean("allowSubscriptionNotify", true);
        boolean allowPlayListShared = prefs.getBoolean("allowPlayListSharedNotify", true);
        boolean allowDjRadio = prefs.getBoolean("allowDJRadioSubscriptionNotify", true);
        boolean allowLiked = prefs.getBoolean("allowLikedNotify", true);
        boolean allowNewFollower = prefs.getBoolean("allowNewFollowerNotify", true);
        boolean allowOffline = prefs.getBoolean("allowOfflineNotify", true);
        boolean allowPeopleNearby = prefs.getBoolean("peopleNearbyCanSeeMe", true);
        boolean allowTrackRcmd = prefs.getBoolean("allowTrackRcmd", true);
        subscriptionNotifySwitch.setChecked(allowSubscription);
        playListSharedSwitch.setChecked(allowPlayListShared);
        radioSubNotifySwitch.setChecked(allowDjRadio);
        likedNotifySwitch.setChecked(allowLiked);
        newFollowerNotifySwitch.setChecked(allowNewFollower);
        // Set silently so that a stored false does not open the confirm dialog while the screen
        // loads.
        setSwitchCheckedSilently(checkedChangeListener, backgroundNotifySwitch, allowOffline);
        canBeSeenSwitch.setChecked(allowPeopleNearby);
        trackRcmdSwitch.setChecked(allowTrackRcmd);
        updateShareSetting(shareSetting);
        updateSocialSetting(socialSetting);
        updateHearSongSetting(hearSongSetting);
        shareSettingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWriter.logEvent("f1113c");
                // The dialog preselects the index currently shown. The chosen index updates the
                // label and the field, but nothing is saved until onPause. Only indices 0 and 1
                // log an event here; any other choice is still applied.
                PlaybackDialogs.showChoiceDialog(NotifySettingActivity.this, false, R.string.whoCanShareToMe, NotifySettingActivity.this.shareSetting, new PlaybackDialogs.ChoiceCallback() {
                    @Override
                    public void onChoiceSelected(int choice) {
                        switch (choice) {
                            case 0:
                                LogWriter.logEvent("f1113c1");
                                break;
                            case 1:
                                LogWriter.logEvent("f1113c2");
                                break;
                        }
                        updateShareSetting(choice);
                    }
                });
            }
        });
        socialSettingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWriter.logEvent("f1113a");
                // Works like the share row, except that indices 0 to 2 each log their own event.
                PlaybackDialogs.showChoiceDialog(NotifySettingActivity.this, true, R.string.whoCanSeeMeSocialInfo, NotifySettingActivity.this.socialSetting, new PlaybackDialogs.ChoiceCallback() {
                    @Override
                    public void onChoiceSelected(int choice) {
                        switch (choice) {
                            case 0:
                                LogWriter.logEvent("f1113a1");
                                break;
                            case 1:
                                LogWriter.logEvent("f1113a2");
                                break;
                            case 2:
                                LogWriter.logEvent("f1113a3");
                                break;
                        }
                        updateSocialSetting(choice);
                    }
                });
            }
        });

        hearSongSettingArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWriter.logEvent("f1113b");
                PlaybackDialogs.showChoiceDialog(NotifySettingActivity.this, true, R.string.hearSongPromt, NotifySettingActivity.this.hearSongSetting, new PlaybackDialogs.ChoiceCallback() {
                    @Override
                    public void onChoiceSelected(int choice) {
                        switch (choice) {
                            case 0:
                                LogWriter.logEvent("f1113b1");
                                break;
                            case 1:
                                LogWriter.logEvent("f1113b2");
                                break;
                            case 2:
                                LogWriter.logEvent("f1113b3");
                                break;
                        }
                        updateHearSongSetting(choice);
                    }
                });
            }
        });
    }

    /**
     * index must be a valid index into settingOptions; a value outside it throws.
     */
    private void updateSocialSetting(int index) {
        socialSettingText.setText(settingOptions[index]);
        socialSetting = index;
    }


    private void updateShareSetting(int index) {
        shareSettingText.setText(settingOptions[index]);
        // Keeping the field in step with the label matters because onPause compares the label
        // text, and sends this field, when deciding whether and what to save.
        this.shareSetting = index;
    }

    private void updateHearSongSetting(int index) {
        hearSongSettingText.setText(settingOptions[index]);
        hearSongSetting = index;
    }
    @Override
    public void onPause() {
        // Saves only when something changed. Each switch is compared with its stored value, and
        // each choice row is compared by its label text against the label of the stored index. For
        // example, a stored shareSetting of 0 with the row now showing settingOptions[1] counts as
        // a change.
        int shareSettingFromSP = prefs.getInt("shareSetting", 0);
        int socialSettingFromSP = prefs.getInt("socialSetting", 0);
        int hearSongSettingFromSP = prefs.getInt("hearSongSetting", 0);
        boolean allowSubscriptionFromSP = prefs.getBoolean("allowSubscriptionNotify", true);
        boolean allowPlayListSharedFromSP = prefs.getBoolean("allowPlayListSharedNotify", true);
        boolean allowDjRadioFromSP = prefs.getBoolean("allowDJRadioSubscriptionNotify", true);
        boolean allowLikedFromSP = prefs.getBoolean("allowLikedNotify", true);
        boolean allowNewFollowerFromSP = prefs.getBoolean("allowNewFollowerNotify", true);
        boolean allowOfflineFromSP = prefs.getBoolean("allowOfflineNotify", true);
        boolean allowPeopleNearbyFromSP = prefs.getBoolean("peopleNearbyCanSeeMe", true);
        boolean allowTrackRcmdFromSP = prefs.getBoolean("allowTrackRcmd", true);
        String shareDescription = settingOptions[shareSettingFromSP];
        String socialDescription = settingOptions[socialSettingFromSP];
        String hearSongDescription = settingOptions[hearSongSettingFromSP];
        if (allowSubscriptionFromSP != subscriptionNotifySwitch.isChecked() ||
                allowPlayListSharedFromSP != playListSharedSwitch.isChecked() ||
                allowDjRadioFromSP != radioSubNotifySwitch.isChecked() ||
                allowLikedFromSP != likedNotifySwitch.isChecked() ||
                allowOfflineFromSP != backgroundNotifySwitch.isChecked() ||
                allowPeopleNearbyFromSP != canBeSeenSwitch.isChecked() ||
                !shareSettingText.getText().toString().equals(shareDescription) ||
                !socialSettingText.getText().toString().equals(socialDescription) ||
                !hearSongSettingText.getText().toString().equals(hearSongDescription) ||
                allowNewFollowerFromSP != newFollowerNotifySwitch.isChecked() ||
                allowTrackRcmdFromSP != trackRcmdSwitch.isChecked()) {
            // The Boolean order must match what SaveSettingTask maps onto updateNotifySettings:
            // new follower, subscription, playlist shared, radio, can-be-seen, liked, background,
            // track recommendation.
            new SaveSettingTask(this, shareSetting, socialSetting, hearSongSetting).execute(new Boolean[]{
                    newFollowerNotifySwitch.isChecked(),
                    subscriptionNotifySwitch.isChecked(),
                    playListSharedSwitch.isChecked(),
                    radioSubNotifySwitch.isChecked(),
                    canBeSeenSwitch.isChecked(),
                    likedNotifySwitch.isChecked(),
                    backgroundNotifySwitch.isChecked(),
                    trackRcmdSwitch.isChecked()
            });
        }
        super.onPause();
    }

    /**
     * Re-sends all stored settings with track recommendation turned off, but only when it is
     * stored as on; the toast is shown in both cases. The stored allowTrackRcmd value is not
     * changed here.
     */
    public static void uploadSettings(Context context) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        boolean allowTrackRcmd = prefs.getBoolean("allowTrackRcmd", true);
        if (allowTrackRcmd) {
            int shareSettingFromSP = prefs.getInt("shareSetting", 0);
            int socialSettingFromSP = prefs.getInt("socialSetting", 0);
            int hearSongSettingFromSP = prefs.getInt("hearSongSetting", 0);
            boolean allowSubscriptionFromSP = prefs.getBoolean("allowSubscriptionNotify", true);
            boolean allowPlayListSharedFromSP = prefs.getBoolean("allowPlayListSharedNotify", true);
            boolean allowDjRadioFromSP = prefs.getBoolean("allowDJRadioSubscriptionNotify", true);
            boolean allowLikedFromSP = prefs.getBoolean("allowLikedNotify", true);
            boolean allowNewFollowerFromSP = prefs.getBoolean("allowNewFollowerNotify", true);
            boolean allowOfflineFromSP = prefs.getBoolean("allowOfflineNotify", true);
            boolean allowPeopleNearbyFromSP = prefs.getBoolean("peopleNearbyCanSeeMe", true);
            // The eighth Boolean is !allowTrackRcmd, which is false whenever this branch runs.
            new SaveSettingTask(context, shareSettingFromSP, socialSettingFromSP, hearSongSettingFromSP).execute(new Boolean[]{
                    allowNewFollowerFromSP, allowSubscriptionFromSP,
                    allowPlayListSharedFromSP, allowDjRadioFromSP, allowPeopleNearbyFromSP,
                    allowLikedFromSP, allowOfflineFromSP, !allowTrackRcmd
            });
        }
        PlaybackDialogs.showToastRes(context, R.string.noMoreRcmdTrackHint);
    }

    /**
     * Uploads one set of settings. The three indices come from the constructor and the eight
     * switch values from the Boolean array passed to execute; onResult ignores the outcome.
     */
    public static class SaveSettingTask extends NeteaseAsyncTask {

        private Integer shareSetting, socialSetting, hearSongSetting;

        @Override
        protected void onResult(Object result) {
            onResult((Boolean) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return runInBackground((Boolean[]) params);
        }

        public SaveSettingTask(Context ctx, Integer shareSetting, Integer socialSetting, Integer hearSongSetting) {
            super(ctx);
            this.shareSetting = shareSetting;
            this.socialSetting = socialSetting;
            this.hearSongSetting = hearSongSetting;
        }

        protected Boolean runInBackground(Boolean... params) {
            // Makes up to three attempts. The first call that returns gives the result; a throw is
            // printed and retried, and false comes back only after three throws. Example: throw,
            // throw, then true returns true on the third attempt.
            int maxTries = 3;
            int tries = 0;
            while (tries++ < maxTries) {
                try {
                    // Arguments are params 0 to 3, then the three indices, then params 4 to 7. A
                    // shorter array throws inside the try and is retried like any other failure.
                    return ApiClient.getInstance().updateNotifySettings(
                            params[0], params[1],
                            params[2], params[3],
                            shareSetting, socialSetting,
                            hearSongSetting,
                            params[4],
                            params[5],
                            params[6],
                            params[7]);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return false;
        }

        protected void onResult(Boolean result) {
        }

    }

    /**
     * Starts the screen with no extras; it reads everything from preferences and the server.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, NotifySettingActivity.class));
    }
}
