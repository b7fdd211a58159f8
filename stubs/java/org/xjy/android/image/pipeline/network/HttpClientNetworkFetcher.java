package org.xjy.android.image.pipeline.network;

// SKELETON
public class HttpClientNetworkFetcher {
}
