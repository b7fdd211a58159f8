/*
 * Reads and rewrites the text, comment and cover tags of MP3 files with an ID3v2 tag and of FLAC
 * files, picking the parser by the file's first bytes. Both parsers fill one TagResult keyed by
 * Vorbis-style field names, so ID3 frames are mapped onto TITLE, ARTIST and the like. Writing
 * loads the whole tag or block list, replaces the entries for the given keys, builds a new header
 * in memory and hands it to replaceHead, which writes it and the unchanged audio to a temporary
 * file renamed over the original. parseTagJson reads the "music:" JSON from the comment.
 */
package com.netease.cloudmusic.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes audio file tags: MP3's ID3v2 and FLAC's Vorbis comments.
 * A downloaded song carries a JSON starting with "music:" in its comment (song id, artists, album...), which tells the online song.
 */
public class AudioTagIO {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset UTF16 = Charset.forName("UTF-16");
    private static final Charset UTF16BE = Charset.forName("UTF-16BE");
    private static final String META_PREFIX = "music:";
    /**
     * One set serves both getSupportedFormats and getSupportedExtensions.
     */
    private static final Set<String> FORMATS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("mp3", "flac", "ape", "wav", "m4a", "aac", "ogg", "wma")));

    /**
     * Each key names the ID3v2 frame and the Vorbis comment field that hold the same value.
     */
    public enum AudioTagKey {
        SongName("TIT2", "TITLE"),
        ArtistName("TPE1", "ARTIST"),
        AlbumArtist("TPE2", "ALBUMARTIST"),
        AlbumName("TALB", "ALBUM");

        final String id3Frame;
        final String vorbisField;

        AudioTagKey(String id3Frame, String vorbisField) {
            this.id3Frame = id3Frame;
            this.vorbisField = vorbisField;
        }
    }

    /** What was read from the tags */
    public static class TagResult {
        /**
         * Keys are upper-case Vorbis field names for both formats, kept in insertion order.
         */
        private final Map<String, String> texts = new LinkedHashMap<String, String>();
        private String comment;
        private byte[] coverBytes;

        public String getTitle() {
            return texts.get("TITLE");
        }

        public String getArtist() {
            return texts.get("ARTIST");
        }

        public String getAlbumArtist() {
            return texts.get("ALBUMARTIST");
        }

        public String getAlbum() {
            return texts.get("ALBUM");
        }

        public byte[] getCoverBytes() {
            return coverBytes;
        }

        /** The comment ("music:" plus JSON for a downloaded song) */
        public String getJsonPayload() {
            return comment;
        }
    }

    public static class AudioTagInfo {
        private final String musicName;
        private final String artistName;
        private final String albumName;

        AudioTagInfo(String musicName, String artistName, String albumName) {
            this.musicName = musicName;
            this.artistName = artistName;
            this.albumName = albumName;
        }

        public String getMusicName() {
            return musicName;
        }

        public String getArtistName() {
            return artistName;
        }

        public String getAlbumName() {
            return albumName;
        }
    }

    /** The formats that can be played (extensions, lower case) */
    public static Set<String> getSupportedFormats() {
        return FORMATS;
    }

    /** The extensions that a local music scan takes */
    public static Set<String> getSupportedExtensions() {
        return FORMATS;
    }

    public static AudioTagInfo read(String path, String format) {
        TagResult tags = readTags(path, format);
        if (tags == null) {
            return new AudioTagInfo(null, null, null);
        }
        // The album artist stands in when there is no artist; a file without readable tags gives
        // an info of all nulls rather than null.
        return new AudioTagInfo(tags.getTitle(), tags.getArtist() != null ? tags.getArtist() : tags.getAlbumArtist(), tags.getAlbum());
    }

    /** null without tags or when they can't be read */
    public static TagResult readTags(String path, String format) {
        try {
            byte[] head = readHead(path, 4);
            // Chosen by the first bytes only: an MP3 without a leading ID3v2 tag, or any other
            // format, gives null.
            if (head.length == 4 && head[0] == 'f' && head[1] == 'L' && head[2] == 'a' && head[3] == 'C') {
                return readFlac(path);
            }
            if (head.length >= 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                return readId3(path);
            }
        } catch (IOException e) {
            // A read failure is printed and reported as null, like a file without tags.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The JSON of a downloaded song: {1, JSONObject}; {0, null} when the comment isn't of that kind; null without a comment.
     */
    public static Object[] parseTagJson(String payload) {
        if (payload == null) {
            return null;
        }
        // Example: "music:{}" gives {1, an empty JSONObject}; "music:x" and "hello" give {0,
        // null}.
        if (!payload.startsWith(META_PREFIX)) {
            return new Object[]{0, null};
        }
        try {
            return new Object[]{1, new JSONObject(payload.substring(META_PREFIX.length()))};
        } catch (JSONException e) {
            return new Object[]{0, null};
        }
    }

    /** A downloaded song: {tags, the song's JSON}; null for any other file */
    public static Object[] readTags(String path) {
        TagResult tags = readTags(path, FileUtils.getExtension(path));
        if (tags == null) {
            return null;
        }
        Object[] parsed = parseTagJson(tags.getJsonPayload());
        // A missing comment and a comment of another kind both give null.
        if (parsed == null || (Integer) parsed[0] != 1) {
            return null;
        }
        return new Object[]{tags, parsed[1]};
    }

    public static Object[] readMusicTag(String path) {
        return readTags(path);
    }

    /** Rewrites the title, artist, album and so on; the other tags stay. true when it worked */
    public static boolean writeTags(String path, String format, Map<AudioTagKey, String> values) {
        try {
            byte[] head = readHead(path, 4);
            // FLAC is found by its signature, MP3 by the format name, so an MP3 without a tag gets
            // a new one; other formats give false.
            if (head.length == 4 && head[0] == 'f' && head[1] == 'L' && head[2] == 'a' && head[3] == 'C') {
                return writeFlac(path, values);
            }
            if ("mp3".equalsIgnoreCase(format)) {
                return writeId3(path, values);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static byte[] readHead(String path, int length) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            byte[] b = new byte[length];
            int n = in.read(b);
            // A file shorter than length gives a shorter array and an empty file an empty one,
            // which the callers' length checks turn away.
            return n <= 0 ? new byte[0] : Arrays.copyOf(b, n);
        } finally {
            in.close();
        }
    }

    // ------------------------------------------------------------------ ID3v2

    private static final String[][] ID3_TEXT_FRAMES = {{"TIT2", "TITLE"}, {"TPE1", "ARTIST"}, {"TPE2", "ALBUMARTIST"}, {"TALB", "ALBUM"}};

    /** One ID3v2 frame */
    private static class Frame {
        final String id;
        final byte[] data;

        Frame(String id, byte[] data) {
            this.id = id;
            this.data = data;
        }
    }

    /** The tag's frames and the tag's total length (with its 10-byte header) */
    private static List<Frame> readId3Frames(RandomAccessFile raf, int[] tagLength) throws IOException {
        byte[] header = new byte[10];
        raf.seek(0);
        raf.readFully(header);
        // Header bytes: "ID3", the major version at 3, revision, flags, then at 6 to 9 the tag
        // size without the header.
        int major = header[3];
        int size = AudioMetaReader.syncsafe(header, 6);
        // Passed out through a one-element array so writeId3 knows where the audio starts.
        tagLength[0] = 10 + size;
        byte[] body = new byte[size];
        raf.readFully(body);
        List<Frame> frames = new ArrayList<Frame>();
        int pos = 0;
        // Versions below 2.3 use another frame layout; they give no frames while the tag length is
        // still set, so writeId3 puts only the new values in place of such a tag.
        if (major < 3) {
            return frames;
        }
        while (pos + 10 <= size) {
            // A zero byte where a frame id should start is padding, so the frames end there.
            if (body[pos] == 0) {
                break;
            }
            String id = new String(body, pos, 4, LATIN1);
            // Version 2.4 stores frame sizes as syncsafe integers, 2.3 as plain big-endian ones.
            int frameSize = major == 4 ? AudioMetaReader.syncsafe(body, pos + 4)
                    : ((body[pos + 4] & 0xff) << 24) | ((body[pos + 5] & 0xff) << 16) | ((body[pos + 6] & 0xff) << 8) | (body[pos + 7] & 0xff);
            // Skips the 4-byte id, the 4-byte size and the 2 flag bytes.
            pos += 10;
            // A negative 2.3 size or a frame running past the tag ends reading; the frames found
            // so far are kept.
            if (frameSize < 0 || pos + frameSize > size) {
                break;
            }
            frames.add(new Frame(id, Arrays.copyOfRange(body, pos, pos + frameSize)));
            // Example: TIT2 of size 11 at position 0 has its data at 10 to 20 and the next frame
            // at 21.
            pos += frameSize;
        }
        return frames;
    }

    private static TagResult readId3(String path) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        try {
            TagResult result = new TagResult();
            for (Frame frame : readId3Frames(raf, new int[1])) {
                for (String[] map : ID3_TEXT_FRAMES) {
                    if (map[0].equals(frame.id) && frame.data.length > 0) {
                        // The first data byte is the text encoding.
                        result.texts.put(map[1], decodeText(frame.data[0], frame.data, 1, frame.data.length));
                    }
                }
                if ("COMM".equals(frame.id) && frame.data.length > 4) {
                    int enc = frame.data[0];
                    // COMM data: encoding byte, 3-byte language, a description ending with a
                    // terminator, then the comment text.
                    int descEnd = findTerminator(frame.data, 4, enc);
                    int textStart = descEnd + terminatorLength(enc);
                    // Without a terminator textStart passes the end, and the min turns that into
                    // an empty string.
                    result.comment = decodeText(frame.data[0], frame.data, Math.min(textStart, frame.data.length), frame.data.length);
                } else if ("APIC".equals(frame.id) && frame.data.length > 2) {
                    int enc = frame.data[0];
                    // APIC data: encoding byte, a MIME type in single-byte text ending with one
                    // zero byte, a picture type byte, a description in the frame's encoding, then
                    // the image.
                    int mimeEnd = findTerminator(frame.data, 1, 0);
                    // Skips the MIME terminator and the picture type byte; example: "image/png" at
                    // 1 to 9 puts the zero at 10, the type at 11 and the description from 12.
                    int descStart = mimeEnd + 2;
                    int descEnd = findTerminator(frame.data, descStart, enc);
                    int dataStart = descEnd + terminatorLength(enc);
                    if (dataStart < frame.data.length) {
                        // With several APIC frames, the last one read wins.
                        result.coverBytes = Arrays.copyOfRange(frame.data, dataStart, frame.data.length);
                    }
                }
            }
            return result;
        } finally {
            raf.close();
        }
    }

    private static int terminatorLength(int encoding) {
        // Encodings 1 and 2 are UTF-16 and end strings with two zero bytes; the others with one.
        return encoding == 1 || encoding == 2 ? 2 : 1;
    }

    private static int findTerminator(byte[] data, int from, int encoding) {
        if (encoding == 1 || encoding == 2) {
            // Steps two bytes at a time from from, so a zero pair split across two characters
            // isn't taken; data.length comes back when there is no terminator.
            for (int i = from; i + 1 < data.length; i += 2) {
                if (data[i] == 0 && data[i + 1] == 0) {
                    return i;
                }
            }
        } else {
            for (int i = from; i < data.length; i++) {
                if (data[i] == 0) {
                    return i;
                }
            }
        }
        return data.length;
    }

    private static String decodeText(int encoding, byte[] data, int from, int to) {
        // ID3v2 encodings: 0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8; other values fall
        // back to Latin-1.
        Charset charset = encoding == 1 ? UTF16 : encoding == 2 ? UTF16BE : encoding == 3 ? UTF8 : LATIN1;
        String text = new String(data, from, Math.max(0, to - from), charset);
        int nul = text.indexOf('\0');
        // Text stops at the first NUL, so a trailing terminator is dropped and only the first of
        // several NUL-separated values is kept.
        return nul >= 0 ? text.substring(0, nul) : text;
    }

    /** Written as ID3v2.3, text frames in UTF-16 with a BOM */
    private static boolean writeId3(String path, Map<AudioTagKey, String> values) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        List<Frame> frames = new ArrayList<Frame>();
        long audioStart = 0;
        try {
            byte[] head = new byte[3];
            // A file shorter than a tag header keeps zeros in head and is treated as having no
            // tag.
            if (raf.length() >= 10) {
                raf.readFully(head);
            }
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                int[] tagLength = new int[1];
                frames = readId3Frames(raf, tagLength);
                // Otherwise audioStart stays 0 and the whole file follows the new tag.
                audioStart = tagLength[0];
            }
        } finally {
            raf.close();
        }
        for (Map.Entry<AudioTagKey, String> e : values.entrySet()) {
            for (int i = frames.size() - 1; i >= 0; i--) {
                // Every frame with the key's id is removed, duplicates included; a null value
                // removes without adding, and new frames go after the kept ones.
                if (frames.get(i).id.equals(e.getKey().id3Frame)) {
                    frames.remove(i);
                }
            }
            if (e.getValue() != null) {
                // Java's UTF-16 encoder writes a big-endian BOM first, as encoding byte 1 expects;
                // no terminator is added.
                byte[] text = e.getValue().getBytes(UTF16);
                byte[] data = new byte[text.length + 1];
                data[0] = 1;
                System.arraycopy(text, 0, data, 1, text.length);
                frames.add(new Frame(e.getKey().id3Frame, data));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Frame f : frames) {
            body.write(f.id.getBytes(LATIN1));
            int n = f.data.length;
            // v2.3 frame sizes are plain big-endian, followed by two zero flag bytes.
            body.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n, 0, 0});
            body.write(f.data);
        }
        int size = body.size();
        // Version 3, revision 0, no flags, and the body size as syncsafe bytes with no padding
        // after the frames; example: 300 bytes give 0, 0, 2, 44.
        byte[] header = {'I', 'D', '3', 3, 0, 0,
                (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)};
        return replaceHead(path, audioStart, header, body.toByteArray());
    }

    /** The new header, then the original file from audioStart on; written to a temporary file first, which then replaces it */
    private static boolean replaceHead(String path, long audioStart, byte[]... head) throws IOException {
        File source = new File(path);
        File temp = new File(path + ".tagtmp");
        OutputStream out = new FileOutputStream(temp);
        InputStream in = new FileInputStream(source);
        try {
            for (byte[] part : head) {
                out.write(part);
            }
            long skipped = 0;
            // skip may skip fewer bytes than asked, so it loops; a zero or negative result stops
            // it.
            while (skipped < audioStart) {
                long n = in.skip(audioStart - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            StreamUtils.copyStream(in, out, null);
        } finally {
            // Both streams are closed before the rename below.
            in.close();
            out.close();
        }
        // If renaming over the original fails, the original is deleted and the rename tried again;
        // false when that fails too.
        return temp.renameTo(source) || (source.delete() && temp.renameTo(source));
    }

    // ------------------------------------------------------------------ FLAC

    /** One FLAC metadata block */
    private static class Block {
        final int type;
        final byte[] data;

        Block(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** The metadata blocks and where the audio data starts */
    private static List<Block> readFlacBlocks(RandomAccessFile raf, long[] audioStart) throws IOException {
        List<Block> blocks = new ArrayList<Block>();
        // Skips the 4-byte "fLaC" signature.
        raf.seek(4);
        boolean last = false;
        while (!last) {
            int h = raf.read();
            if (h < 0) {
                break;
            }
            // Block header: the high bit marks the last block and the low 7 bits give the type,
            // then a 24-bit big-endian length.
            last = (h & 0x80) != 0;
            int length = (raf.read() << 16) | (raf.read() << 8) | raf.read();
            byte[] data = new byte[length];
            raf.readFully(data);
            blocks.add(new Block(h & 0x7f, data));
        }
        // The file pointer after the last block is where the audio frames start.
        audioStart[0] = raf.getFilePointer();
        return blocks;
    }

    /**
     * Vorbis comment lengths are little-endian, while FLAC PICTURE fields are big-endian.
     */
    private static int readIntLE(byte[] b, int pos) {
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16) | ((b[pos + 3] & 0xff) << 24);
    }

    private static int readIntBE(byte[] b, int pos) {
        return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
    }

    /** Vorbis comments: the vendor string, then an entry "KEY=value" each */
    private static List<String> parseComments(byte[] data) {
        List<String> comments = new ArrayList<String>();
        // Skips the vendor length and the vendor string; example: vendor "ab" puts the entry count
        // at 6 and the first entry at 10.
        int pos = 4 + readIntLE(data, 0);
        int count = readIntLE(data, pos);
        pos += 4;
        // Reading stops after count entries or when fewer than 4 bytes are left for a length.
        for (int i = 0; i < count && pos + 4 <= data.length; i++) {
            int len = readIntLE(data, pos);
            pos += 4;
            comments.add(new String(data, pos, len, UTF8));
            pos += len;
        }
        return comments;
    }

    private static TagResult readFlac(String path) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        try {
            TagResult result = new TagResult();
            for (Block block : readFlacBlocks(raf, new long[1])) {
                // In FLAC, type 4 is VORBIS_COMMENT and type 6 is PICTURE.
                if (block.type == 4) {
                    for (String c : parseComments(block.data)) {
                        int eq = c.indexOf('=');
                        if (eq <= 0) {
                            continue;
                        }
                        // Vorbis field names are case-insensitive, so they are upper-cased to
                        // match the TagResult keys.
                        String key = c.substring(0, eq).toUpperCase(Locale.US);
                        String value = c.substring(eq + 1);
                        if ("DESCRIPTION".equals(key) || "COMMENT".equals(key)) {
                            // The last DESCRIPTION or COMMENT wins; other fields keep their first
                            // value.
                            result.comment = value;
                        } else if (!result.texts.containsKey(key)) {
                            result.texts.put(key, value);
                        }
                    }
                } else if (block.type == 6 && block.data.length > 32) {
                    // PICTURE: 4-byte picture type, MIME length and string, description length and
                    // string, 16 bytes of width, height, depth and colour count, then the data
                    // length and the image.
                    int pos = 4;
                    pos += 4 + readIntBE(block.data, pos);
                    pos += 4 + readIntBE(block.data, pos);
                    pos += 16;
                    int length = readIntBE(block.data, pos);
                    pos += 4;
                    // A length past the block end leaves the cover unset; with several pictures
                    // the last one that fits wins.
                    if (pos + length <= block.data.length) {
                        result.coverBytes = Arrays.copyOfRange(block.data, pos, pos + length);
                    }
                }
            }
            return result;
        } finally {
            raf.close();
        }
    }

    private static boolean writeFlac(String path, Map<AudioTagKey, String> values) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        List<Block> blocks;
        long[] audioStart = new long[1];
        try {
            blocks = readFlacBlocks(raf, audioStart);
        } finally {
            raf.close();
        }
        // Vendor string for a file that has no comment block yet.
        String vendor = "cloudmusic";
        List<String> comments = new ArrayList<String>();
        int commentIndex = -1;
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i).type == 4) {
                byte[] data = blocks.get(i).data;
                vendor = new String(data, 4, readIntLE(data, 0), UTF8);
                comments = parseComments(data);
                // With several comment blocks, the last one is taken and replaced.
                commentIndex = i;
            }
        }
        for (Map.Entry<AudioTagKey, String> e : values.entrySet()) {
            String prefix = e.getKey().vorbisField + "=";
            for (int i = comments.size() - 1; i >= 0; i--) {
                // The prefix is upper case already, so existing entries match whatever their case;
                // a null value removes without adding.
                if (comments.get(i).toUpperCase(Locale.US).startsWith(prefix)) {
                    comments.remove(i);
                }
            }
            if (e.getValue() != null) {
                comments.add(prefix + e.getValue());
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeIntLE(data, vendor.getBytes(UTF8).length);
        data.write(vendor.getBytes(UTF8));
        writeIntLE(data, comments.size());
        for (String c : comments) {
            byte[] b = c.getBytes(UTF8);
            writeIntLE(data, b.length);
            data.write(b);
        }
        Block commentBlock = new Block(4, data.toByteArray());
        if (commentIndex >= 0) {
            blocks.set(commentIndex, commentBlock);
        } else {
            // A new comment block goes right after the first block, STREAMINFO, which must stay
            // first; index 0 only when no blocks were read.
            blocks.add(Math.min(1, blocks.size()), commentBlock);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(new byte[]{'f', 'L', 'a', 'C'});
        for (int i = 0; i < blocks.size(); i++) {
            Block b = blocks.get(i);
            int n = b.data.length;
            // Only the final block gets the last-block flag, since a block may have been added
            // after the old last one.
            head.write((i == blocks.size() - 1 ? 0x80 : 0) | b.type);
            head.write(new byte[]{(byte) (n >> 16), (byte) (n >> 8), (byte) n});
            head.write(b.data);
        }
        // Every other block, padding included, is written back unchanged, so the metadata grows or
        // shrinks with the comment block.
        return replaceHead(path, audioStart[0], head.toByteArray());
    }

    private static void writeIntLE(ByteArrayOutputStream out, int v) {
        // ByteArrayOutputStream.write keeps the low 8 bits, so these four calls write v lowest
        // byte first.
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
