/*
 * Lists tracks, optionally mixed with disc section headers, using two row types. An item whose id
 * is -1024 is a header and is drawn by SectionHeaderHolder in list_section_both; every other row
 * uses TrackItemHolder in album_music_item. When filterSections is on, headers are not data:
 * getMusicList drops them, toDataPosition shifts a row position back past them, and each track
 * shows its own track number as its rank. The row whose id equals selectedId swaps its rank for a
 * play icon. Adapter type 2 adds impression work: a channel-specific log and, inside
 * AlbumActivity, preparing the album fragment for play.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class NewTrackAdapter extends MusicListAdapter<MusicInfo>{
    /**
     * Changed only through setFilterSections and read on every bind and position conversion, so
     * set it before the list redraws.
     */
    private boolean filterSections=false;
    private class TrackItemHolder extends MusicItemHolder {
        TextView rankText;
        ImageView playIcon;
        public TrackItemHolder(View view) {
            super(view);
            rankText=(TextView)view.findViewById(R.id.songRank);
            playIcon=(ImageView)view.findViewById(R.id.songRankPlay);
        }

        @Override
        public void bind(MusicInfo item,int position) {
            super.bind(item,position);
        }

        @Override
        public void bindSingerInfo(final MusicInfo item) {
            String text = item.getSingerName();
            songInfoText.setText(text);
        }

        @Override
        public void logImpression(MusicInfo item, int position) {
            super.logImpression(item, position);
            // The extra impression work applies only to adapter type 2.
            if (2 == adapterType) {
                // This log entry is written only when the app runs on the named channel.
                if(NeteaseMusicUtils.isChannel("baidu")){
                    LogWriter.logWithArgs("playClick",
                            new Object[]{"resourceId",listId,
                            "position",position,
                            "count",getCount(),
                            "type","album"});
                }
                // Runs only when the host is an AlbumActivity that already has its album fragment;
                // otherwise it is skipped.
                if(context instanceof AlbumActivity&&((AlbumActivity)context).getAlbumFragment()!=null){
                    ((AlbumActivity)context).getAlbumFragment().prepareForPlay();
                }
            }
        }

        @Override
        public void onItemBound(MusicInfo item,int position){
            final int rank;
            // With headers present, row positions no longer count tracks. For example, headers at
            // positions 0 and 5 make position 6 show the item's own track number instead of 7.
            if(getFilterSections()){
                rank=item.getTrackNo();
            }else{
                rank=position+1;
            }
            // Sizes the rank label for this rank value before its text is set.
            setIndexTextSize(rankText, rank);
            rankText.setText(""+rank);
            // The selected track shows the play icon instead of its number. Both branches set both
            // views because rows are recycled.
            if(selectedId==item.getId()){
                rankText.setVisibility(View.GONE);
                playIcon.setVisibility(View.VISIBLE);
            }else{
                playIcon.setVisibility(View.GONE);
                rankText.setVisibility(View.VISIBLE);
            }
        }
    }


    private class SectionHeaderHolder extends BaseItemHolder {
        protected View sectionView;
        private TextView sectionTitle;

        @Override
        public void bind(MusicInfo item,int position){
            // A null item leaves the previous title in place.
            if(item!=null){
                // The title is the albumDisc string formatted with the item's CD value.
                sectionTitle.setText(
                        NeteaseMusicApplication.getInstance().getResources()
                                .getString(R.string.albumDisc, item.getTrackCd()));
            }
        }

        public SectionHeaderHolder(View view) {
            sectionView=view;
            sectionTitle=((TextView)sectionView.findViewById(R.id.leftText));
            sectionView.findViewById(R.id.rightText).setVisibility(View.GONE);
            // Gives the header a fixed height from sectionHeight; the layout params are
            // AbsListView's because the row is placed in a list view.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,context.getResources().getDimensionPixelSize(R.dimen.sectionHeight)));
            view.setFocusable(true);
        }
    }

    public NewTrackAdapter(Context context,int adapterType) {
        super(context,adapterType);
    }
    @Override
    public int getItemViewType(int position) {
        MusicInfo item=getItem(position);
        // The sentinel id -1024 marks a header, which is type 0; null items and all other ids are
        // type 1.
        return item!=null&&item.getId()==-1024L?0:1;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values returned by getItemViewType, because the list keeps recycled
        // views separately for each type.
        return 2;
    }

    /**
     * Returns true only when the tag holds the holder class for this view type. A null tag or a
     * mismatch returns false, which makes getView inflate a fresh row; a mismatch is also logged.
     */
    public boolean isItemTypeMatch(int itemViewType, Object tag) {
        boolean matched=false;
        if(tag!=null){
            switch (itemViewType) {
                case 0:
                    matched = tag instanceof NewTrackAdapter.SectionHeaderHolder;
                    break;
                case 1:
                    matched = tag instanceof NewTrackAdapter.TrackItemHolder;
                    break;
            }
            if(!matched){
                NeteaseMusicUtils.log(">>>>>>NewTrackAdapter:", ">>>>>>ismatch:" + matched);
            }
        }
        return matched;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType=getItemViewType(position);
        BaseItemHolder holder = null;

        // A recycled view is reused only when its holder fits this row's type, so a header view
        // never receives track data.
        if(convertView != null && isItemTypeMatch(viewType,convertView.getTag())) {
            holder = (BaseItemHolder) convertView.getTag();
        } else {
            if (viewType==1){
                convertView = LayoutInflater.from(context).inflate(R.layout.album_music_item, null);
                holder = createViewHolder(convertView);
            }else if(viewType==0){
                convertView = LayoutInflater.from(context).inflate(R.layout.list_section_both, null);
                holder = createSectionHolder(convertView);
            }
            // getItemViewType returns only 0 or 1, so one of the branches above has always set
            // convertView and holder.
            convertView.setTag(holder);
        }
        final MusicInfo item=getItem(position);
        // A null item leaves the row unbound and showing whatever it held before.
        if(item!=null){
            holder.bind(item,position);
        }
        return convertView;
    }

    @Override
    public MusicItemHolder createViewHolder(View convertView) {
        return new NewTrackAdapter.TrackItemHolder(convertView);
    }

    public NewTrackAdapter.SectionHeaderHolder createSectionHolder(View convertView){
        return new NewTrackAdapter.SectionHeaderHolder(convertView);
    }

    public boolean getFilterSections() {
        return this.filterSections;
    }

    public void setFilterSections(boolean filterSections) {
        this.filterSections = filterSections;
    }

    @Override
    public List<MusicInfo> getMusicList() {
        List<MusicInfo> musics;
        // When filtering with null items, null is returned unchanged. Otherwise a new list is
        // built without headers or nulls; for example, [H, a, b, H, c] becomes [a, b, c].
        if(getFilterSections()){
            if(getItems()==null){
                musics=getItems();
            }else{
                musics=new ArrayList<>();
                for(MusicInfo item:getItems()){
                    if(item!=null&&item.getId()!=-1024L){
                        musics.add(item);
                    }
                }
            }
        }else{
            musics= super.getMusicList();
        }
        return musics;
    }

    @Override
    public int toDataPosition(int position) {
        // Counts the headers at indices 0 through position inclusive and subtracts that count. For
        // example, with [H, a, b, H, c], position 4 has two headers at or before it, giving 2,
        // which is c's index in getMusicList. With null items the position is returned unchanged.
        if(getFilterSections()){
            if(getItems()!=null){
                int sectionPos=0;
                MusicInfo item;
                for(int i=0;i<getItems().size();i++){
                    if(i<=position){
                        item=getItems().get(i);
                        if(item!=null&&item.getId()==-1024L){
                            sectionPos++;
                        }
                    }else{
                        break;
                    }
                }
                position-=sectionPos;
            }

        }else{
            position=super.toDataPosition(position);
        }
        return position;
    }
}
