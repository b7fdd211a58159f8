package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ShareFragment;
import com.netease.cloudmusic.meta.virtual.AtSomebodyEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * Shares a resource to friends in a private message: friends are picked first (AtSomebodyActivity), then a note is written and sent in ShareFragment (action_type 2),
 * which gets the chosen users as "target" ([{uid}]).
 */
public class Share2FriendActivity extends BaseActivity {
    private static final int REQUEST_PICK_FRIENDS = 1;

    public static void launch(Context context, Serializable resource, int resourceType, String presetContent, boolean motive) {
        Intent intent = new Intent(context, Share2FriendActivity.class);
        intent.putExtra("action_type", 2);
        intent.putExtra("resource_obj", resource);
        intent.putExtra("resource_type", resourceType);
        intent.putExtra("preset_content", presetContent);
        intent.putExtra("motive", motive);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.shareToFriend);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            startActivityForResult(AtSomebodyActivity.createIntent(this), REQUEST_PICK_FRIENDS);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_FRIENDS) {
            return;
        }
        List<AtSomebodyEntry> friends = resultCode == Activity.RESULT_OK && data != null
                ? (List<AtSomebodyEntry>) data.getSerializableExtra("selectedPersons") : null;
        if (friends == null || friends.isEmpty()) {
            finish();
            return;
        }
        JSONArray target = new JSONArray();
        try {
            for (AtSomebodyEntry friend : friends) {
                target.put(new JSONObject().put("uid", friend.getUserId()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle args = new Bundle();
        args.putString("target", target.toString());
        Fragment fragment = Fragment.instantiate(this, ShareFragment.class.getName(), args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }
}
