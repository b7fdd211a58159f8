/*
 * Hosts the school picker fragment in a full-screen container and adds a search box to the
 * toolbar, which narrows that fragment's list with each keystroke. A caller may pass a latitude
 * and longitude, which are forwarded to the fragment as its arguments. Collapsing the search box
 * closes the screen, and every exit path hides the soft keyboard first. Callers start it for a
 * result with request code 10018.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.SchoolChooseFragment;
import com.netease.cloudmusic.theme.core.ThemeUtils;

public class SchoolChooseActivity extends BaseActivity {

    private AutoCompleteTextView searchInput;
    private SchoolChooseFragment schoolFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The id matters because the fragment transaction below targets R.id.container.
        content.setId(R.id.container);
        setContentView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Bundle data = null;
        // -1 marks an absent longitude. Only when a longitude is present does the fragment get
        // arguments, and latitude defaults to -1 if missing.
        double lon = getIntent().getDoubleExtra("intent_extra_key_longitude", -1);
        if (lon != -1) {
            data = new Bundle();
            data.putDouble("intent_extra_key_latitude", getIntent().getDoubleExtra("intent_extra_key_latitude", -1));
            data.putDouble("intent_extra_key_longitude", lon);
        }

        schoolFragment = (SchoolChooseFragment) Fragment.instantiate(this, SchoolChooseFragment.class.getName(), data);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, schoolFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(SchoolChooseActivity.this);
        searchView.setSubmitButtonEnabled(false);
        // SearchView's inner text field is found through its resource name at runtime, so the hint
        // can be set and the keyboard hidden later.
        searchInput = (AutoCompleteTextView) searchView.findViewById(getResources().getIdentifier("search_src_text", "id", getPackageName()));
        searchInput.setHint(R.string.inputSchoolName);
        MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.menuSearch).setIcon(R.drawable.actionbar_search);
        MenuItemCompat.setActionView(menuItem, searchView);
        // The search item is always shown and can collapse its action view; collapse is what
        // triggers the close below.
        MenuItemCompat.setShowAsAction(menuItem, (MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every text change, including clearing the text; a submit is
                // consumed and does nothing more.
                schoolFragment.filterSchools(s);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return true;
            }
        });
        ThemeUtils.applySearchViewTheme(toolbar, searchView);
        return true;
    }

    @Override
    public void finish() {
        hideSoftKeyboard();
        super.finish();
    }

    @Override
    public void goBack() {
        hideSoftKeyboard();
        super.goBack();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // searchInput is null until the options menu has been created, so an early finish skips
        // the keyboard call.
        if (imm != null && searchInput != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SchoolChooseActivity.class);
        // 10018 is the request code the calling activity sees in onActivityResult;
        // startWithLocation uses the same code.
        activity.startActivityForResult(intent, 10018);
    }

    public static void startWithLocation(Activity activity, double latitude, double longitude) {
        Intent intent = new Intent(activity, SchoolChooseActivity.class);
        intent.putExtra("intent_extra_key_latitude", latitude);
        intent.putExtra("intent_extra_key_longitude", longitude);
        activity.startActivityForResult(intent, 10018);
    }
}
