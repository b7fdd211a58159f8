/*
 * Manages downloads of three kinds of item, type 1 for tracks, 2 for programs and 3 for MVs. It
 * records each item through DownloadDao, queues DownloadJob objects on downloadQueue for a
 * Downloader thread, and queues jobs whose files must go on eraseQueue for a DownloadEraser
 * thread. Callers set the volatile queueState before queueing or deleting, and both workers check
 * it under lock: the downloader waits while it is negative and the eraser waits while it is 1,
 * until wakeWaiters or notifyIfWaiting change it and notify. Four identifier sets track the
 * current batch, so broadcastListChange and the downloader can report batch progress and
 * completion through broadcasts. Many public methods only forward to DownloadDao or to another
 * method of this class under a second name.
 */
package com.netease.cloudmusic.service.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.LoadingActivity;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.dao.DownloadDao;
import com.netease.cloudmusic.dao.MusicDao;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.DownloadingEntry;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.LocalMV;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.TextFileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
    /**
     * Used to build jobs, to find the legacy database file and to send the delete and program-list
     * broadcasts.
     */
    private Context context;

    /**
     * Set only when a download.db file already exists on the device, so importLegacyData and
     * deleteLegacyDb do nothing when it is absent.
     */
    private DownloadDatabase legacyDb;
    private DownloadDao downloadDao;

    /**
     * Jobs waiting to download, polled by the Downloader. Lookups here build a new job for the
     * same id and type and rely on DownloadJob.equals to match the queued one. The queue is built
     * without a capacity, so offers do not block.
     */
    private LinkedBlockingQueue<DownloadJob> downloadQueue = new LinkedBlockingQueue<DownloadJob>();
    /**
     * Jobs whose files the DownloadEraser deletes. Every enqueue path first removes a matching job
     * from here, so an item queued again does not have its new file erased.
     */
    private LinkedBlockingQueue<DownloadJob> eraseQueue = new LinkedBlockingQueue<DownloadJob>();
    /**
     * Monitor that both worker threads wait on. queueState decides which of them waits, and
     * wakeWaiters or notifyIfWaiting release them.
     */
    private Object lock = new Object();

    private Downloader downloader;
    private DownloadEraser eraser;

    /**
     * Set to 1 by enqueue calls, to -1 by deletes, to -2 by cancel and clear, and back to 0 by
     * wakeWaiters. The Downloader pauses while it is below zero and the eraser pauses while it is
     * 1. It is volatile because caller threads write it and the workers read it.
     */
    private volatile int queueState;

    /**
     * The four batch sets are guarded by synchronizing on pendingIds. pendingIds holds the items
     * added in the current batch and doneIds those that have run or were reset. When doneIds is at
     * least as large as pendingIds, the batch counts as finished and all four sets are cleared.
     */
    private HashSet<Identifier> pendingIds = new HashSet<Identifier>();
    private HashSet<Identifier> doneIds = new HashSet<Identifier>();
    private HashSet<Identifier> errorIds = new HashSet<Identifier>();
    private HashSet<Identifier> cancelledIds = new HashSet<Identifier>();

    public DownloadManager(Context context) {
        this.context = context;

        // Opening the legacy database only when its file exists keeps a fresh install from
        // creating an empty one.
        if (context.getDatabasePath("download.db").exists()) {
            legacyDb = new DownloadDatabase(context);
        }

        downloadDao = DownloadDao.getInstance();
    }

    /**
     * Copies tracks and then programs from the legacy database into DownloadDao. It deletes the
     * old database only when both inserts return a count of zero or more. If either insert fails,
     * it throws when a listener was supplied; otherwise it leaves the legacy database in place and
     * returns normally.
     */
    public void importLegacyData(final LoadingActivity.ProgressListener listener) {
        if (legacyDb != null) {
            ArrayList<LocalMusicInfo> musicList = legacyDb.loadMusics();
            if (listener != null) {
                listener.onProgress(5.0);
            }
            int i = downloadDao.insertMusics(musicList, true, listener);
            ArrayList<LocalProgram> programList = legacyDb.loadPrograms();
            if (listener != null) {
                listener.onProgress(1.0);
            }
            int j = downloadDao.insertPrograms(programList, true, listener);
            // A negative return from either insert marks failure, so both imports must succeed
            // before the source is dropped.
            if (i >= 0 && j >= 0) {
                deleteLegacyDb();
            } else if (listener != null) {
                throw new RuntimeException();
            }
        }
    }

    /**
     * The database is closed before its file is deleted, so the delete is not run on an open
     * connection.
     */
    private void deleteLegacyDb() {
        if (legacyDb != null) {
            legacyDb.close();
            context.deleteDatabase("download.db");
        }
    }

    /**
     * Chooses the DAO insert by type, 1 for tracks, 2 for programs and 3 for MVs. Any other type
     * is ignored and nothing is saved.
     */
    public void saveByType(ArrayList list, int type) {
        if (type == 1) {
            downloadDao.insertMusics(list, false, null);
        } else if (type == 2) {
            downloadDao.insertPrograms(list, false, null);
        } else if (type == 3) {
            downloadDao.insertMvs(list);
        }
    }

    // Packs the errorIds count into the upper and the pendingIds count into the lower 32 bits
    public long getPendingCount() {
        // Both sizes are read under the same lock as the batch updates, so they belong to one
        // moment. For example, 3 errors and 7 pending give (3 << 32) | 7 = 12884901895.
        synchronized (pendingIds) {
            return ((long) errorIds.size()) << 32 | pendingIds.size();
        }
    }

    public long getDownloadedCount() {
        return downloadDao.getDownloadedCount();
    }

    /**
     * Returns an empty string, not null, when there is no Downloader or no job is running.
     */
    public String getCurrentJobKey() {
        if (downloader != null) {
            DownloadJob job = downloader.getCurrentJob();
            if (job != null) {
                return job.getJobName();
            }
        }
        return "";
    }

    public boolean hasFileName(String fileName) {
        return downloadDao.containsFileName(fileName);
    }

    public boolean hasTracksInPlaylist(long playlistId) {
        return downloadDao.hasTracksInPlaylist(playlistId);
    }

    public HashSet<Long> getPlaylistTrackIds(long playlistId) {
        return downloadDao.getPlaylistTrackIds(playlistId);
    }

    public HashMap<Long, Integer> getPlaylistsContainingTrack(long musicId) {
        return downloadDao.getPlaylistsContainingTrack(musicId);
    }

    public int countDownloadedTracksInPlaylist(long playlistId) {
        return downloadDao.countDownloadedTracksInPlaylist(playlistId);
    }

    public ArrayList<LocalMusicInfo> getFinishedTracks() {
        return downloadDao.getFinishedTracks();
    }

    public Object[] getFinishedTrackStats() {
        return downloadDao.getFinishedTrackStats();
    }

    public Object[] getDownloadData() {
        return getFinishedTrackStats();
    }

    public LocalMusicInfo findMusicById(long id) {
        return findTrackById(id);
    }

    /**
     * Wraps the single id in a one-element list for the batch query and returns null when nothing
     * matches.
     */
    public LocalMusicInfo findTrackById(long id) {
        ArrayList<LocalMusicInfo> tracks = getTracksByIds(Arrays.asList(id));
        if (tracks != null && tracks.size() > 0) {
            return tracks.get(0);
        }
        return null;
    }

    /** findTrackById under the names the program recorder calls. */
    public LocalMusicInfo getDownloadedMusic(long id) {
        return findTrackById(id);
    }

    public LocalMusicInfo findLocalMusic(long id) {
        return findTrackById(id);
    }

    public ArrayList<LocalMusicInfo> getTracksByIds(Collection<Long> ids) {
        return downloadDao.getTracksByIds(ids);
    }

    public Object[] getFinishedProgramStats() {
        return downloadDao.getFinishedProgramStats();
    }

    public ArrayList<LocalProgram> getProgramsByIds(Collection<Long> ids) {
        return downloadDao.getProgramsByIds(ids);
    }

    public Object[] getFinishedMvStats() {
        return downloadDao.getFinishedMvStats();
    }

    public LocalMusicInfo getTrackById(long id) {
        return downloadDao.getTrackById(id);
    }

    public LocalProgram getProgramById(long id) {
        return downloadDao.getProgramById(id);
    }

    public LocalMV getMvById(long id) {
        return downloadDao.getMvById(id);
    }

    public Object[] getDownloadingSnapshot() {
        return downloadDao.getDownloadingSnapshot();
    }

    public ArrayList<DownloadingEntry> getDownloadingEntries(HashSet<Identifier> identifiers, final ConcurrentHashMap<Identifier, DownloadingEntry> existing) {
        return downloadDao.getDownloadingEntries(identifiers, existing);
    }

    public ArrayList<Serializable> getMissingFiles() {
        return downloadDao.getMissingFiles();
    }

    public ConcurrentHashMap<Long, Object[]> getExistingTrackFileInfo(Collection<Long> ids) {
        return downloadDao.getExistingTrackFileInfo(ids);
    }

    /**
     * getJobState and getDownloadState both pass straight through to resolveState.
     */
    public int getJobState(int type, long id, Object entry, boolean fresh) {
        return resolveState(type, id, entry, fresh);
    }

    public int getDownloadState(int type, long id, Object entry, boolean fresh) {
        return resolveState(type, id, entry, fresh);
    }

    public ConcurrentHashMap<Long, Object[]> getDownloadInfoMap(Collection<Long> trackIds) {
        return getExistingTrackFileInfo(trackIds);
    }

    public ConcurrentHashMap<Long, Object[]> getExistingProgramFileInfo(Collection<Long> ids) {
        return downloadDao.getExistingProgramFileInfo(ids);
    }

    public ConcurrentHashMap<Long, Object[]> queryDownloadedFiles(Collection<Long> programIds) {
        return getExistingProgramFileInfo(programIds);
    }

    public HashSet<String> getExistingTrackFileNames(Collection<String> fileNames) {
        return downloadDao.getExistingTrackFileNames(fileNames);
    }

    public HashSet<String> getExistingProgramFileNames(Collection<String> fileNames) {
        return downloadDao.getExistingProgramFileNames(fileNames);
    }

    public HashSet<String> getExistingMvFileNames(Collection<String> fileNames) {
        return downloadDao.getExistingMvFileNames(fileNames);
    }

    public HashSet<String> getCoverUrls() {
        return downloadDao.getCoverUrls();
    }

    public HashSet<String> getImageCachePaths() {
        return getCoverUrls();
    }

    public boolean hasUnfinishedItems() {
        return downloadDao.countUnfinished() > 0;
    }

    public int updateFileInfo(int type, long id, int bitrate, long fileSize) {
        return downloadDao.updateFileInfo(type, id, bitrate, fileSize);
    }

    public int updateState(long id, int type, int newState, int oldState) {
        return downloadDao.updateState(id, type, newState, oldState);
    }

    public int updateStateAndFileName(long id, int type, int newState, String newFileName) {
        return downloadDao.updateStateAndFileName(id, type, newState, newFileName);
    }

    // updateJobRecord, updateJobState and updateJobFile: the names DownloadJob calls these by.
    public int updateJobRecord(int type, long id, int state, long fileSize) {
        return updateFileInfo(type, id, state, fileSize);
    }

    public int updateJobState(long id, int type, int newState, int oldState) {
        return updateState(id, type, newState, oldState);
    }

    public int updateJobFile(long id, int type, int newState, String newFileName) {
        return updateStateAndFileName(id, type, newState, newFileName);
    }

    /**
     * Loads every requested track with a single getTrackMap query, then resolves each one with
     * fresh set to true so resolveState does not query again. An id with no stored row gets a null
     * entry, so its state comes out as -1.
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Long, Integer> getTrackStates(Collection<Long> ids) {
        HashMap<Long, Integer> states = new HashMap<Long, Integer>();
        HashMap<Long, LocalMusicInfo> trackMap = downloadDao.getTrackMap(ids);
        for (long id : ids) {
            LocalMusicInfo track = trackMap.get(id);
            int state = resolveState(1, id, track, true);
            states.put(id, state);
        }

        return states;
    }

    public HashMap<Long, Integer> queryMusicStates(Collection<Long> ids) {
        return getTrackStates(ids);
    }

    public HashMap<Long, Integer> getPlayStates(Collection<Long> ids) {
        return getTrackStates(ids);
    }

    /**
     * Returns the stored state of an item, with states 2 and 0 checked against the disk and the
     * live queues. If fresh is false, the passed entry is ignored and the row is reloaded by type.
     * A null entry gives -1. A stored 2 stays 2 only when its file exists and is non-empty.
     * Otherwise a stored 2 or 0 becomes 4 if the Downloader is running that job uncancelled, 0 if
     * it is queued, and 6 if neither. For example, a stored 2 whose file was deleted and that is
     * not queued resolves to 6.
     */
    public int resolveState(int type, long id, Object entry, boolean fresh) {
        if (!fresh) {
            if (type == 1) {
                entry = downloadDao.queryTrack(id);
            } else if (type == 2) {
                entry = downloadDao.queryProgram(id);
            } else if (type == 3) {
                entry = downloadDao.queryMv(id);
            }
        }

        // Every stored state other than 2 and 0 is returned unchanged, and -1 stands for no stored
        // entry.
        int state = -1;
        if (entry != null) {
            if (type == 1) {
                state = ((LocalMusicInfo) entry).getState();
            } else if (type == 2) {
                state = ((LocalProgram) entry).getState();
            } else if (type == 3) {
                state = ((LocalMV) entry).getState();
            }

            if (state == 2 || state == 0) {
                if (state == 2) {
                    String filePath = "";
                    if (type == 1) {
                        filePath = ((LocalMusicInfo) entry).getFilePath();
                    } else if (type == 2) {
                        filePath = ((LocalProgram) entry).getFilePath();
                    } else if (type == 3) {
                        filePath = ((LocalMV) entry).getFilePath();
                    }
                    File file = new File(filePath);
                    if (TextFileUtils.isFileNonEmpty(file)) {
                        return 2;
                    }
                }
                // This job is built only to compare against the running and queued jobs through
                // equals.
                DownloadJob job = new DownloadJob(id, type, context);

                if (isActiveJob(job)) {
                    return 4;
                } else if (downloadQueue.contains(job)) {
                    return 0;
                } else {
                    return 6;
                }
            }
        }

        return state;
    }

    /**
     * Changes the caller's list in place. It removes ids already finished, ids of zero or less,
     * and ids that are running or queued, then passes the list to MusicDao.filterExistingIds. At
     * most 1000 ids are returned: with 1500 left, the caller gets a subList view of the first
     * 1000, backed by the same list.
     */
    public List<Long> filterDownloadable(List<Long> musicIds) {
        // Finished ids are looked up in one DAO query before the per-id loop, so the loop checks
        // only the ids that remain.
        musicIds.removeAll(downloadDao.getFinishedIdsIn(musicIds));

        for (Iterator<Long> iterator = musicIds.iterator(); iterator.hasNext();) {
            long id = iterator.next();
            if (id <= 0) {
                iterator.remove();
                continue;
            }
            // A null context is enough here because the job is used only for the equality checks
            // that follow.
            DownloadJob job = new DownloadJob(id, 1, null);
            if (isActiveJob(job) || downloadQueue.contains(job)) {
                iterator.remove();
            }
        }

        MusicDao.getInstance().filterExistingIds(musicIds);

        return musicIds.size() > 1000 ? musicIds.subList(0, 1000) : musicIds;
    }

    public void migrateDownloadDb(final LoadingActivity.ProgressListener listener) {
        importLegacyData(listener);
    }

    public ArrayList<LocalMusicInfo> getDownloadedMusics() {
        return getFinishedTracks();
    }

    public ArrayList<LocalMusicInfo> getMusicInfosByIds(Collection ids) {
        return getTracksByIds(ids);
    }

    public ArrayList<Long> getDownloadedMusicIds() {
        return getCompletedTrackIds();
    }

    public ArrayList<Long> getDownloadedProgramIds() {
        return getCompletedProgramIds();
    }

    public HashSet<Long> filterExistingMusicIds(Collection<Long> ids) {
        return getExistingTrackIdsIn(ids);
    }

    public HashSet<Long> filterExistingProgramIds(Collection<Long> ids) {
        return getExistingProgramIdsIn(ids);
    }

    public ArrayList<Long> getCompletedTrackIds() {
        return downloadDao.getCompletedTrackIds();
    }

    public ArrayList<Long> getCompletedProgramIds() {
        return downloadDao.getCompletedProgramIds();
    }

    public HashSet<Long> getExistingTrackIdsIn(Collection<Long> ids) {
        return downloadDao.getExistingTrackIdsIn(ids);
    }

    public HashSet<Long> getExistingProgramIdsIn(Collection<Long> ids) {
        return downloadDao.getExistingProgramIdsIn(ids);
    }

    /**
     * Fails the job (code 5) when the download folder can't be made or has less than 40 MB free.
     */
    public void checkStorage() {
        File dir = new File(AppConstants.MUSIC_DOWNLOAD_DIR);
        // Because && binds tighter than ||, mkdirs is tried only when the path is not already a
        // directory. The free-space check runs whenever creation did not fail. The limit is 40 *
        // 1024 * 1024 = 41943040 bytes.
        if (!dir.isDirectory() && !dir.mkdirs() || dir.getUsableSpace() < 40L * 1024 * 1024) {
            throw new DownloadJob.DownloadException(5, "Download storage unavailable");
        }
    }

    public boolean isCurrentJobRunning() {
        // Reading the volatile current job once into a local keeps the null check and isCancelled
        // on the same object while another thread clears it.
        DownloadJob job = downloader != null ? downloader.getCurrentJob() : null;
        return job != null && !job.isCancelled();
    }

    /**
     * Despite its name, this returns the packed error and pending counts from getPendingCount.
     * getProgressAndCount below returns the downloaded count.
     */
    public long getCurrentJobProgress() {
        return getPendingCount();
    }

    public String getCurrentJobName() {
        return getCurrentJobKey();
    }

    public long getProgressAndCount() {
        return getDownloadedCount();
    }

    public boolean hasRunningJobs() {
        return isCurrentJobRunning();
    }

    public boolean hasUnfinishedJobs() {
        return hasUnfinishedItems();
    }

    public int getPlaylistProgress(long playlistId) {
        return countDownloadedTracksInPlaylist(playlistId);
    }

    public HashMap<Long, Integer> getPlaylistProgressMap(long musicId) {
        return getPlaylistsContainingTrack(musicId);
    }

    public List<Long> filterNotDownloaded(List<Long> musicIds) {
        return filterDownloadable(musicIds);
    }

    /**
     * The running job, or null.
     */
    public Identifier getActiveIdentifier() {
        DownloadJob job = downloader != null ? downloader.getCurrentJob() : null;
        // Builds the identifier from getJobType and getJobId, while peekNextIdentifier uses
        // getType and getId.
        return job != null ? new Identifier(job.getJobType(), job.getJobId()) : null;
    }

    public Identifier peekNextIdentifier() {
        // peek leaves the job in the queue and gives null when the queue is empty.
        DownloadJob job = downloadQueue.peek();
        return job != null ? new Identifier(job.getType(), job.getId()) : null;
    }

    public void enqueueMusic(MusicInfo info) {
        // Setting queueState to 1 before queueing makes an eraser that reaches its check wait.
        // notifyIfWaiting or wakeWaiters later lets it go on.
        queueState = 1;
        List<MusicInfo> musicList = new ArrayList<MusicInfo>();
        musicList.add(info);
        queueMusicInfos(musicList, context);
    }

    public void enqueueMusics(ArrayList<MusicInfo> musics) {
        queueState = 1;
        queueMusicInfos(new ArrayList<MusicInfo>(musics), context);
    }

    /**
     * Setting queueState to -1 makes the Downloader pause at its next check while files are
     * removed. For each stored track found, it builds a task carrying the file name and path,
     * takes any matching job off downloadQueue and hands the task to the eraser. It then deletes
     * the rows, cancels the running job if that job is among them, broadcasts the removal and
     * starts the eraser.
     */
    public void deleteTracks(Set<Long> musicIds) {
        queueState = -1;
        ArrayList<LocalMusicInfo> tracks = downloadDao.getTracksIn(musicIds);
        HashSet<Long> deletedMusicIds = new HashSet<Long>();
        HashSet<Identifier> deletedMusicTags = new HashSet<Identifier>();
        int musicCount = tracks.size();
        for (int i = 0; i < musicCount; i++) {
            LocalMusicInfo track = tracks.get(i);
            // Null entries returned by the DAO are skipped, so they add no identifier and no erase
            // task.
            if (track == null) continue;
            long id = track.getId();
            MusicDownloadTask task = new MusicDownloadTask(track, null);
            task.completeFile(track.getFileName());
            task.setPath(track.getFilePath());
            downloadQueue.remove(task);
            deletedMusicIds.add(id);
            deletedMusicTags.add(new Identifier(1, id));
            try {
                // The erase queue is unbounded, so this offer does not wait out its 60-second
                // timeout.
                eraseQueue.offer(task, 60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // When no stored track matched, nothing is deleted or broadcast, and wakeWaiters only
        // resets queueState so the Downloader is not left paused.
        if (deletedMusicIds.size() > 0) {
            downloadDao.deleteTracks(deletedMusicIds);

            if (downloader != null) {
                downloader.cancelIfIn(deletedMusicTags);
            }
            broadcastListChange(-1, deletedMusicTags);
            startEraser();
        } else {
            wakeWaiters();
        }
    }

    public void enqueueProgram(Program program) {
        queueState = 1;
        queueProgram(program, context);
    }

    /**
     * Follows the same steps as deleteTracks for programs, except that the delete, cancel,
     * broadcast and eraser start run even when no program matched. With an empty erase queue, the
     * new eraser leaves its loop at once and calls wakeWaiters, which puts queueState back to 0.
     */
    public void deletePrograms(Set<Long> programIds) {
        queueState = -1;
        ArrayList<LocalProgram> programs = downloadDao.getProgramsIn(programIds);
        HashSet<Long> deletedProgramIds = new HashSet<Long>();
        HashSet<Identifier> deletedProgramTags = new HashSet<Identifier>();
        int programCount = programs.size();
        for (int i = 0; i < programCount; i++) {
            LocalProgram program = programs.get(i);
            long id = program.getId();
            ProgramDownloadTask task = new ProgramDownloadTask(program, null);
            task.setPath(program.getFilePath());
            downloadQueue.remove(task);
            deletedProgramIds.add(id);
            deletedProgramTags.add(new Identifier(2, id));
            try {
                eraseQueue.offer(task, 60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        downloadDao.deletePrograms(deletedProgramIds);

        if (downloader != null) {
            downloader.cancelIfIn(deletedProgramTags);
        }
        broadcastListChange(-1, deletedProgramTags);
        startEraser();
    }

    public void enqueueMv(MV mv) {
        queueState = 1;
        queueMv(mv, context);
    }

    /**
     * Follows the same steps as deletePrograms for MVs and uses identifier type 3.
     */
    public void deleteMvs(Set<Long> mvIds) {
        queueState = -1;
        ArrayList<LocalMV> deleteMVs = downloadDao.getMvsIn(mvIds);
        HashSet<Long> deletedMVIds = new HashSet<Long>();
        HashSet<Identifier> deletedMVTags = new HashSet<Identifier>();
        int mvCount = deleteMVs.size();
        for (int i = 0; i < mvCount; i++) {
            LocalMV mv = deleteMVs.get(i);
            long id = mv.getId();
            MvDownloadTask task = new MvDownloadTask(mv, null);
            task.setPath(mv.getFilePath());
            downloadQueue.remove(task);
            deletedMVIds.add(id);
            deletedMVTags.add(new Identifier(3, id));
            try {
                eraseQueue.offer(task, 60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        downloadDao.deleteMvs(deletedMVIds);

        if (downloader != null) {
            downloader.cancelIfIn(deletedMVTags);
        }
        broadcastListChange(-1, deletedMVTags);
        startEraser();
    }

    /**
     * Runs two one-time file-name updates on finished tracks and records each in a preference flag
     * once it is done. It returns at once when both flags are already set. A track that has a file
     * name is counted toward the first flag and, if special characters are still pending, its file
     * is renamed and its row updated. A track with no file name has its cache file renamed to a
     * built name.
     */
    public void migrateFileNames() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        boolean migratedMusicNames = prefs.getBoolean("changedDownloadMusicName", false);
        boolean replacedSpecialChar = prefs.getBoolean("replacedSpecialCharOfDownloadMusicName", false);
        if (migratedMusicNames && replacedSpecialChar) {
            return;
        }
        int updatedMusicNameCount = 0;
        boolean replaceSuccess = true;
        ArrayList<LocalMusicInfo> finishedTracks = getFinishedTracks();
        int finishedCount = finishedTracks.size();
        for (LocalMusicInfo track : finishedTracks) {
            boolean updatedMusicName = false;
            String fileName = track.getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                updatedMusicNameCount++;
                // Only files that exist are renamed. If the file rename or the row update fails,
                // replaceSuccess is cleared and the special-character flag is not set, so the next
                // run tries again.
                if (!replacedSpecialChar && NeteaseMusicUtils.containsSpecialChars(fileName)) {
                    String filePath = track.getFilePath();
                    File file = new File(filePath);
                    if (file.exists()) {
                        String replacedFileName = NeteaseMusicUtils.replaceSpecialChars(fileName);
                        File destFile = new File(file.getParent(), replacedFileName);
                        updatedMusicName = file.renameTo(destFile);

                        if (updatedMusicName) {
                            int updateFileNameResult = downloadDao.updateFileName(track.getId(), replacedFileName);
                            updatedMusicName = updateFileNameResult > 0;
                        }

                        if (!updatedMusicName) {
                            replaceSuccess = false;
                        }
                    }
                }
            } else if (!migratedMusicNames) {
                // The cache file is found from the track id and its current bit rate. A track
                // whose cache file is missing is not counted, and that keeps the name flag unset.
                File file = new File(AppConstants.getCachePath(track.getId(), track.getCurrentBitRate()));
                if (file.exists()) {
                    String newFileName = AppConstants.buildFileName(track.getSingerName(), track.getMusicName(), "mp3");
                    // The string from buildFileName is used directly as the destination path, not
                    // resolved against the old file's folder.
                    File destFile = new File(newFileName);
                    updatedMusicName = file.renameTo(destFile);

                    if (updatedMusicName) {
                        try {
                            int updateFileNameResult = downloadDao.updateFileName(track.getId(), destFile.getName());
                            updatedMusicName = updateFileNameResult > 0;

                            if (updatedMusicName) {
                                updatedMusicNameCount++;
                            }
                        } catch (Exception e) {
                            // Roll back the rename if the database update fails
                            destFile.renameTo(file);
                            // Returning here skips the preference writes, so neither flag is saved
                            // and the whole pass runs again next time.
                            return;
                        }
                    }
                }
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        boolean needToCommit = false;
        // Set only when every finished track was counted. For example, with 10 finished tracks, 8
        // that already have names and 2 cache files both renamed and recorded, the count is 10 and
        // the flag is saved. If one cache file is missing, the count is 9 and the flag is not
        // saved.
        if (!migratedMusicNames && updatedMusicNameCount == finishedCount) {
            editor.putBoolean("changedDownloadMusicName", true);
            needToCommit = true;
        }
        if (replaceSuccess) {
            editor.putBoolean("replacedSpecialCharOfDownloadMusicName", true);
            needToCommit = true;
        }
        if (needToCommit) {
            // commit writes synchronously and runs only when at least one flag changed.
            editor.commit();
        }

    }

    /**
     * Queues stored items of any of the three kinds again. A job is built by runtime type, any
     * pending erase of the same item is removed, and items that resolveState reports as finished,
     * queued or running (2, 0 or 4) are skipped. The rows are written before any job is offered,
     * and if the insert reports failure nothing is queued and the waiters are released.
     */
    public void resumeLocalItems(ArrayList<Serializable> items) {
        queueState = 1;
        ArrayList<DownloadJob> jobs = new ArrayList<DownloadJob>();
        DownloadJob job;
        int type;

        for (int i = 0, size = items.size(); i < size; i++) {
            type = 0;
            job = null;
            Serializable item = items.get(i);

            if (item instanceof LocalMusicInfo) {
                type = 1;
                job = new MusicDownloadTask(((LocalMusicInfo) item), context);
            } else if (item instanceof LocalProgram) {
                type = 2;
                job = new ProgramDownloadTask(((LocalProgram) item), context);
            } else if (item instanceof LocalMV) {
                type = 3;
                job = new MvDownloadTask(((LocalMV) item), context);
            }

            if (job != null) {
                eraseQueue.remove(job);
                // With fresh set to true, the item itself serves as the stored entry, so no extra
                // query is made per item.
                int state = resolveState(type, job.getId(), item, true);
                if (state != 2 && state != 0 && state != 4) {
                    jobs.add(job);
                }
            }
        }

        if (jobs.size() > 0) {
            if (downloadDao.insertJobs(jobs) < 0) {
                wakeWaiters();
            } else {
                HashSet<Identifier> enqueuedJobIds = new HashSet<Identifier>();

                for (Iterator<DownloadJob> iterator = jobs.iterator(); iterator
                    .hasNext(); ) {
                    job = iterator.next();
                    offerJob(job);
                    enqueuedJobIds.add(new Identifier(job.getType(), job.getId()));
                }

                broadcastListChange(1, enqueuedJobIds);
                // notifyIfWaiting runs before startDownloader, so an eraser paused by the enqueue
                // is released and the Downloader waits behind it.
                notifyIfWaiting();
                startDownloader();
            }
        } else {
            wakeWaiters();
        }
    }

    public void cancelIdentifiers(HashSet<Identifier> identifiers) {
        // queueState -2 pauses the Downloader until resetJobs ends with wakeWaiters.
        queueState = -2;
        resetJobs(identifiers);
    }

    /**
     * Removes items of any of the three kinds from downloading: each is taken off downloadQueue,
     * given to the eraser, deleted as a row, cancelled if running, and broadcast as a removal.
     * Items of other types are skipped.
     */
    public void removeItems(ArrayList<Serializable> items) {
        queueState = -1;
        DownloadJob job;
        HashSet<Identifier> tags = new HashSet<Identifier>();

        for (int i = 0, size = items.size(); i < size; i++) {
            Serializable item = items.get(i);
            job = null;

            if (item instanceof LocalMusicInfo) {
                job = new MusicDownloadTask(((LocalMusicInfo) item), null);
            } else if (item instanceof LocalProgram) {
                job = new ProgramDownloadTask(((LocalProgram) item), null);
            } else if (item instanceof LocalMV) {
                job = new MvDownloadTask((MV) item, null);
            }

            if (job != null) {
                downloadQueue.remove(job);
                tags.add(new Identifier(job.getType(), job.getId()));
                try {
                    eraseQueue.offer(job, 60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        downloadDao.deleteEntries(tags);

        if (downloader != null) {
            downloader.cancelIfIn(tags);
        }
        broadcastListChange(-1, tags);
        startEraser();
    }

    public void cancelUnfinished() {
        queueState = -2;
        // The identifiers come from the database, not from the in-memory queue, so items whose
        // jobs were never queued in this process are reset as well.
        HashSet<Identifier> identifiers = downloadDao.getUnfinishedIdentifiers();

        resetJobs(identifiers);
    }

    public void restartDownloads() {
        queueState = 1;
        // The true argument is passed on to DownloadDao.loadJobs to choose which stored jobs are
        // loaded.
        enqueueUnfinished(true);
    }

    /**
     * Deletes only the database rows. It does not touch either queue, the files, queueState or the
     * batch sets, and it sends no broadcast.
     */
    public void deleteItemsInDb(ArrayList<Serializable> items) {
        HashSet<Identifier> tags = new HashSet<Identifier>();
        for (int i = 0, size = items.size(); i < size; i++) {
            Serializable item = items.get(i);

            if (item instanceof LocalMusicInfo) {
                tags.add(new Identifier(1, ((LocalMusicInfo) item).getId()));
            } else if (item instanceof LocalProgram) {
                tags.add(new Identifier(2, ((LocalProgram) item).getId()));
            } else if (item instanceof LocalMV) {
                tags.add(new Identifier(3, ((LocalMV) item).getId()));
            }
        }
        downloadDao.deleteEntries(tags);
    }

    /**
     * Cancels the running job, empties downloadQueue and broadcasts with type -4. That broadcast
     * adds every still-pending, not-done identifier to the set and clears the batch. wakeWaiters
     * then resets queueState from -2.
     */
    public void clearAll() {
        queueState = -2;
        HashSet<Identifier> identifiers = new HashSet<Identifier>();
        Identifier tag;
        if (downloader != null) {
            tag = downloader.cancelCurrent();
            if (tag != null) {
                identifiers.add(tag);
            }
        }
        downloadQueue.clear();

        broadcastListChange(-4, identifiers);
        wakeWaiters();
    }

    /**
     * Runs in two passes. The first collects the ids of downloadable tracks so that one
     * getTrackMap query fetches all their rows. The second builds tasks and resolves each state
     * from that map.
     */
    @SuppressLint("UseSparseArrays")
    private void queueMusicInfos(List<MusicInfo> musics, Context context) {
        // Get matching existing entries
        ArrayList<Long> trackIds = new ArrayList<Long>();
        for (int i = 0, size = musics.size(); i < size; i++) {
            MusicInfo track = musics.get(i);
            if (track != null && track.canDownloadMusic()) {
                trackIds.add(track.getId());
            }
        }
        HashMap<Long, LocalMusicInfo> existingTrackMap = downloadDao.getTrackMap(trackIds);

        // Skip tracks already finished, queued or downloading
        ArrayList<MusicDownloadTask> filteredTasks = new ArrayList<MusicDownloadTask>();
        int type;
        MusicDownloadTask task;
        for (int i = 0, size = musics.size(); i < size; i++) {
            MusicInfo info = musics.get(i);
            if (info != null && info.canDownloadMusic()) {
                task = new MusicDownloadTask(info, context);
                // Removing any queued erase of the same track keeps the eraser from deleting the
                // file of a track that is being queued again.
                eraseQueue.remove(task);

                long id = info.getId();
                type = 1;
                int state = resolveState(type, id, existingTrackMap.get(id), true);
                // Tracks already finished (2), queued (0) or running (4) are left out, so a track
                // is not queued twice.
                if (state != 2 && state != 0 && state != 4) {
                    filteredTasks.add(task);
                }
            }
        }

        if (filteredTasks.size() > 0) {
            // A negative insert result means the rows were not stored. No job is queued then, and
            // only the waiters are released.
            if (downloadDao.insertMusicJobs(filteredTasks) < 0) {
                wakeWaiters();
            } else {
                // Entries stored, now queue jobs
                HashSet<Identifier> enqueuedJobIds = new HashSet<Identifier>();

                for (Iterator<MusicDownloadTask> iterator = filteredTasks
                    .iterator(); iterator.hasNext(); ) {
                    task = iterator.next();
                    offerJob(task);
                    enqueuedJobIds.add(new Identifier(1, task
                        .getId()));
                }

                broadcastListChange(1, enqueuedJobIds);
                notifyIfWaiting();
                startDownloader();
            }
        } else {
            // Nothing to queue, so just wake waiting threads
            wakeWaiters();
        }
    }

    private boolean isActiveJob(DownloadJob job) {
        DownloadJob current = downloader != null ? downloader.getCurrentJob() : null;
        // When current is null, equals returns false under the equals contract, so isCancelled is
        // never called on null.
        return job.equals(current) && !current.isCancelled();
    }

    @SuppressLint("UseSparseArrays")
    private void queueProgram(Program program, Context context) {
        ProgramDownloadTask job = new ProgramDownloadTask(program, context);
        eraseQueue.remove(job);

        long id = program.getId();
        int type = 2;
        // Passing fresh as false makes resolveState load the program row itself, because no entry
        // is at hand here.
        int state = resolveState(type, id, null, false);
        if (state == 2 || state == 0 || state == 4) {
            wakeWaiters();
        } else {
            if (downloadDao.insertProgramJob(job) < 0) {
                wakeWaiters();
            } else {
                offerJob(job);
                HashSet<Identifier> enqueuedJobIds = new HashSet<Identifier>();
                enqueuedJobIds.add(new Identifier(type, id));
                broadcastListChange(1, enqueuedJobIds);
                notifyIfWaiting();
                startDownloader();
            }
        }
    }

    /**
     * Follows the same steps as queueProgram for MVs, type 3, and stores the row with insertMvJob.
     */
    private void queueMv(MV mv, Context context) {
        MvDownloadTask job = new MvDownloadTask(mv, context);
        eraseQueue.remove(job);

        long id = mv.getId();
        int type = 3;
        int state = resolveState(type, id, null, false);
        if (state == 2 || state == 0 || state == 4) {
            wakeWaiters();
        } else {
            if (downloadDao.insertMvJob(job) < 0) {
                wakeWaiters();
            } else {
                offerJob(job);
                HashSet<Identifier> enqueuedJobIds = new HashSet<Identifier>();
                enqueuedJobIds.add(new Identifier(type, id));
                broadcastListChange(1, enqueuedJobIds);
                notifyIfWaiting();
                startDownloader();
            }
        }
    }

    /**
     * Resets the stored rows, cancels the running job if it is among them and takes the matching
     * jobs off downloadQueue. It then broadcasts type -2, which counts them as done in the current
     * batch. wakeWaiters runs even for an empty set, so the -2 set by the caller does not leave
     * the Downloader paused.
     */
    private void resetJobs(HashSet<Identifier> identifiers) {
        if (identifiers.size() > 0) {
            downloadDao.resetEntries(identifiers);

            if (downloader != null) {
                downloader.cancelIfIn(identifiers);
            }

            // One job object is reused for every removal by overwriting its type and id, since
            // remove only needs an object equal to the queued job.
            DownloadJob job = new DownloadJob(0, 0, context);
            for (Iterator<Identifier> iterator = identifiers.iterator(); iterator
                .hasNext(); ) {
                Identifier tag = iterator.next();
                job.setType(tag.type);
                job.setId(tag.id);
                downloadQueue.remove(job);
            }

            broadcastListChange(-2, identifiers);
        }
        wakeWaiters();
    }

    private void enqueueUnfinished(boolean restartDownloads) {
        HashSet<Identifier> enqueuedJobIds = new HashSet<Identifier>();

        DownloadJob job;
        // Jobs are rebuilt from stored rows. Those already queued or running are skipped, so
        // calling this twice does not queue an item twice.
        ArrayList<DownloadJob> finishedJobs = downloadDao.loadJobs(context, restartDownloads);
        int jobCount = finishedJobs.size();

        for (int i = 0; i < jobCount; i++) {
            job = finishedJobs.get(i);
            eraseQueue.remove(job);
            if (!downloadQueue.contains(job) && !isActiveJob(job)) {
                offerJob(job);
                enqueuedJobIds.add(new Identifier(job.getType(), job.getId()));
            }
        }

        if (enqueuedJobIds.size() > 0) {
            broadcastListChange(1, enqueuedJobIds);
            notifyIfWaiting();
            startDownloader();
        } else {
            wakeWaiters();
        }
    }

    /**
     * Acts only when the eraser thread is waiting or timed-waiting, which it does while queueState
     * is 1. Setting -1 and notifying lets the eraser run its pending deletes, while the Downloader
     * waits at its next check. When the eraser exits, its wakeWaiters sets 0 and the Downloader
     * continues.
     */
    private void notifyIfWaiting() {
        if (eraser != null && (eraser.getState() == Thread.State.WAITING || eraser
            .getState() == Thread.State.TIMED_WAITING)) {
            queueState = -1;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * With queueState at 0, neither worker waits at its next check. notifyAll releases any worker
     * already waiting.
     */
    private void wakeWaiters() {
        queueState = 0;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void offerJob(DownloadJob job) {
        try {
            // downloadQueue has no capacity limit, so the offer returns at once and the timeout is
            // not reached.
            downloadQueue.offer(job, 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A live thread still in its loop only has its stopped flag cleared. A thread that has left
     * its loop cannot be restarted, so a new one is created.
     */
    private void startDownloader() {
        // Locks the same monitor that Downloader.hasWork uses, so a job offered before this call
        // is either seen by the running thread in hasWork, or that thread has set exiting and a
        // new one is started here.
        synchronized (this) {
            if (downloader != null && downloader.isAlive() && !downloader.exiting) {
                downloader.resumeQueue();
            } else {
                downloader = new Downloader();
                downloader.start();
            }
        }
    }

    /**
     * The eraser exits when its queue is empty, so each delete starts a fresh thread if the last
     * one has left its loop.
     */
    private void startEraser() {
        // Shares the monitor with DownloadEraser.hasWork, so an erase task offered before this
        // call is either picked up by the live thread or triggers a new one.
        synchronized (this) {
            if (eraser == null || !eraser.isAlive() || eraser.exiting) {
                eraser = new DownloadEraser();
                eraser.start();
            }
        }
    }

    public void stop() {
        if (downloader != null) {
            // The overridden interrupt sets stopped and cancels the current job, so hasWork
            // returns false at the next loop check.
            downloader.interrupt();
        }
        downloadQueue.clear();
    }

    /**
     * Updates the batch sets for a list change and then broadcasts it. Type 1 adds to the batch,
     * -1 drops the ids from every set, -2 counts them as done, and -4 ends the batch. Once doneIds
     * reaches the pending count, statsHint is the single type found in errorIds (0 if none, 1 if
     * the types differ), and allJobsFailed is true when cancelledIds reaches the pending count.
     * For example, with pending {a, b} and done {a}, a reset of b gives 2 >= 2 and the batch
     * closes.
     */
    public void broadcastListChange(int listChangeType, HashSet<Identifier> identifiers) {
        int statsHint = 0;
        int state = 0;

        boolean updateProgress = true, allJobsFailed = false;

        synchronized (pendingIds) {
            if (listChangeType == 1) {
                pendingIds.addAll(identifiers);
            } else if (listChangeType == -1) {
                // updateProgress is false when no batch was open before a removal or reset, so
                // receivers can skip progress updates.
                updateProgress = pendingIds.size() != 0;
                pendingIds.removeAll(identifiers);
                doneIds.removeAll(identifiers);
                errorIds.removeAll(identifiers);
            } else if (listChangeType == -2) {
                updateProgress = pendingIds.size() != 0;
                doneIds.addAll(identifiers);
            } else if (listChangeType == -4) {
                pendingIds.removeAll(doneIds);
                // Adds to the caller's set, so after a clear the broadcast and the caller's set
                // both list every item that was still pending.
                identifiers.addAll(pendingIds);
                pendingIds.clear();
            }
            state = pendingIds.size();
            // With type 1 and no done ids, this holds only when pendingIds is empty. After -4 it
            // always holds and clears all four sets.
            if (doneIds.size() >= state) {
                if (updateProgress && state > 0) {
                    for (Identifier i : errorIds) {
                        if (statsHint == 0) {
                            statsHint = i.type;
                        } else if (statsHint != i.type) {
                            statsHint = 1;
                            break;
                        }
                    }
                    allJobsFailed = cancelledIds.size() >= state;
                }
                pendingIds.clear();
                doneIds.clear();
                errorIds.clear();
                cancelledIds.clear();
            }
        }

        Intent intent = new Intent("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE");
        intent.putExtra("list_change_type", listChangeType);
        intent.putExtra("list_change_ids", identifiers);
        intent.putExtra("list_change_update_progress", updateProgress);
        intent.putExtra("fired_jobs_type", statsHint);
        intent.putExtra("all_jobs_failed", allJobsFailed);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);

        // A second broadcast for program removals goes through the context instead of the local
        // broadcast manager. It is chosen by the first identifier the set's iteration yields.
        if (listChangeType == -1 && identifiers
            .size() > 0 && identifiers.iterator().next().type == 2) {
            Intent programIntent = new Intent(intent);
            programIntent.setAction("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE_DJ");
            context.sendBroadcast(programIntent);
        }
    }

    /**
     * Worker thread that polls downloadQueue and runs one job at a time until the queue is empty
     * or the thread is stopped.
     */
    final class Downloader extends Thread {
        /**
         * Set by interrupt and cleared by resumeQueue. While it is true, hasWork returns false and
         * the loop ends.
         */
        private volatile boolean stopped = false;
        private volatile DownloadJob currentJob;
        /**
         * Written in hasWork under the outer instance's monitor and read by startDownloader under
         * the same monitor, so a thread that has decided to leave is replaced, not resumed.
         */
        private volatile boolean exiting = false;

        private boolean hasWork() {
            synchronized (DownloadManager.this) {
                // exiting is stored, not only returned, so startDownloader can see that this
                // thread will not poll again.
                exiting = downloadQueue.isEmpty() || stopped;
                return !exiting;
            }
        }

        public void resumeQueue() {
            stopped = false;
        }

        public DownloadJob getCurrentJob() {
            return currentJob;
        }

        public void cancelIfIn(HashSet<Identifier> identifiers) {
            // Copying the volatile field to a local keeps the id check and cancel on one job even
            // if the field is cleared at the same time.
            DownloadJob job = currentJob;
            if (job != null && identifiers.contains(new Identifier(job
                .getType(), job.getId()))) {
                job.cancel();
                currentJob = null;
            }
        }

        /**
         * Returns the identifier of the job it cancelled, or null when idle, so clearAll can
         * include it in its broadcast.
         */
        public Identifier cancelCurrent() {
            Identifier tag = null;
            DownloadJob job = currentJob;
            if (job != null) {
                job.cancel();
                tag = new Identifier(job.getType(), job.getId());
                currentJob = null;
            }
            return tag;
        }

        @Override
        public void interrupt() {
            stopped = true;
            cancelCurrent();
            super.interrupt();
        }

        /**
         * Each pass waits while queueState is negative, polls one job, broadcasts its name, runs
         * it synchronously, records the result in the batch sets and broadcasts that. When hasWork
         * fails, it calls wakeWaiters so no thread stays blocked on a state this thread would have
         * cleared.
         */
        @Override
        public void run() {
            currentThread().setName("DownloadManager#Downloader");
            while (hasWork()) {
                try {
                    synchronized (lock) {
                        // The check is an if, not a loop, so after any wake-up the thread goes on
                        // to poll without checking queueState again. notifyAll first releases the
                        // other waiter before this one blocks.
                        if (queueState < 0) {
                            lock.notifyAll();
                            Log.d("DownloadManager", "download wait");
                            lock.wait();
                        }
                    }

                    // poll does not block and returns null when a delete emptied the queue after
                    // hasWork, so the pass just loops.
                    DownloadJob task = downloadQueue.poll();
                    if (task != null) {
                        currentJob = task;

                        Intent intent = new Intent("com.netease.cloudmusic.action.START_DOWNLOAD_JOB");
                        intent.putExtra("started_job_name", task.getJobName());
                        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);

                        task.execute();

                        int statsHint = 0, state;
                        boolean allJobsFailed = false;
                        synchronized (pendingIds) {
                            // Batch bookkeeping and the progress broadcast happen only while a
                            // batch is open. A job whose id is not pending still sends the
                            // broadcast, with statsHint 0.
                            if (!pendingIds.isEmpty()) {
                                Identifier tag = new Identifier(task.getType(), task.getId());
                                if (pendingIds.contains(tag)) {
                                    doneIds.add(tag);
                                    // A job reporting isCompleted is added to errorIds. One that
                                    // is neither completed nor cancelled is added to cancelledIds,
                                    // and these feed statsHint and allJobsFailed.
                                    if (task.isCompleted()) {
                                        errorIds.add(tag);
                                    } else if (!task.isCancelled()) {
                                        cancelledIds.add(tag);
                                    }
                                    state = pendingIds.size();
                                    if (doneIds.size() >= state) {
                                        for (Identifier i : errorIds) {
                                            if (statsHint == 0) {
                                                statsHint = i.type;
                                            } else if (statsHint != i.type) {
                                                statsHint = 1;
                                                break;
                                            }
                                        }
                                        allJobsFailed = cancelledIds.size() >= state;
                                        pendingIds.clear();
                                        doneIds.clear();
                                        errorIds.clear();
                                        cancelledIds.clear();
                                    }
                                }

                                intent = new Intent("com.netease.cloudmusic.action.FIRE_DOWNLOAD_JOB");
                                intent.putExtra("fired_jobs_type", statsHint);
                                intent.putExtra("all_jobs_failed", allJobsFailed);
                                LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance())
                                    .sendBroadcast(intent);
                            }
                        }
                        // Cleared after every job so that isActiveJob and getCurrentJobKey do not
                        // report a job that has ended.
                        currentJob = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            wakeWaiters();
        }
    }

    /**
     * Worker thread that deletes files for queued erase jobs and leaves its loop as soon as
     * eraseQueue is empty. It has no stop flag.
     */
    final class DownloadEraser extends Thread {
        private volatile boolean exiting = false;

        private boolean hasWork() {
            synchronized (DownloadManager.this) {
                exiting = eraseQueue.isEmpty();
                return !exiting;
            }
        }

        @Override
        public void run() {
            currentThread().setName("DownloadManager#Eraser");
            while (hasWork()) {
                try {
                    synchronized (lock) {
                        // The eraser waits only while an enqueue has set queueState to 1, so
                        // deletes do not run while new downloads are being queued.
                        if (queueState == 1) {
                            lock.notifyAll();
                            Log.d("DownloadManager", "delete wait");
                            lock.wait();
                        }
                    }

                    DownloadJob task = eraseQueue.poll();
                    if (task != null) {
                        File file = new File(task.getPath());
                        // The media-scan broadcast is sent only when the file is gone afterwards,
                        // so the media index is told to rescan only paths that were actually
                        // removed.
                        file.delete();
                        if (!file.exists()) {
                            NeteaseMusicApplication.getInstance().sendBroadcast(
                                new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(file)));
                        }

                        int type = task.getType();
                        // Track deletes also clear the cached lyric, update LocalMusicManager for
                        // the track path and broadcast the id and path to other receivers.
                        if (type == 1) {
                            long id = task.getId();
                            LyricLoaderManager.clearLyric(id);

                            String trackPath = ((MusicDownloadTask) task).getTrackPath();
                            LocalMusicManager manager = LocalMusicManager.getInstance();
                            manager.isFileIndexed(trackPath, true);
                            manager.removeFilePath(id, trackPath);

                            Intent delDownMusicFileIntent = new Intent(
                                "com.netease.cloudmusic.action.DEL_DOWNLOAD_MUSIC_FILE");
                            delDownMusicFileIntent.putExtra("trackId", id);
                            delDownMusicFileIntent.putExtra("trackPath", trackPath);
                            context.sendBroadcast(delDownMusicFileIntent);

                        } else if (type == 2) {
                            // For programs and, in the branch below, for every other type cast to
                            // MV, the cached cover image file found from the cover URL is also
                            // deleted.
                            Program program = ((ProgramDownloadTask) task).getProgram();
                            new File(ImageUrlUtils.getCachePathByUrl(program.getCoverUrl())).delete();
                        } else {
                            MV mv = ((MvDownloadTask) task).getMv();
                            new File(ImageUrlUtils.getCachePathByUrl(mv.getCover())).delete();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Resetting queueState to 0 on exit lets a Downloader that a delete paused with -1
            // continue.
            wakeWaiters();
        }
    }
}
