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
 * 最近播放的歌曲。每首歌保留它被播放时的来源，除非设置了统一的来源提供者。
 */
public class MyRecentMusicActivity extends MiniPlayerBaseActivity {
    private MusicSourceProvider musicSourceProvider;

    public interface MusicSourceProvider {
        PlayExtraInfo getPlayExtraInfo();

        void applyMusicSource(MusicInfo musicInfo);
    }

    /**
     * 从 Activity 打开时带回最近播放数(recentMusicCount)
     */
    public static void launch(Context context, int requestCode) {
        Intent intent = new Intent(context, MyRecentMusicActivity.class);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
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
