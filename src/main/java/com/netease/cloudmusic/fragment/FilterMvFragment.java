/*
 * Shows a paged list of MVs filtered by a choice of one value per tag category, picked in a panel
 * that slides down over the list. tagValues and selectedTags are passed into every getFilteredMvs
 * call along with the paging state in pageState. The panel's views are built after the first
 * successful load, and only while the container is still empty. Tapping a value only changes
 * selectedTags; the done button closes the panel, updates the summary text, resets paging and
 * reloads with scrollToTop set. neteaseOutputMode comes from the launching intent or from
 * resetFilter; while set, it keeps the default tags from initDefaultTags and is cleared after the
 * next successful load.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.ToastHelper;
import com.netease.cloudmusic.adapter.MvFindAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterMvFragment extends BaseFragment {
    private MvFindAdapter adapter;
    private LinearLayout tagContainer;
    private LinearLayout tagContainerOuter;
    private View outBackgroundView;
    private PagerListView<MV> mvList;
    /**
     * Maps each category to its values. Being a LinkedHashMap, it keeps insertion order, which
     * fixes the panel's row order and which row counts as first when padding is chosen. The same
     * map is passed to each fetch.
     */
    private Map<String, List<String>> tagValues = new LinkedHashMap<String, List<String>>(3);
    /**
     * Maps each category to its chosen value. Insertion order sets the order of the joined summary
     * text, for example "A + B + C".
     */
    private Map<String, String> selectedTags = new LinkedHashMap<String, String>(3);
    private LinearLayout curFilterTagsLayout;
    private TextView curFilterTagsText;
    /**
     * Twenty items per page, starting at offset 0 with hasMore true.
     */
    private PageState pageState = new PageState(20, true);
    /**
     * Set only by the done button. The next load then scrolls to the top instead of fading in the
     * summary bar. It is cleared after every load and every error.
     */
    private boolean scrollToTop = false;
    private boolean nightMode = false;
    /**
     * When true, buildTagViews keeps the preset selectedTags instead of choosing each category's
     * first value. The flag also goes to the fetch and is cleared in onDataLoaded.
     */
    boolean neteaseOutputMode = false;
    /**
     * Every value view of every category. It is walked to recompute which views show as selected.
     */
    List<CustomThemeTextView> tagViews = new ArrayList<CustomThemeTextView>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * True only on the list's first load when the load was not started by the done button.
     * onDataLoaded uses it to decide whether to reveal the summary bar and build the panel.
     */
    private boolean canLoadMore() {
        return mvList.isFirstLoad() && !scrollToTop;
    }

    public boolean isTagPanelVisible() {
        return tagContainerOuter != null && tagContainerOuter.getVisibility() == View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_mv, container, false);
        applyBackground(view);
        // The theme is read once here. Every night-mode colour chosen later, including those in
        // buildTagViews, uses this snapshot.
        nightMode = getThemeManager().isNightTheme();

        mvList = (PagerListView<MV>) view.findViewById(R.id.filterMvList);
        tagContainer = (LinearLayout) view.findViewById(R.id.filterMvTagContainer);
        outBackgroundView = view.findViewById(R.id.outBackgrandView);
        // The backdrop behind the panel; tapping it toggles, and so closes, the open panel.
        outBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTagPanel();
            }
        });
        if (nightMode) {
            ThemeUtils.tintDrawable(outBackgroundView.getBackground(), 0xf9000000);
            tagContainer.setBackgroundColor(getResources().getColor(R.color.nightY0));
        }
        tagContainerOuter = (LinearLayout) view.findViewById(R.id.filterMvTagContainerOuter);
        curFilterTagsLayout = (LinearLayout) view.findViewById(R.id.curFilterTagsContent);
        // The summary bar stays hidden until the first load completes, when onDataLoaded fades it
        // in.
        curFilterTagsLayout.setVisibility(View.GONE);
        curFilterTagsText = (TextView) view.findViewById(R.id.curFilterTags);
        curFilterTagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWriter.logEvent("c35d61");
                toggleTagPanel();
            }
        });

        mvList.setDivider(null);
        mvList.setOnItemClickListener(null);
        mvList.addLoadingFooter();
        mvList.addEmptyToast();
        bindEmptyToast(mvList.getEmptyToast());
        mvList.setAdapter(adapter = new MvFindAdapter(getActivity()));
        mvList.setDataLoader(new PagerListView.DataLoader<MV>() {
            @Override
            public List<MV> fetchList() {
                // Reads pageState and both maps at fetch time. Changes made before
                // cancelLoad/loadData, as in the done button and resetFilter, therefore apply to
                // the next request.
                return ApiClient.getInstance().getFilteredMvs(pageState.limit, pageState.offset, tagValues, selectedTags, pageState.pageValue, neteaseOutputMode);
            }

            @Override
            public void onDataLoaded(PagerListView<MV> listView, List<MV> data) {
                // The no-result message shows only when the adapter already holds nothing and this
                // page brought nothing either.
                if (listView.getRealAdapter().isEmpty() && (data == null || data.size() == 0)) {
                    mvList.showEmptyResource(R.string.noResult);
                }

                if (canLoadMore()) {
                    AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                    alpha.setInterpolator(new AccelerateInterpolator());
                    alpha.setDuration(300);
                    curFilterTagsLayout.startAnimation(alpha);
                    curFilterTagsLayout.setVisibility(View.VISIBLE);

                    // Without this check, a later first load would append a second full set of
                    // rows, divider and button to the container.
                    if (tagContainer.getChildAt(0) == null) {
                        buildTagViews();
                    }
                } else if (scrollToTop) {
                    mvList.smoothScrollToPosition(0);
                }
                // The preset mode lasts for one load only. Later panel builds and fetches use the
                // normal behaviour.
                if (neteaseOutputMode) {
                    neteaseOutputMode = false;
                }

                // hasMore comes from pageValue, which the fetch receives. The offset then moves by
                // one page, 0 → 20 → 40.
                mvList.setIfHasMoreData(pageState.pageValue.isHasMore());
                pageState.offset += pageState.limit;
                scrollToTop = false;
            }

            @Override
            public void onLoadError(Throwable err) {
                // A network failure and any other failure are handled alike, with different
                // messages. On an empty list a retryable empty state replaces the content;
                // otherwise the rows stay and a toast appears.
                if (ApiException.isNetworkError(err)) {
                    if (mvList.getRealAdapter().isEmpty()) {
                        mvList.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
                    } else {
                        mvList.resetEmptyToast();
                        ToastHelper.show(getActivity(), R.string.noNetwork);
                    }
                } else {
                    if (mvList.getRealAdapter().isEmpty()) {
                        mvList.showEmptyResourceWithState(R.string.loadFailClick, true);
                    } else {
                        mvList.resetEmptyToast();
                        ToastHelper.show(getActivity(), R.string.loadFail);
                    }
                }
                // Cleared here too, so a failed done-button reload does not make a later load
                // scroll.
                scrollToTop = false;
            }
        });

        // This local shadows the field of the same name. Only when the intent extra is true is the
        // field set, the defaults applied and a load started at once.
        boolean neteaseOutputMode = getActivity().getIntent().getBooleanExtra("SELECT_FILTERMV_TAB_AND_MOVE_TO_NETEASE_OUTPUT", false);
        if (neteaseOutputMode) {
            this.neteaseOutputMode = true;
            initDefaultTags();
            reload(null);
        }

        return view;
    }

    /**
     * Restores the default tags, and refreshTagSelection may rewrite the type value before
     * updateSelectedTagText reads it. Any in-flight fetch is cancelled before paging is reset to
     * offset 0, and the rows are cleared before loading again.
     */
    public void resetFilter() {
        initDefaultTags();
        refreshTagSelection();
        updateSelectedTagText();
        neteaseOutputMode = true;

        mvList.cancelLoad();
        pageState.reset();
        mvList.clearData();
        mvList.loadData();
    }

    private void initDefaultTags() {
        // Clears and then puts exactly three entries in the order region, type, sort. That order
        // is what the summary text shows. Keys and values are string resources.
        selectedTags.clear();
        selectedTags.put(getResources().getString(R.string.MVRegionalForNeteaseOutput), getResources().getString(R.string.MVALLRegionalForNeteaseOutput));
        selectedTags.put(getResources().getString(R.string.MVTypeForNeteaseOutput), getResources().getString(R.string.MVNeteaseTypeForNeteaseOutput));
        selectedTags.put(getResources().getString(R.string.MVSortForNeteaseOutput), getResources().getString(R.string.MVNewestForNeteaseOutput));
    }

    /**
     * Visibility flips at once. The slide runs from one panel height above down into place when
     * showing, and the reverse when hiding, over 200 ms. In both directions the backdrop is hidden
     * while the slide runs and fades back in over 100 ms when it ends.
     */
    public void toggleTagPanel() {
        TranslateAnimation slide;
        boolean toShow = tagContainerOuter.getVisibility() == View.GONE;
        if (toShow) {
            tagContainerOuter.setVisibility(View.VISIBLE);
            slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        } else {
            tagContainerOuter.setVisibility(View.GONE);
            slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        }

        slide.setDuration(200);
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                outBackgroundView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                alpha.setInterpolator(new AccelerateInterpolator());
                alpha.setDuration(100);
                outBackgroundView.startAnimation(alpha);
                outBackgroundView.setVisibility(View.VISIBLE);
            }
        });
        tagContainerOuter.startAnimation(slide);
    }

    public void onTagPanelClose() {
        toggleTagPanel();
    }

    /**
     * Joins the chosen values with " + ". The blank check makes the first entry start the string,
     * so {All, X, Newest} gives "All + X + Newest". Artists are hidden when either of the two type
     * strings appears anywhere in the joined text, because the match is a substring search.
     */
    private void updateSelectedTagText() {
        String selectedTagsStr = "";

        for (Map.Entry<String, String> entry : selectedTags.entrySet()) {
            selectedTagsStr = StringUtils.isBlank(selectedTagsStr) ? entry.getValue() : selectedTagsStr + " + " + entry.getValue();
        }

        if (selectedTagsStr.indexOf(getResources().getString(R.string.MVNeteaseTypeForNeteaseOutput)) == -1
                && selectedTagsStr.indexOf(getResources().getString(R.string.MVNeteaseTypeForNeteaseUniqueOutput)) == -1) {
            adapter.setHideArtist(false);
        } else {
            adapter.setHideArtist(true);
        }

        curFilterTagsText.setText(selectedTagsStr);
    }

    private void buildTagViews() {
        // Padding is 13 dp, or 10 dp on screens at most 480 px wide.
        int paddingSize = NeteaseMusicUtils.dpToPx(13.0f);
        if (getResources().getDisplayMetrics().widthPixels <= 480) {
            paddingSize = NeteaseMusicUtils.dpToPx(10.0f);
        }
        int i = 0;
        for (Map.Entry<String, List<String>> entry : tagValues.entrySet()) {
            // Outside preset mode, each category is reset to its first value, overwriting any
            // earlier choice.
            if (!neteaseOutputMode) {
                selectedTags.put(entry.getKey(), entry.getValue().get(0));
            }

            CustomThemeTextView title = new CustomThemeTextView(getActivity());
            title.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            title.setText(entry.getKey() + " :");
            // Only the first category's title gets the extra 20 dp top gap.
            if (i == 0) {
                title.setPadding(paddingSize, NeteaseMusicUtils.dpToPx(20.0f), paddingSize, 0);
            } else {
                title.setPadding(paddingSize, 0, paddingSize, 0);
            }
            title.setTextColor(nightMode ? getThemeManager().getNightColor(0xff888888) : 0xff888888);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tagContainer.addView(title);

            LinearLayout tagsLayout = new LinearLayout(getActivity());
            tagsLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, NeteaseMusicUtils.dpToPx(44.67f)));
            tagsLayout.setOrientation(LinearLayout.HORIZONTAL);
            tagContainer.addView(tagsLayout);

            for (String name : entry.getValue()) {
                CustomThemeTextView tagValue = new CustomThemeTextView(getActivity());
                tagValue.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                tagValue.setText(name);
                // The view's tag holds its category key. The click handler and refreshTagSelection
                // match the key plus the view's text against selectedTags.
                tagValue.setTag(entry.getKey());
                tagValue.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                tagValue.setTextColor(getActivity().getResources().getColorStateList(R.color.inner_mv_tab_color_selector));
                tagValue.setTextColor(NeteaseMusicUtils.createTintList(getActivity(), (nightMode ? getThemeManager().getNightColor(0xff666666) : 0xff666666), (nightMode ? getResources().getColor(R.color.nightY1) : getThemeManager().getThemeColor()),
                        (nightMode ? getThemeManager().getNightColor(0xff666666) : 0xff666666), (nightMode ? getResources().getColor(R.color.nightY1) : getThemeManager().getThemeColor())));
                tagViews.add(tagValue);
                tagsLayout.addView(tagValue);

                tagValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String key = (String) v.getTag();
                        String val = ((TextView) v).getText().toString();
                        // Acts only when the value changes. It stores the value, then recomputes
                        // every view so the previous value in the same category loses its
                        // highlight. No load starts until the done button is pressed.
                        if (!selectedTags.containsKey(key) || !selectedTags.get(key).equals(val)) {
                            selectedTags.put(key, val);
                            for (CustomThemeTextView item : tagViews) {
                                key = (String) item.getTag();
                                val = item.getText().toString();
                                item.setSelected(selectedTags.containsKey(key) && selectedTags.get(key).equals(val));
                            }
                        }
                    }
                });
            }

            i++;
        }

        View dividerLine = new View(getActivity());
        dividerLine.setLayoutParams(new LinearLayout.LayoutParams(-1, NeteaseMusicUtils.dpToPx(1.0f)));
        dividerLine.setBackgroundColor(nightMode ? 0x1affffff : 0xffe2e2e2);
        tagContainer.addView(dividerLine);

        LinearLayout buttonLayout = new LinearLayout(getActivity());
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, NeteaseMusicUtils.dpToPx(44.67f)));
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setGravity(Gravity.CENTER);

        TextView doneBtn = new TextView(getActivity());
        doneBtn.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        doneBtn.setGravity(Gravity.CENTER);
        doneBtn.setText(R.string.mvSelectFinish);
        doneBtn.setTextColor(nightMode ? getResources().getColor(R.color.nightY1) : getThemeManager().getThemeColor());
        doneBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Closes the panel and refreshes the summary. It then cancels any in-flight fetch before
        // resetting paging and list state, so the new load starts at offset 0. scrollToTop makes
        // onDataLoaded scroll up instead of re-running the first-load branch.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTagPanel();

                updateSelectedTagText();
                mvList.cancelLoad();
                pageState.reset();
                scrollToTop = true;
                mvList.resetState();
                mvList.loadData();
            }
        });

        buttonLayout.addView(doneBtn);
        tagContainer.addView(buttonLayout);

        // Applies the initial highlight and summary now that the value views exist.
        refreshTagSelection();
        updateSelectedTagText();
    }

    /**
     * Highlights each view whose text equals its category's chosen value. When a category's value
     * is the output type, the view whose text is the unique-output type becomes the stored value
     * and is highlighted, and the output-type view is highlighted as well. Views checked after
     * that rewrite compare against the new value.
     */
    private void refreshTagSelection() {
        for (TextView item : tagViews) {
            String key = (String) item.getTag();
            String val = item.getText().toString();
            item.setSelected(selectedTags.containsKey(key) && selectedTags.get(key).equals(val));
            if (selectedTags.get(key).equals(getResources().getString(R.string.MVNeteaseTypeForNeteaseOutput))) {
                if (val.equals(getResources().getString(R.string.MVNeteaseTypeForNeteaseUniqueOutput))) {
                    selectedTags.put(key, val);
                    item.setSelected(true);
                }
                if (val.equals(getResources().getString(R.string.MVNeteaseTypeForNeteaseOutput))) {
                    item.setSelected(true);
                }
            }
        }
    }

    @Override
    public boolean shouldReload(Bundle args) {
        return false;
    }

    @Override
    public void loadData(Bundle args) {
        // Reloads the list without resetting pageState here, unlike the done button and
        // resetFilter.
        mvList.reloadData(true);
    }

    /**
     * Holds the limit and offset sent with each fetch, plus the PageValue passed along to carry
     * hasMore.
     */
    private class PageState {
        private PageValue pageValue = new PageValue();
        int limit;
        int offset;

        public PageState(int limit, boolean hasMore) {
            this.limit = limit;
            pageValue.setHasMore(hasMore);
        }

        /**
         * Restores 20 items per page, offset 0 and hasMore true. The constructor's hasMore
         * argument is not reapplied.
         */
        public void reset() {
            limit = 20;
            offset = 0;

            pageValue.setHasMore(true);
        }
    }
}
