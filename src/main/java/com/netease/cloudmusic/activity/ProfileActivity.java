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
 * 用户主页(ProfileFragment)。用户由 "profile"、"userId" 或昵称("nickname"，@某人的链接)给出。
 * 页头背景铺满页面，随列表上滑标题栏渐显。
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
     * 是否在看自己的主页：自己的主页没有拉黑、举报、备注这些菜单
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
     * @param ratio 页头已滑走的比例(0~1)，标题栏背景按它渐显；背景图跟着页头收起
     */
    public void updateParallax(float ratio, int headerHeight, int visibleHeight) {
        Drawable toolbarBackground = getToolbar() == null ? null : getToolbar().getBackground();
        if (toolbarBackground != null) {
            toolbarBackground.mutate().setAlpha((int) (255 * ratio));
        }
        background.setTranslationY(visibleHeight - headerHeight);
    }
}
