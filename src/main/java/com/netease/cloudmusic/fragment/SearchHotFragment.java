/*
 * Builds the search landing screen: a list of the user's past search keywords, shown under two
 * header views, an artist-category button and a flow of hot-keyword buttons. A PagerListView
 * drives the list through a DataLoader. Its fetchList reverses the hosting SearchActivity's
 * history and refreshes the hot-keyword list from ApiClient no more than once per 15 minutes. Its
 * onDataLoaded then rebuilds the hot-keyword buttons from that list. The hot list and its
 * advertisement sit in static fields, so every instance shares them and they outlive a recreated
 * fragment. Clicks go back into SearchActivity to run a search, or into AdCache for the ad entry.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ArtistCategoryActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException2;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.HotSearchInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeIconImageView;
import com.netease.cloudmusic.theme.ui.CustomThemeLine;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.FlowLayout;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchHotFragment extends BaseFragment {

    /**
     * Shared by all instances and kept across recreations; null means no fetch has succeeded yet
     * in this process. fetchList replaces it, and onDataLoaded and the click handlers read it.
     */
    private static List<HotSearchInfo> hotSearchList;
    /**
     * Advertisement appended as the last hot keyword with key type -1; cleared to null when the
     * first fetch fails.
     */
    private static Ad hotSearchAd;
    private CustomThemeLine divider;
    private View searchHotView;
    private PagerListView<String> pagerListView;
    private FlowLayout hotKeywordsContainer;
    private View artistCategoryHeader;
    private SearchKeywordAdapter keywordAdapter;
    /**
     * Read once in onCreateView and used later for the hot-keyword button backgrounds, so a theme
     * change after creation does not reach buttons rebuilt by later loads.
     */
    private boolean nightMode;

    @Override
    public boolean shouldReload(Bundle bundle) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pagerlistview, null);
        applyBackground(view);
        pagerListView = (PagerListView<String>) view.findViewById(R.id.pagerListview);

        artistCategoryHeader = inflater.inflate(R.layout.search_artist_category_header, null);
        LinearLayout btn = (LinearLayout) artistCategoryHeader
                .findViewById(R.id.artistCateContainer);
        nightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightMode();
        btn.setBackgroundResource(nightMode ? R.drawable.btn_white_night_selector
                : R.drawable.btn_white_oval_selector);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArtistCategoryActivity.start(getActivity());
                LogWriter.logEvent("c227");
            }
        });
        // Header order matters: the artist-category row comes first, then the hot-keyword block,
        // and both sit above the history rows supplied by the adapter.
        pagerListView.addHeaderView(artistCategoryHeader);

        View searchHotLayout = inflater.inflate(R.layout.search_hot, null);
        hotKeywordsContainer = (FlowLayout) searchHotLayout
                .findViewById(R.id.hotKeywordsContainer);
        searchHotView = searchHotLayout.findViewById(R.id.searchHot);
        divider = (CustomThemeLine) searchHotLayout.findViewById(R.id.line);
        pagerListView.addHeaderView(searchHotLayout);
        // The empty toast gets a retry listener, so the failure message set in onLoadError can
        // restart loading.
        pagerListView.addEmptyToast();
        bindRetryListener(pagerListView.getEmptyToast());

        keywordAdapter = new SearchKeywordAdapter(getActivity());
        pagerListView.setAdapter(keywordAdapter);
        pagerListView.setDataLoader(new PagerListView.DataLoader<String>() {

            @Override
            public List<String> fetchList() {
                SharedPreferences preferences = AppPreferences.getPreferences();
                List<String> keywordList = new ArrayList<String>();
                /* 强转处理：搜索页面的fragment */
                List<String> historyList = ((SearchActivity) getActivity()).getSearchHistory();
                // Walks the activity's history backwards, so the last entry of its list ends up at
                // the top: a history of [a, b, c] becomes [c, b, a].
                for (int i = historyList.size() - 1; i >= 0; --i) {
                    keywordList.add(historyList.get(i));
                }

                // 15 minutes
                if (hotSearchList == null
                        || System.currentTimeMillis()
                                - preferences.getLong("lastFetchHotSearchKeywordTime", 0)
                                > 15 * 60 * 1000) {
                    // Reached when nothing is cached or the stored timestamp is more than 900000
                    // ms (15 minutes) old. The timestamp lives in preferences but the list lives
                    // in memory, so a new process always refetches because the list starts null.
                    try {
                        hotSearchList = ApiClient.getInstance().getHotSearchList();
                        // When an ad is available, it takes the slot of the last hot keyword, so a
                        // non-empty list keeps its length: ten keywords become nine plus the ad.
                        // An empty list just gains the ad.
                        hotSearchAd = AdCache.getInstance().getAd(20, 0, 0);
                        if (hotSearchAd != null) {
                            if (hotSearchList.size() != 0) {
                                hotSearchList.remove(hotSearchList.get(hotSearchList.size() - 1));
                            }
                            // Key type -1 marks this entry as the ad; the click handler checks
                            // that value to send the tap to AdCache instead of a search.
                            hotSearchList.add(new HotSearchInfo(hotSearchAd.getText(), -1));
                        }
                        // The timestamp is written only after a successful fetch, so a failure
                        // leaves the next load free to retry at once.
                        preferences.edit()
                                .putLong("lastFetchHotSearchKeywordTime", System.currentTimeMillis())
                                .commit();
                    } catch (ApiException2 e) {
                        // With a stale list already cached, the error is swallowed and the history
                        // and old hot keywords are shown. Only when there is nothing to fall back
                        // on does the exception propagate, which leads to onLoadError; the ad is
                        // dropped first so it is neither reported nor clickable.
                        if (hotSearchList == null) {
                            hotSearchAd = null;
                            throw e;
                        }
                    }
                }
                return keywordList;
            }

            @Override
            public void onDataLoaded(PagerListView<String> pagerListView, List<String> data) {
                // Reported on every completed load while an ad is held, including loads that reuse
                // the cached list within the 15-minute window.
                if (hotSearchAd != null) {
                    AdCache.getInstance().reportImpression(hotSearchAd);
                }

                // All history comes in one page, so paging stops after the first load.
                pagerListView.markNoMoreData();
                // The buttons are rebuilt from scratch on each load; without this, reloads such as
                // a history deletion would duplicate them.
                hotKeywordsContainer.removeAllViews();
                boolean hasHotKeywords = hotSearchList != null && hotSearchList.size() > 0;
                if (hasHotKeywords) {
                    int padding = NeteaseMusicUtils.dpToPx(9.0f);
                    int position = 0;
                    for (final HotSearchInfo info : hotSearchList) {
                        // Positions are 1-based and go into both the impression log and the click
                        // log.
                        position++;
                        final int finalPosition = position;
                        final String keyword = info.getHotWord();
                        CustomThemeTextView btn = new CustomThemeTextView(getActivity());
                        btn.setTextColorOriginal(getResources().getColor(R.color.normalC3));
                        btn.setBackgroundDrawable(nightMode ? getActivity().getResources().getDrawable(R.drawable.btn_white_night_selector)
                                : NeteaseMusicUtils.getSelectorDrawable(getActivity(),
                                R.drawable.search_btn_hot, R.drawable.search_btn_hot_prs, -1, -1));
                        LogWriter.logWithArgs("hotkeywordimpressclient", new Object[]{"keyword", keyword,
                                "position", finalPosition, "alg", info.getAlg()});
                        btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // A click can arrive after the fragment is detached, when
                                // getActivity() would no longer give a usable SearchActivity.
                                if (isActivityGone() || !isAdded()) {
                                    return;
                                }
                                LogWriter.logEvent("c225");
                                LogWriter.logWithArgs("click", new Object[]{"keyword", keyword,
                                        "position", finalPosition, "type", "hotkeyword", "alg",
                                        info.getAlg()});
                                // Each known key type picks one of SearchActivity's tab fields;
                                // any other type leaves -1, which is passed on to searchWithTab
                                // unchanged.
                                int tab = -1;
                                int keyType = info.getKeyType();
                                if (keyType == 1) {
                                    tab = ((SearchActivity) getActivity()).tabFirst;
                                } else if (keyType == 100) {
                                    tab = ((SearchActivity) getActivity()).tabSecond;
                                } else if (keyType == 10) {
                                    tab = ((SearchActivity) getActivity()).tabThird;
                                } else if (keyType == 1000) {
                                    tab = ((SearchActivity) getActivity()).tabFourth;
                                } else if (keyType == 1009) {
                                    tab = ((SearchActivity) getActivity()).tabFifth;
                                } else if (keyType == 1004) {
                                    tab = ((SearchActivity) getActivity()).tabMv;
                                } else if (keyType == 1002) {
                                    tab = ((SearchActivity) getActivity()).tabLast;
                                } else if (keyType == -1 && hotSearchAd != null) {
                                    // Only the -1 entry with a live ad skips the search; if the ad
                                    // has been cleared, a -1 entry falls through to searchWithTab
                                    // with tab -1.
                                    AdCache.getInstance()
                                            .handleAdClick(getActivity(), hotSearchAd);
                                    return;
                                }
                                ((SearchActivity) getActivity()).searchWithTab(keyword, tab);
                            }
                        });
                        btn.setText(keyword);
                        btn.setPadding(padding, padding, padding, padding);
                        hotKeywordsContainer.addView(btn);
                    }
                }
                // The whole hot-keyword block is hidden when the list is null or empty.
                searchHotView.setVisibility(hasHotKeywords ? View.VISIBLE : View.GONE);
                // The divider only separates the hot keywords from history rows, so it disappears
                // when there is no history.
                divider.setVisibility(
                        pagerListView.getAdapter().isEmpty() ? View.GONE : View.VISIBLE);

                // The no-result message appears only when both the history and the hot list are
                // empty; either one alone is enough content.
                if (pagerListView.getAdapter().isEmpty()) {
                    if (hotSearchList == null || hotSearchList.size() == 0) {
                        SearchHotFragment.this.pagerListView.showEmptyResource(R.string.noResult);
                    }
                }
            }

            @Override
            public void onLoadError(Throwable throwable) {
                // Failure is shown only when nothing else is on screen; otherwise the history and
                // any cached hot keywords stay visible.
                if (pagerListView.getAdapter().isEmpty()) {
                    if (hotSearchList == null || hotSearchList.size() == 0) {
                        pagerListView.showEmptyResourceWithState(R.string.loadFailClick,
                                true);
                    }
                }
            }
        });
        // The data loader and adapter must already be set before this first load is requested.
        reload(null);
        return view;
    }

    @Override
    public void loadData(Bundle param) {
        // Forwards to the list view, which runs the DataLoader above.
        pagerListView.loadData();
    }

    class SearchKeywordAdapter extends BaseListAdapter<String> {

        public SearchKeywordAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell history entries apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KeywordViewHolder holder;
            // Recycled rows keep their holder in the view tag; a row without a tag is inflated
            // fresh.
            if (convertView != null && convertView.getTag() != null) {
                holder = (KeywordViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.search_keyword_item,
                        null);
                holder = new KeywordViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.bind(position);
            return convertView;
        }

        private class KeywordViewHolder {

            private View itemView;
            private TextView titleView;
            private TextView contentView;
            private CustomThemeIconImageView deleteBtn;

            public KeywordViewHolder(View view) {
                itemView = view;
                titleView = (TextView) view.findViewById(R.id.sectionName);
                contentView = (TextView) view.findViewById(R.id.searchKeywordContent);
                deleteBtn = (CustomThemeIconImageView) view
                        .findViewById(R.id.searchKeywordDelete);
                // Builds a state-list background from a fully transparent ColorDrawable and a
                // second ColorDrawable for the delete icon.
                if (deleteBtn != null) {
                    Drawable origin = new ColorDrawable(0);
                    Drawable transparent = new ColorDrawable(-2565670);
                    Drawable drawable = NeteaseMusicUtils
                            .getStateListDrawable(context, origin, transparent, null, null);

                    deleteBtn.setBackgroundDrawable(drawable);
                }
            }

            public void bind(int position) {
                // Listeners are set again on each bind because recycled rows get a new keyword;
                // each listener captures the keyword for this position.
                final String item = getItem(position);
                contentView.setText(item);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isActivityGone()) {
                            return;
                        }
                        LogWriter.logEvent("c226");
                        /* 强转处理：搜索页面的fragment */
                        ((SearchActivity) getActivity()).search(item);
                    }
                });

                // Removes the keyword from the activity's history, then resets and reloads the
                // list so the rows and hot block are rebuilt. The hot list is refetched only if
                // its 15-minute window has expired.
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("c2261");
                        /* 强转处理：搜索页面的fragment */
                        ((SearchActivity) getActivity()).removeFromHistory(item);
                        pagerListView.resetState();
                        pagerListView.loadData();
                    }
                });
                deleteBtn.setVisibility(View.VISIBLE);
            }
        }
    }
}
