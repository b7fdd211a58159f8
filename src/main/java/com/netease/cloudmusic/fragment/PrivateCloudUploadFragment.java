/*
 * Lists the device's local songs so the user can pick some to upload to the private cloud. All
 * local music is loaded in one fetch into a selectable `ManagePlaylistAdapter`. The upload button
 * maps the selected ids back to `LocalMusicInfo` objects, queues them after a network check, and
 * switches to the upload screen. `localMusicList` is shared between the loader, which replaces it,
 * and the button handler, which reads it. An optional `UploadCallback` host, set through
 * `setHost`, is told whether any music exists, how many songs are selected and the select-all
 * state; every call to it is null-guarded.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.UploadMusicActivity;
import com.netease.cloudmusic.adapter.ManagePlaylistAdapter;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.download.callback.ConfirmCallback;
import com.netease.cloudmusic.module.download.model.LocalUploadQueue;
import com.netease.cloudmusic.module.download.model.UploadHelper;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class PrivateCloudUploadFragment extends BaseSongListFragment {

    private PagerListView<MusicInfo> listView;
    private CustomThemeTextView uploadButton;
    private View headerView;

    /**
     * Starts empty, so an upload click before any load matches nothing. Each fetch replaces it.
     */
    private List<LocalMusicInfo> localMusicList = new ArrayList<LocalMusicInfo>();
    private UploadCallback host;

    /**
     * The host's hooks: songs found or not, selected count, and select-all state.
     */
    public interface UploadCallback {
        void onHasMusic();

        void onNoMusic();

        void onCountChanged(int count);

        void onCheckedChanged(boolean isSelectAll);
    }

    public void setHost(UploadCallback callback) {
        host = callback;
    }

    protected ManagePlaylistAdapter getUploadAdapter() {
        // Valid only after `onCreateView` has assigned a `ManagePlaylistAdapter`.
        return (ManagePlaylistAdapter) adapter;
    }

    @Override
    protected MusicListAdapter getAdapter() {
        return getUploadAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_private_cloud_upload, container, false);

        // The shared bottom bar is reused with every button hidden except the upload button, which
        // is inflated from its stub.
        ViewGroup bottomControl = (ViewGroup)view.findViewById(R.id.managePlaylistBtnContainer);
        bottomControl.findViewById(R.id.addToNextPlayTextBtn).setVisibility(View.GONE);
        bottomControl.findViewById(R.id.addToPlayListTextBtn).setVisibility(View.GONE);
        bottomControl.findViewById(R.id.delPlaylistTextBtn).setVisibility(View.GONE);
        bottomControl.findViewById(R.id.batchDownloadTextBtn).setVisibility(View.GONE);
        uploadButton = (CustomThemeTextView) ((ViewStub) bottomControl.findViewById(R.id.uploadToPrivateCloudStub)).inflate();
        // Hidden until a load finds at least one song.
        uploadButton.setVisibility(View.GONE);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LinkedHashSet<Long> selected = getUploadAdapter().getSelectedIds();
                if (selected.size() == 0) {
                    PlaybackDialogs.showToastResId(R.string.localMusicNoMusicSelected);
                    return;
                }
                LogWriter.logEvent("f11m3");
                final ArrayList<LocalMusicInfo> filtered = new ArrayList<LocalMusicInfo>();
                // Selection holds only ids, so each one is matched back to its `LocalMusicInfo`.
                // The order follows `localMusicList`: songs [A(1), B(2), C(3)] with {3, 1}
                // selected give [A, C].
                for (LocalMusicInfo me : localMusicList) {
                    if (selected.contains(me.getId())) {
                        filtered.add(me);
                    }
                }
                // Songs are queued only once the network check confirms. The activity is then
                // finished, and the upload screen is started from it.
                UploadHelper.checkNetworkAndRun(getActivity(), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        LocalUploadQueue.getInstance().enqueue(filtered);
                        PlaybackDialogs.showToastResId(R.string.alreadyAddToUploadQueue);
                        getActivity().finish();
                        UploadMusicActivity.start(getActivity());
                    }
                });
            }
        });

        BaseManageMusicFragment.applyBottomButtonTheme(null,
                null,
                null,
                null,
                uploadButton);

        listView = (PagerListView<MusicInfo>) view.findViewById(R.id.musicList);
        listView.addEmptyToast();

        // Tapping the empty toast, such as the load-failed message, retries the load.
        listView.getEmptyToast().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.clearData();
                listView.loadData();
            }
        });

        // A 40dp hint header, hidden until songs are found.
        headerView = inflater.inflate(R.layout.my_private_cloud_upload_hint_title, null);
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        NeteaseMusicUtils.dpToPx(40.0F)
                )
        );
        headerView.setVisibility(View.GONE);
        listView.addHeaderView(headerView);

        adapter = new ManagePlaylistAdapter(getActivity(), new ManagePlaylistAdapter.ManageListener() {
            @Override
            public void onDataChanged() {
                    notifyCount(getSelectedCount());
            }

            @Override
            public void onSelectAllChanged(boolean isSelectAll) {
                notifyChecked(isSelectAll);
            }

        }, getPlayExtraInfo());

        ((ManagePlaylistAdapter)adapter).setSelectionListener(new ManagePlaylistAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(boolean isSelectedAll) {
                LogWriter.logEvent("f11m2");
            }
        });

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap anywhere on the row is forwarded to the check image, so the whole row
                // toggles selection.
                View actualView = view.findViewById(R.id.checkedImage);
                if (actualView != null) {
                    actualView.performClick();
                }
            }
        });

        listView.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public List<MusicInfo> fetchList() {
                // Queries every local song with no practical limit, in the saved sort order. A
                // null or empty result leads to the empty state.
                localMusicList = LocalMusicManager.getInstance().queryLocalMusics(false, null, AppPreferences.getLocalMusicSortType(1), null, Integer.MAX_VALUE);
                List<MusicInfo> mergeMusicList = new ArrayList<MusicInfo>();
                if (localMusicList != null && localMusicList.size() != 0) {
                    // Copied into a `MusicInfo` list because the loader and list are typed on
                    // `MusicInfo`.
                    for (LocalMusicInfo localMusicInfo: localMusicList) {
                        mergeMusicList.add(localMusicInfo);
                    }
                }

                return mergeMusicList;
            }

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> fullList) {
                // At least one song reveals the header and upload button. Otherwise the no-music
                // message is shown and the host is told.
                if (fullList != null && fullList.size() != 0) {
                    headerView.setVisibility(View.VISIBLE);
                    uploadButton.setVisibility(View.VISIBLE);
                    if (host != null) {
                        host.onHasMusic();
                    }
                } else {
                    PrivateCloudUploadFragment.this.listView.showEmptyResource(R.string.noLocalMusicNoMusicAlarmChoose);
                    if (host != null) {
                        host.onNoMusic();
                    }
                }
                // The whole library arrives in one fetch, so paging stops here.
                PrivateCloudUploadFragment.this.listView.markNoMoreData();

            }

            @Override
            public void onLoadError(Throwable e) {
                // The retry state appears only when nothing is shown yet. Otherwise existing rows
                // stay visible.
                if (PrivateCloudUploadFragment.this.listView.getRealAdapter().isEmpty()) {
                    PrivateCloudUploadFragment.this.listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                    if (host != null) {
                        host.onNoMusic();
                    }
                }
            }
        });
        listView.loadData();

        return view;
    }

    private int getSelectedCount() {
        final LinkedHashSet<Long> set = getUploadAdapter().getSelectedIds();
        // A null selection set counts as zero.
        return set == null ? 0 : set.size();
    }

    private PlayExtraInfo getPlayExtraInfo() {
        return new PlayExtraInfo(-1, getString(R.string.playSourceLocal), 12);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        listView.loadData();
    }

    /**
     * The host is told the select-all state first; then the adapter's selection is changed.
     */
    public void selectAll() {
        notifyChecked(true);
        getUploadAdapter().setAllSelected(true);
    }

    public void deselectAll() {
        notifyChecked(false);
        getUploadAdapter().setAllSelected(false);
    }

    private void notifyCount(int count) {
        if (host != null) {
            host.onCountChanged(count);
        }
    }

    /**
     * Sends the select-all state together with the current selected count.
     */
    private void notifyChecked(boolean isChecked) {
        if (host != null) {
            host.onCheckedChanged(isChecked);
            host.onCountChanged(getSelectedCount());
        }
    }

}
