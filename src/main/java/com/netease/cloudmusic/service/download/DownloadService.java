/*
 * Turns UI calls into queued download commands: each public static helper packs a command code and
 * an optional Serializable payload into an Intent and starts the service. onStartCommand posts
 * that pair as a Message to one HandlerThread, so commands reach execute one at a time, in the
 * order they were sent, and off the main thread. execute casts the payload back by command code
 * and calls the shared DownloadManager, which outlives the service and is stopped in onDestroy.
 */
package com.netease.cloudmusic.service.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.Identifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The download service: screens send commands through its static methods, and the service hands them to DownloadManager on its own thread.
 */
public class DownloadService extends Service {

    /**
     * Intent extra keys; EXTRA_DATA is left out when a command has no payload, and then the
     * handler gets a null payload.
     */
    static final String EXTRA_COMMAND = "download_command";
    static final String EXTRA_DATA = "download_data";

    /**
     * Command codes, carried as Message.what; each send helper pairs a code with one payload type,
     * and execute relies on that pairing for its casts, e.g. CMD_DELETE_MVS always comes with a
     * HashSet of MV ids.
     */
    static final int CMD_RESTART = 1;
    static final int CMD_PAUSE_ALL = 2;
    static final int CMD_ENQUEUE_MUSICS = 3;
    static final int CMD_ENQUEUE_PROGRAM = 4;
    static final int CMD_ENQUEUE_MV = 5;
    static final int CMD_DELETE_MUSICS = 6;
    static final int CMD_DELETE_PROGRAMS = 7;
    static final int CMD_DELETE_MVS = 8;
    static final int CMD_PAUSE = 9;
    static final int CMD_RESUME = 10;
    static final int CMD_REMOVE = 11;

    /**
     * Created in onCreate and quit in onDestroy; every command passes through this handler.
     */
    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("DownloadService");
        thread.start();
        // The handler is bound to the worker looper, not the main one, so manager calls made from
        // handleMessage never block the UI.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is whatever getSerializableExtra returned, so it is null for commands
                // sent without data.
                execute(getManager(), msg.what, (Serializable) msg.obj);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent with no command extra is treated as a restart of the unfinished downloads.
            int command = intent.getIntExtra(EXTRA_COMMAND, CMD_RESTART);
            handler.sendMessage(handler.obtainMessage(command, intent.getSerializableExtra(EXTRA_DATA)));
        }
        // The system does not recreate the service to replay lost commands after the process is
        // killed; DownloadService.start has to be called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The looper is quit first, so queued commands that have not run are dropped before the
        // manager is stopped.
        thread.quit();
        getManager().stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven by startService intents.
        return null;
    }

    /**
     * The manager comes from the application object, so isDownloading and every service instance
     * share the same one.
     */
    private static DownloadManager getManager() {
        return NeteaseMusicApplication.getInstance().getDownloadManager();
    }

    @SuppressWarnings("unchecked")
    static void execute(DownloadManager manager, int command, Serializable data) {
        switch (command) {
            case CMD_RESTART:
                manager.restartDownloads();
                break;
            case CMD_PAUSE_ALL:
                manager.cancelUnfinished();
                break;
            case CMD_ENQUEUE_MUSICS:
                manager.enqueueMusics((ArrayList<MusicInfo>) data);
                break;
            case CMD_ENQUEUE_PROGRAM:
                manager.enqueueProgram((Program) data);
                break;
            case CMD_ENQUEUE_MV:
                manager.enqueueMv((MV) data);
                break;
            case CMD_DELETE_MUSICS:
                manager.deleteTracks((Set<Long>) data);
                break;
            case CMD_DELETE_PROGRAMS:
                manager.deletePrograms((Set<Long>) data);
                break;
            case CMD_DELETE_MVS:
                manager.deleteMvs((Set<Long>) data);
                break;
            case CMD_PAUSE:
                manager.cancelIdentifiers((HashSet<Identifier>) data);
                break;
            case CMD_RESUME:
                manager.resumeLocalItems((ArrayList<Serializable>) data);
                break;
            case CMD_REMOVE:
                manager.removeItems((ArrayList<Serializable>) data);
                break;
        }
    }

    /**
     * startService creates the service if needed and delivers the intent to onStartCommand, which
     * then queues it on the worker thread.
     */
    private static void send(Context context, int command, Serializable data) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        context.startService(intent);
    }

    /**
     * Returns a HashSet so that a single id satisfies the Set cast used by the delete commands in
     * execute.
     */
    private static HashSet<Long> singleton(long id) {
        HashSet<Long> ids = new HashSet<Long>();
        ids.add(id);
        return ids;
    }

    /**
     * Resumes the unfinished tasks
     */
    public static void start(Context context) {
        // Same command as resumeDownload; both restart the unfinished tasks.
        send(context, CMD_RESTART, null);
    }

    public static void resumeDownload(Context context) {
        send(context, CMD_RESTART, null);
    }

    public static void pauseDownload(Context context) {
        send(context, CMD_PAUSE_ALL, null);
    }

    /**
     * Asks the manager directly instead of going through the queue, so commands still waiting in
     * the handler are not reflected yet.
     */
    public static boolean isDownloading() {
        return getManager().isCurrentJobRunning();
    }

    public static void enqueueMusic(Context context, MusicInfo musicInfo) {
        ArrayList<MusicInfo> musics = new ArrayList<MusicInfo>();
        musics.add(musicInfo);
        send(context, CMD_ENQUEUE_MUSICS, musics);
    }

    public static void enqueueMusics(Context context, ArrayList<MusicInfo> musics) {
        // Sends a fresh ArrayList, so later changes to the caller's list do not alter the queued
        // payload.
        send(context, CMD_ENQUEUE_MUSICS, new ArrayList<MusicInfo>(musics));
    }

    public static void enqueueDownloads(Context context, ArrayList<MusicInfo> musics) {
        enqueueMusics(context, musics);
    }

    public static void download(Context context, MusicInfo musicInfo) {
        enqueueMusic(context, musicInfo);
    }

    public static void startDownload(Context context, MusicInfo musicInfo) {
        enqueueMusic(context, musicInfo);
    }

    public static void download(Context context, MV mv) {
        send(context, CMD_ENQUEUE_MV, mv);
    }

    public static void enqueueProgram(Context context, Program program) {
        send(context, CMD_ENQUEUE_PROGRAM, program);
    }

    public static void deleteMusics(Context context, Set<Long> musicIds) {
        send(context, CMD_DELETE_MUSICS, new HashSet<Long>(musicIds));
    }

    public static void deleteFiles(Context context, Set<Long> musicIds) {
        deleteMusics(context, musicIds);
    }

    public static void deleteDownloads(Context context, HashSet<Long> musicIds) {
        deleteMusics(context, musicIds);
    }

    /**
     * Deletes tasks of the download list (songs, programs, MVs) and their files
     */
    public static void deleteDownloads(Context context, ArrayList<Serializable> items) {
        // Unlike the HashSet overload above, which deletes songs by id, this one sends CMD_REMOVE
        // with mixed items; which overload is chosen depends on the argument's static type.
        send(context, CMD_REMOVE, new ArrayList<Serializable>(items));
    }

    public static void deletePrograms(Context context, Set<Long> programIds) {
        send(context, CMD_DELETE_PROGRAMS, new HashSet<Long>(programIds));
    }

    public static void deleteMv(Context context, long mvId) {
        // One id becomes a one-element set, e.g. id 42 is sent as {42}.
        send(context, CMD_DELETE_MVS, singleton(mvId));
    }

    public static void delete(Context context, long mvId) {
        deleteMv(context, mvId);
    }

    public static void deleteDownloadedMv(Context context, long mvId) {
        deleteMv(context, mvId);
    }

    public static void deleteDownloadedMvs(Context context, Set<Long> mvIds) {
        send(context, CMD_DELETE_MVS, new HashSet<Long>(mvIds));
    }

    public static void pauseDownloads(Context context, Collection<Identifier> identifiers) {
        // Copied into a HashSet because execute casts CMD_PAUSE data to HashSet, whatever
        // collection the caller passed.
        send(context, CMD_PAUSE, new HashSet<Identifier>(identifiers));
    }

    public static void resumeDownloads(Context context, ArrayList<Serializable> items) {
        send(context, CMD_RESUME, new ArrayList<Serializable>(items));
    }

    /**
     * Cancels the download tasks of these songs (paused, out of the queue); downloaded files stay
     */
    public static void cancelDownloads(Context context, Collection<Long> musicIds) {
        HashSet<Identifier> identifiers = new HashSet<Identifier>();
        for (Long id : musicIds) {
            // Type 1 is the same type number MusicDownloadTask passes to DownloadJob, so these
            // identifiers address song tasks and go through the same CMD_PAUSE path as
            // pauseDownloads.
            identifiers.add(new Identifier(1, id));
        }
        send(context, CMD_PAUSE, identifiers);
    }
}
