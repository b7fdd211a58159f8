/*
 * Lists people who can be mentioned, with optional catalog headers that split a recent-mentions
 * block from the full contact list. selectedPosition marks the first row of the full list: when it
 * is above zero, row 0 gets the recent header and the row at selectedPosition gets the
 * all-contacts header. SectionIndexer support lets a fast-scroll index jump to the first entry
 * whose catalog string starts with a given letter. Each row shows the alias when one is set,
 * otherwise the nickname.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.AtSomebodyEntry;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.StringUtils;

public class AtSomebodyAdapter extends BaseListAdapter<AtSomebodyEntry> implements SectionIndexer {
    /**
     * Zero means there is no recent block, so row 0 itself gets the all-contacts header.
     */
    private int selectedPosition = 0;
    private boolean showCatalog = true;

    public AtSomebodyAdapter(Context context) {
        super(context);
    }

    public void setShowCatalog(boolean showCatalog) {
        this.showCatalog = showCatalog;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AtSomebodyHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.at_somebody_item, null);
            holder = new AtSomebodyHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AtSomebodyHolder) convertView.getTag();
        }
        holder.bind(getItem(position), position);
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // A section is the character code of an upper-case catalog initial
        for (int i = 0; i < items.size(); i++) {
            // Every entry's catalog string must be non-empty; a section such as 'B' (66) matches
            // the first entry whose catalog begins with b or B.
            if (items.get(i).getCatalogStr().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        // -1 tells the caller that no entry starts with that letter.
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0, so positions are not mapped back to letters.
        return 0;
    }

    class AtSomebodyHolder {
        View catalogView;
        TextView sectionName;
        TextView nickname;
        TextView alias;
        VFaceImage avatar;

        public AtSomebodyHolder(View convertView) {
            catalogView = convertView.findViewById(R.id.atSomebodyItemCatalog);
            sectionName = (TextView) convertView.findViewById(R.id.sectionName);
            nickname = (TextView) convertView.findViewById(R.id.atSomebodyItemNickname);
            alias = (TextView) convertView.findViewById(R.id.atSomebodyItemAlias);
            avatar = (VFaceImage) convertView.findViewById(R.id.peopleImage);
        }

        public void bind(final AtSomebodyEntry entry, int position) {
            // The order of checks matters: with selectedPosition 5, row 0 shows recent and row 5
            // shows all contacts; with selectedPosition 0, the second check fails and row 0 falls
            // through to the all-contacts header.
            if (!showCatalog) {
                catalogView.setVisibility(View.GONE);
            } else if (position == 0 && selectedPosition != 0) {
                catalogView.setVisibility(View.VISIBLE);
                sectionName.setText(R.string.recentAtPersons);
            } else if (position == selectedPosition) {
                catalogView.setVisibility(View.VISIBLE);
                sectionName.setText(R.string.allContacts);
            } else {
                catalogView.setVisibility(View.GONE);
            }
            // Clears any click listener a recycled header may still carry.
            sectionName.setOnClickListener(null);
            // An alias takes the main label; the real nickname is added beneath through the format
            // string only when isKeyNickname is set.
            if (StringUtils.isNotBlank(entry.getAlias())) {
                nickname.setText(entry.getAlias());
                if (entry.isKeyNickname()) {
                    alias.setText(String.format(getString2(R.string.atSomeBodyNickname), entry.getNickname()));
                    alias.setVisibility(View.VISIBLE);
                } else {
                    alias.setVisibility(View.GONE);
                }
            } else {
                nickname.setText(entry.getNickname());
                alias.setVisibility(View.GONE);
            }
            nickname.setVisibility(View.VISIBLE);
            avatar.loadBadge(entry.getAuthStatus(), entry.getAvatarUrl(),
                    entry.getUserType());
        }
    }
}
