/*
 * Binds Comment items into list rows, reusing each row through a CommentViewHolder stored in its
 * tag. getView creates or fetches the holder and calls bind. bind fills the avatar, nickname,
 * relative time and content. It fills the object line with the comment's original content, or with
 * an install hint when the resource type is Integer.MIN_VALUE. The reply prefix is read once in
 * the constructor, and setNewMarkMode decides on each later bind whether the avatar shows the
 * comment's new mark.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.module.update.ApkFiles;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class CommentAdapter extends BaseListAdapter<Comment> {
    /**
     * Prefix put before the content when the replied-to user is the signed-in user; it is read
     * once here so bind needs no resource lookup for that case.
     */
    private String replyPrefix;
    /**
     * Zero forces the avatar's new mark off for every row; any other value lets each comment's
     * isNew decide. It is only read in bind, so a change shows once rows are rebound.
     */
    private int newMarkMode;

    public CommentAdapter(Context context) {
        super(context);
        replyPrefix = context.getString(R.string.userCommentReplyPre);
    }

    public void setNewMarkMode(int opt) {
        newMarkMode = opt;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CommentViewHolder holder;
        // A recycled row without a tag is treated like no row at all, and a fresh layout is
        // inflated.
        if (row == null || row.getTag() == null) {
            row = LayoutInflater.from(context).inflate(R.layout.user_comment_item, null);
            holder = new CommentViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (CommentViewHolder) row.getTag();
        }
        holder.bind(position);
        return row;
    }

    class CommentViewHolder {
        VFaceImage avatar;
        TextView nickname;
        TextView content;
        TextView objectText;
        TextView timeText;

        public CommentViewHolder(View row) {
            avatar = (VFaceImage) row.findViewById(R.id.userCommentAvatar);
            nickname = (TextView) row.findViewById(R.id.userCommentNickname);
            nickname.setBackgroundDrawable(NeteaseMusicUtils.createStateListDrawable(context, null, new ColorDrawable(context.getResources().getColor(R.color.atNicknameBg)), null, null));
            content = (TextView) row.findViewById(R.id.userCommentContent);
            objectText = (TextView) row.findViewById(R.id.userCommentObject);
            // The night-theme check runs only when a row is inflated, so rows created before a
            // theme switch keep the object background they were built with.
            if (NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme()) {
                DeviceUtils.setBackgroundDrawableKeepPadding(objectText, new ColorDrawable(0x0dffffff));
            }
            timeText = (TextView) row.findViewById(R.id.userCommentTime);
            // The span-aware movement method lets spans in the text react to touches, and clearing
            // focusability keeps these text views from taking focus from the list row.
            content.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
            objectText.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
            content.setFocusable(false);
            objectText.setFocusable(false);
        }

        public void bind(int position) {
            final Comment comment = getItem(position);
            // A null item returns early, leaving a recycled row showing whatever it last held.
            if (comment == null) {
                return;
            } else {
                avatar.loadBadge(comment.getUser().getAuthStatus(), comment.getUser().getAvatarUrl(), comment.getUser().getUserType());
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("f127");
                        ProfileActivity.startWithUserId(context, comment.getUser().getUserId());
                    }
                });
                if (newMarkMode != 0) {
                    avatar.setNew(comment.isNew());
                } else {
                    avatar.setNew(false);
                }
                nickname.setText(comment.getUser().getAliasNone());
                // The avatar opens the profile by user id, while the nickname passes the whole
                // user object to ProfileActivity.
                nickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(context, comment.getUser());
                    }
                });
                String textToContent = comment.getContent();
                timeText.setText(DateUtils.formatRelativeTime(comment.getTime()));
                // If the replied-to user's id equals the session profile's id, content becomes
                // replyPrefix followed by the text. Otherwise userCommentReplyPre2 is formatted
                // with that user's nickname and put in front. The prefix is joined before
                // toSpannable, so emotion codes in both parts are converted together.
                if (comment.getBeRepliedUser() != null) {
                    String replyTo = replyPrefix;
                    if (comment.getBeRepliedUser().getUserId() != SessionManager.getInstance().getProfile().getUserId()) {
                        replyTo = context.getString(R.string.userCommentReplyPre2, comment.getBeRepliedUser().getNickname());
                    }
                    textToContent = replyTo + textToContent;
                }
                // Resource type Integer.MIN_VALUE shows an HTML hint, chosen by canUpgrade, whose
                // click runs the install listener. Every other type shows the original content and
                // clears the listener, so a recycled row does not keep the install action.
                if (comment != null && comment.getResourceType() == Integer.MIN_VALUE) {
                    objectText.setText(Html.fromHtml(NeteaseMusicApplication.getInstance().getString(
                            NeteaseMusicUtils.canUpgrade() ? R.string.unknowTrackTypeHint : R.string.unknowTrackTypeHintNoUpgrade)));
                    objectText.setOnClickListener(ApkFiles.createInstallListener(CommentAdapter.this.context));
                } else {
                    objectText.setText(EmotionView.toSpannable(comment.getOriginalContent()));
                    objectText.setOnClickListener(null);
                }
                content.setText(EmotionView.toSpannable(textToContent));
            }
        }
    }

}
