/*
 * Hosts a ClassSelectFragment declared in the layout and asks it to reload with null arguments,
 * both on first creation and whenever a new intent arrives. start uses REORDER_TO_FRONT, so an
 * existing instance is brought forward and receives onNewIntent.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ClassSelectFragment;

public class ClassSelectActivity extends MiniPlayerBaseActivity {
    private ClassSelectFragment classSelectFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_select);
        getSupportActionBar().setTitle(R.string.selectClass);
        classSelectFragment = (ClassSelectFragment) getSupportFragmentManager().findFragmentById(R.id.classSelectFragment);
        bindViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one rather than the
        // first.
        setIntent(intent);
        bindViews();
    }

    private void bindViews() {
        classSelectFragment.reload(null);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, ClassSelectActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(starter);
    }
}
