package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.netease.cloudmusic.activity.AlarmClockMusicActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.ArtistBillboardActivity;
import com.netease.cloudmusic.activity.CollectedRadioListActivity;
import com.netease.cloudmusic.activity.MVSelectedActivity;
import com.netease.cloudmusic.activity.PlayerActivityBase;
import com.netease.cloudmusic.activity.PlayerProgramActivity;
import com.netease.cloudmusic.activity.PlayerSportRadioActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioAndProgramBillboardActivity;
import com.netease.cloudmusic.activity.SportRadioFinishActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BillboardFragment2;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.NewRadioAndProgramGroup;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.RadioCategory;
import com.netease.cloudmusic.meta.virtual.RadioAndPrgSpotEntry;
import com.netease.cloudmusic.meta.virtual.SportFmRankInfo;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.DateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs that need what the stand-in server's store holds: an artist's account, the artist chart's day, a program's date,
 * plays and text, the MV channel's in-house MVs, and the ad of each slot that a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StoreDataJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    private <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(caller, cls, starter);
    }

    /** The page of an artist who has an account shows the button to the account's profile. */
    @Test
    public void anArtistsPageOpensTheArtistsProfile() throws Exception {
        ArtistActivity page = open(ArtistActivity.class, () -> ArtistActivity.start(caller, 11L));
        View button = page.findViewById(R.id.profileHomePageBtn);
        AppSession.waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Intent profile = shadowOf(page).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    }

    /** Each area of the artist chart, an empty one too, tells the day the charts were made: the newest release's. */
    @Test
    public void eachAreaOfTheArtistChartTellsTheDayOfTheNewestRelease() throws Exception {
        ArtistBillboardActivity chart = open(ArtistBillboardActivity.class, () -> ArtistBillboardActivity.start(caller));
        // 森田's single 樱花
        String day = chart.getString(R.string.userTopUpdateTime, DateUtils.formatMonthDay(1520000000000L));
        for (int area : new int[]{0, 1}) {
            chart.selectTab(area);
            AppSession.waitFor(() -> chart.getTabFragment(area).getView() != null
                    && day.equals(((TextView) chart.getTabFragment(area).getView().findViewById(R.id.headText)).getText().toString()));
        }
    }

    /** The program player tells when the program was made, how often it was played and what it is about. */
    @Test
    public void theProgramPlayerShowsTheProgramsDatePlaysAndText() throws Exception {
        Program program = ApiClient.getInstance().getProgram(62);
        PlayerProgramActivity player = open(PlayerProgramActivity.class,
                () -> PlayerActivityBase.playProgramNow(caller, program, null, false));
        TextView info = player.findViewById(R.id.programOtherInfo);
        AppSession.waitFor(() -> info.getText().toString().endsWith(player.getString(R.string.playCount, "5")));
        assertTrue(info.getText().toString(), info.getText().toString().contains("2020-09-"));
        assertEquals("第二期只放一首夜路", ((TextView) player.findViewById(R.id.programDesc)).getText().toString());
    }

    /** The MV channel's in-house entry lists the MVs of the service's own making. */
    @Test
    public void theMvChannelsInHouseEntryListsItsMvs() throws Exception {
        MVSelectedActivity channel = open(MVSelectedActivity.class, () -> MVSelectedActivity.startWithTab(caller, true));
        PagerListView<MV> list = channel.getTabFragment(2).getView().findViewById(R.id.filterMvList);
        // the list shows its MVs two a row
        AppSession.waitFor(() -> list.getRealAdapter().getCount() == 1);
        assertEquals(Arrays.asList(45L, 46L), Arrays.asList(list.getRealAdapter().getItems().get(0).getId(),
                list.getRealAdapter().getItems().get(1).getId()));
    }

    /**
     * The radio pages: 我的电台 lists the radio the user subscribed; the radio charts' entries each hold their program
     * and its radio, or their radio; Discover's radio page gets its categories, the chart's covers and the programs.
     */
    @Test
    public void radioPagesListTheirRadiosAndPrograms() throws Exception {
        session.signIn("13800000000", "123456");
        Radio radio = new Radio();
        radio.setRadioId(51);
        assertEquals(1, ApiClient.getInstance().addRadio(radio, 1));
        CollectedRadioListActivity mine = open(CollectedRadioListActivity.class, () -> CollectedRadioListActivity.launch(caller));
        // the count is set off the main thread before the rows reach the list: wait for the subscribed radio's row
        AppSession.waitFor(() -> mine.findViewById(R.id.radioCover) != null);
        assertEquals(1, mine.getSubscribedRadioCount());
        AppSession.assertBeside(mine.findViewById(R.id.radioCover), mine.findViewById(R.id.radioName));
        // 申请做主播 (nothing created yet): a 48dp row, its words in from the left edge
        TextView apply = mine.findViewById(R.id.applyRadioEntry);
        assertTrue(apply.isShown() && apply.getHeight() == Math.round(48 * mine.getResources().getDisplayMetrics().density) && apply.getCompoundPaddingLeft() > 0);

        RadioAndProgramBillboardActivity charts = open(RadioAndProgramBillboardActivity.class,
                () -> RadioAndProgramBillboardActivity.startWithTab(caller, 0));
        @SuppressWarnings("unchecked")
        PagerListView<RadioAndPrgSpotEntry> programs = AppSession.findView(
                AppSession.find(charts.getSupportFragmentManager(), BillboardFragment2.class).getView(), PagerListView.class);
        AppSession.waitFor(() -> !programs.getRealAdapter().isEmpty() && programs.findViewById(R.id.userName) != null);
        Program first = programs.getRealAdapter().getItem(0).getProgram();
        assertEquals("第一期 午夜电台", first.getName() + " " + first.getRadio().getName());
        TextView name = (TextView) programs.findViewById(R.id.userName);
        assertEquals("第一期", name.getText().toString());
        assertTrue(name.isShown() && name.getHeight() > 0 && name.getGlobalVisibleRect(new Rect()));
        AppSession.assertBeside(programs.findViewById(R.id.userImg), name);

        // the first screen of Discover's radio page, as RadioHeaderFragment asks for it
        List<RadioCategory> categories = new ArrayList<>();
        List<String> covers = new ArrayList<>();
        List<NewRadioAndProgramGroup> groups = ApiClient.getInstance().getRadioRecommendGroups(categories, covers, true, true, 0, 6,
                new PageValue(), new RadioAndPrgSpotEntry());
        assertEquals("情感", categories.get(0).getName());
        assertEquals(2, covers.size());
        assertEquals("第一期", groups.get(1).getHotspotEntry().getProgram().getName());
    }

    /** The alarm settings, the running radio and its summary each show the ad of their slot. */
    @Test
    public void eachScreenShowsTheAdOfItsSlot() throws Exception {
        // a new process: no ad asked for yet (Robolectric keeps the cache of an earlier test)
        ReflectionHelpers.setStaticField(AdCache.class, "instance", null);
        // the run's summary is a signed-in user's
        session.signIn("13800000000", "123456");
        AlarmClockMusicActivity clock = open(AlarmClockMusicActivity.class, () -> AlarmClockMusicActivity.start(caller, false));
        View banner = clock.findViewById(R.id.alarmClockAdBanner);
        AppSession.waitFor(banner::hasOnClickListeners);
        banner.performClick();
        assertEquals("orpheus://radio/51", shadowOf(clock).getNextStartedActivity().getDataString());

        PlayerSportRadioActivity radio = open(PlayerSportRadioActivity.class, () -> PlayerSportRadioActivity.launch(caller));
        AppSession.waitFor(() -> !(radio.findViewById(R.id.adIcon) instanceof ViewStub));

        SportRadioFinishActivity summary = open(SportRadioFinishActivity.class, () -> SportRadioFinishActivity.start(caller,
                System.currentTimeMillis() - 600000, 1500, new ArrayList<>(Arrays.asList(101L)),
                new ArrayList<>(Arrays.asList(new SportFmRankInfo("晴天", "林一", 150))), false));
        AppSession.waitFor(() -> !(summary.findViewById(R.id.sportFmFinishAd) instanceof ViewStub));
        summary.findViewById(R.id.sportFmFinishAd).performClick();
        assertEquals("orpheus://album/22", shadowOf(summary).getNextStartedActivity().getDataString());
        // the run's figures (song/sportresult) may still be on their way: a finishing page drops them, so they can't
        // reach the next test's start (seen once in CI: set as text there, with no application)
        summary.finish();
    }
}
