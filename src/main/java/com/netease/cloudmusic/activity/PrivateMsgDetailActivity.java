package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.PrivateMsgDetailFragment;
import com.netease.cloudmusic.meta.Profile;

/**
 * A private conversation with one user, given as "userProfile".
 */
public class PrivateMsgDetailActivity extends BaseActivity {

    private static Intent buildIntent(Context context, Profile profile) {
        Intent intent = new Intent(context, PrivateMsgDetailActivity.class);
        intent.putExtra("userProfile", profile);
        return intent;
    }

    public static void start(Context context, Profile profile) {
        context.startActivity(buildIntent(context, profile));
    }

    /**
     * With only the other user's id (for example when playback came from a private message), opens with a Profile holding just the id, completed as the conversation loads
     */
    public static void startChatWithUserId(Context context, long userId) {
        Profile profile = new Profile();
        profile.setUserId(userId);
        start(context, profile);
    }

    public static void startForResult(Activity activity, Profile profile, int requestCode) {
        activity.startActivityForResult(buildIntent(activity, profile), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, PrivateMsgDetailFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }
}
