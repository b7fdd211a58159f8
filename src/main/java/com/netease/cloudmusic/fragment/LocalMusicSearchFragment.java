/*
 * Searches the device's local music from a SearchView in the toolbar and shows the matches as a
 * single page. A text change whose trimmed, lower-cased form differs from searchKeyword clears the
 * list and starts a load. fetchList then reads the field, records the keyword, filters the cached
 * library by the space-separated words and sorts the hits by category letter. The library is
 * queried once, on the first non-blank search. Collapsing the search view pops this fragment off
 * the back stack.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.IndexBar;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalMusicSearchFragment extends BaseFragment {
    private PagerListView<LocalMusicInfo> localMusicList;
    private IndexBar indexBar;
    /**
     * Whole local library, cached after the first search; later searches filter this list without
     * querying again.
     */
    private List<LocalMusicInfo> allLocalMusic;
    /**
     * Keyword of the last load, lower-cased and trimmed. fetchList sets it, and clearing the field
     * resets it to empty.
     */
    private String searchKeyword = "";
    private SearchView searchView;
    private AutoCompleteTextView searchInput;

    public void setAllSelected(boolean all) {
        // Without an adapter there is nothing to update; otherwise it is cast to the
        // LocalMusicAdapter set in onCreateView.
        if (localMusicList.getRealAdapter() != null) {
            ((LocalMusicFragment.LocalMusicAdapter) localMusicList.getRealAdapter()).setSelectAll(all);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null) return;
        searchView = new SearchView(getActivity());
        MenuItem goSearch = menu.add(0, 1, 0, R.string.menuSearch);
        MenuItemCompat.setActionView(goSearch, searchView);
        MenuItemCompat.setShowAsAction(goSearch, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Looks up the SearchView's inner text field by resource name in the app package so its
        // hint, size and threshold can be set.
        int id = getResources().getIdentifier("search_src_text", "id", getActivity().getPackageName());
        searchInput = (AutoCompleteTextView) searchView.findViewById(id);

        searchInput.setThreshold(1);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        searchInput.setHint(R.string.searchLocalMusic);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Compares normalized text, so a change of case or added spaces does not reload.
                // Example: keyword "abc" and new text "ABC " gives "abc", so nothing happens.
                if (!searchKeyword.equals(newText.toLowerCase().trim())) {
                    localMusicList.clearData();
                    indexBar.setVisibility(View.GONE);
                    // Blank input clears the keyword and restores the default empty message
                    // instead of loading.
                    if (StringUtils.isBlank(newText)) {
                        searchKeyword = "";
                        localMusicList.resetEmptyToast();
                    } else {
                        LogWriter.logEvent("d1381");
                        localMusicList.showEmptyResource(R.string.loading);
                        localMusicList.loadData();
                    }
                }

                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(goSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                // Collapsing closes the fragment. popBackStackImmediate throws
                // IllegalStateException once the activity has saved its state, so that case is
                // caught.
                if (!isActivityGone()) {
                    try {
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        //直接展开SearchView
        MenuItemCompat.expandActionView(goSearch);
        ThemeUtils.applySearchViewTheme(((BaseActivity) getActivity()).getToolbar(), searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_localmusic_search, container, false);
        applyBackground(view);
        indexBar = (IndexBar) view.findViewById(R.id.sideBar);
        indexBar.setTextView((TextView) view.findViewById(R.id.indexText));
        // The index bar stays hidden until results arrive and is hidden again on every new query.
        indexBar.setVisibility(View.GONE);
        localMusicList = (PagerListView<LocalMusicInfo>) view.findViewById(android.R.id.list);
        localMusicList.addEmptyToast();

        localMusicList.setDataLoader(new PagerListView.DataLoader<LocalMusicInfo>() {
            @Override
            public void onDataLoaded(PagerListView<LocalMusicInfo> listView, List<LocalMusicInfo> data) {
                // All matches arrive in one fetch, so paging stops after each load.
                listView.markNoMoreData();
                indexBar.setListView(listView);
                if (data.size() == 0) {
                    // When nothing matches, a link is shown that is built from the text currently
                    // in the field.
                    SearchActivity.showNoResultLink(getActivity(), localMusicList, searchInput.getText().toString());
                }
            }

            @Override
            public void onLoadError(Throwable e) {
                localMusicList.showEmptyResource(R.string.loadFail);
            }

            @Override
            public List<LocalMusicInfo> fetchList() {
                List<LocalMusicInfo> localMusicInfos = new ArrayList<>();
                // Reads the field rather than the listener's argument, and stores the result as
                // the new keyword that the next text change compares against.
                String searchText = searchInput.getText().toString().toLowerCase().trim();
                searchKeyword = searchText;
                if (StringUtils.isBlank(searchText)) {
                    return localMusicInfos;
                }
                // Splits on single spaces, so "love song" gives the words love and song. Two
                // spaces in a row give an empty word between them.
                String[] filterList = searchText.split(" ");
                if (allLocalMusic == null) {
                    allLocalMusic = LocalMusicManager.getInstance().queryLocalMusics(false, null);
                }

                for (LocalMusicInfo music : allLocalMusic) {
                    if (music.isSearchMatched(filterList)) {
                        localMusicInfos.add(music);
                    }
                }

                Collections.sort(localMusicInfos, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        LocalMusicInfo li = (LocalMusicInfo) o1;
                        LocalMusicInfo ri = (LocalMusicInfo) o2;
                        return compareCategory(li, ri);
                    }

                    public int compareCategory(LocalMusicInfo lf, LocalMusicInfo rt) {
                        String l = lf.getCategoryChar();
                        String r = rt.getCategoryChar();

                        // 保证 [A-Z] 总是排在所有前面
                        if (l.compareTo("A") >= 0 && l.compareTo("Z") <= 0) {
                            if (!(r.compareTo("A") >= 0 && r.compareTo("Z") <= 0)) {
                                return -1;
                            }
                        } else if (r.compareTo("A") >= 0 && r.compareTo("Z") <= 0) {
                            return 1;
                        }
                        return l.compareTo(r);
                    }
                });

                return localMusicInfos;
            }
        });

        LocalMusicFragment.LocalMusicAdapter la = new LocalMusicFragment.LocalMusicAdapter(getActivity(), localMusicList, null, null);
        // The adapter starts fully selected when the activity is in edit mode.
        la.setSelectAll(((ScanMusicActivity) getActivity()).isInEditMode());
        la.markFromLocal();
        localMusicList.setAdapter(la);
        // No paging until a search loads data.
        localMusicList.markNoMoreData();

        return view;
    }

    @Override
    public void loadData(Bundle savedInstanceState) {

    }

    @Override
    public boolean isTabPage() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (localMusicList != null) {
            // 让SearchView失去输入焦点
            localMusicList.requestFocus();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

}
