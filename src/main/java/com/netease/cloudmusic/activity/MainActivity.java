/*
 * Runs the app's home screen. It has a three-page pager (discover, my music and friends, matching
 * the fragments MainPagerAdapter creates at positions 0, 1 and 2) and a left navigation drawer
 * whose header shows the account and whose rows come from DrawerMenuItem through
 * DrawerMenuAdapter. Push messages cached in SessionManager under "pushNewAll" flow through
 * applyPushMessage into the drawer-icon count, the new-followers count and the friends-tab dot.
 * Drawer clicks usually only record pendingMenuItem and close the drawer, and onDrawerClosed then
 * launches the chosen screen. ProfileLoadTask fills the shared adImageUrls array and the sign-in
 * ad fields that the adapter and SignInTask read. The static start methods send flagged intents to
 * a running instance, where onNewIntent handles logout, exit, login and page selection.
 */
package com.netease.cloudmusic.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.ad.AdCore;
import com.netease.ad.cache.ImagePrefetcher;
import com.netease.ad.listener.PrefetchListener;
import com.netease.ad.model.PrefetchItem;
import com.netease.ad.response.PrefetchEvent;
import com.netease.cloudmusic.AppConfig;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.MainPagerRcmdFragment;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.fragment.PublicListenFragment;
import com.netease.cloudmusic.fragment.RecommendPagerFragment;
import com.netease.cloudmusic.fragment.ShareCommentFragment;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.meta.virtual.RewardInfo;
import com.netease.cloudmusic.module.alarm.AlarmClockHelper;
import com.netease.cloudmusic.module.download.model.LocalUploadQueue;
import com.netease.cloudmusic.module.floatlyric.FloatLyricManager;
import com.netease.cloudmusic.module.freeflow.FreeFlowManager;
import com.netease.cloudmusic.module.offline.OfflineMusicManager;
import com.netease.cloudmusic.module.push.PushManager2;
import com.netease.cloudmusic.module.update.UpdateUrls;
import com.netease.cloudmusic.service.LocalMusicMatchService;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.service.upgrade.LocalMusicTaskService;
import com.netease.cloudmusic.service.upload.UploadManager;
import com.netease.cloudmusic.service.upload.UploadService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeConfig;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeSwitcher;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeFrameLayout;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.theme.ui.MainMessageBubbleView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerSlidingTabStrip;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.TransientToast;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ConfigFile;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FeatureHelper;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.PersistentCookieStore;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.xjy.android.image.listener.CommentListener;

public class MainActivity extends TabPagerActivity implements ShareDialog.ShareCallback {

	/**
	 * Static, so it outlives any single activity; registerPrefetchListener hands it to AdCore.
	 * When the ad SDK reports a ready prefetch, it waits 5 seconds on a Handler bound to the
	 * looper of the thread that delivers the event, then prefetches the images of the first few
	 * items.
	 */
	private static PrefetchListener prefetchListener = new PrefetchListener() {
		@Override
		public void onPrefetch(final PrefetchEvent event) {
			if (event.isReady()) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						List<PrefetchItem> items = event.getItems();
						// The set drops URLs that several items share, so each image is prefetched
						// once.
						HashSet<String> urls = new HashSet<String>();
						// Caps the scan at 8 items on wifi and 2 otherwise. For example, 10 ready
						// items on a mobile network means only items 0 and 1 are looked at.
						int loopCount = Math.min(items.size(), NetworkUtils.isWifiConnected() ? 8 : 2);
						for (int i = 0; i < loopCount; i++) {
							PrefetchItem item = items.get(i);
							// items of type 1 are only prefetched on wifi
							if (item.getType() == 0 || item.getType() == 1 && NetworkUtils.isWifiConnected()) {
								// Because && binds tighter than ||, type 0 items always pass, type
								// 1 items pass only on wifi, and other types are skipped.
								urls.addAll(item.getUrls());
							}
						}

						// Null URLs inside an item's list are skipped rather than passed to
						// ImagePrefetcher.
						for (String url : urls) {
							if (url != null) {
								ImagePrefetcher.prefetch(url);
							}
						}
					}
				}, 5000L);
			}
		}
	};

	/**
	 * Registered with the local broadcast manager in onCreate for upload-queue changes and upload
	 * jobs, and unregistered in onDestroy.
	 */
	private BroadcastReceiver uploadReceiver;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ImageView drawerIcon;
	private ListView drawerListView;
	private View drawerHeaderView;
	private View anonymousHeader;
	private CustomThemeTextView anonymousLoginText;
	private CustomThemeTextView anonymousHint;
	private View userHeader;
	private NeteaseMusicSimpleDraweeView userCover;
	private VFaceImage userAvatar;
	private CustomThemeTextView newFansCount;
	private TextView userName;
	private TextView userLevel;
	private ImageView vipIcon;
	private TextView signInButton;
	private TextView settingButton;
	private TextView quitButton;
	private DrawerMenuAdapter drawerAdapter;
	/**
	 * The drawer row chosen by a click. It is set before the drawer closes, then consumed and
	 * reset to null by onDrawerClosed, so the chosen screen opens only once the drawer has slid
	 * away.
	 */
	private DrawerMenuItem pendingMenuItem;
	private ShareCommentFragment commentFragment;
	private SignInTask signInTask;
	private MainMessageBubbleView messageBubble;
	private MainMessageBubbleView drawerIconBubble;
	/**
	 * The tab icon views from the tab strip, captured in setupTabs. onThemeChanged casts each one
	 * to ImageView, which holds because MainPagerAdapter.getTabView returns ImageViews.
	 * updateMessageTabBadge only works when there are exactly three.
	 */
	private View[] tabViews;
	private MaterialDialog importantDialog;
	private MaterialDialog grayTestDialog;
	/**
	 * The single profile task. startProfileLoad never replaces it while it runs. It is cancelled
	 * in onDestroy and, for logged-in users, when the drawer closes.
	 */
	private ProfileLoadTask profileTask;
	/**
	 * The sign-in ad and its two bitmaps are assigned together by ProfileLoadTask once both images
	 * are ready, and read by updateSignInButton and SignInTask. Every use also checks that the ad
	 * has not expired.
	 */
	private Ad signInAd;
	private Bitmap adImageBitmap;
	private Bitmap signInSuccessBitmap;
	/**
	 * Five ad image URL slots, written by ProfileLoadTask and kept as the same array by
	 * DrawerMenuAdapter. Slot 0 is read for the store row, 1 for theme, 2 and 4 for the alarm
	 * clock, and 3 for VIP.
	 */
	private String[] adImageUrls = new String[5];
	/**
	 * Runs the delayed startup checks and the topic redirect; onDestroy removes everything still
	 * queued on it.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Set when a theme change arrives while the activity is stopped, so onResume applies the theme
	 * once instead.
	 */
	private boolean refreshPending = false;
	/**
	 * Whether the last app-data load found a reward; while true, later drawer refreshes call
	 * applyReward again.
	 */
	private boolean rewardPending = false;
	/**
	 * Set just before the topic redirect switches to the friends tab; read through isTopicPending
	 * and cleared with clearTopicPending.
	 */
	private boolean topicPending = false;
	/**
	 * The profit from before a newly found reward, saved by applyReward. It is passed, clamped to
	 * at least 0, when the profit page is opened.
	 */
	private double fansProfit = 0;

	private BroadcastReceiver themeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While the activity is stopped, the theme work waits for onResume.
			if (stopped) {
				refreshPending = true;
			} else {
				onThemeChanged();
			}
		}
	};

	/**
	 * True only while a drawer opening started with a finger drag. onDrawerOpened logs such
	 * openings once and resets it, and toggleDrawer clears it so button openings are not counted.
	 */
	private boolean drawerOpenedOnce = false;

	/**
	 * Returns the friends-tab bubble, which is null until updateMessageTabBadge first creates it.
	 */
	public MainMessageBubbleView bindViews() {
		return messageBubble;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (refreshPending) {
			refreshPending = false;
			onThemeChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 7 and 8 go to the sub-tab currently shown in the discover page. Code 7
		// passes the returned "NEW_ORDER" string, or null when no data came back.
		if (requestCode == 7) {
			MainPagerRcmdFragment fragment = getDiscoverFragment().getCurrentTabFragment();
			if (fragment != null && resultCode == RESULT_OK) {
				String order = data != null ? data.getStringExtra("NEW_ORDER") : null;
				fragment.filterByOrder(order);
			}
		} else if (requestCode == 8) {
			MainPagerRcmdFragment fragment = getDiscoverFragment().getCurrentTabFragment();
			if (fragment != null && resultCode == RESULT_OK) {
				fragment.showNotLikeDialog();
			}
		} else {
			// Any other request code is offered to both the my-music and the friends pages; each
			// checks the codes it knows.
			MyMusicFragment fragment = getMyMusicFragment();

			if (fragment != null) {
				if (requestCode == 1 && resultCode == RESULT_OK) {
					// A missing extra yields -1, which is passed through unchanged.
					int count = data.getIntExtra("localMusicCount", -1);
					fragment.updateLocalMusicCount(count);
				} else if (requestCode == 6 && resultCode == RESULT_OK) {
					int count = data.getIntExtra("recentMusicCount", -1);
					fragment.updateRecentCount(count);
				}
			}
			PublicListenFragment fragment2 = getFriendsFragment();
			// Code 3 updates a track's like state only when data came back with a non-empty
			// comment thread id. The count defaults to 0 and the liked flag to false.
			if (fragment2 != null && data != null && requestCode == 3) {
				String commentId = data.getStringExtra("trackCommentThreadId");
				if (!TextUtils.isEmpty(commentId)) {
					fragment2.updateTrackLike(commentId, data.getIntExtra("trackLikedNum", 0), data.getBooleanExtra("trackIsLiked", false));
				}
			}
		}
	}

	private void hideMessageBubble() {
		if (messageBubble != null) {
			messageBubble.hide(false);
		}
	}

	/**
	 * Only shows the friends-tab bubble, and only when the session has a new social push or push
	 * event and the bubble exists but is hidden; it never hides it.
	 */
	public void applyTheme() {
		if ((SessionManager.getInstance().hasNewSocialPush() || SessionManager.getInstance().hasPushEvent())
				&& messageBubble != null && !messageBubble.isShown()) {
			messageBubble.show(true);
		}
	}

	@Override
	public void onPushMessage(PushMessage message) {
		applyPushMessage(message);
	}

	@Override
	public void onDialogDismissed() {
	}

	public void setDrawerEnabled(boolean enabled) {
		if (drawerLayout != null) {
			// 0 and 1 are DrawerLayout's LOCK_MODE_UNLOCKED and LOCK_MODE_LOCKED_CLOSED, so
			// disabling also keeps the drawer shut against swipes.
			drawerLayout.setDrawerLockMode(enabled ? 0 : 1);
		}
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return false;
	}

	@Override
	protected boolean isToolbarHidden() {
		return false;
	}

	@Override
	protected void initFragments() {
	}

	@Override
	protected void applyToolbarTheme() {
		super.applyToolbarTheme();
		// drawerIcon is only set in initDrawer, which onCreate runs before calling this.
		ThemeUtils.tintDrawable(drawerIcon.getDrawable(), getThemeManager().getIconColor());
	}

	@Override
	public void onTabSelected(View itemView, int position) {
		super.onTabSelected(itemView, position);
		// Position 0 logs b1211, 1 logs b1221, and any other position logs b1231.
		LogWriter.logAction(position == 0 ? "b1211" : position == 1 ? "b1221" : "b1231");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start; after a restore from saved state, the launch URL is not opened
		// again.
		if (savedInstanceState == null) {
			handleUrlIntent();
		}

		// The steps below run in dependency order. setupTabs creates the pagerAdapter and tabViews
		// that selectInitialTab and the badges use. initDrawer creates drawerIcon and
		// drawerAdapter before applyToolbarTheme and the delayed push-message pass touch them.
		setContentView(R.layout.activity_main);
		setupToolbar();
		setupTabs();
		initDrawer();
		setHomeEnabled(true);
		applyToolbarTheme();
		applyBackgroundTheme();
		checkNetworkStatus();
		schedulePromptNotifications();
		selectInitialTab(true);
		cancelStartupNotifications();
		// Starts the full app-data load. Its result also updates the discover page and may show
		// the gray-version, free-flow or notification dialogs.
		startProfileLoad(ProfileLoadTask.MODE_LOAD_APP_DATA);
		onLoginSucceeded();
		checkKitkatDownloadDirectory();

		OfflineMusicManager.getInstance().startDownload();
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
		instance.registerReceiver(themeChangeReceiver, new IntentFilter("com.netease.cloudmusic.action.CHANGED_THEME"));
		uploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!isDrawerHidden()) {
					drawerAdapter.notifyDataSetChanged();
				}
				// The extra is -1 when absent, so only broadcasts with a positive count raise a
				// notification. Integer.MAX_VALUE marks a pause because the cloud disk is full;
				// any other positive value is the number of failed uploads.
				int failedCount = intent.getIntExtra("failed_count", -1);
				if (failedCount > 0) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setSmallIcon(DeviceUtils.getSmallNotificationIcon());
					builder.setLargeIcon(BitmapFactory.decodeResource(NeteaseMusicApplication.getInstance().getResources(), R.drawable.note_icn_logo));
					if (failedCount == Integer.MAX_VALUE) {
						builder.setContentTitle(context.getString(R.string.uploadPaused));
						builder.setContentText(context.getString(R.string.uploadMusicNotificationCloudDiskFull));
					} else {
						builder.setContentTitle(context.getString(R.string.uploadFailed));
						builder.setContentText(context.getString(R.string.uploadMusicNotificationFailCount, failedCount));
					}
					// The notification opens RedirectActivity on the app's upload_music URI.
					// Request code 0 with FLAG_UPDATE_CURRENT makes each new notification reuse
					// and update the same PendingIntent, and id 14 makes it replace the previous
					// one.
					Intent i = new Intent(context, RedirectActivity.class);
					i.setData(NeteaseMusicUtils.buildAppUri("upload_music"));
					builder.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
					builder.setAutoCancel(true);
					// Failures while posting the notification are printed and otherwise ignored.
					try {
						((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(14, builder.build());
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter("com.netease.cloudmusic.action.UPLOAD_MUSIC_QUEUE_CHANGE");
		intentFilter.addAction("com.netease.cloudmusic.action.UPLOAD_MUSIC_FIRE_JOB");
		instance.registerReceiver(uploadReceiver, intentFilter);

		// The local upload queue runs only for logged-in users; onDestroy stops it.
		if (!NeteaseMusicUtils.isAnonymous()) {
			LocalUploadQueue.getInstance().start();
		}
	}

	/**
	 * Picks the start page in this order: a valid "SELECT_PAGE_INDEX" extra, then the discover
	 * page when ConnectionUtils prefers it, then a split by user id for new users within a day of
	 * first opening, and otherwise page 1. It returns the chosen index whether or not it was
	 * selected.
	 */
	private int selectInitialTab(boolean switchToTab) {
		int tab = 1;
		if (getIntent() != null) {
			int index = getIntent().getIntExtra("SELECT_PAGE_INDEX", -1);
			if (index < pagerAdapter.getCount() && index >= 0) {
				tab = index;
			} else if (ConnectionUtils.preferDiscoverPage()) {
				tab = 0;
			} else if (System.currentTimeMillis() - AppPreferences.getPreferences().getLong("firstOpenAppTime", 0) < 86400000
					&& NeteaseMusicUtils.isNewUser()) {
				// first-day users are split by user id between the two pages
				boolean recommend = SessionManager.getInstance().getUserId() % 2 == 0;
				// Example: user id 1001 is odd, so recommend is false and tab 1 is chosen; 1002
				// gives tab 0. 86400000 ms is 24 hours, and a missing firstOpenAppTime reads as 0,
				// which makes the gap far larger than a day.
				tab = recommend ? 0 : 1;
				LogWriter.logJson("abtest", new Object[]{"page", recommend ? "recommend" : "my"});
			}
		}
		// onCreate passes true; with false the method only computes the index.
		if (switchToTab) {
			selectTab(tab);
		}
		return tab;
	}

	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public void onPageSelected(int position) {
		// refreshPage runs on every selection, so a page reloads each time it is shown.
		super.onPageSelected(position);
		refreshPage(position);
		// Pages 0 and 1 may re-show the friends-tab bubble and tell the friends page it is hidden.
		// Page 2 hides the bubble because the friends page itself is now visible.
		if (position == 1) {
			applyTheme();
			LogWriter.logJson("page", new Object[]{"type", "my"});
			LogWriter.logAction("b122");
			if (getFriendsFragment() != null) {
				getFriendsFragment().onPageHidden();
			}
		} else if (position == 0) {
			applyTheme();
			LogWriter.logAction("b121");
			if (getFriendsFragment() != null) {
				getFriendsFragment().onPageHidden();
			}
			if (getDiscoverFragment() != null) {
				getDiscoverFragment().onShown();
			}
		} else if (position == 2) {
			hideMessageBubble();
			LogWriter.logAction("b123");
			if (getFriendsFragment() != null) {
				getFriendsFragment().onPageShown();
			}
		}
		// The discover fragment hears about every selection, whatever the page.
		if (getDiscoverFragment() != null) {
			getDiscoverFragment().onMainPageSelected(position);
		}
	}

	public void scheduleTopicRedirect() {
		if (AppPreferences.isTopicJumpEnabled()) {
			// 200 ms later, unless the activity is finishing, this flags the topic as pending and
			// switches to the friends tab. The callback sits on mainHandler, so onDestroy drops it
			// if it has not run.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						topicPending = true;
						selectTab(2);
					}
				}
			}, 200);
		}
	}

	public boolean isTopicPending() {
		return topicPending;
	}

	public void clearTopicPending() {
		topicPending = false;
	}

	@Override
	public void refreshPage(int index) {
		// Calls reload(null) on the page fragment, if the pager has already created it.
		BaseFragment current = getPageFragment(index);
		if (current != null) {
			current.reload(null);
		}
	}

	@Override
	public BaseFragment getPageFragment(int index) {
		// FragmentPagerAdapter tags each page fragment with "android:switcher:", the pager's view
		// id and the position. This lookup therefore finds the fragment it created, or null when
		// that page has not been created yet.
		return (BaseFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755414:" + index);
	}

	private void setupTabs() {
		// Titles go in before the adapter because MainPagerAdapter.getCount returns the length of
		// this array.
		setTabTitles(NeteaseMusicApplication.getInstance().getResources().getStringArray(R.array.mainPageTitle));
		setViewPager((NeteaseMusicViewPager) findViewById(R.id.mainActivityViewPager));
		setTabStrip((PagerSlidingTabStrip) findViewById(R.id.mainActivityTab));
		setPagerAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		setupDefaultTabs();
		// 0 is a fully transparent color.
		tabStrip.setBackgroundColor(0);
		tabViews = tabStrip.getTabView();
	}

	/**
	 * Builds the drawer rows: eleven fixed rows, plus MUSICIAN for musicians and PROFIT when the
	 * session profit is at least 0. It then drops rows marked not visible for anonymous users and
	 * sorts by order. Example: an anonymous user with profit -1 loses PRIVATE_CLOUD and gets
	 * MESSAGE, VIP, FREE, IDENTIFY, THEME, NIGHT, CLOCK_PLAY, SCAN_BARCODE, ALARM_CLOCK and
	 * VEHICLE_PLAYER in that order.
	 */
	private void buildDrawerItems(boolean anonymous) {
		List<DrawerMenuItem> items = new ArrayList<>(Arrays.asList(DrawerMenuItem.MESSAGE, DrawerMenuItem.VIP, DrawerMenuItem.FREE, DrawerMenuItem.IDENTIFY,
				DrawerMenuItem.THEME, DrawerMenuItem.NIGHT, DrawerMenuItem.CLOCK_PLAY, DrawerMenuItem.SCAN_BARCODE, DrawerMenuItem.ALARM_CLOCK, DrawerMenuItem.VEHICLE_PLAYER, DrawerMenuItem.PRIVATE_CLOUD));
		if (FeatureHelper.isMusician()) {
			items.add(DrawerMenuItem.MUSICIAN);
		}
		if (SessionManager.getInstance().getProfit() >= 0) {
			items.add(DrawerMenuItem.PROFIT);
		}
		Iterator<DrawerMenuItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			DrawerMenuItem item = iterator.next();
			if (anonymous && !item.isVisibleInDrawer()) {
				iterator.remove();
			}
		}
		Collections.sort(items, new Comparator<DrawerMenuItem>() {
			@Override
			public int compare(DrawerMenuItem lhs, DrawerMenuItem rhs) {
				// The orders are small positive numbers, so the subtraction cannot overflow.
				return lhs.order - rhs.order;
			}
		});

		// replaceAll does not notify; the list redraws when the adapter is set in initDrawer or
		// when updateMenuData notifies.
		drawerAdapter.replaceAll(items);
	}

	private void initDrawer() {
		drawerIcon = (ImageView) findView(R.id.mainDrawerIcon);
		drawerAdapter = new DrawerMenuAdapter(this);
		drawerLayout = (DrawerLayout) findView(R.id.mainActivityContainer);
		drawerListView = (ListView) findViewById(R.id.mainActivityDrawerListView);

		// Must run after drawerAdapter exists, since buildDrawerItems fills it.
		buildDrawerItems(NeteaseMusicUtils.isAnonymous());

		DeviceUtils.setBackgroundCompat(drawerListView, new ColorDrawable(getResources().getColor(getThemeManager().isNight() ? R.color.nightNormalBackground : R.color.normalBackground)));
		// Both description strings are appName; the overrides below carry the drawer's behavior.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbarView, R.string.appName, R.string.appName) {
			@Override
			public void onDrawerClosed(View drawerView) {
				// On close, the list scrolls back to the top, a profile load is cancelled and the
				// countdown timer stops; only then is the chosen row launched.
				drawerListView.setSelection(0);
				cancelProfileLoad();
				drawerAdapter.stopTimer();
				if (pendingMenuItem != null) {
					switch (pendingMenuItem) {
						case PROFILE:
							LogWriter.logAction("a312");
							if (NeteaseMusicUtils.isAnonymous()) {
								LoginActivity.launch(MainActivity.this);
							} else {
								// When new followers are pending, their count in the cached push
								// message is reset to 0 and the header redrawn before the follower
								// list opens. Otherwise the user's own profile opens.
								if (getFollowCount() > 0) {
									PushMessage msg = (PushMessage) SessionManager.getInstance().getCache("pushNewAll");
									if (msg != null) {
										msg.setFollow(0);
										refreshUserHeader();
									}
									RelativePeopleActivity.launch(MainActivity.this, 1, SessionManager.getInstance().getUserId());
								} else {
									ProfileActivity.launch(MainActivity.this, SessionManager.getInstance().getProfile());
								}
							}
							break;
						case MESSAGE:
							LogWriter.logAction("f116");
							MessageActivity.launch(MainActivity.this);
							break;
						case PROFIT:
							LogWriter.logAction("f11o");
							// The row click sets variation 1 when it consumed a new-profit flag. A
							// negative saved profit is passed as 0.
							if (pendingMenuItem.getVariation() == 0) {
								ThemeColorTopBarBrowserActivity.launchProfit(MainActivity.this, 0,
										fansProfit < 0 ? 0 : fansProfit);
							} else {
								ThemeColorTopBarBrowserActivity.launchProfit(MainActivity.this, 1,
										fansProfit < 0 ? 0 : fansProfit);
							}
							break;
						case FREE:
							LogWriter.logAction("f11b");
							EmbedBrowserActivity.launch(MainActivity.this, FreeFlowManager.getFreeFlowUrl(), getString(R.string.menuFree));
							break;
						case THEME:
							LogWriter.logAction("f11c1");
							ThemeListActivity.launch(MainActivity.this);
							break;
						case CLOCK_PLAY:
							LogWriter.logAction("f1114");
							PlaybackDialogs.showAutoCloseDialog(MainActivity.this);
							break;
						case SCAN_BARCODE:
							LogWriter.logAction("f11p");
							LogWriter.logJson("click", new Object[]{"type", "scan", "name", "account"});
							ScanBarcodeActivity.launch(MainActivity.this);
							break;
						case ALARM_CLOCK:
							LogWriter.logAction("f11k");
							// The row click sets the variation to the ad slot, 2 or 4, when an
							// alarm-clock ad was unread. Any non-zero value opens the alarm page
							// with true and logs f11k8.
							if (pendingMenuItem.getVariation() == 0) {
								AlarmClockMusicActivity.launch(MainActivity.this, false);
							} else {
								LogWriter.logAction("f11k8");
								AlarmClockMusicActivity.launch(MainActivity.this, true);
							}
							break;
						case VEHICLE_PLAYER:
							LogWriter.logAction("f11l");
							// Message 360 is sent to the player first when PlayService reports the
							// sport FM player.
							if (PlayService.isSportFmPlayer()) {
								sendPlayerMessage(360, 0, 0, null);
							}
							PlayerVehicleActivity.launch(MainActivity.this);
							break;
						case PRIVATE_CLOUD:
							// Variation 1 comes from the upload-progress area of the row, which
							// opens the upload page instead of the cloud page.
							if (pendingMenuItem.getVariation() == 1) {
								UploadMusicActivity.launch(MainActivity.this);
							} else {
								LogWriter.logAction("f11e");
								LogWriter.logJson("page", new Object[]{"type", "mycloud"});
								MyPrivateCloudActivity.launch(MainActivity.this);
							}
							break;
						case IDENTIFY:
							LogWriter.logAction("c224");
							IdentifyActivity.launchIdentify(MainActivity.this);
							break;
						case SETTING:
							LogWriter.logAction("f11c");
							SettingActivity.launch(MainActivity.this, 0);
							break;
						default:
							break;
					}
					// Reset so that a later close without a click launches nothing.
					pendingMenuItem = null;
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Each opening refreshes profile data. The b127 log is written only for openings
				// that started with a drag.
				loadProfileForDrawer();
				if (drawerOpenedOnce) {
					LogWriter.logAction("b127");
					drawerOpenedOnce = false;
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
				// Records that the user started dragging the drawer, which onDrawerOpened reads.
				if (newState == DrawerLayout.STATE_DRAGGING) {
					drawerOpenedOnce = true;
				}
			}
		};
		drawerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDrawer();
			}
		});
		drawerLayout.setDrawerListener(drawerToggle);
		initDrawerHeader();
		// The header and the blank footer are added as non-selectable views.
		drawerListView.addHeaderView(drawerHeaderView, null, false);
		View footer = new View(this);
		drawerListView.addFooterView(footer, null, false);
		// The footer gets a height of mainDrawerFooterHeight unless its layout params already have
		// it. AbsListView.LayoutParams is the type a ListView child needs.
		if (!(footer.getLayoutParams() != null && footer.getLayoutParams().height == NeteaseMusicUtils.getDimensionPixelSize(R.dimen.mainDrawerFooterHeight))) {
			footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NeteaseMusicUtils
					.getDimensionPixelSize(R.dimen.mainDrawerFooterHeight)));
		}

		// After the adapter is set, the mini play bar is moved out of its parent and inserted as
		// the second child of the pager container.
		drawerListView.setAdapter(drawerAdapter);

		((ViewGroup) miniPlayBar.getParent()).removeView(miniPlayBar);
		((ViewGroup) findViewById(R.id.mainActivityViewPagerContainer)).addView(miniPlayBar, 1);
	}

	/**
	 * Splits the counts. Events, new friends and celebrities only decide the friends-tab dot,
	 * while unread message-box items plus new followers give the drawer-icon count. Example: 3
	 * unread messages and 2 new followers show 5 on the drawer icon, 3 on the MESSAGE row and 2 in
	 * the header. A null message zeroes everything, which hides the counts.
	 */
	private void applyPushMessage(PushMessage msg) {
		int num = 0;
		int newFollow = 0;
		int unreadMsgCount = 0;
		if (msg != null) {
			num = msg.getEvent() + msg.getNewFiendCount() + msg.getCelebrityCount();
			unreadMsgCount = msg.getNewMessageBoxCount();
			newFollow = msg.getFollow();
		}
		int total = unreadMsgCount + newFollow;
		drawerAdapter.setMessageCount(unreadMsgCount);
		updateDrawerMenu(newFollow);
		updateDrawerBadge(total);
		updateMessageTabBadge(msg, num > 0);
	}

	private View getDrawerIconView(ViewGroup toolbarView) {
		return drawerIcon;
	}

	private void updateDrawerBadge(int pushNum) {
		View drawerIconView = getDrawerIconView(toolbarView);
		if (drawerIconView == null) {
			return;
		}
		// the badge is also shown when there are unread drawer ads
		boolean showBubble = pushNum > 0 || hasAdImages();
		// The bubble is created lazily, the first time there is something to show. If the icon's
		// parent is already a FrameLayout, the method returns without creating one.
		if (drawerIconBubble == null && showBubble) {
			if (drawerIconView.getParent() instanceof FrameLayout) {
				return;
			}
			drawerIconBubble = new MainMessageBubbleView(this, drawerIconView);
			drawerIconBubble.setBadgePosition(2);
			drawerIconBubble.setBadgeMargins(NeteaseMusicUtils.dpToPx(7), NeteaseMusicUtils.dpToPx(12));
			drawerIconBubble.setTextColor(NeteaseMusicApplication.getInstance().getThemeResources().getColorByRes(R.color.moreBvTextColor));
			// Unit 2 is TypedValue.COMPLEX_UNIT_SP, giving 10sp text, and gravity 17 is
			// Gravity.CENTER.
			drawerIconBubble.setTextSize(2, 10);
			drawerIconBubble.setGravity(17);
		}
		if (drawerIconBubble != null) {
			if (showBubble) {
				// A positive count shows digits, capped as "99+" above 99, and two or more digits
				// get 4 dp side padding. With no count but an unread ad, the bubble is a dot with
				// 5 dp padding. Example: 120 shows "99+" with padding, and 7 shows "7" with none.
				drawerIconBubble.setText(pushNum > 0 ? (pushNum > 99 ? "99+" : String.valueOf(pushNum)) : null);
				if (pushNum > 0) {
					drawerIconBubble.showCount();
					if (pushNum > 9) {
						drawerIconBubble.setPadding(NeteaseMusicUtils.dpToPx(4), 0, NeteaseMusicUtils.dpToPx(4), 0);
					} else {
						drawerIconBubble.setPadding(0, 0, 0, 0);
					}
				} else {
					drawerIconBubble.showDot();
					drawerIconBubble.setPadding(NeteaseMusicUtils.dpToPx(5), 0, NeteaseMusicUtils.dpToPx(5), 0);
				}
				if (!drawerIconBubble.isShown()) {
					drawerIconBubble.show(true);
				}
			} else {
				// hide receives whether the bubble is currently shown.
				drawerIconBubble.hide(drawerIconBubble.isShown());
			}
		}
	}

	/**
	 * Needs exactly three tab views with a friends tab at index 2. The bubble is created only once
	 * something is unread.
	 */
	private void updateMessageTabBadge(PushMessage msg, boolean someUnread) {
		if (tabViews == null || tabViews.length != 3 || tabViews[2] == null) {
			return;
		}
		if (messageBubble == null && someUnread) {
			View tab = tabViews[2];
			if (tab == null || tab.getParent() instanceof FrameLayout) {
				return;
			}
			messageBubble = new MainMessageBubbleView(this, tab);
			messageBubble.setBadgePosition(2);
			messageBubble.setBadgeMargins(NeteaseMusicUtils.dpToPx(3), NeteaseMusicUtils.dpToPx(11));
			messageBubble.showDot();
		}
		if (messageBubble != null) {
			// Whenever the bubble exists, the friends page receives the push message, even if
			// nothing is unread.
			PublicListenFragment fragment = getFriendsFragment();
			if (fragment != null) {
				fragment.onPushMessage(msg);
			}
			// Skips the update only when something is unread and the bubble already shows away
			// from the friends page. Otherwise it shows the bubble if something is unread, it is
			// hidden and the friends page is not current, and hides it in every other case.
			// Example: unread items while the friends page is open hide the bubble.
			if (!someUnread || !messageBubble.isShown() || isFriendsPage()) {
				if (someUnread) {
					if (!messageBubble.isShown() && !isFriendsPage()) {
						messageBubble.show(true);
					} else {
						messageBubble.hide(messageBubble.isShown());
					}
				} else {
					messageBubble.hide(messageBubble.isShown());
				}
			}
		}
	}

	/**
	 * Sets the theme's icon, then tints it for three kinds of theme. A custom-color theme uses the
	 * icon and theme colors. Night mode uses nightY3 at alpha 102 (40%) and fully opaque. An image
	 * theme uses white at alpha 0x66 and opaque white. Other themes keep the icon untinted;
	 * DrawableCompat.wrap lets tint lists work on older platforms.
	 */
	private void applyToolbarIcon(ImageView view, @DrawableRes int id) {
		ThemeResourceManager mgr = NeteaseMusicApplication.getInstance().getThemeResources();
		view.setImageDrawable(mgr.getIconDrawable(id));
		view.setBackgroundResource(R.drawable.toolbarItemBackground);

		if (mgr.isCustomColor()) {
			Drawable icon = DrawableCompat.wrap(view.getDrawable());
			DrawableCompat.setTintList(icon, NeteaseMusicUtils.createTintList(this, mgr.getIconColor(), null, null, mgr.getThemeColor()));
			view.setImageDrawable(icon);
		} else if (mgr.isNight()) {
			Drawable icon = DrawableCompat.wrap(view.getDrawable());
			int color = getResources().getColor(R.color.nightY3);
			DrawableCompat.setTintList(icon, NeteaseMusicUtils.createTintList(this, ColorUtils.setAlphaComponent(color, 102), null, null, color));
			view.setImageDrawable(icon);
		} else if (mgr.isImageTheme()) {
			Drawable icon = DrawableCompat.wrap(view.getDrawable());
			DrawableCompat.setTintList(icon, NeteaseMusicUtils.createTintList(this, 0x66ffffff, null, null, 0xffffffff));
			view.setImageDrawable(icon);
		}
	}

	private void updateBottomButtons() {
		int bottomButtonBackground = getThemeManager().isNight() ? R.drawable.bottom_action_button_night_drawable : R.drawable.bottom_action_button_drawable;

		quitButton.setBackgroundResource(bottomButtonBackground);
		settingButton.setBackgroundResource(bottomButtonBackground);
	}

	/**
	 * Night mode uses nightY3; otherwise -1, which is opaque white.
	 */
	private int getDrawerTextColor() {
		return getThemeManager().isNight() ? NeteaseMusicApplication.getInstance().getResources().getColor(R.color.nightY3) : -1;
	}

	/**
	 * Re-applies the theme to everything this screen owns: the window and drawer backgrounds,
	 * bottom buttons, header, VIP icon and tab icons. It then updates the discover and friends
	 * pages and the pager tint, runs the base toolbar and night-mode styling, and refreshes the
	 * friends-tab bubble and the options menu.
	 */
	@Override
	public void onThemeChanged() {
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(getThemeManager().isNight() ? R.color.nightNormalBackground : R.color.normalBackground)));
		DeviceUtils.setBackgroundCompat(drawerListView, new ColorDrawable(getResources().getColor(!getThemeManager().isNight() ? R.color.normalBackground : R.color.nightNormalBackground)));
		updateBottomButtons();
		if (NeteaseMusicUtils.isAnonymous()) {
			// Anonymous users only have their login button retinted. Logged-in users have the
			// sign-in button rebuilt, unless a sign-in is running.
			refreshAnonymousTheme();
		} else {
			updateSignInButton(SessionManager.getInstance().isSignedIn(), true);
		}
		VipIconHelper.bindVipIcon(SessionManager.getInstance().getProfile(), userName, vipIcon, true);
		if (tabViews != null) {
			// Index 0 gets the discover icon, 1 the music icon and 2 the friends icon, the same
			// mapping as MainPagerAdapter.getTabView.
			for (int i = 0; i < tabViews.length; i++) {
				ImageView view = (ImageView) tabViews[i];
				if (i == 1) {
					applyToolbarIcon(view, R.drawable.toolbar_music);
				} else if (i == 0) {
					applyToolbarIcon(view, R.drawable.toolbar_discover);
				} else if (i == 2) {
					applyToolbarIcon(view, R.drawable.toolbar_friends);
				}
			}
		}
		RecommendPagerFragment recommendFragment = getDiscoverFragment();
		if (recommendFragment != null) {
			recommendFragment.onThemeChanged();
		}
		PublicListenFragment friendsFragment = getFriendsFragment();
		if (friendsFragment != null) {
			friendsFragment.onThemeChanged();
		}
		ThemeUtils.tintViewPager(viewPager, NeteaseMusicApplication.getInstance().getThemeResources().getThemeColor());
		applyBackgroundTheme();
		applyToolbarTheme();
		applyNightModeTheme();
		refreshTabBadges();
		invalidateOptionsMenu();
	}

	/** The mini player bar's theme, as the base's onThemeChanged applies it. */
	private void applyNightModeTheme() {
		super.onThemeChanged();
	}

	/**
	 * Re-shows the friends-tab bubble through applyTheme when pushes are pending.
	 */
	private void refreshTabBadges() {
		applyTheme();
	}

	/**
	 * False before the bubble is created.
	 */
	public boolean isMessageBubbleShown() {
		return messageBubble == null ? false : messageBubble.isShown();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the drawer, then lets the discover sub-page consume it, and otherwise
		// moves the task to the background rather than finishing. closeDrawerIfOpen also reports
		// true before the drawer list exists, which consumes the press.
		if (closeDrawerIfOpen()) {
			return;
		}
		MainPagerRcmdFragment fragment = getDiscoverFragment() != null ? getDiscoverFragment().getCurrentTabFragment() : null;
		if (fragment != null && fragment.handleBackPressed(false)) {
			return;
		}
		// A NullPointerException from moveTaskToBack is swallowed.
		try {
			moveTaskToBack(true);
		} catch (NullPointerException e) {
		}
	}

	public void addIgnoreScrollView(View ignoredView) {
		viewPager.addIgnoreScrollView(ignoredView);
	}

	/**
	 * setIntent comes first because handleUrlIntent and the login branch read getIntent. The
	 * extras are checked in order: clearAndExit, then appExit, then refresh, page and login
	 * handling.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		handleUrlIntent();

		MyMusicFragment fragment = getMyMusicFragment();
		if (fragment != null) {
			// Passes -1, the same value onActivityResult uses when the count extra is missing.
			fragment.updateLocalMusicCount(-1);
		}
		boolean clearAndExit = intent.getBooleanExtra("clearAndExit", false);
		if (clearAndExit) {
			// Logging out sends message 310 to the service and a stop command, then stops push. It
			// clears cookies, API state, local music match and scan preferences and the
			// starred-music checkpoint. Finally it opens the login screen with login_type 3 and
			// FLAG_ACTIVITY_CLEAR_TOP and finishes; the overridden finish also stops PlayService.
			sendMessageToService(310, 0, 0, null);
			NeteaseMusicUtils.sendStopCommand(-1004);
			stopService(new Intent(this, PushService.class));
			PersistentCookieStore.getInstance().clear();
			ApiRequest.reset();
			LocalMusicMatchService.getMatchPreferences().edit().clear().apply();
			LocalMusicMatchService.getScanPreferences().edit().clear().apply();
			AppPreferences.getPreferences().edit().remove("starMusicIdCheckPoint").apply();
			Profile.clearStarMusicIds();
			Intent intentLogin = new Intent(this, LoginActivity.class);
			intentLogin.putExtra("login_type", 3);
			intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentLogin);
			finish();
		} else {
			boolean isAppExit = intent.getBooleanExtra("appExit", false);
			if (isAppExit) {
				// Push keeps running after exit unless offline notifications are off, or
				// shouldStopPushOnExit holds for an anonymous user.
				if (!AppPreferences.getPreferences().getBoolean("allowOfflineNotify", true)
						|| (NeteaseMusicUtils.shouldStopPushOnExit() && NeteaseMusicUtils.isAnonymous())) {
					stopService(new Intent(this, PushService.class));
				}
				// finish runs before LoadingActivity is started, when "startLoadingPage" asks for
				// it.
				finish();
				if (intent.getBooleanExtra("startLoadingPage", false)) {
					startActivity(new Intent(this, LoadingActivity.class));
				}
			} else {
				// This extra is set by startWithUgmRedirect.
				if (intent.getBooleanExtra("refreshProfile", false)) {
					startProfileLoad(ProfileLoadTask.MODE_LOAD_APP_DATA);
				}
				int page = intent.getIntExtra("SELECT_PAGE_INDEX", -1);
				// Same range check as selectInitialTab, so the -1 from startWithUrl changes no
				// page. Scrolling applies only to page 1 and needs the my-music fragment.
				if (page < pagerAdapter.getCount() && page >= 0) {
					selectTab(page);
					boolean needScroll = intent.getBooleanExtra("myMusicFragmentScrollToHighItem", false);
					if (page == 1 && needScroll && fragment != null) {
						fragment.scrollToHighItem();
					}
				}
				// Both cookies present marks a phone login; removing MUSIC_A makes this branch run
				// once for that login. The branch then clears the cached push message, reloads app
				// data, restarts push, reloads the player and refreshes the friends page if it is
				// open.
				boolean loginCellphone = NeteaseMusicUtils.hasCookie("MUSIC_U") && NeteaseMusicUtils.hasCookie("MUSIC_A");
				if (loginCellphone) {
					NeteaseMusicUtils.removeCookie("MUSIC_A");
					SessionManager.getInstance().setAccountState(AppConstants.AccountState.CELLPHONE_LOGIN);
					if (grayTestDialog != null && grayTestDialog.isShowing()) {
						grayTestDialog.dismiss();
					}

					SessionManager.getInstance().removeCache("pushNewAll");
					startProfileLoad(ProfileLoadTask.MODE_LOAD_APP_DATA);
					PushService.restart(true);

					PlayService.reloadAfterLogin();

					if (getCurrentTab() == 2) {
						getFriendsFragment().loadData(null);
					}

					// Set by startWithRedirect; after setIntent, getIntent returns this same new
					// intent.
					Intent redirectIntent = (Intent) getIntent().getParcelableExtra("redirect_intent");
					if (redirectIntent != null) {
						startActivity(redirectIntent);
					}
					// For VIP users, the player's quality is also refreshed.
					if (SessionManager.getInstance().isVip()) {
						PlayService.refreshVipQuality();
					}
					NeteaseMusicApplication.getInstance().refreshAccount();
				} else if (intent.getParcelableExtra("ugm_redirect_intent") != null) {
					// Removed after launching so this intent does not start it again.
					Intent ugmIntent = (Intent) getIntent().getParcelableExtra("ugm_redirect_intent");
					if (ugmIntent != null) {
						startActivity(ugmIntent);
						getIntent().removeExtra("ugm_redirect_intent");
					}
				}
			}
		}
	}

	/**
	 * Opens a launch "url" extra. When the URL uses the app scheme with host "topic", it also
	 * schedules the switch to the friends tab. A blank or missing extra does nothing.
	 */
	private void handleUrlIntent() {
		String url = getIntent().getStringExtra("url");
		if (!StringUtils.isBlank(url)) {
			NeteaseMusicUtils.openUrl(this, url);
			Uri data = Uri.parse(url);
			if (data.getScheme().toLowerCase().equals(AppConstants.SCHEME)
					&& "topic".equals(data.getHost())) {
				scheduleTopicRedirect();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 6 is matched in onOptionsItemSelected.
		MenuItem search = menu.add(0, 6, 1, R.string.menuSearch);
		search.setIcon(R.drawable.actionbar_search);
		MenuItemCompat.setShowAsAction(search, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The hardware menu key toggles the drawer; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
			toggleDrawer();
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	/**
	 * Does nothing before initDrawer. Opening logs the drawer page and clears drawerOpenedOnce so
	 * that this opening is not logged as a drag.
	 */
	public void toggleDrawer() {
		if (drawerLayout != null && drawerListView != null) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawer(GravityCompat.START);
			} else {
				LogWriter.logAction("b126");
				LogWriter.logJson("page", new Object[]{"type", "account"});
				drawerOpenedOnce = false;
				drawerLayout.openDrawer(GravityCompat.START);
			}
		}
	}

	/**
	 * True when there is no drawer or the drawer is fully closed; isDrawerVisible is also true
	 * while it is partly slid out.
	 */
	private boolean isDrawerHidden() {
		return drawerLayout == null || !drawerLayout.isDrawerVisible(GravityCompat.START);
	}

	/**
	 * Returns whether the drawer was visible, and true as well when the drawer list does not exist
	 * yet.
	 */
	private boolean closeDrawerIfOpen() {
		if (drawerListView == null) {
			return true;
		}
		boolean visible = drawerLayout.isDrawerVisible(GravityCompat.START);
		if (visible) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		return visible;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 6 is the search item from onCreateOptionsMenu; every item is reported as handled.
		if (item.getItemId() == 6) {
			LogWriter.logAction("b124");
			SearchActivity.launch(this);
		}
		return true;
	}

	/**
	 * Every finish, including logout and app exit, marks the app as exiting, releases it and stops
	 * PlayService.
	 */
	@Override
	public void finish() {
		super.finish();
		NeteaseMusicApplication.getInstance().setExiting(true);
		NeteaseMusicApplication.getInstance().release();
		stopService(new Intent(this, PlayService.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops queued startup checks, prompts and the topic redirect so none of them run after
		// the activity is destroyed.
		mainHandler.removeCallbacksAndMessages(null);

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// All notifications are cancelled just above, and floating lyrics are turned off.
		FloatLyricManager.setEnabled(false);

		NeteaseMusicApplication.getInstance().stopService(new Intent(this, LocalMusicMatchService.class));
		NeteaseMusicApplication.getInstance().stopService(new Intent(this, LocalMusicTaskService.class));

		// Cancels a running profile load before the session it writes to is released.
		if (profileTask != null) {
			profileTask.cancel(true);
		}

		SessionManager.getInstance().release();
		FrescoImageHelper.release();

		NeteaseMusicApplication.getInstance().stopService(new Intent(this, DownloadService.class));
		NeteaseMusicApplication.getInstance().stopService(new Intent(this, UploadService.class));
		LocalUploadQueue.getInstance().stop();

		// Unregisters the two receivers registered in onCreate.
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
		instance.unregisterReceiver(themeChangeReceiver);
		instance.unregisterReceiver(uploadReceiver);
	}

	@Override
	protected void onFocusChanged(boolean hasFocus) {
		super.onFocusChanged(hasFocus);
		// Regaining focus on the friends page reloads it when it says it needs to. On the discover
		// page, it reloads the banner when the cached banner list is missing or empty.
		if (getCurrentTab() == 2 && hasFocus) {
			PublicListenFragment friendsFragment = getFriendsFragment();
			if (friendsFragment != null && friendsFragment.needsReload()) {
				friendsFragment.loadData(null);
			}
		}
		if (getCurrentTab() == 0 && hasFocus) {
			List customBanners = (List) NeteaseMusicUtils.readCache(this, "banner_cache");
			if ((customBanners == null || customBanners.isEmpty()) && getDiscoverFragment() != null) {
				getDiscoverFragment().loadBanner();
			}
		}
	}

	@Override
	public void onPlaylistAction(PlayList list, int type, Set<Long> trackIdSet) {
		MyMusicFragment fragment = getMyMusicFragment();
		// Null playlists are ignored.
		if (fragment != null && list != null) {
			fragment.onPlaylistChanged(list, type, trackIdSet);
		}
	}

	@Override
	public void onProfileUpdated(Profile profile, int updateType) {
		super.onProfileUpdated(profile, updateType);
		PublicListenFragment fragment = getFriendsFragment();
		if (fragment != null && profile != null) {
			// Update type 1 is forwarded as a profile update and 13 as a follow change; other
			// types only reach the base class.
			if (updateType == 1) {
				fragment.onProfileUpdated(profile, updateType);
			}
			if (updateType == 13) {
				fragment.onFollowChanged(profile);
			}
		}
	}

	@Override
	protected void onPlaybackIdsChanged(long musicId, long radioId) {
		super.onPlaybackIdsChanged(musicId, radioId);
		MyMusicFragment fragment = getMyMusicFragment();
		if (fragment != null) {
			fragment.onPlayingIdsChanged(musicId, radioId);
		}
	}

	@Override
	public void notifyMusicChanged(MusicInfo musicInfo, int playerType) {
		super.notifyMusicChanged(musicInfo, playerType);
	}

	public void setDiscoverSubPage(int index) {
		if (getDiscoverFragment() != null) {
			getDiscoverFragment().setSubPage(index);
		}
	}

	/**
	 * Positions 0, 1 and 2 match the fragments MainPagerAdapter.getItem creates. Each getter
	 * returns null until that page exists.
	 */
	public RecommendPagerFragment getDiscoverFragment() {
		return (RecommendPagerFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755414:0");
	}

	public MyMusicFragment getMyMusicFragment() {
		return (MyMusicFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755414:1");
	}

	public PublicListenFragment getFriendsFragment() {
		return (PublicListenFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131755414:2");
	}

	public boolean isDiscoverPage() {
		return getCurrentTab() == 0;
	}

	public boolean isMusicPage() {
		return getCurrentTab() == 1;
	}

	public boolean isFriendsPage() {
		return getCurrentTab() == 2;
	}

	/**
	 * copyOfRange's end index is exclusive, so only slots 0 to 3 are checked.
	 */
	private boolean hasAdImages() {
		return AppPreferences.hasUnreadAd(Arrays.copyOfRange(adImageUrls, 0, 4));
	}

	/**
	 * The first call adds a ShareCommentFragment to R.id.container. Later calls reuse it, swap in
	 * the new listener and reload it with the new comment.
	 */
	@Override
	public void prepareCommentImage(Comment comment, CommentListener listener) {
		Bundle args = new Bundle();
		args.putSerializable("comment", comment);
		if (commentFragment == null) {
			commentFragment = (ShareCommentFragment) Fragment.instantiate(this, ShareCommentFragment.class.getName(), args);
			commentFragment.setListener(listener);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, commentFragment).commit();
		} else {
			commentFragment.setListener(listener);
			commentFragment.reloadComment(args);
		}
	}

	@Override
	public Bitmap getShareBitmap() {
		// Needs prepareCommentImage to have run, since commentFragment is only created there.
		return commentFragment.getCommentBitmap();
	}

	/**
	 * Runs 3 seconds after start. A connected non-wifi network (type 1 is
	 * ConnectivityManager.TYPE_WIFI) sets firstNotInWIFI once. With no connection, the first such
	 * start only clears firstNoNetwork and later ones show a no-network toast. Example: being
	 * offline on the first launch shows nothing, and on the second launch shows the toast.
	 */
	public void checkNetworkStatus() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					if (networkInfo.getType() != 1 && !AppPreferences.getPreferences().getBoolean("firstNotInWIFI", false)) {
						AppPreferences.getPreferences().edit().putBoolean("firstNotInWIFI", true).apply();
					}
				} else if (AppPreferences.getPreferences().getBoolean("firstNoNetwork", true)) {
					DeviceUtils.applyEditor(AppPreferences.getPreferences().edit().putBoolean("firstNoNetwork", false));
				} else {
					PlaybackDialogs.showToast(MainActivity.this, R.string.noNetworkSimple);
				}
			}
		}, 3000L);
	}

	/**
	 * After 3 seconds, the cached push message is applied to the badges. On devices where
	 * DeviceUtils.isMiui holds, anonymous users for whom shouldShowMiuiPrompt holds get a help
	 * notification after 5 seconds. It uses id and request code 11, opens the help URL from
	 * ApiRequest through RedirectActivity, and is recorded with markMiuiPromptShown.
	 */
	public void schedulePromptNotifications() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyPushMessage((PushMessage) SessionManager.getInstance().getCache("pushNewAll"));
			}
		}, 3000L);
		if (DeviceUtils.isMiui() && NeteaseMusicUtils.isAnonymous() && AppPreferences.shouldShowMiuiPrompt()) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent vipIntent = new Intent(MainActivity.this, RedirectActivity.class);
					vipIntent.setData(Uri.parse(AppConstants.SCHEME + "://openurl?url=" + ApiRequest.xiaomiHelpUrl));
					PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 11, vipIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager noti = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this);
					mBuilder.setContentIntent(pendingIntent).setSmallIcon(DeviceUtils.getSmallNotificationIcon())
							.setLargeIcon(BitmapFactory.decodeResource(NeteaseMusicApplication.getInstance().getResources(), R.drawable.logo))
							.setTicker(NeteaseMusicApplication.getInstance().getText(R.string.miuiTitile))
							.setContentTitle(NeteaseMusicApplication.getInstance().getText(R.string.miuiTitile))
							.setContentText(NeteaseMusicApplication.getInstance().getText(R.string.miuiSubTitile))
							.setAutoCancel(true).setOngoing(false);
					noti.notify(11, mBuilder.build());
					AppPreferences.markMiuiPromptShown();
				}
			}, 5000L);
		}
	}

	/**
	 * Cancels notifications 2 and 4 and the push notifications, then initializes push and starts
	 * the play, core and local music match services.
	 */
	private void cancelStartupNotifications() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(2);
		manager.cancel(4);
		PushService.init();
		PushManager2.getInstance().clearNotifications();
		PlayService.start(this);
		NeteaseMusicApplication.getInstance().startCoreServices();
		LocalMusicMatchService.start(this);
	}

	/**
	 * Runs on every create: resets the API request state, refreshes the account, registers the ad
	 * prefetch listener and stores login_suc as true in the "login_record" preferences.
	 */
	private void onLoginSucceeded() {
		ApiRequest.reset();
		NeteaseMusicApplication.getInstance().refreshAccount();
		registerPrefetchListener();
		SharedPreferences.Editor editor = NeteaseMusicApplication.getInstance()
				.getSharedPreferences("login_record", Context.MODE_PRIVATE)
				.edit();
		editor.putBoolean("login_suc", true);
		editor.apply();
	}

	private void checkKitkatDownloadDirectory() {
		// Only on Android 4.4 (KITKAT), and only until the preference key exists. contains()
		// checks for the key, so storing false below still ends the check.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !AppPreferences.getPreferences().contains("hadCheckKitkatDownloadDirectory")) {
			File[] dirs = getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
			if (dirs != null) {
				// A single directory means there is no secondary storage, so the check is recorded
				// as done.
				if (dirs.length == 1) {
					DeviceUtils.applyEditor(AppPreferences.getPreferences().edit().putBoolean("hadCheckKitkatDownloadDirectory", true));
					return;
				}
				// A null second entry means that storage is not available now. Nothing is
				// recorded, so the check runs again on the next start.
				if (dirs[1] == null) {
					return;
				}
				// Cuts the app-specific path at "/Android/data/<package>" to get the storage root.
				// Example: "/storage/sdcard1/Android/data/<package>/files/Documents" gives
				// "/storage/sdcard1".
				String firstPath = dirs[1].getAbsolutePath().substring(0, dirs[1].getAbsolutePath().indexOf("/Android/data/" + getPackageName()));
				// When the music directory lies in the app's Music folder on that root, downloads
				// move to dirs[1]; Android 4.4 lets apps write to secondary storage only inside
				// their own app-specific directories. The path goes to both the preferences and
				// the config file, the directories reload, and a prompt is shown.
				if (!FileUtils.isEmpty(AppConstants.MUSIC_DIRECTORY) && AppConstants.MUSIC_DIRECTORY.startsWith(firstPath + File.separator + "netease" + File.separator + "cloudmusic" + File.separator + "Music")) {
					DeviceUtils.applyEditor(AppPreferences.getPreferences().edit().putString("musicDownloadDirectory", dirs[1].getAbsolutePath()).putBoolean("hadCheckKitkatDownloadDirectory", false));
					ConfigFile.getInstance().setValue("musicDownloadDirectory", AppPreferences.getPreferences().getString("musicDownloadDirectory", "")).flush();
					AppConstants.reloadDirectories(this);
					importantDialog = DialogHelper.showPrompt(this, R.string.importantPrompt, DeviceUtils.getStoragePrompt(this), null, R.string.iKnown, null, false);
				} else {
					DeviceUtils.applyEditor(AppPreferences.getPreferences().edit().putBoolean("hadCheckKitkatDownloadDirectory", true));
				}
			}
		}
	}

	/**
	 * Every start method here sets FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP, so a
	 * running instance receives the intent in onNewIntent. Page -1 means no page change.
	 */
	public static void startWithUrl(Context context, String url) {
		startAtPageWithUrl(context, -1, false, url);
	}

	/**
	 * The redirect is launched only in onNewIntent's phone-login branch.
	 */
	public static void startWithRedirect(Context context, Intent redirectIntent) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (redirectIntent == null || !redirectIntent.getComponent().getClassName().equals(MainActivity.class.getName())) {
			// a redirect that targets MainActivity itself is not forwarded
			intent.putExtra("redirect_intent", redirectIntent);
		}
		context.startActivity(intent);
	}

	/**
	 * Also requests a profile reload. The ugm redirect is launched from onNewIntent when no phone
	 * login is detected.
	 */
	public static void startWithUgmRedirect(Context context, Intent redirectIntent) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (redirectIntent == null || !redirectIntent.getComponent().getClassName().equals(MainActivity.class.getName())) {
			// a redirect that targets MainActivity itself is not forwarded
			intent.putExtra("ugm_redirect_intent", redirectIntent);
		}
		intent.putExtra("refreshProfile", true);
		context.startActivity(intent);
	}

	public static void startAtPage(Context context, int position) {
		startAtPageWithScroll(context, position, false);
	}

	public static void startAtPageWithScroll(Context context, int position, boolean scrollToHighItem) {
		startAtPageWithUrl(context, position, scrollToHighItem, null);
	}

	/**
	 * A null url leaves the extra out, so handleUrlIntent does nothing.
	 */
	public static void startAtPageWithUrl(Context context, int position, boolean scrollToHighItem, String url) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("SELECT_PAGE_INDEX", position);
		intent.putExtra("myMusicFragmentScrollToHighItem", scrollToHighItem);
		if (url != null) {
			intent.putExtra("url", url);
		}
		context.startActivity(intent);
	}

	/**
	 * Quits the app: the appExit intent finishes this screen and stops the play service.
	 */
	private void exitApp() {
		startForExit(this, false, true);
	}

	public static void startForExit(Context context, boolean clearAndExit, boolean isAppExit) {
		startForExitWithLogin(context, clearAndExit, isAppExit, false);
	}

	public static void startForExitWithLogin(Context context, boolean clearAndExit, boolean isAppExit, boolean loginCellphone) {
		startForExitWithLoading(context, clearAndExit, isAppExit, loginCellphone, false);
	}

	/**
	 * onNewIntent checks clearAndExit before appExit, so clearAndExit wins when both are true.
	 */
	public static void startForExitWithLoading(Context context, boolean clearAndExit, boolean isAppExit, boolean loginCellphone, boolean startLoadingPage) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("clearAndExit", clearAndExit);
		intent.putExtra("appExit", isAppExit);
		intent.putExtra("loginCellphone", loginCellphone);
		intent.putExtra("startLoadingPage", startLoadingPage);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	private void registerPrefetchListener() {
		// The ad SDK is initialized before the static listener is attached.
		LoadingActivity.initSdk();
		AdCore.getInstance(NeteaseMusicApplication.getInstance()).setPrefetchListener(prefetchListener);
	}

	/**
	 * Builds the drawer header. The setting, login and avatar clicks only set pendingMenuItem and
	 * close the drawer, leaving the launch to onDrawerClosed.
	 */
	private void initDrawerHeader() {
		drawerHeaderView = LayoutInflater.from(this).inflate(R.layout.main_drawer_userface_header, null);
		anonymousHeader = drawerHeaderView.findViewById(R.id.drawerAnomimousHeader);
		anonymousLoginText = (CustomThemeTextView) drawerHeaderView.findViewById(R.id.drawerAnomimousHeaderLogin);
		int color = getDrawerTextColor();
		ThemeUtils.tintDrawable(anonymousLoginText.getBackground(), color);
		// The text color list is built from the drawer text color plus copies at alpha 0x7f and
		// 0xb2.
		anonymousLoginText.setTextColor(NeteaseMusicUtils.createTextColorList(this, color, ColorUtils.setAlphaComponent(color, 0x7f), ColorUtils.setAlphaComponent(color, 0xb2)));
		anonymousHint = (CustomThemeTextView) drawerHeaderView.findViewById(R.id.drawerAnomimousHeaderHint);

		userHeader = drawerHeaderView.findViewById(R.id.drawerUserHeader);
		userCover = (NeteaseMusicSimpleDraweeView) drawerHeaderView.findViewById(R.id.drawerUserHeaderCover);
		userAvatar = (VFaceImage) drawerHeaderView.findViewById(R.id.drawerUserAvatar);
		// With a translucent status bar, the anonymous hint is pushed down by the status bar
		// height.
		if (DeviceUtils.isTranslucentStatus()) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) anonymousHint.getLayoutParams();
			params.setMargins(params.leftMargin, params.topMargin + NeteaseMusicUtils.getStatusBarHeight(this), params.rightMargin, params.bottomMargin);
		}

		newFansCount = (CustomThemeTextView) drawerHeaderView.findViewById(R.id.drawerUserNewFansCount);
		userName = (TextView) drawerHeaderView.findViewById(R.id.drawerUserName);
		userLevel = (TextView) drawerHeaderView.findViewById(R.id.drawerUserLevel);
		vipIcon = (ImageView) drawerHeaderView.findViewById(R.id.vipIcon);
		// The level badge opens the level page directly and then closes the drawer, unlike the
		// rows.
		userLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogWriter.logAction("f11g");
				EmbedBrowserActivity.launchUrl(MainActivity.this, ApiRequest.myLevelUrl);
				toggleDrawer();
			}
		});
		signInButton = (TextView) drawerHeaderView.findViewById(R.id.drawerUserSignIn);

		// The setting and quit buttons are looked up in the activity layout, not in the header.
		settingButton = (TextView) findViewById(R.id.drawerSetting);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingMenuItem = DrawerMenuItem.SETTING;
				toggleDrawer();
			}
		});
		quitButton = (TextView) findViewById(R.id.drawerQuit);
		updateBottomButtons();
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogWriter.logAction("f11d");
				LogWriter.logEvent("close", (String) null);
				// While uploads run, quitting first asks for confirmation. exitApp sends the
				// app-exit intent to this activity.
				if (UploadManager.getInstance().isUploading()) {
					DialogHelper.showConfirm(MainActivity.this, R.string.quitWhenUploadingPrompt, R.string.menuMainExit, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							exitApp();
						}
					});
				} else {
					exitApp();
				}
			}
		});
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSignIn();
			}
		});
		anonymousLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingMenuItem = DrawerMenuItem.PROFILE;
				toggleDrawer();
			}
		});
		userAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingMenuItem = DrawerMenuItem.PROFILE;
				toggleDrawer();
			}
		});
		userName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the name acts like a tap on the avatar.
				userAvatar.performClick();
			}
		});
	}

	private boolean isSignInRunning() {
		return signInTask != null && signInTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	private void startSignIn() {
		// Sign-in starts only for a logged-in user who is not signed in and is online
		// (isOfflineWithToast shows a toast otherwise), and only when no sign-in is running. An
		// earlier task that is not running is cancelled first.
		if (!NeteaseMusicUtils.isAnonymous() && !SessionManager.getInstance().isSignedIn() && !PlaybackDialogs.isOfflineWithToast(this) && !isSignInRunning()) {
			if (signInTask != null) {
				signInTask.cancel(true);
			}
			LogWriter.logAction("f11f");
			signInTask = new SignInTask(this);
			signInTask.doExecute();
		}
	}

	private void refreshAnonymousTheme() {
		if (anonymousLoginText != null) {
			int color = getDrawerTextColor();
			ThemeUtils.tintDrawable(anonymousLoginText.getBackground(), color);
		}
	}

	private void updateSignInButton(boolean signedIn, boolean checkCurrent) {
		// With checkCurrent true, nothing changes while a sign-in runs, so the optimistic
		// signed-in state from onPreExecute is not overwritten by session data.
		if (!checkCurrent || !isSignInRunning()) {
			signInButton.setEnabled(!signedIn);
			signInButton.setVisibility(View.VISIBLE);
			int color = getDrawerTextColor();
			if (signedIn) {
				signInButton.setEnabled(false);
				signInButton.setText(R.string.signedIn);
				signInButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				signInButton.setEnabled(true);
				// A live sign-in ad replaces the text with its point count and the icon with the
				// ad bitmap, and reports an impression each time the button is rebuilt.
				if (signInAd != null && !signInAd.isExpire()) {
					signInButton.setText(getString(R.string.userPoint, ((Ad.SignInAd) signInAd.getExtraContent()).getPoint()));
					AdCache.getInstance().reportImpression(signInAd);
					signInButton.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawable(this, new BitmapDrawable(getResources(), adImageBitmap), null, null, null), null, null, null);
				} else {
					signInButton.setText(R.string.signIn);
					signInButton.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawableRes(this, R.drawable.btn_login_icn_jifen,
							R.drawable.btn_login_icn_jifen_prs, -1, -1), null, null, null);
					// Index 0 is the left compound drawable just set.
					ThemeUtils.tintDrawable(signInButton.getCompoundDrawables()[0], color);
				}
			}
			ThemeUtils.tintDrawable(signInButton.getBackground(), color);
			signInButton.setTextColor(NeteaseMusicUtils.createTextColorList(this, color, ColorUtils.setAlphaComponent(color, 0x7f), ColorUtils.setAlphaComponent(color, 0xb2)));
		}
	}

	/**
	 * Anonymous users and users with a real profile (id above the anonymous id) get a refresh. A
	 * logged-in user without such a profile gets the full app-data load.
	 */
	private void loadProfileForDrawer() {
		if (NeteaseMusicUtils.isAnonymous()) {
			startProfileLoad(ProfileLoadTask.MODE_REFRESH_ALL_DATA);
		} else if (SessionManager.getInstance().getProfile() != null && SessionManager.getInstance().getProfile().getUserId() > SessionManager.ANONYMOUS_USER_ID) {
			startProfileLoad(ProfileLoadTask.MODE_REFRESH_ALL_DATA);
		} else {
			startProfileLoad(ProfileLoadTask.MODE_LOAD_APP_DATA);
		}
	}

	private void cancelProfileLoad() {
		// Loads for anonymous users are left running.
		if (!NeteaseMusicUtils.isAnonymous() && profileTask != null) {
			profileTask.cancel(true);
		}
	}

	private void startProfileLoad(int mode) {
		// A running task is never replaced, so a request made while one runs is dropped. Example:
		// opening the drawer during the startup load skips that refresh.
		if (profileTask == null || profileTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (profileTask != null) {
				profileTask.cancel(true);
			}
			profileTask = new ProfileLoadTask(this, mode);
			profileTask.doExecute();
		}
	}

	private void refreshUserHeader() {
		// The new-fans count is hidden first; updateDrawerMenu shows it again when there are new
		// followers.
		newFansCount.setVisibility(View.GONE);
		if (NeteaseMusicUtils.isAnonymous()) {
			anonymousHeader.setVisibility(View.VISIBLE);
			userHeader.setVisibility(View.GONE);
		} else {
			anonymousHeader.setVisibility(View.GONE);
			userHeader.setVisibility(View.VISIBLE);
			Profile profile = SessionManager.getInstance().getProfile();
			if (profile != null) {
				userAvatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
				userName.setText(profile.getNickname());
				// The cover thumbnail is requested at 80% of the screen width; on a 1080-pixel
				// screen that is 864 pixels.
				FrescoImageHelper.setImage(userCover, ImageUrlUtils.getThumbnailUrlNoQuality(profile.getProfileBgUrl(),
						(int) (NeteaseMusicUtils.getScreenWidth(this) * 0.8), NeteaseMusicUtils.getDimensionPixelSize(R.dimen.drawerHeaderCoverHright)));
			}
			updateSignInButton(SessionManager.getInstance().isSignedIn(), true);
			updateDrawerMenu(getFollowCount());
			int level = SessionManager.getInstance().getLevel();
			// A negative level is shown as "Lv.0".
			userLevel.setText("Lv." + (level >= 0 ? level : 0));
			userLevel.setTextColor(NeteaseMusicUtils.createAlphaColorList(this, getThemeManager().isNight() ? R.color.nightY3 : R.color.theme_color_fff, 50));
			VipIconHelper.bindVipIcon(SessionManager.getInstance().getProfile(), userName, vipIcon, true);
		}
	}

	/**
	 * Shows the new-followers count in the drawer header, formatted by formatCount, or hides it at
	 * 0 or below.
	 */
	private void updateDrawerMenu(int count) {
		if (count > 0) {
			newFansCount.setBackgroundDrawableOriginal(getResources().getDrawable(R.drawable.actionbar_menu_msgbub));
			newFansCount.setVisibility(View.VISIBLE);
			newFansCount.setText(NeteaseMusicUtils.formatCount(count));
		} else {
			newFansCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs only once a profile exists; getPushMessage supplies an empty message when none is
	 * cached.
	 */
	private void refreshDrawerMenu() {
		if (SessionManager.getInstance().getProfile() != null) {
			int messageCount = getPushMessage().getNewMessageBoxCount();
			int vipType = SessionManager.getInstance().getVipType();
			long vipExpireTime = SessionManager.getInstance().getVipExpireTime();
			double profit = SessionManager.getInstance().getProfit();
			drawerAdapter.updateMenuData(NeteaseMusicUtils.isAnonymous(), profit, messageCount, vipType, vipExpireTime, adImageUrls);
		}
	}

	private void refreshDrawerIfShown() {
		// canRefresh holds while the drawer is visible or a refresh is flagged.
		if (drawerAdapter != null && drawerAdapter.canRefresh()) {
			refreshUserHeader();
			refreshDrawerMenu();
		}
	}

	private int getFollowCount() {
		PushMessage message = (PushMessage) SessionManager.getInstance().getCache("pushNewAll");
		return message != null ? message.getFollow() : 0;
	}

	private PushMessage getPushMessage() {
		PushMessage message = (PushMessage) SessionManager.getInstance().getCache("pushNewAll");
		return message == null ? new PushMessage() : message;
	}

	/**
	 * Binds the drawer rows from data the activity pushes in through setMessageCount and
	 * updateMenuData. Redraws are suppressed while the drawer is hidden unless needsRefresh is
	 * set, and each redraw clears that flag.
	 */
	class DrawerMenuAdapter extends BaseListAdapter<DrawerMenuItem> {
		private long vipExpireTime;
		private Handler timerHandler;
		/**
		 * -1 differs from every real count, so the first setMessageCount call always redraws.
		 */
		private int messageCount = -1;
		/**
		 * Days until VIP expiry from DateUtils.getDaysLeft; -1 until updateMenuData runs.
		 */
		private long vipDaysLeft = -1L;
		private int vipType = 0;
		private double profit = 0;
		private boolean anonymous = NeteaseMusicUtils.isAnonymous();
		/**
		 * Replaced by updateMenuData with the activity's own five-slot array, so later writes by
		 * ProfileLoadTask show up at the next bind.
		 */
		private String[] menuAdUrls = new String[5];
		private boolean needsRefresh = true;

		public DrawerMenuAdapter(Context context) {
			super(context);
		}

		public void setNeedsRefresh(boolean needsRefresh) {
			this.needsRefresh = needsRefresh;
		}

		@Override
		public void replaceAll(List<DrawerMenuItem> list) {
			// null counts as an empty list; this method does not notify.
			if (list == null) {
				list = new ArrayList<>();
			}
			if (items.size() != 0) {
				items.clear();
			}
			items.addAll(list);
		}

		public boolean canRefresh() {
			return !isDrawerHidden() || needsRefresh;
		}

		public void setMessageCount(int count) {
			// Only a changed count flags a refresh and redraws, even with the drawer closed.
			if (messageCount != count) {
				messageCount = count;
				needsRefresh = true;
				notifyDataSetChanged();
			}
		}

		/**
		 * Stores the new values, refreshes the drawer-icon badge, and rebuilds the row list in
		 * three cases: a positive profit has no PROFIT row, a MUSICIAN row remains for a
		 * non-musician, or the anonymous state changed. It then redraws if allowed. An ad array
		 * that is null or not five long becomes five empty slots.
		 */
		public void updateMenuData(boolean anonymous, double profit, int messageCount, int vipType, long vipExpireTime, String[] adUrls) {
			this.profit = profit;
			this.messageCount = messageCount;
			this.vipExpireTime = vipExpireTime;
			vipDaysLeft = DateUtils.getDaysLeft(vipExpireTime);
			this.vipType = vipType;
			menuAdUrls = adUrls == null || adUrls.length != 5 ? new String[5] : adUrls;
			updateDrawerBadge(SessionManager.getInstance().getUnreadCount());
			if (profit > 0 && !getItems().contains(DrawerMenuItem.PROFIT) || !FeatureHelper.isMusician() && getItems().contains(DrawerMenuItem.MUSICIAN) || this.anonymous != anonymous) {
				buildDrawerItems(anonymous);
			}
			this.anonymous = anonymous;
			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			// Redraws only when canRefresh allows; each redraw clears the flag.
			if (canRefresh()) {
				needsRefresh = false;
				super.notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated for every row and convertView is ignored, so a bind never
			// reuses views from another row.
			View view = LayoutInflater.from(context).inflate(R.layout.main_overflow_item, null);
			DrawerItemHolder holder = new DrawerItemHolder(view);
			holder.bind(position);
			view.setTag(holder);
			return view;
		}

		/**
		 * Stops the countdown started by a CLOCK_PLAY row; called when the drawer closes.
		 */
		public void stopTimer() {
			if (timerHandler != null) {
				timerHandler.removeCallbacksAndMessages(null);
			}
		}

		private class DrawerItemHolder {
			private CustomThemeFrameLayout container;
			private ImageView icon;
			private CustomThemeTextView title;
			private CustomThemeTextView newMsg;
			private NeteaseMusicSimpleDraweeView cover;
			private SwitchCompat nightSwitch;
			private FrameLayout coverContainer;
			private MainMessageBubbleView bubble;

			public DrawerItemHolder(View view) {
				container = (CustomThemeFrameLayout) view.findViewById(R.id.drawerActionMenuContainer);
				icon = (ImageView) container.findViewById(R.id.drawerActionMenuIcon);
				title = (CustomThemeTextView) container.findViewById(R.id.drawerActionMenuTitle);
				newMsg = (CustomThemeTextView) container.findViewById(R.id.drawerActionMenuNewMsg);
				cover = (NeteaseMusicSimpleDraweeView) container.findViewById(R.id.drawerActionMenuNewCover);
				nightSwitch = (SwitchCompat) container.findViewById(R.id.drawerActionMenuSwitch);
				coverContainer = (FrameLayout) view.findViewById(R.id.drawerActionMenuNewCoverContainer);
				bubble = (MainMessageBubbleView) view.findViewById(R.id.drawerActionMenuBubbleView);
				bubble.setUsingInDrawer(true);
			}

			public void bind(int position) {
				// Resets every optional part of the row to its default before the item's own case
				// enables what it needs.
				final DrawerMenuItem item = getItem(position);
				title.setText(item.getTitleRes());
				container.setBackgroundMode(2, false);
				icon.setImageResource(item.getIconRes());
				newMsg.setTextColorOriginal(NeteaseMusicApplication.getInstance().getResources().getColor(R.color.theme_color_c6_999));
				newMsg.setVisibility(View.GONE);
				newMsg.setPadding(0, 0, 0, 0);
				// The MESSAGE row keeps its own white count text.
				newMsg.setNeedApplyTextColor(item != DrawerMenuItem.MESSAGE);
				// Stops an upload animation left from a previous bind before the drawable is
				// cleared.
				if (newMsg.getCompoundDrawables()[0] instanceof AnimationDrawable) {
					((AnimationDrawable) newMsg.getCompoundDrawables()[0]).stop();
				}
				newMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				newMsg.setBackgroundDrawable(null);
				nightSwitch.setVisibility(View.GONE);
				bubble.setVisibility(View.GONE);
				coverContainer.setVisibility(View.VISIBLE);
				coverContainer.setPadding(0, coverContainer.getPaddingTop(), coverContainer.getPaddingRight(), coverContainer.getPaddingBottom());
				// -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
				coverContainer.getLayoutParams().height = -1;
				coverContainer.getLayoutParams().width = -2;
				coverContainer.setClickable(false);
				switch (item) {
					case MESSAGE:
						// The count is shown on the message bubble background in white text of
						// 11dp; unit 1 is TypedValue.COMPLEX_UNIT_DIP.
						if (messageCount > 0) {
							newMsg.setVisibility(View.VISIBLE);
							newMsg.setBackgroundDrawableOriginal(getResources().getDrawable(R.drawable.actionbar_menu_msgbub));
							newMsg.setText(NeteaseMusicUtils.formatCount(messageCount));
							newMsg.setTextColor(-1);
							newMsg.setTextSize(1, 11.0F);
						}
						break;
					case PROFIT:
						container.setBackgroundMode(1, false);
						// A profit of 0 shows an empty label. A positive profit is shown with two
						// decimals, rounded half up (mode 4 is BigDecimal.ROUND_HALF_UP); for
						// example, 3.5 becomes "3.50". A new profit adds a bubble on the right;
						// gravity 21 is Gravity.RIGHT | Gravity.CENTER_VERTICAL.
						if (profit >= 0) {
							newMsg.setVisibility(View.VISIBLE);
							newMsg.setText(profit > 0
									? formatResString(R.string.userProfit, new BigDecimal(profit).setScale(2, 4).toString()) : "");
							if (AppPreferences.hasNewProfit()) {
								newMsg.setPadding(0, 0, NeteaseMusicUtils.dpToPx(13), 0);
								bubble.setVisibility(View.VISIBLE);
								bubble.setWhiteOutline(false);
								((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity = 21;
							}
							break;
						}
						newMsg.setVisibility(View.GONE);
						break;
					case FREE: {
						int freeStatus = FreeFlowManager.getStatus();
						// Status 12 shows menuhaveOpened, and 21 or 22 show telecomOverFLowMenu;
						// other statuses show no label.
						if (freeStatus == 12) {
							newMsg.setVisibility(View.VISIBLE);
							newMsg.setText(R.string.menuhaveOpened);
						} else if (freeStatus == 21 || freeStatus == 22) {
							newMsg.setVisibility(View.VISIBLE);
							newMsg.setText(R.string.telecomOverFLowMenu);
						}
						container.setBackgroundMode(1, false);
						break;
					}
					case THEME:
					case STORE: {
						// Ad slot 0 belongs to the store row and 1 to the theme row. An unread ad
						// shows its round thumbnail and skips the title decoration and the theme
						// name.
						int adIndex = item == DrawerMenuItem.STORE ? 0 : 1;
						String adUrl = menuAdUrls[adIndex];
						if (AppPreferences.isAdUnread(adIndex, adUrl)) {
							showAdThumbnail(adUrl);
							break;
						}
						if (item == DrawerMenuItem.STORE) {
							title.setText(FeatureHelper.decorateStoreTitle(NeteaseMusicApplication.getInstance().getString(item.getTitleRes())));
							break;
						}
						if (item == DrawerMenuItem.THEME) {
							newMsg.setVisibility(View.VISIBLE);
							newMsg.setText(NeteaseMusicApplication.getInstance().getThemeResources().getThemeName(true));
						}
						break;
					}
					case CLOCK_PLAY:
						// The row's label becomes the remaining auto-close time.
						startAutoCloseCountdown(newMsg);
						break;
					case ALARM_CLOCK:
						// An unread ad in slot 4 wins and is shown as a larger rectangular cover.
						// Otherwise an unread slot-2 ad shows as a round thumbnail, and if neither
						// is unread, the next alarm time is shown.
						if (AppPreferences.isAdUnread(4, menuAdUrls[4])) {
							coverContainer.setVisibility(View.VISIBLE);
							bubble.setVisibility(View.GONE);
							cover.getLayoutParams().width = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.drawerAdThumbnailWidth);
							cover.getLayoutParams().height = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.drawerAdThumbnailHeight);
							coverContainer.getLayoutParams().width = cover.getLayoutParams().width
									+ NeteaseMusicUtils.getDimensionPixelSize(R.dimen.drawerLeftPading);
							coverContainer.getLayoutParams().height = cover.getLayoutParams().height;
							cover.getHierarchy().getRoundingParams().setRoundAsCircle(false);
							FrescoImageHelper.setImage(cover, menuAdUrls[4]);
							break;
						}
						if (AppPreferences.isAdUnread(2, menuAdUrls[2])) {
							showAdThumbnail(menuAdUrls[2]);
							break;
						}
						newMsg.setVisibility(View.VISIBLE);
						newMsg.setText(AlarmClockHelper.getNextAlarmText(MainActivity.this).toString());
						break;
					case PRIVATE_CLOUD: {
						LocalUploadQueue queue = LocalUploadQueue.getInstance();
						// Work is pending while the pair's second value is positive and its first
						// is below it. Example: (2, 5) shows the progress area, and (5, 5) hides
						// it.
						Pair queueState = queue.getQueueProgress();
						if ((Integer) queueState.second > 0 && (Integer) queueState.first < (Integer) queueState.second) {
							coverContainer.setVisibility(View.VISIBLE);
							newMsg.setVisibility(View.VISIBLE);
							Pair progress = queue.getCurrentProgress();
							// The current item's pair shows as "first/second" with an animated
							// upload icon; a non-positive second shows the paused label.
							if ((Integer) progress.second > 0) {
								newMsg.setText(progress.first + "/" + progress.second);
								newMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cloudsong_upload_anim_drawable, 0, 0, 0);
								((AnimationDrawable) newMsg.getCompoundDrawables()[0]).start();
							} else {
								newMsg.setText(R.string.paused);
								newMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							}
							coverContainer.setBackgroundResource(R.drawable.list_selector);
							coverContainer.setPadding(NeteaseMusicUtils.dpToPx(13), coverContainer.getPaddingTop(),
									coverContainer.getPaddingRight(), coverContainer.getPaddingBottom());
							// The progress area is its own click target and sets variation 1,
							// which onDrawerClosed turns into the upload page.
							coverContainer.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pendingMenuItem = item;
									pendingMenuItem.setVariation(1);
									toggleDrawer();
								}
							});
							break;
						}
						coverContainer.setVisibility(View.GONE);
						break;
					}
					case MUSICIAN:
						// Takes background mode 1 itself when there is no PROFIT row.
						if (!getItems().contains(DrawerMenuItem.PROFIT)) {
							container.setBackgroundMode(1, false);
						}
						break;
					case VIP: {
						title.setText(AppConstants.ENTRY_STRINGS.get(SessionManager.getInstance().isVip() ? "entryVip" : "entryNotVip"));
						String adUrl = menuAdUrls[3];
						boolean hasAd = AppPreferences.isAdUnread(3, adUrl);
						// Without an unread ad, extra text is shown only for VIP type 5, or 10 and
						// above, with days left. For example, type 3 shows nothing, and so does
						// type 5 with 0 days.
						if (!hasAd && (vipType != 5 && vipType < 10 || vipDaysLeft <= 0)) {
							break;
						}
						newMsg.setVisibility(View.VISIBLE);
						if (hasAd) {
							newMsg.setPadding(0, 0, NeteaseMusicUtils.dpToPx(13), 0);
							// The ad URL string itself is shown, cut to its first 10 characters
							// plus "..." when longer.
							String text = adUrl.length() > 10 ? adUrl.substring(0, 10) + "..." : adUrl;
							newMsg.setText(text);
							bubble.setVisibility(View.VISIBLE);
							bubble.setWhiteOutline(false);
							((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity = 21;
							break;
						}
						// Up to 7 days left shows the remaining-days text. More days show the
						// expiry date, and a zero expiry time in the adapter field is replaced by
						// the current time.
						if (vipDaysLeft <= 7) {
							newMsg.setText(String.format("%s%d%s", getResString(R.string.vipRemain), vipDaysLeft, getResString(R.string.days)));
							break;
						}
						if (vipExpireTime == 0) {
							vipExpireTime = System.currentTimeMillis();
						}
						String date = DateUtils.formatDate(vipExpireTime);
						newMsg.setText(String.format("%s%s", date, getResString(R.string.expire)));
						break;
					}
					case NIGHT:
						nightSwitch.setVisibility(View.VISIBLE);
						// The checked state is set before the listener is attached, so binding
						// never triggers a theme switch.
						nightSwitch.setChecked(NeteaseMusicApplication.getInstance().getThemeResources().isNight());
						nightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton button, boolean isChecked) {
								LogWriter.logAction("f11j");
								ThemeSwitcher switcher = ThemeSwitcher.getInstance();
								// Turning it on switches to ThemeInfo(-3). Turning it off returns
								// to the last theme id, passing whether that theme is available.
								if (isChecked) {
									switcher.switchTheme(MainActivity.this, new ThemeInfo(-3), true);
								} else {
									int themeId = ThemeConfig.getLastThemeId();
									switcher.switchTheme(MainActivity.this, new ThemeInfo(themeId), switcher.isThemeAvailable(themeId));
								}
							}
						});
						break;
					default:
						break;
				}
				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rows that need a network do nothing offline; isOfflineWithToast shows a
						// toast in that case.
						if (!item.needsNetwork() || !PlaybackDialogs.isOfflineWithToast(MainActivity.this)) {
							pendingMenuItem = item;
							// The variation lives on the shared enum constant, so it is reset here
							// and may be raised below before onDrawerClosed reads it.
							pendingMenuItem.setVariation(0);
							int adIndex;
							switch (pendingMenuItem) {
								// Consuming a new-profit flag removes the bubble and sets
								// variation 1 for the profit page.
								case PROFIT:
									if (AppPreferences.hasNewProfit()) {
										AppPreferences.setHasNewProfit(false);
										bubble.setVisibility(View.GONE);
										newMsg.setPadding(0, 0, 0, 0);
										pendingMenuItem.setVariation(1);
									}
									adIndex = -1;
									break;
								case THEME:
									adIndex = 1;
									break;
								case ALARM_CLOCK:
									// Uses slot 4 when it holds a URL, otherwise slot 2.
									adIndex = menuAdUrls[4] != null ? 4 : 2;
									break;
								// MUSICIAN, VIP and STORE open their page right away;
								// onDrawerClosed has no case for them.
								case MUSICIAN:
									LogWriter.logJson("click", new Object[]{"type", "musician", "name", "account"});
									ThemeColorTopBarBrowserActivity.launch(MainActivity.this, ApiRequest.musicianMyUrl,
											getResString(pendingMenuItem.getTitleRes()));
									adIndex = -1;
									break;
								case VIP:
									LogWriter.logAction("f11h");
									EmbedBrowserActivity.launch(MainActivity.this, ApiRequest.memberUrl,
											getResString(pendingMenuItem.getTitleRes()));
									adIndex = 3;
									break;
								case STORE:
									LogWriter.logAction("f11i");
									EmbedBrowserActivity.launchUrl(MainActivity.this, ApiRequest.productIndexUrl);
									adIndex = 0;
									break;
								case NIGHT:
									// The night row toggles its switch and returns without closing
									// the drawer.
									nightSwitch.performClick();
									return;
								default:
									adIndex = -1;
									break;
							}
							// For the alarm slots, either unread ad counts; both slots are then
							// marked read and the variation records the slot. Example: an empty
							// slot 4 and an unread slot 2 give adIndex 2 and variation 2. Both
							// slots are then marked read, the cover is hidden and the badge
							// recounted.
							if (adIndex != -1 && menuAdUrls != null && menuAdUrls.length >= 4) {
								String adUrl = menuAdUrls[adIndex];
								boolean unread = adIndex != 4 && adIndex != 2 ? AppPreferences.isAdUnread(adIndex, adUrl)
										: AppPreferences.isAdUnread(4, menuAdUrls[4]) || AppPreferences.isAdUnread(2, menuAdUrls[2]);
								if (unread) {
									if (adIndex == 4 || adIndex == 2) {
										pendingMenuItem.setVariation(adIndex);
									}
									coverContainer.setVisibility(View.GONE);
									AppPreferences.markAdRead(adIndex, adUrl);
									if (adIndex == 2) {
										AppPreferences.markAdRead(4, menuAdUrls[4]);
									} else if (adIndex == 4) {
										AppPreferences.markAdRead(2, menuAdUrls[2]);
									}
									updateDrawerBadge(SessionManager.getInstance().getUnreadCount());
								}
							}
							toggleDrawer();
						}
					}
				});
			}

			/**
			 * Shows a round thumbnail with a white-outlined bubble at gravity 53, which is
			 * Gravity.TOP | Gravity.RIGHT. The container is 3 dp larger than the cover each way,
			 * plus the left padding in width.
			 */
			private void showAdThumbnail(String url) {
				bubble.setWhiteOutline(true);
				bubble.setVisibility(View.VISIBLE);
				((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity = 53;
				cover.getLayoutParams().width = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.drawerThumbnailWidth);
				cover.getLayoutParams().height = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.drawerThumbnailHeight);
				coverContainer.getLayoutParams().width = cover.getLayoutParams().width + NeteaseMusicUtils.dpToPx(3)
						+ NeteaseMusicUtils.getDimensionPixelSize(R.dimen.drawerLeftPading);
				coverContainer.getLayoutParams().height = cover.getLayoutParams().height + NeteaseMusicUtils.dpToPx(3);
				cover.getHierarchy().getRoundingParams().setRoundAsCircle(true);
				FrescoImageHelper.setImage(cover, url);
			}

			/**
			 * One handler is shared by the whole adapter, and earlier callbacks are removed, so
			 * only the newest countdown runs. The anonymous Runnable's start keeps the label and
			 * runs once immediately. Each run reposts itself every second while the activity is
			 * alive and the drawer visible.
			 */
			private void startAutoCloseCountdown(final TextView textView) {
				if (timerHandler != null) {
					timerHandler.removeCallbacksAndMessages(null);
				} else {
					timerHandler = new Handler();
				}
				new Runnable() {
					private TextView target;

					public void start() {
						target = textView;
						run();
					}

					@Override
					public void run() {
						if (!isFinishing() && !isDrawerHidden()) {
							if (target == null) {
								// find the auto-close row again after the list was rebuilt
								for (int i = 0; i < drawerListView.getChildCount(); i++) {
									View childAt = drawerListView.getChildAt(i);
									if (childAt != null) {
										View titleView = childAt.findViewById(R.id.drawerActionMenuTitle);
										if (titleView != null && ((TextView) titleView).getText()
												.equals(getResources().getString(R.string.menuMainAutoClose))) {
											target = (TextView) childAt.findViewById(R.id.drawerActionMenuNewMsg);
											break;
										}
									}
								}
							}
							if (target != null) {
								// The state pair holds the duration and the start time in
								// milliseconds; remaining is the duration minus the time passed.
								// Example: a 600000 ms timer started 120000 ms ago leaves 480000,
								// shown as 480 seconds through formatDuration.
								android.support.v4.util.Pair state = NeteaseMusicUtils.getAutoCloseState();
								int duration = (Integer) state.first;
								long startTime = (Long) state.second;
								long remaining = duration - (System.currentTimeMillis() - startTime);
								// A zero duration hides the label and stops polling. When time is
								// up, the label stays only while stop-after-current is set, and
								// polling continues each second.
								if (duration == 0) {
									target.setVisibility(View.GONE);
								} else if (remaining <= 0L) {
									if (PlayService.isStopAfterCurrent()) {
										target.setText(R.string.stopPlayAfterComplete1);
										target.setVisibility(View.VISIBLE);
										timerHandler.postDelayed(this, 1000L);
									} else {
										target.setVisibility(View.GONE);
									}
								} else {
									target.setText(DateUtils.formatDuration(remaining / 1000L));
									target.setVisibility(View.VISIBLE);
									timerHandler.postDelayed(this, 1000L);
								}
							}
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Signs the user in for points, and the button shows the signed-in state before the request.
	 * The result code decides what follows: a positive value is the points added, -2 means already
	 * signed in, and -3 is a failure that restores the button.
	 */
	public class SignInTask extends NeteaseAsyncTask<Void, Void, Integer> {

		public SignInTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateSignInButton(true, false);
			if (signInAd != null && !signInAd.isExpire()) {
				// The click is reported only for a live ad, and that ad's id is sent with the
				// request.
				AdCache.getInstance().reportClick(context, signInAd);
			}
		}

		@Override
		protected Integer realDoInBackground(Void... params) {
			// A missing or expired ad sends id 0.
			return ApiClient.getInstance().signIn(0, signInAd != null && !signInAd.isExpire() ? signInAd.getId() : 0L);
		}

		@Override
		protected void onCancelled(Integer result) {
			super.onCancelled(result);
			// Redraws the drawer from session state after a cancelled or failed request.
			refreshDrawerIfShown();
		}

		@Override
		protected void realOnPostExecute(Integer result) {
			if (result > 0) {
				SessionManager.getInstance().addPoints(result);
				SessionManager.getInstance().markSignedIn();
				// If the total points exceed 500, a points tip follows.
				if (SessionManager.getInstance().getPoints() > 500L) {
					PlaybackDialogs.showPointsTip(MainActivity.this);
				}
				if (signInAd != null && !signInAd.isExpire()) {
					// With a live ad, the toast shows the ad text with the success image above it,
					// centered; gravity 17 is Gravity.CENTER.
					TransientToast toast = TransientToast.make(MainActivity.this, signInAd.getText(), 1);
					TextView message = (TextView) toast.getView().findViewById(android.R.id.message);
					((View) message.getParent()).setBackgroundResource(R.drawable.signin_toast_bg);
					message.setCompoundDrawablesWithIntrinsicBounds(null,
							new BitmapDrawable(getResources(), signInSuccessBitmap), null, null);
					message.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(9));
					toast.setGravity(17, 0, 0);
					toast.show();
				} else {
					PlaybackDialogs.showMessage(MainActivity.this, getString(R.string.signInSuccess, result));
				}
			} else if (result == -2) {
				PlaybackDialogs.showMessage(MainActivity.this, getString(R.string.signedIn));
				SessionManager.getInstance().markSignedIn();
				if (SessionManager.getInstance().getPoints() > 500L) {
					PlaybackDialogs.showPointsTip(MainActivity.this);
				}
			} else if (result == -3) {
				updateSignInButton(false, false);
				PlaybackDialogs.showMessage(MainActivity.this, getString(R.string.signInFail));
			}
			// Runs for every result, including codes not matched above.
			refreshDrawerMenu();
		}

		@Override
		protected void onError(Throwable error) {
			super.onError(error);
			refreshDrawerIfShown();
		}
	}

	/**
	 * Loads profile data in one of two modes. MODE_LOAD_APP_DATA fetches app data with the profile
	 * and a success flag. MODE_REFRESH_ALL_DATA refreshes the profile and its ads for the drawer.
	 * A non-null profile is stored in SessionManager in both modes.
	 */
	class ProfileLoadTask extends NeteaseAsyncTask<Void, Void, Profile> {

		public static final int MODE_LOAD_APP_DATA = 0;
		public static final int MODE_REFRESH_ALL_DATA = 2;
		private int mode = MODE_LOAD_APP_DATA;
		/**
		 * Cleared when the app-data request reports failure or throws; it drives the gray-version
		 * dialog.
		 */
		private boolean fetchSucceeded = true;
		/**
		 * Cleared only when the app-data request throws, which selects the error-only dialog.
		 */
		private boolean fetchUsable = true;

		public ProfileLoadTask(Context context, int mode) {
			super(context);
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			// Redraws the drawer before the request, if it is visible or a refresh is flagged.
			refreshDrawerIfShown();
		}

		@Override
		protected Profile realDoInBackground(Void... params) {
			try {
				Profile profile;
				if (mode == MODE_REFRESH_ALL_DATA) {
					// Ad slot 92 fills adImageUrls[4], or empties it when there is no ad.
					AdCache.getInstance().loadAd(92, 0L, 0, new AdCache.AdCallback(this) {
						@Override
						public void onAd(Ad ad) {
							adImageUrls[4] = ad.getImageUrl();
						}

						@Override
						public void onEmpty() {
							adImageUrls[4] = null;
						}
					});

					profile = ApiClient.getInstance().refreshProfile(SessionManager.getInstance().getProfile(), adImageUrls);

					if (!NeteaseMusicUtils.isAnonymous() && !SessionManager.getInstance().isSignedIn()) {
						// For a logged-in user who is not signed in, a sign-in ad is taken only if
						// the drawer is still visible and both its 15 dp icon and 30 dp success
						// image load. The three fields are then set together and the header is
						// redrawn.
						AdCache.getInstance().loadAd(40, 0L, 0, new AdCache.AdCallback(this) {
							@Override
							public void onAd(final Ad sigInAd) {
								if (!isFinishing() && !isDrawerHidden()) {
									int size = NeteaseMusicUtils.dpToPx(15);
									FrescoImageHelper.checkImageCached(ImageUrlUtils.getThumbnailUrlNoQuality(sigInAd.getImageUrl(), size, size),
											new FrescoImageHelper.LifecycleImageListener(MainActivity.this) {
										@Override
										public void onBitmapReady(final Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier ui) {
											int successImageSize = NeteaseMusicUtils.dpToPx(30);
											FrescoImageHelper.checkImageCached(ImageUrlUtils.getThumbnailUrlNoQuality(
													((Ad.SignInAd) sigInAd.getExtraContent()).getSuccessImageUrl(),
													successImageSize, successImageSize),
													new FrescoImageHelper.LifecycleImageListener(MainActivity.this) {
												@Override
												public void onBitmapReady(Bitmap successBitmap, PlatformBitmapFactory successFactory, ExecutorSupplier successUi) {
													signInAd = sigInAd;
													adImageBitmap = bitmap;
													signInSuccessBitmap = successBitmap;
													refreshUserHeader();
												}
											});
										}
									});
								}
							}

							@Override
							public void onEmpty() {
							}
						});
					}

					if (rewardPending) {
						applyReward(profile);
					}
				} else {
					// loadAppData returns the profile at index 0 and a Boolean success flag at
					// index 1.
					List<Object> result = ApiClient.getInstance().loadAppData(NeteaseMusicUtils.isAnonymous() ? false : true, DeviceUtils.isMiui(), adImageUrls);
					fetchSucceeded = (Boolean) result.get(1);
					profile = (Profile) result.get(0);
					// Remembers whether a reward was found, so refresh-mode loads apply it again.
					rewardPending = applyReward(profile);
				}
				if (profile != null) {
					SessionManager.getInstance().setProfile(profile);
				}
				return profile;
			} catch (Throwable e) {
				// Any failure returns null. In app-data mode both flags drop, which selects the
				// error dialog.
				e.printStackTrace();
				if (mode == MODE_LOAD_APP_DATA) {
					fetchSucceeded = false;
					fetchUsable = false;
				}
				return null;
			}
		}

		@Override
		protected void realOnPostExecute(Profile result) {
			// Forces the drawer to redraw now, even if it is closed, so it shows the freshly
			// loaded data.
			if (mode == MODE_LOAD_APP_DATA && drawerAdapter != null) {
				drawerAdapter.setNeedsRefresh(true);
			}
			refreshDrawerIfShown();
			// Only app-data loads continue: they notify the discover page, then may show one
			// dialog.
			if (mode != MODE_REFRESH_ALL_DATA) {
				if (mode == MODE_LOAD_APP_DATA) {
					RecommendPagerFragment fragment = getDiscoverFragment();
					if (fragment != null) {
						fragment.onAppDataLoaded();
					}
				}
				// A failed fetch on a gray build shows a tip. If the request threw, the tip shows
				// only an error; otherwise it offers buttons to download the official version or
				// log in again.
				if (!fetchSucceeded && StringUtils.isNotBlank(AppConfig.GRAY_VERSION)) {
					if (!fetchUsable) {
						grayTestDialog = DialogHelper.showTip(MainActivity.this, R.string.grayTestTipContentTitle, R.string.grayTestTipContentError, null,
								null, null, false, null, false);
					} else {
						grayTestDialog = DialogHelper.showTip(MainActivity.this, R.string.grayTestTipContentTitle, R.string.grayTestTipContent, R.string.downloadOfficialVersion, R.string.reLogin,
								new MaterialDialog.ButtonCallback() {

									@Override
									public void onPositive(MaterialDialog dialog) {
										EmbedBrowserActivity.launch(MainActivity.this, UpdateUrls.getOfficialDownloadUrl(),
												getString(R.string.downloadOfficialVersion));
									}

									@Override
									public void onNegative(MaterialDialog dialog) {
										if (NeteaseMusicUtils.isAnonymous()) {
											LoginActivity.launch(MainActivity.this);
										} else {
											NeteaseMusicUtils.relogin(MainActivity.this);
										}
									}
								}, false, null, false);
					}
				} else if (importantDialog == null || !importantDialog.isShowing()) {
					// Otherwise, unless the storage prompt is showing, the free-flow offer may
					// appear. It needs the offer to be available and not opened, allowed by
					// preferences, on mobile data, and more than two days (172800000 ms) after
					// first open; its time is then recorded.
					if (FreeFlowManager.isAvailable() && !FreeFlowManager.isOpened()
							&& AppPreferences.shouldShowFlowFreeDialog()
							&& NetworkUtils.isMobileConnected()
							&& System.currentTimeMillis() - AppPreferences.getPreferences().getLong("firstOpenAppTime", 0) > 172800000) {
						AppPreferences.setFlowFreeDialogTime(System.currentTimeMillis());
						// Operator type 0 or an existing trial uses the normal text and button;
						// otherwise the trial ones are used.
						boolean useNormal = NetworkUtils.getOperatorType() == 0 || FreeFlowManager.hasTrial();
						DialogHelper.showButtonDialog(context, null, useNormal ? R.string.flowFreeDialogNormal : R.string.flowFreeDialogTry,
								useNormal ? R.string.flowToUse : R.string.menuClicktoTrial, R.string.flowEnough, null, new MaterialDialog.ButtonCallback() {

									@Override
									public void onPositive(MaterialDialog dialog) {
										EmbedBrowserActivity.launch(MainActivity.this, FreeFlowManager.getFreeFlowUrl(), getString(R.string.menuFree));
									}
								}, false);
					} else if (NeteaseMusicUtils.isNewUser() && !AppPreferences.getPreferences().getBoolean("allowOfflineNotify", true)
							&& AppPreferences.getPreferences().getLong("closeOfflineNotifyTime", 0) != 0) {
						// New users who turned off offline notifications and have a recorded close
						// time are offered to turn them back on. Any answer resets the close time
						// to 0, so the offer is not repeated.
						DialogHelper.showCancelableDialog(context, null, R.string.reopenBackgroudNotifyPrompt, R.string.openBackgroundNotify, R.string.cancel,
								new MaterialDialog.ButtonCallback() {
									@Override
									public void onPositive(MaterialDialog dialog) {
										LogWriter.logAction("f11134");
										DeviceUtils.applyEditor(AppPreferences.getPreferences().edit()
												.putBoolean("allowOfflineNotify", true)
												.putLong("closeOfflineNotifyTime", 0)
												.putBoolean("clostOfflineNotifyFromMainActivity", true));
										// Only the seventh of the eight values is given, as true;
										// the others are null.
										new NotifySettingActivity.SaveSettingTask(context, null, null, null)
												.doExecute(new Boolean[]{null, null, null, null, null, null, true, null});
									}

									@Override
									public void onNegative(MaterialDialog dialog) {
										super.onNegative(dialog);
										DeviceUtils.applyEditor(AppPreferences.getPreferences().edit().putLong("closeOfflineNotifyTime", 0));
									}
								}, true, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										DeviceUtils.applyEditor(AppPreferences.getPreferences().edit().putLong("closeOfflineNotifyTime", 0));
									}
								});
						LogWriter.logAction("f11133");
					}
				}
			}
		}

		/**
		 * Checks for a reward only for a logged-in user with a real profile. When a reward exists
		 * and the current profit is below its amount, the old profit goes to fansProfit and a
		 * new-profit flag is set. The profile's fans profit then becomes the reward amount.
		 * Example: profit 10 and reward 15 store 10 and raise the flag, while profit 15 sets only
		 * the amount. Returns whether a reward was found.
		 */
		private boolean applyReward(Profile profile) throws IOException, JSONException {
			boolean reward;
			if (!NeteaseMusicUtils.isAnonymous() && SessionManager.getInstance().getProfile() != null
					&& SessionManager.getInstance().getProfile().getUserId() > SessionManager.ANONYMOUS_USER_ID) {
				RewardInfo rewardInfo = ApiClient.getInstance().getRewardInfoPaged(-1L, -1);
				if (rewardInfo != null && rewardInfo.isReward()) {
					if (SessionManager.getInstance().getProfit() < rewardInfo.getRewardMoney()) {
						fansProfit = SessionManager.getInstance().getProfit();
						AppPreferences.setHasNewProfit(true);
					}
					profile.setFansProfit(rewardInfo.getRewardMoney());
				}
				reward = rewardInfo != null && rewardInfo.isReward();
			} else {
				reward = false;
			}
			return reward;
		}
	}

	/**
	 * Creates the three pages and their icon tab views.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.TabViewProvider {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			// Position 1 is my music, 2 is friends, and anything else is the discover page.
			switch (position) {
				case 1:
					f = new MyMusicFragment();
					break;
				case 2:
					f = new PublicListenFragment();
					break;
				default:
					f = Fragment.instantiate(MainActivity.this, RecommendPagerFragment.class.getName(), new Bundle());
					break;
			}
			return f;
		}

		@Override
		public int getCount() {
			// The page count follows the title array set in setupTabs.
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public View getTabView(int position) {
			// Same icon mapping that onThemeChanged uses when retinting.
			ImageView imageView = new ImageView(MainActivity.this);
			if (position == 0) {
				applyToolbarIcon(imageView, R.drawable.toolbar_discover);
			} else if (position == 1) {
				applyToolbarIcon(imageView, R.drawable.toolbar_music);
			} else if (position == 2) {
				applyToolbarIcon(imageView, R.drawable.toolbar_friends);
			}
			return imageView;
		}
	}

	/**
	 * Drawer row kinds. order sets the sort in buildDrawerItems, and rows with visibleInDrawer
	 * false are removed for anonymous users. PROFILE and SETTING serve as click targets for the
	 * header and the setting button, not as list rows.
	 */
	public enum DrawerMenuItem {
		PROFILE(0, 0, true, 0, 0),
		MESSAGE(10, 1, true, R.drawable.topmenu_icn_msg, R.string.menuMessage),
		MUSICIAN(11, 1, false, R.drawable.topmenu_icn_musician, R.string.musicianManageEnter),
		PROFIT(20, 1, false, R.drawable.topmenu_icn_income, R.string.myProfit),
		VIP(30, 2, true, R.drawable.topmenu_icn_vip, R.string.entryNotVip),
		STORE(40, 2, true, R.drawable.topmenu_icn_store, R.string.menuStore),
		FREE(50, 2, true, R.drawable.topmenu_icn_free, R.string.menuFree),
		IDENTIFY(60, 3, true, R.drawable.topmenu_icn_identify, R.string.menuIdentify),
		THEME(70, 3, true, R.drawable.topmenu_icn_skin, R.string.menuTheme),
		NIGHT(80, 3, true, R.drawable.topmenu_icn_night, R.string.nightMode),
		CLOCK_PLAY(90, 3, true, R.drawable.topmenu_icn_time, R.string.menuMainAutoClose),
		SCAN_BARCODE(91, 3, true, R.drawable.topmenu_icn_scan, R.string.menuScanBarcode),
		PRIVATE_CLOUD(100, 3, false, R.drawable.topmenu_icn_cloud, R.string.menuMainPrivateCloud),
		ALARM_CLOCK(110, 3, true, R.drawable.topmenu_icn_clock, R.string.pfAlarmClock),
		VEHICLE_PLAYER(120, 3, true, R.drawable.topmenu_icn_vehicle, R.string.menuVehiclePlayer),
		SETTING(130, 4, true, 0, R.string.menuSetting),
		QUIT(140, 4, true, 0, R.string.menuMainExit);

		/**
		 * Stored per constant and therefore shared by every use of the enum. Clicks set it just
		 * before the drawer closes, and onDrawerClosed reads it.
		 */
		private int variation;
		private int order;
		private int group;
		private boolean visibleInDrawer;
		@DrawableRes
		private int iconRes;
		@StringRes
		private int titleRes;

		DrawerMenuItem(int order, int group, boolean visibleInDrawer, int iconRes, int titleRes) {
			this.order = order;
			this.group = group;
			this.visibleInDrawer = visibleInDrawer;
			this.iconRes = iconRes;
			this.titleRes = titleRes;
		}

		/**
		 * Rows listed here are checked against the network before a click is accepted.
		 */
		public boolean needsNetwork() {
			return this == PROFILE || this == PROFIT || this == MESSAGE || this == MUSICIAN || this == PROFIT || this == VIP || this == STORE || this == FREE || this == IDENTIFY || this == PRIVATE_CLOUD;
		}

		public boolean isVisibleInDrawer() {
			return visibleInDrawer;
		}

		public int getIconRes() {
			return iconRes;
		}

		public int getTitleRes() {
			return titleRes;
		}

		public int getVariation() {
			return variation;
		}

		public void setVariation(int v) {
			this.variation = v;
		}
	}
}
