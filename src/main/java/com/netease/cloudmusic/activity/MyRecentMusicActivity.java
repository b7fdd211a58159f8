/*
 * Shows recent songs through one fragment built from the launching intent's extras, and holds an
 * optional MusicSourceProvider that other code sets and reads. launch chooses a result-returning
 * start or a plain start depending on what kind of context it is given.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.MyRecentMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

/**
 * Recently played songs. Each song keeps the source it was played from, unless one source provider is set for all.
 */
public class MyRecentMusicActivity extends MiniPlayerBaseActivity {
    /**
     * Null until setMusicSourceProvider is called; the getter returns whatever was last set, null
     * included.
     */
    private MusicSourceProvider musicSourceProvider;

    public interface MusicSourceProvider {
        PlayExtraInfo getPlayExtraInfo();

        void applyMusicSource(MusicInfo musicInfo);
    }

    /**
     * Opened from an Activity, hands back the count of recent songs (recentMusicCount)
     */
    public static void launch(Context context, int requestCode) {
        Intent intent = new Intent(context, MyRecentMusicActivity.class);
        // Only an Activity can receive a result; for any other context requestCode is ignored and
        // no result comes back.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // Starting an activity from a non-Activity context needs a new task, or the platform
            // refuses the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.recentPlay);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            // The same extras serve as the fragment's arguments and are passed again to reload
            // once commitNow has attached it.
            BaseFragment fragment = (BaseFragment) Fragment.instantiate(this, MyRecentMusicFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
            fragment.reload(getIntent().getExtras());
        }
    }

    public MusicSourceProvider getMusicSourceProvider() {
        return musicSourceProvider;
    }

    public void setMusicSourceProvider(MusicSourceProvider provider) {
        musicSourceProvider = provider;
    }
}
