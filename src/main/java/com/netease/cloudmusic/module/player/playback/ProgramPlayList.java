/*
 * Plays radio programs by using each program's main song as a playlist entry. createDataSource
 * turns one program or a list of them into program, song and id lists plus a SongPlayList, and the
 * navigation methods reach that playlist through getPlayer. handleEvent inserts programs and plays
 * the last one, and handleMessage handles play-mode, info-refresh and like messages. onReceive
 * keeps download entries, like counts and radio subscription counts in step with broadcasts. State
 * changes save the radio's position or mark it complete, and logPlay records each program's end.
 */
package com.netease.cloudmusic.module.player.playback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Message;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.ResourceInfo;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.module.player.playlist.BasePlayList;
import com.netease.cloudmusic.module.player.playlist.SongPlayList;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.dao.RadioPlayRecordDao;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.task.ResourceCountTask;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.ResourcePlayHelper;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ProgramPlayList extends PlaylistPlayer<Program> {
    /**
     * The info-count task for the current program, kept so a newer request can cancel it or be
     * skipped while the same program's task is still running.
     */
    private ResourceCountTask infoTask;

    public ProgramPlayList(PlayService playService, Serializable content, PlayExtraInfo musicSource, int type, int playMode, int position, int seekPosition, boolean autoPlay) {
        super(playService, content, musicSource, type, playMode, position, seekPosition, autoPlay);
    }

    @Override
    public BasePlayList createDataSource(Serializable content, PlayExtraInfo musicSource, int playMode, int position) {
        ArrayList<Program> programs = new ArrayList<Program>();
        List<MusicInfo> musics = new ArrayList<MusicInfo>();
        List<Long> musicIds = new ArrayList<Long>();

        // Content that is neither a Program nor a List leaves programs empty, which makes the
        // position lookup below throw.
        if (content instanceof Program) {
            programs.add((Program) content);
        } else if (content instanceof List) {
            programs.addAll((List<Program>) content);
        }

        // Programs without a main song are removed from programs itself, so programs, musics and
        // musicIds stay index-aligned. For example, for [A, B(no song), C] all three lists hold A
        // and C.
        Iterator<Program> it = programs.iterator();
        while (it.hasNext()) {
            Program program = it.next();
            MusicInfo mainSong = program.getMainSong();
            if (mainSong == null) {
                it.remove();
                continue;
            }
            // The song's album takes the program's blurred and regular cover URLs, and the song
            // takes the play source, before it enters the list.
            mainSong.getAlbum().setBlurImage(program.getBlurCoverUrl());
            mainSong.getAlbum().setImage(program.getCoverUrl());
            mainSong.setMusicSource(musicSource);
            musics.add(mainSong);
            musicIds.add(program.getId());
        }

        // position must be a valid index into the kept songs; an empty result or an
        // out-of-range index throws here.
        MusicInfo info = musics.get(position);
        // Falls back to the first song only when the entry at position is null and more than one
        // song remains; otherwise the entry at position is kept.
        if (info == null && musics.size() > 1) {
            info = musics.get(0);
        } else {
            info = musics.get(position);
        }

        // downloadedMusics is replaced with the download state for these program ids.
        // resolveSourcePath reads entries from it, and onReceive adds or removes entries as
        // downloads finish or are deleted.
        downloadedMusics = NeteaseMusicApplication.getInstance().getDownloadManager().queryDownloadedFiles(musicIds);
        return SongPlayList.create(programs, musics, info, playMode);
    }

    @Override
    public int getPlayType() {
        // The program player type, which setPlayModeState saves a new play mode under.
        return 1;
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public IDataSource getNextDataSource() {
        return super.getNextDataSource();
    }

    /**
     * Every delegating method below goes through this cast. If playlist is not the playlist
     * package's ProgramPlayList, the cast throws ClassCastException.
     */
    public com.netease.cloudmusic.module.player.playlist.ProgramPlayList getPlayer() {
        return (com.netease.cloudmusic.module.player.playlist.ProgramPlayList) playlist;
    }

    @Override
    public void handleEvent(Object event) {
        // Nothing happens when the cast gives null or an empty list. Each non-null program is
        // inserted, and only the last entry triggers playback.
        ArrayList<Program> data = castPrograms(event);
        if (data != null && data.size() != 0) {
            for (int i = 0; i < data.size(); i++) {
                Program program = data.get(i);
                if (program != null) {
                    if (i == data.size() - 1) {
                        Program playnow = getCurrentProgram();
                        // If the last program is already playing, it is not inserted again and
                        // plays again from the start; returning here skips cachePlaylist below.
                        if (program != null && playnow != null && program.getId() == playnow.getId()) {
                            logTag("cur play program is same id with the program:" + program.getName());
                            playCurrent();
                            return;
                        }

                        // Logs the current program's end with end reason true, then moves forward
                        // with nextSong and plays the new current song.
                        getPlayer().insertProgram(program);
                        logPlay(true);
                        getAfterSong();
                        playCurrent();
                    } else {
                        getPlayer().insertProgram(program);
                    }
                }
            }
            // Runs after the loop even when the last entry is null and nothing was played.
            cachePlaylist();
        }
    }

    @Override
    public void playMusic(MusicInfo data) {
        // The program being left is logged before the selection changes, so the log refers to it
        // and not to data.
        logPlay(true);
        getPlayer().selectSong(data);
        refreshCurrentPosition();
    }

    @Override
    public IDataSource getNextDataSourceByQuality(boolean fromUser) {
        // The program being left is logged with fromUser as its end reason before the next source
        // is prepared.
        logPlay(fromUser);
        // Passes null only when the advance is not from the user and the play mode is single loop;
        // every other case passes true.
        return prepareNextDataSource(!fromUser && service.isSingleLoopMode() ? null : Boolean.valueOf(true));
    }

    @Override
    public List<MusicInfo> getPlaylist() {
        return getPlayer().getSongs();
    }

    @Override
    public MusicInfo getCurrentSong() {
        return getPlayer().getCurrentSong();
    }

    /**
     * Peeks without moving the playlist's position. getAfterSong and getLoopSong do move it,
     * forward and back.
     */
    @Override
    public MusicInfo getNextSong() {
        return getPlayer().peekNextSong();
    }

    @Override
    public MusicInfo getPreviousSong() {
        return getPlayer().peekPreviousSong();
    }

    @Override
    public MusicInfo getAfterSong() {
        return getPlayer().nextSong();
    }

    @Override
    public MusicInfo getLoopSong() {
        return getPlayer().previousSong();
    }

    @Override
    public MusicInfo getCurrentMusic() {
        return getCurrentSong();
    }

    @Override
    public MusicInfo getNextMusic() {
        return getNextSong();
    }

    @Override
    public MusicInfo getPreviousMusic() {
        return getPreviousSong();
    }

    /**
     * moveToNextMusic and moveToPreviousMusic map onto getAfterSong and getLoopSong, so they
     * change the playlist's position.
     */
    @Override
    public MusicInfo moveToNextMusic() {
        return getAfterSong();
    }

    @Override
    public MusicInfo moveToPreviousMusic() {
        return getLoopSong();
    }

    public void rebuildPlayer(int newMode) {
        // The arguments are read from the old playlist before the field is replaced. The new
        // playlist keeps the same programs, songs and current song under the new mode.
        playlist = SongPlayList.create(createCacheListener(), getPlaylist(), getCurrentSong(), newMode);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {

            // Play-mode change, with the new mode in arg1. An action_source of 2 logs a widget
            // click. The playlist is rebuilt only when setPlayModeState accepts the mode.
            case 9:
                Intent intent = msg.obj instanceof Intent ? (Intent) msg.obj : null;
                if (intent != null && intent.getAction() != null
                        && intent.getIntExtra("action_source", 0) == 2) {
                    LogWriter.logEvent("g1621");
                    LogWriter.logJson("click",
                            NeteaseMusicApplication.getInstance().getString(R.string.json_type_value, "widget", "playmode"));
                }
                if (service.setPlayModeState(msg.arg1, getPlayType(), true)) {
                    rebuildPlayer(msg.arg1);
                }
                break;

            // Starts a ResourceCountTask for the current program unless one for the same id is
            // still running. Any older task is cancelled first, so at most one task is kept in
            // infoTask.
            case 16:
                final Program program = getCurrentProgram();
                if (program == null || (infoTask != null && infoTask.getStatus() == AsyncTask.Status.RUNNING && infoTask.matchesId(program.getId()))) {
                    return;
                }
                if (infoTask != null) {
                    infoTask.cancel(true);
                }

                infoTask = new ResourceCountTask(service, program.getId());
                infoTask.setProgram(getCurrentProgram());
                infoTask.doExecute(new Void[0]);
                break;

            // Like toggle. It acts only when the music_id extra equals the current program's id,
            // and it chooses UnLikeProgram or LikeProgram from the current liked state.
            case 28:

                intent = msg.obj instanceof Intent ? (Intent) msg.obj : null;
                if (intent != null && intent.getAction() != null) {
                    int source = intent.getIntExtra("action_source", 0);
                    if (source == 1) {
                        LogWriter.logEvent("g1632");
                    } else if (source == 5) {
                        LogWriter.logEvent("g318");
                    }

                    long msgId = intent.getLongExtra("music_id", 0);

                    Program currentPlayingProgram = getCurrentItem();
                    if (currentPlayingProgram != null && currentPlayingProgram.getId() == msgId) {
                        LikeTask.LikeType likeType = currentPlayingProgram.isLiked() ? LikeTask.LikeType.UnLikeProgram : LikeTask.LikeType.LikeProgram;
                        likeType.setLabel("A_DJ_1_" + currentPlayingProgram.getId());
                        LikeTask.likeResource(NeteaseMusicApplication.getInstance(), likeType, new LikeTask.LikeCallback() {
                            @Override
                            public void onLike(int status) {
                                // Status 1 flips liked and adjusts the count, never below zero.
                                // For example, liking at 5 gives 6, and unliking at 0 stays 0. The
                                // PRAISE_PROGRAM broadcast is one this class also listens for, so
                                // onReceive then stores and forwards the new state.
                                if (status == 1) {
                                    currentPlayingProgram.setLiked(!currentPlayingProgram.isLiked());
                                    currentPlayingProgram.setLikedCount(currentPlayingProgram.isLiked() ? currentPlayingProgram.getLikedCount() + 1
                                            : (currentPlayingProgram.getLikedCount() - 1 >= 0 ? currentPlayingProgram.getLikedCount() - 1 : 0));
                                    Intent intent = new Intent("com.netease.cloudmusic.action.PRAISE_PROGRAM");
                                    intent.putExtra("praiseCount", currentPlayingProgram.getLikedCount());
                                    intent.putExtra("programIsLiked", currentPlayingProgram.isLiked());
                                    intent.putExtra("programId", currentPlayingProgram.getId());
                                    service.sendBroadcast(intent);
                                }
                            }
                        });
                    }
                }
                break;
        }
    }


    /**
     * A position of -1 marks the radio complete; any other value is stored as the radio's position. The
     * superclass is told in both cases.
     */
    private void saveRadioPosition(int position) {
        final Program program = getCurrentItem();
        // The record is touched only when the current program has a radio. The superclass is still
        // told the position when there is none.
        if (program != null && program.getRadio() != null) {
            if (position == -1) {
                RadioPlayRecordDao.getInstance().markComplete(program.getRadio().getRadioId());
            } else {
                RadioPlayRecordDao.getInstance().updatePosition(program.getRadio().getRadioId(), position);
            }
        }
        super.saveSeekPosition(position);
    }

    public Program getCurrentProgram() {
        return getCurrentItem();
    }

    public Program getPlayingProgram() {
        return getCurrentProgram();
    }

    @Override
    public Program getCurrentObject() {
        return getCurrentProgram();
    }

    @Override
    public void handleStateChange(int state) {
        // State 1 marks the radio complete and state 2 saves the current play position. Other
        // states do nothing.
        switch (state) {
            case 1: {
                saveRadioPosition(-1);
                break;
            }
            case 2:
                saveRadioPosition(PlayService.getPlayPosition());
                break;

            default:
                break;
        }
    }

    @Override
    public boolean isShuffle() {
        // Play mode 4 with a next index of 0 reports shuffle whatever the superclass says. Any
        // other case defers to the superclass.
        if (service.getPlayMode() == 4
                && playlist instanceof com.netease.cloudmusic.module.player.playlist.ProgramPlayList
                && ((com.netease.cloudmusic.module.player.playlist.ProgramPlayList) playlist).getNextIndex() == 0) {
            return true;
        }
        return super.isShuffle();
    }

    @Override
    public void logPlay(Boolean endReason) {
        Program program = getCurrentProgram();
        // Nothing is logged without a current program. A missing source or a blank log name gives
        // an empty source, and a missing source gives sourceId 0.
        if (program != null) {
            PlayExtraInfo source = getCurrentSource();
            String endType = describeEndReason(endReason);
            logTag("endType:" + endType + " program:" + program.getName());
            // time and bitrate are divided by 1000: 95000 gives 95 and 320000 gives 320. status is
            // "back" when isUiHidden() is true, otherwise "front".
            LogWriter.logWithArgs("play", new Object[]{"type", "dj", "id", Long.valueOf(program.getId()),
                    "wifi", NetworkUtils.isWifiConnected() ? 1 : 0, "time", getPlayPosition() / 1000,
                    "source", (source != null && StringUtils.isNotBlank(source.getLogName()))
                            ? source.getLogName() : "",
                    "sourceId", source != null ? source.getSourceId() : 0,
                    "download", isMusicDownloaded(program.getMainSong()) ? 1 : 0,
                    "end", endType,
                    "bitrate", program.getMainSong().getCurrentBitRate() / 1000,
                    "status", isUiHidden() ? "back" : "front",
                    "fee", program.getMainSong().getSp().getFee(),
                    "startlogtime", service.getLastPlayTime()}
            );
        }
    }

    @Override
    protected String resolveSourcePath(MusicInfo info, int bitrate) {
        // The entry holds the local path at index 0 and the bitrate at index 1. The song's current
        // bitrate is set from the entry, and a null path is formatted as an empty string.
        Object[] downloadEntry = downloadedMusics.get(info.getId());
        info.setCurrentBitRate((Integer) downloadEntry[1]);
        return AppConstants.formatLocalPath(downloadEntry[0] == null ? "" : downloadEntry[0].toString());
    }

    @Override
    protected IntentFilter createIntentFilter() {
        // PRAISE_PROGRAM is added so that the broadcast sent after a successful like comes back to
        // onReceive.
        IntentFilter intentFilter = super.createIntentFilter();
        intentFilter.addAction(AppConstants.SUBCOUNT_CHANGE);
        intentFilter.addAction("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE_DJ");
        intentFilter.addAction("com.netease.cloudmusic.action.PRAISE_PROGRAM");
        return intentFilter;
    }

    @Override
    public void onPlayStateChanged(PlayExtraInfo source, int newPlayerType) {
        lastUpdateTime = Long.MAX_VALUE;
        super.onPlayStateChanged(source, newPlayerType);
    }

    @Override
    public Player createSource(Serializable content, PlayExtraInfo musicSource, int playMode, int position,
                               int seekPosition, boolean autoPlay) {
        lastUpdateTime = Long.MAX_VALUE;
        return super.createSource(content, musicSource, playMode, position, seekPosition, autoPlay);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null) {
            // The job state sits in the upper 32 bits of the long extra. For example, a job_state
            // of 2L << 32 shifts to 2. Only type 2 jobs in state 2 whose id matches a listed
            // program are merged in.
            if (action.equals("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE_COMPLETE")) {
                int type = intent.getIntExtra("job_type", -1);
                int state = (int) (intent.getLongExtra("job_state", -1) >> 32);
                long jobId = intent.getLongExtra("job_id", -1);
                if (state == 2 && type == 2) {
                    List<Program> programs = createCacheListener();
                    boolean isProgram = false;
                    for (Program program : programs) {
                        if (program.getId() == jobId) {
                            isProgram = true;
                            break;
                        }
                    }
                    if (isProgram) {
                        downloadedMusics.putAll(NeteaseMusicApplication.getInstance().getDownloadManager()
                                .queryDownloadedFiles(Arrays.asList(jobId)));
                        // Message 34 carries the job type, 1 for downloaded, and the program id.
                        sendToService(34, type, 1, jobId);
                    }
                }
            } else if (action.equals("com.netease.cloudmusic.action.DOWNLOAD_LIST_CHANGE_DJ")) {
                int type = intent.getIntExtra("list_change_type", 0);
                HashSet<Identifier> ids = (HashSet<Identifier>) intent.getSerializableExtra("list_change_ids");
                switch (type) {
                    // Type -1 removes the download entry of each program whose id is listed and
                    // sends message 34 with 0. Only the first matching program per id is handled.
                    case -1:
                        List<Program> programs = createCacheListener();
                        for (Identifier id : ids) {
                            for (Program program : programs) {
                                if (program.getId() == id.id) {
                                    downloadedMusics.remove(program.getMainSong().getId());
                                    sendToService(34,
                                            2, 0, program.getId());
                                    break;
                                }
                            }
                        }
                        break;
                }
            } else if (action.equals("com.netease.cloudmusic.action.PRAISE_PROGRAM")) {
                Program program = getCurrentProgram();
                if (program != null) {
                    long resourceId = intent.getLongExtra("programId", -1);
                    // Only a broadcast for the current program is applied. It updates the program,
                    // saves the liked state and count through ResourcePlayHelper, and forwards
                    // them to the service as a ResourceInfo in message 29.
                    if (resourceId == program.getId()) {
                        int praiseCount = intent.getIntExtra("praiseCount", 0);
                        program.setLiked(intent.getBooleanExtra("programIsLiked", false));
                        program.setLikedCount(praiseCount);
                        ResourcePlayHelper.getInstance().createEditor().setLiked(program.isLiked()).setLikedCount(praiseCount).save(program.getId());
                        ResourceInfo info = new ResourceInfo();
                        info.setPraiseCount(praiseCount);
                        info.setPraised(program.isLiked());
                        info.setResourceId(program.getId());
                        sendToService(29, 0, 0, info);
                    }
                }
            } else if (action.equals(AppConstants.SUBCOUNT_CHANGE)) {
                int type = intent.getIntExtra("type", -1);
                int cmd = intent.getIntExtra("action", -1);
                // Type 4 with action 3 copies the radio's subscription count and state onto every
                // listed program of that radio. Message 30 is sent even when no program matched.
                if (type == 4 && cmd == 3) {
                    Radio radio = (Radio) intent.getSerializableExtra("object");
                    if (radio != null) {
                        List<Program> programs = createCacheListener();
                        for (Program program : programs) {
                            if (program != null && program.getRadio() != null && program.getRadio().getRadioId() == radio.getRadioId()) {
                                program.getRadio().setSubCount(radio.getSubCount());
                                program.getRadio().setSubscribed(radio.isSubscribed());
                                ResourcePlayHelper.getInstance().createEditor().setSubscribed(radio.isSubscribed()).setSubCount(radio.getSubCount()).save(program.getId());
                            }
                        }
                        sendToService(30, 0, 0, radio);
                    }
                }
            }
        }
    }

    protected ArrayList<Program> castPrograms(Object event) {
        return super.toList(Program.class, event);
    }
}
