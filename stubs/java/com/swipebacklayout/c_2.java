package com.swipebacklayout;

// SKELETON
public class c_2 {
}
