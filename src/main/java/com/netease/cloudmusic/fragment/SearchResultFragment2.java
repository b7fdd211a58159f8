/*
 * Shows one category of search results in a paged list, picked by the integer "type" argument: 1
 * songs, 10 albums, 100 artists, 1000 playlists, 1002 users, 1004 MVs, 1009 DJ programs. Header
 * rows above the results show a spelling correction, best matches for songs, and DJ brand radios
 * for programs. onCreateView builds the adapter, the headers and a DataLoader; its fetchList asks
 * the search API for one page at a time, and onDataLoaded caches each page under the current
 * keyword. shouldReload and loadData decide whether a keyword needs a network fetch or can be
 * redrawn from those caches. fetchList and onDataLoaded share correctionList, djRadios,
 * bestMatchList and offset, so each fetch's side outputs are read back right after that fetch.
 */
package com.netease.cloudmusic.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.adapter.AlbumAdapter;
import com.netease.cloudmusic.adapter.ArtistAdapter;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MvSearchAdapter;
import com.netease.cloudmusic.adapter.PeopleAdapter;
import com.netease.cloudmusic.adapter.PlaylistAdapter;
import com.netease.cloudmusic.adapter.ProgramListAdapter;
import com.netease.cloudmusic.adapter.SearchMusicAdapter;
import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.theme.ui.CustomThemeLinearLayout;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchResultFragment2 extends BaseSongListFragment {
    /**
     * Category code from the "type" argument. It is read once in onCreateView and then selects the
     * adapter, the header rows, the click handling and the label written to the logs.
     */
    private int type;
    private PagerListView<Serializable> listView;
    /**
     * Adapter for whichever category type selects. For songs it is the same object as the
     * inherited adapter field.
     */
    private BaseListAdapter adapter2;
    private String keyword;
    /**
     * Every page loaded so far for each keyword, appended in load order, so a keyword searched
     * again can be redrawn without a fetch. The size of its list also becomes the restored offset.
     */
    private Map<String, List<Object>> resultsByKeyword = new HashMap<String, List<Object>>();
    /**
     * Correction suggestions for each keyword, rewritten on every successful load. A non-null
     * entry also shows that the current keyword has loaded at least once, and the click handlers
     * use that to decide whether to report a click.
     */
    private Map<String, List<String>> correctionsByKeyword = new HashMap<String, List<String>>();
    /**
     * Best-match list for each keyword, stored only from first-page song loads.
     */
    private Map<String, List<Object>> bestMatchByKeyword = new HashMap<String, List<Object>>();
    /**
     * DJ brand radios for each keyword, stored only from first-page program loads that returned at
     * least one radio.
     */
    private Map<String, List<Radio>> djRadiosByKeyword = new HashMap<String, List<Radio>>();
    /**
     * Paging state. offset is the index of the next result to request and grows by pageSize after
     * each page (0, 20, 40, ...). A page shorter than 20 ends paging.
     */
    private int pageSize = 20, offset = 0;
    /**
     * Set by onLoadError and cleared by onDataLoaded. shouldReload uses it to retry the same
     * keyword when the last attempt failed and nothing is on screen.
     */
    private boolean loadFailed = false;
    /**
     * Best matches fetched with the current first page. fetchList sets it to null before each
     * fetch instead of clearing it, so a list already stored in bestMatchByKeyword is never
     * changed afterwards.
     */
    private List<Object> bestMatchList;
    private CustomThemeLinearLayout bestMatchContainer;
    private View djTitleBar;
    /**
     * Keywords for which the API answered with error code 4. Their empty state shows the
     * invalid-keyword message instead of the no-result message.
     */
    private HashSet<String> invalidKeywords = new HashSet<>();

    /**
     * Side outputs of the current fetch. fetchList clears them, passes them to searchPage, and
     * onDataLoaded copies them into the per-keyword caches.
     */
    private List<String> correctionList = new ArrayList<>();
    private List<Radio> djRadios = new ArrayList<>();
    private View correctContainer;
    private TextView correctText;
    private LinearLayout djBrandContainer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(type == 1){
            ((SearchMusicAdapter)adapter2).releasePlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_pagelistview, container, false);
        applyBackground(v);
        // The default is -1 when the argument is missing, which falls into the rejection branch
        // below.
        type = getArguments().getInt("type", -1);
        // Any code outside the seven supported categories finishes the host activity and shows a
        // generic error toast. Nothing else is built, and the bare inflated view is returned.
        if (!(type == 1002 || type == 100 || type == 10 || type == 1 || type == 1000|| type == 1004|| type == 1009)) {
            getActivity().finish();
            PlaybackDialogs.showToastRes(getActivity(), R.string.error_msg);
        } else {
            adapter2 = null;
            // Each category gets its own adapter. The final else covers code 1000, the playlist
            // category.
            if (type == 10) {
                adapter2 = new AlbumAdapter(getActivity());
                ((AlbumAdapter) adapter2).setDisplayType(1);
            } else if (type == 1) {
                // The song adapter is also stored in the inherited adapter field, so the base
                // class and this fragment work on one SearchMusicAdapter.
                adapter2 = new SearchMusicAdapter(getActivity(), 7, new PlayExtraInfo(0, getString(R.string.playSourceSearch), 6));
                adapter = (SearchMusicAdapter) adapter2;
                // In select mode songs switch to listen mode and get no click listener. Outside
                // it, each song click is reported with its index among the results.
                if(isSearchPage()){
                    ((SearchMusicAdapter)adapter2).enableListenMode();
                }else {
                    adapter.setItemClickListener(new MusicListAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(int position, MusicInfo musicInfo) {
                            LogWriter.logEvent("c232");
                            // A null corrections entry means no load has finished for the current
                            // keyword yet, so the click is not reported.
                            if (correctionsByKeyword == null || correctionsByKeyword.get(keyword) == null) {
                                return;
                            }
                            if (musicInfo == null || listView == null) {
                                return;
                            }
                            // Subtracting the header count turns a list position into an index
                            // among results. For example, position 3 with two headers becomes
                            // result 1.
                            reportSearchClick(musicInfo.getId(), position - listView.getHeaderViewsCount(), "song");
                        }
                    });
                }
            } else if (type == 100) {
                adapter2 = new ArtistAdapter(getActivity());
            } else if (type == 1002) {
                adapter2 = new PeopleAdapter(getActivity());
                ((PeopleAdapter) adapter2).setMode(PeopleAdapter.MODE_NO_CLICK);
            } else if (type == 1009) {
                adapter2 = new ProgramListAdapter(getActivity(), ProgramListAdapter.modeWithDjName);
            } else if (type == 1004){
                adapter2 = new MvSearchAdapter(getActivity(), MvSearchAdapter.MvSearchModes.PLAYLIST);
                ((MvSearchAdapter) adapter2).setOnMvClickListener(new MvSearchAdapter.OnMvClickListener() {
                    @Override
                    public void onMvClick(int position, MV mv) {
                        // The report is skipped until the keyword has loaded once, but the MV
                        // opens in either case.
                        if (correctionsByKeyword != null && correctionsByKeyword.get(keyword) != null) {
                            reportSearchClick(mv.getId(), position - listView.getHeaderViewsCount(), "mv");
                        }
                        MVActivity.start(getActivity(), mv.getId(), new PlayExtraInfo(0, null, 0, null, "search"));
                    }
                });
            }else {
                adapter2 = new PlaylistAdapter(getActivity());
            }
            listView = (PagerListView<Serializable>) v.findViewById(R.id.pagerListview);
            // query correct
            View correctItem = inflater.inflate(R.layout.search_querycorrect, null);
            correctContainer = correctItem.findViewById(R.id.queryCorrectContainer);
            correctContainer.setVisibility(View.GONE);
            correctContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the raw suggestion set by showQueryCorrection. Without a tag
                    // there is nothing to search, so the click does nothing.
                    if (correctText.getTag() != null) {
                        LogWriter.logEvent(listView.getRealAdapter().isEmpty() ? "c23b" : "c23a");
                        // Logs the click with a category label. Codes not named in the nested
                        // conditional are labelled user.
                        LogWriter.logJson("search", getString(R.string.json_type_id_keyword, type == 10 ? "album" : (type == 100 ? "artist" : (type == 1 ? "song" : (type == 1000 ? "list"
                                : "user"))), 0, keyword, "correct", correctText.getTag().toString(), 0, "click"));
                        ((SearchActivity) getActivity()).setSearchText(correctText.getTag().toString());
                        ((SearchActivity) getActivity()).addToHistory(correctText.getTag().toString());
                        // The activity's search text and history are updated first so they match
                        // the new search. reload then receives the suggestion under the same
                        // "keyword" key that shouldReload and loadData read.
                        Bundle bundle = new Bundle();
                        bundle.putString("keyword", correctText.getTag().toString());
                        reload(bundle);
                    }
                }
            });
            correctText = ((TextView) correctItem.findViewById(R.id.queryCorrectText));
            listView.addHeaderView(correctItem);

            if (type == 1) {
                // best match
                bestMatchContainer = (CustomThemeLinearLayout)inflater.inflate(R.layout.bestmatch_header, null);
                // Only song results get the best-match header. showBestMatches fills it after the
                // first page.
                listView.addHeaderView(bestMatchContainer);
            } else if (type == 1009) {
                // Program results get a vertical container for DJ brand radios. It takes
                // AbsListView params because it is added directly as a list header.
                djBrandContainer = new LinearLayout(getActivity());
                djBrandContainer.setOrientation(LinearLayout.VERTICAL);
                djBrandContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                listView.addHeaderView(djBrandContainer);
                // A top padding of -5000 is the hidden state of the brand container: it shifts the
                // children far out of view. showDjBrands sets the padding to 0 to reveal them, and
                // every reset path in this class puts -5000 back.
                djBrandContainer.setPadding(0, -5000, 0, 0);

                // one dj program title bar
                djTitleBar = inflater.inflate(R.layout.search_dj_title_bar, null);
                // The title bar starts hidden with a fixed section height and a minimum height of
                // 0. onDataLoaded and shouldReload show it only when program results exist.
                djTitleBar.setVisibility(View.GONE);
                djTitleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.sectionHeight)));
                djTitleBar.setMinimumHeight(0);
                ((TextView) djTitleBar.findViewById(R.id.sectionName)).setText(R.string.djOneProgram);
                // The title bar is wrapped in a LinearLayout with list params. This lets it keep
                // LinearLayout params and lets its visibility change inside the header without
                // removing the header.
                LinearLayout ll = new LinearLayout(getActivity());
                ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                ll.addView(djTitleBar);
                listView.addHeaderView(ll);
            }

            // The empty toast, loading footer and headers are all attached before setAdapter. On
            // older platform versions ListView only accepts header views added before the adapter
            // is set.
            listView.addEmptyToast();
            setEmptyToast(listView.getEmptyToast());
            listView.addLoadingFooter();
            listView.setAdapter(adapter2);

            // listen to load complete/failed
            listView.setOnCancelListener(new PagerListView.CancelListener() {
                @Override
                public void onCancel() {
                    // Acts only when no load is in progress. It hides the correction, best-match
                    // and brand rows, then shows the no-result text if the list is empty and the
                    // keyword is not blank, and otherwise resets the empty toast.
                    if (!listView.isLoading()) {
                        if (bestMatchContainer != null) {
                            bestMatchContainer.removeAllViews();
                            bestMatchContainer.setVisibility(View.GONE);
                        }
                        if (djBrandContainer != null) {
                            djBrandContainer.setPadding(0, -5000, 0, 0);
                        }
                        correctContainer.setVisibility(View.GONE);
                        if (listView.getRealAdapter().isEmpty() && StringUtils.isNotBlank(keyword)) {
                            listView.showEmptyText(getString(R.string.noSearchResult, keyword));
                        } else {
                            listView.resetEmptyToast();
                        }
                    }
                }
            });
            listView.initWithFragment(SearchResultFragment2.this, new PagerListView.DataLoader<Serializable>() {
                @Override
                public void onDataLoaded(PagerListView<Serializable> loader, List<Serializable> result) {
                    loadFailed = false;
                    // Only the first page (offset 0) carries best matches or brand radios, so they
                    // are cached per keyword only then.
                    if (type == 1 && offset == 0) {
                        if (bestMatchList != null) {
                            bestMatchByKeyword.put(keyword, bestMatchList);
                        }
                    } else if (type == 1009 && offset == 0) {
                        if (djRadios.size() > 0) {
                            // djRadios is copied because fetchList clears that same list on the
                            // next fetch. bestMatchList is replaced there instead of cleared, so
                            // storing its reference above is enough.
                            djRadiosByKeyword.put(keyword, new ArrayList<Radio>());
                            djRadiosByKeyword.get(keyword).addAll(djRadios);
                        }
                    }
                    if (!resultsByKeyword.containsKey(keyword)) {
                        resultsByKeyword.put(keyword, new ArrayList<Object>());
                    }
                    // Pages are appended to the keyword's cached list. After two full pages it
                    // holds 40 items, and restoring that keyword later sets offset to 40.
                    List<Object> list = resultsByKeyword.get(keyword);
                    list.addAll(result);
                    // Corrections are replaced on every page, so the entry reflects the latest
                    // response. Only the first suggestion is displayed.
                    correctionsByKeyword.put(keyword, new ArrayList<String>());
                    correctionsByKeyword.get(keyword).addAll(correctionList);
                    correctContainer.setVisibility(correctionList.size() > 0 ? View.VISIBLE : View.GONE);
                    if (correctionList.size() > 0) {
                        showQueryCorrection(correctionList.get(0));
                    }
                    // A short page ends paging; for example, 13 results with a page size of 20
                    // marks no more data.
                    if (result.size() < pageSize) {
                        loader.markNoMoreData();
                    }
                    // The empty state is chosen only when this page and the whole list are empty.
                    // For songs and programs, content in the header rows decides it (see
                    // updateEmptyState).
                    if (result.size() == 0 && loader.getRealAdapter().isEmpty()) {
                        if (StringUtils.isNotBlank(keyword)) {
                            updateEmptyState(djRadios, bestMatchByKeyword.get(keyword), keyword);
                        }
                    }
                    // The header rows are redrawn only from the first page; later pages leave them
                    // as they are. showDjBrands returns early for every category except programs.
                    if (offset == 0) {
                        showBestMatches(bestMatchByKeyword.get(keyword));
                        showDjBrands(djRadios);
                        if (type == 1009) {
                            // The program title bar is shown only when the list has program
                            // results. Its height comes from the sectionHeightForSearchDj
                            // dimension.
                            djTitleBar.setVisibility(listView.getRealAdapter().isEmpty() ? View.GONE : View.VISIBLE);
                            int height  = getResources().getDimensionPixelSize(R.dimen.sectionHeightForSearchDj);
                            if (djTitleBar.getVisibility() == View.VISIBLE && (djRadios == null || djRadios.size() == 0)) {
                                height = getResources().getDimensionPixelSize(R.dimen.sectionHeightForSearchDj);
                            }
                            djTitleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                        }
                    }
                    // offset moves forward only after a page is stored. A failed load leaves it
                    // unchanged, so a retry asks for the same page.
                    offset += pageSize;
                }

                @Override
                public void onLoadError(Throwable throwable) {
                    // On failure the header rows are hidden and the pages already loaded stay on
                    // screen. A retry message appears only if the list is empty, worded by whether
                    // the network is available.
                    loadFailed = true;
                    correctContainer.setVisibility(View.GONE);
                    if (bestMatchContainer != null) {
                        bestMatchContainer.removeAllViews();
                        bestMatchContainer.setVisibility(View.GONE);
                    }
                    if (djBrandContainer != null) {
                        djBrandContainer.setPadding(0, -5000, 0, 0);
                    }
                    if (listView.getRealAdapter().isEmpty()) {
                        if (!NeteaseMusicUtils.isNetworkAvailable()) {
                            listView.showEmptyTextWithState(getResources().getString(R.string.loadFailClickWithNoNetwork),true);
                        } else {
                            listView.showEmptyTextWithState(getResources().getString(R.string.loadFailClick),true);
                        }
                    }
                }

                @Override
                public List<Serializable> fetchList() {
                    // Category label for the per-fetch log entry. It uses the same codes that
                    // onCreateView accepts.
                    String typeInLog = "";
                    if (type == 1002) {
                        typeInLog = "user";
                    } else if (type == 100) {
                        typeInLog = "artist";
                    } else if (type == 10) {
                        typeInLog = "album";
                    } else if (type == 1) {
                        typeInLog = "song";
                    } else if (type == 1000) {
                        typeInLog = "list";
                    } else if (type == 1004) {
                        typeInLog = "mv";
                    } else if (type == 1009) {
                        typeInLog = "dj";
                    }
                    LogWriter.logWithArgs("searchkeywordclient", new Object[]{"type", typeInLog, "keyword", keyword, "offset", offset});

                    // The shared side outputs are reset before each fetch. Stale corrections,
                    // radios or best matches from an earlier page or keyword are therefore never
                    // read back in onDataLoaded.
                    correctionList.clear();
                    djRadios.clear();
                    bestMatchList = null;
                    // Starts as an empty list so the invalid-keyword branch has something to
                    // return when searchPage itself threw.
                    List<Serializable> commonSearchRes = new ArrayList<>();
                    try {
                        // The call also receives correctionList and djRadios, which onDataLoaded
                        // reads after the fetch. The boolean argument is true only for user
                        // searches.
                        commonSearchRes = ApiClient.getInstance().searchPage(keyword, type == 1002, type, pageSize, offset, correctionList, djRadios);
                        if (type == 1) {
                            // 添加最佳匹配的数据
                            if (offset == 0) {
                                // Best matches are requested only together with the first song
                                // page.
                                bestMatchList = ApiClient.getInstance().getBestMatch(keyword);
                                // In select mode only song, album, artist, playlist, radio and
                                // program entries are kept. MV, profile and any other kinds are
                                // removed from the best-match list.
                                if (bestMatchList != null && isSearchPage()) {
                                    Iterator<Object> iterator = bestMatchList.iterator();

                                    while (iterator.hasNext()) {
                                        Object item = iterator.next();
                                        if (!(item instanceof MusicInfo || item instanceof Album || item instanceof Artist || item instanceof PlayList || item instanceof Radio || item instanceof Program)) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                            // Song pages pass through resolvePrivileges before they are returned.
                            resolvePrivileges((List) commonSearchRes);
                        }

                        // The adapter is told the keyword once per new search. Every adapter built
                        // in onCreateView is cast to StringCallback here, so each one must
                        // implement it.
                        if (offset == 0) {
                            ((StringCallback)adapter2).onStringResult(keyword);
                        }
                        return commonSearchRes;
                    } catch (ApiException apiException) {
                        // Error code 4 records the keyword as invalid and returns a page instead
                        // of an error. That page is empty if searchPage threw, but holds the song
                        // results if only getBestMatch threw. Other codes are rethrown.
                        if (apiException.getCode() == 4) {
                            invalidKeywords.add(keyword);
                            return commonSearchRes;
                        } else {
                            throw apiException;
                        }
                    }
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                    Object item = adapterView.getItemAtPosition(position);
                    // In select mode any non-song row is handed back to the activity. A radio with
                    // no programs is the exception: it only shows a toast.
                    if (isSearchPage() && !(item instanceof MusicInfo)) {
                        if(item instanceof Radio && ((Radio) item).getProgramCount() == 0){
                            PlaybackDialogs.showToastResId(R.string.radioShareFailWithNoProgram);
                        }else {
                            ((SearchActivity)getActivity()).returnResult(item);
                        }
                    } else {
                        // Outside select mode each category opens its detail screen and reports
                        // the click once the keyword has loaded. Songs have no branch here because
                        // the song adapter has its own click listener.
                        if (item instanceof Artist) {
                            ArtistActivity.start(getActivity(), ((Artist) item).getId());
                            if (correctionsByKeyword != null && correctionsByKeyword.get(keyword) != null) {
                                reportSearchClick(((Artist) item).getId(), position - listView.getHeaderViewsCount(), "artist");
                            }
                            LogWriter.logEvent("c234");
                        } else if (item instanceof Album) {
                            AlbumActivity.start(getActivity(), ((Album) item).getId());
                            if (correctionsByKeyword != null && correctionsByKeyword.get(keyword) != null) {
                                reportSearchClick(((Album) item).getId(), position - listView.getHeaderViewsCount(), "album");
                            }
                            LogWriter.logEvent("c236");
                        } else if (item instanceof Profile) {
                            ProfileActivity.startWithUserId(getActivity(), ((Profile) item).getUserId());
                            if (correctionsByKeyword != null && correctionsByKeyword.get(keyword) != null) {
                                reportSearchClick(((Profile) item).getUserId(), position - listView.getHeaderViewsCount(), "user");
                            }
                            LogWriter.logEvent("c2310");
                        } else if (item instanceof PlayList) {
                            LogWriter.logEvent("c238");
                            if (correctionsByKeyword != null && correctionsByKeyword.get(keyword) != null) {
                                reportSearchClick(((PlayList)item).getId(), position - listView.getHeaderViewsCount(), "list");
                            }

                            PlayListActivity.start(getActivity(), (PlayList) item);
                        } else if (item instanceof Program) {
                            LogWriter.logEvent("c23c2");
                            if (correctionsByKeyword != null && correctionsByKeyword.get(keyword) != null) {
                                // Program clicks are reported with the program id negated.
                                reportSearchClick(-((Program)item).getId(), position - listView.getHeaderViewsCount(), "dj");
                            }

                            PlayerActivityBase.playProgram(getActivity(), ((Program) item), new PlayExtraInfo(0, null, 6, null, "search"));
                        }
                    }
                }
            });
        }
        return v;
    }

    @Override
    protected <T extends MusicListAdapter> T getAdapter() {
        // Returns null; for song searches the inherited adapter field is set directly in
        // onCreateView instead.
        return null;
    }

    private void reportSearchClick(long id, int position, String type) {
        // Writes one search click record. crtkeyword is the first correction for the current
        // keyword, or an empty string. id and position are sent as strings.
        LogWriter.logWithType(null, "search", new Object[]{"type", type, "keyword", keyword, "id", id + "",
                "crtkeyword", correctionsByKeyword.get(keyword) != null && correctionsByKeyword.get(keyword).size() > 0 ? correctionsByKeyword.get(keyword).get(0) : "", "atntype", "click", "object", "other",
                "position",position + ""
        });
    }

    private boolean isSearchPage(){
        // True only while attached and the host SearchActivity is in select mode. The cast expects
        // the host to always be a SearchActivity.
        return getActivity() != null && ((SearchActivity)getActivity()).isSelectMode();
    }
    private void showQueryCorrection(String string) {
        // Formats the suggestion into the prefix resource. Characters 0 to 5 are italicized, and
        // everything from index 7 to the end is coloured and underlined, so the formatted text
        // must be at least seven characters long.
        String showString = getString(R.string.searchQueryCorrectPrefix, string);
        SpannableString spannableString = new SpannableString(showString);
        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlinedColorSpan(0xFF3774B0), 7, showString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        correctText.setText(spannableString);
        // The raw suggestion, not the formatted text, is kept as the tag that the correction click
        // handler searches for.
        correctText.setTag(string);
    }

    /**
     * Foreground colour span that also underlines its text and forces the default typeface for its
     * range.
     */
    class UnderlinedColorSpan extends ForegroundColorSpan {
        public UnderlinedColorSpan(int color) {
            super(color);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setUnderlineText(true);
            textPaint.setTypeface(Typeface.DEFAULT);
        }
    }

    private void showDjBrands(List<Radio> djRadios) {
        if (djBrandContainer != null) {
            // The padding is set before the guard, so a call with null or no radios still hides
            // the container.
            djBrandContainer.setPadding(0, djRadios != null && djRadios.size() > 0 ? 0 : -5000, 0, 0);
        }
        // Rows are rebuilt only for program searches with at least one radio and an existing
        // container.
        if (djRadios == null || djRadios.size() == 0 || type != 1009 || djBrandContainer == null) {
            return;
        }
        djBrandContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View titleBar = inflater.inflate(R.layout.search_dj_title_bar, null);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.sectionHeightForSearchDj)));
        ((TextView) titleBar.findViewById(R.id.sectionName)).setText(R.string.djBrand);
        djBrandContainer.addView(titleBar);
        int i = 0;
        for (int len = djRadios.size(); i < len; i++) {
            final Radio radio = djRadios.get(i);
            // position is the index among the brand radios only. Unlike the list clicks, it does
            // not take list headers into account.
            final int position = i;
            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.program_item, null);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((CustomThemeHighlightTextView) v.findViewById(R.id.programName)).setHighlightText(radio.getName(), keyword);
            ((TextView) v.findViewById(R.id.programSerial)).setText(radio.getDJNickName());
            FrescoImageHelper.setImage((NeteaseMusicSimpleDraweeView) v.findViewById(R.id.programImage), radio.getPicUrl());
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSearchPage()) {
                        if(radio.getProgramCount() == 0){
                            PlaybackDialogs.showToastResId(R.string.radioShareFailWithNoProgram);
                        }else {
                            ((SearchActivity) getActivity()).returnResult(radio);
                        }
                    } else {
                        LogWriter.logEvent("c23c1");
                        reportSearchClick(radio.getRadioId(), position, "dj");
                        RadioDetailActivity.start(getActivity(), radio);
                    }
                }
            });
            djBrandContainer.addView(v);
        }
    }

    private void showBestMatches(List<Object> bestMatches) {
        // Only song searches have a best-match header. Old rows are removed first so redrawing for
        // another keyword does not stack items, and an empty or null list hides the header.
        if (type == 1) {
            if (bestMatchContainer != null) {
                bestMatchContainer.removeAllViews();
            } else {
                return;
            }
            if (bestMatches == null || bestMatches.size() == 0) {
                bestMatchContainer.setVisibility(View.GONE);
                return;
            } else {
                bestMatchContainer.setVisibility(View.VISIBLE);
            }
            // add title "最佳匹配"
            TextView bestMatchTitle = new TextView(getActivity());
            bestMatchTitle.setText(R.string.bestmatch);
            // The title colour depends on night mode; it is set here because the view is created
            // in code rather than from a themed layout.
            bestMatchTitle.setTextColor(isNightMode() ? 0xFF3E3F43 : 0xFF666666);
            bestMatchTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = NeteaseMusicUtils.dpToPx(13);
            lp.bottomMargin = NeteaseMusicUtils.dpToPx(4);
            lp.leftMargin = NeteaseMusicUtils.dpToPx(10);
            bestMatchTitle.setLayoutParams(lp);
            bestMatchContainer.addView(bestMatchTitle);

            // Each item gets its index in the best-match list, which is used only for click
            // logging.
            for (int i = 0;i < bestMatches.size();i++) {
                addBestMatchItem(bestMatches.get(i), i);
            }
        }
    }

    /**
     * Inflates one row, adds it to the container, then fills it according to the item's runtime
     * type. An item of any other type keeps the unfilled layout but still gets the click listener.
     */
    private void addBestMatchItem(final Object bestMatchItem, final int position) {
        // image size & item height
        final int imageSize = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.bestMatchImageHeight);
        final int height    = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.bestMatchItemHeight);
        // inflate a view to show the bestMatchItem
        ViewGroup item = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.bestmatch, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            height
        );
        // lp stays the item's layout params object, and the album branch relies on that.
        item.setLayoutParams(lp);
        CustomThemeHighlightTextView title  = (CustomThemeHighlightTextView)item.findViewById(R.id.title);
        CustomThemeHighlightTextView info   = (CustomThemeHighlightTextView)item.findViewById(R.id.info);
        NeteaseMusicSimpleDraweeView image  = (NeteaseMusicSimpleDraweeView)item.findViewById(R.id.image);
        bestMatchContainer.addView(item);

        if (bestMatchItem instanceof PlayList) {
            PlayList playList = ((PlayList)bestMatchItem);
            // image
            FrescoImageHelper.setImage(image, ImageUrlUtils.getThumbnailUrlNoQuality(playList.getCoverUrl(), imageSize, imageSize));
            // title & info
            title.setHighlightText(getString(R.string.menuViewPlaylistInfo, playList.getName()), keyword);
            info.setText(getString(R.string.bySomething, playList.getCreateUser().getNickname()));
        } else if (bestMatchItem instanceof Artist) {
            Artist artist = ((Artist)bestMatchItem);
            // title & info
            title.setHighlightText(getString(R.string.menuViewArtistInfo, artist.getNameWithTransName(keyword, false, false)), keyword);
            info.setVisibility(View.GONE);
            // image
            FrescoImageHelper.setImage(image, ImageUrlUtils.getThumbnailUrlNoQuality(artist.getImageUrl(), imageSize, imageSize));
        } else if (bestMatchItem instanceof Album) {
            Album album = ((Album)bestMatchItem);
            // if need, show digital remark
            if(album.needShowAlbumSaleInfo()){
                ViewStub digitalSaleStub = (ViewStub)item.findViewById(R.id.digitalSaleInfo);
                digitalSaleStub.inflate();
                // update layout params
                item.getLayoutParams().height = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.bestMatchItemHeightForDigital);
                item.setLayoutParams(lp);
            }
            // title & info
            title.setHighlightText(getString(R.string.menuViewAlbumInfo, album.getNameWithTransName(keyword, false)), keyword);
            info.setHighlightText(album.getArtistsName(), keyword);
            // image
            image.getLayoutParams().width = height;
            image.setPadding(0, 0, NeteaseMusicUtils.dpToPx(11), 0);
            image.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_cover_alb));
            FrescoImageHelper.setImage(image, ImageUrlUtils.getThumbnailUrlNoQuality(album.getImage(), imageSize, imageSize));
        } else if (bestMatchItem instanceof Radio) {
            Radio radio = ((Radio)bestMatchItem);
            // title & info
            title.setHighlightText(getString(R.string.menuViewRadioInfo, radio.getName()), keyword);
            info.setHighlightText(radio.getDJNickName(), keyword);
            // image
            FrescoImageHelper.setImage(image, ImageUrlUtils.getThumbnailUrlNoQuality(radio.getPicUrl(), imageSize, imageSize));
        } else if (bestMatchItem instanceof Profile) { // best match profile add badge
            // The profile row swaps the image for a VFaceImage that gets the same id.
            // RelativeLayout rules that refer to that id still resolve, and inserting at index 0
            // keeps it below later children.
            item.removeView(image);
            info.setVisibility(View.GONE);
            // vface image ---------------------------------------------------------------------
            VFaceImage vface = new VFaceImage(getActivity(), imageSize);
            vface.setId(image.getId());
            RelativeLayout.LayoutParams vfaceLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
            vfaceLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            vfaceLayoutParams.leftMargin = NeteaseMusicUtils.dpToPx(10);
            vface.setLayoutParams(vfaceLayoutParams);
            item.addView(vface, 0);
            // title & info
            Profile artist = ((Profile)bestMatchItem);
            title.setHighlightText(getString(R.string.menuViewUserInfo, artist.getNickname()), keyword);
            // image
            vface.loadBadge(artist.getAuthStatus(), artist.getAvatarUrl(), artist.getUserType());
        } else if (bestMatchItem instanceof MV) {
            MV mv = ((MV) bestMatchItem);
            // MV covers are 88dp wide, and the thumbnail is requested at that width. A play icon
            // 40dp from the left is centred vertically over the cover.
            int mvImageWidth = NeteaseMusicUtils.dpToPx(88);
            image.getLayoutParams().width = mvImageWidth;
            ImageView playIcon = new ImageView(getContext());
            RelativeLayout.LayoutParams vfaceLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            vfaceLayoutParams.leftMargin = NeteaseMusicUtils.dpToPx(40);
            vfaceLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            playIcon.setLayoutParams(vfaceLayoutParams);
            playIcon.setImageDrawable(getResources().getDrawable(R.drawable.search_mv_btn_play));
            item.addView(playIcon);

            title.setHighlightText(getString(R.string.menuViewMVInfo, mv.getNameWithTransName(keyword, false)), keyword);
            info.setHighlightText(mv.getArtistsName(), keyword);
            FrescoImageHelper.setImage(image, ImageUrlUtils.getThumbnailUrlNoQuality(mv.getCover(), mvImageWidth, imageSize));
        } else if (bestMatchItem instanceof TrackActivity) { // 动态
            TrackActivity trackActivity = (TrackActivity) bestMatchItem;
            FrescoImageHelper.setImage(image, ImageUrlUtils.getThumbnailUrlNoQuality(trackActivity.getSharePicUrl(), imageSize, imageSize));
            title.setHighlightText(getString(R.string.topicBestSearchTitle, trackActivity.getTitle()), keyword);
            info.setText(getString(R.string.attendCount, trackActivity.getParticipateCount()));
        } else if (bestMatchItem instanceof ConcertInfo) { // 演出要单独处理布局
            ConcertInfo concertInfo = (ConcertInfo) bestMatchItem;
            // Concert rows use a fixed 67dp image, a 77dp row and info container, and a title of
            // up to two lines. The cover URL is used as is, without the thumbnail helper.
            image.getLayoutParams().height = NeteaseMusicUtils.dpToPx(67);
            item.getLayoutParams().height = NeteaseMusicUtils.dpToPx(77);

            View infoContainer = item.findViewById(R.id.infoContainer);
            infoContainer.getLayoutParams().height = NeteaseMusicUtils.dpToPx(77);
            title.setSingleLine(false);
            title.setMaxLines(2);
            title.setHighlightText(getString(R.string.concertBestSearchTitle, concertInfo.getName()), keyword);
            info.setHighlightText(concertInfo.getFormatTime(), keyword);
            FrescoImageHelper.setImage(image, concertInfo.getCover());
        }
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode any best match is handed back to the activity, except a radio
                // with no programs, which shows a toast.
                if (isSearchPage()) {
                    if(bestMatchItem instanceof Radio && ((Radio) bestMatchItem).getProgramCount() == 0){
                        PlaybackDialogs.showToastResId(R.string.radioShareFailWithNoProgram);
                    }else {
                        ((SearchActivity) getActivity()).returnResult(bestMatchItem);
                    }
                } else {
                    // Outside select mode the click logs an event, then for most types a searchopt
                    // record with the activity's current search text, and opens the matching
                    // screen. Radios are logged with their DJ id, and playlists open without a
                    // searchopt record.
                    LogWriter.logEvent("c2311");
                    if (bestMatchItem instanceof Artist) {
                        LogWriter.logWithArgs("searchopt", new Object[]{"type", "artist", "keyword", ((SearchActivity)getActivity()).getSearchText(), "id", ((Artist)bestMatchItem).getId(), "position", position});
                        ArtistActivity.start(getActivity(), ((Artist) bestMatchItem).getId());
                    } else if (bestMatchItem instanceof Album) {
                        LogWriter.logWithArgs("searchopt", new Object[]{"type", "album", "keyword", ((SearchActivity)getActivity()).getSearchText(), "id", ((Album)bestMatchItem).getId(), "position", position});
                        AlbumActivity.start(getActivity(), ((Album) bestMatchItem).getId());
                    } else if (bestMatchItem instanceof Radio) {
                        LogWriter.logWithArgs("searchopt", new Object[]{"type", "dj", "keyword", ((SearchActivity)getActivity()).getSearchText(), "id", ((Radio)bestMatchItem).getDJId(), "position", position});
                        RadioDetailActivity.start(getActivity(), (Radio) bestMatchItem);
                    } else if (bestMatchItem instanceof Profile) {
                        LogWriter.logWithArgs("searchopt", new Object[]{"type", "user", "keyword", ((SearchActivity)getActivity()).getSearchText(), "id", ((Profile)bestMatchItem).getUserId(), "position", position});
                        ProfileActivity.start(getActivity(), (Profile) bestMatchItem);
                    } else if (bestMatchItem instanceof MV) {
                        LogWriter.logWithArgs("searchopt", new Object[]{"type", "mv", "keyword", ((SearchActivity)getActivity()).getSearchText(), "id", ((MV)bestMatchItem).getId(), "position", position});
                        MVActivity.launch(getActivity(), ((MV) bestMatchItem).getId(), false, new PlayExtraInfo(0, null, 0, null, "search"));
                    } else if (bestMatchItem instanceof PlayList) {
                        PlayListActivity.start(getActivity(), (PlayList) bestMatchItem);
                    } else if (bestMatchItem instanceof TrackActivity) { // 动态
                        LogWriter.logWithArgs("searchopt", new Object[]{"type","eventactivity"});
                        ActivityTrackActivity.startByTrackId(getActivity(), ((TrackActivity)bestMatchItem).getActId());
                    } else if (bestMatchItem instanceof ConcertInfo) { // 演出
                        ConcertInfo concertInfo = (ConcertInfo) bestMatchItem;
                        EmbedBrowserActivity.startWithShareTarget(getActivity(), concertInfo.getUrl());
                        LogWriter.logWithArgs("searchopt", new Object[]{"type", "concert", "id", concertInfo.getId() + "", "keyword", ((SearchActivity) getActivity()).getSearchText()});
                        LogWriter.logEvent("c2314");
                    }
                }
            }
        });
    }

    /**
     * Picks the empty-list message. For programs, brand radios count as content and reset the
     * toast. For songs, any non-null best-match list does the same, even an empty one. Other
     * categories always show a message, and invalid keywords get the invalid-keyword text.
     */
    private void updateEmptyState(List<Radio> djList, List<Object> bestMatchList, String keyword) {
        if (type == 1009) {
            if (djList == null || djList.size() == 0) {
                listView.showEmptyText(invalidKeywords.contains(keyword) ? getString(R.string.searchKeywordInvalid) : getString(R.string.noSearchResult, keyword));
            } else {
                listView.resetEmptyToast();
            }
        } else if (type == 1) {
            if (bestMatchList == null) {
                listView.showEmptyText(invalidKeywords.contains(keyword) ? getString(R.string.searchKeywordInvalid) : getString(R.string.noSearchResult, keyword));
            } else {
                listView.resetEmptyToast();
            }
        } else if (invalidKeywords.contains(keyword)) {
            listView.showEmptyResource(R.string.searchKeywordInvalid);
        } else {
            listView.showEmptyText(getString(R.string.noSearchResult, keyword));
        }
    }

    @Override
    public boolean shouldReload(Bundle bundle) {
        super.shouldReload(bundle);
        String newKeyword = bundle.getString("keyword");
        if (StringUtils.isBlank(newKeyword)) {
            keyword = newKeyword;
            offset = 0;
            listView.clearData();
            listView.resetEmptyToast();
            correctContainer.setVisibility(View.GONE);
            if (bestMatchContainer != null) {
                bestMatchContainer.removeAllViews();
                bestMatchContainer.setVisibility(View.GONE);
            }
            if (djBrandContainer != null) {
                djBrandContainer.setPadding(0, -5000, 0, 0);
            }
            if (djTitleBar != null) {
                djTitleBar.setVisibility(View.GONE);
            }
            return false;
        } else {
            if (newKeyword.equals(keyword)) {
                if (loadFailed && listView.getRealAdapter().isEmpty()) {
                    return true;
                }
                return false;
            }

            if (resultsByKeyword.containsKey(newKeyword)) {
                keyword = newKeyword;
                // The next page continues after the cached items. For example, 40 cached results
                // means the next request uses offset 40.
                offset = resultsByKeyword.get(newKeyword).size();

                ((StringCallback)listView.getRealAdapter()).onStringResult(keyword);
                listView.getRealAdapter().replaceAll((List) resultsByKeyword.get(newKeyword));
                // A cached empty result reuses the same empty-state rules as a fresh load.
                if (resultsByKeyword.get(newKeyword).size() == 0) {
                    updateEmptyState(djRadiosByKeyword.get(newKeyword), bestMatchByKeyword.get(newKeyword), newKeyword);
                } else {
                    listView.resetEmptyToast();
                }

                // Restores the correction row from the cached suggestions, hiding it when there
                // are none.
                if (correctionsByKeyword.get(newKeyword) == null) {
                    correctContainer.setVisibility(View.GONE);
                } else {
                    int count = correctionsByKeyword.get(newKeyword).size();
                    correctContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                    if (count > 0) {
                        showQueryCorrection(correctionsByKeyword.get(newKeyword).get(0));
                    }
                }
                if (bestMatchContainer != null) {
                    showBestMatches(bestMatchByKeyword.get(newKeyword));
                }
                if (djBrandContainer != null) {
                    showDjBrands(djRadiosByKeyword.get(newKeyword));
                }

                // djTitleBar exists only for program searches. It is shown only when restored
                // results are non-empty.
                if (djTitleBar != null) {
                    djTitleBar.setVisibility(listView.getRealAdapter().isEmpty() ? View.GONE : View.VISIBLE);
                    int height  = getResources().getDimensionPixelSize(R.dimen.sectionHeightForSearchDj);
                    List<Radio> radios = djRadiosByKeyword.get(newKeyword);
                    if (djTitleBar.getVisibility() == View.VISIBLE && (radios == null || radios.size() == 0)) {
                        height = getResources().getDimensionPixelSize(R.dimen.sectionHeightForSearchDj);
                    }
                    djTitleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                }
                return false;
            } else {
                // offset is set to 0 and the list cleared before returning true, so the fetch that
                // follows starts from the first page of the new keyword.
                offset = 0;
                listView.clearData();
                keyword = newKeyword;
                if (bestMatchContainer != null) {
                    bestMatchContainer.removeAllViews();
                    bestMatchContainer.setVisibility(View.GONE);
                }
                if (djBrandContainer != null) {
                    djBrandContainer.setPadding(0, -5000, 0, 0);
                }
                if (djTitleBar != null) {
                    djTitleBar.setVisibility(View.GONE);
                }
                correctContainer.setVisibility(View.GONE);
                return true;
            }
        }
    }

    @Override
    public void loadData(Bundle args) {
        listView.resetEmptyToast();
        // A missing bundle counts as a blank keyword. A blank keyword just empties the list;
        // otherwise the pager starts a load, which reaches the search API through fetchList.
        keyword = args == null ? "" : args.getString("keyword");
        if (StringUtils.isBlank(keyword)) {
            offset = 0;
            listView.clearData();
        } else {
            listView.loadData();
        }
    }

    @Override
    public void clearMusicList() {
        // Drops the keyword and the result, correction and best-match caches. Any keyword searched
        // afterwards is missing from resultsByKeyword, so shouldReload sends it to a fresh fetch.
        keyword = null;
        resultsByKeyword.clear();
        correctionsByKeyword.clear();
        bestMatchByKeyword.clear();
        listView.clearData();
        listView.resetEmptyToast();
    }
}
