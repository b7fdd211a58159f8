/*
 * Shows a ranked list of reward users. getView reuses a row whose tag holds a FansRankViewHolder,
 * or inflates a new row and tags it, then has the holder bind the item at that position. The
 * displayed rank is the position plus one. The top three ranks get bold, larger text in the theme
 * or night color, and lower ranks get plain, smaller text. Each row also shows the user's avatar
 * and name.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.RewardUserInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class FansRankAdapter extends BaseListAdapter<RewardUserInfo> {

    public FansRankAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FansRankViewHolder holder;
        // A recycled view with no tag is replaced rather than reused, because the holder can only
        // be read back from the tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fans_rank_item, null);
            holder = new FansRankViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FansRankViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    /**
     * Looks up the three child views once per inflated row, so each rebind of a recycled row skips
     * the findViewById calls.
     */
    private class FansRankViewHolder {
        CustomThemeTextView rankText;
        CustomThemeTextView nameText;
        VFaceImage avatar;

        public FansRankViewHolder(View convertView) {
            rankText = (CustomThemeTextView) convertView.findViewById(R.id.rank);
            nameText = (CustomThemeTextView) convertView.findViewById(R.id.peopleName);
            avatar = (VFaceImage) convertView.findViewById(R.id.peopleImage);
        }

        public void bind(int position) {
            boolean isNightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme();

            RewardUserInfo userInfo = getItem(position);
            rankText.setText("" + (position + 1));
            int ranking = position + 1;
            // Example: position 2 gives rank 3, which is bold and 16dp. Position 3 gives rank 4,
            // which is plain and 14dp.
            if (ranking <= 3) {
                rankText.getPaint().setFakeBoldText(true);
                rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(16.0F));
                int textColor = isNightMode ? context.getResources().getColor(R.color.nightY1) : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();
                rankText.setTextColor(textColor);
            } else {
                // Bold, size and color are set again in this branch because rows are recycled.
                // Without the reset, a row that once showed ranks 1 to 3 would keep that styling.
                rankText.getPaint().setFakeBoldText(false);
                rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(14.0F));
                rankText.setTextColor(isNightMode ? context.getResources().getColor(R.color.nightY6) : context.getResources().getColor(R.color.rankNumNomalColor));
            }

            avatar.loadBadge(0, userInfo.getUserAvatar(), 0);
            nameText.setText(userInfo.getUserName());
        }
    }
}
