/*
 * Hosts an ImportMusicFragment declared in the layout and feeds it import updates that arrive as
 * local broadcasts. Both receivers are built in the constructor, registered in onCreate and
 * unregistered in onDestroy, so they deliver only while the activity lives. Back navigation first
 * unwinds the fragment back stack; when the web login page is on top, back steps through its
 * WebView history before leaving.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ImportMusicFragment;
import com.netease.cloudmusic.fragment.WebLoginFragment;

public class ImportMusicActivity extends BaseActivity {
	private ImportMusicFragment fragment;
	private BroadcastReceiver progressReceiver;
	private BroadcastReceiver stateReceiver;

	public ImportMusicActivity() {
		super();
		// Looks the fragment up again on every broadcast and passes the "type" extra (0 when
		// absent), the "action" string and the serializable "data" extra.
		progressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ImportMusicFragment fragment = (ImportMusicFragment) getSupportFragmentManager().findFragmentById(R.id.importMusicFragment);
				if (fragment != null) {
					fragment.onImportProgressChanged(intent.getIntExtra("type", 0), intent.getStringExtra("action"), intent.getSerializableExtra("data"));
				}
			}
		};

		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Uses the fragment cached in onCreate rather than a fresh lookup, and ignores the
				// broadcast if that lookup found nothing.
				if (fragment!=null) {
					fragment.onImportStateChanged();
				}
			}
		};
	}

	@Override
	protected boolean hasToolbar() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_music);
		setTitle(R.string.headerTitleImportPlayList);
		fragment=(ImportMusicFragment)getSupportFragmentManager().findFragmentById(R.id.importMusicFragment);
		LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("com.netease.cloudmusic.action..IMPORT_PROGRESS_CHANGED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter("com.netease.cloudmusic.action.IMPORT_MUSIC_STATE_CHANGED"));
	}

	@Override
	public void onNavigateBack() {
		// A pushed fragment, such as the web login page, is popped before the activity itself is
		// left.
		if (getSupportFragmentManager().getBackStackEntryCount()>0) {
			getSupportFragmentManager().popBackStack();
		} else {
			super.onNavigateBack();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
	}

	@Override
	public void onBackPressed() {
		// When a fragment is on the back stack and it is the tagged web login page whose WebView
		// has history, back goes to the previous web page and is consumed; otherwise normal back
		// handling runs.
		if (getSupportFragmentManager().getBackStackEntryCount()>0) {
			WebLoginFragment webLoginFragment = (WebLoginFragment) getSupportFragmentManager().findFragmentByTag("ExternalLoginToImportMusicFragmentTag");
			if (webLoginFragment != null) {
				WebView webView = webLoginFragment.getWebView();
				if (webView != null) {
					if (webView.canGoBack()) {
						webView.goBack();
						return;
					}
				}
			}
		}
		super.onBackPressed();
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, ImportMusicActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
}
