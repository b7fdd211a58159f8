/*
 * Binds a user's playlists as rows showing cover and privacy, name, song count, download-state
 * icon and an over-limit warning. The offset given at construction is added to each playlist's
 * song count; if the sum exceeds 10000, the name is drawn in the disabled colour and the warning
 * is shown. Item ids come from the entries, and a null entry maps to 0.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.theme.ui.CustomThemeIconImageView;
import com.netease.cloudmusic.ui.PlaylistDraweeView;

public class UserPlayListAdapter extends
        BaseListAdapter<MyMusicEntry> {

    /**
     * Added to each playlist's song count before the comparison with 10000.
     */
    private int musicCountOffset;

    public UserPlayListAdapter(Context context, int musicCountOffset) {
        super(context);

        this.musicCountOffset = musicCountOffset;
    }

    @Override
    public long getItemId(int position) {
        MyMusicEntry p = getItem(position);
        return p == null ? 0 : p.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        PlayListViewHolder holder;
        // Only a null convertView causes inflation; a recycled view is expected to carry this
        // holder as its tag.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.create_playlist_item, null);
            holder = new PlayListViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (PlayListViewHolder) convertView.getTag();
        }
        holder.bindView(position);
        return convertView;
    }

    private class PlayListViewHolder{
        PlaylistDraweeView coverView;
        TextView nameView;
        TextView countView;
        TextView overLimitView;
        CustomThemeIconImageView downloadIconView;

        public PlayListViewHolder(View convertView){
            coverView = (PlaylistDraweeView) convertView.findViewById(R.id.playListCover);
            nameView = (TextView) convertView.findViewById(R.id.playListName);
            countView = (TextView) convertView.findViewById(R.id.playListMusicCount);
            overLimitView = (TextView) convertView.findViewById(R.id.playListOverMaxCount);
            downloadIconView = (CustomThemeIconImageView) convertView.findViewById(R.id.downloadIcon);
        }

        public void bindView(int position){
            // getItem is expected to give a non-null entry here, unlike in getItemId.
            MyMusicEntry playList = getItem(position);
            coverView.setCoverAndPrivacy(playList.getCoverUrl(), playList.getPrivacy());

            // 68: fully downloaded, 70: partly downloaded
            int downloadState = playList.getDownloadState();
            if (downloadState == MyMusicEntry.DOWNLOAD_STATE_ALL) {
                // A fully downloaded playlist with no songs shows no icon at all.
                if (playList.getMusicCount() <= 0) {
                    downloadIconView.setVisibility(View.GONE);
                } else {
                    downloadIconView.setImageResource(R.drawable.list_icn_dld_ok);
                    downloadIconView.setVisibility(View.VISIBLE);
                }
            } else if (downloadState == MyMusicEntry.DOWNLOAD_STATE_PART) {
                downloadIconView.setImageResource(R.drawable.list_icn_dld_half);
                downloadIconView.setVisibility(View.VISIBLE);
            } else {
                downloadIconView.setVisibility(View.GONE);
            }

            // The text is rebuilt only while the count view is visible; a hidden one keeps its old
            // text.
            if (countView.getVisibility() == View.VISIBLE) {
                countView.setText("");
                String countStr = context.getString(R.string.musicNum, playList.getMusicCount());
                // A suffix is added only when the count is non-zero: the complete text for state
                // 68, and the download progress for state 70.
                if (downloadState == 68 && playList.getMusicCount() != 0) {
                    countStr = countStr + context.getString(R.string.downloadComplete);
                } else if (downloadState == 70 && playList.getMusicCount() != 0) {
                    countStr = countStr + context.getString(R.string.downloadCompleteNum, playList.getProgress());
                }
                countView.setText(countStr);
            }

            // For example, 9990 songs with an offset of 20 gives 10010, which is over 10000, so
            // the row is marked; a total of exactly 10000 is not.
            if(playList.getMusicCount() + musicCountOffset > 10000){
                nameView.setTextColor(context.getResources().getColor(R.color.addToPlayListDisabled));
                overLimitView.setVisibility(View.VISIBLE);
            }else{
                // Both branches set the colour and the warning's visibility, so a recycled row
                // never keeps the previous row's state.
                nameView.setTextColor(context.getResources().getColor(R.color.addToPlayListNormal));
                overLimitView.setVisibility(View.GONE);
            }
            nameView.setText(playList.getName());
        }
    }

}
