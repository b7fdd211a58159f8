package com.swipebacklayout;

/** Stand-in for the swipe-back library's mark of an activity that closes with a swipe from the screen's edge. */
public interface a_2 {
    /** Hook an activity may implement; this stand-in never calls it. */
    default void ac() {
    }
}
