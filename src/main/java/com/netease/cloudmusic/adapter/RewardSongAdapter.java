/*
 * Shows a ranked list of reward items for either songs or programs. The type is fixed at
 * construction: 1 means songs, and any other value means programs. The type decides the info line,
 * the cover image and the text shown when a reward is closed. getView reuses a tagged row or
 * inflates a new one, and the holder restyles the rank for the top three. The reward button's look
 * and click action depend on isCanReward. An open item launches a themed browser page, and a
 * closed one shows a toast.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ThemeColorTopBarBrowserActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class RewardSongAdapter extends BaseListAdapter<MusicRewardInfo> {

    /**
     * 1 selects the artist, album and album-cover fields. Any other value selects the radio
     * category, radio name and DJ cover. There is no setter, so the type holds for the adapter's
     * lifetime.
     */
    private int rewardType;

    public RewardSongAdapter(Context context, int rewardTypeI) {
        super(context);
        rewardType = rewardTypeI;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RewardSongViewHolder holder;
        // A recycled view without a holder tag is replaced with a freshly inflated, tagged row.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.reward_song_toplist_item, null);
            holder = new RewardSongViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RewardSongViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    /**
     * Looks up the row's five child views once, and restyles and refills them on each bind for the
     * item at that position.
     */
    private class RewardSongViewHolder {
        CustomThemeTextView rankText;
        CustomThemeTextView rewardButton;
        CustomThemeTextView songNameText;
        CustomThemeTextView songInfoText;
        NeteaseMusicSimpleDraweeView coverImage;

        public RewardSongViewHolder(View convertView) {
            rankText = (CustomThemeTextView) convertView.findViewById(R.id.rank);
            rewardButton = (CustomThemeTextView) convertView.findViewById(R.id.rewardBtn);
            songNameText = (CustomThemeTextView) convertView.findViewById(R.id.songName);
            songInfoText = (CustomThemeTextView) convertView.findViewById(R.id.songInfo);
            coverImage = (NeteaseMusicSimpleDraweeView) convertView.findViewById(R.id.cover);
        }

        public void bind(int position) {
            final MusicRewardInfo info = getItem(position);
            boolean isNightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme();

            int ranking = position + 1;
            // Example: position 0 shows "1" in bold at 22dp. Position 5 shows "6" unbolded at
            // 20dp.
            if (ranking <= 3) {
                rankText.getPaint().setFakeBoldText(true);
                rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(22.0F));
                int textColor = isNightMode ? context.getResources().getColor(R.color.nightY1) : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();
                rankText.setTextColor(textColor);
            } else {
                // Bold, size and color are reset here because rows are recycled. Otherwise a
                // reused top-three row would keep its larger bold rank.
                rankText.getPaint().setFakeBoldText(false);
                rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(20.0F));
                rankText.setTextColor(isNightMode ? context.getResources().getColor(R.color.nightY8) : context.getResources().getColor(R.color.normalC7));
            }
            rankText.setText(ranking + "");
            songNameText.setText(info.getRewardSongName());

            CharSequence songInfo;
            // Type 1 joins artist and album with " - ", so artist "A" and album "B" give "A - B".
            // Other types get a span built from the radio category and radio name.
            if (rewardType == 1) {
                songInfo = info.getArtistName() + " - " + info.getAlbumName();
            } else {
                songInfo = PlaybackDialogs.buildImageTextSpan(context, info.getDjCategory(), info.getDjRadioName(), 10, songInfoText);
            }
            songInfoText.setText(songInfo);

            // An open reward gets the reward background. In day mode only, it is tinted with the
            // current theme color; the tint applies to the drawable just set by
            // setBackgroundResource. A closed reward gets a grey background and grey text.
            if (info.isCanReward()) {
                rewardButton.setBackgroundResource(isNightMode ? R.drawable.reward_btn_night : R.drawable.reward_btn);
                if (!isNightMode) {
                    int themeColor = ThemeResourceManager.getInstance().getThemeColor();
                    ThemeUtils.tintDrawable(rewardButton.getBackground(), themeColor);
                }
                int textColor = isNightMode ? context.getResources().getColor(R.color.nightY1) : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();
                rewardButton.setTextColor(textColor);
            } else {
                rewardButton.setBackgroundResource(isNightMode ? R.drawable.reward_btn_grey_night : R.drawable.reward_btn_grey);
                rewardButton.setTextColor(context.getResources().getColor(isNightMode ? R.color.rewardY7 : R.color.rewardC5));
            }
            // isCanReward is read again when the button is tapped, not only when the row is bound.
            rewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!info.isCanReward()) {
                        PlaybackDialogs.showToastResId(rewardType == 1 ? R.string.songCloseReward : R.string.programCloseReward);
                    } else {
                        // The page title is formatted with the song name. The artist id, reward
                        // type and item id go to the browser activity.
                        ThemeColorTopBarBrowserActivity.startWithArtistType(context, context.getString(R.string.rewardWebViewTitle, info.getRewardSongName()),
                                info.getRewardArtistId(), rewardType, info.getItemId());
                    }
                }
            });
            // The cover URL follows the same split by type as the info line: album picture for
            // type 1, DJ cover otherwise.
            FrescoImageHelper.setImage(coverImage, rewardType == 1 ? info.getAlbumPicUrl() : info.getDjCoverUrl());
        }
    }
}
