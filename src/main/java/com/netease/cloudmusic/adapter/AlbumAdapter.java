/*
 * Renders a list of albums, one row each, and reuses each row's views through a holder kept in the
 * view's tag. Each row shows a cover thumbnail, a title that highlights the text in transName, and
 * an info line whose content depends on displayType. Both fields are read only when a row is
 * bound, so a new value from onStringResult or setDisplayType reaches only rows bound after it is
 * set.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class AlbumAdapter extends BaseListAdapter<Album> implements StringCallback {
    /**
     * A value of 1 selects the artist and sale-info layout in bind; any other value, including the
     * default 0, selects the date and song-count layout.
     */
    private int displayType;
    /**
     * Set through the StringCallback result. It is passed both to the album name builders and as
     * the highlight term, so it may be null until the first callback arrives.
     */
    private String transName;

    @Override
    public void onStringResult(String transName) {
        this.transName = transName;
    }

    public void setDisplayType(int type) {
        this.displayType = type;
    }

    @Override
    public void replaceAll(List<Album> list) {
        super.replaceAll(list);
    }

    @Override
    public void clear2() {
        super.clear2();
    }

    public AlbumAdapter(Context context) {
        super(context);
    }

    @Override
    public long getItemId(int position) {
        Album album = getItem(position);
        // A position with no album reports id 0 rather than failing.
        return album != null ? album.getId() : 0;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AlbumViewHolder albumViewHolder;
        // A view is inflated again if it has no tag, because bind depends on the holder stored
        // there.
        if (view == null || view.getTag() == null) {
            view = LayoutInflater.from(context).inflate(R.layout.album_item, null);
            albumViewHolder = new AlbumViewHolder(view);
            view.setTag(albumViewHolder);
        } else {
            // A recycled row keeps its holder, so the findViewById lookups run only once per
            // inflated view.
            albumViewHolder = (AlbumViewHolder) view.getTag();
        }
        albumViewHolder.bind(position);
        return view;
    }

    private class AlbumViewHolder {

        View itemArea;
        NeteaseMusicSimpleDraweeView cover;
        CustomThemeHighlightTextView titleText;
        CustomThemeHighlightTextView infoText;
        CustomThemeTextView saleInfo;

        public AlbumViewHolder(View view) {
            itemArea = view.findViewById(R.id.realItemArea);
            cover = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.albumImage);
            titleText = (CustomThemeHighlightTextView) view.findViewById(R.id.albumName);
            infoText = (CustomThemeHighlightTextView) view.findViewById(R.id.albumInfo);
            saleInfo = (CustomThemeTextView) view.findViewById(R.id.digitalSaleInfo);
        }


        public void bind(int position) {
            final Album album = getItem(position);
            // The cover asks for a thumbnail sized 49 by 50 dp, converted to pixels for the
            // current screen density.
            FrescoImageHelper.setImage(cover, ImageUrlUtils.getThumbnailUrlNoQuality(album.getImage(), NeteaseMusicUtils.dpToPx(49.0F), NeteaseMusicUtils.dpToPx(50.0F)));
            titleText.setTextWithHighlight(album.getNameWithTransName(transName, true), transName);
            // display type 1 shows artists and sale info; any other shows date and song count
            if (displayType != 1) {
                // The result is the dot-formatted release date, one space, and then the
                // albumMusicCount string filled with the album's song count.
                infoText.setText(DateUtils.formatDotDate(album.getTime()) + " " + context.getResources().getString(R.string.albumMusicCount, album.getSongSize()));
                // A new listener is set on every bind, so the album it captures is always the one
                // shown in this row.
                itemArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogWriter.logEvent("i131");
                        AlbumActivity.start(context, album.getId());
                    }
                });
            } else {
                // Sale info is shown only when the album says it needs it; otherwise it is removed
                // from the layout.
                saleInfo.setVisibility(album.needShowAlbumSaleInfo() ? View.VISIBLE : View.GONE);
                infoText.setTextWithHighlight(album.getArtistsNameWithTransName(transName, false), transName);
            }
        }
    }
}
