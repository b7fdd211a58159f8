/*
 * Shows the daily recommended song list under a header holding a date banner, a play-all row and a
 * song count. onCreateView builds the header and the adapter, then installs a data loader whose
 * fetchList calls the daily-recommendation API. onDataLoaded fills the header, may post the
 * once-a-day calendar flip and, except on the user's birthday, may replace the banner with an ad
 * image. The preference key "flipCalendarOnceOneDay" is shared by setupDateBanner and onDataLoaded
 * and holds the last day a load stored. Replacing one song goes through MusicChangeListener, a
 * request task and addNextRecommendMusic, which swaps that song for a fresh recommendation and
 * updates the count.
 */
package com.netease.cloudmusic.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.DailyRcmdMusicActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.RequestTask;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.TranslatedTextView;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.tflip.FlipView;

import java.util.List;

public class DailyRcmdMusicFragment extends BaseSongListFragment implements View.OnClickListener,
		FlipView.a_2, FlipView.b_2 {

	private PagerListView<MusicInfo> musicListView;

	private NeteaseMusicSimpleDraweeView bannerImage;

	private TextView musicCountView;
	private View headerView;
	private View playAllArea;
	private ImageView managePlaylistImage;
	private int bannerHeight;

	private FlipView dateFlipView;
	private TextView weekInfoView;
	private TextView recommendReasonView;
	private View dateInfoContainer;
	private String recommendReason;
	private MusicChangeListener musicChangeListener;

	@Override
	public MusicListAdapter getAdapter() {
		return getRecommendAdapter();
	}

	/**
	 * A new object is built on each call, with id 0, the localized play-source label and the value
	 * 14, the same value later passed to setListIndex.
	 */
	public PlayExtraInfo getPlayExtraInfo() {
		return new PlayExtraInfo(0L,
				getActivity().getString(R.string.playSourceDayMusicRecommend),
				14);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_pagelistview, container, false);
		musicListView = (PagerListView<MusicInfo>) view.findViewById(R.id.pagerListview);

		headerView = inflater.inflate(R.layout.daily_and_new_music_header, null);
		// In the night theme a mask view over the date info is made visible, and nothing else in
		// the header changes.
		if (getThemeManager().isNightTheme()) {
			headerView.findViewById(R.id.dayRecommendDateInfoNightMaskView).setVisibility(View.VISIBLE);
		}

		musicCountView = (TextView) headerView.findViewById(R.id.musicsCount);

		bannerImage = (NeteaseMusicSimpleDraweeView) headerView.findViewById(R.id.new_music_thematic_banner)
				.findViewById(R.id.musicThematicBanner);
		headerView.findViewById(R.id.musicFavoriteBtn).setVisibility(View.GONE);
		// On the user's birthday the recommend reason includes the profile nickname and a
		// different banner drawable is used. The ad request in onDataLoaded is skipped on that
		// day, so this banner stays.
		if (!NeteaseMusicUtils.isUserBirthday()) {
			recommendReason = getActivity().getString(R.string.daySongsBannerRecommendReasson);
			bannerImage.setImageResource(R.drawable.index_daily_ban2);
		} else {
			recommendReason = getActivity().getString(R.string.birthdaySongsBannerRecommendReasson,
					SessionManager.getInstance().getProfile().getNickname());
			bannerImage.setImageResource(R.drawable.index_daily_ban1);
		}
		// setupDateBanner runs before the banner is resized below, so its padding sum uses the
		// banner height from the inflated layout.
		setupDateBanner();
		// The listener is created before the adapter, so the null check below finds it and wires
		// it to the item clicks.
		initMusicChangeListener();

		// Keeps the banner at a 1080:480 ratio of the screen width. For example, a 1080 px wide
		// screen gives 480 px and a 720 px screen gives 320 px. Integer division truncates any
		// remainder.
		bannerHeight = NeteaseMusicUtils.getScreenWidth(getActivity()) * 480 / 1080;
		ViewGroup.LayoutParams params = bannerImage.getLayoutParams();
		params.height = bannerHeight;
		bannerImage.setLayoutParams(params);

		playAllArea = headerView.findViewById(R.id.playAllArea);
		playAllArea.setOnClickListener(this);
		managePlaylistImage = (ImageView) playAllArea.findViewById(R.id.managePlayListImg);
		managePlaylistImage.setOnClickListener(this);

		musicListView.addHeaderView(headerView);
		musicListView.addEmptyToast();
		bindEmptyToast(musicListView.getEmptyToast());
		adapter = new MusicRankAdapter(getActivity(), 15, getPlayExtraInfo());
		if (musicChangeListener != null) {
			((MusicRankAdapter) adapter).setItemClickListener(musicChangeListener);
		}
		adapter.setListIndex(14);
		musicListView.setAdapter(adapter);
		musicListView.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
			@Override
			public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> datas) {
				// The header controls and the count are shown only when the loaded list has items.
				// loadData hides them again before each reload.
				if (getRecommendAdapter() != null && !getRecommendAdapter().isEmpty()) {
					playAllArea.setVisibility(View.VISIBLE);
					managePlaylistImage.setVisibility(View.VISIBLE);
					managePlaylistImage.setImageDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(),
							R.drawable.list_icn_mng, -1, -1, R.drawable.list_icn_mng_dis));
					musicCountView.setText(getString(R.string.playListInfoPlayNum, getRecommendAdapter().getCount()));
					recommendReasonView.setText(recommendReason);

					// the calendar page flips only on the first load of each day
					SharedPreferences pref = AppPreferences.getPreferences();
					// The old date is read before today's date is written, so only the first load
					// on a given day sees a different value and posts the flip. Later loads that
					// day find the dates equal.
					int lastdate = pref.getInt("flipCalendarOnceOneDay", -1);
					pref.edit().putInt("flipCalendarOnceOneDay", DateUtils.getTodayDateInt())
							.commit();
					if (lastdate != DateUtils.getTodayDateInt()) {
						// The flip runs 500 ms later and is dropped if the activity has gone away
						// or is finishing by then.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								if (getActivity() != null && !getActivity().isFinishing()) {
									showCalendarFlip();
								}

							}
						}, 500);
					}
				}
				if (musicListView.getRealAdapter().isEmpty()) {
					musicListView.showEmptyResource(R.string.noResult);
				}
				// The banner ad is requested only outside the birthday case. If no ad comes back,
				// onEmpty does nothing and the default drawable stays.
				if (!NeteaseMusicUtils.isUserBirthday()) {
					AdCache.getInstance().loadAd(30, 0L, 0, new AdCache.AdCallback(this) {
						@Override
						public void onAd(final Ad ad) {
							if (isActivityGone()) {
								return;
							}
							// The ad image is requested at screen width by bannerHeight. The
							// impression is reported, and the click handler attached, only once
							// the bitmap is ready, so a failed image load leaves the banner
							// without an ad click.
							FrescoImageHelper.setImage(bannerImage, ImageUrlUtils.getThumbnailUrlNoQuality(
									ad.getImageUrl(), getResources().getDisplayMetrics().widthPixels, bannerHeight),
									new FrescoImageHelper.LifecycleImageListener(DailyRcmdMusicFragment.this) {
										@Override
										public void onBitmapReady(Bitmap bitmap,
												PlatformBitmapFactory alternateBitmapFactory,
												ExecutorSupplier executorSupplier) {
											AdCache.getInstance().reportImpression(ad);
											bannerImage.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													AdCache.getInstance().handleAdClick(getActivity(), ad);
												}
											});
										}
									});
						}

						@Override
						public void onEmpty() {
						}
					});
				}
				// Runs after every successful load, whether the list is empty or not.
				scrollToTargetMusic(musicListView);
			}

			@Override
			public void onLoadError(Throwable error) {
				// With nothing shown, the empty view offers a click-to-retry state. If items are
				// already on screen they stay, and only a failure toast appears.
				if (musicListView.getRealAdapter().isEmpty()) {
					musicListView.showEmptyResourceWithState(R.string.loadFailClick, true);
				} else {
					musicListView.resetEmptyToast();
					PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
				}
			}

			@Override
			public List<MusicInfo> fetchList() {
				// The raw API list passes through resolvePrivileges before the list view receives
				// it.
				return resolvePrivileges(ApiClient.getInstance().getDailyRecommendMusics());
			}
		});
		return view;
	}

	private void initMusicChangeListener() {
		musicChangeListener = new MusicChangeListener() {
			@Override
			public void onChangeMusic(final MusicInfo music) {
				// The replaced song's id and alg are sent with the request. The result is dropped
				// if the activity is gone by the time it arrives.
				new RequestTask(getActivity(), new RequestTask.ResultCallback() {
					@Override
					public void onResult(Object result) {
						if (isActivityGone()) {
							return;
						}
						addNextRecommendMusic((List<MusicInfo>) result, music);
					}
				}, 4, music.getId(), music.getAlg()).doExecute(new Void[0]);
			}
		};
	}

	/**
	 * A null result or null song only shows a failure toast and leaves the list unchanged. In
	 * every other case the replaced song is removed, even when no new song is found. Example: the
	 * list is [A, B, C], B is replaced and the result is [D, A, E]. D and E pass and A fails, so E
	 * is appended and B removed, giving [A, C, E] with a count of 3.
	 */
	private void addNextRecommendMusic(List<MusicInfo> data, MusicInfo music) {
		if (data == null || music == null) {
			PlaybackDialogs.showToastMessage(getString(R.string.operatFail));
			return;
		}
		MusicInfo musicInfo = null;
		if (data.size() == 0) {
			PlaybackDialogs.showToastMessage(getString(R.string.noMoreRecommend));
		} else {
			// take the last recommendation that is neither in the list nor the replaced song
			for (MusicInfo _musicInfo : data) {
				boolean add = true;
				if (_musicInfo != null) {
					for (MusicInfo liked : getMusicList()) {
						if (liked != null) {
							// A candidate is checked against each non-null song in getMusicList().
							// It fails as soon as its id matches one of them or the replaced
							// song's id.
							add = add && _musicInfo.getId() != liked.getId()
									&& _musicInfo.getId() != music.getId();
						}
						if (!add) {
							break;
						}
					}
					if (add) {
						musicInfo = _musicInfo;
					}
				}
			}
			if (musicInfo != null) {
				adapter.getItems().add(musicInfo);
			} else {
				PlaybackDialogs.showToastMessage(getString(R.string.noMoreRecommend));
			}
		}
		adapter.getItems().remove(music);
		refreshIfVisible();
		// If the swap empties the list, the play-all row is hidden and the no-result view is
		// shown. Otherwise the count text is refreshed.
		if (musicListView.getRealAdapter().isEmpty()) {
			playAllArea.setVisibility(View.GONE);
			musicListView.showEmptyResource(R.string.noResult);
		} else {
			musicCountView.setText(getString(R.string.playListInfoPlayNum, getRecommendAdapter().getCount()));
		}
	}

	private void setupDateBanner() {
		recommendReasonView = (TextView) headerView.findViewById(R.id.new_music_thematic_banner).findViewById(
				R.id.recommendReason);
		// Fades from transparent at the top to translucent black at the bottom behind the
		// recommend-reason text.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00000000,
				0x66000000 });
		gradient.setShape(GradientDrawable.RECTANGLE);
		recommendReasonView.setBackgroundDrawable(gradient);
		recommendReasonView.setVisibility(View.VISIBLE);
		// The bottom padding is half of what is left of the banner height after the flip view
		// size, minus 22 dp.
		recommendReasonView.setPadding(recommendReasonView.getPaddingLeft(), recommendReasonView.getPaddingTop(),
				recommendReasonView.getPaddingRight(), (bannerImage.getLayoutParams().height - getResources()
						.getDimensionPixelSize(R.dimen.flipViewSize)) / 2 - NeteaseMusicUtils.dpToPx(22.0f));

		weekInfoView = (TextView) headerView.findViewById(R.id.new_music_thematic_banner).findViewById(
				R.id.dayRecommendWeekInfo);

		dateInfoContainer = headerView.findViewById(R.id.new_music_thematic_banner).findViewById(
				R.id.dayRecommendDateInfoContainer);
		dateInfoContainer.setVisibility(View.VISIBLE);

		dateFlipView = (FlipView) headerView.findViewById(R.id.new_music_thematic_banner).findViewById(
				R.id.dayRecommendDateInfoFlipView);
		weekInfoView.setText(DateUtils.getWeekDayName());

		dateFlipView.setOnFlipListener(this);
		dateFlipView.a(false);
		dateFlipView.setOverFlipMode(com.tflip.b_2.GLOW);
		dateFlipView.setOnOverFlipListener(this);
		dateFlipView.setAdapter(new CalendarPageAdapter());
		dateFlipView.setmIsFlippingEnabled(false);

		// This branch is taken only when a load earlier today has already stored today's date.
		SharedPreferences pref = AppPreferences.getPreferences();
		int lastdate = pref.getInt("flipCalendarOnceOneDay", -1);
		if (lastdate == DateUtils.getTodayDateInt()) {
			dateFlipView.a(1);
		}
	}

	protected void showCalendarFlip() {
		dateFlipView.b(1);
	}

	/**
	 * Supplies exactly two calendar pages: position 0 shows yesterday's day and position 1 shows
	 * today's.
	 */
	private class CalendarPageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TranslatedTextView textView;
			if (convertView == null) {
				textView = new TranslatedTextView(getActivity());
				textView.setBackgroundDrawable(getActivity().getResources().getDrawable(
						R.drawable.calendar_page_turn));
				// Text and styling are applied only when a new view is created. A recycled view is
				// returned unchanged and keeps the text it was built with.
				textView.setText(position == 0 ? DateUtils.getYesterdayDay() : DateUtils.getTodayDay());
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(0xFF5C6066);
				textView.setTranslateValue(-NeteaseMusicUtils.dpToPx(4.5f));
				textView.setTypeface(Typeface.MONOSPACE);
			} else {
				textView = (TranslatedTextView) convertView;
			}
			return textView;
		}
	}

	@Override
	public boolean shouldReload(Bundle data) {
		long targetId = data.getLong("TARGET_MUSIC_ID", 0);
		if (targetId != 0) {
			if (getView() != null) {
				scrollToMusic(targetId, musicListView);
			}
		}
		return false;
	}

	@Override
	public void setLoaded(boolean loaded) {
		super.setLoaded(loaded);
		// Clearing the loaded flag also resets the list view's paging state.
		if (!loaded) {
			musicListView.resetState();
		}
	}

	@Override
	public void loadData(Bundle bundle) {
		// The header controls are hidden until onDataLoaded finds a non-empty list.
		playAllArea.setVisibility(View.GONE);
		managePlaylistImage.setVisibility(View.GONE);
		musicListView.reloadData(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.playAllArea:
				LogWriter.logEvent("c363");
				playAll(getPlayExtraInfo());
				break;
			case R.id.managePlayListImg:
				LogWriter.logEvent("c362");
				// Managing the list is handled only when the hosting activity is
				// DailyRcmdMusicActivity. Under any other host the click only logs the event.
				if (getActivity() instanceof DailyRcmdMusicActivity) {
					((DailyRcmdMusicActivity) getActivity()).manageMusicList();
				}
				break;

		}
	}

	@Override
	public void a(FlipView view, int position, long id) {

	}

	@Override
	public void a(FlipView view, com.tflip.b_2 overFlipMode, boolean overFlippingPrevious,
			float overFlipDistance, float flipDistancePerPage) {
	}

	public MusicRankAdapter getRecommendAdapter() {
		return getLocalAdapter();
	}

	public interface MusicChangeListener {
		public void onChangeMusic(MusicInfo music);
	}
}
