/*
 * Shows MV search results as a two-column grid with two consecutive MVs per row. getView caches a
 * MvSearchRowHolder with a left and a right MvSearchItemHolder. Binding row r fills them with list
 * items 2r and 2r+1, and hides the right card when the list ends. Titles and second lines
 * highlight the keyword received through onStringResult, and the mode decides whether the second
 * line is the publish time or the artist. A cover tap goes to an OnMvClickListener if one is set,
 * and otherwise straight to the player.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class MvSearchAdapter extends BaseListAdapter<MV> implements StringCallback{
    
    /**
     * One of the MvSearchModes values, fixed at construction. Only PUBLISH_TIME changes what is
     * shown.
     */
    private int mode;
    public static final class MvSearchModes{
        public static int ARTIST = 1;
        public static int PUBLISH_TIME = 2;
        public static int PLAYLIST = 3;
    }
    
    public interface OnMvClickListener{
        /**
         * position is the MV's index in the flat list, not the row index.
         */
        void onMvClick(int position, MV mv);
    }
    
    private String keyword;
    
    /**
     * Top padding for the first row only.
     */
    private int padding = NeteaseMusicUtils.dpToPx(10f);
    private int cardWidth;
    private int cardHeight = 0;
    
    /**
     * Optional; when it is null, taps open the player directly.
     */
    private OnMvClickListener listener;
    
    public void setListener(OnMvClickListener listener) {
        this.listener = listener;
    }

    /** setListener under the name the search results page calls. */
    public void setOnMvClickListener(OnMvClickListener listener) {
        setListener(listener);
    }

    public MvSearchAdapter(Context context, int mode) {
        super(context);
        this.mode = mode;
        // Three 10 dp gaps around two cards. Example: 720 px at density 2 gives (720 - 60) / 2 =
        // 330.
        cardWidth = (NeteaseMusicUtils.getScreenWidth(context) - NeteaseMusicUtils.dpToPx(10f) * 3)/2;
        // Derived from cardWidth for a 16:9 cover: 330 * 9 / 16 = 185.625, truncated to 185.
        cardHeight = (int)((0.0+cardWidth) * 9 / 16);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MvSearchRowHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mv_item_for_search, null);
            holder = new MvSearchRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MvSearchRowHolder) convertView.getTag();
        }
        // Set on every bind so that a recycled first-row view does not keep its top padding in
        // other positions.
        convertView.setPadding(convertView.getPaddingLeft(),
                position ==0 ? padding : 0, convertView.getPaddingRight(),
                convertView.getPaddingBottom());
        holder.bind(position);
        return convertView;
    }
    
    /**
     * Holds the views of one card. The cover and the separate cover image view are both sized to
     * cardWidth x cardHeight once.
     */
    private class MvSearchItemHolder{
        ViewGroup container;
        NeteaseMusicSimpleDraweeView coverView;
        TextView watchCountView;
        TextView durationView;
        CustomThemeHighlightTextView introView;
        CustomThemeHighlightTextView artistView;
        
        ImageView coverImageView;
        
        public MvSearchItemHolder(View convertView){
            container = (ViewGroup)convertView.findViewById(R.id.mvContainer);
            container.setVisibility(View.VISIBLE);
            coverView = (NeteaseMusicSimpleDraweeView)convertView.findViewById(R.id.mvCover);
            coverView.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth, cardHeight));
            durationView = (TextView) convertView.findViewById(R.id.mvTimeDuration);
            watchCountView = (TextView) convertView.findViewById(R.id.mvWatchNumber);
            
            coverImageView = (ImageView)convertView.findViewById(R.id.mvCoverImg);
            coverImageView.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth, cardHeight));
            
            introView = (CustomThemeHighlightTextView) convertView.findViewById(R.id.mvDetailIntroduction);
            artistView = (CustomThemeHighlightTextView)convertView.findViewById(R.id.mvArtistName);
        }
        
        public void hide(){
            // GONE rather than INVISIBLE. bind sets the card VISIBLE again when the slot next gets
            // an MV.
            container.setVisibility(View.GONE);
        }
        
        public void bind(final MV mv, final int index){
            if(mv!=null){
                container.setVisibility(View.VISIBLE);
                watchCountView.setText(NeteaseMusicUtils.formatPlayCount(mv.getPlayCount()));
                // Unlike the other grids, this one shows the formatted duration.
                durationView.setText(NeteaseMusicUtils.formatDuration(mv.getDuration()));
                introView.setHighlightText(mv.getNameWithTransName(keyword, true), keyword);
                if(mode == MvSearchModes.PUBLISH_TIME){
                    artistView.setText(mv.getPublishTime());
                }else{
                    artistView.setHighlightText(mv.getArtistName(), keyword);
                }
                
                FrescoImageHelper.setImage(coverView, ImageUrlUtils.getThumbnailUrlWithQuality(mv.getCover(), coverView.getLayoutParams().width, coverView.getLayoutParams().height, 0));
                
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When a listener is set it replaces the default navigation entirely, and
                        // no player is started here.
                        if(listener != null){
                            listener.onMvClick(index, mv);
                        }else{
                            MVActivity.start(context, mv.getId(), new PlayExtraInfo(0, null, 0, null, "search"));
                        }
                    }
                });
            }
        }
    }
    
    private class MvSearchRowHolder{
        MvSearchItemHolder leftItem;
        MvSearchItemHolder rightItem;
        
        public MvSearchRowHolder(View convertView){
            leftItem = new MvSearchItemHolder(convertView.findViewById(R.id.mv_item_1));
            rightItem = new MvSearchItemHolder(convertView.findViewById(R.id.mv_item_2));
        }
        
        public void bind(final int row){
            // The left card always gets an MV index, since row r covers indices 2r and 2r+1.
            leftItem.bind(getMv(row, 0), row*2);
            // Example: 5 results give 3 rows. Row 2 asks for index 5, getMv returns null and the
            // right card is hidden.
            if(getMv(row, 1) == null){
                rightItem.hide();
            }else{
                rightItem.bind(getMv(row, 1), row*2+1);
            }
        }
    }
    
    public MV getMv(int row, int col){
        int position = (row*2 + col);
        // Returns null past the end instead of calling getItem, which is what lets the row hide
        // its right card.
        return position < items.size() ? getItem(row*2 + col) : null;
    }
    
    @Override
    public void onStringResult(String keyword) {
        this.keyword = keyword;
    }
    
    // two MVs per row, the last row may hold only one
    @Override
    public int getCount() {
        int count = 0;
        if(items != null){
            int size = items.size();
            // Rounds up: 5 items give 3 rows and 4 give 2. A null list gives 0.
            count = (size % 2 == 0 ? (size/2) : (size/2 + 1) );
        }
        return count;
    }

}
