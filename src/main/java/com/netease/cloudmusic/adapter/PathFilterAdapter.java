/*
 * Keeps a set of checked row positions beside the adapter's string items. setCheckedPositions
 * replaces the set, and a tap on a row calls toggle. Each change redraws the list so getView shows
 * the new check state, and getCheckedItems maps positions back to items.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Folders found by the local music scan, one row each. A checked folder is filtered out of the
 * scan; tapping a row toggles it.
 */
public class PathFilterAdapter extends BaseListAdapter<String> {
    /**
     * Holds positions rather than the strings, so a position means whatever item sits at that row;
     * positions at or past getCount() are skipped by getCheckedItems.
     */
    private Set<Integer> checkedPositions = new HashSet<Integer>();

    public PathFilterAdapter(Context context) {
        super(context);
    }

    public void setCheckedPositions(List<Integer> positions) {
        // A new set is built, so later edits to the caller's list don't reach the adapter, and
        // duplicate positions collapse to one.
        checkedPositions = new HashSet<Integer>(positions);
        notifyDataSetChanged();
    }

    public boolean isChecked(int position) {
        return checkedPositions.contains(position);
    }

    public void toggle(int position) {
        // remove returns false when the position wasn't checked, so one call unchecks a checked
        // row or checks an unchecked one; e.g. {2} toggled at 2 gives {}, at 5 gives {2, 5}.
        if (!checkedPositions.remove(position)) {
            checkedPositions.add(position);
        }
        notifyDataSetChanged();
    }

    /**
     * The checked folders, in list order.
     */
    public List<String> getCheckedItems() {
        List<String> checked = new ArrayList<String>();
        // Walking positions 0..getCount()-1 gives list order whatever the set's own order is.
        for (int i = 0; i < getCount(); i++) {
            if (checkedPositions.contains(i)) {
                checked.add(getItem(i));
            }
        }
        return checked;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.path_filter_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.pathFilterPath)).setText(getItem(position));
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.pathFilterCheckBox);
        checkBox.setChecked(isChecked(position));
        // Set on every bind because convertView is recycled, so the listener must capture this
        // row's position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(position);
            }
        });
        return convertView;
    }
}
