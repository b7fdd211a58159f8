package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;

/**
 * A prompt shown as a dialog (activity_prompt_dialog): a title, a text and two buttons; either button closes the prompt.
 */
public abstract class PromptDialogActivity extends BaseActivity {

    static void start(Context context, Class<? extends PromptDialogActivity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected boolean needToolbar() {
        return false;
    }

    /** A tapped button runs its action first (nothing when null), then closes the prompt. */
    protected void showPrompt(CharSequence title, CharSequence message, int positiveText, Runnable positiveAction,
                              int negativeText, Runnable negativeAction) {
        setContentView(R.layout.activity_prompt_dialog);
        ((TextView) findViewById(R.id.promptTitle)).setText(title);
        ((TextView) findViewById(R.id.promptMessage)).setText(message);
        bindButton(R.id.promptPositive, positiveText, positiveAction);
        bindButton(R.id.promptNegative, negativeText, negativeAction);
    }

    private void bindButton(int id, int text, final Runnable action) {
        TextView button = (TextView) findViewById(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null) {
                    action.run();
                }
                finish();
            }
        });
    }
}
