/*
 * Shows a user billboard list held in a fragment from the layout and reloads it on creation. The
 * BILLBOARD_TYPE int extra chooses the toolbar title: 6 and 7 have their own titles, and any other
 * value, including the default -1, keeps the existing title. start() puts the type into the
 * intent, launches the screen and then logs a page event.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.UserBillboardFragment;
import com.netease.cloudmusic.utils.LogWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBillboardActivity extends BaseToolbarActivity {
    /**
     * Public, mutable intent key shared by start and onCreate; both must use the same value for
     * the type to arrive.
     */
    public static String billboardTypeExtra = "BILLBOARD_TYPE";
    private BaseFragment billboardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int billboardType = intent.getIntExtra(billboardTypeExtra, -1);
        setContentView(R.layout.activity_user_billboardlist);
        switch (billboardType) {
            case 6:
                getSupportActionBar().setTitle(R.string.musicTelentUserTopList);
                break;
            case 7:
                getSupportActionBar().setTitle(R.string.musicNewUserTopList);
                break;
        }
        // The cast assumes the layout's userBillboardListFragment is a UserBillboardFragment;
        // reload(null) starts loading its data.
        this.billboardFragment = (UserBillboardFragment) getSupportFragmentManager().findFragmentById(R.id.userBillboardListFragment);
        this.billboardFragment.reload(null);
    }

    public static void start(Context ctx, int billboardType) {
        Intent intent = new Intent(ctx, UserBillboardActivity.class);
        intent.putExtra(billboardTypeExtra, billboardType);
        ctx.startActivity(intent);
        // The page log runs after startActivity; a JSON error is only printed and does not affect
        // the launch.
        try {
            JSONObject json = new JSONObject();
            json.put("type", "starnormal");
            LogWriter.log("page", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
