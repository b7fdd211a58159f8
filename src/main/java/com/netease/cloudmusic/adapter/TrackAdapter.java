/*
 * Builds the rows of a feed of user tracks. getView picks one of nine view types per item through
 * getViewType, reuses a row only when isHolderMatch finds the right holder class in its tag, and
 * otherwise builds a new row with createItemView, which stores a TrackViewHolder subclass as the
 * row's tag. The holders form a chain: UserTrackHolder binds the header, ResourceTrackHolder adds
 * message, repost, failure row and interaction bar, and the leaf holders bind the shared resource,
 * pictures, MV, comment or recommendation strip. Every holder reads the adapter's mode through
 * getAdapterMode, and the mode decides which log events are written and which menu options appear.
 * Menu, close and retry actions go through TrackOptTask, which runs a server call or a local
 * removal and reports through toasts and a local broadcast.
 */
package com.netease.cloudmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.ForwardTrackActivity;
import com.netease.cloudmusic.activity.ImageBrowseActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.NotifySettingActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.ShareActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.TrackActivitySearchActivity;
import com.netease.cloudmusic.activity.TrackDetailActivity;
import com.netease.cloudmusic.callback.LoginRequiredClickListener;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.NewForwardData;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.UserTrackPicInfo;
import com.netease.cloudmusic.fragment.BaseManageMusicFragment;
import com.netease.cloudmusic.module.poststatus.PostStatusManager;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.module.update.UpgradeHelper;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.ArtistSubscribeTask;
import com.netease.cloudmusic.task.CollectTask;
import com.netease.cloudmusic.task.FollowUserTask;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.ArtistHorizontalScrollView;
import com.netease.cloudmusic.ui.DrawableCenterTextView;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.GIFImage;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.dialog.ChoiceItem;
import com.netease.cloudmusic.ui.dialog.DialogCallbacks;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The type parameter lets pages keep their own UserTrack subclasses in the list. Items are added
 * and read through BaseListAdapter's addItems and getItem, and every row is bound by the
 * TrackViewHolder kept in the row view's tag. This adapter is also the reference that holders hand
 * to TrackOptTask, so close and report actions can remove a track or refresh the list.
 */
public class TrackAdapter<T extends UserTrack> extends BaseListAdapter<T> {
    /**
     * Shared sizes are read once when the class loads and used by every holder. containerPadding
     * pads the box around forwarded content and is subtracted on both sides in getTextWidth for
     * forward-style rows; oneDp is the gap between pictures in bindPics.
     */
    private static int containerPadding = NeteaseMusicUtils.getDimen(R.dimen.trackMainContainerPadding);
    private static int oneDp = NeteaseMusicUtils.dp2px(1.0F);
    /**
     * Captured once at class load, so contentWidth, getTextWidth and the activity card never see a
     * later change of the display width.
     */
    private static int screenWidth = NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    /**
     * Width left for a row's content after the two margin dimensions are subtracted from the
     * screen width; for example a 1080 px screen with margins summing to 150 px gives 930 px.
     * getTextWidth, getContentTextWidth and ActivityTrackHolder all build on this value.
     */
    private static int contentWidth = screenWidth - NeteaseMusicUtils.sumDimens(new int[]{R.dimen.findPageNormalPading, R.dimen.trackAvatarMargin});
    /**
     * Used as the thin top, left and bottom padding around album covers in bindResourceItem.
     */
    public static int thinLineWidth = NeteaseMusicUtils.dp2px(0.33f);
    /**
     * Read by every holder through getAdapterMode. Mode 1 is the only mode in which logEvent
     * writes, modes 1 and 5 enable logTrackEvent, mode 2 selects the check-in retry, mode 4
     * enables forward styling and the at-message play source, and mode 5 changes the more menu and
     * the hashtag handling of messages.
     */
    public int mode = 1;

    /** addItems under the name the friends' tracks page calls. */
    public void appendItems(List<T> items) {
        addItems(items);
    }
    /**
     * Context given to the constructor; getView passes it to createItemView, so every row holder
     * built by this adapter launches activities and dialogs with it.
     */
    protected Context context2;
    private PagerListView listView;

    /**
     * Base of every row holder. createItemView stores the holder as the row view's tag, and
     * getView later casts that tag back and calls bind, so a holder must cope with being bound
     * again to a different track.
     */
    public static abstract class TrackViewHolder {
        View itemView;
        TrackAdapter adapter;
        Context context;

        public void setAdapter(TrackAdapter adapter) {
            this.adapter = adapter;
        }

        TrackViewHolder(View view, Context context) {
            itemView = view;
            this.context = context;
        }

        /**
         * Returns -1 when the holder has no adapter, as with rows from createStandaloneItemView.
         * No mode check in this class matches -1, so such rows write no logs and take the default
         * branches, for example the more menu's non-mode-5 options.
         */
        int getAdapterMode() {
            return adapter == null ? -1 : adapter.getMode();
        }

        /**
         * Called from getView each time the row is displayed, recycled holders included; any view
         * state one track sets conditionally has to be reset or overwritten for the next track.
         */
        public abstract void bind(UserTrack track, int position);
    }

    /**
     * Binds the header of user tracks: avatar, nickname, action text, time, follow button and more
     * menu. The show flags start true and stay as last set, since holders are reused; the setters
     * and ResourceTrackHolder.bindWithFlags are the only ways they change.
     */
    public static abstract class UserTrackHolder extends TrackViewHolder {
        /**
         * Refreshed from the theme manager at the start of each bind, then read by the follow
         * button, the recommendation flag, the backgrounds and the interaction bar during the same
         * bind.
         */
        boolean night;
        protected boolean showUser = true;
        protected boolean showAction = true;
        protected boolean showDetailClick = true;
        protected boolean showMoreBtn = true;
        protected boolean showActionText = true;
        VFaceImage avatar;
        TextView userName;
        CustomThemeTextView followBtn;
        TextView userAction;
        TextView timeInfo;
        TextView simpleHeaderName;
        ImageView moreBtn;
        View actionContainer;

        /**
         * Looks up the header views once per inflated row. userName and moreBtn are used right
         * away, so every layout given to a UserTrackHolder subclass needs the trackUserName and
         * trackMoreBtn ids.
         */
        UserTrackHolder(View view, Context context) {
            super(view, context);
            avatar = (VFaceImage) view.findViewById(R.id.trackCreatorAvatar);
            userName = (TextView) view.findViewById(R.id.trackUserName);
            // The name's background is built from the current theme color here, once per row view;
            // later binds do not rebuild it.
            userName.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(NeteaseMusicApplication.getInstance(), null,
                    new ColorDrawable(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.theme_color_c8_ccc)), null, null));
            followBtn = (CustomThemeTextView) view.findViewById(R.id.trackFollowBtn);
            userAction = (TextView) view.findViewById(R.id.trackUserAction);
            timeInfo = (TextView) view.findViewById(R.id.trackTimeInfo);
            simpleHeaderName = (TextView) view.findViewById(R.id.trackSimpleHeaderName);
            moreBtn = (ImageView) view.findViewById(R.id.trackMoreBtn);
            // The more icon is a state drawable built from the normal and pressed drop icons, so
            // pressing it gives feedback without any code in bind.
            moreBtn.setImageDrawable(NeteaseMusicUtils.createStateDrawable(NeteaseMusicApplication.getInstance(),
                    R.drawable.nact_icn_drop, R.drawable.nact_icn_drop_prs, -1,
                    R.drawable.nact_icn_drop_prs));
            actionContainer = view.findViewById(R.id.trackActionContainer);
        }

        public void setShowMore(boolean showMore) {
            this.showMoreBtn = showMore;
        }

        public void setShowActionText(boolean showAction) {
            this.showActionText = showAction;
        }

        /**
         * A size of 0 leaves the avatar's layout params alone but is still passed to the avatar's
         * own setAvatarSize; any other size makes the avatar a square of that many pixels.
         */
        public void setAvatarSize(int size) {
            if (size != 0) {
                ViewGroup.LayoutParams lp = avatar.getLayoutParams();
                lp.height = size;
                lp.width = size;
                avatar.setLayoutParams(lp);
            }
            avatar.setAvatarSize(size);
        }

        /**
         * Loads the avatar from the profile's auth status, avatar URL and user type. Clicking
         * opens the profile page only for users with a nickname and a non-zero id; otherwise the
         * avatar is made non-clickable. A null profile changes nothing.
         */
        void bindUser(final Profile profile, final UserTrack track) {
            if (profile != null) {
                avatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
                if (StringUtils.isBlank(profile.getNickname()) || profile.getUserId() == 0) {
                    avatar.setClickable(false);
                } else {
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The nickname is checked again at click time, which comes after
                            // binding has finished.
                            if (profile != null && StringUtils.isNotBlank(profile.getNickname())) {
                                LogWriter.logEvent("e1117");
                                logClick(getAdapterMode(), "intoPersonalPage", track);
                                ProfileActivity.start(context, profile);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Steps run in this order: impression log, theme lookup, avatar, row click, follow button.
         * bindFollowButton also fills the name, action text, time and more menu, so when
         * showAction is false those views keep what an earlier bind put there.
         */
        @Override
        public void bind(final UserTrack track, int position) {
            logImpress(getAdapterMode(), track);
            night = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme();
            if (showUser)
                bindUser(track.getUser(), track);
            if (showDetailClick) {
                // Posting and failed tracks open no detail page, so the row is made non-clickable.
                // setItemClickListener goes through setOnClickListener, which on Android makes the
                // view clickable again, so binding a normal track later restores the click.
                if (track.isPostFailedTrack() || track.isPostingTrack()) {
                    itemView.setClickable(false);
                } else {
                    setItemClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 31 and 32 are comment tracks, 36 is an artist track
                            if (track.getType() == UserTrack.TYPE.TYPE_SHARE_COMMENT || track.getType() == UserTrack.TYPE.TYPE_RCMD_COMMENT) {
                                logEvent(getAdapterMode(), "e1131");
                            } else if (track.getType() == UserTrack.TYPE.SHARE_ARTIST) {
                                logEvent(getAdapterMode(), "e1133");
                            }
                            logClick(getAdapterMode(), "intoDetailpage", track);

                            // The last argument is 3 in every startForResult call in this class.
                            TrackDetailActivity.startForResult(context, track, 3);
                        }
                    });
                }
            }
            if (showAction)
                bindFollowButton(track, position);
        }


        /**
         * Turns the header into a single title line for rows that are not by a user: the action
         * area, more button, follow button and time are hidden and simpleHeaderName is shown.
         * Nothing here shows those views again; callers set the title text and icon afterwards. An
         * impression is logged only when doLog is true.
         */
        public void bindSimpleHeader(UserTrack track, int position, boolean doLog) {
            if (doLog)
                logImpress(getAdapterMode(), track);
            actionContainer.setVisibility(View.GONE);
            moreBtn.setVisibility(View.GONE);
            followBtn.setVisibility(View.GONE);
            timeInfo.setVisibility(View.GONE);
            simpleHeaderName.setVisibility(View.VISIBLE);
        }


        /**
         * Header for a track shown on an activity page. The row click is first set to open the
         * track's detail and then replaced by clickListener; because setItemClickListener ignores
         * null, passing null keeps the detail click.
         */
        public void bindActivityHeader(final Profile user, long time, final UserTrack track, String displayName,
                                       View.OnClickListener clickListener) {
            bindUser(user, track);
            followBtn.setVisibility(View.GONE);
            moreBtn.setVisibility(View.GONE);
            moreBtn.setOnClickListener(null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackDetailActivity.startForResult(context, track, 3);
                }
            });

            // Type 3 makes bindUserInfo show the formatted time, and withDate false keeps the date
            // out of it.
            bindUserInfo(user, time, displayName, 3, false, track);
            setItemClickListener(clickListener);
        }

        /**
         * Ignores a null listener, so whatever listener is already set stays in place.
         */
        public void setItemClickListener(View.OnClickListener clickListener) {
            if (itemView != null && clickListener != null) {
                itemView.setOnClickListener(clickListener);
            }
        }

        /**
         * Fills name, action text and time. The action text appears only when showActionText is
         * set and the text is not blank, and is shown followed by a colon. The type picks the time
         * label: 3 formats the given time, 1 and 2 show the posting string, 4 the failure string,
         * and other values leave the old text. Activity tracks of activity type 4 hide the time. A
         * null profile changes nothing.
         */
        public void bindUserInfo(final Profile profile, long time, String action, int type, boolean withDate, final UserTrack track) {
            if (profile != null) {
                this.userName.setText(profile.getAliasNone());
                this.userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(context, profile);
                    }
                });
                if (userAction != null) {
                    if (showActionText && StringUtils.isNotBlank(action)) {
                        // The action text's left margin is 5 dp for VIP Pro users and 3 dp
                        // otherwise, set on each bind so a recycled row does not keep the other
                        // value.
                        userAction.setVisibility(View.VISIBLE);
                        //适应新的VIP Pro头像
                        ((LinearLayout.LayoutParams)userAction.getLayoutParams()).setMargins(
                                NeteaseMusicUtils.dp2px(profile.isVipPro()?5F:3F), 0, 0, 0 );
                        userAction.setText(action + ":");
                    } else
                        userAction.setVisibility(View.GONE);
                }
                if (timeInfo != null) {
                    if (track.getActivityTrackType() == 4) {
                        timeInfo.setVisibility(View.GONE);
                    } else {
                        // 3: published, 1/2: posting, 4: post failed
                        if (type == 3) {
                            // The date is included only in mode 1 and when withDate is true;
                            // bindFollowButton passes isRcmdTrack as withDate.
                            timeInfo.setText(DateUtils.formatRecentTime(time, getAdapterMode() == 1 && withDate));
                        } else if (type == 2 || type == 1) {
                            timeInfo.setText(NeteaseMusicApplication.getInstance().getString(R.string.trackPosting));
                        } else if (type == 4) {
                            timeInfo.setText(NeteaseMusicApplication.getInstance().getString(R.string.trackPostFailedHint));
                        }
                    }
                }
            }
        }

        /**
         * Builds the more menu at click time. Own tracks get delete; recommended tracks that can
         * be disliked get dislike, no-more and report; mode-5 tracks that cannot be reported get
         * nothing; the rest get report. Tracks sharing music get add-to-play in front of any of
         * these.
         */
        public void bindMoreButton(final UserTrack track) {
            // A hidden button also loses its listener, so a recycled row cannot open a menu for an
            // earlier track.
            if (!showMoreBtn) {
                moreBtn.setVisibility(View.GONE);
                moreBtn.setOnClickListener(null);
            } else {
                moreBtn.setVisibility(View.VISIBLE);
                // A disabled view on Android delivers no clicks, so the listener left from an
                // earlier bind cannot fire while the track is posting.
                if (track.isPostingTrack()) {
                    moreBtn.setEnabled(false);
                } else {
                    moreBtn.setEnabled(true);
                    moreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logEvent(getAdapterMode(), "1137");
                            int[] opts;
                            if (track.isMyTrackAndNotRcmdTrack()) {
                                opts = track.isShareMusicInofTrack() ?
                                        new int[]{R.string.menuAddToPlay, R.string.trackDelete} :
                                        new int[]{R.string.trackDelete};
                            } else if (track.canDisLiskRcmdTrack()) {
                                opts = track.isShareMusicInofTrack() ?
                                        new int[]{R.string.menuAddToPlay, R.string.disLikeTrack, R.string.noMoreRcmdTrack, R.string.reportTrack} :
                                        new int[]{R.string.disLikeTrack, R.string.noMoreRcmdTrack, R.string.reportTrack};
                            } else if (getAdapterMode() == 5 && track.canNotReport()) {
                                opts = track.isShareMusicInofTrack() ? new int[]{R.string.menuAddToPlay} : new int[0];
                            } else {
                                opts = track.isShareMusicInofTrack() ?
                                        new int[]{R.string.menuAddToPlay, R.string.reportTrack} :
                                        new int[]{R.string.reportTrack};
                            }

                            // An empty option list, as in the mode-5 case for a track without
                            // music, shows no dialog at all.
                            if (opts != null && opts.length != 0) {
                                MaterialDialog dialog = DialogHelper.showListDialog(context, null, opts, null, -1,
                                        new DialogCallbacks.ItemSelectListener() {
                                            @Override
                                            public void onSelection(MaterialDialog listDialog, View selectedView, int which, CharSequence text) {
                                                super.onSelection(listDialog, selectedView, which, text);
                                                // the optional "add to play" item shifts the remaining items by one
                                                if (track.isShareMusicInofTrack())
                                                    which--;

                                                // After the decrement, -1 means add-to-play and 0 to
                                                // 2 index the remaining options. Example: a
                                                // dislikable recommendation that shares music lists
                                                // add, dislike, no-more, report; picking report
                                                // gives which 3, decremented to 2, which runs the
                                                // report branch.
                                                if (which == -1) {
                                                    // Adding to the play queue is skipped while
                                                    // BaseManageMusicFragment.isAddToPlayBlocked returns
                                                    // true; the track id, the share source string and
                                                    // the poster's id go along as play extras.
                                                    if (!BaseManageMusicFragment.isAddToPlayBlocked()) {
                                                        PlayControlActivity.addMusicToPlayer(context, track.getShareMusicInfo(), new PlayExtraInfo(track.getId(), context.getString(R.string.playSourceShare),
                                                                3, track.getUserId()));
                                                    }
                                                } else if (which == 0) {
                                                    // Index 0 is the first option after add-to-play.
                                                    // Failed posts are checked first so they are removed
                                                    // locally with OP_DELETE_FAILED rather than by a
                                                    // server call; own tracks are deleted, dislikable
                                                    // recommendations disliked, and any other track,
                                                    // whose only option is report, is reported.
                                                    if (track.isPostFailedTrack()) {
                                                        TrackOptTask.start(context, adapter, TrackOptTask.OP_DELETE_FAILED, track);
                                                    } else if (track.isMyTrackAndNotRcmdTrack()) {
                                                        TrackOptTask.start(context, adapter, TrackOptTask.OP_DELETE, track);
                                                    } else if (track.canDisLiskRcmdTrack()) {
                                                        TrackOptTask.start(context, adapter, TrackOptTask.OP_DISLIKE, track);
                                                    } else {
                                                        TrackOptTask.start(context, adapter, TrackOptTask.OP_REPORT, track);
                                                    }
                                                } else if (which == 1) {
                                                    // Index 1 exists only in the
                                                    // dislikable-recommendation list, where it is the
                                                    // no-more option and opens the notification
                                                    // settings.
                                                    if (track.canDisLiskRcmdTrack())
                                                        NotifySettingActivity.start(context);
                                                } else if (which == 2) {
                                                    // Index 2 is report in the dislikable-recommendation
                                                    // list; recommended comment tracks that carry a
                                                    // comment report the comment instead of the track.
                                                    TrackOptTask.start(context, adapter, track.getType() == UserTrack.TYPE.TYPE_RCMD_COMMENT &&
                                                            track.getComment() != null ?
                                                            TrackOptTask.OP_REPORT_COMMENT :
                                                            TrackOptTask.OP_REPORT, track);
                                                }
                                            }
                                        });
                                // Runs after the dialog is built: for tracks sharing music, item 0
                                // is add-to-play and is disabled while PlayService reports a
                                // program playing.
                                if (track.isShareMusicInofTrack()) {
                                    Object ob = dialog.getListView().getAdapter().getItem(0);
                                    if (ob instanceof ChoiceItem) {
                                        ((ChoiceItem) ob).setDisabled(PlayService.isPlayingProgram());
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * The follow button shows only for recommended tracks by a user whose id is above 0. A
         * followed user gets a non-clickable followed label in grey; otherwise the button shows
         * follow with an add icon in the theme text color. Either way the method ends by binding
         * user info and the more button.
         */
        public void bindFollowButton(final UserTrack track, int position) {
            if (track.isNotRcmdTrack() || track.getUserId() <= 0) {
                followBtn.setVisibility(View.GONE);
            } else {
                followBtn.setVisibility(View.VISIBLE);
                // Background and padding are set before the followed check because both branches
                // need them; the followed branch sets the same background again.
                followBtn.setBackgroundResource(night ?
                        R.drawable.btn_white_night_selector :
                        R.drawable.btn_white_oval_selector);
                followBtn.setPadding(NeteaseMusicUtils.dp2px(8.0F),
                        NeteaseMusicUtils.dp2px(4.67f),
                        NeteaseMusicUtils.dp2px(8.0F),
                        NeteaseMusicUtils.dp2px(4.67f));
                if (track.getUser().isFollowing()) {
                    followBtn.setOnClickListener(null);
                    followBtn.setText(R.string.followed);
                    followBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    followBtn.setBackgroundResource(night ?
                            R.drawable.btn_white_night_selector :
                            R.drawable.btn_white_oval_selector);
                    followBtn.setTextColor(night ? 0xff5d5d63 : 0xff999999);
                    followBtn.setClickable(false);
                } else {
                    followBtn.setText(R.string.follow);
                    followBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nact_btn_icn_add, 0, 0, 0);
                    followBtn.setCompoundDrawablePadding(NeteaseMusicUtils.dp2px(3.0F));
                    followBtn.setTextColorOriginal(NeteaseMusicApplication.getInstance().getThemeManager().getThemeTextColor());
                    followBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logEvent(getAdapterMode(), "e1140");
                            logClick(getAdapterMode(), "follow", track);
                            // FollowUserTask runs only when checkNetworkOrLogin returns false,
                            // with the track's user and user id; this listener does not change the
                            // button itself.
                            if (!PlaybackDialogs.checkNetworkOrLogin(context)) {
                                FollowUserTask task = new FollowUserTask(context, track.getUser(), null);
                                task.doExecute(track.getUserId());
                            }
                        }
                    });
                }
            }
            // The track supplies all of bindUserInfo's inputs: show time as the time, track name
            // as the action text, track state as the type, and isRcmdTrack as withDate.
            bindUserInfo(track.getUser(), track.getShowTime(), track.getTrackName(), track.getTrackState(),
                    track.isRcmdTrack(), track);
            bindMoreButton(track);
        }

    }

    /**
     * Adds the content parts to the header: message text, quoted repost text, the
     * recommendation-reason or failed-post row, the tinted box around forwarded content, and the
     * like, comment and forward bar. Subclasses call super.bind first and then bind their
     * resource, reading isRepostTrack to decide whether the resource belongs to the track or to
     * its forwarded track.
     */
    public static abstract class ResourceTrackHolder extends UserTrackHolder {
        /**
         * Recomputed on every bind from whether the track type is FORWARD_EVENT; subclasses also
         * use it to pick background colors and log event codes.
         */
        boolean isRepostTrack = false;
        protected boolean showMsgText = true;
        protected boolean showBackground = true;
        protected boolean showRepostText = true;
        TextViewFixTouchConsume repostText;
        View flagView;
        TextViewFixTouchConsume descText;
        TextView rcmdReason;
        View rcmdReasonFlag;
        View mainContainer;
        View failContainer;
        TextView failHint;
        protected TrackInteractHolder interactHolder;

        ResourceTrackHolder(View view, Context context, boolean hasInte, boolean hasRepostView) {
            super(view, context);
            // Layouts without a repost view leave repostText null; CommentTrackHolder and
            // DeleteTrackHolder pass false here and replace bindRepost with an empty method, so
            // bind never reaches that view.
            if (hasRepostView) {
                repostText = (TextViewFixTouchConsume) view.findViewById(R.id.trackRepostDesc);
                repostText.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
            }
            flagView = view.findViewById(R.id.trackFlag);
            descText = (TextViewFixTouchConsume) view.findViewById(R.id.trackDesc);
            // The span touch movement lets the link and hashtag spans built by buildMsgText
            // receive taps inside the text view.
            descText.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
            rcmdReason = (TextView) view.findViewById(R.id.trackRmcdReason);
            rcmdReasonFlag = view.findViewById(R.id.trackRmcdReasonFlag);
            mainContainer = view.findViewById(R.id.trackMainContainer);
            failContainer = view.findViewById(R.id.trackRmcdFailContainer);
            failHint = (TextView) view.findViewById(R.id.trackFailHint);
            // Both shown callers of createItemView pass true, so rows built there always get the
            // interaction bar.
            if (hasInte) {
                inflateInteract(view, context);
            }
        }

        /**
         * Inflating replaces the stub with its layout, so a second call would no longer find the
         * stub; this has to run once per row view and before TrackInteractHolder looks up its
         * buttons.
         */
        public void inflateInteract(View view, Context context) {
            ViewStub trackInteractLayoutViewStub = (ViewStub) view.findViewById(R.id.trackInteractLayoutViewStub);
            trackInteractLayoutViewStub.inflate();
            interactHolder = new TrackInteractHolder(view);
        }


        /**
         * Stores all six display flags and then binds. The flags stay on this holder, so later
         * plain bind calls keep the same choices until they are set again.
         */
        public void bindWithFlags(UserTrack track, int position, boolean showUser, boolean showAction, boolean showMsgText,
                                  boolean showRepostView, boolean showBg, boolean showClick) {
            this.showUser = showUser;
            this.showAction = showAction;
            this.showMsgText = showMsgText;
            this.showDetailClick = showClick;
            this.showRepostText = showRepostView;
            this.showBackground = showBg;
            bind(track, position);
        }

        /**
         * True for forward events, or in mode 4 when the repost text is shown and the track
         * carries a forwarded track. Callers hand the result to getTextWidth, which then subtracts
         * the forward box padding on both sides.
         */
        protected boolean isForwardStyle(UserTrack track) {
            return isRepostTrack || (getAdapterMode() == 4
                    && showRepostText && track != null && track.getForwardTrack() != null);
        }

        /**
         * Order matters: the header is bound by super.bind, isRepostTrack is set next for every
         * later step and for subclasses, and the interaction bar comes last so the bottom padding
         * matches whether the bar shows.
         */
        @Override
        public void bind(final UserTrack track, int position) {
            super.bind(track, position);
            isRepostTrack = track.getType() == UserTrack.TYPE.FORWARD_EVENT;
            // Only layouts that have the reason, container and hint views get the reason or
            // failure row.
            if (rcmdReason != null && failContainer != null && failHint != null) {
                failContainer.setVisibility(View.VISIBLE);
                // A recommendation reason takes the row: the reason and its flag show, the flag
                // colored for the theme, and the failure hint, background and click are cleared in
                // case the row last showed a failed post.
                if (StringUtils.isNotBlank(track.getRcmdReason())) {
                    rcmdReason.setText(track.getRcmdReason());
                    rcmdReason.setVisibility(View.VISIBLE);
                    rcmdReasonFlag.setVisibility(View.VISIBLE);
                    if (night)
                        rcmdReasonFlag.setBackgroundColor(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.nightY7));
                    else
                        rcmdReasonFlag.setBackgroundColor(0xffcccccc);
                    failHint.setVisibility(View.GONE);
                    failContainer.setBackgroundResource(0);
                    failContainer.setOnClickListener(null);
                } else {
                    // Without a reason the follow button is hidden, overriding what
                    // bindFollowButton set during super.bind. Failed posts then turn the container
                    // into a tappable retry area; any other track hides the container.
                    followBtn.setVisibility(View.GONE);
                    if (track.isPostFailedTrack()) {
                        rcmdReason.setVisibility(View.GONE);
                        rcmdReasonFlag.setVisibility(View.GONE);
                        failHint.setVisibility(View.VISIBLE);
                        failContainer.setBackgroundResource(R.drawable.track_content_bg_selector);
                        failContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retry happens only when the network is not blocked and the
                                // holder has an adapter: mode 1 uses OP_RESEND, mode 2
                                // OP_CHECKIN_RESEND, and other modes do nothing. Both operations
                                // only send the opt-track broadcast, as startWithExtraId shows.
                                if (!PlaybackDialogs.checkNetworkBlocked(context)) {
                                    if (adapter != null) {
                                        if (adapter.getMode() == 1) {
                                            TrackOptTask.start(context, adapter, TrackOptTask.OP_RESEND, track);
                                        } else if (adapter.getMode() == 2) {
                                            TrackOptTask.start(context, adapter, TrackOptTask.OP_CHECKIN_RESEND, track);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        failContainer.setVisibility(View.GONE);
                    }
                }
            }
            // Each of the three content parts is skipped when its flag is off; CommentTrackHolder
            // and DeleteTrackHolder also turn the background and repost parts into empty methods.
            if (showMsgText) {
                bindMsg(track.getMsg(), track);
            }
            if (showBackground) {
                bindForwardBackground(track);
            }
            if (showRepostText) {
                bindRepost(track, position);
            }

            // Bottom padding follows the interaction bar. With a bar, tracks in state 4 get the
            // normal bottom padding because bindInteract hides the bar for them, and other tracks
            // get none; without a bar the normal padding always applies. Padding is only set when
            // it differs from the current value.
            if (interactHolder != null) {
                if (track.getTrackState() == 4) {
                    if (itemView.getPaddingBottom() != NeteaseMusicUtils.getDimen(R.dimen.friendNormalContainerPaddingBottom)) {
                        itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(),
                                itemView.getPaddingRight(), NeteaseMusicUtils.getDimen(R.dimen.friendNormalContainerPaddingBottom));
                    }
                } else {
                    if (itemView.getPaddingBottom() != 0) {
                        itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(),
                                itemView.getPaddingRight(), 0);
                    }
                }
                // Receives the mode for logging and the theme flag read at the start of this bind.
                interactHolder.bindInteract(track, context, getAdapterMode(), night);
            } else {
                if (itemView.getPaddingBottom() != NeteaseMusicUtils.getDimen(R.dimen.friendNormalContainerPaddingBottom)) {
                    itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(),
                            itemView.getPaddingRight(), NeteaseMusicUtils.getDimen(R.dimen.friendNormalContainerPaddingBottom));
                }
            }

        }

        /**
         * Shows the message with the track's activity name added as a hashtag; repost tracks get
         * no activity name. The text view hides when message and name are both blank. In mode 5,
         * for activity tracks of activity type 4, the tag is taken out of the message instead, and
         * the view hides if nothing is left.
         */
        public void bindMsg(String msg, final UserTrack track) {
            String extraActivityName = "";
            if (track != null && !isRepostTrack)
                extraActivityName = track.getActName();
            if (!StringUtils.isBlank(msg) || !StringUtils.isBlank(extraActivityName)) {

                // in activity detail mode the activity hashtag is stripped from the message
                if (track.getActivityTrackType() == 4 &&
                        getAdapterMode() == 5) {
                    // Removes every occurrence of the wrapped activity name, and buildMsgText then
                    // gets null as the name so it adds nothing back.
                    msg = msg.replace(StringUtils.wrapHashTag(extraActivityName), "");
                    if (StringUtils.isBlank(msg)) {
                        descText.setVisibility(View.GONE);
                    } else {
                        descText.setVisibility(View.VISIBLE);
                        descText.setText(buildMsgText(null, msg, track != null ? track.isNeedUrlAnalyzeInMsg() : false,
                                track));
                    }
                } else {
                    descText.setVisibility(View.VISIBLE);
                    descText.setText(buildMsgText(extraActivityName, msg, track != null ? track.isNeedUrlAnalyzeInMsg() : false,
                            track));
                }
            } else {
                descText.setVisibility(View.GONE);
            }
        }

        /**
         * Appends a space and the wrapped activity name only when the name is not blank and the
         * message does not contain it yet, so a message that already tags the activity is not
         * tagged twice. The trimmed text is linkified, with URL analysis when asked, and then
         * turned into an emotion spannable whose click handler logs an activity-detail click for
         * the track.
         */
        private CharSequence buildMsgText(String extraActivityName, String msg, boolean withUrlAnalyze,
                                          final UserTrack track) {
            if (StringUtils.isNotBlank(extraActivityName) && msg != null &&
                    !msg.contains(StringUtils.wrapHashTag(extraActivityName))) {
                msg += (" " + StringUtils.wrapHashTag(extraActivityName));
            }
            return EmotionView.buildEmotionSpannable(PlaybackDialogs.linkifyText(msg.toString().trim(), withUrlAnalyze, context),
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logClick(getAdapterMode(), "intoEventactivityDetailpage", track);
                }
            });
        }

        /**
         * Shows the forwarded track as quoted text; a track without a forwarded track hides the
         * repost view.
         */
        public void bindRepost(UserTrack track, int position) {
            if (repostText == null || track == null || track.getForwardTrack() == null) {
                repostText.setVisibility(View.GONE);
            } else {
                bindRepostText(buildForwardText(track.getForwardTrack()), track);
            }
        }

        private String buildRepostPlain(UserTrack track) {
            return track != null ? "@" + track.getUser().getNickname() + " " + track.getTrackName() + ": " + track.getMsg() : "";
        }

        private String buildForwardText(UserTrack track) {
            return track != null ? "@" + track.getUser().getNickname() + " " + NeteaseMusicUtils.getTrackTypeName(track.getType()) +
                    (StringUtils.isBlank(track.getMsg()) ? "" : ": " + track.getMsg().trim()) : "";
        }

        /**
         * Forwarded content gets a tinted pressed-state box with containerPadding on every side,
         * and tapping the box opens the forwarded track's detail. Tracks without a forwarded track
         * clear background, padding and click, which a recycled row needs after showing a forward.
         */
        public void bindForwardBackground(final UserTrack track) {
            if (mainContainer != null) {
                if (track.getForwardTrack() != null) {
                    final UserTrack forwardTrack = track.getForwardTrack();
                    if (night)
                        mainContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                                new ColorDrawable(-652797926), new ColorDrawable(234881023), null, null));
                    else
                        mainContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                                new ColorDrawable(184549376), new ColorDrawable(419430400), null, null));
                    mainContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TrackDetailActivity.startForResult(context, forwardTrack, 3);
                        }
                    });
                    mainContainer.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
                } else {
                    mainContainer.setBackgroundDrawable(null);
                    mainContainer.setPadding(0, 0, 0, 0);
                    mainContainer.setOnClickListener(null);
                }
            }
        }

        /**
         * Tagging uses the forwarded track's activity name, the outer track's repost URL flag, and
         * the forwarded track for the click log. Bottom padding is 0 when the track has only a
         * repost message and 8 dp otherwise.
         */
        private void bindRepostText(String msg, final UserTrack track) {
            repostText.setVisibility(View.VISIBLE);
            repostText.setText(buildMsgText(track.getForwardTrack() != null ?
                            track.getForwardTrack().getActName() : "", msg,
                    track.isNeedUrlAnalyzeInRepostMsg(), track.getForwardTrack()));
            if (track != null) {
                repostText.setPadding(repostText.getPaddingLeft(), repostText.getPaddingTop(),
                        repostText.getPaddingRight(),
                        track.isOnlyRepostMsg() ? 0 : NeteaseMusicUtils.dp2px(8.0F));
            }
        }

        public void bindAtForward(NewForwardData forwardData) {
            if (forwardData != null) {
                Comment comment = forwardData.getAtComment();
                final UserTrack track = forwardData.getEventOrCommentEvent();
                String extraActivityName = "";
                String msg = comment.getContent();
                if (track != null && track.getForwardTrack() == null)
                    extraActivityName = track.getActName();
                if (!StringUtils.isBlank(msg) || !StringUtils.isBlank(extraActivityName)) {
                    descText.setVisibility(View.VISIBLE);
                    // forwardData itself is the track whose activity click is logged.
                    descText.setText(buildMsgText(extraActivityName, msg, track != null ? track.isNeedUrlAnalyzeInMsg() : false,
                            forwardData));
                } else {
                    descText.setVisibility(View.GONE);
                }

                if (repostText != null && track != null) {
                    String forwardText = buildForwardText(track.getForwardTrack());
                    // The '//' separator is added only when the forwarded text is not blank.
                    bindRepostText(buildRepostPlain(track) +
                            (StringUtils.isNotBlank(forwardText) ?
                                    "//" + forwardText : forwardText), track);
                }

                if (mainContainer != null) {
                    if (night)
                        mainContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                                new ColorDrawable(-652797926), new ColorDrawable(-14539995), null, null));
                    else
                        mainContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                                new ColorDrawable(-1841946), new ColorDrawable(-3355185), null, null));
                    mainContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TrackDetailActivity.startForResult(context, track, 3);
                        }
                    });
                    mainContainer.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
                }
            }
        }
    }

    /**
     * Shown for track types getViewType does not recognise. The header becomes the unknown-type
     * title with a tinted icon, and both the row and its container open the upgrade flow. The hint
     * string is parsed as HTML and differs by whether hasNewVersion reports an update.
     */
    public static class UnknownTrackHolder extends UserTrackHolder {
        TextView hintText;
        View container;

        UnknownTrackHolder(View view, Context context) {
            super(view, context);
            hintText = (TextView) view.findViewById(R.id.trackUnknowType);
            container = view.findViewById(R.id.trackUnknowContainer);
        }

        @Override
        public void bind(UserTrack track, int position) {
            // doLog is true, so unknown tracks still log an impression.
            super.bindSimpleHeader(track, position, true);
            simpleHeaderName.setText(R.string.unknowType);
            avatar.setDrawableImage(R.drawable.nact_icn_unknown);
            ThemeUtils.tintDrawable(avatar.getDrawable(), NeteaseMusicApplication.getInstance().getThemeManager().getIconTintColor());
            itemView.setOnClickListener(UpgradeHelper.createUpgradeClickListener(context));
            container.setOnClickListener(UpgradeHelper.createUpgradeClickListener(context));
            hintText.setText(Html.fromHtml(context.getString(NeteaseMusicUtils.hasNewVersion() ? R.string.unknowTrackTypeHint :
                    R.string.unknowTrackTypeHintNoUpgrade)));
        }
    }

    /**
     * Horizontal strip of recommended artists, each child with picture, reason, name, follow
     * button and close button. Children are tagged with their artist id so a rebind can skip
     * artists that did not change.
     */
    public static class ArtistRcmdHolder extends UserTrackHolder {

        private LinearLayout artistContainer;
        private ArtistHorizontalScrollView artistScroll = null;

        ArtistRcmdHolder(View view, Context context) {
            super(view, context);
            artistContainer = (LinearLayout) view.findViewById(R.id.trackArtistViewContainer);
            artistScroll = (ArtistHorizontalScrollView) view.findViewById(R.id.trackArtistViewContainerScroll);
            // The context is cast to Activity, so this holder must be created with an activity
            // context; the two pagers found in that activity are handed to the horizontal scroll
            // view.
            NeteaseMusicViewPager viewPager = (NeteaseMusicViewPager) ((Activity) context).findViewById(R.id.viewPager);
            NeteaseMusicViewPager recomViewPager = (NeteaseMusicViewPager) ((Activity) context).findViewById(R.id.publiclisten_pager);
            artistScroll.setViewPagers(viewPager, recomViewPager);
        }

        /**
         * Logs only the two recommendation event names, with scene, artist id, algorithm and type;
         * a click also carries the action type. Other names and a null artist log nothing.
         */
        private void logArtistEvent(String eventType, Artist artistInfo, String actionType) {
            if (artistInfo != null) {
                if ("recommendimpress".equalsIgnoreCase(eventType)) {
                    LogWriter.logWithArgs("recommendimpress", "scene", "event", "id", artistInfo.getId(), "alg",
                            artistInfo.getAlg(), "type", "artist");
                } else if ("recommendclick".equalsIgnoreCase(eventType)) {
                    LogWriter.logWithArgs("recommendclick", "scene", "event", "id", artistInfo.getId(), "alg",
                            artistInfo.getAlg(), "type", "artist", "actionType", actionType);
                }
            }
        }

        @Override
        public void bind(UserTrack track, int position) {
            // doLog is false; impressions for this row are logged per artist instead, in
            // bindArtistItem or in the unchanged-child branch below.
            super.bindSimpleHeader(track, position, false);
            simpleHeaderName.setText(R.string.rcmdArtist);
            avatar.setDrawableImage(R.drawable.nact_icn_recomment);
            ThemeUtils.tintDrawable(avatar.getDrawable(), NeteaseMusicApplication.getInstance().getThemeManager().getIconTintColor());
            // When the strip already has one child per artist, a child is rebound only if its
            // tagged id differs from the artist at the same index, and an unchanged child just
            // logs an impression. Example: children tagged A, X, C against artists A, B, C rebind
            // only the middle view. Any size change clears the strip, scrolls it back to the start
            // and inflates a new child per artist.
            if (artistContainer.getChildCount() == track.getArtists().size()) {
                for (int i = 0; i < track.getArtists().size(); i++) {
                    Artist artist = track.getArtists().get(i);
                    View view = artistContainer.getChildAt(i);
                    // An untagged child reads as id 0, so it is rebound unless the artist's id is
                    // 0 too.
                    long lastId = view.getTag() instanceof Long ? (Long) view.getTag() : 0;
                    if (lastId != artist.getId()) {
                        bindArtistItem(view, track, artist);
                    } else {
                        logArtistEvent("recommendimpress", artist, null);
                    }
                }
            } else {
                artistContainer.removeAllViews();
                artistScroll.scrollTo(0, 0);
                LayoutInflater inflater = LayoutInflater.from(context);
                for (int i = 0; i < track.getArtists().size(); i++) {
                    final Artist artist = track.getArtists().get(i);
                    View view = inflater.inflate(R.layout.track_rcmd_artist_item, null);
                    view.setOnClickListener(new LoginRequiredClickListener() {
                        @Override
                        protected void onValidClick(View v) {
                            ArtistActivity.start(context, artist.getId());
                            logArtistEvent("recommendclick", artist, "intoDetailpage");
                        }
                    });
                    // Each child gets the fixed item width and height from dimensions and a 10 dp
                    // gap on its right.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            NeteaseMusicUtils.getDimen(R.dimen.trackRcmdArtistContainerWidth),
                            NeteaseMusicUtils.getDimen(R.dimen.trackRcmdArtistContainerHeight));
                    lp.rightMargin = NeteaseMusicUtils.dp2px(10.0F);
                    artistContainer.addView(view, lp);
                    bindArtistItem(view, track, artist);
                }
            }
        }

        /**
         * Followed artists get a check icon, an outline background, theme grey colors and no
         * click. Others get an add icon and a click that logs, sends a logged-out user to login,
         * and runs ArtistSubscribeTask silently; when the task reports code -2 or 1 the button is
         * rebound from info. Theme colors are applied at the end so both branches' settings take
         * effect together.
         */
        private void bindArtistFollowButton(final DrawableCenterTextView followButton, final Artist info) {
            followButton.setNeedApplyDrawableColor(true);
            followButton.setNeedApplyNormalDrawableColor(true);
            followButton.setNeedApplyNormalTextThemeColor(true);
            followButton.setNeedApplyBackgroundColor(true);
            followButton.setNeedApplyNormalBackgroundColor(true);
            followButton.setNeedApplyTextColor(true);
            int normal = NeteaseMusicApplication.getInstance().getResources().getColor(R.color.nightY1);
            int themeNormal = NeteaseMusicApplication.getInstance().getResources().getColor(R.color.normalC1);
            if (info.isSubscribed()) {
                followButton.setNeedApplyNormalTextThemeColor(false);
                normal = NeteaseMusicApplication.getInstance().getResources().getColor(R.color.nightY7);
                themeNormal = NeteaseMusicApplication.getInstance().getResources().getColor(R.color.theme_color_c6_999);
                DeviceUtils.setBackgroundResourceKeepPadding(followButton, R.drawable.btn_red_line);
                followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_check_big, 0, 0, 0);
                followButton.setNormalDrawableColor(themeNormal);
                followButton.setNormalBackgroundColor(themeNormal);
                followButton.setOnClickListener(null);
                followButton.setText(R.string.followed);
                followButton.setClickable(false);
            } else {
                followButton.setNeedApplyNormalTextThemeColor(true);
                followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_add_big, 0, 0, 0);
                DeviceUtils.setBackgroundResourceKeepPadding(followButton, R.drawable.red_line_btn_selector);
                followButton.setNormalDrawableColor(0);
                followButton.setNormalBackgroundColor(0);
                followButton.setText(R.string.followWithBlank);
                followButton.setClickable(true);
                followButton.setOnClickListener(new LoginRequiredClickListener(true) {
                    @Override
                    protected void onValidClick(View v) {
                        logArtistEvent("recommendclick", info, "subscribeartist");
                        LogWriter.logEvent("e1141");
                        if (NeteaseMusicUtils.needLogin()) {
                            LoginActivity.start(context);
                            return;
                        }

                        ArtistSubscribeTask task = new ArtistSubscribeTask(context, info, new CollectTask.CollectCallback() {
                            @Override
                            public void onResult(int code) {
                                // The rebind reads info.isSubscribed again, so the new look
                                // follows whatever state info holds once the task has run.
                                if (code == -2 || code == 1) {
                                    bindArtistFollowButton(followButton, info);
                                }
                            }
                        }, true);
                        task.setSilent();
                        task.doExecute();
                    }
                });
            }

            // Both the original and the current text color are set to themeNormal and the night
            // colors to normal; applyCurrentTheme then picks between them, so it has to come after
            // every color setting above.
            followButton.setTextColorOriginal(themeNormal);

            followButton.setTextColor(themeNormal);

            followButton.setNightSpecialForegroundColor(normal);
            followButton.setNightSpecialDrawableColor(normal);
            followButton.setNightSpecialBackgroundColor(normal);
            followButton.applyCurrentTheme();
        }


        /**
         * Logs the impression, fills picture, reason and name, binds the follow button and tags
         * the view with the artist id. bind compares that tag on later binds and the close button
         * reads it.
         */
        private void bindArtistItem(final View rootView, final UserTrack track, final Artist info) {
            logArtistEvent("recommendimpress", info, null);
            SimpleDraweeView artistImage = (SimpleDraweeView) rootView.findViewById(R.id.artistImage);
            FrescoImageHelper.setImage(artistImage, info.getImageUrl());
            TextView recommendReason = (TextView) rootView.findViewById(R.id.recommendReason);
            recommendReason.setText(info.getRecommendReason());
            TextView artistName = (TextView) rootView.findViewById(R.id.artistName);
            artistName.setText(info.getName());
            final DrawableCenterTextView followButton = (DrawableCenterTextView) rootView.findViewById(R.id.trackFollowArtistBtn);
            bindArtistFollowButton(followButton, info);
            ImageView close = (ImageView) rootView.findViewById(R.id.closeBtn);
            rootView.setTag(info.getId());
            // The close handler reads the view's tag at click time rather than the artist captured
            // here, so it acts on whichever artist the view shows at that moment.
            close.setOnClickListener(new LoginRequiredClickListener() {
                @Override
                public void onValidClick(View v) {
                    LogWriter.logEvent("e1142");
                    // Finds the artist whose id matches the tag. If it is the last artist, the
                    // whole track is removed from the adapter with remove2. The artist is then
                    // reported with its id as extra id, removed from the list through the
                    // iterator, which avoids a ConcurrentModificationException, and its view is
                    // dropped from the strip.
                    Iterator<Artist> iter = track.getArtists().iterator();
                    long curId = rootView.getTag() instanceof Long ? (Long) rootView.getTag() : 0;
                    while (iter.hasNext()) {
                        Artist artist = iter.next();
                        if (artist.getId() != curId) {
                            continue;
                        }
                        // The size is checked before iter.remove, so 1 means the clicked artist is
                        // the only one left.
                        if (track.getArtists().size() == 1)
                            adapter.remove2(track);
                        TrackOptTask.startWithExtraId(context, adapter, TrackOptTask.OP_REPORT_EXTRA_ID, track, artist.getId());
                        iter.remove();
                        artistContainer.removeView(rootView);
                        break;
                    }
                }
            });
        }
    }

    /**
     * Horizontal strip of recommended activities with a more link and no user header. Children are
     * tagged with their activity id so a rebind can skip unchanged items, as in ArtistRcmdHolder.
     */
    public static class BatchActivityHolder extends TrackViewHolder {
        private LinearLayout activityContainer;
        private ArtistHorizontalScrollView activityScroll = null;

        BatchActivityHolder(View view, final Context context) {
            super(view, context);
            // The more link logs and opens the activity search page; it is set once here because
            // it does not depend on the bound track.
            view.findViewById(R.id.trackRcmdActivityMore).setOnClickListener(new LoginRequiredClickListener() {
                @Override
                public void onValidClick(View view) {
                    LogWriter.logEvent("e1165");
                    LogWriter.logWithArgs("page", "type","alleventactivity");
                    TrackActivitySearchActivity.start(context, false);
                }
            });
            activityContainer = (LinearLayout) view.findViewById(R.id.trackActivityViewContainer);
            activityScroll = (ArtistHorizontalScrollView) view.findViewById(R.id.trackActivityViewContainerScroll);
            // As with the artist strip, the context must be an Activity for this cast.
            NeteaseMusicViewPager viewPager = (NeteaseMusicViewPager) ((Activity) context).findViewById(R.id.viewPager);
            NeteaseMusicViewPager recomViewPager = (NeteaseMusicViewPager) ((Activity) context).findViewById(R.id.publiclisten_pager);
            activityScroll.setViewPagers(viewPager, recomViewPager);
        }

        /**
         * Logs an impression with a 1-based position, tags the view with the activity id, and
         * shows the wrapped title and the cover. Clicking the cover logs one of three event codes
         * for the first three positions, then a detail click with the same position, and opens the
         * activity page.
         */
        private void bindActivityItem(View rootView, final int index, final UserTrack track, final TrackActivity info) {
            logActivityEvent(info, "eventimpress", null, "hot", index + 1);
            rootView.setTag(info.getActId());
            SimpleDraweeView activityImage = (SimpleDraweeView) rootView.findViewById(R.id.activityImage);
            TextView activityName = (TextView) rootView.findViewById(R.id.activityName);
            activityName.setText(StringUtils.wrapHashTag(info.getTitle()));
            FrescoImageHelper.setImage(activityImage, info.getCoverUrl());
            activityImage.setOnClickListener(new LoginRequiredClickListener() {
                @Override
                public void onValidClick(View view) {
                    // Positions after the third log no event code but still log the click below.
                    if (index == 0)
                        LogWriter.logEvent("e1161");
                    else if (index == 1)
                        LogWriter.logEvent("e1162");
                    else if (index == 2)
                        LogWriter.logEvent("e1163");
                    logActivityEvent(info, "eventclick", "intoDetailpage", "hot", index + 1);

                    ActivityTrackActivity.start(context, info);
                }
            });
        }

        @Override
        public void bind(UserTrack track, int position) {
            // Reuse works as in the artist strip, with -1 for untagged children. Null activities
            // are skipped when building, so a list that contains a null yields fewer children than
            // entries, the counts never match, and every bind rebuilds the strip.
            if (activityContainer.getChildCount() == track.getActivities().size()) {
                for (int i = 0; i < track.getActivities().size(); i++) {
                    TrackActivity info = track.getActivities().get(i);
                    if (info != null) {
                        View view = activityContainer.getChildAt(i);
                        long lastId = view.getTag() instanceof Long ? (Long) view.getTag() : -1;
                        if (lastId != info.getActId()) {
                            bindActivityItem(view, i, track, info);
                        } else {
                            logActivityEvent(info, "eventimpress", null, "hot", i + 1);
                        }
                    }
                }
            } else {
                activityContainer.removeAllViews();
                activityScroll.scrollTo(0, 0);
                LayoutInflater inflater = LayoutInflater.from(context);
                for (int i = 0; i < track.getActivities().size(); i++) {
                    TrackActivity info = track.getActivities().get(i);
                    if (info != null) {
                        View view = inflater.inflate(R.layout.track_rcmd_batch_activity_item, null);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                NeteaseMusicUtils.getDimen(R.dimen.trackRcmdActivityWidth),
                                NeteaseMusicUtils.getDimen(R.dimen.trackRcmdActivityHeight));
                        lp.rightMargin = NeteaseMusicUtils.dp2px(10.0F);
                        activityContainer.addView(view, lp);
                        bindActivityItem(view, i, track, info);
                    }
                }
            }
        }
    }

    /**
     * One recommended activity card: a cover with a mask, the activity title, and a second line
     * set between two short lines below a full-width line. bind uses the card inside the feed;
     * bindActivity uses it on its own at a given width.
     */
    public static class ActivityTrackHolder extends TrackViewHolder {
        /**
         * Both flags start true and are turned off only by bindActivity, after which this holder
         * keeps the close button hidden and the cover unclickable.
         */
        private boolean showCloseBtn = true;
        private boolean showDetailClick = true;

        View rootView;
        ImageView closeBtn;
        TextView firstLine;
        TextView secondLine;
        SimpleDraweeView coverImage;
        View coverMask;
        View lineOne;
        View lineTwo;
        View lineThree;

        /**
         * Card width in pixels, contentWidth by default; -1 stands for the full screen width in
         * bindLayout's calculations.
         */
        int itemWidth;

        /**
         * Smallest width of each short line beside the second line of text.
         */
        private final int minLineWidth = NeteaseMusicUtils.getDimen(R.dimen.minSecondLine);

        public ActivityTrackHolder(View view, Context context) {
            super(view, context);
            rootView = view;
            closeBtn = (ImageView) view.findViewById(R.id.trackActivityCloseBtn);
            firstLine = (TextView) view.findViewById(R.id.trackActivityFirstLineInfo);
            secondLine = (TextView) view.findViewById(R.id.trackActivitySecondLineInfo);
            coverImage = (SimpleDraweeView) view.findViewById(R.id.trackActivityImg);
            coverMask = view.findViewById(R.id.trackActivityImgMask);

            lineOne = view.findViewById(R.id.activityLineOne);
            lineTwo = view.findViewById(R.id.activityLineTwo);
            lineThree = view.findViewById(R.id.activityLineThree);

            itemWidth = contentWidth;
        }

        /**
         * Tracks without an activity are left unbound. Star activities use the meeting time range
         * as the second line and others the attendance count; setSecondLineText's return value is
         * then passed on as the activity to lay out.
         */
        @Override
        public void bind(final UserTrack track, int position) {
            if (track.getTrackActivity() != null) {
                // The impression uses the recommend type and position 0, which logActivityEvent
                // sends without a position.
                logActivityEvent(track.getTrackActivity(), "eventimpress", null, "recommend", 0);
                TrackActivity activity = track.getTrackActivity();
                bindLayout(track, activity.setSecondLineText(activity.isStarActivity() ?
                        DateUtils.formatTimeRange(false, activity.getMeetingBeginTime(),
                                activity.getMeetingEndTime()) : getAttendText(activity)));
            }
        }

        /**
         * Attendance count formatted into the attendCount string; an empty string for a null
         * activity.
         */
        public String getAttendText(TrackActivity activity) {
            return activity == null ? "" :
                    NeteaseMusicApplication.getInstance().getString(R.string.attendCount, activity.getParticipateCount());
        }

        /**
         * Shares only when checkLoginRequired returns false and the activity exists; 5 is passed
         * as share type for star activities and 4 for the rest.
         */
        public void shareActivity(TrackActivity activity) {
            if (!PlaybackDialogs.checkLoginRequired(context) && activity != null) {
                ShareActivity.start(context, (Serializable) activity.getResource(), activity.getResourceType(), -1L,
                        activity.getTitle(), activity.isStarActivity() ? 5 : 4);
            }
        }

        /**
         * Standalone binding at a given width with no track: the close button is hidden and the
         * cover opens nothing, and both stay that way for later binds of this holder.
         */
        public void bindActivity(TrackActivity activity, int width) {
            itemWidth = width;
            showCloseBtn = false;
            showDetailClick = false;
            bindLayout(null, activity.setSecondLineText(getAttendText(activity)));
        }

        /**
         * Measured text width in pixels, truncated, plus the padding; null content gives 0 without
         * any padding.
         */
        private int measureTextWidth(TextView tv, String content, int padding) {
            if (content == null)
                return 0;
            float textWidth = tv.getPaint().measureText(content);
            return (int) textWidth + padding;
        }

        /**
         * The cover height is 0.6342593 of the width, for example 930 px wide gives 589 px high.
         * The mask takes the same size except for default images, where it is hidden.
         */
        private void bindLayout(final UserTrack track, final TrackActivity info) {
            if (info != null) {
                int width = itemWidth == -1 ? screenWidth : itemWidth;
                int height = (int) (width * 0.6342593f);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
                // A width of -1 equals MATCH_PARENT, so in that case the cover fills its parent
                // while its height is computed from the screen width.
                lp.width = itemWidth;
                lp.height = height;
                coverImage.setLayoutParams(lp);

                if (info.isDefaultImg()) {
                    coverMask.setVisibility(View.GONE);
                } else {
                    coverMask.setVisibility(View.VISIBLE);
                    coverMask.setLayoutParams(lp);
                }
                FrescoImageHelper.setImage(coverImage, info.getCoverUrl());

                String firstLineText = StringUtils.wrapHashTag(info.getTitle());
                String secondLineText = info.getSecondLineText();

                // maxWidth is the card width, or the screen width for -1, minus the outer line
                // padding on both sides.
                int lineOutPadding = NeteaseMusicUtils.sumDimens(new int[]{R.dimen.lineOutPadding});
                int maxWidth = (itemWidth == -1 ? screenWidth : itemWidth) - lineOutPadding * 2;

                int firstLineTextPadding = NeteaseMusicUtils.sumDimens(new int[]{R.dimen.firstLineTextPadding});
                int firstLineWidth = measureTextWidth(firstLine, firstLineText, firstLineTextPadding * 2);

                int secondLineTextPadding = NeteaseMusicUtils.getDimen(R.dimen.secondLineTextPadding);
                int secondLineWidth = measureTextWidth(secondLine, secondLineText, secondLineTextPadding * 2);

                int lineWidth = minLineWidth;
                if (secondLineWidth + minLineWidth * 2 > maxWidth) {
                    ((LinearLayout.LayoutParams) secondLine.getLayoutParams()).width = maxWidth - minLineWidth * 2;
                } else {
                    maxWidth = Math.max(NeteaseMusicUtils.dp2px(140.0F), Math.min(maxWidth, Math.max(secondLineWidth + minLineWidth * 2, firstLineWidth)));
                    ((LinearLayout.LayoutParams) secondLine.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    lineWidth = Math.max(minLineWidth, (maxWidth - secondLineWidth) / 2);
                }

                ((LinearLayout.LayoutParams) lineOne.getLayoutParams()).width = maxWidth;
                ((LinearLayout.LayoutParams) lineTwo.getLayoutParams()).width = lineWidth;
                ((LinearLayout.LayoutParams) lineThree.getLayoutParams()).width = lineWidth;

                // Widths are set before this check, so a blank second line is hidden but its lines
                // are still sized from its padding alone.
                if (StringUtils.isNotBlank(secondLineText)) {
                    secondLine.setVisibility(View.VISIBLE);
                    secondLine.setText(secondLineText);
                } else {
                    secondLine.setVisibility(View.GONE);
                }
                firstLine.setText(firstLineText);
                // The row itself is not clickable; only the cover and the close button react.
                itemView.setClickable(false);
                // The close button runs OP_CLOSE_ACTIVITY on the track; a 200 result shows a
                // success toast and broadcasts the result.
                if (showCloseBtn) {
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TrackOptTask.start(context, adapter, TrackOptTask.OP_CLOSE_ACTIVITY, track);
                        }
                    });
                } else {
                    // INVISIBLE keeps the button's space so the rest of the card does not shift.
                    closeBtn.setVisibility(View.INVISIBLE);
                }

                // The cover click logs an event code and a detail click with the recommend type,
                // then opens the activity page.
                if (showDetailClick) {
                    coverImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logEvent(getAdapterMode(), "e1145");
                            logActivityEvent(track.getTrackActivity(), "eventclick", "intoDetailpage", "recommend", 0);
                            ActivityTrackActivity.start(context, info);
                        }
                    });
                } else {
                    coverImage.setOnClickListener(null);
                    coverImage.setClickable(false);
                }
            }
        }

    }

    /**
     * Shows a shared subject with picture, labelled title and summary; for reposts the subject
     * comes from the forwarded track.
     */
    public static class SubjectTrackHolder extends ResourceTrackHolder {
        private SimpleDraweeView subjectPic;
        private TextView subjectName;
        private TextView subjectContent;
        private View subjectContainer;

        /**
         * The title gets the column label as an image-text span at size 10, and a blank summary
         * hides the summary view. A null subject changes nothing.
         */
        private void bindSubject(Context context, SimpleDraweeView subjectPic, TextView subjectName,
                                 TextView subjectContent, Subject info) {
            if (info != null) {
                subjectName.setText(PlaybackDialogs.buildImageTextSpan(context, context.getString(R.string.column),
                        info.getTitle(), 10, subjectName));
                String content = info.getSummary();
                if (StringUtils.isBlank(content)) {
                    subjectContent.setVisibility(View.GONE);
                } else {
                    subjectContent.setVisibility(View.VISIBLE);
                    subjectContent.setText(content);
                }
                FrescoImageHelper.setImage(subjectPic, info.getRectanglePicUrl());
            }
        }

        SubjectTrackHolder(View view, Context context, boolean hasInte) {
            super(view, context, hasInte, true);
            subjectPic = (SimpleDraweeView) view.findViewById(R.id.trackSubjectPic);
            subjectName = (TextView) view.findViewById(R.id.trackSubjectName);
            subjectContent = (TextView) view.findViewById(R.id.trackSubjectContent);
            subjectContainer = view.findViewById(R.id.trackSubjectContainer);
        }

        @Override
        public void bind(UserTrack track, int position) {
            super.bind(track, position);
            // This must come after super.bind, which sets isRepostTrack.
            final UserTrack forwardTrack;
            if (isRepostTrack)
                forwardTrack = track.getForwardTrack();
            else
                forwardTrack = track;
            // type 35 is a track whose resource was deleted
            if (forwardTrack.getResource() == null && forwardTrack.getType() != UserTrack.TYPE.TYPE_NO_RESOURCE) {
                // Only the name is set in this case.
                subjectName.setText(R.string.musicOffSale);
            } else {
                // The box color depends on the theme and on whether the subject sits inside a
                // repost; the keep-padding helper swaps the background without losing the box's
                // padding.
                if (night) {
                    if (isRepostTrack)
                        DeviceUtils.setBackgroundDrawableKeepPadding(subjectContainer,
                                NeteaseMusicUtils.createColorStateDrawable(context,
                                        new ColorDrawable(150994943), new ColorDrawable(234881023), null, null));
                    else
                        DeviceUtils.setBackgroundDrawableKeepPadding(subjectContainer,
                                NeteaseMusicUtils.createColorStateDrawable(context,
                                        new ColorDrawable(-15263718), new ColorDrawable(234881023), null, null));
                } else {
                    if (isRepostTrack)
                        DeviceUtils.setBackgroundDrawableKeepPadding(subjectContainer,
                                NeteaseMusicUtils.createColorStateDrawable(context,
                                        new ColorDrawable(-1023410177), new ColorDrawable(419430400), null, null));
                    else
                        DeviceUtils.setBackgroundDrawableKeepPadding(subjectContainer, NeteaseMusicApplication.getInstance()
                                .getResources().getDrawable(R.drawable.track_content_bg_selector));
                }

                // Tracks of the no-resource type keep the box but hide name and summary.
                if (forwardTrack.getType() == UserTrack.TYPE.TYPE_NO_RESOURCE) {
                    subjectName.setVisibility(View.GONE);
                    subjectContent.setVisibility(View.GONE);
                } else {
                    subjectName.setVisibility(View.VISIBLE);
                    subjectContent.setVisibility(View.VISIBLE);
                    final Subject subject = forwardTrack.getSubject();
                    bindSubject(context, subjectPic, subjectName, subjectContent, subject);
                    // The click logs a resource play and opens the subject by id and title.
                    subjectContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logClick(getAdapterMode(), "resourcePlay", forwardTrack);
                            LogWriter.logEvent("e111c");
                            SubjectActivity.start(context, subject.getId(), subject.getTitle());
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a shared resource card with up to four pictures above it; for reposts both come from
     * the forwarded track. The card's cover, label, creator line and click target depend on the
     * track type.
     */
    public static class CommonTrackHolder extends ResourceTrackHolder {
        /**
         * Default cover size, read once at class load; bindResourceItem resets the cover to this
         * size before each type adjusts it.
         */
        private final static int normalImgWidth = (int) NeteaseMusicApplication.getInstance().getResources()
                .getDimension(R.dimen.trackResItemNormalImgWidth);
        private final static int normalImgHeight = (int) NeteaseMusicApplication.getInstance().getResources()
                .getDimension(R.dimen.trackResItemNormalImgHeight);
        RelativeLayout picContainer;
        View resContainer;
        TextView resName;
        TextView resCreator;
        SimpleDraweeView resImg;
        ImageView resCoverImg;
        ImageView highQualityIcon;
        /**
         * Thumbnail URLs of the pictures shown by the last bindPics call. The same list object is
         * handed to every picture click, so a click always sees the URLs of the current bind.
         */
        List<String> picUrls;

        CommonTrackHolder(View rootView, Context context, boolean hasInte) {
            super(rootView, context, hasInte, true);
            picContainer = (RelativeLayout) rootView.findViewById(R.id.trackPicContainer);
            resContainer = rootView.findViewById(R.id.trackResContainer);
            resName = (TextView) rootView.findViewById(R.id.trackResName);
            resCreator = (TextView) rootView.findViewById(R.id.trackResCreator);
            resImg = (SimpleDraweeView) rootView.findViewById(R.id.trackResImg);
            resCoverImg = (ImageView) rootView.findViewById(R.id.trackResCoverImg);
            highQualityIcon = (ImageView) rootView.findViewById(R.id.highQualityplaylistIcon);
            picUrls = new ArrayList<>();
        }

        @Override
        public void bind(UserTrack track, int position) {
            super.bind(track, position);
            bindResource(track, position);
        }

        /**
         * Chooses the track that owns the resource, colors the resource box for theme and repost,
         * sets the picture gap, binds the pictures at the text width and finally the resource
         * card.
         */
        private void bindResource(final UserTrack track, final int position) {
            final UserTrack forwardTrack;
            if (isRepostTrack)
                forwardTrack = track.getForwardTrack();
            else
                forwardTrack = track;

            // type 35 is a track whose resource was deleted
            if (forwardTrack == null || (forwardTrack.getResource() == null && forwardTrack.getType() != UserTrack.TYPE.TYPE_NO_RESOURCE)) {
                // In this case only name and creator text change.
                resName.setText(R.string.musicOffSale);
                resCreator.setText("");
            } else {
                if (night) {
                    if (isRepostTrack)
                        resContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                                new ColorDrawable(150994943), new ColorDrawable(234881023), null, null));
                    else
                        resContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                                new ColorDrawable(-15263718), new ColorDrawable(234881023), null, null));
                } else {
                    if (isRepostTrack)
                        resContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                                new ColorDrawable(-1023410177), new ColorDrawable(419430400), null, null));
                    else
                        resContainer.setBackgroundResource(R.drawable.track_content_bg_selector);
                }

                // Pictures sit flush on picture-only tracks and 5 dp above the resource card
                // otherwise.
                if (track.isOnlyPic())
                    ((LinearLayout.LayoutParams) picContainer.getLayoutParams()).bottomMargin = 0;
                else ((LinearLayout.LayoutParams) picContainer.getLayoutParams()).bottomMargin = NeteaseMusicUtils.dp2px(5.0F);
                // Pictures come from the forwarded track for reposts, while the published-state
                // check inside bindPics reads the outer track.
                bindPics(track, forwardTrack.getPics(), picContainer,
                        getTextWidth(isForwardStyle(track), ((RelativeLayout.LayoutParams) flagView.getLayoutParams()).leftMargin));
                // The outer track is passed only for reposts; play handlers then credit plays to
                // the repost's id and user, and otherwise to the resource's own track.
                bindResourceItem(forwardTrack, !isRepostTrack ? null : track);
            }
        }

        /**
         * Changes only non-repost rows, giving their resource box the colors bindResource uses for
         * repost rows.
         */
        public void refreshBackground(NewForwardData data) {
            if (!isRepostTrack) {
                if (night) {
                    resContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                            new ColorDrawable(150994943), new ColorDrawable(234881023), null, null));
                } else {
                    resContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                            new ColorDrawable(-1023410177), new ColorDrawable(419430400), null, null));
                }
            }
        }

        /**
         * Type 35 hides the card. Every other type starts from a reset of the creator icon,
         * padding, visibility, single-line name and quality icon, because a recycled row may have
         * shown a different type; each branch then sets cover URL, texts and click. A type that
         * matches no branch keeps null as its cover URL.
         */
        private void bindResourceItem(final UserTrack forwardTrack, final UserTrack track) {
            int type = forwardTrack.getType();
            if (type == 35) {
                resContainer.setVisibility(View.GONE);
            } else {
                resContainer.setVisibility(View.VISIBLE);
                String coverUrl = null;
                resCreator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                resCreator.setCompoundDrawablePadding(0);
                resCreator.setVisibility(View.VISIBLE);
                resName.setSingleLine(true);

                highQualityIcon.setVisibility(View.GONE);
                // Type 13 is read as a playlist: the creator line shows the creator's alias, and
                // the high-quality icon shows when the playlist is flagged.
                if (type == 13) {
                    final PlayList info = forwardTrack.getPlayList();
                    resContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logClick(getAdapterMode(), "resourcePlay", forwardTrack);
                            LogWriter.logEvent(isRepostTrack ? "e1121" : "e119");
                            if (info != null) {
                                PlayListActivity.start(context, info);
                            }
                        }
                    });
                    coverUrl = info.getCoverUrl();
                    setTrackTitle(context, resName, context.getString(R.string.playlist), info.getName());
                    resCreator.setText(context.getString(R.string.bySomething,
                            info.getCreateUser().getAliasNone()));
                    highQualityIcon.setVisibility(info.isHighQuality() ? View.VISIBLE : View.GONE);
                } else if (type == 17) {
                    final Program info = forwardTrack.getProgram();
                    resContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logClick(getAdapterMode(), "resourcePlay", forwardTrack);
                            if (forwardTrack.isPostFailedTrack() || forwardTrack.isPostingTrack()) {
                                PlaybackDialogs.showToastRes(context,  R.string.sendingVerifyCode);
                                return;
                            }
                            LogWriter.logEvent(isRepostTrack ? "e1121" : "e1114");
                            PlayExtraInfo extraInfo;
                            if(getAdapterMode() == 4
                                    && forwardTrack instanceof NewForwardData
                                    && ((NewForwardData) forwardTrack).getAtType()==3) {
                                extraInfo = new PlayExtraInfo(0L, context.getString(R.string.playSourceShareAtMe),
                                        107, null, "atmsg");
                            } else {
                                extraInfo = new PlayExtraInfo(track != null ? track.getId() : forwardTrack.getId(),
                                        null, 3, track != null ? track.getUserId() : forwardTrack.getUserId(), "event");
                            }
                            PlayControlActivity.playProgram(context, info, extraInfo);
                        }
                    });

                    coverUrl = info.getCoverUrl();
                    resName.setText(info.getName());
                    // The creator line shows the program's tag name as a label image followed by
                    // the brand.
                    setTrackTitle(context, resCreator, info.getTagName(), info.getBrand());
                } else if (type == 19) {
                    final Album info = forwardTrack.getAlbum();
                    coverUrl = info.getImage();
                    resName.setText(info.getName());
                    resCreator.setText(info.getArtistsName());
                    resContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logClick(getAdapterMode(), "resourcePlay", forwardTrack);
                            LogWriter.logEvent(isRepostTrack ? "e1121" : "e1116");
                            AlbumActivity.start(context, info.getId());
                        }
                    });
                } else if (type == 36) {
                    final Artist info = forwardTrack.getArtist();
                    resContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logClick(getAdapterMode(), "resourcePlay", forwardTrack);
                            if (info != null) {
                                logEvent(getAdapterMode(), "e1134");
                                ArtistActivity.start(context, info.getId());
                            }
                        }
                    });
                    coverUrl = info.getImageUrl();
                    resName.setText(context.getString(R.string.artistName, info.getName()));
                    resCreator.setVisibility(View.GONE);
                } else if (type == 18 ||
                        type == 30) {
                    final MusicInfo info = forwardTrack.getMusicInfo();
                    resContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logClick(getAdapterMode(), "resourcePlay", forwardTrack);
                            if (forwardTrack.isPostFailedTrack() || forwardTrack.isPostingTrack()) {
                                PlaybackDialogs.showToastRes(context, R.string.sendingVerifyCode);
                                return;
                            }
                            LogWriter.logEvent(isRepostTrack ? "e1121" : "e114");
                            PlayExtraInfo extraInfo;
                            if(getAdapterMode()==4
                                    && forwardTrack instanceof NewForwardData
                                    && ((NewForwardData) forwardTrack).getAtType()==3) {
                                extraInfo = new PlayExtraInfo(0L,
                                        context.getString(R.string.playSourceShareAtMe), 107, 0);
                            }else
                                extraInfo = new PlayExtraInfo(track != null ? track.getId() : forwardTrack.getId(),
                                        context.getString(R.string.playSourceShare), 3,
                                        track != null ? track.getUserId() : forwardTrack.getUserId());
                            PlayControlActivity.playMusicAndOpenPlayer(context, info, extraInfo);
                        }
                    });
                    // The cover is the album image, or null for a song without an album.
                    coverUrl = info.getAlbum() == null ? null : info.getAlbum().getImage();
                    resName.setText(info.getMusicNameAndTransNames(null, false));
                    // Type 30 adds the cloud icon to the singer name and 18 clears it.
                    setTextWithIcon(resCreator, info.getSingerName(), type);
                } else if (type == 28) {
                    final Radio info = forwardTrack.getRadio();
                    resContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logClick(getAdapterMode(), "resourcePlay", forwardTrack);
                            RadioDetailActivity.start(context, info);
                        }
                    });
                    coverUrl = info.getPicUrl();
                    setTrackTitle(context, resName, info.getCategory(), info.getName());
                    resCreator.setText(context.getString(R.string.bySomething, info.getDJAliasNone()));
                } else if (type == 38) {
                    final ConcertInfo concert = forwardTrack.getConcert();
                    coverUrl = concert.getCover();
                    resName.setSingleLine(false);
                    resName.setMaxLines(2);
                    setTrackTitle(context, resName, context.getString(R.string.concert), concert.getName());
                    resCreator.setText(concert.getFormatTime());
                    resContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EmbedBrowserActivity.openUrl(context, concert.getUrl());
                        }
                    });
                }

                // Cover geometry is reset to the default size with no background, no padding and
                // no play overlay, then adjusted by type below.
                resImg.setBackgroundResource(0);
                resCoverImg.setVisibility(View.GONE);
                ViewGroup.LayoutParams lp = resImg.getLayoutParams();
                lp.width = normalImgWidth;
                lp.height = normalImgHeight;
                resImg.setPadding(0, 0, 0, 0);
                // Albums get the album width, a cover-edge background, and padding that is thin on
                // three sides and 8.33 dp on the right.
                if (type == 19) {
                    lp.width = (int) NeteaseMusicApplication.getInstance().getResources()
                            .getDimension(R.dimen.trackResItemAlbumImgWidth);
                    resImg.setBackgroundResource(R.drawable.nact_cover_alb);
                    resImg.setPadding(thinLineWidth, thinLineWidth,
                            NeteaseMusicUtils.dp2px(8.33f), thinLineWidth);

                } else if (type == 38) {
                    // Concert covers are four thirds as tall as wide; for example 150 px wide
                    // gives 200 px high.
                    lp.height = (int) (normalImgWidth * (double) (4.0f / 3));
                } else if (type == 17 || type == 18
                        || type == 30) {
                    // Programs and songs show the 20 dp play overlay centred on the cover: with a
                    // 150 px cover and a 60 px overlay the left margin is (150 - 60) / 2 = 45 px.
                    resCoverImg.setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) resCoverImg.getLayoutParams()).setMargins(
                            (lp.width - NeteaseMusicUtils.dp2px(20.0F)) / 2, 0, 0, 0);
                }
                FrescoImageHelper.setImage(resImg, coverUrl);
            }
        }

        /**
         * The container's children are cast to GIFImage; the first picCount children show and the
         * rest hide. Sizes depend on the count: one wide picture, a row of two or three squares,
         * or a two-by-two grid, and counts above four match no case and keep earlier sizes.
         * Display sizes come from picWidth, while thumbnails are requested at sizes based on
         * getContentTextWidth.
         */
        private void bindPics(final UserTrack track, final List<UserTrackPicInfo> pics, ViewGroup picContainer, int picWidth) {
            if (pics == null || pics.size() == 0) {
                picContainer.setVisibility(View.GONE);
            } else {
                picUrls.clear();
                // state 3 tracks are published; other states still point at their original urls
                final boolean notPublished = track.getTrackState() != 3;
                // notPublished is used by the click handler and by each loadImage call to decide
                // whether isGif receives the picture URL or null.
                picContainer.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = picContainer.getLayoutParams();
                lp.width = picWidth;
                picContainer.setLayoutParams(lp);
                int picCount = pics.size();
                List<GIFImage> picViews = new ArrayList<>(4);
                for (int i = 0; i < picContainer.getChildCount(); i++) {
                    final GIFImage img = (GIFImage) picContainer.getChildAt(i);
                    if (i < picCount) {
                        final UserTrackPicInfo info = pics.size() > i ? pics.get(i) : null;
                        img.setVisibility(View.VISIBLE);
                        picViews.add(img);
                        final int index = i;
                        // A click logs a GIF or photo event and opens the image browser at this
                        // picture's index, with the original URLs, the GIF flags and the thumbnail
                        // list filled during this bind.
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                logEvent(getAdapterMode(), info!=null && info.isGif(null) ? "e1153" : "e1135");
                                logClick(getAdapterMode(), "photoClick", track);
                                ImageBrowseActivity.StatisticWrapper w = new ImageBrowseActivity.StatisticWrapper();
                                w.originalLogTag = "e1166";
                                ImageBrowseActivity.startWithGifFlags(context, UserTrackPicInfo.getOriginUrlsList(pics), index,
                                        UserTrackPicInfo.getGifs(pics, notPublished), false, (ArrayList) picUrls, w);
                            }
                        });
                    } else {
                        img.setVisibility(View.GONE);
                    }
                }

                // Pictures are separated by oneDp on each side that faces another picture.
                int margin = oneDp;
                int textWidth = getContentTextWidth();
                switch (picCount) {
                    case 1:
                        // A single picture fills picWidth at 0.5454545 of its width in height, for
                        // example 900 by 490 px, and its thumbnail comes from the rectangle URL at
                        // the content text width.
                        final GIFImage img = picViews.get(0);
                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) img.getLayoutParams();
                        rl.width = picWidth;
                        rl.height = (int) (rl.width * 0.5454545454545454);
                        rl.setMargins(0, 0, 0, 0);
                        img.setLayoutParams(rl);
                        final UserTrackPicInfo info = pics.get(0);
                        String url = ImageUrlUtils.getThumbnailUrlNoQuality(info.getRectangleUrl(), textWidth,
                                (int) (textWidth * 0.5454545454545454));
                        picUrls.add(url);
                        img.loadImage(url, info.isGif(notPublished ? info.getRectangleUrl() : null));
                        break;
                    case 2:
                        for (int i = 0; i < picViews.size(); i++) {
                            GIFImage img2 = picViews.get(i);
                            rl = (RelativeLayout.LayoutParams) img2.getLayoutParams();
                            // Each of two squares takes half of picWidth minus two gaps; for 900
                            // px and a 3 px gap that is 447 px.
                            rl.width = (int) ((picWidth - 2 * margin) / (2 * 1.0));
                            rl.height = rl.width;
                            rl.setMargins(i == 0 ? 0 : margin, 0, i == 0 ? margin : 0, 0);
                            img2.setLayoutParams(rl);
                            final UserTrackPicInfo info2 = pics.get(i);
                            url = ImageUrlUtils.getThumbnailUrlNoQuality(info2.getSquareUrl(), textWidth / 2, textWidth / 2);
                            picUrls.add(url);
                            img2.loadImage(url, info2.isGif(notPublished ? info2.getSquareUrl() : null));
                        }
                        break;
                    case 3:
                        for (int i = 0; i < picViews.size(); i++) {
                            GIFImage img2 = picViews.get(i);
                            rl = (RelativeLayout.LayoutParams) img2.getLayoutParams();
                            // Each of three squares takes a third of picWidth minus four gaps, for
                            // example (900 - 12) / 3 = 296 px.
                            rl.width = (int) ((picWidth - 4 * margin) / (3 * 1.0));
                            rl.height = rl.width;
                            if (i == 0) {
                                rl.setMargins(0, 0, margin, 0);
                            } else if (i == 1) {
                                rl.setMargins(margin, 0, margin, 0);
                            }

                            // The third picture is placed right of the second and its BELOW rule
                            // is reset to 0, undoing the four-picture layout that a recycled row
                            // may carry.
                            if (i == 2) {
                                rl.setMargins(margin, 0, 0, 0);
                                ((RelativeLayout.LayoutParams) img2.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
                                ((RelativeLayout.LayoutParams) img2.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.trackPicTwo);
                            }
                            final UserTrackPicInfo info2 = pics.get(i);
                            url = ImageUrlUtils.getThumbnailUrlNoQuality(info2.getSquareUrl(), textWidth / 3, textWidth / 3);
                            picUrls.add(url);
                            img2.loadImage(url, info2.isGif(notPublished ? info2.getSquareUrl() : null));
                        }
                        break;
                    case 4:
                        for (int i = 0; i < picViews.size(); i++) {
                            GIFImage img2 = picViews.get(i);
                            rl = (RelativeLayout.LayoutParams) img2.getLayoutParams();
                            // Four pictures form a two-by-two grid of squares the same size as in
                            // the two-picture case.
                            rl.width = (int) ((picWidth - 2 * margin) / (2 * 1.0));
                            rl.height = (int) ((picWidth - 2 * margin) / (2 * 1.0));

                            if (i == 0) {
                                rl.setMargins(0, 0, margin, margin);
                            } else if (i == 1) {
                                rl.setMargins(margin, 0, 0, margin);
                            } else if (i == 2) {
                                rl.setMargins(0, margin, margin, 0);
                            } else {
                                rl.setMargins(margin, margin, 0, 0);
                            }
                            img2.setLayoutParams(rl);

                            // The third picture moves below the first and its RIGHT_OF rule is
                            // reset to 0, undoing the three-picture layout.
                            if (i == 2) {
                                ((RelativeLayout.LayoutParams) img2.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.trackPicOne);
                                ((RelativeLayout.LayoutParams) img2.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
                            }
                            final UserTrackPicInfo info2 = pics.get(i);
                            url = ImageUrlUtils.getThumbnailUrlNoQuality(info2.getSquareUrl(), textWidth / 2, textWidth / 2);
                            picUrls.add(url);
                            img2.loadImage(url, info2.isGif(notPublished ? info2.getSquareUrl() : null));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows a shared MV with cover, name and artist; for reposts the MV comes from the forwarded
     * track.
     */
    public static class MvTrackHolder extends ResourceTrackHolder {
        SimpleDraweeView mvImg;
        TextView mvName;
        TextView mvArtist;
        RelativeLayout mvImgContainer;
        ImageView mvPlayIcon;

        MvTrackHolder(View view, Context context, boolean hasInte) {
            super(view, context, hasInte, true);
            mvImg = (SimpleDraweeView) view.findViewById(R.id.trackMvImg);
            mvName = (TextView) view.findViewById(R.id.trackMvName);
            mvArtist = (TextView) view.findViewById(R.id.trackMvArtistName);
            mvImgContainer = (RelativeLayout) view.findViewById(R.id.trackMvImgContainer);
            mvPlayIcon = (ImageView) view.findViewById(R.id.trackMvIcon);
            mvPlayIcon.setImageDrawable(NeteaseMusicUtils.createStateDrawable(context, R.drawable.nact_mv_play, R.drawable.nact_mv_play_prs, -1, -1));
        }

        @Override
        public void bind(UserTrack track, int position) {
            super.bind(track, position);
            final UserTrack forwardTrack;
            if (isRepostTrack)
                forwardTrack = track.getForwardTrack();
            else
                forwardTrack = track;

            if (forwardTrack.getMv() != null) {
                final MV info = forwardTrack.getMv();
                mvName.setText(info.getName());
                mvArtist.setText(info.getArtistName());
                // The cover width is the text width, reduced by the forward box padding in forward
                // style.
                bindMv(track, info, getTextWidth(isForwardStyle(track), ((RelativeLayout.LayoutParams) flagView.getLayoutParams()).leftMargin));
            }
        }

        /**
         * The container height is 0.5625 of its width, for example 900 by 506 px, and the image
         * takes the same size; the thumbnail is requested from the content text width. A click
         * opens the MV with the outer track's id, or 0 without one, and the event source in mode 1
         * or the at-message source otherwise.
         */
        private void bindMv(final UserTrack track, final MV info, int width) {
            mvImgContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logClick(getAdapterMode(), "resourcePlay", track);
                    if (info != null) {
                        MVActivity.start(context, info.getId(), new PlayExtraInfo(
                                track != null ? track.getId() : 0L, null, 0, null,
                                getAdapterMode() == 1 ? "event" : "atmsg"));
                    }
                }
            });
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mvImgContainer.getLayoutParams();
            lp.width = width;
            lp.height = (int) (width * 0.5625F);
            int textWidth = getContentTextWidth();
            mvImgContainer.setLayoutParams(lp);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mvImg.getLayoutParams();
            rl.width = lp.width;
            rl.height = lp.height;
            mvImg.setLayoutParams(rl);
            String url = ImageUrlUtils.getThumbnailUrlNoQuality(info.getCover(), textWidth, (int) (textWidth * 0.5625F));
            FrescoImageHelper.setImage(mvImg, url);
        }
    }

    /**
     * Shows a shared or recommended comment: the quoted comment, the commented resource and, for
     * replies, the replied-to comment. The layout has no repost view, so the message carries the
     * forwarded comment instead and the forward box and repost parts are turned off.
     */
    public static class CommentTrackHolder extends ResourceTrackHolder {
        RelativeLayout quoteContainer;
        TextViewFixTouchConsume contentText;
        TextViewFixTouchConsume originText;
        View originLine;
        TextView resInfo;
        NeteaseMusicSimpleDraweeView resImg;
        ImageView playIcon;
        View originBox;

        public static String buildCommentMsg(UserTrack track) {
            UserTrack repost = track.getForwardTrack();
            String res = track.getMsg();
            if (repost != null) {
                String forward = "//@" + repost.getUser().getNickname() + " " +
                        NeteaseMusicUtils.getTrackTypeName(repost.getType()) +
                        NeteaseMusicApplication.getInstance().getString(R.string.shareComment) + ": " +
                        repost.getMsg().trim();
                res += forward;
            }
            return res;
        }

        public CommentTrackHolder(View view, Context context, boolean hasInte) {
            super(view, context, hasInte, false);
            contentText = (TextViewFixTouchConsume) view.findViewById(R.id.trackCommentContent);
            originText = (TextViewFixTouchConsume) view.findViewById(R.id.trackCommentOriginContent);
            originLine = view.findViewById(R.id.trackCommentOriginContentLine);
            resInfo = (TextView) view.findViewById(R.id.trackCommentResInfo);
            resImg = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.trackCommentResImg);
            playIcon = (ImageView) view.findViewById(R.id.trackCommentResPlayIcon);

            originBox = view.findViewById(R.id.trackCommentOriginContentContainer);
            contentText.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
            originText.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
        }

        @Override
        public void bind(UserTrack track, int position) {
            super.bind(track, position);
            UserTrack forwardTrack = track.getForwardTrack();
            // Reposts take the comment from the forwarded track; without a forwarded track the
            // outer track's comment is used.
            final Comment info;
            if (isRepostTrack && forwardTrack != null)
                info = forwardTrack.getComment();
            else
                info = track.getComment();

            // Nothing below runs without a comment. Recommended comments swap the user header for
            // the recommended-comment title and icon, hide the follow button and make the row
            // unclickable; other comments show again the header views that branch hides.
            if (track != null && info != null) {
                // type 32 is a recommended comment
                if (track.getType() == UserTrack.TYPE.TYPE_RCMD_COMMENT) {
                    actionContainer.setVisibility(View.GONE);
                    timeInfo.setVisibility(View.GONE);
                    simpleHeaderName.setVisibility(View.VISIBLE);
                    simpleHeaderName.setText(context.getString(R.string.rcmdCommentTitile));
                    avatar.setDrawableImage(R.drawable.nact_icn_comment);
                    ThemeUtils.tintDrawable(avatar.getDrawable(), NeteaseMusicApplication.getInstance().getThemeManager().getIconTintColor());
                    itemView.setClickable(false);
                    followBtn.setVisibility(View.GONE);
                } else {
                    actionContainer.setVisibility(View.VISIBLE);
                    timeInfo.setVisibility(View.VISIBLE);
                    simpleHeaderName.setVisibility(View.GONE);
                }

                // mainContainer serves as the quote box and the quoteContainer field is passed as
                // the selector box; bindCommentResource skips the night selector when that
                // argument is null.
                bindCommentResource(context, track, getAdapterMode(), info, mainContainer, resInfo,
                        originBox, contentText, originText,
                        quoteContainer, originLine, resImg, playIcon, true);

                // Runs after super.bind has bound the interaction bar, so for recommended comments
                // the forward button can become a share button that opens the share dialog for the
                // comment. Other comments get the comment button shown again, and bindInteract
                // resets the forward button's text on each bind.
                if (interactHolder != null) {
                    if (track.getType() == UserTrack.TYPE.TYPE_RCMD_COMMENT) {
                        interactHolder.cmtBtn.setVisibility(View.GONE);
                        interactHolder.repostBtn.setText(NeteaseMusicApplication.getInstance().getString(R.string.share));
                        interactHolder.repostBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!PlaybackDialogs.checkNetworkBlocked(context)) {
                                    new ShareDialog(context, info, 13, null).show();
                                }
                            }
                        });
                    } else {
                        interactHolder.cmtBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Ignores the given message and builds it from the track, so the forwarded comment text is
         * included.
         */
        @Override
        public void bindMsg(String msg, UserTrack track) {
            super.bindMsg(buildCommentMsg(track), track);
        }

        @Override
        public void bindForwardBackground(UserTrack track) {
        }

        @Override
        public void bindRepost(UserTrack track, int position) {
        }

        /**
         * Used by this holder and by other screens: target may be a UserTrack or a
         * PrivateMessageDetail, and mode -1 turns logging off. Returns early when the comment or
         * any required view is null. The quote box opens the comment thread at this comment, the
         * resource type sets image width, play icon and what the resource row opens, and then the
         * quoted text and any replied-to comment are filled.
         */
        public static void bindCommentResource(final Context context, final Object target, final int mode,
                                               final Comment comment,
                                               View quoteContainer, TextView resName,
                                               View originBox, TextView contentText,
                                               final TextView originText,
                                               View selectorBox,
                                               View originLine,
                                               NeteaseMusicSimpleDraweeView resImg,
                                               ImageView playIcon, boolean hasQuoteBox) {
            boolean night = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme();
            if (context == null || comment == null || quoteContainer == null || resName == null || originBox == null ||
                    contentText == null || originText == null) {

                return;
            }
            if (hasQuoteBox) {
                if (night) {
                    quoteContainer.setBackgroundDrawable(NeteaseMusicUtils.createColorStateDrawable(context,
                            new ColorDrawable(-652797926), new ColorDrawable(234881023), null, null));
                } else {
                    quoteContainer.setBackgroundResource(R.drawable.track_content_bg_selector);
                }
            }
            // The quote click logs only when mode is not -1, and hands target to the click log
            // only when it is a UserTrack.
            quoteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode != -1) {
                        logEvent(mode, "e1132");
                        logClick(mode, "resourcePlay",
                                target instanceof UserTrack ? (UserTrack) target : null);
                    }
                    ResourceCommentActivity.startWithCurrentComment(context, comment.getThreadId(), -1L,
                            comment.getResourceId(), comment.getResourceType(), comment.getCommentId());
                }
            });
            resName.setText(comment.getResourceName());
            View.OnClickListener listener = null;
            // Resource types outside this switch keep the image width and play icon as they were
            // and set no resource click.
            switch (comment.getResourceType()) {
                case 0:
                    // playlist
                    resImg.getLayoutParams().width = NeteaseMusicUtils.getDimen(R.dimen.trackCommentResImgWidth);
                    playIcon.setVisibility(View.GONE);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PlayList info = comment.getResObj() instanceof PlayList ? (PlayList) comment.getResObj() : null;
                            if (info != null)
                                PlayListActivity.start(context, info);
                        }
                    };
                    break;
                case 3:
                    // album
                    playIcon.setVisibility(View.GONE);
                    resImg.getLayoutParams().width = NeteaseMusicUtils.getDimen(R.dimen.trackCommentResImgWidth);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Album info = comment.getResObj() instanceof Album ? (Album) comment.getResObj() : null;
                            if (info != null)
                                AlbumActivity.start(context, info.getId());
                        }
                    };
                    break;
                case 6:
                    // subject
                    resImg.getLayoutParams().width = NeteaseMusicUtils.getDimen(R.dimen.trackCommentResImgWidth);
                    playIcon.setVisibility(View.GONE);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Subject info = comment.getResObj() instanceof Subject ? (Subject) comment.getResObj() : null;
                            if (info != null)
                                SubjectActivity.start(context, info.getId(), info.getTitle());
                        }
                    };
                    break;
                case 1:
                    // program
                    resImg.getLayoutParams().width = NeteaseMusicUtils.getDimen(R.dimen.trackCommentResImgWidth);
                    // The play icon is centred on the image: its left margin is (image width -
                    // 16.67 dp) / 2.
                    playIcon.setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) playIcon.getLayoutParams()).setMargins(
                            (resImg.getLayoutParams().width - NeteaseMusicUtils.dp2px(16.67f)) / 2, 0, 0, 0);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Program info = comment.getResObj() instanceof Program ? (Program) comment.getResObj() : null;
                            if (info != null) {
                                // Program play extras come from buildPlayExtraInfo, which credits
                                // a track, the other party of a private message, or nobody.
                                PlayControlActivity.playProgram(context, info, buildPlayExtraInfo(target, mode));
                            }
                        }
                    };
                    break;
                // The MV image is wider than the others: the common width divided by 0.5625, so 90
                // px becomes 160 px.
                case 5:
                    // MV
                    resImg.getLayoutParams().width = (int) (NeteaseMusicUtils.getDimen(R.dimen.trackCommentResImgWidth) / 0.5625F);
                    playIcon.setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) playIcon.getLayoutParams()).setMargins(
                            (resImg.getLayoutParams().width - NeteaseMusicUtils.dp2px(16.67f)) / 2, 0, 0, 0);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MV info = comment.getResObj() instanceof MV ? (MV) comment.getResObj() : null;
                            if (info != null) {
                                MVActivity.start(context, info.getId(), TrackAdapter.buildPlayExtraInfoZero(target, mode));
                            }
                        }
                    };
                    break;
                case 4:
                    // song
                    resImg.getLayoutParams().width = NeteaseMusicUtils.getDimen(R.dimen.trackCommentResImgWidth);
                    playIcon.setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) playIcon.getLayoutParams()).setMargins(
                            (resImg.getLayoutParams().width - NeteaseMusicUtils.dp2px(16.67f)) / 2, 0, 0, 0);
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MusicInfo info = comment.getResObj() instanceof MusicInfo ? (MusicInfo) comment.getResObj() : null;
                            if (info != null) {
                                PlayExtraInfo playExtraInfo = null;
                                // Song plays are credited to the track with the share source, or
                                // to the other party of a private message with the private-message
                                // source; any other target plays with no extra info.
                                if (target instanceof UserTrack) {
                                    playExtraInfo = new PlayExtraInfo(((UserTrack) target).getId(),
                                            context.getString(R.string.playSourceShare), 3, ((UserTrack) target).getUserId());
                                } else if (target instanceof PrivateMessageDetail) {
                                    PrivateMessageDetail msg = (PrivateMessageDetail) target;
                                    // The other party is the recipient when the current session
                                    // user sent the message, otherwise the sender.
                                    Profile user = msg.getFromUser().getUserId() == SessionManager.getInstance().getUserId() ?
                                            msg.getToUser() : msg.getFromUser();
                                    playExtraInfo = new PlayExtraInfo(user.getUserId(),
                                            context.getString(R.string.playSourcePrivateMsg), 5, user);
                                }
                                PlayControlActivity.playMusicAndOpenPlayer(context, info, playExtraInfo);
                            }
                        }
                    };
                    break;
            }
            // The listener goes on resName's parent so the whole resource row is the tap target;
            // it is set only when that parent is a View and a listener was made.
            if (resName.getParent() instanceof View && listener != null) {
                ((View) resName.getParent()).setOnClickListener(listener);
            }

            FrescoImageHelper.setImage(resImg, comment.getResourceImgUrl());

            // Without a replied-to user the content uses the reference format with the commenter's
            // nickname and the original box hides. A reply uses the reply format and shows the
            // original box: status -10 shows the reported text, any other non-zero status the
            // deleted text, both in a dim color, and status 0 shows the replied-to comment with
            // its author.
            final Profile beRepliedUser = comment.getBeRepliedUser();
            String content = comment.getContent();
            String contentStr = "";
            if (beRepliedUser == null) {
                originBox.setVisibility(View.GONE);
                contentStr = NeteaseMusicApplication.getInstance().
                        getString(R.string.referenceCommentContent,
                                comment.getUser().getNickname(), content);
            } else {
                String currentUserName = comment.getUser().getNickname();
                String originUserName = beRepliedUser.getNickname();
                contentStr = String.format(NeteaseMusicApplication.getInstance()
                        .getString(R.string.replyCommentContentInTrack), currentUserName, content);
                originBox.setVisibility(View.VISIBLE);
                if (night) {
                    originLine.setBackgroundColor(
                            NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.nightY7));
                } else {
                    originLine.setBackgroundColor(0xffcfcfcf);
                }

                int originalStatus = comment.getOriginalStatus();
                String originalText = comment.getOriginalContent();
                if (originalStatus != 0) {
                    originText.setTextColor(night ? -12697789 : -4210753);
                    originText.setText(originalStatus == -10 ?
                            NeteaseMusicApplication.getInstance().getString(R.string.commentHasBeenReported) :
                            NeteaseMusicApplication.getInstance().getString(R.string.commentDeleted));
                } else {
                    originText.setText(EmotionView.toEmotionSpannable(
                            NeteaseMusicApplication.getInstance().getString(R.string.referenceCommentContent,
                                    originUserName, originalText)));
                    originText.setTextColor(0xff999999);
                }
            }

            // The content starts with the quote icon: the five-character placeholder '[img]' is
            // covered by an ImageSpan with baseline alignment, followed by a space and the text;
            // emotion spans are applied after that.
            ImageSpan imageSpan = new ImageSpan(context, night ? R.drawable.nact_icn_quo_night : R.drawable.nact_icn_quo, 1);
            SpannableString spanableInfo = new SpannableString("[img]" + " " + contentStr);
            spanableInfo.setSpan(imageSpan, 0, "[img]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentText.setText(EmotionView.toEmotionSpannable(spanableInfo));

            // In the night theme the selector box, when given, gets the night list selector while
            // keeping its padding.
            if (night && selectorBox != null && contentText != null) {
                DeviceUtils.setBackgroundDrawableKeepPadding(selectorBox,
                        context.getResources().getDrawable(R.drawable.list_selector_white_night));
            }
        }
    }

    /**
     * Shows a track whose content is gone; getViewType sends null items, forwards without a
     * forwarded track and comment tracks without a comment here. The message is still bound, but
     * the forward box and repost text are turned off.
     */
    public static class DeleteTrackHolder extends ResourceTrackHolder {

        private TextView deleteHint;

        DeleteTrackHolder(View view, Context context, boolean hasInte) {
            super(view, context, hasInte, false);
            deleteHint = (TextView) view.findViewById(R.id.trackDeleteHint);
        }

        @Override
        public void bind(UserTrack track, int position) {
            super.bind(track, position);
            // For reposts the hint is chosen from the forwarded track: the comment-deleted text
            // for shared comments, the track-deleted text otherwise, including when there is no
            // forwarded track.
            if (isRepostTrack) {
                track = track.getForwardTrack();
            }
            deleteHint.setText(context.getString(track != null && track.getType() == UserTrack.TYPE.TYPE_SHARE_COMMENT ?
                    R.string.commentDeleted : R.string.trackDeleted));
        }

        /**
         * When the forwarded track was a shared comment the message is built as in
         * CommentTrackHolder, so the forwarded comment's text shows.
         */
        @Override
        public void bindMsg(String msg, UserTrack track) {
            if (track == null || track.getForwardTrack() == null
                    || track.getForwardTrack().getType() != UserTrack.TYPE.TYPE_SHARE_COMMENT)
                super.bindMsg(msg, track);
            else
                super.bindMsg(CommentTrackHolder.buildCommentMsg(track), track);
        }

        @Override
        public void bindForwardBackground(UserTrack track) {

        }

        @Override
        public void bindRepost(UserTrack track, int position) {

        }
    }

    /**
     * Like, comment and forward buttons under a track, looked up in the layout inflated from the
     * interaction stub.
     */
    public static class TrackInteractHolder {
        View interactArea;
        DrawableCenterTextView likeBtn;
        DrawableCenterTextView cmtBtn;
        DrawableCenterTextView repostBtn;

        TrackInteractHolder(View view) {
            interactArea = view.findViewById(R.id.trackResourceInteractArea);
            likeBtn = (DrawableCenterTextView) view.findViewById(R.id.trackLikeBtn);
            cmtBtn = (DrawableCenterTextView) view.findViewById(R.id.trackCmtBtn);
            repostBtn = (DrawableCenterTextView) view.findViewById(R.id.trackRepostBtn);
        }

        /**
         * Tracks in state 4 hide the bar. Otherwise each button shows its count when above zero or
         * its label, the like icon and its night color follow whether the user liked the track,
         * and the buttons are disabled while the track is posting. Listeners are set only for
         * tracks that are not posting.
         */
        protected void bindInteract(final UserTrack info, final Context context, final int mode, boolean night) {
            if (info.getTrackState() == 4) {
                interactArea.setVisibility(View.GONE);
            } else {
                interactArea.setVisibility(View.VISIBLE);
                likeBtn.setText(info.getLikedCount() > 0 ? NeteaseMusicUtils.formatCount(info.getLikedCount()) :
                        context.getString(R.string.doLike));
                cmtBtn.setText(info.getCommentCount() > 0 ? NeteaseMusicUtils.formatCount(info.getCommentCount()) :
                        context.getString(R.string.comment));
                repostBtn.setText(info.getForwardCount() > 0 ? NeteaseMusicUtils.formatCount(info.getForwardCount()) :
                        context.getString(R.string.forward));

                cmtBtn.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawable(context, R.drawable.nact_icn_cmt,
                        R.drawable.nact_icn_cmt_prs, -1, R.drawable.nact_icn_cmt_dis), null, null, null);
                repostBtn.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawable(context, R.drawable.nact_icn_share,
                        R.drawable.nact_icn_share_prs, -1, R.drawable.nact_icn_share_dis), null, null, null);
                //换肤处理
                likeBtn.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateDrawable(context,
                        info.isDoILiked() ? R.drawable.nact_icn_praised : R.drawable.nact_icn_praise,
                        info.isDoILiked() ? R.drawable.nact_icn_praised_prs : R.drawable.nact_icn_praise_prs,
                        -1, R.drawable.nact_icn_praise_dis), null, null, null);
                if (info.isDoILiked()) {
                    likeBtn.setNightSpecialDrawableColor(night ? -7328981 : -2934223);
                } else {
                    likeBtn.setNightSpecialDrawableColor(context.getResources()
                            .getColor(night ? R.color.nightY6 : R.color.normalC4));
                }

                // One color state list is shared by the text of all three buttons.
                ColorStateList center = NeteaseMusicUtils.createColorStateList(context, -6710887, -2137417319, 1083808153, null);
                cmtBtn.setTextColorOriginal(center);
                likeBtn.setTextColorOriginal(center);
                repostBtn.setTextColorOriginal(center);

                // Disabled buttons on Android deliver no clicks, so listeners from an earlier bind
                // cannot fire while the track is posting.
                if (info.isPostingTrack()) {
                    cmtBtn.setEnabled(false);
                    likeBtn.setEnabled(false);
                    repostBtn.setEnabled(false);
                } else {
                    cmtBtn.setEnabled(true);
                    likeBtn.setEnabled(true);
                    repostBtn.setEnabled(true);
                    likeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogWriter.logEvent("e1127");
                            logClick(mode, "zan", info);
                            // The like goes ahead only when checkNetworkOrLogin returns false.
                            if (!PlaybackDialogs.checkNetworkOrLogin(context)) {
                                LikeTask.LikeType type = null;
                                // Recommended comments that carry a comment like or unlike the
                                // comment, labelled with its thread id and identified by its
                                // comment id; everything else likes or unlikes the track, labelled
                                // with the track's comment thread id. isDoILiked at click time
                                // picks like or unlike. LikeType values are enum constants, so the
                                // label and id set here stay on the shared constant until the next
                                // call sets them.
                                if (info.getType() == UserTrack.TYPE.TYPE_RCMD_COMMENT &&
                                        info.getComment() != null) {
                                    type = info.isDoILiked() ? LikeTask.LikeType.UnLikeComment :
                                            LikeTask.LikeType.LikeComment;
                                    type.setLabel(info.getComment().getThreadId());
                                    type.setId(info.getComment().getCommentId());
                                } else {
                                    type = info.isDoILiked() ? LikeTask.LikeType.UnLikeTrack :
                                            LikeTask.LikeType.LikeTrack;
                                    type.setLabel(info.getCommentThreadId());
                                }
                                final LikeTask.LikeType finalType = type;
                                LikeTask.like(context, type, new LikeTask.LikeCallback() {
                                    @Override
                                    public void onLike(int result) {
                                        switch (result) {
                                            case 1:
                                                // Result 1 shows the point-increase toast only when
                                                // isDoILiked is false at callback time and the like
                                                // type's code is positive; the toast shows that
                                                // code.
                                                if (!info.isDoILiked() && finalType.getCode() > 0) {
                                                    PlaybackDialogs.showToastMessage(context.getResources()
                                                            .getString(R.string.pointIncrease, finalType.getCode()));
                                                }
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    });

                    cmtBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogWriter.logEvent("e1126");
                            logClick(mode, "comment", info);
                            // Opens the track detail, passing whether the comment count is 0 among
                            // its arguments.
                            TrackDetailActivity.start(context, info, 0L, info.getCommentCount() == 0, true);
                        }
                    });

                    repostBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            forward(context, info, mode);
                        }
                    });
                }
            }
        }

        /**
         * Logs, then, if checkNetworkOrLogin returns false, asks checkForwardable: 0 or less opens
         * the forward screen, and 1 and 2 show their error toasts. A null track does nothing.
         */
        public static void forward(Context context, UserTrack info, int mode) {
            if (info != null) {
                LogWriter.logEvent("e1125");
                logClick(mode, "forward", info);
                if (!PlaybackDialogs.checkNetworkOrLogin(context)) {
                    int result = checkForwardable(info.getType(), info);
                    if (result <= 0) {
                        ForwardTrackActivity.startWithTrack(context, info);
                    } else if (result == 1) {
                        PlaybackDialogs.showToastResId(R.string.forwardErrorTrackDeled);
                    } else if (result == 2) {
                        PlaybackDialogs.showToastResId(R.string.forwardErrorMusicDeled);
                    }
                }
            }
        }

        /**
         * Returns 0 if the track can be forwarded, 1 if the forwarded track is gone, 2 if its resource is gone.
         */
        private static int checkForwardable(int type, UserTrack info) {
            // For type 22 the check moves to the forwarded track; without one the error code
            // becomes 1 but the track itself is still checked. Types 18 and 30 return 2 without
            // music info; types 28, 13, 19, 38, 21, 17 and 16 return 2 when their object is null;
            // any other type counts as having a resource. Example: a type 22 track without a
            // forwarded track is checked as type 22, counts as having a resource, and returns 1.
            int errorCode = 0;
            if (type == 22) {
                if (info.getForwardTrack() != null) {
                    info = info.getForwardTrack();
                } else {
                    errorCode = 1;
                }
            }

            int subType = info.getType();
            if (subType == 18 ||
                    subType == 30) {
                return info.getMusicInfo() == null ? 2 : errorCode;
            }
            boolean hasResource;
            if (subType == 28) {
                hasResource = info.getRadio() != null;
            } else if (subType == 13) {
                hasResource = info.getPlayList() != null;
            } else if (subType == 19) {
                hasResource = info.getAlbum() != null;
            } else if (subType == 38) {
                hasResource = info.getConcert() != null;
            } else if (subType == 21) {
                hasResource = info.getMv() != null;
            } else if(subType == 17
                    || subType == 16) {
                hasResource = info.getProgram() != null;
            } else {
                hasResource = true;
            }

            return hasResource ? errorCode : 2;
        }
    }

    /**
     * Keeps the context in context2 as well as passing it to the base adapter; getView builds rows
     * with context2.
     */
    public TrackAdapter(Context context) {
        super(context);
        context2 = context;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Android's ListView requires every getItemViewType result to lie between 0 and
     * getViewTypeCount() - 1, so a new holder type needs a new constant below this count and a
     * raised count.
     */
    private static final int TRACK_VIEW_TYPE_COUNT = 9;

    private static final int TRACK_VIEW_TYPE_COMMON = 0;
    private static final int TRACK_VIEW_TYPE_MV = 1;
    private static final int TRACK_VIEW_TYPE_COMMENT = 2;
    private static final int TRACK_VIEW_TYPE_ACTIVITY = 3;
    private static final int TRACK_VIEW_TYPE_ARTIST_RCMD = 4;
    private static final int TRACK_VIEW_TYPE_DELETE = 5;
    private static final int TRACK_VIEW_TYPE_BATCH_ACT = 6;
    private static final int TRACK_VIEW_TYPE_SUBJECT = 7;
    private static final int TRACK_VIEW_TYPE_UNKNOWN = 8;

    @Override
    public int getViewTypeCount() {
        return TRACK_VIEW_TYPE_COUNT;
    }

    /**
     * Maps a track to one of the nine view types. Forward events recurse on their forwarded track,
     * so a repost is drawn with the layout of what it forwards, and a forward without a forwarded
     * track becomes DELETE. Common types are tested first; anything unmatched becomes UNKNOWN.
     */
    public static int getViewType(UserTrack info) {
        int viewType;
        // a comment track (31) without its comment is shown as deleted
        if (info != null && (info.getType() != UserTrack.TYPE.TYPE_SHARE_COMMENT || info.getComment() != null)) {
            int type = info.getType();
            if (UserTrack.isCommonType(type))
                viewType = TRACK_VIEW_TYPE_COMMON;
            else if (type == UserTrack.TYPE.FORWARD_EVENT)
                viewType = getViewType(info.getForwardTrack());
            else if (type == UserTrack.TYPE.SHARE_MV)
                viewType = TRACK_VIEW_TYPE_MV;
            else if (type == UserTrack.TYPE.SHARE_SUBJECT)
                viewType = TRACK_VIEW_TYPE_SUBJECT;
            else if (type == UserTrack.TYPE.TYPE_SHARE_COMMENT ||
                    type == UserTrack.TYPE.TYPE_RCMD_COMMENT)
                viewType = TRACK_VIEW_TYPE_COMMENT;
            else if (type == UserTrack.TYPE.TYPE_RCMD_ACTIVITY)
                viewType = TRACK_VIEW_TYPE_ACTIVITY;
            else if (type == UserTrack.TYPE.TYPE_RCMD_ARTISTS)
                viewType = TRACK_VIEW_TYPE_ARTIST_RCMD;
            else if (type == UserTrack.TYPE.TYPE_RCMD_ACTIVITY_BATCH)
                viewType = TRACK_VIEW_TYPE_BATCH_ACT;
            else
                viewType = TRACK_VIEW_TYPE_UNKNOWN;
        } else {
            viewType = TRACK_VIEW_TYPE_DELETE;
        }
        return viewType;
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(getItem(position));
    }

    public void setListView(PagerListView listView) {
        this.listView = listView;
    }

    /**
     * Row ids are the track ids, 0 for a null item.
     */
    @Override
    public long getItemId(int position) {
        UserTrack info = getItem(position);
        return info == null ? 0L : info.getId();
    }

    /**
     * Inflates the layout for the view type with no parent, builds the matching holder, links it
     * to the adapter (null for standalone rows) and stores it as the view's tag, which getView and
     * isHolderMatch read back.
     */
    public static View createItemView(int viewType, Context context,
                                      boolean hasInteractButton, TrackAdapter adapter) {
        View view = null;
        TrackViewHolder holder = null;
        switch (viewType) {
            case TRACK_VIEW_TYPE_COMMON:
                view = LayoutInflater.from(context).inflate(R.layout.track_common_type_layout, null);
                holder = new CommonTrackHolder(view, context, hasInteractButton);
                break;
            case TRACK_VIEW_TYPE_MV:
                view = LayoutInflater.from(context).inflate(R.layout.track_mv_type_layout, null);
                holder = new MvTrackHolder(view, context, hasInteractButton);
                break;
            case TRACK_VIEW_TYPE_COMMENT:
                view = LayoutInflater.from(context).inflate(R.layout.track_comment_type_layout, null);
                holder = new CommentTrackHolder(view, context, hasInteractButton);
                break;
            case TRACK_VIEW_TYPE_ACTIVITY:
                view = LayoutInflater.from(context).inflate(R.layout.track_activity_type_layout, null);
                holder = new ActivityTrackHolder(view, context);
                break;
            case TRACK_VIEW_TYPE_ARTIST_RCMD:
                view = LayoutInflater.from(context).inflate(R.layout.track_rcmd_artist_type_layout, null);
                holder = new ArtistRcmdHolder(view, context);
                break;
            case TRACK_VIEW_TYPE_DELETE:
                view = LayoutInflater.from(context).inflate(R.layout.track_delete_type_layout, null);
                holder = new DeleteTrackHolder(view, context, hasInteractButton);
                break;
            case TRACK_VIEW_TYPE_BATCH_ACT:
                view = LayoutInflater.from(context).inflate(R.layout.track_rcmd_batch_activity_type_layout, null);
                holder = new BatchActivityHolder(view, context);
                break;
            case TRACK_VIEW_TYPE_SUBJECT:
                view = LayoutInflater.from(context).inflate(R.layout.track_subject_type_layout, null);
                holder = new SubjectTrackHolder(view, context, hasInteractButton);
                break;
            case TRACK_VIEW_TYPE_UNKNOWN:
                view = LayoutInflater.from(context).inflate(R.layout.track_unknow_type_layout, null);
                holder = new UnknownTrackHolder(view, context);
                break;
            default:
                break;
        }
        if (holder != null) {
            holder.setAdapter(adapter);
        }
        view.setTag(holder);
        return view;
    }

    /**
     * Builds a row for use outside a list: it has the interaction bar but no adapter, so
     * getAdapterMode returns -1 and no mode-based logging happens.
     */
    public static View createStandaloneItemView(int viewType, Context context) {
        return createItemView(viewType, context, true, null);
    }

    /**
     * Checks that a recycled row's tag is the holder class for the view type. None of the nine
     * holder classes extends another, so instanceof acts as an exact match here. A mismatch is
     * written to the log.
     */
    public static boolean isHolderMatch(int viewType, Object holder) {
        boolean match = false;
        if (holder != null) {
            switch (viewType) {
                case TRACK_VIEW_TYPE_COMMON:
                    match = holder instanceof CommonTrackHolder;
                    break;
                case TRACK_VIEW_TYPE_MV:
                    match = holder instanceof MvTrackHolder;
                    break;
                case TRACK_VIEW_TYPE_COMMENT:
                    match = holder instanceof CommentTrackHolder;
                    break;
                case TRACK_VIEW_TYPE_ACTIVITY:
                    match = holder instanceof ActivityTrackHolder;
                    break;
                case TRACK_VIEW_TYPE_ARTIST_RCMD:
                    match = holder instanceof ArtistRcmdHolder;
                    break;
                case TRACK_VIEW_TYPE_DELETE:
                    match = holder instanceof DeleteTrackHolder;
                    break;
                case TRACK_VIEW_TYPE_BATCH_ACT:
                    match = holder instanceof BatchActivityHolder;
                    break;
                case TRACK_VIEW_TYPE_SUBJECT:
                    match = holder instanceof SubjectTrackHolder;
                    break;
                case TRACK_VIEW_TYPE_UNKNOWN:
                    match = holder instanceof UnknownTrackHolder;
                    break;
                default:
                    break;
            }

            if (!match)
                NeteaseMusicUtils.log(">>>>>>NewTrackAdapter:", ">>>>>>ismatch:" + match);
        }
        return match;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup p) {
        final UserTrack info = getItem(position);
        int viewType = getViewType(info);
        // convertView is reused only when its tag is a holder of the right class; otherwise a new
        // row is built with context2. A null item is not bound.
        if (convertView == null || convertView.getTag() == null || !isHolderMatch(viewType, convertView.getTag())) {
            convertView = createItemView(viewType, context2, true, this);
        }
        TrackViewHolder holder = (TrackViewHolder) convertView.getTag();
        if (info != null && holder != null) {
            holder.bind(info, position);
        }
        return convertView;
    }

    /**
     * Width for text and media in a row: contentWidth minus the left margin, and minus
     * containerPadding on both sides in forward style. Example: 930 - 60 - 2 * 30 = 810 px.
     */
    public static int getTextWidth(boolean isForward, int leftMargin) {
        return contentWidth - leftMargin - (isForward ? containerPadding * 2 : 0);
    }

    /**
     * Content width minus the left-margin dimension; used for thumbnail request sizes.
     */
    public static int getContentTextWidth() {
        return contentWidth - NeteaseMusicUtils.getDimen(R.dimen.trackMarginleft);
    }

    /**
     * Below API 11 the label is dropped and only the text shows; otherwise the label is drawn as
     * an image-text span at size 8 before the text.
     */
    public static void setTrackTitle(Context context, TextView textView, String defaultString, String displayString) {
        if (Build.VERSION.SDK_INT < 11)
            textView.setText(displayString);
        else
            textView.setText(PlaybackDialogs.buildImageTextSpan(context, defaultString,
                    displayString, 8, textView));
    }

    /**
     * Play extras for programs opened from a comment: a track credits its id and user with type 3,
     * a private message credits the other party with type 5, and anything else uses id 0. The
     * source tag is event in mode 1 and atmsg otherwise; private messages pass none.
     */
    private static PlayExtraInfo buildPlayExtraInfo(Object target, int mode) {
        PlayExtraInfo playExtraInfo;
        String extraSourceType = (mode == 1) ? "event" : "atmsg";
        if (target instanceof UserTrack) {
            playExtraInfo = new PlayExtraInfo(((UserTrack) target).getId(), null,
                    3, ((UserTrack) target).getUserId(), extraSourceType);
        } else if (target instanceof PrivateMessageDetail) {
            PrivateMessageDetail msg = (PrivateMessageDetail) target;
            Profile user = msg.getFromUser().getUserId() == SessionManager.getInstance().getUserId() ?
                    msg.getToUser() : msg.getFromUser();
            playExtraInfo = new PlayExtraInfo(user.getUserId(), null,
                    5, user);
        } else {
            playExtraInfo = new PlayExtraInfo(0L, null, 3, 0, extraSourceType);
        }
        return playExtraInfo;
    }

    /**
     * Same as buildPlayExtraInfo but with type 0 and no user for tracks and other targets; MVs use
     * it. Private messages are handled identically.
     */
    private static PlayExtraInfo buildPlayExtraInfoZero(Object target, int mode) {
        PlayExtraInfo playExtraInfo;
        String extraSourceType = (mode == 1) ? "event" : "atmsg";
        if (target instanceof UserTrack) {
            playExtraInfo = new PlayExtraInfo(((UserTrack) target).getId(), null, 0, null, extraSourceType);
        } else if (target instanceof PrivateMessageDetail) {
            PrivateMessageDetail msg = (PrivateMessageDetail) target;
            Profile user = msg.getFromUser().getUserId() == SessionManager.getInstance().getUserId() ?
                    msg.getToUser() : msg.getFromUser();
            playExtraInfo = new PlayExtraInfo(user.getUserId(), null,
                    5, user);
        } else {
            playExtraInfo = new PlayExtraInfo(0L, null, 0, null, extraSourceType);
        }
        return playExtraInfo;
    }

    /**
     * Only types 30 and 18 change the icon; other types leave whatever icon the view had.
     */
    public static void setTextWithIcon(TextView tv, String content, int type) {
        if (tv != null) {
            tv.setText(content);
            // type 30 is cloud music, type 18 a regular song
            if (type == 30) {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_cloud, 0, 0, 0);
                tv.setCompoundDrawablePadding(NeteaseMusicUtils.dp2px(3.0F));
            } else if (type == 18) {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tv.setCompoundDrawablePadding(0);
            }
        }
    }

    public static void setTextWithCloudIcon(TextView tv, String content, boolean isCloud) {
        // Maps the cloud flag to type 30 and everything else to 18.
        setTextWithIcon(tv, content, isCloud ? 30 : 18);
    }

    /**
     * Event codes are written only in mode 1; every other mode, including -1 for adapterless
     * holders, drops them.
     */
    public static void logEvent(int mode, String eventName) {
        if (mode == 1) {
            LogWriter.logEvent(eventName);
        }
    }

    public static void logImpress(int mode, UserTrack track) {
        logTrackEvent(mode, "eventimpress", null, track);
    }

    public static void logClick(int mode, String actionType, UserTrack track) {
        logTrackEvent(mode, "eventclick", actionType, track);
    }

    /**
     * Writes impression and click logs only in modes 1 and 5 and only for a track. Mode 5 renames
     * the events with the ea prefix and adds the track's activity id as eaid. The content type is
     * comment for the two comment types, user_event when the user id is above 0, and other
     * otherwise; actionType is sent only for clicks. Example: a mode 5 click on a track by user 7
     * logs eaeventclick with contentType user_event.
     */
    public static void logTrackEvent(int mode, String eventName, String actionType, UserTrack track) {
        if ((mode == 1 || mode == 5) && track != null) {
            if (mode == 5) {
                if ("eventimpress".equals(eventName))
                    eventName = "eaeventimpress";
                else if ("eventclick".equals(eventName))
                    eventName = "eaeventclick";
            }

            LogWriter.logWithArgs(eventName, "id", track.getId() + "",
                    "sourceid", track.getUserId() + "", "alg", track.getRcmdAlg(),
                    "contentType", (track.getType() == UserTrack.TYPE.TYPE_RCMD_COMMENT
                            || track.getType() == UserTrack.TYPE.TYPE_SHARE_COMMENT) ?
                            "comment" : track.getUserId() > 0 ? "user_event" : "other",
                    "eaid", mode == 5 ? Long.valueOf(track.getActId()) : null,
                    "actionType", "eventclick".equals(eventName) || "eaeventclick".equals(eventName) ? actionType : null);
        }
    }

    /**
     * Logs an activity event; position 0 is sent as null, so the single-card impression carries no
     * position while strip items send 1-based positions.
     */
    private static void logActivityEvent(TrackActivity info, String eventName,
                                         String actionType, String eaType, int position) {
        if (info != null && !StringUtils.isBlank(eventName)) {
            LogWriter.logWithArgs(eventName, "contentType", "eventactivity",
                    "id", info.getActId(), "alg", info.getAlg(),
                    "eaType", eaType,
                    "position", position == 0 ? null : position,
                    "actionType", actionType);
        }
    }

    /**
     * Runs one track operation for menus, close buttons and retries. startWithExtraId decides
     * whether an operation needs a task at all; the task shows a loading message, does its work in
     * the background and reports in realOnPostExecute through toasts and broadcastResult.
     */
    public static class TrackOptTask extends NeteaseAsyncTask<Void, Void, Integer> {
        private int opType;
        private UserTrack track;
        private TrackAdapter adapter;
        private long extraId;

        /**
         * Apart from OP_DELETE_FAILED and the two resend codes, the code is sent to the server as
         * is by optTrack.
         */
        public static final int OP_DISLIKE = 1;
        public static final int OP_REPORT = 2;
        public static final int OP_CLOSE_ACTIVITY = 3;
        public static final int OP_DELETE = 4;
        public static final int OP_REPORT_EXTRA_ID = 5;
        public static final int OP_DELETE_FAILED = 6;
        public static final int OP_REPORT_COMMENT = 7;
        public static final int OP_RESEND = 8;
        public static final int OP_CHECKIN_RESEND = 9;

        private TrackOptTask(Context context, TrackAdapter adapter,
                             int opType, UserTrack track, long extraId) {
            super(context, R.string.loading);
            this.adapter = adapter;
            this.opType = opType;
            this.track = track;
            this.extraId = extraId;
        }

        /**
         * Failed posts are removed locally by their UUID from PostStatusManager and count as
         * result 1; resends return 1 without work; every other code calls optTrack with the track
         * id, activity id, user id, code and extra id.
         */
        @Override
        protected Integer realDoInBackground(Void... params) {
            int ret;
            if (opType == OP_DELETE_FAILED) {
                PostStatusManager.getInstance().remove(track.getUuid());
                ret = 1;
            } else if (opType != OP_RESEND && opType != OP_CHECKIN_RESEND) {
                ret = ApiClient.getInstance().optTrack(track.getId(), track.getActId(), track.getUserId(), opType, "", extraId);
            } else {
                ret = 1;
            }
            return ret;
        }

        @Override
        protected void realOnPostExecute(Integer result) {
            // Dislike, close-activity and delete need result 200 for the success toast and
            // broadcast, and a TrackDetailActivity context is finished as well; any other result
            // shows the failure toast.
            if (opType == OP_DISLIKE || opType == OP_CLOSE_ACTIVITY || opType == OP_DELETE) {
                if (result == 200) {
                    PlaybackDialogs.showToastRes(context, R.string.operatSuccess);
                    if (context instanceof TrackDetailActivity) {
                        ((TrackDetailActivity) context).finish();
                    }
                    broadcastResult(opType, result, track);
                } else {
                    PlaybackDialogs.showToastRes(context, R.string.operatFail);
                }
            } else if (opType == OP_REPORT) {
                switch (result) {
                    case 200:
                        PlaybackDialogs.showToastRes(context, R.string.reportSuccess);
                        break;
                    case -1:
                        PlaybackDialogs.showToastRes(context, R.string.alreadyReportedComment);
                        break;
                }
            } else if (opType == OP_REPORT_EXTRA_ID) {
                // An artist removal refreshes the adapter on 200; any other result, or a missing
                // adapter, shows the failure toast.
                if (result == 200 && adapter != null) {
                    adapter.notifyDataSetChanged();
                } else
                    PlaybackDialogs.showToastRes(context, R.string.operatFail);
            } else if (opType == OP_DELETE_FAILED) {
                // Local removal of a failed post always broadcasts, with result 1.
                broadcastResult(opType, result, track);
            }
        }

        public static void start(Context context, TrackAdapter adapter, int opType, UserTrack track) {
            // Starts the operation with 0 as extra id.
            startWithExtraId(context, adapter, opType, track, 0L);
        }

        /**
         * Report operations stop when checkNetworkOrLogin returns true, and a null track does
         * nothing. Reports open a report dialog instead of running a task; a comment report needs
         * the track's comment. Resends broadcast result 1 at once with no task, OP_RESEND logging
         * an event code first. Delete, close and dislike log their event code, and these and
         * OP_REPORT_EXTRA_ID run a TrackOptTask.
         */
        public static void startWithExtraId(Context context, TrackAdapter adapter, int opType, UserTrack track, long extraId) {
            if (opType == OP_REPORT_COMMENT || opType == OP_REPORT)
                if (PlaybackDialogs.checkNetworkOrLogin(context)) {
                    return;
                }
            if (track != null) {
                int adapterMode = adapter != null ? adapter.getMode() : -1;
                if (opType == OP_REPORT) {
                    ReportDialog.reportWithExtraId(context, track.getId(), track.getUserId());
                } else if (opType == OP_REPORT_COMMENT) {
                    if (track.getComment() != null) {
                        Comment comment = track.getComment();
                        ReportDialog.reportComment(context, comment.getCommentId(),
                                comment.getThreadId(), String.valueOf(comment.getCombindId()));
                    }
                } else {
                    if (opType == OP_DELETE || opType == OP_DELETE_FAILED)
                        logEvent(adapterMode, "n1839");
                    else if (opType == OP_CLOSE_ACTIVITY)
                        logEvent(adapterMode, "n1144");
                    else if (opType == OP_DISLIKE)
                        logEvent(adapterMode, "n1138");
                    else if (opType == OP_RESEND) {
                        logEvent(adapterMode, "e1150");
                        broadcastResult(opType, 1, track);
                        return;
                    } else if (opType == OP_CHECKIN_RESEND) {
                        broadcastResult(opType, 1, track);
                        return;
                    }

                    new TrackOptTask(context, adapter, opType, track, extraId).doExecute();
                }
            }
        }

        /**
         * Sends the opt-track broadcast through LocalBroadcastManager, so it stays inside this
         * app's process, with the track, the result and the operation code as extras.
         */
        public static void broadcastResult(int opType, int result, UserTrack info) {
            Intent intent = new Intent("com.netease.cloudmusic.action.OPT_TRACK");
            intent.putExtra("OptTrack", info);
            intent.putExtra("OptTrackResult", result);
            intent.putExtra("OptTrackType", opType);
            LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
        }
    }

}
