/*
 * Renders PlayList items as rows showing a name, a cover and a summary line, and reuses each row's
 * PlaylistHolder through the view tag. The string passed to onStringResult is kept and handed to
 * the name view as its highlight argument on every later bind. Rows already on screen keep the old
 * value until they are bound again.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.ui.PlaylistDraweeView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class PlaylistAdapter extends BaseListAdapter<PlayList> implements StringCallback {

    private String transLanguage;

    public PlaylistAdapter(Context context) {
        super(context);
    }

    @Override
    public void onStringResult(String translang) {
        transLanguage = translang;
    }


    @Override
    public long getItemId(int position) {
        // Returns 0 for a null item, so the id lookup never dereferences null.
        return getItem(position)!= null?getItem(position).getId():0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaylistHolder holder;
        View v;
        // A recycled row that has a tag already holds a PlaylistHolder. Otherwise a new row is
        // inflated and tagged so that later calls can reuse it.
        if (convertView != null && convertView.getTag() !=null) {
            v = convertView;
            holder = (PlaylistHolder) convertView.getTag();
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.my_music_playlist_item, parent, false);
            holder = new PlaylistHolder(v);
            v.setTag(holder);
        }
        holder.bind(position);
        return v;
    }
    
    class PlaylistHolder {
        private CustomThemeHighlightTextView nameView;
        private PlaylistDraweeView coverView;
        private TextView infoView;
        
        public PlaylistHolder(View itemView) {
            nameView = (CustomThemeHighlightTextView) itemView.findViewById(R.id.name);
            coverView = (PlaylistDraweeView) itemView.findViewById(R.id.cover);
            infoView = (TextView) itemView.findViewById(android.support.design.R.id.info);

            // Every row built here hides the action button that the shared item layout contains.
            itemView.findViewById(R.id.actionBtn).setVisibility(View.GONE);
        }

        public void bind(int position) {
            PlayList list = getItem(position);
            nameView.setHighlightText(list.getName(), transLanguage);
            // Joins the song-count text, a space and the creator text. The creator argument is the
            // nickname, a full-width comma, then the play-count text built from
            // NeteaseMusicUtils.formatCount.
            String infoString = context.getString(R.string.musicNum, list.getMusicCount())
                    + " " + context.getString(R.string.playlistCreator, list.getCreateUser().getNickname()+"，"+context.getString(R.string.playCount, NeteaseMusicUtils.formatCount(list.getPlayCount())));
            infoView.setText(infoString);
            coverView.setCoverPrivacyAndQuality(list.getCoverUrl(), list.getPrivacy(), list.isHighQuality());
        }
    }
}
