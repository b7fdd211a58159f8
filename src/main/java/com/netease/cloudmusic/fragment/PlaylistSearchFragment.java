/*
 * Filters the tracks of the playlist shown by PlayListActivity against a typed query and lists the
 * matches in a PagerListView. onCreateOptionsMenu adds a SearchView that is expanded at once. Each
 * change in its text clears the list and calls loadData, whose fetchList reads the text field,
 * matches every playlist track against the space-split query and resolves privileges. The list
 * adapter borrows music states, list id and selected id from the playlist fragment's adapter, and
 * a delete callback removes deleted songs from the results. Collapsing the search pops this
 * fragment off the back stack, and detaching turns off the activity's search mode and refreshes
 * the playlist.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.PlaylistMusicAdapter;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PlaylistSearchFragment extends BaseSongListFragment {
    public static final String CLASS_NAME = PlaylistSearchFragment.class.getName();
    private PagerListView<MusicInfo> pagerList;
    /**
     * Holds the lowercased, trimmed query of the last fetch. A text change that normalizes to the
     * same string, such as "Rock " after "rock", starts no reload.
     */
    private String lastQuery = "";
    private SearchView searchView;
    private AutoCompleteTextView searchEditText;

    @Override
    public MusicListAdapter getAdapter() {
        return getPlaylistAdapter();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (getActivity() == null) return;

        // Search Action Item

        final MenuItem searchItem = menu.add(0, 1, 0, R.string.menuSearch);

        searchView = new SearchView(getActivity());

        MenuItemCompat.setActionView(searchItem, searchView);
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Finds the SearchView's internal text field by the resource name "search_src_text" in the
        // app package. A threshold of 1 lets the field react from the first typed character.
        final int autoTextId = getResources().getIdentifier("search_src_text", "id", getActivity().getPackageName());
        searchEditText = (AutoCompleteTextView) searchView.findViewById(autoTextId);
        searchEditText.setThreshold(1);
        searchEditText.setHint(R.string.menuPlaylistSearch);

        // Submitting does nothing extra because the results already follow each text change;
        // returning true marks the submit as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing happens before onCreateView has set pagerList. Blank text clears the
                // list and resets lastQuery to "", so typing the earlier query again still
                // reloads. Any other new text shows a loading message and fetches again, and
                // fetchList then records the new lastQuery.
                if (!lastQuery.equals(newText.toLowerCase().trim())) {
                    if (pagerList != null) {
                        pagerList.clearData();
                        if (StringUtils.isBlank(newText)) {
                            lastQuery = "";
                            pagerList.resetEmptyToast();
                        } else {
                            pagerList.showEmptyResource(R.string.loading);
                            pagerList.loadData();
                        }
                    }
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning false keeps the action view expanded when the activity is gone.
                if (isActivityGone()) {
                    return false;
                }

                // Collapsing the search view leaves the search fragment
                try {
                    // popBackStack throws IllegalStateException once the activity's state has been
                    // saved; the exception is swallowed and the collapse still goes ahead.
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException ignored) {
                }

                return true;
            }
        });

        // Expanding at once opens the search field as soon as the menu is built, without the user
        // tapping the item.
        MenuItemCompat.expandActionView(searchItem);

        ThemeUtils.applyTheme(((BaseActivity) getActivity()).getThemeConfig(), searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is never invoked for this fragment and no search
        // field appears.
        setHasOptionsMenu(true);

        View ret = inflater.inflate(R.layout.fragment_playlist_search, container, false);
        applyBackground(ret);

        pagerList = (PagerListView) ret.findViewById(R.id.plSearchPagerList);

        pagerList.addEmptyToast();

        pagerList.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public void onDataLoaded(PagerListView<MusicInfo> pagerList, List<MusicInfo> trackList) {
                // An empty result set shows a no-result link built from the current contents of
                // the text field.
                if (trackList.size() == 0)
                    SearchActivity.showNoResultLink(getActivity(), PlaylistSearchFragment.this.pagerList, PlaylistSearchFragment.this.searchEditText.getText().toString());
            }

            @Override
            public void onLoadError(Throwable error) {
                pagerList.showEmptyResource(R.string.loadFail);
            }

            @Override
            public List<MusicInfo> fetchList() {
                List<MusicInfo> result = new ArrayList<>();

                // Normalizes the text the same way onQueryTextChange does, so the stored lastQuery
                // matches the comparison made there.
                String query = searchEditText.getText().toString().toLowerCase().trim();

                lastQuery = query;

                if (!StringUtils.isBlank(query)) {
                    // Splitting on single spaces yields empty parts for runs of spaces; for
                    // example, "a  b" gives "a", "", "b", and all of these parts are passed to
                    // isSearchMatched.
                    String[] queryParts = query.split(" ");

                    for (MusicInfo info : getPlaylistTracks()) {
                        if (info.isSearchMatched(queryParts)) {
                            result.add(info);
                        }
                    }

                    // Matching tracks keep playlist order. Privileges are resolved only when
                    // something was queried, so a blank query returns an empty list.
                    result = resolvePrivileges(result);
                }

                return result;
            }
        });

        // The adapter has to exist before getPlaylistAdapter is used below, since that method
        // returns null for any other adapter type.
        adapter = new PlaylistMusicAdapter(getPlayListActivity());

        getPlaylistAdapter().setDisplayModeQuietly(4);
        getPlaylistAdapter().setPlayList(getPlayListActivity().getPlayList());
        // Sharing the playlist adapter's music states, list id and selected id is skipped when the
        // playlist fragment has no adapter yet.
        if (getPlaylistFragment().getPlayListAdapter() != null)
            getPlaylistAdapter().setMusicStates(getPlaylistFragment().getPlayListAdapter().getMusicStates());
        pagerList.setAdapter(adapter);

        if (getPlaylistFragment().getPlayListAdapter() != null) {
            getPlaylistAdapter().setListPosition(getPlaylistFragment().getPlayListAdapter().getListId(), 1);
            getPlaylistAdapter().setSelectedId(getPlaylistFragment().getPlayListAdapter().getSelectedId());
        }

        MusicInfoCallback musicInfoCallback = getPlaylistFragment().createDeleteCallback(new BaseManageMusicFragment.DeleteCallback() {

            @Override
            public void onDeleted(Collection<Long> musicIds, boolean fromHistory) {
                if (isActivityGone())
                    return;

                // Only deletions flagged fromHistory change the results. Ids are removed through
                // the iterator so the list can shrink while it is being walked, and a list that
                // ends up empty is replaced by a no-result message.
                if (fromHistory) {
                    Iterator<MusicInfo> iterator = getMusicList().iterator();
                    while (iterator.hasNext()) {
                        MusicInfo info = iterator.next();
                        if (musicIds != null && musicIds.contains(info.getId())) {
                            iterator.remove();
                        }
                    }

                    refreshIfVisible();

                    if (getListSize() == 0 && pagerList != null && !isActivityGone()) {
                        pagerList.showEmptyResource(R.string.noResult);
                    }
                }
            }
        });

        getPlaylistAdapter().setSourceProvider(musicInfoCallback);

        // All matches come from a single fetchList call, so paging is switched off.
        pagerList.markNoMoreData();

        return ret;

    }


    private PlayListActivity getPlayListActivity() {
        return (PlayListActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (pagerList != null)
            pagerList.requestFocus();
    }

    /**
     * Loading is driven by query changes in the search view, so the base load at creation is left
     * empty.
     */
    @Override
    public void loadData(Bundle savedInstanceState) {
    }

    @Override
    public void onAttach(Activity activity) {
        // Invalidating the menu makes the activity rebuild it, which calls onCreateOptionsMenu and
        // adds the search item.
        super.onAttach(activity);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // On leaving, the activity is switched out of search mode, its search bar is hidden and
        // its menu is rebuilt. The playlist is refreshed only while the activity is still alive.
        getPlayListActivity().setSearchMode(false);
        getPlayListActivity().setSearchBarVisible(false);

        ((BaseActivity) getActivity()).invalidateOptionsMenu();

        if (!isActivityGone()) {
            refreshPlaylist();
        }
    }

    public PlayListFragment getPlaylistFragment() {
        return getPlayListActivity().getPlaylistFragment();
    }

    public List<MusicInfo> getPlaylistTracks() {
        // Called on every fetch, so each query is matched against whatever loadMusics returns at
        // that moment.
        return getPlaylistFragment().loadMusics(true);
    }

    public void refreshPlaylist() {
        getPlaylistFragment().refreshIfNeeded();
    }

    public PlaylistMusicAdapter getPlaylistAdapter() {
        // Returns null while adapter is unset or is not a PlaylistMusicAdapter.
        return adapter != null && adapter instanceof PlaylistMusicAdapter ? (PlaylistMusicAdapter) adapter : null;
    }
}
