/*
 * Opens the private message detail screen for user 2 in two ways: with a full Profile extra and no
 * sign-in, or signed in through startChatWithUserId with only the id. Each test polls the message
 * list until it fills, then checks the first message or the screen title. In the second test the
 * title 歌单达人 cannot come from the caller, because only the id is passed.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * PrivateMsgDetailActivity hosts PrivateMsgDetailFragment, which loads the conversation with one user from the
 * stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateMsgDetailFragmentTest {
    @Rule
    public final AppSession session = new AppSession();


    @Test
    public void conversationShowsTheMessagesExchangedWithTheUser() throws Exception {
        // The extra carries a Profile with an id and a nickname, so the screen has the other
        // user's name before anything loads.
        Profile user = new Profile();
        user.setUserId(2L);
        user.setNickname("歌单达人");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateMsgDetailActivity.class).putExtra("userProfile", user);
        PrivateMsgDetailActivity activity = Robolectric.buildActivity(PrivateMsgDetailActivity.class, intent).setup().get();
        @SuppressWarnings("unchecked")
        PagerListView<PrivateMessageDetail> list = (PagerListView<PrivateMessageDetail>) activity.findViewById(android.R.id.list);
        // Polls for up to 15 seconds, flushing the main looper every 50 ms so that loaded messages
        // reach the adapter.
        long end = System.currentTimeMillis() + 15000;
        while (list.getRealAdapter().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(list.getRealAdapter().getCount() > 0);
        // Item 0 is expected to be the message that user 2 sent, 你好.
        PrivateMessageDetail message = list.getRealAdapter().getItem(0);
        assertEquals("你好", message.getMsgContent());
        assertEquals(2L, message.getFromUser().getUserId());
        assertEquals("歌单达人", activity.getTitle().toString());
    }

    @Test
    public void conversationOpenedByTheUserIdNamesTheUser() throws Exception {
        // as the playlist sheet opens the chat of a song that came from a private message
        session.signIn("13800000000", "123456");
        // A bare activity stands in as the caller whose startActivity call launches the chat
        // screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PrivateMsgDetailActivity activity = AppSession.open(caller, PrivateMsgDetailActivity.class,
                () -> PrivateMsgDetailActivity.startChatWithUserId(caller, 2L));
        PagerListView<?> list = (PagerListView<?>) activity.findViewById(android.R.id.list);
        // The title is checked only after messages load, because only the id 2 was handed over.
        AppSession.waitFor(() -> !list.getRealAdapter().isEmpty());
        assertEquals("歌单达人", activity.getTitle().toString());
    }
}
