package org.xjy.android.image.request;

// SKELETON
public class DownloadFileSupplier {
}
