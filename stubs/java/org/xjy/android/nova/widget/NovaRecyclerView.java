package org.xjy.android.nova.widget;

// SKELETON
public class NovaRecyclerView {
    public static class c_2 {
    }
    public static class d_2 {
    }
}
