package com.swipebacklayout;

// SKELETON
public class SwipeBackLayout {
}
