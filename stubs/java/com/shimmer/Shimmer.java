package com.shimmer;

// SKELETON
public class Shimmer {
}
