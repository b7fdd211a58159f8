/*
 * Checks that a MenuHandler set on ActionMenuActivity takes both the back key and the toolbar's Up
 * in place of closing the screen. It also checks that setting the handler to null brings back the
 * plain finish.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.AppSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The back chain of BaseActivity: back and the toolbar's Up both end in handleBackPressed(), where a hosted
 * fragment's MenuHandler takes over.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionMenuActivityTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Counts only onBack calls. The menu callbacks stay empty because the test never builds or
     * picks a menu.
     */
    static class CountingHandler implements ActionMenuActivity.MenuHandler {
        int backs;

        @Override
        public void onCreateMenu(Menu menu) {
        }

        @Override
        public void onMenuItemSelected(MenuItem item) {
        }

        @Override
        public void onBack() {
            backs++;
        }
    }

    @Test
    public void menuHandlerReplacesBackAndUpUntilRemoved() {
        ActionMenuActivity activity = Robolectric.buildActivity(ActionMenuActivity.class).setup().get();
        CountingHandler handler = new CountingHandler();
        activity.setMenuHandler(handler);

        // One back and one Up give backs == 2 while the activity stays open, so both paths reach
        // the same handler.
        activity.onBackPressed();
        activity.onToolbarBack();
        assertEquals(2, handler.backs);
        assertFalse(activity.isFinishing());

        // With no handler set, the next back takes the default path, which finishes the activity.
        activity.setMenuHandler(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
