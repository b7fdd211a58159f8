/*
 * Shows one user's track list in a fragment declared in the layout, reloading it from the intent
 * extras on create and again on each new intent. start passes the user id and a page index under
 * "userId" and "Load_Type". It also reorders an existing instance to the front, so that instance
 * receives onNewIntent instead of a second copy being made. Activity results and profile changes
 * are forwarded to the same fragment.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.UserTrackFragment;
import com.netease.cloudmusic.meta.Profile;

public class UserTrackActivity extends BaseToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_track);
        bindViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that bindViews reads its extras rather than the old ones.
        setIntent(intent);
        bindViews();
    }

    private void bindViews() {
        if(getIntent() != null){
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.userTrackFragment);
            fragment.reload(getIntent().getExtras());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UserTrackFragment fragment = (UserTrackFragment) getSupportFragmentManager().findFragmentById(R.id.userTrackFragment);
        if(fragment!=null){
            if(data!=null){
                // Only a result for request code 3 with a non-empty thread id updates the
                // fragment; when their extras are absent, the liked count defaults to 0 and the
                // liked state to false.
                if(requestCode == 3){
                    String threadId = data.getStringExtra("trackCommentThreadId");
                    if(!TextUtils.isEmpty(threadId)){
                        fragment.updateLikeState(threadId, data.getIntExtra("trackLikedNum", 0), data.getBooleanExtra("trackIsLiked", false));
                    }
                }
            }
        }
    }

    @Override
    public void handleProfile(Profile data, int type) {
        UserTrackFragment fragment = (UserTrackFragment) getSupportFragmentManager().findFragmentById(R.id.userTrackFragment);
        // The base class handles every profile type first; type 13 is also passed to the fragment.
        super.handleProfile(data, type);
        switch (type) {
            case 13:
                if(fragment!=null){
                    fragment.onUserProfileChanged(data);
                }
                break;
        }
    }

    public static void launch(Context context, long id, int pageIndex) {
        // A plain alias of start.
        start(context, id, pageIndex);
    }

    public static void start(Context context, long id, int pageIndex){
        Intent intent = new Intent(context, UserTrackActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("userId", id);
        bundle.putInt("Load_Type", pageIndex);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
