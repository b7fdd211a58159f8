package com.netease.cloudmusic.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.netease.cloudmusic.CoreTestApp.class)
public class IndexBarTest {

    /** Rows filed under their first letter, non-letters under "*", as the list adapters do. */
    static class LetterAdapter extends ArrayAdapter<String> implements SectionIndexer {
        LetterAdapter(String... rows) {
            super(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows);
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int section) {
            for (int i = 0; i < getCount(); i++) {
                char c = Character.toUpperCase(getItem(i).charAt(0));
                if ((Character.isLetter(c) ? c : '*') == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }
    }

    @Test
    public void touchHeightPicksLetterClampedToTheBar() {
        assertEquals("A", IndexBar.LETTERS[IndexBar.letterIndexAt(0, 270)]);
        assertEquals("B", IndexBar.LETTERS[IndexBar.letterIndexAt(15, 270)]);
        assertEquals("#", IndexBar.LETTERS[IndexBar.letterIndexAt(269, 270)]);
        assertEquals("A", IndexBar.LETTERS[IndexBar.letterIndexAt(-30, 270)]);
        assertEquals("#", IndexBar.LETTERS[IndexBar.letterIndexAt(400, 270)]);
        assertEquals('*', IndexBar.sectionOf(26));
        assertEquals('C', IndexBar.sectionOf(2));
    }

    @Test
    public void letterMovesListToItsFirstRowThroughHeaders() {
        Application app = RuntimeEnvironment.getApplication();
        ListView list = new ListView(app);
        list.addHeaderView(new android.view.View(app));
        list.setAdapter(new LetterAdapter("alice", "bob", "bruno", "zed", "9lives"));
        IndexBar bar = new IndexBar(app);
        bar.setListView(list);

        assertEquals(1, bar.moveToLetter(1));
        assertEquals(4, bar.moveToLetter(26));
        // A letter without rows leaves the list where it is.
        assertEquals(-1, bar.moveToLetter(2));
    }
}
