/*
 * Builds the tag in memory as a sequence of frames, writes header, frames and then the whole
 * original file into a temporary file, and renames that file over the original. Files that already
 * start with "ID3" are left untouched and still count as success.
 */
package com.netease.cloudmusic.service.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Puts an ID3v2.3 tag (title, artist, and a TXXX "musicId" frame) in front of an untagged mp3.
 */
class Id3Writer {

    static boolean write(String path, String title, String artist, long musicId) {
        File file = new File(path);
        // Only existing files with an .mp3 name, in any letter case, are tagged; anything else
        // returns false without opening the file.
        if (!path.toLowerCase().endsWith(".mp3") || !file.isFile()) {
            return false;
        }
        try {
            if (hasTag(file)) {
                return true;
            }
            // A null title or artist produces an empty frame, so that frame is simply absent from
            // the tag.
            byte[] frames = concat(textFrame("TIT2", title), textFrame("TPE1", artist),
                    textFrame("TXXX", "musicId\0\uFEFF" + musicId));
            File tmp = new File(path + ".id3");
            OutputStream out = new FileOutputStream(tmp);
            InputStream in = new FileInputStream(file);
            try {
                // The tag header is "ID3", major version 3, revision 0 and no flags, followed by
                // the 4-byte tag size.
                out.write(new byte[]{'I', 'D', '3', 3, 0, 0});
                // The header size counts only the frames; in ID3v2 it is stored syncsafe with 7
                // bits per byte.
                out.write(syncSafe(frames.length));
                out.write(frames);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            // Returns false if the rename fails; the original file is then still untagged.
            return tmp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean hasTag(File file) throws IOException {
        byte[] head = new byte[3];
        InputStream in = new FileInputStream(file);
        try {
            return in.read(head) == 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3';
        } finally {
            in.close();
        }
    }

    private static byte[] textFrame(String id, String text) throws UnsupportedEncodingException {
        if (text == null) {
            return new byte[0];
        }
        byte[] value = text.getBytes("UTF-16");
        // One extra byte holds the text encoding; e.g. "Hi" encodes to 6 bytes with the BOM, so
        // size is 7 and the frame is 17 bytes.
        int size = value.length + 1;
        byte[] frame = new byte[10 + size];
        System.arraycopy(id.getBytes("ISO-8859-1"), 0, frame, 0, 4);
        // ID3v2.3 frame sizes are plain big-endian 32-bit, unlike the syncsafe tag size; bytes 8
        // and 9 stay zero as the frame flags.
        frame[4] = (byte) (size >>> 24);
        frame[5] = (byte) (size >>> 16);
        frame[6] = (byte) (size >>> 8);
        frame[7] = (byte) size;
        // Encoding 1 means UTF-16 with a BOM, which matches what getBytes("UTF-16") produces.
        frame[10] = 1;
        System.arraycopy(value, 0, frame, 11, value.length);
        return frame;
    }

    private static byte[] syncSafe(int size) {
        // Keeps 7 bits per byte, e.g. 300 becomes 0, 0, 2, 44 because 2 * 128 + 44 = 300.
        return new byte[]{(byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f),
                (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)};
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }
}
