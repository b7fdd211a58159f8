package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.ProgramMusicFragment;

/**
 * The songs used in a program (the player's "program songs" entry).
 */
public class ProgramMusicActivity extends MiniPlayerBaseActivity {

    public interface ProgramMusicExtras {
        String extraType = "program_music_type";
        String extraSourceId = "program_music_source_id";
        String extraTitle = "program_music_title";
    }

    public static void start(Context context, int type, long sourceId, String title) {
        Intent intent = new Intent(context, ProgramMusicActivity.class);
        intent.putExtra(ProgramMusicExtras.extraType, type);
        intent.putExtra(ProgramMusicExtras.extraSourceId, sourceId);
        intent.putExtra(ProgramMusicExtras.extraTitle, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(ProgramMusicExtras.extraTitle));
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            BaseFragment fragment = (BaseFragment) Fragment.instantiate(this, ProgramMusicFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
            fragment.reload(getIntent().getExtras());
        }
    }
}
