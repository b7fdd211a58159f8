package com.shimmer;

// SKELETON
public class ShimmerTextView {
}
