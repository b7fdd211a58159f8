/*
 * Shows an artist's biography as a list of heading and body pairs passed in the launching intent.
 * start() puts the list into the intent as a Serializable extra. onCreate reads it back along with
 * the artist name, loads it into an adapter and attaches it to a paging list view with a small
 * spacer footer. Each row is a String array: index 0 holds the heading and index 1 the body. A
 * null heading is replaced by a formatted default built from the artist name.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.Serializable;
import java.util.List;

public class ArtistIntroActivity extends BaseActivity {

	private String artistName;
	private List<String[]> intro;

	private PagerListView<String[]> listView;

	private View footerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pagelistview);

		listView = (PagerListView<String[]>) findViewById(R.id.pagerListview);

		artistName = getIntent().getStringExtra("artist_name");
		setTitle(getString(R.string.artistIntroTitle));
		// This cast is unchecked: the extra must hold a List of String arrays, as start() puts it,
		// and a missing extra gives null here.
		intro = (List<String[]>) getIntent().getSerializableExtra("artist_intro");
		IntroAdapter introAdapter = new IntroAdapter(this);
		introAdapter.replaceAll(intro);

		footerView = new View(this);
		footerView.setClickable(true);
		// The params start at full screen height, but the height is then overwritten to 20 dp,
		// leaving a 20 dp clickable spacer below the last row.
		footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
		footerView.getLayoutParams().height = NeteaseMusicUtils.dpToPx(20);
		footerView.requestLayout();
		listView.addFooterView(footerView);
		listView.setAdapter(introAdapter);
		listView.loadData();
	}

	public static void launch(Context context, String artistName, List<String[]> intro) {
		start(context, artistName, intro);
	}

	public static void start(Context context, String artistName, List<String[]> intro) {
		Intent startIntent = new Intent(context, ArtistIntroActivity.class);
		startIntent.putExtra("artist_name", artistName);
		// The passed List must itself be Serializable, such as an ArrayList, otherwise this cast
		// throws ClassCastException.
		startIntent.putExtra("artist_intro", (Serializable) intro);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(startIntent);
	}

	class IntroAdapter extends BaseListAdapter<String[]> {

		public IntroAdapter(Context context) {
			super(context);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; every item reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			IntroViewHolder holder;
			// A recycled view without a holder tag is inflated afresh rather than cast, so only
			// views this adapter created are reused.
			if (v == null || v.getTag() == null) {
				v = LayoutInflater.from(context).inflate(R.layout.artist_intro_item, null);
				holder = new IntroViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (IntroViewHolder) v.getTag();
			}
			holder.bind(position);
			return v;
		}

		private class IntroViewHolder {
			private TextView titleView;
			private TextView contentView;

			public IntroViewHolder(View v) {
				titleView = (TextView) v.findViewById(R.id.artistIntroTitle);
				contentView = (TextView) v.findViewById(R.id.artistIntroContent);
			}

			public void bind(int position) {
				String title = getItem(position)[0];
				// A null heading falls back to the artistIntro string formatted with artistName;
				// the heading is trimmed, but the body is shown as is.
				if (title == null) {
					title = getFormattedString(R.string.artistIntro, artistName);
				}
				titleView.setText(title.trim());
				contentView.setText(getItem(position)[1]);
			}
		}

	}
}
