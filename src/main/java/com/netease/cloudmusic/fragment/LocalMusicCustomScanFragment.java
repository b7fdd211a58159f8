/*
 * Lets the user browse storage folders and pick which ones to scan for local music. Browsing
 * starts at the single storage root, or at a virtual File.separator level that lists every root
 * when there are several. Each setCurrentPath call clears the list and reloads it through the data
 * loader, which lists the non-hidden subfolders of currentPath and counts how many known music
 * paths fall under each. Row checkboxes, the select-all menu item and the restore dialog all work
 * on three shared sets: selectedPaths, excludedPaths and restoredPaths. The scan button saves the
 * selection and starts a scan, and onDetach writes filter changes back only when a filtered folder
 * was restored.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.PlaybackDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalMusicCustomScanFragment extends BaseFragment {

    /**
     * Rows are pairs of a folder path, always ending with File.separator, and the number of music
     * paths found under it.
     */
    private PagerListView<Pair<String, Integer>> pathListView;
    /**
     * Storage roots, each given a trailing separator in onCreateView so they compare equal to
     * folder paths built in fetchList.
     */
    private List<String> sdcardRoots = new ArrayList<>();
    /**
     * The folder being shown; File.separator alone stands for the list of roots, and every other
     * value ends with a separator, which getParentPath depends on.
     */
    private String currentPath;
    /**
     * Folders checked for scanning; saved with setCustomScanFolders and passed to openScan when
     * the scan button is pressed.
     */
    private Set<String> selectedPaths = new HashSet<>();
    /**
     * Folders in the stored path filter, loaded in onCreateView; their rows are drawn disabled
     * with no checkbox and cannot be selected.
     */
    private Set<String> excludedPaths = new HashSet<>();
    /**
     * Folders taken off the filter through the restore dialog; handed to saveServerIgnoreFilter in
     * onDetach.
     */
    private Set<String> restoredPaths = new HashSet<>();
    private CharSequence originalTitle;
    /**
     * Set only when a filtered folder is restored, and it alone decides whether onDetach saves
     * anything.
     */
    private boolean modified = false;
    /**
     * Null until the first fetchList, which queries once and reuses the result for every later
     * folder.
     */
    private Set<String> scannedPaths = null;
    private TextView pathTextView;
    private FolderAdapter folderAdapter;

    /**
     * Returns false when getParentPath gives null, meaning the top has been reached and the back
     * press is not consumed.
     */
    public boolean navigateUp() {
        String parentPath = getParentPath();
        if (parentPath != null) {
            setCurrentPath(parentPath);
            return true;
        }
        return false;
    }

    public boolean handleBackPressed() {
        return navigateUp();
    }

    /**
     * Returns the folder one level up, File.separator for the list of roots, or null when there is
     * nowhere to go. With currentPath "/storage/emulated/0/Music/" the search starts at length-2
     * to skip the trailing separator, finds the separator before "Music", and the substring keeps
     * it, giving "/storage/emulated/0/". At File.separator itself the result stays null.
     */
    private String getParentPath() {
        String parentPath = null;
        if (!currentPath.equals(File.separator)) {
            // The +1 keeps the trailing separator, so the parent has the same form as currentPath.
            parentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator, currentPath.length() - 2) + 1);
            if (sdcardRoots.size() > 1) {
                // going above a storage root leads back to the list of roots
                boolean contain = false;
                for (String path : sdcardRoots) {
                    if (path.contains(parentPath) && !path.equals(parentPath)) {
                        contain = true;
                        break;
                    }
                }
                // With roots "/storage/emulated/0/" and "/storage/sdcard1/", going up from
                // "/storage/emulated/0/" gives "/storage/emulated/", which lies inside the first
                // root, so the result becomes File.separator.
                parentPath = contain ? File.separator : parentPath;
            } else if (sdcardRoots.size() == 1) {
                // a single storage root cannot be left
                boolean aboveRoot = sdcardRoots.get(0).contains(parentPath) && !sdcardRoots.get(0).equals(parentPath);
                // With the one root "/storage/emulated/0/", the parent of the root is
                // "/storage/emulated/", which is inside the root string but not equal to it, so
                // null is returned and browsing stays at the root.
                parentPath = aboveRoot ? null : parentPath;
            } else {
                // No storage roots leaves nothing to go up to.
                parentPath = null;
            }
        }
        return parentPath;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The title is kept before it is replaced so onDetach can put it back.
        originalTitle = getActivity().getTitle();
        getActivity().setTitle(R.string.localMusicScanCustom);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().setTitle(originalTitle);
        // Checking or unchecking folders never sets modified; only restoring a filtered folder
        // does.
        if (modified) {
            //保存配置
            AppPreferences.setLocalMusicPathFilter(excludedPaths);
            //取消屏蔽云端缓存数据
            AppPreferences.saveServerIgnoreFilter(restoredPaths, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //是否全选
        if (folderAdapter == null) {
            return;
        }
        // An empty list never counts as fully selected. In the loop, excluded folders are skipped
        // because they can never be checked.
        boolean allSelected = !folderAdapter.isEmpty();
        for (Pair<String, Integer> pair : folderAdapter.getItems()) {
            if (!selectedPaths.contains(pair.first) && !excludedPaths.contains(pair.first)) {
                allSelected = false;
                break;
            }
        }
        // The title is the only record of which action item 1 performs next; onOptionsItemSelected
        // reads it back.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE,
                allSelected ? R.string.localMusicAllCancel : R.string.localMusicAll), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 1) {
            // The title picks the direction, so it must match the selection; each checkbox change
            // and each load call invalidateOptionsMenu to rebuild it.
            if (item.getTitle().equals(getString(R.string.localMusicAllCancel))) {
                // Only folders in the current list are unselected; selections made in other
                // folders stay.
                for (Pair<String, Integer> pair : folderAdapter.getItems()) {
                    selectedPaths.remove(pair.first);
                }
                item.setTitle(getString(R.string.localMusicAll));
            } else {
                for (Pair<String, Integer> pair : folderAdapter.getItems()) {
                    // Excluded folders are left out so select-all never selects a folder the user
                    // cannot see checked.
                    if (!excludedPaths.contains(pair.first)) {
                        selectedPaths.add(pair.first);
                    }
                }
                item.setTitle(getString(R.string.localMusicAllCancel));
            }
            folderAdapter.notifyDataSetChanged();
        }

        // Returns true for every item, including ids other than 1.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // A separator is added to each root so the roots match the separator-terminated paths
        // compared in fetchList and getParentPath.
        List<String> temp = NeteaseMusicUtils.getSdcardPaths(false);
        for (int i = 0; i < temp.size(); i++) {
            sdcardRoots.add(temp.get(i) + File.separator);
        }
        // Several roots start at the virtual level that lists them; a single root opens directly.
        if (sdcardRoots.size() > 1) {
            currentPath = File.separator;
        } else if (sdcardRoots.size() == 1) {
            currentPath = sdcardRoots.get(0);
        } else {
            // With no storage the fragment removes itself, shows a toast and returns no view, so
            // the rest of setup never runs.
            getActivity().getSupportFragmentManager().popBackStack();
            PlaybackDialogs.showToastResId(R.string.sdcardDisable);
            return null;
        }
        // Replaces the empty set with the stored filter before any row is bound.
        excludedPaths = AppPreferences.getLocalMusicPathFilter();
        View view = inflater.inflate(R.layout.fragment_localmusic_customscan, container, false);
        applyBackground(view);
        View scanBtn = view.findViewById(R.id.scanBtn);
        scanBtn.setBackgroundResource(getThemeManager().isNightTheme() ? R.drawable.list_selector_white_night : R.drawable.list_selector_white);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scan needs at least one selected folder.
                if (selectedPaths.size() == 0) {
                    PlaybackDialogs.showToastResId(R.string.localMusicPleaseSelectFolder);
                } else {
                    // Two back-stack entries are popped before the selection is saved and the scan
                    // is opened.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                    AppPreferences.setCustomScanFolders(selectedPaths);
                    FragmentStatusBar.openScan((BaseActivity) getActivity(), selectedPaths);
                }
            }
        });
        pathListView = (PagerListView<Pair<String, Integer>>) view.findViewById(R.id.pagerListview);
        pathTextView = (TextView) view.findViewById(R.id.folderUpBtn);
        pathTextView.setBackgroundResource(getThemeManager().isNightTheme() ? R.drawable.list_selector_white_night : R.drawable.list_selector_white);
        pathTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the path text goes up like a back press, and does nothing at the top.
                String parentPath = getParentPath();
                if (parentPath != null) {
                    setCurrentPath(parentPath);
                }
            }
        });
        pathListView.addEmptyToast();
        setEmptyToast(pathListView.getEmptyToast());
        folderAdapter = new FolderAdapter(getActivity());
        pathListView.setAdapter(folderAdapter);
        pathListView.setDataLoader(new PagerListView.DataLoader<Pair<String, Integer>>() {
            @Override
            public List<Pair<String, Integer>> fetchList() {
                // The music path query is made once, on the first load, then reused while
                // browsing.
                if (scannedPaths == null) {
                    scannedPaths = ScanMusicActivity.queryAllMusicPaths(getActivity());
                }
                List<String> subPaths;
                if (currentPath.equals(File.separator)) {
                    // At the root level the list is sdcardRoots itself, so the sort below also
                    // reorders sdcardRoots in place.
                    subPaths = sdcardRoots;
                } else {
                    File currentFolder = new File(currentPath);
                    String[] fileNames = currentFolder.list();
                    // File.list returns null when the folder cannot be read; the exception ends
                    // the load and leads to onLoadError.
                    if (fileNames == null) {
                        throw new RuntimeException("can't read folder:" + currentPath);
                    }
                    subPaths = new ArrayList<>();
                    for (int i = 0; i < fileNames.length; i++) {
                        String name = fileNames[i];
                        // Entries starting with "." are skipped. The path is built by
                        // concatenation, which depends on currentPath ending with a separator.
                        if (!name.startsWith(".")) {
                            String path = currentPath + name;
                            File file = new File(path);
                            if (file.isDirectory()) {
                                // The trailing separator makes the contains check below match
                                // whole folder names: "/s/Music/" is not found in
                                // "/s/Music2/a.mp3".
                                subPaths.add(path + File.separator);
                            }
                        }
                    }
                }
                // Each scanned path adds one to every subfolder it contains; two entries under
                // "/s/Music/" give that folder a count of 2.
                ArrayMap<String, Integer> temp = new ArrayMap<>();
                for (String scannedPath : scannedPaths) {
                    for (String subPath : subPaths) {
                        if (scannedPath.contains(subPath)) {
                            if (temp.containsKey(subPath)) {
                                temp.put(subPath, temp.get(subPath) + 1);
                            } else {
                                temp.put(subPath, 1);
                            }
                        }
                    }
                }
                // Folders are ordered by name, ignoring case.
                Collections.sort(subPaths, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return compareStrings(lhs, rhs);
                    }

                    public int compareStrings(String str1, String str2) {
                        return str1.compareToIgnoreCase(str2);
                    }
                });
                List<Pair<String, Integer>> result = new ArrayList<>();
                for (String subPath : subPaths) {
                    // Folders with no music path under them get a count of 0.
                    result.add(Pair.create(subPath, temp.containsKey(subPath) ? temp.get(subPath) : 0));
                }
                return result;
            }

            @Override
            public void onDataLoaded(PagerListView<Pair<String, Integer>> listView, List<Pair<String, Integer>> data) {
                // The whole folder is fetched at once, so paging is stopped; the menu is rebuilt
                // so the select-all title matches the new rows.
                listView.markNoMoreData();
                ((BaseActivity) getActivity()).invalidateOptionsMenu();
            }

            @Override
            public void onLoadError(Throwable error) {
                // A failed load shows the error both in the empty list and as a toast.
                pathListView.showEmptyResource(R.string.localMusicWalkFolderError);
                PlaybackDialogs.showToastResId(R.string.localMusicWalkFolderError);
            }
        });
        // First load, at the starting path chosen above.
        setCurrentPath(currentPath);
        return view;
    }

    /**
     * currentPath must be set before loadData because fetchList reads it; clearData drops the
     * previous folder's rows first.
     */
    private void setCurrentPath(String path) {
        currentPath = path;
        pathListView.clearData();
        pathListView.loadData();
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
        pathTextView.setText(path);
    }

    @Override
    protected void loadData(Bundle savedData) {
    }

    /**
     * Draws one row per folder; the row's state is read from and written to the fragment's sets
     * rather than held in the adapter.
     */
    class FolderAdapter extends BaseListAdapter<Pair<String, Integer>> {

        public FolderAdapter(Context context) {
            super(context);
        }

        /**
         * Looks up a row's views once per inflated view and rebinds them for each position.
         */
        class FolderViewHolder {

            private View itemView;
            private CheckBox checkBox;
            private CustomThemeTextView directoryNameView;
            private CustomThemeTextView alreadyFilterView;
            private CustomThemeTextView musicCountView;
            private ImageView iconView;

            public FolderViewHolder(View v) {
                itemView = v;
                alreadyFilterView = (CustomThemeTextView) v.findViewById(R.id.alreadFilter);
                directoryNameView = (CustomThemeTextView) v.findViewById(R.id.directoryName);
                directoryNameView.setTextColorOriginal(NeteaseMusicUtils.createColorStateList(context, LocalMusicCustomScanFragment.this.getResources().getColor(R.color.theme_color_c3_333), null, 0xff999999));
                musicCountView = (CustomThemeTextView) v.findViewById(R.id.musicCount);
                musicCountView.setTextColorOriginal(NeteaseMusicUtils.createColorStateList(context, LocalMusicCustomScanFragment.this.getResources().getColor(R.color.theme_color_c5_888), null, 0xff999999));
                checkBox = (CheckBox) v.findViewById(android.support.design.R.id.checkbox);
                iconView = (ImageView) v.findViewById(R.id.icon);
                iconView.setImageDrawable(NeteaseMusicUtils.createStateListDrawable(context, R.drawable.scan_icn_folder, 0, 0, R.drawable.scan_icn_folder_dis));
            }

            /**
             * Binds the row at position: name, count, checkbox state, enabled state and click
             * handling for its path.
             */
            public void bind(int position) {
                final Pair<String, Integer> item = getItem(position);
                final String path = item.first;
                // The cast requires the host activity to be a ScanMusicActivity; when the map has
                // a name for the path it is shown in parentheses after the folder name.
                String nickTag = ((ScanMusicActivity) getActivity()).getPathNameMap().get(path);
                // The trailing separator is dropped before the folder name is taken.
                String folderPath = path.substring(0, path.length() - 1);
                directoryNameView.setText(FileUtils.getFileName(folderPath) + (nickTag == null ? "" : (" (" + nickTag + ")")));
                musicCountView.setText(getFormattedString(R.string.musicNum, item.second));
                // The old listener is removed first, so setting the checked state for this row
                // does not change selectedPaths for the path bound to a recycled view.
                checkBox.setOnCheckedChangeListener(null);
                if (selectedPaths.contains(path)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                // Excluded folders are disabled, and the rest of bind and the click handler read
                // directoryNameView's enabled state as the excluded flag.
                directoryNameView.setEnabled(!excludedPaths.contains(path));
                iconView.setEnabled(directoryNameView.isEnabled());
                musicCountView.setEnabled(directoryNameView.isEnabled());
                checkBox.setVisibility(directoryNameView.isEnabled() ? View.VISIBLE : View.GONE);
                alreadyFilterView.setVisibility(directoryNameView.isEnabled() ? View.GONE : View.VISIBLE);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedPaths.add(path);
                        } else {
                            selectedPaths.remove(path);
                        }
                        // The menu is rebuilt so the select-all title matches the selection.
                        ((BaseActivity) getActivity()).invalidateOptionsMenu();
                    }
                });
                // A disabled (excluded) row offers to restore the folder; an enabled row opens the
                // folder when it has a subfolder and toggles its checkbox otherwise.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 屏蔽目录，显示为置灰状态，无复选框
                        if (!directoryNameView.isEnabled()) {
                            DialogHelper.showSimpleActionDialog(getActivity(),
                                    R.string.localMusicRestoreFilter,
                                    R.string.localMusicRestoreFilterDesc,
                                    R.string.restore,
                                    R.string.cancel,
                                    new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                            super.onPositive(dialog);
                                            // Restoring sets modified so onDetach saves the
                                            // filter, and the path is recorded for
                                            // saveServerIgnoreFilter.
                                            modified = true;
                                            excludedPaths.remove(path);
                                            restoredPaths.add(path);
                                            //去屏蔽目录默认选中
                                            selectedPaths.add(path);
                                            // Rebinding shows the row as enabled and checked.
                                            notifyDataSetChanged();
                                        }
                                    }
                            );
                        } else {
                            boolean hasSub = false;
                            // listFiles returns null when the folder cannot be read, which shows a
                            // toast instead.
                            File[] subFiles = new File(path).listFiles();
                            if (subFiles != null) {
                                for (File subFile : subFiles) {
                                    if (subFile.isDirectory()) {
                                        hasSub = true;
                                        break;
                                    }
                                }
                                if (hasSub) {
                                    setCurrentPath(path);
                                } else {
                                    // performClick toggles the checkbox, whose listener updates
                                    // selectedPaths and the menu.
                                    checkBox.performClick();
                                }
                            } else {
                                PlaybackDialogs.showToastResId(R.string.localMusicWalkFolderError);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public View getView(int position, View v, ViewGroup viewGroup) {
            FolderViewHolder holder = null;
            // A view with no tag gets a new row and holder; otherwise its stored holder is reused.
            if (v == null || v.getTag() == null) {
                v = LayoutInflater.from(context).inflate(R.layout.localmusic_customscan_item, null);
                holder = new FolderViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (FolderViewHolder) v.getTag();
            }
            holder.bind(position);
            return v;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

}
