/*
 * Shows local songs inside ScanMusicActivity, either as the main list or as a stacked selection or
 * delete page, and drives playback, adding to playlists, uploading, deleting and quality upgrades
 * from it. onCreateView wires the views and bottom buttons and installs a PagerListView data
 * loader, and loadData reads the arguments, configures the adapter and starts the load. The loader
 * either re-sorts a copy of a passed-in musicList or asks the activity to load songs in batches,
 * pushing each batch to the adapter on the UI thread. The nested LocalMusicAdapter holds the rows
 * and a position-keyed selection map that the bottom buttons, select-all and delete paths read.
 * Fragments find each other by the tags "LocalMusicListChooseFragmentTag" and
 * "LocalMusicListOtherChooseFragmentTag".
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.dao.LocalMusicDao;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.download.model.UploadHelper;
import com.netease.cloudmusic.service.upgrade.ImageLyricManager;
import com.netease.cloudmusic.service.upgrade.TotalUpgradeManager;
import com.netease.cloudmusic.task.DeleteLocalMusicTask;
import com.netease.cloudmusic.theme.ui.CustomThemeIconImageView;
import com.netease.cloudmusic.theme.ui.CustomThemeLinearLayout;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuItem;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.FeatureDialog;
import com.netease.cloudmusic.ui.IndexBar;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.MusicInfoComparator;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements ScanMusicActivity.Sortable, so the activity can change the sort order through
 * applySort.
 */
public class LocalMusicFragment extends BaseFragment implements
        ScanMusicActivity.Sortable {

    /**
     * Read from the keyAllowSelect argument in loadData. A value of 2 sorts rows by album disc and
     * track and links to albums, 1 links to the first artist, and 3 makes hasValidLink return
     * false.
     */
    private int listType;

    /**
     * Current sort type. It stays -1 until onCreateView reads it from AppPreferences key 1, and
     * applySort writes it back under the same key. It is also passed to the adapter, to
     * loadMusicList and to sortByPinyin.
     */
    private int sourceType = -1;

    /**
     * Set from keyEditMode. When true, the play-all header stays hidden, the bottom buttons show,
     * and an empty load pops this fragment off the back stack.
     */
    private boolean isSelectMode;

    /**
     * Set from keyShowAll and only forwarded to adapter.setShowPlayAll.
     */
    private boolean isSingleChoice;

    private LocalMusicAdapter adapter;

    private PagerListView<LocalMusicInfo> localMusicList;

    private IndexBar sideBar;

    private ViewGroup emptyView;

    /**
     * Set from keyCanDelete. It hides the two add buttons and selects the delete callback that
     * updates the fragment tagged "LocalMusicListOtherChooseFragmentTag".
     */
    private boolean isDeleteMode;

    /**
     * Id of the thread that most recently ran fetchList. Batch callbacks compare the delivering
     * thread with it, so batches from an older load are ignored once a newer fetch has started.
     */
    private long loaderThreadId = 0;

    private ViewGroup managePlaylistContainer;

    private TextView musicsCountText;

    private CustomThemeTextView addToPlaylistBtn;

    private CustomThemeTextView addToNextPlayBtn;

    private CustomThemeTextView delPlaylistBtn;

    private CustomThemeTextView uploadToCloudBtn;

    private View playAllHeader;

    /**
     * Holds either the list passed under keyMusicList or the list most recently loaded through the
     * activity. After a load it is re-sorted by pinyin and becomes the adapter's content. The edit
     * button serializes it into the stacked fragment's arguments.
     */
    private List<LocalMusicInfo> musicList;

    /**
     * Title that onDetach puts back on the activity. It comes from keyExtra, or from the
     * activity's title when that key is absent.
     */
    private String title = null;

    /**
     * Forwarded once to loadMusicList and then cleared. applySort sets it when the sort type
     * actually changes, and setLoaded sets it in every case.
     */
    private boolean needReload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {

        View localmusicListLayout = inflater.inflate(
                R.layout.fragment_localmusic_identify_choose, container, false);

        setupBaseViews(localmusicListLayout);

        // Restores the sort type saved by applySort, so the list reopens in the order the user
        // last picked.
        sourceType = AppPreferences.getInt(1);

        managePlaylistContainer = (ViewGroup) localmusicListLayout
                .findViewById(R.id.managePlaylistBtnContainer);
        // Kept hidden until loadData finds select or delete mode. Batch download is hidden for
        // good.
        managePlaylistContainer.setVisibility(View.GONE);
        addToNextPlayBtn = (CustomThemeTextView) managePlaylistContainer
                .findViewById(R.id.addToNextPlayTextBtn);
        addToPlaylistBtn = (CustomThemeTextView) managePlaylistContainer
                .findViewById(R.id.addToPlayListTextBtn);
        delPlaylistBtn = (CustomThemeTextView) managePlaylistContainer
                .findViewById(R.id.delPlaylistTextBtn);
        managePlaylistContainer.findViewById(R.id.batchDownloadTextBtn)
                .setVisibility(View.GONE);

        // The upload button is inflated from its stub only on non-custom builds. Otherwise
        // uploadToCloudBtn stays null and applyBottomButtonTheme receives null in that slot.
        if (!NeteaseMusicUtils.isCustomBuild()) {
            ViewStub uploadStub = (ViewStub) managePlaylistContainer
                    .findViewById(R.id.uploadToPrivateCloudStub);
            uploadToCloudBtn = (CustomThemeTextView) uploadStub.inflate();
            uploadToCloudBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogWriter.logEvent("n11a9");

                    // getCheckedCount counts only map entries set to true, so rows that were
                    // unchecked, and so stored as false, do not count as selected.
                    if (adapter.getCheckedCount() == 0) {
                        PlaybackDialogs.showToast(R.string.localMusicNoMusicSelected);
                    } else {
                        UploadHelper.uploadToCloud(getActivity(),
                                (ArrayList) getSelectedMusics());
                    }
                }
            });
        }

        BaseManageMusicFragment.applyBottomButtonTheme(addToNextPlayBtn,
                addToPlaylistBtn, delPlaylistBtn, null, uploadToCloudBtn);

        addToNextPlayBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogWriter.logEvent("n11a1");

                // Returns without a toast when BaseManageMusicFragment reports that adding to play
                // is blocked. The selection check runs only after that gate.
                if (BaseManageMusicFragment.isAddToPlayBlocked()) {
                    return;
                }

                if (adapter.getCheckedCount() == 0) {
                    PlaybackDialogs.showToast(getActivity(),
                            R.string.localMusicNoMusicSelected);
                } else {
                    // The selection is copied into an ArrayList<MusicInfo> for addToNextPlay,
                    // together with the adapter's local-source PlayExtraInfo.
                    List<LocalMusicInfo> selectedItems = getSelectedMusics();
                    PlayControlActivity.addToNextPlay(getActivity(),
                            new ArrayList<MusicInfo>(selectedItems),
                            adapter.createPlayExtraInfo(), null, false);
                }
            }
        });
        addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("n11a2");

                // A restriction prompt from PlaybackDialogs ends the click before any selection or
                // edit-mode check.
                if (PlaybackDialogs.promptIfRestricted(getActivity()))
                    return;

                // While the activity is in edit mode, adding is refused with a toast that names
                // the blocking job in a fixed priority: a running quality upgrade first, then the
                // image and lyric job, then a generic wait message.
                if (((ScanMusicActivity) getActivity()).isInEditMode()) {
                    if (TotalUpgradeManager.isUpgrading()) {
                        PlaybackDialogs
                                .showToast(R.string.localMusicUpgradingAndWait);
                    } else if (ImageLyricManager.isRunning()) {
                        PlaybackDialogs
                                .showToast(R.string.getLIGettingHintForScanActivity);
                    } else {
                        PlaybackDialogs
                                .showToast(R.string.localMusicAddToPlaylistAndWait);
                    }
                    return;
                }

                if (adapter.getCheckedCount() == 0) {
                    PlaybackDialogs.showToast(getActivity(),
                            R.string.localMusicNoMusicSelected);
                } else {
                    // The network check happens only after a non-empty selection is confirmed.
                    // AddToPlayListActivity receives the checked ids rather than the items, with
                    // mode 1 and the activity's own intent.
                    LogWriter.logEvent("d1322");
                    if (!NeteaseMusicUtils.isNetworkAvailable()) {
                        PlaybackDialogs.showToast(getActivity(), R.string.noNetwork);
                        return;
                    }

                    AddToPlayListActivity.start(getActivity(),
                            1,
                            new ArrayList<Long>(adapter.getCheckedIds()), getActivity()
                                    .getIntent());
                }
            }

        });
        delPlaylistBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogWriter.logEvent("n11a5");

                if (adapter.getCheckedCount() == 0) {
                    PlaybackDialogs.showToast(getActivity(),
                            R.string.localMusicNoMusicSelected);
                    return;
                }

                // Two delete flows. In delete mode the deleted ids are removed from the fragment
                // tagged "LocalMusicListOtherChooseFragmentTag". Otherwise this fragment removes
                // its own checked rows and then updates that other fragment if it exists.
                if (isDeleteMode) {
                    List<LocalMusicInfo> selectedItems = getSelectedMusics();
                    if (selectedItems.size() == 0) {
                        PlaybackDialogs.showToast(getActivity(),
                                R.string.localMusicNoMusicSelected);
                        return;
                    }
                    ScanMusicActivity activity = (ScanMusicActivity) getActivity();
                    DeleteLocalMusicTask task = new DeleteLocalMusicTask(
                            getActivity(),
                            new DeleteLocalMusicTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean succ,
                                                     Set<Long> deletedIds, int failedCount) {
                                    // The task reports back asynchronously, so the callback
                                    // returns early when the activity is already gone, before any
                                    // getActivity call.
                                    if (isActivityGone()) {
                                        return;
                                    }
                                    if (succ) {
                                        ((ScanMusicActivity) getActivity())
                                                .refreshFragments();

                                        // After removing the deleted ids from the other list and
                                        // finishing action mode, an empty other list pops the back
                                        // stack. The user then leaves a page with no songs.
                                        LocalMusicFragment localMusicFragment = (LocalMusicFragment) getActivity()
                                                .getSupportFragmentManager()
                                                .findFragmentByTag(
                                                        "LocalMusicListOtherChooseFragmentTag");
                                        localMusicFragment
                                                .removeMusics(deletedIds);
                                        ((ScanMusicActivity) getActivity())
                                                .finishActionMode();

                                        if (localMusicFragment.getAllMusics()
                                                .size() == 0) {
                                            getActivity()
                                                    .getSupportFragmentManager()
                                                    .popBackStack();
                                        }
                                    }

                                    // Picks the toast from two flags. For example, succ true with
                                    // failedCount 2 gives delFailDueToPermission, succ true with 0
                                    // gives delSuc, and succ false gives delFail whatever the
                                    // count.
                                    PlaybackDialogs
                                            .showToast(getActivity(),
                                                    succ ? (failedCount > 0 ? R.string.delFailDueToPermission
                                                            : R.string.delSuc)
                                                            : R.string.delFail);
                                }
                            });

                    ScanMusicActivity.confirmDelete(getActivity(), task,
                            selectedItems);
                } else {
                    ScanMusicActivity activity = (ScanMusicActivity) getActivity();
                    DeleteLocalMusicTask task = new DeleteLocalMusicTask(
                            getActivity(),
                            new DeleteLocalMusicTask.DeleteCallback() {

                                @Override
                                public void onResult(boolean succ,
                                                     Set<Long> deletedIds, int failedCount) {
                                    if (isActivityGone()) {
                                        return;
                                    }
                                    if (succ) {
                                        // Removes by this adapter's checked ids before
                                        // refreshFragments. The other fragment is then trimmed by
                                        // the ids the task reports, with a null check because it
                                        // may not be on the stack.
                                        removeMusics(adapter.getCheckedIds());

                                        ((ScanMusicActivity) getActivity())
                                                .refreshFragments();

                                        LocalMusicFragment localMusicFragment = (LocalMusicFragment) getActivity()
                                                .getSupportFragmentManager()
                                                .findFragmentByTag(
                                                        "LocalMusicListOtherChooseFragmentTag");
                                        if (localMusicFragment != null) {
                                            localMusicFragment
                                                    .removeMusics(deletedIds);
                                        }
                                    }

                                    PlaybackDialogs
                                            .showToast(getActivity(),
                                                    succ ? (failedCount > 0 ? R.string.delFailDueToPermission
                                                            : R.string.delSuc)
                                                            : R.string.delFail);
                                }
                            });

                    // The task and the currently checked items go to
                    // ScanMusicActivity.confirmDelete, which receives the task to run.
                    ScanMusicActivity.confirmDelete(getActivity(), task,
                            adapter.getCheckedItems());
                }
            }
        });

        sideBar = (IndexBar) localmusicListLayout.findViewById(R.id.sideBar);
        // The index bar starts disabled and hidden. onDataLoaded enables it only when rows exist
        // and the sort is not by time.
        sideBar.setEnabled(false);
        sideBar.setTextView((TextView) localmusicListLayout
                .findViewById(R.id.indexText));
        sideBar.setVisibility(View.GONE);

        sideBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogWriter.logEvent("d1310");
                }

                // Returning false leaves the touch to IndexBar's own handling. This listener only
                // logs the press.
                return false;
            }
        });

        emptyView = (ViewGroup) localmusicListLayout
                .findViewById(android.R.id.empty);

        View scanBtn = emptyView.findViewById(R.id.localmusicScanBtn);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("d1390");
                // The scan button in the empty view starts a scan through FragmentStatusBar with
                // the hosting activity.
                FragmentStatusBar.startScan((BaseActivity) getActivity());
            }
        });

        localMusicList = (PagerListView<LocalMusicInfo>) localmusicListLayout
                .findViewById(R.id.sdCardSongList);

        // Inflated with no parent because it is attached below as a list header, not to a layout.
        playAllHeader = inflater
                .inflate(R.layout.new_playall_area, null);
        playAllHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("d1311");
                // Collects every adapter row in display order. A list longer than
                // MAX_PLAY_LIST_SIZE is cut down by limitList before playback starts with mode 2.
                if (adapter.getCount() > 0) {
                    ArrayList<MusicInfo> playList = new ArrayList<MusicInfo>();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        playList.add(adapter.getItem(i));
                    }
                    if (playList.size() > NeteaseMusicUtils.MAX_PLAY_LIST_SIZE) {
                        playList = NeteaseMusicUtils
                                .limitList(playList);
                    }
                    PlayerActivity.playMusicList(getActivity(), playList,
                            adapter.createPlayExtraInfo(),
                            2);
                } else {
                    PlaybackDialogs.showToast(R.string.noMusicToPlay);
                }
            }
        });

        musicsCountText = (TextView) playAllHeader
                .findViewById(R.id.musicsCount);
        ImageView managePlayListImg = (ImageView) playAllHeader
                .findViewById(R.id.managePlayListImg);

        managePlayListImg.setImageDrawable(NeteaseMusicUtils
                .getTintedDrawable(getActivity(), R.drawable.list_icn_mng,
                        -1, -1,
                        R.drawable.list_icn_mng_dis));

        managePlayListImg.setVisibility(View.VISIBLE);
        managePlayListImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("n11a");

                // Editing needs a loaded musicList; a null or empty list only shows a toast.
                if (musicList == null || musicList.size() == 0) {
                    PlaybackDialogs.showToast(R.string.noMusicToEdit);
                } else {
                    // Uses the same edit-mode refusal and toast priority as the add-to-playlist
                    // button.
                    if (((ScanMusicActivity) getActivity()).isInEditMode()) {
                        if (TotalUpgradeManager.isUpgrading()) {
                            PlaybackDialogs
                                    .showToast(R.string.localMusicUpgradingAndWait);
                        } else if (ImageLyricManager.isRunning()) {
                            PlaybackDialogs
                                    .showToast(R.string.getLIGettingHintForScanActivity);
                        } else {
                            PlaybackDialogs
                                    .showToast(R.string.localMusicAddToPlaylistAndWait);

                        }
                        return;
                    }

                    ScanMusicActivity activity = (ScanMusicActivity) getActivity();

                    // Maps the current tab to the new fragment's arguments. Tab 0 sets keyShowAll,
                    // tabs 1 and 2 pass keyType 1 and 2, and any other tab passes 3. For example,
                    // tab 4 gives keyType 3.
                    int tabIndex = activity.getCurrentTab();

                    Bundle bundle = new Bundle();

                    bundle.putBoolean(ScanMusicActivity.IntentKeys.keyEditMode,
                            true);

                    if (tabIndex == 0) {
                        bundle.putBoolean(
                                ScanMusicActivity.IntentKeys.keyShowAll, true);
                    } else {
                        bundle.putSerializable(
                                ScanMusicActivity.IntentKeys.keyType,
                                tabIndex == 1 ? 1 : tabIndex == 2 ? 2
                                        : 3);
                    }

                    bundle.putSerializable(
                            ScanMusicActivity.IntentKeys.keyMusicList,
                            (Serializable) musicList);
                    // The current activity title travels under keyExtra, so the stacked fragment
                    // restores it in onDetach when it is popped.
                    bundle.putString(ScanMusicActivity.IntentKeys.keyExtra,
                            getActivity().getTitle().toString());

                    Fragment fragment = Fragment.instantiate(getActivity(),
                            LocalMusicFragment.class.getName(), bundle);

                    // The new fragment is added rather than replacing this one, so this list stays
                    // underneath. Back-stack entry lets back navigation remove it. The
                    // state-loss-tolerant commit avoids an exception if state was already saved.
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.localMusicContainer, fragment,
                                    "LocalMusicListChooseFragmentTag")
                            .addToBackStack(null).commitAllowingStateLoss();
                    // Action mode starts right after the commit, so the activity's selection UI
                    // appears together with the edit page.
                    activity.startActionMode();
                }
            }
        });

        // The header is added before setAdapter, because ListView on older Android releases
        // rejects header views added after an adapter is set.
        localMusicList.addHeaderView(playAllHeader);
        localMusicList.onHeaderAdded();

        adapter = new LocalMusicAdapter(getActivity(),
                localMusicList, sideBar, playAllHeader);
        adapter.setSourceType(sourceType);
        // getSelectedId returns the id of the playing song, or 0 if none. Only the fragment tagged
        // "LocalMusicListOtherChooseFragmentTag" marks that song.
        long playingId = ((ScanMusicActivity) getActivity()).getSelectedId();
        if ("LocalMusicListOtherChooseFragmentTag"
                .equals(getTag())) {
            if (playingId != 0) {
                adapter.setPlayingId(playingId);
            }
        }

        // Set after the playing id, so the first rows draw with the playing mark already known.
        localMusicList.setAdapter(adapter);

        localMusicList.setDataLoader(this,
                new PagerListView.DataLoader<LocalMusicInfo>() {

                    @Override
                    public List<LocalMusicInfo> fetchList() {
                        // Recorded at the start of every fetch. Batches delivered for an earlier
                        // fetch stop matching this id and are dropped on the UI thread.
                        loaderThreadId = Thread.currentThread().getId();
                        List<LocalMusicInfo> newData = Collections.emptyList();

                        // Re-sort path: taken when this is not the pager-page fragment and either
                        // the current tab is not 0 or the tag is not
                        // "LocalMusicListChooseFragmentTag". The sorted copy of musicList is
                        // returned to the pager. Every other case loads from the activity.
                        if (isNotSwitcherTab()
                                && (((ScanMusicActivity) getActivity())
                                .getCurrentTab() != 0 || !getTag()
                                .equals("LocalMusicListChooseFragmentTag"))) {
                            newData = new ArrayList<LocalMusicInfo>();
                            // Copies musicList so sorting does not reorder the list other code
                            // holds.
                            newData.addAll(musicList);

                            // Album mode sorts by disc and track through Album.sortAlbumByCdAndNo;
                            // every other list type uses the category comparator below.
                            if (listType == 2) {
                                Album.sortAlbumByCdAndNo(newData);
                            } else {
                                // names starting with A-Z come before other characters
                                Collections.sort(newData, new Comparator() {
                                    @Override
                                    public int compare(Object lhs, Object rhs) {
                                        return compareByCategory(
                                                (LocalMusicInfo) lhs,
                                                (LocalMusicInfo) rhs);
                                    }

                                    public int compareByCategory(
                                            LocalMusicInfo lhs,
                                            LocalMusicInfo rhs) {
                                        // Compares the first code point of each category
                                        // character; 65 to 90 is the range 'A' to 'Z'.
                                        int lhsCode = lhs.getCategoryChar()
                                                .codePointAt(0);
                                        int rhsCode = rhs.getCategoryChar()
                                                .codePointAt(0);

                                        boolean isLhsEnglish = (lhsCode >= 65 && lhsCode <= 90);
                                        boolean isRhsEnglish = (rhsCode >= 65 && rhsCode <= 90);

                                        // Letters come before everything else. For example, "B"
                                        // (66) against "#" (35) returns -1, so B sorts first.
                                        if (!isLhsEnglish && isRhsEnglish) {
                                            return 1;
                                        } else if (isLhsEnglish
                                                && !isRhsEnglish) {
                                            return -1;
                                        }

                                        // Inside the same group the order is by code point. For
                                        // example, "C" against "A" gives 67 - 65 = 2, so A comes
                                        // first.
                                        int result = lhsCode - rhsCode;
                                        if (result == 0) {
                                            result = rhsCode - lhsCode;
                                        }
                                        return result;
                                    }
                                });
                            }
                        } else {
                            // Receives partial results while loadMusicList runs and applies them
                            // to the adapter, so rows appear before loading ends.
                            LocalMusicDao.BatchCallback callback = new LocalMusicDao.BatchCallback() {
                                @Override
                                public void onBatchLoaded(
                                        final List<LocalMusicInfo> batch,
                                        final boolean defaultOrder) {

                                    // Captures the delivering thread's id before switching to the
                                    // UI thread, where Thread.currentThread would be the main
                                    // thread.
                                    final long threadId = Thread
                                            .currentThread().getId();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Applies the batch only if it came from the latest
                                            // fetch thread and the list is still loading, so a
                                            // slower earlier load cannot overwrite newer rows.
                                            if (threadId == loaderThreadId
                                                    && localMusicList
                                                    .isLoading()) {

                                                // A batch in default order replaces all rows, and
                                                // any other batch is appended with addAll2.
                                                if (defaultOrder) {
                                                    adapter.replaceAll(batch);
                                                } else {
                                                    adapter.addAll2(batch);
                                                }

                                                // Once any row exists, the list's empty toast is
                                                // reset.
                                                if (!adapter.isEmpty()) {
                                                    localMusicList
                                                            .resetEmptyToast();
                                                }

                                                if (playAllHeader.getVisibility() != View.VISIBLE
                                                        && !isSelectMode) {
                                                    // 播放全部按钮
                                                    setPlayAllVisible(true);
                                                }
                                            }
                                        }
                                    });
                                }
                            };

                            // The total count is read on the loader thread and posted. The text is
                            // set only if the fragment is still attached when the runnable runs.
                            final int count = LocalMusicManager.getInstance()
                                    .getLocalMusicCount();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityGone() && isAdded()) {
                                        musicsCountText.setText(getResources().getString(R.string.playListInfoPlayNum, count));
                                    }
                                }
                            });
                            // The last argument is 100 while the adapter is empty and 5000 once it
                            // already has rows. needReload goes in unchanged and is cleared right
                            // after.
                            musicList =
                                    ((ScanMusicActivity) getActivity()).loadMusicList(
                                            sourceType, callback, needReload,
                                            adapter.isEmpty() ? 100 : 5000);

                            needReload = false;

                            localMusicList.markDataLoaded();
                            // The final list is re-sorted by pinyin for the current sort type and
                            // replaces whatever the batches showed, again only while attached.
                            musicList = MusicInfoComparator.sortByPinyin(sourceType, musicList);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityGone() && isAdded()) {
                                        adapter.replaceAll(musicList);
                                    }
                                }
                            });
                            // Returns an empty list because the adapter was already filled through
                            // replaceAll, so the pager has nothing further to add.
                            newData = Collections.emptyList();
                        }

                        return newData;
                    }

                    @Override
                    public void onDataLoaded(PagerListView<LocalMusicInfo> pagerListView,
                                              List<LocalMusicInfo> data) {

                        // Index bar scrolling is offered only for non-empty lists that are not
                        // sorted by time.
                        sideBar.setEnabled(!adapter.isEmpty()
                                && sourceType != LocalMusicDao.SortType.sortByTime
                        );
                        // The count is set again from the adapter after loading, replacing the
                        // total posted earlier in fetchList.
                        musicsCountText.setText(getResources()
                                .getString(R.string.playListInfoPlayNum, adapter.getCount()));
                        adapter.notifyDataSetChanged();
                        localMusicList.onLoadComplete();
                        sideBar.setListView(pagerListView);

                        // A non-empty list shows the play-all header outside select mode. It lifts
                        // the index bar by the mini player bar's stub height while that bar is
                        // visible, so the two do not overlap.
                        if (adapter.getCount() > 0) {
                            if (!isSelectMode) {
                                setPlayAllVisible(true);
                            }

                            // adjust sideBar position
                            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) sideBar
                                    .getLayoutParams();
                            layoutParam
                                    .setMargins(
                                            0,
                                            0,
                                            0,
                                            ((ScanMusicActivity) getActivity())
                                                    .isMiniBarVisible() ? localMusicList
                                                    .getMiniPlayerBarStubHeight()
                                                    : 0);
                            sideBar.setLayoutParams(layoutParam);
                        } else {
                            // An empty result closes a stacked select page, since it has nothing
                            // to act on. The main list shows the scan view instead.
                            if (isSelectMode) {
                                getActivity().getSupportFragmentManager()
                                        .popBackStackImmediate();
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            setPlayAllVisible(false);

                        }

                        // A one-shot intent extra: it is removed before the upgrade starts so
                        // later loads do not repeat it. The upgrade runs without a dialog to
                        // dismiss.
                        if (getActivity().getIntent().getBooleanExtra(
                                "YOUDAO_UPGRADE", false)) {
                            getActivity().getIntent().removeExtra(
                                    "YOUDAO_UPGRADE");
                            upgradeQualityMusic(null);
                        }

                        // Only the pager-page fragment outside select mode uses these. It scrolls
                        // once to the music id from the intent, then clears it, and reports the
                        // song count as the activity result.
                        if (!isSelectMode && !isNotSwitcherTab()) {
                            long musicId = getActivity().getIntent()
                                    .getLongExtra(
                                            ScanMusicActivity.IntentKeys.keyMusicId,
                                            0);
                            if (musicId != 0) {
                                scrollToMusic(musicId);
                                getActivity()
                                        .getIntent()
                                        .removeExtra(
                                                ScanMusicActivity.IntentKeys.keyMusicId);
                            }
                            Intent intent = new Intent();
                            intent.putExtra("localMusicCount",
                                    musicList.size());
                            getActivity().setResult(Activity.RESULT_OK, intent);
                        }

                    }

                    @Override
                    public void onLoadError(Throwable e) {
                        // On a load error the empty view stays hidden. A select page shows an
                        // error toast and pops itself.
                        emptyView.setVisibility(View.GONE);
                        if (isSelectMode) {
                            PlaybackDialogs.showToast(getActivity(), R.string.unknownErr);
                            getActivity().getSupportFragmentManager()
                                    .popBackStack();
                        }
                    }
                });

        // The mini bar listener gets the index bar's layout params, so the bar's position follows
        // the mini player as it appears or disappears.
        localMusicList.setOnMiniBarChangeListener(localMusicList
                .miniBarListenerFor(
                        (RelativeLayout.LayoutParams) sideBar.getLayoutParams(),
                        sideBar));

        handleArguments(getArguments());

        return localmusicListLayout;
    }

    /**
     * Three outcomes. An upgrade already running shows a toast, a resumable upgrade is continued
     * with no ids or pattern, and otherwise an introduction dialog offers a new upgrade.
     */
    public void showUpgradeDialog() {
        LogWriter.logEvent("d1351");

        if (TotalUpgradeManager.isUpgrading()) {
            PlaybackDialogs.showToast(getActivity(), R.string.localMusicUpgradingAndWait);
        } else if (TotalUpgradeManager.canResume()) {
            ((ScanMusicActivity) getActivity()).startUpgradeService(TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_CONTINUE, null, null);
        } else {
            final View confirmDialog = LayoutInflater.from(getActivity()).inflate(R.layout.common_introducation_dialog, null);
            final FeatureDialog dialog = new FeatureDialog(getActivity(), confirmDialog);
            ((ImageView) confirmDialog.findViewById(R.id.commonIntroducationImageView)).setImageResource(R.drawable.lay_protype_hq);
            View cancelImage = confirmDialog.findViewById(R.id.cancelImage);
            cancelImage.setVisibility(View.VISIBLE);
            TextView confirmBtn = (TextView) confirmDialog.findViewById(R.id.commonIntroducationBtnTry);
            confirmBtn.setText(R.string.localMusicUpgradeFree);
            TextView titleView = (TextView) confirmDialog.findViewById(R.id.commonIntroducationTitle);
            TextView subTitleView = (TextView) confirmDialog.findViewById(R.id.commonIntroducationSubTitle);
            TextView textInfoView = (TextView) confirmDialog.findViewById(R.id.commonIntroducationTextInfo);
            titleView.setText(R.string.upgradeMusicDir);
            subTitleView.setText(R.string.localMusicUpgradeMusicGoodOne);
            textInfoView.setVisibility(View.VISIBLE);
            cancelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("d1352");

                    // Confirm branches in order: isYoudaoBuild sends the user to login, no network
                    // rebinds the activity's views and closes the dialog, and otherwise
                    // upgradeQualityMusic runs and dismisses the dialog itself.
                    if (isYoudaoBuild()) {
                        dialog.dismiss();
                        LoginActivity.launch(getActivity());
                    } else if (!ConnectionUtils.isNetworkReady()) {
                        ((ScanMusicActivity) getActivity()).bindViews();
                        dialog.dismiss();
                    } else {
                        upgradeQualityMusic(dialog);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Static so the adapter can call it. Hidden means GONE plus -1000 top padding and zero minimum
     * height. Visible restores zero padding and the randomPlayHeight minimum.
     */
    private static void setHeaderVisible(View header, boolean visible) {
        header.setPadding(0, visible ? 0 : -1000, 0, 0);
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
        header.setMinimumHeight(visible ? header.getResources().getDimensionPixelSize(R.dimen.randomPlayHeight) : 0);
    }

    private void setPlayAllVisible(boolean visible) {
        setHeaderVisible(playAllHeader, visible);
    }

    /**
     * True unless the tag equals a fixed pager-page tag string, which identifies the fragment
     * hosted directly in the tab pager.
     */
    private boolean isNotSwitcherTab() {
        return !getTag().equals("android:switcher:2131755623:0");
    }

    /**
     * True exactly when listType is 2, the type that also drives album sorting and album links.
     */
    public boolean isAlbumMode() {
        return listType == 2;
    }

    /**
     * Refuses while a load is running, with a toast and a false return. Otherwise it saves the new
     * sort, clears the rows and forces a reload, then returns true.
     */
    @Override
    public boolean applySort(int sort) {
        boolean res = false;

        if (localMusicList.isLoading()) {
            PlaybackDialogs.showToast(R.string.plLoadDataManage);
        } else {
            // needReload is raised only when the sort type actually changes, so reapplying the
            // same sort does not request fresh data from loadMusicList.
            if (sourceType != sort) {
                needReload = true;
            }

            adapter.setSourceType(sort);

            sideBar.setEnabled(false);
            setPlayAllVisible(false);

            sourceType = sort;
            AppPreferences.putInt(1, sourceType);

            // The index bar and header were hidden above, and they return when onDataLoaded sees
            // rows.
            localMusicList.clearData();
            localMusicList.reload(true);

            res = true;
        }

        return res;
    }

    /**
     * Scans for the first song with a usable link: an album id above 0 in listType 2, or a first
     * artist id above 0 in listType 1. A null or empty list, or listType 3, gives false.
     */
    public boolean hasValidLink() {
        if (musicList == null || musicList.size() == 0 || listType == 3) {
            return false;
        }

        for (LocalMusicInfo m : musicList) {
            if (listType == 2 && m.getAlbum().getId() > 0) {
                return true;
            } else if (listType == 1 && m.getArtists().size() > 0
                    && m.getArtists().get(0).getId() > 0) {
                return true;
            }
        }

        return false;
    }

    public int getListType() {
        return listType;
    }

    /**
     * Opens the first song in list order that has a positive artist or album id for the current
     * list type. With no match the loop ends and the toast below is shown.
     */
    public void openArtistOrAlbum() {
        if (musicList == null || musicList.size() == 0) {
            return;
        }

        for (LocalMusicInfo m : musicList) {
            if (listType == 1) {
                if (m.getArtists().size() > 0
                        && m.getArtists().get(0).getId() > 0) {
                    LogWriter.logEvent("d1622");
                    ArtistActivity.start(getActivity(), m.getArtists().get(0).getId());
                    return;
                }
            } else if (listType == 2 && m.getAlbum().getId() > 0) {
                LogWriter.logEvent("d1632");
                AlbumActivity.start(getActivity(), m.getAlbum().getId());
                return;
            }
        }

        // 未找到合适的专辑或歌手
        PlaybackDialogs.showToast(R.string.artistCantFind);
    }

    /**
     * Collects the ids of every row not marked HQ and starts the total upgrade with them. The
     * dialog, when given, is dismissed in both branches.
     */
    public void upgradeQualityMusic(final Dialog dialog) {
        ArrayList<Long> musicIds = new ArrayList<Long>();

        for (LocalMusicInfo m : adapter.getItems()) {
            if (!m.isHQ()) {
                musicIds.add(m.getId());
            }
        }

        // With nothing to upgrade the service is not started, only a toast is shown.
        if (musicIds.size() == 0) {
            PlaybackDialogs.showToast(getActivity(), R.string.noMusicToUpgrade);
            if (dialog != null) {
                dialog.dismiss();
            }
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            ((ScanMusicActivity) getActivity())
                    .startUpgradeService(
                            TotalUpgradeManager.UpgradeCommand.UPGRADE_TOTAL_START,
                            musicIds,
                            TotalUpgradeManager.MusicPattern.TOTAL_MUSIC_UPGRADE);
        }
    }

    /**
     * Linear search through the real adapter's items for the first matching id. With no match
     * nothing happens.
     */
    public void scrollToMusic(long musicId) {
        int index = 0;
        for (MusicInfo musicInfo : localMusicList.getRealAdapter().getItems()) {
            if (musicInfo.getId() == musicId) {
                final int position = index;
                // Scrolling is posted 50 ms later, offset by the header count, and skipped if the
                // activity is gone by then.
                localMusicList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityGone()) {
                            localMusicList.setSelectionFromTop(position + localMusicList.getHeaderViewsCount(), BaseSongListFragment.QUARTER_SCREEN_WIDTH);
                        }
                    }
                }, 50);
                break;
            }
            index++;
        }
    }

    /**
     * True only for custom builds whose CHANNEL is neither of the two listed channel strings.
     */
    public static boolean isYoudaoBuild() {
        return (NeteaseMusicUtils.isCustomBuild()
                && !AppConstants.CHANNEL.equals("youdaodic")
                && !AppConstants.CHANNEL.equals("yunyuedu"));
    }

    /**
     * Puts back the title saved in loadData, clears the subtitle that edit mode may have set, and
     * rebuilds the menu.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).setTitle(title);
        ((BaseActivity) getActivity()).setSubTitle("");
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    /**
     * Reports isSelectMode to the base fragment as its tab-page flag.
     */
    @Override
    public boolean isTabPage() {
        return isSelectMode;
    }

    /**
     * Resets the list's paging state and returns true for any arguments, so every call asks for a
     * reload.
     */
    @Override
    public boolean shouldReload(Bundle arguments) {
        super.shouldReload(arguments);

        localMusicList.resetState();

        return true;
    }

    /**
     * Paging state is reset only when marked not loaded. needReload is set in both cases, so the
     * next fetch asks loadMusicList for fresh data.
     */
    @Override
    public void setLoaded(boolean loaded) {
        super.setLoaded(loaded);

        if (!loaded) {
            localMusicList.resetState();
        }

        needReload = true;

    }

    /**
     * Does nothing before onCreateView has created the adapter.
     */
    public void setPlayingMusicId(long musicId) {
        if (adapter != null) {
            adapter.setPlayingId(musicId);
        }
    }

    /**
     * Reads the arguments and configures the adapter and bottom bar before the final loadData call
     * starts fetching, so the first rows are built in the right mode.
     */
    @Override
    public void loadData(Bundle arguments) {
        musicList = (List<LocalMusicInfo>) arguments
                .getSerializable(ScanMusicActivity.IntentKeys.keyMusicList);

        // listType is read from the keyAllowSelect key; 0 when absent.
        listType = arguments.getInt(ScanMusicActivity.IntentKeys.keyAllowSelect);

        isSingleChoice = arguments.getBoolean(ScanMusicActivity.IntentKeys.keyShowAll,
                false);
        isSelectMode = arguments.getBoolean(ScanMusicActivity.IntentKeys.keyEditMode, false);
        isDeleteMode = arguments.getBoolean(ScanMusicActivity.IntentKeys.keyCanDelete, false);

        // Edit mode has to be set before rows are created, because ItemHolder decides whether to
        // inflate the checkbox when it is built.
        adapter.setShowPlayAll(isSingleChoice);
        adapter.setEditMode(isSelectMode);
        adapter.setSelectAll(((ScanMusicActivity)getActivity()).isInEditMode());

        if (adapter.isEmpty()) {
            setPlayAllVisible(false);
        }

        // The bottom bar shows in select or delete mode. Delete mode keeps only delete, plus
        // upload when that button exists.
        if (isSelectMode || isDeleteMode) {
            managePlaylistContainer.setVisibility(View.VISIBLE);
            if (isDeleteMode) {
                addToNextPlayBtn.setVisibility(View.GONE);
                addToPlaylistBtn.setVisibility(View.GONE);
            }
        } else {
            managePlaylistContainer.setVisibility(View.GONE);
        }

        // Falls back to the activity's current title when keyExtra is absent, so onDetach still
        // has something to restore.
        title = arguments.getString(ScanMusicActivity.IntentKeys.keyExtra);
        if (title == null) {
            title = getActivity().getTitle().toString();
        }

        String typeTitle = arguments
                .getString(ScanMusicActivity.IntentKeys.keyTitle);
        if (typeTitle != null)
            ((BaseActivity) getActivity()).setTitle(typeTitle);

        // Only the fragment tagged "LocalMusicListOtherChooseFragmentTag" gets a subtitle during
        // the activity's edit mode, in the same priority: upgrade, then image and lyric job, then
        // wait.
        if (getTag().equals("LocalMusicListOtherChooseFragmentTag")
                && ((ScanMusicActivity) getActivity()).isInEditMode()) {
            if (TotalUpgradeManager.isUpgrading()) {
                ((BaseActivity) getActivity())
                        .setSubTitle(getString(R.string.localMusicQualityUpgrading));
            } else if (ImageLyricManager.isRunning()) {
                ((BaseActivity) getActivity()).setSubTitle(
                        getString(R.string.getLIGetting));
            } else {
                ((BaseActivity) getActivity()).setSubTitle(
                        getString(R.string.localMusicAddToPlaylistAndWait));
            }
        }

        // When a scan animation is requested, auto load is switched off before loadData.
        boolean needScanAnimation = arguments.getBoolean(ScanMusicActivity.IntentKeys.keyRefreshBackground, false);
        if (needScanAnimation) {
            localMusicList.disableAutoLoad();
        }

        // The empty view is hidden for the duration of the load, and onDataLoaded shows it again
        // if nothing arrives.
        emptyView.setVisibility(View.GONE);
        localMusicList.loadData();
    }

    /**
     * Changes the adapter's select-all flag without touching the subtitle.
     */
    public void setEditMode(boolean toSelectMode) {
        applyEditMode(toSelectMode, false);
    }

    /**
     * The subtitle changes only when resetTitle is true. Entering edit mode uses the upgrade,
     * lyric and wait priority, and leaving clears it.
     */
    public void applyEditMode(boolean toEditMode, boolean resetTitle) {
        if (resetTitle) {
            if (toEditMode) {
                if (TotalUpgradeManager.isUpgrading()) {
                    ((BaseActivity) getActivity())
                            .setSubTitle(getString(R.string.localMusicQualityUpgrading));
                } else if (ImageLyricManager.isRunning()) {
                    ((BaseActivity) getActivity())
                            .setSubTitle(getString(R.string.getLIGetting));
                } else {
                    ((BaseActivity) getActivity())
                            .setSubTitle(getString(R.string.localMusicAddToPlaylistAndWait));
                }
            } else {
                ((BaseActivity) getActivity()).setSubTitle("");
            }
        }

        // The adapter redraws only if this flag actually changes.
        adapter.setSelectAll(toEditMode);
    }

    /**
     * Marks every row, then reports the count and whether all rows are checked. For example, 12
     * rows all selected gives updateSelectionCount(12, true), and clearing gives (0, false) unless
     * the list is empty.
     */
    public void setSelectAll(boolean isSelectAll) {
        if (adapter != null) {
            adapter.setAllSelected(isSelectAll);
            int checkedCount = adapter.getCheckedCount();
            ((ScanMusicActivity) getActivity())
                    .updateSelectionCount(checkedCount, checkedCount == adapter.getCount());
        }
    }

    /**
     * Returns the adapter's own item list, so callers see later changes to it.
     */
    public List<LocalMusicInfo> getAllMusics() {
        return adapter.getItems();
    }

    /**
     * An empty immutable list when nothing is checked, otherwise a new list of the checked rows in
     * position order.
     */
    public List<LocalMusicInfo> getSelectedMusics() {
        return adapter.getCheckedCount() == 0 ? Collections
                .<LocalMusicInfo>emptyList() : adapter
                .getCheckedItems();
    }

    /**
     * Gives an empty list when the adapter does not exist yet or nothing is checked, otherwise a
     * new list copied from the checked-id set.
     */
    public List<Long> getSelectedIds() {
        return adapter == null ? Collections.<Long>emptyList() : adapter
                .getCheckedCount() == 0 ? Collections.<Long>emptyList()
                : new ArrayList<Long>(adapter.getCheckedIds());
    }

    /**
     * Returns false when detached or before the adapter exists. It returns true only when the
     * removal empties the list while an edit page tagged "LocalMusicListChooseFragmentTag" is
     * present and not being removed; action mode is then finished.
     */
    public boolean removeMusics(Set<Long> deleteIds) {
        if (!isAdded()) {
            return false;
        }
        if (adapter == null) {
            return false;
        }

        adapter.removeSelectedMusics(deleteIds);

        // A non-empty result resets the activity's selection count to zero and not-all-selected.
        if (adapter.isEmpty()) {
            LocalMusicFragment songListFragment = (LocalMusicFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag(
                            "LocalMusicListChooseFragmentTag");
            boolean isEditPage = songListFragment != null
                    && !songListFragment.isRemoving();
            if (isEditPage) {
                ((ScanMusicActivity) getActivity()).finishActionMode();
                return true;
            }
        } else {
            ((ScanMusicActivity) getActivity()).updateSelectionCount(0, false);
        }

        return false;
    }

    /**
     * Adapter for the song rows. It also acts as SectionIndexer so the IndexBar can jump to the
     * first row of a letter, and it owns the selection map read by the fragment.
     */
    public static class LocalMusicAdapter
            extends BaseListAdapter<LocalMusicInfo> implements SectionIndexer {
        /**
         * Used for the header count in section lookups, the empty message after removals, and
         * refreshes after menu actions.
         */
        private PagerListView listView;

        private IndexBar indexBar;

        private View headerView;

        private long playingMusicId;

        /**
         * Keys are row positions, not song ids, and values record checked or unchecked. replaceAll
         * clears it because positions then refer to different songs.
         */
        private SparseBooleanArray selectedPositions = new SparseBooleanArray();
        private boolean isEditMode = false;
        private boolean isSelectAll = false;
        private boolean showPlayAll = false;
        /**
         * Set only by markFromLocal. It changes the click log event, makes a row click play just
         * that song, and is passed into every PlayExtraInfo.
         */
        private boolean fromLocalSource = false;

        /**
         * Decides which category character getPositionForSection compares: song, album or first
         * artist.
         */
        private int sourceType = LocalMusicDao.SortType.sortByMusic;

        public LocalMusicAdapter(Context context, PagerListView listView,
                                 IndexBar indexBar, View headerView) {
            super(context);

            this.listView = listView;
            this.indexBar = indexBar;
            this.headerView = headerView;
        }

        public void markFromLocal() {
            fromLocalSource = true;
        }

        /**
         * Selection entries are deleted first, while rows are still at their old positions,
         * because the map is keyed by position. Only after that are the rows themselves removed.
         */
        public void removeSelectedMusics(Set<Long> removedSongIds) {
            for (int i = 0; i < getCount(); i++) {
                if (removedSongIds.contains(getItem(i).getId())) {
                    selectedPositions.delete(i);
                }
            }

            // 移除数据
            List<LocalMusicInfo> items = getItems();
            // Removing through the iterator changes the list in place; a for-each loop here would
            // throw a concurrent modification error.
            for (Iterator<LocalMusicInfo> iter = items.iterator(); iter.hasNext(); ) {
                MusicInfo m = iter.next();
                if (removedSongIds.contains(m.getId())) {
                    iter.remove();
                }
            }

            // An emptied list hides the index bar and header and shows the noResult message; each
            // view is skipped if it is null.
            if (isEmpty()) {
                if (indexBar != null) {
                    indexBar.setVisibility(View.GONE);
                }
                if (headerView != null) {
                    setHeaderVisible(headerView, false);
                }
                listView.showEmptyResource(R.string.noResult);
            }

            notifyDataSetChanged();
        }

        /**
         * Redraws only when the id changes, so repeated updates with the same playing song cost
         * nothing.
         */
        public void setPlayingId(long playingMusicId) {
            long orgMusicId = this.playingMusicId;
            this.playingMusicId = playingMusicId;
            if (orgMusicId != playingMusicId) {
                notifyDataSetChanged();
            }
        }

        public void setSourceType(int sourceType) {
            this.sourceType = sourceType;
        }

        public void setShowPlayAll(boolean showPlayAll) {
            this.showPlayAll = showPlayAll;
        }

        public void setEditMode(boolean isEditMode) {
            this.isEditMode = isEditMode;
        }

        /**
         * Redraws only on an actual change of the flag.
         */
        public void setSelectAll(boolean isSelectAll) {
            boolean orgSate = this.isSelectAll;
            this.isSelectAll = isSelectAll;
            if (orgSate != isSelectAll) {
                notifyDataSetChanged();
            }
        }

        /**
         * A null list becomes a new empty list. The selection is cleared because its positions
         * referred to the old rows.
         */
        @Override
        public void replaceAll(List<LocalMusicInfo> items) {
            this.items = items == null ? new ArrayList<LocalMusicInfo>() : items;
            selectedPositions.clear();
            notifyDataSetChanged();
        }

        /**
         * Writes true or false for each position from 0 to getCount() - 1. Unchecked rows stay in
         * the map as false, which is why the counting methods test each value.
         */
        public void setAllSelected(boolean selected) {
            for (int i = 0; i < getCount(); i++) {
                selectedPositions.put(i, selected);
            }
            notifyDataSetChanged();
        }

        /**
         * Walks the map in key order and keeps true entries, so the result follows row order, not
         * the order in which rows were checked.
         */
        public List<LocalMusicInfo> getCheckedItems() {
            List<LocalMusicInfo> result = new ArrayList<LocalMusicInfo>();
            for (int i = 0; i < selectedPositions.size(); i++) {
                int position = selectedPositions.keyAt(i);
                if (selectedPositions.get(position)) {
                    result.add(getItem(position));
                }
            }

            return result;
        }

        /**
         * Ids go into a HashSet, so rows sharing an id count once here. getItemId turns a missing
         * item into 0.
         */
        public Set<Long> getCheckedIds() {
            Set<Long> result = new HashSet<Long>();
            for (int i = 0; i < selectedPositions.size(); i++) {
                int position = selectedPositions.keyAt(i);
                if (selectedPositions.get(position)) {
                    result.add(getItemId(position));
                }
            }

            return result;
        }

        /**
         * Counts true entries only; false entries left by unchecking or setAllSelected(false) are
         * skipped.
         */
        public int getCheckedCount() {
            int result = 0;
            for (int i = 0; i < selectedPositions.size(); i++) {
                int position = selectedPositions.keyAt(i);
                if (selectedPositions.get(position)) {
                    result++;
                }
            }
            return result;
        }

        /**
         * Returns 0 when getItem yields null, and the song id otherwise.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position) == null ? 0 : getItem(position).getId();
        }

        /**
         * A recycled view keeps the holder it was built with. A holder created outside edit mode
         * has no checkbox, even if edit mode is later switched on.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ItemHolder holder;

            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.localmusic_item,
                        null);
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            holder.bindItem(position);

            return convertView;
        }

        /**
         * Play-source info for this list: id -1, the localized local-source name, source type 12,
         * and the fromLocalSource flag.
         */
        public PlayExtraInfo createPlayExtraInfo() {
            return new PlayExtraInfo(
                    -1L,
                    context.getResources().getString(R.string.playSourceLocal),
                    12,
                    fromLocalSource);
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        /**
         * Searches the items for the first one whose category character matches.
         *
         * @param sectionIndex the latin char
         * @return the row position of the first occurrence of the specified
         * letter, or -1 if there is no such item
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            for (int i = 0; i < getCount(); i++) {
                // The sort type picks the character: song category, album category, first artist
                // category, or "*" when the song has no artists.
                String categoryChar = sourceType == LocalMusicDao.SortType.sortByMusic ? getItem(
                        i).getCategoryChar()
                        : sourceType == LocalMusicDao.SortType.sortByAlbum ? getItem(
                                i).getAlbum().getCategoryChar()
                                : getItem(i).getArtists().size() > 0 ? getItem(
                                        i).getArtists().get(0)
                                        .getCategoryChar() : "*";

                // Compares the first character as a code unit with sectionIndex. The result adds
                // the header count, so with one header and the first 'B' row at index 3 it returns
                // 4.
                if (categoryChar.charAt(0) == sectionIndex) {
                    return listView.getHeaderViewsCount() + i;
                }
            }
            return -1;
        }

        /**
         * Returns section 0 for every position.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        /**
         * Caches one row's views. It reads the adapter's fields, so edit mode and the playing id
         * are taken from the adapter when binding.
         */
        class ItemHolder {
            View itemView;
            CheckBox checkBox;
            CustomThemeLinearLayout itemArea;
            TextView songName;
            TextView songInfo;
            View playingMark;
            CustomThemeIconImageView songStat;
            ImageView songIcon;
            ImageView mvIcon;
            View actionBtn;

            public ItemHolder(View itemView) {
                this.itemView = itemView;

                itemArea = (CustomThemeLinearLayout) itemView
                        .findViewById(R.id.realItemArea);
                // Edit mode shifts the row background to make room for the checkbox.
                if (isEditMode) {
                    itemArea.setBgPaddingLeft(context.getResources()
                            .getDimensionPixelSize(R.dimen.multiManagerBgPaddingLeft), false);
                }

                // Clears the left padding of the name area when that view is present, and keeps
                // the other three paddings.
                View v = itemView
                        .findViewById(R.id.songNameAndInfoArea);
                if (v != null) {
                    v.setPadding(0, v.getPaddingTop(),
                            v.getPaddingRight(), v.getPaddingBottom());
                }

                songName = (TextView) itemView.findViewById(R.id.songName);

                songInfo = (TextView) itemView.findViewById(R.id.songInfo);

                // The checkbox stub is inflated only in edit mode; checkBox stays null otherwise
                // and later code checks for that.
                if (isEditMode) {
                    checkBox = (CheckBox) ((ViewStub) itemView
                            .findViewById(R.id.localMusicCB)).inflate();
                }

                actionBtn = itemView.findViewById(R.id.actionBtn);
                // The playing mark stub is inflated once per holder, and its visibility is set on
                // every bind.
                playingMark = ((ViewStub) itemView
                        .findViewById(R.id.playingMarkViewStub1)).inflate();

                mvIcon = (ImageView) itemView
                        .findViewById(R.id.mvIcon);
                songStat = (CustomThemeIconImageView) itemView
                        .findViewById(R.id.songStat);
                songStat.setVisibility(View.VISIBLE);
                songIcon = (ImageView) itemView
                        .findViewById(R.id.songIcon);
            }

            public void bindItem(final int position) {
                final LocalMusicInfo info = getItem(position);
                // The MV icon shows for any song with an MV but responds to clicks only outside
                // edit mode. A restriction prompt blocks opening the MV.
                mvIcon.setVisibility(info.isHasMV() ? View.VISIBLE : View.GONE);
                if (info.isHasMV() && !isEditMode) {
                    mvIcon.setClickable(true);
                    mvIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!PlaybackDialogs.promptIfRestricted(context)) {
                                MVActivity.start(context, info.getMvId());
                            }
                        }
                    });
                } else {
                    mvIcon.setClickable(false);
                }

                songName.setText(info.getMusicNameAndTransNames(null, true));
                // Builds "singer - album", replacing hyphens in the album name with spaces and
                // omitting the part when the album is blank. For example, singer "A" and album
                // "X-Y" give "A - X Y".
                songInfo.setText(info.getSingerName()
                        + (StringUtils.isNotBlank(info.getAlbumName()) ?
                        " - " + StringUtils.replace(info.getAlbumName(), "-", " ")
                        : ""));
                // The playing mark is hidden in edit mode even for the playing song.
                playingMark.setVisibility(!isEditMode && info.getId() == playingMusicId ? View.VISIBLE : View.GONE);
                // SQ takes precedence over HQ; a song with neither hides the quality icon.
                if (info.isRealSQ()) {
                    songIcon.setVisibility(View.VISIBLE);
                    songIcon.setImageResource(R.drawable.list_icn_sq_sml);
                } else if (info.isHQ()) {
                    songIcon.setVisibility(View.VISIBLE);
                    songIcon.setImageResource(R.drawable.list_icn_hq_sml);
                } else {
                    songIcon.setVisibility(View.GONE);
                }

                // A matched online id above 0 gives the available colour and the downloaded icon,
                // and otherwise the unavailable colour and the phone icon.
                songStat.setNightSpecialForegroundColor(
                        info.getMatchedMusicId() > 0 ? MusicListAdapter.availableColor
                                : MusicListAdapter.unavailableColor);
                songStat.setImageResource(info.getMatchedMusicId() > 0 ? R.drawable.list_icn_dld_ok
                                : R.drawable.list_icn_mobile
                );

                if (checkBox != null) {
                    // The old listener is removed before setChecked, so restoring a recycled row's
                    // state does not fire a listener bound to another position and write into its
                    // entry.
                    checkBox.setOnCheckedChangeListener(null);
                    if (selectedPositions.get(position)) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }

                    checkBox
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(
                                        CompoundButton compoundButton, boolean checked) {
                                    // Stores the new state for this position, then reports the
                                    // checked count and whether every row is checked before
                                    // redrawing.
                                    selectedPositions.put(position, checked);

                                    int checkedCount = getCheckedCount();
                                    ((ScanMusicActivity) context)
                                            .updateSelectionCount(checkedCount,
                                                    checkedCount == getCount());

                                    notifyDataSetChanged();
                                }
                            });
                }

                // In edit mode a tap anywhere on the row goes through the checkbox's performClick,
                // which runs the change listener above.
                if (isEditMode) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkBox.performClick();
                        }
                    });
                } else {
                    itemArea
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A missing file only shows a toast. Otherwise a local-source
                                    // list plays just this song, and any other list plays all rows
                                    // starting at this position with mode 2.
                                    if (fromLocalSource) {
                                        LogWriter.logEvent("d1384");
                                    } else {
                                        LogWriter.logEvent("d1312");
                                    }

                                    File file = new File(info.getFilePath());

                                    if (!file.exists()) {
                                        PlaybackDialogs
                                                .showToast(context, R.string.localMusicNotExist);
                                    } else if (fromLocalSource) {
                                        PlayControlActivity.playSingleMusic(context, info, createPlayExtraInfo());
                                    } else {
                                        ArrayList<MusicInfo> playList = new ArrayList<MusicInfo>();
                                        for (int i = 0; i < getCount(); i++) {
                                            playList.add(getItem(i));
                                        }

                                        PlayerActivity.playMusicList(context,
                                                playList, position, 2,
                                                createPlayExtraInfo());
                                    }
                                }
                            });

                    // The row menu is built only outside edit mode. Its delete entry removes the
                    // song here, and its two action callbacks redraw the real adapter.
                    actionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The play source is attached to the song before the menu is built, so
                            // menu actions carry the local-source info.
                            info.setMusicSource(createPlayExtraInfo());
                            ArrayList<BottomSheetMenuItem> menuItems = BottomSheetMenuFactory
                                    .getLocalMusicMenuItems(context, info, new MusicInfoCallback() {
                                        @Override
                                        public void onMusicInfoResult(MusicInfo musicInfo) {
                                            LogWriter.logEvent("d1331");

                                            List<LocalMusicInfo> deleteList = new ArrayList<LocalMusicInfo>();
                                            deleteList.add((LocalMusicInfo) musicInfo);

                                            ScanMusicActivity activity = (ScanMusicActivity) context;
                                            DeleteLocalMusicTask task = new DeleteLocalMusicTask(context, new DeleteLocalMusicTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean succ, Set<Long> deletedIds, int failedCount) {
                                                    // On success the removed ids come out of this
                                                    // adapter and the activity refreshes its fragments.
                                                    // The toast then uses the single-song permission
                                                    // message when some deletions failed.
                                                    if (succ) {
                                                        removeSelectedMusics(deletedIds);
                                                        ((ScanMusicActivity) context).refreshFragments();
                                                    }


                                                    PlaybackDialogs.showToast(succ ? (failedCount > 0 ? R.string.delOneFailDueToPermission : R.string.delSuc) : R.string.delFail);
                                                }
                                            });

                                            ScanMusicActivity.confirmDelete(context, task, deleteList);
                                        }
                                    }, new BottomSheetMenuItem.ItemAction() {
                                        @Override
                                        public void onItemActionDone() {
                                            listView.getRealAdapter().notifyDataSetChanged();
                                        }
                                    }, new BottomSheetMenuItem.ClickAction() {
                                        @Override
                                        public void onClickActionDone() {
                                            listView.getRealAdapter().notifyDataSetChanged();
                                        }
                                    });
                            MusicActionDialog.show(context,
                                    context.getString(R.string.musicTitle, info.getMusicName()),
                                    null, menuItems, true);
                        }
                    });
                }

                // INVISIBLE keeps the button's space in edit mode, so row layout does not shift.
                // The checkbox, when present, shows only in edit mode.
                actionBtn.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
                if (checkBox != null) {
                    checkBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
                }

            }


        }
    }
}
