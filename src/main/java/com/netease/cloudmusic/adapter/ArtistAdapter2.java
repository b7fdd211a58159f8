/*
 * Builds the artist page list from ArtistInfoGroup items, each of which is an intro block (type 1)
 * or a related-subjects block (type 2). getView picks the layout from the item's type and tags the
 * view with an ArtistViewHolder, which creates the intro or subject holder for that type and
 * forwards bind calls to it. Both inner holders cast context to ArtistActivity to read the current
 * artist, so the adapter must be built with that activity. Clicks open the full intro list, a
 * single subject, or the topic list tied to the artist.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.ArtistIntroActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.TopicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.ArtistInfoGroup;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter2 extends BaseListAdapter<ArtistInfoGroup> {

    public ArtistAdapter2(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if its holder was built for the same type, so an intro
        // layout never receives subject data or the other way round.
        int viewType = getItemViewType(position);
        if (convertView == null || convertView.getTag() == null || ((ArtistViewHolder)convertView.getTag()).getViewType() != viewType) {
            // Type 1 maps to the intro layout and type 2 to the subject layout; the holder built
            // next is created for the same type.
            switch (viewType) {
                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.artistintro_item, null);
                    break;
                case 2:
                    convertView = LayoutInflater.from(context).inflate(R.layout.artist_subject_item, null);
                    break;
            }
            ArtistViewHolder holder = new ArtistViewHolder(convertView, viewType);
            convertView.setTag(holder);
        }
        ArtistViewHolder holder = (ArtistViewHolder)convertView.getTag();
        holder.bind(position);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // The type stored on each item drives both the layout choice in getView and the dispatch
        // in ArtistViewHolder.
        return items.get(position).getType();
    }

    /**
     * Kept as the view's tag: it remembers the type it was built for and creates only the inner
     * holder for that type, leaving the other one null.
     */
    private class ArtistViewHolder {

        private ArtistIntroHolder introHolder;
        private ArtistSubjectHolder subjectHolder;
        private int viewType;

        public ArtistViewHolder(View convertView, int type) {
            viewType = type;
            switch (type) {
                case 1:
                    introHolder = new ArtistIntroHolder(convertView);
                    break;
                case 2:
                    subjectHolder = new ArtistSubjectHolder(convertView);
                    break;
            }

        }

        public void bind(int position) {
            switch (viewType) {
                case 1:
                    introHolder.bind(position);
                    break;
                case 2:
                    subjectHolder.bind(position);
                    break;
            }

        }

        public int getViewType() {
            return viewType;
        }
    }


    private class ArtistIntroHolder {
        private TextView title;
        private TextView content;
        private TextView moreDescription;
        private View moreContainer;

        public ArtistIntroHolder(View convertView) {
            title = (TextView)convertView.findViewById(R.id.artistIntroTitle);
            content = (TextView)convertView.findViewById(R.id.artistIntroContent);
            moreDescription = (TextView)convertView.findViewById(R.id.moreDescription);
            moreDescription.setCompoundDrawablesWithIntrinsicBounds(null, null, ThemeUtils.getTintedDrawable(R.drawable.vd_list_rank_icn_arr, ThemeUtils.getColorWithAlpha(R.color.theme_color_c4_666, 77)), null);
            moreContainer = convertView.findViewById(R.id.moreContainer);
        }

        public void bind(final int position) {
            // Only the first intro entry is shown inline, with element 0 as its heading and
            // element 1 as its body text.
            List<String[]> artistIntros = getItem(position).getArtistIntros();
            String[] artistIntro = artistIntros.get(0);
            String introName = artistIntro[0];
            // An empty name is used while the activity has no artist loaded.
            final String artistName = ((ArtistActivity) context).getArtist() != null ? ((ArtistActivity) context).getArtist().getName() : "";
            // A missing heading is built from the artistIntro template, filled with the artist
            // name or, when that is null, the generic artist string.
            if (introName == null) {
                introName = context.getResources().getString(R.string.artistIntro,
                        artistName != null ? artistName : context.getResources().getString(R.string.artist));
            }
            title.setText(introName.trim());
            content.setText(artistIntro[1]);
            // The complete-intro link shows only when there are at least two entries: one entry
            // hides it, three show it.
            if (artistIntros.size() < 2) {
                moreContainer.setVisibility(View.GONE);
            } else {
                moreContainer.setVisibility(View.VISIBLE);
            }

            // The listener is set again on each bind and reads the intros from the adapter at
            // click time, so a recycled row opens its current item.
            moreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArtistIntroActivity.launch(context, artistName, getItem(position).getArtistIntros());
                }
            });
            moreDescription.setText(context.getResources().getString(R.string.completeIntro));
        }
    }

    private class ArtistSubjectHolder {
        /**
         * Three fixed slots from the layout, so at most three subjects are shown inline.
         */
        private ArrayList<View> subjectViews= new ArrayList<View>();
        private TextView moreDescription;
        private View moreContainer;

        public ArtistSubjectHolder(View convertView) {
            subjectViews.add(convertView.findViewById(R.id.item1));
            subjectViews.add(convertView.findViewById(R.id.item2));
            subjectViews.add(convertView.findViewById(R.id.item3));
            moreDescription = (TextView)convertView.findViewById(R.id.moreDescription);
            moreContainer = convertView.findViewById(R.id.moreContainer);
        }

        public void bind(final int position) {
            List<Subject> relatedSubjects = getItem(position).getRelatedSubjects();
            int subjectCount = getItem(position).getSubjectCount();
            // More than three subjects shows a more link with the full count and caps the loop at
            // three: with 7 subjects the text is built from 7 and slots 1 to 3 are filled. With
            // three or fewer, relatedSubjects must hold at least subjectCount entries.
            if (subjectCount > 3) {
                moreDescription.setText(context.getString(R.string.moreRelatedSubject, subjectCount));
                moreContainer.setVisibility(View.VISIBLE);
                moreContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("i1182");
                        if(((ArtistActivity) context).getArtist() != null){
                            long artistId = ((ArtistActivity) context).getArtist().getId();
                            // The thread id is the fixed prefix followed by the artist id, so an
                            // artist id of 42 gives R_AL_17_42.
                            String tid = "R_AL_17_"+artistId;
                            TopicActivity.startWithThread(context,tid,((ArtistActivity) context).getArtist().getName(), 2);
                        }

                    }
                });
                // Capping after the listener is set keeps the more text showing the true total
                // while the loops below use at most three.
                subjectCount = 3;
            } else {
                moreContainer.setVisibility(View.GONE);
            }
            for(int i=0; i<subjectCount;i++) {
                subjectViews.get(i).setVisibility(View.VISIBLE);
                bindSubject(relatedSubjects.get(i), subjectViews.get(i));
            }
            // Slots past the shown count are hidden; with two subjects, the third slot is gone.
            for(int i=subjectCount; i<subjectViews.size(); i++) {
                subjectViews.get(i).setVisibility(View.GONE);
            }

        }

        public void bindSubject(final Subject subject, View subjectView) {
            // Child views are looked up on every bind because each slot reuses the same child ids
            // within its own view.
            NeteaseMusicSimpleDraweeView cover = (NeteaseMusicSimpleDraweeView)subjectView.findViewById(R.id.subjectCover);
            TextView title = (TextView)subjectView.findViewById(R.id.subjectTitle);
            TextView subTitle = (TextView)subjectView.findViewById(R.id.subjectSubTitle);
            FrescoImageHelper.setImage(cover, subject.getCoverUrl());
            title.setText(subject.getTitle());
            subTitle.setText(context.getString(R.string.relatedSubjectInfo, subject.getCreatorName(), subject.getCommentCount()));
            // An impression is logged each time a subject is bound, but only when the activity has
            // an artist to use as the source id.
            if(((ArtistActivity) context).getArtist() != null){
                long artistId = ((ArtistActivity) context).getArtist().getId();
                LogWriter.logWithArgs("topicimpress", new Object[]{ "id",subject.getId(),"page","artist", "sourceid",artistId});
            }

            // A click always logs i118 and opens the subject by id and title; the detailed click
            // record is added only when an artist is known.
            subjectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("i118");
                    if(((ArtistActivity) context).getArtist() != null){
                        long artistId = ((ArtistActivity) context).getArtist().getId();
                        LogWriter.logWithArgs("click", new Object[]{"type", "topic", "id",subject.getId(),"page","artist", "sourceid",artistId});
                    }
                    SubjectActivity.launch(context, subject.getId(), subject.getTitle());
                }
            });
        }
    }
}
