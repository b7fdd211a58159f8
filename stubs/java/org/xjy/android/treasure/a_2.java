package org.xjy.android.treasure;

// SKELETON
public class a_2 {
}
