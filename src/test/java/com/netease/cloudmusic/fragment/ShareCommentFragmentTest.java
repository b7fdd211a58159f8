/*
 * Renders ShareCommentFragment, the shareable comment card, for a comment on playlist 42 by user
 * 7, once as a plain comment and once as a reply. show hosts the fragment in a bare
 * FragmentActivity and returns its view. It also checks the share URL built from the playlist's id
 * and creator id. The tests then read the resource name, the by-line, the comment text and whether
 * the quoted original block shows.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The comment card that the comment screens render into a bitmap for sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCommentFragmentTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Builds a Profile with only an id and a nickname.
     */
    private static Profile user(long id, String nickname) {
        Profile profile = new Profile();
        profile.setUserId(id);
        profile.setNickname(nickname);
        return profile;
    }

    /**
     * A resource type 0 comment on the playlist, written by user 8. With repliedTo non-null it
     * also gets the replied user, status 0 and the original text "first!". With null, no reply
     * fields are set.
     */
    private static Comment playlistComment(Profile repliedTo) {
        PlayList playList = new PlayList();
        playList.setId(42L);
        playList.setName("Rainy songs");
        playList.setCoverUrl("");
        playList.setCreateUser(user(7L, "maker"));
        Comment comment = new Comment();
        comment.setResourceType(0);
        comment.setResObj(playList);
        comment.setUser(user(8L, "alice"));
        comment.setContent("great list");
        if (repliedTo != null) {
            comment.setBeRepliedUser(repliedTo);
            comment.setOriginalStatus(0);
            comment.setOriginalContent("first!");
        }
        return comment;
    }

    private View show(Comment comment) {
        // Fresco is set up on each call, before the fragment's view is created.
        Fresco.initialize(RuntimeEnvironment.getApplication());
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        ShareCommentFragment fragment = new ShareCommentFragment();
        Bundle args = new Bundle();
        args.putSerializable("comment", comment);
        fragment.setArguments(args);
        // commitNow adds the fragment at once, so its view exists when getView is called; the idle
        // then runs any posted work.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        // The share URL must carry the playlist id 42 and its creator's id 7.
        assertTrue(fragment.getShareUrl().contains("/playlist?id=42&creatorid=7"));
        return fragment.getView();
    }

    @Test
    public void showsThePlaylistAndThePlainComment() {
        View view = show(playlistComment(null));
        assertEquals("Rainy songs", ((TextView) view.findViewById(R.id.resName)).getText().toString());
        // The by-line is "by " plus the creator's nickname, maker.
        assertEquals("by maker", ((TextView) view.findViewById(R.id.resSubtext)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.comment)).getText().toString().contains("great list"));
        // With no replied user, the quoted original block is hidden entirely.
        assertEquals(View.GONE, view.findViewById(R.id.originBlock).getVisibility());
    }

    @Test
    public void aReplyQuotesTheOriginalComment() {
        View view = show(playlistComment(user(9L, "bob")));
        assertEquals(View.VISIBLE, view.findViewById(R.id.originBlock).getVisibility());
        String origin = ((TextView) view.findViewById(R.id.originComment)).getText().toString();
        // The quote must name the replied user, bob, and hold the original text.
        assertTrue(origin, origin.contains("bob") && origin.contains("first!"));
    }
}
