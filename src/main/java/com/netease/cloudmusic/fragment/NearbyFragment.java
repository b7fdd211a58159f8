/*
 * Shows a paged list of nearby tracks, fetched for the device's current location. A pull to
 * refresh runs reloadData, which resets the paging state and the coordinates and then asks
 * LocationHelper for a location. The location callback stores the first coordinates it receives
 * and starts the list load. The list's DataLoader then runs fetchList and onDataLoaded, which
 * update page, cursor and the empty or error views. While the user is anonymous, a login header
 * stays hidden until data loads, and it is removed once the user is signed in. Ten seconds after
 * onStop, the list items are moved into cachedTracks, and onResume or loadData puts them back.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.adapter.NearbyTrackAdapter;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.NearbyTrack;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.theme.core.ThemeHelper;
import com.netease.cloudmusic.ui.NeteaseSwipeToRefresh;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DrawableUtils;
import com.netease.cloudmusic.utils.LocationHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class NearbyFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private NeteaseSwipeToRefresh refreshLayout;
    private PagerListView<NearbyTrack> listView;
    private NearbyTrackAdapter adapter;
    /**
     * One-based page counter. fetchList sends (page - 1) * 10 as the offset, so page 3 asks from
     * offset 20. onDataLoaded raises it after every load, and reloadData resets it to 1.
     */
    private int page = 1;
    /**
     * Filled in by the ApiClient calls in fetchList. onDataLoaded reads its hasMore flag to decide
     * whether paging stops.
     */
    private PageValue pageValue = new PageValue();
    /**
     * Empty until the first request, then taken from the session's "memkey" value. reloadData
     * empties it again.
     */
    private String cursor = "";
    /**
     * Double.MIN_VALUE means no location yet. fetchList, onLocation and the choice of empty
     * message all test for it.
     */
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;

    private Handler handler;
    private LocationHelper.LocationCallback locationListener;
    private View headerView;
    private View headerContainer;
    private TextView titleView;
    private TextView hintView;
    private View loginNowBtn;
    /**
     * True while a login header was added for an anonymous user. Once the user signs in,
     * reloadData or onDataLoaded removes the header and this becomes false, and shouldReload and
     * onResume react to the mismatch until then.
     */
    private boolean anonymousHeaderShown = NeteaseMusicUtils.isAnonymous();

    private List<NearbyTrack> cachedTracks = new ArrayList<>();
    /**
     * Posted by onStop with a 10 second delay and cancelled by onResume and onDestroy, so it runs
     * only if the fragment stays stopped that long.
     */
    private Runnable cacheRunnable = new Runnable() {

        @Override
        public void run() {
            // An empty adapter leaves any earlier cache untouched instead of replacing it with
            // nothing.
            if (!adapter.isEmpty()) {

                // moves the list data aside while the fragment is stopped
                cachedTracks.clear();
                cachedTracks.addAll(adapter.getItems());
                adapter.clear2();
            }
        }
    };

    /**
     * Sets the profile's alias on every loaded track whose nearby person has the same user id. A
     * null profile, a null adapter or user id 0 changes nothing, and the adapter is redrawn only
     * if at least one track matched.
     */
    public void updateUserAlias(Profile profile) {
        if (profile != null) {
            long userId = profile.getUserId();
            if (adapter != null) {
                boolean dataSetChanged = false;
                for (NearbyTrack nearbyTrack : adapter.getItems()) {
                    if (nearbyTrack != null) {
                        if (nearbyTrack.getNearbyPeople() != null && userId != 0L) {
                            if (nearbyTrack.getNearbyPeople().getUserId() == userId) {
                                nearbyTrack.getNearbyPeople().setAlias(profile.getAlias());
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                if (dataSetChanged) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.refresh_page_list_view_fragment, container, false);

        handler = new Handler();

        refreshLayout = (NeteaseSwipeToRefresh) view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        listView = (PagerListView<NearbyTrack>) view.findViewById(R.id.pagerListview);
        listView.disableAutoLoad();
        listView.setDivider(null);
        listView.addEmptyToast();
        listView.addLoadingFooter();
        bindRetryListener(listView.getEmptyToast());
        // The header is built only if the user is anonymous when the view is created. Its
        // container starts hidden and onDataLoaded shows it after the first result.
        if (NeteaseMusicUtils.isAnonymous()) {
            this.headerView = inflater.inflate(R.layout.anonimous_login_header, null);
            headerContainer = headerView.findViewById(R.id.anonimousContainer);
            headerContainer.setVisibility(View.GONE);
            // Adding the header with no data and not selectable keeps taps on it from counting as
            // list item clicks.
            listView.addHeaderView(headerView, null, false);
            titleView = (TextView) headerView.findViewById(R.id.anonimousTitle);
            hintView = (TextView) headerView.findViewById(R.id.anonimousHint);
            loginNowBtn = headerView.findViewById(R.id.loginNowBtn);
            if (NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme()) {
                ThemeHelper.tintDrawable(loginNowBtn
                        .getBackground(), getResources().getColor(R.color.nightY9));
            }
            titleView.setText(R.string.anonimousSearchNearbyMusic);
            hintView.setText(R.string.anonimousSearchAllNearbyTrack);
            loginNowBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LoginActivity.launch(getActivity());
                }
            });


        }


        listView.setAdapter(adapter = new NearbyTrackAdapter(getActivity()));
        listView.setOnCancelListener(new PagerListView.CancelListener() {

            @Override
            public void onCancel() {
                hideRefreshing();
            }
        });
        listView.setDataLoader(new PagerListView.DataLoader<NearbyTrack>() {

            @Override
            public void onDataLoaded(PagerListView<NearbyTrack> thisListView, List<NearbyTrack> result) {
                // Keeps the header for anonymous users. Once the user has signed in, the header is
                // dropped and headerView is set to null, so later loads skip this step.
                if (NeteaseMusicUtils.isAnonymous()) {
                    if (headerView != null) {
                        headerContainer.setVisibility(View.VISIBLE);
                    }

                } else if (headerView != null) {
                    anonymousHeaderShown = NeteaseMusicUtils.isAnonymous();
                    listView.removeHeaderView(headerView);
                    headerView = null;
                }

                hideRefreshing();
                // Anonymous users get only the first page, whatever hasMore says.
                if (!pageValue.isHasMore() || NeteaseMusicUtils.isAnonymous()) {
                    listView.markNoMoreData();
                }
                // Raised even when the result is empty, so the next request moves to the next
                // offset.
                page++;

                if (adapter.isEmpty() && result.size() == 0) {
                    // Without coordinates fetchList makes no request and returns an empty list, so
                    // a failure to load is reported instead of "nothing nearby".
                    listView.showEmptyResource(latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE ? R.string.nearbyTrackEmptyMsg : R.string.loadFailInNearPage);
                } else {
                    listView.resetEmptyToast();
                }

                // On the first load only, this saves the ids of banner entries that have a nonzero
                // banner id and a link, clears the tab badge and stores the refresh time.
                if (listView.isFirstLoad()) {
                    List<String> nearbyBannerIds = new ArrayList<String>();
                    for (NearbyTrack nearbyTrack : result) {
                        if (nearbyTrack != null && nearbyTrack.getNearByBannerId() != 0
                                && nearbyTrack.getLink() != null) {
                            nearbyBannerIds.add(nearbyTrack.getNearByBannerId() + "");
                        }
                    }
                    AppPreferences.saveNearByBannerIds(nearbyBannerIds);
                    getTabController().hideNearbyBadge();
                    getTabController().setLastRefreshTime(System.currentTimeMillis());
                }
            }

            @Override
            public void onLoadError(Throwable e) {
                hideRefreshing();
                // With no items on screen, the error goes into the retryable empty view. Otherwise
                // the list stays and only a toast is shown.
                if (ApiException.isNetworkError(e)) {
                    if (adapter.isEmpty()) {
                        listView.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
                    } else {
                        listView.resetEmptyToast();
                        PlaybackDialogs.showToastRes(getActivity(), R.string.noNetwork);
                    }
                } else {
                    if (adapter.isEmpty()) {
                        listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                    } else {
                        listView.resetEmptyToast();
                        PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
                    }
                }

            }

            @Override
            public List<NearbyTrack> fetchList() {
                List<NearbyTrack> loader = new ArrayList<NearbyTrack>();
                // Without a location no API call is made and the method falls through with an
                // empty list.
                if (longitude != Double.MIN_VALUE && latitude != Double.MIN_VALUE) {
                    if (listView.isFirstLoad()) {
                        // The first load asks for 5 items when anonymous and 10 otherwise. Later
                        // pages always ask for 10 at offset (page - 1) * 10.
                        loader = ApiClient.getInstance().getFirstNearbyTracks(latitude, longitude, 5, NeteaseMusicUtils.isAnonymous() ? 5 : 10, (page - 1) * 10, cursor, 1, pageValue);
                    } else {
                        loader = ApiClient.getInstance().getNearbyTracks(latitude, longitude, 5, 10, (page - 1) * 10, cursor, 1, pageValue);
                    }
                    // The cursor is taken from the session once, after the first request, and
                    // reused until reloadData empties it.
                    if (cursor.equals("")) {
                        cursor = (String) SessionManager.getInstance().get("memkey");
                    }
                    LocationHelper.getInstance().saveLocation(latitude, longitude);
                }

                List<NearbyTrack> list = new ArrayList<>();
                // Later pages drop any track whose person is already in the adapter, matched by
                // user id. Tracks are checked only against the adapter, not against each other
                // within the same page.
                if (listView.isFirstLoad()) {
                    list.addAll(loader);
                } else {
                    for (NearbyTrack element : loader) {
                        if (!hasSamePeople(element)) {
                            list.add(element);
                        }
                    }
                }
                return list;
            }

        });

        this.locationListener = new LocationHelper.LocationCallback() {

            @Override
            public void onLocation(double lat, double lng) {
                // Only the first location after a reset is taken. Later callbacks return here
                // until reloadData puts the sentinel back.
                synchronized (NearbyFragment.this) {
                    if (latitude != Double.MIN_VALUE || longitude != Double.MIN_VALUE)
                        return;

                    latitude = lat;
                    longitude = lng;
                    PushService.startLocationRefresh(latitude, longitude);
                }

                // Reached only if the callback itself delivered the sentinel. In that case the
                // last saved location is used, and the load is skipped if there is none or it has
                // fewer than two values.
                if (latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) {
                    double[] geoLocation = LocationHelper.getInstance().getLastLocation();
                    if (geoLocation == null || geoLocation.length < 2)
                        return;
                    latitude = geoLocation[0];
                    longitude = geoLocation[1];
                }

                listView.reloadData(false);
            }
        };


        return view;
    }

    /**
     * Returns the type 1 tracks from the adapter, or from cachedTracks while the adapter is
     * emptied by cacheRunnable. Returns null if the adapter is null or both lists are empty.
     */
    public List<NearbyTrack> getMusicTracks() {
        List<NearbyTrack> musicTracks = null;
        if (adapter != null && adapter.getItems() != null &&
                (adapter.getItems().size() != 0 || cachedTracks.size() != 0)) {
            musicTracks = new ArrayList<>();
            for (NearbyTrack track : adapter.getItems().size() == 0 ? cachedTracks : adapter.getItems()) {
                if (track.getType() == 1) {
                    musicTracks.add(track);
                }
            }
        }
        return musicTracks;
    }

    /**
     * True if any loaded track has a nearby person with the same user id. A null track or a track
     * with no person gives false.
     */
    private boolean hasSamePeople(NearbyTrack nearbyTrack) {
        if (null != nearbyTrack && null != nearbyTrack.getNearbyPeople()) {
            for (NearbyTrack tmp : adapter.getItems()) {
                if (null != tmp.getNearbyPeople()
                        && tmp.getNearbyPeople().getUserId() == nearbyTrack.getNearbyPeople().getUserId()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Casts the host activity, so this works only while the fragment sits in MainActivity.
     */
    public PublicListenFragment getTabController() {
        return ((MainActivity) getActivity()).getFriendsFragment();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Removing before posting keeps at most one pending cache run.
        handler.removeCallbacks(cacheRunnable);
        handler.postDelayed(cacheRunnable, 10 * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancelling first means a return within 10 seconds finds the items still in the adapter.
        // The cache is restored only when the friends page shows tab 1.
        handler.removeCallbacks(cacheRunnable);
        if (((MainActivity) getActivity()).isFriendsPage() &&
                ((MainActivity) getActivity()).getFriendsFragment().getCurrentTab() == 1) {
            flushCachedTracks();
            // The user signed in while the anonymous header was up, so the refresh indicator is
            // started.
            if (!NeteaseMusicUtils.isAnonymous() && anonymousHeaderShown) {
                showRefreshing();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocationHelper.getInstance().removeCallback(locationListener);
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Puts the cache back only into an empty adapter, so items are not doubled. The cache is
     * always cleared afterwards.
     */
    private void flushCachedTracks() {
        if (adapter.isEmpty()) {
            adapter.addAll2(cachedTracks);
        }
        cachedTracks.clear();
    }

    private void reloadData() {
        if (isUnavailable()) {
            return;
        }

        // When the network is blocked the indicator is stopped, because no location request or
        // load follows.
        if (PlaybackDialogs.checkNetworkBlocked(getActivity())) {
            hideRefreshing();
            return;
        }

        if (!NeteaseMusicUtils.isAnonymous() && anonymousHeaderShown && headerView != null) {
            listView.removeHeaderView(headerView);
            headerView = null;
            anonymousHeaderShown = NeteaseMusicUtils.isAnonymous();
        }
        // Resetting to the sentinel lets onLocation take the next fix. The actual load starts from
        // that callback, not from here.
        latitude = Double.MIN_VALUE;
        longitude = Double.MIN_VALUE;
        listView.resetState();
        cursor = "";
        page = 1;
        addLocationListener(locationListener);
    }

    @Override
    public void loadData(Bundle data) {
        flushCachedTracks();
        showRefreshing();
    }

    @Override
    public boolean shouldReload(Bundle data) {
        // Reloads when the user has signed in since the header was shown, or when there is nothing
        // to display.
        return (anonymousHeaderShown && !NeteaseMusicUtils.isAnonymous())
                || (adapter != null && adapter.isEmpty());
    }

    @Override
    public void onRefresh() {
        reloadData();
    }

    public void addLocationListener(LocationHelper.LocationCallback listener) {
        LocationHelper.getInstance().requestLocation(listener);
    }

    private void showRefreshing() {
        refreshLayout.startRefreshing();
    }

    private void hideRefreshing() {
        refreshLayout.stopRefreshing();
    }

    /**
     * Recolours the login button for the current theme, but only if the anonymous header was
     * built. It tints the background in night mode and otherwise installs a selector made from the
     * skin button drawables.
     */
    public void refreshSkin() {

        if (loginNowBtn != null) {
            if (NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme()) {
                ThemeHelper.tintDrawable(loginNowBtn
                        .getBackground(), getResources().getColor(R.color.nightY9));
            } else {
                loginNowBtn.setBackgroundDrawable(com.netease.cloudmusic.utils.SelectorDrawables.createSelector(
                        R.drawable.skin_btn_use_prs, 0, 0, R.drawable.skin_btn_use));

            }
        }
    }


}
