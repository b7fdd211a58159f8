package com.netease.cloudmusic.ui.observablescrollview;

/**
 * Told how far an observable list has scrolled, for headers that collapse with it.
 */
public interface ObservableScrollCallbacks {

    /**
     * @param offset        pixels the content has moved up since the top
     * @param needCoverAlpha whether the header cover should fade with the offset
     * @param isFirstScroll  true for the first report after the list was laid out
     */
    void onScrollChanged(int offset, boolean needCoverAlpha, boolean isFirstScroll);

    void onScrollStateChanged(ScrollStateListener scrollState);
}
