/*
 * Runs the detail screen of one radio: a header with cover, subscribe button, description, DJ,
 * program count, sort order and an optional lockable-program block, above a paged list of the
 * radio's programs. loadData resets the cover and calls programList.load, which goes through the
 * DataLoader set in onCreateView. fetchList fetches the radio detail on the first load and program
 * pages after that, and onDataLoaded applies the result to the header, the continue-play bar and
 * the fields radio, loadState, sortMode and orderSwitching. Two local broadcast receivers,
 * registered in onCreateView and unregistered in onDestroy, keep download states and edited
 * programs or radios current. A CountDownHandler then polls unlock time or like counts and reloads
 * the list when either changes.
 */
package com.netease.cloudmusic.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.RecordProgramActivty;
import com.netease.cloudmusic.activity.RelativePeopleActivity;
import com.netease.cloudmusic.adapter.RadioProgramAdapter;
import com.netease.cloudmusic.callback.ProgramCallback;
import com.netease.cloudmusic.constants.UrlConstants;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.LockableProgram;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.ProgramPlayRecord;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.download.DownloadJobState;
import com.netease.cloudmusic.service.upload.UploadManager;
import com.netease.cloudmusic.service.upload.UploadService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.RadioSubscribeTask;
import com.netease.cloudmusic.task.TripleIdTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.ExpandableTextView;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.ticketview.TickerCharacters;
import com.netease.cloudmusic.ui.ticketview.TickerView;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.DrawableUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import im.yixin.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the click listener for its own header views, so every header click is routed through
 * onClick by view id.
 */
public class RadioDetailFragment extends BaseFragment
implements View.OnClickListener {
	
	private ImageView radioCoverImage;
	private ViewGroup lockableProgramContainer;
	private ImageView lockableProgramIcon;
	private ImageView lockableProgramClickIcon;
	private TextView lockableProgramName;
	private TextView lockableProgramDetail;
	private TickerView likeCountDown;
	/**
	 * Latest continue-play fetch, kept so that a new tap can cancel one that is still running.
	 */
	private ProgramLoadTask programLoadTask;
	/**
	 * Resting height of the cover area, set in onCreateView: the radioBgHeight dimension plus the
	 * action bar, plus the status bar when it is translucent.
	 */
	private int headerHeight;
	/**
	 * Digit count of the needed like count, used to zero-pad the ticker so its width stays fixed
	 * while the count changes.
	 */
	private int countDownDigits;
	/**
	 * Upper limit for pull-to-stretch of the cover; it starts at computeBgMaxHeight and is
	 * narrowed to the scaled cover height once the cover loads.
	 */
	private int bgMaxHeight;
	private NeteaseMusicSimpleDraweeView lockableProgramNetworkIcon;
	/**
	 * Y of the previous touch in the current drag; 0 means there is no reference point yet.
	 */
	private float lastTouchY;
	/**
	 * Reacts only to download events with job_type 2, the same job type fetchList queries, and
	 * redraws the list only when a job's state actually changed.
	 */
	private BroadcastReceiver downloadStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("job_type", 0) == 2) {
        		if (programAdapter != null) {
	            long jobId = intent.getLongExtra("job_id", 0);
	            if (jobId > 0) {
	                long intentState = intent.getLongExtra("job_state", DownloadJobState.DEFAULT_STATE);
	                // parseState returns a pair; only its first element, the state code, is stored
	                // in the adapter.
	                int state = DownloadJobState.parseState(intentState).first;
	                if(programAdapter.getDownloadState(jobId) != state){
                		programAdapter.setDownloadState(jobId , state);
                		programAdapter.notifyDataSetChanged();
	                }
	            }
        		}
        }
    }
	};
	
	/**
	 * Copies edits made elsewhere into this screen: a program's name, introduction and cover into
	 * the first adapter item with the same id, or a radio's fields into the loaded radio.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction() == "com.netease.cloudmusic.action.UPDATE_PROGRAM"){
				Program program = (Program) intent.getSerializableExtra("program");
				for(Program p : programAdapter.getItems()){
					if(p.getId() == program.getId()){
						p.setName(program.getName());
						p.setIntroduction(program.getIntroduction());
						p.setCoverUrl(program.getCoverUrl());
						programAdapter.notifyDataSetChanged();
						break;
					}
				}
			}else if(intent.getAction() == "com.netease.cloudmusic.action.UPDATE_RADIO"){
				Radio r = (Radio) intent.getSerializableExtra("radio");
				// Applies only when this screen's radio is loaded and has the same id;
				// refreshRadioInfo then redraws the whole header from the updated object.
				if(radio != null && radio.getRadioId() == r.getRadioId()){
					radio.setCategory(r.getCategory());
					radio.setCategoryId(r.getCategoryId());
					radio.setDesc(r.getDesc());
					radio.setName(r.getName());
					radio.setPicUrl(r.getPicUrl());
					refreshRadioInfo();
				}
			}
		}
	};

	/**
	 * True once the synthetic cancel and down events have been sent to the list for the current
	 * drag, so that handoff happens only once; a downward stretch clears it again.
	 */
	private boolean touchDispatched = false;

	private int screenWidth;
	private View radioBgContainer;
	private TextView radioNameText;
	private TextView radioOrderText;
	private TextView subscribeButton;
	private View continuePlayContainer;
	private TextView continueInfoText;
	private TextView djNicknameText;
	private ExpandableTextView descText;
	private View sectionContainer;
	private TextView sectionNameText;
	private View underPicContainer;
	private PagerListView<Program> programList;
	private RadioProgramAdapter programAdapter;
	/**
	 * Offset paging state, 20 programs per page, starting with "has more" set.
	 */
	private LoadState loadState = new LoadState(20, true);
	private View headerView;
	/**
	 * Set only when the loaded radio has a lockable program; stopped and cleared by
	 * clearLoadState.
	 */
	private CountDownHandler countDownHandler;
	/**
	 * True from a sort toggle until the next load result; it blocks a second toggle, makes
	 * shouldLoadFromCache false and is cleared by onOrderSaved.
	 */
	private boolean orderSwitching = false;
	
	private String title = "";
	private String radioName = "";
	private int sortMode = 0; // 0 加载服务器顺序,  1 反转当前列表
	
	private Radio radio = null;
	private ProgramPlayRecord playRecord = null;
	private View startRecordButton;
	
	/**
	 * Id used by every request; it must be set through setRadioId before the first load.
	 */
	private long radioId = 0;
	
	/**
	 * Updates the cached DJ alias and its label only when the profile has a non-zero id that
	 * equals the loaded radio's DJ id.
	 */
	public void updateDjAlias(Profile user) {
		if(user != null) {
			long userId = user.getUserId(); 
			if(radio != null && radio.getDj() != null && userId != 0 && radio.getDj().getUserId() == userId) {
				radio.getDj().setAlias(user.getAlias());
				if(djNicknameText != null) {
					djNicknameText.setText(user.getAliasNone());
				}
			}
		}
	};
	
	/**
	 * Inflates the list header and caches its views in fields that later methods use without null
	 * checks, so this must run before any header refresh; it reads headerHeight, which
	 * onCreateView computes first.
	 */
	private View createHeaderView(LayoutInflater inflater){
		headerView = inflater.inflate(R.layout.radio_detail_header, null);
		initHeaderView(headerView);
		underPicContainer = headerView.findViewById(R.id.underPicContainer);
		sectionContainer = headerView.findViewById(R.id.sectionContainer);
		radioCoverImage = (ImageView) headerView.findViewById(R.id.radioProgramBgImg);
		radioBgContainer = headerView.findViewById(R.id.radioProgramBgContainer);
		radioBgContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, headerHeight));
		continuePlayContainer = headerView.findViewById(R.id.raodioProgramContinuePlayContainer);
		continuePlayContainer.setBackgroundDrawable(new ColorDrawable(isNightMode()?ThemeResourceManager.getInstance().getNightColor(-1):-1));
		radioNameText = (TextView) headerView.findViewById(R.id.radioName);
		subscribeButton = (TextView) headerView.findViewById(R.id.radioProgramSubscibeBtn);
		subscribeButton.setTextColor(NeteaseMusicUtils.createColorStateList(getActivity(), Integer.valueOf(-1), Integer.valueOf(-1), Integer.valueOf(-1)));
		subscribeButton.setBackgroundResource(R.drawable.header_action_bg);
		if(getThemeManager().isNightTheme()){
			// mutate gives this button its own drawable state, so the night alpha of 153 of 255
			// (about 60%) doesn't change other users of the same background.
			subscribeButton.getBackground().mutate().setAlpha(153);
		}
		continueInfoText = (TextView) headerView.findViewById(R.id.raodioProgramContinueInfo);
		continueInfoText.setOnClickListener(this);
		djNicknameText = (TextView) headerView.findViewById(R.id.djNickname);
		descText = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
		sectionNameText = (TextView) headerView.findViewById(R.id.sectionName);
		radioOrderText = (TextView) headerView.findViewById(R.id.radioOrder);
		djFaceImage = (VFaceImage) headerView.findViewById(R.id.djFaceImage);
		headerView.findViewById(R.id.raodioProgramContinueClose).setOnClickListener(this);
		headerView.findViewById(R.id.raodioProgramContinuePlay).setOnClickListener(this);
		View ll = headerView.findViewById(R.id.djFaceImageContainer);
		DeviceUtils.setBackgroundCompat(ll,getResources().getDrawable(getThemeManager().isNightTheme()?R.drawable.list_selector_nopadding_night:R.drawable.list_selector_nopadding));
		ll.setOnClickListener(this);
		radioOrderText.setOnClickListener(this);
		subscribeButton.setOnClickListener(this);
		startRecordButton = headerView.findViewById(R.id.startRecord);
		startRecordButton.setBackgroundResource(getThemeManager().isNightTheme()?R.drawable.btn_white_night_selector:R.drawable.btn_white_oval_selector);
		startRecordButton.setOnClickListener(this);
		return headerView;
	}
	
	 @Override
	public void onDestroy() {
  		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadStateReceiver);
  		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
  		super.onDestroy();
  }
	 
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Receivers are registered with the local broadcast manager, so they only see broadcasts
		// sent inside this app.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadStateReceiver, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE"));
		IntentFilter intentFilter = new IntentFilter("com.netease.cloudmusic.action.UPDATE_PROGRAM");
		intentFilter.addAction("com.netease.cloudmusic.action.UPDATE_RADIO");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// For example, a 200px radioBgHeight, a 56px action bar and a 24px translucent status bar
		// give a headerHeight of 280.
		headerHeight = getResources().getDimensionPixelSize(R.dimen.radioBgHeight) + NeteaseMusicUtils.getActionBarHeight(getActivity()) + (DeviceUtils.hasTranslucentStatusBar()?NeteaseMusicUtils.getStatusBarHeight(getActivity()):0);
		bgMaxHeight = computeBgMaxHeight();
		View view = inflater.inflate(R.layout.layout_pagelistview, container, false);
		programList = (PagerListView<Program>) view.findViewById(R.id.pagerListview);
		// The header is added before the adapter is set, and its views must exist before any load
		// result arrives.
		programList.addHeaderView(createHeaderView(inflater));
		programList.initLoadingFooter();
		setupEmptyToast(programList.getEmptyToast());
		programList.getEmptyToast().setText(R.string.loadFailClick);
		programList.hideEmptyToast();
		programAdapter = new RadioProgramAdapter(getActivity());
		// Delete requests from list items run a DeleteProgramTask, which updates the adapter and
		// program count when it succeeds.
		programAdapter.setActionListener(new ProgramCallback() {
			@Override
			public void onProgramResult(Program result) {
				new DeleteProgramTask(getActivity()).doExecute(result);
			}
		});
		programList.setAdapter(programAdapter);
		// The generic title is stored so the scroll listener can restore it when the header
		// scrolls back into view.
		getActivity().setTitle(title = getString(R.string.radioTitle));
		// Implements pull-to-stretch of the cover: while the header is the first visible row,
		// dragging down grows radioBgContainer up to bgMaxHeight and releasing animates it back.
		programList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Once the header has scrolled off, every touch goes straight to the list.
				if(programList.getFirstVisiblePosition() != 0){
					return false;
				}
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					lastTouchY = 0;
					// On release, a stretched cover shrinks back to headerHeight over 300 ms.
					if(radioBgContainer.getLayoutParams().height > headerHeight){
						HeightAnimations.HeightAnimation a = HeightAnimations.createHeightAnimation(radioBgContainer, 300, headerHeight);
						radioBgContainer.startAnimation(a);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					float currentY = event.getY();
					// The first move after a release, or without a down event, only records a
					// reference point.
					if(lastTouchY == 0){
						lastTouchY = currentY;
						break;
					}
					// Positive offset means the finger moved down; from y 400 to 412 the offset is
					// 12, and the cover grows by 12px, clamped to bgMaxHeight.
					int offset = (int) (currentY - lastTouchY);
					lastTouchY = currentY;
					if( offset > 0 ){
						//case 1
						if( radioBgContainer.getLayoutParams().height <= bgMaxHeight
								&& programList.getChildAt(0).getTop() == 0){
							touchDispatched = false;
							radioBgContainer.getLayoutParams().height += offset;
							if(radioBgContainer.getLayoutParams().height > bgMaxHeight){
								radioBgContainer.getLayoutParams().height = bgMaxHeight;
							}
							radioBgContainer.requestLayout();
							if(radioBgContainer.getLayoutParams().height < bgMaxHeight){
								return true;
							}
						}
						break;
					}
					//case 2
					if( radioBgContainer.getLayoutParams().height >= headerHeight){
						radioBgContainer.getLayoutParams().height += offset;
						if(radioBgContainer.getLayoutParams().height < headerHeight){
							radioBgContainer.getLayoutParams().height = headerHeight;
						}
						radioBgContainer.requestLayout();
						if(radioBgContainer.getLayoutParams().height > headerHeight){
							return true;
						}
					}
					//控制listview是否消费事件
					
					if(!touchDispatched && programList.getChildAt(0).getTop() == 0
							&& radioBgContainer.getLayoutParams().height == headerHeight){
						MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL,
								event.getX(), event.getY(), 1);
						programList.dispatchTouchEvent(cancel);
						MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
								event.getX(), event.getY(), 1);
						programList.dispatchTouchEvent(down);
						touchDispatched = true;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		// fetchList returns one page for the list, and onDataLoaded or onLoadError applies the
		// result to the header and the paging state.
		programList.initWithFragment(this, new PagerListView.DataLoader<Program>() {
			@Override
			public List<Program> fetchList() {
				List<Program> result = null;
				// On the first load with a preset radio, this reads the local play record and
				// replaces radio with the full detail response, whose programs form the first
				// page.
				if(shouldLoadFromCache()){
					playRecord = LocalMusicManager.getInstance().getProgramPlayRecord(radioId);
					radio = ApiClient.getInstance().getRadioDetail(radioId, loadState.pageSize, loadState.offset, loadState.pageValue);
					result = radio.getPrograms();
				}else{
					// sortMode 0 pages by offset; sortMode 1 sends size and offset 0 because
					// toggleOrder has already reversed the fully loaded list on screen, and the
					// request still carries orderSwitching.
					if(sortMode == 0){
						result = ApiClient.getInstance().getRadioPrograms(radioId, loadState.pageSize, loadState.offset, radio.isAsc(), orderSwitching, loadState.pageValue);
					}else if(sortMode == 1){
						result = ApiClient.getInstance().getRadioPrograms(radioId, 0, 0, radio.isAsc(), orderSwitching, loadState.pageValue);
					}
				}
				// Each non-null program gets its current download state (job type 2) seeded into
				// the adapter, and a link back to the radio.
				if (result != null && result.size() != 0 && radio != null) {
					for (Program p : result) {
						if(p != null){
							int state = NeteaseMusicApplication.getInstance().getDownloadManager()
									.getJobState(2, p.getId(),null,false);
							programAdapter.setDownloadState(p.getId(), state);
							p.setRadio(radio);
						}
					}
				}
				return result;
			}

			@Override
			public void onDataLoaded(PagerListView<Program> pagerView, List<Program> data) {
				// A null result or a missing radio takes the failure branch below.
				if(data != null && radio != null){
					if (shouldLoadFromCache()) {
						refreshRadioInfo();
						showContinuePlayBar();
						scrollToTargetProgram();
						programAdapter.setRadio(radio);
						final LockableProgram lp = radio.getLockableProgram();
						if (lp != null) {
							// The stub can be inflated only once, so later loads reuse the cached
							// container and its views.
							if (lockableProgramContainer == null) {
								ViewStub lockableProgramStub;
								lockableProgramStub = (ViewStub) headerView.findViewById(R.id.lockableProgramContainerStub);
								lockableProgramContainer = (ViewGroup) lockableProgramStub.inflate();
								lockableProgramIcon = (ImageView) lockableProgramContainer.findViewById(R.id.lockableProgramIcon);
								lockableProgramNetworkIcon = (NeteaseMusicSimpleDraweeView) lockableProgramContainer.findViewById(R.id.lockableProgramNetworkIcon);
								lockableProgramClickIcon = (ImageView) lockableProgramContainer.findViewById(R.id.lockableProgramClickIcon);
								lockableProgramName = (TextView) lockableProgramContainer.findViewById(R.id.lockableProgramName);
								likeCountDown = (TickerView) lockableProgramContainer.findViewById(R.id.likeCountDown);
								lockableProgramDetail = (TextView) lockableProgramContainer.findViewById(R.id.lockableProgramDetail);

							}
							lockableProgramContainer.setVisibility(View.VISIBLE);
							lockableProgramName.setText(lp.getName());
							// Status 1 shows a non-clickable preview badge with no counter; while
							// unlocking, status 2 shows the lock icon, and any other status loads
							// the network icon, falling back to the lock icon if it fails.
							if (lp.getStatus() == 1) {
								lockableProgramContainer.setBackgroundResource(isNightMode() ? R.drawable.list_bg_night_nopadding : R.drawable.list_bg);
								lockableProgramClickIcon.setVisibility(View.GONE);
								likeCountDown.setVisibility(View.GONE);
								lockableProgramIcon.setBackgroundDrawable(DrawableUtils.createTextCircle(isNightMode() ? -7328981 : ThemeResourceManager.getInstance().getThemeColor(), NeteaseMusicUtils
										.dpToPx(20.0F), getResources().getString(R.string.lockProgramPreview)));
								lockableProgramNetworkIcon.setVisibility(View.GONE);
							} else if (lp.isUnlocking()) {
								if (lp.getStatus() == 2) {
									showLockedIcon();
								} else {
									lockableProgramIcon.setVisibility(View.GONE);
									lockableProgramNetworkIcon.setVisibility(View.VISIBLE);
									FrescoImageHelper.setImage(lockableProgramNetworkIcon, lp.getIconUrl(), new FrescoImageHelper.LifecycleImageListener(this) {
										@Override
										public void onFailure(String id, Throwable throwable) {
											super.onFailure(id, throwable);
											showLockedIcon();
										}
									});
								}
								ThemeUtils.setListItemBackground(lockableProgramContainer, 1, false);
								lockableProgramClickIcon.setVisibility(View.VISIBLE);
								long likeCount = lp.getNeedLikeCount();
								// For example, a need of 500 gives 3 digits, so a like count of 7
								// shows as 007.
								countDownDigits = String.valueOf(likeCount).toCharArray().length;
								likeCountDown.setTextColor(isNightMode() ? -5394765 : 0xff333333);
								likeCountDown.setVisibility(View.VISIBLE);
								likeCountDown.setCharacterList(TickerCharacters.getDigitList());
								likeCountDown.setText(formatLikeCount(radio.getLockableProgram().getLikeCount()), false);
								// Leading spaces reserve room for the ticker drawn over the start
								// of the detail text: with a width ratio of 1.5 and 3 digits,
								// (int)(4.5 + 1) gives 5 spaces.
								String blank = "";
								for (int i = 0; i < (int) (likeCountDown.getCharWidthRatio() * countDownDigits + 1f); i++) {
									blank += " ";
								}
								lockableProgramDetail.setText(blank + getString(R.string.lockProgramLikeHint, lp.getClientText()));
								lockableProgramContainer.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										LogWriter.logEvent("click", new Object[]{"type", "djradio", "id", radio.getRadioId() + "", "status", "1", "programid", lp.getProgramId()});
										EmbedBrowserActivity.open(getActivity(), UrlConstants.UNLOCK_PROGRAM_URL + lp.getProgramId());
									}
								});
							}
							// The handler's constructor starts ticking or polling at once;
							// clearLoadState stops the previous one before a reload.
							countDownHandler = new CountDownHandler(RadioDetailFragment.this, lp.getStatus(), lp.getUnlockProgramStartTime(), lp.getProgramId(),
									lp.getNeedLikeCount());
							// Logged status is "2" for a preview (status 1) and "1" for any other
							// lockable state; "0" below means the radio has no lockable program.
							LogWriter.logEvent("page", new Object[]{"type", "djradio", "status", lp.getStatus() == 1 ? "2" : "1", "programid", lp.getProgramId(), "id",
									radio.getRadioId()});
						} else {
							LogWriter.logEvent("page", new Object[]{"type", "djradio", "status", "0", "id", radio.getRadioId()});
						}
					}else{
						// Later pages are also appended to the radio's own program list, which is
						// the list playFromList searches first.
						radio.getPrograms().addAll(data);
					}
					// A sortMode 1 load doesn't page, so the offset stays put.
					if(sortMode != 1){
						loadState.advance();
						programList.setIfHasMoreData(loadState.pageValue.isHasMore());
					}
					// Runs after every successful load and clears sortMode and orderSwitching even
					// when no toggle is pending.
					onOrderSaved(true);
				}else{
					if(programList.getRealAdapter().isEmpty()){
						programList.showEmptyToast(R.string.loadFailClick, true);
					}else{
						PlaybackDialogs.showToastResId(R.string.loadFail);
					}
				}
			}

			@Override
			public void onLoadError(Throwable t) {
				// Errors that ApiException marks as fatal close the screen; otherwise
				// onOrderSaved(false) rolls back any pending order toggle.
				if(ApiException.shouldFinish(t)){
					getActivity().finish();
				}else{
					PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
					if(programList.getRealAdapter().isEmpty()){
						programList.showEmptyToast(R.string.loadFailClick, true);
					}
					onOrderSaved(false);
				}
			}
		});
		// Switches the title between the generic title at the top and the radio name once the
		// header has scrolled away, and drives the title bar fade.
		programList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if( isActivityGone()){
					return;
				}
				if (firstVisibleItem == 0 && !title.equals(getActivity().getTitle())) {
					getActivity().setTitle(title);
				} else if (firstVisibleItem >= 1 && radioName != null && !radioName.equals(getActivity().getTitle())) {
					updateTitle();
				}
				if(firstVisibleItem == 0){
					int targetHeight = DeviceUtils.hasTranslucentStatusBar()?NeteaseMusicUtils.getActionBarWithStatusBarHeight(getActivity()):NeteaseMusicUtils.getActionBarHeight(getActivity());
					float currentTop = view.getChildAt(0).getTop();
					// Fraction of the scroll from rest to the title bar height; with a
					// headerHeight of 280, a target of 80 and a top of -100, the ratio is 100/200
					// = 0.5, capped at 1.
					float ratio = (-currentTop)*1.0f / (headerHeight-targetHeight);
					float currentTitleHeight = radioBgContainer.getLayoutParams().height;
					((RadioDetailActivity)getActivity()).updateTitleBar(ratio > 1f?1f:ratio,currentTitleHeight,currentTitleHeight + currentTop);
				}
			}
		});
		return view;
	}

	/**
	 * Shows a 20dp lock vector tinted with the theme color (a fixed color at night) and hides the
	 * network icon in its place.
	 */
	private void showLockedIcon() {
		int size = NeteaseMusicUtils.dpToPx(20.0F);
		lockableProgramIcon.getLayoutParams().width = size;
		lockableProgramIcon.getLayoutParams().height = size;
		lockableProgramIcon.setVisibility(View.VISIBLE);
		Drawable lockIcon = AppCompatDrawableManager.get().getDrawable(getActivity(), R.drawable.vd_collection_icn_lock);
		ThemeUtils.tintDrawable(lockIcon, isNightMode()?-7328981:ThemeResourceManager.getInstance().getThemeColor());
		lockableProgramIcon.setBackgroundDrawable(lockIcon);
		lockableProgramNetworkIcon.setVisibility(View.GONE);
	}

	/**
	 * True only on the list's first load with a preset radio and no pending toggle; it selects the
	 * getRadioDetail request over a program page.
	 */
	private boolean shouldLoadFromCache(){
		return radio != null && programList.isFirstLoad() && !orderSwitching; 
	}

	/**
	 * Falls back to the generic title while the radio name is blank.
	 */
	protected void updateTitle() {
		getActivity().setTitle(StringUtil.isNotBlank(radioName)?radioName:title);
	}

	/**
	 * Passing false to setHeaderContentVisible takes its non-init branch, which shows the
	 * subscribe button, section and under-picture views again.
	 */
	private void refreshRadioInfo() {
		if(radio == null) return;
		setHeaderContentVisible(false);
		// The tag check keeps repeated refreshes with the same cover URL from scaling, resetting
		// and re-animating the image.
		FrescoImageHelper.checkImageCached(ImageUrlUtils.getResizedUrl(radio.getPicUrl(), getResources().getDisplayMetrics().widthPixels, computeBgMaxHeight()), new FrescoImageHelper.LifecycleImageListener(this){
			@Override
			public void onBitmapReady(Bitmap bitmap,PlatformBitmapFactory b, ExecutorSupplier s) {
				if(radio.getPicUrl() != null && 
						!radio.getPicUrl().equals(radioCoverImage.getTag())){
					radioCoverImage.setTag(radio.getPicUrl());
					Bitmap scaledCover = scaleCoverBitmap(bitmap);
					radioCoverImage.setImageBitmap(scaledCover);
					((RadioDetailActivity)getActivity()).setBackgroundBitmap(scaledCover);
					AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1f);
					fadeIn.setDuration(700);
					radioCoverImage.startAnimation(fadeIn);
				}
			}
		});
		radioName = radio.getName();
		radioNameText.setText(radioName);
		
		//SUB COUNT
		updateSubscribeButton();
		
		String desc = radio.getDesc();
		// A null description is passed as an empty string.
		descText.setText(PlaybackDialogs.buildImageTextSpan(getActivity(), radio.getCategory(), desc == null ? "" : desc, 9,(TextView) getView().findViewById(R.id.expandable_text)));
		
		//TERM COUNT
		updateProgramCount(radio.getProgramCount());
		
		//ORDER
		updateOrderText();
		
		//DJ
		djFaceImage.showAvatar(radio.getDj().getAuthStatus(), radio.getDj().getAvatarUrl(), radio.getDj().getUserType());
		djNicknameText.setText(radio.getDJAliasNone());
		// The record button is shown only when the signed-in user is this radio's DJ.
		startRecordButton.setVisibility((radio.getDJId() == SessionManager.getInstance().getUserId()) ? View.VISIBLE : View.GONE);
		((BaseActivity)getActivity()).invalidateOptionsMenu();
	}

	/**
	 * The section row is hidden only when there are no programs and no lockable program either.
	 */
	private void updateProgramCount(int programCount) {
		if(programCount == 0 && radio.getLockableProgram() == null){
			sectionContainer.setVisibility(View.GONE);
		}else{
			sectionContainer.setVisibility(View.VISIBLE);
			sectionNameText.setText(getString(R.string.totalTerm, programCount));
		}
	}
	
	/**
	 * Three layouts: subscribed; the signed-in DJ's own radio, where the button opens the
	 * subscriber list and is disabled at zero subscribers; and everyone else.
	 */
	private void updateSubscribeButton() {
		String fansCount = NeteaseMusicUtils.formatCount(radio.getSubCount());
		// Builds a # hex color string for the HTML span inside the subscribe text.
		String color = getThemeManager().isNightTheme()?"#"+Integer.toHexString(-5394765):"#f9f9f9";
		subscribeButton.setEnabled(true);
		if(radio.isSubscribed()){
			subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rdi_icn_subscribe_ok,
					0, 0, 0);
			subscribeButton.setText(Html.fromHtml(getString(R.string.subTextHint, getString(R.string.radioProgramSubscribed),fansCount,color)));
			ThemeUtils.setDrawableColor(subscribeButton.getCompoundDrawables()[0], getThemeManager().getIconTintColor());
		}else{
			if(SessionManager.getInstance().getProfile() != null && SessionManager.getInstance().getProfile().getUserId() == radio.getDJId()){
				subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rdi_icn_subscribe, 0, R.drawable.btn_white_icn_arr, 0);
				if(radio.getSubCount()>0){
					subscribeButton.setText(getString(R.string.subTextHintNotHtml, getString(R.string.radioProgramNotSubscribed),fansCount));
				}else{
					subscribeButton.setText(getString(R.string.subTextHintNotHtml, getString(R.string.radioProgramNotSubscribed),"0"));
					subscribeButton.setEnabled(false);
				}
			}else{
				subscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rdi_icn_subscribe, 0, 0, 0);
				if(radio.getSubCount()>0){
					subscribeButton.setText(Html.fromHtml(getString(R.string.subTextHint, getString(R.string.radioProgramNotSubscribedWith2Blank),fansCount, color)));
				}else{
					subscribeButton.setText(getString(R.string.radioProgramNotSubscribedWith2Blank));
				}
			}
			if(getThemeManager().isNightTheme()){
				ThemeUtils.setDrawableColor(subscribeButton.getCompoundDrawables()[0], -5394765);
			}
		}
	}

	
	private VFaceImage djFaceImage;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.raodioProgramContinuePlay:
		case R.id.raodioProgramContinueInfo:
			LogWriter.logAction("k118");
			playContinue();
			break;
		case R.id.raodioProgramContinueClose:
			LogWriter.logAction("k1181");
			// The bar is set to GONE at once while a 300 ms fade and vertical squash from its top
			// edge plays.
			AnimationSet set = createHideAnimation();
			continuePlayContainer.setAnimation(set);
			continuePlayContainer.setVisibility(View.GONE);
			set.startNow();
			break;
		case R.id.djFaceImageContainer:
			if(radio != null){
				ProfileActivity.launch(getActivity(), radio.getDj());
				// Same status mapping as the page event: "0" with no lockable program, "2" for
				// status 1, "1" otherwise.
				String status =  radio.getLockableProgram() == null ? "0" : radio.getLockableProgram().getStatus() == 1 ? "2" : "1";
				LogWriter.logEvent("click", new Object[]{"type", "djradio", "name", "user", "id", radio.getRadioId() + "", "status", status});
			}
			break;
		case R.id.radioProgramSubscibeBtn:
			// On the DJ's own radio the button opens the subscriber list instead of toggling the
			// subscription.
			if(SessionManager.getInstance().getProfile() != null && SessionManager.getInstance().getProfile().getUserId() == radio.getDJId()){
				LogWriter.logAction("k161");
				RelativePeopleActivity.launch(getActivity(), 8, getRadio() != null ? getRadio().getRadioId() : getRadioId());
				return;
			}
			LogWriter.logAction(radio.isSubscribed() ? "k1151" : "k115");
			// Type 2 is sent for a radio that is already subscribed, and 1 otherwise.
			int type = radio.isSubscribed() ? 2 : 1;
			RadioSubscribeTask.subscribe(getActivity(), this, type , radio, null);
			break;
		case R.id.startRecord:
			LogWriter.logAction("k161");
			if(radio == null){
				PlaybackDialogs.showToastResId(R.string.loadingWait);
			}else{
				RecordProgramActivty.startForRadio(getActivity(), radio.getName(), radio.getRadioId());
			}
			break;
		case R.id.radioOrder:
			LogWriter.logAction("k119");
			toggleOrder();
			if(radio != null){
				String status = radio.getLockableProgram() == null ? "0" : radio.getLockableProgram().getStatus() == 1 ? "2" : "1";
				LogWriter.logEvent("click", new Object[]{"type", "djradio", "name", "sort", "id", radio.getRadioId() + "", "status", status});
			}
			break;
		default:
			break;
		}
	}

	private AnimationSet createHideAnimation() {
		AlphaAnimation alpha = new AlphaAnimation(1,0);
		ScaleAnimation scale = new ScaleAnimation(1, 1, 1, 0.2f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		alpha.setDuration(300);
		scale.setDuration(300);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(alpha);
		set.addAnimation(scale);
		return set;
	}

	/**
	 * Shows the label and arrow for the radio's current ascending or descending order.
	 */
	private void updateOrderText() {
		radioOrderText.setText(NeteaseMusicApplication.getInstance().getString(radio.isAsc() ? R.string.radioOrder : R.string.radioOrderReverse));
		((CustomThemeTextView) radioOrderText).setThemedCompoundDrawables(radio.isAsc() ? R.drawable.list_icn_order_up : R.drawable.list_icn_order_down, 0,
				0, 0);
	}

	/**
	 * When a toggle was pending: on success the label is updated; on failure the order flag is
	 * flipped back, and a list reversed locally (sortMode 1) is reversed again.
	 */
	private void onOrderSaved(boolean success) {
		if(orderSwitching){
			if(success){
				updateOrderText();
			}else{
				PlaybackDialogs.showToastResId(R.string.radioOrderSaveFail);
				radio.reverseAsc();
				if(sortMode == 1){
					Collections.reverse(programList.getRealAdapter().getItems());
					programList.getRealAdapter().notifyDataSetChanged();
				}
			}
		}
		sortMode = 0;
		orderSwitching = false;
	}

	/**
	 * Flips the order flag first. With pages still unloaded, it clears the list and reloads from
	 * offset 0; with everything loaded, it reverses the list on screen and runs one load with
	 * load-more paused, sending the new order.
	 */
	private void toggleOrder() {
		if(orderSwitching){
			PlaybackDialogs.showToastResId(R.string.loadingWait);
		}else{
			orderSwitching = true;
			radio.reverseAsc();
			if(programList.hasMoreData()){
				programList.clearData();
				if (loadState != null) {
					loadState.reset();
				}else{
					loadState = new LoadState(20, true);
				}
				sortMode = 0;
				programList.load();
			}else{
				Collections.reverse(programList.getRealAdapter().getItems());
				programList.getRealAdapter().notifyDataSetChanged();
				sortMode = 1;
				programList.pauseLoadMore();
				programList.load();
				programList.resumeLoadMore();
			}
		}
	}

	/**
	 * Needs a non-null playRecord. It launches the player at the index whose id matches the
	 * record; an empty list shows a toast and returns false, and no match returns false.
	 */
	private boolean playFromList(List<Program> programs,int position) {
		if(programs == null || programs.size() == 0){
			PlaybackDialogs.showToastResId(R.string.playProgram);
			return false;
		}
		for(int i = 0;i < programs.size(); i++){
			if(programs.get(i).getId() == playRecord.getProgramId()){
				PlayerActivity.launch(getActivity(), (ArrayList<Program>) programs, i,
						Program.getRadioPlayExtraInfo(radio,"dj"), false, position);
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries the already loaded programs first; if the recorded program isn't among them, it
	 * fetches a 20-program window around the record's serial.
	 */
	private void playContinue() {
		if(playRecord == null){
			return;
		}
		if(playFromList(radio.getPrograms(),playRecord.getPlayPostion())) return;
		if(programLoadTask != null && programLoadTask.getStatus() == AsyncTask.Status.RUNNING){
			programLoadTask.cancel(true);
		}
		int target = playRecord.getPlayPostion();
		programLoadTask = new ProgramLoadTask(getActivity(), playRecord.getSerial(), radio.getProgramCount(),radioId,target);
		programLoadTask.doExecute();
	}

	/**
	 * Skips the bar when that radio is already playing; the 500 ms delay and the isActivityGone
	 * check guard against a closed screen.
	 */
	private void showContinuePlayBar() {
		if (PlayService.isRadioSame(radioId)) { //同一dj不会再显示续播条
			return;
		}
		if(playRecord != null){
			programAdapter.setLastProgramId(playRecord.getProgramId());
		}
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(isActivityGone()){
					return;
				}
				if(playRecord != null){
					AlphaAnimation a = new AlphaAnimation(0.3f, 1f);
					a.setDuration(300);
					continuePlayContainer.startAnimation(a);
					continuePlayContainer.setVisibility(View.VISIBLE);
					continueInfoText.setText(getString(R.string.continuePlayProgramInfo, playRecord.getSerial() ,playRecord.getProgramName()));
				}else{
					continuePlayContainer.setVisibility(View.GONE);
				}
			}
		},500);
	}

	/**
	 * Deletes a program on the server and, only on success, cancels any pending upload of that
	 * program, then removes it from the adapter and lowers the shown count by one.
	 */
	class DeleteProgramTask extends NeteaseAsyncTask<Program,Void,Boolean>{
		private Program program;
		public DeleteProgramTask(Context context) {
			super(context, R.string.loading);
		}
		
		@Override
		protected Boolean realDoInBackground(Program... params) {
			program = params[0];
			long id = program.getId();
			boolean deleteSuc = ApiClient.getInstance().deleteProgram(id);
			if(deleteSuc){
				String key = UploadManager.getInstance().getProgramKey(id);
				if(!TextUtils.isEmpty(key)){
					UploadService.cancelUpload(context, key);
				}
			}
			return deleteSuc;
		}
		
		@Override
		protected void onResult(Boolean success) {
			if(RadioDetailFragment.this.isActivityGone()){
				return;
			}
			PlaybackDialogs.showToastResId(success?R.string.delSuc:R.string.delFail);
			if(success){
				programAdapter.removeProgram(program);
				programAdapter.getDownloadStates().remove(Long.valueOf(program.getId()));
				if(radio != null){
					radio.setProgramCount(radio.getProgramCount() - 1);
					updateProgramCount(radio.getProgramCount());
				}
			}
		}
	}
	
	/**
	 * Fetches a window of programs around a serial number and plays the recorded program from it.
	 */
	class ProgramLoadTask extends NeteaseAsyncTask<Void,Void,List<Program>>{
		
		private int serial;
		private int programCount;
		private long radioId;
		private int playPosition;

		public ProgramLoadTask(Context context,int serial, int programCount,long radioId,int playPosition) {
			super(context, "");
			setFragment(RadioDetailFragment.this);
			this.serial = serial;
			this.programCount = programCount;
			this.radioId = radioId;
			this.playPosition = playPosition;
		}
		
		@Override
		protected void onResult(List<Program> data) {
			onProgramsLoaded(data);
		}

		protected void onProgramsLoaded(List<Program> programs) {
			playFromList(programs, playPosition);
		}

		@Override
		protected List<Program> realDoInBackground(Void... params) {
			// For serial 25 in ascending order, start is 15 and offset is 15; in descending order
			// with 100 programs, offset is 100 - (15 + 20) = 65.
			int start = serial - 10 < 0 ? 0 : serial - 10;
			int offset = radio.isAsc() ? start : programCount - (start + 20);
			return ApiClient.getInstance().getRadioPrograms(radioId, 20, offset,radio.isAsc(),false,loadState.pageValue);
		}
	}
	
	public void setRadio(Radio radio) {
		this.radio = radio;
	}

	public Radio getRadio() {
		return radio;
	}

	public long getRadioId() {
		return radioId;
	}

	public void setRadioId(long radioId) {
		this.radioId = radioId;
	}

	/**
	 * Always asks for a reload after blanking the header and resetting the paging state.
	 */
	@Override
	public boolean shouldReload(Bundle bundle) {
		resetForLoad();
		((BaseActivity) getActivity()).invalidateOptionsMenu();
		return true;
	}

	@Override
	public void loadData(Bundle bundle) {
		radioCoverImage.setImageResource(R.drawable.placeholder_detail_radio_ban);
		((RadioDetailActivity)getActivity()).setBackgroundBitmap(((BitmapDrawable)radioCoverImage.getDrawable()).getBitmap());
		if (radio == null || radio.getDj() == null) {
			setHeaderContentVisible(true);
		} else {
			refreshRadioInfo();
		}
		programList.load();
	}

	/**
	 * true blanks the name and hides the header blocks before data arrives; false shows them
	 * again.
	 */
	private void setHeaderContentVisible(boolean init) {
		if(init){
			radioNameText.setText("");
			subscribeButton.setVisibility(View.GONE);
			sectionContainer.setVisibility(View.GONE);
			underPicContainer.setVisibility(View.GONE);
		}else{
			subscribeButton.setVisibility(View.VISIBLE);
			sectionContainer.setVisibility(View.VISIBLE);
			underPicContainer.setVisibility(View.VISIBLE);
		}
	}

	private void resetForLoad() {
		setHeaderContentVisible(true);
		clearLoadState();
	}

	/**
	 * Called by the countdown when the unlock time passes or the lock status changes.
	 */
	public void refreshList() {
		clearLoadState();
		programList.load();
	}

	/**
	 * 重置分页参数，停止解锁倒计时
	 * */
	private void clearLoadState() {
		programList.resetPage();
		if (lockableProgramContainer != null) {
			lockableProgramContainer.setVisibility(View.GONE);
		}
		if (countDownHandler != null) {
			countDownHandler.stop();
			countDownHandler = null;
		}
		if (loadState != null) {
			loadState.reset();
		}else{
			loadState = new LoadState(20, true);
		}
	}
	
	/**
	 * Scales the cover to screen width keeping its aspect ratio; for example, 640x360 on a 1080px
	 * screen gives 1080x607. Returns null when the activity is gone or the bitmap is unusable.
	 */
	private Bitmap scaleCoverBitmap(Bitmap bitmap){
		Bitmap scaled = null;
		if(getActivity() == null 
				|| getActivity().isFinishing() 
				|| bitmap == null 
				|| bitmap.isRecycled()) return scaled;
		try {
			int scaledHeight = (int) (screenWidth * 1.0/bitmap.getWidth() * bitmap.getHeight());
			scaled = Bitmap.createScaledBitmap(bitmap, screenWidth, scaledHeight, false);
			if(scaled != null){
				// The stretch can never reveal more than the scaled image height.
				bgMaxHeight = Math.min(computeBgMaxHeight(), scaled.getHeight());
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// When memory runs out, the maximum equals the resting height, which turns off the
			// stretch.
			bgMaxHeight = headerHeight;
		}
		return scaled;
	}

	/**
	 * The smaller of three times radioBgHeight and 3/4 of the screen height; for example, 200px
	 * and a 1920px screen give min(600, 1440) = 600.
	 */
	protected int computeBgMaxHeight() {
		return  (int) Math.min(getResources().getDimension(R.dimen.radioBgHeight) * 3, getActivity().getResources().getDisplayMetrics().heightPixels * 3 / 4);
	}

	/**
	 * Offset paging: advance adds pageSize after each successful page, and reset returns to offset
	 * 0, 20 per page, "has more".
	 */
	private class LoadState{
		int pageSize;
		int offset;
		private PageValue pageValue = new PageValue(); //传递前一页获取的参数
		public LoadState(int pageSize, boolean hasMore){
			this.pageSize = pageSize;
			this.pageValue.setHasMore(hasMore);
		}
		
		public void reset(){
			pageSize = 20;
			offset = 0;
			pageValue.setHasMore(true);
		}
		
		public void advance(){
			offset += pageSize;
		}
	}
	
	private String formatLikeCount(long likeCount){
		return String.format("%0"+ countDownDigits +"d", likeCount);
	}
	
	/**
	 * Scrolls to the program whose id came in the intent extra "programId" (-1 means none),
	 * leaving room for the header offset, the action bar and, from KitKat on, the status bar.
	 */
	@SuppressLint("NewApi")
	public void scrollToTargetProgram() {
		final long programId = getActivity().getIntent().getLongExtra("programId", -1);
		if(programId != -1){
			if(programList.getRealAdapter().getItems() == null || programList.getRealAdapter().getItems().size() <= 0){
				return;
			}
			for(int i = 0; i < programList.getRealAdapter().getItems().size(); i++){
				if(programList.getRealAdapter().getItems().get(i).getId() == programId){
					programList.setSelectionFromTop(i + programList.getHeaderViewsCount(), FragmentDimens.headerOffset
							+ NeteaseMusicUtils.getActionBarHeight(getActivity()) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? NeteaseMusicUtils.getStatusBarHeight(getActivity()): 0));
					break;
				}
			}
		}
	}

	/**
	 * State 2 for this radio marks the playing program and closes the continue-play bar through
	 * its close button; any other state clears the mark with 0, and state 2 for another radio
	 * changes nothing.
	 */
	public void onPlayStateChanged(long id, int state,long programId) {
			if(state == 2){
				if(id == radioId){
					programAdapter.setPlayingProgramId(programId);
					if(continuePlayContainer.getVisibility() == View.VISIBLE){
						headerView.findViewById(R.id.raodioProgramContinueClose).performClick();
					}
				}
			}else{
				programAdapter.setPlayingProgramId(0);
			}
	}
	
	/**
	 * Only action 3 for this same radio updates the subscriber count and state.
	 */
	public void onRadioUpdated(Radio sub,int action){
		if(action != 3 || radio == null || sub == null){
			return;
		}
		if(radio.getRadioId() == sub.getRadioId()){
			radio.setSubCount(sub.getSubCount());
			radio.setSubscribed(sub.isSubscribed());
			updateSubscribeButton();
		}
	}
	
	public void setLockCountDown(String countDownText) {
		lockableProgramDetail.setText(getResources().getString(R.string.lockProgramCountDown, countDownText));
	}

	public void setLikeCountText(long likeCount) {
		likeCountDown.setText(formatLikeCount(likeCount));
	}

	@Override
	public void onResume() {
		super.onResume();
		if(radio != null && radio.getLockableProgram() != null && countDownHandler != null){
			countDownHandler.start();
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		if(countDownHandler != null){
			countDownHandler.stop();
		}
	}
	
	
	/**
	 * Static handler holding its owner in a field. In lock state 1 it ticks every second until
	 * unlockTime; in other states it polls the like count through TripleIdTask after each
	 * refreshDelay. Reaching the time or seeing a new status calls owner.refreshList, which stops
	 * this handler.
	 */
	static class CountDownHandler extends Handler{
		private RadioDetailFragment owner;
		private long unlockTime;
		private TripleIdTask loadTask;
		/**
		 * Current lock status; a status from the server that differs from it triggers a reload.
		 */
		private long lockState = -1;
		private long needLikeCount;
		private long programId;
		
		public CountDownHandler(RadioDetailFragment owner, int state, long unlockTime, long programId , long needLikeCount) {
			this.needLikeCount = needLikeCount;
			this.unlockTime = unlockTime;
			this.owner = owner;
			this.lockState = state;
			this.programId = programId;
			start();
		}
		
		/**
		 * Chooses the tick loop for state 1 and like-count polling for any other state.
		 */
		public void start(){
			if(lockState == 1){
				tick();
			}else{
				queryLikeCount();
			}
		}
		
		/**
		 * Drops pending messages and cancels an in-flight like-count query, so no callback
		 * reschedules polling after stop.
		 */
		public void stop(){
			removeCallbacksAndMessages(null);
			if(loadTask != null){
				loadTask.cancel(true);
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			// One message code resumes polling and the other resumes the one-second tick.
			switch (msg.what) {
			case 723:
				queryLikeCount();
				break;
			case 910:
				tick();
				break;
			}
		}

		private void tick(){
			long currentTime = System.currentTimeMillis();
			if(currentTime >= unlockTime){
				owner.refreshList();
			}else{
				String duration = formatRemaining(currentTime, unlockTime);
				owner.setLockCountDown(duration);
				// Each tick reschedules only itself, so there is at most one pending tick.
				sendMessageDelayed(obtainMessage(910), 1000);
			}
		}
		
		private String formatRemaining(long current, long unlockTime){
			return DateUtils.formatElapsedChinese(unlockTime - current);
		}
		
		private void queryLikeCount(){
			// Cancels an earlier query so only one is in flight.
			if(loadTask != null){
				loadTask.cancel(true);
			}
			(loadTask = new TripleIdTask(owner.getActivity(),owner) {
			
				@Override
				protected void onTripleLoaded(long likeCount, long refreshDelay,
						long status) {
					// The shown count never goes above the number needed to unlock.
					if(likeCount > needLikeCount){
						likeCount = needLikeCount;
					}
					// A changed status reloads the list and returns without scheduling another
					// poll.
					if(lockState != status){
						lockState = status;
						owner.refreshList();
						return;
					}
					owner.setLikeCountText(likeCount);
					sendMessageDelayed(obtainMessage(723), refreshDelay);
				}
			}).doExecute(new Long[]{programId});
		}
	}
}
