package org.xjy.android.image.request;

import android.net.Uri;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image library's hook that names the file where a downloaded image is also kept. The served
 * Fresco has no such hook on its requests, so save() fetches the image's encoded bytes through the pipeline (the
 * network fetch is shared with the request that shows it) and writes them to that file, unless it is there already.
 */
public interface DownloadFileSupplier {
    File getFile(Uri uri);

    static void save(final Uri uri, final DownloadFileSupplier supplier) {
        final File file = supplier.getFile(uri);
        if (file == null || file.exists()) {
            return;
        }
        DataSource<CloseableReference<PooledByteBuffer>> source =
                Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(uri), null);
        source.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> ref = dataSource.getResult();
                if (ref == null) {
                    return;
                }
                File temp = new File(file.getPath() + ".tmp");
                try {
                    File dir = file.getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    InputStream in = new PooledByteBufferInputStream(ref.get());
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!temp.renameTo(file)) {
                        temp.delete();
                    }
                } catch (IOException e) {
                    temp.delete();
                } finally {
                    CloseableReference.closeSafely(ref);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
            }
        }, CallerThreadExecutor.getInstance());
    }
}
