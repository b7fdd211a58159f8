/*
 * Adapts UserTrack items for a track activity feed and adds two row kinds to those of the base
 * TrackAdapter. Activity track types 1 and 2 become section header rows (view type 9), and type 5
 * becomes an interactive repost row (view type 10). getView creates or reuses the row view,
 * adjusts header padding for types 3 and 4, sets show-more options on base rows and calls the
 * holder's bind. The TrackActivity passed to setTrackActivity supplies the title removed from
 * interactive messages and the star-activity flag used when choosing options. Without an activity
 * these are null and false.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ImageBrowseActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.TrackDetailActivity;
import com.netease.cloudmusic.callback.LoginRequiredClickListener;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.UserTrackPicInfo;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.GIFImage;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackFeedAdapter extends TrackAdapter<UserTrack> {
    // Edge length of one of the four picture cells in an interactive track row
    private static final int cellSize = (NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().widthPixels - NeteaseMusicUtils.getDimensionSum(new int[]{R.dimen.trackAvatarMargin, R.dimen.findPageNormalPading, R.dimen.trackInteractiveAvatarSize, R.dimen.trackAvatarMargin}) - NeteaseMusicUtils.dpToPx(6.0f)) / 4;
    /**
     * Activity the feed belongs to; null until setTrackActivity is called.
     */
    private TrackActivity trackActivity;

    /**
     * Binds a type 10 row. The upper part shows the forwarded track's message and pictures under a
     * fixed ask icon. The lower part shows the reposting user's avatar, message and interaction
     * area.
     */
    private class InteractiveHolder extends TrackViewHolder {
        View interactContainer;
        VFaceImage askerAvatar;
        TextViewFixTouchConsume askerQuestion;
        VFaceImage artistAvatar;
        TextView artistName;
        LinearLayout picContainer;
        /**
         * Thumbnail URLs of the pictures currently shown, in child order; rebuilt by bindPics and
         * handed to the image browser.
         */
        List<String> picUrls;
        protected TrackInteractHolder resourceArea;

        /**
         * Hidden (8 is GONE) when there is no track or when both its message and the activity
         * title are blank. Otherwise shows the user's alias, or a single space when the user or
         * alias is missing, then a full-width colon, then the message with the wrapped activity
         * title removed and leading newlines trimmed.
         */
        private void bindAskerQuestion(final UserTrack track) {
            String activityTitle = TrackFeedAdapter.this.getActivityTitle();
            if (track == null || (StringUtils.isBlank(track.getMsg()) && StringUtils.isBlank(activityTitle))) {
                this.askerQuestion.setVisibility(8);
                return;
            }
            String aliasNone;
            if (track.getUser() != null) {
                aliasNone = track.getUser().getAliasNone();
            } else {
                aliasNone = " ";
            }
            String userName = StringUtils.isNotBlank(aliasNone) ? aliasNone : " ";
            String message = StringUtils.trimStart(track.getMsg().replace(StringUtils.wrapHashTag(activityTitle), ""), '\n');
            this.askerQuestion.setVisibility(0);
            Spannable buildMessage = buildMessage(null, userName + "：" + message, track.isNeedUrlAnalyzeInMsg());
            // Only the first userName.length() characters, the name, act as a profile link. Flag 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE.
            buildMessage.setSpan(new TextViewFixTouchConsume.ProfileLinkSpan(userName), 0, userName.length(), 33);
            this.askerQuestion.setText(buildMessage);
        }

        /**
         * Builds the same name, colon and message text as bindAskerQuestion, but into artistName.
         */
        private void bindArtistName(final UserTrack track) {
            String activityTitle = TrackFeedAdapter.this.getActivityTitle();
            if (track == null || (StringUtils.isBlank(track.getMsg()) && StringUtils.isBlank(activityTitle))) {
                this.artistName.setVisibility(8);
                return;
            }
            String aliasNone;
            if (track.getUser() != null) {
                aliasNone = track.getUser().getAliasNone();
            } else {
                aliasNone = " ";
            }
            String userName = StringUtils.isNotBlank(aliasNone) ? aliasNone : " ";
            String message = StringUtils.trimStart(track.getMsg().replace(StringUtils.wrapHashTag(activityTitle), ""), '\n');
            this.artistName.setVisibility(0);
            Spannable buildMessage = buildMessage(null, userName + "：" + message, track.isNeedUrlAnalyzeInMsg());
            buildMessage.setSpan(new TextViewFixTouchConsume.ProfileLinkSpan(userName), 0, userName.length(), 33);
            this.artistName.setText(buildMessage);
        }

        /**
         * Appends hashTag as a hashtag only when it is not blank and the text does not already contain
         * it. Callers here pass null, so nothing is appended. The text is then trimmed, linkified
         * (analyzeUrl controls URL analysis) and given emotion spans.
         */
        private Spannable buildMessage(String hashTag, String text, boolean analyzeUrl) {
            return EmotionView.toEmotionSpannable(PlaybackDialogs.linkifyText(((StringUtils.isNotBlank(hashTag) && text != null && !text.contains(StringUtils.wrapHashTag(hashTag))) ? text + " " + StringUtils.wrapHashTag(hashTag) : text).toString().trim(), analyzeUrl, this.context));
        }

        /**
         * Child i of picContainer shows picture i as a cellSize square thumbnail, children without
         * a picture are hidden with GONE, and pictures beyond the child count are not shown. A
         * track with no pictures hides the whole container.
         */
        private void bindPics(final UserTrack track) {
            if (track == null || !track.hasPic()) {
                this.picContainer.setVisibility(8);
                return;
            }
            // Cleared first because the holder is reused across rows; without this, URLs of an
            // earlier track would stay in the list.
            this.picUrls.clear();
            this.picContainer.setVisibility(0);
            final List pics = track.getPics();
            int size = pics.size();
            // Built from every picture of the track, including any beyond the child count.
            final ArrayList originUrlsList = UserTrackPicInfo.getOriginUrlsList(pics);
            for (int i = 0; i < this.picContainer.getChildCount(); i++) {
                UserTrackPicInfo userTrackPicInfo;
                final GIFImage gifImage = (GIFImage) this.picContainer.getChildAt(i);
                if (size > i) {
                    userTrackPicInfo = (UserTrackPicInfo) pics.get(i);
                } else {
                    userTrackPicInfo = null;
                }
                if (userTrackPicInfo != null) {
                    gifImage.setVisibility(0);
                    gifImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ImageBrowseActivity.StatisticWrapper statisticWrapper = new ImageBrowseActivity.StatisticWrapper();
                            statisticWrapper.originalLogTag = "e1166";
                            // The clicked child's index picks the starting picture; it lines up
                            // with originUrlsList and picUrls because both follow picture order.
                            ImageBrowseActivity.startWithGifFlags(InteractiveHolder.this.context, originUrlsList, InteractiveHolder.this.picContainer.indexOfChild(gifImage), UserTrackPicInfo.getGifs(pics, false), false, (ArrayList) InteractiveHolder.this.picUrls, statisticWrapper);
                        }
                    });
                    String thumbnailUrlNoQuality = ImageUrlUtils.getThumbnailUrlNoQuality(userTrackPicInfo.getSquareUrl(), TrackFeedAdapter.cellSize, TrackFeedAdapter.cellSize);
                    this.picUrls.add(thumbnailUrlNoQuality);
                    // Whether the image loads as a GIF is decided from its square URL.
                    gifImage.loadImage(thumbnailUrlNoQuality, userTrackPicInfo.isGif(userTrackPicInfo.getSquareUrl()));
                } else {
                    gifImage.setVisibility(8);
                }
            }
        }

        /**
         * Every picture child is sized to a cellSize square once, here. Both text views get the
         * span-touch movement method so the profile link and other spans respond to taps.
         */
        InteractiveHolder(Context context, View view) {
            super(view, context);
            this.interactContainer = view.findViewById(R.id.trackInteractiveContainer);
            this.askerAvatar = (VFaceImage) view.findViewById(R.id.trackAskerAvatar);
            this.artistAvatar = (VFaceImage) view.findViewById(R.id.trackArtistAvatar);
            this.picContainer = (LinearLayout) view.findViewById(R.id.trackInteractivePicContainer);
            for (int i = 0; i < this.picContainer.getChildCount(); i++) {
                this.picContainer.getChildAt(i).getLayoutParams().width = TrackFeedAdapter.cellSize;
                this.picContainer.getChildAt(i).getLayoutParams().height = TrackFeedAdapter.cellSize;
            }
            this.askerQuestion = (TextViewFixTouchConsume) view.findViewById(R.id.trackAskerQuestion);
            this.askerQuestion.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
            this.artistName = (TextViewFixTouchConsume) view.findViewById(R.id.trackArtistName);
            this.artistName.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
            this.resourceArea = new TrackInteractHolder(view.findViewById(R.id.trackResourceInteractArea));
            this.picUrls = new ArrayList<>();
        }

        @Override
        public void bind(final UserTrack track, int i) {
            // Only a repost whose forwarded track is present gets bound; for any other track this
            // method changes nothing.
            final UserTrack forwardTrack = track.getForwardTrack();
            if (track.isRepostTrack() && forwardTrack != null) {
                this.interactContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackDetailActivity.startForResult(InteractiveHolder.this.context, track, 3);
                    }
                });
                // The upper part comes from the forwarded track: the fixed ask icon, its text and
                // its pictures.
                this.askerAvatar.setDrawableImage(R.drawable.topic_head_icn_ask);
                bindAskerQuestion(forwardTrack);
                final Profile user = track.getUser();
                this.artistAvatar.loadBadge(user.getAuthStatus(), user.getAvatarUrl(), user.getUserType());
                // The avatar opens the profile only when the user has a non-blank nickname and a
                // non-zero id; otherwise it is made unclickable.
                if (StringUtils.isBlank(user.getNickname()) || user.getUserId() == 0) {
                    this.artistAvatar.setClickable(false);
                } else {
                    this.artistAvatar.setOnClickListener(new LoginRequiredClickListener() {
                        @Override
                        public void onValidClick(View view) {
                            if (user != null && StringUtils.isNotBlank(user.getNickname())) {
                                LogWriter.logEvent("e1117");
                                ProfileActivity.start(InteractiveHolder.this.context, user);
                            }
                        }
                    });
                }
                // The lower part comes from the reposting track itself: its user's message, then
                // its interaction area.
                bindArtistName(track);
                bindPics(forwardTrack);
                this.resourceArea.bindInteract(track, this.context, 5, NeteaseMusicApplication.getInstance().getThemeManager().getThemeState());
            }
        }
    }

    /**
     * Binds a type 9 row, showing only the track name as the section title.
     */
    private class SectionHolder extends TrackViewHolder {
        private TextView sectionName;

        public SectionHolder(Context context, View view) {
            super(view, context);
            this.sectionName = (TextView) view.findViewById(R.id.sectionName);
        }

        @Override
        public void bind(UserTrack userTrack, int i) {
            this.sectionName.setText(userTrack.getTrackName());
        }
    }

    /**
     * Eleven view types, 0 to 10; 9 and 10 are added here, and lower values come from getViewType.
     */
    public int getViewTypeCount() {
        return 11;
    }

    public long getItemId(int position) {
        UserTrack userTrack = getItem(position);
        return userTrack == null ? 0 : userTrack.getId();
    }

    /**
     * Activity track types 1 and 2 map to section rows (9), type 5 to interactive rows (10), and
     * every other type to the base class mapping.
     */
    public int getItemViewType(int position) {
        UserTrack userTrack = getItem(position);
        switch (userTrack.getActivityTrackType()) {
            case 1:
            case 2:
                return 9;
            case 5:
                return 10;
            default:
                return getViewType(userTrack);
        }
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        int itemViewType = getItemViewType(position);
        UserTrack userTrack = getItem(position);
        // A view is created only when none is recycled or the recycled one has no holder tag; a
        // recycled view has the same type, so its holder fits.
        if (view == null || view.getTag() == null) {
            if (itemViewType == 9) {
                view = LayoutInflater.from(this.context2).inflate(R.layout.common_section, null);
                view.setTag(new SectionHolder(this.context2, view));
            } else if (itemViewType == 10) {
                view = LayoutInflater.from(this.context2).inflate(R.layout.track_interactive_type_layout, null);
                view.setTag(new InteractiveHolder(this.context2, view));
            } else {
                view = createItemView(itemViewType, this.context2, true, this);
            }
        }
        TrackViewHolder trackViewHolder = (TrackViewHolder) view.getTag();
        // Nothing is bound when the holder or the track is null; the view is returned unchanged.
        if (!(trackViewHolder == null || userTrack == null)) {
            // Types 3 and 4 set the header info container's top padding to 0 and 7dp respectively
            // and keep the other three paddings. Both values are written explicitly, so a recycled
            // view does not carry the other type's padding.
            if (userTrack.getActivityTrackType() == 4 || userTrack.getActivityTrackType() == 3) {
                View headerInfoContainer = view.findViewById(R.id.trackBasicHeaderInfoContainer);
                if (headerInfoContainer != null) {
                    int paddingTop;
                    int paddingLeft = headerInfoContainer.getPaddingLeft();
                    if (userTrack.getActivityTrackType() == 4) {
                        paddingTop = NeteaseMusicUtils.dpToPx(7.0f);
                    } else {
                        paddingTop = 0;
                    }
                    headerInfoContainer.setPadding(paddingLeft, paddingTop, headerInfoContainer.getPaddingRight(), headerInfoContainer.getPaddingBottom());
                }
            }
            // Show-more options are applied only to rows built by the base class.
            if (!(itemViewType == 9 || itemViewType == 10)) {
                applyHolderOptions(trackViewHolder, userTrack);
            }
            trackViewHolder.bind(userTrack, itemViewType);
        }
        return view;
    }

    /**
     * showMore is false only for a type 4 track in a star activity for which
     * isShareMusicInofTrack() is false. In every other case both the more control and the action
     * text are shown.
     */
    private void applyHolderOptions(TrackViewHolder trackViewHolder, UserTrack userTrack) {
        if (trackViewHolder instanceof UserTrackHolder) {
            boolean showMore = (isStarActivity() && userTrack.getActivityTrackType() == 4) ? false : true;
            if (!showMore && userTrack.isShareMusicInofTrack()) {
                showMore = true;
            }
            ((UserTrackHolder) trackViewHolder).setShowMore(showMore);
            ((UserTrackHolder) trackViewHolder).setShowActionText(showMore);
        }
    }

    /**
     * Null when no activity is set; the bind helpers then treat the title as blank.
     */
    private String getActivityTitle() {
        if (this.trackActivity == null) {
            return null;
        }
        return this.trackActivity.getTitle();
    }

    public void setTrackActivity(TrackActivity trackActivity) {
        this.trackActivity = trackActivity;
    }

    private boolean isStarActivity() {
        if (this.trackActivity == null) {
            return false;
        }
        return this.trackActivity.isStarActivity();
    }

    /**
     * Ignores null items and section rows (activity types 1 and 2), so a list holding only section
     * headers counts as empty.
     */
    public boolean isEmpty() {
        for (int i = 0; i < getItems().size(); i++) {
            UserTrack userTrack = getItems().get(i);
            if (userTrack != null && userTrack.getActivityTrackType() != 2 && userTrack.getActivityTrackType() != 1) {
                return false;
            }
        }
        return true;
    }

    public TrackFeedAdapter(Context context) {
        super(context);
        setMode(5);
    }
}
