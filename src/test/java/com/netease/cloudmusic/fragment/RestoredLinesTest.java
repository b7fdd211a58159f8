package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Lines of the first commit put back, each through the screen that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoredLinesTest {
    @Rule
    public final AppSession session = new AppSession();

    private static Comment find(PagerListView<?> list, String content) {
        for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
            Comment comment = ((CommentListEntry) list.getRealAdapter().getItem(i)).getComment();
            if (comment != null && content.equals(comment.getContent())) {
                return comment;
            }
        }
        return null;
    }

    @Test
    public void songCommentIsWrittenInTheResourceHeader() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceCommentActivity.start(caller, "", -1L, 101L, 4);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ResourceCommentActivity screen = Robolectric.buildActivity(ResourceCommentActivity.class, intent).setup().get();
        AbstractCommentFragment comments = (AbstractCommentFragment) screen.getSupportFragmentManager().findFragmentById(R.id.commentFragment);
        PagerListView<?> list = (PagerListView<?>) comments.getView().findViewById(R.id.list);
        AppSession.waitFor(() -> comments.dataLoaded);
        // the song's header (first header of the list) carries the input bar
        View header = list.getAdapter().getView(0, null, list);
        assertNotNull(header.findViewById(R.id.commentResName));
        EditText edit = (EditText) header.findViewById(R.id.edit);

        header.findViewById(R.id.post).performClick();
        assertEquals(screen.getString(R.string.inputComment), ShadowToast.getTextOfLatestToast());

        String content = "header" + System.nanoTime();
        edit.setText(content);
        header.findViewById(R.id.post).performClick();
        AppSession.waitFor(() -> find(list, content) != null);
        assertEquals(1L, find(list, content).getUser().getUserId());
    }
}
