/*
 * Lays out MVs in a two-column grid in which each list row shows two consecutive MVs. getView
 * inflates a two-card row once and caches a MvFindRowHolder, which owns two MvFindItemHolder
 * instances. Binding row r fills the cards with list items 2r and 2r+1 through getMv. Card width
 * and height are computed per adapter from the screen width, and the first row gets extra top
 * padding. setHideArtist turns the artist line off for every card on its next bind.
 */
package com.netease.cloudmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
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

public class MvFindAdapter extends BaseListAdapter<MV>{
    
    /**
     * Top padding for row 0: the mvFilterHeight dimension plus 5 dp. All other rows get 0.
     */
    private int topPadding = (int) NeteaseMusicApplication.getInstance().getResources().getDimension(R.dimen.mvFilterHeight) + NeteaseMusicUtils.dpToPx(5f);
    private int cardWidth;
    private int cardHeight = 0;
    
    private boolean hideArtist = false;
    
    public void setHideArtist(boolean hideArtist) {
        this.hideArtist = hideArtist;
    }

    public MvFindAdapter(Context context) {
        super(context);
        // Subtracts three 10 dp gaps from the screen width and splits the rest between two cards.
        // The cast means the context must be an Activity.
        cardWidth = (NeteaseMusicUtils.getScreenWidth((Activity)context) - NeteaseMusicUtils.dpToPx(10f) * 3)/2;
        // The height comes from the same gapped card width, (screen - 3 * 10dp) / 2, so covers are
        // 16:9. Example: 1080 px at density 3 gives width 495 and height 495 * 9 / 16 = 278.
        cardHeight = (int)((0.0+(NeteaseMusicUtils.getScreenWidth((Activity)context) - NeteaseMusicUtils.dpToPx(10f) * 3)/2) * 9 / 16);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MvFindRowHolder holder;
        int numberOfColumn = getItemViewType(position);
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.find_mv_2item, null);
            holder = new MvFindRowHolder(convertView, numberOfColumn, position);
            convertView.setTag(holder);
        } else {
            holder = (MvFindRowHolder) convertView.getTag();
        }
        // Set on every bind, not only on inflation, because a recycled first-row view would
        // otherwise keep its top padding further down the list.
        convertView.setPadding(convertView.getPaddingLeft(), position == 0 ? topPadding: 0, convertView.getPaddingRight(), convertView.getPaddingBottom());
        holder.bind(convertView, position);
        return convertView;
    }
    
    /**
     * Holds the two card holders of one row. bind pairs the row index with columns 0 and 1.
     */
    private class MvFindRowHolder{
        private List<MvFindItemHolder> items = new ArrayList<MvFindAdapter.MvFindItemHolder>();
        
        public MvFindRowHolder(View convertView, int numberOfColumn, int position){
            items.add(new MvFindItemHolder(convertView.findViewById(R.id.mv_item_1)));
            items.add(new MvFindItemHolder(convertView.findViewById(R.id.mv_item_2)));
        }
        
        public void bind(View v, int position){
            for(int i=0; i < items.size(); i++){
                // The loop index i selects the column. Example: getMv maps row 3, column 1 to list
                // item 7.
                items.get(i).bind(getMv(position, i), i);
            }
        }
    }
    
    private class MvFindItemHolder{
        ViewGroup container;
        NeteaseMusicSimpleDraweeView coverView;
        TextView watchCountView;
        TextView durationView;
        TextView introView;
        TextView artistView;
        
        /**
         * Finds the card's views inside one of the two row slots and fixes the cover at cardWidth
         * x cardHeight once.
         */
        public MvFindItemHolder(View convertView){
            container = (ViewGroup)convertView.findViewById(R.id.mvContainer);
            container.setVisibility(View.VISIBLE);
            coverView = (NeteaseMusicSimpleDraweeView)convertView.findViewById(R.id.mvCover);
            coverView.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth, cardHeight));
            durationView = (TextView) convertView.findViewById(R.id.mvTimeDuration);
            watchCountView = (TextView) convertView.findViewById(R.id.mvWatchNumber);
            introView = (TextView) convertView.findViewById(R.id.mvDetailIntroduction);
            artistView = (TextView)convertView.findViewById(R.id.mvArtistName);
        }
        
        public void bind(final MV mv, int subPosition){
            if(mv!=null){
                watchCountView.setText(NeteaseMusicUtils.formatPlayCount(mv.getPlayCount()));
                // The duration label is always hidden in this grid.
                durationView.setVisibility(View.GONE);
                introView.setText(mv.getName());
                // Both branches set visibility, so a recycled card follows the current hideArtist
                // value.
                if(hideArtist){
                    artistView.setVisibility(View.GONE);
                }else{
                    artistView.setText(mv.getArtistName());
                    artistView.setVisibility(View.VISIBLE);
                }
                // The URL size comes from the layout params set in the constructor, that is
                // cardWidth x cardHeight, with a quality argument of 0.
                FrescoImageHelper.setImage(coverView, ImageUrlUtils.getThumbnailUrlWithQuality(mv.getCover(), coverView.getLayoutParams().width, coverView.getLayoutParams().height, 0));
                
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("c35d62");
                        // The source string depends on the MV type: 1 gives "facetoface", 4 gives
                        // "backline", and any other type passes null.
                        MVActivity.start(context, mv.getId(), new PlayExtraInfo(0, null, 0, null, mv.getType() == 1 ? "facetoface" : (mv.getType() == 4 ? "backline" : null)));
                    }
                });
            }
        }
    }
    
    public MV getMv(int row, int col){
        // Row-major index into the flat list. Example: row 2, column 0 is item 4.
        return getItem(row*2 + col);
    }
    
    @Override
    public int getCount() {
        // One row per pair of MVs, by integer division, so 6 items give 3 rows. A null list gives
        // 0.
        return items != null ? items.size()/2 : 0;
    }

}
