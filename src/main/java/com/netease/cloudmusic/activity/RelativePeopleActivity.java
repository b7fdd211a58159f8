/*
 * Hosts a RelativePeopleFragment declared in the layout and reloads it with the current intent's
 * extras, both on creation and on every new intent. The static starters pass a type plus either a
 * userId or a playListId.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RelativePeopleFragment;
import com.netease.cloudmusic.meta.Profile;

public class RelativePeopleActivity extends BaseToolbarActivity {
    private RelativePeopleFragment relativePeopleFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relative_people);
        this.relativePeopleFragment = (RelativePeopleFragment) getSupportFragmentManager().findFragmentById(R.id.relativePeopleFragment);
        bindViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before bindViews, because bindViews reads getIntent() and would
        // otherwise reload with the old extras.
        setIntent(intent);
        bindViews();
    }

    @Override
    public void updateProfile(Profile profile, int event) {
        super.updateProfile(profile, event);
        // Only events 1 and 13 are forwarded to the fragment; other events reach only the base
        // class.
        if (event == 1 || event == 13) {
            this.relativePeopleFragment.updateProfile(profile, event);
        }
    }

    private void bindViews() {
        this.relativePeopleFragment.reload(getIntent().getExtras());
    }

    public static void launch(Context context, int type, long userId) {
        startWithUserId(context, type, userId);
    }

    public static void startWithUserId(Context context, int type, long userId) {
        Intent intent = new Intent(context, RelativePeopleActivity.class);
        intent.setFlags(131072);
        intent.putExtra("type", type);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    /**
     * Takes playlistId before type, unlike startWithUserId, and sends a playListId extra instead
     * of userId.
     */
    public static void startWithPlaylistId(Context context, long playlistId, int type) {
        Intent intent = new Intent(context, RelativePeopleActivity.class);
        intent.setFlags(131072);
        intent.putExtra("type", type);
        intent.putExtra("playListId", playlistId);
        context.startActivity(intent);
    }
}
