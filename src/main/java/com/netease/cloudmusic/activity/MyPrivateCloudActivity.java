package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.MyPrivateCloudFragment;
import com.netease.cloudmusic.fragment.PrivateCloudSearchFragment;
import com.netease.cloudmusic.fragment.PrivateCloudSongsFragment;
import com.netease.cloudmusic.meta.MusicInfo;

import java.util.List;

/**
 * 我的音乐云盘：歌曲列表(MyPrivateCloudFragment)，批量管理时叠上 PrivateCloudSongsFragment，
 * 标题显示已选数，菜单里全选/取消全选。菜单里的搜索叠上 PrivateCloudSearchFragment，在云盘全部歌曲里找。
 */
public class MyPrivateCloudActivity extends MiniPlayerBaseActivity implements PrivateCloudSearchFragment.SongListProvider {
    private static final String EDIT_TAG = "privateCloudEdit";
    private static final String SEARCH_TAG = "privateCloudSearch";
    private MyPrivateCloudFragment privateCloudFragment;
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
        privateCloudFragment = (MyPrivateCloudFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (privateCloudFragment == null) {
            privateCloudFragment = (MyPrivateCloudFragment) Fragment.instantiate(this, MyPrivateCloudFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, privateCloudFragment).commitNow();
            privateCloudFragment.reload(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        }
        // 搜索页收起时自己出栈，菜单跟着换回来
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * 搜索页在后台线程里取一次云盘的全部歌曲
     */
    @Override
    public List<MusicInfo> getMusicList() {
        return privateCloudFragment.getAllMusicList();
    }

    public void startSearch() {
        if (getSupportFragmentManager().findFragmentByTag(SEARCH_TAG) != null) {
            return;
        }
        Fragment fragment = Fragment.instantiate(this, PrivateCloudSearchFragment.class.getName());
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
        allChecked = false;
        PrivateCloudSongsFragment fragment = (PrivateCloudSongsFragment) Fragment.instantiate(this, PrivateCloudSongsFragment.class.getName());
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, EDIT_TAG).addToBackStack(EDIT_TAG).commit();
        updateSelectedCount(0);
    }

    public void updateSelectedCount(int count) {
        setTitle(getString(R.string.selectedCount, count));
    }

    /**
     * 列表里勾选变化后由列表回调：只改菜单的全选状态
     */
    public void setAllChecked(boolean checked) {
        allChecked = checked;
        invalidateOptionsMenu();
    }

    public void updateSelectAll(boolean checked) {
        setAllChecked(checked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        super.onBackPressed();
        if (getEditFragment() == null) {
            setTitle(R.string.myPrivateCloud);
            invalidateOptionsMenu();
        }
    }
}
