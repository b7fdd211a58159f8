/*
 * Shows a swipeable, zoomable full-screen viewer for a list of images, in one of two modes chosen
 * by the "is_local" intent extra. In local mode the user picks up to four file paths with a select
 * button, and the picks are returned as an activity result. In remote mode each page loads a
 * cached original, a cached larger thumbnail or a preview-sized thumbnail. A "view original"
 * button upgrades the current page, and a download button saves it. The pager adapter, the
 * page-change listener and the Fresco callbacks all share the loadStates map, keyed by each page
 * image's tag "imageBrowse" + index, to decide which buttons to show and whether a tap retries.
 * Time spent on each remote page is measured with System.nanoTime and logged against a picture id
 * parsed from its URL.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imageutils.BitmapUtil;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.ImageUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读图
 */
public class ImageBrowseActivity extends BaseActivity {

    /**
     * One entry per page, either a remote URL or a local path. The pager's page count and every
     * index into pictureIds, gifFlags and the view tags come from this list.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<String> thumbnailUrls;
    /**
     * Per-page gif marks, indexed like imageUrls. Gif pages never offer "view original" and always
     * count as loaded once displayed.
     */
    private boolean[] gifFlags;
    /**
     * Paths picked in local mode. They are returned to the caller under "checkedPictures" by
     * returnCheckedResult and onOptionsItemSelected.
     */
    private ArrayList<String> checkedPictures;
    /**
     * Start page from the intent, clamped to at least 0. updateViewVisibility reads it to decide
     * the download button for the first page shown.
     */
    private int position;

    private StatisticWrapper statisticWrapper;
    /**
     * Only chooses the menu label in onCreateOptionsMenu: the send string when true, the complete
     * string otherwise.
     */
    private boolean fromPrivateMsg = false;

    private ViewPager viewPager;
    private TextView positionTextView;
    private TextView downloadTextView;
    private TextView viewOriginalTextView;
    private ImageView selectBtn;
    private View selectBtnContainer;
    /**
     * True for picking among local file paths with a toolbar and select button; false for
     * full-screen remote viewing with position text, download and view-original controls.
     */
    private boolean isLocal = false;

    /**
     * Entries are put when a page starts loading and removed in destroyItem. The key is the tag
     * string set in loadPreview or loadPage.
     */
    private HashMap<String, Integer> loadStates = new HashMap<String, Integer>();
    //0 原图未加载
    //1 已加载
    //2 加载失败
    //3 加载中
    private Handler handler;

    /**
     * Filled only for remote browsing, at the same index as imageUrls. An entry is null when its
     * URL has no "/digits.jpg" part, and such pages are never reported.
     */
    private List<String> pictureIds = new ArrayList<String>();
    /**
     * nanoTime at which viewing of the current page began. 0 means no timer is running;
     * reportBrowseDuration resets it to 0 after each report, so a stretch of viewing is logged at
     * most once.
     */
    private long browseStartTime = 0;
    /**
     * Page the running timer belongs to. onPageSelected reports for this old page before
     * overwriting it with the new index.
     */
    private int currentPosition = 0;

    @Override
    protected boolean isPlayBarEnabled() {
        return false;
    }

    @Override
    protected void applyWindowBackground() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();

        isLocal = intent.getBooleanExtra("is_local", false);

        // Window features must be requested before the content view is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (!isLocal) {
            //Fullscreen for remote image
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view);

        // Local mode shows the toolbar and, where translucent status bars are supported, a
        // status-bar view in the same color. The title is blank so only the menu action appears.
        if (isLocal) {
            setupToolbar();
            toolbar.setBackgroundColor(getResources().getColor(R.color.localImageBrowseActionbarColor));
            if (DeviceUtils.supportsTranslucentStatusBar()) {
                setStatusBarTranslucent(true);
                View statusBar = findViewById(R.id.statusBarView);
                statusBar.setVisibility(View.VISIBLE);
                statusBar.setBackgroundColor(getResources().getColor(R.color.localImageBrowseActionbarColor));
            }
            getSupportActionBar().setTitle("");
        } else {
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        }

        fromPrivateMsg = intent.getBooleanExtra("is_from_private_msg", false);

        // May be null. Every use below checks for null before reading its tags.
        statisticWrapper = (StatisticWrapper) intent.getSerializableExtra("statistic_wrapper");

        position = intent.getIntExtra("position", 0);

        // Only negative values are clamped; a position at or beyond the list size is passed to the
        // pager unchanged.
        if (position < 0) {
            position = 0;
        }

        imageUrls = intent.getStringArrayListExtra("imageUrls");
        thumbnailUrls = intent.getStringArrayListExtra("thumbnailUrls");
        gifFlags = intent.getBooleanArrayExtra("gifs");

        checkedPictures = intent.getStringArrayListExtra("checked_pics");

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImagePagerAdapter(this));
        viewPager.setCurrentItem(position);
        // Starting currentPosition at the initial page lets the first page change report the time
        // spent on it.
        currentPosition = position;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(final int index) {
                // Syncs the select button with the new page. A picked page shows enabled and
                // checked. An unpicked page is disabled once four or more paths are picked, e.g.
                // with four picked it is disabled, and with three it stays enabled.
                if (isLocal) {
                    if (checkedPictures.contains(imageUrls.get(index))) {
                        selectBtn.setEnabled(true);
                        selectBtn.setSelected(true);
                    } else {
                        if (checkedPictures.size() >= 4) {
                            selectBtn.setEnabled(false);
                            selectBtn.setSelected(false);
                        } else {
                            selectBtn.setEnabled(true);
                            selectBtn.setSelected(false);
                        }
                    }
                } else {
                    // Logs the time spent on the page being left, then restarts the timer only if
                    // the new page is a network URL.
                    reportBrowseDuration(currentPosition);
                    if (isNetworkUrl(imageUrls.get(index))
                            && index < imageUrls.size()) {
                        browseStartTime = System.nanoTime();
                    }
                    updatePositionText(index);
                    // The image may not be instantiated yet. Then tag stays "" and every
                    // loadStates lookup below returns null.
                    View curImageView = viewPager.findViewWithTag("imageBrowse" + index);
                    String tag = "";
                    if (curImageView != null) {
                        tag = curImageView.getTag().toString();
                    }

                    boolean isLocalGif = true; // 判断是否为本地文件
                    if (UriUtil.isNetworkUri(Uri.parse(imageUrls.get(index)))) {
                        isLocalGif = false;
                    }
                    // Shown only for a network, non-gif page whose state is absent, 0 or 2. For
                    // example, state 3 (loading) or 1 (loaded) hides it, while 0 (a preview shown
                    // and a larger original available) shows it.
                    viewOriginalTextView.setVisibility(!isLocalGif && !gifFlags[index] && (!isLocalGif && (loadStates.get(tag) == null || (loadStates.get(tag) != 1 && loadStates.get(tag) != 3))) ? View.VISIBLE : View.GONE);
                    downloadTextView.setVisibility(isLocalGif ? View.GONE : View.VISIBLE);
                }
                currentPosition = index;

                // Starts the current page's animation and stops the ones on either side. Those are
                // the pages the pager keeps built by default, so a swipe in either direction
                // leaves only one gif playing.
                int pageCount = imageUrls.size();

                // gif动画控制
                //当前图的gif动画开始，前后一张的gif动画停止
                PhotoDraweeView viewcure = (PhotoDraweeView) viewPager.findViewWithTag("imageBrowse" + index);
                if (viewcure != null && viewcure.getController() != null && viewcure.getController().getAnimatable() != null) {//有的图加载不完全，不加载，也就没有动画
                    viewcure.getController().getAnimatable().start();
                }
                if (index - 1 >= 0) {
                    PhotoDraweeView viewpre = (PhotoDraweeView) viewPager.findViewWithTag("imageBrowse" + (index - 1));
                    if (viewpre != null && viewpre.getController() != null && viewpre.getController().getAnimatable() != null) {//有的图加载不完全，不加载，也就没有动画
                        viewpre.getController().getAnimatable().stop();
                    }
                }
                if (index + 1 < pageCount) {
                    PhotoDraweeView viewnext = (PhotoDraweeView) viewPager.findViewWithTag("imageBrowse" + (index + 1));
                    if (viewnext != null && viewnext.getController() != null && viewnext.getController().getAnimatable() != null) {//有的图加载不完全，不加载，也就没有动画
                        viewnext.getController().getAnimatable().stop();
                    }

                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        positionTextView = (TextView) findViewById(R.id.positionTextView);
        updatePositionText(position);

        selectBtnContainer = findViewById(R.id.selectBtnContainer);
        selectBtn = (ImageView) findViewById(R.id.selectBtn);
        selectBtn.setImageDrawable(SelectorDrawables.createCheckableSelector(
                R.drawable.nact_icn_choose,
                R.drawable.nact_icn_choose_prs,
                R.drawable.nact_icn_choosed,
                R.drawable.nact_icn_choosed_prs,
                R.drawable.nact_icn_choose_prs
        ));
        // 13 dp of padding on every side enlarges the touch area around the check icon.
        int padding = NeteaseMusicUtils.dpToPx(13);
        selectBtn.setPadding(padding, padding, padding, padding);
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count before the change is compared afterwards, so the menu is rebuilt only
                // when the selection size changed and its "(n)" label stays current.
                int originCount = checkedPictures.size();
                String imagePath = imageUrls.get(viewPager.getCurrentItem());
                if (selectBtn.isSelected()) {
                    checkedPictures.remove(imagePath);
                    selectBtn.setSelected(false);
                } else {
                    // Picking requires both sides to be at least 100 px. For example, 120×90 is
                    // rejected with a toast and nothing changes. Unpicking skips this check.
                    Pair<Integer, Integer> imageSize = ImageUtils.getImageSize(imagePath);
                    if (imageSize.first < 100 || imageSize.second < 100) {
                        PlaybackDialogs.showToastResId(R.string.illegalImageSize);
                        return;
                    }
                    if (statisticWrapper != null && statisticWrapper.selectLogTag != null) {
                        LogWriter.logEvent(statisticWrapper.selectLogTag);
                    }
                    checkedPictures.add(imagePath);
                    selectBtn.setSelected(true);
                }
                if (originCount != checkedPictures.size()) {
                    invalidateOptionsMenu();
                }
            }
        });
        downloadTextView = (TextView) findViewById(R.id.imageDownload);
        downloadTextView.setBackgroundDrawable(NeteaseMusicUtils.getStateDrawable(this, R.drawable.nact_slide_btn, R.drawable.nact_slide_btn_prs, -1, -1));
        downloadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWriter.logEvent("e1136");
                String curImgUrl = imageUrls.get(viewPager.getCurrentItem());
                // The target file name comes from cacheKeyOf, the same key loadPage uses to find a
                // cached original. Gif pages get a ".gif" suffix and others pass a null suffix.
                File file = new File(ImageUrlUtils.getImageCachePathWithSuffix(cacheKeyOf(curImgUrl), false, gifFlags[viewPager.getCurrentItem()] ? ".gif" : null));
                FrescoImageHelper.saveImage(ImageBrowseActivity.this, curImgUrl, file);
            }
        });
        viewOriginalTextView = (TextView) findViewById(R.id.imageViewOriginal);
        viewOriginalTextView.setVisibility(View.GONE);
        viewOriginalTextView.setBackgroundDrawable(NeteaseMusicUtils.getStateDrawable(this, R.drawable.nact_slide_btn, R.drawable.nact_slide_btn_prs, -1, -1));
        viewOriginalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (statisticWrapper != null && statisticWrapper.originalLogTag != null) {
                    LogWriter.logEvent(statisticWrapper.originalLogTag);
                }
                // The page index is captured because the user may swipe while the load runs. The
                // callbacks compare it with the current item before touching the shared button or
                // showing a toast.
                final int from = viewPager.getCurrentItem();
                final PhotoDraweeView image = (PhotoDraweeView) viewPager.findViewWithTag("imageBrowse" + from);
                final DonutProgress progressView = (DonutProgress) viewPager.findViewWithTag("imageProgress" + from);
                // The "original" is fetched as a thumbnail at twice the preview size, with the
                // preview-size thumbnail as the first, low-resolution image. This double-size URL
                // is the same one loadPage checks in the cache.
                String curImgThumbnailUrl = ImageUrlUtils.getThumbnailUrlNoQuality(imageUrls.get(viewPager.getCurrentItem()), AppConstants.previewWidth * 2, AppConstants.previewHeight * 2);
                FrescoImageHelper.setImagePairNoProgressive(image,
                        ImageUrlUtils.getThumbnailUrlNoQuality(imageUrls.get(viewPager.getCurrentItem()), AppConstants.previewWidth, AppConstants.previewHeight),
                        curImgThumbnailUrl, new FrescoImageHelper.LifecycleImageListener(ImageBrowseActivity.this) {
                            @Override
                            public void onSubmitUnchecked(String id, Object callerContext) {
                                // The progress ring is reset and shown at submit; onProgress then
                                // fills it on a 0 to 100 scale.
                                progressView.setProgress(0);
                                progressView.setVisibility(View.VISIBLE);

                            }

                            @Override
                            public void onProgress(int progress) {
                                progressView.setMax(100);
                                progressView.setProgress(progress);
                            }

                            @Override
                            public void onFinalImage(String s, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                                // Large results get a software layer first, then the image is
                                // fitted to the screen and the zoom view is resized to the real
                                // image size.
                                enableLayerForLargeImage(image, imageInfo);
                                GenericDraweeHierarchy mHierarchy = image.getHierarchy();
                                mHierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                                progressView.setVisibility(View.GONE);
                                if (viewPager.getCurrentItem() == from) {
                                    viewOriginalTextView.setVisibility(View.GONE);
                                }
                                if (image.getController().getAnimatable() != null) {
                                    image.getController().getAnimatable().start();
                                }
                                // Marking the page loaded (1) keeps onPageSelected from showing
                                // "view original" again for it.
                                loadStates.put(image.getTag().toString(), 1);
                                image.update(imageInfo.getWidth(), imageInfo.getHeight());
                            }

                            @Override
                            public void onFailureUnchecked(String id, Throwable throwable) {
                                progressView.setVisibility(View.GONE);
                                if (from == viewPager.getCurrentItem()) {
                                    // The failure toast appears at most once, guarded by a stored
                                    // flag, and only if the user is still on the page that failed.
                                    if (!PlaybackDialogs.hasShownLoadFailHint(ImageBrowseActivity.this)) {
                                        PlaybackDialogs.setLoadFailHintShown(ImageBrowseActivity.this);
                                        PlaybackDialogs.showToastResId(R.string.loadImageFailWithRetry);
                                    }
                                }
                            }
                        });
            }
        });
        // Runs after every view above has been looked up, since it sets all their visibilities for
        // the starting mode.
        updateViewVisibility();

        // Created on the main thread in onCreate. loadPage posts its cache-check results through
        // it, so those results reach the views on this thread.
        handler = new Handler();

        loadPictureIds();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the screen ends the current page's timer; onStart restarts it if the visible
        // page is a network URL.
        reportBrowseDuration(viewPager.getCurrentItem());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also runs on the first start, so the initial page gets a timer without a page change.
        if (isNetworkUrl(imageUrls.get(viewPager.getCurrentItem()))) {
            browseStartTime = System.nanoTime();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops display runnables still queued by loadPage's cache check, so none runs against
        // views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    private void enableLayerForLargeImage(ImageView image, ImageInfo imageInfo) {
        // Either side above the maximum bitmap dimension switches the view to a software layer,
        // since a hardware layer cannot draw textures that large. Smaller images keep the default
        // layer.
        int maxBitmapSize = (int) BitmapUtil.MAX_BITMAP_SIZE;
        if (imageInfo.getHeight() > maxBitmapSize || imageInfo.getWidth() > maxBitmapSize) {
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private boolean isNetworkUrl(String url) {
        // Fresco's check is true for http and https URIs, so local paths and file URIs count as
        // non-network.
        return UriUtil.isNetworkUri(Uri.parse(url));
    }

    private void loadPictureIds() {
        // Local browsing never reports durations, so pictureIds stays empty.
        if (isLocal) return;
        for (int i = 0, len = imageUrls.size(); i < len; i++) {
            String id = parsePictureId(imageUrls.get(i));
            pictureIds.add(id);
        }
    }

    private String parsePictureId(String remoteUrl) {
        String picId = null;
        // Takes the first "/digits.jpg" run and returns only the digits. For example,
        // ".../pic/109951163.jpg" gives "109951163", while a URL ending in ".png" gives null.
        Pattern pattern = Pattern.compile("(/)(\\d+)(\\.jpg)");
        Matcher matcher = pattern.matcher(remoteUrl);
        if (matcher.find()) {
            String group = matcher.group(2);
            if (!TextUtils.isEmpty(group)) {
                picId = group;
            }
        }
        return picId;
    }


    private void reportBrowseDuration(int index) {
        // The start time is checked first, so pictureIds is only indexed while a timer is running.
        if (browseStartTime <= 0 || pictureIds.get(index) == null) return;
        // The duration is whole seconds, truncated. For example, 2,700,000,000 ns elapsed is
        // logged as 2.
        LogWriter.logWithArgs("viewpicture",
                "id", "PictureBrowse",
                "pictureid", pictureIds.get(index),
                "time", (long) ((System.nanoTime() - browseStartTime) / 1e9));
        NeteaseMusicUtils.log("ImageBrowseActivity", (Object) ("index is " + index + "\n pic id is " + pictureIds.get(index) + "\n" + "browse duration is " + (long) ((System.nanoTime() - browseStartTime) / 1e9)));
        browseStartTime = 0;
    }


    private void updateViewVisibility() {

        // Local mode shows only the select button. Remote mode shows the position text and offers
        // download only when the start page is a network URL; "view original" stays hidden until a
        // load decides it.
        if (isLocal) {
            positionTextView.setVisibility(View.GONE);
            downloadTextView.setVisibility(View.GONE);
            viewOriginalTextView.setVisibility(View.GONE);
            selectBtnContainer.setVisibility(View.VISIBLE);
        } else {
            positionTextView.setVisibility(View.VISIBLE);
            if (UriUtil.isNetworkUri(Uri.parse(imageUrls.get(position)))) {
                downloadTextView.setVisibility(View.VISIBLE);
            } else {
                downloadTextView.setVisibility(View.GONE);
            }
            viewOriginalTextView.setVisibility(View.GONE);
            selectBtnContainer.setVisibility(View.GONE);
        }
    }

    private String cacheKeyOf(String url) {
        // The key is the decimal String.hashCode of the URL. The same URL always gives the same
        // key, so the download target and loadPage's cached-original lookup agree on the file.
        return String.valueOf(url.hashCode());
    }


    @Override
    public void onBackPressed() {
        // The result is set before super runs, so it is in place when the activity finishes.
        returnCheckedResult();
        super.onBackPressed();
    }

    @Override
    public void onToolbarBack() {
        returnCheckedResult();
        super.onToolbarBack();
    }

    private void returnCheckedResult() {
        if (isLocal) {
            Intent intent = new Intent();
            // actionType 0 marks a plain exit that keeps the selection. onOptionsItemSelected
            // sends 1 for a confirmed action. Remote mode sets no result.
            intent.putExtra("actionType", 0);
            intent.putStringArrayListExtra("checkedPictures", checkedPictures);
            setResult(RESULT_OK, intent);
        }
    }

    private void updatePositionText(int index) {
        // One-based for display. For example, index 0 of 5 images shows "1 / 5".
        positionTextView.setText((index + 1) + " / " + imageUrls.size());
    }

    public static void start2(Context context, ArrayList<String> imageUrls, int position, boolean isLocal, ArrayList<String> thumbnailUrls, StatisticWrapper statisticWrapper) {
        // Flags come from the URL suffix alone and are case-sensitive. For example, "a.gif" is
        // flagged, while "a.GIF" and null entries are not.
        boolean[] gifs = null;
        if (imageUrls != null && imageUrls.size() > 0) {
            gifs = new boolean[imageUrls.size()];
            for (int i = 0; i < imageUrls.size(); i++) {
                String url = imageUrls.get(i);
                gifs[i] = (url != null) && (url.endsWith(".gif"));
            }
        }
        startWithGifFlags(context, imageUrls, position, gifs, isLocal, thumbnailUrls, statisticWrapper);
    }

    public static void startWithGifFlags(Context context, ArrayList<String> imageUrls, int position, boolean[] gifs, boolean isLocal, ArrayList<String> thumbnailUrls, StatisticWrapper statisticWrapper) {
        // A null or empty list starts nothing. Missing flags become an all-false array sized to
        // the list.
        if (imageUrls == null || imageUrls.size() == 0) {
            return;
        }
        Intent intent = new Intent(context, ImageBrowseActivity.class);
        intent.putStringArrayListExtra("imageUrls", imageUrls);
        intent.putStringArrayListExtra("thumbnailUrls", thumbnailUrls);
        intent.putExtra("statistic_wrapper", statisticWrapper);
        intent.putExtra("position", position);
        intent.putExtra("is_local", isLocal);
        intent.putExtra("gifs", gifs != null ? gifs : new boolean[imageUrls.size()]);
        // After starting, the context is cast to BaseActivity for the zoom-in transition, so
        // callers must pass a BaseActivity.
        context.startActivity(intent);
        ((BaseActivity) context).overridePendingTransition(R.anim.imagebrowse_zoom_in, 0);
    }

    /**
     * Request code 10013. No gif flags or thumbnail URLs are sent, so gifFlags and thumbnailUrls
     * are null in the started activity.
     */
    public static void startForResult(Activity activity, ArrayList<String> imageUrls, ArrayList<String> checkedPictures, int position, boolean isLocal, StatisticWrapper statisticWrapper) {
        Intent intent = new Intent(activity, ImageBrowseActivity.class);
        intent.putStringArrayListExtra("imageUrls", imageUrls);
        intent.putStringArrayListExtra("checked_pics", checkedPictures);
        intent.putExtra("statistic_wrapper", statisticWrapper);
        intent.putExtra("position", position);
        intent.putExtra("is_local", isLocal);
        activity.startActivityForResult(intent, 10013);
        activity.overridePendingTransition(R.anim.imagebrowse_zoom_in, 0);
    }

    /**
     * Same as startForResult, plus the private-message flag that switches the confirm label to
     * send.
     */
    public static void startForResultFromPrivateMsg(Activity activity, ArrayList<String> imageUrls, ArrayList<String> checkedPictures, int position, boolean fromPrivate, boolean isLocal, StatisticWrapper statisticWrapper) {
        Intent intent = new Intent(activity, ImageBrowseActivity.class);
        intent.putExtra("is_from_private_msg", fromPrivate);
        intent.putStringArrayListExtra("imageUrls", imageUrls);
        intent.putStringArrayListExtra("checked_pics", checkedPictures);
        intent.putExtra("statistic_wrapper", statisticWrapper);
        intent.putExtra("position", position);
        intent.putExtra("is_local", isLocal);
        activity.startActivityForResult(intent, 10013);
        activity.overridePendingTransition(R.anim.imagebrowse_zoom_in, 0);
    }

    /**
     * Serialized into the intent. selectLogTag is logged when a local picture is picked, and
     * originalLogTag when "view original" is tapped. Either may be null.
     */
    static public class StatisticWrapper implements Serializable {

        public String selectLogTag; //local
        public String originalLogTag;//remote
    }

    /**
     * Pages are built on demand. Each page's image is tagged "imageBrowse" + index so the activity
     * can find it through viewPager.findViewWithTag.
     */
    class ImagePagerAdapter extends PagerAdapter {

        /**
         * The context argument is not used; the adapter works through the enclosing activity.
         */
        public ImagePagerAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        /**
         * A local page is the zoom view itself, sized to the screen. A remote page is a
         * RelativeLayout holding the zoom view and a centered 40 dp progress ring. The layout's
         * tag is the zoom view, and destroyItem relies on this split.
         */
        public View createPageView(final ViewGroup container, final int position) {
            if (isLocal) {
                //应用对应用内图片的操作是:查看大图
                //初始化方式:
                //存在:展示本地 uri的图片, 不存在: 展示加载中
                //load success: 展示预览图
                //load error: 展示加载失败
                //tap: 重试
                final PhotoDraweeView zoomableView = new PhotoDraweeView(ImageBrowseActivity.this, null);
                zoomableView.setOnViewTapListener(new OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        // A tap retries only after a failure (state 2); otherwise taps on a local
                        // page do nothing.
                        if (loadStates.get(zoomableView.getTag().toString()) == 2) {
                            loadPreview(zoomableView, position);
                        }
                    }
                });
                container.addView(zoomableView, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                loadPreview(zoomableView, position);
                return zoomableView;
            } else {
                RelativeLayout pageView = new RelativeLayout(container.getContext());
                final DonutProgress progressView = createProgressView(container.getContext(), position);
                final boolean isGif = gifFlags[position];
                final PhotoDraweeView zoomableView = new PhotoDraweeView(ImageBrowseActivity.this, null);
                // The progress-bar slot gets a drawable that forwards Fresco's load level to the
                // ring.
                zoomableView.getHierarchy().setProgressBarImage(new ProgressDrawable(progressView));
                zoomableView.setMaxWidth(getResources().getDisplayMetrics().widthPixels);
                zoomableView.setMaxHeight(getResources().getDisplayMetrics().heightPixels);
                pageView.addView(zoomableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                zoomableView.setOnViewTapListener(new OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        // On a failed page a tap reloads it. Any other tap reports the viewing
                        // time and closes the viewer.
                        if (loadStates.get(zoomableView.getTag().toString()) == 2) {
                            loadPage(zoomableView, position, progressView, isGif);
                        } else {
                            reportBrowseDuration(viewPager.getCurrentItem());
                            finish();
                        }
                    }
                });
                pageView.addView(progressView, NeteaseMusicUtils.dpToPx(40), NeteaseMusicUtils.dpToPx(40));
                ((RelativeLayout.LayoutParams) progressView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                pageView.setTag(zoomableView);
                loadPage(zoomableView, position, progressView, isGif);
                container.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return pageView;
            }
        }

        private DonutProgress createProgressView(Context context, int position) {
            DonutProgress progressView = new DonutProgress(context);
            progressView.setFinishedStrokeColor(Color.WHITE);
            progressView.setFinishedStrokeWidth(NeteaseMusicUtils.dpToPx(4));
            progressView.setUnfinishedStrokeColor(0x33ffffff);
            progressView.setUnfinishedStrokeWidth(progressView.getFinishedStrokeWidth());
            progressView.setInnerBackgroundColor(0xB2000000);
            progressView.setPadding(NeteaseMusicUtils.dpToPx(5));
            // This tag lets the "view original" handler find this page's ring as "imageProgress" +
            // position.
            progressView.setTag("imageProgress" + position);
            progressView.setText("");
            return progressView;
        }

        private void loadPreview(final DraweeView image, final int position) {
            // The tag is set before the state is stored, because the loadStates key is the tag
            // string.
            image.setTag("imageBrowse" + position);

            ((PhotoDraweeView) image).getHierarchy().setPlaceholderImage(R.drawable.icn_load_pic, ScalingUtils.ScaleType.CENTER_INSIDE);

            loadStates.put(image.getTag().toString(), 3);

            final String curImgUrl = imageUrls.get(position);
            // Restores the check mark for the visible page, since pages can be rebuilt after the
            // listener last ran.
            if (position == viewPager.getCurrentItem() && viewPager.getCurrentItem() == position) { // 选中时 显示checkpic
                selectBtn.setSelected(checkedPictures.contains(curImgUrl));
            }
            // Loaded as a file URI without downsampling. Success leaves the state at 3; only
            // failure changes it, to 2.
            FrescoImageHelper.setImageNoDownsample(image, "file:///" + curImgUrl, new FrescoImageHelper.LifecycleImageListener(ImageBrowseActivity.this) {
                @Override
                public void onFinalImage(String id, ImageInfo imageInfo, Animatable animatable) {
                    enableLayerForLargeImage(image, imageInfo);
                    GenericDraweeHierarchy mHierarchy = ((PhotoDraweeView) image).getHierarchy();
                    mHierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                    // gif动画控制
                    if (image.getController().getAnimatable() != null) {//gif的时候才会有值
                        image.getController().getAnimatable().start();
                    }
                    ((PhotoDraweeView) image).update(imageInfo.getWidth(), imageInfo.getHeight());
                }

                @Override
                public void onFailureUnchecked(String id, Throwable throwable) {
                    // The fail icon replaces the image and state 2 is set, so the next tap on this
                    // page calls loadPreview again.
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (position == viewPager.getCurrentItem()) {
                        PlaybackDialogs.showToastResId(R.string.loadImageFailWithRetry);
                    }
                    image.setImageResource(R.drawable.icn_load_pic_fail);
                    loadStates.put(image.getTag().toString(), 2);
                }
            });
        }

        private void loadPage(final DraweeView image, final int position, final DonutProgress progressView, final boolean isGif) {
            // Clearing the drawable removes a previous fail icon when a failed page is retried.
            image.setImageDrawable(null);
            image.setTag("imageBrowse" + position);
            loadStates.put(image.getTag().toString(), 3);
            final String curImgUrl = imageUrls.get(position);
            //检查本地是否有原图
            String mImagePath = ImageUrlUtils.getImageCachePath(cacheKeyOf(curImgUrl), false);
            // The order of checks is a non-network path first, then a cached original file, then
            // the cached larger thumbnail. The first two mark the page loaded (1) before display,
            // so no "view original" is offered.
            if (!UriUtil.isNetworkUri(Uri.parse(curImgUrl))) { // 本地图片直接加载
                loadStates.put(image.getTag().toString(), 1);
                displayImage(null, curImgUrl, image, progressView, isGif, position);
            } else {
                if (new File(mImagePath).exists()) {
                    loadStates.put(image.getTag().toString(), 1);
                    displayImage(null, "file:///" + mImagePath, image, progressView, isGif, position);
                } else {
                    //如果原图不在本地,检查低清图
                    final String curImgThumbnailUrl = isGif ? curImgUrl : ImageUrlUtils.getThumbnailUrlNoQuality(curImgUrl, AppConstants.previewWidth * 2, AppConstants.previewHeight * 2);
                    // The cache check runs off the main thread, and its result is posted back
                    // through handler before any view is touched.
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            FrescoImageHelper.checkImageCached(curImgThumbnailUrl, new FrescoImageHelper.CacheCheckCallback() {
                                @Override
                                public void onCacheChecked(final boolean isLowQualityImgLoaded) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Display happens only when thumbnailUrls has an entry
                                            // for this page. Otherwise nothing is shown and the
                                            // state stays 3.
                                            if (thumbnailUrls != null && thumbnailUrls.size() > position) {
                                                String thumbnailUrl = thumbnailUrls.get(position);

                                                // A cached double-size thumbnail is shown as already
                                                // loaded (1). Otherwise the preview-size thumbnail
                                                // is loaded with state 3, so displayImage may later
                                                // set state 0 and offer the original.
                                                if (isLowQualityImgLoaded) {
                                                    loadStates.put(image.getTag().toString(), 1);
                                                    displayImage(thumbnailUrl, curImgThumbnailUrl, image, progressView, isGif, position);
                                                } else {
                                                    displayImage(thumbnailUrl, isGif ? curImgUrl : ImageUrlUtils.getThumbnailUrlNoQuality(curImgUrl, AppConstants.previewWidth, AppConstants.previewHeight), image, progressView, isGif, position);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        }

        private void displayImage(String smallPreviewImage, String previewImage, final DraweeView image, final DonutProgress progressView, final boolean isGif, final int position) {
            // The timer restarts when a network image begins loading on the visible page, so
            // viewing time counts from the load request.
            if (isNetworkUrl(previewImage) && position == viewPager.getCurrentItem() && imageUrls.size() > position) {
                browseStartTime = System.nanoTime();
            }
            FrescoImageHelper.setImagePair(
                    image,
                    smallPreviewImage,
                    previewImage,
                    !isGif,  //gif不做缩小加载
                    new FrescoImageHelper.LifecycleImageListener(ImageBrowseActivity.this) {
                        @Override
                        public void onFinalImage(String id, ImageInfo imageInfo, Animatable animatable) {
                            enableLayerForLargeImage(image, imageInfo);
                            GenericDraweeHierarchy mHierarchy = ((PhotoDraweeView) image).getHierarchy();
                            mHierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                            // On success the ring is hidden, and an animation starts only if this
                            // page is the visible one.
                            progressView.setVisibility(View.GONE);
                            // gif动画控制
                            if (position == viewPager.getCurrentItem()) {
                                if (image.getController().getAnimatable() != null) {//gif的时候才会有值
                                    image.getController().getAnimatable().start();
                                }
                            }
                            // For non-gifs not already marked loaded, a result at least
                            // the preview size means a larger original exists. The page is then
                            // set to state 0 and "view original" is offered; any other result
                            // counts as loaded. Gifs always count as loaded.
                            if (!isGif && (null != image.getTag()) && (loadStates.get(image.getTag().toString()) != null) && (loadStates.get(image.getTag().toString()) != 1)) {
                                if ((imageInfo.getWidth() >= AppConstants.previewWidth) && (imageInfo.getHeight() >= AppConstants.previewHeight)) {
                                    if (viewPager.getCurrentItem() == position) {
                                        viewOriginalTextView.setVisibility(View.VISIBLE);
                                    }
                                    loadStates.put(image.getTag().toString(), 0);
                                } else {
                                    loadStates.put(image.getTag().toString(), 1);
                                }
                            } else {
                                loadStates.put(image.getTag().toString(), 1);
                            }
                            ((PhotoDraweeView) image).update(imageInfo.getWidth(), imageInfo.getHeight());
                        }

                        @Override
                        public void onSubmitUnchecked(String id, Object callerContext) {
                            // The ring restarts from 0 and becomes visible for each submitted
                            // request.
                            progressView.setProgress(0);
                            progressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onProgress(int progress) {
                            progressView.setMax(100);
                            progressView.setProgress(progress);
                        }

                        @Override
                        public void onFailureUnchecked(String id, Throwable throwable) {
                            // The fail icon is shown and state 2 is set, so a tap calls loadPage
                            // again. On the visible page the "view original" button is hidden, and
                            // the toast is shown at most once.
                            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            progressView.setVisibility(View.GONE);
                            if (position == viewPager.getCurrentItem()) {
                                viewOriginalTextView.setVisibility(View.GONE);
                                if (!PlaybackDialogs.hasShownLoadFailHint(ImageBrowseActivity.this)) {
                                    PlaybackDialogs.setLoadFailHintShown(ImageBrowseActivity.this);
                                    PlaybackDialogs.showToastResId(R.string.loadImageFailWithRetry);
                                }
                            }
                            image.setImageResource(R.drawable.icn_load_pic_fail);
                            loadStates.put(image.getTag().toString(), 2);
                        }
                    });
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A local page is the image itself, so its own tag is the key. A remote page is the
            // layout, so the tagged image is looked up inside it to find the key to remove.
            container.removeView((View) object);
            if (isLocal) {
                loadStates.remove(((View) object).getTag().toString());
            } else {
                loadStates.remove(((View) object).findViewWithTag("imageBrowse" + position).getTag().toString());
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The label carries the pick count when non-zero. For example, three picks show the
        // complete string followed by "(3)".
        if (isLocal) {
            String textShowInMenu = "";
            if (fromPrivateMsg) {
                textShowInMenu = getString(R.string.send);
            } else {
                textShowInMenu = getString(R.string.complete);
            }
            int selectCount = checkedPictures.size();
            String labelText = selectCount > 0 ? textShowInMenu + "(" + selectCount + ")" : textShowInMenu;
            MenuItem item = menu.add(Menu.NONE, 1, 1, labelText);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 is the only item added in onCreateOptionsMenu.
        if (item.getItemId() == 1) { //确认批量操作
            Intent intent = new Intent();
            intent.putExtra("actionType", 1);
            // With nothing picked, the visible image is picked automatically, subject to the same
            // 100 px minimum; a too-small image leaves the screen open.
            if (checkedPictures.size() == 0) {
                String image = imageUrls.get(viewPager.getCurrentItem());
                // 宽或高小于100的图片不可选
                Pair<Integer, Integer> imageSize = ImageUtils.getImageSize(image);
                if (imageSize.first < 100 || imageSize.second < 100) {
                    PlaybackDialogs.showToastResId(R.string.illegalImageSize);
                    return true;
                }
                checkedPictures.add(image);
            }
            reportBrowseDuration(viewPager.getCurrentItem());
            intent.putStringArrayListExtra("checkedPictures", checkedPictures);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Every exit path goes through here, so the zoom-out transition always plays.
        super.finish();
        overridePendingTransition(0, R.anim.imagebrowse_zoom_out);
    }

    /**
     * Draws nothing. It only relays the level Fresco sets on the progress-bar drawable to the
     * DonutProgress ring.
     */
    class ProgressDrawable extends Drawable {
        private DonutProgress progressView;

        public ProgressDrawable(DonutProgress progressView) {
            this.progressView = progressView;
        }

        @Override
        protected boolean onLevelChange(int level) {
            progressView.setMax(100);
            // Drawable levels run from 0 to 10000, so dividing by 100 gives a 0 to 100 percentage.
            // For example, level 5000 sets the ring to 50.
            progressView.setProgress(level / 100);
            return false;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // 0 is PixelFormat.UNKNOWN.
            return 0;
        }

        @Override
        public void draw(Canvas canvas) {
        }
    }
}
