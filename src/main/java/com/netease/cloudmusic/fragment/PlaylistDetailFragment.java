/*
 * Abstract base for a track-list detail page: the list carries a header with cover, title,
 * creator, action counts and a play-all row, and a full-screen cover overlay can be opened over
 * it. onCreateView inflates the header from headerLayoutId, which a subclass must set first,
 * attaches it to the pager list and lets the subclass build its data loader and content; loadData
 * then fills titles and starts the cover chain. Cover loading runs loadCover, loadBlurCover,
 * loadBlurBackground and onBlurCoverLoaded, which paints a cropped, masked slice of the blurred
 * cover into the toolbar. onScrollChanged turns the list offset into a 0 to 1 ratio, kept in
 * scrollRatio, that fades the toolbar in and the header out, and near the end of the list it asks
 * the subclass to load more. Clicks on header and overlay views all pass through onClick to
 * abstract hooks, and two local broadcasts pass comment-count and share events on to subclasses.
 */
package com.netease.cloudmusic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.SharedTransitionActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.observablescrollview.ObservableScrollCallbacks;
import com.netease.cloudmusic.ui.observablescrollview.ObservablePagerListView;
import com.netease.cloudmusic.ui.observablescrollview.ScrollStateListener;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public abstract class PlaylistDetailFragment extends BaseSongListFragment implements View.OnClickListener, ObservableScrollCallbacks {

    public static final String CLASS_NAME = PlaylistDetailFragment.class.getName();
    protected static final String TAG = CLASS_NAME;
    /**
     * Text sizes in pixels, read once when the class loads: the first is used when an action shows
     * its label (count "0"), the second when it shows a number.
     */
    private static final int subscribeTextSize = (int) NeteaseMusicApplication.getInstance().getResources().getDimension(R.dimen.playListActionStrSize);
    private static final int countTextSize = (int) NeteaseMusicApplication.getInstance().getResources().getDimension(R.dimen.playListActionNumSize);
    /**
     * Registered in onActivityCreated and unregistered in onDestroy; a missing change count
     * arrives as 0 and a missing thread id as null.
     */
    private BroadcastReceiver commentCountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                int nChange = intent.getIntExtra("commentCountChangeNum", 0);
                String thId = intent.getStringExtra("commentThreadId");
                onCommentCountChanged(thId, nChange);
            }
        }
    };
    /**
     * Passes -1 for any missing resource id or type, so subclasses must accept -1 as "unknown".
     */
    private BroadcastReceiver shareSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            long resid = intent.getLongExtra("res_id", -1);
            int restype = intent.getIntExtra("res_type", -1);
            onResourceShared(resid, restype);
        }
    };
    public ViewGroup infoHeaderArea;
    public ViewGroup infoHeaderPlArea;
    public ViewGroup actionArea;
    public TextView musicsCountText, creatorNameText, titleText, updateTimeText;
    protected ViewGroup headerView;
    public SimpleDraweeView coverImage;
    protected View playAllArea;
    protected long urlId;
    protected int headerLayoutId;
    protected long resourceId;
    protected ObservablePagerListView<MusicInfo> musicList;
    protected ImageView detailIcon, managePlayListImg;
    protected String reason, idName;
    protected TextView subscribeNumText, commentNumText, shareNumText, downloadNumText,
            playAllText;
    protected ImageView subscribeBtn, commentBtn, shareBtn, downloadBtn;
    protected View subscribeBlock, commentBlock, shareBlock, downloadBlock, creatorInfoBlock;
    protected View infoHeaderMask;
    protected NeteaseMusicSimpleDraweeView blurBg;
    protected NeteaseMusicSimpleDraweeView bigCover;
    protected ImageView closeBtn;
    protected TextView plNameText;
    protected TextView descText;
    protected TextView saveCoverBtn;
    protected View overlayView, innerInfoArea;
    protected int cachedTopInset;
    protected NeteaseMusicSimpleDraweeView overlayBg;
    protected PagerListView.DataLoader<MusicInfo> listAdapter;
    /**
     * Set to true by the subscribe, download and play-all clicks in onClick and reset to false by
     * loadData.
     */
    protected boolean subscribeFlag = false;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    protected boolean loadingMore = false;
    protected boolean coverLoadForced = false;
    // Set once a play from this page has started; the page's play event is logged only before that.
    protected boolean playStarted = false;
    /**
     * Last clamped scroll ratio in 0..1; 1 means the header is fully faded and the toolbar opaque,
     * which gates the load-more branch of onScrollChanged.
     */
    protected float scrollRatio = 0;
    /**
     * Starts as "" rather than null so loadCover can call equals on it before any cover is set.
     */
    protected String coverUrl = "";

    public SharedTransitionActivity getFragmentActivity() {
        return ((SharedTransitionActivity) getActivity());
    }

    protected void setHeaderLayoutId(int id) {
        this.headerLayoutId = id;
    }

    protected void setHeaderLayout(int id) {
        setHeaderLayoutId(id);
    }

    public SharedTransitionActivity getMusicActivity() {
        return ((SharedTransitionActivity) getActivity());
    }

    public boolean getSubscribeFlag() {
        return subscribeFlag;
    }

    public void setSubscribeFlag(boolean flag) {
        subscribeFlag = flag;
    }

    /**
     * Returns 0 until the header exists, and also before it has been laid out, since getHeight is
     * 0 then.
     */
    public int getHeaderHeight() {
        if (infoHeaderArea != null) {
            return infoHeaderArea.getHeight();
        } else {
            return 0;
        }
    }

    public void refreshMusicList() {
        stopPagerLoading(musicList);
    }

    /**
     * Maps the scroll offset to ratio = offset / (header height - top inset). Example: header
     * 800px, inset 200px, offset 300 gives 0.5, so the toolbar alpha is 0.5, the header rows are
     * 0.5 opaque and the expanded title is shown; offset 100 gives about 0.17 and the collapsed
     * title.
     */
    @Override
    public void onScrollChanged(int offset, boolean needCoverAlpha, boolean isFirstScroll) {
        if (isActivityGone()) {
            return;
        }
        Toolbar bar = getMusicActivity().getToolbar();
        if (bar != null) {
            // Negative offsets (overscroll) are clamped so the ratio never goes below 0.
            offset = offset < 0 ? 0 : offset;
            float ratio = Math.abs((float) offset / (float) (getHeaderHeight() - getTopInset()));
            // The load branch needs both a ratio past 2 and a header that is already fully faded.
            // A fling that jumps from 0.5 straight to 2.5 goes to the else branch first, clamping
            // scrollRatio to 1, and only the next call can reach loadMore.
            if (ratio > 2 && scrollRatio == 1) {
                // Remaining rows = total count - first visible position - visible child count.
                // Example: 40 rows, first visible 35, 4 on screen gives 1, which passes; loadMore
                // also requires no load in progress and the pager's hasMoreData to be false.
                if (!loadingMore && musicList != null && musicList.getCount() - musicList.getFirstVisiblePosition() - musicList.getChildCount() <= 1 && !musicList.hasMoreData()) {
                    loadMore();
                }
            } else {
                // The clamp keeps the alphas in 0..1 even when the raw ratio is larger.
                scrollRatio = Math.min(1, ratio);
                getMusicActivity().setToolbarAlpha(scrollRatio);
                infoHeaderPlArea.setAlpha(1 - scrollRatio);
                actionArea.setAlpha(1 - scrollRatio);
                if (ratio < 0.33) {
                    setToolbarTitle(bar, getCollapsedTitle());
                } else {
                    setToolbarTitle(bar, getExpandedTitle());
                }

            }
        }
    }

    public void scrollToTop(int offset, boolean needCoverAlpha, boolean isFirstScroll) {
        onScrollChanged(offset, needCoverAlpha, isFirstScroll);
    }

    public abstract CharSequence getCollapsedTitle();

    public abstract CharSequence getExpandedTitle();

    protected abstract void loadMore();

    /**
     * Crops the bottom slice of the blurred cover, as tall as the top inset, and darkens it with
     * the mask colour for the current theme. Example: bitmap height 500 and inset 200 give offset
     * 300, so rows 300 to 499 are used; height 150 gives offset 0 and a 150-row slice.
     */
    protected void setCoverBackground(Bitmap bitmap) {
        if (bitmap != null) {
            int offset = bitmap.getHeight() - getTopInset() < 0 ? 0 : bitmap.getHeight() - getTopInset();
            Bitmap cropBmp = Bitmap.createBitmap(bitmap, 0, offset, bitmap.getWidth(), Math.min(getTopInset(), bitmap.getHeight()));
            Canvas cvs = new Canvas(cropBmp);
            GradientDrawable maskDrawable = new GradientDrawable();
            maskDrawable.setColor(getColorSafe(isNightMode() ? R.color.playlistDetailMaskNight : R.color.playlistDetailMask));
            maskDrawable.setBounds(0, 0, cropBmp.getWidth(), cropBmp.getHeight());
            maskDrawable.draw(cvs);
            // The toolbar gets the cover slice as its background, and the alpha is then set again
            // from scrollRatio so a cover that arrives mid-scroll matches the current fade.
            getMusicActivity().getToolbar().setBackgroundDrawable(new BitmapDrawable(getResources(), cropBmp));
            getMusicActivity().setToolbarAlpha(scrollRatio);
        }
    }

    protected void setToolbarTitle(Toolbar toolbar, CharSequence title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public void onPageVisible() {
    }

    /**
     * Redraws the list after its tracks changed, in the page's sort state
     */
    public void refreshList() {
        refreshSortState();
    }

    /**
     * Shows the list in the display mode of the page's sort order; a page without sort orders has none
     */
    public void refreshSortState() {
    }

    @Override
    public void onScrollStateChanged(ScrollStateListener scrollStateListener) {
    }

    protected abstract int getLayoutResId();

    public abstract void onManageClick();

    protected abstract void initDataLoader();

    protected abstract void initContent(LayoutInflater inflater, View content);

    protected abstract void setCreatorName(String nickname);

    public abstract void onCommentCountChanged(String threadId, int nChange);

    public abstract void onResourceShared(long resId, int resType);

    protected abstract void onSubscribeClick();

    protected abstract void onDownloadClick();

    protected abstract void onPlayAllClick();

    protected abstract void onShareClick();

    protected abstract void onCommentClick();

    protected abstract void onCreatorClick();

    protected abstract void onRefresh();

    protected abstract void onCoverClick();

    protected abstract void onSaveCoverClick();

    protected abstract String getCoverSuffix();

    protected abstract void initOverlayData();

    public abstract String getTypeName();

    /**
     * Order matters: the header must be inflated before addHeaderView, the data loader exists
     * before initContent, and scroll callbacks are attached last, once the list is complete.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.fragment_music_base, container, false);
        musicList = (ObservablePagerListView) content.findViewById(R.id.musicInfoList);
        // During a shared-element transition the list gets an opaque theme background.
        if (getMusicActivity().isSharedTransitionEnabled()) {
            musicList.setBackgroundDrawable(new ColorDrawable(getResources().getColor(getThemeManager().isNightTheme() ? R.color.nightNormalBackground : R.color.normalBackground)));
        }
        initHeader(inflater);
        // Adds the header as a non-selectable row with no data object, so it scrolls with the
        // tracks.
        musicList.addHeaderView(headerView, null, false);
        initDataLoader();
        initContent(inflater, content);
        musicList.setScrollViewCallbacks(this);
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both receivers listen on the local broadcast manager only, so only broadcasts sent
        // inside this app reach them.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(shareSuccessReceiver, new IntentFilter("com.netease.cloudmusic.action.SHARE_SUCCESS"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentCountReceiver, new IntentFilter("com.netease.cloudmusic.action.COMMENT_COUNT_CHANGE"));
        }
    }

    /**
     * Reads title, subtitle and cover URL from the fragment arguments. Play-all stays hidden until
     * bindPlaylistInfo finds tracks, and subscribeFlag is cleared for the new page.
     */
    @Override
    protected void loadData(Bundle fragArgs) {
        reason = fragArgs.getString("PL_AL_REASON");
        setSubtitle3(reason);
        idName = fragArgs.getString("PL_AL_ID_NAME");
        setTitle2(idName);
        loadCover(fragArgs.getString("PL_AL_URL"));
        useMainList = NeteaseMusicUtils.shouldUseMainList();
        playAllArea.setVisibility(View.GONE);
        subscribeFlag = false;
    }

    protected void setSubtitle3(String subtitle) {
        getMusicActivity().getToolbar().setSubtitle(subtitle);
    }

    protected void setTitle2(String title) {
        // A blank title leaves whatever text the header already shows.
        if (StringUtils.isNotBlank(title) && titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Does nothing while a load is running; otherwise it drops the current rows and starts loading
     * from the beginning.
     */
    protected void reloadListIfEmpty() {
        if (!musicList.isLoading()) {
            musicList.clearData();
            musicList.loadData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentCountReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(shareSuccessReceiver);
    }

    public void setCommentCount(long count) {
        if (commentNumText != null) {
            commentNumText.setText(count + "");
        }
    }

    public void setShareCount(long count) {
        if (shareNumText != null) {
            shareNumText.setText(count + "");
        }
    }

    /**
     * Requires headerLayoutId to be set already, and the views named in it must exist in that
     * layout, or the casts and lookups below fail.
     */
    protected void initHeader(LayoutInflater inflater) {
        headerView = (ViewGroup) inflater.inflate(headerLayoutId, null);
        infoHeaderArea = (ViewGroup) headerView.findViewById(R.id.infoHeaderArea);
        infoHeaderPlArea = (ViewGroup) headerView.findViewById(R.id.infoHeaderPlArea);
        // Extra top padding equal to the toolbar plus status bar keeps the header text out from
        // under the toolbar.
        infoHeaderPlArea.setPadding(infoHeaderPlArea.getPaddingLeft(), infoHeaderPlArea.getPaddingTop() + getTopInset(), infoHeaderPlArea.getPaddingRight(), infoHeaderPlArea.getPaddingBottom());

        // The header is 274dp tall, less the status bar height below API 19, where the window does
        // not draw behind the status bar. Example: at density 3, 274dp is 822px on API 19 and
        // above.
        infoHeaderArea.getLayoutParams().height = NeteaseMusicUtils.dpToPx(274) - (Build.VERSION.SDK_INT >= 19 ? 0 : NeteaseMusicUtils.getStatusBarHeight(getActivity()));

        initCoverViews();
        initTitleViews();
        initActionViews();
        initPlayAllViews();

        // Has to run after the header height is set, because the mask and blur view copy that
        // height.
        initBlurBackground();
    }

    protected void initBlurBackground() {
        blurBg = (NeteaseMusicSimpleDraweeView) headerView.findViewById(R.id.plALBlurBg);
        infoHeaderMask = headerView.findViewById(R.id.infoHeaderMask);
        // The mask and blur background are kept exactly as tall as the header area.
        infoHeaderMask.getLayoutParams().height = infoHeaderArea.getLayoutParams().height;
        if (getThemeManager().isNightTheme()) {
            infoHeaderMask.setBackgroundColor(getColorSafe(R.color.playlistDetailMaskNight));
        }
        blurBg.getLayoutParams().height = infoHeaderMask.getLayoutParams().height;
    }

    protected void initCoverViews() {
        coverImage = (SimpleDraweeView) headerView.findViewById(R.id.musicCover);
        detailIcon = (ImageView) headerView.findViewById(R.id.musicDetailIcon);
        coverImage.setOnClickListener(this);
        detailIcon.setOnClickListener(this);
    }

    protected void initTitleViews() {
        titleText = (TextView) headerView.findViewById(R.id.musicTitle);
        creatorInfoBlock = headerView.findViewById(R.id.creatorInfoBlock);
        creatorInfoBlock.setOnClickListener(this);
        creatorNameText = (TextView) headerView.findViewById(R.id.musicCreatorName);
        updateTimeText = (TextView) headerView.findViewById(R.id.musicUpdateTime);
    }

    protected void initPlayAllViews() {
        playAllArea = headerView.findViewById(R.id.playAllArea);
        playAllText = (TextView) playAllArea.findViewById(R.id.playAllTextView);
        musicsCountText = (TextView) headerView.findViewById(R.id.musicsCount);
        managePlayListImg = (ImageView) headerView.findViewById(R.id.managePlayListImg);
        managePlayListImg.setVisibility(View.VISIBLE);
        managePlayListImg.setOnClickListener(this);
        playAllArea.setOnClickListener(this);
    }

    /**
     * Text gets the night colour or the theme colour, with an alpha argument of 50, depending on
     * the night mode.
     */
    protected void tintTextViews(TextView... views) {
        boolean isNight = isNightMode();
        for (TextView textView : views) {
            textView.setTextColor(NeteaseMusicUtils.getColorWithAlpha(getActivity(), isNight ? R.color.nightY3 : R.color.theme_color_fff, 50));
        }
    }

    /**
     * The two arrays are paired by index; if either is null or their lengths differ, no icon is
     * set at all.
     */
    protected void setActionIcons(int[] iconResIds, ImageView... iconViews) {
        if (iconResIds != null && iconViews != null && iconResIds.length == iconViews.length) {
            boolean isNight = isNightMode();
            for (int i = 0; i < iconResIds.length; ++i) {
                // The arguments 127 and 76 are passed through unchanged; in night mode the
                // resulting drawable is tinted afterwards.
                iconViews[i].setImageDrawable(NeteaseMusicUtils.getIconDrawable(iconResIds[i], 127, 76));
                if (isNight) {
                    ThemeUtils.tintDrawable(iconViews[i].getDrawable(), getResources().getColor(R.color.nightY3));
                }
            }
        }
    }

    protected void initActionViews() {
        subscribeNumText = (TextView) headerView.findViewById(R.id.subscribeNum);
        downloadNumText = (TextView) headerView.findViewById(R.id.downloadNum);
        commentNumText = (TextView) headerView.findViewById(R.id.commentNum);
        shareNumText = (TextView) headerView.findViewById(R.id.shareNum);
        tintTextViews(subscribeNumText, downloadNumText, commentNumText, shareNumText);

        subscribeBtn = (ImageView) headerView.findViewById(R.id.subscribeBtn);
        commentBtn = (ImageView) headerView.findViewById(R.id.commentBtn);
        shareBtn = (ImageView) headerView.findViewById(R.id.shareBtn);
        downloadBtn = (ImageView) headerView.findViewById(R.id.downloadBtn);
        // Icon order must match the button order: subscribe, comment, share, download.
        setActionIcons(new int[]{R.drawable.list_detail_icn_fav, R.drawable.list_detail_icn_cmt, R.drawable.list_detail_icn_share, R.drawable.list_detail_icn_dld}, subscribeBtn, commentBtn, shareBtn, downloadBtn);

        subscribeBlock = headerView.findViewById(R.id.subscribeBlock);
        commentBlock = headerView.findViewById(R.id.commentBlock);
        shareBlock = headerView.findViewById(R.id.shareBlock);
        downloadBlock = headerView.findViewById(R.id.downloadBlock);
        subscribeBlock.setOnClickListener(this);
        commentBlock.setOnClickListener(this);
        shareBlock.setOnClickListener(this);
        downloadBlock.setOnClickListener(this);
        actionArea = (ViewGroup) headerView.findViewById(R.id.actionArea);
    }

    // Action bar height plus, from KitKat on, the status bar height; cached once computed.
    protected int getTopInset() {
        // A result of 0 is not treated as cached, so a call made before the activity is attached,
        // which returns 0, is computed again on the next call.
        if (cachedTopInset != 0) {
            return cachedTopInset;
        }
        int offset = 0;
        if (getActivity() != null) {
            offset = NeteaseMusicUtils.getActionBarHeight(getActivity());
            if (Build.VERSION.SDK_INT >= 19) {
                offset += NeteaseMusicUtils.getStatusBarHeight(getActivity());
            }
        }
        cachedTopInset = offset;
        return offset;
    }

    /**
     * Removes the overlay, clears list data and pager state, and always returns true.
     */
    protected boolean resetLoadState(Bundle args) {
        clearOverlay();
        musicList.clearData();
        musicList.resetState();
        loadingMore = false;
        return true;
    }

    protected void disableActivityMenu() {
        if (getMusicActivity() != null) {
            getMusicActivity().setSharedTransitionEnabled(false);
        }
    }

    /**
     * Header views and overlay views share this listener and are told apart by id; the cover and
     * the detail icon lead to the same hook, and three overlay views all close it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.musicCover:
            case R.id.musicDetailIcon:
                onCoverClick();
                break;
            case R.id.creatorInfoBlock:
                onCreatorClick();
                break;
            case R.id.managePlayListImg:
                onManageClick();
                break;
            case R.id.subscribeBlock:
                // Subscribe, download and play-all mark the page before the subclass handles the
                // click.
                setSubscribeFlag(true);
                onSubscribeClick();
                break;
            case R.id.commentBlock:
                onCommentClick();
                break;
            case R.id.shareBlock:
                onShareClick();
                break;
            case R.id.downloadBlock:
                setSubscribeFlag(true);
                onDownloadClick();
                break;
            case R.id.scroolInnerInfoArea:
            case R.id.plALBigCover:
            case R.id.closeBtn:
                hideOverlay();
                break;
            case R.id.saveCoverBtn:
                onSaveCoverClick();
                break;
            case R.id.playAllArea:
                setSubscribeFlag(true);
                onPlayAllClick();
                break;
            default:
                break;
        }
    }

    /**
     * A null argument leaves its view unchanged. A count of exactly "0" shows the action label in
     * the label size instead of a number; the download count and update date are shown as given.
     */
    protected void bindPlaylistInfo(String title, String nickname, String subNum, String commentNum, String shareNum, String downloadNum, String updateDate) {
        if (title != null && titleText != null) {
            titleText.setText(title);
        }
        if (nickname != null && creatorNameText != null) {
            setCreatorName(nickname);
        }
        if (subNum != null && subscribeNumText != null) {
            if ("0".equals(subNum)) {
                subscribeNumText.setText(getString(R.string.subscribeMusic));
                subscribeNumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subscribeTextSize);
            } else {
                subscribeNumText.setText(subNum);
                subscribeNumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSize);
            }
        }

        if (commentNum != null && commentNumText != null) {
            commentNumText.setText(commentNum);
            if ("0".equals(commentNum)) {
                commentNumText.setText(getString(R.string.menuComment));
                commentNumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subscribeTextSize);
            } else {
                commentNumText.setText(commentNum);
                commentNumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSize);
            }
        }

        if (shareNum != null && shareNumText != null) {
            if ("0".equals(shareNum)) {
                shareNumText.setText(getString(R.string.menuShare));
                shareNumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subscribeTextSize);
            } else {
                shareNumText.setText(shareNum);
                shareNumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSize);
            }
        }

        if (downloadNum != null && downloadNumText != null) {
            downloadNumText.setText(downloadNum);
        }
        if (updateDate != null && updateTimeText != null) {
            updateTimeText.setText(updateDate);
        }
        // Play-all is shown only once the list has at least one track.
        playAllArea.setVisibility(getListSize() > 0 ? View.VISIBLE : View.GONE);
        coverImage.setClickable(true);
        // Does nothing if the detail icon is already visible, so repeated binds do not replay the
        // fade.
        fadeIn(500, detailIcon);
    }

    /**
     * Views that are null or already visible are skipped. A time of 0 means 300ms during a shared
     * transition and 200ms otherwise; any other value is used in milliseconds as given.
     */
    protected void fadeIn(int time, View... views) {
        for (View v : views) {
            if (v != null && v.getVisibility() != View.VISIBLE) {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                if (time == 0) {
                    animation.setDuration(getFragmentActivity().isSharedTransitionEnabled() ? 300 : 200);
                } else {
                    animation.setDuration(time);
                }
                animation.setInterpolator(new DecelerateInterpolator());
                v.startAnimation(animation);
                // Visibility changes at once; the animation only draws the fade, so a view counts
                // as visible for later checks straight away.
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The reverse of fadeIn: skips views that are null or already gone, and uses the same default
     * durations for a time of 0.
     */
    protected void fadeOut(int time, View... views) {
        for (View v : views) {
            if (v != null && v.getVisibility() != View.GONE) {
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                if (time != 0) {
                    animation.setDuration(time);
                } else {
                    animation.setDuration(getFragmentActivity().isSharedTransitionEnabled() ? 300 : 200);
                }
                animation.setInterpolator(new AccelerateInterpolator());
                v.startAnimation(animation);
                // The view is GONE as soon as the fade starts, so hideOverlay called again during
                // the fade returns false.
                v.setVisibility(View.GONE);
            }
        }
    }

    protected void onViewReady() {
    }

    /**
     * The same as setActionsClickable, plus the manage-playlist button.
     */
    protected void setActionsEnabled(boolean enabled) {
        setActionsClickable(enabled);
        managePlayListImg.setEnabled(enabled);
    }

    /**
     * creatorInfoBlock is checked for null, but the four action blocks are used directly, so this
     * must not run before initActionViews.
     */
    protected void setActionsClickable(boolean clickable) {
        if (creatorInfoBlock != null) {
            creatorInfoBlock.setClickable(clickable);
            creatorInfoBlock.setEnabled(clickable);
        }
        subscribeBlock.setClickable(clickable);
        commentBlock.setClickable(clickable);
        shareBlock.setClickable(clickable);
        downloadBlock.setClickable(clickable);
        subscribeBlock.setEnabled(clickable);
        commentBlock.setEnabled(clickable);
        shareBlock.setEnabled(clickable);
        downloadBlock.setEnabled(clickable);
    }

    /**
     * A blank URL clears the cover and resets urlId to 0. A URL equal to the current one, or one
     * that parses to the same id, is skipped and logged, so a cover is not reloaded when only its
     * URL form differs.
     */
    protected void loadCover(String url) {
        if (StringUtils.isBlank(url)) {
            coverUrl = url == null ? "" : url;
            urlId = 0;
            coverImage.setImageURI((String) null);
            return;
        }
        long tmpUrlId = ImageUrlUtils.parseIdFromUrl(url);
        if (coverUrl.equals(url) || tmpUrlId == urlId) {
            logCoverSkipped();
            return;
        }
        coverUrl = url;
        urlId = tmpUrlId;
        // The stored URL is what the rest of the cover chain reads, so it must be set before
        // loading starts.
        loadBlurCover();
    }

    protected void loadBlurCover() {
        // With no listener, the blur chain does not start: the cover still shows, but the blurred
        // header and the toolbar background wait for forceCoverLoad.
        FrescoImageHelper.setImageCached(coverImage, coverUrl, shouldLoadCover() ? new FrescoImageHelper.LifecycleImageListener(this) {
            @Override
            public void onBitmapReady(Bitmap bm, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                loadBlurBackground();
            }
        } : null);
    }

    protected void logCoverSkipped() {
        NeteaseMusicUtils.logDebug(CLASS_NAME, "onLoadSameCover:-----> " + coverUrl);
    }

    /**
     * Runs when the blurred bitmap is ready; it updates the toolbar background and, if the overlay
     * is on screen, that overlay's background too.
     */
    private void onBlurCoverLoaded(Bitmap result) {
        setCoverBackground(result);
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            // The blurred images here and in loadBlurBackground use the same argument, 200.
            FrescoImageHelper.setBlurredImage(overlayBg, coverUrl, 200);
        }
    }

    /**
     * Makes the blur view visible before the request, and hands the finished bitmap to
     * onBlurCoverLoaded.
     */
    public void loadBlurBackground() {
        blurBg.setVisibility(View.VISIBLE);
        FrescoImageHelper.setBlurredImage(blurBg, coverUrl, 200, new FrescoImageHelper.LifecycleImageListener(this) {
            @Override
            public void onBitmapReady(Bitmap bm, PlatformBitmapFactory platformBitmapFactory,
                                      ExecutorSupplier executorSupplier) {
                onBlurCoverLoaded(bm);
            }
        });
    }

    public void reportPlayEvent() {
        // Logs a "play" event with the subclass type name, resourceId, and 1 or 0 for whether the
        // device is on Wi-Fi.
        LogWriter.logWithArgs("play", "type", this.getTypeName(), "id", resourceId, "wifi", NetworkUtils.isWifiConnected() ? 1 : 0);
    }

    public void setPlayStarted(boolean playStarted) {
        this.playStarted = playStarted;
    }

    /** Called before a play from this page (play-all or a tapped track). */
    public void prepareForPlay() {
        if (!playStarted) {
            reportPlayEvent();
            playStarted = true;
        }
    }

    /**
     * A resource that is gone shows the given message and closes the activity. For a network error
     * or any other failure, an empty list shows a retry state, while a list that already has rows
     * keeps them and only shows a toast.
     */
    public void showLoadError(Throwable e, int respMsgCode) {
        if (ApiException.isResourceUnavailable(e)) {
            PlaybackDialogs.showToastRes(getActivity(), respMsgCode);
            getActivity().finish();
        } else if (ApiException.isNetworkError(e)) {
            if (musicList.getRealAdapter().isEmpty()) {
                musicList.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
            } else {
                musicList.resetEmptyToast();
                PlaybackDialogs.showToastRes(getActivity(), R.string.noNetwork);
            }
        } else {
            if (musicList.getRealAdapter().isEmpty()) {
                musicList.showEmptyResourceWithState(R.string.loadFailClick, true);
            } else {
                musicList.resetEmptyToast();
                PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
            }
        }
    }

    /**
     * Builds the overlay only once while it exists; clearOverlay sets it back to null so the next
     * toggleOverlay builds it again.
     */
    protected void inflateOverlay() {
        if (overlayView == null) {
            // Added to the window's decor view at full size, so it covers the toolbar as well as
            // the list.
            overlayView = getActivity().getLayoutInflater().inflate(getLayoutResId(), null);
            overlayView.setOnClickListener(this);
            overlayBg = (NeteaseMusicSimpleDraweeView) overlayView.findViewById(R.id.plalDetailBackground);
            innerInfoArea = overlayView.findViewById(R.id.scroolInnerInfoArea);
            ((ViewGroup) getActivity().getWindow().getDecorView()).addView(overlayView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            closeBtn = (ImageView) overlayView.findViewById(R.id.closeBtn);
            closeBtn.setImageDrawable(NeteaseMusicUtils.getIconDrawable(R.drawable.list_detail_btn_close, 127, Color.WHITE));
            bigCover = (NeteaseMusicSimpleDraweeView) overlayView.findViewById(R.id.plALBigCover);
            descText = (TextView) overlayView.findViewById(R.id.plAlDescText);
            plNameText = (TextView) overlayView.findViewById(R.id.plAlName);
            RelativeLayout.LayoutParams editBtnParams = (RelativeLayout.LayoutParams) overlayView.findViewById(R.id.editBtnContainer).getLayoutParams();
            // The edit button container gets the navigation bar height added to its bottom margin
            // so it stays above that bar.
            editBtnParams.setMargins(editBtnParams.leftMargin, editBtnParams.topMargin, editBtnParams.rightMargin, editBtnParams.bottomMargin + NeteaseMusicUtils.getNavigationBarHeight(getActivity()));
            saveCoverBtn = (TextView) overlayView.findViewById(R.id.saveCoverBtn);
            saveCoverBtn.setTextColor(NeteaseMusicUtils.getColorWithAlpha(getActivity(), isNightMode() ? R.color.nightY3 : R.color.theme_color_fff, 50));
            saveCoverBtn.setOnClickListener(this);
            innerInfoArea.setOnClickListener(this);
            closeBtn.setOnClickListener(this);
            bigCover.setOnClickListener(this);
        }
    }

    /**
     * Detaches the overlay from its parent and drops the reference; resetLoadState calls this
     * before a reload.
     */
    protected void clearOverlay() {
        if (overlayView != null && overlayView.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
        overlayView = null;
    }

    /**
     * Returns true only when a visible overlay starts fading out, and false when there is none or
     * it is already gone.
     */
    public boolean hideOverlay() {
        if (overlayView == null || overlayView.getVisibility() == View.GONE) {
            return false;
        }
        fadeOut(300, overlayView);
        return true;
    }

    /**
     * Reuses the header's blurred drawable as the placeholder when it is a BitmapDrawable, which
     * avoids a second blur request; otherwise it asks for the blurred image again.
     */
    protected void showOverlay() {
        if (overlayView != null) {
            Drawable animDrawable = null;
            // The view's own drawable is tried first only during a shared transition; the
            // hierarchy's actual image is the fallback in either case.
            if (getMusicActivity().isSharedTransitionEnabled()) {
                animDrawable = blurBg.getDrawable();
            }
            if (animDrawable == null) {
                animDrawable = com.facebook.drawee.generic.HierarchyDrawables.getActualImageDrawable(blurBg.getHierarchy());
            }
            if (animDrawable == null || !(animDrawable instanceof BitmapDrawable)) {
                FrescoImageHelper.setBlurredImage(overlayBg, coverUrl, 200);
            } else {
                overlayBg.getHierarchy().setPlaceholderImage(animDrawable, ScalingUtils.ScaleType.CENTER_CROP);
            }
            FrescoImageHelper.setLowResImage(bigCover, coverUrl, getCoverSuffix());
        }
        // Is called even when overlayView is null, which is harmless because fadeIn skips null
        // views.
        fadeIn(300, overlayView);
    }

    /**
     * The first call only builds the overlay and hands off to initOverlayData; showOverlay runs
     * only on later calls, when the overlay already exists.
     */
    protected void toggleOverlay() {
        if (overlayView == null) {
            inflateOverlay();
            initOverlayData();
        } else {
            showOverlay();
        }
    }

    protected void openCoverDetail() {
        toggleOverlay();
    }

    /** setOverlayInfo: the name AlbumFragment calls setOverlayTexts by. */
    protected void setOverlayInfo(CharSequence name, CharSequence desc) {
        setOverlayTexts(name, desc);
    }

    /**
     * A null name or description leaves that text unchanged. Needs inflateOverlay to have run,
     * since both text views come from it.
     */
    protected void setOverlayTexts(CharSequence name, CharSequence desc) {
        if (name != null) {
            plNameText.setText(name);
        }
        if (desc != null) {
            descText.setText(desc);
        }
    }

    /**
     * Sets the flag that shouldLoadCover reads and starts the blurred background at once, skipping
     * the cover listener step.
     */
    public void forceCoverLoad() {
        coverLoadForced = true;
        loadBlurBackground();
    }

    /**
     * The cover's ready listener is attached only when no shared transition is running, or after
     * forceCoverLoad.
     */
    public boolean shouldLoadCover() {
        return !getMusicActivity().isSharedTransitionEnabled() || coverLoadForced;
    }

    /**
     * The offset reported to the scroll view equals the top inset, that is, the toolbar plus, from
     * KitKat on, the status bar.
     */
    @Override
    public int getScrollOffset() {
        return getTopInset();
    }
}
