package com.netease.cloudmusic.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class Id3WriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File mp3(String name, byte[] content) throws IOException {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    @Test
    public void tagsAnUntaggedMp3OnceAndKeepsTheAudio() throws IOException {
        byte[] audio = {(byte) 0xFF, (byte) 0xFB, 1, 2, 3};
        File file = mp3("song.mp3", audio);

        assertTrue(Id3Writer.write(file.getPath(), "Song", "Singer", 42));
        byte[] tagged = Files.readAllBytes(file.toPath());
        assertEquals('I', tagged[0]);
        assertEquals('D', tagged[1]);
        assertEquals('3', tagged[2]);
        int size = (tagged[6] << 21) | (tagged[7] << 14) | (tagged[8] << 7) | tagged[9];
        byte[] rest = new byte[tagged.length - 10 - size];
        System.arraycopy(tagged, 10 + size, rest, 0, rest.length);
        assertArrayEquals(audio, rest);
        assertTrue(new String(tagged, "UTF-16BE").contains("musicId") || new String(tagged, "UTF-16LE").contains("musicId"));

        // a tagged file is left as it is
        assertTrue(Id3Writer.write(file.getPath(), "Other", "Other", 7));
        assertArrayEquals(tagged, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void leavesOtherFilesAlone() throws IOException {
        File flac = mp3("song.flac", new byte[]{1, 2, 3});
        assertFalse(Id3Writer.write(flac.getPath(), "Song", "Singer", 1));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(flac.toPath()));
        assertFalse(Id3Writer.write(new File(folder.getRoot(), "missing.mp3").getPath(), "Song", "Singer", 1));
    }
}
