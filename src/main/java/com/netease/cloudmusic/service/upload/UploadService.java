/*
 * Runs as an Android service that moves upload requests onto its own dispatch thread.
 * onStartCommand turns each start intent into a handler message, and the handler calls
 * UploadManager on that thread. Type 1 queues one program, type 2 (or a null intent) queues all
 * pending ones, and type 3 cancels by file name. Message 0, posted by the manager after a delay,
 * stops the service once no request is pending and no other thread is active in the dispatch
 * thread's group.
 */
package com.netease.cloudmusic.service.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.netease.cloudmusic.meta.virtual.LocalProgram;

public class UploadService extends Service {

    private UploadHandler handler;
    private UploadManager manager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The dispatch thread gets its own group so the upload worker it creates joins that group,
        // and activeCount reveals running work.
        DispatchThread thread = new DispatchThread(new ThreadGroup("upload thread group"));
        thread.start();
        // awaitLooper blocks until the new thread has prepared its looper.
        handler = new UploadHandler(thread.awaitLooper());
        manager = UploadManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service receives a null intent and then queues every pending program.
        // Each request first removes a pending stop message so that the stop cannot end the
        // service before the request runs.
        if (intent == null) {
            handler.removeMessages(0);
            handler.sendMessage(handler.obtainMessage(2));
        } else {
            int type = intent.getIntExtra("type", -1);
            if (type == 1) {
                LocalProgram program = (LocalProgram) intent.getSerializableExtra("data");
                boolean overwrite = intent.getBooleanExtra("condition", false);
                handler.removeMessages(0);
                Message message = handler.obtainMessage(1, program);
                message.arg1 = overwrite ? 1 : 0;
                handler.sendMessage(message);
            } else if (type == 2) {
                handler.removeMessages(0);
                handler.sendMessage(handler.obtainMessage(2));
            } else if (type == 3) {
                String filename = (String) intent.getSerializableExtra("data");
                handler.removeMessages(0);
                Message message = handler.obtainMessage(3, filename);
                handler.sendMessage(message);
            }
        }
        // Sticky restart is what produces the null-intent branch above.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the dispatch thread; release then stops the worker and clears
        // the queue.
        handler.getLooper().quit();
        manager.release();
        super.onDestroy();
    }

    /**
     * Requests reach the dispatch thread only through startService intents, whose type extra
     * selects the message.
     */
    public static void startUpload(Context context, LocalProgram program, boolean overwrite) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("type", 1);
        intent.putExtra("data", program);
        intent.putExtra("condition", overwrite);
        context.startService(intent);
    }

    /**
     * The publish screen names its program here; the upload itself is the local program's, started from the application.
     */
    public static void startUpload(com.netease.cloudmusic.meta.Program program, LocalProgram localProgram, boolean overwrite) {
        startUpload(com.netease.cloudmusic.NeteaseMusicApplication.getInstance(), localProgram, overwrite);
    }

    public static void uploadAll(Context context) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("type", 2);
        context.startService(intent);
    }

    public static void startUpload(Context context) {
        uploadAll(context);
    }

    public static void cancelUpload(Context context, String fileName) {
        removeUpload(context, fileName);
    }

    public static void removeUpload(Context context, String fileName) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("type", 3);
        intent.putExtra("data", fileName);
        context.startService(intent);
    }

    class UploadHandler extends Handler {

        UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Stops only when no request message is waiting and the dispatch thread is the
                    // only active thread in its group, meaning no worker is running.
                    if (!hasPendingMessages() && getLooper().getThread().getThreadGroup().activeCount() <= 1) {
                        stopSelf();
                    }
                    break;
                }
                case 1: {
                    manager.enqueueProgram((LocalProgram) msg.obj, msg.arg1 == 1, handler);
                    break;
                }
                case 2: {
                    manager.enqueueAll(handler);
                    break;
                }
                case 3: {
                    manager.cancelUpload((String) msg.obj, handler);
                    break;
                }
            }
        }

        /**
         * Leaves out message 0, so a pending stop does not keep the service alive.
         */
        public boolean hasPendingMessages() {
            return hasMessages(1) || hasMessages(2) || hasMessages(3);
        }
    }

    public static class DispatchThread extends Thread {
        Looper looper;

        public DispatchThread(ThreadGroup group) {
            super(group, "upload dispatch thread");
        }

        @Override
        public void run() {
            Looper.prepare();
            // The looper is published under the thread's monitor and waiters are notified, which
            // releases awaitLooper.
            synchronized (this) {
                looper = Looper.myLooper();
                notifyAll();
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            Looper.loop();
        }

        /**
         * Returns null if the thread was never started. It keeps waiting through interrupts until
         * the looper is set or the thread dies.
         */
        public Looper awaitLooper() {
            if (!isAlive()) {
                return null;
            }
            synchronized (this) {
                while (isAlive() && looper == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }
            }
            return looper;
        }
    }
}
