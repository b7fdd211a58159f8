/*
 * Builds a sectioned list of radios: a first header, the created-radio rows (or a single
 * apply-for-radio row when there are none), a second header, then subscribed radios.
 * getItemViewType maps each position to one of three view types using createdCount, and getView
 * picks or inflates the matching holder. Each holder implements RadioViewHolder, so reuse can
 * check the type stored on the tag. CollectedRadioViewHolder uses the same count to decide whether
 * a row is subscribed, which changes its info text, latest-program line and menu. Clicking a radio
 * with new programs clears its badge locally, refreshes the host activity and clears the count on
 * the server in the background.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ApplyForRadioActivity;
import com.netease.cloudmusic.activity.CollectedRadioListActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class RadioListAdapter extends BaseListAdapter<Radio> {
    /**
     * Number of created radios. getItemViewType and CollectedRadioViewHolder.bind read it at each
     * call, so it must be set before rows are laid out for them to land in the right sections.
     */
    private int createdCount;
    /**
     * SectionViewHolder casts this context to CollectedRadioListActivity to read the section
     * counts.
     */
    private Context activityContext;

    /**
     * Each holder reports the view type it was built for, so getView can tell whether a recycled
     * row's holder matches the new position.
     */
    interface RadioViewHolder {
        void bind(int i);

        int getViewType();
    }

    class ApplyRadioViewHolder implements RadioViewHolder {
        View itemView;

        ApplyRadioViewHolder(View view) {
            this.itemView = view;
        }

        /**
         * The apply row has no per-item data, so binding only sets a click handler that logs an
         * event and opens the apply screen.
         */
        public void bind(int position) {
            this.itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    LogWriter.logEvent("d158");
                    ApplyForRadioActivity.start(RadioListAdapter.this.context);
                }
            });
        }

        public int getViewType() {
            return 1;
        }
    }

    class CollectedRadioViewHolder implements RadioViewHolder {
        ImageView actionButton;
        NeteaseMusicSimpleDraweeView cover;
        View itemView;
        TextView latestRadio;
        TextView newProgramCount;
        TextView radioInfo;
        TextView radioName;

        public CollectedRadioViewHolder(View view) {
            this.itemView = view.findViewById(R.id.collectedRadioItem);
            this.radioName = (TextView) view.findViewById(R.id.radioName);
            this.cover = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.radioCover);
            this.newProgramCount = (TextView) view.findViewById(R.id.radioNewProgramCount);
            // The badge background is chosen by theme once, when the holder is created, and is not
            // updated on rebind.
            DeviceUtils.setBackgroundResourceKeepPadding(this.newProgramCount, NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ? R.drawable.rdi_cover_msgbub_night : R.drawable.rdi_cover_msgbub);
            this.radioInfo = (TextView) view.findViewById(R.id.radioInfo);
            this.actionButton = (ImageView) view.findViewById(R.id.actionBtn);
            this.latestRadio = (TextView) view.findViewById(R.id.latestRadio);
        }

        public void bind(final int position) {
            final Radio radio = RadioListAdapter.this.getItem(position);
            // A null item leaves the row showing whatever it showed before.
            if (radio != null) {
                boolean showLatestRadioProgram;
                // Rows after the second header are subscribed radios. With createdCount 3 the
                // second header sits at 4, so positions 5 and up show the latest program. With
                // createdCount 0 the apply row is at 1 and the header at 2, so the first
                // subscribed radio is at 3, which also passes position > 1.
                if (position > RadioListAdapter.this.createdCount + 1) {
                    showLatestRadioProgram = true;
                } else {
                    showLatestRadioProgram = false;
                }
                final long radioId = radio.getRadioId();
                if (showLatestRadioProgram) {
                    // Falls back to the no-latest text when there are no programs or the last
                    // program name is empty.
                    if (radio.getProgramCount() <= 0 || TextUtils.isEmpty(radio.getLastProgramName())) {
                        this.latestRadio.setText(RadioListAdapter.this.context.getResources().getString(R.string.noLatestRadio));
                    } else {
                        this.latestRadio.setText(radio.getLastProgramName());
                    }
                }
                // 0 and 8 are View.VISIBLE and View.GONE; created-radio rows hide this line.
                this.latestRadio.setVisibility(showLatestRadioProgram ? 0 : 8);
                // Requests a thumbnail sized to 70dp square, converted to pixels.
                FrescoImageHelper.setImage(this.cover, ImageUrlUtils.getThumbnailUrlNoQuality(radio.getPicUrl(), NeteaseMusicUtils.dpToPx(70.0f), NeteaseMusicUtils.dpToPx(70.0f)));
                this.radioName.setText(radio.getName());
                // The badge is hidden first so a recycled row never keeps an earlier count. It
                // reappears only for a positive count, with text capped at "99+": a count of 150
                // shows 99+, while 7 shows 7.
                this.newProgramCount.setVisibility(8);
                final int newCount = radio.getNewProgramCount();
                if (newCount > 0) {
                    this.newProgramCount.setVisibility(0);
                    String showText = "";
                    if (newCount > 99) {
                        showText = showText + "99+";
                    } else {
                        showText = showText + newCount;
                    }
                    this.newProgramCount.setText(showText);
                }
                // Subscribed rows show the program count and DJ alias; created rows show the
                // program count and the formatted subscriber count.
                String infoText = showLatestRadioProgram ? RadioListAdapter.this.context.getString(R.string.collectedRadioItemInfo, new Object[]{Integer.valueOf(radio.getProgramCount()), radio.getDJAliasNone()}) : RadioListAdapter.this.context.getString(R.string.createdRadioItemInfo, new Object[]{Integer.valueOf(radio.getProgramCount()), NeteaseMusicUtils.formatCount(radio.getSubCount())});
                this.radioInfo.setText(infoText);
                this.actionButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The subscribed flag computed above is passed to the menu factory along
                        // with the radio.
                        MusicActionDialog.show(RadioListAdapter.this.context, RadioListAdapter.this.getFormattedString(R.string.radioName, radio.getName()), BottomSheetMenuFactory.getRadioMenuItems(RadioListAdapter.this.context, showLatestRadioProgram, radio));
                    }
                });
                this.itemView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // newCount is the value at bind time. The item's count is zeroed first,
                        // and the host activity, which must be a CollectedRadioListActivity,
                        // refreshes the list. The server call then runs as a background task whose
                        // failures are only printed.
                        if (newCount > 0) {
                            radio.setNewProgramCount(0);
                            ((CollectedRadioListActivity) RadioListAdapter.this.context).refreshRadioList();
                            NeteaseAsyncTask.submit(new Runnable() {
                                public void run() {
                                    try {
                                        ApiClient.getInstance().clearNewProgramCount(radioId);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The detail screen opens whether or not there were new programs.
                        RadioDetailActivity.start(RadioListAdapter.this.context, radioId);
                    }
                });
            }
        }

        public int getViewType() {
            return 2;
        }
    }

    class SectionViewHolder implements RadioViewHolder {
        TextView sectionName;

        SectionViewHolder(View view) {
            this.sectionName = (TextView) view.findViewById(R.id.sectionName);
            // The section background follows night mode at creation time only.
            this.sectionName.setBackgroundColor(RadioListAdapter.this.context.getResources().getColor(NeteaseMusicUtils.isNightMode() ? R.color.nightYa : R.color.theme_color_common_section));
        }

        public void bind(int position) {
            // Position 0 is the created header; any other section position is treated as the
            // subscribed header, with counts read from the activity at bind time.
            if (position == 0) {
                this.sectionName.setText(RadioListAdapter.this.activityContext.getResources().getString(R.string.myCreatedRadio) + "(" + ((CollectedRadioListActivity) RadioListAdapter.this.activityContext).getCreatedRadioCount() + ")");
            } else {
                this.sectionName.setText(RadioListAdapter.this.activityContext.getResources().getString(R.string.mySubscribedRadio) + "(" + ((CollectedRadioListActivity) RadioListAdapter.this.activityContext).getSubscribedRadioCount() + ")");
            }
        }

        public int getViewType() {
            return 0;
        }
    }

    public RadioListAdapter(Context context) {
        super(context);
        this.activityContext = context;
    }

    public void setCreatedCount(int count) {
        this.createdCount = count;
    }

    public int getCreatedCount() {
        return this.createdCount;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public int getViewTypeCount() {
        // Three types: 0 is a section, 1 is the apply row and 2 is a radio row, matching the
        // values getItemViewType returns.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int i = 1;
        // The second header follows the created rows; when there are none, the apply row takes
        // their place, so the header sits at 2. With createdCount 0 the rows are header 0, apply
        // row 1 and header 2; with createdCount 3 the headers are at 0 and 4.
        if (position == 0 || position == (this.createdCount == 0 ? 1 : this.createdCount) + 1) {
            return 0;
        }
        // Only position 1 with no created radios stays type 1; every other non-header row is a
        // radio row.
        if (this.createdCount != 0 || position != 1) {
            i = 2;
        }
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioViewHolder holder = null;
        int viewType = getItemViewType(position);
        // A recycled view is reused only when its tag holds a holder of the same view type;
        // otherwise a new layout of the required type is inflated below.
        if (!(convertView == null || ((RadioViewHolder) convertView.getTag()) == null || ((RadioViewHolder) convertView.getTag()).getViewType() != viewType)) {
            holder = (RadioViewHolder) convertView.getTag();
            holder.bind(position);
            return convertView;
        }
        switch (viewType) {
            case 0:
                // Section and apply layouts are inflated without a parent, while radio rows get
                // the parent's layout params without being attached to it.
                convertView = LayoutInflater.from(this.context).inflate(R.layout.common_section, null);
                holder = new SectionViewHolder(convertView);
                convertView.setTag(holder);
                break;
            case 1:
                convertView = LayoutInflater.from(this.context).inflate(R.layout.apply_radio_item, null);
                holder = new ApplyRadioViewHolder(convertView);
                convertView.setTag(holder);
                break;
            case 2:
                convertView = LayoutInflater.from(this.context).inflate(R.layout.collected_radio_item, parent, false);
                holder = new CollectedRadioViewHolder(convertView);
                convertView.setTag(holder);
                break;
        }
        holder.bind(position);
        return convertView;
    }
}
