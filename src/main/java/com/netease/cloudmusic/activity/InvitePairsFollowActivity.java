/*
 * Shows a FriendListFragment for inviting friends inside a FrameLayout built in code rather than
 * inflated. Callers start it for a result through startWithUserIds, which puts an action of 1 and
 * the user ids on the intent.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.FriendListFragment;

public class InvitePairsFollowActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout=new FrameLayout(this);
        layout.setId(R.id.container);
        // -1 by -1 is MATCH_PARENT in both directions; the id set above is what the fragment
        // transaction uses to find the frame.
        setContentView(layout, new ViewGroup.LayoutParams(-1,-1));
        setTitle(R.string.inviteFriend);
        // This runs only on first creation; on recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, Fragment.instantiate(InvitePairsFollowActivity.this, FriendListFragment.class.getName())).commit();
        }
    }

    /**
     * The resultCode parameter is passed as the request code of startActivityForResult. The
     * fragment is created without arguments, so the extras are only on the activity intent.
     */
    public static void startWithUserIds(Activity activity,String userIds,int resultCode){
        Intent intent = new Intent(activity,InvitePairsFollowActivity.class);
        intent.putExtra("action", 1);
        intent.putExtra("user_ids", userIds);
        activity.startActivityForResult(intent, resultCode);
    }

}
