/*
 * Shows sectioned MV recommendations, in which some rows are section titles and the rest are
 * two-card rows. The caller supplies the row indices of the title rows through setHeaderPositions.
 * getItemViewType returns 0 for those rows and 1 for card rows, and getView inflates a different
 * layout for each type. The flat list holds one entry per title, read for its area title, followed
 * by that section's MVs, so getMv subtracts the headers above a row before doubling the row's
 * index. getItemViewType and getMv iterate headerPositions without a null check, so it must be set
 * before any rows are requested.
 */
package com.netease.cloudmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class MvRecommendAdapter extends BaseListAdapter<MV>{
    
    /**
     * Row indices of the title rows, in ascending order. countHeadersBefore stops at the first
     * entry that is not below the row, so it relies on that order.
     */
    private List<Integer> headerPositions;
    private int cardWidth;
    private int cardHeight = 0;
    
    public MvRecommendAdapter(Context context) {
        super(context);
        // Two cards share the screen width after three 10 dp gaps, and the height is that width
        // times 9/16.
        cardWidth = (NeteaseMusicUtils.getScreenWidth((Activity)context) - NeteaseMusicUtils.dpToPx(10f) * 3)/2;
        cardHeight = (int)((0.0+(NeteaseMusicUtils.getScreenWidth((Activity)context) - NeteaseMusicUtils.dpToPx(10f) * 3)/2) * 9 / 16);
    }
    
    public void setHeaderPositions(List<Integer> headerPositions) {
        this.headerPositions = headerPositions;
    }
    
    @Override
    public int getViewTypeCount() {
        // Two row kinds: 0 for title rows and 1 for two-card rows.
        return 2;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MvRecommendRowHolder holder;
        // Despite its name, this holds the view type: 0 for a title row, 1 for a card row.
        int numberOfColumn = getItemViewType(position);
        // The list recycles views per type, as declared by getViewTypeCount, so a reused view's
        // holder matches the row's type.
        if (convertView == null || convertView.getTag() == null) {
            if(numberOfColumn == 1){
                convertView = LayoutInflater.from(context).inflate(R.layout.find_mv_2item, null);
            }else{
                convertView = LayoutInflater.from(context).inflate(R.layout.find_recmmend_title, null);
            }
            holder = new MvRecommendRowHolder(convertView, numberOfColumn, position);
            convertView.setTag(holder);
        } else {
            holder = (MvRecommendRowHolder) convertView.getTag();
        }
        holder.bind(convertView, position);
        return convertView;
    }
    
    private class MvRecommendRowHolder{
        private List<MvRecommendItemHolder> items;
        private MvRecommendTitleHolder titleHolder;
        
        /**
         * Builds only the part that matches the row type: a title holder for 0, or two card
         * holders for 1. The other part stays null.
         */
        public MvRecommendRowHolder(View convertView, int numberOfColumn, int position){
            switch(numberOfColumn){
                case 0:
                    titleHolder = new MvRecommendTitleHolder(convertView);
                    break;
                case 1:
                    items = new ArrayList<MvRecommendItemHolder>();
                    items.add(new MvRecommendItemHolder(convertView.findViewById(R.id.mv_item_1)));
                    items.add(new MvRecommendItemHolder(convertView.findViewById(R.id.mv_item_2)));
                    break;
            }
        }
        
        public void bind(View v, int position){
            // The type is read again from the position. It matches the type the holder was built
            // for, because views are recycled per type.
            switch(getItemViewType(position)){
                case 0:
                    // The first title row gets 18 dp of top padding and later titles get 14 dp.
                    // Left and bottom padding are 10 dp in both cases.
                    if(position == 0){
                        v.setPadding(NeteaseMusicUtils.dpToPx(10f), NeteaseMusicUtils.dpToPx(18f), v.getPaddingRight(), NeteaseMusicUtils.dpToPx(10f));
                    }else{
                        v.setPadding(NeteaseMusicUtils.dpToPx(10f), NeteaseMusicUtils.dpToPx(14f), v.getPaddingRight(), NeteaseMusicUtils.dpToPx(10f));
                    }
                    // getMv(position) returns the list entry that stands for this title row.
                    titleHolder.bindTitle(getMv(position), v, position);
                    break;
                case 1:
                    for(int i=0; i < items.size(); i++){
                        // Passes the row position rather than the card index, because
                        // isInFirstSection works on rows.
                        items.get(i).bind(getMv(position, i), position);
                    }
                    break;
            }
        }
    }
    
    private class MvRecommendTitleHolder{
        private TextView titleView;
        
        public MvRecommendTitleHolder(View convertView){
            titleView = (TextView) convertView.findViewById(R.id.title);
        }
        
        private void bindTitle(MV mv, View v, int position){
            if(mv != null){
                titleView.setText(mv.getAreaTitle());
            }
        }
    }
    
    private class MvRecommendItemHolder{
        
        View itemView;
        ViewGroup container;
        NeteaseMusicSimpleDraweeView coverView;
        TextView watchCountView;
        TextView durationView;
        TextView introView;
        TextView artistView;
        
        public MvRecommendItemHolder(View convertView){
            itemView = convertView;
            container = (ViewGroup)convertView.findViewById(R.id.mvContainer);
            container.setVisibility(View.VISIBLE);
            coverView = (NeteaseMusicSimpleDraweeView)convertView.findViewById(R.id.mvCover);
            coverView.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth, cardHeight));
            durationView = (TextView) convertView.findViewById(R.id.mvTimeDuration);
            watchCountView = (TextView) convertView.findViewById(R.id.mvWatchNumber);
            introView = (TextView) convertView.findViewById(R.id.mvDetailIntroduction);
            artistView = (TextView)convertView.findViewById(R.id.mvArtistName);
        }
        
        public void bind(final MV mv, int position){
            // When getMv yields no MV for a slot, the card is made INVISIBLE so that it still
            // holds its place in the row. Both branches set visibility, for recycling.
            if(mv == null){
                itemView.setVisibility(View.INVISIBLE);
            }else{
                itemView.setVisibility(View.VISIBLE);
                // Artist names are hidden only on rows of the first section.
                if(!isInFirstSection(position)){
                    artistView.setVisibility(View.VISIBLE);
                    artistView.setText(mv.getArtistName());
                }else{
                    artistView.setVisibility(View.GONE);
                }
                watchCountView.setText(NeteaseMusicUtils.formatPlayCount(mv.getPlayCount()));
                // The view named durationView shows the brief description here.
                durationView.setText(mv.getBriefDesc());
                introView.setText(mv.getName());
                FrescoImageHelper.setImage(coverView, ImageUrlUtils.getThumbnailUrlWithQuality(mv.getCover(), coverView.getLayoutParams().width, coverView.getLayoutParams().height, 0));
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("c35d12");
                        MVActivity.start(context, mv.getId(), new PlayExtraInfo(0, null, 0, null, "hot"));
                    }
                });
            }
        }
        
    }
    
    public MV getMv(int position, int index){
        // Skips one entry for each title above the row, then takes two entries per card row.
        // Example: with headers at rows 0 and 3, row 4 has 2 headers above it, so 2 + (4 - 2) * 2
        // + index = 6 + index; row 1 reads items 1 and 2.
        return getItem(countHeadersBefore(position)+(position-countHeadersBefore(position))*2 + index);
    }
    
    public MV getMv(int position) {
        // Same mapping for a title row. With headers at 0 and 3, row 3 has 1 header above it and
        // maps to 1 + 2 * 2 = 5, right after the four MVs of rows 1 and 2.
        return getItem(countHeadersBefore(position)+(position-countHeadersBefore(position))*2);
    }
    
    public boolean isInFirstSection(int position){
        // True for rows strictly between the first two headers, so at least two header positions
        // are needed. Example: headers at 0 and 3 make rows 1 and 2 the first section.
        return headerPositions.get(0) < position && position < headerPositions.get(1);
    }
    
    @Override
    public int getItemViewType(int position) {
        int i=1;
        for(Integer p : headerPositions){
            // p is unboxed for the comparison, so the values are compared as numbers.
            if(p == position){
                i=0;
                break;
            }
        }
        return i;
    }
    
    // number of header rows above the given row
    private int countHeadersBefore(int position){
        int count = 0;
        for(Integer p : headerPositions){
            // A header at the row itself is not counted, and the loop stops at the first header at
            // or after the row.
            if(position > p){
                count++;
            }else{
                break;
            }
        }
        return count;
    }
    
    // each header takes a row of its own, the other items fill two per row
    @Override
    public int getCount() {
        if(headerPositions != null){
            int size = super.getCount() - headerPositions.size();
            // Example: 8 entries with headers at rows 0 and 3 leave 6 MVs, which make 3 card rows;
            // adding the 2 title rows gives 5. An odd MV count adds one more row.
            return size/2 + size % 2 + headerPositions.size();
        }else{
            // Without header positions, the count is the raw list size.
            return super.getCount();
        }
    }

}
