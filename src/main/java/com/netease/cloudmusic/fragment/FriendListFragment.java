/*
 * Shows the user's follows in a list, in one of two modes chosen by the intent's "action" extra.
 * With action 1, tapping a friend not listed in the "user_ids" extra returns that friend as
 * profile JSON and finishes the activity. In any other mode the list is multi-select. Each pick
 * adds a name tag to a flow layout ahead of a search box, a text watcher narrows the list by
 * alias, nickname or pinyin, and the menu item passes the picked friends to ShareFragment as JSON.
 * The loader puts one FriendInfo per user into a shared map that the filter, the backspace
 * handling and the menu all read, and the same objects carry the selected and at-mention flags
 * that the adapter draws.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.ui.SpecificFlowLayout;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PinyinUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xjy.android.nova.widget.NovaRecyclerView;

public class FriendListFragment extends BaseFragment {
    private Activity activity;
    private boolean nightMode;
    private Resources resources;
    /**
     * One color for list names, tags and the search text. In night theme it is mapped through the
     * theme manager.
     */
    private int textColor;
    private FriendListAdapter adapter;
    private NovaRecyclerView recyclerView;
    private SpecificFlowLayout searchContainer;
    private EditText searchEditText;
    /**
     * Hint taken from the layout, shown again whenever the last tag is removed.
     */
    private String defaultHint;
    /**
     * Keyed by user id as a string and kept in load order. Each tag carries the user id that is
     * looked up here, and the share payload is built by walking this map. Access is synchronized
     * on the map, because the loader fills it from a background thread.
     */
    private LinkedHashMap<String, FriendInfo> friendsByNickname;
    /**
     * Created only in action 1 mode and read only in the action 1 click branch, so it stays null
     * in share mode.
     */
    private HashSet<Long> invitedUserIds;
    /**
     * The value 1 selects single-pick invite mode. Any other value, including the default 0,
     * selects the multi-select share mode.
     */
    private int action;
    /**
     * Set once a list has been shown or the load has finished or failed. Until then typing does
     * not filter, and the menu item only shows a loading toast.
     */
    private boolean dataLoaded;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        Intent intent = activity.getIntent();
        // A missing extra gives 0, which means share mode.
        action = intent.getIntExtra("action", 0);

        View rootView = inflater.inflate(R.layout.fragment_friend_list, container, false);
        recyclerView = (NovaRecyclerView) rootView.findViewById(R.id.list);

        ThemeResourceManager tm = ThemeResourceManager.getInstance();
        nightMode = tm.isNightTheme();
        resources = activity.getResources();
        textColor = nightMode ? tm.getThemeColor(0xFF333333) : 0xFF333333;

        // In this mode the search stub is never inflated and no options menu is requested, so
        // searchContainer, searchEditText and defaultHint stay null.
        if (action == 1) {
            invitedUserIds = new HashSet<Long>();
            friendsByNickname = new LinkedHashMap<String, FriendInfo>();
            String user_ids = intent.getStringExtra("user_ids");
            if (!TextUtils.isEmpty(user_ids)) {
                try {
                    // Expects a JSON array of numbers, such as "[12,34]", which gives {12, 34}. If
                    // parsing fails partway, the ids read before the bad element are kept, and the
                    // exception is only printed.
                    JSONArray idObj = new JSONArray(user_ids);
                    for (int i = 0; i < idObj.length(); i++) {
                        invitedUserIds.add(idObj.getLong(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The search bar exists only in share mode. The flow layout holds the tags followed by
            // the search box.
            View searchContainerWrapper = ((ViewStub) rootView.findViewById(R.id.searchStub)).inflate();
            View searchBottomLeft = searchContainerWrapper.findViewById(R.id.top);
            searchContainer = (SpecificFlowLayout) searchContainerWrapper.findViewById(R.id.searchContainer);
            searchEditText = (EditText) searchContainerWrapper.findViewById(R.id.search);
            View searchBottomRight = searchContainerWrapper.findViewById(R.id.bottom);
            int bottomColor = nightMode ? tm.getThemeColor(0xFFFFFFFF) : 0xFFFFFFFF;
            searchBottomLeft.setBackgroundColor(bottomColor);
            searchContainer.setBackgroundColor(bottomColor);
            searchEditText.setTextColor(textColor);
            searchEditText.setHintTextColor(nightMode ? tm.getThemeColor(0xFF888888) : 0xFF888888);
            searchBottomRight.setBackgroundColor(bottomColor);
            friendsByNickname = new LinkedHashMap<String, FriendInfo>();
            // Backspace works in two presses. With tags A and B and an empty box, the first press
            // selects B and is consumed. The second press removes every selected tag, here B, and
            // clears its FriendInfo selection. Tags can also be selected by tapping them, so one
            // press can remove several.
            searchEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled, so one press acts once and not again on key-up.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        ArrayList<TextView> toBeRemoved = new ArrayList<TextView>();
                        // the last child of the flow layout is the search box, the others are name tags
                        for (int i = searchContainer.getChildCount() - 2; i >= 0; i--) {
                            TextView thisTag = (TextView) searchContainer.getChildAt(i);
                            if (thisTag.isSelected()) {
                                toBeRemoved.add(thisTag);
                            }
                        }
                        // Each tag carries its friend's user id, which is the key back into
                        // friendsByNickname for clearing the selection.
                        if (toBeRemoved.size() > 0) {
                            for (int i = toBeRemoved.size() - 1; i >= 0; i--) {
                                TextView selectedTag = toBeRemoved.get(i);
                                // The tag holds a Long, so String.valueOf gives the same key that
                                // the loader wrote with String.valueOf(userId).
                                FriendInfo thisFriendInfo = friendsByNickname.get(String.valueOf(selectedTag.getTag()));
                                thisFriendInfo.setSelected(false);
                                searchContainer.removeView(selectedTag);
                            }
                            // More than one child means at least one tag besides the search box is
                            // left.
                            searchEditText.setHint(searchContainer.getChildCount() > 1 ? "" : defaultHint);
                            adapter.notifyDataSetChanged();
                            // Returning true consumes the key, so the EditText does not also
                            // delete a character.
                            return true;
                        } else {
                            // With text present, false is returned and backspace deletes text as
                            // usual. A tag is selected only when the box is empty and a tag
                            // exists.
                            if (searchEditText.length() == 0 && searchContainer.getChildCount() > 1) {
                                View nextToBeSelected = searchContainer.getChildAt(searchContainer.getChildCount() - 2);
                                nextToBeSelected.setSelected(true);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing before any data has arrived is ignored. The list is filtered on the
                    // next change after loading.
                    if (dataLoaded) {
                        synchronized (friendsByNickname) {
                        // Every flag is cleared first, so only the friends matched by the current
                        // query can end up flagged.
                        for (Map.Entry<String, FriendInfo> fi : friendsByNickname.entrySet()) {
                            fi.getValue().setAtMention(false);
                        }
                        // The query is trimmed and lowercased. An empty query matches every name
                        // by contains(""), and each matched friend gets atMention false, so rows
                        // show their normal label.
                        String sequence = s.toString().trim().toLowerCase();
                        ArrayList<FriendInfo> filterResult = new ArrayList<FriendInfo>();
                        // Latin input is matched against the precomputed pinyin spellings, and
                        // anything else against the lowercased alias and nickname. The query is
                        // lowercased, and the pinyin was lowercased when it was built.
                        if (PinyinUtils.isAlphanumeric(sequence)) {
                            for (Map.Entry<String, FriendInfo> kv : friendsByNickname.entrySet()) {
                                FriendInfo friendInfo = kv.getValue();
                                // An alias match adds the friend with atMention false, so the row
                                // shows the alias alone.
                                if (StringUtils.isNotBlank(friendInfo.getAlias())) {
                                    if (friendInfo.getAliasPinyin() != null) {
                                        for (String pinyin : friendInfo.getAliasPinyin()) {
                                            if (pinyin.contains(sequence)) {
                                                filterResult.add(friendInfo);
                                                friendInfo.setAtMention(false);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The pinyin sets exist here because share mode builds them with
                                // skipPinyin false. For example, with a nickname set holding "abc"
                                // and the query "b", the friend is added once and flagged for
                                // mention.
                                for (String pinyin : friendInfo.getNicknamePinyin()) {
                                    if (pinyin.contains(sequence)) {
                                        // The contains check stops a friend matched by both alias
                                        // and nickname from being listed twice.
                                        if (!filterResult.contains(friendInfo)) {
                                            filterResult.add(friendInfo);
                                        }
                                        // The nickname check runs after the alias check, so a
                                        // friend matched both ways ends with atMention true and
                                        // shows the alias plus the "@nickname" line.
                                        friendInfo.setAtMention(sequence.length() > 0);
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (Map.Entry<String, FriendInfo> kv : friendsByNickname.entrySet()) {
                                FriendInfo friendInfo = kv.getValue();
                                if (StringUtils.isNotBlank(friendInfo.getAlias()) && friendInfo.getAlias().toLowerCase().contains(sequence)) {
                                    filterResult.add(friendInfo);
                                    friendInfo.setAtMention(false);
                                }
                                // A nickname match flags the friend so the row can show the alias
                                // with the nickname beneath it.
                                if (friendInfo.getNickname().toLowerCase().contains(sequence)) {
                                    if (!filterResult.contains(friendInfo)) {
                                        filterResult.add(friendInfo);
                                    }
                                    friendInfo.setAtMention(sequence.length() > 0);
                                }
                            }
                        }
                        // Passes the subset to the adapter, which also copies selection across by
                        // user id.
                        adapter.setItems(filterResult);
                        }
                    }
                }
            });
            defaultHint = searchEditText.getHint().toString();

            // Only share mode has the "next step" menu item.
            setHasOptionsMenu(true);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new NovaRecyclerView.NovaItemDecoration());
        adapter = new FriendListAdapter(inflater);
        recyclerView.setAdapter(adapter);

        // Loads the friend list through the recycler view's loader. Retries from the failure view
        // use this same loader.
        recyclerView.setLoader(new org.xjy.android.nova.loader.NovaLoader(activity) {
            @Override
            public void onItemsLoaded(Object items) {
                onFriendsLoaded((List) items);
            }

            @Override
            public Object loadInBackground() {
                return loadFriends();
            }

            public List<FriendInfo> loadFriends() {
                List<FriendInfo> friends;
                // Invite mode asks the API for up to 2000 follows at offset 0 and skips pinyin,
                // because this mode has no search box.
                if (action == 1) {
                    List<Profile> profiles = ApiClient.getApi().fetchFollowProfiles(SessionManager.getInstance().getProfile().getUserId(), 2000, 0, true, null, true);
                    friends = buildFriendInfos(profiles, true);
                } else {
                    // Share mode first shows the follows cached in the session, if there are any,
                    // then fetches the list from the API.
                    List<Profile> profiles = SessionManager.getInstance().getFollows();
                    if (profiles != null && profiles.size() > 0) {
                        friends = buildFriendInfos(profiles, false);
                        final List<FriendInfo> newFriends = friends;
                        // The cached list is handed to the adapter through runOnUiThread, so it
                        // shows before the network call returns.
                        FriendListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dataLoaded = true;
                                adapter.setItems(newFriends);
                                recyclerView.hideLoadingView();
                            }
                        });
                    }
                    // The fresh list is saved back to the session so the next opening can show it
                    // at once. Rebuilding puts new FriendInfo objects under the same keys, and a
                    // LinkedHashMap keeps each key's first insertion position.
                    profiles = ApiClient.getApi().fetchFollowProfiles(SessionManager.getInstance().getProfile().getUserId(), 2000, 0, true, null, false);
                    SessionManager.getInstance().setFollows(profiles);
                    friends = buildFriendInfos(profiles, false);
                }
                return friends;
            }

            public void onFriendsLoaded(List<FriendInfo> friends) {
                dataLoaded = true;
                // An empty result shows the follow-and-share prompt in place of the list.
                if (friends.size() == 0) {
                    recyclerView.showEmptyView(FriendListFragment.this.getString(R.string.followAndShare), null);
                }
            }

            // Builds one FriendInfo per profile and registers each in the shared map. charToPinyin
            // memoizes the per-character lookup for this call only, and the cache is shared
            // between nicknames and aliases, so a character repeated across names is converted
            // once.
            private ArrayList<FriendInfo> buildFriendInfos(List<Profile> profiles, boolean skipPinyin) {
                int profileSize = profiles.size();
                ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
                HashMap<String, String> charToPinyin = new HashMap<String, String>();
                Profile profile;
                for (int i = 0; i < profileSize; i++) {
                    profile = profiles.get(i);
                    HashSet<String> nicknamePinyin = null;
                    HashSet<String> aliasPinyin = null;
                    // With skipPinyin true, both pinyin sets stay null.
                    if (!skipPinyin) {
                        List<String> nicknamePinyinChars = new ArrayList<String>();
                        List<String> aliasPinyinChars = new ArrayList<String>();
                        for (int j = 0, l = profile.getNickname().length(); j < l; j++) {
                            String ch = Character.toString(profile.getNickname().charAt(j));
                            String pinyin = charToPinyin.get(ch);
                            if (pinyin == null) {
                                pinyin = PinyinUtils.getPinyin(ch).toLowerCase();
                                charToPinyin.put(ch, pinyin);
                            }
                            nicknamePinyinChars.add(pinyin);
                        }
                        // The per-character readings are combined into the set of strings that the
                        // filter matches against.
                        nicknamePinyin = PinyinUtils.getPinyinCombinations(nicknamePinyinChars);
                        // A blank alias gets no pinyin set. The filter checks isNotBlank before it
                        // reads the set.
                        if (StringUtils.isNotBlank(profile.getAlias())) {
                            for (int j = 0, l = profile.getAlias().length(); j < l; j++) {
                                String ch = Character.toString(profile.getAlias().charAt(j));
                                String pinyin = charToPinyin.get(ch);
                                if (pinyin == null) {
                                    pinyin = PinyinUtils.getPinyin(ch).toLowerCase();
                                    charToPinyin.put(ch, pinyin);
                                }
                                aliasPinyinChars.add(pinyin);
                            }
                            aliasPinyin = PinyinUtils.getPinyinCombinations(aliasPinyinChars);
                        }
                    }
                    FriendInfo friendInfo = new FriendInfo(profile.getUserId(), profile.getNickname(), profile.getAlias(), profile.getAvatarUrl(), profile.getAuthStatus(), profile.getUserType(), profile.getGender(), profile.getVipType(), nicknamePinyin, aliasPinyin);
                    synchronized (friendsByNickname) {
                        friendsByNickname.put(String.valueOf(profile.getUserId()), friendInfo);
                    }
                    friends.add(friendInfo);
                }
                return friends;
            }

            @Override
            public void onLoadFailed(Throwable throwable) {
                // Marking data as loaded on failure lets the filter and menu stop waiting. Tapping
                // the empty view runs the loader again.
                dataLoaded = true;
                recyclerView.showEmptyView(FriendListFragment.this.getString(R.string.loadFailClick), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recyclerView.load();
                    }
                });
            }
        });

        recyclerView.load();

        return rootView;
    }

    @Override
    public void loadData(Bundle savedInstanceState) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is added only while nothing is on the back stack, which means ShareFragment has
        // not been pushed yet.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            MenuItem nextStep = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.nextStep);
            MenuItemCompat.setShowAsAction(nextStep, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Collects the selected friends in map order as [{"uid":…,"nickname":…}]. For example, two
     * picks give a two-element array, which is passed to ShareFragment under "target". No picks
     * shows a toast instead. The method returns false in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (dataLoaded) {
            JSONArray array = new JSONArray();
            Map.Entry<String, FriendInfo> entry;
            FriendInfo friendInfo;
            synchronized (friendsByNickname) {
            for (Iterator<Map.Entry<String, FriendInfo>> itr = friendsByNickname.entrySet().iterator(); itr.hasNext(); ) {
                entry = itr.next();
                friendInfo = entry.getValue();
                if (friendInfo.isSelected()) {
                    JSONObject toBeAdded = new JSONObject();
                    try {
                        toBeAdded.put("uid", friendInfo.getUserId());
                        toBeAdded.put("nickname", friendInfo.getNickname());
                        array.put(toBeAdded);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            }
            if (array.length() == 0) {
                PlaybackDialogs.showToastResId(R.string.selectFriend);
            } else if (getFragmentManager().getBackStackEntryCount() == 0) {
                Bundle bundle = new Bundle();
                bundle.putString("target", array.toString());
                getFragmentManager().beginTransaction().add(R.id.container, Fragment.instantiate(activity, ShareFragment.class.getName(), bundle)).addToBackStack(null).commit();
            }
        } else {
            PlaybackDialogs.showToastResId(R.string.loading);
        }
        return false;
    }

    /**
     * Uses the search box's window token, so this needs share mode, where the box exists.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    class FriendListAdapter extends NovaRecyclerView.NovaAdapter {
        private LayoutInflater inflater;
        private int backgroundColor, avatarSize;
        private int horizontalPadding, tagHeight;
        private View.OnClickListener selectClickListener;

        FriendListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            // Divider color: faint white on the night theme, faint black otherwise.
            backgroundColor = nightMode ? 0x0dffffff : 0x19000000;
            avatarSize = NeteaseMusicUtils.dp2px(60.0F);
            horizontalPadding = NeteaseMusicUtils.dp2px(9.0F);
            tagHeight = NeteaseMusicUtils.dp2px(22.0F);
            // Tapping a tag only toggles its selected state. The backspace handler later removes
            // the selected tags.
            selectClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                }
            };
        }

        /**
         * Carries selection over when the list is replaced. With old selected ids {5}, the
         * FriendInfo with id 5 in the new list is marked selected before display. On the first
         * call there is no old list, so nothing is copied.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void setItems(List list) {
            List<FriendInfo> oldList = getItems();
            if (oldList != null) {
                ArrayList<Long> obtainedSelected = new ArrayList<Long>();
                for (FriendInfo fi : oldList) {
                    if (fi.isSelected()) {
                        obtainedSelected.add(fi.getUserId());
                    }
                }
                if (obtainedSelected.size() > 0) {
                    for (long selectUid : obtainedSelected) {
                        // The loop stops at the first entry with that id, since the map gives each
                        // user id only one entry.
                        for (FriendInfo friendInfo : (List<FriendInfo>) list) {
                            if (friendInfo.getUserId() == selectUid) {
                                friendInfo.setSelected(true);
                                break;
                            }
                        }
                    }
                }
            }
            super.setItems(list);
        }

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder holder, final int position) {
            bindItem((FriendViewHolder) holder, position);
        }

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public FriendViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            FriendViewHolder holder = new FriendViewHolder(inflater.inflate(R.layout.friend_item, parent, false));
            holder.setDivider(1, backgroundColor, avatarSize, 0, false);
            return holder;
        }

        @SuppressWarnings("unchecked")
        public void bindItem(FriendViewHolder holder, final int position) {
            final FriendInfo info = (FriendInfo) getItem(position);
            holder.avatar.loadBadge(info.getAuthStatus(), info.getAvatarUrl(), info.getUserType());
            // The label has three cases. An alias without a mention shows the alias alone. An
            // alias with a mention shows the alias plus a formatted nickname line. No alias shows
            // the nickname.
            if (StringUtils.isNotBlank(info.getAlias()) && !info.isAtMention()) {
                holder.nicknameText.setText(info.getAlias());
                holder.aliasText.setVisibility(View.GONE);
            } else {
                if (StringUtils.isNotBlank(info.getAlias()) && info.isAtMention()) {
                    holder.nicknameText.setText(info.getAlias());
                    holder.aliasText.setVisibility(View.VISIBLE);
                    holder.aliasText.setText(String.format(getString(R.string.atSomeBodyNickname), info.getNickname()));
                } else {
                    holder.nicknameText.setText(info.getNickname());
                    holder.aliasText.setVisibility(View.GONE);
                }
            }
            if (info.isSelected()) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }
            // In invite mode a tap either refuses an already-invited user or returns the friend
            // and finishes. In share mode it toggles selection and the matching tag.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action == 1) {
                        if (invitedUserIds.contains(info.getUserId())) {
                            PlaybackDialogs.showToastResId(R.string.duplicateInvite);
                        } else {
                            Intent data = new Intent();
                            // The result carries {"profile":{"userId","nickname","avatarUrl"}}
                            // from toProfileJson.
                            data.putExtra("userObj", info.toProfileJson());
                            activity.setResult(Activity.RESULT_OK, data);
                            activity.finish();
                        }
                    } else {
                        boolean newSelected = !info.isSelected();
                        if (!newSelected) {
                            // Tags sit before the search box, which is always the last child. The
                            // tag is found by the user id stored on it.
                            for (int i = searchContainer.getChildCount() - 2; i >= 0; i--) {
                                TextView thisTag = (TextView) searchContainer.getChildAt(i);
                                // The tag was stored as an autoboxed long, so the comparison uses
                                // Long.equals.
                                if (Long.valueOf(info.getUserId()).equals(thisTag.getTag())) {
                                    searchContainer.removeView(thisTag);
                                    break;
                                }
                            }
                        } else {
                            // The child count includes the search box, so 20 tags plus the box
                            // gives 21 and the tap is refused. This allows at most 20 tags.
                            if (searchContainer.getChildCount() > 20) {
                                PlaybackDialogs.showToastResId(R.string.shareTargetReachCeiling);
                                return;
                            }
                            TextView tag = new TextView(activity);
                            tag.setGravity(Gravity.CENTER_VERTICAL);
                            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            tag.setTextColor(textColor);
                            tag.setBackgroundDrawable(nightMode ? SelectorDrawables.createStateDrawable(R.drawable.btn_name_night_prs, R.drawable.btn_name_night_prs, 0, R.drawable.btn_name_night) : SelectorDrawables.createStateDrawable(R.drawable.btn_name_prs, R.drawable.btn_name_prs, 0, R.drawable.btn_name));
                            tag.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                            tag.setText(info.getNickname());
                            // The user id stored on the tag links it back to its FriendInfo for
                            // backspace removal and deselection.
                            tag.setTag(info.getUserId());
                            tag.setOnClickListener(selectClickListener);
                            // Inserting at count - 1 keeps the search box as the last child.
                            searchContainer.addView(tag, searchContainer.getChildCount() - 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight));
                        }
                        if (searchEditText.getText().length() > 0) {
                            // Clearing the text fires the text watcher, which filters again with
                            // an empty query.
                            searchEditText.setText("");
                        }
                        if (searchContainer.getChildCount() > 1) {
                            searchEditText.setHint("");
                        } else {
                            searchEditText.setHint(defaultHint);
                        }

                        // The flag is set after the tag work, and only this row is redrawn to show
                        // or hide the check icon.
                        info.setSelected(newSelected);
                        adapter.notifyItemChanged(position);
                    }
                }
            });
        }
    }

    class FriendViewHolder extends NovaRecyclerView.NovaViewHolder {
        VFaceImage avatar;
        TextView nicknameText;
        TextView aliasText;
        ImageView vipIcon;
        ImageView selectIcon;

        public FriendViewHolder(View itemView) {
            super(itemView);
            avatar = (VFaceImage) itemView.findViewById(R.id.avatar);
            nicknameText = (TextView) itemView.findViewById(R.id.nickname);
            aliasText = (TextView) itemView.findViewById(R.id.aliasText);
            vipIcon = (ImageView) itemView.findViewById(R.id.vipIcon);
            selectIcon = (ImageView) itemView.findViewById(R.id.select);
            // The row background follows the night theme read when the fragment's view was
            // created.
            itemView.setBackgroundDrawable(nightMode ? resources.getDrawable(R.drawable.list_selector_night) : resources.getDrawable(R.drawable.list_selector));
            nicknameText.setTextColor(textColor);
        }
    }

    /**
     * Per-friend data plus two mutable UI flags. Each instance is shared between the map and the
     * adapter's lists, so a flag set through one is seen by the other.
     */
    class FriendInfo {
        private long userId;
        private String nickname;
        private String alias;
        private String avatarUrl;
        private int authStatus;
        private int userType;
        private int vipType;
        private int gender;
        private boolean selected;
        /**
         * The constructor replaces these sets with its arguments, which are null when pinyin was
         * skipped or the alias was blank.
         */
        private HashSet<String> nicknamePinyin = new HashSet<String>();
        private HashSet<String> aliasPinyin = new HashSet<String>();
        private boolean atMention;

        public FriendInfo(long userId, String nickname, String alias, String avatarUrl, int authStatus, int userType, int gender, int vipType, HashSet<String> nicknamePinyin, HashSet<String> aliasPinyin) {
            this.userId = userId;
            this.nickname = nickname;
            this.alias = alias;
            this.avatarUrl = avatarUrl;
            this.authStatus = authStatus;
            this.userType = userType;
            this.gender = gender;
            this.nicknamePinyin = nicknamePinyin;
            this.aliasPinyin = aliasPinyin;
            this.vipType = vipType;
        }

        public long getUserId() {
            return userId;
        }

        public String getNickname() {
            return nickname;
        }

        public String getAlias() {
            return alias;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public int getAuthStatus() {
            return authStatus;
        }

        public int getUserType() {
            return userType;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public HashSet<String> getNicknamePinyin() {
            return nicknamePinyin;
        }

        public HashSet<String> getAliasPinyin() {
            return aliasPinyin;
        }

        public boolean isAtMention() {
            return atMention;
        }

        public void setAtMention(boolean atMention) {
            this.atMention = atMention;
        }

        /**
         * Builds {"profile":{"userId":…,"nickname":…,"avatarUrl":…}}, or returns "" if a JSON
         * error is caught.
         */
        public String toProfileJson() {
            String ret = "";
            try {
                JSONObject profile = new JSONObject();
                profile.put("userId", userId);
                profile.put("nickname", nickname);
                profile.put("avatarUrl", avatarUrl);
                JSONObject obj = new JSONObject();
                obj.put("profile", profile);
                ret = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }
}
