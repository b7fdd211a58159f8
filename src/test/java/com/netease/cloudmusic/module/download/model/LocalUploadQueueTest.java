package com.netease.cloudmusic.module.download.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.cloudmusic.CoreTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class LocalUploadQueueTest {

    @Test
    public void storedStatesAreReadAgainstTheQueue() {
        LocalUploadQueue queue = LocalUploadQueue.getInstance();
        queue.setBlocked(true);
        queue.offer(new UploadTask("/music/queued.mp3"));
        try {
            // queued here: waiting, whatever the row says
            assertEquals(1, queue.resolveState("/music/queued.mp3", 4, 1));
            // left waiting or uploading by an earlier run: paused
            assertEquals(3, queue.resolveState("/music/old.mp3", 1, 1));
            assertEquals(3, queue.resolveState("/music/old.mp3", 2, 1));
            // done and failed rows keep their state
            assertEquals(5, queue.resolveState("/music/done.mp3", 5, 1));
            assertEquals(4, queue.resolveState("/music/failed.mp3", 4, 1));
            assertTrue(queue.isPaused());
        } finally {
            queue.clear();
        }
    }
}
