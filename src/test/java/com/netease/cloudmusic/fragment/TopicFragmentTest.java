/*
 * Opens TopicActivity for one comment thread and polls until its subject list fills. It then
 * checks that exactly one subject loads and checks its title. It also checks that the row's
 * subtitle, built from the relatedSubjectInfo format, is visible and laid out, and that the cover
 * sits beside the title.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.TopicActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * TopicActivity hosts TopicFragment, which pages the subjects of a comment thread from the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicFragmentTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void topicScreenListsTheSubjectsOfItsThread() throws Exception {
        // an earlier test may have pointed ApiRequest at its own server
        ApiRequest.initUrls();
        // The extras request_type 2 and thread_id "4_101" pick the thread to load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
                .putExtra("request_type", 2).putExtra("thread_id", "4_101");
        TopicActivity activity = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
        @SuppressWarnings("unchecked")
        PagerListView<Subject> list = (PagerListView<Subject>) activity.findViewById(R.id.classification_tags_list);
        // Polls for up to 10 seconds, flushing the main looper every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (list.getRealAdapter().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(list.getRealAdapter().getCount() > 0);
        // A further idle lets queued work finish before exact counts and row views are checked.
        ShadowLooper.idleMainLooper();
        // the one subject about song 101, by its creator
        assertEquals(1, list.getRealAdapter().getCount());
        assertEquals("常见问题", ((Subject) list.getRealAdapter().getItem(0)).getTitle());
        // With a single row, list.findViewById finds that row's subtitle.
        TextView by = (TextView) list.findViewById(R.id.subjectSubTitle);
        // The expected text is relatedSubjectInfo formatted with the nickname and 0.
        assertEquals(activity.getString(R.string.relatedSubjectInfo, "歌单达人", 0), by.getText().toString());
        // Shown with nonzero height and a visible rectangle on screen, not merely VISIBLE.
        assertTrue(by.isShown() && by.getHeight() > 0 && by.getGlobalVisibleRect(new Rect()));
        AppSession.assertBeside(list.findViewById(R.id.subjectCover), list.findViewById(R.id.subjectTitle));
    }
}
