/*
 * Hosts EditPlayListFragment, loaded with the intent extras that carry the playlist, and routes
 * the save item and back by the fragment's mode. Mode -1 is the info page with no save item; mode
 * 0 saves the name, mode 1 the description, and any other mode the tags. Back while in an editor
 * mode switches the fragment to -1 instead of leaving.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.EditPlayListFragment;
import com.netease.cloudmusic.meta.PlayList;

/**
 * Edits a playlist's cover, name, tags and description
 */
public class EditPlayListActivity extends BaseActivity {
    private EditPlayListFragment fragment;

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
        fragment = (EditPlayListFragment) getSupportFragmentManager().findFragmentById(R.id.editPlayListFragment);
        // The fragment comes from the layout; reload hands it the playList extra put by start.
        fragment.reload(getIntent().getExtras());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment's switchMode invalidates the menu: save shows on the name, description and tags editors
        if (fragment != null && fragment.getMode() != -1) {
            // Item id 1 is the one matched in onOptionsItemSelected.
            MenuItemCompat.setShowAsAction(menu.add(0, 1, 1, R.string.save), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item exists only when the mode is not -1, so the else branch below covers every
        // editor mode other than 0 and 1.
        if (item.getItemId() == 1) {
            if (fragment.getMode() == 0) {
                fragment.saveName();
            } else if (fragment.getMode() == 1) {
                fragment.saveDescription();
            } else {
                fragment.saveTags();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // Back (and the toolbar's back) from an editor returns to the playlist's info page unsaved
        if (fragment.getMode() != -1) {
            fragment.switchMode(-1);
        } else {
            super.handleBackPressed();
        }
    }
}
