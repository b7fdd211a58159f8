/*
 * Builds a data-plan prompt from intent extras and shows it as a two-button dialog through
 * PromptDialogActivity's showPrompt. launch packs the extras and adds NEW_TASK, so a caller
 * without an activity can start it. onCreate picks the message by promptType, falling back to a
 * generic label when the plan name is blank. The second button opens the data-plan web page in
 * EmbedBrowserActivity.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.utils.StringUtils;

/**
 * The prompt when the data plan's state changed (shown by DataPackageManager while the app is in front).
 * promptType: 0 activated (the server's text), 1 plan cancelled, 2 plan expired, 3 trial over, 4 activating.
 */
public class DataPackagePromptActivity extends PromptDialogActivity {
    public static final int PROMPT_ACTIVATED = 0;
    public static final int PROMPT_UNSUBSCRIBED = 1;
    public static final int PROMPT_INVALID = 2;
    public static final int PROMPT_TRIAL_END = 3;
    public static final int PROMPT_PENDING = 4;

    public static void launch(Context context, int promptType, int spType, String packageName, String message, int value) {
        Intent intent = new Intent(context, DataPackagePromptActivity.class);
        // NEW_TASK is always added, which lets callers start this from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("promptType", promptType);
        intent.putExtra("spType", spType);
        intent.putExtra("packageName", packageName);
        intent.putExtra("message", message);
        intent.putExtra("value", value);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing type defaults to PROMPT_ACTIVATED.
        int promptType = intent.getIntExtra("promptType", PROMPT_ACTIVATED);
        // A blank or missing name uses the generic data-plan label, so for example a null
        // packageName puts the R.string.dataPackage text into whichever message is chosen.
        String packageName = StringUtils.isBlank(intent.getStringExtra("packageName")) ? getString(R.string.dataPackage) : intent.getStringExtra("packageName");
        String message;
        switch (promptType) {
            case PROMPT_UNSUBSCRIBED:
                message = getString(R.string.dataPackageUnsubscribed, packageName);
                break;
            case PROMPT_INVALID:
                message = getString(R.string.dataPackageInvalid, packageName);
                break;
            case PROMPT_TRIAL_END:
                message = getString(R.string.dataPackageTrialEnd, packageName);
                break;
            case PROMPT_PENDING:
                message = getString(R.string.dataPackagePending, packageName);
                break;
            // Type 0 and any unknown value land here: a non-blank server message wins, otherwise
            // the activated text with the plan name is used.
            default:
                message = StringUtils.isNotBlank(intent.getStringExtra("message")) ? intent.getStringExtra("message")
                        : getString(R.string.dataPackageActivated, packageName);
                break;
        }
        // The first button carries no action (null); the second opens the flow page from
        // DataPackageManager titled with the data-plan label.
        showPrompt(getText(R.string.dataPackage), message, R.string.iKnown, null, R.string.dataPackageDetail, new Runnable() {
            @Override
            public void run() {
                EmbedBrowserActivity.startWithTitle(DataPackagePromptActivity.this, DataPackageManager.getFlowUrl(), getString(R.string.dataPackage));
            }
        });
    }
}
