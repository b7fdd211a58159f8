package com.tflip;

// SKELETON
public class FlipView {
}
