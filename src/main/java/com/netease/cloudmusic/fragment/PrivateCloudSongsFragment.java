/*
 * Manage-songs view for the user's cloud song list; it reads its songs from, and writes deletions
 * back to, the cloud list fragment held by the host activity. DeleteSongsTask does the background
 * work: it calls ApiClient.hasIdsList with the selected ids and uses its boolean as the result.
 * When files should be removed too, it also deletes the local copies whose download state is 2. On
 * success the UI step prunes the matching songs from the cloud fragment's adapter, updates that
 * fragment's count and shows its empty view if nothing is left. Check-all and selection-count
 * changes go to the host activity.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.MyPrivateCloudActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.task.DeleteLocalMusicTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PrivateCloudSongsFragment extends BaseManageMusicFragment {
    /**
     * Background delete of the selected cloud songs, with an optional delete of their local files.
     */
    class DeleteSongsTask extends NeteaseAsyncTask {
        BaseManageMusicFragment.DeleteCallback callback;
        boolean deleteFile;
        private List<Long> ids;

        public DeleteSongsTask(Context context, List<Long> songIds, boolean deleteFiles, final BaseManageMusicFragment.DeleteCallback callback) {
            super(context, R.string.loading);
            ids = songIds;
            deleteFile = deleteFiles;
            this.callback = callback;
        }

        protected Boolean deleteSongs(Void... params) {
            Boolean result;
            // Without file deletion the result is just the API call's boolean.
            if (!deleteFile) {
                result = Boolean.valueOf(ApiClient.getInstance().hasIdsList(ids));
            } else {
                // Collects only ids for which getDownloadState(1, id, null, false) returns 2, the
                // same test canDeleteFileAndItem uses.
                List<Long> fileList = new ArrayList<Long>();
                for (Long id : ids) {
                    if (NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadState(1, id.longValue(), null, false) == 2) {
                        fileList.add(id);
                    }
                }
                boolean delRet = ApiClient.getInstance().hasIdsList(ids);
                // Local files are deleted whatever the API returned; the reported result is still
                // the API's.
                new DeleteLocalMusicTask(context, true).deleteByIds(fileList);
                result = Boolean.valueOf(delRet);
            }
            return result;
        }

        protected void onDeleted(Boolean result) {
            // The toast and the callback run for both outcomes; the cloud list is pruned only on
            // success.
            PlaybackDialogs.showToastResId(result.booleanValue() ? R.string.delSuc : R.string.delFail);
            callback.onDeleted(ids, result);
            if (result.booleanValue()) {
                MyPrivateCloudFragment fragment = getCloudFragment();
                if (fragment != null) {
                    List<MusicInfo> items = fragment.getCloudAdapter().getItems();
                    if (items != null) {
                        // An iterator removes matching songs in place while delCount counts them.
                        // Example: ids [5, 9] against items [5, 7, 9] leaves [7] with delCount 2.
                        Iterator iterator = items.iterator();
                        int delCount = 0;
                        while (true) {
                            if (iterator.hasNext()) {
                                long cloudSongId = ((MusicInfo) iterator.next()).getId();
                                if (!ids.contains(cloudSongId)) {
                                    continue;
                                }
                                iterator.remove();
                                delCount++;
                                continue;
                            }
                            // After the scan the list is redrawn and updatePlayCount gets
                            // delCount; the empty view is shown when no songs remain. Both
                            // branches leave the loop here.
                            fragment.getCloudAdapter().notifyDataSetChanged();
                            fragment.updatePlayCount(delCount);
                            if (fragment.getCloudAdapter().isEmpty()) {
                                fragment.showEmptyView();
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return deleteSongs((Void[]) params);
        }

        @Override
        protected void onResult(Object result) {
            onDeleted((Boolean) result);
        }
    }

    private MyPrivateCloudActivity getCloudActivity() {
        return (MyPrivateCloudActivity) getActivity();
    }

    private MyPrivateCloudFragment getCloudFragment() {
        return getCloudActivity().getPrivateCloudFragment();
    }

    @Override
    public boolean canDeleteFileAndItem(Collection<Long> ids) {
        // Returns true as soon as any id has download state 2; returns false when none does or ids
        // is empty.
        boolean canDelete = true;
        for (Long id : ids) {
            if (NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadState(1, id.longValue(), null, false) == 2) {
                return canDelete;
            }
        }
        canDelete = false;
        return canDelete;
    }

    /**
     * Items are deleted for every operation type; files are removed as well only for
     * OP_DEL_FILE_AND_ITEM.
     */
    @Override
    public void executeOperation(List<Long> ids, final PlayListFragment.OperationType type, final BaseManageMusicFragment.DeleteCallback callback) {
        (new DeleteSongsTask(getContext(), ids, type == PlayListFragment.OperationType.OP_DEL_FILE_AND_ITEM, callback)).executeTask(new Void[0]);
    }

    @Override
    public PlayExtraInfo getPlayExtraInfo() {
        // Returns null when the host activity has no cloud fragment.
        return getCloudFragment() != null ? getCloudFragment().createPlayExtraInfo() : null;
    }

    @Override
    public void initData() {
        MyPrivateCloudFragment fragment;
        List<MusicInfo> items;
        // Appends the cloud adapter's current items to musicList. Nothing is copied if the
        // activity, cloud fragment, adapter or item list is missing.
        if (getCloudActivity() != null && (fragment = getCloudFragment()) != null && fragment.getCloudAdapter() != null && (items = fragment.getCloudAdapter().getItems()) != null) {
            for (int i = 0; i < items.size(); i++) {
                musicList.add(items.get(i));
            }
        }
    }

    @Override
    public boolean isDraggable() {
        // Dragging is off, matching the empty saveOrder below.
        return false;
    }

    @Override
    public void onCheckedAllChanged(boolean checkedAll) {
        getCloudActivity().setAllChecked(checkedAll);
    }

    @Override
    public void onListChanged() {
        // Does nothing once the activity is gone. Otherwise it shows the empty text for an empty
        // list and reports the selected count, using 0 when selectedIds is null.
        if (!isActivityGone()) {
            if (musicList == null || musicList.size() == 0) {
                playListView.showEmptyResource(R.string.privateCloudHasNoMusics);
            }
            getCloudActivity().updateSelectedCount(selectedIds == null ? 0 : selectedIds.size());
        }
    }

    /**
     * Does nothing, since isDraggable returns false and the order cannot change.
     */
    @Override
    public void saveOrder(List<Long> list) {
    }
}
