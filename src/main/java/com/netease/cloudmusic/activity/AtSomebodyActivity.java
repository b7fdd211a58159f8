/*
 * Lets the user pick someone to mention by filtering a list held in an embedded fragment through a
 * search box in the toolbar. onCreate finds the fragment from the layout. onCreateOptionsMenu
 * builds a SearchView, expands it at once and forwards every text change to the fragment's filter.
 * Collapsing the search view closes the screen, and both finish and the toolbar back action first
 * hide the soft keyboard tied to the search text field.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.AtSomeBodyFragment;
import com.netease.cloudmusic.theme.core.ThemeUtils;

public class AtSomebodyActivity extends BaseActivity {

	private AtSomeBodyFragment fragment;

	private SearchView searchView;
	private AutoCompleteTextView searchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_at_somebody);
		setTitle(R.string.atSomebody);

		// The fragment must be present in the layout under this id, because text changes call it
		// without a null check.
		fragment = (AtSomeBodyFragment) getSupportFragmentManager().findFragmentById(R.id.atSomeBodyFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		searchView = new SearchView(this);
		searchView.setSubmitButtonEnabled(false);
		// Looks up the SearchView's inner text field by its resource name within the app package
		// in order to set the hint; the cast assumes that view is an AutoCompleteTextView.
		int id = getResources().getIdentifier("search_src_text", "id", getPackageName());
		searchText = (AutoCompleteTextView) searchView.findViewById(id);
		searchText.setHint(R.string.doInputName);
		MenuItem searchViewMenu = menu.add(Menu.NONE, 1, 0, R.string.menuSearch).setIcon(R.drawable.actionbar_search);
		MenuItemCompat.setActionView(searchViewMenu, searchView);
		MenuItemCompat.setShowAsAction(searchViewMenu, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit is consumed and does nothing, because filtering already happens on every
				// text change.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				fragment.filterEntries(newText);
				return true;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchViewMenu, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search view ends the screen, since searching is its only mode.
				AtSomebodyActivity.this.finish();
				return true;
			}
		});
		// The search field is expanded immediately, so it is already open when the screen appears.
		MenuItemCompat.expandActionView(searchViewMenu);
		ThemeUtils.applySearchViewTheme(toolbar, searchView);
		return true;
	}

	@Override
	public void finish() {
		onHasMusic();
		super.finish();
	}

	@Override
	public void onToolbarBack() {
		onHasMusic();
		super.onToolbarBack();
	}

	/**
	 * searchText stays null until the menu has been created, so finishing before that skips hiding
	 * the keyboard.
	 */
	private void onHasMusic() {
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null && searchText != null) {
			inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, AtSomebodyActivity.class);
	}

}
