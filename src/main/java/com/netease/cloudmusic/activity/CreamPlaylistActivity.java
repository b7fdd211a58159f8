/*
 * Holds the state shared between the playlist fragment and the tag chooser: the tag entries, the
 * selected tag and a tagChanged flag. setTagsEntries stores the entries and rebuilds the menu,
 * which offers the choose-tag item only once entries exist; tapping it adds the chooser fragment
 * on the back stack unless one is already showing. selectTag ignores a tag whose name matches the
 * current one, otherwise it updates the title, sets tagChanged and makes the list fragment reload.
 * The flag stays set until setTagChanged clears it.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.CreamPlaylistClassChooseFragment;
import com.netease.cloudmusic.fragment.PlaylistCreamFragment;
import com.netease.cloudmusic.meta.Tag;
import com.netease.cloudmusic.meta.virtual.TagsEntry;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Selected playlists: PlaylistCreamFragment lists the playlists of the chosen tag; the menu opens CreamPlaylistClassChooseFragment to choose a tag.
 * On the first load the server gives the tag list, which the list page hands over here.
 */
public class CreamPlaylistActivity extends MiniPlayerBaseActivity {
    private static final String CHOOSE_FRAGMENT_TAG = "CreamPlaylistClassChoose";
    private static final int MENU_CHOOSE_TAG = 1;

    private PlaylistCreamFragment playlistFragment;
    private List<TagsEntry> tagsEntries = new ArrayList<TagsEntry>();
    private Tag selectedTag;
    private boolean tagChanged;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CreamPlaylistActivity.class));
    }

    public static void launch(Context context) {
        start(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.creamPlayList);
        setContentView(R.layout.activity_cream_playlist);
        // The list fragment is declared in the layout, so it is looked up by id rather than added
        // here; selectTag calls it without a null check.
        playlistFragment = (PlaylistCreamFragment) getSupportFragmentManager().findFragmentById(R.id.creamPlaylistFragment);
    }

    public List<TagsEntry> getTagsEntries() {
        return tagsEntries;
    }

    public void setTagsEntries(List<TagsEntry> tagsEntries) {
        this.tagsEntries = tagsEntries;
        supportInvalidateOptionsMenu();
    }

    public Tag getSelectedTag() {
        return selectedTag;
    }

    /**
     * After a tag change the list loads again for the new tag
     */
    public void selectTag(Tag tag) {
        // Tags are compared by name, not identity, so choosing the tag already shown causes no
        // reload; the first choice always passes because selectedTag starts null.
        if (selectedTag != null && selectedTag.getName().equals(tag.getName())) {
            return;
        }
        selectedTag = tag;
        tagChanged = true;
        setTitle(tag.getName());
        // Passes no arguments; the new tag is reachable only through this activity's
        // getSelectedTag.
        playlistFragment.reload(null);
    }

    public boolean isTagChanged() {
        return tagChanged;
    }

    public void setTagChanged(boolean tagChanged) {
        this.tagChanged = tagChanged;
    }

    /**
     * Under "all", each playlist is marked with its tag
     */
    public boolean isTagShown() {
        // True with no tag chosen yet, a blank name, or the localized "all" name; before any
        // selection, for example, tags are shown.
        return selectedTag == null || StringUtils.isBlank(selectedTag.getName())
                || selectedTag.getName().equals(getString(R.string.creamPlayListAll));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu stays empty until the tag entries arrive, since there is nothing to choose from
        // yet.
        if (tagsEntries != null && tagsEntries.size() > 0) {
            menu.add(Menu.NONE, MENU_CHOOSE_TAG, Menu.NONE, R.string.chooseCreamPlayListTag)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CHOOSE_TAG) {
            // Without this check, repeated taps while the chooser is open would add a second copy
            // of it.
            if (getSupportFragmentManager().findFragmentByTag(CHOOSE_FRAGMENT_TAG) == null) {
                Fragment fragment = Fragment.instantiate(this, CreamPlaylistClassChooseFragment.class.getName());
                // commitAllowingStateLoss lets the transaction run even after state was saved, at
                // the cost of the transaction being lost if the activity is then restored.
                getSupportFragmentManager().beginTransaction().add(R.id.creamPlaylistContainer, fragment, CHOOSE_FRAGMENT_TAG)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
