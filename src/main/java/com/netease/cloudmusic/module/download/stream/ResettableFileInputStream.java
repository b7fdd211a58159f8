package com.netease.cloudmusic.module.download.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResettableFileInputStream extends InputStream {
    private File file = null;
    private FileInputStream stream = null;
    private long position = 0;
    private long markPosition = 0;

    public ResettableFileInputStream(File file) throws FileNotFoundException {
        if (file == null)
            throw new IllegalArgumentException("File cannot be null");

        stream = new FileInputStream(file);
        this.file = file;
    }

    @Override
    public void reset() throws IOException {
        stream.close();
        stream = new FileInputStream(file);
        for (long remaining = markPosition; remaining > 0; ) {
            long skipped = stream.skip(remaining);
            remaining -= skipped;
        }
        position = 0;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * A read limit generally does not need to be set for ResettableFileInputStream
     */
    @Override
    public void mark(int readlimit) {
        markPosition += position;
        position = 0;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public int read() throws IOException {
        int read = stream.read();
        if (read != -1)
            position++;
        return read;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long skipped = stream.skip(byteCount);
        position += skipped;
        return skipped;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = stream.read(buffer, byteOffset, byteCount);
        position += read;
        return read;
    }
}
