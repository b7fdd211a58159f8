/*
 * Hosts a comment fragment under an inserted toolbar, plus a separate fragment that renders one
 * comment as a share image. Subclasses must assign contentFragment in setupContent, which onCreate
 * runs before the first reload from the intent extras. Later reloads come from onNewIntent, and
 * from onResume once each time needsReload is set. Back presses go to the fragment first, to close
 * the emotion panel or hide the keyboard.
 */
package com.netease.cloudmusic.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.AbstractCommentFragment;
import com.netease.cloudmusic.fragment.ShareCommentFragment;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.xjy.android.image.listener.CommentListener;

public abstract class BaseCommentActivity extends BaseActivity implements ShareDialog.ShareCallback {
	protected AbstractCommentFragment contentFragment;
	/**
	 * onResume reloads once while this is set and then clears it.
	 */
	protected boolean needsReload;
	private ShareCommentFragment commentFragment;

	@Override
	public void onBackPressed() {
		if (contentFragment != null) {
			// Back first closes an open emotion panel; only then does it reach the default.
			if (!contentFragment.hideEmotionPanel()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void refresh() {
		if(contentFragment!=null){
			contentFragment.rebindViewsNow();
		}
	}
	
	@Override
	protected void onSetContentLayout(int layoutId) {
		View v = getLayoutInflater().inflate(layoutId, null);
		initToolbar();
		super.setContentView(v);
		RelativeLayout content = (RelativeLayout) v;
		// The root must be a RelativeLayout. Inserting the toolbar at index 1 turns children [X, Y]
		// into [X, toolbar, Y], so the layout's own second child ends up at index 2.
		content.addView(toolbar, 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.getToolbarHeight(this)));
		// the layout's own content goes below the toolbar
		RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) content.getChildAt(2).getLayoutParams();
		contentParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupContent must set contentFragment before reloadContent uses it.
		setupContent();
		reloadContent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(needsReload){
			reloadContent();
			needsReload = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes reloadContent read the new extras instead of the ones
		// the activity was created with.
		setIntent(intent);
		reloadContent();
	}
	
	protected abstract void setupContent();
	
	private void reloadContent(){
		if(getIntent() != null){
			contentFragment.reload(getIntent().getExtras());
		}
	}

	@Override
	public void handleBackPressed() {
		if (contentFragment!=null) {
			contentFragment.hideKeyboard();
		}
		super.handleBackPressed();
	}

	@Override
	public void prepareCommentImage(Comment comment, CommentListener listener) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("comment", comment);

		// The share fragment is created and placed in R.id.container only on the first call; later
		// calls reuse it, swapping in the new listener and reloading it with the new comment.
		if (commentFragment == null) {
			commentFragment = (ShareCommentFragment) Fragment.instantiate(BaseCommentActivity.this, ShareCommentFragment.class.getName(), bundle);
			commentFragment.setCallback(listener); 
			getSupportFragmentManager().beginTransaction().replace(R.id.container, commentFragment).commit(); 
		} else {
			commentFragment.setCallback(listener); 
			commentFragment.reload(bundle); 
		}
	}

	@Override
	public Bitmap getShareBitmap() {
		// Reads from the fragment made by prepareCommentImage, so that call must come first.
		return commentFragment.captureBitmap();
	}

}
