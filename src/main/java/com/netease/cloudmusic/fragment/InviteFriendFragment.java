/*
 * Lists people the user can invite or follow, taken from phone contacts or from Weibo friends
 * according to the "target" argument. The loader fetches the entries and matches them against
 * accounts through ApiClient.matchExternalFriends. It then fills in membership, follow status,
 * index letters and pinyin variants, and keeps the full list in friendEntries. A search view in
 * the action bar filters that list by digits, pinyin letters or nickname text and pushes the
 * result to InviteFriendAdapter, while the IndexBar jumps through the list. Collapsing the search
 * closes the activity.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.FindAndInviteFriendActivity;
import com.netease.cloudmusic.adapter.InviteFriendAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ShareApiException;
import com.netease.cloudmusic.meta.virtual.InviteFriendEntry;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.module.binding.ShareApi;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.IndexBar;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InviteFriendFragment extends BaseFragment {
    private PagerListView<InviteFriendEntry> inviteListView;
    /**
     * targetType selects the source list. For contacts, actionType also changes the matching: with
     * 1, contacts who are already mutual friends are dropped.
     */
    private int targetType;
    private InviteFriendAdapter inviteAdapter;
    /**
     * Holds the unfiltered entries from the last non-null load; search results are built from it,
     * and an empty query restores it.
     */
    private List<InviteFriendEntry>  friendEntries = new ArrayList<InviteFriendEntry>();
    private IndexBar indexBar;
    private String searchText;
    private int actionType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, targetType and actionType stay 0 and the title stays R.string.invite.
        setHasOptionsMenu(true);
        Bundle arg = getArguments();
        int toastId = R.string.invite;
        if (arg != null) {
            targetType = arg.getInt("target");
            actionType = arg.getInt("action_type");
            searchText = arg.getString("text");
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_invite_freind, container, false);
        indexBar = (IndexBar) rootView.findViewById(R.id.indexBar);
        switch (targetType) {
            case FindAndInviteFriendActivity.TARGET_CONTACTS:
                toastId = R.string.inviteFromContactTitle;
                break;
            case FindAndInviteFriendActivity.TARGET_WEIBO:
                toastId = R.string.inviteFromSinaTitle;
                // The index bar is turned off for Weibo, whose entries get no category letter in
                // matchFriendStatus.
                indexBar.setEnabled(false);
                break;
        }
        getActivity().setTitle(toastId);
        inviteListView = (PagerListView<InviteFriendEntry>) rootView.findViewById(R.id.inviteFreindExternalList);
        inviteListView.addEmptyToast();
        inviteListView.setDataLoader(new PagerListView.DataLoader<InviteFriendEntry>() {
            @Override
            public void onDataLoaded(PagerListView<InviteFriendEntry> listView, List<InviteFriendEntry> list) {
                // A null list leaves friendEntries unchanged and shows no message; an empty list
                // shows the empty message for the current source.
                if(list!=null) {
                    friendEntries = list;
                    if (list.size() == 0) {
                        if(targetType==FindAndInviteFriendActivity.TARGET_CONTACTS){
                            inviteListView.showEmptyResourceWithState(R.string.emptyContactList,true);
                        }else {
                            inviteListView.showEmptyResourceWithState(R.string.emptyWeiboFollowList,true);
                        }
                    }
                }
            }

            @Override
            public void onLoadError(Throwable e) {
                // Share API errors may show a toast or close the activity; the load-failure
                // message is shown in every case.
                if(e instanceof ShareApiException){
                    handleRequestError((ShareApiException)e);
                }
                inviteListView.showEmptyResourceWithState(R.string.loadFail, true);
            }

            @Override
            public List<InviteFriendEntry> fetchList() {
                return loadInviteFriends();
            }
        });
        inviteAdapter = new InviteFriendAdapter(getActivity(),targetType,actionType,searchText);
        inviteListView.setAdapter(inviteAdapter);
        indexBar.setTextView((TextView) rootView.findViewById(R.id.indexToast));
        indexBar.setListView(inviteListView);
        // Requests the first load here, once the loader and adapter are in place.
        reload(null);
        return rootView;
    }

    @Override
    public void loadData(Bundle bundle) {
        inviteListView.loadData();
    }

    private void handleRequestError(ShareApiException e){
        Activity activity=getActivity();
        // Returns quietly when the fragment is detached or the activity is closing, since toasts
        // and finish need a live activity.
        if(activity==null||activity.isFinishing()||!isAdded()){
            return;
        }
        // Code 1 shows the expired-token toast, 2 the timeout toast, and 4 only logs a non-empty
        // message; codes 1 and 5 then finish the activity.
        if(e.getErrorCode()==1){
            PlaybackDialogs.showToastRes(activity, R.string.sinaTokenExpired);
        }else if(e.getErrorCode()==2){
            PlaybackDialogs.showToastRes(activity, R.string.requestTimeout);
        }else if(e.getErrorCode()==4&&!TextUtils.isEmpty(e.getMessage())){
            Log.d("invite friend", e.getMessage());
        }

        if(e.getErrorCode()==1||e.getErrorCode()==5) {
            activity.finish();
        }
    }
    private List<InviteFriendEntry> loadInviteFriends(){
        // Paging stops before fetching, since each source delivers all its entries in one list.
        inviteListView.markNoMoreData();
        List<InviteFriendEntry> list = null;
        switch (targetType) {
            case FindAndInviteFriendActivity.TARGET_CONTACTS:
                list = getPhoneContacts(getActivity());
                matchFriendStatus(list, 1);
                break;
            case FindAndInviteFriendActivity.TARGET_WEIBO:
                list = loadWeiboFriends();
                break;
            default:
                break;
        }
        return list;
    }

    /**
     * Reads every phone-number row from the contacts provider and groups rows by contact_id. A
     * contact with several numbers becomes one entry whose external uid joins them, each written
     * as label-number.
     */
    public static List<InviteFriendEntry> getPhoneContacts(Activity activity){
        Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"data2", "display_name", "data1", "photo_id", "contact_id"}, null, null,
                null);

        Map<Long, InviteFriendEntry> listMap = new HashMap<Long, InviteFriendEntry>();
        if (cursor != null) {
            String myNumber = "";
            String loginUname = "";
            // For account type 1, the stored phone number is loaded so it can be excluded from the
            // list; the screen name of binding token 1 is excluded when it equals a number.
            if (SessionManager.getInstance().getAccount().getType() == 1) {
                SharedPreferences preferences = NeteaseMusicApplication.getInstance().getSharedPreferences("account_record", Context.MODE_PRIVATE);
                myNumber = preferences.getString("phone_num", "");
            }
            OAuthToken token = AccountBindingHelper.getToken(1);
            if (token != null) {
                loginUname = token.getScreenName();
            }

            try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(2);
                // Normalizes the number by removing the first "+86", trimming, and stripping
                // spaces and dashes; for example, "+86 138-0000-0000" becomes "13800000000".
                number = number.replaceFirst("\\+86", "").trim().replaceAll("[ \\-]+", "");
                // Keeps only 11-digit numbers that do not start with 0. For example,
                // "010-12345678" becomes "01012345678", which has 11 characters but starts with 0,
                // so it is skipped.
                if (number.length() != 11 || number.startsWith("0") || myNumber.equals(number) || loginUname.equals(number)) {
                    continue;
                }


                String type = NeteaseMusicUtils.getPhoneTypeLabel(activity, cursor.getInt(0));
                String name = cursor.getString(1);
                Long contactId = cursor.getLong(4);

                // one entry per contact, several numbers joined by ';'
                if (listMap.containsKey(contactId)) {
                    // A further number for the same contact is appended, giving for example
                    // "typeA-13800000000;typeB-13900000000".
                    String newNumber = listMap.get(contactId).getExternalUid() + ";" + type + "-" + number;
                    listMap.get(contactId).setExternalUid(newNumber);
                } else {
                    InviteFriendEntry friend = new InviteFriendEntry(type + "-" + number, name, "", 1);
                    listMap.put(contactId, friend);
                }
            }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }
        // Entries come from HashMap values, so their order does not follow the provider's order.
        return new ArrayList<InviteFriendEntry>(listMap.values());
    }
    private List<InviteFriendEntry> loadWeiboFriends() {
        // The Weibo friend fetch uses binding token 2, and its result is matched with type 2.
        List<InviteFriendEntry> list = ShareApi.getWeiboFriends(AccountBindingHelper.getToken(2));
        matchFriendStatus(list, 2);
        return list;
    }

    /**
     * Annotates entries in place using server results keyed by external uid, which for contacts is
     * a bare phone number. Entries marked for removal are taken out through the iterator.
     */
    private void matchFriendStatus(List<InviteFriendEntry> list, int type) {
        if(list!=null && !list.isEmpty()){
            Map<String, InviteFriendEntry> result = ApiClient.getInstance().matchExternalFriends(type, list);
            Iterator<InviteFriendEntry> it = list.iterator();
            while(it.hasNext()){
                InviteFriendEntry r = it.next();
                boolean bRemove = false;
                if(targetType==FindAndInviteFriendActivity.TARGET_CONTACTS){
                    if(actionType==1){
                        // Labels and dashes are stripped, so "typeA-13800000000;typeB-13900000000"
                        // becomes "13800000000;13900000000", giving one lookup key per number.
                        String[] externalUids = r.getExternalUid().replaceAll("[^0-9;]+", "").split(";");
                        for (String externalUid : externalUids) {
                            InviteFriendEntry matched = result.get(externalUid);
                            // A contact is removed if any of its numbers belongs to a mutual
                            // friend; the rest are grouped by the first letter of their name.
                            if(matched != null && matched.isMutual()){
                                bRemove = true;
                                break;
                            }
                        }
                        if(!bRemove) {
                            r.setCategoryStr(PinyinUtils.getCategoryLetter(r.getExternalNickname()));
                        }
                    }else{
                        String[] externalUids = r.getExternalUid().replaceAll("[^0-9;]+", "").split(";");
                        for (String externalUid : externalUids) {
                            InviteFriendEntry inviteFriendEntry = result.get(externalUid);
                            // The first matching number marks the contact as a member, copies the
                            // server nickname and uid, and puts it under the followed or
                            // not-followed heading. Non-matching numbers checked before it set the
                            // letter group, which the match then overrides.
                            if(inviteFriendEntry != null){
                                r.setIn(true);
                                r.setNickname(inviteFriendEntry.getNickname());
                                r.setUid(inviteFriendEntry.getUid());
                                r.setCategoryStr(getActivity().getString(R.string.unFollowedFriend));
                                if(inviteFriendEntry.isFollowed()){
                                    r.setFollowed(true);
                                    r.setCategoryStr(getActivity().getString(R.string.followedFriend));
                                }
                                break;
                            }else{
                                r.setCategoryStr(PinyinUtils.getCategoryLetter(r.getExternalNickname()));
                            }
                        }
                    }
                }else{
                    // Weibo entries are looked up by their whole external uid and only receive the
                    // member flag, nickname, uid and follow flag.
                    if(result.containsKey(r.getExternalUid())){
                        r.setIn(true);
                        String nickname = result.get(r.getExternalUid()).getNickname();
                        long uid = result.get(r.getExternalUid()).getUid();
                        r.setNickname(nickname);
                        r.setUid(uid);
                        r.setFollowed(result.get(r.getExternalUid()).isFollowed());
                    }
                }
                if(bRemove){
                    it.remove();
                } else {
                    // Each kept entry gets the pinyin of every character of its external nickname,
                    // lowercased, and the combinations from PinyinUtils.combinePinyin, which
                    // letter searches match against.
                    List<String> allPinyin = new ArrayList<String>();
                    for(int i=0; i<r.getExternalNickname().length(); i++) {
                        String pinyin = PinyinUtils.toPinyin(Character.toString(r.getExternalNickname().charAt(i)));
                        allPinyin.add(pinyin.toLowerCase());
                    }
                    r.setAllPinyin(new ArrayList<String>(PinyinUtils.combinePinyin(allPinyin)));
                }

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu item id 1 carries the search view. It is expanded at once, so the screen opens in
        // search mode.
        MenuItem searchMenuItem = menu.add(0, 1, 1, R.string.searchNickname)
                .setIcon(R.drawable.actionbar_search);
        SearchView searchAction = new SearchView(getActivity());
        MenuItemCompat.setActionView(searchMenuItem,searchAction);
        MenuItemCompat.setShowAsAction(searchMenuItem,MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        AutoCompleteTextView textView = (AutoCompleteTextView) searchAction.findViewById(
                getResources().getIdentifier("search_src_text", "id", getActivity().getPackageName()));
        // With a threshold of 1, the text field starts completion from the first character.
        textView.setThreshold(1);
        textView.setHint(R.string.searchNickname);
        searchAction.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because filtering already runs on each change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is trimmed and lowercased, and an empty query restores the full list.
                // Digit-only queries on contacts match inside the joined number string; for
                // example, "138" keeps entries whose numbers contain 138. Letter-only queries
                // match any pinyin variant, and anything else matches the nickname.
                newText = newText.trim().toLowerCase();
                if(TextUtils.isEmpty(newText)) {
                    inviteAdapter.setEntries(friendEntries);
                } else {
                    List<InviteFriendEntry> resultList = new ArrayList<InviteFriendEntry>();
                    if(targetType==FindAndInviteFriendActivity.TARGET_CONTACTS && PinyinUtils.isDigits(newText)){
                        for (InviteFriendEntry friendEntry : friendEntries) {
                            if(friendEntry.getExternalUid().contains(newText)){
                                resultList.add(friendEntry);
                            }
                        }
                    }else if(PinyinUtils.isLetters(newText)){
                        for (InviteFriendEntry friendEntry : friendEntries) {
                            for (String pinyin : friendEntry.getAllPinyin()) {
                                if(pinyin.contains(newText)) {
                                    resultList.add(friendEntry);
                                    break;
                                }
                            }
                        }
                    }else{
                        for (InviteFriendEntry friendEntry : friendEntries) {
                            if(friendEntry.getExternalNickname().toLowerCase().contains(newText)){
                                resultList.add(friendEntry);
                            }
                        }
                    }
                    inviteAdapter.setEntries(resultList);
                }
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view ends the activity, and returning false keeps the item
                // from collapsing.
                getActivity().finish();
                return false;
            }
        });
        MenuItemCompat.expandActionView(searchMenuItem);

        ThemeUtils.applySearchViewTheme(((BaseActivity)getActivity()).getToolbar(), searchAction);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting the search item expands it again.
        if (item.getItemId() == 1) {
            MenuItemCompat.expandActionView(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
