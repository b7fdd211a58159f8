/*
 * Lists MVs one per row with a cover, a title, a second line and a play count, highlighting a
 * search keyword in the text. The keyword arrives through onStringResult and is applied on the
 * next bind. The mode, fixed at construction, decides what the second line shows, which click
 * event is logged and what source the player is given. Mode NONE leaves rows without a click
 * listener.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class MvRelatedAdapter extends BaseListAdapter<MV> implements StringCallback{
    
    /**
     * One of the MvRelatedModes values, set only in the constructors.
     */
    private int mode;
    private String keyword;
    
    public final static class MvRelatedModes{
        public static int RELATED = 1;
        public static int PUBLISH_TIME = 2;
        public static int NONE = 3;
    }
    
    public MvRelatedAdapter(Context context) {
        // Defaults to PUBLISH_TIME mode.
        this(context, MvRelatedModes.PUBLISH_TIME);
    }
    
    public MvRelatedAdapter(Context context, int mode) {
        super(context);
        this.mode = mode;
    }
    
    @Override
    public void onStringResult(String keyword) {
        // The keyword is only stored here; visible rows show it once they are bound again.
        this.keyword = keyword;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MvRelatedHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mv_item, null);
            holder = new MvRelatedHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MvRelatedHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }
    
    private class MvRelatedHolder{
        View itemView;
        SimpleDraweeView coverView;
        CustomThemeHighlightTextView titleView;
        CustomThemeHighlightTextView dateView;
        TextView playCountView;
        
        public MvRelatedHolder(View itemView){
            this.itemView = itemView;
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.mvImage);
            titleView = (CustomThemeHighlightTextView) itemView.findViewById(R.id.mvTitle);
            dateView = (CustomThemeHighlightTextView) itemView.findViewById(R.id.mvDate);
            playCountView = (TextView) itemView.findViewById(R.id.mvPlayCount);
        }
        
        public void bind(final int position){
            final MV mv = getItem(position);
            // Cover URL at the view's layout size, with a quality argument of 95.
            FrescoImageHelper.setImage(coverView, ImageUrlUtils.getThumbnailUrlWithQuality(mv.getCover(), coverView.getLayoutParams().width, coverView.getLayoutParams().height, 95));
            // The title is the MV name with its translated name, and both the text and the
            // highlight get the keyword.
            titleView.setHighlightText(mv.getNameWithTransName(keyword, true), keyword);
            // PUBLISH_TIME shows the date as plain text. Every other mode shows the artist with
            // the keyword highlighted.
            if(mode == MvRelatedModes.PUBLISH_TIME){
                dateView.setText(mv.getPublishTime());
            }else{
                dateView.setHighlightText(mv.getArtistName(), keyword);
            }
            playCountView.setText(NeteaseMusicUtils.formatPlayCount(mv.getPlayCount()));
            // Mode never changes on an adapter, so rows in NONE mode never get a listener.
            if(mode != MvRelatedModes.NONE){
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mode == MvRelatedModes.RELATED){
                            LogWriter.logEvent("g2331");
                        }else if(mode == MvRelatedModes.PUBLISH_TIME){
                            LogWriter.logEvent("i1611");
                        }
                        // RELATED passes the MV's own id and the source "related". Other clickable
                        // modes pass the artist id and "artist".
                        MVActivity.start(context, mv.getId(), new PlayExtraInfo(mode == MvRelatedModes.RELATED ? mv.getId() : mv.getArtistId(), null, 0, null, mode == MvRelatedModes.RELATED ? "related" : "artist"));
                        
                    }
                });
            }
        }
        
    }

}
