package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;

/**
 * 写评论或回复评论：EditCommentFragment 从 intent 读 action("publish"、"reply"、"userReply")、threadId、
 * commentId、combindId 和被回复人的昵称。
 */
public class EditCommentActivity extends BaseActivity {

    /**
     * 在资源的评论区里回复某人
     */
    public static void start(Context context, long combindId, String replyToNickname, String action) {
        Intent intent = new Intent(context, EditCommentActivity.class);
        intent.setAction(action);
        intent.putExtra("combindId", String.valueOf(combindId));
        intent.putExtra("commentCreatorNickname", replyToNickname);
        context.startActivity(intent);
    }

    /**
     * 回复评论串 threadId 里的评论 commentId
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
