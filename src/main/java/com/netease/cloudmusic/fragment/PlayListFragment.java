/*
 * Drives a playlist detail screen: a header chosen by the activity's playlist type (regular
 * playlist, billboard or unknown), a paged track list and a footer of subscriber avatars. Tracks
 * load through a PagerListView.DataLoader whose fetchList runs off the main thread. The first page
 * merges a copy cached by LocalMusicManager with a server sync, and later pages fetch id ranges of
 * up to 1000 tracks. The playList field is the shared model: loadData seeds it from intent extras,
 * the sync methods replace it wholesale, and the adapter, header and operation tasks all read it.
 * User actions such as deleting, reordering, sorting and making a playlist public run in
 * PlayListOperationTask and SortLoadTask, which write their results back into playList, the
 * adapter and the local store.
 */
package com.netease.cloudmusic.fragment;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.EditPlayListActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RelativePeopleActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.PlaylistMusicAdapter;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException2;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.MusicExtraInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.DeleteLocalMusicTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.PlaylistSubscribeTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.AnchorTipDialog;
import com.netease.cloudmusic.ui.FlowLayout;
import com.netease.cloudmusic.ui.IndexBar;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PlaylistDraweeView;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.MusicInfoComparator;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PinyinUtils;
import com.netease.cloudmusic.utils.SettingsPrefs;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint({"DefaultLocale", "InflateParams"})
public class PlayListFragment extends PlaylistDetailFragment implements View.OnClickListener {


    // Avatar inside the creator container; loadCreatorFace fills it only for the regular playlist
    // type, and initTitleViews makes it non-clickable.
    private VFaceImage creatorFaceImage;
    // Central model. loadData creates it and fills it from the launch arguments, and fetchList or
    // loadRemotePlayList later swap in the cached or server copy. Many methods dereference it
    // without a null check, so they depend on loadData having run first.
    private PlayList playList;
    // The footer holds up to five subscriber faces plus an entry row that opens the subscriber
    // list. While hidden it also gets a bottom padding of -1000 so that it takes no space.
    private View subscriberFooterView, subscriberEntryView;
    // Per-playlist config read from SettingsPrefs on the first load. When it has a non-null
    // "btnText", the play-all row is relabelled and opens the config's "url" instead of playing.
    private JSONObject extraInfo = null;
    private TextView privatePlaylistNumText;
    private ImageView privateIcon;

    // True when the local copy has an update time, a track update time or any track info. It picks
    // loadMode and makes isBasicInfoChanged compare fields instead of reporting a change.
    private boolean remoteUpdated = false;

    // 私有歌单标志
    private View privateBlockView;

    // Cover
    private ViewGroup playListCoverContainer;
    // Billboard
    private ViewGroup billboardCoverContainer;
    // Sponsor logo on the billboard cover. showAd sets its image and click target, and
    // initCoverViews pulls its top margin up by the top inset.
    private NeteaseMusicSimpleDraweeView billboardTitleSponsor;

    // Inflated from its ViewStub the first time; after that it is only shown or hidden by type.
    private ViewGroup playlistCreatorContainer;

    // Edit button in the description overlay. inflateOverlay keeps it visible and clickable only
    // for the user's own playlists that are not the starred one.
    private TextView editButton;
    private FlowLayout tagsLayout;

    // Inflated from its ViewStub by the first ad and then reused by later ones. resetLoadState
    // hides it so the next playlist starts without an ad.
    private NeteaseMusicSimpleDraweeView headerAdView;

    // Letter index side bar. updateIndexBar enables it only for sort types other than 0.
    private IndexBar indexBar;

    // Set when an ApiException2 escapes fetchList, and cleared by resetLoadState.
    private boolean loadFailed = false;

    @Override
    public MusicListAdapter getAdapter() {
        return getPlayListAdapter();
    }

    public PlayList getPlayList() {
        return playList;
    }

    // Before loadData has built playList, falls back to the id the fragment was opened with.
    public long getPlayListId() {
        return playList != null ? playList.getId() : resourceId;
    }

    // Pushes the current sort type into the list adapter so it can switch its row layout.
    @Override
    public void refreshSortState() {
        if (adapter != null) {
            getPlayListAdapter().setDisplayMode(sortType);
        }
    }

    // When adapter is not yet a PlaylistMusicAdapter, this returns a new adapter that is not
    // attached to the list. Calls made on that adapter do not reach the visible rows.
    public PlaylistMusicAdapter getPlayListAdapter() {
        return adapter != null && adapter instanceof PlaylistMusicAdapter ? (PlaylistMusicAdapter) adapter : new PlaylistMusicAdapter(getActivity());
    }

    // Does nothing while a page is loading, so the views are not refreshed over a load in
    // progress. When online and the list is still empty, it starts the load again.
    @Override
    public void onNetworkChanged(Context context, Intent intent) {
        if (musicList == null || !musicList.isLoading()) {
            refreshViews();
            if (useMainList && musicList != null && musicList.getRealAdapter().isEmpty()) {
                reloadListIfEmpty();
            }
        }
    }

    public HashSet<Long> getSelectedIds() {
        return adapter.getAvailableIds();
    }

    // Takes the edited fields only when the ids match and the type is a regular playlist. The
    // overlay is rebuilt only if it is showing. updateRemote with updateAll false then runs
    // removePlayListTrack in the background for the user's own playlists.
    public void updatePlayList(PlayList newPlayList) {
        if (newPlayList != null && playList != null && newPlayList.getId() == playList.getId()) {
            if (!isUnknownType() && !isBillboardType()) {
                playList.setTags(newPlayList.getTags());
                playList.setName(newPlayList.getName());
                playList.setCoverDocId(newPlayList.getCoverDocId());
                playList.setCoverUrl(newPlayList.getCoverUrl());
                playList.setDescription(newPlayList.getDescription());
                if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                    initOverlayData();
                }
                refreshViews();
                updateRemote(playList, false, null);
            }
        }
    }

    // count is a delta. For example, 3 comments with a delta of -5 gives -2, which is clamped to 0
    // before the header is updated.
    @Override
    public void onCommentCountChanged(String threadId, int count) {
        if (playList != null && String.valueOf(playList.getThreadId()).equals(threadId)) {
            playList.setCommentCount(playList.getCommentCount() + count);
            if (playList.getCommentCount() < 0) {
                playList.setCommentCount(0L);
            }
            setCommentCount(playList.getCommentCount());
        }
    }

    @Override
    public void onResourceShared(long resourceId, int resourceType) {
        // Counts only shares of resource type 0 that carry this playlist's id; any other share
        // leaves the count unchanged.
        if (playList != null && resourceType == 0 && resourceId == playList.getId()) {
            playList.setShareCount(playList.getShareCount() + 1);
            setShareCount(playList.getShareCount());
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the list's pending load before the base teardown, so a late result is not bound
        // to a destroyed view.
        musicList.cancelLoad();
        super.onDestroy();
    }

    public void onProfileUpdated(Profile profile) {
        if (profile != null) {
            long userId = profile.getUserId();
            // A userId of 0 is ignored, and only the creator's alias is updated; other profiles
            // leave the header alone.
            if (playList != null && playList.getCreateUser() != null && userId != 0L
                    && playList.getCreateUser().getUserId() == userId) {
                playList.getCreateUser().setAlias(profile.getAlias());
                if (creatorNameText != null) {
                    creatorNameText.setText(profile.getAliasNone());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header layout must be set before super.onCreateView inflates the header.
        setHeaderLayout(R.layout.playlist_header);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public int getPlaylistType() {
        // Read from the activity on every call, so a setSpecialType call in resetLoadState changes
        // every isXType check at once.
        return getPlayListActivity().getPlayListType();
    }

    public boolean isPlaylistType() {
        return getPlaylistType() == 1;
    }

    public boolean isUnknownType() {
        return getPlaylistType() == -1;
    }

    public boolean isBillboardType() {
        return getPlaylistType() == 2;
    }

    public boolean isPrivacyPlaylist() {
        // Before the model exists, the privacy values come from the activity's launch data.
        return playList != null ? playList.isPrivacyPlaylist() : getPlayListActivity().isPrivate();
    }

    public int getPrivacy() {
        return playList != null ? playList.getPrivacy() : getPlayListActivity().getPrivacyLevel();
    }

    @Override
    protected void initCoverViews() {
        if (!isUnknownType()) {
            if (isPlaylistType()) {
                ViewStub stub = (ViewStub) headerView.findViewById(R.id.playlistCoverContainerViewStub);
                // A null stub means it was inflated earlier; the container may still be present,
                // in which case nothing is re-added.
                if (stub != null) {
                    stub.inflate();
                } else {
                    if (headerView.findViewById(R.id.playListCoverContainer) == null) {
                        View child = getActivity().getLayoutInflater().inflate(R.layout.viewstub_playlist_cover_container, null);
                        infoHeaderPlArea.addView(child, 0,
                                new LinearLayout.LayoutParams(
                                        NeteaseMusicUtils.getDimenPx(R.dimen.playListImgCoverHeight),
                                        NeteaseMusicUtils.getDimenPx(R.dimen.playListImgCoverHeight)));
                    }
                }
                playListCoverContainer = (ViewGroup) headerView.findViewById(R.id.playListCoverContainer);

            } else if (isBillboardType()) {
                ViewStub stub = (ViewStub) headerView.findViewById(R.id.billboardCoverContainerViewStub);
                if (stub != null) {
                    stub.inflate();
                } else {
                    if (headerView.findViewById(R.id.billboardCoverContainer) == null) {
                        View child = getActivity().getLayoutInflater().inflate(R.layout.viewstub_billboard_cover_container, null);
                        headerView.addView(child, 0,
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
                billboardCoverContainer = (ViewGroup) headerView.findViewById(R.id.billboardCoverContainer);
                billboardTitleSponsor = (NeteaseMusicSimpleDraweeView) headerView.findViewById(R.id.billboardTitleSponsor);

                RelativeLayout.LayoutParams params
                        = (RelativeLayout.LayoutParams) billboardTitleSponsor.getLayoutParams();

                // Keeps the left, right and bottom margins and sets top to billboardCoverMarginTop
                // minus the top inset, which keeps the logo at the same spot when the header is
                // drawn under the status bar.
                params.setMargins(params.leftMargin, NeteaseMusicUtils.getDimenPx(R.dimen.billboardCoverMarginTop)
                                - getTopInset(),
                        params.rightMargin, params.bottomMargin);
            }
            super.initCoverViews();
        }
    }

    @Override
    protected void initTitleViews() {
        // Unknown types get no title views. Billboards only look up the update-time text that
        // onViewReady fills.
        if (!isUnknownType()) {
            if (isPlaylistType()) {
                // On a second pass the container already exists and is shown again rather than
                // inflated.
                if (playlistCreatorContainer == null) {
                    ViewStub stub = (ViewStub) headerView.findViewById(R.id.playlistCreatorContainerViewStub);
                    if (stub != null) {
                        stub.inflate();
                    }
                    playlistCreatorContainer = (ViewGroup) headerView.findViewById(R.id.playlistCreatorContainer);
                } else {
                    playlistCreatorContainer.setVisibility(View.VISIBLE);
                }
                // The base title views are created after the container exists, because they are
                // looked up inside it.
                super.initTitleViews();
                creatorFaceImage = (VFaceImage) headerView.findViewById(R.id.creatorFaceImage);
                creatorFaceImage.setClickable(false);

            } else if (isBillboardType()) {
                updateTimeText = (TextView) headerView.findViewById(R.id.musicUpdateTime);
            }
        }
    }

    @Override
    protected void initActionViews() {
        // The base class creates the action blocks first; the private-playlist views below are
        // looked up in that header.
        super.initActionViews();

        privateIcon = (ImageView) headerView.findViewById(R.id.privatePlaylistBtn);
        privatePlaylistNumText = (TextView) headerView.findViewById(R.id.privatePlaylistNum);
        tintTextViews(new TextView[]{privatePlaylistNumText});
        setActionIcons(new int[]{R.drawable.list_detail_icn_privacy}, new ImageView[]{privateIcon});

        privateBlockView = headerView.findViewById(R.id.privatePlayListBlock);
        // Tapping the private block offers to make the playlist public through showPublishDialog.
        privateBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("h171");
                showPublishDialog();
            }
        });

        // Sets the initial block visibility from the current privacy, without animation.
        setLoadingState(getPrivacy(), false);
    }

    // Drops whichever cover container does not match the current type (both containers when the
    // type is unknown), then lets initCoverViews rebuild the matching one.
    protected void removeCoverViews() {
        if (isUnknownType()) {
            if (billboardCoverContainer != null) {
                ((ViewGroup) billboardCoverContainer.getParent()).removeView(billboardCoverContainer);
                billboardCoverContainer = null;
            }
            if (playListCoverContainer != null) {
                ((ViewGroup) playListCoverContainer.getParent()).removeView(playListCoverContainer);
                playListCoverContainer = null;
            }
        } else if (isPlaylistType()) {
            if (billboardCoverContainer != null) {
                ((ViewGroup) billboardCoverContainer.getParent()).removeView(billboardCoverContainer);
                billboardCoverContainer = null;
            }
        } else if (isBillboardType()) {
            if (playListCoverContainer != null) {
                ((ViewGroup) playListCoverContainer.getParent()).removeView(playListCoverContainer);
                playListCoverContainer = null;
            }
        }
        initCoverViews();
    }

    // Shows the creator row only for regular playlists, then reruns initTitleViews so the views
    // match the type.
    protected void updateCreatorView() {
        if (isUnknownType() || isBillboardType()) {
            if (playlistCreatorContainer != null) {
                playlistCreatorContainer.setVisibility(View.GONE);
            }
        } else if (isPlaylistType()) {
            if (playlistCreatorContainer != null) {
                playlistCreatorContainer.setVisibility(View.VISIBLE);
            }
        }
        initTitleViews();
    }

    protected void refreshHeader() {
        if (isUnknownType()) {
        } else if (isPlaylistType()) {

        } else if (isBillboardType()) {

        }
        // Every type ends up in resetHeader; the type branches add nothing of their own.
        resetHeader();
    }

    // The cover and title views were just rebuilt for the new type: clear what the old header
    // showed and apply the blurred background and cover flags to the new views.
    private void resetHeader() {
        for (TextView text : new TextView[]{titleText, creatorNameText, updateTimeText}) {
            // Null checks are needed because, depending on the type, some of these title views
            // were never looked up.
            if (text != null) {
                text.setText("");
            }
        }
        initBlurBackground();
    }

    protected void setLoadingState(int privacy, boolean animate) {
        // Privacy value 10 shows the private block in place of the share and subscribe blocks. Any
        // other value shows share and subscribe and hides the private block.
        if (privacy == 10) {
            privateBlockView.setVisibility(View.VISIBLE);
            shareBlock.setVisibility(View.GONE);
            subscribeBlock.setVisibility(View.GONE);
        } else {
            // Property animators need API 11, so older devices only get the visibility switch.
            // Otherwise, for 300 ms, the private block fades out while the share block fades and
            // scales in from 0, and the parent's LayoutTransition animates the reflow.
            if (animate && !DeviceUtils.isBelowHoneycomb()) {
                LayoutTransition layoutTransition = new LayoutTransition();
                layoutTransition.setDuration(300);
                ((LinearLayout) privateBlockView.getParent()).setLayoutTransition(layoutTransition);
                ObjectAnimator disappearingAnim = ObjectAnimator.ofFloat(privateBlockView, "alpha", 1f, 0f);
                PropertyValuesHolder holderA = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
                PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
                PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
                ObjectAnimator appearingAnim = ObjectAnimator.ofPropertyValuesHolder(shareBlock, holderA, holderX, holderY);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.playTogether(disappearingAnim, appearingAnim);
                set.start();
            }
            // These visibility changes run with or without animation, so the final state does not
            // depend on the animation.
            shareBlock.setVisibility(View.VISIBLE);
            subscribeBlock.setVisibility(View.VISIBLE);
            privateBlockView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initContent(LayoutInflater inflater, View view) {
        // The footer, the empty toast and the subscriber footer are added before setAdapter,
        // because older Android versions do not accept addFooterView after an adapter is set.
        musicList.initFooter();
        setEmptyToast(musicList.getEmptyToast());
        musicList.initEmptyToast();
        subscriberFooterView = inflater.inflate(R.layout.playlist_subscriber, null);
        musicList.addFooterView(subscriberFooterView);
        musicList.setFooterDividersEnabled(false);
        // This assignment is what makes adapter a PlaylistMusicAdapter, so getPlayListAdapter
        // returns the attached instance from here on.
        musicList.setAdapter(adapter = new PlaylistMusicAdapter(getActivity()));
        musicList.initWithFragment(this, listAdapter);
        subscriberEntryView = subscriberFooterView.findViewById(R.id.playListSubscriberView);
        subscriberEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubscribers();
            }
        });
        indexBar = (IndexBar) view.findViewById(R.id.plSortBar);
        indexBar.setTextView((TextView) view.findViewById(R.id.plSortBarText));
        // Actions stay disabled until refreshViews has data to decide them.
        setActionsEnabled(false);
    }

    @Override
    protected void initDataLoader() {
        // fetchList runs on a background thread, and onDataLoaded receives its result on the main
        // thread. loadMode, remoteUpdated, loadedOffset, hasNewTracks and the handoff fields are
        // shared between the two.
        listAdapter = new PagerListView.DataLoader<MusicInfo>() {

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> musics) {
                // A load can finish after the activity is gone; nothing is touched then.
                if (isActivityGone()) {
                    return;
                }
                // An anonymous playlist cannot be viewed while logged out, so the screen is
                // closed.
                if (!NeteaseMusicUtils.isLoggedIn() && playList.isAnonimous()){
                    PlaybackDialogs.showToastRes(getActivity(), R.string.playListAnonimousCantFind);
                    getActivity().finish();
                    return;
                }
                //游客状态，而且本地没有相关歌曲，提示一下
                if (!useMainList && musics != null && musics.size() == 0) {
                    PlaybackDialogs.showToastResId(R.string.localMoreMusicLocalFail);
                }
                // The first page sets up the adapter and the index bar. loadedOffset becomes the
                // part of the first 1000-id block that produced no track. Example: 1200 tracks,
                // 995 loaded, so loadedOffset is 1000 - 995 = 5, and the next page starts at 5 +
                // 995 = 1000.
                if (musicList.isFirstLoad()) {
                    refreshAdapter();
                    scrollToTargetMusic(musicList);
                    updateIndexBar(sortType);
                    if (playList.getMusicCount() > 1000) {
                        loadedOffset = 1000 - getListSize();
                    } else {
                        loadedOffset = playList.getMusicCount() - getListSize();
                    }
                }
                // When every track is in the list, paging stops and the subscriber footer is
                // built, since it sits after the last row.
                if (playList.getMusicCount() <= getListSize()) {
                    listView.markNoMoreData();
                    listView.hideLoadingFooter(true);
                    refreshSubscribers();
                }
                // Ads are requested once per playlist, on the first page: slot 70 for billboards
                // and slot 10 for playlists flagged as ad playlists.
                if (musicList.isFirstLoad()) {
                    if (isBillboardType()) {
                        AdCache.getInstance().loadAd(70, playList.getId(), 0, new AdCache.AdCallback(this) {
                            @Override
                            public void onAd(final Ad ad) {
                                // A null billboard ad is ignored, while onEmpty calls
                                // showAd(null), which draws the default billboard images.
                                if (ad == null || isActivityGone()) {
                                    return;
                                }
                                showAd(ad);
                            }

                            @Override
                            public void onEmpty() {
                                showAd(null);
                            }
                        });
                    } else if (playList.isAdPlaylist()) {
                        AdCache.getInstance().loadAd(10, playList.getId(), 0, new AdCache.AdCallback(this) {
                            @Override
                            public void onAd(final Ad ad) {
                                if (isActivityGone()) {
                                    return;
                                }
                                // The ad image is requested 215 dp wide and playlistAdHeight tall.
                                final int adHeight = getResources().getDimensionPixelSize(R.dimen.playlistAdHeight);
                                AdCache.getInstance().reportImpression(ad);
                                if (headerAdView == null) {
                                    headerAdView = (NeteaseMusicSimpleDraweeView) ((ViewStub) headerView.findViewById(R.id.playListHeaderAd)).inflate();
                                }
                                headerAdView.setNeedApplyNightCover(false);
                                // The ad takes the creator row's place once its bitmap arrives. If
                                // loading fails or no ad is returned, the creator avatar is shown
                                // instead.
                                FrescoImageHelper.loadBitmap(ImageUrlUtils.getThumbnailUrlNoQuality(ad.getImageUrl(), NeteaseMusicUtils.dpToPx(215.0F), adHeight),
                                        new FrescoImageHelper.LifecycleImageListener(PlayListFragment.this) {
                                            @Override
                                            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                                                headerAdView.setImageBitmap(bitmap);
                                                creatorInfoBlock.setVisibility(View.GONE);
                                                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) headerAdView.getLayoutParams();
                                                // Centres the ad within the avatar's height, then
                                                // adds the creator margin. Example: a 120 px face
                                                // and an 80 px ad give (120 - 80) / 2 = 20 px plus
                                                // playListMusicCreatorMarginTop.
                                                param.topMargin = (NeteaseMusicUtils.getDimenPx(R.dimen.playlistUserFaceHeight) - adHeight)
                                                        / 2
                                                        + getResources().getDimensionPixelSize(R.dimen.playListMusicCreatorMarginTop);
                                                headerAdView.setVisibility(View.VISIBLE);
                                                headerAdView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        AdCache.getInstance().handleAdClick(getActivity(), ad);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailureUnchecked(String id, Throwable error) {
                                                loadCreatorFace();
                                            }
                                        });
                            }

                            @Override
                            public void onEmpty() {
                                if (isActivityGone()) {
                                    return;
                                }
                                loadCreatorFace();
                            }
                        });
                    }
                    // The two handoff fields serve only the first-load wait in fetchList. Clearing
                    // them makes later background results go through mainHandler instead.
                    songPrivileges = null;
                    localPlayList = null;
                }
            }

            @Override
            public List<MusicInfo> fetchList() {
                // Runs on the loader's background thread. The first load syncs the whole playlist;
                // later calls fetch the next range of ids.
                List<MusicInfo> result = null;
                if (musicList.isFirstLoad()) {
                    extraInfo = SettingsPrefs.findPlaylistVoteConfig(resourceId);
                    // Reads the local copy for the signed-in user, capped at 1000 tracks.
                    PlayList localPl = LocalMusicManager.getInstance().getPlayList(SessionManager.getInstance().getProfile().getUserId(),
                            playList.getId(), 1000);
                    remoteUpdated = (localPl != null
                            && (localPl.getUpdateTime() != 0 || localPl.getTrackUpdateTime() != 0 || localPl.getTrackInfoMaps().size() != 0));
                    if (remoteUpdated) {
                        playList = localPl;
                        sortType = localPl.getSortType();
                        // Snapshot of the cached basic info, used later by isBasicInfoChanged and
                        // updateSyncState to see what the server changed.
                        basicPlayList = PlayList.buildBasicInfoPlayList(playList);
                    }
                    // loadMode: 0 means offline with a cache, 1 offline without, 2 online
                    // with a cache, 3 online without. Modes 1 and 3 show nothing until the
                    // network step below finishes.
                    if (!useMainList) {
                        loadMode = remoteUpdated ? 0 : 1;
                    } else {
                        loadMode = remoteUpdated ? 2 : 3;
                    }

                    switch (loadMode) {
                        // Offline with a cache: the cached tracks are returned at once and no
                        // network step runs.
                        case 0:
                            // Sorting happens before privileges are resolved and before the list
                            // is returned, so the cached order matches the saved sort type.
                            applySort();
                            return resolvePrivileges(playList.getMusics());
                        // Online with a cache: the cached tracks are shown on the main thread
                        // right away. The method then continues to refresh from the network, and
                        // the refreshed list is returned as the loader's result.
                        case 2:
                            applySort();
                            resolvePrivileges(playList.getMusics());
                            // The adapter must be changed on the main thread, so the cached tracks
                            // are posted there while this thread goes on to the network.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isActivityGone()) {
                                        musicList.getRealAdapter().replaceAll(playList.getMusics());
                                        refreshAdapter();
                                        scrollToTargetMusic(musicList);
                                        updateIndexBar(sortType);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    try {
                        // With a local copy, an incremental sync runs. For the user's own playlist
                        // without a copy, a full update is fetched. For any other playlist, basic
                        // info, privileges and tracks are requested in parallel.
                        if (remoteUpdated) {
                            playList = loadRemotePlayList();
                        } else if (MyMusicFragment.isMyPlaylist(playList.getId())) {
                            playList = loadLocalPlayList();
                        } else {
                            NeteaseAsyncTask.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // The id is captured first, and the result is dropped if the
                                    // user has moved to another playlist meanwhile.
                                    final long currentId = resourceId;
                                    final PlayList playList = ApiClient.getInstance().getPlayListById(currentId);
                                    // During the first load the result goes into localPlayList for
                                    // the wait below. After that it is posted to the main thread
                                    // and applied with a header rebind.
                                    if (playList != null && !isActivityGone() && currentId == resourceId) {
                                        if (PlayListFragment.this.playList != null
                                                && !musicList.isFirstLoad()) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateBasicInfo(playList, true);
                                                    PlayListFragment.this.localPlayList = null;
                                                }
                                            });
                                        } else {
                                            PlayListFragment.this.localPlayList = playList;
                                        }
                                    }
                                }
                            });
                            NeteaseAsyncTask.submit(new Runnable() {
                                @Override
                                public void run() {
                                    final long currentId = resourceId;
                                    // Same handoff as the basic-info request: held in
                                    // songPrivileges during the first load, applied directly to
                                    // the list later.
                                    final LongSparseArray<SongPrivilege> privileges = ApiClient.getInstance().getSongPrivileges(currentId);
                                    if (privileges != null && !isActivityGone() && currentId == resourceId) {
                                        if (PlayListFragment.this.playList != null && !musicList.isFirstLoad()) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updatePrivileges(getMusicList(), privileges);
                                                    PlayListFragment.this.songPrivileges = null;
                                                }
                                            });
                                        } else {
                                            PlayListFragment.this.songPrivileges = privileges;
                                        }
                                    }
                                }
                            });
                            // The track list is fetched on this thread while the two requests
                            // above run.
                            playList = ApiClient.getInstance().fetchPlayList(playList.getId());
                            if (playList != null) {
                                long start = System.currentTimeMillis();
                                // wait for the basic info and privileges requested above
                                while ((songPrivileges == null
                                        || localPlayList == null)
                                        && System.currentTimeMillis() - start < 2000L) {
                                    // Polls every 500 ms for at most 2000 ms. If basic info has
                                    // not arrived by then, updateBasicInfo returns without changes
                                    // because localPlayList is still null.
                                    SystemClock.sleep(500);
                                }
                                updateBasicInfo(localPlayList, false);
                                attachPrivileges(playList.getMusics(), songPrivileges);
                                // Sets hasNewTracks to true inside the call, so updateRemote
                                // stores the full track list for the user's own playlists and the
                                // sort below runs.
                                updateRemote(playList, hasNewTracks = true, null);
                            }
                        }
                        // The sort is applied only when the track set may have changed; an
                        // unchanged cache was already sorted.
                        if (hasNewTracks || hasMoreTracks) {
                            applySort();
                        }
                    } catch (ApiException2 e) {
                        e.printStackTrace();
                        loadFailed = true;
                        throw e;
                    }
                    result = playList != null ? playList.getMusics() : null;
                    // Reads playList, so it must come after the sync has replaced the model.
                    updateSyncState();
                } else {
                    try {
                        // Next page: ids from loadedOffset + currSize up to 1000 further, capped
                        // at the track count. Example: 2500 tracks, offset 5, 995 loaded gives ids
                        // 1000 to 2000.
                        int count = playList.getMusicCount();
                        int currSize = playList.getMusics().size();
                        int startIndex = loadedOffset + currSize;
                        int endIndex = startIndex + 1000;
                        endIndex = count > endIndex ? endIndex : count;
                        List<MusicInfo> loadedMusics = playList.getMusics();
                        List<MusicInfo> newLoadedMusics = loadMusicRange(startIndex, endIndex);
                        // New tracks are appended to the model's list and also returned, so the
                        // pager adds only these rows.
                        loadedMusics.addAll(newLoadedMusics);
                        resolvePrivileges(newLoadedMusics);
                        result = newLoadedMusics;
                    } catch (ApiException2 e) {
                        e.printStackTrace();
                        loadFailed = true;
                        throw e;
                    }
                }
                // When the cover is not being loaded, the result is held back 618 ms on this
                // background thread, so the main thread is not blocked.
                if (!shouldLoadCover()) {
                    NeteaseMusicUtils.logMessage(TAG, ">>>>:sleep for waiting anim");
                    SystemClock.sleep(618);
                }
                return result;
            }

            @Override
            public void onLoadError(Throwable e) {
                showLoadError(e, R.string.playListCantFind);
            }

        };
    }

    private void updateBasicInfo(PlayList remoteInfo, boolean withPlayList) {
        // Copies the counters and the subscribed flag from the separately fetched info. The alias
        // is copied only when not blank, so a missing alias does not clear a known one.
        if (playList != null && remoteInfo != null) {
            if (remoteInfo.getCreateUser() != null && StringUtils.isNotBlank(remoteInfo.getCreateUser().getAlias())) {
                playList.getCreateUser().setAlias(remoteInfo.getCreateUser().getAlias());
            }
            playList.setCommentCount(remoteInfo.getCommentCount());
            playList.setPlayCount(remoteInfo.getPlayCount());
            playList.setShareCount(remoteInfo.getShareCount());
            playList.setBookedCount(remoteInfo.getBookedCount());
            playList.setSubscribed(remoteInfo.isSubscribed());
            // true is passed only from the main-thread post, because rebinding touches views;
            // fetchList passes false.
            if (withPlayList) {
                super.bindPlaylistInfo(playList.getName(), playList.getCreateUser().getAliasNone(),
                        "" + playList.getBookedCount(), "" + playList.getCommentCount(), "" + playList.getShareCount(), null, null);
            }
        }
    }

    private void updateSyncState() {
        // For the user's own playlist, a basic-info change is broadcast as operation 1. If only
        // the cover URL differs from the snapshot, it is broadcast as operation 4. The starred
        // playlist also starts a refresh of starred songs.
        if (playList.isMyPL()) {
            if (isBasicInfoChanged()) {
                MyMusicFragment.sendPlaylistOperate(PlayList.buildBasicInfoPlayList(playList), 1);
            } else if (basicPlayList != null && playList != null && playList.getCoverUrl() != null && !playList.getCoverUrl().equals(basicPlayList.getCoverUrl())) {
                MyMusicFragment.sendPlaylistOperate(PlayList.buildBasicInfoPlayList(playList), 4);
            }
        }
        if (playList.isMyStarPL()) {
            PushService.startStarMusicRefresh(false);
        }
    }

    // Sends a basic copy of the playlist with the given operation code; the public-playlist path
    // uses it with 9.
    private void saveSortType(int modifyType) {
        MyMusicFragment.sendPlaylistOperate(PlayList.buildBasicInfoPlayList(playList), modifyType);
    }

    private PlayList basicPlayList;

    // With no cache or no snapshot, it always reports a change. Otherwise it reports a change if
    // any of the eight compared fields differs.
    private boolean isBasicInfoChanged() {
        return !remoteUpdated || basicPlayList == null || !(
                (playList.getUpdateTime() == basicPlayList.getUpdateTime())
                        && playList.isHighQuality() == basicPlayList.isHighQuality()
                        && playList.getPrivacy() == basicPlayList.getPrivacy()
                        && playList.isSubscribed() == basicPlayList.isSubscribed()
                        && playList.getCommentCount() == basicPlayList.getCommentCount()
                        && playList.getShareCount() == basicPlayList.getShareCount()
                        && playList.getBookedCount() == basicPlayList.getBookedCount()
                        && playList.getPlayCount() == basicPlayList.getPlayCount());
    }

    public void editPlayList() {
        LogWriter.logEvent("h121");
        // A high-quality playlist is locked against editing, and checkHighQualityLocked shows the
        // toast for that case.
        if (!checkHighQualityLocked(getPlayListActivity(), playList.isMyHighQualityPlaylist(), playList.getId())) {
            EditPlayListActivity.start(getActivity(), PlayList.buildBasicInfoPlayList(playList));
        }
    }

    public MusicInfoCallback getDeleteCallback() {
        // Only playlists the user created get a delete callback. Returning null leaves the adapter
        // without a delete action.
        return playList != null && playList.isMyCreatePl() ?
                new MusicInfoCallback() {
                    @Override
                    public void onMusicInfoResult(MusicInfo info) {
                        deleteMusic(info, null);
                    }
                } : null;
    }

    public MusicInfoCallback createDeleteCallback(final BaseManageMusicFragment.DeleteCallback callback) {
        // Same rule as getDeleteCallback, but the caller's callback is told whether the delete
        // succeeded.
        return playList != null && playList.isMyCreatePl() ?
                new MusicInfoCallback() {
                    @Override
                    public void onMusicInfoResult(MusicInfo info) {
                        deleteMusic(info, callback);
                    }
                } : null;
    }

    private void deleteMusic(MusicInfo info, final BaseManageMusicFragment.DeleteCallback deleteCallback) {
        if (!checkHighQualityLocked(getPlayListActivity(), playList.isMyHighQualityPlaylist(), playList.getId())) {
            // The filter id is used because it is the id the operation task compares against.
            long musicId = info.getFilterMusicId();
            final List<Long> musicIds = new ArrayList<Long>();
            musicIds.add(musicId);
            // If the track has a state other than -1, 7 or 9, the dialog offers to delete the file
            // too. Otherwise a plain confirm removes only the entry.
            if (hasPlayableMusic(musicIds)) {
                LogWriter.logEvent("n151");
                DialogHelper.showDeleteConfirm(getActivity(), R.string.makeSureToDeleteMusicFromList,
                        R.string.deleteDownloadFileSameTime, new DialogHelper.CheckCallback() {
                            @Override
                            public void onChecked(boolean checked) {
                                executeOperation(musicIds, checked ? OperationType.OP_DEL_FILE_AND_ITEM
                                        : OperationType.OP_DEL_ITEM_ONLY, deleteCallback);
                            }
                        });
            } else {
                DialogHelper.showMessageDialog(getActivity(), R.string.makeSureToDeleteMusicFromList, R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        executeOperation(musicIds, OperationType.OP_DEL_ITEM_ONLY, deleteCallback);
                    }
                });
            }
        }
    }

    @Override
    public boolean shouldReload(Bundle args) {
        // The transition listener is registered even when nothing reloads.
        initBlurCover();
        long pid = args.getLong("PL_AL_ID");
        long targetMusicId = args.getLong("TARGET_MUSIC_ID", 0);
        boolean reload = false;
        // A new id goes through resetLoadState, which decides whether to reload. The same id with
        // a target track only scrolls, and only once the view exists.
        if (pid != resourceId) {
            reload = resetLoadState(args);
        } else if (targetMusicId != 0 && getView() != null) {
            scrollToMusic(targetMusicId, musicList);
        }
        return reload;
    }

    // The blurred background of a shared-element entrance waits for its end (forceCoverLoad).
    private void initBlurCover() {
        getMusicActivity().setTransitionListener(this);
    }

    @Override
    protected boolean resetLoadState(Bundle args) {
        // Null args reset to type -1 and privacy 0.
        int specialType = args == null ? -1 : args.getInt("PL_SPECIAL_TYPE", -1);
        final int privacy = args == null ? 0 : args.getInt("PL_PRIVACY", 0);
        // The header is rebuilt only when the type changes. The activity's type is set first,
        // because every isXType check below reads it.
        if (getPlaylistType() != specialType) {
            getPlayListActivity().setSpecialType(specialType);
            removeCoverViews();
            updateCreatorView();
            refreshHeader();
            setPrivacy(privacy, false);
        }
        detailIcon.setVisibility(View.GONE);
        if (headerAdView != null) {
            headerAdView.setVisibility(View.GONE);
        }
        // Per-load state is cleared before super.resetLoadState so the next fetchList starts
        // without the previous playlist's flags.
        remoteUpdated = false;
        loadFailed = false;
        extraInfo = null;
        setActionsEnabled(false);
        return super.resetLoadState(args);
    }

    @Override
    protected void loadCover(String coverUrl) {
        if (!isUnknownType()) {
            // The billboard cover comes from showAd, so here only the regular playlist loads a
            // cover, and unknown types load nothing.
            if (isBillboardType()) {

            } else if (isPlaylistType()) {
                super.loadCover(coverUrl);
            }
        }
    }

    // 0 is the playlist's own order. 1, 2 and 3 group tracks by the first pinyin letter of the
    // song, album or singer name, as getPinyinKey shows.
    private int sortType = 0;

    private void showAd(final Ad ad) {
        // With no ad, or with the default ad, the three images come from resource keys saved for
        // this playlist, in order: sponsor logo, cover and blurred background. Both click
        // listeners are cleared.
        if (ad == null || ad.isDefault()) {
            String[] keys = SettingsPrefs.getResourceKeys(getPlayListId());
            FrescoImageHelper.setImage(billboardTitleSponsor, ImageUrlUtils.getCdnUrlFromString(keys[0]));
            FrescoImageHelper.setImage(coverImage, ImageUrlUtils.getCdnUrlFromString(keys[1]));
            FrescoImageHelper.setImageWithCallback(blurBg, ImageUrlUtils.getCdnUrlFromString(keys[2]),
                    new FrescoImageHelper.LifecycleImageListener(this) {
                        @Override
                        public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                            setCoverBackground(bitmap);
                        }
                    });
            billboardTitleSponsor.setOnClickListener(null);
            blurBg.setOnClickListener(null);
        } else {
            // The impression is reported and the logo is made clickable only when the ad has a
            // logo.
            if (StringUtils.isNotBlank(ad.getLogoPicUrl())) {
                AdCache.getInstance().reportImpression(ad);
                FrescoImageHelper.setImage(billboardTitleSponsor, ad.getLogoPicUrl());
                billboardTitleSponsor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logWithType("c536", "adclick", "page", "toplist",
                                "position", "background", "url", ad.getRedirectUrl(), "id", String.valueOf(ad.getId()));
                        AdCache.getInstance().handleAdClick(getActivity(), ad);
                    }
                });
            } else {
                billboardTitleSponsor.setOnClickListener(null);
            }
            FrescoImageHelper.setImage(coverImage, ad.getCoverPicUrl());
            FrescoImageHelper.setImageWithCallback(blurBg, ad.getImageUrl(), new FrescoImageHelper.LifecycleImageListener(this) {
                @Override
                public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                    setCoverBackground(bitmap);
                }
            });
            blurBg.setVisibility(View.VISIBLE);
            // A tap on the background forwards to the logo's click. Without a logo it does
            // nothing, because the logo's listener was set to null.
            blurBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    billboardTitleSponsor.performClick();
                }
            });
        }

        // Runs in both branches, so the background shows whether or not an ad was found.
        blurBg.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadData(Bundle arguments) {
        // The id comes from the activity intent, not from arguments.
        long newId = getActivity().getIntent().getLongExtra("PL_AL_ID", 0);
        // When the id changes, the previous playlist's background is hidden until the new one is
        // drawn.
        if (newId != resourceId) {
            //reset blurBg
            blurBg.setVisibility(View.GONE);
        }
        resourceId = newId;

        // An id of zero or below cannot be loaded, so the screen is closed.
        if (resourceId <= 0) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.playListCantFind);
            getActivity().finish();
        } else {
            // The model is seeded from the launch arguments so the header can show a name,
            // privacy, play count and cover before the network replies.
            if (playList == null) {
                playList = new PlayList();
            }
            playList.setId(resourceId);
            String name = arguments.getString("PL_AL_ID_NAME");
            playList.setName(StringUtils.isBlank(name) ? getString(R.string.headerTitlePlayList) : name);
            playList.setPrivacy(arguments.getInt("PL_PRIVACY", 0));
            playList.setHighQuality(arguments.getBoolean("PL_SELECTED_PLAYLIST", false));
            playList.setPlayCount(arguments.getInt("PL_PLAY_COUNT"));
            playList.setCoverUrl(arguments.getString("PL_AL_URL"));
            super.loadData(arguments);

            if (!isUnknownType()) {
                coverImage.setClickable(false);
            }

            if (isPlaylistType()) {
                getPlayListActivity().setTitle(isPrivacyPlaylist() ? R.string.privatePlaylistTitle : R.string.playlist);
            } else {
                getPlayListActivity().setTitle(null);
            }

            // Each new playlist starts in its own order, with the index bar hidden.
            sortType = 0;
            if (indexBar != null) {
                indexBar.setVisibility(View.GONE);
            }
            getPlayListAdapter().setListPosition(resourceId, 1);
            getPlayListAdapter().setPlayList(playList);

            // Collapses the footer until refreshSubscribers has data for it.
            subscriberFooterView.setVisibility(View.GONE);
            subscriberFooterView.setPadding(subscriberFooterView.getPaddingLeft(), subscriberFooterView.getPaddingTop(),
                    subscriberFooterView.getPaddingRight(), -1000);
            // Starts the load through the DataLoader.
            reloadListIfEmpty();
        }
    }

    // Handoff slots written by the background requests in fetchList and read by its wait loop
    // during the first load.
    private LongSparseArray<SongPrivilege> songPrivileges = null;
    private PlayList localPlayList = null;

    // Runs the subscribe task for this playlist. On a positive result, when deleting was asked
    // for, the playlist is no longer subscribed and ids were given, the downloaded files of those
    // ids are deleted. The list and views are then refreshed.
    private void unsubscribePlayList(final boolean deleteMusics, final HashSet<Long> items) {
        PlaylistSubscribeTask.PlaylistSubscribeCallback callback = new PlaylistSubscribeTask.PlaylistSubscribeCallback() {
            @Override
            public void onResult(int result) {
                if (playList != null && result > 0) {
                    if (deleteMusics && (!playList.isSubscribed() && items != null && items.size() > 0)) {
                        executeOperation(items, OperationType.OP_DEL_FILE_ONLY, null);
                    }
                    if (deleteMusics && items != null && items.size() > 0) {
                        refreshList();
                    }
                    refreshViews();
                }
            }
        };
        new PlaylistSubscribeTask(getActivity(), playList, callback, true, 0, true).executeTask(new Long[]{playList.getId()});
    }

    public boolean hasPlayableMusic(Collection<Long> ids) {
        // States -1, 7 and 9 do not count. The first id with any other state returns true, and a
        // null adapter or empty ids give false.
        if (adapter != null) {
            for (long id : ids) {
                int state = adapter.getState(id);
                if (state != -1 && state != 7 && state != 9) {
                    return true;
                }
            }
        }
        return false;
    }

    // Set by the sync methods and read by fetchList to decide whether the merged tracks need
    // sorting again.
    private boolean hasNewTracks = false;
    private boolean hasMoreTracks = false;

    private void refreshSubscribers() {
        LinearLayout subscriberContainer = (LinearLayout) subscriberFooterView.
                findViewById(R.id.playListSubscriberContainer);
        // The row is rebuilt from scratch on every call.
        subscriberContainer.removeAllViews();
        Profile profile;
        Iterator<Profile> it = playList.getSubscribers().iterator();
        int faceSize = getResources().getDimensionPixelSize(R.dimen.trackDetailLikedPeopleAvatar);
        while (it.hasNext()) {
            profile = it.next();
            VFaceImage faceImage = new VFaceImage(getActivity(), faceSize);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(faceSize, faceSize);
            params.rightMargin = NeteaseMusicUtils.dpToPx(7.0F);
            faceImage.setLayoutParams(params);
            faceImage.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
            final Profile pro = profile;
            faceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("h119");
                    if (!PlaybackDialogs.checkWifiOnly(getActivity())) {
                        ProfileActivity.startWithUserId(getActivity(), pro.getUserId());
                    }
                }
            });
            subscriberContainer.addView(faceImage);
            // Stops after five faces, however many subscribers the model holds.
            if (subscriberContainer.getChildCount() == 5) {
                break;
            }
        }
        // The footer shows only when the playlist has bookings. With one track or fewer it gets a
        // 60 dp top gap; otherwise no gap.
        if (playList.getBookedCount() > 0) {
            subscriberFooterView.setVisibility(View.VISIBLE);
            if(playList!=null&&playList.getMusicCount()<=1) {
                subscriberFooterView.setPadding(subscriberFooterView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(60.0F),
                        subscriberFooterView.getPaddingRight(), 0);
            }else{
                subscriberFooterView.setPadding(subscriberFooterView.getPaddingLeft(), 0,
                        subscriberFooterView.getPaddingRight(), 0);
            }
            if (playList.getBookedCount() > 0) {
                subscriberEntryView.setVisibility(View.VISIBLE);
            } else {
                subscriberEntryView.setVisibility(View.GONE);
            }
        } else {
            subscriberFooterView.setVisibility(View.GONE);
            subscriberFooterView.setPadding(subscriberFooterView.getPaddingLeft(), subscriberFooterView.getPaddingTop(),
                    subscriberFooterView.getPaddingRight(), -1000);
        }
        // Looks the entry view up again from the footer, which is the same lookup initContent
        // made.
        subscriberEntryView = subscriberFooterView.findViewById(R.id.playListSubscriberView);
    }

    private void showEmptyHint() {
        // The user's own empty playlist gets a styled hint, while other playlists get a plain
        // message.
        if (playList.isMyCreatePl()) {
            TextView emptyView = musicList.getEmptyToast().getTextView();
            String emptyHint = getString(R.string.noMusicInMyPlayList);
            final SpannableString spanEmptyHint = new SpannableString(emptyHint);
            int tagIndex = emptyHint.indexOf("[");
            int tagIndexEnd = emptyHint.indexOf("]");
            // The first four characters are styled darker at 16 sp and the rest lighter at 14.6
            // sp. The bracketed part of the string, brackets included, is replaced by an icon, so
            // the string needs a "[" and a "]".
            spanEmptyHint.setSpan(new ForegroundColorSpan(0xff666666), 0, 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanEmptyHint.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.textSize16SP)), 0, 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Drawable drawable = getResources().getDrawable(R.drawable.icn_fav_empty);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            spanEmptyHint.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), tagIndex, tagIndexEnd + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanEmptyHint.setSpan(new ForegroundColorSpan(0xff999999), 4, emptyHint.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanEmptyHint.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.textSize14P6SP)), 4, emptyHint.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding10Dp), emptyView.getPaddingTop(),
                    getResources().getDimensionPixelSize(R.dimen.padding10Dp), emptyView.getPaddingBottom());
            emptyView.setText(spanEmptyHint);
            emptyView.setGravity(Gravity.CENTER);
            // Clears any compound drawables so the icon appears only inside the text.
            emptyView.setCompoundDrawables(null, null, null, null);
        } else {
            musicList.getEmptyToast().setText(R.string.noMusicInOtherPlayList);
        }
    }

    private void refreshViews() {
        // Skipped for the unknown type and before the cover view exists, since the blocks below
        // belong to the typed header.
        if (!isUnknownType() && coverImage != null) {
            if (playList.isMyStarPL()) {
                playList.setName(getString(R.string.iStarMusic));
            }
            // Actions follow the online state, shown by useMainList. A created-then-deleted
            // playlist keeps actions off but leaves the creator row clickable.
            if (useMainList) {
                if (playList.isMyCreateAndDeletePl()) {
                    setActionsEnabled(false);
                    creatorInfoBlock.setEnabled(true);
                    creatorInfoBlock.setClickable(true);
                } else {
                    setActionsEnabled(useMainList);
                }
            } else {
                setActionsEnabled(useMainList);
            }
            playAllArea.setVisibility(musicList.getRealAdapter().isEmpty() ? View.GONE : View.VISIBLE);
            // Download needs at least one track and a playlist that still exists, and is clickable
            // only online.
            if (playList == null || playList.getMusicCount() < 1 || playList.isMyCreateAndDeletePl()) {
                downloadBlock.setClickable(false);
                downloadBlock.setEnabled(false);
            } else {
                downloadBlock.setClickable(useMainList);
                downloadBlock.setEnabled(useMainList);
            }
            if (playList != null && playList.getMusics() != null && playList.getMusics().size() > 0) {
                refreshList();
            }
            // Rebinds the cover, the counters and the buttons from the model.
            onRefresh();
            if (playList.isMyCreatePl()) {
                // On the user's own playlist the subscribe icon is half transparent offline (alpha
                // 127 against 255). It is never clickable here and is enabled only when someone
                // has subscribed.
                subscribeBtn.setImageDrawable(NeteaseMusicUtils.getAlphaDrawable(getResources().getDrawable(R.drawable.list_detail_icn_be_faved), useMainList ? 255 : 127));
                subscribeBlock.setClickable(false);
                subscribeBlock.setEnabled(playList.getBookedCount() > 0);
            } else if (playList.isMySubPl()) {
                setActionIcons(new int[]{R.drawable.list_detail_icn_faved}, new ImageView[]{subscribeBtn});
                subscribeBlock.setClickable(useMainList);
                subscribeBlock.setEnabled(useMainList);
            } else {
                setActionIcons(new int[]{R.drawable.list_detail_icn_fav}, new ImageView[]{subscribeBtn});
                // Another user's playlist can be subscribed only online and only when it has
                // tracks.
                if (useMainList && playList.getMusicCount() > 0) {
                    subscribeBlock.setClickable(true);
                    subscribeBlock.setEnabled(true);
                } else {
                    subscribeBlock.setClickable(false);
                    subscribeBlock.setEnabled(false);
                }
            }
            setPrivacy(playList.getPrivacy(), false);

            if (coverImage != null) {
                // The cover opens details for every playlist except the starred one, and the
                // detail icon follows that.
                coverImage.setClickable(playList.getSpecialType() != PlayList.SPECIAL_TYPE_STAR);
                if (coverImage.isClickable()) {
                    fadeIn(500, new View[]{detailIcon});
                } else {
                    detailIcon.setVisibility(View.GONE);
                }

                // An empty playlist cannot be shared or played.
                if (playList.getMusicCount() == 0) {
                    shareBlock.setEnabled(false);
                    shareBlock.setClickable(false);
                    playAllArea.setVisibility(View.GONE);
                }

                // The menu is rebuilt only while the activity is alive and its options are not
                // locked.
                if (getPlayListActivity() != null && !getPlayListActivity().isFinishing()
                        && !getPlayListActivity().isOptionsLocked()) {
                    getPlayListActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    private void setPrivacy(int privacy, boolean animate) {
        // Applies the privacy to the activity, the model, the menu and the action blocks, in that
        // order.
        getPlayListActivity().setPrivacyMode(privacy);
        if (playList != null) {
            playList.setPrivacy(privacy);
        }
        getPlayListActivity().invalidateOptionsMenu();
        setLoadingState(privacy, animate);
    }

    public static enum OperationType {
        OP_SORT_MANUL, OP_DEL_ITEM_ONLY, OP_DEL_FILE_AND_ITEM, OP_DEL_FILE_ONLY, OP_PRIVACY_PLAYLIST
    }

    // -1 until the first fetchList. After that 0 to 3, as described in fetchList.
    private int loadMode = -1;

    public void onSortChanged(List<Long> sortedIds) {
        // An empty order is ignored, and the change needs a network connection.
        if (!sortedIds.isEmpty()) {
            if (!NeteaseMusicUtils.isNetworkConnected()) {
                PlaybackDialogs.showToastRes(getActivity(), R.string.sortMusicFromPlayListFailByNetwork);
            } else {
                boolean isSortChanged = true;
                // The new order is sent only if it differs from the current one. Example: current
                // [a, b, c] against [a, c, b] mismatches at index 1. A different length, or an
                // exception while comparing, also counts as a change.
                if (playList != null && playList.getMusics() != null
                        && playList.getMusicCount() == sortedIds.size()) {
                    try {
                        int index = 0;
                        boolean mismatch = false;
                        for (long id : sortedIds) {
                            if (playList.getMusics().get(index++).getId() != id) {
                                mismatch = true;
                                break;
                            }
                        }
                        isSortChanged = mismatch;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isSortChanged && !isActivityGone()) {
                    executeOperation(sortedIds, OperationType.OP_SORT_MANUL, null);
                }
            }
        }
    }

    private void refreshAdapter() {
        // For an unknown type the activity gets the loaded playlist and may set a type from it. If
        // the type is still unknown, nothing else is bound. Otherwise the cover and title views
        // are built now.
        if (isUnknownType()) {
            getPlayListActivity().setPlayList(playList);
            if (isUnknownType()) {
                return;
            }
            initCoverViews();
            initTitleViews();
        }
        ((PlaylistMusicAdapter) musicList.getRealAdapter()).setFilterPlayable(useMainList);
        getPlayListAdapter().setPlayList(playList);
        getPlayListAdapter().setSourceProvider(getDeleteCallback());
        showEmptyHint();
        // The empty message shows only when both the model and the adapter have no tracks.
        if (playList != null && playList.getMusics() != null && playList.getMusics().size() == 0
                && musicList.getRealAdapter().isEmpty()) {
            musicList.showEmptyToast();
        } else {
            musicList.hideEmptyToast();
        }
        refreshViews();
    }

    // 歌单转化成公有歌单
    public void showPublishDialog() {
        // Confirming runs the privacy operation with no ids, which executeOperation allows only
        // for this operation type.
        DialogHelper.showSimpleActionDialog(getActivity(), R.string.pubPlaylistDialogTitle, R.string.pubPlaylistDialogContent,
                R.string.pubPlaylistDialogBtn, R.string.cancel, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        LogWriter.logEvent("h1721");
                        if (!PlaybackDialogs.checkNetworkBlocked(getActivity())) {
                            executeOperation(null, OperationType.OP_PRIVACY_PLAYLIST, null);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        LogWriter.logEvent("h1722");
                        super.onNegative(dialog);
                    }
                });
    }

    @Override
    protected void onSubscribeClick() {
        LogWriter.logEvent("h113");
        // Subscribing to one's own playlist is refused with a dialog.
        if (playList.getCreateUser().getUserId() == SessionManager.getInstance().getProfile().getUserId()) {
            DialogHelper.showSimpleDialog(getActivity(), R.string.cantSubscribeOwnPlayList);
        } else if (!PlaybackDialogs.checkNetworkOrLogin(getActivity())) {
            // Unsubscribing asks for confirmation. If the adapter has available ids, a checkbox
            // lets the user also delete their files. A not-yet-subscribed playlist runs the task
            // straight away without deleting anything.
            if (playList.isSubscribed()) { //cancel from subscribe
                LogWriter.logEvent("h1131");
                final HashSet<Long> items = adapter.getAvailableIds();
                if (items.size() > 0) {
                    DialogHelper.showCheckboxDialog(getActivity(), R.string.delete_playlist_q3,
                            R.string.deleteDownloadFileSameTime, new DialogHelper.CheckCallback() {
                                @Override
                                public void onChecked(boolean checked) {
                                    if (checked) {
                                        unsubscribePlayList(true, items);
                                    } else {
                                        unsubscribePlayList(true, null);
                                    }
                                    LogWriter.logEvent("h1134");
                                }
                            }, R.string.unsubscribe, R.string.cancel, false);
                } else {
                    DialogHelper.showMessageDialog(getActivity(), R.string.delete_playlist_q3, R.string.unsubscribe, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unsubscribePlayList(true, null);
                            LogWriter.logEvent("h1134");
                        }
                    });
                }
            } else {
                unsubscribePlayList(false, null);
            }
        }
    }

    public boolean checkMusicsLoaded(boolean checkEmpty) {
        // Returns true when an action should be blocked: the activity is finishing, tracks are not
        // loaded yet, or (with checkEmpty) there are no tracks. The last two cases show a toast.
        boolean loadingCondition = false;
        if (getActivity() == null || getActivity().isFinishing()) {
            loadingCondition = true;
        } else if (playList == null || playList.getMusics() == null) {
            loadingCondition = true;
            PlaybackDialogs.showToastRes(getActivity(), R.string.loading);
        } else if (checkEmpty && playList.getMusics().size() == 0) {
            loadingCondition = true;
            PlaybackDialogs.showToastRes(getActivity(), R.string.noMusicInResouce);
        }
        return loadingCondition;
    }

    @Override
    protected void onShareClick() {
        if (!PlaybackDialogs.checkNetworkBlocked(getActivity()) && !checkMusicsLoaded(false)) {
            LogWriter.logEvent("h115");
            // Shares a basic copy of the playlist rather than the full model.
            PlayList basicList = PlayList.buildBasicInfoPlayList(playList);
            new ShareDialog(getActivity(), basicList, 0, null).show();
        }
    }

    @Override
    protected void onCommentClick() {
        if (!checkMusicsLoaded(false)) {
            LogWriter.logEvent("h114");

            // Passes the creator id and the privacy state along with the playlist id.
            ResourceCommentActivity.startPrivatePlaylist(getActivity(),
                    playList.getCreateUser().getUserId(), playList.getId(), isPrivacyPlaylist());
        }
    }

    @Override
    protected void onPlayAllClick() {
        prepareForPlay();
        if (!checkMusicsLoaded(true)) {
            // With an H5 config, the row opens the configured URL, which may be null, and passes
            // the activity intent along. Errors are only printed.
            if (hasH5Button()) {
                try {
                    String url = null;
                    if (!extraInfo.isNull("url")) {
                        url = extraInfo.getString("url");
                    }
                    LogWriter.logWithArgs("click", "type", "h5", "url", url, "name", "list", "sourceid", "" + resourceId);
                    EmbedBrowserActivity.startWithRedirect(getActivity(), url, getPlayListActivity().getIntent());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                LogWriter.logEvent("h117");
                if (NeteaseMusicUtils.isChannel("baidu")) {
                    LogWriter.logWithArgs("playClick", "resourceId", playList.getId(), "position", -1, "count", playList.getMusicCount(), "type", "playlist");
                }
                // Plays the whole playlist, tagged with its id and the play-source label.
                playPlaylist(new PlayExtraInfo(playList.getId(), getString(R.string.playSourcePlayList),
                        1, getPlayListAdapter().isSpecialPlayList()));
            }
        }
    }

    @Override
    protected void onDownloadClick() {
        if (!checkMusicsLoaded(true)) {
            LogWriter.logEvent("h116");
            DownloadHelper.downloadPlayList(getActivity(), playList, new DownloadHelper.DownloadAction() {
                @Override
                public void run() {
                    refreshViews();
                }
            });
        }
    }

    @Override
    protected void onCreatorClick() {
        LogWriter.logEvent("h112");
        if (!PlaybackDialogs.checkWifiOnly(getActivity())) {
            if (playList == null) {
                PlaybackDialogs.showToastRes(getActivity(), R.string.loadingWait);
            } else if (!NeteaseMusicUtils.isLoggedIn() &&
                    playList.getCreateUser().getUserId() == SessionManager.getInstance().getProfile().getUserId()) {
                LoginActivity.start(getActivity());
            } else {
                ProfileActivity.start(getActivity(), playList.getCreateUser());
            }
        }
    }

    public void openSubscribers() {
        LogWriter.logEvent("h118");
        if (!PlaybackDialogs.checkWifiOnly(getActivity())) {
            // Falls back to resourceId when the model has not been created yet.
            RelativePeopleActivity.startWithPlaylistId(getActivity(), playList != null ? playList.getId() : resourceId, 0);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the overlay's edit button is handled here; every other id goes to super.onClick.
        switch (v.getId()) {
            case R.id.editBtn:
                editPlayList();
                break;
        }
    }

    @Override
    protected void onRefresh() {
        // Skipped when detached, before the model exists, or for the unknown type.
        if (getActivity() != null && isAdded() && playList != null && !isUnknownType()) {
            // The cover is requested at the header's cover size.
            loadCover(ImageUrlUtils.getThumbnailUrlNoQuality(playList.getCoverUrl(),
                    NeteaseMusicUtils.sumDimenPx(new int[]{R.dimen.playListImgCoverWitdh}),
                    NeteaseMusicUtils.getDimenPx(R.dimen.playListImgCoverHeight)));
            super.bindPlaylistInfo(playList.getName(), playList.getCreateUser().getAliasNone(),
                    "" + playList.getBookedCount(), "" + playList.getCommentCount(),
                    "" + playList.getShareCount(), null, null);
            // Fills the creator, subscriber count, buttons and update time once the header is
            // bound.
            onViewReady();
        }
    }

    @Override
    protected void setCreatorName(String name) {
        if (creatorNameText != null) {
            creatorNameText.setText(name);
        }
    }

    @Override
    public void onManageClick() {
        // If pages are still unfetched, all remaining tracks load first (sort type -1) and the
        // manage page opens once they arrive. Otherwise it opens at once.
        if (musicList.hasMoreData()) {
            loadSortedMusics(-1);
        } else {
            ((PlayListActivity) getActivity()).showRootPage();
        }
    }

    @Override
    protected String getCoverSuffix() {
        // Uses the model's cover, or coverUrl when none is loaded, sized for the detail view.
        return ImageUrlUtils.getThumbnailUrlNoQuality(playList != null && playList.getCoverUrl() != null
                        ? playList.getCoverUrl() : coverUrl,
                NeteaseMusicUtils.sumDimenPx(new int[]{R.dimen.playListDetailCoverWidth}),
                NeteaseMusicUtils.sumDimenPx(new int[]{R.dimen.playListDetailCoverHeight}));
    }

    @Override
    protected void initOverlayData() {
        if (playList != null && getActivity() != null && !getActivity().isFinishing()) {
            String desc = playList.getDescription();

            CharSequence tyDesc;
            // A high-quality playlist with a description gets an image-and-text span, and an empty
            // description gets default text.
            if (playList.isHighQuality() && !StringUtils.isBlank(playList.getDescription())) {
                tyDesc = PlaybackDialogs.buildImageTextSpanWithPadding(getActivity(), getString(R.string.playListAllCream),
                        desc.toString(), 9, -1, descText);
            } else if (StringUtils.isBlank(playList.getDescription())) {
                tyDesc = getString(R.string.plDesc1);
            } else {
                tyDesc = playList.getDescription();
            }
            setOverlayTexts(playList.getName(), tyDesc);
            showOverlay();
        }
    }

    @Override
    protected void setOverlayTexts(CharSequence title, CharSequence desc) {
        super.setOverlayTexts(title, desc);
        // Tags are rebuilt on every call. Each tag becomes an 11 sp chip coloured by night mode,
        // and a playlist without tags shows a single "none" label.
        tagsLayout.removeAllViews();
        List<String> tags = playList.getTags();
        int colorTags = getActivity().getResources().getColor(isNightMode() ? R.color.nightY3 :
                R.color.theme_color_fff);
        if (tags != null && tags.size() > 0) {
            for (int i = 0; i < tags.size(); i++) {
                TextView tv = new TextView(getActivity());
                tv.setBackgroundResource(R.drawable.list_detail_tag_dark);
                tv.setPadding(NeteaseMusicUtils.dpToPx(4.0F), 0, NeteaseMusicUtils.dpToPx(4.0F), 0);
                tv.setTextColor(colorTags);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tv.setText(tags.get(i));
                tv.setGravity(Gravity.CENTER);
                tagsLayout.addView(tv);
            }
        } else {
            TextView tv = new TextView(getActivity());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tv.setTextColor(colorTags);
            tv.setText(R.string.none);
            tagsLayout.addView(tv);
        }
    }

    @Override
    public String getTypeName() {
        return "list";
    }

    private void loadCreatorFace() {
        // Only regular playlists have a creator avatar to fill.
        if (isPlaylistType()) {
            creatorFaceImage.loadBadge(playList.getCreateUser().getAuthStatus(), playList.getCreateUser().getAvatarUrl(), playList.getCreateUser().getUserType());
        }
    }

    @Override
    protected void onViewReady() {
        // Ad playlists leave the avatar to the ad callbacks, which load it only when no ad image
        // is shown.
        if (!playList.isAdPlaylist()) {
            loadCreatorFace();
        }
        ((TextView) subscriberFooterView.findViewById(R.id.playListSubNum)).setText(
                getString(R.string.playListSubNum, playList.getBookedCount()));
        updateButtons();

        if (playList.isBillboard()) {
            updateTimeText.setVisibility(View.VISIBLE);
            updateTimeText.setText(getActivity().getResources().getString(R.string.refreshRecently) + DateUtils.formatMonthDay(playList.getUpdateTime()));
        }
        // Keeps resourceId equal to the loaded model's id after a sync has replaced it.
        resourceId = playList.getId();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.playlist_detail;
    }

    @Override
    protected void onSaveCoverClick() {
        LogWriter.logEvent("n163");
        if (playList == null) {
            PlaybackDialogs.showToastResId(R.string.loadingWait);
        } else if (playList.getCoverDocId() == 0) {
            PlaybackDialogs.showToastResId(R.string.downloadFail);
        } else {
            FrescoImageHelper.saveImage(getActivity(), playList.getCoverUrl(),
                    new File(ImageUrlUtils.getImageCachePath(playList.getName() + "_" + playList.getCoverDocId(), false)));
        }
    }

    @Override
    protected void inflateOverlay() {
        // The tag and edit views exist only after the base class inflates the overlay.
        super.inflateOverlay();
        tagsLayout = (FlowLayout) overlayView.findViewById(R.id.playListTagsContainer);
        editButton = (TextView) overlayView.findViewById(R.id.editBtn);
        editButton.setVisibility(View.VISIBLE);
        editButton.setTextColor(NeteaseMusicUtils.getColorWithAlpha(
                getActivity(), isNightMode() ? R.color.nightY3 : R.color.theme_color_fff, 50));
        // Editing is offered only for the user's own playlists, and not for the starred one.
        if (playList.isMyCreatePl()) {
            if (playList.getSpecialType() != PlayList.SPECIAL_TYPE_STAR) {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(this);
            } else {
                editButton.setVisibility(View.GONE);
            }
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCoverClick() {
        LogWriter.logEvent("h111");
        if (!checkMusicsLoaded(false)) {
            // Type 1 opens the cover detail, and other types show the description in a tip
            // anchored to the detail icon.
            if (getPlaylistType() == 1) {
                super.openCoverDetail();
            } else {
                new AnchorTipDialog(getActivity(), detailIcon, playList.getDescription()).show();
            }
        }
    }

    public void updateRemote(final PlayList newList, final boolean updateAll, final LongSparseArray<SongPrivilege> privileges) {
        // Only the user's own playlists are stored locally, on a background task. updateAll syncs
        // the whole track list with privileges; otherwise removePlayListTrack is called.
        if (newList != null && newList.isMyPL()) {
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    if (updateAll) {
                        LocalMusicManager.getInstance().syncPlayListTracks(newList, updateAll,
                                SessionManager.getInstance().getProfile().getUserId(), privileges);
                    } else {
                        LocalMusicManager.getInstance().removePlayListTrack(newList, SessionManager.getInstance().getProfile().getUserId());
                    }
                }
            });
        }
    }

    // Records a playlist item of the given type in the local store on a background task.
    public void addSubscribe(final int type, final long id) {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                LocalMusicManager.getInstance().insertPlayListItem(type, id);
            }
        });
    }

    // Background counterpart of addSubscribe.
    public void removeSubscribe(final int type, final long id) {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                LocalMusicManager.getInstance().removePlayListItem(type, id);
            }
        });
    }

    public void updateTrackOrder(LinkedHashMap<Long, Boolean> tracks) {
        // Stores the new track flags and order locally, for the user's own playlists only.
        if (playList.isMyPL()) {
            LocalMusicManager.getInstance().updatePlayListTrackFlags(playList.getId(), tracks);
        }
    }

    @Override
    public void saveMusicList(List<MusicInfo> musics, LongSparseArray<SongPrivilege> privileges) {
        // Tracks of playlists that are not the user's own are not persisted.
        if (!playList.isMyPL()) {
            NeteaseMusicUtils.logMessage("cloudmusicdb", "不是我的歌单里的歌曲， 不持久化");
        } else {
            super.saveMusicList(musics, privileges);
        }
    }

    public int getSortType() {
        return sortType;
    }

    public void changeSortType(int newType) {
        String ev = "";
        // Each sort type logs its own event. An unknown type logs an empty event name.
        switch (newType) {
            case 0:
                ev = "h11d1";
                break;
            case 1:
                ev = "h11d2";
                break;
            case 2:
                ev = "h11d3";
                break;
            case 3:
                ev = "h11d4";
                break;
        }
        LogWriter.logEvent(ev);
        // Sorting needs loaded tracks. Choosing the current type only shows which sort is active,
        // taken from the plSortType array.
        if (playList == null || playList.getMusics() == null || musicList.getRealAdapter().getCount() == 0) {
            PlaybackDialogs.showToastMessage(getString(R.string.noMusicToSort));
        } else {
            if (sortType != newType) {
                loadSortedMusics(newType);
            } else {
                PlaybackDialogs.showToastMessage(getString(R.string.nowSortTypeSameHint,
                        getResources().getStringArray(R.array.plSortType)[newType]));
            }
        }
    }

    private SortLoadTask sortLoadTask;

    // Only one sort load runs at a time: the previous task is cancelled and its dialog dismissed.
    // A newType of -1 loads every track without sorting, for the manage page.
    private void loadSortedMusics(int newType) {
        if (sortLoadTask != null) {
            sortLoadTask.cancel(true);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
        sortLoadTask = new SortLoadTask(getActivity(), newType);
        sortLoadTask.executeTask(new Void[0]);
    }

    public class SortLoadTask extends NeteaseAsyncTask {

        /**
         * Holds the unsorted tracks so a cancelled task can still show what it loaded.
         */
        private List<MusicInfo> musics;
        private int sortType;

        public SortLoadTask(Context context, int sortType) {
            super(context);
            setFragment(PlayListFragment.this);
            this.sortType = sortType;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onResult(Object result) {
            onMusicsLoaded((List<MusicInfo>) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return loadMusicsInBackground((Void[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears only when pages still have to be fetched; sorting what is already
            // loaded needs none.
            if (musicList.hasMoreData()) {
                showLoading(sortType == -1 ? R.string.plLoadDataManage : R.string.plLoadDataSort);
            }
        }

        @Override
        protected void onTaskCancelled() {
            super.onTaskCancelled();
            // On cancel, the loaded tracks are shown in unsorted order.
            if (musics != null && musics.size() > 0) {
                musicList.getRealAdapter().replaceAll(musics);
            }
        }

        protected List<MusicInfo> loadMusicsInBackground(Void... avoid) {
            List<MusicInfo> loadedInfo;
            if (sortType != -1) {
                // Loads every remaining page first, so the sort covers all tracks and not only the
                // visible ones.
                musics = loadMusics(false);
                List<MusicInfo> sortedMusics = sortMusics(musics, sortType);
                loadedInfo = sortedMusics;
            } else {
                musics = loadMusics(false);
                loadedInfo = musics;
            }
            return loadedInfo;
        }

        protected void onMusicsLoaded(List<MusicInfo> musics) {
            dismissLoading();
            // When the model now holds every track, paging stops.
            if (playList.getMusicCount() <= playList.getMusics().size()) {
                musicList.markNoMoreData();
                musicList.hideLoadingFooter(true);
            }
            // -1 leaves the fragment's sort type unchanged.
            PlayListFragment.this.sortType = sortType != -1 ? sortType : PlayListFragment.this.sortType;
            if (musics == null) {
                PlaybackDialogs.showToastMessage(getString(R.string.operatFail));
            } else {
                if (musics.size() > 0) {
                    musicList.getRealAdapter().replaceAll(musics);
                }

                // The manage load opens the manage page; a real sort updates the index bar and the
                // scroll position.
                if (sortType == -1) {
                    ((PlayListActivity) getActivity()).showRootPage();
                } else {
                    onSortLoaded(sortType);
                }
                addSubscribe(sortType, resourceId);
            }
        }

        @Override
        protected void onError2(Throwable exception) {
            super.onError2(exception);
            dismissLoading();
            PlaybackDialogs.showToastMessage(getString(R.string.operatFail));
        }
    }

    private MaterialDialog loadingDialog = null;

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showLoading(int content) {
        // Reuses a dialog that is already showing. Cancelling it cancels the running sort task.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogHelper.showInputDialog(getActivity(), null, content,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (sortLoadTask != null && sortLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                sortLoadTask.cancel(true);
                            }
                        }
                    }, null);
        }
    }

    // Number of ids skipped so far because no MusicInfo was found. Added to the loaded count, it
    // gives the next page's first index.
    private int loadedOffset = 0;

    private PlayListActivity getPlayListActivity() {
        return (PlayListActivity) getActivity();
    }

    private void updateIndexBar(int sortType) {
        if (indexBar != null) {
            // Sorted views get the side bar, placed below the top inset and above the mini player
            // when that is shown. Custom order hides and disables it.
            if (sortType != 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indexBar.getLayoutParams();
                params.setMargins(params.leftMargin, getTopInset(),
                        params.rightMargin, getPlayListActivity().isMiniPlayerShown() ?
                                musicList.getMiniPlayerBarStubHeight() : 0);
                indexBar.setLayoutParams(params);
                indexBar.setEnabled(true);
                indexBar.setListView(musicList);
            } else {
                indexBar.setVisibility(View.GONE);
                indexBar.setEnabled(false);
            }
        }
    }

    private void onSortLoaded(final int sortType) {
        updateIndexBar(sortType);
        refreshList();
        // Posted so the scroll runs after the list has laid out the new rows.
        musicList.post(new Runnable() {
            @Override
            public void run() {
                // For sorted views, the first track is placed below the header offset plus the
                // random-play row, and the toolbar title is refreshed. Custom order scrolls to the
                // top.
                if (sortType != 0) {
                    int padding = NeteaseMusicUtils.sumDimenPx(new int[]{R.dimen.randomPlayHeight});
                    musicList.setSelectionFromTop(musicList.getHeaderViewsCount(), padding + getHeaderOffset());
                    setToolbarTitle(getToolbar(), getExpandedTitle());
                } else {
                    musicList.setSelection(0);
                }
            }
        });
    }

    private int getHeaderOffset() {
        // KitKat and later use the status bar height; older versions use the action bar height.
        return DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getStatusBarHeight(getActivity()) : NeteaseMusicUtils.getActionBarHeight(getActivity());
    }

    public List<MusicInfo> sortMusics(List<MusicInfo> musics, int sortType) {
        List<MusicInfo> result = null;
        if (musics == null) {
            result = null;
        } else if (sortType != 0) {
            final SparseArray<List<MusicInfo>> musicMaps = new SparseArray<>();
            for (MusicInfo info : musics) {
                String key = getPinyinKey(info, sortType);
                String category;
                int initialOffset;
                boolean isLetter = key.compareTo("A") >= 0 && key.compareTo("Z") <= 0;
                if (isLetter) {
                    category = key;
                    initialOffset = 0;
                } else {
                    category = "*";
                    initialOffset = 'A';
                }

                int index = initialOffset + category.getBytes()[0];
                info.setCategoryChar(category);
                if (musicMaps.get(index) == null) {
                    musicMaps.put(index, new ArrayList<MusicInfo>());
                }
                musicMaps.get(index).add(info);
            }
            result = MusicInfoComparator.sortBySparseArray(sortType, musicMaps);

        } else {
            //custom sort
            List<MusicInfo> sortedList = new ArrayList<MusicInfo>();
            int index = 0;
            // Each track's extra info records its position in the list. Walking trackInfoMaps in
            // insertion order then gives the custom order. Example: list [B, A] with map order A,
            // B makes A.index 1 and B.index 0, so the result is [A, B]. Every track must have an
            // entry in the map.
            for (MusicInfo info : musics) {
                MusicExtraInfo extraInfo = playList.getTrackInfoMaps().get(info.getId());
                extraInfo.index = index++;
            }
            index = musics.size();
            for (Map.Entry<Long, MusicExtraInfo> entry : playList.getTrackInfoMaps().entrySet()) {
                int infoIndex = entry.getValue().index;
                // Map entries whose index is not below the list size are skipped.
                if (index > infoIndex) {
                    sortedList.add(musics.get(infoIndex));
                }
            }
            result = sortedList;
        }
        return result;
    }

    public String getPinyinKey(MusicInfo info, int sortType) {
        String key = "";
        switch (sortType) {
            case 1:
                // The key is cached in the track's extra info. When it is blank, it is computed
                // from the upper-cased first pinyin letter and stored back, so later sorts reuse
                // it.
                key = playList.getTrackInfoMaps().get(info.getId()).mPy;
                break;
            case 2:
                key = playList.getTrackInfoMaps().get(info.getId()).aPy;
                break;
            case 3:
                key = playList.getTrackInfoMaps().get(info.getId()).sPy;
                break;
            default:
                break;
        }
        if (!StringUtils.isNotBlank(key)) {
            switch (sortType) {
                case 1:
                    key = playList.getTrackInfoMaps().get(info.getId()).mPy = PinyinUtils.getPinyinFirstLetter(info.getMusicName()).toUpperCase();
                    break;
                case 2:
                    key = playList.getTrackInfoMaps().get(info.getId()).aPy = PinyinUtils.getPinyinFirstLetter(info.getAlbumName()).toUpperCase();
                    break;
                case 3:
                    key = playList.getTrackInfoMaps().get(info.getId()).sPy = PinyinUtils.getPinyinFirstLetter(info.getSingerName()).toUpperCase();
                    break;
                default:
                    key = playList.getTrackInfoMaps().get(info.getId()).mPy = PinyinUtils.getPinyinFirstLetter(info.getMusicName()).toUpperCase();
                    break;
            }
        }
        return key;
    }

    public List<MusicInfo> loadMoreMusics() {
        // Fetches everything from the current size to the full count in one range.
        List<MusicInfo> newMusics = loadMusicRange(playList.getMusics().size(),
                playList.getMusicCount());
        return resolvePrivileges(newMusics);
    }

    private boolean refreshPending = false;

    public synchronized List<MusicInfo> loadMusics(boolean refreshListWhenComplete) {
        // Synchronized so that overlapping callers do not append the same range twice. The refresh
        // flag is kept for refreshIfNeeded.
        if (musicList.hasMoreData()) {
            refreshPending = refreshListWhenComplete;
            if (playList.getMusics() != null) {
                playList.getMusics().addAll(loadMoreMusics());
            }
        }
        return playList.getMusics();
    }

    private PlayList loadLocalPlayList() {
        LongSparseArray<SongPrivilege> privileges = new LongSparseArray<SongPrivilege>();
        // Full update: a time of 0 and no version map make the server return the whole track list,
        // with privileges written into the sparse array.
        PlayList newList = ApiClient.getInstance().
                fetchPlayListUpdate(playList.getId(), 0L, playList.getUnMatchMusicInfo(), null, privileges);
        attachPrivileges(newList != null ? newList.getMusics() : null, privileges);
        if (newList != null) {
            hasNewTracks = true;
            // The whole list is stored locally.
            updateRemote(newList, true, null);
        }
        return newList;
    }

    // Incremental sync of a playlist that already has a local copy. When offline it returns the
    // cached playlist untouched. Otherwise it sends the server the last track update time plus an
    // id-to-version map of the cached, matched tracks, and merges the reply into a new PlayList
    // that replaces the field.
    private PlayList loadRemotePlayList() {
        if (!useMainList) {
            return playList;
        }
        PlayList tempList = null;
        LinkedHashMap<Long, Integer> trackMap = new LinkedHashMap<Long, Integer>();
        LongSparseArray<SongPrivilege> privileges = new LongSparseArray<SongPrivilege>();
        // The version map covers only non-null tracks that are matched; unmatched ones are sent
        // separately through getUnMatchMusicInfo.
        if (playList != null && playList.getMusics() != null && playList.getMusics().size() != 0) {
            final List<MusicInfo> musics = playList.getMusics();
            for (int i = 0; i < musics.size(); i++) {
                MusicInfo mi = musics.get(i);
                if (mi == null) {
                    continue;
                }
                if (playList.isUnmatchMusic(mi.getId())) {
                    continue;
                }
                trackMap.put(mi.getId(), mi.getVersion());
            }
        }
        tempList = ApiClient.getInstance().fetchPlayListUpdate(resourceId, playList.getTrackUpdateTime(),
                playList.getUnMatchMusicInfo(), trackMap, privileges);
        // On a null reply, the cached playlist stays the result.
        if (tempList == null) {
            return playList;
        }

        // A different track update time means the track list itself changed. Otherwise any
        // returned tracks are updated versions of cached ones.
        hasNewTracks = tempList.getTrackUpdateTime() != playList.getTrackUpdateTime();
        if (!hasNewTracks) {
            hasMoreTracks = tempList.getMusics() != null && tempList.getMusics().size() > 0;
        }
        List<MusicInfo> newMusics;
        // Nothing changed, so the reply keeps the cached tracks, track info and count.
        if (!hasNewTracks && !hasMoreTracks) {
            tempList.setMusics(playList.getMusics());
            tempList.setTrackInfoMaps(playList.getTrackInfoMaps());
            tempList.setMusicCount(playList.getMusicCount());
            newMusics = null;
        } else {
            // At most 1000 ids are kept.
            final int maxCount = tempList.getMusicCount() > 1000 ?
                    1000 : tempList.getMusicCount();
            List<Long> newTrackIds;
            // For updated versions, the cached id order is kept. While it is below the cap, unseen
            // returned ids are appended, each with an extra info at the next index. Otherwise it
            // is cut to the cap.
            if (hasMoreTracks) {
                newTrackIds = playList.getAllIds();
                if (newTrackIds.size() < maxCount) {
                    for (MusicInfo musicInfo : tempList.getMusics()) {
                        if (musicInfo == null || playList.getTrackInfoMaps().containsKey(musicInfo.getId())) {
                            continue;
                        }
                        MusicExtraInfo extraInfo = new MusicExtraInfo();
                        extraInfo.index = playList.getTrackInfoMaps().size();
                        extraInfo.version = musicInfo.getVersion();
                        playList.getTrackInfoMaps().put(musicInfo.getId(), extraInfo);
                        newTrackIds.add(musicInfo.getId());
                    }
                } else {
                    newTrackIds = newTrackIds.subList(0, maxCount);
                }
            } else {
                // For a new track list, the server's id order is used, cut to the cap.
                newTrackIds = tempList.getAllIds().subList(0, maxCount);
            }
            newMusics = tempList.getMusics();
            final List<MusicInfo> localMusics = playList.getMusics();
            final LongSparseArray<MusicInfo> musicSparseArray = new LongSparseArray<MusicInfo>();
            if (newMusics != null && newMusics.size() > 0) {
                for (MusicInfo info : newMusics) {
                    musicSparseArray.put(info.getId(), info);
                }
            }

            // Server entries win. Cached entries the server did not return are kept. A local file
            // keeps its path, wrapped around the server's info.
            if (localMusics != null && localMusics.size() > 0) {
                for (MusicInfo info : localMusics) {
                    MusicInfo remoteInfo = musicSparseArray.get(info.getId());
                    if (remoteInfo == null) {
                        musicSparseArray.put(info.getId(), info);
                    } else {
                        if (info instanceof LocalMusicInfo) {
                            musicSparseArray.put(info.getId(), new LocalMusicInfo(remoteInfo, ((LocalMusicInfo) info).getFilePath()));
                        } else {
                            musicSparseArray.put(info.getId(), remoteInfo);
                        }
                    }
                }
            }
            final List<MusicInfo> infos = new ArrayList<MusicInfo>();
            // The list is built in id order, and ids without any info are left out.
            for (int i = 0; i < newTrackIds.size(); i++) {
                MusicInfo info = musicSparseArray.get(newTrackIds.get(i));
                if (info != null) {
                    infos.add(info);
                }
            }
            tempList.setMusics(infos);
            if (hasMoreTracks) {
                tempList.setTrackInfoMaps(playList.getTrackInfoMaps());
            }
        }

        // The cached sort type survives the swap.
        tempList.setSortType(playList.getSortType());
        playList = tempList;
        attachPrivileges(playList != null ? playList.getMusics() : null, privileges);
        // Changed tracks are stored with privileges. Updated versions also save the returned
        // tracks. An unchanged list with changed basic info stores only that. Otherwise the method
        // saves newMusics, which is null on that path.
        if (hasNewTracks || hasMoreTracks) {
            updateRemote(playList, hasNewTracks, privileges);
            if (hasMoreTracks) {
                saveMusicList(newMusics, privileges);
            }
        } else if (isBasicInfoChanged()) {
            updateRemote(playList, false, privileges);
        } else {
            saveMusicList(newMusics, privileges);
        }
        return playList;
    }

    private void applySort() {
        // Custom order (0) keeps the model's current order.
        if (sortType != 0) {
            List<MusicInfo> sortedMusic = sortMusics(playList.getMusics(), sortType);
            playList.setMusics(sortedMusic);
        }
    }

    private List<MusicInfo> loadMusicRange(int startIndex, int endIndex) {
        List<MusicInfo> newLoadedMusics = new ArrayList<MusicInfo>();
        Map<Long, SongPrivilege> treeMap = new HashMap<Long, SongPrivilege>();
        // An empty or inverted range ends paging and returns an empty list.
        if (endIndex <= startIndex) {
            musicList.markNoMoreData();
        } else {
            List<Long> ids = playList.getAllIds().subList(startIndex, endIndex);
            LinkedHashMap<Long, MusicInfo> musicMap = LocalMusicManager.getInstance().getMusicInfoMap(ids);
            // When online, the server gets each matched id with its cached version (0 when
            // uncached). Its answers overwrite the cached entries, are persisted, and put their
            // privileges into treeMap.
            if (useMainList) {
                LinkedHashMap<Long, Integer> vesionMap = new LinkedHashMap<Long, Integer>();
                Iterator<Map.Entry<Long, MusicInfo>> it = musicMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, MusicInfo> entry = it.next();
                    MusicInfo localInfo = entry.getValue();
                    long songId = entry.getKey();
                    if (playList.isUnmatchMusic(songId)) {
                        continue;
                    }
                    vesionMap.put(songId, localInfo == null ? 0 : localInfo.getVersion());
                }
                List<MusicInfo> result = ApiClient.getInstance().fetchMusicsByMap(vesionMap, treeMap);
                if (result != null) {
                    for (MusicInfo musicInfo : result) {
                        musicMap.put(musicInfo.getId(), musicInfo);
                    }
                    saveMusicList(result, null);
                }
            }
            for (Map.Entry<Long, MusicInfo> entry : musicMap.entrySet()) {
                MusicInfo tmpInfo = entry.getValue();
                if (tmpInfo != null) {
                    // Ids with no info are skipped, and each one moves the offset. Example: 1000
                    // ids of which 3 have no info gives 997 tracks and adds 3 to loadedOffset.
                    tmpInfo.setSp(treeMap.get(tmpInfo.getId()));
                    newLoadedMusics.add(tmpInfo);
                } else {
                    loadedOffset++;
                }
            }
        }
        return newLoadedMusics;
    }

    public void refreshIfNeeded() {
        // Applies a deferred refresh once: the whole model goes into the adapter and onDataLoaded
        // runs again.
        if (refreshPending) {
            refreshPending = false;
            musicList.getRealAdapter().replaceAll(playList.getMusics());
            refreshList();
            listAdapter.onDataLoaded(musicList, playList.getMusics());
        }
    }

    private boolean hasH5Button() {
        // Only a non-null "btnText" enables the H5 row.
        return extraInfo != null
                && !extraInfo.isNull("btnText");
    }

    private void updateButtons() {
        boolean hasH5 = hasH5Button();
        boolean isNight = isNightMode();
        // With an H5 button, the count is hidden, the row takes the configured text and a vote
        // icon, and the manage image becomes a plain arrow. Errors here are swallowed.
        if (hasH5) {
            try {
                String btnText = extraInfo.getString("btnText");
                musicsCountText.setVisibility(View.GONE);
                playAllText.setText(btnText);
                playAllText.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedDrawable(R.drawable.vd_list_icn_vote,
                        getThemeManager().getThemeColor(R.color.normalC1)),
                        null, null, null);
                managePlayListImg.setClickable(false);
                managePlayListImg.setBackground(null);
                managePlayListImg.setImageDrawable(NeteaseMusicApplication.getInstance().getResources().getDrawable(R.drawable.myartist_icn_arr));
            } catch (Throwable t) {

            }
        } else {
            managePlayListImg.setImageDrawable(
                    NeteaseMusicUtils.getStateDrawable(getActivity(),
                            R.drawable.list_icn_mng, -1, -1, R.drawable.list_icn_mng_dis));
            managePlayListImg.setOnClickListener(this);
            musicsCountText.setText(getString(R.string.playListInfoPlayNum, playList.getMusicCount()));
            musicsCountText.setVisibility(View.VISIBLE);
            playAllText.setText(R.string.playAll);
            playAllText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_play, 0, 0, 0);
        }
        // Index 0 of getCompoundDrawables is the left drawable set above. Night mode tints both
        // icons; day mode tints only the H5 icon.
        if (isNight) {
            ThemeUtils.tintDrawable(playAllText.getCompoundDrawables()[0],
                    getThemeManager().getThemeColor(hasH5 ? R.color.nightY1 : R.color.nightY4));
            ThemeUtils.tintDrawable(managePlayListImg.getDrawable(),
                    getThemeManager().getThemeColor(R.color.nightY7));
        } else if (hasH5) {
            ThemeUtils.tintDrawable(playAllText.getCompoundDrawables()[0],
                    getThemeManager().getSecondaryColor());
        }
    }

    public void executeOperation(Collection<Long> ids, OperationType operationType,
                                 BaseManageMusicFragment.DeleteCallback callback) {
        // A given ArrayList is passed on as is, and any other collection is copied.
        if (ids != null && ids.size() != 0) {
            new PlayListOperationTask(getActivity(), playList.getId(),
                    ids instanceof ArrayList ? (ArrayList<Long>) ids : new ArrayList<Long>(ids), operationType, callback)
                    .executeTask(new Void[0]);
        } else {
            // Without ids, only making the playlist public proceeds. The delete variants show a
            // toast and the sort does nothing.
            switch (operationType) {
                case OP_PRIVACY_PLAYLIST:
                    new PlayListOperationTask(getActivity(), playList.getId(), operationType).executeTask(new Void[0]);
                    break;
                case OP_DEL_FILE_AND_ITEM:
                case OP_DEL_ITEM_ONLY:
                    PlaybackDialogs.showToastRes(getActivity(), R.string.noMusicSelectedPrompt);
                    break;
                case OP_DEL_FILE_ONLY:
                    PlaybackDialogs.showToastRes(getActivity(), R.string.noMusicToDel);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This one is to operate manage playlist
     */
    public class PlayListOperationTask extends NeteaseAsyncTask {

        /**
         * Defaults for the privacy constructor, which sets no ids and no callback.
         */
        private OperationType operation = OperationType.OP_DEL_ITEM_ONLY;
        private List<Long> musicIds = new ArrayList<>();
        private long playListId;
        private BaseManageMusicFragment.DeleteCallback callback;
        /**
         * Filled by the five-argument constructor. Ids that have track info are split by
         * isUnmatchMusic, and ids without track info go in neither list.
         */
        private List<Long> matchedIds = new ArrayList<>();
        private List<Long> unmatchedIds = new ArrayList<>();

        @Override
        protected void onResult(Object result) {
            onOperationResult((Integer) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return runOperation((Void[]) params);
        }

        public PlayListOperationTask(Context context, long id, OperationType opType) {
            super(context);
            setFragment(PlayListFragment.this);
            this.playListId = id;
            this.operation = opType;
        }

        public PlayListOperationTask(Context context, long id, List<Long> musicIds,
                                     OperationType opType, BaseManageMusicFragment.DeleteCallback callback) {
            super(context, R.string.operating);
            setFragment(PlayListFragment.this);
            this.playListId = id;
            this.operation = opType;
            this.musicIds = musicIds == null ? this.musicIds : musicIds;
            this.callback = callback;
            // The split uses the model's track info as it stands when the task is created.
            for (long id1 : this.musicIds) {
                if (playList.getTrackInfoMaps().get(id1) != null) {
                    if (playList.isUnmatchMusic(id1)) {
                        unmatchedIds.add(id1);
                    } else {
                        matchedIds.add(id1);
                    }
                }
            }
        }

        protected Integer runOperation(Void... params) {
            int state = -1;
            // -1 signals that there was nothing to do, except for the privacy call, which needs no
            // ids.
            if ((musicIds == null || musicIds.size() == 0) && operation != OperationType.OP_PRIVACY_PLAYLIST) {
                return state;
            }
            switch (operation) {
                case OP_DEL_ITEM_ONLY:
                    state = saveToPlayList();
                    break;
                // The server result comes first. When it is zero or more, 1 is added if the local
                // files were deleted and 0 if that failed.
                case OP_DEL_FILE_AND_ITEM:
                    state = saveToPlayList();
                    if (state >= 0) {
                        state += deleteLocalFiles();
                    }
                    break;
                case OP_DEL_FILE_ONLY:
                    state = deleteLocalFiles();
                    break;
                case OP_SORT_MANUL:
                    // High-quality playlists are not reordered and keep -1.
                    if (!playList.isHighQuality()) {
                        state = reorderTracks();
                    }
                    break;
                case OP_PRIVACY_PLAYLIST:
                    state = ApiClient.getInstance().setPlayListPrivacy(playListId);
                    break;
                default:
                    break;
            }
            return state;
        }

        protected void onOperationResult(Integer code) {
            switch (operation) {
                case OP_DEL_ITEM_ONLY:
                case OP_DEL_FILE_AND_ITEM:
                    // Code -11 gets the high-quality message. Every failure tells the callback
                    // false.
                    if (code < 0) {
                        if (code == -11) {
                            PlaybackDialogs.showToastResId(R.string.highQualityPlaylistCanNotModify);
                        }
                        if (callback != null) {
                            callback.onDeleted(musicIds, false);
                        }
                    } else {
                        // Tracks are removed by filter id and their track info dropped. The count
                        // becomes the remaining track info size, and the remaining entries are
                        // renumbered 0, 1, 2 in map order, which keeps the custom sort valid.
                        List<MusicInfo> oldMusics = playList.getMusics();
                        List<MusicInfo> newMusics = new ArrayList<MusicInfo>();
                        for (MusicInfo info : oldMusics) {
                            if (!musicIds.contains(info.getFilterMusicId())) {
                                newMusics.add(info);
                            }
                        }
                        for (long id : musicIds) {
                            playList.getTrackInfoMaps().remove(id);
                        }
                        adapter.removeStates(musicIds);
                        playList.setMusics(newMusics);
                        playList.setMusicCount(playList.getTrackInfoMaps().size());
                        int i = 0;
                        for (Map.Entry<Long, MusicExtraInfo> entry : playList.getTrackInfoMaps().entrySet()) {
                            entry.getValue().index = i++;
                        }
                        // Custom order replaces the adapter contents. Sorted views remove the rows
                        // in place to keep their letter grouping.
                        if (sortType == 0) {
                            adapter.replaceAll(playList.getMusics());
                        } else {
                            Iterator<MusicInfo> it = adapter.getItems().iterator();
                            while (it.hasNext()) {
                                MusicInfo mi = it.next();
                                if (musicIds != null && musicIds.contains(mi.getId())) {
                                    it.remove();
                                }
                            }
                        }
                        refreshList();
                        if (adapter.getCount() == 0) {
                            musicList.showEmptyToast();
                        }
                        refreshViews();
                        if (callback != null) {
                            callback.onDeleted(musicIds, true);
                        }
                        PlaybackDialogs.showToastRes(getActivity(), R.string.removeMusicFromPlayListSuc);
                    }
                    break;
                case OP_DEL_FILE_ONLY:
                    if (code < 0) {
                        if (callback != null) {
                            callback.onDeleted(musicIds, true);
                        }
                    } else {
                        // The files are gone but the entries remain, so the rows only have their
                        // state reset to -1.
                        adapter.updateStates(musicIds, -1, false);
                        refreshList();
                        PlaybackDialogs.showToastRes(getActivity(), R.string.removeMusicFromPlayListSuc);
                    }
                    break;
                case OP_SORT_MANUL:
                    // 200 means success and shows the new order. Code 514 gets the high-quality
                    // message, and other codes the server message.
                    if (code != 200) {
                        PlaybackDialogs.showToastResId(code != 514 ?
                                R.string.sortMusicFromPlayListFailByServer :
                                R.string.highQualityPlaylistCanNotModify);
                    } else {
                        musicList.getRealAdapter().replaceAll(playList.getMusics());
                        refreshList();
                    }
                    break;
                case OP_PRIVACY_PLAYLIST:
                    // On 200 the block switches to privacy 0 with animation, operation 9 is
                    // broadcast, and the item is removed from the local store.
                    if (code != 200) {
                        PlaybackDialogs.showToastResId(R.string.aliasNameSetFailed);
                    } else {
                        PlaybackDialogs.showToastResId(R.string.playlistPublic);
                        setPrivacy(0, true);
                        saveSortType(9);
                        removeSubscribe(0, resourceId);
                    }
                    break;
                default:
                    break;
            }
        }

        private int reorderTracks() {
            List<MusicInfo> orderedMusics = new ArrayList<>();
            LinkedHashMap<Long, MusicExtraInfo> newMaps = new LinkedHashMap<>();
            // The server is sent only matched ids. On 200, both the track info map and the tracks
            // are rebuilt in musicIds order, each track found through its old index. Example: [x,
            // y, z] reordered to [z, x, y] moves z from index 2 to 0.
            int state = ApiClient.getInstance().sortTracks(matchedIds, playListId);
            if (state == 200) {
                try {
                    for (int i = 0; i < musicIds.size(); i++) {
                        long id = musicIds.get(i);
                        MusicExtraInfo extraInfo = playList.getTrackInfoMaps().get(id);
                        int oldIndex = extraInfo.index;
                        MusicInfo musicInfo = playList.getMusics().get(oldIndex);
                        extraInfo.index = i;
                        orderedMusics.add(musicInfo);
                        newMaps.put(id, extraInfo);
                    }
                    playList.setTrackInfoMaps(newMaps);
                    playList.setMusics(orderedMusics);
                    // Persists the new order locally.
                    updateTrackOrder(playList.getAllIdsInfo());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any mismatch between the ids and the model turns into -1, so the UI does not
                    // show the new order.
                    state = -1;
                }
            }
            return state;
        }

        private int saveToPlayList() {
            int state = 0;
            // Only matched ids go to the server, and a missing "state" parses as -1. With no
            // matched ids the state stays 0.
            if (matchedIds.size() > 0) {
                Map<String, String> map = ApiClient.getInstance().removeTracks(false, matchedIds, null, playListId, null, false, false);
                state = Integer.parseInt(map.get("state") != null ? map.get("state") : "-1");
            }
            if (state >= 0) {
                // Runs only when the server call succeeded or was not needed.
                AddToPlayListActivity.addMusicsToList(musicIds,
                        PlayList.buildBasicInfoPlayList(playList));
            }
            return state;
        }

        private int deleteLocalFiles() {
            boolean state = true;
            try {
                // Deletes the downloaded files of matched ids. Exceptions are caught, so the
                // result is 1 on success and 0 on failure.
                new DeleteLocalMusicTask(context, true).deleteByIds(matchedIds);
            } catch (Exception e) {
                e.printStackTrace();
                state = false;
            }
            return state ? 1 : 0;
        }

    }

    private Toolbar getToolbar() {
        return getPlayListActivity().getToolbarView();
    }

    @Override
    public CharSequence getCollapsedTitle() {
        // Billboards have no collapsed title. Playlists show a private or a regular title.
        return isBillboardType() ? null : NeteaseMusicApplication.getInstance().getString(
                isPrivacyPlaylist() ? R.string.privatePlaylistTitle : R.string.playlistDeailTitle);
    }

    @Override
    public CharSequence getExpandedTitle() {
        // The playlist name, or the collapsed title before the model exists.
        return playList != null ? playList.getName() : getCollapsedTitle();
    }

    public void restoreScrollPosition(Bundle args) {
        // Restores the top position from the list's current scroll offset.
        scrollToTop(musicList.getCurrentScrollY(), false, false);
    }

    /**
     * @param context
     * @param isHighQuality
     * @param playlistId
     * @return is locked
     */
    public static boolean checkHighQualityLocked(Context context, boolean isHighQuality, final long playlistId) {
        // Locks only when checkNetworkBlocked returns false and the playlist is high quality. It
        // then shows a toast and calls removeHighQualityFlag on a background task.
        boolean locked = false;
        if (!PlaybackDialogs.checkNetworkBlocked(context) && isHighQuality) {
            PlaybackDialogs.showToastResId(R.string.highQualityPlaylistCanNotModify);
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    ApiClient.getInstance().removeHighQualityFlag(playlistId);
                }
            });
            locked = true;
        }
        return locked;
    }

    @Override
    protected void loadMore() {
        // Logs the end-of-list event once while loadingMore stays set.
        if (!loadingMore) {
            loadingMore = true;
            LogWriter.logWithType(null, "page",
                    "type", "listend", "id", "" + resourceId);
        }
    }

    @Override
    protected LongSparseArray<SongPrivilege> loadPrivileges(List<MusicInfo> musics) {
        // Fetches privileges for the whole playlist by its id; the musics argument is not used.
        return ApiClient.getInstance().getSongPrivileges(resourceId);
    }

    @Override
    protected void initBlurBackground() {
        // The high-quality flag and play count are set on the cover before the base background is
        // built. A count of 0 leaves the view's count unchanged.
        if (coverImage instanceof PlaylistDraweeView) {
            ((PlaylistDraweeView)coverImage).setPlaylistHighQuality(playList != null
                    ? playList.isHighQuality() : false);
            int playCount = playList != null ? playList.getPlayCount() : 0;
            if (playCount != 0) {
                ((PlaylistDraweeView)coverImage).setPlayCount(playCount);
            }
        }
        super.initBlurBackground();
    }

    @Override
    protected void logCoverSkipped() {
        // Applies the same flags as initBlurBackground when the cover load is skipped.
        super.logCoverSkipped();
        ((PlaylistDraweeView)coverImage).setHighQualityAndPlayCount(playList != null
                ? playList.isHighQuality() : false, playList != null ? playList.getPlayCount() : 0);
    }

}
