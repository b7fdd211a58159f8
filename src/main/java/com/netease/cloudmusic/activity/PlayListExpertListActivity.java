/*
 * Hosts RelativePeopleFragment in a single container; on first creation it passes list type 7 and
 * the signed-in user's id as the fragment's arguments.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RelativePeopleFragment;
import com.netease.cloudmusic.session.SessionManager;

/**
 * Playlist experts: recommended users who make playlists (RelativePeopleFragment's type 7).
 */
public class PlayListExpertListActivity extends MiniPlayerBaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PlayListExpertListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.playlistExpert);
        setContentView(R.layout.activity_fragment_container);
        // Skipped after recreation, where the fragment manager restores the existing fragment with
        // its saved arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("type", 7);
            // The user id is read from the session once, when the fragment is first created.
            args.putLong("userId", SessionManager.getInstance().getUserId());
            Fragment fragment = Fragment.instantiate(this, RelativePeopleFragment.class.getName(), args);
            // Uses commit rather than commitNow, so the fragment attaches after this method
            // returns, and no reload is called here.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }
}
