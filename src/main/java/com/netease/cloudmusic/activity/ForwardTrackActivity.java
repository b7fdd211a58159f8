package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.UserTrack;

/**
 * 转发动态：ForwardTrackFragment 从 intent 读 trackId、trackUserId 和预填的原文 originalMsg。
 */
public class ForwardTrackActivity extends BaseActivity {

    /**
     * 转发的是一条转发时，带上"//@昵称: 原话"，转发链不断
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
