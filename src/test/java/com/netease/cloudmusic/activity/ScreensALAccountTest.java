package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BindCellphoneFragment;
import com.netease.cloudmusic.fragment.BindCellphoneStateFragment;
import com.netease.cloudmusic.fragment.FriendListFragment;
import com.netease.cloudmusic.fragment.ImportMusicFragment;
import com.netease.cloudmusic.fragment.InviteFriendFragment;
import com.netease.cloudmusic.fragment.WebLoginFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The account screens: bindings, binding a phone or another account, authorising a scanned login,
 * finding and inviting friends, and importing playlists; each hosts what its caller asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScreensALSupport.App.class)
public class ScreensALAccountTest extends ScreensALSupport {

    private static Fragment hosted(FragmentActivity activity, int containerId) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    @Test
    public void accountScreensHostWhatTheirCallersAskFor() {
        // the phone sign-in stores the Account (type 1) that the bindings screen reads
        assertEquals(200, ApiClient.getInstance().cellphoneLogin("13800000000", "123456"));

        BindSettingActivity bindings = open(BindSettingActivity.class, () -> BindSettingActivity.start(caller));
        assertEquals(bindings.getString(R.string.logged), ((TextView) bindings.findViewById(R.id.state)).getText().toString());
        bindings.findViewById(R.id.loginContent).performClick();
        Intent cellphone = shadowOf(bindings).getNextStartedActivity();
        assertEquals(1, cellphone.getIntExtra("type", 0));
        assertTrue(hosted(Robolectric.buildActivity(BindCellphoneActivity.class, cellphone).setup().get(), R.id.container)
                instanceof BindCellphoneStateFragment);
        BindPassActivity.start(caller);
        BindPassActivity bindPass = Robolectric.buildActivity(BindPassActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(bindPass.getString(R.string.bindNeteaseMailAccount), bindPass.getTitle().toString());

        BindCellphoneActivity rebind = open(BindCellphoneActivity.class, () -> BindCellphoneActivity.start(caller, 2));
        Fragment rebindFragment = hosted(rebind, R.id.container);
        assertTrue(rebindFragment instanceof BindCellphoneFragment);
        assertEquals(3, rebindFragment.getArguments().getInt("type"));

        BindAccountActivity bindAccount = open(BindAccountActivity.class, () -> BindAccountActivity.startForResult(caller, 3));
        Fragment webLogin = hosted(bindAccount, R.id.container);
        assertTrue(webLogin instanceof WebLoginFragment2);
        assertEquals(2, webLogin.getArguments().getInt("action_type"));
        assertEquals(3, webLogin.getArguments().getInt("account_type"));

        LoginPermissionActivity permission = open(LoginPermissionActivity.class, () -> LoginPermissionActivity.start(caller, "电视", "qr-1"));
        assertTrue(((TextView) permission.findViewById(R.id.loginHint)).getText().toString().contains("电视"));

        FindAndInviteFriendActivity find = open(FindAndInviteFriendActivity.class, () -> FindAndInviteFriendActivity.start(caller));
        find.findViewById(R.id.findContactFriend).performClick();
        Intent invite = shadowOf(find).getNextStartedActivity();
        Fragment inviteFragment = hosted(Robolectric.buildActivity(InviteFriendActivity.class, invite).setup().get(), R.id.inviteFriendFragmentWraper);
        assertTrue(inviteFragment instanceof InviteFriendFragment);
        assertEquals(FindAndInviteFriendActivity.TARGET_CONTACTS, inviteFragment.getArguments().getInt("target"));

        InvitePairsFollowActivity pairs = open(InvitePairsFollowActivity.class, () -> InvitePairsFollowActivity.startWithUserIds(caller, "[2]", 7));
        assertTrue(hosted(pairs, R.id.container) instanceof FriendListFragment);

        ImportMusicActivity importMusic = open(ImportMusicActivity.class, () -> ImportMusicActivity.start(caller));
        assertTrue(hosted(importMusic, R.id.importMusicFragment) instanceof ImportMusicFragment);
    }
}
