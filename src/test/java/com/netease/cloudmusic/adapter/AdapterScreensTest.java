/*
 * Robolectric tests that drive list adapters through getView, getItemViewType, getCount and
 * performClick, then read back the text, visibility, selection and compound drawables of the
 * inflated rows and the Intent a tap asked the host to start. Adapters that read their host screen
 * from the context are built on a real activity from Robolectric.buildActivity(...).setup(); the
 * others use the caller context inherited from the superclass, which also supplies open and
 * waitFor. Each test fills its adapter with replaceAll using small hand-built meta objects, so
 * most row contents are fixed by the test itself. Started intents are taken one at a time from the
 * shadow activity's queue, so every tap that should launch a screen is followed by its own
 * started() call.
 */
package com.netease.cloudmusic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.ArtistIntroActivity;
import com.netease.cloudmusic.activity.BlacklistActivity;
import com.netease.cloudmusic.activity.CollectedRadioListActivity;
import com.netease.cloudmusic.activity.CreamPlaylistActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.ScreensALSupport;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.TopicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.FriendRecommendFragment;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.ArtistInfoGroup;
import com.netease.cloudmusic.meta.Banner;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.Message;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.NewRadioAndProgramGroup;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.PlayListSimple;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.Tag;
import com.netease.cloudmusic.meta.virtual.NewAlbumsEntry;
import com.netease.cloudmusic.meta.virtual.RadioAndPrgSpotEntry;
import com.netease.cloudmusic.meta.virtual.TagsEntry;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The adapters that read their screen back from their context, each hosted in that screen (the
 * cream playlists, the collected radios, the artist's page, the blacklist), and the other list
 * adapters with sections, row types and click paths: what a row shows and where a tap leads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterScreensTest extends ScreensALSupport {

    /**
     * Casts whatever view carries the id to TextView, so a missing id fails the test with a
     * NullPointerException and a view of another kind fails it with a ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the head of the shadow's queue of started intents, so each
     * call consumes one launch; a null head means the tap launched nothing, and the assertion
     * fails with that message.
     */
    private static Intent started(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    // ---- cream playlists: the tag before each name while "all" is shown, only real lists open ----

    private static PlayListSimple cream(long id, String name, int authStatus) {
        // The copywriter is "words " plus the name and the tag is always "rock"; the caller varies
        // only the id and the creator's authStatus, which the test ties to the creator drawable,
        // with id 0 standing for a list that must not open.
        PlayListSimple p = new PlayListSimple();
        p.setId(id);
        p.setName(name);
        p.setCopyWriter("words " + name);
        Tag tag = new Tag();
        tag.setName("rock");
        p.setTag(tag);
        Profile by = new Profile();
        by.setNickname("maker");
        by.setAuthStatus(authStatus);
        p.setCreateUser(by);
        return p;
    }

    /**
     * The first row (id 7, authStatus 1) is expected to show "[img] " before its name and a
     * right-hand drawable on the creator, and to open PlayListActivity with PL_AL_ID 7; the second
     * row (id 0, authStatus 0) has no drawable and its tap launches nothing.
     */
    @Test
    public void creamRowsTagTheirNamesUnderAllAndOpenOnlyRealPlaylists() throws Exception {
        // setup() takes the activity through create, start and resume, so its options menu exists
        // and its tag loading has started before the later clickMenuItem call.
        CreamPlaylistActivity host = Robolectric.buildActivity(CreamPlaylistActivity.class).setup().get();
        PlayListCreamAdapter adapter = new PlayListCreamAdapter(host);
        // Arrays.asList returns a fixed-size list; copying it into an ArrayList hands the adapter
        // a list that can grow and shrink.
        adapter.replaceAll(new ArrayList<PlayListSimple>(Arrays.asList(cream(7, "night", 1), cream(0, "draft", 0))));

        // A null convertView makes the adapter inflate a fresh row, so nothing from an earlier
        // binding can leak into what is checked.
        View row = adapter.getView(0, null, null);
        assertEquals("[img] night", text(row, R.id.creamPlaylistName));
        assertEquals(host.getString(R.string.playListCreateName, "maker"), text(row, R.id.creamPlaylistCreatorName));
        assertEquals("words night", text(row, R.id.creamPlaylistInfo));
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the drawable at the
        // right end of the creator's name.
        assertNotNull(((TextView) row.findViewById(R.id.creamPlaylistCreatorName)).getCompoundDrawables()[2]);
        row.performClick();
        Intent open = started(host);
        assertEquals(PlayListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7L, open.getLongExtra("PL_AL_ID", 0));

        View draft = adapter.getView(1, null, null);
        assertNull(((TextView) draft.findViewById(R.id.creamPlaylistCreatorName)).getCompoundDrawables()[2]);
        draft.performClick();
        // started() already consumed the first row's intent, so an empty queue here proves the
        // draft row's tap started nothing.
        assertNull(shadowOf(host).getNextStartedActivity());

        // under a tag chosen in 选择分类 (the tag's row) the names stand alone
        AppSession.waitFor(() -> !host.getTagsEntries().isEmpty());
        // Waiting for the tag entries first matters because the chooser that menu item 1 opens
        // builds its rows from them.
        shadowOf(host).clickMenuItem(1);
        // A one-element array lets the lambda below store the view it finds, since a lambda can
        // only capture effectively final locals.
        View[] rock = new View[1];
        // isShown is true only when the view and all its ancestors are visible, so the click below
        // waits until the chooser is really on screen.
        AppSession.waitFor(() -> (rock[0] = AppSession.withText(host.getWindow().getDecorView(), "摇滚")) != null && rock[0].isShown());
        ((View) rock[0].getParent()).performClick();
        // Passing the old row as convertView exercises the rebind path, which must drop the
        // prefix: the expected name is plain "night".
        assertEquals("night", text(adapter.getView(0, row, null), R.id.creamPlaylistName));
    }

    /**
     * Replaces the loaded tags with a four-tag row and a one-tag row, then binds the short row
     * into the view inflated for the long one to check that stale slots are cleared.
     */
    @Test
    public void creamTagChooserReusesAFullRowForAShorterOne() throws Exception {
        CreamPlaylistActivity host = Robolectric.buildActivity(CreamPlaylistActivity.class).setup().get();
        AppSession.waitFor(() -> !host.getTagsEntries().isEmpty());
        // Both entries use view type 1 with no category, so they share a row layout and reusing
        // the first row's view for the second is valid.
        host.setTagsEntries(new ArrayList<TagsEntry>(Arrays.asList(tagRow(1, null, "a", "b", "c", "d"), tagRow(1, null, "e"))));
        shadowOf(host).clickMenuItem(1);
        PagerListView<?>[] list = new PagerListView<?>[1];
        AppSession.waitFor(() -> (list[0] = (PagerListView<?>) host.findViewById(R.id.classification_tags_list)) != null);
        // The view built for position 0 is passed as convertView for position 1, the same reuse a
        // scrolling list would perform.
        View row = list[0].getRealAdapter().getView(1, list[0].getRealAdapter().getView(0, null, list[0]), list[0]);
        assertEquals("e", text(row.findViewById(R.id.restCreamTag1Item), R.id.tagNameTv));
        // INVISIBLE rather than GONE keeps the empty slot's width, so the remaining tag keeps its
        // column.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.restCreamTag2Item).getVisibility());
    }

    // ---- collected radios: headers, an apply row when nothing is created, badges that a tap clears ----

    private static Radio radio(long id, String name, int programs, int fresh) {
        // The subscriber count is fixed at 12 and the dj nickname at "dj"; the recommendation test
        // reads that 12 back in its booked-number text, and the collected-radio test reads "dj" in
        // the info line.
        Radio r = new Radio();
        r.setRadioId(id);
        r.setName(name);
        r.setProgramCount(programs);
        r.setNewProgramCount(fresh);
        r.setSubCount(12);
        Profile dj = new Profile();
        dj.setNickname("dj");
        r.setDj(dj);
        return r;
    }

    /**
     * The list is laid out as the screen lays it out, with null placeholders for the two headers
     * and the apply row, so the adapter must pick each row's kind from its position and the
     * created count, not from the item.
     */
    @Test
    public void collectedRadiosSplitCreatedFromSubscribedAndClearTheBadgeOnOpen() {
        CollectedRadioListActivity host = Robolectric.buildActivity(CollectedRadioListActivity.class).setup().get();
        RadioListAdapter adapter = new RadioListAdapter(host);
        Radio busy = radio(31, "busy", 4, 150);
        busy.setLastProgramName("ep 4");
        Radio quiet = radio(32, "quiet", 0, 0);
        // as the screen lays them out: header, apply row, header, subscribed radios
        adapter.replaceAll(new ArrayList<Radio>(Arrays.asList(null, null, null, busy, quiet)));
        // A created count of 0 means no radios of one's own, which is why the expected kind of row
        // 1 is the apply row rather than a radio.
        adapter.setCreatedCount(0);

        // Expected kinds by position: 0 for the two headers, 1 for the apply row, 2 for each
        // subscribed radio.
        int[] types = {0, 1, 0, 2, 2};
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], adapter.getItemViewType(i));
        }
        // startsWith allows the header to carry text after the section name.
        assertTrue(text(adapter.getView(0, null, null), R.id.sectionName).startsWith(host.getString(R.string.myCreatedRadio)));
        assertTrue(text(adapter.getView(2, null, null), R.id.sectionName).startsWith(host.getString(R.string.mySubscribedRadio)));

        View busyRow = adapter.getView(3, null, null);
        // busy has 150 new programs, more than two digits, so the badge is expected to read "99+"
        // instead of the number.
        assertEquals("99+", text(busyRow, R.id.radioNewProgramCount));
        assertEquals("ep 4", text(busyRow, R.id.latestRadio));
        // The info line is collectedRadioItemInfo formatted with the program count 4 and the dj
        // nickname.
        assertEquals(host.getString(R.string.collectedRadioItemInfo, 4, "dj"), text(busyRow, R.id.radioInfo));
        View quietRow = adapter.getView(4, null, null);
        // quiet has no last program name and 0 new programs, so it shows the noLatestRadio text
        // and its badge is GONE.
        assertEquals(host.getString(R.string.noLatestRadio), text(quietRow, R.id.latestRadio));
        assertEquals(View.GONE, quietRow.findViewById(R.id.radioNewProgramCount).getVisibility());

        // The tap is expected to zero newProgramCount on the Radio object itself, before opening
        // RadioDetailActivity with radioId 31; that is why rebinding row 3 into the same view then
        // hides the badge.
        busyRow.findViewById(R.id.collectedRadioItem).performClick();
        assertEquals(0, busy.getNewProgramCount());
        Intent open = started(host);
        assertEquals(RadioDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(31L, open.getLongExtra("radioId", 0));
        assertEquals(View.GONE, adapter.getView(3, busyRow, null).findViewById(R.id.radioNewProgramCount).getVisibility());
    }

    // ---- the artist's page: the first intro inline with a link to all, subjects three at most ----

    @Test
    public void artistPageShowsTheFirstIntroAndAtMostThreeSubjects() throws Exception {
        // The screen is opened through ArtistActivity.start with id 11, and the test waits for the
        // artist to load because the intro title and the topic thread id are built from that
        // artist.
        final ArtistActivity host = open(ArtistActivity.class, () -> ArtistActivity.start(caller, 11L));
        waitFor(() -> host.getArtist() != null);
        String name = host.getArtist().getName();

        // A type 1 group holds the intro as pairs of strings; only the second string of the first
        // pair, "ten years", is expected inline, while the second pair is left to the full intro
        // screen.
        ArtistInfoGroup intro = new ArtistInfoGroup();
        intro.setType(1);
        intro.setArtistIntros(new ArrayList<String[]>(Arrays.asList(new String[]{null, "ten years"}, new String[]{"works", "rain"})));
        List<Subject> subjects = new ArrayList<Subject>();
        for (int i = 0; i < 4; i++) {
            Subject s = new Subject();
            s.setId(80 + i);
            s.setTitle("subject" + i);
            s.setCreatorName("writer");
            subjects.add(s);
        }
        // A type 2 group holds four subjects, ids 80 to 83, and a total of 7; the row is expected
        // to show three cells (item3 holds subject2) and a "more" text formatted with 7, not with
        // the four that were passed.
        ArtistInfoGroup related = new ArtistInfoGroup();
        related.setType(2);
        related.setRelatedSubjects(subjects);
        related.setSubjectCount(7);
        ArtistAdapter2 adapter = new ArtistAdapter2(host);
        adapter.replaceAll(new ArrayList<ArtistInfoGroup>(Arrays.asList(intro, related)));

        View introRow = adapter.getView(0, null, null);
        // The expected title is the artistIntro string formatted with the artist's name and
        // trimmed.
        assertEquals(host.getString(R.string.artistIntro, name).trim(), text(introRow, R.id.artistIntroTitle));
        assertEquals("ten years", text(introRow, R.id.artistIntroContent));
        // The intro's more link opens ArtistIntroActivity and passes the name under artist_name.
        introRow.findViewById(R.id.moreContainer).performClick();
        Intent all = started(host);
        assertEquals(ArtistIntroActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(name, all.getStringExtra("artist_name"));

        View subjectRow = adapter.getView(1, null, null);
        assertEquals(host.getString(R.string.moreRelatedSubject, 7), text(subjectRow, R.id.moreDescription));
        assertEquals("subject2", text(subjectRow.findViewById(R.id.item3), R.id.subjectTitle));
        subjectRow.findViewById(R.id.moreContainer).performClick();
        Intent topic = started(host);
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        // The subjects' more link is expected to open TopicActivity on thread "R_AL_17_" followed
        // by the artist's id.
        assertEquals("R_AL_17_" + host.getArtist().getId(), topic.getStringExtra("thread_id"));
        // The first cell opens SubjectActivity with the first subject's id, 80.
        subjectRow.findViewById(R.id.item1).performClick();
        Intent subject = started(host);
        assertEquals(SubjectActivity.class.getName(), subject.getComponent().getClassName());
        assertEquals(80L, subject.getLongExtra("id", 0));
    }

    // ---- contacts: the "all contacts" row after the recent ones, letters jump past the list's headers ----

    @Test
    public void contactsPutTheSectionAfterTheRecentOnesAndOpenChatsFromTheMailButton() {
        // The list gets one header view of its own, so list positions sit one above adapter
        // positions, which the section jump below must take into account.
        PagerListView<Profile> list = new PagerListView<Profile>(caller);
        list.addHeaderView(new View(caller));
        ContactsAdapter adapter = new ContactsAdapter(caller, list);
        // Builds recent + 1 profiles: the first recent ones carry the recent-contact symbol as
        // their category and the last one carries "K".
        int recent = FriendRecommendFragment.RECENT_CONTACT_COUNT;
        List<Profile> people = new ArrayList<Profile>();
        for (int i = 0; i <= recent; i++) {
            Profile p = new Profile();
            p.setUserId(100 + i);
            p.setNickname("friend" + i);
            p.setCategoryChar(i < recent ? caller.getString(R.string.recentContactPeopleSymbol) : "K");
            people.add(p);
        }
        adapter.replaceAll(people);
        // With the header enabled the "all contacts" row is inserted at index recent, after the
        // recent people; it has view type 0 and no item.
        adapter.setHeaderEnabled(true);

        // recent + 1 people plus the inserted section row gives recent + 2 rows.
        assertEquals(recent + 2, adapter.getCount());
        assertEquals(0, adapter.getItemViewType(recent));
        assertNull(adapter.getItem(recent));
        assertEquals(caller.getString(R.string.allContacts), text(adapter.getView(recent, null, null), R.id.sectionName));
        // "K" sits at adapter position recent + 1, and the list's own header adds one more: with 5
        // recent contacts the expected position would be 7.
        assertEquals(recent + 1 + 1, adapter.getPositionForSection('K'));

        // The last person is pushed to recent + 1 by the section row before it.
        View last = adapter.getView(recent + 1, null, null);
        assertEquals("friend" + recent, text(last, R.id.peopleName));
        // The mail button and the rest of the row lead to different screens: a private chat for
        // the button, the profile for realItemArea.
        last.findViewById(R.id.sendMailBtn).performClick();
        Intent chat = started(caller);
        assertEquals(PrivateMsgDetailActivity.class.getName(), chat.getComponent().getClassName());
        last.findViewById(R.id.realItemArea).performClick();
        assertEquals(ProfileActivity.class.getName(), started(caller).getComponent().getClassName());
    }

    // ---- playlist tags: a titled row per category, at most three tags picked ----

    private static TagsEntry tagRow(int viewType, String category, String... names) {
        // A null name puts a null Tag in the row so that slot stays empty; view type 0 is a row
        // titled with its category, 1 a continuation row, and 2 is used below for the single
        // whole-list tag.
        TagsEntry entry = new TagsEntry();
        entry.setViewType(viewType);
        entry.setCategory(category);
        List<Tag> tags = new ArrayList<Tag>();
        for (String name : names) {
            Tag tag = null;
            if (name != null) {
                tag = new Tag();
                tag.setName(name);
            }
            tags.add(tag);
        }
        entry.setTags(tags);
        return entry;
    }

    /**
     * A titled row of three tags and a continuation row with one tag and one gap; the adapter is
     * expected to cap the selection at three and report an attempt beyond that through
     * onMaxSelected.
     */
    @Test
    public void tagRowsKeepTheirCategoryAndLetAtMostThreeTagsBePicked() {
        ClassificationTagAdapter adapter = new ClassificationTagAdapter(caller);
        // A one-element array lets the anonymous listener count calls, as it can only capture
        // final locals.
        final int[] overflow = {0};
        adapter.setListener(new ClassificationTagAdapter.TagSelectListener() {
            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onMaxSelected() {
                overflow[0]++;
            }
        });
        String style = caller.getString(R.string.tagStyle);
        adapter.replaceAll(new ArrayList<TagsEntry>(Arrays.asList(tagRow(0, style, "pop", "rock", "jazz"),
                tagRow(1, null, "folk", null))));

        View titled = adapter.getView(0, null, null);
        assertEquals(style, text(titled, R.id.classificationNameTv));
        View rest = adapter.getView(1, null, null);
        assertEquals("folk", text(rest.findViewById(R.id.restTag1Item), R.id.tagNameTv));
        // a missing tag keeps its place empty
        assertEquals(View.INVISIBLE, rest.findViewById(R.id.restTag2Item).getVisibility());

        // Clicking the three titled tags fills the selection up to the cap.
        int[] slots = {R.id.tag1Item, R.id.tag2Item, R.id.tag3Item};
        for (int slot : slots) {
            titled.findViewById(slot).findViewById(R.id.tagItemContainer).performClick();
        }
        // A fourth pick, folk, is over the cap: the selection is expected to stay pop, rock, jazz
        // and onMaxSelected to fire once.
        rest.findViewById(R.id.restTag1Item).findViewById(R.id.tagItemContainer).performClick();
        assertEquals(Arrays.asList("pop", "rock", "jazz"), adapter.getSelectedTags());
        assertEquals(1, overflow[0]);
        // Rebinding the same view must restore the selected state of the picked tags.
        titled = adapter.getView(0, titled, null);
        assertTrue(titled.findViewById(R.id.tag2Item).findViewById(R.id.tagItemContainer).isSelected());

        // tapping a picked tag drops it, which leaves room for another
        titled.findViewById(R.id.tag2Item).findViewById(R.id.tagItemContainer).performClick();
        // Unpicking rock left a free place, so folk is taken now and appended, keeping pick order:
        // pop, jazz, folk.
        rest.findViewById(R.id.restTag1Item).findViewById(R.id.tagItemContainer).performClick();
        assertEquals(Arrays.asList("pop", "jazz", "folk"), adapter.getSelectedTags());
    }

    @Test
    public void aTagRowReusedForAShorterRowHidesItsSpareSlots() {
        ClassificationTagAdapter adapter = new ClassificationTagAdapter(caller);
        adapter.replaceAll(new ArrayList<TagsEntry>(Arrays.asList(tagRow(1, null, "folk", "blues", "soul"),
                tagRow(1, null, "funk"))));
        // The three-tag row's view is reused for the one-tag row, so slot 1 is rebound to funk and
        // slot 2 must be hidden, not keep blues.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("funk", text(row.findViewById(R.id.restTag1Item), R.id.tagNameTv));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.restTag2Item).getVisibility());
    }

    // ---- banners: they loop once there are two, the flag names the target unless the server titles it ----

    private static Banner banner(int targetType, String typeTitle, String color) {
        Banner b = new Banner();
        b.setTargetType(targetType);
        b.setTypeTitle(typeTitle);
        b.setTitleColor(color);
        b.setImageUrl("http://127.0.0.1/banner.png");
        return b;
    }

    @Test
    public void bannersLoopAndFlagTheirTargetInTheirColour() {
        BannerAdapter adapter = new BannerAdapter(caller, 100, 40);
        adapter.replaceAll(new ArrayList<Banner>(Arrays.asList(banner(1000, null, "blue"))));
        // With one banner the count is the real size, so a single banner does not loop.
        assertEquals(1, adapter.getCount());
        adapter.replaceAll(new ArrayList<Banner>(Arrays.asList(banner(1000, null, "blue"), banner(1004, "live", null))));
        // From two banners on, the count becomes Integer.MAX_VALUE so a pager can keep scrolling;
        // position 3 is expected to show the second banner, matching 3 % 2 = 1.
        assertEquals(Integer.MAX_VALUE, adapter.getCount());

        View first = adapter.getView(0, null, null);
        TextView flag = (TextView) first.findViewById(R.id.bannerFlag);
        // The first banner has no type title, so the flag text comes from its target type 1000 as
        // bannerPlayList, and its colour "blue" selects the blue tag background.
        assertEquals(caller.getString(R.string.bannerPlayList), flag.getText().toString());
        // Two getDrawable calls give separate Drawable objects, so their shared constant states
        // are compared instead.
        assertEquals(caller.getResources().getDrawable(R.drawable.index_banner_tag_blue).getConstantState(),
                flag.getBackground().getConstantState());
        View third = adapter.getView(3, null, null);
        // A server title, "live", replaces the target name, and the banner with no colour is
        // expected to get the red tag background.
        assertEquals("live", text(third, R.id.bannerFlag));
        assertEquals(caller.getResources().getDrawable(R.drawable.index_banner_tag_red).getConstantState(),
                third.findViewById(R.id.bannerFlag).getBackground().getConstantState());
    }

    // ---- managing a playlist: check boxes pick songs, checking the last one selects all ----

    @Test
    public void managedSongsReportSelectAllOnlyWhenEveryRowIsChecked() {
        // Collects every onSelectAllChanged value in order, so the assertions below see how many
        // times it fired as well as the values.
        final List<Boolean> selectAll = new ArrayList<Boolean>();
        ManagePlaylistAdapter adapter = new ManagePlaylistAdapter(caller, new ManagePlaylistAdapter.ManageListener() {
            @Override
            public void onDataChanged() {
            }

            @Override
            public void onSelectAllChanged(boolean selected) {
                selectAll.add(selected);
            }
        });
        List<MusicInfo> songs = new ArrayList<MusicInfo>();
        for (int i = 0; i < 2; i++) {
            MusicInfo song = new MusicInfo();
            song.setId(70 + i);
            song.setMusicName("song" + i);
            songs.add(song);
        }
        adapter.replaceAll(songs);
        // Edit mode shows the drag handles and lets the check images pick songs.
        adapter.setEditMode(true);

        View first = adapter.getView(0, null, null);
        View second = adapter.getView(1, null, null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.drag_handle).getVisibility());
        // Checking one of two songs does not complete the selection, so no callback fires yet.
        first.findViewById(R.id.checkedImage).performClick();
        assertTrue(selectAll.isEmpty());
        second.findViewById(R.id.checkedImage).performClick();
        // Checking the second song makes every row checked, firing once with true.
        assertEquals(Arrays.asList(true), selectAll);
        first.findViewById(R.id.checkedImage).performClick();
        assertEquals(Arrays.asList(true, false), selectAll);
        // Unchecking the first fires false, and only the second song's id, 71, stays selected.
        assertEquals(Arrays.asList(71L), new ArrayList<Long>(adapter.getSelectedIds()));

        // Leaving edit mode and rebinding the same view hides the drag handle again.
        adapter.setEditMode(false);
        assertEquals(View.GONE, adapter.getView(0, first, null).findViewById(R.id.drag_handle).getVisibility());
    }

    // ---- new albums: a title per week or month, two albums a row, the pinned header follows the sections ----

    private static NewAlbumsEntry section(int type, String week, String month, String year) {
        // Type 0 is a week title, type 1 a month title with its year, and type 2 a row of albums.
        NewAlbumsEntry e = new NewAlbumsEntry();
        e.setType(type);
        e.setWeekInfo(week);
        e.setMonthInfo(month);
        e.setYearInfo(year);
        return e;
    }

    @Test
    public void newAlbumsShowSectionTitlesAndPinTheSectionOfTheTopRow() {
        Album album = new Album();
        album.setId(91);
        album.setName("spring");
        album.setArtist(new Artist(3, "band"));
        // The second album is null, so that row's second cell must be hidden; the same row entry
        // is used for both sections.
        NewAlbumsEntry row = section(2, null, null, null);
        row.setAlbumList(new ArrayList<Album>(Arrays.asList(album, null)));
        NewAlbumsEntry week = section(0, "this week", null, null);
        NewAlbumsEntry march = section(1, null, "3", "2016");
        NewAlbumsAdapter adapter = new NewAlbumsAdapter(caller);
        // as the new-albums page files what it loads: each title's row starts a section
        adapter.replaceAll(new ArrayList<NewAlbumsEntry>(Arrays.asList(week, row, march, row)));
        // Section starts 0 and 2 are registered by hand, each mapped to its title entry, as the
        // page does when it loads albums.
        for (int start : new int[]{0, 2}) {
            adapter.getSectionPositions().add(start);
            adapter.getSectionEntries().put(start, adapter.getItem(start));
        }

        assertEquals(caller.getString(R.string.thisWeekNewAlbums), text(adapter.getView(0, null, null), R.id.title));
        // Month "3" and year "2016" are expected to be joined as "3  /2016".
        assertEquals("3  /2016", text(adapter.getView(2, null, null), R.id.title));
        View albums = adapter.getView(1, null, null);
        assertEquals("spring", text(albums.findViewById(R.id.newAlbumItem1), R.id.newAlbumName));
        assertEquals(View.INVISIBLE, albums.findViewById(R.id.newAlbumItem2).getVisibility());
        albums.findViewById(R.id.newAlbumItem1).findViewById(R.id.newAlbumImgContainer).performClick();
        Intent open = started(caller);
        assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());

        View header = adapter.getView(0, null, null);
        // Position 1 is the last row before the next section starts at 2, while position 3 lies
        // inside the last section; the two cases are expected to return different values and to
        // fill the header with their own section's title.
        assertEquals(2, adapter.configurePinnedHeader(header, 1));
        assertEquals("this week", text(header, R.id.title));
        assertEquals(1, adapter.configurePinnedHeader(header, 3));
        assertEquals("3  /2016", text(header, R.id.title));
        // Position 3 falls in the second section (index 1), and that section starts at position 2.
        assertEquals(1, adapter.getSectionForPosition(3));
        assertEquals(2, adapter.getPositionForSection(1));
    }

    // ---- recommended radios: titled blocks of three recommended and two hot radios ----

    private static NewRadioAndProgramGroup radios(int type, Radio... cells) {
        // A null radio becomes a null spot, which is how a block with a free cell is built.
        NewRadioAndProgramGroup g = new NewRadioAndProgramGroup();
        g.setType(type);
        List<RadioAndPrgSpotEntry> spots = new ArrayList<RadioAndPrgSpotEntry>();
        for (Radio cell : cells) {
            RadioAndPrgSpotEntry spot = null;
            if (cell != null) {
                spot = new RadioAndPrgSpotEntry();
                spot.setRadio(cell);
            }
            spots.add(spot);
        }
        g.setRadioAndProgramSpotList(spots);
        return g;
    }

    @Test
    public void recommendedRadiosFillTheirBlocksAndOpenTheRadio() {
        // A type 0 group is a title row; with title type 2 its header line is expected to be GONE.
        NewRadioAndProgramGroup title = new NewRadioAndProgramGroup();
        title.setType(0);
        title.setTitleType(2);
        title.setTitle("hot radios");
        Radio pick = radio(41, "pick", 3, 0);
        pick.setCopyWriter("picked for you");
        Radio hot = radio(42, "hot", 3, 0);
        RadioRecommendAdapter adapter = new RadioRecommendAdapter(caller);
        // Type 2 is a block of three recommended radios, and type 3 a block of hot radios holding
        // one radio and one gap.
        adapter.replaceAll(new ArrayList<NewRadioAndProgramGroup>(Arrays.asList(title,
                radios(2, pick, pick, pick), radios(3, hot, null))));

        assertEquals("hot radios", text(adapter.getView(0, null, null), R.id.mainPagerRadioTitle));
        assertEquals(View.GONE, adapter.getView(0, null, null).findViewById(R.id.mainPagerRadioTitleHeaderLine).getVisibility());
        // A recommended cell is expected to show the radio's copywriter, "picked for you", in its
        // name slot.
        assertEquals("picked for you", text(adapter.getView(1, null, null).findViewById(R.id.rcmdRadioItem3), R.id.rcmdRadioName));
        View hotRow = adapter.getView(2, null, null);
        View first = hotRow.findViewById(R.id.hotRadioItem1);
        // The booked number is hotRadioBook formatted with "12", the subscriber count radio()
        // sets.
        assertEquals(caller.getString(R.string.hotRadioBook, "12"), text(first, R.id.hotRadioBookedNumber));
        // the second cell of a row holding one radio is hidden
        assertEquals(View.GONE, hotRow.findViewById(R.id.hotRadioItem2).getVisibility());
        // Tapping the cover opens RadioDetailActivity for the hot radio, id 42.
        first.findViewById(R.id.hotRadioCover).performClick();
        Intent open = started(caller);
        assertEquals(RadioDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(42L, open.getLongExtra("radioId", 0));
    }

    // ---- choosing a playlist tag: the whole-list tag and the category rows, a pick is kept and closes the screen ----

    @Test
    public void pickingATagRemembersItFirstAndClosesTheScreen() {
        // A plain Activity hosts the chooser so the test can check that a pick finishes it.
        Activity chooser = Robolectric.buildActivity(Activity.class).setup().get();
        TagsAdapter adapter = new TagsAdapter(chooser);
        // A type 2 row holds the single whole-list tag, and a type 0 row holds the language
        // category with two tags and a gap.
        adapter.replaceAll(new ArrayList<TagsEntry>(Arrays.asList(tagRow(2, null, "all"),
                tagRow(0, caller.getString(R.string.tagLanguage), "english", "korean", null))));

        View languages = adapter.getView(1, null, null);
        assertEquals(caller.getString(R.string.tagLanguage), text(languages, R.id.classificationNameTv));
        // The null third language tag leaves its slot INVISIBLE.
        assertEquals(View.INVISIBLE, languages.findViewById(R.id.tag3Item).getVisibility());
        // Picking korean is expected to finish the chooser activity.
        languages.findViewById(R.id.tag2Item).findViewById(R.id.tagItemContainer).performClick();
        assertTrue(chooser.isFinishing());

        // the next chooser marks the tag picked last
        TagsAdapter next = new TagsAdapter(caller);
        // A new adapter over the same entries must still mark korean as picked, so the pick
        // outlives the first adapter and its activity.
        next.replaceAll(adapter.getItems());
        View again = next.getView(1, null, null);
        assertTrue(again.findViewById(R.id.tag2Item).findViewById(R.id.tagItemContainer).isSelected());
        assertFalse(again.findViewById(R.id.tag1Item).findViewById(R.id.tagItemContainer).isSelected());
        // The type 2 row shows its single tag's name in the same tagNameTv used by the category
        // slots.
        assertEquals("all", text(next.getView(0, null, null), R.id.tagNameTv));
    }

    // ---- the blacklist: a row's release button takes the user off the screen's list once the server agrees ----

    @Test
    public void releasingABlockedUserTakesTheRowOffTheBlacklistScreen() throws Exception {
        // the blacklist is the signed-in user's own: user 1 has blocked user 2
        assertEquals(200, ApiClient.getInstance().cellphoneLogin("13800000000", "123456"));
        assertEquals(200, ApiClient.getInstance().getSongCount(2L));
        // The screen is built only after signing in, so its list loads for that user.
        BlacklistActivity host = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        final PagerListView<Profile> list = (PagerListView<Profile>) host.findViewById(R.id.blacklist);
        // Waits until the list has finished loading, so the replaceAll below sets the rows the
        // rest of the test reads.
        waitFor(() -> !list.hasMoreData());
        final BaseListAdapter<Profile> adapter = list.getRealAdapter();
        List<Profile> blocked = new ArrayList<Profile>();
        for (long id : new long[]{2, 1}) {
            Profile p = new Profile();
            p.setUserId(id);
            p.setNickname("user" + id);
            // The gender is set to the id, so user2 and user1 differ in gender; user2's row is
            // expected to show a right-hand drawable on the nickname.
            p.setGender((int) id);
            blocked.add(p);
        }
        adapter.replaceAll(blocked);

        View row = adapter.getView(0, null, list);
        assertEquals("user2", text(row, R.id.nickname));
        assertNotNull(((TextView) row.findViewById(R.id.nickname)).getCompoundDrawables()[2]);
        // The release button asks the server first and the row leaves the list only once it
        // answers, so the test waits for the count to drop to 1.
        row.findViewById(R.id.removeBtn).performClick();
        waitFor(() -> adapter.getCount() == 1);
        assertEquals(1L, adapter.getItem(0).getUserId());
        // The released row's old view still answers taps, and its avatar opens ProfileActivity.
        row.findViewById(R.id.avatar).performClick();
        assertEquals(ProfileActivity.class.getName(), started(host).getComponent().getClassName());
    }

    // ---- notices: the message type picks the action text and what a tap opens ----

    private static Message notice(int type, Profile from) {
        // Every notice starts as new and timestamped now, so the tests can see a tap clear the new
        // flag.
        Message m = new Message();
        m.setType(type);
        m.setFrom(from);
        m.setNew(true);
        m.setCreateTime(System.currentTimeMillis());
        return m;
    }

    @Test
    public void noticesSayWhatWasDoneAndOpenWhatItWasDoneTo() {
        Profile fan = new Profile();
        fan.setUserId(5);
        fan.setNickname("fan");
        PlayList list = new PlayList();
        list.setId(60);
        list.setName("mix");
        Message shared = notice(11, fan);
        shared.setPlayList(list);
        Comment comment = new Comment();
        comment.setCommentId(9);
        comment.setThreadId("4_33");
        comment.setContent("nice");
        // Type 11 carries a playlist and type 14 a comment; each type picks both the action text
        // and what a tap opens.
        Message liked = notice(14, fan);
        liked.setComment(comment);
        MessageAdapter adapter = new MessageAdapter(caller);
        adapter.replaceAll(new ArrayList<Message>(Arrays.asList(shared, liked)));

        View first = adapter.getView(0, null, null);
        // The shared-playlist action text is followed by a colon.
        assertEquals(caller.getString(R.string.msgShareYourPlayList) + ":", text(first, R.id.noticeAction));
        // The playlist name is wrapped in the lhQ and rhQ strings.
        assertEquals(caller.getString(R.string.lhQ) + "mix" + caller.getString(R.string.rhQ), text(first, R.id.noticeContent));
        first.findViewById(R.id.messageArea).performClick();
        Intent open = started(caller);
        assertEquals(PlayListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(60L, open.getLongExtra("PL_AL_ID", 0));
        // Tapping the notice clears its new flag on the Message itself.
        assertFalse(shared.isNew());

        View second = adapter.getView(1, null, null);
        assertEquals(caller.getString(R.string.msgLikeYourComment), text(second, R.id.noticeAction));
        // The comment notice opens ResourceCommentActivity, while the sender's face opens the
        // profile.
        second.findViewById(R.id.messageArea).performClick();
        assertEquals(ResourceCommentActivity.class.getName(), started(caller).getComponent().getClassName());
        second.findViewById(R.id.userFaceImage).performClick();
        assertEquals(ProfileActivity.class.getName(), started(caller).getComponent().getClassName());
    }

    // ---- a user's listening ranking: 1-based ranks, the play counts only on one's own ranking ----

    @Test
    public void listeningRankingNumbersSongsAndShowsCountsToItsOwnerOnly() {
        List<MusicInfo> songs = new ArrayList<MusicInfo>();
        for (int i = 0; i < 2; i++) {
            MusicInfo song = new MusicInfo();
            song.setId(50 + i);
            song.setMusicName("heard" + i);
            song.setHearTime(30 - i);
            songs.add(song);
        }
        // The owner is set to the signed-in user's id, so the play counts are expected to be
        // shown.
        MusicRankAdapter mine = new MusicRankAdapter(caller, 18);
        mine.setUserId(SessionManager.getInstance().getUserId());
        mine.replaceAll(songs);
        // Selecting id 51 marks the second song as the one playing from this ranking.
        mine.setSelectedId(51);
        View first = mine.getView(0, null, null);
        // Ranks are 1-based, so position 0 shows "1".
        assertEquals("1", text(first, R.id.songRank));
        assertEquals(caller.getString(R.string.xCount, 30L), text(first, R.id.listenMusicRankPlayCount));
        assertEquals(View.VISIBLE, first.findViewById(R.id.listenMusicRankPlayCount).getVisibility());
        // the song playing from the ranking shows the play icon in place of its rank
        View playing = mine.getView(1, null, null);
        // The playing song hides its rank number and shows the play icon in its place.
        assertEquals(View.GONE, playing.findViewById(R.id.songRank).getVisibility());
        assertEquals(View.VISIBLE, playing.findViewById(R.id.songRankPlay).getVisibility());

        MusicRankAdapter theirs = new MusicRankAdapter(caller, 18);
        // Any owner id other than the signed-in user's hides the play counts.
        theirs.setUserId(SessionManager.getInstance().getUserId() + 1);
        theirs.replaceAll(songs);
        assertEquals(View.GONE, theirs.getView(0, null, null).findViewById(R.id.listenMusicRankPlayCount).getVisibility());
    }
}
