/*
 * Lays out playlists two per list row to form a two-column grid of square covers with names and
 * creators. getCount reports rows, not playlists, and getView maps row r to playlists 2r and 2r+1.
 * Each row view holds a PlaylistRowHolder, and each of its two cells holds a PlaylistCell as its
 * own tag. A cover click logs an event chosen by the current category and opens the playlist
 * screen.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PlayListSimple;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.PlaylistDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class PlaylistGridAdapter extends BaseListAdapter<PlayListSimple> {
    /**
     * Screen width minus three 10dp gaps (left, middle, right), halved. Example: at 3 pixels per
     * dp, a 1080px screen gives (1080 - 90) / 2 = 495px per cell.
     */
    private int itemWidth = (NeteaseMusicUtils.getScreenWidth(NeteaseMusicApplication.getInstance()) - NeteaseMusicUtils.dpToPx(10f) * 3) / 2;
    /**
     * Cover images are requested at no less than the dimension resource's size, even when the
     * cells are narrower.
     */
    private int coverSize = Math.max(itemWidth, NeteaseMusicUtils.getDimensionPixelSize(R.dimen.playListImgCoverWitdh));
    private String category;

    private class PlaylistRowHolder {
        /**
         * The row's original bottom padding, kept so it can be restored after the last row
         * overrides it.
         */
        int bottomPadding;
        View leftItem;
        View rightItem;
    }

    private class PlaylistCell {
        PlaylistDraweeView coverView;
        TextView nameView;
        TextView creatorView;

        public PlaylistCell(View view) {
            coverView = (PlaylistDraweeView) view.findViewById(R.id.playListCover);
            // Forces the cover to a square of the computed cell width.
            coverView.getLayoutParams().height = itemWidth;
            coverView.getLayoutParams().width = itemWidth;
            nameView = (TextView) view.findViewById(R.id.findPlayListName);
            creatorView = (TextView) view.findViewById(R.id.playListCreatorName);
        }

        public void bind(final PlayListSimple playList, int position, View itemView) {
            // A missing playlist hides the cell with INVISIBLE, so the row keeps its layout.
            if (playList == null) {
                if (itemView != null) {
                    itemView.setVisibility(View.INVISIBLE);
                }
            } else {
                final String coverUrl = ImageUrlUtils.getThumbnailUrlNoQuality(playList.getCoverUrl(), coverSize, coverSize);
                coverView.setPlaylistHighQuality(playList.isHighQuality());
                coverView.setPlayCount(playList.getPlayCount());
                FrescoImageHelper.setImage(coverView, coverUrl);
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(playList == null || playList.getId() < 0) return;
                        // A null category and the "all" category log one event id, and any
                        // specific category logs the other.
                        if(getCategory() == null || getCategory().equals(context.getString(R.string.playListAll))) {
                            LogWriter.logEvent("c714");
                        } else {
                            LogWriter.logEvent("c711");
                        }
                        PlayListActivity.start(context, playList.getId(),
                                playList.getName(), "", coverUrl, false, playList.isHighQuality(), playList.getPlayCount(), new View[]{coverView});
                    }
                });
                nameView.setText(playList.getName());
                creatorView.setText(playList.getCreateUser().getNickname());
                // Keeps the existing left compound drawable and swaps only the right badge: the V
                // icon, the talent icon, or none.
                Drawable leftDrawable = creatorView.getCompoundDrawables()[0];

                Drawable rightDrawable = playList.getCreateUser().getAuthStatus() == Profile.AUTHSTATUS.V ? NeteaseMusicApplication.getInstance().getResources().getDrawable(R.drawable.icn_v_letter) : (playList.getCreateUser().getAuthStatus() == Profile.AUTHSTATUS.TALENT ? NeteaseMusicApplication.getInstance().getResources().getDrawable(R.drawable.icn_daren_letter) : null);
                creatorView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
            }
        }
    }

    public PlaylistGridAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // Rounds up, so an odd last playlist still gets its own row. Example: 5 playlists give 3
        // rows.
        return items.size() % 2 == 1 ? (items.size() / 2 + 1) : items.size() / 2;
    }

    public int getPlaylistCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaylistCell leftItemHolder;
        PlaylistCell rightItemHolder;
        PlaylistRowHolder rowHolder;
        View rowView;

        if (convertView == null || convertView.getTag() == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.find_playlist_2item, null);
            rowHolder = new PlaylistRowHolder();
            rowHolder.bottomPadding = rowView.getPaddingBottom();
            rowHolder.leftItem = rowView.findViewById(R.id.play_item_1);
            rowHolder.rightItem = rowView.findViewById(R.id.play_item_2);
            leftItemHolder = new PlaylistCell(rowHolder.leftItem);
            rightItemHolder = new PlaylistCell(rowHolder.rightItem);
            rowHolder.leftItem.setTag(leftItemHolder);
            rowHolder.rightItem.setTag(rightItemHolder);
            rowView.setTag(rowHolder);
        } else {
            rowView = convertView;
            rowHolder = (PlaylistRowHolder) convertView.getTag();
            leftItemHolder = (PlaylistCell) rowHolder.leftItem.getTag();
            rightItemHolder = (PlaylistCell) rowHolder.rightItem.getTag();

        }
        // The last row takes its right padding as bottom padding, and other rows restore the saved
        // original.
        rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(), rowView.getPaddingRight(),
                position == getCount() - 1 ? rowView.getPaddingRight() : rowHolder.bottomPadding);
        leftItemHolder.bind(getItem(position * 2), position * 2, rowHolder.leftItem);
        // Example with 5 playlists: row 2 binds index 4 on the left, and since index 5 is not
        // below 5, the second child is hidden.
        if (position * 2 + 1 < getPlaylistCount()) {
            ((LinearLayout) rowView).getChildAt(1).setVisibility(View.VISIBLE);
            rightItemHolder.bind(getItem(position * 2 + 1), position * 2 + 1, rowHolder.rightItem);
        } else {
            ((LinearLayout) rowView).getChildAt(1).setVisibility(View.INVISIBLE);
        }
        return rowView;
    }
}
