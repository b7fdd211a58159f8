package org.xjy.android.nova.a;

// SKELETON
public class c_2 {
}
