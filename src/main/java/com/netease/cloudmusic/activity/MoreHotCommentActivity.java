/*
 * Hosts MoreHotCommentFragment in a single container and passes the launch intent's extras to it
 * as arguments. start packs the comment thread and resource details into those extras under the
 * keys the fragment reads.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.MoreHotCommentFragment;

import java.io.Serializable;

/**
 * All hot comments of a resource, reached by "more hot comments" in the comment page.
 */
public class MoreHotCommentActivity extends BaseActivity {

    public static void start(Context context, String threadId, long creatorId, long resourceId, int resourceType,
                             long replyCommentId, boolean shareable, Serializable resource) {
        Intent intent = new Intent(context, MoreHotCommentActivity.class);
        intent.putExtra("threadId", threadId);
        intent.putExtra("creatorId", creatorId);
        intent.putExtra("resourceId", resourceId);
        intent.putExtra("resourceType", resourceType);
        // The reply comment id goes under "currentComment", and the shareable flag is stored as an
        // int, 1 or 0, under "can_comment_share".
        intent.putExtra("currentComment", replyCommentId);
        intent.putExtra("can_comment_share", shareable ? 1 : 0);
        intent.putExtra("resource", resource);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.hotComment);
        setContentView(R.layout.activity_fragment_container);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            // The comment fragment loads by itself from its arguments in onActivityCreated
            Fragment fragment = Fragment.instantiate(this, MoreHotCommentFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }
}
