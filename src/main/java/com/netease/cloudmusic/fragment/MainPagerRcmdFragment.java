/*
 * Builds the recommendation tab of the main page: a list whose header holds an auto-scrolling
 * banner gallery and a row of shortcuts, whose body holds groups of recommendation entries, and
 * whose footer opens a reorder screen. Loading runs through a PagerListView DataLoader: fetchList
 * calls ApiClient, caches the groups and head entries, and onDataLoaded then refreshes the header.
 * When the saved recommendation is stale or the tags changed, a generating animation covers the
 * list until the load ends. Banners load in BannerLoadTask, cache first and then network, and a
 * Runnable on the shared handler advances the gallery while bannerRunning is set. A full-window
 * overlay lets the user pick taste tags, which TagLoadTask fetches or saves; MainRcmdType maps the
 * persisted underscore-separated order string to section types.
 */
package com.netease.cloudmusic.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.ToastHelper;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.DailyRcmdMusicActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LiveActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.OrderMainPagerRcmdItemActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PlayerRadioActivity;
import com.netease.cloudmusic.activity.PlayerSportRadioActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.adapter.BannerAdapter;
import com.netease.cloudmusic.adapter.MainPagerRcmdAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.meta.Banner;
import com.netease.cloudmusic.meta.MainPagerRcmdEntryGroup;
import com.netease.cloudmusic.meta.RcmdTag;
import com.netease.cloudmusic.meta.virtual.MainPagerRcmdGridEntry;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.theme.ui.MainHeaderIconImageView;
import com.netease.cloudmusic.ui.BannerGallery;
import com.netease.cloudmusic.ui.NeteaseMusicViewFlipper;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PagerListView.DataLoader;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.ui.FlowLayout;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SettingsPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment for the recommendation page; the base class supplies listView, listAdapter, handler and
 * the refresh plumbing that the overrides below hook into.
 */
public class MainPagerRcmdFragment extends
		BaseMainPageFragment<MainPagerRcmdEntryGroup> {

	/**
	 * Delay between automatic banner advances, used both for the first post after banners appear
	 * and for each repost of bannerScrollTask.
	 */
	private static long bannerIntervalMs = 5000;
	private ViewGroup headerView;
	private ViewGroup dayRcmdContainer;
	private ViewGroup billboardContainer;
	private BannerAdapter bannerAdapter;
	private ViewGroup fmContainer;
	private View bannerView;
	private NeteaseMusicViewFlipper bannerFlipper;
	private CustomThemeTextView dayRcmdPrimaryText;
	private TextView dayRcmdSecondText;
	private TextView billboardText;
	private LinearLayout dotContainer;
	/**
	 * Position of the last ACTION_DOWN on the gallery; the ACTION_UP handler compares against it
	 * to tell a tap from a swipe.
	 */
	private float touchDownX;
	private float touchDownY;
	private MainHeaderIconImageView dayIconView;
	private MainHeaderIconImageView upBillIconView;
	private MainHeaderIconImageView fmIconView;
	private BannerGallery bannerGallery;
	/**
	 * bannerRunning starts true, so resumeBanner does nothing until pauseBanner has cleared it
	 * once; lastLoginState is taken in onCreate and lets a later logout force a refresh.
	 */
	private boolean bannerRunning = true, bannersLoaded, lastLoginState;
	private int bannerHeight;
	private BannerLoadTask bannerTask;
	private CustomThemeTextView adjustOrderText;

	/**
	 * Ad-hidden setting that was in force the last time banners were filtered;
	 * refreshBannersIfChanged reloads the banners when the session value differs from it.
	 */
	private boolean hideAdBanners;
	// 新的热歌榜
	private long billboardId = 3779629L;
	/**
	 * Entry behind the top-list shortcut, created with type 80 and the fixed id above;
	 * updateHeadIcons may replace it with a server entry of type 0, and its name and id drive both
	 * the click target and the label.
	 */
	private MainPagerRcmdGridEntry billboardEntry = new MainPagerRcmdGridEntry(
			80, NeteaseMusicApplication.getInstance().getString(
					R.string.musicNewBillboard), billboardId);

	private View footerView;
	private ArrayList<RcmdTag> rcmdTags;

	private ViewGroup rcmdResultView;
	private ImageView generateImg;
	private ViewGroup generateView;
	private ImageView generateAnimView;
	/**
	 * Set after tags are saved successfully; together with the stale-time preference it makes
	 * isRcmdLoading true, and updateHeaderView clears it once the data has been shown.
	 */
	private boolean tagsChanged = false;

	private View initRcmdView;
	private Animation fadeInAnim;
	private Animation fadeOutAnim;
	private TagLoadTask tagTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastLoginState = NeteaseMusicUtils.isLoggedIn();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container,
				savedInstanceState);

		// Turns off the list's own error and empty handling, because onLoadError falls back to
		// cached content first.
		listView.setNeedProcessErrorEmpty(false);
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The banner is the first header, so it keeps auto-scrolling only while item 0 is
				// visible and pauses once the user scrolls it off screen.
				if (firstVisibleItem == 0) {
					resumeBanner();
				} else {
					pauseBanner();
				}
			}
		});

		// Loads immediately only on a fresh creation while the discover page is showing; a
		// restored instance skips this call.
		if (savedInstanceState == null
				&& ((MainActivity) getActivity()).isDiscoverPage()) {
			reload(null);
		}

		return contentView;

	}

	@Override
	public int getListType() {
		return this.getPageType();
	}

	@Override
	public void initHeader(LayoutInflater inflater) {
		// Auto-loading is disabled because each reload is started explicitly through
		// loadMoreIfNeeded.
		listView.disableAutoLoad();
		bannerView = inflater.inflate(R.layout.banner_layout, null, false);
		footerView = inflater.inflate(R.layout.main_page_rcmd_adjust_footer,
				null, false);

		adjustOrderText = ((CustomThemeTextView) footerView
				.findViewById(R.id.mainPagerAdjustOrderTv));
		adjustOrderText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogWriter.logEvent("c391");
				OrderMainPagerRcmdItemActivity
						.start(MainPagerRcmdFragment.this.getActivity());
			}
		});
		updateFooterTextColor();
		// The footer stays hidden until data arrives; showFooter and switchGenerating(false)
		// reveal it later.
		footerView.setVisibility(View.GONE);
		// Header order matters: the banner is added here, before initHeaderView adds the shortcut
		// header, so the banner is list item 0, which the scroll listener relies on.
		listView.addHeaderView(bannerView);
		listView.addFooterView(footerView);

		initBanner(bannerView);

		initHeaderView(inflater);
	}

	private void initHeaderView(LayoutInflater inflater) {
		headerView = (ViewGroup) inflater.inflate(
				R.layout.main_page_rcmd_header, null, false);
		fmIconView = (MainHeaderIconImageView) headerView
				.findViewById(R.id.fmIcon);
		upBillIconView = (MainHeaderIconImageView) headerView
				.findViewById(R.id.upBillIcon);
		dayIconView = (MainHeaderIconImageView) headerView
				.findViewById(R.id.dayIcon);

		fmIconView.setDefaultIcon(R.drawable.recommend_icn_fm,
				R.drawable.recommend_icn_fm_prs);
		upBillIconView.setDefaultIcon(R.drawable.recommend_icn_upbill,
				R.drawable.recommend_icn_upbill_prs);

		rcmdResultView = (ViewGroup) headerView
				.findViewById(R.id.mainRcmdResultView);
		rcmdResultView.setVisibility(View.GONE);

		// 快速预览，每日推荐的日期
		dayRcmdPrimaryText = (CustomThemeTextView) headerView
				.findViewById(R.id.mainPageHeaderDayRcmdTvPrimary);
		// 快速预览, 每日推荐的描述
		dayRcmdSecondText = (TextView) headerView
				.findViewById(R.id.mainPageHeaderDayRcmdTvSecond);
		// 音乐排行版
		billboardText = (TextView) headerView
				.findViewById(R.id.mainPageHeaderRcmdBillboard);
		fmContainer = (ViewGroup) headerView.findViewById(R.id.mainPageHeaderFm);
		dayRcmdContainer = (ViewGroup) headerView
				.findViewById(R.id.mainPageHeaderDayRcmd);
		billboardContainer = (ViewGroup) headerView
				.findViewById(R.id.mainPageHeaderBillboard);

		bindDayRcmd();
		fmContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LogWriter.logEvent("c367");
				// When the run-FM hint is active the tap dismisses the hint and picks the sport or
				// regular radio player from the icon state; otherwise it always opens the regular
				// radio player.
				if (isFmAvailable()) {
					AppPreferences.dismissFMFlipHint();
					if (fmIconView.isSportFm()) {
						PlayerSportRadioActivity
								.launch(MainPagerRcmdFragment.this
										.getActivity());
					} else {
						PlayerRadioActivity.launch(MainPagerRcmdFragment.this
								.getActivity());
					}
					fmIconView.refreshIcon();
				} else {
					PlayerRadioActivity.launch(MainPagerRcmdFragment.this
							.getActivity());
				}
			}
		});

		billboardContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the playlist for whatever billboardEntry holds now, which may be the
				// server-supplied entry rather than the default one.
				PlayListActivity.launch(MainPagerRcmdFragment.this.getActivity(),
						billboardEntry.getId(), 2L);
				LogWriter.logTypeValue("toplist", "c369", "page",
						billboardEntry.getName(), billboardEntry.getId() + "");
			}
		});

		listView.addHeaderView(headerView);
	}

	/**
	 * Shows today's day number with the daily-recommend drawable and sets the click to open daily
	 * recommendations; updateHeaderView calls it again to undo the init-prompt and birthday
	 * variants.
	 */
	private void bindDayRcmd() {
		dayRcmdPrimaryText.setTextColorOriginal(NeteaseMusicUtils.createColorStateList(this
				.getActivity(), getThemeManager().getThemeColor(), Color.WHITE, null));
		dayRcmdPrimaryText.setText(DateUtils.getTodayDay());
		dayRcmdPrimaryText.setBackgroundDrawableOriginal(NeteaseMusicUtils
				.createStateDrawable(this.getActivity(), R.drawable.recommend_icn_daily,
						R.drawable.recommend_icn_daily_prs,
						R.drawable.recommend_icn_daily_prs, Color.WHITE));
		dayRcmdSecondText.setText(R.string.dayRecommend);

		dayRcmdContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogWriter.logEvent("c361");
				DailyRcmdMusicActivity.launch(MainPagerRcmdFragment.this
						.getActivity());
			}
		});
	}

	/**
	 * Builds the generating view on demand. On first use the ViewStub inflates it; after
	 * hideGenerateView has removed it the stub is gone, so when headerView is down to one child
	 * the layout is inflated by hand and put back at index 0. The three fields are then looked up
	 * afresh.
	 */
	private void showGenerateView() {
		if (generateView == null) {
			ViewStub viewStub = (ViewStub) headerView
					.findViewById(R.id.layout_rcmd_generate_viewstub);
			if(viewStub != null){
				viewStub.inflate();
			}else if(headerView.getChildCount() == 1){
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View contentView = inflater.inflate(R.layout.layout_rcmd_generate_view, null);
				headerView.addView(contentView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			generateView = (ViewGroup) headerView
					.findViewById(R.id.mainRcmdGenerateView);
			generateAnimView = (ImageView) headerView
					.findViewById(R.id.mainRcmdGenerateAnimation);
			generateImg = (ImageView) headerView
					.findViewById(R.id.mainRcmdGenerateImg);
		}
	}

	/**
	 * True covers the page with the generating animation and hides banner, results and footer.
	 * False stops the animation, stamps the refresh time in preferences only when a regeneration
	 * was actually running, restores banner and results, and shows the footer only if the adapter
	 * has items.
	 */
	private void switchGenerating(boolean generating) {
		if (generating) {
			showGenerateView();
			generateView.setVisibility(View.VISIBLE);
			rcmdResultView.setVisibility(View.GONE);
			bannerView.setVisibility(View.INVISIBLE);
			footerView.setVisibility(View.INVISIBLE);
			((AnimationDrawable) generateAnimView.getDrawable()).start();
			generateImg.setAnimation(createRotateAnimation());
		} else {
			if (isRcmdLoading() && generateView != null) {
				((AnimationDrawable) generateAnimView.getDrawable()).stop();
				hideGenerateView();
				AppPreferences.saveMainRcmdTime();
			}
			bannerView.setVisibility(View.VISIBLE);
			rcmdResultView.setVisibility(View.VISIBLE);
			hideGenerateView();
			if (listAdapter.getCount() > 0) {
				footerView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Removing the view and nulling the field is what lets showGenerateView rebuild it next time
	 * instead of reusing a detached view.
	 */
	private void hideGenerateView() {
		if (generateView != null) {
			generateImg.clearAnimation();
			generateView.setVisibility(View.GONE);
			headerView.removeView(generateView);
			generateView = null;
		}
	}

	/**
	 * Spins the image a full turn every 2000 ms at a constant speed, repeating without end until
	 * hideGenerateView clears the animation.
	 */
	private RotateAnimation createRotateAnimation() {
		RotateAnimation rotateAnim = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnim.setDuration(2000);
		rotateAnim.setInterpolator(new LinearInterpolator());
		rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
		rotateAnim.setRepeatMode(ValueAnimator.INFINITE);
		rotateAnim.setFillAfter(true);
		rotateAnim.setFillEnabled(true);
		return rotateAnim;
	}

	/**
	 * Decides whether the next load counts as a regeneration (generating view, minimum 2 s wait,
	 * clearing the list) rather than a plain refresh.
	 */
	private boolean isRcmdLoading() {
		return AppPreferences.isMainRcmdStale() || tagsChanged;
	}

	private void showFooter() {
		footerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the list in the given order: for each type in turn it appends every loaded group
	 * whose title type or view type matches, so groups that match no listed type are dropped. For
	 * example "2_0" puts new-music groups first, then playlist groups. A null order leaves the
	 * list unchanged.
	 */
	public void filterByOrder(String order) {
		if (order != null) {
			List<MainRcmdType> typeOrder = MainRcmdType.parseOrder(order);
			List<MainPagerRcmdEntryGroup> records = listAdapter.getItems();
			List<MainPagerRcmdEntryGroup> groups = new ArrayList<MainPagerRcmdEntryGroup>();
			for (MainRcmdType mainRcmdItemType : typeOrder) {
				for (MainPagerRcmdEntryGroup group : records) {
					if ((group.getTitleType() == mainRcmdItemType)
							|| (group.getViewType() == mainRcmdItemType.viewType)) {
						groups.add(group);
					}
				}
			}
			listView.smoothScrollToTop();
			listAdapter.replaceAll(groups);
		}
	}

	/**
	 * True only while no remote FM icon has been set and the flip hint preference still asks to be
	 * shown.
	 */
	private boolean isFmAvailable() {
		return !fmIconView.hasRemoteIcon() && AppPreferences.shouldShowFMFlipHint();
	}

	public void showNotLikeDialog() {
		SettingsPrefs.updateDisLikeDialogFlag(null);
		DialogHelper.showIKnownDialog(getActivity(),
				Integer.valueOf(R.string.notLikeRcmd),
				Integer.valueOf(R.string.howToNotLikeRcmd));
	}

	/**
	 * Refreshes the shortcut header after a load. Without recommendation data on the billboard
	 * entry it prefetches tags and turns the daily shortcut into an init prompt that opens the tag
	 * overlay; otherwise it shows the birthday or the daily variant. A remote daily icon, if
	 * present, replaces the day-number text. It ends by leaving generating mode and clearing
	 * tagsChanged.
	 */
	private void updateHeaderView() {
		if (!billboardEntry.hasRcmdData()) {
			ensureDefaultTags();

			dayRcmdPrimaryText.setBackgroundDrawableOriginal(NeteaseMusicUtils
					.createStateDrawable(this.getActivity(), R.drawable.recommend_icn_special,
							R.drawable.recommend_icn_special_prs,
							R.drawable.recommend_icn_special_prs, Color.WHITE));
			dayRcmdPrimaryText.setText("");
			dayRcmdSecondText.setText(R.string.initRcmd);

			dayRcmdContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					LogWriter.logEvent("c36a");
					showInitRcmdView();
				}
			});
		} else {
			if (!NeteaseMusicUtils.isBirthday()) {
				bindDayRcmd();
			} else {
				dayRcmdPrimaryText.setBackgroundDrawableOriginal(NeteaseMusicUtils
						.createStateDrawable(this.getActivity(),
								R.drawable.recommend_icn_birthday,
								R.drawable.recommend_icn_birthday_prs,
								R.drawable.recommend_icn_birthday_prs,
								Color.WHITE));
				dayRcmdPrimaryText.setText("");
				dayRcmdSecondText.setText(NeteaseMusicApplication.getInstance()
						.getResources().getString(R.string.birthdaySpecialRecommend));
			}
		}

		// The label is only overwritten when the server-supplied name differs from the default
		// string, so the layout's own text stays otherwise.
		if (!getString(R.string.musicNewBillboard).equals(
				billboardEntry.getName())) {
			billboardText.setText(billboardEntry.getName());
		}

		// The run-FM local drawable is only used while the hint is active; otherwise the icon
		// refreshes from whatever URLs updateHeadIcons bound.
		if (isFmAvailable()) {
			fmIconView.setLocalIcon(NeteaseMusicUtils.createStateDrawable(this.getActivity(),
							R.drawable.recommend_icn_runfm,
							R.drawable.recommend_icn_runfm_prs,
							R.drawable.recommend_icn_runfm_prs, Color.WHITE));
		} else {
			fmIconView.refreshIcon();
		}

		upBillIconView.refreshIcon();

		if (dayIconView.hasRemoteIcon()) {
			dayIconView.setVisibility(View.VISIBLE);
			dayIconView.refreshIcon();
			this.dayRcmdPrimaryText.setVisibility(View.GONE);
		} else {
			dayRcmdPrimaryText.setVisibility(View.VISIBLE);
			dayIconView.setVisibility(View.GONE);
		}

		switchGenerating(false);

		tagsChanged = false;
	}

	@Override
	public void onDataLoaded(boolean success, boolean firstLoad) {
		// Skips all view work once the activity is gone, since a load can finish after the screen
		// has closed.
		if(!isActivityGone()) {
			super.onDataLoaded(success, firstLoad);
			updateHeaderView();
			showFooter();
		}
	}

	@Override
	public void initData() {
		listAdapter = new MainPagerRcmdAdapter(this.getActivity());
		this.listView.setAdapter(listAdapter);

		// The loader ties the list to this fragment: fetchList supplies the data, and both success
		// and error are routed back to the fragment's own handlers.
		this.loadListener = new DataLoader<MainPagerRcmdEntryGroup>() {

			@Override
			public void onDataLoaded(PagerListView<MainPagerRcmdEntryGroup> pagerListView,
									 List<MainPagerRcmdEntryGroup> data) {
				MainPagerRcmdFragment.this.onDataLoaded(false, pagerListView.isFirstLoad());
			}

			@Override
			public List<MainPagerRcmdEntryGroup> fetchList() {
				// headData starts with the current billboardEntry and is passed into
				// fetchMainPagerRcmd; whatever it holds afterwards feeds the header icons and the
				// head cache.
				List<MainPagerRcmdGridEntry> headData = new ArrayList<MainPagerRcmdGridEntry>();
				headData.add(billboardEntry);

				List<MainPagerRcmdEntryGroup> rawData = null;
				if (isRcmdLoading()) {
					long start = System.currentTimeMillis();
					rawData = ApiClient.getInstance().fetchMainPagerRcmd(MainRcmdType.loadOrder(),
							headData);
					// When regenerating, a fetch that returns in under 2000 ms is followed by a
					// full 2000 ms sleep rather than the remainder; a 500 ms fetch therefore takes
					// about 2500 ms in all.
					if (System.currentTimeMillis() - start < 2000) {
						// 生成过程至少持续 2 秒
						SystemClock.sleep(2000);
					}
				} else {
					// On a plain refresh the cached groups are shown first (only if the list is
					// empty), then the network fetch replaces them.
					MainPagerRcmdFragment.this.loadFromCache();
					rawData = ApiClient.getInstance().fetchMainPagerRcmd(MainRcmdType.loadOrder(),
							headData);
				}
				updateHeadIcons(headData);
				// Caches are written only for non-empty results, so a failed or empty fetch leaves
				// the previous cache intact.
				saveCache(rawData, headData);
				return rawData;
			}

			@Override
			public void onLoadError(Throwable e) {
				MainPagerRcmdFragment.this.onLoadError(e);
			}

		};

		this.listView.initWithFragment(this, this.loadListener);
	}

	@Override
	public void onLoadError(Throwable e) {
		// If cached content can be shown, the error is swallowed and the page shows the cache;
		// only with no cache does the base class show the error and the generating view get
		// dismissed.
		if (!loadFromCache()) {
			super.onLoadError(e);
			switchGenerating(false);
			this.listView.setIfHasMoreData(this.listView.getRealAdapter()
					.isEmpty());
		}
	}

	/**
	 * A first entry of type 0 becomes the new billboardEntry; otherwise the current one is flagged
	 * high quality. With more than one entry, those of types 81, 82 and 83 supply the FM, daily
	 * and top-list icons. With one entry, as when headData still holds only what fetchList put in,
	 * all three icons are reset to no URLs.
	 */
	private void updateHeadIcons(List<MainPagerRcmdGridEntry> headData) {
		if (headData != null) {

			if (headData.size() > 0 && headData.get(0).getType() == 0) {
				billboardEntry = headData.get(0);
			} else {
				this.billboardEntry.setHighQuality(true);
			}

			if (headData.size() > 1) {
				for (MainPagerRcmdGridEntry entry : headData) {
					if (entry != null) {
						int typeId = entry.getType();
						if (typeId == 81) {
							bindHeaderIcon(fmIconView, entry);
						}
						if (typeId == 82) {
							bindHeaderIcon(dayIconView, entry);
						}
						if (typeId == 83) {
							bindHeaderIcon(upBillIconView, entry);
						}
					}
				}
			} else {
				bindHeaderIcon(fmIconView, null);
				bindHeaderIcon(dayIconView, null);
				bindHeaderIcon(upBillIconView, null);
			}
		}
	}

	/**
	 * Binds the normal and pressed icon URLs, or clears both when entry is null; a null view is
	 * ignored.
	 */
	private void bindHeaderIcon(final MainHeaderIconImageView iconView,
			MainPagerRcmdGridEntry entry) {
		if (iconView != null) {
			if (entry != null)
				iconView.setIconUrls(entry.getPicUrl(), entry.getSpicUrl());
			else
				iconView.setIconUrls(null, null);
		}
	}

	/**
	 * Reads the cache only when the list is empty, so it never replaces content already shown.
	 * Head icons are applied at once, but the list swap and onDataLoaded are posted to the
	 * handler, because this also runs from fetchList. Returns true only when a non-empty group
	 * list was found; any read or cast failure is logged and treated as no cache.
	 */
	private boolean loadFromCache() {
		boolean loadDateFromCacheSuccess = false;
		if (isCacheEmpty()) {
			try {
				final List<MainPagerRcmdEntryGroup> cached = (List<MainPagerRcmdEntryGroup>) NeteaseMusicUtils
						.readCache(getActivity(), "main_pager_content_cache");
				MainPagerRcmdEntryGroup group = (MainPagerRcmdEntryGroup) NeteaseMusicUtils
						.readCache(getActivity(), "main_pager_content_head_cache");
				updateHeadIcons(group != null ? group
						.getMainPagerRcmdEntryList() : null);
				if (cached != null && !cached.isEmpty()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							MainPagerRcmdFragment.this.listView
									.getRealAdapter().replaceAll(cached);
							MainPagerRcmdFragment.this.onDataLoaded(false,
									false);
						}
					});
					loadDateFromCacheSuccess = true;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return loadDateFromCacheSuccess;
	}

	private void saveCache(List<MainPagerRcmdEntryGroup> rawData,
			List<MainPagerRcmdGridEntry> headData) {
		if (rawData != null && !rawData.isEmpty()) {
			NeteaseMusicUtils.writeCache(getActivity(), rawData,
					"main_pager_content_cache");
		}
		if (headData != null && !headData.isEmpty()) {
			// Head entries are wrapped in a group with view type 84 so they are stored as one
			// object; loadFromCache unwraps them with getMainPagerRcmdEntryList.
			MainPagerRcmdEntryGroup group = new MainPagerRcmdEntryGroup();
			group.setMainPagerRcmdEntryList(headData);
			group.setViewType(84);
			NeteaseMusicUtils.writeCache(getActivity(), group,
					"main_pager_content_head_cache");
		}
	}

	private boolean isCacheEmpty() {
		return listView.getRealAdapter().isEmpty();
	}

	@Override
	public void loadMoreIfNeeded() {
		// Returns early unless a refresh is due; otherwise it consumes forceRefresh so the same
		// request does not trigger twice.
		if (!isRefreshNeeded()) {
			return;
		} else {
			forceRefresh = false;
		}

		listView.resetState();
		listStatus.clearState();

		clearPageData();
		// A regeneration empties the adapter and shows the generating view before reloading; a
		// plain refresh keeps the old items visible during the load.
		if (isRcmdLoading()) {
			listAdapter.clear2();
			switchGenerating(true);
			listView.reloadData(false);
		} else {
			listView.reloadData(true);
		}
	}

	@Override
	public void clearPageData() {
		// Once a logout has been seen, lastLoginState drops to false so the logout condition in
		// isRefreshNeeded fires for one refresh only.
		if (lastLoginState && !NeteaseMusicUtils.isLoggedIn()) {
			lastLoginState = false;
		}

		loadBanners();
	}

	@Override
	public boolean isRefreshNeeded() {
		// Never refreshes while a load is running; otherwise refreshes on the base class's
		// request, after a logout since creation, or when the recommendation needs regenerating.
		return listView != null && !listView.isLoading()
				&& (super.isRefreshNeeded() || lastLoginState && !NeteaseMusicUtils.isLoggedIn() || isRcmdLoading());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bannerAdapter != null) {
			bannerAdapter.recycle();
		}
	}

	/**
	 * Called before a load to reapply theme colours to the dots and footer and to redraw the
	 * header from current state.
	 */
	@Override
	public void prepareLoad() {
		applyThemeToDots();
		updateHeaderView();
		updateFooterTextColor();
	}

	private void applyThemeToDots() {
		ThemeUtils.applyTheme(dotContainer);
	}
	
	private void updateFooterTextColor(){
		adjustOrderText.setTextColorOriginal(NeteaseMusicUtils.createAlphaColorStateList(getActivity(), getThemeManager().getThemeColor(), 100));
	}

	/**
	 * Adds one TextView per tag, in list order, to the flow layout. A tag whose type differs from
	 * the previous tag's starts a new line. Single-choice tags (not multi) get 20/12 dp top/right
	 * margins instead of 13/10. Does nothing when the layout or the tag list is null.
	 */
	private void renderTags(final FlowLayout layout) {
		if (layout != null && rcmdTags != null) {
			int horizontalMargin = NeteaseMusicUtils.dpToPx(20);
			int verticalMargin = NeteaseMusicUtils.dpToPx(9);
			for (int i = 0; i < rcmdTags.size(); i++) {
				RcmdTag tag = rcmdTags.get(i);
				TextView textView = new TextView(getActivity());
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, NeteaseMusicUtils.dpToPx(13), NeteaseMusicUtils.dpToPx(10), 0);
				RcmdTag lastTag = null;
				if (i != 0) {
					lastTag = rcmdTags.get(i - 1);
				}
				// 类型变化时换行
				if (lastTag != null && !lastTag.getType().equals(tag.getType())) {
					params.newLine = true;
				}
				if (!tag.isMulti()) {
					params.setMargins(0, NeteaseMusicUtils.dpToPx(20), NeteaseMusicUtils.dpToPx(12), 0);
				}
				textView.setLayoutParams(params);
				textView.setTag(tag);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(NeteaseMusicUtils.createColorStateList(getActivity(),
						Integer.valueOf(getActivity().getResources()
								.getColor(R.color.theme_color_fff)),
						Integer.valueOf(0x80333333), null,
								Integer.valueOf(getActivity().getResources()
										.getColor(
												R.color.theme_color_c3_333))));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				textView.setBackgroundDrawable(NeteaseMusicUtils
						.createStateDrawable(getActivity(), R.drawable.recommend_taste_tag,
								R.drawable.recommend_taste_tag_prs, -1, -1,
								R.drawable.recommend_taste_tag_prs));
				textView.setPadding(horizontalMargin, verticalMargin,
						horizontalMargin, verticalMargin);
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LogWriter.logEvent("c36a1");
						// A tap toggles selection; selecting a single-choice tag then clears the
						// other selected tags of the same type, so at most one stays selected per
						// such type.
						if (v.getTag() != null && v.getTag() instanceof RcmdTag) {
							v.setSelected(!v.isSelected());
						}
						if (v.isSelected()
								&& !((RcmdTag) v.getTag()).isMulti()) {
							deselectSameType(layout, (RcmdTag) v.getTag());
						}
					}
				});
				textView.setText(tag.getName());
				layout.addView(textView);
			}
		}
	}

	/**
	 * Unselects every selected tag child of the same type but a different name, leaving the tapped
	 * one selected; children without an RcmdTag are skipped.
	 */
	public void deselectSameType(ViewGroup parent, RcmdTag tag) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if ((child instanceof TextView) && child.getTag() != null
					&& (child.getTag() instanceof RcmdTag)
					&& child.isSelected()) {
				RcmdTag childTag = (RcmdTag) child.getTag();
				if (childTag.getType() != null
						&& childTag.getType().equals(tag.getType())
						&& childTag.getName() != null
						&& !childTag.getName().equals(tag.getName())) {
					child.setSelected(false);
				}
			}
		}
	}

	/**
	 * Collects selected tag views in child order; an empty result means nothing was chosen.
	 */
	public ArrayList<RcmdTag> getSelectedTags(ViewGroup parent) {
		ArrayList<RcmdTag> list = new ArrayList<RcmdTag>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if ((child instanceof TextView) && child.getTag() != null
					&& (child.getTag() instanceof RcmdTag)
					&& child.isSelected()) {
				list.add((RcmdTag) child.getTag());
			}
		}
		return list;
	}

	/**
	 * Creates a new overlay each time and adds it to the window's decor view on top of everything;
	 * setClickable stops touches reaching the page underneath. Tags are rendered from memory or
	 * fetched by a task.
	 */
	private void showInitRcmdView() {
		initRcmdView = LayoutInflater.from(getActivity()).inflate(
				R.layout.main_pager_init_rcmd_view, null);
		initRcmdView.setClickable(true);
		((ViewGroup) getActivity().getWindow().getDecorView()).addView(
				initRcmdView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		final FlowLayout tagContainer = (FlowLayout) initRcmdView
				.findViewById(R.id.mainPageRcmdTagContainer);
		ImageView closeBtn = (ImageView) initRcmdView
				.findViewById(R.id.mainPageRcmdTagContainerCloseBtn);
		TextView doneBtn = (TextView) initRcmdView
				.findViewById(R.id.mainPageRcmdTagFinishBtn);
		closeBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(),
				R.drawable.list_detail_btn_close,
				R.drawable.list_detail_btn_close_prs, -1, -1));
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogWriter.logEvent("c36a3");
				hideInitRcmdView(false);
			}
		});
		doneBtn.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(),
				R.drawable.recommend_taste_btn,
				R.drawable.recommend_taste_btn_prs, 0, 0));
		doneBtn.setPadding(NeteaseMusicUtils.dpToPx(10), NeteaseMusicUtils.dpToPx(10),
				NeteaseMusicUtils.dpToPx(10), NeteaseMusicUtils.dpToPx(10));
		doneBtn.setTextColor(NeteaseMusicUtils.createColorStateList(getActivity(),
				Integer.valueOf(getActivity().getResources().getColor(
						R.color.theme_color_fff)),
				Integer.valueOf(getActivity().getResources().getColor(
						R.color.theme_color_c3_333)), null, null));
		doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogWriter.logEvent("c36a2");
				onSaveTagsClick(tagContainer);
			}
		});
		fadeInInitView();
		loadOrRenderTags(tagContainer);
	}

	/**
	 * The fade-in animation is built once and reused for later openings of the overlay.
	 */
	protected void fadeInInitView() {
		if (initRcmdView != null) {
			if (fadeInAnim == null) {
				fadeInAnim = new AlphaAnimation(0, 1);
				fadeInAnim.setInterpolator(new DecelerateInterpolator());
				fadeInAnim.setDuration(300);
			}
			initRcmdView.startAnimation(fadeInAnim);
			initRcmdView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true only if the tag overlay was visible and got hidden, so the caller knows the
	 * back press was consumed.
	 */
	public boolean handleBackPressed(boolean destroy) {
		return hideInitRcmdView(destroy);
	}

	public boolean hideInitRcmdView(boolean destroy) {
		// A running tag task is cancelled first so its result cannot render into or act on a
		// closing overlay.
		if (tagTask != null && tagTask.getStatus() == AsyncTask.Status.RUNNING) {
			tagTask.cancel(true);
			tagTask = null;
		}
		if (initRcmdView != null) {
			if (initRcmdView.getVisibility() == View.VISIBLE) {
				if (fadeOutAnim == null) {
					fadeOutAnim = new AlphaAnimation(1, 0);
					fadeOutAnim.setInterpolator(new AccelerateInterpolator());
					fadeOutAnim.setDuration(300);
				}
				// The view is set GONE before the fade-out starts; destroy additionally removes it
				// from the decor view, which is done after a successful save.
				initRcmdView.setVisibility(View.GONE);
				initRcmdView.startAnimation(fadeOutAnim);
				if (destroy) {
					((ViewGroup) getActivity().getWindow().getDecorView())
							.removeView(initRcmdView);
				}
				return true;
			}

		}
		return false;
	}

	private void initBanner(View bannerView) {
		dotContainer = (LinearLayout) bannerView.findViewById(R.id.dotParent);
		bannerGallery = (BannerGallery) bannerView
				.findViewById(R.id.new_hit_focus);
		// The banner height is derived from the screen width by a fixed width-to-height ratio; a
		// 1080-pixel-wide screen gives about 399 pixels after the int cast.
		int screenWidth = NeteaseMusicUtils.getScreenWidth(getActivity());
		// 按固定宽高比计算 banner 高度
		bannerHeight = (int) (screenWidth / 2.706766917293233);
		bannerAdapter = new BannerAdapter(getActivity(), screenWidth,
				bannerHeight);
		bannerGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The gallery position can run far past the banner count, so it is reduced modulo
				// the real count to pick the dot. With 4 banners, position 203 maps to 3 and
				// selects the fourth dot; an impression is logged for it only while auto-scroll is
				// running.
				int bannerLength = ((BannerAdapter) bannerGallery.getAdapter())
						.getRealCount();
				for (int i = 0; i < bannerLength; i++) {
					position %= bannerLength;
					if (dotContainer.getChildAt(i) != null) {
						boolean selected = position == i;
						dotContainer.getChildAt(i).setSelected(selected);
						if (selected) {
							Banner b = ((BannerAdapter) bannerGallery
									.getAdapter()).getBanner(position);
							if (b != null && bannerRunning) {
								LogWriter.logWithType(null, "bannerimpress",
										"type",
										b.getTargetType() + "_"
												+ b.getTypeTitle(), "url",
										b.getActivityUrl(), "id",
										b.getTargetId() + "", "position",
										position + "");
							}
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		bannerGallery.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false on every event lets the gallery keep handling swipes itself;
				// this listener only watches them.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
					touchDownY = event.getY();
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Counts as a tap only if the finger moved under 10 pixels on both axes since
					// ACTION_DOWN; the selected banner is then logged and opened according to its
					// target type, with unlisted types ignored.
					if (Math.abs(touchDownX - event.getX()) < 10
							&& Math.abs(touchDownY - event.getY()) < 10) {
						Banner banner = (Banner) bannerGallery
								.getSelectedItem();
						if (banner != null) {
							long id = banner.getTargetId();
							try {
								int position = bannerGallery.getSelectedItemPosition()
										% ((BannerAdapter)bannerGallery.getAdapter()).getRealCount();
								LogWriter.logWithType("c311", "click", "type",
										"banners", "object",
										banner.getTypeTitle() + "", "url",
										banner.getActivityUrl(), "id", id + "", "position", position + "");
							} catch (Exception e) {
								e.printStackTrace();
							}
							switch (banner.getTargetType()) {
							case 1003:
							case 3000:
								EmbedBrowserActivity.startWithShareTarget(
										getActivity(), banner.getActivityUrl());
								break;
							case 1:
								PlayControlActivity.playMusicAndOpenPlayer(
										getActivity(),
										banner.getMusicInfo(),
										new PlayExtraInfo(
												id,
												getActivity()
														.getString(
																R.string.playSourceBanner),
												101));
								break;
							case 1004:
								MVActivity.start(getActivity(), id,
										new PlayExtraInfo(id, null, 0, null,
												"banner"));
								break;
							case 1009:
								RadioDetailActivity
										.launch(getActivity(), id);
								break;
							case 1005:
								SubjectActivity.launch(getActivity(), id,
										banner.getName());
								break;
							case 1000:
								PlayListActivity.launch(getActivity(), id);
								break;
							case 10:
								AlbumActivity.launch(getActivity(), id);
								break;
							case 100:
								ArtistActivity.start(getActivity(), id);
								break;
							case 1001:
								PlayControlActivity.playProgram(getActivity(),
										banner.getProgram(),
										new PlayExtraInfo(id, null,
												101, null,
												"banner"));
								break;
							case 3001:
								LiveActivity.launch(getActivity(), id);
								break;
							case 1002:
								ProfileActivity.startWithUserId(getActivity(),
										id);
								break;
							case 2007:
								EmbedBrowserActivity.startWithShareTarget(
										getActivity(), banner.getActivityUrl());
								break;
							case 2008:
								EmbedBrowserActivity.startWithShareTarget(
										getActivity(), banner.getActivityUrl());
								break;
							case 2009:
								SubjectActivity.launch(getActivity(),id,
										banner.getName(),-3,null);
								break;
							case 4001:
								ActivityTrackActivity.startByTrackId(getActivity(), id);
								((MainActivity)getActivity()).scheduleTopicRedirect();
								break;
							default:
								break;
							}
						}
					}
					return false;
				}
				return false;
			}
		});

		// Once the gallery has been laid out it is registered with MainActivity as a view whose
		// scrolling should be ignored, and the listener removes itself so this happens once.
		bannerGallery.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						((MainActivity) getActivity())
								.addIgnoreScrollView(bannerGallery);
						bannerGallery.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		bannerFlipper = (NeteaseMusicViewFlipper) bannerView
				.findViewById(R.id.new_hit_view_flipper);
		bannerFlipper
				.setLayoutParams(new AbsListView.LayoutParams(screenWidth,
						bannerHeight));
	}

	/**
	 * Any earlier banner task is cancelled before a new one starts, so only the latest load can
	 * update the gallery.
	 */
	public void loadBanners() {
		if (bannerTask != null) {
			bannerTask.cancel(true);
		}
		bannerTask = new BannerLoadTask(getActivity());
		bannerTask.doExecute(new Void[0]);
	}

	/**
	 * Reloads only when the adapter exists, no banner load is running, and the ad-hidden setting
	 * has changed since the banners were last filtered.
	 */
	public void refreshBannersIfChanged() {
		if (bannerAdapter != null
				&& (bannerTask == null || bannerTask.getStatus() != AsyncTask.Status.RUNNING)
				&& hideAdBanners != SessionManager.getInstance()
						.isAdHidden()) {
			loadBanners();
		}
	}

	/**
	 * Records the current ad-hidden setting and, when it is on, removes banners of target type
	 * 1003 in place through the iterator.
	 */
	private void filterBanners(List<Banner> banners) {
		hideAdBanners = SessionManager.getInstance()
				.isAdHidden();
		if (hideAdBanners) {
			Iterator<Banner> bannerIterator = banners.iterator();
			while (bannerIterator.hasNext()) {
				Banner banner = bannerIterator.next();
				if (banner.getTargetType() == 1003) {
					bannerIterator.remove();
				}
			}
		}
	}

	/**
	 * Fills the gallery, rebuilds one dot per banner and restarts the auto-scroll timer. Selecting
	 * size * 50 starts far into the positions with room to scroll both ways; with 4 banners that
	 * is 200, and 200 % 4 is 0, matching dot 0 selected below. The flipper switches to child 1
	 * even when the list is empty.
	 */
	private void showBanners(List<Banner> banners) {
		if (getActivity() == null)
			return;
		filterBanners(banners);
		if (banners.size() > 0) {
			bannerAdapter.replaceAll(banners);

			if (bannerGallery.getAdapter() == null) {
				bannerGallery.setAdapter(bannerAdapter);
			}

			// 跳到某一张位置
			bannerGallery.setSelection(banners.size() * 50);

			/** 生成相应的点 */
			if (dotContainer != null) {
				dotContainer.removeAllViews();
				for (int i = 0; i < banners.size(); i++) {
					LayoutInflater.from(getActivity()).inflate(R.layout.dot,
							dotContainer);
				}
				applyThemeToDots();
				if (dotContainer != null && dotContainer.getChildAt(0) != null) {
					dotContainer.getChildAt(0).setSelected(true);
				}
			}

			handler.removeCallbacks(bannerScrollTask);
			handler.postDelayed(bannerScrollTask, bannerIntervalMs);
		}
		bannerFlipper.setDisplayedChild(1);
	}

	@Override
	public void loadData(Bundle firstLoadBundle) {
		// Restores the saved page state, refreshes the list if needed, and loads banners only
		// while online and not yet loaded successfully.
		restorePageState();
		loadMoreIfNeeded();
		if (!NeteaseMusicUtils.isOfflineMode() && !bannersLoaded) {
			loadBanners();
		}
	}

	/**
	 * Advances the gallery by one banner, as the existing comment describes, then reposts itself
	 * after bannerIntervalMs. removeCallbacks before each post keeps just one pending copy, and
	 * the loop stops once pauseBanner clears bannerRunning.
	 */
	private Runnable bannerScrollTask = new Runnable() {
		@Override
		public void run() {
			if (bannerRunning) {
				// 用onKeyDown下一张的方式来实现gallery的自动滚动
				bannerGallery.onScroll(null, null, 1, 0);
				try {
					bannerGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				handler.removeCallbacks(this);
				handler.postDelayed(this, bannerIntervalMs);
			}
		}
	};

	/**
	 * Prefetches tags in mode 0 only when none are held, so opening the overlay later can render
	 * at once.
	 */
	private void ensureDefaultTags() {
		if (rcmdTags == null || rcmdTags.size() <= 0) {
			startTagTask(null, null, 0);
		}
	}

	private void loadOrRenderTags(final FlowLayout tagContainer) {
		if (rcmdTags != null && rcmdTags.size() > 0) {
			renderTags(tagContainer);
		} else {
			startTagTask(tagContainer, null, 1);
		}
	}

	/**
	 * Merges with a running tag task: a running mode-0 fetch asked for mode 1 is upgraded and
	 * given the container, so it renders when done; a request with the same mode as the running
	 * task is dropped. Any other case cancels the existing task and starts a new one; for example,
	 * a save (mode 2) during a fetch cancels the fetch.
	 */
	private void startTagTask(FlowLayout tagContainer, ArrayList<RcmdTag> tags,
			int mode) {
		if (tagTask != null && tagTask.getStatus() == AsyncTask.Status.RUNNING) {
			// 正在加载标签时只需补上容器，改为加载后显示
			if (tagTask.getMode() == 0 && mode == 1) {
				tagTask.setMode(mode);
				tagTask.setContainer(tagContainer);
				return;
			}
			if (tagTask.getMode() == mode) {
				return;
			}
		}
		if (tagTask != null) {
			tagTask.cancel(true);
			tagTask = null;
		}
		tagTask = new TagLoadTask(this.getActivity(), tagContainer, tags, mode);
		tagTask.doExecute(new Void[0]);
	}

	/**
	 * Refuses to save an empty selection and shows a toast instead.
	 */
	private void onSaveTagsClick(FlowLayout tagContainer) {
		ArrayList<RcmdTag> tags = getSelectedTags(tagContainer);
		if (tags.size() == 0) {
			ToastHelper.show(R.string.pleaseChooseOneMusicTag);
		} else {
			startTagTask(null, tags, 2);
		}
	}

	/**
	 * On success the overlay is removed, the held tags are dropped so the next open fetches fresh
	 * ones, and tagsChanged makes the refresh regenerate the recommendation. On failure the
	 * overlay stays open and a toast asks to retry.
	 */
	private void onTagsSaved(boolean success) {
		if (success) {
			hideInitRcmdView(true);
			if (rcmdTags != null) {
				rcmdTags.clear();
				rcmdTags = null;
			}
			tagsChanged = true;
			refreshPage();
		} else {
			ToastHelper.show(R.string.saveTagFailPleaseRetry);
		}
	}

	/**
	 * An empty or null result still shows a toast and is stored; renderTags then adds nothing
	 * because the list is null or empty.
	 */
	private void onTagsFetched(FlowLayout tagContainer,
			ArrayList<RcmdTag> tags) {
		if (tags == null || tags.size() == 0) {
			ToastHelper.show(R.string.getRcmdTagFailed);
		}
		setTags(tags);
		renderTags(tagContainer);
	}

	private void setTags(ArrayList<RcmdTag> tags) {
		this.rcmdTags = tags;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeBanner();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseBanner();
	}

	/**
	 * Clears the flag and drops the pending advance; bannerScrollTask also checks the flag, so a
	 * run already queued does nothing.
	 */
	public void pauseBanner() {
		if (bannerRunning) {
			DebugLogger.logObject("banner play: ", "stopBanner");
			bannerRunning = false;
			handler.removeCallbacks(bannerScrollTask);
		}
	}

	/**
	 * Restarts auto-scroll only when the first tab and its first page are current and the banner
	 * was paused, so a hidden page never scrolls.
	 */
	public void resumeBanner() {
		if (getMainActivity().getCurrentTab() == 0
				&& getPageManager().getCurrentIndex() == 0 && !bannerRunning) {
			DebugLogger.logObject("banner play: ", "resumeBanner");
			bannerRunning = true;
			handler.removeCallbacks(bannerScrollTask);
			handler.postDelayed(bannerScrollTask, bannerIntervalMs);
		}
	}

	private class BannerLoadTask extends NeteaseAsyncTask<Void, List<Banner>, List<Banner>> {

		public BannerLoadTask(Context context) {
			super(context);
		}

		/**
		 * Shows flipper child 0 while loading; showBanners switches to child 1 afterwards.
		 */
		@Override
		protected void onPreExecute() {
			bannerFlipper.setDisplayedChild(0);
			super.onPreExecute();
		}

		@Override
		protected List<Banner> realDoInBackground(Void... params) {
			// Cached banners are published first so they appear before the network answers. A
			// failed fetch returns null, so bannersLoaded stays false and loadData tries again
			// later; a successful one overwrites the cache.
			List<Banner> banners = (List<Banner>) NeteaseMusicUtils.readCache(
					MainPagerRcmdFragment.this.getActivity(), "banner_cache");
			if (banners != null) {
				publishProgress(banners);
			}
			try {
				banners = ApiClient.getInstance().fetchBanners();
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
			NeteaseMusicUtils.writeCache(MainPagerRcmdFragment.this
					.getActivity(), banners, "banner_cache");
			return banners;
		}

		@Override
		protected void realOnProgressUpdate(List<Banner>... progress) {
			super.realOnProgressUpdate(progress);
			showBanners(progress[0]);
		}

		@Override
		protected void realOnPostExecute(List<Banner> result) {
			if (result != null) {
				showBanners(result);
				bannersLoaded = true;
			}
		}
	}

	private class TagLoadTask extends NeteaseAsyncTask<Void, Void, ArrayList<RcmdTag>> {

		private ArrayList<RcmdTag> pendingTags;
		private FlowLayout container;
		/**
		 * Mode can change from 0 to 1 while running through setMode, which is why
		 * realOnPostExecute reads the field rather than a value fixed at construction.
		 */
		private int mode;// 0:load tags; 1:load and render tags; 2:save selected tags
		private boolean saveSucceeded;

		public void setContainer(FlowLayout container) {
			this.container = container;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public TagLoadTask(Context context, FlowLayout container,
				ArrayList<RcmdTag> saveTags, int mode) {
			super(context);
			this.container = container;
			this.pendingTags = saveTags;
			this.mode = mode;
		}

		@Override
		protected ArrayList<RcmdTag> realDoInBackground(Void... params) {
			// Mode 2 sends the selected tags and records success for the post step; modes 0 and 1
			// fetch the tag list; any other mode returns null.
			if (mode == 2) {
				saveSucceeded = ApiClient.getInstance().saveRcmdTags(pendingTags);
			} else if (mode == 0
					|| mode == 1) {
				return ApiClient.getInstance().fetchRcmdTags();
			}

			return null;
		}

		@Override
		protected void realOnPostExecute(final ArrayList<RcmdTag> result) {
			// Mode 0 only stores the tags, mode 1 stores and renders them into the container, and
			// mode 2 reports the save result.
			if (mode == 2) {
				MainPagerRcmdFragment.this.onTagsSaved(saveSucceeded);
			} else if (mode == 0) {
				MainPagerRcmdFragment.this.setTags(result);
			} else if (mode == 1) {
				MainPagerRcmdFragment.this.onTagsFetched(container, result);
			}

		}
	}


	@Override
	protected boolean canLoadData() {
		return false;
	}

	/**
	 * Recommendation section types. typeId is the number stored in the order string, viewType is
	 * matched against group view types in filterByOrder, and title and iconRes describe the
	 * section.
	 */
	public enum MainRcmdType {
		TYPE_RCMD_PLAYLIST(
				0,
				NeteaseMusicApplication.getInstance().getString(R.string.mainPagerRcmdPlaylist),
				R.drawable.recommend_icn_recmd, 0, 3),
		TYPE_RCMD_UNIQUE(
				1,
				NeteaseMusicApplication.getInstance().getString(R.string.mainPagerRcmdUnique),
				R.drawable.recommend_icn_exclusive, 1, 0),
		TYPE_RCMD_NEW_MUSIC(
				2,
				NeteaseMusicApplication.getInstance().getString(R.string.mainPagerRcmdNewMusic),
				R.drawable.recommend_icn_newest, 2, 3),
		TYPE_RCMD_SELECTED_MV(
				3,
				NeteaseMusicApplication.getInstance().getString(R.string.mainPagerRcmdMVSelected),
				R.drawable.recommend_icn_mv, 3, 2),
		TYPE_RCMD_RADIO(
				4,
				NeteaseMusicApplication.getInstance().getString(R.string.mainPagerRcmdMVRadio),
				R.drawable.recommend_icn_radio, 4, 3);

		private int typeId;
		public String title;
		public int iconRes;
		public int viewType;
		public int sortIndex;

		MainRcmdType(int typeId, String title, int iconRes, int viewType,
				int sortIndex) {
			this.typeId = typeId;
			this.title = title;
			this.iconRes = iconRes;
			this.viewType = viewType;
			this.sortIndex = sortIndex;
		}

		/**
		 * Joins the type ids with underscores and no trailing separator; UNIQUE then PLAYLIST
		 * gives "1_0", and an empty list gives an empty string.
		 */
		public static String toOrderString(List<MainRcmdType> order) {
			StringBuilder newOrder = new StringBuilder();
			for (int i = 0; i < order.size(); i++) {
				MainRcmdType typeName = order.get(i);
				newOrder.append(typeName.typeId
						+ (i < order.size() - 1 ? "_" : ""));
			}
			NeteaseMusicUtils.logDebug("getOrderString", newOrder.toString());
			return newOrder.toString();
		}

		/**
		 * Reads the saved order preference; parseOrderString falls back to the default order when
		 * it is missing or invalid.
		 */
		public static List<MainRcmdType> loadOrder() {
			return parseOrderString(AppPreferences.getMainPageOrder());
		}

		public static List<MainRcmdType> parseOrder(String order) {
			return parseOrderString(order);
		}

		/**
		 * Splits on underscores and maps each number through fromId; "2_0_1" yields new music,
		 * playlist, unique. Any unknown id, non-number, empty string or null order (via the caught
		 * exception) makes it return the default order instead, which also rewrites the
		 * preference.
		 */
		private static List<MainRcmdType> parseOrderString(String order) {
			List<MainRcmdType> orderList = new ArrayList<MainRcmdType>();
			try {
				String[] orderArray = order.split("_");
				for (int i = 0; i < orderArray.length; i++) {
					int typeId = Integer.valueOf(orderArray[i]);
					if (fromId(typeId) == null) {
						return getDefaultOrder();
					} else {
						orderList.add(fromId(typeId));
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				return getDefaultOrder();
			}
			return orderList;
		}

		/**
		 * Resets the stored preference to "0_1_2_3_4" and returns the five types in that same
		 * order.
		 */
		public static List<MainRcmdType> getDefaultOrder() {
			AppPreferences.setMainPageOrder("0_1_2_3_4");
			List<MainRcmdType> order = new ArrayList<MainRcmdType>();
			order.add(TYPE_RCMD_PLAYLIST);
			order.add(TYPE_RCMD_UNIQUE);
			order.add(TYPE_RCMD_NEW_MUSIC);
			order.add(TYPE_RCMD_SELECTED_MV);
			order.add(TYPE_RCMD_RADIO);
			return order;
		}

		/**
		 * Maps ids 0 through 4 to their types; any other id returns null, which parseOrderString
		 * treats as an invalid order.
		 */
		public static MainRcmdType fromId(int typeId) {
			MainRcmdType typeName = null;
			switch (typeId) {
			case 0:
				typeName = TYPE_RCMD_PLAYLIST;
				break;
			case 1:
				typeName = TYPE_RCMD_UNIQUE;
				break;
			case 2:
				typeName = TYPE_RCMD_NEW_MUSIC;
				break;
			case 3:
				typeName = TYPE_RCMD_SELECTED_MV;
				break;
			case 4:
				typeName = TYPE_RCMD_RADIO;
				break;
			default:
				typeName = null;
				break;
			}
			return typeName;
		}
	}
}
