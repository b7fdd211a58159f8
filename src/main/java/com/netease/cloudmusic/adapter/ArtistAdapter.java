/*
 * Renders a list of Artist items into artist_item rows, keeping an ArtistHolder in each row's tag
 * so recycled rows skip the view lookups. onStringResult stores a search keyword, and each later
 * bind reads it to build and highlight the artist name. When the adapter is built with source type
 * 1, every bind also writes a recommendation-impression log entry for that row's position.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class ArtistAdapter extends BaseListAdapter<Artist> implements StringCallback {

    /**
     * Only the value 1 is checked, in bindArtist, where it turns on impression logging; the
     * one-argument constructor passes 0.
     */
    private int sourceType = 0;

    public ArtistAdapter(Context context, int sourceType) {
        super(context);
        this.sourceType = sourceType;
    }

    public ArtistAdapter(Context context) {
        this(context, 0);
    }

    private class ArtistHolder {
        private CustomThemeHighlightTextView nameView;
        private CustomThemeTextView alreadyInView;
        private NeteaseMusicSimpleDraweeView imageView;

        public ArtistHolder(View view) {
            nameView = (CustomThemeHighlightTextView) view.findViewById(R.id.artistName);
            alreadyInView = (CustomThemeTextView) view.findViewById(R.id.artistAlreadyIn);
            // Tints the left drawable of the "already in" label once, when the holder is created,
            // rather than on every bind.
            ThemeUtils.tintDrawable(alreadyInView.getCompoundDrawables()[0]);
            imageView = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.artistImage);
        }

        public void bindArtist(int position) {
            Artist item = getItem(position);
            // The keyword both shapes the name text and picks what is highlighted; the final flag
            // is true only while no keyword has been set.
            nameView.setHighlightText(item.getNameWithTransName(keyword, true, keyword == null), keyword);
            // A positive account id shows the label, and zero or below hides it. Both branches set
            // visibility because a recycled row may still carry the previous artist's state.
            if (item.getAccountId() > 0) {
                alreadyInView.setVisibility(View.VISIBLE);
            } else {
                alreadyInView.setVisibility(View.GONE);
            }
            // Requests a thumbnail 46dp square, converted to this device's pixels for both width
            // and height.
            FrescoImageHelper.setImage(imageView, ImageUrlUtils.getThumbnailUrlNoQuality(item.getImageUrl(),
                    NeteaseMusicUtils.dpToPx(46.0F), NeteaseMusicUtils.dpToPx(46.0F)));
            // The log fires on every bind, so scrolling a row off screen and back logs it again.
            if (sourceType == 1) {
                LogWriter.logJson("recommendimpress", NeteaseMusicApplication.getInstance().getResources()
                    .getString(R.string.json_type_similar_recommend, position, item.getAlg(), item.getId(), "artist-artist-recommend"));
            }
        }
    }

    /**
     * Null until onStringResult is first called, and afterwards holds the most recent value; rows
     * bound before a change keep their old highlight until they are rebound.
     */
    private String keyword;

    @Override
    public void onStringResult(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public long getItemId(int position) {
        Artist item = getItem(position);
        return item != null ? item.getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArtistHolder holder;
        // A non-null tag means this method inflated the view and stored an ArtistHolder there.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ArtistHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.artist_item, null);
            holder = new ArtistHolder(convertView);
            convertView.setTag(holder);
        }

        holder.bindArtist(position);

        return convertView;
    }
}
