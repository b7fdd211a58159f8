package com.netease.cloudmusic.api;

/** HttpClientProvider: the name HttpDataSource gives HttpClientFactory. */
public class HttpClientProvider extends HttpClientFactory {}
