/*
 * Shows blacklisted user profiles in a list, one row per Profile with an avatar, a nickname with a
 * gender icon, and a remove button. getView inflates and styles a row only when no reusable row
 * with a ViewHolder tag is passed in. ViewHolder.bind then resets every per-item field and click
 * handler on each call. Tapping remove runs a BlacklistTask for that user, and on success asks the
 * hosting BlacklistActivity to drop the user from its list.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.activity.BlacklistActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.task.BlacklistTask;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class BlacklistAdapter extends BaseListAdapter<Profile> {
    public BlacklistAdapter(Context context) {
        super(context);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the profile's user id rather than the position, so an id stays with its user
        // even after rows above it are removed.
        return getItem(position).getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The assignment inside the condition reads the tag only when convertView exists; a
        // recycled view without a ViewHolder tag is discarded and a fresh row is inflated.
        if (convertView == null || (holder = (ViewHolder) convertView.getTag()) == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.blacklist_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (VFaceImage) convertView.findViewById(R.id.avatar);
            holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
            holder.removeButton = (TextView) convertView.findViewById(R.id.removeBtn);

            // Night-mode styling of the remove button happens only here, at inflation, so it is
            // applied once per row view; a recycled row keeps the mode it was inflated under.
            DeviceUtils.setBackgroundDrawableKeepPadding(holder.removeButton,
                    context.getResources().getDrawable(NeteaseMusicUtils.isNightMode()
                            ? R.drawable.btn_white_night_selector : R.drawable.btn_white_oval_selector));
            if (NeteaseMusicUtils.isNightMode()) {
                holder.removeButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.btn_icn_release, 0, 0, 0);
            }

            convertView.setTag(holder);
        }
        // bind runs for both fresh and recycled rows, so every field it touches must be set there
        // each time.
        holder.bind(getItem(position));
        return convertView;
    }

    class ViewHolder {
        VFaceImage avatar;
        TextView nickname;
        TextView removeButton;

        public void bind(final Profile profile) {
            avatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
            avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.startWithUserId(context, profile.getUserId());
                }
            });
            nickname.setText(profile.getNickname());
            int gender = profile.getGender();
            // Each branch sets the right-hand drawable explicitly, including clearing it for any
            // other gender, so a recycled row never keeps the icon of the profile it showed
            // before.
            if (gender == Profile.GENDER.MALE) {
                nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_boy, 0);
            } else if (gender == Profile.GENDER.FEMALE) {
                nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_girl, 0);
            } else {
                nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            removeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("f11136");
                    // The callback casts the context to BlacklistActivity, so this adapter must be
                    // created with that activity as its context; only a result code of 200 removes
                    // the row, and any other code leaves the list unchanged.
                    final BlacklistTask task =
                            new BlacklistTask(context, -1, true, new BlacklistTask.BlacklistCallback() {
                                @Override
                                public void onResult(int resultCode) {
                                    if (resultCode == 200) {
                                        ((BlacklistActivity) context).removeUserFromList(
                                                profile.getUserId());
                                    }
                                }
                            });
                    // The task gets the user id as its single argument; the profile captured at
                    // bind time decides which user is removed, even if the row is rebound before
                    // the result arrives.
                    task.doExecute(new Long[]{profile.getUserId()});
                }
            });
        }
    }
}
