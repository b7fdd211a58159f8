/*
 * Lays out tag entries as list rows of three view types, chosen by each entry's getViewType. Only
 * type 0 rows also show a category name and icon. getView inflates the layout for the type the
 * first time and keeps a TagRowViewHolder in the view's tag. That holder creates one TagViewHolder
 * per tag and uses getTagViewId to find each slot in the row layout. A tag is shown as selected
 * when it equals the first of the recent tags read from the session. Tapping a tag saves it as
 * recent, refreshes the list and finishes the host activity.
 */
package com.netease.cloudmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Tag;
import com.netease.cloudmusic.meta.virtual.TagsEntry;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.drawable.ThemeStateListDrawable;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class TagsAdapter extends BaseListAdapter<TagsEntry> {
    public static final int[] viewTypes = {0,1,2};
    /**
     * Read from the session once, when the adapter is constructed.
     */
    List<Tag> recentTags = (List<Tag>) SessionManager.getInstance().get("recentTags");
    /**
     * Pixel sizes applied with COMPLEX_UNIT_PX. The smaller one is used only for the tag whose
     * name equals bossaNovaLabel.
     */
    private final int titleTextSize = NeteaseMusicUtils.dpToPx(13.3f);
    private final int restTextSize = NeteaseMusicUtils.dpToPx(11f);
    private final String bossaNovaLabel = NeteaseMusicApplication.getInstance().getString(R.string.bossaNova);

    public TagsAdapter(Context context){
        super(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Must be 0, 1 or 2 to fit the three types counted from viewTypes.
        return getItem(position).getViewType();
    }

    private Tag getTagAt(int position ,int posInBlock){
        // posInBlock must be below the entry's tag count. Entries may hold null tags, and
        // TagViewHolder.bind hides those.
        return getItem(position).getTags().get(posInBlock);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TagRowViewHolder rowViewHolder;
        // Inflation happens only for a new view. A recycled view reuses its holder, whose slot
        // count was fixed by the row it was first built for.
        if(view == null){
            if (getItemViewType(position) == 0)
                view = LayoutInflater.from(context).inflate(R.layout.find_classification_title_tag_item, null);
            else if(getItemViewType(position) == 1)
                view = LayoutInflater.from(context).inflate(R.layout.find_classification_rest_tag_item, null);
            else if(getItemViewType(position) == 2)
                view = LayoutInflater.from(context).inflate(R.layout.find_classification_total_tag_inner_item,null);
            rowViewHolder = new TagRowViewHolder(view, position);
            view.setTag(rowViewHolder);
        }else{
            rowViewHolder = (TagRowViewHolder) view.getTag();
        }
        // The last row gets a bottom padding equal to its left padding. Every other row is reset
        // to the bottom padding saved at inflation, because a recycled view may still carry the
        // last-row value.
        if (position == (getItems().size() - 1)){
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingLeft());
        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), rowViewHolder.bottomPadding);
        }
        rowViewHolder.bind(view, position);
        return view;
    }

    /**
     * Any other type or slot gives 0. Type 0 rows have six slots and type 1 rows have four.
     */
    private int getTagViewId(int type, int posInBlock){ //type = 0或1,0代表分类标签，1代表其他标签.posInBlock即该标签在一行的从左到右的第几个.
        int id = 0;
        if(type == 0){
            switch (posInBlock){
                case 0:
                    id = R.id.tag1Item;
                    break;
                case 1:
                    id = R.id.tag2Item;
                    break;
                case 2:
                    id = R.id.tag3Item;
                    break;
                case 3:
                    id = R.id.tag4Item;
                    break;
                case 4:
                    id = R.id.tag5Item;
                    break;
                case 5:
                    id = R.id.tag6Item;
                    break;
                default:
                    break;
            }
        }
        else if(type == 1){
            switch (posInBlock){
                case 0:
                    id = R.id.restTag1Item;
                    break;
                case 1:
                    id = R.id.restTag2Item;
                    break;
                case 2:
                    id = R.id.restTag3Item;
                    break;
                case 3:
                    id = R.id.restTag4Item;
                    break;
                default:
                    break;
            }
        }
        return id;
    }

    private class TagRowViewHolder{
        private CategoryViewHolder categoryHolder;
        private List<TagViewHolder> tagHolders =  new ArrayList<>();
        private int bottomPadding;

        public TagRowViewHolder(View view, int position) {
            int type = getItemViewType(position);
            // Saved before any bind changes it, so getView can restore it when the view is reused.
            bottomPadding = view.getPaddingBottom();
            if (type == 0){
                categoryHolder = new CategoryViewHolder(view);
            }
            for(int i = 0; i < getItem(position).getTags().size(); i++){
                // Type 2 rows use the whole view as the tag view for every slot. Other types look
                // up each slot by id, so a row's tag count must not exceed the slots for its type.
                tagHolders.add(new TagViewHolder(type == 2 ? view : view.findViewById(getTagViewId(type, i))));
            }
        }

        public void bind(View view, int position){
            if(getItemViewType(position) == 0){
                categoryHolder.bindCategory(position);
            }
            if((getItemViewType(position) == 1) && (position != (getItems().size() - 1))){
                // Runs after getView has set the bottom padding, so non-last type 1 rows end with
                // -0.5dp top and bottom padding instead.
                view.setPadding(view.getPaddingLeft(), NeteaseMusicUtils.dpToPx(-0.5f), view.getPaddingRight(), NeteaseMusicUtils.dpToPx(-0.5f));
            }
            for(int i = 0; i < tagHolders.size(); i++){
                // Loops over the holders made at inflation, so the entry being bound must hold at
                // least that many tags.
                tagHolders.get(i).bind(getTagAt(position, i));
            }
        }
    }

    private class CategoryViewHolder{
        private TextView nameView;
        private ImageView iconView;

        private CategoryViewHolder(View view){
            nameView = (TextView) view.findViewById(R.id.classificationNameTv);
            int color = NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();
            // Uses the theme colour at alpha 204 out of 255, about 80% opaque.
            nameView.setTextColor(Color.argb(204, Color.red(color), Color.green(color), Color.blue(color)));
            iconView = (ImageView)view.findViewById(R.id.classificationNameImg);
        }

        private void bindCategory(int position){
            String category = getItem(position).getCategory();
            nameView.setText(category);
            // A category that matches none of the five strings falls back to the scene icon.
            if(context.getString(R.string.tagLanguage).equals(category)) iconView.setImageResource(R.drawable.list_slt_icn_language);
            else if(context.getString(R.string.tagStyle).equals(category)) iconView.setImageResource(R.drawable.list_slt_icn_style);
            else if(context.getString(R.string.tagEmotiom).equals(category)) iconView.setImageResource(R.drawable.list_slt_icn_emotion);
            else if(context.getString(R.string.tagSence).equals(category)) iconView.setImageResource(R.drawable.list_slt_icn_scene);
            else if(context.getString(R.string.tagTheme).equals(category)) iconView.setImageResource(R.drawable.list_slt_icn_theme);
            else iconView.setImageResource(R.drawable.list_slt_icn_scene);
        }
    }

    private class TagViewHolder {
        private TextView nameView;
        private ImageView hotIcon;
        private View containerView;
        private View rootView;

        private TagViewHolder(View view){
            rootView = view;
            nameView = (TextView) view.findViewById(R.id.tagNameTv);
            containerView = view.findViewById(R.id.tagItemContainer);
            StateListDrawable drawable = NeteaseMusicUtils.createStateListDrawable(context, R.drawable.list_slt_tag, R.drawable.list_slt_tag_prs, 0, 0, R.drawable.list_slt_tag_slted, true);
            ((ThemeStateListDrawable) drawable).addStateSets(new int[][]{{android.R.attr.state_selected, -android.R.attr.state_pressed}});
            containerView.setBackgroundDrawable(drawable);
            hotIcon = (ImageView) view.findViewById(R.id.playlistClassIsHotSpIcon);
        }

        private void bind(final Tag tag) {
            if (tag == null){
                // INVISIBLE rather than GONE keeps the empty slot's space in the row.
                rootView.setVisibility(View.INVISIBLE);
                return;
            }else{
                rootView.setVisibility(View.VISIBLE);
                // When there are no recent tags, the selected state is left as the recycled view
                // had it.
                if (recentTags != null){
                    containerView.setSelected(recentTags.get(0) != null && recentTags.get(0).equals(tag));
                }
            }
            nameView.setText(tag.getName());
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bossaNovaLabel.equals(tag.getName()) ? restTextSize : titleTextSize);
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("c713");
                    // Saves the tag as recent, marks it selected, refreshes the list and then
                    // finishes the host, so context must be an Activity.
                    NeteaseMusicUtils.saveRecentTag(tag);
                    containerView.setSelected(true);
                    notifyDataSetChanged();
                    ((Activity)context).finish();
                }
            });
            // Not every layout has the hot icon view, hence the null check.
            if(hotIcon != null) hotIcon.setVisibility(tag.isHotQuality() ? View.VISIBLE : View.GONE);
        }
    }
}
