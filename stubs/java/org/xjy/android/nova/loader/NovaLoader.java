package org.xjy.android.nova.loader;

// SKELETON
public class NovaLoader {
}
