/*
 * Hosts the artist category screen by inflating a fixed layout and setting the header title.
 * start() uses REORDER_TO_FRONT, so an open instance is brought forward rather than a second one
 * being created.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;

public class ArtistCategoryActivity extends MiniPlayerBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist_category);
		setTitle(R.string.headerArtistCategory);
	}

	public static void start(Context context) {
		Intent startIntent = new Intent(context, ArtistCategoryActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(startIntent);
	}

}
