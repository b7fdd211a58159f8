package com.netease.cloudmusic.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.netease.cloudmusic.CoreTestApp.class)
public class AudioTagIOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An ID3v2.3 tag with a COMM frame carrying the song's JSON, then two 128 kbps MPEG-1 frames. */
    private File mp3(String comment) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0);
        frame.write("eng".getBytes("ISO-8859-1"));
        frame.write(0);
        frame.write(comment.getBytes("ISO-8859-1"));
        byte[] comm = frame.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 10 + comm.length;
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) size});
        out.write("COMM".getBytes("ISO-8859-1"));
        out.write(new byte[]{0, 0, 0, (byte) comm.length, 0, 0});
        out.write(comm);
        byte[] audio = new byte[836];
        audio[0] = (byte) 0xff;
        audio[1] = (byte) 0xfb;
        audio[2] = (byte) 0x90;
        out.write(audio);
        File f = folder.newFile("song.mp3");
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(out.toByteArray());
        fos.close();
        return f;
    }

    @Test
    public void id3TagsAreRewrittenKeepingTheSongJsonAndAudio() throws Exception {
        File f = mp3("music:{\"musicId\":42}");
        long audioBytes = 836;
        Map<AudioTagIO.AudioTagKey, String> values = new EnumMap<AudioTagIO.AudioTagKey, String>(AudioTagIO.AudioTagKey.class);
        values.put(AudioTagIO.AudioTagKey.SongName, "晴天");
        values.put(AudioTagIO.AudioTagKey.ArtistName, "歌手");
        AudioTagIO.writeTags(f.getPath(), "mp3", values);

        AudioTagIO.TagResult tags = AudioTagIO.readTags(f.getPath(), "mp3");
        assertEquals("晴天", tags.getTitle());
        assertEquals("歌手", tags.getArtist());
        assertEquals(42, ((JSONObject) AudioTagIO.readTags(f.getPath())[1]).getLong("musicId"));

        AudioMetaReader.Meta meta = AudioMetaReader.read(f.getPath());
        assertEquals("mp3", meta.formatString);
        assertEquals(128000, meta.getBitrate());
        assertEquals(audioBytes * 8 / 128, meta.getDuration());
    }

    @Test
    public void onlyPrefixedCommentsCountAsSongJson() throws Exception {
        assertNull(AudioTagIO.parseTagJson(null));
        assertEquals(0, AudioTagIO.parseTagJson("just a comment")[0]);
        assertEquals(0, AudioTagIO.parseTagJson("music:{broken")[0]);
        assertEquals(1, AudioTagIO.parseTagJson("music:{\"musicId\":1}")[0]);
        assertNull(AudioTagIO.readTags(mp3("plain comment").getPath()));
    }

    @Test
    public void flacCommentsAreReplacedAndThePictureRead() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'f', 'L', 'a', 'C', 0, 0, 0, 34});
        out.write(new byte[34]);
        byte[] pic = {9, 8, 7};
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(new byte[]{0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0});
        block.write(new byte[16]);
        block.write(new byte[]{0, 0, 0, 3});
        block.write(pic);
        out.write((byte) 0x86);
        out.write(new byte[]{0, 0, (byte) block.size()});
        out.write(block.toByteArray());
        out.write(new byte[]{1, 2, 3, 4});
        File f = folder.newFile("song.flac");
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(out.toByteArray());
        fos.close();

        Map<AudioTagIO.AudioTagKey, String> values = new EnumMap<AudioTagIO.AudioTagKey, String>(AudioTagIO.AudioTagKey.class);
        values.put(AudioTagIO.AudioTagKey.AlbumName, "专辑");
        AudioTagIO.writeTags(f.getPath(), "flac", values);
        values.put(AudioTagIO.AudioTagKey.AlbumName, "新专辑");
        AudioTagIO.writeTags(f.getPath(), "flac", values);

        AudioTagIO.TagResult tags = AudioTagIO.readTags(f.getPath(), "flac");
        assertEquals("新专辑", tags.getAlbum());
        assertArrayEquals(pic, tags.getCoverBytes());
        byte[] all = java.nio.file.Files.readAllBytes(f.toPath());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, java.util.Arrays.copyOfRange(all, all.length - 4, all.length));
    }
}
