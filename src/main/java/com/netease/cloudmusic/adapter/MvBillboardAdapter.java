/*
 * Renders a ranked MV chart as a single-column list, one full-width 16:9 card per row. getView
 * inflates a row once and caches a MvBillboardHolder in the view tag, then rebinds that holder to
 * the MV at the row's position on every call. The rank shown is the position plus one, and the
 * change badge compares it with the MV's previous rank. Card size is computed once per process
 * from the screen width, and night mode is read once per adapter when it is constructed.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class MvBillboardAdapter extends BaseListAdapter<MV>{
    
    /**
     * Screen width minus the page padding on both sides. Because the field is static it is
     * computed once, when the class first loads, and does not follow later size changes. Example:
     * a 1080 px screen with a 30 px padding gives 1020.
     */
    private static int itemWidth = NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().widthPixels - (int)NeteaseMusicApplication.getInstance().getResources().getDimension(R.dimen.findPageNormalPading) * 2;
    private static float aspectRatio = (16f/9f);
    /**
     * Height for a 16:9 card, truncated to int: 1020 / (16/9) = 573.75 gives 573.
     */
    private static int itemHeight =  (int)(itemWidth/aspectRatio);
    /**
     * Captured once in the constructor, so this adapter's rank colour stays with the theme that
     * was active when it was built.
     */
    private final boolean nightMode;
    
    public MvBillboardAdapter(Context context) {
        super(context);
        nightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme();
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MvBillboardHolder holder;
        // A recycled view that has no holder tag is treated like no view and is inflated again.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mv_billboard_item, null);
            holder = new MvBillboardHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MvBillboardHolder) convertView.getTag();
        }
        // The position is passed along because the rank is derived from it, not stored on the MV.
        holder.bind(getItem(position), position);
        return convertView;
    }
    
    /**
     * Caches a row's child views and fixes the card container's size when the row is first
     * created.
     */
    private class MvBillboardHolder{
        private RelativeLayout container;
        private NeteaseMusicSimpleDraweeView coverView;
        private TextView rankView;
        private TextView rankChangeView;
        private TextView durationView;
        private TextView watchCountView;
        private TextView artistView;
        
        public MvBillboardHolder(View view){
            container = (RelativeLayout)view.findViewById(R.id.mvContainer);
            // Sized only when the holder is created, which is enough because itemWidth and
            // itemHeight never change.
            container.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
            coverView = (NeteaseMusicSimpleDraweeView)view.findViewById(R.id.mvCover);
            rankView = (TextView) view.findViewById(R.id.mvRank);
            rankChangeView = (TextView) view.findViewById(R.id.mvRankChangeTv);
            durationView = (TextView) view.findViewById(R.id.mvTimeDuration);
            watchCountView = (TextView) view.findViewById(R.id.mvWatchNumber);
            artistView = (TextView) view.findViewById(R.id.mvArtisit);
        }
        
        public void bind(final MV mv, int position){
            if(mv != null){
                // Ranks are one-based, so position 0 is rank 1.
                int rank = position+1;

                rankView.setText("" + rank);
                // Ranks 1 to 3 get the highlight colour, either a night-mode colour or the current
                // theme colour. Every other rank is set back to white, which also resets recycled
                // rows.
                if(rank <= 3){
                    rankView.setTextColor(nightMode ? context.getResources().getColor(R.color.nightY1)
                            : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
                }else{
                    rankView.setTextColor(Color.WHITE);
                }
                int lastRank = mv.getLastRank();
                // -1 marks an MV that is new on the chart
                if(lastRank != -1){
                    // A positive diff means the MV climbed. Example: last rank 5 and rank 3 now
                    // gives diff 2, an up icon and "2"; last rank 2 and rank 4 now gives diff -2,
                    // shown as "2" with a down icon.
                    int diff = lastRank - rank;
                    if(diff == 0){
                        rankChangeView.setText("0");
                        // Each branch sets all four compound drawables, so the icon left over from
                        // a recycled row is replaced.
                        rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_stop, 0, 0, 0);
                    }else if(diff < 0){
                        rankChangeView.setText("" + (-diff));
                        rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_down, 0, 0, 0);
                    } else {
                        rankChangeView.setText("" + diff);
                        rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_up, 0, 0, 0);
                    }
                    rankChangeView.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(3));
                }else{
                    rankChangeView.setText("");
                    // The new-entry marker goes in the right drawable slot, and the left slot is
                    // cleared to 0.
                    rankChangeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_mv_icn_new, 0);
                }
                watchCountView.setText(NeteaseMusicUtils.formatPlayCount(mv.getPlayCount()));
                // The view named durationView is filled with the MV name here.
                durationView.setText(mv.getName());
                artistView.setText(mv.getArtistName());
                // Asks for a thumbnail at the card's pixel size, itemWidth by itemHeight.
                FrescoImageHelper.setImage(coverView, ImageUrlUtils.getThumbnailUrlNoQuality(mv.getCover(), itemWidth, itemHeight));
                // A new listener is set on every bind and captures the current MV, so a recycled
                // cover never opens the previous row's MV.
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("c35d26");
                        // Opens the player with "top" as the source string, and zeros or nulls for
                        // the other extra fields.
                        MVActivity.start(context, mv.getId(), new PlayExtraInfo(0, null, 0, null, "top"));
                    }
                });
            }
        }
        
    }
    
    
    
}
