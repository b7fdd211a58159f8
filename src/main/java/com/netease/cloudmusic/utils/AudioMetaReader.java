package com.netease.cloudmusic.utils;

public class AudioMetaReader {
}
