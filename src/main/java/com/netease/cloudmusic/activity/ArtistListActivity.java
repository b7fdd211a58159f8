/*
 * Lists the artists of one category, filtered by initial letter, loading them a page at a time
 * from the API. onCreate checks the category extra, builds a letter-picker dialog and the main
 * list, then loads the hot-artist list, which is letter -1. Picking a letter, or tapping the empty
 * or error message, calls inflateIntoContainer. That method stores the category and letter, resets
 * the offset and the rows, retitles the screen and loads again. The list's DataLoader fetches each
 * page using those fields and advances offset by pageSize after every page.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.adapter.ArtistAdapter;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class ArtistListActivity extends MiniPlayerBaseActivity {

	/**
	 * Position 0 is the hot-artist label, positions 1 to 26 are A to Z, and the last, 27, is the
	 * "other" label; the array is built from application resources when the class loads.
	 */
	private static String[] letters = new String[] { NeteaseMusicApplication.getInstance().getResources().getString(R.string.hotArtist), "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", NeteaseMusicApplication.getInstance().getResources().getString(R.string.other) };

	/**
	 * Offset of the next page to fetch: reset to 0 for each new filter and advanced by pageSize
	 * after each loaded page.
	 */
	private int offset = 0;
	private int pageSize = 20;
	/**
	 * Passed into every fetch and read afterwards through isHasMore() to decide whether paging
	 * continues.
	 */
	private PageValue pageValue = new PageValue();

	/**
	 * category and letter hold the filter currently loaded; fetchList reads them at call time.
	 */
	private int category;
	private int letter;
	private String titleName;
	private String selectedLetter;

	private PagerListView artistListView;
	private PagerListView dialogList;
	private MaterialDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artistlist);
		// This local shadows the field, which is only set later by inflateIntoContainer at the end
		// of onCreate; a missing or non-positive category shows a toast and closes the screen
		// before any list setup.
		int category = getIntent().getIntExtra("category", 0);
		if (category <= 0) {
			com.netease.cloudmusic.ToastHelper.showToastRes(this, R.string.artistCategoryCantFind);
			finish();
			return;
		}

		titleName = getIntent().getStringExtra("titleName");
		selectedLetter = getResources().getString(R.string.hotArtist);
		getShareBitmap();

		dialogList = new PagerListView<>(this, null);
		dialogList.setNeedThemeShadow(false);
		// The picker list is limited to half the screen height.
		dialogList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDisplayMetrics().heightPixels / 2));
		dialogList.setNeedMiniPlayerStub(false);
		dialogList.setAdapter(new LetterAdapter());
		// All the letters are already in the adapter, so marking no more data stops the list from
		// asking for further pages.
		dialogList.markNoMoreData();
		dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// -1 stands for hot artists, 0 for "other", otherwise the letter's char code
				int currentLetter = -1;
				// For example, position 3 gives 'C' (67), position 0 keeps -1, and position 27,
				// the last, gives 0.
				if (position > 0 && position < letters.length - 1) {
					currentLetter = letters[position].charAt(0);
				} else if (position > 0) {
					currentLetter = 0;
				}

				// Picking the row that is already checked triggers no reload.
				if (position != ((LetterAdapter) dialogList.getRealAdapter()).getSelected()) {
					inflateIntoContainer(ArtistListActivity.this.category, currentLetter);
				}
			}
		});

		dialog = DialogHelper.createThemedBuilder(this).title(R.string.pleaseDoChoice).customView(dialogList, false).build();

		artistListView = (PagerListView) findViewById(R.id.pagerListview);
		artistListView.addEmptyToast();
		// Tapping the empty or error message retries with the current category and letter.
		artistListView.getEmptyToast().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inflateIntoContainer(ArtistListActivity.this.category, letter);
			}
		});
		artistListView.addLoadingFooter();
		artistListView.setAdapter(new ArtistAdapter(this));
		artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!titleName.equals(getString(R.string.artistType0))) {
					LogWriter.logEvent("c614");
				}
				ArtistActivity.start(ArtistListActivity.this, parent.getItemIdAtPosition(position));
			}
		});
		artistListView.setDataLoader(new PagerListView.DataLoader() {

			@Override
			public void onDataLoaded(PagerListView owner, List datas) {
				// Once the API reports no more pages, paging stops; if the adapter is still empty
				// at that point, the no-result message is shown.
				if (!pageValue.isHasMore()) {
					artistListView.markNoMoreData();
					if (artistListView.getRealAdapter().isEmpty()) {
						artistListView.showEmptyResource(R.string.noResult);
					}
				}
				// offset moves forward after every page, 0 to 20 to 40, so the next fetch asks for
				// the following 20 artists.
				offset += pageSize;
			}

			@Override
			public void onLoadError(Throwable error) {
				// An error only replaces the list with a retry message when nothing is shown yet;
				// rows already loaded stay visible.
				if (artistListView.getRealAdapter().isEmpty()) {
					artistListView.showEmptyResourceWithState(R.string.loadFailClick, true);
				}
			}

			@Override
			public List fetchList() {
				return ApiClient.getInstance().getArtistList(ArtistListActivity.this.category, letter, offset, pageSize, pageValue);
			}
		});
		inflateIntoContainer(category, -1);
	}

	private void getShareBitmap() {
		// The title reads as the category name, a dash, then the letter label, for example
		// "Title-A".
		setTitle(titleName + "-" + selectedLetter);
	}

	/**
	 * Order matters: the filter fields and offset are set and the old rows cleared before
	 * loadData, so the first fetch uses offset 0 with the new filter.
	 */
	private void inflateIntoContainer(int category, int letter) {
		this.category = category;
		this.letter = letter;
		artistListView.resetEmptyToast();
		offset = 0;
		artistListView.clearData();
		// -1 maps to the hot label, 0 to the other label, and any other value to the character
		// with that code, for example 66 to "B"; onOptionsItemSelected later matches this label
		// against letters to check the dialog row.
		selectedLetter = letter == -1 ? getResources().getString(R.string.hotArtist) : letter == 0 ? getResources().getString(R.string.other) : new String(new char[] { (char) letter });
		getShareBitmap();

		artistListView.loadData();
	}

	public static void launch(Context context, int category, String titleName) {
		start(context, category, titleName);
	}

	public static void start(Context context, int category, String titleName) {
		Intent intent = new Intent(context, ArtistListActivity.class);
		intent.putExtra("category", category);
		intent.putExtra("titleName", titleName);
		context.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 8 is the one onOptionsItemSelected handles to open the letter dialog.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 8, 0, R.string.menuSearchByArtistCategory), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 8:
			// Finds the row whose label equals the current letter label so the dialog shows it
			// checked; if none matches, row 0 (hot) is checked.
			int selected = 0;
			for (int i = 0; i < letters.length; i++) {
				if (letters[i].equals(selectedLetter)) {
					selected = i;
					break;
				}
			}
			((LetterAdapter) dialogList.getRealAdapter()).setSelected(selected);
			dialog.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	class LetterAdapter extends BaseListAdapter {

		/**
		 * Index into letters of the checked row, also compared on click to skip reloading the same
		 * filter.
		 */
		private int selected = 0;

		public void setSelected(int selected) {
			this.selected = selected;
			notifyDataSetChanged();
		}

		public int getSelected() {
			return selected;
		}

		@Override
		public Object getItem(int position) {
			return getLetter(position);
		}

		@Override
		public int getCount() {
			return letters.length;
		}

		public String getLetter(int position) {
			return letters[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			LetterViewHolder viewHolder;
			if (v == null) {
				v = LayoutInflater.from(ArtistListActivity.this).inflate(R.layout.custom_alertdialog_row, null);
				viewHolder = new LetterViewHolder(v);
				v.setTag(viewHolder);
			} else {
				viewHolder = (LetterViewHolder) v.getTag();
			}
			viewHolder.bind(getLetter(position), selected == position);
			return v;
		}

		class LetterViewHolder {
			private TextView textView;
			private ToggleButton checkBox;

			public LetterViewHolder(View v) {
				v.findViewById(R.id.menuIcon).setVisibility(View.GONE);
				textView = (TextView) v.findViewById(R.id.menuText);
				checkBox = (ToggleButton) v.findViewById(R.id.selectedIcon);
				// The check icon is drawn white and then tinted with the theme color; making it
				// unfocusable keeps row taps going to the list's item click listener.
				checkBox.setBackgroundDrawable(NeteaseMusicUtils.createIconDrawable(ArtistListActivity.this, Color.WHITE, R.drawable.lay_icn_check));
				ThemeUtils.tintDrawable(checkBox.getBackground(), NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setFocusable(false);
			}

			public void bind(String letter, boolean checked) {
				textView.setText(letter);
				checkBox.setChecked(checked);
			}
		}
	}

}
