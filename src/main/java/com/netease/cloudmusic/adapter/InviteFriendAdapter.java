/*
 * Shows contacts or Weibo friends. A category heading appears only on the first row of each run of
 * equal categories, so a category split across the list gets one heading per run. Each row's
 * button follows its entry: one who uses the app and is followed is disabled; one who uses it but
 * isn't followed starts FollowUserTask and is marked followed on success; anyone else is invited
 * by an SMS intent or by WeiboInviteTask posting an @ mention.
 */
package com.netease.cloudmusic.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.FindAndInviteFriendActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.InviteFriendEntry;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.module.binding.ShareApi;
import com.netease.cloudmusic.task.FollowUserTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

/**
 * Phone contacts (target 1) or Weibo friends (target 2), grouped under their category. A friend
 * who already uses the app can be followed; anyone else is invited: contacts by SMS, Weibo
 * friends by an @ post. Action type 1 invites with the text the caller handed in.
 */
public class InviteFriendAdapter extends BaseListAdapter<InviteFriendEntry> implements SectionIndexer {
    /**
     * Compared with FindAndInviteFriendActivity's TARGET_WEIBO and TARGET_CONTACTS to choose the
     * avatar, the info text and the invite channel.
     */
    private final int targetType;
    private final int actionType;
    private final String inviteText;

    public InviteFriendAdapter(Context context, int targetType, int actionType, String inviteText) {
        super(context);
        this.targetType = targetType;
        this.actionType = actionType;
        this.inviteText = inviteText;
    }

    public void setEntries(List<InviteFriendEntry> entries) {
        replaceAll(entries);
    }

    /**
     * A row heads its section when its category differs from the row above.
     */
    public boolean isSectionStart(int position) {
        // Position 0 is tested first, so getItem(-1) is never read. Example: categories A, A, B
        // put headings on rows 0 and 2.
        String category = getItem(position).getCategoryStr();
        return position == 0 || !TextUtils.equals(category, getItem(position - 1).getCategoryStr());
    }

    public String getInviteText() {
        // Falls back to the stock invite string when the action type isn't 1 or the caller's text
        // is empty.
        return actionType == 1 && !TextUtils.isEmpty(inviteText) ? inviteText : context.getString(R.string.inviteFriendContent);
    }

    /**
     * A friend who uses the app is followed (or shows as followed), anyone else is invited.
     */
    public static int getActionText(InviteFriendEntry entry) {
        if (!entry.isIn()) {
            return R.string.inviteFriendAction;
        }
        return entry.isFollowed() ? R.string.followed : R.string.followWithBlank;
    }

    /**
     * The phone number of a contact's first entry, whose external uid reads "label-number;...".
     */
    public static String getFirstNumber(InviteFriendEntry entry) {
        // Example: "work-123;home-456" splits to "work-123", and the text after its last '-' is
        // "123"; an entry with no '-' gives index -1, so all of it is kept.
        String first = entry.getExternalUid().split(";")[0];
        return first.substring(first.lastIndexOf('-') + 1);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the first row whose category initial, upper-cased, matches the section char.
        // Example: categories "a", "b" with section 'B' return 1. Initials outside A-Z count as
        // '*', an empty category too, and -1 means no row.
        for (int i = 0; i < getCount(); i++) {
            // Categories are filed under their first letter and anything else under '*', as the
            // index bar asks for them.
            String category = getItem(i).getCategoryStr();
            char c = TextUtils.isEmpty(category) ? '*' : Character.toUpperCase(category.charAt(0));
            if ((c >= 'A' && c <= 'Z' ? c : '*') == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.invite_friend_item, parent, false);
        }
        final InviteFriendEntry entry = getItem(position);
        TextView section = (TextView) convertView.findViewById(R.id.inviteFriendSection);
        // A heading shows only at the start of a run and only for a non-empty category; the text
        // is set either way and visibility hides it.
        boolean sectionStart = isSectionStart(position) && !TextUtils.isEmpty(entry.getCategoryStr());
        section.setVisibility(sectionStart ? View.VISIBLE : View.GONE);
        section.setText(entry.getCategoryStr());
        SimpleDraweeView avatar = (SimpleDraweeView) convertView.findViewById(R.id.inviteFriendAvatar);
        // Only Weibo rows have avatars; for contacts the view is hidden and no image is requested.
        avatar.setVisibility(targetType == FindAndInviteFriendActivity.TARGET_WEIBO ? View.VISIBLE : View.GONE);
        if (targetType == FindAndInviteFriendActivity.TARGET_WEIBO) {
            FrescoImageHelper.setImage(avatar, entry.getExternalAvatarUrl());
        }
        ((TextView) convertView.findViewById(R.id.inviteFriendName)).setText(entry.getExternalNickname());
        TextView info = (TextView) convertView.findViewById(R.id.inviteFriendInfo);
        // Users of the app show their nickname here, contacts their numbers.
        if (entry.isIn()) {
            info.setText(entry.getNickname());
        } else {
            // A contact's entries show with two spaces in place of ';', e.g. "a-1;b-2" shows "a-1
            // b-2"; a Weibo friend who isn't a user shows nothing.
            info.setText(targetType == FindAndInviteFriendActivity.TARGET_CONTACTS ? entry.getExternalUid().replace(";", "  ") : "");
        }
        TextView action = (TextView) convertView.findViewById(R.id.inviteFriendAction);
        action.setText(getActionText(entry));
        // The listener is cleared as well as disabled, since a recycled row could otherwise keep a
        // click handler bound to another entry.
        if (entry.isIn() && entry.isFollowed()) {
            action.setEnabled(false);
            action.setOnClickListener(null);
        } else {
            action.setEnabled(true);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry.isIn()) {
                        follow(entry);
                    } else {
                        invite(entry);
                    }
                }
            });
        }
        return convertView;
    }

    private void follow(final InviteFriendEntry entry) {
        if (NeteaseMusicUtils.needLogin()) {
            LoginActivity.start(context);
            return;
        }
        Profile profile = new Profile();
        profile.setUserId(entry.getUid());
        profile.setFollowing(false);
        new FollowUserTask(context, profile, new FollowUserTask.FollowCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // The entry itself is flagged, so the redraw shows "followed" and a disabled
                    // button without reloading the list.
                    entry.setFollowed(true);
                    notifyDataSetChanged();
                }
            }
        }).doExecute(entry.getUid());
    }

    private void invite(InviteFriendEntry entry) {
        if (targetType == FindAndInviteFriendActivity.TARGET_CONTACTS) {
            try {
                // When no app handles the SMS intent, the failure toast shows instead of the
                // exception escaping.
                context.startActivity(DeviceUtils.createSmsIntent(getFirstNumber(entry), getInviteText()));
            } catch (ActivityNotFoundException e) {
                PlaybackDialogs.showToastRes(context, R.string.inviteFriendFailed);
            }
        } else {
            // The friend is mentioned by nickname ahead of the invite text, e.g. "@name " followed
            // by getInviteText().
            new WeiboInviteTask(context).doExecute("@" + entry.getExternalNickname() + " " + getInviteText());
        }
    }

    private static class WeiboInviteTask extends NeteaseAsyncTask<String, Void, Integer> {
        WeiboInviteTask(Context context) {
            super(context);
        }

        @Override
        protected Integer realDoInBackground(String... params) {
            // With no stored token of type 2, the task returns 3 without posting; any result but 1
            // shows the failure toast.
            OAuthToken token = AccountBindingHelper.getToken(2);
            // 1 is success, as ShareApi reports it.
            return token == null ? 3 : ShareApi.postWeiboStatus(params[0], token);
        }

        @Override
        protected void realOnPostExecute(Integer result) {
            PlaybackDialogs.showToastRes(context, result == 1 ? R.string.inviteFriendSent : R.string.inviteFriendFailed);
        }
    }
}
