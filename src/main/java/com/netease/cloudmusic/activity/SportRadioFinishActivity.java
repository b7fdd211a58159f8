/*
 * Shows the summary screen after a sport-radio run. It reads the start time, steps, song ids and a
 * step-rate ranking from the launching intent, fills in steps, duration and calories, and draws
 * the ranking as bars whose widths scale with each song's average step rate. A background task
 * sends the session to the server; its result overwrites steps, calories and duration, supplies
 * the share link and loads a step-rate picture. Sharing renders the share container into a cached
 * bitmap, recaptured once that picture arrives, and adding to a playlist creates one from the
 * session's songs, confirmed through a playlist broadcast.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.SportFM;
import com.netease.cloudmusic.meta.virtual.SportFmRankInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.PlaylistFetchTask;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.widget.RankItemView;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;

public class SportRadioFinishActivity extends BaseActivity {
    private TextView addToPlayListBtn;
    private RelativeLayout shareContainer;
    private LinearLayout rankContainer;
    private View shareHeader, shareFooter;
    private TextView titleView;
    private TextView hotMusicsTitle;
    private TextView caloriesView;
    private TextView durationView;
    private TextView stepNumView;
    private NeteaseMusicSimpleDraweeView stepRateImage;
    /**
     * Stays -1 until the server result arrives; formatCalorie turns -1 into the "can't fetch
     * calorie" text instead of a number.
     */
    private float calorie = -1;//热量
    private boolean fromRadioButton;
    /**
     * endTime is fixed once in onCreate, so the local duration is measured up to the moment this
     * screen opened; playListId holds the playlist created from the add button and is matched
     * against broadcasts.
     */
    private long startTime, endTime, playListId;
    private ArrayList<Long> musicIds;
    private int steps;
    private String shareUrl;
    private NeteaseMusicSimpleDraweeView adImage;
    private ArrayList<SportFmRankInfo> rankInfos;
    /**
     * Set when the step-rate picture finishes decoding, which can happen after a share bitmap was
     * already taken; the next share then recaptures so the image includes the picture.
     */
    private boolean needBitmapRefresh;
    /**
     * Only the latest add task is kept, and a new playlist result cancels any previous task before
     * starting its own.
     */
    private AddToPlayListActivity.AddMusicTask addToPlaylistTask;

    /**
     * Only broadcasts of type 7 whose playlist id equals the one created here switch the button to
     * its done text, dim it and disable it; broadcasts for any other playlist are ignored.
     */
    private BroadcastReceiver playListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pType = intent.getIntExtra("type", 0);
            if (pType == 7) {
                PlayList p = (PlayList) intent.getSerializableExtra("object");
                if (p != null && p.getId() == playListId) {
                    addToPlayListBtn.setText(getString(R.string.sportFmSuccessAddToPlaylist));
                    addToPlayListBtn.setEnabled(false);
                    addToPlayListBtn.setTextColor(0x40FFFFFF);
                }
            }
        }
    };
    /**
     * Logged-out users are sent to login. The first share inflates the footer stub and waits for
     * the next global layout, so the footer is laid out before drawing; that listener removes
     * itself only once a bitmap exists, so a failed capture retries on later layouts. Later shares
     * reuse the cached bitmap.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NeteaseMusicUtils.needLogin()) {
                LoginActivity.launch(SportRadioFinishActivity.this);
            } else {
                LogWriter.logEvent("c3674");
                String targetName = NeteaseMusicUtils.needLogin() ? getResources().getString(R.string.me) : SessionManager.getInstance().getProfile().getNickname();
                if (shareFooter == null) {
                    shareFooter = ((ViewStub) findViewById(R.id.sportFmShareFooter)).inflate();
                    final ViewTreeObserver viewTreeObserver = shareContainer.getViewTreeObserver();
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (shareBitmap == null) {
                                    shareBitmap = captureShareBitmap();
                                } else if (needBitmapRefresh) {
                                    Bitmap refreshedBitmap = captureShareBitmap();
                                    if (refreshedBitmap != null) {
                                        shareBitmap = refreshedBitmap;
                                        // The flag is cleared only on a successful capture; on
                                        // failure the older bitmap is still shared and the next
                                        // share tries again.
                                        needBitmapRefresh = false;//刷新完毕
                                    }
                                }
                                if (shareBitmap != null) {
                                    SharePanelActivity.launch(SportRadioFinishActivity.this, null, null, shareBitmap, shareUrl, null, null, -6);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        // removeOnGlobalLayoutListener exists from API 16 onward;
                                        // older versions only have the deprecated
                                        // removeGlobalOnLayoutListener.
                                        shareContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        shareContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // The footer already exists, so capture can run at once without waiting for
                    // layout.
                    if (shareBitmap != null && needBitmapRefresh) {
                        Bitmap refreshedBitmap = captureShareBitmap();
                        if (refreshedBitmap != null) {
                            shareBitmap = refreshedBitmap;
                            needBitmapRefresh = false;//刷新完毕
                        }
                    }
                    if (shareBitmap != null) {
                        SharePanelActivity.launch(SportRadioFinishActivity.this, null, null, shareBitmap, shareUrl, null, null, -6);
                    }
                }
            }
        }
    };

    /**
     * Cached across shares so the container is not redrawn on every tap; dropped in onDestroy.
     */
    private Bitmap shareBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before updateStats, which writes into the views it looks up.
        setContentView(R.layout.activity_sport_radio_finish);
        initViews();
        setupToolbar();
        setDisplayHomeAsUp(true);
        setTitle("");
        Intent intent = getIntent();
        musicIds = (ArrayList<Long>) intent.getSerializableExtra("musicIds");
        startTime = intent.getLongExtra("startTime", 0);
        endTime = System.currentTimeMillis();
        steps = intent.getIntExtra("steps", 0);
        fromRadioButton = intent.getBooleanExtra("fromRadioButton", false);
        rankInfos = (ArrayList<SportFmRankInfo>) intent.getSerializableExtra("randInfo");
        // First pass uses the locally measured duration and calorie -1; onSportFmLoaded redraws
        // these with server values.
        updateStats(elapsedSeconds(), steps, (int) calorie);

        // rankInfos must hold at least one entry; entry 0 is treated as the highest step rate here
        // and in onResume, which takes the last entry as the lowest.
        int spm = rankInfos.get(0).getAverageStepRatePerMinute();
        titleView.setText(buildTitleSpan(spm));
        shareHeader = findViewById(R.id.shareContentHeader);
        TextView shareHeaderText = (TextView) shareHeader.findViewById(R.id.shareContentHeaderText);
        shareHeaderText.setText(buildSmallTitleSpan(spm));
        Profile profile = SessionManager.getInstance().getProfile();
        VFaceImage profileAvatar = (VFaceImage) shareHeader.findViewById(R.id.profileAvatar);
        profileAvatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
        // With fewer than 10 entries the plain rank title is used, otherwise the top-10 title.
        hotMusicsTitle.setText(rankInfos.size() < 10 ? getString(R.string.stepRateRank) : getString(R.string.stepRateTop10));
        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // activity.
        registerReceiver(playListReceiver, new IntentFilter("com.netease.cloudmusic.action.PLAYLIST_OPERATE"));
        new FinishDataTask(this).doExecute(new Long[0]);
        loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bars are built only while the container is empty, so returning to this screen does not
        // add a second set.
        if (rankContainer.getChildCount() == 0) {
            // The six-argument constructor is fromX, toX, fromY, toY, pivotX, pivotY with pivots
            // in pixels: bars grow horizontally from 16% to full width about a point near their
            // left edge.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.16f, 1f, 1f, 1f, 1f, 0.08f);
            scaleAnimation.setDuration(600);
            LayoutAnimationController layoutAnimation = new LayoutAnimationController(scaleAnimation);
            layoutAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
            // The delay is a fraction of the 600 ms duration, so each bar starts 180 ms after the
            // previous one.
            layoutAnimation.setDelay(0.3f);
            rankContainer.setLayoutAnimation(layoutAnimation);
            rankContainer.startLayoutAnimation();
            int containerSize = rankInfos.size();
            // The container is 1002/1080 of the screen width, e.g. a 1080 px screen gives 1002 px
            // and a 720 px screen gives 668 px.
            int containerWidth = (int) (1002f * NeteaseMusicUtils.getScreenWidth(this) / 1080);
            int smallRankItemHeight = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.sportFmRankItemSmallHeight);
            int rankItemHeight = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.sportFmRankItemHeight);
            if (containerSize == 1) {
                addRankItem(1, 1, containerWidth, rankItemHeight, rankInfos.get(0), rankContainer);
            } else {
                int minRateStep = rankInfos.get(rankInfos.size() - 1).getAverageStepRatePerMinute();
                int maxRateStep = rankInfos.get(0).getAverageStepRatePerMinute();
                int minRankWidth = (int) (containerWidth * 0.72f);//最小竖条宽度为容器的72%
                // Pixels per step-per-minute above the minimum. Example: width 1002, minimum bar
                // 721, rates 180 down to 140 give (1002-721)/40 = 7.025; a rate of 160 gives
                // 20*7.025+721 = 861 px. The top song gets full width and the lowest gets the
                // minimum. When all rates are equal the factor is 1 but every difference is 0, so
                // each bar is the minimum width.
                float percent = maxRateStep == minRateStep ? 1 : (float) (containerWidth - minRankWidth) / (maxRateStep - minRateStep);
                for (int index = 0; index < containerSize; index++) {
                    SportFmRankInfo rankInfo = rankInfos.get(index);
                    int rankWidth = (int) ((rankInfo.getAverageStepRatePerMinute() - minRateStep) * 1f * percent + minRankWidth);
                    // The first three ranks use the taller row height; the fraction passed along
                    // is the bar's share of the container width.
                    addRankItem(index + 1, rankWidth * 1f / containerWidth, rankWidth, index < 3 ? rankItemHeight : smallRankItemHeight, rankInfo, rankContainer);
                }
            }
        }
    }

    /**
     * Appends one bar with a 10 dp bottom gap; index is the 1-based rank shown in the row and
     * percent is the bar's width as a share of the container.
     */
    private void addRankItem(int index, float percent, int width, int height, SportFmRankInfo rankInfo, ViewGroup container) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.setMargins(0, 0, 0, NeteaseMusicUtils.getDimensionPixelSize(R.dimen.padding10Dp));
        RankItemView musicItemView = new RankItemView(this, index, rankInfo.getMusicName(), rankInfo.getArtistName(), rankInfo.getAverageStepRatePerMinute(), percent);
        container.addView(musicItemView, layoutParams);
    }

    private void initViews() {
        stepRateImage = (NeteaseMusicSimpleDraweeView) findViewById(R.id.stepRateImage);
        shareContainer = (RelativeLayout) findViewById(R.id.shareContentContainer);
        titleView = (TextView) findViewById(R.id.titleView);
        hotMusicsTitle = (TextView) findViewById(R.id.hotMusicsTitle);
        addToPlayListBtn = (TextView) findViewById(R.id.addToPlayListBtn);
        // The button background is built at the button's measured size, so it waits for the first
        // layout and removes the listener after running once.
        ViewTreeObserver viewTreeObserver = addToPlayListBtn.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    addToPlayListBtn.setBackgroundDrawable(NeteaseMusicUtils.createBackgroundDrawable(R.drawable.fm_run_btn_fav, 0x7F, 0x4C, addToPlayListBtn.getWidth(), addToPlayListBtn.getHeight()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        addToPlayListBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        addToPlayListBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
        addToPlayListBtn.setTextColor(NeteaseMusicUtils.createTextColorSelector(this, R.color.sportRadioShareTextColor, 50));
        addToPlayListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network, login and a non-empty song list are all required; otherwise only a
                // failure toast is shown.
                if (!checkCanOperate()) {
                    PlaybackDialogs.showToastRes(SportRadioFinishActivity.this, R.string.sportRadioAddToPlFail);
                } else {
                    LogWriter.logEvent("c3673");
                    // The playlist name combines the run's date with its start and end times.
                    String playListName = String.format(getResources().getString(R.string.sportRadioPlaylistName), DateUtils.formatYearMonthDayDash(startTime),
                            DateUtils.formatHourMinute(startTime), DateUtils.formatHourMinute(endTime));
                    AddToPlayListActivity.createPlayList(SportRadioFinishActivity.this, playListName, new PlaylistFetchTask.PlaylistCallback() {
                        @Override
                        public void onPlaylistLoaded(PlayList playList) {
                            if (playList != null) {
                                // Kept so the playlist broadcast can be matched to this playlist.
                                playListId = playList.getId();
                                if (addToPlaylistTask != null) {
                                    // A result from an earlier tap cancels its running add task so
                                    // only one task adds songs at a time.
                                    addToPlaylistTask.cancel(true);
                                }
                                addToPlaylistTask = new AddToPlayListActivity.AddMusicTask(SportRadioFinishActivity.this, playList);
                                addToPlaylistTask.setParams(musicIds, null, false, false, 0);
                                addToPlaylistTask.doExecute(new Void[0]);
                            }
                        }
                    }, true);
                }
            }
        });

        rankContainer = (LinearLayout) findViewById(R.id.rankMusicsContainer);
        TextView shareContentBtn = (TextView) findViewById(R.id.sportFMShareButton);
        DeviceUtils.setBackgroundDrawableKeepPadding(shareContentBtn, NeteaseMusicUtils.createBackgroundSelector(this, R.dimen.sportFMShareButtonHeight, 3,
                R.color.sportRadioShareBgColor, R.color.sportRadioShareBgColorPrs));
        shareContentBtn.setOnClickListener(shareClickListener);
        shareContentBtn.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createPressableDrawable(R.drawable.fm_btn_icn_share, 0x7F, 0xFFFFFFFF), null, null, null);
        shareContentBtn.setTextColor(NeteaseMusicUtils.createTextColorSelector(this, R.color.sportRadioShareTextColor, 50));
        caloriesView = (TextView) findViewById(R.id.calories);
        durationView = (TextView) findViewById(R.id.duration);
        stepNumView = (TextView) findViewById(R.id.stepNum);
    }

    /**
     * Temporarily hides the add button and shows the share header so the image has the header but
     * not the button; finally restores both for every outcome. The footer is hidden only after
     * drawing, so it appears in the image but not on screen. shareFooter must already be inflated
     * by the share listener. Returns null after any failure.
     */
    private Bitmap captureShareBitmap() {
        Bitmap imageBitmap = null;
        try {
            addToPlayListBtn.setVisibility(View.GONE);
            shareHeader.setVisibility(View.VISIBLE);
            // RGB_565 takes 2 bytes per pixel, e.g. a 1080 by 3000 container needs about 6.5 MB,
            // which is where an OutOfMemoryError can come from.
            imageBitmap = Bitmap.createBitmap(shareContainer.getRight() - shareContainer.getLeft(), shareContainer.getBottom() - shareContainer.getTop(), Bitmap.Config.RGB_565);
            Canvas bitmapCanvas = new Canvas(imageBitmap);
            shareContainer.draw(bitmapCanvas);
            shareFooter.setVisibility(View.GONE);
        } catch (OutOfMemoryError e) {
            PlaybackDialogs.showToastRes(SportRadioFinishActivity.this, R.string.shareImageTooLarge);
            e.printStackTrace();
            imageBitmap = null;
        } catch (RuntimeException re) {
            PlaybackDialogs.showToastRes(SportRadioFinishActivity.this, R.string.operatFail);
            re.printStackTrace();
            imageBitmap = null;
        } finally {
            addToPlayListBtn.setVisibility(View.VISIBLE);
            shareHeader.setVisibility(View.INVISIBLE);
        }
        return imageBitmap;
    }

    /**
     * Each format string must start with its number followed by one separator character, since
     * buildStyledText styles from index 0 and skips the character after the number.
     */
    private void updateStats(long second, int stepNum, int calories) {
        String stepNumText = String.format(getResources().getString(R.string.sportRadioStep), stepNum);
        stepNumView.setText(buildStyledText(stepNumText, String.valueOf(stepNum)));
        String durationText = String.format(getResources().getString(R.string.sportRadioDuration), DateUtils.formatDurationWithHours(second));
        durationView.setText(buildStyledText(durationText, DateUtils.formatDurationWithHours(second)));
        String caloriesText = String.format(getResources().getString(R.string.sportRadioCalorie), formatCalorie(calories));
        caloriesView.setText(buildStyledText(caloriesText, formatCalorie(calories)));
    }

    private String formatCalorie(int calories) {
        // -1 is the not-yet-known marker from the calorie field; any other value is printed as is.
        return calories == -1 ? getResources().getString(R.string.cantFetchCalorie) : String.valueOf(calories);
    }

    /**
     * Large bright text for the leading number, small dim text for the rest. Example: source "1200
     * x" with number "1200" styles 0 to 4 at 23 sp and 5 to 6 at 12 sp, leaving the separator at 4
     * unstyled.
     */
    private SpannableString buildStyledText(String source, String numberText) {
        SpannableString spannableString = new SpannableString(source);
        int length = numberText.length();
        spannableString.setSpan(new AbsoluteSizeSpan(23, true), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xCDFFFFFF), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(12, true), length + 1, source.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0x66FFFFFF), length + 1, source.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Posts the finished session to the server off the main thread and applies the returned record
     * on the main thread.
     */
    class FinishDataTask extends NeteaseAsyncTask<Long, Void, SportFM> {

        public FinishDataTask(Context activity) {
            super(activity, "", false);
        }

        @Override
        protected SportFM doInBackground(Long... params) {
            return fetchSportFm(params);
        }

        protected SportFM fetchSportFm(Long... params) {
            // Steps are multiplied by 60 before the division, e.g. 130 steps in 60 s gives 130. A
            // run shorter than one second reports 0.
            long seconds = elapsedSeconds();
            // The last argument is the top-ranked song's step rate, taken from entry 0 like the
            // title.
            return ApiClient.getInstance().getSportFmResult(musicIds, (int) seconds, seconds > 0 ? (int) (steps * 60L / seconds) : 0, 0, steps, rankInfos.get(0).getAverageStepRatePerMinute());
        }

        @Override
        protected void onResult(SportFM result) {
            onSportFmLoaded(result);
        }

        /**
         * A null result leaves the local figures in place. Otherwise calorie and steps are
         * replaced by server values and the stats are redrawn with the server's duration, which
         * can differ from the local elapsed time.
         */
        protected void onSportFmLoaded(SportFM sportLog) {
            if (sportLog != null) {
                calorie = sportLog.getCalorie();
                steps = sportLog.getSteps();
                String stepRateImageUrl = sportLog.getBpmPic();
                shareUrl = sportLog.getShareUrl();
                updateStats(sportLog.getDuration(), steps, (int) calorie);
                if (StringUtils.isNotBlank(stepRateImageUrl)) {
                    FrescoImageHelper.setImageCached(stepRateImage, ImageUrlUtils.getThumbnailUrlNoQuality(
                            stepRateImageUrl, NeteaseMusicUtils.getDimensionPixelSize(R.dimen.sportFmStepRateImageWidth), NeteaseMusicUtils.getDimensionPixelSize(R.dimen.sportFmStepRateImageHeight)),
                            new FrescoImageHelper.LifecycleImageListener(this) {
                                @Override
                                public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory factory, ExecutorSupplier readExecutor) {
                                    super.onBitmapReady(bitmap, factory, readExecutor);
                                    // The picture may change the share image, so the cached share
                                    // bitmap is marked stale.
                                    needBitmapRefresh = true;
                                }
                            });
                }
            }
        }

        @Override
        protected void onError2(Throwable e) {
            super.onError2(e);
            // Only an ApiException with code 2 swaps in the offline picture; other errors leave
            // the image view unchanged.
            if (e instanceof ApiException && ((ApiException) e).getCode() == 2) {
                stepRateImage.setImageResource(R.drawable.fm_run_pic_offline);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(playListReceiver);
        shareBitmap = null;
    }

    /**
     * The playlist is created on the server for the logged-in user, from the songs heard in this
     * session.
     */
    private boolean checkCanOperate() {
        return isNetworkAvailable() && !NeteaseMusicUtils.needLogin() && musicIds != null && !musicIds.isEmpty();
    }

    private long elapsedSeconds() {
        // Integer division truncates, e.g. 59,999 ms gives 59 seconds.
        return (endTime - startTime) / 1000;
    }

    /**
     * Assumes the formatted title places the step rate at character 11. Example: rate 172 gives a
     * 26 sp red span over characters 11 to 14 on a 17 sp white title.
     */
    private SpannableString buildTitleSpan(int averageStepRatePerMinute) {
        String title = String.format(getResources().getString(R.string.sportFmFinishTitle), averageStepRatePerMinute);
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new AbsoluteSizeSpan(17, true), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(26, true), 11, 11 + String.valueOf(averageStepRatePerMinute).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFFDE4F3C), 11, 11 + String.valueOf(averageStepRatePerMinute).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Same layout as buildTitleSpan with smaller sizes, used for the header drawn into the share
     * image.
     */
    private SpannableString buildSmallTitleSpan(int averageStepRatePerMinute) {
        String title = String.format(getResources().getString(R.string.sportFmFinishTitle), averageStepRatePerMinute);
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new AbsoluteSizeSpan(15, true), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(24, true), 11, 11 + String.valueOf(averageStepRatePerMinute).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFFDE4F3C), 11, 11 + String.valueOf(averageStepRatePerMinute).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void loadAd() {
        // With no ad the stub stays uninflated and nothing is shown; an ad inflates it and loads a
        // square image sized by one dimension, with taps handled by AdCache and logged.
        AdCache.getInstance().loadAd(82, 0L, 0, new AdCache.AdCallback(this) {
            @Override
            public void onEmpty() {
            }

            @Override
            public void onAd(final Ad ad) {
                View view = ((ViewStub) findViewById(R.id.sportFmFinishAd)).inflate();
                SportRadioFinishActivity.this.adImage = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.sportFmFinishAd);
                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdCache.getInstance().handleAdClick(SportRadioFinishActivity.this, ad);
                        LogWriter.logEvent("c3672");
                    }
                });
                int adImageWidth = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.sportFmFinishAdSize);
                int adImageHeight = adImageWidth;
                String imageUrl = ImageUrlUtils.getDefaultThumbnailUrl(ad.getImageUrl(), adImageWidth, adImageHeight);
                FrescoImageHelper.setImage(adImage, imageUrl);
            }
        });
    }

    /**
     * The extra keys here must match those read in onCreate, including "randInfo" for the ranking
     * list.
     */
    public static void start(Context fromContext, long startTime, int steps, ArrayList<Long> musicIds, ArrayList<SportFmRankInfo> randInfo, boolean fromRadioButton) {
        Intent intent = new Intent(fromContext, SportRadioFinishActivity.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("steps", steps);
        intent.putExtra("musicIds", musicIds);
        intent.putExtra("fromRadioButton", fromRadioButton);
        intent.putExtra("randInfo", randInfo);
        fromContext.startActivity(intent);
        LogWriter.logWithArgs("page", new Object[]{"type", "runfmaccount"});
    }

    @Override
    public void onToolbarBack() {
        // Opened from the radio button, leaving reopens the radio player before this screen
        // finishes; onBackPressed does the same.
        if (fromRadioButton) {
            PlayerRadioActivity.launch(this);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (fromRadioButton) {
            PlayerRadioActivity.launch(this);
        }
        finish();
    }

    @Override
    protected boolean isToolbarThemed() {
        return true;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // From KitKat on, the toolbar is padded down by the status bar height and given action bar
        // plus status bar height, so its content clears the status bar area; the background is
        // made transparent in every case.
        if (DeviceUtils.isKitKatOrLater()) {
            toolbar.setPadding(0, NeteaseMusicUtils.getStatusBarHeight(this), 0, 0);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.height = getTopBarHeight();
        }
        toolbar.setBackgroundColor(0);
    }

    protected int getTopBarHeight() {
        // Example: a 144 px action bar with a 72 px status bar gives 216 px; before KitKat the
        // status bar adds 0.
        int height = NeteaseMusicUtils.getActionBarHeight(this);
        int statusBarHeight = DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getStatusBarHeight(this) : 0;
        return height + statusBarHeight;
    }
}
