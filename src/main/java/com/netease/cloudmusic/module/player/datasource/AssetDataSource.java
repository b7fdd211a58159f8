/*
 * Streams a bundled Android asset through IDataSource, opening the asset stream lazily on the
 * first read and closing it in close or at finalization. Reading is sequential only: seek throws,
 * canFastSeek is false and read ignores its offset argument. abortRead sets a flag that the next
 * read checks after its read returns; that read then gives READ_ABORT once and clears the flag.
 */
package com.netease.cloudmusic.module.player.datasource;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class AssetDataSource implements IDataSource {
    private String assetPath;
    private InputStream stream;
    private Context context;
    private boolean aborted;

    private AssetDataSource() {
    }

    public static AssetDataSource create(Context context, String assetPath) {
        AssetDataSource source = new AssetDataSource();
        source.assetPath = assetPath;
        // Keeps the application context rather than the caller's own.
        source.context = context.getApplicationContext();
        return source;
    }

    @Override
    public IDataSource clone() {
        // The clone shares the path and context but not the open stream, so it reads from the
        // start of the asset.
        return create(this.context, this.assetPath);
    }

    @Override
    public long read(byte[] buff, long offset) {
        try {
            if (stream == null) {
                stream = context.getAssets().open(assetPath);
            }
            // A single read may fill fewer bytes than buff holds, and the count is returned as it
            // is.
            int count = stream.read(buff);
            // Bytes read in the same call as an abort are dropped.
            if (aborted) {
                aborted = false;
                return READ_ABORT;
            }
            return count == -1 ? READ_COMPLETE : count;
        } catch (Throwable e) {
            e.printStackTrace();
            return READ_FAIL;
        }
    }


    @Override
    public long seek(long offset, int whence) {
        throw new RuntimeException("not support");
    }


    @Override
    public boolean canFastSeek() {
        return false;
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    public void close() {
        StreamUtils.closeQuietly(stream);
        stream = null;
    }

    @Override
    public void abortRead() {
        aborted = true;
    }


    @Override
    public long getSize() {
        // Opens a separate descriptor only to get the length and closes it at once; a failure
        // leaves the size at 0.
        long size = 0;
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
            size = afd.getLength();
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }

    @Override
    public String getUri() {
        return "asset://" + assetPath;
    }

    @Override
    public void setUri(String uri) {
        this.assetPath = uri;
    }

    @Override
    public MusicInfo getMusicInfo() {
        return null;
    }

    @Override
    public long getMusicInfoId() {
        return getMusicInfo() != null ? getMusicInfo().getId() : 0L;
    }
}
