/*
 * Signs in by phone and opens the writing screens with the values a caller would hand them, then
 * checks the prefilled text and which views are on screen. The first test walks every screen once.
 * The other two follow the playlist editor further: one saves a new name through the menu, the
 * other uploads a gallery picture as the cover. Both then read playlist 31 back from ApiClient to
 * see that the change was kept.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.AtSomeBodyFragment;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.UserTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The writing screens: replying to a comment, forwarding an event, editing a playlist, picking
 * someone to mention and sharing out, each filled from what its caller hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensALEditTest extends ScreensALSupport {

    @Test
    public void editScreensStartFromWhatTheCallerHandsThem() throws Exception {
        session.signIn("13800000000", "123456");

        // The starter gets the comment thread key, the id 71 and the nickname replied to. Only the
        // nickname is checked, in the title.
        EditCommentActivity reply = open(EditCommentActivity.class,
                () -> EditCommentActivity.start(caller, "4_101", 71L, "歌单达人", "reply"));
        assertTrue(reply.getTitle().toString().contains("歌单达人"));
        AppSession.assertOnScreen(reply.findViewById(R.id.editCommentContent));
        ((EditText) reply.findViewById(R.id.editCommentContent)).setText("同感");
        // Menu item 1 is the send action. The test then waits for the screen to finish, which it
        // expects once the reply has gone.
        shadowOf(reply).clickMenuItem(1);
        waitFor(reply::isFinishing);

        Profile author = new Profile();
        author.setNickname("歌单达人");
        UserTrack forwarded = new UserTrack();
        forwarded.setId(91L);
        forwarded.setUser(author);
        forwarded.setMsg("分享单曲");
        forwarded.setType(UserTrack.TYPE.FORWARD_EVENT);
        // This is a forward of another event, so the prefilled text quotes the forwarded author's
        // nickname and message in the form //@nickname: message.
        forwarded.setForwardTrack(new UserTrack());
        ForwardTrackActivity forward = open(ForwardTrackActivity.class, () -> ForwardTrackActivity.startWithTrack(caller, forwarded));
        assertEquals("//@歌单达人: 分享单曲", ((EditText) forward.findViewById(R.id.editForwardContent)).getText().toString());
        AppSession.assertOnScreen(forward.findViewById(R.id.editForwardContent));

        PlayList playList = ApiClient.getInstance().getPlaylistDetail(31L);
        // Playlist 31 from ApiClient goes through buildBasicInfoPlayList before it is handed on,
        // and the name row shows its name.
        EditPlayListActivity edit = open(EditPlayListActivity.class, () -> EditPlayListActivity.start(caller, PlayList.buildBasicInfoPlayList(playList)));
        assertEquals("我喜欢的音乐", ((TextView) edit.findViewById(R.id.editpl_name_text)).getText().toString());
        AppSession.assertOnScreen(edit.findViewById(R.id.editpl_name_text));
        // the name's row opens the name's editor in its place
        edit.findViewById(R.id.editpl_change_name).performClick();
        // After the click, the name editor must be on screen in place of the name row.
        AppSession.assertOnScreen(edit.findViewById(R.id.editpl_name_edit));

        // The picker is started for a result with request code 5, as a caller would do it, then
        // built from the intent the shadow recorded.
        caller.startActivityForResult(AtSomebodyActivity.createIntent(caller), 5);
        AtSomebodyActivity at = Robolectric.buildActivity(AtSomebodyActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertTrue(at.getSupportFragmentManager().findFragmentById(R.id.atSomeBodyFragment) instanceof AtSomeBodyFragment);

        // With these arguments, the screen's title is expected to be the Sina Weibo share string.
        ExternalShareActivity share = open(ExternalShareActivity.class,
                () -> ExternalShareActivity.start(caller, 2, 4, "分享晴天", null, null, "http://127.0.0.1/song/101"));
        assertEquals(share.getString(R.string.share2SinaWeibo), share.getTitle().toString());
    }

    @Test
    public void playlistEditorSavesTheNameFromItsMenu() throws Exception {
        session.signIn("13800000000", "123456");
        PlayList playList = ApiClient.getInstance().getPlaylistDetail(31L);
        EditPlayListActivity edit = open(EditPlayListActivity.class, () -> EditPlayListActivity.start(caller, PlayList.buildBasicInfoPlayList(playList)));
        edit.findViewById(R.id.editpl_change_name).performClick();
        ((EditText) edit.findViewById(R.id.editpl_name_edit)).setText("跑步歌单");
        // the editor's save (保存) sends the name and returns to the info page, which shows it
        shadowOf(edit).clickMenuItem(1);
        // Polls until the name row shows the new name, then reads playlist 31 again to see that
        // the server stored it as well.
        waitFor(() -> "跑步歌单".equals(((TextView) edit.findViewById(R.id.editpl_name_text)).getText().toString()));
        AppSession.assertOnScreen(edit.findViewById(R.id.editpl_name_text));
        assertEquals("跑步歌单", ApiClient.getInstance().getPlaylistDetail(31L).getName());
    }

    @Test
    public void playlistEditorKeepsTheNewCover() throws Exception {
        session.signIn("13800000000", "123456");
        // The picture is made before the editor opens, then handed back as the gallery's result
        // for the cover row.
        java.io.File picture = AppSession.galleryPicture();
        PlayList playList = ApiClient.getInstance().getPlaylistDetail(31L);
        EditPlayListActivity edit = open(EditPlayListActivity.class, () -> EditPlayListActivity.start(caller, PlayList.buildBasicInfoPlayList(playList)));
        // the cover row: the gallery hands back a picture
        AppSession.pickFromGallery(edit, edit.findViewById(R.id.editpl_change_cover), picture);
        // The success toast is taken as the sign that the upload ended. String.valueOf turns a
        // missing toast into "null" rather than throwing.
        waitFor(() -> edit.getString(R.string.uploadCoverSuccess).equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // the playlist has the new cover, no longer its first one
        String cover = ApiClient.getInstance().getPlaylistDetail(31L).getCoverUrl();
        // The URL doubles as the assertion message, so a failure prints it. It must end in .jpg
        // but not in /31.jpg.
        assertTrue(cover, cover.endsWith(".jpg") && !cover.endsWith("/31.jpg"));
    }
}
