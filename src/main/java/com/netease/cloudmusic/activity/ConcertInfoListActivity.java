/*
 * Hosts a ConcertListFragment for one artist, whose id arrives in the EXTRA_ARTIST_ID long extra
 * set by start and is copied into the fragment's arguments under the same key.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ConcertListFragment;

/**
 * All of an artist's shows
 */
public class ConcertInfoListActivity extends MiniPlayerBaseActivity {
    public static final String EXTRA_ARTIST_ID = "artist_id";

    public static void start(Context context, long artistId) {
        Intent intent = new Intent(context, ConcertInfoListActivity.class);
        intent.putExtra(EXTRA_ARTIST_ID, artistId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.concertInfo);
        setContentView(R.layout.activity_fragment_container);
        // Added only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing extra is passed on as artist id 0.
            args.putLong(EXTRA_ARTIST_ID, getIntent().getLongExtra(EXTRA_ARTIST_ID, 0));
            Fragment fragment = Fragment.instantiate(this, ConcertListFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }
}
