/*
 * Shows an album's tracks as a numbered list of MusicInfo rows, using the parent
 * MusicListAdapter's row handling with the album row layout and a holder of its own. The holder
 * shows each row's one-based rank, swaps that number for a play icon when the song's id matches
 * selectedId, and adds an extra impression event when adapterType is 3.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.utils.LogWriter;

public class AlbumMusicAdapter extends MusicListAdapter<MusicInfo> {

    public AlbumMusicAdapter(Context context, int adapterType) {
        super(context, adapterType);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout given here must contain the songRank and songRankPlay views that
        // AlbumMusicHolder looks up by id.
        return super.getItemView(position, convertView, parent, R.layout.album_music_item);
    }

    @Override
    public MusicItemHolder createViewHolder(View convertView) {
        return new AlbumMusicHolder(convertView);
    }

    private class AlbumMusicHolder extends MusicItemHolder {
        ImageView playIcon;
        TextView rankText;

        public AlbumMusicHolder(View convertView) {
            super(convertView);
            rankText = (TextView) convertView.findViewById(R.id.songRank);
            playIcon = (ImageView) convertView.findViewById(R.id.songRankPlay);
        }

        @Override
        public void bind(MusicInfo info, int position) {
            super.bind(info, position);
        }

        @Override
        public void logImpression(MusicInfo info, int position) {
            super.logImpression(info, position);
            // The extra event is logged only for adapter type 3, after the parent's own impression
            // logging.
            if(3 == adapterType) {
                LogWriter.logEvent("i114");
            }
        }

        @Override
        public void onItemBound(MusicInfo info, int position) {
            // Position is zero-based, so the first row shows 1 and the tenth shows 10, and the
            // text size is picked from that same rank.
            int rank = position + 1;
            MusicListAdapter.setIndexTextSize(rankText, rank);
            String sIndex = "" + rank;
            rankText.setText(sIndex);
            // Both visibilities are set in each branch because recycled rows keep the state of
            // their previous song.
            if (selectedId == info.getId()) {
                rankText.setVisibility(View.GONE);
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
                rankText.setVisibility(View.VISIBLE);
            }
        }
    }
}
