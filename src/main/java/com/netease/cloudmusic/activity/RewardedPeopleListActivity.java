/*
 * Shows the people who gave a reward. A MusicRewardInfo from the intent is passed to a fragment
 * declared in the layout, on creation and on each new intent.
 */
package com.netease.cloudmusic.activity;

import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RewardedPeopleListFragment;
import com.netease.cloudmusic.meta.MusicRewardInfo;

public class RewardedPeopleListActivity extends BaseActivity {
    private RewardedPeopleListFragment rewardedPeopleListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewarded_people_list);
        setTitle(R.string.rewardedPerson);
        this.rewardedPeopleListFragment = (RewardedPeopleListFragment) getSupportFragmentManager().findFragmentById(R.id.rewardedPeopleListFragment);
        bindRewardInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bindRewardInfo();
    }

    private void bindRewardInfo() {
        // The info is copied into a fresh Bundle under the same key, so the fragment receives only
        // that extra; a missing extra passes null along.
        MusicRewardInfo rewardInfo = (MusicRewardInfo) getIntent().getSerializableExtra("extra_reward_info");
        Bundle args = new Bundle();
        args.putSerializable("extra_reward_info", rewardInfo);
        this.rewardedPeopleListFragment.reload(args);
    }
}
