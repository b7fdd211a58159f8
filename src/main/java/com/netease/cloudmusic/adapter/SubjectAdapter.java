/*
 * Lists Subject items as rows with a cover, a title and a subtitle whose format depends on
 * listType, and opens SubjectActivity for the subject tapped. Rows are recycled through a
 * SubjectHolder kept in the view tag. Each bind replaces the click listener, so a reused row opens
 * the subject it now shows.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;

public class SubjectAdapter extends BaseListAdapter<Subject> {

    /**
     * A value of 1 selects the date-and-comments subtitle. Any other value, including the default
     * 0, selects the creator-and-comments subtitle.
     */
    private int listType;

    public SubjectAdapter(Context context) {
        super(context);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        SubjectHolder holder;
        // A tagged recycled row is reused through its holder; otherwise a new row is inflated with
        // no parent and tagged. In both cases the holder's own view is returned.
        if (convertView !=null && convertView.getTag()!=null) {
            holder = (SubjectHolder) convertView.getTag();
        } else {
            holder = new SubjectHolder(LayoutInflater.from(context).inflate(R.layout.subject_item, null));
            v = holder.getItemView();
            v.setTag(holder);
        }
        holder.bind(getItem(position));
        return holder.getItemView();
    }

    /**
     * Read at bind time, so rows already on screen change only when they are redrawn.
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

    class SubjectHolder {
        private View itemView;
        private TextView titleView;
        private TextView subtitleView;
        private NeteaseMusicSimpleDraweeView coverView;

        public SubjectHolder(View itemView) {
            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.subjectTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.subjectSubTitle);
            coverView = (NeteaseMusicSimpleDraweeView) itemView.findViewById(R.id.subjectCover);
        }

        public View getItemView() {
            return itemView;
        }

        public void bind(final Subject subject) {
            FrescoImageHelper.setImage(coverView, subject.getCoverUrl());
            titleView.setText(subject.getTitle());
            if (listType == 1) {
                subtitleView.setText(context.getString(R.string.subjectInfo, DateUtils.formatYearMonthDayDash(subject.getAddTime()), subject.getCommentCount()));
            } else {
                subtitleView.setText(context.getString(R.string.relatedSubjectInfo, subject.getCreatorName(), subject.getCommentCount()));
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("m1113");
                    // Logs the tap event, then opens the subject page with its id and title.
                    SubjectActivity.launch(context, subject.getId(), subject.getTitle());
                }
            });
        }
    }
}
