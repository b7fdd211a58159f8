/*
 * Section indexing over two parallel arrays: start positions and titles set by setSections. It
 * also supplies the pinned-header state for PinnedHeaderListView. getSectionForPosition finds the
 * section containing a row, and getPinnedHeaderState uses it to bind the header title and report
 * whether the next row begins a new section.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.netease.cloudmusic.ui.PinnedHeaderListView;

public abstract class SectionedListAdapter<T> extends BaseListAdapter<T> implements SectionIndexer, PinnedHeaderListView
        .PinnedHeaderAdapter {
    /**
     * sectionTitles[i] names the section starting at sectionPositions[i]; both arrays must have
     * the same length, with positions ascending.
     */
    protected String[] sectionTitles;
    protected int[] sectionPositions;
    private int headerCount = 0;

    public SectionedListAdapter(Context context) {
        super(context);
    }

    public void setSections(int[] sectionPositions, String[] sectionTitles) {
        this.sectionPositions = sectionPositions;
        this.sectionTitles = sectionTitles;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getPinnedHeaderState(View header, int position) {
        // Returns state 0 before sections are set or for negative positions.
        if (sectionPositions == null || sectionTitles == null || position < 0) {
            return 0;
        }
        int sectionPos = getSectionForPosition(position);
        if (sectionPos >= 0) {
            bindHeader(header, sectionTitles[sectionPos], sectionPositions[sectionPos]);
            // Looks one row ahead. With starts {0, 5}, row 3 returns 1, while row 4 returns 2
            // because row 5 begins the next section.
            position++;
            boolean isBegin = false;
            for (int s : sectionPositions) {
                if (s == position) {
                    isBegin = true;
                    break;
                }
            }
            if (isBegin) {
                return 2;

            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    public void bindHeader(View view, String sectionTitle, int sectionPosition) {
        TextView header = (TextView) view;
        header.setText(sectionTitle);
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // This check covers only the titles array; the positions array is indexed assuming the
        // same length.
        if (sectionTitles == null || sectionIndex < 0 || sectionIndex >= sectionTitles.length) {
            return -1;
        }
        return sectionPositions[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        if (position < 0) {
            return -1;
        }
        // Scans backward and returns the last section whose start is not after the row. With
        // starts {0, 5, 9}, row 7 gives 1, and a row before the first start gives -1.
        for (int i = sectionPositions.length - 1; i >= 0; i--) {
            if (position >= sectionPositions[i]) {
                return i;
            }
        }
        return -1;
    }
}
