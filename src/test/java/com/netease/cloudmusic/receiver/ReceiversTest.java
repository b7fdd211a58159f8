/*
 * Sends MEDIA_BUTTON broadcasts carrying key events to the app's own receivers, then reads the
 * PlayService intents that Robolectric records instead of starting the service. Headset-hook
 * timing is driven by how long a key is held and by idling the main looper past the click wait. A
 * separate test runs UploadService's remove command by hand, then waits for its local broadcast
 * and for the deleted copy.
 */
package com.netease.cloudmusic.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.dao.ProgramStore;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.service.upload.UploadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Headset and Bluetooth media keys, as the system delivers them to the manifest's receiver, and the upload
 * service's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule
    public final AppSession session = new AppSession();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the key's down and up, pressed at {@code down} and released at {@code up}, through every receiver the
     * system finds for MEDIA_BUTTON.
     */
    private void press(int keyCode, long down, long up) {
        // Each broadcast's KeyEvent has downTime down; its eventTime is down for ACTION_DOWN and
        // up for ACTION_UP, so up minus down is how long the key was held. The looper is idled
        // after each broadcast so that the receiver handles the down before the up arrives.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Setting the package limits delivery to this app's receivers.
            intent.setPackage(app.getPackageName());
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(down, action == KeyEvent.ACTION_DOWN ? down : up, action, keyCode, 0));
            app.sendBroadcast(intent);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Pops the next recorded service start and fails unless it exists and targets PlayService.
     */
    private Intent nextCommand() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no command to the play service", intent);
        assertEquals("com.netease.cloudmusic.service.PlayService", intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void mediaKeysSendTheirCommandToThePlayService() {
        // Event times come from uptimeMillis, the clock that KeyEvent times use.
        long now = SystemClock.uptimeMillis();
        press(KeyEvent.KEYCODE_MEDIA_NEXT, now, now + 50);
        Intent next = nextCommand();
        assertEquals("com.netease.cloudmusic.PLAYNEXT", next.getAction());
        assertEquals(3, next.getIntExtra("action_source", 0));
        // Pressed a second after the first key, as a separate press.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, now + 1000, now + 1050);
        assertEquals("com.netease.cloudmusic.PAUSE", nextCommand().getAction());
    }

    @Test
    public void headsetHookClicksToggleSkipAndGoBack() {
        // Each click group starts 5000 ms after the previous one, so each group is timed on its
        // own.
        long now = SystemClock.uptimeMillis() + 10000;
        // one click: toggle once the double-click time has passed
        press(KeyEvent.KEYCODE_HEADSETHOOK, now, now + 100);
        // Right after a single click nothing has started yet, because the toggle waits for a
        // possible second click.
        assertNull(shadowOf(app).getNextStartedService());
        // Idling 600 ms of looper time passes that wait, and the single toggle is sent.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("com.netease.cloudmusic.TOGGLEPAUSE", nextCommand().getAction());

        // two clicks: next
        now += 5000;
        press(KeyEvent.KEYCODE_HEADSETHOOK, now, now + 100);
        // A second click 200 ms after the first turns the pair into one next command. The null
        // check below shows that no toggle is sent as well.
        press(KeyEvent.KEYCODE_HEADSETHOOK, now + 200, now + 300);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("com.netease.cloudmusic.PLAYNEXT", nextCommand().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // a long press: previous, at once
        now += 5000;
        // Held for 800 ms, the press sends previous on release, with no idling needed. The later
        // idle shows that nothing else follows it.
        press(KeyEvent.KEYCODE_HEADSETHOOK, now, now + 800);
        assertEquals("com.netease.cloudmusic.PLAYPREV", nextCommand().getAction());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelledUploadLeavesTheQueueAndItsCopy() throws Exception {
        // Sets up the directories that UPLOAD_DIR points into before the copy is written there.
        AppConstants.initDirectories(app);
        LocalProgram program = new LocalProgram();
        program.setFileName("talk.mp3");
        program.setName("talk");
        ProgramStore.getInstance().getProgramStatus(program);
        File copy = new File(AppConstants.UPLOAD_DIR, "talk.mp3");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        final List<Intent> changes = new ArrayList<Intent>();
        // Collects the upload queue changes that the service sends through the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter("com.netease.cloudmusic.action.UPLOAD_QUEUE_CHANGE"));

        // removeUpload only records a service start; the test runs that intent on a built
        // UploadService with start id 1.
        UploadService.removeUpload(app, "talk.mp3");
        Intent command = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UploadService.class, command).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // cancelUpload broadcasts the change first and deletes the copy afterwards: wait for both
        while ((changes.isEmpty() || copy.exists()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Exactly one queue change arrives, with queue_change_type -1, and the store no longer
        // finds the program.
        assertEquals(1, changes.size());
        assertEquals(-1, changes.get(0).getIntExtra("queue_change_type", 0));
        assertFalse(copy.exists());
        assertNull(ProgramStore.getInstance().findProgram("talk.mp3"));
    }
}
