/*
 * Runs a topic search screen in which a toolbar SearchView decides which fragment fills the
 * container. On first creation a search fragment is added. Typing non-blank text then adds a
 * result list fragment on the back stack, or reloads the one already shown, and clearing the text
 * pops it again. Back pops that back stack before leaving, and collapsing the search item finishes
 * the activity. When launched through createSelectIntent, setResultTrack returns a chosen
 * TrackActivity to the caller.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.TrackActivityListFragment;
import com.netease.cloudmusic.fragment.TrackActivitySearchFragment;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class TrackActivitySearchActivity extends BaseActivity {
    private SearchView searchView;
    private TrackActivityListFragment searchResultFragment;
    private TrackActivitySearchFragment searchFragment;
    /**
     * Read from the SHOULD_EXPAND extra in onCreate; when true, onCreateOptionsMenu expands the
     * search item straight away.
     */
    private boolean shouldExpand = false;
    /**
     * Comes from the FOR_SELECT extra, which only createSelectIntent sets; it picks the input hint
     * and is exposed through isForSelect.
     */
    private boolean forSelect = false;
    /**
     * Stays null until onCreateOptionsMenu runs; hideKeyboard needs it for a window token and does
     * nothing while it is null.
     */
    private AutoCompleteTextView searchInput;

    public boolean isForSelect() {
        return forSelect;
    }

    @Override
    public void goBack() {
        // A result fragment pushed by onQueryTextChange is popped first, so back returns to the
        // search fragment instead of leaving the screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.goBack();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through goBack so it follows the same pop-or-leave rule.
        this.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldExpand = getIntent().getBooleanExtra("SHOULD_EXPAND", false);
        forSelect = getIntent().getBooleanExtra("FOR_SELECT", false);
        setTitle(R.string.moreActivity);
        setContentView(R.layout.activity_track_activity_search_rcmd);
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // Restored fragments are already in the container; track the top one.
            Fragment restored = fm.findFragmentById(R.id.fragmentContainer);
            if (restored instanceof TrackActivityListFragment) {
                searchResultFragment = (TrackActivityListFragment) restored;
            } else if (restored instanceof TrackActivitySearchFragment) {
                searchFragment = (TrackActivitySearchFragment) restored;
            }
            // Returning here skips the add below, which would otherwise put a new search fragment
            // on top of the restored ones.
            return;
        }
        searchFragment = (TrackActivitySearchFragment) TrackActivitySearchFragment.instantiate(this,
                TrackActivitySearchFragment.class.getName());

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragmentContainer, searchFragment, null);
        // commitAllowingStateLoss lets the add go through even after state has been saved, at the
        // cost of that change not being kept on a later restore.
        ft.commitAllowingStateLoss();
    }

    private boolean isSearchFragmentAdded() {
        // True only when a result fragment exists, is attached and still has an activity; this
        // decides whether typing adds or reloads, and whether clearing the text pops.
        return searchResultFragment != null && searchResultFragment.isAdded()
                && searchResultFragment.getActivity() != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(false);

        // The SearchView's inner text field is looked up by its framework resource name
        int inputFieldResId = getResources().getIdentifier("search_src_text", "id", getPackageName());
        // The view found is cast to AutoCompleteTextView; the next lines give it a hint that
        // depends on forSelect, a left topic icon tinted with the theme icon colour, and a 3 dp
        // left padding.
        searchInput = (AutoCompleteTextView) searchView.findViewById(inputFieldResId);
        searchInput.setHint(forSelect ? R.string.topicSearchHint : R.string.topicSearchMoreHint);
        Drawable topicIcon = NeteaseMusicApplication.getInstance().getResources()
                .getDrawable(R.drawable.topbar_icn_topic);
        ThemeUtils.tintDrawable(topicIcon, getThemeHelper().getIconColor());
        searchInput.setCompoundDrawablesWithIntrinsicBounds(topicIcon, null, null, null);
        searchInput.setPadding(NeteaseMusicUtils.dpToPx(3.0F), searchInput.getPaddingTop(), searchInput.getPaddingRight(),
                searchInput.getPaddingBottom());

        // Group 0, item id 1, order 0, with the search icon shown while collapsed.
        MenuItem item = menu.add(0, 1, 0, R.string.menuSearch).setIcon(R.drawable.actionbar_search);

        MenuItemCompat.setActionView(item, searchView);
        // COLLAPSE_ACTION_VIEW lets the item fold back into its icon, which fires
        // onMenuItemActionCollapse below.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed and does nothing more, so searching happens only in
                // onQueryTextChange as the user types.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // For example "  rock " is passed on as "rock" under QUERY_KEY, while "   " counts
                // as blank and goes to the pop branch.
                if (StringUtils.isNotBlank(newText)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("QUERY_KEY", newText.trim());

                    if (!isSearchFragmentAdded()) {
                        searchResultFragment = (TrackActivityListFragment) TrackActivityListFragment.instantiate(
                                TrackActivitySearchActivity.this, TrackActivityListFragment.class.getName(), bundle);

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.fragmentContainer, searchResultFragment, null);
                        // Putting the result fragment on the back stack is what lets popBackStack,
                        // here and in goBack, remove it again.
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    } else {
                        // An attached result fragment is reused with the new query rather than
                        // another being stacked on each keystroke.
                        searchResultFragment.reload(bundle);
                    }
                } else {
                    if (isSearchFragmentAdded()) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
                return true;
            }

        });

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (toolbar != null) {
                    // Posting waits until the toolbar has handled the expansion before theming;
                    // the isFinishing check skips this if the activity is closing by then.
                    toolbar.post(new Runnable() {
                        public void run() {
                            if (!isFinishing()) {
                                ThemeUtils.applySearchViewTheme(toolbar, searchView);
                            }
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (isSearchFragmentAdded()) {
                    // Collapsing the search closes the whole screen in both branches, and the
                    // overridden finish also hides the keyboard; returning false tells the menu
                    // item not to collapse.
                    TrackActivitySearchActivity.this.finish();
                } else {
                    TrackActivitySearchActivity.this.finish();
                }
                return false;
            }
        });

        if (shouldExpand) {
            MenuItemCompat.expandActionView(item);
        }

        // Themes the SearchView once when the menu is built, whether or not it was expanded above.
        ThemeUtils.applySearchViewTheme(toolbar, searchView);
        return true;
    }

    /**
     * Starts in browse mode: FOR_SELECT is not put in the intent, so forSelect stays false.
     */
    public static void start(Context context, boolean shouldExpand) {
        Intent intent = new Intent(context, TrackActivitySearchActivity.class);
        intent.putExtra("SHOULD_EXPAND", shouldExpand);
        context.startActivity(intent);
    }

    /**
     * Returns the intent instead of starting it, so the caller can launch it for a result and read
     * selectedTrackActivity.
     */
    public static Intent createSelectIntent(Context context, boolean shouldExpand) {
        Intent intent = new Intent(context, TrackActivitySearchActivity.class);
        intent.putExtra("SHOULD_EXPAND", shouldExpand);
        intent.putExtra("FOR_SELECT", true);
        return intent;
    }

    /**
     * Hands the chosen item back under "selectedTrackActivity" with RESULT_OK and closes; the
     * overridden finish hides the keyboard first.
     */
    public void setResultTrack(TrackActivity trackActivity) {
        Intent result = new Intent();
        result.putExtra("selectedTrackActivity", trackActivity);
        setResult(RESULT_OK, result);
        finish();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both may be null: the service lookup can fail, and searchInput is only set once the
        // options menu exists.
        if (imm != null && searchInput != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    @Override
    public void finish() {
        // Hiding the keyboard here covers closing through collapse, setResultTrack, and any other
        // call to finish.
        hideKeyboard();
        super.finish();
    }
}
