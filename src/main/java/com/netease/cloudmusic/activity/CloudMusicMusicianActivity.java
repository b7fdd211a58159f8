/*
 * Shows a RelativePeopleFragment, reloaded with the launching intent's extras on creation and on
 * every new intent. start launches it with REORDER_TO_FRONT, a userId of 1 and a type of 7, which
 * reach the fragment through those extras. Profile actions go to the base class first, and only
 * types 1 and 13 are also passed to the fragment.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RelativePeopleFragment;
import com.netease.cloudmusic.meta.Profile;

public class CloudMusicMusicianActivity extends MiniPlayerBaseActivity {
    private RelativePeopleFragment peopleFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloudmusic_musician_people);
        setTitle(R.string.cloudMusicMusician);
        peopleFragment = (RelativePeopleFragment) getSupportFragmentManager().findFragmentById(R.id.musicianPeopleFragment);
        bindViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so bindViews reads its extras rather than those of the first
        // launch.
        setIntent(intent);
        bindViews();
    }

    @Override
    public void onProfileAction(Profile profile, int actionType) {
        super.onProfileAction(profile, actionType);
        // Any action type other than 1 or 13 is handled only by the base class.
        switch (actionType) {
            case 1:
            case 13:
                peopleFragment.updateProfile(profile, actionType);
                break;
        }
    }

    private void bindViews() {
        peopleFragment.reload(getIntent().getExtras());
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, CloudMusicMusicianActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        starter.putExtra("userId", 1l);
        starter.putExtra("type", 7);
        context.startActivity(starter);
    }
}
