/*
 * Shows the detail page for one theme taken from the launch intent: thumbnail, name, size, price
 * label, an action button, a description and a horizontal strip of preview images. A button click
 * either starts a purchase (VIP dialog, login, digital-album pay page, money or points order) or
 * hands the theme to ThemeManager to download or apply. Purchases run as background tasks, and on
 * success they call onPayResult, which marks the theme paid and starts the download. Three
 * receivers are registered in onCreate and released in onDestroy. They keep the page in step with
 * download state, theme changes and external payment results, using pendingPayType to tell which
 * payment is awaited. finish hands the possibly updated ThemeInfo back to the caller.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.module.pay.PayManager;
import com.netease.cloudmusic.module.pay.PaymentLauncher;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.CustomThemeManager;
import com.netease.cloudmusic.theme.core.ThemeConstants;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.theme.core.ThemeManager;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.VipIconHelper;

import java.util.ArrayList;
import java.util.List;

import org.xjy.android.nova.utils.FileSizeUtils;
import org.xjy.android.nova.widget.NovaRecyclerView;

public class ThemeDetailActivity extends BaseActivity {
    private ThemeInfo themeInfo;
    private ThemeManager themeManager;
    /**
     * Progress updates are posted to this handler's queue instead of touching the bar directly;
     * onDestroy empties the queue so that no queued Runnable runs after the page is torn down.
     */
    private Handler handler = new Handler();
    /**
     * Read once in onCreate, forced to false by the theme-changed receiver, and read again by the
     * preview adapter on every bind to decide whether each image gets the dark overlay.
     */
    private boolean nightMode;
    private BroadcastReceiver downloadStateReceiver;
    // 1: theme bought with money, 2: digital album bought; 0: nothing pending
    private int pendingPayType;
    private BroadcastReceiver themeChangedReceiver;
    private BroadcastReceiver payResultReceiver;
    /**
     * Kept as a field, unlike the other views, because onPayResult relabels the button after a
     * purchase succeeds outside onCreate.
     */
    private TextView buttonText;

    /**
     * Launches for result so the caller can read back the theme that finish puts under "theme",
     * including any paid flag set while the page was open.
     */
    public static void start(Activity activity, ThemeInfo themeInfo) {
        Intent intent = new Intent(activity, ThemeDetailActivity.class);
        intent.putExtra("theme_info", themeInfo);
        activity.startActivityForResult(intent, 10015);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.themeDetail);
        setContentView(R.layout.activity_theme_detail);

        SimpleDraweeView thumbView = (SimpleDraweeView) findViewById(R.id.thumbnail);
        TextView nameView = (TextView) findViewById(R.id.name);
        TextView sizeView = (TextView) findViewById(R.id.size);
        TextView priceView = (TextView) findViewById(R.id.price);
        View button = findViewById(R.id.button);
        ImageView buttonImage = (ImageView) findViewById(R.id.buttonImage);
        buttonText = (TextView) findViewById(R.id.buttonText);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        View divider = findViewById(R.id.divider);
        TextView descView = (TextView) findViewById(R.id.desc);
        NovaRecyclerView listView = (NovaRecyclerView) findViewById(R.id.list);

        Intent intent = getIntent();

        // The theme is dereferenced below without a null check, so callers must always supply one
        // under "theme_info".
        themeInfo = (ThemeInfo) intent.getSerializableExtra("theme_info");
        themeManager = ThemeManager.getInstance();

        ThemeResourceManager manager = ThemeResourceManager.getInstance();
        nightMode = manager.isNightTheme();
        // Standard and inverse text colours are passed through adjustColor in night mode; together
        // they build the button text's state colour selector further down.
        int textColorStandard = 0xFF333333;
        if (nightMode) {
            textColorStandard = manager.adjustColor(textColorStandard);
        }
        int textColorInverse = 0xFFFFFFFF;
        if (nightMode) {
            textColorInverse = manager.adjustColor(textColorInverse);
        }

        nameView.setTextColor(textColorStandard);
        nameView.setText(themeInfo.getName());

        final int themeId = themeInfo.getId();
        final int points = themeInfo.getPoints();
        final String price = themeInfo.getPrice();
        final boolean isVip = themeInfo.isVip();
        final boolean isDigital = themeInfo.isDigitalAlbum();
        if (nightMode) {
            thumbView.getHierarchy().setOverlayImage(new ColorDrawable(0x4D000000));
        }
        // Ids 0 and -1 are handled as bundled themes: they get a packaged image, hide size and
        // price, and the preview click handler ignores them as well.
        if (themeId == 0) {
            FrescoImageHelper.setImage(thumbView, "res:///2130839308");
            sizeView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
        } else if (themeId == -1) {
            FrescoImageHelper.setImage(thumbView, "res:///2130839309");
            sizeView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
        } else {
            FrescoImageHelper.setImage(thumbView, themeInfo.getThumbnailUrl());

            int color = nightMode ? manager.adjustColor(0xFF888888) : 0xFF888888;
            sizeView.setTextColor(color);
            sizeView.setText(FileSizeUtils.formatSize(themeInfo.getSize(), 1));

            // Price label priority is a money price first, then points, then VIP, then digital
            // album, then free. For example, a theme with price "6" and 100 points shows only the
            // money price.
            if (!TextUtils.isEmpty(price)) {
                priceView.setText(getString(R.string.priceFormat, price));
                priceView.setTextColor(nightMode ? 0xFF902B2B : manager.getThemeColor());
            } else if (points > 0) {
                priceView.setText(String.valueOf(points));
                priceView.setTextColor(nightMode ? 0xFF902B2B : manager.getThemeColor());
                // A points price also gets the points icon to the left of the number, with 4dp of
                // padding between them.
                priceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.skin_icn_jifen_big, 0, 0, 0);
                priceView.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(4.0F));
            } else if (isVip) {
                priceView.setText(getString(R.string.vipExclusive));
                priceView.setTextColor(nightMode ? 0xFFB14820 : 0xFFFE672E);
                VipIconHelper.applyVipTextIconSized(11, priceView, 39.0F, 0, VipIconHelper.iconMarginDp, true);
            } else if (isDigital) {
                priceView.setText(getString(R.string.digitalAlbumExclusive));
                priceView.setTextColor(nightMode ? 0xFF902B2B : manager.getThemeColor());
            } else {
                priceView.setText(getString(R.string.free));
                priceView.setTextColor(nightMode ? 0xFF902B2B : manager.getThemeColor());
            }
        }

        button.setBackgroundDrawable(SelectorDrawables.createDrawableSelector(R.drawable.skin_btn_use, R.drawable.skin_btn_use_prs, 0, 0, R.drawable.skin_btn_used));
        if (nightMode) {
            ThemeUtils.setColorFilter(button.getBackground(), 0xFF2B6E90);
        }
        ThemeUtils.applyThemeTint(buttonImage.getDrawable());
        buttonText.setTextColor(SelectorDrawables.createColorSelector(textColorStandard, textColorInverse));

        // The button state is chosen in this order: in use, downloading, downloaded, unpaid points
        // theme, otherwise download. Only a progress of 0 or more counts as an active download. An
        // unpaid VIP or money-priced theme still gets the download label; the click handler
        // decides whether payment comes first.
        int downloadProgress = themeManager.getDownloadProgress(themeId);
        if (themeInfo.isUsing()) {
            buttonText.setText(R.string.using);
            buttonText.setEnabled(false);
            buttonImage.setVisibility(View.VISIBLE);
            button.setEnabled(false);
        } else if (downloadProgress >= 0) {
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The bar's max starts as the theme size; later progress broadcasts replace it with
            // their own download_max.
            progressBar.setMax(themeInfo.getSize());
            progressBar.setProgress(downloadProgress);
        } else if (themeManager.isThemeDownloaded(themeId)) {
            buttonText.setText(R.string.use);
        } else if (!themeInfo.isPaid() && themeInfo.getPoints() > 0) {
            buttonText.setText(R.string.buy);
        } else {
            buttonText.setText(R.string.download);
        }


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean downloaded = themeManager.isThemeDownloaded(themeId);
                // A purchase path is taken only when all of these hold: the file isn't downloaded;
                // the theme is VIP, digital or priced in points; for a VIP theme the user isn't a
                // VIP member; and neither the theme nor its album is marked paid. For example, a
                // non-VIP user on an undownloaded VIP theme gets the VIP dialog, even if the theme
                // also has a points price.
                if (!downloaded && (isVip || isDigital || points > 0)
                        && (!isVip || !SessionManager.getInstance().isVip())
                        && !themeInfo.isDigitalAlbumPaid() && !themeInfo.isPaid()) {
                    if (isVip) {
                        PlaybackDialogs.showVipThemeDialog(ThemeDetailActivity.this, themeInfo, 5);
                    } else if (NeteaseMusicUtils.isAnonymous()) {
                        // The album id is put on this page's own launch intent before login. If
                        // the page is created again from that intent, the digital_album_id check
                        // at the end of onCreate opens the album pay page.
                        intent.putExtra("digital_album_id", themeInfo.getDigitalAlbumId());
                        LoginActivity.startWithIntent(ThemeDetailActivity.this, intent);
                    } else if (isDigital) {
                        // openPayPage marks an album payment as pending, so the later pay-finished
                        // broadcast unlocks the album and starts the download.
                        openPayPage(themeInfo.getDigitalAlbumId());
                    } else if (!TextUtils.isEmpty(price)) {
                        LogWriter.logEvent("");
                        DialogHelper.showConfirmDialog(ThemeDetailActivity.this, getString(R.string.downloadThemeNeedMoney, price), R.string.download, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The chosen row maps to a payType: row 0 maps to 0 and is paid
                                // in-app through PayManager, row 1 maps to 3 and goes through
                                // PaymentLauncher, and row 2 maps to 1 and opens the embedded
                                // browser. The same value is sent with the order and later selects
                                // the handling branch in ThemePayTask.
                                DialogHelper.showSingleChoiceDialog(ThemeDetailActivity.this, R.string.choosePayMethod, new int[]{R.string.payByAlipay, R.string.payByApp, R.string.payByWeb}, null, -1, new ChoiceListAdapter.ItemSelectListener() {
                                    @Override
                                    public void onItemSelected(MaterialDialog dialogInterface, View _view, int idx, CharSequence text) {
                                        int payType;
                                        if (idx == 0) {
                                            payType = 0;
                                        } else if (idx == 1) {
                                            payType = 3;
                                        } else {
                                            payType = 1;
                                        }
                                        new ThemePayTask(ThemeDetailActivity.this,themeInfo,payType).doExecute();
                                    }
                                });
                            }
                        });
                    } else if (points > 0) {
                        LogWriter.logEvent("");
                        DialogHelper.showConfirmDialog(ThemeDetailActivity.this, getString(R.string.downloadThemeNeedPoints, points), R.string.download, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ThemePointsPayTask(ThemeDetailActivity.this, themeInfo).doExecute();
                            }
                        });
                    }
                } else {
                    if (downloaded) {
                        LogWriter.logEvent("");
                    } else {
                        LogWriter.logEvent("");
                    }
                    // The downloaded flag tells downloadOrApply whether to apply the local copy or
                    // fetch the theme first.
                    themeManager.downloadOrApply(ThemeDetailActivity.this, themeInfo, downloaded);
                }
            }
        });

        divider.setBackgroundColor(nightMode ? 0x0DFFFFFF : 0x19000000);

        String desc = themeInfo.getDescription();
        if (!TextUtils.isEmpty(desc)) {
            descView.setVisibility(View.VISIBLE);
            descView.setTextColor(nightMode ? manager.adjustColor(0xFF666666) : 0xFF666666);
            descView.setText(desc);
        }

        // The decoration puts 10dp on both sides of the first item and only on the right of the
        // others. Three previews are therefore laid out as 10|A|10|B|10|C|10.
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        listView.setHasFixedSize(true);
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int spacing = NeteaseMusicUtils.dpToPx(10.0F);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.set(spacing, 0, spacing, 0);
                } else {
                    outRect.set(0, 0, spacing, 0);
                }
            }
        });
        // Final so the theme-changed receiver can rebind the previews after it clears nightMode.
        final ThemeImageAdapter adapter = new ThemeImageAdapter();
        listView.setAdapter(adapter);
        adapter.setItems(themeInfo.getPreviewImages());

        // State 1 swaps the button for an empty progress bar. Any other state brings the button
        // back and relabels it "use" only if the file is now present, so a download that ends
        // without a file keeps the old label.
        downloadStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.netease.cloudmusic.action.DOWNLOAD_THEME_STATE_CHANGE".equals(action)) {
                    int downloadState = intent.getIntExtra("download_state", 0);
                    if (downloadState == 1) {
                        button.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setMax(themeInfo.getSize());
                        progressBar.setProgress(0);
                    } else {
                        button.setVisibility(View.VISIBLE);
                        if (themeManager.isThemeDownloaded(themeInfo.getId())) {
                            buttonText.setText(R.string.use);
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                } else if ("com.netease.cloudmusic.action.DOWNLOAD_THEME_PROGRESS_CHANGE".equals(action)) {
                    final int id = intent.getIntExtra("theme_id", 0);
                    // Only broadcasts carrying a positive theme_id move the bar. A missing
                    // download_max defaults to Integer.MAX_VALUE, which leaves the bar almost
                    // empty for any real progress.
                    if (id > 0) {
                        final int max = intent.getIntExtra("download_max", Integer.MAX_VALUE);
                        final int progress = intent.getIntExtra("download_progress", 0);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setMax(max);
                                progressBar.setProgress(progress);
                            }
                        });
                    }
                }
            }
        };

        // On a theme-changed broadcast the page treats this theme as the one now in use. It leaves
        // night mode, restores the day colours used in onCreate, shows "using" with a disabled
        // button on the used background, and rebinds the previews so their overlays are dropped.
        themeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                nightMode = false;
                refreshNightMode();
                applyToolbarTheme();
                applyStatusBarTheme();

                thumbView.getHierarchy().setOverlayImage(null);
                nameView.setTextColor(0xFF333333);
                if (sizeView.getVisibility() == View.VISIBLE) {
                    sizeView.setTextColor(0xFF888888);
                }
                if (priceView.getVisibility() == View.VISIBLE) {
                    // Priced themes other than VIP return to the current theme colour, and VIP
                    // themes return to the orange set in onCreate.
                    priceView.setTextColor(isVip ? 0xFFFE672E : manager.getThemeColor());
                }
                buttonText.setText(R.string.using);
                buttonText.setTextColor(0xFF333333);
                ThemeUtils.applyThemeTint(buttonImage.getDrawable());
                buttonImage.setVisibility(View.VISIBLE);
                button.setBackgroundResource(R.drawable.skin_btn_used);
                button.setEnabled(false);
                divider.setBackgroundResource(R.color.lineColor);
                descView.setTextColor(0xFF666666);
                adapter.notifyDataSetChanged();
            }
        };

        // Registered on the app-wide context rather than LocalBroadcastManager, unlike the other
        // two receivers. It ignores broadcasts unless a payment is pending, and pay_result
        // defaults to 1 when missing. Clearing pendingPayType after success keeps a repeated
        // broadcast from starting a second download, while a failed result leaves the payment
        // pending.
        payResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (pendingPayType > 0) {
                    int result = intent.getIntExtra("pay_result", 1);
                    if (result == 1) {
                        onPayResult(pendingPayType);
                        pendingPayType = 0;
                    }
                }
            }
        };

        // Each receiver is registered with the same manager that onDestroy uses to unregister it;
        // the two must stay paired.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_THEME_STATE_CHANGE");
        intentFilter.addAction("com.netease.cloudmusic.action.DOWNLOAD_THEME_PROGRESS_CHANGE");
        localBroadcastManager.registerReceiver(downloadStateReceiver, intentFilter);
        localBroadcastManager.registerReceiver(themeChangedReceiver, new IntentFilter("com.netease.cloudmusic.action.CHANGED_THEME"));
        registerReceiver(payResultReceiver, new IntentFilter("com.netease.cloudmusic.action.PAY_FINISHED"));

        LogWriter.logWithArgs("page", "type", "skin", "", "" + themeId, "vipskin", isVip ? "1" : "0", "albumskin", isDigital ? "1" : "0");

        // A launch intent carrying a positive digital_album_id opens the album pay page
        // immediately and explains why with a toast.
        long digitalAlbumId = intent.getLongExtra("digital_album_id", 0L);
        if (digitalAlbumId > 0) {
            openPayPage(digitalAlbumId);
            PlaybackDialogs.toast(R.string.buyDigitalAlbumForDownload);
        }
    }

    @Override
    protected void onDestroy() {
        // The handler queue is cleared first so that no queued progress update runs while or after
        // the receivers are removed.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(downloadStateReceiver);
        localBroadcastManager.unregisterReceiver(themeChangedReceiver);
        unregisterReceiver(payResultReceiver);

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Always reports RESULT_OK, whether or not anything changed, and attaches the current
        // ThemeInfo.
        Intent intent = new Intent();
        intent.putExtra("theme", themeInfo);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onQuitRequested() {
        // The quit request and the back key share one exit path, so both ask for confirmation
        // during a download.
        confirmExitWhileDownloading();
    }

    @Override
    public void onBackPressed() {
        confirmExitWhileDownloading();
    }

    /**
     * While this theme is downloading, leaving needs confirmation. Confirming calls the superclass
     * onBackPressed directly, which skips this class's override and so does not show the dialog a
     * second time.
     */
    private void confirmExitWhileDownloading() {
        if (themeManager.isDownloading(themeInfo.getId())) {
            DialogHelper.showConfirmDialog(this, R.string.quitWhenDownloadingThemePrompt, R.string.quit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemeDetailActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Creates a money order in the background; onResult handles it afterwards. The result array
     * carries the status code at index 0, an error message at index 1 and the payment payload at
     * index 3.
     */
    class ThemePayTask extends NeteaseAsyncTask<Void, Void, Object[]> {

        private ThemeInfo themeInfo;
        private int payType;

        ThemePayTask(Context context, ThemeInfo themeInfo, int payType) {
            super(context, "");
            this.themeInfo = themeInfo;
            this.payType = payType;
        }

        @Override
        protected Object[] runInBackground(Void... params) {
            return requestPurchase(params);
        }

        @Override
        protected void onResult(Object[] result) {
            handlePurchaseResult(result);
        }

        protected Object[] requestPurchase(Void... args) {
            return ApiClient.getInstance().buyTheme(themeInfo.getProductType(), themeInfo.getProductId(), themeInfo.getProductName(), payType, "mobile", null, null, false);
        }

        protected void handlePurchaseResult(Object[] result) {
            int code = (Integer) result[0];

            // Code 200 means an order was created, and payType picks how to pay it. In-app payment
            // reports back through its callback, so it needs no pending flag. The app and browser
            // routes leave this page, so they set pendingPayType to 1 and wait for the
            // pay-finished broadcast.
            if (code == 200) {
                if (payType == 0) {
                    PayManager.getInstance(1L).pay2((String) result[3], (ThemeDetailActivity) context, new PayManager.PayCallback() {
                        @Override
                        public void onPayResult(int resultCode, String paymentId, String paymentType, String errorMsg) {
                            if (resultCode == 1) {
                                ThemeDetailActivity.this.onPayResult(1);
                            }
                        }
                    });
                } else if (payType == 3){
                    pendingPayType = 1;
                    PaymentLauncher.launch(ThemeDetailActivity.this, (String) result[3]);
                } else {
                    pendingPayType = 1;
                    EmbedBrowserActivity.startWithSource(context, (String) result[3], 1);
                }
            } else if (code == 1002) {
                onPayResult(1);
            } else {
                // Any other code shows the server's message, or a generic failure toast when the
                // message is empty.
                String errorMsg = (String) result[1];
                if (TextUtils.isEmpty(errorMsg)) {
                    PlaybackDialogs.toast(R.string.operatFail);
                } else {
                    PlaybackDialogs.toastText(errorMsg);
                }
            }
        }

    }

    /**
     * Pays with points in one request. Unlike the money task, it never waits for an external
     * payment, so it doesn't touch pendingPayType.
     */
    class ThemePointsPayTask extends NeteaseAsyncTask<Void, Void, Object[]> {

        private ThemeInfo themeInfo;

        ThemePointsPayTask(Context context, ThemeInfo themeInfo) {
            super(context, "");
            this.themeInfo = themeInfo;
        }

        @Override
        protected Object[] runInBackground(Void... params) {
            return requestPurchase(params);
        }

        @Override
        protected void onResult(Object[] result) {
            handlePurchaseResult(result);
        }

        protected Object[] requestPurchase(Void... args) {
            return ApiClient.getInstance().buyThemeWithPoints(themeInfo.getProductType(), themeInfo.getProductId(), themeInfo.getProductName(), 0L, null, false);
        }

        protected void handlePurchaseResult(Object[] result) {
            int code = (Integer) result[0];

            // Codes 200 and 1002 both unlock and download the theme, and 2001 opens the
            // points-shortage dialog.
            if (code == 200 || code == 1002) {
                onPayResult(1);
            } else if (code == 2001) {
                PlaybackDialogs.showPointsNotEnoughDialog(context);
            } else {
                String errorMsg = (String) result[1];
                if (TextUtils.isEmpty(errorMsg)) {
                    PlaybackDialogs.toast(R.string.operatFail);
                } else {
                    PlaybackDialogs.toastText(errorMsg);
                }
            }
        }

    }

    /**
     * Result 1 marks the theme paid and result 2 marks its album paid. Any other value marks
     * nothing, but the download still starts. The download is started with downloaded set to
     * false, and CustomThemeManager is told the theme's state is now true.
     */
    private void onPayResult(int result) {
        if (result == 1) {
            themeInfo.setPaid(true);
        } else if (result == 2) {
            themeInfo.setDigitalAlbumPaid(true);
        }
        buttonText.setText(R.string.download);
        themeManager.downloadOrApply(this, themeInfo, false);
        CustomThemeManager.getInstance().updateThemeState(themeInfo.getId(), true);
    }

    /**
     * The pending type is set before leaving the page, so the pay-finished broadcast that follows
     * is matched to the album. For album 42 the URL is httpBase followed by "/payfee?albumId=42".
     */
    private void openPayPage(long digitalAlbumId) {
        pendingPayType = 2;
        String url = ApiRequest.httpBase + "/payfee?albumId=" + digitalAlbumId;
        EmbedBrowserActivity.startWithShareTarget(this, url);
    }

    /**
     * Static, so it holds no reference to a detail page and can be run from elsewhere with any
     * Context.
     */
    public static class ThemeApplyTask extends NeteaseAsyncTask<Integer, Void, Integer> {

        public ThemeApplyTask(Context context) {
            super(context);
        }

        protected Integer applyTheme(Integer... params) {
            // The class lock makes concurrent applies run one at a time, so their save, reload and
            // broadcast steps never interleave.
            synchronized (ThemeApplyTask.class) {
                int themeId = params[0];
                // These defaults are saved for every theme id except -3. For -3 the current
                // theme's id, resource name and colour are read first and saved in their place.
                int lastThemeId = -3;
                String lastResourceName = "";
                int lastThemeColor = 0xFFCE3D3E;

                ThemeResourceManager manager = ThemeResourceManager.getInstance();
                if (themeId == -3) {
                    lastThemeId = manager.getCurrentThemeId();
                    lastResourceName = manager.getThemeResourceName(false);
                    lastThemeColor = manager.getThemeColor();
                }
                ThemeConstants.saveCurrentTheme(themeId, lastThemeId, lastResourceName, lastThemeColor);
                // The order matters: save, send the app-wide reset broadcast, reload resources,
                // then send the local CHANGED_THEME broadcast. Receivers such as this page's
                // theme-changed receiver therefore already see the reloaded resources.
                context.sendBroadcast(new Intent("com.netease.cloudmusic.action.RESET_THEME_RESOURCE"));
                manager.reload();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.netease.cloudmusic.action.CHANGED_THEME"));

                LogWriter.logWithArgs("skin", "", "" + themeId, "type", manager.getThemeResourceName(false));
                // The result is always null, so onApplyResult always receives null.
                return null;
            }
        }

        @Override
        protected Integer runInBackground(Integer... params) {
            return applyTheme(params);
        }

        @Override
        protected void onResult(Integer result) {
            onApplyResult(result);
        }

        /**
         * Empty hook that subclasses override to react after a theme has been applied.
         */
        protected void onApplyResult(Integer result) {
        }

    }

    /**
     * Sizes are taken lazily from the list on the first holder created and reused for every later
     * holder.
     */
    class ThemeImageAdapter extends NovaRecyclerView.NovaAdapter<String, NovaRecyclerView.NovaViewHolder> {

        private Context context;
        private Resources resources;
        private int imageHeight;
        private int imageWidth;

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            if (context == null) {
                context = parent.getContext();
                resources = context.getResources();
                imageHeight = parent.getMeasuredHeight();
                // Width is 0.56 of the list's measured height; a 500px list gives 280px wide
                // tiles. If the list hasn't been measured by then, both sizes are 0.
                imageWidth = (int) (imageHeight * 0.56);
            }
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(resources).setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).setPlaceholderImage(resources.getDrawable(R.drawable.placeholder_nact_pic), ScalingUtils.ScaleType.FIT_XY).build();
            SimpleDraweeView itemView = new SimpleDraweeView(context, hierarchy);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
            return new NovaRecyclerView.NovaViewHolder(itemView);
        }

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder holder, final int position) {
            String url = getItem(position);
            SimpleDraweeView itemView = (SimpleDraweeView) holder.itemView;
            // The overlay is set on every bind, not at creation, so recycled views follow the
            // current nightMode after the theme-changed receiver rebinds.
            itemView.getHierarchy().setOverlayImage(nightMode ? new ColorDrawable(0x4D000000) : null);

            FrescoImageHelper.setImage(itemView, url);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (themeInfo.getId() == -1 || themeInfo.getId() == 0) {
                        return;
                    }
                    // Builds thumbnail URLs resized to the tile size for every preview, then opens
                    // the image browser at the tapped position with the full list.
                    List<String> pics = getItems();
                    final ArrayList<String> thumbnails = new ArrayList<>();
                    for (int i = 0, N = pics.size(); i < N; i++) {
                        thumbnails.add(ImageUrlUtils.getResizedUrl(pics.get(i), imageWidth, imageHeight));
                    }
                    ImageBrowseActivity.start2(ThemeDetailActivity.this, (ArrayList<String>) pics, position, false, thumbnails, null);
                }
            });

        }

    }

}
