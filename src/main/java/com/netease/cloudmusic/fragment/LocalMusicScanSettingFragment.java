/*
 * Shows scan settings: a header switch that turns on the duration filter, and a list of folders
 * where a checked row means the folder is filtered out. The loader builds the folder list from
 * existing local music files plus the folders already in the stored filter, and records which
 * sorted positions start checked. When the screen detaches, the checked folders replace the stored
 * path filter if the list has loaded. For folders in the sync set, unchecked ones are then sent to
 * the server ignore filter as removals and checked ones as additions.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.adapter.PathFilterAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalMusicScanSettingFragment extends BaseFragment {

    private PagerListView pathListView;
    private String originalTitle;
    private PathFilterAdapter folderAdapter;
    /**
     * Positions in the sorted folder list that are in the stored filter; filled in fetchList and
     * given to the adapter in onDataLoaded.
     */
    private List<Integer> checkedPositions = new ArrayList();
    /**
     * Becomes true once a load finishes, so onDetach never overwrites the stored filter with an
     * unloaded, empty selection.
     */
    private boolean foldersLoaded;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pagelistview, container, false);
        applyBackground(view);
        view.setClickable(true);
        pathListView = (PagerListView) view.findViewById(R.id.pagerListview);
        View headerV = inflater.inflate(R.layout.localmusic_pathfilter_header, null);
        final SwitchCompat durationFilterBtn = (SwitchCompat) headerV.findViewById(R.id.localmusicDurationFilterBtn);
        durationFilterBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once, with no separate save step.
                AppPreferences.setFilterLocalMusicDuration(isChecked);
            }
        });
        // The stored value is set after the listener is attached; if it changes the switch, the
        // listener writes back the same value.
        durationFilterBtn.setChecked(AppPreferences.isFilterLocalMusicDuration());
        ((View) durationFilterBtn.getParent()).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                durationFilterBtn.performClick();
            }
        });
        pathListView.addHeaderView(headerV);
        pathListView.addEmptyToast();
        setEmptyToast(pathListView.getEmptyToast());
        folderAdapter = new PathFilterAdapter(getActivity());
        pathListView.setAdapter(folderAdapter);
        pathListView.setDataLoader(new PagerListView.DataLoader() {
            public List fetchList() {
                // Music from both sources is merged; a folder seen twice is kept once by the set.
                List<LocalMusicInfo> data = ScanMusicActivity.queryLocalMusicList(getActivity());
                data.addAll(LocalMusicManager.getInstance().queryLocalMusics((Boolean) null, (Set) null));
                Set<String> allFolders = new HashSet();
                Set<String> filterSet = AppPreferences.getLocalMusicPathFilter();
                for (LocalMusicInfo info : data) {
                    // Only files that still exist add their folder.
                    if (new File(info.getFilePath()).exists()) {
                        // The folder is the path up to and including its last separator:
                        // "/s/Music/a.mp3" gives "/s/Music/".
                        String path = info.getFilePath().substring(0, info.getFilePath().lastIndexOf(File.separator) + 1);
                        if (!allFolders.contains(path)) {
                            allFolders.add(path);
                        }
                    }
                }
                // Filtered folders stay in the list even when no existing file lies in them, so
                // they can still be unchecked.
                allFolders.addAll(filterSet);
                List<String> result = new ArrayList(allFolders);
                Collections.sort(result, new Comparator<String>() {
                    public int compare(String lhs, String rhs) {
                        return compareStrings(lhs, rhs);
                    }

                    public int compareStrings(String str1, String str2) {
                        return str1.compareToIgnoreCase(str2);
                    }
                });
                // Cleared on each load so positions from an earlier load do not stay checked.
                checkedPositions.clear();
                for (int i = 0; i < result.size(); i++) {
                    // The index is taken after sorting, so each position refers to the same folder
                    // in the returned list.
                    if (filterSet.contains(result.get(i))) {
                        checkedPositions.add(i);
                    }
                }
                return result;
            }

            public void onDataLoaded(PagerListView listView, List data) {
                folderAdapter.setCheckedPositions(checkedPositions);
                foldersLoaded = true;
                pathListView.markNoMoreData();
                // An empty result shows a no-result message.
                if (data.size() == 0) {
                    pathListView.showEmptyResource(R.string.noResult);
                }
            }

            public void onLoadError(Throwable error) {
                // A failed load shows a message marked to allow another try.
                pathListView.showEmptyResourceWithState(R.string.loadFailClick, true);
            }
        });
        pathListView.loadData();
        return view;
    }

    public void loadData(Bundle savedData) {
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        originalTitle = getActivity().getTitle().toString();
        getActivity().setTitle(R.string.headerTitleSelectMusicDirectories);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    public void onDetach() {
        super.onDetach();
        getActivity().setTitle(originalTitle);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
        // The checked folders replace the stored filter every time this screen is left after the
        // folders have loaded, whether or not anything changed.
        if (foldersLoaded) {
            AppPreferences.setLocalMusicPathFilter(folderAdapter.getCheckedItems());
        }
        // Only folders in the sync set are compared: an unchecked one is collected for removal, a
        // checked one for addition.
        Set<String> syncFolders = AppConstants.getSyncFolders();
        Set<String> removeFilterSet = new HashSet();
        Set<String> addFilterSet = new HashSet();
        for (int i = 0; i < folderAdapter.getCount(); i++) {
            String folder = folderAdapter.getItem(i);
            if (syncFolders.contains(folder)) {
                if (!folderAdapter.isChecked(i)) {
                    removeFilterSet.add(folder);
                } else {
                    addFilterSet.add(folder);
                }
            }
        }
        // The server ignore filter is saved only when at least one sync folder is listed.
        if (removeFilterSet.size() > 0 || addFilterSet.size() > 0) {
            AppPreferences.saveServerIgnoreFilter(removeFilterSet, addFilterSet);
        }
    }

}
