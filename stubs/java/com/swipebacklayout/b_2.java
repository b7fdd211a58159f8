package com.swipebacklayout;

// SKELETON
public class b_2 {
}
