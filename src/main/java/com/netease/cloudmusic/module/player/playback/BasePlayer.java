/*
 * Chooses and prepares the audio source for a playback queue, and keeps process-wide static state
 * about which tracks are stored on disk. The disc cache of streamed files and the map from track
 * id to cached (bitrate, md5) pairs are kept in step by the cache listener's add and remove
 * callbacks, which also broadcast each change. fetchDataSource walks the queue through the
 * subclass move methods and hands each track to prepareDataSource. prepareDataSource tries a
 * downloaded file, then a cached file, then a local file, and last an HTTP stream. initDiscCache
 * must run before the cache is used. createPlayer either reuses the old player when the type is
 * unchanged or builds a new one and registers it as a receiver.
 */
package com.netease.cloudmusic.module.player.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Message;
import android.support.v4.util.Pair;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.player.datasource.FileDataSource;
import com.netease.cloudmusic.module.player.datasource.HttpDataSource;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.AudioMetaReader;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.cache.DiscCache;
import com.netease.cloudmusic.utils.cache.DiscCacheKeyGenerator;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BasePlayer<T> extends BroadcastReceiver implements Player<T> {

    /**
     * Static and null until initDiscCache runs; removeCachedFiles does nothing while it is null.
     */
    public static DiscCache discCache;
    /**
     * Keyed by track id; only the keys are read here, by prepareDataSource and isMusicDownloaded.
     * release clears it.
     */
    public static ConcurrentHashMap<Long, Object[]> downloadedMusics = new ConcurrentHashMap<>();
    /**
     * For each track id, the (bitrate, md5) pairs of encrypted cache files now on disk. onAdded
     * fills it, onRemoved prunes it, and CLEAR_MUSIC_CACHE and release clear it. An id can remain
     * with an empty set, which isCachedTrack and prepareDataSource treat as not cached.
     */
    public static ConcurrentHashMap<Long, Set<Pair<Integer, String>>> cachedQualities
            = new ConcurrentHashMap<>();
    protected PlayService service;
    /**
     * Fixed at construction. Type 1 makes fetchDataSource report error 50 for any unplayable
     * track, and a different type in onPlayStateChanged unregisters this receiver.
     */
    private final int playerType;

    /**
     * Deletes both the audio file and its index file for one id, bitrate and md5 pair, because the
     * two are stored side by side.
     */
    public static void removeCachedFiles(long id, int lastPlayBitrate, String lastPlayMd5) {
        if (discCache != null) {
            discCache.removeFile(new File(AppConstants.getMusicCachePath(id, lastPlayBitrate, lastPlayMd5)), null);
            discCache.removeFile(new File(AppConstants.getMusicCacheIndexPath(id, lastPlayBitrate, lastPlayMd5)), null);
        }
    }

    /**
     * The receiver is not registered here; registration happens in registerReceiver, which
     * createPlayer calls on each new player.
     */
    public BasePlayer(PlayService service, int playerType) {
        this.service = service;
        this.playerType = playerType;
        logTag(getClass().getName() + " on new instance");
        createIntentFilter();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            logTag("--------" + getClass().getName() + "--------onReceive: " + " null action");
            return;
        }

        logTag("--------" + getClass().getName() + "--------onReceive: " + action);

        // Only the in-memory quality map is cleared on this branch; no files are touched.
        if (action.equals("com.netease.cloudmusic.action.CLEAR_MUSIC_CACHE")) {
            cachedQualities.clear();
        } else if (action.equals("com.netease.cloudmusic.action.CLEAR_MUSIC_CACHE_REDUNDANT_FILES")) {

            MusicInfo curMusic = PlayService.getPlayingMusic();
            Set<File> notRemove = null;
            // Keeps the playing track's audio and index file out of the trim so that current
            // playback keeps its data. When there is no matched id above 0, notRemove stays null.
            if (curMusic != null && curMusic.getMatchedMusicId() > 0) {
                notRemove = new HashSet<>();
                notRemove.add(new File(AppConstants.getMusicCachePath(curMusic.getMatchedMusicId(), curMusic.getCurrentBitRate(), curMusic.getCurrentMd5())));
                notRemove.add(new File(AppConstants.getMusicCacheIndexPath(curMusic.getMatchedMusicId(), curMusic.getCurrentBitRate(), curMusic.getCurrentMd5())));
            }
            // Reloads the limit from preferences before trimming, so a limit the user just changed
            // takes effect.
            AppConstants.setMusicCacheSize(AppPreferences.getCacheLimit());
            discCache.trimToSize(AppConstants.musicCacheSize, notRemove);
        }
    }

    protected IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter("com.netease.cloudmusic.action.CLEAR_MUSIC_CACHE");
        filter.addAction("com.netease.cloudmusic.action.CLEAR_MUSIC_CACHE_REDUNDANT_FILES");
        // The onReceive in this class has no branch for this action and ignores it.
        filter.addAction("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE_COMPLETE");
        return filter;
    }

    protected boolean isUiHidden() {
        return service.isUiHidden();
    }

    @Override
    public void registerReceiver() {
        service.registerReceiverSafe(this, createIntentFilter());
    }

    public void unregisterReceiver() {
        service.unregisterReceiverSafe(this);
    }

    public static void initDiscCache() {
        logTag("init sDiscCache");
        // Uses musicCacheSize as it is at call time, and replaces any earlier cache instance.
        BasePlayer.discCache = new DiscCache(new File(AppConstants.MUSIC_CACHE_DIR),
                createKeyGenerator(), AppConstants.musicCacheSize, createCacheListener());
    }

    /**
     * Cache keys are space-separated as "id bitrate matched md5". Token 2 goes through
     * Boolean.valueOf, so only "true" in any letter case picks the matched file name. For example,
     * "123 320000 true abc" maps to getMatchedCacheFileName(123, 320000, "abc"). A key with fewer
     * than four tokens throws ArrayIndexOutOfBoundsException, and a non-numeric id or bitrate
     * throws NumberFormatException.
     */
    private static DiscCacheKeyGenerator createKeyGenerator() {
        return new DiscCacheKeyGenerator() {

            @Override
            public String generate(String key) {
                String[] tokens = key.split(" ");
                boolean matched = Boolean.valueOf(tokens[2]);
                if (matched) {
                    return NeteaseMusicUtils.getMatchedCacheFileName(Long.parseLong(tokens[0]),
                            Integer.parseInt(tokens[1]),
                            tokens[3]);
                }

                return NeteaseMusicUtils.getCacheFileName(Long.parseLong(tokens[0]),
                        Integer.parseInt(tokens[1]),
                        tokens[3]);
            }
        };
    }

    private static DiscCache.DiscCacheListener createCacheListener() {
        return new DiscCache.DiscCacheListener() {

            @Override
            public void onAdded(String key) {
                // Only names that parse as cache files are recorded, and only when the cached file
                // is encrypted. metas holds id, bitrate and md5 in that order.
                if (NeteaseMusicUtils.isCacheFileName(key)) {
                    Object[] metas = NeteaseMusicUtils.parseCacheFileName(key);
                    if (metas != null) {
                        long id = (Long) metas[0];
                        int bitrate = (Integer) metas[1];
                        String md5 = metas[2].toString();
                        boolean encrypted = NeteaseMusicUtils.isCacheEncrypted(id, bitrate, md5, false);

                        if (encrypted) {
                            // Creates the set for this id on its first cached quality.
                            if (!cachedQualities.containsKey(id)) {
                                cachedQualities.put(id, new HashSet<Pair<Integer, String>>());
                            }
                            cachedQualities.get(id).add(Pair.create(bitrate, md5));
                            // Broadcasts after the map is updated, so receivers that query
                            // isCachedTrack see the new state.
                            broadcastCacheChange(true, id, bitrate, md5);
                        }
                    }
                }
            }

            @Override
            public void onRemoved(String key) {
                // Depends on parseCacheFileName returning null for names it cannot parse. The
                // broadcast goes out whenever the id is tracked, even if the pair was not in its
                // set.
                Object[] metas = NeteaseMusicUtils.parseCacheFileName(key);
                if (metas != null) {
                    long id = (Long) metas[0];
                    int bitrate = (Integer) metas[1];
                    String md5 = metas[2].toString();
                    if (cachedQualities.containsKey(id)) {
                        cachedQualities.get(id).remove(Pair.create(bitrate, md5));
                        broadcastCacheChange(false, id, bitrate, md5);
                    }
                }
            }
        };
    }

    private static void broadcastCacheChange(boolean isAdd, long id, int bitrate, String md5) {
        Intent intent = new Intent(isAdd ? "com.netease.cloudmusic.action.MUSIC_CACHE_CHANGEADD"
                : "com.netease.cloudmusic.action.MUSIC_CACHE_CHANGEREMOVE");
        // Receivers read the change from the "trackId", "bitrate" and "md5" extras.
        intent.putExtra("trackId", id);
        intent.putExtra("bitrate", bitrate);
        intent.putExtra("md5", md5);
        NeteaseMusicApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void release() {
        // Saves the position while playback is active, before the receiver and the static maps
        // are cleared.
        if (PlayService.isPlaybackActive()) {
            saveSeekPosition(PlayService.getPlayPosition());
        }

        // The two maps are static, so clearing them here empties them for every player, not only
        // this one.
        unregisterReceiver();
        cachedQualities.clear();
        downloadedMusics.clear();
    }

    protected IDataSource prepareNextDataSource(Boolean next) {
        return fetchDataSource(next);
    }

    /**
     * next == null starts from the current track and, after the first failure, switches to moving
     * forward. true moves forward and false moves back. Each unplayable track adds one to offset.
     * In single-track mode the loop stops at the first failure; otherwise it stops when a move
     * lands back on startIndex. For example, with three tracks, start index 0 and all unplayable:
     * it tries 0, 1 and 2, moves back to 0, tries it again, then breaks.
     */
    protected IDataSource fetchDataSource(Boolean next) {
        IDataSource datasource = null;

        // the targetBitrate we want
        int targetBitrate = getTargetBitrate();
        // Passed to prepareDataSource as exactBitrate. When it is false, the cached path picks the
        // highest cached bitrate and no HTTP source is built.
        boolean useHttp = isOnlinePlayAllowed();

        int offset = 0;
        int startIndex = getCurrentIndex();

        MusicInfo music;
        // while loop to make sure that we can get a datasource
        while (true) {
            if (next == null) {
                music = getCurrentMusic();
            } else if (next) {
                music = moveToNextMusic();
            } else {
                music = moveToPreviousMusic();
            }

            logTag(
                    "index:" + getCurrentIndex() + "music name:" + (music != null ? music.getMusicName() : "null"));

            datasource = prepareDataSource(music, targetBitrate, useHttp);
            if (datasource != null) {
                logTag("get datasource:" + datasource.getMusicInfo().getMusicName());
                if (offset != 0) {
                    // Hint 10 is sent only when the track finally chosen is not the first one
                    // tried.
                    showHint(10);
                }
                return datasource;
            } else {
                if (service.getPlayMode() == NeteaseMusicUtils.PLAY_MODE_SINGLE) {
                    break;
                } else {
                    // Moves that bring the index back to where the search began mean the whole
                    // queue has been tried.
                    if (next != null && getCurrentIndex() == startIndex) {
                        logTag(
                                "index:" + getCurrentIndex() + "music name:" + (music != null ? music.getMusicName() : "null"));
                        break;
                    }
                    offset++;
                    if (next == null) {
                        next = true;
                    }
                }
            }
        }

        // Reached only when no source was found. music is null only if the last move gave no track.
        if (music == null) {
            service.onError(50, 0);
        } else {
            // The failing track is still announced as current, so listeners show it before the
            // error arrives.
            LogWriter.logFailure(true, "", -3,
                    "music can't play:" + (music != null ? music.getId() : 0));
            notifyMusicChanged(music, 0);
            service.notifyPlayInfo();
            if (getPlayerType() != 1) {
                // A paid song that cannot be played online but has valid privilege data gets error
                // 10 with its id; any other failure gets the generic error 50.
                if (!music.canPlayMusicOnline() && music.getSp().isValid() && music.isFeeSong()) {
                    service.onError(10, music.getId());
                } else {
                    service.onError(50, 0);
                }
            } else {
                service.onError(50, 0);
            }
        }

        // Only reached after a break, so this always returns null.
        return datasource;
    }

    @Override
    public IDataSource getNextDataSource() {
        return fetchDataSource(null);
    }

    @Override
    public IDataSource getCurrentDataSource() {
        return createCurrentDataSource();
    }


    @Override
    public IDataSource getDataSourceForBitrate(int targetBitrate) {
        // Neither moves the queue nor falls back to another track; online availability doubles as
        // the exact-bitrate flag.
        return prepareDataSource(getCurrentMusic(), targetBitrate, isOnlinePlayAllowed());
    }

    @Override
    public IDataSource getNextDataSourceByQuality(boolean fromUser) {
        // The end reason is stored before moving, so that onPlayEnd for the outgoing track can log
        // it.
        setEndReason(fromUser);
        return fetchDataSource(true);
    }

    @Override
    public IDataSource getPrevDataSourceByQuality(boolean fromUser) {
        setEndReason(fromUser);
        return fetchDataSource(false);
    }

    protected int getTargetBitrate() {
        return NeteaseMusicUtils.getPreferredBitrate();
    }

    protected boolean isOnlinePlayAllowed() {
        // && binds tighter than ||, so Wi-Fi alone is enough. On mobile, online play must not be
        // disabled and "playPlayListOnlyInWiFI" must be false; that key defaults to true, so
        // mobile play is refused until the user turns it off.
        return NetworkUtils.isWifiConnected() || NetworkUtils.isMobileConnected() &&
                !NeteaseMusicUtils.isOnlinePlayDisabled() &&
                !AppPreferences.getPreferences()
                        .getBoolean("playPlayListOnlyInWiFI", true);
    }

    protected void postTask(Runnable task) {
        service.postToPlayer(task);
    }

    @Override
    public void saveSeekPosition(int curPosition) {
        SharedPreferences sp = service.getSharedPreferences(
                "player_playlist_cache", Context.MODE_PRIVATE);
        // -1 and a null current track both skip the write. The value is "id position index"; for
        // example, track 42 at 15000 with queue index 3 stores "42 15000 3".
        if (curPosition != -1) {
            MusicInfo music = getCurrentMusic();
            if (music != null) {
                String targetToSeek =
                        music.getId() + " " + curPosition + " " + getCurrentIndex();
                DeviceUtils.commitPreferences(
                        sp.edit().putString("currentPosition", targetToSeek));
                logTag("save targetToSeek sp:" + targetToSeek);
            }
        }
    }

    @Override
    public void handleStateChange(int state) {
        switch (state) {
            // Only state 2 saves the position; every other state is ignored.
            case 2:
                saveSeekPosition(PlayService.getPlayPosition());
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 260:
                MusicInfo music = getCurrentMusic();
                // arg1 is the bitrate the user asked for; 0 means there is no request and nothing
                // happens.
                int userBitrate = msg.arg1;
                if (music == null || userBitrate == 0) {
                    break;
                }
                // The loop returns without switching when the cache holds an entry with the
                // current md5 whose bitrate is either the current one, or above 320000 while the
                // current bitrate is 999000. For example, playing 320000 with md5 m, a request for
                // 128000 and a cached (320000, m) keeps the current stream.
                if (userBitrate <= music.getCurrentBitRate() && cachedQualities
                        .containsKey(music.getId())) {
                    for (Pair<Integer, String> item : cachedQualities.get(music.getId())) {
                        if (item.first != music.getCurrentBitRate()
                                && (item.first <= 320000
                                || music.getCurrentBitRate() != 999000)
                                || !item.second
                                .equals(music.getCurrentMd5())) {
                            continue;
                        }
                        logTag(
                                "Quality item.first >= userBitrate : " + item.first
                                        + "Current bit:" + music.getCurrentBitRate()
                                        + " User bit:" + userBitrate);
                        return;
                    }
                }

                // Otherwise the switch happens at the current position when the bitrate differs,
                // or at any bitrate when the player is idle.
                if (userBitrate != music.getCurrentBitRate() || PlayService.isPlayerIdle()) {
                    logTag(
                            "Quality userBitrate != music.getCurrentBitRate(): Current bit:" + music
                            .getCurrentBitRate() + " User bit:" + userBitrate);
                    playAtBitrate(getPlayPosition(), userBitrate);
                }
                break;
        }
    }

    protected IDataSource createCurrentDataSource() {
        // Always passes true for exactBitrate, so an HTTP source is possible whatever the network
        // state.
        return prepareDataSource(getCurrentMusic(), getTargetBitrate(), true);
    }

    // try to find the IDataSource satisfy best with targetBitrate
    protected IDataSource prepareDataSource(MusicInfo music, int targetBitrate, boolean exactBitrate) {
        IDataSource datasource = null;

        if (music == null) {
            logTag("prepareDataSource, music is null return");
            return datasource;
        }

        // Ids of 0 or below skip both download and cache lookup. A downloaded entry wins over the
        // cache, and its path comes from the subclass. isCachedType is later passed to
        // FileDataSource.
        boolean isCachedType = false;
        String path = null;
        if (music.getId() > 0) {
            if (downloadedMusics.containsKey(music.getId())) {
                isCachedType = false;
                path = resolveSourcePath(music, targetBitrate);
                logTag(music.getMusicName() + " download");
            } else if (cachedQualities.containsKey(music.getId()) && cachedQualities
                    .get(music.getId()).size() > 0) {
                isCachedType = true;
                path = findCachedPath(music, targetBitrate, exactBitrate);
                logTag(music.getMusicName() + " cache");
            }
        }

        // A path counts only when it is non-blank and names a non-empty file.
        boolean validCache = StringUtils.isNotBlank(path) && FileUtils.isFileNonEmpty(new File(path));
        boolean validFile = validCache;

        // Falls back to the track's own local file path, then to the local library lookup by id.
        if (!validFile) {
            if (music instanceof LocalMusicInfo) {
                path = ((LocalMusicInfo) music).getFilePath();
                validFile = StringUtils.isNotBlank(path) && FileUtils.isFileNonEmpty(new File(path));
            }
            if (!validFile) {
                path = LocalMusicManager.getInstance().getFileNameById(music.getId());
                validFile = StringUtils.isNotBlank(path) && FileUtils.isFileNonEmpty(new File(path));
            }
        }

        // An unknown bitrate of 0 is read from the file's metadata. If it is still 0 after that,
        // the target chosen by applyBitrate is used.
        if (music.getCurrentBitRate() == 0 && validFile) {
            AudioMetaReader.Meta meta = AudioMetaReader.read(path);
            if (music instanceof LocalMusicInfo) {
                ((LocalMusicInfo) music).setFilePath(path);
            }
            if (meta != null) {
                music.setCurrentBitRate(meta.getBitrate());
                if (music instanceof LocalMusicInfo) {
                    ((LocalMusicInfo) music).setBitrate(meta.getBitrate());
                }
            }

            if (music.getCurrentBitRate() == 0) {
                applyBitrate(music, targetBitrate);
            }
        }

        if (validFile) {
            datasource = FileDataSource.createDecrypted(path, music, isCachedType);
        } else {
            // A stream is built only for a track with a filter id above 0, in exact mode, that may
            // be played online; otherwise the result stays null.
            if (music.getFilterMusicId() > 0 && exactBitrate && music.canPlayMusicOnline()) {
                applyBitrate(music, targetBitrate);

                datasource = HttpDataSource.fromMusicInfo(music);
            }
        }
        logTag(
                "Quality targetBitrate:" + targetBitrate + ">>>>music C B:" + datasource
                + "," + (datasource != null ? datasource.getMusicInfo().getCurrentBitRate() : 0));
        return datasource;
    }

    /**
     * In exact mode the target is first adjusted by applyBitrate. The first cached entry at or
     * above it is then taken, or any entry when the target exceeds the track's maximum play level.
     * HashSet order decides among several such entries. For example, a target of 192000 with
     * cached {128000, 320000} picks 320000. When nothing qualifies, null is returned and the track
     * keeps the adjusted target. Callers reach this only with a non-empty set, so the
     * highest-bitrate branch always finds an md5.
     */
    private String findCachedPath(MusicInfo music, int targetBitrate, boolean exactBitrate) {
        String cachedPath = null;
        if (exactBitrate) {
            applyBitrate(music, targetBitrate);
            for (Pair<Integer, String> cachedMeta : cachedQualities.get(music.getId())) {
                int cachedBitrate = cachedMeta.first;
                if (music.getCurrentBitRate() <= cachedBitrate
                        || music.getSp().getPlayMaxLevel() < music
                        .getCurrentBitRate()) {
                    cachedPath = AppConstants
                            .getMusicCachePath(music.getId(), cachedBitrate, cachedMeta.second);
                    music.setCurrentBitRate(cachedBitrate);
                    music.setCurrentMd5(cachedMeta.second);
                    break;
                }
            }
        } else {
            int maxBitrate = 0;
            String maxMd5 = null;
            for (Pair<Integer, String> cachedMeta : cachedQualities.get(music.getId())) {
                int cachedBitrate = cachedMeta.first;
                if (cachedBitrate > maxBitrate) {
                    maxBitrate = cachedBitrate;
                    maxMd5 = cachedMeta.second;
                }
            }

            cachedPath = AppConstants
                    .getMusicCachePath(music.getId(), maxBitrate, maxMd5);
            music.setCurrentBitRate(maxBitrate);
            music.setCurrentMd5(maxMd5);
        }
        return cachedPath;
    }

    /**
     * With smart bitrate on, mobile always drops to 64000. On Wi-Fi the rate drops to 64000 when
     * the measured download speed is at most bitrate / 8 * 1.5; for 320000 that threshold is
     * 60000. The file size is reset to 0 because it belonged to the previous bitrate.
     */
    private void applyBitrate(MusicInfo music, int targetBitrate) {
        if (music != null) {
            int bitrate = targetBitrate;
            if (NeteaseMusicUtils.isSmartBitrateEnabled()) {
                if (NetworkUtils.isMobileConnected()) {
                    bitrate = 64000;
                }
                if (bitrate != 64000 && NetworkUtils.isWifiConnected() &&
                        service.getDownloadSpeed() <= bitrate / 8 * 1.5) {
                    bitrate = 64000;
                    logTag("prepareBitrate lowestSongFile:"
                            + 64000);
                }
            }
            music.setCurrentBitRate(bitrate);
            music.setCurrentfilesize(0);
        }
    }

    public int getPlayPosition() {
        return PlayService.getPlayPosition();
    }

    /** The current queue item: a song, or a Program for the program list. */
    public abstract T getCurrentItem();

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        onIntentReceived(intent, flags, startId);
    }

    /**
     * An intent sent to the play service, for the player to act on.
     */
    public void onIntentReceived(Intent intent, int flags, int startId) {
    }

    /** Moves the queue to the next track and returns it (see fetchDataSource). */
    public abstract MusicInfo moveToNextMusic();

    /** Moves the queue to the previous track and returns it. */
    public abstract MusicInfo moveToPreviousMusic();

    @Override
    public MusicInfo getNextRadioMusic() {
        return moveToNextMusic();
    }

    @Override
    public MusicInfo getPrefetchMusic() {
        return moveToPreviousMusic();
    }

    /** The song that plays now. */
    public MusicInfo getCurrentMusicInfo() {
        return getCurrentMusic();
    }

    public int getPlayerType() {
        return playerType;
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public void onPlayStateChanged(PlayExtraInfo extraInfo, int newPlayerType) {
        // Clears any pending end reason. The receiver is dropped only when the next player has a
        // different type.
        setEndReason(null);
        if (newPlayerType != getPlayerType()) {
            unregisterReceiver();
        }
    }

    public static int logTag(String message) {
        return PlayService.logTag(message);
    }

    protected void sendToService(int what, int arg1, int arg2, Serializable obj) {
        // These helpers do nothing while service is null.
        if (service != null) {
            service.sendCallbackMessage(what, arg1, arg2, obj);
        }
    }

    protected void notifyMusicChanged(MusicInfo music, int position) {
        if (service != null) {
            service.notifyMusicChanged(music, position);
        }
    }

    protected void showHint(int hintCode) {
        if (service != null) {
            logTag("onHint called:" + hintCode);
            service.sendPlayHint(hintCode);
        }
    }

    protected void postToService(int error) {
        if (service != null) {
            service.onError(error, 0);
        }
    }

    protected abstract String resolveSourcePath(MusicInfo info, int bitrate);

    public static boolean isMusicDownloaded(MusicInfo music) {
        // Looks up by the matched music id, while prepareDataSource looks up by getId.
        return music == null ? false : downloadedMusics.containsKey(music.getMatchedMusicId());
    }

    public static boolean isCachedTrack(long id) {
        // A tracked id with an empty set counts as not cached.
        return cachedQualities != null && cachedQualities.containsKey(id)
                && cachedQualities.get(id).size() > 0;
    }

    public void playCurrent() {
        if (service != null) {
            service.playAtPosition(0);
        }
    }

    public void refreshCurrentPosition() {
        if (service != null) {
            service.seekPlayInfoOther(0, getCurrentIndex());
        }
    }

    public void playAtBitrate(int position, int bitrate) {
        if (service != null) {
            service.seekPlayInfo(position, bitrate);
        }
    }

    public static Player createPlayer(PlayService service, Serializable content,
            PlayExtraInfo extraInfo, int prevType, int newType, int playMode, int position,
            int seekPosition, boolean autoPlay, Player oldPlayer) {
        Player newPlayer;
        // The same type with an existing player reuses it. autoPlay clears its stored end reason,
        // and a car-mode wrapper first leaves car mode and restarts the list on its delegate.
        if (oldPlayer != null && prevType == newType) {
            logTag(oldPlayer.getClass().getName() + " on update");
            if (autoPlay) {
                oldPlayer.setEndReason(null);
            }

            if (oldPlayer instanceof CarModeProxy) {
                ((CarModeProxy) oldPlayer).exitCarMode(true, false);
                ((CarModeProxy) oldPlayer).logCarModeExit();
                newPlayer = ((CarModeProxy) oldPlayer).getDelegate().startPlayList(content, extraInfo,
                        playMode, position, seekPosition, autoPlay);
            } else {
                newPlayer = oldPlayer.startPlayList(content, extraInfo, playMode, position,
                        seekPosition, autoPlay);
            }
        } else {
            // The old player is told about the switch only when autoPlay is set.
            if (oldPlayer != null && autoPlay) {
                logTag(oldPlayer.getClass().getName() + " on switch");
                if (oldPlayer instanceof CarModeProxy) {
                    ((CarModeProxy) oldPlayer).exitCarMode(true, false);
                }
                oldPlayer.onPlayStateChanged(extraInfo, newType);
            }

            switch (newType) {
                case 1:
                    newPlayer = new ProgramPlayList(service, content, extraInfo, newType, playMode,
                            position, seekPosition, autoPlay);
                    break;
                case 6:
                    newPlayer = new FmPlayer(service, newType, autoPlay);
                    break;
                case 7:
                    newPlayer = new SportFmPlayList(service, newType);
                    // Type 7 also announces an empty MusicInfo as the current track.
                    service.notifyMusicChanged(new MusicInfo(), 0);
                    break;
                case 2:
                    newPlayer = new PlayerController(service, content, extraInfo, newType, playMode,
                            position, seekPosition, autoPlay);
                    break;
                // Unknown types return null, and nothing is registered.
                default:
                    newPlayer = null;
                    break;
            }

            if (newPlayer != null) {
                newPlayer.registerReceiver();
            }
        }
        return newPlayer;
    }
}
