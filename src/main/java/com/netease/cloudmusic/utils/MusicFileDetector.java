/*
 * Decodes the first stretch of an audio file to raw PCM and passes it to the listener, whose
 * answer becomes the result. detect picks the first audio track, feeds its samples to a MediaCodec
 * decoder until the track ends or passes MAX_DURATION_US, then collects every decoded chunk in
 * order. setDetectorListener must be called first: with no listener detect returns false before
 * touching the file. The extractor and codec are released on every path out of detect.
 */
package com.netease.cloudmusic.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the start of an audio file (about 12 seconds) into PCM and hands it to the listener to identify.
 */
public class MusicFileDetector {
    /**
     * 12,000,000 microseconds, the unit MediaExtractor.getSampleTime uses.
     */
    private static final long MAX_DURATION_US = 12 * 1000 * 1000L;
    private final String filePath;
    private AudioDetector.DetectorListener listener;

    public MusicFileDetector(String filePath) {
        this.filePath = filePath;
    }

    public void setDetectorListener(AudioDetector.DetectorListener listener) {
        this.listener = listener;
    }

    /** true when a song was identified; false when the file can't be read or there is no listener */
    public boolean detect(String path) {
        if (listener == null) {
            return false;
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            // A non-null path argument wins over the path given to the constructor.
            extractor.setDataSource(path != null ? path : filePath);
            int track = -1;
            MediaFormat format = null;
            // Takes the first track whose MIME type starts with "audio/", so video tracks are
            // skipped; a file with none returns false.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    format = f;
                    break;
                }
            }
            if (track < 0) {
                return false;
            }
            extractor.selectTrack(track);
            // The decoder is chosen by the track's MIME type and configured without a surface, so
            // output comes back as byte buffers.
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            List<byte[]> pcms = new ArrayList<byte[]>();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    // Waits up to 10,000 microseconds; a negative index only means no input buffer
                    // is free yet, so the loop goes on to drain output.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        int size = extractor.readSampleData(buffer, 0);
                        // Input ends when the extractor has no more samples (size -1) or the next
                        // sample lies past 12 s; an empty buffer flagged end-of-stream lets the
                        // decoder flush what it holds.
                        if (size < 0 || extractor.getSampleTime() > MAX_DURATION_US) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    // Copied into a fresh array because the codec reuses its buffer once it is
                    // released.
                    byte[] chunk = new byte[info.size];
                    buffer.get(chunk);
                    pcms.add(chunk);
                    codec.releaseOutputBuffer(out, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder may change the format after start, so the sample rate handed on
                    // is that of the decoded PCM rather than the container's.
                    format = codec.getOutputFormat();
                }
            }
            return listener.onPcmDecoded(pcms, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (codec != null) {
                // stop can throw when the codec never started, for example if configure failed;
                // release must still run afterwards.
                try {
                    codec.stop();
                } catch (Exception ignored) {
                    // It didn't start
                }
                codec.release();
            }
            extractor.release();
        }
    }
}
