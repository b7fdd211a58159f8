/*
 * Lets the user edit a short text and share it, with an image, through a bound account. start()
 * puts the text, image URL, link and share target in the Intent and hands the bitmap over in a
 * static field. onCreate() shows the image and a live count of remaining characters, and onStart()
 * opens the keyboard. The share menu item checks the length and runs ShareTask, which posts in the
 * background with the stored token. onResult() then shows a toast and closes the screen on
 * success.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.module.binding.ShareApi;
import com.netease.cloudmusic.module.poststatus.ShareStatusTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 分享到第三方平台
 * 
 */
public class ExternalShareActivity extends BaseActivity {

	private EditText contentEdit;
	private int targetType;
	/**
	 * Text that start() passed in. ShareTask merges it with the edited text through
	 * buildShareText, so it is not the same as the edit box contents.
	 */
	private String content;
	private String imageUrl;
	/**
	 * Bitmap taken from sharedBitmap. When it is non-null it is shown as the preview and, for
	 * target 2, makes ShareTask call the image share method.
	 */
	private Bitmap image;
	/**
	 * The running share, if any, so that a second tap on share can cancel it first.
	 */
	private ShareTask shareTask;
	private String url;
	private int resType;
	
	/**
	 * Static because start() passes the bitmap outside the Intent. Only one bitmap can be pending,
	 * and a second start() before onCreate replaces the first.
	 */
	private static Bitmap sharedBitmap;// 由 start() 传入的图片
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		targetType = i.getIntExtra("target", 0);
		// Defaults to Integer.MIN_VALUE so that a missing extra can never equal 19 in
		// onResult().
		resType = i.getIntExtra("res_type", Integer.MIN_VALUE);
		content = i.getStringExtra("content");
		imageUrl = i.getStringExtra("img_url");
		image = sharedBitmap;
		// Clearing the field right after reading it keeps the static reference from holding the
		// bitmap after this activity is created.
		sharedBitmap = null;
		url = i.getStringExtra("url");
		// Target 2 gets its own title; every other target uses the app name.
		setTitle(targetType == 2 ? R.string.share2SinaWeibo : R.string.appName);
		setContentView(R.layout.activity_external_share);
		contentEdit = (EditText) findViewById(R.id.content);
		SimpleDraweeView imageView = (SimpleDraweeView) findViewById(android.support.design.R.id.image);
		final TextView remainCountTextView = (TextView) findViewById(R.id.remainCount);		
		// 设置颜色
		ThemeResourceManager tm = ThemeResourceManager.getInstance();
		boolean isNight = tm.isNightMode();
		int textColor = isNight ? tm.getNightColor(0xff333333) : 0xff333333;
		final int remainCountNormalColor = isNight ? tm.getNightColor(0xff888888) : 0xff888888;
		int backgroundColor = isNight ? tm.getNightColor(0xffffffff) : 0xffffffff;
		final int remainCountOverLimitColor = isNight ? tm.getNightColor(0xffce3d3e) : 0xffce3d3e;
		contentEdit.setTextColor(textColor);
		remainCountTextView.setTextColor(remainCountNormalColor);
		remainCountTextView.setBackgroundColor(backgroundColor);
		remainCountTextView.setPadding(0, 0, NeteaseMusicUtils.dpToPx(10.0f), 0);
		contentEdit.addTextChangedListener(new TextWatcher() {

			private int selection;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Records where the caret should sit after the edit: the start of the change plus
				// the number of inserted characters.
				selection = start + after;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Restores the caret from beforeTextChanged so it stays just after the text the
				// user typed.
				contentEdit.setSelection(selection);
				// Remaining count is 140 minus the trimmed length, counted with countWeiboLength
				// for target 2. For example, 150 characters gives -10, shown in the over-limit
				// colour with a toast.
				int length = 140;
				String content = s.toString().trim();
				length -= targetType == 2 ? ShareStatusTask.countWeiboLength(content) : content.length();
				remainCountTextView.setText("" + length);
				if (length >= 0) {
					remainCountTextView.setTextColor(remainCountNormalColor);
				} else {
					remainCountTextView.setTextColor(remainCountOverLimitColor);
					// This toast fires on every change while the text is still over the limit.
					PlaybackDialogs.showToast(ExternalShareActivity.this, R.string.inputLengthOverLimit);
				}
			}
		});
		if(isNight){
			// In night mode a translucent black overlay dims the image.
			imageView.getHierarchy().setOverlayImage(new ColorDrawable(0x4d000000));
		}
		if (image != null) {
			// A passed-in bitmap is shown directly as the placeholder, and the URL is not loaded.
			// The URL is loaded only when there is no bitmap.
			imageView.getHierarchy().setPlaceholderImage(new BitmapDrawable(getResources(), image), ScalingUtils.ScaleType.CENTER_INSIDE);
		} else {
			FrescoImageHelper.loadImage(imageView, imageUrl);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Asks for the soft keyboard after 300 ms, which gives the edit box time to be laid out
		// and focused.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Cancels the timer first so its thread ends after this one run. The task then
				// returns early if the activity is already finishing.
				timer.cancel();
				if (isFinishing()) {
					return;
				}
				InputMethodManager imm = (InputMethodManager) NeteaseMusicApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(contentEdit, 0);
			}
		}, 300);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id 0 set here is the id that onOptionsItemSelected handles as share.
		MenuItem item = menu.add(0, 0, 0, getText(R.string.menuShare));
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			String content = contentEdit.getText().toString().trim();
			int length = targetType == 2 ? ShareStatusTask.countWeiboLength(content) : content.length();
			// Applies the same 140 limit and counting rule as the text watcher, so over-long text
			// is never sent.
			if (length > 140) {
				PlaybackDialogs.showToast(this, R.string.inputLengthOverLimit);
				return true;
			}
			// Cancels any earlier share before starting a new one, so only the latest tap posts.
			if(shareTask != null) {
				shareTask.cancel(true);
			}
			shareTask = new ShareTask(ExternalShareActivity.this);
			shareTask.doExecute(content);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns 1 for success, 2 when the account must be bound again, and any other value for
	 * failure. onResult turns each of these into a toast.
	 */
	class ShareTask extends NeteaseAsyncTask<String, Void, Integer> {
		
		public ShareTask(Context context) {
			super(context, "");
		}

		@Override
		protected Integer doInBackground(String... params) {
			// 3 is the result when there is no token or the target is not 2 or 3; onResult()
			// reports it as a failure.
			int ret = 3;
			String content = params[0];
			long now = System.currentTimeMillis();
			if(targetType == 2) {
				OAuthToken token = AccountBindingHelper.getToken(2);
				if (token != null) {
					// For target 2 an expired token is cleared and the task returns 2 without
					// trying to refresh it.
					if (token.getExpiresTime() < now) {
						AccountBindingHelper.clearToken(token);
						return 2;
					}
					// 图片分享
					if (image != null) {
						// Combines the link, the passed-in text and the edited text into the text
						// that is posted.
						content = ShareStatusTask.buildShareText(url, ExternalShareActivity.this.content, content, targetType, true, null);
						// If the combined text is empty, a default share-image string is posted
						// instead.
						if (TextUtils.isEmpty(content)) {
							content = ExternalShareActivity.this.getString(R.string.shareImage);
						}
						ret = ShareApi.shareImageToSina(content, imageUrl, image, token);
					} else {
						content = ShareStatusTask.buildShareText(url, ExternalShareActivity.this.content, content, targetType, true, null);
						ret = ShareApi.shareToSina(content, null, imageUrl, token);
					}
				}
			} else if(targetType == 3) {
				OAuthToken token = AccountBindingHelper.getToken(3);
				if (token != null) {
					// For target 3 an expired token is refreshed. The task stops with 2 only when
					// the refresh itself returns 2; otherwise it goes on to share.
					if(token.getExpiresTime() < now && AccountBindingHelper.refreshToken(token, 3) == 2) {
						return 2;
					}
					// 图片分享
					content = ShareStatusTask.buildShareText(url, ExternalShareActivity.this.content, content, targetType, true, null);
					ret = ShareApi.shareToTencent(content, imageUrl, image, token);
				}
			}
			return ret;
		}

		@Override
		protected void onResult(Integer ret) {
			// Only success closes the screen, so after a failure the user keeps the edited text
			// and can try again.
			if (ret == 1) {
				PlaybackDialogs.showToast(NeteaseMusicApplication.getInstance(), R.string.shareSuccess);
				// res_type 19 also reports the share back to EmbedBrowserActivity with the tag
				// "wb".
				if (resType == 19) {
					EmbedBrowserActivity.onShareSuccess(context, "wb");
				}
				ExternalShareActivity.this.finish();
			} else if (ret == 2) {
				PlaybackDialogs.showToast(R.string.rebindSns);
			} else {
				PlaybackDialogs.showToast(R.string.shareFailed);
			}
		}
	}
	
	@Override
	protected void onSetContentLayout(int layoutId) {
		onSetContentView(getLayoutInflater().inflate(layoutId,null));
	}
	
	/**
	 * The target and res_type values travel as Intent extras, and the bitmap goes through
	 * sharedBitmap, which onCreate reads and clears.
	 */
	public static void start(Context context,int targetType,int resType,String content,String imageUrl,Bitmap image,String url) {
		Intent i = new Intent(context,ExternalShareActivity.class);
		i.putExtra("target", targetType);
		i.putExtra("res_type", resType);
		i.putExtra("content", content);
		i.putExtra("img_url", imageUrl);
		sharedBitmap = image;
		i.putExtra("url", url);
		context.startActivity(i);
	}
}
