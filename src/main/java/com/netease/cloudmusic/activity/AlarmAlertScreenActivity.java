/*
 * Shows a ringing alarm over the lock screen and lets the user snooze it, and also plays a short
 * preview of a chosen ring when started with the preview_mode extra. Almost every event goes
 * through one Handler as a message code: 1 is the two-minute timeout of a real alarm, 4 and 6 come
 * from the back key, home or recents, screen-off, phone calls and player pauses, 5 starts the ring
 * once the alarm helper fires, 2 and 3 finish the screen, and code 0 runs the clock tick. Snooze
 * state is held in static AlarmManagerHelper settings, which this screen reads and updates before
 * it finishes.
 */
package com.netease.cloudmusic.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.module.alarm.AlarmManagerHelper;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlaybackController;
import com.netease.cloudmusic.utils.StringUtils;
import com.swipebacklayout.SwipeBackLayout;

import java.util.Calendar;

public class AlarmAlertScreenActivity extends BaseActivity implements AlarmManagerHelper.AlarmListener, com.swipebacklayout.a_2 {
    /**
     * True only when started through startPreview. It turns the tap, the timeout and messages 4
     * and 6 into ending the preview rather than snoozing.
     */
    private boolean previewMode = false;
    /**
     * The minute last drawn by updateTime. The clock tick compares the current minute against it,
     * so the text is only rebuilt when the minute has changed.
     */
    private int minute;
    private TextView timeText;
    /**
     * Registered for call-state changes in onCreate and switched to LISTEN_NONE in
     * unlistenPhoneState from onDestroy.
     */
    private PhoneCallListener phoneListener = new PhoneCallListener();
    private NeteaseMusicSimpleDraweeView albumImage;
    private TextView centerText;
    private ImageView waveInner, waveMiddle, waveOuter;
    private ImageView centerImage;
    private ImageView sliderImage;
    /**
     * Built near the end of onCreate, so pausePlayer and resumePlayer check for null before using
     * it.
     */
    private PlaybackController alarmAudioPlayer;
    /**
     * Created in onCreate before any view lookup, because the findViewById override falls back to
     * it.
     */
    private com.swipebacklayout.b_2 swipeBackHelper;
    private SwipeBackLayout swipeBackLayout;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Code 1 is the two-minute timeout of a real alarm. It closes the alarm if still open
            // and stops the sound, then either snoozes or gives up, depending on how many snoozes
            // are already used.
            if (msg.what == 1) {/*时间到*/
                //关闭时钟
                if (AlarmManagerHelper.isAlarmClosed()) {
                } else {
                    AlarmManagerHelper.closeAlarm(AlarmAlertScreenActivity.this);
                }
                pausePlayer();
                //判断次数
                if (AlarmManagerHelper.getSnoozeCount() < AlarmManagerHelper.MAX_SNOOZE_COUNT - 1) {
                    PlaybackDialogs.showToast(getResources().getString(R.string.alarmClockTipFiveMinuteToast));
                    if (!AlarmManagerHelper.isSnoozed()) {
                        //是否为5分钟后：否： 设置下次响铃标识
                        AlarmManagerHelper.setSnoozed(true);
                    }
                    //finish
                    finish();
                } else {
                    // On the final ring the no-more text is shown, ringing stops, and finish is
                    // delayed 1000 ms through message 3 so the text stays visible briefly.
                    centerText.setText(getResources().getString(R.string.alarmClockHasFinishNoTipMore));
                    //关闭闹铃
                    AlarmManagerHelper.stopRinging(AlarmAlertScreenActivity.this);
                    //次数到，finish
                    handler.sendEmptyMessageDelayed(3, 1000);
                }
            } else if (msg.what == 2) {
                // Code 2 is the delayed finish used after a tap or the end of a preview. The rings
                // are cleared first so no animation runs while the screen closes.
                stopWaveAnimation();
                finish();
            } else if (msg.what == 3) {
                finish();
            } else if (msg.what == 5) {
                // Code 5 is posted by onAlarmTriggered. If the ring fails, the error listener
                // clears the ring URL, switches to the local ring and marks the remote ring
                // unavailable, so later alarms use the local file.
                NeteaseAudioPlayer.OnErrorListener errorListener = new NeteaseAudioPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(NeteaseAudioPlayer mp, int what, int extra) {
                        AlarmManagerHelper.setRingUrl("");
                        AlarmManagerHelper.setUseLocalRing(true);
                        AlarmManagerHelper.setRingAvailable(false);
                        markAlarmShown();
                        return false;
                    }
                };
                // Playback starts only once the source is prepared, because playLocal and playUrl
                // are given this listener instead of starting at once.
                NeteaseAudioPlayer.OnPreparedListener preparedListener = new NeteaseAudioPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(NeteaseAudioPlayer mp) {
                        alarmAudioPlayer.start();
                    }
                };

                if (AlarmManagerHelper.isUseLocalRing()) {
                    alarmAudioPlayer.playLocal(AlarmManagerHelper.LOCAL_RING_PATH, null, errorListener, preparedListener);
                } else {
                    // With no local ring and an empty URL, nothing is played, but looping is still
                    // set and the ad is still requested.
                    if (StringUtils.isNotEmpty(AlarmManagerHelper.getRingUrl())) {
                        alarmAudioPlayer.playUrl(AlarmManagerHelper.getRingUrl(), null, errorListener, preparedListener);
                    }
                }

                alarmAudioPlayer.setLooping(true);
                // The ad request follows the ring, so the album area shows an ad or the alarm
                // cover as soon as the ring begins.
                loadAd();
            } else if (msg.what == 6) {
                // Code 6 comes from an answered call. In a real alarm it stops the sound and gives
                // back one snooze, so count 2 becomes 1 and 0 stays 0, then marks the alarm
                // snoozed and finishes.
                if (previewMode) {
                    showTrialFinished();
                } else {
                    pausePlayer();
                    if (AlarmManagerHelper.getSnoozeCount() > 0) {
                        AlarmManagerHelper.setSnoozeCount(AlarmManagerHelper.getSnoozeCount() - 1);
                    } else {
                        AlarmManagerHelper.setSnoozeCount(0);
                    }

                    if (!AlarmManagerHelper.isSnoozed()) {
                        //是否为5分钟后：否： 设置下次响铃标识
                        AlarmManagerHelper.setSnoozed(true);
                    }

                    PlaybackDialogs.showToast(getResources().getString(R.string.alarmClockTipFiveMinuteToast));
                    finish();
                }
            } else if (msg.what == 4) {
                // Code 4 comes from a ringing call, home or recents, screen-off, the back key, a
                // player pause and the preview timeout. In a real alarm it stops ringing, closes
                // the alarm, marks it snoozed and finishes.
                if (previewMode) {
                    showTrialFinished();
                } else {
                    pausePlayer();
                    cancelAlarm();
                    if (!AlarmManagerHelper.isSnoozed()) {
                        //是否为5分钟后：否： 设置下次响铃标识
                        AlarmManagerHelper.setSnoozed(true);
                    }

                    PlaybackDialogs.showToast(getResources().getString(R.string.alarmClockTipFiveMinuteToast));
                    finish();
                }
            } else {
                // Any other code, sent first by onResume with the default what of 0, is the clock
                // tick. It reschedules itself every 9999 ms until removeCallbacksAndMessages
                // clears the queue in onAlarmDismissed or onDestroy.
                Message refreshMessage = handler.obtainMessage();
                Calendar calendar = Calendar.getInstance();
                int currentMinute = calendar.get(Calendar.MINUTE);
                // Because ticks are under 10 s apart, a new minute appears on screen within about
                // 10 s of the change.
                if (currentMinute != minute) {
                    updateTime();
                }
                sendMessageDelayed(refreshMessage, 9999);
            }
        }
    };

    /**
     * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS. Only the home-key and recent-apps
     * reasons are acted on, and both map to message 4. Other reasons, or a missing reason, are
     * ignored.
     */
    private BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
        String SYSTEM_DIALOG_REASON_KEY = "reason",
                SYSTEM_DIALOG_REASON_HOME_KEY = "homekey",
                SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (TextUtils.equals(reason, SYSTEM_DIALOG_REASON_HOME_KEY)
                        || TextUtils.equals(reason, SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                    handler.sendEmptyMessage(4);
                }
            }
        }
    };

    /**
     * Builds 24-hour text with an unpadded hour and a zero-padded minute. For example, 7:05 shows
     * "7:05" and 14:30 shows "14:30". It also stores the minute for the tick's comparison.
     */
    private void updateTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        String time = hour + ":" + (minute < 10 ? "0" + minute : minute);
        timeText.setText(time);
    }

    /**
     * Asks the ad cache for an ad. If one arrives, its text replaces the logo and its image
     * replaces the cover for 3000 ms, and then the logo and the alarm cover come back. If none
     * arrives, the cover is set at once.
     */
    private void loadAd() {
        AdCache.getInstance().requestAd(90, 0, 0, new AdCache.AdCallback(this) {
            @Override
            public void onAd(Ad ad) {
                // The text is optional, but the ad image is shown and the impression is reported
                // whether or not text exists.
                if (StringUtils.isNotEmpty(ad.getText())) {
                    findViewById(R.id.alarmClockLogo).setVisibility(View.GONE);
                    TextView adTextView = (TextView) findViewById(R.id.alarmAdText);
                    adTextView.setVisibility(View.VISIBLE);
                    adTextView.setText(ad.getText());
                }
                FrescoImageHelper.setImage(albumImage, ad.getImageUrl());
                AdCache.getInstance().reportImpression(ad);
                albumImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The restore is skipped once the screen is finishing, so no views are
                        // touched after finish.
                        if (!isFinishing()) {
                            ((TextView) findViewById(R.id.alarmAdText)).setVisibility(View.GONE);
                            findViewById(R.id.alarmClockLogo).setVisibility(View.VISIBLE);
                            refreshAlbumImage();
                        }
                    }
                }, 3000);
            }

            @Override
            public void onEmpty() {
                refreshAlbumImage();
            }
        });
    }

    /**
     * Shows the stored alarm cover URL, or a fixed bundled resource URI when that URL is null or
     * empty.
     */
    private void refreshAlbumImage() {
        String url = AlarmManagerHelper.getCoverUrl();
        FrescoImageHelper.setImage(albumImage, !StringUtils.isNotEmpty(url) ? "res:///2130839046" : url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The system UI flags are applied before super.onCreate and before the window flags, so
        // the layout is built with the immersive settings already in place.
        setupSystemUi();

        // Try to work on locking screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON//保持屏幕长亮
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onCreate(savedInstanceState);
        // The volume keys adjust the alarm stream, which is the same stream the player is given
        // later in this method.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        setContentView(R.layout.activity_alarm_screen);
        // Read from the extra that startPreview sets. Any other launch leaves it false.
        previewMode = getIntent().getBooleanExtra("preview_mode", false);

        // Both receivers end in message 4 and are unregistered in onDestroy.
        registerReceiver(systemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Created before the findViewById calls below, because the findViewById override falls
        // back to this helper when the window has no matching view.
        swipeBackHelper = new com.swipebacklayout.b_2(this);
        swipeBackHelper.a();
        swipeBackLayout = swipeBackHelper.c();

        swipeBackLayout.setEdgeTrackingEnabled(8);
        swipeBackLayout.a(new SwipeBackLayout.a_2() {
            @Override
            public void a(int state, float scrollPercent) {
                if (state == 0) {
                    com.swipebacklayout.c_2.a(AlarmAlertScreenActivity.this);
                }
            }

            @Override
            public void a(int edgeFlag) {
            }

            @Override
            public void a() {
            }
        });
        timeText = (TextView) findViewById(R.id.systemCurrentTime);
        updateTime();
        albumImage = (NeteaseMusicSimpleDraweeView) findViewById(R.id.albumImage);
        centerText = (TextView) findViewById(R.id.normalCenter);
        waveInner = (ImageView) findViewById(R.id.waveInner);
        waveMiddle = (ImageView) findViewById(R.id.waveMiddle);
        waveOuter = (ImageView) findViewById(R.id.waveOuter);
        centerImage = (ImageView) findViewById(R.id.normalCenterImageView);
        centerImage.setImageDrawable(NeteaseMusicUtils.getAlphaDrawable(NeteaseMusicUtils.tintDrawable(R.drawable.clock_glow_sml, 0xFFFFFFFF),
                127));
        // 试听奏模式
        if (previewMode) {
            // In a preview, a tap on the center image only ends the preview, through
            // showTrialFinished.
            centerText.setText(getResources().getString(R.string.alarmClockTipFiveMinuteToast));
            centerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrialFinished();
                }
            });
        } else {
            // In a real alarm a tap snoozes: it stops the sound, stops ringing and closes the
            // alarm, marks it snoozed, shows the toast, and finishes after 1000 ms through message
            // 2.
            centerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogWriter.logEvent("f11k4");
                    pausePlayer();
                    cancelAlarm();
                    if (!AlarmManagerHelper.isSnoozed()) {
                        //是否为5分钟后：否： 设置下次响铃标识
                        AlarmManagerHelper.setSnoozed(true);
                    }

                    PlaybackDialogs.showToast(getResources().getString(R.string.alarmClockTipFiveMinuteToast));
                    // finish
                    handler.sendEmptyMessageDelayed(2, 1000);
                }
            });
        }

        sliderImage = (ImageView) findViewById(R.id.alarmClockSlider);
        ((AnimationDrawable) sliderImage.getDrawable()).start();

        // Only a real alarm records itself as shown and resets the flag, so a preview leaves the
        // stored alarm state unchanged.
        if (!previewMode) {
            markAlarmShown();
            resetAlarmFlag();
        }

        startWaveAnimation();

        // 监听来电
        try {
            ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).
                    listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }catch (SecurityException e){
            // Registering without phone-state permission throws a SecurityException. It is caught
            // here, so calls then simply don't interrupt the alarm.
            e.printStackTrace();
        }

        // Any pause reported by the player is turned into message 4, so a pause from outside this
        // screen ends a real alarm as a snooze.
        alarmAudioPlayer = new PlaybackController(this, new PlaybackController.PlaybackListener() {
            @Override
            public void onPlayStart() {
            }

            @Override
            public void onProgress(int position, int duration) {

            }

            @Override
            public void onPlayPause() {
                handler.sendEmptyMessage(4);
            }
        });

        alarmAudioPlayer.setVolume(1.0f, 1.0f);
        alarmAudioPlayer.setStreamType(AudioManager.STREAM_ALARM);

        // A preview plays at once and ends itself after 2 * 60 * 1000 = 120000 ms through message
        // 4. A real alarm waits for onAlarmTriggered to start the sound, and message 1 fires after
        // the same 120000 ms.
        if (previewMode) {
            // 两分钟之内切出去，停止播放
            handler.sendEmptyMessageDelayed(4, 2 * 60 * 1000);
            playAlarmFromIntent();
        } else {
            handler.sendEmptyMessageDelayed(1, 2 * 60 * 1000);
        }
    }

    /**
     * Stops the ring and then closes the alarm. The tap and message 4 use it, while message 1
     * closes the alarm without stopping the ring unless it is the last one.
     */
    private void cancelAlarm() {
        AlarmManagerHelper.stopRinging(this);
        AlarmManagerHelper.closeAlarm(this);
    }

    private void resetAlarmFlag() {
        // markAlarmShown has just cleared the flag, so this cancels a snooze still pending.
        if (!AlarmManagerHelper.isSnoozed()) {//是否为5分钟后：否： 设置下次响铃标识
            AlarmManagerHelper.setSnoozed(false);
        }
    }

    /**
     * Runs three growing, fading rings as a chain. The outer fade-in ending after 300 ms starts
     * the middle ring, the middle fade-in ending starts the inner ring, and the outer scale ending
     * after 2000 ms restarts the outer set, so the pulse repeats about every 2000 ms.
     */
    private void startWaveAnimation() {
        final AnimationSet set = new AnimationSet(true);//外层动画
        final AnimationSet child = new AnimationSet(true);//第2层
        final AnimationSet child2 = new AnimationSet(true);//第3层


        //波浪动画，最外层
        ScaleAnimation s1 = new ScaleAnimation(1.0f, 1.83f, 1.0f, 1.83f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The end of this scale is what loops the whole pulse, because the listener restarts the
        // outer set, which in turn restarts the middle and inner rings.
        s1.setDuration(2000);
        s1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                set.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        //透明渐变，最外层，第二层
        AlphaAnimation a1 = new AlphaAnimation(0.0f, 1.0f);
        a1.setDuration(300);
        a1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                waveMiddle.startAnimation(child);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        //渐隐
        AlphaAnimation a2 = new AlphaAnimation(1.0f, 0.0f);
        // The 300 ms offset plus 1700 ms equals the 2000 ms scale, so the outer ring fades out
        // exactly as it reaches 1.83 times its size.
        a2.setDuration(1700);
        a2.setStartOffset(300);
        set.addAnimation(a2);
        set.addAnimation(a1);
        set.addAnimation(s1);
        // fillAfter keeps each ring at its final, fully faded state between pulses instead of
        // snapping back to a visible frame.
        set.setFillAfter(true);
        set.setInterpolator(new DecelerateInterpolator(0.6f));
        waveOuter.startAnimation(set);

        //第二层波纹
        ScaleAnimation s2 = new ScaleAnimation(1.0f, 1.67f, 1.0f, 1.67f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        s2.setDuration(1900);
        //透明渐变，最外层，第二层
        AlphaAnimation a3 = new AlphaAnimation(0.0f, 1.0f);
        a3.setDuration(300);
        a3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                waveInner.startAnimation(child2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        AlphaAnimation a4 = new AlphaAnimation(1.f, 0.0f);
        // The 300 ms offset plus 1600 ms equals the 1900 ms scale to 1.67 times, so the middle
        // ring vanishes as it stops growing.
        a4.setDuration(1600);
        a4.setStartOffset(300);
        child.addAnimation(s2);
        child.addAnimation(a3);
        child.addAnimation(a4);
        child.setInterpolator(new DecelerateInterpolator(0.6f));
        child.setFillAfter(true);

        //第三层
        ScaleAnimation s3 = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        s3.setDuration(1650);
        AlphaAnimation a5 = new AlphaAnimation(0.0f, 1.0f);
        a5.setDuration(300);
        AlphaAnimation a6 = new AlphaAnimation(1.0f, 0.0f);
        a6.setStartOffset(300);
        // The 300 ms offset plus 1350 ms equals the 1650 ms scale to 1.4 times. This set has no
        // listener, so the chain stops at the inner ring.
        a6.setDuration(1350);
        child2.addAnimation(a6);
        child2.addAnimation(s3);
        child2.addAnimation(a5);
        child2.setInterpolator(new DecelerateInterpolator(0.6f));
        child2.setFillAfter(true);
    }

    /**
     * Clears and hides all three rings. It is used by message 2 and onAlarmDismissed.
     */
    private void stopWaveAnimation() {
        waveInner.clearAnimation();
        waveInner.setVisibility(View.GONE);
        waveMiddle.clearAnimation();
        waveMiddle.setVisibility(View.GONE);
        waveOuter.clearAnimation();
        waveOuter.setVisibility(View.GONE);
    }

    /**
     * Undoes the call-state registration made in onCreate and runs first in onDestroy.
     */
    private void unlistenPhoneState() {
        ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).
                listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A message obtained without a code has what 0, so this starts a clock tick through the
        // handler's default branch.
        handler.sendMessage(handler.obtainMessage());
    }

    public void pausePlayer() {
        if (alarmAudioPlayer != null) {
            alarmAudioPlayer.pause();
        }
    }

    public void resumePlayer() {
        if (alarmAudioPlayer != null) {
            alarmAudioPlayer.resume();
        }
    }

    private void startPlayback() {
        // The ring is started through message 5, so it runs on the handler's thread wherever the
        // trigger came from.
        handler.sendEmptyMessage(5);
    }

    @Override
    public void onAlarmTriggered() {
        startPlayback();
    }

    private void markAlarmShown() {
        // Called when a real alarm opens and again when a remote ring fails to play.
        AlarmManagerHelper.onAlarmShown(this);
    }

    /**
     * Reads the extras set by startPreview. Type 1 plays the local ring. Any other type, including
     * the default -1, goes to playPreview with the alarm's id and track index, so a missing
     * alarm_info then fails with a NullPointerException.
     */
    private void playAlarmFromIntent() {
        Intent intent = getIntent();
        AlarmInfo alarm = (AlarmInfo) intent.getSerializableExtra("alarm_info");
        String alarmUrl = intent.getStringExtra("alarm_url");
        String coverUrl = intent.getStringExtra("cover_url");
        int alarmType = intent.getIntExtra("alarm_type", -1);

        NeteaseAudioPlayer.OnCompletionListener completeLis = new NeteaseAudioPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NeteaseAudioPlayer mp) {

            }
        };

        NeteaseAudioPlayer.OnErrorListener errorListener = new NeteaseAudioPlayer.OnErrorListener() {
            @Override
            public boolean onError(NeteaseAudioPlayer mp, int what, int extra) {
                // A playback error ends the preview the same way as a tap or the timeout.
                showTrialFinished();
                return false;
            }
        };

        NeteaseAudioPlayer.OnPreparedListener preparedListener = new NeteaseAudioPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(NeteaseAudioPlayer mp) {
                alarmAudioPlayer.start();
            }
        };

        if (alarmType == 1) {
            alarmAudioPlayer.playLocal(AlarmManagerHelper.LOCAL_RING_PATH, completeLis, errorListener, preparedListener);
        } else {
            alarmAudioPlayer.playPreview(alarmType == 3, alarm.getId(), alarmUrl, alarm.getTrackIndex(), completeLis, errorListener, preparedListener);
        }

        alarmAudioPlayer.setLooping(true);
        // The preview shows the cover passed in the intent directly, with no ad request.
        FrescoImageHelper.setImage(albumImage, coverUrl);
    }

    /**
     * Stops the sound, shows the trial-finished toast and finishes after 1000 ms through message
     * 2. The tap, the player error and message 4 in a preview all end here.
     */
    private void showTrialFinished() {
        pausePlayer();
        PlaybackDialogs.showToastResId(R.string.alarmClockTrialFinish);
        // finish
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private class PhoneCallListener extends PhoneStateListener {
        // 重写onCallStateChanged，当状态改变时会自动触发
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // A ringing call sends message 4, which closes the alarm as a snooze. Answering sends
            // message 6, which snoozes and gives back one count. Idle and other states are
            // ignored.
            switch (state) {
                //1电话等待接听
                case TelephonyManager.CALL_STATE_RINGING:
                    handler.sendEmptyMessage(4);
                    break;
                //2电话接听
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    handler.sendEmptyMessage(6);
                    break;
                default:
            }
        }
    }

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Turning the screen off ends a real alarm as a snooze, or ends a preview, through
                // message 4.
                handler.sendEmptyMessage(4);
            }
        }
    };

    @Override
    protected boolean isStatusBarTinted() {
        return false;
    }

    @Override
    protected boolean isFullscreen() {
        return false;
    }

    private void setupSystemUi() {
        // Only API 19 exactly and API 21 and above get immersive settings, so API 20 keeps the
        // default bars. On each path a listener reapplies the flags whenever the reported
        // visibility lacks SYSTEM_UI_FLAG_FULLSCREEN, so the navigation bar hides again after the
        // user reveals it.
        if (Build.VERSION.SDK_INT == 19) {
            final Window w = getWindow();
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                }
            });
        }

        // From API 21 the layout also extends under the status bar, and the window draws a
        // transparent status bar background itself.
        if (android.os.Build.VERSION.SDK_INT >= 21) {//5.0全屏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        getWindow().setStatusBarColor(Color.TRANSPARENT);
                    }
                }
            });
        }
    }

    @Override
    public void onAlarmDismissed() {
        // The alarm helper calls this when the alarm is dismissed. The toast depends on the mode,
        // and the dismissal is logged.
        if (previewMode) {
            PlaybackDialogs.showToastResId(R.string.alarmClockTrialFinish);
        } else {
            PlaybackDialogs.showToastResId(R.string.alarmClockHasFinish);
        }
        LogWriter.logEvent("f11k5");
        LogWriter.logAction("closealarm", (String) null);

        pausePlayer();
        stopWaveAnimation();
        // Dropping every queued message cancels the two-minute timeout, any delayed finish and the
        // clock tick. The screen itself does not finish here.
        handler.removeCallbacksAndMessages(null);
        // Ringing is stopped here only when the helper already reports the alarm as closed.
        if (AlarmManagerHelper.isAlarmClosed()) {
            AlarmManagerHelper.stopRinging(this);
        }
    }

    @Override
    @SuppressLint({ "NewApi", "InlinedApi" })
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        {
            // On API 19 the flags are reapplied only when focus is gained. On API 21 and above
            // they are reapplied on both gain and loss.
            if(android.os.Build.VERSION.SDK_INT == 19 && hasFocus){
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

            if (android.os.Build.VERSION.SDK_INT >= 21) {//5.0全屏
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.b();
        com.swipebacklayout.c_2.a(this);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and message 4 then ends the alarm as a snooze or
        // ends the preview.
        super.onBackPressed();
        handler.sendEmptyMessage(4);
    }

    @Override
    public View findViewById(int id) {
        View targetView = super.findViewById(id);
        // When the window has no view with this id, the lookup falls back to the helper. The null
        // check covers calls made before onCreate creates the helper.
        if (targetView  == null && swipeBackHelper != null) {
            targetView = swipeBackHelper.a(id);
        }
        return targetView;
    }

    @Override
    protected void onDestroy() {
        unlistenPhoneState();
        // Clearing the queue first stops delayed finishes and clock ticks from running on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // An exception while unregistering skips the rest of this block, including the player's
        // release.
        try{
          if (systemDialogReceiver != null) {
            unregisterReceiver(systemDialogReceiver);
          }
          if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
          }

          if (alarmAudioPlayer != null) {
            alarmAudioPlayer.releasePlayer();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (albumImage != null)
            albumImage.removeCallbacks(null);
        super.onDestroy();
    }

    /**
     * Starts this screen in preview mode with the extras that onCreate and playAlarmFromIntent
     * read. A type of 1 plays the local ring, and a type of 3 passes true as the first argument to
     * playPreview.
     */
    public static void startPreview(Context context, String previewUrl, String coverUrl, AlarmInfo info, int type) {
        Intent intent = new Intent(context, AlarmAlertScreenActivity.class);
        intent.putExtra("alarm_url", previewUrl);
        intent.putExtra("cover_url", coverUrl);
        intent.putExtra("alarm_info", info);
        intent.putExtra("alarm_type", type);
        intent.putExtra("preview_mode", true);
        context.startActivity(intent);
    }
}
