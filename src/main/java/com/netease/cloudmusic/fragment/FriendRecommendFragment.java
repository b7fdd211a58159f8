/*
 * Shows the signed-in user's follows as a letter-grouped contact list, under a header of entry
 * links with count badges. The list's loader first posts the cached follows from SessionManager to
 * the UI thread. It then fetches fresh profiles from the API, stores them back in the session and
 * returns them grouped: copies of the first RECENT_CONTACT_COUNT profiles when the list is longer
 * than that, then A–Z buckets, then a '*' bucket. The loggedIn and needReload fields are shared by
 * onResume, loadData and shouldReload to decide when reloadList runs, and reloadList resets both.
 * A local broadcast can set needReload, and updateProfileAlias re-files one edited profile without
 * a reload.
 */
package com.netease.cloudmusic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.CloudMusicMusicianActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.PlayListExpertListActivity;
import com.netease.cloudmusic.activity.RelativePeopleActivity;
import com.netease.cloudmusic.activity.StarUserActivity;
import com.netease.cloudmusic.adapter.ContactsAdapter;
import com.netease.cloudmusic.callback.LoginRequiredClickListener;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.BadgeView;
import com.netease.cloudmusic.ui.IndexBar;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PinyinUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

import java.util.List;

public class FriendRecommendFragment extends BaseFragment implements ThemeChangeListener {
    /**
     * Number of leading profiles copied into the top section, and the amount onDataLoaded
     * subtracts when counting entries for the side index. Being public, static and non-final, a
     * change affects every instance.
     */
    public static int RECENT_CONTACT_COUNT = 5;
    private PagerListView<Profile> friendList;
    private View headerView;
    private ContactsAdapter friendAdapter;
    private IndexBar sideBar;
    private View recentView;
    private TextView sectionNameView;
    /**
     * Set by buildDisplayList when the fetched list has more than RECENT_CONTACT_COUNT entries,
     * nulls included. It is written from fetchList, which posts its UI work through runOnUiThread,
     * and is read later in onDataLoaded.
     */
    boolean recentOverflow = false;

    private CustomThemeTextView myFriendText;
    private CustomThemeTextView myCelebrityText;
    private CustomThemeTextView cloudMusicMusicianText;
    private CustomThemeTextView myDarenText;

    private BadgeView newFriendBadge;
    private BadgeView celebrityBadge;

    /**
     * Paging state handed to every fetchProfiles call and kept across reloads.
     */
    private PageValue pageValue = new PageValue();
    private boolean needReload = false;
    /**
     * Login state at the last reloadList, taken first when the object is created. Comparing it
     * with the live state in onResume and shouldReload detects a sign-in that happened since then.
     */
    private boolean loggedIn = NeteaseMusicUtils.isLoggedIn();

    /**
     * Copies the new alias onto every loaded entry whose user id matches, then re-files the last
     * match by its new initial and refreshes the adapter. A null argument, a zero id or no match
     * leaves the list untouched.
     */
    public void updateProfileAlias(Profile newProfile) {
        if (newProfile != null) {
            long userId = newProfile.getUserId();
            Profile userProfile = null;
            for (Profile profile : (List<Profile>) friendAdapter.getItems()) {
                if (profile != null && userId != 0l && profile.getUserId() == userId) {
                    userProfile = profile;
                    userProfile.setAlias(newProfile.getAlias());
                }
            }
            // userProfile holds the last match in list order, so only that entry is moved.
            if (userProfile != null) {
                insertIntoCategory(userProfile);
                friendAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reinserts the profile just before the first entry whose category's first byte is at or above
     * its own initial, or before the first '*' entry, so it lands at the start of its letter
     * group. Initials outside A–Z get '*' and go to the very end. Example: categories [B, D, *]
     * with initial C give i=1, so it goes between B and D. The caller must notify the adapter.
     */
    public void insertIntoCategory(Profile profile) {
        List<Profile> profiles = friendAdapter.getItems();
        String cc = PinyinUtils.getPinyinFirstLetter(profile.getAliasNone()).toUpperCase();
        // Removing first makes the index count only the other entries; a profile that was not in
        // the list is simply added.
        profiles.remove(profile);
        int i = 0;
        if (cc.compareTo("A") >= 0 && cc.compareTo("Z") <= 0) {
            profile.setCategoryChar(cc);
            for (Profile p : profiles) {
                if (!p.getCategoryChar().equals("*")) {
                    // Only the first byte is compared, which for an A–Z initial is its ASCII code.
                    if (cc.getBytes()[0] <= p.getCategoryChar().getBytes()[0]) {
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
        } else {
            profile.setCategoryChar("*");
            i = profiles.size();
        }
        profiles.add(i, profile);
    }

    /**
     * Registered for the local blacklist-change action in onCreateView. An action_type of 1
     * requests a reload at the next check; any other value, including the default 0 for a missing
     * extra, clears a pending request.
     */
    private BroadcastReceiver blacklistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("action_type", 0);
            setNeedReload(type == 1);
        }
    };

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    @Override
    public void onThemeChanged() {
        sideBar.applyTheme();
        updateEntryTheme();
    }

    /**
     * Reapplies the theme to the four header entry texts, passing 64dp converted to pixels; called
     * at creation and on every theme change.
     */
    private void updateEntryTheme() {
        ThemeUtils.applyTextIconTheme(myFriendText, NeteaseMusicUtils.dpToPx(64), false);
        ThemeUtils.applyTextIconTheme(myCelebrityText, NeteaseMusicUtils.dpToPx(64), false);
        ThemeUtils.applyTextIconTheme(cloudMusicMusicianText, NeteaseMusicUtils.dpToPx(64), false);
        ThemeUtils.applyTextIconTheme(myDarenText, NeteaseMusicUtils.dpToPx(64), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_friend_recommend, container, false);
        // Inflated without a parent because addHeaderView attaches it to the list further down.
        headerView = inflater.inflate(R.layout.recommend_friend_entry_header, null, false);

        myFriendText = (CustomThemeTextView) headerView.findViewById(R.id.myFriendTv);
        myCelebrityText = (CustomThemeTextView) headerView.findViewById(R.id.myCelebrityTv);
        cloudMusicMusicianText = (CustomThemeTextView) headerView.findViewById(R.id.cloudMusicMusician);
        myDarenText = (CustomThemeTextView) headerView.findViewById(R.id.myDarenTv);

        updateEntryTheme();

        // This handler checks login again itself and sends a signed-out user to LoginActivity
        // instead of the people list.
        myFriendText.setOnClickListener(new LoginRequiredClickListener() {
            @Override
            protected void onValidClick(View v) {
                LogWriter.logEvent("e136");
                if (!NeteaseMusicUtils.isLoggedIn()) {
                    LoginActivity.start(getActivity());
                } else {
                    // The shared push count is cleared before opening the list, so the tab badge
                    // can be cleared too.
                    clearNewFriendBadge();
                    RelativePeopleActivity.startWithUserId(getActivity(), 4, SessionManager.getInstance().getUserId());
                }
            }
        });

        myCelebrityText.setOnClickListener(new LoginRequiredClickListener() {
            @Override
            protected void onValidClick(View v) {
                LogWriter.logEvent("e137");
                clearCelebrityBadge();
                StarUserActivity.start(getActivity());
            }
        });

        cloudMusicMusicianText.setOnClickListener(new LoginRequiredClickListener() {
            @Override
            protected void onValidClick(View v) {
                CloudMusicMusicianActivity.start(getActivity());
            }
        });

        myDarenText.setOnClickListener(new LoginRequiredClickListener() {
            @Override
            protected void onValidClick(View v) {
                LogWriter.logEvent("e138");
                PlayListExpertListActivity.start(getActivity());
                // The flag is written only while it is still true, so after the first tap no
                // further commit happens.
                if (AppPreferences.getPreferences().getBoolean("needDisplayExpertNewPrompt", true)) {
                    AppPreferences.getPreferences().edit().putBoolean("needDisplayExpertNewPrompt", false).commit();
                }
            }
        });

        sectionNameView = (TextView) headerView.findViewById(R.id.sectionName);
        sectionNameView.setText(R.string.recentAtPersons);

        recentView = headerView.findViewById(R.id.recentView);

        sideBar = (IndexBar) root.findViewById(R.id.friendSideBar);
        sideBar.init();
        sideBar.setTextView((TextView) root.findViewById(R.id.friendSidebarIndexText));
        // Returns false so the IndexBar still handles the touch itself; only the down event is
        // logged.
        sideBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogWriter.logEvent("d1310");
                }
                return false;
            }
        });

        friendList = (PagerListView<Profile>) root.findViewById(R.id.friendPrivateMessageList);

        // When signed out, auto-load is disabled and the scroll listener removed.
        if (!NeteaseMusicUtils.isLoggedIn()) {
            friendList.disableAutoLoad();
            friendList.setOnScrollListener(null);
        }

        // The header is added before setAdapter and marked not selectable.
        friendList.addHeaderView(headerView, null, false);
        friendList.addEmptyToast();
        bindRetryListener(friendList.getEmptyToast());
        friendAdapter = new ContactsAdapter(getActivity(), friendList);
        friendList.setAdapter(friendAdapter);

        friendList.initWithFragment(this, new PagerListView.DataLoader<Profile>() {
            @Override
            public List<Profile> fetchList() {
                // Runs as the list's loader. It shows the cached follows right away, then calls
                // the API with 2000 and 0 and the shared pageValue, caches the fresh result in the
                // session and returns it grouped for the list to show.
                List<Profile> follows = SessionManager.getInstance().getFollows();
                if (follows != null && follows.size() > 0) {
                    // preFetch is built here, off the UI thread, and handed to the adapter only
                    // inside the Runnable. Building it also sets recentOverflow and the category
                    // chars of the cached profiles.
                    final List<Profile> preFetch = buildDisplayList(follows);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            friendAdapter.replaceAll(preFetch);
                            friendList.resetEmptyToast();
                        }
                    });
                }
                List<Profile> freshFriends = ApiClient.getApi().fetchProfiles(
                        SessionManager.getInstance().getProfile().getUserId(), 2000, 0, true, pageValue); // 分页
                // The fresh result replaces the session cache, so the next fetch's early display
                // starts from it.
                SessionManager.getInstance().setFollows(freshFriends);

                return buildDisplayList(freshFriends);
            }

            // Buckets each non-null profile by the pinyin initial of its alias, or of its nickname
            // when the alias is blank, sets its category char, and flattens recent copies, then
            // A–Z, then '*'. Example: seven profiles whose initials come out as B, A, C, 3, D, E,
            // F with a count of 5 give five recent copies, then A, B, C, D, E, F, then the '3'
            // profile under '*': 12 entries.
            private List<Profile> buildDisplayList(List<Profile> freshFriends) {
                SparseArray<List<Profile>> categories = new SparseArray<List<Profile>>();
                List<Profile> other = new ArrayList<Profile>();
                for (Profile item : freshFriends) {
                    if (item == null) {
                        continue;
                    }
                    String firstLetter = PinyinUtils.getPinyinFirstLetter(StringUtils.isNotBlank(item.getAlias()) ? item.getAlias() : item.getNickname()).toUpperCase();
                    if (firstLetter.compareTo("A") >= 0 && firstLetter.compareTo("Z") <= 0) {
                        item.setCategoryChar(firstLetter);
                        // The SparseArray key is the byte of the upper-case letter, 65 for A
                        // through 90 for Z, which is why the flattening loop runs from 65 to 90.
                        if (categories.get(firstLetter.getBytes()[0]) == null) {
                            categories.put(firstLetter.getBytes()[0], new ArrayList<Profile>());
                        }
                        List<Profile> list = categories.get(firstLetter.getBytes()[0]);
                        list.add(item);
                    } else {
                        item.setCategoryChar("*");
                        other.add(item);
                    }
                }
                List<Profile> result = new ArrayList<Profile>();
                // The size counts nulls too, so a list of six with one null still overflows and
                // yields five recent copies.
                recentOverflow = freshFriends.size() > RECENT_CONTACT_COUNT;
                if (recentOverflow) {
                    for (int i = 0, added = 0; i < freshFriends.size() && added < RECENT_CONTACT_COUNT; i++) {
                        if (freshFriends.get(i) == null) {
                            continue;
                        }
                        added++;
                        // Cloned so the copy can carry the recent-section symbol and an empty
                        // pinyin, while the entry placed in its letter bucket keeps its own
                        // category.
                        Profile profile = freshFriends.get(i).clone();
                        profile.setCategoryChar(NeteaseMusicApplication.getInstance().getString(R.string.recentContactPeopleSymbol));
                        profile.setPinyin("");
                        result.add(profile);
                    }
                }
                //A-Z
                for (int i = 65; i <= 90; i++) {
                    if (categories.get(i) != null) {
                        List<Profile> list = categories.get(i);

                        for (Profile p : list) {
                            result.add(p);
                        }
                    }
                }
                if (other.size() > 0) {
                    for (Profile p : other) {
                        result.add(p);
                    }
                }

                return result;
            }

            @Override
            public void onDataLoaded(PagerListView<Profile> list, List<Profile> items) {
                sideBar.setListView(list);
                // Subtracts one, plus the RECENT_CONTACT_COUNT copies when the recent section is
                // shown; the index is enabled only if something remains. Example: 12 items with
                // overflow give 12−1−5 = 6.
                int sidebarCount = friendAdapter.getCount() - 1 - (recentOverflow ? RECENT_CONTACT_COUNT : 0);
                sideBar.setEnabled(sidebarCount > 0);
                sideBar.setVisibility(View.GONE);
                friendAdapter.setHeaderEnabled(recentOverflow);
                recentView.setVisibility(recentOverflow ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onLoadError(Throwable ex) {
                // The failure state appears only when nothing is shown, so a failed refresh keeps
                // the cached list already posted by fetchList.
                if (friendList.getRealAdapter().isEmpty()) {
                    friendList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });

        friendList.setOnMiniBarChangeListener(friendList.miniBarListenerFor(
                (RelativeLayout.LayoutParams) sideBar.getLayoutParams(), sideBar));

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(blacklistReceiver, new IntentFilter("com.netease.cloudmusic.action.BLACKLIST_CHANGE"));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host is MainActivity; any other host throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();

        // Reloads only on the friends page with page type 2, and only if the user signed in since
        // the last load or a reload was requested.
        if (activity.isFriendsPage() && getMainController().getPageType() == 2
                && (!loggedIn && NeteaseMusicUtils.isLoggedIn() || needReload)) {
            reloadList();
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blacklistReceiver);
        super.onDestroyView();
    }

    @Override
    protected void loadData(Bundle savedState) {

        // Loads when signed in or when a reload was requested; otherwise the list stays empty.
        if (NeteaseMusicUtils.isLoggedIn() || needReload) {
            reloadList();
        }
    }

    /**
     * Records the current login state and clears the request before reloading, so onResume and
     * shouldReload see nothing pending afterwards. The flag passed to reloadData is true only when
     * signed in and the adapter holds no items.
     */
    private void reloadList() {
        loggedIn = NeteaseMusicUtils.isLoggedIn();
        needReload = false;
        friendList.resetState();
        friendList.reloadData(loggedIn && friendAdapter != null && friendAdapter.isEmpty());
    }

    @Override
    protected boolean shouldReload(Bundle savedState) {
        // True after a sign-in since the last load, on a pending reload request, or when nothing
        // has been loaded yet.
        return !loggedIn && NeteaseMusicUtils.isLoggedIn()
                || needReload
                || (friendAdapter != null && friendAdapter.isEmpty());
    }

    /**
     * Reaches the friends fragment through MainActivity; both the page-type check and the tab
     * badge clearing go through it.
     */
    private PublicListenFragment getMainController() {
        return ((MainActivity) getActivity()).getFriendsFragment();
    }

    /**
     * Creates each badge lazily on its entry text with the same offsets. It sets the count and
     * shows the badge only when it is not already shown, and hides it when the count is zero or
     * less. A badge that is already shown keeps its old number, so a count going from 3 to 5
     * leaves it at 3. A null message changes nothing.
     */
    public void updateBadges(PushMessage message) {
        if (message != null) {
            int newFriendCount = message.getNewFiendCount();
            int celebrityCount = message.getCelebrityCount();

            if (newFriendCount > 0) {
                if (newFriendBadge == null) {
                    newFriendBadge = new BadgeView(getActivity(), myFriendText, 8, NeteaseMusicUtils.dpToPx(123));
                    newFriendBadge.setBackgroundResource(R.drawable.actionbar_menu_msgbub);
                }
                if (!newFriendBadge.isShown()) {
                    newFriendBadge.setText("" + newFriendCount);
                    newFriendBadge.show(true);
                }
            } else {
                if (newFriendBadge != null) {
                    newFriendBadge.hide(newFriendBadge.isShown());
                }
            }

            if (celebrityCount > 0) {
                if (celebrityBadge == null) {
                    celebrityBadge = new BadgeView(getActivity(), myCelebrityText, 8, NeteaseMusicUtils.dpToPx(123));
                    celebrityBadge.setBackgroundResource(R.drawable.actionbar_menu_msgbub);
                }
                if (!celebrityBadge.isShown()) {
                    celebrityBadge.setText("" + celebrityCount);
                    celebrityBadge.show(true);
                }
            } else {
                if (celebrityBadge != null) {
                    celebrityBadge.hide(celebrityBadge.isShown());
                }
            }
        }
    }

    /**
     * Zeroes the new-friend count on the push message stored in the session and hides its badge.
     * The tab badge is cleared only when the celebrity count is also zero, because the two entries
     * share it. Nothing happens when no push message is stored.
     */
    public void clearNewFriendBadge() {
        PushMessage pushMessage = (PushMessage) SessionManager.getInstance().get("pushNewAll");
        if (pushMessage != null) {
            pushMessage.setNewFiendCount(0);
            if (newFriendBadge != null) {
                newFriendBadge.hide(false);
            }
            if (pushMessage.getCelebrityCount() == 0) {
                getMainController().clearFriendBadge();
            }
        }
    }

    /**
     * Mirrors clearNewFriendBadge for the celebrity count; the tab badge is cleared only when the
     * new-friend count is already zero.
     */
    public void clearCelebrityBadge() {
        PushMessage pushMessage = (PushMessage) SessionManager.getInstance().get("pushNewAll");
        if (pushMessage != null) {
            pushMessage.setCelebrityCount(0);
            if (celebrityBadge != null) {
                celebrityBadge.hide(false);
            }
            if (pushMessage.getNewFiendCount() == 0) {
                getMainController().clearFriendBadge();
            }
        }
    }
}
