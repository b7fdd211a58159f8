package com.netease.cloudmusic.ui.dialog;

/**
 * The list dialogs' callbacks under the name some screens use.
 */
public final class DialogCallbacks {

    /** Marks the tapped row of a ChoiceListAdapter, as ChoiceListAdapter.ItemSelectListener does. */
    public static class ItemSelectListener extends ChoiceListAdapter.ItemSelectListener {
    }

    private DialogCallbacks() {
    }
}
