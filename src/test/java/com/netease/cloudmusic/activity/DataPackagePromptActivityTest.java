/*
 * Checks the text DataPackagePromptActivity shows for each prompt type. It launches the activity
 * through its static launch method from the application context and builds it from the recorded
 * intent. Types 1 to 4 map to their own formatted string resources. Type 0 shows the server
 * message when one is given, and otherwise a text starting with the dataPackage string.
 */
package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DataPackagePromptActivityTest {
    @Rule
    public final AppSession session = new AppSession();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call consumes the intent it started through getNextStartedActivity, so repeated calls
     * in one test each read their own launch.
     */
    private String messageFor(int promptType, String packageName, String serverMessage) {
        DataPackagePromptActivity.launch(context, promptType, 1, packageName, serverMessage, 0);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DataPackagePromptActivity activity = Robolectric.buildActivity(DataPackagePromptActivity.class, intent).setup().get();
        return ((TextView) activity.findViewById(R.id.promptMessage)).getText().toString();
    }

    @Test
    public void eachStatusChangeGetsItsOwnMessageAndTheServerTextWinsOnActivation() {
        assertEquals(context.getString(R.string.dataPackageUnsubscribed, "plan A"), messageFor(1, "plan A", ""));
        assertEquals(context.getString(R.string.dataPackageInvalid, "plan A"), messageFor(2, "plan A", ""));
        assertEquals(context.getString(R.string.dataPackageTrialEnd, "plan A"), messageFor(3, "plan A", ""));
        assertEquals(context.getString(R.string.dataPackagePending, "plan A"), messageFor(4, "plan A", ""));
        assertEquals("welcome", messageFor(0, "plan A", "welcome"));
        // With a null package name and empty server text, type 0 falls back to a message starting
        // with the generic dataPackage string.
        assertTrue(messageFor(0, null, "").startsWith(context.getString(R.string.dataPackage)));
    }
}
