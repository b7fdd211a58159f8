/*
 * Shows the user-track feed of one activity in a paged list with three header views,
 * pull-to-refresh, a bottom attend button and a share menu item. loadData takes the activity from
 * the Bundle and reloads the list. fetchList asks ApiClient for tracks and, on the first load
 * only, passes trackList too. onDataLoaded then treats the first entry left in trackList as the
 * full activity and binds the headers from it. While the fragment is started, a single-thread
 * executor checks for newer tracks every 30 seconds and fades in a toast that, when tapped, hides
 * itself and triggers a refresh. For star activities, the hint button sends a notify toggle
 * through ActivityLoadTask, whose result goes back through onNotifySettingResult.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.SharePanelActivity;
import com.netease.cloudmusic.adapter.TrackAdapter;
import com.netease.cloudmusic.adapter.TrackFeedAdapter;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.ExpandableTextView;
import com.netease.cloudmusic.ui.NeteaseSwipeToRefresh;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.WeakDrawableImageSpan;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DrawableUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ActivityTrackFragment extends BaseStatusFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Exists only between onStart and onStop: startPolling creates it and stopPolling shuts it
     * down and nulls it, so a later start builds a fresh one.
     */
    public ScheduledExecutorService executor;
    private NeteaseSwipeToRefresh refreshLayout;
    private View headerView;
    private ExpandableTextView expandText;
    private RelativeLayout starContainer;
    private CustomThemeTextView starTimeView;
    private TextView starHintView;
    private TrackAdapter.ActivityTrackHolder headerAdapter;
    private TextView attendButton;
    private TextView toastView;
    /**
     * Paging state handed to every getActivityTracks call; its hasMore flag decides whether the
     * list keeps paging, and it is reset on refresh and page reset.
     */
    private PageValue pageValue = new PageValue();
    /**
     * Starts as an empty instance and is only ever replaced by non-null values, from loadData or
     * from the first-load result. The polling check reads and updates its refreshType.
     */
    private TrackActivity trackActivity = new TrackActivity();
    /**
     * Read from the launching Bundle in loadData and forwarded unchanged to each getActivityTracks
     * call.
     */
    private boolean fromNotify = false;

    /**
     * Filled through fetchList on a first load only, read once in onDataLoaded, then cleared. It
     * is also cleared on refresh so the next first load starts empty.
     */
    private List<TrackActivity> trackList = new ArrayList<TrackActivity>(1);

    /**
     * Keeps at most one notify-setting request alive; see loadTrackActivity.
     */
    private ActivityLoadTask loadTask = null;

    @Override
    public boolean isTrackFiltered(UserTrack track) {
        // Filters out a track only when the track, its message and the activity title are all
        // present and the message lacks the hashtag-wrapped title. A null track, blank message or
        // blank title keeps the track.
        return track != null && StringUtils.isNotBlank(track.getMsg())
                && StringUtils.isNotBlank(getActivityTitle())
                && !track.getMsg().contains(StringUtils.wrapHashTag(getActivityTitle()));
    }

    /**
     * 返回活动的标题
     */
    private String getActivityTitle() {
        return trackActivity.getTitle();
    }

    /**
     * 返回活动id
     */
    public long getActivityId() {
        return trackActivity.getActId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment layout supplies the toast, refresh layout, list and bottom button that the
        // rest of the class uses without null checks.
        View rootView = inflater.inflate(R.layout.fragment_activity_track_detail, container, false);
        toastView = (TextView)rootView.findViewById(R.id.trackToast);
        PublicListenFragment.applyToastStyle(toastView);
        toastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the new-tracks toast first, so polling, which skips while the toast is
                // visible, resumes after the refresh.
                setToastVisible(false);
                showRefreshing();
            }
        });

        // This fragment handles pull-to-refresh itself in onRefresh.
        refreshLayout = (NeteaseSwipeToRefresh) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        // pagerListView and adapter are inherited fields. The scroll listener drives the toolbar
        // title swap in onScroll.
        pagerListView = (PagerListView) rootView.findViewById(R.id.pagerListview);
        refreshLayout.setListView(pagerListView);
        pagerListView.setOnScrollListener(this);

        attendButton = (TextView) rootView.findViewById(R.id.bottomAttendRightNow);
        // The button background follows the night theme as it is at view creation.
        attendButton.setBackgroundResource(getThemeManager().isNightTheme() ? R.drawable.bottom_action_button_night_drawable : R.drawable.bottom_action_button_drawable);
        attendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // headerAdapter is assigned further down in this method, so the check covers a
                // click arriving before that.
                if (headerAdapter != null) {
                    LogWriter.logEvent("e1181");
                    headerAdapter.shareActivity(trackActivity);
                }
            }
        });

        //空提示
        pagerListView.addEmptyToast();
        setupEmptyToast(pagerListView.getEmptyToast());

        // Header views are added in this order: track item header, star header, expandable info
        // header. All three are in place before setAdapter.
        headerView = TrackAdapter.createStandaloneItemView(3, getActivity());
        pagerListView.addHeaderView(headerView);
        //Star活动
        inflater = getActivity().getLayoutInflater();
        View starHeaderView = inflater.inflate(R.layout.star_activity_track_header, null);
        pagerListView.addHeaderView(starHeaderView);
        starContainer = (RelativeLayout) starHeaderView.findViewById(R.id.activityTrackDetailStarContainer);

        inflater = getActivity().getLayoutInflater();
        View expHeaderView = inflater.inflate(R.layout.activity_track_info_header, null);
        expandText = (ExpandableTextView) expHeaderView.findViewById(R.id.expand_text_view);
        // The standalone item view carries its holder as the tag. Its padding and background are
        // cleared so it sits flat in the header.
        headerAdapter = (TrackAdapter.ActivityTrackHolder) headerView.getTag();
        headerView.setBackgroundResource(0);
        headerView.setPadding(0, 0, 0, 0);
        pagerListView.addHeaderView(expHeaderView);

        pagerListView.addLoadingFooter();
        // The footer spacer takes the same bottom-action height dimension as the attend button
        // area below the list.
        pagerListView.addSpacerFooter(getActivity(), (int) NeteaseMusicApplication.getInstance().getResources().getDimension(R.dimen.bottomActionViewHeight));
        adapter = new TrackFeedAdapter(getActivity());
        pagerListView.setAdapter(adapter);

        pagerListView.setOnCancelListener(new PagerListView.CancelListener() {
            @Override
            public void onCancel() {
                hideRefreshing();
            }
        });

        pagerListView.setDataLoader(new PagerListView.DataLoader<UserTrack>() {
            @Override
            public void onDataLoaded(PagerListView<UserTrack> listView, List<UserTrack> list) {
                // The refresh spinner stops on every result, including a page that brings no rows.
                hideRefreshing();
                // A null result with nothing in trackList means the activity could not be loaded
                // at all, so the host activity is closed instead of showing an empty feed.
                if (list == null && trackList.size() == 0) {
                    PlaybackDialogs.showToastResId(R.string.canNotFindThisActivity);
                    getActivity().finish();
                } else {
                    // The empty message appears only when the adapter holds no rows and this page
                    // brought none.
                    if (pagerListView.getRealAdapter().isEmpty() && (list == null || list.size() == 0)) {
                        //空提示
                        pagerListView.showEmptyResource(R.string.userTrackEmptyMsg);
                    }
                    pagerListView.setIfHasMoreData(pageValue.isHasMore());
                    // Header binding and scroll positioning happen once per reload, on its first
                    // page.
                    if (pagerListView.isFirstLoad()) {
                        // The type is read from the current object before trackActivity is
                        // replaced, because the polling check set it on that object.
                        int type = trackActivity.getRefreshType();
                        trackActivity = trackList.size() > 0 && trackList.get(0) != null ? trackList.get(0) : trackActivity;

                        attendButton.setText(trackActivity.isStarActivity() ? R.string.letMeAsk : R.string.attendRightNow);
                        attendButton.setVisibility(View.VISIBLE);
                        headerView.setVisibility(View.VISIBLE);

                        // The list has served its purpose once its first entry is taken.
                        trackList.clear();
                        LogWriter.logWithType(null, "page", "type", "eventactivity", "id", "" + getActivityId());
                        headerAdapter.bindActivity(trackActivity, -1);
                        bindActivity(trackActivity);

                        ((TrackFeedAdapter) adapter).setTrackActivity(trackActivity);

                        // Only a positive type moves the list. Star activity: type 2 or 3 lands on
                        // the first row after the headers; type 1 lands on the star track. For
                        // example, with three headers and the star track at index 2, the list goes
                        // to position 5. A non-star activity goes to the top instead.
                        if (type > 0) {
                            if (trackActivity.isStarActivity()) {
                                if (type == 2 || type == 3) {
                                    pagerListView.setListViewToPosition(pagerListView.getHeaderViewsCount());
                                } else if (type == 1) {
                                    pagerListView.setListViewToPosition(findStarTrackIndex() + pagerListView.getHeaderViewsCount());
                                }
                            } else {
                                pagerListView.scrollToTop();
                            }
                        }
                    }
                }
            }

            @Override
            public void onLoadError(Throwable e) {
                // A failed page keeps existing rows; the clickable retry message shows only when
                // the list is empty.
                hideRefreshing();
                if (pagerListView.getRealAdapter().isEmpty()) {
                    pagerListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }

            @Override
            public List<UserTrack> fetchList() {
                ApiClient apiClient = ApiClient.getInstance();
                // Only the first load receives trackList, so later pages never overwrite the
                // activity taken from it.
                return apiClient.getActivityTracks(pagerListView.isFirstLoad() ? trackList : null, getActivityTitle(), getActivityId(), 10, 10, fromNotify, pageValue);
            }
        });

        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * 更新header
     */
    private void updateHeader(TrackActivity act){
        // A null activity hides the whole track header rather than leaving stale content bound.
        if(act != null) {
            headerAdapter.bindActivity(act, -1);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }
    private void onNotifySettingResult(long actId, boolean notify, boolean success) {
        // The cached flag changes only when the request succeeded and still targets the shown
        // activity. The star view is redrawn in every case so the hint matches the flag.
        if(trackActivity.getActId() == actId && success) {
            trackActivity.setNeedBeginNotify(notify);
        }
        if(success) {
            PlaybackDialogs.showToastResId(notify ? R.string.activityWillSendPriMsg : R.string.activityCancelHint);
        } else {
            PlaybackDialogs.showToastResId(R.string.operatFail);
        }
        updateStarView(trackActivity);
    }

    private void updateStarView(TrackActivity act) {
        // Expects starHintView and starTimeView to have been looked up by bindActivity, which does
        // so only for star activities.
        if (act.isStarActivity()) {
            starContainer.setVisibility(View.VISIBLE);
            if (act.isEnableNotifySetting()) {
                starHintView.setVisibility(View.VISIBLE);
                // Hint colour: the theme colour by default. Once notify is set it becomes nightY5
                // at night or theme_color_c5_888 by day; while unset it becomes nightY1 at night.
                // The same colour tints the background, every non-null compound drawable and the
                // text.
                int color = getThemeManager().getThemeColor();
                if (act.isAlreadySettingNotify()) {
                    starHintView.setText(R.string.activitySettedlHint);
                    if(isNightMode()){
                        color = getResources().getColor(R.color.nightY5);
                    }else{
                        color = getResources().getColor(R.color.theme_color_c5_888);
                    }
                } else {
                    starHintView.setText(R.string.activitySettingHint);
                    if(isNightMode()){
                        color = getResources().getColor(R.color.nightY1);
                    }
                }
                ThemeUtils.tintDrawable(starHintView.getBackground(), color);
                for (Drawable drawable : starHintView.getCompoundDrawables()) {
                    if (drawable != null) {
                        ThemeUtils.tintDrawable(drawable, color);
                    }
                }
                starHintView.setTextColor(color);
            } else {
                starHintView.setVisibility(View.GONE);
            }
            starTimeView.setText(DateUtils.formatTimeRange(true, act.getMeetingBeginTime(), act.getMeetingEndTime()));
        } else {
            starContainer.setVisibility(View.GONE);
        }

    }

    private void bindActivity(final TrackActivity activity) {
        updateHeader(activity);

        // The star views are looked up and wired only when needed, so the click listener always
        // belongs to the activity most recently bound.
        if(activity.isStarActivity()) {
            starHintView = (TextView) starContainer.findViewById(R.id.activityTrackDetailStarHintBtn);
            starTimeView = (CustomThemeTextView) starContainer.findViewById(R.id.activityTrackDetailStarTime);

            starHintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("e1185");
                    // The toggle is sent only when checkNetworkOrLogin returns false, asking for
                    // the opposite of the activity's current notify flag.
                    if (!PlaybackDialogs.checkNetworkOrLogin(getActivity())) {
                        loadTrackActivity(activity.getActId(), !activity.isAlreadySettingNotify());
                    }
                }
            });
        }
        updateStarView(activity);

        if (expandText != null) {
            if (activity.getText()!=null&&activity.getText().size()>0) {
                expandText.setVisibility(View.VISIBLE);
                // A 15 dp bottom padding is used while text is shown, and reset to 0 when the view
                // is hidden.
                expandText.setPadding(expandText.getPaddingLeft(), expandText.getPaddingTop(), expandText.getPaddingRight(), NeteaseMusicUtils.dp2px(15.0f));
                expandText.setmMaxCollapsedLines(2);
                expandText.clearText();
                for (int i = 0; i < activity.getText().size(); i++) {
                    String expStr = activity.getText().get(i);
                    if (StringUtils.isNotBlank(expStr)) {
                        // The three leading spaces give the span room. Its first character is
                        // replaced by a 3 dp circle in the theme's dot colour, which makes each
                        // entry a dotted line. Blank entries are skipped entirely.
                        SpannableString ss = new SpannableString("   " + expStr);
                        WeakDrawableImageSpan imagespan = new WeakDrawableImageSpan(DrawableUtils.createCircle(NeteaseMusicApplication.getInstance().getThemeManager().getDotColor(),
                                NeteaseMusicUtils.dp2px(3f)), 2);
                        ss.setSpan(imagespan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        expandText.appendText(ss);
                        if (i != activity.getText().size() - 1) {
                            expandText.appendText("\n");
                        }
                    }
                }
            } else {
                expandText.setPadding(expandText.getPaddingLeft(), expandText.getPaddingTop(), expandText.getPaddingRight(), 0);
                expandText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the newest event time among the loaded non-null tracks, or 0 when none are loaded;
     * polling treats 0 as having nothing to compare against.
     */
    private long getLatestEventTime() {
        long time = 0;
        for (UserTrack t : getTrackList()) {
            if (t != null) {
                time = Math.max(t.getEventTime(), time);
            }
        }
        return time;
    }

    @Override
    public int getInsertIndex() {
        // New tracks go just after the star track. For example, a star track at index 2 gives 3.
        // With no star track findStarTrackIndex returns 0, so the index is 1, and an empty list
        // gives 0.
        return getTrackList() == null || getTrackList().size() == 0 ? 0 : findStarTrackIndex() + 1;
    }

    /**
     * Returns the first track whose activityTrackType is 2, defaulting to 0 when there is none.
     */
    public int findStarTrackIndex() {
        for (int i = 0; i < getTrackList().size(); i++) {
            UserTrack track = getTrackList().get(i);
            if (track != null && track.getActivityTrackType() == 2) {
                return i;
            }
        }
        return 0;
    }

    private void stopPolling() {
        if (executor != null) {
            // shutdown stops further periodic runs but does not interrupt a run already in
            // progress.
            executor.shutdown();
            executor = null;
        }
    }

    private void startPolling() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1);
            // The first check runs 30 seconds after start, then every 30 seconds, on the executor
            // thread. The network call happens there, and only the visibility change is posted to
            // the UI thread through the toast view.
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    final long latestEventTime = getLatestEventTime();
                    // Checks are skipped while the toast is already up or before any track with an
                    // event time is loaded.
                    if (toastView.getVisibility() != View.VISIBLE && trackActivity != null && latestEventTime != 0) {
                        ApiClient.getInstance().checkNewTracks(trackActivity, latestEventTime);
                        final boolean show = trackActivity.getRefreshType() > 0;
                        toastView.post(new Runnable() {
                            @Override
                            public void run() {
                                setToastVisible(show);
                            }
                        });
                    }
                }
            }, 30, 30, TimeUnit.SECONDS);
        }
    }

    private void setToastVisible(boolean visible) {
        // Returns early when the view is already in the requested state, so repeated polling
        // results do not restart the fade.
        if ((visible && toastView.getVisibility() == View.VISIBLE) || (!visible && toastView.getVisibility() == View.GONE)) {
            return;
        }

        AlphaAnimation animation = null;
        if (visible) {
            // Shown with a 300 ms decelerating fade-in, hidden with an accelerating fade-out. The
            // visibility flips right after the animation starts.
            animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new DecelerateInterpolator());
        } else {
            animation = new AlphaAnimation(1, 0);
            animation.setInterpolator(new AccelerateInterpolator());
        }
        animation.setDuration(300);
        toastView.clearAnimation();
        toastView.startAnimation(animation);
        toastView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isActivityGone()) {
            // Item id 0 is matched by case 0 in onOptionsItemSelected.
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.share))
                    .setIcon(R.drawable.actionbar_share), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
        startPolling();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case 0:
                LogWriter.logEvent("e1152");

                String title = getString(R.string.shareTopic, trackActivity.getTitle());
                // The share image falls back to the cover URL when the dedicated share picture is
                // empty. The link is built from the API host, the activity id and the current user
                // id.
                String imageUrl = trackActivity.getSharePicUrl();
                if (TextUtils.isEmpty(imageUrl)){
                    imageUrl = trackActivity.getCoverUrl();
                }
                SharePanelActivity.launch(getActivity(), title, imageUrl, null, getString(R.string.topicUrl, ApiRequest.host, getActivityId(), SessionManager.getInstance().getUserId()), title, "", -5);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean shouldReload(Bundle data) {
        // Every reload request is accepted, after the list, paging and title are reset and the
        // toast is hidden.
        resetPage();
        setToastVisible(false);
        return true;
    }

    @Override
    public void loadData(Bundle data) {
        // Does nothing unless the Bundle carries a TrackActivity under the expected key.
        // fromNotify takes the Bundle's boolean, which is false when absent.
        if(data != null && data.getSerializable(ActivityTrackActivity.TRACK_ACTIVITY_KEY) instanceof TrackActivity) {
            TrackActivity activity = (TrackActivity) data.getSerializable(ActivityTrackActivity.TRACK_ACTIVITY_KEY);
            if(activity != null) {
                fromNotify = data.getBoolean(ActivityTrackActivity.TRACK_ACTIVITY_CREATE_KEY);
                trackActivity = activity;
                updateHeader(activity);
                pagerListView.reloadData(true);
            }
        }
    }

    private void resetPage() {
        // Clears rows and paging and puts the default title back, since the scrolled title
        // belonged to the old content.
        pagerListView.clearData();
        pageValue.reset();
        // refresh title
        setActionBarTitle(getDefaultTitle());
    }

    @Override
    public void onRefresh() {
        if (!isActivityGone()){
            // With the network blocked, only the spinner is stopped. Otherwise any running load is
            // cancelled and state is reset before reloading, and trackList is emptied so the first
            // page refills it.
            if (PlaybackDialogs.checkNetworkBlocked(getActivity())) {
                hideRefreshing();
            } else {
                pagerListView.cancelLoad();
                pagerListView.resetState();
                pageValue.reset();
                trackList.clear();
                pagerListView.reloadData(false);
            }
        }
    }

    public void showRefreshing() {
        refreshLayout.triggerRefresh();
    }

    private void hideRefreshing() {
        refreshLayout.stopRefresh();
    }

    private void loadTrackActivity(long actId, boolean notify) {
        // A request is dropped while another is running. A previous finished task is cancelled
        // before the new one is created and started.
        if(loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new ActivityLoadTask(getActivity(), this, actId, notify);
            loadTask.doExecute(new Void[]{});
        }
    }

    public CharSequence getDefaultTitle() {
        return NeteaseMusicApplication.getInstance().getString(R.string.trackActivity);
    }

    public CharSequence getScrollTitle() {
        // Gives the hashtag-wrapped activity title, or the default title when the title is blank.
        return StringUtils.isNotBlank(trackActivity.getTitle()) ? StringUtils.wrapHashTag(trackActivity.getTitle()) : getDefaultTitle();
    }

    private void setActionBarTitle(CharSequence title) {
        // The title is set only when it differs from the toolbar's current one, which avoids
        // resetting it on every scroll callback.
        if (title != null && !isActivityGone() && ((BaseActivity) getActivity()).getToolbar() != null
                && !title.equals(((BaseActivity) getActivity()).getToolbar().getTitle())) {
            ((BaseActivity) getActivity()).getToolbar().setTitle(title);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //when scroll pass the header , set title as hash tag
        if (!isActivityGone()) {
            // Shows the activity hashtag once the first list row has scrolled off the top, and the
            // default title otherwise.
            setActionBarTitle(firstVisibleItem >= 1 ? getScrollTitle() : getDefaultTitle());
        }
    }

    public void refreshListState() {
        // Hands the list to the inherited stopPagerLoading.
        stopPagerLoading(pagerListView);

    }

    @Override
    protected void notifyAdapter(boolean fromEvent) {
        // After the inherited update, a leftover empty-state toast is cleared as soon as the
        // adapter has rows.
        super.notifyAdapter(fromEvent);

        if (!adapter.isEmpty() && pagerListView.getEmptyToast() != null) {
            pagerListView.resetEmptyToast();
        }
    }
    /**
     * As an inner class, it reports straight back to the enclosing fragment. The background step
     * sends the notify setting, and the post step passes the id, the requested state and the
     * success flag to onNotifySettingResult.
     */
    public class ActivityLoadTask extends NeteaseAsyncTask<Void, Integer, Boolean> {
        private boolean notifyOn = true;
        private long activityId;
        public ActivityLoadTask(Context context, BaseFragment fragment, long actId, boolean notify) {
            super(context, "");
            setFragment(fragment);
            this.activityId = actId;
            this.notifyOn = notify;
        }

        @Override
        protected Boolean realDoInBackground(Void... voids) {
            return ApiClient.getInstance().setActivityNotify(activityId, notifyOn);
        }

        @Override
        protected void realOnPostExecute(Boolean result) {
            onNotifySettingResult(activityId, notifyOn, result);
        }
    }
}
