/*
 * Lists TrackActivity items, with some positions acting as section headers drawn from a
 * SparseIntArray that maps a position to a string resource. getItemViewType tells headers from
 * items, and getView inflates and binds the matching holder. Each item row logs an impression
 * whenever it is bound and logs a click with scene, channel, position and id. After the click it
 * either hands the item back to TrackActivitySearchActivity or opens the activity's page. The
 * headers and highlightKeyword are read at bind time, so a change reaches visible rows only when
 * they are rebound.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.TrackActivitySearchActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

public class TrackActivityAdapter extends BaseListAdapter<TrackActivity> {
    private String highlightKeyword;
    /**
     * Keys are the list positions of headers, and values are the string resource ids shown as
     * their text. A null map means there are no headers.
     */
    private SparseIntArray sectionHeaders;
    /**
     * Chooses the logging scene, and whether a click can hand the item back to
     * TrackActivitySearchActivity.
     */
    private boolean isSearchResult;

    public void setHighlightKeyword(String highlightKeyword) {
        this.highlightKeyword = highlightKeyword;
    }

    public void setSectionHeaders(SparseIntArray sectionHeaders) {
        this.sectionHeaders = sectionHeaders;
    }

    public TrackActivityAdapter(Context context, boolean isSearchResult) {
        this.context = context;
        this.isSearchResult = isSearchResult;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A position counts as a header when the map has an entry for it. Headers at 0 and 5 make
        // positions 0 and 5 type 0 and the rest type 1.
        if (sectionHeaders != null && sectionHeaders.get(position, -1) != -1) {
            return 0;
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        BaseTrackActivityHolder holder;
        int type = getItemViewType(position);
        // A tagged recycled row already carries the holder for its type, because ListView passes
        // back only views of the same view type.
        if (convertView != null && convertView.getTag() != null) {
            holder = (BaseTrackActivityHolder) convertView.getTag();
        } else {
            switch (type) {
                case 0:
                    v = LayoutInflater.from(context).inflate(R.layout.list_section_both, null);
                    holder = new SectionHeaderHolder(v);
                    break;
                case 1:
                    v = LayoutInflater.from(context).inflate(R.layout.track_activity_item, null);
                    holder = new TrackActivityItemHolder(v);
                    break;
                default:
                    holder = null;
                    break;
            }
            v.setTag(holder);
        }
        // Headers are also bound with getItem, but SectionHeaderHolder ignores the item and uses
        // only the position.
        holder.bind(getItem(position), position, v);
        return v;
    }

    private class TrackActivityItemHolder extends BaseTrackActivityHolder {

        private SimpleDraweeView coverView;
        private TextView infoView;
        private CustomThemeHighlightTextView nameView;

        public TrackActivityItemHolder(View view) {
            super(view);
            coverView = (SimpleDraweeView) view.findViewById(R.id.trackActivityCover);
            nameView = (CustomThemeHighlightTextView) view.findViewById(R.id.trackActivityName);
            infoView = (TextView) view.findViewById(R.id.trackActivityInfo);
        }

        @Override
        protected void bind(final TrackActivity item, final int position, View view) {
            if(item !=null){
                FrescoImageHelper.setImage(coverView, item.getSharePicUrl());
                nameView.setHighlightText(StringUtils.wrapHashTag(item.getTitle()), highlightKeyword);
                infoView.setText(item.getShowActivityInfo());
                final boolean isRcmdForU;
                if (sectionHeaders != null) {
                    // With two headers, items after the second header are the recommended group;
                    // headers at 0 and 5 make position 7 recommended. With one header, the group
                    // depends on whether that header's string is the recommended-for-you title.
                    if (sectionHeaders.size() == 2) {
                        isRcmdForU = position > sectionHeaders.keyAt(1);
                    } else if (sectionHeaders.size() == 1) {
                        isRcmdForU = sectionHeaders.valueAt(0) == R.string.rcmdForUTrackActivityTitle;
                    } else {
                        isRcmdForU = false;
                    }
                } else {
                    isRcmdForU = false;
                }
                // The position within the recommended group, counted from its header; a header at
                // 5 and position 7 give 2. Rows outside that group, and lists without headers, use
                // 0.
                final int offsetPosition;
                if (sectionHeaders == null) {
                    offsetPosition = 0;
                } else if(isRcmdForU){
                    offsetPosition = position - sectionHeaders.keyAt(sectionHeaders.size() - 1);
                } else {
                    offsetPosition = 0;
                }

                // Logged on every bind, so a row scrolled back into view logs again. Search
                // results log offsetPosition as a number; otherwise the absolute position is
                // logged as a string.
                LogWriter.logWithArgs("recommendimpress", new Object[]{
                        "scene", isSearchResult ? "eventactivitylist" : "alleventactivity",
                        "alg", item.getChannelForLog(),
                        "position", isSearchResult ? offsetPosition : "" + position,
                        "id", "" + item.getActId(),
                        "type", "eventactivity"
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A non-blank keyword marks a tap made while searching and adds its own
                        // event.
                        if(StringUtils.isNotBlank(highlightKeyword)){
                            LogWriter.logEvent("e1172");
                        }
                        LogWriter.logWithArgs("recommendclick", new Object[]{
                                "scene", isSearchResult ? "eventactivitylist" : "alleventactivity",
                                "alg", item.getChannelForLog(),
                                "position", isSearchResult ? offsetPosition : "" + position,
                                "id", "" + item.getActId(),
                                "type", "eventactivity"
                        });
                        // Inside TrackActivitySearchActivity a search result is passed back as the
                        // chosen item. Anywhere else, the activity's page is opened by its id.
                        if(isSearchResult && context instanceof TrackActivitySearchActivity){
                            LogWriter.logEvent(isRcmdForU ? "l162" : "l161");
                            ((TrackActivitySearchActivity)context).setResultTrack(item);
                        }else{
                            LogWriter.logEvent(isRcmdForU ? "e1174" : "e1173");
                            ActivityTrackActivity.startByTrackId(context, item.getActId());
                        }
                    }
                });
            }
        }
    }

    /**
     * The shared bind contract for both row types. The view is passed to bind because the holders
     * keep no reference to it.
     */
    private abstract class BaseTrackActivityHolder {

        public BaseTrackActivityHolder(View view) {

        }

        protected abstract void bind(TrackActivity item, int position, View view);
    }

    private class SectionHeaderHolder extends BaseTrackActivityHolder {

        private TextView sectionTitleView;

        public SectionHeaderHolder(View view) {
            super(view);
            sectionTitleView = (TextView) view.findViewById(R.id.leftText);
        }

        @Override
        protected void bind(TrackActivity item, int position, View view) {
            // setText with an int treats the stored value as a string resource id.
            sectionTitleView.setText(sectionHeaders.get(position));
        }
    }
}
