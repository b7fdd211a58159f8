/*
 * Runs a sport radio that plays songs from a MusicQueue refilled by the runner's step speed and
 * the BPM of the last song. Off Wi-Fi, an offline BpmMusicQueue can be staged as pendingSource,
 * and switchToPending swaps it in at the next song change. Each song change reports to the API,
 * ranks the finished song by steps per minute, advances the queue, then either plays or fetches
 * when the queue is empty. handleAction schedules a refill 5 seconds before a song ends and marks
 * a song as heard after 10 seconds. stopRadio gathers the session summary and releases the
 * tracker, queue and network listener.
 */
package com.netease.cloudmusic.module.player.playback;

import android.os.Message;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.virtual.DataForSportRadio;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.SportFmRankInfo;
import com.netease.cloudmusic.module.offline.AsyncMusicQueue;
import com.netease.cloudmusic.module.offline.BpmMusicQueue;
import com.netease.cloudmusic.module.offline.MusicQueue;
import com.netease.cloudmusic.module.offline.OfflineMusicManager;
import com.netease.cloudmusic.module.playqueue.step.StepCounter;
import com.netease.cloudmusic.module.playqueue.step.StepDetectorFactory;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SportFmPlayList extends AbstractRadioPlayList implements MusicQueue.QueueCallback {
    private MusicQueue pendingSource;
    /**
     * Mode 3 is the online mode. Modes 1 and 2 make showRadioToast show an offline toast and then
     * drop back to 3.
     */
    private int radioMode = 3;
    private int pendingRadioMode;
    /**
     * True while a fetch started by onSourceChanged is pending. onLoaded clears it and plays, and
     * onError clears it when the queue is still empty.
     */
    private boolean loading;
    /**
     * Ids of songs heard for at least 10 seconds. recordRank scores only songs in this list.
     */
    private ArrayList<Long> likedSongIds = new ArrayList<Long>();
    /**
     * BPM of the song just left, passed to the queue when fetching more songs.
     */
    private int songBpm;
    private int sourceType = 0;
    private ArrayList<SportFmRankInfo> rankList = new ArrayList<SportFmRankInfo>();
    /**
     * The last speed reported by the step tracker, returned for message 341.
     */
    private int lastPosition = -1;
    private StepCounter fmTracker;
    /**
     * startCount and lastTime form the step baseline for the current song. recordRank and
     * updateRankState reset them at each song boundary.
     */
    private long startTime;
    private int startCount;
    private Long lastTime;
    private NeteaseMusicApplication.NetworkChangeListener networkChangeListener;

    public SportFmPlayList(PlayService playService, int playerType) {
        super(playService, playerType);
        queue = new AsyncMusicQueue(service);
        if (AppPreferences.isSportFMOfflineEnabled()) {
            radioMode = 1;
        }

        // The listener stays registered until stopRadio removes it.
        networkChangeListener = new NeteaseMusicApplication.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(int old, int current) {
                // Asks the page for the offline songs only when offline mode is enabled, the queue
                // is not already offline, and the network leaves Wi-Fi (2).
                if (!(queue instanceof OfflineMusicManager) && AppPreferences.isSportFMOfflineEnabled() && current != 2) {
                    sendToService(413, 0, 0, null);
                }
            }
        };
        NeteaseMusicApplication.getInstance().addNetworkListener(networkChangeListener);
    }

    @Override
    protected void onSourceChanged() {
        // A staged offline queue is applied before checking for songs, so an empty online queue
        // can be replaced by offline songs.
        switchToPending();
        if (queue != null) {
            if (queue.isEmpty()) {
                showRadioToast();
                // The loading flag allows one fetch at a time. Later calls while the queue is
                // still empty only show the toast again.
                if (!loading) {
                    loading = true;
                    fetchSongs(false, this);
                }
            } else {
                playCurrent();
            }
        }
    }

    @Override
    public void handleAction(int state) {
        switch (state) {
            case 1:
                service.removePlayerCallback(refreshRunnable);
                service.removePlayerCallback(recordRunnable);
                break;
            case 2:
                service.removePlayerCallback(refreshRunnable);
                service.removePlayerCallback(recordRunnable);
                break;
            // Example: with a duration of 200000 ms and a position of 60000 ms, totalTime is
            // 195000 and the refill runs 135000 ms later. After 195000 ms no refill is posted.
            // recordRunnable fires 10 seconds after this point, so only from positions under 10
            // seconds.
            case 3:
                if (!queue.isEmpty()) {
                    int onPlayTime = getPlayPosition();
                    // fetch more songs 5 seconds before the current one ends
                    int totalTime = queue.getCurrent().getDuration() - 5000;
                    if (onPlayTime < totalTime) {
                        service.postDelayedToPlayer(refreshRunnable, totalTime - getPlayPosition());
                    }
                    if (onPlayTime < 10000) {
                        service.postDelayedToPlayer(recordRunnable, 10000);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPlayStart(int playedMs, boolean autoPlayNext) {

        // Callbacks for the song being left are cancelled so they don't act on the next song.
        service.removePlayerCallback(refreshRunnable);
        service.removePlayerCallback(recordRunnable);

        final MusicInfo music = queue.getCurrent();
        if (music != null) {
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The played time and the current speed are reported for the song being
                        // left, off the player thread.
                        ApiClient.getInstance().skipSportFmSong(music.getId(), playedMs, music.getAlg(), sourceType, getProgressRate());
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                }
            });
            recordRank();
            // The BPM is read before advance so the next fetch is based on the song just left.
            songBpm = (queue.getCurrent() != null ? queue.getCurrent().getSongBPM() : 0);
            queue.advance();
        }
        switchToPending();
        if (autoPlayNext) {
            // Appends more songs after an automatic move to the next song. onSourceChanged then
            // plays, or fetches if the queue is empty.
            fetchSongs(true, SportFmPlayList.this);
        }

        onSourceChanged();
    }

    @Override
    protected void collectSong(int sourceId) {
        if (queue != null && !queue.isEmpty()) {
            final MusicInfo music = queue.getCurrent();
            final long id = music.getId();
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    PageValue pageValue = new PageValue();
                    try {
                        // The like flag is the opposite of the current star state, so this toggles
                        // it. On a code of 200 the song's playlist membership is updated too.
                        pageValue = ApiClient.getInstance().likeSportFmSong(id, sourceId, music.getAlg(), !MusicInfo.isStarred(id), sourceType, getProgressRate());
                        if (pageValue.getIntValue() == 200) {
                            AddToPlayListActivity.removeMusicFromPlayList(id, pageValue.getLongValue(), MusicInfo.isStarred(id));
                        }
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                    // Sent even when the call throws: the fresh PageValue then supplies the code,
                    // and a null object gives 0.
                    sendToService(370, pageValue.getIntValue(),
                            pageValue.getObject() == null ? 0 : (Integer) pageValue.getObject(), id);
                }
            });
        }
    }

    @Override
    protected void dislikeSong(int sourceId) {
        // Same flow as onPlayStart, but the song is reported as trashed and no refill is appended.
        service.removePlayerCallback(refreshRunnable);
        service.removePlayerCallback(recordRunnable);
        final MusicInfo music = queue.getCurrent();
        if (music != null) {
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiClient.getInstance().trashSportFmSong(music.getId(), sourceId, music.getAlg(), sourceType, getProgressRate());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            recordRank();
            songBpm = (queue.getCurrent() != null ? queue.getCurrent().getSongBPM() : 0);
            queue.advance();
        }

        switchToPending();
        onSourceChanged();
    }

    @Override
    public void onLoaded(final List<MusicInfo> musics) {
        // Plays only when a fetch from onSourceChanged is pending. Appended refills leave playback
        // alone.
        if (loading) {
            loading = false;
            playCurrent();
        }
    }

    public void onError() {
        // Only an empty queue counts as a failure. The service gets an empty song and message 50,
        // and loading is cleared so the next change can fetch again.
        if (queue.isEmpty()) {
            notifyMusicChanged(new MusicInfo(), 0);
            postToService(50);
            loading = false;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // After stopRadio sets queue to null, every message here is ignored.
        if (queue != null) {
            switch (msg.what) {
                case 134:
                    sendToService(134, getLikedSongs().size(), 0, null);
                    break;
                case 341:
                    sendToService(380, lastPosition, msg.arg1, null);
                    break;
                case 350:
                    updateRankState();
                    break;
                case 360:
                    stopRadio();
                    break;
                case 340:
                    startRankTracking();
                    break;
                case 412:
                    sendToService(412, 0, 0, queue instanceof OfflineMusicManager);
                    break;
                case 413:
                    // An arg1 of 0 makes the offline queue high priority, which stages mode 2
                    // instead of 3.
                    boolean highPriority = msg.arg1 == 0;
                    DataForSportRadio data = (DataForSportRadio) msg.obj;
                    setOfflineSource(data.getOfflineMusics(), highPriority);
                    break;
            }
        }
    }

    private void startRankTracking() {
        // Tracking starts once, while no tracker exists.
        if (fmTracker == null) {
            fmTracker = StepDetectorFactory.createDetector(service);
            startTime = System.currentTimeMillis();
            // Until the detector's first steps set the baseline (350), songs are measured from here.
            lastTime = startTime;

            fmTracker.setListener(new StepCounter.StepListener() {
                @Override
                public void onStart() {
                    if (fmTracker != null) {
                        // When steps begin, message 350 arrives 3 seconds later and resets the
                        // step baseline through updateRankState.
                        service.sendDelayedMessage(350, 3000);
                    }
                }

                @Override
                public void onSpeed(int speed) {
                    sendToService(380, speed, 0, null);
                    lastPosition = speed;
                }
            });
            fmTracker.start();
        }
    }

    public void updateRankState() {
        if (fmTracker != null) {
            // The step baseline is taken from now and the current step count before
            // onSourceChanged runs.
            lastTime = System.currentTimeMillis();
            startCount = fmTracker.getSteps();
            onSourceChanged();
        }
    }

    private void showRadioToast() {
        if (radioMode == 3) {
            sendToService(411, R.string.radioWaitingToast, 0, null);
        } else {
            // Mode 1 shows the offline toast only off Wi-Fi. Modes 1 and 2 each fall back to 3
            // after their offline toast, so they show it only once.
            if (radioMode == 1) {
                if (NetworkUtils.isWifiConnected()) {
                    sendToService(411, R.string.radioWaitingToast, 0, null);
                } else {
                    sendToService(411, R.string.sportFmOfflineToast2, 0, null);
                    radioMode = 3;
                }
            } else if (radioMode == 2) {
                sendToService(411, R.string.sportFmOfflineToast1, 0, null);
                radioMode = 3;
            }
        }
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchSongs(false, SportFmPlayList.this);
        }
    };

    private void fetchSongs(boolean append, MusicQueue.QueueCallback callback) {
        int progress = getProgressRate();
        queue.update(append, songBpm, progress, callback);
    }

    private void setOfflineSource(List<LocalMusicInfo> musics, boolean offlineMode) {
        // Nothing is staged for an empty list or while on Wi-Fi. The staged queue replaces the
        // current one only at the next switchToPending.
        if (musics.size() > 0 && !NetworkUtils.isWifiConnected()) {
            pendingSource = new BpmMusicQueue(musics);
            if (offlineMode) {
                pendingRadioMode = 2;
            } else {
                pendingRadioMode = 3;
            }
        }
    }

    private void switchToPending() {
        if (pendingSource != null) {
            // The outgoing queue's current song is ranked before the swap, because queue changes
            // on the next line.
            recordRank();
            queue = pendingSource;
            pendingSource = null;
            radioMode = pendingRadioMode;
            sendToService(412, 0, 0, true);
            if (radioMode == 3) {
                // Mode 3 shows offline toast 1 here. showRadioToast then stays on the waiting
                // toast.
                sendToService(411, R.string.sportFmOfflineToast1, 0, null);
            }
        }
    }

    // Ranks the finished song by the steps per minute taken while it played.
    private void recordRank() {
        if (likedSongIds.size() != 0) {
            long currentTime = System.currentTimeMillis();
            // Example: 180 steps over 60000 ms give 180 * 1000 * 60 / 60000 = 180 steps per
            // minute. Only songs in likedSongIds are added. After sorting, the eleventh entry is
            // dropped so at most 10 stay, and the baseline resets whether or not the song was
            // ranked.
            int currentCount = getCurrentCount();
            MusicInfo music = queue.getCurrent();
            if (likedSongIds != null && music != null && likedSongIds.contains(music.getId())) {
                int stepsPerMinute = (int) ((currentCount - startCount) * 1000.0F * 60.0F / (currentTime - lastTime));
                rankList.add(new SportFmRankInfo(music.getMusicName(), music.getSingerName(), stepsPerMinute));
                Collections.sort(rankList);
                if (rankList.size() > 10) {
                    rankList.remove(10);
                }
            }
            lastTime = currentTime;
            startCount = currentCount;
        }
    }

    private int getCurrentCount() {
        if (fmTracker != null) {
            return fmTracker.getSteps();
        }
        return 0;
    }

    private int getProgressRate() {
        if (fmTracker != null) {
            // The tracker's speed is truncated to an int, and 0 is used without a tracker.
            return (int) fmTracker.getSpeed();
        }
        return 0;
    }

    private ArrayList<Long> getLikedSongs() {
        return likedSongIds;
    }

    private long getStartTime() {
        return startTime;
    }

    // Remembers songs that have been played for at least 10 seconds.
    private final Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            long id = queue.getCurrent().getId();
            // Each id is added once, however many times the song plays.
            if (!likedSongIds.contains(id)) {
                likedSongIds.add(id);
            }
        }
    };


    private void stopRadio() {
        // The last song is ranked and the summary is built before the tracker stops and the lists
        // are cleared, since both read the step count and liked ids.
        recordRank();
        NeteaseMusicUtils.cancelNotification(-1004);
        DataForSportRadio data = new DataForSportRadio(getCurrentCount(), getStartTime(), new ArrayList<Long>(getLikedSongs()), rankList);
        stopPlayback();
        sendToService(360, 0, 0, data);

        if (fmTracker != null) {
            fmTracker.stop();
            fmTracker = null;
        }
        likedSongIds.clear();
        rankList.clear();
        rankList = null;
        lastPosition = 0;
        // The queue is set to null after release, which makes handleMessage ignore later messages.
        if (queue != null) {
            queue.release();
            queue = null;
        }
        if (networkChangeListener != null) {
            NeteaseMusicApplication.getInstance().removeNetworkListener(networkChangeListener);
        }
    }
}
