package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RelativePeopleFragment;

/**
 * 歌单达人：推荐的会建歌单的用户(RelativePeopleFragment 的第7类)。
 */
public class PlayListExpertListActivity extends MiniPlayerBaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PlayListExpertListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.playlistExpert);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("type", 7);
            Fragment fragment = Fragment.instantiate(this, RelativePeopleFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }
}
