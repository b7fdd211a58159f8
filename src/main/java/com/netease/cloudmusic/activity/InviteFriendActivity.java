/*
 * Shows an InviteFriendFragment whose arguments (invite target, action type and optional text) are
 * copied from the launching intent. The target can change while the screen is open:
 * onInviteTypeChanged writes the new target back into the intent and replaces the fragment with a
 * newly built one. On recreation no fragment is added, and the restored one stays.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.InviteFriendFragment;

public class InviteFriendActivity extends BaseActivity {

    private FragmentManager fm;
    private InviteFriendFragment inviteFragment;

    /**
     * Called from BaseActivity when the invite type changes; the page is rebuilt for the new type.
     */
    @Override
    protected void onInviteTypeChanged(int type) {
        setInviteTarget(type);
    }

    /**
     * Switches to inviting contacts (1) or Weibo friends (2); the page is reloaded for the new target
     */
    public void setInviteTarget(int target) {
        // Writing the target into the intent keeps "invite_target" current for any later read of
        // the intent, such as after recreation.
        getIntent().putExtra("invite_target", target);
        Intent intent = getIntent();
        fm = getSupportFragmentManager();
        Bundle args=new Bundle();
        args.putInt("target", target);
        args.putInt("action_type", intent.getIntExtra("invite_action_type",0));
        args.putString("text", intent.getStringExtra("invite_text"));
        inviteFragment = (InviteFriendFragment)Fragment.instantiate(this, InviteFriendFragment.class.getName(), args);
        // replace removes the current fragment instead of stacking the new one on top, and nothing
        // is added to the back stack.
        fm.beginTransaction().replace(R.id.inviteFriendFragmentWraper, inviteFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_freind);
        // On recreation the fragment manager restores the existing fragment, so no new one is
        // added.
        if (savedInstanceState==null){
            Intent intent = getIntent();
            fm = getSupportFragmentManager();
            Bundle args=new Bundle();
            // A missing target becomes -1 and a missing action type becomes 0; the text may be
            // null.
            args.putInt("target", intent.getIntExtra("invite_target",-1));
            args.putInt("action_type", intent.getIntExtra("invite_action_type",0));
            args.putString("text", intent.getStringExtra("invite_text"));
            inviteFragment = (InviteFriendFragment)Fragment.instantiate(this, InviteFriendFragment.class.getName(), args);
            fm.beginTransaction().replace(R.id.inviteFriendFragmentWraper, inviteFragment).commit();
        }
    }

    public static void startWithTarget(Context context, int target){
        Intent intent=new Intent(context,InviteFriendActivity.class);
        intent.putExtra("invite_target", target);
        context.startActivity(intent);
    }

    /**
     * Opens the contacts target with action type 1 and a preset invite text.
     */
    public static void startWithText(Activity activity, String text){
        Intent intent=new Intent(activity,InviteFriendActivity.class);
        intent.putExtra("invite_target", FindAndInviteFriendActivity.TARGET_CONTACTS);
        intent.putExtra("invite_action_type", 1);
        intent.putExtra("invite_text", text);
        activity.startActivity(intent);
    }

}
