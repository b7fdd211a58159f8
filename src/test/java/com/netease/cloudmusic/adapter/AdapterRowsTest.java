/*
 * Drives list adapters directly, with no ListView around them. Each test fills an adapter through
 * replaceAll, addAll2 or its add methods and builds rows with getView(position, null, null). It
 * then reads TextViews and visibilities by id and taps child views to see which activity the
 * shared activity field is asked to start. clickAndGetStarted and clickRow pop the next started
 * Intent from that activity's shadow, so an earlier unread start would be returned in place of the
 * one just tapped. Static builders such as user, msg, track, comment, ranked, board, entry, group
 * and playlist set the fields each test relies on and leave the rest at their defaults.
 */
package com.netease.cloudmusic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.ArtistBillboardActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.ListenMusicRankActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.UniqueResourceActivity;
import com.netease.cloudmusic.activity.UserBillboardActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.MainPagerRcmdFragment;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.Billboard;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.CommonMessage;
import com.netease.cloudmusic.meta.Event;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MainPagerRcmdEntryGroup;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.NewForwardData;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.PlayListSimple;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.PrivatePicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.MainPagerRcmdGridEntry;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.meta.virtual.RadioAndPrgSpotEntry;
import com.netease.cloudmusic.meta.virtual.SearchMusicInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the list rows of the adapters show for a given item, which row type each item gets, and where a tap
 * on a row leads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRowsTest {
    /**
     * JUnit applies this rule around each test method; the tests read the current user id from
     * SessionManager while it is in place.
     */
    @Rule
    public final AppSession session = new AppSession();

    /**
     * One resumed plain activity serves as the adapters' context and as the activity whose shadow
     * records started Intents. JUnit makes a new test instance per method, so each test gets its
     * own.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Casts the found view to TextView, so an id that names another widget throws
     * ClassCastException and a missing id throws NullPointerException; both make a wrong layout
     * fail loudly.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Taps the view with the given id and pops the Intent the tap started. The assertion message
     * names the view by its resource entry name, so a failure shows which view started nothing.
     */
    private Intent clickAndGetStarted(View row, int id) {
        row.findViewById(id).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started by a tap on " + activity.getResources().getResourceEntryName(id), intent);
        return intent;
    }

    /**
     * Only the user id and nickname are set, and other profile fields keep their defaults.
     */
    private static Profile user(long id, String name) {
        Profile p = new Profile();
        p.setUserId(id);
        p.setNickname(name);
        return p;
    }

    // ---- private messages: one row type per message kind, the attached resource opens its page ----

    private static PrivateMessageDetail msg(Profile from, Profile to, int type, Object object, String content) {
        // The id is derived from the type, so type 6 gives 106. The twelve types in the list below
        // are all distinct, so each message gets its own id. The time is the current moment and
        // the title is empty.
        PrivateMessageDetail d = new PrivateMessageDetail();
        d.setId(100 + type);
        d.setFromUser(from);
        d.setToUser(to);
        d.setType(type);
        d.setMsgObject(object);
        d.setMsgContent(content);
        d.setTitle("");
        d.setTime(System.currentTimeMillis());
        return d;
    }

    @Test
    public void privateMessagesGetARowForEachKindAndOpenWhatTheyCarry() {
        Profile me = user(SessionManager.getInstance().getUserId(), "me");
        Profile friend = user(me.getUserId() + 7, "friend");
        MusicInfo song = new MusicInfo();
        song.setId(11);
        song.setMusicName("song");
        Album album = new Album();
        album.setId(22);
        album.setName("album");
        album.setImage("http://127.0.0.1/album.jpg");
        song.setAlbum(album);
        Artist artist = new Artist(33, "singer");
        MV mv = new MV();
        mv.setId(44);
        mv.setName("video");
        mv.setArtistName("band");
        Subject subject = new Subject();
        subject.setId(55);
        subject.setTitle("column");
        Event event = new Event();
        event.setTitle("party");
        event.setEventUrl("http://127.0.0.1/event");
        CommonMessage common = new CommonMessage();
        common.setTitle("common");
        common.setUrl("http://127.0.0.1/common");
        PrivatePicInfo pic = new PrivatePicInfo();
        pic.setUrl("http://127.0.0.1/p.jpg");
        pic.setWidth(100);
        pic.setHeight(100);

        // Both trailing constructor arguments are null in this test.
        PrivateMsgAdapter adapter = new PrivateMsgAdapter(activity, null, null);
        // Positions in this list pair by index with the types array below and with the getView
        // calls that follow.
        adapter.replaceAll(new ArrayList<PrivateMessageDetail>(Arrays.asList(
                msg(friend, me, 6, null, "hello"),      // 0 text
                msg(me, friend, 2, album, "look"),      // 1 album
                msg(friend, me, 3, artist, ""),         // 2 artist
                msg(friend, me, 7, mv, ""),             // 3 mv
                msg(friend, me, 15, null, ""),          // 4 comment (deleted)
                msg(friend, me, 8, subject, ""),        // 5 subject
                msg(friend, me, 11, event, ""),         // 6 event
                msg(friend, me, 16, pic, ""),           // 7 picture
                msg(friend, me, 23, common, ""),        // 8 common layout
                msg(friend, me, 99, null, ""),          // 9 unknown kind: a resource row
                msg(friend, me, 1, song, ""),           // 10 song
                msg(friend, me, 10, friend, ""))));     // 11 user card
        // Expected view types by row. Kinds 99 and 1 both map to type 1 and kind 10 maps to type
        // 2, so only nine distinct types, 0 to 8, appear across twelve rows. Each getView call
        // must also return a non-null row.
        int[] types = {0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 1, 2};
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], adapter.getItemViewType(i));
            assertNotNull(adapter.getView(i, null, null));
        }

        // Row 0 is the friend's text message and the first in the list.
        View text = adapter.getView(0, null, null);
        assertEquals("hello", text(text, R.id.privateMsgContent));
        // the first row opens the day; a friend's message shows the friend's face, mine does not
        assertEquals(View.VISIBLE, visibility(text, R.id.privateMsgTimeLine));
        assertEquals(View.VISIBLE, visibility(text, R.id.privateMsgAvatar));
        View albumRow = adapter.getView(1, null, null);
        assertEquals(View.GONE, visibility(albumRow, R.id.privateMsgTimeLine));
        assertEquals(View.GONE, visibility(albumRow, R.id.privateMsgAvatar));
        // The resource name is the privateResName format filled with the album's name. The song
        // row checks the same format with the song's name.
        assertEquals(activity.getString(R.string.privateResName, "album"), text(albumRow, R.id.trackResName));
        // Tapping the album row's attached area must start AlbumActivity.
        Intent open = clickAndGetStarted(albumRow, R.id.commonResAttachedContentArea);
        assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());

        View songRow = adapter.getView(10, null, null);
        assertEquals(activity.getString(R.string.privateResName, "song"), text(songRow, R.id.trackResName));
        // The song was given an album with an image URL, and its cover view must be visible.
        assertEquals(View.VISIBLE, visibility(songRow, R.id.trackResCoverImg));

        // The artist row, like the user card at row 11, has view type 2 and uses the profileName
        // and attachedContentArea views. The artist row hides the profile image, and the two rows'
        // taps start different screens.
        View artistRow = adapter.getView(2, null, null);
        assertEquals("singer", text(artistRow, R.id.profileName));
        assertEquals(View.GONE, visibility(artistRow, R.id.profileImg));
        assertEquals(ArtistActivity.class.getName(),
                clickAndGetStarted(artistRow, R.id.attachedContentArea).getComponent().getClassName());
        View userRow = adapter.getView(11, null, null);
        assertEquals("friend", text(userRow, R.id.profileName));
        assertEquals(ProfileActivity.class.getName(),
                clickAndGetStarted(userRow, R.id.attachedContentArea).getComponent().getClassName());

        // The mv row shows the video name and the artist name in separate views, and its container
        // tap starts MVActivity.
        View mvRow = adapter.getView(3, null, null);
        assertEquals("video", text(mvRow, R.id.trackMvName));
        assertEquals("band", text(mvRow, R.id.trackMvArtistName));
        assertEquals(MVActivity.class.getName(),
                clickAndGetStarted(mvRow, R.id.priMvAttachedContainer).getComponent().getClassName());

        // Kind 15 carries a null object, which the row must show as the commentDeleted text with
        // its resource image container gone.
        View commentRow = adapter.getView(4, null, null);
        assertEquals(activity.getString(R.string.commentDeleted), text(commentRow, R.id.trackCommentContent));
        assertEquals(View.GONE, visibility(commentRow, R.id.trackCommentResImgContainer));

        // The subject row's name only has to contain the subject title, and its container tap
        // starts SubjectActivity.
        View subjectRow = adapter.getView(5, null, null);
        assertTrue(text(subjectRow, R.id.trackSubjectName).contains("column"));
        assertEquals(SubjectActivity.class.getName(),
                clickAndGetStarted(subjectRow, R.id.trackSubjectContainer).getComponent().getClassName());

        // The event row shows the event title, and tapping its area must start
        // EmbedBrowserActivity.
        View eventRow = adapter.getView(6, null, null);
        assertEquals("party", text(eventRow, R.id.primsgEventUrlName));
        assertEquals(EmbedBrowserActivity.class.getName(),
                clickAndGetStarted(eventRow, R.id.primsgEventAttachedContentArea).getComponent().getClassName());

        // The picture message has a URL and size but was never uploaded from here, and it must
        // show neither an upload state nor a send-failure tag.
        View picRow = adapter.getView(7, null, null);
        assertEquals(View.GONE, visibility(picRow, R.id.uploadState));
        assertEquals(View.GONE, visibility(picRow, R.id.privateMsgSendFailedTag));

        // The common row's title only has to contain the message title, and its subtitle view is
        // gone with no subtitle set on the message.
        View commonRow = adapter.getView(8, null, null);
        assertTrue(text(commonRow, android.support.design.R.id.title).contains("common"));
        assertEquals(View.GONE, visibility(commonRow, R.id.subTitle));
    }

    // ---- the event feed: a row kind per track kind, reposts take the kind of what they repost ----

    private static UserTrack track(long id, int type, Object resource, Profile user) {
        // Every track gets the message "said " plus its id and the current event time, so tracks
        // differ by id unless a test overrides the message.
        UserTrack t = new UserTrack();
        t.setId(id);
        t.setType(type);
        t.setResource(resource);
        t.setUser(user);
        t.setMsg("said " + id);
        t.setEventTime(System.currentTimeMillis());
        return t;
    }

    @Test
    public void feedRowsFollowTheKindOfTheTrackTheyShow() {
        Profile poster = user(5, "poster");
        MusicInfo song = new MusicInfo();
        song.setId(1);
        song.setMusicName("tune");
        song.setAlbum(new Album());
        MV mv = new MV();
        mv.setId(2);
        mv.setName("clip");
        Subject subject = new Subject();
        subject.setId(3);
        subject.setTitle("topic");
        Comment comment = new Comment();
        comment.setContent("nice");
        comment.setUser(poster);

        // The song track is kind 18. The repost, kind 22, carries an mv track of kind 21 as its
        // forward track, while lostRepost has the same kind with no forward track.
        UserTrack shared = track(1, 18, song, poster);
        UserTrack repost = track(2, 22, null, poster);
        repost.setForwardTrack(track(3, 21, mv, poster));
        UserTrack lostRepost = track(4, 22, null, poster);
        // withComment and withoutComment share kind 31; only the first has a comment set.
        UserTrack withComment = track(5, 31, null, poster);
        withComment.setComment(comment);
        UserTrack withoutComment = track(6, 31, null, poster);
        UserTrack artists = track(7, 34, null, poster);
        artists.setArtists(new ArrayList<Artist>(Arrays.asList(new Artist(8, "a"), new Artist(9, "b"))));

        TrackAdapter<UserTrack> adapter = new TrackAdapter<UserTrack>(activity);
        adapter.replaceAll(new ArrayList<UserTrack>(Arrays.asList(shared, repost, lostRepost, withComment,
                withoutComment, track(8, 33, null, poster), artists, track(9, 24, subject, poster),
                track(10, 99, null, poster))));
        // common, mv (the reposted mv), delete (nothing reposted), comment, delete (comment gone),
        // activity, artist recommendation, subject, unknown
        int[] types = {0, 1, 5, 2, 5, 3, 4, 7, 8};
        // Besides the view type, each fresh row's tag must be a holder that isHolderMatch accepts
        // for the expected type. This keeps the type the adapter reports in step with the holder
        // it builds.
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], adapter.getItemViewType(i));
            View row = adapter.getView(i, null, null);
            assertTrue("row " + i, TrackAdapter.isHolderMatch(types[i], row.getTag()));
        }
        // a recycled row of another kind is not reused
        View common = adapter.getView(0, null, null);
        assertTrue(adapter.getView(1, common, null) != common);
        // A row of the same kind passed back in is returned as the very same view, so recycling
        // still works within a type.
        assertEquals(common, adapter.getView(0, common, null));
    }

    /** Tapping a resource mention offers reply and the comments; the comments of a mention whose comment is gone open nothing. */
    @Test
    public void resourceMentionOffersReplyAndComments() {
        // Only the at-type 3 is set, so the mention has no comment. The mention goes into a
        // UserTrack list, which NewForwardData must therefore extend.
        NewForwardData mention = new NewForwardData();
        mention.setAtType(3);
        NewForwardAdapter adapter = new NewForwardAdapter(activity);
        adapter.replaceAll(new ArrayList<UserTrack>(Arrays.asList(mention)));
        // Tapping the row opens a dialog; the latest dialog is cast to the library's
        // MaterialDialog to reach its list of choices.
        adapter.getView(0, null, null).performClick();
        ListView choices = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        // Passes the view built for position 1 with position and id both 1, as a list would report
        // a tap on the second choice.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        // After that choice nothing may be queued on the shadow, because the mention has no
        // comment to open.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    // ---- a comment thread: section headers, the hot comments link, comments, cards ----

    private static Comment comment(long id, Profile by, String content) {
        // Sets id, author, content and the current time; the replied user and the origin status
        // stay unset unless a test sets them.
        Comment c = new Comment();
        c.setCommentId(id);
        c.setUser(by);
        c.setContent(content);
        c.setTime(System.currentTimeMillis());
        return c;
    }

    @Test
    public void commentThreadShowsSectionsCommentsAndCards() {
        // me's id 42 matches the current user id set on the adapter below, so the reply at row 4
        // belongs to the current user.
        Profile me = user(42, "me");
        Profile neighbour = user(43, "neighbour");
        // The neighbour's location is the sameCity string itself, and with it row 1 is expected to
        // carry the commentSameCity badge.
        neighbour.setLocation(activity.getString(R.string.sameCity));
        Comment reply = comment(2, me, "agreed");
        reply.setBeRepliedUser(neighbour);
        // An origin status of -10 is expected to show the commentHasBeenReported string in row 4's
        // origin view.
        reply.setOriginalStatus(-10);
        ConcertInfo concert = new ConcertInfo();
        concert.setName("live");
        Subject subject = new Subject();
        subject.setTitle("about it");
        subject.setCreatorName("ed");

        CommentListAdapter adapter = new CommentListAdapter(activity);
        adapter.setCurrentUserId(42);
        // The count 12 fills the latestComment format on the header at row 3.
        adapter.setLatestCount(12);
        adapter.setThreadId("4_1");
        // Rows in order: hot header, hot comment, more-hot link, latest header, reply, concert
        // card, subject card built with the extra argument 1, and the pinned top comment.
        adapter.replaceAll(new ArrayList<CommentListEntry>(Arrays.asList(
                new CommentListEntry(CommentListEntry.TYPE.HOT_HEADER),
                new CommentListEntry(comment(1, neighbour, "first")),
                new CommentListEntry(CommentListEntry.TYPE.MORE_HOT),
                new CommentListEntry(CommentListEntry.TYPE.LATEST_HEADER),
                new CommentListEntry(reply),
                new CommentListEntry(concert),
                new CommentListEntry(subject, 1),
                new CommentListEntry(comment(3, neighbour, "pinned"), CommentListEntry.TYPE.TOP_COMMENT))));

        // The section header at row 0 is not enabled for clicks, while the comment row at row 1
        // is.
        assertEquals(false, adapter.isEnabled(0));
        assertEquals(true, adapter.isEnabled(1));
        assertEquals(activity.getString(R.string.hotComment), text(adapter.getView(0, null, null), R.id.sectionName));
        assertEquals(activity.getString(R.string.latestComment, 12), text(adapter.getView(3, null, null), R.id.sectionName));
        assertEquals(activity.getString(R.string.checkMoreHotComment), text(adapter.getView(2, null, null), R.id.moreDescription));

        View first = adapter.getView(1, null, null);
        assertEquals("first", text(first, R.id.commentContent));
        assertEquals(View.GONE, visibility(first, R.id.commentOriginContent));
        assertNotNull("a commenter from the same city gets the badge", first.findViewById(R.id.commentSameCity));

        View mine = adapter.getView(4, null, null);
        // A reply's text is the replyCommentContent format filled with the replied user's name and
        // then the reply's own content.
        assertEquals(String.format(activity.getString(R.string.replyCommentContent), "neighbour", "agreed"),
                text(mine, R.id.commentContent));
        assertEquals(activity.getString(R.string.commentHasBeenReported), text(mine, R.id.commentOriginContent));
        // The authorAndCommentTime format is filled with two spaces and trimmed to get its fixed
        // leading part, which the time view must start with.
        assertTrue(text(mine, R.id.commentTime).startsWith(activity.getString(R.string.authorAndCommentTime, "  ").trim()));
        // liking needs a login (the session starts signed out)
        assertEquals(LoginActivity.class.getName(),
                clickAndGetStarted(mine, R.id.commentLikedContainer).getComponent().getClassName());

        // The concert card shows the concert name, and the subject card shows its title with the
        // moreSubject link gone.
        assertEquals("live", text(adapter.getView(5, null, null), R.id.concertName));
        View subjectRow = adapter.getView(6, null, null);
        assertEquals("about it", text(subjectRow, R.id.subjectTitle));
        assertEquals(View.GONE, visibility(subjectRow, R.id.moreSubject));
        assertEquals("pinned", text(adapter.getView(7, null, null), R.id.commentContent));
    }

    // ---- ranking lists ----

    private static Profile ranked(long artistId, String name, int lastRank) {
        // The user id is the artist id plus 100 and the nickname is "nick" plus the id. This lets
        // the userName check tell the artist name apart from the nickname. Every entry has a track
        // count of 5.
        Profile p = user(artistId + 100, "nick" + artistId);
        p.setArtistId(artistId);
        p.setArtistName(name);
        p.setLastRank(lastRank);
        p.setTrackCount(5);
        return p;
    }

    @Test
    public void artistRankRowsShowTheMoveSinceTheLastListAndOpenTheArtist() {
        ArtistToplistAdapter adapter = new ArtistToplistAdapter(activity, 0);
        // Last ranks 3, 1, 0 and -1 sit at rows 0 to 3. The expected change texts 3, 0 and 2 match
        // the distance between last rank and row (3−0, 1−1, 2−0), and -1 shows an empty change.
        adapter.replaceAll(new ArrayList<Profile>(Arrays.asList(ranked(1, "up", 3), ranked(2, "same", 1),
                ranked(3, "down", 0), ranked(4, "new", -1))));
        View up = adapter.getView(0, null, null);
        assertEquals("1", text(up, R.id.rankNum));
        assertEquals("3", text(up, R.id.rankChangeNum));
        assertEquals("up", text(up, R.id.userName));
        assertEquals("0", text(adapter.getView(1, null, null), R.id.rankChangeNum));
        assertEquals("2", text(adapter.getView(2, null, null), R.id.rankChangeNum));
        View fresh = adapter.getView(3, null, null);
        assertEquals("", text(fresh, R.id.rankChangeNum));
        // the first three tell how many talk about the artist, the rest only that it goes on
        assertTrue(text(up, R.id.artistActivity).endsWith(activity.getString(R.string.activityIsDiscussing, 5)));
        assertTrue(text(fresh, R.id.artistActivity).endsWith(activity.getString(R.string.activityIsGoing)));
        // Tapping the row's realItemArea must start ArtistActivity.
        Intent open = clickAndGetStarted(up, R.id.realItemArea);
        assertEquals(ArtistActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void radioChartShowsProgramsWithTheirRadioAndRadiosWithTheirMove() {
        Radio radio = new Radio();
        radio.setRadioId(51);
        radio.setName("night");
        radio.setLastRank(4);
        radio.setScore(99);
        Program program = new Program();
        program.setId(61);
        program.setName("first");
        program.setRadio(radio);
        // The program's last rank of -1 must leave its change text empty. The row must also show
        // the program's own name with its radio's name underneath.
        program.setLastRank(-1);
        RadioAndPrgSpotEntry programRow = new RadioAndPrgSpotEntry();
        // Type 0 entries carry a program and type 1 entries a radio, and each entry sets only its
        // matching field.
        programRow.setType(0);
        programRow.setProgram(program);
        RadioAndPrgSpotEntry radioRow = new RadioAndPrgSpotEntry();
        radioRow.setType(1);
        radioRow.setRadio(radio);
        RadioBillboardAdapter adapter = new RadioBillboardAdapter(activity);
        adapter.replaceAll(new ArrayList<RadioAndPrgSpotEntry>(Arrays.asList(programRow, radioRow)));

        View first = adapter.getView(0, null, null);
        assertEquals("first", text(first, R.id.userName));
        assertEquals("night", text(first, R.id.userSubName));
        assertEquals("", text(first, R.id.rankChangeNum));
        assertEquals(View.VISIBLE, visibility(first, R.id.listCoverBillboardPlayIcon));
        View second = adapter.getView(1, null, null);
        // The radio at row 1 shows rank number 2, a change of 2 from its last rank of 4, and its
        // score of 99 as the hot level.
        assertEquals("2", text(second, R.id.rankNum));
        assertEquals("2", text(second, R.id.rankChangeNum));
        assertEquals("99", text(second, R.id.hotLevel));
        assertEquals(RadioDetailActivity.class.getName(),
                clickAndGetStarted(second, R.id.realItemArea).getComponent().getClassName());
    }

    @Test
    public void aProgramOfTheRadioChartPlaysItselfWhenARadioRanksAboveIt() {
        Radio radio = new Radio();
        radio.setRadioId(51);
        Program program = new Program();
        program.setId(61);
        program.setRadio(radio);
        RadioAndPrgSpotEntry radioRow = new RadioAndPrgSpotEntry();
        radioRow.setType(1);
        radioRow.setRadio(radio);
        RadioAndPrgSpotEntry programRow = new RadioAndPrgSpotEntry();
        programRow.setType(0);
        programRow.setProgram(program);
        RadioBillboardAdapter adapter = new RadioBillboardAdapter(activity);
        adapter.replaceAll(new ArrayList<RadioAndPrgSpotEntry>(Arrays.asList(radioRow, programRow)));

        // With the radio at row 0, tapping the program at row 1 must send position extra 0, not
        // the row index 1, so the radio row above is not counted.
        Intent play = clickAndGetStarted(adapter.getView(1, null, null), R.id.realItemArea);
        assertEquals(0, play.getIntExtra("position", -1));
    }

    private static Billboard board(long id, String name, int type, int special) {
        // Every board gets the same cover and the update frequency "weekly". The type argument is
        // the row type the checks below expect: 1 for the official board and 3 for the talent
        // board.
        Billboard b = new Billboard(name, "http://127.0.0.1/b.jpg", type);
        b.setId(id);
        b.setBillboardSpecialType(special);
        b.setUpdateFrequency("weekly");
        return b;
    }

    @Test
    public void billboardListMixesTitlesOfficialBoardsAndOthers() {
        Billboard official = board(1, "soaring", 1, 3);
        // Only the second of the three top names carries a number, 7, and the row must show that
        // name and number in its top-2 views.
        official.setBillboarNameTop3List(new ArrayList<Pair<String, Integer>>(Arrays.asList(
                new Pair<String, Integer>("a", -1), new Pair<String, Integer>("b", 7), new Pair<String, Integer>("c", -1))));
        BillboardAdapter adapter = new BillboardAdapter(activity);
        // The null entries at positions 0 and 2 are title rows. Their text comes from
        // getTitlePositions, a map from position to string resource that is filled after
        // replaceAll.
        adapter.replaceAll(new ArrayList<Billboard>(Arrays.asList(null, official, null, board(2, "talent", 3, 1))));
        adapter.getTitlePositions().put(0, R.string.hotComment);
        adapter.getTitlePositions().put(2, R.string.latestComment);

        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(3, adapter.getItemViewType(3));
        assertEquals(activity.getString(R.string.hotComment), text(adapter.getView(0, null, null), R.id.mainPagerBillboardTitle));

        View officialRow = adapter.getView(1, null, null);
        assertEquals("b", text(officialRow, R.id.mainBillboardItemTop2Name));
        assertEquals("7", text(officialRow, R.id.mainBillboardItemTop2Hot));
        // Tapping the official board's container starts ArtistBillboardActivity, and tapping the
        // talent board's starts UserBillboardActivity.
        assertEquals(ArtistBillboardActivity.class.getName(),
                clickAndGetStarted(officialRow, R.id.find_official_billboard_container).getComponent().getClassName());

        View talent = adapter.getView(3, null, null);
        assertEquals("talent", text(talent, R.id.billboardName));
        assertEquals(UserBillboardActivity.class.getName(),
                clickAndGetStarted(talent, R.id.find_billboard_container).getComponent().getClassName());
    }

    // ---- search results: videos two to a row ----

    /** A plain screen of the app's own kind, as the search result rows expect. */
    public static class Host extends BaseActivity {
    }

    @Test
    public void songResultsUnfoldTheirSimilarSongsOnRequest() {
        // The search rows expect an activity of the app's own kind, so the empty Host subclass is
        // built here in place of the plain activity field.
        BaseActivity host = Robolectric.buildActivity(Host.class).setup().get();
        SearchMusicInfo hit = new SearchMusicInfo();
        hit.setId(1);
        hit.setMusicName("rain");
        hit.setLrc("rain again");
        MusicInfo similar = new MusicInfo();
        similar.setId(2);
        similar.setMusicName("rain (live)");
        // Only the first hit has lyrics and fold songs, and the second has neither, so only the
        // first row shows the lyric and searchMore views.
        hit.setFoldSongs(new ArrayList<MusicInfo>(Arrays.asList(similar)));
        SearchMusicInfo plain = new SearchMusicInfo();
        plain.setId(3);
        plain.setMusicName("sun");
        SearchMusicAdapter adapter = new SearchMusicAdapter(host, 7, null);
        adapter.replaceAll(new ArrayList<MusicInfo>(Arrays.asList(hit, plain)));

        View row = adapter.getView(0, null, null);
        assertEquals("rain again", text(row, R.id.musicLrc));
        assertEquals(View.VISIBLE, visibility(row, R.id.searchMore));
        assertEquals(View.GONE, visibility(adapter.getView(1, null, null), R.id.musicLrc));
        assertEquals(View.GONE, visibility(adapter.getView(1, null, null), R.id.searchMore));
        // Tapping searchMore unfolds the similar song right after its hit. The count goes from 2
        // to 3, the similar song becomes item 1, and the hit's searchMore is gone from then on.
        row.findViewById(R.id.searchMore).performClick();
        assertEquals(3, adapter.getCount());
        assertEquals(similar, adapter.getItem(1));
        assertEquals(View.GONE, visibility(adapter.getView(0, null, null), R.id.searchMore));
    }

    @Test
    public void videoResultsComeTwoToARowAndReportTheirIndex() {
        MV[] mvs = new MV[3];
        for (int i = 0; i < 3; i++) {
            mvs[i] = new MV();
            mvs[i].setId(i + 1);
            mvs[i].setName("mv" + i);
            mvs[i].setArtistName("band" + i);
            mvs[i].setPublishTime("2016-0" + (i + 1));
        }
        // Three videos fold into two rows of two; the second row holds only the third video, so
        // its right cell's container is gone.
        MvSearchAdapter adapter = new MvSearchAdapter(activity, MvSearchAdapter.MvSearchModes.PUBLISH_TIME);
        adapter.replaceAll(new ArrayList<MV>(Arrays.asList(mvs)));
        assertEquals(2, adapter.getCount());
        // A one-element array lets the anonymous listener record the position it receives,
        // starting from -1 so a missed call shows.
        final int[] clicked = {-1};
        adapter.setListener(new MvSearchAdapter.OnMvClickListener() {
            @Override
            public void onMvClick(int position, MV mv) {
                clicked[0] = position;
            }
        });
        View last = adapter.getView(1, null, null);
        View left = last.findViewById(R.id.mv_item_1);
        View right = last.findViewById(R.id.mv_item_2);
        // In PUBLISH_TIME mode the artist-name view shows the video's publish-time string instead
        // of its artist name.
        assertEquals("2016-03", text(left, R.id.mvArtistName));
        assertEquals(View.GONE, right.findViewById(R.id.mvContainer).getVisibility());
        // Tapping the left cover of row 1 reports position 2, the video's index in the flat list
        // rather than the row index.
        left.findViewById(R.id.mvCover).performClick();
        assertEquals(2, clicked[0]);
    }

    @Test
    public void activityFeedPutsHeadersAndAnsweredQuestionsAmongTheTracks() {
        Profile artist = user(5, "artist");
        UserTrack header = track(1, 18, null, artist);
        // Activity track type 1 is expected to make row 0 a section header, view type 9, that
        // shows the track name.
        header.setActivityTrackType(1);
        header.setTrackName("latest");
        UserTrack question = track(2, 18, null, user(6, "fan"));
        // the activity's own tag is dropped from what the fan asked
        question.setMsg("why?" + StringUtils.wrapHashTag("cover"));
        // The answer reposts the fan's question with activity track type 5. Row 1 is expected to
        // be type 10, showing the question, the artist's reply and a like button labelled doLike.
        UserTrack answer = track(3, 22, null, artist);
        answer.setMsg("because");
        answer.setForwardTrack(question);
        answer.setActivityTrackType(5);
        MV mv = new MV();
        mv.setId(9);
        TrackFeedAdapter adapter = new TrackFeedAdapter(activity);
        // The activity is named after the same tag that was wrapped into the question's message.
        adapter.setTrackActivity(new TrackActivity("cover"));
        adapter.replaceAll(new ArrayList<UserTrack>(Arrays.asList(header, answer, track(4, 21, mv, artist))));
        assertEquals(9, adapter.getItemViewType(0));
        assertEquals(10, adapter.getItemViewType(1));
        assertEquals(1, adapter.getItemViewType(2));
        assertEquals("latest", text(adapter.getView(0, null, null), R.id.sectionName));
        View answered = adapter.getView(1, null, null);
        assertTrue(text(answered, R.id.trackAskerQuestion).endsWith("why?"));
        assertTrue(text(answered, R.id.trackArtistName).endsWith("because"));
        assertEquals(activity.getString(R.string.doLike), text(answered, R.id.trackLikeBtn));
        // A plain mv track gets type 1 here, and its holder passes the same isHolderMatch check
        // used by TrackAdapter.
        assertTrue(TrackAdapter.isHolderMatch(1, adapter.getView(2, null, null).getTag()));
    }

    @Test
    public void playlistGridShowsTwoPerRowAndKeepsTheGapOfAMissingOne() {
        // Three playlists fill two grid rows. The second row's right cell is INVISIBLE, not GONE,
        // so Android still lays out its space and the left cell keeps its place.
        PlayListSimple[] lists = new PlayListSimple[3];
        for (int i = 0; i < 3; i++) {
            lists[i] = new PlayListSimple();
            lists[i].setId(i + 1);
            lists[i].setName("list" + i);
            lists[i].setCreateUser(user(i, "maker" + i));
        }
        PlaylistGridAdapter adapter = new PlaylistGridAdapter(activity);
        adapter.replaceAll(new ArrayList<PlayListSimple>(Arrays.asList(lists)));
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, null);
        // Row 0 holds list 0 in play_item_1 and list 1 in play_item_2, and list 0's creator name
        // is maker0.
        assertEquals("list1", text(first.findViewById(R.id.play_item_2), R.id.findPlayListName));
        assertEquals("maker0", text(first.findViewById(R.id.play_item_1), R.id.playListCreatorName));
        View last = adapter.getView(1, null, null);
        assertEquals("list2", text(last.findViewById(R.id.play_item_1), R.id.findPlayListName));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.play_item_2).getVisibility());
        // Tapping the cover in the last row's left cell must start PlayListActivity.
        Intent open = clickAndGetStarted(last.findViewById(R.id.play_item_1), R.id.playListCover);
        assertEquals(PlayListActivity.class.getName(), open.getComponent().getClassName());
    }

    // ---- "my music": fixed entries, then the created and the collected playlists under their headers ----

    private static MyMusicEntry entry(int type, String name, int count) {
        // Builds an entry from its type with a name and music count. The tests use type 1000 with
        // no name for the section header slots at positions 6 and 8.
        MyMusicEntry e = new MyMusicEntry(type);
        e.setName(name);
        e.setMusicCount(count);
        return e;
    }

    @Test
    public void myMusicShowsEntriesThenPlaylistSectionsThatFold() {
        Profile me = user(SessionManager.getInstance().getUserId(), "me");
        MyMusicEntry downloads = entry(5, "downloads", 4);
        downloads.setProgress(1);
        MyMusicEntry created = entry(3, "mine", 2);
        created.setCreateUser(me);
        MyMusicEntry collected = entry(4, "theirs", 9);
        collected.setCreateUser(user(me.getUserId() + 1, "maker"));
        collected.setSubscribed(true);

        MyMusicAdapter adapter = new MyMusicAdapter(activity, null);
        // Positions 0 to 5 are fixed entries, 6 and 8 are header slots, 7 is the list the current
        // user created, and 9 is a list collected from another user.
        adapter.addAll2(new ArrayList<MyMusicEntry>(Arrays.asList(entry(1, "local", 3), entry(7, "recent", 0), downloads,
                entry(6, "radios", 0), entry(8, "artists", 1), entry(9, "videos", 2), entry(1000, null, 0), created,
                entry(1000, null, 0), collected)));
        // The header positions 6 and 8 get the titles "created" and "collected". The view types
        // checked next are 0 for a fixed entry, 1 for a header and 2 for a playlist.
        adapter.setSections(new int[]{6, 8}, new String[]{"created", "collected"});

        assertEquals(0, adapter.getItemViewType(5));
        assertEquals(1, adapter.getItemViewType(6));
        assertEquals(2, adapter.getItemViewType(7));
        assertEquals(1, adapter.getItemViewType(8));

        View local = adapter.getView(0, null, null);
        assertEquals(activity.getString(R.string.myMusicNum, 3), text(local, R.id.count));
        // The local-music entry shows its count through the myMusicNum format, and a tap on it
        // starts ScanMusicActivity.
        assertEquals(ScanMusicActivity.class.getName(), clickAndGetStarted(local, R.id.item).getComponent().getClassName());
        // a download still running without a current file shows as paused; no radios hides its row
        assertEquals(activity.getString(R.string.paused), text(adapter.getView(2, null, null), R.id.progressInfo));
        assertEquals(View.GONE, visibility(adapter.getView(3, null, null), R.id.item));

        assertEquals("collected", text(adapter.getView(8, null, null), R.id.myMusicSectionName));
        // A collected list made by another user ends its info line with the playlistCreator format
        // filled with that user's name.
        assertTrue(text(adapter.getView(9, null, null), R.id.info).endsWith(activity.getString(R.string.playlistCreator, "maker")));

        // tapping the created header folds the created lists only
        View header = adapter.getView(6, null, null);
        header.performClick();
        // The header is passed back to getView, as a list would rebind it, before the rows under
        // each section are checked.
        header = adapter.getView(6, header, null);
        assertEquals(View.GONE, visibility(adapter.getView(7, null, null), R.id.item));
        assertEquals(View.VISIBLE, visibility(adapter.getView(9, null, null), R.id.item));
        // A second tap unfolds the created section again, so its list row at position 7 is visible
        // once more.
        header.performClick();
        adapter.getView(6, header, null);
        assertEquals(View.VISIBLE, visibility(adapter.getView(7, null, null), R.id.item));
    }

    // ---- the discover page: a title row per section, then its grid of three ----

    private static MainPagerRcmdEntryGroup group(int viewType, MainPagerRcmdFragment.MainRcmdType title, MainPagerRcmdGridEntry... entries) {
        MainPagerRcmdEntryGroup g = new MainPagerRcmdEntryGroup();
        g.setViewType(viewType);
        g.setTitleType(title);
        g.setMainPagerRcmdEntryList(new ArrayList<MainPagerRcmdGridEntry>(Arrays.asList(entries)));
        return g;
    }

    @Test
    public void discoverPageShowsSectionTitlesAndGridsThatOpenTheirItems() {
        // values()[1] and values()[0] pick enum constants by declaration order. The first group,
        // view type 5, has no entries and is a title row.
        MainPagerRcmdFragment.MainRcmdType unique = MainPagerRcmdFragment.MainRcmdType.values()[1];
        MainPagerRcmdGridEntry first = new MainPagerRcmdGridEntry(0, "summer", 31);
        first.setPicUrl("http://127.0.0.1/pl.png");
        MainPagerRcmdGridEntry last = new MainPagerRcmdGridEntry(0, "winter", 32);
        MainPagerRcmdAdapter adapter = new MainPagerRcmdAdapter(activity);
        // The two groups give two rows: the title at row 0 and a three-cell grid at row 1 whose
        // middle entry is null.
        adapter.replaceAll(new ArrayList<MainPagerRcmdEntryGroup>(Arrays.asList(group(5, unique),
                group(0, MainPagerRcmdFragment.MainRcmdType.values()[0], first, null, last))));

        View title = adapter.getView(0, null, null);
        // The title shows the enum constant's title field, and its more link starts
        // UniqueResourceActivity.
        assertEquals(unique.title, text(title, R.id.mainPagerRcmdTitle));
        assertEquals(UniqueResourceActivity.class.getName(),
                clickAndGetStarted(title, R.id.mainPagerRcmdMore).getComponent().getClassName());

        View grid = adapter.getView(1, null, null);
        View left = grid.findViewById(R.id.mainPagerGridLeft);
        assertEquals("summer", text(left, R.id.mainPagerGridTextViewPrimary));
        // a missing entry keeps its place empty
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.mainPagerGridMiddle).getVisibility());
        assertEquals("winter", text(grid.findViewById(R.id.mainPagerGridRight), R.id.mainPagerGridTextViewPrimary));
        // Tapping the left cell's image must start PlayListActivity.
        Intent open = clickAndGetStarted(left, R.id.mainPagerGridImg);
        assertEquals(PlayListActivity.class.getName(), open.getComponent().getClassName());
    }

    // ---- a user's page: radios, created and collected playlists, each under its own header ----

    private static PlayList playlist(long id, String name, Profile by, int specialType) {
        // Every playlist has a music count of 8 and a play count of 15; only id, name, creator and
        // special type vary.
        PlayList p = new PlayList();
        p.setId(id);
        p.setName(name);
        p.setCreateUser(by);
        p.setMusicCount(8);
        p.setPlayCount(15);
        p.setSpecialType(specialType);
        return p;
    }

    @Test
    public void profilePageGroupsRadiosAndPlaylistsUnderHeaders() {
        Profile owner = user(3, "owner");
        Profile other = user(4, "other");
        Radio radio = new Radio();
        radio.setRadioId(51);
        radio.setName("night");
        ProfileListAdapter adapter = new ProfileListAdapter(activity);
        adapter.setCurrentUserId(3);
        // Counts 7, 2 and 1 are expected on the headers: 7 as the all-subscribed total beside the
        // created title, 2 in the created title and 1 in the booked title.
        adapter.setCounts(new int[]{7, 2, 1});
        adapter.addRadios(Arrays.asList(radio));
        // The list with special type 20 is expected to show a listen count and open
        // ListenMusicRankActivity, while type 0 lists show a play count and open PlayListActivity.
        adapter.addSubscribedPlayLists(Arrays.asList(playlist(20, "ranking", owner, 20), playlist(21, "mine", owner, 0)));
        adapter.addBookedPlayLists(Arrays.asList(playlist(22, "theirs", other, 0)));
        // a second page of created lists adds rows but no second header
        adapter.addSubscribedPlayLists(Arrays.asList(playlist(23, "more", owner, 0)));
        adapter.notifyDataSetChanged();

        // spacer, header, radio | spacer, header, ranking, mine | spacer, header, theirs | more
        int[] types = {4, 1, 2, 4, 1, 3, 3, 4, 1, 3, 3};
        // Eleven rows in all. Each of the three sections adds a spacer (type 4), a header (type 1)
        // and its items, with radios as type 2 and playlists as type 3.
        assertEquals(types.length, adapter.getCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], adapter.getItemViewType(i));
        }
        View radioHeader = adapter.getView(1, null, null);
        assertEquals(activity.getString(R.string.radio), text(radioHeader, R.id.leftText));
        View created = adapter.getView(4, null, null);
        assertEquals(activity.getString(R.string.playListCreateTitle, 2), text(created, R.id.leftText));
        assertEquals(activity.getString(R.string.profileAllSubscribedCount, 7), text(created, R.id.rightText));
        assertEquals(activity.getString(R.string.playListBookedTitle, 1), text(adapter.getView(8, null, null), R.id.leftText));
        // The radio row is tapped as a whole and must start RadioDetailActivity.
        assertEquals(RadioDetailActivity.class.getName(), clickRow(adapter.getView(2, null, null)).getComponent().getClassName());

        // the listening ranking opens the ranking, other lists open the list
        View ranking = adapter.getView(5, null, null);
        assertEquals(activity.getString(R.string.profileListenCount, 15), text(ranking, R.id.info));
        assertEquals(ListenMusicRankActivity.class.getName(), clickRow(ranking).getComponent().getClassName());
        // An ordinary list's info line ends with the playCount format filled with the string "15".
        assertTrue(text(adapter.getView(6, null, null), R.id.info).endsWith(activity.getString(R.string.playCount, "15")));
        View theirs = adapter.getView(9, null, null);
        assertTrue(text(theirs, R.id.info).endsWith(activity.getString(R.string.playlistCreator, "other")));
        assertEquals(PlayListActivity.class.getName(), clickRow(theirs).getComponent().getClassName());
    }

    /**
     * Like clickAndGetStarted, but taps the row itself rather than a child view. Each call pops
     * one Intent, so every tap needs its own call.
     */
    private Intent clickRow(View row) {
        row.performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
