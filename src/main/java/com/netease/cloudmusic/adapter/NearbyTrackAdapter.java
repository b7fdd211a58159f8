/*
 * Renders a mixed feed of nearby items with two row layouts. Type 0 rows show a nearby user and
 * the song they heard, and type 1 rows show an image banner for a nearby activity. getItemViewType
 * reads the type from the item itself, so the list view recycles a row only into a position of the
 * same type. NearbyTrackHolder keeps whichever sub-holder matches the row's type and forwards bind
 * to it. Clicks log an event and then open the user's profile, start the song in the player, or
 * open the activity link in the in-app browser.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.NearbyTrack;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class NearbyTrackAdapter extends BaseListAdapter<NearbyTrack> {
    // 0: nearby track item, 1: nearby activity item
    private final static int[] VIEW_TYPES = {0, 1};
    /**
     * Read once per adapter from application resources. It is applied as top padding to the first
     * track row only.
     */
    private int normalPaddingTop = NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize((R.dimen.friendNormalPaddingTop));

    public NearbyTrackAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Assumes the position is in range, since getItem returns null past the end and getType
        // would then throw.
        return getItem(position).getType();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NearbyTrackHolder holder = null;
        // Casting the tag is sound because ListView only hands back a convertView created for the
        // same view type.
        if (convertView != null && convertView.getTag() != null) {
            holder = (NearbyTrackHolder) convertView.getTag();
        } else {
            int type = getItemViewType(position);
            if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.nearby_track_item, null);
            } else if (type == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.nearby_track_activity_item, null);
            }
            // The holder is built for the row's type at inflation. Recycling by type keeps that
            // type for the life of the view.
            holder = new NearbyTrackHolder(convertView, type, position);
            convertView.setTag(holder);
        }
        holder.bind(convertView, position);
        return convertView;
    }

    private class NearbyTrackHolder {
        private NearbyTrackItemHolder trackHolder;
        private NearbyActivityHolder activityHolder;

        /**
         * Only the sub-holder for the given type is created; the other stays null.
         */
        public NearbyTrackHolder(View v, int type, int position) {
            switch (type) {
                case 0:
                    trackHolder = new NearbyTrackItemHolder(v);
                    break;
                case 1:
                    activityHolder = new NearbyActivityHolder(v);
                    break;
            }
        }

        public void bind(View v, int position) {
            // Re-reads the type for the current position. It matches the holder's creation type
            // because of type-based recycling, so the sub-holder used is never null.
            switch (getItemViewType(position)) {
                case 0:
                    trackHolder.bind(getItem(position), v, position);
                    break;
                case 1:
                    activityHolder.bind(getItem(position), v, position);
                    break;
            }
        }
    }

    private class NearbyTrackItemHolder {
        View firstRow;
        View secondRow;
        VFaceImage avatar;
        TextView timeView;
        TextView distanceView;
        TextView nicknameView;
        ImageView sexIcon;
        TextView songNameView;
        TextView singerView;
        TextView lineView;
        ImageView doubanIcon;
        ImageView sinaIcon;

        public NearbyTrackItemHolder(View container) {
            firstRow = container.findViewById(R.id.nearbyTrackFirst);
            secondRow = container.findViewById(R.id.nearbyTrackSecond);
            avatar = (VFaceImage) container.findViewById(R.id.nearbyPersonImg);
            timeView = (TextView) container.findViewById(R.id.time);
            distanceView = (CustomThemeTextView) container.findViewById(R.id.distance);
            nicknameView = (TextView) container.findViewById(R.id.nearbyPersonName);
            sexIcon = (ImageView) container.findViewById(R.id.sexIcon);
            songNameView = (TextView) container.findViewById(R.id.songName);
            singerView = (TextView) container.findViewById(R.id.songSinger);
            lineView = (TextView) container.findViewById(R.id.line);
            doubanIcon = (ImageView) container.findViewById(R.id.doubanIcon);
            sinaIcon = (ImageView) container.findViewById(R.id.sinaIcon);
        }

        public void bind(final NearbyTrack track, View container, final int position) {
            // Position 0 gets normalPaddingTop and every other row gets 0. Setting both cases
            // resets padding on recycled views.
            container.setPadding(container.getPaddingLeft(), position == 0 ? normalPaddingTop : 0, container.getPaddingRight(), container.getPaddingBottom());
            if (track.getNearbyPeople() != null) {
                avatar.loadBadge(track.getNearbyPeople().getAuthStatus(), track.getNearbyPeople().getAvatarUrl(), track.getNearbyPeople().getUserType());
            }
            // The avatar and the first row log the same event and open the same profile.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("e121");
                    if (track.getNearbyPeople() != null) {
                        ProfileActivity.start(context, track.getNearbyPeople());
                    }
                }
            });
            firstRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("e121");
                    if (track.getNearbyPeople() != null) {
                        ProfileActivity.start(context, track.getNearbyPeople());
                    }
                }
            });
            secondRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("e122");
                    if (track.getSong() != null) {
                        PlayControlActivity.playMusicAndOpenPlayer(context, track.getSong(), new PlayExtraInfo(0, null, 102));
                    }
                }
            });
            // A hear time of 0 is treated as unknown and clears the text, which would otherwise
            // keep a recycled row's old time.
            if (track.getSong() != null && track.getSong().getHearTime() != 0) {
                timeView.setText(DateUtils.formatRelativeTime(track.getSong().getHearTime()));
            } else {
                timeView.setText("");
            }
            // The distance is clamped to at least 0.01 and printed with two decimals in the
            // default locale. Example: 0.004 becomes "0.01km" and 3.456 becomes "3.46km".
            distanceView.setText(String.format("%#.2f", track.getDistance() < 0.01F ? 0.01F : track.getDistance()) + "km");
            if (track.getNearbyPeople() != null) {
                if (StringUtils.isNotBlank(track.getNearbyPeople().getAlias())) {
                    // With alias "A" and nickname "B" the text is "A（B）". indexOf gives 1 for the
                    // opening bracket and 3 for the closing one, so the span covers 1..4, the
                    // full-width bracketed nickname.
                    String nickname = track.getNearbyPeople().getAlias() + "（" + track.getNearbyPeople().getNickname() + "）";
                    SpannableStringBuilder spanNickname = new SpannableStringBuilder(nickname);
                    spanNickname.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.normalC5)), nickname.indexOf("（"), nickname.indexOf("）") + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    nicknameView.setText(spanNickname);
                } else {
                    nicknameView.setText(track.getNearbyPeople().getNickname());
                }
            } else {
                nicknameView.setText("");
            }
            // A missing person or any other gender clears and hides the icon, so a recycled row
            // shows no stale icon.
            if (track.getNearbyPeople() != null && track.getNearbyPeople().getGender() == Profile.GENDER.MALE) {
                sexIcon.setImageResource(R.drawable.icn_boy);
                sexIcon.setVisibility(View.VISIBLE);
            } else if (track.getNearbyPeople() != null && track.getNearbyPeople().getGender() == Profile.GENDER.FEMALE) {
                sexIcon.setImageResource(R.drawable.icn_girl);
                sexIcon.setVisibility(View.VISIBLE);
            } else {
                sexIcon.setImageDrawable(null);
                sexIcon.setVisibility(View.GONE);
            }
            if (track.getSong() != null) {
                songNameView.setText(track.getSong().getMusicName());
                singerView.setText(track.getSong().getSingerName());
                lineView.setVisibility(View.VISIBLE);
            } else {
                // A missing song shows the off-sale text, blanks the singer and hides the
                // separator line.
                songNameView.setText(R.string.musicOffSale);
                singerView.setText("");
                lineView.setVisibility(View.GONE);
            }
            SparseBooleanArray userBinds = track.getUserBinds();
            // Both icons are hidden first and then shown only for keys 3 and 2.
            // SparseBooleanArray.get returns false for absent keys.
            doubanIcon.setVisibility(View.GONE);
            sinaIcon.setVisibility(View.GONE);
            if (userBinds != null) {
                if (userBinds.get(3)) {
                    doubanIcon.setVisibility(View.VISIBLE);
                }
                if (userBinds.get(2)) {
                    sinaIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class NearbyActivityHolder {
        private RelativeLayout container;
        private TextView nameView;
        private TextView positionView;
        private NeteaseMusicSimpleDraweeView background;

        public NearbyActivityHolder(View v) {
            container = (RelativeLayout) v.findViewById(R.id.nearbyTrackActivityContainer);
            nameView = (TextView) v.findViewById(R.id.nearbyTrackActivityName);
            positionView = (TextView) v.findViewById(R.id.nearbyTrackNameActivityPosition);
            background = (NeteaseMusicSimpleDraweeView) v.findViewById(R.id.nearbyTrackActivityBg);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) background.getLayoutParams();
            // The banner spans the screen minus padding on both sides, and its height is about
            // 5/14 of that width. Example: a 1000 px width gives a height of 357 px. It is
            // computed once per holder, not on every bind.
            params.width = NeteaseMusicUtils.getScreenWidth(context) - 2 * NeteaseMusicUtils.getDimensionPixelSize(R.dimen.findPageNormalPading);
            params.height = (int) (params.width * 0.35714285714285715);
        }

        public void bind(final NearbyTrack track, View v, int position) {
            // Set on every bind so a recycled banner shows the current item's picture.
            FrescoImageHelper.setImage(background, track.getPicUrl());
            nameView.setText(track.getTips());
            // Uses the same clamping and two-decimal format as the track rows.
            String distance = String.format("%#.2f", track.getDistance() < 0.01F ? 0.01F : track.getDistance()) + "km";
            positionView.setText(NeteaseMusicApplication.getInstance().getString(R.string.nearbyActivityLocaltion, track.getLocation(), distance));
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("e123");
                    EmbedBrowserActivity.startWithShareTarget(context, track.getLink());
                }
            });
        }
    }
}
