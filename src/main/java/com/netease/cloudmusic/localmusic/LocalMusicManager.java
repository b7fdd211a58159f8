/*
 * Serves as a singleton front over the local-music, music, playlist, playlist-user and
 * play-history DAOs, grouping their calls into single operations. Most write methods share one
 * shape: beginTransaction2, the writes, setTransactionSuccessful2 only when the writes report
 * success, and endTransaction2 in a finally block. The main path is saving a scanned or downloaded
 * file: saveLocalMusic wraps doSaveLocalMusic, which writes the local-music row, links it to a
 * music id and then records the file path on that music row. Many other methods pass through to
 * one DAO call. One listener field lets a page hear about songs added to play history.
 */
package com.netease.cloudmusic.localmusic;

import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;

import com.netease.cloudmusic.dao.LocalMusicDao;
import com.netease.cloudmusic.dao.MusicDao;
import com.netease.cloudmusic.dao.PlayHistoryDao;
import com.netease.cloudmusic.dao.PlayListUserDao;
import com.netease.cloudmusic.dao.PlaylistDao;
import com.netease.cloudmusic.dao.RadioPlayRecordDao;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.MusicExtraInfo;
import com.netease.cloudmusic.meta.virtual.ProgramPlayRecord;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.TextFileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalMusicManager {
    /**
     * Lazily created by getInstance and cleared by releaseInstance, so a later getInstance builds
     * a fresh object and drops any listener set on the old one.
     */
    private static LocalMusicManager instance;

    private LocalMusicManager() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static LocalMusicManager getInstance() {
        if (instance == null) {
            instance = new LocalMusicManager();
        }
        return instance;
    }

    /**
     * Same as the four-argument overload with bindCrackMusic set to true.
     */
    public long saveLocalMusic(LocalMusicInfo localMusicInfo, boolean checkUnique, boolean keepDownload) {
        return saveLocalMusic(localMusicInfo, checkUnique, keepDownload, true);
    }

    /**
     * Synchronized on the instance, so two saves never interleave their lookup-then-write steps.
     * The transaction is marked successful only when doSaveLocalMusic returns a non-zero id. On a
     * 0 result, or an exception, endTransaction2 in the finally runs without the success mark. The
     * returned id is also written back into localMusicInfo.
     */
    public synchronized long saveLocalMusic(LocalMusicInfo localMusicInfo, boolean checkUnique, boolean keepDownload, boolean bindCrackMusic) {
        LocalMusicDao.getInstance().beginTransaction2();
        try {
            long localId = doSaveLocalMusic(localMusicInfo, checkUnique, keepDownload, bindCrackMusic);
            if (localId != 0) {
                localMusicInfo.setId(localId);
                LocalMusicDao.getInstance().setTransactionSuccessful2();
            }
            return localId;
        } finally {
            LocalMusicDao.getInstance().endTransaction2();
        }
    }

    /**
     * Returns the local row id, or 0 as soon as any DAO write reports failure. The caller relies
     * on that 0 to leave the transaction without the success mark. Flow: look the file up by path;
     * insert a new row or update the existing one; settle the music id it links to
     * (relateCloudId); then either create the music row or add this path to its stored path set.
     */
    private long doSaveLocalMusic(LocalMusicInfo localMusicInfo, boolean checkUnique,
                                  boolean keepDownload, boolean bindCrackMusic) {
        /*
        * Step1，查询本地歌曲是否是一个已存在的曲目。
        * */
        Object[] localSong = LocalMusicDao.getInstance().findByPath(localMusicInfo.getFilePath());
        LocalMusicInfo localFile = null;
        long relateCloudId = 0;
        if (localSong != null) {
            // findByPath returns a pair: the stored local row at index 0 and the music id it is
            // already linked to at index 1.
            localFile = (LocalMusicInfo) localSong[0];
            relateCloudId = (long) localSong[1];
        }

        String realFilePath;
        // With keepDownload only the bare file name is stored as the path, for example
        // "/sdcard/a/song.mp3" is stored as "song.mp3". Step 6 compares and stores this same form.
        if (keepDownload) {
            // 存储文件名
            realFilePath = TextFileUtils.getFileName(localMusicInfo.getFilePath());
        } else {
            // 存储文件路径
            realFilePath = localMusicInfo.getFilePath();
        }

        long cloudId;
        if (localFile == null) {
            /*
            * step2，未存在，走插入逻辑。
            * */
            // 查询共享歌曲库中是否已经存在对应曲目
            cloudId = MusicDao.getInstance().queryIdByPath(localMusicInfo.getFilePath());
            // A negative id from the shared music table is taken as this row's own id. A positive
            // one is adopted as both match ids. Either happens only when the caller has not
            // already supplied a realMatchId; a caller's realMatchId always wins.
            if (cloudId < 0 && localMusicInfo.getRealMatchId() <= 0) {
                localMusicInfo.setId(cloudId);
            } else if (cloudId > 0 && localMusicInfo.getRealMatchId() <= 0) {
                localMusicInfo.setMatchId(cloudId);
                localMusicInfo.setRealMatchId(cloudId);
            }

            /*
            * step3 插入本地DB
            * */
            if (!LocalMusicDao.getInstance().insertLocalMusic(localMusicInfo, checkUnique, keepDownload, bindCrackMusic)) {
                return 0L;
            }

            /*
            * step4 绑定关系表中，逻辑外键关系
            * */
            cloudId = localMusicInfo.getRealMatchId() > 0 ? localMusicInfo.getRealMatchId() : (cloudId == 0 ? localMusicInfo.getId() : cloudId);
            if (!LocalMusicDao.getInstance().updateMusicId(localMusicInfo.getId(), cloudId)) {
                return 0L;
            }
            // Setting localFile makes the shared tail below return the newly inserted row's id,
            // just as the update branch returns the existing one.
            relateCloudId = cloudId;
            localFile = localMusicInfo;
        } else {
            /*
            * step2，已存在，走更新逻辑。
            * */
            if (relateCloudId > 0) {
                /*
                * step3 更新本地DB
                * */
                if (!LocalMusicDao.getInstance().updateLocalMusic(localFile.getId(), localMusicInfo, checkUnique, realFilePath, 0L)) {
                    return 0L;
                }
            } else {
                long matchId = 0;
                if (localMusicInfo.getRealMatchId() > 0) {
                    matchId = localMusicInfo.getRealMatchId();
                }
                /*
                * step3 更新本地DB
                * */
                if (!LocalMusicDao.getInstance().updateLocalMusic(localFile.getId(), localMusicInfo, checkUnique, realFilePath, matchId)) {
                    return 0L;
                }
                // relateCloudId only changes when a positive matchId was supplied. Otherwise it
                // keeps the non-positive value read from the table and the code continues to the
                // branch that inserts without a path.
                relateCloudId = (matchId > 0 ? matchId : relateCloudId);
            }
        }

        cloudId = relateCloudId;
        if (cloudId > 0) {
            /*
            * step5 查询物理表
            * */
            HashSet<String> filePaths = new HashSet<>();
            // getMusicInfo fills filePaths with the paths already stored for this music id, and
            // returns null when no such music row exists.
            MusicInfo cloudMusic = MusicDao.getInstance().getMusicInfo(cloudId, filePaths);
            if (cloudMusic == null) {
                /*
                * step6 无则插入
                * */
                // 插入新曲目
                if (!MusicDao.getInstance().insertMusicWithPath(localMusicInfo, realFilePath, cloudId)) {
                    return 0L;
                }
                return localFile.getId();
            } else {
                /*
                * step6 有则更新
                * */
                // 添加音频文件存储路径
                if (filePaths.contains(realFilePath)) {
                    return localFile.getId();
                }
                // In keepDownload mode the full path is dropped from the set, so that the same
                // file is not listed under both its full path and its bare name.
                if (keepDownload) {
                    filePaths.remove(localMusicInfo.getFilePath());
                }
                filePaths.add(realFilePath);
                // The whole merged set is written back. If that write fails, control falls through
                // to the final return of 0.
                if (addFilePaths(cloudMusic.getId(), filePaths.toArray(new String[0]))) {
                    return localFile.getId();
                }
            }
        } else {
            /*
            * step5 无关联云端记录，插入 MUSIC 表
            * */
            if (MusicDao.getInstance().insertMusicWithPath(localMusicInfo, null, cloudId)) {
                return localFile.getId();
            }
        }
        return 0L;
    }

    /**
     * 批量查询本地音乐
     *
     * @param deleted 是否删除
     **/
    public List<LocalMusicInfo> queryLocalMusics(Boolean deleted, Set<String> paths) {
        // Defaults: no sort, no batch callback, batches of at most 100.
        return queryLocalMusics(deleted, paths, LocalMusicDao.SortType.sortNone, null, 100);
    }

    public List<LocalMusicInfo> queryLocalMusics(Boolean deleted, Set<String> paths, int orderType, LocalMusicDao.BatchCallback callback, int maxBatchSize) {
        return LocalMusicDao.getInstance().queryMusic(deleted, paths, orderType, callback, maxBatchSize);
    }

    public List<LocalMusicInfo> getAllLocalMusics() {
        return LocalMusicDao.getInstance().getDeletedMusic();
    }

    public boolean isFileIndexed(String filePath, boolean exist) {
        return LocalMusicDao.getInstance().deleteByPath(filePath, exist);
    }

    /**
     * 判断本地数据标记状态
     */
    public Pair<Long, Boolean> getLocalFileState(long fileId) {
        return LocalMusicDao.getInstance().getMatchInfo(fileId);
    }

    public boolean deleteMusicIds(Collection<Long> deleteIds, boolean deletePlayList) {
        // An empty or null id collection counts as success and does not touch the database.
        if (deleteIds == null || deleteIds.size() == 0) {
            return true;
        }

        // Runs without a transaction, so the local-row deletion stands even if the playlist
        // cleanup that follows fails.
        if (!LocalMusicDao.getInstance().deleteByIds(deleteIds)) {
            return false;
        }

        // The result is true only when deletePlayList is set and removeLocalTracks succeeds; when
        // it is not set, false is returned after the rows were deleted.
        if (deletePlayList) {
            return PlaylistDao.getInstance().removeLocalTracks(deleteIds);
        }
        return false;
    }

    public boolean isInPlayList(long fileId) {
        return PlaylistDao.getInstance().containsTrack(fileId);
    }

    public int getLocalMusicCount() {
        return LocalMusicDao.getInstance().countLocalMusic();
    }

    public List<LocalMusicInfo> getLocalMusicsByIds(Collection<Long> musicIds) {
        // Fetches through the music table and keeps only entries that are LocalMusicInfo
        // instances; plain MusicInfo results are dropped.
        List<MusicInfo> musicInfoList = MusicDao.getInstance().getMusicInfos(musicIds);
        List<LocalMusicInfo> lmis = new ArrayList<>();
        for (MusicInfo musicInfo : musicInfoList) {
            if (musicInfo instanceof LocalMusicInfo) {
                lmis.add((LocalMusicInfo) musicInfo);
            }
        }
        return lmis;
    }

    /**
     * 查询以当前约束为范围的本地音乐
     */
    public List<LocalMusicInfo> queryLocalMusicsByIds(Collection<Long> localIds) {
        return LocalMusicDao.getInstance().getByIds(localIds);
    }

    /**
     * 查询本地音乐原始记录
     */
    public List<LocalMusicInfo> fetchLocalMusicsByIds(Collection<Long> localIds) {
        return LocalMusicDao.getInstance().getRawByIds(localIds);
    }

    public List<LocalMusicInfo> findLocalMusicsByIds(Collection<Long> musicIds) {
        return LocalMusicDao.getInstance().getByRealMatchIds(musicIds);
    }

    public LocalMusicInfo getLocalMusicById(long fileId) {
        // Wraps the single id in a list and returns the first match, or null when the id is not
        // found.
        List<LocalMusicInfo> localMusicInfos = queryLocalMusicsByIds(Arrays.asList(fileId));
        return localMusicInfos.size() > 0 ? localMusicInfos.get(0) : null;
    }

    public LocalMusicInfo getLocalMusicByIndex(int index) {
        return LocalMusicDao.getInstance().getAtOffset(index);
    }

    public void replaceLocalMusic(long localId, long matchId, long realMatchId, MusicInfo musicInfo) {
        // The old local id's restore flag is cleared only after the rebuilt row was saved with a
        // non-zero id.
        if (rebuildLocalMusic(localId, matchId, realMatchId, musicInfo)) {
            deleteLocalMusic(localId);
        }
    }

    public void deleteLocalMusic(long deleteId) {
        LocalMusicDao.getInstance().clearRestoreFlag(deleteId);
    }

    public boolean rebuildLocalMusic(long localId, long matchId, long realMatchId, MusicInfo musicInfo) {
        boolean editFlag = false;

        // findById returns the stored row at index 0 and its duplicate-check flag at index 1. A
        // null result (unknown id) makes this return false without writing anything.
        Object[] localSong = LocalMusicDao.getInstance().findById(localId);
        if (localSong != null) {
            LocalMusicInfo origin = (LocalMusicInfo) localSong[0];
            Boolean uncheckDuplicate = (Boolean) localSong[1];
            // The new row takes its metadata from musicInfo but keeps the original file path and
            // embedded album art. Because saveLocalMusic looks rows up by that path, the save goes
            // through its update branch when the path row still exists.
            LocalMusicInfo localMusicInfo = new LocalMusicInfo(musicInfo, origin.getFilePath());
            localMusicInfo.setInnerAlbumImage(origin.getInnerAlbumImage());
            localMusicInfo.setRealMatchId(realMatchId);
            localMusicInfo.setMatchId(matchId);
            // 执行修复操作
            if (saveLocalMusic(localMusicInfo, uncheckDuplicate, origin.isDownloaded()) != 0) {
                editFlag = true;
            }
        }

        return editFlag;
    }

    public boolean updateDeleteState(Collection<Long> localIds, boolean restore) {
        return LocalMusicDao.getInstance().setDeleted(localIds, restore);
    }

    public List<Long> getLocalMusicIds() {
        return LocalMusicDao.getInstance().getUndeletedIds();
    }

    public List<Long> getPendingMusicIds() {
        return LocalMusicDao.getInstance().getIdsOrderedByMatch();
    }

    // 插入歌单以及更新歌曲表里面的信息
    public void syncPlayListTracks(PlayList playList, boolean cover, long userId, LongSparseArray<SongPrivilege> privileges) {
        if (playList == null) {
            return;
        }
        // Inner try/finally always ends the transaction; the outer catch logs any Throwable,
        // including one thrown by endTransaction2, so callers never see an exception.
        PlaylistDao localPlaylistDao = PlaylistDao.getInstance();
        try {
            try {
                localPlaylistDao.beginTransaction2();
                // If the playlist row cannot be written, the return skips the success mark, and
                // the finally ends the transaction without it, so no tracks, songs or privileges
                // from this call are committed with it.
                if (!localPlaylistDao.insertPlaylist(userId, playList)) {
                    return;
                }
                localPlaylistDao.saveTracks(playList, playList.getAllIdsInfo(), cover);
                // Songs and privileges are written in the same transaction as the playlist and its
                // track list.
                MusicDao.getInstance().insertMusics(playList.getMusics());
                MusicDao.getInstance().updatePrivileges(privileges);
                localPlaylistDao.setTransactionSuccessful2();
            } finally {
                localPlaylistDao.endTransaction2();
            }
        } catch (Throwable t) {
            logError(t);
        }
    }

    public void removePlayListTrack(PlayList playList, long userId) {
        if (playList == null)
            return;
        PlaylistDao localPlaylistDao = PlaylistDao.getInstance();
        try {
            try {
                localPlaylistDao.beginTransaction2();
                // Writes only the playlist row; it is committed when insertPlaylist succeeds.
                if (!localPlaylistDao.insertPlaylist(userId, playList))
                    return;
                localPlaylistDao.setTransactionSuccessful2();
            } finally {
                localPlaylistDao.endTransaction2();
            }
        } catch (Throwable t) {
            logError(t);
        }
    }

    public void saveMusicInfos(List<MusicInfo> musicInfos, LongSparseArray<SongPrivilege> privileges) {
        // Runs when either argument has entries. Both DAO calls are still made, so one of them may
        // receive an empty or null argument.
        if ((musicInfos != null && musicInfos.size() > 0) || (privileges != null && privileges.size() > 0)) {
            MusicDao musicDao = MusicDao.getInstance();
            try {
                try {
                    musicDao.beginTransaction2();
                    musicDao.insertMusics(musicInfos);
                    musicDao.updatePrivileges(privileges);
                    musicDao.setTransactionSuccessful2();
                } finally {
                    musicDao.endTransaction2();
                }
            } catch (Throwable t) {
                logError(t);
            }
        }
    }

    public void updatePlayListTrackFlags(long playListId, LinkedHashMap<Long, Boolean> trackIds) {
        PlaylistDao.getInstance().overwriteTracks(playListId, trackIds);
    }

    public PlayList getPlayList(long uid, long playListId, int updateEpoch) {
        return PlaylistDao.getInstance().getPlaylist(uid, playListId, updateEpoch);
    }

    public boolean syncPlayList(PlayList playList) {
        PlaylistDao localPlaylistDao = PlaylistDao.getInstance();
        boolean result = false;
        try {
            localPlaylistDao.beginTransaction2();
            try {
                // Links the playlist to the signed-in user, but stores the playlist under its
                // creator's user id. Only the insertPlaylist result decides whether the
                // transaction is marked successful; the addUserPlaylist result is not checked.
                PlayListUserDao.getInstance().addUserPlaylist(SessionManager.getInstance().getProfile().getUserId(), playList.getId());
                result = localPlaylistDao.insertPlaylist(playList.getCreateUser().getUserId(), playList);
                if (result) {
                    localPlaylistDao.setTransactionSuccessful2();
                }
            } finally {
                localPlaylistDao.endTransaction2();
            }
        } catch (Throwable t) {
            // Any Throwable, from the writes or from ending the transaction, turns the result into
            // false.
            result = false;
            t.printStackTrace();
        }
        return result;
    }

    public boolean updateSortType(int selectSortType, long playlistId) {
        PlaylistDao localPlaylistDao = PlaylistDao.getInstance();
        boolean result = false;
        try {
            localPlaylistDao.beginTransaction2();
            try {
                result = localPlaylistDao.updateSortType(selectSortType, playlistId);
                // Marked successful only when the DAO reports that the sort type was updated.
                if (result) {
                    PlaylistDao.getInstance().setTransactionSuccessful2();
                }
            } finally {
                localPlaylistDao.endTransaction2();
            }
        } catch (Throwable t) {
            result = false;
            logError(t);
        }

        return result;
    }

    public boolean updatePrivacy(int selectPrivacy, long playlistId) {
        PlaylistDao localPlaylistDao = PlaylistDao.getInstance();
        boolean result = false;
        try {
            localPlaylistDao.beginTransaction2();
            try {
                result = localPlaylistDao.updatePrivacy(selectPrivacy, playlistId);
                // Marked successful only when the DAO reports that the privacy value was updated.
                if (result) {
                    PlaylistDao.getInstance().setTransactionSuccessful2();
                }
            } finally {
                localPlaylistDao.endTransaction2();
            }
        } catch (Throwable t) {
            result = false;
            logError(t);
        }

        return result;
    }

    public void addTracksToPlayList(Collection<Long> trackIds, long playlistId) {
        // The playlist must already exist locally; the id collection is checked for null or empty
        // only after that.
        if (!PlaylistDao.getInstance().existsPlaylist(playlistId)) {
            return;
        }
        if (trackIds == null || trackIds.size() <= 0) {
            return;
        }
        PlaylistDao.getInstance().beginTransaction2();
        try {
            // The count is raised by the number of ids before the tracks are added. Because &&
            // short-circuits, a failed count update skips addTracks. Both must succeed for the
            // transaction to be marked successful.
            if (PlaylistDao.getInstance().addTrackCount(playlistId, trackIds.size()) &&
                    PlaylistDao.getInstance().addTracks(playlistId, false, trackIds)) {
                PlaylistDao.getInstance().setTransactionSuccessful2();
            }
        } finally {
            PlaylistDao.getInstance().endTransaction2();
        }
    }

    public void removeTracksFromPlayList(Collection<Long> trackIds, long playlistId) {
        if (!PlaylistDao.getInstance().existsPlaylist(playlistId)) {
            return;
        }
        PlaylistDao.getInstance().beginTransaction2();
        try {
            // The count is lowered first, for example by 3 for three ids. If removing the tracks
            // then fails, the early return skips the success mark and the finally ends the
            // transaction without it.
            if (PlaylistDao.getInstance().addTrackCount(playlistId, -1 * trackIds.size())) {
                if (!PlaylistDao.getInstance().removeTracksFromPlaylist(trackIds, playlistId)) {
                    return;
                }
                PlaylistDao.getInstance().setTransactionSuccessful2();
            }
        } finally {
            PlaylistDao.getInstance().endTransaction2();
        }
    }

    // 同步我的音乐的歌单
    public int syncMyMusicPlayList(PlayList playlist) {
        int result = -1;
        try {
            PlaylistDao localPlaylistDao = PlaylistDao.getInstance();
            localPlaylistDao.beginTransaction2();
            try {
                PlayList localPlayListSongInfo =
                        localPlaylistDao.getPlaylist(SessionManager.getInstance().getProfile().getUserId(), playlist.getId(), 0);
                if (localPlayListSongInfo != null) {
                    // Local tracks the server list does not know about are merged back into the
                    // server's track order before saving, so they keep roughly their old
                    // positions.
                    LinkedHashMap<Long, MusicExtraInfo> unMatchMusicInfo = localPlayListSongInfo.getUnMatchMusicInfo();
                    if (unMatchMusicInfo != null && unMatchMusicInfo.size() > 0) {
                        LinkedHashMap<Long, MusicExtraInfo> playListMusicMap = new LinkedHashMap<>();
                        LinkedList<Long> sortMusicList = new LinkedList<>();
                        sortMusicList.addAll(playlist.getTrackInfoMaps().keySet());
                        for (Map.Entry<Long, MusicExtraInfo> entry : unMatchMusicInfo.entrySet()) {
                            MusicExtraInfo musicExtraInfo = entry.getValue();
                            // Each unmatched track is inserted at its saved index, capped at the
                            // current list length, in map iteration order. Example: server order
                            // [A,B,C], X at index 1 and Y at index 9 gives [A,X,B,C], then Y is
                            // capped to 4 and appended, giving [A,X,B,C,Y].
                            musicExtraInfo.index = musicExtraInfo.index > sortMusicList.size() ? sortMusicList.size() : musicExtraInfo.index;
                            sortMusicList.add(musicExtraInfo.index, entry.getKey());
                        }
                        // Rebuilds the map in merged order and rewrites each entry's index to its
                        // final position (A=0, X=1, ... Y=4). Ids found in neither map are
                        // skipped.
                        for (int i = 0; i < sortMusicList.size(); i++) {
                            long trackId = sortMusicList.get(i);
                            MusicExtraInfo musicExtraInfo = playlist.getTrackInfoMaps().containsKey(trackId) ? playlist.getTrackInfoMaps().get(trackId) : unMatchMusicInfo.get(trackId);
                            if (musicExtraInfo != null) {
                                musicExtraInfo.index = i;
                                playListMusicMap.put(trackId, musicExtraInfo);
                            }
                        }
                        playlist.setTrackInfoMaps(playListMusicMap);
                    }
                }
                // Tracks are saved with cover set to true and the songs are inserted, all in the
                // same transaction as the playlist row.
                if (localPlaylistDao.insertPlaylist(SessionManager.getInstance().getProfile().getUserId(), playlist)) {
                    localPlaylistDao.saveTracks(playlist, playlist.getAllIdsInfo(), true);
                    MusicDao.getInstance().insertMusics(playlist.getMusics());
                    localPlaylistDao.setTransactionSuccessful2();
                    result = 1;
                }
            } finally {
                localPlaylistDao.endTransaction2();
            }
        } catch (Throwable t) {
            logError(t);
            result = -1;
        }
        return result;
    }

    public LinkedHashMap<Long, MusicInfo> getMusicInfoMap(List<Long> musicIds) {
        return MusicDao.getInstance().getMusicInfoMap(musicIds);
    }

    public boolean addFilePaths(long cloudMusicId, String... filePaths) {
        // The array is written as the music row's complete path set, so callers pass every path to
        // keep, not just new ones.
        return MusicDao.getInstance().updateLocalPath(cloudMusicId, filePaths);
    }

    public boolean linkPlayListTrack(long playListId, long trackId) {
        return PlaylistDao.getInstance().isTrackLocal(playListId, trackId);
    }

    // 向歌单添加歌曲并更新歌曲数
    public int updateTrackIndex(long playListId, long trackId) {
        PlaylistDao localMusicPlayListDao = PlaylistDao.getInstance();
        int result = -1;
        try {
            localMusicPlayListDao.beginTransaction2();
            // Any result other than 1 is returned at once; the finally then ends the transaction
            // without the success mark.
            result = localMusicPlayListDao.addTrackToPlaylist(playListId, true, trackId);
            if (result != 1) {
                return result;
            }
            // The count goes up by one only after the track was added. A failed count update
            // returns -1 and leaves the transaction without the success mark.
            if (localMusicPlayListDao.addTrackCount(playListId, 1)) {
                localMusicPlayListDao.setTransactionSuccessful2();
                return result;
            }
            return -1;
        } catch (Throwable t) {
            result = -1;
            logError(t);
            // Both catch and finally run before the final return, which yields -1 after any
            // Throwable.
            t.printStackTrace();
        } finally {
            localMusicPlayListDao.endTransaction2();
        }
        return result;
    }

    public int getPlayListTrackIndex(long playListId) {
        return PlaylistDao.getInstance().getLocalTrackCount(playListId);
    }

    public void setPlayListTrackFlag(long playListId, long trackId, boolean flag) {
        PlaylistDao.getInstance().setTrackLocal(playListId, trackId, flag);
    }

    public int insertTrackIndex(long playListId, long trackId, long insertTrackId) {
        PlaylistDao localMusicPlayListDao = PlaylistDao.getInstance();
        int result = -1;
        try {
            /*
            * step1 辅助表添加映射关系
            * */
            result = localMusicPlayListDao.replaceTrack(playListId, trackId, insertTrackId);
            /*
            * step2 播放列表数量-1
            * */
            if (result == 0) {
                localMusicPlayListDao.addTrackCount(playListId, -1);
            }
        } catch (Throwable t) {
            logError(t);
            t.printStackTrace();
        }
        return result;
    }

    public boolean removeFilePath(long matchId, String filePath) {
        HashSet<String> filePaths = new HashSet<>();
        // Reads the current path set of the music row; a missing row gives false.
        MusicInfo musicInfo = MusicDao.getInstance().getMusicInfo(matchId, filePaths);
        // 移除音频文件存储路径
        if (musicInfo != null) {
            // A path that was not in the set counts as success and nothing is written. Otherwise
            // the reduced set is written back in full.
            if (!filePaths.remove(filePath)) {
                return true;
            }
            return addFilePaths(matchId, filePaths.toArray(new String[0]));
        }
        return false;
    }

    public boolean addFilePath(long matchId, String filePath) {
        HashSet<String> filePaths = new HashSet<>();
        MusicInfo musicInfo = MusicDao.getInstance().getMusicInfo(matchId, filePaths);
        // 添加音频文件存储路径
        if (musicInfo != null) {
            // A path already in the set counts as success without a write. Otherwise the enlarged
            // set is written back in full.
            if (!filePaths.add(filePath)) {
                return true;
            }
            return addFilePaths(matchId, filePaths.toArray(new String[0]));
        }
        return false;
    }

    public MusicInfo getMusicInfo(long musicId) {
        return MusicDao.getInstance().getMusicInfo(musicId, null);
    }

    public String getMusicFilePath(long musicId) {
        return MusicDao.getInstance().getExistingPath(musicId);
    }

    public Map<Long, Pair<Long[], String>> getMusicFileInfoMap(Set<Long> fileIds) {
        return LocalMusicDao.getInstance().getPathsByIds(fileIds);
    }

    public String getFileNameById(Long trackId) {
        // The pair's second element is returned, or null when the id has no entry.
        Map<Long, Pair<Long[], String>> localSongCacheMap = getMusicFileInfoMap(new HashSet<>(Arrays.asList(trackId)));
        return localSongCacheMap.containsKey(trackId) ? localSongCacheMap.get(trackId).second : null;
    }

    public boolean isTrackInPlayList(long trackId) {
        return PlaylistDao.getInstance().hasTrackEntry(trackId);
    }

    public boolean isMusicExists(long musicId) {
        // Non-positive ids return false without a database lookup.
        if (musicId <= 0) {
            return false;
        }
        return MusicDao.getInstance().hasLocalFile(musicId);
    }

    public void logError(Throwable t) {
        // A null Throwable is ignored.
        if (t != null) {
            t.printStackTrace();
        }
    }

    /**
     * ***********************节目播放数据 ***********************************
     */
    public ProgramPlayRecord getProgramPlayRecord(long id) {
        return RadioPlayRecordDao.getInstance().getPlayRecord(id);
    }

    public List<LocalMusicInfo> getTracksByIndex(int count, long layThreshold) {
        // The empty list is returned unchanged if the read throws. The transaction is never marked
        // successful, since this is a read.
        List<LocalMusicInfo> localMusicInfoList = new ArrayList<>();
        PlayHistoryDao musicPlayDetailRecordDao = PlayHistoryDao.getInstance();
        try {
            musicPlayDetailRecordDao.beginTransaction2();
            try {
                localMusicInfoList = musicPlayDetailRecordDao.getRecentPlays(count, layThreshold);
            } finally {
                musicPlayDetailRecordDao.endTransaction2();
            }
        } catch (Throwable t) {
            logError(t);
        }
        return localMusicInfoList;
    }

    public boolean saveMusicInfo(MusicInfo musicInfo) {
        boolean result = false;
        PlayHistoryDao musicPlayDetailRecordDao = PlayHistoryDao.getInstance();
        try {
            musicPlayDetailRecordDao.beginTransaction2();
            try {
                result = musicPlayDetailRecordDao.recordPlay(musicInfo);
                // Marked successful only when the play was recorded; exceptions yield false.
                if (result)
                    musicPlayDetailRecordDao.setTransactionSuccessful2();
            } finally {
                musicPlayDetailRecordDao.endTransaction2();
            }
        } catch (Throwable t) {
            result = false;
            logError(t);
        }
        return result;
    }

    public boolean saveMusicInfoList(List<? extends MusicInfo> musicInfoList) {
        boolean result = false;
        PlayHistoryDao musicPlayDetailRecordDao = PlayHistoryDao.getInstance();
        try {
            musicPlayDetailRecordDao.beginTransaction2();
            try {
                result = musicPlayDetailRecordDao.recordPlays(musicInfoList);
                // Marked successful only when the DAO reports that every record was saved;
                // exceptions yield false.
                if (result)
                    musicPlayDetailRecordDao.setTransactionSuccessful2();
            } finally {
                musicPlayDetailRecordDao.endTransaction2();
            }
        } catch (Throwable t) {
            result = false;
            logError(t);
        }
        return result;
    }

    public boolean updateMusicInfo(MusicInfo musicInfo) {
        boolean result = false;
        PlayHistoryDao musicPlayDetailRecordDao = PlayHistoryDao.getInstance();
        try {
            musicPlayDetailRecordDao.beginTransaction2();
            try {
                result = musicPlayDetailRecordDao.removeRecord(musicInfo);
                // The success mark is set without checking removeRecord's result; only an
                // exception makes this return false.
                musicPlayDetailRecordDao.setTransactionSuccessful2();
            } finally {
                musicPlayDetailRecordDao.endTransaction2();
            }
        } catch (Throwable t) {
            result = false;
            logError(t);
        }
        return result;
    }

    public boolean deleteMusicInfo(long fromTime) {
        boolean ret = false;
        PlayHistoryDao musicPlayDetailRecordDao = PlayHistoryDao.getInstance();
        try {
            musicPlayDetailRecordDao.beginTransaction2();
            try {
                ret = musicPlayDetailRecordDao.clearForUser(fromTime);
                // Marked successful only when the clear reports success.
                if (ret)
                    musicPlayDetailRecordDao.setTransactionSuccessful2();
            } finally {
                musicPlayDetailRecordDao.endTransaction2();
            }
        } catch (Throwable t) {
            ret = false;
            logError(t);
            t.printStackTrace();
        }
        return ret;
    }

    public int getMusicInfoCount() {
        PlayHistoryDao musicPlayDetailRecordDao = PlayHistoryDao.getInstance();
        int count = 0;
        try {
            // Returns 0 when the count query throws.
            count = musicPlayDetailRecordDao.getCappedCount();
        } catch (Throwable t) {
            logError(t);
        }
        return count;
    }

    public long saveDownloadedMusic(LocalMusicInfo localMusicInfo, boolean checkUnique, boolean keepDownload) {
        // Same path as saveLocalMusic with bindCrackMusic set to true.
        return saveLocalMusic(localMusicInfo, checkUnique, keepDownload);
    }

    public void saveDownloadedMusic(long matchId, String filePath, String title, String artist, String relateFilePath, long relateMusicId) {
        LocalMusicDao.getInstance().beginTransaction2();
        try {
            long matchCloudId = relateMusicId;
            /*
            * step1 关联本地歌曲
            * */

            if (relateMusicId > 0) {
                long cloudId = MusicDao.getInstance().queryIdByPath(relateFilePath);
                // 让新歌曲只保留一个关系
                removeFilePath(relateMusicId, relateFilePath);
                matchCloudId = cloudId;
            }

            /*
            * step2 更新本地物理
            * */
            LocalMusicDao.getInstance().markRestored(matchId, filePath, title, artist, matchCloudId);
            if (matchCloudId < 0) {
                MusicDao.getInstance().updateMusicInfo(matchCloudId, filePath, artist, title, true);
            }
            LocalMusicDao.getInstance().setTransactionSuccessful2();
        } finally {
            LocalMusicDao.getInstance().endTransaction2();
        }
    }

    /**
     * 更新物理表
     */
    public void saveMusicFile(String filePath, String album, String artist, long musicId, LocalMusicInfo clipMusicInfo) {
        LocalMusicDao.getInstance().beginTransaction2();
        try {
            // The music row, keyed by the clip's id, is updated only when the local tag update
            // succeeded. The transaction is marked successful either way.
            if (LocalMusicDao.getInstance().updateTagNames(filePath, album, artist, musicId, clipMusicInfo)) {
                MusicDao.getInstance().updateMusicInfo(clipMusicInfo.getfMusicId(), filePath, album, artist, false);
            }
            LocalMusicDao.getInstance().setTransactionSuccessful2();
        } finally {
            LocalMusicDao.getInstance().endTransaction2();
        }
    }

    public void clearLocalMusics() {
        LocalMusicDao.getInstance().beginTransaction2();
        try {
            // Rewrites every row returned by queryLocalMusics(null, null) inside one transaction,
            // so the rows are committed together or not at all.
            List<LocalMusicInfo> localMusicInfos = queryLocalMusics(null, null);
            for (LocalMusicInfo localMusicInfo : localMusicInfos) {
                LocalMusicDao.getInstance().updateAlbumAndArtistNames(localMusicInfo);
            }
            LocalMusicDao.getInstance().setTransactionSuccessful2();
        } finally {
            LocalMusicDao.getInstance().endTransaction2();
        }
    }

    public void clearMusicInfos() {
        LocalMusicDao.getInstance().beginTransaction2();
        try {
            // Same loop as clearLocalMusics, but calls updateNames on each row.
            List<LocalMusicInfo> localMusicInfos = queryLocalMusics(null, null);
            for (LocalMusicInfo localMusicInfo : localMusicInfos) {
                LocalMusicDao.getInstance().updateNames(localMusicInfo);
            }
            LocalMusicDao.getInstance().setTransactionSuccessful2();
        } finally {
            LocalMusicDao.getInstance().endTransaction2();
        }
    }

    public void updateMusicFiles(HashSet<String> filePaths, MusicInfo musicInfo) {
        // A null musicInfo makes this a no-op.
        if (musicInfo != null) {
            LocalMusicDao.getInstance().updatePrivateCloudId(filePaths, musicInfo);
        }
    }

    /** Changes of the recently played list (added, removed) */
    public interface OnMusicChangedListener {
        void onMusicChanged(int event, MusicInfo info);
    }

    /** The instance is made when the play service starts and let go when it stops */
    public static void initialize() {
        getInstance();
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    /**
     * Not volatile and read without locking; cacheMusic copies it into a local before use.
     */
    private OnMusicChangedListener musicChangedListener;

    /** The recent page hears of newly added songs while it is shown (null to stop) */
    public void setMusicChangedListener(OnMusicChangedListener listener) {
        musicChangedListener = listener;
    }

    /** Adds to the current user's recently played */
    public boolean cacheMusic(MusicInfo musicInfo) {
        // The listener hears event 1 only after the play was recorded. Copying the field into a
        // local means the null check and the call use the same reference, even if the listener is
        // replaced meanwhile.
        boolean recorded = PlayHistoryDao.getInstance().recordPlay(musicInfo);
        OnMusicChangedListener listener = musicChangedListener;
        if (recorded && listener != null) {
            listener.onMusicChanged(1, musicInfo);
        }
        return recorded;
    }

    public boolean savePlayHistory(List<MusicInfo> musicInfos) {
        return PlayHistoryDao.getInstance().recordPlays(musicInfos);
    }

    public List<LocalMusicInfo> getRecentMusic(int count) {
        // Scoped to the signed-in user's id.
        return PlayHistoryDao.getInstance().getRecentPlays(count, SessionManager.getInstance().getUserId());
    }

    public List<LocalMusicInfo> getAllLocalMusic() {
        // Asks for as many rows as the capped history count, which gives the whole capped history.
        return getRecentMusic(PlayHistoryDao.getInstance().getCappedCount());
    }

    public boolean removeMusic(MusicInfo musicInfo) {
        return PlayHistoryDao.getInstance().removeRecord(musicInfo);
    }

    public boolean clearAll() {
        // Clears only the signed-in user's history.
        return PlayHistoryDao.getInstance().clearForUser(SessionManager.getInstance().getUserId());
    }

    /** Removes from local music (the file stays); with removeFromPlayList also from the playlist */
    public boolean removeMusicsFromCache(List<Long> ids, boolean removeFromPlayList) {
        // Has the same return rules as deleteMusicIds, including false when removeFromPlayList is
        // not set.
        return deleteMusicIds(ids, removeFromPlayList);
    }

    public boolean savePlayList(PlayList playList) {
        return syncPlayList(playList);
    }

    /** After a collect (type: radio, artist, MV...), that kind's count in "My Music" goes up by one */
    public void insertPlayListItem(int type, long id) {
        // The id is not used; only the signed-in user's count for this type changes, by plus one.
        PlayListUserDao.getInstance().adjustMyMusicEntryCount(SessionManager.getInstance().getUserId(), type, 1);
    }

    public void removePlayListItem(int type, long id) {
        // Mirror of insertPlayListItem: the count for this type goes down by one, and the id is
        // not used.
        PlayListUserDao.getInstance().adjustMyMusicEntryCount(SessionManager.getInstance().getUserId(), type, -1);
    }
}
