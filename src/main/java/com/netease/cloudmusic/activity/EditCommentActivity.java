package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;

/**
 * Writing or replying to a comment: EditCommentFragment reads the action ("publish", "reply", "userReply"), threadId,
 * commentId, combindId and the nickname of the one replied to from the intent.
 */
public class EditCommentActivity extends BaseActivity {

    /**
     * Replies to someone in a resource's comments
     */
    public static void start(Context context, long combindId, String replyToNickname, String action) {
        Intent intent = new Intent(context, EditCommentActivity.class);
        intent.setAction(action);
        intent.putExtra("combindId", String.valueOf(combindId));
        intent.putExtra("commentCreatorNickname", replyToNickname);
        context.startActivity(intent);
    }

    /**
     * Replies to the comment commentId of the thread threadId
     */
    public static void start(Context context, String threadId, long commentId, String replyToNickname, String action) {
        Intent intent = new Intent(context, EditCommentActivity.class);
        intent.setAction(action);
        intent.putExtra("threadId", threadId);
        intent.putExtra("commentId", commentId);
        intent.putExtra("commentCreatorNickname", replyToNickname);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_comment);
    }
}
