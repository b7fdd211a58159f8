/*
 * Shows the local music upload queue as a list whose first row is a header with
 * start-all/pause-all and clear-all actions, followed by one row per upload with its status,
 * progress and a delete button. The loader takes a display list and a path-keyed map from
 * LocalUploadQueue on a background thread. It sorts the list, puts a null placeholder at index 0
 * for the header, and stores the map in uploadItems. The adapter draws rows from its item list,
 * while the header logic, the delete handler and the broadcast receiver read or change
 * uploadItems. Local broadcasts from the queue update states, progress, transcoding and publish
 * results. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.download.callback.ConfirmCallback;
import com.netease.cloudmusic.module.download.model.DownloadInfo;
import com.netease.cloudmusic.module.download.model.LocalUploadQueue;
import com.netease.cloudmusic.module.download.model.UploadHelper;
import com.netease.cloudmusic.module.download.util.LongPacker;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xjy.android.nova.loader.NovaLoader;
import org.xjy.android.nova.widget.NovaRecyclerView;

public class UploadMusicActivity extends BaseActivity {

    /**
     * Views of one upload row; the progress bar and info text are set on bind and also written
     * directly by the progress broadcast handler.
     */
    class UploadViewHolder extends NovaRecyclerView.NovaViewHolder {

        private ImageView deleteView;
        private TextView infoView;
        private TextView nameView;
        private ProgressBar progressBar;

        public UploadViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            progressBar = (ProgressBar) v.findViewById(R.id.progress);
            infoView = (TextView) v.findViewById(android.support.design.R.id.info);
            deleteView = (ImageView) v.findViewById(R.id.delete);
        }
    }

    /**
     * Header row views; toggleView's tag holds the toggle mode (1 or 2), written by setToggleState
     * and read by the toggle click handler, so binding must set it before any click.
     */
    class ToggleHeaderHolder extends NovaRecyclerView.NovaViewHolder {
        private TextView clearView;
        private View divider;
        private TextView toggleView;

        public ToggleHeaderHolder(View v) {
            super(v);
            toggleView = (TextView) v.findViewById(R.id.toggle);
            divider = v.findViewById(R.id.divider);
            clearView = (TextView) v.findViewById(R.id.clear);
        }
    }

    class UploadAdapter extends NovaRecyclerView.NovaAdapter<UploadItem, NovaRecyclerView.NovaViewHolder> {
        private int dividerColor;
        private LayoutInflater inflater;
        private int iconTint;
        private boolean isNightMode;
        private int itemMargin;
        private int subTextColor;
        private int textColor;

        /**
         * Colours, tint and margin are computed once here, and every holder created afterwards
         * uses these cached values rather than querying the theme again.
         */
        private UploadAdapter() {
            inflater = LayoutInflater.from(UploadMusicActivity.this);
            ThemeResourceManager rm = ThemeResourceManager.getInstance();
            isNightMode = rm.isNightTheme();
            textColor = isNightMode ? rm.getNightColor(-13421773) : -13421773;
            subTextColor = isNightMode ? rm.getNightColor(-7829368) : -7829368;
            iconTint = isNightMode ? rm.getNightColor(-6710887) : -6710887;
            dividerColor = isNightMode ? 234881023 : 419430400;
            itemMargin = NeteaseMusicUtils.dpToPx(10.0f);
        }

        // position 0 holds the toggle/clear header (101), the rest are upload items (100)
        @Override
        protected int getNormalItemViewType(int position) {
            return position == 0 ? 101 : 100;
        }

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            // viewType 101 is the single header row at position 0; every other position gets an
            // upload row below.
            if (viewType == 101) {
                final ToggleHeaderHolder header = new ToggleHeaderHolder(inflater.inflate(R.layout.toggle_and_clear, parent, false));
                header.toggleView.setBackgroundResource(isNightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
                header.toggleView.setTextColor(textColor);
                header.divider.setBackgroundColor(dividerColor);
                header.clearView.setBackgroundResource(isNightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
                header.clearView.setTextColor(textColor);
                if (isNightMode) {
                    ThemeUtils.tintDrawable(header.clearView.getCompoundDrawables()[0], iconTint);
                }
                // Tag 1 means start-all mode and any other tag value means pause-all mode,
                // matching the label chosen by setToggleState.
                header.toggleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (((Integer) header.toggleView.getTag()).intValue() == 1) {
                            LogWriter.logEvent("f11m34");
                            // Start-all runs only if some task in uploadItems has a state outside
                            // 5–7; if every task is in 5–7, or the map is empty, the click does
                            // nothing.
                            Iterator iterator = uploadItems.entrySet().iterator();
                            boolean noAvailableTask = true;
                            while (iterator.hasNext()) {
                                int state = ((UploadItem) ((Map.Entry) iterator.next()).getValue()).getTask().getState();
                                if (state < 5 || state > 7) {
                                    noAvailableTask = false;
                                    break;
                                }
                            }
                            if (!noAvailableTask) {
                                // The toggle flips to 2 only inside onConfirm, so dismissing the
                                // confirmation leaves both the queue and the label unchanged.
                                UploadHelper.confirmThenRun(UploadMusicActivity.this, new ConfirmCallback() {
                                    public void onConfirm() {
                                        LocalUploadQueue.getInstance().startAll(new ArrayList<UploadItem>(getItems()));
                                        setToggleState(2, header.toggleView);
                                    }
                                });
                                return;
                            }
                            return;
                        } else {
                            // Pause-all path: after confirmation, every listed item is paused and
                            // the header switches to start-all (tag 1).
                            LogWriter.logEvent("f11m31");
                            UploadHelper.confirmThenRun(UploadMusicActivity.this, new ConfirmCallback() {
                                public void onConfirm() {
                                    LocalUploadQueue.getInstance().pauseAll(new ArrayList<UploadItem>(getItems()));
                                    setToggleState(1, header.toggleView);
                                }
                            });
                            return;
                        }
                    }
                });
                // Clear cancels every path currently in uploadItems and then closes the activity,
                // so the list itself is never updated here.
                header.clearView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LogWriter.logEvent("f11m32");
                        DialogHelper.showConfirmDialog(UploadMusicActivity.this, Integer.valueOf(R.string.cancelUploadMusicConfirm), Integer.valueOf(R.string.cancelUpload), new View.OnClickListener() {
                            public void onClick(View v) {
                                LocalUploadQueue.getInstance().cancelUploads(new HashSet<String>(uploadItems.keySet()));
                                finish();
                            }
                        });
                    }
                });
                // The header divider has no inset, while upload rows use itemMargin as their inset
                // (see the row divider below).
                header.setDivider(1, dividerColor, 0, 0, false);
                return header;
            }
            UploadViewHolder holder = new UploadViewHolder(inflater.inflate(R.layout.upload_music_item, parent, false));
            holder.itemView.setBackgroundResource(isNightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
            holder.nameView.setTextColor(textColor);
            holder.infoView.setTextColor(subTextColor);
            holder.deleteView.setBackgroundResource(isNightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
            if (isNightMode) {
                ThemeUtils.tintDrawable(holder.deleteView.getDrawable(), iconTint);
            }
            holder.setDivider(1, dividerColor, itemMargin, 0, false);
            return holder;
        }

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder holder, int position) {
            if (holder.getItemViewType() == 101) {
                // The header label is derived from hasActiveUpload rather than from the stored
                // tag, so each rebind, for example after notifyDataSetChanged, resyncs it with the
                // task states.
                setToggleState(hasActiveUpload() ? 2 : 1, ((ToggleHeaderHolder) holder).toggleView);
                return;
            }
            final UploadItem item = getItem(position);
            final DownloadInfo task = item.getTask();
            final int state = task.getState();
            final UploadViewHolder uploadHolder = (UploadViewHolder) holder;
            uploadHolder.nameView.setText(task.getName());
            // Holders are recycled, so the bar and icon are reset first; only state 2 shows the
            // bar again, and only states 4, 6 and 8 add the error icon.
            uploadHolder.progressBar.setVisibility(8);
            uploadHolder.infoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (state == 0 || state == 1) {
                uploadHolder.infoView.setText(R.string.waitForUpload);
            } else if (state == 2) {
                long progress = item.getProgress();
                long size = task.getFileSize();
                uploadHolder.progressBar.setMax(100);
                // Percentage example: progress 2,500,000 of a 10,000,000-byte file gives 0.25 ×
                // 100 = 25.
                uploadHolder.progressBar.setProgress((int) (((((double) progress) * 1.0d) / ((double) size)) * 100.0d));
                uploadHolder.progressBar.setVisibility(0);
                uploadHolder.infoView.setText(NeteaseMusicUtils.formatSize(progress, false) + "/" + NeteaseMusicUtils.formatSize(size, false));
            } else if (state == 3) {
                uploadHolder.infoView.setText(R.string.pausedAndClickToUpload);
            } else if (state == 4 || state == 8) {
                uploadHolder.infoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_err, 0, 0, 0);
                // State 4 and state 8 share the error icon; getFailureMessage picks the prefix
                // from the state and the suffix from the fail reason.
                uploadHolder.infoView.setText(getFailureMessage(state, task.getFailReason()));
            } else if (state == 5) {
                uploadHolder.infoView.setText(R.string.uploadCompleteAndTranscoding);
            } else if (state == 6) {
                uploadHolder.infoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_err, 0, 0, 0);
                uploadHolder.infoView.setText(R.string.transcodeFailed);
            } else if (state == 7) {
                uploadHolder.infoView.setText(R.string.transcodeCompleteAndWaitForPublish);
            }
            // These listeners capture the task, item and state of this bind, so a rebind replaces
            // them with fresh values.
            uploadHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DialogHelper.showConfirmDialog(UploadMusicActivity.this, Integer.valueOf(R.string.cancelUploadMusicConfirm), Integer.valueOf(R.string.cancelUpload), new View.OnClickListener() {
                        public void onClick(View v) {
                            LogWriter.logEvent("f11m33");
                            // The path is the key used both by the queue and by uploadItems, so
                            // both are updated with the same string.
                            String path = task.getPath();
                            LocalUploadQueue.getInstance().cancelUpload(path);
                            uploadItems.remove(path);
                            // The position is read at click time, because earlier removals shift
                            // rows; the > 0 check skips the header at 0 and RecyclerView's -1 for
                            // a detached holder.
                            int position = uploadHolder.getAdapterPosition();
                            if (position > 0) {
                                getItems().remove(position);
                                notifyItemRemoved(position);
                            }
                        }
                    });
                }
            });
            uploadHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clicks do nothing in states 5–7; states 1 and 2 pause the item, and every
                    // other state (0, 3, 4, 8 and any unlisted value) starts it through
                    // UploadHelper.
                    if (state < 5 || state > 7) {
                        if (state == 1 || state == 2) {
                            LocalUploadQueue.getInstance().pauseUpload(item);
                        } else {
                            UploadHelper.startUpload(UploadMusicActivity.this, item);
                        }
                    }
                }
            });
        }

        /**
         * The tag is stored so the click handler can tell the mode later; state 1 shows allStart
         * and any other value shows allPause.
         */
        private void setToggleState(int state, TextView toggleView) {
            toggleView.setTag(Integer.valueOf(state));
            if (state == 1) {
                toggleView.setText(R.string.allStart);
                toggleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toptab_icn_upload, 0, 0, 0);
            } else {
                toggleView.setText(R.string.allPause);
                toggleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toptab_icn_pause, 0, 0, 0);
            }
            if (isNightMode) {
                ThemeUtils.tintDrawable(toggleView.getCompoundDrawables()[0], iconTint);
            }
        }

        /**
         * State 4 gets the uploadFailed prefix and any other state gets publishFailed; reasons 1–8
         * add a matching suffix, and other reasons return the prefix alone. Example: state 8,
         * reason 6 → publishFailed + uploadMusicNetworkError.
         */
        private String getFailureMessage(int state, int reason) {
            String message = UploadMusicActivity.this.getString(state == 4 ? R.string.uploadFailed : R.string.publishFailed);
            switch (reason) {
                case 1:
                    return message + UploadMusicActivity.this.getString(R.string.uploadMusicFileDeleted);
                case 2:
                    return message + UploadMusicActivity.this.getString(R.string.uploadMusicFileTooBig);
                case 3:
                    return message + UploadMusicActivity.this.getString(R.string.uploadMusicCloudDiskFull);
                case 4:
                    return message + UploadMusicActivity.this.getString(R.string.uploadMusicFileModified);
                case 5:
                    return message + UploadMusicActivity.this.getString(R.string.uploadMusicNotLogin);
                case 6:
                    return message + UploadMusicActivity.this.getString(R.string.uploadMusicNetworkError);
                case 7:
                    return message + UploadMusicActivity.this.getString(R.string.uploadMusicServerError);
                case 8:
                    return message + UploadMusicActivity.this.getString(R.string.uploadMusicRestrictSong);
                default:
                    return message;
            }
        }

        /**
         * Active means state 1 or 2 for any task in uploadItems; a single match is enough to show
         * the pause-all label.
         */
        private boolean hasActiveUpload() {
            for (UploadItem item : uploadItems.values()) {
                int state = item.getTask().getState();
                if (state == 1 || state == 2) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Pairs a task with the last byte count reported by progress broadcasts; progress starts at 0
     * until the first broadcast arrives.
     */
    public static class UploadItem {
        private long progress;
        private DownloadInfo task;

        public UploadItem(DownloadInfo task) {
            this.task = task;
        }

        public DownloadInfo getTask() {
            return this.task;
        }

        public long getProgress() {
            return this.progress;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }
    }

    private BroadcastReceiver uploadReceiver;
    /**
     * Assigned inside loadInBackground and read by the receiver and adapter; it stays null until
     * the first load completes, and the receiver ignores every broadcast until then.
     */
    private volatile HashMap<String, UploadItem> uploadItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.uploadMusic);
        final NovaRecyclerView recyclerView = new NovaRecyclerView(this);
        setContentView(recyclerView, new ViewGroup.LayoutParams(-1, -1));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new NovaRecyclerView.NovaItemDecoration());
        recyclerView.setLoader(new NovaLoader<List<UploadItem>>(this) {
            @Override
            public void onLoadFailed(Throwable error) {
                recyclerView.showEmptyView(UploadMusicActivity.this.getString(R.string.loadFail), null);
            }

            @Override
            public List<UploadItem> loadInBackground() {
                // The pair's first element is the list to display and its second is the lookup map
                // keyed by path.
                Pair<ArrayList<UploadItem>, HashMap<String, UploadItem>> queueInfo = LocalUploadQueue.getInstance().loadQueue();
                ArrayList<UploadItem> items = queueInfo.first;
                // Sorting happens before the null header is inserted, so the header always stays
                // at index 0.
                UploadMusicActivity.this.sortUploadItems(items);
                // placeholder for the header row
                items.add(0, null);
                UploadMusicActivity.this.uploadItems = queueInfo.second;
                return items;
            }

            @Override
            public void onItemsLoaded(List<UploadItem> list) {
            }
        });
        final UploadAdapter adapter = new UploadAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.load();
        // Each branch changes task states in uploadItems and then redraws through the adapter;
        // only progress updates write to a visible holder directly.
        this.uploadReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int i;
                if (uploadItems != null) {
                    String action = intent.getAction();
                    if ("com.netease.cloudmusic.action.UPLOAD_MUSIC_QUEUE_CHANGE".equals(action)) {
                        // Queue changes: type 1 sets state 1 and -2 sets state 3, each followed by
                        // refreshCurrentState; -3 sets state 0 without a refresh; any other type,
                        // including a missing extra (0), changes nothing.
                        int type = intent.getIntExtra("queue_change_type", 0);
                        HashSet<String> ids = (HashSet) intent.getSerializableExtra("queue_change_ids");
                        UploadItem item;
                        if (type == 1) {
                            Iterator iterator = ids.iterator();
                            while (iterator.hasNext()) {
                                item = uploadItems.get((String) iterator.next());
                                if (item != null) {
                                    item.getTask().setState(1);
                                }
                            }
                            // The refresh runs after the loop, so the queue's current item ends at
                            // state 2 instead of the 1 just written to it.
                            refreshCurrentState();
                            adapter.notifyDataSetChanged();
                        } else if (type == -2) {
                            Iterator iterator = ids.iterator();
                            while (iterator.hasNext()) {
                                item = uploadItems.get((String) iterator.next());
                                if (item != null) {
                                    item.getTask().setState(3);
                                }
                            }
                            refreshCurrentState();
                            adapter.notifyDataSetChanged();
                        } else if (type == -3) {
                            Iterator iterator = ids.iterator();
                            while (iterator.hasNext()) {
                                item = uploadItems.get((String) iterator.next());
                                if (item != null) {
                                    item.getTask().setState(0);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else if ("com.netease.cloudmusic.action.UPLOAD_MUSIC_STATE_CHANGE".equals(action)) {
                        UploadItem item = uploadItems.get(intent.getStringExtra("path"));
                        if (item != null) {
                            // LongPacker.unpack splits one long extra into state and fail reason;
                            // a missing extra is read as 0 before unpacking.
                            Pair<Integer, Integer> stateAndReason = LongPacker.unpack(intent.getLongExtra("state", 0));
                            int state = stateAndReason.first.intValue();
                            int failReason = stateAndReason.second.intValue();
                            DownloadInfo task = item.getTask();
                            task.setState(state);
                            task.setFailReason(failReason);
                            adapter.notifyDataSetChanged();
                        }
                    } else if ("com.netease.cloudmusic.action.UPLOAD_MUSIC_PROGRESS_CHANGE".equals(action)) {
                        String id = intent.getStringExtra("id");
                        long progress = intent.getLongExtra("progress", 0);
                        long max = intent.getLongExtra("max", 0);
                        // The scan starts at index 1 to skip the header and matches the id against
                        // task paths; it stops after the first match. Example: 1,000,000 of max
                        // 4,000,000 sets the bar to 25. Writing to the holder avoids a full rebind
                        // on every progress tick.
                        List<UploadItem> items = adapter.getItems();
                        int count = items.size();
                        for (i = 1; i < count; i++) {
                            UploadItem item = items.get(i);
                            if (id.equals(item.getTask().getPath())) {
                                item.setProgress(progress);
                                UploadViewHolder holder = (UploadViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                                if (holder != null) {
                                    holder.progressBar.setMax(100);
                                    holder.progressBar.setProgress((int) ((((double) progress) * 1.0d) / ((double) max) * 100.0d));
                                    holder.infoView.setText(NeteaseMusicUtils.formatSize(progress, false) + "/" + NeteaseMusicUtils.formatSize(max, false));
                                    return;
                                }
                                return;
                            }
                        }
                    } else if ("com.netease.cloudmusic.action.UPLOAD_MUSIC_TRANSCODE".equals(action)) {
                        // Paths that transcoded successfully move to state 7 and paths that failed
                        // move to 6; paths missing from uploadItems are skipped.
                        HashSet transcodeSuccessPaths = (HashSet) intent.getSerializableExtra("transcode_success_paths");
                        HashSet transcodeFailedPaths = (HashSet) intent.getSerializableExtra("transcode_failed_paths");
                        UploadItem item;
                        Iterator iterator = transcodeSuccessPaths.iterator();
                        while (iterator.hasNext()) {
                            item = uploadItems.get((String) iterator.next());
                            if (item != null) {
                                item.getTask().setState(7);
                            }
                        }
                        iterator = transcodeFailedPaths.iterator();
                        while (iterator.hasNext()) {
                            item = uploadItems.get((String) iterator.next());
                            if (item != null) {
                                item.getTask().setState(6);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else if ("com.netease.cloudmusic.action.UPLOAD_MUSIC_PUBLISH".equals(action)) {
                        for (String path : (HashSet<String>) intent.getSerializableExtra("publish_paths")) {
                            UploadItem item = uploadItems.get(path);
                            if (item != null) {
                                // The same publish_state extra is unpacked for every path, so all
                                // paths in one broadcast get the same state and reason.
                                Pair<Integer, Integer> publishState = LongPacker.unpack(intent.getLongExtra("publish_state", 0));
                                int state = publishState.first.intValue();
                                // state 9: published, drop the item from the list
                                if (state == 9) {
                                    uploadItems.remove(path);
                                    List<UploadItem> models = adapter.getItems();
                                    int count = models.size();
                                    if (count > 0) {
                                        i = 1;
                                        // Linear search from index 1; if no path matches, i ends
                                        // equal to count and nothing is removed from the list.
                                        while (i < count && !path.equals(models.get(i).getTask().getPath())) {
                                            i++;
                                        }
                                        if (i < count) {
                                            models.remove(i);
                                        }
                                    }
                                } else {
                                    int failReason = publishState.second.intValue();
                                    DownloadInfo task = item.getTask();
                                    task.setState(state);
                                    task.setFailReason(failReason);
                                }
                            }
                        }
                        // A single notify after the loop covers both the removals and the state
                        // changes made in this broadcast.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // The filter covers exactly the five actions handled by the receiver above.
        IntentFilter filter = new IntentFilter("com.netease.cloudmusic.action.UPLOAD_MUSIC_QUEUE_CHANGE");
        filter.addAction("com.netease.cloudmusic.action.UPLOAD_MUSIC_STATE_CHANGE");
        filter.addAction("com.netease.cloudmusic.action.UPLOAD_MUSIC_PROGRESS_CHANGE");
        filter.addAction("com.netease.cloudmusic.action.UPLOAD_MUSIC_TRANSCODE");
        filter.addAction("com.netease.cloudmusic.action.UPLOAD_MUSIC_PUBLISH");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.uploadReceiver, filter);
        // Requested after the receiver is registered, so any broadcasts that follow reach it;
        // until the loader finishes, the null check drops them.
        LocalUploadQueue.getInstance().refreshQueue();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops broadcasts from reaching an activity that is
        // being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.uploadReceiver);
        super.onDestroy();
    }

    /**
     * Beyond the rule in the inner comment, two paused items, or two items whose states are both
     * not 3, fall through to ascending add time. Example: a state 3 item added first still sorts
     * after a state 2 item added later.
     */
    private void sortUploadItems(ArrayList<UploadItem> items) {
        Collections.sort(items, new Comparator<UploadItem>() {
            public int compare(UploadItem lhs, UploadItem rhs) {
                // When exactly one side is null, the non-null side compares greater, so a null
                // element sorts ahead of real items.
                if (lhs == null || rhs == null) {
                    return lhs != null ? 1 : -1;
                } else {
                    DownloadInfo lInfo = lhs.getTask();
                    DownloadInfo rInfo = rhs.getTask();
                    int lState = lInfo.getState();
                    int rState = rInfo.getState();
                    long lAdded = lInfo.getAddTime();
                    long rAdded = rInfo.getAddTime();
                    // paused items go last, otherwise order by time added
                    if (lState != rState && (lState == 3 || rState == 3)) {
                        return lState == 3 ? 1 : -1;
                    } else {
                        return lAdded < rAdded ? -1 : lAdded == rAdded ? 0 : 1;
                    }
                }
            }
        });
    }

    /**
     * When the queue is not paused, marks the item at its current path as uploading (2); it does
     * nothing if the queue is paused, has no current path, or that path is not in uploadItems.
     */
    private void refreshCurrentState() {
        LocalUploadQueue queue = LocalUploadQueue.getInstance();
        if (!queue.isPaused()) {
            String currentPath = (String) queue.getCurrentPath();
            if (currentPath != null) {
                UploadItem item = this.uploadItems.get(currentPath);
                if (item != null) {
                    item.getTask().setState(2);
                }
            }
        }
    }

    /**
     * Alias that delegates to start with the same context.
     */
    public static void launch(Context ctx) {
        start(ctx);
    }

    /**
     * Builds an explicit intent for this activity, sets the given flags, and starts it from the
     * caller's context.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, UploadMusicActivity.class);
        intent.setFlags(131072);
        ctx.startActivity(intent);
    }
}
