/*
 * Turns media button broadcasts into PlayService commands, but only while the "lineControl"
 * preference (default true) is on and the phone is idle. Presses of key code 79 pass through a
 * click counter kept in static fields. One click runs togglePauseStatic after 500 ms. A second
 * click within 500 ms cancels that and runs playNextStatic instead. A third cancels both and sends
 * PLAYPREV, as does holding the key 500 ms or longer. Other key codes map directly to intent
 * actions sent to PlayService with action_source 3.
 */
package com.netease.cloudmusic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;

public class MediaButtonEventReceiver extends BroadcastReceiver {
    /**
     * Down time of the first click in the current sequence, or 0 when no sequence is open; static,
     * so it outlives each receiver instance.
     */
    private static long firstClickTime = 0L;
    /**
     * Down time of the second click in the sequence, or 0 when none has been counted.
     */
    private static long secondClickTime = 0L;
    // last handled event, used to skip the same event delivered twice
    private static long lastEventTime = 0L;
    private static int lastKeyAction = -1;
    /**
     * The Handler binds to the looper of the thread that first initialises this class, and both
     * tasks run there.
     */
    private static Handler handler = new Handler();
    private static Runnable singleClickTask = new Runnable() {
        @Override
        public void run() {
            PlayService.togglePauseStatic();
        }
    };
    private static Runnable doubleClickTask = new Runnable() {
        @Override
        public void run() {
            PlayService.playNextStatic();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MediaBtnEventReceiver", ">>>>MediaButtonEventReceiver:" + intent + "," + (intent!=null?intent.getAction() : "") + ", event: " + intent.getParcelableExtra("android.intent.extra.KEY_EVENT"));
        Log.d("MediaBtnEventReceiver", ">>>>lineControl:"+ AppPreferences.getPreferences().getBoolean("lineControl", true));
        if (AppPreferences.getPreferences().getBoolean("lineControl", true) && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            TelephonyManager tm = (TelephonyManager) NeteaseMusicApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            // Any call state other than idle, such as ringing or an active call, drops the event.
            if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                return;
            }
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // An event is handled only if its event time or action differs from the last one
            // handled.
            if (event != null && (lastEventTime != event.getEventTime() || lastKeyAction != event.getAction())) {
                lastEventTime = event.getEventTime();
                lastKeyAction = event.getAction();
                // Only action 1 events drive the counter and the commands below.
                if (event.getAction() == 1) {
                    boolean doubleClicked = false;
                    if (79 == event.getKeyCode()) {
                        // A first click older than 500 ms with no second click is forgotten, so
                        // this press starts a new sequence.
                        if (secondClickTime==0 && firstClickTime!=0 && event.getEventTime()-firstClickTime>500) {
                            firstClickTime = 0;
                        }
                        // A second click older than 500 ms clears the whole sequence.
                        if (secondClickTime!=0 && event.getEventTime()-secondClickTime>500) {
                            firstClickTime = 0;
                            secondClickTime = 0;
                        }
                        // Example: first click down 1000, up 1100, gives firstClickTime 1000 and
                        // schedules the toggle. A second click down 1300, up 1400, is 400 ms after
                        // 1000, so secondClickTime becomes 1300 and next-track is scheduled. A
                        // third click up at 1700 is 400 ms after 1300, so both tasks are cancelled
                        // and doubleClicked sends PLAYPREV.
                        if (firstClickTime > 0) {
                            if (secondClickTime == 0) {
                                if (event.getEventTime()-firstClickTime < 500) {
                                    secondClickTime = event.getDownTime();
                                    handler.removeCallbacks(singleClickTask);
                                    handler.postDelayed(doubleClickTask, 500);
                                } else {
                                    firstClickTime = 0;
                                }
                            } else {
                                if (event.getEventTime()-secondClickTime < 500) {
                                    handler.removeCallbacks(doubleClickTask);
                                    handler.removeCallbacks(singleClickTask);
                                    doubleClicked = true;
                                }
                            }
                        } else {
                            // A press held 500 ms or longer is not counted as a click;
                            // firstClickTime stays 0, and the check below sends PLAYPREV for it.
                            if (event.getEventTime()-event.getDownTime() < 500) {
                                firstClickTime = event.getDownTime();
                                handler.removeCallbacks(doubleClickTask);
                                handler.postDelayed(singleClickTask, 500);
                            } else {
                                firstClickTime = 0;
                            }
                        }
                    }

                    Intent i = new Intent(context, PlayService.class);
                    i.putExtra("action_source", 3);
                    if (126 == event.getKeyCode()) {
                        i.setAction("com.netease.cloudmusic.PLAY");
                    } else if (127 == event.getKeyCode()) {
                        i.setAction("com.netease.cloudmusic.PAUSE");
                    } else if (87 == event.getKeyCode()) {
                        i.setAction("com.netease.cloudmusic.PLAYNEXT");
                    } else if (88 == event.getKeyCode() || doubleClicked || (79 == event.getKeyCode() && firstClickTime == 0 && event.getEventTime()-event.getDownTime()> 500 ) ) {
                        i.setAction("com.netease.cloudmusic.PLAYPREV");
                    } else if (86 == event.getKeyCode()) {
                        i.setAction("com.netease.cloudmusic.STOPPLAY");
                    } else if (85 == event.getKeyCode()) {
                        i.setAction("com.netease.cloudmusic.TOGGLEPAUSE");
                    }

                    // Keys that matched no branch leave the action null, and no service is
                    // started.
                    if (i.getAction() != null) {
                        context.startService(i);
                    }
                }
            }

        }
    }
}
