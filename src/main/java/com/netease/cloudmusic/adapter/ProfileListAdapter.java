/*
 * Builds one flat list for a profile page from four sections: radios, topics, created playlists
 * and booked playlists. Each section opens with a zero-height spacer row and a title row. The add
 * methods append rows to items2 and record each row's view type in viewTypes, keyed by row index,
 * along with the index of each section's title row. notifyDataSetChanged then passes those title
 * positions and fresh titles to setSections before the list refreshes. getView picks a holder
 * class by the stored view type, and each holder binds one item and its click action, while the
 * counts array supplies the numbers shown in titles and right-hand texts.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ListenMusicRankActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.TopicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Topic;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PlaylistDraweeView;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are held as plain Objects: null for spacers, String for section titles, and Radio, Topic or
 * PlayList for content, so the type stored in viewTypes decides how each row is cast when bound.
 */
public class ProfileListAdapter extends SectionedListAdapter<Object> {
    private String radioTitle;
    private String topicTitle;
    /**
     * Index of the radio title row in items2; Integer.MAX_VALUE means the section has not been
     * added, and clear2 resets it to that value. The other three header fields follow the same
     * rule.
     */
    private int radioHeaderPosition = Integer.MAX_VALUE;
    private int playListHeaderPosition = Integer.MAX_VALUE;
    private int bookedHeaderPosition = Integer.MAX_VALUE;
    private int topicHeaderPosition = Integer.MAX_VALUE;
    /**
     * Index 0 is shown beside the created-playlist title, 1 fills the created title, 2 the booked
     * title, and 3 is shown beside the topic title only when the array has at least four entries;
     * with the default three-entry array the topic count shows as 0.
     */
    private int[] counts = new int[3];
    /**
     * View type ids run from 0 to 5, matching getViewTypeCount; moreViewType is 0, which is also
     * what getItemViewType returns for any index with no entry in viewTypes.
     */
    private static int sectionViewType = 1;
    private static int radioViewType = 2;
    private static int playListViewType = 3;
    private static int spacerViewType = 4;
    private static int topicViewType = 5;
    private static int moreViewType = 0;
    private long currentUserId;

    /**
     * Maps a row index to its view type, filled by the add methods in step with items2.
     */
    private SparseIntArray viewTypes = new SparseIntArray();
    private List<Object> items2 = new ArrayList<Object>();

    public ProfileListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return items2.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items2.get(position);
    }

    /**
     * A null array is ignored and the previous counts stay. Title rows already stored in items2
     * keep the text they had when added, while updateHeaders builds fresh titles from the current
     * counts on each notifyDataSetChanged.
     */
    public void setCounts(int[] counts) {
        if (counts != null) {
            this.counts = counts;
        }
    }

    /**
     * A blank title falls back to the radio string resource whenever rows or sections are built.
     */
    public void setRadioTitle(String title) {
        this.radioTitle = title;
    }


    public void setTopicTitle(String title) {
        this.topicTitle = title;
    }


    public void setCurrentUserId(long currentUserId) {
        this.currentUserId = currentUserId;
    }

    public void clearAll() {
        clear2();
    }

    @Override
    public void clear2() {
        items2.clear();
        radioHeaderPosition = Integer.MAX_VALUE;
        playListHeaderPosition = Integer.MAX_VALUE;
        bookedHeaderPosition = Integer.MAX_VALUE;
        topicHeaderPosition = Integer.MAX_VALUE;
        notifyDataSetChanged();
    }

    private String getRadioTitleOrDefault() {
        return StringUtils.isBlank(radioTitle) ? context.getString(R.string.radio) : radioTitle;
    }

    private String getTopicTitleOrDefault() {
        return StringUtils.isBlank(topicTitle) ? context.getString(R.string.subject) : topicTitle;
    }

    private String getCreateTitle() {
        // Formats counts[1] into the created-playlists title, read through the application
        // instance rather than the adapter context.
        return NeteaseMusicApplication.getInstance().getString(R.string.playListCreateTitle, counts[1]);
    }

    private String getBookedTitle() {
        return context.getString(R.string.playListBookedTitle, counts[2]);
    }

    /**
     * Sections go in the fixed order radio, topic, created, booked, with positions and titles at
     * matching indexes; a section never added still goes in with position Integer.MAX_VALUE.
     */
    private void updateHeaders() {
        setSections(new int[]{
                radioHeaderPosition
                , topicHeaderPosition
                , playListHeaderPosition
                , bookedHeaderPosition
        }, new String[]{
                getRadioTitleOrDefault()
                , getTopicTitleOrDefault()
                , getCreateTitle()
                , getBookedTitle()
        });
    }

    /**
     * Appends a spacer row, a radio title row and one row per radio, and records the title row's
     * index. Each call with a non-empty list starts a new title row and overwrites
     * radioHeaderPosition. Example on an empty adapter with two radios: spacer at 0, title at 1,
     * radios at 2 and 3, radioHeaderPosition 1. The change reaches the list and setSections only
     * on notifyDataSetChanged, which this method does not call.
     */
    public void addRadios(List<Radio> newItems) {
        if (newItems != null && newItems.size() != 0) {
            items2.add(null);
            viewTypes.put(items2.size() - 1, spacerViewType);
            items2.add(getRadioTitleOrDefault());//必须先有section
            viewTypes.put(items2.size() - 1, sectionViewType);//section view type
            radioHeaderPosition = items2.size() - 1;

            // position starts at the index the first radio will take, so each put lines up with
            // the add just before it.
            int position = items2.size();
            for (Radio r : newItems) {
                items2.add(r);
                viewTypes.put(position, radioViewType);//radio view type
                position++;
            }
        }
    }

    /**
     * Works like addRadios for topics. Continuing that example, one topic added next lands as
     * spacer 4, title 5, topic 6, and topicHeaderPosition becomes 5.
     */
    public void addTopics(List<Topic> newItems) {
        if (newItems != null && newItems.size() != 0) {
            items2.add(null);
            viewTypes.put(items2.size() - 1, spacerViewType);
            items2.add(getTopicTitleOrDefault());//必须先有section
            viewTypes.put(items2.size() - 1, sectionViewType);//section view type
            topicHeaderPosition = items2.size() - 1;

            int position = items2.size();
            for (Topic r : newItems) {
                items2.add(r);
                viewTypes.put(position, topicViewType);//topic view type
                position++;
            }
        }
    }

    /**
     * Unlike radios and topics, the spacer and title are added only while playListHeaderPosition
     * is still Integer.MAX_VALUE, so later calls append more playlists under the same title.
     */
    public void addSubscribedPlayLists(List<PlayList> newItems) {
        if (newItems != null && newItems.size() != 0) {
            if (playListHeaderPosition == Integer.MAX_VALUE) {
                items2.add(null);
                viewTypes.put(items2.size() - 1, spacerViewType);
                items2.add(getCreateTitle());//必须先有section
                viewTypes.put(items2.size() - 1, sectionViewType);//section view type
                playListHeaderPosition = items2.size() - 1;
            }

            int position = items2.size();
            for (PlayList pl : newItems) {
                items2.add(pl);
                viewTypes.put(position, playListViewType);//play list view type
                position++;
            }
        }
    }

    /**
     * Same as addSubscribedPlayLists but for the booked section, using bookedHeaderPosition and
     * the booked title built from counts[2].
     */
    public void addBookedPlayLists(List<PlayList> newItems) {
        if (newItems != null && newItems.size() != 0) {
            if (bookedHeaderPosition == Integer.MAX_VALUE) {
                items2.add(null);
                viewTypes.put(items2.size() - 1, spacerViewType);
                items2.add(getBookedTitle());//必须先有section
                viewTypes.put(items2.size() - 1, sectionViewType);//section view type
                bookedHeaderPosition = items2.size() - 1;
            }

            int position = items2.size();
            for (PlayList pl : newItems) {
                items2.add(pl);
                viewTypes.put(position, playListViewType);//play list view type
                position++;
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        updateHeaders();
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // SparseIntArray.get returns 0 for a missing key, so an unmapped index is treated as
        // moreViewType.
        return viewTypes.get(position);
    }

    @Override
    public void bindHeader(View section, String header, int position) {
        TextView textLeft = (TextView) section.findViewById(R.id.leftText);
        if (textLeft.getText() == null || !textLeft.getText().equals(header)) {
            textLeft.setText(header);
        }
        String rightText = "";
        if (position == playListHeaderPosition) {
            rightText = context.getString(R.string.profileAllSubscribedCount, counts[0]);
        } else if (position == topicHeaderPosition) {
            rightText = context.getString(R.string.profileAllCommentCount, counts.length >= 4 ? counts[3] : 0);
        }
        TextView textRight = (TextView) section.findViewById(R.id.rightText);
        if (textRight.getText() == null || !textRight.getText().equals(rightText)) {
            textRight.setText(rightText);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = null;
        // A recycled view is reused only if it carries a holder tag; otherwise a new view is built
        // for this position's type.
        if (convertView == null || convertView.getTag() == null) {
            int type = getItemViewType(position);
            if (type == spacerViewType) {
                View v = new View(context);
                // Spacer rows are zero pixels tall, so they take no visible height.
                v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                holder = new SpacerViewHolder(v);
            } else if (type == sectionViewType) {
                View v = LayoutInflater.from(context).inflate(R.layout.list_section_both, null);
                holder = new SectionViewHolder(v);
                // This runs after the SectionViewHolder constructor has set sectionHeight layout
                // params, so section rows end up sectionHeightForProfile tall.
                holder.getItemView().setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sectionHeightForProfile)));
            } else if (type == playListViewType) {
                View v = LayoutInflater.from(context).inflate(R.layout.my_music_playlist_item, null);
                holder = new PlaylistViewHolder(v);
            } else if (type == radioViewType) {
                View v = LayoutInflater.from(context).inflate(R.layout.radio_category_list_item, null);
                holder = new RadioViewHolder(v);
            } else if (type == moreViewType) {
                View v = LayoutInflater.from(context).inflate(R.layout.more_related_program, null);
                holder = new MoreViewHolder(v);
            } else if (type == topicViewType) {
                View v = LayoutInflater.from(context).inflate(R.layout.topic_item, null);
                holder = new TopicViewHolder(v);
            }

            convertView = holder.getItemView();
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }
        // New or reused, the holder is rebound to the current item; the holder class matches
        // because ListView recycles views per getItemViewType.
        holder.bind(getItem(position), position);
        return convertView;
    }

    /**
     * Base holder that keeps the row view; its bind does nothing, which is all spacer rows need.
     */
    private class BaseViewHolder {
        protected View itemView;

        public View getItemView() {
            return itemView;
        }

        public void bind(Object item, int position) {

        }
    }

    private class TopicViewHolder extends BaseViewHolder {
        TextView titleView;
        NeteaseMusicSimpleDraweeView coverView;
        TextView subTitleView;

        public TopicViewHolder(View itemView) {
            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.subjectTitle);
            subTitleView = (TextView) itemView.findViewById(R.id.subjectSubTitle);
            coverView = (NeteaseMusicSimpleDraweeView) itemView.findViewById(R.id.subjectCover);
        }

        @Override
        public void bind(Object item, int position) {
            final Topic topic = (Topic) item;

            FrescoImageHelper.setImage(coverView, topic.getCoverUrl());
            titleView.setText(topic.getName());

            subTitleView.setText(context.getString(R.string.topicInfo, topic.getTopicCount(), DateUtils.formatYearMonthDayDash(topic.getLastUpdateTime())));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogWriter.logEvent("m1112");//单个专题
                    TopicActivity.startWithTopic(context, topic);
                }
            });
        }
    }

    private class MoreViewHolder extends BaseViewHolder {

        public MoreViewHolder(View itemView) {
            this.itemView = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        @Override
        public void bind(Object t, int position) {
        }
    }

    /**
     * Loads a 50 dp square thumbnail of the radio picture and builds the title from category and
     * name through buildImageTextSpan. The subtitle shows the program count and formatted
     * subscriber count, and a click logs an event and opens the radio detail by id.
     */
    private class RadioViewHolder extends BaseViewHolder {
        TextView titleView;
        SimpleDraweeView coverView;
        TextView subTitleView;

        public RadioViewHolder(View itemView) {
            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.radioCategoryListTitle);
            subTitleView = (TextView) itemView.findViewById(R.id.radioCategoryListSubTitle);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.radioCategoryListPic);
        }

        @Override
        public void bind(Object item, int position) {
            final Radio radio = (Radio) item;
            FrescoImageHelper.setImage(coverView, ImageUrlUtils.getThumbnailUrlNoQuality(radio.getPicUrl(), NeteaseMusicUtils.dpToPx(50.0F), NeteaseMusicUtils.dpToPx(50.0F)));

            titleView.setText(PlaybackDialogs.buildImageTextSpan(context, radio.getCategory(), radio.getName(), 11, titleView));
            subTitleView.setText(context.getString(R.string.radioInfo, radio.getProgramCount(), NeteaseMusicUtils.formatCount(radio.getSubCount())));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogWriter.logEvent("m1110");//单个电台
                    RadioDetailActivity.start(context, radio.getRadioId());
                }
            });
        }
    }

    private class PlaylistViewHolder extends BaseViewHolder {
        View rootView;
        CustomThemeHighlightTextView nameView;
        CustomThemeTextView infoView;
        PlaylistDraweeView coverView;

        public PlaylistViewHolder(View itemView) {
            this.itemView = itemView;
            rootView = itemView;
            nameView = (CustomThemeHighlightTextView) itemView.findViewById(R.id.name);
            infoView = (CustomThemeTextView) itemView.findViewById(R.id.info);
            coverView = (PlaylistDraweeView) itemView.findViewById(R.id.cover);

            // The action button in the shared playlist layout is hidden on every profile row.
            itemView.findViewById(R.id.actionBtn).setVisibility(View.GONE);
        }

        @Override
        public void bind(Object item, int position) {
            final PlayList playList = (PlayList) item;

            nameView.setText(playList.getName());
            // Special types 20 and 5 cut overlong names in the middle; all others are cut at the
            // end.
            nameView.setEllipsize((playList.getSpecialType() == 20 || playList.getSpecialType() == 5) ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
            if (playList.getSpecialType() == 20) {            //听歌排行
                infoView.setText(context.getString(R.string.profileListenCount, playList.getPlayCount()));
                coverView.setImageResource(R.drawable.list_icn_recent);
                // Long-click is cleared only for type 20 rows; other rows keep whatever long-click
                // listener the view already had.
                rootView.setOnLongClickListener(null);
            } else {
                String playListInfo = context.getString(R.string.musicNum, playList.getMusicCount());
                String infoText;
                // Playlists created by another user show the creator's name after the song count,
                // while the current user's own playlists show the play count instead.
                if (playList.getCreateUser().getUserId() != currentUserId) {
                    infoText = playListInfo + " " + context.getString(R.string.playlistCreator, playList.getCreateUser().getAliasNone());
                } else {
                    infoText = playListInfo + " " + context.getString(R.string.playCount, NeteaseMusicUtils.formatCount(playList.getPlayCount()));
                }
                infoView.setText(infoText);
                infoView.setVisibility(View.VISIBLE);
                coverView.setCoverPrivacyAndQuality(playList.getCoverUrl(), playList.getPrivacy(), playList.isHighQuality());
            }

            // Clicks on type 20 rows open the listening rank, passing the creator's id, nickname
            // and isPeopleCanSeeMyPlayRecord flag; other rows log a different event and open the
            // playlist.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playList.getSpecialType() != 20) {
                        LogWriter.logEvent("m118");
                        PlayListActivity.start(context, playList);
                    } else {
                        LogWriter.logEvent("m117");
                        ListenMusicRankActivity.start(context, playList.getCreateUser().getUserId(), playList.getCreateUser().getNickname(), playList.getCreateUser().isPeopleCanSeeMyPlayRecord());
                    }
                }
            });
        }
    }

    /**
     * Spacer holder made focusable, bound with the base no-op.
     */
    private class SpacerViewHolder extends BaseViewHolder {

        public SpacerViewHolder(View itemView) {
            this.itemView = itemView;
            itemView.setFocusable(true);
        }
    }

    private class SectionViewHolder extends BaseViewHolder {
        private TextView leftTextView;
        private TextView rightTextView;

        public SectionViewHolder(View itemView) {
            this.itemView = itemView;
            leftTextView = (TextView) itemView.findViewById(R.id.leftText);
            rightTextView = (TextView) itemView.findViewById(R.id.rightText);
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sectionHeight)));
            itemView.setFocusable(true);
        }

        /**
         * A null text hides the right view; any other text shows it.
         */
        public void setRightText(String text) {
            if (text == null) {
                rightTextView.setVisibility(View.GONE);
            } else {
                rightTextView.setVisibility(View.VISIBLE);
                rightTextView.setText(text);
            }
        }

        @Override
        public void bind(Object item, int position) {
            leftTextView.setText((CharSequence) item);
            rightTextView.setText(null);
            if (position == playListHeaderPosition) {
                setRightText(context.getString(R.string.profileAllSubscribedCount, counts[0]));
            } else if (position == topicHeaderPosition) {
                setRightText(context.getString(R.string.profileAllCommentCount, counts.length >= 4 ? counts[3] : 0));
            }
        }
    }
}
