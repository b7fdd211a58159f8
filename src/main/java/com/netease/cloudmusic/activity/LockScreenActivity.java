/*
 * Shows a full-screen playback screen over the keyguard, with a clock and date, the current
 * track's title, artist and cover, a scrolling lyric line with an optional translation, a
 * stop-timer countdown and play controls. Button taps reach the play service as numbered messages
 * or intents. The service's replies come back through dispatchMessage, which updates the icons and
 * resets or restarts the lyric. Two main-thread handlers poll the clock and the stop timer, while
 * a java.util.Timer runs LyricScrollTask every 50 ms off the main thread and posts each new line
 * back. Work that needs the screen visible starts in onStart and is torn down in onStop, and the
 * lyric listener is unregistered in onDestroy.
 */
package com.netease.cloudmusic.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.CommonLyric;
import com.netease.cloudmusic.meta.CommonLyricLine;
import com.netease.cloudmusic.meta.Lyric;
import com.netease.cloudmusic.meta.LyricInfo;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.ResourceInfo;
import com.netease.cloudmusic.module.floatlyric.FloatLyricManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.ui.ImageSwitcherHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.LyricLoaderManager.LyricLoadListener;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.swipebacklayout.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockScreenActivity extends PlayControlActivity implements com.swipebacklayout.a_2 {
    private ImageSwitcherHelper albumCoverSwitcher;
    private TextView lyricText;
    private TextView translatedLyricText;
    private TextView rawTranslateLyricText;
    private ImageView trashButton;
    private ImageView prevButton;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView praiseButton;
    private ImageView starButton;
    private TextView musicNameText;
    private TextView artistNameText;
    private TextView currentTimeText;
    private TextView dateText;
    private TextView closeDeadtimeText;
    /**
     * The minute and weekday last drawn; timeHandler compares the clock against them so it redraws
     * only when one of them changes.
     */
    private int dayOfWeek;
    private int minute;
    private AnimationDrawable sliderAnimation;
    /**
     * True between onStart and onStop; it gates lyric loading, lyric restarts and starting the
     * slider animation.
     */
    private boolean visible;
    /**
     * lyricTimer and lyricTask are replaced from both the main thread and the timer thread, which
     * is why the methods that swap them lock LockScreenActivity.class.
     */
    private Timer lyricTimer;
    private LyricScrollTask lyricTask;
    /**
     * Per-user lyric offset, in the same units as the playback position, added on each tick
     * together with the lyric's own offset; clearLyric resets it to 0.
     */
    private long lyricOffset = 0;
    private LyricLoadListener lyricListener;
    /**
     * Written by the lyric listener and read by the scroll task's posted runnables to choose the
     * single-line or two-line layout.
     */
    private boolean hasTranslation;
    private com.swipebacklayout.b_2 swipeBackHelper;

    /**
     * Once started by startClockUpdates, it reschedules itself every 9999 ms until onStop removes
     * its messages, so the clock can show a minute change up to about ten seconds late.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message nextMessage = timeHandler.obtainMessage();
            Calendar calendar = Calendar.getInstance();

            if (calendar.get(Calendar.MINUTE) != minute) {
                updateTime();
            }

            if (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
                updateDate();
            }

            sendMessageDelayed(nextMessage, 9999);//9999毫秒后发送下一次
        }
    };

    /**
     * Polls the stop timer once a second while a countdown or a stop-after-track notice is shown;
     * in every other branch it posts nothing, so polling ends there.
     */
    private Handler deadtimeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Pair<Integer, Long> deadTimePair = NeteaseMusicUtils.getStopPlayTimer();
            int remainMillis = deadTimePair.first;
            long setupTime = deadTimePair.second;
            // Remaining time is the configured duration minus the time elapsed since it was set:
            // 600000 set 100000 ms ago gives 500000.
            long delta = remainMillis - (System.currentTimeMillis() - setupTime);

            // Zero means no stop timer is set, so the countdown is hidden and the play icon is
            // resynced with the service.
            if (remainMillis == 0) {
                closeDeadtimeText.setVisibility(View.GONE);
                //关闭定时关闭，恢复锁屏播放控制
                setPlayingState(!PlayService.isPaused());
            } else if (delta <= 0) {
                // The timer has run out: if playback is set to stop after the current track, that
                // notice stays up and polling continues; otherwise the text is hidden.
                if (PlayService.isStopAfterComplete()) {
                    closeDeadtimeText.setText(R.string.stopPlayAfterComplete1);
                    closeDeadtimeText.setVisibility(View.VISIBLE);
                    deadtimeHandler.sendMessageDelayed(deadtimeHandler.obtainMessage(), 1000);
                } else {
                    closeDeadtimeText.setVisibility(View.GONE);
                }
            } else {
                // Minutes and seconds, each padded to two digits: 500000 ms gives 8 and 20, shown
                // as 08:20. The width is only a minimum, so 125 minutes would show as 125:00.
                closeDeadtimeText.setText(String.format("%02d:%02d", (delta / 1000 / 60), (delta / 1000 % 60)));
                closeDeadtimeText.setVisibility(View.VISIBLE);
                deadtimeHandler.sendMessageDelayed(deadtimeHandler.obtainMessage(), 1000);
            }
        }
    };

    /**
     * Starts the screen from any context with a fixed flag set and the play type stored under
     * extra_key_play_type.
     */
    public static void launch(Context context, int playType) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        intent.addFlags(814415876);
        intent.putExtra("extra_key_play_type", playType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The system UI and status bar flags are set before super.onCreate, so the first layout is
        // already full-screen.
        applyFullscreenFlags();

        // These window flags let the activity show over the keyguard and dismiss a keyguard that
        // is not secure.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_screen);

        swipeBackHelper = new com.swipebacklayout.b_2(this);
        swipeBackHelper.a();
        SwipeBackLayout layout = swipeBackHelper.c();
        layout.setEdgeTrackingEnabled(1);
        layout.a(new SwipeBackLayout.a_2() {
            @Override
            public void a(int i, float v) {
                if (i == 0) {
                    com.swipebacklayout.c_2.a(LockScreenActivity.this);
                }
            }

            @Override
            public void a() {

            }

            @Override
            public void a(int i) {
            }
        });

        closeDeadtimeText = (TextView) findViewById(R.id.closeDeadtime);

        final ImageView sliderView = (ImageView) findViewById(R.id.lockSlider);

        // The slider drawable is loaded on the application's global handler and then attached on
        // the UI thread. The isFinishing check drops it if the activity is already closing. The
        // animation starts here only if onStart has already run, because onStart skips it while
        // the field is still null.
        NeteaseMusicApplication.getInstance().getGlobalHandler().post(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.lock_icn_slider);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        sliderView.setBackgroundDrawable(anim);
                        sliderAnimation = anim;

                        if (visible && sliderAnimation != null) {
                            sliderAnimation.start();
                        }
                    }
                });
            }
        });

        currentTimeText = (TextView) findViewById(R.id.lockScreenCurrentTime);
        dateText = (TextView) findViewById(R.id.lockScreenDate);

        ImageSwitcher imageSwitcher = (ImageSwitcher) findViewById(R.id.bigAlbumCover);
        albumCoverSwitcher = new ImageSwitcherHelper(this, imageSwitcher);

        musicNameText = (TextView) findViewById(R.id.musicName);
        artistNameText = (TextView) findViewById(R.id.artistName);
        lyricText = (TextView) findViewById(R.id.lockScreenLyric);
        translatedLyricText = (TextView) findViewById(R.id.translatedLockScreenLyric);
        rawTranslateLyricText = (TextView) findViewById(R.id.rawTranslateLyric);
        trashButton = (ImageView) findViewById(R.id.trashButton);
        Drawable trashImage = NeteaseMusicUtils.createStateDrawable(this, R.drawable.lock_btn_del,
                R.drawable.lock_btn_del_prs, -1, -1);
        trashButton.setImageDrawable(trashImage);

        // Each control logs an event and sends a numbered command through sendMessageToService: 22
        // here, 5 for prev and 4 for next.
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g1615");
                sendMessageToService(22, 0, 0, null);
            }
        });
        prevButton = (ImageView) findViewById(R.id.lockScreenPre);
        Drawable prevImage = NeteaseMusicUtils.createStateDrawable(this, R.drawable.lock_btn_prev,
                R.drawable.lock_btn_prev_prs, -1, R.drawable.lock_btn_prev_dis);
        prevButton.setImageDrawable(prevImage);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g1611");
                sendMessageToService(5, 0, 0, null);
            }
        });

        playButton = (ImageView) findViewById(R.id.lockScreenPlay);
        Drawable playImage = NeteaseMusicUtils.createStateDrawable(this, R.drawable.lock_btn_pause,
                R.drawable.lock_btn_pause_prs, -1, -1);
        playButton.setImageDrawable(playImage);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g1613");
                // The icon is switched at once from the service's current paused flag, without
                // waiting for a reply. A tap on a paused player sends 1 and shows the pause icon;
                // otherwise it sends 6 and shows the play icon.
                if (PlayService.isPaused()) {
                    sendMessageToService(1, 0, 0, null);
                    setPlayingState(true);
                } else {
                    sendMessageToService(6, 0, 0, null);
                    setPlayingState(false);
                }
            }
        });
        nextButton = (ImageView) findViewById(R.id.lockScreenNext);
        Drawable nextImage = NeteaseMusicUtils.createStateDrawable(this, R.drawable.lock_btn_next,
                R.drawable.lock_btn_next_prs, -1, -1);
        nextButton.setImageDrawable(nextImage);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g1612");
                sendMessageToService(4, 0, 0, null);
            }
        });

        praiseButton = (ImageView) findViewById(R.id.praiseButton);
        praiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Program program = LockScreenActivity.this.getCurrentProgram();
                // Acts only when a program is current. The program id goes to PlayService under
                // the music_id extra, with action source 4.
                if (program != null) {
                    LogWriter.logEvent("g1616");
                    Intent intent = new Intent("com.netease.cloudmusic.LIKE_PROGRAM");
                    intent.setComponent(new ComponentName(LockScreenActivity.this, PlayService.class));
                    intent.putExtra("action_source", 4);
                    intent.putExtra("music_id", program.getId());
                    startService(intent);
                }
            }
        });
        starButton = (ImageView) findViewById(R.id.starButton);
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicInfo musicInfo = LockScreenActivity.this.getCurrentMusic();
                LogWriter.logEvent("g1614");
                // Player types 6 and 7 use service command 21. Any other type sends a STAR intent
                // carrying the filtered music id and the cloud song user id.
                if ((NeteaseMusicApplication.getInstance().getPlayerType() == 6)
                        || (NeteaseMusicApplication.getInstance().getPlayerType() == 7)) {
                    sendMessageToService(21, 0, 0, null);
                } else {
                    Intent intent = new Intent("com.netease.cloudmusic.STAR");
                    intent.setComponent(new ComponentName(LockScreenActivity.this, PlayService.class));
                    intent.putExtra("action_source", 4);
                    intent.putExtra("music_id", musicInfo.getFilterMusicId());
                    intent.putExtra("user_id", musicInfo.getCloudSongUserId());
                    startService(intent);
                }
            }
        });

        // This must run before refreshMusicInfo, which decides from button visibility whether to
        // refresh the star and praise icons.
        updateControlsVisibility(getPlayType());
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Service replies are handled here after the base class has processed them.
        super.dispatchMessage(msg);

        switch (msg.what) {

            // A new track is starting: show the playing icon and drop the old lyric, so no stale
            // line stays on screen.
            case 4:
            case 5:
                setPlayingState(true);
                clearLyric();
                break;

            // Drops the lyric, then either reloads the track details or closes the screen when
            // nothing is playing.
            case 51:
                clearLyric();
                if (hasPlayingMusic()) {
                    refreshMusicInfo();
                } else {
                    finish();
                }
                break;

            // Shows the playing icon and, if visible, restarts the lyric timer from a copy of the
            // stopped task.
            case 8:
                setPlayingState(true);
                if (visible) {
                    setLyricTimerRunning(this, true);
                }
                break;

            case 3:
            case 6:
                setPlayingState(false);
                break;

            // 25 shows the starred icon and 26 the unstarred one.
            case 25:
            case 26:
                updateStarButton(msg.what == 25);
                break;

            case 29:
                // Only play type 1 with a ResourceInfo payload updates the praise icon; any other
                // payload is ignored.
                if (getPlayType() == 1) {
                    Object musicInfoObj = msg.obj;
                    if (musicInfoObj instanceof ResourceInfo) {
                        updatePraiseButton(((ResourceInfo) musicInfoObj).isPraised());
                    }
                }
                break;
        }
    }

    /**
     * Type 2 shows prev and star; types 1 and 8 show prev and praise; type 3 hides every control,
     * including play and next; any other type shows star and trash without prev.
     */
    private void updateControlsVisibility(int playerType) {
        switch (playerType) {
            case 2:
                prevButton.setVisibility(View.VISIBLE);
                starButton.setVisibility(View.VISIBLE);
                praiseButton.setVisibility(View.GONE);
                trashButton.setVisibility(View.GONE);
                break;
            case 1:
            case 8:
                prevButton.setVisibility(View.VISIBLE);
                praiseButton.setVisibility(View.VISIBLE);
                starButton.setVisibility(View.GONE);
                trashButton.setVisibility(View.GONE);
                break;
            case 3:
                playButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                starButton.setVisibility(View.GONE);
                praiseButton.setVisibility(View.GONE);
                trashButton.setVisibility(View.GONE);
                break;
            default:
                starButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.GONE);
                trashButton.setVisibility(View.VISIBLE);
                praiseButton.setVisibility(View.GONE);
        }

        // For every type but 3, play and next are shown. Prev is disabled only for type 8, so type
        // 8 shows a visible but disabled prev button.
        if (playerType != 3) {
            playButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            if (playerType == 8) {
                prevButton.setEnabled(false);
            } else {
                prevButton.setEnabled(true);
            }
        }

    }

    /**
     * Syncs the play icon and then, if a track is current, the star and praise icons, the lyric,
     * the cover and the text. Each icon is touched only when its button is visible.
     */
    private void refreshMusicInfo() {
        setPlayingState(!PlayService.isPaused());
        MusicInfo musicInfo = getCurrentMusic();

        if (musicInfo != null) {
            long musicId = musicInfo.getFilterMusicId();
            if (starButton.getVisibility() == View.VISIBLE) {
                // A filtered id of 0 or less disables the star and shows it unstarred; otherwise
                // the icon follows MusicInfo.isStarred.
                if (musicId <= 0) {
                    starButton.setEnabled(false);
                    updateStarButton(false);
                } else {
                    starButton.setEnabled(true);
                    updateStarButton(MusicInfo.isStarred(musicId));
                }
            }

            if (praiseButton.getVisibility() == View.VISIBLE) {
                Program program = getCurrentProgram();
                if (program != null) {
                    updatePraiseButton(program.isLiked());
                }
            }

            // Lyrics are requested only while visible. onStart sets visible before calling this
            // method, so returning to the screen reloads them.
            if (visible) {
                loadLyric(this, musicId, musicInfo.getCloudSongUserId(), musicInfo.isPrivateCloudNotMatchMusic());
            }

            // The cover loads with getDefaultCover as its fallback, and the artist text depends on
            // the play type.
            albumCoverSwitcher.loadCoverImage(getCoverUrl(), getDefaultCover());
            musicNameText.setText(musicInfo.getMusicName());
            artistNameText.setText(musicInfo.getSingerNameAliasIfExist(getPlayType()));
        }
    }

    private String getDefaultCover() {
        return getCoverKey();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // visible is set before refreshMusicInfo so that the lyric load inside it runs; with
        // nothing playing, the screen closes instead.
        visible = true;

        if (!hasPlayingMusic()) {
            finish();
        } else {
            refreshMusicInfo();
            startClockUpdates();
            if (null != sliderAnimation) {
                sliderAnimation.start();
            }
        }
    }

    @Override
    protected void onStop() {
        // Stops everything onStart began: the lyric task and timer, both polling handlers and the
        // slider animation. The lyricTask field itself is kept.
        super.onStop();

        visible = false;
        if (lyricTask != null) {
            lyricTask.cancel();
        }

        if (lyricTimer != null) {
            lyricTimer.cancel();
            lyricTimer = null;
        }
        setLyricTimerRunning(this, false);
        timeHandler.removeCallbacksAndMessages(null);
        deadtimeHandler.removeCallbacksAndMessages(null);

        // The broadcast is sent only while the app is in the background, the screen is on and no
        // floating lyric is already showing.
        if (NeteaseMusicApplication.isAppInBackground()
                && !NeteaseMusicUtils.isScreenOff()
                && !FloatLyricManager.isLyricShowing()) {
            sendBroadcast(new Intent("com.netease.cloudmusic.VISUALKLOATLYRIC"));
        }

        if (null != sliderAnimation) {
            sliderAnimation.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that loadLyric gave to the shared loader.
        if (lyricListener != null) {
            LyricLoaderManager.getInstance().removeListener(lyricListener);
        }
    }

    /**
     * Draws the clock and date at once and then starts both polling loops. The first deadline
     * message is handled straight away rather than after a second.
     */
    private void startClockUpdates() {
        updateTime();
        updateDate();
        timeHandler.sendMessage(timeHandler.obtainMessage());
        deadtimeHandler.sendMessage(deadtimeHandler.obtainMessage());
    }

    /**
     * Caches the weekday for timeHandler and shows the month-day text, a space and the weekday
     * name.
     */
    private void updateDate() {
        dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        String date = DateUtils.formatMonthDay(System.currentTimeMillis()) + " " + DateUtils.getWeekDayName();
        dateText.setText(date);
    }

    /**
     * The hour is not padded but the minute is, so 9 and 5 give 9:05 and 14 and 30 give 14:30. The
     * minute is cached for timeHandler.
     */
    private void updateTime() {
        Calendar calendar = Calendar.getInstance();
        minute = calendar.get(Calendar.MINUTE);

        String time = calendar.get(Calendar.HOUR_OF_DAY) + ":"
                + (minute < 10 ? "0" + minute : minute);
        currentTimeText.setText(time);
    }

    /**
     * Rebuilds the star drawable on each call, using the filled images when starred; the disabled
     * image is the same in both cases.
     */
    private void updateStarButton(boolean isStar) {
        Drawable starImage = NeteaseMusicUtils.createStateDrawable(this,
                isStar ? R.drawable.lock_btn_loved : R.drawable.lock_btn_love,
                isStar ? R.drawable.lock_btn_loved_prs : R.drawable.lock_btn_love_prs,
                -1, R.drawable.lock_btn_love_dis);
        starButton.setImageDrawable(starImage);
    }

    /**
     * The play button's tag records which icon is shown (true for the pause icon), so repeated
     * calls with the same state skip rebuilding the drawable. A null tag always triggers a
     * rebuild. onCreate sets the pause icon without a tag, so the first call here redraws it
     * anyway. The null check on the button allows calls before onCreate looks it up.
     */
    public void setPlayingState(boolean playing) {
        if (playing) {
            if (playButton != null && (playButton.getTag() == null || !(Boolean) (playButton.getTag()))) {
                Drawable playImage = NeteaseMusicUtils.createStateDrawable(this, R.drawable.lock_btn_pause,
                        R.drawable.lock_btn_pause_prs, -1, -1);
                playButton.setImageDrawable(playImage);
                playButton.setTag(true);
            }
        } else {
            if (playButton != null && (playButton.getTag() == null || (Boolean) (playButton.getTag()))) {
                Drawable playImage = NeteaseMusicUtils.createStateDrawable(this, R.drawable.lock_btn_play,
                        R.drawable.lock_btn_play_prs, -1, -1);
                playButton.setImageDrawable(playImage);
                playButton.setTag(false);
            }
        }
    }

    private void updatePraiseButton(boolean isPraise) {
        if (isPraise) {
            Drawable praiseImage = NeteaseMusicUtils.createStateDrawable(this, R.drawable.lock_btn_praised,
                    R.drawable.lock_btn_praised_prs, -1, -1);
            praiseButton.setImageDrawable(praiseImage);
        } else {
            Drawable praiseImage = NeteaseMusicUtils.createStateDrawable(this, R.drawable.lock_btn_praise,
                    R.drawable.lock_btn_praise_prs, -1, -1);
            praiseButton.setImageDrawable(praiseImage);
        }
    }

    /**
     * Requests lyrics only for ids above 0. A single listener is created on first use and reused
     * for every later request. It ignores results whose music id no longer matches the current
     * track, so a late answer for an earlier song does not replace the current lyric.
     */
    private void loadLyric(final Context context, final long musicId, final long userId,
                           final boolean isPrivateCloudNotMatchMusic) {
        if (musicId > 0) {
            if (lyricListener == null) {
                lyricListener = new LyricLoadListener() {
                    @Override
                    public void onLoaded(LyricInfo lyricInfo) {
                        if (lyricInfo == null || getCurrentMusic() == null
                                || lyricInfo.getMusicId() != getCurrentMusic().getFilterMusicId()) {
                            return;
                        }

                        switch (lyricInfo.getLyricInfoType()) {

                            case Lyric_In_Local:
                            case Lyric_Loaded_Or_Update:

                                // Parsing returns a map holding the sentences and an offset. The
                                // translated text is parsed the same way and merged into the main
                                // sentences, so each sentence can give both texts to the scroll
                                // task.
                                HashMap<String, Object> params = Lyric.parseLrc(lyricInfo.getLyric(), musicId, false);

                                ArrayList<CommonLyricLine> sentences = (ArrayList<CommonLyricLine>) params.get("sentences");

                                // A translation counts only when its version is positive and its
                                // text is neither blank nor the literal string null.
                                hasTranslation = lyricInfo.getTranslateVersion() > 0
                                        && !StringUtils.isBlank(lyricInfo.getTranslateLyric())
                                        && !"null".equals(lyricInfo.getTranslateLyric());

                                // With the translation preference on and a translation available,
                                // the two-line views replace the single lyric view.
                                if (AppPreferences.isShowLyricTranslate() && hasTranslation) {
                                    translatedLyricText.setVisibility(View.VISIBLE);
                                    rawTranslateLyricText.setVisibility(View.VISIBLE);
                                    lyricText.setVisibility(View.GONE);
                                    List<CommonLyricLine> translateSentences = (List<CommonLyricLine>) Lyric.parseLrc(lyricInfo
                                            .getTranslateLyric(), musicId, false).get("sentences");
                                    CommonLyric.mergeLyricAndTransLyric(sentences, translateSentences);
                                } else {
                                    translatedLyricText.setVisibility(View.GONE);
                                    rawTranslateLyricText.setVisibility(View.GONE);
                                    lyricText.setVisibility(View.VISIBLE);
                                }

                                long offset = (Long) params.get("offset");
                                // A user offset of -1 is treated as 0.
                                lyricOffset = (lyricInfo.getLyricUserOffset() == -1 ? 0 : lyricInfo
                                        .getLyricUserOffset());
                                // An empty lyric schedules nothing. Otherwise any running timer is
                                // cancelled, and a new task runs every 50 ms after a first delay
                                // of 50 ms.
                                if (sentences.size() > 0) {
                                    synchronized (LockScreenActivity.class) {

                                        if (lyricTimer != null) {
                                            lyricTimer.cancel();
                                        }

                                        lyricTimer = new Timer();
                                        lyricTask = new LyricScrollTask(context, sentences, offset);
                                        lyricTimer.schedule(lyricTask, 50, 50);
                                    }
                                }
                                break;
                            // The lyric is unchanged: the running task is kept and only the user
                            // offset is refreshed, which the task reads on its next tick.
                            case Lyric_Version_Not_Update:
                                lyricOffset = lyricInfo.getLyricUserOffset();
                                break;

                        }
                    }

                    @Override
                    public void onLoadFailed() {

                    }
                };
            }

            LyricLoaderManager.getInstance().loadLyric(musicId, isPrivateCloudNotMatchMusic, userId, lyricListener);
        }
    }

    /**
     * A restart needs an existing task. It schedules a fresh copy on a new Timer, because
     * java.util.Timer rejects a cancelled timer and a task that was already scheduled. Stopping
     * cancels and drops the timer but keeps lyricTask for a later restart. Both the main thread
     * and the task's own run on the timer thread call this method.
     */
    private void setLyricTimerRunning(Context context, boolean running) {
        if (running) {
            synchronized (LockScreenActivity.class) {
                if (lyricTask != null) {
                    if (lyricTimer != null) {
                        lyricTimer.cancel();
                    }

                    lyricTask = lyricTask.copy();
                    lyricTimer = new Timer();
                    lyricTimer.schedule(lyricTask, 50, 50);
                }
            }
        } else {
            synchronized (LockScreenActivity.class) {
                if (lyricTimer != null) {
                    lyricTimer.cancel();
                    lyricTimer = null;
                }
            }
        }
    }

    /**
     * Drops both the timer and the task, so a later restart has nothing to copy until a new lyric
     * loads. The lyric's own offset lives in the task and goes with it. All three lyric views are
     * blanked.
     */
    private void clearLyric() {
        synchronized (LockScreenActivity.class) {
            if (lyricTimer != null) {
                lyricTimer.cancel();
                lyricTimer = null;
            }

            lyricTask = null;
        }

        lyricOffset = 0;
        lyricText.setText("");
        translatedLyricText.setText("");
        rawTranslateLyricText.setText("");

    }

    /**
     * Runs on the timer thread, maps the playback position to a sentence index, and posts a text
     * update to the main thread only when that index changes.
     */
    class LyricScrollTask extends TimerTask {
        private Context context;
        private ArrayList<CommonLyricLine> sentences;
        private long offset = 0;
        /**
         * -1 means nothing is shown yet, so the first valid index is always drawn; a copy starts
         * again at -1 and redraws the current line.
         */
        private int lastSentenceIndex = -1;

        public LyricScrollTask(Context context, ArrayList<CommonLyricLine> sentences, long offset) {
            this.context = context;
            this.sentences = sentences;
            this.offset = offset;
        }

        public LyricScrollTask copy() {
            return new LyricScrollTask(context, sentences, offset);
        }

        @Override
        public void run() {
            if (sentences != null && sentences.size() > 0) {
                // The lookup uses the position plus the lyric's offset plus the user offset: at
                // 30000 with offsets of 500 and -200, it looks up 30300.
                int nowSentenceIndex = CommonLyric.getNowSentenceIndex(
                        PlayService.getCurrentPosition() + offset + lyricOffset, sentences);
                // Nothing more to do until a new sentence is reached
                if (nowSentenceIndex < 0 || lastSentenceIndex == nowSentenceIndex) {
                    return;
                }
                lastSentenceIndex = nowSentenceIndex;
                final String content = sentences.get(nowSentenceIndex).getContent();
                final String translateContent = sentences.get(nowSentenceIndex).getTranslateContent();
                // With a null handler the update is dropped, although lastSentenceIndex has
                // already moved on to the new index.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The preference and hasTranslation are read when the runnable runs,
                            // which matches the view layout the listener chose.
                            if (AppPreferences.isShowLyricTranslate() && hasTranslation) {
                                translatedLyricText.setText(translateContent);
                                rawTranslateLyricText.setText(content);
                            } else {
                                lyricText.setText(content);
                            }

                        }
                    });
                }
            }

            // When playback is paused, the task stops its own timer; a later service message 8
            // restarts it from a copy.
            if (PlayService.isPaused()) {
                setLyricTimerRunning(this.context, false);
            }
        }

    }

    @Override
    protected boolean needToolbar() {
        return false;
    }

    @Override
    protected boolean needPlayBar() {
        return false;
    }

    //状态栏透明，不作为页面的一部分
    private void applyFullscreenFlags() {
        // On KitKat exactly, this hides navigation in sticky immersive mode and makes the status
        // bar translucent.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            final View decorView = getWindow().getDecorView();
            // The flags set here never include SYSTEM_UI_FLAG_FULLSCREEN, so this test passes on
            // every reported change and the flags are reapplied each time.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                }
            });
        }

        // On Lollipop and later, the layout also extends under the status bar, and the bar is
        // drawn by the window and painted transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 0 is the same value as Color.TRANSPARENT, which the listener below uses.
            getWindow().setStatusBarColor(0);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        getWindow().setStatusBarColor(Color.TRANSPARENT);
                    }
                }
            });
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the same flags on a focus change: on KitKat only when focus is gained, and on
        // Lollipop and later on every change.
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.b();
        com.swipebacklayout.c_2.a(this);
    }

    @Override
    public View findViewById(int id) {
        // Returns the activity's own view when it is found. Otherwise, once the helper exists, the
        // helper's lookup result is returned; before that, null comes back.
        View view = super.findViewById(id);
        if (view == null && swipeBackHelper != null) {
            return swipeBackHelper.a(id);
        }
        return view;
    }

    @Override
    public void ac() {

    }
}
