/*
 * Hosts the cloud-drive song list and layers two other pages over it in the same container: a
 * batch-edit page and a search page. Each is added with a tag and placed on the back stack. The
 * tags are how the activity tells which page is on top, and the options menu is rebuilt from them:
 * select-all in edit mode, search on the plain list, and nothing while searching. allChecked
 * mirrors the edit page's selection so the menu label and the toggle agree. The title shows the
 * selected count during editing and is restored after the edit page is popped.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseManageMusicFragment;
import com.netease.cloudmusic.fragment.MyPrivateCloudFragment;
import com.netease.cloudmusic.fragment.PrivateCloudSearchFragment;
import com.netease.cloudmusic.fragment.PrivateCloudSongsFragment;
import com.netease.cloudmusic.meta.MusicInfo;

import java.util.List;

/**
 * My music cloud drive: the song list (MyPrivateCloudFragment); batch management puts PrivateCloudSongsFragment on top,
 * the title shows how many are chosen and the menu selects or clears all. The menu's search puts PrivateCloudSearchFragment on top, searching all the drive's songs.
 */
public class MyPrivateCloudActivity extends MiniPlayerBaseActivity implements PrivateCloudSearchFragment.SongListProvider {
    /**
     * The tags are the only record of which overlay pages exist; the menu and the start methods
     * look them up through findFragmentByTag.
     */
    private static final String EDIT_TAG = "privateCloudEdit";
    private static final String SEARCH_TAG = "privateCloudSearch";
    private static final String CLOUD_TAG = "privateCloudList";
    private MyPrivateCloudFragment privateCloudFragment;
    /**
     * Meaningful only while the edit page exists; startEditMode resets it to false.
     */
    private boolean allChecked;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MyPrivateCloudActivity.class));
    }

    public static void startWithTargetMusic(Context context, long musicId) {
        Intent intent = new Intent(context, MyPrivateCloudActivity.class);
        intent.putExtra("TARGET_MUSIC_ID", musicId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.myPrivateCloud);
        setContentView(R.layout.activity_fragment_container);
        // After recreation the fragment manager has restored the list under its tag, so it is
        // reused and not reloaded.
        privateCloudFragment = (MyPrivateCloudFragment) getSupportFragmentManager().findFragmentByTag(CLOUD_TAG);
        if (privateCloudFragment == null) {
            privateCloudFragment = (MyPrivateCloudFragment) Fragment.instantiate(this, MyPrivateCloudFragment.class.getName(), getIntent().getExtras());
            // commitNow attaches the fragment synchronously, so the reload on the next line runs
            // on an attached fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, privateCloudFragment, CLOUD_TAG).commitNow();
            // Launching without extras, as launch does, still passes a non-null empty bundle.
            privateCloudFragment.reload(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        }
        // The search page pops itself when it closes, and the menu goes back with it
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Rebuilding the menu on every back stack change makes it follow whichever page is
                // now on top.
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * The search page reads all of the drive's songs once, on a background thread
     */
    @Override
    public List<MusicInfo> getMusicList() {
        return privateCloudFragment.getAllMusicList();
    }

    public void startSearch() {
        // A search already open is left as it is, so repeated taps don't stack search pages.
        if (getSupportFragmentManager().findFragmentByTag(SEARCH_TAG) != null) {
            return;
        }
        Fragment fragment = Fragment.instantiate(this, PrivateCloudSearchFragment.class.getName());
        // Being on the back stack, the search page is removed by Back, which also triggers the
        // menu rebuild.
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, SEARCH_TAG).addToBackStack(SEARCH_TAG).commit();
    }

    public MyPrivateCloudFragment getPrivateCloudFragment() {
        return privateCloudFragment;
    }

    private PrivateCloudSongsFragment getEditFragment() {
        return (PrivateCloudSongsFragment) getSupportFragmentManager().findFragmentByTag(EDIT_TAG);
    }

    public void startEditMode() {
        if (getEditFragment() != null) {
            return;
        }
        // A new edit page starts with nothing selected, so the menu shows select-all.
        allChecked = false;
        // the manage mode (BaseManageMusicFragment's argument) offers the delete that the cloud drive allows
        Bundle args = new Bundle();
        args.putSerializable("MANAGE_PLAYLIS_TTYPE", BaseManageMusicFragment.ManageMode.PRIVATE_CLOUD_MANAGE_MUSIC);
        PrivateCloudSongsFragment fragment = (PrivateCloudSongsFragment) Fragment.instantiate(this, PrivateCloudSongsFragment.class.getName(), args);
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, EDIT_TAG).addToBackStack(EDIT_TAG).commit();
        // The title switches to the count straight away and shows 0 selected.
        updateSelectedCount(0);
    }

    public void updateSelectedCount(int count) {
        // The count is formatted into the selectedCount string, for example with 0 right after
        // entering edit mode.
        setTitle(getString(R.string.selectedCount, count));
    }

    /**
     * Called by the list when a check changes: only the menu's select-all state changes
     */
    public void setAllChecked(boolean checked) {
        allChecked = checked;
        invalidateOptionsMenu();
    }

    /**
     * Same as setAllChecked: updates the flag and rebuilds the menu.
     */
    public void updateSelectAll(boolean checked) {
        setAllChecked(checked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit check comes first, so the edit page's select-all wins over the search item.
        if (getEditFragment() != null) {
            menu.add(0, R.id.menu_select_all, 0, allChecked ? R.string.cancelSelectAll : R.string.selectAll)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (getSupportFragmentManager().findFragmentByTag(SEARCH_TAG) == null) {
            menu.add(0, R.id.menu_search, 0, R.string.menuSearch).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PrivateCloudSongsFragment fragment = getEditFragment();
        if (item.getItemId() == R.id.menu_select_all && fragment != null) {
            // The edit page gets the opposite of the current state first, then the flag and menu
            // label flip to match it.
            fragment.setSelectAll(!allChecked);
            setAllChecked(!allChecked);
            return true;
        }
        if (item.getItemId() == R.id.menu_search) {
            startSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super pops the top back stack entry. If that removed the edit page, the plain title and
        // the search menu item come back.
        super.onBackPressed();
        if (getEditFragment() == null) {
            setTitle(R.string.myPrivateCloud);
            invalidateOptionsMenu();
        }
    }
}
