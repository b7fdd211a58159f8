package me.relex.photodraweeview;

import android.view.View;

/** Stand-in for the zoomable drawee library's tap callback (no registry serves it). */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
