/*
 * Backs a MaterialDialog list with ChoiceItem rows and tracks which row positions are checked,
 * drawing a check toggle on those rows. The checked positions live in selectedIndices, which stays
 * null until something is selected. select() either replaces it with one position (single-choice)
 * or toggles a position (multi-choice), and each change calls notifyDataSetChanged so getView
 * rebinds every visible row through ViewHolder. ItemSelectListener is the dialog callback that
 * turns a tapped row into a select() call on whichever ChoiceListAdapter the dialog's list view
 * holds at that moment.
 */
package com.netease.cloudmusic.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ListCallback;
import com.afollestad.materialdialogs.internal.MDAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;

public class ChoiceListAdapter extends BaseListAdapter<ChoiceItem> 
    implements MDAdapter {
    
    /**
     * Row positions currently checked. Null and empty differ in bind(): null restores the layout's
     * own check-icon visibility, while an empty list hides the icon on every row.
     */
    private ArrayList<Integer> selectedIndices;
    private MaterialDialog dialog;
    /**
     * Read only by select(). False makes each select() replace the selection with one position;
     * true makes it toggle the given position in or out.
     */
    private boolean multiChoice = false;

    public void setMultiChoice(boolean multiChoice) {
        this.multiChoice = multiChoice;
    }
    
    public ChoiceListAdapter(Context context) {
        super(context);
    }
    
    public ChoiceListAdapter(Context context, int defaultSelectedIndex) {
        super(context);
        // Runs before any row exists, so the position is stored ahead of the rows that will later
        // use it; -1 leaves selectedIndices null. The toggle is used directly here, so multiChoice
        // has no effect on this first value.
        toggleIndex(Integer.valueOf(defaultSelectedIndex));
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are plain row positions, the same numbers kept in selectedIndices.
        return position;
    }

    /**
     * In single-choice mode the list is reused and cleared so it ends holding just index; e.g. [2]
     * then select(5) gives [5]. In multi-choice mode [2] then select(2) gives an empty list, which
     * bind() shows as every check hidden rather than the layout default.
     */
    public void select(Integer index) {
        if (multiChoice) {
            toggleIndex(index);
        } else {
            if (selectedIndices != null) {
                selectedIndices.clear();
            } else {
                selectedIndices = new ArrayList<>(1);
            }
            selectedIndices.add(index);
        }
        notifyDataSetChanged();
    }

    /** Marks only the given row, or none for -1. */
    public void setCheckedIndex(Integer index) {
        // Dropping the list first means toggleIndex builds a new one, so earlier checks are
        // forgotten in either mode; for -1 the list stays null and rows fall back to the layout's
        // visibility.
        selectedIndices = null;
        toggleIndex(index);
        notifyDataSetChanged();
    }

    /**
     * add and addItem both go to BaseListAdapter's add2, the same call buildListDialog makes.
     */
    public void add(ChoiceItem item) {
        add2(item);
    }

    public void addItem(ChoiceItem item) {
        add2(item);
    }

    public ArrayList<Integer> getSelectedIndices() {
        return selectedIndices;
    }

    // -1 means no selection
    private void toggleIndex(Integer index) {
        // The comparison unboxes index. remove(index) receives the Integer object, so Java picks
        // remove(Object) and drops the matching position, not the element at that offset; e.g. [1,
        // 3] toggled with 3 gives [1], and [] toggled with 3 gives [3].
        if (index != -1) {
            if (selectedIndices == null) {
                selectedIndices = new ArrayList<Integer>();
                selectedIndices.add(index);
            } else if (selectedIndices.contains(index)) {
                selectedIndices.remove(index);
            } else {
                selectedIndices.add(index);
            }
        }
    }

    @Override
    public void setDialog(MaterialDialog materialDialog) {
        dialog = materialDialog;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChoiceItem item = getItem(position);
        ViewHolder holder = null;
            
        // A recycled view without a tag holds no ViewHolder to reuse, so a new row is inflated
        // instead of casting a null tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.md_simplelist_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every view in the row is set on each bind, so a recycled row never keeps the previous
        // row's image, hint or check state.
        holder.bind(item, position);

        return convertView;
    }
    
    private class ViewHolder {
        private ImageView icon;
        private SimpleDraweeView cover;
        private TextView title;
        private TextView hintRight;
        private ToggleButton selectedIcon;
        private int defaultSelectedIconVisibility;

        public ViewHolder(View convertView) {
            icon = (ImageView)convertView.findViewById(R.id.menuIcon);
            cover = (SimpleDraweeView)convertView.findViewById(R.id.menuCover);
            title = (TextView)convertView.findViewById(R.id.menuTitle);
            hintRight = (TextView)convertView.findViewById(R.id.menuHintRight);
            selectedIcon = (ToggleButton)convertView.findViewById(R.id.menuSelectedIcon);
            // Saved before any binding so a row can later return to the layout's own visibility
            // while selectedIndices is null.
            defaultSelectedIconVisibility = selectedIcon.getVisibility();
            selectedIcon.setBackgroundDrawable(NeteaseMusicUtils.createIconDrawable(context,-1, R
                    .drawable.lay_icn_check));
            // The check drawable is built and tinted with the theme's icon tint once per inflated
            // row, not on every bind.
            ThemeUtils.tintDrawable(selectedIcon.getBackground(), NeteaseMusicApplication.getInstance().getThemeManager().getIconTintColor());
            selectedIcon.setChecked(false);
        }

        public void bind(ChoiceItem item, int position) {
            title.setEnabled(item.isEnabled());
            title.setText(item.getTitle());
            // A non-blank cover URL wins over a drawable icon; with neither, both image views are
            // hidden so the title starts at the row's edge.
            if (StringUtils.isNotBlank(item.getCoverUrl())) {
                icon.setVisibility(View.GONE);
                cover.setVisibility(View.VISIBLE);
                FrescoImageHelper.setImage(cover, item.getCoverUrl());
            } else if (item.getIcon() != null) {
                cover.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(item.getIcon());
            } else {
                icon.setVisibility(View.GONE);
                cover.setVisibility(View.GONE);
            }
            // While selectedIndices is null, the check icon is reset to the layout's visibility
            // and the unchecked state.
            if (selectedIndices != null) {
                if (selectedIndices.contains(position)) {
                    selectedIcon.setVisibility(View.VISIBLE);
                    selectedIcon.setChecked(true);
                }  else {
                    selectedIcon.setVisibility(View.GONE);
                    selectedIcon.setChecked(false);
                }
            } else {
                selectedIcon.setVisibility(defaultSelectedIconVisibility);
                selectedIcon.setChecked(false);
            }
            // A hint that is null or only blank text hides the right-hand hint view; otherwise it
            // is shown with the hint text.
            if (item.getHint() != null && StringUtils.isNotBlank(item.getHint().toString())) {
                hintRight.setVisibility(View.VISIBLE);
                hintRight.setText(item.getHint());
            } else {
                hintRight.setVisibility(View.GONE);
            }
        }
        
    }

    /**
     * onSelection forwards to onItemSelected, so a subclass overriding onItemSelected replaces the
     * check toggling unless it calls super.
     */
    public static class ItemSelectListener implements ListCallback {
        @Override
        public void onSelection(MaterialDialog dialog, View view, int selected, CharSequence text) {
            onItemSelected(dialog, view, selected, text);
        }

        public void onItemSelected(MaterialDialog dialog, View view, int selected, CharSequence text) {
            View selectedIcon = view.findViewById(R.id.menuSelectedIcon);
            // Selection changes only for rows holding a ToggleButton with id menuSelectedIcon, and
            // only when the dialog's list adapter is a ChoiceListAdapter.
            if (selectedIcon != null && selectedIcon instanceof ToggleButton) {
                // The adapter is looked up through the dialog's list view at tap time, so this
                // listener holds no reference to it and works for any dialog it is attached to.
                ListAdapter adapter = dialog.getListView().getAdapter();
                if (adapter instanceof ChoiceListAdapter) {
                    ChoiceListAdapter choiceListAdapter = (ChoiceListAdapter)adapter;
                    choiceListAdapter.select(Integer.valueOf(selected));
                }
            }
        }
    }

}
