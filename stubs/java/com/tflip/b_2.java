package com.tflip;

/** Stand-in for the flip view library's over-flip effects: what shows when flipping past the first or last page. */
public enum b_2 {
    GLOW, RUBBER_BAND
}
