/*
 * Plays song lists for the play service. It builds a SongPlayList from a List of songs or a single
 * MusicInfo, tags each song with its play source and loads a download map for the list. Loading
 * song privileges, matching local files to online songs and fetching matched songs each run as
 * background tasks; a running task of each kind is cancelled before a new one of that kind starts.
 * Service messages, intents and broadcasts come in through handleMessage, onIntentReceived and
 * onReceive. Each of these edits the shared playlist or download map and answers the service
 * through sendToService. Play events are written as JSON logs; their source field comes from
 * describeSourceType.
 */
package com.netease.cloudmusic.module.player.playback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PrivateCloudSong;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.module.player.playlist.ListLoopPlayList;
import com.netease.cloudmusic.module.player.playlist.PlayList;
import com.netease.cloudmusic.module.player.playlist.SongPlayList;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.upgrade.UpgradeListener;
import com.netease.cloudmusic.service.upgrade.UpgradeTask;
import com.netease.cloudmusic.task.AddToPlaylistTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AudioTagIO;
import com.netease.cloudmusic.utils.JsonUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayerController extends PlaylistPlayer<MusicInfo> {
    /**
     * At most one privilege load is kept; updatePrivileges cancels this one before deciding
     * whether to start another.
     */
    private PrivilegeLoadTask privilegeTask;
    /**
     * Created by fetchMatchedMusic and cancelled by cancelUpgrade, which runs on message 18, on
     * play state change, on a new playlist and before every new fetch.
     */
    private UpgradeTask upgradeTask;
    /**
     * The latest local-match task; matchLocalMusic reads its status and held song so that it does
     * not restart a match that is already running for the same song.
     */
    private LocalMatchTask localMatchTask;

    @Override
    public MusicInfo getCurrentItem() {
        return getCurrentMusic();
    }

    /**
     * Runs off the main thread and looks for an online song for a local file, trying three sources
     * in order: the stored match id in LocalMusicManager, the file's embedded tags, then an API
     * lookup by title, artist and duration. The first hit has its album, MV id, artists and
     * duration copied onto the local item and is returned; otherwise the result is null.
     */
    private class LocalMatchTask extends NeteaseAsyncTask<MusicInfo, Void, MusicInfo> {
        /**
         * Assigned only when background work begins, so it stays null until then; matchLocalMusic
         * treats null as "matching nothing".
         */
        private LocalMusicInfo matchedMusic = null;

        public LocalMatchTask(Context context) {
            super(context);
        }

        public LocalMusicInfo getMatchedMusic() {
            return matchedMusic;
        }

        @Override
        protected MusicInfo realDoInBackground(MusicInfo... musics) {
            // The cast relies on the caller, matchLocalMusic, which only starts the task for a
            // LocalMusicInfo.
            matchedMusic = (LocalMusicInfo) musics[0];
            // When isRestoredByUser is true, no lookup runs and the task returns null.
            if (!matchedMusic.isRestoredByUser()) {
                MusicInfo match = null;
                Pair<Long, Boolean> pair = LocalMusicManager.getInstance().getLocalFileState(matchedMusic.getId());
                // When the second value of the pair is true, matching stops and null is returned;
                // otherwise the first value is the stored match id.
                if (!pair.second) {
                    long matchId = pair.first;
                    // Only a positive stored id is looked up, and the match id is recorded only
                    // when the manager returns a song for it.
                    if (matchId > 0) {
                        match = LocalMusicManager.getInstance().getMusicInfo(matchId);
                        if (match != null) {
                            matchedMusic.setMatchId(matchId);
                        }
                    }

                    if (match == null) {
                        // Fallback to file tags: element 1 of the result is cast to
                        // org.json.JSONObject and turned into a MusicInfo.
                        Object[] tags = AudioTagIO.readTags(matchedMusic.getFilePath());
                        if (tags != null) {
                            match = MusicInfo.buildMusicInfoByJsonMeta((org.json.JSONObject) tags[1]);
                            if (match != null) {
                                matchedMusic.setMatchId(match.getId());
                            }
                        }
                    }

                    if (match != null) {
                        matchedMusic.setAlbum(match.getAlbum());
                        matchedMusic.setMvId(match.getMvId());
                        matchedMusic.setArtists(match.getArtists());
                        matchedMusic.setDuration(match.getDuration());
                        return match;
                    } else {
                        // Last fallback: a one-element JSON array describing the file is sent as a
                        // metadata query.
                        JSONArray jsonArray = new JSONArray();
                        try {
                            org.json.JSONObject json = new org.json.JSONObject();
                            json.put("title", matchedMusic.getMusicName());
                            json.put("artist", matchedMusic.getSingerName());
                            // Duration is held in milliseconds and sent in whole seconds, e.g.
                            // 215400 / 1000 = 215 with integer division.
                            json.put("duration", matchedMusic.getDuration() / 1000);
                            json.put("persistId", 1);
                            jsonArray.put(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }

                        Map<Integer, MusicInfo> map;
                        try {
                            // Any failure of the request ends the task with null, leaving the
                            // local item unchanged.
                            map = ApiClient.getInstance().fetchMusicsByMeta(jsonArray.toString(), false);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            return null;
                        }

                        // Only the first value of the returned map is used. Unlike the earlier
                        // branches, this branch also calls rebuildLocalMusic to store the new
                        // match with LocalMusicManager.
                        if (map.size() > 0) {
                            match = map.values().iterator().next();
                            matchedMusic.setAlbum(match.getAlbum());
                            matchedMusic.setMvId(match.getMvId());
                            matchedMusic.setArtists(match.getArtists());
                            matchedMusic.setDuration(match.getDuration());
                            matchedMusic.setMatchId(match.getId());
                            LocalMusicManager.getInstance().rebuildLocalMusic(
                                    matchedMusic.getId(), match.getId(), 0, match);
                            return match;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void realOnPostExecute(MusicInfo match) {
            // The result reaches the service, with code 12, only if the current song still has the
            // matched song's id; a match for a song that is no longer current is dropped.
            if (match != null && getCurrentMusicInfo() != null && getCurrentMusicInfo().getId() == matchedMusic.getId()) {
                sendToService(12, 0, 0, match);
            }
        }
    }

    public PlayerController(PlayService service, Serializable content, PlayExtraInfo source,
                            int type, int playMode, int position, int seekPosition, boolean autoPlay) {
        super(service, content, source, type, playMode, position, seekPosition, autoPlay);
    }

    public PlayerController(PlayService service, int playerType) {
        super(service, playerType);
    }

    @Override
    public PlayList createDataSource(Serializable data, PlayExtraInfo source, int playMode, int position) {
        List<MusicInfo> musicList = new ArrayList<>();
        List<Long> musicIds = new ArrayList<>();

        if (data instanceof List) {
            List<MusicInfo> dataList = (List<MusicInfo>) data;
            for (MusicInfo musicInfo : dataList) {
                attachMusicSource(musicInfo, source);
                musicList.add(musicInfo);
                // Matched ids, not plain ids, are collected for the download lookup below.
                musicIds.add(musicInfo.getMatchedMusicId());
            }
        } else {
            if (data instanceof MusicInfo) {
                MusicInfo musicInfo = (MusicInfo) data;
                attachMusicSource(musicInfo, source);
                musicList.add(musicInfo);
                musicIds.add(musicInfo.getMatchedMusicId());
            } else {
                throw new RuntimeException("content error:" + data);
            }
        }

        MusicInfo first = musicList.get(position);
        logTag("first music:" + first.getMusicName());

        // Replaces the whole download map with entries for this list only; later download
        // broadcasts add to it or remove from it.
        downloadedMusics = NeteaseMusicApplication.getInstance().getDownloadManager()
                .getDownloadInfoMap(musicIds);
        return SongPlayList.create(musicList, playMode, first == null && musicList.size() > 1
                ? musicList.get(0) : first);
    }

    private void attachMusicSource(MusicInfo musicInfo, PlayExtraInfo source) {
        // The existing source is kept only when the new source has type 19, which describeSourceType
        // reports as "history". A null source, or an item with no source yet, is always
        // overwritten, so a null source clears one.
        if (musicInfo != null && (musicInfo.getMusicSource() == null
                || source == null || source.getSourceType() != 19)) {
            musicInfo.setMusicSource(source);
        }
    }

    @Override
    public IDataSource getNextDataSourceByQuality(boolean fromUser) {
        logPlay(fromUser);

        // next is three-valued: true when the call is from the user or the play mode is not
        // single loop, otherwise null rather than false.
        Boolean next = fromUser || !service.isSingleLoopMode() ? true : null;
        IDataSource ds = fetchDataSource(next);

        return ds;
    }

    /**
     * 插入歌曲：若首曲与当前播放的歌同id，只更新其来源；否则切到插入的歌曲。
     */
    @Override
    public void handleEvent(Object event) {
        ArrayList<MusicInfo> events = toMusicList(event);
        // A null or empty event does nothing, not even re-caching the playlist.
        if (events == null || events.size() == 0) return;

        final MusicInfo addFirstMusic = events.get(0);
        final MusicInfo curMusic = getCurrentMusic();
        if (curMusic != null && addFirstMusic.getId() == curMusic.getId()) {
            logTag("cur play music is same id with the addFirstMusic:"
                    + curMusic.getMusicName() + " add first music : " + addFirstMusic.getMusicName());
            curMusic.setMusicSource(addFirstMusic.getMusicSource());
            // If the event holds only the song already playing, the playlist is left untouched and
            // only that song's source changes.
            if (events.size() > 1) {
                playlist.updateItems(events);
            }
        } else {
            // Logs the song being left, then updates the list, advances and plays. The advance
            // comes after updateItems so the cursor moves over the updated list.
            logPlay(true);
            playlist.updateItems(events);
            moveToNextMusic();
            playCurrent();
        }

        // Runs on both branches so the cached playlist matches the updated one.
        cachePlaylist();
    }

    /**
     * 插入歌曲但不切歌；首曲不是当前播放的歌时通知服务列表已变化。
     */
    public void queueFirstMusic(Object event) {
        ArrayList<MusicInfo> events = toMusicList(event);
        if (events == null || events.size() == 0) return;

        final MusicInfo addFirstMusic = events.get(0);
        // Same lookup as getCurrentMusic; both read playlist.getCurrent().
        final MusicInfo curMusic = getCurrentMusicInfo();
        if (curMusic != null && addFirstMusic.getId() == curMusic.getId()) {
            logTag("cur play music is same id with the addFirstMusic:"
                    + curMusic.getMusicName() + " add first music : " + addFirstMusic.getMusicName());
            PlayExtraInfo source = addFirstMusic.getMusicSource();
            // Unlike handleEvent, a null source on the queued song does not clear the current
            // song's source.
            if (source != null) {
                curMusic.setMusicSource(source);
            }
            if (events.size() > 1) {
                playlist.updateItems(events);
            }
        } else {
            playlist.updateItems(events);
            // Tells the service with code 270 and the current index as arg2; playback is not
            // switched.
            sendToService(270, 0, getCurrentIndex(), null);
        }
        cachePlaylist();
    }

    @Override
    public IDataSource getNextDataSource() {
        IDataSource ds;

        // After the parent picks the next item, a local match is started for it when needed.
        ds = super.getNextDataSource();

        if (ds != null) {
            matchLocalMusic(ds.getMusicInfo());
        }

        return ds;
    }

    private void matchLocalMusic(MusicInfo musicInfo) {
        // A non-negative id marks a song that needs no local matching; only negative ids go on.
        if (musicInfo == null || musicInfo.getId() >= 0) {
            return;
        }

        // A new match starts only for a local song with matchId <= 0 that is not already being
        // matched by a running task. getMatchedMusic() returns the song the running task holds.
        if (musicInfo instanceof LocalMusicInfo && ((LocalMusicInfo) musicInfo).getMatchId() <= 0
                && (localMatchTask == null || localMatchTask.getStatus() != AsyncTask.Status.RUNNING
                || localMatchTask.getMatchedMusic() == null
                || localMatchTask.getMatchedMusic().getId() != musicInfo.getId())) {
            // The old task is cancelled before it is replaced, so at most one match runs from
            // here.
            if (localMatchTask != null) {
                localMatchTask.cancel(true);
            }
            localMatchTask = new LocalMatchTask(service);
            localMatchTask.doExecute(musicInfo);
        }
    }

    @Override
    public void playMusic(MusicInfo musicInfo) {
        // Logs the outgoing song, selects the requested song in the playlist, then refreshes the
        // stored position.
        logPlay(true);
        ((PlayList) playlist).select(musicInfo);
        refreshCurrentPosition();
    }

    protected ArrayList<MusicInfo> toMusicList(Object event) {
        // After conversion, privileges are requested only for songs whose current privilege is not
        // valid, since checkValid is true.
        ArrayList<MusicInfo> list = super.toList(MusicInfo.class, event);
        updatePrivileges(list, true);
        return list;
    }

    @Override
    public int getPlayerType() {
        // Passed to service.setPlayModeState when a play mode change is requested.
        return 2;
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Returns the next song without moving the cursor, the same as getNextMusic.
     */
    public MusicInfo getPendingMusic() {
        return playlist.peekNext();
    }

    public MusicInfo getCurrentMusic() {
        return playlist.getCurrent();
    }

    @Override
    public List<MusicInfo> getPlaylist() {
        return playlist.getItems();
    }

    @Override
    public MusicInfo getCurrentMusicInfo() {
        return playlist.getCurrent();
    }

    @Override
    public MusicInfo getNextMusic() {
        return playlist.peekNext();
    }

    @Override
    public MusicInfo getPreviousMusic() {
        return playlist.peekPrevious();
    }

    @Override
    public MusicInfo moveToNextMusic() {
        // Unlike getNextMusic, this moves the playlist cursor.
        return playlist.next();
    }

    @Override
    public MusicInfo moveToPreviousMusic() {
        return playlist.previous();
    }

    public void setPlayMode(int mode) {
        // Replaces the playlist object with one built for the new mode around the current song and
        // registers a fresh cache listener.
        playlist = SongPlayList.create(createCacheListener(), mode, getCurrentMusic());
    }

    public void likeSong(long id, long userId) {
        // Ids of zero or below are ignored. A positive userId attaches a private cloud song
        // holding that user id. The callback ignores the result.
        if (id > 0) {
            MusicInfo musicInfo = new MusicInfo();
            musicInfo.setId(id);
            if (userId > 0) {
                musicInfo.setCloudSong(new PrivateCloudSong());
                musicInfo.getCloudSong().setUserId(userId);
            }
            new AddToPlaylistTask(NeteaseMusicApplication.getInstance(), false,
                    new AddToPlaylistTask.OperationCallback() {
                        @Override
                        public void onResult(boolean result, int cnt, int op) {

                        }
                    }, true).doExecute(musicInfo);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The parent handles the message first; intent stays null when msg.obj is not an Intent.
        super.handleMessage(msg);

        Intent intent = msg.obj instanceof Intent ? (Intent) msg.obj : null;
        switch (msg.what) {
            case 270:
                // Here msg.obj is the event itself, not an Intent.
                queueFirstMusic(msg.obj);
                break;

            case 9:
                // The widget click is logged only when the intent's action_source extra is 2.
                if (intent != null && intent.getAction() != null) {
                    int source = intent.getIntExtra("action_source", 0);
                    if (source == 2) {
                        LogWriter.logEvent("g1621");
                        LogWriter.logJson("click",
                                NeteaseMusicApplication.getInstance().getString(R.string.json_type_value,
                                        "widget", "playmode"));
                    }
                }
                // The playlist is rebuilt only if the service accepts the new mode.
                if (service.setPlayModeState(msg.arg1, getPlayerType(), true)) {
                    setPlayMode(msg.arg1);
                }
                break;

            case 35:
                // arg1 == 1 limits the reload to songs with invalid privileges; any other value
                // reloads all of them.
                updatePrivileges(getPlaylist(), msg.arg1 == 1);
                break;

            case 18:
                cancelUpgrade();
                break;

            case 17:
                // msg.obj must be a String here, and arg1 is widened to the long id passed to the
                // fetch.
                final String matchTag = (String) msg.obj;

                fetchMatchedMusic(msg.arg1, matchTag);
                break;

            case 27:
                if (intent != null && intent.getAction() != null) {
                    int source = intent.getIntExtra("action_source", 0);
                    if (source == 2) {
                        LogWriter.logJson("click",
                                NeteaseMusicApplication.getInstance().getString(R.string.json_type_value,
                                        "widget", "like"));
                    } else if (source == 1) {
                        LogWriter.logEvent("g1631");
                    }

                    // Missing extras default to 0, so an intent without music_id leads likeSong to
                    // do nothing.
                    likeSong(intent.getLongExtra("music_id", 0),
                            intent.getLongExtra("user_id", 0));
                }
                break;
        }
    }

    /**
     * Returns null when nothing is current, which makes logPlay write nothing. Time is the play
     * position in seconds and bitrate is divided by 1000, e.g. 320000 gives 320; sourceId falls
     * back to 0 when there is no source.
     */
    protected JSONObject buildPlayLog(Boolean endReason) {
        JSONObject json = null;
        MusicInfo musicInfo = getCurrentMusicInfo();
        if (musicInfo != null) {
            String endType = describeEndReason(endReason);
            logTag("endType:" + endType + " musicInfo:" + musicInfo.getMusicName());
            PlayExtraInfo source = getCurrentSource();
            String sourceType = describeSourceType(source);
            json = JsonUtils.buildJsonObject("type", "song", "id", musicInfo.getFilterMusicId(),
                    "wifi", NetworkUtils.isWifiConnected() ? 1 : 0, "time", getPlayPosition() / 1000,
                    "source", sourceType, "sourceId", source != null ? source.getSourceId() : 0L, "download",
                    isMusicDownloaded(musicInfo) ? 1 : 0, "end", endType, "bitrate", musicInfo.getCurrentBitRate() / 1000,
                    "status", isUiHidden() ? "back" : "front", "fee",
                    musicInfo.getSp().getFee(), "startlogtime", service.getLastPlayTime());
        }

        return json;
    }

    @Override
    public boolean isShuffle() {
        // Reports shuffle when the service play mode is 4 and a ListLoopPlayList's next index is
        // 0; in every other case the parent decides.
        if (service.getPlayMode() == 4 && playlist instanceof ListLoopPlayList
                && ((ListLoopPlayList) playlist).getNextIndex() == 0) {
            return true;
        } else {
            return super.isShuffle();
        }
    }

    @Override
    public void logPlay(Boolean endReason) {
        JSONObject json = buildPlayLog(endReason);
        if (json != null) {
            // Written under the "play" tag only when a log object was built.
            LogWriter.logJson("play", json.toString());
        }
    }

    /**
     * Maps source type codes to log labels. A null source or an unlisted code gives an empty
     * string, and 4, 60 and 61 all map to "user".
     */
    protected String describeSourceType(PlayExtraInfo source) {
        String sourceType = "";
        if (source != null) {
            switch (source.getSourceType()) {
                case 4:
                case 60:
                case 61:
                    sourceType = "user";
                    break;

                case 9:
                    sourceType = "album";
                    break;

                case 12:
                    sourceType = "local";
                    break;

                case 6:
                    sourceType = "search";
                    break;

                case 50:
                    sourceType = "cloudSong";
                    break;

                case 2:
                    sourceType = "dj";
                    break;

                case 10:
                    sourceType = "artist";
                    break;

                case 8:
                    sourceType = "external";
                    break;

                case 3:
                    sourceType = "event";
                    break;

                case 19:
                    sourceType = "history";
                    break;

                case 20:
                    sourceType = "comment";
                    break;

                case 15:
                    sourceType = "newSongChinese";
                    break;

                case 16:
                    sourceType = "newSongKorea";
                    break;

                case 17:
                    sourceType = "newSongWestern";
                    break;

                case 18:
                    sourceType = "newSongJapan";
                    break;

                case 1:
                    // 歌单来源的附加对象为 true 时表示排行榜
                    sourceType = source.getObj() instanceof Boolean && (Boolean) source.getObj()
                            ? "toplist" : "list";
                    break;

                case 5:
                    sourceType = "msg";
                    break;

                case 14:
                    sourceType = "dailySongRecommend";
                    break;

                case 7:
                    sourceType = "recognizeHistory";
                    break;

                case 24:
                    sourceType = "awardToplist";
                    break;

                case 11:
                    sourceType = "download";
                    break;
                case 101:
                    sourceType = "banner";
                    break;
            }
        }

        return sourceType;
    }

    @Override
    public void onIntentReceived(Intent intent, int flags, int startId) {
        if ("com.netease.cloudmusic.RELOAD_SONGPRIVILEGE".equals(intent.getAction())) {
            // A privilege reload broadcast refetches privileges for the whole playlist, including
            // songs whose privilege is already valid.
            updatePrivileges(getPlaylist(), false);
        }
    }

    /**
     * A null or empty list returns early. Otherwise any running load is cancelled first, even when
     * filtering leaves nothing to fetch, so no task may be running afterwards.
     */
    private void updatePrivileges(List<MusicInfo> musicList, boolean checkValid) {
        if (musicList == null || musicList.size() == 0) {
            return;
        }

        if (privilegeTask != null) {
            privilegeTask.cancel(true);
        }
        List<MusicInfo> appendList = new ArrayList<MusicInfo>();
        if (checkValid) {
            for (MusicInfo musicInfo : musicList) {
                if (!musicInfo.getSp().isValid()) {
                    appendList.add(musicInfo);
                }
            }
            musicList = appendList;
        }

        if (musicList.size() > 0) {
            privilegeTask = new PrivilegeLoadTask(service);
            privilegeTask.doExecute(musicList);
        }
    }

    @Override
    protected IntentFilter createIntentFilter() {
        IntentFilter iFilter = super.createIntentFilter();
        // Adds the delete and star actions, which onReceive handles below.
        iFilter.addAction("com.netease.cloudmusic.action.DEL_DOWNLOAD_MUSIC_FILE");
        iFilter.addAction("com.netease.music.action.STAR_MUSIC");

        return iFilter;
    }

    @Override
    protected String resolveSourcePath(MusicInfo musicInfo, int bitrate) {
        // An entry for the song's id must be in the map. Element 1 is unboxed as an Integer
        // bitrate and element 0 is the path part, with null turned into an empty string. The
        // bitrate argument is not used; the stored bitrate is written onto the song instead.
        Object[] downloadEntry = downloadedMusics.get(musicInfo.getId());
        int bitRate = (Integer) downloadEntry[1];
        musicInfo.setCurrentBitRate(bitRate);

        return AppConstants.buildSourcePath(downloadEntry[0] == null ? "" : downloadEntry[0].toString(), musicInfo.getId(), bitRate);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The parent handles the broadcast first; an intent with no action stops here.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE_COMPLETE")) {
            int downloadType = intent.getIntExtra("job_type", -1);
            long state = intent.getLongExtra("job_state", -1);
            // 高 32 位为下载状态
            int stateNum = (int) (state >> 32);
            long trackId = intent.getLongExtra("job_id", -1);
            // Only state 2 for a track not yet in the map adds its entry and tells the service
            // with code 34, passing the job type and 1.
            if (stateNum == 2) {
                if (!downloadedMusics.containsKey(trackId)) {
                    downloadedMusics.putAll(NeteaseMusicApplication.getInstance().getDownloadManager()
                            .getDownloadInfoMap(Arrays.asList(trackId)));
                    sendToService(34, downloadType, 1, trackId);
                }
            }
        } else if (action.equals("com.netease.cloudmusic.action.DEL_DOWNLOAD_MUSIC_FILE")) {
            long id = intent.getLongExtra("trackId", -1);

            // Deleting removes the entry and tells the service with code 34, passing 1 and 0 along
            // with the track id.
            downloadedMusics.remove(id);

            sendToService(34, 1, 0, id);
        } else if (action.equals("com.netease.music.action.STAR_MUSIC")) {
            long curId = 0;
            MusicInfo cur = getCurrentMusicInfo();
            if (cur != null) {
                curId = cur.getId();
                // A local song with no online id is matched against the starred ids by its match
                // id.
                if (curId <= 0 && cur instanceof LocalMusicInfo) {
                    curId = ((LocalMusicInfo) cur).getMatchId();
                }
                int type = intent.getIntExtra("type", 0);
                ArrayList<Long> ids = (ArrayList<Long>) intent.getSerializableExtra("ids");
                if (curId > 0 && ids.contains(curId)) {
                    // A positive type sends 25 to the service, otherwise 26, and only when the
                    // current song's id is among the starred ids.
                    sendToService(type > 0 ? 25 : 26, 0, 0, null);
                }
            }
        }
    }

    /**
     * Fetches privileges for the given list in one request, assigns each song its privilege by
     * matched id, and refreshes the current song when it is among them. Any failure is swallowed
     * and nothing happens after execution.
     */
    private class PrivilegeLoadTask extends NeteaseAsyncTask<List<MusicInfo>, Void, Void> {
        public PrivilegeLoadTask(Context context) {
            super(context);
        }

        @Override
        protected Void realDoInBackground(List<MusicInfo>... musicList) {
            try {
                LongSparseArray<SongPrivilege> result = ApiClient.getInstance().fetchSongPrivileges(musicList[0]);
                for (MusicInfo musicInfo : musicList[0]) {
                    // Cancellation is checked between songs, so a replaced task stops assigning
                    // privileges part-way through.
                    if (isCancelled()) {
                        return null;
                    }
                    // A song missing from the result keeps its previous sp, as setSp ignores null.
                    SongPrivilege sp = result.get(musicInfo.getMatchedMusicId());
                    musicInfo.setSp(sp);

                    // musicInfo即为当前播放时，需要更新sp
                    if (getCurrentMusicInfo() != null &&
                            getCurrentMusicInfo().getMatchedMusicId() == musicInfo.getMatchedMusicId()
                            && musicInfo.getMatchedMusicId() > 0) {
                        // The current song is refreshed at the current play position, and only for
                        // positive matched ids.
                        notifyMusicChanged(musicInfo, getPlayPosition());
                    }
                }

                return null;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void realOnPostExecute(Void result) {
        }
    }

    @Override
    public void onPlayStateChanged(PlayExtraInfo source, int newPlayerType) {
        // Reset to Long.MAX_VALUE before the parent handles the change; a pending upgrade is
        // cancelled as well.
        lastUpdateTime = Long.MAX_VALUE;

        cancelUpgrade();

        super.onPlayStateChanged(source, newPlayerType);
    }

    @Override
    public Player startPlayList(Serializable content, PlayExtraInfo source, int playMode, int position, int seekPosition, boolean autoPlay) {
        // Same reset and cancel as onPlayStateChanged, done before the parent starts the new list.
        lastUpdateTime = Long.MAX_VALUE;

        cancelUpgrade();

        return super.startPlayList(content, source, playMode, position, seekPosition, autoPlay);
    }

    private void cancelUpgrade() {
        if (upgradeTask != null) {
            upgradeTask.cancel(true);
        }
    }

    /**
     * Cancels any earlier fetch and starts an UpgradeTask for the given id with the type value 2
     * and matchTag. Of the listener's callbacks, only onMusicMatched does anything.
     */
    private void fetchMatchedMusic(long id, final String matchTag) {
        cancelUpgrade();

        upgradeTask = new UpgradeTask(service, new UpgradeListener() {
            @Override
            public void onCheckStart() {

            }

            @Override
            public void onCheckFinished() {

            }

            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadFinished() {

            }

            @Override
            public void onUpgradeStart(Long current, Long upgrade) {

            }

            @Override
            public void onUpgradeDone() {

            }

            @Override
            public void onMusicMatched(long status, MusicInfo musicInfo) {
                // Status -1, a null song or a negative id tells the service with code 19 that no
                // match was found.
                if (status == -1 || musicInfo == null || musicInfo.getId() < 0) {
                    sendToService(19, 0, 0, null);
                } else {
                    // Status 1 copies the matched id, album, artists and name onto the current
                    // song, sends 12 and then 20 to the service, and broadcasts a request for
                    // image and lyric. Other statuses change nothing.
                    if (status == 1) {
                        final MusicInfo curMusic = getCurrentMusicInfo();
                        curMusic.setMatchedMusicId(musicInfo.getMatchedMusicId());
                        curMusic.setAlbum(musicInfo.getAlbum());
                        curMusic.setArtists(musicInfo.getArtists());
                        curMusic.setMusicName(musicInfo.getMusicName());
                        sendToService(12, 0, 0, curMusic);
                        sendToService(20, 0, 0, null);

                        final Context context = NeteaseMusicApplication.getInstance();
                        context.sendBroadcast(new Intent("com.netease.cloudmusic.action.GET_MUSIC_IMAGE_LYRIC"));
                    }
                }

                // The playlist is re-cached through postTask whatever the outcome, so it keeps any
                // fields copied above.
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        cachePlaylist();
                    }
                });
            }
        }, id, 2, matchTag);
        upgradeTask.doExecute();
    }
}
