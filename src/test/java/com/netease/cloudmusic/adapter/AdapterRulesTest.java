/*
 * Robolectric tests for three list adapters. They check how the invite-friend adapter groups
 * entries into letter sections, picks each row's action label and its invite text, and pulls the
 * first number from a uid. They check that tapping a path-filter row toggles it in the checked
 * list, and that the account-history filter suggests a saved email by prefix. All tests share the
 * Robolectric application context.
 */
package com.netease.cloudmusic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.InviteFriendEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {
    /**
     * Also used to write shared preferences before an adapter that reads them is built.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The in flag also sets the nickname: "nick-" plus the name when true, null when false.
     */
    private static InviteFriendEntry friend(String uid, String name, String category, boolean in, boolean followed) {
        InviteFriendEntry entry = new InviteFriendEntry(uid, name, "", 1);
        entry.setCategoryStr(category);
        entry.setIn(in);
        entry.setFollowed(followed);
        entry.setNickname(in ? "nick-" + name : null);
        return entry;
    }

    @Test
    public void inviteListFilesSectionsByLetterAndOthersUnderStar() {
        InviteFriendAdapter adapter = new InviteFriendAdapter(context, 1, 0, null);
        // Sections come from the category strings, and the "#" entry is expected under the '*'
        // section.
        adapter.setEntries(Arrays.asList(friend("手机-1", "a1", "A", false, false),
                friend("手机-2", "a2", "A", false, false), friend("手机-3", "c", "C", false, false),
                friend("手机-4", "x", "#", false, false)));
        // Trace: both A entries sit at 0 and 1, C at 2 and # at 3, so the lookups give 0, 2 and 3,
        // and the absent B gives -1.
        assertEquals(0, adapter.getPositionForSection('A'));
        assertEquals(2, adapter.getPositionForSection('C'));
        assertEquals(3, adapter.getPositionForSection('*'));
        assertEquals(-1, adapter.getPositionForSection('B'));
        // Position 2 opens the C section, while position 1 still belongs to A.
        assertTrue(adapter.isSectionStart(2));
        assertFalse(adapter.isSectionStart(1));
        // The uid holds label-number pairs split by ';', and only the number from the first pair
        // is expected.
        assertEquals("13800000000", InviteFriendAdapter.getFirstNumber(friend("手机-13800000000;住宅-01012345678", "n", "N", false, false)));
        // Action type 1 invites with the caller's text, anything else with the default text.
        assertEquals("hi", new InviteFriendAdapter(context, 1, 1, "hi").getInviteText());
        assertEquals(context.getString(R.string.inviteFriendContent), new InviteFriendAdapter(context, 1, 0, "hi").getInviteText());
    }

    @Test
    public void inviteRowFollowsUsersAndInvitesTheRest() {
        // Entries marked in get a follow or followed label by their followed flag, and all others
        // get the invite label.
        assertEquals(R.string.followWithBlank, InviteFriendAdapter.getActionText(friend("手机-1", "a", "A", true, false)));
        assertEquals(R.string.followed, InviteFriendAdapter.getActionText(friend("手机-2", "b", "A", true, true)));
        assertEquals(R.string.inviteFriendAction, InviteFriendAdapter.getActionText(friend("手机-3", "c", "A", false, false)));
    }

    @Test
    public void tappingAFolderRowTogglesItsFilter() {
        PathFilterAdapter adapter = new PathFilterAdapter(context);
        adapter.replaceAll(new ArrayList<String>(Arrays.asList("/a/", "/b/", "/c/")));
        // Start with only "/c/" checked.
        adapter.setCheckedPositions(Arrays.asList(2));
        // Clicking row 0 adds "/a/", and the expected list follows row order, not click order.
        adapter.getView(0, null, null).performClick();
        assertEquals(Arrays.asList("/a/", "/c/"), adapter.getCheckedItems());
        // Clicking an already checked row removes it.
        adapter.getView(2, null, null).performClick();
        assertEquals(Arrays.asList("/a/"), adapter.getCheckedItems());
        assertEquals("/b/", text(adapter.getView(1, null, null), R.id.pathFilterPath));
    }

    @Test
    public void accountHistorySuggestsTheSavedEmailForItsPrefix() {
        // commit writes synchronously, so the saved email is stored before the adapter is created.
        context.getSharedPreferences("login_record", 0).edit().putString("email", "neo@163.com").commit();
        AccountHistoryAdapter adapter = new AccountHistoryAdapter(context);
        adapter.getFilter().filter("ne");
        // Filter results are delivered on the main looper, so it must be idled before the items
        // are read.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("neo@163.com"), adapter.getItems());
        adapter.getFilter().filter("x");
        ShadowLooper.idleMainLooper();
        assertEquals(0, adapter.getCount());
        adapter.getFilter().filter("neo@163.com");
        ShadowLooper.idleMainLooper();
        // Typing the full saved email leaves no suggestion.
        assertEquals(0, adapter.getCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
