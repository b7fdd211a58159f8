/*
 * Renders the conversation list for private messages, one row per conversation, and reuses row
 * views through a holder kept in the tag. For each conversation the holder shows a send-status
 * icon, a relative time, an unread badge, and a preview made from a title and content chosen by
 * the numeric type of the last message. Who appears in the avatar and name slots depends on the
 * logged-in profile from SessionManager: when that user sent the last message, the other party is
 * the recipient; otherwise it is the sender.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PrivateMessage;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

public class PrivateMessageAdapter extends BaseListAdapter<PrivateMessage> {
    /**
     * Stores the context that getView uses for inflation and that bind uses for string lookups and
     * for starting profiles.
     */
    public PrivateMessageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, whatever its position.
        return 0;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PrivateMessageViewHolder privateMessageViewHolder;
        // A view without a tag is inflated again, since bind depends on the holder kept there.
        if (view == null || view.getTag() == null) {
            view = LayoutInflater.from(context).inflate(R.layout.private_list_item, null);
            privateMessageViewHolder = new PrivateMessageViewHolder(view);
            view.setTag(privateMessageViewHolder);
        } else {
            privateMessageViewHolder = (PrivateMessageViewHolder) view.getTag();
        }
        privateMessageViewHolder.bind(position);
        return view;
    }

    /**
     * Finds the row's views once at creation, so that each bind only updates their content and
     * visibility.
     */
    private class PrivateMessageViewHolder {

        TextView newMsgNumber;
        VFaceImage avatar;
        TextView userName;
        TextView msgTime;
        TextView msgContent;
        TextView msgTitle;
        /**
         * These quote marks around the preview are shown or hidden together, following needQ in
         * bind.
         */
        TextView lhQText;
        TextView rhQText;
        ImageView failedIcon;

        public PrivateMessageViewHolder(View view) {
            avatar = (VFaceImage) view.findViewById(R.id.avatar_image);
            newMsgNumber = (TextView) view.findViewById(R.id.newmsg_number);
            // The badge background is chosen only when a holder is created, so a recycled row
            // keeps the drawable picked under the theme that was active then.
            DeviceUtils.setBackgroundResourceKeepPadding(newMsgNumber, NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme()
                ? R.drawable.rdi_cover_msgbub_night
                : R.drawable.msg_head_msgbub);
            userName = (TextView) view.findViewById(R.id.user_name);
            msgTime = (TextView) view.findViewById(R.id.msg_time);
            msgContent = (TextView) view.findViewById(R.id.msg_cotent);
            msgTitle = (TextView) view.findViewById(R.id.msg_title);
            lhQText = (TextView) view.findViewById(R.id.lhQ);
            rhQText = (TextView) view.findViewById(R.id.rhQ);
            failedIcon = (ImageView) view.findViewById(R.id.failedTag);
        }

        public void bind(int position) {
            PrivateMessage pm = getItem(position);
            // When there is no item at this position, nothing is updated and the row keeps
            // whatever it showed before.
            if (pm != null) {
                // The failed check comes first, so if both flags are set the error icon is shown,
                // not the sending icon.
                if (pm.isSendFailed()) {
                    failedIcon.setVisibility(View.VISIBLE);
                    failedIcon.setImageResource(R.drawable.list_icn_err);
                } else if (pm.isSending()) {
                    failedIcon.setVisibility(View.VISIBLE);
                    failedIcon.setImageResource(R.drawable.list_icn_sending);
                } else {
                    failedIcon.setVisibility(View.GONE);
                }
                msgTime.setText(DateUtils.formatRelativeTime(pm.getLastMsgTime()));
                int newmsgCount = pm.getNewMsgCount();
                // The badge is capped at two characters: 3 shows "3", 12 shows "9+", and zero or a
                // negative count hides the badge.
                if (newmsgCount > 0) {
                    if (newmsgCount > 9) {
                        newMsgNumber.setText("9+");
                    } else {
                        newMsgNumber.setText(String.valueOf(newmsgCount));
                    }
                    newMsgNumber.setVisibility(View.VISIBLE);
                } else {
                    newMsgNumber.setVisibility(View.GONE);
                }
                // These defaults apply to any type the switch does not list: no title, the raw
                // last-message content, and visible quotes.
                String tempTitle = "";
                CharSequence tempContent = pm.getLastMsgContent();
                boolean needQ = true;
                // title and preview text depend on the numeric message type
                switch (pm.getLastMsgType()) {
                    // Type 6 keeps the default empty title and the raw content, but shows no
                    // quotes.
                    case 6:
                        needQ = false;
                        break;
                    case 15:
                        // The title is built from the quote strings around the share-comment
                        // label, and the content is cleared.
                        tempTitle = context.getString(R.string.lhQ) + context.getString(R.string.shareComment) + context.getString(R.string.rhQ);
                        tempContent = "";
                        needQ = false;
                        break;
                    case 16:
                        tempTitle = context.getString(R.string.messageNoticeHint3);
                        tempContent = "";
                        needQ = false;
                        break;
                    // Types 1 and 14 share the music title. A missing music object gives empty
                    // content instead of failing.
                    case 1:
                    case 14:
                        tempTitle = context.getString(R.string.music);
                        tempContent = pm.getMusicInfo() != null ? pm.getMusicInfo().getMusicNameAndTransNames(null, false) : "";
                        break;
                    case 17:
                        // The reward types 17, 18 and 19 all use the same title but take their
                        // content from music, a program and a subject, in that order.
                        tempTitle = context.getString(R.string.reward);
                        tempContent = pm.getMusicInfo() != null ? pm.getMusicInfo().getMusicNameAndTransNames(null, false) : "";
                        break;
                    case 2:
                        tempTitle = context.getString(R.string.album);
                        tempContent = pm.getAlbum() != null ? pm.getAlbum().getName() : "";
                        break;
                    case 3:
                        tempTitle = context.getString(R.string.artist);
                        tempContent = pm.getArtist() != null ? pm.getArtist().getName() : "";
                        break;
                    case 4:
                        tempTitle = context.getString(R.string.playlist);
                        tempContent = pm.getPlaylist() != null ? pm.getPlaylist().getName() : "";
                        break;
                    case 18:
                        tempTitle = context.getString(R.string.reward);
                        tempContent = pm.getProgram() != null ? pm.getProgram().getName() : "";
                        break;
                    case 5:
                        tempTitle = context.getString(R.string.djprogram);
                        tempContent = pm.getProgram() != null ? pm.getProgram().getName() : "";
                        break;
                    case 19:
                        tempTitle = context.getString(R.string.reward);
                        tempContent = pm.getSubject() != null ? pm.getSubject().getTitle() : "";
                        break;
                    case 8:
                        tempTitle = context.getString(R.string.subject);
                        tempContent = pm.getSubject() != null ? pm.getSubject().getTitle() : "";
                        break;
                    case 10:
                        tempTitle = context.getString(R.string.profile);
                        tempContent = pm.getShareUser() != null ? pm.getShareUser().getNickname() : "";
                        break;
                    case 11:
                        tempTitle = context.getString(R.string.event);
                        tempContent = pm.getEvent() != null ? pm.getEvent().getTitle() : "";
                        break;
                    case 7:
                        tempTitle = context.getString(R.string.mv);
                        tempContent = pm.getMv() != null ? pm.getMv().getName() : "";
                        break;
                    case 13:
                        tempTitle = context.getString(R.string.privateMsgRadio);
                        tempContent = pm.getRadio() != null ? pm.getRadio().getName() : "";
                        break;
                    case 20:
                        // Gift types 20 and 21 show fixed resource text as the content, with no
                        // quotes.
                        tempTitle = context.getString(R.string.giftTitle);
                        tempContent = context.getString(R.string.signaturePicture);
                        needQ = false;
                        break;
                    case 21:
                        tempTitle = context.getString(R.string.giftTitle);
                        tempContent = context.getString(R.string.littleVideo);
                        needQ = false;
                        break;
                    case 12:
                        // The promotion text is used as the title when it is present, with a
                        // resource label as the fallback. The content stays the raw last message.
                        if (pm.getPromotionUrl().getText() != null) {
                            tempTitle = pm.getPromotionUrl().getText();
                        } else {
                            tempTitle = context.getString(R.string.promotionurl);
                        }
                        break;
                    case -1:
                        // An unknown type shows no title and a fixed unknownType string as the
                        // content.
                        tempContent = context.getString(R.string.unknowType);
                        needQ = false;
                        break;
                    case 23:
                        // The title comes from the common message's list title, or is empty when
                        // there is none.
                        if (pm.getCommonMessage() != null) {
                            tempTitle = pm.getCommonMessage().getListTitle();
                        } else {
                            tempTitle = "";
                        }
                        tempContent = "";
                        needQ = false;
                        break;
                    case 22:
                        tempTitle = context.getString(R.string.msgPerform);
                        tempContent = pm.getMsgConcert() != null ? pm.getMsgConcert().getName() : "";
                        break;
                }
                if (needQ) {
                    lhQText.setVisibility(View.VISIBLE);
                    rhQText.setVisibility(View.VISIBLE);
                } else {
                    lhQText.setVisibility(View.GONE);
                    rhQText.setVisibility(View.GONE);
                }
                // The content may be a CharSequence, so it is flattened to a String before
                // EmotionView turns it into a spannable.
                msgContent.setText(EmotionView.toSpannable(tempContent.toString()));
                // Types 15, 16 and 23 show their title on its own, and a blank title becomes a
                // single space. Every other type adds a full-width colon, so type 2 with an album
                // shows the album label followed by "：", while a blank title shows nothing.
                if (pm.getLastMsgType() == 15
                    || pm.getLastMsgType() == 16
                    || pm.getLastMsgType() == 23) {
                    msgTitle.setText(StringUtils.isNotBlank(tempTitle) ? tempTitle : " ");
                } else {
                    msgTitle.setText(StringUtils.isNotBlank(tempTitle) ? tempTitle + '：' : "");
                }
                Profile fromUser = pm.getFromUser();
                final Profile toUser = pm.getToUser();
                Profile myProfile = SessionManager.getInstance().getProfile();
                // With no logged-in profile, the avatar, name and click listener are left as they
                // were last bound.
                if (myProfile != null) {
                    // Ids are compared as primitive values. A match means the current user sent
                    // the last message, so the other party shown is the recipient.
                    if (fromUser != null && fromUser.getUserId() == myProfile.getUserId()) {
                        // If the recipient is missing, nothing is updated, even though the current
                        // user is the sender.
                        if (toUser != null) {
                            avatar.loadBadge(toUser.getAuthStatus(), toUser.getAvatarUrl(), toUser.getUserType());
                            userName.setText(toUser.getNickname());
                            // The listener is replaced on every bind so that it captures this
                            // row's user. It logs the event and then opens that user's profile.
                            avatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    LogWriter.logEvent("f1240");
                                    ProfileActivity.start(context, toUser);
                                }
                            });
                        }
                    } else if (fromUser != null) {
                        avatar.loadBadge(fromUser.getAuthStatus(), fromUser.getAvatarUrl(), fromUser.getUserType());
                        // Unlike the recipient branch, which uses the nickname, the sender's name
                        // is taken from getAliasNone.
                        userName.setText(fromUser.getAliasNone());
                        avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LogWriter.logEvent("f1240");
                                ProfileActivity.start(context, fromUser);
                            }
                        });
                    }
                }
            }
        }
    }
}
