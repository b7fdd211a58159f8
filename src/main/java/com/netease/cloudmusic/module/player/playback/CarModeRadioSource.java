/*
 * Plays car mode as a chain of radios, each held as a page of programs loaded in the background,
 * with the head program of the first page as the current one. RadioFetchTask adds up to two radio
 * pages per load, and RadioMoreTask grows the first page with more programs of radioId.
 * getCurrentDataSource and getDataSource choose a program through getMusic, nextMusic and
 * advanceRadio, which drop finished programs or whole radios and start loads when lists run low,
 * returning null when nothing is loaded yet. loadingMore marks a refresh load in flight, and a
 * finished refresh load calls playCurrent. createCacheListener cancels both loaders and sets pages
 * to null, after which CarModeProxy drops this instance.
 */
package com.netease.cloudmusic.module.player.playback;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.ResourceCountTask;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarModeRadioSource extends BasePlayer {

    /**
     * Radio whose programs RadioMoreTask fetches; taken from the first program of the head page
     * when a refresh load finishes or advanceRadio moves on, or 0 if that page is empty.
     */
    private long radioId;
    /**
     * Set only when a refresh load starts; while it is true advanceRadio sends message 139 instead
     * of dropping another radio. Every task callback clears it, refresh or not.
     */
    private boolean loadingMore;
    private Program currentProgram;
    /**
     * Second program of the head page, cached by updateCurrentPrograms for getNextMusic; null when
     * the page holds fewer than two.
     */
    private Program nextProgram;
    private ResourceCountTask songUrlTask;
    private RadioFetchTask radioTask;
    private RadioMoreTask moreTask;
    /**
     * Index 0 is the playing radio, whose program list is consumed from the front; later pages are
     * radios queued behind it. createCacheListener sets it to null.
     */
    private ArrayList<ProgramPage> pages = new ArrayList<ProgramPage>();

    @Override
    public Object getPlayInfo() {
        return createKeyGenerator();
    }

    public CarModeRadioSource(PlayService service, int playerType)
    {
        super(service, playerType);
    }

    /**
     * end maps null to interrupt, true to ui and false to playend; time is the play position in
     * whole seconds, e.g. 125,900 ms gives 125. Nothing is logged before a program is current.
     */
    @Override
    public void onPlayEnd(Boolean byPlayEnded) {
        Program program = getCurrentProgram();
        if (program != null) {
            LogWriter.logWithArgs("play",
                "type", "dj",
                "id", program.getId(),
                "wifi", NetworkUtils.isWifiConnected()?1:0,
                "time", getPlayPosition() / 1000,
                "source", "carmode",
                "sourceId", program.getRadio() != null ? program.getRadio().getRadioId() : 0L,
                "download", isMusicDownloaded(program.getMainSong())?1:0,
                "end", byPlayEnded == null ? "interrupt" : byPlayEnded ? "ui" : "playend",
                "bitrate", program.getMainSong().getCurrentBitRate() / 1000,
                "status", isUiHidden() ? "back" : "front",
                "fee", program.getMainSong().getSp().getFee(),
                "startlogtime", this.service.getLastPlayTime());
        }
    }

    /**
     * A skip ends the current program: it is logged with the skip's reason.
     */
    @Override
    public void setEndReason(Boolean endReason) {
        // A null reason logs nothing here, whereas onPlayEnd would record it as an interrupt.
        if (endReason != null) {
            onPlayEnd(endReason);
        }
    }

    /**
     * Car radio picks its own radios; new content leaves it as it is.
     */
    @Override
    public Player startPlayList(Serializable content, PlayExtraInfo extraInfo, int playMode, int position,
            int seekPosition, boolean autoPlay) {
        return this;
    }

    @Override
    public void handleStateChange(int state) {

    }

    @Override
    public IDataSource getDataSourceAt(int position) {
        return null;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 16:
                Program program = getCurrentProgram();
                // Message 16 starts a ResourceCountTask for the current program unless one is
                // already running for that same program id; an existing task for another program,
                // or one no longer running, is cancelled and replaced.
                if (program != null
                        && (this.songUrlTask == null || this.songUrlTask.getStatus() != AsyncTask.Status.RUNNING || !this.songUrlTask.matchesId(program.getId()))) {
                    if (this.songUrlTask != null)
                        this.songUrlTask.cancel(true);
                    this.songUrlTask = new ResourceCountTask(this.service, program.getId());
                    this.songUrlTask.setProgram(getCurrentProgram());
                    this.songUrlTask.doExecute(new Void[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String resolveSourcePath(MusicInfo music, int bitrate) {
        return null;
    }

    @Override
    public Player createSource(Serializable data,
                                    PlayExtraInfo extraInfo, int playMode,
                                    int position, int seekPosition,
                                    boolean autoPlay) {
        return null;
    }

    /**
     * While programs are loaded, repeated calls return the same head program, since nextMusic
     * reads the head without removing it.
     */
    @Override
    public IDataSource getCurrentDataSource() {
        // The head program is the current one; with none loaded yet, getMusic loads the radios.
        return prepareDataSource(getPrograms().size() > 0 ? nextMusic() : getMusic(false), getTargetBitrate(), isOnlinePlayAllowed());
    }

    /**
     * forward true drops the whole current radio; false drops the head program and takes the next
     * one in the same radio. E.g. programs [A, B] with forward false leave [B] and return B's
     * song.
     */
    @Override
    public IDataSource getDataSource(boolean forward) {
        return prepareDataSource(getMusic(forward), getTargetBitrate(), isOnlinePlayAllowed());
    }

    @Override
    public IDataSource getPreloadDataSource(boolean forward) {
        return null;
    }

    @Override
    public void setPosition(int position) {

    }

    /**
     * Loads the car-mode radios in the background, then in a posted Runnable appends them as
     * pages; with refresh it also picks the first radio and starts playback.
     */
    private class RadioFetchTask extends NeteaseAsyncTask<Void, Void, Void> {

        private ProgramPage radio1Page;
        private ProgramPage radio2Page;
        private boolean refresh;

        public RadioFetchTask(boolean refresh) {
            super(CarModeRadioSource.this.service);
            this.refresh = refresh;
        }

        /**
         * API failures are swallowed and leave radios null, so radio1Page stays null and the
         * callback treats it as no result.
         */
        @Override
        protected Void realDoInBackground(Void... params) {
            HashMap<String, Object> radios = null;

            try {
                radios = ApiClient.getInstance().getCarModeRadios();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (radios != null) {
                List<Program> radio1Programs = (ArrayList<Program>) radios.get("radio1");
                List<Program> radio2Programs = (ArrayList<Program>) radios.get("radio2");

                PageValue page1 = new PageValue();
                PageValue page2 = new PageValue();
                // Each page's counter starts at 3; RadioMoreTask passes it to getRadioPrograms and
                // then adds each batch's size to it.
                page1.setIntValue(3);
                page2.setIntValue(3);

                if (radio1Programs != null) {
                    page1.setHasMore((Boolean) radios.get("radio1More"));
                    radio1Page = new ProgramPage(radio1Programs, page1);
                }
                if (radio2Programs != null) {
                    page2.setHasMore((Boolean) radios.get("radio2More"));
                    radio2Page = new ProgramPage(radio2Programs, page2);
                }
            }

            return null;
        }

        @Override
        protected void realOnPostExecute(Void result) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    loadingMore = false;
                    // pages is null after createCacheListener; a result arriving after that is
                    // dropped.
                    if (pages == null) {
                        return;
                    }

                    // A missing first radio always counts as no result, an empty one only on a
                    // refresh; a non-refresh load with an empty radio1 still appends its page.
                    boolean hasNoResult = (radio1Page == null || (refresh && radio1Page.programs.size() == 0));

                    if (hasNoResult) {
                        // With nothing to play the service gets an empty MusicInfo and action 50,
                        // and current and next programs are recomputed from whatever pages remain.
                        notifyMusicChanged(new MusicInfo(), 0);
                        if (CarModeRadioSource.this.service != null) {
                            CarModeRadioSource.this.service.sendAction(50, 0L);
                        }
                        updateCurrentPrograms();
                    } else {
                        pages.add(radio1Page);
                        if (radio2Page != null) {
                            pages.add(radio2Page);
                        }
                        // Only a refresh load sets radioId and starts playback; the non-refresh
                        // load from advanceRadio just queues radios behind the current one.
                        if (refresh) {
                            radioId = pages.get(0).programs.size() == 0 ? 0 : pages.get(0).programs.get(0).getRadio().getRadioId();

                            playCurrent();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches further programs for radioId using the head page's counter, then in a posted
     * Runnable appends them to whatever page is first at that moment.
     */
    private class RadioMoreTask extends NeteaseAsyncTask<Void, Void, ArrayList<Program>> {

        private boolean refresh;

        public RadioMoreTask(boolean refresh) {
            super(CarModeRadioSource.this.service);
            this.refresh = refresh;
        }

        @Override
        protected ArrayList<Program> realDoInBackground(Void... params) {
            ArrayList<Program> programs = null;
            try {
                programs = (ArrayList<Program>) ApiClient.getInstance().getRadioPrograms(radioId, 3, pages.get(0).pageValue.getIntValue(), false, false, pages.get(0).pageValue);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return programs;
        }

        @Override
        protected void realOnPostExecute(final ArrayList<Program> more) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    loadingMore = false;
                    if (more != null && pages != null && pages.size() != 0) {
                        // An empty refresh batch moves on to the next radio through
                        // getMusic(true). Otherwise the batch is appended and the counter
                        // advanced, e.g. 3 plus a batch of 3 gives 6, and a refresh then restarts
                        // playback on the filled list.
                        if (refresh && more.size() == 0) {
                            getMusic(true);
                        } else {
                            pages.get(0).programs.addAll(more);
                            pages.get(0).pageValue.setIntValue(pages.get(0).pageValue.getIntValue() + more.size());
                            if (refresh) {
                                playCurrent();
                                loadingMore = false;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * One radio's program queue together with its paging state: the fetch counter and the hasMore
     * flag.
     */
    class ProgramPage {
        List<Program> programs;
        PageValue pageValue;

        public ProgramPage(List<Program> programs, PageValue pageValue) {
            this.programs = programs;
            this.pageValue = pageValue;
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void play(PlayExtraInfo extraInfo, int position) {


    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void pause() {

    }

    /**
     * Sets the program's cover and blurred cover URLs on the main song's album before returning
     * the song; getCurrentMusic does the same for currentProgram.
     */
    @Override
    public MusicInfo getNextMusic() {
        if (nextProgram == null) {
            return null;
        }

        MusicInfo music = nextProgram.getMainSong();
        if (music != null) {
            music.getAlbum().setBlurImage(nextProgram.getBlurCoverUrl());
            music.getAlbum().setImage(nextProgram.getCoverUrl());
        }

        return music;
    }

    /**
     * Always 0, since the current program is always the head of the first page.
     */
    @Override
    public int getCurrentIndex() {
        return 0;
    }

    /**
     * Fixed at 8, whatever playerType the constructor received.
     */
    @Override
    public int getPlayType() {
        return 8;
    }

    @Override
    public Object getCurrentItem() {
        return currentProgram;
    }

    @Override
    public MusicInfo getCurrentMusic() {
        if (currentProgram == null) {
            return null;
        }

        MusicInfo music = currentProgram.getMainSong();
        if (music != null) {
            music.getAlbum().setBlurImage(currentProgram.getBlurCoverUrl());
            music.getAlbum().setImage(currentProgram.getCoverUrl());
        }

        return music;
    }

    /**
     * finished true abandons the current radio. false removes the head program first; a radio then
     * left empty with its hasMore flag clear gives way to the next radio, and otherwise nextMusic
     * returns the new head or starts a refresh load.
     */
    public MusicInfo getMusic(boolean finished) {
        MusicInfo music = null;
        if (finished) {
            music = advanceRadio();
        } else {
            List<Program> programs = getPrograms();
            if (programs.size() > 0) {
                programs.remove(0);
            }
            if (programs.size() <= 0 && !hasMorePrograms()) {
                music = advanceRadio();
            } else {
                music = nextMusic();
            }
        }
        return music;
    }

    /**
     * Cancels both loaders and discards pages; the null pages is what the task callbacks check
     * before touching the list.
     */
    public void createCacheListener() {
        if (this.radioTask != null) {
            this.radioTask.cancel(true);
            this.radioTask = null;
        }
        if (this.moreTask != null) {
            this.moreTask.cancel(true);
            this.moreTask = null;
        }

        this.pages.clear();
        this.pages = null;
    }

    /**
     * False with no pages; otherwise the head page's hasMore flag.
     */
    private boolean hasMorePrograms() {
        if (pages == null || pages.size() == 0 ) {
            return false;
        }

        return pages.get(0).pageValue.isHasMore();
    }

    /**
     * With no pages it returns a fresh empty list, so removals on it change nothing; otherwise it
     * returns the head page's own list, which getMusic modifies.
     */
    private List<Program> getPrograms() {
        return pages.size() == 0 ? new ArrayList<Program>() : pages.get(0).programs;
    }

    @Override
    public MusicInfo getPreviousMusic() {
        return null;
    }

    @Override
    public MusicInfo getNextRadioMusic() {
        return null;
    }

    @Override
    public MusicInfo getPrefetchMusic() {
        return null;
    }

    /**
     * Car radio moves between programs through its own data sources; as a queue step it has no
     * track to give.
     */
    @Override
    public MusicInfo moveToNextMusic() {
        return getNextRadioMusic();
    }

    @Override
    public MusicInfo moveToPreviousMusic() {
        return getPrefetchMusic();
    }

    @Override
    public List<MusicInfo> getPlaylist() {
        return null;
    }

    private MusicInfo nextMusic() {
        MusicInfo music = null;
        List<Program> programs = getPrograms();
        Program program;
        // Below 3 programs, more are prefetched while the head still plays. With none left, a
        // refresh load starts and null is returned; the song may arrive later through playCurrent.
        if (programs.size() < 3) {
            if (programs.size() == 0) {
                loadingMore = true;
                startLoadMore(true);
                return music;
            } else {
                // Example: [A, B] with hasMore set requests more programs in the background and
                // still returns A's song at once; without hasMore it just returns A.
                if (hasMorePrograms()) {
                    startLoadMore(false);
                }
                program = programs.get(0);
            }
        } else {
            program = programs.get(0);
        }

        // Only reached with at least one program, so currentProgram becomes the program whose song
        // is returned.
        updateCurrentPrograms();
        music = program != null ? program.getMainSong() : null;
        return music;
    }

    /**
     * While a refresh load is in flight it only sends message 139 and returns null. Otherwise it
     * drops the current radio's page; when no page is left a refresh radio load starts and null is
     * returned.
     */
    private MusicInfo advanceRadio() {
        MusicInfo music = null;

        if (loadingMore) {
            sendRefreshMessage();
            return music;
        }

        if (pages.size() <= 0) {
            loadingMore = true;
            startLoadRadios(true);
            return music;
        }

        pages.remove(0);
        if (pages.size() <= 0) {
            startLoadRadios(true);
            loadingMore = true;
            return music;
        }

        // With one radio left after the drop, a non-refresh load queues more radios behind it
        // before the head program is taken.
        radioId = pages.get(0).programs.size() == 0 ? 0 : pages.get(0).programs.get(0).getRadio().getRadioId();
        if (pages.size() < 2) {
            startLoadRadios(false);
        }

        return nextMusic();
    }

    private void startLoadMore(boolean refresh) {
        this.moreTask = new RadioMoreTask(refresh);
        this.moreTask.doExecute();
    }

    private void startLoadRadios(boolean refresh) {
        // A refresh load cancels a pending program fetch, whose batch would otherwise be appended
        // to whatever page is first when it finishes.
        if (refresh && this.moreTask != null) {
            this.moreTask.cancel(true);
        }

        this.radioTask = new RadioFetchTask(refresh);
        this.radioTask.doExecute();
    }

    /**
     * Sent to the service by advanceRadio in place of starting another load while a refresh is in
     * flight.
     */
    private void sendRefreshMessage() {
        sendToService(139, 0, 0, null);
    }

    /**
     * Caches the first and second programs of the head page, or null where the list is shorter.
     */
    private void updateCurrentPrograms() {
        currentProgram = getPrograms().size() > 0 ? getPrograms().get(0) : null;
        nextProgram = getPrograms().size() > 1 ? getPrograms().get(1) : null;
    }

    @Override
    public void registerReceiver() {

    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {

    }

    public Program getCurrentProgram() {
        return currentProgram;
    }

    /**
     * Returns the current Program, which getPlayInfo here and in CarModeProxy hands out as the
     * play info.
     */
    public Program createKeyGenerator() {
        return getCurrentProgram();
    }
}
