package com.swipebacklayout;

// SKELETON
public class SwipeBackUtils {
}
