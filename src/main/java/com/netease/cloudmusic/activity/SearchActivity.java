/*
 * Hosts a search screen with three parts: a toolbar SearchView whose inner text field offers
 * server suggestions, a tabbed pager of result fragments that reload for the current keyword, and
 * a default fragment shown until the first search. Keywords come from a suggestion row, the submit
 * action, the launch intent or live typing, and reach searchWithTab or dispatchKeywordToFragment.
 * These find the visible tab's fragment by the pager's tag and pass it the keyword in a bundle.
 * Whether the submit button is enabled serves as the mode: enabled means suggestion mode, and
 * disabled means results mode, where typing reloads the current tab live. Up to five recent
 * keywords are kept in memory and written to preferences as tab-joined text on stop.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.RecentPlayFragment;
import com.netease.cloudmusic.fragment.SearchHotFragment;
import com.netease.cloudmusic.fragment.SearchResultFragment2;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchActivity extends TabPagerActivity {
    /**
     * Created in onCreateOptionsMenu, so it is null until the menu is built; touch handling and
     * onPageSelected check for that.
     */
    private SearchView searchView;
    /**
     * The SearchView's own text field; it carries the suggestion adapter, and its threshold
     * decides whether the dropdown can open.
     */
    private AutoCompleteTextView searchInput;
    private boolean nightMode;
    private boolean selectMode;
    /**
     * Set on every stop and consumed by the next resume, so focus moves to the pager only when
     * returning from the stopped state.
     */
    private boolean focusPending;
    /**
     * Read from the launch intent; it opens the MV tab and starts the field in results mode with
     * suggestions disabled.
     */
    private boolean displayMvTab;
    private String[] tabTitles3;

    private static final String separator = "\t";
    private static final String CURRENT_FRAGMENT = "baseFragmentTag";
    /**
     * False means the in-memory history changed since it was last written to preferences; onStop
     * writes it and sets this back to true.
     */
    private boolean historyDirty = true;
    /**
     * Oldest first, newest last, and never more than five entries after an add.
     */
    private List<String> searchHistory = new ArrayList<String>();

    /**
     * Puts the caret at the end of the new text; a null argument would throw on length().
     */
    public void setSearchText(String searchText) {
        searchInput.setText(searchText);
        searchInput.setSelection(searchText.length());
    }

    public String getSearchText() {
        return searchInput.getText() == null ? "" : searchInput.getText().toString();
    }

    public List<String> getSearchHistory() {
        return searchHistory;
    }

    /**
     * Marks the history for saving even when the keyword was not in the list.
     */
    public void removeFromHistory(String keyword) {
        if (!StringUtils.isEmpty(keyword)) {
            searchHistory.remove(keyword);
            historyDirty = false;
        }
    }

    /**
     * Keeps one copy of each keyword with the newest last: re-adding an existing one moves it to
     * the end, and growing past five drops the oldest. For example, adding f to [a, b, c, d, e]
     * gives six entries, and the sublist from 1 to 6 leaves [b, c, d, e, f]; adding a to [a, b, c]
     * gives [b, c, a].
     */
    public void addToHistory(String keyword) {
        if (StringUtils.isEmpty(keyword)) {
            return;
        }
        // When the keyword is already the newest entry, nothing changes and the history is not
        // marked for saving.
        if (searchHistory.size() > 0 && searchHistory.get(searchHistory.size() - 1).equals(keyword)) {
            // 不用操作
        } else {
            historyDirty = false;
            searchHistory.remove(keyword);
            searchHistory.add(keyword);
            if (searchHistory.size() > 5) {
                searchHistory = searchHistory.subList(searchHistory.size() - 5, searchHistory.size());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Whatever is left in the field on leaving the screen counts as a search.
        if (searchInput != null && searchInput.getText() != null) {
            addToHistory(searchInput.getText().toString());
        }
        if (!historyDirty) {
            // Keywords are joined with the tab separator, which onCreate splits on, so a keyword
            // containing a tab would come back as several entries.
            DeviceUtils.applyEditor(AppPreferences.getPreferences().edit()
                    .putString("searchKeywordHistory", StringUtils.join(searchHistory, separator)));
            historyDirty = true;
        }
        focusPending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once after a stop and moves focus to the pager; the flag is cleared either way.
        if (focusPending) {
            viewPager.requestFocus();
        }
        focusPending = false;
    }

    /**
     * Both sides use screen coordinates and strict comparisons, so edges count as outside. For a
     * view at screen (0, 100) of size 200 by 50, rawY 120 is inside, while rawY 100 or 150 is not.
     */
    private boolean isTouchInsideView(float rawX, float rawY, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0] + view.getWidth() > rawX && location[1] + view.getHeight() > rawY
                && location[0] < rawX && location[1] < rawY;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (searchView != null && searchInput != null) {
            // Only in results mode: lifting a finger inside the result area records the current
            // text in history.
            if (!searchView.isSubmitButtonEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isTouchInsideView(event.getRawX(), event.getRawY(), findViewById(R.id.searchResult))) {
                        addToHistory(searchInput.getText().toString());
                    }
                }
            }

            // An IndexOutOfBoundsException from the normal dispatch is printed, and the event is
            // reported as unhandled instead of propagating.
            try {
                return super.dispatchTouchEvent(event);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return super.dispatchTouchEvent(event);
        }
    }


    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Logs a distinct action per tab; the MV tab's position matches none of these branches, so
        // only the keyword dispatch below runs for it.
        if (position == tabFirst) {
            LogWriter.logAction("c231");
        } else if (position == tabSecond) {
            LogWriter.logAction("c233");
        } else if (position == tabThird) {
            LogWriter.logAction("c235");
        } else if (position == tabFourth) {
            LogWriter.logAction("c237");
        } else if (position == tabFifth) {
            LogWriter.logAction("c23c");
        } else if (position == tabLast) {
            LogWriter.logAction("c239");
        }
        // Lets a newly shown tab load the keyword already in the field, leaving the keyboard as it
        // is.
        if (searchView != null && searchView.getQuery() != null) {
            dispatchKeywordToFragment(searchView.getQuery().toString(), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchView = new SearchView(this);
        MenuItem item = menu.add(0, 1, 0, R.string.menuSearch);
        MenuItemCompat.setActionView(item, searchView);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Resolves the id of the SearchView's inner text field by name at run time; the cast
        // assumes that view is an AutoCompleteTextView.
        int searchTextResId = getResources().getIdentifier("search_src_text", "id", getPackageName());
        searchInput = (AutoCompleteTextView) searchView.findViewById(searchTextResId);
        searchInput.setAdapter(new SearchSuggestAdapter(this));
        searchInput.setHint(selectMode ? R.string.searchHintForSelect : R.string.searchHint);
        searchInput.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.srch_suggest_lay));
        searchInput.setDropDownVerticalOffset(NeteaseMusicUtils.dpToPx(5.0F));
        // In MV mode the field starts in results mode: there is no submit button, and the
        // threshold is one no text can reach, so the dropdown never opens. Otherwise one typed
        // character starts filtering.
        if (displayMvTab) {
            searchView.setSubmitButtonEnabled(false);
            searchInput.setThreshold(Integer.MAX_VALUE);
        } else {
            searchView.setSubmitButtonEnabled(true);
            searchInput.setThreshold(1);
        }
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                String input = searchInput.getText() == null ? "" : searchInput.getText().toString();
                LogWriter.logEvent("search", "type", "suggestword", "keyword", input, "position", position, "searchword", input);
                // Row 0 is the prompt row the filter inserts, so it searches the raw input; other
                // rows search their suggestion text, falling back to the input when the item is
                // null.
                if (position == 0) {
                    LogWriter.logAction("c2221");
                } else {
                    LogWriter.logAction("c222");
                }

                search(position == 0 || searchInput.getAdapter().getItem(position) == null ? input :
                        searchInput.getAdapter().getItem(position).toString());
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // In results mode every edit reloads the visible tab live without hiding the
                // keyboard; in suggestion mode edits only feed the dropdown filter.
                if (!searchView.isSubmitButtonEnabled()) {
                    dispatchKeywordToFragment(searchInput.getText().toString(), false);
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search action closes the whole screen; returning false stops the
                // view itself from collapsing.
                finish();
                return false;
            }
        });
        // Expands the action view at once, so the field is shown open.
        MenuItemCompat.expandActionView(item);

        ThemeUtils.applySearchViewTheme(toolbar, searchView);

        // The launch intent is handled here rather than in onCreate because search() needs
        // searchView and searchInput, which exist only from this point.
        handleIntent(getIntent());
        return true;
    }

    /**
     * Backs the dropdown; its rows come from the Filter below, with row 0 always the formatted
     * prompt for the typed text.
     */
    class SearchSuggestAdapter extends BaseListAdapter<String> implements Filterable {

        public SearchSuggestAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @SuppressWarnings({"deprecation", "ResourceType"})
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            SuggestViewHolder holder;
            // Rows are built in code on first use and recycled through the holder stored as the
            // view's tag; the night theme picks the selector background.
            if (convertView == null) {
                CustomThemeTextView tv = new CustomThemeTextView(context);
                convertView = tv;
                if (nightMode) {
                    tv.setBackgroundResource(R.drawable.list_selector_white_night);
                } else {
                    tv.setBackgroundResource(R.drawable.list_selector_nopadding);
                }
                tv.setPadding(NeteaseMusicUtils.dpToPx(14.0F), 0, NeteaseMusicUtils.dpToPx(10.0F), 0);
                tv.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(10.0F));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tv.setTextColorOriginal(context.getResources().getColor(R.color.normalC3));
                tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.dpToPx(48.0F)));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setSingleLine();

                holder = new SuggestViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SuggestViewHolder) convertView.getTag();
            }

            holder.bindPosition(position);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so the blocking suggestion request stays off the main thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<String> suggestions;
                    // A null constraint gives an empty list with count 0, which invalidates the
                    // dropdown; any non-null constraint gives at least one row.
                    if (constraint == null) {
                        suggestions = new ArrayList<String>();
                    } else {
                        suggestions = ApiClient.getInstance().getSearchSuggestions(constraint.toString());
                    }
                    if (constraint != null) {
                        // Inserts the prompt at index 0, ahead of the server suggestions, so the
                        // list returned by the API must accept insertion. For input abc with two
                        // suggestions, the rows are the formatted prompt for abc followed by the
                        // two suggestions.
                        suggestions.add(0, getFormattedString(R.string.searchToast, constraint.toString()));
                    }
                    results.values = suggestions;
                    results.count = suggestions.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null) {
                        replaceAll((List<String>) results.values);
                        // A count of zero tells the list its data is gone rather than merely
                        // changed.
                        if (results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                }
            };
        }

        private class SuggestViewHolder {
            CustomThemeTextView textView;

            public SuggestViewHolder(View convertView) {
                textView = (CustomThemeTextView) convertView;
            }

            public void bindPosition(int position) {
                // Both branches set colour and icon, because recycled rows keep the previous row's
                // settings. Row 0 gets a fixed blue and no icon; other rows get the theme colour
                // and the search icon on the left.
                if (position == 0) {
                    textView.setTextColor(Color.rgb(65, 123, 187));
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    textView.setTextColorOriginal(context.getResources().getColor(R.color.normalC3));
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.srch_item_icn_glass, 0, 0, 0);
                }
                textView.setText(getItem(position));
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null && searchInput != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            manager.hideSoftInputFromWindow(searchInput.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void finish() {
        hideKeyboard();
        super.finish();
    }

    // Tab positions; tabMv and tabFifth are swapped in select mode.
    public int tabFirst = 0, tabSecond = 1, tabThird = 2, tabFourth = 3, tabMv = 4, tabFifth = 5, tabLast = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        nightMode = NeteaseMusicApplication.getInstance().getThemeConfig().isNightTheme();
        selectMode = getIntent().getBooleanExtra("searchForSelect", false);
        // An empty or missing value leaves the history empty.
        String history = AppPreferences.getPreferences().getString("searchKeywordHistory", null);
        if (StringUtils.isNotEmpty(history)) {
            searchHistory.addAll(Arrays.asList(history.split(separator)));
        }
        // The two modes use different title arrays, and the MV and fifth tabs swap positions 4 and
        // 5. getItem maps positions through these fields, so they must be set before initViewPager
        // creates the adapter.
        if (!selectMode) {
            tabTitles3 = getResources().getStringArray(R.array.searchTab);
            tabMv = 4;
            tabFifth = 5;
        } else {
            tabTitles3 = getResources().getStringArray(R.array.searchTabPostTrack);
            tabMv = 5;
            tabFifth = 4;
        }
        initViewPager();
        // Read only after the pager exists, because selectTabAnimated needs it.
        displayMvTab = getIntent().getBooleanExtra("displayMVTab", false);

        // In MV mode no default fragment is added. It is also added only on a fresh start, because
        // after recreation the fragment manager already holds the restored one under the same tag.
        if (displayMvTab) {
            selectTabAnimated(tabMv, false);
        } else if (savedInstanceState == null) {
            // The default page: search history and hot keywords, or in select mode the recently
            // played songs to pick from.
            Fragment fragment = Fragment.instantiate(this, (selectMode ? RecentPlayFragment.class : SearchHotFragment.class).getName());
            // The tag lets searchWithTab find and remove this fragment when the first search runs.
            getSupportFragmentManager().beginTransaction().add(R.id.searchResult,
                    fragment, CURRENT_FRAGMENT).commit();
        }
    }

    /**
     * Titles are set first because the adapter's page count and titles read tabTitles3.
     */
    private void initViewPager() {
        // init viewpager
        setTabTitles(tabTitles3);
        setViewPager((NeteaseMusicViewPager) findViewById(R.id.searchActivityViewPager));
        setTabStrip((PagerSlidingTabStrip) findViewById(R.id.searchActivityTab));
        tabStrip.setShouldExpand(false);

        setPagerAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
        initTabsAndPager(NeteaseMusicUtils.dpToPx(24.0F));
    }

    /**
     * With FLAG_ACTIVITY_REORDER_TO_FRONT, a running instance is brought forward and receives
     * later launches here; storing the intent keeps getIntent current.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only a non-empty keyword extra starts a search, followed by a jump to the first tab.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && !StringUtils.isEmpty(intent.getStringExtra("keyword"))) {
            search(intent.getStringExtra("keyword"));
            selectTabAnimated(tabFirst, false);
        }
    }

    /**
     * Finds a page by the tag FragmentPagerAdapter gives its fragments, built from the pager id
     * and the position; it is null until that page has been created.
     */
    private SearchResultFragment2 getSwitcherFragment(int position) {
        return (SearchResultFragment2) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.searchActivityViewPager + ":" + position);
    }

    public void search(String keyword) {
        searchWithTab(keyword, -1);
    }

    /**
     * tab is a pager index; search() passes -1, and any out-of-range value keeps the current tab.
     */
    public void searchWithTab(String keyword, int tab) {
        keyword = keyword.trim();
        addToHistory(keyword);
        // commitAllowingStateLoss avoids the exception a plain commit raises once the activity
        // state has been saved.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CURRENT_FRAGMENT);
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }

        // Switches to results mode before setting the text, so the unreachable threshold keeps the
        // new text from reopening the dropdown.
        searchView.setSubmitButtonEnabled(false);
        searchInput.setThreshold(Integer.MAX_VALUE);
        searchInput.dismissDropDown();

        setSearchText(keyword);
        if (tab >= 0 && tab < viewPager.getAdapter().getCount()) {
            selectTab(tab);
        }
        dispatchKeywordToFragment(keyword, true);
    }

    /**
     * data must be Serializable or the cast throws; the result goes to the caller of
     * startForSelect.
     */
    public void returnResult(Object data) {
        Intent result = new Intent();
        result.putExtra("returnData", (Serializable) data);
        setResult(RESULT_OK, result);
        finish();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Logs on every call; the keyboard is hidden only when the current tab's fragment exists and
     * has been reloaded.
     */
    private void dispatchKeywordToFragment(String keyword, boolean hideKeyboard) {
        LogWriter.logAction("c221");

        SearchResultFragment2 switcherFragment = getSwitcherFragment(getCurrentTab());
        if (switcherFragment != null) {
            Bundle bundle = new Bundle();
            bundle.putString("keyword", keyword.trim());
            switcherFragment.reload(bundle);
            if (hideKeyboard) {
                hideKeyboard();
            }
        }
    }

    class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each tab position maps to a fixed type code passed as the fragment's type argument;
            // a position matching no field gets -1.
            int type = -1;
            if (position == tabFirst) {
                type = 1;
            } else if (position == tabSecond) {
                type = 100;
            } else if (position == tabThird) {
                type = 10;
            } else if (position == tabMv) {
                type = 1004;
            } else if (position == tabLast) {
                type = 1002;
            } else if (position == tabFourth) {
                type = 1000;
            } else if (position == tabFifth) {
                type = 1009;
            }


            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            return (SearchResultFragment2) SearchResultFragment2.instantiate(SearchActivity.this, SearchResultFragment2.class.getName(), bundle);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and count both come from the mode's title array, so the array length sets the
            // number of tabs.
            return tabTitles3[position];
        }

        @Override
        public int getCount() {
            return tabTitles3.length;
        }
    }

    private static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // Reuses an existing instance instead of stacking a new one; the intent then arrives in
        // onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Start search activity from context.
     */
    public static void launch(Context context) {
        start(context);
    }

    public static void start(Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     * The keyword is searched and the first tab selected once the menu is built, or at once
     * through onNewIntent for a running instance.
     */
    public static void startWithKeyword(Context context, String keyword) {
        Intent intent = createIntent(context);
        intent.putExtra("keyword", keyword);
        context.startActivity(intent);
    }

    public static void startMvTab(Context context) {
        Intent intent = createIntent(context);
        intent.putExtra("displayMVTab", true);
        context.startActivity(intent);
    }

    /**
     * Clears the reorder flag so a fresh instance starts for the result; context must be an
     * Activity or the cast throws.
     */
    public static void startForSelect(Context context, int requestCode) {
        Intent intent = createIntent(context);
        intent.setFlags(0);
        intent.putExtra("searchForSelect", true);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Display no search result link.
     */
    public static void showNoResultLink(final Activity activity, PagerListView listView, final String keyword) {
        // Does nothing for a missing or finishing activity, a null list or an empty keyword.
        if (activity != null && !activity.isFinishing() && listView != null && !StringUtils.isEmpty(keyword)) {
            String text = activity.getString(R.string.foundNoMusicSearched, keyword);
            SpannableString spannableString = new SpannableString(text);
            // The link covers the last seven characters of the formatted text, so the resource
            // must end with the link words; text shorter than seven characters would give a
            // negative start.
            int start = text.length() - 7;
            int end = text.length();
            spannableString.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // The click is logged only when the host is MyPrivateCloudActivity,
                            // and it then opens search for the same keyword.
                            if (activity instanceof MyPrivateCloudActivity) {
                                LogWriter.logAction("f11m42");
                            }
                            SearchActivity.startWithKeyword(activity, keyword);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Draws the link in an opaque blue without an underline.
                            ds.setUnderlineText(false);
                            ds.setColor(0xff3774b0);
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            listView.showEmptySpannable(spannableString, true);
        }
    }
}
