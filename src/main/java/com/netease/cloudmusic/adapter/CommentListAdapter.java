/*
 * Adapts a list of CommentListEntry items that mix section headers, a "more hot comments" row,
 * normal and top comments, a concert card and a related-subject card into list rows. getView
 * reuses a recycled row when the holder in its tag accepts the row's view type; otherwise it
 * inflates the layout for that type and builds the matching holder. Either way it ends with the
 * holder's bind. All holders read adapter-wide state: the time anchors, formats, tinted like icons
 * and colours fixed in the constructor, plus the thread id, source, current user and highlight ids
 * given through setters, which bind and the click handlers read when they run. Like clicks go
 * through LikeTask, and on status 1 they flip the liked flag and count in the model, redraw the
 * like view and call notifyDataSetChanged.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.TopicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume.SpanTouchMovement;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.drawable.LikeCountDrawable;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DrawableUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Each entry's getType value selects one of the inner holder classes, and getView pairs that type
 * with a layout.
 */
public class CommentListAdapter extends BaseListAdapter<CommentListEntry> {

    /**
     * Contract for holders kept in a row's tag: accepts tells getView whether a recycled row can
     * serve a given view type, and bind fills the row from the entry at a position.
     */
    interface ViewHolder {
        public void bind(int position);

        public boolean accepts(int viewType);
    }

    /**
     * Renders a TOP_COMMENT row with the same author, time and reply or quote handling as
     * CommentHolder, but without the same-city tag, like button or impression logging.
     */
    class TopCommentHolder implements ViewHolder {

        VFaceImage avatar;
        TextView nickname;
        TextView time;
        TextView musicianTop;
        TextViewFixTouchConsume content;
        TextViewFixTouchConsume originContent;

        /**
         * Child views are looked up once per inflated row. Setting a movement method makes a
         * TextView focusable, so focus is turned off again to let the list row keep receiving item
         * clicks.
         */
        public TopCommentHolder(View parent) {
            avatar = (VFaceImage) parent.findViewById(R.id.commentAvatar);
            nickname = (TextView) parent.findViewById(R.id.commentNickname);
            time = (TextView) parent.findViewById(R.id.commentTime);
            musicianTop = (TextView) parent.findViewById(R.id.musicianTop);
            content = (TextViewFixTouchConsume) parent.findViewById(R.id.commentContent);
            content.setMovementMethod(SpanTouchMovement.getInstance());
            content.setFocusable(false);
            originContent = (TextViewFixTouchConsume) parent.findViewById(R.id.commentOriginContent);
            // The quote box gets a fixed translucent colour in night mode and the normalCa
            // resource colour otherwise.
            int commentOriginBg = nightMode ? 0x0affffff : context.getResources().getColor(R.color.normalCa);
            originContent.setBackgroundColor(commentOriginBg);
            originContent.setMovementMethod(SpanTouchMovement.getInstance());
            originContent.setFocusable(false);
        }

        @Override
        public void bind(int position) {
            // An entry without a Comment returns at once, leaving the row showing whatever an
            // earlier binding put there.
            CommentListEntry entry = getItem(position);
            final Comment comment = entry.getComment();
            if (comment == null) {
                return;
            }

            final Profile profile = comment.getUser();
            avatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
            nickname.setText(profile.getAliasNone());
            // A new listener is set on every bind, so a recycled row opens the profile of the
            // comment it now shows rather than the one it showed before.
            avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProfileActivity.startWithUserId(context, profile.getUserId());
                }
            });

            long commentUserId = profile.getUserId();
            // Relative time is measured against the anchors captured in the constructor, not the
            // current clock, so all rows of one adapter share the same "now".
            String timeStr = DateUtils.formatRelativeTimeWithFormats(comment.getTime(), nowMillis,
                    todayStartMillis, monthStartMillis, hourMinuteFormat, monthDayFormat);
            // Comments by the current user or by any highlighted id get the authorAndCommentTime
            // label, with two spaces put before the time inside that string.
            if (commentUserId == currentUserId || containsHighlightId(commentUserId)) {
                time.setText(context.getResources().getString(R.string.authorAndCommentTime, "  "+timeStr));
            } else {
                time.setText(timeStr);
            }
            String contentStr = comment.getContent();

            Profile userBeReplied = comment.getBeRepliedUser();
            // With no replied-to user the quote box is hidden. Otherwise the body is rewritten
            // through replyCommentContent, with the nickname as the first argument and the
            // original text as the second.
            if (userBeReplied == null) {
                originContent.setVisibility(View.GONE);
            } else {
                String beRepliedUserNickname = userBeReplied.getNickname();
                contentStr = String.format(context.getString(R.string.replyCommentContent),
                        beRepliedUserNickname, contentStr);

                originContent.setVisibility(View.VISIBLE);
                int originStatus = comment.getOriginalStatus();
                String originContentText = comment.getOriginalContent();
                // A non-zero original status replaces the quote with a centred notice: -10 shows
                // the reported text, and any other non-zero value shows the deleted text.
                if (originStatus != 0) {
                    originContent.setGravity(Gravity.CENTER);
                    originContent.setTextColorOriginal(nightMode ? 0xff5d5d63 : 0xffbbbbbb);
                    String originStatusText = originStatus == -10 ? context
                            .getString(R.string.commentHasBeenReported) : context
                            .getString(R.string.commentDeleted);
                    originContent.setText(originStatusText);
                } else {
                    // Status 0 shows the quoted text prefixed with the replied user's nickname and
                    // aligned top-left. Gravity and colour are set in both branches because a
                    // recycled view may still carry the other branch's settings.
                    originContent.setText(EmotionView
                            .toEmotionSpannable(context.getString(
                                    R.string.referenceCommentContent, beRepliedUserNickname,
                                    originContentText)));
                    originContent.setGravity(Gravity.LEFT | Gravity.TOP);
                    originContent.setTextColorOriginal(nightMode ? 0xff3e3f43 : 0xff999999);
                }
            }
            // Emotion conversion runs on the final string, so a reply prefix added above is
            // converted too.
            content.setText(EmotionView.toEmotionSpannable(contentStr));

        }

        @Override
        public boolean accepts(int type) {
            return type == CommentListEntry.TYPE.TOP_COMMENT;
        }

    }

    /**
     * Renders a normal COMMENT row, adding a same-city tag, a like button with a count and
     * impression logging to the rendering TopCommentHolder does.
     */
    class CommentHolder implements ViewHolder {
        VFaceImage avatar;
        TextView nickname;
        TextView sameCityView;
        ViewStub sameCityStub;
        TextView time;
        TextView likedView;
        TextViewFixTouchConsume content;
        TextViewFixTouchConsume originContent;

        public CommentHolder(View parent) {
            avatar = (VFaceImage) parent.findViewById(R.id.commentAvatar);
            nickname = (TextView) parent.findViewById(R.id.commentNickname);
            sameCityView = (TextView) parent.findViewById(R.id.commentSameCity);
            // The same-city view may not exist yet. In that case bind inflates the stub the first
            // time a matching location appears and keeps the inflated view.
            sameCityStub = (ViewStub) parent.findViewById(R.id.commentSameCityViewStub);
            time = (TextView) parent.findViewById(R.id.commentTime);
            likedView = (TextView) parent.findViewById(R.id.commentLikedContainer);
            content = (TextViewFixTouchConsume) parent.findViewById(R.id.commentContent);
            content.setMovementMethod(SpanTouchMovement.getInstance());
            content.setFocusable(false);
            originContent = (TextViewFixTouchConsume) parent.findViewById(R.id.commentOriginContent);
            int commentOriginBg = nightMode ? 0x0affffff : context.getResources().getColor(R.color.normalCa);
            originContent.setBackgroundColor(commentOriginBg);
            originContent.setMovementMethod(SpanTouchMovement.getInstance());
            originContent.setFocusable(false);
        }

        @Override
        public void bind(int position) {
            CommentListEntry entry = getItem(position);
            final Comment comment = entry.getComment();
            if (comment == null) {
                return;
            }
            // Logging happens only when setSource was given type 4. It records the comment id and
            // source id on every bind, including each rebind of the same row.
            if (sourceType == 4) {
                LogWriter.logWithArgs("commentimpress", new Object[]{"type", "song", "cid", comment.getCommentId(), "sourceid", sourceId});
            }

            final Profile profile = comment.getUser();
            avatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
            nickname.setText(profile.getAliasNone());
            avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("n133");
                    ProfileActivity.startWithUserId(context, profile.getUserId());
                }
            });
            
            // The location must equal the sameCity resource string exactly, and calling equals on
            // sameCity also copes with a null location. After the first inflation the tag is only
            // shown or hidden.
            if (sameCity.equals(profile.getLocation())) {
                if (sameCityView == null) {
                    sameCityView = (TextView) sameCityStub.inflate();
                }else{
                    sameCityView.setVisibility(View.VISIBLE);
                }
            }else if(sameCityView != null){
                sameCityView.setVisibility(View.GONE);
            }

            long commentUserId = profile.getUserId();
            String timeStr = DateUtils.formatRelativeTimeWithFormats(comment.getTime(), nowMillis,
                    todayStartMillis, monthStartMillis, hourMinuteFormat, monthDayFormat);
            if (commentUserId == currentUserId || containsHighlightId(commentUserId)) {
                time.setText(context.getResources().getString(R.string.authorAndCommentTime, "  "+timeStr));
            } else {
                time.setText(timeStr);
            }


            boolean liked = comment.isLiked();
            // The tag caches the liked state last drawn. A missing or different tag rebuilds the
            // icon, colour and drawable. A matching tag refreshes only the count text, so a
            // LikeCountDrawable started after a like is not replaced when notifyDataSetChanged
            // rebinds the row.
            boolean dataChanged = likedView.getTag() == null
                    || ((Boolean) likedView.getTag()).booleanValue() != liked;
            if (dataChanged) {
                updateLikeView(likedView, liked, comment.getLikedCount());
                likedView.setTag(liked);
            } else {
                long count = comment.getLikedCount();
                // A count of zero or below shows an empty string rather than "0".
                String text = count > 0 ? "" + count : "";
                likedView.setText(text);
            }
            likedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("n135");
                    // Logged-out users are sent to login and no request is made.
                    if (NeteaseMusicUtils.isNotLoggedIn()) {
                        LoginActivity.start(context);
                    } else {
                        // The request follows the comment's state at click time: a liked comment
                        // sends an unlike and anything else sends a like. The label is the thread
                        // id and the id is the comment id.
                        LikeTask.LikeType type = comment.isLiked() ? LikeTask.LikeType.UnLikeComment
                                : LikeTask.LikeType.LikeComment;
                        type.setLabel(threadId);
                        type.setId(comment.getCommentId());
                        LikeTask.like(context, type, new LikeTask.LikeCallback() {

                            @Override
                            public void onLike(int status) {
                                // Only status 1 changes the model or the view; any other status
                                // leaves both untouched.
                                switch (status) {
                                    case 1:
                                        // The same comment id may occur in several entries of the
                                        // list, so the loop toggles every entry carrying it, not
                                        // just the one clicked.
                                        Iterator<CommentListEntry> iterator = getItems().iterator();
                                        long commentId = comment.getCommentId();
                                        while (iterator.hasNext()) {
                                            Comment c = iterator.next().getComment();
                                            if (c != null && c.getCommentId() == commentId){
                                                c.setLiked(!c.isLiked());
                                                // The count goes up by one on like and down by one
                                                // on unlike, clamped at zero. For example, 5 liked
                                                // becomes 6, and 0 unliked stays 0.
                                                long newCount =  c.isLiked() ? c.getLikedCount() + 1
                                                        : ((c.getLikedCount() - 1 < 0) ? 0 : c.getLikedCount() - 1);
                                                c.setLikedCount(newCount);
                                                boolean liked = c.isLiked();
                                                // The new drawable and tag go on this row's like
                                                // view for each match, and the animation starts only
                                                // when the new state is liked.
                                                LikeCountDrawable drawable = updateLikeView(likedView, liked, newCount);
                                                likedView.setTag(liked);
                                                if(liked){
                                                    drawable.start();
                                                }
                                            }
                                        }
                                        // Rebinds the visible rows so any other row showing the
                                        // same comment picks up the new state. This row's tag
                                        // already matches, so its running drawable is kept.
                                        notifyDataSetChanged();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                }
            } );
            String contentStr = comment.getContent();

            Profile userBeReplied = comment.getBeRepliedUser();
            if (userBeReplied == null) {
                originContent.setVisibility(View.GONE);
            } else {
                String beRepliedUserNickname = userBeReplied.getNickname();
                contentStr = String.format(context.getString(R.string.replyCommentContent),
                        beRepliedUserNickname, contentStr);

                originContent.setVisibility(View.VISIBLE);
                int originStatus = comment.getOriginalStatus();
                String originContentText = comment.getOriginalContent();
                if (originStatus != 0) {
                    originContent.setGravity(Gravity.CENTER);
                    originContent.setTextColorOriginal(nightMode ? 0xff5d5d63 : 0xffbbbbbb);
                    String originStatusText = originStatus == -10 ? context
                            .getString(R.string.commentHasBeenReported) : context
                            .getString(R.string.commentDeleted);
                    originContent.setText(originStatusText);
                } else {
                    originContent.setText(EmotionView
                            .toEmotionSpannable(context.getString(
                                    R.string.referenceCommentContent, beRepliedUserNickname,
                                    originContentText)));
                    originContent.setGravity(Gravity.LEFT | Gravity.TOP);
                    originContent.setTextColorOriginal(nightMode ? 0xff3e3f43 : 0xff999999);
                }
            }
            content.setText(EmotionView.toEmotionSpannable(contentStr));

        }

        @Override
        public boolean accepts(int type) {
            return type == CommentListEntry.TYPE.COMMENT;
        }

    }


    /**
     * Renders the CONCERT card with cover, name, date and a like button whose request targets the
     * concert.
     */
    class ConcertHolder implements ViewHolder{

        TextView likeView;
        NeteaseMusicSimpleDraweeView cover;
        TextView name;
        TextView date;

        public ConcertHolder(View parent){
           View container = parent.findViewById(R.id.concertInfoContainer);
           // Both the concert card and the subject card use the selector from
           // createPressedDrawable as their background.
           container.setBackgroundDrawable(createPressedDrawable());

           likeView =  (TextView) parent.findViewById(R.id.commentLikedContainer);
           // The static cover is hidden and replaced by the one inflated from the
           // commentConcertCover stub. Because a stub can be inflated only once, this happens in
           // the constructor.
           parent.findViewById(R.id.concertCover).setVisibility(View.GONE);
           ViewStub coverViewStub = (ViewStub) parent.findViewById(R.id.commentConcertCover);
           View coverContainer = coverViewStub.inflate();
           cover = (NeteaseMusicSimpleDraweeView) coverContainer.findViewById(R.id.innerConcertCover);

           name = (TextView) parent.findViewById(R.id.concertName);
           // The name gets 3sp of extra line spacing, a 3dp bottom margin and 13sp text; the date
           // below gets 11sp text.
           name.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3,
                   context.getResources().getDisplayMetrics()), 1);
           LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) name.getLayoutParams();
           params.bottomMargin = NeteaseMusicUtils.dpToPx(3.0F);
           name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
           name.setLayoutParams(params);

           date =  (TextView) parent.findViewById(R.id.concertDate);
           date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }

        @Override
        public void bind(final int position) {
            final ConcertInfo concertInfo = getItem(position).getConcertInfo();
            // Uses the same tag cache as CommentHolder, with one difference: bind never writes the
            // tag itself. Until a like succeeds, the tag is null and every bind takes the rebuild
            // path.
            if (likeView.getTag() != null && likeView.getTag().equals(concertInfo.isLiked())) {
                long count = concertInfo.getLikeCount();
                String text = count > 0 ? "" + count : "";
                likeView.setText(text);
            } else {
                updateLikeView(likeView, concertInfo.isLiked(), concertInfo.getLikeCount());
            }
            FrescoImageHelper.setImage(cover ,concertInfo.getCover());
            name.setText(concertInfo.getName());
            date.setText(concertInfo.getFormatTime());
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NeteaseMusicUtils.isNotLoggedIn()) {
                        LoginActivity.start(context);
                    } else {
                        // The log event and the request type both follow the current liked flag,
                        // and the label is the concert id after a fixed prefix.
                        LogWriter.logEvent(concertInfo.isLiked() ? "n13922" : "n13921");
                        LikeTask.LikeType type = concertInfo.isLiked() ? LikeTask.LikeType.UnlikeConcert : LikeTask.LikeType.LikeConcert;
                        type.setLabel("A_CT_22_" + concertInfo.getId());
                        LikeTask.like(context, type, new LikeTask.LikeCallback() {
                            @Override
                            public void onLike(int status) {
                                switch (status) {
                                    case 1:
                                        // Only this ConcertInfo is updated, with no scan over
                                        // other entries. The count is clamped at zero the same way
                                        // as for comments.
                                        concertInfo.setIsLiked(!concertInfo.isLiked());
                                        int newCount =  concertInfo.isLiked() ? concertInfo.getLikeCount() + 1
                                                : ((concertInfo.getLikeCount() - 1 < 0) ? 0 : concertInfo.getLikeCount() - 1);
                                        concertInfo.setLikeCount(newCount);
                                        boolean liked = concertInfo.isLiked();
                                        LikeCountDrawable drawable = updateLikeView(likeView, liked, newCount);
                                        likeView.setTag(liked);
                                        if(liked){
                                            drawable.start();
                                        }
                                        notifyDataSetChanged();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                }
            });
        }

        @Override
        public boolean accepts(int type) {
            return type == CommentListEntry.TYPE.CONCERT;
        }
    }

    /**
     * Renders the SUBJECT card for a related topic, with a "more" link that opens the topic list
     * for the adapter's thread.
     */
    class SubjectHolder implements ViewHolder{

        NeteaseMusicSimpleDraweeView cover;
        TextView title;
        TextView info;
        View container;
        CustomThemeTextView moreView;

        public SubjectHolder(View parent){
           cover = (NeteaseMusicSimpleDraweeView) parent.findViewById(R.id.subjectCover);
           title = (TextView) parent.findViewById(R.id.subjectTitle);
           info = (TextView) parent.findViewById(R.id.subjectInfo);
           container = parent.findViewById(R.id.subjectContainer);
           container.setBackgroundDrawable(createPressedDrawable());
           moreView = (CustomThemeTextView) parent.findViewById(R.id.moreSubject);
           // The more link's colour is 0xff666666 passed through adjustColorAlpha with 50.
           moreView.setTextColorOriginal(NeteaseMusicUtils.adjustColorAlpha(context,0xff666666,50));
        }

        @Override
        public void bind(int position) {
            final Subject subject = getItem(position).getSubject();

            // With at most one related subject, the "more" link is hidden. Otherwise it is shown.
            if(getItem(position).getSubjectCount() <=1 ){
                moreView.setVisibility(View.GONE);
            }else{
                moreView.setVisibility(View.VISIBLE);
            }
            FrescoImageHelper.setImage(cover, subject.getCoverUrl());
            title.setText(subject.getTitle());
            info.setText(context.getString(R.string.relatedSubjectInfo,subject.getCreatorName(), subject.getCommentCount()));
            // An impression is logged on every bind with the subject id and the source id given to
            // setSource.
            LogWriter.logWithArgs("topicimpress", new Object[]{"id", subject.getId(), "page", "comment", "sourceid", sourceId});
            moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("n13932");
                        // The link opens TopicActivity for the adapter's threadId whichever
                        // subject is shown, so setThreadId must have run before the click.
                        TopicActivity.startWithThread(context,threadId,null,2);
                    }
            });
        }

        @Override
        public boolean accepts(int type) {
            return type == CommentListEntry.TYPE.SUBJECT;
        }
    }

    /**
     * Row for MORE_HOT. getView assigns description right after construction, and bind depends on
     * it being set.
     */
    class MoreHolder implements ViewHolder {

        TextView description;

        @Override
        public void bind(int position) {
            description.setText(context.getString(R.string.checkMoreHotComment));
        }

        @Override
        public boolean accepts(int type) {
            return type == CommentListEntry.TYPE.MORE_HOT;
        }

    }

    /**
     * One holder serves all three header types because accepts is true for any of them, so a
     * recycled header row is simply re-labelled for the new type.
     */
    class SectionHolder implements ViewHolder {
        TextView sectionName;

        @Override
        public void bind(int position) {
            int type = getItem(position).getType();
            if (type == CommentListEntry.TYPE.CURRENT_HEADER) {
                sectionName.setText(R.string.currentComment);
            } else if (type == CommentListEntry.TYPE.HOT_HEADER) {
                sectionName.setText(context.getString(R.string.hotComment));
            } else if (type == CommentListEntry.TYPE.LATEST_HEADER) {
                // latestCount is formatted into the header, so setLatestCount has to run before
                // the list binds for the header to show the right number.
                sectionName.setText(context.getString(R.string.latestComment, latestCount));
            }
        }

        @Override
        public boolean accepts(int type) {
            return isSectionType(type);
        }
    }

    /**
     * Of these two counts, bind reads only latestCount; hotCount is only stored and returned by
     * its accessors.
     */
    private int latestCount = 0;
    private int hotCount = 0;
    /**
     * sourceId and sourceType come from setSource and feed the impression logs in CommentHolder
     * and SubjectHolder.
     */
    private long sourceId;
    private int sourceType;
    /**
     * Compared with each comment's user id to add the author label. It stays 0 until
     * setCurrentUserId is called.
     */
    private long currentUserId;
    private String threadId;
    /**
     * The localised same-city string, compared for equality with each profile's location.
     */
    private String sameCity;

    private boolean nightMode;

    // user ids whose comments are labelled like the author's
    private List<Long> highlightIds;
    /**
     * highlighted and showHeader are only stored and returned by their accessors in this adapter.
     */
    private boolean highlighted;

    private boolean showHeader;

    /**
     * Like text colours. In night mode the constructor maps both through the theme manager.
     */
    private int likedColor;
    private int normalColor;

    /**
     * One icon pair is shared by every row. In night mode both are tinted once, and updateLikeView
     * wraps them in a new drawable per call.
     */
    private BitmapDrawable praisedIcon;
    private BitmapDrawable praiseIcon;

    /**
     * The formats and time anchors are set once in the constructor, so relative times are measured
     * from the moment the adapter was created.
     */
    private SimpleDateFormat hourMinuteFormat;
    private SimpleDateFormat monthDayFormat;
    private long nowMillis;
    private long todayStartMillis;
    private long monthStartMillis;

    public CommentListAdapter(Context context) {
        super(context);
        sameCity = context.getString(R.string.sameCity);
        ThemeResourceManager themeManager = ThemeResourceManager.getInstance();
        nightMode = themeManager.isNightMode();
        // The day colours are fixed literals, and night mode later replaces them with the theme's
        // night equivalents.
        likedColor = 0xffce3d3e;
        normalColor = 0xff999999;
        praiseIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.list_icn_praise);
        praisedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.list_icn_praised);
        if (nightMode) {
            normalColor = themeManager.getNightColor(normalColor);
            likedColor = themeManager.getNightColor(likedColor);
            // Tinting happens once here, so every row that later wraps these icons shows the night
            // tint.
            ThemeUtils.tintDrawable(praiseIcon, 0xff5d5d63);
            ThemeUtils.tintDrawable(praisedIcon, 0xff902b2b);
        }
        hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        monthDayFormat = new SimpleDateFormat(NeteaseMusicApplication.getInstance().getString(R.string.timeFormatMonthDay), Locale.getDefault());
        // Now is read first. Clearing hour, minute and second gives today's start, and then
        // setting month 0 and day 1 moves the same calendar to January 1 of the current year. For
        // example, at 15 March 14:20 the anchors are 15 March 00:00 and 1 January 00:00, so
        // monthStartMillis holds the start of the year.
        Calendar c = Calendar.getInstance();
        nowMillis = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        todayStartMillis = c.getTimeInMillis();
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH,1);
        monthStartMillis = c.getTimeInMillis();
    }

    /**
     * Copies the ids into a new list, so later changes to the caller's list don't affect the
     * labels. The ids argument must not be null, since the loop iterates it directly.
     */
    public void setHighlightIds(List<Long> ids) {
        highlightIds = new ArrayList<Long>();
        for(Long id : ids){
                highlightIds.add(id);
        }
    }

    /**
     * Linear scan using Long.equals, with the long user id autoboxed at the call sites. It returns
     * false until setHighlightIds has been called.
     */
    private boolean containsHighlightId(Long id) {

        if (highlightIds == null || highlightIds.size() == 0)
            return false;
        for (Long setId : highlightIds) {
            if (id.equals(setId)) {
                return true;
            }
        }
        return false;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setSource(int sourceType, long sourceId) {
        this.sourceId = sourceId;
        this.sourceType = sourceType;
    }

    public int getHotCount() {
        return hotCount;
    }

    public void setHotCount(int hotCount) {
        this.hotCount = hotCount;
    }

    public int getLatestCount() {
        return latestCount;
    }

    public void setLatestCount(int latestCount) {
        this.latestCount = latestCount;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setCurrentUserId(long userId) {
        this.currentUserId = userId;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so an entry's id changes whenever entries before it are inserted
        // or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every type returned by getItemViewType to be below this count, or to
        // be IGNORE_ITEM_VIEW_TYPE.
        return CommentListEntry.TYPE.getTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        CommentListEntry entry = getItem(position);
        // A null entry maps to IGNORE_ITEM_VIEW_TYPE, which ListView does not recycle.
        return entry == null ? IGNORE_ITEM_VIEW_TYPE : entry.getType();
    }

    private boolean isSectionType(int type) {
        return type == CommentListEntry.TYPE.CURRENT_HEADER // current comments
                || type == CommentListEntry.TYPE.HOT_HEADER // hot comments
                || type == CommentListEntry.TYPE.LATEST_HEADER; // latest comments
    }
    
    /**
     * Section headers are not clickable.
     * 
     *{@inheritDoc}
     */
    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled in addition to anything the base adapter disables.
        return !isSectionType(getItemViewType(position)) && super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final int type = getItemViewType(position);

        ViewHolder holder = null;
        View view = convertView;
        // A recycled view is reused only when its tag holds a holder that accepts this type.
        // Otherwise a new view is inflated even though a view was offered.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
            if (holder != null && holder.accepts(type)) {
                holder.bind(position);
                return view;
            }
        }
        switch (type) {
            case CommentListEntry.TYPE.CURRENT_HEADER:
            case CommentListEntry.TYPE.HOT_HEADER:
            case CommentListEntry.TYPE.LATEST_HEADER: {
                // Inflating with a null parent means the root's XML layout params are not applied.
                view = LayoutInflater.from(context).inflate(R.layout.comment_section_item, null);
                SectionHolder sectionHolder = new SectionHolder();
                sectionHolder.sectionName = (TextView) view.findViewById(R.id.sectionName);
                // The header background comes from nightYa in night mode and from the common
                // section theme colour otherwise.
                sectionHolder.sectionName.setBackgroundColor(context.getResources().getColor(nightMode ? R.color.nightYa : R.color.theme_color_common_section));
                holder = sectionHolder;
                view.setTag(holder);
                break;
            }
            case CommentListEntry.TYPE.MORE_HOT: {
                view = LayoutInflater.from(context).inflate(R.layout.list_more_item, null);
                MoreHolder moreHolder = new MoreHolder();
                moreHolder.description = (TextView) view.findViewById(R.id.moreDescription);
                // The arrow on the right is the rank arrow tinted with the c4 theme colour at
                // alpha 0x4d.
                moreHolder.description.setCompoundDrawablesWithIntrinsicBounds(null,null, ThemeUtils.getTintedDrawable(R.drawable.vd_list_rank_icn_arr,ThemeUtils.getColorWithAlpha(R.color.theme_color_c4_666,0x4d)), null);
                holder = moreHolder;
                view.setTag(holder);
                break;
            }
            case CommentListEntry.TYPE.COMMENT: {
                view = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
                CommentHolder commentHolder = new CommentHolder(view);
                holder = commentHolder;
                view.setTag(holder);
                break;
            }
            case CommentListEntry.TYPE.CONCERT: {
                view = LayoutInflater.from(context).inflate(R.layout.concert_info_comment_item, null);
                ConcertHolder commentHolder = new ConcertHolder(view);
                holder = commentHolder;
                view.setTag(holder);
                break;
            }
            case CommentListEntry.TYPE.SUBJECT: {
                view = LayoutInflater.from(context).inflate(R.layout.subject_comment_item, null);
                SubjectHolder subjectHolder = new SubjectHolder(view);
                holder = subjectHolder;
                view.setTag(holder);
                break;
            }
            case CommentListEntry.TYPE.TOP_COMMENT: {
                view = LayoutInflater.from(context).inflate(R.layout.comment_top_item, null);
                TopCommentHolder commentHolder = new TopCommentHolder(view);
                holder = commentHolder;
                view.setTag(holder);
                break;
            }
            default:
                break;
        }
        // New holders are bound here exactly as reused ones are bound on the fast path above.
        holder.bind(position);
        return view;
    }
    
    /**
     * Background selector for the concert and subject cards, built from stroked shapes;
     * one of them is filled with the list's pressed colour.
     */
    private Drawable createPressedDrawable(){
        // The two shapes differ only in their fill: the first uses a constant fill, and the second
        // uses the list-pressed resource colour for the current mode.
        GradientDrawable strikeDraw = DrawableUtils.createStrokedCircle(1,nightMode ? 234881023: 419430400 ,nightMode ? 184549375 : -419430401);
        GradientDrawable solidDraw = DrawableUtils.createStrokedCircle(1,nightMode ? 234881023 : 419430400,nightMode ? context.getResources().getColor(R.color.listItemPressedNightColor) : context.getResources().getColor(R.color.listItemPressedColor));
        
        // The resource-coloured shape fills the normal slot passed to createSelector, and the
        // constant shape fills the pressed, disabled and focused slots.
        Drawable disableBg = strikeDraw;
        Drawable pressedBg = strikeDraw;
        Drawable normalBg = solidDraw;
        Drawable focusedBg = strikeDraw;
        return SelectorDrawables.createSelector(normalBg, pressedBg, disableBg, focusedBg);
    }
    
    /**
     * Sets the count text (empty for zero or below), the liked or normal colour and a new
     * LikeCountDrawable around the matching icon. mutate() detaches that icon from other drawables
     * loaded from the same resource, and the same icon instance is then wrapped by every row. The
     * drawable is returned so callers can start its animation after a successful like.
     */
    private LikeCountDrawable updateLikeView(TextView likeView , boolean liked, long count){
        String text = count > 0 ? "" + count : "";
        likeView.setText(text);
        likeView.setTextColor(liked ? likedColor : normalColor);
        BitmapDrawable image = (BitmapDrawable) (liked ? praisedIcon : praiseIcon).mutate();
        LikeCountDrawable likeCountDrawable = new LikeCountDrawable(image);
        likeView.setCompoundDrawablesWithIntrinsicBounds(null, null, likeCountDrawable, null);
        return likeCountDrawable;
    }

}
