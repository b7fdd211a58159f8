/*
 * Shows artist billboards as swipeable tabs, with one fragment per tab. onCreate builds the pager
 * from a titles array and an adapter, then selects the tab index carried in the SELECT_PAGE_INDEX
 * extra. onNewIntent does the same when an existing instance is brought back to front. The adapter
 * gives each fragment a billboard type derived from its position, and every page change is logged
 * and that tab's fragment refreshed.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ArtistBillboardFragment;
import com.netease.cloudmusic.fragment.BaseBillboardFragment;
import com.netease.cloudmusic.utils.LogWriter;

public class ArtistBillboardActivity extends TabPagerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTabPager(R.string.cloudmusicArtistBillboard, R.array.newMusicType, new BillboardPagerAdapter(getSupportFragmentManager()));
		// The default of 0 opens the first tab whenever no index is passed, which is always the
		// case for launches through start().
		selectedTab = getIntent().getIntExtra("SELECT_PAGE_INDEX", 0);
		selectTab(selectedTab);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int index = intent.getIntExtra("SELECT_PAGE_INDEX", 0);
		// The tab only switches when the requested index differs from the shown one, so re-sending
		// the current index leaves the pager alone.
		if (index != getCurrentTab()) {
			selectedTab = index;
			selectTab(selectedTab);
		}
	}

	// Maps the tab position to the billboard type passed to the fragment
	private int mapPageType(int index) {
		// Tab positions 1 to 3 map to types 2 to 4, and position 0 or any later position falls
		// back to type 1; for example, position 2 gives type 3.
		switch (index) {
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		default:
			return 1;
		}
	}

	class BillboardPagerAdapter extends FragmentPagerAdapter {

		public BillboardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// The fragment reads its billboard type from this argument bundle, which
			// Fragment.instantiate attaches as the fragment's arguments.
			args.putInt(BaseBillboardFragment.BILLBOARD_TYPE_KEY, mapPageType(position));
			return Fragment.instantiate(ArtistBillboardActivity.this, ArtistBillboardFragment.class.getName(), args);
		}

		@Override
		public int getCount() {
			// The tab count follows the titles array, so any title past position 3 still gets
			// billboard type 1 from mapPageType.
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

	}

	public static void start(Context context) {
		Intent startIntent = new Intent(context, ArtistBillboardActivity.class);
		// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one, and
		// that instance then receives onNewIntent with index 0.
		startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(startIntent);
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);

		LogWriter.logWithType(null, "page", new Object[] { "type", "toplist", "value", tabTitles[position] });
		refreshTabFragment(position);
	}
}
