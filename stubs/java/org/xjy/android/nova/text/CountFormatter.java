package org.xjy.android.nova.text;

// SKELETON
public class CountFormatter {
}
