/*
 * Runs the radio tab page: a paged list of recommended program groups under a header that holds a
 * category pager with a dot indicator and a billboard entry showing three reflected cover images.
 * initHeader builds the header and keeps it hidden, and initData installs the list adapter and a
 * DataLoader whose fetchList asks for 6 items on the first load and 20 on later loads. The
 * category list, cover URL list and spot entry are handed to the ApiClient call in fetchList and
 * read afterwards by the header code. After the first load, setupViewPager reveals the header and
 * builds an 8-per-page category pager, and loadCoverImages chains three thumbnail downloads whose
 * results BillboardCoverTask crops, reflects and puts in place of the placeholder covers.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ApplyForRadioActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.RadioAndProgramBillboardActivity;
import com.netease.cloudmusic.activity.RadioCategoryListActivity;
import com.netease.cloudmusic.adapter.RadioRecommendAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.NewRadioAndProgramGroup;
import com.netease.cloudmusic.meta.RadioCategory;
import com.netease.cloudmusic.meta.virtual.RadioAndPrgSpotEntry;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeIconImageView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.mam.agent.android.background.ApplicationStateMonitor;
import com.netease.mam.agent.android.instrumentation.Instrumented;
import com.netease.mam.agent.android.tracing.TraceMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadioHeaderFragment extends BaseMainPageFragment<NewRadioAndProgramGroup> {

    private ImageView boxPicImageView;
    /**
     * Edge of the centre billboard cover, which reflectBitmap keeps as a full square.
     */
    private final int largeCoverSize = NeteaseMusicUtils.dpToPx(58.0f);
    /**
     * Edge the two side covers are scaled or fetched at before a strip is cut from them.
     */
    private final int smallCoverSize = NeteaseMusicUtils.dpToPx(41.0f);
    /**
     * Width of the strip kept from each side cover: the left strip of the second cover and the
     * right strip of the third.
     */
    private final int sliceWidth = NeteaseMusicUtils.dpToPx(16.0f);
    /**
     * Cached theme flag, re-read in initHeader and prepareLoad, that picks the subtitle colour and
     * the box picture.
     */
    private boolean nightMode = false;

    /**
     * header view
     */
    private View headerView;
    /**
     * Also serves as the run-once guard of setupHeaderView: it is null only before the first
     * setup.
     */
    private LinearLayout dotLayout;
    /**
     * Stays null until setupViewPager builds the pager, and hasCategories treats null as no
     * categories shown yet.
     */
    private ViewPager categoryPager;
    private List<RadioCategory> radioCategories;
    /**
     * Up to three billboard cover URLs, read by index in loadCoverImages; a missing index is
     * replaced by an empty URL.
     */
    private List<String> coverUrls;
    private RadioAndPrgSpotEntry spotEntry;
    /**
     * Holds whatever resolvePageSize chose last, and getListType reports it.
     */
    private int pageSize = 20;
    private TextView subtitleView;
    /**
     * The raw subtitle text and its span are kept so prepareLoad can recolour the prefix after a
     * theme change.
     */
    private String subtitleText;
    private SpannableString subtitleSpan;

    /**
     * Index the spot-radio entry is taken to occupy in the adapter list, valid only while
     * headerAdded is true.
     */
    private int headerPosition;
    private boolean headerAdded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadMoreIfNeeded() {
        super.loadMoreIfNeeded();
    }

    /**
     * Does nothing, so the categories, cover URLs and spot entry kept by this fragment survive a
     * clear of the page data.
     */
    @Override
    public void clearPageData() {

    }

    @Override
    public void initHeader(LayoutInflater inflater) {
        // The theme is read before setupHeaderView because the subtitle colour and the box picture
        // depend on it.
        nightMode = getThemeManager().isNightTheme();
        onRefreshRequested(true);
        // Inflated without a parent; setupHeaderView attaches it to the list with addHeaderView.
        headerView = inflater.inflate(R.layout.find_radio_header, null, false);

        // A copy-on-write list lets the pager adapter and hasCategories read the list while
        // fetchList appends to it, without a ConcurrentModificationException.
        radioCategories = new CopyOnWriteArrayList<RadioCategory>();
        coverUrls = new ArrayList<String>(3);
        spotEntry = new RadioAndPrgSpotEntry();
        setupHeaderView();
    }

    @Override
    public void initData() {
        // The adapter is set before the loader so that refreshHeader in onDataLoaded can read its
        // items.
        listAdapter = new RadioRecommendAdapter(getActivity());
        listView.setAdapter(listAdapter);
        loadListener = new PagerListView.DataLoader<NewRadioAndProgramGroup>() {
            @Override
            public void onDataLoaded(PagerListView<NewRadioAndProgramGroup> view, List<NewRadioAndProgramGroup> data) {
                // refreshHeader runs before the base onDataLoaded; the pager and covers are built
                // only for the first load, when fetchList has just filled the category and URL
                // lists.
                refreshHeader();
                RadioHeaderFragment.this.onDataLoaded(listStatus.hasMore.isHasMore(), view.isFirstLoad());
                if (RadioHeaderFragment.this.listView.isFirstLoad()) {
                    setupViewPager();
                    loadCoverImages();
                }
            }

            @Override
            public List<NewRadioAndProgramGroup> fetchList() {
                List<NewRadioAndProgramGroup> grouplist;
                if (listView.isFirstLoad()) {
                    //获取电台头部的分类以及封面 和 第一屏的精彩节目
                    listStatus.limit = resolvePageSize(true);
                    // Once the pager is showing, the first-load request passes false as the fourth
                    // argument; otherwise it passes true and appends the apply entry afterwards.
                    if (hasCategories()) {
                        grouplist = ApiClient.getInstance().getRadioRecommendGroups(radioCategories, coverUrls, true, false,
                                listStatus.offset, listStatus.limit,
                                listStatus.hasMore, spotEntry);
                    } else {
                        grouplist = ApiClient.getInstance().getRadioRecommendGroups(radioCategories, coverUrls, true, true,
                                listStatus.offset, listStatus.limit,
                                listStatus.hasMore, spotEntry);
                        // The apply entry is recognised later only by this exact name together
                        // with the id Integer.MIN_VALUE. Because it is appended after the fetch it
                        // is always last: with 15 fetched categories it becomes the 16th and ends
                        // the second pager page.
                        radioCategories.add(new RadioCategory(getString(R.string.toBeDj),
                                Integer.MIN_VALUE, 0, ""));
                    }
                } else {
                    //精彩节目的获取
                    listStatus.limit = resolvePageSize(false);
                    grouplist = ApiClient.getInstance().getRadioRecommendGroups(radioCategories, coverUrls, false, false,
                            listStatus.offset, listStatus.limit,
                            listStatus.hasMore, spotEntry);
                }
                return grouplist;
            }

            @Override
            public void onLoadError(Throwable error) {
                RadioHeaderFragment.this.onLoadError(error);
            }
        };
        listView.setDataLoader(loadListener);
    }

    /**
     * GONE together with a top padding of minus 1000 dp keeps the header registered in the list
     * while it shows nothing; showHeader undoes both.
     */
    private void hideHeader() {
        headerView.setVisibility(View.GONE);
        headerView.setPadding(headerView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(-1000.0f),
                headerView.getPaddingRight(), headerView.getPaddingBottom());
    }

    private void showHeader() {
        headerView.setVisibility(View.VISIBLE);
        headerView.setPadding(headerView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(5.0f),
                headerView.getPaddingRight(), headerView.getPaddingBottom());
    }

    @Override
    public void prepareLoad() {
        // Called before a load, this re-reads the theme so that a switch made after setup
        // recolours the dots, the subtitle prefix and the box picture.
        nightMode = getThemeManager().isNightTheme();
        applyTheme();

        // The null checks cover calls made before setupHeaderView has created these views and
        // strings.
        if (subtitleView != null && subtitleSpan != null && subtitleText != null) {
            subtitleSpan.setSpan(
                    new ForegroundColorSpan(nightMode ? getResources().getColor(R.color.nightY1)
                            : getThemeManager().getThemeColor()),
                    0, subtitleText.indexOf("，") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitleView.setText(subtitleSpan);
        }
        if (boxPicImageView != null) {
            boxPicImageView
                    .setImageResource(nightMode ? R.drawable.radio_box_pic_cover_night
                            : R.drawable.radio_box_pic_cover);
        }

    }

    /**
     * Tracks the spot-radio entry, which is taken to be the last adapter item. A previous entry is
     * removed at its recorded index and the adapter notified; if the spot entry has a radio, the
     * new last index is recorded, so with 7 items headerPosition becomes 6. This method does not
     * insert an item itself.
     */
    public void refreshHeader() {
        if (headerAdded) {
            listAdapter.getItems().remove(headerPosition);
            listAdapter.notifyDataSetChanged();
            headerPosition = listAdapter.getItems().size() - 1;
            headerAdded = false;
        }
        if (spotEntry.getRadio() != null) {
            headerAdded = true;
            headerPosition = listAdapter.getItems().size() - 1;
        }
    }

    /**
     * Returns 6 for the first page and 20 otherwise, and remembers the choice in pageSize.
     */
    public int resolvePageSize(boolean headPage) {
        if (headPage) {
            pageSize = 6;
        } else {
            pageSize = 20;
        }
        return pageSize;
    }

    @Override
    public int getListType() {
        // Returns the page size last set by resolvePageSize, which is 20 until the first fetch
        // runs.
        return pageSize;
    }

    private void setupHeaderView() {
        //初始化加入头部
        if (dotLayout == null) {
            //dot indicator
            dotLayout = (LinearLayout) headerView.findViewById(R.id.dotCategoryParent);
            //忽略该view滚动事件
            headerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            ((MainActivity) getActivity()).addIgnoreScrollView(headerView);
                            headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
            //Opens the radio and program billboard.
            LinearLayout billBoardButton = (LinearLayout) headerView
                    .findViewById(R.id.radio_billboard_header);
            billBoardButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    LogWriter.logEvent("c463");
                    // Logs a click event, then opens the billboard at index 0.
                    RadioAndProgramBillboardActivity.launch(getActivity(), 0);
                }
            });

            //Subtitle of the billboard button.
            subtitleView = (TextView) headerView.findViewById(R.id.radio_header_subtitle);
            subtitleText = getString(R.string.billBoardInRadioBarSubtitle);
            subtitleSpan = new SpannableString(subtitleText);
            subtitleSpan.setSpan(
                    new ForegroundColorSpan(nightMode ? getResources().getColor(R.color.nightY1)
                            : getThemeManager().getThemeColor()),
                    0, subtitleText.indexOf("，") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitleView.setText(subtitleSpan);

            listView.addHeaderView(headerView);
            //先隐藏,有数据再显示
            hideHeader();
            // The dot row gets a 5 dp top padding, the same value showHeader gives the header.
            dotLayout.setPadding(dotLayout.getPaddingLeft(), NeteaseMusicUtils.dpToPx(5.0f),
                    dotLayout.getPaddingRight(), dotLayout.getPaddingBottom());

            //Box cover image view.
            boxPicImageView = (ImageView) headerView.findViewById(R.id.radioBoxPicImageView);
            boxPicImageView
                    .setImageResource(nightMode ? R.drawable.radio_box_pic_cover_night
                            : R.drawable.radio_box_pic_cover);
            // Placeholders fill the three cover slots until loadCoverImages and BillboardCoverTask
            // replace them.
            setPlaceholderCovers();
        }
    }

    private void applyTheme() {
        ThemeUtils.applyTheme(dotLayout);
    }

    /**
     * True only after setupViewPager has revealed the header and built the pager over a non-empty
     * list. fetchList uses it to choose the flag passed to ApiClient, and setupViewPager uses it
     * to avoid building a second pager.
     */
    private boolean hasCategories() {
        return headerView != null && headerView.getVisibility() == View.VISIBLE
                && categoryPager != null && radioCategories != null && !radioCategories.isEmpty();
    }

    /**
     * Builds placeholders shaped like the real covers. Slot 1 gets a small cover cropped by
     * reflectBitmap to its left strip, slot 3 the right strip, and slot 2 the full large square.
     */
    private void setPlaceholderCovers() {
        Bitmap placeholderPic = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.placeholder_disk_380);
        Bitmap placeHolderPic1 = scaleBitmap(placeholderPic, smallCoverSize, smallCoverSize);

        // Cuts the right-hand strip: with a 41 dp square and a 16 dp slice, it starts 25 dp from
        // the left.
        Bitmap slicePic1 = Bitmap.createBitmap(placeHolderPic1,
                placeHolderPic1.getWidth() - sliceWidth, 0, sliceWidth, placeHolderPic1.getHeight());

        NeteaseMusicSimpleDraweeView simpleDraweeView1 = ((NeteaseMusicSimpleDraweeView) headerView
                .findViewById(R.id.billboardTop1ImageView));
        // reflectBitmap with a position other than 0 keeps only the leftmost sliceWidth columns,
        // so this full small square becomes its left strip.
        simpleDraweeView1.setImageBitmap(reflectBitmap(
                scaleBitmap(placeholderPic, smallCoverSize, smallCoverSize),
                2));

        NeteaseMusicSimpleDraweeView simpleDraweeView3 = ((NeteaseMusicSimpleDraweeView) headerView
                .findViewById(R.id.billboardTop3ImageView));
        simpleDraweeView3.setImageBitmap(reflectBitmap(slicePic1, 1));

        NeteaseMusicSimpleDraweeView simpleDraweeView2 = ((NeteaseMusicSimpleDraweeView) headerView
                .findViewById(R.id.billboardTop2ImageView));
        simpleDraweeView2.setImageBitmap(reflectBitmap(
                scaleBitmap(placeholderPic, largeCoverSize, largeCoverSize),
                0));
    }

    /**
     * Downloads the three covers one after another, then builds the billboard images.
     */
    protected void loadCoverImages() {
        // The array is shared by three nested callbacks. Each download is requested only from the
        // previous onBitmapReady, so the slots fill in order 0, 1, 2, and the task starts only
        // after the third one arrives. If a download never delivers a bitmap, the later ones are
        // not requested and the placeholders stay.
        final Bitmap[] covers = new Bitmap[3];
        //预先获取缩略图
        FrescoImageHelper
                .fetchThumbnailDataSource(
                        ImageUrlUtils.getThumbnailUrlNoQuality(coverUrls != null
                                && coverUrls.size() >= 1 ? coverUrls.get(0) : "", largeCoverSize,
                                largeCoverSize),
                        new FrescoImageHelper.LifecycleImageListener(this) {
                            @Override
                            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory,
                                    ExecutorSupplier executorSupplier) {
                                covers[0] = bitmap;
                                FrescoImageHelper
                                        .fetchThumbnailDataSource(
                                                ImageUrlUtils
                                                        .getThumbnailUrlNoQuality(coverUrls != null
                                                                && coverUrls.size() >= 2 ? coverUrls
                                                                .get(1) : "", smallCoverSize,
                                                                smallCoverSize),
                                                new FrescoImageHelper.LifecycleImageListener(
                                                        RadioHeaderFragment.this) {
                                                    @Override
                                                    public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory,
                                                            ExecutorSupplier executorSupplier) {
                                                        covers[1] = bitmap;
                                                        FrescoImageHelper
                                                                .fetchThumbnailDataSource(
                                                                        ImageUrlUtils
                                                                                .getThumbnailUrlNoQuality(coverUrls != null
                                                                                        && coverUrls
                                                                                                .size() >= 3 ? coverUrls
                                                                                        .get(
                                                                                                2) : "",
                                                                                        smallCoverSize,
                                                                                        smallCoverSize),
                                                                        new FrescoImageHelper.LifecycleImageListener(
                                                                                RadioHeaderFragment.this) {
                                                                            @Override
                                                                            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory,
                                                                                    ExecutorSupplier executorSupplier) {
                                                                                covers[2] = bitmap;
                                                                                // The task gets the three bitmaps through the shared
                                                                                // array, not through execute parameters.
                                                                                new BillboardCoverTask(
                                                                                        getActivity(),
                                                                                        covers).doExecute();
                                                                            }
                                                                        });
                                                    }
                                                }
                                );
                            }
                        }
                );
    }

    /**
     * Scales the bitmap to the given height and width.
     */
    public Bitmap scaleBitmap(Bitmap origin, int height, int width) {
        // The height parameter comes before width. Each axis is scaled on its own, so a 200x100
        // bitmap scaled to 50x50 uses factors 0.25 across and 0.5 down, and the aspect ratio is
        // not kept.
        int w = origin.getWidth();
        int h = origin.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) width / w);
        float scaleHeight = ((float) height / h);
        matrix.postScale(scaleWidht, scaleHeight);
        // Passing false as the filter argument disables bilinear filtering while scaling.
        return Bitmap.createBitmap(origin, 0, 0, w, h, matrix, false);
    }

    /**
     * Returns the image with a faded, mirrored copy of its bottom band stacked underneath.
     * Position 0 keeps a largeCoverSize square; any other position keeps a strip sliceWidth wide
     * and smallCoverSize tall, taken from the left edge because the canvas is only that wide.
     */
    protected Bitmap reflectBitmap(Bitmap image, int _position) {
        final int reflectionGap = 0;
        // The reflection band height must not exceed the clamped image height, or the crop below
        // starts at a negative y and Bitmap.createBitmap throws IllegalArgumentException.
        final int reflectHeight = getResources().getDimensionPixelSize(
                R.dimen.billboardInRadioPageTop3CoverShadowHeight);

        //用来保存倒影图片的宽度和高度
        int imageWidth = 0;
        int imageHeight = 0;

        // Position 1 and position 2 take the same branch, so the side strips share one size.
        if (_position == 0) {
            imageWidth = largeCoverSize;
            imageHeight = largeCoverSize;
        } else {
            imageWidth = sliceWidth;
            imageHeight = smallCoverSize;
        }

        //保证切出的图不能比原图大
        if (imageWidth > image.getWidth()) {
            imageWidth = image.getWidth();
        }

        if (imageHeight > image.getHeight()) {
            imageHeight = image.getHeight();
        }

        //定义一个倒影, 宽和咱们要显示的原图一样, 高度之前算出来了
        Matrix mx = new Matrix();
        // Scaling y by -1 flips the cropped band vertically, so the bottom row of the cover sits
        // directly against the cover.
        mx.preScale(1, -1);
        Bitmap reflectionImage = Bitmap.createBitmap(image, 0, imageHeight - reflectHeight,
                imageWidth, reflectHeight, mx, false);

        //定义和原图+倒影等高的位图
        Bitmap withReflectionImage = Bitmap.createBitmap(imageWidth,
                imageHeight + reflectHeight + reflectionGap, Bitmap.Config.ARGB_8888);

        //用这个位图，做一个上下拼接的效果
        Canvas canvas = new Canvas(withReflectionImage);
        //先画上原来的图
        canvas.drawBitmap(image, 0, 0, null);
        //再画上倒影图
        canvas.drawBitmap(reflectionImage, 0, imageHeight + reflectionGap, null);

        //创建画笔，用来画渐变的柔边
        Paint paint = new Paint();
        //创建渐变的shader, 上下渐变
        LinearGradient shader = new LinearGradient(0, imageHeight, 0,
                imageHeight + reflectHeight + reflectionGap, 0x66FFFFFF, 0x00FFFFFF,
                Shader.TileMode.MIRROR);
        paint.setShader(shader);

        // DST_IN keeps the pixels already drawn and multiplies their alpha by the gradient's. The
        // reflection therefore starts at 0x66, about 40 percent opacity, and fades to fully
        // transparent at the bottom.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        //在刚才的位图下半部分, 用画笔, 矩形的从上到下画下来的渐变色彩还原
        canvas.drawRect(0, imageHeight + reflectionGap, imageWidth,
                withReflectionImage.getHeight(),
                paint);

        return withReflectionImage;
    }

    //Prepares viewpager of categories.
    private void setupViewPager() {
        // Runs only on the first load and only when fetchList produced categories.
        if (radioCategories == null || radioCategories.size() <= 0 || !listView.isFirstLoad()) {
            return;
        }
        // Skipped if a pager is already showing, so a repeated first load does not add a second
        // pager.
        if (!hasCategories()) {
            showHeader();
            int pagerSize = 8;
            // Pages hold 8 categories each, so the page count is rounded up: 17 categories give 2
            // full pages plus 1, so 3 dots.
            int dotSize = radioCategories.size() / pagerSize + (
                    radioCategories.size() % pagerSize == 0 ? 0 : 1);
            for (int i = 0; i < dotSize; i++) {
                View dot = new View(getActivity());
                // Each pass inflates one dot layout directly into dotLayout; the first one is then
                // selected after theming.
                LayoutInflater.from(getActivity()).inflate(R.layout.dot, dotLayout);
                dot.setSelected(i == 0);
            }
            applyTheme();
            dotLayout.getChildAt(0).setSelected(true);

            categoryPager = new ViewPager(getActivity());
            categoryPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
            // FragmentPagerAdapter uses the pager's view id when it tags its fragments, so the
            // pager is given a random id below 10000.
            categoryPager.setId(new Random().nextInt(10000));
            categoryPager.setAdapter(
                    new RadioCategoryPagerAdapter(getActivity().getSupportFragmentManager(),
                            dotSize,
                            getActivity(), radioCategories));
            categoryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Selects exactly the dot whose index matches the selected page and clears the
                    // others.
                    for (int i = 0; i < dotSize; i++) {
                        dotLayout.getChildAt(i).setSelected(i == position);
                    }

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            ((LinearLayout) headerView).addView(categoryPager, 0,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            NeteaseMusicApplication.getInstance().getResources().
                                    getDimensionPixelSize(R.dimen.radioCategoryHeight)));
        }
    }

    /**
     * Turns the three downloaded covers into the billboard images in place in the shared array.
     * The second cover keeps its left strip, the third its right strip, and the first stays whole;
     * all three get a reflection. It returns null, and onResult reads the array.
     */
    public class BillboardCoverTask extends NeteaseAsyncTask<Bitmap, Void, Bitmap> {
        Bitmap[] covers;

        public BillboardCoverTask(Context context, Bitmap[] covers) {
            super(context);
            this.covers = covers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap realDoInBackground(Bitmap... params) {
            // Cuts the strips before reflecting. reflectBitmap on these already narrow bitmaps
            // then only clamps them and adds the reflection.
            covers[1] = Bitmap.createBitmap(covers[1], 0, 0, sliceWidth, covers[1].getHeight());
            covers[2] = Bitmap.createBitmap(covers[2], covers[2].getWidth() - sliceWidth, 0,
                    sliceWidth, covers[2].getHeight());
            covers[0] = reflectBitmap(covers[0], 0);
            covers[1] = reflectBitmap(covers[1], 1);
            covers[2] = reflectBitmap(covers[2], 2);
            return null;
        }

        @Override
        protected void onCancelled(Bitmap result) {
            super.onCancelled(result);
        }

        @Override
        protected void onResult(Bitmap result) {
            ((SimpleDraweeView) headerView
                    .findViewById(R.id.billboardTop1ImageView)).setImageBitmap(covers[1]);
            ((SimpleDraweeView) headerView
                    .findViewById(R.id.billboardTop3ImageView)).setImageBitmap(covers[2]);
            ((SimpleDraweeView) headerView
                    .findViewById(R.id.billboardTop2ImageView)).setImageBitmap(covers[0]);
        }

        @Override
        protected void onError(Throwable e) {
            super.onError(e);
        }

    }

    /**
     * Grid adapter for one pager page. It binds category icons and names and routes clicks either
     * to a category list or to the apply flow.
     */
    public static class RadioCategoryAdapter extends BaseAdapter {

        private Context context;
        private List<RadioCategory> categories;

        public RadioCategoryAdapter(Context context, ArrayList<RadioCategory> categories) {
            this.context = context;
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        /**
         * Returns null when the list is null or the position is past its end.
         */
        public RadioCategory getCategory(int position) {
            return categories != null && categories.size() > position ? categories.get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            // A holder is reused only when a recycled view carries one as its tag; otherwise the
            // item layout is inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.radio_category_item,
                        null);
                holder = new CategoryViewHolder(convertView);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            holder.bind(getCategory(position));
            return convertView;
        }

        private class CategoryViewHolder {
            /**
             * Square edge in pixels that remote category icons are requested at.
             */
            private int imageSize = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.radioCategoryImg);

            private View container;
            private CustomThemeIconImageView categoryImage;
            private TextView categoryText;

            public CategoryViewHolder(View v) {
                container = v.findViewById(R.id.realRadioCategoryContainer);
                categoryImage = (CustomThemeIconImageView) v.findViewById(R.id.categoryImg);
                categoryText = (TextView) v.findViewById(R.id.categoryTv);
            }

            /**
             * Handles three cases. A positive id loads a remote icon. The apply entry, matched by
             * both its name and Integer.MIN_VALUE, gets a local icon exempt from theme tinting.
             * Any other category keeps whatever image the view had.
             */
            public void bind(final RadioCategory category) {
                categoryImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (category.getId() > 0) {
                    FrescoImageHelper.loadImage(
                            ImageUrlUtils.getThumbnailUrlNoQuality(category.getPicUrl(), imageSize,
                                    imageSize),
                            new FrescoImageHelper.LifecycleImageListener(context) {
                                @Override
                                public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory,
                                        ExecutorSupplier executorSupplier) {
                                    categoryImage.setImageDrawable(
                                            new BitmapDrawable(context.getResources(), bitmap));
                                }
                            });
                } else if (NeteaseMusicApplication.getInstance().getString(R.string.toBeDj)
                        .equals(category.getName())
                        && category.getId() == Integer.MIN_VALUE) {
                    categoryImage.setImageResourceWithoutTheme(R.drawable.discover_icn_apply);
                    categoryImage.setNeedApplyNormalDrawableColor(false);
                }

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click path splits the same way as the icon: real categories log an
                        // event and open their list.
                        if (category.getId() > 0) {
                            LogWriter.logEvent("c451");//click radio category
                            RadioCategoryListActivity.launch(context, category.getName(),
                                    category.getId());
                        } else if (NeteaseMusicApplication.getInstance().getString(R.string.toBeDj)
                                .equals(category.getName())
                                && category.getId() == Integer.MIN_VALUE) {
                            LogWriter.logEvent("c452");//click DJ category
                            // For the apply entry, anonymous users are sent to login and other
                            // users go to the apply screen.
                            if (NeteaseMusicUtils.isAnonymous()) {
                                LoginActivity.launch(context);
                            } else {
                                ApplyForRadioActivity.launch(context);
                            }
                        }
                    }
                });

                categoryText.setText(category.getName());
            }
        }
    }

    /**
     * One pager page: a 4-column grid over the category slice stored under the "page" argument.
     */
    @Instrumented
    public static class RadioCategoryPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The view creation is bracketed by TraceMachine enter and exit calls, and the onStart
            // and onStop overrides below report to ApplicationStateMonitor.
            TraceMachine.enterMethod(getClass().getName(),
                    "onCreateView#(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;",
                    null);
            GridView gridView = new GridView(getActivity());
            // The slice arrives as a serialised ArrayList, which RadioCategoryPagerAdapter.getItem
            // builds.
            ArrayList<RadioCategory> radioCategories = (ArrayList<RadioCategory>) getArguments()
                    .getSerializable("page");
            gridView.setAdapter(new RadioCategoryAdapter(getActivity(), radioCategories));
            gridView.setNumColumns(4);
            gridView.setGravity(Gravity.CENTER);
            TraceMachine.exitMethod();
            return gridView;
        }

        @Override
        public void onStart() {
            super.onStart();
            ApplicationStateMonitor.getInstance().activityStarted(getClass().getName(), "onStart#()V", null, this);
        }

        @Override
        public void onStop() {
            super.onStop();
            ApplicationStateMonitor.getInstance().activityStopped(getClass().getName(), "onStop#()V", null, this);
        }
    }

    /**
     * Cuts the category list into pages of 8 and creates a fresh RadioCategoryPageFragment per
     * page with its slice in its arguments.
     */
    public class RadioCategoryPagerAdapter extends FragmentPagerAdapter {
        private int pageCount;
        private Context context;
        private List<RadioCategory> categories;
        int categorySize;

        public RadioCategoryPagerAdapter(FragmentManager fm, int pageCount, Context context,
                List<RadioCategory> categories) {
            super(fm);
            this.pageCount = pageCount;
            this.context = context;
            this.categories = categories;
            // The size is captured at construction, so entries added to the list later are never
            // paged.
            categorySize = categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();

            ArrayList<RadioCategory> l = new ArrayList<RadioCategory>();
            // Page p covers indices 8p up to the smaller of 8p+8 and the size. With 17 categories,
            // page 2 gets only index 16. The slice is copied into an ArrayList because a subList
            // view cannot be put in the Bundle as a Serializable.
            l.addAll(categories.subList(position * 8,
                    (position + 1) * 8 > categorySize ? categorySize
                            : (position + 1) * 8));
            args.putSerializable("page", l);
            return Fragment
                    .instantiate(context, RadioCategoryPageFragment.class.getName(), args);
        }

        @Override
        public int getCount() {
            // The count is the page count computed in setupViewPager, not derived from the list
            // here.
            return pageCount;
        }
    }

}
