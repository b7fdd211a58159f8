/*
 * Hosts a login fragment in a full-screen container to bind another account. Both launch paths
 * pass an action type and an account type as extras. onCreate copies them into the fragment's
 * arguments, using 0 and -1 when they are absent. start() sends action type 4 as a plain launch,
 * while startForResult sends 2 and waits for a result under request code 10011.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.WebLoginFragment2;

public class BindAccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout container = new FrameLayout(this);
		// The container needs this id so the fragment transaction's replace can target it.
		container.setId(R.id.container);
		setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Intent intent = getIntent();
		Bundle args = new Bundle();
		args.putInt("action_type", intent.getIntExtra("action_type", 0));
		args.putInt("account_type", intent.getIntExtra("account_type", -1));

		getSupportFragmentManager().beginTransaction().replace(R.id.container, Fragment.instantiate(this, WebLoginFragment2.class.getName(), args)).commit();
	}

	@Override
	protected boolean fitsStatusBar() {
		return true;
	}

	public static void start(Context context, int type) {
		Intent intent = new Intent(context, BindAccountActivity.class);
		intent.putExtra("action_type", 4);
		intent.putExtra("account_type", type);
		context.startActivity(intent);
	}

	public static void launch(Object thiz, int type) {
		startForResult(thiz, type);
	}

	public static void startForResult(Object thiz, int type) {
		// Accepts either an Activity or a support Fragment, and any other object starts nothing;
		// with a Fragment, the result is delivered to that fragment's onActivityResult.
		if (thiz instanceof Activity) {
			Activity activity = (Activity) thiz;
			Intent intent = new Intent(activity, BindAccountActivity.class);
			intent.putExtra("action_type", 2);
			intent.putExtra("account_type", type);
			activity.startActivityForResult(intent, 10011);
		} else if (thiz instanceof Fragment) {
			Fragment fragment = (Fragment) thiz;
			Intent intent = new Intent(fragment.getActivity(), BindAccountActivity.class);
			intent.putExtra("action_type", 2);
			intent.putExtra("account_type", type);
			fragment.startActivityForResult(intent, 10011);
		}
	}
}
