/*
 * Reads a local file through IDataSource using a read-only RandomAccessFile that read or seek
 * opens lazily, optionally passing each filled buffer through NeteaseMusicUtils.decryptBuffer.
 * read ignores its offset argument and continues from the file pointer, so callers position it
 * with seek first. The handle stays open across calls until close or finalization. clone makes a
 * new source with the same path, info and decrypt flag but no open handle.
 */
package com.netease.cloudmusic.module.player.datasource;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource implements IDataSource {
    private String path;
    private MusicInfo musicInfo;
    private RandomAccessFile file;
    private boolean decrypt = false;

    private FileDataSource() {

    }

    public static FileDataSource create(String path, MusicInfo musicInfo) {
        FileDataSource source = new FileDataSource();
        source.path = path;
        source.musicInfo = musicInfo;
        return source;
    }

    public static FileDataSource createDecrypted(String path, MusicInfo musicInfo, boolean decrypt) {
        FileDataSource source = create(path, musicInfo);
        source.decrypt = decrypt;
        return source;
    }

    @Override
    public IDataSource clone() {
        return createDecrypted(path, musicInfo, decrypt);
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }

    @Override
    public String getUri() {
        return path;
    }

    @Override
    public void setUri(String uri) {
        this.path = uri;
    }

    @Override
    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    @Override
    public long getMusicInfoId() {
        return musicInfo != null ? musicInfo.getId() : 0L;
    }

    @Override
    public long read(byte[] buff, long offset) {
        try {
            if (file == null) {
                // The file is opened read-only on first use and kept open until close().
                file = new RandomAccessFile(path, "r");
            }
            // Reads in chunks of at most 8192 bytes until buff is full or the file ends: with a
            // 20000-byte buffer and 12000 bytes left it reads 8192, then 3808, then gets -1 and
            // returns 12000. READ_COMPLETE comes back only when end of file is hit before any byte
            // is read.
            int len = 0;
            do {
                int max = Math.min(8192, buff.length - len);
                int read = file.read(buff, len, max);
                if (read == -1) {
                    // Only the len bytes actually filled are decrypted before the partial count is
                    // returned.
                    if (decrypt) {
                        NeteaseMusicUtils.decryptBuffer(buff, len);
                    }
                    return len > 0 ? len : READ_COMPLETE;
                }
                len += read;
            } while (len != buff.length);
            if (decrypt) {
                NeteaseMusicUtils.decryptBuffer(buff, len);
            }
            return len;
        } catch (Throwable e) {
            e.printStackTrace();
            return READ_FAIL;
        }
    }


    @Override
    public long seek(long offset, int whence) {
        try {
            if (file == null) {
                file = new RandomAccessFile(path, "r");
            }
            // Offsets from 0 up to and including the file length are accepted. whence is never
            // consulted, so the offset is always absolute. Failures return SEEK_FAIL; otherwise
            // the offset itself is returned.
            if (offset < 0 || offset > file.length()) {
                offset = SEEK_FAIL;
            } else {
                file.seek(offset);
            }
        } catch (IOException e) {
            e.printStackTrace();
            offset = SEEK_FAIL;
        }
        return offset;
    }

    @Override
    public boolean canFastSeek() {
        return true;
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    public void close() {
        try {
            if (file != null) {
                file.close();
                // Clearing the handle lets a later read or seek reopen the file.
                file = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * No abort state is kept, so a read runs until the buffer is full or the file ends.
     */
    @Override
    public void abortRead() {

    }


    @Override
    public long getSize() {
        long size;
        try {
            // Uses the open handle's length when there is one, else the on-disk length, which
            // File.length reports as 0 for a missing file.
            size = file != null ? file.length() : new File(path).length();
        } catch (IOException e) {
            e.printStackTrace();
            size = 0;
        }
        return size;
    }
}
