/*
 * Lists recently played songs. Row inflation and most binding are inherited from MusicListAdapter,
 * and this class supplies the layout and a holder that shows a playing mark on the row whose song
 * id equals selectedId. Play extra info and music-source stamping are taken from the provider of
 * the hosting MyRecentMusicActivity. If the context is some other object, or that activity has no
 * provider, getExtraInfo returns null and applyMusicSource does nothing.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.MyRecentMusicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeLinearLayout;

public class RecentMusicAdapter extends MusicListAdapter<MusicInfo> {

    @Override
    public MusicItemHolder createViewHolder(View convertView) {
        return new RecentMusicViewHolder(convertView);
    }

    public RecentMusicAdapter(Context context, int adapterType) {
        super(context, adapterType);
        setListPosition(-2L, 19);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getItemView(position, convertView, parent, R.layout.recent_music_item);
    }

    @Override
    public PlayExtraInfo getExtraInfo() {
        // Null when the context is not a MyRecentMusicActivity or its provider is missing.
        return context instanceof MyRecentMusicActivity && ((MyRecentMusicActivity)context).getMusicSourceProvider() != null ?
                ((MyRecentMusicActivity)context).getMusicSourceProvider().getPlayExtraInfo() : null;
    }

    @Override
    public void applyMusicSource(MusicInfo musicInfo) {
        if (context instanceof MyRecentMusicActivity && ((MyRecentMusicActivity)context).getMusicSourceProvider() != null) {
            ((MyRecentMusicActivity)context).getMusicSourceProvider().applyMusicSource(musicInfo);
        }
    }

    private class RecentMusicViewHolder extends MusicItemHolder {
        View playingMark;
        CustomThemeLinearLayout container2;

        public RecentMusicViewHolder(View convertView) {
            super(convertView);

            playingMark = convertView.findViewById(R.id.playingMark);
            container2 = (CustomThemeLinearLayout) convertView.findViewById(R.id.musicListItemContainer);
        }

        @Override
        public void bind(MusicInfo musicInfo, int position) {
            // Adds nothing beyond the inherited binding.
            super.bind(musicInfo, position);
        }

        @Override
        public void onItemPositionBound(MusicInfo musicInfo, int position) {
            // Both states are set so a recycled row loses a mark left over from an earlier song.
            playingMark.setVisibility(musicInfo.getId() == selectedId ? View.VISIBLE : View.GONE);
        }
    }

}
