/*
 * Shows one user track with its comments by passing intent extras to a fragment declared in the
 * layout. onCreate and onNewIntent both send the current intent's extras to the fragment's
 * loadData, so a launch flagged REORDER_TO_FRONT reloads an existing instance with the new track.
 * The static starters build those extras either from a UserTrack (friendTrack and threadId) or
 * from creator and track ids, optionally adding a comment id, popKeyboard and scrollToCommentZone.
 * Back presses, profile updates, refresh and statistics are passed to or read from the same
 * fragment.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.TrackDetailAndCommentFragment;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.UserTrack;

public class TrackDetailActivity extends BaseActivity {
    private TrackDetailAndCommentFragment detailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.headerTitleTrack);
        setContentView(R.layout.activity_track_detail);
        // The fragment comes from the layout, so setContentView must run first; it is looked up
        // here, not created.
        detailFragment = (TrackDetailAndCommentFragment) getSupportFragmentManager().findFragmentById(
                R.id.trackDetailFragment);
        loadArguments();
    }

    @Override
    public void handleProfile(Profile loginProfile, int errorCode) {
        super.handleProfile(loginProfile, errorCode);
        // The profile reaches the fragment only for errorCode 13; other codes are handled only by
        // the base class.
        if (detailFragment != null && errorCode == 13) {
            detailFragment.onProfileUpdated(loginProfile);
        }
    }

    @Override
    public void goBack() {
        if (detailFragment != null) {
            // Hides the fragment's keyboard before the base goBack runs.
            detailFragment.hideKeyboard();
        }
        super.goBack();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so loadArguments reads the new extras and not
        // those from the first launch.
        this.setIntent(intent);
        this.loadArguments();
    }

    private void loadArguments() {
        if (this.getIntent() != null) {
            // The whole extras bundle is passed on; which keys it holds depends on which starter
            // built it.
            detailFragment.loadData(this.getIntent().getExtras());
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment can keep the activity open. buildThreadId is only called when
        // hideEmotionPanel returned false.
        if (detailFragment != null && (detailFragment.hideEmotionPanel() || detailFragment.buildThreadId())) {
            return;
        }
        super.onBackPressed();
    }

    public static void startForResult(Context context, UserTrack userTrack, int requestCode) {
        if (userTrack != null) {
            Intent intent = new Intent(context, TrackDetailActivity.class);
            // REORDER_TO_FRONT brings a running instance forward, which then gets the new extras
            // through onNewIntent instead of onCreate.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle bundle = new Bundle();
            bundle.putSerializable("friendTrack", userTrack);
            bundle.putString("threadId", userTrack.getCommentThreadId());
            intent.putExtras(bundle);
            // Only an Activity can start for a result; with any other context this method starts
            // nothing.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        }
    }

    public static void startWithOptions(Context context, UserTrack userTrack, long commentId,
            boolean popKeyboard, boolean scrollToCommentZone) {
        if (userTrack != null) {
            Intent intent = new Intent(context, TrackDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle bundle = new Bundle();
            bundle.putSerializable("friendTrack", userTrack);
            bundle.putString("threadId", userTrack.getCommentThreadId());
            // A comment id of 0 means no comment to focus, so currentComment is left out of the
            // bundle.
            if (commentId != 0) {
                bundle.putLong("currentComment", commentId);
            }
            bundle.putBoolean("popKeyboard", popKeyboard);
            bundle.putBoolean("scrollToCommentZone", scrollToCommentZone);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    public static void start(Context context, UserTrack userTrack, long commentId, boolean popKeyboard) {
        startWithOptions(context, userTrack, commentId, popKeyboard, false);
    }

    public static void start(Context context, UserTrack userTrack, long commentId,
            boolean popKeyboard, boolean scrollToCommentZone) {
        startWithOptions(context, userTrack, commentId, popKeyboard, scrollToCommentZone);
    }

    public static void startByIds(Context context, long userId, long trackId) {
        // Passing 0 leaves currentComment out of the bundle.
        startByIdsWithComment(context, userId, trackId, 0);
    }

    public static void startByIdsWithComment(Context context, long userId, long trackId, long commentId) {
        Intent intent = new Intent(context, TrackDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        // This path carries only ids, so the fragment gets creatorId and trackId without
        // friendTrack or threadId.
        bundle.putLong("creatorId", userId);
        bundle.putLong("trackId", trackId);
        if (commentId != 0) {
            bundle.putLong("currentComment", commentId);
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void refresh() {
        if (detailFragment != null) {
            detailFragment.rebindViewsNow();
        }
    }

    @Override
    protected Object[] getStatParams() {
        // Both ids are reported as 0 when there is no fragment.
        long userId = 0;
        long trackId = 0;
        if (detailFragment != null) {
            userId = detailFragment.getTrackUserId();
            trackId = detailFragment.getTrackId();
        }
        // Alternating key and value pairs: creatorid with the user id, eventid with the track id.
        return new Object[]{"creatorid", userId, "eventid", trackId};
    }
}
