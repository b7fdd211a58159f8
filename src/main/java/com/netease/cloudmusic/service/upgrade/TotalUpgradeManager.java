/*
 * Runs a batch upgrade of local music files. Ids queued by a start command become upgrade tasks,
 * with at most two running at once, and each task's callbacks feed byte and count totals back into
 * the same scheduler. Commands arrive as Bundles through handleCommand, which saves the run state
 * and sends each command to a start, continue, pause, cancel, interrupt, destroy or resume
 * handler. Per-task states and counters are copied into a second and third preferences file, so
 * handleResumeFromInterrupt can rebuild the queues after the singleton has been dropped. Progress,
 * per-task events and final summaries go out as local broadcasts.
 */
package com.netease.cloudmusic.service.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.FileDeletedException;
import com.netease.cloudmusic.exception.FileOperateException;
import com.netease.cloudmusic.exception.IdentifyException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.exception.ServerException;
import com.netease.cloudmusic.exception.StorageInsufficientException;
import com.netease.cloudmusic.exception.UpgradeCompleteException;
import com.netease.cloudmusic.exception.UpgradeInfoException;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.EditorUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.mam.org.apache.http.conn.ConnectTimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static com.netease.cloudmusic.service.upgrade.TotalUpgradeManager.UpgradeCommand.*;

/**
 * The single session instance lives in a static field; reset drops it, after which isIdle and
 * canResume answer from the static fields and stored preferences instead.
 */
public class TotalUpgradeManager {

    /**
     * Tasks that have been started, keyed by local music id; dispatchQueue never lets this map
     * grow past two entries, which matches the initial capacity of 2.
     */
    private final ConcurrentHashMap<Long, LocalMusicUpgradeTask> runningTasks = new ConcurrentHashMap<Long, LocalMusicUpgradeTask>(
            2);
    /**
     * Null means no upgrade session exists in this process; isUpgrading, isPaused, canResume and
     * isIdle all test this first.
     */
    private static TotalUpgradeManager instance = null;

    /**
     * Every id queued in this session, with its latest state; its size is the denominator of every
     * "done/total" progress string, and getFailReason scans its values.
     */
    private final ConcurrentHashMap<Long, TaskState> taskStates = new ConcurrentHashMap<Long, TaskState>();
    /**
     * Ids that have never been started; scheduleTasks drains this only after resumeQueue.
     */
    private final BlockingQueue<Long> waitQueue = new LinkedBlockingQueue<Long>();
    /**
     * Ids whose running task pauseAllTasks cancelled; they restart in place and are dispatched
     * before new work.
     */
    private final BlockingQueue<Long> resumeQueue = new LinkedBlockingQueue<Long>();

    /**
     * Expected bytes across all tasks, which starts as the 10 MB estimate per id and is corrected
     * when a download starts or a task fails.
     */
    private final AtomicLong totalByteSize = new AtomicLong();
    /**
     * Bytes counted as done: downloaded deltas plus the remaining or 10 MB filler amounts added
     * for failed tasks, so the bar can still reach the total.
     */
    private final AtomicLong upgradedByteSize = new AtomicLong();
    /**
     * Summed target-file lengths of completed tasks, reported as the new size in summaries.
     */
    private final AtomicLong newFileByteSize = new AtomicLong();
    /**
     * Summed original local lengths of completed tasks, reported as the raw size in summaries.
     */
    private final AtomicLong rawFileByteSize = new AtomicLong();
    /**
     * Accumulates each task's reported speed on every progress callback.
     */
    private final AtomicLong downloadedByteSize = new AtomicLong();

    /**
     * Grows by 10 MB for each queued id; handleStart compares it before and after queuing to find
     * how much a start adds to totalByteSize.
     */
    private final AtomicLong estimateTotalSize = new AtomicLong();
    /**
     * Finished tasks; success plus fail over taskStates.size() forms the progress text.
     */
    private final AtomicInteger successCount = new AtomicInteger();
    private final AtomicInteger failCount = new AtomicInteger();
    /**
     * Sum of the 10 MB fillers added to upgradedByteSize; summaries subtract it so that only real
     * bytes are reported as upgraded.
     */
    private final AtomicLong fillSize = new AtomicLong();
    /**
     * Static, so it outlives reset; holds the last command accepted by handleCommand, except
     * RESUME, which leaves it unchanged.
     */
    public static UpgradeCommand currentState = UPGRADE_TOTAL_CONTROL_PAUSE;
    /**
     * Whether the session upgrades all music or one song; it is kept when a command bundle carries
     * no pattern.
     */
    public static MusicPattern musicPattern =  MusicPattern.TOTAL_MUSIC_UPGRADE;

    /**
     * Set by pauseAllTasks and cleared only by handleContinue; while it is true, dispatchQueue
     * starts nothing and handleTaskEvent neither removes the task nor reschedules.
     */
    private volatile boolean paused = false;
    private Context context;
    /**
     * Shared editors that collect setTaskState writes; the changes stay pending until
     * commitEditors flushes both together.
     */
    private Editor stateEditor = getCounterPrefs().edit();
    private Editor recorderEditor = getRecorderPrefs().edit();

    /**
     * Chooses the text of the process broadcast: start, add and resume share one message, pause
     * and resumefrominterrupt share another, complete has a third, and destroy and cancel send
     * none.
     */
    public enum TaskAction {
        start, add, pause, resume, destroy, cancel, complete, resumefrominterrupt
    }

    /**
     * Holds both the session-wide commands that handleCommand routes and the per-task event types
     * sent in task broadcasts.
     */
    public enum UpgradeCommand {
        UPGRADE_TOTAL_START, //开始
        UPGRADE_TOTAL_CONTINUE,//继续
        UPGRADE_TOTAL_CONTROL_PAUSE,//手动暂停
        UPGRADE_TOTAL_RESUME,//恢复
        UPGRADE_TOTAL_DESTROY,
        UPGRADE_TOTAL_RESUME_FROM_INTERRUPT,
        UPGRADE_SHOW_RESULT,//显示结果
        UPGRADE_TOTAL_WIFI_PAUSE,//WIFI暂停
        UPGRADE_TOTAL_COMPLETE,     //完成
        UPGRADE_TOTAL_CANCEL,       //强制停止
        UPGRADE_TOTAL_INTERRUPT,   //可恢复的停止
        UPGRDAE_ADD,               //增加一条
        UPGRDAE_PAUSE,                 //暂停一条
        UPGRDAE_CONTINUE,               //继续一条
        UPGRDAE_FAIL,                    //失败一条
        UPGRDAE_DELETE,           //删除一条
        UPGRADE_COMPLETE;      //已经有一条下载完成

        /**
         * Any name that valueOf rejects, including null, becomes UPGRADE_TOTAL_CONTROL_PAUSE, so a
         * stored state string never throws here.
         */
        public static UpgradeCommand parseCommand(String cmd){
            UpgradeCommand cm = null;
            try {
                cm = UpgradeCommand.valueOf(cmd);
            }catch (Exception e){
                cm = UPGRADE_TOTAL_CONTROL_PAUSE;
            }
            return cm;
        }

    }

    /**
     * wait and resume are the only states dispatchQueue will start; upgrading marks a started
     * task, and complete plus the fail and get values are end states.
     */
    public enum TaskState {
        wait, pause, resume, complete, delete , upgrading,failure,failidentify,getNoHQ,getNoHQPrivilege,getUrlFail,failserver,failfileoprate,failapi,failfiledelete,failExcepetion ;

        /**
         * A null or unknown name becomes failure, so a damaged record turns into an end state that
         * dispatchQueue drops from its queue instead of an exception.
         */
        public static TaskState parseState(String name) {
            TaskState tss = null;
            try {
                tss = TaskState.valueOf(name);
            } catch (Exception e) {
                tss = TaskState.failure;
            }
            return tss;
        }
    }

    /**
     * One reason for the whole session, chosen by getFailReason or forced by cancel and storage
     * handling.
     */
    public enum FailReason {
        SUCCESS,                //成功
        IDENTIFY_EXCEPTION,         //文件分辨异常
        GET_EXCEPTION_NO_HQ,     //高音质不存在
        GET_EXCEPTION_NO_HQ_PRIVILEGE,  //高音质不可获取
        GET_EXCEPTION_URL_FAIL,        //URL不可得到
        FILE_ALREADY_DELETE_EXCEPTION,  //文件已经被删除
        FILE_OPRATE_EXCEPTION,       //文件操作异常
        STORAGE_INSUFFICIENT_EXCEPTION,  //存储空间不足
        CONNECT_TIMEOUT_EXCEPTION,    //连接超时
        OTHER_EXCEPTION,                   //其他错误
        CANCEL_EXCEPTION                   //取消
    }

    public enum MusicPattern {
        TOTAL_MUSIC_UPGRADE,
        ONE_MUSIC_UPGRADE;

        /**
         * Any name valueOf rejects falls back to TOTAL_MUSIC_UPGRADE.
         */
        public static MusicPattern parsePattern(String pattern){
            MusicPattern p = null;
            try {
                p = MusicPattern.valueOf(pattern);
            }catch (Exception e){
                p = TOTAL_MUSIC_UPGRADE;
            }
            return p;
        }
    }

    /**
     * Pause states count as upgrading; only cancel, complete, interrupt and show-result end it.
     * This is why onWifiStateChanged still acts on a paused session.
     */
    public static boolean isUpgrading() {
        return instance != null &&
                (currentState != null) &&
                (currentState != UPGRADE_TOTAL_CANCEL) &&
                (currentState != UPGRADE_TOTAL_COMPLETE) &&
                (currentState != UPGRADE_TOTAL_INTERRUPT) &&
                (currentState != UPGRADE_SHOW_RESULT);
    }

    /**
     * finishUpgrade sets this flag and clearStorage erases it, so it reports a finished summary
     * that has not been cleared yet.
     */
    public static boolean hasResult(){
        return getStatePrefs().getBoolean("result",false);
    }

    /**
     * Both manual and network pauses count, but only while a session instance exists.
     */
    public static boolean isPaused(){
        return (instance != null) && ((currentState == UPGRADE_TOTAL_WIFI_PAUSE) || (currentState == UPGRADE_TOTAL_CONTROL_PAUSE));

    }

    public static boolean isTotalMusicPattern(){
        return musicPattern == MusicPattern.TOTAL_MUSIC_UPGRADE;
    }

    /**
     * A missing stored state defaults to COMPLETE, so with no prior session this is false. After
     * handleInterrupt the instance is null and INTERRUPT is stored, which gives true.
     */
    public static boolean canResume(){
        UpgradeCommand state = UpgradeCommand.parseCommand(getStatePrefs().getString("UPGRADE_RUN_STATE",UPGRADE_TOTAL_COMPLETE.toString()));
        return (instance == null) && (state !=  UPGRADE_TOTAL_COMPLETE) &&(state != UPGRADE_TOTAL_CANCEL);
    }

    public static boolean isIdle(){
        return instance == null;
    }

    /**
     * Drops only the instance; currentState, musicPattern and the three preferences files stay as
     * they are.
     */
    public static void reset(){
        instance = null;
    }

    /**
     * Restores the static defaults and empties all three preferences files, which removes the
     * resume data and the result flag.
     */
    public static void clearStorage() {
        currentState = UPGRADE_TOTAL_CONTROL_PAUSE;
        musicPattern = MusicPattern.TOTAL_MUSIC_UPGRADE;

        EditorUtils.commit(getCounterPrefs().edit().clear());
        EditorUtils.commit(getRecorderPrefs().edit().clear());
        EditorUtils.commit(getStatePrefs().edit().clear());
    }

    private TotalUpgradeManager(Context ctx){
        context = ctx;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; once it exists, the
     * context argument is ignored.
     */
    public static synchronized TotalUpgradeManager getInstance(Context context) {
        if (instance == null)
            instance = new TotalUpgradeManager(context);

        return instance;
    }

    /**
     * START and CONTINUE also schedule tasks after their handler runs; RESUME_FROM_INTERRUPT
     * reaches scheduling by calling back into this method.
     */
    public void handleCommand(Bundle data){

        UpgradeCommand command = (UpgradeCommand) data.getSerializable("UPGRADE_COMMAND");
        MusicPattern pattern = (MusicPattern) data.getSerializable("UPGRADE_MUSIC_PATTERN");

        // RESUME only asks for the current state to be re-broadcast, so it keeps currentState; for
        // example, a WIFI_PAUSE session stays WIFI_PAUSE and handleResume reports that.
        currentState = command == UPGRADE_TOTAL_RESUME ? currentState : command;
        musicPattern = pattern == null ? musicPattern : pattern;

        // Stored before any handler runs, so the saved run state always matches currentState;
        // handleResumeFromInterrupt reads the pattern back from this key.
        EditorUtils.commit(getStatePrefs().edit().putString("UPGRADE_RUN_STATE", currentState.toString()).putString("UOGRADE_TASK_PATTERN", musicPattern.toString()));

            ArrayList<Long> ids = null;
            if (data.containsKey("UPGRADE_MUSIC_IDS"))
                ids = (ArrayList<Long>) data.getSerializable("UPGRADE_MUSIC_IDS");

            // Commands without a case here, such as UPGRADE_TOTAL_COMPLETE or the per-task ones,
            // are only recorded as the current state.
            switch (command) {
                case UPGRADE_TOTAL_START:
                    handleStart(command,ids);
                    scheduleTasks();
                    break;
                case UPGRADE_TOTAL_CONTINUE:
                    handleContinue(command);
                    scheduleTasks();
                    break;
                case UPGRADE_TOTAL_INTERRUPT:
                    handleInterrupt(command);
                    break;
                case UPGRADE_TOTAL_DESTROY:
                    handleDestroy(command);
                    break;
                case UPGRADE_TOTAL_RESUME_FROM_INTERRUPT:
                    handleResumeFromInterrupt(command);
                    break;
                case UPGRADE_TOTAL_RESUME:
                    handleResume(command);
                    break;
                case UPGRADE_SHOW_RESULT:
                    broadcastResultSummary();
                    break;
                case UPGRADE_TOTAL_CANCEL:
                    handleCancel(command);
                    break;
                case UPGRADE_TOTAL_CONTROL_PAUSE:
                case UPGRADE_TOTAL_WIFI_PAUSE:
                    handlePause(command);
                    break;
            }
    }

    /**
     * paused must be cleared before handleCommand calls scheduleTasks, or dispatchQueue would
     * return without starting anything.
     */
    private void handleContinue(UpgradeCommand command){
        paused = false;
        broadcastCommand(command);
        broadcastProcessAction(TaskAction.resume);
    }

    /**
     * Passes the unchanged currentState to broadcastCommand, which adds the state and counters for
     * RESUME.
     */
    private void handleResume(UpgradeCommand command){

        broadcastCommand(command);
    }

    private void handleCancel(UpgradeCommand command){
        pauseAllTasks();
        broadcastProcessAction(TaskAction.cancel);

        // A cancel with no successes reports CANCEL_EXCEPTION; for example, zero successes and two
        // file-deleted failures give CANCEL_EXCEPTION, not FILE_ALREADY_DELETE_EXCEPTION.
        FailReason reason = successCount.get() < 1 ? FailReason.CANCEL_EXCEPTION : getFailReason();
        finishUpgrade(command,reason );
    }

    /**
     * The cancelled tasks go to resumeQueue, so a later continue restarts them in place.
     */
    private void handlePause(UpgradeCommand command) {
        pauseAllTasks();
        broadcastProcessAction(TaskAction.pause);
        broadcastCommand(command);
    }

    /**
     * Saves running tasks as resume records, then drops the instance but keeps storage; the stored
     * INTERRUPT state is what lets canResume return true later.
     */
    private void handleInterrupt(UpgradeCommand command){
        pauseAllTasks();
        reset();
    }

    /**
     * Unlike interrupt, this erases the stored records, so nothing can be resumed afterwards.
     */
    private void handleDestroy(UpgradeCommand command){
        broadcastProcessAction(TaskAction.destroy);
        clearStorage();
        reset();
    }

    private void handleResumeFromInterrupt(UpgradeCommand command){

        // Restores counters from the same keys that setTaskState writes, so totals continue where
        // the interrupted session left them.
        SharedPreferences counterPrefs = getCounterPrefs();
        totalByteSize.set(counterPrefs.getLong("totalByteSize", 0));
        upgradedByteSize.set(counterPrefs.getLong("totalUpgradedByteSize", 0));
        rawFileByteSize.set(counterPrefs.getLong("totalRawFileSize", 0));
        newFileByteSize.set(counterPrefs.getLong("totalNewFileSize", 0));
        estimateTotalSize.set(counterPrefs.getLong("estimateTotalSize", 0));
        fillSize.set(counterPrefs.getLong("fillSize", 0));
        successCount.set(counterPrefs.getInt("totalSuccessTaskAmount", 0));
        failCount.set(counterPrefs.getInt("totalFailTaskAmount", 0));

        // The recorder file holds one id-to-state string per task; the cast is unchecked, so a
        // non-string value only fails when it is read inside the loop, which then skips that
        // entry.
        Map<String, String> rawStates = (Map<String, String>) getRecorderPrefs().getAll(); //ClassCastException

        for (Entry<String, String> e : rawStates.entrySet()) {
            TaskState state;
            Long id;

            try {
                state = TaskState.parseState(e.getValue());

                if (state == null)
                    continue;

                id = Long.parseLong(e.getKey());
            } catch (ClassCastException ex) {
                continue;
            }

            // Every recorded id is counted in taskStates, but only wait and resume ids are queued;
            // pauseAllTasks in handleInterrupt had already turned running tasks into resume
            // records.
            taskStates.put(id, state);

            switch (state) {
                case wait:
                    waitQueue.offer(id);
                    break;
                case resume:
                    resumeQueue.offer(id);
                    break;
            }
        }

        // Starts as a network pause so that, if the follow-up command is RESUME because there is
        // no network, the session is reported as waiting for a connection.
        currentState = UpgradeCommand.UPGRADE_TOTAL_WIFI_PAUSE;
        musicPattern = MusicPattern.parsePattern(getStatePrefs().getString("UOGRADE_TASK_PATTERN",MusicPattern.TOTAL_MUSIC_UPGRADE.toString()));

        broadcastProcessAction(TaskAction.resumefrominterrupt);

        Bundle bundle = new Bundle();
        // With a usable network, CONTINUE clears paused and schedules; without one, RESUME only
        // broadcasts the restored state and counters.
        bundle.putSerializable("UPGRADE_COMMAND",ConnectionUtils.canUseNetwork() ? UpgradeCommand.UPGRADE_TOTAL_CONTINUE : UpgradeCommand.UPGRADE_TOTAL_RESUME);
        bundle.putSerializable("UPGRADE_MUSIC_PATTERN",musicPattern);
        handleCommand(bundle);
    }

    private void handleStart(UpgradeCommand command ,ArrayList<Long> ids){
        broadcastCommand(UPGRADE_TOTAL_START);
        long estimateBefore = estimateTotalSize.get();
        enqueueAll(ids);
        broadcastProcessAction(TaskAction.start);
        // Adds the estimate of 10,485,760 bytes for each id queued by this start. For example, three ids
        // add 31,457,280.
        totalByteSize.addAndGet(estimateTotalSize.get() - estimateBefore);
        // Broadcasts at once so listeners see the enlarged total before any task reports progress.
        broadcastProgress(totalByteSize.get(), upgradedByteSize.get());
    }

    /**
     * Each running task is cancelled, requeued into resumeQueue, marked resume and removed;
     * removing during iteration is allowed for ConcurrentHashMap. The final commit saves those
     * records.
     */
    private void pauseAllTasks(){
        paused = true;
        for(Entry<Long,LocalMusicUpgradeTask> t : runningTasks.entrySet()) {
            LocalMusicUpgradeTask ut = t.getValue();
            Long key = t.getKey();

            if(ut != null) {
                ut.cancel(true);
                resumeQueue.offer(key);
                setTaskState(key, TaskState.resume);
            }
            runningTasks.remove(key);
        }
        commitEditors();
    }

    /**
     * Ends the session as COMPLETE with the storage reason; paused stays true, so any ids still
     * queued are not started.
     */
    private void failWithStorageInsufficient(){
        pauseAllTasks();
        finishUpgrade(UPGRADE_TOTAL_COMPLETE ,FailReason.STORAGE_INSUFFICIENT_EXCEPTION);
    }

    /**
     * Sets the result flag that hasResult reads until clearStorage runs.
     */
    private void finishUpgrade(UpgradeCommand command,FailReason reason){
         currentState = command;
         broadcastTaskStats(command,reason);
         broadcastProcessAction(TaskAction.complete);
         EditorUtils.commit(getStatePrefs().edit().putBoolean("result", true));
    }

    private void commitEditors() {

        EditorUtils.commit(stateEditor);
        EditorUtils.commit(recorderEditor);
    }

    /**
     * Writes the task state plus a snapshot of every counter into the pending editors; counters
     * must be updated before this call to be included, and nothing is saved until commitEditors.
     */
    private void setTaskState(Long id, TaskState newState) {
        taskStates.put(id, newState);
        recorderEditor.putString(id.toString(), newState.toString());

        stateEditor.putLong("totalByteSize", totalByteSize.get())
                .putLong("totalUpgradedByteSize", upgradedByteSize.get())
                .putLong("totalRawFileSize", rawFileByteSize.get())
                .putLong("totalNewFileSize", newFileByteSize.get())
                .putLong("estimateTotalSize",estimateTotalSize.get())
                .putLong("fillSize",fillSize.get())
                .putInt("totalSuccessTaskAmount", successCount.get())
                .putInt("totalFailTaskAmount", failCount.get())
                .putInt("totalTaskAmount", taskStates.size());
    }

    /**
     * && binds tighter than ||, so the continue branch runs on Wi-Fi, or on a carrier-supported
     * connection where mobile data is not restricted; any other connected network pauses.
     */
    public void onNetworkChanged(NetworkInfo networkInfo){

        if (!NeteaseMusicUtils.isNetworkAvailable()) {
            handleCommand(buildCommandBundle(UPGRADE_TOTAL_WIFI_PAUSE));
        } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                DataPackageManager.isCarrierSupported() && !NeteaseMusicUtils.isMobileDataRestricted()) {
            // Cancelling first sends running tasks to resumeQueue, so the CONTINUE that follows
            // restarts them in place on the new connection.
            pauseAllTasks();
            handleCommand(buildCommandBundle(UPGRADE_TOTAL_CONTINUE));
        }else{
            handleCommand(buildCommandBundle(UPGRADE_TOTAL_WIFI_PAUSE));
        }

    }

    /**
     * Acts only for a live session on a non-Wi-Fi, carrier-supported connection; without needpause
     * it continues only from WIFI_PAUSE, so a manual pause is never overridden.
     */
    public void onWifiStateChanged(boolean needpause) {
        if (!isUpgrading() ||NetworkUtils.isWifi() || !DataPackageManager.isCarrierSupported())
            return;

        if (needpause) {
            handleCommand(buildCommandBundle(UPGRADE_TOTAL_WIFI_PAUSE));
        } else if (currentState == UPGRADE_TOTAL_WIFI_PAUSE) {
            handleCommand(buildCommandBundle(UPGRADE_TOTAL_CONTINUE));
        }
    }

    /**
     * Synchronized because both command handling and task callbacks call it. An empty start
     * completes at once: with no queued or running ids, finishUpgrade runs with the reason from
     * getFailReason.
     */
    private synchronized void scheduleTasks() {

        dispatchQueue(resumeQueue);
        dispatchQueue(waitQueue);

        if (waitQueue.size() == 0 && runningTasks.size() == 0 && resumeQueue.size() == 0) {
            finishUpgrade(UPGRADE_TOTAL_COMPLETE , getFailReason());
        }
    }

    /**
     * The first matching state in this order wins; for example, one failidentify and one
     * failfiledelete task give FILE_ALREADY_DELETE_EXCEPTION. States not listed, such as failure,
     * leave SUCCESS.
     */
    private FailReason getFailReason(){
        FailReason failReason = FailReason.SUCCESS;
        if(taskStates.containsValue(TaskState.failfiledelete)){
            failReason = FailReason.FILE_ALREADY_DELETE_EXCEPTION;
        }else if(taskStates.containsValue(TaskState.failfileoprate)){
            failReason = FailReason.FILE_OPRATE_EXCEPTION;
        }else if(taskStates.containsValue(TaskState.failidentify)){
            failReason = FailReason.IDENTIFY_EXCEPTION;
        }else if(taskStates.containsValue(TaskState.getNoHQ)){
            failReason = FailReason.GET_EXCEPTION_NO_HQ;
        }else if(taskStates.containsValue(TaskState.getNoHQPrivilege)){
            failReason = FailReason.GET_EXCEPTION_NO_HQ_PRIVILEGE;
        }else if(taskStates.containsValue(TaskState.getUrlFail)){
            failReason = FailReason.GET_EXCEPTION_URL_FAIL;
        }else{
            if(taskStates.containsValue(TaskState.failapi)||taskStates.containsValue(TaskState.failserver)||taskStates.containsValue(TaskState.failExcepetion)){
                failReason = FailReason.OTHER_EXCEPTION;
            }
        }

        return failReason;
    }

    /**
     * Fills free slots until two tasks run or the queue is empty, and rechecks paused on each pass
     * because a pause can arrive from another thread.
     */
    private void dispatchQueue(BlockingQueue<Long> queue) {
        if(paused) return;

        while( queue.size() > 0 && runningTasks.size() < 2) {
            if(paused) break;
            // Leading ids already completed are discarded so that they never restart.
            while(queue.peek() != null && taskStates.get(queue.peek()).equals(TaskState.complete))
                queue.poll();

            Long id = queue.peek();
            if(id == null )
                break;

            TaskState taskState = taskStates.get(id);
            // Ids in any other state, such as upgrading, are dropped from the queue without being
            // started.
            if (taskState == TaskState.wait || taskState == TaskState.resume) {
                LocalMusicUpgradeTask task = createTask(id);
                // When no task can be built, the id is recorded as file-deleted and its 10 MB
                // estimate is added to both upgraded and fill bytes; for example, a 30 MB total
                // for three ids moves to 10 MB done.
                if(null != task){
                    task.setInPlace(taskState == TaskState.resume);
                    runningTasks.put(id, task);
                    task.start(new Void[0]);
                    // poll removes the same id that was peeked, now that it is recorded in
                    // runningTasks.
                    setTaskState(queue.poll(), TaskState.upgrading);
                }else{
                    failCount.incrementAndGet();
                    upgradedByteSize.addAndGet(10485760L);
                    fillSize.addAndGet(10485760L);
                    setTaskState(queue.poll(), TaskState.failfiledelete);
                }
            } else {
                queue.poll();
            }
        }
        commitEditors();
    }

    private LocalMusicUpgradeTask createTask(final Long id) {
        return LocalMusicUpgradeTask.create( context , getLocalMusicInfo(id),newTaskCallback());
    }

    /**
     * A new listener for each task, because lastBytes tracks a single task's downloads.
     */
    private UpgradeListener2 newTaskCallback() {
        return new UpgradeTaskListener();
    }

    /**
     * Called from listener callbacks. Completion records the file, updates counters and frees the
     * slot; failure picks a specific state and byte adjustment from the exception type.
     */
    private void handleTaskEvent(LocalMusicUpgradeTask task, TaskState state, Throwable err) {

        switch (state) {
            case complete:

                if(task != null) {
                    MusicInfo musicInfo = task.getMusicInfo();

                    if (task.isContextGone()) {
                        reportStats(task.getSongUrlInfo().getBr(), task.getSongUrlInfo().getSize(), musicInfo.getId());
                    }

                    // A cached result is saved as a new local entry and cache listeners are told
                    // to refresh; otherwise the existing local record is rebuilt.
                    if (task.isUsingCache()) {
                        LocalMusicInfo info = new LocalMusicInfo(musicInfo, task.getTargetPath());
                        info.setBitrate(task.getSongUrlInfo().getBr());
                        LocalMusicManager.getInstance().saveLocalMusic(info, false, false);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.netease.cloudmusic.action.NEED_REFRESH_MUSIC_CACHE"));
                    } else {
                        updateLocalMusic(task.getMusicId(), task.getSongUrlInfo().getBr(), musicInfo.getId(), musicInfo);
                    }

                    successCount.incrementAndGet();
                    newFileByteSize.addAndGet(task.getTargetFile() == null ? 0 : task.getTargetFile().length());
                    rawFileByteSize.addAndGet(task.getLocalLength());

                    broadcastTaskState(UPGRADE_COMPLETE, null);

                    if (err != null && err instanceof UpgradeCompleteException){

                    }
                    setTaskState(Long.valueOf(task.getMusicId()), state);
                }
                break;
            case failure:


                // This return also skips commitEditors and rescheduling, so the task is not
                // counted and stays in runningTasks until a network change pauses and requeues it.
                if(err instanceof LogException || (!ConnectionUtils.canUseNetwork() || !NeteaseMusicUtils.isNetworkAvailable())){
                   return;
                }

                failCount.incrementAndGet();

                if(task != null) {
                    if (err instanceof IdentifyException) {
                        state = TaskState.failidentify;
                        // Most branches add the task's remaining bytes to the total and a 10 MB
                        // filler to both upgraded and fill, so the bar still reaches the total.
                        totalByteSize.addAndGet(task.getRemainingBytes());
                        upgradedByteSize.addAndGet(10485760L);
                        fillSize.addAndGet(10485760L);

                    }else if (err instanceof UpgradeInfoException) {
                        if ("UPGRADE_GET_DOWNLOAD_URL_FAIL".equals(((UpgradeInfoException) err).getCode())) {
                            state = TaskState.getUrlFail;
                        } else if ("IDENTIFY_TYPE_NO_HQ".equals(((UpgradeInfoException) err).getCode())) {
                            state = TaskState.getNoHQ;
                        } else if ("IDENTIFY_TYPE_NO_HQ_PRIVILEGE".equals(((UpgradeInfoException) err).getCode())) {
                            state = TaskState.getNoHQPrivilege;
                        }
                        totalByteSize.addAndGet(task.getRemainingBytes());
                        upgradedByteSize.addAndGet(10485760L);
                        fillSize.addAndGet(10485760L);
                    }else if (err instanceof ApiException) {

                        state = TaskState.failapi;

                        // A partly downloaded task adds only its remaining bytes as done; for
                        // example, 4 MB downloaded with 6 MB remaining adds 6 MB.
                        if(task.getDownloadedBytes() > 0 && task.getRemainingBytes() > 0){
                            upgradedByteSize.addAndGet(task.getRemainingBytes());
                        }else {
                            totalByteSize.addAndGet(task.getRemainingBytes());
                            upgradedByteSize.addAndGet(10485760L);
                            fillSize.addAndGet(10485760L);
                        }
                    } else if (err instanceof ServerException) {
                        state = TaskState.failserver;
                        totalByteSize.addAndGet(task.getRemainingBytes());
                        upgradedByteSize.addAndGet(10485760L);
                        fillSize.addAndGet(10485760L);
                    } else if (err instanceof FileOperateException) {
                        state = TaskState.failfileoprate;
                        // File-operate, file-deleted and connect-timeout failures add the
                        // remaining bytes to the done count and leave the total unchanged.
                        upgradedByteSize.addAndGet(task.getRemainingBytes());
                    } else if (err instanceof FileDeletedException) {
                        state = TaskState.failfiledelete;
                        upgradedByteSize.addAndGet(10485760L);
                        fillSize.addAndGet(10485760L);
                        upgradedByteSize.addAndGet(task.getRemainingBytes());
                    }else if (err instanceof ConnectTimeoutException){
                        state = TaskState.failserver;
                        upgradedByteSize.addAndGet(task.getRemainingBytes());
                    } else if (err instanceof StorageInsufficientException) {
                        // Ends the whole session; the break skips this task's progress broadcast
                        // and state record.
                        failWithStorageInsufficient();
                        break;
                    } else if (err instanceof LogException) {
                        break;
                    } else {
                        state = TaskState.failExcepetion;
                        totalByteSize.addAndGet(task.getRemainingBytes());
                        upgradedByteSize.addAndGet(10485760L);
                        fillSize.addAndGet(10485760L);
                    }
                    broadcastProgress(totalByteSize.get(), upgradedByteSize.get());
                    setTaskState(new Long(task.getMusicId()), state);
                }
                break;
        }

        commitEditors();
        // When paused, pauseAllTasks has already removed and requeued running tasks, so no slot is
        // freed and nothing is scheduled.
        if(!paused) {
            broadcastProcessAction(TaskAction.add);

            runningTasks.remove(Long.valueOf(task.getMusicId()));
            scheduleTasks();
        }
    }

    /**
     * Writes one commit after all ids are queued, instead of one per id.
     */
    private void enqueueAll(List<Long> newTasks) {
        for (Long id : newTasks) {
            addWaitingTask(id);
        }
        commitEditors();
    }

    private void addWaitingTask(Long id) {
        waitQueue.offer(id);
        setTaskState(id, TaskState.wait);
        // each queued task counts as 10 MB until its real size is known
        estimateTotalSize.addAndGet(10485760L);
    }

    /**
     * Carries no pattern, so handleCommand keeps the current musicPattern.
     */
    public Bundle buildCommandBundle(UpgradeCommand command) {
        Bundle data = new Bundle();
        data.putSerializable("UPGRADE_COMMAND", command);
        return data;
    }

    /**
     * Suppressed once a cancel is in effect, so late task callbacks cannot move the bar.
     */
    private void broadcastProgress(final long totalBytes, final long completedSyze) {
        if((UPGRADE_TOTAL_CANCEL == currentState)) return;

        Intent intent = new Intent("UPGRADE_BROADCAST_PROCESS_ACTION");
        intent.putExtra("UPGRADE_TOTAL_BYTE_SIZE", totalBytes);
        intent.putExtra("UPGRADE_TOTAL_COMPLETE_BYTE_SIZE", completedSyze);
        intent.putExtra("UPGRADE_TOTAL_FINISH_AMOUNT",successCount.get() + failCount.get());
        int finishAmount = successCount.get() + failCount.get();
        // The finished count is capped at the total; for example, 5 finished against 4 tracked ids
        // shows "4/4".
        String progress = (finishAmount >= taskStates.size() ? taskStates.size() : finishAmount) + "/" + taskStates.size();
        intent.putExtra("UPGRADE_TOTAL_COMPLETE_PROGRESS", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Also suppressed after a cancel; carries only the per-task command and reason.
     */
    private void broadcastTaskState(UpgradeCommand command,FailReason failReason) {
        if(UPGRADE_TOTAL_CANCEL == currentState) return;

        Intent intent = new Intent("UPGRADE_BROADCAST_TASK_ACTION");
        intent.putExtra("UPGRADE_BROADCAST_COMMAND_TYPE", command);
        intent.putExtra("UPGRADE_FAIL_REASON", failReason);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastProcessAction(TaskAction action) {

        Intent intent = new Intent("UPGRADE_BROADCAST_PROCESS_OUT_ACTION");

        String processInfo = null;
        switch (action) {

            case start:
            case add:
            case resume:
                processInfo = context.getString(R.string.localMusicUpgradingDesc1,successCount.get() + failCount.get() + "/" +taskStates.size());
                break;
            case pause:
            case resumefrominterrupt:
                processInfo = context.getString(R.string.localMusicUpgradingInComplete) + (successCount.get() + failCount.get()) + "/" + taskStates.size();
                break;
            case complete:
                processInfo = context.getString(R.string.localMusicUpgradingComplete);
                break;
        }

        if(processInfo != null)
            intent.putExtra("UPGRADE_BROADCAST_PROCESS_INFO", processInfo);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * RESUME variants also carry the current state and counters, so a listener can redraw without
     * waiting for progress.
     */
    private void broadcastCommand(UpgradeCommand command) {
        Intent intent = new Intent("UPGRADE_BROADCAST_TASK_ACTION");
        intent.putExtra("UPGRADE_BROADCAST_COMMAND_TYPE", command);

        if(command != null && (command == UPGRADE_TOTAL_RESUME || command == UPGRADE_TOTAL_RESUME_FROM_INTERRUPT)){
            intent.putExtra("UPGRADE_BROADCAST_CUR_STATE",currentState);
            intent.putExtra("UPGRADE_TOTAL_BYTE_SIZE", totalByteSize.get());
            intent.putExtra("UPGRADE_TOTAL_COMPLETE_BYTE_SIZE", upgradedByteSize.get());
            intent.putExtra("UPGRADE_TOTAL_COMPLETE_PROGRESS",(successCount.get() + failCount.get()) + "/" +taskStates.size());
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private class UpgradeTaskListener implements UpgradeListener2{
        /**
         * Downloaded bytes at the previous callback; only the difference is added to
         * upgradedByteSize, so reports of 1 MB and then 3 MB add 1 MB and then 2 MB.
         */
        private long lastBytes = 0;
        @Override
        public void onProgress(LocalMusicUpgradeTask task) {
            downloadedByteSize.addAndGet(task.getSpeed());
            broadcastProgress(totalByteSize.get(), upgradedByteSize.addAndGet(task.getDownloadedBytes() - lastBytes));
            lastBytes = task.getDownloadedBytes();
        }


        @Override
        public void onPrepare(LocalMusicUpgradeTask task){}

        @Override
        public void onDownloadStart(LocalMusicUpgradeTask task) {
            if(!task.isInPlace()){
                // Replaces the 10 MB estimate with the task's real remaining size; for example, 25
                // MB remaining raises the total by 15 MB. In-place tasks skip this.
                broadcastProgress(totalByteSize.addAndGet(task.getRemainingBytes() - 10485760L),upgradedByteSize.get());
            }
        }

        @Override
        public void onComplete(LocalMusicUpgradeTask task) {
            handleTaskEvent(task, TaskState.complete, null);
        }

        @Override
        public void onError(LocalMusicUpgradeTask task, Throwable err) {
            // An UpgradeCompleteException is treated as a successful completion.
            handleTaskEvent(task, (err instanceof UpgradeCompleteException ? TaskState.complete :TaskState.failure), err);
        }
    }

    /**
     * Reads stored counters, not live ones, and subtracts the fillers; for example, 40 MB upgraded
     * with a 10 MB fill reports 30 MB.
     */
    private void broadcastResultSummary(){
        SharedPreferences prefs = getCounterPrefs();
        Intent intent = new Intent("UPGRADE_BROADCAST_TASK_ACTION");
        intent.putExtra("UPGRADE_BROADCAST_COMMAND_TYPE",UPGRADE_TOTAL_COMPLETE);
        intent.putExtra("UPGRADE_FAIL_REASON",instance == null ? FailReason.SUCCESS : getFailReason());
        intent.putExtra("UPGRADE_TOTAL_BYTE_SIZE",prefs.getLong("totalByteSize",0));
        intent.putExtra("UPGRADE_TOTAL_COMPLETE_BYTE_SIZE",prefs.getLong("totalUpgradedByteSize",0) - prefs.getLong("fillSize",0));
        intent.putExtra("UPGRADE_TOTAL_SUCCESS_AMOUNT",prefs.getInt("totalSuccessTaskAmount",0));
        intent.putExtra("UPGRADE_TOTAL_RAW_BYTE_SIZE",prefs.getLong("totalRawFileSize",0));
        intent.putExtra("UPGRADE_TOTAL_NEW_BYTE_SIZE",prefs.getLong("totalNewFileSize",0));
        intent.putExtra("UPGRADE_TOTAL_FAILE_AMOUNT",prefs.getInt("totalFailTaskAmount",0));
        intent.putExtra("UPGRADE_TOTAL_AMOUNT",prefs.getInt("totalFailTaskAmount",0) + prefs.getInt("totalSuccessTaskAmount",0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The live counterpart of broadcastResultSummary, using the in-memory counters and subtracting
     * fillSize from the upgraded bytes.
     */
    private void broadcastTaskStats(UpgradeCommand command ,FailReason failReason) {
        Intent intent = new Intent("UPGRADE_BROADCAST_TASK_ACTION");
        intent.putExtra("UPGRADE_BROADCAST_COMMAND_TYPE", command);
        intent.putExtra("UPGRADE_FAIL_REASON",failReason);
        intent.putExtra("UPGRADE_TOTAL_BYTE_SIZE", totalByteSize.get());
        intent.putExtra("UPGRADE_TOTAL_COMPLETE_BYTE_SIZE", upgradedByteSize.get() - fillSize.get());
        intent.putExtra("UPGRADE_TOTAL_SUCCESS_AMOUNT",successCount.get());
        intent.putExtra("UPGRADE_TOTAL_RAW_BYTE_SIZE",rawFileByteSize.get());
        intent.putExtra("UPGRADE_TOTAL_NEW_BYTE_SIZE",newFileByteSize.get());
        intent.putExtra("UPGRADE_TOTAL_FAILE_AMOUNT",failCount.get());
        intent.putExtra("UPGRADE_TOTAL_AMOUNT",taskStates.size());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Static, so the completion text can be sent without a session instance.
     */
    public static void broadcastComplete(Context ctx){
        Intent intent = new Intent("UPGRADE_BROADCAST_PROCESS_OUT_ACTION");
        intent.putExtra("UPGRADE_BROADCAST_PROCESS_INFO", ctx.getString(R.string.localMusicUpgradingComplete));
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Holds the counter snapshot written by setTaskState.
     */
    private static SharedPreferences getCounterPrefs(){
        return NeteaseMusicApplication.getInstance().getSharedPreferences("localmusic_upgrade_task_counter", Context.MODE_PRIVATE);
    }

    /**
     * Holds one state string per task id.
     */
    private static SharedPreferences getRecorderPrefs(){
        return NeteaseMusicApplication.getInstance().getSharedPreferences("localmusic_upgrade_task_recorder", Context.MODE_PRIVATE);
    }

    /**
     * Holds the run state, the pattern and the result flag.
     */
    private static SharedPreferences getStatePrefs(){
        return NeteaseMusicApplication.getInstance().getSharedPreferences("localmusic_upgrade_task_state", Context.MODE_PRIVATE);
    }

    private LocalMusicInfo getLocalMusicInfo(long mediaId){
        return LocalMusicManager.getInstance().getLocalMusicById(mediaId);
    }

    private void updateLocalMusic(long mid, int bitrate, long musicId, MusicInfo info){
        LocalMusicManager.getInstance().rebuildLocalMusic(mid, musicId, musicId, info);
    }

    /**
     * Called only when the task reports that its context is gone; passes the song's bitrate and
     * size to the download manager.
     */
    private void reportStats(int bitrate, long fileSize, long musicId){
        NeteaseMusicApplication.getInstance().getDownloadManager().updateFileInfo(1, musicId, bitrate, fileSize);
    }
}
