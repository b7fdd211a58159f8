package com.mobeta.android.dslv;

// SKELETON
public class DragSortListView {
}
