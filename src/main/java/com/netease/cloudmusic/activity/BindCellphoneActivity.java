/*
 * Hosts the phone-binding flow in a full-screen container and is started for a result under
 * request code 10004. The type extra picks the fragment: a value of 1, or no extra at all, shows
 * the binding-state fragment. Any other value shows the binding fragment with its own type
 * argument set to 3.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BindCellphoneFragment;
import com.netease.cloudmusic.fragment.BindCellphoneStateFragment;

public class BindCellphoneActivity extends ActionMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.container);
		setContentView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		if (getIntent().getIntExtra("type", 1) == 1) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, Fragment.instantiate(this, BindCellphoneStateFragment.class.getName())).commit();
		} else {
			Bundle bundle = new Bundle();
			// The fragment always receives type 3 whatever non-1 value was passed, so the caller's
			// type only chooses between the two fragments.
			bundle.putInt("type", 3);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, Fragment.instantiate(this, BindCellphoneFragment.class.getName(), bundle)).commit();
		}
	}

	@Override
	protected void inflateToolbarLayout(int resId) {
		inflateBaseLayout(resId);
	}

	public static void launch(Activity activity, int type) {
		start(activity, type);
	}

	public static void start(Activity activity, int type) {
		Intent intent = new Intent(activity, BindCellphoneActivity.class);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, 10004);
	}
}
