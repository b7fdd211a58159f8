package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.meta.Radio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectedRadioListActivityTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void rowsLeaveRoomForBothHeadersAndTheApplyRowWhenNothingIsCreated() {
        Radio mine = new Radio();
        Radio subscribed = new Radio();
        List<Radio> rows = CollectedRadioListActivity.buildRows(Collections.singletonList(mine), Arrays.asList(subscribed, subscribed));
        assertEquals(5, rows.size());
        assertNull(rows.get(0));
        assertSame(mine, rows.get(1));
        assertNull(rows.get(2));
        assertSame(subscribed, rows.get(3));

        List<Radio> none = CollectedRadioListActivity.buildRows(Collections.<Radio>emptyList(), Collections.singletonList(subscribed));
        assertEquals(4, none.size());
        assertNull(none.get(1));
        assertNull(none.get(2));
        assertSame(subscribed, none.get(3));
    }
}
