/*
 * Feeds a pinned-header list of new albums in which each NewAlbumsEntry row is either a section
 * title (type 0 or 1) or a row of two albums (type 2). getView inflates a title layout or a
 * two-album layout for each type and keeps an AlbumRowHolder as the view's tag. bindRow then
 * passes the row to a SectionTitleHolder or to two AlbumItemHolders. Callers fill sectionEntries
 * (keyed by list position) and sectionPositions through their getters. Both must list the same
 * sections in the same ascending order, because getSectionForPosition returns an index into
 * sectionPositions that configurePinnedHeader and getPositionForSection then apply to
 * sectionEntries.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.virtual.NewAlbumsEntry;
import com.netease.cloudmusic.ui.PinnedHeaderListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewAlbumsAdapter extends BaseListAdapter<NewAlbumsEntry> implements SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter {
    /**
     * Width left for a row's two covers, computed once when the class loads: screen width minus
     * the three album padding dimensions and a further 44dp. Each cover is half of it. For
     * example, a 1080px screen with 120px of dimensions and 132px for 44dp gives 828, so each
     * cover is 414px square.
     */
    private static final int contentWidth = (NeteaseMusicUtils.getScreenWidth(NeteaseMusicApplication.getInstance()) - NeteaseMusicUtils.getDimensionSum(new int[]{R.dimen.newAlbumLeftMiddleSize, R.dimen.newAlbumRightPadSize, R.dimen.newAlbumLeftPadSize})) - NeteaseMusicUtils.dpToPx(44.0f);
    /**
     * Section entry for each section title, keyed by the title's list position; SparseArray keeps
     * keys ascending, so valueAt(i) is the i-th section from the top.
     */
    protected SparseArray<NewAlbumsEntry> sectionEntries = new SparseArray();
    /**
     * Start position of each section, which getSectionForPosition expects in ascending order;
     * copy-on-write iterators work on a snapshot, so the loop in configurePinnedHeader never
     * throws ConcurrentModificationException if the list changes meanwhile.
     */
    private List<Integer> sectionPositions = new CopyOnWriteArrayList();

    /**
     * Binds one of the two album slots in a two-album row; view lookups and cover sizing happen
     * once per inflated slot, while bindAlbum runs on every bind.
     */
    private class AlbumItemHolder {
        private SimpleDraweeView cover;
        private TextView albumName;
        private TextView artistName;
        private View itemView;
        private RelativeLayout coverContainer;

        public AlbumItemHolder(View view) {
            this.itemView = view;

            this.cover = (SimpleDraweeView) view.findViewById(R.id.newAlbumCover);
            this.albumName = (TextView) view.findViewById(R.id.newAlbumName);

            this.coverContainer = (RelativeLayout)view.findViewById(R.id.newAlbumImgContainer);
            this.artistName = (TextView)view.findViewById(R.id.newAlbumArtistName);

            // The cover is made square at contentWidth / 2, and its container is 22dp wider than
            // the cover and the same height.
            RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) this.cover.getLayoutParams();
            coverParams.width = NewAlbumsAdapter.contentWidth / 2;
            coverParams.height = NewAlbumsAdapter.contentWidth / 2;
            this.coverContainer.getLayoutParams().width = coverParams.width + NeteaseMusicUtils.dpToPx(22.0f);
            this.coverContainer.getLayoutParams().height = coverParams.height;
        }

        public void bindAlbum(final Album album) {
            // A null album hides the slot with INVISIBLE rather than GONE, so the slot keeps its
            // space and the other slot does not shift.
            if(album == null){
                itemView.setVisibility(View.INVISIBLE);
            }else {
                itemView.setVisibility(View.VISIBLE);

                // The thumbnail URL is requested at the cover's pixel size set in the constructor.
                FrescoImageHelper.setImage(
                        this.cover, ImageUrlUtils.getThumbnailUrlNoQuality(album.getImage(), this.cover.getLayoutParams().width, this.cover.getLayoutParams().height));
                this.albumName.setText(album.getName());
                this.artistName.setText(album.getArtistsName());
                // Resets any compound drawables on the artist line so a recycled view keeps none
                // from an earlier bind.
                this.artistName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                // Each bind sets a new listener that replaces the old one, so a click opens the
                // album currently bound to this slot.
                this.coverContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogWriter.logType("recommend", "c359", "click");
                        AlbumActivity.launch(NewAlbumsAdapter.this.context, album.getId());
                    }
                });
            }
        }
    }

    /**
     * Binds a section title row; the same holder serves type 0 and type 1 titles.
     */
    private class SectionTitleHolder {
        private TextView titleView;
        public SectionTitleHolder(View v){
            // Looks up the title by the support design library's title id, the same id
            // bindSectionHeader uses for the pinned header.
            this.titleView = (TextView) v.findViewById(android.support.design.R.id.title);
            // Left padding is newAlbumLeftPadSize, top 13dp, bottom 12dp, right none.
            v.setPadding((int)context.getResources().getDimension(R.dimen.newAlbumLeftPadSize), NeteaseMusicUtils.dpToPx(13.0f), 0, NeteaseMusicUtils.dpToPx(12.0f));
        }

        private void bindTitle(int position) {
            int type = getItemViewType(position);
            NewAlbumsEntry item = getItem(position);

            // Type 0 shows a fixed string resource; type 1 shows the entry's month followed by "
            // /" and its year; any other type leaves the previous text.
            switch (type) {
                case 0:
                    this.titleView.setText(NeteaseMusicApplication.getInstance().getResources().getString(R.string.thisWeekNewAlbums));
                    break;
                case 1:
                    String month = new String(item.getMonthInfo());
                    String year = new String("  /" + item.getYearInfo());
                    Spannable monthText = new SpannableString(month + year);
                    // The month part, indices 0 to month.length(), is drawn at 18dp, and
                    // everything after it at 12dp in a separate color; for a 3-character month the
                    // split falls at index 3. Sizes go through dpToPx because
                    // AbsoluteSizeSpan(int) takes pixels.
                    monthText.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(18.0f)), 0, month.length(), 33);
                    monthText.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(12.0f)), month.length(), monthText.length(), 33);
                    monthText.setSpan(new ForegroundColorSpan(-10066330), month.length(), monthText.length(), 33);
                    this.titleView.setText(monthText);
                    break;
            }
        }
    }

    /**
     * Holds sub-holders only for the row type the view was inflated for: titleHolder for types 0
     * and 1, two albumHolders for type 2, with the other field left null. bindRow must therefore
     * get positions of that same type, which ListView's per-type view recycling provides.
     */
    private class AlbumRowHolder{
        private SectionTitleHolder titleHolder;
        private List<AlbumItemHolder> albumHolders;

        public AlbumRowHolder(View v, int position){
            int type = getItemViewType(position);
            switch(type){
                case 0:
                case 1:
                    this.titleHolder = new SectionTitleHolder(v);
                    break;
                case 2:
                    this.albumHolders = new ArrayList<AlbumItemHolder>();
                    this.albumHolders.add(new AlbumItemHolder(v.findViewById(R.id.newAlbumItem1)));
                    this.albumHolders.add(new AlbumItemHolder(v.findViewById(R.id.newAlbumItem2)));
                    break;
            }
        }

        public void bindRow(int position){
            int type = getItemViewType(position);
            switch(type){
                case 0:
                case 1:
                    this.titleHolder.bindTitle(position);
                    break;
                case 2:
                    for(int i = 0; i < this.albumHolders.size(); i++){
                        // Slot i shows album i of the entry, so a type 2 entry's album list is
                        // read at indices 0 and 1.
                        this.albumHolders.get(i).bindAlbum(getAlbum(position, i));
                    }
                    break;
            }
        }
    }

    public NewAlbumsAdapter(Context context) {
        super(context);
    }

    public SparseArray<NewAlbumsEntry> getSectionEntries() {
        return this.sectionEntries;
    }

    public long getItemId(int position) {
        return 0;
    }

    public List<Integer> getSectionPositions() {
        return this.sectionPositions;
    }

    /**
     * Three view types, 0 to 2, the values of NewAlbumsEntry.getType that AlbumRowHolder handles.
     */
    public int getViewTypeCount() {
        return 3;
    }

    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumRowHolder holder = null;
        // A recycled view that carries a holder is reused; ListView only passes back views of the
        // same view type, so the holder fits the row.
        if (convertView != null && convertView.getTag() != null) {
            holder = (AlbumRowHolder) convertView.getTag();
        }else{
            if (getItemViewType(position) == 2) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.find_recommend_new_album_list_2item, null);
            } else {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.find_recmmend_title, null);
            }
            holder = new AlbumRowHolder(convertView, position);
            convertView.setTag(holder);
        }

        // Album rows get the album side paddings and 22dp of bottom spacing, except the last row
        // of the list, which gets no bottom padding.
        if(getItem(position).getType() == 2){
            convertView.setPadding((int)this.context.getResources().getDimension(R.dimen.newAlbumLeftPadSize), 0, (int)this.context.getResources().getDimension(R.dimen.newAlbumRightPadSize), position != getCount() -1 ? NeteaseMusicUtils.dpToPx(22.0f) : 0);
        }

        holder.bindRow(position);
        return convertView;
    }

    private Album getAlbum(int position, int index) {
        return getItem(position).getAlbumList().get(index);
    }

    /**
     * Fills the pinned header for the section containing position. Returns 0 when no section can
     * be resolved, 2 when position + 1 is a section start, and 1 otherwise. Example: with starts
     * [0, 5, 12], position 4 gives section 0 and returns 2 because 5 follows; position 7 gives
     * section 1 and returns 1.
     */
    @Override
    public int configurePinnedHeader(View header, int position) {
        if (getSectionPositions() == null || this.sectionEntries == null || position < 0) {
            return 0;
        }
        int sectionForPosition = getSectionForPosition(position);
        if (sectionForPosition < 0) {
            return 0;
        }
        NewAlbumsEntry entry = null;
        try {
            // The index found in sectionPositions is applied to sectionEntries; an
            // ArrayIndexOutOfBoundsException from this lookup is caught and no header is bound.
            entry = this.sectionEntries.valueAt(sectionForPosition);
        } catch (ArrayIndexOutOfBoundsException e1) {
            e1.printStackTrace();
            return 0;
        }
        if (entry != null) {
            bindSectionHeader(header, entry);
        }
        // Checks every section start against position + 1; a match makes the result 2.
        int nextPosition = position + 1;
        Iterator<Integer> iterator = this.sectionPositions.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().intValue() == nextPosition) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Unlike the title rows in the list, a type 0 header shows the entry's week info at 18dp (unit
     * 1 is dip) instead of the fixed string; type 1 uses the same month and year spans as
     * bindTitle.
     */
    public void bindSectionHeader(View header, NewAlbumsEntry entry) {
        TextView textView = (TextView) header.findViewById(android.support.design.R.id.title);
        if (entry != null) {
            if (entry.getType() == 0) {
                textView.setText(entry.getWeekInfo());
                textView.setTextSize(1, 18.0f);
            } else if (entry.getType() == 1) {
                String month = new String(entry.getMonthInfo());
                String year = new String("  /" + entry.getYearInfo());
                Spannable monthText = new SpannableString(month + year);
                monthText.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(18.0f)), 0, month.length(), 33);
                monthText.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(12.0f)), month.length(), monthText.length(), 33);
                monthText.setSpan(new ForegroundColorSpan(-10066330), month.length(), monthText.length(), 33);
                textView.setText(monthText);
            }
        }
    }

    /**
     * Returns the section entries in ascending key (list position) order; an empty sectionEntries
     * gives an empty array.
     */
    public Object[] getSections() {
        List<NewAlbumsEntry> sections = new ArrayList<NewAlbumsEntry>();
        for (int i = 0; i < this.sectionEntries.size(); i++) {
            sections.add(this.sectionEntries.valueAt(i));
        }
        return sections.toArray();
    }

    /**
     * Returns the list position keyed for the section-th entry, or -1 when section falls outside
     * the range of sectionPositions.
     */
    public int getPositionForSection(int section) {
        if (this.sectionPositions == null || section < 0 || section >= this.sectionPositions.size()) {
            return -1;
        }
        return this.sectionEntries.keyAt(section);
    }

    /**
     * Walks sectionPositions from the end and returns the last index whose start is at or before
     * position. Returns -1 for a negative position or one before the first start. Example: with
     * starts [0, 5, 12], position 12 gives 2 and position 11 gives 1.
     */
    public int getSectionForPosition(int position) {
        if (position < 0) {
            return -1;
        }
        for (int i = this.sectionPositions.size() - 1; i >= 0; i--) {
            if (position >= this.sectionPositions.get(i).intValue()) {
                return i;
            }
        }
        return -1;
    }
}
