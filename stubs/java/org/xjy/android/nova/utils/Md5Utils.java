package org.xjy.android.nova.utils;

// SKELETON
public class Md5Utils {
}
