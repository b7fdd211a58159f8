/*
 * Shows playlist tags in rows grouped by category, and tracks which tag names the user has
 * selected. Each TagsEntry is one row. Type 0 starts a category with a title and up to six tag
 * slots, and type 1 continues it with up to four slots. A TagRowHolder built per row view creates
 * one TagHolder per slot, and binding marks each slot selected when its name is in selectedTags. A
 * tag click toggles the name in that shared list, reports to the TagSelectListener, and calls
 * notifyDataSetChanged so every row redraws its selection. Clicks allow at most three selections,
 * while setSelectedTags accepts up to six.
 */
package com.netease.cloudmusic.adapter;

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
import com.netease.cloudmusic.theme.drawable.ThemeStateListDrawable;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassificationTagAdapter extends BaseListAdapter<TagsEntry> {
    /**
     * Its length, 2, is the view type count. Each TagsEntry.getViewType must return 0 or 1.
     */
    protected static int[] VIEW_TYPES = new int[]{
            0, 1
    };
    /**
     * Both sizes are already in pixels and are applied with COMPLEX_UNIT_PX. The smaller one is
     * used only for the tag whose name equals bossaNovaName.
     */
    private final int normalTextSize = NeteaseMusicUtils.dpToPx(13.3f);
    private final int highlightTextSize = NeteaseMusicUtils.dpToPx(11f);
    private final String bossaNovaName = NeteaseMusicApplication.getInstance().getString(R.string.bossaNova);
    /**
     * Holds tag names rather than Tag objects, so tags with equal names in different categories
     * are selected together.
     */
    List<String> selectedTags = new ArrayList<String>();
    private TagSelectListener listener;

    public ClassificationTagAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES.length;
    }

    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    private Tag getTag(int row, int column) {
        return getItem(row).getTags().get(column);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TagRowHolder holder = null;
        // Only a null view is inflated anew. A recycled view keeps the tag holders sized for the
        // row it was first built for.
        if (view == null) {
            if (getItemViewType(position) == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.find_classification_title_tag_item, null);
            } else if (getItemViewType(position) == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.find_classification_rest_tag_item, null);
            }
            holder = new TagRowHolder(view, position);
            view.setTag(holder);
        } else {
            holder = (TagRowHolder) view.getTag();
        }
        if (position == getItems().size() - 1) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingLeft());
        }
        holder.bind(view, position);

        return view;
    }

    /**
     * Maps a row type and a slot index to a slot view id: 0 to 5 for title rows, 0 to 3 for
     * continuation rows. Any other combination returns 0.
     */
    private int getTagViewId(int viewType, int tagIndex) {
        int viewId = 0;
        if (viewType == 0) {
            switch (tagIndex) {
                case 0:
                    viewId = R.id.tag1Item;
                    break;
                case 1:
                    viewId = R.id.tag2Item;
                    break;
                case 2:
                    viewId = R.id.tag3Item;
                    break;
                case 3:
                    viewId = R.id.tag4Item;
                    break;
                case 4:
                    viewId = R.id.tag5Item;
                    break;
                case 5:
                    viewId = R.id.tag6Item;
                    break;
            }
        } else if (viewType == 1) {
            switch (tagIndex) {
                case 0:
                    viewId = R.id.restTag1Item;
                    break;
                case 1:
                    viewId = R.id.restTag2Item;
                    break;
                case 2:
                    viewId = R.id.restTag3Item;
                    break;
                case 3:
                    viewId = R.id.restTag4Item;
                    break;
            }
        }
        return viewId;
    }

    /**
     * 标签类别 - 标题
     */
    private class CategoryHolder {
        private TextView nameView;
        private ImageView iconView;

        private CategoryHolder(View root) {
            nameView = (TextView) root.findViewById(R.id.classificationNameTv);
            int themeColor = NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();
            // Uses the theme colour at alpha 204 out of 255, about 80% opacity.
            nameView.setTextColor(Color.argb(204, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor)));
            iconView = (ImageView) root.findViewById(R.id.classificationNameImg);
        }

        private void bindCategory(int position) {
            String category = getItem(position).getCategory();
            nameView.setText(category);
            // Picks the icon by comparing the category text with localized string resources. A
            // category that matches none of them falls back to the scene icon.
            if (context.getString(R.string.tagLanguage).equals(category)) {
                iconView.setImageResource(R.drawable.list_slt_icn_language);
            } else if (context.getString(R.string.tagStyle).equals(category)) {
                iconView.setImageResource(R.drawable.list_slt_icn_style);
            } else if (context.getString(R.string.tagEmotiom).equals(category)) {
                iconView.setImageResource(R.drawable.list_slt_icn_emotion);
            } else if (context.getString(R.string.tagSence).equals(category)) {
                iconView.setImageResource(R.drawable.list_slt_icn_scene);
            } else if (context.getString(R.string.tagTheme).equals(category)) {
                iconView.setImageResource(R.drawable.list_slt_icn_theme);
            } else {
                iconView.setImageResource(R.drawable.list_slt_icn_scene);
            }
        }
    }

    /**
     * tag布局 每个tag对应一个
     */
    private class TagHolder {
        private TextView nameView;
        private View rootView;
        private View container;

        private TagHolder(View root) {
            rootView = root;
            nameView = (TextView) root.findViewById(R.id.tagNameTv);
            container = root.findViewById(R.id.tagItemContainer);
        }

        private void bindTag(final Tag tag) {
            // A null tag makes the slot INVISIBLE rather than GONE, so the remaining slots keep
            // their column positions.
            if (tag == null) {
                rootView.setVisibility(View.INVISIBLE);
            } else {
                rootView.setVisibility(View.VISIBLE);
                // A new state drawable is built on each bind. The extra state set covers
                // selected-but-not-pressed.
                StateListDrawable tagDrawable = NeteaseMusicUtils.createStateListDrawable(context, R.drawable.list_slt_tag,
                        R.drawable.list_slt_tag_prs, 0, 0,
                        R.drawable.list_slt_tag_slted, true);
                ((ThemeStateListDrawable) tagDrawable).addStateSets(new int[][]{
                        {android.R.attr.state_selected, -android.R.attr.state_pressed}
                });
                container.setBackgroundDrawable(tagDrawable);
                container.setSelected(selectedTags.contains(tag.getName()));
                nameView.setText(tag.getName());

                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, !bossaNovaName.equals(tag.getName()) ? normalTextSize : highlightTextSize);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: with three names already selected, clicking a fourth unselected
                        // tag leaves the list unchanged and calls onMaxSelected, then
                        // onSelectionChanged. Clicking a selected tag always removes it.
                        if (selectedTags.contains(tag.getName())) {
                            selectedTags.remove(tag.getName());
                        } else {
                            // 最多选中3个
                            if (selectedTags.size() < 3) {
                                selectedTags.add(tag.getName());
                            } else {
                                // 触发一个选择超过3个的回调
                                if (listener != null) {
                                    listener.onMaxSelected();
                                }
                            }
                        }

                        // onSelectionChanged fires on every click, including one refused by the
                        // limit.
                        if (listener != null) {
                            listener.onSelectionChanged();
                        }
                        // Rebinding every row is how the selected state on other visible slots is
                        // refreshed.
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * 以行为单位处理要显示的tag
     */
    private class TagRowHolder {
        private CategoryHolder categoryHolder;
        private List<TagHolder> tagHolders = new ArrayList<TagHolder>();

        public TagRowHolder(View root, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                categoryHolder = new CategoryHolder(root);
            }
            // The slot count is fixed from the row at construction time. When a reused view later
            // gets a row with fewer tags, the extra slots are bound with null and hidden.
            for (int j = 0; j < getItem(position).getTags().size(); j++) {
                tagHolders.add(new TagHolder(root.findViewById(getTagViewId(viewType, j))));
            }
        }

        public void bind(View root, int position) {
            if (getItemViewType(position) == 0) {
                // Title rows get a 13dp top padding, and a zero bottom padding unless they are the
                // last row.
                root.setPadding(root.getPaddingLeft(), NeteaseMusicUtils.dpToPx(13f), root.getPaddingRight(),
                        position == (getItems().size() - 1) ? root.getPaddingBottom() : 0);
                categoryHolder.bindCategory(position);
            }
            // Continuation rows other than the last one lose their vertical padding, so they sit
            // flush with the row above.
            if (getItemViewType(position) == 1 && position != (getItems().size() - 1)) {
                root.setPadding(root.getPaddingLeft(), 0, root.getPaddingRight(), 0);
            }
            for (int j = 0; j < tagHolders.size(); j++) {
                TagHolder tagHolder = tagHolders.get(j);
                Tag tag = j < getItem(position).getTags().size() ? getTag(position, j) : null;
                tagHolder.bindTag(tag);
            }
        }
    }

    /**
     * Copies the given names into the adapter's own list, and treats null as "select nothing".
     * Example: 8 names are cut to the first 6 by removing index 7 and then index 6, from the end
     * so earlier indices do not shift.
     */
    public void setSelectedTags(List<String> selectedTags) {
        this.selectedTags.clear();
        if (selectedTags != null) {
            this.selectedTags.addAll(selectedTags);
            if (this.selectedTags.size() > 6) {
                // keep only the first 6 tags
                for (int i = this.selectedTags.size() - 1; i >= 6; i--) {
                    this.selectedTags.remove(i);
                }
            }
        }
        // The listener is told about the change even when the list was only cleared.
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter the selection the rows show.
     */
    public List<String> getSelectedTags() {
        return selectedTags;
    }

    public int getSelectedCount() {
        return selectedTags == null ? 0 : selectedTags.size();
    }

    public void setListener(TagSelectListener listener) {
        this.listener = listener;
    }

    public interface TagSelectListener {
        void onSelectionChanged();

        void onMaxSelected();
    }
}
