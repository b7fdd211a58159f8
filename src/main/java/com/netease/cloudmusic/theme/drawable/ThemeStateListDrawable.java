package com.netease.cloudmusic.theme.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import java.util.ArrayList;
import java.util.List;

/**
 * StateListDrawable that takes extra state sets after it is built. An extra set, such as
 * {selected, -pressed}, is checked before the others and shows the drawable that was added for
 * its positive states (here the selected one), so a selected tag keeps its look while pressed
 * rows show the pressed one.
 */
public class ThemeStateListDrawable extends StateListDrawable {
    private final List<int[]> stateSets = new ArrayList<>();
    private final List<int[]> extraSets = new ArrayList<>();
    private final List<Integer> extraIndexes = new ArrayList<>();

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        super.addState(stateSet, drawable);
        if (drawable != null) {
            stateSets.add(stateSet);
        }
    }

    public void addStateSets(int[][] sets) {
        for (int[] set : sets) {
            int index = indexForPositiveStates(set);
            if (index >= 0) {
                extraSets.add(set);
                extraIndexes.add(index);
            }
        }
        onStateChange(getState());
    }

    private int indexForPositiveStates(int[] set) {
        for (int i = 0; i < stateSets.size(); i++) {
            int[] added = stateSets.get(i);
            boolean all = added.length > 0;
            for (int state : set) {
                if (state > 0 && !contains(added, state)) {
                    all = false;
                }
            }
            if (all) {
                return i;
            }
        }
        return -1;
    }

    private static boolean contains(int[] set, int state) {
        for (int s : set) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // The super constructor calls this before the fields are set.
        for (int i = 0; extraSets != null && i < extraSets.size(); i++) {
            if (StateSet.stateSetMatches(extraSets.get(i), stateSet)) {
                return selectDrawable(extraIndexes.get(i));
            }
        }
        return super.onStateChange(stateSet);
    }
}
