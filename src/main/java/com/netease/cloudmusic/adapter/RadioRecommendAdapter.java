/*
 * Shows groups of radio recommendations as list rows of four kinds: a section title, a single
 * program, a row of three recommended radios and a row of two hot radios. Each group's getType
 * selects the row kind. getView inflates the matching layout once, wraps it in a RecommendHolder
 * and keeps that holder in the view's tag. RecommendHolder.bindView then routes each bind to the
 * title, program or per-cell radio holders, which read their data back through getItem,
 * getProgramAt and getRadioAt. Clicks log an event with the row's position and then start playback
 * or open the radio's detail screen.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.NewRadioAndProgramGroup;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeRelativeLayout;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class RadioRecommendAdapter extends BaseListAdapter<NewRadioAndProgramGroup> {
    /**
     * Only the length is read, giving four view types, so each group's getType must be 0 to 3.
     */
    private static final int[] viewTypes = {0, 2, 1, 3};
    public RadioRecommendAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypes.length;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
       // The group's own type decides the layout, so it must stay within the range counted by
       // getViewTypeCount.
       return items.get(position).getType();

    }

    /**
     * posInBlock must be below the size of the group's spot list. A null slot yields null, which
     * bindView uses to hide that cell.
     */
    public Radio getRadioAt(int position, int posInBlock) {
        if(getItem(position).getRadioAndProgramSpotList().get(posInBlock) != null) return getItem(position).getRadioAndProgramSpotList().get(posInBlock).getRadio();
        else return null;
    }

    /**
     * bindView treats a null result as a group with no program and hides the program row.
     */
    public Program getProgramAt(int position){
        return getItem(position).getHotspotEntry().getProgram();
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        RecommendHolder holder;
        int type = getItemViewType(position);
        // A recycled view keeps its holder. Views come back only to rows of the same type, so the
        // holder's sub-holders match the row being bound.
        if (view != null && (RecommendHolder)view.getTag() != null) {
            holder = (RecommendHolder) view.getTag();
        }else{
            switch (type){
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.main_page_radio_title_view, null);
                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.program_rcmd_item, null);
                    break;
                case 2:
                    view = LayoutInflater.from(context).inflate(R.layout.find_radio_rcmd_list_3item, null);
                    break;
                case 3:
                    view = LayoutInflater.from(context).inflate(R.layout.find_radio_rcmd_list_2item, null);
                    break;
                default:
                break;
            }

            // The holder builds only the sub-holders that this row type needs.
            holder = new RecommendHolder(view, getItemViewType(position));
            view.setTag(holder);
        }
        try {
            holder.bindView(view, position);
        }catch (NullPointerException e){
            throw e;
        }
        return view;
    }

    class ProgramViewHolder{
        private CustomThemeRelativeLayout containerView;
        protected TextView nameView;
        protected TextView infoView;
        protected SimpleDraweeView coverView;

        public ProgramViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.programRcmdName);
            infoView = (TextView) view.findViewById(R.id.programRcmdInfo);
            coverView= (SimpleDraweeView) view.findViewById(R.id.programRcmdCover);
            containerView = (CustomThemeRelativeLayout) view.findViewById(R.id.programRcmdContainer);
        }

        public void bind(final Program program, final int position){
            nameView.setText(program.getName());
            infoView.setText(program.getReason());
            FrescoImageHelper.setImage(coverView, program.getCoverUrl());
            // Set back to visible because a recycled row may have been hidden when its previous
            // group had no program.
            containerView.setVisibility(View.VISIBLE);
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("c464");
                    // The logged position is the adapter row index of this program row.
                    LogWriter.logWithArgs("click", new Object[]{"page", "recommendfamous", "type", "recommendprogram", "id", "" + program.getId(), "position", "" + position});
                    // Plays the program with extra info carrying its radio's id and the same page
                    // name used in the click log.
                    PlayControlActivity.playProgram(context, program, new PlayExtraInfo(
                            program.getRadio().getRadioId(),
                            null,
                            104,
                            null,
                            "recommendfamous"
                    ));
                }
            });
        }
    }

    private class HotRadioViewHolder{
        private SimpleDraweeView coverView;
        private TextView nameView;
        private TextView bookedView;
        private View rootView;

        public HotRadioViewHolder(View view) {
            rootView = view;
            coverView = (SimpleDraweeView) view.findViewById(R.id.hotRadioCover);
            // The cover is a square whose side is half of the screen width less 30dp. On a 1080px
            // screen where 30dp is 90px, that gives (1080 - 90) / 2 = 495px.
            coverView.getLayoutParams().height = (NeteaseMusicUtils.getScreenWidth(context) - NeteaseMusicUtils.dpToPx(30.0f))/2;
            coverView.getLayoutParams().width = (NeteaseMusicUtils.getScreenWidth(context) - NeteaseMusicUtils.dpToPx(30.0f))/2;
            nameView = (TextView) view.findViewById(R.id.hotRadioName);
            bookedView = (TextView) view.findViewById(R.id.hotRadioBookedNumber);
        }

        public void bind(final Radio radio, final int position, final int posInBlock ){
            // A null radio hides the whole cell. The hot row binds every slot without checking, so
            // this is where empty slots are handled.
            if(radio == null) {
                rootView.setVisibility(View.GONE);
                return;
            }
            rootView.setVisibility(View.VISIBLE);
            // The subscriber count is formatted and inserted into the hot-radio booked string.
            bookedView.setText(context.getString(R.string.hotRadioBook, NeteaseMusicUtils.formatCount(radio.getSubCount())));
            nameView.setText(radio.getName());
            FrescoImageHelper.setImage(coverView, radio.getPicUrl());
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For the row at position 10, the second cell (posInBlock 1) logs 1 + 1 + (10
                    // - 9) * 2 = 4.
                    LogWriter.logEvent("c466");
                    // 1-based position across the hot radio rows, two radios per row
                    LogWriter.logWithArgs("click", new Object[]{"page", "recommendfamous", "type", "hotradio", "id", "" + radio.getRadioId(), "position", "" + (posInBlock + 1 + (position - 9) * 2)});
                    RadioDetailActivity.start(context, radio);
                }
            });
        }
    }

    private class RcmdRadioViewHolder{
        private SimpleDraweeView coverView;
        private TextView nameView;
        private View rootView;

        public RcmdRadioViewHolder(View view) {
            rootView = view;
            coverView = (SimpleDraweeView) view.findViewById(R.id.rcmdRadioCover);
            // The cover is a square whose side is a third of the screen width less 40dp. With 40dp
            // as 120px on a 1080px screen, that gives 320px.
            coverView.getLayoutParams().width = (NeteaseMusicUtils.getScreenWidth(context) - NeteaseMusicUtils.dpToPx(40.0f))/3;
            coverView.getLayoutParams().height = (NeteaseMusicUtils.getScreenWidth(context) - NeteaseMusicUtils.dpToPx(40.0f))/3;
            nameView = (TextView) view.findViewById(R.id.rcmdRadioName);
        }

        public void bind(final Radio radio, final int position, final int posInBlock ){
            // radio must not be null here, because bindView hides null cells before calling.
            // Visibility is reset because a recycled cell may have been hidden.
            rootView.setVisibility(View.VISIBLE);
            FrescoImageHelper.setImage(coverView, radio.getPicUrl());
            nameView.setText(radio.getCopyWriter());
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For the row at position 7, the third cell (posInBlock 2) logs 2 + 1 + (7 -
                    // 6) * 3 = 6.
                    LogWriter.logEvent("c465");
                    // 1-based position across the recommended radio rows, three radios per row
                    LogWriter.logWithArgs("click", new Object[]{"page", "recommendfamous", "type", "recommentradio", "id", "" + radio.getRadioId(), "position", "" + (posInBlock + 1 + (position - 6) * 3)});
                    RadioDetailActivity.start(context, radio);
                }
            });
        }
    }

    private class TitleViewHolder {
        private ImageView labelIcon;
        private TextView titleView;
        private View headerLine;
        private View rootView;

        public TitleViewHolder(View view) {
            rootView = view;
            labelIcon = (ImageView) view.findViewById(R.id.titleLabel);
            titleView = (TextView) view.findViewById(R.id.mainPagerRadioTitle);
            headerLine = view.findViewById(R.id.mainPagerRadioTitleHeaderLine);
        }

        private void bind(int position){
            NewRadioAndProgramGroup group = getItem(position);
            // titleType chooses the padding style and is separate from the group's view type.
            int type = group.getTitleType();
            titleView.setText(group.getTitle());

            // Title types 1 to 3 each set their own padding and header line visibility. Any other
            // type leaves whatever padding and line a recycled view kept from its last bind.
            switch (type){
                case 1:
                    // Type 1 adds 27dp above the row and 8dp below the title text and the icon,
                    // and shows the header line.
                    rootView.setPadding(rootView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(27.0f), rootView.getPaddingRight(), 0);
                    titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(), rootView.getPaddingRight(), NeteaseMusicUtils.dpToPx(8.0f));
                    labelIcon.setPadding(labelIcon.getPaddingLeft(), labelIcon.getPaddingTop(), labelIcon.getPaddingRight(), NeteaseMusicUtils.dpToPx(8.0f));
                    headerLine.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), NeteaseMusicUtils.dpToPx(8.0f));
                    headerLine.setVisibility(View.GONE);
                    break;
                case 3:
                    rootView.setPadding(rootView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(14.0f), rootView.getPaddingRight(), NeteaseMusicUtils.dpToPx(0.0f));
                    headerLine.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds sub-holders for one row kind only; the fields for the other kinds stay null or empty.
     */
    private class RecommendHolder{
        private TitleViewHolder titleHolder;
        private List<RcmdRadioViewHolder> rcmdRadioHolders = new ArrayList<>();
        private List<HotRadioViewHolder> hotRadioHolders = new ArrayList<>();
        private ProgramViewHolder programHolder;

        public RecommendHolder(View view, int type) {
            switch (type){
                case 0:
                    titleHolder = new TitleViewHolder(view);
                    break;
                case 1:
                    programHolder = new ProgramViewHolder(view);
                    break;
                case 2:
                    rcmdRadioHolders.add(new RcmdRadioViewHolder(view.findViewById(R.id.rcmdRadioItem1)));
                    rcmdRadioHolders.add(new RcmdRadioViewHolder(view.findViewById(R.id.rcmdRadioItem2)));
                    rcmdRadioHolders.add(new RcmdRadioViewHolder(view.findViewById(R.id.rcmdRadioItem3)));
                    break;
                case 3:
                    hotRadioHolders.add(new HotRadioViewHolder(view.findViewById(R.id.hotRadioItem1)));
                    hotRadioHolders.add(new HotRadioViewHolder(view.findViewById(R.id.hotRadioItem2)));
                // Type 3 falls through into default, which adds nothing.
                default:
                    break;
            }
        }

        public void bindView(View view, int position){
            // Switches on the type of the row being bound. This matches the holder's build type
            // because views are reused only within the same type.
            switch (getItemViewType(position)){
                case 0:
                    titleHolder.bind(position);
                    break;
                case 1:
                    // Created here if it is missing, so the program branch still works if the
                    // holder was built without one.
                    if (programHolder == null) {
                        programHolder = new ProgramViewHolder(view);
                    }
                    // Binds when the group holds a program, otherwise hides the container.
                    if(getProgramAt(position) != null) {
                        programHolder.bind(getProgramAt(position),position);
                    } else {
                        programHolder.containerView.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // Loops over the three cells. Null slots are hidden rather than bound.
                    for(int i = 0; i < rcmdRadioHolders.size(); i++){
                        if(getRadioAt(position, i) != null) rcmdRadioHolders.get(i).bind(getRadioAt(position, i), position, i);
                        else rcmdRadioHolders.get(i).rootView.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    // Hot cells are bound without a null check because HotRadioViewHolder.bind
                    // hides a null radio itself.
                    for(int i = 0; i < hotRadioHolders.size(); i++){
                        hotRadioHolders.get(i).bind(getRadioAt(position, i), position, i);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
