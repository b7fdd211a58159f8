/*
 * Base for lists of users ranked by score: a subclass supplies its holder through createHolder and
 * calls inflateItem with its row layout. The shared holder draws the rank number, styled
 * differently for the top three, the movement against the user's last rank, the avatar and the
 * score, then calls the subclass's bindBottom and bindTop in that order. Extra bottom padding is
 * given only to the last row.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public abstract class ProfileRankAdapter extends BaseListAdapter<Profile> {
    /**
     * Not read in this class; kept protected so subclasses can branch on it.
     */
    protected int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ProfileRankAdapter(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public abstract ProfileRankHolder createHolder(View convertView);

    public View inflateItem(int position, View convertView,
                            ViewGroup parent, int resId) {
        ProfileRankHolder holder = null;
        // A view without a tag is inflated again; any tagged view is taken to carry a holder made
        // by createHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(resId, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ProfileRankHolder) convertView.getTag();

        Profile profile = getItem(position);

        // A null profile skips binding, so the row keeps whatever a recycled view last showed.
        if (profile != null) {
            holder.bind(profile, position);
        }

        return convertView;
    }

    protected abstract class ProfileRankHolder {
        protected View itemView;
        protected TextView rankNum;
        protected TextView rankChange;
        protected SimpleDraweeView avatar;
        protected TextView userName;
        protected TextView hotLevel;
        protected View itemArea;

        public ProfileRankHolder(View convertView) {
            itemView = convertView;

            rankNum = (TextView) convertView.findViewById(R.id.rankNum);
            rankChange = (TextView) convertView
                    .findViewById(R.id.rankChangeNum);
            // Starting sizes only; bind sets the rank number's size again on every call.
            rankNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(14.66F));
            rankChange.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(9.33F));
            avatar = (SimpleDraweeView) convertView
                    .findViewById(R.id.userImg);
            userName = (TextView) convertView.findViewById(R.id.userName);
            hotLevel = (TextView) convertView.findViewById(R.id.hotLevel);
            itemArea = convertView.findViewById(R.id.realItemArea);
        }

        public void bind(Profile profile, int position) {
            NeteaseMusicApplication app = NeteaseMusicApplication.getInstance();
            boolean isInNightMode = app.getThemeManager().isNightTheme();
            float density = context.getResources().getDisplayMetrics().density;
            // Only the last row gets a bottom padding of 12 dp (density times 12 px); other rows
            // reset it to 0 because views are recycled.
            if (position + 1 == getCount()) {
                itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), (int) (density * 12));
            } else {
                itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), 0);
            }
            int rank = position + 1;
            rankNum.setText("" + rank);
            // The top three are bold at 22 dp in the theme colour, or nightY1 at night; the rest
            // are normal weight at 15 dp in a muted colour.
            if (rank <= 3) {
                rankNum.getPaint().setFakeBoldText(true);
                rankNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(22.0F));
                int rankColor;
                if (isInNightMode) {
                    rankColor = context.getResources().getColor(R.color.nightY1);
                } else {
                    rankColor = app.getThemeManager().getThemeColor();
                }
                rankNum.setTextColor(rankColor);
            } else {
                rankNum.getPaint().setFakeBoldText(false);
                rankNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(15.0F));
                if (isInNightMode) {
                    rankNum.setTextColor(context.getResources().getColor(R.color.nightY6));
                } else {
                    rankNum.setTextColor(context.getResources().getColor(
                            R.color.rankNumNomalColor));
                }
            }
            // The code adds 1 to lastRank to compare it with the one-based rank: a lastRank of 4
            // with a current rank of 3 gives 2, shown with the up icon. A negative change shows
            // its absolute value with the down icon, and 0 shows the stop icon.
            if (profile.getLastRank() != -1) {
                int changeNum = profile.getLastRank() + 1 - rank;
                if (changeNum == 0) {
                    rankChange.setText("0");
                    rankChange.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.list_icn_stop, 0, 0, 0);
                } else if (changeNum < 0) {
                    rankChange.setText("" + -changeNum);
                    rankChange.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.list_icn_down, 0, 0, 0);
                } else {
                    rankChange.setText("" + changeNum);
                    rankChange.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.list_icn_up, 0, 0, 0);
                }
            } else {
                // -1 means there is no earlier rank: the text is cleared and the new icon is
                // placed on the right, while the movement icons sit on the left.
                rankChange.setText("");
                rankChange.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.list_icn_new, 0);
            }
            FrescoImageHelper.setImage(avatar, profile.getAvatarUrl());
            hotLevel.setText(context.getString(R.string.hotLevel) + ":" + profile.getScore());
            // The subclass parts are bound after all shared fields, bottom before top.
            bindBottom(profile);
            bindTop(profile);
        }

        protected abstract void bindTop(Profile profile);

        protected abstract void bindBottom(Profile profile);
    }
}
