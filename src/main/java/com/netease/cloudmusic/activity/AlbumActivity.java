package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.view.View;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.AlbumFragment;
import com.netease.cloudmusic.fragment.AlbumPlayListFragment;

/**
 * The album screen: AlbumFragment loads the album id from the intent; batch management puts AlbumPlayListFragment on top (on the back stack, so Back closes it first).
 */
public class AlbumActivity extends SharedTransitionActivity {
    public static final String EXTRA_ALBUM_ID = "PL_AL_ID";
    public static final String EXTRA_TARGET_MUSIC_ID = "TARGET_MUSIC_ID";
    public static final String EXTRA_TITLE = "PL_AL_ID_NAME";
    public static final String EXTRA_REASON = "PL_AL_REASON";
    public static final String EXTRA_COVER_URL = "PL_AL_URL";
    private static final String MANAGE_FRAGMENT_TAG = "AlbumManageFragment";

    private AlbumFragment albumFragment;

    public static void start(Context context, long albumId) {
        startWithTargetMusic(context, albumId, 0);
    }

    public static void launch(Context context, long albumId) {
        start(context, albumId);
    }

    /** start under the name the song identify page calls. */
    /**
     * Once open, the list scrolls to the song musicId
     */
    public static void startWithTargetMusic(Context context, long albumId, long musicId) {
        Intent intent = buildIntent(context, albumId);
        intent.putExtra(EXTRA_TARGET_MUSIC_ID, musicId);
        context.startActivity(intent);
    }

    /**
     * Opened from a recommendation: the header is filled at once with the known name, description and cover, the cover growing out of coverView
     */
    public static void start(Context context, long albumId, String title, String description, String defaultCover, View coverView) {
        Intent intent = buildIntent(context, albumId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_REASON, description);
        intent.putExtra(EXTRA_COVER_URL, defaultCover);
        if (coverView != null && context instanceof Activity) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(coverView, 0, 0, coverView.getWidth(), coverView.getHeight());
            ActivityCompat.startActivity((Activity) context, intent, options.toBundle());
        } else {
            context.startActivity(intent);
        }
    }

    private static Intent buildIntent(Context context, long albumId) {
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra(EXTRA_ALBUM_ID, albumId);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public int applyTheme() {
        return R.layout.activity_album;
    }

    @Override
    protected void initContentViews() {
        albumFragment = (AlbumFragment) getSupportFragmentManager().findFragmentById(R.id.albumFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.album);
        reloadAlbum();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        reloadAlbum();
    }

    private void reloadAlbum() {
        if (getIntent() != null) {
            albumFragment.reload(getIntent().getExtras());
        }
    }

    public AlbumFragment getAlbumFragment() {
        return albumFragment;
    }

    /**
     * Batch management of the album's songs
     */
    public void enterManageMode() {
        if (getSupportFragmentManager().findFragmentByTag(MANAGE_FRAGMENT_TAG) != null) {
            return;
        }
        Fragment manageFragment = Fragment.instantiate(this, AlbumPlayListFragment.class.getName(), null);
        getSupportFragmentManager().beginTransaction().add(R.id.albumContainer, manageFragment, MANAGE_FRAGMENT_TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

}
