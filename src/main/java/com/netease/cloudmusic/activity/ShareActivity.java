package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ShareFragment;

import java.io.Serializable;

/**
 * Posts, or shares a resource as a post (ShareFragment). action_type: 1 share a resource, 3 post, 4 join a topic,
 * 5 join a star's event.
 */
public class ShareActivity extends BaseActivity {

    /**
     * Shares a resource as a post from the share panel
     */
    public static void launch(Context context, Serializable resource, int resourceType, String presetContent, boolean motive) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("action_type", 1);
        intent.putExtra("resource_obj", resource);
        intent.putExtra("resource_type", resourceType);
        intent.putExtra("preset_content", presetContent);
        intent.putExtra("motive", motive);
        context.startActivity(intent);
    }

    public static void launch(Context context, Serializable resource, int resourceType, long tagId, String tagName, int actionType) {
        launch(context, resource, resourceType, tagId, tagName, actionType, false);
    }

    /**
     * @param autoResource with no resource given, the song that plays goes along
     */
    public static void launch(Context context, Serializable resource, int resourceType, long tagId, String tagName,
                              int actionType, boolean autoResource) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("action_type", actionType);
        intent.putExtra("resource_obj", resource);
        intent.putExtra("resource_type", resourceType);
        intent.putExtra("tag_id", tagId);
        intent.putExtra("tag_name", tagName);
        intent.putExtra("auto_resource", autoResource);
        context.startActivity(intent);
    }

    public static void start(Context context, Serializable resource, int resourceType, long tagId, String tagName, int actionType) {
        launch(context, resource, resourceType, tagId, tagName, actionType, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, ShareFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }

    /**
     * ShareFragment starts the song search (request 10012), and its share options the Weibo app (32973), through this
     * activity and reads their answers itself; the support library hands a fragment only the results of requests that
     * the fragment started (those with an index above the 16-bit code).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (requestCode >> 16 == 0 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
