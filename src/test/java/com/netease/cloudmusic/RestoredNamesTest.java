/*
 * Robolectric tests that drive the artist page, its all-songs list and the song player through
 * their own start methods, then check what the screens show. Each test builds a plain caller
 * activity, calls a start method on it, and builds the target screen from the intent that the
 * caller's shadow recorded, so extras and flags are exactly those the start method set.
 * AppSession.waitFor holds each step until data loaded in the background reaches the screen. The
 * texts and collect helpers read back every visible text in a window after the main looper has
 * run.
 */
package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.ArtistAllMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls of the first commit under their own names, reached by the jobs of their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class RestoredNamesTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * The artist page brought back for another artist (start's REORDER_TO_FRONT) resets each
     * tab through BackStackListener.reset, so the MV tab lists the new artist's MVs only.
     */
    @Test
    public void artistPageForAnotherArtistResetsItsTabs() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArtistActivity.start(caller, 11L);
        // The controller is kept so the same activity instance can be handed a second intent
        // later.
        ActivityController<ArtistActivity> controller = Robolectric.buildActivity(ArtistActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        ArtistActivity page = controller.get();
        AppSession.waitFor(() -> page.getArtist() != null);
        page.selectTab(2);
        AppSession.waitFor(() -> texts(page).contains("晴天 MV"));

        // A second start, for artist 12, is delivered through newIntent to the existing page, as
        // the system does for an activity reordered to the front, rather than building a new
        // activity.
        ArtistActivity.start(caller, 12L);
        Intent again = shadowOf(caller).getNextStartedActivity();
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        controller.newIntent(again);
        // The id switches as soon as the intent arrives, but getArtist still holds artist 11 until
        // the new load finishes, so the wait checks the loaded id.
        assertEquals(12L, page.getArtistId());
        AppSession.waitFor(() -> page.getArtist() != null && page.getArtist().getId() == 12L);
        page.selectTab(2);
        AppSession.waitFor(() -> texts(page).contains("海边 MV"));
        // Checked only after the new MV has shown, so a tab that kept its old rows alongside the
        // new ones still fails.
        assertFalse(texts(page).contains("晴天 MV"));
    }

    /** The artist page's "all songs" lists the artist's songs (artist/songs), not another artist's. */
    @Test
    public void artistAllSongsListsTheArtistsSongs() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArtistActivity.start(caller, 11L);
        ArtistActivity page = Robolectric.buildActivity(ArtistActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        AppSession.waitFor(() -> page.getArtist() != null);
        // the footer that opens the list shows for artists of more than 50 songs; its tap is the same
        View more = page.findViewById(R.id.moreRelatedProgramsTv);
        ((View) more.getParent()).performClick();
        // The condition's result is not kept, so the fragment is looked up again once it exists.
        AppSession.waitFor(() -> AppSession.find(page.getSupportFragmentManager(), ArtistAllMusicFragment.class) != null);
        ArtistAllMusicFragment all = AppSession.find(page.getSupportFragmentManager(), ArtistAllMusicFragment.class);
        AppSession.waitFor(() -> !all.getAdapter().isEmpty());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < all.getAdapter().getCount(); i++) {
            names.add(((MusicInfo) all.getAdapter().getItem(i)).getMusicName());
        }
        assertTrue(names.contains("晴天") && names.contains("雨后"));
        assertFalse(names.contains("海边"));
    }

    /** A tap on the song player's disc shows the song's lyrics in its place. */
    @Test
    public void songPlayerDiscTapShowsTheLyrics() throws Exception {
        // Every media source reports a 3000 ms duration and a 10 ms preparation delay, so the
        // player can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        MusicInfo song = ApiClient.getInstance().getMusicInfo(102);
        // The privileges come back keyed by song id, and the one for song 102 is attached before
        // playback starts.
        song.setSp(ApiClient.getInstance().getSongPrivileges(102).get(102));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivity player = AppSession.open(caller, PlayerActivity.class,
                () -> PlayerActivityBase.playMusicNow(caller, song, 2, new PlayExtraInfo(32L, "list", 1), false, false));
        // The toolbar title shows that the song has loaded before the lyrics view is checked.
        AppSession.waitFor(() -> "雨后".equals(String.valueOf(player.getToolbar().getTitle())));
        View lyrics = player.findViewById(R.id.lrc);
        assertEquals(View.GONE, lyrics.getVisibility());

        player.findViewById(R.id.discSwitcher).performClick();
        // Runs the main-thread work posted by the click so that the visibility change has taken
        // effect.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, lyrics.getVisibility());
    }

    private static List<String> texts(Activity activity) {
        // Idling first runs pending main-thread work, so the view tree reflects loads that have
        // already finished.
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown leaves out views that are hidden themselves or inside a hidden parent, such as
        // the contents of tabs that are not selected.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
