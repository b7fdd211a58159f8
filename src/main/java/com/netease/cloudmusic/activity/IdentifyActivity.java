/*
 * Hosts a two-tab pager for song recognition. Tab 0 holds an IdentifyFragment that listens and
 * matches songs, and tab 1 holds a history fragment that receives results through
 * IdentifyResultCallback. Matches reported to onSongsMatched are forwarded to tab 1, and moving to
 * tab 1 cancels any recognition running on tab 0. Leaving the screen, by a back press or when
 * identification finishes, always goes through bindViews. The first time, it offers to add a
 * launcher shortcut; after that it finishes at once.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.IdentifyFragment;
import com.netease.cloudmusic.fragment.IdentifyHistoryFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.List;

public class IdentifyActivity extends TabPagerActivity implements IdentifyFragment.IdentifyCallback {
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Tabs are set up after onCreate has already built the pager through setupTabPager.
		setupTabs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title, the tab titles array and the adapter are handed to the base pager; the
		// adapter decides which fragment each position shows.
		setupTabPager(R.string.headerTitleSongIdentify,R.array.identify, new IdentifyPagerAdapter(getSupportFragmentManager()));
		// Only on exactly API level 18 is swiping between the tabs turned off.
		if (Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN_MR2){
			viewPager.setPagingEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// On the recognition tab, a back press first dismisses a shown result and returns to the
		// identify-again state instead of leaving.
		if (getCurrentTab()==0) {
			// The object returned for tab 0 is cast to IdentifyFragment; a null result falls
			// through to leaving.
			IdentifyFragment fragment=(IdentifyFragment)setPlaylistButtonVisibility(0);
			if (fragment!=null&&fragment.isShowingResult()) {
				fragment.showIdentifyAgain();
				return;
			}
		}
		// Leaving runs through bindViews, which may show the shortcut prompt before finishing.
		bindViews();
	}

	@Override
	public void onIdentifyFinished() {
		bindViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only tab 1 gets the clear item, with id 1; onPageSelected invalidates the menu so this
		// runs again on each tab change.
		if (getCurrentTab() == 1) {
			MenuItem miFavor = menu.add(0, 1, 1, R.string.menuClear);
			MenuItemCompat.setShowAsAction(miFavor, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 1 is the clear item added above; it is passed on to the tab 1 fragment as
		// onIdentifyFinished.
		if (item.getItemId() == 1) {
			IdentifyResultCallback callback=(IdentifyResultCallback)setPlaylistButtonVisibility(1);
			if (callback!=null) {
				callback.onIdentifyFinished();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the launcher broadcast that installs a home screen shortcut. The shortcut opens
	 * RedirectActivity with the app scheme URI ending in "identify", and the "duplicate" extra set
	 * to false asks the launcher not to add a second copy.
	 */
	public static Intent createShortcutIntent(Context context){
		Intent shortcutIntent = new Intent(context, RedirectActivity.class);
		shortcutIntent.setData(Uri.parse(AppConstants.APP_SCHEME + "://identify"));

		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra("duplicate", false);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.melodyIdentify));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.identify_widget_icn));
		return intent;
	}

	// Offers once to create a home screen shortcut, then finishes
	private void setupTabs() {
		// Delegates straight to the base class default tab setup.
		setupDefaultTabs();
	}

	private void bindViews() {
		SharedPreferences prefs = AppPreferences.getPreferences();
		// The flag is written before the dialog is shown, so the prompt appears at most once, even
		// if it is dismissed without a choice; both buttons and the already-prompted branch end in
		// finish.
		if(!prefs.getBoolean("createdIdentifyShortcut", false)){
			LogWriter.logEvent("c2241");
			prefs.edit().putBoolean("createdIdentifyShortcut", true).commit();
			DialogHelper.showActionDialog(this, R.string.whetherCreateIdentifyShortcutTitle, R.string.whetherCreateIdentifyShortcutContent, R.string.doCreate, R.string.cancel, new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					LogWriter.logEvent("c2242");
					sendBroadcast(createShortcutIntent(IdentifyActivity.this));
					finish();
				}

				@Override
				public void onNegative(MaterialDialog dialog) {
					finish();
				}
			}, true);
		} else {
			finish();
		}
	}

	@Override
	public void setMiniBarVisible(boolean visible) {
		// The argument is ignored, so the mini player bar is always hidden on this screen.
		super.setMiniBarVisible(false);
	}

	class IdentifyPagerAdapter extends FragmentPagerAdapter {
		public IdentifyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 1 gets the history fragment; every other position creates a fresh
			// IdentifyFragment with no arguments.
			Fragment fragment;
				switch (position) {
				case 1:
					fragment= Fragment.instantiate(IdentifyActivity.this,IdentifyHistoryFragment.class.getName(), null);
					break;
				default:
					fragment=Fragment.instantiate(IdentifyActivity.this,IdentifyFragment.class.getName(), null);
					break;
				}
			return fragment;
		}

		@Override
		public int getCount() {
			// Tab count follows tabTitles, so it has to agree with the positions handled in
			// getItem.
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}

	public static void launchIdentify(Context context) {
		start(context);
	}

	/**
	 * REORDER_TO_FRONT brings an existing instance of this activity forward instead of stacking a
	 * new one.
	 */
	public static void start(Context context) {
		Intent intent=new Intent(context,IdentifyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// Forces onCreateOptionsMenu to run again so the clear item tracks the current tab.
		invalidateOptionsMenu();
		if (position==0){
			LogWriter.logEvent("c243");
		}else{
			LogWriter.logEvent("c244");
			// On moving to the history tab, the tab is refreshed and any recognition still running
			// on tab 0 is cancelled.
			refreshTabFragment(position);
			IdentifyFragment fragment=(IdentifyFragment)setPlaylistButtonVisibility(0);
			if (fragment!=null){
				fragment.cancelIdentify();
			}
		}
	}

	@Override
	public void onSongsMatched(List<MusicInfo> infoList) {
		// Matched songs are forwarded to the tab 1 fragment; if that fragment is not available,
		// the list is dropped.
		IdentifyResultCallback callback=(IdentifyResultCallback)setPlaylistButtonVisibility(1);
		if (callback !=null) {
			callback.onMusicInfoReceived(infoList);
		}
	}

	/**
	 * Implemented by the fragment on tab 1; it is called for the clear menu action and with each
	 * list of matched songs.
	 */
	public interface IdentifyResultCallback{
		public void onIdentifyFinished();

		public void onMusicInfoReceived(List<MusicInfo> infoList);
	}
}
