/*
 * Shows the songs in the user's cloud storage as a paged list with a play-all header, a
 * storage-quota title, an upload-status bar and a delete flow. The PagerListView asks the
 * DataLoader for pages of pageSize songs at offset. ApiClient fills the shared pageValue during
 * that request, and onDataLoaded reads it for the has-more flag, the quota pair and the song count
 * before advancing offset. Upload broadcasts refresh the upload bar, and a publish event whose
 * packed state unpacks to 9 resets offset and reloads from the start. Edit mode needs every song
 * loaded first, so CloudLoadTask fetches up to 10000 songs and appends the rows still missing. The
 * receiver is registered in onCreateView and unregistered in onDetach.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.MyPrivateCloudActivity;
import com.netease.cloudmusic.activity.MyPrivateCloudUploadActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.UploadMusicActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.download.model.LocalUploadQueue;
import com.netease.cloudmusic.module.download.util.LongPacker;
import com.netease.cloudmusic.task.DeleteMusicTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class MyPrivateCloudFragment extends BaseSongListFragment {

    /**
     * Paged list that drives loading through the DataLoader set in onCreateView; it carries
     * playAllArea as its header and the loading and adText footers.
     */
    private PagerListView<MusicInfo> musicList;

    private int pageSize = 500;
    /**
     * Start index of the next page request: grows by pageSize after each loaded page, returns to 0
     * on a publish reload, and is set to the full list size after CloudLoadTask.
     */
    private int offset = 0;

    /**
     * Paging state filled by ApiClient during each request: has-more flag, an int that triggers
     * the try-now dialog, the song count as a long, and a Pair of used and total bytes as its
     * object.
     */
    private PageValue pageValue = new PageValue();

    private View playAllArea;
    private TextView playCountText;
    private TextView adText;
    private View uploadView;
    private TextView uploadInfoText;
    private ProgressBar uploadProgressBar;
    /**
     * Filled on the first getAllMusicList call while more pages exist, then returned as is on
     * later calls.
     */
    private List<MusicInfo> cachedMusicList;
    private BroadcastReceiver uploadReceiver;
    private ViewStub emptyViewStub;
    private View emptyView;
    /**
     * Running full-load task; the manage button cancels it before starting a new one, so at most
     * one runs from that button.
     */
    private CloudLoadTask loadTask;

    /**
     * Delete handler given to the adapter: it checks the network, picks the confirm text from the
     * song's cloud type and runs DeleteMusicTask after the user confirms.
     */
    private MusicInfoCallback deleteListener = new MusicInfoCallback() {
        @Override
        public void onMusicInfoResult(final MusicInfo music) {
            if (PlaybackDialogs.checkNetworkBlocked(getActivity())) {
                return;
            }
            View checkBoxView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_with_checkbox, null);
            // Normal and Yun_User_Pair songs get confirm text 1, Yun_Off gets text 2, and every
            // other type gets text 3.
            int deleteText = music.getCloudSongType() == MusicInfo.Normal || music.getCloudSongType() == MusicInfo.Yun_User_Pair
                    ? R.string.delPrivateCloudMusicConfirm1 : music.getCloudSongType() == MusicInfo.Yun_Off
                    ? R.string.delPrivateCloudMusicConfirm2 : R.string.delPrivateCloudMusicConfirm3;
            TextView deleteTextView = (TextView) checkBoxView.findViewById(android.support.design.R.id.text);
            deleteTextView.setText(deleteText);
            // After a delete, the song leaves the adapter, the empty view shows if it was the last
            // row, and the header count drops by one.
            final DeleteMusicTask.MusicDeleteCallback callback = new DeleteMusicTask.MusicDeleteCallback() {
                @Override
                public void onDeleted(MusicInfo musicInfo) {
                    musicList.getRealAdapter().removeMusic(musicInfo);
                    if (musicList.getRealAdapter().isEmpty()) {
                        showEmptyView();
                    }
                    updatePlayCount(1);
                }
            };
            // When the download manager reports state 2 for this song, the dialog offers a
            // checkbox whose value becomes the task's single Boolean argument; otherwise false is
            // passed.
            if (NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadState(1, music.getId(), null, false) == 2) {
                DialogHelper.showDeleteConfirm(getActivity(), deleteText, R.string.deleteDownloadFileSameTime, new DialogHelper.CheckCallback() {

                    @Override
                    public void onChecked(boolean isDeleteDownload) {
                        new DeleteMusicTask(getActivity(), music, callback).doExecute(new Boolean[]{isDeleteDownload});
                    }
                });
            } else {
                DialogHelper.showMessageDialog(getActivity(), deleteText, R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DeleteMusicTask(getActivity(), music, callback).doExecute(new Boolean[]{false});
                    }
                });
            }
        }
    };

    @Override
    protected void loadData(Bundle arg0) {
        // Starts the PagerListView load, which calls fetchList and then onDataLoaded or
        // onLoadError.
        musicList.loadData();
    }

    @Override
    public boolean shouldReload(Bundle args) {
        // A nonzero TARGET_MUSIC_ID scrolls to that song in the current list; returning false
        // keeps the loaded data in place.
        long musicId = args.getLong("TARGET_MUSIC_ID", 0L);
        if (musicId != 0L) {
            scrollToMusic(musicId, musicList);
        }
        return false;
    }

    @Override
    protected MusicListAdapter getAdapter() {
        return getCloudAdapter();
    }

    public void hideEmptyViews() {
        // Hides the play-all header and the ad footer, leaving no list chrome around an empty or
        // failed list.
        playAllArea.setVisibility(View.GONE);
        adText.setVisibility(View.GONE);
    }

    /**
     * Inflates the stub only on the first call and keeps the result, so the upload button listener
     * and the day or night image are set once; later calls only make it visible.
     */
    public void showEmptyView() {
        hideEmptyViews();
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
            TextView uploadBtn = (TextView) emptyView.findViewById(R.id.uploadButton);
            ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.emptyImage);
            emptyImage.setImageResource(isNightMode() ? R.drawable.cloud_upload_night : R.drawable.cloud_upload);
            uploadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("f11m12");
                    MyPrivateCloudUploadActivity.start(getActivity());
                }
            });
            NeteaseMusicUtils.applyButtonTheme(getActivity(), getThemeManager().isNightMode(), uploadBtn);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_private_cloud, null);
        emptyViewStub = (ViewStub) v.findViewById(R.id.privateCloudEmptyView);
        musicList = (PagerListView<MusicInfo>) v.findViewById(R.id.classification_tags_list);
        // The header and the footers are added before setAdapter, an order that older ListView
        // versions require.
        playAllArea = inflater.inflate(R.layout.new_playall_area, null);
        playAllArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11m1");
                // Play-all copies every adapter row into a new list and trims it with
                // limitPlayList when it exceeds MAX_PLAY_LIST_SIZE.
                if (adapter.getCount() <= 0) {
                    PlaybackDialogs.showToastResId(R.string.noMusicToPlay);
                } else {
                    ArrayList<MusicInfo> playList = new ArrayList<MusicInfo>();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        playList.add((MusicInfo) adapter.getItem(i));
                    }
                    if (playList.size() > NeteaseMusicUtils.MAX_PLAY_LIST_SIZE) {
                        playList = NeteaseMusicUtils.limitPlayList(playList);
                    }
                    PlayerActivity.startPlay(getActivity(), playList, adapter.getPlayExtraInfo(), 2);
                }
            }
        });
        playCountText = (TextView) playAllArea.findViewById(R.id.musicsCount);
        ImageView manageBtn = (ImageView) playAllArea.findViewById(R.id.managePlayListImg);
        manageBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.list_icn_mng,-1,-1, R.drawable.list_icn_mng_dis));
        manageBtn.setVisibility(View.VISIBLE);
        manageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11m2");
                if (adapter.getCount() <= 0) {
                    PlaybackDialogs.showToastResId(R.string.noMusicToEdit);
                } else {
                    // While the server reports more pages, edit mode waits for CloudLoadTask to
                    // load everything, and its success handler opens edit mode. With nothing left
                    // to load it opens at once; either way the host must be a
                    // MyPrivateCloudActivity.
                    if (pageValue.isHasMore()) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new CloudLoadTask(getActivity());
                        loadTask.doExecute(new Void[0]);
                    } else {
                        ((MyPrivateCloudActivity) getActivity()).startEditMode();
                    }
                }
            }
        });
        applyBackground(musicList);
        // Kept hidden until the first non-empty page arrives in onDataLoaded.
        playAllArea.setVisibility(View.GONE);
        musicList.addHeaderView(playAllArea);
        musicList.addEmptyToast();
        TextView emptyTextView = musicList.getEmptyToast().getTextView();
        emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cloud_upload, 0, 0);
        emptyTextView.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(43.0f));
        emptyTextView.setTextSize(2, 14);
        emptyTextView.setTextColor(0xff999999);
        musicList.getEmptyToast().setMargins(NeteaseMusicUtils.dpToPx(83.0f), 0);
        setupEmptyToast(musicList.getEmptyToast());
        musicList.addLoadingFooter();
        adText = new TextView(getActivity());
        adText.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adText.setGravity(Gravity.CENTER);
        adText.setText(R.string.privateCloudAD);
        adText.setTextColor(0xff999999);
        adText.setTextSize(2, 12);
        adText.setPadding(0, NeteaseMusicUtils.dpToPx(21.0f), 0, NeteaseMusicUtils.dpToPx(21.0f));
        adText.setVisibility(View.GONE);
        musicList.addFooterView(adText);

        // The adapter goes into the inherited field that the play-all and manage handlers read;
        // play type 50 matches the type in createPlayExtraInfo.
        adapter = new MusicRankAdapter(getActivity(), 17, createPlayExtraInfo());
        adapter.setPlayType(50);
        adapter.setDeleteCallback(deleteListener);
        musicList.setAdapter(adapter);
        musicList.initWithFragment(this, new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public List<MusicInfo> fetchList() {
                // Requests pageSize songs from offset; the same call fills pageValue, so
                // onDataLoaded sees the flags of this page.
                return extractMusicList(ApiClient.getInstance().getPrivateCloudMusic(pageSize, offset, pageValue));
            }

            @Override
            public void onLoadError(Throwable error) {
                // A failed load shows the tap-to-retry state only when no rows exist yet; rows
                // that are already loaded stay visible.
                if (musicList.getRealAdapter().isEmpty()) {
                    musicList.showEmptyResourceWithState(R.string.loadFailClick, true);
                    playAllArea.setVisibility(View.GONE);
                    adText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> list) {
                // The last page marks the list as done and reveals the ad footer.
                if (!pageValue.isHasMore()) {
                    musicList.markNoMoreData();
                    adText.setVisibility(View.VISIBLE);
                }

                // Quota title, try-now dialog and song count come only from the first page, so
                // later pages don't repeat them.
                if (offset == 0) {
                    Pair<Long, Long> quota = (Pair<Long, Long>) pageValue.getObject();
                    long used = quota.first;
                    // a used size below 0.1 GB is shown as 0.1 GB
                    if (used > 0L && used < 107374182L) {
                        used = 107374182L;
                    }
                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    // Used bytes are cut to one decimal by int truncation and the total to whole
                    // gigabytes: used 1,690,000,000 gives 1.574 GB, then 15.74, then 15, so 1.5; a
                    // total of 10.9 GB in bytes shows as 10.
                    String title = String.format(getString(R.string.myPrivateCloudTitle),
                            (int) (used / 1024f / 1024f / 1024f * 10) / 10f, quota.second / 1024 / 1024 / 1024);
                    baseActivity.setActivityTitle(title);

                    // A nonzero intValue on the first page shows the try-now dialog.
                    if (pageValue.getIntValue() != 0) {
                        PlaybackDialogs.showTryNowDialog(getActivity(), R.string.myPrivateCloudUpdate, R.string.myPrivateCloudUpdateContent, R.drawable.lay_protype_cloud);
                    }
                    playCountText.setText(getResources().getString(R.string.playListInfoPlayNum, pageValue.getLongValue()));
                    // The count is kept as a Long tag so that updatePlayCount can decrement it
                    // after deletes without a reload.
                    playCountText.setTag(pageValue.getLongValue());
                }

                // Advances by pageSize whatever the page held; after two pages offset is 1000 even
                // if the second page was short.
                offset += pageSize;

                // set the empty view
                if (musicList.getRealAdapter().isEmpty()) {
                    showEmptyView();
                } else {
                    // The first non-empty page reveals the header once and hides any empty view
                    // left from an earlier empty result.
                    if (playAllArea.getVisibility() != View.VISIBLE) {
                        playAllArea.setVisibility(View.VISIBLE);
                        hideEmptyView();
                    }
                }
                applyBackground(musicList);
            }
        });

        // Held final so the upload-bar click listener can start the upload screen with it.
        final Activity activity = getActivity();

        uploadView = v.findViewById(R.id.upload);
        uploadInfoText = (TextView) v.findViewById(android.support.design.R.id.info);
        uploadProgressBar = (ProgressBar) v.findViewById(R.id.progress);
        ImageView imageArrow = (ImageView) v.findViewById(R.id.arrow);
        ThemeResourceManager thm = ThemeResourceManager.getInstance();
        boolean night = thm.isNightMode();
        uploadView.setBackgroundResource(night ? R.drawable.list_selector_white_night : R.drawable.list_selector_white);
        uploadInfoText.setTextColor(night ? thm.getNightColor(0xff333333) : 0xff333333);
        if (night) {
            ThemeUtils.tintDrawable(imageArrow.getDrawable(), night ? thm.getNightColor(0xff999999) : 0xff999999);
        }
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11m3");
                UploadMusicActivity.start(activity);
            }
        });
        // Sets the bar from the current queue before any broadcast arrives.
        updateUploadBar();

        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive while the fragment is unavailable are dropped, since they
                // would touch views that may be gone.
                if (isUnavailable()) {
                    return;
                }

                boolean needUpdate = true;
                if ("com.netease.cloudmusic.action.UPLOAD_MUSIC_PUBLISH".equals(intent.getAction())) {
                    // For publish events, only an unpacked first value of 9 reloads the list from
                    // offset 0 and refreshes the bar. Queue-change and fire-job events always
                    // refresh the bar only.
                    needUpdate = LongPacker.unpack(intent.getLongExtra("publish_state", 0L)).first == 9;
                    if (needUpdate) {
                        offset = 0;
                        musicList.resetState();
                        musicList.loadData();
                    }
                }
                if (needUpdate) {
                    updateUploadBar();
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.netease.cloudmusic.action.UPLOAD_MUSIC_QUEUE_CHANGE");
        filter.addAction("com.netease.cloudmusic.action.UPLOAD_MUSIC_FIRE_JOB");
        filter.addAction("com.netease.cloudmusic.action.UPLOAD_MUSIC_PUBLISH");
        // Registered against the activity's local broadcast manager; onDetach removes it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(uploadReceiver, filter);
        return v;
    }

    /**
     * With an empty queue the bar is hidden. When getProgress has a positive second value, the bar
     * is 56dp tall and shows text and a progress bar with max second and progress first, so (3,
     * 10) fills three tenths. Otherwise it is 40dp tall with centred manage text and no progress
     * bar.
     */
    private void updateUploadBar() {
        LocalUploadQueue queue = LocalUploadQueue.getInstance();
        if (queue.getQueueSize() > 0) {
            uploadView.setVisibility(View.VISIBLE);
            Pair<Integer, Integer> state = queue.getProgress();
            if (state.second > 0) {
                uploadView.getLayoutParams().height = NeteaseMusicUtils.dpToPx(56f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.LEFT_OF, R.id.arrow);
                params.topMargin = NeteaseMusicUtils.dpToPx(14f);
                uploadInfoText.setLayoutParams(params);
                uploadInfoText.setText(getString(R.string.uploadProgress, state.first, state.second));
                uploadProgressBar.setVisibility(View.VISIBLE);
                uploadProgressBar.setMax(state.second);
                uploadProgressBar.setProgress(state.first);
            } else {
                uploadView.getLayoutParams().height = NeteaseMusicUtils.dpToPx(40f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.LEFT_OF, R.id.arrow);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                uploadInfoText.setLayoutParams(params);
                uploadInfoText.setText(R.string.uploadManage);
                uploadProgressBar.setVisibility(View.GONE);
            }
        } else {
            uploadView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach while getActivity still returns the host, so the
        // receiver can't fire after detach.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
        super.onDetach();
    }

    public PlayExtraInfo createPlayExtraInfo() {
        // Source id 0, the cloud-music label and type 50, the same play type set on the adapter.
        return new PlayExtraInfo(0L, getActivity().getResources().getString(R.string.playSourceCloudMusic),
                50);
    }

    protected MusicRankAdapter getCloudAdapter() {
        // The cloud adapter is the base class's local adapter, returned under this name.
        return super.getLocalAdapter();
    }

    /**
     * Subtracts minus from the tagged count and stores the new value, so tag 120 and minus 1 show
     * and keep 119. Before the first page sets the tag, the call does nothing.
     */
    public void updatePlayCount(int minus) {
        Long musicCount = (Long) playCountText.getTag();
        if (musicCount != null) {
            playCountText.setText(getResources().getString(R.string.playListInfoPlayNum, musicCount - minus));
            playCountText.setTag(musicCount - minus);
        }
    }

    /**
     * While more pages exist, it calls ApiClient directly on the calling thread for up to 10000
     * songs from offset 0. It passes a copy of pageValue so the shared paging flags stay as they
     * are. Once every page is loaded, it returns the adapter's list.
     */
    public List<MusicInfo> getAllMusicList() {
        if (pageValue.isHasMore()) {
            if (cachedMusicList == null) {
                // 一次请求拉取全部音乐，最多10000首
                PageValue pageValueCopy = new PageValue();
                pageValueCopy.setHasMore(pageValue.isHasMore());
                pageValueCopy.setIntValue(pageValue.getIntValue());
                pageValueCopy.setLongValue(pageValue.getLongValue());
                pageValueCopy.setObject(pageValue.getObject());
                pageValueCopy.setEntry(pageValue.getEntry());
                cachedMusicList = extractMusicList(ApiClient.getInstance().getPrivateCloudMusic(10000, 0, pageValueCopy));
            }
            return cachedMusicList;
        } else {
            return getCloudAdapter().getMusicList();
        }
    }

    /*
     * 加载云盘里的所有音乐（最多10000首）
     */
    class CloudLoadTask extends NeteaseAsyncTask {

        public CloudLoadTask(Context context) {
            // Passes the data-loading message and false to NeteaseAsyncTask.
            super(context, getString(R.string.plLoadDataManage), false);
        }

        @Override
        protected void realOnPostExecute(Object result) {
            // Receives the list that realDoInBackground returned.
            onLoadSuccess((List<MusicInfo>) result);
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return loadAllMusic((Void[]) params);
        }

        protected List<MusicInfo> loadAllMusic(Void... params) {
            // Uses the shared pageValue, so its has-more flag reflects this full fetch when
            // onLoadSuccess checks it.
            return extractMusicList(ApiClient.getInstance().getPrivateCloudMusic(10000, 0, pageValue));
        }

        protected void onLoadSuccess(List<MusicInfo> list) {
            if (!pageValue.isHasMore()) {
                musicList.markNoMoreData();
                adText.setVisibility(View.VISIBLE);
            }

            // Offset becomes the full size. Only songs past the rows already shown are appended:
            // with 500 loaded and 730 returned, items 500 to 729 are added, so the server is
            // assumed to return the same order.
            offset = list.size();
            int loaded = musicList.getRealAdapter().getCount();
            if (list.size() > loaded) {
                musicList.getRealAdapter().addMusicList(new ArrayList<MusicInfo>(list.subList(loaded, list.size())));
            }

            ((MyPrivateCloudActivity) getActivity()).startEditMode();
        }

    }
}
