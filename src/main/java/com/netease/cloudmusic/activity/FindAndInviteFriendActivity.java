/*
 * Shows two entries that each open InviteFriendActivity with a target code, one for phone contacts
 * and one for Weibo friends. Both click handlers are set in onCreate, and the activity itself
 * keeps no state.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.cloudmusic.coolpad.R;

/**
 * Find friends: among the contacts or Weibo friends, those who use the app already, and invitations for those who don't (InviteFriendActivity's two targets).
 */
public class FindAndInviteFriendActivity extends BaseActivity {
    /**
     * Public target codes passed as the second argument of InviteFriendActivity.startWithTarget.
     * The receiving activity tells the two lists apart by these values, so they must stay
     * distinct.
     */
    public static final int TARGET_CONTACTS = 1;
    public static final int TARGET_WEIBO = 2;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FindAndInviteFriendActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.findAndInviteFriend);
        setContentView(R.layout.activity_find_and_invite_friend);
        findViewById(R.id.findContactFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFriendActivity.startWithTarget(FindAndInviteFriendActivity.this, TARGET_CONTACTS);
            }
        });
        findViewById(R.id.findWeiboFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFriendActivity.startWithTarget(FindAndInviteFriendActivity.this, TARGET_WEIBO);
            }
        });
    }
}
