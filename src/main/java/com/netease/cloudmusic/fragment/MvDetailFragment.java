/*
 * Shows the detail page for one MV inside an MVActivity, built as a paged list: the list header
 * holds the name, artist, publish time, play count, subscribe, download and share actions and an
 * optional source banner, the single list row is the description text, and the footer is a
 * dismissible ad banner. loadData stores the id from the arguments and starts the list's
 * DataLoader. The loader merges the server record into the activity's MV or a downloaded LocalMV,
 * and onDataLoaded fills the header and hands the result back to the activity. The isLocalMv flag,
 * kept in step with the activity through setLocalMode, picks between delete and download behaviour
 * and icons. A local broadcast receiver flips that flag when the download service reports this MV
 * finished or removed, and setLoaded(false) clears all per-MV state so the fragment can load
 * another id.
 */
package com.netease.cloudmusic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.MVSelectedActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.LocalMV;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.service.download.DownloadJobState;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.task.CollectTask;
import com.netease.cloudmusic.task.MvSubscribeTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.AdImageView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.dialog.ChoiceItem;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.adapter.BaseListAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MvDetailFragment extends BaseFragment {
    /**
     * Carries the whole page: the mv_detail layout as header, one description row from
     * MvDescAdapter, and the ad footer.
     */
    private PagerListView<String> listView;
    private TextView nameView;
    private TextView artistView;
    private TextView publishTimeView;
    private TextView playCountView;
    private TextView downloadView;
    private TextView sourceTitleView;
    private TextView sourceDescView;
    private CustomThemeTextView subscribeView;
    private View headerView;
    private RelativeLayout footerView;
    private ViewGroup sourceView;
    private NeteaseMusicSimpleDraweeView sourceImageView;
    /**
     * Id of the MV being shown; set by loadData from the arguments and zeroed by setLoaded(false).
     * The detail request, the download-state lookup and the ad request all read it.
     */
    private long mvId;
    private AdImageView adBannerView;
    /**
     * Ad whose banner image finished loading; it stays null until then, so the close button logs
     * only an ad that was actually displayed.
     */
    private Ad adInfo;
    /**
     * True while a downloaded copy of this MV exists; changed only through setLocalMode so the
     * activity's download flag matches it.
     */
    private boolean isLocalMv;
    /**
     * Current MV record, null until fetchList succeeds and again after setLoaded(false); click
     * handlers and the receiver check it before use.
     */
    private MV mv;
    /**
     * Keeps local mode in sync with download-service broadcasts. Events are ignored while no MV is
     * loaded or the activity is gone, because both branches dereference mv and touch views.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (MvDetailFragment.this.mv != null && !MvDetailFragment.this.isActivityGone()) {
                String action = intent.getAction();
                if ("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE".equals(action)) {
                    int jobType = intent.getIntExtra("job_type", 0);
                    long jobId = intent.getLongExtra("job_id", 0L);
                    // job type 3 is an MV
                    if (jobType != 3 || jobId != MvDetailFragment.this.mv.getId()) {
                        return;
                    }
                    // The state arrives as an encoded long; decode returns a pair whose first
                    // element is the job state. Only state 2 reacts, switching to local mode and
                    // swapping the download icon; every other state leaves the page unchanged.
                    long jobStateValue = intent.getLongExtra("job_state", DownloadJobState.DEFAULT_STATE);
                    int state = DownloadJobState.decode(jobStateValue).first;
                    switch (state) {
                        case 2: {
                            MvDetailFragment.this.setLocalMode(true);
                            MvDetailFragment.this.updateDownloadState();
                            break;
                        }
                        default:
                            break;
                    }
                } else if ("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE".equals(action)) {
                    int listChangeType = intent.getIntExtra("list_change_type", 0);
                    switch (listChangeType) {
                        // Change type -1 carries a HashSet of Identifiers; if any entry matches
                        // this MV by type and id, local mode is turned off once and the loop
                        // stops. Other change types are ignored.
                        case -1: {
                            @SuppressWarnings("unchecked")
                            Iterator<Identifier> iterator = ((HashSet<Identifier>) intent.getSerializableExtra("list_change_ids")).iterator();

                            while (iterator.hasNext()) {
                                Identifier identifier = iterator.next();
                                if (identifier.type == 3
                                        && identifier.id == MvDetailFragment.this.mv.getId()) {
                                    MvDetailFragment.this.setLocalMode(false);
                                    MvDetailFragment.this.updateDownloadState();
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Builds the page once in a fixed order: the header views and their click handlers, the ad
     * footer, the adapter and data loader, an initial load when arguments exist, and finally the
     * receiver registration.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pagerlistview_unclickable, null);
        listView = (PagerListView<String>) root.findViewById(R.id.classification_tags_list);
        View detailRoot = inflater.inflate(R.layout.mv_detail, null);
        headerView = detailRoot.findViewById(R.id.mvDetailHeader);
        nameView = (TextView) detailRoot.findViewById(R.id.mvName);
        artistView = (TextView) detailRoot.findViewById(R.id.mvArtistName);
        artistView.setBackgroundResource(R.drawable.common_selector);
        artistView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogWriter.logEvent("");
                if (mv != null) {
                    final Context context = getContext();
                    // One artist (or none) opens that artist's page directly through getArtistId.
                    // Several artists open a themed chooser whose row index maps back to the same
                    // position in getArtists(); for example, with three artists, tapping the
                    // second row gives which = 1 and opens getArtists().get(1).
                    if (mv.getArtists().size() <= 1) {
                        ArtistActivity.start(getActivity(), mv.getArtistId());
                    } else {
                        MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(context);
                        ChoiceListAdapter adapter = new ChoiceListAdapter(context);
                        for (Artist artist : mv.getArtists()) {
                            adapter.add(new ChoiceItem.ArtistItemBuilder(context).setTitle(artist.getName()).setImage(ImageUrlUtils.getArtistImageUrl(artist.getId())).build());
                        }
                        builder.adapter(adapter, new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                ArtistActivity.start(context, mv.getArtists().get(which).getId());
                            }
                        });
                        builder.title(R.string.chooseTargetArtist).show();
                    }
                }
            }
        });
        publishTimeView = (TextView) detailRoot.findViewById(R.id.mvPublishTime);
        playCountView = (TextView) detailRoot.findViewById(R.id.mvPlayCount);
        downloadView = (TextView) detailRoot.findViewById(R.id.mvDownload);
        sourceTitleView = (TextView) detailRoot.findViewById(R.id.mvDetailSourceTitle);
        sourceDescView = (TextView) detailRoot.findViewById(R.id.mvDetailSourceDesc);
        subscribeView = (CustomThemeTextView) detailRoot.findViewById(R.id.mvSubscribeCount);
        sourceImageView = (NeteaseMusicSimpleDraweeView) detailRoot.findViewById(R.id.mvDetailSourceImage);
        sourceView = (LinearLayout) detailRoot.findViewById(R.id.mvDetailSource);
        // The tap always opens the selected-MV screen; the tag, set to the MV type in
        // onDataLoaded, only chooses which event is logged for types 1 and 4.
        sourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MVSelectedActivity.startWithTab(getActivity(), true);
                if (v.getTag() != null) {
                    int type = (Integer) v.getTag();
                    switch (type) {
                        case 1:
                            LogWriter.logEvent("");
                            break;
                        case 4:
                            LogWriter.logEvent("");
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        subscribeView.setBackgroundResource(R.drawable.common_selector);
        // Shows the unsubscribed icon until the real state arrives in onDataLoaded.
        updateSubscribeIcon(false);
        subscribeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("");
                onSubscribeClick();
            }
        });
        downloadView.setBackgroundResource(R.drawable.common_selector);
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("");
                onDownloadClick();
            }
        });
        TextView shareView = (TextView) detailRoot.findViewById(R.id.mvShare);
        shareView.setBackgroundResource(R.drawable.common_selector);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });
        // The header stays hidden until onDataLoaded fills it, so it appears only with real
        // content.
        headerView.setVisibility(View.GONE);
        listView.addHeaderView(detailRoot);
        listView.addEmptyToast();
        bindRetryListener(listView.getEmptyToast());
        // The ad footer is a self-padding RelativeLayout holding a 334 by 50 dp banner, with a
        // close button aligned to the banner's top, bottom and right edge. It stays hidden until
        // an ad image is ready.
        footerView = new AdContainerLayout(getActivity());
        footerView.setBackgroundColor(getResources().getColor(R.color.translucent));
        updateAdPadding();
        adBannerView = new AdImageView(getActivity());
        adBannerView.setAdHeight(NeteaseMusicUtils.dpToPx(50));
        adBannerView.setAdWidth(NeteaseMusicUtils.dpToPx(334));
        adBannerView.setId(R.id.adBanner);
        adBannerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.dpToPx(50)));
        adBannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        footerView.addView(adBannerView);
        ImageView closeBtn = new ImageView(getActivity());
        closeBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.list_mv_btmad_btn_close, R.drawable.list_mv_btmad_btn_close_prs, -1, -1));
        // Closing only hides the footer; nothing stops a later load from showing it again. The
        // close event is logged only when adInfo was set by a displayed ad.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerView.setVisibility(View.GONE);
                if (adInfo != null) {
                    LogWriter.logWithArgs("adclose", new Object[]{"page", "", "position", "bottom", "url",
                            adInfo.getRedirectUrl(), "", String.valueOf(adInfo.getId())
                    });
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.adBanner);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.adBanner);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = NeteaseMusicUtils.dpToPx(13);
        footerView.addView(closeBtn, params);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        listView.setAdapter(new MvDescAdapter(getActivity()));
        listView.setDataLoader(new PagerListView.DataLoader<String>() {
            @Override
            public List<String> fetchList() {
                // The download state is read before the request so the error handling below knows
                // whether a local copy may stand in for a failed fetch. Job state 2 is the same
                // value that switches on local mode in the receiver.
                setLocalMode(NeteaseMusicApplication.getInstance().getDownloadManager().getJobState(3, mvId, null, false) == 2);
                // When the activity already holds an MV, the fetched fields are copied into that
                // object, so the activity and the fragment keep sharing one instance; otherwise
                // the fetched MV is used directly.
                MV activityMv = ((MVActivity) getActivity()).getMv();
                try {
                    MV fetched = ApiClient.getInstance().getMvDetail(mvId);
                    if (activityMv == null) {
                        mv = fetched;
                    } else {
                        mv = activityMv;
                        mv.copy(fetched);
                    }
                } catch (ApiException e) {
                    if (ApiException.isRecoverable(e)) {
                        if (activityMv instanceof LocalMV) {
                            mv = activityMv;
                        } else if (!isLocalMv) {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } catch (LogException e) {
                    if (activityMv instanceof LocalMV) {
                        mv = activityMv;
                    } else if (!isLocalMv) {
                        throw e;
                    }
                }
                // When a download exists but mv is a plain MV, the stored LocalMV takes the
                // current fields through copy and replaces mv. If the download manager has no such
                // record, mv stays as it was.
                if (!(mv instanceof LocalMV) && isLocalMv) {
                    LocalMV localMV = NeteaseMusicApplication.getInstance().getDownloadManager().getMvById(mvId);
                    if (localMV != null) {
                        localMV.copy(mv);
                        mv = localMV;
                    }
                }
                // Reaching this point with mv null, for example after a swallowed error with no
                // stored LocalMV, is turned into a failure so that onLoadError runs.
                if (mv == null) {
                    throw new RuntimeException("");
                }
                // The list always has exactly one row, holding the description string.
                return Arrays.asList(mv.getDesc());
            }

            @Override
            public void onDataLoaded(PagerListView<String> listView, List<String> result) {
                // No ad is requested for a local MV, so its footer stays hidden.
                if (!isLocalMv) {
                    loadAd();
                }
                // The page is a single item, so the pager is told there is nothing more to fetch.
                MvDetailFragment.this.listView.markNoMoreData();
                ((MVActivity) getActivity()).setMvData(mv, isLocalMv);
                updateSubscribeIcon(mv.isSubscribed());
                headerView.setVisibility(View.VISIBLE);
                nameView.setText(mv.getName());
                artistView.setText(getString(R.string.menuViewArtistInfo, mv.getArtistsName()));
                publishTimeView.setText(getString(R.string.publishTime, mv.getPublishTime()));
                playCountView.setText(getString(R.string.playCount2, String.valueOf(mv.getPlayCount())));
                // A count of zero shows the collect label instead of the digit 0.
                subscribeView.setText(mv.getSubCount() == 0 ? getString(R.string.collect) : String.valueOf(mv.getSubCount()));
                int type = mv.getType();
                sourceView.setTag(type);
                // Types 1 and 4 each get a source banner with its own image, title and
                // description; any other type hides the banner. The tag set just above drives the
                // click logging.
                if (type == 1 || type == 4) {
                    if (type == 1) {
                        sourceImageView.setImageURI(Uri.parse("res:///2130838293"));
                        sourceTitleView.setText(R.string.mvSuperFacetoFace);
                        sourceDescView.setText(R.string.mvSuperFacetoFaceDesc);
                    } else {
                        sourceImageView.setImageURI(Uri.parse("res:///2130838289"));
                        sourceTitleView.setText(R.string.mvBehindMusicScene);
                        sourceDescView.setText(R.string.mvBehindMusicSceneDesc);
                    }
                    sourceView.setVisibility(View.VISIBLE);
                } else {
                    sourceView.setVisibility(View.GONE);
                }
                // Runs last so the download icon and the activity's lists reflect the local flag
                // settled during fetchList.
                updateDownloadState();
            }

            @Override
            public void onLoadError(Throwable error) {
                // Nothing is done once the activity is detached or finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Errors change the UI only when the activity has no MV of its own to show. In
                // that case its views are bound anyway, an empty list shows the load-fail message,
                // and API error code 3 also closes the activity.
                if (((MVActivity) getActivity()).getMv() == null) {
                    ((MVActivity) getActivity()).bindViews();
                    if (listView.getRealAdapter().isEmpty()) {
                        listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                    }
                    if (error instanceof ApiException && ((ApiException) error).getCode() == 3) {
                        getActivity().finish();
                    }
                }
            }
        });
        // Without arguments no load starts here.
        if (getArguments() != null) {
            reload(getArguments());
        }
        IntentFilter filter = new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE");
        filter.addAction("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE");
        // Registered on the activity's local broadcast manager and paired with the unregister call
        // in onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, filter);
        return root;
    }

    /**
     * Reflects isLocalMv with the downloaded or the download icon above the label, and tells the
     * activity's pager lists about the mode. Every setLocalMode change that should show on screen
     * is followed by this call.
     */
    private void updateDownloadState() {
        downloadView.setCompoundDrawablesWithIntrinsicBounds(0, isLocalMv ? R.drawable.list_play_icn_dlded : R.drawable.list_play_icn_dld, 0, 0);
        ((MVActivity) getActivity()).notifyPagerListViews(isLocalMv);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
    }

    /**
     * setLoaded(false) clears the list, mv, mvId, the ad, local mode and the banner, so the same
     * fragment can load another MV without showing stale content.
     */
    @Override
    public void setLoaded(boolean loaded) {
        super.setLoaded(loaded);
        if (!loaded) {
            listView.clearData();
            headerView.setVisibility(View.GONE);
            mv = null;
            mvId = 0;
            adInfo = null;
            setLocalMode(false);
            footerView.setVisibility(View.GONE);
            adBannerView.setImageDrawable(null);
        }
    }

    /**
     * Without a loaded MV only a loading toast appears. With a local copy, a delete confirmation
     * is shown, worded differently when isDownloadNeedPoint is set; confirming switches local mode
     * off right away instead of waiting for the list-change broadcast. Otherwise
     * DownloadHelper.downloadMv receives a callback that starts DownloadTask.
     */
    public void onDownloadClick() {
        if (mv == null) {
            PlaybackDialogs.showToastResId(R.string.loading);
            return;
        }
        if (isLocalMv) {
            DialogHelper.showMessageDialog(getActivity(), mv.isDownloadNeedPoint() ? R.string.delete_mv_q_withpoint : R.string.delete_mv_q, R.string.delete, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DownloadService.delete(getActivity(), mv.getId());
                    setLocalMode(false);
                    updateDownloadState();
                }
            });
        } else {
            DownloadHelper.downloadMv(getActivity(), mv, new DownloadHelper.DownloadAction() {

                @Override
                public void run() {
                    new DownloadTask(getActivity(), mv).start();
                }
            });
        }
    }

    /**
     * Sharing needs a loaded MV and is skipped when PlaybackDialogs reports sharing as blocked.
     */
    public void onShareClick() {
        LogWriter.logEvent("");
        if (mv != null && !PlaybackDialogs.isShareBlocked(getActivity())) {
            new ShareDialog(getActivity(), mv, 5, null).show();
        }
    }

    /**
     * Subscribing happens at once. Unsubscribing asks first: with a local copy the dialog carries
     * a checkbox, and its value decides whether the downloaded file is deleted after a successful
     * unsubscribe. Without a local copy it is a plain confirmation.
     */
    public void onSubscribeClick() {
        if (mv != null && !PlaybackDialogs.isSubscribeBlocked(getActivity())) {
            if (!mv.isSubscribed()) {
                subscribe(false);
            } else if (isLocalMv) {
                DialogHelper.showCheckDialog(getActivity(), R.string.unsubscribe_mv_q, mv.isDownloadNeedPoint() ? R.string.deleteLocalMVFileSameTimeWithPotin : R.string.deleteLocalMVFileSameTime, new DialogHelper.CheckCallback() {
                    @Override
                    public void onChecked(boolean deleteFile) {
                        subscribe(deleteFile);
                        LogWriter.logEvent("");
                    }
                }, R.string.unsubscribe, R.string.cancel, false);
            } else {
                DialogHelper.showMessageDialog(getActivity(), R.string.unsubscribe_mv_q, R.string.unsubscribe, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subscribe(false);
                        LogWriter.logEvent("");
                    }
                });
            }
        }
    }

    /**
     * The single place that changes isLocalMv; it also mirrors the value into MVActivity when
     * attached to one. The instanceof test is false for a null activity, so a detached fragment
     * only updates the field.
     */
    private void setLocalMode(boolean isLocalMv) {
        this.isLocalMv = isLocalMv;
        if (getActivity() instanceof MVActivity) {
            ((MVActivity) getActivity()).setDownloadFlag(isLocalMv);
        }
    }

    /**
     * Runs MvSubscribeTask on the current mv. Result type 1 refreshes the subscribe UI and, when
     * deleteFile is set, removes the download; any other result leaves the UI as it is.
     */
    private void subscribe(final boolean deleteFile) {
        new MvSubscribeTask(getActivity(), mv, new CollectTask.CollectCallback() {
            @Override
            public void onResult(int resultType) {
                if (isActivityGone()) {
                    return;
                }
                if (resultType == 1) {
                    refreshSubscribeState();
                    if (deleteFile) {
                        DownloadService.delete(getActivity(), mv.getId());
                    }
                }
            }
        }, true).start();
    }

    /**
     * Reads the count and the subscribed flag straight from mv, so callers update mv first, as
     * DownloadTask does. The first time the MV ends up subscribed, a hint dialog appears and
     * firstSuscribeMv is stored as false, which skips the hint from then on.
     */
    private void refreshSubscribeState() {
        if (mv != null) {
            subscribeView.setText(mv.getSubCount() == 0 ? getString(R.string.collect) : String.valueOf(mv.getSubCount()));
            ((MVActivity) getActivity()).setPlayingState(mv.isSubscribed());
            updateSubscribeIcon(mv.isSubscribed());
            if (AppPreferences.getPreferences().getBoolean("firstSuscribeMv", true)) {
                if (mv.isSubscribed()) {
                    DialogHelper.showSimpleDialog(getActivity(), R.string.mvSubscribed, R.string.manageMvInMyMusic);
                    DeviceUtils.commitPreferences(AppPreferences.getPreferences().edit().putBoolean("firstSuscribeMv", false));
                }
            }
        }
    }

    /**
     * The subscribed icon is used as it is. The outline icon is tinted with the night colour in
     * night mode and with the theme's icon colour otherwise; index 1 of getCompoundDrawables is
     * the top drawable set just before.
     */
    private void updateSubscribeIcon(boolean subscribed) {
        final boolean nightMode = isNightMode();
        if (subscribed) {
            subscribeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_play_icn_faved, 0, 0);
        } else {
            subscribeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_play_icn_fav, 0, 0);
            ThemeUtils.tintDrawable(subscribeView.getCompoundDrawables()[1], nightMode ? getResources().getColor(R.color.nightY1) : getThemeManager().getIconColor());
        }
    }

    /**
     * Entry point for each load: stores mvId from the arguments, reapplies the activity theme and
     * the footer padding, then starts the DataLoader, which reads mvId.
     */
    @Override
    protected void loadData(Bundle args) {
        mvId = args.getLong(Constants.mvIdKey);
        ((MVActivity) getActivity()).applyTheme();
        updateAdPadding();
        listView.loadData();
    }

    /**
     * Resets all four footer paddings to 13 dp, which also drops any extra top padding
     * AdContainerLayout added during an earlier load.
     */
    private void updateAdPadding() {
        int padding = NeteaseMusicUtils.dpToPx(13);
        footerView.setPadding(padding, padding, padding, padding);
    }

    /**
     * Requests an ad for slot 51 using the MV id and type; mv is non-null here because the only
     * caller is onDataLoaded. adInfo and the footer are set only after the banner bitmap is ready,
     * so an image that never loads keeps the footer hidden. A click handler is attached only when
     * the ad has a non-blank redirect URL, and an empty result leaves the footer hidden.
     */
    private void loadAd() {
        AdCache.getInstance().loadAd(51, this.mvId, mv.getType(), new AdCache.AdCallback(this) {
            @Override
            public void onAd(final Ad ad) {
                if (!isActivityGone() && ad != null) {
                    FrescoImageHelper.setImage(adBannerView, ImageUrlUtils.getThumbnailUrlNoQuality(ad.getImageUrl(),
                            NeteaseMusicUtils.dpToPx(334),
                            adBannerView.getLayoutParams().height),
                            new FrescoImageHelper.LifecycleImageListener(MvDetailFragment.this) {
                                @Override
                                public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                                    adInfo = ad;
                                    footerView.setVisibility(View.VISIBLE);
                                    AdCache.getInstance().reportImpression(ad);
                                    if (StringUtils.isNotBlank(ad.getRedirectUrl())) {
                                        adBannerView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AdCache.getInstance().handleAdClick(getActivity(), ad);
                                            }
                                        });
                                    }
                                }
                            });
                }
            }

            @Override
            public void onEmpty() {

            }
        });
    }

    public static class Constants {
        public static String mvIdKey = "";
    }

    // Footer that grows its top padding so the ad sits at the bottom of a short list
    class AdContainerLayout extends RelativeLayout {
        /**
         * Gap in pixels between this footer's bottom and the parent's bottom, measured in onLayout
         * and consumed by the next onDraw.
         */
        private int extraTopPadding;

        public AdContainerLayout(Context context) {
            super(context);
        }

        /**
         * Compares its own bottom with the parent's bottom. For example, a footer ending at 900 px
         * in a list ending at 1200 px stores 300; a footer at or below the parent's bottom stores
         * 0.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int parentBottom = ((View) getParent()).getBottom();
            if (bottom < parentBottom) {
                extraTopPadding = parentBottom - bottom;
            } else {
                extraTopPadding = 0;
            }
        }

        /**
         * When a gap is pending, it is added to the top padding, cleared, and a new layout is
         * requested instead of drawing in this pass. The taller footer then ends lower, the next
         * layout measures again, and normal drawing resumes once no gap is left.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (extraTopPadding != 0) {
                setPadding(getPaddingLeft(), getPaddingTop() + extraTopPadding, getPaddingRight(), getPaddingBottom());
                extraTopPadding = 0;
                requestLayout();
            } else {
                super.onDraw(canvas);
            }
        }
    }

    /**
     * Renders each description string in a newly built themed text view with 13 dp side and bottom
     * padding and 12 sp grey text; convertView is not reused, and every row reports item id 0.
     */
    class MvDescAdapter extends BaseListAdapter<String> {

        public MvDescAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomThemeTextView view = new CustomThemeTextView(context);
            view.setPadding(NeteaseMusicUtils.dpToPx(13), 0, NeteaseMusicUtils.dpToPx(13), NeteaseMusicUtils.dpToPx(13));
            view.setLineSpacing(NeteaseMusicUtils.dpToPx(6), 1);
            view.setTextColorOriginal(0xff666666);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            view.setText(getItem(position));
            return view;
        }
    }

    class DownloadTask extends NeteaseAsyncTask<Void, Void, int[]> {
        /**
         * The MV passed in by the fragment; onResult changes its subscribed flag and count
         * directly.
         */
        private MV mv;

        public DownloadTask(Context context, MV mv) {
            super(context, "");
            this.mv = mv;
        }

        /**
         * Returns the pair {check code, subscribe code}. Fee MVs, and MVs whose current bitrate is
         * free for point download, skip the server check and count as 200. With 200, an already
         * subscribed MV gets -2 as a marker instead of a subscribe call; otherwise the subscribe
         * response is stored. Any other check code is paired with 0.
         */
        @Override
        protected int[] doInBackground(Void... params) {
            int[] rankAndSubResult = null;

            int result = 200;
            if (!mv.isFeeMv() && !mv.isFreePointCurBitMvDownload()) {
                result = ApiClient.getInstance().checkMvDownload(mv.getId(), "", mv.getCurrentBitrate());
            }

            if (result == 200) {
                rankAndSubResult = new int[] {
                        result,
                        mv.isSubscribed() ? -2 : ApiClient.getInstance().subscribeMv(mv.getId())
                };
            } else {
                rankAndSubResult = new int[] { result, 0 };
            }

            return rankAndSubResult;
        }

        /**
         * Check codes -2, -3 and -4 map to the rank, expired-purchase and download-limit messages;
         * any other code besides 200 is a generic failure. With 200, sub code 1 or -2 lets the
         * download go ahead. For example, an unsubscribed MV with 3 subscribers that gets {200, 1}
         * is marked subscribed, its count becomes 4, the UI refreshes, the collect broadcast goes
         * out and the download starts.
         */
        @Override
        protected void onResult(int[] result) {
            int rankResult = result[0];
            int subResult = result[1];
            if (rankResult != 200) {
                if (rankResult == -2) {
                    PlaybackDialogs.showToastResId(R.string.rankNotEnough);
                } else if (rankResult == -3) {
                    PlaybackDialogs.showToastResId(R.string.purchaseExpired);
                } else if (rankResult == -4) {
                    PlaybackDialogs.showDownloadLimitDialog(context);
                } else {
                    PlaybackDialogs.showToastResId(R.string.operatFail);
                }
            } else {
                if (subResult == 1 || subResult == -2) {
                    if (!mv.isSubscribed()) {
                        mv.setSubscribed(true);
                        mv.setSubCount(mv.getSubCount() + 1);
                        refreshSubscribeState();
                    }

                    // Only a subscription made by this task sends the collect broadcast; the -2
                    // marker for an MV that was already subscribed does not.
                    if (subResult == 1) {
                        CollectTask.sendCollectBroadcast(context, mv, 5);
                    }

                    DownloadService.download(MvDetailFragment.this.getActivity(), mv);
                    LogWriter.logWithArgs("download", new Object[] { "", "", "", MvDetailFragment.this.mv.getId(),
                            "", MvDetailFragment.this.mv.getCurrentBitrate()});
                    PlaybackDialogs.showToastResId(R.string.beginDownloadMV);
                } else {
                    PlaybackDialogs.showToastResId(R.string.operatFail);
                }
            }
        }
    }
}
