package com.netease.cloudmusic.resources;

public final class ExpandableTextViewStyleable {
}
