package com.netease.cloudmusic.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.netease.cloudmusic.CoreTestApp;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.LocalProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class ProgramStoreTest {

    private static LocalProgram program(String file) {
        LocalProgram p = new LocalProgram();
        p.setFileName(file);
        p.setName("name-" + file);
        p.setSongIds(new ArrayList<Long>(Arrays.asList(3L, 4L)));
        p.setShareTypes(new ArrayList<Integer>(Arrays.asList(1)));
        Radio radio = new Radio(77);
        radio.setName("radio");
        p.setRadio(radio);
        return p;
    }

    @Test
    public void programsMoveThroughUploadStates() {
        ProgramStore store = ProgramStore.getInstance();
        assertEquals(1, store.getProgramStatus(program("a.mp3")));
        assertEquals(1, store.getProgramStatus(program("b.mp3")));
        assertEquals(0, store.getUploadState("a.mp3"));
        assertEquals(-1, store.getUploadState("missing.mp3"));

        LocalProgram read = store.findProgram("a.mp3");
        assertEquals(Arrays.asList(3L, 4L), read.getSongIds());
        assertEquals(77, read.getRadio().getRadioId());

        assertEquals(1, store.setLongValue("a.mp3", 9001));
        assertEquals(1, store.setIntValue("a.mp3", 3));
        assertEquals("a.mp3", store.getProgramKey(9001));
        assertEquals(1, store.getPendingPrograms().size());

        store.setIntValue("b.mp3", 2);
        store.setRetryTime("b.mp3", 5000);
        assertEquals(Arrays.asList(5000L), store.getRetryTimes());

        assertEquals(1, store.getFileStatus("a.mp3"));
        assertNull(store.findProgram("a.mp3"));
        assertEquals(0, store.setIntValue("a.mp3", 1));
    }
}
