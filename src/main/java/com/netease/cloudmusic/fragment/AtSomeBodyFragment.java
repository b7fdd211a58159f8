/*
 * Lets the user pick one followed account, or a free-typed name, to mention, and returns the
 * choice to the calling activity. The PagerListView loader first shows the follows already held by
 * the session. It then fetches the follow list from the server, and buildEntries turns it into
 * entries that carry every pinyin spelling of nickname and alias, sorted, with saved recent picks
 * in front. filterEntries narrows allEntries as text is typed. finishWithEntry records the pick
 * among the recent ones and finishes the activity with it in the selectedPersons extra.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.adapter.AtSomebodyAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.AtSomebodyEntry;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.IndexBar;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PinyinUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtSomeBodyFragment extends BaseFragment {
    /**
     * Raw text of the last non-blank filter; the search row offers it as a free-typed mention.
     */
    private String keyword = "";
    /**
     * Loaded from preferences once, lazily, in buildEntries. It stays null until the first build,
     * and saveRecentEntries stores nothing while it is null.
     */
    private List<AtSomebodyEntry> recentEntries;
    private PagerListView listView;
    private AtSomebodyAdapter adapter;
    private TextView searchView;
    private IndexBar indexBar;

    /**
     * Full list last delivered by the loader, recent entries included; filterEntries always
     * filters from this list, never from what the adapter currently shows.
     */
    private List<AtSomebodyEntry> allEntries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_at_somebody, container, false);
        searchView = (TextView)v.findViewById(R.id.atSomebodySearch);
        // Hidden until filterEntries gets non-blank text.
        searchView.setVisibility(View.GONE);
        searchView.setTextColor(getResources().getColor(NeteaseMusicUtils.isNightTheme() ? R.color.nightY4 : R.color.normalC3));
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank text is ignored; otherwise the typed text is mentioned as is, wrapped in a
                // name-only entry.
                if (StringUtils.isNotBlank(keyword)){
                    LogWriter.logEvent("");
                    finishWithEntry(new AtSomebodyEntry(keyword));
                }
            }
        });

        indexBar = (IndexBar)v.findViewById(R.id.atSomebodySideBar);
        indexBar.setTextView((TextView)v.findViewById(R.id.indexText));
        indexBar.setVisibility(View.GONE);
        listView = (PagerListView) v.findViewById(R.id.atSomebodyList);
        listView.addEmptyToast();
        bindEmptyToast(listView.getEmptyToast());
        listView.setDataLoader(new PagerListView.DataLoader() {
            @Override
            public void onDataLoaded(PagerListView view, List result) {
                allEntries = result;
                // The whole follow list comes from a single request, so paging stops after the
                // first load.
                listView.markNoMoreData();
                if (result.size() == 0) {
                    listView.showEmptyResource(R.string.atFollowedNobody);
                }
            }

            @Override
            public List fetchList() {
                // Show the session's follows at once so the list is not empty while the server
                // request runs; the adapter update is posted to the UI thread because it is made
                // from inside fetchList.
                List<Profile> profiles = SessionManager.getInstance().getFollows();
                if (profiles != null && profiles.size() > 0) {
                    final List<AtSomebodyEntry> entries = buildEntries(profiles);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.replaceAll(entries);
                            listView.resetEmptyToast();
                        }
                    });
                }

                // load server

                profiles = ApiClient.getInstance().fetchFollowList(SessionManager.getInstance().getProfile().getUserId(), 2000, 0, true, new PageValue());
                // The server result, up to 2000 follows from offset 0, replaces the session's
                // follows so the next opening can show it first; the entries built from it are
                // what onDataLoaded receives.
                SessionManager.getInstance().setFollows(profiles);
                return buildEntries(profiles);
            }

            @Override
            public void onLoadError(Throwable e) {
                // The retry state appears only when nothing is shown, not even the session
                // follows.
                if (listView.getRealAdapter().isEmpty()) {
                    listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });
        // The adapter must exist before any load, because buildEntries calls
        // adapter.setSelectedPosition.
        adapter = new AtSomebodyAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogWriter.logEvent("");
                // Null rows are skipped, so only real entries end the screen.
                AtSomebodyEntry entry = (AtSomebodyEntry)parent.getItemAtPosition(position);
                if (entry != null) {
                    finishWithEntry(entry);
                }
            }
        });
        indexBar.setListView(listView);
        reload(null);
        return v;
    }

    /**
     * The result extra carries a list, so the single choice is wrapped in one. It is saved among
     * the recent picks before the activity finishes with RESULT_OK.
     */
    private void finishWithEntry(AtSomebodyEntry entry) {
        Intent intent = new Intent();
        List<AtSomebodyEntry> entries = new ArrayList<AtSomebodyEntry>();
        entries.add(entry);
        saveRecentEntries(entries);
        intent.putExtra("selectedPersons", (Serializable) entries);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Pinyin per character is cached in charToPinyinMap for this call, so a character repeated
     * across names is converted once. sortKeys maps each nickname and alias string to the
     * lower-cased pinyin of its first character, and the comparator below looks keys up by those
     * strings.
     */
    private List<AtSomebodyEntry> buildEntries(List<Profile> profiles) {
        List<AtSomebodyEntry> entries = new ArrayList<AtSomebodyEntry>();
        final Map<Object, Object> sortKeys = new HashMap<Object, Object>();
        HashMap<String, String> charToPinyinMap = new HashMap<String, String>();

        for (Profile profile : profiles) {
            List<String> pinyinForOneChar = new ArrayList<String>();
            List<String> pinyinForOneAliasChar = new ArrayList<String>();

            for (int i = 0; i < profile.getNickname().length(); i++) {
                String c = Character.toString(profile.getNickname().charAt(i));
                String pinyin = charToPinyinMap.get(c);
                if (pinyin == null) {
                    pinyin = PinyinUtils.getPinyin(c).toLowerCase();
                    charToPinyinMap.put(c, pinyin);
                }
                pinyinForOneChar.add(pinyin);


            }
            // Assumes a non-empty nickname, because get(0) on an empty list throws.
            sortKeys.put(profile.getNickname(), pinyinForOneChar.get(0));
            // The returned set is what filterEntries matches typed text against for the nickname.
            HashSet<String> allPinyins = PinyinUtils.getPinyinCombinations(pinyinForOneChar);
            HashSet<String> allAliasPinyins = null;

            // Without a non-blank alias, allAliasPinyins stays null, and filterEntries checks for
            // that null.
            if (StringUtils.isNotBlank(profile.getAlias())) {
                for (int i = 0; i < profile.getAlias().length(); i++) {
                    String c = Character.toString(profile.getAlias().charAt(i));
                    String pinyin = charToPinyinMap.get(c);
                    if (pinyin == null) {
                        pinyin = PinyinUtils.getPinyin(c).toLowerCase();
                        charToPinyinMap.put(c, pinyin);
                    }
                    pinyinForOneAliasChar.add(pinyin);
                }
                allAliasPinyins = PinyinUtils.getPinyinCombinations(pinyinForOneAliasChar);
                sortKeys.put(profile.getAlias(), pinyinForOneAliasChar.get(0));
            }
            entries.add(new AtSomebodyEntry(profile.getUserId(), profile.getNickname(), profile.getAlias(), profile.getAvatarUrl(),
                    profile.getAuthStatus(), profile.getVipType(), profile.getUserType(), profile.getGender(), allPinyins, allAliasPinyins));
        }

        Collections.sort(entries, new Comparator<AtSomebodyEntry>() {

            @Override
            public int compare(AtSomebodyEntry object1, AtSomebodyEntry object2) {
                // Entries in the "*" catalog go last
                if (object1.getCatalogStr().equals("*") && !object2.getCatalogStr().equals("*")) {
                    return 1;
                }

                if (object2.getCatalogStr().equals("*") && !object1.getCatalogStr().equals("*")) {
                    return -1;
                }

                // Sort by the pinyin of the first character of the alias, or of the nickname without alias
                Object key1 =  StringUtils.isNotBlank(object1.getAlias()) ? sortKeys.get(object1.getAlias()) : sortKeys.get(object1.getNickname());
                Object key2 = StringUtils.isNotBlank(object2.getAlias())? sortKeys.get(object2.getAlias()) : sortKeys.get(object2.getNickname());

                // Plain String order of the first-character pinyin, so "li" sorts before "wang".
                // Collections.sort is stable, so entries with equal keys keep the order of the
                // profile list. An entry with an alias sorts by the alias, not by its nickname.
                return ((String)key1).compareTo((String)key2);
            }
        });

        // Loaded only once per fragment; later builds reuse the same list.
        if (recentEntries == null) {
            recentEntries = loadRecentEntries();
        }

        // The recent picks take the first recentEntries.size() rows. With 3 recents, the first
        // follow is at position 3, and that count is passed to the adapter.
        entries.addAll(0, recentEntries);
        adapter.setSelectedPosition(recentEntries.size());
        return entries;
    }

    /**
     * Builds a most-recent-first list: the new picks first, then the earlier recents, with
     * duplicates dropped as judged by AtSomebodyEntry.equals. It stores at most five of them as a
     * JSON array under recentAtPersons. Example: picking B with saved [A, B, C] stores [B, A, C].
     */
    private void saveRecentEntries(List<AtSomebodyEntry> entriesToSve) {
        if (recentEntries != null && entriesToSve != null) {
            List<AtSomebodyEntry> newEntries = new ArrayList<AtSomebodyEntry>();

            for (AtSomebodyEntry entry : entriesToSve) {
                if (!newEntries.contains(entry))
                    newEntries.add(entry);
            }

            for (AtSomebodyEntry entry : recentEntries){
                if (!newEntries.contains(entry))
                    newEntries.add(entry);
            }

            int max = 5;
            int size = Math.min(max, newEntries.size());
            JSONArray array = new JSONArray();
            int insertCount = 0;
            Iterator<AtSomebodyEntry> iterator = newEntries.iterator();
            // insertCount also counts entries whose toJson returned null, so such an entry still
            // uses one of the five slots.
            while (iterator.hasNext() && insertCount < size) {
                AtSomebodyEntry entry = iterator.next();
                JSONObject json = AtSomebodyEntry.toJson(entry);
                if (json != null) {
                    array.put(json);
                }
                insertCount++;
            }

            // commit writes synchronously, so the list is stored before the activity finishes.
            AppPreferences.getPreferences().edit().putString("recentAtPersons", array.toString()).commit();
        }
    }

    /**
     * Without a saved value the list is empty. A JSONException stops the loop, and entries parsed
     * before the bad element are kept. Each entry is flagged as recent and gets the recent-contact
     * symbol as its catalog, so it is grouped apart from the follows.
     */
    private List<AtSomebodyEntry> loadRecentEntries() {
        List<AtSomebodyEntry> entries = new ArrayList<AtSomebodyEntry>();
        String recentJson = AppPreferences.getPreferences().getString("recentAtPersons", null);

        if (recentJson != null) {
            try {
                JSONArray array = new JSONArray(recentJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    AtSomebodyEntry entry = AtSomebodyEntry.toEntry(json);

                    if (entry != null) {
                        entry.setCatalogStr(NeteaseMusicApplication.getInstance().getString(R.string.recentContactPeopleSymbol));
                        entry.setIsRecentEntry(true);
                        entries.add(entry);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return entries;
    }

    private void showEntries(List<AtSomebodyEntry> filteredEntries) {
        adapter.replaceAll(filteredEntries);
    }

    @Override
    public void loadData(Bundle args) {
        listView.loadData();
    }

    /**
     * Text that is empty after trimming restores the full list with catalog headers and clears the
     * match flags.
     */
    public void filterEntries(String s) {
        // Matching uses the trimmed, lower-cased text, while keyword keeps the raw input: " Li "
        // matches "li", but the search row shows "@ Li ".
        String filteredNickname = s.toString().trim().toLowerCase();

        if (TextUtils.isEmpty(filteredNickname)) {
            for (AtSomebodyEntry entry : allEntries) {
                entry.setKeyNickname(false);
            }
            adapter.setShowCatalog(true);
            searchView.setVisibility(View.GONE);
            showEntries(allEntries);
        } else {
            keyword = s;
            searchView.setVisibility(View.VISIBLE);
            searchView.setText("@" + keyword);
            adapter.setShowCatalog(false);
            List<AtSomebodyEntry> filteredEntries = new ArrayList<AtSomebodyEntry>();
            for (AtSomebodyEntry entry : allEntries) {
                // Recent entries are left out of results, so a recent pick appears only once, as a
                // follow.
                if (entry != null && !entry.isRecentEntry()) {
                    boolean isMatched = false;
                    // Match order is alias pinyin, then nickname pinyin, then the raw nickname and
                    // alias. The first hit adds the entry once and sets keyNickname to tell
                    // whether the nickname or the alias matched.
                    if (entry.getAliasPinyin() != null) {
                        for (String nick : entry.getAliasPinyin()) {
                            if (nick.contains(filteredNickname)) {
                                isMatched = true;
                                entry.setKeyNickname(false);
                                filteredEntries.add(entry);
                                break;
                            }
                        }
                    }

                    if (!isMatched) {
                        for (String nick : entry.getAllPinyin()) {
                            if (nick.contains(filteredNickname)) {
                                isMatched = true;
                                entry.setKeyNickname(true);
                                filteredEntries.add(entry);
                                break;
                            }
                        }
                    }

                    // Raw-name matching runs only when PinyinUtils.isAlphanumeric rejects the
                    // text.
                    if (!isMatched && !PinyinUtils.isAlphanumeric(filteredNickname)) {
                        if (entry.getNickname().toLowerCase().contains(filteredNickname)) {
                            isMatched = true;
                            entry.setKeyNickname(true);
                            filteredEntries.add(entry);
                            // continue skips the alias check, so the entry is not added twice.
                            continue;
                        }

                        if (entry.getAlias() != null && entry.getAlias().toLowerCase().contains(filteredNickname)) {
                            isMatched = true;
                            entry.setKeyNickname(false);
                            filteredEntries.add(entry);
                        }
                    }
                }
            }

            showEntries(filteredEntries);
        }
    }
}
