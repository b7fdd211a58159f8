/*
 * Unit checks on model classes with no server. MV picks a download video by bitrate cap and tells
 * which bitrate costs points, after a JSON round trip. PlayList separates local unmatched tracks
 * and looks up past ranks. SportFmRankInfo entries sort, and a UserTrackPicInfo is judged GIF or
 * not.
 */
package com.netease.cloudmusic.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.cloudmusic.meta.virtual.MusicExtraInfo;
import com.netease.cloudmusic.meta.virtual.SportFmRankInfo;
import com.netease.cloudmusic.meta.virtual.UserTrackPicInfo;
import com.netease.cloudmusic.meta.virtual.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Only bitrate and point are set; a point above 0 marks a video that costs points.
     */
    private static VideoInfo video(int br, int point) {
        VideoInfo video = new VideoInfo();
        video.setBr(br);
        video.setPoint(point);
        return video;
    }

    @Test
    public void mvPicksTheBestVideoNotAboveTheQualityAndKnowsWhatCostsPoints() {
        MV mv = new MV();
        // The list goes through getDownloadVideosJsonStr and parseDownloadVideosFromJson, so the
        // checks below also cover the JSON round trip.
        mv.setDownloadVideos(MV.parseDownloadVideosFromJson(new MV() {{
            setDownloadVideos(new ArrayList<VideoInfo>(Arrays.asList(video(480, 0), video(720, 5), video(240, 0))));
        }}.getDownloadVideosJsonStr()));
        // Cap 600 gives 480, the highest not above the cap. Cap 1080 gives 720. Cap 100 gives
        // null, because even 240 is above it.
        assertEquals(480, MV.getPlayViedoInfoFromMvs(mv.getDownloadVideos(), 600).getBr());
        assertEquals(720, MV.getPlayViedoInfoFromMvs(mv.getDownloadVideos(), 1080).getBr());
        assertNull(MV.getPlayViedoInfoFromMvs(mv.getDownloadVideos(), 100));
        // 720 has point 5, so it needs points; 480 has point 0, so it does not.
        mv.setCurrentBitrate(720);
        assertTrue(mv.isDownloadNeedPoint());
        mv.setCurrentBitrate(480);
        assertFalse(mv.isDownloadNeedPoint());
    }

    @Test
    public void playListTellsUnmatchedLocalTracksAndPastRanks() {
        PlayList playList = new PlayList();
        MusicExtraInfo remote = new MusicExtraInfo();
        remote.lastRank = 4;
        MusicExtraInfo local = new MusicExtraInfo();
        local.isLocal = true;
        playList.getTrackInfoMaps().put(7L, remote);
        playList.getTrackInfoMaps().put(-3L, local);
        // Only the entry marked isLocal, id -3, counts as unmatched.
        assertTrue(playList.isUnmatchMusic(-3L));
        assertFalse(playList.isUnmatchMusic(7L));
        assertEquals(Arrays.asList(-3L), new ArrayList<Long>(playList.getUnMatchMusicInfo().keySet()));
        // getAllIds follows the order of insertion, 7 then -3.
        assertEquals(Arrays.asList(7L, -3L), playList.getAllIds());
        assertEquals(4, playList.getLastRankById(7L));
        // An id with no entry gives -1.
        assertEquals(-1, playList.getLastRankById(99L));
    }

    @Test
    public void runRanksSortFastestFirstAndGifsAreToldByUrl() {
        List<SportFmRankInfo> ranks = new ArrayList<SportFmRankInfo>(Arrays.asList(
                new SportFmRankInfo("a", "x", 150), new SportFmRankInfo("b", "y", 180)));
        // The entry with 180 sorts before the one with 150.
        Collections.sort(ranks);
        assertEquals("b", ranks.get(0).getMusicName());

        UserTrackPicInfo pic = new UserTrackPicInfo();
        pic.setOriginUrl("http://host/p/1.GIF?param=1");
        pic.setRectangleUrl("/sdcard/1.jpg");
        // The origin url ends in upper-case .GIF followed by a query string, and isGif(null) still
        // says true.
        assertTrue(pic.isGif(null));
        // With the flag true, getGifs reports false for the same picture, whose rectangle url is a
        // local .jpg.
        assertFalse(UserTrackPicInfo.getGifs(Arrays.asList(pic), true)[0]);
    }
}
