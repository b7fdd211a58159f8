package com.netease.cloudmusic.meta;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.netease.cloudmusic.CoreTestApp.class)
public class FilePartTest {
    @Test
    public void rangesMergeWhenTheyTouchOrOverlap() throws Exception {
        FilePart part = new FilePart();
        part.addPart(300, 500);
        part.addPart(0, 100);
        part.addPart(100, 200);
        assertEquals(2, part.getParts().size());
        assertEquals(400, part.getSize());
        part.addPart(150, 350);
        assertEquals(1, part.getParts().size());
        assertEquals(500, part.getSize());
        assertEquals(350, part.getLastValue());

        FilePart read = new FilePart(new JSONArray(part.toJSONArray().toString()));
        assertEquals(part.getParts(), read.getParts());
        assertEquals(500, read.getSize());
    }

    @Test
    public void cloneRecordsApart() {
        FilePart part = new FilePart();
        part.addPart(0, 10);
        FilePart copy = part.clone();
        copy.addPart(20, 30);
        assertEquals(10, part.getSize());
        assertEquals(20, copy.getSize());
    }
}
