/*
 * Lists recommended playlists for one tag, fetched page by page through ApiClient. The tag starts
 * as the first entry of the session's "recentTags", or else a new tag named with the "all" string.
 * Each fetch gets tagsEntries, and the first time a load ends with that list non-empty it is
 * handed to CreamPlaylistActivity. After that tagsSent stops repeat requests. When the activity
 * reports that the tag changed, shouldReload switches to the new tag and clears the list and
 * paging state. It then resets the flag so the switch happens only once.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.CreamPlaylistActivity;
import com.netease.cloudmusic.adapter.PlayListCreamAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PlayListSimple;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Tag;
import com.netease.cloudmusic.meta.virtual.TagsEntry;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.ArrayList;
import java.util.List;

public class PlaylistCreamFragment extends PagerListViewFragment<PlayListSimple> {
    private Tag tag;
    private List<TagsEntry> tagsEntries;
    private boolean tagsSent = false;

    /**
     * Copies the profile's alias onto every listed playlist whose creator has the same user id. A
     * null profile or a user id of 0 changes nothing. The adapter is redrawn only if at least one
     * alias changed.
     */
    public void applyProfileAlias(Profile profile) {
        boolean needUpdate = false;
        if (profile != null) {
            long id = profile.getUserId();
            List<PlayListSimple> datas = listAdapter.getItems();
            for (PlayListSimple playListSimple : datas) {
                if (playListSimple != null && playListSimple.getCreateUser() != null
                        && id != 0 && playListSimple.getCreateUser().getUserId() == id) {
                    playListSimple.getCreateUser().setAlias(profile.getAlias());
                    needUpdate = true;
                }
            }
        }
        if (needUpdate) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Run before the base view is built and before reload, so tag and tagsEntries exist when
        // loading starts.
        loadRecentTag();
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        reload(null);
        return rootView;
    }

    public void loadRecentTag() {
        // A new empty list on each call, so entries from an earlier tag are not kept.
        tagsEntries = new ArrayList<TagsEntry>();
        @SuppressWarnings({"unchecked"})
        List<Tag> recent = (List<Tag>) SessionManager.getInstance().get("recentTags");
        if (recent != null && !recent.isEmpty() && recent.get(0) != null) {
            tag = recent.get(0);
        } else {
            tag = new Tag();
            tag.setName(getString(R.string.creamPlayListAll));
        }
    }

    @Override
    public void initHeader(LayoutInflater inflater) {
        // No header is added here. Building the header just starts a refresh with the argument
        // true.
        this.onRefreshRequested(true);
    }

    @Override
    public int getListType() {
        return 20;
    }

    @Override
    public void initData() {
        listView.setAdapter(listAdapter = new PlayListCreamAdapter(getActivity()));
        loadListener = new PagerListView.DataLoader<PlayListSimple>() {

            @Override
            public List<PlayListSimple> fetchList() {
                // !tagsSent stays true until a non-empty tagsEntries has been passed to the
                // activity.
                return ApiClient.getInstance().getCreamPlaylists(tag.getName(), listStatus.limit, listStatus.hasMore, !tagsSent, tagsEntries);
            }

            @Override
            public void onDataLoaded(PagerListView<PlayListSimple> listView, List<PlayListSimple> data) {
                PlaylistCreamFragment.this.onDataLoaded(listStatus.hasMore.isHasMore(), listView.isFirstLoad());
                // Runs only once: the first load that ends with entries sends them, and later
                // loads skip this step.
                if(tagsEntries != null && tagsEntries.size() > 0 && !tagsSent) {
                    tagsSent = true;
                    ((CreamPlaylistActivity)getActivity()).setTagsEntries(tagsEntries);
                }
            }

            @Override
            public void onLoadError(Throwable error) {
                PlaylistCreamFragment.this.onLoadError(error);
            }
        };
        listView.setDataLoader(loadListener);
    }

    @Override
    public boolean shouldReload(Bundle savedInstance) {
        // The base result is ignored. A reload happens only when the activity flags a tag change.
        super.shouldReload(savedInstance);
        boolean needReload = false;
        if (((CreamPlaylistActivity) getActivity()).isTagChanged()) {
            tag = ((CreamPlaylistActivity) getActivity()).getSelectedTag();
            listView.clearData();
            // Clearing the data and setting the paging value to -1 makes the next fetch start over
            // for the new tag.
            listStatus.hasMore.setLongValue(-1);
            ((CreamPlaylistActivity) getActivity()).setTagChanged(false);

            needReload = true;
        }
        return needReload;
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        listView.loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
