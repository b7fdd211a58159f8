/*
 * Shows one user track as a header above its comment list, with a bottom bar for commenting or
 * forwarding. readArguments takes either a full track or a track id plus creator id, prepareLoad
 * fetches or refreshes the track and sets threadId, and on the first comment page onCommentsLoaded
 * builds the header through setupAdapter. onDataPrepared then binds the track and its liked-user
 * avatars into that header. Two broadcast receivers are registered in onCreateView and
 * unregistered in onDestroy; they update the held track in place for like and follow changes and
 * re-bind it. The comment bar and the edit block are swapped so that only one of them is visible.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.adapter.TrackAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.theme.core.CustomThemeManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrackDetailAndCommentFragment extends AbstractCommentFragment {
    /**
     * The track shown in the header: it comes from the arguments or is replaced by prepareLoad,
     * and both receivers change it in place.
     */
    private UserTrack userTrack;
    /**
     * -1 when no id was passed; together with a creatorId other than -1 it makes prepareLoad fetch
     * the whole track by id.
     */
    private long trackId;
    /**
     * View holder read from the header view's tag, reused by every onDataPrepared call to re-bind
     * the track.
     */
    private TrackAdapter.TrackViewHolder trackHolder;
    private TextView likedPeopleText;
    private LinearLayout likedPeopleContainer;
    /**
     * View type worked out once when the header is built and passed to every bind call.
     */
    private int trackType;
    /**
     * Inflated from a stub; shown and hidden opposite to editBlock.
     */
    private View commentActionBar;
    /**
     * The single list header that holds the track view; keeping it lets repeated setupAdapter
     * calls avoid adding a second header.
     */
    private FrameLayout headerContainer;
    private TextView commentText;
    private TextView forwardText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must exist first, since it holds the stub and the editBlock and editText
        // used below.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        commentActionBar = ((ViewStub) v.findViewById(R.id.actionStub)).inflate();

        final View commentButton = commentActionBar.findViewById(R.id.comment);
        commentText = (TextView) commentActionBar.findViewById(R.id.commentText);
        final View forwardButton = commentActionBar.findViewById(R.id.forward);
        final View dividerView = commentActionBar.findViewById(R.id.divider);
        forwardText = (TextView) commentActionBar.findViewById(R.id.forwardText);

        final Activity activity = getActivity();
        CustomThemeManager themeManager = CustomThemeManager.getInstance();
        Resources res = getResources();
        boolean isNight = themeManager.isNightTheme();
        final int bgColor = isNight ? res.getColor(R.color.bottomSheetNormalBackgroundNight) : res.getColor(R.color.bottomSheetNormalBackground);
        final Drawable commonDrawable = isNight ? res.getDrawable(R.drawable.bottom_action_button_night_drawable) : res.getDrawable(R.drawable.bottom_action_button_drawable);
        final int commonTextColor = isNight ? themeManager.getThemeColor(0xff666666) : 0xff666666;
        final int dividerColor = isNight ? themeManager.getThemeColor(0x19000000) : 0x19000000;
        // Index 0 of getCompoundDrawables is the left drawable; in night mode it is tinted in
        // place, so the icon already on the text view changes colour.
        final Drawable commentIcon = commentText.getCompoundDrawables()[0];
        // A Drawable keeps its own state, so the second button needs its own instance:
        // commonDrawable goes to the comment button and this copy, commentBg, goes to the forward
        // button.
        final Drawable commentBg = commonDrawable.getConstantState().newDrawable();
        final Drawable forwardIcon = forwardText.getCompoundDrawables()[0];
        if (isNight) {
            int iconColor = themeManager.getThemeColor(0xff333333);
            ThemeUtils.tintDrawable(commentIcon, iconColor);
            ThemeUtils.tintDrawable(forwardIcon, iconColor);
        }

        commentActionBar.setBackgroundColor(bgColor);
        commentButton.setBackgroundDrawable(commonDrawable);
        commentText.setTextColor(commonTextColor);
        dividerView.setBackgroundColor(dividerColor);
        forwardButton.setBackgroundDrawable(commentBg);
        forwardText.setTextColor(commonTextColor);

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("e147");
                // The bar is hidden before the edit block is shown, so the two are never visible
                // together.
                commentActionBar.setVisibility(View.GONE);
                editBlock.setVisibility(View.VISIBLE);
                // show the keyboard once the edit block has been laid out
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside the task ends the Timer's background thread after its
                        // single run.
                        timer.cancel();
                        Activity activity = getActivity();
                        // The task runs 300 ms later on the Timer thread, when the fragment may
                        // already be detached or its activity finishing.
                        if (activity != null && !activity.isFinishing() && isAdded()) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, 0);
                        }
                    }
                }, 300);
                // Focus is requested at once; only the keyboard waits for the timer.
                editText.requestFocus();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("e146");
                TrackAdapter.TrackInteractHolder.forward(activity, userTrack, -1);
            }
        });

        // Starts with just the action bar showing; loadData opens the edit block again when
        // popKeyboard is set.
        editBlock.setVisibility(View.GONE);

        // Like events arrive through the local broadcast manager and follow changes through a
        // system-wide receiver; onDestroy unregisters each one from the matching manager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(likeReceiver, new IntentFilter("com.netease.cloudmusic.action.LIKE"));
        getActivity().registerReceiver(followReceiver, new IntentFilter(AppConstants.ACTION_FOLLOW_CHANGED));
        return v;
    }

    private BroadcastReceiver likeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                LikeTask.LikeType type = (LikeTask.LikeType) intent.getSerializableExtra("optLikeType");
                // The label carries the comment thread id that is compared with the held track's.
                if (type != null && !StringUtils.isBlank(type.getLabel())) {
                    String threadId = type.getLabel();
                    if (type == LikeTask.LikeType.LikeTrack || type == LikeTask.LikeType.UnLikeTrack) {
                        if (userTrack != null && userTrack.getCommentThreadId() != null && userTrack.getCommentThreadId().equals(threadId)) {
                            // The new state is the inverse of the held one, for both LikeTrack and
                            // UnLikeTrack; the type only decides whether this branch runs.
                            boolean doILiked = !userTrack.isDoILiked();
                            // Example: count 5 and not liked gives 6; liked with count 0 gives 0,
                            // because the decrement is clamped at zero.
                            userTrack.setLikedCount(doILiked ? userTrack.getLikedCount() + 1 : userTrack.getLikedCount() - 1 < 0 ? 0 : userTrack.getLikedCount() - 1);
                            userTrack.setDoILiked(doILiked);
                            if (doILiked) {
                                // Checks that the current user is not already listed, so the
                                // profile is never added twice.
                                boolean isContain = false;
                                for (Profile e : userTrack.getLatestLikedUsers()) {
                                    if (e != null && e.getUserId() == SessionManager.getInstance().getUserId()) {
                                        isContain = true;
                                        break;
                                    }
                                }
                                if (!isContain) {
                                    // Inserted at index 0 so the current user is among the first
                                    // three avatars that showLikedUsers draws.
                                    userTrack.getLatestLikedUsers().add(0, SessionManager.getInstance().getProfile());
                                }
                            } else {
                                // Removing through the iterator allows changing the list while
                                // walking it; only the first matching entry is removed.
                                Iterator<Profile> iterator = userTrack.getLatestLikedUsers().iterator();
                                while (iterator.hasNext()) {
                                    Profile e = iterator.next();
                                    if (e != null && e.getUserId() == SessionManager.getInstance().getUserId()) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
                            // Re-binds the header so the new count, like state and avatars show.
                            onDataPrepared();
                        }
                    }
                }
            }
        }
    };


    /**
     * Updates the author's following flag when a matching profile broadcast names the track's
     * author; a userId of 0 never matches.
     */
    protected BroadcastReceiver followReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final int type = intent.getIntExtra("type", -1);
                final int action = intent.getIntExtra("action", -1);
                if (type == 1 && action == 1) {
                    Profile profile = (Profile) intent.getSerializableExtra("object");
                    if (profile != null) {
                        long userId = profile.getUserId();
                        boolean isFollow = profile.isFollowing();
                        if (userTrack != null && userTrack.getUser() != null && userId != 0 && userTrack.getUser().getUserId() == userId) {
                            userTrack.getUser().setFollowing(isFollow);
                        }
                        onDataPrepared();
                    }
                }
            }
        }
    };

    @Override
    public void loadData(Bundle bundle) {
        super.loadData(bundle);
        // popKeyboard opens the edit block and focuses it straight away, without going through the
        // comment button.
        if (popKeyboard) {
            commentActionBar.setVisibility(View.GONE);
            editBlock.setVisibility(View.VISIBLE);
            editText.requestFocus();
        }
    }

    @Override
    protected void setupAdapter() {
        // The header is created only when there is none yet, either from this fragment or already
        // on the list.
        if (headerContainer == null && listView.getHeaderViewsCount() == 0) {
            headerContainer = new FrameLayout(getActivity());
            listView.addHeaderView(headerContainer);
        }
        if (userTrack != null) {
            // The track view is built only once; later calls reach just the onDataPrepared re-bind
            // below.
            if (headerContainer != null && headerContainer.getChildCount() == 0) {
                trackType = TrackAdapter.getViewType(userTrack);
                View trackView = TrackAdapter.createStandaloneItemView(trackType, getActivity());
                headerContainer.addView(trackView);
                // extraView holds the track view; onDataPrepared and the scroll in
                // onCommentsLoaded read it.
                extraView = trackView;
                extraView.setClickable(false);
                View trackFlagView = extraView.findViewById(R.id.trackFlag);
                if (trackFlagView != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) trackFlagView.getLayoutParams();
                    // Sets only the left margin, to 3dp; the other margins are kept.
                    params.setMargins(NeteaseMusicUtils.dipToPx(3.0F), params.topMargin, params.rightMargin, params.bottomMargin);
                    trackFlagView.setLayoutParams(params);
                }
                // The cast expects the standalone item view's tag to be a TrackViewHolder.
                trackHolder = (TrackAdapter.TrackViewHolder) extraView.getTag();
                View interactView = extraView.findViewById(R.id.trackResourceInteractArea);
                // The minimum height equals the liked-avatar size, so the row fits one line of
                // avatars.
                interactView.setMinimumHeight(NeteaseMusicUtils.getDimensionPixelSum(new int[]{R.dimen.trackDetailLikedPeopleAvatar}));
                ((RelativeLayout.LayoutParams) interactView.getLayoutParams()).topMargin = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.interactPaddingTop) - NeteaseMusicUtils.dipToPx(2.0F);
                likedPeopleText = (TextView) extraView.findViewById(R.id.trackLikedPeopleText);
                likedPeopleText.setVisibility(View.VISIBLE);
                likedPeopleContainer = (LinearLayout) extraView.findViewById(R.id.trackResourceLikedPeopleContainer);
                CustomThemeTextView repostBtn = (CustomThemeTextView) extraView.findViewById(R.id.trackRepostBtn);
                CustomThemeTextView likeBtn = (CustomThemeTextView) extraView.findViewById(R.id.trackLikeBtn);
                // Forwarding is offered by the bottom action bar instead of this button.
                repostBtn.setVisibility(View.GONE);
                DeviceUtils.setBackgroundDrawableKeepPadding(likeBtn, getActivity().getResources().getDrawable(themeManager.isNightTheme() ? R.drawable.btn_white_night_selector : R.drawable.btn_white_oval_selector));
                likeBtn.setPadding(0, NeteaseMusicUtils.dipToPx(5.0F), 0, NeteaseMusicUtils.dipToPx(5.0F));
                LinearLayout.LayoutParams likeBtnParams = (LinearLayout.LayoutParams) likeBtn.getLayoutParams();
                likeBtnParams.setMargins(likeBtnParams.leftMargin, likeBtnParams.topMargin, 0, likeBtnParams.bottomMargin);
                if (extraView.findViewById(R.id.trackRmcdFailContainer) != null) {
                    extraView.findViewById(R.id.trackRmcdFailContainer).setVisibility(View.GONE);
                }
            }
            // Runs even when the header already existed, so each call re-binds the current track.
            onDataPrepared();
        }
    }

    @Override
    protected void onDataPrepared() {
        // Nothing is bound until a track is loaded.
        if (userTrack != null) {
            if (trackHolder instanceof TrackAdapter.UserTrackHolder) {
                ((TrackAdapter.UserTrackHolder) trackHolder).setAvatarSize(NeteaseMusicUtils.getDimensionPixelSize(R.dimen.trackAvatarSizeInDetailPage));
            }
            // Depends on setupAdapter having already set trackHolder and extraView.
            trackHolder.bind(userTrack, trackType);
            // The per-track comment button is hidden because commenting goes through the bottom
            // bar.
            extraView.findViewById(R.id.trackCmtBtn).setVisibility(View.GONE);
            showLikedUsers(userTrack.getLatestLikedUsers());
            extraView.setClickable(false);
            extraView.setPadding(extraView.getPaddingLeft(), extraView.getPaddingTop(), extraView.getPaddingRight(), NeteaseMusicUtils.getDimensionPixelSize(R.dimen.friendNormalContainerPaddingBottom));
            if (extraView.findViewById(R.id.trackRmcdFailContainer) != null) {
                extraView.findViewById(R.id.trackRmcdFailContainer).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void clearData() {

    }

    private void showLikedUsers(List<Profile> latestLikedUsers) {
        // A null or empty list shows the prompt text and an empty avatar row.
        if (latestLikedUsers != null && latestLikedUsers.size() != 0) {
            // Cleared first so that re-binding does not pile up avatars.
            likedPeopleContainer.removeAllViews();
            likedPeopleText.setText(getString(R.string.doLike) + ":");
            int avatarSize = NeteaseMusicUtils.getDimensionPixelSum(new int[]{R.dimen.trackDetailLikedPeopleAvatar});
            // At most three avatars: with 5 likers the first 3 show, with 2 likers both show.
            for (int i = 0; i < Math.min(3, latestLikedUsers.size()); i++) {
                VFaceImage avatarImage = new VFaceImage(getActivity(), avatarSize);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                params.setMargins(0, 0, 0, 0);
                avatarImage.setLayoutParams(params);
                likedPeopleContainer.addView(avatarImage);
                // Final so that each click listener opens the profile of its own avatar.
                final Profile profile = latestLikedUsers.get(i);
                avatarImage.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
                avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(getActivity(), profile);
                    }
                });
            }
        } else {
            likedPeopleText.setText(R.string.ifLikeDoIt);
            likedPeopleContainer.removeAllViews();
        }
    }

    @Override
    protected void readArguments(Bundle arguments) {
        // -1 marks a missing id.
        trackId = arguments.getLong("trackId", -1);
        userTrack = (UserTrack) arguments.getSerializable("friendTrack");

        // The logged id is the track's own id when a track was passed; otherwise it is trackId,
        // which may be -1.
        LogWriter.logWithType(null, "page", new Object[]{
                "type", "event",
                "id", (userTrack != null ? userTrack.getId() + "" : trackId + "")
        });

        if (userTrack != null) {
            creatorId = userTrack.getUserId();
        } else {
            // getLong without a default returns 0 when the key is missing.
            creatorId = arguments.getLong("creatorId");
        }
    }


    @Override
    protected void onCommentsLoaded(PagerListView<CommentListEntry> pagerListView, List<CommentListEntry> data) {
        // Runs only for the first page of comments.
        if (listView.isFirstLoad()) {
            // Builds the header here for a track loaded by id.
            if (trackId != -1 && creatorId != -1) {
                setupAdapter();
            }
            // No scrolling when the keyboard pops, since the edit block is already open for
            // typing.
            boolean scrollToComments = getActivity().getIntent().getBooleanExtra("scrollToCommentZone", false);
            if (scrollToComments && !popKeyboard) {
                // Scrolls by the header's measured height over 1000 ms, bringing the comments near
                // the top.
                int scrollDistance = extraView.getMeasuredHeight();
                listView.smoothScrollBy(scrollDistance, 1000);
            }
        }

        super.onCommentsLoaded(pagerListView, data);
    }

    @Override
    protected void prepareLoad() {
        // With both ids the track is fetched whole; otherwise an existing track is refreshed.
        // Either way threadId is taken from the result.
        if (trackId != -1 && creatorId != -1) {
            userTrack = ApiClient.getInstance().getUserTrack(creatorId, trackId);
            threadId = userTrack.getCommentThreadId();
        } else {
            // With neither ids nor a track nothing is loaded and threadId stays as it was.
            if (userTrack != null) {
                userTrack = ApiClient.getInstance().refreshUserTrack(threadId, 30, userTrack);
                threadId = userTrack.getCommentThreadId();

            }
        }
    }

    @Override
    protected boolean canDismissOnTouch() {
        return true;
    }

    @Override
    protected boolean isShareable() {
        return false;
    }

    @Override
    protected void replyTo(long replyId, String title, int position) {
        super.replyTo(replyId, title, position);
        // A reply opens the edit block in place of the bar.
        commentActionBar.setVisibility(View.GONE);
        editBlock.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSendSuccess() {
        super.onSendSuccess();
        // After sending, the bar comes back and the edit block closes.
        editBlock.setVisibility(View.GONE);
        commentActionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when it closed an open edit block and restored the bar; otherwise it
     * changes nothing.
     */
    public boolean buildThreadId() {
        if (editBlock.getVisibility() == View.VISIBLE) {
            editBlock.setVisibility(View.GONE);
            commentActionBar.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered from the same manager it was registered with in
        // onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(likeReceiver);
        getActivity().unregisterReceiver(followReceiver);
        super.onDestroy();
    }

    /**
     * Both getters return 0 while no track is held.
     */
    public long getTrackUserId() {
        return userTrack != null ? userTrack.getUserId() : 0L;
    }

    public long getTrackId() {
        return userTrack != null ? userTrack.getId() : 0L;
    }
}
