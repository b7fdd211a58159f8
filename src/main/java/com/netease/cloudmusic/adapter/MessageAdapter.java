/*
 * Binds each notification Message in a list to a recycled row. getView inflates message_item once
 * per row, keeps a MessageHolder in the view's tag, and hands the position to bind. bind fills the
 * sender's avatar, nickname and relative time, then switches on the numeric message type. That
 * choice sets the action label, the content text and what a tap on the message area opens. For
 * several types that tap also clears the message's new flag, which bind passes to the avatar
 * image. Because rows are reused, bind first undoes the content styling that type -1 applies.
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
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.TrackDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.CommonNotice;
import com.netease.cloudmusic.meta.Message;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.link.UrlHandler;
import com.netease.cloudmusic.module.update.ApkFiles;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class MessageAdapter extends BaseListAdapter<Message> {
    public MessageAdapter(Context context) {
        // The holder reads this inherited field for inflation, string and drawable lookups and
        // every activity launch, so it has to be set before the first getView.
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the id is not derived from the Message at the position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder;

        // A recycled view without a tag carries no MessageHolder to cast, so it is inflated again.
        // Otherwise the cached holder and its earlier view lookups are reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.message_item, null);
            holder = new MessageHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }
        // bind looks the Message up itself through getItem, so only the position is passed.
        holder.bind(position);
        return convertView;
    }

    /**
     * Caches the row's views, found once per inflated layout, and fills them per item using the
     * outer adapter's context and getItem.
     */
    private class MessageHolder {
        TextView actionText;
        TextView timeText;
        TextView contentText;
        TextView nickNameText;
        VFaceImage avatarImage;
        View messageArea;

        public MessageHolder(View view) {
            actionText = (TextView) view.findViewById(R.id.noticeAction);
            timeText = (TextView) view.findViewById(R.id.noticeTime);
            contentText = (TextView) view.findViewById(R.id.noticeContent);
            // The span movement method lets links inside the content react to touches. Setting a
            // movement method makes a TextView focusable, so focus is turned off again to keep the
            // content from taking focus away from the list row.
            contentText.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
            contentText.setFocusable(false);

            nickNameText = (TextView) view.findViewById(R.id.noticeNickName);
            // The nickname gets a selector drawable built around the atNicknameBg color as its
            // background, created once per holder rather than per bind.
            nickNameText.setBackgroundDrawable(NeteaseMusicUtils.createSelectorDrawable(context, null, new
                    ColorDrawable(context.getResources().getColor(R.color.atNicknameBg)), null, null));

            avatarImage = (VFaceImage) view.findViewById(R.id.userFaceImage);
            messageArea = view.findViewById(R.id.messageArea);
        }

        public void bind(int position) {
            // Type -1 gives the content a background, 10dp padding and an install click listener,
            // and hides the action label. These four resets keep a recycled row from carrying that
            // styling into a message of another type.
            contentText.setBackgroundDrawable(null);
            contentText.setPadding(0, 0, 0, 0);
            contentText.setOnClickListener(null);
            actionText.setVisibility(View.VISIBLE);

            final Message message = getItem(position);
            // For a null item only the resets above run, and the other views keep what they last
            // showed.
            if (message != null) {

                avatarImage.setNew(message.isNew());

                // The creation time goes through DateUtils.formatRelativeTime instead of being
                // shown as an absolute date.
                timeText.setText(DateUtils.formatRelativeTime(message.getCreateTime()));
                final Profile profile = message.getFrom();
                avatarImage.setAvatar(profile.getAuthStatus(), profile.getAvatarUrl(),
                        profile.getUserType());

                // The listener captures this bind's Profile, so a recycled row always opens the
                // sender it currently shows.
                nickNameText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LogWriter.logEvent("f1211");
                        ProfileActivity.startWithUserId(context, profile.getUserId());
                    }
                });

                // A tap on the avatar replays the nickname click, so both log f1211 and open the
                // same profile.
                avatarImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        nickNameText.performClick();
                    }
                });

                nickNameText.setText(profile.getAliasNone());

                int messageType = message.getType();
                // Types 10 and 11 are both about a playlist and differ only in the label. For
                // example, type 10 shows msgSubYourPlayList followed by ":".
                if (messageType == 10 || messageType == 11) {
                    String type = messageType == 10 ? context
                            .getString(R.string.msgSubYourPlayList) : context.getString(R
                            .string.msgShareYourPlayList);
                    actionText.setText(type + ":");

                    // The playlist name sits between the lhQ and rhQ strings; getPlayList must be
                    // non-null here, since its name is read during bind.
                    contentText.setText(context.getString(R.string.lhQ) + message.getPlayList()
                            .getName() + context.getString(R.string.rhQ));
                    messageArea.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            LogWriter.logEvent("f1212");
                            PlayListActivity.launch(context, message.getPlayList());
                            message.setNew(false);
                        }
                    });

                } else if (messageType == 12 || messageType == 13 || messageType == 16) {
                    // The three types share one layout and pick only the label. The empty default
                    // is always replaced, because the enclosing condition admits no other value.
                    String type = "";
                    if (messageType == 12) {
                        type = context.getString(R.string.msgShareYourProgram);
                    } else if (messageType == 13) {
                        type = context.getString(R.string.msgSubscribeYourProgram);
                    } else if (messageType == 16) {
                        type = context.getString(R.string.msgLikeYourProgramHint);
                    }
                    actionText.setText(type + ":");

                    contentText.setText(context.getString(R.string.lhQ) + message.getProgram()
                            .getName() + context.getString(R.string.rhQ));
                    messageArea.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The click re-reads the program; when it is null the tap does
                            // nothing, so neither the f1212 event is logged nor the new flag
                            // cleared.
                            if (message.getProgram() != null) {
                                LogWriter.logEvent("f1212");
                                // The play request carries the message id and the source tag "msg"
                                // in its PlayExtraInfo.
                                PlayControlActivity.playProgram(context, message.getProgram(), new
                                        PlayExtraInfo(message.getId(), null, 0, null, "msg"));
                                message.setNew(false);
                            }
                        }
                    });

                } else if (messageType == 17) {

                    // Unlike the other labelled types, the subject label gets no trailing ":".
                    String type = context.getString(R.string.msgLikeYourSubject);
                    actionText.setText(type);

                    // The Subject captured here supplies both the title shown now and the id and
                    // title passed to SubjectActivity on click.
                    final Subject subject = message.getSubject();
                    contentText.setText(context.getString(R.string.lhQ) + subject.getMainTitle()
                            + context.getString(R.string.rhQ));
                    messageArea.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            SubjectActivity.launch(context, subject.getId(),
                                    subject.getMainTitle());
                            message.setNew(false);
                        }
                    });

                } else if (messageType == 15) {

                    String subscribeMsg = context.getString(R.string.msgSubscribeYourRadio);
                    actionText.setText(subscribeMsg);

                    final Radio radio = message.getRadio();
                    actionText.setText(subscribeMsg + ":");
                    contentText.setText(context.getString(R.string.lhQ) + message.getRadio()
                            .getName() + context.getString(R.string.rhQ));
                    messageArea.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The radio click opens the captured Radio's detail page and, unlike
                            // the playlist and program taps, leaves the new flag untouched.
                            RadioDetailActivity.launch(context, radio);
                        }
                    });

                } else if (messageType == 14) {
                    String likeMsg = context.getString(R.string.msgLikeYourComment);
                    actionText.setText(likeMsg);

                    final Comment comment = message.getComment();

                    // The liked comment's text goes through EmotionView.toSpannable so that
                    // emotion markup inside it is shown as spans.
                    contentText.setText(EmotionView.toSpannable(comment.getContent()));
                    messageArea.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String threadId = comment.getThreadId();
                            // For an A_EV_ id such as A_EV_2_100_200, the owner id is cut from
                            // just after the first "_" at or after index 5 (index 6) up to the
                            // last "_" (index 10), which gives 100. The track id is everything
                            // after the last "_", which gives 200. If either cut is not a plain
                            // number, Long.parseLong throws NumberFormatException.
                            if (threadId.startsWith("A_EV_")) {
                                // event thread ids end with "_<ownerId>_<trackId>"
                                long ownerId = Long.parseLong(threadId.substring(threadId.indexOf
                                        ("_", 5) + 1, threadId.lastIndexOf("_")));
                                long trackId = Long.parseLong(threadId.substring(threadId
                                        .lastIndexOf("_") + 1));
                                TrackDetailActivity.startByIdsWithComment(context, trackId,
                                        ownerId, comment.getCommentId());
                            } else {
                                // Any other thread id opens the generic comment page at this
                                // comment, with -1 for the remaining ids.
                                ResourceCommentActivity.startWithCurrentComment(context,
                                        threadId, -1L, -1L, -1, comment.getCommentId());
                            }
                            message.setNew(false);
                        }
                    });

                } else if (messageType == 9) {

                    String likeTrackMsg = context.getString(R.string.msgLikeYourTrack);
                    actionText.setText(likeTrackMsg + ":");

                    // The track is read once for binding, while the click below reads
                    // message.getTrack() again at tap time.
                    final UserTrack track = message.getTrack();
                    // Without a track, the click listener and content are cleared.
                    messageArea.setOnClickListener(null);
                    contentText.setText("");
                    if (track != null) {
                        // trackType is taken at bind time and used only for the no-resource and
                        // concert cases of the hint chain.
                        final int trackType = track.getType();

                        messageArea.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A tap shows the trackDeleted toast when the message has no
                                // track, or has neither a comment nor a comment thread id on its
                                // track.
                                if (message.getTrack() == null || (message.getComment() == null &&
                                        message.getTrack().getCommentThreadId() == null)) {
                                    PlaybackDialogs.showToastResId(R.string.trackDeleted);
                                    return;
                                }

                                // Type -1 on the track or on its forwarded track marks a kind of
                                // track this code cannot show, and the tap then only shows the
                                // unknowType toast.
                                if (message.getTrack().getType() == -1 || (message.getTrack()
                                        .getForwardTrack() != null && message.getTrack()
                                        .getForwardTrack().getType() == -1)) {
                                    PlaybackDialogs.showToastResId(R.string.unknowType);
                                    return;
                                }

                                LogWriter.logEvent("f1212");
                                TrackDetailActivity.startForResult(context,
                                        message.getTrack(), 3);
                                // The new flag is cleared only after the detail screen has been
                                // started.
                                message.setNew(false);
                            }
                        });

                        // A forwarded track is described with messageNoticeHint2: the track name
                        // plus a fixed suffix, and the track's message, or a fixed fallback
                        // literal when that message is blank.
                        if (track.getForwardTrack() != null) {
                            String forwardTrackName = track.getMsg();

                            contentText.setText("我" + NeteaseMusicApplication.getInstance()
                                    .getString(R.string.messageNoticeHint2, message.getTrack()
                                            .getTrackName() + "动态", StringUtils.isBlank
                                            (forwardTrackName) ? "转发动态" : forwardTrackName));
                        } else {
                            // The hint comes from the first non-null resource, checked in this
                            // order: artist, song, playlist, program, radio, MV, album, comment,
                            // then subject. The type checks follow only when none of these is set.
                            // For example, a track with both an album and a comment uses the album
                            // name with messageNoticeHint.
                            String hint;
                            int hintResId = R.string.messageNoticeHint;
                            if (track.getArtist() != null) {
                                hint = track.getArtist().getName();
                            } else if (track.getMusicInfo() != null) {
                                hint = track.getMusicInfo().getMusicName();
                            } else if (track.getPlayList() != null) {
                                hint = track.getPlayList().getName();
                            } else if (track.getProgram() != null) {
                                hint = track.getProgram().getName();
                            } else if (track.getRadio() != null) {
                                hint = track.getRadio().getName();
                            } else if (track.getMv() != null) {
                                hint = track.getMv().getName();
                            } else if (track.getAlbum() != null) {
                                hint = track.getAlbum().getName();
                            } else if (track.getComment() != null) {
                                // Only a commented track switches to the messageNoticeHint2
                                // format, with the comment text as its second argument.
                                hintResId = R.string.messageNoticeHint2;
                                hint = track.getComment().getContent();
                            } else if (track.getSubject() != null) {
                                hint = track.getSubject().getMainTitle();
                            } else if (trackType == UserTrack.TYPE.TYPE_NO_RESOURCE) {
                                // A track with no resource shows its own message, plus the
                                // messageNoticeHint3 string when it has at least one picture.
                                // getPics must not return null here.
                                String msg = track.getMsg() + (track.getPics().size() > 0 ?
                                        NeteaseMusicApplication.getInstance().getString(R.string
                                                .messageNoticeHint3) : "");

                                // Linkifying honours the track's isNeedUrlAnalyzeInMsg flag. The
                                // early return skips the blank check below, so this text stays
                                // even when the track name is blank.
                                contentText.setText(PlaybackDialogs.linkifyText(msg, track
                                        .isNeedUrlAnalyzeInMsg(), context));
                                return;
                            } else if (trackType == UserTrack.TYPE.SHARE_CONCERT) {
                                // The concert name is used only when the resource really is a
                                // ConcertInfo; anything else gives an empty hint.
                                Object resource = track.getResource();
                                if (resource != null && resource instanceof ConcertInfo) {
                                    hint = ((ConcertInfo) resource).getName();
                                } else {
                                    hint = "";
                                }
                            } else {
                                hint = "";
                            }

                            // Both parts must be non-blank. For example, a track name with an
                            // empty hint leaves the content empty instead of showing a half-filled
                            // sentence.
                            if (StringUtils.isNotBlank(message.getTrack().getTrackName()) &&
                                    StringUtils.isNotBlank(hint)) {
                                contentText.setText("我" + NeteaseMusicApplication.getInstance()
                                    .getString(hintResId, message.getTrack().getTrackName(), hint));
                            } else {
                                contentText.setText("");
                            }
                        }
                    }
                } else if (messageType == 18) {
                    // Type 18 takes everything from the CommonNotice: its description becomes the
                    // action label, its content the emotion-spanned text, and its URL the link
                    // that a tap opens through UrlHandler.
                    final CommonNotice commonNotice = message.getCommonNotice();
                    actionText.setText(commonNotice.getDescription());
                    contentText.setText(EmotionView.toSpannable(commonNotice.getContent()));
                    messageArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UrlHandler.openLink(context, commonNotice.getUrl());
                        }
                    });
                } else if (messageType == -1) {
                    // For type -1 the message area gets no click, and only the content text
                    // reacts, by way of ApkFiles.createInstallListener.
                    messageArea.setOnClickListener(null);
                    actionText.setVisibility(View.GONE);
                    contentText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable
                            .track_content_bg_selector));
                    // The prompt comes from one of two strings depending on
                    // NeteaseMusicUtils.canUpgrade, and Html.fromHtml renders any markup the
                    // chosen string holds.
                    contentText.setText(Html.fromHtml(context.getString(NeteaseMusicUtils.canUpgrade() ?
                            R.string.unknowTrackTypeHint : R.string.unknowTrackTypeHintNoUpgrade)));
                    // 10dp of padding on every side frames the text inside the selector
                    // background; bind resets it to zero for the next item that reuses this row.
                    contentText.setPadding(NeteaseMusicUtils.dpToPx(10.0F), NeteaseMusicUtils.dpToPx(10.0F),
                            NeteaseMusicUtils.dpToPx(10.0F), NeteaseMusicUtils.dpToPx(10.0F));
                    contentText.setOnClickListener(ApkFiles.createInstallListener(context));
                }
            }
        }
    }
}
