package com.netease.cloudmusic.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class FingerprintEncoder {
    protected DetectorListener listener;

    public interface DetectorListener {
        public boolean isValidFrames(List<byte[]> list, int maxFrameIndex);

        public boolean isValidData(byte[] data);
    }

    public static class FingerprintHeader {
        short stage = -1;
        int flags = 0;
        float time = 0;
        byte[] id = new byte[4];
    }

    // Writes a tagged little-endian fingerprint stream, deflates it and prefixes the 4-byte id
    protected byte[] encode(int[][][] frames, FingerprintHeader header) {
        int i;
        final int nStages = frames.length;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(out);
            dos.write("FPVER\u0000".getBytes());
            writeInt(5, dos);
            dos.write("SFLAG\u0000".getBytes());
            writeInt(header.flags, dos);
            dos.write("STAGE\u0000".getBytes());
            writeShort(header.stage, dos);
            dos.write("TH\u0000".getBytes());
            writeInt(0, dos);
            dos.write("NUMFP\u0000".getBytes());

            final int[] nFpPerStage = new int[nStages];
            for (i = 0; i != nStages; i++) {
                nFpPerStage[i] = frames[i].length;
                writeInt(nFpPerStage[i], dos);
            }

            dos.write("FTIME\u0000".getBytes());
            writeInt((int)header.time, dos);
            dos.write("FP\u0000".getBytes());

            byte[] data = new byte[4];
            for (i = 0; i != nStages; i++) {
                for (int i2 = 0; i2 != frames[i].length; i2++) {
                    data[0] = (byte)(frames[i][i2][0] & 0xFF);
                    data[1] = (byte)(frames[i][i2][0] >> 8 & 0xFF);
                    data[2] = (byte)(frames[i][i2][1] & 0xFF);
                    data[3] = (byte)(frames[i][i2][1] >> 8 & 0xFF);
                    dos.write(data);
                }
            }

            dos.flush();
            dos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        byte[] buffer = compress(out.toByteArray());

        // add header
        byte[] outData = new byte[buffer.length + 4];
        for (i = 0; i != 4; i++) {
            outData[i] = header.id[i];
        }
        for (i = 0; i != buffer.length; i++) {
            outData[i + 4] = buffer[i];
        }

        return outData;
    }

    private void writeInt(int val, DataOutputStream out) throws IOException {
        out.write((byte)(val & 0xFF));
        out.write((byte)(val >> 8 & 0xFF));
        out.write((byte)(val >> 16 & 0xFF));
        out.write((byte)(val >> 24 & 0xFF));
    }

    private void writeShort(short val, DataOutputStream out) throws IOException {
        out.write((byte)(val & 0xFF));
        out.write((byte)(val >> 8 & 0xFF));
    }

    protected byte[] compress(byte[] data) {
        byte[] buffer = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DeflaterOutputStream dos = new DeflaterOutputStream(bos);
            dos.write(data);
            dos.close();
            buffer = bos.toByteArray();
            bos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }
}
