package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.ProfileFragment;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.session.SessionManager;

/**
 * A user's profile (ProfileFragment). The user is given as "profile", "userId" or a nickname ("nickname", from an @ link).
 * The header's background fills the page, and the title bar fades in as the list scrolls up.
 */
public class ProfileActivity extends MiniPlayerBaseActivity {
    private BaseFragment profileFragment;
    private ImageView background;
    private Profile shownProfile;

    public static void start(Context context, Profile profile) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("profile", profile);
        intent.putExtra("userId", profile.getUserId());
        context.startActivity(intent);
    }

    public static void launch(Context context, Profile profile) {
        start(context, profile);
    }

    public static void startWithUserId(Context context, long userId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    public static void startWithNickname(Context context, String nickname) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("nickname", nickname);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);
        setContentView(R.layout.activity_profile);
        background = (ImageView) findViewById(R.id.profileBackground);
        shownProfile = (Profile) getIntent().getSerializableExtra("profile");
        profileFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (profileFragment == null) {
            profileFragment = (BaseFragment) Fragment.instantiate(this, ProfileFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, profileFragment).commitNow();
        }
        profileFragment.reload(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        shownProfile = (Profile) intent.getSerializableExtra("profile");
        profileFragment.setLoaded(false);
        profileFragment.reload(intent.getExtras() != null ? intent.getExtras() : new Bundle());
    }

    /**
     * Whether this is one's own profile: it has no block, report or alias menus
     */
    public boolean bindViews() {
        long userId = shownProfile != null ? shownProfile.getUserId() : getIntent().getLongExtra("userId", 0);
        return userId > 0 && userId == SessionManager.getInstance().getUserId();
    }

    public void refreshOptionsMenu(Profile profile) {
        shownProfile = profile;
        invalidateOptionsMenu();
    }

    public void applyBlurredBackground(Bitmap bitmap) {
        background.setImageBitmap(bitmap);
    }

    /**
     * @param ratio how much of the header has scrolled away (0 to 1); the title bar's background fades in by it, and the background image folds with the header
     */
    public void updateParallax(float ratio, int headerHeight, int visibleHeight) {
        Drawable toolbarBackground = getToolbar() == null ? null : getToolbar().getBackground();
        if (toolbarBackground != null) {
            toolbarBackground.mutate().setAlpha((int) (255 * ratio));
        }
        background.setTranslationY(visibleHeight - headerHeight);
    }
}
