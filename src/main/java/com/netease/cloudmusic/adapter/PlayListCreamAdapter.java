/*
 * Binds featured-playlist rows: a cover with play count and high-quality flag, the name, the
 * creator with an authentication badge, and the item's copy-writer text. The host context must be
 * a CreamPlaylistActivity, because every bind and every tap asks it whether tags are shown; that
 * decides how the name is formatted and which event is logged. Tapping a row opens the playlist
 * screen with the cover URL resolved during the bind.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.CreamPlaylistActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PlayListSimple;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.PlaylistDraweeView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class PlayListCreamAdapter extends BaseListAdapter<PlayListSimple> {

    public PlayListCreamAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // Counts every entry, null ones included; bindView hides the null ones.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not playlist ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CreamViewHolder holder;
        if(convertView == null || convertView.getTag() == null){
            // Inflated without a parent, so the root's layout attributes in the XML are not turned
            // into layout params.
            convertView = LayoutInflater.from(context).inflate(R.layout.playlist_cream_item, null);
            holder = new CreamViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (CreamViewHolder) convertView.getTag();
        }
        holder.bindView(position, convertView);
        return convertView;
    }

    private class CreamViewHolder{
        private View rootView;
        private PlaylistDraweeView coverView;
        private TextView nameView;
        private TextView creatorView;
        private TextView infoView;

        public CreamViewHolder(View rootView){
            this.rootView = rootView;
            coverView = (PlaylistDraweeView) rootView.findViewById(R.id.creamPlaylistCover);
            nameView = (TextView) rootView.findViewById(R.id.creamPlaylistName);
            creatorView = (TextView) rootView.findViewById(R.id.creamPlaylistCreatorName);
            infoView = (TextView) rootView.findViewById(R.id.creamPlaylistInfo);
        }

        public void bindView(int position, View convertView){
            final PlayListSimple item = getItem(position);
            if(item == null){
                // A null entry leaves a hidden, empty row instead of failing.
                rootView.setVisibility(View.GONE);
            }else{
                rootView.setVisibility(View.VISIBLE);
                coverView.setPlaylistHighQuality(item.isHighQuality());
                coverView.setPlayCount(item.getPlayCount());
                // The URL returned here is kept so that a tap passes the same cover to the
                // playlist screen.
                final String coverUrl = PlayListActivity.setCoverImage(coverView, item.getCoverUrl(),
                        R.dimen.creamPlaylistImgCoverWidth, R.dimen.creamPlaylistImgCoverWidth);

                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The logged event depends on whether tags are shown at the moment of the
                        // tap, not when the row was bound.
                        if (((CreamPlaylistActivity) context).isTagShown()) {
                            LogWriter.logEvent("c716");
                        } else {
                            LogWriter.logEvent("c7172");
                        }
                        // Only playlists with a positive id open, and the cover view is handed
                        // over with the launch.
                        if (item !=null && item.getId() > 0) {
                            PlayListActivity.launch(context, item.getId(), item.getName(), null, coverUrl, false, item.isHighQuality(), item.getPlayCount(),
                                    new View[]{coverView});
                        }
                    }
                });
                if (((CreamPlaylistActivity) context).isTagShown()) {
                    // With tags shown, the name is built as the tag label followed by the playlist
                    // name; a missing tag or name becomes empty text.
                    nameView.setText(PlaybackDialogs.buildImageTextSpan(context, item.getTag() == null ? "" : item.getTag().getName(),
                            item.getName() == null ? "" : item.getName(), 9, nameView));
                } else {
                    nameView.setText(item.getName());
                }
                // Only the top padding is forced to 2dp on each bind; the other sides keep their
                // current values.
                creatorView.setPadding(creatorView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(2.0f),
                        creatorView.getPaddingRight(), creatorView.getPaddingBottom());
                // getCreateUser is expected to be non-null for every playlist shown.
                creatorView.setText(context.getString(R.string.playListCreateName,
                        item.getCreateUser().getAliasNone()));
                infoView.setText(item.getCopyWriter());

                // auth status 1 shows the "V" badge, 2 the "daren" badge
                if (item.getCreateUser().getAuthStatus() == Profile.AUTHSTATUS.V) {
                    creatorView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_v_letter, 0);
                } else if (item.getCreateUser().getAuthStatus() == Profile.AUTHSTATUS.TALENT) {
                    creatorView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_daren_letter, 0);
                } else {
                    // Clearing the drawable keeps a recycled row from showing the previous
                    // creator's badge.
                    creatorView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }

    }
}
