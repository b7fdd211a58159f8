/*
 * Lists radio programs, each row showing a cover thumbnail, the name with the current keyword
 * highlighted, and a serial line whose form depends on the display mode given at construction.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class ProgramListAdapter extends BaseListAdapter<Program> implements StringCallback {
    /**
     * With modeWithDjName the serial line starts with the DJ nickname and a dash; any other value
     * leaves that prefix out.
     */
    public static int modeWithDjName = 1;
    public static int modeDefault = 2;

    private String keyword;
    private int displayMode = modeDefault;

    public ProgramListAdapter(Context context, int displayMode) {
        super();
        this.context = context;
        this.displayMode = displayMode;
    }

    @Override
    public void onStringResult(String result) {
        keyword = result;
    }

    @Override
    public long getItemId(int position) {
        Program program = getItem(position);
        // A null item gets id 0.
        return program == null ? 0 : program.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ProgramViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.program_item, null);
            holder = new ProgramViewHolder(convertView, displayMode);
            convertView.setTag(holder);
        } else {
            holder = (ProgramViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return convertView;
    }

    public class ProgramViewHolder {
        private NeteaseMusicSimpleDraweeView coverView;
        private CustomThemeHighlightTextView nameView;
        private TextView serialView;
        private int mode;


        public ProgramViewHolder(View convertView, int mode) {
            coverView = (NeteaseMusicSimpleDraweeView) convertView.findViewById(R.id.programImage);
            nameView = (CustomThemeHighlightTextView) convertView.findViewById(R.id.programName);
            serialView = (TextView) convertView.findViewById(R.id.programSerial);
            this.mode = mode;
        }

        public void bind(final Program program) {
            // Builds text such as "Nick-Vol.12 (date)" in DJ-name mode or "Vol.12 (date)"
            // otherwise, with the date from formatYearMonthDay of the creation time.
            serialView.setText(new StringBuilder()
                    .append(mode == modeWithDjName ? program.getDj().getNickname() + "-" : "")
                    .append("Vol.").append(program.getSerial())
                    .append(" (").append(DateUtils.formatYearMonthDay(program.getCreateTime())).append(")")
                    .toString());
            nameView.setHighlightText(program.getName(), keyword);

            String notProcessedImageUrl = program.getCoverUrl();
            // The cover is requested as a 50 dp square thumbnail, converted to pixels for the URL.
            int widthAndHeigth = NeteaseMusicUtils.dpToPx(50.0F);
            String properUrl = ImageUrlUtils.getThumbnailUrlNoQuality(notProcessedImageUrl, widthAndHeigth, widthAndHeigth);
            FrescoImageHelper.setImage(coverView, properUrl);
        }
    }
}
