package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalrelor.uac.android.api.account.AccountClient;
import com.zalrelor.uac.android.api.view.RnaDialogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The account SDK's real-name verification, against the passport stand-in (stubs/sdk-server) on the host that the
 * manifest's meta-data com.zalrelor.uac.DDNS names.
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    /** A card whose birth date never was is refused; a well-formed name and card bind, and the dialog returns. */
    @Test
    public void aWellFormedNameAndCardBindTheAccount() throws Exception {
        // the account SDK started as the app starts it
        AccountClient.getInstance(RuntimeEnvironment.getApplication(), "");
        // the stand-in on this machine, on the port that the SDK's transport calls
        Process passport = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/sdk-server/SdkServer.java", "80", Files.createTempDirectory("sdk-uploads").toString())
                .redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(passport.getInputStream(), "UTF-8")).readLine();
            assertTrue("passport started: " + line, line != null && line.contains("localhost:80,"));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), RnaDialogActivity.class).putExtra("uid", "5001")
                    .putExtra("tkt", "tkt-5001").putExtra("appId", "app-1").putExtra("code", "c-9").putExtra("authCode", "a-9");
            RnaDialogActivity dialog = Robolectric.buildActivity(RnaDialogActivity.class, intent).setup().get();
            View root = dialog.getWindow().getDecorView();
            TextView error = root.findViewWithTag("uac_identity_error_tv");
            ((TextView) root.findViewWithTag("uac_real_name_et")).setText("李四");
            // the check digit is right, but there is no 13th month
            ((TextView) root.findViewWithTag("uac_identity_card_et")).setText("110105199013071232");
            root.findViewWithTag("uac_identity_ok_btn").performClick();
            AppSession.waitFor(() -> error.getText().length() > 0);
            assertEquals("身份证号码格式不正确", error.getText().toString());
            ((TextView) root.findViewWithTag("uac_identity_card_et")).setText("110105199003071239");
            root.findViewWithTag("uac_identity_ok_btn").performClick();
            AppSession.waitFor(dialog::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
            assertEquals("c-9", shadowOf(dialog).getResultIntent().getStringExtra("code"));
        } finally {
            passport.destroy();
            passport.waitFor();
        }
    }
}
