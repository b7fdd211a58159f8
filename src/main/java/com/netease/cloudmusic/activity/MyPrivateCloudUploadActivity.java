/*
 * Hosts the cloud-upload picker in one fragment container: on first creation it builds the
 * fragment, attaches it at once and then asks it to load.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.PrivateCloudUploadFragment;

/**
 * Picks local songs to upload to the cloud drive.
 */
public class MyPrivateCloudUploadActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyPrivateCloudUploadActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.uploadToPrivateCloud);
        setContentView(R.layout.activity_fragment_container);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding another would stack a second copy.
        if (savedInstanceState == null) {
            BaseFragment fragment = (BaseFragment) Fragment.instantiate(this, PrivateCloudUploadFragment.class.getName());
            // commitNow attaches the fragment before returning, so the reload below runs on a
            // fragment that is already added; it gets an empty Bundle since this screen reads no
            // extras.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
            fragment.reload(new Bundle());
        }
    }
}
