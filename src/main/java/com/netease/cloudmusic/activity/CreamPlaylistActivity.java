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
 * 精品歌单：PlaylistCreamFragment 按选中的标签列出歌单；菜单打开 CreamPlaylistClassChooseFragment 选标签。
 * 第一次加载时服务器给出标签列表，由列表页交到这里。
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
     * 换标签后列表按新标签重新加载
     */
    public void selectTag(Tag tag) {
        if (selectedTag != null && selectedTag.getName().equals(tag.getName())) {
            return;
        }
        selectedTag = tag;
        tagChanged = true;
        setTitle(tag.getName());
        playlistFragment.reload(null);
    }

    public boolean isTagChanged() {
        return tagChanged;
    }

    public void setTagChanged(boolean tagChanged) {
        this.tagChanged = tagChanged;
    }

    /**
     * 看"全部"时每个歌单前面标出它的标签
     */
    public boolean isTagShown() {
        return selectedTag == null || StringUtils.isBlank(selectedTag.getName())
                || selectedTag.getName().equals(getString(R.string.creamPlayListAll));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (tagsEntries != null && tagsEntries.size() > 0) {
            menu.add(Menu.NONE, MENU_CHOOSE_TAG, Menu.NONE, R.string.chooseCreamPlayListTag)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CHOOSE_TAG) {
            if (getSupportFragmentManager().findFragmentByTag(CHOOSE_FRAGMENT_TAG) == null) {
                Fragment fragment = Fragment.instantiate(this, CreamPlaylistClassChooseFragment.class.getName());
                getSupportFragmentManager().beginTransaction().add(R.id.creamPlaylistContainer, fragment, CHOOSE_FRAGMENT_TAG)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
