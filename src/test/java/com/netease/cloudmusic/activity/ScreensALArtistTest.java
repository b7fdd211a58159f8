/*
 * Opens five artist screens in turn through the open inherited from ScreensALSupport, and checks
 * each against what its starter was given. These are the artist page's id and loaded name, the
 * introduction list built from title and content pairs, the billboard's page count and first tab,
 * and the fragments the category and musician screens host. Only the artist page is waited on; the
 * others are checked as soon as they are set up.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ArtistCategoryFragment;
import com.netease.cloudmusic.fragment.RelativePeopleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The artist screens: an artist's page loaded from the server, the artist's introduction, the
 * artist billboard and category screens, and the list of musicians.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensALArtistTest extends ScreensALSupport {

    @Test
    public void artistScreensShowTheArtistTheirCallerNames() throws Exception {
        ArtistActivity artist = open(ArtistActivity.class, () -> ArtistActivity.start(caller, 11L));
        assertEquals(11L, artist.getArtistId());
        // The id is available at once, but the artist's name is only expected after loading, so
        // the test polls until the title holds it.
        waitFor(() -> artist.getArtist() != null && artist.getTitle().toString().contains("林一"));
        assertEquals(View.VISIBLE, artist.findViewById(R.id.subscribeBtn).getVisibility());

        List<String[]> intro = new ArrayList<>();
        // For a pair with a null title, the row's heading is expected to contain the artist's name
        // instead.
        intro.add(new String[]{null, "出道十年"});
        // The spaces around this title are expected to be trimmed, so " 代表作 " shows as "代表作".
        intro.add(new String[]{" 代表作 ", "晴天"});
        ArtistIntroActivity introActivity = open(ArtistIntroActivity.class, () -> ArtistIntroActivity.start(caller, "林一", intro));
        ListView list = (ListView) introActivity.findViewById(R.id.pagerListview);
        // Rows are built straight from the adapter with no convert view, so their text can be read
        // without a layout pass.
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) first.findViewById(R.id.artistIntroTitle)).getText().toString().contains("林一"));
        assertEquals("出道十年", ((TextView) first.findViewById(R.id.artistIntroContent)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("代表作", ((TextView) second.findViewById(R.id.artistIntroTitle)).getText().toString());

        ArtistBillboardActivity billboard = open(ArtistBillboardActivity.class, () -> ArtistBillboardActivity.start(caller));
        // The pager is expected to have one page per entry of the newMusicType array.
        assertEquals(billboard.getResources().getStringArray(R.array.newMusicType).length,
                billboard.getViewPager().getAdapter().getCount());
        assertEquals(0, billboard.getCurrentTab());

        ArtistCategoryActivity category = open(ArtistCategoryActivity.class, () -> ArtistCategoryActivity.start(caller));
        assertTrue(category.getSupportFragmentManager().findFragmentById(R.id.artistCategoryFragment) instanceof ArtistCategoryFragment);

        CloudMusicMusicianActivity musicians = open(CloudMusicMusicianActivity.class, () -> CloudMusicMusicianActivity.start(caller));
        RelativePeopleFragment people = (RelativePeopleFragment) musicians.getSupportFragmentManager().findFragmentById(R.id.musicianPeopleFragment);
        assertNotNull(people);
        // The type 7 is read from the fragment's arguments when it has any, else from the
        // activity's intent, so the check holds whichever way the screen passes it on.
        assertEquals(7, people.getArguments() == null ? musicians.getIntent().getIntExtra("type", 0) : people.getArguments().getInt("type"));
    }
}
