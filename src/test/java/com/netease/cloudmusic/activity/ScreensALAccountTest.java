/*
 * Signs in by phone, then opens four account screens from the caller that ScreensALSupport
 * supplies and checks each one's title, hosted fragment and its arguments, or hint text. Most
 * screens go through open. The mail-binding screen is started for a result, so its intent is taken
 * from the shadow's for-result queue instead.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BindCellphoneFragment;
import com.netease.cloudmusic.fragment.WebLoginFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The account screens for a user signed in by phone: binding a phone, an email or another account, and
 * authorising a scanned login; each hosts what its caller asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensALAccountTest extends ScreensALSupport {

    /**
     * Fragment commits run later on the main thread. Executing the pending transactions first lets
     * findFragmentById see a fragment committed during setup instead of returning null.
     */
    private static Fragment hosted(FragmentActivity activity, int containerId) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    @Test
    public void accountScreensHostWhatTheirCallersAskFor() throws Exception {
        session.signIn("13800000000", "123456");

        BindPassActivity.start(caller);
        BindPassActivity bindPass = Robolectric.buildActivity(BindPassActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(bindPass.getString(R.string.bindNeteaseMailAccount), bindPass.getTitle().toString());

        // The caller passes 2, and the hosted fragment is expected to get type 3 in its arguments.
        BindCellphoneActivity rebind = open(BindCellphoneActivity.class, () -> BindCellphoneActivity.start(caller, 2));
        Fragment rebindFragment = hosted(rebind, R.id.container);
        assertTrue(rebindFragment instanceof BindCellphoneFragment);
        assertEquals(3, rebindFragment.getArguments().getInt("type"));

        BindAccountActivity bindAccount = open(BindAccountActivity.class, () -> BindAccountActivity.startForResult(caller, 3));
        Fragment webLogin = hosted(bindAccount, R.id.container);
        assertTrue(webLogin instanceof WebLoginFragment2);
        assertEquals(2, webLogin.getArguments().getInt("action_type"));
        assertEquals(3, webLogin.getArguments().getInt("account_type"));

        // The device name handed to the starter must appear in the login hint.
        LoginPermissionActivity permission = open(LoginPermissionActivity.class, () -> LoginPermissionActivity.start(caller, "电视", "qr-1"));
        assertTrue(((TextView) permission.findViewById(R.id.loginHint)).getText().toString().contains("电视"));
    }
}
