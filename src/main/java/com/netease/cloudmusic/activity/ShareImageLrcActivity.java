/*
 * Opens a screen that hosts ShareImageLrcFragment and hands it the lyric text, song name, image
 * URL and song id, which travel in the launching intent's extras.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ShareImageLrcFragment;

/**
 * Makes a share picture of chosen lyric lines on an image (reached by a long press on the lyric page and choosing lines).
 */
public class ShareImageLrcActivity extends BaseActivity {

    public static void launch(Context context, String lrc, String musicName, String imageUrl, long musicId) {
        Intent intent = new Intent(context, ShareImageLrcActivity.class);
        intent.putExtra("lrc", lrc);
        intent.putExtra("music_name", musicName);
        intent.putExtra("image_url", imageUrl);
        intent.putExtra("id", musicId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.shareImageLrc);
        setContentView(R.layout.activity_fragment_container);
        // The fragment is added only on a fresh start; after re-creation the fragment manager
        // restores the one already there, so adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, ShareImageLrcFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }
}
