package com.tflip;

// SKELETON
public class b_2 {
}
