/*
 * Shows one track activity in a fragment declared in the layout, loading it from the intent
 * extras. The static starters pack a TrackActivity and a create flag into a Bundle and launch with
 * FLAG_ACTIVITY_REORDER_TO_FRONT. An instance that already exists is brought forward and gets
 * onNewIntent, which swaps in the new intent and reloads the fragment instead of creating another
 * screen.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ActivityTrackFragment;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

public class ActivityTrackActivity extends BaseActivity {
    /**
     * These public keys are shared between the starters that write the extras and the fragment
     * that reads them in reload.
     */
    public static String TRACK_ACTIVITY_KEY = "TRACK_ACTIVITY";
    public static String TRACK_ACTIVITY_CREATE_KEY = "TRACK_ACTIVITY_CREATE";
    private ActivityTrackFragment trackFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.trackActivity);
        setContentView(R.layout.activity_track_activity);

        // The fragment only exists after setContentView, so the layout must be set before this
        // lookup and refreshTrack.
        trackFragment = (ActivityTrackFragment) getSupportFragmentManager().findFragmentById(R.id.trackActivityFragment);
        refreshTrack();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, refreshTrack would reread the first launch's extras instead of the
        // new track.
        setIntent(intent);
        refreshTrack();
    }

    private void refreshTrack() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle trackData = getIntent().getExtras();
            // Extras may still be null here, and that null is passed to reload unchanged.
            trackFragment.reload(trackData);
        }
    }

    public static void start(Context context, TrackActivity trackActivity) {
        startWithTrack(context, trackActivity, false);
    }

    public static void startWithTrack(Context context, TrackActivity trackActivity, boolean createTrack) {
        // A null track starts nothing.
        if (trackActivity != null) {
            Intent intent = new Intent(context, ActivityTrackActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle trackData = new Bundle();
            trackData.putSerializable(TRACK_ACTIVITY_KEY, trackActivity);
            // The boolean is stored boxed as a Boolean.
            trackData.putSerializable(TRACK_ACTIVITY_CREATE_KEY, createTrack);
            intent.putExtras(trackData);
            context.startActivity(intent);
        }
    }

    public static void startByTrackId(Context context, long trackId) {
        // Ids of zero or below are ignored and nothing is launched.
        if (trackId > 0) {
            TrackActivity track = new TrackActivity(trackId);
            startWithTrack(context, track, false);
        }
    }

    public static void startByKey(Context context, String key, boolean createTrack) {
        if (!StringUtils.isBlank(key)) {
            // The log call runs only for these three callers, but the launch goes ahead for every
            // caller.
            if (context instanceof MainActivity || context instanceof MessageActivity ||
                    context instanceof UserTrackActivity) {
                LogWriter.logType("e148");
            }
            TrackActivity track = new TrackActivity(key);
            startWithTrack(context, track,createTrack);
        }
    }
    
    public static void startByKeyDefault(Context context, String key) {
        startByKey(context, key, false);
    }
    
    @Override
    public void onRefresh() {
        if (trackFragment != null) {
            trackFragment.refreshListState();
        }
    }
}
