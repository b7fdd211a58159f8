package org.xjy.android.image.request;

import android.net.Uri;

import java.io.File;

/** Stand-in for the image library's hook that names the file where a downloaded image is also kept. */
public interface DownloadFileSupplier {
    File getFile(Uri uri);
}
