/*
 * Renders a ranked billboard list of radio programs and radio stations, one row per
 * RadioAndPrgSpotEntry. getView reuses or inflates a row and hands it to a BillboardViewHolder.
 * The holder styles the rank from the row position, fills either program or radio content
 * depending on the entry type, and wires a click. Clicking a program row builds the program
 * playlist with getPrograms and starts playback at the clicked program's index in that list.
 * Clicking a radio row opens the radio's detail screen.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.RadioAndPrgSpotEntry;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;

public class RadioBillboardAdapter extends BaseListAdapter<RadioAndPrgSpotEntry> {

    /**
     * Read once at construction and never updated by this class. bind reads it for the rank colors
     * and for the hot-level icon tint.
     */
    boolean nightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme();

    public RadioBillboardAdapter(Context context) {
        super(context);
    }

    /**
     * Programs in list order; entries without a program are skipped. The player receives the
     * number of program entries before the clicked row as the index into this list.
     */
    private ArrayList<Program> getPrograms() {
        ArrayList<Program> list = new ArrayList<Program>();
        if (getItems() != null) {
            for (RadioAndPrgSpotEntry e : getItems()) {
                if (e.getProgram() != null) {
                    list.add(e.getProgram());
                }
            }
        }
        return list;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BillboardViewHolder holder;
        // A recycled row is reused only if it already carries a holder. Otherwise the layout is
        // inflated and its holder is stored as the tag, so later calls skip the findViewById
        // lookups.
        if (convertView != null && convertView.getTag() != null) {
            holder = (BillboardViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.radio_billboard_toplist_item, null);
            holder = new BillboardViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder.bind(position);
        return convertView;
    }

    /**
     * Caches one row's child views and binds an entry to them. Rows are recycled, so bind has to
     * reset every view it touches in each state, or values from an earlier entry stay visible.
     */
    private class BillboardViewHolder {
        private View rootView;
        private TextView rankView;
        private TextView rankChangeView;
        private SimpleDraweeView avatarView;
        private TextView nameView;
        private TextView subNameView;
        private TextView hotLevelView;
        private View itemAreaView;
        private ImageView playIconView;
        /**
         * Bottom padding of the freshly inflated layout. It is kept so that a row once bound as
         * the last row can have its normal padding restored when it is reused mid-list.
         */
        private int bottomPadding;

        public BillboardViewHolder(View convertView) {
            this.rootView = convertView;
            bottomPadding = convertView.getPaddingBottom();
            rankView = (TextView) convertView.findViewById(R.id.rankNum);
            rankChangeView = (TextView) convertView.findViewById(R.id.rankChangeNum);
            // The rank-change text size is set once here, in pixels converted from 9.33dp, since
            // bind never changes it.
            rankChangeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(9.33f));

            avatarView = (SimpleDraweeView) convertView.findViewById(R.id.userImg);
            nameView = (TextView) convertView.findViewById(R.id.userName);
            subNameView = (TextView) convertView.findViewById(R.id.userSubName);
            hotLevelView = (TextView) convertView.findViewById(R.id.hotLevel);
            itemAreaView = convertView.findViewById(R.id.realItemArea);
            subNameView.setVisibility(View.VISIBLE);
            playIconView = (ImageView) convertView.findViewById(R.id.listCoverBillboardPlayIcon);
        }

        /**
         * Type 0 marks a program entry; bind treats any other value as a radio entry.
         */
        private int getItemType(int position) {
            return getItem(position).getType();
        }

        public void bind(final int position) {
            final int itemType = getItemType(position);

            //set padding for last item
            float density = context.getResources().getDisplayMetrics().density;
            // Only the final row gets a bottom padding of 12dp, scaled by screen density (24px at
            // density 2). Every other row gets the saved padding back, which matters when a former
            // last row is recycled elsewhere.
            if (position + 1 == getCount()) {
                rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), (int) (12 * density));
            } else {
                rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), bottomPadding);
            }

            //set item color
            int rank = position + 1;
            rankView.setText("" + rank);
            // Ranks 1 to 3 are bold at 22dp in the theme color, or a night color; the rest are
            // 15dp in a plain color. Both branches set boldness, size and color, so a recycled row
            // never keeps top-three styling.
            if (rank <= 3) {
                rankView.getPaint().setFakeBoldText(true);
                rankView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(22));
                rankView.setTextColor(nightMode ? context.getResources().getColor(R.color.nightY1) : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
            } else {
                rankView.getPaint().setFakeBoldText(false);
                rankView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(15));
                rankView.setTextColor(nightMode ? context.getResources().getColor(R.color.nightY6) : context.getResources().getColor(R.color.rankNumNomalColor));
            }

            // The hot-level icon is tinted only in night mode.
            if (nightMode) {
                ThemeUtils.tintDrawable(hotLevelView.getCompoundDrawables()[0], context.getResources().getColor(R.color.nightY6));
            }

            //set rank content
            if (itemType == 0) {
                final Program program = getItem(position).getProgram();
                final Radio radio = program != null ? program.getRadio() : null;

                // A program row is filled only when both the program and its radio exist;
                // otherwise every view is cleared in the else branch.
                if (program != null && radio != null) {
                    //set rank change
                    if (program.getLastRank() != -1) {
                        // A positive change means the entry climbed. Last rank 5 and current rank
                        // 2 give 3, shown with the up icon. Last rank 2 and current rank 5 give
                        // -3, shown as 3 with the down icon. Equal ranks show 0 with the stop
                        // icon.
                        int change = program.getLastRank() - rank;
                        if (change == 0) {
                            rankChangeView.setText("0");
                            rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_stop, 0, 0, 0);
                        } else if (change < 0) {
                            rankChangeView.setText("" + (-change));
                            rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_down, 0, 0, 0);
                        } else {
                            rankChangeView.setText("" + change);
                            rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_up, 0, 0, 0);
                        }
                    } else {
                        // 新上榜单曲
                        rankChangeView.setText("");
                        // The new marker goes in the right-hand drawable slot while arrows use the
                        // left one. Setting all four slots also clears any arrow left on a
                        // recycled row.
                        rankChangeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_icn_new, 0);
                    }

                    playIconView.setVisibility(View.VISIBLE);

                    //set rcmds text
                    FrescoImageHelper.setImage(avatarView, ImageUrlUtils.getThumbnailUrlNoQuality(program.getCoverUrl(), NeteaseMusicUtils.dpToPx(70), NeteaseMusicUtils.dpToPx(70)));
                    nameView.setText(program.getName());
                    subNameView.setText(radio.getName());
                    hotLevelView.setText("" + program.getScore());

                    itemAreaView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogWriter.logEvent("c4632");

                            //play all program
                            ArrayList<Program> list = getPrograms();
                            int index = 0;
                            for (int i = 0; i < position; i++) {
                                if (getItem(i).getProgram() != null) {
                                    index++;
                                }
                            }
                            PlayerActivityBase.playProgramList(context, list, index, new PlayExtraInfo(0, NeteaseMusicApplication.getInstance().getString(R.string.playSourceProgramBillboard), 23, null, "toplist"), false);
                        }
                    });
                } else {
                    // Clearing every field and the click listener keeps a recycled row from
                    // showing or reacting to an earlier entry's program.
                    rankChangeView.setText("");
                    rankChangeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    playIconView.setVisibility(View.GONE);
                    avatarView.setImageURI((Uri) null);
                    nameView.setText("");
                    subNameView.setText("");
                    hotLevelView.setText("");
                    itemAreaView.setOnClickListener(null);
                }
            } else {
                // Non-program entries are bound from their radio, using the same rank-change rules
                // applied to the radio's last rank.
                final Radio radio = getItem(position).getRadio();
                if (radio != null) {
                    //set rank change
                    if (radio.getLastRank() != -1) {
                        int change = radio.getLastRank() - rank;
                        if (change == 0) {
                            rankChangeView.setText("0");
                            rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_stop, 0, 0, 0);
                        } else if (change < 0) {
                            rankChangeView.setText("" + (-change));
                            rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_down, 0, 0, 0);
                        } else {
                            rankChangeView.setText("" + change);
                            rankChangeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_up, 0, 0, 0);
                        }
                    } else {
                        // 新上榜电台
                        rankChangeView.setText("");
                        rankChangeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_icn_new, 0);
                    }

                    //set rcmds text
                    FrescoImageHelper.setImage(avatarView, ImageUrlUtils.getThumbnailUrlNoQuality(radio.getPicUrl(), NeteaseMusicUtils.dpToPx(70), NeteaseMusicUtils.dpToPx(70)));
                    nameView.setText(radio.getName());
                    subNameView.setText(radio.getDJAliasNone());
                    hotLevelView.setText("" + radio.getScore());
                    // Radio rows hide the play icon; their click opens details instead of starting
                    // playback.
                    playIconView.setVisibility(View.GONE);

                    itemAreaView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Type 1 logs one event and every other non-program type logs another,
                            // so the two radio entry kinds are logged separately.
                            if (itemType == 1) {
                                LogWriter.logEvent("c4635");
                            } else {
                                LogWriter.logEvent("c4637");
                            }

                            RadioDetailActivity.launch(context, radio);
                        }
                    });
                }
            }
        }
    }
}
