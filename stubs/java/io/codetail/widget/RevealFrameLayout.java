package io.codetail.widget;

// SKELETON
public class RevealFrameLayout {
}
