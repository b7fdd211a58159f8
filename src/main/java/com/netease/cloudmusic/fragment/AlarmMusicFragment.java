/*
 * Shows a two-column grid of alarm ringtones: a built-in official entry first, followed by remote
 * entries loaded in the background and merged with the read state stored through AlarmDao. Tapping
 * a card's thumbnail previews the ringtone. Its button either returns the choice to
 * AlarmMusicCategoryActivity or starts an AlarmDownloadTask. Running tasks are kept in
 * downloadingTasks by alarm id, and a local broadcast receiver moves progress bars and drops
 * finished tasks. A menu item switches the adapter to an edit mode that lists finished downloads
 * with delete buttons. handleBackPress leaves that mode, or asks for confirmation before quitting
 * while downloads are still running.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.AppHelper;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.AlarmAlertScreenActivity;
import com.netease.cloudmusic.activity.AlarmMusicCategoryActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.TabPagerActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.alarm.AlarmDownloadTask;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.module.alarm.AlarmManagerHelper;
import com.netease.cloudmusic.module.alarm.HintTask;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.dao.AlarmDao;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.WeakDrawableImageSpan;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.VipIconHelper;
import com.netease.mam.agent.android.background.ApplicationStateMonitor;
import com.netease.mam.agent.android.instrumentation.Instrumented;
import com.netease.mam.agent.android.tracing.TraceMachine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.xjy.android.nova.widget.NovaRecyclerView;

@Instrumented
public class AlarmMusicFragment extends Fragment {
    private NovaRecyclerView recyclerView;
    /**
     * Belongs to the host activity's layout, not the fragment's. It is hidden while edit mode is
     * active and shown again by handleBackPress.
     */
    private View tabLayout;
    private MusicAdapter adapter;
    private Resources resources;
    private ThemeResourceManager theme;
    /**
     * Becomes true only after the user confirms quitting in the running-downloads dialog.
     * handleBackPress returns it, so the onBackPressed call made by that dialog can get through.
     */
    private boolean exitConfirmed = false;

    /**
     * Instance state only, so a newly created fragment asks again before its first mobile-data
     * download.
     */
    private boolean mobileDownloadAllowed = true;

    /**
     * The list shown in normal mode. It is replaced by each load result, or by alarmMusicList when
     * loading fails. Edit mode builds its subset from it, and handleBackPress puts it back into
     * the adapter.
     */
    private List<AlarmInfo> musicList = new ArrayList<AlarmInfo>();

    /**
     * Local fallback list, filled only on the first load with the official entry and the AlarmDao
     * rows. On every load its isNew flags carry the read state over to the freshly fetched remote
     * items.
     */
    private List<AlarmInfo> alarmMusicList = new ArrayList<AlarmInfo>();

    /**
     * Download tasks in progress, keyed by alarm id.
     */
    private ConcurrentHashMap<Integer, AlarmDownloadTask> downloadingTasks = new ConcurrentHashMap<Integer, AlarmDownloadTask>();

    /**
     * Reads the state, progress and AlarmInfo extras of each download broadcast. State 2 drops the
     * finished task and clears the new mark. The card is only touched when the item is in the
     * adapter's current list and the adapter is in normal mode: state 3 moves the progress bar in
     * place, and every other state resets the progress and rebinds the card.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int downloadState = intent.getIntExtra("download_state", 0);
            int progress = intent.getIntExtra("download_progress", 0);
            AlarmInfo info = (AlarmInfo) intent.getSerializableExtra("download_alarminfo");

            switch (downloadState) {
                case 2:
                    // The task must be removed before the rebind in the second switch. State 2
                    // then falls into that switch's default branch, and with no entry left in
                    // downloadingTasks the card shows the use button instead of the downloading
                    // label.
                    if (downloadingTasks.containsKey(info.getId())) {
                        downloadingTasks.remove(info.getId());
                    }
                    // Clears the flag both in storage and on the object, so the rebind below hides
                    // the new mark.
                    if (info.isNew()) {
                        AlarmDao.getInstance().markRead(info.getId());
                        info.setNew(false);
                    }
                    break;
                default:
                    break;
            }
            // Gives -1 when the item is not in the adapter's current list, for example while edit
            // mode shows only downloaded items; the card update is then skipped.
            int index = adapter.getItems().indexOf(info);
            if (index >= 0 && adapter.getMode() == MusicAdapter.MODE_NORMAL) {
                switch (downloadState) {
                    // Progress broadcasts update only the visible card's bar, not the whole card.
                    // If the card is off screen, the progress stored on info is drawn at its next
                    // bind.
                    case 3:
                        if (info != null) {
                            info.setProgress(progress);
                            // findViewByPosition returns null for a card that is not laid out, so
                            // only cards on screen are updated.
                            View view = recyclerView.getLayoutManager().findViewByPosition(index);
                            if (view != null) {
                                NovaRecyclerView.NovaViewHolder tag = (NovaRecyclerView.NovaViewHolder) recyclerView.getChildViewHolder(view);
                                if (tag instanceof MusicItemViewHolder) {
                                    ((MusicItemViewHolder) tag).updateProgress(
                                            info.getProgress(), info.getFileSize());
                                }
                            }
                        }
                        break;
                    default:
                        // Covers completion and every other non-progress state. The progress is
                        // reset and the card is bound again, so its button matches whether a task
                        // is still registered for this id.
                        info.setProgress(0);
                        View view = recyclerView.getLayoutManager().findViewByPosition(index);
                        if (view != null) {
                            NovaRecyclerView.NovaViewHolder tag = (NovaRecyclerView.NovaViewHolder) recyclerView.getChildViewHolder(view);
                            if (tag instanceof MusicItemViewHolder) {
                                MusicItemViewHolder holder = (MusicItemViewHolder) tag;
                                // Binds the existing holder in place instead of going through the
                                // adapter's change notification.
                                adapter.onBindNormalViewHolder(holder, index);
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TraceMachine.enterMethod(this.getClass().getName(), "onCreateView#(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", null);
        // Needed so that onCreateOptionsMenu runs and the manage item appears.
        setHasOptionsMenu(true);
        theme = ThemeResourceManager.getInstance();
        ((AlarmMusicCategoryActivity) getActivity()).setCurrentFragment(this);
        View view = inflater.inflate(R.layout.fragment_alarm_music_rcmd, container, false);
        recyclerView = (NovaRecyclerView) view.findViewById(R.id.rcmdList);
        tabLayout = getActivity().findViewById(R.id.tabLayout);
        // Must be set before the adapter is created two lines below, because MusicAdapter's card
        // sizes read resources while its fields are initialized.
        resources = getResources();
        // Two columns, which matches the card width computed in MusicAdapter: half the screen
        // width after 30dp of margins.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new MusicAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setPlaceholderHeight(NeteaseMusicUtils.dpToPx(17.0F));
        // loadInBackground runs loadAlarmMusicList off the main thread. On failure, the adapter
        // shows the locally stored list instead.
        recyclerView.setLoader(new org.xjy.android.nova.loader.NovaLoader<List<AlarmInfo>>(getActivity()) {
            @Override
            public List<AlarmInfo> loadInBackground() {
                return loadAlarmMusicList();
            }

            @Override
            public void onLoadFailed(Throwable throwable) {
                // After this, musicList and alarmMusicList refer to the same list object.
                musicList = alarmMusicList;
                adapter.setItems(alarmMusicList);
            }

            @Override
            public void onItemsLoaded(List<AlarmInfo> alarmInfos) {

            }

            public List<AlarmInfo> loadAlarmMusicList() {
                // the built-in official ringtone is always listed first
                AlarmInfo officialInfo = new AlarmInfo(AlarmInfo.OFFICIAL_ID);
                officialInfo.setName(getActivity().getString(R.string.alarmClockOfficalBellMusicName));
                officialInfo.setLocalPath("res:///2130837799");
                AlarmDao dao = AlarmDao.getInstance();

                // The seeding runs only once per fragment. Later reloads reuse the list as it is,
                // so rows stored afterwards do not appear in the fallback.
                if (alarmMusicList.isEmpty()) {
                    alarmMusicList.add(0, officialInfo);
                    ArrayList<AlarmInfo> localItems = dao.getAlarms();
                    if (!localItems.isEmpty()) {
                        alarmMusicList.addAll(localItems);
                    }
                }

                // Network fetch on the loader's background thread; the result replaces the list
                // shown in normal mode.
                List<AlarmInfo> items = ApiClient.getInstance().getRemoteAlarms();
                // Maps each local id to its isNew flag, so the fresh remote copies can inherit the
                // read state.
                SparseBooleanArray sb = new SparseBooleanArray();
                for (AlarmInfo item : alarmMusicList) {
                    if (null != item) {
                        sb.put(item.getId(), item.isNew());
                    }
                }
                for (AlarmInfo item : items) {
                    // A remote item loses its new mark when the local flags record its id as read,
                    // or when its file is already downloaded. For example, a remote item whose
                    // isDownloaded is true is shown without a new mark whatever the server says.
                    if ((sb.indexOfKey(item.getId()) > 0 && !sb.get(item.getId())) || item.isDownloaded()) {
                        item.setNew(false);
                    }
                }
                // Saved before the official entry is prepended, so that entry never goes to
                // storage.
                dao.saveAlarms(items);
                items.add(0, officialInfo);
                musicList = items;
                return musicList;
            }
        });
        recyclerView.load();
        // Registered only after the adapter and recyclerView exist, since the receiver uses both.
        // It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_ALARM_PROGRESS_CHANGE"));

        TraceMachine.exitMethod();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        // The menu is rebuilt by each invalidateOptionsMenu call, so the item with id 0 only
        // exists in normal mode. onOptionsItemSelected handles that id.
        if (adapter.getMode() == MusicAdapter.MODE_NORMAL) {
            MenuItem menuItem = menu.add(0, 0, 0, R.string.manage);
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case 0:
                // Collects entries that are downloaded and have no running task, leaving out the
                // official entry. An item still being downloaded is left out even if its
                // isDownloaded reports true.
                ArrayList<AlarmInfo> downloadedList = new ArrayList<AlarmInfo>();
                int size = musicList.size();
                for (int i = 0; i < size; i++) {
                    AlarmInfo info = musicList.get(i);
                    if (info != null) {
                        int id = info.getId();
                        if (id != AlarmInfo.OFFICIAL_ID && info.isDownloaded() && !downloadingTasks.containsKey(id)) {
                            downloadedList.add(info);
                        }
                    }
                }
                // With nothing to manage, a toast is shown and the adapter stays in normal mode.
                if (downloadedList.size() == 0) {
                    AppHelper.showToastResId(R.string.noDownloadAlarm);
                } else {
                    LogWriter.logEvent("f11k81");
                    // Tabs are hidden and paging is turned off so the user cannot move to another
                    // page while editing. handleBackPress undoes every step here.
                    tabLayout.setVisibility(View.GONE);
                    ((TabPagerActivity) getActivity()).getViewPager().setPagingEnabled(false);
                    getActivity().setTitle(R.string.downloadedAlarmManage);
                    adapter.setMode(MusicAdapter.MODE_EDIT);
                    // The adapter gets a separate list, so musicList is untouched and can be
                    // restored when edit mode ends.
                    adapter.setItems(downloadedList);
                    ((BaseActivity) getActivity()).invalidateOptionsMenu();
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }


    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Returns true to let the back press go through and false to consume it. In edit mode it
     * restores normal mode and returns false. With downloads running it shows a dialog and returns
     * exitConfirmed, which is false at first; confirming cancels the tasks, sets the flag and
     * calls onBackPressed again, which returns true this time. With no downloads it returns true.
     */
    public boolean handleBackPress() {

        boolean result = true;
        if (adapter.getMode() == MusicAdapter.MODE_EDIT) {
            tabLayout.setVisibility(View.VISIBLE);
            ((TabPagerActivity) getActivity()).getViewPager().setPagingEnabled(true);
            getActivity().setTitle(R.string.alarmClockChooseBellMusic);
            adapter.setMode(MusicAdapter.MODE_NORMAL);
            adapter.setItems(this.musicList);
            ((BaseActivity) getActivity()).invalidateOptionsMenu();
            result = false;
        } else {
            if (!downloadingTasks.isEmpty()) {
                DialogHelper.showMessageDialog(getActivity(), R.string.alarmClockQuitCheckDownloading, R.string.quit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (AlarmDownloadTask task : downloadingTasks.values()) {
                            task.cancel(false);
                        }
                        exitConfirmed = true;
                        getActivity().onBackPressed();
                    }
                });
                // The dialog shows without blocking, so this first call consumes the back press.
                result = exitConfirmed;
            }
        }
        return result;
    }


    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName(), "onStart#()V", null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName(), "onStop#()V", null, this);
    }

    /**
     * Binds AlarmInfo cards in one of two modes. In MODE_NORMAL the cards offer preview, download
     * and use. In MODE_EDIT they list downloaded items with delete and use actions. Every bind
     * sets all the state its mode needs, because holders are recycled.
     */
    class MusicAdapter extends NovaRecyclerView.NovaAdapter<AlarmInfo, NovaRecyclerView.NovaViewHolder> {
        public static final int MODE_NORMAL = 0;
        public static final int MODE_EDIT = 1;
        /**
         * Worked example: on a 1080px-wide screen where 30dp is 90px, (1080 - 90) / 2 = 495, and
         * 495 + 0.5 rounds to 496.
         */
        private int cardWidth = Math.round((resources.getDisplayMetrics().widthPixels - NeteaseMusicUtils.dpToPx(30.0F)) / 2 + 0.5f);
        /**
         * The height is width / 0.71. For a width of 496: 698.6 + 0.5 rounds to 699, about 1.41
         * times the width.
         */
        private int cardHeight = Math.round(cardWidth / 0.71f + 0.5f);

        /**
         * Starts at 0, which is MODE_NORMAL.
         */
        private int mode;

        private int getMode() {
            return mode;
        }

        private void setMode(int mode) {
            this.mode = mode;
        }

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(final ViewGroup parent, final int type) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.alarm_rcmd_item, parent, false);
            return new MusicItemViewHolder(view, cardWidth, cardHeight);
        }

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder holder, final int position) {
            final MusicItemViewHolder viewHolder = (MusicItemViewHolder) holder;
            final AlarmInfo info = getItem(position);
            if (info != null) {
                final int id = info.getId();
                if (id == AlarmInfo.OFFICIAL_ID) {
                    FrescoImageHelper.setImage(viewHolder.thumbnail, "res:///2130837826");
                } else {
                    FrescoImageHelper.setImage(viewHolder.thumbnail, info.getImageUrl());
                }
                // both cards of a row get two lines if either name is too wide
                float namee = 0;
                // Cards at positions 2k and 2k+1 share a row. An even card measures its right
                // neighbour and an odd card its left neighbour. The last card of an odd-length
                // list measures only itself.
                if (position % 2 == 0 && position < getNormalItemCount() - 1) {
                    namee = viewHolder.name.getPaint().measureText(getItem(position + 1).getName());
                } else if (position % 2 == 1) {
                    namee = viewHolder.name.getPaint().measureText(getItem(position - 1).getName());
                }
                float namei = viewHolder.name.getPaint().measureText(info.getName());
                if (namee > cardWidth || namei > cardWidth) {
                    viewHolder.name.setLines(2);
                } else {
                    viewHolder.name.setLines(1);
                }
                viewHolder.name.setText(info.getName());
                // Captured so that the click listeners see the state from bind time.
                final boolean isCurrent = info.isInUse();
                if (mode == MODE_NORMAL) {
                    viewHolder.alarmMark.setVisibility(View.VISIBLE);
                    final boolean isRemote = info.isRemote();
                    // Three preview paths. The official entry previews with type 1. An item not
                    // yet downloaded, or still downloading, fetches a string through HintTask,
                    // previews it with type 2 and is marked read. A downloaded item previews its
                    // local file with type 3.
                    viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (id == AlarmInfo.OFFICIAL_ID) {
                                AlarmAlertScreenActivity.startPreview(getActivity(), "", info.getImageUrl(), info, 1);
                            } else if (!info.isDownloaded() || downloadingTasks.containsKey(id)) {
                                // On mobile data, a true result from checkWifiPlayPrompt stops the
                                // preview.
                                if (NetworkUtils.isMobileConnected() && AppHelper.checkWifiPlayPrompt(getActivity())) {
                                    return;
                                }
                                LogWriter.logEvent("f11k833");
                                LogWriter.logWithArgs("alarmringtest", new Object[]{"type", info.getName(), "id", "" + info.getId()});
                                new HintTask(getActivity(), new HintTask.HintListener() {
                                    @Override
                                    public void onResult(String result) {
                                        String imgUrl = ImageUrlUtils.getThumbnailUrlNoQuality(info.getImageUrl(), cardWidth, cardHeight);
                                        AlarmAlertScreenActivity.startPreview(getActivity(), result, imgUrl, info, 2);
                                        info.setNew(false);
                                        viewHolder.newMark.setVisibility(View.GONE);
                                        AlarmDao.getInstance().markRead(info.getId());
                                    }
                                }).execute(new Integer[]{info.getId()});

                            } else {
                                AlarmAlertScreenActivity.startPreview(getActivity(), info.getLocalPath(), info.getImageUrl(), info, 3);
                            }
                        }
                    });
                    // Normal mode hides the delete button; edit mode shows it.
                    viewHolder.deleteBtn.setVisibility(View.GONE);
                    if (info.isNew()) {
                        viewHolder.newMark.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.newMark.setVisibility(View.GONE);
                    }
                    if (id == AlarmInfo.OFFICIAL_ID) {
                        viewHolder.info.setVisibility(View.GONE);
                    } else {
                        viewHolder.info.setVisibility(View.VISIBLE);
                        viewHolder.info.setText(NeteaseMusicUtils.formatFileSize(info.getFileSize(), false));
                    }
                    // Button text by priority: in use (or the official entry while alarms are
                    // disabled) shows the using label; a downloaded idle item, or the official
                    // entry, shows use; a running download shows the downloading label; anything
                    // else shows download, with the VIP-marked text for remote items.
                    if (isCurrent || (id == AlarmInfo.OFFICIAL_ID && AlarmManagerHelper.isAlarmDisabled())) {
                        viewHolder.downloadTv.setText(viewHolder.usingText);
                        viewHolder.downloadTv.setTextColor(Color.WHITE);
                    } else if (info.isDownloaded() && !downloadingTasks.containsKey(id) || id == AlarmInfo.OFFICIAL_ID) {
                        viewHolder.downloadTv.setText(R.string.use);
                        viewHolder.downloadTv.setTextColor((theme.isNightMode()) ? getResources().getColor(R.color.nightY1)
                                : theme.getThemeColor());
                    } else {
                        if (downloadingTasks.containsKey(id)) {
                            viewHolder.downloadTv.setText(R.string.downloadingRing);
                            // The text turns light once progress passes half the file size. For
                            // example, with a size of 1000 the change happens at 501, the same
                            // rule that updateProgress applies.
                            if (info.getProgress() > info.getFileSize() / 2) {
                                viewHolder.downloadTv.setTextColor(getResources().getColor(R.color.theme_color_fff));
                            }
                        } else {
                            if (isRemote) {
                                viewHolder.downloadTv.setText(viewHolder.downloadText);
                            } else {
                                viewHolder.downloadTv.setText(R.string.alarm_music_download);
                            }
                            viewHolder.downloadTv.setTextColor((theme.isNightMode()) ? getResources().getColor(R.color.nightY1)
                                    : theme.getThemeColor());
                        }
                    }

                    // While downloading, the button is drawn over the progress bar with no
                    // background and accepts no taps.
                    if (downloadingTasks.containsKey(id)) {
                        viewHolder.downloadTv.setBackgroundColor(Color.TRANSPARENT);
                        viewHolder.downloadTv.bringToFront();
                        viewHolder.downloadTv.setClickable(false);
                    } else {
                        // Button actions: the official entry returns type 3; a downloaded item
                        // returns itself as a musician alarm; a remote item needs a VIP Pro
                        // session and otherwise shows the VIP dialog; every other item is
                        // downloaded.
                        viewHolder.downloadTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (id == AlarmInfo.OFFICIAL_ID) {
                                    LogWriter.logEvent("f11k831");
                                    LogWriter.logWithArgs("alarmringuse", new Object[]{"type", info.getName(), "id", "null"});
                                    ((AlarmMusicCategoryActivity) getActivity()).returnResult(3, null, null);
                                } else if (info.isDownloaded() && !downloadingTasks.containsKey(id)) {
                                    LogWriter.logWithArgs("alarmringuse", new Object[]{"type", info.getName(), "id", "" + info.getId()});
                                    LogWriter.logEvent("f11k831");
                                    ((AlarmMusicCategoryActivity) getActivity()).returnResult(AlarmMusicCategoryActivity.ALARM_TYPE_MUSICIAN, info, null);
                                } else if (isRemote) {
                                    if (!SessionManager.getInstance().isVipProUser()) {
                                        AppHelper.showVipProDialog(getActivity(), info, 5);
                                    } else {
                                        downloadWithPrompt(getActivity(), viewHolder, info, position);
                                    }
                                } else {
                                    downloadWithPrompt(getActivity(), viewHolder, info, position);
                                }
                            }
                        });
                        // These setClickable calls come after setOnClickListener, because setting
                        // a listener makes the view clickable again. Each branch then decides the
                        // final state.
                        if (!info.isDownloaded() && !downloadingTasks.containsKey(id)) {
                            if (theme.isNightMode()) {
                                viewHolder.downloadTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.clock_btn_translucent_night));
                            } else {
                                viewHolder.downloadTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.clock_btn_transluent));
                            }
                            viewHolder.downloadTv.setClickable(true);
                        } else if (isCurrent || (id == AlarmInfo.OFFICIAL_ID && AlarmManagerHelper.isAlarmDisabled())) {
                            viewHolder.downloadTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.clock_btn_using));
                            if (theme.isNightMode()) {
                                GradientDrawable drawable = (GradientDrawable) viewHolder.downloadTv.getBackground();
                                drawable.setColor(getResources().getColor(R.color.nightY1));
                                drawable.setStroke(1, getResources().getColor(R.color.nightY1));
                            } else {
                                GradientDrawable drawable = (GradientDrawable) viewHolder.downloadTv.getBackground();
                                drawable.setColor(theme.getThemeColor());
                                drawable.setStroke(1, theme.getThemeColor());
                            }
                            viewHolder.downloadTv.setClickable(false);
                        } else {
                            viewHolder.downloadTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.clock_btn_rect));
                            if (theme.isNightMode()) {
                                ThemeUtils.tintDrawable(viewHolder.downloadTv.getBackground(), getResources().getColor(R.color.nightY1));
                            } else {
                                ThemeUtils.tintDrawable(viewHolder.downloadTv.getBackground(), theme.getThemeColor());
                            }
                            viewHolder.downloadTv.setClickable(true);
                        }
                    }

                    // A recycled holder may still show another card's progress, so the bar is
                    // reset whenever no task runs for this id.
                    if (!downloadingTasks.containsKey(id)) {
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.progressBar.setMax(0);
                        viewHolder.progressBar.setProgress(0);
                    } else {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setMax(info.getFileSize());
                        viewHolder.progressBar.setProgress(info.getProgress());
                        viewHolder.progressBar.setBackgroundResource(R.drawable.clock_download_progressbar);
                        if (theme.isNightMode()) {
                            ThemeUtils.tintDrawable(viewHolder.progressBar.getProgressDrawable(), getResources().getColor(R.color.nightY1));
                        } else {
                            ThemeUtils.tintDrawable(viewHolder.progressBar.getProgressDrawable(), theme.getThemeColor());
                        }
                    }

                } else {
                    // Edit mode: the preview is removed from the thumbnail and the delete button
                    // is shown in place of the status marks.
                    viewHolder.thumbnail.setOnClickListener(null);
                    viewHolder.alarmMark.setVisibility(View.GONE);
                    viewHolder.newMark.setVisibility(View.GONE);
                    viewHolder.info.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.deleteBtn.setVisibility(View.VISIBLE);
                    viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The prompt warns when the item is the alarm in use. Confirming
                            // deletes the file, falls back to the official ringtone if the item
                            // was in use, and then removes the card.
                            DialogHelper.showMessageDialog(getActivity(),
                                    (isCurrent) ? R.string.deleteCurrentAlarmPrompt : R.string.deleteAlarmPrompt,
                                    R.string.delete,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LogWriter.logEvent("f11k82");
                                            info.deleteLocalFile();

                                            if (isCurrent) {
                                                ((AlarmMusicCategoryActivity) getActivity()).returnResult(3, null, null);
                                            }
                                            // Searches the adapter's current list by id to find
                                            // its position. It notifies that single removal, or
                                            // leaves edit mode through handleBackPress when the
                                            // list becomes empty.
                                            int pos = 0;
                                            Iterator<AlarmInfo> iter = getItems().iterator();
                                            while (iter.hasNext()) {
                                                AlarmInfo alarmInfo = iter.next();
                                                if (alarmInfo != null && alarmInfo.getId() == id) {
                                                    iter.remove();
                                                    if (getItems().size() > 0) {
                                                        notifyItemRemoved(pos);
                                                    } else {
                                                        handleBackPress();
                                                    }
                                                    break;
                                                }
                                                pos++;
                                            }
                                        }
                                    });
                        }
                    });

                    if (theme.isNightMode()) {
                        viewHolder.deleteBtn.setImageResource(R.drawable.clock_draw_btn_delete_night);
                    } else {
                        viewHolder.deleteBtn.setImageResource(R.drawable.clock_draw_btn_delete);
                    }

                    // In edit mode the item in use keeps a filled using button that cannot be
                    // tapped. Every other card gets a use button that returns either the official
                    // entry or the item itself.
                    if (isCurrent || (id == AlarmInfo.OFFICIAL_ID && AlarmManagerHelper.isAlarmDisabled())) {
                        viewHolder.downloadTv.setText(viewHolder.usingText);
                        viewHolder.downloadTv.setTextColor(Color.WHITE);
                        viewHolder.downloadTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.clock_btn_using));
                        if (theme.isNightMode()) {
                            GradientDrawable drawable = (GradientDrawable) viewHolder.downloadTv.getBackground();
                            drawable.setColor(getResources().getColor(R.color.nightY1));
                            drawable.setStroke(1, getResources().getColor(R.color.nightY1));
                        } else {
                            GradientDrawable drawable = (GradientDrawable) viewHolder.downloadTv.getBackground();
                            drawable.setColor(theme.getThemeColor());
                            drawable.setStroke(1, theme.getThemeColor());
                        }
                        viewHolder.downloadTv.setClickable(false);
                    } else {
                        viewHolder.downloadTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (id == AlarmInfo.OFFICIAL_ID) {
                                    ((AlarmMusicCategoryActivity) getActivity()).returnResult(3, null, null);
                                } else {
                                    ((AlarmMusicCategoryActivity) getActivity()).returnResult(AlarmMusicCategoryActivity.ALARM_TYPE_MUSICIAN, info, null);
                                }
                            }
                        });
                        viewHolder.downloadTv.setTextColor((theme.isNightMode()) ? getResources().getColor(R.color.nightY1)
                                : theme.getThemeColor());
                        viewHolder.downloadTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.clock_btn_rect));
                        if (theme.isNightMode()) {
                            ThemeUtils.tintDrawable(viewHolder.downloadTv.getBackground(), getResources().getColor(R.color.nightY1));
                        } else {
                            ThemeUtils.tintDrawable(viewHolder.downloadTv.getBackground(), theme.getThemeColor());
                        }
                        if (!downloadingTasks.containsKey(info.getId())) {
                            viewHolder.downloadTv.setText(R.string.use);
                        }
                    }
                }
            }
        }

        /**
         * Switches the card to its downloading look at once, before the first progress broadcast
         * arrives. The bar's maximum is the file size, so later progress values fit the same
         * scale.
         */
        private void showDownloading(final MusicItemViewHolder holder, AlarmInfo info) {
            holder.itemView.setTag(holder);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setMax(info.getFileSize());
            holder.progressBar.setProgress(0);

            holder.downloadTv.setBackgroundColor(Color.TRANSPARENT);
            holder.downloadTv.bringToFront();
            holder.downloadTv.setClickable(false);
            holder.downloadTv.setText(R.string.downloadingRing);
            holder.downloadTv.setTextColor((theme.isNightMode()) ? getResources().getColor(R.color.nightY1)
                    : theme.getThemeColor());
        }

        public void downloadWithPrompt(Activity context, final MusicItemViewHolder holder, final AlarmInfo info, final int position) {
            boolean isDataPackUsing = DataPackageManager.isActive();
            // When the network is blocked, nothing downloads this time. On mobile data the
            // confirmation dialog is shown while mobileDownloadAllowed is true; once the user
            // agrees to download there, it becomes false and later downloads start at once.
            if (AppHelper.checkNetworkBlocked(getActivity())) {
                return;
            } else if (NetworkUtils.isMobileConnected() && !isDataPackUsing && mobileDownloadAllowed) {
                // The download starts only if the user confirms. Dismissing the dialog leaves the
                // card as it was and mobileDownloadAllowed still true.
                DialogHelper.showMessageDialog(context, R.string.downloadAlarmInMobilePrompt, R.string.continueDownload, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mobileDownloadAllowed = false;
                        showDownloading(holder, info);
                        downloadMusic(info);
                    }
                });
            } else {
                showDownloading(holder, info);
                downloadMusic(info);
            }
        }

        /**
         * The task is put into downloadingTasks before it runs. Binds and broadcasts then find it,
         * and the completion broadcast can remove it.
         */
        public void downloadMusic(AlarmInfo info) {
            LogWriter.logEvent("f11k832");
            LogWriter.logWithArgs("alarmringdownload", new Object[]{"type", info.getName(), "id", "" + info.getId()});
            // Built with the application instance rather than the activity.
            AlarmDownloadTask task = new AlarmDownloadTask(NeteaseMusicApplication.getInstance(), info);
            downloadingTasks.put(info.getId(), task);
            task.execute(new Void[0]);
        }

    }

    /**
     * Sizes the thumbnail, overlay, button and progress bar to the card width, and builds two
     * spannable labels once per holder.
     */
    class MusicItemViewHolder extends NovaRecyclerView.NovaViewHolder {
        SimpleDraweeView thumbnail;
        TextView name;
        TextView info;
        ImageView newMark;
        TextView downloadTv;
        ImageView deleteBtn;
        ImageView alarmMark;
        View imageOverlay;
        ProgressBar progressBar;
        Spannable downloadText, usingText;

        public MusicItemViewHolder(final View itemView, int cardWidth, int cardHeight) {
            super(itemView);
            thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.thumbnail);
            thumbnail.getLayoutParams().width = cardWidth;
            thumbnail.getLayoutParams().height = cardHeight;
            newMark = (ImageView) itemView.findViewById(R.id.newMark);
            deleteBtn = (ImageView) itemView.findViewById(R.id.deleteBtn);
            alarmMark = (ImageView) itemView.findViewById(R.id.alarmMark);
            name = (TextView) itemView.findViewById(R.id.name);
            name.setMaxWidth(cardWidth);
            name.setMaxLines(2);
            info = (TextView) itemView.findViewById(R.id.info);
            downloadTv = (TextView) itemView.findViewById(R.id.downloadTv);
            downloadTv.getLayoutParams().width = cardWidth;
            // The three leading spaces leave room for the VIP icon, which replaces the first
            // character through the image span. The colour span covers the whole text.
            downloadText = new SpannableString("   " + getString(R.string.alarm_music_download));
            downloadText.setSpan(new ForegroundColorSpan(getActivity().getResources()
                    .getColor(theme.isNightMode() ? R.color.alarmVipContentColorNight
                            : R.color.alarmVipContentColor)), 0, downloadText.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Drawable vipDrawable = VipIconHelper.getVipDrawableScaled(11,
                    downloadTv, 39.0F, true);
            downloadText.setSpan(new WeakDrawableImageSpan(vipDrawable, 2), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
            imageOverlay.getLayoutParams().width = cardWidth;
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            progressBar.getLayoutParams().width = cardWidth;

            if (theme.isNightMode()) {
                ThemeUtils.tintDrawable(progressBar.getProgressDrawable(), getResources().getColor(R.color.nightY1));
            } else {
                ThemeUtils.tintDrawable(progressBar.getProgressDrawable(), theme.getThemeColor());
            }

            // Has no colour span, so the white text colour set during binding applies.
            usingText = new SpannableString("   " + getString(R.string.alarmClockUsing));
            usingText.setSpan(new WeakDrawableImageSpan(getActivity(),
                            R.drawable.clock_btn_icn_check, 2), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Called by the progress broadcast without a full rebind. It uses the same half-size
         * colour rule as binding, so the label looks the same after a later rebind.
         */
        public void updateProgress(final int progress, final int total) {
            progressBar.setProgress(progress);
            if (progress > total / 2) {
                downloadTv.setTextColor(getResources().getColor(R.color.theme_color_fff));
            }
        }
    }
}
