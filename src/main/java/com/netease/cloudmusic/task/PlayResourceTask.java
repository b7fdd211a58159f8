/*
 * Loads a song or a radio program by id behind a loading dialog, then starts playing it through
 * PlayControlActivity on the main thread. playSong and playProgram go through startLoad, which
 * checks the id and type before creating a task. The task fetches in the background, and onResult
 * picks the play call by type and by the class of the result. The listener hears of the outcome in
 * the result, error and cancel paths, with null whenever nothing was loaded.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

public class PlayResourceTask extends NeteaseAsyncTask<Void, Void, Object> {
    public static interface PlayResourceCallback {
        public void onLoaded(Object resource);
    }

    private long id;
    private int type;
    private PlayExtraInfo extraInfo;
    private PlayResourceCallback listener;
    private boolean autoPlay = false;

    public PlayResourceTask(Context context, int type, long id, PlayResourceCallback listener, PlayExtraInfo info,
            boolean autoPlay) {
        super(context, R.string.loading);
        this.listener = listener;
        this.type = type;
        this.id = id;
        this.extraInfo = info;
        this.autoPlay = autoPlay;
    }

    @Override
    protected Object runInBackground(Void... params) {
        // A type other than 1 or 2 fetches nothing and returns null.
        Object result = null;
        // Failures are caught here and become a null result, so they reach onResult's load-failed
        // toast rather than showError.
        try {
            // type 1 is a song, type 2 a program
            if (type == 1) {
                result = ApiClient.getInstance().getMusicInfo(id);
            } else if (type == 2) {
                result = ApiClient.getInstance().getProgram(id);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onTaskCancelled() {
        super.onTaskCancelled();
        if (listener != null) {
            listener.onLoaded(null);
        }
    }

    @Override
    protected void onResult(Object result) {
        // A result of the wrong class for its type also ends in the load-failed toast, and the
        // listener still receives that object.
        if (result == null) {
            PlaybackDialogs.showToastRes(context, R.string.loadFail);
        } else if (type == 1 && result instanceof MusicInfo) {
            PlayControlActivity.playMusicNow(context, (MusicInfo) result, extraInfo, false, autoPlay);
        } else if (type == 2 && result instanceof Program) {
            Program program = (Program) result;
            // A program without a main song or a radio cannot play, so only a toast is shown.
            if (program.getMainSong() == null || program.getRadio() == null) {
                PlaybackDialogs.showToastRes(context, R.string.notFoundDjProgram);
            } else {
                // A source id of 0 is filled in with the program's radio id; an id the caller set
                // is kept.
                if (extraInfo != null && extraInfo.getSourceId() == 0) {
                    extraInfo.setSourceId(program.getRadioId());
                }
                PlayControlActivity.playProgramNow(context, (Program) result, extraInfo, autoPlay);
            }
        } else {
            PlaybackDialogs.showToastRes(context, R.string.loadFail);
        }

        if (listener != null) {
            listener.onLoaded(result);
        }
    }

    @Override
    protected void onError2(Throwable e) {
        super.onError2(e);
        if (listener != null) {
            listener.onLoaded(null);
        }
    }

    private static void startLoad(Context context, int type, long id, PlayResourceCallback listener, PlayExtraInfo info,
            boolean autoPlay) {
        // For example, playProgram with id 0 shows the load-failed toast and creates no task, and
        // the listener is not called.
        if (id > 0 && (type == 1 || type == 2)) {
            new PlayResourceTask(context, type, id, listener, info, autoPlay).start();
        } else {
            PlaybackDialogs.showToastRes(context, R.string.loadFail);
        }
    }

    public static void playSong(Context context, long id, PlayResourceCallback listener, PlayExtraInfo info,
            boolean autoPlay) {
        startLoad(context, 1, id, listener, info, autoPlay);
    }

    public static void playProgram(Context context, long id, PlayResourceCallback listener, PlayExtraInfo info,
            boolean autoPlay) {
        startLoad(context, 2, id, listener, info, autoPlay);
    }
}
