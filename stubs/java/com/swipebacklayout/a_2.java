package com.swipebacklayout;

// SKELETON
public class a_2 {
}
