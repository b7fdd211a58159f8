package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.EditPlayListFragment;
import com.netease.cloudmusic.meta.PlayList;

/**
 * Edits a playlist's cover, name, tags and description
 */
public class EditPlayListActivity extends BaseActivity {

    public static void start(Context context, PlayList playList) {
        Intent intent = new Intent(context, EditPlayListActivity.class);
        intent.putExtra("playList", playList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.editPlayList);
        setContentView(R.layout.activity_edit_playlist);
        EditPlayListFragment fragment = (EditPlayListFragment) getSupportFragmentManager().findFragmentById(R.id.editPlayListFragment);
        fragment.reload(getIntent().getExtras());
    }
}
