/*
 * Shows a comment fragment for one resource and marks it for reload whenever a local
 * COMMENT_COUNT_CHANGE broadcast arrives while the activity exists. Every starter goes through
 * buildIntent, which packs the thread, creator, resource and an optional current comment into the
 * extras.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.AbstractCommentFragment;

public class ResourceCommentActivity extends BaseCommentActivity {
    /**
     * Only sets the inherited needsReload flag; it does not reload anything itself.
     */
    private BroadcastReceiver commentCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResourceCommentActivity.this.needsReload = true;
        }
    };

    @Override
    protected void setupContent() {
        setContentView(R.layout.activity_comment);
        this.contentFragment = (AbstractCommentFragment) getSupportFragmentManager().findFragmentById(R.id.commentFragment);
    }

    /**
     * Passes 0 as the current comment, so no currentComment extra is added.
     */
    public static void start(Context context, String threadId, long creatorId, long resourceId, int resourceType) {
        startWithCurrentComment(context, threadId, creatorId, resourceId, resourceType, 0);
    }

    /**
     * Uses a null thread id and resource type 0, and adds a privatePlaylist flag on top of the
     * built extras.
     */
    public static void startPrivatePlaylist(Context context, long creatorId, long resourceId, boolean privatePlaylist) {
        Intent intent = buildIntent(context, null, creatorId, resourceId, 0, 0);
        intent.putExtra("privatePlaylist", privatePlaylist);
        context.startActivity(intent);
    }

    public static void startWithCurrentComment(Context context, String threadId, long creatorId, long resourceId, int resourceType, long curComment) {
        context.startActivity(buildIntent(context, threadId, creatorId, resourceId, resourceType, curComment));
    }

    private static Intent buildIntent(Context context, String threadId, long creatorId, long resourceId, int resourceType, long curComment) {
        Intent intent = new Intent(context, ResourceCommentActivity.class);
        intent.setFlags(131072);
        Bundle extras = new Bundle();
        extras.putString("threadId", threadId);
        extras.putLong("creatorId", creatorId);
        extras.putLong("resourceId", resourceId);
        extras.putInt("resourceType", resourceType);
        // A current comment of 0 means none, so the key is left out rather than stored as 0.
        if (curComment != 0) {
            extras.putLong("currentComment", curComment);
        }
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so broadcasts are received for the
        // activity's whole lifetime, including while it is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.commentCountReceiver, new IntentFilter("com.netease.cloudmusic.action.COMMENT_COUNT_CHANGE"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.commentCountReceiver);
    }
}
