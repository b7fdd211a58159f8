/*
 * Shows the user's artist page in a FrameLayout built in code. RecommendArtistFragment, flagged
 * "empty", is shown when the caller reports no collected artists but available recommendations;
 * MyArtistFragment is shown otherwise. Both back paths first try to pop a single back-stack entry
 * and restore the title, and they leave the screen only when that does not apply.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.MyArtistFragment;
import com.netease.cloudmusic.fragment.RecommendArtistFragment;

public class MyArtistActivity extends BaseToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.myArtist);

        FrameLayout container = new FrameLayout(this);
        // The container needs this id so the fragment transaction can place the fragment into it.
        container.setId(R.id.container);

        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        int collectedCount = intent.getIntExtra("collected_count", 0);
        boolean hasRecommend = intent.getBooleanExtra("has_recommend", false);
        FragmentManager mng = getSupportFragmentManager();
        // Drops any top back-stack entry before the base fragment is placed. The pop is queued
        // rather than run immediately.
        mng.popBackStack();
        Fragment fragment;
        // Example: collected_count 0 with has_recommend true gives the recommendation fragment.
        // Count 0 with has_recommend false gives MyArtistFragment.
        if (collectedCount == 0 && hasRecommend) {
            Bundle args = new Bundle();
            args.putBoolean("empty", true);
            fragment = Fragment.instantiate(this, RecommendArtistFragment.class.getName(), args);
        } else {
            fragment = Fragment.instantiate(this, MyArtistFragment.class.getName());
        }
        // The base fragment is not added to the back stack, so any entries counted in bindViews
        // come from later transactions.
        mng.beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        boolean handled = bindViews();
        if (!handled)
            super.onBackPressed();
    }

    @Override
    public void handleBackPress() {
        boolean handled = bindViews();
        if (!handled)
            super.handleBackPress();
    }

    /**
     * Pops and resets the title only when the back stack holds exactly one entry. With zero, or
     * two or more, entries it returns false and the default back handling runs.
     */
    private boolean bindViews() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        boolean handled = false;
        if (count == 1) {
            setTitle(R.string.myArtist);
            fm.popBackStack();
            handled = true;
        }
        return handled;
    }

    public static void start(Context context, int collectedCount, boolean hasRecommend) {
        Intent intent = new Intent(context, MyArtistActivity.class);
        intent.putExtra("collected_count", collectedCount);
        intent.putExtra("has_recommend", hasRecommend);
        // REORDER_TO_FRONT brings an existing instance forward instead of creating one. onCreate
        // then does not rerun, so the new extras do not change which fragment is shown.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
