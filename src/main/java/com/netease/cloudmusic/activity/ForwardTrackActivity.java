package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.UserTrack;

/**
 * Forwarding a post: ForwardTrackFragment reads trackId, trackUserId and the prefilled original text originalMsg from the intent.
 */
public class ForwardTrackActivity extends BaseActivity {

    /**
     * Forwarding a forward adds "//@nickname: original words", so the chain is kept
     */
    public static void startWithTrack(Context context, UserTrack track) {
        Intent intent = new Intent(context, ForwardTrackActivity.class);
        intent.putExtra("trackId", track.getId());
        intent.putExtra("trackUserId", track.getUserId());
        if (track.getForwardTrack() != null && track.getUser() != null) {
            intent.putExtra("originalMsg", "//@" + track.getUser().getNickname() + ": " + track.getMsg());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forwardTrack);
        setContentView(R.layout.activity_forward_track);
    }
}
