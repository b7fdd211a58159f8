/*
 * Gets an audio file's format, duration in milliseconds and bitrate in bits per second. read
 * checks the first four bytes: a FLAC signature goes to the STREAMINFO parser; otherwise an ID3v2
 * tag is skipped and the first MP3 frame header is looked for, and when none is found
 * MediaMetadataRetriever is asked. syncsafe is also used by AudioTagIO for ID3 sizes.
 */
package com.netease.cloudmusic.utils;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An audio file's format, duration and bitrate. MP3 reads the first frame's header, FLAC its STREAMINFO, other formats are parsed by the platform.
 */
public class AudioMetaReader {

    public static class Meta {
        /** The format: mp3, flac, or the file's extension */
        public final String formatString;
        private final int duration;
        private final int bitrate;

        public Meta(String formatString, int duration, int bitrate) {
            this.formatString = formatString;
            this.duration = duration;
            this.bitrate = bitrate;
        }

        /** Milliseconds */
        public int getDuration() {
            return duration;
        }

        /** bps */
        public int getBitrate() {
            return bitrate;
        }
    }

    /**
     * Indexed by the frame header's 4-bit bitrate index, one table for MPEG-1 and one for MPEG-2
     * and 2.5 layer III; indexes 0 and 15 are skipped in readMp3.
     */
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /**
     * Indexed by the 2-bit sample-rate index; readMp3 halves it for MPEG-2 and quarters it for
     * MPEG-2.5.
     */
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000, 0};

    public static Meta readMeta(String path) {
        return read(path);
    }

    /** null when it can't be read */
    public static Meta read(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            byte[] head = new byte[4];
            raf.readFully(head);
            if (head[0] == 'f' && head[1] == 'L' && head[2] == 'a' && head[3] == 'C') {
                // The FLAC result is returned as is, null included, without asking the platform.
                return readFlac(raf, file.length());
            }
            long audioStart = 0;
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                byte[] rest = new byte[6];
                raf.readFully(rest);
                // rest holds header bytes 4 to 9, so offset 2 is the tag size at bytes 6 to 9; the
                // audio starts after the 10-byte header and the tag body.
                audioStart = 10 + syncsafe(rest, 2);
            }
            Meta mp3 = readMp3(raf, audioStart, file.length());
            if (mp3 != null) {
                return mp3;
            }
        } catch (IOException e) {
            // Unreadable files, including ones shorter than the bytes read here, give null without
            // asking the platform.
            return null;
        } finally {
            StreamUtils.closeQuietly(raf);
        }
        return readBySystem(path);
    }

    static int syncsafe(byte[] b, int offset) {
        // Each byte gives its low 7 bits, 28 bits in all; example: 00 00 02 01 gives 2 × 128 + 1 =
        // 257.
        return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14) | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
    }

    /** Finds the frame sync at the start of the data and estimates from the first frame's bitrate (constant bitrate) */
    private static Meta readMp3(RandomAccessFile raf, long start, long fileLength) throws IOException {
        raf.seek(start);
        byte[] buf = new byte[8192];
        int n = raf.read(buf);
        for (int i = 0; i + 3 < n; i++) {
            // Eleven set bits, 0xFF and then the top three bits of the next byte, mark a frame
            // sync.
            if ((buf[i] & 0xff) == 0xff && (buf[i + 1] & 0xe0) == 0xe0) {
                int version = (buf[i + 1] >> 3) & 0x03;
                int layer = (buf[i + 1] >> 1) & 0x03;
                int index = (buf[i + 2] >> 4) & 0x0f;
                int rateIndex = (buf[i + 2] >> 2) & 0x03;
                // Only layer III (layer bits 01) is taken; the reserved version, bitrate indexes 0
                // and 15 and the reserved sample-rate index are passed over as false syncs.
                if (layer != 1 || version == 1 || index == 0 || index == 15 || rateIndex == 3) {
                    continue;
                }
                int kbps = version == 3 ? MPEG1_L3_KBPS[index] : MPEG2_L3_KBPS[index];
                int sampleRate = MPEG1_SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                // Frame length in bytes plus the padding bit; example: MPEG-1 at 128 kbps and
                // 44100 Hz gives 144000 × 128 / 44100 = 417, or 418 with padding.
                int next = i + (version == 3 ? 144000 : 72000) * kbps / sampleRate + ((buf[i + 2] >> 1) & 0x01);
                boolean nextSync = next + 1 < n && (buf[next] & 0xff) == 0xff && (buf[next + 1] & 0xe0) == 0xe0;
                // A candidate is kept when a sync follows at the expected frame end, or when that
                // end lies beyond the bytes read and the read came up short, that is, the file
                // ended inside the buffer.
                if (!nextSync && (next + 1 < n || n == buf.length)) {
                    continue;
                }
                long audioBytes = fileLength - start - i;
                // Bytes times 8 over kbps is milliseconds, since one kbps is one bit per
                // millisecond; example: 4,000,000 bytes at 128 kbps give 250,000 ms.
                int duration = (int) (audioBytes * 8 / kbps);
                return new Meta("mp3", duration, kbps * 1000);
            }
        }
        return null;
    }

    /** STREAMINFO is the first metadata block: sample rate in 20 bits, total samples in 36 bits */
    private static Meta readFlac(RandomAccessFile raf, long fileLength) throws IOException {
        byte[] header = new byte[4];
        raf.readFully(header);
        // The low 7 bits of the first block header are its type; type 0 is STREAMINFO, and any
        // other type gives null.
        if ((header[0] & 0x7f) != 0) {
            return null;
        }
        byte[] info = new byte[34];
        raf.readFully(info);
        // Offsets are within the 34-byte STREAMINFO body that follows the block header.
        int sampleRate = ((info[10] & 0xff) << 12) | ((info[11] & 0xff) << 4) | ((info[12] & 0xf0) >> 4);
        long totalSamples = ((long) (info[13] & 0x0f) << 32) | ((long) (info[14] & 0xff) << 24)
                | ((info[15] & 0xff) << 16) | ((info[16] & 0xff) << 8) | (info[17] & 0xff);
        if (sampleRate == 0 || totalSamples == 0) {
            return new Meta("flac", 0, 0);
        }
        // Example: 13,230,000 samples at 44100 Hz give 300,000 ms; a 30,000,000-byte file then
        // gives 800,000 bps, counting the whole file.
        int duration = (int) (totalSamples * 1000 / sampleRate);
        int bitrate = duration > 0 ? (int) (fileLength * 8 * 1000 / duration) : 0;
        return new Meta("flac", duration, bitrate);
    }

    private static Meta readBySystem(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Both values come back as decimal strings; a missing duration gives null, a missing
            // bitrate gives 0.
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (duration == null) {
                return null;
            }
            return new Meta(FileUtils.getExtension(path), Integer.parseInt(duration), bitrate != null ? Integer.parseInt(bitrate) : 0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Released already
            }
        }
    }
}
