/*
 * Reads and writes the JSON meta file that records which byte ranges of a cached track are stored,
 * and converts cached byte counts into playback time. writeMeta serialises a FilePart with the
 * track id, bitrate, file size, duration, file md5, version and a checksum from
 * AppConstants.computeMetaMd5. loadFilePart reads that file back and returns its parts only when
 * the data file exists, the meta passes AppConstants.isValidMeta and its fields match the request.
 * Both methods are synchronized on the class, so within this process a meta write and a load never
 * interleave. Read and parse failures produce an empty FilePart instead of an exception.
 */
package com.netease.cloudmusic.module.player.cache;

import android.support.v4.util.Pair;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.meta.FilePart;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicCacheStore {
    /**
     * Scales bytes linearly by duration over file size: 2,000,000 bytes of a 4,000,000-byte track
     * with duration 240000 gives 120000. Returns 0 when the info is null or its file size is 0.
     */
    public static int bytesToMillis(MusicInfo musicInfo, long bytes) {
        if (musicInfo != null && musicInfo.getCurrentfilesize() != 0) {
            return (int) ((bytes * 1.0 / musicInfo.getCurrentfilesize()) * musicInfo.getDuration());
        }
        return 0;
    }

    public synchronized static void writeMeta(long musicInfoId, int bitrate, long currentFileSize,
                                              int duration, FilePart filePart, boolean random, String filemd5) {
        // An empty part list is never written, so any existing meta file stays as it is.
        if (filePart.getSize() == 0) {
            return;
        }

        FileWriter fileWriter = null;
        try {
            File metaFile = new File(AppConstants.getMetaFilePath(musicInfoId, bitrate, filemd5));
            // When random is set and a non-empty meta file already exists, nextInt(5) > 1 holds
            // for 3 of its 5 values, so about 60% of these calls skip the rewrite.
            if (metaFile.length() > 0 && random && new Random().nextInt(5) > 1) {
                return;
            }
            fileWriter = new FileWriter(metaFile);
            JSONObject musicInfoJSON = new JSONObject();
            musicInfoJSON.put("duration", duration);
            musicInfoJSON.put("filesize", currentFileSize);
            musicInfoJSON.put("musicId", musicInfoId);
            musicInfoJSON.put("filemd5", filemd5);
            musicInfoJSON.put("version", 2);
            musicInfoJSON.put("parts", filePart.toJSONArray());
            musicInfoJSON.put("bitrate", bitrate);
            // The checksum is built from the same values placed in the JSON, with the version read
            // back from the object itself.
            String md5 = AppConstants.computeMetaMd5(musicInfoId, musicInfoJSON.optInt("version"),
                    currentFileSize, duration, filePart.toJSONArray().toString(), bitrate, filemd5);
            musicInfoJSON.put("md5", md5);
            fileWriter.write(musicInfoJSON.toString());
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(fileWriter);
        }
    }

    public synchronized static FilePart loadFilePart(long musicInfoId, int bitrate, String filemd5) {
        // Bitrate 0 returns an empty FilePart without touching disk.
        if (bitrate == 0) {
            return new FilePart();
        }

        File dataFile = new File(AppConstants.getDataFilePath(musicInfoId, bitrate, filemd5));
        File metaFile = new File(AppConstants.getMetaFilePath(musicInfoId, bitrate, filemd5));
        // The meta file is ignored when there is no data file.
        if (!dataFile.exists()) {
            return new FilePart();
        }

        try {
            String metaText = FileUtils.readFileText(metaFile.getAbsolutePath());
            if (StringUtils.isBlank(metaText)) {
                throw new JSONException("json empty, filepath");
            }
            JSONObject musicInfoJSON = new JSONObject(metaText);
            if (!AppConstants.isValidMeta(musicInfoJSON)) {
                throw new JSONException("json format error");
            }
            long storedMusicId = musicInfoJSON.getLong("musicId");
            // The id and bitrate must always match; a differing file md5 is tolerated only at
            // bitrate 1024.
            if (storedMusicId != musicInfoId || bitrate != musicInfoJSON.getInt("bitrate")) {
                throw new FileNotFoundException("music cache file not match the current music");
            }

            if (!filemd5.equals(musicInfoJSON.getString("filemd5")) && bitrate != 1024) {
                throw new FileNotFoundException("music cache file not match the current music");
            }
            JSONArray parts = musicInfoJSON.getJSONArray("parts");
            FilePart filePart = new FilePart(parts);
            List<android.util.Pair<Long, Long>> list = filePart.getParts();
            //判断最后一段的结束位置不能大于文件的长度
            if (list.size() > 0 && list.get(list.size() - 1).second > dataFile.length()) {
                throw new FileNotFoundException("music cache file not match the current music.");
            }
            return filePart;
        } catch (IOException e) {
            return new FilePart();
        } catch (JSONException e) {
            return new FilePart();
        } catch (ClassCastException e) {
            return new FilePart();
        }
    }
}
