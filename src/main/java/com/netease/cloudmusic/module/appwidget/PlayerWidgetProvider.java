/*
 * Drives a home-screen music player widget in three layouts, chosen by each subclass through
 * getWidgetType as 1, 2 or 4. dispatchAction takes player events, and each handler builds a fresh
 * RemoteViews with createViews, sets only what it changes, rebinds every click PendingIntent and
 * sends the result through pushUpdate as a partial or a full update. Static volatile fields hold
 * the current track's ids, which every subclass shares; the click intents, like events and star
 * broadcasts read them. For layout 4, lyrics from LyricLoaderManager feed a static Timer that runs
 * LyricScrollTask every 50 ms, pauses and resumes with playback, and is torn down whenever the
 * lyric area is hidden. Cover art is fetched asynchronously through Fresco, and its result is
 * applied on the Handler passed into dispatchAction.
 */
package com.netease.cloudmusic.module.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.facebook.common.executors.HandlerExecutorServiceImpl;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.CommonLyric;
import com.netease.cloudmusic.meta.CommonLyricLine;
import com.netease.cloudmusic.meta.Lyric;
import com.netease.cloudmusic.meta.LyricInfo;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.ImageUtils;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.xjy.android.image.callback.BitmapLoadCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply only getWidgetType, and every layout, icon, preference key and button choice
 * branches on it. A value other than 1, 2 or 4 leaves buildViews with layout 0.
 */
public abstract class PlayerWidgetProvider extends AppWidgetProvider {
    /**
     * Star target of the current track, as a filtered music id. It is 0 for player types 1 and 8
     * and after resetWidget, and every star check requires it to be above 0.
     */
    private static volatile long starMusicId;
    private static volatile long cloudUserId;
    /**
     * Program id for player types 1 and 8, otherwise 0. Like events for actions 16 and 29 apply
     * only when their id matches it.
     */
    private static volatile long likeMusicId;
    private static volatile boolean privateCloudFlag;
    /**
     * Both the timer and the task are written only under the PlayerWidgetProvider.class lock.
     * lyricTask survives a pause so that setLyricTimer(true) can copy it and schedule it again.
     */
    private static Timer lyricTimer;
    private static LyricScrollTask lyricTask;

    /**
     * Five skin backgrounds. onReceive cycles the stored index modulo 5, so it always stays a
     * valid index into this array.
     */
    private static int[] backgroundResIds = {R.drawable.widget_bg_1, R.drawable.widget_bg_2,
            R.drawable.widget_bg_3, R.drawable.widget_bg_4, R.drawable.widget_bg_5};
    private static final int coverSize = NeteaseMusicApplication.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.widgetCoverSize);
    private static final int coverSizeSmall = NeteaseMusicApplication.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.widgetCoverSize2);

    /**
     * Cover fetch held by this instance. It is closed before a new fetch starts and again in
     * onDeleted.
     */
    private DataSource coverDataSource;
    /**
     * User lyric offset, added to the play position together with the file offset in
     * LyricScrollTask.run. stopLyricTimer resets it to 0.
     */
    private static volatile long lyricOffset = 0L;

    /**
     * Created lazily by startLyricSync and then reused for later lyric loads on this instance.
     */
    private LyricLoaderManager.LyricLoadListener lyricCallback = null;

    /**
     * Entry point for player events. arg1 and arg2 are read only by actions 9 (play mode) and 50
     * (position, duration), and arg3 only by actions 16 and 29. handler carries the cover-art
     * callback in refreshWidget. Action codes that are not listed fall through and do nothing.
     */
    public void dispatchAction(Context context, int action, int arg1,
            int arg2,
            Bundle arg3, Handler handler) {
        // Returns early when no widget of this concrete subclass is placed, so no RemoteViews are
        // built for nothing.
        if (context == null || !hasWidgetInstances(context)) {
            return;
        }
        switch (action) {
            case -1004:
                resetWidget(context);
                break;
            case -1003:
            case -1002:
            case -1001:
            case 12: {
                refreshWidget(context, handler);
                // onReceive handles this action by running updateMusicState again for the current
                // track.
                context.sendBroadcast(new Intent("com.netease.cloudmusic.change_widget_musicinfo_action"));
                break;
            }
            case 3:
                resetProgress(context);
                break;
            case 6:
                showPaused(context);
                break;
            case 8:
                showPlaying(context);
                break;
            case 9:
                updatePlayMode(context, arg1);
                break;
            case 16:
            case 29: {
                // A like event without a Bundle is dropped; otherwise only the bundle whose id
                // equals likeMusicId updates the button. With no "id" key the default of -1 is
                // compared, which never matches the 0 stored when no program is playing.
                if (arg3 == null) {
                    return;
                }
                long id = arg3.getLong("id", -1);
                if (id == likeMusicId) {
                    updateLikeState(context, arg3.getBoolean("isLiked"));
                }
                break;
            }
            case 50:
                updateProgress(context, arg1, arg2);
                break;
            case 100:
                onPlayStopped(context);
                break;
        }
    }

    /**
     * A null musicInfo leaves the previous ids untouched. Player types 1 and 8 take the program
     * path and zero the star id, so star broadcasts and star extras carry nothing. Every other
     * type zeroes likeMusicId.
     */
    private void updateMusicState(MusicInfo musicInfo) {
        if (musicInfo != null) {
            int playerType = PlayService.getPlayerType();
            if (playerType == 1 || playerType == 8) {
                starMusicId = 0;
                likeMusicId = PlayService.getPlayingProgram() != null ? PlayService.getPlayingProgram().getId() : 0L;
                cloudUserId = 0;
                privateCloudFlag = false;
            } else {
                starMusicId = musicInfo.getFilterMusicId();
                likeMusicId = 0L;
                cloudUserId = musicInfo.getCloudSongUserId();
                privateCloudFlag = musicInfo.isPrivateCloudNotMatchMusic();
            }
        }
    }

    /**
     * Full rebuild. It picks the icon set, switching to the widget4 drawables for layout 4, and
     * sends a full update (isResume false) that replaces the whole layout. It then starts the
     * cover fetch, whose callback applies a partial update. With no current track, only the click
     * intents are bound onto a fresh layout.
     */
    private void refreshWidget(final Context context, Handler callbackHandler) {
        final RemoteViews views = createViews(context);
        final MusicInfo musicInfo = PlayService.getCurrentMusicInfo();
        if (musicInfo != null) {
            final int playerType = PlayService.getPlayerType();
            int playIcon = R.drawable.widget_play_selector;
            int pauseIcon = R.drawable.widget_pause_selector;
            int starIcon = R.drawable.widget_star_selector;
            int unstarIcon = R.drawable.widget_unstar_selector;
            int likeIcon = R.drawable.desk_love_dis;
            String title = musicInfo.getMusicAndSingerName();
            // Default thumbnail edge length. Layout 4 switches to the large size, and both cover
            // URLs are built from this value.
            int size = AppConstants.WIDGET_COVER_SIZE;
            int disabledPre = R.drawable.desk_pre_dis;
            int pre = R.drawable.widget_pre_selector;
            int type = getWidgetType();

            // Must run before startLyricSync and the star icon choice below, because both read the
            // static ids it sets.
            updateMusicState(musicInfo);
            // Layout 1 has no time text, play mode or trash controls, so they are set only for
            // layouts 2 and 4.
            if (type != 1) {
                setTimeText(views, PlayService.getPlayPosition(), musicInfo.getDuration());

                // Player types 6 and 7 show the trash button in place of the play-mode button.
                if (playerType != 6 && playerType != 7) {
                    views.setViewVisibility(R.id.widgetPlayMode, View.VISIBLE);
                    views.setViewVisibility(R.id.widgetTrash, View.GONE);
                    setPlayModeIcon(views, NeteaseMusicUtils.getPlayModeByType(playerType), playerType);
                } else {
                    views.setViewVisibility(R.id.widgetPlayMode, View.GONE);
                    views.setViewVisibility(R.id.widgetTrash, View.VISIBLE);
                }

                if (type == 2) {
                    title = musicInfo.getMusicNameAndTransNames(null, false).toString();
                    views.setTextViewText(R.id.widgetTextSub, musicInfo.getSingerNameAliasIfExist(playerType));
                } else if (type == 4) {
                    size = AppConstants.WIDGET_LARGE_COVER_SIZE;
                    // Layout 4 hides the lyric area and loads lyrics for the new track before the
                    // full update below is sent.
                    startLyricSync(context, starMusicId, cloudUserId, privateCloudFlag);
                    playIcon = R.drawable.widget4_play_selector;
                    pauseIcon = R.drawable.widget4_pause_selector;
                    starIcon = R.drawable.widget4_star_selector;
                    unstarIcon = R.drawable.widget4_unstar_selector;
                    likeIcon = R.drawable.desk2_btn_love_dis;
                    disabledPre = R.drawable.desk2_pre_dis;
                    pre = R.drawable.widget4_pre_selector;
                }
            }
            views.setTextViewText(R.id.widgetText, title);
            views.setProgressBar(R.id.widgetProgress, musicInfo.getDuration(),
                    PlayService.getPlayPosition(), false);
            // Playback state 6 shows the play icon; every other state shows the pause icon.
            // LyricScrollTask also stops its timer in state 6.
            if ((PlayService.getPlaybackState() == 6)) {
                views.setImageViewResource(R.id.widgetPlay, playIcon);
            } else {
                views.setImageViewResource(R.id.widgetPlay, pauseIcon);
            }

            // Player types 6, 7 and 8 get the disabled previous icon. The previous click intent is
            // still bound for them.
            if (playerType == 6 || playerType == 7 || playerType == 8) {
                views.setImageViewResource(R.id.widgetPre, disabledPre);
            } else {
                views.setImageViewResource(R.id.widgetPre, pre);
            }

            // Player types 1 and 8 swap the star button for the like button, whose image comes
            // from the playing program's liked flag.
            if (playerType == 1 || playerType == 8) {
                views.setViewVisibility(R.id.widgetStar, View.GONE);
                views.setViewVisibility(R.id.widgetLike, View.VISIBLE);

                if (PlayService.getPlayingProgram() != null && PlayService.getPlayingProgram().isLiked()) {
                    views.setImageViewResource(R.id.widgetLike, R.drawable.widget2_liked_selector);
                } else {
                    views.setImageViewResource(R.id.widgetLike, R.drawable.widget2_like_selector);
                }
            } else {
                views.setViewVisibility(R.id.widgetStar, View.VISIBLE);
                views.setViewVisibility(R.id.widgetLike, View.GONE);

                // A star id of 0 or below shows the inactive love icon in place of either star
                // state.
                if (starMusicId > 0) {
                    if (Profile.isMyStarMusic(starMusicId)) {
                        views.setImageViewResource(R.id.widgetStar, unstarIcon);
                    } else {
                        views.setImageViewResource(R.id.widgetStar, starIcon);
                    }
                } else {
                    views.setImageViewResource(R.id.widgetStar, likeIcon);
                }
            }

            bindClickIntents(context, views);
            pushUpdate(context, views, false);

            // Closes the previous fetch so this instance holds only the request for the current
            // track.
            if (coverDataSource != null) {
                coverDataSource.close();
            }
            // Tries the local album cover first and the remote one second, both thumbnailed to
            // size by size. The callback runs through an executor built on callbackHandler, so it
            // runs on that handler's thread.
            coverDataSource = FrescoImageHelper.fetchFirstAvailableDataSource(ImageUrlUtils.getThumbnailUrlNoQuality(musicInfo.getLocalAlbumCoverUrl(), size, size),
                    ImageUrlUtils.getThumbnailUrlNoQuality(musicInfo.getAlbumCoverUrl(), size, size), new BitmapLoadCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                            // Builds fresh views that carry only the cover and the intents.
                            // Because the push is partial, the text and icons from the earlier
                            // full update stay in place.
                            RemoteViews cr = createViews(context);

                            // A null or zero-sized bitmap falls back to the default cover for this
                            // layout.
                            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                                cr.setImageViewResource(R.id.widgetCover, getDefaultCoverRes());
                            } else {
                                // 4x4模式，需要倒影作为背景
                                if (type == 4) {
                                    try {
                                        // The reflection is sized to a fifth of the height; a 300
                                        // px tall cover passes 60. On OutOfMemoryError the
                                        // unmirrored bitmap is used.
                                        bitmap = ImageUtils.mirrorAppend(bitmap, bitmap.getHeight() / 5);
                                    } catch (OutOfMemoryError e) {
                                        // ignore
                                    }
                                }
                                // RemoteViews bitmaps are sent across processes, so the bitmap is
                                // scaled down to stay within WIDGET_BITMAP_MAX_BYTES.
                                cr.setImageViewBitmap(R.id.widgetCover, ImageUtils.scaleToByteSize(bitmap, AppConstants.WIDGET_BITMAP_MAX_BYTES));
                            }
                            bindClickIntents(context, cr);
                            pushUpdate(context, cr, true);
                        }

                        @Override
                        public void onFailure(String errorMessage, Throwable throwable) {
                            RemoteViews cr = createViews(context);
                            cr.setImageViewResource(R.id.widgetCover, getDefaultCoverRes());
                            bindClickIntents(context, cr);
                            pushUpdate(context, cr, true);
                        }
                    }, new HandlerExecutorServiceImpl(callbackHandler)
            );
        } else {
            bindClickIntents(context, views);
            pushUpdate(context, views, false);
        }
    }

    /**
     * Layout 4 shows a transparent cover; the others show the app's default artwork.
     */
    private int getDefaultCoverRes() {
        return getWidgetType() == 4 ? android.R.color.transparent : R.drawable.app_widget_default;
    }

    /**
     * Receives position and duration from action 50. It updates the bar and, except on layout 1,
     * the time text, as a partial update.
     */
    private void updateProgress(Context context, int playService_ProgressEvent, int musicInfo_Duration) {
        RemoteViews views = createViews(context);
        setProgress(views, playService_ProgressEvent, musicInfo_Duration);
        if (getWidgetType() != 1) {
            setTimeText(views, playService_ProgressEvent, musicInfo_Duration);
        }

        bindClickIntents(context, views);
        pushUpdate(context, views, true);
    }

    private void showPaused(Context context) {
        RemoteViews views = createViews(context);

        // Layout 4 also cancels the lyric timer but keeps lyricTask, so resuming can carry on with
        // the same lyrics.
        setPlayIcon(views, false);
        if (getWidgetType() == 4) {
            setLyricTimer(context, false);
        }

        bindClickIntents(context, views);
        pushUpdate(context, views, true);
    }

    private void showPlaying(Context context) {
        RemoteViews views = createViews(context);

        // Layout 4 schedules a copy of the kept lyricTask again; if lyrics were never loaded,
        // nothing runs.
        setPlayIcon(views, true);
        if (getWidgetType() == 4) {
            setLyricTimer(context, true);
        }

        bindClickIntents(context, views);
        pushUpdate(context, views, true);
    }

    private void resetProgress(Context context) {
        RemoteViews views = createViews(context);
        setPlayIcon(views, false);
        // Empties the bar as 0 out of 100. On layout 4, hiding the lyrics also discards the lyric
        // task and offset through stopLyricTimer.
        setProgress(views, 0, 100);

        if (getWidgetType() == 4) {
            setLyricVisible(views, false);
        }

        bindClickIntents(context, views);
        pushUpdate(context, views, true);
    }

    /**
     * Same as resetProgress except that the progress bar keeps its value.
     */
    private void onPlayStopped(Context context) {
        RemoteViews views = createViews(context);
        setPlayIcon(views, false);
        if (getWidgetType() == 4) {
            setLyricVisible(views, false);
        }

        bindClickIntents(context, views);
        pushUpdate(context, views, true);
    }


    private void updatePlayMode(Context context, int playService_playMode) {
        RemoteViews views = createViews(context);
        // The current player type is passed along with the mode taken from arg1 of action 9.
        setPlayModeIcon(views, playService_playMode, PlayService.getPlayerType());

        bindClickIntents(context, views);
        pushUpdate(context, views, true);
    }
    /**
     * Changes only the like image; the like button's visibility stays as refreshWidget left it.
     */
    private void updateLikeState(Context context, boolean liked) {
        RemoteViews views = createViews(context);

        if (liked) {
            views.setImageViewResource(R.id.widgetLike, R.drawable.widget2_liked_selector);
        } else {
            views.setImageViewResource(R.id.widgetLike, R.drawable.widget2_like_selector);
        }

        bindClickIntents(context, views);
        pushUpdate(context, views, true);
    }

    /**
     * Puts the widget back in its idle state with a full update that replaces everything shown.
     * Only starMusicId is cleared here; likeMusicId and cloudUserId keep their values.
     */
    private void resetWidget(Context context) {
        starMusicId = 0; // 设置当前播放的歌曲号，方便区分回调是否更新喜欢UI

        RemoteViews views = createViews(context);
        int starRes = R.drawable.desk_love;
        int playRes = R.drawable.widget_play_selector;
        int coverRes = R.drawable.app_widget_default;

        int type = getWidgetType();
        // Layout 1 has no time text. Layout 2 also blanks its subtitle, and layout 4 uses its own
        // icons, a transparent cover and hidden lyrics.
        if (type != 1) {
            views.setTextViewText(R.id.widgetCurrentTime, "");
            if (type == 2) {
                views.setTextViewText(R.id.widgetTextSub, "");
            } else if (type == 4) {
                playRes = R.drawable.widget4_play_selector;
                starRes = R.drawable.desk2_btn_love;
                coverRes = android.R.color.transparent;
                setLyricVisible(views, false);
            }
        }
        views.setImageViewResource(R.id.widgetCover, coverRes);
        views.setTextViewText(R.id.widgetText, context.getString(R.string.appName));
        views.setProgressBar(R.id.widgetProgress, 100, 0, false);
        views.setImageViewResource(R.id.widgetPlay, playRes);
        views.setImageViewResource(R.id.widgetStar, starRes);

        bindClickIntents(context, views);
        pushUpdate(context, views, false);
    }

    /**
     * Clamps progress to the duration: progress 250 with duration 200 draws 200 out of 200. A
     * duration of 0 gives an empty bar for any progress of 0 or more.
     */
    private void setProgress(RemoteViews views, int progress,
            int duration) {
        views.setProgressBar(R.id.widgetProgress, duration, progress > duration ? duration
                : progress, false);
    }

    /**
     * While playing, the button shows the pause icon, and while paused the play icon; layout 4
     * uses its own pair.
     */
    private void setPlayIcon(RemoteViews views, boolean isPlaying) {
        int playIconId = R.drawable.widget_play_selector;
        int pauseIconId = R.drawable.widget_pause_selector;

        if (getWidgetType() == 4) {
            playIconId = R.drawable.widget4_play_selector;
            pauseIconId = R.drawable.widget4_pause_selector;
        }

        if (isPlaying) {
            views.setImageViewResource(R.id.widgetPlay, pauseIconId);
        } else {
            views.setImageViewResource(R.id.widgetPlay, playIconId);
        }
    }

    /**
     * Layout 2 uses widget2 drawables and any other layout uses widget4 ones. A mode that matches
     * none of the four branches sets resource 0.
     */
    private void setPlayModeIcon(RemoteViews views, int playMode, int playState) {
        int res = 0;
        int type = getWidgetType();
        if (playMode == NeteaseMusicUtils.PLAY_MODE_LIST) {
            res = type == 2 ? R.drawable.widget2_loop_selector : R.drawable.widget4_loop_selector;
        } else if (playMode == 4) {
            res = type == 2 ? R.drawable.widget2_dj_order_selector : R.drawable.widget4_dj_order_selector;

        } else if (playMode == NeteaseMusicUtils.PLAY_MODE_SINGLE) {
            res = type == 2 ? R.drawable.widget2_one_selector : R.drawable.widget4_one_selector;
        } else if (playMode == NeteaseMusicUtils.PLAY_MODE_RANDOM) {
            res = type == 2 ? R.drawable.widget2_shuffle_selector : R.drawable.widget4_shuffle_selector;
        }
        views.setImageViewResource(R.id.widgetPlayMode, res);
    }


    /**
     * Shows the formatted position and the formatted total joined by " / ".
     */
    private void setTimeText(RemoteViews views, int musicTime, int totalTime) {
        String subTitle = NeteaseMusicUtils.formatTime(musicTime) + " / "
                + NeteaseMusicUtils.formatTime(totalTime);
        views.setTextViewText(R.id.widgetCurrentTime, subTitle);
    }

    /**
     * A result of 1 shows the unstar icon and -1 shows the star icon. Any other value leaves the
     * image alone and only rebinds intents.
     */
    private void updateStarState(Context context, int result) {
        RemoteViews views = createViews(context);

        int type = getWidgetType();
        if (result == 1) {
            views.setImageViewResource(R.id.widgetStar,
                    type == 4 ? R.drawable.widget4_unstar_selector : R.drawable.widget_unstar_selector);
        } else if (result == -1) {
            views.setImageViewResource(R.id.widgetStar,
                    type == 4 ? R.drawable.widget4_star_selector : R.drawable.widget_star_selector);
        }

        bindClickIntents(context, views);
        pushUpdate(context, views, true);
    }

    /**
     * First hides the lyric area and pushes that change, which also stops any running timer and
     * clears the old task and offset. A musicId of 0 or below then stops before any load, so
     * tracks with no star id show no lyrics.
     */
    private void startLyricSync(final Context context, final long musicId, final long dataSrcSign, final boolean isPrivateCloudFlag) {
        RemoteViews views = createViews(context);
        setLyricVisible(views, false);
        bindClickIntents(context, views);
        pushUpdate(context, views, true);
        if (musicId <= 0) {
            return;
        }
        if (lyricCallback == null) {
            lyricCallback = new LyricLoaderManager.LyricLoadListener() {

                @Override
                public void onLoaded(LyricInfo lyricInfo) {
                    // Drops results for any track other than the current starMusicId, so a late
                    // load cannot show another song's lyrics.
                    if (lyricInfo == null || lyricInfo.getMusicId() != starMusicId) {
                        return;
                    }
                    LyricInfo.LyricInfoType lyricInfoType = lyricInfo.getLyricInfoType();
                    switch (lyricInfoType) {
                        // 来自网络的歌词
                        case Lyric_Loaded_Or_Update:
                        case Lyric_In_Local:
                            // parseLrc returns a map with "sentences" and "offset". The file
                            // offset goes into the task, while the static field holds the user
                            // offset, with -1 read as 0. run adds both to the play position.
                            HashMap<String, Object> map = Lyric.parseLrc(lyricInfo.getLyric(), musicId, false);
                            @SuppressWarnings("unchecked")
                            ArrayList<CommonLyricLine> lineEntries = (ArrayList<CommonLyricLine>) map.get("sentences");
                            long lyricOffset = (Long) map.get("offset");
                            PlayerWidgetProvider.lyricOffset = lyricInfo.getLyricUserOffset() == -1 ? 0 : lyricInfo.getLyricUserOffset();
                            // An empty line list starts no timer, so the lyric area stays hidden.
                            if (lineEntries.size() > 0) {
                                // Any earlier timer is cancelled under the lock before the new
                                // task is scheduled, so at most one scroll timer runs.
                                synchronized (PlayerWidgetProvider.class) {
                                    if (lyricTimer != null) {
                                        lyricTimer.cancel();
                                    }
                                    lyricTimer = new Timer();
                                    lyricTask = new LyricScrollTask(context, lineEntries, lyricOffset);
                                    // First tick after 50 ms, then one every 50 ms.
                                    lyricTimer.schedule(lyricTask, 50, 50);
                                }
                            }

                            break;
                        case Lyric_Version_Not_Update:
                            // When the lyrics themselves are unchanged, only the user offset is
                            // refreshed and the running task keeps going.
                            PlayerWidgetProvider.lyricOffset = lyricInfo.getLyricUserOffset();
                            break;

                    }
                }

                @Override
                public void onLoadFailed() {
                }
            };
        }
        // dataSrcSign carries the cloud user id taken from updateMusicState.
        LyricLoaderManager.getInstance().loadLyric(musicId, isPrivateCloudFlag, dataSrcSign, lyricCallback);
    }

    /**
     * Visibility 0 equals View.VISIBLE. Hiding also calls stopLyricTimer, so any hide drops the
     * loaded lyrics until the next startLyricSync.
     */
    private void setLyricVisible(RemoteViews rv, boolean visible) {
        int visibility = 0;

        if (!visible) {
            stopLyricTimer();
            visibility = View.INVISIBLE;
        }
        rv.setViewVisibility(R.id.widgetLyricContainer, visibility);
    }

    /**
     * Called before every push. The service PendingIntents share request code 10001 but differ by
     * action or target, so they stay distinct, and FLAG_UPDATE_CURRENT replaces their extras with
     * the current ids.
     */
    private void bindClickIntents(Context context, RemoteViews views) {
        ComponentName service = new ComponentName(context, PlayService.class);
        // Link actions buttons to intents
        Intent intentPlay = new Intent(context, RedirectActivity.class);
        // Tapping the cover opens RedirectActivity on the "player" redirect URI with request code
        // 0.
        intentPlay.setData(NeteaseMusicUtils.buildRedirectUri("player"));
        views.setOnClickPendingIntent(R.id.widgetCover,
                PendingIntent.getActivity(context, 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intentPre = new Intent("com.netease.cloudmusic.PLAYPREV");
        intentPre.putExtra("action_source", 2);
        intentPre.setComponent(service);
        views.setOnClickPendingIntent(R.id.widgetPre, PendingIntent.getService(context, 10001,
                intentPre, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intentToggle = new Intent("com.netease.cloudmusic.TOGGLEPAUSE");
        intentToggle.putExtra("action_source", 2);
        intentToggle.setComponent(service);
        views.setOnClickPendingIntent(R.id.widgetPlay, PendingIntent.getService(context, 10001,
                intentToggle, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intentNext = new Intent("com.netease.cloudmusic.PLAYNEXT");
        intentNext.putExtra("action_source", 2);
        intentNext.setComponent(service);
        views.setOnClickPendingIntent(R.id.widgetNext, PendingIntent.getService(context, 10001,
                intentNext, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intentStar = new Intent("com.netease.cloudmusic.STAR");
        intentStar.setComponent(new ComponentName(context, PlayService.class));
        intentStar.putExtra("action_source", 2);
        // The star and like extras hold the ids as they are at bind time, so they must be rebound
        // after updateMusicState changes them.
        intentStar.putExtra("music_id", starMusicId);
        intentStar.putExtra("user_id", cloudUserId);
        views.setOnClickPendingIntent(R.id.widgetStar, PendingIntent.getService(context, 10001,
                intentStar, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intentLike = new Intent("com.netease.cloudmusic.LIKE_PROGRAM");
        intentLike.setComponent(new ComponentName(context, PlayService.class));
        intentLike.putExtra("action_source", 2);
        intentLike.putExtra("music_id", likeMusicId);
        views.setOnClickPendingIntent(R.id.widgetLike, PendingIntent.getService(context, 10001,
                intentLike, PendingIntent.FLAG_UPDATE_CURRENT));

        // Layout 1 has no play-mode, trash or search buttons, and layout 4 has no skin button.
        int type = getWidgetType();
        if (type != 1) {
            Intent intentPlayMode = new Intent("com.netease.cloudmusic.CHANGEPLAYMODE");
            intentPlayMode.putExtra("action_source", 2);
            intentPlayMode.setComponent(service);
            views.setOnClickPendingIntent(R.id.widgetPlayMode, PendingIntent.getService(
                    context, 10001, intentPlayMode, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent intentTrash = new Intent("com.netease.cloudmusic.TRASH");
            intentTrash.setComponent(service);
            intentTrash.putExtra("action_source", 2);
            views.setOnClickPendingIntent(R.id.widgetTrash, PendingIntent.getService(
                    context, 10001, intentTrash, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent intentSearch = new Intent(context, RedirectActivity.class);
            intentSearch.setData(NeteaseMusicUtils.buildRedirectUri("search"));
            views.setOnClickPendingIntent(R.id.widgetSearch,
                    PendingIntent.getActivity(context, 10001, intentSearch, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (type != 4) {
            // Addressed explicitly to the concrete subclass, so only that provider's onReceive
            // cycles its own skin.
            Intent intentBackground = new Intent("change_widget_background_action");
            intentBackground.setComponent(new ComponentName(context, getClass()));
            views.setOnClickPendingIntent(R.id.widgetChangeSkin, PendingIntent.getBroadcast(
                    context, 10001, intentBackground, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * When isResume is true, partiallyUpdateAppWidget merges these actions into the views already
     * shown; it needs API 11 and up. Otherwise updateAppWidget replaces the whole layout for every
     * instance of this subclass.
     */
    private void pushUpdate(Context context, RemoteViews views, boolean isResume) {
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, getClass()));
        try {
            if (isResume && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                gm.partiallyUpdateAppWidget(appWidgetIds, views);
            } else {
                gm.updateAppWidget(appWidgetIds, views);
            }
        } catch (java.lang.RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check against {@link AppWidgetManager} if there are any instances of this
     * widget.
     */
    private boolean hasWidgetInstances(Context context) {
        // A failing lookup counts as no instances, which makes dispatchAction do nothing.
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds;
        try {
            appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, getClass()));
        } catch (java.lang.RuntimeException e) {
            appWidgetIds = new int[0];
        }
        return appWidgetIds.length > 0;
    }

    private RemoteViews createViews(Context context) {
        // Reads the stored skin index for this layout, defaulting to 0.
        int skinIndex = AppPreferences.getPreferences().getInt(getBackgroundPrefKey(), 0);
        return buildViews(context, skinIndex);
    }

    /**
     * skinIndex must lie in 0..4 for layouts 1 and 2. Layout 4 skips the background, and the
     * background is applied by calling setBackgroundResource on widgetBg.
     */
    private RemoteViews buildViews(Context context, int skinIndex) {
        int layout = 0;
        int bg = 0;
        int type = getWidgetType();
        if (type == 1) {
            layout = R.layout.player_widget_4x1;
            bg = backgroundResIds[skinIndex];
        } else if (type == 2) {
            layout = R.layout.player_widget_4x2;
            bg = backgroundResIds[skinIndex];
        } else if (type == 4) {
            layout = R.layout.player_widget_4x4;
            bg = 0;
        }

        final RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        if (bg > 0) {
            views.setInt(R.id.widgetBg, "setBackgroundResource", bg);
        }
        return views;
    }

    /**
     * Inner class, so it pushes through the outer provider's createViews and pushUpdate from the
     * Timer's background thread.
     */
    class LyricScrollTask extends TimerTask {
        private Context context;
        private ArrayList<CommonLyricLine> lineEntries;
        private long offset = 0;

        public LyricScrollTask(Context context, ArrayList<CommonLyricLine> entries, long offset) {
            this.context = context;
            this.lineEntries = entries;
            this.offset = offset;
        }

        /**
         * Gives a fresh task with the same lines and offset, because a cancelled TimerTask cannot
         * be scheduled again. lastSentenceIndex starts at -1 again, so the first tick after a
         * resume always pushes.
         */
        public LyricScrollTask copy() {
            return new LyricScrollTask(context, lineEntries, offset);
        }

        /**
         * Skips pushes while the sentence is unchanged; many 50 ms ticks within one lyric line
         * send a single update.
         */
        int lastSentenceIndex = -1;

        @Override
        public void run() {
            if (lineEntries != null && lineEntries.size() > 0) {
                // Looks up the line for the play position plus the file offset plus the user
                // offset. A negative index, as before the first line, pushes nothing.
                int sensetenceIndex = CommonLyric.getNowSentenceIndex(PlayService
                        .getPlayPosition() + offset + lyricOffset, lineEntries);
                if (sensetenceIndex < 0 || lastSentenceIndex == sensetenceIndex) {
                    return;
                }
                lastSentenceIndex = sensetenceIndex;
                int previous = sensetenceIndex - 1;
                int next = sensetenceIndex + 1;

                // At index 0 the previous line is blank, and on the last index the next line is
                // blank.
                String lyric_previous = previous >= 0 ? lineEntries.get(previous).getContent()
                        : "";
                String lyric_current = lineEntries.get(sensetenceIndex).getContent();
                String lyric_next = next < lineEntries.size() ? lineEntries.get(next)
                        .getContent() : "";

                RemoteViews views = createViews(context);
                views.setTextViewText(R.id.widgetLyric1, lyric_previous);
                views.setTextViewText(R.id.widgetLyric2, lyric_current);
                views.setTextViewText(R.id.widgetLyric3, lyric_next);

                // Showing the container leaves the timer running; only hiding stops it.
                setLyricVisible(views, true);
                pushUpdate(context, views, true);
            }
            // In playback state 6 the task cancels its own timer but keeps lyricTask, so
            // showPlaying can resume it.
            if ((PlayService.getPlaybackState() == 6)) {
                setLyricTimer(context, false);
            }
        }
    }

    /**
     * Starting needs a lyricTask left by startLyricSync and schedules a copy of it. Stopping
     * cancels the timer but keeps the task and the offset.
     */
    private void setLyricTimer(Context context, boolean start) {
        if (start) {
            synchronized (PlayerWidgetProvider.class) {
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
            synchronized (PlayerWidgetProvider.class) {
                if (lyricTimer != null) {
                    lyricTimer.cancel();
                    lyricTimer = null;
                }
            }
        }
    }

    /**
     * Unlike setLyricTimer(false), it also drops the task and resets the user offset, so lyrics
     * cannot resume until they are reloaded.
     */
    private void stopLyricTimer() {
        synchronized (PlayerWidgetProvider.class) {
            if (lyricTimer != null) {
                lyricTimer.cancel();
                lyricTimer = null;
            }
            lyricTask = null;
        }

        lyricOffset = 0;
    }

    /**
     * Layouts 1 and 2 store their skins under separate keys, so each keeps its own background.
     */
    private String getBackgroundPrefKey() {
        String key = "";
        int type = getWidgetType();
        if (type == 1) {
            key = "appWidgetBackground";
        } else if (type == 2) {
            key = "appWidgetBackgroundFourTwo";
        }
        return key;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call keeps AppWidgetProvider's dispatch of the standard widget broadcasts
        // to onUpdate, onDeleted and the rest.
        super.onReceive(context, intent);

        final String action = intent.getAction();

        if ("change_widget_background_action".equals(action)) {
            LogWriter.logJson("click", context.getString(R.string.json_type_value, "widget",
                    "skin"));
            SharedPreferences settings = AppPreferences.getPreferences();

            String key = getBackgroundPrefKey();
            // Advances the skin and wraps around: a stored 4 becomes 0. commit writes
            // synchronously before the views are built.
            int skinIndex = (settings.getInt(key, 0) + 1) % 5;
            settings.edit().putInt(key, skinIndex).commit();

            // Builds the views from the new index directly rather than reading the preference
            // back.
            RemoteViews views = buildViews(context, skinIndex);

            bindClickIntents(context, views);
            pushUpdate(context, views, true);
        } else if ("com.netease.music.action.STAR_MUSIC".equals(action)) {
            int result = intent.getIntExtra("type", 0);
            @SuppressWarnings("unchecked")
            final ArrayList<Long> ids = (ArrayList<Long>) intent
                    .getSerializableExtra("ids");
            // Updates the star icon only when the current track's star id is among the changed
            // ids.
            if (starMusicId > 0 && ids.contains(starMusicId)) {
                updateStarState(context, result);
            }
        } else if ("com.netease.cloudmusic.change_widget_musicinfo_action".equals(action)) {
            updateMusicState(PlayService.getCurrentMusicInfo());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager,
            int[] appWidgetIds) {
        // Shows the idle state at once, then asks the running app, through the broadcast below, to
        // send fresh track data for this layout.
        resetWidget(context);

        Intent intent = new Intent("com.netease.cloudmusic.action.UPDATE_APPWIDGET");
        intent.putExtra("customExtras", getWidgetType());
        // Only runtime-registered receivers get this broadcast; manifest receivers do not.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

        context.sendBroadcast(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Sends service message 63 with arg 1 once the first widget of this subclass appears;
        // onDisabled sends the same message with 0.
        NeteaseMusicApplication.getInstance().sendMessageToService(63, 1, 0, null);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        NeteaseMusicApplication.getInstance().sendMessageToService(63, 0, 0, null);
        // With no widgets left, the static lyric timer is stopped so it no longer pushes to
        // nothing.
        if (getWidgetType() == 4) {
            stopLyricTimer();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Closes this instance's pending cover fetch.
        if (coverDataSource != null) {
            coverDataSource.close();
        }
    }

    /**
     * Returns 1, 2 or 4, which selects the layout, icons, skin key and controls used by every
     * method above.
     */
    protected abstract int getWidgetType();
}
